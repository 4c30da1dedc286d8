package at.alletec.vaadin;

import at.alletec.util.SharedComponents;

import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

/**
 * The search node of a domain tree and the search form it shows.
 */
public class SearchComponent implements TabSheetComponentIface {

	private static final String TODO = "Not implemented yet: issue \"Sample domain and the domain view: tree, tabs, templates, search, navigation\"";

	public SearchComponent(SharedComponents share, SearchComponentInfo info) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	public TreeItem getTreeItem() {
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public void init(TabSheet.Tab tab) {
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public Component getComponent() {
		throw new UnsupportedOperationException(TODO);
	}
}
