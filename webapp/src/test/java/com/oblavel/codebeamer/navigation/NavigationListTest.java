package com.oblavel.codebeamer.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class NavigationListTest {

	@Test
	void cursorGivesTheNeighboursOfTheCurrentItem() {
		NavigationList list = new NavigationList();
		list.addAll(Arrays.asList("a", "b", "c"));

		list.setCursor("b");
		assertEquals("a", list.getPrevious());
		assertEquals("c", list.getNext());

		list.setCursor("a");
		assertNull(list.getPrevious());

		list.setCursor("c");
		assertNull(list.getNext());

		// A cursor value not in the list clears the cursor, and then there is no next item.
		list.setCursor("x");
		assertNull(list.getCursor());
		assertNull(list.getNext());

		// deleting an item: its next item is shown, then it leaves the list
		list.setCursor("b");
		assertEquals("c", list.getNext());
		list.remove("b");
		list.setCursor("c");
		// With "b" removed, "a" and "c" are neighbours.
		assertEquals("a", list.getPrevious());
	}
}
