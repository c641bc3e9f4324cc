/*
 * Records push campaign send results in the database. init_con takes one pooled connection and
 * prepares every statement on it: twelve list-table updates (one per month table), open and click
 * detail and stat updates, and a queue-log update. update sorts each result Properties by RTN_TYPE
 * into the matching statements and then writes a queue-log row. It writes that row again with
 * CHECK_FLAG F if anything fails. init_con must run before update, and release afterwards closes
 * the statements and returns the connection.
 */
package jupiter.mass.log.updator;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

public class PushCampUpdator extends PushUpdator {
	private static final Logger log = LoggerFactory.getLogger(PushCampUpdator.class);
	
	private static String CAMP_LIST_TABLE 				= "TMS_CAMP_SEND_LIST_";

	/**
	 * Shared by every prepared statement below; set by init_con, handed back to the pool and
	 * nulled by release.
	 */
	protected eMsConnection UPDATOR_CONNECTION = null;
	
	/**
	 * RTN_TYPE values that update routes to the open and click tables.
	 */
	public static final String OPEN_TYPE = "R";
	public static final String CLICK_TYPE = "C";
	
	//LIST TABLE
	private eMsPreparedStatement SEND_LIST_PSTMT_01				= null;
	private eMsPreparedStatement SEND_LIST_PSTMT_02				= null;
	private eMsPreparedStatement SEND_LIST_PSTMT_03				= null;
	private eMsPreparedStatement SEND_LIST_PSTMT_04				= null;
	private eMsPreparedStatement SEND_LIST_PSTMT_05				= null;
	private eMsPreparedStatement SEND_LIST_PSTMT_06				= null;
	private eMsPreparedStatement SEND_LIST_PSTMT_07				= null;
	private eMsPreparedStatement SEND_LIST_PSTMT_08				= null;
	private eMsPreparedStatement SEND_LIST_PSTMT_09				= null;
	private eMsPreparedStatement SEND_LIST_PSTMT_10				= null;
	private eMsPreparedStatement SEND_LIST_PSTMT_11				= null;
	private eMsPreparedStatement SEND_LIST_PSTMT_12				= null;

	//TMS_CAMP_SEND_OPEN
	private eMsPreparedStatement SEND_OPEN_LIST_PSTMT			= null;
	
	//TMS_CAMP_SEND_CLICK
	private eMsPreparedStatement SEND_CLICK_LIST_PSTMT			= null;
	
	//TMS_CAMP_SEND_OPEN_STAT
	private eMsPreparedStatement SEND_OPEN_STAT_PSTMT				= null;

	//TMS_CAMP_SEND_CLICK_STAT
	private eMsPreparedStatement SEND_CLICK_STAT_PSTMT				= null;
	
	//PUSH QUEUE LOG
	private eMsPreparedStatement PUSH_QUE_LOG_PSTMT				= null;
	
	/**
	 * Templates loaded from SqlManager when the instance is built; the @{...} names are filled in
	 * by init_con, the ${...} ones are bound from the result Properties when a statement executes.
	 */
	private String UPDATE_TMS_PUSH_LIST_N		= SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_PUSH_LIST_N");
	
	private String UPDATE_TMS_CAMP_SEND_OPEN_N		= SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_CAMP_SEND_OPEN_N");
	
	private String UPDATE_TMS_CAMP_SEND_CLICK_N		= SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_CAMP_SEND_CLICK_N");
	
	private String UPDATE_TMS_CAMP_SEND_OPEN_STAT_N		= SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_CAMP_SEND_OPEN_STAT_N");
			
	private String UPDATE_TMS_CAMP_SEND_CLICK_STAT_N		= SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_CAMP_SEND_CLICK_STAT_N");

	/**
	 * Not final: init_con overwrites it with the queue-log table name already substituted.
	 */
	private String UPDATE_TMS_PUSH_QUE_LOG		= SqlManager.getQuery("COMMON_UPDATE", "UPDATE_TMS_PUSH_QUE_LOG");
	
	/**
	 * Must be called before update; queLogTable becomes the PUSH_LIST_TABLE name in the queue-log
	 * statement.
	 */
	public void init_con(String queLogTable) throws Exception {
		String strTemp1 = "";
		String strTemp 			= UPDATE_TMS_PUSH_LIST_N;
		
		try {
			UPDATOR_CONNECTION = ConnectionPool.getConnection();
			
			// Each pass turns pos into the month table name via getMonthListTableName; pos is
			// passed unpadded, so month 3 is "3", not "03". The result goes into the statement
			// field for that month.
			for(int pos = 1; pos<=12; pos++) {
				strTemp1 = getMonthListTableName(Integer.toString(pos), "CAMP");
				
				// Each pass starts from the untouched template rather than strTemp, so month 5
				// gets only its own table name and not one left over from month 4.
				strTemp = ppsParseSQL(UPDATE_TMS_PUSH_LIST_N , "LIST_TABLE", strTemp1, "@{", "}");
		
				//Prepared Statement 예약
				if(pos == 1) {
					SEND_LIST_PSTMT_01		= UPDATOR_CONNECTION.prepareStatement(strTemp , "${", "}");
				} 
				if(pos == 2) {
					SEND_LIST_PSTMT_02		= UPDATOR_CONNECTION.prepareStatement(strTemp , "${", "}");
				} 
				if(pos == 3) {
					SEND_LIST_PSTMT_03		= UPDATOR_CONNECTION.prepareStatement(strTemp , "${", "}");
				} 
				if(pos == 4) {
					SEND_LIST_PSTMT_04		= UPDATOR_CONNECTION.prepareStatement(strTemp , "${", "}");
				} 
				if(pos == 5) {
					SEND_LIST_PSTMT_05		= UPDATOR_CONNECTION.prepareStatement(strTemp , "${", "}");
				} 
				if(pos == 6) {
					SEND_LIST_PSTMT_06		= UPDATOR_CONNECTION.prepareStatement(strTemp , "${", "}");
				} 
				if(pos == 7) {
					SEND_LIST_PSTMT_07		= UPDATOR_CONNECTION.prepareStatement(strTemp , "${", "}");
				} 
				if(pos == 8) {
					SEND_LIST_PSTMT_08		= UPDATOR_CONNECTION.prepareStatement(strTemp , "${", "}");
				} 
				if(pos == 9) {
					SEND_LIST_PSTMT_09		= UPDATOR_CONNECTION.prepareStatement(strTemp , "${", "}");
				} 
				if(pos == 10) {
					SEND_LIST_PSTMT_10		= UPDATOR_CONNECTION.prepareStatement(strTemp , "${", "}");
				} 
				if(pos == 11) {
					SEND_LIST_PSTMT_11		= UPDATOR_CONNECTION.prepareStatement(strTemp , "${", "}");
				} 
				if(pos == 12) {
					SEND_LIST_PSTMT_12		= UPDATOR_CONNECTION.prepareStatement(strTemp , "${", "}");
				}
			}
			// App Push Open Table
			SEND_OPEN_LIST_PSTMT	= UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_CAMP_SEND_OPEN_N , "${", "}");
			
			// App Push Click Table
			SEND_CLICK_LIST_PSTMT	= UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_CAMP_SEND_CLICK_N , "${", "}");
			
			// App Push Open Stat Table
			SEND_OPEN_STAT_PSTMT	= UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_CAMP_SEND_OPEN_STAT_N , "${", "}");
			
			// App Push Click Stat Table
			SEND_CLICK_STAT_PSTMT	= UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_CAMP_SEND_CLICK_STAT_N , "${", "}");
			
			// queLogTable is substituted once here, before the statement is prepared.
			UPDATE_TMS_PUSH_QUE_LOG = ppsParseSQL(UPDATE_TMS_PUSH_QUE_LOG , "PUSH_LIST_TABLE", queLogTable, "@{", "}");
			
			// App Push Queue Log Table
			PUSH_QUE_LOG_PSTMT	= UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_PUSH_QUE_LOG , "${", "}");
			
		} catch(Exception e) {
			// Everything prepared so far is released and the exception is passed on to the caller.
			log.error(e.getMessage());
			release();
			throw e;
		}
	}

	/**
	 * The null checks let this run after an init_con that failed partway, closing only what was
	 * prepared.
	 */
	public void release()throws Exception {

		if(SEND_LIST_PSTMT_01	!= null) {
			SEND_LIST_PSTMT_01.close();
		}
		if(SEND_LIST_PSTMT_02	!= null) {
			SEND_LIST_PSTMT_02.close();
		}
		if(SEND_LIST_PSTMT_03	!= null) {
			SEND_LIST_PSTMT_03.close();
		}
		if(SEND_LIST_PSTMT_04	!= null) {
			SEND_LIST_PSTMT_04.close();
		}
		if(SEND_LIST_PSTMT_05	!= null) {
			SEND_LIST_PSTMT_05.close();
		}
		if(SEND_LIST_PSTMT_06	!= null) {
			SEND_LIST_PSTMT_06.close();
		}
		if(SEND_LIST_PSTMT_07	!= null) {
			SEND_LIST_PSTMT_07.close();
		}
		if(SEND_LIST_PSTMT_08	!= null) {
			SEND_LIST_PSTMT_08.close();
		}
		if(SEND_LIST_PSTMT_09	!= null) {
			SEND_LIST_PSTMT_09.close();
		}
		if(SEND_LIST_PSTMT_10	!= null) {
			SEND_LIST_PSTMT_10.close();
		}
		if(SEND_LIST_PSTMT_11	!= null) {
			SEND_LIST_PSTMT_11.close();
		}
		if(SEND_LIST_PSTMT_12	!= null) {
			SEND_LIST_PSTMT_12.close();
		}
		if(SEND_OPEN_LIST_PSTMT	!= null) {
			SEND_OPEN_LIST_PSTMT.close();
		}
		if(SEND_CLICK_LIST_PSTMT	!= null) {
			SEND_CLICK_LIST_PSTMT.close();
		}
		if(SEND_OPEN_STAT_PSTMT	!= null) {
			SEND_OPEN_STAT_PSTMT.close();
		}
		if(SEND_CLICK_STAT_PSTMT	!= null) {
			SEND_CLICK_STAT_PSTMT.close();
		}
		if(PUSH_QUE_LOG_PSTMT	!= null) {
			PUSH_QUE_LOG_PSTMT.close();
		}
		
		// Nulling the field keeps a second release from recycling the same connection twice.
		if(UPDATOR_CONNECTION != null) {
			UPDATOR_CONNECTION.recycle();
			UPDATOR_CONNECTION = null;
		}
	}

	/**
	 * One call handles one send result; list_table is recorded as PUSH_LIST_TABLE for the
	 * queue-log write.
	 */
	public void update(Properties pushSendResultValue, String list_table)throws Exception {
		boolean testFlag = false;
		try {
			
			// Set before any statement runs, so the queue-log write sees Y unless the catch below
			// changes it to F.
			pushSendResultValue.setProperty("CHECK_FLAG", "Y");
			pushSendResultValue.setProperty("PUSH_LIST_TABLE", list_table);
			// indexOf > 0 means "CT" must appear after the first character: "ACT9" gives 1 and is
			// a test, "CT9" gives 0 and is not. Test results skip every table update and only
			// write the queue log.
			if(pushSendResultValue.getProperty("REQ_UID").indexOf("CT")>0) testFlag = true;
			if(!testFlag) {
				// A * after the first character splits the id: "abc*17" gives pos 3, M_ID "abc",
				// WORK_SEQ "17". This branch only sets properties; no list, open or click update
				// runs for it.
				if(pushSendResultValue.getProperty("MEMBER_ID").indexOf("*")>0) { 
					int pos 		= pushSendResultValue.getProperty("MEMBER_ID").indexOf("*");
					String mId 		= pushSendResultValue.getProperty("MEMBER_ID").substring(0,pos);
					String workSeq 	= pushSendResultValue.getProperty("MEMBER_ID").substring(pos+1);
					pushSendResultValue.setProperty("M_ID", mId);
					pushSendResultValue.setProperty("WORK_SEQ", workSeq);
				} else if(pushSendResultValue.getProperty("RTN_TYPE").equals("S")) {
					// The month statement is picked from the LIST_TABLE property; if getPps finds
					// none it returns null and the resulting exception lands in the catch below.
					getPps(pushSendResultValue.getProperty("LIST_TABLE")).executeUpdate(pushSendResultValue);
				} else if(pushSendResultValue.getProperty("RTN_TYPE").equals(OPEN_TYPE)) {
					
					// Only "I" counts as iOS; any other OS value is counted as Android, so exactly
					// one counter is 1.
					if(pushSendResultValue.getProperty("OS").equals("I")) {
						pushSendResultValue.setProperty("OPEN_CNT_IOS", "1");
						pushSendResultValue.setProperty("OPEN_CNT_ANDROID", "0");
					} else {
						pushSendResultValue.setProperty("OPEN_CNT_IOS", "0");
						pushSendResultValue.setProperty("OPEN_CNT_ANDROID", "1");
					}
					
					// The detail row is written first, then the stat row, both from the same
					// Properties.
					SEND_OPEN_LIST_PSTMT.executeUpdate(pushSendResultValue);
					SEND_OPEN_STAT_PSTMT.executeUpdate(pushSendResultValue);
				}else if(pushSendResultValue.getProperty("RTN_TYPE").equals(CLICK_TYPE)) {
					if(pushSendResultValue.getProperty("OS").equals("I")) {
						pushSendResultValue.setProperty("CLICK_CNT_IOS", "1");
						pushSendResultValue.setProperty("CLICK_CNT_ANDROID", "0");
					} else {
						pushSendResultValue.setProperty("CLICK_CNT_IOS", "0");
						pushSendResultValue.setProperty("CLICK_CNT_ANDROID", "1");
					}
					
					// Same order as the open case: detail row first, then stat row.
					SEND_CLICK_LIST_PSTMT.executeUpdate(pushSendResultValue);
					SEND_CLICK_STAT_PSTMT.executeUpdate(pushSendResultValue);
				}
			}
			
			// Runs for every path through the try, including test results and split member ids.
			PUSH_QUE_LOG_PSTMT.executeUpdate(pushSendResultValue);

		} catch(Exception e) {	
			
			log.error("PushCampUpdator", "execute_main", e);
			// The failure is recorded by writing the queue log again with flag F; if this write
			// also throws, the exception reaches the caller.
			pushSendResultValue.setProperty("CHECK_FLAG", "F");
			PUSH_QUE_LOG_PSTMT.executeUpdate(pushSendResultValue);
		}
	}
	
	/**
	 * Checks "01" through "12" in order and returns the first whose digits occur after index 0, or
	 * null if none match; "TMS_CAMP_SEND_LIST_07" finds "07" at index 19 and returns
	 * SEND_LIST_PSTMT_07.
	 */
	public eMsPreparedStatement getPps (String listTable) {
		if(listTable.indexOf("01") > 0) return SEND_LIST_PSTMT_01;
		if(listTable.indexOf("02") > 0) return SEND_LIST_PSTMT_02;
		if(listTable.indexOf("03") > 0) return SEND_LIST_PSTMT_03;
		if(listTable.indexOf("04") > 0) return SEND_LIST_PSTMT_04;
		if(listTable.indexOf("05") > 0) return SEND_LIST_PSTMT_05;
		if(listTable.indexOf("06") > 0) return SEND_LIST_PSTMT_06;
		if(listTable.indexOf("07") > 0) return SEND_LIST_PSTMT_07;
		if(listTable.indexOf("08") > 0) return SEND_LIST_PSTMT_08;
		if(listTable.indexOf("09") > 0) return SEND_LIST_PSTMT_09;
		if(listTable.indexOf("10") > 0) return SEND_LIST_PSTMT_10;
		if(listTable.indexOf("11") > 0) return SEND_LIST_PSTMT_11;
		if(listTable.indexOf("12") > 0) return SEND_LIST_PSTMT_12;
		return null;
	}
}
