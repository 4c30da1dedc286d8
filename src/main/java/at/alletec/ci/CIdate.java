package at.alletec.ci;

import at.alletec.db.Base;
import at.alletec.db.DAOiface;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A Date value of one UI element of a CI.
 */
@Entity
public class CIdate extends Base {

	private static final long serialVersionUID = 1L;

	private int ci;
	private long uiComposedId;
	@Temporal(TemporalType.TIMESTAMP)
	private Date data;

	protected CIdate() {
	}

	public CIdate(int ci, long uiComposedId, Date data) {
		this.ci = ci;
		this.uiComposedId = uiComposedId;
		this.data = data;
	}

	/**
	 * The value stored for the UI element of the CI, or null.
	 */
	public static CIdate load(DAOiface dao, int ciHistId, long uiComposedId, Object reserved) throws Exception {
		return loadValue(dao, CIdate.class, ciHistId, uiComposedId);
	}

	public Date getData() {
		return data;
	}
}
