/*
 * Stores one history entry for a freshly created item and reads it back by item id. The entry is
 * saved with a null field name and label 10, and the read must fill in the field name from the
 * tracker layout. prepareDummy only creates the parent rows; testCrud creates the item itself and
 * removes it at the end.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.Date;
import java.util.List;

public class TrackerItemHistoryDaoTests extends AbstractProjectPersistenceTests {
	protected static final String OLD_VALUE = "OLD_VALUE";
	protected static final String NEW_VALUE = "NEW_VALUE";
	/**
	 * The field name expected for label 10 after the read resolves it from the layout.
	 */
	protected static final String REPLACED_DUMMY_FIELD_NAME = "Estimated Hours";

	public void testCrud() {
		TrackerItemDto item = TestObjectFactory.createTrackerItem();
		prepareDummy(item);

		trackerItemDao.create(item);
		final TrackerItemHistoryEntryDto historyEntry = new TrackerItemHistoryEntryDto();
		historyEntry.setTrackerItem(item);
		historyEntry.setSubmittedAt(new Date());
		historyEntry.setSubmitter(item.getSubmitter());
		historyEntry.setNewValue(NEW_VALUE);
		historyEntry.setOldValue(OLD_VALUE);
		// Left null on purpose, so the name seen after reading can only come from the layout
		// label.
		historyEntry.setFieldName(null);
		historyEntry.setLabel(new TrackerLayoutLabelDto(10));
		trackerItemHistoryDao.create(historyEntry);

		// The item's submitter is passed as the reading user; exactly one entry is expected.
		List<TrackerItemHistoryEntryDto> history = trackerItemHistoryDao.findByItemId(item.getSubmitter(), item.getId());
		assertEquals(1, history.size());
		String fieldName = history.get(0).getFieldName();
		assertEquals(REPLACED_DUMMY_FIELD_NAME, fieldName); // field name taken from tracker layout
		trackerItemDao.remove(item.getId());
		assertNull(trackerItemDao.findById(item.getId()));
	}

	@Override
	@SuppressWarnings("hiding")
	protected void prepareDummy(TrackerItemDto item) {
		// prepare for foreign keys
		userDao.create(item.getTracker().getProject().getCreatedBy());
		projectDao.create(item.getTracker().getProject());
		trackerDao.create(item.getTracker());
	}
}
