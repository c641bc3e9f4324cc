/*
 * Resends SMS work on a schedule, in two steps that share instance state and must run in order.
 * execute_ListLoad reads work rows from the database and spools every row whose channel type is
 * SMS through a SpoolControlTask. It keeps each spool info that has files in SPOOLINFO_LIST and
 * maps it to its row Properties in PROP_MAP. execute_ListSend then walks that list, pops each
 * spool line, decrypts the phone number when encryption is on, drops rejected lines and registers
 * the rest in a BufferedAgentPool for the line's SMS domain. Both methods are synchronized on the
 * task, so their waits release the lock between rows and spools.
 */
package jupiter.mass.send.task;

import com.humuson.tms.constrants.ChannelType;
import com.humuson.tms.constrants.CommonColumn;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.CommonStepMailSendTask;
import jupiter.mass.send.basic.SendStopException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.panopticon.filter.RejectFilter;
import pluto.schedule.Task;
import pluto.secure.crypto.CryptoUtil;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;
import pluto.util.convert.StringConvert;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.Popper;
import venus.spool.common.task.SpoolControlTask;

public class SmsPersonalResendTask extends CommonStepMailSendTask {
	private static final Logger log = LoggerFactory.getLogger(SmsPersonalResendTask.class);
	/**
	 * When "Y", each spool line's phone number is decrypted before sending; with an empty ENC_KEY
	 * the two-argument CryptoUtil.decrypt is used instead of the keyed one.
	 */
	private static final String ENC_YN = eMsSystem.getProperty("member.info.encrypt.yn", "N");
	private static final String ENC_KEY = eMsSystem.getProperty("member.info.encrypt.key", "");

	private static String QUERY_SELECT_PERSONAL_RESEND_WORK_INFO = null;
	private static String QUERY_UPDATE_LIST_STATE_QUERY = null;
	private static String QUERY_SELECT_LIST_LOAD_QUERY = null;
	private static String QUERY_SELECT_RESEND_TABLE_INFO = null;
	private static String instance_QUERY_TARGET_TABLE_INFO = null;
	private static String QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO = null;
	private static String QUERY_CHECK_SMS_TYPE = null;

	/* 정적 DB 쿼리셋팅 */
	static {
		try {
			QUERY_SELECT_PERSONAL_RESEND_WORK_INFO = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_PERSONAL_RESEND_WORK_INFO");
			QUERY_UPDATE_LIST_STATE_QUERY = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_UPDATE_LIST_STATE_QUERY");
			QUERY_SELECT_LIST_LOAD_QUERY = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_LIST_LOAD_QUERY");
			QUERY_SELECT_RESEND_TABLE_INFO = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_RESEND_TABLE_INFO");
			QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO");
			QUERY_CHECK_SMS_TYPE = SqlManager.getQuery("COMMON", "QUERY_CHECK_SMS_TYPE");
		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Rebuilt on each list-load pass; only spool infos that have at least one spool file are
	 * added.
	 */
	public ArrayList SPOOLINFO_LIST = new ArrayList();

	private Properties PROP = null;
	/**
	 * Keyed by object identity, so each SpoolInfo instance finds the Properties of its own work
	 * row even if two infos are equal by equals().
	 */
	private IdentityHashMap PROP_MAP = new IdentityHashMap();

	/** 생성자 */
	public SmsPersonalResendTask() throws Exception {
		// Registers this as an interval task with interval argument 1L; the scheduler in the base
		// class decides when each load and send pass runs.
		super(Task.TYPE_INTERVAL, 1L);
		setName("SmsPersonalResendTask");
		setTaskID("SmsPersonalResendTask");
		if (log.isDebugEnabled()) log.debug("PERSONAL RESEND Instance Create...");
	}

	/**
	 * Only casts the argument and logs; an argument that is not a Properties throws
	 * ClassCastException.
	 */
	public static void init(Object tmp) throws Exception {
		Properties prop = (Properties) tmp;
		if (log.isDebugEnabled()) log.debug("PERSONAL RESEND INIT...");
	}

	/**
	 * SET TASK PROPERTY <BR>
	 * 
	 * @param Properties
	 *            prop
	 */
    @Override
	public void setTaskProperty(Properties prop) {
	}

	/**
	 * DO ERROR PROCESS <BR>
	 * 
	 * @param Throwable thr
	 */
    @Override
	public void doErrorProcess(Throwable thr) {
	}

	/**
	 * EXECUTE CONTENT LOAD <BR>
	 * 
	 * @exception Exception
	 */
    @Override
	protected void execute_ContentLoad() throws Exception {
	}

	/**
	 * EXECUTE LIST MAKE <BR>
	 * 
	 * @exception Exception
	 */
    @Override
	protected void execute_ListMake() throws Exception {
	}

	@Override
	public void execute_initiate() throws Exception {
		super.execute_initiate();
		// The serial date makes each pass's work file id distinct, e.g. "personal_resend_"
		// followed by the current serial date.
		WORK_FILE_ID = "personal_resend_".concat(Cal.getSerialDate());
		// The analyzer is limited to today's date and reset to step 0 before every pass.
		SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());
		SPOOL_ANALYZER.setStep(0);
		if (log.isDebugEnabled()) log.debug("REAL TIME Instance Initiate...");
	}

	@Override
	public void release_Resource() {
		super.release_Resource();
	}

    /**
     * Left empty, so state updates requested by the base class have no effect for this task.
     */
    @Override
	protected void updateTaskState(String __TYPE__, String __STATE__, String __STATE_MSG__) {

	}

	@SuppressWarnings("unchecked")
    @Override
	protected synchronized void execute_ListLoad() throws Exception {
		// Both collections are cleared first, so a send pass sees only the rows loaded in the
		// latest load pass.
		SPOOLINFO_LIST.clear();
		PROP_MAP.clear();
		SpoolInfo spInfo = null;
		Vector v = null;
		eMsConnection conn = null;
		eMsStatement __EMS_EXEC_STATEMENT__ = null;
		eMsResultSet rs = null;
		SpoolControlTask targetTask = null;

		Properties oProp;
		String sPostId = "";

		try {
			conn = ConnectionPool.getConnection();
			__EMS_EXEC_STATEMENT__ = conn.createStatement();
			rs = __EMS_EXEC_STATEMENT__.executeQuery(QUERY_SELECT_PERSONAL_RESEND_WORK_INFO);
			// Each row gets its own Properties, kept with its spool info so execute_ListSend
			// uses that row for the popper, the reject filter and the domain.
			PROP = new Properties();
			while (rs.next()) {
				PROP = new Properties();
				rs.putToMap(PROP, false);
				// the SMS channel's work rows only: the mail and push resend tasks read the same query
				if (!ChannelType.SMS.getCode().equals(PROP.getProperty(CommonColumn.CHANNEL_TYPE.getCode()))) continue;
				// the failure update below closes the row that failed
				sPostId = PROP.getProperty("POST_ID");
				// Copies the mapping header from the spool info already registered under the row's
				// POST_ID, so the resend spool uses the same column layout.
				PROP.setProperty("MAPPINGHEADER", SpoolInfoManager.getSpoolInfo(PROP.getProperty("POST_ID")).getMappingHeader());
				targetTask = (SpoolControlTask) InstanceFactory.getInstance(PROP, (short) 7);
				targetTask.setTaskProperty(PROP);
				targetTask.internal_execute();
				spInfo = targetTask.getSpoolInfo();
				// Registered under ID + "_" + send state + serial date, e.g. "P1_" + "R" + date,
				// so repeated resends of one post get separate keys.
				SpoolInfoManager.registSpoolInfo(spInfo, spInfo.getID() + "_" + spInfo.getSendState() + Cal.getSerialDate());
				v = spInfo.getSpoolFilesInfo();
				if (v != null && v.size() > 0) {
					this.SPOOLINFO_LIST.add(spInfo);
					PROP_MAP.put(spInfo, PROP);
				}
				try {
					// Pauses about one second between rows; because the method is synchronized,
					// wait() releases the task's monitor meanwhile.
					wait(1000);
				} catch (Exception ww) {
				}
			}
		} catch (Exception e) {
			// Any exception ends the whole loop; rows not yet read are left for a later pass.
			log.error(getName(), e);
			try {
				oProp = new Properties();
				oProp.setProperty("POST_ID", sPostId);
				if (log.isDebugEnabled()) {
					log.debug("QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO : " + QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO);
					log.debug("oProp : " + oProp);
					log.debug("__EMS_EXEC_STATEMENT__ :  " + __EMS_EXEC_STATEMENT__);
				}
				// Substitutes ${POST_ID} into the update query with the last SMS row's POST_ID, or
				// "" if the failure came before any SMS row was read.
				__EMS_EXEC_STATEMENT__.executeUpdate(StringConvertUtil.ConvertString(QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO, oProp, "${", "}", false, false));
			} catch (Exception e1) {
				log.error(getName(), e1);
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (__EMS_EXEC_STATEMENT__ != null) {
				__EMS_EXEC_STATEMENT__.close();
			}
			if (conn != null) {
				// The connection is returned to the pool rather than closed.
				conn.recycle();
			}
		}
	}

	/**
	 * EXECUTE START UP <BR>
	 * 
	 * @exception Exception
	 */
    @Override
	protected void execute_Startup() throws Exception {
	}

	/**
	 * EXECUTE FINISH <BR>
	 * 
	 * @exception Exception
	 */
    @Override
	protected void execute_Finish() throws Exception {
	}

	/**
	 * EXECUTE LIST SEND <BR>
	 * 
	 * @exception Exception
	 */
    @Override
	protected synchronized void execute_ListSend() throws Exception {
		if (SPOOLINFO_LIST == null) {
			log.debug(" No Real Data.... So Skip ");
		}
		if (SPOOLINFO_LIST != null) {
			Iterator it = SPOOLINFO_LIST.iterator();
			while (it.hasNext()) {
				mailSpoolInfo = (SpoolInfo) it.next();
				PROP = (Properties) PROP_MAP.get(mailSpoolInfo);
				// A null entry returns from the whole method, so remaining entries and the final
				// flush are skipped.
				if (mailSpoolInfo == null) {
					log.debug("SMS SPOOL INFO IS NULL SO SKIP..");
					return;
				}

				// A popper is taken for each spool info, then bound to that row's Properties and
				// spool files just below.
				this.SPOOL_POPPER = Popper.getInstance();

				// skipped with continue, so later entries in SPOOLINFO_LIST are still sent.
				if (mailSpoolInfo.getSpoolFilesInfo().isEmpty()) {
					log.debug("No Real Data.... So Skip");
					continue;
				}
				try {
					this.SPOOL_POPPER.setTaskProp(PROP);
					this.SPOOL_POPPER.init(SPOOL_DIRECTORY, mailSpoolInfo.getSpoolFilesInfo());
				} catch (Exception ex) {
					log.error("spool popper error", ex);
					continue;
				}
				// Runs after init, which throws instead of leaving the popper null.
				if (this.SPOOL_POPPER == null) {
					log.error("No Real Data.... So Skip");
					return;
				}

				if (execute_StopCheck()) {
					throw new SendStopException(getName() + " receive stop signal");
				}

				// The filter comes from the row's own Properties; when it is null, lines go to the
				// pool without reject checks.
				RejectFilter instanceRejectFilter = RejectFilter.getFilterInstance(PROP);
				String nextSpool = null;
				String domain = null;
				int spoolPatchCount = 0;
				BufferedAgentPool pool = null;
				String email_str = null;
				String email_en = null;
				String ori_Spool = null;
				StringBuffer strBuffer = new StringBuffer(1024);
				int email_en_len = 0;

				//SMS영역인지 LMS영역인지
				domain = PROP.getProperty("SMS_TYPE").toLowerCase();
				//SMS_TYPE값이 없으면 DB에서 SMS_TYPE값 가져오기
				if ("".equals(domain)) {
					// The suffix test below reads SMS_TYPE from PROP again, so a type fetched from
					// the database here never gets the "d" suffix.
					domain = getSmstype();
				}
				//SMS/LMS 이면서 DONGBO_YN이 Y이면 도메인 뒤에 "d"를 붙임
				if ("SMS".equalsIgnoreCase(PROP.getProperty("SMS_TYPE")) || "LMS".equalsIgnoreCase(PROP.getProperty("SMS_TYPE"))) {
					if (PROP.getProperty("DONGBO_YN").equals("Y")) {
						domain = domain + "d";
					}
				}

				while ((nextSpool = (String) this.SPOOL_POPPER.next()) != null) {
					if (nextSpool == null || nextSpool.length() < 1) {
						continue;
					}
					if ((spoolPatchCount++ % instance_STOP_CHECK_RECYCLE) == 0) {
						if (execute_StopCheck()) {
							throw new SendStopException(getName() + " receive stop signal");
						}
					}

					String phoneEn = null;
					String phoneStr = null;

					try {
						ori_Spool = nextSpool;
						if (ENC_YN.equals("Y")) {
							phoneEn = getSecureSms(nextSpool);
							// The channel test reads TASK_PROPERTY, not the row's PROP; for PUSH
							// the extracted value is used as is.
							if (!ChannelType.PUSH.getCode().equals(TASK_PROPERTY.getProperty(CommonColumn.CHANNEL_TYPE.getCode()))) {
								if (ENC_KEY.equals("")) {
									phoneStr = CryptoUtil.decrypt(phoneEn, "TELNO_ENCR");
								} else {
									phoneStr = CryptoUtil.decrypt(phoneEn, "TELNO_ENCR", ENC_KEY);
								}
							} else {
								phoneStr = phoneEn;
							}
							// 암호화된 MSISDN + <TMS_DECRYPT> + 복호화된 데이터 + 기존 데이터 합치기
							strBuffer.setLength(0);
							// The line becomes encrypted value, marker, decrypted value, then the
							// original line minus its first phoneEn.length() characters.
							strBuffer.append(phoneEn).append("<TMS_DECRYPT>").append(phoneStr).append(nextSpool.substring(phoneEn.length()));
							nextSpool = strBuffer.toString();
						}

						// A null domain, as when the SMS_TYPE lookup finds no value, sends each
						// line to processSyntaxErrorSpool instead of a pool.
						if (domain == null) {
							processSyntaxErrorSpool(nextSpool);
							continue;
						}

						if (instanceRejectFilter != null) {
							SPOOL_ANALYZER.parse(nextSpool);
							if (instanceRejectFilter.isFiltered(SPOOL_ANALYZER)) {
								continue;
							}
							// A line that passes the filter is replaced by the analyzer's
							// single-recipient form of it.
							nextSpool = SPOOL_ANALYZER.composeSingleRcptSend();
						}

						pool = getBufferedObjectPool(domain);
						pool.registSpool(domain, nextSpool);
					} catch (OutOfMemoryError outError) {
						log.error("OOM error", outError);
						System.gc();
						try {
							wait(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);
						} catch (Exception ww) {
						}
						try {
							// ori_Spool is the line as popped, before decryption, so a requeued
							// line carries no plain-text number.
							SpoolingManager.registSpool(ori_Spool);
						} catch (Exception _ex) {
							log.error("error", _ex);
							ErrorSpoolLogger.put(ori_Spool);
						}
					} catch (Throwable err) {
						log.error("error", err);
						// Logs the line as read when it was decrypted, so no number goes out in plain text.
						ErrorSpoolLogger.put(("Y".equals(ENC_YN) ? ori_Spool : nextSpool) + " => send : " + err.toString());
					}
				}

				if (log.isDebugEnabled()) log.debug("EXEC BufferedAgentPool.flushAll()");
				// Flushes pooled lines after each spool info, so one spool's sends are pushed out
				// before the next starts.
				BufferedAgentPool.flushAll();
				if (log.isDebugEnabled()) log.debug("EXEC execute_ListSend [OK]");

				wait_thread(100);
			}
		}
		// A last flush covers the case where the list had no entries to send.
		BufferedAgentPool.flushAll();
	}
    
    @Override
	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
        return BufferedAgentPool.getBufferedObjectPool("single", domain);
    }

	/**
	 * SMS TYPE CHECK<BR>
	 * 
	 * @exception Exception
	 */
	private String getSmstype() throws Exception {
		eMsConnection emsConnection = null;
		try {

			emsConnection = ConnectionPool.getConnection();
			StringBuffer buffer = new StringBuffer(256);
			// ${...} placeholders are filled from PROP, the work row of the spool info being sent.
			StringConvert.ConvertStringUseMap(buffer, QUERY_CHECK_SMS_TYPE, PROP, "${", "}", false, true);
			Properties m = new Properties();
			// Runs the filled query and copies the single result row into m.
			emsConnection.putSingleResultToMap(buffer.toString(), m);

			// Returns null if the result has no SMS_TYPE column value.
			return m.getProperty("SMS_TYPE");
		} catch (Exception e) {
			log.error(getName(), e);
			// Errors are logged and rethrown wrapped, which goes to the send loop's Throwable
			// handler for the current spool.
			throw new Exception(e);
		} finally {
			if (emsConnection != null) {
				emsConnection.recycle();
			}
		}
	}

	/**
	 * INTERNAL WAIT THREAD<BR>
	 * 
	 * @param long
	 *            time
	 */
	private synchronized void wait_thread(long time) throws InterruptedException {
		try {
			// Releases the task's monitor while waiting; an InterruptedException is swallowed, so
			// the caller simply continues.
			wait(time);
		} catch (Exception e) {
		}
	}
}
