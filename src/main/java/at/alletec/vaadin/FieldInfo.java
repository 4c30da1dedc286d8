package at.alletec.vaadin;

import com.vaadin.data.Property;

/**
 * A settings field: its stored value and the UI field that edits it.
 */
public class FieldInfo {

	private final Object value;
	private final Property<?> field;

	public FieldInfo(Object value, Property<?> field) {
		this.value = value;
		this.field = field;
	}

	/**
	 * The stored value.
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * The value now in the UI field, or the stored value when there is no field.
	 */
	public Object getFieldValue() {
		return field == null ? value : field.getValue();
	}
}
