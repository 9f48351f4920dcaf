package com.oblavel.codebeamer.ajax.tree.caching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.apache.commons.collections.map.ReferenceMap;
import org.junit.jupiter.api.Test;

class NullSafeMapTest {

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	void cachedRootAndNullParentAreHits() {
		// ReferenceMap on its own refuses null keys and values. The wrapper lets the root (null
		// key) and a node with no parent (null value) be cached. Soft references let entries
		// vanish under memory pressure.
		Map cache = new NullSafeMap(new ReferenceMap(ReferenceMap.SOFT, ReferenceMap.SOFT));

		cache.put(null, "root nodes");
		cache.put("1", null);

		assertEquals("root nodes", cache.get(null));
		// containsKey tells a cached "no parent" apart from a node that is not cached.
		assertTrue(cache.containsKey("1"), "a cached null parent is a hit");
		assertNull(cache.get("1"));
		assertFalse(cache.containsKey("2"));
	}
}
