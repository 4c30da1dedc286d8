package at.alletec.ci;

import java.util.EnumSet;

/**
 * The file types the application accepts, with their file extensions and MIME type names.
 */
public enum MimeType {
	PNG("image/png", "png"), JPEG("image/jpeg", "jpg", "jpeg"), GIF("image/gif", "gif"), _7Z("application/x-7z-compressed", "7z");

	private final String mimeType;
	private final String[] extensions;

	private MimeType(String mimeType, String... extensions) {
		this.mimeType = mimeType;
		this.extensions = extensions;
	}

	/**
	 * The MIME type name, e.g. "image/png".
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Maps a file extension without the dot, in any case, to its type; an unsupported extension
	 * throws.
	 */
	public static MimeType extToMimeType(String fileExtension) throws Exception {
		for (MimeType m : values()) {
			for (String ext : m.extensions) {
				if (ext.equalsIgnoreCase(fileExtension)) {
					return m;
				}
			}
		}
		throw new Exception("Unsupported file extension: " + fileExtension);
	}

	public static EnumSet<MimeType> getWebImageMimeTypes() {
		return EnumSet.of(PNG, JPEG, GIF);
	}
}
