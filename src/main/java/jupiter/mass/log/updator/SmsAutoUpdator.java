package jupiter.mass.log.updator;

import pluto.config.SqlManager;

/**
 * SmsCampUpdator for auto sends: rows carry WORKDAY/SEQNO and M_ID/M_ID_SEQ, the send list is
 * written with AUTO_UPDATE/QUERY_UPDATE_SMS_SEND_LIST and the counts with
 * QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO.
 */
public class SmsAutoUpdator extends SmsCampUpdator {

	public SmsAutoUpdator() {
		super("AUTO", SqlManager.getQuery("AUTO_UPDATE", "QUERY_UPDATE_SMS_SEND_LIST"));
	}
}
