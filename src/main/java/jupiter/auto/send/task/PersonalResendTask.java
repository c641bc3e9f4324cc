/*
 * Re-sends mail for pending personal resend work rows, one spool at a time. The task is created as
 * an interval Task. On each run execute_initiate sets a work file id and the spool analyzer's
 * limits. execute_ListLoad reads the work rows, keeps the mail channel ones, runs a
 * SpoolControlTask per row, registers each SpoolInfo and collects those that have spool files into
 * spoolInfoList. execute_ListSend then passes each collected spool through the base class send and
 * flushes the agent pools, so the load must run before the send in the same run.
 */
package jupiter.auto.send.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.CommonStepMailSendTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.SpoolControlTask;

public class PersonalResendTask extends CommonStepMailSendTask {

  private static final Logger log = LoggerFactory.getLogger(PersonalResendTask.class);
  /**
   * Filled by execute_ListLoad and drained by execute_ListSend; the load clears it first, so a run
   * only sends the spools that run built.
   */
  public List<Object> spoolInfoList = new ArrayList<Object>();

  protected static String QUERY_SELECT_PERSONAL_RESEND_WORK_INFO = null;
  protected static String QUERY_UPDATE_LIST_STATE_QUERY = null;
  protected static String QUERY_SELECT_LIST_LOAD_QUERY = null;
  protected static String instance_QUERY_TARGET_TABLE_INFO = null;
  protected static String QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO = null;

  static {
    try {
      QUERY_SELECT_PERSONAL_RESEND_WORK_INFO = SqlManager.getQuery("PERSONAL_RESEND",
          "QUERY_SELECT_PERSONAL_RESEND_WORK_INFO");
      QUERY_UPDATE_LIST_STATE_QUERY = SqlManager.getQuery("PERSONAL_RESEND",
          "QUERY_UPDATE_LIST_STATE_QUERY");
      QUERY_SELECT_LIST_LOAD_QUERY = SqlManager.getQuery("PERSONAL_RESEND",
          "QUERY_SELECT_LIST_LOAD_QUERY");
      QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO = SqlManager.getQuery("PERSONAL_RESEND",
          "QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO");
    } catch (Exception e) {
      log.error(e.getMessage());
      // The task cannot work without its queries, so a load failure ends the JVM.
      System.exit(1);
    }
  }

  public PersonalResendTask() throws Exception {
    super(Task.TYPE_INTERVAL, 1l);
    this.setName("PersonalResendTask");
    this.setTaskID("PersonalResendTask");

    if (log.isDebugEnabled()) {
      log.debug("PERSONAL RESEND Instance Create...");
    }
  }

  /**
   * Only logs the settings; a non-Properties argument fails the cast with ClassCastException.
   */
  public static void init(Object tmp) throws Exception {
    Properties prop = (Properties) tmp;
    if (log.isDebugEnabled()) {
      log.debug("PERSONAL RESEND INIT..." + prop.toString());
    }
  }

  /**
   * The given properties are ignored: each database work row supplies the properties for its own
   * spool.
   */
  public void setTaskProperty(Properties prop) {
  };

  public void doErrorProcess(Throwable thr) {
  };

  protected void execute_ListMake() throws Exception {
  };

  protected void execute_ContentLoad() throws Exception {
  };

  public void execute_initiate() throws Exception {

    if (log.isDebugEnabled()) {
      log.info("execute_initiate");
    }
    super.execute_initiate();
    // The id is "personal_resend_" followed by the Cal.getSerialDate() value, set anew on every
    // run after the base initiation.
    WORK_FILE_ID = "personal_resend_".concat(Cal.getSerialDate());
    SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());
    SPOOL_ANALYZER.setStep(0);
  }

  public void release_Resource() {
    if (log.isDebugEnabled()) {
      log.info("release_Resource");
    }
    super.release_Resource();
  }

  /**
   * State updates are no-ops, so calls to updateTaskState on this task record nothing.
   */
  protected void updateTaskState(String __TYPE__, String __STATE__, String __STATE_MSG__) {
  };

  protected void execute_ListLoad() throws Exception {

    this.spoolInfoList.clear();

    SpoolInfo spInfo = null;
    eMsConnection emsConnection = null;
    eMsStatement __EMS_EXEC_STATEMENT__ = null;
    eMsResultSet rs = null;
    Properties prop = null;

    try {
      emsConnection = ConnectionPool.getConnection();
      __EMS_EXEC_STATEMENT__ = emsConnection.createStatement();
      rs = __EMS_EXEC_STATEMENT__.executeQuery(QUERY_SELECT_PERSONAL_RESEND_WORK_INFO);
      // One Properties object is reused for every row, and in the catch it still holds the row
      // being handled when the failure happened.
      prop = new Properties();
      
      while (rs.next()) {
        
        // Cleared per row so columns from the previous row cannot leak into this one.
        prop.clear();
        rs.putToMap(prop, false);
        // the mail channel's work rows only: the SMS and push resend tasks read the same query
        if (!"EM".equals(prop.getProperty("CHANNEL_TYPE"))) continue;
        // The mapping header comes from the spool info registered under the row's POST_ID.
        prop.setProperty("MAPPINGHEADER", SpoolInfoManager.getSpoolInfo(prop.getProperty("POST_ID")).getMappingHeader());

        // Any exception from here on ends the whole loop, so later rows wait for a later run.
        SpoolControlTask targetTask = (SpoolControlTask) InstanceFactory.getInstance(prop, (short) 7);
        targetTask.setTaskProperty(prop);
        targetTask.internal_execute();

        spInfo = targetTask.getSpoolInfo();

        // The key joins ID, "_", the send state and the serial date, e.g. ID "S1" and state "R"
        // give "S1_R" followed directly by the date value.
        SpoolInfoManager.registSpoolInfo(spInfo, spInfo.getID() + "_" + spInfo.getSendState() + Cal.getSerialDate());

        // Spools with no spool files are still registered but never queued for sending.
        if (spInfo.getSpoolFilesInfo() != null && !spInfo.getSpoolFilesInfo().isEmpty()) {
          spoolInfoList.add(spInfo);
        }

        try {
          // Pauses about one second between rows; an interruption only shortens the pause.
          wait_thread(1000);
        } catch (Exception ignore) {
        }
      }
    } catch (Exception e) {
      // The exception is not rethrown: the load returns normally with the spools collected before
      // the failure, after trying to update the failing row's work info.
      log.error(getName(), e);
      try {
        if (__EMS_EXEC_STATEMENT__ != null) {
          // This overload returns the expanded query, filled from the ${...} placeholders with the
          // values of the last row read.
          __EMS_EXEC_STATEMENT__.executeUpdate(StringConvertUtil.ConvertString(
              QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO, prop, "${", "}", false, false));
        } else {
          log.error("__EMS_EXEC_STATEMENT__ is null");
        }
      } catch (Exception ex) {
        // A failure of the update itself is only logged, so the original error is not masked by a
        // second exception.
        log.error(getName(), ex);
      }
    } finally {
      if (rs != null) {
        try {
          // A close failure is ignored so the statement and connection are still released.
          rs.close();
        } catch (Exception ignore) {
        }
      }
      if (__EMS_EXEC_STATEMENT__ != null) {
        __EMS_EXEC_STATEMENT__.close();
      }
      if (emsConnection != null) {
        emsConnection.recycle();
      }
    }

  }

  protected void execute_Startup() throws Exception {
  }

  protected void execute_Finish() throws Exception {
  }

  protected synchronized void execute_ListSend() throws Exception {

    if (spoolInfoList == null) {
      log.info(" No Real Data.... So Skip ");
    } else {
      Iterator<Object> it = spoolInfoList.iterator();

      while (it.hasNext()) {
        // The base class send runs once per collected spool, with mailSpoolInfo set to that spool
        // first.
        mailSpoolInfo = (SpoolInfo) it.next();
        super.execute_ListSend();
        
        // Legal because the method is synchronized; an interruption here propagates and stops the
        // remaining spools.
        wait(100);
      }
    }

    // Runs after all spools, and also when none were collected.
    BufferedAgentPool.flushAll();
  }

  protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
    // All pools for this task are looked up under the "single" key plus the domain.
    return BufferedAgentPool.getBufferedObjectPool("single", domain);
  }

  /**
   * Synchronized because Object.wait needs this object's monitor; any exception, interruption
   * included, is swallowed so the row loop keeps going.
   */
  private synchronized void wait_thread(long time) throws InterruptedException {
    try {
      this.wait(time);
    } catch (Exception ignore) {
    }
  }

}
