package at.alletec.ui;

import javax.persistence.Entity;

/**
 * A map position, shown inside a panel grouping.
 */
@Entity
public class UIgoogleMap extends UIelement {

	private static final long serialVersionUID = 1L;

	protected UIgoogleMap() {
	}

	public UIgoogleMap(UItab tab, String fieldName, int displayName, int description) {
		super(tab, fieldName, displayName, description);
	}
}
