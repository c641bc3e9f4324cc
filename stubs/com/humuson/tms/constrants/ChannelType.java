// Stands in for com.humuson.tms.constrants.ChannelType of the maker's shared library (not shipped):
// the channel codes of CHANNEL_TYPE columns ("EM", "SM", "KA" and "PU" as the tree's own literals use them).
package com.humuson.tms.constrants;

public enum ChannelType {
	EMAIL("EM"), SMS("SM"), LMS("LM"), PUSH("PU"), KAKAO("KA"), SMART_SMS("SS");

	private final String code;

	ChannelType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
