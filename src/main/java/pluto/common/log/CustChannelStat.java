package pluto.common.log;

import java.util.Properties;

public interface CustChannelStat
{
	/**
	 * CUST_CHANNEL_STAT INSERT OR UPDATE 쿼리 수행.
	 * 
	 * @param prop   CUST_CHANNEL_STAT을 나타내는 컬럼
	 */
	void custChannelStatInsertOrUpdate(Properties prop);
}
