/*
 * Polls for A/B test schedules every 10 seconds and registers the main send for each schedule
 * whose check query returns a row. Each schedule row from execute is copied into a Properties map.
 * That map fills the ${...} placeholders of the flag query and, in abTestMainSendRegist, of the
 * result query chosen by priority. The single-row result of that query, plus R_POST_ID taken from
 * the schedule's POST_ID, then fills two update statements, and the channel update runs first.
 * Every method borrows its own pooled connection and returns it in finally.
 */
package jupiter.common.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.convert.StringConvert;

public class ABTestMainSendCheckTask extends Task {

	private final static Logger log = LoggerFactory.getLogger(ABTestMainSendCheckTask.class);

	private static String SELECT_AB_TEST_SCHEDULE_CHECK = SqlManager.getQuery("AB_TEST_MAIN_SEND", "SELECT_AB_TEST_SCHEDULE_CHECK");
	private static String SELECT_AB_TEST_MAIN_SEND_CHECK_FLAG = SqlManager.getQuery("AB_TEST_MAIN_SEND", "SELECT_AB_TEST_MAIN_SEND_CHECK_FLAG");
	private static String UPDATE_AB_TEST_MAIN_SEND_REGIST = SqlManager.getQuery("AB_TEST_MAIN_SEND", "UPDATE_AB_TEST_MAIN_SEND_REGIST");
	private static String UPDATE_AB_TEST_MAIN_SEND_REGIST_CHN = SqlManager.getQuery("AB_TEST_MAIN_SEND", "UPDATE_AB_TEST_MAIN_SEND_REGIST_CHN");
	private static String SELECT_AB_TEST_MAIN_SEND_REGIST_OPEN_PRIORTY = SqlManager.getQuery("AB_TEST_MAIN_SEND", "SELECT_AB_TEST_MAIN_SEND_REGIST_OPEN_PRIORTY");
	private static String SELECT_AB_TEST_MAIN_SEND_REGIST_CLICK_PRIORTY = SqlManager.getQuery("AB_TEST_MAIN_SEND", "SELECT_AB_TEST_MAIN_SEND_REGIST_CLICK_PRIORTY");

	public ABTestMainSendCheckTask() {
		// Interval-type task with a period of 10000 ms.
		super(Task.TYPE_INTERVAL, 10000L);
		// The name includes the serial date taken at construction, while the task ID stays fixed.
		setName("ABTestMainSendCheckTask_at_".concat(Cal.getSerialDate()));
		setTaskID("ABTestMainSendCheckTask");
	}


	public void execute() throws Exception {
		boolean flag = false;
		eMsConnection EMS_CONNECTION = null;
		eMsStatement stmt = null;
		eMsResultSet eMsRs = null;

		try {
			EMS_CONNECTION = ConnectionPool.getConnection();
			stmt = EMS_CONNECTION.createStatement();
			eMsRs = stmt.executeQuery(SELECT_AB_TEST_SCHEDULE_CHECK);
			while (eMsRs.next()) {
				Properties prop = new Properties();
				// The column values of the current schedule row become the placeholder values for
				// both helper calls.
				eMsRs.putToMap(prop, false);

				// The helpers borrow more connections while this one and its open result set are
				// still held, so one pass can hold up to three pooled connections at once.
				flag = abTestMainSendFlag(prop);
				if (flag) {
					abTestMainSendRegist(prop);
				}
				
			}

		} catch (Exception e) {
			// Any failure ends this pass; it is logged and passed on to the scheduler, and the
			// remaining schedule rows wait for the next run.
			log.error("ABTestMainSendCheck error", e);
			throw e;
		} finally {
			// The result set is closed first, and then the statement and connection go back to the
			// pool.
			if (eMsRs != null) {
				eMsRs.close();
				eMsRs = null;
			}

			if (EMS_CONNECTION != null) {
				EMS_CONNECTION.recycleStatement(stmt);
				EMS_CONNECTION.recycle();
			}
		}

	}

	public boolean abTestMainSendFlag(Properties prop) throws Exception {
		boolean flag = false;
		eMsConnection EMS_CONNECTION = null;
		eMsStatement stmt = null;
		eMsResultSet eMsRs = null;

		try {
			EMS_CONNECTION = ConnectionPool.getConnection();
			stmt = EMS_CONNECTION.createStatement();
			StringBuffer buffer = new StringBuffer(0);
			// Placeholders written as ${NAME} are replaced from prop; for example, a template
			// containing ${POST_ID} and a row whose POST_ID is 100 give a query with 100 in that
			// place.
			StringConvert.ConvertStringUseMap(buffer, SELECT_AB_TEST_MAIN_SEND_CHECK_FLAG, prop, "${", "}", false, true);
			eMsRs = stmt.executeQuery(buffer.toString());
			// Only the existence of a row matters: one or more rows give true, and no row gives
			// false.
			if (eMsRs.next()) {
				flag = true;
			}

		} catch (Exception e) {
			log.error("ABTestMainSendFlag error", e);
			// A failed check counts as not ready, and the finally block still gives the connection
			// back after this return.
			return flag;
		} finally {
			if (eMsRs != null) {
				eMsRs.close();
				eMsRs = null;
			}

			if (EMS_CONNECTION != null) {
				EMS_CONNECTION.recycleStatement(stmt);
				EMS_CONNECTION.recycle();
			}
		}

		return flag;

	}

	public boolean abTestMainSendRegist(Properties prop) throws Exception {
		boolean flag = false;
		String query = "";
		// A missing AB_TEST_PRIORTY defaults to "O", so only an explicit other value selects the
		// click-priority query.
		if ("O".equals(prop.getProperty("AB_TEST_PRIORTY", "O"))) {
			query = SELECT_AB_TEST_MAIN_SEND_REGIST_OPEN_PRIORTY;
		} else {
			query = SELECT_AB_TEST_MAIN_SEND_REGIST_CLICK_PRIORTY;
		}

		eMsConnection EMS_CONNECTION = null;
		try {
			EMS_CONNECTION = ConnectionPool.getConnection();
			// Runs the chosen query with prop's placeholders filled in and keeps its single result
			// row as a map for the updates.
			Properties abResultProp = EMS_CONNECTION.putSingleResultToMapConvert(query, prop, "${", "}");
			// Passes the schedule's POST_ID to the update templates under the name R_POST_ID.
			abResultProp.setProperty("R_POST_ID", prop.getProperty("POST_ID"));

			StringBuffer buffer = new StringBuffer(512);
			buffer.setLength(0);
			// The channel update runs before the main registration update, and both are rendered
			// from the same map into the reused buffer.
			StringConvert.ConvertStringUseMap(buffer, UPDATE_AB_TEST_MAIN_SEND_REGIST_CHN, abResultProp, "${", "}", false, true);
			EMS_CONNECTION.execTargetQueryUpdate(buffer.toString());
			
			buffer.setLength(0);
			StringConvert.ConvertStringUseMap(buffer, UPDATE_AB_TEST_MAIN_SEND_REGIST, abResultProp, "${", "}", false, true);
			EMS_CONNECTION.execTargetQueryUpdate(buffer.toString());
			
		} catch (Exception e) {
			log.error("ABTestMainSend error", e);
			// Errors from the query or either update are logged and not rethrown, so execute goes
			// on to the next schedule row.
			return flag;
		} finally {

			if (EMS_CONNECTION != null) {
				// No statement is created in this method, so only the connection is recycled.
				EMS_CONNECTION.recycle();
			}

		}

		return flag;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pluto.schedule.Task#execute_initiateError(java.lang.Throwable)
	 */
	public void execute_initiateError(Throwable thw) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pluto.schedule.Task#release_Resource()
	 */
	public void release_Resource() {
	}

}
