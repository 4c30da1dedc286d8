/*
 * Shows the stored users in a table whose item ids are user histIds, and keeps userMap and
 * groupNames in step with it. The constructor fills groupNames with ADMIN first, then the stored
 * groups, then adds a row for each stored user through showUser. editUser checks the form and
 * hands it to saveUser, which saves a new user or updates a stored one and refreshes its row. The
 * image button records imageUser; the uploaded data arrives in setUploadMemoryData, or in
 * setUploadFileData, which reads the file into memory and delegates.
 */
package at.alletec.vaadin;

import at.alletec.ci.Image;
import at.alletec.ci.MimeType;
import at.alletec.db.Base;
import at.alletec.db.DAOiface;
import at.alletec.db.DAOtransaction;
import at.alletec.db.UpdateMap;
import at.alletec.user.Group;
import at.alletec.user.User;
import at.alletec.util.SharedComponents;

import com.vaadin.server.UserError;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Management of the users: ADD and MODIFY open a form (name, display name, password, groups and,
 * for a stored user, the user image); DELETE removes the selected users.
 */
public class UserComponent extends EditBase implements UploadDataExchange {

	/**
	 * Item ids are user histIds, the same keys as userMap; the columns are name, display name and
	 * the comma-joined group names.
	 */
	private final Table userTable;
	private final HashMap<Integer, User> userMap = new HashMap<>();
	/** The groups a user can join: the stored ones and ADMIN. */
	private final LinkedHashMap<Integer, String> groupNames = new LinkedHashMap<>();
	/** The user whose image is being uploaded. */
	private User imageUser;

	public UserComponent(WindowManager wm) throws Exception {
		super(wm, EnumSet.of(ButtonType.ADD, ButtonType.MODIFY, ButtonType.DELETE), true);
		userTable = new Table();
		userTable.addContainerProperty(wm.getUItext("name"), String.class, null);
		userTable.addContainerProperty(wm.getUItext("displayName"), String.class, null);
		userTable.addContainerProperty(wm.getUItext("groups"), String.class, null);
		setMainTableProperties(userTable, wm.getUItext("name"));
		getMainLayout().addComponent(userTable);
		// ADMIN is put first so it heads the option list, since LinkedHashMap keeps insertion
		// order; a stored group with the same histId would replace the name but keep this
		// position.
		groupNames.put(Group.getAdmin().getHistId(), Group.getAdmin().getName());
		// Groups are loaded before users so showUser can turn each group id into a name.
		new DAOtransaction() {
			public void doWork(DAOiface dao) throws Exception {
				for (Base b : Base.loadEntities(dao, Group.class, null, false))
					groupNames.put(b.getHistId(), ((Group) b).getName());
				for (Base b : Base.loadEntities(dao, User.class, null, false))
					showUser((User) b);
			}
		};
	}

	/** Adds or refreshes the user's table row. */
	private void showUser(User user) {
		StringJoiner groups = new StringJoiner(", ");
		// Ids without a known name are left out: groups {admin id, 99} with 99 unknown show only
		// the admin name.
		for (Integer id : user.getGroups())
			if (groupNames.containsKey(id))
				groups.add(groupNames.get(id));
		userMap.put(user.getHistId(), user);
		// The old row is removed first because addItem leaves an existing item id unchanged; this
		// way the same call both adds and refreshes.
		userTable.removeItem(user.getHistId());
		userTable.addItem(new Object[] { user.getName(), user.getDisplayName(), groups.toString() }, user.getHistId());
		fixMainTableSizeAndSort(12);
	}

	public void openWindow() throws Exception {
		showWindow("user", "500px", "400px", false).center();
	}

	@Override
	protected void addData() throws Exception {
		editUser(null);
	}

	@Override
	protected void modifyData(Object tableRowId) throws Exception {
		// The table row id is the user histId, so it looks up the user directly.
		editUser(userMap.get(tableRowId));
	}

	/**
	 * The form of a new (null) or a stored user; a stored user keeps the password when the field
	 * stays empty.
	 */
	private void editUser(final User user) {
		final Window win = new Window(windowManager.getUItext("user"));
		win.setModal(true);
		win.center();
		win.setWidth("360px");
		win.setHeight("340px");
		FormLayout form = new FormLayout();
		form.setMargin(true);
		final TextField name = new TextField(windowManager.getUItext("name"));
		final TextField displayName = new TextField(windowManager.getUItext("displayName"));
		final PasswordField password = new PasswordField(windowManager.getUItext("password"));
		final OptionGroup groups = new OptionGroup(windowManager.getUItext("groups"));
		groups.setMultiSelect(true);
		for (Integer id : groupNames.keySet()) {
			groups.addItem(id);
			groups.setItemCaption(id, groupNames.get(id));
		}
		if (user != null) {
			name.setValue(user.getName());
			// The name identifies a stored user and cannot change; only a new user's name is
			// checked for duplicates below.
			name.setReadOnly(true);
			displayName.setValue(user.getDisplayName() == null ? "" : user.getDisplayName());
			groups.setValue(user.getGroups());
		}
		form.addComponents(name, displayName, password, groups);
		// Only a stored user gets the image button, since the upload updates an existing user
		// record.
		if (user != null) {
			Button image = new Button(windowManager.getUItext("image"), new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					editImage(user);
				}
			});
			windowManager.addButtonStyle(image);
			form.addComponent(image);
		}
		Button ok = new Button(windowManager.getUItext("ok"), new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				try {
					// Trimmed first, so a name of only spaces counts as empty.
					String n = name.getValue().trim();
					// Earlier error markers are cleared before the checks, so a corrected field
					// loses its marker.
					name.setComponentError(null);
					password.setComponentError(null);
					// The checks stop at the first failure, so one click shows at most one error;
					// the password is mandatory only for a new user.
					if (n.isEmpty())
						name.setComponentError(new UserError(windowManager.getUItext("nameMandatory")));
					else if (user == null && User.load(null, n) != null)
						name.setComponentError(new UserError(windowManager.getUItext("duplicateName")));
					else if (user == null && password.getValue().isEmpty())
						password.setComponentError(new UserError(windowManager.getUItext("passwordMandatory")));
					else {
						// With multi-select on, the option group value is the collection of
						// selected item ids, which are group histIds.
						@SuppressWarnings("unchecked")
						Collection<Integer> ids = (Collection<Integer>) groups.getValue();
						saveUser(user, n, displayName.getValue(), password.getValue(), ids);
						// The window closes only when saveUser returns normally; an exception
						// leaves it open and shows the stack trace.
						win.close();
					}
				} catch (Exception ex) {
					SharedComponents.showStackTrace(ex);
				}
			}
		});
		windowManager.addButtonStyle(ok);
		form.addComponent(ok);
		win.setContent(windowManager.add2Panel(form));
		UI.getCurrent().addWindow(win);
	}

	private void saveUser(final User user, String name, final String displayName, final String password, final Collection<Integer> groups)
			throws Exception {
		if (user == null) {
			// The row is built from the object Base.save returns; the selected groups are copied
			// into a new set.
			showUser(Base.save(null, new User(name, displayName, password, new HashSet<>(groups))));
			return;
		}
		new DAOtransaction() {
			public void doWork(DAOiface dao) throws Exception {
				// An empty password field keeps the stored password.
				if (!password.isEmpty())
					user.setPassword(password);
				// Copying before clear keeps the selection intact even if the given collection is
				// the user's own group set.
				Set<Integer> ids = new HashSet<>(groups);
				user.getGroups().clear();
				user.getGroups().addAll(ids);
				// Only the display name goes through the update map; password and groups were
				// changed on the object above.
				UpdateMap map = getUpdateMap(User.Fields.class);
				map.addString(User.Fields.displayName, displayName);
				Base.update(dao, WindowManager.getUser(), user, map);
			}
		};
		// The row is refreshed after the transaction, so it shows the new display name and groups.
		showUser(user);
	}

	/** Opens the upload of the user image; the image arrives in setUploadMemoryData. */
	private void editImage(User user) {
		try {
			// Kept in a field because setUploadMemoryData receives no user.
			imageUser = user;
			Window win = new Window(windowManager.getUItext("image"));
			win.setModal(true);
			win.center();
			win.setWidth("420px");
			win.setHeight("300px");
			ImageComponent.createUserImageComponent(this, user, win, windowManager).show();
			UI.getCurrent().addWindow(win);
		} catch (Exception e) {
			SharedComponents.showStackTrace(e);
		}
	}

	/** Stores the uploaded picture as the image of the user and drops the former one. */
	@Override
	public void setUploadMemoryData(String fileName, final byte[] data, final MimeType type) throws Exception {
		new DAOtransaction() {
			public void doWork(DAOiface dao) throws Exception {
				// The old image id is read before the update so that image can be deleted once the
				// user points to the new one; 0 means no image.
				int old = imageUser.getImage();
				Image img = Base.save(dao, new Image(imageUser.getName(), data, type));
				UpdateMap map = getUpdateMap(User.Fields.class);
				map.addLong(User.Fields.image, img.getHistId());
				Base.update(dao, WindowManager.getUser(), imageUser, map);
				// The old image is deleted last, in the same transaction as the save and the
				// update.
				deleteImage(dao, old);
			}
		};
	}

	@Override
	public void setUploadFileData(String fileName, File file, MimeType type) throws Exception {
		setUploadMemoryData(fileName, Files.readAllBytes(file.toPath()), type);
	}

	private static void deleteImage(DAOiface dao, int histId) throws Exception {
		// An id of 0 skips the load, and an id that loads nothing is skipped too.
		Image img = histId == 0 ? null : Image.load(dao, histId);
		if (img != null)
			Base.delete(dao, img);
	}

	@Override
	protected void deleteData() throws Exception {
		@SuppressWarnings("unchecked")
		final Collection<Integer> set = (Collection<Integer>) userTable.getValue();
		new DAOtransaction() {
			public void doWork(DAOiface dao) throws Exception {
				for (Integer id : set) {
					User user = userMap.get(id);
					Base.delete(dao, user);
					// Each user is deleted and then its image, all in one transaction.
					deleteImage(dao, user.getImage());
				}
			}
		};
		// Iterating an array copy keeps row removal from disturbing the loop over the selection
		// collection.
		for (Integer id : set.toArray(new Integer[0])) {
			userTable.removeItem(id);
			userMap.remove(id);
		}
		fixMainTableSizeAndSort(12);
	}
}
