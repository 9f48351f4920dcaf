/*
 * JUnit tests pin down how the persistence DTOs order and compare. They build static trackers,
 * layout labels and choice options once, then reuse them in every test. DtoComparator.IgnoreCase
 * is checked on DTOs, lists, strings, numbers, blanks and nulls. Tracker items built from the
 * fixtures are compared field by field with TrackerItemFieldComparator, which can be chained
 * through setNext. TrackerItemPropertyComparator turns the differing fields into history entries,
 * and a final test fixes UserDto equality by id.
 */
package com.oblavel.codebeamer.persistence.utils;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyUserDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

public class DtoComparatorTests extends TestCase {

	/**
	 * One shared comparator; the string checks below expect exactly what compareToIgnoreCase
	 * returns.
	 */
	private static final DtoComparator dtoComparator = DtoComparator.IgnoreCase;

	/**
	 * tracker1 sorts first by id and name, but its key "BUG" sorts after "ACT"; the key-name
	 * comparison in testTrackerItemFieldComparator depends on that split.
	 */
	static TrackerDto tracker1 = new TrackerDto(1, "Bugs");
	static TrackerDto tracker2 = new TrackerDto(2, "Tasks");
	static {
		tracker1.setKeyName("BUG");
		tracker2.setKeyName("ACT");
	}

	/**
	 * The ids 13 and 15 reappear as raw label ids in testTrackerItemPropertyComparator, where 15
	 * is the expected resolution difference.
	 */
	static TrackerLayoutLabelDto task_type = new TrackerLayoutLabelDto(1);
	static TrackerLayoutLabelDto key_name = new TrackerLayoutLabelDto(73);
	static TrackerLayoutLabelDto category = new TrackerLayoutLabelDto(13);
	static TrackerLayoutLabelDto resolution = new TrackerLayoutLabelDto(15);

	/**
	 * option3 has a larger id than option2, yet testDtoComparator expects it to sort first, so
	 * option order does not follow the id alone.
	 */
	static TrackerChoiceOptionDto option1 = new TrackerChoiceOptionDto(tracker1, category.getId(), 1, "GUI", true, 1);
	static TrackerChoiceOptionDto option2 = new TrackerChoiceOptionDto(tracker1, category.getId(), 2, "Database", true, 2);
	static TrackerChoiceOptionDto option3 = new TrackerChoiceOptionDto(tracker1, category.getId(), 21, "Algorithm", true, 2);
	/**
	 * Options 4/5 and 6/7 share the names "Pending" and "Fixed" but lie in different trackers with
	 * different ids; lists of them still compare equal in testDtoComparator.
	 */
	static TrackerChoiceOptionDto option4 = new TrackerChoiceOptionDto(tracker2, resolution.getId(), 22, "Pending", true, 1);
	static TrackerChoiceOptionDto option5 = new TrackerChoiceOptionDto(tracker2, resolution.getId(), 23, "Fixed", true, 2);
	static TrackerChoiceOptionDto option6 = new TrackerChoiceOptionDto(tracker1, resolution.getId(), 12, "Pending", true, 1);
	static TrackerChoiceOptionDto option7 = new TrackerChoiceOptionDto(tracker1, resolution.getId(), 13, "Fixed", true, 2);
	static TrackerChoiceOptionDto option8 = new TrackerChoiceOptionDto(tracker1, resolution.getId(), 14, "Tested", true, 3);

	public void testDtoComparator() {
		assertTrue(option1.compareTo(option2) < 0);
		assertTrue(option2.compareTo(option1) > 0);
		assertTrue(option2.compareTo(option3) > 0);
		assertTrue(option4.compareTo(option5) < 0);
		assertTrue(tracker1.compareTo(tracker2) < 0);

		// A tracker and a choice option are different DTO types but still get an order.
		assertTrue(tracker1.compareTo(option1) < 0);

		List<TrackerChoiceOptionDto> list2 = new ArrayList<TrackerChoiceOptionDto>(2);
		list2.add(option5);
		list2.add(option4);
		// The list was filled as [option5, option4]; sorting must move option4 first.
		DtoComparator.IgnoreCase.sort(list2);
		assertTrue(list2.get(0).equals(option4));

		List<TrackerChoiceOptionDto> list3 = new ArrayList<TrackerChoiceOptionDto>(2);
		list3.add(option6);
		list3.add(option7);
		DtoComparator.IgnoreCase.sort(list3);
		assertTrue(list3.get(0).equals(option6));

		// The two lists hold options from different trackers with different ids but the same
		// names, and they compare as equal.
		assertTrue(dtoComparator.compare(list2, list3) == 0);

		// "Fixed" becomes "Tested" in the second list, which now compares greater.
		list3.set(1, option8);
		assertTrue(dtoComparator.compare(list2, list3) < 0);

		// empty list or blank string equals null
		assertTrue(dtoComparator.compare(null, Collections.EMPTY_LIST) == 0);
		assertTrue(dtoComparator.compare(Collections.EMPTY_LIST, null) == 0);
		assertTrue(dtoComparator.compare(null, " ") == 0);
		// Strings made only of whitespace count as blank, like the null and empty cases above.
		assertTrue(dtoComparator.compare("\t", " \n") == 0);

		// handling nulls
		assertEquals(-1, dtoComparator.compare("a", null));
		// String results are passed through unchanged, not reduced to -1 or 1.
		assertEquals("a".compareToIgnoreCase("Z"), dtoComparator.compare("a", "Z"));
		assertEquals("Z".compareToIgnoreCase("a"), dtoComparator.compare("Z", "a"));
		// For numbers the expected result is exactly -1, not just a negative value.
		assertEquals(-1, dtoComparator.compare(1, 2));
		// A non-null value sorts before null, from either side.
		assertEquals(-1, dtoComparator.compare(1, null));
		assertEquals(1, dtoComparator.compare(null, 1));
	}

	public void testDtoComparatorWithPrimitives() {
		// Only inequality is asserted, so the direction of false against true is left open.
		assertTrue(dtoComparator.compare(new Boolean(false), new Boolean(true)) != 0);
		assertEquals(0, dtoComparator.compare(new Boolean(true), new Boolean(true)));
		assertEquals(0, dtoComparator.compare(new Boolean(false), new Boolean(false)));
		assertEquals(-1, dtoComparator.compare(3, 5));
		assertEquals(0, dtoComparator.compare(5, 5));
		assertEquals(-1, dtoComparator.compare(new Double(3), new Double(5)));
		assertEquals(0, dtoComparator.compare(new Double(5), new Double(5)));

		// null sorts after any value
		assertEquals(1, dtoComparator.compare(null, new Boolean(false)));
		// Zero and false are real values here, unlike the empty list and blank string, which equal
		// null.
		assertEquals(1, dtoComparator.compare(null, 0));
		assertEquals(1, dtoComparator.compare(null, new Double(0)));
	}

	/**
	 * bug1 and bug2 share a tracker and a category and differ only in resolution: option6
	 * ("Pending") against option7 ("Fixed").
	 */
	public void testTrackerItemFieldComparator() {
		final TrackerItemDto bug1 = new TrackerItemDto();
		bug1.setTracker(tracker1);
		bug1.setId(1000);
		bug1.setName("Comparison failed");
		bug1.setCategories(PersistenceUtils.createSingleItemList(option2));
		bug1.setResolutions(PersistenceUtils.createSingleItemList(option6));

		final TrackerItemDto bug2 = new TrackerItemDto();
		bug2.setTracker(tracker1);
		bug2.setId(1001);
		bug2.setName("Comparison test buggy");
		bug2.setCategories(PersistenceUtils.createSingleItemList(option2));
		bug2.setResolutions(PersistenceUtils.createSingleItemList(option7));

		assertTrue(bug1.compareTo(bug2) < 0);

		TrackerItemFieldComparator byTracker = new TrackerItemFieldComparator(task_type, true);
		TrackerItemFieldComparator byKeyName = new TrackerItemFieldComparator(key_name, true);
		TrackerItemFieldComparator byCategory = new TrackerItemFieldComparator(category, true);
		// Only this comparator is built with false. Its comparison of bug1 with bug2 expects a
		// positive result even though option6 sorts before option7 in testDtoComparator, so the
		// flag sets the direction.
		TrackerItemFieldComparator byResolution = new TrackerItemFieldComparator(resolution, false);

		assertTrue(byTracker.compare(bug1, bug2) == 0);
		assertTrue(byKeyName.compare(bug1, bug2) == 0);
		assertTrue(byCategory.compare(bug1, bug2) == 0);
		assertTrue(byResolution.compare(bug1, bug2) > 0);

		TrackerItemDto task1 = new TrackerItemDto();
		task1.setTracker(tracker2);
		task1.setId(1002);
		task1.setName("Fix comparison");
		task1.setCategories(PersistenceUtils.createSingleItemList(option3));
		task1.setResolutions(PersistenceUtils.createSingleItemList(option4));

		// task1 lies in tracker2, which sorts after tracker1 by id and name.
		assertTrue(byTracker.compare(bug1, task1) < 0);
		// By key name the order flips, because "BUG" comes after "ACT".
		assertTrue(byKeyName.compare(bug1, task1) > 0);
		// Category "Database" against "Algorithm" gives a positive result.
		assertTrue(byCategory.compare(bug1, task1) > 0);
		// option6 and option4 are both "Pending" in different trackers, so they compare equal.
		assertTrue(byResolution.compare(bug1, task1) == 0);

		task1.setResolutions(PersistenceUtils.createSingleItemList(option5));
		// "Pending" against "Fixed" is now positive, because the false flag turns the order
		// around.
		assertTrue(byResolution.compare(bug1, task1) > 0);

		byCategory.setNext(byResolution);
		// Category already differs for this pair, so chaining byResolution leaves the result
		// positive.
		assertTrue(byCategory.compare(bug1, task1) > 0);
	}

	public void testTrackerItemPropertyComparator() {
		final UserDto janos = new UserDto();
		final UserDto zsolt = new UserDto();
		janos.setId(1);
		janos.setName("janos");
		zsolt.setId(2);
		zsolt.setName("zsolt");

		final TrackerItemDto bug1 = new TrackerItemDto();
		bug1.setTracker(tracker1);
		bug1.setId(1000);
		bug1.setName("Comparison failed");
		bug1.setSubmitter(janos);
		bug1.setAssignedTo(PersistenceUtils.createSingleItemList(zsolt));
		bug1.setCategories(PersistenceUtils.createSingleItemList(option2));
		bug1.setResolutions(PersistenceUtils.createSingleItemList(option6));

		final TrackerItemDto bug2  = new TrackerItemDto();
		final List<UserDto> users = new ArrayList<UserDto>(2);
		users.add(zsolt);
		users.add(janos);
		bug2.setTracker(tracker1);
		bug2.setId(1001);
		bug2.setName("Comparison failed");
		bug2.setAssignedTo(users);
		bug2.setCategories(PersistenceUtils.createSingleItemList(option2));
		bug2.setResolutions(PersistenceUtils.createSingleItemList(option7));
		// bug2 gets choice field 0 from bug1's assignee list, while bug1 leaves that field unset;
		// the diff below expects null as the old value.
		bug2.setChoiceList(0, bug1.getAssignedTo());

		List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(8);
		fields.add(new TrackerLayoutLabelDto(0));
		fields.add(new TrackerLayoutLabelDto(1));
		fields.add(new TrackerLayoutLabelDto(3));
		fields.add(new TrackerLayoutLabelDto(5));
		fields.add(new TrackerLayoutLabelDto(13));
		fields.add(new TrackerLayoutLabelDto(15));
		fields.add(new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(0)));

		// The expected old values come from bug1 and the new values from bug2, so the second item
		// passed in is the new state and the third the old one.
		final List<TrackerItemHistoryEntryDto> diff = TrackerItemPropertyComparator.compare(fields, bug2, bug1);
		assertNotNull(diff);
		// Exactly three entries are expected: resolution (15), assignees (5) and custom choice
		// field 0. The other listed labels must give none, even though the ids and submitters
		// differ.
		assertEquals(3, diff.size());

		for (TrackerItemHistoryEntryDto change : diff) {
			assertNotNull(change.getLabel());
			assertNotNull(change.getLabel().getId());
			switch (change.getLabel().getId()) {
			case 15:
				assertEquals(option6.getName(), change.getOldValue());
				assertEquals(option7.getName(), change.getNewValue());
				break;
			case 5:
				assertEquals(zsolt.getInterwikiLink(), change.getOldValue());
				// bug2's assignee list was filled in the other order, so the joined text does not
				// follow the order the list was built in.
				assertEquals(janos.getInterwikiLink() + ";" + zsolt.getInterwikiLink(), change.getNewValue());
				break;
			default:
				// The choice field id comes from a method call, not a constant, so it cannot be a
				// case label and is checked here.
				if (change.getLabel().getId() == TrackerLayoutLabelDto.getChoiceFieldId(0)) {
					assertNull(change.getOldValue());
					assertEquals(zsolt.getInterwikiLink(), change.getNewValue());
				} else {
					fail("Unexpected difference in field: " + change.getLabel());
				}
			}
		}
	}

	public void testUserDtoComparator() {
		UserDto user1 = new UserDto();
		assertEquals(user1, user1);
		assertFalse(user1.equals(null));

		UserDto user2 = new UserDto();
		// Two users whose ids are both null are equal in both directions.
		assertEquals(user1, user2);
		assertEquals(user2, user1);
		assertTrue(user1.equals(user2));
		assertTrue(user2.equals(user1));

		user1.setId(TestObjectFactory.nextRandomInt());
		assertFalse(user1.equals(user2));
		assertFalse(user2.equals(user1));

		// A null id against a set id is unequal.
		user1.setId(null);
		user2.setId(TestObjectFactory.nextRandomInt());
		assertFalse(user1.equals(user2));

		user1.setId(TestObjectFactory.nextRandomInt());
		user2.setId(user1.getId() + 1);
		assertFalse(user1.equals(user2));
		assertFalse(user2.equals(user1));

		user1.setId(TestObjectFactory.nextRandomInt());
		user2.setId(user1.getId());
		assertEquals(user1, user2);
		assertEquals(user2, user1);
		assertTrue(user1.equals(user2));
		assertTrue(user2.equals(user1));

		user1.setId(TestObjectFactory.nextRandomInt());
		// A separate Integer object with the same value still gives equality, so ids are compared
		// by value.
		user2.setId(new Integer(user1.getId()));
		assertEquals(user1, user2);
		assertEquals(user2, user1);
		assertTrue(user1.equals(user2));
		assertTrue(user2.equals(user1));

		// The read-only wrapper and the user it wraps are equal in both directions.
		ReadOnlyUserDto readOnlyUser = new ReadOnlyUserDto(user1);
		assertEquals(readOnlyUser, user1);
		assertEquals(user1, readOnlyUser);

		// An artifact with the same id is not equal to the user, in either direction.
		ArtifactDto artifact = new ArtifactDto();
		artifact.setId(user1.getId());
		assertFalse(user1.equals(artifact));
		assertFalse(artifact.equals(user1));

	}
}
