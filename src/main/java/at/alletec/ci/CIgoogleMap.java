package at.alletec.ci;

import at.alletec.db.Base;
import at.alletec.db.DAOiface;

import javax.persistence.Entity;

/**
 * A map position of one UI element of a CI. Its text form "latitude,longitude" is what a
 * "#map!" link takes.
 */
@Entity
public class CIgoogleMap extends Base {

	private static final long serialVersionUID = 1L;

	private int ci;
	private long uiComposedId;
	private double latitude;
	private double longitude;

	protected CIgoogleMap() {
	}

	public CIgoogleMap(int ci, long uiComposedId, double latitude, double longitude) {
		this.ci = ci;
		this.uiComposedId = uiComposedId;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public static CIgoogleMap load(DAOiface dao, int ciHistId, long uiComposedId, Object reserved) throws Exception {
		return loadValue(dao, CIgoogleMap.class, ciHistId, uiComposedId);
	}

	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
