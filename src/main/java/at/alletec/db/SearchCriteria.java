package at.alletec.db;

/**
 * An equality filter on an entity attribute; the enum constant's name is the attribute name.
 */
public class SearchCriteria {

	private final String field;
	private final Object value;

	public SearchCriteria(Enum<?> field, Object value) {
		this.field = field.name();
		this.value = value;
	}

	SearchCriteria(String field, Object value) {
		this.field = field;
		this.value = value;
	}

	public String getField() {
		return field;
	}

	public Object getValue() {
		return value;
	}
}
