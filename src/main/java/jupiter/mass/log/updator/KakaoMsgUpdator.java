/*
 * Reads message result rows from a secondary database, sorts each usable row by its SEND_TYPE into
 * per-list-table groups, and counts rows per POST_ID in a schedule summary. It then passes each
 * list-table group to KakaoSwitchUpdator and writes each post's count back to the primary
 * database. The scheduler drives the lifecycle in order: setTaskProperty stores the options, and
 * execute_initiate opens one connection to each database. After that, execute reads, groups and
 * dispatches the rows, and release_Resource closes every handle. The grouping maps are instance
 * fields that execute fills and then hands to listUpdate and updateSummary.
 */
package jupiter.mass.log.updator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

public class KakaoMsgUpdator extends Task {
    private static final Logger log = LoggerFactory.getLogger(KakaoMsgUpdator.class);

    /**
     * Static, so the static block fills these secondary-database settings once and every instance
     * shares them.
     */
    private static ConnectInfo otherConnectInfo = new ConnectInfo();
    //카카오 db에서 업데이트 대상 메시지 리스트를 가져오는 쿼리
    private static String querySelectTargetList = null;
    //자동 스케줄 업데이트 쿼리
    private static String queryAutoUpdateScheduleInfo = null;
    //캠페인 스케줄 업데이트 쿼리
    private static String queryCampUpdateScheduleInfo = null;

    //Message Type
    private static final String _MASS_ = "MASS";
    private static final String _AUTO_ = "AUTO";
    private static final String _TEST_ = "TEST";

    /**
     * Primary pool connection, used only for the schedule summary updates.
     */
    private eMsConnection oriCon = null;
    /**
     * Connection built from otherConnectInfo; the target select runs on it.
     */
    private eMsConnection moduleCon = null;
    private eMsResultSet rsSelect = null;
    private eMsPreparedStatement psSelect = null;
    private eMsStatement psSchdUpdate = null;

    private boolean isOtherDb = false;
    private Properties taskProp = null;
    /**
     * Static, so each call to setTaskProperty overwrites the value for every instance; it is
     * handed to each KakaoSwitchUpdator as its commit interval.
     */
    private static int commitInterval = 1000;
    /**
     * Keyed by the row's LIST_TABLE value, so rows bound for the same table are updated together.
     */
    private Map<String, List<Properties>> autoListTarget = new HashMap<>();
    private Map<String, List<Properties>> campListTarget = new HashMap<>();
    private List<Properties> updateModuleTarget = new ArrayList<Properties>();
    /**
     * Keyed by the full, unsplit POST_ID, so each distinct post gets one bean whose counter grows
     * once per accepted row.
     */
    private Map<String, ScheduleTblBean> autoSchdSummary = new HashMap<>();
    private Map<String, ScheduleTblBean> campSchdSummary = new HashMap<>();

    static {
        // The three queries are loaded once at class load from the SWITCHED_UPDATE section.
        querySelectTargetList = SqlManager.getQuery("SWITCHED_UPDATE", "QUERY_SELECT_TARGET_LIST");
        queryAutoUpdateScheduleInfo = SqlManager.getQuery("SWITCHED_UPDATE", "QUERY_UPDATE_AUTO_SCHEDULE_INFO");
        queryCampUpdateScheduleInfo = SqlManager.getQuery("SWITCHED_UPDATE", "QUERY_UPDATE_CAMP_SCHEDULE_INFO");

        //카카오 db 연결 설정
        otherConnectInfo.setDRIVER(eMsSystem.getProperty("kakao.db.driver"));
        otherConnectInfo.setDB_URL(eMsSystem.getProperty("kakao.db.url"));
        otherConnectInfo.setDB_UID(eMsSystem.getProperty("kakao.db.id"));
        otherConnectInfo.setDB_PASS(eMsSystem.getProperty("kakao.db.pass"));
        otherConnectInfo.setDB_INIT_QUERY(eMsSystem.getProperty("kakao.db.init"));
        otherConnectInfo.setDB_BASE_CHARSET(eMsSystem.getProperty("kakao.db.base.charset"));
        otherConnectInfo.setDB_OUT_CHARSET(eMsSystem.getProperty("kakao.db.out.charset"));
        otherConnectInfo.setDB_IN_CHARSET(eMsSystem.getProperty("kakao.db.in.charset"));
    }

    @Override
    public void setTaskProperty(Properties prop) {
        this.taskProp = prop;
        String currentTime = Cal.getSerialDate();
        // The serial date in the name sets each run apart in the START and END log lines.
        this.setName("KakaoMsgUpdator_at_" + currentTime);
        this.setTaskID("KakaoMsgUpdator");
        this.isOtherDb = Boolean.parseBoolean(taskProp.getProperty("use.other.db", "false"));
        // Integer.parseInt throws NumberFormatException when the property is not numeric, and the
        // default 1000 applies only when the property is missing.
        commitInterval = Integer.parseInt(taskProp.getProperty("commitInterval", "1000"));
    }

    @Override
    public void execute_initiate() throws Exception {
        log.info("{}... START", getName());

        oriCon = ConnectionPool.getConnection();
        moduleCon = ConnectionPool.getConnection(otherConnectInfo);
        psSelect = moduleCon.prepareStatement(querySelectTargetList, "${", "}");
        // A plain Statement is used because updateSummary builds each update as a complete SQL
        // string.
        psSchdUpdate = oriCon.createStatement();
    }

    @Override
    public void execute() throws Exception {
        rsSelect = psSelect.executeQuery(taskProp);
        while (rsSelect.next()) {
            Properties result = new Properties();
            eMsPreparedStatement psListUpdate = null;
            try {
                rsSelect.putToMap(result, false);
                log.debug("Target List Info: {}", result);
                String sendType = result.getProperty("SEND_TYPE", "").trim();
                String postId = result.getProperty("POST_ID", "");
                String memberId = result.getProperty("MEMBER_ID", "");
                String listTable = result.getProperty("LIST_TABLE", "");

                // A row missing any of these four fields is skipped without logging.
                if (postId.isEmpty()) {
                    continue;
                }
                if (memberId.isEmpty()) {
                    continue;
                }
                if (sendType.isEmpty()) {
                    continue;
                }

                if (listTable.isEmpty()) {
                    continue;
                }

                if (sendType.equals(_AUTO_)) { //AUTO MSG
                    // lastIndexOf > 0 requires an underscore that is not the first character; only
                    // the first two pieces are kept, so "A_12" yields WORKDAY "A" and SEQNO "12",
                    // and "A_12_9" yields the same.
                    if (postId.lastIndexOf("_") > 0) { //WORKDAY_SEQNO
                        result.setProperty("WORKDAY", postId.split("_")[0]);
                        result.setProperty("SEQNO", postId.split("_")[1]);
                    } else {
                        log.error("[ERROR] The postId format is incorrect : {}", postId);
                        continue;
                    }

                    // MEMBER_ID is overwritten with its first piece. A malformed member id is
                    // logged, and its row is neither grouped nor counted.
                    if (memberId.lastIndexOf("_") > 0) { //MEMBER_ID_MEMBER_ID_SEQ
                        result.setProperty("MEMBER_ID", memberId.split("_")[0]);
                        result.setProperty("MEMBER_ID_SEQ", memberId.split("_")[1]);

                        List<Properties> autoTarget = autoListTarget.get(listTable);
                        if (autoTarget == null) {
                            autoTarget = new ArrayList<>();
                            autoListTarget.put(listTable, autoTarget);
                        }
                        autoTarget.add(result);

                        // Counted under the original postId, not the split WORKDAY and SEQNO
                        // values.
                        ScheduleTblBean autoBean = autoSchdSummary.get(postId);
                        if (autoBean == null) {
                            autoBean = new ScheduleTblBean(postId);
                            autoSchdSummary.put(postId, autoBean);
                        }
                        autoBean.addSwitchedCnt();
                    } else {
                        log.error("[ERROR] The memberId format is incorrect. : {}", memberId);
                    }

                } else if (sendType.equals(_MASS_)) { //CAMP MSG
                    // MASS rows are grouped as read; neither postId nor memberId is split.
                    List<Properties> campTarget = campListTarget.get(listTable);
                    if (campTarget == null) {
                        campTarget = new ArrayList<>();
                        campListTarget.put(listTable, campTarget);
                    }
                    campTarget.add(result);

                    ScheduleTblBean campBean = campSchdSummary.get(postId);
                    if (campBean == null) {
                        campBean = new ScheduleTblBean(postId);
                        campSchdSummary.put(postId, campBean);
                    }
                    campBean.addSwitchedCnt();
                } else if (sendType.equals(_TEST_)) {
                    // TEST rows are dropped silently.
                    continue;
                } else {
                    // Any other send type is logged at info and ignored.
                    log.info("[PASS] Msg Result is not updated. {}", result);
                }

            } catch (Exception e) {
                // The failure is logged and the loop moves on to the next row, so one bad row does
                // not stop the batch.
                log.error("[ERROR] Msg Result process.", e);
            } finally {
                if (psListUpdate != null) {
                    psListUpdate.close();
                }
            }
        }

        //리스트 테이블 업데이트
        if (!autoListTarget.isEmpty()) listUpdate(_AUTO_, autoListTarget);
        // All list tables are updated, AUTO before MASS, before any schedule summary is written.
        if (!campListTarget.isEmpty()) listUpdate(_MASS_, campListTarget);

        //스케줄 업데이트
        if (!autoSchdSummary.isEmpty()) updateSummary(_AUTO_, autoSchdSummary);
        // Each summary runs only when its map has collected at least one post.
        if (!campSchdSummary.isEmpty()) updateSummary(_MASS_, campSchdSummary);
    }

    @Override
    public void execute_initiateError(Throwable thw) {
        log.error("execute_initiateError()...", thw);
    }

    @Override
    public void release_Resource() {
        // Closing runs in the reverse order of opening: result set, statements, then both
        // connections.
        if (rsSelect != null) {
            rsSelect.close();
        }
        if (psSelect != null) {
            psSelect.close();
        }
        if (psSchdUpdate != null) {
            psSchdUpdate.close();
        }
        if (moduleCon != null) {
            moduleCon.close();
        }
        if (oriCon != null) {
            oriCon.close();
        }

        log.info("{}... END", getName());
    }

    /**
     * For each post, updateSummary picks the AUTO or campaign update query and fills its ${...}
     * placeholders from the bean's getElement(type) values. It runs the result on the primary
     * connection, and an exception ends the loop for every remaining post.
     */
    private void updateSummary(String type, Map<String, ScheduleTblBean> schdMap) {
        StringBuffer buff = new StringBuffer(512);
        try {
            for (Map.Entry<String, ScheduleTblBean> target : schdMap.entrySet()) {
                // The buffer is reused, so it must be emptied first or each query would be
                // appended to the last.
                buff.setLength(0);
                ScheduleTblBean stBean = target.getValue();
                log.debug("{} summary stBean data: {}", getName(), stBean.toString());
                String targetQuery;
                if (type.equals(_AUTO_)) {
                    targetQuery = queryAutoUpdateScheduleInfo;
                } else {
                    targetQuery = queryCampUpdateScheduleInfo;
                }
                StringConvertUtil.ConvertString(buff, targetQuery, stBean.getElement(type), "${", "}", true, false);

                // An update that touches no rows is only logged at debug, and processing continues
                // with the next post.
                if (psSchdUpdate.executeUpdate(buff.toString()) < 1) {
                    log.debug("{} schedule summary fail: {}", getName(), stBean.getName());
                }
            }
        } catch (Exception e) {
            log.error("ERROR schdSummary... ", e);
        }
    }

    /**
     * Each list table gets its own KakaoSwitchUpdator, which is initialised with commitInterval,
     * updates the table, then runs moduleUpdate on the same rows and is released. The try wraps
     * the whole loop, so an exception skips every remaining table.
     */
    private void listUpdate(String type, Map<String, List<Properties>> targetList) {
        StringBuffer buff = new StringBuffer(512);
        log.info("Taget Type is {}", type);

        try {
            for (Map.Entry<String, List<Properties>> target : targetList.entrySet()) {
                buff.setLength(0);
                String listTable = target.getKey();
                List<Properties> targetListData = target.getValue();

                log.debug("{} updateTarget List table data: {}, {}", getName(), targetListData, listTable);

                KakaoSwitchUpdator switchUpdator = new KakaoSwitchUpdator();
                switchUpdator.init(commitInterval);
                switchUpdator.update(targetListData, listTable, type);
                switchUpdator.moduleUpdate(targetListData);
                switchUpdator.release();
            }
        } catch (Exception e) {
            log.error("ERROR UpdateError... ", e);
        }
    }

    /**
     * The placeholder token is built as start + mapping + end and each of its occurrences is
     * replaced; for example "a=${X}" with mapping "X" and value "1" gives "a=1". A null mapping or
     * source returns source unchanged.
     */
    protected String ppsParseSQL(String source, String mapping, String value, String start, String end) {

        if ((mapping != null) && (source != null)) {
            return replace_target(source, start + mapping + end, value);
        }
        return source;
    }

    /**
     * Returns null when any argument is null. Otherwise it replaces every occurrence of from,
     * scanning left to right.
     */
    public static String replace_target(String target, String from, String to) {
        if ((target == null) || (from == null) || (to == null)) {
            return null;
        }
        int idx1 = 0;
        int idx2 = 0;

        while ((idx2 = target.indexOf(from, idx1)) != -1) {
            target = target.substring(0, idx2) + to
                    + target.substring(idx2 + from.length());
            // The scan resumes after the inserted text, so a replacement that contains from is not
            // replaced again. For example "aXbX" with X→YY first gives "aYYbX" with idx1 3, then
            // "aYYbYY" with idx1 6, and stops.
            idx1 = idx2 + to.length();
        }
        return target;
    }
}
