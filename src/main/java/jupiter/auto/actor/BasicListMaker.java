/*
 * Builds the recipient list for one scheduled send. It loads the target queries registered for the
 * schedule and writes the single list query's rows to a pipe-delimited spool file. Each mapping,
 * blob and looping stage then reads the previous spool file and writes a wider one, and
 * NEXT_BASE_INFO_FILE_NAME tracks the newest file. The final spool is inserted row by row into the
 * send list, counts are written back to the schedule, and update queries run over the inserted
 * rows. SCHEDULE_INFO is the shared state: every query is built from it by ${...} substitution,
 * and stages add keys that later stages read.
 */
package jupiter.auto.actor;

import com.humuson.tms.common.security.HumusonDecryptor;
import com.humuson.tms.common.security.HumusonEncryptor;
import com.humuson.tms.common.util.StringUtils;
import com.humuson.tms.constrants.AutoSendType;
import com.humuson.tms.constrants.ChannelType;
import com.humuson.tms.constrants.CommonColumn;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import jupiter.common.actor.ListMaker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.io.FileElement;
import pluto.lang.UniqueKey;
import pluto.log.Composer;
import pluto.log.SmtpLogger;
import pluto.secure.crypto.CryptoUtil;
import pluto.util.Cal;
import pluto.util.FilterUtils;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;
import pluto.util.convert.DelimConvertor;

import venus.spool.common.basic.NoTargetListException;
import venus.spool.common.handler.LongMappingSpooler;
import venus.spool.common.handler.SpoolFileObjectController;
import venus.spool.common.parser.SpoolHashParser;
import venus.spool.common.parser.SpoolHeaderParser;

/**
 * 
 * 기본 대상자 추출 단계 <br>
 *
 */
@SuppressWarnings({ "rawtypes", "unused", "unchecked" })
public class BasicListMaker extends SpoolFileObjectController implements ListMaker {
	private static final Logger log = LoggerFactory.getLogger(BasicListMaker.class);
	// SQL templates shared by every instance. The static block fills them once, and each use
	// expands them against SCHEDULE_INFO with ${...} substitution before running.
	private static String QUERY_UPDATE_STATE_INFO = null; // 워킹중
	private static String QUERY_SELECT_LIST_QUERY_INFO = null;
	private static String QUERY_INSERT_SCHEDULED_SEND_LIST = null;
	public static String QUERY_SELECT_TARGET_CNT = null;
	private static String QUERY_UPDATE_TARGET_CNT_TO_SCHEDULE_TABLE = null;
	private static String QUERY_DELETE_CURRENT_LIST = null;
	public static String QUERY_SELECT_MAX_MEMBER_SEQ_FROM_LIST_TABLE = null;
	private static String QUERY_UPDATE_SCHEDULED_SEND_LIST = null;
	private static String QUERY_UPDATE_MSG_ERROR = null;
	private static String QUERY_UPDATE_SCHEDULED_ERROR = null;

	// Holds the Properties object passed to inner_process; it is stored, not copied. Keys added
	// here (LUNARDAY, MAPPINGHEADER, UPDATE_JOB_STATUS, WORK_ID and query-mapping results)
	// therefore also land in the caller's object.
	protected Properties SCHEDULE_INFO = null;

	// execute_getConnectInfo fills these by QUERY_TYPE: 50 into the query-mapping vector, 10 into
	// the list vector (exactly one allowed), 20 simple mapping, 25 blob mapping, 30 looping, 40
	// post-process updates.
	protected Vector<ConnectInfo> VECTOR_QUERY_MAPPING_INFO = new Vector();
	protected Vector<ConnectInfo> VECTOR_QUERY_LIST_INFO = new Vector();
	protected Vector<ConnectInfo> VECTOR_QUERY_SIMPLE_MAPPING_INFO = new Vector();
	protected Vector<ConnectInfo> VECTOR_QUERY_BLOB_MAPPING_INFO = new Vector();
	protected Vector<ConnectInfo> VECTOR_QUERY_LOOP_MAPPING_INFO = new Vector();
	protected Vector<ConnectInfo> VECTOR_QUERY_UPDATE_INFO = new Vector();
	// Output paths of the stages, all under TMP_WORKING_DIRECTORY/<day>/WORK_FILE_ID with suffixes
	// .base, .mapping, .blob, .looping and .infoadd. NEXT_BASE_INFO_FILE_NAME always names the
	// file the next stage must read.
	protected String LIST_STORE_FILE_NAME = null;
	protected String MAPPING_INFO_ADDED_FILE_NAME = null;
	protected String BLOB_MAPPING_INFO_ADDED_FILE_NAME = null;
	protected String LOOPING_INFO_ADDED_FILE_NAME = null;
	protected String INFO_ADDED_FINAL_FILE_NAME = null;
	protected String NEXT_BASE_INFO_FILE_NAME = null;

	protected String POST_ID = null; // 포스트 아이디
	protected String WORKDAY = null;
	protected String SEQNO = null;
	// Shared file-name stem for every spool file of this run, built in inner_init as POST_ID +
	// "_real_" + a serial date.
	protected String WORK_FILE_ID = null;
	// Root of the spool files. It comes from temp.working.dir and falls back to java.io.tmpdir,
	// trimmed.
	public static String TMP_WORKING_DIRECTORY = null;
	// The 1024 initializer is always replaced in the static block, whose property default is 1000.
	// execute_DBInsertProcess sends spool lines longer than this to the long-mapping spooler
	// instead of storing them inline.
	public static int MAPPING_LIMIT = 1024;
	// Splits a spool line on '|' into name/value pairs using __HEADER_MAP__. destroy nulls it, so
	// it must not be used after releaseResource.
	protected SpoolHashParser AUTO_KEY_VALUE_PARSER = null;
	// Copy of the finished MAPPINGHEADER, taken only after the looping stage, and returned by
	// getMAPPING_HEADER.
	protected String MAPPING_HEADER = null;
	// Only the exact value "Y" turns on encryption of the member token (and of push phone numbers)
	// in execute_DBInsertProcess. encKey serves both to decrypt target-DB passwords and to decrypt
	// or encrypt member values.
	public static String MEMBER_INFO_ENCRYPT_YN = "N";
	public static String encKey = null;

	protected Composer composer = null;
	// Reused scratch map for the spool line currently being processed: column name to value, plus
	// keys added during insert such as MAPPING, WORK_ID and DOMAIN. Being a Hashtable, it throws
	// NullPointerException on a null key or value.
	protected Map<String, String> __TMP_SIMPLE_HASH__ = new Hashtable<String, String>();
	// Column layout parsed from MAPPINGHEADER by SpoolHeaderParser.parseSimple.
	// AUTO_KEY_VALUE_PARSER uses it to know which field of a line belongs to which name.
	protected Hashtable<String, String> __HEADER_MAP__ = new Hashtable<String, String>();
	protected String MAIL_ID = "";
	// Special result-column names. A TMS_M_TOKEN_DECRYPT column is published as TMS_M_TOKEN with
	// its value run through CryptoUtil.enEmailAddr. A KEY_FILLER column is published under two
	// header names and its value is written without delimiter encoding.
	protected String TMS_M_TOKEN_DECRYPT = "TMS_M_TOKEN_DECRYPT";
	protected String KEY_FILLER = "KEY_FILLER";

	// Credentials of the pooled EMS connection, captured in execute_getConnectInfo. They stay
	// empty strings until then, and checkConnectionInfo compares against them.
	protected String EMS_DB_URL = "";
	protected String EMS_DB_ID = "";
	protected String EMS_DB_PWD = "";

	static {
		// Any failure here (a missing query, or a non-numeric long.mapping.limit raising
		// NumberFormatException) is logged and stops the JVM with exit code 1. No instance can run
		// with null SQL templates.
		try {
			// 초기 쿼리 로드
			QUERY_UPDATE_STATE_INFO = SqlManager.getQuery("COMMON", "QUERY_UPDATE_STATE_INFO");
			QUERY_SELECT_LIST_QUERY_INFO = SqlManager.getQuery("COMMON", "QUERY_SELECT_LIST_QUERY_INFO");
			QUERY_INSERT_SCHEDULED_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_INSERT_SCHEDULED_SEND_LIST");
			QUERY_UPDATE_SCHEDULED_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SCHEDULED_SEND_LIST");
			QUERY_SELECT_TARGET_CNT = SqlManager.getQuery("COMMON", "QUERY_SELECT_TARGET_CNT");
			QUERY_UPDATE_TARGET_CNT_TO_SCHEDULE_TABLE = SqlManager.getQuery("COMMON", "QUERY_UPDATE_TARGET_CNT_TO_SCHEDULE_TABLE");
			QUERY_DELETE_CURRENT_LIST = SqlManager.getQuery("COMMON", "QUERY_DELETE_CURRENT_LIST");
			QUERY_SELECT_MAX_MEMBER_SEQ_FROM_LIST_TABLE = SqlManager.getQuery("COMMON", "QUERY_SELECT_MAX_MEMBER_SEQ_FROM_LIST_TABLE");
			QUERY_UPDATE_MSG_ERROR = SqlManager.getQuery("UPDATE_ERROR", "QUERY_UPDATE_MSG_ERROR");
			QUERY_UPDATE_SCHEDULED_ERROR = SqlManager.getQuery("UPDATE_ERROR", "QUERY_UPDATE_SCHEDULED_ERROR");

			TMP_WORKING_DIRECTORY = eMsSystem.getProperty("temp.working.dir", System.getProperty("java.io.tmpdir")).trim();
			MAPPING_LIMIT = Integer.parseInt(eMsSystem.getProperty("long.mapping.limit", "1000").trim());

			MEMBER_INFO_ENCRYPT_YN = eMsSystem.getProperty("member.info.encrypt.yn", "N");
			encKey = eMsSystem.getProperty("member.info.encrypt.key");
		} catch (Exception e) {
			log.error("query load fail", e);
			System.exit(1);
		}
	}

	// Must run before any stage. It binds SCHEDULE_INFO, gets the Composer used by
	// updateTaskState, creates the '|' parser and copies the schedule keys into fields.
	protected void inner_init(Properties prop) throws Exception {
		this.SCHEDULE_INFO = prop;

		this.composer = Composer.getComposerInstance();
		this.AUTO_KEY_VALUE_PARSER = new SpoolHashParser("|");

		// LUNARDAY is added before any substitution, so every query template can reference
		// ${LUNARDAY}.
		SCHEDULE_INFO.setProperty("LUNARDAY", Cal.getLunarDate());
		this.WORKDAY = SCHEDULE_INFO.getProperty("WORKDAY");
		this.SEQNO = SCHEDULE_INFO.getProperty("SEQNO");
		this.POST_ID = SCHEDULE_INFO.getProperty("POST_ID");
		this.MAIL_ID = SCHEDULE_INFO.getProperty("MAIL_ID");
		// The worker name doubles as DB_ID/DB_NAME for pure-mode connection info and as the tag in
		// error logs.
		this.setName("[" + this.MAIL_ID + "] " + this.POST_ID + "'s BasicListMaker");
		this.WORK_FILE_ID = this.POST_ID + "_real_" + Cal.getSerialDate();
	}

	// Fixed stage order: load queries, apply query mappings, mark 11, build the base list, then
	// mapping, blob and looping stages, mark 13. Only after that are the current list deleted, the
	// rows inserted (14, then 16) and the final updates run (19). States are reported through
	// updateTaskState, which can itself throw.
	@Override
	protected void inner_process(Properties prop) throws Exception {
		inner_init(prop);
		if (log.isDebugEnabled()) log.debug("EXEC INFO=>".concat(this.SCHEDULE_INFO.toString()));

		try {
			if (log.isDebugEnabled()) log.debug("execute_getConnectInfo START");
			// Must come first: it fills the query vectors and the EMS credentials that
			// checkConnectionInfo and every later stage rely on.
			execute_getConnectInfo();
			if (log.isDebugEnabled()) log.debug("execute_getConnectInfo END");

			if (log.isDebugEnabled()) log.debug("execute_QueryMappingInfoProcess START");
			// Runs before the list query so that columns merged into SCHEDULE_INFO here can be
			// substituted into the list and mapping queries.
			execute_QueryMappingInfoProcess();
			if (log.isDebugEnabled()) log.debug("execute_QueryMappingInfoProcess END");

			/*
			 * MakeInfoStart - 11 MakeInfoNOLIST- 19 MakeInfoERROR - 12 MakeInfoEnd - 13(13: 성공)
			 * SENDReady - 14
			 */

			updateTaskState("11");

			if (log.isDebugEnabled()) log.debug("execute_BasicInfoProcess START");
			execute_BasicInfoProcess();
			if (log.isDebugEnabled()) log.debug("execute_BasicInfoProcess END");

			if (log.isDebugEnabled()) log.debug("execute_MappingProcess START");
			execute_MappingProcess();
			if (log.isDebugEnabled()) log.debug("execute_MappingProcess END");

			if (log.isDebugEnabled()) log.debug("execute_MappingProcess START");
			execute_BlobMappingProcess();
			if (log.isDebugEnabled()) log.debug("execute_MappingProcess END");

			if (log.isDebugEnabled()) log.debug("execute_LoopingProcess START");
			execute_LoopingProcess();
			if (log.isDebugEnabled()) log.debug("execute_LoopingProcess END");

			// Copied only here, after every stage has appended its columns, so getMAPPING_HEADER
			// returns the complete layout. It stays null when a stage ends the run early.
			this.MAPPING_HEADER = SCHEDULE_INFO.getProperty("MAPPINGHEADER");
			updateTaskState("13");
		} catch (NoTargetListException msd) {
			updateTaskState("19");
			return; // 정상 종료
		} catch (Exception e) {
			// Any other build failure is marked 12 and rethrown. Because deleteCurrentList has not
			// run yet, the previous list stays in place.
			log.error("error", e);
			updateTaskState("12");
			if (log.isDebugEnabled()) log.debug("main process method END");
			throw e;
		}

		// 성공시 기존 대상자 리스트 삭제
		try {
			if (log.isDebugEnabled()) log.debug("deleteCurrentList START");
			// Runs only after all spool files are complete, so the old list is removed just before
			// the new one is inserted.
			deleteCurrentList();
			if (log.isDebugEnabled()) log.debug("deleteCurrentList START");

			updateTaskState("14");

			if (log.isDebugEnabled()) log.debug("execute_DBInsertProcess START");
			execute_DBInsertProcess();
			if (log.isDebugEnabled()) log.debug("execute_DBInsertProcess END");

			updateTaskState("16");

			if (log.isDebugEnabled()) log.debug("execute_FinalProcess START");
			execute_FinalProcess();
			if (log.isDebugEnabled()) log.debug("execute_FinalProcess END");

			// 스케쥴 상태 갱신
			updateTaskState("19");

		} catch (NoTargetListException msd) {
			updateTaskState("19");
			// 전송 리스트에 모두 적재 된 이후 예외가 발생한 경우는 지정한 상태값으로 지정
			// 실패로 마킹하면 안됨
		} catch (Exception e) {
			// Failures after the delete are marked 15, unlike the 12 used for the build phase, and
			// are rethrown.
			updateTaskState("15");
			throw e;
		}
	}

	// ==============================================================================
	// 대상자 쿼리 정보를 조회하여 쿼리 유형별로 분류한다.
	// ==============================================================================
	protected void execute_getConnectInfo() throws Exception {
		// Clears every vector first, so a repeated run of the same instance does not keep the
		// previous run's queries.
		this.VECTOR_QUERY_LIST_INFO.clear();
		this.VECTOR_QUERY_SIMPLE_MAPPING_INFO.clear();
		this.VECTOR_QUERY_BLOB_MAPPING_INFO.clear();
		this.VECTOR_QUERY_LOOP_MAPPING_INFO.clear();
		this.VECTOR_QUERY_UPDATE_INFO.clear();
		this.VECTOR_QUERY_MAPPING_INFO.clear();

		// The pooled EMS connection's URL, user and password are remembered so checkConnectionInfo
		// can later tell when a target query points at this same database.
		eMsConnection EMS_CONNECTION = ConnectionPool.getConnection(); // EMS DB를 이용해 조회한다.
		ConnectInfo EMS_CON_INFO = eMsConnection.getConnectInfo("ems");

		this.EMS_DB_URL = EMS_CON_INFO.getDB_URL();
		this.EMS_DB_ID = EMS_CON_INFO.getDB_UID();
		this.EMS_DB_PWD = EMS_CON_INFO.getDB_PASS();

		eMsStatement __SELECT_STATEMENT__ = null;
		eMsResultSet rs = null;
		try {
			__SELECT_STATEMENT__ = EMS_CONNECTION.createStatement();

			StringBuffer buffer = new StringBuffer(512);
			buffer.setLength(0);

			// Fills buffer with the query-info template, replacing each ${KEY} with the matching
			// SCHEDULE_INFO value.
			StringConvertUtil.ConvertString(buffer, QUERY_SELECT_LIST_QUERY_INFO, SCHEDULE_INFO, "${", "}", true,
					false);

			rs = __SELECT_STATEMENT__.executeQuery(buffer.toString());

			if (log.isDebugEnabled()) {
				log.debug("[================================================>]");
				log.debug("대상자 리스트 query[" + buffer.toString() + "]");
				log.debug("[================================================>]");
			}

			if (log.isDebugEnabled()) log.debug("exec local=>", "OK");

			Properties __TMP_CONNECT_INFOS__ = new Properties();
			while (rs.next()) {
				// One Properties object is reused for every row; clearing it keeps columns of the
				// previous row from leaking into this one.
				__TMP_CONNECT_INFOS__.clear();
				rs.putToMap(__TMP_CONNECT_INFOS__, false);

				ConnectInfo __TMP_CONNECTION_INFO__ = null;

				// When GET_CONNECTION_TYPE is 1, connection info is looked up in the pool by a key
				// column. For any other value it is built entirely from this row.
				switch (eMsConnection.GET_CONNECTION_TYPE) {
				default: // pure
					// 쿼리에서 받아온 정보를 사용한다. 쿼리 결과안에 모든 정보가 있다.
					// 풀을 안쓴다.
					__TMP_CONNECTION_INFO__ = new ConnectInfo();
					__TMP_CONNECTION_INFO__.setDB_ID(this.getName());
					__TMP_CONNECTION_INFO__.setDB_NAME(this.getName());
					__TMP_CONNECTION_INFO__.setDRIVER(__TMP_CONNECT_INFOS__.getProperty("CONNECT_DRIVER"));
					__TMP_CONNECTION_INFO__.setDB_URL(__TMP_CONNECT_INFOS__.getProperty("CONNECT_IP"));
					__TMP_CONNECTION_INFO__.setDB_UID(__TMP_CONNECT_INFOS__.getProperty("CONNECT_ID"));
					// 암호화된 접속 비밀번호를 복호화한다.
					__TMP_CONNECTION_INFO__.setDB_PASS(HumusonDecryptor.decrypt(__TMP_CONNECT_INFOS__.getProperty("CONNECT_PWD"), encKey));
					__TMP_CONNECTION_INFO__.setDB_BASE_CHARSET(__TMP_CONNECT_INFOS__.getProperty("BASE_CHARSET"));
					__TMP_CONNECTION_INFO__.setDB_IN_CHARSET(__TMP_CONNECT_INFOS__.getProperty("IN_CHARSET"));
					__TMP_CONNECTION_INFO__.setDB_OUT_CHARSET(__TMP_CONNECT_INFOS__.getProperty("OUT_CHARSET"));
					__TMP_CONNECTION_INFO__.setQUERY_SEQ(__TMP_CONNECT_INFOS__.getProperty("QUERY_SEQ"));
					__TMP_CONNECTION_INFO__.setQUERY_TYPE(__TMP_CONNECT_INFOS__.getProperty("QUERY_TYPE"));
					__TMP_CONNECTION_INFO__.setENCRYPT_YN(__TMP_CONNECT_INFOS__.getProperty("ENCRYPT_YN"));
					break;

				case 1: // pool
					// 쿼리에서 받아온 커넥션 key값을 이용해 커넥션 정보를 초기화
					__TMP_CONNECTION_INFO__ = eMsConnection.getConnectInfo(__TMP_CONNECT_INFOS__.getProperty(eMsConnection.GET_CONNECTION_INDEX));
					break;
				}

				// Both branches end here, so every ConnectInfo carries its own QUERY_SELECT text
				// regardless of how it was obtained.
				__TMP_CONNECTION_INFO__.setQUERY(__TMP_CONNECT_INFOS__.getProperty("QUERY_SELECT"));

				if (log.isDebugEnabled()) {
					log.debug("쿼리 정보 (" + Integer.parseInt(__TMP_CONNECT_INFOS__.getProperty("QUERY_TYPE")) + ") ["
							+ __TMP_CONNECT_INFOS__.getProperty("QUERY_SELECT") + "]");
				}

				// Only "Y" or "y" enables APPEND_NULL; a missing column counts as "N". Mapping and
				// looping stages read this flag to emit blank fields instead of dropping a
				// recipient with no result.
				__TMP_CONNECTION_INFO__.setAPPEND_NULL(__TMP_CONNECT_INFOS__.getProperty("APPEND_NULL", "N")
						.equalsIgnoreCase("Y"));

				if (log.isDebugEnabled())
					log.debug("APPEND NULL : (" + __TMP_CONNECT_INFOS__.getProperty("APPEND_NULL") + ")");

				// A missing or non-numeric QUERY_TYPE throws NumberFormatException here (and in
				// the debug log above). A number outside 10, 20, 25, 30, 40 and 50 aborts the
				// whole load with a RuntimeException.
				switch (Integer.parseInt(__TMP_CONNECT_INFOS__.getProperty("QUERY_TYPE"))) {
				case 10:
					// 생성 리스트 쿼리 정보
					this.VECTOR_QUERY_LIST_INFO.addElement(__TMP_CONNECTION_INFO__);
					break;
				case 20:
					// 실치환 단위 쿼리
					this.VECTOR_QUERY_SIMPLE_MAPPING_INFO.addElement(__TMP_CONNECTION_INFO__);
					break;
				case 25:
					this.VECTOR_QUERY_BLOB_MAPPING_INFO.addElement(__TMP_CONNECTION_INFO__);
					break;
				case 30:
					// 혼합 복수 치환 단위 쿼리 정보
					this.VECTOR_QUERY_LOOP_MAPPING_INFO.addElement(__TMP_CONNECTION_INFO__);
					break;
				case 40:
					// 후처리 단위 오퍼레이션
					this.VECTOR_QUERY_UPDATE_INFO.addElement(__TMP_CONNECTION_INFO__);
					break;
				case 50:
					// Query Mapping
					// 대상자 쿼리 실행 이전에 수행 후 대상자 쿼리에 치환한다.
					this.VECTOR_QUERY_MAPPING_INFO.addElement(__TMP_CONNECTION_INFO__);
					break;
				default:
					throw new RuntimeException("DB QUERY TYPE IS INVALID");
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				// Close errors are swallowed. The statement and the connection are handed back to
				// the pool with recycle, not destroyed.
				if (rs != null) rs.close();
			} catch (Exception e) {
			}

			if (EMS_CONNECTION != null) {
				if (__SELECT_STATEMENT__ != null) EMS_CONNECTION.recycleStatement(__SELECT_STATEMENT__);
				EMS_CONNECTION.recycle();
			}
		}

		// 대상자 리스트 자격 검토
		// 1개이어야한다.
		if (this.VECTOR_QUERY_LIST_INFO.size() != 1) {
			// Checked after the resources are released. Zero list queries, or for example two,
			// fail the run with the count in the message.
			throw new RuntimeException("NO LIST QUERY or TOO MANY QUERY" + " => " + this.VECTOR_QUERY_LIST_INFO.size());
		}
	}

	// ==============================================================================
	// DB에 쿼리 매핑 연결 포인트, 이 단계에서 메세지에서 들어온 정보에서 시스템에 매핑되어있는 쿼리 정보를 묶을 수 있다.
	// ==============================================================================
	protected void execute_QueryMappingInfoProcess() throws Exception {
		// Each type-50 query is substituted from SCHEDULE_INFO and run, and its first row is
		// copied into SCHEDULE_INFO. A later query can therefore use columns produced by an
		// earlier one. A query failure stops the run.
		int __QUERY_SIZE__ = this.VECTOR_QUERY_MAPPING_INFO.size();

		if (__QUERY_SIZE__ < 1) {
			if (log.isDebugEnabled()) log.debug("NO QUERY  MAPPING INFO....");

			return;
		}

		eMsConnection __TARGET_CONNECTION__ = null;
		eMsResultSet rs = null;
		eMsStatement stmt = null;
		ConnectInfo __TARGET_CONNECT_INFO__ = null;
		String __EXEC_TARGET_QUERY__ = null;

		StringBuffer buffer = new StringBuffer(1024);

		for (int i = 0; i < __QUERY_SIZE__; i++) {
			__TARGET_CONNECT_INFO__ = this.VECTOR_QUERY_MAPPING_INFO.get(i);

			try {
				// A target with the same credentials as the EMS database uses the default pooled
				// connection. Any other target gets a connection built from its own ConnectInfo.
				if (checkConnectionInfo(__TARGET_CONNECT_INFO__)) {
					__TARGET_CONNECTION__ = ConnectionPool.getConnection();
				} else {
					__TARGET_CONNECTION__ = ConnectionPool.getConnection(__TARGET_CONNECT_INFO__);
				}

				stmt = __TARGET_CONNECTION__.createStatement();

				if (log.isDebugEnabled()) {
					log.debug(".execute_QueryMappingInfoProcess() db url :" + __TARGET_CONNECT_INFO__.getDB_URL());
					log.debug(".execute_QueryMappingInfoProcess() db id :" + __TARGET_CONNECT_INFO__.getDB_UID());
				}

				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer, __TARGET_CONNECT_INFO__.getQUERY(), this.SCHEDULE_INFO,
						"${", "}", true, false);

				__EXEC_TARGET_QUERY__ = buffer.toString();

				if (log.isDebugEnabled()) log.debug(".execute_QueryMappingInfoProcess() exe query:" + __EXEC_TARGET_QUERY__);

				rs = stmt.executeQuery(__EXEC_TARGET_QUERY__);

				if (log.isDebugEnabled()) log.debug(".execute_QueryMappingInfoProcess() exe query:[OK]");

				// Only the first row counts. An empty result leaves SCHEDULE_INFO unchanged, so
				// any ${...} that depended on it is filled by whatever SCHEDULE_INFO already held.
				if (rs.next()) {
					rs.putToMap(this.SCHEDULE_INFO, false);

					if (log.isDebugEnabled()) log.debug(this.SCHEDULE_INFO.toString());
				}
			} catch (Exception e) {
				log.error("target query error {}", __EXEC_TARGET_QUERY__);
				throw e; // 정보를 매핑 실패
			} finally {
				try {
					if (rs != null) rs.close();
				} catch (Exception e) {
				}

				try {
					if (stmt != null) stmt.close();
				} catch (Exception e) {
				}

				try {
					if (__TARGET_CONNECTION__ != null) __TARGET_CONNECTION__.destroy();
				} catch (Exception e) {
				}
			}
		}
	}

	// ==============================================================================
	// 기본 대상자 리스트 생성
	// ==============================================================================
	protected void execute_BasicInfoProcess() throws Exception {
		// The base file lives in a per-day subdirectory that FileElement.CheckSubDirectory returns
		// for the working root.
		String this_day = Cal.getDayDate();
		this.LIST_STORE_FILE_NAME = FileElement
				.CheckSubDirectory(TMP_WORKING_DIRECTORY, this_day) + "/" + this.WORK_FILE_ID + ".base";
		openWriter(this.LIST_STORE_FILE_NAME);
		// The base file is the first input of the chain. Each later stage reads
		// NEXT_BASE_INFO_FILE_NAME and then points it at its own output.
		this.NEXT_BASE_INFO_FILE_NAME = this.LIST_STORE_FILE_NAME;

		String __EXEC_TARGET_QUERY__ = null;
		eMsConnection __TARGET_CONNECTION__ = null;
		eMsResultSet rs = null;
		eMsStatement stmt = null;

		// The header is reset before it is rebuilt, so a rerun does not inherit a header from an
		// earlier pass. Later stages only append to it.
		this.SCHEDULE_INFO.setProperty("MAPPINGHEADER", "");

		ConnectInfo __TMP_CONNECTION_INFO__ = VECTOR_QUERY_LIST_INFO.get(0);

		boolean __APPEND_CHECK__ = false;

		StringBuffer buffer = new StringBuffer(1024);

		try {
			if (checkConnectionInfo(__TMP_CONNECTION_INFO__)) {
				__TARGET_CONNECTION__ = ConnectionPool.getConnection();
			} else {
				__TARGET_CONNECTION__ = ConnectionPool.getConnection(__TMP_CONNECTION_INFO__);
			}

			stmt = __TARGET_CONNECTION__.createStatement();

			if (log.isDebugEnabled()) {
				log.debug(".execute_BasicInfoProcess() db:" + __TMP_CONNECTION_INFO__.toString());
			}

			buffer.setLength(0);

			// ============================================================================================
			// SCHEDINFO SUBSTITUTION
			// ============================================================================================
			StringConvertUtil.ConvertString(buffer, __TMP_CONNECTION_INFO__.getQUERY(), this.SCHEDULE_INFO,
					"${", "}", true, false);

			__EXEC_TARGET_QUERY__ = buffer.toString();

			if (log.isDebugEnabled()) log.debug(".execute_BasicInfoProcess() exe query:" + __EXEC_TARGET_QUERY__);

			rs = stmt.executeQuery(__TARGET_CONNECTION__.encode(__EXEC_TARGET_QUERY__));

			if (log.isDebugEnabled()) log.debug(".execute_BasicInfoProcess() exe query:[OK]");

			// Builds the published header from the result's column names, with 1-based positions
			// matching getString. For example, "ID|TMS_M_TOKEN_DECRYPT|NAME" becomes
			// "ID|TMS_M_TOKEN|NAME" with decrypt_index = 2. A KEY_FILLER column adds two names, so
			// the header has one more field than the result has columns.
			String[] header_list = StringUtil.split(rs.getHeaderString(), "|");

			buffer.setLength(0);

			int decrypt_index = 0;
			int key_filler_index = 0;
			String temp_header = "";
			for (int i = 1; i <= header_list.length; i++) {
				temp_header = header_list[(i - 1)];

				if (temp_header.equals(this.TMS_M_TOKEN_DECRYPT)) {
					temp_header = "TMS_M_TOKEN";
					decrypt_index = i;
				}

				if (temp_header.equals(this.KEY_FILLER)) {
					temp_header = "SSLIFE_ID|EMS_M_SECURE";
					key_filler_index = i;
				}

				if (i != 1) buffer.append("|");
				buffer.append(temp_header);
			}

			this.SCHEDULE_INFO.setProperty("MAPPINGHEADER", buffer.toString());
			if (log.isDebugEnabled()) log.debug("TARGET MAPPINGHEADER : " + this.SCHEDULE_INFO.getProperty("MAPPINGHEADER"));

			int colcount = rs.getColumnCount();
			String temp = "";
			while (rs.next()) {
				// One line per row. Values are null-safe, trimmed and delimiter-encoded, column 1
				// gets no leading '|', and every later column is preceded by '|'. A KEY_FILLER
				// value is appended raw, so any '|' it contains stays a field separator, which
				// matches its two header names.
				buffer.setLength(0);

				// Values of the TMS_M_TOKEN_DECRYPT column pass through CryptoUtil.enEmailAddr
				// before they are written.
				if (decrypt_index == 1) {
					temp = CryptoUtil.enEmailAddr(rs.getString(1));
				} else if (key_filler_index == 1) {
					temp = StringUtil.getKeyFillerValue(rs.getString(1));
				} else {
					temp = rs.getString(1);
				}

				if (key_filler_index == 1) {
					buffer.append(temp);
				} else {
					DelimConvertor.encodeToBuffer(buffer, temp == null ? "" : temp.trim());
				}

				for (int count = 2; count <= colcount; count++) {
					buffer.append("|");

					if (decrypt_index == count)
						temp = CryptoUtil.enEmailAddr(rs.getString(count));
					else if (key_filler_index == count)
						temp = StringUtil.getKeyFillerValue(rs.getString(count));
					else {
						temp = rs.getString(count);
					}

					if (key_filler_index == count) {
						buffer.append(temp);
					} else
						DelimConvertor.encodeToBuffer(buffer, temp == null ? "" : temp.trim());
				}

				// Each line is flushed at once, so a failure mid-query leaves the lines written so
				// far in the file.
				this.BUFFERED_WRITER.write(buffer.toString());
				this.BUFFERED_WRITER.newLine();
				this.BUFFERED_WRITER.flush();

				__APPEND_CHECK__ = true;

				if (log.isDebugEnabled()) log.debug("LINE CREATE....");
			}
		} catch (Exception e) {
			// On a failure with no lines written, the empty file is deleted. Otherwise it is
			// closed and kept. The exception is rethrown either way.
			if (!__APPEND_CHECK__) {
				if (log.isDebugEnabled()) log.debug("NO TARGET LIST....");

				deleteWriter();
			} else {
				closeWriter();
			}

			log.error(this.getName(), e);
			throw e;
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (Exception e) {
			}

			try {
				if (stmt != null) stmt.close();
			} catch (Exception e) {
			}

			try {
				__TARGET_CONNECTION__.destroy();
			} catch (Exception e) {
			}
		}

		// An empty result removes the file and raises NoTargetListException, which inner_process
		// treats as a normal end with state 19.
		if (!__APPEND_CHECK__) {
			if (log.isDebugEnabled()) log.debug("NO TARGET LIST....");

			deleteWriter();

			throw new NoTargetListException("NO TARGET LIST => " + this.POST_ID);
		}

		closeWriter();
	}

	// ==============================================================================
	// 단순 매핑 쿼리 결과를 대상자 리스트에 추가
	// ==============================================================================
	protected void execute_MappingProcess() throws Exception {
		// Adds the columns of each type-20 query to every spool line. The queries run one after
		// another, each reading the previous query's output, and at least one line must survive
		// each query or the run ends as "no target".
		int __QUERY_SIZE__ = this.VECTOR_QUERY_SIMPLE_MAPPING_INFO.size();

		if (__QUERY_SIZE__ < 1) {
			if (log.isDebugEnabled()) log.debug("NO MAPPING QUERY  INFO....");

			return;
		}

		String this_day = Cal.getDayDate();
		this.MAPPING_INFO_ADDED_FILE_NAME = FileElement
				.CheckSubDirectory(TMP_WORKING_DIRECTORY, this_day) + "/" + this.WORK_FILE_ID + ".mapping";

		log.debug(".execute_MappingProcess() set spool file :" + this.MAPPING_INFO_ADDED_FILE_NAME);
		openWriter(this.MAPPING_INFO_ADDED_FILE_NAME);

		log.debug(".execute_MappingProcess() set source file :" + this.NEXT_BASE_INFO_FILE_NAME);
		// NEXT_BASE_INFO_FILE_NAME moves to this stage's output right away, so later stages read
		// the .mapping file even when several mapping queries rotate it.
		openReader(this.NEXT_BASE_INFO_FILE_NAME);

		this.NEXT_BASE_INFO_FILE_NAME = this.MAPPING_INFO_ADDED_FILE_NAME;

		ConnectInfo __TARGET_CONNECT_INFO__ = null;
		String __EXEC_TARGET_QUERY__ = null;
		boolean __APPEND_CHECK__ = false;

		eMsConnection __TARGET_CONNECTION__ = null;
		eMsStatement stmt = null;
		eMsPreparedStatement __PS_TARGET_QUERY__ = null;
		eMsResultSet rs = null;
		String __TMP_HEADER_STRING__ = null;
		String __TMP_READ_LINE__ = null;

		StringBuffer buffer = new StringBuffer(1024);

		for (int i = 0; i < __QUERY_SIZE__; i++) {
			__APPEND_CHECK__ = false;
			try {
				// From the second query on, the last output is renamed and read back. With two
				// queries, the first writes X.mapping from X.base; the second renames X.mapping to
				// X.mapping.1, reads it and writes a fresh X.mapping.
				if (i > 0) {
					log.debug(".execute_MappingProcess() set switch file :" + this.MAPPING_INFO_ADDED_FILE_NAME + "=>"
							+ this.MAPPING_INFO_ADDED_FILE_NAME + "." + String.valueOf(i));

					File rename = new File(this.MAPPING_INFO_ADDED_FILE_NAME);
					File target = new File(this.MAPPING_INFO_ADDED_FILE_NAME + "." + String.valueOf(i));
					// A leftover file with the target name is removed first, because File.renameTo
					// onto an existing file is platform-dependent and may fail.
					if (target.exists()) {

						try {
							if (target.delete()) {
								log.debug("success delete-target-file");
							} else {
								log.debug("failed delete-target-file");
							}
						} catch (Exception e) {
							log.error(this.getName(), e);
						}

					}

					if (rename.renameTo(new File(this.MAPPING_INFO_ADDED_FILE_NAME + "." + String.valueOf(i)))) {
						log.info("Rename Success");
					} else {
						log.info("Rename Fail");
					}

					log.info(".execute_MappingProcess() set spool file :" + this.MAPPING_INFO_ADDED_FILE_NAME);
					openWriter(this.MAPPING_INFO_ADDED_FILE_NAME);
					log.info(".execute_MappingProcess() set source file :" + this.MAPPING_INFO_ADDED_FILE_NAME
							+ "." + String.valueOf(i));
					openReader(this.MAPPING_INFO_ADDED_FILE_NAME + "." + String.valueOf(i));
				}

				__TARGET_CONNECT_INFO__ = this.VECTOR_QUERY_SIMPLE_MAPPING_INFO.get(i);

				if (checkConnectionInfo(__TARGET_CONNECT_INFO__)) {
					__TARGET_CONNECTION__ = ConnectionPool.getConnection();
				} else {
					__TARGET_CONNECTION__ = ConnectionPool.getConnection(__TARGET_CONNECT_INFO__);
				}
				if (log.isDebugEnabled()) {
					log.debug(".execute_MappingProcess() db url :" + __TARGET_CONNECT_INFO__.getDB_URL());
					log.debug(".execute_MappingProcess() db id :" + __TARGET_CONNECT_INFO__.getDB_UID());
				}

				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer, __TARGET_CONNECT_INFO__.getQUERY(), this.SCHEDULE_INFO,
						"${", "}", true, false);

				__EXEC_TARGET_QUERY__ = buffer.toString();

				boolean __QUERY_SECOND_MAPPING_FLAG__ = false;

				// When "@{" appears after the first character, the query becomes a prepared
				// statement whose @{COLUMN} slots are filled from each spool line. Otherwise the
				// same fixed query runs again for every line.
				if (__EXEC_TARGET_QUERY__.indexOf("@{") > 0) // @{} 2차 치환이 있으면 PreparedStatement 사용
				{
					// The header map is rebuilt from the current MAPPINGHEADER, so @{...} may name
					// any column that the base list or an earlier mapping query has already added.
					SpoolHeaderParser.parseSimple(this.SCHEDULE_INFO.getProperty("MAPPINGHEADER"), "|", this.__HEADER_MAP__);
					__PS_TARGET_QUERY__ = new eMsPreparedStatement(__EXEC_TARGET_QUERY__, "@{", "}");

					__PS_TARGET_QUERY__.connectTo(__TARGET_CONNECTION__);

					__QUERY_SECOND_MAPPING_FLAG__ = true;
				} else {
					stmt = __TARGET_CONNECTION__.createStatement();
				}

				__TMP_HEADER_STRING__ = null;

				int colcount = 0;
				int decrypt_index = 0;
				int key_filler_index = 0;
				while (this.BUFFERED_READER.ready()) {
					__TMP_READ_LINE__ = this.BUFFERED_READER.readLine();

					if (log.isDebugEnabled()) log.debug(" read => " + __TMP_READ_LINE__);

					if (__TMP_READ_LINE__ != null && __TMP_READ_LINE__.trim().length() >= 1) {
						if (__QUERY_SECOND_MAPPING_FLAG__) {
							AUTO_KEY_VALUE_PARSER.parseSimple(this.__TMP_SIMPLE_HASH__, __TMP_READ_LINE__,
									this.__HEADER_MAP__);

							rs = __PS_TARGET_QUERY__.executeQuery(this.__TMP_SIMPLE_HASH__);
						} else {
							if (log.isDebugEnabled()) log.debug("exec query {}", __EXEC_TARGET_QUERY__);
							rs = stmt.executeQuery(__TARGET_CONNECTION__.encode(__EXEC_TARGET_QUERY__));
						}

						// Only the first executed result sets the header, and it is appended with
						// '|'. For example, "ID|TMS_M_TOKEN" plus "GRADE|POINT" gives
						// "ID|TMS_M_TOKEN|GRADE|POINT".
						if (__TMP_HEADER_STRING__ == null) {
							__TMP_HEADER_STRING__ = rs.getHeaderString();

							String[] header_list = StringUtil.split(__TMP_HEADER_STRING__, "|");

							buffer.setLength(0);

							String temp_header = "";
							for (int col = 1; col <= header_list.length; col++) {
								temp_header = header_list[(col - 1)];

								if (temp_header.equals(this.TMS_M_TOKEN_DECRYPT)) {
									temp_header = "TMS_M_TOKEN";
									decrypt_index = col;
								}

								if (temp_header.equals(this.KEY_FILLER)) {
									temp_header = "SSLIFE_ID|EMS_M_SECURE";
									key_filler_index = col;
								}

								if (col != 1) buffer.append("|");
								buffer.append(temp_header);
							}

							// The rewritten names replace the raw header only when a special
							// column was found; otherwise the result header is appended unchanged.
							if ((decrypt_index > 0) || (key_filler_index > 0)) {
								__TMP_HEADER_STRING__ = buffer.toString();
							}

							buffer.setLength(0);
							buffer.append(this.SCHEDULE_INFO.getProperty("MAPPINGHEADER"));
							buffer.append("|");
							buffer.append(__TMP_HEADER_STRING__);

							this.SCHEDULE_INFO.setProperty("MAPPINGHEADER", buffer.toString());
							if (log.isDebugEnabled()) log.debug("HEADER SETTING : " + this.SCHEDULE_INFO.getProperty("MAPPINGHEADER"));
						}

						colcount = rs.getColumnCount();
						// Every result row produces its own output line that starts with the whole
						// input line. One recipient with three matching rows therefore becomes
						// three lines.
						if (rs.next()) {
							do {
								this.BUFFERED_WRITER.write(__TMP_READ_LINE__);

								buffer.setLength(0);

								String temp = "";
								for (int count = 1; count <= colcount; count++) {
									// Each mapped value gets a leading '|' so it extends the input
									// line. A null value becomes "" and is trimmed before
									// encoding.
									buffer.append("|");

									String value = rs.getString(count);
									value = (value == null) ? "" : value.trim();
									if (decrypt_index == count)
										temp = CryptoUtil.enEmailAddr(value);
									else if (key_filler_index == count)
										temp = StringUtil.getKeyFillerValue(value);
									else {
										temp = value;
									}

									if (key_filler_index == count) {
										buffer.append(temp);
									} else
										DelimConvertor.encodeToBuffer(buffer, temp);
								}

								this.BUFFERED_WRITER.write(buffer.toString());
								this.BUFFERED_WRITER.newLine();
								this.BUFFERED_WRITER.flush();
							}

							while (rs.next());

							__APPEND_CHECK__ = true;
						} else {
							// With APPEND_NULL and no rows, the line is kept with one "| " blank
							// per result column. With 3 columns, "A|B" becomes "A|B| | | ".
							// Without APPEND_NULL the recipient is dropped.
							if (__TARGET_CONNECT_INFO__.isAPPEND_NULL()) {
								this.BUFFERED_WRITER.write(__TMP_READ_LINE__);

								for (int count = 1; count <= colcount; count++) {
									this.BUFFERED_WRITER.write("| ");
								}

								this.BUFFERED_WRITER.newLine();
								this.BUFFERED_WRITER.flush();

								__APPEND_CHECK__ = true;
							}
						}
					}
				}
			} catch (Exception e) {
				log.error(this.getName(), __EXEC_TARGET_QUERY__);
				throw e; // 정보를 매핑 실패
			} finally {
				try {
					if (rs != null) rs.close();
				} catch (Exception e) {
				}

				if (stmt != null) try {
					stmt.close();
				} catch (Exception e) {
				}

				if (__PS_TARGET_QUERY__ != null) try {
					__PS_TARGET_QUERY__.close();
				} catch (Exception e) {
				}

				try {
					if (__TARGET_CONNECTION__ != null) __TARGET_CONNECTION__.destroy();
				} catch (Exception e) {
				}

				// Runs for each query. An output with no lines is deleted, and the check after
				// finally then throws NoTargetListException, ending the whole run.
				if (!__APPEND_CHECK__) {
					if (log.isDebugEnabled()) log.debug("NO MAPPING REAULT RECORD so skip => " + this.POST_ID);

					deleteWriter();
				} else {
					closeWriter();

					if (log.isDebugEnabled()) log.debug("MAPPING STEP CLEAR => " + this.POST_ID);
				}

				// The reader is closed on every pass; the next pass reopens it from the renamed
				// file.
				closeReader();
			}

			if (!__APPEND_CHECK__) {
				throw new NoTargetListException("NO MAPPING REAULT RECORD so skip.. => " + this.POST_ID);
			}
		}
	}

	// Same file chain as execute_MappingProcess, using the .blob suffix for type-25 queries. Only
	// result column 1 is used, read as a character stream. A line whose query returns no row is
	// always dropped, since there is no APPEND_NULL branch.
	protected void execute_BlobMappingProcess() throws Exception {
		int __QUERY_SIZE__ = this.VECTOR_QUERY_BLOB_MAPPING_INFO.size();

		if (__QUERY_SIZE__ < 1) {
			if (log.isDebugEnabled()) log.debug("NO BLOB MAPPING QUERY  INFO....");

			return;
		}

		String this_day = Cal.getDayDate();
		this.BLOB_MAPPING_INFO_ADDED_FILE_NAME = FileElement
				.CheckSubDirectory(TMP_WORKING_DIRECTORY, this_day) + "/" + this.WORK_FILE_ID + ".blob";

		log.debug(".execute_BlobMappingProcess() set spool file :" + this.BLOB_MAPPING_INFO_ADDED_FILE_NAME);
		openWriter(this.BLOB_MAPPING_INFO_ADDED_FILE_NAME);

		log.debug(".execute_BlobMappingProcess() set source file :" + this.NEXT_BASE_INFO_FILE_NAME);
		openReader(this.NEXT_BASE_INFO_FILE_NAME);

		this.NEXT_BASE_INFO_FILE_NAME = this.BLOB_MAPPING_INFO_ADDED_FILE_NAME;

		ConnectInfo __TARGET_CONNECT_INFO__ = null;
		String __EXEC_TARGET_QUERY__ = null;
		boolean __APPEND_CHECK__ = false;

		eMsConnection __TARGET_CONNECTION__ = null;
		eMsStatement stmt = null;
		eMsPreparedStatement __PS_TARGET_QUERY__ = null;
		eMsResultSet rs = null;
		String __TMP_HEADER_STRING__ = null;
		String __TMP_READ_LINE__ = null;

		StringBuffer buffer = new StringBuffer(1024);

		for (int i = 0; i < __QUERY_SIZE__; i++) {
			__APPEND_CHECK__ = false;
			try {
				if (i > 0) {
					log.debug(".execute_BlobMappingProcess() set switch file :" + this.BLOB_MAPPING_INFO_ADDED_FILE_NAME + "=>"+ this.BLOB_MAPPING_INFO_ADDED_FILE_NAME + "." + String.valueOf(i));

					File rename = new File(this.BLOB_MAPPING_INFO_ADDED_FILE_NAME);
					File target = new File(this.BLOB_MAPPING_INFO_ADDED_FILE_NAME + "." + String.valueOf(i));
					if (target.exists()) {
						try {
							if (target.delete()) {
								log.debug("success delete-target-file");
							} else {
								log.debug("failed delete-target-file");
							}
						} catch (Exception e) {
							log.error(this.getName(), e);
						}
					}

					if (rename.renameTo(new File(this.BLOB_MAPPING_INFO_ADDED_FILE_NAME + "." + String.valueOf(i)))) {
						log.debug("Rename Success");
					} else {
						log.debug("Rename Fail");
					}

					log.debug(".execute_BlobMappingProcess() set spool file :"+ this.BLOB_MAPPING_INFO_ADDED_FILE_NAME);
					openWriter(this.BLOB_MAPPING_INFO_ADDED_FILE_NAME);
					log.debug(".execute_BlobMappingProcess() set source file :" + this.BLOB_MAPPING_INFO_ADDED_FILE_NAME+ "." + String.valueOf(i));
					openReader(this.BLOB_MAPPING_INFO_ADDED_FILE_NAME + "." + String.valueOf(i));
				}

				__TARGET_CONNECT_INFO__ = this.VECTOR_QUERY_BLOB_MAPPING_INFO.get(i);

				if (checkConnectionInfo(__TARGET_CONNECT_INFO__)) {
					__TARGET_CONNECTION__ = ConnectionPool.getConnection();
				} else {
					__TARGET_CONNECTION__ = ConnectionPool.getConnection(__TARGET_CONNECT_INFO__);
				}

				if (log.isDebugEnabled()) {
					log.debug(".execute_BlobMappingProcess() db url :" + __TARGET_CONNECT_INFO__.getDB_URL());
					log.debug(".execute_BlobMappingProcess() db id :" + __TARGET_CONNECT_INFO__.getDB_UID());
				}

				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer, __TARGET_CONNECT_INFO__.getQUERY(), this.SCHEDULE_INFO,
						"${", "}", true, false);

				__EXEC_TARGET_QUERY__ = buffer.toString();

				boolean __QUERY_SECOND_MAPPING_FLAG__ = false;

				if (__EXEC_TARGET_QUERY__.indexOf("@{") > 0) // @{} 2차 치환이 있으면 PreparedStatement 사용
				{
					SpoolHeaderParser.parseSimple(this.SCHEDULE_INFO.getProperty("MAPPINGHEADER"), "|", this.__HEADER_MAP__);

					__PS_TARGET_QUERY__ = new eMsPreparedStatement(__EXEC_TARGET_QUERY__, "@{", "}");
					__PS_TARGET_QUERY__.connectTo(__TARGET_CONNECTION__);

					__QUERY_SECOND_MAPPING_FLAG__ = true;
				} else {
					stmt = __TARGET_CONNECTION__.createStatement();
				}

				__TMP_HEADER_STRING__ = null;

				while (this.BUFFERED_READER.ready()) {
					__TMP_READ_LINE__ = this.BUFFERED_READER.readLine();

					if (log.isDebugEnabled()) log.debug(" read => " + __TMP_READ_LINE__);

					if (__TMP_READ_LINE__ != null && __TMP_READ_LINE__.trim().length() >= 1) {
						if (__QUERY_SECOND_MAPPING_FLAG__) {
							AUTO_KEY_VALUE_PARSER.parseSimple(this.__TMP_SIMPLE_HASH__, __TMP_READ_LINE__,
									this.__HEADER_MAP__);

							rs = __PS_TARGET_QUERY__.executeQuery(this.__TMP_SIMPLE_HASH__);
						} else {
							if (log.isDebugEnabled()) log.debug("exec query {}", __EXEC_TARGET_QUERY__);
							rs = stmt.executeQuery(__TARGET_CONNECTION__.encode(__EXEC_TARGET_QUERY__));
						}

						// Only the first result's header is appended, and it is taken as a whole
						// even though only column 1 is written.
						if (__TMP_HEADER_STRING__ == null) {
							__TMP_HEADER_STRING__ = rs.getHeaderString();

							buffer.setLength(0);
							buffer.append(this.SCHEDULE_INFO.getProperty("MAPPINGHEADER"));
							buffer.append("|");
							buffer.append(__TMP_HEADER_STRING__);

							this.SCHEDULE_INFO.setProperty("MAPPINGHEADER", buffer.toString());

							if (log.isDebugEnabled()) log.debug("HEADER SETTING : "+ this.SCHEDULE_INFO.getProperty("MAPPINGHEADER"));
						}

						if (rs.next()) {
							do {
								// A row whose stream cannot be read is logged and skipped. In a
								// do-while, continue jumps to rs.next(), so the remaining rows are
								// still processed.
								try {
									buffer.setLength(0);
									DelimConvertor.encodeToBuffer(buffer, rs.getCharStreamAsString(1));
								} catch (Exception e) {
									log.error(this.getName(), e);
									continue;
								}

								// Output format: the input line, '|' and the encoded stream text,
								// one line per result row.
								this.BUFFERED_WRITER.write(__TMP_READ_LINE__);
								this.BUFFERED_WRITER.write("|");
								this.BUFFERED_WRITER.write(buffer.toString());
								this.BUFFERED_WRITER.newLine();
								this.BUFFERED_WRITER.flush();
							}

							while (rs.next());

							__APPEND_CHECK__ = true;
						}
					}
				}
			} catch (Exception e) {
				log.error(this.getName(), __EXEC_TARGET_QUERY__);
				throw e; // 정보를 매핑 실패
			} finally {
				try {
					if (rs != null) rs.close();
				} catch (Exception e) {
				}

				if (stmt != null) try {
					stmt.close();
				} catch (Exception e) {
				}

				if (__PS_TARGET_QUERY__ != null) try {
					__PS_TARGET_QUERY__.close();
				} catch (Exception e) {
				}

				try {
					__TARGET_CONNECTION__.destroy();
				} catch (Exception e) {
				}

				if (!__APPEND_CHECK__) {
					if (log.isDebugEnabled()) log.debug("NO MAPPING REAULT RECORD so skip => " + this.POST_ID);

					deleteWriter();
				} else {
					closeWriter();

					if (log.isDebugEnabled()) log.debug("MAPPING STEP CLEAR => " + this.POST_ID);
				}

				closeReader();
			}

			if (!__APPEND_CHECK__) {
				throw new NoTargetListException("NO MAPPING REAULT RECORD so skip.. => " + this.POST_ID);
			}
		}
	}

	// ==============================================================================
	// 복수 행 치환(루핑) 정보를 대상자 리스트에 추가
	// ==============================================================================

	protected void execute_LoopingProcess() throws Exception {


		// Type-30 queries attach a bracketed group of rows to each recipient line instead of a
		// flat set of columns. The rename chain, the "@{" per-line prepared statement and the
		// no-line rule are the same as in execute_MappingProcess.
		int __QUERY_SIZE__ = this.VECTOR_QUERY_LOOP_MAPPING_INFO.size();

		if (__QUERY_SIZE__ < 1) {
			if (log.isDebugEnabled()) log.debug("NO LOOPING QUERY INFO....");

			return;
		}

		String this_day = Cal.getDayDate();
		this.LOOPING_INFO_ADDED_FILE_NAME = FileElement
				.CheckSubDirectory(this.TMP_WORKING_DIRECTORY, this_day) + "/" + this.WORK_FILE_ID
				+ ".looping";

		// 스풀 파일을 맵한다.
		// 소스 파일을 맵한다.
		log.debug(".execute_LoopingProcess() set spool file :" + this.LOOPING_INFO_ADDED_FILE_NAME);
		openWriter(this.LOOPING_INFO_ADDED_FILE_NAME);

		log.debug(".execute_LoopingProcess() set source file :" + this.NEXT_BASE_INFO_FILE_NAME);
		openReader(this.NEXT_BASE_INFO_FILE_NAME);

		this.NEXT_BASE_INFO_FILE_NAME = this.LOOPING_INFO_ADDED_FILE_NAME;

		// 처리를 위한 쿼리 및 다른 정보들..

		ConnectInfo __TARGET_CONNECT_INFO__ = null;
		String __EXEC_TARGET_QUERY__ = null;

		boolean __APPEND_CHECK__ = false;
		eMsConnection __TARGET_CONNECTION__ = null;
		eMsStatement stmt = null;
		eMsPreparedStatement __EMS_PS__ = null;
		eMsResultSet rs = null;

		String __TMP_HEADER_STRING__ = null;
		String __TMP_READ_LINE__ = null;

		StringBuffer buffer = new StringBuffer(1024);

		for (int i = 0; i < __QUERY_SIZE__; i++) {
			__APPEND_CHECK__ = false;
			try {

				if (i > 0) {
					log.debug(".execute_LoopingProcess() set switch file :" + this.LOOPING_INFO_ADDED_FILE_NAME + "=>"
							+ this.LOOPING_INFO_ADDED_FILE_NAME + "." + String.valueOf(i));

					File rename = new File(this.LOOPING_INFO_ADDED_FILE_NAME);
					File target = new File(this.LOOPING_INFO_ADDED_FILE_NAME + "." + String.valueOf(i));
					if (target.exists()) {
						try {
							if (target.delete()) {
								log.debug("success delete-target-file");
							} else {
								log.debug("failed delete-target-file");
							}
						} catch (Exception e) {
							log.error(this.getName(), e);
						}
					}
					if (rename.renameTo(new File(this.LOOPING_INFO_ADDED_FILE_NAME + "." + String.valueOf(i)))) {
						if (log.isDebugEnabled()) log.debug("Rename Success");
					} else {
						if (log.isDebugEnabled()) log.debug("Rename Fail");
					}
					log.debug(".execute_LoopingProcess() set spool file :" + this.LOOPING_INFO_ADDED_FILE_NAME);
					openWriter(this.LOOPING_INFO_ADDED_FILE_NAME);
					log.debug(".execute_LoopingProcess() set source file :" + this.LOOPING_INFO_ADDED_FILE_NAME + "."
							+ String.valueOf(i));
					openReader(this.LOOPING_INFO_ADDED_FILE_NAME + "." + String.valueOf(i));
				}

				__TARGET_CONNECT_INFO__ = this.VECTOR_QUERY_LOOP_MAPPING_INFO.get(i);

				if (checkConnectionInfo(__TARGET_CONNECT_INFO__)) {
					__TARGET_CONNECTION__ = ConnectionPool.getConnection();
				} else {
					__TARGET_CONNECTION__ = ConnectionPool.getConnection(__TARGET_CONNECT_INFO__);
				}

				log.debug(".execute_LoopingProcess() db url :" + __TARGET_CONNECT_INFO__.getDB_URL());
				log.debug(".execute_LoopingProcess() db id :" + __TARGET_CONNECT_INFO__.getDB_UID());

				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer, __TARGET_CONNECT_INFO__.getQUERY(), this.SCHEDULE_INFO,
						"${", "}", true, false);

				__EXEC_TARGET_QUERY__ = buffer.toString();

				boolean __QUERY_SECOND_MAPPING_FLAG__ = false;

				if (__EXEC_TARGET_QUERY__.indexOf("@{") > 0) // @{} 2차 치환이 있으면 PreparedStatement 사용
				{
					SpoolHeaderParser.parseSimple(this.SCHEDULE_INFO.getProperty("MAPPINGHEADER"), "|", this.__HEADER_MAP__);

					__EMS_PS__ = new eMsPreparedStatement(__EXEC_TARGET_QUERY__, "@{", "}");
					__EMS_PS__.connectTo(__TARGET_CONNECTION__);

					__QUERY_SECOND_MAPPING_FLAG__ = true;
				} else {
					stmt = __TARGET_CONNECTION__.createStatement();
				}

				__TMP_HEADER_STRING__ = null;

				int colcount = 0;
				// ONE_LINE_USE is decided from the first result's header and then holds for every
				// remaining line of this query.
				boolean ONE_LINE_USE = false;
				String BASE_REAL_ROW = "BASE_REAL_ROW";
				while (this.BUFFERED_READER.ready()) {
					__TMP_READ_LINE__ = this.BUFFERED_READER.readLine();

					if (log.isDebugEnabled()) log.debug(" read => " + __TMP_READ_LINE__);

					if (__TMP_READ_LINE__ != null && __TMP_READ_LINE__.trim().length() >= 1) {
						// 실제 쿼리를 수행한다.
						if (__QUERY_SECOND_MAPPING_FLAG__) {
							AUTO_KEY_VALUE_PARSER.parseSimple(this.__TMP_SIMPLE_HASH__, __TMP_READ_LINE__,
									this.__HEADER_MAP__);

							rs = __EMS_PS__.executeQuery(this.__TMP_SIMPLE_HASH__);
						} else {
							if (log.isDebugEnabled()) log.debug(__EXEC_TARGET_QUERY__);
							rs = stmt.executeQuery(__TARGET_CONNECTION__.encode(__EXEC_TARGET_QUERY__));
						}

						if (__TMP_HEADER_STRING__ == null) {
							__TMP_HEADER_STRING__ = rs.getHeaderString();
							// The looping header is wrapped in brackets. For example, "ID|NAME"
							// plus "ITEM|PRICE" becomes "ID|NAME[ITEM|PRICE]", which marks the
							// repeated group for later parsers.
							if (__TMP_HEADER_STRING__.indexOf(BASE_REAL_ROW) >= 0) {
								ONE_LINE_USE = true;
								log.debug("[ONE_LINE_USE]" + ONE_LINE_USE);
							}
							buffer.setLength(0);
							buffer.append(this.SCHEDULE_INFO.getProperty("MAPPINGHEADER"));
							buffer.append("[");
							buffer.append(__TMP_HEADER_STRING__);
							buffer.append("]");

							this.SCHEDULE_INFO.setProperty("MAPPINGHEADER", buffer.toString());

							if (log.isDebugEnabled()) log.debug("HEADER SETTING : "+ this.SCHEDULE_INFO.getProperty("MAPPINGHEADER"));
						}

						colcount = rs.getColumnCount();
						boolean isnull_flag = false;

						// In BASE_REAL_ROW mode, each row contributes {value of that one column},
						// and after the loop every "^%^" in the group is turned into '|'. A single
						// prepared column can therefore carry several fields per row.
						if (ONE_LINE_USE) {
							if (rs.next()) {
								// 2. 스풀 파일에 저장

								this.BUFFERED_WRITER.write(__TMP_READ_LINE__);
								buffer.setLength(0);
								buffer.append("[");
								do {
									buffer.append("{");
									String realRow = rs.getString(BASE_REAL_ROW);
									DelimConvertor.encodeToBuffer(buffer, realRow == null ? "" : realRow.trim());
									buffer.append("}");
								} while (rs.next());

								__APPEND_CHECK__ = true;

								buffer.append("]");
								// The pattern escapes '^' because it is a regex metacharacter; the
								// replacement runs on the whole bracketed group, not on the input
								// line.
								this.BUFFERED_WRITER.write(buffer.toString().replaceAll("\\^%\\^","|"));
								this.BUFFERED_WRITER.newLine();
								this.BUFFERED_WRITER.flush();

							} else {
								isnull_flag = true;
							}
						} else {
							// All rows land on one line. Two rows (a, b) and (c, d) give the input
							// line followed by "[{a|b}{c|d}]".
							if (rs.next()) {
								// 2. 스풀 파일에 저장

								this.BUFFERED_WRITER.write(__TMP_READ_LINE__);
								buffer.setLength(0);
								buffer.append("[");
								do {
									buffer.append("{");
									DelimConvertor.encodeToBuffer(buffer, rs.getString(1));
									for (int count = 2; count <= colcount; count++) {
										buffer.append("|");
										DelimConvertor.encodeToBuffer(buffer, rs.getString(count));
									}
									buffer.append("}");
								} while (rs.next());

								__APPEND_CHECK__ = true;

								buffer.append("]");
								this.BUFFERED_WRITER.write(buffer.toString());
								this.BUFFERED_WRITER.newLine();
								this.BUFFERED_WRITER.flush();

							} else {
								isnull_flag = true;
							}
						}

						// The blank group has one "{...}" with one blank slot per column. With 3
						// columns it appends "[{ | | }]", keeping the recipient and the column
						// count.
						if ((isnull_flag) && (__TARGET_CONNECT_INFO__.isAPPEND_NULL())) {
							// 조회 결과가 없으면 빈 값으로 채운다.
							this.BUFFERED_WRITER.write(__TMP_READ_LINE__);

							this.BUFFERED_WRITER.write("[");
							do {
								this.BUFFERED_WRITER.write("{");
								this.BUFFERED_WRITER.write(" ");

								for (int count = 2; count <= colcount; count++) {
									this.BUFFERED_WRITER.write("| ");
								}

								this.BUFFERED_WRITER.write("}");
							}

							while (rs.next());

							this.BUFFERED_WRITER.write("]");
							this.BUFFERED_WRITER.newLine();
							this.BUFFERED_WRITER.flush();

							__APPEND_CHECK__ = true;
						}
					}
				}

			} catch (Exception e) {
				// On failure, output that has lines is kept closed and an empty one is deleted,
				// before rethrowing.
				log.error(this.getName(), "==>" + __EXEC_TARGET_QUERY__);

				if (!__APPEND_CHECK__) {
					deleteWriter();
				} else {
					closeWriter();

					if (log.isDebugEnabled()) log.debug("LOOPING STEP CLEAR => " + this.POST_ID);
				}
				throw e;
			}

			finally {
				try {
					if (rs != null) rs.close();
				} catch (Exception e) {
				}

				if (stmt != null) try {
					stmt.close();
				} catch (Exception e) {
				}

				if (__EMS_PS__ != null) try {
					__EMS_PS__.close();
				} catch (Exception e) {
				}

				try {
					__TARGET_CONNECTION__.destroy();
				} catch (Exception e) {
				}

				closeReader();
			}

			// Checked after finally, for each query. An empty output ends the run as "no target";
			// a non-empty one is closed so the next query can rename and read it.
			if (!__APPEND_CHECK__) {
				deleteWriter();
				throw new NoTargetListException("NO LOOPING REAULT RECORD so skip.. => " + this.POST_ID);
			} else {
				closeWriter();

				if (log.isDebugEnabled()) log.debug("LOOPING STEP CLEAR => " + this.POST_ID);
			}
		}
	}

	// Reads the last spool file line by line, fills __TMP_SIMPLE_HASH__ from each line, derives
	// token, domain and send state, and inserts one send-list row per recipient. It writes
	// "TMS_M_ID_SEQ|line" (or "NO-EMAIL|line") to the .infoadd file that execute_FinalProcess
	// reads. Push recipients that are skipped or fail to insert are batched through FilterUtils,
	// and the counts are updated at the end.
	protected void execute_DBInsertProcess() throws Exception {
		final List<Map<String, String>> filterList = new ArrayList<Map<String, String>>();
		// One serial shared by every row of this run, stored both in SCHEDULE_INFO for ${WORK_ID}
		// and per row for @{WORK_ID}.
		String workId = Cal.getSerialDate();
		this.SCHEDULE_INFO.setProperty("WORK_ID", workId);
		this.INFO_ADDED_FINAL_FILE_NAME = FileElement
				.CheckSubDirectory(this.TMP_WORKING_DIRECTORY, Cal.getDayDate()) + "/" + this.WORK_FILE_ID
				+ ".infoadd";
		if (log.isDebugEnabled()) log.debug(".execute_DBInsertProcess() set spool file: {}", this.INFO_ADDED_FINAL_FILE_NAME);
		openWriter(this.INFO_ADDED_FINAL_FILE_NAME);

		if (log.isDebugEnabled()) log.debug(".execute_DBInsertProcess() set source file: {}", this.NEXT_BASE_INFO_FILE_NAME);
		openReader(this.NEXT_BASE_INFO_FILE_NAME);

		this.NEXT_BASE_INFO_FILE_NAME = this.INFO_ADDED_FINAL_FILE_NAME;

		eMsConnection emsConnection = null;
		eMsPreparedStatement psSendListInsert = null;
		eMsPreparedStatement psSelectNextSeq = null;
		eMsResultSet rsNextSeq = null;

		String tmpReadLine = null;
		StringBuffer buffer = new StringBuffer(1024);

		log.debug(".execute_DBInsertProcess() in SCHEDULE_INFO: {}", SCHEDULE_INFO);
		try {
			emsConnection = ConnectionPool.getConnection(); // EMS DB

			String channel = SCHEDULE_INFO.getProperty("CHANNEL_TYPE");
			if (channel == null || "".equals(channel)) {
				channel = SCHEDULE_INFO.getProperty("CHANNEL");
			}

			// 원본 쿼리를 재구성 한다.
			log.info("SCHEDULE_INFO : {}", SCHEDULE_INFO);
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, QUERY_INSERT_SCHEDULED_SEND_LIST, SCHEDULE_INFO, "${", "}",
					true, false);

			// Schedule values are substituted once here. The remaining @{...} slots are filled per
			// line from __TMP_SIMPLE_HASH__ by executeUpdate and executeQuery.
			psSendListInsert = new eMsPreparedStatement(buffer.toString(), "@{", "}");
			psSendListInsert.connectTo(emsConnection);

			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, QUERY_SELECT_MAX_MEMBER_SEQ_FROM_LIST_TABLE, SCHEDULE_INFO,
					"${", "}", true, false);

			psSelectNextSeq = new eMsPreparedStatement(buffer.toString(), "@{", "}");
			psSelectNextSeq.connectTo(emsConnection);

			// The final MAPPINGHEADER describes every field of the lines read below, so the parser
			// can map each field to its column name.
			SpoolHeaderParser.parseSimple(
					this.SCHEDULE_INFO.getProperty("MAPPINGHEADER"), "|", this.__HEADER_MAP__);

			log.debug("Souce File Read Ready");
			while (this.BUFFERED_READER.ready()) {
				tmpReadLine = this.BUFFERED_READER.readLine();

				if (log.isDebugEnabled()) log.debug("read => {}", tmpReadLine);

				if (tmpReadLine != null && tmpReadLine.trim().length() >= 1) {

					try {
						// A line that cannot be parsed is skipped: no insert is made and nothing
						// is written to the output.
						this.AUTO_KEY_VALUE_PARSER.parseSimple(this.__TMP_SIMPLE_HASH__, tmpReadLine, this.__HEADER_MAP__);
					} catch (Exception e) {
						log.error(this.getName() + " ID/NAME/EMAIL POPUP FAIL => " + tmpReadLine, e);
						continue;
					}

					// 롱 매핑 정보를 저장하는 영역

					String mapping = null;
					// With the default limit of 1000, a 1200-character line is handed to
					// StoreLongMapping and its return value is stored as MAPPING. A null return
					// skips the recipient below.
					if (tmpReadLine.length() > this.MAPPING_LIMIT) {
						mapping = StoreLongMapping(this.WORKDAY, this.SEQNO, tmpReadLine);
					} else {
						mapping = tmpReadLine;
					}
					if (mapping == null) {
						log.error(this.getName() + " Mapping is null Or Store Filename is NULL.... so skip=>" + tmpReadLine);
						continue;
					}

					this.__TMP_SIMPLE_HASH__.put("MAPPING", mapping);

					// A TMS_M_ID_SEQ column from the queries takes precedence; only when it is
					// absent is a new serial generated.
					if (!this.__TMP_SIMPLE_HASH__.containsKey("TMS_M_ID_SEQ")) {
						this.__TMP_SIMPLE_HASH__.put("TMS_M_ID_SEQ", UniqueKey.getSerial());
					}

					this.__TMP_SIMPLE_HASH__.put("WORK_ID", workId);

					// The channel code, defaulting to email, decides which column putMemberToken
					// copies into TMS_M_TOKEN.
					String channelType = SCHEDULE_INFO.getProperty(CommonColumn.CHANNEL_TYPE.getCode(), ChannelType.EMAIL.getCode());
					putMemberToken(channelType, __TMP_SIMPLE_HASH__);

					// NOEMAIL인경우에 대한 처리 1.
					boolean noSend = false;
					String email = __TMP_SIMPLE_HASH__.get(CommonColumn.TMS_M_TOKEN.getCode());

					// For email, the token is decrypted when the list query is flagged encrypted
					// or the value has no '@'. A value containing '@' that is not flagged is used
					// as it is. A decrypt error is logged and the previous value is kept. The
					// recipient is skipped as "no send" when the result is null or fails
					// StringUtils.isEmailError.
					if (ChannelType.EMAIL.getCode().equals(channelType)) {
						if ("Y".equals(VECTOR_QUERY_LIST_INFO.get(0).getENCRYPT_YN()) || (email != null && email.indexOf('@') < 0)) {
							try {
								email = HumusonDecryptor.decrypt(__TMP_SIMPLE_HASH__.get(CommonColumn.TMS_M_TOKEN.getCode()), encKey, false);
							} catch (Exception e) {
								log.error("email decrypt error [{}] msg:{}", email, e.getMessage());
							}
						}
						noSend = email == null || StringUtils.isEmailError(email);

					} else if (ChannelType.SMS.getCode().equals(channelType) && "Y".equals(VECTOR_QUERY_LIST_INFO.get(0).getENCRYPT_YN())) {
						try {
							email = HumusonDecryptor.decrypt(__TMP_SIMPLE_HASH__.get(CommonColumn.TMS_M_TOKEN.getCode()), encKey, false);

						} catch (Exception e) {
							log.error("sms decrypt error [{}] msg:{}", email, e.getMessage());
						}
					}

					// The domain is taken from the plain (decrypted) value, not from the token
					// that may be encrypted below.
					__TMP_SIMPLE_HASH__.put("DOMAIN", StringUtils.getDomain(email));

					String oriVal = "";
					String encVal = "";
					// email 주소 암호화 처리
					try {
						// The token is encrypted only when the global flag is "Y" and the list
						// query did not already return encrypted data. A null or empty token is
						// stored as "", since encVal starts empty.
						if (__TMP_SIMPLE_HASH__.containsKey(CommonColumn.TMS_M_TOKEN.getCode())) {
							if ("Y".equals(this.MEMBER_INFO_ENCRYPT_YN)
									&& !"Y".equals(this.VECTOR_QUERY_LIST_INFO.get(0).getENCRYPT_YN())) {
								oriVal = __TMP_SIMPLE_HASH__.get(CommonColumn.TMS_M_TOKEN.getCode());
								if (oriVal != null && !"".equals(oriVal)) {
									encVal = CryptoUtil.enEmailAddr(oriVal.trim());
								}
								__TMP_SIMPLE_HASH__.put(CommonColumn.TMS_M_TOKEN.getCode(), encVal);
							}
						}
					} catch (Exception e) {
						log.error(this.getName() + " email encrypt fail ==> " + oriVal, e);
						continue;
					}

					// 스마트푸시번호 암호화
					__TMP_SIMPLE_HASH__.put(CommonColumn.SEND_STATE.getCode(), "NY");
					log.debug("__TMP_SIMPLE_HASH__... {}", __TMP_SIMPLE_HASH__);

					// Push with a switch flag other than "N" also stores the phone, encrypted
					// under the same two conditions as the token.
					if (ChannelType.PUSH.getCode().equals(SCHEDULE_INFO.getProperty("CHANNEL_TYPE"))) {
						String switchYn = SCHEDULE_INFO.getProperty("SWITCH_YN", "N");

						if (!"N".equals(switchYn) && !StringUtils.isNull(__TMP_SIMPLE_HASH__.get("TMS_M_PHONE"))) {
							String toNumber = __TMP_SIMPLE_HASH__.get("TMS_M_PHONE");
							if ("Y".equals(this.MEMBER_INFO_ENCRYPT_YN) && !"Y".equals(this.VECTOR_QUERY_LIST_INFO.get(0).getENCRYPT_YN())) {
								toNumber = HumusonEncryptor.encrypt(toNumber, encKey, false);
							}

							__TMP_SIMPLE_HASH__.put("TMS_M_PHONE", toNumber);
						}
					}

					int insertCnt = 0;

					try {
						// A "no send" recipient is not inserted, and its output line starts with
						// NO-EMAIL instead of a sequence. For push with the switch on, a copy of
						// the row with SEND_STATE "00" is queued for filtering.
						if (noSend) {
							this.BUFFERED_WRITER.write("NO-EMAIL");
							log.error(this.getName(), "NO EMAIL PASS : " + email);
							if (ChannelType.PUSH.getCode().equals(SCHEDULE_INFO.getProperty("CHANNEL_TYPE"))) {
								if (!"N".equals(SCHEDULE_INFO.getProperty("SWITCH_YN", "N"))) {
									__TMP_SIMPLE_HASH__.put(CommonColumn.SEND_STATE.getCode(), "00");
									Map<String, String> map = new HashMap<String, String>();
									map.putAll(__TMP_SIMPLE_HASH__);
									filterList.add(map);
								}
							}

						} else {

							try {
								insertCnt = psSendListInsert.executeUpdate(__TMP_SIMPLE_HASH__);
								if (insertCnt < 1) {
									System.out.println("__TMP_SIMPLE_HASH__: " + __TMP_SIMPLE_HASH__.toString());
									log.error(this.getName(), "INSERT AFFECT 0");

								}
							} catch (SQLException dup) {
								String nextMemberSeq = "";
								try {
									rsNextSeq = psSelectNextSeq.executeQuery(__TMP_SIMPLE_HASH__);
									if (rsNextSeq.next()) {
										nextMemberSeq = rsNextSeq.getString(1) == null ? "" : rsNextSeq.getString(1);
									}

									if (!"".equals(nextMemberSeq)) {
										__TMP_SIMPLE_HASH__.put("TMS_M_ID_SEQ", nextMemberSeq);
										insertCnt = psSendListInsert.executeUpdate(__TMP_SIMPLE_HASH__);
										if (insertCnt < 1) {
											log.error(this.getName(), "INSERT AFFECT 0");
										}
									}
								} catch (Exception e) {
									log.error(this.getName() + " MAX SEQ SELECT FAIL....so skip..", e);
								} finally {
									if (rsNextSeq != null) {
										rsNextSeq.close();
									}
								}
							}

							// A push row that still was not inserted is queued for filtering with
							// SEND_STATE "00", as a copy so later lines cannot change it.
							if (insertCnt < 1) {
								if (ChannelType.PUSH.getCode().equals(SCHEDULE_INFO.getProperty("CHANNEL_TYPE"))) {
									if (!"N".equals(SCHEDULE_INFO.getProperty("SWITCH_YN", "N"))) {
										__TMP_SIMPLE_HASH__.put(CommonColumn.SEND_STATE.getCode(), "00");
										Map<String, String> map = new HashMap<String, String>();
										map.putAll(__TMP_SIMPLE_HASH__);
										filterList.add(map);

									}
								}
							}

							// Writes the sequence used by the last insert attempt, which
							// execute_FinalProcess binds as TMS_M_ID_SEQ in its updates.
							this.BUFFERED_WRITER.write(__TMP_SIMPLE_HASH__.get("TMS_M_ID_SEQ").toString());
						}

						this.BUFFERED_WRITER.write("|");
						this.BUFFERED_WRITER.write(tmpReadLine);
						this.BUFFERED_WRITER.newLine();
						this.BUFFERED_WRITER.flush();
					} catch (Exception ignore) {
						log.error(this.getName(), "INSERT RETRY ERR.. so skip.", ignore);
						continue; // 다음 인서트 시도를 한다.
					}
				}
			}

			// 저장된 대사아들 필터링
			if (filterList.size() > 0) {
				// Queued rows are filtered in batches of 1000. For example, 2500 rows give two
				// full calls inside the loop and one call for the remaining 500 after it.
				FilterUtils utils = new FilterUtils();
				List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

				for (int i = 0; i < filterList.size(); i++) {
					dataList.add(filterList.get(i));

					if (dataList.size() % 1000 == 0) {
						utils.procFilterResult(dataList, SCHEDULE_INFO);
						dataList.clear();
					}
				}

				if (dataList.size() > 0) {
					utils.procFilterResult(dataList, SCHEDULE_INFO);
					dataList.clear();
				}

				filterList.clear();
			}
			log.debug("Souce File Read Done");
		} catch (Exception e) {
			log.error(this.getName(), e);
			throw e;
		} finally {
			// Statements, the connection and both file handles are released even on failure; the
			// count update below runs only when the loop completed.
			if (psSelectNextSeq != null) psSelectNextSeq.close();

			if (psSendListInsert != null) psSendListInsert.close();

			if (emsConnection != null) emsConnection.recycle();

			if (this.BUFFERED_READER != null) try {
				this.BUFFERED_READER.close();
			} catch (Exception e) {
			}

			if (this.BUFFERED_WRITER != null) {
				try {
					this.BUFFERED_WRITER.flush();
					this.BUFFERED_WRITER.close();
				} catch (Exception e) {
				}
			}

			log.debug("Exit Souce File Read Routine");
		}

		exec_CountUpdate();
	}

	// ==============================================================================
	// 대상자 카운트 조회 후 스케줄 테이블에 업데이트
	// ==============================================================================
	protected void exec_CountUpdate() throws Exception {
		// Runs the target-count query against the EMS database and copies its first row into
		// SCHEDULE_INFO. It then sets FILTER_CNT to "0" and runs the schedule update, whose ${...}
		// placeholders can use those counts. An empty count result throws a RuntimeException.
		eMsConnection emsConnection = null;
		eMsStatement emsStmt = null;
		eMsResultSet emsRs = null;
		StringBuffer buffer = new StringBuffer(512);
		try {
			emsConnection = ConnectionPool.getConnection(); // EMS DB
			emsStmt = emsConnection.createStatement();

			// 원본 쿼리를 재구성 한다.
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, QUERY_SELECT_TARGET_CNT, SCHEDULE_INFO, "${", "}", true,
					false);

			emsRs = emsStmt.executeQuery(buffer.toString(), 3600);
			if (emsRs.next()) {
				emsRs.putToMap(this.SCHEDULE_INFO, false);

				// 필터사용시 초기값 0 저장
				SCHEDULE_INFO.setProperty(CommonColumn.FILTER_CNT.getCode(), String.valueOf(0));

				log.debug("exec_CountUpdate() in SCHEDULE_INFO: {}", this.SCHEDULE_INFO);

				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer, QUERY_UPDATE_TARGET_CNT_TO_SCHEDULE_TABLE, SCHEDULE_INFO,
						"${", "}", true, false);

				log.debug("exec_CountUpdate() in QUERY_UPDATE_TARGET_CNT_TO_SCHEDULE_TABLE: {}", buffer.toString());
				emsStmt.executeUpdate(buffer.toString());
			} else {
				throw new RuntimeException("Target Cnt Select Error");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (emsRs != null) emsRs.close();

			if (emsConnection != null) {
				if (emsStmt != null) emsConnection.recycleStatement(emsStmt);
				emsConnection.recycle();
			}
		}
	}

	// ==============================================================================
	// FINAL 업데이트
	// ==============================================================================
	protected void execute_FinalProcess() throws Exception {
		// Runs each type-40 query once per line of the .infoadd file. Lines that update no rows,
		// and failures, are reported through updateErrorList, and the send-list status is updated
		// at the end. With no update queries, a realtime-search cycle is sent to updateErrorList
		// instead of the send-list status update.
		int updateQuerySize = this.VECTOR_QUERY_UPDATE_INFO.size();

		// 최종 후 처리
		// 후에 오퍼레이셩 퀄리는 업데이트 인서트 쿼리가 될 수 있다.
		// 후에 오퍼레이셩 퀄리는 프로시져 콜이 될 수 있다.

		if (updateQuerySize < 1) {
			if (AutoSendType.SEARCH_OF_REALTIME.getCode().equals(SCHEDULE_INFO.getProperty(CommonColumn.CYCLE_TYPE.getCode(), ""))) {
				updateErrorList(this.SCHEDULE_INFO);
			} else {
				updateSendListStatus();
			}

			if (log.isDebugEnabled()) log.debug("NO UPDATE QUERY INFO....");

			return;
		}

		eMsConnection emsConnection = null;
		eMsStatement emsStmt = null;
		eMsPreparedStatement emsPs = null;
		ConnectInfo targetConnectInfo = null;
		String targetQuery = null;
		String readLine = null;

		StringBuffer buffer = new StringBuffer(512);

		// 매핑 헤더 파싱
		SpoolHeaderParser.parseSimple(this.SCHEDULE_INFO.getProperty("MAPPINGHEADER"), "|", this.__HEADER_MAP__);

		for (int i = 0; i < updateQuerySize; i++) {
			try {
				// 소스 파일을 맵한다.
				log.debug(".execute_FinalProcess() set source file : {}",this.NEXT_BASE_INFO_FILE_NAME);
				// The reader is reopened for each update query, so every query sees the whole
				// .infoadd file from its first line.
				openReader(this.NEXT_BASE_INFO_FILE_NAME);

				targetConnectInfo = this.VECTOR_QUERY_UPDATE_INFO.get(i);

				if (checkConnectionInfo(targetConnectInfo)) {
					emsConnection = ConnectionPool.getConnection();
				} else {
					emsConnection = ConnectionPool.getConnection(targetConnectInfo);
				}

				emsStmt = emsConnection.createStatement();

				log.debug(".execute_FinalProcess() db url: {}",targetConnectInfo.toString());

				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer, targetConnectInfo.getQUERY(), this.SCHEDULE_INFO, "${", "}", true, false);

				targetQuery = buffer.toString();

				boolean isSecondMapping = false;

				if (targetQuery.indexOf("@{") > 0) {
					SpoolHeaderParser.parseSimple(this.SCHEDULE_INFO.getProperty("MAPPINGHEADER"), "|", this.__HEADER_MAP__);
					emsPs = new eMsPreparedStatement(targetQuery, "@{", "}");
					emsPs.connectTo(emsConnection);
					isSecondMapping = true;
				} else {
					emsStmt = emsConnection.createStatement();
				}

				String mIdSeq = null;
				String mapping = null;

				int idx1 = 0;
				while (this.BUFFERED_READER.ready()) {
					readLine = this.BUFFERED_READER.readLine();

					if (log.isDebugEnabled()) log.debug("read => {}", readLine);

					if (readLine != null && readLine.trim().length() >= 1) {
						// Splits on the first '|'. For "123|A|B", mIdSeq is "123" and mapping is
						// "A|B", which matches MAPPINGHEADER. A NO-EMAIL line gives mIdSeq
						// "NO-EMAIL".
						idx1 = readLine.indexOf("|");

						if (idx1 < 0) {
							if (log.isDebugEnabled()) log.debug("invalid spool ... so skip => {}", readLine);

							continue;
						}

						mIdSeq = readLine.substring(0, idx1);
						mapping = readLine.substring(idx1 + 1);

						try {
							int update_count = -1;

							if (isSecondMapping) {
								this.AUTO_KEY_VALUE_PARSER.parseSimple(this.__TMP_SIMPLE_HASH__, mapping, this.__HEADER_MAP__);

								// The parsed columns are overridden with the sequence from the
								// line prefix and the schedule's WORKDAY and SEQNO, so @{...}
								// slots can use them.
								this.__TMP_SIMPLE_HASH__.put("TMS_M_ID_SEQ", mIdSeq);
								this.__TMP_SIMPLE_HASH__.put("WORKDAY", this.WORKDAY);
								this.__TMP_SIMPLE_HASH__.put("SEQNO", this.SEQNO);

								update_count = emsPs.executeUpdate(this.__TMP_SIMPLE_HASH__);
							} else {
								update_count = emsStmt.executeUpdate(emsConnection.encode(targetQuery));
							}

							// A line that updates nothing is reported through updateErrorList, and
							// processing continues with the next line.
							if (update_count < 1) {
								if (log.isDebugEnabled()) log.debug("Final Process Update fail => {}", readLine);

								updateErrorList(this.SCHEDULE_INFO);
							}
						} catch (Exception e) {
							// Any statement failure is reported and rethrown, which stops the
							// remaining lines and the remaining update queries.
							log.error(this.getName() + " Final Process Fail sql =>" + targetQuery, e);

							updateErrorList(this.SCHEDULE_INFO);
							throw e;
						}
					}
				}
			} catch (Exception e) {
				log.error(this.getName() + " ==> " + targetQuery, e);

				updateErrorList(this.SCHEDULE_INFO);

				throw e;
			} finally {
				if (emsStmt != null) {
					try {
						emsStmt.close();
					} catch (Exception e) {
					}
				}
				if (emsPs != null) {
					try {
						emsPs.close();
					} catch (Exception e) {
					}
				}
				try {
					if (emsConnection != null) emsConnection.destroy();
				} catch (Exception e) {
				}
			}
		}

		// Runs only after every update query has finished without an exception.
		updateSendListStatus();
	}

	// ==============================================================================
	// 롱 매핑 오브젝트 정보를 저장한다.
	// ==============================================================================
	protected String StoreLongMapping(String __WORKDAY__, String __SEQNO__, String __MAPPING__) throws Exception {
		// The spooler is created on first use, named WORKDAY_SEQNO.mapping, and kept for later
		// calls. Whatever put returns becomes the row's MAPPING value, and a null return makes the
		// caller skip the row.
		if (this.__INNER_LONG_MAPPING_SPOOLER__ == null) {
			this.__INNER_LONG_MAPPING_SPOOLER__ = new LongMappingSpooler(__WORKDAY__.concat("_").concat(__SEQNO__).concat(".mapping"));
		}
		return this.__INNER_LONG_MAPPING_SPOOLER__.put(__MAPPING__);
	}

	// 대상자 파일 반환
	@Override
	public Object getTargetList() {
		// Always throws: this stage writes the list to the database and spool files and does not
		// hand it back as an object.
		throw new RuntimeException("Not Implements"); // 해당 리스트 생성자이다. 대상자를 반환할 수 없다.
	}

	// ==============================================================================
	// 매핑 헤더를 얻어온다
	// ==============================================================================
	@Override
	public String getMAPPING_HEADER() {
		// Null until inner_process gets past the looping stage, and stays null when the run ends
		// early as "no target".
		return this.MAPPING_HEADER;
	}

	// 소스 스풀 아이디 반환
	@Override
	public String getID() {
		// Example: WORKDAY "W1" and SEQNO "7" give "W1_7". A null WORKDAY, as before inner_init,
		// gives null.
		return (this.WORKDAY == null) ? null : this.WORKDAY + "_" + this.SEQNO;
	}

	// Removes the schedule's existing send-list rows with QUERY_DELETE_CURRENT_LIST. Errors are
	// logged and rethrown, and the pooled connection is recycled either way.
	protected void deleteCurrentList() throws Exception {
		eMsConnection emsConnection = null;
		eMsStatement emsStmt = null;
		StringBuffer buffer = new StringBuffer(512);
		try {
			emsConnection = ConnectionPool.getConnection(); // EMS DB
			emsStmt = emsConnection.createStatement();

			// 원본 쿼리를 재구성 한다.
			StringConvertUtil.ConvertString(buffer, QUERY_DELETE_CURRENT_LIST, SCHEDULE_INFO, "${", "}", true,
					false);

			log.debug("DELETE CURRENT LIST START exec query => {}", buffer.toString());
			emsStmt.executeUpdate(buffer.toString(), -1);
		} catch (Exception e) {
			log.error(this.getName(), e);
			throw e;
		} finally {
			if (emsConnection != null) {
				if (emsStmt != null) emsConnection.recycleStatement(emsStmt);
				emsConnection.recycle();
			}
		}
	}

	// Records a state change twice: as a log record through the shared Composer and SmtpLogger,
	// then as a database update through QUERY_UPDATE_STATE_INFO. Database errors are rethrown, so
	// a state update called from an error handler can replace the original exception.
	protected void updateTaskState(String state) throws Exception {
		// 상태 전송 갱신한다. 성공 실패는 위에서 던져.
		synchronized (this.composer.getLock()) {
			this.composer.setProperty("STYPE", "SYSTEM");
			this.composer.setProperty("T_TYPE", "41");
			this.composer.setProperty("T_CODE", state);
			this.composer.setProperty("POST_ID", this.POST_ID);
			this.composer.setProperty("M_ID", "noid");
			this.composer.setProperty("STEP", "0");
			this.composer.setProperty("T_DATE", Cal.getDate());
			this.composer.setProperty("MX_RECORD", "");
			this.composer.setProperty("DELAY", "");
			this.composer.setProperty("TOKEN_ID", "noemail");
			this.composer.setProperty("DOMAIN", "");
			this.composer.setProperty("WORKER", this.getName());
			this.composer.setProperty("ETC_LOG", "MakeInfoStart");
			this.composer.setProperty("LIST_TABLE", "n");

			SmtpLogger.put(this.composer);
		}

		// The state is stored in SCHEDULE_INFO before the query is built, which makes it available
		// as ${UPDATE_JOB_STATUS}.
		this.SCHEDULE_INFO.setProperty("UPDATE_JOB_STATUS", state);

		eMsConnection emsConnection = null;
		eMsStatement emsStmt = null;
		StringBuffer buffer = new StringBuffer(512);

		try {
			emsConnection = ConnectionPool.getConnection(); // EMS DB
			emsStmt = emsConnection.createStatement();

			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, QUERY_UPDATE_STATE_INFO, SCHEDULE_INFO, "${", "}", true,
					false);

			if (log.isDebugEnabled()) log.debug("exec => {}", buffer.toString());

			emsStmt.executeUpdate(buffer.toString());
		} catch (Exception ignore) {
			log.error(this.getName(), ignore);
			throw ignore;
		} finally {
			if (emsConnection != null) {
				if (emsStmt != null) emsConnection.recycleStatement(emsStmt);
				emsConnection.recycle();
			}
		}
	}

	// Runs QUERY_UPDATE_SCHEDULED_SEND_LIST against the EMS database with the current
	// SCHEDULE_INFO; errors are logged and rethrown.
	protected void updateSendListStatus() throws Exception {
		eMsConnection emsConnection = null;
		eMsStatement emsStmt = null;
		StringBuffer buffer = new StringBuffer(512);

		try {
			emsConnection = ConnectionPool.getConnection(); // EMS DB
			emsStmt = emsConnection.createStatement();

			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, QUERY_UPDATE_SCHEDULED_SEND_LIST, SCHEDULE_INFO, "${", "}",
					true, false);

			if (log.isDebugEnabled()) log.debug("QUERY_UPDATE_SCHEDULED_SEND_LIST => {}", buffer.toString());

			emsStmt.executeUpdate(buffer.toString());
		} catch (Exception ignore) {
			log.error(this.getName(), ignore);

			throw ignore;
		} finally {
			if (emsConnection != null) {
				if (emsStmt != null) emsConnection.recycleStatement(emsStmt);
				emsConnection.recycle();
			}
		}
	}

	@Override
	protected void releaseResource() {
		// The parent's release runs first, then this class's own parser is released.
		super.releaseResource();

		destroy();
	}

	// True only when URL, user and password all equal those of the EMS connection captured in
	// execute_getConnectInfo. A target with DB_URL null never matches, because String.equals(null)
	// is false.
	protected boolean checkConnectionInfo(ConnectInfo targetConnInfo) throws Exception {
		if (this.EMS_DB_URL.equals(targetConnInfo.getDB_URL())
				&& this.EMS_DB_ID.equals(targetConnInfo.getDB_UID())
				&& this.EMS_DB_PWD.equals(targetConnInfo.getDB_PASS())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void destroy() {
		// Nulling the parser turns a second call, as from finalize after releaseResource, into a
		// no-op.
		if (this.AUTO_KEY_VALUE_PARSER != null) {
			this.AUTO_KEY_VALUE_PARSER.destroy();
			this.AUTO_KEY_VALUE_PARSER = null;
		}
	}

	@Override
    protected void finalize() throws Throwable {
		destroy();
	}

	// Always runs the scheduled-error update. When the cycle type is the realtime-search code, it
	// also runs the message-error update. There is no catch: exceptions propagate after the
	// connection is recycled.
	protected void updateErrorList(Properties scheduleInfo) throws Exception {
		eMsConnection emsConnection = null;
		eMsStatement emsStmt = null;

		try {
			emsConnection = ConnectionPool.getConnection(); // EMS DB
			emsStmt = emsConnection.createStatement();
			StringBuffer buffer = new StringBuffer(512);

			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, QUERY_UPDATE_SCHEDULED_ERROR, scheduleInfo, "${", "}", true, false);
			emsStmt.executeUpdate(buffer.toString());

			if (AutoSendType.SEARCH_OF_REALTIME.getCode().equals(scheduleInfo.getProperty(CommonColumn.CYCLE_TYPE.getCode(), ""))) {
				buffer.setLength(0);

				StringConvertUtil.ConvertString(buffer, QUERY_UPDATE_MSG_ERROR, scheduleInfo, "${", "}", true, false);
				emsStmt.executeUpdate(buffer.toString());
			}
		} finally {
			if (emsConnection != null) {
				if (emsStmt != null) emsConnection.recycleStatement(emsStmt);
				emsConnection.recycle();
			}
		}
	}

	protected void updateAllErrorList() throws Exception {
	}

	// Copies the channel's address column into TMS_M_TOKEN, preferring the EMS_ column over the
	// TMS_ one. If neither exists, the parsed TMS_M_TOKEN is kept. Writes go to the
	// __TMP_SIMPLE_HASH__ field, which the caller also passes as tmpSimpleHash, so one map is read
	// and written.
	private void putMemberToken(String channelType, Map<String, String> tmpSimpleHash) throws Exception {
		if (ChannelType.EMAIL.getCode().equals(channelType)) {
			if (tmpSimpleHash.containsKey(CommonColumn.EMS_M_EMAIL.getCode())) {
				__TMP_SIMPLE_HASH__.put(CommonColumn.TMS_M_TOKEN.getCode(), tmpSimpleHash.get(CommonColumn.EMS_M_EMAIL.getCode()));
			} else if (tmpSimpleHash.containsKey(CommonColumn.TMS_M_EMAIL.getCode())) {
				__TMP_SIMPLE_HASH__.put(CommonColumn.TMS_M_TOKEN.getCode(), tmpSimpleHash.get(CommonColumn.TMS_M_EMAIL.getCode()));
			}
		} else if (ChannelType.SMS.getCode().equals(channelType)
				|| ChannelType.SMART_SMS.getCode().equals(channelType)
				|| ChannelType.KAKAO.getCode().equals(channelType)) {
			// SMS, smart SMS and Kakao all use the phone columns as the token.
			if (tmpSimpleHash.containsKey(CommonColumn.EMS_M_PHONE.getCode())) {
				__TMP_SIMPLE_HASH__.put(CommonColumn.TMS_M_TOKEN.getCode(), tmpSimpleHash.get(CommonColumn.EMS_M_PHONE.getCode()));
			} else if (tmpSimpleHash.containsKey(CommonColumn.TMS_M_PHONE.getCode())) {
				__TMP_SIMPLE_HASH__.put(CommonColumn.TMS_M_TOKEN.getCode(), tmpSimpleHash.get(CommonColumn.TMS_M_PHONE.getCode()));
			}
		} else {
			if (ChannelType.PUSH.getCode().equals(channelType)) {
				// EMS_M_TOKEN 또는 EMS_M_PUSH -> TMS_M_TOKEN 동기화
				if (tmpSimpleHash.containsKey(CommonColumn.EMS_M_TOKEN.getCode())) {
					// For push, EMS_M_TOKEN takes precedence over EMS_M_PUSH.
					__TMP_SIMPLE_HASH__.put(CommonColumn.TMS_M_TOKEN.getCode(), tmpSimpleHash.get(CommonColumn.EMS_M_TOKEN.getCode()));
				} else if (tmpSimpleHash.containsKey(CommonColumn.EMS_M_PUSH.getCode())) {
					__TMP_SIMPLE_HASH__.put(CommonColumn.TMS_M_TOKEN.getCode(), tmpSimpleHash.get(CommonColumn.EMS_M_PUSH.getCode()));
				}
			} else {
				// Any other channel only takes EMS_M_TOKEN when present.
				if (tmpSimpleHash.containsKey(CommonColumn.EMS_M_TOKEN.getCode())) {
					__TMP_SIMPLE_HASH__.put(CommonColumn.TMS_M_TOKEN.getCode(), tmpSimpleHash.get(CommonColumn.EMS_M_TOKEN.getCode()));
				}
			}
		}
	}

	private boolean isOftenSendingFilter() {
		if("Y".equals(SCHEDULE_INFO.getProperty(CommonColumn.FILTER_USE_YN.getCode(), "N"))
				&& AutoSendType.OFTEN_SENDING.getCode().equals(SCHEDULE_INFO.getProperty(CommonColumn.CYCLE_TYPE.getCode(), ""))) {
			return true;
		}else {
			return false;
		}

	}

}
