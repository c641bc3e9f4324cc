package moon.logprocess.module;

import java.util.Properties;

import pluto.log.LogParser;
import pluto.log.LogProcessor;
import pluto.util.convert.DelimConvertor;

/**
 * Reads one send-log line as pluto.common.log.CommonSendLogComposer writes it:
 * T_DATE|STYPE|SERVER_ID|ROW_ID|M_ID|T_TYPE|T_CODE|POST_ID|LIST_TABLE|STEP|TOKEN_ID|MX_RECORD|DELAY|DOMAIN|WORKER|ETC_LOG
 * (ETC_LOG may itself hold "|"); M_ID is DelimConvertor-decoded. Adds T_DATE_YYYYMMDD. A line of another shape gives a String
 * naming the fault, which the analyzer task writes to its back log.
 */
public class SendLogParser implements LogParser {

	private static final String[] FIELDS = { LOG_T_DATE, LOG_SEND_TYPE, LOG_SERVER_ID, LOG_ROWID, LOG_MEMBER_ID, LOG_T_TYPE, LOG_T_CODE,
			LOG_MAIL_ID, LOG_LIST_TABLE, LOG_STEP, LOG_TOKEN_ID, LOG_MX_RECORD, LOG_DELAY, LOG_DOMAIN, LOG_WORKER, LOG_ETC_LOG };

	public void setParsingRules(Object rules) throws Exception {
	}

	public void setExternalLogProcessor(LogProcessor processor) throws Exception {
	}

	public Object parse(String line) throws Exception {
		String[] values = line.split("\\|", FIELDS.length);
		if (values.length < FIELDS.length) {
			return "INVALID LOG: " + values.length + " FIELDS";
		}
		String day = values[0].replaceAll("[^0-9]", "");
		if (day.length() < 8) {
			return "INVALID LOG: T_DATE " + values[0];
		}
		Properties record = new Properties();
		for (int i = 0; i < FIELDS.length; i++) {
			record.setProperty(FIELDS[i], values[i].equals("NULL") || values[i].equals("null") ? "" : values[i]);
		}
		record.setProperty(LOG_MEMBER_ID, DelimConvertor.decode(record.getProperty(LOG_MEMBER_ID)));
		record.setProperty(LOG_T_DATE_YYYYMMDD, day.substring(0, 8));
		return record;
	}
}
