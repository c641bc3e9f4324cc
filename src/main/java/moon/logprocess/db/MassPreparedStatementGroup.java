package moon.logprocess.db;

import jupiter.mass.log.updator.MassSendSepCodeLogUpdatorPps;

/**
 * The send-list statements of one list table for MassSendSepCodeLogUpdatorPps, from its query texts.
 */
public class MassPreparedStatementGroup extends SendListPreparedStatementGroup {

	public MassPreparedStatementGroup(String LIST_TABLE) {
		super(LIST_TABLE, MassSendSepCodeLogUpdatorPps.QUERY_UPDATE_START_60, MassSendSepCodeLogUpdatorPps.QUERY_UPDATE_SUCCESS_60,
				MassSendSepCodeLogUpdatorPps.QUERY_UPDATE_ERROR_60, MassSendSepCodeLogUpdatorPps.QUERY_SELECT_CURRENT_ERROR_CODE,
				MassSendSepCodeLogUpdatorPps.QUERY_UPDATE_HARDBOUNCE_SUMMARY, MassSendSepCodeLogUpdatorPps.QUERY_INSERT_HARDBOUNCE_SUMMARY);
	}
}
