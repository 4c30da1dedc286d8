package at.alletec.i18n;

import at.alletec.db.Base;
import at.alletec.db.DAO;
import at.alletec.db.DAOiface;
import at.alletec.db.SearchCriteria;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * One text of a localized string: the string id, shared by all its translations, a language and
 * an optional country. Id 0 means "no string".
 */
@Entity
public class Istring extends Base {

	private static final long serialVersionUID = 1L;

	public enum Fields {
		stringId, language, country
	}

	private static final Object ID_LOCK = new Object();

	private int stringId;
	@Enumerated(EnumType.STRING)
	private Locale.LANGUAGE language;
	@Enumerated(EnumType.STRING)
	private Locale.COUNTRY country;
	@Column(length = 1000000)
	private String text;

	protected Istring() {
	}

	/**
	 * The text of the string in the language and country; without a text for that country, the
	 * language's text without a country, else any text of the language; null if the language has
	 * none. A null country asks for the language only.
	 */
	public static Istring load(DAOiface dao, int id, Locale.LANGUAGE lang, Locale.COUNTRY country, Object reserved) throws Exception {
		Istring best = null;
		for (Base b : loadWhere(dao, Istring.class, new SearchCriteria(Fields.stringId, id), new SearchCriteria(Fields.language, lang))) {
			Istring s = (Istring) b;
			if (s.country == country) {
				return s;
			}
			if (best == null || s.country == null) {
				best = s;
			}
		}
		return best;
	}

	/**
	 * Stores the text of the string in the language and country (may be null), replacing the text
	 * there; id 0 makes a new string. Returns the string id.
	 */
	public static int save(DAOiface dao, int id, Locale.LANGUAGE lang, Locale.COUNTRY country, String text) throws Exception {
		return DAO.execute(dao, new DAO.Work<Integer>() {
			@Override
			public Integer doWork(DAO d) throws Exception {
				Istring s = null;
				int stringId = id;
				if (stringId == 0) {
					synchronized (ID_LOCK) {
						Integer max = d.getEntityManager().createQuery("select max(i.stringId) from Istring i", Integer.class).getSingleResult();
						stringId = (max == null ? 0 : max) + 1;
					}
				} else {
					s = find(d, Istring.class, new SearchCriteria(Fields.stringId, stringId), new SearchCriteria(Fields.language, lang),
							new SearchCriteria(Fields.country, country));
				}
				if (s == null) {
					s = new Istring();
					s.stringId = stringId;
					s.language = lang;
					s.country = country;
				}
				s.text = text;
				save(d, s);
				return stringId;
			}
		});
	}

	public String getText() {
		return text;
	}
}
