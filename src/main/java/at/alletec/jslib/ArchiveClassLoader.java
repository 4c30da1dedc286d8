package at.alletec.jslib;

import at.alletec.db.DAOiface;

/**
 * Loads the classes of a stored JavaScript library archive.
 */
public class ArchiveClassLoader extends ClassLoader {

	private static final String TODO = "Not implemented yet: issue \"Administration: users, groups, rights, categories, domains, JS libraries, settings\"";

	public ArchiveClassLoader(DAOiface dao, String libraryName, ClassLoader parent) {
		super(parent);
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		throw new UnsupportedOperationException(TODO);
	}
}
