package at.alletec.ui;

import javax.persistence.Entity;

/**
 * Binary data, e.g. the images of a wiki tab.
 */
@Entity
public class UIblob extends UIelement {

	private static final long serialVersionUID = 1L;

	protected UIblob() {
	}

	public UIblob(UItab tab, String fieldName, int displayName, int description) {
		super(tab, fieldName, displayName, description);
	}
}
