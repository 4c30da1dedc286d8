/*
 * Makes blank PNGs in memory and checks that MediaLoader never scales an image above its own size.
 * It then drives MediaServlet through Mockito mocks: a stored image is streamed byte for byte with
 * its content type, and a file absent from the database is served from the servlet context's
 * WEB-INF/media. Paths that match neither answer 404.
 */
package at.alletec.vaadin;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import at.alletec.TestSupport;
import at.alletec.ci.CIimage;
import at.alletec.ci.MimeType;
import at.alletec.db.Base;
import at.alletec.domain.Domain;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * Stored images: the thumbnails of MediaLoader and the /media servlet.
 */
public class MediaTest {

	/**
	 * Encodes a blank RGB image of the given size; only its width and height matter to the tests.
	 */
	private static byte[] png(int w, int h) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void thumbnailsAreNeverEnlarged() throws Exception {
		// A 30×60 image in a 100×100 box keeps 30×60; filling the box would give 50×100.
		ImageResource small = MediaLoader.loadCIimage(null, 0, new CIimage(1, 0, 0, "small", png(30, 60), MimeType.PNG, null, null), 100, 100);
		assertEquals(30, small.getWidth());
		assertEquals(60, small.getHeight());
		// For id 0 no icon is found and the result is null.
		assertNull(MediaLoader.loadIcon(null, 0));
	}

	@Test
	public void mediaServletServesStoredAndShippedImages() throws Exception {
		Domain d = TestSupport.sampleDomain();
		// A unique name keeps this image apart from images left by earlier runs.
		String name = "desk" + System.nanoTime();
		byte[] data = png(3, 2);
		CIimage img = Base.save(null, new CIimage(d.getHistId(), 0, 0, name, data, MimeType.PNG, null, null));
		try {
			ServletContext context = mock(ServletContext.class);
			// The stub answers only this exact path, so the servlet must look shipped files up
			// under /WEB-INF/media/.
			when(context.getResourceAsStream("/WEB-INF/media/fire.gif")).thenReturn(new java.io.ByteArrayInputStream(new byte[] { 7 }));
			ServletConfig config = mock(ServletConfig.class);
			when(config.getServletContext()).thenReturn(context);
			MediaServlet servlet = new MediaServlet();
			// init has to come before doGet so the servlet can reach the mocked context.
			servlet.init(config);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The path /<domain>/0/0/0/<name>.png matches the image saved with 0 and 0 as its
			// second and third fields.
			HttpServletResponse resp = get(servlet, "/" + d.getHistId() + "/0/0/0/" + name + ".png", out);
			verify(resp).setContentType("image/png");
			assertArrayEquals(data, out.toByteArray());
			out.reset();
			// fire.gif is not in the database, so these bytes can only come from the context stub.
			resp = get(servlet, "/" + d.getHistId() + "/0/0/0/fire.gif", out);
			verify(resp).setContentType("image/gif");
			assertArrayEquals(new byte[] { 7 }, out.toByteArray());
			// Three misses: nonzero middle fields for the stored name, domain 0 with an unknown
			// name, and a path with too few segments; each must give sendError(404).
			for (String bad : new String[] { "/" + d.getHistId() + "/5/1/0/" + name + ".png", "/0/0/0/0/none.png", "/0/0/fire.gif" })
				verify(get(servlet, bad, out)).sendError(HttpServletResponse.SC_NOT_FOUND);
		} finally {
			// Runs even when an assertion fails, so the stored image is always removed.
			Base.delete(null, img);
		}
	}

	/**
	 * Mocks a GET whose getPathInfo is the given path, copies every byte written to the response
	 * into out, and returns the response mock so callers can verify calls on it.
	 */
	private static HttpServletResponse get(MediaServlet servlet, String path, ByteArrayOutputStream out) throws Exception {
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getPathInfo()).thenReturn(path);
		HttpServletResponse resp = mock(HttpServletResponse.class);
		// Only write(int) does work; isReady and setWriteListener merely satisfy the abstract
		// methods of ServletOutputStream.
		when(resp.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) {
				out.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener l) {
			}
		});
		servlet.doGet(req, resp);
		return resp;
	}
}
