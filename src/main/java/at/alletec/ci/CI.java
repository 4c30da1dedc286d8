package at.alletec.ci;

import at.alletec.db.Base;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Transient;

/**
 * A configuration item of a domain. It is connected to its parents by their histIds; the
 * in-memory graph of a loaded domain holds the parent and child objects.
 */
@Entity
public class CI extends Base implements Connectable {

	private static final long serialVersionUID = 1L;

	private int domain;
	private int ciType;
	private String name;
	private int icon;
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "CI_PARENT", joinColumns = @JoinColumn(name = "ci"))
	@Column(name = "parent")
	private Set<Integer> parentIds = new HashSet<>();

	@Transient
	private CItype ciTypeObj;
	@Transient
	private HashSet<Connectable> parents = new HashSet<>();
	@Transient
	private HashSet<Connectable> children = new HashSet<>();

	protected CI() {
	}

	public CI(int domain, CItype type, String name) {
		this.domain = domain;
		this.ciType = type.getHistId();
		this.ciTypeObj = type;
		this.name = name;
	}

	public int getDomain() {
		return domain;
	}

	public String getName() {
		return name;
	}

	public CItype getCItypeObj() {
		return ciTypeObj;
	}

	/**
	 * Called when the domain graph is built.
	 */
	public void setCItypeObj(CItype type) {
		this.ciTypeObj = type;
	}

	public int getCItype() {
		return ciType;
	}

	/**
	 * The histIds of the stored parent connections.
	 */
	public Set<Integer> getParentIds() {
		return parentIds;
	}

	@Override
	public HashSet<Connectable> getChildren() {
		return children;
	}

	@Override
	public HashSet<Connectable> getParents() {
		return parents;
	}

	@Override
	public String getCanonicalName() {
		return name;
	}

	@Override
	public Connectable.TYPE getConnectionType() {
		return Connectable.TYPE.CI;
	}

	@Override
	public int getId() {
		return histId;
	}

	/**
	 * The CI's own icon, else the icon of its type.
	 */
	@Override
	public int getIcon() {
		if (icon == 0 && ciTypeObj != null) {
			return ciTypeObj.getIcon();
		}
		return icon;
	}
}
