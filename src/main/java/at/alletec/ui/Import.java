package at.alletec.ui;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The data a tab takes from related CIs: entries "parent:&lt;steps&gt;:&lt;tabs&gt;" or
 * "child:&lt;steps&gt;:&lt;tabs&gt;" separated by ";", where tabs is a comma list of tab internal names
 * or "*" for all. Example: "parent:1:*;child:2:java".
 */
public class Import {

	private final HashMap<Integer, HashSet<String>> parentImports = new HashMap<>();
	private final HashMap<Integer, HashSet<String>> childImports = new HashMap<>();

	public Import(String spec) {
		for (String entry : spec.split(";")) {
			String[] part = entry.trim().split(":");
			if (part.length != 3) {
				throw new IllegalArgumentException("Import: malformed entry '" + entry + "'");
			}
			HashMap<Integer, HashSet<String>> map;
			if (part[0].equals("parent")) {
				map = parentImports;
			} else if (part[0].equals("child")) {
				map = childImports;
			} else {
				throw new IllegalArgumentException("Import: unknown relative '" + part[0] + "'");
			}
			HashSet<String> tabs = new HashSet<>();
			for (String t : part[2].split(",")) {
				tabs.add(t.trim());
			}
			map.put(Integer.valueOf(part[1].trim()), tabs);
		}
	}

	public HashMap<Integer, HashSet<String>> getParentImports() {
		return parentImports;
	}

	public HashMap<Integer, HashSet<String>> getChildImports() {
		return childImports;
	}

	/**
	 * Whether the tab shows data of the tab with that internal name ("*": of all tabs).
	 */
	public boolean checkUpdate(String name) {
		return contains(parentImports, name) || contains(childImports, name);
	}

	private static boolean contains(HashMap<Integer, HashSet<String>> map, String name) {
		for (HashSet<String> tabs : map.values()) {
			if (tabs.contains(name)) {
				return true;
			}
		}
		return false;
	}
}
