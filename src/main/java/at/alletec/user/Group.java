package at.alletec.user;

import at.alletec.db.Base;
import at.alletec.db.DAO;
import at.alletec.db.DAOiface;

import java.util.List;

import javax.persistence.Entity;

/**
 * A user group. The built-in groups ADMIN (-1) and GUEST (-2) are not stored; their descriptions
 * are UI text ids. A user that is not logged in has the rights of GUEST.
 */
@Entity
public class Group extends Base {

	private static final long serialVersionUID = 1L;

	/**
	 * The attributes that Base.update may change.
	 */
	public enum Fields {
		name, description
	}

	private static final Group ADMIN = new Group(-1, "ADMIN", "adminGroupDescription");
	private static final Group GUEST = new Group(-2, "GUEST", "guestGroupDescription");

	private String name;
	private String description;

	protected Group() {
	}

	public Group(String name, String description) {
		this.name = name;
		this.description = description;
	}

	private Group(int histId, String name, String description) {
		this(name, description);
		this.histId = histId;
	}

	/**
	 * The stored group, or null.
	 */
	public static Group load(DAOiface dao, int histId) throws Exception {
		return DAO.execute(dao, new DAO.Work<Group>() {
			@Override
			public Group doWork(DAO d) throws Exception {
				return d.getEntityManager().find(Group.class, histId);
			}
		});
	}

	public static Group getBuildInGroup(int histId) throws Exception {
		if (histId == ADMIN.histId) {
			return ADMIN;
		}
		if (histId == GUEST.histId) {
			return GUEST;
		}
		throw new Exception("Group: no built-in group " + histId);
	}

	public static void addBuildInGroups(List<Base> groups) throws Exception {
		groups.add(ADMIN);
		groups.add(GUEST);
	}

	public static Group getAdmin() {
		return ADMIN;
	}

	public static Group getGuest() {
		return GUEST;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
