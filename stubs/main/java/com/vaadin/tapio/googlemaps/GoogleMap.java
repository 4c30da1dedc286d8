/* Stand-in for the Vaadin 7 GoogleMaps add-on (not served by Maven Central; Google's map service cannot be reached here): shows the position as text with a link to OpenStreetMap. */
package com.vaadin.tapio.googlemaps;

import com.vaadin.server.ExternalResource;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.VerticalLayout;

import java.util.Locale;

/**
 * A plain view of a map position: latitude, longitude and zoom as text, and a link that opens
 * the position on openstreetmap.org in a new window.
 */
public class GoogleMap extends CustomComponent {

	/** Highest zoom level openstreetmap.org shows. */
	private static final int MAX_OSM_ZOOM = 19;

	private final double latitude;
	private final double longitude;
	private final int zoom;

	public GoogleMap(double latitude, double longitude, int zoom) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.zoom = zoom;

		Label position = new Label(String.format(Locale.ROOT, "Latitude %.6f, Longitude %.6f, Zoom %d",
				latitude, longitude, zoom));
		Link link = new Link("OpenStreetMap", new ExternalResource(getOpenStreetMapURL()));
		link.setTargetName("_blank");
		VerticalLayout layout = new VerticalLayout(position, link);
		layout.setMargin(true);
		layout.setSpacing(true);
		setCompositionRoot(layout);
		addStyleName("map-stand-in");
	}

	/**
	 * The openstreetmap.org URL of the position, with a marker on it.
	 */
	public String getOpenStreetMapURL() {
		String lat = String.format(Locale.ROOT, "%.6f", latitude);
		String lon = String.format(Locale.ROOT, "%.6f", longitude);
		return "https://www.openstreetmap.org/?mlat=" + lat + "&mlon=" + lon
				+ "#map=" + Math.min(zoom, MAX_OSM_ZOOM) + "/" + lat + "/" + lon;
	}
}
