package at.alletec.user;

import at.alletec.db.Base;
import at.alletec.db.DAO;
import at.alletec.db.DAOiface;
import at.alletec.db.SearchCriteria;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;

/**
 * A user who can log in: a unique login name, the name shown, a salted password hash and the
 * histIds of the user's groups (the built-in ADMIN group -1 makes an administrator).
 */
@Entity
public class User extends Base {

	private static final long serialVersionUID = 1L;

	/**
	 * The attributes that Base.update may change.
	 */
	public enum Fields {
		name, displayName, image
	}

	@Column(unique = true)
	private String name;
	private String displayName;
	private String password;
	private int image;
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "USER_GROUP", joinColumns = @JoinColumn(name = "userId"))
	@Column(name = "groupId")
	private Set<Integer> groups = new HashSet<>();

	protected User() {
	}

	public User(String name, String displayName, String password, Set<Integer> groups) throws Exception {
		this.name = name;
		this.displayName = displayName;
		this.groups.addAll(groups);
		setPassword(password);
	}

	/**
	 * The user with that login name, or null.
	 */
	public static User load(DAOiface dao, String name) throws Exception {
		return find(dao, User.class, new SearchCriteria(Fields.name, name));
	}

	/**
	 * Whether the user, as now stored, belongs to the ADMIN group; false for a guest (null).
	 */
	public static boolean isAdmin(DAOiface dao, User user) throws Exception {
		if (user == null) {
			return false;
		}
		User stored = DAO.execute(dao, new DAO.Work<User>() {
			@Override
			public User doWork(DAO d) throws Exception {
				return d.getEntityManager().find(User.class, user.histId);
			}
		});
		return stored != null && stored.groups.contains(Group.getAdmin().getHistId());
	}

	public void setPassword(String password) throws Exception {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		this.password = Base64.getEncoder().encodeToString(salt) + ":" + hash(password, salt);
	}

	public boolean checkPassword(String password) throws Exception {
		if (password == null || this.password == null) {
			return false;
		}
		String[] part = this.password.split(":");
		byte[] expected = part[1].getBytes("UTF-8");
		byte[] actual = hash(password, Base64.getDecoder().decode(part[0])).getBytes("UTF-8");
		return MessageDigest.isEqual(expected, actual);
	}

	private static String hash(String password, byte[] salt) throws Exception {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
		return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * The histIds of the user's groups; changed in place and stored with Base.save.
	 */
	public Set<Integer> getGroups() {
		return groups;
	}

	public int getImage() {
		return image;
	}
}
