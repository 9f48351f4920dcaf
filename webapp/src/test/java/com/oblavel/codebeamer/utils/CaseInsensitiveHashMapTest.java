package com.oblavel.codebeamer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class CaseInsensitiveHashMapTest {

	@Test
	void ignoresTheCaseOfTheKeys() {
		CaseInsensitiveHashMap<Integer> map = new CaseInsensitiveHashMap<Integer>(Collections.singletonMap("cbQLVariable[1]", 1));
		assertEquals(Integer.valueOf(1), map.get("cbqlvariable[1]"));
		// A key differing only in case replaces the entry, so the size stays 1.
		map.put("CBQLVARIABLE[1]", 2);
		assertEquals(1, map.size());
		assertEquals(Integer.valueOf(2), map.remove("CbQlVariable[1]"));
		assertFalse(map.containsKey("cbqlvariable[1]"));

		CaseInsensitiveHashSet set = new CaseInsensitiveHashSet();
		set.add("Application/Zip");
		assertTrue(set.contains("application/zip"));
	}
}
