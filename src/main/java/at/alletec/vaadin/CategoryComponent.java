/*
 * openWindow loads every domain and category in one transaction into the two maps and fills the
 * category table. edit copies the chosen category into the form and its ordered domain ids into
 * members; move rewrites members and refills the two domain tables from it. saveData writes form
 * and members in a transaction, replaces the stored memberships only when members changed, and
 * either rebuilds the whole catalog or just updates the category's caption and icon. The form
 * state (category, members, membersChanged, iconData) lives in fields shared by these methods, so
 * edit must run before move or saveData make sense.
 */
package at.alletec.vaadin;

import at.alletec.ci.Image;
import at.alletec.ci.MimeType;
import at.alletec.db.Base;
import at.alletec.db.DAOiface;
import at.alletec.db.DAOtransaction;
import at.alletec.db.SearchCriteria;
import at.alletec.db.UpdateMap;
import at.alletec.domain.DBcategory;
import at.alletec.domain.DBcategoryMembership;
import at.alletec.domain.Domain;
import at.alletec.i18n.Locale;
import at.alletec.util.SharedComponents;

import com.vaadin.data.Property;
import com.vaadin.server.Resource;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Management of the domain categories of the catalog: the categories (main table), the form of
 * the category chosen with MODIFY or created with the new button (name, alias, description,
 * position, icon) and the ordered domains in it. SAVE writes the form and the order and
 * refreshes the catalog.
 */
public class CategoryComponent extends EditBase implements UploadDataExchange {

	private final Locale.LANGUAGE lang;
	private Window win;
	private Table catTable;
	private Table memberTable;
	private Table availableTable;
	private FormLayout form;
	private TextField name;
	private TextField alias;
	private TextArea description;
	private TextField sortIndex;
	private com.vaadin.ui.Image icon;
	/**
	 * Every loaded category by histId, mirroring the rows of catTable; addRow and deleteData keep
	 * both in step.
	 */
	private final LinkedHashMap<Integer, DBcategory> categories = new LinkedHashMap<>();
	/**
	 * All domains, loaded once in openWindow; the domain tables and saveData look member ids up
	 * here.
	 */
	private final HashMap<Integer, Domain> domains = new HashMap<>();
	/** the category in the form; null with the form of a new category */
	private DBcategory category;
	/** the domain ids of the category in the form, in catalog order */
	private final ArrayList<Integer> members = new ArrayList<>();
	/**
	 * Set by every move and cleared by edit; only when it is set does saveData replace the stored
	 * memberships.
	 */
	private boolean membersChanged;
	/**
	 * An uploaded icon not yet saved; non-null makes saveData store it as a new Image, and edit
	 * drops it.
	 */
	private byte[] iconData;
	private MimeType iconType;

	public CategoryComponent(WindowManager wm) throws Exception {
		super(wm, EnumSet.of(ButtonType.ADD, ButtonType.SAVE, ButtonType.DISCARD, ButtonType.MODIFY, ButtonType.DELETE), true);
		// The language used for every alias, description and domain name shown or written here.
		lang = WindowManager.getLocale().getLanguage();
		((Button) getControlButtons().getComponent(0)).setDescription(wm.getUItext("newEntry"));
	}

	public void openWindow() throws Exception {
		VerticalLayout layout = getMainLayout();
		catTable = new Table();
		catTable.addContainerProperty("Icon", com.vaadin.ui.Image.class, null);
		catTable.addContainerProperty(windowManager.getUItext("name"), String.class, null);
		catTable.addContainerProperty(windowManager.getUItext("displayName"), String.class, null);
		catTable.addContainerProperty(windowManager.getUItext("description"), String.class, null);
		catTable.addContainerProperty(windowManager.getUItext("sortIndex"), Integer.class, null);
		setMainTableProperties(catTable, windowManager.getUItext("sortIndex"));
		layout.addComponent(catTable);

		name = new TextField(windowManager.getUItext("name"));
		alias = new TextField(windowManager.getUItext("displayName"));
		description = new TextArea(windowManager.getUItext("description"));
		description.setRows(2);
		sortIndex = new TextField(windowManager.getUItext("sortIndex"));
		icon = new com.vaadin.ui.Image();
		Button upload = new Button();
		upload.setIcon(MediaLoader.loadSystemPNGicon("upload"));
		windowManager.addButtonStyle(upload);
		upload.addClickListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				try {
					ImageComponent.createCategoryIconComponent(CategoryComponent.this, win, windowManager).showUpload();
				} catch (Exception ex) {
					SharedComponents.showStackTrace(ex);
				}
			}
		});
		HorizontalLayout iconLayout = new HorizontalLayout(icon, upload);
		iconLayout.setCaption("Icon");
		iconLayout.setSpacing(true);
		form = new FormLayout(name, alias, description, sortIndex, iconLayout);
		for (AbstractComponent c : new AbstractComponent[] { name, alias, description, sortIndex })
			addValueChangeListener((Property.ValueChangeNotifier) c);

		memberTable = domainTable(windowManager.getUItext("databases"));
		availableTable = domainTable(windowManager.getUItext("availableDatabases"));
		HorizontalLayout tables = new HorizontalLayout(memberTable, moveButtons(), availableTable);
		tables.setSpacing(true);
		tables.setWidth("100%");
		tables.setExpandRatio(memberTable, 1);
		tables.setExpandRatio(availableTable, 1);
		layout.addComponents(form, tables);
		new DAOtransaction() {
			@Override
			public void doWork(DAOiface dao) throws Exception {
				for (Base b : Base.loadEntities(dao, Domain.class, null, false))
					domains.put(b.getHistId(), (Domain) b);
				for (Base b : Base.loadEntities(dao, DBcategory.class, null, false))
					addRow(dao, (DBcategory) b);
			}
		};
		fixMainTableSizeAndSort(6);
		// With no category open, restoreData leaves an empty, disabled form.
		restoreData();
		win = showWindow("categories", "645px", "560px", true);
	}

	private Table domainTable(String caption) {
		Table t = new Table(caption);
		t.addContainerProperty(windowManager.getUItext("name"), String.class, null);
		setTableProperties(t, null);
		return t;
	}

	/** up and down order the selected members; plus adds the selected available domains, minus removes members. */
	private VerticalLayout moveButtons() {
		VerticalLayout v = new VerticalLayout();
		v.setSizeUndefined();
		// The icon names double as the commands that move receives.
		for (String s : new String[] { "arrowup", "arrowdown", "plus", "minus" }) {
			Button b = new Button();
			b.setIcon(MediaLoader.loadSystemPNGicon(s));
			windowManager.addButtonStyle(b);
			b.addClickListener(new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					move(s);
				}
			});
			v.addComponent(b);
		}
		return v;
	}

	@SuppressWarnings("unchecked")
	private void move(String how) {
		// A disabled form means no category is open, so there are no members to change.
		if (!form.isEnabled())
			return;
		// plus takes the selection of the available domains, every other command that of the
		// members; the cast relies on the tables returning a collection of ids.
		Collection<Integer> sel = (Collection<Integer>) (how.equals("plus") ? availableTable : memberTable).getValue();
		if (how.equals("plus")) {
			members.addAll(sel);
		} else if (how.equals("minus")) {
			members.removeAll(sel);
		} else {
			boolean up = how.equals("arrowup");
			// The walk runs towards the direction of movement, so a selected block moves as one.
			// Example up: members [A,B,C], selection {B,C}: k=1 swaps B with A giving [B,A,C], k=2
			// swaps C with A giving [B,C,A]. A selected item at the edge, or behind one that
			// cannot move, stays put.
			for (int k = 0; k < members.size(); k++) {
				int i = up ? k : members.size() - 1 - k, j = up ? i - 1 : i + 1;
				// A swap needs the neighbour inside the list and unselected; swapping two selected
				// items would only reverse them.
				if (sel.contains(members.get(i)) && j >= 0 && j < members.size() && !sel.contains(members.get(j)))
					members.set(j, members.set(i, members.get(j)));
			}
		}
		// Even a move that changed nothing counts as a change here.
		membersChanged = true;
		fillDomainTables();
		// Only a reorder keeps the moved members selected, so they can be moved again; after plus
		// or minus the ids sit in the other table.
		if (!how.equals("plus") && !how.equals("minus"))
			memberTable.setValue(sel);
		setButtons(true);
	}

	/**
	 * Both tables are rebuilt from scratch: members in list order, and every known domain not in
	 * members as available.
	 */
	private void fillDomainTables() {
		memberTable.removeAllItems();
		availableTable.removeAllItems();
		try {
			for (Integer id : members)
				memberTable.addItem(new Object[] { domainName(id) }, id);
			for (Domain d : domains.values())
				if (!members.contains(d.getHistId()))
					availableTable.addItem(new Object[] { domainName(d.getHistId()) }, d.getHistId());
		} catch (Exception e) {
			SharedComponents.showStackTrace(e);
		}
		fixTableSizeAndSort(memberTable, 5);
		fixTableSizeAndSort(availableTable, 5);
	}

	private String domainName(int id) throws Exception {
		Domain d = domains.get(id);
		return SharedComponents.getIstring(d.getAlias(), lang, d.getName());
	}

	private void addRow(DAOiface dao, DBcategory c) throws Exception {
		categories.put(c.getHistId(), c);
		Object[] row = { new com.vaadin.ui.Image(null, MediaLoader.loadIcon(dao, c.getIcon())), c.getName(),
				SharedComponents.getIstring(dao, c.getAlias(), lang), SharedComponents.getIstring(dao, c.getDescription(), lang),
				c.getSortIndex() };
		// Table.addItem ignores an id already present, so the old row is removed first; a save
		// thereby replaces the row in place.
		if (catTable.containsId(c.getHistId()))
			catTable.removeItem(c.getHistId());
		catTable.addItem(row, c.getHistId());
	}

	/** Fills the form with the category (null: an empty form for a new category). */
	private void edit(DBcategory c) {
		// Edit refuses to switch while checkChanges reports pending changes, so unsaved input is
		// never overwritten.
		if (checkChanges()) {
			SharedComponents.showWarning(windowManager.getUItext("pendingChanges"));
			return;
		}
		category = c;
		form.setEnabled(true);
		members.clear();
		try {
			name.setValue(c == null ? "" : c.getName());
			alias.setValue(c == null ? "" : str(SharedComponents.getIstring(c.getAlias(), lang)));
			description.setValue(c == null ? "" : str(SharedComponents.getIstring(c.getDescription(), lang)));
			// A new category is proposed after the others, e.g. with four loaded categories its
			// index is "5".
			sortIndex.setValue(c == null ? Integer.toString(categories.size() + 1) : Integer.toString(c.getSortIndex()));
			icon.setSource(c == null ? null : MediaLoader.loadIcon(null, c.getIcon()));
			if (c != null) {
				// The memberships are sorted by their stored index, which gives members the
				// catalog order that saveData writes back.
				List<Base> list = Base.loadEntities(null, DBcategoryMembership.class, new SearchCriteria(DBcategoryMembership.Fields.dbCategory,
						c.getHistId()), null);
				list.sort(new Comparator<Base>() {
					@Override
					public int compare(Base a, Base b) {
						return Integer.compare(((DBcategoryMembership) a).getIndex(), ((DBcategoryMembership) b).getIndex());
					}
				});
				for (Base b : list)
					members.add(((DBcategoryMembership) b).getDomain());
			}
		} catch (Exception e) {
			SharedComponents.showStackTrace(e);
		}
		fillDomainTables();
		// Switching the form discards an icon uploaded but not saved.
		iconData = null;
		membersChanged = false;
		// a new category is a pending change from the start
		setButtons(c == null);
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	@Override
	protected void addData() throws Exception {
		edit(null);
	}

	@Override
	protected void modifyData(Object tableRowId) throws Exception {
		edit(categories.get(tableRowId));
	}

	/** Discards the form: it shows the last category again, or nothing. */
	@Override
	protected void restoreData() throws Exception {
		// Done before edit, which refuses to switch while checkChanges reports pending changes.
		setButtons(false);
		if (category != null) {
			edit(category);
		} else {
			edit(null);
			// edit(null) marks a new category as changed; with nothing to discard to, the buttons
			// are reset and the form locked instead.
			setButtons(false);
			form.setEnabled(false);
		}
	}

	@Override
	protected void saveData() throws Exception {
		// The sort index is parsed before the name is checked; either fault only warns and writes
		// nothing.
		final String n = name.getValue().trim();
		final int index;
		try {
			index = Integer.parseInt(sortIndex.getValue().trim());
		} catch (NumberFormatException e) {
			SharedComponents.showWarning(windowManager.getUItext("invalidData"));
			return;
		}
		if (n.isEmpty()) {
			SharedComponents.showWarning(windowManager.getUItext("invalidData"));
			return;
		}
		// Whether the catalog's structure changes: a new category, changed members, a new
		// position, or a category with no members. Example: editing only the alias of a category
		// with members at an unchanged index leaves this false, so just the caption is updated.
		final boolean structure = category == null || membersChanged || index != category.getSortIndex() || members.isEmpty();
		new DAOtransaction() {
			@Override
			public void doWork(DAOiface dao) throws Exception {
				// A new category is saved first so it has a histId for the update and the
				// memberships; the update map then sets its fields as for an existing one.
				DBcategory c = category != null ? category : Base.save(dao, new DBcategory(n, 0, 0, 0, index));
				UpdateMap map = getUpdateMap(DBcategory.Fields.class);
				map.addString(DBcategory.Fields.name, n);
				map.addLong(DBcategory.Fields.sortIndex, index);
				// The alias and description are written only where the category already holds a
				// non-zero reference or the field is non-empty, so leaving an empty field empty
				// stores nothing.
				if (c.getAlias() != 0 || !alias.getValue().trim().isEmpty())
					map.addIstring(DBcategory.Fields.alias, alias.getValue().trim(), lang, null);
				if (c.getDescription() != 0 || !description.getValue().trim().isEmpty())
					map.addIstring(DBcategory.Fields.description, description.getValue().trim(), lang, null);
				if (iconData != null)
					map.addLong(DBcategory.Fields.icon, Base.save(dao, new Image(n, iconData, iconType)).getHistId());
				Base.update(dao, WindowManager.getUser(), c, map);
				// The memberships are replaced as a whole and renumbered from 1 in list order,
				// e.g. members [X,Y] give X index 1 and Y index 2.
				if (membersChanged) {
					for (Base b : Base.loadEntities(dao, DBcategoryMembership.class, new SearchCriteria(DBcategoryMembership.Fields.dbCategory,
							c.getHistId()), null))
						Base.delete(dao, b);
					int i = 1;
					for (Integer id : members)
						DBcategoryMembership.create(dao, domains.get(id), WindowManager.getUser(), c, i++);
				}
				addRow(dao, c);
				// For a new category this switches the form from new to the stored category, so a
				// second save updates it instead of creating another.
				category = c;
				if (structure) {
					rebuildCatalog(dao);
				} else {
					windowManager.updateCategoryCaption(c.getHistId(), SharedComponents.getIstring(dao, c.getAlias(), lang, c.getName()));
					if (iconData != null)
						windowManager.updateCategoryIcon(c.getHistId(), MediaLoader.loadIcon(dao, c.getIcon()));
				}
			}
		};
		fixMainTableSizeAndSort(6);
		setButtons(false);
		// Reloading from the stored data also clears membersChanged and iconData.
		edit(category);
	}

	/** Deletes the selected categories with their memberships. */
	@Override
	protected void deleteData() throws Exception {
		@SuppressWarnings("unchecked")
		final Collection<Integer> sel = new ArrayList<>((Collection<Integer>) catTable.getValue());
		new DAOtransaction() {
			@Override
			public void doWork(DAOiface dao) throws Exception {
				// Each category's memberships are deleted before the category itself.
				for (Integer id : sel) {
					for (Base b : Base.loadEntities(dao, DBcategoryMembership.class, new SearchCriteria(DBcategoryMembership.Fields.dbCategory, id),
							null))
						Base.delete(dao, b);
					Base.delete(dao, categories.remove(id));
					catTable.removeItem(id);
				}
				// The catalog is rebuilt once, after all deletions.
				rebuildCatalog(dao);
			}
		};
		// If the open form showed a deleted category, it falls back to the empty, disabled form.
		if (category != null && sel.contains(category.getHistId())) {
			category = null;
			restoreData();
		}
		fixMainTableSizeAndSort(6);
	}

	/** The icon from the upload window of createCategoryIconComponent. */
	@Override
	public void setUploadMemoryData(String fileName, byte[] data, MimeType type) throws Exception {
		// The icon stays in memory until SAVE, but the preview shows at once and the upload counts
		// as a pending change.
		iconData = data;
		iconType = type;
		Resource r = MediaLoader.createIcon(data, type);
		icon.setSource(r);
		setButtons(true);
	}

	@Override
	public void setUploadFileData(String fileName, File file, MimeType type) throws Exception {
		// icons arrive in memory
	}

	/**
	 * Rebuilds the catalog window and menu of the current UI's window manager.
	 */
	public static void rebuildCatalog(DAOiface dao) throws Exception {
		((TreeDBui) UI.getCurrent()).getWindowManager().buildCatalog(dao, true);
	}
}
