/*
 * Integration tests for CopyMoveSupport.doTransfer, covering copies (isCut false) and moves (isCut
 * true) of tracker items into a tracker or under a target item. onSetUp creates a fresh target
 * tracker and ten items in the populated source tracker, then picks a random subset whose ids
 * become taskIds. Each test goes through the private doTransfer, which builds a
 * PasteAssignFieldsForm and returns a map from each original item to its transferred item.
 * Assertion helpers then check the target tracker, the ids, the association from a copy back to
 * its original, the bean properties outside an ignore list, the subtasks and the parent-change
 * history. Every tracker and item created here is added to the inherited garbage list.
 */
package com.oblavel.codebeamer.servlet.bugs.copymove.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.IncompatibleTargetTrackerException;
import com.oblavel.codebeamer.manager.util.MoveToDescendantException;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.bugs.PasteAssignFieldsForm;
import com.oblavel.codebeamer.servlet.bugs.copymove.CopyMoveSupport;
import com.oblavel.codebeamer.test.AbstractPrepopulatedDataTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Relies on the prepopulated base class for the managers, DAOs, garbage list and the findPopulated
 * helpers used throughout.
 */
public class CopyMoveSupportTests extends AbstractPrepopulatedDataTests {
	private static final Logger logger = Logger.getLogger(CopyMoveSupportTests.class);

	/**
	 * Its request is handed to CopyMoveSupport, and the object itself is passed when trackers are
	 * created.
	 */
	protected ActionData actionData = MockObjectFactory.createActionData();

	private UserDto user;

	private TrackerDto sourceTracker;
	private TrackerDto testTargetTracker;

	/**
	 * All items created in onSetUp; randomTrackerItems is the subset that the tests transfer.
	 */
	private List<TrackerItemDto> trackerItems = new ArrayList<TrackerItemDto>();
	private List<TrackerItemDto> randomTrackerItems;

	/**
	 * String ids of randomTrackerItems in the same order, because CopyMoveSupport.doTransfer takes
	 * ids as strings.
	 */
	private String[] taskIds;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		user = findPopulatedUser();

		// A new empty tracker in the populated project, so cross-tracker transfers start from a
		// known target.
		testTargetTracker = TestObjectFactory.createTracker();
		testTargetTracker.setProject(findPopulatedProject());
		testTargetTracker.setCreatedBy(findPopulatedUser());
		trackerManager.create(user, testTargetTracker, actionData);
		garbage.add(testTargetTracker);

		sourceTracker = findPopulatedTracker();
		trackerItems = new ArrayList<TrackerItemDto>();
		// Ten fresh items give the random picker enough distinct candidates.
		for (int i = 0; i < 10; i++) {
			trackerItems.add(createTrackerItem(sourceTracker));
		}
		// The picker can return a single item, so one more is created and added to both lists to
		// make every transfer cover at least two items.
		randomTrackerItems = pickRandomListElems(trackerItems, 5);
		if (randomTrackerItems.size() < 2) {
			TrackerItemDto ti = createTrackerItem(sourceTracker);
			trackerItems.add(ti);
			randomTrackerItems.add(ti);
		}
		taskIds = new String[randomTrackerItems.size()];
		int i = 0;
		for (TrackerItemDto ti : randomTrackerItems) {
			// Concatenating with an empty string turns the Integer id into its decimal text.
			taskIds[i++] = ti.getId() + "";
		}
	}

	/**
	 * numItems falls in 1..maxsize, since Math.random() is in [0,1); with maxsize 5, (int)(r*5) is
	 * 0..4, plus 1. Each draw picks a uniform index, and a duplicate draw is skipped rather than
	 * redrawn, so the result holds between 1 and numItems distinct elements. Example: numItems 3
	 * with draws A, A, B returns [A, B]. An empty input throws from get.
	 */
	private List pickRandomListElems(List input, int maxsize) {
		int numItems = 1 + (int)(Math.random()*maxsize);

		List picked = new ArrayList();
		while (numItems-- > 0) {
			Object pick = input.get((int)(Math.random() * input.size()));
			if (!picked.contains(pick)) {
				picked.add(pick);
			}
		}
		logger.debug("Picked elements size:"+picked.size());
		return picked;
	}

	/**
	 * Properties that assertBeanEquals skips when comparing an original with its transferred item:
	 * identity, tracker, timestamps, hierarchy and derived values.
	 */
	private static final String[] TRACKERITEM_IGNORED_PROPERTIES = {
		 	"id", "interwikiLink",
		 	"submitterEmail",
		 	"startDate",
		 	"hasCommits",
		 	"urlLink", "keyAndId", "tracker",
		 	"modifiedAt", "dependency", "modifier", "submittedAt", "resolutions", "closedAt", "spentHours", "estimatedHours",
		 	"noOfAttachments", "indexed", "writable", "children", "parent", "subTask", "parentItem", "iconUrl",
	};

	/**
	 * Checks every original/transferred pair in the map with the same rules.
	 */
	private void assertTransferredTrackerItemContents(TrackerDto targetTracker, Map<TrackerItemDto, TrackerItemDto> transferredMap, boolean moved) {
		for(Map.Entry<TrackerItemDto, TrackerItemDto> entry : transferredMap.entrySet()) {
			assertTransferredTrackerItemContent(targetTracker, moved, entry.getKey(), entry.getValue());
		}
	}

	/**
	 * A copy must be a different object with a new id and an association back to the original; a
	 * move must keep the original id. Both must end up in the target tracker.
	 */
	private void assertTransferredTrackerItemContent(TrackerDto targetTracker, boolean moved, TrackerItemDto original, TrackerItemDto transferred) {
		assertEquals("Target tracker must contain the transferred", targetTracker, transferred.getTracker());
		if (!moved) {
			assertNotSame("The tracker-items are different", original, transferred);
		}

		if (!moved) {
			assertFalse("Must have different ids", original.getId().equals(transferred.getId()));
		} else {
			assertEquals("When moving the old tracker-id must remain", original.getId(), transferred.getId());
		}

		if (!moved) {
			assertAssociationBetweenTrackerItems(original, transferred);
		}

		// Compare the remaining properties, ignoring those that may differ after transfer
		if (original != transferred) {
			assertBeanEquals(original, transferred, TRACKERITEM_IGNORED_PROPERTIES);
		}
	}

	/**
	 * Only the direction from the transferred item to the original is checked.
	 */
	private void assertAssociationBetweenTrackerItems(TrackerItemDto original, TrackerItemDto transferred) {
		assertAssociationExists("from transferred to original issue", transferred, original);
	}

	private void assertAssociationExists(String assertmsg, TrackerItemDto from, TrackerItemDto to) {
		// Loads the associations of the from item for type id 9; a match needs both ends typed 9,
		// the from id and the to id, and the loop stops at the first match.
		List<AssociationDto> associations = associationDao.findByItem(user, from.getId(), 9, false);
		boolean found = false;
		for (AssociationDto assoc : associations) {
			if (assoc.getFromTypeId().equals(new Integer(9)) &&  // type
					assoc.getFromId().equals(from.getId()) &&    // id
					assoc.getToTypeId().equals(new Integer(9)) &&
					assoc.getToId().equals(to.getId())) {
				found = true;
				break;
			}
		}
		assertTrue("Must be an association "+assertmsg, found);
	}

	/**
	 * A null targetTrackerItem means pasting at tracker level. The form always names sourceTracker
	 * as the source, so only items from it can be transferred here.
	 */
	private Map<TrackerItemDto, TrackerItemDto> doTransfer(TrackerDto targetTracker, TrackerItemDto targetTrackerItem, String[] transferringTaskIds,
			boolean isCut) throws AccessRightsException, IncompatibleTargetTrackerException, MoveToDescendantException, TimeoutException, ChangeVetoedException {
		Integer targetTrackerItemId = targetTrackerItem == null ? null : targetTrackerItem.getId();
		PasteAssignFieldsForm form = PasteAssignFieldsForm.createAssignFieldsForm(user, targetTracker.getId(), sourceTracker.getId(), targetTrackerItemId);

		Map<TrackerItemDto, TrackerItemDto> transferred = CopyMoveSupport.doTransfer(actionData.getRequest(), user, isCut, transferringTaskIds, targetTracker.getId(), targetTrackerItemId, form);
		return transferred;
	}

	private void testCopyTrackerItems(TrackerDto targetTracker) throws Exception {
		Map<TrackerItemDto, TrackerItemDto> transferred = doTransfer(targetTracker, null, taskIds, false);

		// The map keys must be exactly the picked originals, no more and no fewer.
		assertEqualCollections(randomTrackerItems, transferred.keySet());
		assertTransferredTrackerItemContents(targetTracker, transferred, false);

		// The originals are reloaded by id; an unchanged count shows that copying removed none of
		// them.
		List originalsReloaded = trackerItemDao.findById(user, Arrays.asList(taskIds));
		assertEquals("Originals must remain untouched", randomTrackerItems.size(), originalsReloaded.size());
	}

	public void testCopyTrackerItems() throws Exception {
		testCopyTrackerItems(testTargetTracker);
	}

	/**
	 * Copies within one tracker must still get new ids and associations.
	 */
	public void testCopyTrackerItemsToSameTracker() throws Exception {
		testCopyTrackerItems(sourceTracker);
	}

	/**
	 * Moved items keep their ids, so the content check compares ids for equality.
	 */
	public void testMoveTrackerItems() throws Exception {
		Map<TrackerItemDto, TrackerItemDto> transferred = doTransfer(testTargetTracker, null, taskIds, true);

		assertEqualCollections(randomTrackerItems, transferred.keySet());
		assertTransferredTrackerItemContents(testTargetTracker, transferred, true);
	}

	/**
	 * Persists a fresh item in the given tracker with null action data and registers it for
	 * cleanup.
	 */
	private TrackerItemDto createTrackerItem(TrackerDto tracker) throws Exception {
		TrackerItemDto ti = TestObjectFactory.createTrackerItem();
		ti.setTracker(tracker);
		trackerItemManager.create(user, ti, null);
		garbage.add(ti);
		return ti;
	}

	/**
	 * Makes a new parent and picks 1 to 3 of randomTrackerItems as its subtasks. prepareMove
	 * yields history entries; the subtasks are written with update and the entries stored, then
	 * the parent is reloaded from the DAO.
	 */
	private TrackerItemDto createTaskWithSubTask() throws Exception {
		TrackerItemDto ti = createTrackerItem(sourceTracker);
		List<TrackerItemDto> subtasks = pickRandomListElems(randomTrackerItems, 3);
		List<TrackerItemHistoryEntryDto> changes = trackerItemManager.prepareMove(user, sourceTracker, ti, subtasks);
		trackerItemDao.update(subtasks);
		trackerItemHistoryDao.create(changes);
		ti = trackerItemDao.findById(user, ti.getId());
		return ti;
	}

	private void testTransferTaskWithSubtasksToTracker(TrackerDto targetTracker, boolean move) throws Exception {
		TrackerItemDto taskWithSubtasks = createTaskWithSubTask();
		// Subtasks are read before the transfer so they can be compared with those of the result
		// afterwards.
		List<TrackerItemDto> subtasks = trackerItemDao.findSubItems(user, taskWithSubtasks);
		assertFalse("Has subtasks", subtasks.isEmpty());
		// Only the parent id is transferred; its subtasks must follow it.
		Map<TrackerItemDto, TrackerItemDto> transferred = doTransfer(testTargetTracker, null, new String[]{"" + taskWithSubtasks.getId()}, move);

		assertTransferredTrackerItemContents(testTargetTracker, transferred, move);

		// Looked up with the reloaded parent as key; a missing entry fails the next assertion.
		TrackerItemDto copiedTask = transferred.get(taskWithSubtasks);

		assertNotNull(copiedTask);

		assertSubtasksOfTransferred(targetTracker, subtasks, copiedTask, move);
	}

	public void testCopyTaskWithSubtasksToTracker() throws Exception {
		testTransferTaskWithSubtasksToTracker(testTargetTracker, false);
	}

	public void testMoveTaskWithSubtasksToTracker() throws Exception {
		testTransferTaskWithSubtasksToTracker(testTargetTracker, true);
	}

	/**
	 * Moves match subtasks by id (null matcher); copies get new ids, so they are matched by
	 * natural keys.
	 */
	private void assertSubtasksOfTransferred(TrackerDto targetTracker, List<TrackerItemDto> originalSubtasks, TrackerItemDto copiedTask, boolean move) {
		List<TrackerItemDto> subtasksOfTransferred = trackerItemDao.findSubItems(user, copiedTask);

		// Copies get new ids, so they are matched by name and description instead
		Comparator matcher = null;
		if (!move) {
			matcher = new TrackerItemDtoComparatorByNaturalKeys();
		}
		assertTransferredSubtaskProperties(targetTracker, originalSubtasks, subtasksOfTransferred, matcher, move);

		// Each subtask found under the result must share its tracker.
		for(TrackerItemDto subtask : subtasksOfTransferred) {
			assertEquals("The subtask of newly-copied task must be in the same tracker as the new task", copiedTask.getTracker(), subtask.getTracker());
		}
	}

	/**
	 * Orders items by the string name + "," + description; name "A" and description "x" give
	 * "A,x". A null part is concatenated as "null". A result of 0 counts as a match.
	 */
	class TrackerItemDtoComparatorByNaturalKeys implements Comparator<TrackerItemDto> {
		public int compare(TrackerItemDto ti1, TrackerItemDto ti2) {
			String key1 = ti1.getName() + "," + ti1.getDescription();
			String key2 = ti2.getName() + "," + ti2.getDescription();
			return key1.compareTo(key2);
		}
	}

	private void assertTransferredSubtaskProperties(TrackerDto targetTracker, List<TrackerItemDto> originalSubtasks, List<TrackerItemDto> newSubtasksOfCopied,
			Comparator trackerItemMatcher, boolean moved) {
		// Equal counts come first so that a missing or extra subtask fails even before matching.
		assertEquals("Subtasks must be copied/moved too", originalSubtasks.size(), newSubtasksOfCopied.size());

		// Every new subtask is scanned for each original, and each match is fully checked; at
		// least one match per original is required.
		for (TrackerItemDto original : originalSubtasks) {
			boolean found = false;
			for (TrackerItemDto newSub : newSubtasksOfCopied) {
				boolean match;
				if (trackerItemMatcher != null) {
					match = trackerItemMatcher.compare(original, newSub) == 0;
				} else {
					match = original.getId().equals(newSub.getId());
				}
				if (match) {
					found = true;
					assertTransferredTrackerItemContent(targetTracker, moved, original, newSub);
					// For a move the old parent expected in history is null; for a copy it is the
					// original's parent. The new parent is read from the new subtask itself.
					TrackerItemDto expectedHistoryParent = moved ? null : original.getParentItem();
					assertHistoryForSubtaskChange(newSub, expectedHistoryParent, newSub.getParentItem());
				}
			}
			assertTrue("Matching subtask for <"+original+"> is not found", found);
		}
	}

	/**
	 * The target item is created inside targetTracker, and the transferred items must become its
	 * subtasks, so targetTI is passed as the parent whose children are checked.
	 */
	private void testTransferTrackerItemsWithoutSubtaskToTrackerItem(TrackerDto targetTracker, boolean move) throws Exception {
		TrackerItemDto targetTI = createTrackerItem(targetTracker);

		Map<TrackerItemDto, TrackerItemDto> transferred = doTransfer(targetTracker, targetTI, taskIds, move);

		assertEqualCollections(randomTrackerItems, transferred.keySet());
		assertTransferredTrackerItemContents(targetTracker, transferred, move);
		assertSubtasksOfTransferred(targetTracker, randomTrackerItems, targetTI, move);
	}

	/**
	 * Source and target tracker are the same here; the variants below use the separate target
	 * tracker.
	 */
	public void testCopyTrackerItemsWithoutSubtaskToTrackerItem() throws Exception {
		testTransferTrackerItemsWithoutSubtaskToTrackerItem(sourceTracker, false);
	}
	public void testMoveTrackerItemsWithoutSubtaskToTrackerItem() throws Exception {
		testTransferTrackerItemsWithoutSubtaskToTrackerItem(sourceTracker, true);
	}

	public void testCopyTrackerItemsWithoutSubtaskToDifferentTrackersTrackerItem() throws Exception {
		testTransferTrackerItemsWithoutSubtaskToTrackerItem(testTargetTracker, false);
	}
	public void testMoveTrackerItemsWithoutSubtaskToDifferentTrackersTrackerItem() throws Exception {
		testTransferTrackerItemsWithoutSubtaskToTrackerItem(testTargetTracker, true);
	}

	/**
	 * The first subtask of a fresh parent is transferred alone to tracker level and must arrive as
	 * a top-level item.
	 */
	private void testSubtaskTransferredToTracker(boolean move) throws Exception {
		TrackerItemDto taskWithSubtasks = createTaskWithSubTask();

		List<TrackerItemDto> subtasks = trackerItemDao.findSubItems(user, taskWithSubtasks);
		assertFalse("Has subtasks", subtasks.isEmpty());
		TrackerItemDto subtask = subtasks.get(0);

		Map<TrackerItemDto, TrackerItemDto> transferredMap = doTransfer(testTargetTracker, null, new String[]{"" + subtask.getId()}, move);
		assertTransferredTrackerItemContents(testTargetTracker, transferredMap, move);
		TrackerItemDto newTask = transferredMap.get(subtask);
		// Reloaded from the DAO so the stored state is checked rather than the returned object.
		TrackerItemDto newtaskReloaded = trackerItemDao.findById(newTask.getId());
		assertNull("Subtask become parent task", newtaskReloaded.getParent());
		assertEquals("Subtask become parent task", false, newtaskReloaded.isSubTask());

		// After a move the old parent must keep exactly its other subtasks.
		if (move) {
			List<TrackerItemDto> subtasksReloaded = trackerItemDao.findSubItems(user, taskWithSubtasks);
			List<TrackerItemDto> expected = new ArrayList<TrackerItemDto>(subtasks);
			expected.remove(subtask);
			assertEqualCollections(expected, subtasksReloaded);
		}
	}

	public void testSubtaskCopiedToTracker() throws Exception {
		testSubtaskTransferredToTracker(false);
	}
	public void testSubtaskMovedToTracker() throws Exception {
		testSubtaskTransferredToTracker(true);
	}

	/**
	 * Creates a tracker of type 101 with workflow disabled in the populated project and registers
	 * it for cleanup.
	 */
	private TrackerDto createCategoryTracker() throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		TrackerDto tracker = TestObjectFactory.createTrackerOfType(101);
		tracker.setProject((findPopulatedProject()));
		tracker.setCreatedBy(findPopulatedUser());
		tracker.setUsingWorkflow(false);
		trackerManager.create(user, tracker, actionData);
		garbage.add(tracker);
		return tracker;
	}

	/**
	 * Copying the source items into it must throw IncompatibleTargetTrackerException; a normal
	 * return fails the test, and any other exception propagates.
	 */
	public void testCopyBetweenIncompatibleTrackerTypes() throws Exception {
		TrackerDto categoryTracker = createCategoryTracker();
    	try {
    		doTransfer(categoryTracker, null, taskIds, false);
    		fail("It should throw an IncompatibleTargetTrackerException, because source and target tracker are different types: Tracker->CMDB");
    	} catch (IncompatibleTargetTrackerException incompatible) {
    		// expected
    	}
	}

	public void assertHistoryForSubtaskChange(TrackerItemDto trackerItem, TrackerItemDto oldParent, TrackerItemDto newParent) {
		// The flag is true only when the old and new parent differ (not both null, and not equal
		// objects); when they are equal the method returns without checking any history.
		boolean changed = !(oldParent == null && newParent == null
				|| (oldParent != null && oldParent.equals(newParent)));
		if (!changed) {
			return;
		}
		// Taken before the history query, so entry ages are measured from the start of the check.
		Date now = new Date();
		// History is read as the item's submitter.
		List<TrackerItemHistoryEntryDto> history = trackerItemHistoryDao.findByItemId(trackerItem.getSubmitter(), trackerItem.getId());
		assertNotNull(history);
		assertFalse(history.isEmpty());
		boolean found = false;
		for (TrackerItemHistoryEntryDto last : history) {
			// Every entry with label id 76 is checked, not just the first: its submitter must be
			// the test user, it must be under 10000 ms old (an entry 3000 ms old passes), and its
			// old and new values must be the parents' interwiki links, or null where a parent is
			// null.
			if (last.getLabel().getId().intValue() == 76) {
				found = true;
				assertEquals("History submitter must match", user, last.getSubmitter());
				assertTrue("History date is recent", now.getTime() - last.getSubmittedAt().getTime() < 10000L);
				if (oldParent == null) {
					assertNull(last.getOldValue());
				} else {
					assertEquals(oldParent.getInterwikiLink(), last.getOldValue());
				}
				if (newParent == null) {
					assertNull(last.getNewValue());
				} else {
					assertEquals(newParent.getInterwikiLink(), last.getNewValue());
				}
			}
		}
		// At least one entry with that label must exist whenever the parent changed.
		assertTrue("Parent field is updated", found);
	}
}
