/*
 * Persists a check box element; everything but its type comes from UIelement.
 */
package at.alletec.ui;

import javax.persistence.Entity;

/**
 * A check box holding a boolean.
 */
@Entity
public class UIcheckbox extends UIelement {

	private static final long serialVersionUID = 1L;

	/**
	 * For JPA, which needs a no-argument constructor.
	 */
	protected UIcheckbox() {
	}

	public UIcheckbox(UItab tab, String fieldName, int displayName, int description) {
		super(tab, fieldName, displayName, description);
	}
}
