package at.alletec.db;

/**
 * Runs doWork in a transaction of its own as soon as it is constructed: committed when doWork
 * returns, rolled back and rethrown when it throws.
 */
public abstract class DAOtransaction {

	public DAOtransaction() throws Exception {
		DAOiface dao = DAO.getDAO();
		try {
			dao.beginTransaction();
			doWork(dao);
		} catch (Exception e) {
			dao.rollback();
			throw e;
		} finally {
			dao.endTransaction();
		}
	}

	public abstract void doWork(DAOiface dao) throws Exception;
}
