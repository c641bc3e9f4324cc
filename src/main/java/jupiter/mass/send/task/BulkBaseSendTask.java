/*
 * Reads one post's recipient spool lines, groups them by destination domain and pushes each ready
 * group result into that domain's "bulk" BufferedAgentPool. setTaskProperty must be called first:
 * it reads POST_ID, CHANNEL_TYPE and LIST_TABLE and derives the task id, thread name and work file
 * id from POST_ID. execute_ListSend then walks the popper line by line, running the stop check
 * periodically. It hands unparsable lines, filtered domains and unknown domains to their own
 * handlers instead of grouping them. When the grouping table overflows it drains every group
 * before retrying; after the loop it drains the rest and calls BufferedAgentPool.flushAll.
 */
package jupiter.mass.send.task;

import java.util.Enumeration;
import java.util.Properties;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.mass.send.basic.SendStopException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.mail.DomainFullException;
import pluto.mail.MultiRcptDomainGroupingManager;
import pluto.mail.MultiRcptInfo;
import pluto.mail.mx.LookupCacheManager;
import pluto.mail.mx.exception.NameNotKnownException;
import pluto.panopticon.monitor.MailSendDomainFilter;
import pluto.util.Cal;

import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.NoSpoolFileException;
import venus.spool.common.popper.Popper;

public class BulkBaseSendTask
    extends SingleBaseSendTask {

    private static final Logger log = LoggerFactory.getLogger(BulkBaseSendTask.class);

    public BulkBaseSendTask() throws Exception {
        super();
    }

    public void setTaskProperty(Properties prop) {

        // POST_ID must be present in the properties: a null value makes the concat below throw
        // NullPointerException.
        TASK_PROPERTY = prop;
        POST_ID = TASK_PROPERTY.getProperty("POST_ID");
        CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
        LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
        setTaskID(POST_ID);
        setName(POST_ID + "_BulkBaseSendTask");

        // Example: POST_ID "P1" gives "P1_real_bulk_" followed by Cal.getSerialDate().
        WORK_FILE_ID = POST_ID.concat("_real_bulk_").concat(Cal.getSerialDate());
        // Points this instance's state-update query at the shared QUERY_UPDATE_STATE_INFO.
        INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;

    }

    /**
     * 발송대상 LIST를 SPOOL을 참조하여 발송
     * 발송완료 후 CONNECT를 유지하지 않는다.
     */
    protected synchronized void execute_ListSend() throws Exception {

        /*발송대상자 Loading*/
        if (mailSpoolInfo != null) {
            SPOOL_POPPER = Popper.getInstance();
            // A NoSpoolFileException ends the run quietly: nothing is grouped, pushed or flushed.
            try {
                SPOOL_POPPER.init(SPOOL_DIRECTORY, mailSpoolInfo.getSpoolFilesInfo());
            }
            catch (NoSpoolFileException thw) {
                return;
            }
        }

        // Reached with a null popper only when mailSpoolInfo was null and SPOOL_POPPER held no
        // earlier value.
        if (SPOOL_POPPER == null) {
            if (log.isDebugEnabled()) {
                log.debug("No Real Data.... So Skip");
            }
            return;
        }

        // The grouping manager is local to this call, so no group carries over from one run to the
        // next.
        MultiRcptDomainGroupingManager _DOMAIN_MANAGER_ = new MultiRcptDomainGroupingManager();
        String _NEXT_SPOOL_ = null;
        MultiRcptInfo _RCPT_TARGET_LIST_ = null;

        /*DB 상태 확인 STOP_CHECK_RECYCLE 에 설정한 값의 수만큼의 상태 read, AutoCancel*/
        int _SEND_COUNT_ = 0;

        while ( (_NEXT_SPOOL_ = (String) SPOOL_POPPER.next()) != null) {
            if (log.isDebugEnabled()) {
                log.debug("READ SPOOL:" + _NEXT_SPOOL_);
            }

            // Whitespace-only lines are skipped before the counter below, so they never count
            // toward the stop check.
            if (_NEXT_SPOOL_.trim().length() < 1) {
                if (log.isDebugEnabled()) {
                    log.debug("SKIP LENGTH 0 SPOOL:" + _NEXT_SPOOL_);
                }
                continue;
            }

            // The comparison uses the value before the increment. With STOP_CHECK_RECYCLE 100, the
            // check fires on the 102nd counted line (101 > 100); the reset then makes it fire
            // every 102 lines. The stop exception is thrown outside the try below, so it leaves
            // the method with pending groups neither drained nor flushed.
            if (_SEND_COUNT_++ > STOP_CHECK_RECYCLE) {
                if (execute_StopCheck()) {
                    /*발송 중지*/
                    throw new SendStopException(getName() + " receive stop signal");
                }
                _SEND_COUNT_ = 0;
            }

            try {
                // A null domain means the line could not be parsed, and it goes to
                // processSyntaxErrorSpool instead of being sent.
                String domain = SPOOL_ANALYZER.pickupDomain(_NEXT_SPOOL_);
                if (domain == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("SKIP DOMAIN ERROR:" + _NEXT_SPOOL_);
                    }
                    processSyntaxErrorSpool(_NEXT_SPOOL_);
                    continue;
                }
                else {

                    /*MailSendDomainFilter */
                    if (MailSendDomainFilter.isFilterPresent() && MailSendDomainFilter.isTargetDomain(domain)) {
                        passRejectDomain(_NEXT_SPOOL_);
                        if (log.isDebugEnabled()) {
                            log.debug("MailSendDomainFilter Reject:" + _NEXT_SPOOL_);
                        }
                        continue;
                    }

                    /**
                     * DNS lookup check
                     */
                    DOMAIN_NOT_FOUND_EXCEPTION = LookupCacheManager.isInvalidDomain(domain);
                    // Only a NameNotKnownException skips the line. Any other lookup exception is
                    // left in the DOMAIN_NOT_FOUND_EXCEPTION field and the line is still grouped.
                    if (DOMAIN_NOT_FOUND_EXCEPTION != null &&
                        DOMAIN_NOT_FOUND_EXCEPTION instanceof NameNotKnownException) {
                        passDomainNotFound(_NEXT_SPOOL_, DOMAIN_NOT_FOUND_EXCEPTION);
                        if (log.isDebugEnabled()) {
                            log.debug("DOMAIN_NOT_FOUND_EXCEPTION SKIP:" + _NEXT_SPOOL_);
                        }
                        continue;
                    }
                }

                /*PUT DOMAIN MANAGER*/
                try {
                    // A null return means nothing is ready to push yet and the loop moves on. A
                    // non-null group's result is pushed to its domain's pool below.
                    _RCPT_TARGET_LIST_ = _DOMAIN_MANAGER_.addMultipleRcptElement(_NEXT_SPOOL_, domain);
                }
                catch (DomainFullException e) {
                    /*
                     DOMAIN의 HASHTABLE이 FULL
                     */
                    if (log.isDebugEnabled()) {
                        log.debug("DomainFullException !!!");
                    }
                    // When the grouping table is full, every group that has a result is pushed to
                    // its domain's pool, the table is emptied and this line is added again.
                    Enumeration myEnum = _DOMAIN_MANAGER_.elements();
                    while (myEnum.hasMoreElements()) {
                        _RCPT_TARGET_LIST_ = (MultiRcptInfo) myEnum.nextElement();
                        String result = null;
                        if ( (result = _RCPT_TARGET_LIST_.getResult()) == null) {
                            _DOMAIN_MANAGER_.remove(_RCPT_TARGET_LIST_.getDomain());
                            continue;
                        }
                        BufferedAgentPool pool = getBufferedObjectPool(_RCPT_TARGET_LIST_.getDomain());
                        if (log.isDebugEnabled()) {
                            log.debug("regist:" + result);
                        }
                        pool.push(result);
                    }
                    // If the retry overflows again, the outer Throwable handler logs the line to
                    // ErrorSpoolLogger.
                    _DOMAIN_MANAGER_.clear();
                    _RCPT_TARGET_LIST_ = _DOMAIN_MANAGER_.addMultipleRcptElement(_NEXT_SPOOL_, domain);
                }

                if (_RCPT_TARGET_LIST_ == null) { //다음 RCPT 처리
                    if (log.isDebugEnabled()) {
                        log.debug("REGIST DOMAIN CONTINUE:" + _NEXT_SPOOL_);
                    }
                    continue;
                }

                // The pool comes from the overridable getBufferedObjectPool, which here returns
                // the "bulk" pool for the group's domain.
                BufferedAgentPool pool = getBufferedObjectPool(_RCPT_TARGET_LIST_.getDomain());
                if (log.isDebugEnabled()) {
                    log.debug("regist:" + _RCPT_TARGET_LIST_.getResult());
                }
                pool.push(_RCPT_TARGET_LIST_.getResult());
            }
            catch (OutOfMemoryError outError) {
                if (log.isDebugEnabled()) {
                    log.debug("outof memory..!!!!");
                }
                // On OutOfMemoryError the task requests GC, pauses, then hands the line back to
                // SpoolingManager. If that also fails, the line goes to ErrorSpoolLogger; either
                // way the loop continues.
                log.error("OOM error", outError);
                System.gc();
                wait_thread(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);
                try {
                    SpoolingManager.registSpool(_NEXT_SPOOL_);
                }
                catch (Exception e) {
                    log.error("error", e);
                    ErrorSpoolLogger.put(_NEXT_SPOOL_);
                }
            }
            catch (Throwable err) {
                // Any other per-line failure is logged and the line recorded in ErrorSpoolLogger,
                // so one bad line does not stop the run.
                log.error("error", err);
                ErrorSpoolLogger.put(_NEXT_SPOOL_);
            }
        }

        // Drains the groups still pending after the last line, as on overflow; groups with no
        // result are dropped.
        Enumeration myEnum = _DOMAIN_MANAGER_.elements();
        while (myEnum.hasMoreElements()) {
            _RCPT_TARGET_LIST_ = (MultiRcptInfo) myEnum.nextElement();
            String result = null;
            if ( (result = _RCPT_TARGET_LIST_.getResult()) == null) {
                _DOMAIN_MANAGER_.remove(_RCPT_TARGET_LIST_.getDomain());
                continue;
            }
            BufferedAgentPool pool = getBufferedObjectPool(_RCPT_TARGET_LIST_.getDomain());
            if (log.isDebugEnabled()) {
                log.debug("regist:" + result);
            }
            pool.push(result);
        }
        _DOMAIN_MANAGER_.clear();

        if (log.isDebugEnabled()) {
            log.debug("EXEC BufferedAgentPool.flushAll()");
        }
        // Called once, after all pushes, so results buffered in the pools are flushed.
        BufferedAgentPool.flushAll();

        if (log.isDebugEnabled()) {
            log.debug(
                "EXEC execute_ListSend [OK]");
        }
    }

    /**
     * Overloading from SingleBaseSendTask...
     * @param domain
     * @return
     * @throws Exception
     */
    protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
        // Pools are keyed by the "bulk" category plus the domain.
        return BufferedAgentPool.getBufferedObjectPool("bulk", domain);
    }

    /**
     * Waits on this object's monitor, which releases the lock held by execute_ListSend. Any
     * exception, including interruption, is swallowed, so the pause may end early.
     */
    private synchronized void wait_thread(long time) throws InterruptedException {
        try {
            wait(time);
        }
        catch (Exception e) {
        }
    }
}
