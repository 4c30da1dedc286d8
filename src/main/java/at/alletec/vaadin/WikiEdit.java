package at.alletec.vaadin;

import at.alletec.ci.CI;
import at.alletec.ci.CIimage;
import at.alletec.ci.CIstring;
import at.alletec.db.Base;
import at.alletec.db.DAOhelper;
import at.alletec.db.DAOiface;
import at.alletec.db.UpdateCIdata;
import at.alletec.ui.Import;
import at.alletec.ui.UIelement;
import at.alletec.ui.UItab;
import at.alletec.ui.UItextArea;
import at.alletec.util.SharedComponents;

import com.vaadin.data.Property;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;

import java.util.List;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;
import org.vaadin.openesignforms.ckeditor.CKEditorTextField;

/**
 * The editor of a WIKI tab: the wiki text (the tab's first text area) in a rich-text editor, or
 * as HTML source without CKEditor, with save and discard, and a gallery of the CI's images above
 * the editor whose thumbnails insert $IMAGE(name). The images tab is added by ImageComponent.
 */
public class WikiEdit implements DataImport, EditIface {

	/** split position that shows only the button bar */
	private static final int BAR_HEIGHT = 36;

	private final SharedComponents share;
	private final DataTabSheetComponent sheet;
	private final UItab tab;
	private final Label viewLabel;
	private final String name;
	private final Resource resource;
	private final CI ci;
	private final UIelement textElement;
	private final TabSheet tabsheet = new TabSheet();
	private final CKEditorTextField ckEditor;
	private final AbstractField<String> editor;
	private final HorizontalLayout gallery = new HorizontalLayout();
	private final VerticalSplitPanel vsplit = new VerticalSplitPanel();
	private final Button save;
	private final Button discard;
	private final Button imageButton;
	private ImageComponent images;
	private TabSheet.Tab outerTab;
	private TabSheet.Tab editorTab;
	/** the stored wiki text */
	private String text = "";
	/** height of the gallery as last adjusted, and whether the split shows it */
	private int galleryHeight;
	private boolean galleryShown;

	public WikiEdit(DAOiface dao, SharedComponents share, String caption, Resource icon, boolean useCKEditor,
			DataTabSheetComponent sheet, UItab tab, Label viewLabel, boolean writeRight) throws Exception {
		this.share = share;
		this.sheet = sheet;
		this.tab = tab;
		this.viewLabel = viewLabel;
		this.name = caption;
		this.resource = icon;
		ci = sheet.getActualCI();
		UIelement textArea = null;
		for (UIelement ue : tab.getUIelements()) {
			if (ue instanceof UItextArea) {
				textArea = ue;
				break;
			}
		}
		textElement = textArea;
		if (ci != null && textElement != null) {
			CIstring s = CIstring.load(dao, ci.getHistId(), textElement.getComposedId(), null);
			if (s != null && s.getData() != null) {
				text = s.getData();
			}
		}
		sheet.setContent(dao, viewLabel, text, ci, tab, true);
		boolean editable = writeRight && ci != null && textElement != null;

		if (useCKEditor) {
			ckEditor = new CKEditorTextField();
			editor = ckEditor;
		} else {
			ckEditor = null;
			AceEditor ace = new AceEditor();
			ace.setMode(AceMode.html);
			editor = ace;
		}
		editor.setValue(text);
		editor.setSizeFull();
		editor.setImmediate(true);
		editor.setReadOnly(!editable);
		editor.addValueChangeListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				enableButtons(true);
			}
		});

		save = button("save", null);
		save.addClickListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				try {
					save();
				} catch (Exception ex) {
					SharedComponents.showStackTrace(ex);
				}
			}
		});
		discard = button("discard", "discardWIKI");
		discard.addClickListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				editor.setValue(text);
				enableButtons(false);
				SharedComponents.showNotification(share.getUItext("changesDiscarded"));
			}
		});
		imageButton = button("pictures", "images");
		imageButton.addClickListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				try {
					toggleGallery();
				} catch (Exception ex) {
					SharedComponents.showStackTrace(ex);
				}
			}
		});
		HorizontalLayout bar = new HorizontalLayout(SharedComponents.createHSpacer(1), save, discard, imageButton);
		bar.setSpacing(true);
		save.setVisible(editable);
		discard.setVisible(editable);
		imageButton.setVisible(editable);
		gallery.setSpacing(true);
		Panel galleryPanel = new Panel(gallery);
		VerticalLayout top = new VerticalLayout(SharedComponents.createVSpacer(2), bar, SharedComponents.createVSpacer(2), galleryPanel);
		vsplit.setFirstComponent(top);
		vsplit.setSecondComponent(editor);
		vsplit.setSizeFull();
		resetVsplit();

		share.addTabStyle(tabsheet);
		tabsheet.setSizeFull();
		editorTab = tabsheet.addTab(vsplit, share.getCheckedIstring(dao, textElement == null ? 0 : textElement.getDisplayName()),
				MediaLoader.loadSystemPNGicon("edit"));
		enableButtons(false);
		enableImageButton(false);

		UIelement imagesElement = ci == null ? null : ci.getCItypeObj().getUIelement("images");
		if (editable && imagesElement != null) {
			List<Base> preloaded = CIimage.loadAll(dao, ci.getHistId(), imagesElement.getComposedId(), true);
			images = ImageComponent.createWIKIimageComponent(share, this, ci, imagesElement, preloaded);
			images.show();
			enableImageButton(!preloaded.isEmpty());
		}
	}

	private Button button(String icon, String description) {
		Button b = new Button();
		b.setIcon(MediaLoader.loadSystemPNGicon(icon));
		share.addButtonStyle(b);
		if (description != null) {
			b.setDescription(share.getUItext(description));
		}
		return b;
	}

	/**
	 * Like DefaultEdit: the buttons follow the pending change of the editor tab.
	 */
	private void enableButtons(boolean flag) {
		save.setEnabled(flag);
		discard.setEnabled(flag);
		if (flag) {
			share.addPendingChanges(outerTab, editorTab);
		} else {
			share.removePendingChanges(outerTab, editorTab);
		}
	}

	/**
	 * Stores the editor text as the CI's wiki text and shows it in the view tab.
	 */
	private void save() throws Exception {
		if (!share.getWindowManager().isOnlyOneOpenDomainOpen(share.getDomain())) {
			return;
		}
		String value = editor.getValue() == null ? "" : editor.getValue();
		if (value.equals(text)) {
			SharedComponents.showNotification(share.getUItext("noChanges"));
			enableButtons(false);
			return;
		}
		DAOhelper dao = new DAOhelper(share.getDomain(), share.getUser());
		try {
			dao.beginTransaction();
			UpdateCIdata up = new UpdateCIdata(ci, tab, share.getLanguage());
			up.addString(textElement.getFieldName(), value);
			dao.saveOrUpdateCIdata(ci, up);
			sheet.setContent(dao.getDAOiface(), viewLabel, value, ci, tab, true);
			dao.endTransaction();
		} catch (Exception e) {
			dao.rollback();
			throw e;
		}
		text = value;
		enableButtons(false);
		SharedComponents.showNotification(share.getUItext("changesSaved"));
	}

	/**
	 * Shows the gallery (loading the images the first time) or hides it.
	 */
	private void toggleGallery() throws Exception {
		if (galleryShown) {
			resetVsplit();
			return;
		}
		images.updateImages(false);
		if (galleryHeight > 0) {
			vsplit.setSplitPosition(BAR_HEIGHT + galleryHeight, Sizeable.Unit.PIXELS);
			galleryShown = true;
		}
	}

	@Override
	public void setOuterTab(TabSheet.Tab tab) {
		outerTab = tab;
	}

	@Override
	public TabSheet.Tab getOuterTab() {
		return outerTab;
	}

	/**
	 * The edit tab sheet; ImageComponent adds the images tab to it.
	 */
	@Override
	public Component getComponent() {
		return tabsheet;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Resource getResource() {
		return resource;
	}

	@Override
	public boolean isDataImport(String tabInternalName) {
		Import dataImport = tab.getDataImport();
		return dataImport != null && (dataImport.checkUpdate("*") || dataImport.checkUpdate(tabInternalName));
	}

	/**
	 * Renders the stored wiki text again with the current data.
	 */
	@Override
	public void update(DAOiface dao) throws Exception {
		sheet.setContent(dao, viewLabel, text, ci, tab, true);
	}

	public ComponentContainer getGallery() {
		return gallery;
	}

	/**
	 * The gallery is offered only with images and with the rich-text editor that inserts them.
	 */
	public void enableImageButton(boolean enabled) {
		imageButton.setEnabled(enabled && ckEditor != null);
	}

	/**
	 * Hides the gallery.
	 */
	public void resetVsplit() {
		vsplit.setSplitPosition(BAR_HEIGHT, Sizeable.Unit.PIXELS);
		galleryShown = false;
	}

	/**
	 * Shows the gallery, as high as its highest thumbnail, with room for a scroll bar when the
	 * thumbnails are wider than 300 pixels together.
	 */
	public void adjustVsplit(int maxThumbnailHeight, boolean widthOver300) {
		if (ckEditor == null) {
			return;
		}
		galleryHeight = maxThumbnailHeight + 12 + (widthOver300 ? 18 : 0);
		vsplit.setSplitPosition(BAR_HEIGHT + galleryHeight, Sizeable.Unit.PIXELS);
		galleryShown = true;
	}

	public CKEditorTextField getCKEditorTextField() {
		return ckEditor;
	}
}
