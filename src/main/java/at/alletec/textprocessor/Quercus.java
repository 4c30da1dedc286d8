package at.alletec.textprocessor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.caucho.quercus.QuercusEngine;

/**
 * Runs PHP templates with Caucho Quercus. The data map's top-level keys become PHP globals, e.g.
 * $java['firstName'] for the field firstName of the tab "java"; a Date becomes a Unix timestamp
 * (seconds), usable with date().
 */
public class Quercus {

	private static final Quercus instance = new Quercus();

	private final QuercusEngine engine;

	private Quercus() {
		engine = new QuercusEngine();
		engine.init();
	}

	public static Quercus getInstance() {
		return instance;
	}

	/**
	 * Executes the template and returns what it printed. The engine takes no globals, so they
	 * are assigned by a PHP block put in front of the template (on the same line, so line numbers
	 * in error messages stay those of the template).
	 */
	public synchronized String evaluate(String template, HashMap<String, Object> data) throws Exception {
		StringBuilder php = new StringBuilder("<?php ");
		if (data != null) {
			for (Map.Entry<String, Object> e : data.entrySet()) {
				php.append("$GLOBALS[");
				appendString(php, e.getKey());
				php.append("] = ");
				appendValue(php, e.getValue());
				php.append("; ");
			}
		}
		php.append("?>").append(template);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		engine.setOutputStream(out);
		try {
			engine.execute(php.toString());
		} finally {
			engine.setOutputStream(null);
		}
		// the script text is read as UTF-8, so its output is UTF-8 too
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void appendValue(StringBuilder php, Object v) {
		if (v == null) {
			php.append("NULL");
		} else if (v instanceof Boolean) {
			php.append(((Boolean) v).booleanValue() ? "TRUE" : "FALSE");
		} else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte
				|| v instanceof BigInteger) {
			php.append(v);
		} else if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			if (Double.isNaN(d))
				php.append("NAN");
			else if (Double.isInfinite(d))
				php.append(d > 0 ? "INF" : "-INF");
			else
				php.append(Double.toString(d));
		} else if (v instanceof Date) {
			php.append(Math.floorDiv(((Date) v).getTime(), 1000L));
		} else if (v instanceof Map) {
			php.append("array(");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				appendString(php, String.valueOf(e.getKey()));
				php.append(" => ");
				appendValue(php, e.getValue());
				php.append(", ");
			}
			php.append(")");
		} else {
			appendString(php, v.toString());
		}
	}

	/**
	 * A double-quoted PHP string literal. Line breaks and other control characters are escaped,
	 * so the literal stays on one line.
	 */
	private static void appendString(StringBuilder php, String s) {
		php.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
				php.append("\\\\");
				break;
			case '"':
				php.append("\\\"");
				break;
			case '$':
				php.append("\\$");
				break;
			case '\n':
				php.append("\\n");
				break;
			case '\r':
				php.append("\\r");
				break;
			case '\t':
				php.append("\\t");
				break;
			default:
				if (c < 0x20 || c == 0x7f)
					php.append(String.format("\\x%02x", (int) c));
				else
					php.append(c);
			}
		}
		php.append('"');
	}
}
