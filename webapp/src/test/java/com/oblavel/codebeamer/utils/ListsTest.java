package com.oblavel.codebeamer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.FactoryUtils;
import org.junit.jupiter.api.Test;

class ListsTest {

	@Test
	void boundedListKeepsOnlyItsWindow() {
		BoundedList<Integer> firstTwo = new BoundedList<Integer>(0, 2);
		// The window starts at 0 and holds 2, so of four values only 1 and 2 are kept.
		firstTwo.addAll(Arrays.asList(1, 2, 3, 4));
		assertEquals(Arrays.asList(1, 2), firstTwo);

		// Offset 1 and size 2: skip() is true for the first value, and 4 falls past the window, so
		// only 2 and 3 stay.
		BoundedList<Integer> page = new BoundedList<Integer>(1, 2, true);
		for (int i = 1; i <= 4; i++) {
			if (!page.skip()) {
				page.add(i);
			}
		}
		assertEquals(Arrays.asList(2, 3), page);
		// A full window rejects further values with false.
		assertFalse(page.add(5));
	}

	@Test
	void lazyListCreatesTheElementsAskedFor() {
		List<StringBuilder> list = new LazyList<StringBuilder>(new ArrayList<StringBuilder>(), FactoryUtils.instantiateFactory(StringBuilder.class));
		// Reading index 2 of an empty list grows it to three elements, filling the gaps from the
		// factory.
		StringBuilder third = list.get(2);
		assertNotNull(third);
		assertEquals(3, list.size());
		// A second read returns the stored instance, not a new one.
		assertSame(third, list.get(2));
		assertNotNull(list.get(0));
	}
}
