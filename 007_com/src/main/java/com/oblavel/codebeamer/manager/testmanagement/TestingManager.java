package com.oblavel.codebeamer.manager.testmanagement;

import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemReferencesCriterion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class TestingManager
{
	private static final Logger logger = Logger.getLogger(TestingManager.class);

	private static final String VERIFIES_FIELD_LABEL = "Verifies";

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	public TrackerItemDto reload(UserDto user, TrackerItemDto item, boolean latest)
	{
		TrackerItemDto reloaded = null;
		if (item != null)
		{
			if (latest)
			{
				reloaded = trackerItemManager.findById(user, item.getId());
			}
			else
			{
				final VersionReferenceDto<TrackerItemDto> ref = VersionReferenceDto.of(item);
				reloaded = EntityResolver.getInstance().resolve(user, ref);
			}

			if (logger.isDebugEnabled())
				logger.debug("Reloaded item:" + reloaded + " of " + item + " latest=" + latest);
		}
		return reloaded;
	}

	/**
	 * Finds the Test Cases (of {@link TrackerTypeDto#TESTCASE} tracker type) that are related
	 * to the {@link Collection} of {@link TrackerItemDto} given.
	 *
	 * Optionally only take referred items by tracker type into account.
	 *
	 * @param issues
	 *            the {@link Collection} of {@link TrackerItemDto}'s
	 * @param trackerTypes
	 *            optionally specify the source tracker types for this operation. If this
	 *            is specified, restricts testcases coming from tracker with this
	 *            tracker types
	 * @param trackers
	 *            optionally specify the source trackers for this operation. If this is
	 *            specified, restricts testcases coming from the specified trackers.
	 */
	public static Map<Integer, List<TrackerItemDto>> findReferringTestCasesForRequirements(final Collection<TrackerItemDto> issues, UserDto user, Collection<Integer> trackerTypes, final List<TrackerDto> trackers)
	{
		// When no types are given, the search is restricted to test case trackers.
		final Collection<Integer> sourceTrackerTypes = (trackerTypes == null) ? Collections.singletonList(TrackerTypeDto.TESTCASE.getId()) : trackerTypes;
		List<Integer> sourceTrackerIds = Collections.emptyList();

		// Tracker types and trackers are mutually exclusive filters.
		if (trackerTypes != null && trackers != null)
		{
			throw new IllegalArgumentException("Filtering referred issues by tracker type and tracker is not supported!");
		}

		if (trackers != null)
		{
			// This set is filled but not used beyond this block.
			final Set<TrackerTypeDto> actualTrackerTypes = new HashSet<TrackerTypeDto>();
			for (TrackerDto tracker : trackers)
			{
				actualTrackerTypes.add(tracker.getType());
			}
			sourceTrackerIds = PersistenceUtils.grabIds(trackers);
		}

		// fetch the referring items
		return findReferringTestCasesForRequirements(null, issues, user, sourceTrackerTypes, sourceTrackerIds);
	}

	/**
	 * Finds the referring tracker items for the issues given which are from a given
	 * tracker.
	 *
	 * Optionally only take referred items by tracker type into account.
	 *
	 * If the optional parameter <code>tracker</code> is specified, it will be used to limit
	 * the references from the tracker to the collection of {@link TrackerItemDto} specified.
	 *
	 * @param tracker
	 *            the tracker to limit the search to [optional field]
	 * @param issues
	 *            the {@link Collection} of {@link TrackerItemDto}'s
	 * @param trackerTypes
	 *            optionally specify the tracker types for this operation
	 * @param sourceTrackerIds
	 *            optionally specify the tracker IDs for this operation
	 */
	public static Map<Integer, List<TrackerItemDto>> findReferringTestCasesForRequirements(final TrackerDto tracker, final Collection<TrackerItemDto> issues, UserDto user, Collection<Integer> trackerTypes, final List<Integer> sourceTrackerIds)
	{
		if (issues == null || issues.isEmpty())
			return Collections.emptyMap();

		final List<Integer> issueIds = PersistenceUtils.grabIds(issues);
		Integer trackerId = null;

		// Get the tracker of the referred items
		if (tracker == null)
		{
			// All issues are assumed to share the first issue's tracker; only that tracker's
			// layout is consulted.
			trackerId = new ArrayList<>(issues).get(0).getTracker().getId();
		}
		else
		{
			trackerId = tracker.getId();
		}

		// Let's find the fields that they might be using for reference
		// Map<Label, Map<Tracker-ID, List<Field ID>>>
		final Map<String, Map<Integer, List<Integer>>> m = TrackerLayoutDaoImpl.getInstance().findReferencingFields(trackerId);
		// Only fields labelled "Verifies" are treated as references; null if no tracker uses such
		// a field.
		final Map<Integer, List<Integer>> refFieldsInTrackers = m.get(VERIFIES_FIELD_LABEL);

		final Criterion criterion;
		if (sourceTrackerIds != null && !sourceTrackerIds.isEmpty())
		{
			// Add the restriction that these references must come from one of these
			// trackers
			final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
			final TrackerLayoutDto trackerLayout = fieldHandler.getTrackerLayout(trackerId);
			// Field id 1 of the referred tracker's layout is used for the restriction.
			final TrackerLayoutLabelDto idField = fieldHandler.getTrackerField(trackerLayout, 1);

			// Joins the ids as a comma list, e.g. [3, 7] becomes "3,7".
			criterion = new TrackerItemFieldCriterion(idField, TrackerItemFieldCriterion.OPERATORS[6], StringUtils.join(sourceTrackerIds, ","));
		}
		else
		{
			criterion = null;
		}

		// The final -1 and null arguments are passed unchanged to the DAO; results are keyed by
		// requirement id.
		final Map<Integer, List<TrackerItemDto>> testCasesByRequirement = TrackerItemDaoImpl.getInstance().getReferringIssues(user, issueIds, (tracker != null) ? tracker.getId() : null, refFieldsInTrackers, trackerTypes, null, new Criteria(criterion), -1);
		return testCasesByRequirement;
	}

	/**
	 * Analyze the layout of the given tracker and return true if it has the test steps
	 * table field.
	 */
	public boolean supportsTestManagement(final UserDto user, final TrackerDto tracker)
	{
		if (tracker != null && tracker.isTestCase())
		{
			TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
			final BasicLayoutDto layout = fieldHandler.getBasicLayout(tracker.getId());
			// Null when the layout has no test steps table field, making this return false.
			final TrackerLayoutLabelDto field = Iterables.find(layout.getFields(), TestCase.TEST_STEPS_TABLE_FINDER, null);
			return (field != null);
		}

		return false;
	}

	/**
	 * Find the number of items in the selected requirement {@link TrackerDto} not covered
	 * by test cases
	 */
	public int findUncoveredRequirementCount(final UserDto user, final TrackerDto requirementTracker)
	{
		int result = 0;

		if (requirementTracker != null && requirementTracker.isRequirementLike())
		{
			final Criteria criteria = new Criteria();

			// Counts requirements that have no reference from a test case tracker item.
			criteria.add(new TrackerItemReferencesCriterion(false, (Map) null, Collections.singleton(TrackerTypeDto.TESTCASE.getId()), TrackerItemFlagsOption.LIST.get(0), 0));
			result = trackerItemDao.countByCriteria(user, Collections.singletonList(requirementTracker.getId()), criteria, null);
		}
		return result;
	}

	/**
	 * Find the number of items in the selected {@link TrackerDto} not scheduled to any version.
	 */
	public int findUnscheduledRequirementCount(final UserDto user, final TrackerDto requirementTracker)
	{
		int result = 0;
		// Filter by "no version"
		final Map<Integer, Collection<String>> filters = new HashMap<Integer, Collection<String>>();
		// The literal "NULL" filters for items with an empty version field.
		filters.put(TrackerItemFieldHandler.VERSION_LABEL_ID, Collections.singleton("NULL"));
		// Only the full list size is used; requirementTracker must not be null here.
		final PaginatedDtoList<TrackerItemDto> list = trackerItemManager.findByFilters(user, Collections.singleton(requirementTracker.getId()), filters, null, null, 0, 0);
		result = list.getFullListSize();
		return result;
	}
}
