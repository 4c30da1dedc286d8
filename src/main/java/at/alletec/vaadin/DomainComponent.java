package at.alletec.vaadin;

import at.alletec.ci.CI;
import at.alletec.domain.Domain;
import at.alletec.util.SharedComponents;

import com.vaadin.ui.CustomComponent;

/**
 * The view of one open domain: its tree next to its tab sheet.
 */
public class DomainComponent extends CustomComponent {

	private static final String TODO = "Not implemented yet: issue \"Sample domain and the domain view: tree, tabs, templates, search, navigation\"";

	public DomainComponent(TreeDBiface alleTec, CI rootNode) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	public SharedComponents getSharedComponents() {
		throw new UnsupportedOperationException(TODO);
	}

	public Domain getDomain() {
		throw new UnsupportedOperationException(TODO);
	}

	public int getInternalId() {
		throw new UnsupportedOperationException(TODO);
	}

	public String getDomainAlias() throws Exception {
		throw new UnsupportedOperationException(TODO);
	}
}
