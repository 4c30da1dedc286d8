package at.alletec.ci;

import at.alletec.db.Base;
import at.alletec.db.DAOiface;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * A byte[] value of one UI element of a CI.
 */
@Entity
public class CIblob extends Base {

	private static final long serialVersionUID = 1L;

	private int ci;
	private long uiComposedId;
	@Column(length = 100000000)
	private byte[] data;

	protected CIblob() {
	}

	public CIblob(int ci, long uiComposedId, byte[] data) {
		this.ci = ci;
		this.uiComposedId = uiComposedId;
		this.data = data;
	}

	/**
	 * The value stored for the UI element of the CI, or null.
	 */
	public static CIblob load(DAOiface dao, int ciHistId, long uiComposedId, Object reserved) throws Exception {
		return loadValue(dao, CIblob.class, ciHistId, uiComposedId);
	}

	public byte[] getData() {
		return data;
	}
}
