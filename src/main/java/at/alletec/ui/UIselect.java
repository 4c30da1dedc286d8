/*
 * Describes a selection element of a tab; its options sit in a transient list that addOption fills
 * and getOptions reads back in the order they were added.
 */
package at.alletec.ui;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Transient;

/**
 * A selection among options; the value stored is the selected option's value.
 */
@Entity
public class UIselect extends UIelement {

	private static final long serialVersionUID = 1L;

	public enum SelectType {
		COMBOMOX, NATIVE, LIST, OPTIONS
	}

	@Enumerated(EnumType.STRING)
	private SelectType selectType;
	private int rows;
	private boolean multiSelect;
	private boolean nullSelectionAllowed;

	/**
	 * Not persisted with the element; each option is its own UIoption entity pointing at this
	 * element's histId.
	 */
	@Transient
	private List<UIoption> options = new ArrayList<>();

	protected UIselect() {
	}

	public UIselect(UItab tab, String fieldName, int displayName, int description, SelectType selectType, int rows, boolean multiSelect,
			boolean nullSelectionAllowed) {
		super(tab, fieldName, displayName, description);
		this.selectType = selectType;
		this.rows = rows;
		this.multiSelect = multiSelect;
		this.nullSelectionAllowed = nullSelectionAllowed;
	}

	public SelectType getSelectType() {
		return selectType;
	}

	public int getRows() {
		return rows;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public boolean isNullSelectionAllowed() {
		return nullSelectionAllowed;
	}

	/**
	 * The options in their order; filled when the domain graph is built.
	 */
	public UIoption[] getOptions() {
		// A new array on each call, so changing it leaves the list as it is; empty when no option
		// was added.
		return options.toArray(new UIoption[options.size()]);
	}

	/**
	 * Appends without checking for duplicates, so adding one option twice lists it twice.
	 */
	public void addOption(UIoption option) {
		options.add(option);
	}
}
