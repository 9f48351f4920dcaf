package com.oblavel.codebeamer.manager.testmanagement;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Function;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keys are TestStepReference objects, so JSON needs these key serializers to write and read them
 * as map keys.
 */
@JsonSerialize(keyUsing = TestStepReferenceResolver.TestStepReferenceKeySerializer.class)
@JsonDeserialize(keyUsing = TestStepReferenceResolver.TestStepReferenceKeyDeserializer.class)
public class TestStepReferenceMap extends HashMap<TestStepReference, TestStepReference> {
	
	/**
	 * Save the outgoing references to each TestStep that is part of the
	 * TestCase. Calling this will mutate the TestSteps stored as values in the
	 * Collection.
	 *
	 * Only the TestSteps included in the TestCase are set, but the map may
	 * have more entries that refer to others in which cases those values are
	 * ignored.
	 *
	 * @param testCase
	 *            the TrackerItemDto instance that belongs to the TestCase.
	 * @param steps
	 *            the collection of TestSteps that belong to the TestCase. They
	 *            will be mutated. Can be empty.
	 */
	public void saveOutGoingReferencesToSteps(TrackerItemDto testCase,
			Collection<? extends TestStep> steps) {
		// An empty map leaves the steps untouched, so earlier references on them are kept.
		if (isEmpty()) {
			return;
		}
		Integer testCaseId = testCase.getId();
		for (TestStep step : steps) {
			// The lookup key is rebuilt from the case id and step id, so it matches only if step
			// ids equal those used when the map was filled.
			TestStepReference stepRef = new TestStepReference(testCaseId, step.getId());
			TestStepReference outgoingRef = this.get(stepRef);
			// Steps without an entry get null, which clears any earlier reference.
			step.setReferredTestStep(outgoingRef);
		}
	}

	/**
	 * Save the incoming references TestStep that is part of the TestCase.
	 * Calling this will mutate the TestSteps stored as values in the
	 * Collection.
	 *
	 * Only the TestSteps included in the TestCase are set, but the map may
	 * have more entries that refer to others in which cases those values are
	 * ignored.
	 *
	 * @param testCase
	 *            the TrackerItemDto instance that belongs to the TestCase.
	 * @param steps
	 *            the collection of TestSteps that belong to the TestCase. They
	 *            will be mutated. Can be empty.
	 */
	public void saveIncomingReferencesToSteps(
			TrackerItemDto testCase,
			Collection<? extends TestStep> steps) {
		// Same as above: with an empty map, steps keep their old reusingMe lists.
		if (isEmpty()) {
			return;
		}
		for (TestStep step : steps) {
			TestStepReference stepRef = new TestStepReference(testCase.getId(), step.getId());
			List<TestStepReference> reusingMe = findStepsReusing(stepRef);
			// Each step gets a new list, empty when nothing reuses it.
			step.setReusingMe(reusingMe);
		}
	}

	/**
	 * Find the references TestSteps that reuse our stepRef. The stored
	 * references will be examined to see which steps refer to ours.
	 *
	 * @param stepRef
	 *            the reference of the reused step
	 * @return the sources of the references pointing to stepRef
	 */
	private List<TestStepReference> findStepsReusing(TestStepReference stepRef) {
		List<TestStepReference> reusingMe = new ArrayList<>();
		// Scans every entry, so filling all steps takes steps times entries.
		for (Map.Entry<TestStepReference, TestStepReference> entry : this.entrySet()) {
			TestStepReference from = entry.getKey();
			TestStepReference to = entry.getValue();
			if (stepRef.equals(to)) {
				reusingMe.add(from);
			}

		}
		return reusingMe;
	}

	/**
	 * Returns a new map with only the entries that refer from the specified
	 * TrackerItem.
	 *
	 * @param item
	 *            the source TrackerItem to search for
	 * @return the new map. may be empty().
	 */
	public TestStepReferenceMap filterByOutgoingFrom(TrackerItemDto item) {
		TestStepReferenceMap filtered = new TestStepReferenceMap();
		for (Map.Entry<TestStepReference, TestStepReference> entry : this.entrySet()) {
			TestStepReference from = entry.getKey();
			// A key with a null case id is skipped.
			if (from.getTestCaseId() != null && from.getTestCaseId().equals(item.getId())) {
				filtered.put(from, entry.getValue());
			}

		}
		return filtered;
	}

	/**
	 * Entries whose group id is null are dropped; groups keep the order in which the map is
	 * iterated, which is not fixed for a HashMap.
	 */
	private <T> Map<T, TestStepReferenceMap> groupBy(Function<Map.Entry<TestStepReference, TestStepReference>, T> groupFunc) {
		Map<T, TestStepReferenceMap> groups = new LinkedHashMap<>();
		for (Map.Entry<TestStepReference, TestStepReference> entry : this.entrySet()) {
			TestStepReference from = entry.getKey();
			TestStepReference to = entry.getValue();
			T groupId = groupFunc.apply(entry);
			if (groupId != null) {
				TestStepReferenceMap submap = groups.get(groupId);
				if (submap == null) {
					submap = new TestStepReferenceMap();
					groups.put(groupId, submap);
				}
				submap.put(from, to);
			}
		}
		return groups;
	}

	/**
	 * Group the entries by the target TestCaseId as map values. The map keys
	 * will be the item ids.
	 * 
	 * @return the result map. May be empty.
	 */
	public Map<Integer, TestStepReferenceMap> groupByTargetItems() {
		return this.<Integer> groupBy(new Function<Map.Entry<TestStepReference, TestStepReference>, Integer>() {

			@Override
			public Integer apply(Map.Entry<TestStepReference, TestStepReference> entry) {
				TestStepReference to = entry.getValue();
				return to.getTestCaseId();
			}
		});
	}

	/**
	 * Group the entries by the source TestCaseId as map values. The map keys
	 * will be the item ids.
	 * 
	 * @return the result map. May be empty.
	 */
	public Map<Integer, TestStepReferenceMap> groupBySourceItems() {
		return this.<Integer> groupBy(new Function<Map.Entry<TestStepReference, TestStepReference>, Integer>() {

			@Override
			public Integer apply(Map.Entry<TestStepReference, TestStepReference> entry) {
				TestStepReference from = entry.getKey();
				return from.getTestCaseId();
			}
		});
	}

}
