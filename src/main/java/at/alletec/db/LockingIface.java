package at.alletec.db;

/**
 * Marks the UI that holds a lock.
 */
public interface LockingIface {
}
