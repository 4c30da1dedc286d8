package at.alletec.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/**
 * Reads files out of 7z archives.
 */
public class SevenZip {

	/**
	 * Extracts the wanted files into memory, keyed by their path in the archive. A wanted entry
	 * ending in "/" selects every file below that folder; wanted files that are not in the
	 * archive give no key.
	 */
	public static HashMap<String, byte[]> exctact(File archive, String[] wanted) throws Exception {
		HashMap<String, byte[]> result = new HashMap<>();
		try (SevenZFile sz = SevenZFile.builder().setFile(archive).get()) {
			SevenZArchiveEntry entry;
			byte[] buf = new byte[8192];
			while ((entry = sz.getNextEntry()) != null) {
				if (entry.isDirectory())
					continue;
				String name = entry.getName().replace('\\', '/');
				if (!isWanted(name, wanted))
					continue;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int n;
				while ((n = sz.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				result.put(name, out.toByteArray());
			}
		}
		return result;
	}

	private static boolean isWanted(String name, String[] wanted) {
		for (String w : wanted) {
			if (w.endsWith("/") ? name.startsWith(w) : name.equals(w))
				return true;
		}
		return false;
	}
}
