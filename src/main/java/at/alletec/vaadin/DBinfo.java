/*
 * Opens a window about the current domain. Its first tab is a form with the domain's name, alias
 * and description, its small and big icons and the number of its CIs. ImageComponent adds a tab of
 * global images to the same tab sheet. The constructor only keeps the SharedComponents, so every
 * value is read again each time openWindow runs.
 */
package at.alletec.vaadin;

import at.alletec.domain.Domain;
import at.alletec.util.SharedComponents;

import com.vaadin.server.Resource;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

/**
 * A window with information on the current domain (name, alias, description, icons, number of
 * CIs) and a tab with the domain's global images.
 */
public class DBinfo {

	private final SharedComponents share;

	public DBinfo(SharedComponents share) throws Exception {
		this.share = share;
	}

	public void openWindow() throws Exception {
		Domain d = share.getDomain();
		FormLayout form = new FormLayout();
		form.setMargin(true);
		form.addComponent(label("name", d.getName()));
		form.addComponent(label("alias", share.getIstring(d.getAlias())));
		form.addComponent(label("description", share.getIstring(d.getDescription())));
		HorizontalLayout icons = new HorizontalLayout();
		icons.setSpacing(true);
		icons.setCaption(share.getUItext("icons"));
		for (int id : new int[] { d.getSmallIcon(), d.getBigIcon() }) {
			// An icon id of 0 adds no image, so a domain without icons shows an empty row.
			if (id != 0) {
				Resource r = MediaLoader.loadIcon(null, id);
				icons.addComponent(new com.vaadin.ui.Image(null, r));
			}
		}
		form.addComponent(icons);
		// The count is the size of the domain's CI collection, turned into text for the label.
		form.addComponent(label("ciCount", String.valueOf(d.getCIs().size())));

		TabSheet tabSheet = new TabSheet();
		tabSheet.setSizeFull();
		share.addTabStyle(tabSheet);
		tabSheet.addTab(form, share.getUItext("dbInfo"), MediaLoader.loadSystemPNGicon("info"));
		// show() puts the global images tab into the tab sheet that this window displays.
		ImageComponent.createGlobalImageComponent(share, tabSheet).show();

		Window window = new Window(share.getUItext("dbInfo") + ": " + share.getDomainComponent().getDomainAlias(), tabSheet);
		window.setWidth("500px");
		window.setHeight("400px");
		window.center();
		UI.getCurrent().addWindow(window);
	}

	/**
	 * captionId is a UI text id, such as "name", that share translates.
	 */
	private Label label(String captionId, String value) {
		Label l = new Label(value);
		l.setCaption(share.getUItext(captionId));
		return l;
	}
}
