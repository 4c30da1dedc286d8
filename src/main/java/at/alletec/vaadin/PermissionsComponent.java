/*
 * Builds its table in the constructor: one row per stored Domain, with the number of Permissions
 * entities loaded for that domain's histId. Each row id is the domain's histId as text and is also
 * the key into domainMap, so modifyData can hand EditPermissons a row id that getDomainMap
 * resolves back to the Domain. getCell exposes a row's cell Property so the shown values can be
 * changed without rebuilding the table.
 */
package at.alletec.vaadin;

import at.alletec.db.Base;
import at.alletec.db.DAOiface;
import at.alletec.db.DAOtransaction;
import at.alletec.domain.Domain;
import at.alletec.user.Permissions;

import com.vaadin.data.Property;
import com.vaadin.ui.Table;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The access rights of the groups, one table row per domain; MODIFY edits the rights of the
 * selected domain in EditPermissons.
 */
public class PermissionsComponent extends EditBase {

	private final Table domainTable;
	private final HashMap<String, Domain> domainMap = new HashMap<>();

	public PermissionsComponent(WindowManager wm) throws Exception {
		super(wm, EnumSet.of(ButtonType.MODIFY), false);
		domainTable = new Table();
		domainTable.addContainerProperty(wm.getUItext("database"), String.class, null);
		// The column type is Long, which is why the count is stored in a long variable.
		domainTable.addContainerProperty(wm.getUItext("groups"), Long.class, null);
		setMainTableProperties(domainTable, wm.getUItext("database"));
		getMainLayout().addComponent(domainTable);
		new DAOtransaction() {
			public void doWork(DAOiface dao) throws Exception {
				for (Base b : Base.loadEntities(dao, Domain.class, null, false)) {
					Domain d = (Domain) b;
					// the row id is the domain's histId as text
					String rowId = String.valueOf(d.getHistId());
					domainMap.put(rowId, d);
					// The size of the loaded list is the group count shown; a domain without
					// Permissions shows 0.
					long groups = Base.loadEntities(dao, Permissions.class, d.getHistId(), null, null).size();
					domainTable.addItem(new Object[] { d.getName(), groups }, rowId);
				}
			}
		};
		fixMainTableSizeAndSort(10);
	}

	public void openWindow() throws Exception {
		showWindow("accessRights", "400px", "300px", false).center();
	}

	@Override
	protected void modifyData(Object tableRowId) throws Exception {
		// The row id is the String histId that getDomainMap uses as key.
		new EditPermissons((String) tableRowId, this).openWindow();
	}

	/**
	 * Left empty because only MODIFY is offered.
	 */
	@Override
	protected void deleteData() throws Exception {
	}

	public WindowManager getWindowManager() {
		return windowManager;
	}

	/**
	 * The domains by table row id.
	 */
	public Map<String, Domain> getDomainMap() {
		return domainMap;
	}

	public Property getCell(Object rowId, Object propertyId) {
		return domainTable.getContainerProperty(rowId, propertyId);
	}
}
