/*
 * Runs one configured RESEARCH update, using the parsed research log as its parameter source, and
 * returns the affected row count as a string.
 */
package mars.research.updator;

import mars.research.parser.ResearchLogParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.LogUpdatorImpl;
import pluto.config.SqlManager;

public class ResearchTestLogUpdator extends LogUpdatorImpl {

	private static final Logger log = LoggerFactory.getLogger(ResearchTestLogUpdator.class);

	private static String QUERY_UPDATE_TEST_Q_PART     		 = null;

	static {
		QUERY_UPDATE_TEST_Q_PART      = SqlManager.getQuery("RESEARCH", "QUERY_UPDATE_TEST_Q_PART");
	}

	@Override
	public String update(Object src) throws Exception {

		ResearchLogParser __RE_LOG_DATA__ =	(ResearchLogParser)src ;
		// The parser object supplies the query's bind values. Any input that is not a
		// ResearchLogParser throws ClassCastException.
		int count = executeUpdate(QUERY_UPDATE_TEST_Q_PART ,__RE_LOG_DATA__);

		if (log.isDebugEnabled()) { log.debug("UPDATE COUNT : "+String.valueOf(count));}
		return String.valueOf(count);
	}
}
