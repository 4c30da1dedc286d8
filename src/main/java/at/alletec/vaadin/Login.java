package at.alletec.vaadin;

import at.alletec.i18n.Locale;
import at.alletec.util.text.TextGroup;

import com.vaadin.ui.Window;

/**
 * The login dialog. It owns its window and adds it to the UI itself.
 */
public class Login {

	private static final String TODO = "Not implemented yet: issue \"Start and desktop: servlet, UI, menu, catalog, windows, login, languages, about, dialogs\"";

	public Login(boolean closable, boolean languageChoice, TextGroup group, Locale locale) {
		throw new UnsupportedOperationException(TODO);
	}

	public Window getWindow() {
		throw new UnsupportedOperationException(TODO);
	}

	/**
	 * The locale chosen in the dialog.
	 */
	public Locale getLocale() {
		throw new UnsupportedOperationException(TODO);
	}
}
