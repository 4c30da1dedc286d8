package at.alletec.db;

import at.alletec.i18n.Istring;
import at.alletec.i18n.Locale;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attribute changes of one entity, collected for Base.update. The attributes are the constants of
 * the entity's Fields enum; a constant's name is the attribute name.
 */
public class UpdateMap {

	private final Class<? extends Enum<?>> fields;
	private final LinkedHashMap<String, Object> changes = new LinkedHashMap<>();

	private static class LocalText {
		private final String text;
		private final Locale.LANGUAGE lang;
		private final Locale.COUNTRY country;

		private LocalText(String text, Locale.LANGUAGE lang, Locale.COUNTRY country) {
			this.text = text;
			this.lang = lang;
			this.country = country;
		}
	}

	public UpdateMap(Class<? extends Enum<?>> fieldsEnum) {
		this.fields = fieldsEnum;
	}

	private void put(Enum<?> field, Object value) throws Exception {
		if (field.getDeclaringClass() != fields) {
			throw new Exception("UpdateMap: " + field + " is no constant of " + fields.getName());
		}
		changes.put(field.name(), value);
	}

	public void addEnum(Enum<?> field, Enum<?> value) throws Exception {
		put(field, value);
	}

	public void addLong(Enum<?> field, long value) throws Exception {
		put(field, value);
	}

	public void addString(Enum<?> field, String value) throws Exception {
		put(field, value);
	}

	/**
	 * The text in one language (and country, may be null) of the Istring the attribute refers
	 * to; an attribute without an Istring yet gets a new one.
	 */
	public void addIstring(Enum<?> field, String text, Locale.LANGUAGE lang, Locale.COUNTRY country) throws Exception {
		put(field, new LocalText(text, lang, country));
	}

	/**
	 * Sets the collected values on the entity's attributes.
	 */
	void apply(DAOiface dao, Base entity) throws Exception {
		for (Map.Entry<String, Object> e : changes.entrySet()) {
			Field f = findField(entity.getClass(), e.getKey());
			f.setAccessible(true);
			Object value = e.getValue();
			if (value instanceof LocalText) {
				LocalText t = (LocalText) value;
				value = Istring.save(dao, f.getInt(entity), t.lang, t.country, t.text);
			}
			if (f.getType() == int.class) {
				f.setInt(entity, ((Number) value).intValue());
			} else {
				f.set(entity, value);
			}
		}
	}

	private static Field findField(Class<?> c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
