/*
 * Runs the REST servlet in an embedded Jetty server and provides serve, call and refused, which
 * HTTPserviceTest and BroadcastTest reuse. start picks a free port and builds the data prefix of
 * the sample domain. The tests then send JSON through the private call and compare "status body"
 * strings. They cover status and domain lookup, each verb on its registered names, a CI saved
 * through a separate DAOhelper, unregistering a name, and malformed paths. Tests that change
 * shared registrations or data undo the change in a finally block.
 */
package at.alletec.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.alletec.TestSupport;
import at.alletec.ci.CI;
import at.alletec.ci.KeyValuePair;
import at.alletec.db.Base;
import at.alletec.db.DAOhelper;
import at.alletec.domain.Domain;
import at.alletec.rest.RESTmanager.RESTmethod;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST servlet in a servlet container (context /AlleTec), with the sample domain whose REST
 * interface the servlet start set.
 */
public class RESTserviceTest {

	private static Server server;
	private static String base;
	private static Domain domain;
	private static String data;

	/**
	 * Serves the servlet under /AlleTec/path/*; returns the base URL http://host:port/AlleTec.
	 */
	public static String serve(Server server, Class<? extends HttpServlet> servlet, String path) throws Exception {
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/AlleTec");
		context.addServlet(servlet, "/" + path + "/*");
		// an error page with the message of sendError for every verb (by default not for PUT)
		context.setErrorHandler(new ErrorHandler() {
			@Override
			public boolean errorPageForMethod(String method) {
				return true;
			}
		});
		server.setHandler(context);
		server.start();
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/AlleTec";
	}

	/**
	 * Sends the request; answers the status and the body, e.g. "200 text".
	 */
	public static String call(String url, String verb, String type, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(verb);
		// Output and a Content-Type are set only when there is a body, so a GET with a null body
		// sends neither.
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// getResponseCode sends the request and waits for the status.
		int status = c.getResponseCode();
		// HttpURLConnection throws on getInputStream for a status of 400 or above, so the error
		// stream is read instead. That stream can be null, which yields an empty body such as "404
		// ".
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			// trim removes whitespace at both ends, so exact comparisons do not depend on trailing
			// line ends.
			return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
		}
	}

	/**
	 * A refusal must be status 400, with the message found anywhere in the body, including inside
	 * an HTML error page.
	 */
	public static void refused(String answer, String message) {
		assertTrue(answer, answer.startsWith("400 ") && answer.contains(message));
	}

	/** GET without a body, POST and PUT with the JSON body (default {}). */
	private static String call(String verb, String path, String body) throws Exception {
		// POST and PUT without a body send "{}", keeping the Content-Type application/json valid.
		return call(base + "/rest" + path, verb, "application/json", body == null && !verb.equals("GET") ? "{}" : body);
	}

	@BeforeClass
	public static void start() throws Exception {
		domain = TestSupport.sampleDomain();
		data = "/data/" + domain.getHistId() + "/";
		server = new Server(0);
		base = serve(server, RESTservice.class, "rest");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void statusAndDomainLookup() throws Exception {
		assertEquals("200 " + RESTservice.STATUS, call("GET", "/status", null));
		assertEquals("200 " + domain.getHistId(), call("GET", "/domain?domain=" + TestSupport.SAMPLE, null));
		assertEquals("200 -1", call("GET", "/domain?domain=NoSuchDomain", null));
	}

	@Test
	public void eachVerbReachesTheDomainInterface() throws Exception {
		String cis = call("GET", data + "cis", null);
		// The body must parse as a JSON array that contains at least these three names, in any
		// order.
		assertTrue(cis, cis.startsWith("200 [") && new JSONArray(cis.substring(4)).toList().containsAll(Arrays.asList("Alice", "Bob", "Information")));
		assertEquals("200 [\"Information\"]", call("POST", data + "search", "{\"name\": \"NFORMAT\"}"));
		// Truncated JSON is refused with status 400.
		refused(call("POST", data + "search", "{\"name\": "), "Malformed JSON");
		String key = "rest.test." + System.nanoTime();
		// Writing v1 and then v2 to the same key shows that a PUT overwrites, so the read after
		// the loop must return v2.
		for (String value : new String[] { "v1", "v2" }) {
			String put = call("PUT", data + "setting", "{\"key\": \"" + key + "\", \"value\": \"" + value + "\"}");
			// similar compares the two JSON objects regardless of key order.
			assertTrue(put, put.startsWith("200 ") && new JSONObject(put.substring(4)).similar(new JSONObject().put("key", key).put("value", value)));
		}
		assertEquals("v2", KeyValuePair.serarchValue(domain, key).getString());
	}

	@Test
	public void aCIsavedInAWindowIsInTheNextAnswer() throws Exception {
		// a window edits its own copy of the domain
		Domain window = TestSupport.sampleDomain();
		String name = "Carol " + System.nanoTime();
		// The CI is saved in its own transaction on a separate copy of the domain, yet the next
		// GET must list it. This shows the answer follows stored data, not the object that start
		// loaded.
		DAOhelper h = new DAOhelper(window, TestSupport.admin());
		h.beginTransaction();
		CI carol = h.createCI(window.getCI("Alice").getCItypeObj(), name, null);
		h.connect(carol, window.getCI("Information"));
		h.endTransaction();
		try {
			assertTrue(call("GET", data + "cis", null).contains(name));
		} finally {
			// Deleting the CI in finally keeps the sample domain as the other tests expect it.
			Base.delete(null, carol);
		}
	}

	@Test
	public void namesAnswerOnlyToTheirVerb() throws Exception {
		for (String verb : new String[] { "GET", "POST", "PUT" })
			refused(call(verb, data + "unknown", null), "Unknown method");
		refused(call("GET", data + "search", null), "Unknown method");
		refused(call("PUT", data + "search", null), "Unknown method");
		// setting answers only to PUT.
		refused(call("POST", data + "setting", null), "Unknown method");
		// Once "cis" is unregistered, it is refused even for its own verb. finally registers it
		// again as GET so that later tests still reach it.
		RESTmanager.unregister(domain, "cis");
		try {
			refused(call("GET", data + "cis", null), "Unknown method");
		} finally {
			RESTmanager.register(domain, RESTmethod.GET, "cis");
		}
	}

	@Test
	public void incompleteAndMalformedRequests() throws Exception {
		// This new domain has no REST interface set up, so it gives the "No REST-support" case.
		Domain plain = Base.save(null, new Domain("RestPlain" + System.nanoTime(), "en", null, null, null));
		// Each path error is checked with both a GET without a body and a POST that carries "{}".
		for (String verb : new String[] { "GET", "POST" }) {
			refused(call(verb, "", null), "Incomplete request");
			refused(call(verb, data.substring(0, data.length() - 1), null), "Incomplete data request");
			refused(call(verb, "/data/x/cis", null), "Incorrect domain ID");
			refused(call(verb, "/data/999999/cis", null), "Unknown domain");
			refused(call(verb, "/data/" + plain.getHistId() + "/cis", null), "No REST-support");
		}
		// "/nothing" is neither status, domain nor data.
		refused(call("GET", "/nothing", null), "Incorrect request");
	}
}
