package at.alletec.vaadin;

import at.alletec.util.SharedComponents;

/**
 * A window with information on the current domain.
 */
public class DBinfo {

	private static final String TODO = "Not implemented yet: issue \"Sample domain and the domain view: tree, tabs, templates, search, navigation\"";

	public DBinfo(SharedComponents share) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	public void openWindow() throws Exception {
		throw new UnsupportedOperationException(TODO);
	}
}
