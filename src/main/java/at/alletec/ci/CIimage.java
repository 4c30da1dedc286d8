package at.alletec.ci;

import at.alletec.db.Base;
import at.alletec.db.DAOiface;
import at.alletec.db.SearchCriteria;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * An image of a CI's UI element (a wiki's images), or a global image of a domain (ci and
 * uiComposedId 0).
 */
@Entity
public class CIimage extends Base {

	private static final long serialVersionUID = 1L;

	public enum Fields {
		name, description, license, domain, ci, uiComposedId
	}

	private int domain;
	private int ci;
	private long uiComposedId;
	private String name;
	@Enumerated(EnumType.STRING)
	private MimeType mimeType;
	@Column(length = 100000000)
	private byte[] data;
	private int width;
	private int height;
	@Column(length = 10000)
	private String description;
	@Column(length = 10000)
	private String license;

	protected CIimage() {
	}

	/**
	 * Throws when the data is no image that Java can read.
	 */
	public CIimage(int domain, int ci, long uiComposedId, String name, byte[] data, MimeType mimeType, String description, String license)
			throws Exception {
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
		if (img == null) {
			throw new Exception("CIimage: unreadable image data of " + name);
		}
		this.domain = domain;
		this.ci = ci;
		this.uiComposedId = uiComposedId;
		this.name = name;
		this.data = data;
		this.mimeType = mimeType;
		this.width = img.getWidth();
		this.height = img.getHeight();
		this.description = description;
		this.license = license;
	}

	/**
	 * The images of one UI element of a CI, by name when sortByName is set, else by histId.
	 */
	public static List<Base> loadAll(DAOiface dao, int ciHistId, long uiComposedId, boolean sortByName) throws Exception {
		return sort(loadWhere(dao, CIimage.class, new SearchCriteria(Fields.ci, ciHistId), new SearchCriteria(Fields.uiComposedId, uiComposedId)),
				sortByName);
	}

	/**
	 * The global images of a domain.
	 */
	public static List<Base> loadAll(DAOiface dao, int domainHistId, boolean sortByName) throws Exception {
		return sort(loadWhere(dao, CIimage.class, new SearchCriteria(Fields.domain, domainHistId), new SearchCriteria(Fields.ci, 0)), sortByName);
	}

	private static List<Base> sort(List<Base> list, boolean sortByName) {
		if (sortByName) {
			list.sort(new Comparator<Base>() {
				@Override
				public int compare(Base a, Base b) {
					return ((CIimage) a).name.compareTo(((CIimage) b).name);
				}
			});
		}
		return list;
	}

	/**
	 * A copy of a plain image, with the image's histId, to show it like a CI image.
	 */
	public static CIimage convert(Image image) throws Exception {
		CIimage c = new CIimage();
		c.histId = image.getHistId();
		c.name = image.getName();
		c.mimeType = image.getMimeType();
		c.data = image.getData();
		c.width = image.getWidth();
		c.height = image.getHeight();
		return c;
	}

	public int getCI() {
		return ci;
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

	public String getDescription() {
		return description;
	}

	public String getLicense() {
		return license;
	}
}
