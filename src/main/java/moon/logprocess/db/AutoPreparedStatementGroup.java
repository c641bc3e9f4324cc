package moon.logprocess.db;

import jupiter.auto.log.updator.AutoSendSepCodeLogUpdatorPps;

/**
 * The send-list statements of one list table for AutoSendSepCodeLogUpdatorPps, from its query texts.
 */
public class AutoPreparedStatementGroup extends SendListPreparedStatementGroup {

	public AutoPreparedStatementGroup(String LIST_TABLE) {
		super(LIST_TABLE, AutoSendSepCodeLogUpdatorPps.QUERY_UPDATE_START_60, AutoSendSepCodeLogUpdatorPps.QUERY_UPDATE_SUCCESS_60,
				AutoSendSepCodeLogUpdatorPps.QUERY_UPDATE_ERROR_60, AutoSendSepCodeLogUpdatorPps.QUERY_SELECT_CURRENT_ERROR_CODE,
				AutoSendSepCodeLogUpdatorPps.QUERY_UPDATE_HARDBOUNCE_SUMMARY, AutoSendSepCodeLogUpdatorPps.QUERY_INSERT_HARDBOUNCE_SUMMARY);
	}
}
