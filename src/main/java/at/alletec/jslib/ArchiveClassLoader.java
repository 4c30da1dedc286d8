package at.alletec.jslib;

import at.alletec.db.Base;
import at.alletec.db.DAOiface;
import at.alletec.db.SearchCriteria;
import at.alletec.util.SevenZip;
import at.alletec.util.SimpleClassLoader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the classes of a stored JavaScript library archive (JSlibrary) from its classes/ folder
 * and serves its other files as resources, so that Vaadin finds the @JavaScript and
 * {@literal @}StyleSheet files named relative to the component class. A resource is looked up as
 * classes/&lt;name&gt;, then as &lt;name&gt; in the archive.
 */
public class ArchiveClassLoader extends SimpleClassLoader {

	private final HashMap<String, byte[]> files;

	/**
	 * @param parent the parent loader; null means the web application's class loader
	 */
	public ArchiveClassLoader(DAOiface dao, String libraryName, ClassLoader parent) throws Exception {
		super(parent == null ? ArchiveClassLoader.class.getClassLoader() : parent);
		List<Base> list = Base.loadEntities(dao, JSlibrary.class, new SearchCriteria(JSlibrary.Fields.name, libraryName), false);
		files = list.isEmpty() ? new HashMap<>() : SevenZip.exctact(((JSlibrary) list.get(0)).getData(), null);
	}

	private byte[] file(String name) {
		byte[] b = files.get("classes/" + name);
		return b != null ? b : files.get(name);
	}

	/**
	 * The class file classes/&lt;package path&gt;/&lt;name&gt;.class of the archive.
	 */
	@Override
	protected byte[] getBytes(String name) {
		return files.get("classes/" + name.replace('.', '/') + ".class");
	}

	@Override
	protected URL findResource(String name) {
		final byte[] b = file(name);
		if (b == null)
			return null;
		try {
			return new URL("jslib", null, -1, "/" + name, new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) {
					return new URLConnection(u) {
						@Override
						public void connect() {
						}

						@Override
						public InputStream getInputStream() {
							return new ByteArrayInputStream(b);
						}
					};
				}
			});
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * The archive's file first, so that a library's files are served even where the parent has
	 * one of the same name.
	 */
	@Override
	public InputStream getResourceAsStream(String name) {
		byte[] b = file(name);
		return b != null ? new ByteArrayInputStream(b) : super.getResourceAsStream(name);
	}
}
