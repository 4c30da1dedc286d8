package at.alletec.util;

import at.alletec.domain.Domain;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * Loads the classes that the installation of a domain stored
 * (&lt;FileStorage directory&gt;/classes/&lt;domain histId&gt;/&lt;package path&gt;/&lt;name&gt;.class);
 * every other class comes from the web application's class loader. The domain's stored classes
 * come first, so they link to each other.
 */
public class DBClassLoader extends SimpleClassLoader {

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

	/** The class file stored for the domain, or null. */
	@Override
	protected byte[] getBytes(String name) {
		File f = getClassFile(directory, name);
		try {
			return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** findClass gives the web application's class where the domain stored none. */
	@Override
	protected Class<?> notStored(String name) throws ClassNotFoundException {
		return getParent().loadClass(name);
	}
}
