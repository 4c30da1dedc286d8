/*
 * Packs the compiled MathJax component class and a connector script holding the word connector
 * into an in-memory 7z library. It uploads that library through the JS library management window
 * and checks that ArchiveClassLoader loads the class, can instantiate it as a JavaScript
 * component, and serves the script that sits beside it. After the library's row is selected and
 * deleted, loading the class has to fail with ClassNotFoundException.
 */
package at.alletec.vaadin;

import static at.alletec.vaadin.WindowFinder.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.alletec.TestSupport;
import at.alletec.ci.MimeType;
import at.alletec.jslib.ArchiveClassLoader;

import com.vaadin.ui.AbstractJavaScriptComponent;
import com.vaadin.ui.Table;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Test;

public class JSlibraryComponentTest {

	/**
	 * Binary name of the component class, used both to find its .class resource for the archive
	 * and to load it back by name.
	 */
	private static final String CLASS = "at.alletec.jslib.mathjax.MathJax";

	/**
	 * Writes the archive to a temp file, reads it back and deletes the file, so the upload below
	 * gets plain bytes.
	 */
	private static byte[] library() throws Exception {
		File f = File.createTempFile("MathJax", ".7z");
		// The leading slash makes the lookup absolute from the classpath root, e.g.
		// /at/alletec/jslib/mathjax/MathJax.class.
		try (SevenZOutputFile out = new SevenZOutputFile(f); InputStream in = JSlibraryComponentTest.class.getResourceAsStream("/"
				+ CLASS.replace('.', '/') + ".class")) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			// Each row is {entry name, bytes}; both entries share the package path under classes/,
			// so the script sits next to the class.
			for (Object[] e : new Object[][] { { "classes/at/alletec/jslib/mathjax/MathJax.class", b.toByteArray() }, {
					"classes/at/alletec/jslib/mathjax/mathjax_connector.js", "connector".getBytes(StandardCharsets.UTF_8) } }) {
				SevenZArchiveEntry entry = new SevenZArchiveEntry();
				entry.setName((String) e[0]);
				out.putArchiveEntry(entry);
				out.write((byte[]) e[1]);
				out.closeArchiveEntry();
			}
		}
		// Read only after the try block has closed the SevenZOutputFile, because the 7z header is
		// written on close and the file is incomplete before.
		byte[] data = Files.readAllBytes(f.toPath());
		f.delete();
		return data;
	}

	/**
	 * An uploaded library is stored under its component's name; ArchiveClassLoader builds the
	 * component from it and serves its JavaScript relative to the class, as Vaadin asks for it.
	 * Deleted, it can no longer be loaded.
	 */
	@Test
	public void uploadedLibraryLoadsUntilDeleted() throws Exception {
		TreeDBui ui = TestSupport.openUI("en_GB");
		WindowManager.setUser(TestSupport.admin());
		JSlibraryComponent jsc = new JSlibraryComponent(ui.getWindowManager());
		jsc.openWindow();
		jsc.setUploadMemoryData(null, library(), MimeType._7Z);

		// A new loader for the library stored as MathJax, so nothing is served from an earlier
		// loader's cache.
		Class<?> c = new ArchiveClassLoader(null, "MathJax", null).findClass(CLASS);
		assertTrue(c.getClassLoader() instanceof ArchiveClassLoader);
		assertTrue(c.getDeclaredConstructor(String.class, String.class).newInstance("mjax0", "x") instanceof AbstractJavaScriptComponent);
		// A relative resource name resolves against the class's package, so this finds
		// classes/at/alletec/jslib/mathjax/mathjax_connector.js in the archive.
		try (InputStream in = c.getResourceAsStream("mathjax_connector.js")) {
			assertEquals("connector", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		Table t = find(window(ui.getWindowManager().getUItext("jsLibManagement")), Table.class, null);
		// deleteData acts on the table selection, so the row whose name column is MathJax is
		// selected first; if several match, the last one stays selected.
		for (Object id : t.getItemIds())
			if ("MathJax".equals(t.getContainerProperty(id, ui.getWindowManager().getUItext("name")).getValue()))
				t.setValue(Collections.singleton(id));
		jsc.deleteData();
		// fail() is reached only if the class still loads after deletion.
		try {
			new ArchiveClassLoader(null, "MathJax", null).findClass(CLASS);
			fail();
		} catch (ClassNotFoundException e) {
			// the tab then shows "Unable to load the MathJax library"
		}
	}
}
