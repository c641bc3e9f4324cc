package moon.logprocess.db;

import jupiter.mass.log.updator.MassSendSepCodeLogUpdatorPps;

import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

/**
 * The send-list statements of one list table for MassSendSepCodeLogUpdatorPps: the query text comes from
 * MassSendSepCodeLogUpdatorPps with every "@{LIST_TABLE}" replaced by the table name, and create prepares it
 * with "${...}" binds.
 */
public class MassPreparedStatementGroup {

	public String TABLE_LIST = null;

	protected String QUERY_UPDATE_START_60 = null;
	protected String QUERY_UPDATE_SUCCESS_60 = null;
	protected String QUERY_UPDATE_ERROR_60 = null;
	protected String QUERY_SELECT_CURRENT_ERROR_CODE = null;
	protected String QUERY_UPDATE_HARDBOUNCE_SUMMARY = null;
	protected String QUERY_INSERT_HARDBOUNCE_SUMMARY = null;

	public eMsPreparedStatement PPS_UPDATE_START_60 = null;
	public eMsPreparedStatement PPS_UPDATE_SUCCESS_60 = null;
	public eMsPreparedStatement PPS_UPDATE_ERROR_60 = null;
	public eMsPreparedStatement PPS_SELECT_CURRENT_ERROR_CODE = null;
	public eMsPreparedStatement PPS_UPDATE_HARDBOUNCE_SUMMARY = null;
	public eMsPreparedStatement PPS_INSERT_HARDBOUNCE_SUMMARY = null;

	public MassPreparedStatementGroup(String LIST_TABLE) {
		this.TABLE_LIST = LIST_TABLE;
		this.QUERY_UPDATE_START_60 = table(MassSendSepCodeLogUpdatorPps.QUERY_UPDATE_START_60);
		this.QUERY_UPDATE_SUCCESS_60 = table(MassSendSepCodeLogUpdatorPps.QUERY_UPDATE_SUCCESS_60);
		this.QUERY_UPDATE_ERROR_60 = table(MassSendSepCodeLogUpdatorPps.QUERY_UPDATE_ERROR_60);
		this.QUERY_SELECT_CURRENT_ERROR_CODE = table(MassSendSepCodeLogUpdatorPps.QUERY_SELECT_CURRENT_ERROR_CODE);
		this.QUERY_UPDATE_HARDBOUNCE_SUMMARY = table(MassSendSepCodeLogUpdatorPps.QUERY_UPDATE_HARDBOUNCE_SUMMARY);
		this.QUERY_INSERT_HARDBOUNCE_SUMMARY = table(MassSendSepCodeLogUpdatorPps.QUERY_INSERT_HARDBOUNCE_SUMMARY);
	}

	protected String table(String sql) {
		return sql == null ? null : sql.replace("@{LIST_TABLE}", TABLE_LIST);
	}

	public void create(eMsConnection connection) throws Exception {
		PPS_UPDATE_START_60 = connection.prepareStatement(QUERY_UPDATE_START_60, "${", "}");
		PPS_UPDATE_SUCCESS_60 = connection.prepareStatement(QUERY_UPDATE_SUCCESS_60, "${", "}");
		PPS_UPDATE_ERROR_60 = connection.prepareStatement(QUERY_UPDATE_ERROR_60, "${", "}");
		PPS_SELECT_CURRENT_ERROR_CODE = connection.prepareStatement(QUERY_SELECT_CURRENT_ERROR_CODE, "${", "}");
		PPS_UPDATE_HARDBOUNCE_SUMMARY = connection.prepareStatement(QUERY_UPDATE_HARDBOUNCE_SUMMARY, "${", "}");
		PPS_INSERT_HARDBOUNCE_SUMMARY = connection.prepareStatement(QUERY_INSERT_HARDBOUNCE_SUMMARY, "${", "}");
	}

	public void close() {
		eMsPreparedStatement[] all = { PPS_UPDATE_START_60, PPS_UPDATE_SUCCESS_60, PPS_UPDATE_ERROR_60, PPS_SELECT_CURRENT_ERROR_CODE,
				PPS_UPDATE_HARDBOUNCE_SUMMARY, PPS_INSERT_HARDBOUNCE_SUMMARY };
		for (eMsPreparedStatement pps : all) {
			if (pps != null) pps.close();
		}
		PPS_UPDATE_START_60 = PPS_UPDATE_SUCCESS_60 = PPS_UPDATE_ERROR_60 = null;
		PPS_SELECT_CURRENT_ERROR_CODE = PPS_UPDATE_HARDBOUNCE_SUMMARY = PPS_INSERT_HARDBOUNCE_SUMMARY = null;
	}
}
