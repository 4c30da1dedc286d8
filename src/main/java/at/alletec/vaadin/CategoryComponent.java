package at.alletec.vaadin;

import at.alletec.db.DAOiface;

/**
 * Management of the domain categories of the catalog.
 */
public class CategoryComponent {

	private static final String TODO = "Not implemented yet: issue \"Administration: users, groups, rights, categories, domains, JS libraries, settings\"";

	public CategoryComponent(WindowManager wm) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	public void openWindow() throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	/**
	 * Rebuilds the catalog of the current UI's window manager.
	 */
	public static void rebuildCatalog(DAOiface dao) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}
}
