/*
 * Creates or reuses the realtime send schedule for one message type, sequence and channel, then
 * registers content info for it before handing over to the base list maker. inner_init must run
 * first. It fills SCHEDULE_INFO, which supplies the ${...} placeholder values for every query and
 * receives every selected row. execute_DBInsertProcess looks up the latest realtime schedule; when
 * there is none, it calls MaxSeqDataSet to insert one and derive its WORKDAY and SEQNO.
 * updateQueryStatus separately records a query's status and never lets a failure escape.
 */
package jupiter.auto.actor;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.log.Composer;
import pluto.mail.MailSendingInstanceFactory;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.parser.SpoolHashParser;

public class SMSRealtimeListMaker extends BasicListMaker
{

    private static final Logger log = LoggerFactory.getLogger(SMSRealtimeListMaker.class);



    public static String  QUERY_SELECT_REALTIME_LAST_SCHEDULE            = null;
    protected static List QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO     = null;
    public static String  QUERY_INSERT_REALTIME_SCHEDULE                 = null;
    public static String  QUERY_UPDATE_QUERY_STATUS_REALTIME             = null;
    public static String  QUERY_SELECT_BASE_SCHEDULE_INFO                = null;


    protected static String     CONTENT_MAKER_CLASS_NAME                 = null;

    Object lock = new Object();

    /**
     * The SQL texts are loaded once per class; if any lookup throws, the error is logged and the
     * JVM exits, so a missing query key stops the process at class load instead of surfacing later
     * as a null query.
     */
    static
    {
        try
        {
            QUERY_SELECT_REALTIME_LAST_SCHEDULE            = SqlManager.getQuery("COMMON","QUERY_SELECT_REALTIME_LAST_SCHEDULE");
            QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO     = SqlManager.getMultiQuery("COMMON","QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO");
            QUERY_INSERT_REALTIME_SCHEDULE                 = SqlManager.getQuery("COMMON","QUERY_INSERT_REALTIME_SCHEDULE");
            QUERY_UPDATE_QUERY_STATUS_REALTIME             = SqlManager.getQuery("COMMON","QUERY_UPDATE_QUERY_STATUS_REALTIME");
            QUERY_SELECT_BASE_SCHEDULE_INFO                = SqlManager.getQuery("COMMON","QUERY_SELECT_BASE_SCHEDULE_INFO");


        }
        catch (Exception e)
        {
            log.error("query error", e);
            System.exit(1);
        }
    }

    /**
     * Expects a Properties object and keeps its make.class value in a static field shared by all
     * instances; any other argument type fails with ClassCastException.
     */
    public static void init(Object tmp) throws Exception
    {

        Properties prop = (Properties)tmp;

        CONTENT_MAKER_CLASS_NAME = prop.getProperty("make.class");


    }




    public SMSRealtimeListMaker() throws Exception
    {
        super();


    }


    /**context field properties setting
     */
    @Override
    protected void inner_init(Properties prop) throws Exception
    {
        // The Properties is kept by reference, so later putToMap calls write query columns
        // straight into the caller's object.
        SCHEDULE_INFO                  = prop;
        composer                       = Composer.getComposerInstance();
        AUTO_KEY_VALUE_PARSER          = new SpoolHashParser("|");

        // For example MSG_TYPE "A", MSG_TYPE_SEQ "3" and CHANNEL_TYPE "S" give "A_3_S", which also
        // names the thread and prefixes WORK_FILE_ID; an absent key shows up as "null".
        POST_ID                        = SCHEDULE_INFO.getProperty("MSG_TYPE")+"_"+SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ")+"_"+SCHEDULE_INFO.getProperty("CHANNEL_TYPE");

        SCHEDULE_INFO.setProperty("LUNARDAY",Cal.getLunarDate());

        setName(POST_ID + "_RealtimeListMaker");
        //final serialId for mapping datetime
  		WORK_FILE_ID =POST_ID+"_realtime_"+Cal.getSerialDate();

        WORKDAY = null;
        SEQNO   = null;


    }

    //SCHEDULE 테이블에 해당 메일그룹 정보 insert  후 final 스케줄 정보를 가져온다
    private synchronized static  String MaxSeqDataSet(String map_header,String msg_type,String msg_type_seq,String channel_code) throws Exception
    {
        // Inserts a new schedule row and returns its key as WORKDAY + "_" + SEQNO, e.g. "W1" and
        // "7" give "W1_7". Being static synchronized, it lets all instances create schedules only
        // one at a time.
        eMsConnection EMS_CONNECTION  = null;
        eMsStatement  __EMS_EXEC_STMT__  = null;
        eMsResultSet  __SELECT_RESULT__  = null;
        Properties prop =new Properties();

        prop.setProperty("MAPPINGHEADER", map_header );
        prop.setProperty("MSG_TYPE", msg_type);
        prop.setProperty("MSG_TYPE_SEQ",msg_type_seq);
        prop.setProperty("CHANNEL_TYPE",channel_code);

        try{
             EMS_CONNECTION 	= ConnectionPool.getConnection();
             __EMS_EXEC_STMT__	= EMS_CONNECTION.createStatement();

             StringBuffer buffer = new StringBuffer();

             // The queries run in list order with placeholders filled from prop, and each first
             // row is merged into prop, so later queries and the insert can use columns selected
             // earlier; a query with no row aborts with a RuntimeException.
             synchronized(QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO)
             {
            	 Iterator iter =QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO.iterator();

            	 while(iter.hasNext())
                 {
            		 String __EXEC_QUERY__	= (String)iter.next();

                     buffer.setLength(0);
                     StringConvertUtil.ConvertString(buffer,__EXEC_QUERY__, prop, "${", "}", true,false);
                     __SELECT_RESULT__ =   __EMS_EXEC_STMT__.executeQuery(buffer.toString());

                     if (__SELECT_RESULT__.next())
                     {
                         __SELECT_RESULT__.putToMap(prop, false);
                     } else
                    	 throw new RuntimeException("INFO RESULT SET SELECT FAIL");

                     if(__SELECT_RESULT__ != null)
       					__SELECT_RESULT__.close();

                 }
             }


             buffer.setLength(0);

             StringConvertUtil.ConvertString(buffer,QUERY_INSERT_REALTIME_SCHEDULE,prop, "${", "}", true, false);
             if(log.isDebugEnabled()) log.debug("REALTIME SCHEDULE CREATE QUERY {}",buffer.toString());

             int count = __EMS_EXEC_STMT__.executeUpdate(buffer.toString());

             // An insert touching no row counts as failure, so no key is returned for a schedule
             // that was not written.
             if(count < 1) throw new RuntimeException("SCHEDULE INSERT FAIL");

             return  prop.getProperty("WORKDAY","") +"_"+
                     prop.getProperty("SEQNO","");

        }catch(Exception e){
        	// The exception is rethrown after logging, while finally still closes the result set
        	// and statement and returns the connection to the pool.
        	log.error("error", e);
        	throw e;
         }
        finally {

        	if(__SELECT_RESULT__ != null)  __SELECT_RESULT__.close();

            if ( __EMS_EXEC_STMT__ != null) __EMS_EXEC_STMT__.close();

 			if ( EMS_CONNECTION 	!=null) EMS_CONNECTION.recycle();

		 }

    }


    /**schedule table에 데이타 인서트
     */
    @Override
    protected synchronized void execute_DBInsertProcess() throws Exception
    {


    	eMsStatement __EMS_EXEC_STMT__           =null;
    	eMsResultSet __SELECT_RESULT__	=null;
    	StringBuffer buffer = new StringBuffer(1024);
		eMsConnection EMS_CONNECTION 	=null;

		// WORK_ID is set before the first query so the templates can refer to it.
		String workId = Cal.getSerialDate();

		SCHEDULE_INFO.setProperty("WORK_ID", workId);

		String map_header = "";
		String key_value = "";
		try{

				EMS_CONNECTION 	= ConnectionPool.getConnection();
				__EMS_EXEC_STMT__		= EMS_CONNECTION.createStatement();

				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer,QUERY_SELECT_REALTIME_LAST_SCHEDULE,SCHEDULE_INFO, "${", "}", true, false);


	            // When a latest realtime schedule exists, its columns are merged into
	            // SCHEDULE_INFO and no new schedule is made.
	            __SELECT_RESULT__ =   __EMS_EXEC_STMT__.executeQuery(buffer.toString());


	            //최종 스케줄 select
	            if (__SELECT_RESULT__.next())
	            {
	                 __SELECT_RESULT__.putToMap(SCHEDULE_INFO, false);
	            }
	            else  //최종 스케줄이 없으면 새 스케줄을 등록한다
	            {
	            	// Closed here because __SELECT_RESULT__ is reused for the base-schedule query
	            	// below.
	            	if(__SELECT_RESULT__ != null)		__SELECT_RESULT__.close();

	            	map_header = SCHEDULE_INFO.getProperty("MAPPINGHEADER","");
	            	key_value = "";

	            	key_value = MaxSeqDataSet(map_header,SCHEDULE_INFO.getProperty("MSG_TYPE"),
	            			SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ"),
	            			SCHEDULE_INFO.getProperty("CHANNEL_TYPE"));

	            	// The key is split on "_" back into its parts, and SCHEDULE_INFO's POST_ID
	            	// becomes the key itself; "W1_7" gives WORKDAY "W1", SEQNO "7" and POST_ID
	            	// "W1_7".
	            	String[] map_info = key_value.split("\\_");

	            	SCHEDULE_INFO.setProperty("WORKDAY", map_info[0]);
	            	SCHEDULE_INFO.setProperty("SEQNO",map_info[1]);
	            	SCHEDULE_INFO.setProperty("POST_ID",map_info[0] +"_"+map_info[1]);

	                //새로운 스케줄 키값을 등록한후 가져간다.
	            	buffer.setLength(0);

	            	synchronized(lock)  {
		                // The base schedule row for the new WORKDAY and SEQNO is merged into
		                // SCHEDULE_INFO; no row fails the run.
		                StringConvertUtil.ConvertString(buffer, QUERY_SELECT_BASE_SCHEDULE_INFO, SCHEDULE_INFO, "${", "}", true, false);
		
		                __SELECT_RESULT__ =   __EMS_EXEC_STMT__.executeQuery(buffer.toString());
		
		                if (__SELECT_RESULT__.next())
		                {
		                    __SELECT_RESULT__.putToMap(SCHEDULE_INFO, false);
		                } else
		                	throw new RuntimeException("INFO RESULT SET SELECT FAIL");
	            	}

	            }

	            // Both branches end here, so the fields come from SCHEDULE_INFO whether a schedule
	            // was found or inserted.
	            WORKDAY = SCHEDULE_INFO.getProperty("WORKDAY");
                SEQNO   = SCHEDULE_INFO.getProperty("SEQNO");

                if(log.isDebugEnabled()) log.debug("REALTIME FINAL SCHEDULE_INFO {}", SCHEDULE_INFO.toString());


         		// 컨텐츠를 식별자를 등록
         		if(!ContentInfoManager.checkContentInfo(SCHEDULE_INFO.getProperty("POST_ID")))
         		{
             		// Only when checkContentInfo returns false for POST_ID does a ContentPD from
             		// the factory process SCHEDULE_INFO and have its ContentInfo registered.
             		if(log.isDebugEnabled())log.debug("CONTENT INFO MAKE PROPERTIES=>{}", SCHEDULE_INFO.toString());

             		//컨텐츠 실데이타 생성모듈
             		final ContentPD INNER_CONTENT_PD = (ContentPD) MailSendingInstanceFactory.getInstance(SCHEDULE_INFO, (short) 5);

                 	INNER_CONTENT_PD.process(SCHEDULE_INFO);

                 	final  ContentInfo __CONTENT_INFO__ = INNER_CONTENT_PD.getContentInfo();

                 	ContentInfoManager.registContentInfo(__CONTENT_INFO__);
	            }

          }catch(Exception e){
        	log.error(getName(), e);
        	throw e;
        } finally {

        	if (__SELECT_RESULT__	!=null)		__SELECT_RESULT__.close();
			if (EMS_CONNECTION 	!=null)		{
                             EMS_CONNECTION.recycleStatement(__EMS_EXEC_STMT__);

                             EMS_CONNECTION.recycle();
            }
       }

	   // Reached only if nothing above threw, and after this method's connection was returned to
	   // the pool.
	   super.execute_DBInsertProcess();

    }

    protected void updateQueryStatus(String querySeq,String queryType)
    {
    	if(log.isDebugEnabled())
    	{
    		log.debug("updateQueryStatus =>"+SCHEDULE_INFO.toString());
    	}

    	eMsConnection EMS_CONNECTION                 = null;
    	eMsStatement  __EMS_EXEC_STATEMENT__ = null;
	    StringBuffer buffer = new StringBuffer(512);
		Properties prop = new Properties();

		try
		{

			prop.setProperty("MSG_TYPE", SCHEDULE_INFO.getProperty("MSG_TYPE", ""));
			prop.setProperty("MSG_TYPE_SEQ", SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ","") );
			prop.setProperty("QUERY_SEQ", querySeq);
			prop.setProperty("QUERY_TYPE", queryType);

			EMS_CONNECTION                   = ConnectionPool.getConnection();
    		__EMS_EXEC_STATEMENT__           = EMS_CONNECTION.createStatement();

		    buffer.setLength(0);

            StringConvertUtil.ConvertString(buffer, QUERY_UPDATE_QUERY_STATUS_REALTIME, prop, "${", "}", true, false);

            if(log.isDebugEnabled()) log.debug("QUERY_STATUS =>"+buffer.toString());

            __EMS_EXEC_STATEMENT__.executeUpdate(buffer.toString());

		}catch(Exception ignore){
			// Any failure, including a null querySeq or queryType rejected by
			// Properties.setProperty, is only logged, so the caller continues and the status may
			// stay unchanged.
			log.error("{} SKIP.....", getName());
		}
        finally {
        	if ( EMS_CONNECTION !=null) {
        		EMS_CONNECTION.recycleStatement(__EMS_EXEC_STATEMENT__);
        		EMS_CONNECTION.recycle();
        	}
		 }
    }

    /**
     * Task-state updates and list deletion do nothing for realtime lists.
     */
    @Override
    protected void updateTaskState (String __STATE__) throws Exception {}
    @Override
    protected void deleteCurrentList() throws Exception {}
}
