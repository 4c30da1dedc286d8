/*
 * Each test gets the EditTest copy of the sample domain through domain and opens it as admin in a
 * new UI with open. It then edits the CI selected in the tree through the fields of the tab sheet.
 * Helpers find fields by caption, collect components of a type by walking the component tree,
 * press a field's save or discard button by index, and read stored data back through a new load of
 * the domain. person creates a new CI named with nanoTime for each test, so tests on the shared
 * domain keep apart. noErrors, which most tests call last, fails when any stack trace window shows
 * text.
 */
package at.alletec.vaadin;

import static at.alletec.vaadin.WindowFinder.find;
import static org.junit.Assert.*;

import at.alletec.TestSupport;
import at.alletec.ci.CI;
import at.alletec.ci.CItype;
import at.alletec.db.Base;
import at.alletec.db.DAOhelper;
import at.alletec.domain.Domain;
import at.alletec.i18n.Istring;
import at.alletec.i18n.Locale;
import at.alletec.ui.UIoption;
import at.alletec.ui.UIselect;
import at.alletec.ui.UItab;
import at.alletec.util.SharedComponents;

import com.vaadin.event.Action;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Label;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalSplitPanel;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.vaadin.aceeditor.AceEditor;

/**
 * Editing through DefaultEdit in a window of a copy of the sample domain of its own ("EditTest"),
 * whose data these tests change.
 */
public class DefaultEditTest {

	static final String NAME = "EditTest";

	static Domain domain() throws Exception {
		TestSupport.install(NAME);
		return Domain.load(NAME);
	}

	/** The domain opened by the admin in a new UI, with the CI of that name selected. */
	static SharedComponents open(String ciName) throws Exception {
		Domain d = domain();
		TreeDBui ui = TestSupport.openUI("en_GB");
		WindowManager.setUser(TestSupport.admin());
		// Opens the domain in a window. The loop below keeps the shared components of the last
		// window whose content is a DomainComponent.
		ui.getWindowManager().selectDB(d, 0);
		SharedComponents share = null;
		for (Window w : ui.getWindows()) {
			if (w.getContent() instanceof DomainComponent) {
				share = ((DomainComponent) w.getContent()).getSharedComponents();
			}
		}
		if (ciName != null) {
			share.getTree().select(ciName);
		}
		noErrors();
		return share;
	}

	/** A new person below "Information". */
	static CI person(String name) throws Exception {
		Domain d = domain();
		DAOhelper h = new DAOhelper(d, TestSupport.admin());
		h.beginTransaction();
		CI ci = h.createCI(d.getCI("Alice").getCItypeObj(), name, null);
		h.connect(ci, d.getCI("Information"));
		h.endTransaction();
		return ci;
	}

	/** No stack trace window is shown. */
	static void noErrors() {
		// Joins the labels of every window whose content is a VerticalSplitPanel. An empty result
		// means no stack trace is shown, and on failure the assertion message holds their text.
		StringBuilder b = new StringBuilder();
		for (Window w : UI.getCurrent().getWindows()) {
			if (w.getContent() instanceof VerticalSplitPanel) {
				for (Label l : all(w, Label.class)) {
					b.append(l.getValue());
				}
			}
		}
		assertEquals("", b.toString());
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> List<T> all(Component c, Class<T> type) {
		List<T> list = new ArrayList<>();
		// The component itself comes first when it matches, then its children depth-first. The
		// list is therefore in tree order, which index-based picks such as button rely on.
		if (type.isInstance(c)) {
			list.add((T) c);
		}
		if (c instanceof HasComponents) {
			for (Component child : (HasComponents) c) {
				list.addAll(all(child, type));
			}
		}
		return list;
	}

	/** The field of that caption (without the leading no-break space). */
	@SuppressWarnings("unchecked")
	static <T> AbstractField<T> field(SharedComponents share, String caption) {
		// Captions are compared after every no-break space is removed, so a caption with a leading
		// U+00A0 before "Age" matches "Age". Fields without a caption never match.
		AbstractField<T> f = (AbstractField<T>) find(share.getTabSheet(), c -> c instanceof AbstractField
				&& caption.equals(c.getCaption() == null ? null : c.getCaption().replace("\u00A0", "")));
		// A missing field fails at once, with the caption as the message, instead of returning
		// null.
		if (f == null) {
			throw new AssertionError(caption);
		}
		return f;
	}

	/** The content of the inner tab (data or template) that holds the component. */
	static Component tabOf(Component c) {
		// Climbs parents until the one whose parent is a TabSheet. The component must therefore
		// lie inside a TabSheet.
		while (!(c.getParent() instanceof TabSheet)) {
			c = c.getParent();
		}
		return c;
	}

	static Button button(Component c, int index) {
		// As the tests use it, index 0 is the save button and index 1 the discard button of the
		// tab.
		return all(tabOf(c), Button.class).get(index);
	}

	static HashMap<String, Object> stored(SharedComponents share, CI ci, String tab) throws Exception {
		// Loads the domain and the CI by histId again, so the map shows what was saved, not what
		// the fields hold.
		return DataTabSheetComponent.getCIdataMap(null, Domain.load(NAME).getCI(ci.getHistId()), tab, share);
	}

	@Test
	public void eachValidatorRejectsAndAcceptsAndMandatoryBlocksTheSave() throws Exception {
		CI ci = person("Vera " + System.nanoTime());
		SharedComponents share = open(ci.getName());
		// Each row gives a caption, a value that field's validator rejects, and a value it
		// accepts. Age appears twice, once out of range and once as a non-number, and its last
		// accepted value, 42, stays in the field.
		String[][] cases = { { "Last name", "A", "Smith" }, { "E-mail", "a@b", "a@b.org" }, { "IP address", "1.2.3", "10.0.0.1" },
				{ "Code", "ab123", "AB123" }, { "Age", "151", "0" }, { "Age", "x", "42" }, { "Height (m)", "3", "1.8" },
				{ "Even number", "3", "4" } };
		for (String[] c : cases) {
			AbstractField<String> f = field(share, c[0]);
			f.setValue(c[1]);
			assertNotNull(c[0] + " " + c[1], f.getComponentError());
			f.setValue(c[2]);
			assertNull(c[0] + " " + c[2], f.getComponentError());
		}
		AbstractField<String> first = field(share, "First name");
		// Saving with the mandatory first name empty marks that field and stores nothing.
		button(first, 0).click();
		assertNotNull(first.getComponentError());
		assertTrue(stored(share, ci, "person").isEmpty());
		first.setValue("Vera");
		assertNull(first.getComponentError());
		button(first, 0).click();
		// The age set in the loop above is stored as the Long 42.
		assertEquals(42L, stored(share, ci, "person").get("age"));
		noErrors();
	}

	@Test
	public void everyValueKindIsSavedAndReadAgainAndDiscardRestores() throws Exception {
		CI ci = person("Walt " + System.nanoTime());
		SharedComponents share = open(ci.getName());
		// 86400000 ms is one day, so this date lies 1000 days after the epoch.
		Date day = new Date(86400000L * 1000);
		// Each row gives a caption, a stored key, the value put in the field, and the value
		// expected in the stored map. Numeric text comes back typed, so "7" becomes 7L and "1.75"
		// becomes 1.75.
		Object[][] values = { { "First name", "firstName", "Walt", "Walt" }, { "Height (m)", "height", "1.75", 1.75 },
				{ "Age", "age", "7", 7L }, { "PIN", "pin", "1234", "1234" }, { "Birthday", "birthday", day, day },
				{ "Member", "member", true, true }, { "Rating", "rating", 7.0, 7.0 }, { "Gender", "gender", "m", "m" },
				{ "Team", "team", "ops", "ops" }, { "Notes", "notes", "a\nb", "a\nb" } };
		for (Object[] v : values) {
			field(share, (String) v[0]).setValue(v[2]);
		}
		AbstractField<String> first = field(share, "First name");
		button(first, 0).click();
		HashMap<String, Object> data = stored(share, ci, "person");
		for (Object[] v : values) {
			assertEquals((String) v[0], v[3], data.get(v[1]));
		}
		assertTrue(all(share.getTabSheet(), Label.class).stream().anyMatch(l -> l.getValue() != null && l.getValue().contains("Walt")));
		// The stored code "m" of the gender field shows as "male" under gender_option in the tab
		// sheet's name data map.
		assertEquals("male", ((HashMap<?, ?>) share.getTabSheet().getNameDataMap().get("person")).get("gender_option"));

		// a panel and a table grouping
		AbstractField<String> street = field(share, "Street");
		street.setValue("Ring 1");
		// The phone field sits in row 0 of the table, in the column "Phone".
		Table table = find(share.getTabSheet(), Table.class, null);
		((AbstractField<String>) table.getContainerProperty(0, "Phone").getValue()).setValue("0123");
		// A single save on the street field's tab stores both the panel field and the table field
		// under "address".
		button(street, 0).click();
		assertEquals("Ring 1", stored(share, ci, "address").get("street"));
		assertEquals("0123", stored(share, ci, "address").get("phone"));

		// The trailing space is not kept. After saving, the save button is disabled, and the
		// stored and restored value stays "Walt".
		first.setValue("Walt ");
		button(first, 0).click();
		assertFalse(button(first, 0).isEnabled());
		first.setValue("Xaver");
		assertTrue(share.isPendingChanges());
		// Discard puts back the last saved value and clears the pending changes.
		button(first, 1).click();
		assertEquals("Walt", first.getValue());
		assertFalse(share.isPendingChanges());
		assertEquals("Walt", stored(share, ci, "person").get("firstName"));
		noErrors();
	}

	@Test
	public void aMultiSelectStoresItsEntriesAndShowsThemAgain() throws Exception {
		UItab tab = domain().getCI("Alice").getCItypeObj().getUItab().get(0);
		// The "langs" select and its two options are added to the person type's first tab only if
		// that tab does not have them yet.
		if (tab.getUIelements().stream().noneMatch(e -> "langs".equals(e.getFieldName()))) {
			UIselect s = Base.save(null, new UIselect(tab, "langs", Istring.save(null, 0, Locale.LANGUAGE.en, null, "Languages"), 0,
					UIselect.SelectType.OPTIONS, 0, true, true));
			Base.save(null, new UIoption(s, "en", Istring.save(null, 0, Locale.LANGUAGE.en, null, "English"), 0));
			Base.save(null, new UIoption(s, "de", Istring.save(null, 0, Locale.LANGUAGE.en, null, "German"), 0));
		}
		CI ci = person("Yara " + System.nanoTime());
		SharedComponents share = open(ci.getName());
		field(share, "First name").setValue("Yara");
		AbstractField<Object> langs = field(share, "Languages");
		langs.setValue(List.of("en", "de"));
		button(langs, 0).click();
		noErrors();
		// The entries are stored as one comma-joined string in selection order, and they come back
		// as a set when the CI is opened again.
		assertEquals("en,de", stored(share, ci, "person").get("langs"));
		assertEquals(Set.of("en", "de"), field(open(ci.getName()), "Languages").getValue());
	}

	@Test
	public void aNewEntryShowsATabWithoutCaption() throws Exception {
		CItype note = domain().getCI("Memo of Alice").getCItypeObj();
		// The extra tab is added only while the memo type still has a single tab.
		if (note.getUItab().size() == 1) {
			Base.save(null, new UItab(note, UItab.TabType.UIELEMENTS, "extra", 0, 0, true, UItab.Layout.VERTICAL, UItab.ContentMode.TEXT,
					UItab.TextProcessor.FREEMARKER));
		}
		SharedComponents share = open(null);
		TreeComponent tree = share.getTree();
		// A new node with ID 0, named "???" and of the memo type, is placed below Alice. It stands
		// for an entry that has not been saved yet.
		tree.addSingleNode(null, new TreeItem(0, "???", null, null), tree.getItemId(share.getDomain().getCI("Alice").getHistId()), note,
				TreeComponent.TreeItemInternalType.TREE, true);
		tree.select(0);
		noErrors();
		assertEquals(4, share.getTabSheet().getTabList().size());
	}

	@Test
	public void theRootCIisSavedAndItsFieldsShowTheirDescriptions() throws Exception {
		SharedComponents share = open("Information");
		AbstractField<String> first = field(share, "First name");
		assertEquals("The first name", first.getDescription());
		first.setValue("Ada");
		button(first, 0).click();
		noErrors();
		// For the root CI, the first name is stored under the tab key "java", not "person".
		assertEquals("Ada", stored(share, share.getDomain().getCI("Information"), "java").get("firstName"));
	}

	@Test
	public void aNewPersonIsCreatedByItsFirstSaveAndNavigationWaitsForIt() throws Exception {
		SharedComponents share = open(null);
		TreeItemInfo info = share.getAlleTec().getTreeItemInfo();
		CI root = share.getDomain().getCI("Information");
		// The root offers actions while Alice offers none. The first action of the root starts a
		// new person below it.
		Action[] actions = info.getActions(root.getHistId(), TreeComponent.TreeItemInternalType.TREE, new Action[0]);
		assertEquals(0, info.getActions(share.getDomain().getCI("Alice").getHistId(), TreeComponent.TreeItemInternalType.TREE, new Action[0]).length);
		info.handleAction(root.getHistId(), actions[0]);
		// No CI exists until the first save.
		assertNull(share.getTabSheet().getActualCI());
		AbstractField<String> first = field(share, "First name");

		// While the new entry is unsaved, selecting another node leaves it in place: there is
		// still no actual CI, and a tab caption is marked "(!)".
		share.getTree().select("Alice");
		assertNull(share.getTabSheet().getActualCI());
		assertTrue(share.getTabSheet().getTabList().stream().anyMatch(t -> t.getCaption().endsWith("(!)")));
		Window window = (Window) share.getDomainComponent().getParent();
		// Closing the window is held back as well, so it stays in the UI.
		window.close();
		assertTrue(UI.getCurrent().getWindows().contains(window));

		String last = "Nova" + System.nanoTime();
		first.setValue("Ada");
		field(share, "Last name").setValue(last);
		button(first, 0).click();
		CI ci = share.getTabSheet().getActualCI();
		// The name of the new CI is made from the first and last name, joined by a space.
		assertEquals("Ada " + last, ci.getName());
		assertEquals(root.getHistId(), (int) Domain.load(NAME).getCI(ci.getHistId()).getParentIds().iterator().next());
		assertEquals("Ada", stored(share, ci, "person").get("firstName"));
		// The tree node takes the new name of the CI.
		assertEquals(ci.getName(), share.getTree().getTreeContainer().getContainerProperty(share.getTree().getItemId(ci.getHistId()), "name").getValue());
		assertFalse(share.isPendingChanges());
		// After the save, selecting Alice is no longer held back.
		share.getTree().select("Alice");
		assertEquals("Alice", share.getTabSheet().getActualCI().getName());
		noErrors();
	}

	@Test
	public void theTemplateIsSavedInTheLanguageAndRendered() throws Exception {
		SharedComponents share = open("Alice");
		// The inner TabSheet holds the data tab at index 0 and the template tab at index 1.
		TabSheet edit = (TabSheet) tabOf(field(share, "First name")).getParent();
		Component template = edit.getTab(1).getComponent();
		AbstractField<String> editor = find(template, AceEditor.class, null);
		List<NativeSelect> selects = all(template, NativeSelect.class);
		// The first select stays disabled while the check box is checked. Unchecking it enables
		// the first two selects.
		assertFalse(selects.get(0).isEnabled());
		find(template, CheckBox.class, null).setValue(false);
		assertTrue(selects.get(0).isEnabled() && selects.get(1).isEnabled());

		editor.setValue("<i>${person.firstName!}</i> ");
		((AceEditor) editor).setCursorPosition(editor.getValue().length());
		// With the cursor at the end, choosing "lastName (Last name)" inserts just "lastName"
		// there.
		selects.get(2).setValue("lastName (Last name)");
		assertEquals("<i>${person.firstName!}</i> lastName", editor.getValue());
		button(editor, 0).click();
		// The template is stored as an Istring ID and read back in English.
		int id = Domain.load(NAME).getCI("Alice").getCItypeObj().getUItab().get(0).getTemplate();
		assertEquals(editor.getValue(), SharedComponents.getIstring(id, Locale.LANGUAGE.en));
		// In the rendered label, the expression shows Alice's first name.
		assertTrue(all(share.getTabSheet(), Label.class).stream().anyMatch(l -> l.getValue() != null && l.getValue().contains("<i>Alice</i> lastName")));

		editor.setValue("changed");
		// Discard restores the saved template over the unsaved "changed".
		button(editor, 1).click();
		assertEquals("<i>${person.firstName!}</i> lastName", editor.getValue());
		noErrors();
	}
}
