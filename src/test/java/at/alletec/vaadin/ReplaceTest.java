/*
 * Checks Replace's expansion of tab texts for the sample domain. $DATE$ and $DOMAIN$ become the
 * German medium date and the domain name, while unknown macros stay. $IMAGE(name) becomes an img
 * tag on the media servlet that points at the domain-wide image or at the image of the CI's images
 * element, depending on whether an element is passed. The last flag turns image and context links
 * into absolute URLs.
 */
package at.alletec.vaadin;

import static org.junit.Assert.*;

import at.alletec.TestSupport;
import at.alletec.ci.CI;
import at.alletec.ci.CIimage;
import at.alletec.ci.MimeType;
import at.alletec.db.Base;
import at.alletec.domain.Domain;
import at.alletec.i18n.Locale;
import at.alletec.ui.UIelement;
import at.alletec.util.SharedComponents;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The macros and references of tab texts.
 */
public class ReplaceTest {

	@Test
	public void macrosGiveDateAndDomain() throws Exception {
		Domain d = TestSupport.sampleDomain();
		// The expected date comes from the same Java formatter, so the test does not depend on the
		// exact German pattern.
		String today = DateFormat.getDateInstance(DateFormat.MEDIUM, java.util.Locale.GERMANY).format(new Date());
		// $OTHER$ is no known macro and passes through unchanged.
		assertEquals(today + " TestAlleTec $OTHER$", Replace.replaceMacros(Locale.LOCALE.de_DE, "$DATE$ $DOMAIN$ $OTHER$", d));
	}

	@Test
	public void imagesBecomeMediaURLsAndContextRefsExpand() throws Exception {
		Domain d = TestSupport.sampleDomain();
		CI info = d.getCI("Information");
		// The images element of Information's CI type; its composed id is part of the second
		// image's key.
		UIelement images = info.getCItypeObj().getUIelement("images");
		BufferedImage bi = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(bi, "png", png);
		String name = "view pic " + System.nanoTime();
		// Both images share one name: the global one has 0 and 0 for its second and third fields
		// and is stored as PNG, the element's as GIF, so the URL's extension shows which was
		// chosen.
		CIimage global = Base.save(null, new CIimage(d.getHistId(), 0, 0, name, png.toByteArray(), MimeType.PNG, null, null));
		CIimage wiki = Base.save(null, new CIimage(d.getHistId(), info.getHistId(), images.getComposedId(), name, png.toByteArray(), MimeType.GIF,
				null, null));
		try {
			// In the macro, spaces are written as +, in the URL as %20, and in alt they stay
			// plain, e.g. "view pic 1" → "view+pic+1", "view%20pic%201".
			String file = name.replace(" ", "%20");
			String text = "<p>$IMAGE(" + name.replace(" ", "+") + ")</p><a href=\"#map!1,2\">m</a>"
					+ SharedComponents.collapseContextRef("<a href=\"/AlleTec/x\">x</a>");
			// With no element and false, the global image is used, with a relative /AlleTec/media
			// path and 0/0/0.
			assertEquals("<p><img src=\"/AlleTec/media/" + d.getHistId() + "/0/0/0/" + file + ".png\" alt=\"" + name
					+ "\"></p><a href=\"#map!1,2\">m</a><a href=\"/AlleTec/x\">x</a>", Replace.replace(null, text, info, null, false));
			// With the element and true, the URL gains the localhost:8080 prefix, the CI and
			// element ids and .gif, and the context link becomes absolute too.
			assertEquals("<p><img src=\"http://localhost:8080/AlleTec/media/" + d.getHistId() + "/" + info.getHistId() + "/"
					+ images.getComposedId() + "/0/" + file + ".gif\" alt=\"" + name
					+ "\"></p><a href=\"#map!1,2\">m</a><a href=\"http://localhost:8080/AlleTec/x\">x</a>", Replace.replace(null, text, info, images,
					true));
		} finally {
			// Both images are deleted even when an assertion fails.
			Base.delete(null, global);
			Base.delete(null, wiki);
		}
	}
}
