/*
 * Checks that ListSplitter cuts a seven-element list into consecutive sublists of a chosen size
 * and keeps their order. It also covers how null and empty input are treated and checks that a
 * size below one is refused.
 */
package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Unit tests for {@link ListSplitter}.
 *
 */
public class ListSplitterTests extends AbstractCodeBeamerTests {

	/**
	 * Seven elements: sizes 2 and 3 each leave one element over, and size 10 is longer than the
	 * list, so every case ends with a short or only sublist.
	 */
	private List testList = Arrays.asList(new String[] { "1", "2", "3", "4", "5", "6", "7" });

	/**
	 * Tests the basic functionality.
	 */
	public void testSplitDifferentSizes() {
		// Size 2 on seven elements gives three full pairs plus a final sublist holding only "7",
		// four sublists in all.
		ListSplitter splitter  = new ListSplitter(testList, 2);
		List sublists = splitter.getSubLists();

		assertEqualCollections(new String[]{"1", "2"}, (List)sublists.get(0));
		assertEqualCollections(new String[]{"3", "4"}, (List)sublists.get(1));
		assertEqualCollections(new String[]{"5", "6"}, (List)sublists.get(2));
		assertEqualCollections(new String[]{"7"}, (List)sublists.get(3));
		assertEquals(4, sublists.size());

		splitter = new ListSplitter(testList, 3);
		sublists = splitter.getSubLists();

		assertEqualCollections(new String[]{"1", "2", "3"}, (List)sublists.get(0));
		assertEqualCollections(new String[]{"4", "5", "6"}, (List)sublists.get(1));
		assertEqualCollections(new String[]{"7"}, (List)sublists.get(2));
		assertEquals(3, sublists.size());

		// A size larger than the list yields one sublist with every element, not an error or
		// padding.
		splitter = new ListSplitter(testList, 10);
		sublists = splitter.getSubLists();

		assertEqualCollections(new String[]{"1", "2", "3", "4", "5", "6", "7"}, (List)sublists.get(0));
		assertEquals(1, sublists.size());
	}

	/**
	 * Test the case of null or empty input list.
	 */
	public void testSplitWithNullsOrEmptyLists() {
		// The two inputs are expected to differ: null yields no sublists at all, while an empty
		// list yields one empty sublist.
		ListSplitter splitter = new ListSplitter(null, 2);
		List sublists = splitter.getSubLists();
		assertEquals(0, sublists.size());

		splitter = new ListSplitter(new LinkedList(), 3);
		sublists = splitter.getSubLists();
		assertEquals(1, sublists.size());
		assertEquals(0, ((List)sublists.get(0)).size());
	}

	/**
	 * Tests that a non-positive sublist size is rejected.
	 */
	public void testIllegalArgument() {
		// Zero and negative sizes must both be refused by the constructor itself, before
		// getSubLists is called.
		try {
			new ListSplitter(testList, 0);
			fail("Should throw exception");
		} catch (IllegalArgumentException ex) {
			// ok
		}

		try {
			new ListSplitter(testList, -1);
			fail("Should throw exception");
		} catch (IllegalArgumentException ex) {
			// ok
		}
	}
}
