package moon.logprocess.task;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import moon.logprocess.updator.DomainUpdateBean;
import moon.logprocess.updator.ScheduleTblBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

/**
 * JupiterAnalyzerMainTask that also writes the AUTO tallies: the domain and schedule tallies of
 * auto send lines (filled by AutoSendSepCodeLogUpdatorPps, and by MassMissSummary on a restart)
 * go into the AUTO_LOG_UPDATE_PPS summary tables after the MASS ones. The state is the shared
 * static state of JupiterAnalyzerMainTask, so an engine runs one of the two tasks; this one, with
 * type.AUTO.class among the updator types, processes mass and auto lines of the send log alike.
 */
public class AutoAnalyzerMainTask extends JupiterAnalyzerMainTask {

	private static final Logger log = LoggerFactory.getLogger(AutoAnalyzerMainTask.class);

	public static Hashtable AUTO_DOMAIN_PPT = new Hashtable();
	public static Hashtable AUTO_SCHEDULE_PPT = new Hashtable();

	protected static String QUERY_UPDATE_AUTO_SEND_SUMMARY = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS", "QUERY_UPDATE_SEND_SUMMARY");
	protected static String QUERY_INSERT_AUTO_SEND_SUMMARY = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS", "QUERY_INSERT_SEND_SUMMARY");
	protected static String QUERY_UPDATE_AUTO_70_SUMMARY = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS", "QUERY_UPDATE_70_SUMMARY");

	/** the INIT target's init (Activator looks for a declared one): JupiterAnalyzerMainTask's */
	public synchronized static void init(Object o_prop) throws Exception {
		JupiterAnalyzerMainTask.init(o_prop);
	}

	public AutoAnalyzerMainTask() {
		setName("AutoAnalyzerMainTask");
		setTaskID("AutoAnalyzerMainTask");
	}

	@Override
	protected void clearSummary() {
		super.clearSummary();
		AUTO_DOMAIN_PPT.clear();
		AUTO_SCHEDULE_PPT.clear();
	}

	/** The MASS domain summary, then each AUTO domain bean with update-then-insert; -1 if either fails. */
	@Override
	protected int summaryDomain(eMsConnection EMS_CONNECTION) throws Exception {
		int result = super.summaryDomain(EMS_CONNECTION);
		if (AUTO_DOMAIN_PPT.isEmpty()) return result;
		eMsPreparedStatement update = null, insert = null;
		try {
			update = EMS_CONNECTION.prepareStatement(QUERY_UPDATE_AUTO_SEND_SUMMARY, "${", "}");
			for (Enumeration e = AUTO_DOMAIN_PPT.elements(); e.hasMoreElements();) {
				DomainUpdateBean domainBean = (DomainUpdateBean) e.nextElement();
				if (update.executeUpdate(domainBean.getElement("AUTO")) < 1) {
					if (insert == null) insert = EMS_CONNECTION.prepareStatement(QUERY_INSERT_AUTO_SEND_SUMMARY, "${", "}");
					insert.executeUpdate(domainBean.getElement("AUTO"));
					update.executeUpdate(domainBean.getElement("AUTO"));
				}
			}
		} catch (SQLException sq_e) {
			log.error(getName(), sq_e);
			log.error("ERROR AUTO DOMAIN SUMMARY : PONINT {} , FILENAME {}", LAST_FILE_POINT, LAST_FILE_NAME);
			return -1;
		} finally {
			if (update != null) update.close();
			if (insert != null) insert.close();
		}
		return result;
	}

	/**
	 * The MASS schedule summary, then each AUTO schedule bean's update; -1 if either fails. The
	 * checkpoint is written as after a MASS schedule summary when only AUTO beans were summed.
	 */
	@Override
	protected int summarySchedule(eMsConnection EMS_CONNECTION) throws Exception {
		int result = super.summarySchedule(EMS_CONNECTION);
		if (AUTO_SCHEDULE_PPT.isEmpty()) return result;
		eMsPreparedStatement update = null;
		try {
			update = EMS_CONNECTION.prepareStatement(QUERY_UPDATE_AUTO_70_SUMMARY, "${", "}");
			for (Enumeration e = AUTO_SCHEDULE_PPT.elements(); e.hasMoreElements();) {
				ScheduleTblBean stBean = (ScheduleTblBean) e.nextElement();
				if (update.executeUpdate(stBean.getElement("AUTO")) < 1) {
					log.debug("[SCHEDULE SUMMARY FAIL]:" + stBean.getName());
				}
			}
		} catch (SQLException sq_e) {
			log.error(getName(), sq_e);
			log.error("ERROR AUTO SCHD SUMMARY : PONINT {} , FILENAME {}", LAST_FILE_POINT, LAST_FILE_NAME);
			result = -1;
		} finally {
			if (update != null) update.close();
		}
		if (MASS_SCHEDULE_PPT.isEmpty()) {
			log(LAST_FILE_POINT, LAST_FILE_NAME);
		}
		return result;
	}
}
