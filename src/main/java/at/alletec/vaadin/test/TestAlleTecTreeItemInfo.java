package at.alletec.vaadin.test;

import at.alletec.ci.CI;
import at.alletec.ci.CItype;
import at.alletec.db.Base;
import at.alletec.db.DAOiface;
import at.alletec.db.UpdateCIdata;
import at.alletec.user.SecurityManager;
import at.alletec.util.SharedComponents;
import at.alletec.vaadin.MediaLoader;
import at.alletec.vaadin.TreeComponent;
import at.alletec.vaadin.TreeItem;
import at.alletec.vaadin.TreeItemInfo;

import com.vaadin.event.Action;

import java.util.Arrays;

/**
 * The tree hooks of the sample domain: for a user with the write right, the "Information" node
 * offers an action that adds a new person below it. The person is created by its first save,
 * named from the entered first and last name and connected to "Information".
 */
public class TestAlleTecTreeItemInfo extends TreeItemInfo {

	private final SharedComponents share;
	private final Action newPerson;

	public TestAlleTecTreeItemInfo(SharedComponents share) {
		super(share.getLanguage());
		this.share = share;
		newPerson = new Action(share.getUItext("newCI"), MediaLoader.loadSystemPNGicon("plus"));
	}

	private CI information() throws Exception {
		return share.getDomain().getCI("Information");
	}

	@Override
	public Action[] getActions(int ciID, TreeComponent.TreeItemInternalType type, Action[] actions) {
		try {
			CI info = information();
			if (type != TreeComponent.TreeItemInternalType.TREE || info == null || ciID != info.getHistId()
					|| !SecurityManager.hasWriteRight(null, share.getDomain(), share.getUser())) {
				return actions;
			}
		} catch (Exception e) {
			SharedComponents.showStackTrace(e);
			return actions;
		}
		Action[] list = Arrays.copyOf(actions, actions.length + 1);
		list[actions.length] = newPerson;
		return list;
	}

	/**
	 * Adds the node of a new person (id 0) below "Information" and selects it, which shows the
	 * edit tabs of a new CI; refused while changes are pending.
	 */
	@Override
	public void handleAction(int ciID, Action action) {
		TreeComponent tree = share.getTree();
		if (action != newPerson || tree.checkChanges()) {
			return;
		}
		try {
			CItype person = null;
			for (Base b : Base.loadEntities(null, CItype.class, share.getDomain().getHistId(), null, false)) {
				if ("Person".equals(((CItype) b).getName())) {
					person = share.getDomain().getCItype(b.getHistId());
				}
			}
			Integer parent = tree.getItemId(ciID);
			tree.addSingleNode(null, new TreeItem(0, "???", MediaLoader.loadIcon(null, person.getIcon()), null), parent, person,
					TreeComponent.TreeItemInternalType.TREE, true);
			tree.getTreeComponent().expandItem(parent);
			tree.select(0);
		} catch (Exception e) {
			SharedComponents.showStackTrace(e);
		}
	}

	@Override
	public CI getParentOfCreatedCI() {
		try {
			return information();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * "first last" from the saved person tab; null (the type's name) without either.
	 */
	@Override
	public String callbackCreateCIname(DAOiface dao, UpdateCIdata map) {
		Object first = map.getUpdates().get("firstName");
		Object last = map.getUpdates().get("lastName");
		String name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
		return name.isEmpty() ? null : name;
	}

	@Override
	public CI getSelectionCIafterDiscardingNewCI(CItype type) {
		return getParentOfCreatedCI();
	}
}
