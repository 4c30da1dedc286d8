package at.alletec.vaadin;

import at.alletec.domain.Domain;

import com.vaadin.data.Property;

import java.util.Map;

/**
 * The access rights of the groups, one table row per domain.
 */
public class PermissionsComponent {

	private static final String TODO = "Not implemented yet: issue \"Administration: users, groups, rights, categories, domains, JS libraries, settings\"";

	public PermissionsComponent(WindowManager wm) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	public void openWindow() throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	public WindowManager getWindowManager() {
		throw new UnsupportedOperationException(TODO);
	}

	/**
	 * The domains by table row id.
	 */
	public Map<String, Domain> getDomainMap() {
		throw new UnsupportedOperationException(TODO);
	}

	public Property getCell(Object rowId, Object propertyId) {
		throw new UnsupportedOperationException(TODO);
	}
}
