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
import pluto.mail.mx.LookupCacheManager;
import pluto.mail.mx.exception.NameNotKnownException;
import pluto.panopticon.filter.RejectFilter;
import pluto.panopticon.monitor.MailSendDomainFilter;
import pluto.reporter.Reporter;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.Popper;
import venus.spool.common.task.SpoolControlTask;

public class TestSendTask extends AbstractNoDBMailSendTask
{

	private static final Logger log = LoggerFactory.getLogger(TestSendTask.class);
	
	/**
	 * 멤버 변수 선언
	 */
	// list maker instance holder
	protected ListMaker INNER_LIST_MAKER				= null;
	// mapping header info holder
	protected Properties MAPPING_HEADER_INFO		= null;
	// 전송 건수
	
	public int send_cnt 							= 0; 
	
	protected String MAIL_ID 						= "";
	
	private static String QUERY_UPDATE_TEST_STATUS 	= null;
	
	private static String QUERY_UPDATE_PLAN_TEST_FLAG 	= null;
	/**
	 * 정적 변수 선언구간
	 */
	static{
		try{
			
			QUERY_UPDATE_TEST_STATUS			= SqlManager.getQuery("TMS_EMAIL_TEST", "QUERY_UPDATE_TEST_STATUS");
		}catch(Exception ex){
			log.error(ex.getMessage());
			System.exit(1);
		}
	}
	
	public TestSendTask() throws Exception
	{
		super();
	}
	
	// +-----------------------------------------------------------------+
	// | 테스트발송 POST 시작 인터페이스
	// +-----------------------------------------------------------------+
	public void setTaskProperty(Properties prop){
		this.TASK_PROPERTY			= prop;				// Task 속성정보를 세팅
		this.POST_ID				= TASK_PROPERTY.getProperty("POST_ID");  // POST ID 세팅
		this.CHANNEL_TYPE			= TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		
		this.setTaskID(POST_ID+"_TEST");						// Task ID 세팅
		this.MAIL_ID = TASK_PROPERTY.getProperty("MAIL_ID", "NO ID");
		this.setName("["+MAIL_ID+"] " + POST_ID+"_TestSendTask");
		
		/**
		 * 동일 POST ID의 경우 테스트발송 작업 구분지어야 함
		 */
		WORK_FILE_ID	= POST_ID.concat("_test_").concat(Cal.getSerialDate());			// 작업의 상태정보를 기록하기 위한 파일의 ID 세팅
	}
	
	public void execute_initiate() throws Exception{
		
	}
	
	/**
	 * 발송컨텐츠 처리
	 */
	protected void execute_ContentLoad() throws Exception
	{	
		// 컨텐츠생성기를 생성하고
		ContentPD INNER_CONTENT_PD	= (ContentPD)MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 5);
		// 컨텐츠를 생성한다
		INNER_CONTENT_PD.process(TASK_PROPERTY);
		
		ContentInfo __CONTENT_INFO__	= INNER_CONTENT_PD.getContentInfo();
		ContentInfoManager.putContentInfo(__CONTENT_INFO__, false);
		ContentInfoManager.registContentInfo(__CONTENT_INFO__);
	}
	
	/**
	 * 발송파일 처리
	 */
	protected void execute_ListMake() throws Exception
	{
		// listmake instance를 생성하고
		INNER_LIST_MAKER	= (ListMaker)MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 6);
		// listmake 작업을 한다.
		INNER_LIST_MAKER.process(TASK_PROPERTY);
		
		// 맵핑헤더 정보가 객체가 생성되지 않았으면 로컬 객체를 하나 생성하고
		if(MAPPING_HEADER_INFO	== null) MAPPING_HEADER_INFO = new Properties();
		
		// ID:listmake마다 생성한 MAPINGHEADER정보를 복사한다.
        MAPPING_HEADER_INFO.setProperty(INNER_LIST_MAKER.getID(), INNER_LIST_MAKER.getMAPPING_HEADER());
	}
	
	protected void execute_ListLoad() throws Exception
	{
		/**
		 * 작업용 클래스를 생성하고 구동함
		 */ 
		SpoolControlTask targetTask	= (SpoolControlTask)InstanceFactory.getInstance(TASK_PROPERTY, (short) 7);
		
		/**
		 * target list 처리
		 */
		TASK_PROPERTY.setProperty("TARGET_LIST_FILE", (String)INNER_LIST_MAKER.getTargetList());
		
		targetTask.setTaskProperty(TASK_PROPERTY);						// 속성정보
		targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);			// header 정보
		targetTask.internal_execute();									// 처리시작 호출
		
		this.mailSpoolInfo		= targetTask.getSpoolInfo();			// 최종 메일 스풀 정보 전달 
	}

	public void execute_initiateError(Throwable thw)
	{
		
	}

	
	protected void execute_Startup() throws Exception
	{
		// 테스트 발송시작
		this.update_test_status("30", "--");
	}
	
	protected void execute_SendStartUpdate() throws Exception
	{
		
	}
	
	protected void execute_Finish() throws Exception
	{
		this.update_test_status("40", "30");
	}
	
	protected void update_test_status(String status, String now_status) throws Exception{
		TASK_PROPERTY.setProperty("JOB_STATUS", status);
		TASK_PROPERTY.setProperty("JOB_STATUS_NOW", now_status);
		eMsConnection conn 		= null;
		eMsStatement stmt		= null;
		try{
			conn	= ConnectionPool.getConnection();
			stmt	= conn.createStatement();
			
			StringBuffer buffer = new StringBuffer();
			StringConvertUtil.ConvertString(buffer, 
											TestSendTask.QUERY_UPDATE_TEST_STATUS, 
											TASK_PROPERTY, 
											"${", 
											"}", 
											true, 
											false);
			stmt.executeUpdate(buffer.toString());
		}catch(Exception ex){
			log.error(this.getName(), ex);
			throw ex;
		}finally{
			if(conn != null){
				conn.recycleStatement(stmt);
				conn.recycle();
				conn = null;
			}
		}
	}
	// +-----------------------------------------------------------------+
	// | 테스트발송 POST 핵심 인터페이스
	// +-----------------------------------------------------------------+
	@Override
	protected synchronized void execute_ListSend() throws Exception
	{
		execute_test_ListSend();
	}
	
	/*
	 ***************************
	 * 테스트메일 발송시 처리로직 
	 ***************************
	 */	
	protected synchronized void execute_test_ListSend() throws Exception
	{
		if(log.isDebugEnabled()) log.debug("EXEC execute_test_ListSend");
		
		/**
		 * 실제 처리가 가능한 상태인지 확인 : 유효한 작업목록이 있는지 담고있는 MailSpoolInfo 객체의 상태를 봄
		 */
		if(this.mailSpoolInfo != null){
			
			/**
			 * Popper 생성
			 */
			SPOOL_POPPER = Popper.getInstance();
			/**
			 * 발송건 없는 경우 건너 뜀
			 */
			if(this.mailSpoolInfo.getSpoolFilesInfo().isEmpty()){
				log.debug("No Real Data.... So Skip");
				return;
			}
			
			try{
				/**
				 * Popper에 Task 속성정보 세팅
				 */
				this.SPOOL_POPPER.setTaskProp(TASK_PROPERTY);
				/**
				 * 발송대상 스풀 관리 객체 구동 : 스풀 데이터를 읽어들임
				 */
				this.SPOOL_POPPER.init(
						this.SPOOL_DIRECTORY, 
						this.mailSpoolInfo.getSpoolFilesInfo());
			}catch(Exception ex){
				log.error(this.getName(), ex);
				throw ex;
			}
			
			/**
			 * 스풀정보가 없다면 skip
			 */
			if(this.SPOOL_POPPER == null){
				log.error("No Real Data.... So Skip");
				return;
			}

			/**
			 * 작업 중지신호를 체크한다. 
			 */
			if(this.execute_StopCheck()){
				throw new SendStopException(this.getName()+" receive stop signal");
			}
						
			/*
			 * LIST PROCESSING
			 */
			String nextSpool					= null;			// 단건 스풀데이터
			String domain						= null;			// 단건 스풀의 도메인값을 가져온다.
			int spoolPatchCount					= 0;			// 작업중지 확인용 카운터
			BufferedAgentPool pool				= null;			// 버퍼를 가져오기 위한 풀 오브젝트
			
			RejectFilter instanceRejectFilter = RejectFilter.getFilterInstance(TASK_PROPERTY);
			
			/**
			 * 스풀 읽기 루프
			 */
			while((nextSpool = (String)SPOOL_POPPER.next()) != null){
				send_cnt++;
				
				if(nextSpool == null || nextSpool.length() < 1) continue;
				
				/*
				 ***************************
				 * 1. STOP CHECKING
				 ***************************
				 */
				try{
					if((spoolPatchCount++)%instance_STOP_CHECK_RECYCLE == 0){
						/**
						 * 미리정의된 회수마다 작업 중지신호를 체크한다. 
						 */
						if(this.execute_StopCheck()){
							throw new SendStopException(this.getName()+" receive stop signal");
						}
					}
					
					/*
					 ***************************
					 * 2. channel의 종류에 따른 도메인명 산출
					 ***************************
					 */
                    if(TASK_PROPERTY.getProperty("SMS_TYPE", "").equalsIgnoreCase("SMS") || TASK_PROPERTY.getProperty("SMS_TYPE", "").equalsIgnoreCase("LMS") || TASK_PROPERTY.getProperty("SMS_TYPE", "").equalsIgnoreCase("PUSH")) {
                        domain = TASK_PROPERTY.getProperty("SMS_TYPE").toLowerCase();
                    } else {
                        domain = SPOOL_ANALYZER.pickupDomain(nextSpool);
                    }
					
					/*
					 ***************************
					 * 3. 수신자 없는 비정상 스풀 필터링 처리
					 ***************************
					 */
					if(domain == null){
						/**
						 * 문법 오류 스풀을 처리하는 메쏘드 호출
						 */
						this.processSyntaxErrorSpool(nextSpool);	
						continue;
					}
					
					/*
					 ***************************
					 * 4. 차단도메인 필터링 처리
					 ***************************
					 */
					/**
					 * 차단도메인 필터가 구동될때만 처리함
					 */
					if(MailSendDomainFilter.isFilterPresent() && MailSendDomainFilter.isTargetDomain(domain)){
						/**
						 * 차단 도메인을 거치는 메일주소 처리
						 */
						this.passRejectDomain(nextSpool);	
						continue;
					}
					
					/*
					 ***************************
					 * 5. 거부필터 처리
					 ***************************
					 */
					if(instanceRejectFilter != null)
					{
						SPOOL_ANALYZER.parse(nextSpool);
						/**
						 * 거부인원이 있을 경우
						 * 실제 데이터는 치환된 데이터가 들어가야 함
						 */
						if(!instanceRejectFilter.isFiltered(SPOOL_ANALYZER))
						{
							// 치환 처리
							nextSpool	= SPOOL_ANALYZER.composeSingleRcptSend();
						}else
						{
							continue;
						}
					}
					
					/*
					 ***************************
					 * 6. MX, IP 존재 확인
					 ***************************
					 */		
					DOMAIN_NOT_FOUND_EXCEPTION		= LookupCacheManager.isInvalidDomain(domain);
					if(DOMAIN_NOT_FOUND_EXCEPTION != null && 
							(DOMAIN_NOT_FOUND_EXCEPTION instanceof NameNotKnownException)){
					
						this.passDomainNotFound(nextSpool, DOMAIN_NOT_FOUND_EXCEPTION);	
						continue;
					}
					
					/*
					 ***************************
					 * 7. 스풀을 적재시킬 작업수행 객체풀에 대한 버퍼를 가져온다.
					 ***************************
					 */
					pool				= this.getBufferedObjectPool(domain);
					
					/*
					 ***************************
					 * 8. 발송작업 시작 : 버퍼에 스풀을 쌓아둔다.
					 ***************************
					 */
					pool.registSpool(domain, nextSpool);
					
				}catch(OutOfMemoryError outError){
					/**
					 * OUT OF MEMORY ERROR 발생시 유예시간 후 스풀을 다시 등록한다.
					 */
					log.error("OOM error", outError);
					System.gc();
					
					try{
						/**
						 * OOM 에러 발생시 유예시간을 둔다.
						 */
						wait(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);	
					}catch(Exception ex){}
					
					try{
						SpoolingManager.registSpool(nextSpool);
					}catch(Exception ex){ log.error("error", ex); ErrorSpoolLogger.put(nextSpool); }
				}catch(Throwable err){
					log.error("error", err);
					ErrorSpoolLogger.put(nextSpool + " => send : " + err.toString());
				}
			}// while((nextSpool = (String)SPOOL_POPPER.next()) != null)		
			
			if(log.isDebugEnabled()) log.debug("EXEC BufferedAgentPool.flushAll()");
			/**
			 * 모든 버퍼를 비워서 발송 객체를 구동시킨다.
			 */
			BufferedAgentPool.flushAll();
			
			if(log.isDebugEnabled()) log.debug("EXEC execute_ListSend [OK]");
			
		}else{
			log.debug("MAIL SPOOL INFO IS NULL SO SKIP..");
		}
		
	}
	
	
	protected boolean execute_StopCheck(){
			// 테스트발송은 중지 체크를 하지 않음
			return false;
	}
	
	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception
	{
		return BufferedAgentPool.getBufferedObjectPool("single", domain);
	}
	
	public void doErrorProcess(Throwable thw){
		log.error(this.getName(), thw);
		
		try{
			this.update_test_status("41", "30");
		}catch(Exception ex){
			log.error(this.getName(), ex);
		}
		
		Reporter.report(this.getName(), this.getName(), "mailsendtask.exec.err", thw);
		
	}
	
	public void release_Resource(){
		// do nothing
	}
	
	protected void passDomainNotFound(String spool, Throwable ex) throws Exception{
		log.error("TEST SPOOL DOMAIN INVALID {}", spool.concat("=>").concat(ex.toString()));
	}
	
	/**
	 * 스풀 문법오류로 처리 대상이 아닌 케이스
	 * @param spool
	 * @throws Exception
	 */
	protected void processSyntaxErrorSpool(String spool) throws Exception{
		log.error("TEST SPOOL SYNTAX ERROR {}", spool);
	}
	
	/**
	 * 차단도메인이 적용되어 처리 대상이 아닌 케이스
	 * @param spool
	 * @throws Exception
	 */
	protected void passRejectDomain(String spool) throws Exception{
		log.error("TEST SPOOL DOMAIN REJECTED {}", spool);
	}
	
}
