package at.alletec.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * The server's file storage: one directory for uploads in progress (subfolder "tmp") and for the
 * data stored with the domains (e.g. their classes, see DBClassLoader).
 */
public class FileStorage {

	private static FileStorage instance;

	private final File directory;

	private FileStorage(File directory) {
		this.directory = directory;
	}

	/**
	 * With useDir true, dir is the storage directory; with false, a directory "alletec" under
	 * java.io.tmpdir is used and dir is ignored. The directory is created when missing.
	 */
	public static synchronized void init(String dir, boolean useDir) throws IOException {
		File d;
		if (useDir) {
			if (dir == null || dir.trim().isEmpty())
				throw new IllegalArgumentException("FileStorage: no directory given");
			d = new File(dir.trim());
		} else {
			d = new File(System.getProperty("java.io.tmpdir"), "alletec");
		}
		Files.createDirectories(d.toPath());
		instance = new FileStorage(d.getAbsoluteFile());
	}

	/**
	 * The configured storage; the default one under java.io.tmpdir when init was not called.
	 */
	public static synchronized FileStorage getInstance() {
		if (instance == null) {
			try {
				init(null, false);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return instance;
	}

	public File getDirectory() {
		return directory;
	}

	/**
	 * A new empty file in the "tmp" subfolder of the storage.
	 */
	public File createTempFile(String prefix, String suffix) throws IOException {
		File tmp = new File(directory, "tmp");
		Files.createDirectories(tmp.toPath());
		return File.createTempFile(prefix, suffix, tmp);
	}
}
