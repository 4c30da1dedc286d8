/*
 * Drives the category editor of the window manager the way a user would: it creates a category,
 * adds the sample domain and a new bare domain, moves the bare one up, and saves. It then checks
 * the stored memberships and that the catalog menu lists both domains under the category in the
 * new order. Finally it deletes the category through the editor and checks that the memberships
 * and the menu entry are gone. Windows and fields are found by their UI texts through
 * WindowFinder.
 */
package at.alletec.vaadin;

import static at.alletec.vaadin.WindowFinder.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import at.alletec.TestSupport;
import at.alletec.db.Base;
import at.alletec.db.SearchCriteria;
import at.alletec.domain.DBcategory;
import at.alletec.domain.DBcategoryMembership;
import at.alletec.domain.Domain;
import at.alletec.vaadin.test.TestAlleTec;

import com.vaadin.ui.Button;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CategoryComponentTest {

	/** A new category with two ordered domains orders the catalog menu; deleting it removes it. */
	@Test
	public void categoryOrdersTheCatalog() throws Exception {
		Domain sample = TestSupport.sampleDomain();
		TreeDBui ui = TestSupport.openUI("en_GB");
		WindowManager.setUser(TestSupport.admin());
		WindowManager wm = ui.getWindowManager();
		// nanoTime keeps the name unique, so the later lookup by name finds only this category.
		String name = "Ordered" + System.nanoTime();
		// A second domain made only for this test, so that the order of two domains can be changed
		// and checked.
		Domain bare = Base.save(null, new Domain("Bare" + name, "en", TestAlleTec.class.getName(), null, null));

		CategoryComponent cc = new CategoryComponent(wm);
		cc.openWindow();
		Window win = window(wm.getUItext("categories"));
		// The plus among the control buttons starts a new category, with an empty name field.
		button(win, "plus").click();
		find(win, TextField.class, wm.getUItext("name")).setValue(name);
		Table available = find(win, Table.class, wm.getUItext("availableDatabases"));
		// the plus beside the domain tables, not the new button
		Button add = (Button) find(win, c -> c instanceof Button && c.getParent() != cc.getControlButtons() && MediaLoader.loadSystemPNGicon(
				"plus").equals(c.getIcon()));
		// The sample domain is added first, then the bare one, so the bare domain starts second.
		available.setValue(Collections.singleton(sample.getHistId()));
		add.click();
		available.setValue(Collections.singleton(bare.getHistId()));
		add.click();
		// Selecting the bare domain in the chosen list and pressing arrowup moves it ahead of the
		// sample domain. That is the order the menu check expects.
		find(win, Table.class, wm.getUItext("databases")).setValue(Collections.singleton(bare.getHistId()));
		button(win, "arrowup").click();
		button(win, "save").click();

		DBcategory cat = (DBcategory) Base.loadEntities(null, DBcategory.class, new SearchCriteria(DBcategory.Fields.name, name), false).get(0);
		List<Base> members = Base.loadEntities(null, DBcategoryMembership.class, new SearchCriteria(DBcategoryMembership.Fields.dbCategory,
				cat.getHistId()), null);
		// One membership for each of the two added domains.
		assertEquals(2, members.size());
		List<String> texts = new ArrayList<>();
		for (MenuBar.MenuItem i : menuItem(wm.getMenuBar().getItems(), name).getChildren())
			texts.add(i.getText());
		// The bare domain comes first, and the sample domain shows as "Test domain" in the menu.
		assertEquals(Arrays.asList(bare.getName(), "Test domain"), texts);

		// deleteData works on the category selected in the editor's table, so it is selected
		// first.
		find(win, Table.class, null).setValue(Collections.singleton(cat.getHistId()));
		cc.deleteData();
		assertEquals(0, Base.loadEntities(null, DBcategoryMembership.class, new SearchCriteria(DBcategoryMembership.Fields.dbCategory,
				cat.getHistId()), null).size());
		assertNull(menuItem(wm.getMenuBar().getItems(), name));
	}
}
