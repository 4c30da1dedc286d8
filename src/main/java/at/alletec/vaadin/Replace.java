package at.alletec.vaadin;

import at.alletec.ci.CI;
import at.alletec.ci.CIimage;
import at.alletec.db.Base;
import at.alletec.domain.Domain;
import at.alletec.i18n.Locale;
import at.alletec.ui.UIelement;
import at.alletec.util.SharedComponents;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the macros and references of a tab text.
 */
public class Replace {

	private static final Pattern IMAGE = Pattern.compile("\\$IMAGE\\(([^)]*)\\)");

	/**
	 * Runs before the template processor: $DATE$ becomes today's date in the locale's format,
	 * $DOMAIN$ the domain's name.
	 */
	public static String replaceMacros(Locale.LOCALE locale, String text, Domain domain) throws Exception {
		java.util.Locale l = locale == null ? java.util.Locale.getDefault() : new java.util.Locale(locale.getLanguage().name(), locale.getCountry().name());
		text = text.replace("$DATE$", DateFormat.getDateInstance(DateFormat.MEDIUM, l).format(new Date()));
		return domain == null ? text : text.replace("$DOMAIN$", domain.getName());
	}

	/**
	 * Expands the context references that SharedComponents.collapseContextRef left and turns
	 * $IMAGE(&lt;URL-encoded name&gt;) into an &lt;img&gt; of the media servlet: an image of
	 * imagesElement of the CI, or without imagesElement a global image of the domain. For print
	 * (forPrint) the URLs are absolute, as wkhtmltopdf fetches them from the server; otherwise they
	 * start with the context path. Other links, e.g. "#map!", stay as they are.
	 */
	public static String replace(SharedComponents share, String text, CI ci, UIelement imagesElement, boolean forPrint) throws Exception {
		String context = TreeDBservlet.getContextURL();
		String base = context;
		if (forPrint) {
			base = TreeDBservlet.getInternalServerURL() != null ? TreeDBservlet.getInternalServerURL() : TreeDBservlet.getServerURL();
		}
		String magic = SharedComponents.collapseContextRef(context);
		if (!magic.equals(context)) {
			text = text.replace(magic, base);
		}
		Matcher m = IMAGE.matcher(text);
		if (!m.find()) {
			return text;
		}
		List<Base> images = imagesElement == null ? CIimage.loadAll(null, ci.getDomain(), false) : CIimage.loadAll(null, ci.getHistId(),
				imagesElement.getComposedId(), false);
		HashMap<String, String> extensions = new HashMap<String, String>();
		for (Base b : images) {
			extensions.put(((CIimage) b).getName(), ((CIimage) b).getMimeType().name().toLowerCase());
		}
		String path = base + "media/" + ci.getDomain() + (imagesElement == null ? "/0/0/0/" : "/" + ci.getHistId() + "/"
				+ imagesElement.getComposedId() + "/0/");
		StringBuffer sb = new StringBuffer();
		do {
			String name = URLDecoder.decode(m.group(1), "UTF-8");
			String ext = extensions.get(name);
			String file = URLEncoder.encode(name, "UTF-8").replace("+", "%20") + (ext == null ? "" : "." + ext);
			m.appendReplacement(sb, Matcher.quoteReplacement("<img src=\"" + path + file + "\" alt=\"" + SafeHtmlUtils.htmlEscape(name)
					+ "\">"));
		} while (m.find());
		m.appendTail(sb);
		return sb.toString();
	}
}
