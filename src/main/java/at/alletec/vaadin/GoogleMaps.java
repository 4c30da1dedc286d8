package at.alletec.vaadin;

import com.vaadin.tapio.googlemaps.GoogleMap;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

/**
 * Shows the map view of a "map!" URI fragment.
 */
public class GoogleMaps {

	private static final int DEFAULT_ZOOM = 15;

	/**
	 * args is "latitude,longitude" (CIgoogleMap.toString()) or "latitude,longitude,zoom". The page
	 * fragment is set back to the current CI afterwards, so the same link works again.
	 */
	public static void showMaps(String args, WindowManager wm) throws Exception {
		String[] a = args.split(",");
		if (a.length < 2 || a.length > 3) {
			throw new IllegalArgumentException("map!" + args + ": expected latitude,longitude[,zoom]");
		}
		GoogleMap map = new GoogleMap(Double.parseDouble(a[0].trim()), Double.parseDouble(a[1].trim()), a.length > 2 ? Integer.parseInt(a[2]
				.trim()) : DEFAULT_ZOOM);
		map.setSizeFull();
		Window window = new Window(wm.getUItext("map"), map);
		window.setWidth("400px");
		window.setHeight("200px");
		window.center();
		UI.getCurrent().addWindow(window);
		wm.resetURIfragment();
	}
}
