package at.alletec.util;

import at.alletec.domain.Domain;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * Loads the classes that the installation of a domain stored
 * (&lt;FileStorage directory&gt;/classes/&lt;domain histId&gt;/&lt;package path&gt;/&lt;name&gt;.class);
 * every other class comes from the web application's class loader.
 */
public class DBClassLoader extends ClassLoader {

	private final File directory;

	public DBClassLoader(Domain domain) {
		super(DBClassLoader.class.getClassLoader());
		this.directory = getDirectory(domain);
	}

	private static File getDirectory(Domain domain) {
		File classes = new File(FileStorage.getInstance().getDirectory(), "classes");
		return new File(classes, Integer.toString(domain.getHistId()));
	}

	private static File getClassFile(File dir, String binaryName) {
		return new File(dir, binaryName.replace('.', '/') + ".class");
	}

	/**
	 * Stores the class files of a domain, keyed by binary class name, where its loaders find
	 * them.
	 */
	public static void storeClasses(Domain domain, Map<String, byte[]> classes) throws IOException {
		File dir = getDirectory(domain);
		for (Map.Entry<String, byte[]> e : classes.entrySet()) {
			File f = getClassFile(dir, e.getKey());
			Files.createDirectories(f.getParentFile().toPath());
			Files.write(f.toPath(), e.getValue());
		}
	}

	/**
	 * A class stored for the domain (defined once by this loader), else the class of the web
	 * application's class loader.
	 */
	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c != null)
				return c;
			File f = getClassFile(directory, name);
			if (!f.isFile())
				return getParent().loadClass(name);
			try {
				byte[] b = Files.readAllBytes(f.toPath());
				return defineClass(name, b, 0, b.length);
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
		}
	}

	/**
	 * The domain's stored classes come first, so they link to each other.
	 */
	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class<?> c = findClass(name);
		if (resolve)
			resolveClass(c);
		return c;
	}
}
