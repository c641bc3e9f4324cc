package pluto.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pluto.util.xml.DOMParser;

////////////////////////////////////////////////////////////////////////////////
/**
 * SqlManager Class.
 * the engine's SQL text: INIT target that loads every *.xml under var sql.dir
 * (in name order) of the form SQL/GROUP@NAME/QUERY@NAME[/STATEMENT*].
 * A GROUP may be spread over several files. sql.dir may name several folders, separated by
 * commas: a query of a later folder replaces the one of the same group and name (an engine's own
 * queries over the shared ones).
 */
////////////////////////////////////////////////////////////////////////////////
public class SqlManager {

	private static final Logger log = LoggerFactory.getLogger(SqlManager.class);

	public static final String DEFAULT_SQL_DIR = "conf/sql";

	// "GROUP/NAME" -> statements
	private static Map<String, List<String>> QUERIES = new HashMap<String, List<String>>();

	public static synchronized void init(Object tmp) throws Exception {
		Properties prop = (Properties) tmp;
		Map<String, List<String>> loaded = new HashMap<String, List<String>>();
		for (String name : prop.getProperty("sql.dir", DEFAULT_SQL_DIR).split(",")) {
			File dir = new File(name.trim());
			File[] files = dir.listFiles((d, n) -> n.endsWith(".xml"));
			if (files == null) {
				throw new RuntimeException("SQL DIRECTORY NOT FOUND:" + dir.getAbsolutePath());
			}
			Arrays.sort(files);
			for (File file : files) {
				load(file, loaded);
			}
			log.info("SqlManager loaded {} files in {}", files.length, dir);
		}
		QUERIES = loaded;
	}

	private static void load(File file, Map<String, List<String>> loaded) throws Exception {
		Element root = DOMParser.getDocumentFromUrl(file.getPath()).getDocumentElement();
		NodeList groups = root.getElementsByTagName("GROUP");
		for (int i = 0; i < groups.getLength(); i++) {
			Element group = (Element) groups.item(i);
			NodeList queries = group.getElementsByTagName("QUERY");
			for (int j = 0; j < queries.getLength(); j++) {
				Element query = (Element) queries.item(j);
				List<String> statements = new ArrayList<String>();
				NodeList stmts = query.getElementsByTagName("STATEMENT");
				if (stmts.getLength() == 0) {
					statements.add(query.getTextContent().trim());
				} else {
					for (int k = 0; k < stmts.getLength(); k++) {
						statements.add(stmts.item(k).getTextContent().trim());
					}
				}
				String key = group.getAttribute("NAME") + "/" + query.getAttribute("NAME");
				if (loaded.put(key, Collections.unmodifiableList(statements)) != null) {
					log.warn("query {} defined again in {}", key, file);
				}
			}
		}
	}

	private static List<String> find(String group, String name) {
		List<String> list = QUERIES.get(group + "/" + name);
		if (list == null) {
			throw new RuntimeException("QUERY NOT FOUND:" + group + "/" + name);
		}
		return list;
	}

	public static String getQuery(String group, String name) {
		return find(group, name).get(0);
	}

	public static List getMultiQuery(String group, String name) {
		return find(group, name);
	}
}

/* eof */
