/*
 * Drains recipient batches from an inner buffer into an SMS database whose connection is built
 * from the sms.db.* properties. For each batch, work() fetches one sequence value and inserts one
 * client row per recipient, keyed by that value and a running index. It then inserts one master
 * row and runs an update query with the same value. Two reused maps carry the named ${...}
 * parameters from setMapping and setMasterMapping to the prepared statements. Each batch runs with
 * auto-commit off and is committed in finally, even after a rollback.
 */
package jupiter.mass.actor;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.ioutil.FileUtil;
import pluto.util.StringUtil;

public class LmsBroadcastDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor
{
	private static final Logger log = LoggerFactory.getLogger(LmsBroadcastDomainSingleRcptBufferedCommunicationActor.class);

	/**
	 * SQL texts are loaded once, at class load, under the COMMON group; every instance shares
	 * them.
	 */
	private static String		QUERY_INSERT_LMS_DONGBO_SEND		= null;
	private static String		QUERY_INSERT_LMS_CLIENT_SEND 		= null;
	private static String		QUERY_SELECT_LMS_DONGBO_SEQ			= null;
	private static String		QUERY_UPDATE_LMS_DONGBO_SEND		= null;
	
	/**
	 * Static, so it holds the last failure text set by any instance; errorMessage is this
	 * instance's copy.
	 */
	public static String		ERROR_MESSAGE						= null;
	private String				errorMessage						= null;

	private eMsConnection			EMS_CONNECTION						= null;
	private eMsPreparedStatement	PSTMT								= null;
	private eMsPreparedStatement	PSTMT_SUB							= null;
	private eMsPreparedStatement	PSTMT_UPDATE						= null;
	private eMsPreparedStatement	PSTMT_SEQ							= null;
	private eMsResultSet			RS_SEQ								= null;
	/**
	 * Master-row parameters. It is also passed to the sequence query, and since it is not cleared
	 * after the master insert, that query receives the previous batch's master values.
	 */
	private Map						__LMS_SEND_HASH__					= new Hashtable<>();
	/**
	 * Per-recipient client-row parameters; filled by setMapping and cleared after every recipient.
	 */
	private Map						__LMS_SEND_CLINET_HASH__			= new Hashtable<>();
	/**
	 * Static and shared; incremented once per work() call and never decremented, and used only in
	 * log text.
	 */
	private static int				th_cnt								= 0;

	private static ConnectInfo      TARGET_CONNECT_INFO					= null;
	
	static
	{
		QUERY_INSERT_LMS_DONGBO_SEND		= SqlManager.getQuery("COMMON", "QUERY_INSERT_LMS_DONGBO_SEND");
		QUERY_INSERT_LMS_CLIENT_SEND 		= SqlManager.getQuery("COMMON", "QUERY_INSERT_LMS_CLIENT_SEND");
		QUERY_SELECT_LMS_DONGBO_SEQ			= SqlManager.getQuery("COMMON", "QUERY_SELECT_LMS_DONGBO_SEQ"); 
		QUERY_UPDATE_LMS_DONGBO_SEND		= SqlManager.getQuery("COMMON", "QUERY_UPDATE_LMS_DONGBO_SEND");
		
        TARGET_CONNECT_INFO = new ConnectInfo();
        TARGET_CONNECT_INFO.setDRIVER(        	eMsSystem.getProperty("sms.db.driver"));
        TARGET_CONNECT_INFO.setDB_URL(        	eMsSystem.getProperty("sms.db.url"));
        TARGET_CONNECT_INFO.setDB_UID(        	eMsSystem.getProperty("sms.db.id"));
        TARGET_CONNECT_INFO.setDB_PASS(       	eMsSystem.getProperty("sms.db.pass"));
        TARGET_CONNECT_INFO.setDB_INIT_QUERY( 	eMsSystem.getProperty("sms.db.init"));
        TARGET_CONNECT_INFO.setDB_BASE_CHARSET( eMsSystem.getProperty("sms.db.base.charset"));
        TARGET_CONNECT_INFO.setDB_OUT_CHARSET( 	eMsSystem.getProperty("sms.db.out.charset"));
        TARGET_CONNECT_INFO.setDB_IN_CHARSET(  	eMsSystem.getProperty("sms.db.in.charset"));
	}
	
	public LmsBroadcastDomainSingleRcptBufferedCommunicationActor() throws Exception 
	{
		super();
	}

	@Override
	protected void work() throws Exception
	{
		try 
		{
			log("1000 db connection start");
	        // One pooled connection per work() call; every statement below is prepared on it, and
	        // it is recycled in the outer finally.
	        EMS_CONNECTION =  ConnectionPool.getConnection(TARGET_CONNECT_INFO);
	        // The "${" and "}" delimiters make the statements read named parameters from the map
	        // passed to each execute call.
	        PSTMT_SEQ = 	EMS_CONNECTION.prepareStatement(QUERY_SELECT_LMS_DONGBO_SEQ, "${", "}");
			PSTMT = 		EMS_CONNECTION.prepareStatement(QUERY_INSERT_LMS_DONGBO_SEND,  "${", "}");
			PSTMT_SUB = 	EMS_CONNECTION.prepareStatement(QUERY_INSERT_LMS_CLIENT_SEND,  "${", "}");
			PSTMT_UPDATE = 	EMS_CONNECTION.prepareStatement(QUERY_UPDATE_LMS_DONGBO_SEND,  "${", "}");
			log("1000 db connection end");
			th_cnt++;
			boolean insertYn = false;
			
			CURR_STEP = -1;
			
			while(true)
			{
				// A recipient already held in RCPT_TO is processed before a new one is popped;
				// popupNoWait does not wait, so an empty buffer ends work().
				if(RCPT_TO == null){
					RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();
				}
				if( RCPT_TO == null ){
					break;
				}
				
				if(log.isDebugEnabled()) { log("pop up:" + RCPT_TO.toString());	}
				
				// Entries that splitRcptInfo cannot break into PARSED_RCPT_INFO are skipped.
				if(splitRcptInfo()==null)
				{
					if(log.isDebugEnabled()){ log("split fail continue");}
					continue;
				}
				
				log.debug("LMS DONGBO - START : [th_cnt]"+th_cnt+"[size]"+PARSED_RCPT_INFO.size());
			
				// Counts entries in this batch and becomes TR_SEQ, starting at 1.
				int i = 0;
				Object NEXT_SPOOL = null;
				int insResult = 0;
				int cnt = 0;
				String 					sms_seq = "";
				insertYn = false;
				
				try{
					 // One sequence is fetched per batch and shared by every client row as TR_NUM;
					 // rows are told apart by TR_SEQ. If the query returns no row, sms_seq stays
					 // "". If the query throws, the whole batch is reported as failed and skipped.
					 RS_SEQ = PSTMT_SEQ.executeQuery(__LMS_SEND_HASH__);
					 if(RS_SEQ.next()){
						 sms_seq = RS_SEQ.getString(1);
					 }
				}
				catch(Exception e){
					log.error(e.getMessage());
					parsedListAllErrorProcess();
					continue;
				}
				
				try {
					// Auto-commit is off so that the client rows and the master row of one batch
					// are committed together in the finally block.
					EMS_CONNECTION.setAutoCommit(false);
					long time = System.currentTimeMillis();
					while(PARSED_RCPT_INFO.size() > 0) {

						// Incremented before parsing, so skipped entries leave gaps: if entry 3
						// fails to parse, entry 4 still gets TR_SEQ 4.
						i++;
						try
						{	
							// 수신자 정보를 파싱한다.
							NEXT_SPOOL = PARSED_RCPT_INFO.removeFirst();
							
							// 수신자 정보 파싱 실패시
							if(parseRcptInfo(NEXT_SPOOL) == false)
							{
								if(log.isDebugEnabled()){ log("parseRcptInfo fail continue");}
								continue;
							}
							
							// 접속 제한 경우 처리한다.
							if( connection_delay > 0 )
							{
								try	{ Thread.currentThread(); Thread.sleep(connection_delay); }
								catch(Exception ie) { log("1001=" +ie.getMessage()); }
							}
						}
						catch(Exception e)
						{
							// Failures here are only logged, and the insert below still runs with
							// whatever RCPT_ARRAY holds.
							log("1002=" +e.getMessage());
						}
						
						try
						{	
							start_process(RCPT_ARRAY);

							try
							{
								// A null mapping becomes an exception caught just below, which
								// reports the recipient as failed without a TR_NUM and moves on to
								// the next entry.
								if(setMapping(RCPT_ARRAY,sms_seq,i) == null){
									throw new Exception("LMS client mapping failed TR_NUM :" + sms_seq);
								}
								cnt = PSTMT_SUB.executeUpdate(__LMS_SEND_CLINET_HASH__); // insert sms client 
								if(log.isDebugEnabled()) 
								{ 
									log.debug("cnt:"+cnt+" SC_CLIENT Insert");	
								}
								// The update count decides success; 0 rows is reported as an error
								// together with the sequence value.
								if(cnt>0) // insert 성공
								{ 
									success_process(RCPT_ARRAY, __LMS_SEND_CLINET_HASH__.get("TR_NUM").toString());
								} 
								else // insert 실패
								{
									error_process(RCPT_ARRAY, __LMS_SEND_CLINET_HASH__.get("TR_NUM").toString());
								}
							}
							catch(Exception e)
							{	
								log.error(e.getMessage());
								error_process(RCPT_ARRAY);

							}
						}
						catch(Exception e)
						{
							// This rollback undoes every uncommitted client row of the batch so
							// far, yet the loop goes on with the remaining entries.
							log.error(getName(), e);
							errorMessage = e.toString();
							ERROR_MESSAGE = errorMessage;
                            error_process(RCPT_ARRAY);
                            EMS_CONNECTION.rollback();
                            log("LMS Sender Exception is"+e.getMessage());
						}
						finally
						{
							// Clearing after each recipient keeps one row's CHANGE_WORD values
							// from leaking into the next, which matters when a spool has fewer
							// than 18 fields.
							__LMS_SEND_HASH__.clear();  
					        __LMS_SEND_CLINET_HASH__.clear();
						}
					}
					
					// insertYn is reset at the start of each batch, so every batch handled by this
					// call writes its master row and runs the update once.
					if(insertYn==false){
						
						// INSERT UPDATE QUERY ${TR_NUM}
						if(setMasterMapping(RCPT_ARRAY,sms_seq) == null){
							// The master row is built from RCPT_ARRAY of the last entry processed.
							// A failed mapping jumps to the batch catch, which rolls back all
							// client rows of this batch.
							throw new Exception("LMS master mapping failed TR_NUM :" + sms_seq);
						}
						insResult = PSTMT.executeUpdate(__LMS_SEND_HASH__);	
						insertYn = true;
						if(log.isDebugEnabled()) { log.debug("insResult:"+insResult+" MMS_MSG Insert:");	}
						if(insResult>0){
							master_success_process(RCPT_ARRAY, __LMS_SEND_HASH__.get("TR_NUM").toString());
						}
						else{
							master_error_process(RCPT_ARRAY, __LMS_SEND_HASH__.get("TR_NUM").toString());
						}
						
					    // Runs with the same master map; its update count is not checked.
					    PSTMT_UPDATE.executeUpdate(__LMS_SEND_HASH__);
					}
					
					log.debug("LMS DONGBO - END : [th_cnt]"+th_cnt+"[size]"+PARSED_RCPT_INFO.size()+ "[loop_time]:"+(System.currentTimeMillis()-time)+"ms");
				} 
				catch (Exception e) 
				{
					// After this rollback the finally block still commits, which then has nothing
					// left to commit, and restores auto-commit.
					EMS_CONNECTION.rollback();
					log.error("LMS DONGBO - ROLLBACK!!! LMS 등록 오류"+Arrays.toString(RCPT_ARRAY),e);
				} 
				finally {
					if (EMS_CONNECTION != null)  
					{
						log.debug("LMS DONGBO - COMMIT TRUE : [th_cnt]"+th_cnt+"[size]"+PARSED_RCPT_INFO.size());
						EMS_CONNECTION.commit();
						EMS_CONNECTION.setAutoCommit(true);
					} 
				}
			}
		}
		finally
		{
			// Statements and the most recent sequence result set are closed before the connection
			// goes back to the pool.
			if(PSTMT != null){PSTMT.close();}
			if(PSTMT_SEQ != null){PSTMT_SEQ.close();}
			if(PSTMT_SUB != null){PSTMT_SUB.close();}
			if(PSTMT_UPDATE != null){PSTMT_UPDATE.close();}
			if( RS_SEQ != null ) { RS_SEQ.close(); }
			if( EMS_CONNECTION != null ) { EMS_CONNECTION.recycle();     }
		}
	}
	
	/**
	 * Reads recipient fields 1, 2, 3 and 6 and the post's schedule properties. It returns null on
	 * any Exception, such as a missing CONTENT property or a short array, and rethrows other
	 * Throwables.
	 */
	public Map setMasterMapping(String[] array,String seq) throws Exception 
	{
		String post_id 	= "";
		String member_id  = ""; 
		String from_number= ""; 
		String to_number  = ""; 
		String content  = ""; 
		
		try
		{	
	        post_id 	= array[1];
	        member_id 	= array[2];
	        from_number = array[6]; 
	        to_number	= array[3];
	     
	        __LMS_SEND_HASH__.put("TR_NUM", 		seq);
	        __LMS_SEND_HASH__.put("MEMBER_ID", 		member_id);
	        __LMS_SEND_HASH__.put("FROM_NUMBER", 	from_number);
	        __LMS_SEND_HASH__.put("TO_NUMBER", 		to_number);
	        __LMS_SEND_HASH__.put("POST_ID", 		post_id);
	        
	        ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(post_id);
	        Properties prop = sendContentInfo.getScheduleInfo();
 
	        // The first seven characters of the CONTENT property are dropped, and the rest is read
	        // as a local file path.
	        content = FileUtil.readLocal(prop.getProperty("CONTENT").substring(7));
	        // The regex turns each ${FIELDn} placeholder (n from 1 to 5) into %CHANGEWORDn%; for
	        // example "Hi ${FIELD1}" becomes "Hi %CHANGEWORD1%". The escaped % in the replacement
	        // yields a literal %.
	        content = content.replaceAll("\\$\\{FIELD1\\}", "\\%CHANGEWORD1\\%");
            content = content.replaceAll("\\$\\{FIELD2\\}", "\\%CHANGEWORD2\\%");
            content = content.replaceAll("\\$\\{FIELD3\\}", "\\%CHANGEWORD3\\%");
            content = content.replaceAll("\\$\\{FIELD4\\}", "\\%CHANGEWORD4\\%");
            content = content.replaceAll("\\$\\{FIELD5\\}", "\\%CHANGEWORD5\\%");
	        
	        __LMS_SEND_HASH__.put("CONTENT",			content);	      
	        __LMS_SEND_HASH__.put("USER_ID", 			prop.getProperty("USER_ID", ""));
	        __LMS_SEND_HASH__.put("SUBJECT", 			prop.get("SUBJECT"));
	        __LMS_SEND_HASH__.put("USER_DEPT", 			prop.getProperty("USER_DEPT", ""));
	        // Overwrites the FROM_NUMBER taken from array[6]; without the property it becomes "".
	        __LMS_SEND_HASH__.put("FROM_NUMBER",		prop.getProperty("FROM_NUMBER", ""));
	        

	    	return __LMS_SEND_HASH__;
		}
		catch(Exception e)
		{ 
			return null;    
		} 
		catch(Throwable e)
		{     
			throw e;
		} 
	}
	/**
	 * Per-recipient success and failure are reported through resultLog; the master_* variants
	 * report the master insert with the same codes and their own text.
	 */
	protected void success_process(String[] _AGENT_ARRAY_,String msg)
	{
		resultLog(_AGENT_ARRAY_, "54", "10", "250 LMS Message accepted for send TR_NUM :" + msg,(short)2);
	}
	protected void error_process(String[] _AGENT_ARRAY_,String msg)
	{
		// The text is the last failure recorded by this instance.
		resultLog(_AGENT_ARRAY_, "55", sendState.getRETURN_CODE(), "LMS fail "+errorMessage+" TR_NUM :" + msg, sendState.getLogLevel());
	}
	
	protected void master_success_process(String[] _AGENT_ARRAY_,String msg)
	{
		resultLog(_AGENT_ARRAY_, "54", "10", "250 LMS MMS_MSG Insert for send TR_NUM :" + msg,(short)2);
	}
	protected void master_error_process(String[] _AGENT_ARRAY_,String msg)
	{
		resultLog(_AGENT_ARRAY_, "55", sendState.getRETURN_CODE(), "LMS MMS_MSG Insert fail "+errorMessage+" TR_NUM :" + msg, sendState.getLogLevel());
	}
	
	/**
	 * The recipient array needs at least 11 fields. Any Exception returns null with the map partly
	 * filled.
	 */
	public Map setMapping(String[] array,String seq,long cnt) throws Exception 
	{
		String send_type = ""; 
		String post_id 	= "";
		String member_id  = ""; 
		String to_number  = ""; 

		String spool  = ""; 
		String list_table = "";
		// The spool line must have at least this many "|"-separated fields before any CHANGE_WORD
		// key is set.
		int spoolMaxLen 			= 18;
		try
		{
			send_type 	= array[0];
	        post_id 	= array[1];
	        member_id 	= array[2];
	        to_number	= array[3];
	        // the next step's line, or this line's own when it has none (a test send's spool)
	        spool 		= array[5] == null ? SPOOL_ANALYZER.composeSingleRcptSend() : array[5];
	        list_table 	= array[10];
	        
	        String[] arrMapping = StringUtil.split(spool,"|");
	        
	        __LMS_SEND_CLINET_HASH__.put("TR_NUM", seq);
	        __LMS_SEND_CLINET_HASH__.put("TR_SEQ", cnt);
	        __LMS_SEND_CLINET_HASH__.put("MEMBER_ID", member_id);
	        __LMS_SEND_CLINET_HASH__.put("TO_NUMBER", to_number);	        	     
	        __LMS_SEND_CLINET_HASH__.put("POST_ID", post_id);
	        
	        ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(post_id);
	        Properties prop = sendContentInfo.getScheduleInfo();
 
	        // A missing SEND_STATE throws here, so setMapping returns null.
	        if(prop.getProperty("SEND_STATE").equals("TEST"))
			{
	        	__LMS_SEND_CLINET_HASH__.put("POST_ID", post_id+"^TT^"+member_id);
			}
			else{ //발송 유형이 TEST가 아닐 경우
				// A post_id shorter than 13 characters throws here, so setMapping returns null and
				// the recipient is reported as failed.
				__LMS_SEND_CLINET_HASH__.put("POST_ID", post_id.substring(0, 13)+"^TC^"+member_id);
	        }
	        if(arrMapping.length>=spoolMaxLen){
		        // Fields 14 to 17 map to CHANGE_WORD1..4. Field 18 fills CHANGE_WORD5 only when
		        // there are more than 18 fields; exactly 18 gives "".
		        __LMS_SEND_CLINET_HASH__.put("CHANGE_WORD1",arrMapping[14]);	      
		        __LMS_SEND_CLINET_HASH__.put("CHANGE_WORD2",arrMapping[15]);	      
		        __LMS_SEND_CLINET_HASH__.put("CHANGE_WORD3",arrMapping[16]);	      
		        __LMS_SEND_CLINET_HASH__.put("CHANGE_WORD4",arrMapping[17]);	      
		        __LMS_SEND_CLINET_HASH__.put("CHANGE_WORD5",arrMapping.length>spoolMaxLen ? arrMapping[18] : "");	      
	        }

	    	return __LMS_SEND_CLINET_HASH__;
		}
		catch(Exception e)
		{
			
		    return null;
		}
		catch(Throwable e)
		{     
			throw e;
		} 
		
		
	}
	
    /**
     * Returns false only for names starting with "TMS_SMS_LIST": "TMS_SMS_LIST_01" gives false and
     * "OTHER" gives true. A null name throws.
     */
    public static boolean isAuto(String table) 
    {
		if(table.startsWith("TMS_SMS_LIST") ) { return false;	}
		return true;
	}

	@Override
	protected void all_error_process() 
	{
		// Reports the current recipient and every entry still left in the parsed list as failed.
		error_process(RCPT_ARRAY);
		parsedListAllErrorProcess();
	}
}
