package at.alletec.vaadin;

import at.alletec.ci.CI;
import at.alletec.ci.CIimage;
import at.alletec.ci.Image;
import at.alletec.ci.MimeType;
import at.alletec.db.DAOiface;

import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;
import com.vaadin.server.ThemeResource;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Loads the system icons of the theme and the stored images and icons. Stored images become
 * StreamResources whose file name holds the image's id and a hash of its data, so a browser never
 * shows a cached picture for changed data.
 */
public class MediaLoader {

	public static Resource loadSystemPNGicon(String name) {
		return new ThemeResource("icons/" + name + ".png");
	}

	/**
	 * The stored Image with that id, or null for id 0 or an unknown id.
	 */
	public static Resource loadIcon(DAOiface dao, int iconId) throws Exception {
		if (iconId == 0)
			return null;
		Image img = Image.load(dao, iconId);
		return img == null ? null : createResource(img.getData(), img.getMimeType(), "icon" + iconId);
	}

	/**
	 * The icon of the CI (its own, else its type's).
	 */
	public static Resource loadIcon(DAOiface dao, CI ci) throws Exception {
		return loadIcon(dao, ci.getIcon());
	}

	/**
	 * The image scaled to at most maxWidth x maxHeight pixels, aspect ratio kept and never
	 * enlarged, with the size it is shown in.
	 */
	public static ImageResource loadCIimage(DAOiface dao, int x, CIimage img, int maxWidth, int maxHeight) throws Exception {
		int w = img.getWidth(), h = img.getHeight();
		double scale = Math.min(1.0, Math.min((double) maxWidth / w, (double) maxHeight / h));
		if (scale >= 1.0)
			return new ImageResource(createResource(img.getData(), img.getMimeType(), "img" + img.getHistId()), w, h);
		int sw = Math.max(1, (int) Math.round(w * scale)), sh = Math.max(1, (int) Math.round(h * scale));
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(img.getData()));
		BufferedImage dst = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, sw, sh, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(dst, "png", out);
		return new ImageResource(createResource(out.toByteArray(), MimeType.PNG, "img" + img.getHistId() + "_" + sw + "x" + sh), sw, sh);
	}

	public static Resource createIcon(byte[] data, MimeType type) throws Exception {
		return createResource(data, type, "icon");
	}

	private static StreamResource createResource(final byte[] data, MimeType type, String name) {
		String ext = type == MimeType.JPEG ? "jpg" : type.name().toLowerCase();
		StreamResource r = new StreamResource(new StreamResource.StreamSource() {
			@Override
			public InputStream getStream() {
				return new ByteArrayInputStream(data);
			}
		}, name + "_" + Integer.toHexString(Arrays.hashCode(data)) + "." + ext);
		r.setMIMEType(type.getMimeType());
		return r;
	}
}
