package at.alletec.vaadin;

/**
 * Management of the JavaScript libraries (7z archives).
 */
public class JSlibraryComponent {

	private static final String TODO = "Not implemented yet: issue \"Administration: users, groups, rights, categories, domains, JS libraries, settings\"";

	public JSlibraryComponent(WindowManager wm) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	public void openWindow() throws Exception {
		throw new UnsupportedOperationException(TODO);
	}
}
