/*
 * Shows every stored user group, plus the built-in groups added by Group.addBuildInGroups, in a
 * multi-select table keyed by hist id. Built-in groups have negative ids, and MODIFY and DELETE
 * refuse them. ADD and MODIFY open editGroup's modal form, whose OK button checks the name, saves
 * or updates the group and refreshes its row through showGroup. deleteData works in one
 * transaction: it deletes the Permissions of the selected stored groups, removes the groups from
 * each user's list and deletes the groups. After that it removes their rows.
 */
package at.alletec.vaadin;

import at.alletec.db.Base;
import at.alletec.db.DAOiface;
import at.alletec.db.DAOtransaction;
import at.alletec.db.UpdateMap;
import at.alletec.user.Group;
import at.alletec.user.Permissions;
import at.alletec.user.User;
import at.alletec.util.SharedComponents;

import com.vaadin.server.UserError;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Management of the user groups: ADD and MODIFY open a form (name, description), DELETE removes
 * the selected groups with their rights and memberships. The built-in ADMIN and GUEST are
 * read-only.
 */
public class GroupComponent extends EditBase {

	private final Table groupTable;
	/**
	 * Groups keyed by hist id, the same ids the table rows use. editGroup scans it for duplicate
	 * names, and deleteData takes the entities from it.
	 */
	private final HashMap<Integer, Group> groupMap = new HashMap<>();

	public GroupComponent(WindowManager wm) throws Exception {
		super(wm, EnumSet.of(ButtonType.ADD, ButtonType.MODIFY, ButtonType.DELETE), true);
		groupTable = new Table();
		groupTable.addContainerProperty(wm.getUItext("name"), String.class, null);
		groupTable.addContainerProperty(wm.getUItext("description"), String.class, null);
		setMainTableProperties(groupTable, wm.getUItext("name"));
		getMainLayout().addComponent(groupTable);
		List<Base> groups = Base.loadEntities(null, Group.class, null, false);
		Group.addBuildInGroups(groups);
		for (Base b : groups)
			showGroup((Group) b);
	}

	/** Adds or refreshes the group's table row; the descriptions of the built-in groups are UI text ids. */
	private void showGroup(Group group) {
		String description = group.getDescription() == null ? "" : group.getDescription();
		groupMap.put(group.getHistId(), group);
		// Removing any existing row first lets the following addItem act as a refresh after an
		// edit.
		groupTable.removeItem(group.getHistId());
		// A negative id marks a built-in group, whose description is a UI text id and is
		// translated. Stored groups show their description as it is.
		groupTable.addItem(new Object[] { group.getName(), group.getHistId() < 0 ? windowManager.getUItext(description) : description },
				group.getHistId());
		// The table shows between 1 and 12 rows without scrolling.
		fixMainTableSizeAndSort(12);
	}

	public void openWindow() throws Exception {
		showWindow("groups", "500px", "400px", false).center();
	}

	@Override
	protected void addData() throws Exception {
		editGroup(null);
	}

	@Override
	protected void modifyData(Object tableRowId) throws Exception {
		// Row ids are Integer hist ids, so a negative id means a built-in group.
		if ((Integer) tableRowId < 0)
			SharedComponents.showWarning(windowManager.getUItext("builtInGroup"));
		else
			editGroup(groupMap.get(tableRowId));
	}

	/** The form of a new (null) or a stored group; group names are unique. */
	private void editGroup(final Group group) {
		final Window win = new Window(windowManager.getUItext("group"));
		win.setModal(true);
		win.center();
		win.setWidth("360px");
		win.setHeight("200px");
		FormLayout form = new FormLayout();
		form.setMargin(true);
		final TextField name = new TextField(windowManager.getUItext("name"));
		final TextField description = new TextField(windowManager.getUItext("description"));
		if (group != null) {
			name.setValue(group.getName());
			description.setValue(group.getDescription() == null ? "" : group.getDescription());
		}
		Button ok = new Button(windowManager.getUItext("ok"), new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				try {
					String n = name.getValue().trim();
					if (n.isEmpty()) {
						name.setComponentError(new UserError(windowManager.getUItext("nameMandatory")));
						return;
					}
					for (Group g : groupMap.values())
						if (g.getName().equals(n) && g != group) {
							name.setComponentError(new UserError(windowManager.getUItext("duplicateName")));
							return;
						}
					// The object returned by Base.save is what gets shown and put into groupMap.
					if (group == null)
						showGroup(Base.save(null, new Group(n, description.getValue())));
					else {
						UpdateMap map = getUpdateMap(Group.Fields.class);
						map.addString(Group.Fields.name, n);
						map.addString(Group.Fields.description, description.getValue());
						Base.update(null, WindowManager.getUser(), group, map);
						showGroup(group);
					}
					// The window closes only after a successful save. A validation error or an
					// exception leaves it open.
					win.close();
				} catch (Exception ex) {
					SharedComponents.showStackTrace(ex);
				}
			}
		});
		windowManager.addButtonStyle(ok);
		form.addComponents(name, description, ok);
		win.setContent(windowManager.add2Panel(form));
		UI.getCurrent().addWindow(win);
	}

	@Override
	protected void deleteData() throws Exception {
		@SuppressWarnings("unchecked")
		final List<Integer> ids = new ArrayList<>((Collection<Integer>) groupTable.getValue());
		boolean builtIn = false;
		// Built-in ids are dropped from the list. For example, a selection of {-1, 5} deletes only
		// 5 and shows the warning.
		for (Iterator<Integer> i = ids.iterator(); i.hasNext();)
			if (i.next() < 0) {
				i.remove();
				builtIn = true;
			}
		if (builtIn)
			SharedComponents.showWarning(windowManager.getUItext("builtInGroup"));
		new DAOtransaction() {
			public void doWork(DAOiface dao) throws Exception {
				// Rights are removed first, then memberships, then the groups themselves, so no
				// deleted group id is still referenced.
				for (Base b : Base.loadEntities(dao, Permissions.class, null, false))
					if (ids.contains(((Permissions) b).getGroup()))
						Permissions.delete(dao, WindowManager.getUser(), (Permissions) b);
				for (Base b : Base.loadEntities(dao, User.class, null, false))
					if (((User) b).getGroups().removeAll(ids))
						Base.save(dao, b);
				for (Integer id : ids)
					Base.delete(dao, groupMap.get(id));
			}
		};
		// The rows and map entries are removed after the transaction block.
		for (Integer id : ids) {
			groupTable.removeItem(id);
			groupMap.remove(id);
		}
		fixMainTableSizeAndSort(12);
	}
}
