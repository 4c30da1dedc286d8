package at.alletec.vaadin;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Sends messages (e.g. sensor alerts) to every registered listener, usually the open UIs.
 */
public class Broadcaster {

	public interface BroadcastListener {
		void receiveBroadcast(HashMap<String, Object> map);
	}

	private static final Set<BroadcastListener> listeners = new CopyOnWriteArraySet<>();

	public static void register(BroadcastListener l) {
		listeners.add(l);
	}

	public static void unregister(BroadcastListener l) {
		listeners.remove(l);
	}

	/**
	 * Hands the map to every registered listener in turn; a listener that fails does not keep
	 * the others from getting it. A UI takes it through UI.access, so the sender does not wait
	 * for the UI's lock.
	 */
	public static void broadcast(final HashMap<String, Object> map) {
		for (BroadcastListener l : listeners) {
			try {
				l.receiveBroadcast(map);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
