// Stands in for freemarker20.ext.beans.StaticModels of the product's FreeMarker 2.0 fork: the "statics"
// hash that lets a template call static methods (statics["java.lang.Math"].max(1,2)). Hands on to
// org.freemarker's BeansWrapper static models.
package freemarker20.ext.beans;

import freemarker.ext.beans.BeansWrapperBuilder;
import freemarker.template.Configuration;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

public class StaticModels implements TemplateHashModel {

	public static final StaticModels INSTANCE = new StaticModels();

	private final TemplateHashModel statics =
			new BeansWrapperBuilder(Configuration.VERSION_2_3_34).build().getStaticModels();

	private StaticModels() {
	}

	public TemplateModel get(String key) throws TemplateModelException {
		return statics.get(key);
	}

	public boolean isEmpty() throws TemplateModelException {
		return statics.isEmpty();
	}
}
