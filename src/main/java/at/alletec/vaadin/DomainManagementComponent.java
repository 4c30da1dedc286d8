/*
 * Lists every stored domain in a table and lets the user edit one of them at a time. openWindow
 * builds the install button, the table and a disabled form, loads all Domain entities in one
 * transaction and opens the window. MODIFY copies the selected domain into the form through
 * restoreData. Edits to the text fields and icon uploads enable SAVE and DISCARD. Uploaded icons
 * wait in the icons and iconTypes maps until saveData stores them as Image entities and writes
 * their ids into the domain. Editing and saving go ahead only when
 * windowManager.isOnlyOneOpenDomainOpen allows it.
 */
package at.alletec.vaadin;

import at.alletec.ci.Image;
import at.alletec.ci.MimeType;
import at.alletec.db.Base;
import at.alletec.db.DAOiface;
import at.alletec.db.DAOtransaction;
import at.alletec.db.UpdateMap;
import at.alletec.domain.Domain;
import at.alletec.i18n.Locale;
import at.alletec.util.SharedComponents;

import com.vaadin.data.Property;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;

/**
 * Management of the installed domains: the domains (main table), the form of the domain chosen
 * with MODIFY (name, alias, description, small and big icon; refused while the domain is open in
 * more than one window) and the installation of a domain archive.
 */
public class DomainManagementComponent extends EditBase implements UploadDataExchange {

	private final Locale.LANGUAGE lang;
	private Window win;
	private Table domainTable;
	private FormLayout form;
	private TextField name;
	private TextField alias;
	private TextArea description;
	private com.vaadin.ui.Image smallIcon;
	private com.vaadin.ui.Image bigIcon;
	/**
	 * Domains keyed by hist id, which is also the id of each table row, so MODIFY can look up the
	 * selected row here.
	 */
	private final HashMap<Integer, Domain> domains = new HashMap<>();
	/** the domain in the form */
	private Domain domain;
	/** uploaded icons by "small" and "big", waiting for SAVE */
	private final HashMap<String, byte[]> icons = new HashMap<>();
	/**
	 * MIME types of the pending icons, under the same "small" or "big" keys as icons.
	 */
	private final HashMap<String, MimeType> iconTypes = new HashMap<>();

	public DomainManagementComponent(WindowManager wm) throws Exception {
		// multiSelect is true, so the table's value is a Collection. MODIFY is enabled only when
		// exactly one row is selected.
		super(wm, EnumSet.of(ButtonType.SAVE, ButtonType.DISCARD, ButtonType.MODIFY), true);
		lang = WindowManager.getLocale().getLanguage();
	}

	public void openWindow() throws Exception {
		VerticalLayout layout = getMainLayout();
		Button install = new Button(windowManager.getUItext("install"));
		install.setIcon(MediaLoader.loadSystemPNGicon("upload"));
		install.setDescription(windowManager.getUItext("domainInstallation"));
		windowManager.addButtonStyle(install);
		install.addClickListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				try {
					new InstallDomainComponent(windowManager, DomainManagementComponent.this).show();
				} catch (Exception ex) {
					SharedComponents.showStackTrace(ex);
				}
			}
		});
		// The install button comes before the SAVE, DISCARD and MODIFY buttons.
		getControlButtons().addComponentAsFirst(install);

		domainTable = new Table();
		domainTable.addContainerProperty("Icon", com.vaadin.ui.Image.class, null);
		domainTable.addContainerProperty(windowManager.getUItext("name"), String.class, null);
		domainTable.addContainerProperty(windowManager.getUItext("displayName"), String.class, null);
		domainTable.addContainerProperty(windowManager.getUItext("description"), String.class, null);
		setMainTableProperties(domainTable, windowManager.getUItext("name"));
		layout.addComponent(domainTable);

		name = new TextField(windowManager.getUItext("name"));
		alias = new TextField(windowManager.getUItext("displayName"));
		description = new TextArea(windowManager.getUItext("description"));
		description.setRows(2);
		description.setWidth("400px");
		smallIcon = new com.vaadin.ui.Image();
		bigIcon = new com.vaadin.ui.Image();
		form = new FormLayout(name, alias, description, iconField(smallIcon, "small"), iconField(bigIcon, "big"));
		// The form stays disabled until restoreData runs. Until then domain is null, and the
		// upload buttons read it.
		form.setEnabled(false);
		// Only the three text fields mark pending changes. Icon uploads enable the buttons in
		// setUploadMemoryData.
		for (Property.ValueChangeNotifier n : new Property.ValueChangeNotifier[] { name, alias, description })
			addValueChangeListener(n);
		layout.addComponent(form);

		new DAOtransaction() {
			@Override
			public void doWork(DAOiface dao) throws Exception {
				for (Base b : Base.loadEntities(dao, Domain.class, null, false))
					createDomainTableRow(dao, (Domain) b);
			}
		};
		// The table shows between 1 and 6 rows without scrolling, for example 3 rows for 3
		// domains.
		fixMainTableSizeAndSort(6);
		win = showWindow("domainManagement", "645px", "560px", true);
	}

	/**
	 * size is "small" or "big". It chooses which domain icon the upload dialog starts from and
	 * forms the caption id, for example "smallIcon".
	 */
	private HorizontalLayout iconField(com.vaadin.ui.Image image, final String size) {
		Button upload = new Button();
		upload.setIcon(MediaLoader.loadSystemPNGicon("upload"));
		windowManager.addButtonStyle(upload);
		upload.addClickListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				try {
					boolean small = size.equals("small");
					Image current = Image.load(null, small ? domain.getSmallIcon() : domain.getBigIcon());
					// The uploaded bytes come back to this component through setUploadMemoryData.
					ImageComponent.createDomainIconComponent(DomainManagementComponent.this, new SharedComponents(null, null, windowManager), win, current, small).showUpload();
				} catch (Exception ex) {
					SharedComponents.showStackTrace(ex);
				}
			}
		});
		HorizontalLayout h = new HorizontalLayout(image, upload);
		h.setSpacing(true);
		h.setCaption(windowManager.getUItext(size + "Icon"));
		return h;
	}

	/**
	 * Adds (or renews) the table row of a domain, e.g. of a freshly installed one.
	 */
	public void createDomainTableRow(DAOiface dao, Domain domain) throws Exception {
		// Storing the domain again under the same hist id replaces the older object in the map.
		domains.put(domain.getHistId(), domain);
		Object[] row = { new com.vaadin.ui.Image(null, MediaLoader.loadIcon(dao, domain.getSmallIcon())), domain.getName(),
				SharedComponents.getIstring(dao, domain.getAlias(), lang), SharedComponents.getIstring(dao, domain.getDescription(), lang) };
		// Table.addItem does not overwrite an existing item id, so the old row is removed first.
		// This keeps one row per domain.
		if (domainTable.containsId(domain.getHistId()))
			domainTable.removeItem(domain.getHistId());
		domainTable.addItem(row, domain.getHistId());
		fixMainTableSizeAndSort(6);
	}

	@Override
	protected void modifyData(Object tableRowId) throws Exception {
		// While changes are pending, a different domain cannot be loaded. The user must save or
		// discard first.
		if (checkChanges()) {
			SharedComponents.showWarning(windowManager.getUItext("pendingChanges"));
			return;
		}
		Domain d = domains.get(tableRowId);
		// When this check refuses, the form keeps showing the previous domain.
		if (windowManager.isOnlyOneOpenDomainOpen(d)) {
			domain = d;
			restoreData();
		}
	}

	/** Shows the stored values of the domain in the form again. */
	@Override
	protected void restoreData() throws Exception {
		// Clearing the map drops any uploaded icons that were not saved.
		icons.clear();
		name.setValue(domain.getName());
		// str turns a null istring into "", for example when the alias has no text in lang.
		alias.setValue(str(SharedComponents.getIstring(domain.getAlias(), lang)));
		description.setValue(str(SharedComponents.getIstring(domain.getDescription(), lang)));
		smallIcon.setSource(MediaLoader.loadIcon(null, domain.getSmallIcon()));
		bigIcon.setSource(MediaLoader.loadIcon(null, domain.getBigIcon()));
		form.setEnabled(true);
		// The setValue calls above fire the change listeners, which enable SAVE and DISCARD. They
		// are disabled again here, so the form starts with no pending changes.
		setButtons(false);
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	@Override
	protected void saveData() throws Exception {
		final String n = name.getValue().trim();
		// This is checked again at save time, because the domain may have been opened in another
		// window after MODIFY.
		if (!windowManager.isOnlyOneOpenDomainOpen(domain))
			return;
		name.setComponentError(null);
		// An empty name fails on the first entry. A name that equals another domain's name fails
		// only when the hist ids differ. Keeping the domain's own name passes because its hist id
		// matches.
		for (Domain d : domains.values())
			if (n.isEmpty() || (d.getName().equals(n) && d.getHistId() != domain.getHistId())) {
				name.setComponentError(new com.vaadin.server.UserError(windowManager.getUItext(n.isEmpty() ? "emptyDBname" : "duplicateDBname")));
				return;
			}
		new DAOtransaction() {
			@Override
			public void doWork(DAOiface dao) throws Exception {
				UpdateMap map = getUpdateMap(Domain.Fields.class);
				map.addString(Domain.Fields.name, n);
				// The alias is written when the domain already has one (id not 0) or when the
				// field has text. An empty field therefore never creates a new entry.
				if (domain.getAlias() != 0 || !alias.getValue().trim().isEmpty())
					map.addIstring(Domain.Fields.alias, alias.getValue().trim(), lang, null);
				if (domain.getDescription() != 0 || !description.getValue().trim().isEmpty())
					map.addIstring(Domain.Fields.description, description.getValue().trim(), lang, null);
				// Each pending icon is saved as a new Image named name_size, for example
				// "hr_small". Its hist id goes into the smallIcon or bigIcon field.
				for (String s : icons.keySet())
					map.addLong(s.equals("small") ? Domain.Fields.smallIcon : Domain.Fields.bigIcon, Base.save(dao, new Image(n + "_" + s, icons.get(s),
							iconTypes.get(s))).getHistId());
				Base.update(dao, WindowManager.getUser(), domain, map);
				// The row is rebuilt with the same dao after the update, so it shows the new name,
				// alias and icon.
				createDomainTableRow(dao, domain);
				windowManager.updateDBpanelCaption(domain, SharedComponents.getIstring(dao, domain.getAlias(), lang, domain.getName()));
				// Only the panels whose icon was uploaded are refreshed.
				if (icons.containsKey("big"))
					windowManager.updateDBpanelBigIcon(dao, domain);
				if (icons.containsKey("small"))
					windowManager.updateTabsheetIcon(dao, domain);
			}
		};
		// the servlets' copy of the domain gets the new name
		Domain.initializeDomain(n);
		// Reloads the form from the updated domain, clears the pending icons and disables SAVE and
		// DISCARD.
		restoreData();
	}

	@Override
	protected void deleteData() throws Exception {
		// domains are not deleted here (no DELETE button)
	}

	/** A small or big icon from the upload window of createDomainIconComponent. */
	@Override
	public void setUploadMemoryData(String fileName, byte[] data, MimeType type) throws Exception {
		// fileName is the key "small" or "big". A second upload of the same size replaces the
		// first one.
		icons.put(fileName, data);
		iconTypes.put(fileName, type);
		(fileName.equals("small") ? smallIcon : bigIcon).setSource(MediaLoader.createIcon(data, type));
		// A new icon counts as a pending change, just like text edits.
		setButtons(true);
	}

	@Override
	public void setUploadFileData(String fileName, File file, MimeType type) throws Exception {
		// icons arrive in memory
	}
}
