/*
 * Runs one bulk send as a fixed sequence: execute calls startup, content load, list make, list
 * load, list send and finish in that order. Subclasses supply list making, startup, finish, the
 * stop check, the per-domain pool and three rejection handlers. Content and spool settings are
 * read as XML from TASK_PROPERTY and registered with shared managers, and execute_ListLoad sets
 * mailSpoolInfo, which the send step needs. The send step pops each spool line, takes the
 * recipient from the text before the first '|', runs it through domain, hard-bounce, deny, reject
 * and DNS filters, and registers the lines that pass with a pool for their domain.
 */
package jupiter.common.task;

import com.humuson.tms.constrants.ChannelType;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.mass.send.basic.SendStopException;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.task.DenyFilterTask;
import pluto.common.task.HardBounceFilterTask;
import pluto.config.eMsSystem;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsStatement;
import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.mail.mx.LookupCacheManager;
import pluto.mail.mx.exception.NameNotKnownException;
import pluto.panopticon.filter.RejectFilter;
import pluto.panopticon.monitor.MailSendDomainFilter;
import pluto.schedule.Task;
import pluto.secure.crypto.CryptoUtil;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.parser.SpoolAnalyzer;
import venus.spool.common.popper.Popper;

/**
 * 대량메일발송 Task
 */
public abstract class AbstractMailSendTask extends Task {
	private static final Logger log = LoggerFactory.getLogger(
			AbstractMailSendTask.class);

	public static int STOP_CHECK_RECYCLE = 1000;
	/**
	 * Compared with "Y": ERR_CHECK turns on the hard-bounce check, DENY_CHECK the deny check, and
	 * ENC_YN the decrypt-and-rebuild path in execute_ListSend.
	 */
	public static String ERR_CHECK = null;
	public static String DENY_CHECK = null;
	public static String ENC_PA = null;
	public static String ENC_YN = null;

	static {
		// A non-numeric stop.check.cycle or any failure while reading these settings logs the
		// message and ends the JVM with exit code 1. The stop cycle must be positive because it is
		// used as a modulus.
		try {
			STOP_CHECK_RECYCLE = Integer.parseInt(eMsSystem.getProperty("stop.check.cycle",
					"1000"));
			ERR_CHECK = eMsSystem.getProperty("hardbounce.filter.check", "N");
			DENY_CHECK = eMsSystem.getProperty("deny.filter.check", "N");
			ENC_PA = eMsSystem.getProperty("member.info.encrypt.key", "CHANGE_ME_ENCRYPT_KEY");
			ENC_YN = eMsSystem.getProperty("member.info.encrypt.yn", "N");

		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Per-instance copy of the stop cycle, so a subclass can change its own check frequency
	 * without touching the shared static.
	 */
	protected int instance_STOP_CHECK_RECYCLE = STOP_CHECK_RECYCLE;

	protected String WORK_FILE_ID = null;

	protected String POST_ID = null;

	protected String CHANNEL_TYPE = null;

	/**
	 * Holds the lookup result for the current line; only a NameNotKnownException sends the line to
	 * passDomainNotFound.
	 */
	protected Throwable DOMAIN_NOT_FOUND_EXCEPTION = null;

	/**
	 * Set by execute_ListLoad; while it is null both send methods only log and return.
	 */
	protected SpoolInfo mailSpoolInfo = null;

	protected ContentInfo SEND_CONTENT_INFO = null;

	protected SpoolAnalyzer SPOOL_ANALYZER = null;

	protected Popper SPOOL_POPPER = null;

	protected String SPOOL_DIRECTORY = null;

	protected final static String REALTIME_SEARCH = "05";

	protected final static String REALTIME_INPUT = "06";

	protected static String QUERY_UPDATE_REALTIME_THREAD_STATUS_INFO = null;

	public AbstractMailSendTask() throws Exception {
		this(Task.TYPE_TRANSACTION, Task.DEFAULT_EXECUTE_INTERVAL);
	}

	protected AbstractMailSendTask(short type) throws Exception {
		this(type, Task.DEFAULT_EXECUTE_INTERVAL);
	}

	/**
	 * Every constructor ends here. It copies the stop cycle, takes the shared SpoolAnalyzer and
	 * reads spool.temp.save.dir, which execute_ListSend hands to the popper.
	 */
	protected AbstractMailSendTask(short type, long interval) throws Exception {
		super(type, interval);
		instance_STOP_CHECK_RECYCLE = STOP_CHECK_RECYCLE;
		SPOOL_ANALYZER = SpoolAnalyzer.getSpoolAnalyzer();
		SPOOL_DIRECTORY = eMsSystem.getProperty("spool.temp.save.dir");
	}

	/**
	 * Subclass hook; returning false makes execute return before startup, so no step runs.
	 */
	protected boolean isPossibleProcessing() {
		return true;
	}

	/**
	 * Only SendStopException is caught here. It comes from the stop checks and records a thread
	 * status. Any other exception from a step propagates and skips the remaining steps, including
	 * execute_Finish.
	 */
	public void execute() throws Exception {
		try {
			if (isPossibleProcessing() == false) {
				return;
			}

			// 1. STARTUP
			if (log.isDebugEnabled()) {
				log.debug(" is execute execute_Startup Method...");
			}
			execute_Startup();
			if (log.isDebugEnabled()) {
				log.debug(" is execute execute_Startup Method...[OK]");
			}

			// 2. ContentInfo Load
			if (log.isDebugEnabled()) {
				log.debug(" is execute execute_ContentLoad Method...");
			}
			execute_ContentLoad();
			if (log.isDebugEnabled()) {
				log.debug(" is execute execute_ContentLoad Method...[OK]");
			}

			// 3. Create spool
			if (log.isDebugEnabled()) {
				log.debug(" is execute execute_ListMake Method...");
			}
			execute_ListMake();
			if (log.isDebugEnabled()) {
				log.debug(" is execute execute_ListMake Method...[OK]");
			}

			// 4. WORK SPOOL FILE LOAD & SpoolingManager REGIST
			if (log.isDebugEnabled()) {
				log.debug(" is execute execute_ListLoad Method...");
			}
			execute_ListLoad();
			if (log.isDebugEnabled()) {
				log.debug(" is execute execute_ListLoad Method...[OK]");
			}

			// 5. SPOOL SEND	
			if (log.isDebugEnabled()) {
				log.debug(" is execute execute_ListSend Method...");
			}
			execute_ListSend();
			if (log.isDebugEnabled()) {
				log.debug(" is execute execute_ListSend Method...[OK]");
			}

			// 6. FINISH
			if (log.isDebugEnabled()) {
				log.debug(" is execute execute_Finish Method...");
			}
			execute_Finish();
			if (log.isDebugEnabled()) {
				log.debug(" is execute execute_Finish Method...[OK]");
			}
		} catch (SendStopException e) {
			// TASK THREAD STOP SIGNAL.....
			update_thread_status("32");
			log.error(getName(), e);
		}
	}

	/**
	 * 실시간 데이타 전송에 대한 진행상황 업데이트 TASK_PROPERTY 에 thread_status 값으로 update함.
	 */
	protected void update_thread_status(String thread_code) throws Exception {
		// Stores the code in TASK_PROPERTY first, so the ${NAME} markers in the update query are
		// filled from the properties with THREAD_STATUS included. A failure is logged and
		// rethrown.
		TASK_PROPERTY.setProperty("THREAD_STATUS", thread_code);

		eMsConnection conn = null;
		eMsStatement stmt = null;

		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.createStatement();

			StringBuffer buffer = new StringBuffer();
			StringConvertUtil.ConvertString(buffer,
					QUERY_UPDATE_REALTIME_THREAD_STATUS_INFO, TASK_PROPERTY,
					"${", "}", true, false);
			stmt.executeUpdate(buffer.toString());
		} catch (Exception e) {
			log.error(getName(), e);
			throw e;
		} finally {
			// The statement goes back through its connection before the connection itself is
			// recycled, on success and failure alike.
			if (conn != null) {
				conn.recycleStatement(stmt);
				conn.recycle();
			}
		}
	}

	/**
	 * Synchronized so that the wait() in the OOM handler owns this object's monitor.
	 */
	protected synchronized void execute_ListSend() throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("EXEC execute_ListSend");
		}

		if (mailSpoolInfo != null) {
			SPOOL_POPPER = Popper.getInstance();

			// An empty file list ends the step before the popper is initialised.
			if (mailSpoolInfo.getSpoolFilesInfo().isEmpty()) {
				log.debug("No Real Data.... So Skip");
				return;
			}

			try {
				SPOOL_POPPER.setTaskProp(TASK_PROPERTY);
				SPOOL_POPPER.init(SPOOL_DIRECTORY, mailSpoolInfo
						.getSpoolFilesInfo());
			} catch (Exception ex) {
				// An init failure is only logged; the loop below still reads from the popper.
				log.error("spool popper error", ex);
			}

			if (SPOOL_POPPER == null) {
				log.error("{} No Real Data.... So Skip", getName());
				return;
			}

			// One stop check runs before any line is read, so a stop that is already requested
			// sends nothing.
			if (execute_StopCheck()) {
				throw new SendStopException(getName() + " receive stop signal");
			}

			// A null filter means no per-record reject filtering.
			RejectFilter instanceRejectFilter = RejectFilter
					.getFilterInstance(TASK_PROPERTY);
			String nextSpool = null;
			String domain = null;
			int spoolPatchCount = 0;
			BufferedAgentPool pool = null;

			String email_str = null;
			String email_en = null;
			String ori_Spool = null;

			// Reused for every rebuilt line and cleared before each use.
			StringBuffer strBuffer = new StringBuffer(1024);
			int email_en_len = 0;

			while ((nextSpool = (String) SPOOL_POPPER.next()) != null) {

				// Empty lines are skipped before the counter below, so they don't advance the
				// stop-check count.
				if (nextSpool == null || nextSpool.length() < 1) {
					continue;
				}

				// Post-increment means the check runs when the count is 0, 1000, 2000 and so on:
				// with a cycle of 1000, on the 1st, 1001st and 2001st non-empty line.
				if ((spoolPatchCount++) % instance_STOP_CHECK_RECYCLE == 0) {
					if (execute_StopCheck()) {
						throw new SendStopException(getName()
								+ " receive stop signal");
					}
				}

				try {
					ori_Spool = nextSpool;
					if ("Y".equals(ENC_YN)) {
						// get encrypt email
						email_en = getSecureEmail(nextSpool);

						// get decrypt email
						email_str = getDecryptEmail(email_en);

						// get domain
						domain = StringUtil.getDomain(email_str);

						// length of email_en
						email_en_len = email_en.length();

						// rebuild spool with the decrypted email
						strBuffer.setLength(0);
						strBuffer.append(email_en).append("<TMS_DECRYPT>")
								.append(email_str).append(
										nextSpool.substring(email_en_len));
						// ori_Spool keeps the line as read, before the rebuild.
						ori_Spool = nextSpool;
						nextSpool = strBuffer.toString();

					} else {
						// Without encryption the first field is used as the address as it stands,
						// and the line is not rebuilt.
						email_str = getSecureEmail(nextSpool);
						domain = StringUtil.getDomain(email_str);
					}
					// a push list's devices go to the push zone, as the push test and resend sends route them
					if (ChannelType.PUSH.getCode().equals(CHANNEL_TYPE)) domain = "push";
					// A null domain means no domain could be taken from the address; the line goes
					// to processSyntaxErrorSpool.
					if (domain == null) {
						processSyntaxErrorSpool(nextSpool);
						continue;
					}

					// When a domain filter is configured, lines whose domain it matches go to
					// passRejectDomain and are not sent.
					if (MailSendDomainFilter.isFilterPresent()
							&& MailSendDomainFilter.isTargetDomain(domain)) {
						// 메일 전송 대상 domain 이 아닌 경우
						passRejectDomain(nextSpool);
						continue;
					}

					// The hard-bounce and deny checks run only when their flag is Y and the
					// address is non-empty; a hit is handled like a filtered domain.
					if (ERR_CHECK.equals("Y") && !email_str.equals("")) {
						if (HardBounceFilterTask.checkErrEmail(email_str)) {
							passRejectDomain(nextSpool);
							continue;
						}
					}

					if (DENY_CHECK.equals("Y") && !email_str.equals("")) {
						if (DenyFilterTask.checkDenyEmail(email_str)) {
							passRejectDomain(nextSpool);
							continue;
						}
					}

					// A filtered record is dropped without any handler call. A kept one is
					// recomposed by the analyzer into its single-recipient form.
					if (instanceRejectFilter != null) {
						SPOOL_ANALYZER.parse(nextSpool);
						if (instanceRejectFilter.isFiltered(SPOOL_ANALYZER)) {
							continue;
						} else {
							nextSpool = SPOOL_ANALYZER.composeSingleRcptSend();
						}
					}

					// -----------------------------------------------
					// for invalid mail address
					// -----------------------------------------------

					DOMAIN_NOT_FOUND_EXCEPTION = LookupCacheManager
							.isInvalidDomain(domain);

					// Only a cached NameNotKnownException counts as an unknown domain; any other
					// cached failure still lets the line reach its pool.
					if (DOMAIN_NOT_FOUND_EXCEPTION != null
							&& (DOMAIN_NOT_FOUND_EXCEPTION instanceof NameNotKnownException)) {
						passDomainNotFound(nextSpool,
								DOMAIN_NOT_FOUND_EXCEPTION);
						continue;
					}

					// -----------------------------------------------
					// 도메인 별 전송을 위해, 스풀파일을 버퍼노드에 등록한다.
					// -----------------------------------------------

					pool = getBufferedObjectPool(domain);
					// Lines are grouped per domain in the pool the subclass picks, and
					// BufferedAgentPool.flushAll pushes them out after the loop.
					pool.registSpool(domain, nextSpool);
				} catch (OutOfMemoryError outError) {
					log.error("OOM error", outError);
					// After an OOM the thread waits, which releases the monitor, then hands
					// ori_Spool back to SpoolingManager. A failed wait is ignored; a failed
					// re-registration is logged and the line goes to the error spool. The loop
					// continues.
					System.gc();

					try {
						wait(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);
					} catch (Exception ex) {
					}

					try {
						SpoolingManager.registSpool(ori_Spool);
					} catch (Exception e) {
						log.error("error", e);
						ErrorSpoolLogger.put(ori_Spool);
					}
				} catch (Throwable err) {
					// Any other failure writes the line to the error spool with the error text.
					// With encryption on, it writes the line as read, not the rebuilt line that
					// holds the plain address.
					log.error("error", err);
					ErrorSpoolLogger.put(("Y".equals(ENC_YN) ? ori_Spool : nextSpool) + " => send : "
							+ err.toString());
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("EXEC BufferedAgentPool.flushAll()");
			}

			// Runs once the popper is exhausted, pushing out lines still buffered in the pools.
			BufferedAgentPool.flushAll();

			if (log.isDebugEnabled()) {
				log.debug("EXEC execute_ListSend [OK]");
			}

		} else {
			log.debug("MAIL SPOOL INFO IS NULL SO SKIP..");
		}
	}

	public String getSecureEmail(String spool) {
		if (spool == null) {
			return null;
		}
		int idx1 = spool.indexOf("|");

		if (idx1 < 0) {
			return null;
		}

		return spool.substring(0, idx1);
	}

	/**
	 * Same rule as getSecureEmail, applied to the first field of an SMS line.
	 */
	public String getSecureSms(String spool) {
		if (spool == null) {
			return null;
		}

		// 수신자 정보
		int idx1 = spool.indexOf("|");

		if (idx1 < 0) {
			return null;
		}

		return spool.substring(0, idx1);
	}

	/**
	 * An '@' after the first character marks the value as plain, and it is kept; otherwise
	 * CryptoUtil decrypts it. If decryption throws, the input is returned untrimmed. If
	 * StringUtil.isError flags the result, null is returned; otherwise the trimmed address is
	 * returned.
	 */
	public String getDecryptEmail(String en_email) throws Exception {
		String email = "";
		try {
			if (en_email.indexOf("@") > 0) {
				email = en_email;
			} else {
				email = CryptoUtil.deEmailAddr(en_email);
			}
		} catch (Exception e) {
			// 암호화 체크
			log.error("Exception", e);
			// 값 존재하나 암호화되지할 경우 암호화하지 않은 값을 그래도 전송한다.
			return en_email;
		}
		if (StringUtil.isError(email)) {
			return null;
		} else {
			return email.trim();
		}
	}

	/**
	 * Values shorter than 15 characters are kept; longer ones go through the same CryptoUtil call
	 * used for addresses. Any failure returns the input unchanged, and a null input reaches the
	 * catch and comes back as null.
	 */
	public String getDecryptSms(String enc_sms) throws Exception {
		String sms = "";
		try {
			if (enc_sms.length() < 15) {
				sms = enc_sms;
			} else {
				sms = CryptoUtil.deEmailAddr(enc_sms);
			}

			return sms.trim();
		} catch (Exception e) {
			// 암호화 체크
			log.error("Exception", e);
			// 값 존재하나 암호화되지할 경우 암호화하지 않은 값을 그래도 전송한다.
			return enc_sms;
		}
	}

	/**
	 * Resend variant: it always decrypts and rebuilds regardless of ENC_YN, and skips the
	 * hard-bounce and deny checks. The popper gets a null directory and no task properties.
	 * ori_Spool holds each record as read.
	 */
	protected synchronized void execute_MassResend_ListSend() throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("EXEC execute_ListSend");
		}

		if (mailSpoolInfo != null) {
			SPOOL_POPPER = Popper.getInstance();

			if (mailSpoolInfo.getSpoolFilesInfo().isEmpty()) {
				log.debug("No Real Data.... So Skip");
				return;
			}

			try {
				SPOOL_POPPER.init(null, mailSpoolInfo.getSpoolFilesInfo());
			} catch (Exception ex) {
				log.error("Exception", ex);
			}
			if (SPOOL_POPPER == null) {
				log.error("No Real Data.... So Skip");
				return;
			}

			if (execute_StopCheck()) {
				throw new SendStopException(getName() + " receive stop signal");
			}

			RejectFilter instanceRejectFilter = RejectFilter
					.getFilterInstance(TASK_PROPERTY);
			String nextSpool = null;
			String domain = null;
			int spoolPatchCount = 0;
			BufferedAgentPool pool = null;

			String email_str = null;
			String email_en = null;
			String ori_Spool = null;

			StringBuffer strBuffer = new StringBuffer(1024);
			int email_en_len = 0;

			while ((nextSpool = (String) SPOOL_POPPER.next()) != null) {

				if (nextSpool == null || nextSpool.length() < 1) {
					continue;
				}

				if ((spoolPatchCount++) % instance_STOP_CHECK_RECYCLE == 0) {
					if (execute_StopCheck()) {
						throw new SendStopException(getName()
								+ " receive stop signal");
					}
				}

				try {
					// The rebuild runs for every line, so on this path the handlers and pools
					// always receive the <TMS_DECRYPT> form.
					ori_Spool = nextSpool;

					// get encrypt email
					email_en = getSecureEmail(nextSpool);

					// get decrypt email
					email_str = getDecryptEmail(email_en);

					// get domain
					domain = StringUtil.getDomain(email_str);

					// length of email_en
					email_en_len = email_en.length();

					// rebuild spool with the decrypted email
					strBuffer.setLength(0);
					strBuffer.append(email_en).append("<TMS_DECRYPT>").append(
							email_str).append(nextSpool.substring(email_en_len));
					nextSpool = strBuffer.toString();

					if (domain == null) {
						processSyntaxErrorSpool(nextSpool);
						continue;
					}

					if (MailSendDomainFilter.isFilterPresent()
							&& MailSendDomainFilter.isTargetDomain(domain)) {
						// 메일 전송 대상 domain 이 아닌 경우
						passRejectDomain(nextSpool);
						continue;
					}

					if (instanceRejectFilter != null) {
						SPOOL_ANALYZER.parse(nextSpool);
						if (instanceRejectFilter.isFiltered(SPOOL_ANALYZER)) {
							continue;
						} else {
							nextSpool = SPOOL_ANALYZER.composeSingleRcptSend();
						}
					}

					// -----------------------------------------------
					// for invalid mail address
					// -----------------------------------------------

					DOMAIN_NOT_FOUND_EXCEPTION = LookupCacheManager
							.isInvalidDomain(domain);

					if (DOMAIN_NOT_FOUND_EXCEPTION != null
							&& (DOMAIN_NOT_FOUND_EXCEPTION instanceof NameNotKnownException)) {
						passDomainNotFound(nextSpool,
								DOMAIN_NOT_FOUND_EXCEPTION);
						continue;
					}

					// -----------------------------------------------
					// 도메인 별 전송을 위해, 스풀파일을 버퍼노드에 등록한다.
					// -----------------------------------------------

					pool = getBufferedObjectPool(domain);
					pool.registSpool(domain, nextSpool);
				} catch (OutOfMemoryError outError) {
					log.error("OOM error", outError);
					System.gc();

					try {
						wait(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);
					} catch (Exception ex) {
					}

					try {
						SpoolingManager.registSpool(ori_Spool);
					} catch (Exception e) {
						log.error("error", e);
						ErrorSpoolLogger.put(ori_Spool);
					}
				} catch (Throwable err) {
					log.error("error", err);
					// The error spool gets the line as read, never the rebuilt one.
					ErrorSpoolLogger.put(ori_Spool + " => send : "
							+ err.toString());
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("EXEC BufferedAgentPool.flushAll()");
			}

			BufferedAgentPool.flushAll();

			if (log.isDebugEnabled()) {
				log.debug("EXEC execute_ListSend [OK]");
			}

		} else {
			log.debug("MAIL SPOOL INFO IS NULL SO SKIP..");
		}
	}

	/**
	 * Parses CONTENT_CONF into SEND_CONTENT_INFO. PUSH_MSG and PUSH_TITLE are copied into its
	 * schedule properties only when non-empty, so empty task values leave those from the XML in
	 * place. The result is then registered with ContentInfoManager.
	 */
	protected void execute_ContentLoad() throws Exception {
		String contentInfoConfig = TASK_PROPERTY.getProperty("CONTENT_CONF");
		String push_msg = TASK_PROPERTY.getProperty("PUSH_MSG", "");
		String push_title = TASK_PROPERTY.getProperty("PUSH_TITLE", "");

		SEND_CONTENT_INFO = ContentInfo.XmlToContentInfo(contentInfoConfig);

		if (!StringUtil.isNull(push_msg)) {
			SEND_CONTENT_INFO.getScheduleInfo()
					.setProperty("PUSH_MSG", push_msg);
		}

		if (!StringUtil.isNull(push_title)) {
			SEND_CONTENT_INFO.getScheduleInfo().setProperty("PUSH_TITLE",
					push_title);
		}
		ContentInfoManager.putContentInfo(SEND_CONTENT_INFO, false);
	}

	/**
	 * Parses SPOOL_CONF into mailSpoolInfo and registers it; both send methods skip all work when
	 * this has not run.
	 */
	protected void execute_ListLoad() throws Exception {
		String spoolInfoConfig = TASK_PROPERTY.getProperty("SPOOL_CONF");
		mailSpoolInfo = SpoolInfo.XmlToSpoolInfo(spoolInfoConfig);
		SpoolInfoManager.putSpoolInfo(mailSpoolInfo, false);
	}

	protected abstract void execute_ListMake() throws Exception;

	protected abstract void execute_Startup() throws Exception;

	protected abstract void execute_Finish() throws Exception;

	/**
	 * Polled before the first line and then once per stop cycle; returning true aborts the send
	 * with SendStopException.
	 */
	protected abstract boolean execute_StopCheck();

	/**
	 * The result is used without a null check, so it must return a pool for every domain.
	 */
	protected abstract BufferedAgentPool getBufferedObjectPool(String domain)
			throws Exception;

	/**
	 * Receives lines whose domain lookup is cached as NameNotKnownException.
	 */
	protected abstract void passDomainNotFound(String spool,
			Throwable exception) throws Exception;

	/**
	 * Receives lines stopped by the domain filter or by the hard-bounce or deny check.
	 */
	protected abstract void passRejectDomain(String spool) throws Exception;

	/**
	 * Receives lines whose recipient address yielded no domain.
	 */
	protected abstract void processSyntaxErrorSpool(String spool)
			throws Exception;
}
