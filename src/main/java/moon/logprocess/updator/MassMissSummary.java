package moon.logprocess.updator;

import java.util.Hashtable;
import java.util.Properties;

import moon.logprocess.task.AutoAnalyzerMainTask;
import moon.logprocess.task.JupiterAnalyzerMainTask;
import pluto.db.eMsStatement;
import pluto.util.StringUtil;

/**
 * Rebuilds the domain and schedule tallies of send-log lines whose rows were already updated
 * (backed up) but whose summaries were not written before a stop: the counting part of
 * MassSendSepCodeLogUpdatorPps / AutoSendSepCodeLogUpdatorPps without the row updates. AUTO
 * lines go to AutoAnalyzerMainTask's tables, MASS and BULK lines to JupiterAnalyzerMainTask's;
 * others are not summarised. A retry line (STEP above 0) changes no schedule tally here, since
 * the code it replaced is no longer known.
 */
public class MassMissSummary {

	public MassMissSummary() {
	}

	public String summary(Object record, eMsStatement stmt) throws Exception {
		Properties log = (Properties) record;
		String stype = log.getProperty("STYPE");
		String engine;
		Hashtable domains;
		Hashtable schedules;
		if ("AUTO".equals(stype)) {
			engine = "AUTO";
			domains = AutoAnalyzerMainTask.AUTO_DOMAIN_PPT;
			schedules = AutoAnalyzerMainTask.AUTO_SCHEDULE_PPT;
		} else if ("MASS".equals(stype) || "BULK".equals(stype)) {
			engine = "MASS";
			domains = JupiterAnalyzerMainTask.MASS_DOMAIN_PPT;
			schedules = JupiterAnalyzerMainTask.MASS_SCHEDULE_PPT;
		} else {
			return "NO SUMMARY";
		}
		String type = log.getProperty("T_TYPE");
		String code = log.getProperty("T_CODE");
		String postId = log.getProperty("POST_ID");

		if (!code.equals("--") && !StringUtil.isNull(log.getProperty("DOMAIN"))) {
			String key = log.getProperty("DOMAIN") + "_" + log.getProperty("T_DATE_YYYYMMDD");
			DomainUpdateBean domain = (DomainUpdateBean) domains.get(key);
			if (domain == null) {
				domain = new DomainUpdateBean(log.getProperty("DOMAIN"), log.getProperty("T_DATE_YYYYMMDD"));
				domains.put(key, domain);
			}
			domain.addCodeCnt(engine, code);
			domain.addDur(engine, code, log.getProperty("DELAY"));
		}

		int step = 0;
		try {
			step = Integer.parseInt(log.getProperty("STEP"));
		} catch (Exception e) {
		}
		if (step != 0) {
			return "QUE SKIP";
		}
		ScheduleTblBean schedule = (ScheduleTblBean) schedules.get(postId);
		if (schedule == null) {
			schedule = new ScheduleTblBean(postId);
			schedules.put(postId, schedule);
		}
		if (type.equals("54") && code.equals("--")) {
			schedule.addPush();
			return "START";
		}
		if (type.equals("55") && !code.equals("00")) {
			schedule.addErrorCnt(code);
			schedule.addFailCnt();
			return "ERROR";
		}
		return "OK";
	}
}
