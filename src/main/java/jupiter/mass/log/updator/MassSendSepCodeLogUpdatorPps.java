/*
 * Applies mass-send result log records, which arrive as Properties, to the database and keeps
 * per-post and per-domain-per-day counters in maps shared through JupiterAnalyzerMainTask.
 * init_connection must run first: it resets those shared maps, stores the connection and passes it
 * on to any additional modules. update then gets a MassPreparedStatementGroup for the record's
 * LIST_TABLE, building and caching it on that connection the first time, and picks statements by
 * T_TYPE, T_CODE and STEP. clear_connection closes every cached group and empties the cache. All
 * SQL text is loaded once at class load, and the process exits if loading fails.
 */
package jupiter.mass.log.updator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import moon.logprocess.db.MassPreparedStatementGroup;
import moon.logprocess.task.JupiterAnalyzerMainTask;
import moon.logprocess.updator.DomainUpdateBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.LogUpdatorImpl;
import pluto.config.SqlManager;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.log.LogUpdator;
import pluto.util.StringUtil;

public class MassSendSepCodeLogUpdatorPps extends LogUpdatorImpl {
	private static final Logger		log							= LoggerFactory.getLogger(MassSendSepCodeLogUpdatorPps.class);

	/**
	 * Statement groups keyed by LIST_TABLE; being static, the cache is shared by every instance
	 * and is emptied only by clear_connection.
	 */
	protected static Hashtable				MASS_PPS_GRP_PPT			= new Hashtable();

	public static String					QUERY_UPDATE_START_60		= null, QUERY_UPDATE_SUCCESS_60 = null, QUERY_UPDATE_ERROR_60 = null;
	public static String					QUERY_SELECT_CURRENT_ERROR_CODE = null;
	public static String					QUERY_INSERT_HARDBOUNCE_SUMMARY = null, QUERY_UPDATE_HARDBOUNCE_SUMMARY = null;															// ERROR_LIST_INFO
	public static String					QUERY_UPDATE_DELIVER_60		= null;

	static {
		try {
			QUERY_UPDATE_START_60 = SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_UPDATE_START_60");
			QUERY_UPDATE_SUCCESS_60 = SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_UPDATE_SUCCESS_60");
			QUERY_UPDATE_ERROR_60 = SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_UPDATE_ERROR_60");
			QUERY_SELECT_CURRENT_ERROR_CODE = SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_SELECT_CURRENT_ERROR_CODE");
			QUERY_INSERT_HARDBOUNCE_SUMMARY = SqlManager.getQuery("ERROR_LIST_INFO", "QUERY_INSERT_HARDBOUNCE_SUMMARY");
			QUERY_UPDATE_HARDBOUNCE_SUMMARY = SqlManager.getQuery("ERROR_LIST_INFO", "QUERY_UPDATE_HARDBOUNCE_SUMMARY");
			QUERY_UPDATE_DELIVER_60 = SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_UPDATE_DELIVER_60");
		} catch (Exception ex) {
			log.error("Exception", ex);
			// Any failure to load a query ends the JVM with status 1, so the updater never runs
			// with missing SQL.
			System.exit(1);
		}
	}

	@Override
	public void init_connection(eMsConnection conn) throws Exception {
		// The shared counters are reset before the null check, so even a failed init drops the
		// counts gathered under the previous connection.
		moon.logprocess.task.JupiterAnalyzerMainTask.MASS_DOMAIN_PPT.clear();
		moon.logprocess.task.JupiterAnalyzerMainTask.MASS_SCHEDULE_PPT.clear();
		this.EMS_CONNECTION = conn;
		if (EMS_CONNECTION == null) {
			throw new NullPointerException(this.getName() + "CONNECTION IS NULL");
		}
		if (this.ADDITIONAL_MODULES != null) {
			log.debug("[ADDITIONAL_MODULES]:" + ADDITIONAL_MODULES.size());
			Iterator itr = ADDITIONAL_MODULES.iterator();
			while (itr.hasNext()) {
				((LogUpdator) itr.next()).init_connection(conn);
			}
		}
	}

	@Override
	public void clear_connection() {
		if (this.ADDITIONAL_MODULES != null) {
			Iterator itr = ADDITIONAL_MODULES.iterator();
			while (itr.hasNext()) {
				((LogUpdator) itr.next()).clear_connection();
			}
		}
		// Groups are closed after the additional modules have released their connections.
		Enumeration e = MASS_PPS_GRP_PPT.elements();
		MassPreparedStatementGroup PPS_GRP = null;
		while (e.hasMoreElements()) {
			PPS_GRP = (MassPreparedStatementGroup) e.nextElement();
			if (log.isDebugEnabled()) {
				log.debug("[PPS_GRP:close]" + PPS_GRP.TABLE_LIST);
			}
			if (PPS_GRP != null) {
				PPS_GRP.close();
				PPS_GRP = null;
			}
		}
		// Emptying the cache makes the next update build fresh groups on whatever connection
		// init_connection stores next.
		MASS_PPS_GRP_PPT.clear();
	}

	@Override
	public String update(Object obj) throws Exception {
		String __T_CODE__ = null;
		Properties __LOG_DATA__ = (Properties) obj;
		String __T_TYPE__ = __LOG_DATA__.getProperty("T_TYPE");
		__T_CODE__ = __LOG_DATA__.getProperty("T_CODE");

		DomainUpdateBean domainBean = null;
		// One schedule bean per POST_ID is created on first sight and kept until the next
		// init_connection.
		moon.logprocess.updator.ScheduleTblBean stBean = (moon.logprocess.updator.ScheduleTblBean) moon.logprocess.task.JupiterAnalyzerMainTask.MASS_SCHEDULE_PPT.get(__LOG_DATA__.getProperty("POST_ID"));
		if (stBean == null) {
			stBean = new moon.logprocess.updator.ScheduleTblBean(__LOG_DATA__.getProperty("POST_ID"));
			moon.logprocess.task.JupiterAnalyzerMainTask.MASS_SCHEDULE_PPT.put(__LOG_DATA__.getProperty("POST_ID"), stBean);
		}
		String domain_key = "";
		boolean lock = false;
		// The group is fetched before any branching, so a record that ends in "NO UPDATE" still
		// creates the group for its table.
		MassPreparedStatementGroup PPS_GRP = getPpsGroup(EMS_CONNECTION, __LOG_DATA__.getProperty("LIST_TABLE"));
		try {
			// Start records (T_CODE "--") and records without DOMAIN are not counted per domain;
			// the key is DOMAIN, "_" and the day string, so one domain gets one bean per day.
			if (!__T_CODE__.equals("--") && !StringUtil.isNull(__LOG_DATA__.getProperty("DOMAIN"))) {
				domain_key = __LOG_DATA__.getProperty("DOMAIN") + "_" + __LOG_DATA__.getProperty("T_DATE_YYYYMMDD");
				domainBean = (DomainUpdateBean) moon.logprocess.task.JupiterAnalyzerMainTask.MASS_DOMAIN_PPT.get(domain_key);
				if (domainBean == null) {
					lock = true;
					domainBean = new DomainUpdateBean(__LOG_DATA__.getProperty("DOMAIN"), __LOG_DATA__.getProperty("T_DATE_YYYYMMDD"));
					moon.logprocess.task.JupiterAnalyzerMainTask.MASS_DOMAIN_PPT.put(domain_key, domainBean);
				}
				domainBean.addCodeCnt("MASS", __T_CODE__);
				domainBean.addDur("MASS", __T_CODE__, __LOG_DATA__.getProperty("DELAY"));
			}
		} catch (Exception ee) {
			log.error("error", ee);
		}

		// A missing or non-numeric STEP leaves 0, which every branch below treats as the first
		// attempt.
		int __QUE_STEP__ = 0;
		try {
			__QUE_STEP__ = Integer.parseInt(__LOG_DATA__.getProperty("STEP"));
		} catch (Exception e) {
		}
		// A start record is applied only at step 0; for any other step it is returned unapplied.
		if (__T_TYPE__.equals("54") && __T_CODE__.equals("--")) {
			if (__QUE_STEP__ != 0) {
				return "QUE OR EXT SEND";
			}
			log.debug("__LOG_DATA__: {}", __LOG_DATA__);
			PPS_GRP.PPS_UPDATE_START_60.executeUpdate(__LOG_DATA__);

			stBean.addPush();
			return "START";
		} else if (__T_TYPE__.equals("54") && __T_CODE__.equals("00")) {
			// For a positive step, the stored row's columns are copied into the record so that
			// CURRENT_CODE can be checked and used in the counter changes below.
			if (__QUE_STEP__ > 0) {
				eMsResultSet RS = null;
				try {
					RS = PPS_GRP.PPS_SELECT_CURRENT_ERROR_CODE.executeQuery(__LOG_DATA__);
					if (!RS.next()) {
						return "NO CURRENT DATA";
					}
					RS.putToMap(__LOG_DATA__, false);
					String curr = __LOG_DATA__.getProperty("CURRENT_CODE");
					// A row already at "00" is left untouched, so a repeated success is not
					// counted twice.
					if (curr.equals("00")) {
						return "BEFORE SUCCESS AND NOW SUCCESS?";
					}
				} catch (Exception ee) {
					throw ee;
				} finally {
					if (RS != null) {
						RS.close();
						RS = null;
					}
				}
			}
			PPS_GRP.PPS_UPDATE_SUCCESS_60.executeUpdate(__LOG_DATA__);

			// A later-step success moves the record out of its earlier error: the old code's error
			// count and the fail count each drop by one.
			if (__QUE_STEP__ > 0) {
				stBean.minusErrorCnt(__LOG_DATA__.getProperty("CURRENT_CODE"));
				stBean.minusFailCnt();
				return "QUE SUCCESS OK";
			}
			return "1ST OK";
		} else if (__T_TYPE__.equals("55") && __T_CODE__.equals("00")) {
			return "OK";
		} else if (__T_TYPE__.equals("55")) {
			// For a positive step, a result with the same code as the stored one is skipped, so
			// the same error is never counted twice.
			if (__QUE_STEP__ > 0) {
				eMsResultSet RS = null;
				try {
					RS = PPS_GRP.PPS_SELECT_CURRENT_ERROR_CODE.executeQuery(__LOG_DATA__);
					if (!RS.next()) {
						return "NO CURRENT DATA";
					}
					RS.putToMap(__LOG_DATA__, false);
				} catch (Exception ee) {
					throw ee;
				} finally {
					if (RS != null) {
						RS.close();
						RS = null;
					}
				}
				if (__T_CODE__.equals(__LOG_DATA__.getProperty("CURRENT_CODE"))) {
					return "QUE SAME ERROR SKIP";
				}
			}
			log.info("__LOG_DATA__: {}", __LOG_DATA__);
			PPS_GRP.PPS_UPDATE_ERROR_60.executeUpdate(__LOG_DATA__);
			// codes up to 20 are also summarized as hard bounces
			if (Integer.parseInt(__LOG_DATA__.getProperty("T_CODE")) <= 20) {
				try {
					// An update that matches no row means there is no summary row for this record
					// yet, so one is inserted.
					if (PPS_GRP.PPS_UPDATE_HARDBOUNCE_SUMMARY.executeUpdate(__LOG_DATA__) == 0) {
						PPS_GRP.PPS_INSERT_HARDBOUNCE_SUMMARY.executeUpdate(__LOG_DATA__);
					}
				} catch (Exception e) {
					throw e;
				} finally {
				}
			}

			// A later-step error moves one count from the stored code to the new code; the fail
			// count stays as it is, since the record was already counted as failed.
			if (__QUE_STEP__ > 0) {
				stBean.minusErrorCnt(__LOG_DATA__.getProperty("CURRENT_CODE"));
				stBean.addErrorCnt(__T_CODE__);
				return "QUE DEF ERROR OK";
			}
			stBean.addErrorCnt(__T_CODE__);
			stBean.addFailCnt();
			return "FIRST ERROR OK";
		} else {
			// Any other type and code combination is ignored.
			return "NO UPDATE";
		}

	}

	private MassPreparedStatementGroup getPpsGroup(eMsConnection conn, String list_table) throws Exception {
		// Returns the cached group for the table, or builds one on conn and caches it, so each
		// table's statements are created once per connection.
		MassPreparedStatementGroup PPS_GRP = (MassPreparedStatementGroup) MASS_PPS_GRP_PPT.get(list_table);
		if (PPS_GRP == null) {
			PPS_GRP = setPpsConn(conn, list_table);
			MASS_PPS_GRP_PPT.put(list_table, PPS_GRP);
		}
		return PPS_GRP;
	}

	private MassPreparedStatementGroup setPpsConn(eMsConnection conn, String list_table) throws Exception {
		log.debug("[" + list_table + "] Properties group Create !!");
		// The group is named for the table and gets its statements from create(conn).
		MassPreparedStatementGroup pps_grp = new MassPreparedStatementGroup(list_table);
		pps_grp.create(conn);
		return pps_grp;
	}

	/**
	 * Returns no sub-updater for any send type.
	 */
	public LogUpdator getLogUpdator(String __SEND_TYPE__) {
		return null;
	}
}
