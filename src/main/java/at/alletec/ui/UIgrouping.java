package at.alletec.ui;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * Opens a group of the following elements, up to the matching UIgroupingEnd: a panel (its caption
 * is the display name) or a table. In a GRID tab it takes the cells from (x, y) on.
 */
@Entity
public class UIgrouping extends UIelement {

	private static final long serialVersionUID = 1L;

	public enum Grouping {
		PANEL, TABLE
	}

	@Enumerated(EnumType.STRING)
	private Grouping grouping;
	private int x;
	private int y;
	private int gridWidth;
	private int gridHeight;
	private int width;
	@Enumerated(EnumType.STRING)
	private UItab.IconType iconType;
	private String iconName;
	private int icon;

	protected UIgrouping() {
	}

	/**
	 * width is the Istring id of a CSS width (0 = default).
	 */
	public UIgrouping(UItab tab, Grouping grouping, int displayName, int x, int y, int gridWidth, int gridHeight, int width) {
		super(tab, null, displayName, 0);
		this.grouping = grouping;
		this.x = x;
		this.y = y;
		this.gridWidth = gridWidth;
		this.gridHeight = gridHeight;
		this.width = width;
	}

	/**
	 * A system icon by name (SYSTEM) or a stored icon (ICON).
	 */
	public void setIcon(UItab.IconType iconType, String iconName, int icon) {
		this.iconType = iconType;
		this.iconName = iconName;
		this.icon = icon;
	}

	public Grouping getGrouping() {
		return grouping;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getGridWidth() {
		return gridWidth;
	}

	public int getGridHeight() {
		return gridHeight;
	}

	public int getWidth() {
		return width;
	}

	public UItab.IconType getIconType() {
		return iconType;
	}

	public String getIconName() {
		return iconName;
	}

	public int getIcon() {
		return icon;
	}
}
