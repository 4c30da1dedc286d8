package at.alletec.ui;

import javax.persistence.Entity;

/**
 * A slider holding a double.
 */
@Entity
public class UIslider extends UIelement {

	private static final long serialVersionUID = 1L;

	private double min;
	private double max;
	private int width;
	private int resoltion;

	protected UIslider() {
	}

	/**
	 * width is the Istring id of a CSS width (0 = default); resolution the number of decimals.
	 */
	public UIslider(UItab tab, String fieldName, int displayName, int description, double min, double max, int width, int resolution) {
		super(tab, fieldName, displayName, description);
		this.min = min;
		this.max = max;
		this.width = width;
		this.resoltion = resolution;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public int getWidth() {
		return width;
	}

	public int getResoltion() {
		return resoltion;
	}
}
