/*
 * Splits the request path into domain, CI, UI element id and file name, and answers with stored
 * image data or with a file shipped in the web application. For a non-zero domain it scans the
 * domain's global images (ci 0) or the CI element's images for one whose name equals the file name
 * without its extension. A miss on a global image falls through to the shipped file, as does
 * domain 0 directly. The content type comes from the image, the servlet context or the extension.
 */
package at.alletec.vaadin;

import at.alletec.ci.CIimage;
import at.alletec.ci.MimeType;
import at.alletec.db.Base;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves /media/&lt;domain&gt;/&lt;ci&gt;/&lt;uiComposedId&gt;/0/&lt;file&gt;: domain 0 is a file shipped in
 * WEB-INF/media; ci 0 a domain's global image of the file's name without extension, else the
 * shipped file; otherwise the image of that name of the CI's UI element. Anything else is 404.
 */
@SuppressWarnings("serial")
public class MediaServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getPathInfo();
		// substring(1) drops the leading slash: "/5/0/0/0/logo.png" gives
		// ["5","0","0","0","logo.png"].
		String[] p = path == null ? new String[0] : path.substring(1).split("/");
		// split drops trailing empty strings, so a path ending in "/" has four segments and is
		// rejected here.
		if (p.length != 5 || p[4].isEmpty() || p[4].startsWith(".")) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String file = p[4];
		int dot = file.lastIndexOf('.');
		// Only the last extension is removed: "a.b.png" is looked up as "a.b".
		String name = dot < 0 ? file : file.substring(0, dot);
		try {
			int domain = Integer.parseInt(p[0]);
			int ci = Integer.parseInt(p[1]);
			long uiComposedId = Long.parseLong(p[2]);
			if (domain != 0) {
				List<Base> images = ci == 0 ? CIimage.loadAll(null, domain, false) : CIimage.loadAll(null, ci, uiComposedId, false);
				for (Base b : images) {
					CIimage img = (CIimage) b;
					if (img.getName().equals(name)) {
						send(resp, img.getMimeType().getMimeType(), img.getData());
						return;
					}
				}
				// A CI-specific request with no matching image ends here; only ci 0 goes on to the
				// shipped file.
				if (ci != 0) {
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
			}
		} catch (NumberFormatException e) {
			// Non-numeric ids are treated as an unknown path, not a server error.
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		} catch (Exception e) {
			throw new ServletException(e);
		}
		try (InputStream in = getServletContext().getResourceAsStream("/WEB-INF/media/" + file)) {
			if (in == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			String type = getServletContext().getMimeType(file);
			// If the extension is unknown to MimeType too, octet-stream is sent; with no dot and
			// no context type, the type stays null.
			if (type == null && dot >= 0) {
				try {
					type = MimeType.extToMimeType(file.substring(dot + 1)).getMimeType();
				} catch (Exception e) {
					type = "application/octet-stream";
				}
			}
			send(resp, type, in.readAllBytes());
		}
	}

	/**
	 * The length is set before the body is written, so the whole byte array goes out in one write.
	 */
	private static void send(HttpServletResponse resp, String type, byte[] data) throws IOException {
		resp.setContentType(type);
		resp.setContentLength(data.length);
		resp.getOutputStream().write(data);
	}
}
