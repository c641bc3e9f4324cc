/*
 * Applies one push log record to the database by choosing a prepared update from T_TYPE and
 * T_CODE, and returns a short status label. Statement groups are cached per LIST_TABLE in
 * MASS_PPS_GRP_PPT and built on first use on EMS_CONNECTION; both are inherited from
 * MassSendSepCodeLogUpdatorPps. Error counts go to a ScheduleTblBean shared through
 * JupiterAnalyzerMainTask.MASS_SCHEDULE_PPT.
 */
package jupiter.mass.log.updator;

import java.util.Properties;

import moon.logprocess.db.MassPushPreparedStatementGroup;
import moon.logprocess.task.JupiterAnalyzerMainTask;
import moon.logprocess.updator.DomainUpdateBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.eMsConnection;

/**
 * Push 발송 결과처리
 *
 */
public class MassSendPushLogUpdatorPps extends MassSendSepCodeLogUpdatorPps{
    private static final Logger log = LoggerFactory.getLogger(MassSendPushLogUpdatorPps.class);
    public MassSendPushLogUpdatorPps() {
        super();
    }

    public String update(Object obj) throws Exception {
        Properties __LOG_DATA__ = (Properties)obj;
        String __T_TYPE__  = __LOG_DATA__.getProperty("T_TYPE");
        String __T_CODE__  = __LOG_DATA__.getProperty("T_CODE");
        String serverId  = __LOG_DATA__.getProperty("SERVER_ID");

        DomainUpdateBean domainBean = null;
        // Beans are keyed by POST_ID and SERVER_ID joined with a colon, e.g. 1001:S1, so one post
        // sent from two servers keeps separate counts. A missing bean is created and registered
        // even when the record updates nothing.
        moon.logprocess.updator.ScheduleTblBean stBean = (moon.logprocess.updator.ScheduleTblBean) JupiterAnalyzerMainTask.MASS_SCHEDULE_PPT.get(__LOG_DATA__.getProperty("POST_ID") + ":" + serverId);

        if(stBean == null){
            stBean = new moon.logprocess.updator.ScheduleTblBean(__LOG_DATA__.getProperty("POST_ID"));
            stBean.setServerId(serverId);
            JupiterAnalyzerMainTask.MASS_SCHEDULE_PPT.put(__LOG_DATA__.getProperty("POST_ID") + ":" + serverId,stBean);
        }

        /*------------------------------------------------------------------------
         * T_TYPE / T_CODE 별로 PUSH 결과를 반영한다.
         *------------------------------------------------------------------------  */
        MassPushPreparedStatementGroup PPS_GRP = this.getPpsGroup(EMS_CONNECTION, __LOG_DATA__.getProperty("LIST_TABLE"));

        // Branch order matters. T_TYPE 54 with T_CODE 30, 37 or 38 marks a start, and any other 54
        // code marks a success. 55 with 00 returns OK without an update, while other 55 codes
        // record an error plus one fail and one error-code count. 56 is a delivery update. For
        // example, 54/00 returns 1ST OK.
        if(__T_TYPE__.equals("54") && (__T_CODE__.equals("30") || __T_CODE__.equals("38") || __T_CODE__.equals("37"))){
            PPS_GRP.PPS_UPDATE_START_60.executeUpdate(__LOG_DATA__);
            return "START";
        }else if(__T_TYPE__.equals("54")){
            PPS_GRP.PPS_UPDATE_SUCCESS_60.executeUpdate(__LOG_DATA__);
            return "1ST OK";
        }else if(__T_TYPE__.equals("55") && __T_CODE__.equals("00")){
            return "OK";
        }else if(__T_TYPE__.equals("55")){
            PPS_GRP.PPS_UPDATE_ERROR_60.executeUpdate(__LOG_DATA__);
            stBean.addErrorCnt(__T_CODE__);
            stBean.addFailCnt();
            return "FIRST ERROR OK";
        }else if(__T_TYPE__.equals("56")){
            log.info("__LOG_DATA__: {}", __LOG_DATA__);
            PPS_GRP.PPS_UPDATE_DELIVER_60.executeUpdate(__LOG_DATA__);
            return "DELIVER UPDATE OK";
        }else{
            return "NO UPDATE";
        }
    }

    /**
     * Properties에 담겨진 Prepared Statement 관리
     * @param conn      eMsConnection
     * @param list_table  대상테이블
     * @return          MassPushPreparedStatementGroup
     * @throws Exception
     */
    private MassPushPreparedStatementGroup getPpsGroup(eMsConnection conn, String list_table) throws Exception{
        // The group is built once per list table and reused for later records; setPpsConn creates
        // it on the given connection.
        MassPushPreparedStatementGroup PPS_GRP = (MassPushPreparedStatementGroup) MASS_PPS_GRP_PPT.get(list_table);
        if(PPS_GRP == null){
            PPS_GRP = setPpsConn(conn, list_table);
            MASS_PPS_GRP_PPT.put(list_table, PPS_GRP);
        }
        return PPS_GRP;
    }
    /**
     * 인자값으로 넘겨진 EMSConnection으로 PPS 그룹을 추가한다.
     * @param conn eMsConnection
     * @param list_table 리스트명
     * @return MassPushPreparedStatementGroup
     * @throws Exception 예외처리
     */
    private MassPushPreparedStatementGroup setPpsConn(eMsConnection conn, String list_table) throws Exception{

        if(log.isDebugEnabled()){
            log.debug("[" + list_table + "] Properties group Create !!");
        }

        MassPushPreparedStatementGroup pps_grp = new MassPushPreparedStatementGroup(list_table);

        pps_grp.create(conn);

        return pps_grp;
    }
}
