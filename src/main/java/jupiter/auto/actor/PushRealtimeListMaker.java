/*
 * Builds the send list for a realtime push schedule by finding or creating the schedule row it
 * belongs to, then handing off to the base list maker. The SQL is loaded once into static fields,
 * and each statement is a template whose ${KEY} placeholders are filled from a Properties map
 * before it runs. execute_DBInsertProcess first looks for an existing realtime schedule. If there
 * is none, it numbers and inserts a new one through MaxSeqDataSet and reloads its base info into
 * SCHEDULE_INFO. It then registers content info for the POST_ID if none is held, closes its
 * connection and calls the superclass insert.
 */
package jupiter.auto.actor;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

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
import pluto.log.Composer;
import pluto.mail.MailSendingInstanceFactory;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.parser.SpoolHashParser;

public class PushRealtimeListMaker extends BasicListMaker {
    private static final Logger log = LoggerFactory.getLogger(PushRealtimeListMaker.class);
    public static String QUERY_SELECT_REALTIME_LAST_SCHEDULE = null;
    /**
     * Holds an ordered list of templates run one after another by MaxSeqDataSet, and each must
     * return a row.
     */
    public static List QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO = null;
    public static String QUERY_INSERT_REALTIME_SCHEDULE = null;
    public static String QUERY_UPDATE_QUERY_STATUS_REALTIME = null;
    public static String QUERY_SELECT_BASE_SCHEDULE_INFO = null;

    /**
     * A per-instance monitor, so it serializes the base-info select only among threads using this
     * same maker.
     */
    Object lock = new Object();

    static {
        // If any lookup fails the JVM exits with status 1, so the process never goes on with these
        // queries left null.
        try {
            QUERY_SELECT_REALTIME_LAST_SCHEDULE = SqlManager.getQuery("COMMON", "QUERY_SELECT_REALTIME_LAST_SCHEDULE");
            QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO = SqlManager.getMultiQuery("COMMON", "QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO");
            QUERY_INSERT_REALTIME_SCHEDULE = SqlManager.getQuery("COMMON", "QUERY_INSERT_REALTIME_SCHEDULE");
            QUERY_UPDATE_QUERY_STATUS_REALTIME = SqlManager.getQuery("COMMON", "QUERY_UPDATE_QUERY_STATUS_REALTIME");
            QUERY_SELECT_BASE_SCHEDULE_INFO = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_SCHEDULE_INFO");
        } catch (Exception e) {
            log.error("query init error", e);
            System.exit(1);
        }
    }

    // Content Maker Class Name
    protected static String CONTENT_MAKER_CLASS_NAME = null;

    /**
     * The argument must be a Properties or the cast throws ClassCastException, and make.class is
     * null when the property is absent.
     */
    public static void init(Object tmp) throws Exception {
        Properties prop = (Properties) tmp;
        CONTENT_MAKER_CLASS_NAME = prop.getProperty("make.class");
    }

    public PushRealtimeListMaker() throws Exception {
        super();

    }

    @Override
    protected void inner_init(Properties prop) throws Exception {

        // Keeps the caller's Properties object itself rather than a copy, so later setProperty
        // calls on SCHEDULE_INFO are visible to whoever passed it in.
        SCHEDULE_INFO = prop;

        composer = Composer.getComposerInstance();
        AUTO_KEY_VALUE_PARSER = new SpoolHashParser("|");

        // For example, MSG_TYPE "A", MSG_TYPE_SEQ "3" and CHANNEL_TYPE "P" give POST_ID "A_3_P"
        // and thread name "A_3_P_RealtimeListMaker".
        POST_ID = SCHEDULE_INFO.getProperty("MSG_TYPE") + "_" + SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ") + "_" + SCHEDULE_INFO.getProperty("CHANNEL_TYPE");
        SCHEDULE_INFO.setProperty("LUNARDAY", Cal.getLunarDate());
        this.setName(POST_ID + "_RealtimeListMaker");
        WORK_FILE_ID = POST_ID + "_realtime_" + Cal.getSerialDate();
        // Cleared here so that they are only set by execute_DBInsertProcess.
        WORKDAY = null;
        SEQNO = null;
    }

    /**
     * Static synchronized, so numbering and inserting a schedule is serialized across all
     * instances in the JVM. It seeds a fresh map with four keys, and the first row of each info
     * query is merged into it via putToMap. The insert template is then filled from the merged
     * map. The result is WORKDAY and SEQNO joined by an underscore, e.g. "W1" and "7" give "W1_7",
     * and a missing key contributes an empty part.
     */
    private static synchronized String MaxSeqDataSet(String map_header, String msg_type, String msg_type_seq, String channel_code) throws Exception {
        eMsConnection connection = null;
        eMsStatement statement = null;
        eMsResultSet resultSet = null;

        Properties prop = new Properties();

        prop.setProperty("MAPPINGHEADER", map_header);
        prop.setProperty("MSG_TYPE", msg_type);
        prop.setProperty("MSG_TYPE_SEQ", msg_type_seq);
        prop.setProperty("CHANNEL_TYPE", channel_code);

        try {
            connection = ConnectionPool.getConnection();
            statement = connection.createStatement();

            // 0. 기본 스케줄 판독
            StringBuffer buffer = new StringBuffer();

            synchronized (QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO) {
                Iterator iter = QUERY_SELECT_REALTIME_INSERT_SCHEDULE_INFO.iterator();

                while (iter.hasNext()) {
                    String query = (String) iter.next();
                    // The buffer is reused, so it is emptied before each template is expanded.
                    buffer.setLength(0);
                    StringConvertUtil.ConvertString(buffer, query, prop, "${", "}", true, false);
                    resultSet = statement.executeQuery(buffer.toString());
                    if (resultSet.next()) {
                        resultSet.putToMap(prop, false);
                    } else {
                        // A query with no row aborts before anything is inserted, and the finally
                        // block still releases the statement and connection.
                        throw new RuntimeException("INFO RESULT SET SELECT FAIL");
                    }
                    if (resultSet != null) {
                        resultSet.close();
                    }
                }
            }

            buffer.setLength(0);
            StringConvertUtil.ConvertString(buffer, QUERY_INSERT_REALTIME_SCHEDULE, prop, "${", "}", true, false);

            if (log.isDebugEnabled()) {
                log.debug("REALTIME SCHEDULE CREATE QUERY {}", buffer.toString());
            }

            int count = statement.executeUpdate(buffer.toString());

            // An insert that affects zero rows is treated as a failure rather than as success.
            if (count < 1) {
                throw new RuntimeException("SCHEDULE INSERT FAIL");
            }
            return prop.getProperty("WORKDAY", "") + "_" + prop.getProperty("SEQNO", "");
        } catch (Exception e) {
            log.error("Max Seq error", e);
            throw e;
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (statement != null) {
                statement.close();
            }
            if (connection != null) {
                connection.recycle();
            }
        }
    }

    @Override
    protected synchronized void execute_DBInsertProcess() throws Exception {

        eMsStatement statement = null;
        eMsResultSet resultSet = null;

        StringBuffer buffer = new StringBuffer(1024);
        eMsConnection connection = null;

        // WORK_ID is put into the map before any template is expanded so that queries can
        // reference it.
        String workId = Cal.getSerialDate();
        SCHEDULE_INFO.setProperty("WORK_ID", workId);

        try {
            connection = ConnectionPool.getConnection();
            statement = connection.createStatement();

            buffer.setLength(0);

            // 첫번째 query return 값이 없으면 map_header 채번 및 를 위해서 제작된 query
            StringConvertUtil.ConvertString(buffer, QUERY_SELECT_REALTIME_LAST_SCHEDULE, SCHEDULE_INFO, "${", "}",
                    true, false);

            resultSet = statement.executeQuery(buffer.toString());

            // If an existing realtime schedule row is found, its columns fill SCHEDULE_INFO and
            // the numbering branch is skipped entirely.
            if (resultSet.next()) {
                resultSet.putToMap(SCHEDULE_INFO, false);
            } else {
                if (resultSet != null) {
                    resultSet.close();
                }

                // Defaults to "" because Properties.setProperty throws NullPointerException on a
                // null value inside MaxSeqDataSet.
                String map_header = SCHEDULE_INFO.getProperty("MAPPINGHEADER", "");
                String key_value = "";

                // WORKDAY, SEQNO 채번
                key_value = MaxSeqDataSet(map_header, SCHEDULE_INFO.getProperty("MSG_TYPE"),
                        SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ"), SCHEDULE_INFO.getProperty("CHANNEL_TYPE"));

                // Splits the joined key back apart, e.g. "W1_7" becomes WORKDAY "W1" and SEQNO
                // "7".
                String map_info[] = key_value.split("\\_");

                SCHEDULE_INFO.setProperty("WORKDAY", map_info[0]);
                SCHEDULE_INFO.setProperty("SEQNO", map_info[1]);
                // In this branch the POST_ID property becomes WORKDAY_SEQNO. In the found-row
                // branch it keeps whatever value SCHEDULE_INFO already holds after the merge.
                SCHEDULE_INFO.setProperty("POST_ID", map_info[0] + "_" + map_info[1]);

                buffer.setLength(0);

                // SCHEDULE_INFO 확보
                synchronized (lock) {

                    StringConvertUtil.ConvertString(buffer, QUERY_SELECT_BASE_SCHEDULE_INFO,
                            SCHEDULE_INFO, "${", "}", true, false);

                    // Runs with the freshly numbered WORKDAY and SEQNO now in SCHEDULE_INFO, so it
                    // reads back the row just inserted.
                    resultSet = statement.executeQuery(buffer.toString());

                    if (resultSet.next()) {
                        resultSet.putToMap(SCHEDULE_INFO, false);
                    } else {
                        throw new RuntimeException("INFO RESULT SET SELECT FAIL");
                    }
                    if (resultSet != null) {
                        resultSet.close();
                    }

                }
            }

            // Copied into the fields for use by the superclass processing that follows.
            WORKDAY = SCHEDULE_INFO.getProperty("WORKDAY");
            SEQNO = SCHEDULE_INFO.getProperty("SEQNO");

            if (log.isDebugEnabled()) {
                log.debug("REALTIME FINAL SCHEDULE_INFO {}", SCHEDULE_INFO.toString());
            }

            // Content is produced and registered only when ContentInfoManager has nothing for this
            // POST_ID, so later runs for the same post reuse it.
            if (!ContentInfoManager.checkContentInfo(SCHEDULE_INFO.getProperty("POST_ID"))) {

                if (log.isDebugEnabled()) {
                    log.debug("CONTENT INFO MAKE PROPERTIES=>{}", SCHEDULE_INFO.toString());
                }

                ContentPD contentPd = (ContentPD) MailSendingInstanceFactory.getInstance(SCHEDULE_INFO, (short) 5);

                contentPd.process(SCHEDULE_INFO);

                ContentInfo contentInfo = contentPd.getContentInfo();

                ContentInfoManager.registContentInfo(contentInfo);
            }

        } catch (Exception e) {
            log.error(getName(), e);
            throw e;
        } finally {
            if (connection != null) {
                // The statement is handed back through the connection rather than closed directly
                // before the connection is recycled.
                connection.recycleStatement(statement);
                connection.recycle();
            }
        }

        // Reached only when nothing above threw, and after this method's connection has already
        // been released.
        super.execute_DBInsertProcess();
    }

    /**
     * Builds its own map holding just four keys, so the template can reference only MSG_TYPE,
     * MSG_TYPE_SEQ, QUERY_SEQ and QUERY_TYPE. Errors are logged and swallowed so the caller
     * continues.
     */
    protected void updateQueryStatus(String querySeq, String queryType) {
        if (log.isDebugEnabled()) {
            log.debug("updateQueryStatus =>" + SCHEDULE_INFO.toString());
        }

        eMsConnection connection = null;
        eMsStatement statement = null;
        StringBuffer buffer = new StringBuffer(512);
        Properties prop = new Properties();

        try {
            prop.setProperty("MSG_TYPE", SCHEDULE_INFO.getProperty("MSG_TYPE", ""));
            prop.setProperty("MSG_TYPE_SEQ", SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ", ""));
            prop.setProperty("QUERY_SEQ", querySeq);
            prop.setProperty("QUERY_TYPE", queryType);

            connection = ConnectionPool.getConnection();
            statement = connection.createStatement();

            buffer.setLength(0);
            StringConvertUtil.ConvertString(buffer, QUERY_UPDATE_QUERY_STATUS_REALTIME, prop, "${", "}", true, false);

            if (log.isDebugEnabled()) {
                log.debug("QUERY_STATUS =>" + buffer.toString());
            }

            statement.executeUpdate(buffer.toString());

        } catch (Exception ignore) {
            log.error(getName(), ignore);
            log.error("{} SKIP.....", getName());
        } finally {
            if (connection != null) {
                connection.recycleStatement(statement);
                connection.recycle();
            }
        }
    }

    /**
     * Left empty, so this maker records no task state.
     */
    @Override
    protected void updateTaskState(String state) throws Exception {
    }

    /**
     * Left empty, so no previously built list is removed.
     */
    @Override
    protected void deleteCurrentList() throws Exception {
    }

}
