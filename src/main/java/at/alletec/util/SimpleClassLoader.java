package at.alletec.util;

import java.util.HashMap;

/**
 * Defines classes from bytecode held in memory (e.g. the classes of an uploaded archive), on top
 * of the web application's class loader. Classes put here are preferred to classes of the same
 * name on the parent's path, so that they link to each other. Subclasses may look the bytecode
 * up elsewhere (getBytes).
 */
public class SimpleClassLoader extends ClassLoader {

	private final HashMap<String, byte[]> classes = new HashMap<>();

	public SimpleClassLoader() {
		this(SimpleClassLoader.class.getClassLoader());
	}

	protected SimpleClassLoader(ClassLoader parent) {
		super(parent);
	}

	/**
	 * @param binaryName e.g. "at.example.Install$1"
	 */
	public void putClass(String binaryName, byte[] bytecode) {
		synchronized (classes) {
			classes.put(binaryName, bytecode);
		}
	}

	/** The bytecode of the class, or null where none is stored. */
	protected byte[] getBytes(String name) {
		synchronized (classes) {
			return classes.get(name);
		}
	}

	/**
	 * The class defined from the stored bytes (defined on the first call, the same class
	 * afterwards).
	 */
	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c != null)
				return c;
			byte[] b = getBytes(name);
			if (b == null)
				return notStored(name);
			return defineClass(name, b, 0, b.length);
		}
	}

	/** findClass of a class with no stored bytecode. */
	protected Class<?> notStored(String name) throws ClassNotFoundException {
		throw new ClassNotFoundException(name);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (getBytes(name) == null)
			return super.loadClass(name, resolve);
		Class<?> c = findClass(name);
		if (resolve)
			resolveClass(c);
		return c;
	}
}
