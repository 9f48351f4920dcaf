package com.oblavel.codebeamer.taglib.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RowTest {

	@Test
	void rowsAreReadByTheResultSetsColumnNames() {
		ResultSet result = new ResultSet(Arrays.asList("TRACKER_ID", "openItems"));
		result.add(new Row(new Object[] {12, 3}, new Object[] {"TRACKER_ID", "openItems"}));

		// The reported names lowercase TRACKER_ID but keep openItems as given, and rows are read
		// back by those reported names.
		assertEquals(Arrays.asList("tracker_id", "openItems"), result.getColumnNames());
		for (String column : result.getColumnNames()) {
			// Each value must be found under its reported name, e.g. tracker_id gives 12.
			assertEquals(column.equals("tracker_id") ? 12 : 3, result.get(0).get(column));
		}
	}
}
