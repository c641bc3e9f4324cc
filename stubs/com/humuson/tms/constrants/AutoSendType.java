// Stands in for com.humuson.tms.constrants.AutoSendType of the maker's shared library (not shipped):
// CYCLE_TYPE codes of auto sends ("05" realtime search as in AbstractMailSendTask.REALTIME_SEARCH).
package com.humuson.tms.constrants;

public enum AutoSendType {
	OFTEN_SENDING("04"), SEARCH_OF_REALTIME("05");

	private final String code;

	AutoSendType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
