package at.alletec.ui;

import javax.persistence.Entity;

/**
 * A date field.
 */
@Entity
public class UIdateField extends UIelement {

	private static final long serialVersionUID = 1L;

	private int validationError;

	protected UIdateField() {
	}

	/**
	 * validationError is the Istring id of the message for an unparsable date (0 = default).
	 */
	public UIdateField(UItab tab, String fieldName, int displayName, int description, int validationError) {
		super(tab, fieldName, displayName, description);
		this.validationError = validationError;
	}

	public int getValidationError() {
		return validationError;
	}
}
