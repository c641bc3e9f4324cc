// Stands in for com.humuson.tms.constrants.CommonColumn of the maker's shared library (not shipped):
// column / key names of schedule and target rows; each code is the column name itself.
package com.humuson.tms.constrants;

public enum CommonColumn {
	CHANNEL_TYPE, TMS_M_TOKEN, TMS_M_EMAIL, TMS_M_PHONE, EMS_M_EMAIL, EMS_M_PHONE, EMS_M_TOKEN, EMS_M_PUSH,
	SEND_STATE, FILTER_CNT, FILTER_USE_YN, CYCLE_TYPE;

	public String getCode() {
		return name();
	}
}
