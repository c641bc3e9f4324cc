/*
 * Prepares a push campaign's content and recipient spool without sending it. setTaskProperty loads
 * the task's Properties into the inherited fields. execute_ContentLoad builds content through a
 * factory-made ContentPD, registers it, and records its config path with a ${...}-templated update
 * keyed by POST_ID and MSG_TYPE. execute_ListLoad runs a SpoolControlTask on the same properties
 * and keeps its SpoolInfo in mailSpoolInfo. The load steps need the fields set by setTaskProperty,
 * and start and finish only write task state.
 */
package jupiter.auto.send.task;

import java.util.Properties;

import jupiter.common.pool.BufferedAgentPool;

import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsStatement;
import pluto.mail.MailSendingInstanceFactory;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.task.SpoolControlTask;

public class PushCampListMakeTask extends AutoBaseSendTask {

  private static final Logger log = LoggerFactory.getLogger(PushCampListMakeTask.class);

  /**
   * Template shared by all instances and read once at class load; placeholders are filled per
   * call.
   */
  public static String QUERY_UPDATE_CONTENT_CONF = null;

  static {
    try {
      QUERY_UPDATE_CONTENT_CONF = SqlManager.getQuery("COMMON", "QUERY_UPDATE_CONTENT_CONF");
    } catch (Exception e) {
      log.error(e.getMessage());
      // A missing query would make every content load fail, so the JVM is stopped at class load
      // instead.
      System.exit(1);
    }
  }

  public PushCampListMakeTask() throws Exception {
  }

  public void setTaskProperty(Properties prop) {

    this.TASK_PROPERTY = prop;
    this.POST_ID = TASK_PROPERTY.getProperty("POST_ID");
    this.CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");

    this.LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
    // Throws NullPointerException when POST_ID is absent; otherwise, e.g. POST_ID "C7", it yields
    // "C7_real_one_" plus the Cal.getSerialDate() value.
    WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());

    this.setTaskID(POST_ID);
    this.setName(POST_ID + "_PushCampListMakeTask");
    INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
  }

  protected void execute_ContentLoad() throws Exception {

    ContentPD targetContentPD = (ContentPD) MailSendingInstanceFactory.getInstance(TASK_PROPERTY,
        (short) 5);

    targetContentPD.process(TASK_PROPERTY);
    SEND_CONTENT_INFO = targetContentPD.getContentInfo();
    // Must precede the lookup below, which fetches this content again by POST_ID to get its path.
    ContentInfoManager.registContentInfo(SEND_CONTENT_INFO);

    String content_conf = ContentInfoManager.getContentInfo(POST_ID).getContentInfoPath();
    eMsStatement stmt = null;
    eMsConnection emsConnection = null;
    try {
      emsConnection = ConnectionPool.getConnection();
      stmt = emsConnection.createStatement();

      Properties prop = new Properties();
      prop.setProperty("CONTENT_CONF", content_conf);
      prop.setProperty("POST_ID", TASK_PROPERTY.getProperty("POST_ID"));
      // Properties rejects null values, so a missing POST_ID or MSG_TYPE throws. The update
      // then fails the task.
      prop.setProperty("MSG_TYPE", TASK_PROPERTY.getProperty("MSG_TYPE"));
      // Emptied because this inherited buffer keeps text from earlier expansions.
      TMP_STRING_BUFFER.setLength(0);

      // Each ${NAME} in the template is replaced by the matching value: CONTENT_CONF, POST_ID or
      // MSG_TYPE.
      StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_CONTENT_CONF, prop, "${", "}", true, false);
      stmt.executeUpdate(TMP_STRING_BUFFER.toString());
    } catch (Exception e) {
      log.error(getName(), e);
      // Propagated after logging so the task stops rather than building a list for unrecorded
      // content.
      throw e;
    } finally {
      // Statement and connection go back to the pool only when a connection was obtained.
      if (emsConnection != null) {
        emsConnection.recycleStatement(stmt);
        emsConnection.recycle();
      }
    }
  }

  protected void execute_ListLoad() throws Exception {

    SpoolControlTask targetTask = (SpoolControlTask) InstanceFactory.getInstance(TASK_PROPERTY,
        (short) 7);

    targetTask.setTaskProperty(TASK_PROPERTY);
    // The spool task is given this task's mapping header before it runs, and its SpoolInfo ends up
    // in mailSpoolInfo.
    targetTask.setMAPPING_HEADER_INFO(this.MAPPING_HEADER_INFO);
    targetTask.internal_execute();

    mailSpoolInfo = targetTask.getSpoolInfo();
  }

  protected void execute_Startup() throws Exception {
    updateTaskState("41", "10");
  }

  /**
   * Sending is not part of this task, so the send-start update and list send stay empty.
   */
  protected void execute_SendStartUpdate() throws Exception {
  };

  protected void execute_Finish() throws Exception {
    updateTaskState("41", "20");
  }

  protected synchronized void execute_ListSend() throws Exception {
  }

  /**
   * These throw if called, so callers must not need stop checks or agent pools from this task.
   */
  protected boolean execute_StopCheck() {
    throw new RuntimeException("NOT IMPLEMENT METHOD");
  }

  protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
    throw new RuntimeException("NOT IMPLEMENT METHOD");
  }

}
