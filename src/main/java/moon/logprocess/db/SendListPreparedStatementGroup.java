/*
 * Lifecycle: the constructor fixes the table-specific query texts. create prepares one statement
 * per text on a given connection and publishes it in a public field for the updator. close
 * releases the statements and nulls them, so create can run again on another connection. The
 * prepared statements belong to the group, and only close releases them.
 */
package moon.logprocess.db;

import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

/**
 * The send-list statements of one list table, as MassPreparedStatementGroup and
 * AutoPreparedStatementGroup hold them: the query texts their send-log updator reads, with every
 * "@{LIST_TABLE}" replaced by the table name; create prepares them with "${...}" binds.
 */
public class SendListPreparedStatementGroup {

	/**
	 * The list table name substituted into every query; it must be set before any call to table().
	 */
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

	protected SendListPreparedStatementGroup(String LIST_TABLE, String start, String success, String error, String currentErrorCode,
			String updateHardbounce, String insertHardbounce) {
		// Assigned first because each table() call below reads it.
		this.TABLE_LIST = LIST_TABLE;
		this.QUERY_UPDATE_START_60 = table(start);
		this.QUERY_UPDATE_SUCCESS_60 = table(success);
		this.QUERY_UPDATE_ERROR_60 = table(error);
		this.QUERY_SELECT_CURRENT_ERROR_CODE = table(currentErrorCode);
		this.QUERY_UPDATE_HARDBOUNCE_SUMMARY = table(updateHardbounce);
		this.QUERY_INSERT_HARDBOUNCE_SUMMARY = table(insertHardbounce);
	}

	/**
	 * Replaces every occurrence, e.g. "UPDATE @{LIST_TABLE} SET X=1" with table "TBL_A" becomes
	 * "UPDATE TBL_A SET X=1"; a null text stays null.
	 */
	protected String table(String sql) {
		return sql == null ? null : sql.replace("@{LIST_TABLE}", TABLE_LIST);
	}

	/**
	 * Each statement is prepared on the passed connection with "${" and "}" as bind markers. If
	 * one prepare throws, the statements prepared before it stay assigned, and close still
	 * releases them.
	 */
	public void create(eMsConnection connection) throws Exception {
		PPS_UPDATE_START_60 = connection.prepareStatement(QUERY_UPDATE_START_60, "${", "}");
		PPS_UPDATE_SUCCESS_60 = connection.prepareStatement(QUERY_UPDATE_SUCCESS_60, "${", "}");
		PPS_UPDATE_ERROR_60 = connection.prepareStatement(QUERY_UPDATE_ERROR_60, "${", "}");
		PPS_SELECT_CURRENT_ERROR_CODE = connection.prepareStatement(QUERY_SELECT_CURRENT_ERROR_CODE, "${", "}");
		PPS_UPDATE_HARDBOUNCE_SUMMARY = connection.prepareStatement(QUERY_UPDATE_HARDBOUNCE_SUMMARY, "${", "}");
		PPS_INSERT_HARDBOUNCE_SUMMARY = connection.prepareStatement(QUERY_INSERT_HARDBOUNCE_SUMMARY, "${", "}");
	}

	/**
	 * Handles null fields, so it works after a partial create or when called twice; every field
	 * ends up null.
	 */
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
