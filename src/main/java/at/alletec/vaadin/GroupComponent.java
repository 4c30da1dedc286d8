package at.alletec.vaadin;

/**
 * Management of the user groups.
 */
public class GroupComponent {

	private static final String TODO = "Not implemented yet: issue \"Administration: users, groups, rights, categories, domains, JS libraries, settings\"";

	public GroupComponent(WindowManager wm) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	public void openWindow() throws Exception {
		throw new UnsupportedOperationException(TODO);
	}
}
