/*
 * Round-trip test for LabelMapEncoder. A null map encodes to null and null decodes to null. A
 * two-entry map whose keys and values hold quotes, percent signs and other punctuation must decode
 * to a map with the same size and equal entries.
 */
package com.oblavel.codebeamer.servlet.bugs.dynchoices.test;

import com.oblavel.codebeamer.servlet.bugs.dynchoices.LabelMapEncoder;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

public class LabelMapEncoderTests extends TestCase {

	public void testEndodeDecodeLabelMap() {
		LabelMapEncoder encoder = new LabelMapEncoder();
		Map labelMap = null;

		// null <=> null binding of encoder
		String encoded = encoder.encodeLabelMap(labelMap);

		assertNull(encoded);

		Map decoded = encoder.decodeLabelMap(null);

		assertNull(decoded);

		// Label map to encode
		labelMap = new HashMap();
		// The random suffix makes each run encode different values, so the round trip cannot pass
		// on a fixed string.
		labelMap.put("alpha%^&*!'\"", "anything!@##$#$%@%@#%$&" + Math.random());
		labelMap.put("beta%^&*!'\"", "beta!@##$#$%@%@#%$&" + Math.random());

		encoded = encoder.encodeLabelMap(labelMap);

		assertNotNull(encoded);

		decoded = encoder.decodeLabelMap(encoded);

		assertNotNull(decoded);
		assertEquals(labelMap.size(), decoded.size());

		AbstractCodeBeamerTests helper = new AbstractCodeBeamerTests() {
			// Bind to an anonymous class to use it
		};

		// Compares the entries, not only the sizes checked above.
		helper.assertEqualMaps(labelMap, decoded);
	}

}
