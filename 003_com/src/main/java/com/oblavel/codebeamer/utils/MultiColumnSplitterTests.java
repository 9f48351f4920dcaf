/*
 * Checks that MultiColumnSplitter arranges a list into rows for a fixed column count by filling
 * column by column. Items run down the rows first, then move to the next column. Each test expects
 * the item count divided by the columns, rounded up, as the row count. getData supplies
 * single-letter strings so each position can be read off directly. Later rows are left short
 * rather than padded, which the IndexOutOfBoundsException checks confirm.
 */
package com.oblavel.codebeamer.utils;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class MultiColumnSplitterTests extends TestCase {
	
	private static final int COLUMNS = 3;
	
	/**
	 * Returns `values` one-character strings counting up from "a" by character code, so getData(5)
	 * gives "a" through "e".
	 */
	protected static List getData(int values) {
		List data = new ArrayList();
		for (int i = 0; i < values; i++) {
			int c = 'a' + i;
			data.add(Character.toString((char)c));
		}
		return data;
	}
	
	public void testOneRow() {
		// Null and empty input are both expected to give no rows at all.
		MultiColumnSplitter splitter = new MultiColumnSplitter(null, COLUMNS);
		assertEquals(0, splitter.split().size());

		splitter = new MultiColumnSplitter(new ArrayList<String>(), COLUMNS);
		assertEquals(0, splitter.split().size());

		// Exactly COLUMNS items fit in one row, kept in input order.
		List row = getData(COLUMNS);
		
		splitter = new MultiColumnSplitter(row, COLUMNS);
		List<List> result = splitter.split();
		assertEquals(1, result.size());
		
		for (int i = 0; i < row.size(); i++) {
			assertEquals(row.get(i), result.get(0).get(i));
		}
		
	}
	
	public void testFullTwoRows() {
		// Six items over 3 columns make two full rows: a and b fill the first column, c and d the
		// second, e and f the third.
		List row = getData(COLUMNS * 2);
		
		MultiColumnSplitter splitter = new MultiColumnSplitter(row, COLUMNS);
		List<List> result = splitter.split();
		assertEquals(2, result.size());
		
		List<String> row1 = result.get(0);
		List<String> row2 = result.get(1);
		
		assertEquals("a", row1.get(0));
		assertEquals("b", row2.get(0));
		assertEquals("c", row1.get(1));
		assertEquals("d", row2.get(1));
		assertEquals("e", row1.get(2));
		assertEquals("f", row2.get(2));
		
		try {
			row1.get(3);
			fail();
		} catch (IndexOutOfBoundsException ex) {
			// ok
		}
		try {
			row2.get(3);
			fail();
		} catch (IndexOutOfBoundsException ex) {
			// ok
		}
	}
	
	public void testTwoRows() {
		// Five items need ceil(5/3) = 2 rows; filling down each column gives row one a c e and row
		// two b d, so row two stops after two entries.
		List row = getData(5);
		
		MultiColumnSplitter splitter = new MultiColumnSplitter(row, COLUMNS);
		List<List> result = splitter.split();
		assertEquals(2, result.size());
		
		List<String> row1 = result.get(0);
		List<String> row2 = result.get(1);
	
		assertEquals("a", row1.get(0));
		assertEquals("b", row2.get(0));
		assertEquals("c", row1.get(1));
		assertEquals("d", row2.get(1));
		assertEquals("e", row1.get(2));
		try {
			row1.get(3);
			fail();
		} catch (IndexOutOfBoundsException ex) {
			// ok
		}
		try {
			row2.get(2);
			fail();
		} catch (IndexOutOfBoundsException ex) {
			// ok
		}
		
		// Four items still need two rows but fill only two columns, a c over b d, so neither row
		// reaches the third column.
		row = getData(4);
		
		splitter = new MultiColumnSplitter(row, COLUMNS);
		result = splitter.split();
		assertEquals(2, result.size());
		
		row1 = result.get(0);
		row2 = result.get(1);
	
		assertEquals("a", row1.get(0));
		assertEquals("b", row2.get(0));
		assertEquals("c", row1.get(1));
		assertEquals("d", row2.get(1));
		try {
			row1.get(2);
			fail();
		} catch (IndexOutOfBoundsException ex) {
			// ok
		}
		try {
			row2.get(2);
			fail();
		} catch (IndexOutOfBoundsException ex) {
			// ok
		}
	}
	
	public void testThreeRows() {
		// Seven items need three rows: a d g, b e, c f, so only the first row reaches the third
		// column.
		List row = getData(7);
		
		MultiColumnSplitter splitter = new MultiColumnSplitter(row, COLUMNS);
		List<List> result = splitter.split();
		assertEquals(3, result.size());
		
		List<String> row1 = result.get(0);
		List<String> row2 = result.get(1);
		List<String> row3 = result.get(2);
		
		assertEquals("a", row1.get(0));
		assertEquals("b", row2.get(0));
		assertEquals("c", row3.get(0));
		assertEquals("d", row1.get(1));
		assertEquals("e", row2.get(1));
		assertEquals("f", row3.get(1));
		assertEquals("g", row1.get(2));
		
		try {
			row1.get(3);
			fail();
		} catch (IndexOutOfBoundsException ex) {
			// ok
		}
		
		try {
			row2.get(2);
			fail();
		} catch (IndexOutOfBoundsException ex) {
			// ok
		}
		
		try {
			row3.get(2);
			fail();
		} catch (IndexOutOfBoundsException ex) {
			// ok
		}
	
	}

	public void testFiveRows() {
		List row = getData(COLUMNS * 5);
		MultiColumnSplitter splitter = new MultiColumnSplitter(row, COLUMNS);
		List<List> result = splitter.split();
		// Fifteen items divide evenly, so every one of the five rows holds exactly COLUMNS
		// entries.
		assertEquals(row.size() / COLUMNS, result.size());
		for (List list : result) {
			assertEquals(COLUMNS, list.size());
		}
		
		// Fourteen items still round up to five rows, the last column one short.
		row = getData(COLUMNS * 5 - 1);
		
		splitter = new MultiColumnSplitter(row, COLUMNS);
		result = splitter.split();
		assertEquals(5, result.size());
	}
}
