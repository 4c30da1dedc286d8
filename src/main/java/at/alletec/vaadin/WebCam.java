package at.alletec.vaadin;

import at.alletec.util.SharedComponents;

import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import org.vaadin.addon.webcam.Webcam;

/**
 * Takes a picture with the browser's camera and stores it as an image.
 */
public class WebCam {

	public WebCam() {
	}

	/**
	 * Opens the camera window. A captured picture is saved like an uploaded file named
	 * webcam_&lt;date&gt;_&lt;time&gt;.png; when it goes to the target's exchange interface the
	 * parent window (if any) is closed too, otherwise the target's images are reloaded.
	 */
	public void openWebcam(SharedComponents share, ImageComponent target, Window parentWindow) {
		Window window = new Window(share.getUItext("webcam"));
		Webcam cam = new Webcam();
		cam.setCaptureCaption(share.getUItext("capture"));
		cam.setWidth("100%");
		cam.addCaptureListener(new Webcam.CaptureListener() {
			@Override
			public void captured(byte[] png) {
				try {
					String fileName = "webcam_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
					UploadRestriction r = target.getUploadRestriction();
					if (r.hasImagSizeRestriction()
							&& !ImageDropBox.checkImageSize(ImageIO.read(new ByteArrayInputStream(png)), r.getMaxImageWidth(), r.getMaxImageHeight())) {
						SharedComponents.showWarning(share.formatUItext("uploadImageWrongSize", fileName, r.getMaxImageWidth() + "x" + r.getMaxImageHeight()));
						return;
					}
					window.close();
					if (ImageDropBox.saveImage(png, null, fileName, share, target, null, null)) {
						if (parentWindow != null)
							parentWindow.close();
					} else
						target.updateImages(true);
				} catch (Exception e) {
					SharedComponents.showStackTrace(e);
				}
			}
		});
		VerticalLayout layout = new VerticalLayout(cam);
		layout.setMargin(true);
		window.setContent(layout);
		window.setWidth("480px");
		window.setModal(true);
		window.center();
		UI.getCurrent().addWindow(window);
	}
}
