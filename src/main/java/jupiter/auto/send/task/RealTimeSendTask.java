/*
 * Runs one real-time send job through the step hooks of its base task, writing a thread status
 * code from A0 to F0 as each step starts. Content is built and registered for CYCLE_TYPE 06, the
 * list maker runs for CYCLE_TYPE 05, and each selected work row is turned into spool information
 * that is then sent through the base class. The SQL texts are loaded once, in a static block, from
 * the COMMON group. State passes between steps through fields: execute_ListLoad fills
 * spoolInfoList and execute_ListSend reads it, and MAPPING_HEADER_INFO carries header mappings
 * from list making into spool building. setTaskProperty has to run before execute_initiate,
 * because the list maker class and the cycle type are read from TASK_PROPERTY.
 */
package jupiter.auto.send.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import jupiter.common.actor.ListMaker;
import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.CommonStepMailSendTask;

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
import pluto.mail.MailSendingInstanceFactory;
import pluto.reporter.Reporter;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.SpoolControlTask;

public class RealTimeSendTask extends CommonStepMailSendTask {
    
    private static final Logger log = LoggerFactory.getLogger(RealTimeSendTask.class);
    
    /**
     * 실시간 스케쥴 정보 쿼리 
     */
    public static String QUERY_SELECT_REALTIME_SCHEDULE_INFO = null;
    
    /**
     * 실시간 작업 정보 쿼리
     */
    public static String QUERY_SELECT_REALTIME_WORK_INFO = null;
    
    /**
     * 리스트 상태 갱신 쿼리
     */
    public static String QUERY_UPDATE_LIST_STATE_QUERY = null;
    
    /**
     * 실시간 테이블 정보 쿼리
     */
    protected static String QUERY_SELECT_REALTIME_TABLE_INFO = null;
    
    /**
     * 실시간 입력 스케쥴 정보 쿼리 
     */
    protected static String QUERY_SELECT_REALTIME_INPUT_SCHEDULE_INFO = null;
    
    /** 
     * CONTENT 정보 갱신 쿼리 
     */
    protected static String QUERY_UPDATE_CONTENT_CONF = null;
    
    /** 
     * SPOOL 정보 갱신 쿼리 
     */
    protected static String QUERY_UPDATE_SPOOL_CONF = null;
    
    /** 
     * 상태 정보 갱신 쿼리 
     */
    protected static String QUERY_UPDATE_STATE_INFO = null;
    
    /**
     * Set from the current schedule or work row during list make and list load, and used as the
     * prefix of error reports. It keeps the last value assigned, or "NO ID" when that row has no
     * MAIL_ID.
     */
    protected String MAIL_ID = "";
    
    /**
     * Cleared at the start of each execute_ListLoad and filled only with SpoolInfo entries that
     * have at least one spool file. execute_ListSend then walks it in insertion order.
     */
    public ArrayList spoolInfoList = new ArrayList();
    
    public String SELECT_TARGET_LIST_QUERY = null;
    
    public String UPDATE_TARGET_LIST_QUERY = null;
    
    public static String LIST_MAKER_CLASS_NAME = null;

    static{

        // Each query is looked up by name in the COMMON group. If any lookup fails, the error is
        // logged and the JVM exits with status 1, so no instance is ever built from a partly
        // loaded set.
        try{
            
            QUERY_SELECT_REALTIME_SCHEDULE_INFO = SqlManager.getQuery("COMMON",
                                                                       "QUERY_SELECT_REALTIME_SCHEDULE_INFO");

            QUERY_SELECT_REALTIME_WORK_INFO = SqlManager.getQuery("COMMON",
                                                                   "QUERY_SELECT_REALTIME_WORK_INFO");

            QUERY_UPDATE_LIST_STATE_QUERY = SqlManager.getQuery("COMMON",
                                                                 "QUERY_UPDATE_LIST_STATE_QUERY");

            QUERY_SELECT_REALTIME_TABLE_INFO = SqlManager.getQuery("COMMON",
                                                                    "QUERY_SELECT_REALTIME_TABLE_INFO");

            QUERY_SELECT_REALTIME_INPUT_SCHEDULE_INFO = SqlManager.getQuery("COMMON",
                                                                             "QUERY_SELECT_REALTIME_INPUT_SCHEDULE_INFO");

            QUERY_UPDATE_CONTENT_CONF = SqlManager.getQuery("COMMON",
                                                             "QUERY_UPDATE_CONTENT_CONF");

            QUERY_UPDATE_SPOOL_CONF = SqlManager.getQuery("COMMON",
                                                           "QUERY_UPDATE_SPOOL_CONF");
            
            QUERY_UPDATE_STATE_INFO = SqlManager.getQuery("COMMON",
            											   "QUERY_UPDATE_STATE_INFO");

            QUERY_UPDATE_REALTIME_THREAD_STATUS_INFO = SqlManager.getQuery("COMMON",
                                                                            "QUERY_UPDATE_REALTIME_THREAD_STATUS_INFO");

        }catch(Exception ex){
            log.error("query init error",ex);

            System.exit(1);
        }
        
        // Static and shared by all instances. Each setTaskProperty overwrites it, while
        // execute_initiate reads the list maker class from its own TASK_PROPERTY.
        LIST_MAKER_CLASS_NAME = null;
    }

    /**
     * Created by reflection in execute_initiate, so execute_ListMake depends on initiate having
     * run first on the same instance.
     */
    protected ListMaker INNER_LIST_MAKER = null;
    
    protected String instance_QUERY_TARGET_TABLE_INFO = null;
    
    /**
     * Maps a list maker ID, or a spool info ID, to its mapping header. It is created lazily and
     * kept for the life of the task, so headers recorded during list making are still there during
     * list load, which looks them up by POST_ID.
     */
    protected Properties MAPPING_HEADER_INFO = null;

    public RealTimeSendTask() throws Exception{
        
        // Copies the statically loaded query texts into instance fields, so every instance relies
        // on the static block having completed.
        this.UPDATE_TARGET_LIST_QUERY = QUERY_UPDATE_LIST_STATE_QUERY;
        
        // 실시간 작업 테이블 ( 씽글캐스트 메일 작업 List ) 
        this.instance_QUERY_TARGET_TABLE_INFO = QUERY_SELECT_REALTIME_TABLE_INFO;
        
        if(log.isDebugEnabled()) log.debug("REAL TIME Instance Create...");
    }
    
	/**
	 * 발송 정보를 설정하고 스레드 Name/ID 를 구성한다.
	 */
    @Override
    public void setTaskProperty(Properties send_info){
        
        this.TASK_PROPERTY = send_info;
        this.CHANNEL_TYPE = send_info.getProperty("CHANNEL_TYPE");
        
        // 스레드를 구분하기 위한 스레드 별 고유번호를 생성한다.
        // 생성된 고유번호는 스레드의 Name/ID 설정에 사용된다.
        LIST_MAKER_CLASS_NAME  = this.TASK_PROPERTY.getProperty("LIST_MAKER", "");
        
        // The nanoTime suffix makes each thread name distinct, while the task ID stays the same
        // for a given MSG_TYPE and MSG_TYPE_SEQ. For example, MSG_TYPE A with seq 1 gives the ID
        // RealTimeSendTask_A_1. A missing property shows up as "null" in both strings.
        String task_seq = String.valueOf(System.nanoTime());

        String msg_type = this.TASK_PROPERTY.getProperty("MSG_TYPE");

        String msg_type_seq = this.TASK_PROPERTY.getProperty("MSG_TYPE_SEQ");

        this.setName("RealTimeSendTask_" + msg_type + "_" + msg_type_seq + "_" + task_seq);

        this.setTaskID("RealTimeSendTask_" + msg_type + "_" + msg_type_seq);
    }

    /**
     * 초기화 작업을 수행한다.(New Object Create)
     *
     * @exception java.lang.Exception
     */
    @Override
    public void execute_initiate() throws Exception{
        super.execute_initiate();

        this.WORK_FILE_ID = "realtime_".concat(Cal.getSerialDate());

        this.SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());

        this.SPOOL_ANALYZER.setStep(0);
        
        if(log.isDebugEnabled()) log.debug("REAL TIME Instance Initiate...");
        
        // The class name comes from the LIST_MAKER property. An empty or unknown name makes
        // Class.forName throw, and a class that is not a ListMaker fails the cast, so either case
        // aborts initiation.
        this.INNER_LIST_MAKER = (ListMaker) Class.forName(this.TASK_PROPERTY.getProperty("LIST_MAKER", "")).newInstance();
    }

    /**
     * 시작 상태를 기록한다.
     * @throws Exception
     */
    @Override
    protected void execute_Startup() throws Exception{

        this.update_thread_status("A0");
    }

    /**
     * RealTime;
     * 실제 발송 로직 처리 전, 이에 필요한 정보를 적재한다.
     * @exception Exception
     */
    @Override
    protected void execute_ContentLoad() throws Exception{

        // B0 is written before any database work, so the status shows this step even when content
        // loading fails.
        this.update_thread_status("B0");
        
        eMsStatement    __EMS_EXEC_STATEMENT__ = null;
        eMsConnection   emsConnection = null;
        
        try{
        	
        	emsConnection   = ConnectionPool.getConnection();
        	__EMS_EXEC_STATEMENT__ = emsConnection.createStatement();
        	
        	// Content is built only when CYCLE_TYPE is 06. For any other value, the method just
        	// opens the pooled connection and returns it.
        	if("06".equals(this.TASK_PROPERTY.getProperty("CYCLE_TYPE"))){

        		// This is an alias, not a copy, so the CONTENT_CONF value set below is written
        		// into TASK_PROPERTY itself and later steps can see it.
        		Properties REALTIME_INSERT_SCHEDULE_INFO = this.TASK_PROPERTY;
        		
        		// 컨텐츠 정보(Properties) 가 이미 구성되어 있는지 확인한다.
        		boolean contentInfoYn = ContentInfoManager.checkContentInfo(REALTIME_INSERT_SCHEDULE_INFO.getProperty("POST_ID"));

        		// Content is produced at most once per POST_ID. If ContentInfoManager already
        		// holds an entry for it, nothing is produced and no update is run.
        		if(!contentInfoYn){

        			if(log.isDebugEnabled()) log.debug("CONTENT INFO MAKE PROPERTIES=>" + REALTIME_INSERT_SCHEDULE_INFO.toString());

        			// 컨텐츠 생성 요청한다.
        			ContentPD INNER_CONTENT_PD = (ContentPD) MailSendingInstanceFactory.getInstance(REALTIME_INSERT_SCHEDULE_INFO,
        			                                                                             (short) 5);

        			INNER_CONTENT_PD.process(REALTIME_INSERT_SCHEDULE_INFO);

        			// 컨텐츠 정보를 가져온다
        			ContentInfo __CONTENT_INFO__ = INNER_CONTENT_PD.getContentInfo();

        			// 컨텐츠 정보를 등록한다. (Properties)
        			ContentInfoManager.registContentInfo(__CONTENT_INFO__);

        			// CONTENT_CONF 갱신을 위한 쿼리를 완성한다.
        			REALTIME_INSERT_SCHEDULE_INFO.setProperty("CONTENT_CONF",
        			                                           ContentInfoManager.getContentInfo(REALTIME_INSERT_SCHEDULE_INFO.getProperty("POST_ID"))
        			                                                               .getContentInfoPath());

        			// TMP_STRING_BUFFER is an instance buffer shared by several steps, so it is
        			// reset here. The ${NAME} placeholders in QUERY_UPDATE_CONTENT_CONF are then
        			// filled from the schedule properties, including the CONTENT_CONF path just
        			// set.
        			TMP_STRING_BUFFER.setLength(0);

        			StringConvertUtil.ConvertString(TMP_STRING_BUFFER,
        					                         QUERY_UPDATE_CONTENT_CONF,
        					                         REALTIME_INSERT_SCHEDULE_INFO,
        					                         "${",
        					                         "}",
        					                         true,
        					                         false);

        			// CONTENT_CONF 를 갱신한다.
        			try{
        				// A failed update is only logged. The content stays registered in memory
        				// even when its stored CONTENT_CONF is not updated.
        				__EMS_EXEC_STATEMENT__.executeUpdate(TMP_STRING_BUFFER.toString());
        			}catch(Exception ex){
        				log.error(this.getName(),ex.toString());
        			}

        		}

        	}
        }catch(Exception ex){
        	log.error(this.getName(),ex);
        	// The message is set back to F0 so the next check runs it again.
        	try{ this.update_thread_status("F0"); }catch(Exception ignore){}
        	throw ex;
        }finally{
        	// The statement and connection go back to the pool on every path, including after the
        	// exception above is rethrown.
        	if(emsConnection != null) { emsConnection.recycleStatement(__EMS_EXEC_STATEMENT__); emsConnection.recycle();}
        }
    }

    /**
     * 발송대상 List 를 가져오기 위한 처리 수행.(List Make)
     * @exception java.lang.Exception
     */
    @Override
    protected void execute_ListMake() throws Exception{
        this.update_thread_status("C0");
        
        Properties __TARGET_INFO__ = null;
        
        String postId	   = "";
        
        // List making runs only when CYCLE_TYPE is 05, and it passes TASK_PROPERTY straight to the
        // list maker.
        if("05".equals(this.TASK_PROPERTY.getProperty("CYCLE_TYPE"))){

            __TARGET_INFO__ = this.TASK_PROPERTY;
            
            if(log.isDebugEnabled()) log.debug("CALL LIST MAKER=>".concat(__TARGET_INFO__.toString()));
            
            try{
            	MAIL_ID    = __TARGET_INFO__.getProperty("MAIL_ID","NO ID");
            	
            	postId	   = __TARGET_INFO__.getProperty("POST_ID", "NO ID");
            	
            	this.INNER_LIST_MAKER.process(__TARGET_INFO__);
            	
            	if(this.MAPPING_HEADER_INFO == null){
            		this.MAPPING_HEADER_INFO = new Properties();
            	}
            	
            	// A header is stored only when the list maker reports a non-null ID, and that ID
            	// is the key.
            	if(this.INNER_LIST_MAKER.getID() != null){
            		this.MAPPING_HEADER_INFO.setProperty(this.INNER_LIST_MAKER.getID(), this.INNER_LIST_MAKER.getMAPPING_HEADER());
            	}
            }catch(Exception ex){

                // List maker errors are logged and reported but not rethrown, so the run goes on
                // into list load.
                if(log.isDebugEnabled()) log.debug("CALL LIST MAKER ERROR ".concat(ex.toString()));
                
                log.error(this.getName(),ex);
                
                Reporter.report("[" + MAIL_ID + "] " + postId,
                                 this.getName(),
                                 "list.make.err",
                                 ex);
            }
        }
    }

    /**
     * 발송대상 List 를 가져오기 위한 처리 수행.(List Load)
     * @exception java.lang.Exception
     */
    @Override
    protected void execute_ListLoad() throws Exception{

        this.update_thread_status("D0");
        
        //Spool Queue
        this.spoolInfoList.clear();
        
        SpoolInfo sInfo = null;
        
        eMsStatement    __EMS_EXEC_STATEMENT__ = null;
        eMsResultSet    rsSelectedWorkInfo = null;
        eMsConnection   emsConnection = null;
        
        try{
        	
        	emsConnection   = ConnectionPool.getConnection();
        	__EMS_EXEC_STATEMENT__ = emsConnection.createStatement();
        	
            // Properties FORMAT 의 스케쥴 정보를 이용하여 관련 작업정보를 가져온다.
        	rsSelectedWorkInfo = __EMS_EXEC_STATEMENT__.executeQuery(QUERY_SELECT_REALTIME_WORK_INFO,
    															        	   TASK_PROPERTY,
    															        	   "${",
    															        	   "}");
            
            // One Properties object serves every row: it is cleared and refilled by putToMap for
            // each row. It is also the object handed to that row's SpoolControlTask, so its
            // contents are replaced once the next row is read.
            Properties REALTIME_INSERT_SCHEDULE_INFO = new Properties();
            
            while(rsSelectedWorkInfo.next()){

            	//Generate Mail Information Object.
                REALTIME_INSERT_SCHEDULE_INFO.clear();

                rsSelectedWorkInfo.putToMap(REALTIME_INSERT_SCHEDULE_INFO, false);
                
                MAIL_ID = REALTIME_INSERT_SCHEDULE_INFO.getProperty("MAIL_ID","NO ID");

                SpoolControlTask targetTask = (SpoolControlTask) InstanceFactory.getInstance(REALTIME_INSERT_SCHEDULE_INFO,(short) 7);

                targetTask.setTaskProperty(REALTIME_INSERT_SCHEDULE_INFO);
                
                if(this.MAPPING_HEADER_INFO == null){
                	this.MAPPING_HEADER_INFO = new Properties();
                }
                
                // The header is looked up by POST_ID. When it is absent, a header is taken from
                // any SpoolInfo already registered for that POST_ID and stored under that
                // SpoolInfo's own ID.
                String header_str = this.MAPPING_HEADER_INFO.getProperty(REALTIME_INSERT_SCHEDULE_INFO.getProperty("POST_ID"));
                // MAPPING_HEADER_INFO 에 없으면 스풀 정보의 패턴이 변경 되었을 수도 있기 때문에, 스풀 정보에 매핑정보가 있는지 확인
                if(StringUtil.isNull(header_str)){
                	boolean spoolInfoYn = SpoolInfoManager.checkSpoolInfo(REALTIME_INSERT_SCHEDULE_INFO.getProperty("POST_ID"));
                	
                	if(spoolInfoYn){
                		sInfo = SpoolInfoManager.getSpoolInfo(REALTIME_INSERT_SCHEDULE_INFO.getProperty("POST_ID"));
                		
                		if(this.MAPPING_HEADER_INFO == null){
                			this.MAPPING_HEADER_INFO = new Properties();
                		}
                		
                		this.MAPPING_HEADER_INFO.setProperty(sInfo.getID(), sInfo.getMappingHeader());
                	}
                }

                // Properties FORMAT 의 스케쥴 정보를 적재할때,필요한 정보가 추가적으로 필요할 경우 SpoolControlTask 쪽에 setMAPPING_HEADER_INFO 를 이용하여 저장한다.
                targetTask.setMAPPING_HEADER_INFO(this.MAPPING_HEADER_INFO);

                targetTask.internal_execute();
                
                // The task's SpoolInfo is kept only when it lists at least one spool file, so rows
                // that produced nothing are left out of the send.
                sInfo = targetTask.getSpoolInfo();

                if(sInfo.getSpoolFilesInfo() !=null && sInfo.getSpoolFilesInfo().size() > 0){
                	spoolInfoList.add(sInfo);
                }

                try{
                    // A one-second pause follows each row, so N work rows take at least N seconds.
                    // An interrupt only cuts the pause short.
                    Thread.sleep(1000);
                }catch(Exception ex){
                }
            }
            
        }catch(Exception ex){
        	// An exception in the work loop is logged and swallowed. Rows handled before the
        	// failure stay in spoolInfoList, and the second block below still runs.
        	log.error(this.getName(),ex);
        }finally{
        	if(rsSelectedWorkInfo != null) rsSelectedWorkInfo.close();
        	// Only the statement is recycled here. The connection is reused by the second block
        	// and returned in its finally clause.
        	if(emsConnection != null) emsConnection.recycleStatement(__EMS_EXEC_STATEMENT__);
        }
        
        try{
        	
        	__EMS_EXEC_STATEMENT__ = emsConnection.createStatement();

        	Properties REALTIME_INSERT_SCHEDULE_INFO = null;
        	
        	// For CYCLE_TYPE 06, the spool is built from TASK_PROPERTY itself rather than from
        	// work rows, and no mapping header map is passed to the SpoolControlTask.
        	if("06".equals(this.TASK_PROPERTY.getProperty("CYCLE_TYPE"))){

        		REALTIME_INSERT_SCHEDULE_INFO = this.TASK_PROPERTY;
        		
        		MAIL_ID = REALTIME_INSERT_SCHEDULE_INFO.getProperty("MAIL_ID","NO ID");

        		SpoolControlTask targetTask = (SpoolControlTask) InstanceFactory.getInstance(REALTIME_INSERT_SCHEDULE_INFO,(short) 7);

        		targetTask.setTaskProperty(REALTIME_INSERT_SCHEDULE_INFO);

        		targetTask.internal_execute();

        		sInfo = targetTask.getSpoolInfo();
        		
        		// The SpoolInfo is registered whatever its file count, and only afterwards
        		// filtered into spoolInfoList.
        		SpoolInfoManager.registSpoolInfo(sInfo);

        		if(sInfo.getSpoolFilesInfo() != null && sInfo.getSpoolFilesInfo().size() > 0) spoolInfoList.add(sInfo);

        		try{
        			Thread.sleep(1000);
        		}catch(Exception ex){
        		}

        		// SPOOL_CONF 갱신을 위한 쿼리를 완성한다.
        		REALTIME_INSERT_SCHEDULE_INFO.setProperty("SPOOL_CONF",
        				            SpoolInfoManager.getSpoolInfo(REALTIME_INSERT_SCHEDULE_INFO.getProperty("POST_ID"))
        				                            .getSpoolInfoPath());

        		// The buffer is reset, then the ${NAME} placeholders of QUERY_UPDATE_SPOOL_CONF
        		// are filled, including the SPOOL_CONF path read back from the registered spool
        		// info.
        		TMP_STRING_BUFFER.setLength(0);

        		StringConvertUtil.ConvertString(TMP_STRING_BUFFER,
        				                         QUERY_UPDATE_SPOOL_CONF,
        				                         REALTIME_INSERT_SCHEDULE_INFO,
        				                         "${",
        				                         "}",
        				                         true,
        				                         false);

        		// SPOOL_CONF 를 갱신한다.
        		try{
        			__EMS_EXEC_STATEMENT__.executeUpdate(TMP_STRING_BUFFER.toString());
        		}catch(Exception ex){
        			// As with CONTENT_CONF, a failed update is only logged and does not undo the
        			// registration.
        			log.error(this.getName(),ex.toString());
        		}
        	}
       
        }catch(Exception ex){
        	log.error(this.getName(),ex);
        }finally{
        	if(emsConnection != null) { emsConnection.recycleStatement(__EMS_EXEC_STATEMENT__); emsConnection.recycle();}
        }
        
    }

    /**
     * List 내부의 정보들을 전송한다.(List Send)
     * @exception java.lang.Exception
     */
    @Override
    protected synchronized void execute_ListSend() throws Exception{

        this.update_thread_status("E0");
        
		if(this.spoolInfoList == null){
    		log.debug(" No Real Data.... So Skip ");
		}else{
    		for (Iterator it = spoolInfoList.iterator();it.hasNext();) {
    			// Each entry becomes mailSpoolInfo before the base send runs, so the base class
    			// sends one spool set per iteration. With an empty list the loop body never runs
    			// and only flushAll happens.
    			this.mailSpoolInfo = (SpoolInfo)it.next();
    			super.execute_ListSend();
    			
    			// wait(100) inside this synchronized method releases the monitor for up to 100 ms
    			// between entries. Any exception, interruption included, is ignored.
    			try{ this.wait(100); }catch(Exception ex){}
    		}
		}		        

        // The flush runs after all entries, so anything still buffered is pushed out even when
        // there was nothing to send.
        BufferedAgentPool.flushAll();
    }
    
    
    /**
     * 수행 종료처리를 한다.(Finish)
     * @exception java.lang.Exception
     */
    @Override
    protected void execute_Finish() throws Exception{

        this.update_thread_status("F0");
    }

    /**
     * 수행 중지 신호를 체크한다.
     * @return boolean
     */
    @Override
    protected boolean execute_StopCheck(){
    	
        // This class always answers false, so any stop check that calls this method on a
        // RealTimeSendTask or SMSRealTimeSendTask never stops the run.
        return false;
    }
    
    /**
     * 도메인에 해당하는 BufferedAgentPool 을 가져온다.
     *
     * @param domain 도메인
     * @return BufferedAgentPool
     */
    @Override
    protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception{

        // Agent pools are taken from the "single" group for the given domain.
        return BufferedAgentPool.getBufferedObjectPool("single", domain);
    }
    
    /**
     * 에러 처리를 한다.
     * @param thr java.lang.Throwable
     */
    @Override
    public void doErrorProcess(Throwable thr){
    	
        log.error(this.getName(),thr);
        
        // The report key joins the last MAIL_ID assigned with the POST_ID field, for example "[M1]
        // P9".
        Reporter.report("[" + MAIL_ID + "] " + POST_ID,
                         this.getName(),
                         "mailsendtask.exec.err",
                         thr);
    }
    
}
