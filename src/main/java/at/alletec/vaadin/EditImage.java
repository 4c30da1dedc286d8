package at.alletec.vaadin;

import at.alletec.ci.CIimage;
import at.alletec.util.SharedComponents;

/**
 * The edit dialog of one image.
 */
public class EditImage {

	private static final String TODO = "Not implemented yet: issue \"Images and uploads\"";

	public EditImage(ImageComponent owner, CIimage image, SharedComponents share) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	public void openWindow() throws Exception {
		throw new UnsupportedOperationException(TODO);
	}
}
