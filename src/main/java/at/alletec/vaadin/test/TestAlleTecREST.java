package at.alletec.vaadin.test;

import at.alletec.ci.CI;
import at.alletec.ci.KeyValuePair;
import at.alletec.db.Base;
import at.alletec.domain.Domain;
import at.alletec.rest.RESTiface;
import at.alletec.rest.RESTmanager;
import at.alletec.rest.RESTmanager.RESTmethod;
import at.alletec.rest.RESTservice;
import at.alletec.vaadin.Broadcaster;

import java.io.IOException;
import java.util.HashMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The REST interface of the sample domain: GET "cis" answers the names of its CIs, POST "search"
 * with {"name": "..."} the names that contain the text, PUT "setting" with {"key": "...", "value":
 * "..."} stores a setting of the domain, POST "alert" with {"device": "<CI name>", "sensor": "<CI
 * name>", "text": "...", "class": 1 (warning) or 2 (alert)} sends the alert to the open UIs.
 */
public class TestAlleTecREST implements RESTiface {

	private final int domain;

	public TestAlleTecREST(Domain domain) {
		this.domain = domain.getHistId();
		RESTmanager.register(domain, RESTmethod.GET, "cis");
		RESTmanager.register(domain, RESTmethod.POST, "search");
		RESTmanager.register(domain, RESTmethod.PUT, "setting");
		RESTmanager.register(domain, RESTmethod.POST, "alert");
	}

	/**
	 * The sorted names of the stored CIs of the domain that contain the text (ignoring case).
	 */
	static TreeSet<String> names(int domain, String text) throws IOException {
		TreeSet<String> names = new TreeSet<>();
		try {
			for (CI ci : Domain.load(domain).getCIs()) {
				if (ci.getName().toLowerCase().contains(text.toLowerCase()))
					names.add(ci.getName());
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		return names;
	}

	private static void answer(HttpServletResponse response, Object json) throws IOException {
		TestAlleTecHTTP.answer(response, "application/json", json.toString());
	}

	@Override
	public void doGET(String method, HttpServletRequest request, HttpServletResponse response) throws IOException {
		answer(response, new JSONArray(names(domain, "")));
	}

	@Override
	public void doPOST(String method, HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			if (method.equals("alert")) {
				alert(RESTservice.getJSONObject(request), response);
				return;
			}
			answer(response, new JSONArray(names(domain, RESTservice.getJSONObject(request).getString("name"))));
		} catch (JSONException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Malformed JSON: " + e.getMessage());
		}
	}

	@Override
	public void doPUT(String method, HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			JSONObject o = RESTservice.getJSONObject(request);
			answer(response, new JSONObject().put("key", o.getString("key")).put("value", store(domain, o.getString("key"), o.getString("value"))));
		} catch (JSONException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Malformed JSON: " + e.getMessage());
		}
	}

	/**
	 * Broadcasts the alert of the sensor of a device; an unknown CI name is refused.
	 */
	private void alert(JSONObject o, HttpServletResponse response) throws IOException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		String[] keys = { "device", "sensor" };
		String[] names = { o.getString("device"), o.getString("sensor") };
		map.put("date", Long.valueOf(System.currentTimeMillis()));
		map.put("text", o.getString("text"));
		map.put("class", Long.valueOf(o.getLong("class")));
		try {
			Domain d = Domain.load(domain);
			map.put("domain", d);
			for (int i = 0; i < keys.length; i++) {
				CI ci = d.getCI(names[i]);
				if (ci == null) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown CI: " + names[i]);
					return;
				}
				map.put(keys[i], ci);
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		Broadcaster.broadcast(map);
		answer(response, new JSONObject().put("sent", true));
	}

	/**
	 * Creates or changes the setting of the domain; returns the value.
	 */
	static String store(int domain, String key, String value) throws IOException {
		try {
			Domain d = Domain.get(domain);
			KeyValuePair kv = KeyValuePair.serarchValue(d, key);
			if (kv == null)
				kv = new KeyValuePair(d, key, value);
			else
				kv.setValue(value);
			return Base.save(null, kv).getString();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
