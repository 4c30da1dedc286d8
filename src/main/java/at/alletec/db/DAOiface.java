package at.alletec.db;

/**
 * A persistence handle. A transaction runs from beginTransaction() to endTransaction(), which
 * commits; rollback() undoes the work and releases the handle, and a later endTransaction() is
 * then harmless. Methods that take a DAOiface accept null and then run in a transaction of their
 * own.
 */
public interface DAOiface {

	public enum PERSISTENCE_LAYER {
		JPA
	}

	public void beginTransaction() throws Exception;

	public void rollback() throws Exception;

	public void endTransaction() throws Exception;

	/**
	 * Shuts the persistence layer down (for the handle made by DAO.createDAOiface) or releases
	 * this handle.
	 */
	public void close();

	public DAOiface getDAOiface();
}
