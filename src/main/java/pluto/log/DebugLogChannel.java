/*
 * Debug channel that writes each message as one line to a file opened at construction, appending
 * or overwriting according to the flag. Each line is prefixed with the writing thread's name and a
 * tab, for example "worker-1\tmessage". setRule accepts and ignores any rules.
 */
package pluto.log;

import pluto.io.eMsFileWriter;

public class DebugLogChannel extends LogChannel
{
    private eMsFileWriter writer = null;

	public DebugLogChannel(String filename, boolean append) throws Exception
	{
        writer = new eMsFileWriter(filename,append);
	}

	protected void setRule(Object info) throws Exception
	{
	}

	public void write(String log) throws Exception
	{
        writer.write(Thread.currentThread().getName());
        writer.write("\t");
        writer.write(log);
        writer.newLine();
    }

}
