package at.alletec.ui;

import at.alletec.db.Base;

import javax.persistence.Entity;

/**
 * An option of a UIselect: its value, the Istring id of its caption and an icon (0 = none).
 */
@Entity
public class UIoption extends Base {

	private static final long serialVersionUID = 1L;

	private int domain;
	private int element;
	private String value;
	private int option;
	private int icon;

	protected UIoption() {
	}

	public UIoption(UIselect select, String value, int option, int icon) {
		this.domain = select.getDomain();
		this.element = select.getHistId();
		this.value = value;
		this.option = option;
		this.icon = icon;
	}

	public int getElement() {
		return element;
	}

	public String getValue() {
		return value;
	}

	public int getOption() {
		return option;
	}

	public int getIcon() {
		return icon;
	}
}
