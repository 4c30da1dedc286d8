/* Stand-in for the Vaadin 7 WebNotification add-on (not served by Maven Central): calls the browser's Notification API through JavaScript executed in the given UI. */
package com.porotype.webnotifications;

import com.vaadin.ui.UI;

import org.json.JSONObject;

/**
 * Desktop notifications of the browser showing the given UI. The calls are sent with the next
 * response (or push) of that UI; a browser without the Notification API ignores them.
 */
public class WebNotification {

	private final UI ui;

	public WebNotification(UI ui) {
		if (ui == null) {
			throw new IllegalArgumentException("ui is null");
		}
		this.ui = ui;
	}

	/**
	 * Asks the user for permission when the browser has not been asked yet.
	 */
	public void requestPermission() {
		ui.getPage().getJavaScript().execute(
				"if (window.Notification && Notification.permission === 'default') {"
				+ " Notification.requestPermission(); }");
	}

	/**
	 * Shows a notification; when permission is not decided yet, it is asked for first.
	 * @param iconUrl may be null for no icon
	 */
	public void show(String title, String body, String iconUrl) {
		StringBuilder options = new StringBuilder("{body: ").append(JSONObject.quote(body));
		if (iconUrl != null) {
			options.append(", icon: ").append(JSONObject.quote(iconUrl));
		}
		options.append('}');
		ui.getPage().getJavaScript().execute(
				"(function() {"
				+ " if (!window.Notification) { return; }"
				+ " var show = function() { new Notification(" + JSONObject.quote(title) + ", " + options + "); };"
				+ " if (Notification.permission === 'granted') { show(); }"
				+ " else if (Notification.permission !== 'denied') {"
				+ " Notification.requestPermission(function(p) { if (p === 'granted') { show(); } }); }"
				+ " })();");
	}
}
