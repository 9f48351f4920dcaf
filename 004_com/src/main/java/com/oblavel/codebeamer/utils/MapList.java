/*
 * Stores each value in the inherited list and under its key in a map; put feeds both, but get and
 * size read only the map, so get(int) looks up an Integer key.
 */
package com.oblavel.codebeamer.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MapList extends ArrayList {
	private Map map=new HashMap();
	
	public MapList() {}
	
	public Object get(int idx) {
		return map.get(new Integer(idx));
	}
	
	public Object get(Object key) {
		return map.get(key);
	}
	
	public Object put(Object key, Object obj) {
		this.add(obj);
		return map.put(key, obj);
	}
	
	public Map getMap() {
		return map;
	}
	
	public int size() {
		return map.size();
	}
}
