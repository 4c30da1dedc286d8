package at.alletec.domain;

import at.alletec.db.Base;

import javax.persistence.Entity;

/**
 * A category of the domain catalog. Categories are shown by their index, then by name.
 */
@Entity
public class DBcategory extends Base implements Comparable<DBcategory> {

	private static final long serialVersionUID = 1L;

	/**
	 * The attributes that Base.update may change.
	 */
	public enum Fields {
		name, alias, description, icon, sortIndex
	}

	private String name;
	private int alias;
	private int description;
	private int icon;
	private int sortIndex;

	protected DBcategory() {
	}

	/**
	 * alias and description are Istring ids, icon an Image id (0 = none).
	 */
	public DBcategory(String name, int alias, int description, int icon, int sortIndex) {
		this.name = name;
		this.alias = alias;
		this.description = description;
		this.icon = icon;
		this.sortIndex = sortIndex;
	}

	public String getName() {
		return name;
	}

	public int getAlias() {
		return alias;
	}

	public int getDescription() {
		return description;
	}

	public int getIcon() {
		return icon;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	@Override
	public int compareTo(DBcategory o) {
		if (sortIndex != o.sortIndex) {
			return Integer.compare(sortIndex, o.sortIndex);
		}
		return name.compareTo(o.name);
	}
}
