package at.alletec.ci;

/**
 * An uploaded image that is not stored yet. The thumbnail size the constructor takes (as
 * ImageDropBox calls it) is not kept: nothing reads it.
 */
public class ImageDummy {

	private final String name;
	private final byte[] data;
	private final MimeType mimeType;
	private final String description;
	private final String license;
	private boolean detachImage;

	public ImageDummy(String name, byte[] data, MimeType mimeType, String description, String license, int thumbWidth, int thumbHeight) {
		this.name = name;
		this.data = data;
		this.mimeType = mimeType;
		this.description = description;
		this.license = license;
	}

	/**
	 * A detached image is stored as an image of its own; otherwise it replaces the element's
	 * image of the same name.
	 */
	public void setDeatchImage(boolean detach) {
		this.detachImage = detach;
	}

	public boolean isDetachImage() {
		return detachImage;
	}

	public String getName() {
		return name;
	}

	public byte[] getData() {
		return data;
	}

	public MimeType getMimeType() {
		return mimeType;
	}

	public String getDescription() {
		return description;
	}

	public String getLicense() {
		return license;
	}
}
