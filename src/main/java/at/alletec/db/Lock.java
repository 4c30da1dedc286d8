/*
 * Records who holds a lock, at which level, on which domain and from which UI, stamped when built;
 * LockException reads getUser() for its message, so such a lock needs a user.
 */
package at.alletec.db;

import at.alletec.domain.Domain;
import at.alletec.user.User;

import java.util.Date;

/**
 * A lock of a user on a domain, taken at construction time.
 */
public class Lock {

	public enum LockLevel {
		READ, WRITE
	}

	private final User user;
	private final LockLevel level;
	private final Domain domain;
	private final LockingIface ui;
	private final Date lockDate = new Date();

	public Lock(User user, LockLevel level, Domain domain, LockingIface ui) {
		this.user = user;
		this.level = level;
		this.domain = domain;
		this.ui = ui;
	}

	public Date getLockDate() {
		return lockDate;
	}

	/**
	 * This is DOMAIN whatever domain is stored.
	 */
	public ClassID getClassID() {
		return ClassID.DOMAIN;
	}

	public User getUser() {
		return user;
	}
}
