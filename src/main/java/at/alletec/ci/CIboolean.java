package at.alletec.ci;

import at.alletec.db.Base;
import at.alletec.db.DAOiface;

import javax.persistence.Entity;

/**
 * A boolean value of one UI element of a CI.
 */
@Entity
public class CIboolean extends Base {

	private static final long serialVersionUID = 1L;

	private int ci;
	private long uiComposedId;
	private boolean data;

	protected CIboolean() {
	}

	public CIboolean(int ci, long uiComposedId, boolean data) {
		this.ci = ci;
		this.uiComposedId = uiComposedId;
		this.data = data;
	}

	/**
	 * The value stored for the UI element of the CI, or null.
	 */
	public static CIboolean load(DAOiface dao, int ciHistId, long uiComposedId, Object reserved) throws Exception {
		return loadValue(dao, CIboolean.class, ciHistId, uiComposedId);
	}

	public Boolean getData() {
		return data;
	}
}
