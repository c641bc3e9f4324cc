/*
 * Holds one spool record's fields as string properties under fixed keys, and subclasses supply the
 * parsing and composing of the line. A static factory builds each instance by reflection from the
 * class chosen by init, or from the default class name if init was never called. setProperty
 * stores null as an empty string, so a key set with null reads back as "". A key that was never
 * set still returns null, or the getter's default. Retry eligibility compares the record's STEP
 * with a recycle limit read once at class load, and its limit date with today's date.
 */
package venus.spool.common.parser;

import java.util.Properties;

import pluto.config.eMsSystem;
import pluto.log.Log;
import pluto.util.Cal;
import pluto.util.StringUtil;

public abstract class SpoolAnalyzer extends Properties implements Log{

	private final static org.slf4j.Logger log =
        org.slf4j.LoggerFactory.getLogger(SpoolAnalyzer.class);
	public final static String DEFAULT_ANALYZER_CLASS_NAME = "venus.spool.common.parser.StandardSpoolAnalyzer";

	/**
	 * Read from "recycle.limit" and defaults to 3. A non-numeric value is logged and then stops
	 * the JVM during class loading.
	 */
	public static int DEFAULT_RECYCLE;
	static {
		/* SPOOL RECYCLE */
		try {
			DEFAULT_RECYCLE = Integer.parseInt(eMsSystem.getProperty("recycle.limit", "3"));
		} catch (Exception e) {
			log.error("Exception",e);
			log.error(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Static, so every instance shares it. init sets it, and getSpoolAnalyzer fills in the default
	 * class only when it is still null.
	 */
	protected static Class	TARGET_CLASS = null;
	protected static String	TARGET_CLASS_NAME = null;

	protected SpoolAnalyzer() {
		if (log.isDebugEnabled() == true) {
		}
	}

	/**
	 * The argument must be a Properties, otherwise the cast throws. A missing "target.class" key
	 * leaves the name null, and the class lookup then fails.
	 */
	public final static synchronized void init(Object tmp)
		throws Exception{

		Properties prop = (Properties)tmp;
		TARGET_CLASS_NAME = prop.getProperty("target.class");
		TARGET_CLASS = Class.forName(TARGET_CLASS_NAME);
	}

	public final static SpoolAnalyzer getSpoolAnalyzer() throws Exception{
		if (TARGET_CLASS == null){
			TARGET_CLASS = Class.forName(DEFAULT_ANALYZER_CLASS_NAME);
		}
		// Each call builds a fresh instance through the no-arg constructor, so every subclass
		// needs an accessible one.
		return (SpoolAnalyzer)TARGET_CLASS.newInstance();
	}

	public synchronized Object setProperty(String key, String value) {
		// Properties is a Hashtable and rejects null values, so null is stored as "" instead of
		// throwing.
		return super.setProperty(key, (value != null ? value : ""));
	}

	public void setLimitDate(String value){
		this.setProperty("LIMIT_DATE", value);
	}

	public String getLimitDate(){
		return this.getProperty("LIMIT_DATE");
	}

	public void setNextSpoolGenerate(String value){
		this.setProperty("NEXT_GEN", value);
	}

	public String getNextSpoolGenerate(){
		return this.getProperty("NEXT_GEN");
	}

	public void setSendType(String value){
		this.setProperty("STYPE", value);
	}

	public String getSendType(){
		return this.getProperty("STYPE");
	}

	public void setPostID(String value){
		this.setProperty("POST_ID", value);
	}

	public String getPostID(){
		return this.getProperty("POST_ID","no post id");
	}

	public void setListTable(String value){
		this.setProperty("LIST_TABLE", value);
	}

	public String getListTable(){
		return this.getProperty("LIST_TABLE");
	}

	public void setMemberID(String value){
		this.setProperty("M_ID", value);
	}

	public String getMemberID(){
		return this.getProperty("M_ID","no member id");
	}

	public void setMemberName(String value){
		this.setProperty("M_NAME", value);
	}

	public String getMemberName(){
		return this.getProperty("M_NAME", "no member name");
	}

	public void setTokenID(String value){
		this.setProperty("TOKEN_ID", value);
		// The domain is derived from the token and stored beside it, so getDomain reflects the
		// most recent setTokenID.
		this.setProperty("DOMAIN", StringUtil.getDomain(value));
	}

	public String getTokenID(){
		return this.getProperty("TOKEN_ID");
	}

	public String getDomain(){
		return this.getProperty("DOMAIN");
	}

	public void setMapping(String value){
		this.setProperty("MAPPING", value);
	}

	public String getMapping(){
		// a multi-recipient (bulk) line carries no mapping
		return this.getProperty("MAPPING", "");
	}

	public void setStep(String value){
		this.setProperty("STEP", value);
	}

	public void setStep(int value){
		this.setProperty("STEP", String.valueOf(value));
	}

	public String getStep(){
		return this.getProperty("STEP");
	}

	public int getIntStep(){
		// Throws NumberFormatException when STEP is unset or not numeric.
		return Integer.parseInt(this.getProperty("STEP"));
	}

	public void setSecureFlag(String value) {
		this.setProperty("SECURE_FLAG", value);
	}

	public String getSecureFlag() {
		return (this.getProperty("SECURE_FLAG"));
	}

	public void setAdditionalValue(String value) {
		this.setProperty("ADDITIONAL_INFO", value);
	}

	public String getAdditionalValue() {
		return (this.getProperty("ADDITIONAL_INFO"));
	}

	public void setRowid(String _rowid){
		this.setProperty("ROW_ID", _rowid);
	}

	public String getRowid(){
		return this.getProperty("ROW_ID");
	}

	public void setOs(String os){
		this.setProperty("OS", os);
	}
	public String getOs(){
		return this.getProperty("OS");
	}

	public void setNotiflag(String noti_flag){
		this.setProperty("NOTI_FLAG", noti_flag);
	}
	public String getNotiflag(){
		return this.getProperty("NOTI_FLAG");
	}
	public void setPriority(String Priority){
		this.setProperty("PRIORITY", Priority);
	}
	public String getPriority() {
		return this.getProperty("PRIORITY");
	}


	/**
	 * 다음 브로드캐스트 메시지의 여부의 주어진 시각에 따라 결정함
	 * @return boolean
	 */
	public synchronized boolean isNextSpoolValid() {
		return this.isNextSpoolValid(DEFAULT_RECYCLE);
	}

	/**
	 * Only an exact "N" in NEXT_GEN stops generation at the first check. If LIMIT_DATE was never
	 * set, the old default date makes today later than it, and the result is false. For example,
	 * with step 3 and STEP "2", 3 > 2 holds, so the record is valid while today is not past the
	 * limit; with STEP "3" it is not.
	 */
	public boolean isNextSpoolValid(int step){
		/* 1st Check: 전송 정보의 여부를 판단한다. */
		if (this.getNextSpoolGenerate().equals("N")) {
			return false;
		}

		/* 2nd Check: 재작업가능 회수인지를 판단한다. */
		int limitDate = Integer.parseInt(this.getProperty("LIMIT_DATE", "19001010"));
		int nowDate   = Integer.parseInt(Cal.getDayDate()); /* 현재일자 yyyyMMdd */

		// The limit date is inclusive: a record is still valid on the limit day itself.
		return (!(nowDate > limitDate) && (step > this.getIntStep()));
	}

	public abstract SpoolAnalyzer parse(String msg) throws Exception;

	public abstract String pickupDomain(String fileContent) throws Exception;

	public abstract String compose() throws Exception;

	public abstract String composeSingleRcptSend() throws Exception;

	public abstract String composeMultiRcptSend() throws Exception;

}
