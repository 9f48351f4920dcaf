package com.oblavel.codebeamer.manager;

import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemReferencesCriterion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("rawtypes")
public class TestingManager  {

	private static final String VERIFIES_FIELD_LABEL = "Verifies";

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	/**
	 * Returns requirement id to test cases whose Verifies field refers to it. Empty or null input
	 * returns an empty map without a database call.
	 */
	public static Map<Integer, List<TrackerItemDto>> findReferringTestCasesForRequirements(Collection<TrackerItemDto> issues, UserDto user) {
		if(issues == null || issues.isEmpty()) {
			return Collections.emptyMap();
		}

		List<Integer> issueIds = PersistenceUtils.grabIds(issues);

		// The first item's tracker stands for all of them, so the referencing fields are looked up
		// for that tracker only.
		TrackerDto sampleTracker = new ArrayList<TrackerItemDto>(issues).get(0).getTracker();
		Map<String,Map<Integer,List<Integer>>> m = TrackerLayoutDaoImpl.getInstance().findReferencingFields(sampleTracker.getId());
		//only look for Verifies
		Map<Integer, List<Integer>> refFieldsInTrackers = m.get(VERIFIES_FIELD_LABEL);

		Map<Integer, List<TrackerItemDto>> testCasesByRequirement = TrackerItemDaoImpl.getInstance().getReferringIssues(user,
				issueIds, refFieldsInTrackers,
		          Collections.singletonList(TrackerTypeDto.TESTCASE.getId()), null, null, -1);

		return testCasesByRequirement;
	}

	/**
	 * If the user has basic testing features, like being able to add Test Case Steps table.
	 *
	 * @param user User who asks an action
	 * @param tracker Tracker to query for Test Management support
	 * @return true if the tracker is a test case tracker with a Test Steps table field
	 */
	public boolean supportsTestManagement(UserDto user, TrackerDto tracker) {
		// Only test case trackers can support test management; the layout is not loaded otherwise.
		if (tracker == null || !tracker.isTestCase())
			return false;

		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		BasicLayoutDto layout = fieldHandler.getBasicLayout(tracker.getId());

		// Support means the basic layout holds a field matched by the test steps table finder.
		TrackerLayoutLabelDto field = Iterables.find(layout.getFields(), TestCase.TEST_STEPS_TABLE_FINDER, null);
		return field != null;
	}

	/**
	 * Returns Number of requirement tracker items that are not covered by any test cases.
	 *
	 * @param user User who requests the result
	 * @param requirementTracker Requirement tracker
	 * @return Number of requirements not covered by any test case
	 */
	public int findUncoveredRequirementCount(UserDto user, TrackerDto requirementTracker) {
		int result = 0;

		// Non requirement trackers and null always give 0 without a query.
		if (requirementTracker != null && TrackerTypeDto.REQUIREMENT.isInstance(requirementTracker)) {
			Criteria criteria = new Criteria();
			// Criterion for items with no reference from any test case tracker.
			criteria.add(new TrackerItemReferencesCriterion(false, (Map<Integer, List<Integer>>) null, Collections.singleton(TrackerTypeDto.TESTCASE.getId()), TrackerItemFlagsOption.LIST.get(0), 0));

			result = trackerItemDao.countByCriteria(user, Collections.singletonList(requirementTracker.getId()), criteria, null);
		}

		return result;
	}

	/**
	 * Returns Number of requirements that have no planned release assigned.
	 *
	 * @param user User who requests the result
	 * @param requirementTracker Requirement tracker
	 * @return Number of requirements not yet planned to any release
	 */
	public int findUnscheduledRequirementCount(UserDto user, TrackerDto requirementTracker) {
		@SuppressWarnings("unchecked")
		Map<Integer, Collection<String>> filters = new HashMap<Integer, Collection<String>>();
		// The "NULL" value filters for items whose version field is empty.
		filters.put(TrackerItemFieldHandler.VERSION_LABEL_ID, Collections.singleton("NULL"));

		// Page arguments of 0 are passed on; only the full list size is read from the result, not
		// the items.
		PaginatedDtoList<TrackerItemDto> list = trackerItemManager.findByFilters(user,
				Collections.singleton(requirementTracker.getId()),
				filters,
				null,
				null,
				0,
				0);
		return list.getFullListSize();
	}

}
