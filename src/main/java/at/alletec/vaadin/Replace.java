package at.alletec.vaadin;

import at.alletec.ci.CI;
import at.alletec.domain.Domain;
import at.alletec.i18n.Locale;
import at.alletec.ui.UIelement;
import at.alletec.util.SharedComponents;

/**
 * Replaces the macros and references of a tab text.
 */
public class Replace {

	private static final String TODO = "Not implemented yet: issue \"Sample domain and the domain view: tree, tabs, templates, search, navigation\"";

	public static String replaceMacros(Locale.LOCALE locale, String text, Domain domain) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	public static String replace(SharedComponents share, String text, CI ci, UIelement imagesElement, boolean actualContent) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}
}
