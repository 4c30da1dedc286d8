package at.alletec.user;

import at.alletec.db.Base;
import at.alletec.db.DAOiface;
import at.alletec.domain.Domain;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Decides a user's rights on a domain: the OR of the rights of the user's groups and of GUEST,
 * which is all a user that is not logged in (null) has. The rights of a domain are cached until
 * removePermissions.
 */
public class SecurityManager {

	private static final HashMap<Integer, List<Base>> cache = new HashMap<>();

	public static boolean hasReadRight(DAOiface dao, Domain domain, User user) throws Exception {
		return (getMask(dao, domain, user) & Permission.READ.getRight()) != 0;
	}

	public static boolean hasWriteRight(DAOiface dao, Domain domain, User user) throws Exception {
		return (getMask(dao, domain, user) & Permission.WRITE.getRight()) != 0;
	}

	/**
	 * Drops the cached rights of the domain after they were changed.
	 */
	public static void removePermissions(int domainHistId) throws Exception {
		synchronized (cache) {
			cache.remove(domainHistId);
		}
	}

	private static long getMask(DAOiface dao, Domain domain, User user) throws Exception {
		List<Base> list;
		synchronized (cache) {
			list = cache.get(domain.getHistId());
		}
		if (list == null) {
			list = Base.loadEntities(dao, Permissions.class, domain.getHistId(), null, null);
			synchronized (cache) {
				cache.put(domain.getHistId(), list);
			}
		}
		Set<Integer> groups = new HashSet<>();
		groups.add(Group.getGuest().getHistId());
		if (user != null) {
			groups.addAll(user.getGroups());
		}
		long mask = 0;
		for (Base b : list) {
			Permissions p = (Permissions) b;
			if (groups.contains(p.getGroup())) {
				mask |= p.getPermissionsMask();
			}
		}
		return mask;
	}
}
