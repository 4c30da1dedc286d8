package at.alletec.textprocessor;

import java.io.StringWriter;
import java.util.HashMap;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Renders Velocity templates.
 */
public class Velocity {

	private static final Velocity instance = new Velocity();

	private final VelocityEngine engine;

	private Velocity() {
		engine = new VelocityEngine();
		engine.init();
	}

	public static Velocity getInstance() {
		return instance;
	}

	/**
	 * Renders the template; data holds the tab maps (tab internal name to field map) and the
	 * "parent"/"child" maps, e.g. $java.firstName.
	 */
	public String evaluate(String template, HashMap<String, Object> data) throws Exception {
		StringWriter out = new StringWriter();
		engine.evaluate(new VelocityContext(data), out, "template", template);
		return out.toString();
	}
}
