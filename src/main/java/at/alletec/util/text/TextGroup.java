package at.alletec.util.text;

import at.alletec.i18n.Locale;

import java.util.HashMap;
import java.util.Properties;

/**
 * The texts of one language, by id.
 */
public class TextGroup {

	private final Locale.LANGUAGE language;
	private final HashMap<String, String> texts = new HashMap<>();

	public TextGroup(Locale.LANGUAGE language, Properties texts) {
		this.language = language;
		for (String id : texts.stringPropertyNames()) {
			this.texts.put(id, texts.getProperty(id));
		}
	}

	/**
	 * The text of the id; an unknown id gives the id itself, so the screen still shows
	 * something.
	 */
	public String get(String id) {
		String s = texts.get(id);
		return s != null ? s : id;
	}

	public Locale.LANGUAGE getLanguage() {
		return language;
	}
}
