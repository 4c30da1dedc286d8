package at.alletec.vaadin;

import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

/**
 * The content of a tree item that has its own component instead of CI data (e.g. the search).
 */
public interface TabSheetComponentIface {

	/** Receives the tab that will show the component. */
	void init(TabSheet.Tab tab) throws Exception;

	Component getComponent();
}
