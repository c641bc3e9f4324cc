package jupiter.auto.send.task;

import java.util.Properties;

import jupiter.common.actor.ListMaker;
import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.AbstractNoDBMailSendTask;
import jupiter.mass.send.basic.SendStopException;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsStatement;
import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.mail.MailSendingInstanceFactory;
import pluto.panopticon.filter.RejectFilter;
import pluto.reporter.Reporter;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;
import pluto.util.convert.StringConvert;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.Popper;
import venus.spool.common.task.SpoolControlTask;

/**
 * EMAIL TEST발송 태스크
 */
public class PushCampTestSendTask extends AbstractNoDBMailSendTask {

    private static final Logger log = LoggerFactory.getLogger(PushCampTestSendTask.class);
	/** 리스트 생성에 사용될 팩토리 */
	protected ListMaker INNER_LIST_MAKER = null;

	/** 리스트 로딩시 넘겨줄 매핑 헤더 정보 */
	protected Properties MAPPING_HEADER_INFO = null;

	/** 처리한 스풀 건수 */
	public int send_cnt = 0;

	protected String MAIL_ID = "";

	/** 테스트 발송 상태를 업데이트 하는 쿼리 */
	private static String QUERY_UPDATE_TEST_STATUS = null;

    /** SMS 발송 구분 쿼리 */
    public static String QUERY_CHECK_SMS_TYPE = null;

    /** 정적 초기화 구간, 이 인스턴스에 필요한 정보를 읽어들인다 */
    static {
    	// A missing query ends the whole JVM here, so both query keys must exist before this class
    	// is first loaded.
    	try{
    		QUERY_UPDATE_TEST_STATUS = SqlManager.getQuery("TMS_EMAIL_TEST","QUERY_UPDATE_TEST_STATUS");
    		QUERY_CHECK_SMS_TYPE = SqlManager.getQuery("COMMON","QUERY_CHECK_SMS_TYPE");
    	}catch(Exception e){
    		log.error(e.getMessage());
    		System.exit(1);
    	}
    }

    /** 생성자 */
    public PushCampTestSendTask() throws Exception {
		super();
    }



    /**
	 * task별로 지정된 property를 처리한다.
	 * 각 task별로 사용하는 property 명이 다를수 있기 때문에
	 * 북치고 장구치고를 한다.
	 */
	@Override
	public void setTaskProperty(Properties prop){
		TASK_PROPERTY = prop ;

		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");

		setTaskID(POST_ID);
		MAIL_ID = TASK_PROPERTY.getProperty("MAIL_ID","NO ID");
		setName("[".concat(MAIL_ID).concat("] ").concat(POST_ID)
				.concat("_TestSendTask") );

        // POST_ID must be present in the properties; a null value fails on concat before any work
        // file name exists.
        WORK_FILE_ID = POST_ID.concat("_test_").concat(Cal.getSerialDate());

	}



	/**
	 * 스레드가 시작한 직후 실행해야 할 절차를 정의한다.
	 */
	@Override
	public void execute_initiate() throws Exception{
    }



	/**
	 * 1. 콘텐트 처리를 담당하는 객체를 받는다.
	 * 2. ContentInfo를 load 하고 holder에 등록한다.
	 */
	@Override
	protected void execute_ContentLoad() throws Exception{
		ContentPD INNER_CONTENT_PD = 
           		(ContentPD)MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 5); 
		INNER_CONTENT_PD.process(TASK_PROPERTY);
        ContentInfo contentInfo = INNER_CONTENT_PD.getContentInfo();
		ContentInfoManager.putContentInfo(contentInfo , false);
	}



	/**
	 * 리스트 생산에 사용할 객체를 받는다.
	 *
	 * @exception java.lang.Exception
	 */
	@Override
	protected void execute_ListMake() throws Exception{
		INNER_LIST_MAKER = (ListMaker)MailSendingInstanceFactory.getInstance(
            TASK_PROPERTY, (short) 6);
		INNER_LIST_MAKER.process(TASK_PROPERTY);
	}



	/**
	 * 생성이 끝난 리스트를 로딩한다.
	 *
	 * @exception java.lang.Exception
	 */
	@Override
	protected void execute_ListLoad() throws Exception{
		SpoolControlTask targetTask = (SpoolControlTask)InstanceFactory.getInstance(
            TASK_PROPERTY, (short) 7);

		// TARGET_LIST_FILE is only set when POST_ID contains "_" after its first character, and
		// this reads the list maker, so execute_ListMake must have run first.
		if(TASK_PROPERTY.getProperty("POST_ID").indexOf("_") > 0)
			TASK_PROPERTY.setProperty("TARGET_LIST_FILE",	(String)INNER_LIST_MAKER.getTargetList());

		targetTask.setTaskProperty(TASK_PROPERTY) ;
		targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);
		targetTask.internal_execute();

        // 로딩후 발송로드에 사용한 SpoolControlTask에서 mailSpoolInfo를 넘겨받는다.
		mailSpoolInfo = targetTask.getSpoolInfo() ;
	}



	/**
	 * @param thw
	 */
	@Override
	public void execute_initiateError(Throwable thw){
	}



	/**
	 * 모든 절차를 실행하기 전 실행해야 하는 절차를 정의
	 */
	@Override
	protected void execute_Startup()throws Exception{
		// Sets code 30, with "--" as the current code.
		update_test_status("30","--");
	}



	/**
	 * 모든 절차를 실행하기전 발송시작상태로 변경 작업을 수행한다.
	 */
	protected void execute_SendStartUpdate()throws Exception { }



	/**
	 * 모든 절차를 실행한 후 실행해야 하는 절차를 정의
	 */
	@Override
	protected void execute_Finish()throws Exception {

		// Sets code 40, with 30 as the current code.
		update_test_status("40","30");

	}



	/**
	 * 테스트 발송 상태를 업데이트 한다.
	 *
	 * @param status 변경할 상태코드
	 * @param now_status 현재 상태코드
	 * @throws Exception
	 */
	protected void update_test_status(String status, String now_status) throws Exception{

        // These two values fill the ${JOB_STATUS} and ${JOB_STATUS_NOW} placeholders of the update
        // query, and they stay in TASK_PROPERTY afterwards.
        TASK_PROPERTY.setProperty("JOB_STATUS", status);
        TASK_PROPERTY.setProperty("JOB_STATUS_NOW", now_status);

		eMsConnection conn = null ;
		eMsStatement stmt = null ;

		try{
			conn = ConnectionPool.getConnection() ;
			stmt = conn.createStatement() ;

			StringBuffer buffer = new StringBuffer();
			StringConvertUtil.ConvertString(buffer, QUERY_UPDATE_TEST_STATUS, TASK_PROPERTY, "${", "}", true, false);

			stmt.executeUpdate(buffer.toString());

		}catch(Exception e){
			log.error("update_test_status error",e);
			throw e;
		}finally{
            // If getConnection fails there is nothing to hand back; the statement is only recycled
            // together with its connection.
            if(conn != null){
                conn.recycleStatement(stmt) ;
    			conn.recycle() ;
            }

		}
	}

	@Override
    protected synchronized void execute_ListSend() throws Exception {
        execute_test_ListSend();
    }


    /**
	 * 생산된 리스트를 기반으로 발송을 수행한다.
	 */
	protected synchronized void execute_test_ListSend() throws Exception {

        if(log.isDebugEnabled()) log.debug("EXEC execute_test_ListSend");

		/**
		 * 발송 태스크는 반드시 mailSpoolInfo를 필요로 한다.
		 * 즉 ListLoad 절차를 생략할 수 없다.
		 */
		if(mailSpoolInfo != null){

			/** spool을 Loading 한다. */
			SPOOL_POPPER = Popper.getInstance();

			// An empty spool list returns before the popper is initialised and before flushAll.
			if ( mailSpoolInfo.getSpoolFilesInfo().isEmpty() ) {
                log.debug("No Real Data.... So Skip");
				return ;
			}

			// An init failure is logged and rethrown, so the loop below does not run.
			try {
				SPOOL_POPPER.setTaskProp(TASK_PROPERTY);
				SPOOL_POPPER.init(SPOOL_DIRECTORY,
					mailSpoolInfo.getSpoolFilesInfo());
            }catch(Exception ex){
                log.error("spool popper error",ex);
                throw ex;
			}

			if(SPOOL_POPPER == null){
                log.error("No Real Data.... So Skip");
				return ;
			}

			/** 발송 중간에 연속적인 조회를 막기 위하여
			 * SEND_STOP_FLAG를 체크한다.
			 */
			if(execute_StopCheck() )
				throw new SendStopException(getName()
					.concat(" receive stop signal"));

			String nextSpool = null ;
			RejectFilter instanceRejectFilter = RejectFilter
				.getFilterInstance(TASK_PROPERTY);

			String domain = null ;
			int spoolPatchCount = 0 ;
			BufferedAgentPool pool = null ;

            // SMS_TYPE must be present, because a null value fails on toLowerCase. An empty value
            // is looked up in the database instead.
            domain = TASK_PROPERTY.getProperty("SMS_TYPE").toLowerCase();
			if(domain.equals(""))
			{
				domain = getSmstype();
				if(domain != null) domain = domain.toLowerCase();
			}
            // DONGBO_YN must be present. The "d" suffix depends on the resolved type, whether it
            // came from the SMS_TYPE property or from getSmstype.
            if(TASK_PROPERTY.getProperty("DONGBO_YN").equals("Y") && 
               ("sms".equals(domain)||
                "lms".equals(domain)))
                domain += "d";

			while((nextSpool = (String)SPOOL_POPPER.next()) != null){
				// This counts every popped line, including empty and filtered ones.
				send_cnt++;
				if(nextSpool == null || nextSpool.length() < 1){
					continue ;
				}

				// With a check interval of 100, the check runs on the 1st, 101st, 201st spool, and
				// so on. The interval must not be zero.
				if( spoolPatchCount++ % instance_STOP_CHECK_RECYCLE == 0){
					if(execute_StopCheck() ){
						throw new SendStopException(getName()
							.concat(" receive stop signal"));
					}
				}

				// nextSpool에 fromemail정보 삽입
				nextSpool = nextSpool + "|" + TASK_PROPERTY.getProperty("FROM_EMAIL");

				// FROM_EMAIL is appended before the filter parses the line. An absent property
				// becomes the text "null".
				try{

					if(domain == null){
						processSyntaxErrorSpool(nextSpool);
						continue ;
					}

					// A filtered spool is dropped silently. A spool that passes is rewritten into
					// single-recipient form.
					if(instanceRejectFilter != null){
						SPOOL_ANALYZER.parse( nextSpool );
						if(instanceRejectFilter.isFiltered(SPOOL_ANALYZER)){
							continue ;
						}
						nextSpool = SPOOL_ANALYZER.composeSingleRcptSend();
					}

					pool = getBufferedObjectPool(domain);
					pool.registSpool(domain,nextSpool);

				}catch(OutOfMemoryError outError){
                    // After an OutOfMemoryError the thread waits while holding this monitor, then
                    // hands the spool back to SpoolingManager. A failed wait is swallowed; a failed
                    // re-registration is logged and the spool goes to the error spool.
                    log.error("OOM error",outError);
					System.gc();
					try{
						this.wait(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);
					}catch( Exception ignore2 ){}

					try{
						SpoolingManager.registSpool(nextSpool);
					}catch( Exception ignore ){ log.error("error", ignore); ErrorSpoolLogger.put(nextSpool); }

				}catch(Throwable err ){
					// Any other error goes to the error spool log, and the loop carries on with
					// the next line.
					log.error(getName(),err);
					ErrorSpoolLogger.put(
						nextSpool.concat(" => send : "+err.toString()));
				}
			}

            if(log.isDebugEnabled()) log.debug("EXEC BufferedAgentPool.flushAll()");
			// Spools buffered per domain are only sent out here. A stop exception or an early
			// return skips this.
			BufferedAgentPool.flushAll();
            if(log.isDebugEnabled()) log.debug("EXEC execute_ListSend [OK]");
            return ;
		}

        log.debug("MAIL SPOOL INFO IS NULL SO SKIP..");
		return ;
	}



	/**
	 * stop 표시된 태스크를 체크한다.
	 *
	 * @return boolean
	 */
	@Override
	protected boolean execute_StopCheck(){
		// Always false, so the stop checks in the send loop never throw.
		return false ;
	}


	@Override
	protected BufferedAgentPool getBufferedObjectPool(String domain)
		throws Exception {

		return BufferedAgentPool.getBufferedObjectPool(
			"single", domain);

	}


	/**
	 * 예외발생시 해당스레드가 소속된 PD에 에러가 발생했음을 알려준다.
	 *
	 * @param thw
	 */
	@Override
	public void doErrorProcess( Throwable thw){
		log.error(getName(),thw);
		try{
			// A failed status update is only logged, so the report below is still sent.
			update_test_status("41","30");
		}catch(Exception e){
			log.error("doErrorProcess",e);
		}

		Reporter.report(getName(), getName(), "mailsendtask.exec.err", thw);

	}



	/**
	 * 현재 시작되어 실행중인 태스크에서 예외 발생시 수행해야 할 작업을 정의한다.
	 * 예를 들면 db커넥션 반환등..
	 */
	@Override
	public void release_Resource() {
		return ;
	}



	/**
	 * @param  spool
	 * @param  ex
	 * @exception  java.lang.Exception
	 */
	@Override
	protected void passDomainNotFound(String spool, Throwable ex)throws Exception{
		log.error("TEST SPOOL DOMAIN INVALID {}",spool.concat("=>").concat(ex.toString()));
	}



	/** 스풀의 구조가 이상해서 에러가 발생한다.
	 * 해당 스풀을 무시한다.
	 *
	 * @param nextSpool
	 */
	@Override
	protected void processSyntaxErrorSpool(String nextSpool)throws Exception{
		log.error("TEST SPOOL SYNTAX ERROR {}",nextSpool);
	}

	@Override
	protected void passRejectDomain(String spool)throws Exception{
		log.error("TEST SPOOL DOMAIN REJECTED {}",spool);
	}

	/**
	 * Returns null when the query row has no SMS_TYPE, which sends every spool to
	 * processSyntaxErrorSpool. The value is not lower-cased.
	 */
	private String getSmstype() throws Exception{
		eMsConnection emsConnection = null;
		try{
            emsConnection = ConnectionPool.getConnection(); 
			StringBuffer buffer = new StringBuffer(256);
            StringConvert.ConvertStringUseMap(buffer, QUERY_CHECK_SMS_TYPE, TASK_PROPERTY, "${", "}", false, true);
            Properties result = new Properties();
			emsConnection.putSingleResultToMap(buffer.toString(), result);
			return result.getProperty("SMS_TYPE");
		}catch(Exception e){
			log.error(getName(), e);
			throw new Exception(e);
		}finally{
			if(emsConnection != null) emsConnection.recycle();
		}
	}

}
