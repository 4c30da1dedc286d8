/*
 * Receives one file from the Vaadin Upload component and turns it into a saved image or a hand-off
 * to the image component. uploadStarted rejects names without an extension or with an unsupported
 * type, locks the upload controls and adds a progress row. receiveUpload picks a temporary file or
 * a memory buffer as the target stream. updateProgress interrupts on a stop request or the size
 * limit. uploadSucceeded checks image dimensions and passes the data to ImageDropBox.saveImage,
 * while uploadFailed restores the controls. The fields hold the state of the current upload, and
 * each new upload overwrites them.
 */
package at.alletec.vaadin;

import at.alletec.ci.MimeType;
import at.alletec.db.DAOhelper;
import at.alletec.util.FileStorage;
import at.alletec.util.SharedComponents;
import at.alletec.vaadin.ImageComponent.ComponentType;

import com.vaadin.data.Item;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.server.communication.FileUploadHandler;
import com.vaadin.ui.Button;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.Table;
import com.vaadin.ui.Upload;
import com.vaadin.ui.Window;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;

import javax.imageio.ImageIO;

/**
 * Processes a single file uploaded with the Vaadin upload component, either in memory or as temporary file.
 *
 */
class ImageUploader implements Upload.Receiver, Upload.SucceededListener, Upload.FailedListener, Upload.ProgressListener, Upload.StartedListener {

    /**
     * Memory target for uploads without a temporary file; receiveUpload replaces it for each such
     * upload.
     */
    private ByteArrayOutputStream byteOutputStream;
	private SharedComponents share;
	private ImageComponent imageComponent;
	private String fileName;
	/**
	 * Index of the last dot in fileName, or -1 when the name has no extension.
	 */
	private int dotPos;
	private String fileExtension;
	private Table table;
	private ProgressBar progressBar;
	private Button stopDownloadButton;
	private Window window;
	/**
	 * Set only for DOMAIN uploads whose temporary file could be created; null means the bytes are
	 * in byteOutputStream.
	 */
	private File temporaryFile;


	/**
	 * 
	 * @param imageComponent
	 * @param share
	 * @param table
	 * @param window
	 */
	public ImageUploader(ImageComponent imageComponent, SharedComponents share, Table table, Window window) {
		this.share = share;
		this.imageComponent = imageComponent;
		this.table = table;
		this.window = window;
	}

	@Override
	public OutputStream receiveUpload(String fileName, String mimeType) {
		// DOMAIN uploads are written to a temporary file; if creating it fails, a warning is shown
		// and the upload falls through to the memory buffer with temporaryFile null.
		if (imageComponent.getImageComponentType() == ComponentType.DOMAIN) {
			try {
				temporaryFile = FileStorage.getInstance().createTempFile("upload", ".tmp");
				return new FileOutputStream(temporaryFile);
			} catch (IOException e) {
				temporaryFile = null;
				SharedComponents.showWarning(share.formatUItext("uploadInternalError", fileName, e.getMessage()));
			}
		} 
		byteOutputStream = new ByteArrayOutputStream();
		// The stop button enabled by uploadStarted is disabled again on the memory path.
		imageComponent.setEnabledStopFileUploadButton(false);
		return byteOutputStream;
	}

	@Override
	public void uploadSucceeded(Upload.SucceededEvent event) {
		// called after upload is successful (and subsequently opened and
		// written)
		DAOhelper dao = new DAOhelper(share.getDomain(), share.getUser());
		// Controls are restored before processing, so the early size-check return and the catch
		// block also leave the upload usable.
		imageComponent.setEnabledSwitchUploadMethod(true);	
		imageComponent.setEnabledStopFileUploadButton(false);
		imageComponent.getUpload().setEnabled(true);
		try {
			byte[] data = null;
			// Data stays null when the upload went to a temporary file (DOMAIN), and saveImage
			// takes the file instead.
			if (temporaryFile == null) {
				data = byteOutputStream.toByteArray();
				if (imageComponent.getUploadRestriction().hasImagSizeRestriction()) {
					BufferedImage brsc = ImageIO.read(new ByteArrayInputStream(data));
					// With a 200x100 limit, a 300x80 image fails because its width 300 exceeds
					// 200, and nothing is saved.
					if (!ImageDropBox.checkImageSize(brsc, imageComponent.getUploadRestriction().getMaxImageWidth(), imageComponent.getUploadRestriction().getMaxImageHeight())) {
						SharedComponents.showWarning(share.formatUItext("uploadImageWrongSize", fileName, imageComponent.getUploadRestriction().getMaxImageWidth() + "x" + imageComponent.getUploadRestriction().getMaxImageHeight()));
						stopDownloadButton.setEnabled(false);
						return;
					}
				}
			}
			// Types handed to the exchange interface return true and close the window; the others
			// refresh the image list and mark the row complete.
			boolean closeWindow = ImageDropBox.saveImage(data, temporaryFile, fileName, share, imageComponent, null, null);
			
			if (closeWindow)
				window.close();
			else {
				imageComponent.updateImages(true);
				progressBar.setValue(1.0f);
				stopDownloadButton.setEnabled(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including an unreadable image, ends in a warning, a rollback and a
			// stack trace, and the row's stop button is disabled.
			SharedComponents.showWarning(share.formatUItext("uploadInternalError", fileName, e.getMessage()));
			stopDownloadButton.setEnabled(false);
			dao.rollback();
		}
	}
	
	@Override
	public void uploadFailed(Upload.FailedEvent event) {
		// An upload interrupted here (stop button, size limit, file type) has shown its warning.
		if (!(event.getReason() instanceof FileUploadHandler.UploadInterruptedException))
			SharedComponents.showWarning(share.formatUItext("uploadInternalError", fileName, event.getReason().getMessage()));
		imageComponent.setEnabledSwitchUploadMethod(true);
		imageComponent.setEnabledStopFileUploadButton(false);
		imageComponent.getUpload().setEnabled(true);
	}

	/**
	 * Check if upload was interrupted. If so interrupt upload.
	 */
	@Override
	public void updateProgress(long readBytes, long contentLength) {
		// Runs on each progress callback, so a stop click or an oversized file takes effect at the
		// next report.
		boolean isInterrupted = false;
		if (imageComponent.isStopUploadFile())
			isInterrupted = true;
		long fileSizeLimit = imageComponent.getUploadRestriction().getMaxFileSize();
		// With a limit of 1000, a declared length of 1500 fails at once even if fewer bytes have
		// arrived; when no length is known, the read count is reported instead.
		if (readBytes > fileSizeLimit || contentLength > fileSizeLimit) {
			int fileSize;
			if (contentLength > 0) {
				fileSize = (int) contentLength;
			} else {
				fileSize = (int) readBytes;
			}
			SharedComponents.showWarning(share.formatUItext("uploadFileSizeLimit", fileName, fileSize, fileSizeLimit));
			isInterrupted = true;
		}
		if (isInterrupted) {
			imageComponent.setEnabledSwitchUploadMethod(true);
			imageComponent.setEnabledStopFileUploadButton(false);
			// The upload is interrupted first and only then re-enabled for the next file.
			imageComponent.getUpload().interruptUpload();
			imageComponent.getUpload().setEnabled(true);
		}
	}

	/**
	 * Vaadin upload listener.
	 */
	@Override
	public void uploadStarted(Upload.StartedEvent event) {
		// The stop flag from a previous upload is cleared so that updateProgress does not cancel
		// this one at once.
		this.fileName = event.getFilename();
		imageComponent.setStopDownloadFile(false);
		dotPos = fileName.lastIndexOf(".");
		// The extension is checked before substring and MimeType lookup, which need a dot.
		if (dotPos == -1) {
			SharedComponents.showWarning(share.formatUItext("uploadNoFileExt", fileName));
			imageComponent.getUpload().interruptUpload();
			return;
		}
		fileExtension = fileName.substring(dotPos + 1);
		MimeType mType = null;
		try {
			mType = MimeType.extToMimeType(fileExtension);
		} catch (Exception e) {
			SharedComponents.showWarning(share.formatUItext("uploadNoSupportedFileExt", fileName));
			imageComponent.getUpload().interruptUpload();
			return;
		}
		// A null set accepts any type that MimeType.extToMimeType recognises.
		EnumSet<MimeType> set = imageComponent.getUploadRestriction().getSupportedMimeTypes();
		if (set != null) {
			if (!set.contains(mType)) {
				SharedComponents.showWarning(share.formatUItext("uploadNoSupportedFileExt", fileName));
				imageComponent.getUpload().interruptUpload();
				return;
			}
		} 
		// The controls stay locked until uploadSucceeded, uploadFailed or an interrupt in
		// updateProgress unlocks them.
		imageComponent.setEnabledSwitchUploadMethod(false);
		imageComponent.setEnabledStopFileUploadButton(true);
		imageComponent.getUpload().setEnabled(false);
		this.progressBar = new ProgressBar();
		stopDownloadButton = new Button();
		stopDownloadButton.setIcon(MediaLoader.loadSystemPNGicon("stop"));
		share.addButtonStyle(stopDownloadButton);
		stopDownloadButton.addClickListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				// Only sets the flag; updateProgress reads it and interrupts the upload.
				imageComponent.setStopDownloadFile(true);
			}
		});
		// The table's data source must be an IndexedContainer with properties named by the upFile,
		// upStop and upProgress UI texts.
		IndexedContainer container = (IndexedContainer) table.getContainerDataSource();
		// The new row goes at the top of the progress table; a repeated file name gets a row too.
		Item item = container.getItem(container.addItemAt(0));

		item.getItemProperty(share.getUItext("upFile")).setValue(fileName);
		item.getItemProperty(share.getUItext("upStop")).setValue(stopDownloadButton);
		item.getItemProperty(share.getUItext("upProgress")).setValue(progressBar);
	}
}
