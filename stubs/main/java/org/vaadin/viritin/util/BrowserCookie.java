/* Stand-in for the BrowserCookie utility of the Vaadin 7 Viritin add-on (not served by Maven Central): writes document.cookie through JavaScript of the current page. */
package org.vaadin.viritin.util;

import com.vaadin.ui.JavaScript;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Sets browser cookies from the server. The cookie is set for the whole site (path=/) and kept
 * for a year, so the next request of the browser sends it back.
 */
public class BrowserCookie {

	/** One year, in seconds. */
	public static final int MAX_AGE = 365 * 24 * 60 * 60;

	private BrowserCookie() {
	}

	/**
	 * Sets the cookie in the browser of the current UI. The value is URL-encoded, so it may hold
	 * any characters; a null value deletes the cookie.
	 */
	public static void setCookie(String name, String value) {
		String cookie;
		if (value == null) {
			cookie = name + "=; path=/; max-age=0";
		} else {
			cookie = name + "=" + encode(value) + "; path=/; max-age=" + MAX_AGE;
		}
		JavaScript js = JavaScript.getCurrent();
		if (js == null) {
			throw new IllegalStateException("no current UI");
		}
		js.execute("document.cookie = " + JSONObject.quote(cookie) + ";");
	}

	private static String encode(String value) {
		try {
			// URLEncoder writes spaces as '+', which cookie readers do not decode
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
