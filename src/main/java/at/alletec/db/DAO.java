package at.alletec.db;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * The JPA persistence layer. createDAOiface sets up the persistence unit "alletec" once; every
 * getDAO() then hands out a handle of its own with its own entity manager per transaction.
 */
public class DAO implements DAOiface {

	public enum JPA_IMPL {
		HIBERNATE, OBJECTDB
	}

	public enum DB {
		H2("org.h2.Driver", "org.hibernate.dialect.H2Dialect"),
		POSTGRESQL("org.postgresql.Driver", "org.hibernate.dialect.PostgreSQL10Dialect");

		private final String driver;
		private final String dialect;

		private DB(String driver, String dialect) {
			this.driver = driver;
			this.dialect = dialect;
		}
	}

	/**
	 * What happens to the schema at start: CREATE drops and creates it, UPDATE adds what is
	 * missing, VALIDATE only checks it, NONE leaves it alone.
	 */
	public enum DDL_STRATEGY {
		CREATE("create"), UPDATE("update"), VALIDATE("validate"), NONE("none");

		private final String action;

		private DDL_STRATEGY(String action) {
			this.action = action;
		}
	}

	/**
	 * How the persistence configuration is made: PARAMETERS builds it from the database
	 * parameters.
	 */
	public enum PERSISTENCE_CFG_CREATE_STRATEGY {
		PARAMETERS
	}

	/**
	 * Work done in a transaction; dao.getEntityManager() is its entity manager.
	 */
	public interface Work<T> {
		public T doWork(DAO dao) throws Exception;
	}

	private static DAO factory;
	private static String persistenceLayer;
	private static String database;

	private final EntityManagerFactory emf;
	private final boolean root;
	private EntityManager em;

	private DAO(EntityManagerFactory emf, boolean root) {
		this.emf = emf;
		this.root = root;
	}

	public static DAOiface createDAOiface(DAOiface.PERSISTENCE_LAYER layer, JPA_IMPL jpaImpl, DB db, DDL_STRATEGY ddl, String url, String user,
			String password, PERSISTENCE_CFG_CREATE_STRATEGY cfgStrategy, Object reserved) throws Exception {
		if (layer != DAOiface.PERSISTENCE_LAYER.JPA) {
			throw new Exception("DAO.createDAOiface(): unsupported persistence layer " + layer);
		}
		Map<String, Object> props = new HashMap<>();
		if (jpaImpl == JPA_IMPL.OBJECTDB) {
			props.put("javax.persistence.provider", "com.objectdb.jpa.Provider");
		}
		props.put("javax.persistence.jdbc.url", url);
		props.put("javax.persistence.jdbc.user", user);
		props.put("javax.persistence.jdbc.password", password);
		if (db != null) {
			props.put("javax.persistence.jdbc.driver", db.driver);
			props.put("hibernate.dialect", db.dialect);
		}
		props.put("hibernate.hbm2ddl.auto", ddl.action);
		// attribute names such as group, value or index are SQL keywords in some databases
		props.put("hibernate.globally_quoted_identifiers", "true");
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("alletec", props);
		if (factory != null) {
			factory.emf.close();
		}
		factory = new DAO(emf, true);
		persistenceLayer = layer + " (" + jpaImpl + ")";
		database = String.valueOf(db);
		return factory;
	}

	/**
	 * A new handle on the persistence layer that createDAOiface set up.
	 */
	public static DAOiface getDAO() throws Exception {
		if (factory == null) {
			throw new Exception("DAO.getDAO(): the persistence layer is not initialized");
		}
		return new DAO(factory.emf, false);
	}

	public static String getPersistenceLayer() {
		return persistenceLayer;
	}

	public static String getDatabase() {
		return database;
	}

	/**
	 * Runs work inside the transaction of dao, or, for a null dao, in a transaction of its own
	 * that is committed, or rolled back when the work throws.
	 */
	public static <T> T execute(DAOiface dao, Work<T> work) throws Exception {
		if (dao != null) {
			return work.doWork((DAO) dao.getDAOiface());
		}
		DAO own = (DAO) getDAO();
		try {
			own.beginTransaction();
			return work.doWork(own);
		} catch (Exception e) {
			own.rollback();
			throw e;
		} finally {
			own.endTransaction();
		}
	}

	/**
	 * The entity manager of the open transaction.
	 */
	public EntityManager getEntityManager() {
		if (em == null) {
			throw new IllegalStateException("DAO: no transaction open");
		}
		return em;
	}

	@Override
	public void beginTransaction() throws Exception {
		if (em == null) {
			em = emf.createEntityManager();
		}
		if (!em.getTransaction().isActive()) {
			em.getTransaction().begin();
		}
	}

	@Override
	public void rollback() throws Exception {
		if (em != null) {
			try {
				if (em.getTransaction().isActive()) {
					em.getTransaction().rollback();
				}
			} finally {
				em.close();
				em = null;
			}
		}
	}

	@Override
	public void endTransaction() throws Exception {
		if (em != null) {
			try {
				if (em.getTransaction().isActive()) {
					if (em.getTransaction().getRollbackOnly()) {
						em.getTransaction().rollback();
					} else {
						em.getTransaction().commit();
					}
				}
			} finally {
				em.close();
				em = null;
			}
		}
	}

	@Override
	public void close() {
		if (em != null && em.isOpen()) {
			em.close();
		}
		em = null;
		if (root && emf.isOpen()) {
			emf.close();
			if (factory == this) {
				factory = null;
			}
		}
	}

	@Override
	public DAOiface getDAOiface() {
		return this;
	}
}
