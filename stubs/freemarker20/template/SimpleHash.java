// Stands in for freemarker20.template.SimpleHash, the template data hash of the FreeMarker 2.0 fork the
// product was built with. Only the members the code calls; its map is handed to org.freemarker:freemarker
// as the data model (values are Strings or FreeMarker models, see freemarker20.tm).
package freemarker20.template;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import freemarker20.tm.TemplateHashModelData;
import freemarker20.tm.TemplateHashModelListTM;

public class SimpleHash {

	private final Map map = new HashMap();

	public SimpleHash() {
	}

	/** Lists of maps become TemplateHashModelListTM, so templates can loop over them. */
	public static SimpleHash MapToSimpleHash(Map src) {
		SimpleHash returnValue = new SimpleHash();
		if (src == null) return returnValue;
		for (Iterator iter = src.entrySet().iterator(); iter.hasNext();) {
			Map.Entry e = (Map.Entry) iter.next();
			Object value = e.getValue();
			if (value instanceof List) {
				TemplateHashModelListTM list = new TemplateHashModelListTM();
				for (Iterator rows = ((List) value).iterator(); rows.hasNext();) {
					Map row = (Map) rows.next();
					TemplateHashModelData data = new TemplateHashModelData();
					for (Iterator f = row.entrySet().iterator(); f.hasNext();) {
						Map.Entry fe = (Map.Entry) f.next();
						data.put(String.valueOf(fe.getKey()), String.valueOf(fe.getValue()));
					}
					list.addEntry(data);
				}
				value = list;
			}
			returnValue.put(String.valueOf(e.getKey()), value);
		}
		return returnValue;
	}

	public void put(String key, Object value) {
		map.put(key, value);
	}

	public void putAll(Map m) {
		map.putAll(m);
	}

	public void clear() {
		map.clear();
	}

	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

	public String getAsString(String key) {
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}

	public String getAsString(String key, String def) {
		String value = getAsString(key);
		return value == null ? def : value;
	}

	/** The live map: changes show in this hash. */
	public Map getAsHashmap() {
		return map;
	}
}
