/*
 * Splits composite tracking keys held in a Properties record into separate attributes, changing
 * the record in place and returning it. AUTO and AUTORESEND records split POST_ID at its first
 * underscore and M_ID at its last underscore and caret. MASSRESEND records split M_ID at its last
 * caret.
 */
package mars.tracking.filter;

import java.util.Properties;

import pluto.log.LogFilter;

/**
 * Splits POST_ID and M_ID of auto and resend tracking logs
 * into their separate attributes.
 */
public class TrackingLogFilter implements LogFilter {
	
   public void setFilteringRules(Object target) throws Exception {}

	public Object convert(Object target) throws Exception {
		
		Properties __LOG_DATA__ = (Properties) target;
		
		String __TEMP__ = __LOG_DATA__.getProperty("STYPE");
		if(__TEMP__ != null) {
			if( __TEMP__.equals("AUTO") || __TEMP__.equals("AUTORESEND")){
				__TEMP__ = __LOG_DATA__.getProperty("POST_ID");
				int __IDX_OF_SEP1__ = __TEMP__.indexOf("_");
				int __IDX_OF_SEP2__ = 0;
				
				// "12345678_77" yields WORKDAY "12345678" and SEQNO "77"; an underscore at index 0
				// or 1, or none, leaves both unset.
				if(__IDX_OF_SEP1__ > 1){
					String __WORKDAY__ = __TEMP__.substring(0, __IDX_OF_SEP1__);
					String __SEQNO__ = __TEMP__.substring(__IDX_OF_SEP1__+1);
					
					__LOG_DATA__.setProperty("WORKDAY", __WORKDAY__);
					__LOG_DATA__.setProperty("SEQNO", __SEQNO__);
				}
				
				String __MEMBER_ID__ = __LOG_DATA__.getProperty("M_ID");	
				__IDX_OF_SEP1__ = __MEMBER_ID__.lastIndexOf("_");
				__IDX_OF_SEP2__ = __MEMBER_ID__.lastIndexOf("^");
				
				if(__IDX_OF_SEP1__ > 0){
					__LOG_DATA__.setProperty("M_ID",__MEMBER_ID__.substring(0, __IDX_OF_SEP1__));
					
					if(__IDX_OF_SEP2__ > 0) {
						// M_ID "abc_3^9" becomes M_ID "abc", M_ID_SEQ "3" and WORK_SEQ "9"; when
						// the underscore comes after the caret, an error string is returned
						// instead of the record.
						if(__IDX_OF_SEP1__ > __IDX_OF_SEP2__){
							return "INVALID MEMBER_ID SEP : "+__MEMBER_ID__;
						}
						__LOG_DATA__.setProperty("M_ID_SEQ", __MEMBER_ID__.substring(__IDX_OF_SEP1__+1, __IDX_OF_SEP2__));
						__LOG_DATA__.setProperty("WORK_SEQ", __MEMBER_ID__.substring(__IDX_OF_SEP2__+1));
					} else {
						__LOG_DATA__.setProperty("M_ID_SEQ", __MEMBER_ID__.substring(__IDX_OF_SEP1__+1));
					}
				}
			}
	   }
		
		if(__TEMP__ != null) {
			if(__TEMP__.equals("MASSRESEND")){
				String __MEMBER_ID__ = __LOG_DATA__.getProperty("M_ID");	
				int __IDX_OF_SEP1__ = __MEMBER_ID__.lastIndexOf("^");
				
				// "abc^9" gives M_ID "abc" and WORK_SEQ "9".
				if(__IDX_OF_SEP1__ > 0){
					__LOG_DATA__.setProperty("M_ID", __MEMBER_ID__.substring(0, __IDX_OF_SEP1__));
					__LOG_DATA__.setProperty("WORK_SEQ", __MEMBER_ID__.substring(__IDX_OF_SEP1__+1));
				}
			}
		}
			
		return __LOG_DATA__;
	}
}
