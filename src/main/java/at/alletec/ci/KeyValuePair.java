package at.alletec.ci;

import at.alletec.db.Base;
import at.alletec.db.DAOiface;
import at.alletec.db.SearchCriteria;
import at.alletec.domain.Domain;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * A setting: a key with a text value, per domain; the settings of the whole system belong to
 * Domain.getDummyDomain().
 */
@Entity
public class KeyValuePair extends Base {

	private static final long serialVersionUID = 1L;

	public enum Fields {
		domain, kvKey, kvValue
	}

	private int domain;
	private String kvKey;
	@Column(length = 10000)
	private String kvValue;

	protected KeyValuePair() {
	}

	public KeyValuePair(Domain domain, String key, String value) {
		this.domain = domain.getHistId();
		this.kvKey = key;
		this.kvValue = value;
	}

	/**
	 * The setting of the domain with that key, or null.
	 */
	public static KeyValuePair serarchValue(Domain domain, String key) throws Exception {
		return serarchValue(null, domain, key);
	}

	public static KeyValuePair serarchValue(DAOiface dao, Domain domain, String key) throws Exception {
		return find(dao, KeyValuePair.class, new SearchCriteria(Fields.domain, domain.getHistId()),
				new SearchCriteria(Fields.kvKey, key));
	}

	public String getString() {
		return kvValue;
	}

	public boolean getBoolean() {
		return Boolean.parseBoolean(kvValue);
	}

	public void setValue(String value) {
		this.kvValue = value;
	}
}
