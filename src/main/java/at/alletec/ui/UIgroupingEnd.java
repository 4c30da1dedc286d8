package at.alletec.ui;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * Closes the group opened by the preceding UIgrouping of the same kind.
 */
@Entity
public class UIgroupingEnd extends UIelement {

	private static final long serialVersionUID = 1L;

	@Enumerated(EnumType.STRING)
	private UIgrouping.Grouping grouping;

	protected UIgroupingEnd() {
	}

	public UIgroupingEnd(UItab tab, UIgrouping.Grouping grouping) {
		super(tab, null, 0, 0);
		this.grouping = grouping;
	}

	public UIgrouping.Grouping getGrouping() {
		return grouping;
	}
}
