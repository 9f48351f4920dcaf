/*
 * Exercises the change-set DAO against the test database. Each test gets a change set from
 * TestObjectFactory, stores the objects it refers to with prepareDummy, and only then calls
 * scmChangeSetDao.create, because those rows must already exist. The tests then check lookups,
 * counters, indexing flags, stats, notification settings and very large inputs. prepareDummy also
 * adds what it creates to the inherited garbage collection for later removal. Several tests finish
 * by deleting their change sets by project id. getSvnDate sends a date through SVN's text format
 * so the stored submit times look like those read from a repository.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetCountDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetNotificationDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.tmatesoft.svn.core.internal.util.SVNDate;

public class ScmChangeSetDaoTests extends AbstractPersistenceTests {
	/**
	 * Test the CRUD operation
	 */
	public void testCrud() throws Exception {
		ScmChangeSetDto changeSet = TestObjectFactory.createScmChangeSet();
		// The project's creator, the project, and every tracker and tracker item the change set
		// points to must exist before create is called.
		prepareDummy(changeSet);
		// create fills in the id on the same object, so the following asserts read it from
		// changeSet itself.
		scmChangeSetDao.create(changeSet);
		assertNotNull(changeSet.getId());
		assertTrue(changeSet.getId().intValue() > 0);

		ScmChangeSetDto changeSet2 = scmChangeSetDao.findById(changeSet.getId());
		assertNotNull(changeSet2);
		assertEquals(changeSet.getId(), changeSet2.getId());

		// do some change
		changeSet.setDescription("Minor changes");
		// The test only passes if update throws UnsupportedOperationException. A normal return
		// reaches fail, and any other exception ends the test.
		try {
			scmChangeSetDao.update(changeSet);
			fail("update() should not be implemented for change sets");
		} catch (UnsupportedOperationException ex) {
			// ok, we expect this
		}

		// check new id assignment if we have another svn commit
		ScmChangeSetDto changeSet3 = TestObjectFactory.createScmChangeSet();
		// Reusing the project and submitter that are already stored means this change set needs no
		// prepareDummy call.
		changeSet3.setProject(changeSet2.getProject());
		changeSet3.setSubmitter(changeSet2.getSubmitter());
		changeSet3.setSubmitterName(changeSet2.getSubmitterName());
		// With no tracker items, create must still work, and no tracker rows are needed.
		changeSet3.setTrackerItems(null);
		scmChangeSetDao.create(changeSet3);
		// Ids are expected to be handed out one after another. For example, if the first change
		// set got 41, this one must get 42, so any other insert in between would fail the test.
		assertEquals(changeSet.getId().intValue()+1, changeSet3.getId().intValue());

		// some checks regarding the persisted fields
		Integer commits = scmChangeSetDao.findChangeSetCountByProject(changeSet.getProject().getId());
		assertNotNull(commits);
		// Only changeSet and changeSet3 are in this project at this point.
		assertEquals(2, commits.intValue());

		// add another changeSet to the db and retrieve by its id
		ScmChangeSetDto changeSet4 = TestObjectFactory.createScmChangeSet();
		changeSet4.setProject(changeSet2.getProject());
		changeSet4.setSubmitter(changeSet2.getSubmitter());
		changeSet4.setSubmitterName(changeSet2.getSubmitterName());

		TrackerItemDto trackerItem = new TrackerItemDto();
		// This tracker item is built by hand with id 1 and an epoch modification time. It is not
		// created through prepareDummy.
		trackerItem.setId(new Integer(1));
		trackerItem.setModifiedAt(new Date(0));
		Set commitedTrackerItems = new HashSet();
        commitedTrackerItems.add(trackerItem);
		changeSet4.setTrackerItems(commitedTrackerItems);
		// getSvnDate gives a submit time in the form SVN would report it.
		changeSet4.setSubmittedAt(getSvnDate(new Date()));
		scmChangeSetDao.create(changeSet4);

		ScmChangeSetDto changeSet5 = scmChangeSetDao.findById(changeSet4.getId());
		assertNotNull(changeSet5);

		// cleanup
		scmChangeSetDao.delete(changeSet4.getId());
		assertNull(scmChangeSetDao.findById(changeSet4.getId()));

		// Removes changeSet and changeSet3 together; changeSet4 was already deleted, so the
		// project count must drop to 0.
		scmChangeSetDao.deleteByProjectId(changeSet.getProject().getId());
		commits = scmChangeSetDao.findChangeSetCountByProject(changeSet.getProject().getId());
		assertEquals(0, commits.intValue());
		assertNull(scmChangeSetDao.findById(changeSet.getId()));
	}

	/**
	 * Test some finder implementations
	 */
	public void testFinders() {
		ScmChangeSetDto changeSet = TestObjectFactory.createScmChangeSet();
		prepareDummy(changeSet);
		scmChangeSetDao.create(changeSet);

		// some checks regarding the persisted fields
		List<ScmChangeSetDto> changeSets = scmChangeSetDao.findByTrackerItem(null, changeSet.getTrackerItems().iterator().next().getId());
		assertEquals(1, changeSets.size());
		ScmChangeSetDto resultChangeSet = changeSets.get(0);
		assertEquals(changeSet.getId(), resultChangeSet.getId());
		assertChangeFilesOrdered(resultChangeSet);

		// still the same but use the method that accepts more id-s
		changeSets = scmChangeSetDao.findByTrackerItems(null, PersistenceUtils.createSingleItemList(changeSet.getTrackerItems().iterator().next().getId()));
		assertEquals(1, changeSets.size());
		resultChangeSet = changeSets.get(0);
		assertEquals(changeSet.getId(), resultChangeSet.getId());
		assertChangeFilesOrdered(resultChangeSet);

		// search by tracker item AND any other parameters
		ScmChangeSetDto changeSet2;
		// The submit time is passed as both date arguments and the change set must still match.
		// The result also has to hold every change file that was stored.
		changeSets = scmChangeSetDao.findByQuery(PersistenceUtils.createSingleItemList(changeSet.getId()), changeSet.getProject().getId(),
				changeSet.getSubmitterName(), changeSet.getSubmittedAt(), changeSet.getSubmittedAt(), null, 0, 10);
		assertEquals(1, changeSets.size());
		resultChangeSet = changeSets.get(0);
		assertEquals(changeSet.getId(), resultChangeSet.getId());
		assertChangeFilesOrdered(resultChangeSet);
		changeSet2 = changeSets.get(0);
		assertEquals(changeSet.getChangeFiles().size(), changeSet2.getChangeFiles().size());

		// search - broader query
		changeSets = scmChangeSetDao.findByQuery(null, changeSet.getProject().getId(),
				changeSet.getSubmitterName(), changeSet.getSubmittedAt(), changeSet.getSubmittedAt(), null, 0, 10);
		assertEquals(1, changeSets.size());
		resultChangeSet = changeSets.get(0);
		assertEquals(changeSet.getId(), resultChangeSet.getId());

		// search - using file name
		changeSets = scmChangeSetDao.findByQuery(null, changeSet.getProject().getId(),
				changeSet.getSubmitterName(), changeSet.getSubmittedAt(), changeSet.getSubmittedAt(), TestObjectFactory.getRandomString(), 0, 10);
		assertEquals(0, changeSets.size());
		ScmChangeFileDto changeFile = changeSet.getChangeFiles().iterator().next();
		// defaultIfEmpty returns its second argument when the first is empty, so this is the
		// change file's dir name, a slash and its file name. For example, "src" and "A.java" give
		// "src/A.java".
		String filePattern = StringUtils.defaultIfEmpty("", changeFile.getDirName()) + "/" + changeFile.getFileName();
		changeSets = scmChangeSetDao.findByQuery(null, changeSet.getProject().getId(),
				changeSet.getSubmitterName(), changeSet.getSubmittedAt(), changeSet.getSubmittedAt(), filePattern, 0, 10);
		assertEquals(1, changeSets.size());
		resultChangeSet = changeSets.get(0);
		assertEquals(changeSet.getId(), resultChangeSet.getId());
		assertChangeFilesOrdered(resultChangeSet);

		// search - last commit date
		Date lastCommitDate = scmChangeSetDao.findLastChangeSetDateByProject(changeSet.getProject().getId());
		assertNotNull(lastCommitDate);

		// search - fake date
		Calendar future = Calendar.getInstance();
		future.add(Calendar.SECOND, 1);
		changeSets = scmChangeSetDao.findByQuery(null, changeSet.getProject().getId(),
				null, future.getTime(), null, null, 0, 10);
		assertTrue(changeSets.isEmpty());
		// An upper bound at the epoch excludes it as well.
		changeSets = scmChangeSetDao.findByQuery(null, changeSet.getProject().getId(),
				null, null, new Date(0), null, 0, 10);
		assertTrue(changeSets.isEmpty());

		// search 3: now without date
		changeSets = scmChangeSetDao.findByQuery(null, changeSet.getProject().getId(),
				null, null, null, "--NEVER--EVER", 0, 10);
		assertTrue(changeSets.isEmpty());

		// cleanup
		scmChangeSetDao.deleteByProjectId(changeSet.getProject().getId());
	}

	/**
	 * Test the dir-entry finder.
	 */
	public void testFindByDirEntries() {
		ScmChangeSetDto changeSet = TestObjectFactory.createScmChangeSet();
		prepareDummy(changeSet);
		scmChangeSetDao.create(changeSet);
		// Reloading matters because assertSame below requires findByDirEntries to return the very
		// instance that findById returned.
		changeSet = scmChangeSetDao.findById(changeSet.getId());

		// prepare svn dir-entry list
		String dirName = null;
		List<ScmDirEntry> entries = new ArrayList<ScmDirEntry>(changeSet.getChangeFiles().size());
		// One dir entry per change file, keyed by file name. dirName ends up holding the last
		// file's directory, and that single value is used for the whole lookup.
		for (ScmChangeFileDto file : changeSet.getChangeFiles()) {
			ScmDirEntry entry = new ScmDirEntry();
			entry.setRelativePath(file.getPath());
			entry.setName(file.getFileName());
			entries.add(entry);
			dirName = file.getDirName();
		}

		// try fetching
		Map<String, ScmChangeSetDto> foundChangeSets = scmChangeSetDao.findByDirEntries(null, changeSet.getProject().getId(), dirName, entries);
		assertNotNull(foundChangeSets);
		assertEquals(entries.size(), foundChangeSets.size());
		for (ScmDirEntry entry : entries) {
			ScmChangeSetDto foundChangeSet = foundChangeSets.get(entry.getName());
			assertNotNull(foundChangeSet);
			assertSame(changeSet, foundChangeSet);
		}
	}

	/**
	 * Test the ordering of change files
	 */
	private void assertChangeFilesOrdered(ScmChangeSetDto scmChangeSet) {
		// The TreeSet sorts the files by their natural order. Comparing its iterator with the
		// DAO's collection checks that the DAO already returned them in that order.
		TreeSet<ScmChangeFileDto> ordered = new TreeSet<ScmChangeFileDto>(scmChangeSet.getChangeFiles());
		assertEqualIterators(ordered.iterator(), scmChangeSet.getChangeFiles().iterator());
	}

	/**
	 * Test changeset counters
	 */
	public void testCounting() {
		ScmChangeSetDto changeSet = TestObjectFactory.createScmChangeSet();
		prepareDummy(changeSet);
		scmChangeSetDao.create(changeSet);

		// all entries in the database
		Integer count = scmChangeSetDao.findChangeSetCount(false);
		assertTrue(count.intValue() >= 1);

		// entries created in this test environment - valid FK-s
		count = scmChangeSetDao.findChangeSetCountByProject(changeSet.getProject().getId());
		assertEquals(1, count.intValue());

		// search 1: all parameters
		count = scmChangeSetDao.findChangeSetCountByQuery(null, changeSet.getProject().getId(),
				changeSet.getSubmitterName(), changeSet.getSubmittedAt(), changeSet.getSubmittedAt(), null);
		assertEquals(1, count.intValue());

		// search 2: broader with no match
		count = scmChangeSetDao.findChangeSetCountByQuery(null, changeSet.getProject().getId(),
				"--NEVER--EVER", null, null, null);
		assertEquals(0, count.intValue());

		// search 3: now much more broader - fake date
		Calendar future = Calendar.getInstance();
		future.add(Calendar.SECOND, 1);
		count = scmChangeSetDao.findChangeSetCountByQuery(null, changeSet.getProject().getId(),
				null, future.getTime(), null, null);
		assertEquals(0, count.intValue());
		count = scmChangeSetDao.findChangeSetCountByQuery(null, changeSet.getProject().getId(),
				null, null, new Date(0), null);
		assertEquals(0, count.intValue());

		// search 3: now without date
		count = scmChangeSetDao.findChangeSetCountByQuery(null, changeSet.getProject().getId(),
				null, null, null, changeSet.getChangeFiles().iterator().next().getPath());
		assertEquals(1, count.intValue());
		count = scmChangeSetDao.findChangeSetCountByQuery(null, changeSet.getProject().getId(),
				null, null, null, "--NEVER--EVER");
		assertEquals(0, count.intValue());

		// cleanup
		scmChangeSetDao.deleteByProjectId(changeSet.getProject().getId());
		count = scmChangeSetDao.findChangeSetCountByQuery(null, changeSet.getProject().getId(),
				changeSet.getSubmitterName(), changeSet.getSubmittedAt(), changeSet.getSubmittedAt(), null);
		assertEquals(0, count.intValue());
			scmChangeSetDao.deleteByProjectId(changeSet.getProject().getId());
	}

    /**
     * Fetches not-yet-indexed change sets in batches, marks each batch as indexed, and adds the
     * batch size to the count. It stops at the first empty batch. The loop only ends if setIndexed
     * makes those rows stop coming back from findNotIndexed.
     */
    private int indexAll() {
        int counter = 0;
        while (true) {
            List unindexed = scmChangeSetDao.findNotIndexed(true);
            if (unindexed.isEmpty()) {
                break;
            }

            counter += unindexed.size();
            scmChangeSetDao.setIndexed(unindexed, true);
        }
        return counter;
    }

	/**
	 * Test regarding the indexing
	 */
	public void testIndexing() {
		// Resetting and then indexing everything leaves nothing unindexed, so the next check sees
		// only the change set created here.
		scmChangeSetDao.setAllUnIndexed();
        indexAll();

		ScmChangeSetDto changeSet = TestObjectFactory.createScmChangeSet();
		prepareDummy(changeSet);
		scmChangeSetDao.create(changeSet);

		List unindexed = scmChangeSetDao.findNotIndexed(true);
		// Only the new change set is unindexed at this point.
		assertEquals(1, unindexed.size());
		scmChangeSetDao.setIndexed(unindexed, true);
		unindexed = scmChangeSetDao.findNotIndexed(true);
		assertEquals(0, unindexed.size());

		// After the reset at least the new change set is unindexed again. indexAll then marks
		// everything indexed once more.
		scmChangeSetDao.setAllUnIndexed();
		unindexed = scmChangeSetDao.findNotIndexed(true);
		assertFalse(unindexed.isEmpty());
        indexAll();
	}

	/**
	 * Just query the change set counts for a project
	 */
	public void testStats() {
		ScmChangeSetDto changeSet = TestObjectFactory.createScmChangeSet();
		prepareDummy(changeSet);
		scmChangeSetDao.create(changeSet);

		// project stats
		ScmChangeSetStatsDto changeSetStats = scmChangeSetDao.findChangeSetStatsByProject(changeSet.getProject().getId());
		// getAll counts the project's change sets, and the project holds only this one.
		assertEquals(1, changeSetStats.getAll());

		// some checks regarding the persisted fields
		List changeSetStatsGroupedBySubmitters = scmChangeSetDao.findChangeSetStatsByProjectGroupedBySubmitters(changeSet.getProject().getId());
		assertEquals(1, changeSetStatsGroupedBySubmitters.size());
		ScmChangeSetCountDto changeSetCount = (ScmChangeSetCountDto) changeSetStatsGroupedBySubmitters.get(0);
		assertEquals(changeSet.getProject().getId(), changeSetCount.getProject().getId());
		assertEquals(changeSet.getSubmitter().getId(), changeSetCount.getSubmitter().getId());
		assertEquals(1, changeSetCount.getCount().intValue());

		// cleanup
		scmChangeSetDao.deleteByProjectId(changeSet.getProject().getId());
	}

	/**
	 * Testing the notifications
	 */
	public void testNotifications() {
		ScmChangeSetDto changeSet = TestObjectFactory.createScmChangeSet();
		prepareDummy(changeSet);
		scmChangeSetDao.create(changeSet);

		ScmChangeSetNotificationDto notification = new ScmChangeSetNotificationDto();
		notification.setProject(changeSet.getProject());
		notification.setUser(changeSet.getSubmitter());
		List<ScmChangeSetNotificationDto> notifications = new ArrayList<ScmChangeSetNotificationDto>();
		notifications.add(notification);
		// Stores one notification entry linking the submitter to the project, then reads it back
		// for that user and project.
		scmChangeSetDao.setNotificationConfig(notifications);
		List<ScmChangeSetNotificationDto> notifications2 = scmChangeSetDao.getNotificationConfig(changeSet.getSubmitter(), changeSet.getProject().getId());
		assertEquals(1, notifications2.size());
		ScmChangeSetNotificationDto notification2 = notifications2.get(0);
		assertBeanEquals(notification.getProject().getId(), notification2.getProject().getId());
		assertBeanEquals(notification.getUser().getId(), notification2.getUser().getId());
		// With that entry stored, the submitter is the project's only subscriber. The third
		// argument is left null.
		List<UserDto> subscribers = scmChangeSetDao.findSubscribers(notification.getUser(), notification.getProject().getId(), null);
		assertEquals(1, subscribers.size());
		assertEquals(changeSet.getSubmitter().getId(), subscribers.get(0).getId());

		// cleanup
		scmChangeSetDao.deleteByProjectId(changeSet.getProject().getId());
	}

	/**
	 * Verifying if there is no in-clause limit
	 */
	public void testFindByIdInClauseLimit() {
		// Passes a very large id list. The test only requires that no exception is thrown.
		scmChangeSetDao.findById(TestObjectFactory.getLargeIdList());
	}

	/**
	 * Verifying if there is no in-clause limit
	 */
	public void testFindCountInClauseLimit() {
		// Same check for the counting query, with the large list as the id filter and empty
		// strings for the text filters.
		scmChangeSetDao.findChangeSetCountByQuery(TestObjectFactory.getLargeIdList(), new Integer(1), "", new Date(), new Date(), "");
	}

	/**
	 * Verify that there is not limit for change file insert
	 */
	public void testLargeChangeSetInsert() {
		ScmChangeSetDto changeSet = TestObjectFactory.createScmChangeSet();
		prepareDummy(changeSet);
		// A TreeSet keeps the files in their natural order. Each file name gets a suffix taken
		// from the id list.
		Set changeFiles = new TreeSet();

		Iterator it = TestObjectFactory.getLargeIdList().iterator();
		while(it.hasNext()) {
			Object next = it.next();

			ScmChangeFileDto changeFile = new ScmChangeFileDto();
			changeFile.setOldRevision("OLD_REV");
			changeFile.setNewRevision("NEW_REV");
			changeFile.setDirName("DIR_NAME");
			changeFile.setFileName("FILE_NAME_"+next);
			changeFile.setCopyPath("COPY_PATH");
			changeFile.setCopyRevision("COPY_REV");
			changeFile.setKind("j");
			changeFile.setAction("M");
			changeFiles.add(changeFile);
		}

		changeSet.setChangeFiles(changeFiles);

		// Passes if a change set with that many change files is stored without an exception.
		scmChangeSetDao.create(changeSet);
	}

	/**
	 * Just for testing that the dates are not broken.
	 */
	public void testSvnDate() throws Exception {
		Date now = new Date();
		Date svnDate = getSvnDate(now);
		Date truncatedNow = DateUtils.truncate(now, Calendar.MILLISECOND);
		Date truncatedSvnDate = DateUtils.truncate(svnDate, Calendar.MILLISECOND);
		// A date sent through SVN's format and back must still equal the original at millisecond
		// level.
		assertEquals(truncatedNow, truncatedSvnDate);
	}

	/**
	 * Get the current time converted in an identical way as we get it
	 * from SVN.
	 */
	protected Date getSvnDate(Date date) throws Exception {
		// Formats the date as SVN text and parses it again, so callers get the value SVN itself
		// would produce.
		return SVNDate.parseDate(SVNDate.formatDate(date));
	}

	/**
	 * Creates the objects referenced by the change set and registers them for cleanup
	 */
	protected void prepareDummy(ScmChangeSetDto changeSet) {
		// The order follows the references. The project's creator comes before the project, and
		// each tracker before its tracker item. The change set's tracker item set must not be
		// null, since it is iterated without a check.
		userDao.create(changeSet.getProject().getCreatedBy());
		garbage.add(changeSet.getProject().getCreatedBy());
		projectDao.create(changeSet.getProject());
		garbage.add(changeSet.getProject());
		for (Iterator iterator = changeSet.getTrackerItems().iterator(); iterator.hasNext();) {
			TrackerItemDto trackerItem = (TrackerItemDto) iterator.next();
			trackerDao.create(trackerItem.getTracker());
			garbage.add(trackerItem.getTracker());
			trackerItemDao.create(trackerItem);
		}
	}
}
