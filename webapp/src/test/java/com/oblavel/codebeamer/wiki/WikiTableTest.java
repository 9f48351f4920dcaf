package com.oblavel.codebeamer.wiki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class WikiTableTest {

	/** The markup of a DOORS table (as the import writes it into a description) reads back cell by cell and writes back unchanged. */
	@Test
	void doorsTableMarkupReadsBackIntoCellsAndWritesBackUnchanged() {
		String markup = "[{Table\n\n"
				+ "||(--cellid:7;text-align:center;width:96px;)Name\n||Value\n\n"
				+ "|alpha\nsecond line [a|http://localhost/x]\n|< \n\n\n}]";
		WikiTable table = new WikiTable(markup);
		List<List<WikiTable.Cell>> rows = table.getCells();

		assertEquals(2, rows.size());
		WikiTable.Cell name = rows.get(0).get(0);
		assertTrue(name.isHeader);
		assertEquals("7", name.getId());
		assertEquals("center", name.getTextAlign());
		assertEquals(96, name.getWidth());
		assertEquals("alpha\nsecond line [a|http://localhost/x]", rows.get(1).get(0).getContent());
		assertFalse(rows.get(1).get(0).isHeader);
		assertTrue(rows.get(1).get(1).colspan);
		assertEquals(markup, table.toWiki());

		// a table of one row keeps its cells in that row
		assertEquals(Arrays.asList(Arrays.asList("a", "b")),
				Arrays.asList(Arrays.asList(new WikiTable("[{Table\n\n|a\n|b\n\n\n}]").getTable()[0])));
	}

	/** A description holding an empty table with text on a later line reads as a table without rows. */
	@Test
	void emptyTableFollowedByTextReadsWithoutRows() {
		WikiTable table = new WikiTable("[{Table\n}]\nmore text");
		assertTrue(table.getCells().isEmpty());
	}
}
