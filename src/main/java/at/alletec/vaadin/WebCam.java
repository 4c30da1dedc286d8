package at.alletec.vaadin;

import at.alletec.util.SharedComponents;

import com.vaadin.ui.Window;

/**
 * Takes a picture with the browser's camera and stores it as an image.
 */
public class WebCam {

	public WebCam() {
	}

	public void openWebcam(SharedComponents share, ImageComponent target, Window parentWindow) {
		throw new UnsupportedOperationException("Not implemented yet: issue \"Images and uploads\"");
	}
}
