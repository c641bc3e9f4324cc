/*
 * Prepares a real SMS campaign for sending in two steps. execute_ContentLoad builds content
 * through a factory-made producer, registers it, and stores its content configuration path in the
 * database. execute_ListLoad then runs a spool control task that turns the target list into spool
 * files and keeps their spool info in mailSpoolInfo. setTaskProperty must run first, because both
 * steps read TASK_PROPERTY and POST_ID. Startup and finish write task state codes through the
 * inherited updateTaskState.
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

/**
 * SMS처리에서 사용하게 되는 Task클래스
 */
public class SmsCampListMakeTask extends AutoBaseSendTask {

    private static final Logger log = LoggerFactory.getLogger(SmsCampListMakeTask.class);

    /**
     * QUERY : CONTENT_CONF 정보를 UPDATE하기 위한 쿼리변수
     */
    public static String QUERY_UPDATE_CONTENT_CONF = null;

    static {
        // Read once when the class loads; any failure logs the message and exits the whole JVM.
        try {
            QUERY_UPDATE_CONTENT_CONF = SqlManager.getQuery("COMMON", "QUERY_UPDATE_CONTENT_CONF");
        } catch (Exception ex) {
            log.error(ex.getMessage());
            System.exit(1);
        }
    }

    /**
     * 생성자
     */
    public SmsCampListMakeTask() throws Exception {
        super();
    }

    /**
     * 태스크인자인 prop정보를 설정하는 메소드
     *
     * @param prop
     *            BASE태스크처리에 필요한 태스크 수행정보가 담긴 Properties변수
     */
    public void setTaskProperty(Properties prop) {
        TASK_PROPERTY = prop;
        POST_ID = TASK_PROPERTY.getProperty("POST_ID");
        CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
        LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
        // The work file ID joins POST_ID, the text _real_one_ and Cal's serial date, so POST_ID
        // P100 gives P100_real_one_ followed by that date. POST_ID must be present, or concat
        // throws a NullPointerException.
        WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());
        setTaskID(POST_ID);
        setName(POST_ID + "_SmsCampListMakeTask");

        // 태스크 상태 업데이트문 생성
        INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
    }

    /**
     * ListMake 단계에서 수행되는 메소드로 콘텐츠요소를 각각의 CONTENT REPS를 이용해서 생성하는 메소드
     *
     */
    @SuppressWarnings({"unchecked"})
    protected void execute_ContentLoad() throws Exception {
        // The factory picks the content producer from the task properties with selector 5; process
        // runs before getContentInfo reads its result.
        ContentPD targetContentPD = (ContentPD) MailSendingInstanceFactory
                .getInstance(TASK_PROPERTY, (short) 5);
        targetContentPD.process(TASK_PROPERTY);

        // set content information
        SEND_CONTENT_INFO = targetContentPD.getContentInfo();

        // Registration must come before the lookup below, which reads the content info back by
        // POST_ID to get its configuration path.
        ContentInfoManager.registContentInfo(SEND_CONTENT_INFO);

        // update content_conf
        String content_conf = ContentInfoManager.getContentInfo(POST_ID).getContentInfoPath();

        eMsStatement stmt = null;
        eMsConnection emsConnection = null;

        try {
            emsConnection = ConnectionPool.getConnection();
            stmt = emsConnection.createStatement();
            Properties prop = new Properties();
            // Properties rejects null values, so POST_ID and MSG_TYPE must be in TASK_PROPERTY, or
            // setProperty throws a NullPointerException.
            prop.setProperty("CONTENT_CONF", content_conf);
            prop.setProperty("POST_ID", TASK_PROPERTY.getProperty("POST_ID"));
            prop.setProperty("MSG_TYPE", TASK_PROPERTY.getProperty("MSG_TYPE"));

            // TMP_STRING_BUFFER is an inherited shared buffer; clearing it first keeps text from
            // an earlier use out of the query.
            TMP_STRING_BUFFER.setLength(0);

            // Fills the ${...} placeholders of the update query from prop, so ${POST_ID} becomes
            // this task's POST_ID.
            StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_CONTENT_CONF, prop, "${", "}", true, false);

            stmt.executeUpdate(TMP_STRING_BUFFER.toString());
        } catch (Exception ex) {
            // Logged under the task name and rethrown, so the caller sees the content load fail.
            log.error(getName(), ex);
            throw ex;
        } finally {
            // The connection stays null if getConnection failed; statement and connection go back
            // to the pool only when one was obtained.
            if (emsConnection != null) {
                emsConnection.recycleStatement(stmt);
                emsConnection.recycle();
            }
        }
    }

    /**
     * ListLoad 단계에서 수행되는 메소드로 SPOOL CONTROL TASK를 수행하고 해당 SPOOL 정보를 가져오는 메소드
     *
     */
    @SuppressWarnings({"unchecked"})
    protected void execute_ListLoad() throws Exception {
        // The spool control task comes from the factory with selector 7 and gets the same
        // properties and header mapping before internal_execute builds the spool.
        SpoolControlTask targetTask = (SpoolControlTask) InstanceFactory
                .getInstance(TASK_PROPERTY, (short) 7);
        targetTask.setTaskProperty(TASK_PROPERTY);
        targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);
        targetTask.internal_execute();

        // spool list
        mailSpoolInfo = targetTask.getSpoolInfo();
    }

    /**
     * 태스크시작시 수행되는 메소드
     */
    protected void execute_Startup() throws Exception {
        // Writes state codes 41 and 10 at start; execute_Finish writes 41 and 20.
        updateTaskState("41", "10");
    }

    protected void execute_SendStartUpdate() throws Exception {
    }

    /**
     * 태스크종료시 수행되는 메소드
     */
    protected void execute_Finish() throws Exception {
        updateTaskState("41", "20");
    }

    protected boolean execute_StopCheck() {
        throw new RuntimeException("NOT IMPLEMENT METHOD");
    }

    protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
        throw new RuntimeException("NOT IMPLEMENT METHOD");
    }

    protected synchronized void execute_ListSend() throws Exception {
    }

}
