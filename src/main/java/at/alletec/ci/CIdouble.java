package at.alletec.ci;

import at.alletec.db.Base;
import at.alletec.db.DAOiface;

import javax.persistence.Entity;

/**
 * A double value of one UI element of a CI.
 */
@Entity
public class CIdouble extends Base {

	private static final long serialVersionUID = 1L;

	private int ci;
	private long uiComposedId;
	private double data;

	protected CIdouble() {
	}

	public CIdouble(int ci, long uiComposedId, double data) {
		this.ci = ci;
		this.uiComposedId = uiComposedId;
		this.data = data;
	}

	/**
	 * The value stored for the UI element of the CI, or null.
	 */
	public static CIdouble load(DAOiface dao, int ciHistId, long uiComposedId, Object reserved) throws Exception {
		return loadValue(dao, CIdouble.class, ciHistId, uiComposedId);
	}

	public Double getData() {
		return data;
	}
}
