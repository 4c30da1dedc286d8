package at.alletec.ci;

import at.alletec.db.Base;
import at.alletec.db.DAOiface;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * A String value of one UI element of a CI.
 */
@Entity
public class CIstring extends Base {

	private static final long serialVersionUID = 1L;

	private int ci;
	private long uiComposedId;
	@Column(length = 1000000)
	private String data;

	protected CIstring() {
	}

	public CIstring(int ci, long uiComposedId, String data) {
		this.ci = ci;
		this.uiComposedId = uiComposedId;
		this.data = data;
	}

	/**
	 * The value stored for the UI element of the CI, or null.
	 */
	public static CIstring load(DAOiface dao, int ciHistId, long uiComposedId, Object reserved) throws Exception {
		return loadValue(dao, CIstring.class, ciHistId, uiComposedId);
	}

	public String getData() {
		return data;
	}
}
