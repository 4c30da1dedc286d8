package at.alletec.domain;

import at.alletec.ci.CI;
import at.alletec.ci.CItype;
import at.alletec.db.Base;
import at.alletec.db.DAO;
import at.alletec.db.SearchCriteria;
import at.alletec.i18n.Locale;
import at.alletec.rest.HTTPiface;
import at.alletec.rest.RESTiface;
import at.alletec.ui.UIelement;
import at.alletec.ui.UIoption;
import at.alletec.ui.UIselect;
import at.alletec.ui.UItab;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Transient;

/**
 * A domain: a database of CIs. load() reads a domain with its CI types, tabs, elements, CIs and
 * their connections into memory; get() serves the instance registered for the servlets, which
 * also keeps the domain's REST and HTTP interfaces.
 */
@Entity
public class Domain extends Base {

	private static final long serialVersionUID = 1L;

	/**
	 * The attributes that Base.update may change.
	 */
	public enum Fields {
		name, alias, description, smallIcon, bigIcon
	}

	private static final HashMap<Integer, Domain> registry = new HashMap<>();
	private static final HashMap<Integer, RESTiface> restIfaces = new HashMap<>();
	private static final HashMap<Integer, HTTPiface> httpIfaces = new HashMap<>();
	private static final Domain dummy = new Domain();

	private String name;
	private int alias;
	private int description;
	private int smallIcon;
	private int bigIcon;
	@Enumerated(EnumType.STRING)
	private Locale.LANGUAGE language;
	/** comma list of the languages the domain's texts are in */
	private String languages;
	private String treeDBifaceClass;
	private String restIfaceClass;
	private String httpIfaceClass;

	@Transient
	private LinkedHashMap<Integer, CI> cis = new LinkedHashMap<>();
	@Transient
	private LinkedHashMap<Integer, CItype> types = new LinkedHashMap<>();

	protected Domain() {
	}

	/**
	 * languages is the comma list of the languages of the domain's texts, starting with its
	 * default language; restIfaceClass and httpIfaceClass may be null.
	 */
	public Domain(String name, String languages, String treeDBifaceClass, String restIfaceClass, String httpIfaceClass) {
		this.name = name;
		this.languages = languages;
		this.language = Locale.LANGUAGE.valueOf(languages.split(",")[0].trim());
		this.treeDBifaceClass = treeDBifaceClass;
		this.restIfaceClass = restIfaceClass;
		this.httpIfaceClass = httpIfaceClass;
	}

	/**
	 * A fresh copy of the domain with its whole graph, or null for an unknown id.
	 */
	public static Domain load(int histId) throws Exception {
		return DAO.execute(null, new DAO.Work<Domain>() {
			@Override
			public Domain doWork(DAO d) throws Exception {
				Domain domain = d.getEntityManager().find(Domain.class, histId);
				if (domain != null) {
					d.getEntityManager().detach(domain);
					domain.loadGraph(d.getEntityManager());
				}
				return domain;
			}
		});
	}

	/**
	 * A fresh copy of the domain with that name, or null.
	 */
	public static Domain load(String name) throws Exception {
		Domain d = find(null, Domain.class, new SearchCriteria(Fields.name, name));
		return d == null ? null : load(d.getHistId());
	}

	/**
	 * The registered instance of the domain, loaded on first use; null for an unknown id.
	 */
	public static Domain get(int histId) throws Exception {
		synchronized (registry) {
			Domain d = registry.get(histId);
			if (d == null) {
				d = load(histId);
				if (d != null) {
					registry.put(histId, d);
				}
			}
			return d;
		}
	}

	/**
	 * Loads a newly installed domain and registers it.
	 */
	public static void initializeDomain(String name) throws Exception {
		Domain d = load(name);
		if (d == null) {
			throw new Exception("Domain.initializeDomain(): unknown domain " + name);
		}
		synchronized (registry) {
			registry.put(d.getHistId(), d);
		}
	}

	/**
	 * The pseudo-domain of the system-wide settings (histId 0).
	 */
	public static Domain getDummyDomain() throws Exception {
		return dummy;
	}

	private void loadGraph(EntityManager em) {
		for (CItype t : query(em, CItype.class)) {
			types.put(t.getHistId(), t);
		}
		HashMap<Integer, UItab> tabs = new HashMap<>();
		for (UItab tab : query(em, UItab.class)) {
			tabs.put(tab.getHistId(), tab);
			types.get(tab.getCItype()).getUItab().add(tab);
		}
		HashMap<Integer, UIselect> selects = new HashMap<>();
		for (UIelement e : query(em, UIelement.class)) {
			tabs.get(e.getTab()).getUIelements().add(e);
			if (e instanceof UIselect) {
				selects.put(e.getHistId(), (UIselect) e);
			}
		}
		for (UIoption o : query(em, UIoption.class)) {
			selects.get(o.getElement()).addOption(o);
		}
		for (CI ci : query(em, CI.class)) {
			addCI(ci);
		}
		for (CI ci : cis.values()) {
			for (int p : ci.getParentIds()) {
				connect(ci, cis.get(p));
			}
		}
	}

	private <T> List<T> query(EntityManager em, Class<T> clazz) {
		List<T> list = em.createQuery("select e from " + clazz.getSimpleName() + " e where e.domain = :d order by e.histId", clazz)
				.setParameter("d", histId).getResultList();
		for (T t : list) {
			em.detach(t);
		}
		return list;
	}

	/**
	 * Adds a CI to the in-memory graph.
	 */
	public void addCI(CI ci) {
		ci.setCItypeObj(types.get(ci.getCItype()));
		cis.put(ci.getHistId(), ci);
	}

	/**
	 * Connects two CIs of the in-memory graph.
	 */
	public void connect(CI child, CI parent) {
		child.getParents().add(parent);
		parent.getChildren().add(child);
	}

	/**
	 * The CI with that histId, or null.
	 */
	public CI getCI(int histId) {
		return cis.get(histId);
	}

	/**
	 * The first CI with that name, or null.
	 */
	public CI getCI(String name) throws Exception {
		for (CI ci : cis.values()) {
			if (name.equals(ci.getName())) {
				return ci;
			}
		}
		return null;
	}

	public CItype getCItype(int histId) throws Exception {
		return types.get(histId);
	}

	/**
	 * The CIs of the in-memory graph.
	 */
	public java.util.Collection<CI> getCIs() {
		return cis.values();
	}

	public String getName() {
		return name;
	}

	public int getAlias() {
		return alias;
	}

	public int getDescription() {
		return description;
	}

	public int getSmallIcon() {
		return smallIcon;
	}

	public int getBigIcon() {
		return bigIcon;
	}

	public Locale.LANGUAGE getLanguage() {
		return language;
	}

	/**
	 * The session's locale when the domain has texts in its language, else the preferred locale
	 * of the domain's default language.
	 */
	public Locale getNearestLocale(Locale sessionLocale) {
		if (sessionLocale != null && languages != null) {
			for (String l : languages.split(",")) {
				if (l.trim().equals(sessionLocale.getLanguage().name())) {
					return sessionLocale;
				}
			}
		}
		return new Locale(Locale.getPreferedLocale(language));
	}

	public String getTeeDBifaceClass() {
		return treeDBifaceClass;
	}

	public String getRESTifaceClass() {
		return restIfaceClass;
	}

	public String getHTTPifaceClass() {
		return httpIfaceClass;
	}

	public void setRESTiface(RESTiface iface) {
		synchronized (restIfaces) {
			restIfaces.put(histId, iface);
		}
	}

	public void setHTTPiface(HTTPiface iface) {
		synchronized (httpIfaces) {
			httpIfaces.put(histId, iface);
		}
	}

	/**
	 * The REST interface set for this domain at start, or null.
	 */
	public RESTiface getRESTiface() {
		synchronized (restIfaces) {
			return restIfaces.get(histId);
		}
	}

	public HTTPiface getHTTPiface() {
		synchronized (httpIfaces) {
			return httpIfaces.get(histId);
		}
	}
}
