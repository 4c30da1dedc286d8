/*
 * Links one domain to one category by their histIds, with a display index; create copies those ids
 * from the given objects and saves the row, and a null dao runs the save in a transaction of its
 * own.
 */
package at.alletec.domain;

import at.alletec.db.Base;
import at.alletec.db.DAOiface;
import at.alletec.user.User;

import javax.persistence.Entity;

/**
 * A domain's place in a category: the domain is shown at its index among the category's members.
 */
@Entity
public class DBcategoryMembership extends Base {

	private static final long serialVersionUID = 1L;

	public enum Fields {
		dbCategory, domain, index
	}

	/**
	 * Holds the DBcategory's histId rather than the object, so Base.update changes it through
	 * Fields.dbCategory by attribute name.
	 */
	private int dbCategory;
	private int domain;
	private int index;

	protected DBcategoryMembership() {
	}

	public static DBcategoryMembership create(DAOiface dao, Domain domain, User user, DBcategory cat, int index) throws Exception {
		DBcategoryMembership m = new DBcategoryMembership();
		m.dbCategory = cat.getHistId();
		m.domain = domain.getHistId();
		m.index = index;
		return save(dao, m);
	}

	public int getDBcategory() {
		return dbCategory;
	}

	public int getDomain() {
		return domain;
	}

	public int getIndex() {
		return index;
	}
}
