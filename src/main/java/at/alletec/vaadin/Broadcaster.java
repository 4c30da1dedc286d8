package at.alletec.vaadin;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends messages (e.g. sensor alerts) to every registered listener, usually the open UIs.
 */
public class Broadcaster {

	public interface BroadcastListener {
		void receiveBroadcast(HashMap<String, Object> map);
	}

	private static final Set<BroadcastListener> listeners = new CopyOnWriteArraySet<>();

	private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "broadcaster");
		t.setDaemon(true);
		return t;
	});

	public static void register(BroadcastListener l) {
		listeners.add(l);
	}

	public static void unregister(BroadcastListener l) {
		listeners.remove(l);
	}

	/**
	 * Hands the map to every registered listener, each on an executor thread, so a slow
	 * listener does not block the sender.
	 */
	public static void broadcast(final HashMap<String, Object> map) {
		for (final BroadcastListener l : listeners) {
			executor.execute(() -> {
				try {
					l.receiveBroadcast(map);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			});
		}
	}
}
