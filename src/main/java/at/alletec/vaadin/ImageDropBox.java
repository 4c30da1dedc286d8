package at.alletec.vaadin;

import at.alletec.ci.ImageDummy;
import at.alletec.ci.MimeType;
import at.alletec.db.DAOhelper;
import at.alletec.db.UpdateCIdata;
import at.alletec.util.SharedComponents;
import at.alletec.vaadin.ImageComponent.ComponentType;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.vaadin.data.Item;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptAll;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.server.StreamVariable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.DragAndDropWrapper;
import com.vaadin.ui.Html5File;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.Table;
import com.vaadin.ui.Window;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

import javax.imageio.ImageIO;

/**
 * Image drop box used to upload images (single and multiple images) into a tree8 domain.
 * 
 */
public class ImageDropBox extends DragAndDropWrapper implements DropHandler {

	private static final long serialVersionUID = 1L;

	private Label updateCounter;

	private final SharedComponents share;
	private final ImageComponent imageComponent;
	private int imageCount;
	private int errorCount;
	private int totalImages;

	private StringBuffer errorDescription;
	private Table table;
	private Window window;
	private ComponentType componentType;
	private UploadStream.Storage dataStorage;

	/**
	 * 
	 * @param imageComponent
	 * @param share
	 * @param root
	 * @param updateCounter
	 * @param progressTable
	 * @param window
	 */
	public ImageDropBox(ImageComponent imageComponent, SharedComponents share, Component root, Label updateCounter, Table progressTable, Window window) {
		super(root);	
		this.imageComponent = imageComponent;
		this.updateCounter = updateCounter;
		this.share = share;
		this.table = progressTable;
		this.window = window;

		// DOMAIN uploads are streamed to a temporary file and handed on as a file; all other types
		// are buffered in memory and handed on as a byte array.
		this.dataStorage = (imageComponent.getImageComponentType() == ComponentType.DOMAIN) ? UploadStream.Storage.FILESYSTEM : UploadStream.Storage.MEMORY;

		setDropHandler(this);
		setDragStartMode(DragStartMode.HTML5);
		setHTML5DataFlavor("text/plain", "This text was drag'n'dropped from Vaadin.");
		setHTML5DataFlavor("text/html", "<h1>HTML Content</h1><p>This text was drag&quot;n&quot;dropped from Vaadin.");
		errorDescription = new StringBuffer();
	}

	/**
	 * 
	 * @param imageCount
	 * @param errorCount
	 * @param totalImages
	 */
	private void updateUpdateCounter(int imageCount, int errorCount, int totalImages) {
		// Renders "successes/errors/total" and leaves out the error part while it is zero. For
		// example, 3 saved, 1 failed and 5 dropped shows 3/1/5, and with no failures it shows 3/5.
		StringBuffer buf = new StringBuffer();
		buf.append("&nbsp;<b style=\"color:forestgreen\">");
		buf.append(imageCount);
		buf.append("</b>/");
		if (errorCount > 0) {
			buf.append("<b style=\"color:crimson\">");
			buf.append(errorCount);
			buf.append("</b>/");
		}
		buf.append("<b style=\"color:cornflowerblue\">");
		buf.append(totalImages);
		buf.append("</b>");
		// publish information
		updateCounter.setValue(buf.toString());
	}

	/**
	 * Count all files and errors and publish status to user. Method blocker is need because it is called from the main thread and from upload
	 * listener.
	 * 
	 * @param error
	 * @param errorMsg
	 */
	private synchronized void updatePendingUploads(boolean error, String errorMsg) {

		// Only the first 10 messages are kept for the tooltip, but every error is still counted.
		// Past 10, a single summary line is appended once the batch completes.
		if (error) {
			if (errorCount < 10) {
				errorDescription.append(SafeHtmlUtils.htmlEscape(errorMsg));
				errorDescription.append("<br>");
			}
			errorCount++;
		} else {
			imageCount++;
		}
		updateUpdateCounter(imageCount, errorCount, totalImages);

		// The batch is complete when every dropped file has been counted as either a success or an
		// error. Every path that ends a file must call this method, or the batch never completes.
		// The per-batch counters, totalImages among them, are reset here.
		if ((totalImages - errorCount - imageCount) == 0) {
			imageComponent.setEnabledSwitchUploadMethod(true);
			try {
				if (errorCount > 0) {
					if (errorCount > 10) {
						errorDescription.append(share.formatUItext("uploadMoreErrors", errorCount));
					}
					updateCounter.setDescription(errorDescription.toString());
				}
				imageComponent.setEnabledStopDDUploadButton(false);
				if (imageCount > 0) {
					if (imageComponent.getImageComponentType() == ComponentType.WIKI_IMAGE || imageComponent.getImageComponentType() == ComponentType.GLOBAL_IMAGE)
						imageComponent.updateImages(true);
				}
				imageCount = 0;
				errorCount = 0;
				totalImages = 0;
				errorDescription = new StringBuffer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The file name must contain a dot, because with no dot, substring(0, -1) throws; both callers
	 * check for the extension first. WIKI_IMAGE and GLOBAL_IMAGE are written inside a transaction,
	 * which a failed write rolls back before it throws, and return false. The types handed to the
	 * exchange interface return true without touching the DAO, and callers then close the window.
	 */
	public static boolean saveImage(byte[] data, File tmpFile, String fileName, SharedComponents share, ImageComponent imageComponent, String description, String license)
			throws Exception {
		boolean closeWindow = false;
		DAOhelper dao = new DAOhelper(share.getDomain(), share.getUser());
		int pos = fileName.lastIndexOf(".");
		String ext = fileName.substring(pos + 1);
		ComponentType componentType = imageComponent.getImageComponentType();
		String name = fileName.substring(0, pos);

		MimeType mimeType = MimeType.extToMimeType(ext);
		switch (componentType) {
		case WIKI_IMAGE:
			UpdateCIdata up = new UpdateCIdata(imageComponent.getCI(), share.getLanguage());
			ImageDummy image = new ImageDummy(name, data, mimeType, description, license, ImageComponent.THUMBNAIL_WIDTH, ImageComponent.THUMBNAIL_HEIGHT);
			image.setDeatchImage(true);
			up.addImage("images", image);
			dao.beginTransaction();
			try {
				dao.saveOrUpdateCIdata(imageComponent.getCI(), up);
			} catch (Exception e) {
				dao.rollback();
				throw e;
			}
			break;
		case GLOBAL_IMAGE:
			dao.beginTransaction();
			try {
				dao.createCIimage(0, 0, 0L, name, data, mimeType, description, license);
			} catch (Exception e) {
				dao.rollback();
				throw e;
			}
			break;
		case JS_LIBRARY:
		case USER_IMAGE:
			// store file into user object
			imageComponent.getExchangeImageIface().setUploadMemoryData(null, data, mimeType);
			return true;
		case CATEGORY_ICON:
			imageComponent.getExchangeImageIface().setUploadMemoryData(null, data, mimeType);
			return true;
		// Only DOMAIN uses tmpFile; data is null when the upload was stored on the filesystem, and
		// tmpFile is null when it was kept in memory.
		case DOMAIN:
			// the uploaded data is passed on as temporary file, or in memory where there is none
			if (tmpFile == null)
				imageComponent.getExchangeImageIface().setUploadMemoryData(null, data, mimeType);
			else
				imageComponent.getExchangeImageIface().setUploadFileData(null, tmpFile, mimeType);
			return true;
		case DOMAIN_ICON:
			// store site icon into view system icon image
			String icon = "small";
			if (!imageComponent.isSmallIcon())
				icon = "big";
			imageComponent.getExchangeImageIface().setUploadMemoryData(icon, data, mimeType);
			return true;
		default:
			break;
		}
		// WIKI_IMAGE and GLOBAL_IMAGE reach this point with the transaction opened above.
		dao.endTransaction();
		return closeWindow;
	}

	/**
	 * 
	 * @param brsc
	 * @param width
	 * @param height
	 */
	public static boolean checkImageSize(BufferedImage brsc, int width, int height) {
		// Both limits are inclusive, so an 800x600 image passes an 800x600 limit.
		if (brsc.getWidth() <= width)
			if (brsc.getHeight() <= height)
				return true;
		return false;
	}

	/**
	 * Drop handler called by Vaadin.
	 */
	@Override
	public void drop(DragAndDropEvent dropEvent) {
		WrapperTransferable tr = (WrapperTransferable) dropEvent.getTransferable();
		Html5File[] files = tr.getFiles();
		imageComponent.setStopDownloadDD(false);
		imageComponent.setEnabledStopDDUploadButton(true);
		if (files != null) {
			componentType = imageComponent.getImageComponentType();
			// A drop of several files is refused before any counters or table rows change when
			// only one upload is allowed.
			if (imageComponent.getUploadRestriction().getMaxUpload() == 1 && files.length > 1) {
				SharedComponents.showWarning(share.getUItext("uploadOnlyOneFile"));
				imageComponent.setEnabledStopDDUploadButton(false);
				return;
			}
			imageComponent.setStopDownloadDD(false);
			imageComponent.setEnabledStopDDUploadButton(true);
			// A leftover table from an earlier drop means a fresh batch starts, so rows and
			// counters are cleared. A batch that ended without rows has reset its counters.
			if (table.size() > 0) {
				table.removeAllItems();
				updateCounter.setValue("");
				imageCount = 0;
				errorCount = 0;
				totalImages = 0;
			}
			// Every dropped file counts toward the total, including files rejected below. Each
			// rejection is recorded as an error so the completion check can still reach zero.
			totalImages = totalImages + files.length;
			updateUpdateCounter(imageCount, errorCount, totalImages);
			imageComponent.setEnabledSwitchUploadMethod(false);
			for (final Html5File html5File : files) {
				// After a stop request, the remaining files get no stream variable and are never
				// transferred.
				if (imageComponent.isStopUploadDD())
					return;
				final String fileName = html5File.getFileName();
				int pos = fileName.lastIndexOf(".");
				if (pos == -1) {
					updatePendingUploads(true, share.formatUItext("uploadNoFileExt", fileName));
					continue;
				} else {
					MimeType mType = null;
					String ext = fileName.substring(pos + 1);
					try {
						mType = MimeType.extToMimeType(ext);
					} catch (Exception e) {
						updatePendingUploads(true, share.formatUItext("uploadNoSupportedFileExt", fileName));
						continue;
					}
					EnumSet<MimeType> set = imageComponent.getUploadRestriction().getSupportedMimeTypes();
					if (set != null) {
						if (!set.contains(mType)) {
							updatePendingUploads(true, share.formatUItext("uploadNoSupportedFileExt", fileName));
							continue;
						}
					}
					// This checks the size reported by the browser, before any bytes are streamed.
					if (html5File.getFileSize() > imageComponent.getUploadRestriction().getMaxFileSize()) {
						updatePendingUploads(true,
								share.formatUItext("uploadFileSizeLimit", fileName, html5File.getFileSize(), imageComponent.getUploadRestriction().getMaxFileSize()));
						continue;
					}
				}

				final ProgressBar bar = new ProgressBar();
				bar.setImmediate(true);

				final Button stopDownloadButton = new Button();
				stopDownloadButton.setIcon(MediaLoader.loadSystemPNGicon("stop"));
				stopDownloadButton.setImmediate(true);
				share.addButtonStyle(stopDownloadButton);
				stopDownloadButton.setEnabled(false);

				IndexedContainer container = (IndexedContainer) table.getContainerDataSource();
				// Each new row goes at the top and is selected; a repeated file name gets a row too.
				Object rowId = container.addItemAt(0);
				Item item = container.getItem(rowId);

				item.getItemProperty(share.getUItext("upFile")).setValue(html5File.getFileName());
				item.getItemProperty(share.getUItext("upStop")).setValue(stopDownloadButton);
				item.getItemProperty(share.getUItext("upProgress")).setValue(bar);

				table.select(rowId);

				UploadStream tmpStreamVar = null;
				try {
					tmpStreamVar = new UploadStream(html5File.getFileName(), stopDownloadButton, bar, dataStorage) {

						boolean stopSingleDownload = false;

						@Override
						public boolean listenProgress() {
							return true;
						}

						@Override
						public void onProgress(StreamVariable.StreamingProgressEvent event) {
							// The fraction of bytes received, from 0 to 1. For example, 250 of
							// 1000 bytes gives 0.25.
							getProgressBar().setValue((float) event.getBytesReceived() / event.getContentLength());
						}

						@Override
						public void streamingStarted(StreamVariable.StreamingStartEvent event) {
							getStopButton().setEnabled(true);
							// Pressing stop only sets a flag, which Vaadin picks up through
							// isInterrupted to stop this single stream.
							getStopButton().addClickListener(new Button.ClickListener() {
								@Override
								public void buttonClick(Button.ClickEvent event) {
									stopSingleDownload = true;
								}
							});
						}

						// Unlike the static version, this one records the rejection as an error,
						// so the file still counts toward batch completion.
						private boolean checkImageSize(BufferedImage brsc, int width, int height) {
							if (brsc.getWidth() <= width)
								if (brsc.getHeight() <= height)
									return true;
							updatePendingUploads(true, share.formatUItext("uploadImageWrongSize", fileName, width + "x" + height));
							return false;
						}

						@Override
						public void streamingFinished(StreamVariable.StreamingEndEvent event) {
							synchronized (this) {
								boolean closeWindow = false;
								try {
									getProgressBar().setValue(1.0f);
									getStopButton().setEnabled(false);
									byte[] data = null;
									// The image size is checked only for uploads buffered in
									// memory. File-stored uploads skip the check and pass null
									// data to saveImage.
									if (getTempFile() == null) {
										data = getByteStream().toByteArray();
										if (imageComponent.getUploadRestriction().hasImagSizeRestriction()) {
											BufferedImage bsrc = ImageIO.read(new ByteArrayInputStream(data));
											if (!checkImageSize(bsrc, imageComponent.getUploadRestriction().getMaxImageWidth(), imageComponent.getUploadRestriction().getMaxImageHeight())) {
												// The error was already counted by the inner
												// checkImageSize, so no further bookkeeping is
												// needed.
												return;
											}
										}
									}
									closeWindow = saveImage(data, getTempFile(), fileName, share, imageComponent, null, null);
									// The in-memory buffer is released once the image has been
									// saved.
									resetByteStream();
									updatePendingUploads(false, null);
									if (closeWindow)
										window.close();
								} catch (Exception e) {
									updatePendingUploads(true, share.formatUItext("uploadInternalError", fileName, e.getMessage()));
									e.printStackTrace();
								}
							}
						}

						@Override
						public void streamingFailed(StreamVariable.StreamingErrorEvent event) {
							String message = event.getException().getMessage();
							// A user stop is told apart from other stream failures by the exact
							// exception text.
							if ("Upload interrupted by other thread".equals(message)) {
								message = share.formatUItext("interruptedByUser", fileName);
							} else {
								message = share.formatUItext("uploadStreamError", fileName, message);
							}
							updatePendingUploads(true, message);
						}

						@Override
						public boolean isInterrupted() {
							if (stopSingleDownload)
								return true;
							if (imageComponent.isStopUploadDD())
								return true;
							return false;
						}
					};
				} catch (IOException e) {
					e.printStackTrace();
					updatePendingUploads(true, share.formatUItext("uploadInternalError", fileName, e.getMessage()));
				}
				// If the stream could not be created, this file gets no stream variable, is not
				// transferred and counts as an error.
				if (tmpStreamVar != null)
					// set the upload stream as stream variable
					html5File.setStreamVariable(tmpStreamVar);
			}
		}
	}

	@Override
	public AcceptCriterion getAcceptCriterion() {
		// Every drop is accepted here; file filtering happens in drop().
		return AcceptAll.get();
	}

}
