/*
 * Builds a 7z archive from the sample domain's info.xml, icon.png and compiled test classes, then
 * drives the domain installation window as an admin would: it hands over the archive, enters a
 * database name, picks a freshly saved category and clicks install. The installation runs on a
 * thread of its own, so the test releases the Vaadin session lock, waits for that thread and takes
 * the lock back before checking. The checks cover these points: the domain loads and shows in the
 * domain management table, and the null user may read but only the admin may write. The domain
 * also belongs to the category, its classes and interfaces come from a DBClassLoader, and the menu
 * lists the category with one entry.
 */
package at.alletec.vaadin;

import static at.alletec.vaadin.WindowFinder.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.alletec.TestSupport;
import at.alletec.ci.MimeType;
import at.alletec.db.Base;
import at.alletec.db.SearchCriteria;
import at.alletec.domain.DBcategory;
import at.alletec.domain.DBcategoryMembership;
import at.alletec.domain.Domain;
import at.alletec.user.SecurityManager;
import at.alletec.util.DBClassLoader;
import at.alletec.vaadin.test.TestAlleTecInstallation;

import com.vaadin.ui.Button;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Test;

public class InstallDomainComponentTest {

	/**
	 * The sample archive as the README packs it: info.xml, icon.png and classes/ of the sample
	 * domain's package.
	 */
	static File sampleArchive() throws Exception {
		// createTempFile gives a fresh unique name, so runs never overwrite one another's archive.
		File archive = File.createTempFile("TestAlleTec", ".7z");
		// Resolves the root the test classes were loaded from; Files.list is called on it below,
		// so it has to be a directory, not a jar.
		Path classes = Paths.get(TestAlleTecInstallation.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<Path> files = new ArrayList<>();
		// Only the direct contents of at/alletec/vaadin/test are taken, not subfolders; the stream
		// is closed because Files.list holds an open directory handle.
		try (java.util.stream.Stream<Path> s = Files.list(classes.resolve("at/alletec/vaadin/test"))) {
			s.forEach(files::add);
		}
		try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
			// These two files are read relative to the working directory, so the test has to run
			// from the project root.
			add(out, "info.xml", Files.readAllBytes(Paths.get("domains/TestAlleTec/info.xml")));
			add(out, "icon.png", Files.readAllBytes(Paths.get("domains/TestAlleTec/icon.png")));
			// A class file at <root>/at/alletec/vaadin/test/X.class becomes the entry
			// classes/at/alletec/vaadin/test/X.class; the backslash replacement keeps entry names
			// slash-separated on Windows too.
			for (Path p : files)
				add(out, "classes/" + classes.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
		}
		return archive;
	}

	/**
	 * Each entry has to be opened, written and closed in this order before the next one starts, or
	 * the archive's entry sizes come out wrong.
	 */
	private static void add(SevenZOutputFile out, String name, byte[] data) throws Exception {
		SevenZArchiveEntry e = new SevenZArchiveEntry();
		e.setName(name);
		out.putArchiveEntry(e);
		out.write(data);
		out.closeArchiveEntry();
	}

	@Test
	public void sampleArchiveInstallsAndOpens() throws Exception {
		TreeDBui ui = TestSupport.openUI("en_GB");
		WindowManager.setUser(TestSupport.admin());
		WindowManager wm = ui.getWindowManager();
		// The nanoTime suffix keeps the database and category names unique across runs against the
		// same store.
		String name = "Installed" + System.nanoTime();
		// Saved before the window opens, because the category has to be among the rows of the
		// window's category table to be selected below.
		DBcategory cat = Base.save(null, new DBcategory("Cat" + name, 0, 0, 0, 50));

		DomainManagementComponent dmc = new DomainManagementComponent(wm);
		// The management window is opened first because the install component gets it as its
		// parent, and its table is checked for the new domain at the end.
		dmc.openWindow();
		InstallDomainComponent idc = new InstallDomainComponent(wm, dmc);
		idc.show();
		// The window is looked up by its localized caption, which matches only while the UI runs
		// in en_GB.
		Window win = window(wm.getUItext("domainInstallation"));
		// the upload window hands over the archive so
		idc.setUploadFileData(null, sampleArchive(), MimeType._7Z);
		find(win, TextField.class, wm.getUItext("databaseName")).setValue(name);
		((Table) find(win, c -> c instanceof Table && ((Table) c).containsId(cat))).select(cat);
		find(win, Button.class, wm.getUItext("install")).click();
		// the installation thread gets the session between requests, as in a browser
		ui.getSession().unlock();
		// Every live thread whose class is nested in InstallDomainComponent (name prefix ending in
		// "$") is joined for at most 120 s; if none is running yet or any more, nothing is waited
		// for.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(InstallDomainComponent.class.getName() + "$"))
				t.join(120000);
		// The lock is taken back before any further component access, as the UI code expects a
		// locked session.
		ui.getSession().lock();

		Domain d = Domain.load(name);
		assertNotNull(d);
		// The management table has to hold a row keyed by the new domain's hist id, which shows
		// the installation refreshed it.
		assertNotNull(find(window(wm.getUItext("domainManagement")), c -> c instanceof Table && ((Table) c).containsId(d.getHistId())));
		assertTrue(SecurityManager.hasReadRight(null, d, null));
		assertFalse("guest gets the guest rights", SecurityManager.hasWriteRight(null, d, null));
		assertTrue(SecurityManager.hasWriteRight(null, d, TestSupport.admin()));
		// Memberships are filtered by the new category's id; exactly one has to exist, and it must
		// point at the installed domain.
		List<Base> members = Base.loadEntities(null, DBcategoryMembership.class, new SearchCriteria(DBcategoryMembership.Fields.dbCategory,
				cat.getHistId()), null);
		assertEquals(1, members.size());
		assertEquals(d.getHistId(), ((DBcategoryMembership) members.get(0)).getDomain());
		// A fresh DBClassLoader for the domain has to define the interface class itself rather
		// than hand it to the application class loader.
		assertTrue(new DBClassLoader(d).findClass(d.getTeeDBifaceClass()).getClassLoader() instanceof DBClassLoader);
		// the servlets serve the new domain's interfaces without a restart
		assertTrue(Domain.get(d.getHistId()).getRESTiface().getClass().getClassLoader() instanceof DBClassLoader);
		assertTrue(Domain.get(d.getHistId()).getHTTPiface().getClass().getClassLoader() instanceof DBClassLoader);
		// the catalog menu was rebuilt with the new category holding the domain
		MenuBar.MenuItem item = menuItem(wm.getMenuBar().getItems(), cat.getName());
		assertNotNull(item);
		// The one child is the single domain that belongs to the new category.
		assertEquals(1, item.getChildren().size());
	}
}
