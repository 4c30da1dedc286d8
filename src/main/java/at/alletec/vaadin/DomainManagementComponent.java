package at.alletec.vaadin;

import at.alletec.db.DAOiface;
import at.alletec.domain.Domain;

/**
 * Management of the installed domains.
 */
public class DomainManagementComponent {

	private static final String TODO = "Not implemented yet: issue \"Administration: users, groups, rights, categories, domains, JS libraries, settings\"";

	public DomainManagementComponent(WindowManager wm) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	public void openWindow() throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	/**
	 * Adds the table row of a freshly installed domain.
	 */
	public void createDomainTableRow(DAOiface dao, Domain domain) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}
}
