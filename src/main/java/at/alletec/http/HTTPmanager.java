/*
 * Keeps a process-wide registry, keyed first by a domain's getHistId value and then by method
 * name, of which HTTPmethod each named operation accepts. Every access locks the outer map, so
 * register, unregister and getMethod see consistent inner maps across threads.
 */
package at.alletec.http;

import at.alletec.domain.Domain;

import java.util.HashMap;

public class HTTPmanager {
	
	
	public static enum HTTPmethod {POST, GET, DELETE, PUT}
	
	/**
	 * The inner map for a domain is created on its first register call and is not removed by
	 * unregister, even when it becomes empty.
	 */
	private static HashMap<Integer, HashMap<String, HTTPmethod>> methodMap = new HashMap<Integer, HashMap<String, HTTPmethod>>();
	
	
	public static void register(Domain domain, HTTPmethod method, String name) {
		
		synchronized (methodMap) {
			HashMap<String, HTTPmethod> map =  methodMap.get(domain.getHistId());
			
			if (map == null) {
				map = new HashMap<String, HTTPmethod>();
				methodMap.put(domain.getHistId(), map);
			}
			
			map.put(name, method);
		}
		
	}

	public static void unregister(Domain domain, String name) {
		synchronized (methodMap) {
			HashMap<String, HTTPmethod> map =  methodMap.get(domain.getHistId());
			
			if (map != null)
				map.remove(name);
		}
	}
	
	public static HTTPmethod getMethod(Domain domain, String name) {
		synchronized (methodMap) {
			HashMap<String, HTTPmethod> map =  methodMap.get(domain.getHistId());
			
			if (map != null)
				return map.get(name);
			
			return null;
		}
	}
}
