package at.alletec.vaadin;

import com.vaadin.server.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

/**
 * An editor shown as a tab of the data tab sheet.
 */
public interface EditIface {

	/** The tab of the data tab sheet that holds the editor. */
	void setOuterTab(TabSheet.Tab tab);

	TabSheet.Tab getOuterTab();

	Component getComponent();

	/** The tab caption. */
	String getName();

	/** The tab icon. */
	Resource getResource();
}
