package at.alletec.vaadin;

import at.alletec.util.FileStorage;

import com.vaadin.server.StreamVariable;
import com.vaadin.ui.Button;
import com.vaadin.ui.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Receives one uploaded file, in memory or in a temporary file of the FileStorage. Subclasses
 * handle the progress and the end of the transfer.
 */
public abstract class UploadStream implements StreamVariable {

	private static final long serialVersionUID = 1L;

	public enum Storage {
		MEMORY, FILESYSTEM
	}

	private final String fileName;
	private final Button stopButton;
	private final ProgressBar bar;
	private final File tempFile;
	private ByteArrayOutputStream byteStream;

	public UploadStream(String fileName, Button stopButton, ProgressBar bar, Storage storage) throws IOException {
		this.fileName = fileName;
		this.stopButton = stopButton;
		this.bar = bar;
		if (storage == Storage.FILESYSTEM) {
			tempFile = FileStorage.getInstance().createTempFile("upload", ".tmp");
		} else {
			tempFile = null;
			byteStream = new ByteArrayOutputStream();
		}
	}

	/**
	 * The stream the upload is written to: the temporary file or the memory buffer.
	 */
	@Override
	public OutputStream getOutputStream() {
		if (tempFile == null)
			return byteStream;
		try {
			return new FileOutputStream(tempFile);
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(fileName + ": " + e.getMessage(), e);
		}
	}

	public ProgressBar getProgressBar() {
		return bar;
	}

	public Button getStopButton() {
		return stopButton;
	}

	/** The temporary file; null for MEMORY. */
	public File getTempFile() {
		return tempFile;
	}

	/** The memory buffer; null for FILESYSTEM and after resetByteStream. */
	public ByteArrayOutputStream getByteStream() {
		return byteStream;
	}

	/** Frees the memory buffer. */
	public void resetByteStream() {
		byteStream = null;
	}
}
