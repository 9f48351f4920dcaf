/*
 * Inserts 2000 bug-tracker items as shared fixture data, then checks lookups by tracker, by id
 * list and by tracker list, and the indexed-flag cycle. setUpBeforeClass lowers the JDBC and
 * tracker item DAO log levels only around the bulk insert, so every test reads the same items.
 * testIndexing drains unindexed items batch by batch, marks one item modified and expects only it
 * back, then resets all flags.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LotOfTrackerItemsAndIndexerTests extends AbstractProjectTrackerPersistenceTests {
	protected static final Logger	logger					= Logger.getLogger(LotOfTrackerItemsAndIndexerTests.class);

	private static final int		NUMBER_OF_TRACKER_ITEMS	= 2000;

	@Override
	protected void setUpBeforeClass() throws Exception {
		super.setUpBeforeClass();

		final Logger jdbcLogger = Logger.getLogger("java.sql.Connection");
		// The previous level is saved so it can be restored after prepareData; log4j returns null
		// for a logger that inherits its level, and setting null restores that inheritance.
		final Level jdbcLoggerLevel = jdbcLogger.getLevel();
		jdbcLogger.setLevel(Level.WARN);

		final Logger trackerItemDaoLogger = Logger.getLogger(trackerItemDao.getClass());
		final Level trackerItemDaoLoggerLevel = trackerItemDaoLogger.getLevel();
		trackerItemDaoLogger.setLevel(Level.ERROR);

		prepareData();

		jdbcLogger.setLevel(jdbcLoggerLevel);
		trackerItemDaoLogger.setLevel(trackerItemDaoLoggerLevel);
	}

	public void testFindById() {
		logger.info("Using tracker-id: " + getTrackerId());

		// The tracker lookup yields ids, which are then passed to findById with a null first
		// argument; the result must hold one entry per id.
		List ids = trackerItemDao.findByTracker(getTrackerId());
		assertEquals(NUMBER_OF_TRACKER_ITEMS, ids.size());

		List items = trackerItemDao.findById(null, ids);
		assertEquals(ids.size(), items.size());
	}

	public void testFindByTrackers() {
		List trackerIds = PersistenceUtils.createSingleItemList(getTrackerId());

		// With the third argument either true or false, all 2000 fresh items are expected, so none
		// of the created items falls outside the stricter query.
		List openItems = trackerItemDao.findByTrackers(getUser(), trackerIds, true);
		assertEquals(NUMBER_OF_TRACKER_ITEMS, openItems.size());

		List allItems = trackerItemDao.findByTrackers(getUser(), trackerIds, false);
		assertEquals(NUMBER_OF_TRACKER_ITEMS, allItems.size());
	}

	public void testIndexing() {
		int total = 0;
		List notIndexed;
		TrackerItemDto firstTrackerItem = null;

		// Each batch is capped at 500, so the 2000 items take at least four passes; marking a
		// batch indexed is what lets the next call return new items, and the loop ends on the
		// first empty batch.
		do {
			notIndexed = trackerItemDao.findNotIndexed(true);

			assertTrue("Found more than 500 items at once", notIndexed.size() <= 500);

			if (!notIndexed.isEmpty()) {
				total += notIndexed.size();

				// mark as indexed
				trackerItemDao.setIndexed(notIndexed, true);

				if (firstTrackerItem == null) {
					firstTrackerItem = (TrackerItemDto) notIndexed.get(0);
				}
			}
		} while (!notIndexed.isEmpty());

		// Only a lower bound is checked, since the drained total can include unindexed items not
		// created by this fixture.
		assertTrue("Found only " + total + " items", total >= NUMBER_OF_TRACKER_ITEMS);

		// update a single item
		firstTrackerItem.setModifiedAt(new Date());
		// Setting a new modification time through updateAsModified is expected to clear the
		// indexed flag of just this item.
		trackerItemDao.updateAsModified(firstTrackerItem);

		// find it back
		notIndexed = trackerItemDao.findNotIndexed(true);

		// make sure only one item found
		assertEquals(1, notIndexed.size());

		// mark as indexed
		trackerItemDao.setIndexed(notIndexed, true);

		// check that there is no affected items
		notIndexed = trackerItemDao.findNotIndexed(true);
		assertEquals(0, notIndexed.size());

		// mark all as not indexed
		trackerItemDao.setAllUnIndexed();

		// check that there is unindexed items
		notIndexed = trackerItemDao.findNotIndexed(true);
		// After the global reset, at least the fixture items must be unindexed again.
		assertFalse(notIndexed.isEmpty());
	}

	/*
	 * Create a number of Trackeritems to be used in the test cases in this test-fixture
	 */
	protected void prepareData() {
		List items = new ArrayList(NUMBER_OF_TRACKER_ITEMS);

		for (int i = 0; i < NUMBER_OF_TRACKER_ITEMS; i++) {
			TrackerItemDto item = TestObjectFactory.createTrackerItem();
			item.setTracker(getBugTracker());
			item.setSubmitter(getUser());
			items.add(item);
		}

		trackerItemDao.create(items);
	}

	protected Integer getTrackerId() {
		return getBugTracker().getId();
	}

	protected UserDto getUser() {
		return getProjectAdmin();
	}
}
