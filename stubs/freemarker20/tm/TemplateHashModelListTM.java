// Stands in for freemarker20.tm.TemplateHashModelListTM, a loop (list of rows) in the product's FreeMarker
// 2.0 fork. Only the members the code calls; it is an org.freemarker sequence, so templates use <#list>.
package freemarker20.tm;

import java.util.ArrayList;
import java.util.List;

import freemarker.template.TemplateModel;
import freemarker.template.TemplateSequenceModel;

public class TemplateHashModelListTM implements TemplateSequenceModel {

	private final List list = new ArrayList();

	public TemplateHashModelListTM() {
	}

	public void addEntry(TemplateHashModelData data) {
		list.add(data);
	}

	public TemplateModel get(int index) {
		return (TemplateModel) list.get(index);
	}

	public int size() {
		return list.size();
	}
}
