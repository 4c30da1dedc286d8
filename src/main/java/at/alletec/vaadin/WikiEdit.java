package at.alletec.vaadin;

import at.alletec.db.DAOiface;
import at.alletec.ui.UItab;
import at.alletec.util.SharedComponents;

import com.vaadin.server.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;

import org.vaadin.openesignforms.ckeditor.CKEditorTextField;

/**
 * The editor of a WIKI tab, with its image gallery.
 */
public class WikiEdit implements DataImport, EditIface {

	private static final String TODO = "Not implemented yet: issue \"Editing CI data: DefaultEdit, templates, WikiEdit, pending changes\"";

	public WikiEdit(DAOiface dao, SharedComponents share, String caption, Resource icon, boolean useCKEditor,
			DataTabSheetComponent sheet, UItab tab, Label viewLabel, boolean writeRight) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public void setOuterTab(TabSheet.Tab tab) {
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public TabSheet.Tab getOuterTab() {
		throw new UnsupportedOperationException(TODO);
	}

	/**
	 * The edit tab sheet; ImageComponent adds the images tab to it.
	 */
	@Override
	public Component getComponent() {
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public String getName() {
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public Resource getResource() {
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public boolean isDataImport(String tabInternalName) {
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public void update(DAOiface dao) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	public ComponentContainer getGallery() {
		throw new UnsupportedOperationException(TODO);
	}

	public void enableImageButton(boolean enabled) {
		throw new UnsupportedOperationException(TODO);
	}

	public void resetVsplit() {
		throw new UnsupportedOperationException(TODO);
	}

	public void adjustVsplit(int maxThumbnailHeight, boolean widthOver300) {
		throw new UnsupportedOperationException(TODO);
	}

	public CKEditorTextField getCKEditorTextField() {
		throw new UnsupportedOperationException(TODO);
	}
}
