package moon.logprocess.module;

import pluto.db.eMsConnection;

/**
 * A job an analyzer task runs after each cycle's summaries (config
 * <code>addtional.action.class</code>): init once, then, when isValidTime, init_connection,
 * execute and clean.
 */
public abstract class AdditionalAction {

	protected eMsConnection EMS_CONNECTION = null;

	public AdditionalAction() {
	}

	public abstract void init(Object prop) throws Exception;

	public abstract boolean isValidTime();

	public void init_connection(eMsConnection conn) throws Exception {
		this.EMS_CONNECTION = conn;
	}

	public abstract void execute() throws Exception;

	public void clean() {
		this.EMS_CONNECTION = null;
	}
}
