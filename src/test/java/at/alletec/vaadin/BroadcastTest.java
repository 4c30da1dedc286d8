/*
 * Tests Broadcaster, which hands a map to each registered listener through static register,
 * unregister and broadcast calls, and its use by the REST alert method. The first test uses method
 * references that collect the maps they receive. The second opens two UIs, posts alerts to a REST
 * server on a free port, and checks the alarm window that each UI then shows. Every listener and
 * UI that a test registered is unregistered in finally.
 */
package at.alletec.vaadin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import at.alletec.TestSupport;
import at.alletec.domain.Domain;
import at.alletec.rest.RESTservice;
import at.alletec.rest.RESTserviceTest;
import at.alletec.vaadin.measureddata.MeasuredDataDB;

import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Audio;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

public class BroadcastTest {

	@Test
	public void broadcastReachesOnlyRegisteredListeners() throws Exception {
		List<HashMap<String, Object>> registered = new ArrayList<>();
		List<HashMap<String, Object>> unregistered = new ArrayList<>();
		Broadcaster.BroadcastListener a = registered::add;
		Broadcaster.BroadcastListener b = unregistered::add;
		Broadcaster.register(a);
		Broadcaster.register(b);
		// b was registered once and then removed, so the broadcast must not reach it.
		Broadcaster.unregister(b);
		try {
			HashMap<String, Object> map = new HashMap<>();
			Broadcaster.broadcast(map);
			// assertSame shows the listener receives the very map instance that was broadcast.
			assertSame(map, registered.get(0));
			assertTrue(unregistered.isEmpty());
		} finally {
			Broadcaster.unregister(a);
		}
	}

	@Test
	public void restAlertOpensTheAlarmWindowOfEachOpenUI() throws Exception {
		Domain sample = TestSupport.sampleDomain();
		String alert = "/rest/data/" + sample.getHistId() + "/alert";
		// Two UIs with different locales show that the alert reaches each open UI, whatever its
		// language.
		TreeDBui[] uis = { TestSupport.openUI("en_GB"), TestSupport.openUI("de_AT") };
		Server server = new Server(0);
		try {
			String base = RESTserviceTest.serve(server, RESTservice.class, "rest");
			// A sensor that names no CI is refused with the name in the message.
			RESTserviceTest.refused(RESTserviceTest.call(base + alert, "POST", "application/json",
					"{\"device\": \"Information\", \"sensor\": \"Nobody\", \"text\": \"Smoke\", \"class\": 2}"), "Unknown CI: Nobody");
			// Taken before the valid alert. The date check below allows one minute below this
			// time, so a coarser displayed date still passes.
			long before = System.currentTimeMillis();
			assertEquals("200 {\"sent\":true}", RESTserviceTest.call(base + alert, "POST", "application/json",
					"{\"device\": \"Information\", \"sensor\": \"Alice\", \"text\": \"Smoke detected\", \"class\": 2}"));
			// Every UI must show its own alert window.
			for (TreeDBui ui : uis) {
				VaadinSession session = ui.getSession();
				// the sessions are locked by this "request": their pending accesses run as at its end
				session.getService().runPendingAccessTasks(session);
				// The window lookup below takes no UI argument, so this UI is made current first.
				UI.setCurrent(ui);
				Window alarm = WindowFinder.window("Alert");
				String text = WindowFinder.find(alarm, Label.class, null).getValue();
				// The date text runs from after "<b>Date</b>: " to the first "<br>", so the label
				// must begin with the date.
				assertTrue(text, text.contains("<b>Device</b>: Information<br><b>Sensor</b>: Alice") && text.contains("Smoke detected")
						&& MeasuredDataDB.formatDate.parse(text.substring("<b>Date</b>: ".length(), text.indexOf("<br>"))).getTime() >= before - 60000);
				// The alarm window must also hold an audio component that has at least one source.
				assertNotNull(WindowFinder.find(alarm, Audio.class, null).getSources().get(0));
			}
		} finally {
			// Stopping the server and unregistering both UIs keeps them from receiving broadcasts
			// in later tests.
			server.stop();
			for (TreeDBui ui : uis)
				Broadcaster.unregister(ui);
		}
	}
}
