/*
 * Checks servlet start-up and the desktop by restarting the servlet with changed init parameters
 * and opening new UIs. restart always starts from the default parameters, and tests that change
 * them restore the defaults in finally. Helpers fill the login window by field order, find the
 * catalog window by its UI-text caption, and search the menu bar recursively by item text. Further
 * tests cover the catalog with and without categories, the count of open windows per domain, the
 * confirm dialog, and a scan of the main sources for UI text IDs that every language must define.
 */
package at.alletec.vaadin;

import static at.alletec.vaadin.WindowFinder.find;
import static org.junit.Assert.*;

import at.alletec.TestSupport;
import at.alletec.db.Base;
import at.alletec.db.Event;
import at.alletec.domain.DBcategory;
import at.alletec.domain.DBcategoryMembership;
import at.alletec.domain.Domain;
import at.alletec.i18n.Locale;
import at.alletec.user.Group;
import at.alletec.user.Permission;
import at.alletec.user.Permissions;
import at.alletec.util.SharedComponents;
import at.alletec.util.text.TextGroup;

import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar.MenuItem;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.util.CurrentInstance;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The start of the servlet and the desktop: init outcomes, login and logout with rights, the
 * catalog and the UI texts.
 */
public class DesktopTest {

	private static void restart(String key, String value) throws Exception {
		Map<String, String> p = TestSupport.defaultParams();
		// A null key restarts with the defaults alone, as the finally blocks do.
		if (key != null)
			p.put(key, value);
		TestSupport.startServlet(p);
	}

	@Test
	public void initDBreportsEachMalformedDatabaseField() throws Exception {
		TestSupport.start();
		assertNull(TreeDBservlet.getException());
		// A complete JDBC part follows the four layer fields. Each bad row replaces one field with
		// "XX" and names the word the error must contain. The first row has too few fields, so its
		// error is about the number of fields.
		String url = "|jdbc:h2:mem:alletec;DB_CLOSE_DELAY=-1|sa|sa";
		String[][] bad = { { "JPA|HIBERNATE|H2", "number" }, { "XX|HIBERNATE|H2|UPDATE" + url, "PERSISTENCE_LAYER" },
				{ "JPA|XX|H2|UPDATE" + url, "JPA_IMPL" }, { "JPA|HIBERNATE|XX|UPDATE" + url, "DAO.DB" }, { "JPA|HIBERNATE|H2|XX" + url, "DDL_STRATEGY" } };
		try {
			for (String[] b : bad) {
				restart("database", b[0]);
				assertTrue(b[0], TreeDBservlet.getException().getMessage().contains(b[1]));
				UI ui = TestSupport.openUI("en_GB");
				// After a failed init, the UI content is a layout whose first component is a label
				// with the error, and no window manager exists.
				Label error = (Label) ((VerticalLayout) ui.getContent()).getComponent(0);
				assertTrue(error.getValue().contains(b[1]));
				assertNull(((TreeDBui) ui).getWindowManager());
			}
		} finally {
			// Restarting with the defaults gives later tests a working servlet. The check after
			// finally confirms that init now succeeds.
			restart(null, null);
		}
		assertNull(TreeDBservlet.getException());
	}

	@Test
	public void initialLoginWithLanguageChoice() throws Exception {
		TestSupport.admin();
		try {
			restart("initialLoginRequired", "true");
			TreeDBui ui = TestSupport.openUI("en_GB");
			// With initialLoginRequired, the UI has no content until login, and the login window
			// cannot be closed.
			assertNull(ui.getContent());
			Window login = ui.getWindows().iterator().next();
			assertFalse(login.isClosable());
			// The third field chooses "de", so after login the locale and the menu texts are
			// German.
			fill(login, "admin", "secret-admin", "de");
			assertFalse(ui.getWindows().contains(login));
			assertEquals(Locale.LANGUAGE.de, WindowManager.getLocale().getLanguage());
			assertEquals("Datenbanken", ui.getWindowManager().getMenuBar().getItems().get(0).getText());
		} finally {
			restart(null, null);
		}
	}

	@Test
	public void loginLogoutAndRights() throws Exception {
		Domain sample = TestSupport.sampleDomain();
		Domain priv = Base.save(null, new Domain("DeskPrivate" + System.nanoTime(), "en", null, null, null));
		Permissions perm = Permissions.create(null, TestSupport.admin(), priv, Group.getAdmin(), Permission.getAdminPermissions());
		try {
			TreeDBui ui = TestSupport.openUI("en_GB");
			CurrentInstance.setCurrent(ui);
			WindowManager wm = ui.getWindowManager();
			assertTrue(panel(ui, alias(sample, "en")).isEnabled());
			// The private domain carries admin-group permissions, so its panel stays disabled
			// until the admin logs in.
			assertFalse(panel(ui, priv.getName()).isEnabled());
			assertFalse(item(wm, "Administration").isVisible());
			item(wm, "Log in").getCommand().menuSelected(null);
			Window login = last(ui);
			// A wrong password leaves no user and keeps the login window open.
			fill(login, "admin", "wrong", null);
			assertNull(WindowManager.getUser());
			assertTrue(ui.getWindows().contains(login));
			fill(login, "admin", "secret-admin", null);
			assertFalse(ui.getWindows().contains(login));
			assertTrue(item(wm, "Administration").isVisible());
			assertTrue(panel(ui, priv.getName()).isEnabled());
			// Logging out must add exactly one Event.
			int events = Base.loadEntities(null, Event.class, null, false).size();
			item(wm, "Log out").getCommand().menuSelected(null);
			assertNull(WindowManager.getUser());
			assertEquals(events + 1, Base.loadEntities(null, Event.class, null, false).size());
		} finally {
			Permissions.delete(null, TestSupport.admin(), perm);
			Base.delete(null, priv);
		}
	}

	@Test
	public void catalogByCategoryAndMenuOpenClose() throws Exception {
		Domain sample = TestSupport.sampleDomain();
		DBcategory cat = Base.save(null, new DBcategory("DeskCat" + System.nanoTime(), 0, 0, 0, 1));
		DBcategoryMembership m = DBcategoryMembership.create(null, sample, TestSupport.admin(), cat, 1);
		try {
			TreeDBui ui = TestSupport.openUI("en_GB");
			WindowManager wm = ui.getWindowManager();
			// With a category present, the catalog's first component is an accordion with one tab
			// per category. Inside the tab, the first component shows the sample domain's alias.
			Accordion acc = (Accordion) catalog(ui).getComponent(0);
			VerticalLayout tab = (VerticalLayout) acc.getTab(findTab(acc, cat.getName())).getComponent();
			assertEquals(alias(sample, "en"), tab.getComponent(0).getCaption());
			assertNotNull(item(item(wm, cat.getName()), alias(sample, "en")));
			// The same menu item switches between closing and opening the catalog, and its text
			// changes with each state.
			MenuItem toggle = item(wm, "Close catalog");
			toggle.getCommand().menuSelected(toggle);
			assertEquals("Open catalog", toggle.getText());
			assertFalse(wm.isCatalogOpen());
			toggle.getCommand().menuSelected(toggle);
			assertEquals("Close catalog", toggle.getText());
			assertNotNull(catalog(ui));
		} finally {
			Base.delete(null, m);
			Base.delete(null, cat);
		}
	}

	@Test
	public void catalogFlatWithoutCategories() throws Exception {
		Domain sample = TestSupport.sampleDomain();
		// other tests' categories go: without categories the catalog is flat
		for (Class<? extends Base> c : List.of(DBcategoryMembership.class, DBcategory.class))
			for (Base b : Base.loadEntities(null, c, null, false))
				Base.delete(null, b);
		TreeDBui ui = TestSupport.openUI("de_AT");
		assertTrue(panel(ui, alias(sample, "de")).getParent() == catalog(ui));
		// With a German locale, the "Datenbank öffnen" menu lists the sample domain under its
		// German alias.
		assertNotNull(item(item(ui.getWindowManager(), "Datenbank öffnen"), alias(sample, "de")));
		// the flat catalog knows its domains for the fragment navigation
		ui.getWindowManager().selectByFragment("!-1:::" + sample.getHistId() + ":::0:::x");
		// The fragment parts, split by ":::", name a component ID, a domain ID, a CI ID and a
		// name. -1 names no component, so exactly one window of the domain opens.
		assertEquals(1, ui.getWindowManager().countOpenDomains(sample));
	}

	@Test
	public void textGroupsHoldEveryIdTheCodeAsks() throws Exception {
		// IDs the code uses without any call the pattern below can find.
		Set<String> ids = new TreeSet<>(List.of("hint", "warning", "confirm", "dragAndDropfFileUpload", "fileUpload"));
		// Group 1 is the first string argument of getUItext, formatUItext, group.get and
		// getGroup().get. Group 2 holds all string arguments after the first of createButton. For
		// example, createButton("x", "a", "b") gives `, "a", "b"`, and the split, trim and quote
		// removal below turn that into a and b.
		Pattern p = Pattern.compile("(?:getUItext|formatUItext|group\\.get|getGroup\\(\\)\\.get)\\(\\s*\"(\\w+)\"|createButton\\(\\s*\"\\w+\"((?:\\s*,\\s*\"\\w+\")+)");
		// The path is relative to the working directory, so the test must run from the project
		// root.
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".java"))::iterator) {
				Matcher m = p.matcher(new String(Files.readAllBytes(f), "UTF-8"));
				while (m.find())
					if (m.group(1) != null)
						ids.add(m.group(1));
					else
						for (String s : m.group(2).split(","))
							if (!s.isBlank())
								ids.add(s.trim().replace("\"", ""));
			}
		}
		for (Locale.LANGUAGE lang : Locale.LANGUAGE.values()) {
			TextGroup g = SharedData.getInstance().getGUI(new Locale(Locale.getPreferedLocale(lang)));
			List<String> missing = new ArrayList<>();
			// A text group returns an unknown ID unchanged, and that marks the ID as missing.
			for (String id : ids)
				if (g.get(id).equals(id))
					missing.add(id);
			assertEquals(lang.name(), Collections.emptyList(), missing);
			// supportedLang must list its languages as "name|code" pairs, en first and de second.
			assertTrue(g.get("supportedLang").matches("[^|,]+\\|en,[^|,]+\\|de"));
		}
	}

	@Test
	public void aClosedTabCountsOnceAgainstTheThreeWindowsOfADomain() throws Exception {
		Domain sample = TestSupport.sampleDomain();
		WindowManager wm = TestSupport.openUI("en_GB").getWindowManager();
		// Three windows of the sample domain are opened.
		for (int i = 0; i < 3; i++)
			wm.selectDB(sample, 0);
		DomainComponent dc = null;
		for (Window w : UI.getCurrent().getWindows())
			if (w.getContent() instanceof DomainComponent)
				dc = (DomainComponent) w.getContent();
		// The last DomainComponent found is moved into a tab, and that tab is then closed.
		wm.windowToTab(dc.getSharedComponents());
		wm.closeTab(wm.getTabSheet(), dc);
		// Closing the tab takes the count down to 2. After two more selects the count is 3, not 4.
		assertEquals(2, wm.countOpenDomains(sample));
		wm.selectDB(sample, 0);
		wm.selectDB(sample, 0);
		assertEquals(3, wm.countOpenDomains(sample));
		// a fragment that names the closed component selects an open window of its domain
		int alice = sample.getCI("Alice").getHistId();
		// A fragment that names the closed component opens no new window, so the count stays 3.
		wm.selectByFragment("!" + dc.getInternalId() + ":::" + sample.getHistId() + ":::" + alice + ":::Alice");
		assertEquals(3, wm.countOpenDomains(sample));
	}

	@Test
	public void confirmDialogRunsTheCallbackOnYesOnly() throws Exception {
		TreeDBui ui = TestSupport.openUI("en_GB");
		Window parent = new Window("parent");
		ui.addWindow(parent);
		boolean[] done = { false };
		SharedComponents.confirmDialog("Sure?", parent, c -> done[0] = c);
		Window dialog = last(ui);
		assertEquals("Confirmation", dialog.getCaption());
		// NO leaves the callback unset and the parent open, while YES below passes true and closes
		// the parent.
		find(dialog, Button.class, "NO").click();
		assertFalse(done[0]);
		assertTrue(ui.getWindows().contains(parent));
		SharedComponents.confirmDialog("Sure?", parent, c -> done[0] = c);
		find(last(ui), Button.class, "YES").click();
		assertTrue(done[0]);
		assertFalse(ui.getWindows().contains(parent));
	}

	/**
	 * The fields are taken in order as name, password and an optional language. The last Button in
	 * the content is pressed as OK.
	 */
	private static void fill(Window w, String name, String password, String lang) {
		List<AbstractField<?>> f = new ArrayList<>();
		Button ok = null;
		for (Component c : (HasComponents) w.getContent())
			if (c instanceof AbstractField)
				f.add((AbstractField<?>) c);
			else if (c instanceof Button)
				ok = (Button) c;
		((AbstractField<String>) f.get(0)).setValue(name);
		((AbstractField<String>) f.get(1)).setValue(password);
		if (lang != null)
			((AbstractField<Object>) f.get(2)).setValue(lang);
		ok.click();
	}

	private static String alias(Domain d, String lang) throws Exception {
		// The caption the catalog shows for a domain is its alias in the given language.
		return SharedComponents.getIstring(d.getAlias(), Locale.LANGUAGE.valueOf(lang), d.getName());
	}

	private static Window last(UI ui) {
		Window w = null;
		// The last window in iteration order is taken as the newest one opened.
		for (Window x : ui.getWindows())
			w = x;
		return w;
	}

	private static VerticalLayout catalog(UI ui) {
		// The catalog window is recognised by its UI-text caption. null means the catalog is
		// closed.
		for (Window w : ui.getWindows())
			if (w.getCaption().equals(((TreeDBui) ui).getWindowManager().getUItext("catalog")))
				return (VerticalLayout) w.getContent();
		return null;
	}

	private static Panel panel(UI ui, String caption) {
		return find(catalog(ui), Panel.class, caption);
	}

	private static Component findTab(Accordion acc, String caption) {
		for (Component c : acc)
			if (caption.equals(acc.getTab(c).getCaption()))
				return c;
		return null;
	}

	private static MenuItem item(WindowManager wm, String text) {
		for (MenuItem i : wm.getMenuBar().getItems()) {
			// A depth-first search of the menu, where the first item with that text wins.
			MenuItem r = i.getText().equals(text) ? i : item(i, text);
			if (r != null)
				return r;
		}
		return null;
	}

	private static MenuItem item(MenuItem parent, String text) {
		// Leaf items have null children, which ends the recursion.
		if (parent.getChildren() != null)
			for (MenuItem i : parent.getChildren()) {
				MenuItem r = i.getText().equals(text) ? i : item(i, text);
				if (r != null)
					return r;
			}
		return null;
	}
}
