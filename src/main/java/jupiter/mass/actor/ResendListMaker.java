package jupiter.mass.actor;

import java.util.Properties;

import jupiter.common.actor.ListMaker;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;

/**
 * The list maker of a mass resend (send map states RETRY, ERROR and HOLD): the resend sends rows of the list its
 * campaign made, so nothing is listed again. The statements MASS_RESEND/QUERY_LIST_&lt;SEND_STATE&gt; make the
 * schedule ready for the resend's spool task (the JOB_STATUS it starts from).
 */
public class ResendListMaker implements ListMaker {

	private Properties SCHEDULE_INFO = null;

	public void process(Properties prop) throws Exception {
		SCHEDULE_INFO = prop;
		eMsConnection emsConnection = ConnectionPool.getConnection();
		try {
			emsConnection.executeUpdateList(SqlManager.getMultiQuery("MASS_RESEND", "QUERY_LIST_" + prop.getProperty("SEND_STATE")), prop,
					"${", "}", false);
		} finally {
			emsConnection.recycle();
		}
	}

	public String getID() {
		return SCHEDULE_INFO.getProperty("POST_ID");
	}

	public String getMAPPING_HEADER() {
		return SCHEDULE_INFO.getProperty("MAPPINGHEADER");
	}

	public Object getTargetList() {
		return null;
	}
}
