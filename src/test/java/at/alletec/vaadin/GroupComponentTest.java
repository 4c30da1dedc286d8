/*
 * Checks the group management component as an admin, filling and confirming its forms with the
 * helpers from UserComponentTest. A group with a unique name is created, found by that name and
 * renamed; modifying the built-in admin group must open no window. A user placed in the group gets
 * write permission on the sample domain through it. Deleting a selection of that group plus the
 * built-in guest group must then remove the group, empty the user's groups and drop the right,
 * while the guest group stays in the table.
 */
package at.alletec.vaadin;

import static at.alletec.vaadin.UserComponentTest.click;
import static at.alletec.vaadin.UserComponentTest.fill;
import static at.alletec.vaadin.WindowFinder.find;
import static org.junit.Assert.*;

import at.alletec.TestSupport;
import at.alletec.db.Base;
import at.alletec.db.SearchCriteria;
import at.alletec.user.Group;
import at.alletec.user.Permission;
import at.alletec.user.Permissions;
import at.alletec.user.SecurityManager;
import at.alletec.user.User;

import com.vaadin.ui.Table;
import com.vaadin.ui.UI;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;

import org.junit.Test;

public class GroupComponentTest {

	@Test
	public void groupIsCreatedRenamedAndDeletedWithItsRightsWhileBuiltInsStay() throws Exception {
		GroupComponent gc = new GroupComponent(UserComponentTest.admin());
		gc.openWindow();
		String name = "gc" + System.nanoTime();
		gc.addData();
		fill("Name", name);
		click("OK");
		// The new group is looked up by its unique name; get(0) throws if the form did not store
		// it.
		Group g = (Group) Base.loadEntities(null, Group.class, new SearchCriteria(Group.Fields.name, name), false).get(0);
		gc.modifyData(g.getHistId());
		fill("Name", name + "x");
		click("OK");
		assertEquals(name + "x", Group.load(null, g.getHistId()).getName());
		// no form for the built-in groups
		int windows = UI.getCurrent().getWindows().size();
		gc.modifyData(Group.getAdmin().getHistId());
		assertEquals(windows, UI.getCurrent().getWindows().size());

		User u = Base.save(null, new User(name, null, "pw", Collections.singleton(g.getHistId())));
		Permissions.create(null, TestSupport.admin(), TestSupport.sampleDomain(), g, EnumSet.of(Permission.WRITE));
		assertTrue(SecurityManager.hasWriteRight(null, TestSupport.sampleDomain(), u));
		Table table = find(gc.getMainLayout(), Table.class, null);
		table.setValue(new HashSet<>(Arrays.asList(g.getHistId(), Group.getGuest().getHistId())));
		gc.deleteData();
		assertNull(Group.load(null, g.getHistId()));
		assertTrue(User.load(null, name).getGroups().isEmpty());
		assertFalse(SecurityManager.hasWriteRight(null, TestSupport.sampleDomain(), u));
		assertTrue(table.containsId(Group.getGuest().getHistId()));
	}
}
