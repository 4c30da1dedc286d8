package at.alletec.domain;

import at.alletec.i18n.Locale;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The descriptor info.xml of a domain archive:
 * 
 * <pre>
 * &lt;domainInfo&gt;
 *   &lt;dbName&gt;default domain name&lt;/dbName&gt;
 *   &lt;installationClass&gt;class in the archive's classes/ that installs the domain&lt;/installationClass&gt;
 *   &lt;description lang="de"&gt;HTML text&lt;/description&gt; (one per language)
 * &lt;/domainInfo&gt;
 * </pre>
 */
public class DomainInfo {

	private String dbName;
	private String installationClass;
	private final HashMap<Locale.LANGUAGE, String> descriptions = new HashMap<>();

	private DomainInfo() {
	}

	public static DomainInfo deserialize(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		Element root = doc.getDocumentElement();
		DomainInfo info = new DomainInfo();
		info.dbName = text(root, "dbName");
		info.installationClass = text(root, "installationClass");
		NodeList list = root.getElementsByTagName("description");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			info.descriptions.put(Locale.LANGUAGE.valueOf(e.getAttribute("lang")), e.getTextContent().trim());
		}
		return info;
	}

	private static String text(Element root, String tag) throws Exception {
		NodeList list = root.getElementsByTagName(tag);
		if (list.getLength() == 0) {
			throw new Exception("DomainInfo: info.xml lacks <" + tag + ">");
		}
		return list.item(0).getTextContent().trim();
	}

	/**
	 * The description in the language, else in any language, else an empty text.
	 */
	public String getDescription(Locale.LANGUAGE lang) {
		String d = descriptions.get(lang);
		if (d == null && !descriptions.isEmpty()) {
			d = descriptions.values().iterator().next();
		}
		return d == null ? "" : d;
	}

	public String getDBname() {
		return dbName;
	}

	public String getInstallationClass() {
		return installationClass;
	}
}
