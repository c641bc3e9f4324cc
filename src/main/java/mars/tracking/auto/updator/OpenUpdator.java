/*
 * Configures the inherited two-stage check updator for open events. Every query it needs is loaded
 * once, when the class initialises, and each constructor copies the references into inherited
 * fields. Queries come in two parallel sets from JUPITER_OPEN, one of them with a _MOBILE suffix.
 * Each set holds a first-check query, a second-check query and statement lists for the first-OK,
 * second-OK and final steps. Three more single queries come from WINDFORCE_OPEN.
 */
package mars.tracking.auto.updator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.TargetSecondCheckSwitchUpdator;
import pluto.config.SqlManager;

public class OpenUpdator extends TargetSecondCheckSwitchUpdator {

	private static final Logger log = LoggerFactory.getLogger(OpenUpdator.class);

	/**
	 * The check queries are single statements from getQuery. The step fields below are lists from
	 * getMultiQuery, so a step can hold several statements.
	 */
	protected static String _QUERY_FIRST_CHECK                      = null;
	protected static String _QUERY_SECOND_CHECK                     = null;
	protected static List _QUERY_UPDATE_FIRST_OK_COMMON_INFO      	 = null;
	protected static List _QUERY_INSERT_FIRST_OK_LIST_INFO        	 = null;
	protected static List _QUERY_UPDATE_SECOND_OK_COMMON_INFO     	 = null;
	protected static List _QUERY_UPDATE_SECOND_OK_LIST_INFO       	 = null;
	protected static List _QUERY_UPDATE_FINAL_COMMON_INFO      	 = null;
	protected static List _QUERY_UPDATE_FINAL_LIST_INFO       	 = null;


	/**
	 * Mobile counterparts of the fields above, loaded from the same section under keys ending in
	 * _MOBILE.
	 */
	protected static String _QUERY_FIRST_CHECK_MOBILE                      = null;
	protected static String _QUERY_SECOND_CHECK_MOBILE                     = null;
	protected static List _QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE      	 = null;
	protected static List _QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE        	 = null;
	protected static List _QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE     	 = null;
	protected static List _QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE       	 = null;
	protected static List _QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE      	 = null;
	protected static List _QUERY_UPDATE_FINAL_LIST_INFO_MOBILE       	 = null;

	protected static String _UPDATE_OPEN_LIST 					= null;	//  WindForce Open Query
	protected static String _INSERT_OPEN_LIST 					= null;	//  WindForce Open Insert Query
	protected static String _INSERT_OPEN_OPTIMIZ 				= null;	//  WindForce Open Optimization Query


	static  {
		log.info("[ init ] OpenUpdator Query initialize .... ");
		// All sixteen JUPITER_OPEN lookups and all three WINDFORCE_OPEN lookups share one try
		// block. A thrown lookup error logs only its message and ends the process with status 1,
		// so the class is never left partly loaded by an exception.
		try {
			_QUERY_FIRST_CHECK                          = SqlManager.getQuery("JUPITER_OPEN"        , "QUERY_FIRST_CHECK");
			_QUERY_SECOND_CHECK                          = SqlManager.getQuery("JUPITER_OPEN"        , "QUERY_SECOND_CHECK");
			_QUERY_UPDATE_FIRST_OK_COMMON_INFO             = SqlManager.getMultiQuery("JUPITER_OPEN"   , "QUERY_UPDATE_FIRST_OK_COMMON_INFO");
			_QUERY_INSERT_FIRST_OK_LIST_INFO            	= SqlManager.getMultiQuery("JUPITER_OPEN"   , "QUERY_INSERT_FIRST_OK_LIST_INFO");
			_QUERY_UPDATE_SECOND_OK_COMMON_INFO             = SqlManager.getMultiQuery("JUPITER_OPEN"   , "QUERY_UPDATE_SECOND_OK_COMMON_INFO");
			_QUERY_UPDATE_SECOND_OK_LIST_INFO             	= SqlManager.getMultiQuery("JUPITER_OPEN"   , "QUERY_UPDATE_SECOND_OK_LIST_INFO");

			_QUERY_UPDATE_FINAL_COMMON_INFO             = SqlManager.getMultiQuery("JUPITER_OPEN"   , "QUERY_UPDATE_FINAL_COMMON_INFO");
			_QUERY_UPDATE_FINAL_LIST_INFO             	= SqlManager.getMultiQuery("JUPITER_OPEN"   , "QUERY_UPDATE_FINAL_LIST_INFO");

			_QUERY_FIRST_CHECK_MOBILE                          = SqlManager.getQuery("JUPITER_OPEN"        , "QUERY_FIRST_CHECK_MOBILE");
			_QUERY_SECOND_CHECK_MOBILE                          = SqlManager.getQuery("JUPITER_OPEN"        , "QUERY_SECOND_CHECK_MOBILE");
			_QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE             = SqlManager.getMultiQuery("JUPITER_OPEN"   , "QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE");
			_QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE            	= SqlManager.getMultiQuery("JUPITER_OPEN"   , "QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE");
			_QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE             = SqlManager.getMultiQuery("JUPITER_OPEN"   , "QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE");
			_QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE             	= SqlManager.getMultiQuery("JUPITER_OPEN"   , "QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE");

			_QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE             = SqlManager.getMultiQuery("JUPITER_OPEN"   , "QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE");
			_QUERY_UPDATE_FINAL_LIST_INFO_MOBILE             	= SqlManager.getMultiQuery("JUPITER_OPEN"   , "QUERY_UPDATE_FINAL_LIST_INFO_MOBILE");


			// These three come from the WINDFORCE_OPEN section rather than JUPITER_OPEN. They are
			// loaded with getQuery, so each holds one statement.
			_UPDATE_OPEN_LIST 	                          = 	  SqlManager.getQuery("WINDFORCE_OPEN"        	, "UPDATE_OPEN_LIST");
			_INSERT_OPEN_LIST 	                          = 	  SqlManager.getQuery("WINDFORCE_OPEN"        	, "INSERT_OPEN_LIST");
			_INSERT_OPEN_OPTIMIZ 	                          = 	  SqlManager.getQuery("WINDFORCE_OPEN"          , "INSERT_OPEN_OPTIMIZ");

		} catch ( Exception e ) { log.error(e.getMessage()); System.exit(1); }
		// Reached only when every lookup above completed without throwing.
		log.info("[ init ] OpenUpdator Query initialize .... [OK]");
	}

	/**
	 * Assigns nineteen inherited query fields from the statics. Only references are copied, so all
	 * instances share the same strings and lists, and a change made to a list through one instance
	 * is seen by every other.
	 */
	public OpenUpdator () { 
		QUERY_FIRST_CHECK             	 = _QUERY_FIRST_CHECK      	 ;
		QUERY_SECOND_CHECK             	 = _QUERY_SECOND_CHECK      	 ;
		QUERY_UPDATE_FIRST_OK_COMMON_INFO             	 = _QUERY_UPDATE_FIRST_OK_COMMON_INFO      	 ;
		QUERY_INSERT_FIRST_OK_LIST_INFO             	 = _QUERY_INSERT_FIRST_OK_LIST_INFO      	 ;
		QUERY_UPDATE_SECOND_OK_COMMON_INFO             	 = _QUERY_UPDATE_SECOND_OK_COMMON_INFO      	 ;
		QUERY_UPDATE_SECOND_OK_LIST_INFO             	 = _QUERY_UPDATE_SECOND_OK_LIST_INFO      	 ;
		QUERY_UPDATE_FINAL_COMMON_INFO             	 = _QUERY_UPDATE_FINAL_COMMON_INFO      ;
		QUERY_UPDATE_FINAL_LIST_INFO             	 = _QUERY_UPDATE_FINAL_LIST_INFO       ;


		// Mobile set, mirroring the eight assignments above field for field.
		QUERY_FIRST_CHECK_MOBILE             	 = _QUERY_FIRST_CHECK_MOBILE      	 ;
		QUERY_SECOND_CHECK_MOBILE             	 = _QUERY_SECOND_CHECK_MOBILE      	 ;
		QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE             	 = _QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE      	 ;
		QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE             	 = _QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE      	 ;
		QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE             	 = _QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE      	 ;
		QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE             	 = _QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE      	 ;

		QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE             	 = _QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE      	 ;
		QUERY_UPDATE_FINAL_LIST_INFO_MOBILE             	 = _QUERY_UPDATE_FINAL_LIST_INFO_MOBILE      	 ;

		// WindForce open queries; unlike the step queries, these three stay single strings rather
		// than lists.
		UPDATE_OPEN_LIST            	 = _UPDATE_OPEN_LIST;
		INSERT_OPEN_LIST            	 = _INSERT_OPEN_LIST;
		INSERT_OPEN_OPTIMIZ            	 = _INSERT_OPEN_OPTIMIZ;

		if ( log.isDebugEnabled() ) {

		}
	}

}
