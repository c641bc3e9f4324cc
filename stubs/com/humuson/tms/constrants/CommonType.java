// Stands in for com.humuson.tms.constrants.CommonType of the maker's shared library (not shipped):
// the send kinds test / auto / campaign. The codes equal the SEND_STATE "TEST" the send tasks use.
package com.humuson.tms.constrants;

public enum CommonType {
	TEST("TEST"), AUTO("AUTO"), CAMP("CAMP");

	private final String code;

	CommonType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
