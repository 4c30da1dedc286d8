/*
 * Tests the domain view of the sample domain. Each test opens a UI, finds the window whose content
 * is a DomainComponent, and keeps that component's SharedComponents in share. Through share it
 * drives the tree, the tabs, search, the navigation buttons and the URI fragment. There are two
 * entry paths: open selects the domain through the window manager, while page starts a new
 * TreeDBui from a mocked request that carries a location with a fragment. The helpers tab, text
 * and button find components by caption or tooltip, and throw an AssertionError when none matches.
 */
package at.alletec.vaadin;

import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import at.alletec.TestSupport;
import at.alletec.ci.CI;
import at.alletec.domain.Domain;
import at.alletec.util.SharedComponents;

import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.tapio.googlemaps.GoogleMap;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The sample domain opened in the domain view: tree, tabs of every kind, search, the tree's
 * buttons and the URI fragments.
 */
public class DomainViewTest {

	/**
	 * Set by open or page; opened searches its windows.
	 */
	private TreeDBui ui;
	private Domain sample;
	/**
	 * Set by opened; ci, tab and button read the domain, tab sheet and tree from it, so opened
	 * must run first.
	 */
	private SharedComponents share;

	/** A fresh page of the application opened at http://localhost:8080/AlleTec/#fragment. */
	private void page(String fragment) throws Exception {
		sample = TestSupport.sampleDomain();
		TestSupport.openUI("en_GB");
		// The UI returned by openUI is not used here; a second TreeDBui is built by hand so that
		// doInit gets a request whose v-loc holds the fragment.
		ui = new TreeDBui();
		// The new UI joins the current session and becomes the current UI before doInit, so code
		// run during init that calls UI.getCurrent sees it.
		ui.setSession(VaadinSession.getCurrent());
		UI.setCurrent(ui);
		VaadinRequest r = mock(VaadinRequest.class);
		// Only v-loc is stubbed; every other request parameter comes back null from the mock.
		when(r.getParameter("v-loc")).thenReturn("http://localhost:8080/AlleTec/#" + fragment);
		// Vaadin's doInit takes the request, the UI id (2 here) and an embed id (none).
		ui.doInit(r, 2, null);
	}

	/** Opens the sample domain as a guest, as the catalog does, with rootNode selected (0: the root). */
	private DomainComponent open(int rootNode) throws Exception {
		sample = TestSupport.sampleDomain();
		ui = TestSupport.openUI("en_GB");
		ui.getWindowManager().selectDB(sample, rootNode);
		return opened();
	}

	private DomainComponent opened() {
		// If several windows hold a DomainComponent, the last one iterated wins; with none, dc
		// stays null and getSharedComponents throws a NullPointerException.
		DomainComponent dc = null;
		for (Window w : ui.getWindows())
			if (w.getContent() instanceof DomainComponent)
				dc = (DomainComponent) w.getContent();
		share = dc.getSharedComponents();
		return dc;
	}

	private CI ci(String name) throws Exception {
		return share.getDomain().getCI(name);
	}

	/** The components shown by the tabs of the selected CI, by tab caption. */
	private Component tab(String caption) {
		// The first tab whose caption matches is used; if its content is a container, the
		// container's first child is returned, so a layout wrapping a Label yields the Label.
		for (TabSheet.Tab t : share.getTabSheet().getTabList())
			if (t.getCaption().equals(caption))
				return t.getComponent() instanceof HasComponents ? ((HasComponents) t.getComponent()).iterator().next() : t.getComponent();
		throw new AssertionError("no tab " + caption);
	}

	private String text(String caption) {
		return ((Label) tab(caption)).getValue();
	}

	private Button button(String description) {
		// Only HorizontalLayouts directly inside the first component of the tree's root component
		// are searched, and buttons are matched by tooltip, not caption.
		for (Component bar : (HasComponents) share.getTree().getRootComponent().getFirstComponent())
			if (bar instanceof HorizontalLayout)
				for (Component c : (HorizontalLayout) bar)
					if (description.equals(c.getDescription()))
						return (Button) c;
		throw new AssertionError("no button " + description);
	}

	@Test
	public void sampleDomainOpensOnItsRootWithTheClassTab() throws Exception {
		DomainComponent dc = open(0);
		assertSame(dc, share.getDomainComponent());
		assertEquals("Test domain", dc.getDomainAlias());
		assertEquals(ci("Information"), share.getTabSheet().getActualCI());
		assertEquals("Java Code: Duke Java", text("Java"));
		// The Wiki tab is a Label holding raw HTML; the check only needs the map link somewhere
		// inside it.
		assertTrue(((Label) tab("Wiki")).getValue().contains("<a href=\"#map!48.2082,16.3738,12\">"));
		// The fragment joins domain histId, CI histId and CI name with ":::", e.g. domain 5 and CI
		// 7 give 5:::7:::Information.
		assertEquals(sample.getHistId() + ":::" + ci("Information").getHistId() + ":::Information", ui.getPage().getUriFragment());
	}

	@Test
	public void templatesOfEveryProcessorRenderStoredValues() throws Exception {
		open(0);
		// Selecting a node rebuilds the tabs, so tab() must be called after select.
		share.getTree().select(ci("Alice"));
		Label person = (Label) tab("Person");
		assertEquals(ContentMode.HTML, person.getContentMode());
		// The label is in HTML mode, so the template's markup stays verbatim in its value.
		assertEquals("<b>Alice Smith</b><br>alice@example.org<br>female", person.getValue());
		assertEquals("Main Street 1, Vienna (imported: Duke Java) Note: Call Bob.\n    Buy milk.", text("Address"));
		assertEquals("Hello Alice from PHP", text("PHP"));
		assertEquals("BeanShell: Smith", text("BeanShell"));
	}

	@Test
	public void dataImportsSkipMissingRelatives() throws Exception {
		open(0);
		share.getTree().select(ci("Memo of Alice"));
		assertEquals(ContentMode.PREFORMATTED, ((Label) tab("Note")).getContentMode());
		assertEquals("Call Bob.\n    Buy milk.\n-- Alice Smith (Duke Java)", text("Note"));
		share.getTree().select(ci("Bob"));
		// For Bob the placeholders are left unreplaced, so the literal $address.street and
		// $address.city text is expected.
		assertEquals("$address.street, $address.city (imported: Duke Java)", text("Address"));
		// a new person: no relatives yet, every tab shown without data
		TreeComponent tree = share.getTree();
		// The node gets id 0 and name ??? under the Information node. Its CI type is Bob's, so the
		// same tabs appear, but no CI is stored for it.
		tree.addSingleNode(null, new TreeItem(0, "???", null, null), tree.getItemId(ci("Information").getHistId()), ci("Bob").getCItypeObj(),
				TreeComponent.TreeItemInternalType.TREE, true);
		tree.select(0);
		assertNull(share.getTabSheet().getActualCI());
		assertEquals(4, share.getTabSheet().getTabList().size());
		assertEquals("No data available", text("Address"));
	}

	@Test
	public void searchFindsByPartOfTheNameAndJumpsToTheResult() throws Exception {
		open(0);
		button("Search").click();
		// The search form sits in the first tab of the nested TabSheet that is the domain tab
		// sheet's first child. The form is a Panel whose content's first child is a
		// HorizontalLayout holding a text field, then the search button.
		Panel panel = (Panel) ((TabSheet) share.getTabSheet().iterator().next()).getTab(0).getComponent();
		HorizontalLayout form = (HorizontalLayout) ((HasComponents) panel.getContent()).iterator().next();
		((TextField) form.getComponent(0)).setValue("LIC");
		((Button) form.getComponent(1)).click();
		TreeComponent tree = share.getTree();
		// Results hang under the search component's own tree item; node is that item's id in the
		// tree.
		Integer node = tree.getItemId(share.getSearchComponent().getTreeItem().getId());
		List<String> found = new ArrayList<>();
		for (Object item : tree.getTreeContainer().getChildren(node)) {
			assertEquals(TreeComponent.TreeItemInternalType.SEARCH, tree.getTreeItemType((Integer) item));
			found.add(tree.getTreeContainer().getContainerProperty(item, "name").getValue().toString());
		}
		// The term LIC finds Alice and Memo of Alice, so matching ignores case and looks at any
		// part of the name.
		assertEquals(List.of("Alice", "Memo of Alice"), found);
		tree.getTreeComponent().select(tree.getTreeContainer().getChildren(node).iterator().next());
		assertEquals(ci("Alice"), share.getTabSheet().getActualCI());
		// A second search replaces the earlier results rather than adding to them, leaving one
		// child.
		share.getSearchComponent().search("bob");
		assertEquals(1, tree.getTreeContainer().getChildren(node).size());
	}

	@Test
	public void historyBackAndForward() throws Exception {
		open(0);
		share.getTree().select(ci("Alice"));
		share.getTree().select(ci("Bob"));
		button("Back").click();
		assertEquals(ci("Alice"), share.getTabSheet().getActualCI());
		button("Back").click();
		assertEquals(ci("Information"), share.getTabSheet().getActualCI());
		// Two Back steps reach the first entry, the initial root selection, so Back is disabled.
		assertFalse(button("Back").isEnabled());
		button("Forward").click();
		assertEquals(ci("Alice"), share.getTabSheet().getActualCI());
		// a new selection drops the entries ahead (Bob)
		share.getTree().select(ci("Memo of Alice"));
		// Back now returns to Alice, the entry just before Memo of Alice.
		button("Back").click();
		assertEquals(ci("Alice"), share.getTabSheet().getActualCI());
	}

	@Test
	public void treeButtonsExpandShowInfoAndMoveToTab() throws Exception {
		DomainComponent dc = open(0);
		Tree tree = share.getTree().getTreeComponent();
		Integer root = share.getTree().getItemId(ci("Information").getHistId());
		button("Expand tree").click();
		// Expanding opens nodes below the root too, so Alice counts as expanded.
		assertTrue(tree.isExpanded(share.getTree().getItemId(ci("Alice").getHistId())));
		button("Collapse tree").click();
		assertFalse(tree.isExpanded(root));
		// After collapsing, a button described "Expand tree" must still be found.
		assertNotNull(button("Expand tree"));

		int windows = ui.getWindows().size();
		button("Database information").click();
		assertEquals(windows + 1, ui.getWindows().size());
		// The new window is taken at index windows of the copied list. Its content is a TabSheet
		// with a form first and an Images tab second.
		TabSheet info = (TabSheet) new ArrayList<>(ui.getWindows()).get(windows).getContent();
		assertEquals("Images", info.getTab(1).getCaption());
		FormLayout form = (FormLayout) info.getTab(0).getComponent();
		assertEquals("TestAlleTec", ((Label) form.getComponent(0)).getValue());
		// The fifth label of the form holds the number of the domain's CIs.
		assertEquals(String.valueOf(sample.getCIs().size()), ((Label) form.getComponent(4)).getValue());

		button("Window to tab").click();
		// Window to tab puts the DomainComponent itself into the window manager's tab sheet; Tab
		// to window removes that tab again.
		assertNotNull(ui.getWindowManager().getTabSheet().getTab(dc));
		button("Tab to window").click();
		assertNull(ui.getWindowManager().getTabSheet().getTab(dc));
	}

	@Test
	public void uriFragmentsSelectACIAndShowMaps() throws Exception {
		sample = TestSupport.sampleDomain();
		int alice = sample.getCI("Alice").getHistId();
		// The page starts with the fragment domain:::CI:::name, so the view must open on Alice,
		// not on the root.
		page(sample.getHistId() + ":::" + alice + ":::Alice");
		// page builds the UI without open, so opened is called directly to fill share.
		opened();
		assertEquals(ci("Alice"), share.getTabSheet().getActualCI());
		assertEquals(share.getTree().getItemId(alice), share.getTree().getTreeComponent().getValue());

		int windows = ui.getWindows().size();
		// A map fragment opens a new window holding a GoogleMap; afterwards the fragment is set
		// back to the current selection, as the next assertion checks.
		ui.getPage().setUriFragment("map!48.2082,16.3738,12");
		assertTrue(new ArrayList<>(ui.getWindows()).get(windows).getContent() instanceof GoogleMap);
		assertEquals(sample.getHistId() + ":::" + alice + ":::Alice", ui.getPage().getUriFragment());
	}
}
