package at.alletec.db;

import at.alletec.user.User;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The event log: who did what and when.
 */
@Entity
public class Event extends Base {

	private static final long serialVersionUID = 1L;

	public enum EventType {
		USER_LOGIN, USER_LOGOUT
	}

	/** the user's histId, 0 for a guest */
	private int userId;
	@Enumerated(EnumType.STRING)
	private EventType type;
	@Temporal(TemporalType.TIMESTAMP)
	private Date date;

	protected Event() {
	}

	/**
	 * Stores an event of the user (null for a guest); a failure is only printed, the event log
	 * never stops the action it records.
	 */
	public static void logMessage(User user, EventType type) {
		Event e = new Event();
		e.userId = user == null ? 0 : user.getHistId();
		e.type = type;
		e.date = new Date();
		try {
			save(null, e);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
