// Stands in for freemarker20.tm.TemplateHashModelData, one row of a loop in the product's FreeMarker 2.0
// fork. Only the members the code calls; it is an org.freemarker hash model, so templates read ${row.key}.
package freemarker20.tm;

import java.util.HashMap;
import java.util.Map;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;

public class TemplateHashModelData implements TemplateHashModel {

	private final Map map = new HashMap();

	public TemplateHashModelData() {
	}

	public void put(String key, String value) {
		map.put(key, value);
	}

	public Map getAsMap() {
		return map;
	}

	public TemplateModel get(String key) {
		Object value = map.get(key);
		return value == null ? null : new SimpleScalar(value.toString());
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}
}
