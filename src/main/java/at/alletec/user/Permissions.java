/*
 * Keeps one group's rights on one domain as a bit mask: the constructor ORs in each Permission's
 * bit and getPermissions tests each bit back out. Saving or deleting an entry then calls
 * SecurityManager.removePermissions for its domain.
 */
package at.alletec.user;

import at.alletec.db.Base;
import at.alletec.db.DAOiface;
import at.alletec.domain.Domain;

import java.util.EnumSet;

import javax.persistence.Entity;

/**
 * The rights of one group on one domain.
 */
@Entity
public class Permissions extends Base {

	private static final long serialVersionUID = 1L;

	/**
	 * The attributes that Base.update may change.
	 */
	public enum Fields {
		permissionsMask
	}

	private int domain;
	private int groupId;
	private long permissionsMask;

	protected Permissions() {
	}

	private Permissions(Domain domain, Group group, EnumSet<Permission> perms) {
		this.domain = domain.getHistId();
		this.groupId = group.getHistId();
		// A null set leaves the mask 0, meaning no rights; READ and WRITE give 1 | 2 = 3.
		if (perms != null) {
			for (Permission p : perms) {
				permissionsMask |= p.getRight();
			}
		}
	}

	/**
	 * Rights that are not stored; null perms means none.
	 */
	public static Permissions createDummy(Domain domain, Group group, EnumSet<Permission> perms) {
		return new Permissions(domain, group, perms);
	}

	public static Permissions create(DAOiface dao, User actor, Domain domain, Group group, EnumSet<Permission> perms) throws Exception {
		Permissions p = save(dao, new Permissions(domain, group, perms));
		// Called only after save returns, so a failing save leaves SecurityManager untouched.
		SecurityManager.removePermissions(domain.getHistId());
		return p;
	}

	public static void delete(DAOiface dao, User actor, Permissions p) throws Exception {
		Base.delete(dao, p);
		SecurityManager.removePermissions(p.domain);
	}

	public EnumSet<Permission> getPermissions() {
		EnumSet<Permission> set = EnumSet.noneOf(Permission.class);
		for (Permission p : Permission.values()) {
			// Mask bits without a Permission constant are ignored; mask 3 yields READ and WRITE.
			if ((permissionsMask & p.getRight()) != 0) {
				set.add(p);
			}
		}
		return set;
	}

	public long getPermissionsMask() {
		return permissionsMask;
	}

	public int getGroup() {
		return groupId;
	}
}
