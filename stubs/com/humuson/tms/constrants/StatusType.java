// Stands in for com.humuson.tms.constrants.StatusType of the maker's shared library (not shipped):
// SEND_STATE codes written to send-list rows ("NY" = not yet sent is the list maker's own value).
package com.humuson.tms.constrants;

public enum StatusType {
	SENDING("SS"), PENDDING("PD"), ERROR("ER");

	private final String code;

	StatusType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
