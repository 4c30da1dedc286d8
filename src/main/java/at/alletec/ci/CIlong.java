package at.alletec.ci;

import at.alletec.db.Base;
import at.alletec.db.DAOiface;

import javax.persistence.Entity;

/**
 * A long value of one UI element of a CI.
 */
@Entity
public class CIlong extends Base {

	private static final long serialVersionUID = 1L;

	private int ci;
	private long uiComposedId;
	private long data;

	protected CIlong() {
	}

	public CIlong(int ci, long uiComposedId, long data) {
		this.ci = ci;
		this.uiComposedId = uiComposedId;
		this.data = data;
	}

	/**
	 * The value stored for the UI element of the CI, or null.
	 */
	public static CIlong load(DAOiface dao, int ciHistId, long uiComposedId, Object reserved) throws Exception {
		return loadValue(dao, CIlong.class, ciHistId, uiComposedId);
	}

	public Long getData() {
		return data;
	}
}
