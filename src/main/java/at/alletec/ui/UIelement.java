package at.alletec.ui;

import at.alletec.db.Base;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * A form element of a tab. Its field name is the key of its value in the data maps and templates
 * (null for groupings); its histId is the composed id its values are stored under.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class UIelement extends Base {

	private static final long serialVersionUID = 1L;

	private int domain;
	private int tab;
	private String fieldName;
	private int displayName;
	private int description;
	private boolean mandatory;
	private int mandatoryError;

	protected UIelement() {
	}

	/**
	 * displayName and description are Istring ids (0 = none).
	 */
	protected UIelement(UItab tab, String fieldName, int displayName, int description) {
		this.domain = tab.getDomain();
		this.tab = tab.getHistId();
		this.fieldName = fieldName;
		this.displayName = displayName;
		this.description = description;
	}

	/**
	 * Makes a value mandatory; mandatoryError is the Istring id of the message shown without one.
	 */
	public void setMandatory(int mandatoryError) {
		this.mandatory = true;
		this.mandatoryError = mandatoryError;
	}

	public int getDomain() {
		return domain;
	}

	public int getTab() {
		return tab;
	}

	public String getFieldName() {
		return fieldName;
	}

	public long getComposedId() {
		return histId;
	}

	public int getDisplayName() {
		return displayName;
	}

	public int getDescription() {
		return description;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public int getMandatoryError() {
		return mandatoryError;
	}
}
