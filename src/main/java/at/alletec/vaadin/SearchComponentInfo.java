package at.alletec.vaadin;

import at.alletec.ci.CI;
import at.alletec.util.SharedComponents;

import java.util.HashSet;

/**
 * The search of a domain; a domain class may subclass it.
 */
public class SearchComponentInfo {

	private final SharedComponents share;

	public SearchComponentInfo(SharedComponents share) {
		this.share = share;
	}

	/**
	 * The CIs of the domain whose names contain the text, ignoring case.
	 */
	public HashSet<CI> searchCI(String search) throws Exception {
		String s = search == null ? "" : search.toLowerCase();
		HashSet<CI> result = new HashSet<CI>();
		for (CI ci : share.getDomain().getCIs()) {
			if (ci.getName().toLowerCase().contains(s)) {
				result.add(ci);
			}
		}
		return result;
	}
}
