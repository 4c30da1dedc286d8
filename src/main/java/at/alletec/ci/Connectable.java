package at.alletec.ci;

import java.util.HashSet;

/**
 * A node of the domain tree: a CI or a tree item of the view.
 */
public interface Connectable {

	public enum TYPE {
		CI, DUMMY
	}

	public HashSet<Connectable> getChildren();

	public HashSet<Connectable> getParents();

	public String getCanonicalName();

	public Connectable.TYPE getConnectionType();

	public int getId();

	public int getIcon();
}
