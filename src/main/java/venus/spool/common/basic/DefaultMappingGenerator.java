/*
 * Contract for processing Properties and exposing default mappings as two maps.
 */
package venus.spool.common.basic;

import java.util.Map;
import java.util.Properties;

public interface DefaultMappingGenerator {
	public void process(Properties prop) throws Exception;
	public Map getMapOfDefaultMapping();
	public Map getMapOfDefaultHashMapping();
}
