/*
 * Runs the CUST_CHANNEL_STAT query, fetched from SqlManager under WINDFORCE_CLICK, through the
 * given updator after adding the current week of the year to the properties.
 */
package pluto.common.log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;

import pluto.config.SqlManager;

public class CustChannelStatImpl implements CustChannelStat
{
	public final TargetSecondCheckSwitchUpdator target;
	public String CUST_CHANNEL_STAT;
	
	public CustChannelStatImpl(TargetSecondCheckSwitchUpdator targetUpdator)
	{
		target = targetUpdator;
	}
	
	public void custChannelStatInsertOrUpdate(Properties prop) 
	{
		try
		{
			setQueryProperty(prop);
			target.executeUpdate(CUST_CHANNEL_STAT, prop);
		}
		catch (Exception e)
		{
			// Failures are only printed, so callers never receive an exception from this method.
			e.printStackTrace();
		}
	}

	public void setQueryProperty(Properties prop)
	{
		// Pattern 'w' yields the week of the year as digits, such as '7', under Korean locale week
		// rules.
		prop.put("WEEK_OF_YEAR", new SimpleDateFormat("w", Locale.KOREA).format(Calendar.getInstance().getTime()));
		prop.get("O");
		CUST_CHANNEL_STAT = SqlManager.getQuery("WINDFORCE_CLICK", "CUST_CHANNEL_STAT");
	}
}
