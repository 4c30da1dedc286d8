package at.alletec.util;

/**
 * The parts of a URI fragment "!internalId:::domain:::ci:::text" (see
 * SharedComponents.getUIfragment).
 */
public class URIfragment {

	private final int internalId;
	private final int domain;
	private final int ci;
	private final String text;

	public URIfragment(int internalId, int domain, int ci, String text) {
		this.internalId = internalId;
		this.domain = domain;
		this.ci = ci;
		this.text = text;
	}

	/** The id of the open domain component; -1 means none. */
	public int getInternalId() {
		return internalId;
	}

	/** The domain's histId. */
	public int getDomain() {
		return domain;
	}

	/** The CI's histId. */
	public int getCI() {
		return ci;
	}

	public String getText() {
		return text;
	}
}
