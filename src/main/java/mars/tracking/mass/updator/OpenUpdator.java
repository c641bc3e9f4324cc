/*
 * Gives the TargetSecondCheckSwitchUpdator superclass its SQL statements. A static initializer
 * looks each statement up once from SqlManager, and every constructor call copies those cached
 * values into the fields the superclass declares. The statements come from two groups,
 * WINDFORCE_OPEN and A2_MEMBER. They form a general set and a parallel set whose keys end in
 * _MOBILE. Single statements are held as String (from getQuery) and statement batches as raw List
 * (from getMultiQuery), so each field's type must match the call that fills it.
 */
package mars.tracking.mass.updator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.TargetSecondCheckSwitchUpdator;
import pluto.config.SqlManager;

public class OpenUpdator extends TargetSecondCheckSwitchUpdator {

	private final static Logger log = LoggerFactory.getLogger(OpenUpdator.class);
	
	
	/**
	 * These class-wide caches stay null until the static block assigns them, and a failed lookup
	 * calls System.exit(1) rather than letting construction go on with nulls.
	 */
	protected static String _QUERY_FIRST_CHECK = null;
	protected static String _QUERY_SECOND_CHECK = null;
	protected static List _QUERY_UPDATE_FIRST_OK_COMMON_INFO = null;
	protected static List _QUERY_INSERT_FIRST_OK_LIST_INFO = null;
	protected static List _QUERY_UPDATE_SECOND_OK_COMMON_INFO = null;
	protected static List _QUERY_UPDATE_SECOND_OK_LIST_INFO = null;
	
	/**
	 * Final-stage batches plus the member statements; the member statements are the only ones read
	 * from the A2_MEMBER group instead of WINDFORCE_OPEN.
	 */
	protected static List _QUERY_UPDATE_FINAL_COMMON_INFO = null;
	protected static List _QUERY_UPDATE_FINAL_LIST_INFO = null;
	protected static String _QUERY_UPDATE_MEMBER_INFO = null;
	protected static List _QUERY_INSERT_MEMBER_INFO = null;

	/**
	 * Mobile counterparts of the statements above, read from keys suffixed _MOBILE. The mobile
	 * first-OK list key is an UPDATE where the general one is an INSERT, and the mobile set has no
	 * member-info entries.
	 */
	protected static String _QUERY_FIRST_CHECK_MOBILE = null;
	protected static String _QUERY_SECOND_CHECK_MOBILE = null;
	protected static List _QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE = null;
	protected static List _QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE = null;
	protected static List _QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE = null;
	protected static List _QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE = null;
	
	protected static List _QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE = null;
	protected static List _QUERY_UPDATE_FINAL_LIST_INFO_MOBILE = null;
	
	/**
	 * These three are single statements fetched with getQuery, not batches, and they have no
	 * mobile variants.
	 */
	protected static String _UPDATE_OPEN_LIST = null;
	protected static String _INSERT_OPEN_LIST = null;
	protected static String _INSERT_OPEN_OPTIMIZ = null;

	
	
	/**
	 * Runs once when the class is initialized, before the first constructor call. All lookups
	 * share one try, so the first exception skips every assignment after it.
	 */
	static 
	{
		log.info("[ init ] OpenUpdator Query initialize .... ");
		try
		{
			_QUERY_FIRST_CHECK = SqlManager.getQuery("WINDFORCE_OPEN", "QUERY_FIRST_CHECK");		
			
			_QUERY_SECOND_CHECK = SqlManager.getQuery("WINDFORCE_OPEN", "QUERY_SECOND_CHECK");
			
			_QUERY_UPDATE_FIRST_OK_COMMON_INFO = 
				SqlManager.getMultiQuery("WINDFORCE_OPEN", "QUERY_UPDATE_FIRST_OK_COMMON_INFO");
			
			_QUERY_INSERT_FIRST_OK_LIST_INFO = 
				SqlManager.getMultiQuery("WINDFORCE_OPEN", "QUERY_INSERT_FIRST_OK_LIST_INFO");

			_QUERY_UPDATE_SECOND_OK_COMMON_INFO = 
				SqlManager.getMultiQuery("WINDFORCE_OPEN", "QUERY_UPDATE_SECOND_OK_COMMON_INFO");

			_QUERY_UPDATE_SECOND_OK_LIST_INFO = 
				SqlManager.getMultiQuery("WINDFORCE_OPEN", "QUERY_UPDATE_SECOND_OK_LIST_INFO");
			
			_QUERY_UPDATE_FINAL_COMMON_INFO = 
				SqlManager.getMultiQuery("WINDFORCE_OPEN", "QUERY_UPDATE_FINAL_COMMON_INFO");

			_QUERY_UPDATE_FINAL_LIST_INFO = 
				SqlManager.getMultiQuery("WINDFORCE_OPEN", "QUERY_UPDATE_FINAL_LIST_INFO");

			_QUERY_UPDATE_MEMBER_INFO = 
				SqlManager.getQuery("A2_MEMBER", "QUERY_UPDATE_MEMBER_OPEN_INFO");

			_QUERY_INSERT_MEMBER_INFO = 
				SqlManager.getMultiQuery("A2_MEMBER", "QUERY_INSERT_MEMBER_FROM_OPEN");

			_QUERY_FIRST_CHECK_MOBILE = SqlManager.getQuery("WINDFORCE_OPEN", "QUERY_FIRST_CHECK_MOBILE");		
			
			_QUERY_SECOND_CHECK_MOBILE = SqlManager.getQuery("WINDFORCE_OPEN", "QUERY_SECOND_CHECK_MOBILE");
			
			_QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE = 
				SqlManager.getMultiQuery("WINDFORCE_OPEN", "QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE");
			
			_QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE = 
				SqlManager.getMultiQuery("WINDFORCE_OPEN", "QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE");

			_QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE = 
				SqlManager.getMultiQuery("WINDFORCE_OPEN", "QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE");

			_QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE = 
				SqlManager.getMultiQuery("WINDFORCE_OPEN", "QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE");
			
			_QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE = 
				SqlManager.getMultiQuery("WINDFORCE_OPEN", "QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE");

			_QUERY_UPDATE_FINAL_LIST_INFO_MOBILE = 
				SqlManager.getMultiQuery("WINDFORCE_OPEN", "QUERY_UPDATE_FINAL_LIST_INFO_MOBILE");
			
			_UPDATE_OPEN_LIST = SqlManager.getQuery("WINDFORCE_OPEN", "UPDATE_OPEN_LIST");
			_INSERT_OPEN_LIST = SqlManager.getQuery("WINDFORCE_OPEN", "INSERT_OPEN_LIST");
			_INSERT_OPEN_OPTIMIZ = SqlManager.getQuery("WINDFORCE_OPEN", "INSERT_OPEN_OPTIMIZ");

		} catch(Exception ex) {
			// Only the exception message is logged, without the stack trace, before the JVM stops
			// with status 1.
			log.error(ex.getMessage());
			System.exit(1);
		}
		// Reached only when every lookup above returned without throwing.
		log.info("[ init ] OpenUpdator Query initialize .... [OK]");
	}
	
	
	/**
	 * Copies each cached static into the inherited field of the same name without the leading
	 * underscore. A statement added to the static block also needs its assignment here, or this
	 * class never sets the superclass field.
	 */
	public OpenUpdator() {
		QUERY_FIRST_CHECK = _QUERY_FIRST_CHECK;
		QUERY_SECOND_CHECK = _QUERY_SECOND_CHECK;
		QUERY_UPDATE_FIRST_OK_COMMON_INFO = _QUERY_UPDATE_FIRST_OK_COMMON_INFO;
		QUERY_INSERT_FIRST_OK_LIST_INFO = _QUERY_INSERT_FIRST_OK_LIST_INFO;
		QUERY_UPDATE_SECOND_OK_COMMON_INFO = _QUERY_UPDATE_SECOND_OK_COMMON_INFO;
		QUERY_UPDATE_SECOND_OK_LIST_INFO = _QUERY_UPDATE_SECOND_OK_LIST_INFO;
		
		QUERY_UPDATE_FINAL_COMMON_INFO = _QUERY_UPDATE_FINAL_COMMON_INFO;
		QUERY_UPDATE_FINAL_LIST_INFO = _QUERY_UPDATE_FINAL_LIST_INFO;
		QUERY_UPDATE_MEMBER_INFO = _QUERY_UPDATE_MEMBER_INFO;

		QUERY_INSERT_MEMBER_INFO = _QUERY_INSERT_MEMBER_INFO;

		// The member-info fields have no mobile versions, so this group stops at the final list
		// batch.
		QUERY_FIRST_CHECK_MOBILE = _QUERY_FIRST_CHECK_MOBILE;
		QUERY_SECOND_CHECK_MOBILE = _QUERY_SECOND_CHECK_MOBILE;
		QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE = _QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE;
		QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE = _QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE;
		QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE = _QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE;
		QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE = _QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE;
		
		QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE = _QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE;
		QUERY_UPDATE_FINAL_LIST_INFO_MOBILE = _QUERY_UPDATE_FINAL_LIST_INFO_MOBILE;

		// List-table and INSERT_OPEN_OPTIMIZ statements are shared by both the general and the
		// mobile sets.
		UPDATE_OPEN_LIST = _UPDATE_OPEN_LIST;
		INSERT_OPEN_LIST = _INSERT_OPEN_LIST;
		INSERT_OPEN_OPTIMIZ = _INSERT_OPEN_OPTIMIZ;
		
		if (log.isDebugEnabled()) 
		{
			
		}
	}
}
