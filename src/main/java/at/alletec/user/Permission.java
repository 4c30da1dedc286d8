package at.alletec.user;

import java.util.EnumSet;

/**
 * A right on a domain; its bit is OR-ed into a Permissions mask.
 */
public enum Permission {
	READ(1L), WRITE(2L);

	private final long right;

	private Permission(long right) {
		this.right = right;
	}

	public long getRight() {
		return right;
	}

	/**
	 * All rights, always in the same order.
	 */
	public static Permission[] getAvailablePermissions() {
		return values();
	}

	public static EnumSet<Permission> getGuestPermissions() {
		return EnumSet.of(READ);
	}

	public static EnumSet<Permission> getAdminPermissions() {
		return EnumSet.allOf(Permission.class);
	}
}
