/*
 * Runs the HTTP servlet in an embedded Jetty server, started once for the whole class, and checks
 * its plain-text answers to real HTTP requests. start loads the sample domain and builds the
 * shared data prefix of the form "/data/<histId>/". Each test sends its requests through the local
 * call, which puts the base URL and "/http" in front of the path and passes the request on to
 * RESTserviceTest.call. Answers are compared as "status body" strings. A refusal must have status
 * 400 and contain a given message.
 */
package at.alletec.http;

import static at.alletec.rest.RESTserviceTest.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.alletec.TestSupport;
import at.alletec.ci.KeyValuePair;
import at.alletec.db.Base;
import at.alletec.domain.Domain;
import at.alletec.rest.RESTserviceTest;

import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP servlet in a servlet container (context /AlleTec), with the sample domain whose HTTP
 * interface the servlet start set.
 */
public class HTTPserviceTest {

	private static Server server;
	private static String base;
	private static Domain domain;
	private static String data;

	/** GET without a body, POST and PUT with the body (default "x") of that type. */
	private static String call(String verb, String path, String type, String body) throws Exception {
		// A null body becomes "x" for POST and PUT, so these requests always carry a body and a
		// Content-Type. A GET keeps null, so it sends neither. For example, call("PUT", "/x",
		// "text/plain", null) sends "x".
		return RESTserviceTest.call(base + "/http" + path, verb, type, body == null && !verb.equals("GET") ? "x" : body);
	}

	@BeforeClass
	public static void start() throws Exception {
		domain = TestSupport.sampleDomain();
		// With a histId of 7, data is "/data/7/", and the tests append a method name such as
		// "cis".
		data = "/data/" + domain.getHistId() + "/";
		// Port 0 lets Jetty pick a free port, and serve reads that port back into base.
		server = new Server(0);
		base = RESTserviceTest.serve(server, HTTPservice.class, "http");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void statusAndDomainLookup() throws Exception {
		assertEquals("200 " + HTTPservice.STATUS, call("GET", "/status", null, null));
		assertEquals("200 " + domain.getHistId(), call("GET", "/domain?domain=" + TestSupport.SAMPLE, null, null));
		// An unknown domain name is not refused: it gets status 200 with the body -1.
		assertEquals("200 -1", call("GET", "/domain?domain=NoSuchDomain", null, null));
	}

	@Test
	public void eachVerbReachesTheDomainInterface() throws Exception {
		String cis = call("GET", data + "cis", null, null);
		// The body after "200 " is split into lines, so the check passes whatever the order of the
		// names and even when further CIs are listed.
		assertTrue(cis, cis.startsWith("200 ") && Arrays.asList(cis.substring(4).split("\n")).containsAll(Arrays.asList("Alice", "Bob", "Information")));
		String form = "application/x-www-form-urlencoded";
		assertEquals("200 <ul><li>Information</li></ul>", call("POST", data + "search", form, "name=NFORMAT"));
		refused(call("POST", data + "search", form, "other=x"), "Missing parameter name");
		// nanoTime makes the key new on every run, so the PUT never finds a value left over from
		// an earlier run.
		String key = "http.test." + System.nanoTime();
		assertEquals("200 " + key + "=v1", call("PUT", data + "setting?key=" + key, "text/plain", "v1"));
		// Besides the "key=value" echo, the value is read back from the domain to show that it was
		// stored.
		assertEquals("v1", KeyValuePair.serarchValue(domain, key).getString());
	}

	@Test
	public void unknownNamesAndMalformedRequests() throws Exception {
		for (String verb : new String[] { "GET", "POST", "PUT" })
			refused(call(verb, data + "unknown", "text/plain", null), "Unknown method");
		// search answers only to POST, so a GET or PUT of the same name is refused as unknown.
		refused(call("GET", data + "search", null, null), "Unknown method");
		refused(call("PUT", data + "search", "text/plain", null), "Unknown method");
		// This new domain has no HTTP interface set up, so it gives the "No HTTP-support" case.
		Domain plain = Base.save(null, new Domain("HttpPlain" + System.nanoTime(), "en", null, null, null));
		for (String verb : new String[] { "GET", "PUT" }) {
			// Each path error is checked with both a GET without a body and a PUT that carries
			// "x".
			refused(call(verb, "", "text/plain", null), "Incomplete request");
			// Removing the trailing slash, for example turning "/data/7/" into "/data/7", leaves a
			// data request without a method name.
			refused(call(verb, data.substring(0, data.length() - 1), "text/plain", null), "Incomplete data request");
			// "x" is not a number, while 999999 is a well-formed ID that is expected to match no
			// domain.
			refused(call(verb, "/data/x/cis", "text/plain", null), "Incorrect domain ID");
			refused(call(verb, "/data/999999/cis", "text/plain", null), "Unknown domain");
			refused(call(verb, "/data/" + plain.getHistId() + "/cis", "text/plain", null), "No HTTP-support");
		}
		// "/nothing" is neither status, domain nor data.
		refused(call("GET", "/nothing", "text/plain", null), "Incorrect request");
	}
}
