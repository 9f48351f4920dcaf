package com.oblavel.codebeamer.ajax.tree.caching;

import java.util.Map;

import org.apache.commons.collections.map.AbstractMapDecorator;

/**
 * Lets a map that does not accept null keys or values (e.g. a ReferenceMap) hold them: a null key
 * or value is stored as a marker object and read back as null. The key, value and entry views
 * show the stored form.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
class NullSafeMap extends AbstractMapDecorator {

	// A private marker compared by identity, so it can never equal a key or value of the caller.
	private static final Object NULL = new Object();

	NullSafeMap(Map map) {
		super(map);
	}

	private static Object mask(Object object) {
		return object == null ? NULL : object;
	}

	private static Object unmask(Object object) {
		return object == NULL ? null : object;
	}

	@Override
	public Object get(Object key) {
		return unmask(map.get(mask(key)));
	}

	@Override
	public Object put(Object key, Object value) {
		// The old value is unmasked, so an old null value and an absent key both return null.
		return unmask(map.put(mask(key), mask(value)));
	}

	@Override
	public Object remove(Object key) {
		return unmask(map.remove(mask(key)));
	}

	@Override
	public boolean containsKey(Object key) {
		// True for a null key once one has been put, since it is stored as the marker.
		return map.containsKey(mask(key));
	}

	@Override
	public boolean containsValue(Object value) {
		return map.containsValue(mask(value));
	}
}
