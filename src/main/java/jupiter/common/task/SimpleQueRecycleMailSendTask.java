/*
 * Resends mail records from queue files that wait in a work directory. Each cycle,
 * execute_initiate reads the current date from the database, and execute_ListLoad renames the
 * first waiting file to a sending name and opens a popper on it. execute_ListSend then passes
 * every record through execute_InnerSend, which drops expired, malformed, filtered or unresolvable
 * records and registers the rest in per-domain buffered pools, before the file is moved into a
 * day-named end directory. The static paths must be set by init before construction. A static
 * interrupt flag, raised by interruptQueSending and consumed by execute_StopCheck, stops sending
 * and deletes all waiting files.
 */
package jupiter.common.task;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Properties;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.mass.send.basic.SendStopException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.io.FileElement;
import pluto.io.HeadTailFilenameFilter;
import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.mail.mx.LookupCacheManager;
import pluto.panopticon.filter.RejectFilter;
import pluto.panopticon.monitor.MailSendDomainFilter;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringUtil;

import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.Popper;

/**
 *
 * 재전송큐 처리.
 **/
public class SimpleQueRecycleMailSendTask extends AbstractNoDBMailSendTask {


    //### 시작 설정
    private static final Logger log = LoggerFactory.getLogger(SimpleQueRecycleMailSendTask.class);

    protected static String STORE_BASE_DIR = null; // 작업  base dir
    protected static String STORE_WAIT_FILE_HEADER = null; // 작업 준비된 파일
    protected static String STORE_WAIT_FILE_EXT = null; // 작업 준비된 파일 확장자

    protected static String PROCESS_FILE_HEADER = null; // 작업중인 파일
    protected static String PROCESS_FILE_EXT = null; // 작업중인 파일 확장자

    protected static String END_BASE_DIR = null;// 작업 끝난후 옮겨가는 파일
    protected static String END_FILE_HEADER = null;// 작업 끝난후 옮겨가는 파일 명
    protected static String END_FILE_EXT = null;// 작업 끝난 후 옮겨가는 파일 확장자
    // 파일명 설정은 end.file.header + 시간 + end.file.ext
    protected FilenameFilter WORK_FILE_NAME_FILTER = null; // que 파일 Name Filter

    /**
     * Full path of the waiting file chosen in execute_ListLoad, before it is renamed.
     */
    protected String TARGET_WORK_FILENAME = null;
    /**
     * Path the chosen file is renamed to. The popper reads from it, and execute_ListSend later
     * moves it to the end directory.
     */
    protected String TARGET_SENDING_FILENAME = null;
    protected String TARGET_DONE_FILENAME = null;


    //#######################################
    //##  que interrupt flag setting
    private static volatile boolean QUE_SEND_INTERRUPT_FLAG = false;

    /**
     * Current date as an integer, compared against each record's limit date. It is kept between
     * cycles.
     */
    private static int DATE_FROM_DB = 0;

    /**
     * Loaded once when the class is initialised. Its result must expose a NOWDATE column that
     * parses as an int.
     */
    private static String SELECT_GET_DATE_FROM_DB =
            SqlManager.getQuery("SIMPLE_QUEUE_SEND_INFO",
                    "QUERY_SELECT_SIMPLEQUEUE_GET_DATE");


    //#######################################
    public SimpleQueRecycleMailSendTask() throws Exception {
        // Runs as an interval task driven by the scheduler.
        super(Task.TYPE_INTERVAL, 1L);
        this.setName("SimpleQueRecycleMailSendTask");
        this.setTaskID("SimpleQueRecycleMailSendTask");

        // Reads the static header and extension, so init must already have run for the filter to
        // match the configured waiting-file names.
        WORK_FILE_NAME_FILTER = new HeadTailFilenameFilter(STORE_WAIT_FILE_HEADER, STORE_WAIT_FILE_EXT);
        // Checked as spoolPatchCount % 2 == 0 with a post-increment. Counts 0, 2, 4 match, so the
        // stop flag is polled on the 1st, 3rd, 5th record and so on.
        instance_STOP_CHECK_RECYCLE = 2;
    }


    //#######################################
    public static void init(Object tmp) throws Exception {   //prop : file property

        // A non-Properties argument fails here with ClassCastException.
        Properties prop = (Properties) tmp;

        //###  환경 설정...
        STORE_BASE_DIR = prop.getProperty("work.dir");
        if (STORE_BASE_DIR == null) throw new RuntimeException("work.dir param is not set... ");
        STORE_WAIT_FILE_HEADER = prop.getProperty("wait.file.header", "Resending");
        STORE_WAIT_FILE_EXT = prop.getProperty("wait.file.ext", ".work");

        PROCESS_FILE_HEADER = prop.getProperty("send.file.header", "QueProcess");
        PROCESS_FILE_EXT = prop.getProperty("send.file.ext", ".sending");

        END_BASE_DIR = prop.getProperty("end.dir");
        END_FILE_HEADER = prop.getProperty("end.file.header", "ResendDone");
        END_FILE_EXT = prop.getProperty("end.file.ext", ".done");
        if (END_BASE_DIR == null) throw new RuntimeException("end.dir param is not set... ");
        //###  환경 설정...


    }//end function init


    //#######################################
    public synchronized static void interruptQueSending() {
        // Written under the class lock, the same monitor execute_StopCheck takes, so a raise and a
        // consume cannot interleave.
        QUE_SEND_INTERRUPT_FLAG = true;
    }

    //#########################################################
    //##  여기서는 스풀큐를 전송하므로 db에서 데이터 로딩 할 필요 없음.. DB 연결은 순전히 날짜 로딩만을 위해 사용.
    public void execute_initiate() throws Exception {
        // Cleared at the start of every cycle, so an interrupt raised while no queue was being
        // sent is discarded.
        QUE_SEND_INTERRUPT_FLAG = false;

        eMsConnection EMS_CONNECTION = null;
        eMsStatement __EMS_EXEC_STMT__ = null;
        eMsResultSet __SELECT_RESULT__ = null;
        //get connection
        EMS_CONNECTION = ConnectionPool.getConnection();
        try {
            __EMS_EXEC_STMT__ = EMS_CONNECTION.createStatement();
        } catch (Exception e) {
            // The finally block below is not reached on this path, so the connection is returned
            // here before rethrowing.
            EMS_CONNECTION.recycle();
            throw e;
        }

        boolean conn_check = false;
        try {
            __SELECT_RESULT__ = __EMS_EXEC_STMT__.executeQuery(SELECT_GET_DATE_FROM_DB);    // query from statement
            while (__SELECT_RESULT__.next()) {
                // If several rows come back, the last one wins. If none do, conn_check still
                // becomes true and DATE_FROM_DB keeps its previous value.
                DATE_FROM_DB = Integer.parseInt(__SELECT_RESULT__.getString("NOWDATE"));
            }
            conn_check = true;
        } catch (Exception e) {
            log.error("error", e);
            conn_check = false;

            // The finally block still runs after this return, so the fallback date is applied and
            // resources are released.
            return;
        } finally {
            // The fallback is low, so with it almost no record counts as expired in
            // execute_InnerSend.
            if (conn_check == false) DATE_FROM_DB = 20000101;

            if (__SELECT_RESULT__ != null) {
                __SELECT_RESULT__.close();
            }
            // The statement goes back to its connection before the connection itself is recycled.
            if (__EMS_EXEC_STMT__ != null) EMS_CONNECTION.recycleStatement(__EMS_EXEC_STMT__);
            //release resource
            if (EMS_CONNECTION != null) {
                EMS_CONNECTION.recycle();
            }
        }
    }//end func


    /**
     * Database failures are handled inside execute_initiate, so nothing is done here.
     */
    public void execute_initiateError(Throwable thw) {
    }//end function

    //#########################################################
    //##  큐를 로딩
    //##  que directory를 읽고, 첫번째 큐를 읽는다(setSpoolReader)
    protected void execute_ListLoad() throws Exception {
        File _TARGET_DIRECTORY_ = new File(STORE_BASE_DIR);
        // Only names with the configured waiting header and extension are listed.
        String[] _TARGET_FILES_ = _TARGET_DIRECTORY_.list(WORK_FILE_NAME_FILTER);

        //#  파일이 없으면 그냥 리턴...
        if (_TARGET_FILES_.length < 1) {
            // A null popper tells execute_ListSend to skip this cycle.
            SPOOL_POPPER = null;
            return;
        }


        LinkedList _FILE_LIST_ = new LinkedList();
        String _TARGET_WORK_FILE_ = null;
        //#  파일명을 정렬한 후 첫번째 파일을 보냄.
        int i = 0;
        for (i = 0; i < _TARGET_FILES_.length; i++) {
            _FILE_LIST_.add(_TARGET_FILES_[i]);
        }
        // Natural String ordering. Only the smallest name is processed per cycle, and the others
        // wait for later cycles.
        Collections.sort(_FILE_LIST_);

        _TARGET_WORK_FILE_ = (String) _FILE_LIST_.getFirst();

        // target 파일명
        TARGET_SENDING_FILENAME = STORE_BASE_DIR + File.separator
                + PROCESS_FILE_HEADER + Cal.getSerialDate() + PROCESS_FILE_EXT;

        if (log.isDebugEnabled()) log.debug("TargetFile from=>" + TARGET_SENDING_FILENAME);

        // source 파일명
        TARGET_WORK_FILENAME = STORE_BASE_DIR + File.separator + _TARGET_WORK_FILE_;

        File _CHANGE_TARGET_FILE_ = new File(TARGET_SENDING_FILENAME);
        File _ORIGINAL_SOURCE_FILE_ = new File(TARGET_WORK_FILENAME);

        // A failed rename is only logged, and the popper below is still opened on the sending
        // name.
        if (_ORIGINAL_SOURCE_FILE_.renameTo(_CHANGE_TARGET_FILE_)) {
            log.debug("Transfer Work->Sending Success from=>" + _ORIGINAL_SOURCE_FILE_.getPath() + " To=>" + _CHANGE_TARGET_FILE_.getPath());

        } else {
            log.error("{} Transfer Work->Sending Fail from=>{} To=>{}", this.getName(), _ORIGINAL_SOURCE_FILE_.getPath(), _CHANGE_TARGET_FILE_.getPath());
        }

        //sending 으로 옮긴 첫번째 que를 오픈한다.
        SPOOL_POPPER = Popper.getInstance();
        // The popper reads records from the renamed file one per next() call until it returns
        // null.
        SPOOL_POPPER.init(null, TARGET_SENDING_FILENAME);

    }//end func


    //##큐전송
    protected void execute_InnerSend() throws Exception {
        // Checked once before any record, and again inside the loop.
        if (execute_StopCheck()) throw new SendStopException(getName() + " receive stop signal");

        RejectFilter instanceRejectFilter = RejectFilter.getFilterInstance(TASK_PROPERTY);
        String nextSpool = null;
        String domain = null;
        int spoolPatchCount = 0;
        BufferedAgentPool pool = null;

        String email_str = null;
        String email_en = null;
        String ori_Spool = null;
        // Reused for every record and reset with setLength(0) before each rebuild.
        StringBuffer strBuffer = new StringBuffer(1024);
        int email_en_len = 0;
        //# STAR 루프돌면서 스풀돌려줌
        while ((nextSpool = (String) SPOOL_POPPER.next()) != null) {
            // 빈 스풀은 skip
            if (nextSpool == null || nextSpool.length() < 1) continue;

            //## instance_STOP_CHECK_RECYCLE 건 마다 인터럽트 여부를 판단한다...
            if (((spoolPatchCount++) % instance_STOP_CHECK_RECYCLE) == 0 && execute_StopCheck()) {
                // Thrown outside the per-record try, so it leaves the loop and skips the flush at
                // the end.
                throw new SendStopException(getName() + " receive stop signal");
            }
            try {
                // The unmodified record is kept for the error handlers, because nextSpool is
                // rewritten below.
                ori_Spool = nextSpool;
                int limitDate = 0;
                SPOOL_ANALYZER.parse(nextSpool);

                try {
                    limitDate = Integer.parseInt(SPOOL_ANALYZER.getLimitDate());
                } catch (Exception e) {
                    // An unparsable limit date gets the same value as the database fallback date.
                    // With that fallback, the comparison below is equal, so the record is still
                    // sent.
                    limitDate = 20000101;
                }
                // Only a strictly later database date skips the record. An equal date passes.
                if (DATE_FROM_DB > limitDate) continue;    // 유효기간 지났으면 패스..

                email_en = getSecureEmail(nextSpool);
                email_str = getDecryptEmail(email_en);
                domain = StringUtil.getDomain(email_str);

                email_en_len = email_en.length();
                strBuffer.setLength(0);
                // The rebuilt record is the encrypted address, the marker, the decrypted address,
                // and then the original record minus its first email_en_len characters. For
                // encrypted "AB" in "AB|x", this gives "AB<TMS_DECRYPT>plain|x".
                strBuffer.append(email_en).append("<TMS_DECRYPT>").append(email_str).append(nextSpool.substring(email_en_len));
                nextSpool = strBuffer.toString();

                if (domain == null) {
                    // Here the handler only logs the record.
                    processSyntaxErrorSpool(nextSpool);
                    continue;
                }

                if (MailSendDomainFilter.isFilterPresent() && MailSendDomainFilter.isTargetDomain(domain)) {
                    // passRejectDomain does nothing here, so matching records are dropped
                    // silently.
                    passRejectDomain(nextSpool);
                    continue;
                }

                // # RejectFilter 적용.
                if (instanceRejectFilter != null) {
                    // Filtered records are dropped. Otherwise the analyzer's rebuilt form replaces
                    // the marker-based string built above.
                    if (instanceRejectFilter.isFiltered(SPOOL_ANALYZER)) {
                        //## 리젝필터에 의한 도메인 차단
                        continue;
                    }
                    //스풀 재구성..
                    nextSpool = SPOOL_ANALYZER.composeSingleRcptSend();
                }

                // A non-null value is the stored lookup failure for this domain.
                DOMAIN_NOT_FOUND_EXCEPTION = LookupCacheManager.isInvalidDomain(domain);
                if (DOMAIN_NOT_FOUND_EXCEPTION == null) {
                    pool = this.getBufferedObjectPool(domain);
                    // A queue pool is tried first and a single pool second. See
                    // getBufferedObjectPool.
                    pool.registSpool(domain, nextSpool);
                } else {
                    // # 도메인 없는애들...넘김.
                    passDomainNotFound(nextSpool, DOMAIN_NOT_FOUND_EXCEPTION);
                }
            } catch (OutOfMemoryError outError) {
                log.error("OOM error", outError);

                // Requests collection and pauses, then hands the original record back to the
                // spooling manager so it is not lost.
                System.gc();
                try {
                    Thread.currentThread();
                    Thread.sleep(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);
                } catch (Exception ee) {
                }
                try {
                    SpoolingManager.registSpool(ori_Spool);
                } catch (Exception e) {
                    log.error("error", e);
                    // If requeueing fails, the record goes to the error spool log instead.
                    ErrorSpoolLogger.put(ori_Spool);
                }
            } catch (Throwable err) {
                log.error("error", err);
                // Any other failure stops only this record, and the loop continues with the next
                // one.
                ErrorSpoolLogger.put(ori_Spool + " => send : " + err.toString()); // send 할 수 없는 스풀을 error spool에 저장
            }

        }//END WHILE 루프..

        if (log.isDebugEnabled()) log.debug("EXEC BufferedAgentPool.flushAll()");
        //대기 상태인 데이터들을 전송함
        BufferedAgentPool.flushAll();
        if (log.isDebugEnabled()) log.debug("EXEC execute_ListSend [OK]");
    }//end func


    //##큐전송
    protected void execute_ListSend() throws Exception {
        //스풀 팝이 없으면 그냥 리턴.
        if (SPOOL_POPPER == null) return;

        try {
            execute_InnerSend();
        } catch (SendStopException se) {
            // On a stop signal, every waiting file is deleted. The file already being sent still
            // goes to the end directory below.
            log.error("QUE SEND INTERRUPTED");


            File _TARGET_DIRECTORY_ = new File(STORE_BASE_DIR);
            String[] _TARGET_FILES_ = _TARGET_DIRECTORY_.list(WORK_FILE_NAME_FILTER);

            /** work방에 존재하는 화일들을 모두 삭제... */
            for (int i = 0; i < _TARGET_FILES_.length; i++) {
                log.error("QUE SEND INTERRUPTED DELETE FILE {}", STORE_BASE_DIR + File.separator + _TARGET_FILES_[i]);
                if (new File(STORE_BASE_DIR + File.separator + _TARGET_FILES_[i]).delete()) {
                    log.error("QUE SEND INTERRUPTED DELETE FILE {}", "SUCCESS");
                } else {
                    log.error("QUE SEND INTERRUPTED DELETE FILE {}", "FAIL");
                }
            }


        }

        //여기서.. end 로 공정 이동
        SPOOL_POPPER.close();
        // Cleared so a later cycle does not reuse a closed popper.
        SPOOL_POPPER = null;

        //###  end 디렉토리로 이동..
        String TARGET_DONE_FILENAME = FileElement.CheckSubDirectory(END_BASE_DIR, Cal.getDayDate()) + File.separator + END_FILE_HEADER + Cal.getSerialDate() + END_FILE_EXT;
        File _CHANGE_TARGET_FILE_ = new File(TARGET_DONE_FILENAME);
        File _ORIGINAL_SOURCE_FILE_ = new File(TARGET_SENDING_FILENAME);


        // A failed move is only logged, and the sending file stays in the work directory.
        if (_ORIGINAL_SOURCE_FILE_.renameTo(_CHANGE_TARGET_FILE_)) {
            if (log.isDebugEnabled()) log.debug("Transfer Sending -> Done Success from=>" + _ORIGINAL_SOURCE_FILE_.getPath() + " To=>" + _CHANGE_TARGET_FILE_.getPath());
        } else {
            log.error("Transfer Sending -> Done Fail from=>" + _ORIGINAL_SOURCE_FILE_.getPath() + " To=>" + _CHANGE_TARGET_FILE_.getPath());
        }

    }//end func


    /**
     * Records come from queue files, so there is no list to build.
     */
    protected void execute_ListMake() throws Exception {
    }//end func

    /**
     * Content is not loaded separately, because each record is handled as a whole in
     * execute_InnerSend.
     */
    protected void execute_ContentLoad() throws Exception {
    }//end func

    /**
     * No closing work is needed after the file has been moved.
     */
    protected void execute_Finish() throws Exception {
    }//end func


    /**
     * No startup work; configuration comes from init.
     */
    protected void execute_Startup() throws Exception {
    }//end function


    //#기타 인터페이스 override 목록
    protected boolean execute_StopCheck() {
        // Same lock as interruptQueSending.
        synchronized (SimpleQueRecycleMailSendTask.class) {
        if (QUE_SEND_INTERRUPT_FLAG == true) {
            // Reading the flag clears it, so one interrupt request produces exactly one true
            // result.
            QUE_SEND_INTERRUPT_FLAG = false;
            return true;
        } else {
            return false;
        }
        }

    }


    @Override
    protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
        // queue 버퍼가 없으면
        // 단건 전송 버퍼를 사용함
        BufferedAgentPool pool = BufferedAgentPool.getBufferedObjectPool("queue", domain);
        // Falls back to the single container when no queue pool exists for the domain.
        if (pool == null) {
            pool = BufferedAgentPool.getBufferedObjectPool("single", domain); // etc single container
        }
        return pool;
    }

    @Override
    protected void processSyntaxErrorSpool(String spool) throws Exception {
        // Malformed records are only logged, not requeued.
        log.error("que syntax error? {}", spool);
    }

    @Override
    protected void passDomainNotFound(String spool, Throwable e) throws Exception {
        // Records whose domain did not resolve are logged with the failure and dropped.
        log.error("que dns error? {}", spool.concat("=>").concat(e.toString()));
    }

    @Override
    protected void passRejectDomain(String spool) throws Exception {
        // reject domain 은 별도 처리 없이 skip.
    }
} // end class
