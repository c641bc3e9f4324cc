/*
 * Runs a one-to-one (1:1) database spool send and drives its job status in the database.
 * setTaskProperty binds the task's Properties to the one-to-one target list query, the
 * state-update queries and the spool analyzer. execute_Startup refuses to start unless the job's
 * stored status equals startTaskState. addSpool turns each target's properties into a
 * single-recipient spool line. execute_Finish records the spool-configuration paths and writes the
 * end state. Subclasses reuse this flow and change the target query, work file name, analyzer
 * settings and the three state codes.
 */
package venus.spool.mass.task;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.parallel.task.AbstractDbSpoolTask;

/**
 * 1:1 발송 처리를 위한 SingleSpoolTask
 *
 */
public class SingleBaseSpoolTask extends AbstractDbSpoolTask {

	private static final Logger log = LoggerFactory.getLogger(SingleBaseSpoolTask.class);

	/**
	 * Shared by all instances: a list of update statements that updateTaskState runs in order,
	 * read through INSTANCE_QUERY_UPDATE_STATE_INFO.
	 */
	protected static List QUERY_UPDATE_STATE_INFO = null;

	protected static String QUERY_SELECT_ONE_TO_ONE_LIST = null;
	protected static String QUERY_CHECK_STOP_FLAG = null;
	protected static String QUERY_UPDATE_SPOOL_CONF = null;
	protected static String QUERY_CHECK_STATUS = null;
	protected static String QUERY_UPDATE_PARALLEL_SPOOL_CONF = null;

	static {
		try {
			QUERY_UPDATE_STATE_INFO = SqlManager.getMultiQuery("WINDFORCE_COMMON", "QUERY_UPDATE_STATE_INFO");
			QUERY_SELECT_ONE_TO_ONE_LIST = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_SELECT_ONE_TO_ONE_LIST");
			QUERY_CHECK_STOP_FLAG = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_CHECK_STOP_FLAG");
			QUERY_UPDATE_SPOOL_CONF = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_UPDATE_SPOOL_CONF");
			QUERY_CHECK_STATUS = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_CHECK_STATUS");
			QUERY_UPDATE_PARALLEL_SPOOL_CONF = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_UPDATE_PARALLEL_SPOOL_CONF");
		} catch (Exception ignore) {
			log.error(ignore.getMessage());
		}
	}

	protected String INSTANCE_QUERY_CHECK_STOP_FLAG = null;
	protected List INSTANCE_QUERY_UPDATE_STATE_INFO = null;
	/**
	 * The status the job must have in the database before execute_Startup lets the task run.
	 * Subclasses replace this value and the two end states in setTaskProperty.
	 */
	protected String startTaskState = "91";
	/**
	 * execute_Finish writes this state when the run and the spool-configuration updates succeed,
	 * and endFailTaskState otherwise.
	 */
	protected String endSuccessTaskState = "30";
	protected String endFailTaskState = "96";

	/**
	 * constructor
	 *
	 * @throws Exception
	 */
	public SingleBaseSpoolTask() throws Exception {
		super();
	}

	@Override
	public void setTaskProperty(Properties prop) {
		TASK_PROPERTY = prop;
		POST_ID = prop.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = prop.getProperty("LIST_TABLE");

		setTaskID(POST_ID);

		setName(new StringBuilder(POST_ID).append("_").append("SingleBaseSpoolTask").toString());
		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_ONE_TO_ONE_LIST;

		UPDATE_TARGET_LIST_QUERY = null;
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;

		APPEND_TOTAL_SPOOL = true;
		INSTANCE_QUERY_CHECK_STOP_FLAG = QUERY_CHECK_STOP_FLAG;

		// For example, POST_ID "P100" gives "P100_real_one_" followed by Cal.getSerialDate().
		WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());

		SPOOL_ANALYZER.setSendType("MASS");
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
		SPOOL_ANALYZER.setLimitDate(prop.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1)));
		SPOOL_ANALYZER.setPostID(POST_ID);
		SPOOL_ANALYZER.setListTable(LIST_TABLE);
		SPOOL_ANALYZER.setStep(0);

	}

	@Override
	protected void addSpool(final Properties prop) throws Exception {
		// Each call overwrites the analyzer's per-recipient fields, so the analyzer holds only the
		// current row, and composeSingleRcptSend must follow these setters.
		SPOOL_ANALYZER.setTokenID(prop.getProperty("TMS_M_TOKEN"));
		SPOOL_ANALYZER.setMemberID(prop.getProperty("TMS_M_ID"));
		SPOOL_ANALYZER.setMemberName(prop.getProperty("TMS_M_NAME"));
		SPOOL_ANALYZER.setMapping(prop.getProperty("TOTAL_SPOOL_LINE"));

		appendSpooler(SPOOL_ANALYZER.composeSingleRcptSend());
	}

	@Override
	public void execute_initiateError(Throwable thw) {

		log.error(getName(), thw);
	}

	/**
	 * 작업 상태 업데이트
	 */
	protected void updateTaskState(final String __TYPE__, final String __STATE__) {
		// Delegates to the three-argument version with the fixed message "StateUpdate".
		updateTaskState(__TYPE__, __STATE__, "StateUpdate");
	}

	/**
	 * 작업 상태 업데이트
	 */
	protected void updateTaskState(final String __TYPE__, final String __STATE__, final String __STATE_MSG__) {
		// Storing the state in TASK_PROPERTY under UPDATE_JOB_STATUS lets the ${...} substitution
		// below take the new state along with the task's other properties.
		TASK_PROPERTY.setProperty("UPDATE_JOB_STATUS", __STATE__);

		eMsConnection emsConnection = null;
		eMsStatement stmt = null;

		String tmpQuery;
		try {
			// Uses a separate pooled connection rather than EMS_CONNECTION; the finally block
			// recycles it whenever it was obtained.
			emsConnection = ConnectionPool.getConnection();
			stmt = emsConnection.createStatement();

			// The list is static and shared, so locking it serializes state updates from every
			// task that uses it. Statements are filled and run in list order, and an exception in
			// any one skips the rest and is only logged.
			synchronized (INSTANCE_QUERY_UPDATE_STATE_INFO) {
				Iterator iter = INSTANCE_QUERY_UPDATE_STATE_INFO.iterator();

				while (iter.hasNext()) {
					tmpQuery = iter.next().toString();

					// TMP_STRING_BUFFER is reused, so it is cleared before each conversion.
					TMP_STRING_BUFFER.setLength(0);
					StringConvertUtil.ConvertString(TMP_STRING_BUFFER,
													tmpQuery,
													TASK_PROPERTY,
													"${",
													"}",
													true,
													false);
					stmt.executeUpdate(TMP_STRING_BUFFER.toString());
				}
			}
		} catch (Exception e) {
			log.error(getName(), e);
		} finally {
			if (emsConnection != null) {
				emsConnection.recycleStatement(stmt);
				emsConnection.recycle();
			}
		}
	}

	@Override
	protected void execute_Startup() throws Exception {
		eMsStatement stmt = null;
		eMsResultSet rs = null;
		boolean check = false;
		String status = "";

		try {
			// A private Properties holds only the keys the status query needs, which keeps the
			// rest of TASK_PROPERTY out of the substitution.
			stmt = EMS_CONNECTION.createStatement();

			final Properties prop = new Properties();
			prop.setProperty("POST_ID", POST_ID);
			prop.setProperty("LIST_TABLE", LIST_TABLE);
			// the send's own (the bulk and hold spool tasks set no REAL_POST_ID and AB_ID fields)
			prop.setProperty("REAL_POST_ID", TASK_PROPERTY.getProperty("REAL_POST_ID", ""));
			prop.setProperty("AB_ID", TASK_PROPERTY.getProperty("AB_ID", ""));

			TMP_STRING_BUFFER.setLength(0);
			StringConvertUtil.ConvertString(TMP_STRING_BUFFER,
											QUERY_CHECK_STATUS,
											prop,
											"${",
											"}",
											true,
											false);

			rs = stmt.executeQuery(TMP_STRING_BUFFER.toString());

			// Only the first row counts, and its JOB_STATUS must equal startTaskState, for example
			// "91" for this class. When no row comes back, the task may not start.
			if (rs.next()) {
				status = rs.getString("JOB_STATUS");
				check = status.equals(startTaskState);

				try {
					// A missing or non-numeric TARGET_CNT becomes 0 instead of failing startup.
					__TARGET_CNT = Integer.parseInt(rs.getString("TARGET_CNT"));
				} catch (Exception ee) {
					__TARGET_CNT = 0;
				}
			} else {
				check = false;
			}
		} catch (Exception e) {
			log.error(getName(), e);
			// A query error, or a null JOB_STATUS failing in equals, ends up here and also blocks
			// the start.
			check = false;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}

			EMS_CONNECTION.recycleStatement(stmt);
		}
		// The exception is thrown after cleanup, so the statement and result set are released
		// first. The message shows the status that was read, which is empty if no row came back.
		if (!check) throw new Exception(" INVALID TYPE [" + status + "], NOT STARTED! ");
	}

	@Override
	protected void execute_Finish(boolean success) throws Exception {
		// The base finish runs first, and the database updates below happen only for a successful
		// run.
		super.execute_Finish(success);

		if (success) {
			eMsStatement stmt = null;

			try {
				stmt = EMS_CONNECTION.createStatement();
				final Properties prop = new Properties();
				prop.setProperty("POST_ID", POST_ID);
				prop.setProperty("AB_ID", TASK_PROPERTY.getProperty("AB_ID", ""));
				prop.setProperty("REAL_POST_ID", TASK_PROPERTY.getProperty("REAL_POST_ID", ""));

				// In parallel mode, one row is written per server, each with that server's spool
				// info looked up by "POST_ID|server". For example, POST_ID "P100" with servers A
				// and B uses the keys "P100|A" and "P100|B". Otherwise a single row uses server ID
				// "01" and the task's own spool info path.
				if (PARALLEL_FLAG) {
					String tmpSvrNm = "";

					for (int i = 0; i < PARALLEL_SERVER_NAME_LIST.size(); i++) {
						TMP_STRING_BUFFER.setLength(0);

						tmpSvrNm = (String) PARALLEL_SERVER_NAME_LIST.get(i);
						prop.setProperty("SERVER_ID", tmpSvrNm);
						prop.setProperty("SPOOL_CONF",
										 SpoolInfoManager.getParallelSvrSpoolInfo(new StringBuilder(POST_ID).append("|").append(tmpSvrNm).toString()));

						StringConvertUtil
								.ConvertString(TMP_STRING_BUFFER,
											   QUERY_UPDATE_PARALLEL_SPOOL_CONF,
											   prop,
											   "${",
											   "}",
											   true,
											   false);
						stmt.executeUpdate(TMP_STRING_BUFFER.toString());
					}

				} else {
					TMP_STRING_BUFFER.setLength(0);
					prop.setProperty("SERVER_ID", "01");
					prop.setProperty("SPOOL_CONF", SpoolInfoManager.getSpoolInfo(POST_ID).getSpoolInfoPath());

					StringConvertUtil
							.ConvertString(TMP_STRING_BUFFER,
										   QUERY_UPDATE_PARALLEL_SPOOL_CONF,
										   prop,
										   "${",
										   "}",
										   true,
										   false);
					stmt.executeUpdate(TMP_STRING_BUFFER.toString());
				}

				// After the per-server rows, SPOOL_CONF is reset to the task's spool info path for
				// the overall spool-conf update; prop still carries the SERVER_ID set above.
				prop.setProperty("SPOOL_CONF", SpoolInfoManager.getSpoolInfo(POST_ID).getSpoolInfoPath());

				TMP_STRING_BUFFER.setLength(0);
				StringConvertUtil.ConvertString(TMP_STRING_BUFFER,
												QUERY_UPDATE_SPOOL_CONF,
												prop,
												"${",
												"}",
												true,
												false);
				stmt.executeUpdate(TMP_STRING_BUFFER.toString());

			} catch (Exception e) {
				log.error(getName(), e);
				// Any failure in these updates turns the run into a failure, so the fail state is
				// written below.
				success = false;
			} finally {
				EMS_CONNECTION.recycleStatement(stmt);
			}

		}

		// Both outcomes write the end state through updateTaskState with this instance's codes,
		// for example "30" or "96" for this class.
		if (success) {
			updateTaskState("", this.endSuccessTaskState);
		} else {
			updateTaskState("", this.endFailTaskState);
		}
	}

}
