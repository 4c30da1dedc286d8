/*
 * Each test sets up a new domain, a group, and a user in that group. It grants the group READ on
 * the domain and opens the domain's rights editor from the permissions window; the fields carry
 * this state from openRights into the test and cleanUp. The checks are these: unticking READ and
 * saving revokes the user's read right. Moving the group out of the rights table and back also
 * leaves no read right, with exactly one stored Permissions record. Deleting the group's row in
 * EditPermissons removes the record and drops the Groups count to 0.
 */
package at.alletec.vaadin;

import static at.alletec.vaadin.WindowFinder.button;
import static at.alletec.vaadin.WindowFinder.find;
import static org.junit.Assert.*;

import at.alletec.TestSupport;
import at.alletec.db.Base;
import at.alletec.domain.Domain;
import at.alletec.user.Group;
import at.alletec.user.Permission;
import at.alletec.user.Permissions;
import at.alletec.user.SecurityManager;
import at.alletec.user.User;
import at.alletec.vaadin.test.TestAlleTec;

import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Table;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.util.Collections;
import java.util.EnumSet;

import org.junit.Test;

public class PermissionsComponentTest {

	private Domain domain;
	private Group group;
	private User user;
	/**
	 * The rights window being edited; openRights sets it, and the delete test points it at the
	 * EditPermissons window.
	 */
	private Window win;
	private PermissionsComponent pc;

	/** A domain that only the user's group may read, its rights opened through the domain table. */
	private void openRights() throws Exception {
		// Opens a UI in en_GB with the admin as user; the column names used below are the English
		// ones.
		WindowManager wm = UserComponentTest.admin();
		long n = System.nanoTime();
		domain = Base.save(null, new Domain("pc" + n, "en", TestAlleTec.class.getName(), null, null));
		group = Base.save(null, new Group("pcGroup" + n, null));
		user = Base.save(null, new User("pc" + n, null, "pw", Collections.singleton(group.getHistId())));
		// Only READ is granted, so the user's read access depends on this one record.
		Permissions.create(null, TestSupport.admin(), domain, group, EnumSet.of(Permission.READ));
		// Precondition: without this the later assertFalse checks would prove nothing.
		assertTrue(SecurityManager.hasReadRight(null, domain, user));
		pc = new PermissionsComponent(wm);
		pc.openWindow();
		// The Groups cell counts the groups holding rights on the domain, 1 here, held as a Long.
		assertEquals(1L, pc.getCell(String.valueOf(domain.getHistId()), "Groups").getValue());
		pc.modifyData(String.valueOf(domain.getHistId()));
		// The editor is taken to be the last window in the UI's window collection.
		win = (Window) UI.getCurrent().getWindows().toArray()[UI.getCurrent().getWindows().size() - 1];
	}

	private void click(String icon) {
		button(win, icon).click();
	}

	/**
	 * Every Permissions record of the domain is removed before the domain itself; the group and
	 * the user stay stored.
	 */
	private void cleanUp() throws Exception {
		for (Base b : Base.loadEntities(null, Permissions.class, domain.getHistId(), null, null))
			Permissions.delete(null, null, (Permissions) b);
		Base.delete(null, domain);
	}

	@Test
	public void removedRightHidesTheDomain() throws Exception {
		openRights();
		Table rights = find(win, Table.class, null);
		((CheckBox) rights.getContainerProperty(group.getName(), "READ").getValue()).setValue(false);
		click("save");
		assertFalse(SecurityManager.hasReadRight(null, domain, user));
		cleanUp();
	}

	@Test
	public void groupMovedOutAndBackKeepsOneRow() throws Exception {
		openRights();
		Table rights = find(win, Table.class, null);
		// The group's row is selected and moved down into the second table, then selected there
		// and moved back up.
		rights.setValue(Collections.singleton(group.getName()));
		click("arrowdown");
		((Table) find(win, c -> c instanceof Table && c != rights)).setValue(Collections.singleton(group.getName()));
		click("arrowup");
		click("save");
		// The group comes back without READ, and the save still leaves exactly one Permissions
		// record for the domain.
		assertFalse(SecurityManager.hasReadRight(null, domain, user));
		assertEquals(1, Base.loadEntities(null, Permissions.class, domain.getHistId(), null, null).size());
		cleanUp();
	}

	@Test
	public void deletedRowRemovesTheStoredRight() throws Exception {
		openRights();
		// EditPermissons is opened directly with the domain id, pc being the window it reports to.
		EditPermissons edit = new EditPermissons(String.valueOf(domain.getHistId()), pc);
		edit.openWindow();
		win = (Window) UI.getCurrent().getWindows().toArray()[UI.getCurrent().getWindows().size() - 1];
		find(win, Table.class, null).setValue(Collections.singleton(group.getName()));
		// deleteData removes the selected group's row together with its stored right.
		edit.deleteData();
		assertTrue(Base.loadEntities(null, Permissions.class, domain.getHistId(), null, null).isEmpty());
		// The permissions window's Groups cell is refreshed to 0.
		assertEquals(0L, pc.getCell(String.valueOf(domain.getHistId()), "Groups").getValue());
		cleanUp();
	}
}
