package at.alletec.jslib;

import at.alletec.db.Base;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * A stored JavaScript library: a 7z archive holding classes/ (the Vaadin component of the
 * library, e.g. at/alletec/jslib/mathjax/MathJax.class) and the files its annotations name.
 */
@Entity
public class JSlibrary extends Base {

	private static final long serialVersionUID = 1L;

	public enum Fields {
		name
	}

	/** the simple name of the library's component class, e.g. "MathJax" */
	private String name;
	@Column(length = 100000000)
	private byte[] data;

	protected JSlibrary() {
	}

	public JSlibrary(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public byte[] getData() {
		return data;
	}
}
