package at.alletec.vaadin;

/**
 * Shows the map view of a "map!" URI fragment.
 */
public class GoogleMaps {

	public static void showMaps(String args, WindowManager wm) throws Exception {
		throw new UnsupportedOperationException("Not implemented yet: issue \"Start and desktop: servlet, UI, menu, catalog, windows, login, languages, about, dialogs\"");
	}
}
