/*
 * Adds a seventh statement, the deliver update, to the six of the base group. It follows the same
 * lifecycle: the query text is fixed at construction, the statement is prepared in create and
 * released in close.
 */
package moon.logprocess.db;

import jupiter.mass.log.updator.MassSendSepCodeLogUpdatorPps;

import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

/**
 * Holds the push-log statements for one mass list table: MassPreparedStatementGroup's statements
 * plus the deliver update. Mass twin of AutoPushPreparedStatementGroup.
 */
public class MassPushPreparedStatementGroup extends MassPreparedStatementGroup {

	public eMsPreparedStatement PPS_UPDATE_DELIVER_60 = null;

	protected String QUERY_UPDATE_DELIVER_60 = null;

	public MassPushPreparedStatementGroup(String LIST_TABLE) {
		super(LIST_TABLE);
		// Must follow super(LIST_TABLE), because table() reads TABLE_LIST, which the base
		// constructor sets.
		this.QUERY_UPDATE_DELIVER_60 = table(MassSendSepCodeLogUpdatorPps.QUERY_UPDATE_DELIVER_60);
	}

	@Override
	public void create(eMsConnection connection) throws Exception {
		super.create(connection);
		// Prepared after the base statements, so if a base prepare throws, this one stays null.
		PPS_UPDATE_DELIVER_60 = connection.prepareStatement(QUERY_UPDATE_DELIVER_60, "${", "}");
	}

	@Override
	public void close() {
		// The base statements are closed first; then this one is closed if set and cleared.
		super.close();
		if (PPS_UPDATE_DELIVER_60 != null) PPS_UPDATE_DELIVER_60.close();
		PPS_UPDATE_DELIVER_60 = null;
	}
}
