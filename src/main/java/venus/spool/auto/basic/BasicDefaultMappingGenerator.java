package venus.spool.auto.basic;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import pluto.lang.Name;
import pluto.util.StringConvertUtil;
import venus.spool.common.basic.DefaultMappingGenerator;

/**
 * The default mappings of a spool, as "[key|value]" pairs in the schedule: DEFAULT_MAPPING gives the
 * common mapping (a recipient's own field of the same name wins), DEFAULT_HASH_MAPPING the hash
 * mapping that SpoolHashParser puts into every recipient's hash.
 */
public class BasicDefaultMappingGenerator extends Name implements DefaultMappingGenerator {

	protected Properties SCHEDULE_INFO = null;
	protected Properties DEFAULT_MAPPING = new Properties();
	protected Properties DEFAULT_HASH_MAPPING = new Properties();

	public void process(Properties prop) throws Exception {
		inner_init(prop);
		DEFAULT_MAPPING = new Properties();
		StringConvertUtil.ConvertStringToProperty(DEFAULT_MAPPING, SCHEDULE_INFO.getProperty("DEFAULT_MAPPING"));
		DEFAULT_HASH_MAPPING = new Properties();
		StringConvertUtil.ConvertStringToProperty(DEFAULT_HASH_MAPPING, SCHEDULE_INFO.getProperty("DEFAULT_HASH_MAPPING"));
	}

	protected void inner_init(Properties prop) throws Exception {
		SCHEDULE_INFO = prop;
		setName(SCHEDULE_INFO.getProperty("POST_ID") + " 's DefaultMappingGenerator");
	}

	public Map getMapOfDefaultMapping() {
		return DEFAULT_MAPPING;
	}

	public Map getMapOfDefaultHashMapping() {
		return new Hashtable(DEFAULT_HASH_MAPPING);
	}
}
