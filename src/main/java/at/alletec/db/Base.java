package at.alletec.db;

import at.alletec.user.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.TypedQuery;

/**
 * Root of all entities: the generated id histId, equality by class and histId, and the generic
 * load, save, update and delete.
 */
@MappedSuperclass
public abstract class Base implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	protected int histId;

	public int getHistId() {
		return histId;
	}

	/**
	 * All entities of the class, ordered by histId, optionally filtered by the criteria. The flag
	 * is reserved: every caller passes false or null.
	 */
	public static List<Base> loadEntities(DAOiface dao, Class<? extends Base> clazz, SearchCriteria criteria, Boolean flag) throws Exception {
		return loadWhere(dao, clazz, criteria);
	}

	/**
	 * The entities of the class that belong to one domain, optionally filtered by the criteria.
	 */
	public static List<Base> loadEntities(DAOiface dao, Class<? extends Base> clazz, int domainHistId, SearchCriteria criteria, Boolean flag)
			throws Exception {
		return loadWhere(dao, clazz, new SearchCriteria("domain", domainHistId), criteria);
	}

	/**
	 * The entities of the class matching all criteria (null criteria are skipped; a null value
	 * matches a null attribute), by histId.
	 */
	protected static List<Base> loadWhere(DAOiface dao, Class<? extends Base> clazz, SearchCriteria... criteria) throws Exception {
		return DAO.execute(dao, new DAO.Work<List<Base>>() {
			@Override
			public List<Base> doWork(DAO d) throws Exception {
				return new ArrayList<Base>(query(d.getEntityManager(), clazz, criteria));
			}
		});
	}

	private static <T> List<T> query(EntityManager em, Class<T> clazz, SearchCriteria... criteria) {
		StringBuilder jpql = new StringBuilder("select e from ").append(clazz.getSimpleName()).append(" e");
		String op = " where ";
		for (int i = 0; i < criteria.length; i++) {
			if (criteria[i] != null) {
				jpql.append(op).append("e.").append(criteria[i].getField());
				jpql.append(criteria[i].getValue() == null ? " is null" : " = :p" + i);
				op = " and ";
			}
		}
		TypedQuery<T> q = em.createQuery(jpql.append(" order by e.histId").toString(), clazz);
		for (int i = 0; i < criteria.length; i++) {
			if (criteria[i] != null && criteria[i].getValue() != null) {
				q.setParameter("p" + i, criteria[i].getValue());
			}
		}
		return q.getResultList();
	}

	/**
	 * The first entity matching all criteria, or null.
	 */
	protected static <T> T find(DAOiface dao, Class<T> clazz, SearchCriteria... criteria) throws Exception {
		return DAO.execute(dao, new DAO.Work<T>() {
			@Override
			public T doWork(DAO d) throws Exception {
				List<T> list = query(d.getEntityManager(), clazz, criteria);
				return list.isEmpty() ? null : list.get(0);
			}
		});
	}

	/**
	 * The stored value of one UI element of a CI, or null.
	 */
	protected static <T> T loadValue(DAOiface dao, Class<T> clazz, int ciHistId, long uiComposedId) throws Exception {
		return find(dao, clazz, new SearchCriteria("ci", ciHistId), new SearchCriteria("uiComposedId", uiComposedId));
	}

	/**
	 * Stores a new entity, or the changes of one already stored, and returns the stored object.
	 */
	public static <T extends Base> T save(DAOiface dao, T entity) throws Exception {
		return DAO.execute(dao, new DAO.Work<T>() {
			@Override
			public T doWork(DAO d) throws Exception {
				if (entity.histId == 0) {
					d.getEntityManager().persist(entity);
					return entity;
				}
				return d.getEntityManager().merge(entity);
			}
		});
	}

	public static void delete(DAOiface dao, Base entity) throws Exception {
		DAO.execute(dao, new DAO.Work<Object>() {
			@Override
			public Object doWork(DAO d) throws Exception {
				Base stored = d.getEntityManager().find(entity.getClass(), entity.histId);
				if (stored != null) {
					d.getEntityManager().remove(stored);
				}
				return null;
			}
		});
	}

	/**
	 * Applies the collected changes to the entity, the object given included, and stores it.
	 */
	public static void update(DAOiface dao, User user, Base entity, UpdateMap changes) throws Exception {
		DAO.execute(dao, new DAO.Work<Object>() {
			@Override
			public Object doWork(DAO d) throws Exception {
				changes.apply(d, entity);
				d.getEntityManager().merge(entity);
				return null;
			}
		});
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		return o != null && o.getClass() == getClass() && histId != 0 && ((Base) o).histId == histId;
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() * 31 + histId;
	}
}
