package at.alletec.ui;

import at.alletec.db.ClassID;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * A one-line text or password field holding a string, long or double.
 */
@Entity
public class UItextField extends UIelement {

	private static final long serialVersionUID = 1L;

	public enum VALIDATOR {
		LENGTH, EMAIL, IPADRESS, REGEX, INTEGER, DOUBLE, BEANSHELL
	}

	@Enumerated(EnumType.STRING)
	private ClassID dataType;
	private boolean password;
	private int columns;
	@Enumerated(EnumType.STRING)
	private VALIDATOR validator;
	private double lowerLimit;
	private double upperLimit;
	private int validationError;
	private int validationRegExpr;

	protected UItextField() {
	}

	/**
	 * dataType is CISTRING, CILONG or CIDOUBLE; columns is the width in em.
	 */
	public UItextField(UItab tab, String fieldName, int displayName, int description, ClassID dataType, int columns, boolean password) {
		super(tab, fieldName, displayName, description);
		this.dataType = dataType;
		this.columns = columns;
		this.password = password;
	}

	/**
	 * The limits are inclusive (a length for LENGTH); regExpr is the Istring id of the regular
	 * expression (REGEX) or script (BEANSHELL); error the Istring id of the message.
	 */
	public void setValidator(VALIDATOR validator, double lowerLimit, double upperLimit, int error, int regExpr) {
		this.validator = validator;
		this.lowerLimit = lowerLimit;
		this.upperLimit = upperLimit;
		this.validationError = error;
		this.validationRegExpr = regExpr;
	}

	public ClassID getDataType() {
		return dataType;
	}

	public boolean isPassword() {
		return password;
	}

	public int getColumns() {
		return columns;
	}

	public VALIDATOR getValidator() {
		return validator;
	}

	public double getLowerLimit() {
		return lowerLimit;
	}

	public double getUpperLimit() {
		return upperLimit;
	}

	public int getValidationError() {
		return validationError;
	}

	public int getValidationRegExpr() {
		return validationRegExpr;
	}
}
