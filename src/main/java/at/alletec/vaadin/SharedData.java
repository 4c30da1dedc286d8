/*
 * Keeps one instance, created when the class initializes, that reads the version once and loads
 * the interface texts of each language on first request, caching them by language. Both go through
 * load, which reads a classpath resource as UTF-8 properties and throws IllegalStateException for
 * a missing resource and UncheckedIOException for a read failure.
 */
package at.alletec.vaadin;

import at.alletec.i18n.Locale;
import at.alletec.util.text.TextGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Properties;

/**
 * Data shared by all sessions: the user interface texts of each language and the application
 * version.
 */
public class SharedData {

	/**
	 * A missing or unreadable version resource makes the constructor throw, so class
	 * initialization fails and getInstance cannot be used.
	 */
	private static final SharedData instance = new SharedData();

	private final EnumMap<Locale.LANGUAGE, TextGroup> guiMap = new EnumMap<>(Locale.LANGUAGE.class);
	private final String version;

	private SharedData() {
		version = load("/at/alletec/alletec.properties").getProperty("version");
	}

	public static SharedData getInstance() {
		return instance;
	}

	/**
	 * The user interface texts of the locale's language (resource
	 * at/alletec/util/text/gui_&lt;language&gt;.properties, UTF-8), loaded once.
	 */
	public TextGroup getGUI(Locale locale) {
		Locale.LANGUAGE lang = locale.getLanguage();
		// Lookup and insert happen under one lock, so two first calls for the same language load
		// the file once and both get the same group.
		synchronized (guiMap) {
			TextGroup group = guiMap.get(lang);
			if (group == null) {
				group = new TextGroup(lang, load("/at/alletec/util/text/gui_" + lang.name() + ".properties"));
				guiMap.put(lang, group);
			}
			return group;
		}
	}

	public String getAlleTecVersion() {
		return version;
	}

	private static Properties load(String resource) {
		try (InputStream in = SharedData.class.getResourceAsStream(resource)) {
			if (in == null)
				throw new IllegalStateException("missing resource " + resource);
			Properties p = new Properties();
			// A UTF-8 reader is used because Properties.load(InputStream) reads ISO-8859-1.
			try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				p.load(r);
			}
			return p;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
