/* Stand-in for the Vaadin 7 Webcam add-on (not served by Maven Central): a JavaScript component (webcam_connector.js) that shows the browser's camera and sends captured frames as PNG. */
package org.vaadin.addon.webcam;

import com.vaadin.annotations.JavaScript;
import com.vaadin.shared.ui.JavaScriptComponentState;
import com.vaadin.ui.AbstractJavaScriptComponent;
import com.vaadin.ui.JavaScriptFunction;

import elemental.json.JsonArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Shows the live picture of the browser's camera and a capture button. Each click on the button
 * sends the current frame to the server, where the capture listeners get it as PNG bytes. The
 * browser allows the camera only on https pages or on localhost.
 */
@JavaScript("webcam_connector.js")
public class Webcam extends AbstractJavaScriptComponent {

	public interface CaptureListener extends Serializable {
		void captured(byte[] png);
	}

	public static class WebcamState extends JavaScriptComponentState {
		public String captureCaption = "Capture";
	}

	private static final String PREFIX = "data:image/png;base64,";

	private final List<CaptureListener> listeners = new ArrayList<CaptureListener>();

	public Webcam() {
		addFunction("captured", new JavaScriptFunction() {
			@Override
			public void call(JsonArray arguments) {
				byte[] png = decode(arguments.getString(0));
				for (CaptureListener l : new ArrayList<CaptureListener>(listeners)) {
					l.captured(png);
				}
			}
		});
	}

	public void addCaptureListener(CaptureListener listener) {
		listeners.add(listener);
	}

	/** The text of the capture button. */
	public void setCaptureCaption(String caption) {
		getState().captureCaption = caption;
	}

	@Override
	protected WebcamState getState() {
		return (WebcamState) super.getState();
	}

	/** Decodes a PNG data URL; throws IllegalArgumentException if it is not one. */
	static byte[] decode(String dataUrl) {
		if (dataUrl == null || !dataUrl.startsWith(PREFIX)) {
			throw new IllegalArgumentException("not a PNG data URL");
		}
		return Base64.getDecoder().decode(dataUrl.substring(PREFIX.length()));
	}
}
