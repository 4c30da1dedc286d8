package at.alletec.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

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
		return exctact(SevenZFile.builder().setFile(archive), wanted);
	}

	/** The same for an archive held in memory; null wanted means every file. */
	public static HashMap<String, byte[]> exctact(byte[] archive, String[] wanted) throws IOException {
		return exctact(SevenZFile.builder().setSeekableByteChannel(new SeekableInMemoryByteChannel(archive)), wanted);
	}

	private static HashMap<String, byte[]> exctact(SevenZFile.Builder archive, String[] wanted) throws IOException {
		HashMap<String, byte[]> result = new HashMap<>();
		try (SevenZFile sz = archive.get()) {
			SevenZArchiveEntry entry;
			byte[] buf = new byte[8192];
			while ((entry = sz.getNextEntry()) != null) {
				if (entry.isDirectory())
					continue;
				String name = entry.getName().replace('\\', '/');
				if (wanted != null && !isWanted(name, wanted))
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
