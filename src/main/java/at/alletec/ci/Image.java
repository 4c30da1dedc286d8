package at.alletec.ci;

import at.alletec.db.Base;
import at.alletec.db.DAO;
import at.alletec.db.DAOiface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * A stored picture: the icon of a domain, category, CI type or CI, or a user's image.
 */
@Entity
public class Image extends Base {

	private static final long serialVersionUID = 1L;

	private String name;
	@Enumerated(EnumType.STRING)
	private MimeType mimeType;
	@Column(length = 100000000)
	private byte[] data;
	private int width;
	private int height;

	protected Image() {
	}

	/**
	 * Throws when the data is no image that Java can read.
	 */
	public Image(String name, byte[] data, MimeType mimeType) throws Exception {
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
		if (img == null) {
			throw new Exception("Image: unreadable image data of " + name);
		}
		this.name = name;
		this.data = data;
		this.mimeType = mimeType;
		this.width = img.getWidth();
		this.height = img.getHeight();
	}

	/**
	 * The image with that histId, or null.
	 */
	public static Image load(DAOiface dao, int histId) throws Exception {
		return DAO.execute(dao, new DAO.Work<Image>() {
			@Override
			public Image doWork(DAO d) throws Exception {
				return d.getEntityManager().find(Image.class, histId);
			}
		});
	}

	public String getName() {
		return name;
	}

	public MimeType getMimeType() {
		return mimeType;
	}

	public byte[] getData() {
		return data;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
