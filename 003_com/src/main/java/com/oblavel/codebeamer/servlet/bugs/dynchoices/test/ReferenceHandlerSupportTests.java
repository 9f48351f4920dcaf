/*
 * Tests ReferenceHandlerSupport. joinIds must merge two comma-separated id lists, keeping
 * first-seen order and dropping repeats. resolveReferencesAndSpecialValues must report a value
 * that has a label in the map as a special value rather than as a reference.
 */
package com.oblavel.codebeamer.servlet.bugs.dynchoices.test;

import com.oblavel.codebeamer.servlet.bugs.dynchoices.LabelMapSpecialValueResolver;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReferenceHandlerSupportTests extends AbstractCodeBeamerTests {

	private ReferenceHandlerSupport referenceHandlerSupport = new ReferenceHandlerSupport();

	public void testJoinIds() {
		String joined = referenceHandlerSupport.joinIds(null, null);

		assertEquals("", joined);

		// "1-3" then "12-4,5-55" gives "1-3,12-4,5-55": the first list comes first, followed by
		// the second in its own order.
		joined = referenceHandlerSupport.joinIds("1-3", "12-4,5-55");
		assertEquals("No duplicates, just join, but keep order", "1-3,12-4,5-55", joined);

		// "1-44" also occurs in the second list; only its first position is kept, giving
		// "1-44,12-4,5-342".
		joined = referenceHandlerSupport.joinIds("1-44", "12-4,1-44,5-342");
		assertEquals("The duplicate elements are removed (1-44)", "1-44,12-4,5-342", joined);

		joined = referenceHandlerSupport.joinIds("1-123", "");
		assertEquals("Empty handling", "1-123", joined);

		joined = referenceHandlerSupport.joinIds("", "4-123,23-22");
		assertEquals("Empty handling", "4-123,23-22", joined);
	}

	public void testResolveReferencesAndSpecialValues() {
		Map<String, String> labelMap = new HashMap<String, String>();

		// Labelling the empty key makes the empty id a special value that the resolver recognises.
		labelMap.put("", "Unset");

		ReferenceHandlerSupport.SpecialValueResolver specialValueResolver = new LabelMapSpecialValueResolver(labelMap);
		List<String> specialValues = new ArrayList<String>();
		List references;

		String ids = "";

		// With ids "" and a null first argument, the empty id resolves as special: no references
		// come back, and specialValues gets exactly one entry, the empty string.
		references = referenceHandlerSupport.resolveReferencesAndSpecialValues(null, ids, specialValueResolver, specialValues);

		assertTrue(references.isEmpty());
		assertEquals(1, specialValues.size());
		assertEquals("", specialValues.get(0));
	}
}
