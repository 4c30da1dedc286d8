package at.alletec.i18n;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Application locale: a language and a country. The supported languages, countries and locales
 * are the enum constants; a locale constant is named language_COUNTRY like java.util.Locale.
 */
public class Locale implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum LANGUAGE {
		en, de
	}

	public enum COUNTRY {
		GB, US, AT, DE, CH
	}

	public enum LOCALE {
		en_GB, en_US, de_AT, de_DE, de_CH;

		public LANGUAGE getLanguage() {
			return LANGUAGE.valueOf(name().substring(0, 2));
		}

		public COUNTRY getCountry() {
			return COUNTRY.valueOf(name().substring(3));
		}
	}

	/**
	 * The preferred locale of each language, in the order registered; the first one is the
	 * default for a language that is not supported.
	 */
	private static final LinkedHashMap<LANGUAGE, LOCALE> preferred = new LinkedHashMap<>();

	private final LOCALE locale;

	/**
	 * Parses "de_AT" or a bare language such as "de"; the latter takes the preferred locale of
	 * that language. Anything else throws IllegalArgumentException.
	 */
	public Locale(String locale) {
		if (locale.indexOf('_') < 0) {
			this.locale = getPreferedLocale(LANGUAGE.valueOf(locale));
		} else {
			this.locale = LOCALE.valueOf(locale);
		}
	}

	public Locale(LOCALE locale) {
		this.locale = locale;
	}

	/**
	 * The closest supported locale for a java.util.Locale string ("de_AT", "de", "fr_FR"): the
	 * same locale, else the preferred locale of the same language, else the default locale.
	 */
	public static Locale getNearestLocale(String javaLocale) {
		if (javaLocale != null) {
			String[] parts = javaLocale.split("_");
			try {
				if (parts.length > 1) {
					return new Locale(LOCALE.valueOf(parts[0] + "_" + parts[1]));
				}
			} catch (IllegalArgumentException e) {
				// not a supported locale; try the language
			}
			try {
				return new Locale(getPreferedLocale(LANGUAGE.valueOf(parts[0])));
			} catch (IllegalArgumentException e) {
				// not a supported language
			}
		}
		synchronized (preferred) {
			if (!preferred.isEmpty()) {
				return new Locale(preferred.values().iterator().next());
			}
		}
		return new Locale(getPreferedLocale(LANGUAGE.en));
	}

	/**
	 * The locale registered for the language, else the first locale constant of that language.
	 */
	public static LOCALE getPreferedLocale(LANGUAGE lang) {
		synchronized (preferred) {
			LOCALE l = preferred.get(lang);
			if (l != null) {
				return l;
			}
		}
		for (LOCALE l : LOCALE.values()) {
			if (l.getLanguage() == lang) {
				return l;
			}
		}
		return null;
	}

	public static void setPreferredLocale(LANGUAGE lang, LOCALE locale) {
		synchronized (preferred) {
			preferred.put(lang, locale);
		}
	}

	public LANGUAGE getLanguage() {
		return locale.getLanguage();
	}

	public LOCALE getLocale() {
		return locale;
	}

	public COUNTRY getCountry() {
		return locale.getCountry();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Locale && ((Locale) o).locale == locale;
	}

	@Override
	public int hashCode() {
		return locale.hashCode();
	}

	@Override
	public String toString() {
		return locale.name();
	}
}
