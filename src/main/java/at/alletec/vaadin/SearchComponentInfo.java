package at.alletec.vaadin;

import at.alletec.ci.CI;
import at.alletec.util.SharedComponents;

import java.util.HashSet;

/**
 * The search of a domain; a domain class may subclass it.
 */
public class SearchComponentInfo {

	private static final String TODO = "Not implemented yet: issue \"Sample domain and the domain view: tree, tabs, templates, search, navigation\"";

	public SearchComponentInfo(SharedComponents share) {
		throw new UnsupportedOperationException(TODO);
	}

	public HashSet<CI> searchCI(String search) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}
}
