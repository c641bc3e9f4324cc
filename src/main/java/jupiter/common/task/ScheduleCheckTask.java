/*
 * On each interval run, reads due mail schedule rows from the database and turns each row into a
 * sending task handed to TaskManager. execute runs one shared routine for the target schedule,
 * then the test schedule, then the workflow-test schedule, each with its own select query, content
 * query and update list. Before each run's rows are read, A/B rows may be updated. Rows whose
 * content is kept in the database have it written to a dated file first. execute_initiate opens
 * the connection and statements that execute uses, and release_Resource returns them to the pool.
 */
package jupiter.common.task;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.io.FileElement;
import pluto.io.eMsFileWriter;
import pluto.mail.MailSendingInstanceFactory;
import pluto.schedule.AlreadyRegistTaskException;
import pluto.schedule.Task;
import pluto.schedule.TaskManager;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

public class ScheduleCheckTask extends Task {

	private static final Logger log = LoggerFactory.getLogger(ScheduleCheckTask.class);

	/**
	 * Filled once by the static block. execute treats the test and workflow-test sets as optional
	 * by checking them for null.
	 */
	public static String QUERY_SELECT_TARGET_SCHEDULE = null;
	public static String QUERY_SELECT_TARGET_CONTENT = null;
	public static String QUERY_SELECT_TEST_SCHEDULE = null;
	public static String QUERY_SELECT_TEST_CONTENT = null;
	public static String QUERY_SELECT_WF_TEST_SCHEDULE = null;
	public static String QUERY_SELECT_WF_TEST_CONTENT = null;

	/**
	 * Each list is run by executeUpdateList against a row's values, so every statement in it can
	 * use that row's ${...} placeholders.
	 */
	protected static List QUERY_LIST_UPDATE_TARGET_SCHEDULE = null;
	protected static List QUERY_LIST_UPDATE_TEST_SCHEDULE = null;
	protected static List QUERY_LIST_UPDATE_WF_TEST_SCHEDULE = null;

	/**
	 * Base directory for database-held content; files go into a per-day subdirectory beneath it.
	 */
	public static String CONTENTS_STORE_DIRECTORY = null;

	/**
	 * Holds the MAIL_ID of the schedule row being processed, or "NO ID", and is used in the
	 * task-creation error log.
	 */
	public String MAIL_ID = "";

	/* AB TEST */
	public static String QUERY_SELECT_TARGET_AB_TIME_SCHEDULE = null;
	public static String QUERY_UPDATE_AB_INFO = null;

	public static String QUERY_SEND_TYPE_CHECK = null;

	static {
		// Any failure while loading queries or the directory is logged and ends the JVM with
		// status 1, so the class never runs with part of its configuration missing.
		try {
			QUERY_SELECT_TARGET_SCHEDULE = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_TARGET_SCHEDULE");
			QUERY_SELECT_TARGET_CONTENT = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_TARGET_CONTENT");
			QUERY_LIST_UPDATE_TARGET_SCHEDULE = SqlManager.getMultiQuery("MAIN_SCHEDULE_CHECK",
					"QUERY_LIST_UPDATE_TARGET_SCHEDULE");

			QUERY_SELECT_TEST_SCHEDULE = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_TEST_SCHEDULE");
			QUERY_SELECT_TEST_CONTENT = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_TEST_CONTENT");
			QUERY_LIST_UPDATE_TEST_SCHEDULE = SqlManager.getMultiQuery("MAIN_SCHEDULE_CHECK",
					"QUERY_LIST_UPDATE_TEST_SCHEDULE");

			QUERY_SELECT_WF_TEST_SCHEDULE = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_WF_TEST_SCHEDULE");
			QUERY_SELECT_WF_TEST_CONTENT = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_WF_TEST_CONTENT");
			QUERY_LIST_UPDATE_WF_TEST_SCHEDULE = SqlManager.getMultiQuery("MAIN_SCHEDULE_CHECK",
					"QUERY_LIST_UPDATE_WF_TEST_SCHEDULE");

			QUERY_SELECT_TARGET_AB_TIME_SCHEDULE = SqlManager.getQuery("MAIN_SCHEDULE_CHECK",
					"QUERY_SELECT_TARGET_AB_TIME_SCHEDULE");
			QUERY_UPDATE_AB_INFO = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_UPDATE_AB_INFO");
			QUERY_SEND_TYPE_CHECK = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SEND_TYPE_CHECK");

			CONTENTS_STORE_DIRECTORY = eMsSystem.getProperty("content.store.directory");
		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}

	protected eMsConnection EMS_CONNECTION = null;

	protected eMsStatement __SELECT_STATEMENT__ = null;
	protected eMsStatement __EMS_EXEC_STATEMENT__ = null;
	protected eMsStatement __SELECT_AB_TIME_CHK_STATEMENT__ = null;

	protected eMsStatement __SEND_TYPE_CHECK__ = null;

	/**
	 * Runs as an interval task whose name carries the serial date at construction.
	 */
	public ScheduleCheckTask() {
		super(Task.TYPE_INTERVAL);
		setName("ScheduleCheckTask_at_".concat(Cal.getSerialDate()));
		setTaskID("ScheduleCheckTask");
	}

	@Override
	public void execute_initiate() throws Exception {
		// Renamed on every run so the name reflects this run's time, not the construction time.
		setName("ScheduleCheckTask_at_".concat(Cal.getSerialDate()));
		if (log.isDebugEnabled()) {
			log.debug("execute_initiate");
		}
		EMS_CONNECTION = ConnectionPool.getConnection();

		// If the first statement cannot be created, the connection is recycled and one fresh
		// connection is taken from the pool; a second failure is thrown.
		try {
			__SELECT_STATEMENT__ = EMS_CONNECTION.createStatement();
		} catch (Exception e) {
			EMS_CONNECTION.recycle();
			EMS_CONNECTION = ConnectionPool.getConnection();
			__SELECT_STATEMENT__ = EMS_CONNECTION.createStatement();
		}
		__EMS_EXEC_STATEMENT__ = EMS_CONNECTION.createStatement();
		__SELECT_AB_TIME_CHK_STATEMENT__ = EMS_CONNECTION.createStatement();

		__SEND_TYPE_CHECK__ = EMS_CONNECTION.createStatement();
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error(" Request Connection Error", thw);
	}

	@Override
	public void release_Resource() {
		// The null check covers a run where getConnection itself failed, leaving nothing to
		// return.
		if (EMS_CONNECTION != null) {
			EMS_CONNECTION.recycleStatement(__SELECT_STATEMENT__);
			EMS_CONNECTION.recycleStatement(__EMS_EXEC_STATEMENT__);
			EMS_CONNECTION.recycleStatement(__SELECT_AB_TIME_CHK_STATEMENT__);

			EMS_CONNECTION.recycleStatement(__SEND_TYPE_CHECK__);
			EMS_CONNECTION.recycle();
		}
	}

	@Override
	public void execute() throws Exception {
		// The target schedule is always processed. The workflow-test check is nested inside the
		// test check, so workflow-test rows are skipped whenever the test queries are absent.
		execute_createTask(QUERY_SELECT_TARGET_SCHEDULE, QUERY_SELECT_TARGET_CONTENT,
				QUERY_LIST_UPDATE_TARGET_SCHEDULE);
		if (log.isDebugEnabled()) {
			log.debug("execute execute_createTestTask method...[OK]");
		}

		if (QUERY_SELECT_TEST_SCHEDULE != null && QUERY_LIST_UPDATE_TEST_SCHEDULE != null) {
			execute_createTask(QUERY_SELECT_TEST_SCHEDULE, QUERY_SELECT_TEST_CONTENT, QUERY_LIST_UPDATE_TEST_SCHEDULE);
			if (log.isDebugEnabled()) {
				log.debug("execute execute_createTestTask method...[OK]");
			}

			if (QUERY_SELECT_WF_TEST_SCHEDULE != null && QUERY_LIST_UPDATE_WF_TEST_SCHEDULE != null) {
				execute_createTask(QUERY_SELECT_WF_TEST_SCHEDULE, QUERY_SELECT_WF_TEST_CONTENT,
						QUERY_LIST_UPDATE_WF_TEST_SCHEDULE);
				if (log.isDebugEnabled()) {
					log.debug("execute execute_createTestTask method...[OK]");
				}

			}
		}
	}

	/**
	 * Declared synchronized because wait(500L) below needs this object's monitor; without it the
	 * pause would throw IllegalMonitorStateException. It also keeps the three calls from execute
	 * from sharing the statements at once.
	 */
	private synchronized void execute_createTask(String TARGET_QUERY, String CONTENT_QUERY, List UPDATE_QUERY)
			throws Exception {
		eMsResultSet __RESULT_OF_SCHEDULE__ = null;
		eMsResultSet __RESULT_AB_TIME = null;
		eMsResultSet __RESULT_TYPE_CHK = null;

		StringBuffer buffer = new StringBuffer(256);
		StringBuffer buffer_ab = new StringBuffer(256);
		StringBuffer buffer_date = new StringBuffer(256);

		try {

			// Stays empty when the send-type query is missing or returns no row, which skips the
			// A/B block.
			String s_Type_chk = "";
			if (QUERY_SEND_TYPE_CHECK != null) {
				__RESULT_TYPE_CHK = __SEND_TYPE_CHECK__.executeQuery(QUERY_SEND_TYPE_CHECK);
				if (__RESULT_TYPE_CHK.next()) {
					s_Type_chk = __RESULT_TYPE_CHK.getString("SEND_CHK");
				}
			}

			// The A/B update block runs only when SEND_CHK is exactly 13 characters long; any
			// other length goes straight to the schedule query.
			if (s_Type_chk.length() == 13) {
				boolean b_Time_chk = true;

				__RESULT_AB_TIME = __SELECT_AB_TIME_CHK_STATEMENT__
						.executeQuery(QUERY_SELECT_TARGET_AB_TIME_SCHEDULE);

				Properties AB_INFO = new Properties();
				while (__RESULT_AB_TIME.next()) {
					__RESULT_AB_TIME.putToMap(AB_INFO, false);

					// A row is updated only when AB_TYPE is non-empty and AB_ID equals "RS".
					if (!AB_INFO.getProperty("AB_TYPE").equals("") && AB_INFO.getProperty("AB_ID").equals("RS")
							&& b_Time_chk) {
						eMsStatement __UPDATE_AB_STATEMENT__ = null;

						try {
							buffer_date.setLength(0);
							// A separate statement is used for each update so the A/B result set
							// open on its own statement keeps iterating.
							__UPDATE_AB_STATEMENT__ = EMS_CONNECTION.createStatement();

							// Fills the ${NAME} placeholders in the A/B update query from the
							// current A/B row before it is executed.
							StringConvertUtil.ConvertString(buffer_date, QUERY_UPDATE_AB_INFO, AB_INFO, "${", "}", true,
									false);

							__UPDATE_AB_STATEMENT__.executeUpdate(buffer_date.toString());

							buffer_ab.setLength(0);
							buffer_date.setLength(0);

						} catch (Exception e) {
							// A failed A/B update is logged and the loop moves on to the next A/B
							// row.
							log.error("UPDATE_AB_INFO error", e);
						} finally {
							if (__UPDATE_AB_STATEMENT__ != null) {
								EMS_CONNECTION.recycleStatement(__UPDATE_AB_STATEMENT__);
							}
						}
					}

				}

			}

			if (log.isDebugEnabled()) {
				log.debug("exec=>" + TARGET_QUERY);
			}
			__RESULT_OF_SCHEDULE__ = __SELECT_STATEMENT__.executeQuery(TARGET_QUERY);

			if (log.isDebugEnabled()) {
				log.debug("exec=>[OK]");
			}

			while (__RESULT_OF_SCHEDULE__.next()) {

				// A fresh Properties object per row keeps one row's values from carrying into the
				// next.
				Properties SCHEDULE_INFO = new Properties();

				__RESULT_OF_SCHEDULE__.putToMap(SCHEDULE_INFO, false);

				MAIL_ID = SCHEDULE_INFO.getProperty("MAIL_ID", "NO ID");

				// CONTENT_ROOT defaults to "WEB"; only "DB", in any case, triggers the content
				// fetch and file write. Every other row goes straight to task creation.
				if (SCHEDULE_INFO.getProperty("CONTENT_ROOT", "WEB").equalsIgnoreCase("DB")) {
					eMsStatement __CONTENT_STATEMENT__ = null;
					eMsResultSet __RESULT_OF_CONTENT__ = null;
					String __REAL_CONTENTS__ = null;
					try {
						// A new statement is used per row because __SELECT_STATEMENT__ still holds
						// the open schedule result set.
						__CONTENT_STATEMENT__ = EMS_CONNECTION.createStatement();
						buffer.setLength(0);
						StringConvertUtil.ConvertString(buffer, CONTENT_QUERY, SCHEDULE_INFO, "${", "}", true, false);
						if (log.isDebugEnabled()) {
							log.debug("exec=>" + buffer.toString());
						}
						__RESULT_OF_CONTENT__ = __CONTENT_STATEMENT__.executeQuery(buffer.toString());
						if (log.isDebugEnabled()) {
							log.debug("exec=>[OK]");
						}
						if (__RESULT_OF_CONTENT__.next()) {
							// Only the first column of the first content row is read, as a
							// character stream turned into a string.
							__REAL_CONTENTS__ = __RESULT_OF_CONTENT__.getCharStreamAsString(1);
							if (log.isDebugEnabled()) {
								log.debug("CONTENT=>{}", __REAL_CONTENTS__);
							}
						} else {
							// With no content row, status "41" is written through the update list
							// and the row is skipped. The finally block still recycles the
							// statement.
							log.error("DB CONTENT GET no content next");
							SCHEDULE_INFO.setProperty("UPDATE_JOB_STATUS", "41");
							EMS_CONNECTION.executeUpdateList(UPDATE_QUERY, SCHEDULE_INFO, "${", "}", false);
							continue;
						}
					} catch (Exception e) {
						log.error("content update error", e);
						SCHEDULE_INFO.setProperty("UPDATE_JOB_STATUS", "41");
						EMS_CONNECTION.executeUpdateList(UPDATE_QUERY, SCHEDULE_INFO, "${", "}", false);
						continue;
					} finally {
						if (__CONTENT_STATEMENT__ != null) {
							EMS_CONNECTION.recycleStatement(__CONTENT_STATEMENT__);
						}
						if (__RESULT_OF_CONTENT__ != null) {
							__RESULT_OF_CONTENT__.close();
						}
					}

					// The path is the store directory, then the day subdirectory from
					// CheckSubDirectory, then POST_ID plus ".db". For example, POST_ID 1001 gives
					// <dir>/<day>/1001.db; without POST_ID the serial date is used as the name.
					String __CONTENT_SAVE_FILE_NAME__ = FileElement.CheckSubDirectory(CONTENTS_STORE_DIRECTORY,
							Cal.getDayDate())
							+ "/" + SCHEDULE_INFO.getProperty("POST_ID", Cal.getSerialDate()) + ".db";
					eMsFileWriter wt = null;
					try {
						wt = new eMsFileWriter(__CONTENT_SAVE_FILE_NAME__);
						wt.write(__REAL_CONTENTS__);
						wt.flush();

						// CONTENT is replaced only after a successful write, pointing at the saved
						// file.
						SCHEDULE_INFO.setProperty("CONTENT", "file://" + __CONTENT_SAVE_FILE_NAME__);
					} catch (Exception e) {
						log.error("content file write error", e);
						SCHEDULE_INFO.setProperty("UPDATE_JOB_STATUS", "41");
						EMS_CONNECTION.executeUpdateList(UPDATE_QUERY, SCHEDULE_INFO, "${", "}", false);
						continue;
					} finally {
						// Close errors are ignored so they cannot undo a row whose content was
						// already written.
						try {
							if (wt != null) {
								wt.close();
							}
						} catch (Exception e) {

						}
					}
				}

				// Status "--" is set here and written by the update list once the task has been
				// handed over.
				SCHEDULE_INFO.setProperty("UPDATE_JOB_STATUS", "--");
				if (log.isDebugEnabled()) {
					log.debug(" is create new MakeSendInfoTask " + SCHEDULE_INFO.getProperty("POST_ID"));
				}
				try {
					log.debug(SCHEDULE_INFO.toString());

					// The factory picks the Task implementation from the row's values and the
					// fixed argument 4; the result is cast to Task.
					Task make_info = (Task) MailSendingInstanceFactory.getInstance(SCHEDULE_INFO, (short) 4);
					log.info(" is Popup MailSendTask => " + SCHEDULE_INFO.getProperty("SEND_TYPE") + "_"
							+ SCHEDULE_INFO.getProperty("SEND_STATE") + " =>" + make_info.getClass().getName());

					make_info.setTaskProperty(SCHEDULE_INFO);

					// The update list runs only if executeTask returns normally.
					// AlreadyRegistTaskException skips both the update and the pause, so that row
					// is not marked.
					TaskManager.executeTask(make_info);
					EMS_CONNECTION.executeUpdateList(UPDATE_QUERY, SCHEDULE_INFO, "${", "}", false);
					// short pause before handling the next scheduled row
					try {
						// wait releases the monitor during the pause. On interrupt, the flag is
						// restored and the loop over remaining rows ends.
						wait(500L);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					} catch (Exception e) {
					}
				} catch (AlreadyRegistTaskException e) {
					log.info("AlreadyRegistTaskException is skip [msg:{}]", e.getMessage());
				} catch (Exception e) {
					log.error("[" + MAIL_ID + "] " + SCHEDULE_INFO.getProperty("POST_ID") + " " + getName()
							+ " schedulechecktask.create.info.err");
					log.error(getName(), e);
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			// All three result sets are closed here, and close errors are swallowed so they cannot
			// replace an exception already being thrown.
			try {
				if (__RESULT_OF_SCHEDULE__ != null) {
					__RESULT_OF_SCHEDULE__.close();
				}
				if (__RESULT_AB_TIME != null) {
					__RESULT_AB_TIME.close();
				}
				if (__RESULT_TYPE_CHK != null) {
					__RESULT_TYPE_CHK.close();
				}
			} catch (Exception e) {
			}
		}

	}

}
