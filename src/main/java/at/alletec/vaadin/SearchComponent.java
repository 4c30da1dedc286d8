/*
 * Creates a tree item that carries this component and registers itself with share; the button
 * passes the field's text to search. search asks SearchComponentInfo for matching CIs, sorts them
 * by name, replaces the search node's children with them as SEARCH nodes in one DAO transaction,
 * expands the node and shows the count. The tree item must already be in the tree before search
 * runs, since search looks up its node id there.
 */
package at.alletec.vaadin;

import at.alletec.ci.CI;
import at.alletec.db.DAOiface;
import at.alletec.db.DAOtransaction;
import at.alletec.util.SharedComponents;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * The search node of a domain tree and the search form it shows. The found CIs are put below the
 * search node as SEARCH items; the tree's "select" action jumps to them.
 */
public class SearchComponent implements TabSheetComponentIface {

	private final SharedComponents share;
	private final SearchComponentInfo info;
	private final TreeItem treeItem;
	private final TextField field = new TextField();
	private final Label result = new Label();
	private final VerticalLayout layout;

	public SearchComponent(SharedComponents share, SearchComponentInfo info) throws Exception {
		this.share = share;
		this.info = info;
		// Passing this ties the tab of the new tree item to this component's layout and caption.
		treeItem = new TreeItem(TreeItem.createTreeItemId(), share.getUItext("search"), MediaLoader.loadSystemPNGicon("search"), this);
		share.setSearchComponent(this);
		Button button = share.createButton("search", "search", "search");
		button.addClickListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				try {
					search(field.getValue());
				} catch (Exception e) {
					SharedComponents.showStackTrace(e);
				}
			}
		});
		HorizontalLayout form = new HorizontalLayout(field, button);
		form.setSpacing(true);
		layout = new VerticalLayout(form, result);
		layout.setMargin(true);
		layout.setSpacing(true);
	}

	/**
	 * Replaces the results below the search node with the CIs found for the text.
	 */
	public void search(String text) throws Exception {
		final TreeComponent tree = share.getTree();
		final Integer node = tree.getItemId(treeItem.getId());
		// The result arrives as a set without order, so it is copied into a list to sort it.
		final ArrayList<CI> found = new ArrayList<CI>(info.searchCI(text));
		found.sort(new Comparator<CI>() {
			@Override
			public int compare(CI a, CI b) {
				// Case is ignored, so "abc" comes before "Cab".
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		// Old results are removed first so repeated searches do not pile up below the node.
		tree.removeChildren(node);
		// Children are allowed only when something was found, so an empty result leaves a node
		// with nothing to expand.
		tree.getTreeContainer().setChildrenAllowed(node, !found.isEmpty());
		new DAOtransaction() {
			@Override
			public void doWork(DAOiface dao) throws Exception {
				for (CI ci : found) {
					tree.addSingleNode(dao, ci, node, null, TreeComponent.TreeItemInternalType.SEARCH, false);
				}
			}
		};
		tree.getTreeComponent().expandItem(node);
		// The message is formatted with the number of CIs found, which is also the number of nodes
		// just added.
		result.setValue(share.formatUItext("searchResult", found.size()));
	}

	public TreeItem getTreeItem() {
		return treeItem;
	}

	@Override
	public void init(TabSheet.Tab tab) {
		tab.setCaption(share.getUItext("search"));
		tab.setIcon(MediaLoader.loadSystemPNGicon("search"));
	}

	@Override
	public Component getComponent() {
		return layout;
	}
}
