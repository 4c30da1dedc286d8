/*
 * Drives the domain management window end to end as an admin. A fresh domain, named uniquely with
 * System.nanoTime, is saved, selected in the window's table and edited through its form. A PNG
 * icon is passed in through the component's in-memory upload hook before saving. The assertions
 * reload the domain from the database and also search the whole UI for a panel captioned with the
 * new alias, so the save must reach both storage and the open catalog.
 */
package at.alletec.vaadin;

import static at.alletec.vaadin.WindowFinder.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import at.alletec.TestSupport;
import at.alletec.ci.MimeType;
import at.alletec.db.Base;
import at.alletec.domain.Domain;
import at.alletec.i18n.Locale;
import at.alletec.util.SharedComponents;
import at.alletec.vaadin.test.TestAlleTec;

import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;

public class DomainManagementComponentTest {

	/** A modified name, alias and small icon are stored and the catalog shows the new alias. */
	@Test
	public void modifiedDomainIsStoredAndShown() throws Exception {
		TestSupport.start();
		String name = "Managed" + System.nanoTime();
		Domain d = Base.save(null, new Domain(name, "en", TestAlleTec.class.getName(), null, null));
		TreeDBui ui = TestSupport.openUI("en_GB");
		// The admin is set as user before the component is built, so the window opens with admin
		// rights.
		WindowManager.setUser(TestSupport.admin());
		WindowManager wm = ui.getWindowManager();
		DomainManagementComponent dmc = new DomainManagementComponent(wm);
		dmc.openWindow();
		Window win = window(wm.getUItext("domainManagement"));
		// The table's value is a set of histIds, so the selection is a singleton set holding the
		// new domain; the edit button acts on it.
		find(win, com.vaadin.ui.Table.class, null).setValue(Collections.singleton(d.getHistId()));
		button(win, "edit").click();
		find(win, TextField.class, wm.getUItext("name")).setValue(name + "x");
		find(win, TextField.class, wm.getUItext("displayName")).setValue("Alias " + name);
		// The file goes in through setUploadMemoryData instead of the Upload widget, under the key
		// "small"; getSmallIcon must then be non-zero.
		dmc.setUploadMemoryData("small", Files.readAllBytes(Paths.get("domains/TestAlleTec/icon.png")), MimeType.PNG);
		button(win, "save").click();

		Domain stored = Domain.load(d.getHistId());
		assertEquals(name + "x", stored.getName());
		assertEquals("Alias " + name, SharedComponents.getIstring(stored.getAlias(), Locale.LANGUAGE.en));
		assertNotEquals(0, stored.getSmallIcon());
		assertNotNull("catalog panel caption", find(ui, c -> c instanceof Panel && ("Alias " + name).equals(c.getCaption())));
	}
}
