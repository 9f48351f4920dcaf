/*
 * Tests TrackerItemRowHandler on its own, with both constructor arguments null and items built in
 * memory. Merging feeds the same item, with the same id, twice and expects one row. Truncating
 * checks that maxRows starts at 0, that a negative value is ignored, and that with a limit of 2,
 * handling 3 items keeps only 2.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

public class TrackerItemRowHandlerTests extends AbstractProjectPersistenceTests {

	public void testMerging() {
		TrackerItemRowHandler handler = new TrackerItemRowHandler(null, null);
		TrackerItemDto trackerItem = TestObjectFactory.createTrackerItem();
		trackerItem.setId(new Integer(TestObjectFactory.nextRandomInt()));
		handler.handleRow(trackerItem);
		assertEquals(1, handler.getRows().size());

		handler = new TrackerItemRowHandler(null, null);
		handler.handleRow(trackerItem);
		handler.handleRow(trackerItem);
		assertEquals(1, handler.getRows().size());
	}

	@SuppressWarnings("boxing")
	public void testTruncating() {
		TrackerItemRowHandler handler = new TrackerItemRowHandler(null, null);
		assertEquals(0, handler.getMaxRows());
		// A negative limit leaves maxRows at 0 instead of being stored.
		handler.setMaxRows(-1);
		assertEquals(0, handler.getMaxRows());
		int maxRows = 2;
		handler.setMaxRows(maxRows);
		assertEquals(maxRows, handler.getMaxRows());

		TrackerItemDto trackerItem;
		// The loop runs maxRows + 1 times (i = 0..2), so one item more than the limit is handled.
		for (int i = 0; i <= maxRows; ++i) {
			trackerItem = TestObjectFactory.createTrackerItem();
			trackerItem.setId(new Integer(TestObjectFactory.nextRandomInt()));
			handler.handleRow(trackerItem);
		}

		assertEquals(maxRows, handler.getRows().size());
	}
}
