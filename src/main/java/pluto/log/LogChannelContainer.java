/*
 * Process-wide registry of log channels keyed by ID, held in one static Hashtable that every
 * instance shares. regist replaces any channel already stored under the same ID. get returns null
 * for unknown IDs. unload closes every registered channel but leaves them registered, so get still
 * returns closed channels afterwards.
 */
package pluto.log;

import java.util.Enumeration;
import java.util.Hashtable;

public class LogChannelContainer
{
	private static Hashtable CHANNEL_CONTAINER = new Hashtable();

	public LogChannelContainer()
	{
	}

	public static synchronized void regist(String ID, LogChannel target)
	{
		// Hashtable throws NullPointerException on a null ID or channel.
		CHANNEL_CONTAINER.put(ID,target);
	}

	public static synchronized LogChannel get(String ID)
	{
		Object target = CHANNEL_CONTAINER.get(ID);

		if(target == null)
		{
			return null;
		}

		return (LogChannel)target;
	}

	public synchronized void unload()
	{
		LogChannel channel = null;

		Enumeration eNum = CHANNEL_CONTAINER.elements();

		while(eNum.hasMoreElements())
		{
			channel = (LogChannel)eNum.nextElement();
			// If a close throws, the remaining channels are not closed.
			channel.close();
		}
	}
}
