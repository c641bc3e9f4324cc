/*
 * Rewrites a legacy tracking record, held in Properties, into the attributes TrackingLogFilter
 * reads, then passes it to the parent's convert. A 20-character ID and an 8-character WORKDAY
 * select two mappings. Both checks run in turn, so a record meeting both keeps the WORKDAY
 * mapping's STYPE, LIST_TABLE, POST_ID and TC.
 */
package mars.tracking.filter;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps legacy tracking log fields (ID, WORKDAY, CID, M_ID)
 * onto the attributes handled by TrackingLogFilter.
 */
public class BackWardTrackingLogFilter extends TrackingLogFilter {
	
	private static final Logger log = LoggerFactory.getLogger(BackWardTrackingLogFilter.class);

	public Object convert(Object target) throws Exception {

		Properties __LOG_DATA__ = (Properties) target;
		
		if (log.isDebugEnabled()) log.debug("INPUT {}", __LOG_DATA__.toString());
		
		String value = null;

		value =  __LOG_DATA__.getProperty("ID");
		
		if (value != null && value.length() == 20) {
		
			__LOG_DATA__.setProperty("POST_ID" , value );
			// Takes the ID's fifth and sixth characters, so an ID with "07" there gives
			// "EBAD0760".
			__LOG_DATA__.setProperty("LIST_TABLE", "EBAD"+value.substring(4, 6)+"60");
			__LOG_DATA__.setProperty("TC", __LOG_DATA__.getProperty("T_CLOSE"));
			
			value = __LOG_DATA__.getProperty("CID");
			// CLOSE gives KIND D, "000" gives O, and any other CID gives C.
			if(value.equals("CLOSE")){
				__LOG_DATA__.setProperty("KIND", "D");
			} else if(value.equals("000")){
				__LOG_DATA__.setProperty("KIND", "O");
			} else {
				__LOG_DATA__.setProperty("KIND", "C");
			}
	
			value =  __LOG_DATA__.getProperty("M_ID");
			// A blank or missing M_ID gives BULK, "testID" in any letter case gives MTEST, and
			// anything else gives MASS.
			if(value == null || value.trim().length() < 1){
				__LOG_DATA__.setProperty("STYPE", "BULK");
			} else {
				if ( value.equalsIgnoreCase("testID") ) {
					__LOG_DATA__.setProperty("STYPE", "MTEST");
				} else {
					__LOG_DATA__.setProperty("STYPE", "MASS");
				}
			}
		}

		value =  __LOG_DATA__.getProperty("WORKDAY");
		if (value != null && value.length() == 8) {
		
			__LOG_DATA__.setProperty("STYPE", "AUTO");
			__LOG_DATA__.setProperty("LIST_TABLE", __LOG_DATA__.getProperty("TBL") );
			// WORKDAY "12345678" and ID "77" give "12345678_77", which the parent splits back into
			// WORKDAY and SEQNO.
			__LOG_DATA__.setProperty("POST_ID" , __LOG_DATA__.getProperty("WORKDAY") + "_" + __LOG_DATA__.getProperty("ID") );
			__LOG_DATA__.setProperty("M_ID",__LOG_DATA__.getProperty("M_ID") );
			__LOG_DATA__.setProperty("TC", __LOG_DATA__.getProperty("T_CLOSE"));
		
			value = __LOG_DATA__.getProperty("CID");
			if(value.equals("CLOSE")){
				__LOG_DATA__.setProperty("KIND", "D");
			} else if(value.equals("000")){
				__LOG_DATA__.setProperty("KIND", "O");
			} else {
				__LOG_DATA__.setProperty("KIND", "C");
			}

		}
		
		if (log.isDebugEnabled()) log.debug("OUTPUT {}", __LOG_DATA__.toString());
		
		return super.convert(__LOG_DATA__);
	}
}
