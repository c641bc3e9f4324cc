/*
 * Builds the SQL statements for one list table and prepares them on a database connection. The
 * constructor takes query templates from AutoSendSepCodeLogUpdatorPps and replaces each
 * "@{LIST_TABLE}" marker with the given table name, leaving the "${...}" markers for
 * prepareStatement. create prepares every statement on a connection, and close releases them
 * again. The DELIVER_60 query and statement are declared here; the other query and statement
 * fields are written here but come from AutoPreparedStatementGroup. close expects create to have
 * run first, because it calls close on each statement without checking it.
 */
package moon.logprocess.db;

import jupiter.auto.log.updator.AutoSendSepCodeLogUpdatorPps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

public class AutoPushPreparedStatementGroup extends AutoPreparedStatementGroup{
	
	private static final Logger log = LoggerFactory.getLogger(AutoPushPreparedStatementGroup.class);
	
	public eMsPreparedStatement PPS_UPDATE_DELIVER_60 = null;
	
	protected String QUERY_UPDATE_DELIVER_60 = null;
	
	public AutoPushPreparedStatementGroup( String LIST_TABLE ){
		super(LIST_TABLE);
		
		this.TABLE_LIST = LIST_TABLE;
		
		//QUERY Update
		this.QUERY_UPDATE_START_60 			= ppsParseSQL(  AutoSendSepCodeLogUpdatorPps.QUERY_UPDATE_START_60, 			"LIST_TABLE", LIST_TABLE , 	"@{","}");
		this.QUERY_UPDATE_SUCCESS_60		= ppsParseSQL(  AutoSendSepCodeLogUpdatorPps.QUERY_UPDATE_SUCCESS_60, 		"LIST_TABLE", LIST_TABLE , 	"@{","}");
		this.QUERY_UPDATE_ERROR_60			= ppsParseSQL(  AutoSendSepCodeLogUpdatorPps.QUERY_UPDATE_ERROR_60, 			"LIST_TABLE", LIST_TABLE , 	"@{","}");
		this.QUERY_UPDATE_DELIVER_60		= ppsParseSQL(  AutoSendSepCodeLogUpdatorPps.QUERY_UPDATE_DELIVER_60, 		"LIST_TABLE", LIST_TABLE , 	"@{","}");
		
		this.QUERY_SELECT_CURRENT_ERROR_CODE	= ppsParseSQL(AutoSendSepCodeLogUpdatorPps.QUERY_SELECT_CURRENT_ERROR_CODE,"LIST_TABLE", LIST_TABLE , 	"@{","}");
		
		//Hardbounce summary queries
		this.QUERY_UPDATE_HARDBOUNCE_SUMMARY = ppsParseSQL(AutoSendSepCodeLogUpdatorPps.QUERY_UPDATE_HARDBOUNCE_SUMMARY,"LIST_TABLE", LIST_TABLE , 	"@{","}");
		this.QUERY_INSERT_HARDBOUNCE_SUMMARY = ppsParseSQL(AutoSendSepCodeLogUpdatorPps.QUERY_INSERT_HARDBOUNCE_SUMMARY,"LIST_TABLE", LIST_TABLE , 	"@{","}");

		
		// The guard skips building the concatenated debug strings when debug logging is off.
		if( log.isDebugEnabled() ){
			log.debug("[QUERY_UPDATE_START_60]" + QUERY_UPDATE_START_60);
			log.debug("[QUERY_UPDATE_SUCCESS_60]" + QUERY_UPDATE_SUCCESS_60);
			log.debug("[QUERY_UPDATE_ERROR_60]" + QUERY_UPDATE_ERROR_60);
			log.debug("[QUERY_UPDATE_DELIVER_60]" + QUERY_UPDATE_DELIVER_60);
			
			log.debug("[QUERY_SELECT_CURRENT_ERROR_CODE]" + QUERY_SELECT_CURRENT_ERROR_CODE);
			
			log.debug("[QUERY_UPDATE_HARDBOUNCE_SUMMARY]" + QUERY_UPDATE_HARDBOUNCE_SUMMARY);
			log.debug("[QUERY_INSERT_HARDBOUNCE_SUMMARY]" + QUERY_INSERT_HARDBOUNCE_SUMMARY);
		}
	}//AutoPushPreparedStatementGroup
	
	@Override
	public void create( eMsConnection connection )throws Exception{
		// Each query is prepared with "${" and "}" as its placeholder delimiters, unlike the "@{"
		// and "}" pair that the constructor already resolved.
		PPS_UPDATE_START_60	   	= connection.prepareStatement(QUERY_UPDATE_START_60, "${", "}");
		PPS_UPDATE_SUCCESS_60	= connection.prepareStatement(QUERY_UPDATE_SUCCESS_60, "${", "}");
		PPS_UPDATE_ERROR_60		= connection.prepareStatement(QUERY_UPDATE_ERROR_60, "${", "}");
		PPS_UPDATE_DELIVER_60   = connection.prepareStatement(QUERY_UPDATE_DELIVER_60, "${", "}");
		
		this.PPS_SELECT_CURRENT_ERROR_CODE	 = connection.prepareStatement(QUERY_SELECT_CURRENT_ERROR_CODE, 	"${", "}");
		
		this.PPS_UPDATE_HARDBOUNCE_SUMMARY = connection.prepareStatement(QUERY_UPDATE_HARDBOUNCE_SUMMARY, "${", "}");
		this.PPS_INSERT_HARDBOUNCE_SUMMARY = connection.prepareStatement(QUERY_INSERT_HARDBOUNCE_SUMMARY, "${", "}");
	
	}
	
	@Override
	public void close(){
		// Each statement is closed and then set to null, so the group holds no closed statements
		// after this.
		this.PPS_UPDATE_START_60.close();
		this.PPS_UPDATE_START_60 = null;
		
		this.PPS_UPDATE_SUCCESS_60.close();
		this.PPS_UPDATE_SUCCESS_60 = null;

		this.PPS_UPDATE_ERROR_60.close();
		this.PPS_UPDATE_ERROR_60 = null;
		
		this.PPS_UPDATE_DELIVER_60.close();
		this.PPS_UPDATE_DELIVER_60 = null;
		
		this.PPS_SELECT_CURRENT_ERROR_CODE.close();
		this.PPS_SELECT_CURRENT_ERROR_CODE = null;
		
		this.PPS_UPDATE_HARDBOUNCE_SUMMARY.close();
		this.PPS_UPDATE_HARDBOUNCE_SUMMARY = null;
		
		this.PPS_INSERT_HARDBOUNCE_SUMMARY.close();
		this.PPS_INSERT_HARDBOUNCE_SUMMARY = null;
		
	}
	
	/**
	 * Wraps repStr in the delimiters and replaces every match with variable, so "LIST_TABLE" with
	 * "@{" and "}" becomes the marker "@{LIST_TABLE}". A null sql or repStr returns sql unchanged,
	 * while a null variable makes replace_target return null.
	 */
	private String ppsParseSQL( String sql , String repStr , String variable, String left, String right ){
		String tmpStr = sql;
		if ( repStr == null || tmpStr == null ) return tmpStr;

		tmpStr = replace_target(tmpStr, left + repStr + right , variable );

		return tmpStr;
	}//ppsParseSQL
	
	/**
	 * Returns null if any argument is null. After each replacement the scan resumes just past the
	 * inserted text, so a replacement that contains from is never matched again. For example,
	 * "a@{T}b@{T}" with from "@{T}" and to "X" becomes "aXbX".
	 */
	public static String replace_target( String target, String from, String to) {
		if (target == null || from == null || to == null)
			return null;
		int index = 0;
		while ((index = target.indexOf(from, index)) != -1) {
			target = target.substring(0, index) + to + target.substring(index + from.length());
			index = index + to.length();
		}
		return target;
	}//replace_target
	
}
