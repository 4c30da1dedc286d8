package at.alletec.vaadin;

import at.alletec.ci.CIimage;
import at.alletec.db.Base;
import at.alletec.db.UpdateMap;
import at.alletec.user.SecurityManager;
import at.alletec.util.SharedComponents;
import at.alletec.vaadin.ImageComponent.ComponentType;

import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

/**
 * The edit dialog of one image: name, description and licence. Saving stores them and refreshes
 * the owner's table row and gallery panel. Only the stored images of a wiki and a domain's global
 * images are saved; the single image of the other types is shown read-only.
 */
public class EditImage {

	private final ImageComponent owner;
	private final CIimage image;
	private final SharedComponents share;
	private final TextField name;
	private final TextArea description;
	private final TextArea license;
	private final Button save;
	private Window window;

	public EditImage(ImageComponent owner, CIimage image, SharedComponents share) throws Exception {
		this.owner = owner;
		this.image = image;
		this.share = share;
		name = new TextField(share.getUItext("imageName"), image.getName());
		name.setRequired(true);
		description = new TextArea(share.getUItext("description"), image.getDescription() == null ? "" : image.getDescription());
		license = new TextArea(share.getUItext("license"), image.getLicense() == null ? "" : image.getLicense());
		for (AbstractTextField f : new AbstractTextField[] { name, description, license })
			f.setWidth("100%");
		save = share.createButton("save", null);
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
		ComponentType type = owner.getImageComponentType();
		if (type != ComponentType.WIKI_IMAGE && type != ComponentType.GLOBAL_IMAGE) {
			name.setReadOnly(true);
			description.setReadOnly(true);
			license.setReadOnly(true);
			save.setEnabled(false);
		}
	}

	public void openWindow() throws Exception {
		FormLayout form = new FormLayout(name, description, license, save);
		form.setMargin(true);
		window = new Window(share.getUItext("edit") + ": " + image.getName(), form);
		window.setWidth("420px");
		window.setModal(true);
		window.center();
		UI.getCurrent().addWindow(window);
	}

	/**
	 * Stores name, description and licence (the name must not be empty) and refreshes the owner.
	 */
	private void save() throws Exception {
		String newName = name.getValue().trim();
		if (newName.isEmpty()) {
			SharedComponents.showWarning(share.getUItext("nameMandatory"));
			return;
		}
		if (!SecurityManager.hasWriteRight(null, share.getDomain(), share.getUser()))
			throw new Exception("No write right on domain " + share.getDomain().getName());
		UpdateMap map = new UpdateMap(CIimage.Fields.class);
		map.addString(CIimage.Fields.name, newName);
		map.addString(CIimage.Fields.description, description.getValue());
		map.addString(CIimage.Fields.license, license.getValue());
		Base.update(null, share.getUser(), image, map);
		owner.updateImage();
		window.close();
	}
}
