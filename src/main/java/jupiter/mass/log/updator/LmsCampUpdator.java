/*
 * Copies LMS delivery results from the module database (TARGET_CONNECTION) into the TMS database
 * (SOURCE_CONNECTION) as an interval task. Each run, execute opens both connections and their
 * statements in execute_init, then execute_main reads which list tables are current and calls
 * update_process for each one. update_process reads the result rows and writes each one either as
 * a personal result (MEMBER_ID carrying "^") or as a mass result, then updates that row's flag in
 * the module list table. It also tallies per-POST_ID counts in the static CAMP_SCHEDULE_PPT map,
 * and those counts drive the schedule summary update. release_Resource closes the statements and
 * recycles both connections.
 */
package jupiter.mass.log.updator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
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

/**
 * LMS 발송결과 업데이터.
 *
 */
public class LmsCampUpdator extends Task{

    private static final Logger log = LoggerFactory.getLogger(LmsCampUpdator.class);

    /**
     * 발송 리스트 테이블 정보를 가져오는 쿼리
     */
    private String QUERY_SELECT_TARGET_SMS_LIST_TABLE = null;
    /**
     * 리스트 테이블 정보로 발송결과를 가져오는 쿼리
     */
    private String QUERY_TARGET_SMS_RESULT_QUERY = null;
    /**
     * 발송 결과를 업데이트하는 쿼리
     */
    private String QUERY_UPDATE_MASS_RESULT_QUERY = null;
    /**
     * 리스트 테이블에 결과 업데이트 여부를 업데이트 하는 쿼리
     */
    private String QUERY_UPDATE_SMS_TRAN_FLAG_QUERY = null;
    /**
     * 캠페인 스케쥴 업데이트 쿼리
     */
    private String QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = null;
    /**
     * 개인화 발송 업데이트 쿼리
     */
    private String QUERY_UPDATE_RESULT = null;

    /**
     * Source Connection
     */
    private eMsConnection SOURCE_CONNECTION = null;
    /**
     * Target Connection
     */
    private eMsConnection TARGET_CONNECTION = null;

    /**
     * Target Connection Info
     */
    private static ConnectInfo TARGET_CONNECT_INFO = null;

    /**
     * TMS DB 조회 Statement
     */
    private eMsStatement TMS_SMS_SELECT_STMT = null;
    /**
     * TMS DB 발송 결과 업데이트 Statement
     */
    private eMsStatement TMS_SMS_UPDATE_STMT = null;
    /**
     * 모듈 DB 조회 Statement
     */
    private eMsStatement MODULE_SMS_SELECT_STMT = null;
    /**
     * 모듈 리스트 테이블 업데이트 Statement
     */
    private eMsPreparedStatement MODULE_SMS_UPDATE_PSTMT = null;
    /**
     * 스케쥴 추출 Map 객체
     */
    private static Hashtable CAMP_SCHEDULE_PPT = null;

    static{
        // Connection settings for the module database are read from the sms.db.* system properties
        // once, at class load, and every instance shares them through the static
        // TARGET_CONNECT_INFO.
        TARGET_CONNECT_INFO = new ConnectInfo();
        TARGET_CONNECT_INFO.setDRIVER(eMsSystem.getProperty("sms.db.driver"));
        TARGET_CONNECT_INFO.setDB_URL(eMsSystem.getProperty("sms.db.url"));
        TARGET_CONNECT_INFO.setDB_UID(eMsSystem.getProperty("sms.db.id"));
        TARGET_CONNECT_INFO.setDB_PASS(eMsSystem.getProperty("sms.db.pass"));
        TARGET_CONNECT_INFO.setDB_INIT_QUERY(eMsSystem.getProperty("sms.db.init"));
        TARGET_CONNECT_INFO.setDB_BASE_CHARSET(eMsSystem.getProperty("sms.db.base.charset"));
        TARGET_CONNECT_INFO.setDB_OUT_CHARSET(eMsSystem.getProperty("sms.db.out.charset"));
        TARGET_CONNECT_INFO.setDB_IN_CHARSET(eMsSystem.getProperty("sms.db.in.charset"));

        // CAMP_SCHEDULE_PPT is static, so all instances share one map of ScheduleTblBean keyed by
        // POST_ID, and execute_init clears it at the start of each run.
        CAMP_SCHEDULE_PPT = new Hashtable();

    }

    public LmsCampUpdator() {
        super(Task.TYPE_INTERVAL, (long)(2));

        this.setName("LmsCampUpdator");
        this.setTaskID("LmsCampUpdator");

        /*----------------------------------------------------------
         * 쿼리를 설정한다.
         *------------------------------------------------------- */
        this.QUERY_SELECT_TARGET_SMS_LIST_TABLE  = SqlManager.getQuery("MASS_UPDATE", "QUERY_SELECT_TARGET_LMS_LIST_TABLE");
        // The LMS variants of the list-table, result and tran-flag queries are stored in fields
        // whose names say SMS. The mass result and schedule summary queries come from the same
        // MASS_UPDATE group.
        this.QUERY_TARGET_SMS_RESULT_QUERY       = SqlManager.getQuery("MASS_UPDATE", "QUERY_TARGET_LMS_RESULT_QUERY");
        this.QUERY_UPDATE_MASS_RESULT_QUERY      = SqlManager.getQuery("MASS_UPDATE", "QUERY_UPDATE_MASS_RESULT_QUERY");
        this.QUERY_UPDATE_SMS_TRAN_FLAG_QUERY    = SqlManager.getQuery("MASS_UPDATE", "QUERY_UPDATE_LMS_TRAN_FLAG_QUERY");
        this.QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = SqlManager.getQuery("MASS_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");
        // The personal result query comes from the PERSONAL_RESEND group and is used only for rows
        // whose MEMBER_ID has a ^ after its first character.
        this.QUERY_UPDATE_RESULT                 = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_UPDATE_RESULT");
   }
   /**
    * 스케쥴러에 의해 자동으로 실행되는 메서드 입니다.
    */
    public void execute(){
        if(log.isDebugEnabled()){
            log.debug("CALL LmsCampUpdator===> execute()");
        }
        // Any Throwable from setup or processing is logged and swallowed, so the task keeps its
        // schedule. Resources are not released in this method.
        try{
            execute_init();
            execute_main();
        }
        catch(Throwable thw){
            log.error("CALL execute(), ", thw);
        }
    }

    protected void execute_init() throws  Throwable{
        if(log.isDebugEnabled()){
            log.debug("CALL LmsCampUpdator===> execute_init()");
        }

        // Both connections must exist before execute_main, because every statement depends on
        // them. The TMS side uses the default pool, and the module side uses TARGET_CONNECT_INFO.
        this.SOURCE_CONNECTION = ConnectionPool.getConnection();
        // Because the map is cleared here, the per-POST_ID counts cover only the current run, but
        // they accumulate across every list table handled within that run.
        this.CAMP_SCHEDULE_PPT.clear();

        /*----------------------------------------------------------
         * TMS DB 업데이트
         *------------------------------------------------------- */
        this.TARGET_CONNECTION = ConnectionPool.getConnection(this.TARGET_CONNECT_INFO);
        this.TMS_SMS_SELECT_STMT   = this.SOURCE_CONNECTION.createStatement();
        this.TMS_SMS_UPDATE_STMT   = this.SOURCE_CONNECTION.createStatement();
        this.MODULE_SMS_SELECT_STMT   = this.TARGET_CONNECTION.createStatement();
        this.MODULE_SMS_UPDATE_PSTMT = null;
    }

    protected void execute_main() throws Throwable{
        if(log.isDebugEnabled()){
            log.debug("CALL LmsCampUpdator===> execute_main()");
        }
        eMsResultSet smsListTableResult = null;
        Properties tValue   = new Properties();

        try {
            smsListTableResult = this.MODULE_SMS_SELECT_STMT.executeQuery(this.QUERY_SELECT_TARGET_SMS_LIST_TABLE);
            if(smsListTableResult.next()){
                String L1 = smsListTableResult.getString("LIST_TABLE1");
                String L2 = smsListTableResult.getString("LIST_TABLE2");
                String L3 = smsListTableResult.getString("LIST_TABLE3");

                // Only the first row is read. When LIST_TABLE1 equals LIST_TABLE2, only that table
                // is processed and LIST_TABLE3 is ignored. Otherwise LIST_TABLE2 is processed, and
                // LIST_TABLE3 is added only when present and different. For example, L1=T_A,
                // L2=T_B, L3=T_B yields just T_B.
                if(L1.equals(L2)){
                    tValue.setProperty("LIST_TABLE1", L1);
                }else{
                    tValue.setProperty("LIST_TABLE2", L2);
                    if(L3 != null && !L2.equals(L3)){
                        tValue.setProperty("LIST_TABLE3", L3);
                    }
                }

            }

            if(smsListTableResult != null) smsListTableResult.close();

            // Properties iteration order is unspecified, so the chosen tables are processed in no
            // fixed order.
            Iterator iter = tValue.values().iterator();
            while(iter.hasNext()) {
                String smsListTable = iter.next().toString();
                if(!smsListTable.equals("") && smsListTable!=null)
                    update_process(smsListTable);
                else
                    log.debug("TARGET TABLE null ", QUERY_SELECT_TARGET_SMS_LIST_TABLE);
            }
        }catch (Exception e){
            log.error("LmsCampUpdator", "execute_main", e);
        }finally {
            if(smsListTableResult !=null) smsListTableResult.close();
        }
    }
    /**
     * Processes one list table. Its name fills the LMS_LIST_TABLE placeholder in the result query
     * and in the three update queries, and each result row copied into sMsSendResultValue supplies
     * the values for the prepared updates.
     */
    public void update_process(String list_table) throws Exception{
        eMsResultSet moduleSMSResult   = null;
        eMsPreparedStatement massResultPstmt = null;
        eMsPreparedStatement personalResultPstmt = null;
        Properties sMsSendResultValue = new Properties();
        Properties smsSendResultDetail = new Properties();
        ScheduleTblBean stBean = null;
        int result = 0, count = 0;
        StringBuffer buff  = new StringBuffer(512);
        try {
            sMsSendResultValue.setProperty("LMS_LIST_TABLE", list_table);
            moduleSMSResult = this.MODULE_SMS_SELECT_STMT.executeQuery(this.QUERY_TARGET_SMS_RESULT_QUERY,sMsSendResultValue, "${", "}");
            //------------------------------------------------------------
            // 리스트테이블에 결과 업데이트 여부를 업데이트한다.
            //------------------------------------------------------------
            Properties tableNameProp = new Properties();
            tableNameProp.setProperty("LMS_LIST_TABLE", list_table);

            StringBuffer buffer = new StringBuffer();
            StringConvertUtil.ConvertString(buffer, this.QUERY_UPDATE_SMS_TRAN_FLAG_QUERY, tableNameProp, "${", "}", true, true);
            // The table name is substituted into the query text first. The resulting string is
            // then given to eMsPreparedStatement with the same ${ } markers, and executeUpdate
            // fills the remaining markers from each row's Properties. This statement runs on the
            // module connection; the next two run on the TMS connection.
            this.MODULE_SMS_UPDATE_PSTMT = new eMsPreparedStatement(buffer.toString(),"${","}");
            this.MODULE_SMS_UPDATE_PSTMT.connectTo(this.TARGET_CONNECTION);

            StringBuffer massBuffer = new StringBuffer();
            StringConvertUtil.ConvertString(massBuffer, this.QUERY_UPDATE_MASS_RESULT_QUERY, tableNameProp, "${", "}", true, true);
            massResultPstmt = new eMsPreparedStatement(massBuffer.toString(),"${","}");
            massResultPstmt.connectTo(this.SOURCE_CONNECTION);

            StringBuffer personalBuffer = new StringBuffer();
            StringConvertUtil.ConvertString(personalBuffer, this.QUERY_UPDATE_RESULT, tableNameProp, "${", "}", true, true);
            personalResultPstmt = new eMsPreparedStatement(personalBuffer.toString(),"${","}");
            personalResultPstmt.connectTo(this.SOURCE_CONNECTION);

            //모듈 발송결과를 TMS에 반영한다.
            while(moduleSMSResult.next()){

                // The map is cleared and the table name restored for every row, so no column value
                // from the previous row carries into the updates.
                sMsSendResultValue.clear();
                sMsSendResultValue.setProperty("LMS_LIST_TABLE", list_table);
                moduleSMSResult.putToMap(sMsSendResultValue, false);
                // One ScheduleTblBean per POST_ID is created on first sight and reused for later
                // rows and later list tables in the same run.
                stBean = (ScheduleTblBean) CAMP_SCHEDULE_PPT.get(sMsSendResultValue.getProperty("POST_ID"));

                if(stBean == null){
                    stBean = new ScheduleTblBean(sMsSendResultValue.getProperty("POST_ID"));
                    CAMP_SCHEDULE_PPT.put(sMsSendResultValue.getProperty("POST_ID"),stBean);
                }

                //개인화 발송 결과
                if(sMsSendResultValue.getProperty("MEMBER_ID").indexOf("^") > 0){
                    // A MEMBER_ID such as A123^7 is split at the first ^ into M_ID A123 and
                    // WORK_SEQ 7. A ^ at index 0 fails the > 0 test, so that row is treated as a
                    // mass result.
                    int pos = sMsSendResultValue.getProperty("MEMBER_ID").indexOf("^");
                    String mId       = sMsSendResultValue.getProperty("MEMBER_ID").substring(0, pos);
                    String workSeq   = sMsSendResultValue.getProperty("MEMBER_ID").substring(pos+1);
                    sMsSendResultValue.setProperty("M_ID",mId);
                    sMsSendResultValue.setProperty("WORK_SEQ",workSeq);
                    personalResultPstmt.executeUpdate(sMsSendResultValue);

                }
                //대량 발송 결과
                else{
                    //sMsSendResultValue를 이용해서 TMS_SMS_RESULT_UPDATE 수행
                    massResultPstmt.executeUpdate(sMsSendResultValue);
                    // FAIL_CNT must parse as an integer. A non-numeric value throws, is caught
                    // below, and abandons the rest of this table, including its summary step. A
                    // row with FAIL_CNT above zero adds one failure and counts its ERROR_CODE, and
                    // every mass row adds one push.
                    if(Integer.parseInt(sMsSendResultValue.getProperty("FAIL_CNT")) > 0 ){
                        stBean.addFailCnt();
                        stBean.addErrorCnt(sMsSendResultValue.getProperty("ERROR_CODE"));
                    }
                    stBean.addPush();
                }
                // The module list table flag is updated for personal and mass rows alike.
                this.MODULE_SMS_UPDATE_PSTMT.executeUpdate(sMsSendResultValue);
            }
            // With no beans, the summary step is skipped, and the finally block still closes this
            // table's statements.
            if(CAMP_SCHEDULE_PPT.size() <= 0) return;

            //스케쥴 요약 정보를 업데이트한다.
            Enumeration e = CAMP_SCHEDULE_PPT.elements();

            while(e.hasMoreElements()) {

                // Each bean's MASS element supplies the placeholder values for the summary query,
                // which runs on the TMS connection. Beans left from list tables handled earlier in
                // the run are summarized again.
                stBean = (ScheduleTblBean) e.nextElement();
                buff.setLength(0);

                if(log.isDebugEnabled()){
                    log.debug("[stBean content]\n\t" + stBean.toString());
                }
                StringConvertUtil.ConvertString(buff, QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY, stBean.getElement("MASS"),
                        "${", "}", true, false);
                result = TMS_SMS_UPDATE_STMT.executeUpdate(buff.toString());
                // An update that touches no row is only logged at debug level. Successful beans
                // are counted.
                if(result < 1){
                    log.debug("[SCHEDULE SUMMARY FAIL]:" + stBean.getName());
                }else{
                    count++;
                }
            }
            
            if(count == CAMP_SCHEDULE_PPT.size()){

            }

        }catch (Exception e){
            // Failures are logged and not rethrown, so execute_main goes on to the next list
            // table.
            log.error("LmsCampUpdator", "execute_main", e);
        }finally {
            if(moduleSMSResult !=null) moduleSMSResult.close();
            if(massResultPstmt != null) massResultPstmt.close();
            if(personalResultPstmt != null) personalResultPstmt.close();
            if(MODULE_SMS_UPDATE_PSTMT != null) MODULE_SMS_UPDATE_PSTMT.close();
        }

    }

    @Override
    public void release_Resource() {
        if(log.isDebugEnabled()){
            log.debug("CALL LmsCampUpdator===> releaseResource()");
        }
        /*----------------------------------------------------------
         * TMS DB 업데이트
         *------------------------------------------------------- */
        if(TMS_SMS_SELECT_STMT != null) TMS_SMS_SELECT_STMT.close();
        if(TMS_SMS_UPDATE_STMT != null) TMS_SMS_UPDATE_STMT.close();
        if(SOURCE_CONNECTION != null) SOURCE_CONNECTION.recycle();
        /*----------------------------------------------------------
         * 모듈 DB 업데이트
         *------------------------------------------------------- */
        if(this.MODULE_SMS_SELECT_STMT != null) this.MODULE_SMS_SELECT_STMT.close();
        if(this.MODULE_SMS_UPDATE_PSTMT != null) this.MODULE_SMS_UPDATE_PSTMT.close();
        if(this.TARGET_CONNECTION != null) this.TARGET_CONNECTION.recycle();
    }

    @Override
    public void execute_initiate() throws Exception {
        // Each initiation renames the task with a serial date suffix from Cal.
        this.setName("LmsCampUpdator_at_".concat(Cal.getSerialDate()));
    }

    @Override
    public void execute_initiateError(Throwable thw) {
        log.error("LmsCampUpdator", "init error", thw);
    }
}
