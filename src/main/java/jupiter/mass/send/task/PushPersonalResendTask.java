package jupiter.mass.send.task;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.CommonStepMailSendTask;
import jupiter.mass.send.basic.SendStopException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.panopticon.filter.RejectFilter;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;
import pluto.util.convert.StringConvert;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.Popper;
import venus.spool.common.task.SpoolControlTask;

/**
 * @description   개인화 재발송을 수행한다.<br>
 */

public class PushPersonalResendTask extends CommonStepMailSendTask {
	private static final Logger log = LoggerFactory.getLogger(PushPersonalResendTask.class);
	/**
	 * 실제 발송을 수행할 SpoolInfo 목록
	 */
	public ArrayList SPOOLINFO_LIST  = new ArrayList();

	private static String QUERY_SELECT_PERSONAL_RESEND_WORK_INFO = null;
	private static String QUERY_UPDATE_LIST_STATE_QUERY          = null;
	private static String QUERY_SELECT_LIST_LOAD_QUERY           = null;
	private static String QUERY_SELECT_RESEND_TABLE_INFO         = null;
	private static String instance_QUERY_TARGET_TABLE_INFO       = null;
	private static String QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO = null;
	private static String QUERY_CHECK_SMS_TYPE = null;

	private Properties PROP = null;
	private IdentityHashMap PROP_MAP = new IdentityHashMap();
	
	static {
		// Every query is loaded once per class; if any lookup fails, the whole JVM exits with
		// status 1 instead of running without its SQL.
		try {
			QUERY_SELECT_PERSONAL_RESEND_WORK_INFO = SqlManager.getQuery(    "PERSONAL_RESEND" ,"QUERY_SELECT_PERSONAL_RESEND_WORK_INFO"    );
			QUERY_UPDATE_LIST_STATE_QUERY          = SqlManager.getQuery(    "PERSONAL_RESEND" ,"QUERY_UPDATE_LIST_STATE_QUERY"    );
			QUERY_SELECT_LIST_LOAD_QUERY           = SqlManager.getQuery(    "PERSONAL_RESEND" ,"QUERY_SELECT_LIST_LOAD_QUERY"    );
			QUERY_SELECT_RESEND_TABLE_INFO         = SqlManager.getQuery(    "PERSONAL_RESEND" ,"QUERY_SELECT_RESEND_TABLE_INFO"    );
			QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO = SqlManager.getQuery(    "PERSONAL_RESEND" ,"QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO"    );
			QUERY_CHECK_SMS_TYPE = SqlManager.getQuery(    "COMMON" ,"QUERY_CHECK_SMS_TYPE"    );// COMMON으로부터 값을 가져온다.
		} catch(Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * 기본 생성자로 부모 생성자를 호출한다.
	 * @exception Exception
	 */
	public PushPersonalResendTask() throws Exception {
		super(Task.TYPE_INTERVAL, 1L);
		setName("PushPersonalResendTask");
		setTaskID("PushPersonalResendTask");
		if(log.isDebugEnabled()) log.debug("PERSONAL RESEND Instance Create...");
	}

	/**
	 * 인스턴스 팩토리에서 호출될 메서드로 초기화 Object를 받는다.
	 * @param tmp Object 초기화 매개변수 Object
	 * @exception Exception
	 */
	public static void init(Object tmp) throws Exception {
		Properties prop = (Properties) tmp;

		if(log.isDebugEnabled()) log.debug("PERSONAL RESEND INIT...");
	}

	
	public void setTaskProperty(Properties prop) {
		
	}
	
	public void doErrorProcess(Throwable thr) {
		
	}
	

	/**
	 * 개인화 재발송은 발송대상자 생성 및 컨텐츠 로딩 과정을 생략하고 발송을 수행한다.
	 */
	protected void execute_ListMake() throws Exception {}
  protected void execute_ContentLoad() throws Exception {};

	/**
	 * 실제 Resource Initialize을 담당한다. <br>
   * SPOOL_ANALYZER, WORK_FILE_ID를 초기화한다.
	 * @exception Exception
	 */

  public void execute_initiate()  throws Exception  {

		super.execute_initiate();
    // Each run gets its own work file id, prefixed "personal_resend_" and suffixed with
    // Cal.getSerialDate().
    WORK_FILE_ID = "personal_resend_".concat(Cal.getSerialDate());

    SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());
    SPOOL_ANALYZER.setStep(0);
    
    if(log.isDebugEnabled()) log.debug("REAL TIME Instance Initiate...");

  }

	/**
	 * 부모의 리소스 해제를 호출한다.
	 */
	public void release_Resource() {
    		super.release_Resource();
  }
	
	
	protected void updateTaskState(String type, String state, String stateMsg ) {}


	/**
	 * 개인화 재발송 작업 대상의 SpoolInfo를 생성하여 SPOOLINFO_LIST에 담는다.
	 * @exception Exception
	 */
	protected void execute_ListLoad() throws Exception {
		// Start empty so spool infos from an earlier run are not sent again.
		SPOOLINFO_LIST.clear();
		PROP_MAP.clear();
		SpoolInfo        spInfo = null;
		SpoolControlTask targetTask = null;
		Vector           v = null;

		eMsConnection conn = null;
		eMsStatement  statement = null;
		eMsResultSet  rs = null;
		String sPostId = "";

		try {
			
			conn = ConnectionPool.getConnection();
			statement = conn.createStatement();
			rs     = statement.executeQuery(QUERY_SELECT_PERSONAL_RESEND_WORK_INFO);
			// Each row gets its own Properties, kept with its spool info so execute_ListSend
			// uses that row for the popper, the reject filter and the domain.
			PROP = new Properties();

		  while(rs.next()) {
			// A new set per row so columns from the previous row cannot leak into this one.
			PROP = new Properties();
		    rs.putToMap(PROP, false);
		    // the push channel's work rows only: the mail and SMS resend tasks read the same query
		    if (!"PU".equals(PROP.getProperty("CHANNEL_TYPE"))) continue;
		    // the failure update below closes the row that failed
		    sPostId = PROP.getProperty("POST_ID");

			 // The SpoolInfo for this POST_ID must already be registered. Otherwise the call
			 // fails, and the catch below ends the whole load.
			 PROP.setProperty("MAPPINGHEADER",  SpoolInfoManager.getSpoolInfo(PROP.getProperty("POST_ID")).getMappingHeader());

			// 개인화 대상자에 대한 SpoolInfo Load 
			  targetTask = (SpoolControlTask)InstanceFactory.getInstance(PROP, (short) 7);
			  targetTask.setTaskProperty(PROP);
			  targetTask.internal_execute();
		    spInfo = targetTask.getSpoolInfo();

		    // The key is ID, "_", send state, then the serial date. For example, ID "A" and state
		    // "R" give "A_R" followed by the date.
		    SpoolInfoManager.registSpoolInfo(spInfo, spInfo.getID()+"_"+spInfo.getSendState()+Cal.getSerialDate());
		    
		    v = spInfo.getSpoolFilesInfo();
		    
		    // 스풀 파일 정보가 있는 경우에만
		    // spInfo를 SPOOLINFO_LIST에 추가 
		    if(v != null && v.size() > 0) { SPOOLINFO_LIST.add(spInfo); PROP_MAP.put(spInfo, PROP); }
        
        // Pause one second between work rows; an interruption is ignored.
        try{wait_thread(1000);}catch(Exception e) {}
	  }

    } catch (Exception e) {
 		// Any failure stops loading further rows. Spool infos already added stay in
 		// SPOOLINFO_LIST.
 		log.error(getName(), e);

				try {
          // LOG_UPDATE 
          Properties oProp = new Properties();
          oProp.setProperty("POST_ID", sPostId);
          if(log.isDebugEnabled()) log.debug("QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO : " + QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO);
          if(log.isDebugEnabled()) log.debug("oProp : " + oProp);
          if(log.isDebugEnabled()) log.debug("__EMS_EXEC_STATEMENT__ :  " + statement);

          // ${POST_ID} in the update query is replaced from oProp. A failure here is only logged,
          // and the method returns normally either way.
          statement.executeUpdate(StringConvertUtil.ConvertString(QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO, oProp, "${", "}", false, false));

					return;
				} catch (Exception e2) {
					log.error(getName(), e2);
					return;
				}

    } finally {
      // Close the result set, then the statement, then return the connection to the pool.
      if(rs != null)try{rs.close();}catch(Exception e) {}
  		if(statement != null) statement.close();
  		if(conn != null) conn.recycle();

    }

	}



	/**
	 * 개인화 재발송은 시작 단계에서 별도 처리를 하지 않는다.
	 * @exception Exception
	 */
	protected void execute_Startup() throws Exception {
 		
	}

	
	
	/**
	 * 개인화 재발송은 종료 단계에서 별도 처리를 하지 않는다.
	 * @exception Exception
	 */
	protected void execute_Finish() throws Exception {
    
	}



	/**
	 * 개인화 재발송 작업의 실제 발송을 담당한다.
	 * ListLoad 단계에서 생성된 SPOOLINFO_LIST의 size만큼 loop을 돌며
	 * POPPER을 생성한 후 스풀을 읽어 복호화하고 도메인별 BufferedAgentPool에 등록한다.
	 * @exception Exception
	 */
	protected synchronized void execute_ListSend()  throws Exception {
			// Synchronized because wait() below needs this object's monitor; without it wait
			// throws IllegalMonitorStateException.
			if (SPOOLINFO_LIST == null) {
				log.debug(" No Real Data.... So Skip ");
			}
			else {		
				Iterator it = SPOOLINFO_LIST.iterator();
				while (it.hasNext()) {
					mailSpoolInfo = (SpoolInfo)it.next();
					PROP = (Properties) PROP_MAP.get(mailSpoolInfo);

					// Return, not skip: a null entry ends the send for all remaining entries and
					// also skips the final flushAll.
					if(mailSpoolInfo == null) {
						log.debug("SMS SPOOL INFO IS NULL SO SKIP..");
						return;
					}
					RejectFilter instanceRejectFilter = null;
					String nextSpool = null;
					int spoolPatchCount = 0 ;
					String domain = null;
					BufferedAgentPool pool = null;
					String email_str = null;
					String email_en = null;
					String ori_Spool = null;
					StringBuffer strBuffer =  new StringBuffer(1024);
					int email_en_len = 0;
					// A popper is taken for each spool info and initialised with that info's spool
					// files.
					SPOOL_POPPER = Popper.getInstance();

					if (mailSpoolInfo.getSpoolFilesInfo().isEmpty()) {
						log.debug("No Real Data.... So Skip");
						return;
					}

					// Popper setup errors are logged, and this spool info is skipped.
					try {
						SPOOL_POPPER.setTaskProp(PROP);
						SPOOL_POPPER.init(SPOOL_DIRECTORY, mailSpoolInfo.getSpoolFilesInfo());
					} catch (Exception ex) { log.error("spool popper error",ex); continue; }



					if (SPOOL_POPPER == null) {
						log.error("No Real Data.... So Skip"); 
						return;
					}

					// 정지 신호를 받으면 발송을 중단한다.
			    if(execute_StopCheck()) throw new SendStopException(getName()+" receive stop signal");

					// 수신거부 필터 생성
			    instanceRejectFilter = RejectFilter.getFilterInstance(PROP); 

			    // SMS_TYPE으로 도메인을 정하고, 비어 있으면 DB에서 조회한다.
			    domain = PROP.getProperty("SMS_TYPE").toLowerCase();
			    // An empty SMS_TYPE is looked up in the DB from PROP. SMS_TYPE must be present,
			    // since toLowerCase above runs on it.
			    if ("".equals(domain)) {
			    	domain = getSmstype();
			    }
			    // 동보 발송인 SMS/LMS는 별도 도메인을 사용한다.
			    if (("SMS".equalsIgnoreCase(PROP.getProperty("SMS_TYPE"))
			    		|| "LMS".equalsIgnoreCase(PROP.getProperty("SMS_TYPE")))
			    		&& PROP.getProperty("DONGBO_YN").equals("Y")) {
			    	// For example, "sms" becomes "smsd". DONGBO_YN must be set when SMS_TYPE is
			    	// SMS or LMS.
			    	domain = domain + "d";
			    }

					// 발송 및 전송 실패에 대한 Spool처리를 한다.
					while((nextSpool = (String)SPOOL_POPPER.next())!= null) {
						if(nextSpool != null && nextSpool.length() >= 1) {
						    // Post-increment checks on the 1st spool and then every
						    // instance_STOP_CHECK_RECYCLE spools. With 100, the checks fall on
						    // spools 1, 101, 201.
						    if((spoolPatchCount++ % instance_STOP_CHECK_RECYCLE) == 0) {
									// 정지 신호를 받으면 쓰레드를 종료한다.
									if(execute_StopCheck()) throw new SendStopException(getName()+" receive stop signal");
						    }
	
							try {
								// Each spool line must begin with the encrypted email. The rebuilt
								// line is encrypted email, "<TMS_DECRYPT>", decrypted value, then
								// the rest of the original line after the encrypted part.
								// OOM 발생시 원본 스풀을 다시 등록하기 위해 보관한다.
								ori_Spool = nextSpool;
								email_en = getSecureEmail(nextSpool);      // 수신자 이메일 가져오기
								email_str = getDecryptSms(email_en);
								email_en_len = email_en.length();

								strBuffer.setLength(0);
					
								strBuffer.append(email_en)
								         .append("<TMS_DECRYPT>")
								         .append(email_str)
								         .append(nextSpool.substring(email_en_len));

								nextSpool = strBuffer.toString();
								
								// With no domain the line cannot be routed, so it goes to the
								// syntax-error spool.
								if (domain == null) {
									processSyntaxErrorSpool(nextSpool);
								} else {
									if (instanceRejectFilter != null) {
										SPOOL_ANALYZER.parse(nextSpool);
										// Rejected recipients are dropped without being sent.
										if (instanceRejectFilter.isFiltered(SPOOL_ANALYZER)) {
											continue;
										}
										nextSpool = SPOOL_ANALYZER.composeSingleRcptSend();
									}
									
									// The pool is chosen per domain; spools are sent when the
									// pools are flushed.
									pool = getBufferedObjectPool(domain);
									pool.registSpool(domain,nextSpool);
								} 
							} catch (OutOfMemoryError outError) {
								log.error("OOM error", outError);
								// On OOM: collect garbage, wait, then spool the original line
								// again so the recipient is not lost.
								System.gc(); 
								try {wait(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL); } catch(Exception e) {}
	              
								try {
									SpoolingManager.registSpool(ori_Spool);
								} catch (Exception e) {
									log.error("error", e);
									ErrorSpoolLogger.put(ori_Spool);
								}
								
							} catch (Throwable err) {
			        	// Any other failure is recorded in the error spool, and the loop moves on
			        	// to the next line.
			        	log.error("error", err);
								ErrorSpoolLogger.put(ori_Spool + " => send : "+err.toString());
							}

						}
					}

					// Flush after each spool info so its lines are sent before the next one is
					// read.
					if(log.isDebugEnabled()) log.debug("EXEC BufferedAgentPool.flushAll()");

					// pool에 등록된 도메인별 스풀을 처리한다.
	                    BufferedAgentPool.flushAll();

					if(log.isDebugEnabled()) log.debug("EXEC execute_ListSend [OK]");


					// A short pause between spool infos; it holds this object's monitor.
					wait(100);
				}
			}
			
			BufferedAgentPool.flushAll();
	}
	
	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {			
		return BufferedAgentPool.getBufferedObjectPool("single", domain);
	}
	
	/**
	 * Resolves SMS_TYPE with QUERY_CHECK_SMS_TYPE filled from PROP. It may return null, and the
	 * connection is always returned to the pool.
	 */
	private String getSmstype () throws Exception {
				eMsConnection emsConnection = null;
				try {
					emsConnection = ConnectionPool.getConnection();
					StringBuffer buffer = new StringBuffer(256);
					StringConvert.ConvertStringUseMap(buffer, QUERY_CHECK_SMS_TYPE, PROP, "${", "}", false, true);
					Properties m = new Properties();
					emsConnection.putSingleResultToMap(buffer.toString(), m);
					return m.getProperty("SMS_TYPE");
				}catch (Exception e) {
					log.error(getName(), e);
					throw new Exception(e);
				}finally {
					if(emsConnection != null)	emsConnection.recycle();
				}
	}
	
	
	
	/**
	 * Synchronized for wait(); interruptions are swallowed, so it never actually throws.
	 */
	private synchronized void wait_thread(long time)	throws InterruptedException	{
		try{wait(time);}catch(Exception e){}
	}
}
