package at.alletec.textprocessor;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;

/**
 * Renders FreeMarker templates.
 */
public class Freemarker {

	private static final Freemarker instance = new Freemarker();

	private final Configuration cfg;

	private Freemarker() {
		cfg = new Configuration(Configuration.VERSION_2_3_35);
		cfg.setDefaultEncoding("UTF-8");
		cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
		cfg.setLogTemplateExceptions(false);
	}

	public static Freemarker getInstance() {
		return instance;
	}

	/**
	 * Renders the template; data holds the tab maps (tab internal name to field map) and the
	 * "parent"/"child" maps, e.g. ${java.firstName}.
	 */
	public String evaluate(String template, HashMap<String, Object> data) throws Exception {
		Template t = new Template("template", new StringReader(template), cfg);
		StringWriter out = new StringWriter();
		t.process(data, out);
		return out.toString();
	}
}
