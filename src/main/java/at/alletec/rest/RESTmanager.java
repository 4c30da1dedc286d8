/*
 * Records, per domain hist id, which RESTmethod each named operation accepts, so RESTservice can
 * check it before dispatch. All three operations synchronize on the outer map, keeping lookups and
 * the lazy creation of inner maps consistent between threads.
 */
package at.alletec.rest;

import at.alletec.domain.Domain;

import java.util.HashMap;

public class RESTmanager {
	
	
	public static enum RESTmethod {POST, GET, DELETE, PUT}
	
	private static HashMap<Integer, HashMap<String, RESTmethod>> methodMap = new HashMap<Integer, HashMap<String, RESTmethod>>();
	
	
	public static void register(Domain domain, RESTmethod method, String name) {
		
		synchronized (methodMap) {
			HashMap<String, RESTmethod> map =  methodMap.get(domain.getHistId());
			
			if (map == null) {
				map = new HashMap<String, RESTmethod>();
				methodMap.put(domain.getHistId(), map);
			}
			
			// Registering the same name again overwrites its verb, so a name holds one verb per
			// domain.
			map.put(name, method);
		}
		
	}

	public static void unregister(Domain domain, String name) {
		synchronized (methodMap) {
			HashMap<String, RESTmethod> map =  methodMap.get(domain.getHistId());
			
			if (map != null)
				map.remove(name);
		}
	}
	
	public static RESTmethod getMethod(Domain domain, String name) {
		synchronized (methodMap) {
			HashMap<String, RESTmethod> map =  methodMap.get(domain.getHistId());
			
			if (map != null)
				return map.get(name);
			
			return null;
		}
	}
}
