package at.alletec.db;

/**
 * Thrown when an object is locked by someone else; it carries that lock.
 */
public class LockException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Lock lock;

	public LockException(Lock lock) {
		super("locked by " + lock.getUser().getDisplayName());
		this.lock = lock;
	}

	public Lock getLock() {
		return lock;
	}
}
