package at.alletec.vaadin;

import at.alletec.util.text.TextGroup;

import com.vaadin.ui.CustomComponent;

/**
 * The content of the About dialog: server and version information.
 */
public class AboutComponent extends CustomComponent {

	private static final String TODO = "Not implemented yet: issue \"Start and desktop: servlet, UI, menu, catalog, windows, login, languages, about, dialogs\"";

	public AboutComponent(WindowManager wm, TextGroup group) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	/**
	 * Replaces the $name$ tokens of the template with the server information.
	 */
	public static String getServerInfo(String template) {
		throw new UnsupportedOperationException(TODO);
	}
}
