package at.alletec.vaadin;

import at.alletec.ci.CI;
import at.alletec.ci.CIimage;
import at.alletec.ci.MimeType;
import at.alletec.db.DAOiface;

import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;

/**
 * Loads the system icons of the theme and the stored images and icons.
 */
public class MediaLoader {

	private static final String TODO = "Not implemented yet: issue \"Start and desktop: servlet, UI, menu, catalog, windows, login, languages, about, dialogs\"";

	public static Resource loadSystemPNGicon(String name) {
		return new ThemeResource("icons/" + name + ".png");
	}

	public static Resource loadIcon(DAOiface dao, int iconId) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	public static Resource loadIcon(DAOiface dao, CI ci) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	public static ImageResource loadCIimage(DAOiface dao, int x, CIimage img, int maxWidth, int maxHeight) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	public static Resource createIcon(byte[] data, MimeType type) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}
}
