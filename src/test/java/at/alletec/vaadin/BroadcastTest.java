package at.alletec.vaadin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import at.alletec.TestSupport;
import at.alletec.domain.Domain;
import at.alletec.vaadin.measureddata.MeasuredDataDB;

import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Audio;
import com.vaadin.ui.Label;
import com.vaadin.ui.Window;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BroadcastTest {

	@Test
	public void broadcastReachesOnlyRegisteredListeners() throws Exception {
		BlockingQueue<HashMap<String, Object>> registered = new ArrayBlockingQueue<>(2);
		BlockingQueue<HashMap<String, Object>> unregistered = new ArrayBlockingQueue<>(2);
		Broadcaster.BroadcastListener a = registered::add;
		Broadcaster.BroadcastListener b = unregistered::add;
		Broadcaster.register(a);
		Broadcaster.register(b);
		Broadcaster.unregister(b);
		try {
			HashMap<String, Object> map = new HashMap<>();
			Broadcaster.broadcast(map);
			assertSame(map, registered.poll(5, TimeUnit.SECONDS));
			assertEquals(null, unregistered.poll(300, TimeUnit.MILLISECONDS));
		} finally {
			Broadcaster.unregister(a);
		}
	}

	@Test
	public void alertOpensTheAlarmWindowOfAnOpenUI() throws Exception {
		Domain sample = TestSupport.sampleDomain();
		TreeDBui ui = TestSupport.openUI("en_GB");
		try {
			HashMap<String, Object> map = new HashMap<>();
			map.put("domain", sample);
			map.put("sensor", sample.getCI("Alice"));
			map.put("device", sample.getCI("Information"));
			map.put("date", 1786000000000L);
			map.put("text", "Smoke detected");
			map.put("class", 2L);
			Broadcaster.broadcast(map);
			VaadinSession session = ui.getSession();
			for (int i = 0; i < 100 && session.getPendingAccessQueue().isEmpty(); i++)
				Thread.sleep(50);
			// the session is locked by this "request": its pending accesses run as at its end
			session.getService().runPendingAccessTasks(session);
			Window alarm = WindowFinder.window("Alert");
			String text = ((Label) WindowFinder.find(alarm, Label.class, null)).getValue();
			assertTrue(text, text.contains(MeasuredDataDB.formatDate.format(1786000000000L)) && text.contains("<b>Sensor</b>: Alice")
					&& text.contains("Smoke detected"));
			assertNotNull(((Audio) WindowFinder.find(alarm, Audio.class, null)).getSources().get(0));
		} finally {
			Broadcaster.unregister(ui);
		}
	}
}
