/*
 * Checks escalation rules, the anchor dates computed from them and the per-item escalation
 * schedule against the database in one ordered scenario. A base tracker gets one view with two
 * rule levels. A tracker created with it as template first shares that tracker's rule map, then
 * gets its own rules, partly overriding and partly reusing the base ones. An item on the derived
 * tracker is then traced through anchor computation, schedule creation, partial deletion and
 * firing, and rescheduling after status updates. Each step reads the schedule left by the step
 * before, so the steps cannot be reordered.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterExpression;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TrackerItemEscalationDaoTests extends AbstractProjectTrackerPersistenceTests {

	/**
	 * One shared Calendar and one item are reused across all steps, so each date check must reset
	 * the Calendar with setTime before adding offsets.
	 */
	@SuppressWarnings("boxing")
	public void testRules() throws IllegalArgumentException, AccessRightsException, ChangeVetoedException,
			InterruptedException, TimeoutException {
		TrackerDto tracker = TestObjectFactory.createTaskTracker();
		tracker.setProject(getProject());
		tracker.setCreatedBy(getProjectAdmin());
		tracker.setUsingWorkflow(false);
		trackerManager.create(getProjectAdmin(), tracker, null);
		garbage.add(tracker);
		// This layout belongs to the base tracker but is also used for the derived tracker's view
		// criteria and anchor computation; fields are picked by number (5, 7, 9).
		TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(tracker.getId());

		// Each encode call appends one condition to the same buffer, so the view's raw criteria
		// carries both conditions.
		StringBuilder encoded = new StringBuilder(128);
		TrackerItemFilterExpression.encode(layout.getField(5), "in", false, "null", encoded);
		TrackerItemFilterExpression.encode(layout.getField(7), "in", false, "null:1:2", encoded);
		TrackerViewDto group1 = new TrackerViewDto();
		group1.setTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);
		group1.setEntityId(tracker.getId());
		group1.setName("Unassigned new issues");
		group1.setRawCriteria(encoded.toString());
		trackerViewDao.create(group1);
		garbage.add(group1);
		// Arguments are tracker id, view, level, amount as a string ("10"), unit, anchor, then an
		// int key; 4 is the key under which getAnchors later reports this rule's anchor date
		// (afterDates.get(4)).
		TrackerItemEscalationRuleDto group1_level1 = new TrackerItemEscalationRuleDto(tracker.getId(), group1, 1, "10",
				TrackerItemEscalationRuleDto.SECONDS, TrackerItemEscalationRuleDto.Anchor.AFTER, 4, null);
		TrackerItemEscalationRuleDto group1_level2 = new TrackerItemEscalationRuleDto(tracker.getId(), group1, 2, "30",
				TrackerItemEscalationRuleDto.SECONDS, TrackerItemEscalationRuleDto.Anchor.AFTER, 4, null);
		trackerItemEscalationDao.setEscalationRules(tracker.getId(), Arrays.asList(group1_level1, group1_level2));
		// Rules come back keyed by view name, so two levels of one view give a map of size 1
		// holding a list of 2.
		Map<String, List<TrackerItemEscalationRuleDto>> foundRules = trackerItemEscalationDao.getEscalationRules(tracker.getId());
		assertNotNull(foundRules);
		assertEquals(1, foundRules.size());
		List<TrackerItemEscalationRuleDto> group1Rules = foundRules.get(group1.getName());
		assertNotNull(group1Rules);
		assertEquals(2, group1Rules.size());
		// The list is expected in level order: index 0 is level 1, index 1 is level 2.
		assertEquals(group1_level1, group1Rules.get(0));
		assertEquals(group1_level2, group1Rules.get(1));
		// Both levels must point to the very same view instance, not merely equal copies.
		assertSame(group1Rules.get(0).getPredicate(), group1Rules.get(1).getPredicate());
		TrackerItemEscalationRuleDto group1_level2_2 = trackerItemEscalationDao.getEscalationRule(tracker.getId(), group1.getName(), 2);
		// Looking up one level returns the identical object held in the map, not a fresh copy.
		assertSame(group1Rules.get(1), group1_level2_2);

		TrackerDto derived = (TrackerDto) tracker.clone();
		// Clearing the id lets create assign a new one, so the clone becomes a separate tracker
		// whose template is the base tracker.
		derived.setId(null);
		derived.setName("DerivedEscalationTracker");
		derived.setKeyName("DESK");
		derived.setTemplateId(tracker.getId());
		derived.setUsingWorkflow(false);
		trackerManager.create(getProjectAdmin(), derived, null, tracker.getId());
		garbage.add(derived);
		Map<String, List<TrackerItemEscalationRuleDto>> derivedRules = trackerItemEscalationDao.getEscalationRules(derived.getId());
		// The derived tracker has no rules of its own yet, so it must yield the same map instance
		// as its template.
		assertSame(foundRules, derivedRules);

		encoded = new StringBuilder(128);
		TrackerItemFilterExpression.encode(layout.getField(5), "in", false, "null", encoded);
		TrackerItemFilterExpression.encode(layout.getField(7), "in", false, "null:2", encoded);
		TrackerViewDto group2 = new TrackerViewDto();
		group2.setTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);
		group2.setEntityId(derived.getId());
		// Reusing the group1 name on the derived tracker lets this view take the place of group1
		// for the derived tracker's rules.
		group2.setName("Unassigned new issues");
		group2.setRawCriteria(encoded.toString());
		trackerViewDao.create(group2);
		garbage.add(group2);
		// Level 1 at 12 seconds replaces the base tracker's 10-second level 1; level 2 is still
		// taken from group1 in the list below.
		TrackerItemEscalationRuleDto group1_level1_2 = new TrackerItemEscalationRuleDto(derived.getId(), group2, 1, "12",
				TrackerItemEscalationRuleDto.SECONDS, TrackerItemEscalationRuleDto.Anchor.AFTER, 4, null);

		encoded = new StringBuilder(128);
		TrackerItemFilterExpression.encode(layout.getField(7), "in", true, "6", encoded);
		TrackerItemFilterExpression.encode(layout.getField(9), "=", true, "null", encoded);
		TrackerViewDto group3 = new TrackerViewDto();
		group3.setTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);
		group3.setEntityId(derived.getId());
		group3.setName("Not closed issues with an end date");
		group3.setRawCriteria(encoded.toString());
		trackerViewDao.create(group3);
		garbage.add(group3);

		// BEFORE anchor with key 9: the anchor date turns out to be the end date, so the due time
		// is end date minus 600 seconds.
		TrackerItemEscalationRuleDto group3_level1 = new TrackerItemEscalationRuleDto(derived.getId(), group3, 1, "600",
				TrackerItemEscalationRuleDto.SECONDS, TrackerItemEscalationRuleDto.Anchor.BEFORE, 9, null);

		encoded = new StringBuilder(128);
		TrackerItemFilterExpression.encode(layout.getField(7), "in", true, "4:6", encoded);
		TrackerViewDto group4 = new TrackerViewDto();
		group4.setTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);
		group4.setEntityId(derived.getId());
		group4.setName("Issues not resolved/closed yet");
		group4.setRawCriteria(encoded.toString());
		trackerViewDao.create(group4);
		garbage.add(group4);

		// AFTER_LAST_MODIFICATION with key 7: before any update the anchor equals submittedAt,
		// after a status update it moves to that update's time.
		TrackerItemEscalationRuleDto group4_level1 = new TrackerItemEscalationRuleDto(derived.getId(), group4, 1, "3600",
				TrackerItemEscalationRuleDto.SECONDS, TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_MODIFICATION, 7, null);

		// The list mixes the derived tracker's rules with group1_level2, which still refers to the
		// base tracker's view.
		trackerItemEscalationDao.setEscalationRules(derived.getId(),
				Arrays.asList(group1_level1_2, group1_level2, group3_level1, group4_level1));
		derivedRules = trackerItemEscalationDao.getEscalationRules(derived.getId());
		// Once the derived tracker has its own rules, it must get a separate map instead of the
		// template's.
		assertNotSame(foundRules, derivedRules);
		assertNotNull(derivedRules);
		// Three names: the group1 name (now served by group2 at level 1), group3 and group4.
		assertEquals(3, derivedRules.size());
		group1Rules = derivedRules.get(group1.getName());
		assertNotNull(group1Rules);
		assertEquals(2, group1Rules.size());
		assertEquals(group1_level1_2, group1Rules.get(0));
		assertEquals(group1_level2, group1Rules.get(1));
		List<TrackerItemEscalationRuleDto> group3Rules = derivedRules.get(group3.getName());
		assertNotNull(group3Rules);
		assertEquals(1, group3Rules.size());
		List<TrackerItemEscalationRuleDto> group4Rules = derivedRules.get(group4.getName());
		assertNotNull(group4Rules);
		assertEquals(1, group4Rules.size());

		Calendar cal = Calendar.getInstance();
		// Start date is now + 1 hour; adding 4 more hours makes the end date now + 5 hours, so
		// group3's due time (end − 600 s) is now + 4 h 50 min, still ahead.
		cal.add(Calendar.HOUR, 1);
		TrackerItemDto item = new TrackerItemDto();
		item.setTracker(derived);
		item.setSubmitter(getCustomer());
		item.setName("Test item for escalation");
		item.setDescription("Bla bla");
		item.setSubmittedAt(new Date());
		item.setStartDate(cal.getTime());
		cal.add(Calendar.HOUR, 4);
		item.setEndDate(cal.getTime());

		Map<TrackerItemEscalationRuleDto.Anchor, Map<Integer, Date>> anchorDates =
			trackerItemManager.getAnchors(item, layout, derivedRules.values(), false);
		assertNotNull(anchorDates);
		assertEquals(3, anchorDates.size());
		Map<Integer, Date> afterDates = anchorDates.get(TrackerItemEscalationRuleDto.Anchor.AFTER);
		assertNotNull(afterDates);
		assertEquals(1, afterDates.size());
		Date afterSubmittedAt = afterDates.get(4);
		assertEquals(item.getSubmittedAt(), afterSubmittedAt);
		Map<Integer, Date> beforeDates = anchorDates.get(TrackerItemEscalationRuleDto.Anchor.BEFORE);
		assertNotNull(beforeDates);
		assertEquals(1, beforeDates.size());
		Date beforeEndDate = beforeDates.get(9);
		assertEquals(item.getEndDate(), beforeEndDate);
		Map<Integer, Date> afterModificationDates = anchorDates.get(TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_MODIFICATION);
		assertNotNull(afterModificationDates);
		assertEquals(1, afterModificationDates.size());
		Date afterStatusChange = afterModificationDates.get(7);
		// For an item not yet stored, the last-modification anchor for key 7 equals submittedAt.
		assertEquals(item.getSubmittedAt(), afterStatusChange);

		// Views are loaded by the rule map's names for the derived tracker; the group1 name must
		// resolve to group2, the derived tracker's own view.
		List<TrackerViewDto> predicates = trackerViewDao.findByNames(null, derived.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, derivedRules.keySet());
		assertNotNull(predicates);
		assertEquals(3, predicates.size());
		for (TrackerViewDto predicate : predicates) {
			List<TrackerItemEscalationRuleDto> escLevels = derivedRules.get(predicate.getName());
			assertNotNull(escLevels);
			if (predicate.getName().equals(group1.getName())) {
				assertEquals(group2, predicate);
				assertTrue(predicate.evaluate(item));
			} else if (predicate.getName().equals(group3.getName())) {
				assertTrue(predicate.evaluate(item));
			} else if (predicate.getName().equals(group4.getName())) {
				assertTrue(predicate.evaluate(item));
			}
		}

		// Creating the item builds its schedule: two levels under the group1 name plus one each
		// for group3 and group4 give 4 entries, none fired.
		trackerItemManager.create(getProjectAdmin(), item, null);
		List<TrackerItemEscalationScheduleDto> schedule = trackerItemEscalationDao.getEscalationSchedule(item.getId());
		assertNotNull(schedule);
		assertEquals(4, schedule.size());
		for (TrackerItemEscalationScheduleDto entry : schedule) {
			assertNotNull(entry);
			assertNotNull(entry.getPredicate());
			assertNotNull(entry.getDueAt());
			assertFalse(entry.isFired());

			if (entry.getPredicate().getName().equals(group1.getName())) {
				if (entry.getLevel() == 1) {
					// Level 1 uses group2 while level 2 still uses group1, showing a schedule can
					// mix views of two trackers.
					assertEquals(group2.getId(), entry.getPredicate().getId());
					cal.setTime(item.getSubmittedAt());
					cal.add(Calendar.SECOND, 12);
					// Expected due time is submittedAt + 12 seconds; the comparator returning 0
					// means the two dates are equal.
					assertTrue(DtoComparator.IgnoreCase.compare(cal.getTime(), entry.getDueAt()) == 0);
				} else if (entry.getLevel() == 2) {
					assertEquals(group1.getId(), entry.getPredicate().getId());
					cal.setTime(item.getSubmittedAt());
					cal.add(Calendar.SECOND, 30);
					assertTrue(DtoComparator.IgnoreCase.compare(cal.getTime(), entry.getDueAt()) == 0);
				} else {
					fail("Unexpected entry level");
				}
			} else if (entry.getPredicate().getName().equals(group3.getName())) {
				assertEquals(1, entry.getLevel());
				cal.setTime(item.getEndDate());
				// Expected due time is end date − 600 seconds, i.e. now + 4 h 50 min.
				cal.add(Calendar.SECOND, -600);
				assertTrue(DtoComparator.IgnoreCase.compare(cal.getTime(), entry.getDueAt()) == 0);
			} else if (entry.getPredicate().getName().equals(group4.getName())) {
				assertEquals(1, entry.getLevel());
				cal.setTime(item.getSubmittedAt());
				cal.add(Calendar.SECOND, 3600);
				assertTrue(DtoComparator.IgnoreCase.compare(cal.getTime(), entry.getDueAt()) == 0);
			} else {
				fail ("Unexpected entry predicate");
			}
		}

		// Removes the pending entries for the group1 name on the derived tracker, leaving the
		// group3 and group4 entries (2 of 4).
		trackerItemEscalationDao.deletePendingEscalationsByTracker(derived.getId(), Collections.singleton(group1.getName()));
		schedule = trackerItemEscalationDao.getEscalationSchedule(item.getId());
		assertNotNull(schedule);
		assertEquals(2, schedule.size());
		TrackerItemEscalationScheduleDto fired = schedule.get(0);
		// An unchanged entry can be marked fired, while changing the due date in memory makes
		// updateAsFired return false, so the update depends on the entry's due date as well as its
		// identity.
		assertTrue(trackerItemEscalationDao.updateAsFired(fired));
		TrackerItemEscalationScheduleDto modified = schedule.get(1);
		modified.setDueAt(new Date());
		assertFalse(trackerItemEscalationDao.updateAsFired(modified));
		// Only entries not yet fired are removed; the one fired entry survives.
		trackerItemEscalationDao.deletePendingEscalations(item.getId());
		schedule = trackerItemEscalationDao.getEscalationSchedule(item.getId());
		assertNotNull(schedule);
		assertEquals(1, schedule.size());
		assertEquals(fired, schedule.get(0));

		// Removes the whole schedule, fired entries included.
		trackerItemEscalationDao.deleteEscalationSchedule(item.getId());
		schedule = trackerItemEscalationDao.getEscalationSchedule(item.getId());
		assertNotNull(schedule);
		assertEquals(0, schedule.size());

		// Sleep long enough to differ the last modification date from the submission date.
		TimeUnit.SECONDS.sleep(2);

		item.setAssignedTo(Arrays.asList(getCustomer()));
		item.setStatus(new NamedDto(5, "Verified"));
		trackerItemManager.update(getProjectAdmin(), item, null);
		// The result maps each requested field number to its last change time; only field 7 is
		// asked for.
		Map<Integer, Date> lastStatusChange = trackerItemHistoryDao.findLastFieldModification(item.getId(), Collections.singleton(7));
		assertNotNull(lastStatusChange);
		assertEquals(1, lastStatusChange.size());
		Date lastStatusChangeAt = lastStatusChange.get(7);
		assertNotNull(lastStatusChangeAt);
		assertTrue(lastStatusChangeAt.after(item.getSubmittedAt()));

		// The update rebuilt the schedule: the group1-named entries do not come back, and group3
		// and group4 each have one entry.
		schedule = trackerItemEscalationDao.getEscalationSchedule(item.getId());
		assertNotNull(schedule);
		assertEquals(2, schedule.size());
		for (TrackerItemEscalationScheduleDto entry : schedule) {
			if (entry.getPredicate().getName().equals(group3.getName())) {
				assertEquals(1, entry.getLevel());
				cal.setTime(item.getEndDate());
				cal.add(Calendar.SECOND, -600);
				assertTrue(DtoComparator.IgnoreCase.compare(cal.getTime(), entry.getDueAt()) == 0);
			} else if (entry.getPredicate().getName().equals(group4.getName())) {
				assertEquals(1, entry.getLevel());
				cal.setTime(lastStatusChangeAt);
				// group4 is now anchored at the last change of field 7 instead of submittedAt,
				// e.g. change time + 3600 s.
				cal.add(Calendar.SECOND, 3600);
				assertTrue(DtoComparator.IgnoreCase.compare(cal.getTime(), entry.getDueAt()) == 0);
			} else {
				fail ("Unexpected entry predicate");
			}
		}

		item.setStatus(new NamedDto(4, "Resolved"));
		// After this status change only the group3 entry remains.
		trackerItemManager.update(getProjectAdmin(), item, null);
		schedule = trackerItemEscalationDao.getEscalationSchedule(item.getId());
		assertNotNull(schedule);
		assertEquals(1, schedule.size());
		assertEquals(group3.getName(), schedule.get(0).getPredicate().getName());

		item.setStatus(new NamedDto(6, "Closed"));
		// After this status change no entry remains.
		trackerItemManager.update(getProjectAdmin(), item, null);
		schedule = trackerItemEscalationDao.getEscalationSchedule(item.getId());
		assertNotNull(schedule);
		assertEquals(0, schedule.size());
	}

	@Override
	protected void prepareDummy(TrackerItemDto trackerItem) {
		userDao.create(trackerItem.getTracker().getProject().getCreatedBy());
		garbage.add(trackerItem.getTracker().getProject().getCreatedBy());
		projectDao.create(trackerItem.getTracker().getProject());
		garbage.add(trackerItem.getTracker().getProject());
		trackerDao.create(trackerItem.getTracker());
		trackerItemDao.create(trackerItem);
	}
}
