package at.alletec.db;

import at.alletec.ci.CI;
import at.alletec.ci.CIboolean;
import at.alletec.ci.CIdate;
import at.alletec.ci.CIdouble;
import at.alletec.ci.CIimage;
import at.alletec.ci.CIlong;
import at.alletec.ci.CIstring;
import at.alletec.ci.CItype;
import at.alletec.ci.ImageDummy;
import at.alletec.ci.MimeType;
import at.alletec.domain.Domain;
import at.alletec.ui.UIcheckbox;
import at.alletec.ui.UIdateField;
import at.alletec.ui.UIelement;
import at.alletec.ui.UIslider;
import at.alletec.ui.UItextField;
import at.alletec.user.SecurityManager;
import at.alletec.user.User;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

/**
 * Writes the data of one domain for one user, who must have the write right, and keeps the
 * domain's in-memory graph current. The caller opens the transaction with beginTransaction().
 */
public class DAOhelper {

	private final Domain domain;
	private final User user;
	private DAO dao;

	public DAOhelper(Domain domain, User user) {
		this.domain = domain;
		this.user = user;
	}

	public void beginTransaction() throws Exception {
		dao = (DAO) DAO.getDAO();
		dao.beginTransaction();
	}

	public void endTransaction() throws Exception {
		if (dao != null) {
			DAO d = dao;
			dao = null;
			d.endTransaction();
		}
	}

	/**
	 * Undoes and releases the open transaction, if any.
	 */
	public void rollback() {
		if (dao != null) {
			try {
				dao.rollback();
			} catch (Exception e) {
				e.printStackTrace();
			}
			dao = null;
		}
	}

	public DAOiface getDAOiface() {
		return dao;
	}

	private EntityManager em() throws Exception {
		if (!SecurityManager.hasWriteRight(dao, domain, user)) {
			throw new Exception("No write right on domain " + domain.getName());
		}
		return dao.getEntityManager();
	}

	/**
	 * A new CI of the type; without a name it is named after its type.
	 */
	public CI createCI(CItype type, String name, Object reserved) throws Exception {
		CI ci = new CI(domain.getHistId(), type, name == null ? type.getName() : name);
		em().persist(ci);
		domain.addCI(ci);
		return ci;
	}

	public void connect(CI child, CI parent) throws Exception {
		EntityManager em = em();
		child.getParentIds().add(parent.getHistId());
		em.merge(child);
		domain.connect(child, parent);
	}

	/**
	 * Stores each value as the kind its element holds (a null value removes it) and the images.
	 */
	public void saveOrUpdateCIdata(CI ci, UpdateCIdata data) throws Exception {
		EntityManager em = em();
		for (Map.Entry<String, Object> e : data.getUpdates().entrySet()) {
			UIelement ue = data.getUIelement(e.getKey());
			if (ue == null) {
				throw new Exception("DAOhelper: unknown field " + e.getKey());
			}
			Object v = e.getValue();
			int id = ci.getHistId();
			long ui = ue.getComposedId();
			Base value;
			Base old;
			if (ue instanceof UItextField && ((UItextField) ue).getDataType() == ClassID.CILONG) {
				old = CIlong.load(dao, id, ui, null);
				value = v == null ? null : new CIlong(id, ui, ((Number) v).longValue());
			} else if (ue instanceof UIslider || (ue instanceof UItextField && ((UItextField) ue).getDataType() == ClassID.CIDOUBLE)) {
				old = CIdouble.load(dao, id, ui, null);
				value = v == null ? null : new CIdouble(id, ui, ((Number) v).doubleValue());
			} else if (ue instanceof UIcheckbox) {
				old = CIboolean.load(dao, id, ui, null);
				value = v == null ? null : new CIboolean(id, ui, (Boolean) v);
			} else if (ue instanceof UIdateField) {
				old = CIdate.load(dao, id, ui, null);
				value = v == null ? null : new CIdate(id, ui, (Date) v);
			} else {
				old = CIstring.load(dao, id, ui, null);
				value = v == null ? null : new CIstring(id, ui, (String) v);
			}
			if (old != null) {
				em.remove(old);
			}
			if (value != null) {
				em.persist(value);
			}
		}
		for (Map.Entry<String, List<ImageDummy>> e : data.getImages().entrySet()) {
			long ui = data.getUIelement(e.getKey()).getComposedId();
			for (ImageDummy img : e.getValue()) {
				if (!img.isDetachImage()) {
					for (Base b : CIimage.loadAll(dao, ci.getHistId(), ui, false)) {
						if (((CIimage) b).getName().equals(img.getName())) {
							em.remove(b);
						}
					}
				}
				em.persist(new CIimage(domain.getHistId(), ci.getHistId(), ui, img.getName(), img.getData(), img.getMimeType(), img.getDescription(),
						img.getLicense()));
			}
		}
	}

	/**
	 * Deletes the image; with mustExist an unknown id throws.
	 */
	public void deleteCIimage(int imageHistId, boolean mustExist) throws Exception {
		EntityManager em = em();
		CIimage img = em.find(CIimage.class, imageHistId);
		if (img != null) {
			em.remove(img);
		} else if (mustExist) {
			throw new Exception("DAOhelper: no image " + imageHistId);
		}
	}

	/**
	 * A new image of the UI element of the CI, or, with ci and element 0, a global image of the
	 * domain; domainHistId 0 means this helper's domain.
	 */
	public CIimage createCIimage(int domainHistId, int ciHistId, long uiComposedId, String name, byte[] data, MimeType mimeType, String description,
			String license) throws Exception {
		EntityManager em = em();
		CIimage img = new CIimage(domainHistId == 0 ? domain.getHistId() : domainHistId, ciHistId, uiComposedId, name, data, mimeType, description,
				license);
		em.persist(img);
		return img;
	}
}
