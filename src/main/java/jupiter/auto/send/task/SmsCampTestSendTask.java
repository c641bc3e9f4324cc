/*
 * Runs a test SMS send. Content is built and cached, a list maker produces the target list, and a
 * spool control task turns that list into spool files. execute_test_ListSend then reads each spool
 * line, optionally encrypts the phone field, and applies reject filtering. It hands each line to a
 * buffered agent pool chosen by SMS type. The steps share state through fields: INNER_LIST_MAKER
 * from the list step and mailSpoolInfo from the load step. Test status rows are updated at start,
 * at finish and on error by substituting TASK_PROPERTY into a status query.
 */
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
 * SMS처리에서 사용하게 되는 TEST 테스크 클래스
 */
public class SmsCampTestSendTask extends AbstractNoDBMailSendTask {

    private static final Logger log = LoggerFactory.getLogger(SmsCampTestSendTask.class);

    /**
     * TASK내부에서 사용하게 되는 LIST IMPL 구현 객체
     */
    protected ListMaker INNER_LIST_MAKER = null;

    /**
     * 필드 매핑정보를 담고 있는 Properties 변수
     */
    protected Properties MAPPING_HEADER_INFO = null;

    /**
     * TASK가 최종적으로 보내게 되는 갯수를 저장하는 변수
     */
    public int send_cnt = 0;

    /**
     * Set from MAIL_ID in setTaskProperty, defaulting to NO ID, and shown in brackets at the start
     * of the task name.
     */
    protected String MAIL_ID = "";

    /** 대상 SMS_TYPE 조회 */
    public static String QUERY_CHECK_SMS_TYPE = null;
    
    /** status 를 설정하기 위한 변수추가 */
    private static String QUERY_UPDATE_TEST_STATUS = null;

    static {
        // Both queries are read once when the class loads; a failure logs the message and exits
        // the JVM.
        try {
            QUERY_UPDATE_TEST_STATUS = SqlManager.getQuery("TMS_EMAIL_TEST", "QUERY_UPDATE_TEST_STATUS");
            QUERY_CHECK_SMS_TYPE = SqlManager.getQuery("COMMON", "QUERY_CHECK_SMS_TYPE");
        } catch (Exception ex) {
            log.error(ex.getMessage());
            System.exit(1);
        }
    }

    public SmsCampTestSendTask() throws Exception {
        super();
    }

    /**
     * 태스크인자인 prop정보를 설정하는 메소드
     */
    public void setTaskProperty(Properties prop) {
        TASK_PROPERTY = prop;
        POST_ID = TASK_PROPERTY.getProperty("POST_ID");
        CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
        setTaskID(POST_ID);
        MAIL_ID = TASK_PROPERTY.getProperty("MAIL_ID", "NO ID");
        // With POST_ID P7 and no MAIL_ID, the task name becomes [NO ID] P7_TestSendTask.
        setName("[" + MAIL_ID + "] " + POST_ID + "_TestSendTask");
        // POST_ID P7 gives P7_test_ followed by Cal's serial date; a missing POST_ID makes concat
        // throw a NullPointerException.
        WORK_FILE_ID = POST_ID.concat("_test_").concat(Cal.getSerialDate());
    }

    /**
     * 태스크를 초기 생성하는 메소드
     */
    public void execute_initiate() throws Exception {
    }

    /**
     * ListMake 단계에서 수행되는 메소드로 콘텐츠요소를 각각의 CONTENT MAKE를 이용해서 생성하는 메소드
     */
    protected void execute_ContentLoad() throws Exception {
        // Uses the same producer selector 5 as the real list task, but the result goes to
        // ContentInfoManager through putContentInfo with false rather than registContentInfo.
        ContentPD INNER_CONTENT_PD = (ContentPD) MailSendingInstanceFactory
                .getInstance(TASK_PROPERTY, (short) 5);

        INNER_CONTENT_PD.process(TASK_PROPERTY);

         //set content information
        ContentInfo __CONTENT_INFO__ = INNER_CONTENT_PD.getContentInfo();

        ContentInfoManager.putContentInfo(__CONTENT_INFO__, false);        
    }

    /**
     * ListMake 단계에서 수행되는 메소드로 LIST MAKER를 이용해서 리스트를 생성하는 메소드
     */
    protected void execute_ListMake() throws Exception {
        // Kept in INNER_LIST_MAKER because execute_ListLoad reads its target list afterwards.
        INNER_LIST_MAKER = (ListMaker) MailSendingInstanceFactory
                .getInstance(TASK_PROPERTY, (short) 6);
        INNER_LIST_MAKER.process(TASK_PROPERTY);
    }

    /**
     * ListLoad 단계에서 수행되는 메소드로 ListMake 단계에서 만들어진 리스트를 기반으로 하여 SPOOL 파일을 생성하는 메소드
     */
    protected void execute_ListLoad() throws Exception {
        SpoolControlTask targetTask = (SpoolControlTask) InstanceFactory
                .getInstance(TASK_PROPERTY, (short) 7);

        // The list maker's output is passed on as TARGET_LIST_FILE only when POST_ID has an
        // underscore after its first character. P7_2 (index 2) sets it, while P72 (-1) and _P7 (0)
        // do not. In that case execute_ListMake must already have run, or INNER_LIST_MAKER is
        // null.
        if( TASK_PROPERTY.getProperty("POST_ID").indexOf("_") > 0 ){
            TASK_PROPERTY.setProperty("TARGET_LIST_FILE", (String) INNER_LIST_MAKER.getTargetList());
        }
        
        targetTask.setTaskProperty(TASK_PROPERTY);
        targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);
        // The spool task receives TASK_PROPERTY as just modified, so TARGET_LIST_FILE has to be
        // set before setTaskProperty.
        targetTask.internal_execute();

        // spool list
        mailSpoolInfo = targetTask.getSpoolInfo();
    }


    /**
     * 테스크를 초기생성조건을 수행하다가 오류가 발생했을 경우 발생하는 예외를 통보하기 위한 메소드
     */
    public void execute_initiateError(Throwable thw) {
    }

    /**
     * 태스크시작시 수행되는 메소드
     */
    protected void execute_Startup() throws Exception {
        //시작시 update
        update_test_status("30", "--");
    }

    /**
     * 리얼 발송시 발송시작 시간을 업데이트 하는 메소드
    */
    protected void execute_SendStartUpdate() throws Exception {
    }

    /**
     * 태스크종료시 수행되는 메소드
     */
    protected void execute_Finish() throws Exception {
        // Writes status 40 with current status 30; execute_Startup writes 30 with --, and
        // doErrorProcess writes 41 with 30.
        update_test_status("40", "30");
    }
    
    /**
     * POST 상태를 Update 한다.
     * 
     * @param status
     * @throws Exception 
    */
    protected void update_test_status(String status, String now_status) throws Exception
    {
        // The codes are written into the shared TASK_PROPERTY itself, so they remain after this
        // call and fill ${JOB_STATUS} and ${JOB_STATUS_NOW} in the query.
        TASK_PROPERTY.setProperty("JOB_STATUS", status);
        TASK_PROPERTY.setProperty("JOB_STATUS_NOW", now_status);

        eMsConnection conn = null;
        eMsStatement  stmt = null;

        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.createStatement();

            StringBuffer buffer = new StringBuffer();

            StringConvertUtil.ConvertString(buffer, QUERY_UPDATE_TEST_STATUS, TASK_PROPERTY, "${", "}", true, false);

            stmt.executeUpdate(buffer.toString());
        } catch(Exception e) {
            log.error("update test status", e);
            throw e;
        } finally {
            // Statement and connection are returned only when a connection was obtained.
            if(conn != null) {
                conn.recycleStatement(stmt);
                conn.recycle();
            }
        }
    }

    /**
    * 최종적으로 사용자 구분목록정보를 이용하여 메일을 보내게 되는 메소드로써,
    * 여러가지 인자를 이용해서 구동이 될수 있다.
    */
    protected synchronized void execute_ListSend() throws Exception {
        // Both this method and execute_test_ListSend are synchronized on the task, which the wait
        // call in the out-of-memory path requires.
        execute_test_ListSend();
    }

    /**
     * execute_ListSend메소드의 호출시 테스트 발송을 수행하는 메소드이다.
     */
    protected synchronized void execute_test_ListSend() throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("EXEC execute_test_ListSend");
        }

        // Missing spool info or an empty spool file list ends the send with nothing queued.
        if (mailSpoolInfo == null) {
            log.debug("MAIL SPOOL INFO IS NULL SO SKIP..");
            return;
        }

        SPOOL_POPPER = Popper.getInstance();

        if (mailSpoolInfo.getSpoolFilesInfo().isEmpty()) {
            log.debug("No Real Data.... So Skip");
            return;
        }

        try {
            SPOOL_POPPER.setTaskProp(TASK_PROPERTY);
            // init receives the spool directory and the file list produced by the load step; a
            // failure is logged and rethrown.
            SPOOL_POPPER.init(SPOOL_DIRECTORY, mailSpoolInfo.getSpoolFilesInfo());
        } catch(Exception ex) {
            log.error("spool popper error", ex);
            throw ex;
        }

        // popper error
        if (SPOOL_POPPER == null) {
            log.error("No Real Data.... So Skip");
            return;
        }

        // This class's execute_StopCheck returns false, so a stop is raised only where it is
        // overridden.
        if (execute_StopCheck()) {
            throw new SendStopException(getName() + " receive stop signal");
        }

        // BLACK LIST 관련
        RejectFilter instanceRejectFilter = RejectFilter.getFilterInstance(TASK_PROPERTY);

        // NEXT SPOOL
        String nextSpool = null;
        // Holds the line before encryption, so error logs record the unencrypted form when ENC_YN
        // is Y.
        String ori_Spool = null;

        // CURRENT DOMAIN
        String domain = null;

        // INSTANCE SPOOL PATCH COUNT
        int spoolPatchCount = 0;

        BufferedAgentPool pool = null;

        // 암화화 관련 변수
        String phoneStr = null;
        String phoneEn = null;

        // Reused across the loop to build encrypted lines and cleared before each use.
        StringBuffer strBuffer = new StringBuffer(1024);

        // SMS_TYPE must be present, or toLowerCase throws a NullPointerException. An empty value
        // falls back to the database lookup in getSmstype, which can return null.
        domain = TASK_PROPERTY.getProperty("SMS_TYPE").toLowerCase();
        
        if( "".equals(domain) ) {
            domain = getSmstype();
            if( domain != null ) {
                domain = domain.toLowerCase();
            }
        }
        
         // DONGBO_YN must be present as well. With Y, sms becomes smsd and lms becomes lmsd; other
         // types stay unchanged.
         if( TASK_PROPERTY.getProperty("DONGBO_YN").equals("Y") && ("sms".equals(domain) || "lms".equals(domain)) ) {
            domain += "d";
        }

        // Each popped line is one recipient spool record; the loop ends when the popper returns
        // null.
        while ((nextSpool = (String) SPOOL_POPPER.next()) != null) {

            // Counted before any check, so send_cnt includes blank, filtered and failed lines.
            send_cnt++;

            if (nextSpool == null || nextSpool.length() < 1) {
                continue;
            }

            // 일정건수이상의 농축작업을 할때 또는 SPOOL 이동시 STOP_CHECK를 수행하게 된다.
            if (spoolPatchCount++ % instance_STOP_CHECK_RECYCLE == 0) {
                // The check runs on the first record and then every instance_STOP_CHECK_RECYCLE
                // records; with 100, it runs before records 1, 101 and 201.
                if (execute_StopCheck()) {
                    throw new SendStopException(getName() + " receive stop signal");
                }
            }

            // INSTANCE 테스트시 FROM_EMAIL을 FROM_PHONE으로 쓴다.
            nextSpool = nextSpool + "|" + TASK_PROPERTY.getProperty("FROM_EMAIL");

            try {
                // FROM_EMAIL was just appended as the last field; if it is unset, the text null is
                // appended instead.
                ori_Spool = nextSpool;
                // 전화번호가 입력 되었을 경우 전화번호 필드를 암호화 해서 삽입한다.
                if ("Y".equals(ENC_YN)) {
                    // 전화번호는 항상 첫번째 인자
                    phoneEn = getSecureSms(nextSpool);

                    // The phone field is encrypted by getSecureSms. For channel PU the encrypted
                    // value is also used as the plain part; otherwise it is decrypted back.
                    if(!"PU".equals(TASK_PROPERTY.getProperty("CHANNEL_TYPE"))){
                        phoneStr = getDecryptSms(phoneEn);
                    }else{
                        phoneStr = phoneEn;
                    }

                    strBuffer.setLength(0);
                    strBuffer.append(phoneEn);

                    // 암호화 시키는 문자열있을 경우 아래와 같이 처리한다.
                    strBuffer.append("<TMS_DECRYPT>").append(phoneStr).append(nextSpool.substring(phoneEn.length()))
                            .toString();

                    // The line becomes the encrypted phone, the marker <TMS_DECRYPT>, the plain
                    // phone, and then the original line minus its first phoneEn.length()
                    // characters.
                    nextSpool = strBuffer.toString();
                }

                // DOMAIN NULL CASE
                if (domain == null) {
                    // With no domain there is no pool to send to, so the line is only logged as a
                    // syntax error and skipped.
                    processSyntaxErrorSpool(nextSpool);

                    continue;
                }
                
                // REJECT FILTER CASE
                if (instanceRejectFilter != null) {
                    // The analyzer parses the line so the filter can test it; lines that pass are
                    // rebuilt by composeSingleRcptSend before registration.
                    SPOOL_ANALYZER.parse(nextSpool);

                    // REFUSE 된 EMAIL인 경우 SPOOL을 발송시키지 않음
                    if (instanceRejectFilter.isFiltered(SPOOL_ANALYZER)) {
                        continue;
                    }

                    nextSpool = SPOOL_ANALYZER.composeSingleRcptSend();
                }

                // One pool per domain under the group single; flushAll runs on all pools once
                // after the loop.
                pool = getBufferedObjectPool(domain);
                pool.registSpool(domain, nextSpool);
            } catch (OutOfMemoryError outError) {
                log.error("OOM error", outError);

                // Requests garbage collection and waits OUT_OF_MEMORY_ERROR_INTERVAL, which is
                // allowed because the method holds the task's monitor. It then retries the line
                // through SpoolingManager instead of the pool.
                System.gc();

                try {
                    wait(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);
                } catch (Exception ex) {
                }

                try {
                    SpoolingManager.registSpool(nextSpool);
                } catch (Exception ex) {
                    log.error("error", ex);
                    // If that also fails, the line goes to the error spool log, in its unencrypted
                    // form when encryption is on.
                    ErrorSpoolLogger.put("Y".equals(ENC_YN) ? ori_Spool : nextSpool);
                }
            } catch (Throwable err) {
                log.error(getName(), err);

                // Any other error is logged with the line and error text, and the loop continues
                // with the next line.
                ErrorSpoolLogger.put(("Y".equals(ENC_YN) ? ori_Spool : nextSpool) + " => send : " + err.toString());
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("EXEC BufferedAgentPool.flushAll()");
        }

        BufferedAgentPool.flushAll();

        if (log.isDebugEnabled()) {
            log.debug("EXEC execute_ListSend [OK]");
        }
    }

    /**
     * STOP CHECK 메소드이다.
     */
    protected boolean execute_StopCheck() {
        return false;
    }

    /**
     * BUFFERED AGENT POOL 객체를 생성해서 반환한다.
     */
    protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
        // Looks up the pool under the group name single and the lowercase domain, such as sms or
        // lmsd.
        return BufferedAgentPool.getBufferedObjectPool("single", domain);
    }


    public void doErrorProcess(Throwable thw) {
        log.error(getName(), thw);
        
        try {
            // A failed status update is only logged, so the error report below still runs.
            update_test_status("41", "30");
        } catch(Exception ex) {
            log.error(ex.getMessage());
        }

        Reporter.report(getName(), getName(), "mailsendtask.exec.err", thw);
    }

    /**
     * 자원을 해제하는 메소드
     */
    public void release_Resource() {
    }

    /**
     * 존재하지 않는 DOMAIN에 대한 처리BK
     */
    protected void passDomainNotFound(String spool, Throwable ex) throws Exception {
        // For test sends, domain, syntax and reject cases are only logged and the line is dropped.
        log.error("TEST SPOOL DOMAIN INVALID {}", spool.concat("=>").concat(ex.toString()));
    }

    /**
     * SYNTAX 오류의 SPOOL에 대한 처리BK
     */
    protected void processSyntaxErrorSpool(String spool) throws Exception {
        log.error("TEST SPOOL SYNTAX ERROR {}", spool);
    }

    /**
     * REJECT 된 DOMAIN에 대한 처리BK
     */
    protected void passRejectDomain(String spool) throws Exception {
        log.error("TEST SPOOL DOMAIN REJECTED {}", spool);
    }

    private String getSmstype() throws Exception {

        eMsConnection emsConnection = null;

        try {
            emsConnection = ConnectionPool.getConnection();
            final StringBuffer buffer = new StringBuffer(256);

            // Fills the ${...} placeholders of the SMS type query from TASK_PROPERTY.
            StringConvert.ConvertStringUseMap(buffer, QUERY_CHECK_SMS_TYPE, TASK_PROPERTY, "${", "}", false, true);
            Properties m = new Properties();

            // Copies the single result row into m. SMS_TYPE is null when the row lacks it, which
            // leaves domain null in the send loop.
            emsConnection.putSingleResultToMap(buffer.toString(), m);

            return m.getProperty("SMS_TYPE");

        } catch(Exception ex) {
            log.error(getName(), ex);
            // Any failure is logged and rethrown wrapped in a new Exception.
            throw new Exception(ex);
        } finally {
            if( emsConnection != null){
                emsConnection.recycle();
            }
        }


    }
}
