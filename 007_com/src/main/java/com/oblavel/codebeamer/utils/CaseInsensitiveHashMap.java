package com.oblavel.codebeamer.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A map with String keys that ignores the case of the keys: keys are stored in lower case, and
 * looked up, replaced and removed regardless of their case.
 */
public class CaseInsensitiveHashMap<V> extends HashMap<String, V> {

	public CaseInsensitiveHashMap() {
		super();
	}

	public CaseInsensitiveHashMap(int initialCapacity) {
		super(initialCapacity);
	}

	public CaseInsensitiveHashMap(Map<String, ? extends V> map) {
		// The entries go through put, so the keys are lowered. When two keys differ only in case,
		// the value that is iterated last is kept.
		super(map.size());
		putAll(map);
	}

	private static Object convertKey(Object key) {
		// Locale.ENGLISH keeps lowering independent of the default locale; "TITLE" becomes "title"
		// even where the default locale would lower 'I' to a dotless i. A null key stays null.
		return key instanceof String ? ((String) key).toLowerCase(Locale.ENGLISH) : key;
	}

	@Override
	public V get(Object key) {
		return super.get(convertKey(key));
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(convertKey(key));
	}

	@Override
	public V put(String key, V value) {
		return super.put((String) convertKey(key), value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends V> map) {
		for (Map.Entry<? extends String, ? extends V> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public V remove(Object key) {
		return super.remove(convertKey(key));
	}
}
