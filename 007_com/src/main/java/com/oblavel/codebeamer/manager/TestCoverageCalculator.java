/*
 * Computes test coverage summaries for requirement trackers, releases, and trackers of test sets
 * or test cases, and finds the test run trackers linked to test items. Each coverage entry point
 * selects candidate items, narrows them with filterItems, and finds the linked test cases and
 * their recent runs. It can then filter by test stability, and it walks a tracker outline with
 * TestCoverageCalculatorVisitor to fill a map from item id to TestCoverageItem. Run lists are
 * fetched with a limit of LAST_RUNS_FOR_STATS per item and then cut to the form's recent-run
 * count; the uncut lists are kept for stability checks and statistics. The results are packed into
 * a TestCoverage or TestSetCoverage object.
 */
package com.oblavel.codebeamer.manager;

import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.oblavel.codebeamer.controller.support.PlannerSupport;
import com.oblavel.codebeamer.controller.testmanagement.coverage.CoverageForm;
import com.oblavel.codebeamer.controller.testmanagement.coverage.ReleaseCoverageForm;
import com.oblavel.codebeamer.controller.testmanagement.coverage.TrackerCoverageForm;
import com.oblavel.codebeamer.controller.testmanagement.coverage.filters.TestCaseByTypeFilter;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestRunCriteriaBuilder;
import com.oblavel.codebeamer.manager.testmanagement.TestSet;
import com.oblavel.codebeamer.manager.testmanagement.coverage.AbstractTestCoverage;
import com.oblavel.codebeamer.manager.testmanagement.coverage.CoverageUtils;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverage;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestSetCoverage;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.DirectoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.controller.VersionsViewModel;
import com.oblavel.codebeamer.utils.FancyDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class TestCoverageCalculator {

	/**
	 * Status meaning label that filterItems matches against items whose flags are zero; it is also
	 * the first entry of SUPPORTED_STATUS_MEANINGS.
	 */
	private static final String UNSET = "Unset";
	/**
	 * Marker configuration id: when the form's configuration ids contain it,
	 * buildTestCaseToTestRunMap adds a bare NamedDto with this id to the configuration filter sent
	 * to the run queries.
	 */
	private static final Integer NO_CONFIGURATION = -2;
	/**
	 * Limit on runs fetched per item by buildTestCaseToTestRunMap and findAllTestCaseRunsForItems;
	 * the form's recent-run count later shortens these lists further.
	 */
	private static final Integer LAST_RUNS_FOR_STATS = 10;

	private static final Logger log = Logger.getLogger(TestCoverageCalculator.class);

	/**
	 * Eagerly created shared instance returned by getInstance; the constructor is protected, so
	 * subclasses can still be instantiated.
	 */
	private static TestCoverageCalculator instance = new TestCoverageCalculator();

	/**
	 * Meanings that filterItems accepts from the requested statuses: Unset plus the names of three
	 * item flags. Any other status string is only compared as a "trackerId-statusId" key.
	 */
	public static List<String> SUPPORTED_STATUS_MEANINGS = Arrays.asList(UNSET, TrackerItemDto.Flag.InProgress.name(),
			TrackerItemDto.Flag.Resolved.name(), TrackerItemDto.Flag.Closed.name());

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TestRunManager testRunManager;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerViewDao trackerViewDao;

	@Autowired
	private UserManager userManager;

	@Autowired
	private PlannerSupport plannerSupport;

	@Autowired
	private TrackerViewManager trackerViewManager;

	protected TestCoverageCalculator() {
	}

	public static TestCoverageCalculator getInstance() {
		return instance;
	}

	/**
	 * Calculate requirement coverage for a tracker.
	 */
	public TestCoverage getTestCoverageForTracker(UserDto user, TrackerCoverageForm coverageForm) {
		log.info(String.format("Calculating coverage for tracker #%d", coverageForm.getTracker_id()));

		// A branch id, when present, replaces the tracker id, so the items of the branch are
		// queried instead of those of the tracker.
		Integer branchOrTrackerId = coverageForm.getBranchId() == null ? coverageForm.getTracker_id()
				: coverageForm.getBranchId();

		// Here the view serves only as an extra in-memory filter in filterItems; the item query
		// itself ignores it.
		TrackerViewDto view = null;
		if (coverageForm.getViewId() != null) {
			view = trackerViewDao.findById(user, coverageForm.getViewId());
		}

		// Only the tracker restriction goes into the query. Release and status filtering happen
		// afterwards in filterItems, so the unfiltered list stays available for buildCoverage.
		Criteria criteria = createCriteria(Collections.singletonList(branchOrTrackerId), null, null);

		List<TrackerItemDto> requirements = findItems(user, criteria);

		// Both lists go to buildCoverage. The full list decides which trackers and referring items
		// are considered, and the filtered list decides which requirements are reported.
		List<TrackerItemDto> filteredRequirements = filterItems(coverageForm.getRequirementReleases(), coverageForm.getRequirementStatuses(),
				view, requirements);

		// This builder supplies the item hierarchy that the visitor walks, so parent items can add
		// up the coverage of their children.
		CoverageOutlineBuilder outlineBuilder = new TrackerCoverageOutlineBuilder(trackerItemDao);

		return buildCoverage(user, coverageForm, requirements, filteredRequirements, outlineBuilder);
	}

	/**
	 * Release coverage: collects the items that reference the release or its planner versions,
	 * restricted by the form's trackers and requirement releases, and reports them through an
	 * outline built from the filtered items.
	 */
	public TestCoverage getTestCoverageForRelease(UserDto user, ReleaseCoverageForm coverageForm) {
		Integer releaseId = coverageForm.getReleaseId();
		TrackerItemDto release = trackerItemManager.findById(user, releaseId);
		List<TrackerItemDto> releasesToShow = findReleasesToShow(user, release);

		// Restricts the query by the form's filter trackers and requirement releases; the status
		// argument stays null, so status filtering is left to filterItems.
		Criteria criteria = createCriteria(coverageForm.getFilterTrackerIds(), coverageForm.getRequirementReleases(), null);
		Set<TrackerItemDto> issuesInRelease = getIssuesInReleases(user, releasesToShow, criteria);
		List<TrackerItemDto> issueList = new ArrayList<>(issuesInRelease);

		// Passing the ids of releasesToShow as the version filter keeps only items whose versions
		// include one of those releases, on top of the requested statuses.
		List<TrackerItemDto> filteredIssues = filterItems(
				PersistenceUtils.grabIds(releasesToShow),
				coverageForm.getRequirementStatuses(), null, issuesInRelease);

        // This outline builder receives the filtered issues directly, whereas the tracker path
        // lets the builder read the tracker structure through the DAO.
        CoverageOutlineBuilder outlineBuilder = new FlatCoverageOutlineBuilder(filteredIssues);

        return buildCoverage(user, coverageForm, issueList, filteredIssues, outlineBuilder);
    }

    /**
     * Computes coverage for a tracker whose items are test sets or test cases. For a test set
     * tracker, each set is covered by the test cases it references, and referenced sets are
     * expanded into their test cases. For a test case tracker, each test case is covered by its
     * own quick runs. hideUncovered drops items that have no coverage, and on test case trackers
     * it also decides whether test cases with runs are fed into the coverage map.
     */
    public AbstractTestCoverage getTestCoverageForTestSetTracker(UserDto user, TrackerCoverageForm form, boolean hideUncovered) {

    	Integer trackerId = form.getTracker_id();

    	TrackerDto testSetTracker = trackerManager.findById(user, trackerId);

    	TrackerTypeDto type = testSetTracker.getType();
    	// When the form names a view, findItems uses the view query instead of the criteria.
    	// Releases and statuses are passed as null, so status filtering happens in filterItems
    	// below.
    	List<TrackerItemDto> testSets = findItems(user, form, Collections.singletonList(testSetTracker.getId()), null, null);
    	List<TrackerItemDto> filteredIssues = filterItems(null, form.getRequirementStatuses(), null, testSets);
    	List<Integer> filteredIssuesIds = PersistenceUtils.grabIds(filteredIssues);

        CoverageOutlineBuilder outlineBuilder = null;

        // A chosen view (any id other than -1) means the item list does not follow the tracker
        // tree, so a flat outline built from the filtered items is used.
        if(form.getViewId() != null && !form.getViewId().equals(-1)){
        	outlineBuilder = new FlatCoverageOutlineBuilder(filteredIssues);
        }
        else{
        	outlineBuilder = new TrackerCoverageOutlineBuilder(trackerItemDao);
        }

        Multimap<Integer, TrackerItemDto> testCasesByTestSet= LinkedHashMultimap.create();

        if(type.equals(TrackerTypeDto.TESTSET)) {
        	// Preloads the filtered items into the per-user entity cache in one call, before the
        	// reference lookup reads them.
        	EntityCache entityCache = EntityCache.getInstance(user);
        	entityCache.load(EntityCache.TRACKER_ITEM_TYPE, PersistenceUtils.grabIds(filteredIssues));

        	// Maps each test set id to the test cases and test sets it references through its test
        	// case field; referenced sets are expanded later, in the test set branch.
        	Map<Integer, List<TrackerItemDto>> referencedTestCasesByTestSet = getReferencedTestCasesOrTestSetsForItems(user, trackerId, filteredIssuesIds);
       	 	for (Map.Entry<Integer, List<TrackerItemDto>> entry : referencedTestCasesByTestSet.entrySet()) {
       	 		testCasesByTestSet.putAll(entry.getKey(), entry.getValue());
       	 	}
       	}

        testCasesByTestSet = filterTestCasesByType(user, testCasesByTestSet, form.getTestCaseTypes());

   	 	Set<Integer> testSetIds = PersistenceUtils.grabIdSet(filteredIssues);
        Map<Integer, List<TestRun>>  testSetToTestRunMap = null;

        Map<Integer, List<TestRun>> nestedTestCaseRunsForTestCasesMap = new HashMap<>();
        // Runs keyed by item id. For a test set tracker the query asks for set runs (type
        // TESTSET); otherwise the type is null. The call also fills
        // nestedTestCaseRunsForTestCasesMap as a side effect, and it applies no assignee filter
        // (false).
        Map<Integer, List<TestRun>> allTestRunMap = buildTestCaseToTestRunMap(user, form, testSetIds, type == TrackerTypeDto.TESTSET ? type : null, false, nestedTestCaseRunsForTestCasesMap);

        if (type == TrackerTypeDto.TESTCASE) {

        	// For test case trackers the runs are fetched again, typed as TESTCASE. Only runs that
        	// belong to no test set (quick runs) are kept, and ids left with no quick run are
        	// removed from the map.
        	testSetToTestRunMap = buildTestCaseToTestRunMap(user, form, testSetIds, type, false, null);
        	Map<Integer, List<TestRun>> testCaseToQuickRunMap = new HashMap<>();
    		/* keep only the quick runs */
        	for (Map.Entry<Integer, List<TestRun>> entry : testSetToTestRunMap.entrySet()) {

				testCaseToQuickRunMap.put(entry.getKey(), new ArrayList<TestRun>());

        		for (TestRun run : entry.getValue()) {
        			if (run !=null && run.getTestSet() == null) {
        					testCaseToQuickRunMap.get(entry.getKey()).add(run);
        			}
				}

        		if (testCaseToQuickRunMap.get(entry.getKey()).isEmpty()) {
					testCaseToQuickRunMap.remove(entry.getKey());
				}
			}
        	testSetToTestRunMap = testCaseToQuickRunMap;
        } else {
        	// For test set trackers the same map object is reused, so later in-place changes to
        	// its lists also show through allTestRunMap.
        	testSetToTestRunMap = allTestRunMap;
        }

        // Outline of this single tracker; every buildTestCoverageMap call below walks it again.
        Map<TrackerDto, Directory> trackerOutlines = outlineBuilder.getOutlines(Collections.singletonList(testSetTracker));
        // The raw cast lets the loaded users be treated as NamedDto elements, so
        // CollectionUtils.containsAny can compare them with assignedTo lists.
        List<NamedDto> users = form.getAssigneeIds() == null ? null : (List<NamedDto>) (List) userManager.findById(user, form.getAssigneeIds());
        // For each test set: its test case runs grouped by test case, already restricted to the
        // chosen assignees.
        Map<Integer, Map<Integer, List<TestRun>>> testSetToTestCaseRunMap = computeTestSetToTestCaseRunMap(user, testSetToTestRunMap, users);
        // Nested runs regrouped as test set id, then test case id, then runs, using the test set
        // each run reports as its own.
        Map<Integer, Map<Integer, List<TestRun>>> nestedTestSetToTestCaseRunMap = computeNestedTestSetToTestCaseRunMap(nestedTestCaseRunsForTestCasesMap);

        List<TestRun> allNestedRuns = new ArrayList<TestRun>();
        for (List<TestRun> testRuns : nestedTestCaseRunsForTestCasesMap.values()) {
        	if (testRuns != null) {
				allNestedRuns.addAll(testRuns);
			}
		}

        /* Keep only the runs assigned to the selected users */
        if (CollectionUtils.isNotEmpty(users)) {
			// Removes set runs whose delegate is unassigned or assigned to none of the chosen
			// users. The lists are changed in place, so the unlimited history kept below in
			// last10ResultsByTestSet loses these runs too.
			for (List<TestRun> runsForTestSet : testSetToTestRunMap.values()) {
        		Iterator<TestRun> iterator = runsForTestSet.iterator();
        		while (iterator.hasNext()) {
					TestRun testRun = iterator.next();
					TrackerItemDto delegate = testRun.getDelegate();
					if (CollectionUtils.isEmpty(delegate.getAssignedTo()) || !CollectionUtils.containsAny(users, delegate.getAssignedTo())) {
						iterator.remove();
					}
				}
			}
		}


        // Holds the run lists before limiting: fetched with a limit of LAST_RUNS_FOR_STATS and
        // used for stability checks and statistics. testSetToTestRunMap itself is then cut to the
        // form's recent-run count.
        Map<Integer, List<TestRun>> last10ResultsByTestSet = testSetToTestRunMap;
        testSetToTestRunMap = limitTestCaseToTestCaseRunMap(testSetToTestRunMap, form);
        Map<Integer, TestCoverageItem> testCoverageMap = new HashMap<>();
        Map<Integer, TrackerItemDto> testSetIdentityMap = PersistenceUtils.createLookupMap(filteredIssues);
        // A shallow copy made before the test set loop replaces entries of testSetToTestCaseRunMap
        // with limited maps, so this copy keeps the unlimited per-test-case runs.
        Map<Integer, Map<Integer, List<TestRun>>> last10ResultsByTestSetAndTestCase = new HashMap<>(testSetToTestCaseRunMap);

        // In this branch each test case acts as its own requirement: it is mapped to itself, and
        // the visitor counts the combined result of its own limited runs. Entries are added only
        // when hideUncovered is set and the test case has runs in allTestRunMap. Otherwise the
        // multimap stays empty and every visited item gets a total of zero.
        if (type.equals(TrackerTypeDto.TESTCASE)) {
        	Multimap<Integer, TrackerItemDto> testCaseRunsByTestCase= LinkedHashMultimap.create();

        	for (TrackerItemDto testSet : testSetIdentityMap.values()) {
				if (hideUncovered && CollectionUtils.isNotEmpty(allTestRunMap.get(testSet.getId()))) {
					testCaseRunsByTestCase.put(testSet.getId(),testSet);
				}
			}

        	// Stability is judged on the unlimited run lists. When a stability filter is active,
        	// filteredIssues then drops the test cases left without a match.
        	testCaseRunsByTestCase = filterByStability(testCaseRunsByTestCase, last10ResultsByTestSet, form);
        	keepOnlyItemsWithMatchingStability(form, filteredIssues, testCaseRunsByTestCase);

    		Map<Integer, TestCoverageItem> coverageMap = buildTestCoverageMap(testCaseRunsByTestCase, testSetToTestRunMap,
    				testSetIdentityMap, trackerOutlines, form.getFilterRequirementsByCoverage(), form.isCombineWithOr());
    		testCoverageMap.putAll(coverageMap);


        } else if (type.equals(TrackerTypeDto.TESTSET)) {

        	Multimap<Integer, TrackerItemDto> originalTestCasesByTestSet = testCasesByTestSet;
        	// With a stability filter, the result multimap starts empty and is refilled below,
        	// test set by test set, with only the matching references. Without one, the
        	// type-filtered multimap is updated in place.
        	testCasesByTestSet = isFilteredByStability(form) ? LinkedHashMultimap.<Integer, TrackerItemDto>create() : testCasesByTestSet;

        	// Replacing the value of an existing key during this loop is allowed: HashMap.put on a
        	// key that is already present is not a structural change, so the iteration is not
        	// disturbed.
        	for(Map.Entry<Integer, Map<Integer, List<TestRun>>> entry : testSetToTestCaseRunMap.entrySet()) {
        		Map<Integer, List<TestRun>> testCaseToTestRunMap = entry.getValue();
        		// Cuts each test case's run list to the form's recent-run count before this set's
        		// coverage is computed.
        		Map<Integer, List<TestRun>> testCaseToTestCaseRunMap = limitTestCaseToTestCaseRunMap(testCaseToTestRunMap, form);
        		testSetToTestCaseRunMap.put(entry.getKey(), testCaseToTestCaseRunMap);


        		Multimap<Integer, TrackerItemDto> testCasesByCurrentTestSet = LinkedHashMultimap.create();

        		/* Collect the referenced test cases, expanding referenced test sets to their test cases */
        		for (TrackerItemDto item : originalTestCasesByTestSet.get(entry.getKey())) {

					// Referenced test cases are used directly; a referenced test set contributes
					// the test cases its TestSet wrapper returns.
					if (item.isA(TrackerTypeDto.TESTCASE)) {
						testCasesByCurrentTestSet.put(entry.getKey(), item);
					} else if (item.isA(TrackerTypeDto.TESTSET)) {
						TestSet set = new TestSet(item, user, applicationContext);
						testCasesByCurrentTestSet.putAll(entry.getKey(), set.getTestCases());
					}
				}

        		// The visitor walks the whole outline, but only this set's entry is kept, because
        		// the multimap holds this set's test cases alone.
        		Map<Integer, TestCoverageItem> coverageMap = buildTestCoverageMap(testCasesByCurrentTestSet,
        				testCaseToTestCaseRunMap, testSetIdentityMap, trackerOutlines, form.getFilterRequirementsByCoverage(),
        				form.isCombineWithOr());
        		testCoverageMap.put(entry.getKey(), coverageMap.get(entry.getKey()));

        		// The stability filter works on the unexpanded references and the unlimited runs,
        		// and its result replaces this set's entry in testCasesByTestSet.
        		testCasesByCurrentTestSet = LinkedHashMultimap.create();
        		testCasesByCurrentTestSet.putAll(entry.getKey(), originalTestCasesByTestSet.get(entry.getKey()));
        		testCasesByCurrentTestSet = filterByStability(testCasesByCurrentTestSet, testCaseToTestRunMap, form);
        		testCasesByTestSet.removeAll(entry.getKey());
        		testCasesByTestSet.putAll(entry.getKey(), testCasesByCurrentTestSet.get(entry.getKey()));

        	}

        	// Nested runs are limited the same way and then regrouped by the test set each nested
        	// run belongs to.
        	nestedTestCaseRunsForTestCasesMap =  limitTestCaseToTestCaseRunMap(nestedTestCaseRunsForTestCasesMap, form);
            nestedTestSetToTestCaseRunMap = computeNestedTestSetToTestCaseRunMap(nestedTestCaseRunsForTestCasesMap);

            for(Map.Entry<Integer, Map<Integer, List<TestRun>>> entry : testSetToTestCaseRunMap.entrySet()) {

            	Map<Integer, List<TestRun>> nestedTestCaseRunsBySet = nestedTestSetToTestCaseRunMap.get(entry.getKey());

            	// Only test sets that have nested runs get their counts adjusted below.
            	if (nestedTestCaseRunsBySet != null) {

					Multimap<Integer, TrackerItemDto> nestedTestCasesByCurrentTestSet = LinkedHashMultimap.create();

					// Collects the test cases of each nested run under the test case id key of the
					// nested map.
					for (Integer id : nestedTestCaseRunsBySet.keySet()) {
						List<TestRun> list = nestedTestCaseRunsBySet.get(id);
						for (TestRun run : list) {
							nestedTestCasesByCurrentTestSet.putAll(id, run.getTestCases());
						}
					}

					Map<Integer, List<TestRun>> nestedTestCaseRunsByTestCases = new HashMap<>();

					// Groups this set's limited nested runs by their first test case only; a run
					// whose test case list is empty throws IndexOutOfBoundsException here.
					for (TestRun run : Iterables.concat(nestedTestCaseRunsBySet.values())) {
						Integer testCaseId = run.getTestCases().get(0).getId();
						List<TestRun> runsOfTestCase = nestedTestCaseRunsByTestCases.get(testCaseId) == null ? new ArrayList<TestRun>() : nestedTestCaseRunsByTestCases.get(testCaseId);
						runsOfTestCase.add(run);
						nestedTestCaseRunsByTestCases.put(testCaseId, runsOfTestCase);
					}

		        	// Coverage computed from nested runs alone, keyed by the same ids as
		        	// testCoverageMap.
		        	Map<Integer, TestCoverageItem> nestedCoverageMap = buildTestCoverageMap(nestedTestCasesByCurrentTestSet, nestedTestCaseRunsByTestCases,
							testSetIdentityMap, trackerOutlines, form.getFilterRequirementsByCoverage(), form.isCombineWithOr());

					for (Integer testSetId : nestedCoverageMap.keySet()) {

						// Nested results are subtracted from this set's counts while the total
						// stays the same. For example, 3 failed with 1 failed nested run leaves 2.
						// Only ids already present in testCoverageMap are adjusted.
						if (testCoverageMap.containsKey(testSetId)) {
							TestCoverageItem original = testCoverageMap.get(testSetId);
							TestCoverageItem nested = nestedCoverageMap.get(testSetId);
							TestCoverageItem substract =
									new TestCoverageItem(original.getTotal(), original.getFailed() - nested.getFailed(),
											original.getBlocked() - nested.getBlocked(),
                                            original.getPassed() - nested.getPassed(),
                                            original.getPartlyPassed() - nested.getPartlyPassed());

							testCoverageMap.put(testSetId, substract);
						}
					}
				}
            }

            // With a stability filter, drops the test sets whose entry in testCasesByTestSet ended
            // up empty.
            keepOnlyItemsWithMatchingStability(form, filteredIssues, testCasesByTestSet);
        }

        // Removes sets that have no coverage entry or whose status is NotCovered.
        if (hideUncovered) {
        	 filteredIssues = removeUncovered(filteredIssues, testCoverageMap);
        }

        // Applies the form's coverage status option and hideIncomplete flag to the remaining sets.
        filteredIssues = filterByCoverageStatus(form, filteredIssues, testCoverageMap, form.isHideIncomplete());

        // Ids are recomputed after filtering, so only the surviving sets get roll-up coverage.
        testSetIds = PersistenceUtils.grabIdSet(filteredIssues);

    	// Roll-up coverage for parents without an entry of their own is skipped when a stability
    	// filter is active.
    	if (!isFilteredByStability(form)) {
        	for (Integer testSetId : testSetIds) {
    			computeRecursiveCoverageForItem(testSetId, testCoverageMap, testSetIdentityMap, filteredIssues);
    		}
    	}

        TestSetCoverage coverage =
				new TestSetCoverage(trackerOutlines, testSetIdentityMap, testCoverageMap, testCasesByTestSet, filteredIssues,
					testSetToTestCaseRunMap, nestedTestSetToTestCaseRunMap, testSetToTestRunMap,
					last10ResultsByTestSetAndTestCase, last10ResultsByTestSet);

        return coverage;
    }

    /**
     * Hands type filtering of each item's test cases to TestCaseByTypeFilter; the caller replaces
     * its multimap with the returned one.
     */
    private Multimap<Integer, TrackerItemDto> filterTestCasesByType(UserDto user,
			Multimap<Integer, TrackerItemDto> testCases, List<String> testCaseTypes) {
    	TestCaseByTypeFilter testCaseFilter = new TestCaseByTypeFilter(user, testCases, testCaseTypes);
    	return testCaseFilter.filter();
	}

	/**
	 * Regroups nested runs from "test case id to runs" into "test set id to test case id to runs",
	 * taking the set from each run's getTestSet(). Runs without a set are dropped. For example,
	 * run R of test case 7 in set 3 ends up in result[3][7].
	 */
	private Map<Integer, Map<Integer, List<TestRun>>> computeNestedTestSetToTestCaseRunMap(
			Map<Integer, List<TestRun>> nestedTestCaseRunsForTestCasesMap) {
        Map<Integer, Map<Integer, List<TestRun>>> nestedTestSetToTestCaseRunMap = new HashMap<>();

        for (Map.Entry<Integer, List<TestRun>> entry : nestedTestCaseRunsForTestCasesMap.entrySet()) {
			for (TestRun run : entry.getValue()) {
				TrackerItemDto set = run.getTestSet();

				if (set != null) {

					Map<Integer, List<TestRun>> testCaseRunsForSet = nestedTestSetToTestCaseRunMap.get(set.getId());

					if (testCaseRunsForSet  == null) {

						testCaseRunsForSet = new HashMap<>();
						nestedTestSetToTestCaseRunMap.put(set.getId(), testCaseRunsForSet);
					}

					List<TestRun> testRunsForNestedSet = testCaseRunsForSet.get(entry.getKey());

					if (testRunsForNestedSet == null) {

						testRunsForNestedSet = new ArrayList<>();

						testCaseRunsForSet.put(entry.getKey(), testRunsForNestedSet);
					}

					testRunsForNestedSet.add(run);

				}
			}
			
		}

		return nestedTestSetToTestCaseRunMap;

	}

	/**
	 * Fills in coverage for a test set that has no entry yet. It adds up its children's
	 * TestCoverageItems, computing any missing child entries first by recursion. A child takes
	 * part if it is in filteredIssues or has a visible descendant. An entry is written only when
	 * the item's children list is not null, and sets that already have an entry are left
	 * untouched.
	 */
	private void computeRecursiveCoverageForItem(Integer testSetId, Map<Integer, TestCoverageItem> testCoverageMap, Map<Integer, TrackerItemDto> testSetIdentityMap, List<TrackerItemDto> filteredIssues) {
    	if (!testCoverageMap.containsKey(testSetId)) {
			TrackerItemDto testSet = testSetIdentityMap.get(testSetId);

			if (testSet != null) {

				TestCoverageItem testSetCoverage = new TestCoverageItem(0, 0, 0, 0, 0);

				if (testSet.getChildren() != null) {
					for (TrackerItemDto child : testSet.getChildren()) {
						// The recursion also enters hidden children that have a visible
						// descendant, so coverage can flow up through a hidden level.
						if (filteredIssues.contains(child) || !hasOnlyHiddenChildren(child, filteredIssues)) {
							computeRecursiveCoverageForItem(child.getId(), testCoverageMap, testSetIdentityMap, filteredIssues);
							if (testCoverageMap.containsKey(child.getId())) {
								testSetCoverage.add(testCoverageMap.get(child.getId()));
							}
						}
					}

					// Written even when no child contributed, so a set whose children are all
					// hidden gets an all-zero entry.
					testCoverageMap.put(testSetId, testSetCoverage);
				}

			}
		}
	}
    /**
     * Returns false if the item has any of the children visible according to the applied filters
     */
	private boolean hasOnlyHiddenChildren(TrackerItemDto item, List<TrackerItemDto> filteredIssues) {
		// Null children means nothing visible below; an empty list also ends in true through the
		// loop's default.
		if (item.getChildren() == null) {
			return true;
		}

		boolean hasOnlyHidden = true;
		for (TrackerItemDto child : item.getChildren()) {
			// The first visible child ends the search at once; otherwise the whole subtree is
			// scanned.
			if (filteredIssues.contains(child)) {
				return false;
			} else {
				hasOnlyHidden = hasOnlyHidden && hasOnlyHiddenChildren(child, filteredIssues);
			}
		}
		return hasOnlyHidden;
	}

	/**
     * Filters out the uncovered test sets
     */
	private List<TrackerItemDto> removeUncovered(List<TrackerItemDto> filteredIssues,
			final Map<Integer, TestCoverageItem> testCoverageMap) {
		// Keeps only items that have a coverage entry whose status is not NotCovered; items
		// missing from the map are dropped. A new list is returned and the caller's list is not
		// changed.
		filteredIssues = new ArrayList<TrackerItemDto>(Collections2.filter(filteredIssues, new Predicate<TrackerItemDto>() {
			@Override
			public boolean apply(TrackerItemDto input) {
				TestCoverageItem itemCoverage = testCoverageMap.get(input.getId());
				if (itemCoverage != null && itemCoverage.getCoverageStatus() != TestCoverageItem.CoverageStatus.NotCovered) {
					return true;
				}

				return false;
			}
		}));
		return filteredIssues;
	}

	/**
	 * Reads the status layout of the given tracker and takes the field with that name. It then
	 * asks the DAO which test case and test set items each referring item references through that
	 * field, keyed by referring item id. It is used for test sets and, in
	 * computeTestSetToTestCaseRunMap, for test case runs.
	 */
	private Map<Integer, List<TrackerItemDto>> getReferencedTestCasesOrTestSetsForItems(UserDto user,
			Integer trackerId, List<Integer> referencingItems) {
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		TrackerLayoutDto layout = fieldHandler.getStatusLayout(trackerId, null);
		TrackerLayoutLabelDto testCasesField = layout.getFieldByName("tableColumn[0,0]");
		Map<Integer, List<TrackerItemDto>> referencedTestCasesByTestSet = trackerItemDao.getReferencedItemsPerReferrer(user, referencingItems, Collections.singletonList(testCasesField),
				Arrays.asList(TrackerTypeDto.TESTCASE, TrackerTypeDto.TESTSET), null, null, -1);
		return referencedTestCasesByTestSet;


	}

	/**
	 * For a test set tracker, returns that tracker's coverage directly. Otherwise it computes
	 * coverage for each test tracker referenced by this tracker, limited to the form's filter
	 * trackers when any are given, and merges the results with add. Each calculation gets a cloned
	 * form and hideUncovered set. Returns null when no tracker is left to compute.
	 */
	public AbstractTestCoverage getTestCoverageForTestRunTracker(TrackerCoverageForm form, UserDto user) throws CloneNotSupportedException {

		TrackerDto tracker = trackerManager.findById(user, form.getTracker_id());

		AbstractTestCoverage coverage = null;

		if (tracker.getType().equals(TrackerTypeDto.TESTSET)) {
			coverage = getTestCoverageForTestSetTracker(user, form, false);
		}
		else {
			Collection<TrackerDto> testSetTrackers = getReferencedTestTrackers(user, tracker);
			for (TrackerDto testSetTracker : testSetTrackers) {

				if (CollectionUtils.isNotEmpty(form.getFilterTrackerIds()) && !form.getFilterTrackerIds().contains(testSetTracker.getId())) {
					continue;
				}
				// The tracker id is switched on the clone, so the caller's form keeps its own
				// tracker id.
				TrackerCoverageForm cloneForm = form.clone();
				cloneForm.setTracker_id(testSetTracker.getId());

				AbstractTestCoverage testSetCoverage = getTestCoverageForTestSetTracker(user, cloneForm, true);

				if (coverage == null) {
					// The first result becomes the accumulator, so later results are added into
					// that same object.
					coverage = testSetCoverage;
				}
				else {
					coverage.add(testSetCoverage);
				}
			}
		}

		return coverage;
	}

	/**
	 * Collects the trackers referenced by the given tracker's subject field and by its field named
	 * "tableColumn[0,0]". The LinkedHashSet puts the subject-field trackers first and drops
	 * duplicates.
	 */
	public Collection<TrackerDto> getReferencedTestTrackers(UserDto user, TrackerDto testRunTracker) {

		Collection<TrackerDto> result = new LinkedHashSet<TrackerDto>();

		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		BasicLayoutDto layout = fieldHandler.getBasicLayout(testRunTracker.getId());
		TrackerLayoutLabelDto testSetField = layout.getField(TrackerItemFieldHandler.SUBJECT_LABEL_ID);

		Collection<TrackerDto> testSetTrackers = trackerManager.getOutgoingReferencedTrackers(user, testSetField);

		result.addAll(testSetTrackers);

		TrackerLayoutLabelDto testCasesField = layout.getFieldByName("tableColumn[0,0]");

		Collection<TrackerDto> testCaseTrackers = trackerManager.getOutgoingReferencedTrackers(user, testCasesField);

		result.addAll(testCaseTrackers);

		return result;

	}

	/**
	 * Builds "test set id to test case id to test case runs" from the test set runs. It loads the
	 * child items of every set run through the entity cache and finds which test case each child
	 * run references. Each child is wrapped in a TestRun keyed by the first referenced test case.
	 * Every test set key of the input gets a map, possibly empty. When users is non-empty,
	 * children assigned to none of them are skipped.
	 */
	private Map<Integer, Map<Integer, List<TestRun>>> computeTestSetToTestCaseRunMap(UserDto user,
			Map<Integer, List<TestRun>> testSetToTestRunMap, List<NamedDto> users) {

		/* relation <test set id, <test case id, test case runs>> */
		Map<Integer, Map<Integer, List<TestRun>>> testCaseRunsForTestSet = new HashMap<>();

		List<TrackerItemDto> testSetRunDelegates = new ArrayList<TrackerItemDto>();

		List<TrackerItemDto> testSetRunChildren = new ArrayList<TrackerItemDto>();

		for (Map.Entry<Integer, List<TestRun>> entry : testSetToTestRunMap.entrySet()) {
	 	   List<TestRun> lastTestSetRuns = entry.getValue();
			for (TestRun lastTestSetRun : lastTestSetRuns) {
				testSetRunDelegates.add(lastTestSetRun.getDelegate());
				if (lastTestSetRun.getDelegate().getChildren() != null) {
					testSetRunChildren.addAll(lastTestSetRun.getDelegate().getChildren());
				}
			}
		}

		EntityCache entityCache = EntityCache.getInstance(user);

		/* Load the children in bulk before the TestRun wrappers are created */
		testSetRunChildren = entityCache.get(TrackerItemDto.class, PersistenceUtils.grabIds(testSetRunChildren));

		Map<Integer, TrackerItemDto> testCaseRunLookup = PersistenceUtils.createLookupMap(testSetRunChildren);
		Map<Integer, TrackerItemDto> testSetRunLookup = PersistenceUtils.createLookupMap(testSetRunDelegates);

		TrackerDto testRunTracker =null;

		List<TrackerItemDto> testCaseRunDelegates = new ArrayList<TrackerItemDto>();

		/* Collect the test case run delegates of all test set runs */
		for(Map.Entry<Integer, List<TestRun>> entry : testSetToTestRunMap.entrySet()) {
			Integer testSetId = entry.getKey();
	 	   	Map<Integer, List<TestRun>> testRunsForTestCase = testCaseRunsForTestSet.get(testSetId);

	 	   	if (testRunsForTestCase == null) {
	 	   		testRunsForTestCase = new HashMap<Integer,List<TestRun>>();
	 	   		testCaseRunsForTestSet.put(testSetId, testRunsForTestCase);
	 	   	}

	 	   if (entry.getValue().isEmpty()){
				continue;
			}

	 	   for (TestRun testSetRun : entry.getValue()) {

	   			// Finds the delegate collected in the first pass by its id; its children are the
	   			// test case run items of this set run.
	   			List<TrackerItemDto> testCaseRunDelegatesForSet = testSetRunLookup.get(testSetRun.getDelegate().getId()).getChildren();

	   			if (testCaseRunDelegatesForSet == null) {
	   				continue;
	   			}

	   			// The tracker of the last non-empty child list seen is kept, and the field lookup
	   			// below uses it for all children.
	   			if (!testCaseRunDelegatesForSet.isEmpty()) {
	   				testRunTracker = testCaseRunDelegatesForSet.get(0).getTracker();
	   			}

	   			testCaseRunDelegates.addAll(testCaseRunDelegatesForSet);
			}
		}

	   	// When no set run has any child run, every set maps to an empty map.
	   	if (testRunTracker == null) {
	   		return testCaseRunsForTestSet;
	   	}

		/* Get the test cases referenced by the test case runs */

		Map<Integer, List<TrackerItemDto>> testCasesByRuns = getReferencedTestCasesOrTestSetsForItems(user, testRunTracker.getId(),
				PersistenceUtils.grabIds(testCaseRunDelegates));


		// A third pass over the same sets, now that the referenced test cases are known.
		for(Map.Entry<Integer, List<TestRun>> entry : testSetToTestRunMap.entrySet()) {
			Integer testSetId = entry.getKey();
	 	   	Map<Integer, List<TestRun>> testRunsForTestCase = testCaseRunsForTestSet.get(testSetId);

	 	   	if (testRunsForTestCase == null) {
	 	   		testRunsForTestCase = new HashMap<Integer,List<TestRun>>();
	 	   		testCaseRunsForTestSet.put(testSetId, testRunsForTestCase);
	 	   	}

	 	   if (entry.getValue().isEmpty()){
				continue;
			}

	 	   for (TestRun testSetRun : entry.getValue()) {

	   			List<TrackerItemDto> testCaseRunDelegatesForSet = testSetRunLookup.get(testSetRun.getDelegate().getId()).getChildren();

	   			if (testCaseRunDelegatesForSet == null) {
	   				continue;
	   			}

	   			for (TrackerItemDto testCaseRunDelegate : testCaseRunDelegatesForSet) {

					if (CollectionUtils.isNotEmpty(users)) {

						/* keep only the runs of the chosen assignees */

						if (CollectionUtils.isEmpty(testCaseRunDelegate.getAssignedTo()) || !CollectionUtils.containsAny(users, testCaseRunDelegate.getAssignedTo())) {
							continue;
						}

					}


	   				// Wraps the copy loaded through the entity cache, not the item taken from the
	   				// delegate's children list.
	   				TestRun testCaseRun = new TestRun(testCaseRunLookup.get(testCaseRunDelegate.getId()), user, applicationContext);

	   				List<TrackerItemDto> testCases = testCasesByRuns.get(testCaseRunDelegate.getId());

	   				// Child runs that reference no test case are left out; when several items are
	   				// referenced, only the first is used as the key.
	   				if (CollectionUtils.isNotEmpty(testCases)) {

	   					TrackerItemDto testCase = testCases.get(0);

	   					List<TestRun> lastRuns = testRunsForTestCase.get(testCase.getId());

	   					if (lastRuns == null) {
		   					lastRuns = new ArrayList<TestRun>();
		   					testRunsForTestCase.put(testCase.getId(), lastRuns);
		   				}

	   					lastRuns.add(testCaseRun);

	 	   			}
	   			}
			}
		}

		return testCaseRunsForTestSet;
	}

	/**
	 * Returns the items that reference the release or its planner versions, with no tracker or
	 * release criteria, using the same type exclusions as release coverage.
	 */
	public List<TrackerItemDto> getIssuesInRelease(UserDto user, Integer releaseId) {
		TrackerItemDto release = trackerItemManager.findById(user, releaseId);
		List<TrackerItemDto> releasesToShow = findReleasesToShow(user, release);

		Set<TrackerItemDto> issuesInRelease = getIssuesInReleases(user, releasesToShow, null);

		return new ArrayList<>(issuesInRelease);
	}

	/**
	 * Queries the items that reference any release in releasesToShow through the version field,
	 * limited to tracker types that are not excluded. The returned items are then checked again
	 * against their own tracker's type. Results from all releases go into a TreeSet, so an item
	 * referencing several releases appears once and the set follows TrackerItemDto's natural
	 * order.
	 */
	private Set<TrackerItemDto> getIssuesInReleases(UserDto user, List<TrackerItemDto> releasesToShow, Criteria criteria) {
		Set<TrackerTypeDto> excludedTypes = new HashSet<>(VersionsViewModel.TYPES_TO_EXCLUDE_FROM_RELEASE_VIEWS);
		// Test cases are excluded on top of the release view exclusions.
		excludedTypes.add(TrackerTypeDto.TESTCASE);

		List<TrackerTypeDto> allowedTrackerTypes = new ArrayList<>(TrackerTypeDto.TYPES);
		allowedTrackerTypes.removeAll(excludedTypes);

		Map<Integer, List<TrackerItemDto>> referringIssues = trackerItemDao
				.getReferringIssues(user, releasesToShow, Collections.singletonMap(TrackerItemFieldHandler.VERSION_LABEL_ID, (List<Integer>) null), allowedTrackerTypes,
						null, criteria, 0);


		Set<TrackerItemDto> issuesInRelease = new TreeSet<>();

		for (List<TrackerItemDto> issues : referringIssues.values()) {
			if (CollectionUtils.isNotEmpty(issues)) {
				Collection<TrackerItemDto> filtered = Collections2.filter(issues, new Predicate<TrackerItemDto>() {
					@Override
					public boolean apply(TrackerItemDto input) {
						return !excludedTypes.contains(input.getTracker().getType());
					}
				});

				issuesInRelease.addAll(filtered);
			}
		}

		return issuesInRelease;
	}

	/**
	 * Asks the planner for the versions to show for the release. When it returns more than one,
	 * the release itself is removed from that returned list; a single result is kept as it is.
	 */
	private List<TrackerItemDto> findReleasesToShow(UserDto user, TrackerItemDto release) {
		List<TrackerItemDto> releasesToShow = plannerSupport.findPlannerVersions(user, release);
		if (releasesToShow.size() > 1) {
			releasesToShow.remove(release);
		}
		return releasesToShow;
	}


	private TestCoverage buildCoverage(UserDto user, CoverageForm coverageForm, List<TrackerItemDto> issues, List<TrackerItemDto> filteredIssues,
                                       CoverageOutlineBuilder outlineBuilder) {
        Set<TrackerDto> trackers = new TreeSet<TrackerDto>();
        Collection<Integer> testCaseTrackerIds = null;
        List<TrackerItemDto> requirementsUsedForCoverageComputation = issues;
        Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(filteredIssues);
        Set<TrackerItemDto> allRequirements = new HashSet<>(issues);
        Set<TrackerItemDto> allFilteredRequirements = new HashSet<>(filteredIssues);

        Map<Integer, List<TrackerItemDto>> referringIssues = null;

        // With referring trackers selected, coverage is computed for the items that reference the
        // requirements from those trackers rather than for the requirements themselves. Those
        // items join allRequirements, and only the referrers of filtered requirements join the
        // filtered set.
        if (coverageForm instanceof TrackerCoverageForm) {
        	TrackerCoverageForm trackerCoverageForm = (TrackerCoverageForm) coverageForm;
        	if (CollectionUtils.isNotEmpty(trackerCoverageForm.getReferringTrackerIds())) {
        		Criterion trackerCriterion = Restrictions.in("TASK.type_id", trackerCoverageForm.getReferringTrackerIds());
        		Criteria criteria = new Criteria(trackerCriterion);
        		referringIssues = trackerItemDao.getReferringIssues(user, issues, null, null, null, criteria, 0);

        		Set<TrackerItemDto> uniqueReferringIssues = new HashSet<>();
        		Set<TrackerItemDto> filteredUniqueReferringIssues = new HashSet<>();
        		for (Map.Entry<Integer, List<TrackerItemDto>> entry : referringIssues.entrySet()) {
					uniqueReferringIssues.addAll(entry.getValue());
					// lookup holds only the filtered issues, so referrers of requirements that
					// failed filterItems are not reported.
					if (lookup.containsKey(entry.getKey())) {
						filteredUniqueReferringIssues.addAll(entry.getValue());
					}
				}
        		requirementsUsedForCoverageComputation = new ArrayList<>(uniqueReferringIssues);

				allRequirements.addAll(uniqueReferringIssues);
				allFilteredRequirements.addAll(filteredUniqueReferringIssues);
        	}

			// Limits the test case search to the chosen test case tracker.
			if (trackerCoverageForm.getReferringTestCaseTrackerId() != null) {
				testCaseTrackerIds = Collections.singletonList(trackerCoverageForm.getReferringTestCaseTrackerId());
			}
        }

        // loadReferences is false here, which passes -1 instead of 0 to the DAO.
        Multimap<Integer, TrackerItemDto> requirementToTestCaseMultimap = findTestCasesForRequirements(user,
                PersistenceUtils.grabIdSet(requirementsUsedForCoverageComputation), testCaseTrackerIds, false);

        requirementToTestCaseMultimap = filterTestCasesByType(user, requirementToTestCaseMultimap, coverageForm.getTestCaseTypes());

        Set<Integer> testCaseIds = PersistenceUtils.grabIdSet(requirementToTestCaseMultimap.values());

        // Unlike the test set path, the query filters runs by assignee (filterByAssignee true) and
        // types them as test case runs.
        Map<Integer, List<TestRun>> allTestCaseToTestCaseRunMap = buildTestCaseToTestRunMap(user, coverageForm, testCaseIds,
                TrackerTypeDto.TESTCASE, true, null);

        // The limited lists feed the coverage counts; the unlimited ones are used for stability
        // and stored in the result.
        Map<Integer, List<TestRun>> testCaseToTestCaseRunMap = limitTestCaseToTestCaseRunMap(allTestCaseToTestCaseRunMap, coverageForm);

		Multimap<Integer, TrackerItemDto> filteredRequirementToTestCaseMultimap = filterByStability(requirementToTestCaseMultimap,
				allTestCaseToTestCaseRunMap, coverageForm);

		// The stability filter edits a copy, and the set then keeps only the items that survived.
		List<TrackerItemDto> stabilityMatchingRequirements = new ArrayList<TrackerItemDto>(allFilteredRequirements);
		keepOnlyItemsWithMatchingStability(coverageForm, stabilityMatchingRequirements, filteredRequirementToTestCaseMultimap);
		allFilteredRequirements.retainAll(new HashSet<TrackerItemDto>(stabilityMatchingRequirements));

        Map<Integer, TrackerItemDto> requirementIdentityMap = PersistenceUtils.createLookupMap(allRequirements);

        // Branch items contribute their branch tracker, so the outline is built for the branch
        // rather than for the main tracker.
        for (TrackerItemDto issue : issues) {
        	if (issue.isBranchItem()) {
        		Integer itemBranchId = issue.getBranch().getId();
        		TrackerDto branchTracker = EntityCache.getInstance(user).getTracker(itemBranchId);
        		trackers.add(branchTracker);
        	} else {
        		trackers.add(issue.getTracker());
			}

        }

        Map<TrackerDto, Directory> trackerOutlines = outlineBuilder.getOutlines(trackers);

        Map<TrackerDto, Directory> referringTrackerOutlines = new HashMap<>();

        // When referring issues were loaded, each outline is rebuilt as a flat DirectoryDto list
        // in which referring items appear under the requirement they reference. The copy replaces
        // the original outline.
        if (referringIssues != null) {

        	for (Map.Entry<TrackerDto, Directory> entry: trackerOutlines.entrySet()) {
        		Directory directory = entry.getValue();
        		List<DirectoryDto> directoryList = new ArrayList<>();

        		extendNodesWithReferringIssues(directory.getNodes(), directoryList, referringIssues);

        		Directory copyDirectory = new Directory(directory.getRoot().getId(), directoryList);

        		trackerOutlines.put(entry.getKey(), copyDirectory);

        		// Registers the copy under the tracker of the first referring item, taken from the
        		// first list in the map's iteration order and only when that list is non-empty.
        		// With several outlines, later ones overwrite the same key.
        		referringIssues.values().stream().findFirst()
						.filter(list -> !list.isEmpty())
						.map(list -> list.get(0).getTracker())
						.ifPresent(referringTracker -> {
							Directory directory1 = referringTrackerOutlines.put(referringTracker, copyDirectory);
						});
			}

		}

        List<Integer> filteredIssueIds = PersistenceUtils.grabIds(allFilteredRequirements);


        List<Integer> idsToRemove = new ArrayList<>();
        // Drops the test case mappings of requirements outside the filtered set, so the visitor
        // counts no test cases for them.
        for ( Map.Entry<Integer, Collection<TrackerItemDto>>entry : filteredRequirementToTestCaseMultimap.asMap().entrySet()) {
        	if (!filteredIssueIds.contains(entry.getKey())) {
        		idsToRemove.add(entry.getKey());
        	}
        }

        for (Integer id : idsToRemove) {
        	filteredRequirementToTestCaseMultimap.removeAll(id);
		}

        Map<Integer, TestCoverageItem> testCoverageMap = buildTestCoverageMap(filteredRequirementToTestCaseMultimap, testCaseToTestCaseRunMap,
                requirementIdentityMap, trackerOutlines, coverageForm.getFilterRequirementsByCoverage(), coverageForm.isCombineWithOr());

        // The coverage status filter runs on the requirements that survived the stability filter.
        filteredIssues = filterByCoverageStatus(coverageForm, new ArrayList<TrackerItemDto>(allFilteredRequirements), testCoverageMap,
                coverageForm.isHideIncomplete());

        TestCoverage coverage = new TestCoverage(trackerOutlines, requirementIdentityMap, testCoverageMap, filteredRequirementToTestCaseMultimap,
                testCaseToTestCaseRunMap, filteredIssues, allTestCaseToTestCaseRunMap, referringTrackerOutlines);

        return coverage;
    }

	/**
	 * When a stability filter is active, removes in place every item that has no entry, or an
	 * empty one, in the multimap; otherwise it does nothing.
	 */
	private void keepOnlyItemsWithMatchingStability(CoverageForm coverageForm, List<TrackerItemDto> filteredIssues,
			Multimap<Integer, TrackerItemDto> filteredRequirementToTestCaseMultimap) {
		boolean stabilityFiltered = isFilteredByStability(coverageForm);

		if (stabilityFiltered) {

			for (Iterator<TrackerItemDto> iterator = filteredIssues.iterator(); iterator.hasNext();) {
				TrackerItemDto next = iterator.next();
				if (!filteredRequirementToTestCaseMultimap.containsKey(next.getId()) ||
						CollectionUtils.isEmpty(filteredRequirementToTestCaseMultimap.get(next.getId()))) {
					iterator.remove();
				}
			}
		}
	}

    /**
     * True for any stability choice other than null or All.
     */
    private boolean isFilteredByStability(CoverageForm coverageForm) {
		boolean stabilityFiltered = coverageForm.getTestStability() != null && coverageForm.getTestStability() != CoverageForm.TestStability.All;
		return stabilityFiltered;
	}

	/**
	 * Keeps the multimap entries whose test cases match the form's stability, judged on the given
	 * run lists, and returns the input itself when no filter applies. Stable needs every test case
	 * to have runs, all of them passed. Unstable needs at least one test case whose runs include a
	 * non-passing result. An entry with no test cases keeps its initial match. Example: with test
	 * case A all passed and B with one failure, Stable drops the entry and Unstable keeps it.
	 */
	private Multimap<Integer, TrackerItemDto> filterByStability(Multimap<Integer, TrackerItemDto> itemToTestCaseMultimap,
			Map<Integer, List<TestRun>> allTestCaseToTestCaseRunMap, CoverageForm form) {

		Multimap<Integer, TrackerItemDto> filteredRequirementToTestCaseMultimap = LinkedHashMultimap.create();

    	boolean all = form.getTestStability() == null || form.getTestStability() == CoverageForm.TestStability.All;

    	if (all) {
    		return itemToTestCaseMultimap;
    	}

    	for (Map.Entry<Integer, Collection<TrackerItemDto>> entry : itemToTestCaseMultimap.asMap().entrySet()) {

			boolean matchesCriteria = true;

			for (TrackerItemDto testCase : entry.getValue()) {
				List<TestRun> testRuns = allTestCaseToTestCaseRunMap.get(testCase.getId());

				// A test case without runs rules the entry out for Stable; for Unstable, a later
				// test case can still set the match.
				if (!CollectionUtils.isNotEmpty(testRuns)) {
					matchesCriteria = false;
					continue;
				}

				boolean isStable = isStable(testRuns);

				boolean matchesStability = (form.getTestStability() == CoverageForm.TestStability.Stable && isStable) ||
										    (form.getTestStability() == CoverageForm.TestStability.Unstable && !isStable);

				if (!matchesStability) {

					matchesCriteria = false;

					// Stable stops at the first unstable test case, while Unstable keeps looking.
					if (form.getTestStability() != CoverageForm.TestStability.Stable) {
						continue;
					}

					break;
				}

				if (matchesStability && form.getTestStability() == CoverageForm.TestStability.Unstable) {
					matchesCriteria = true;
					break;
				}
			}

			if (matchesCriteria) {
				filteredRequirementToTestCaseMultimap.putAll(entry.getKey(), entry.getValue());
			}
		}

		return filteredRequirementToTestCaseMultimap;
	}

	/**
	 * Keeps at most the form's recent-run count per item (1 when unset), taken from the head of
	 * each list, so the order of the run query decides which runs remain. Short lists are kept as
	 * the same object, and longer ones become subList views of the original. Example: 10 runs with
	 * recentRuns 3 leave the first 3.
	 */
	private Map<Integer, List<TestRun>> limitTestCaseToTestCaseRunMap(
			Map<Integer, List<TestRun>> allTestCaseToTestCaseRunMap, CoverageForm coverageForm) {

		int limit = coverageForm.getRecentRuns() == null ? 1 : coverageForm.getRecentRuns();

    	Map<Integer, List<TestRun>> testCaseToTestCaseRunMap = new HashMap<>();
        for (Map.Entry<Integer, List<TestRun>> entry : allTestCaseToTestCaseRunMap.entrySet()) {

        	List<TestRun> testRuns = entry.getValue();

        	List<TestRun> reducedRuns = testRuns.size() <= limit ? testRuns : testRuns.subList(0, limit);

        	testCaseToTestCaseRunMap.put(entry.getKey(), reducedRuns);

		}

		return testCaseToTestCaseRunMap;
	}

    /**
     * Filters only when a coverage status option is set or hideIncomplete is true. Items without a
     * coverage entry are then dropped, Incomplete ones are dropped when hideIncomplete is set, and
     * the rest must pass matchesCoverageOption.
     */
    private List<TrackerItemDto> filterByCoverageStatus(CoverageForm coverageForm, List<TrackerItemDto> filteredIssues,
                                                        final Map<Integer, TestCoverageItem> testCoverageMap, final boolean hideIncomplete) {
        final CoverageForm.CoverageStatusOption coverageStatus = coverageForm.getFilterRequirementsByCoverage();
        if (coverageStatus != null || hideIncomplete) {
            filteredIssues = new ArrayList<>(Collections2.filter(filteredIssues, new Predicate<TrackerItemDto>() {
                @Override
                public boolean apply(TrackerItemDto input) {
                    final TestCoverageItem itemCoverage = testCoverageMap.get(input.getId());
                    if (itemCoverage != null && (!hideIncomplete || itemCoverage.getCoverageStatus() != TestCoverageItem.CoverageStatus.Incomplete)) {
                        return matchesCoverageOption(coverageStatus, itemCoverage);
                    }

                    return false;
                }
            }));
        }
        return filteredIssues;
    }

    /**
     * Runs a fresh visitor over each outline and merges the results; an id present in several
     * outlines keeps the value from the outline visited last.
     */
    private Map<Integer, TestCoverageItem> buildTestCoverageMap(Multimap<Integer, TrackerItemDto> filteredRequirementToTestCaseMultimap,
                                                                Map<Integer, List<TestRun>> testCaseToTestCaseRunMap,
                                                                Map<Integer, TrackerItemDto> requirementIdentityMap,
                                                                Map<TrackerDto, Directory> trackerOutlines,
                                                                CoverageForm.CoverageStatusOption coverageStatusFilter,
                                                                boolean combineWithOr) {
        Map<Integer, TestCoverageItem> testCoverageMap = new HashMap<>();
        for (Directory trackerOutline : trackerOutlines.values()) {
            TestCoverageCalculatorVisitor visitor = new TestCoverageCalculatorVisitor(requirementIdentityMap, filteredRequirementToTestCaseMultimap,
                    testCaseToTestCaseRunMap, coverageStatusFilter, combineWithOr);
            testCoverageMap.putAll(visitor.traverseAndCalculate(trackerOutline));
        }

        return testCoverageMap;
    }

    /**
     * Turns the form into run query filters. Release and configuration items are loaded by id, the
     * NO_CONFIGURATION marker is appended as a bare NamedDto, and assignees are loaded as users.
     * The last-run bounds are parsed with FancyDate for the user. Runs are fetched with a limit of
     * LAST_RUNS_FOR_STATS per item.
     */
    private Map<Integer, List<TestRun>> buildTestCaseToTestRunMap(UserDto user, CoverageForm coverageForm, Set<Integer> itemIds,
                                                                  TrackerTypeDto testRunType, boolean filterByAssignee,
                                                                  Map<Integer, List<TestRun>> nestedTestCaseRunsForTestCasesMap) {
        List releases = coverageForm.getTestRunReleases() != null
                ? trackerItemManager.findById(user, coverageForm.getTestRunReleases())
                : null;
        List<TrackerItemDto> dtos = CollectionUtils.isNotEmpty(coverageForm.getConfigurationIds())
                ? trackerItemManager.findById(user, coverageForm.getConfigurationIds())
                : Collections.<TrackerItemDto>emptyList();
        List<NamedDto> testConfigurations = new ArrayList<NamedDto>();

        for (TrackerItemDto dto : dtos) { /* hack due the return type of findById */
			testConfigurations.add(dto);
		}

        if (coverageForm.getConfigurationIds() != null && coverageForm.getConfigurationIds().contains(NO_CONFIGURATION)) {
           testConfigurations.add(new NamedDto(NO_CONFIGURATION));
        }

        List<NamedDto> users = coverageForm.getAssigneeIds() == null ? null : (List<NamedDto>) (List) userManager.findById(user, coverageForm.getAssigneeIds());

        Date from = null;
        if (coverageForm.getLastRunFrom() != null) {
           from = FancyDate.getInstance(coverageForm.getLastRunFrom(), user, null);
        }

        Date to = null;

        if (coverageForm.getLastRunTo() != null) {
           to = FancyDate.getInstance(coverageForm.getLastRunTo(), user, null);
        }

        // The resolveAll flag of a tracker or release form selects the query variant with
        // references; other form types use the variant without them.
        boolean withReferences = false;
        if (coverageForm instanceof TrackerCoverageForm) {
        	withReferences = ((TrackerCoverageForm) coverageForm).getResolveAll();
        } else if (coverageForm instanceof ReleaseCoverageForm) {
        	withReferences = ((ReleaseCoverageForm) coverageForm).getResolveAll();
        }

        // Assignees are passed on only when filterByAssignee is true.
        Map<Integer, List<TestRun>> allTestCaseToTestCaseRunMap = findTestRunsByItems(user, itemIds, releases, testConfigurations,
                filterByAssignee? users : null, from, to, coverageForm.getBuild(), LAST_RUNS_FOR_STATS, testRunType, coverageForm.getTestRunViewId(),
                nestedTestCaseRunsForTestCasesMap, withReferences);
        return allTestCaseToTestCaseRunMap;
    }

    /**
     * Collects the runs of every test case linked to the given items into one set. Runs are
     * fetched with a limit of LAST_RUNS_FOR_STATS per test case and without release,
     * configuration, assignee, date or build filters.
     */
    public Set<TestRun> findAllTestCaseRunsForItems(UserDto user, List<TrackerItemDto> items) {
        Multimap<Integer, TrackerItemDto> requirementToTestCaseMultimap = findTestCasesForRequirements(user, PersistenceUtils.grabIdSet(items));

        Map<Integer, List<TestRun>> allTestCaseToTestCaseRunMap = findTestCaseRunsByTestCases(user,
                PersistenceUtils.grabIdSet(requirementToTestCaseMultimap.values()), null, null, null, null, null, null, LAST_RUNS_FOR_STATS);

        Set<TestRun> result = new HashSet<>();

        for (List<TestRun> runs : allTestCaseToTestCaseRunMap.values()) {
        	result.addAll(runs);
        }

        return result;
    }

	/**
	 * Collects the distinct trackers of the items and passes them to the tracker-based overload.
	 */
	public Set<TrackerDto> findReferencingTestRunTrackers(UserDto user, List<TrackerItemDto> items) {
		Collection<TrackerDto> itemTrackers = new HashSet<>();
		for (TrackerItemDto item : items) {
			itemTrackers.add(item.getTracker());
		}
		return findReferencingTestRunTrackers(user, itemTrackers);
	}

	/**
	 * First finds the test trackers that reference the given trackers through the subject field,
	 * then the test run trackers that reference those test trackers.
	 */
	public Set<TrackerDto> findReferencingTestRunTrackers(UserDto user, Collection<TrackerDto> itemTrackers) {
		final Integer fieldId = TrackerItemFieldHandler.SUBJECT_LABEL_ID;

		Map<String, List<TrackerDto>> referencingTestTrackersGrouped = trackerManager.findReferencingTrackers(user,
				itemTrackers, null, false, new org.apache.commons.collections.Predicate() {
					@Override
					public boolean evaluate(Object object) {
						TrackerLayoutLabelDto field = (TrackerLayoutLabelDto) object;
						return (field != null && fieldId.equals(field.getId()));
					}
				});

		Set<TrackerDto> referencingTestTrackers = new HashSet<>();

		for (List<TrackerDto> list : referencingTestTrackersGrouped.values()) {
			referencingTestTrackers.addAll(list);
		}

		return findReferencingTestRunTrackersForTestTrackers(user, referencingTestTrackers);
	}

	/**
	 * Asks for referencing trackers with the Testruns special filter and also keeps only trackers
	 * of TESTRUN type from the grouped result.
	 */
	public Set<TrackerDto> findReferencingTestRunTrackersForTestTrackers(UserDto user, Collection<TrackerDto> testTrackers) {
		Map<String, List<TrackerDto>> referencing = trackerManager.findReferencingTrackers(
				user, testTrackers, Collections.singleton(TrackerManager.SpecialTrackerFilter.Testruns), false,
				null);
		Set<TrackerDto> result = new HashSet<>();
		for (List<TrackerDto> list : referencing.values()) {
			for (TrackerDto tracker : list) {
				if (tracker.isA(TrackerTypeDto.TESTRUN)) {
					result.add(tracker);
				}
			}
		}
		return result;
	}

	/**
	 * True when no run has a result lacking the PASSED meaning. Runs without a result are ignored,
	 * so an empty list counts as stable.
	 */
	private boolean isStable(List<TestRun> testRuns) {
        for (TestRun run : testRuns) {
            TestRun.TestRunResult result = run.getTestRunResult();
            if (result != null && !result.hasMeaning(TestRun.TestRunResult.PASSED)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Queries the items matching the criteria and resolves the permission references plus the
     * version field, so filterItems can read item versions; the Deleted flag is passed to the DAO
     * as well.
     */
    public List<TrackerItemDto> findItems(UserDto user, Criteria criteria) {
        List<Integer> refsToResolve = new ArrayList<Integer>(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
        refsToResolve.add(TrackerItemFieldHandler.VERSION_LABEL_ID);

        List<TrackerItemDto> requirements = trackerItemDao.findByCriteria(user, criteria,
                EnumSet.of(TrackerItemDto.Flag.Deleted), refsToResolve);
        return requirements;
    }

	/**
	 * Builds query criteria in up to three parts. A tracker restriction is added unless the ids
	 * are empty or contain -1. A release choice criterion is added unless the releases are empty
	 * or contain -1. Status groups are added from "trackerId-statusId" strings.
	 */
	private Criteria createCriteria(Collection<Integer> trackerIds, Collection<Integer> requirementReleases, Collection<String> requirementStatuses) {
		Criteria criteria = new Criteria();
		if (CollectionUtils.isNotEmpty(trackerIds) && !trackerIds.contains(-1)) {
			Criterion trackerIdCriterion = Restrictions.in("TASK.type_id", trackerIds);
			criteria.add(trackerIdCriterion);
		}

		boolean anyVersionAllowed = CollectionUtils.isEmpty(requirementReleases) || requirementReleases.contains(-1) ;
		if (CollectionUtils.isNotEmpty(requirementReleases) && !anyVersionAllowed) {
		    TrackerLayoutLabelDto versionField = new TrackerLayoutLabelDto(31);
		    TrackerItemChoiceCriterion releaseIdCriterion = new TrackerItemChoiceCriterion(false);
		    for (Integer releaseId : requirementReleases) {
		    	 releaseIdCriterion.addLabelReferenceValue(versionField, EntityCache.TRACKER_ITEM_TYPE, releaseId);
		    }

			criteria.add(releaseIdCriterion);
		}

		if (CollectionUtils.isNotEmpty(requirementStatuses)) {
			Criteria statusFilterCriteria = new Criteria();
			for (String requirementStatus : requirementStatuses) {
				// A status string must split into exactly two dash-separated parts: "12-3" gives
				// tracker "12" and status "3". Meaning names such as Unset have no dash and are
				// skipped here.
				String[] parts = requirementStatus.split("-");
				if (parts.length != 2) {
					continue;
				}
				String statusTrackerId = parts[0];
				String statusId = parts[1];
				Criteria statusCriteria = new Criteria();
				Criterion statusCriterion = Restrictions.eq("TASK.status_id", statusId);
				Criterion trackerCriterion = Restrictions.eq("TASK.type_id", statusTrackerId);
				statusCriteria.add(trackerCriterion);
				statusCriteria.add(statusCriterion);

				// Each tracker-and-status pair becomes one grouped criterion marked with
				// setAnd(false), and all groups are wrapped in a single criterion added to the
				// main criteria.
				Criterion combinedCriterion = new Criterion(statusCriteria.getCriteria());
				combinedCriterion.setAnd(false);
				statusFilterCriteria.add(combinedCriterion);
			}

			criteria.add(new Criterion(statusFilterCriteria.getCriteria()));
		}

		return criteria;
	}

    /**
     * Returns an empty list when the form's tracker is not found. When the form names a view,
     * items come from the view query and the tracker ids, releases and statuses are ignored;
     * otherwise they come from the criteria.
     */
    public List<TrackerItemDto> findItems(UserDto user, CoverageForm form, Collection<Integer> trackerIds,
                                          Collection<Integer> requirementReleases, Collection<String> requirementStatuses) {
        TrackerDto tracker = trackerManager.findById(user, form.getTracker_id());
        if (tracker == null) {
            return Collections.emptyList();
        }

        TrackerViewDto view = null;
        if (form.getViewId() != null) {
            view = trackerViewDao.findById(user, form.getViewId());
        }

        Criteria criteria = createCriteria(trackerIds, requirementReleases, requirementStatuses);

        List<TrackerItemDto> items = view == null ? findItems(user, criteria)
                : trackerItemManager.findByTrackerAndView(user, tracker, view);

        return items;
    }

    /**
     * Filters items in memory and returns a new list. An item passes only if all of these hold:
     * its tracker type is not test run, release or work log; its versions include a requested
     * release, unless releases are empty or contain -1; its status matches a requested key or
     * supported meaning; the view accepts it; and filterByStatusAndResolution allows it.
     */
    private List<TrackerItemDto> filterItems(final Collection<Integer> requirementReleases,
			final List<String> requirementStatuses, final TrackerViewDto view, Collection<TrackerItemDto> requirements) {

		final List<TrackerTypeDto> typesExcludedFromStats = Arrays.asList(
				TrackerTypeDto.TESTRUN,
				TrackerTypeDto.RELEASE,
				TrackerTypeDto.WORKLOG);

		final boolean anyVersionAllowed = CollectionUtils.isEmpty(requirementReleases) || requirementReleases.contains(-1);

		final List<String> selectedStatusMeanings = new ArrayList<>();

		if (CollectionUtils.isNotEmpty(requirementStatuses)) {
			selectedStatusMeanings.addAll(requirementStatuses);
			// Only supported meaning names are kept in this list. Key strings such as "12-3" are
			// dropped from it but are still checked directly below.
			selectedStatusMeanings.retainAll(SUPPORTED_STATUS_MEANINGS);
		}

		requirements = new ArrayList<TrackerItemDto>(Collections2.filter(requirements, new Predicate<TrackerItemDto>() {
			@Override
			public boolean apply(TrackerItemDto item) {

				if (typesExcludedFromStats.contains(item.getTracker().getType())) {
					return false;
				}

				boolean matchesVersion = true;
				if (CollectionUtils.isEmpty(item.getVersions()) && !anyVersionAllowed) {
					matchesVersion = false;
				}

				if (CollectionUtils.isNotEmpty(requirementReleases) && !anyVersionAllowed) {

					if (CollectionUtils.isEmpty(item.getVersions())) {
						matchesVersion = false;
					} else {
						matchesVersion = CollectionUtils.containsAny(PersistenceUtils.grabIds(item.getVersions()), requirementReleases);
					}
				}

				boolean matchesStatus = true;

				if (CollectionUtils.isNotEmpty(requirementStatuses)) {
					if (item.getStatus() == null) {
						matchesStatus = false;
					}
					else {

						// For example, tracker 12 with status 3 gives the key "12-3".
						String statusKey = String.format("%d-%d", item.getTracker().getId(), item.getStatus().getId());
						matchesStatus = requirementStatuses.contains(statusKey);

						if (!matchesStatus && CollectionUtils.isNotEmpty(selectedStatusMeanings)) {

							/* Match by status meaning; Unset matches items without flags */
							for (String meaning : selectedStatusMeanings) {
								// Unset matches items whose flags are zero; any other meaning is
								// parsed as a Flag name and tested against the item's flags.
								if (meaning.equals(UNSET) && item.getFlags() == 0) {
									matchesStatus = true;
									break;
								}
								else if (!meaning.equals(UNSET) && TrackerItemDto.Flag.valueOf(meaning).check(item.getFlags())) {
									matchesStatus = true;
									break;
								}
							}

						}
					}
				}


				boolean matchesView = true;
				if (view != null && !view.evaluate(item)) {
				     matchesView = false;
				}

				boolean statusMatches = filterByStatusAndResolution(item);

				return statusMatches && matchesView && matchesStatus && matchesVersion;

			}


			// Items whose status is missing or has the InProgress flag pass. Otherwise a Deleted
			// status fails. A Closed or Resolved status with a non-null resolution list passes
			// only when some resolution has the Successful flag. The code assumes the status and
			// resolutions are the option DTO types it casts them to.
			private boolean filterByStatusAndResolution(TrackerItemDto item) {
				TrackerStatusOptionDto status = (TrackerStatusOptionDto) item.getStatus();
				if (status != null && !TrackerItemDto.Flag.InProgress.check(status.getFlags())) {
					if (TrackerItemDto.Flag.Deleted.check(status.getFlags())) {
						return false;
					}

					if (TrackerItemDto.Flag.Closed.check(status.getFlags()) || TrackerItemDto.Flag.Resolved.check(status.getFlags())) {
						List<? extends NamedDto> resolutions = item.getResolutions();
						if (resolutions != null) {
							boolean hasSuccessfulResolution = false;
							for (NamedDto resolution : resolutions) {
								if (TrackerItemDto.Flag.Successful.check(((TrackerChoiceOptionDto) resolution).getFlags())) {
									hasSuccessfulResolution = true;
									break;
								}
							}

							if (!hasSuccessfulResolution) {
								return false;
							}

							return true;
						}
					}
				}

				return true;
			}

		}));

		return new ArrayList<TrackerItemDto>(requirements);
	}

    /**
     * Overload that searches any test case tracker and loads references.
     */
    protected Multimap<Integer, TrackerItemDto> findTestCasesForRequirements(UserDto user, Set<Integer> requirementIds) {
        return findTestCasesForRequirements(user, requirementIds, null, true);
    }

    protected Multimap<Integer, TrackerItemDto> findTestCasesForRequirements(UserDto user, Set<Integer> requirementIds,
            Collection<Integer> testCaseTrackers, boolean loadReferences) {
    	// Requirement ids are queried in batches of 10000, and results for the same id from
    	// different batches are concatenated.
    	List<List<Integer>> requirementPartitions = Lists.partition(new ArrayList<>(requirementIds), 10000);
        Criteria criteria = null;
        if (CollectionUtils.isNotEmpty(testCaseTrackers)) {
            Criterion trackerCriterion = Restrictions.in("TASK.type_id", testCaseTrackers);
            criteria = new Criteria(trackerCriterion);
        }

        Map<Integer, List<TrackerItemDto>> testCasesForRequirementsMap = new HashMap<>();
        for (List<Integer> requirementPartition : requirementPartitions) {
            // loadReferences selects 0 or -1 as the last DAO argument.
            Map<Integer, List<TrackerItemDto>> currentPartitionResult = trackerItemDao.getReferringIssues(user,
                        requirementPartition, null, Collections.singleton(TrackerTypeDto.TESTCASE.getId()), null, criteria, loadReferences ? 0 : -1);
            for (Map.Entry<Integer, List<TrackerItemDto> >  currentEntry : currentPartitionResult.entrySet()) {
                if (!testCasesForRequirementsMap.containsKey(currentEntry.getKey())) {
                    testCasesForRequirementsMap.put(currentEntry.getKey(), new ArrayList<>());
                }
                testCasesForRequirementsMap.get(currentEntry.getKey()).addAll(currentEntry.getValue());
            }
        }

		// ArrayListMultimap keeps duplicate test cases. Grouping items are excluded, so only
		// concrete test cases count toward totals.
		Multimap<Integer, TrackerItemDto> testCasesForRequirements = ArrayListMultimap.create();

		/* Consider only the non-grouping items */
		for (Map.Entry<Integer, List<TrackerItemDto>> e : testCasesForRequirementsMap.entrySet()) {
			Iterable<TrackerItemDto> concreteTestCases = Iterables.filter(e.getValue(),
					new Predicate<TrackerItemDto>() {

				@Override
				public boolean apply(TrackerItemDto testCase) {
					return !testCase.isGroupingItem();
				}
			});

			testCasesForRequirements.putAll(e.getKey(), concreteTestCases);
		}

		return testCasesForRequirements;

    }

    /**
     * Test case runs with the given filters, without a run view, nested runs or references.
     */
    protected Map<Integer, List<TestRun>> findTestCaseRunsByTestCases(UserDto user, Set<Integer> testCaseIds,
            List<NamedDto> releases, List<NamedDto> testConfigurations, List<NamedDto> assignees, Date from, Date to,
            String build, Integer limit) {
    	return findTestRunsByItems(user, testCaseIds, releases, testConfigurations, assignees, from, to, build, limit, TrackerTypeDto.TESTCASE, null, null, false);
	}

    /**
     * Fetches runs per item through TestRunManager, with or without references, and wraps them as
     * TestRun objects, dropping runs the optional test run view rejects. When a nested map is
     * supplied, nested runs for the same ids are fetched with matching filters and put into it,
     * overwriting existing keys. A null limit becomes -1.
     */
    public Map<Integer, List<TestRun>> findTestRunsByItems(UserDto user, Set<Integer> testCaseIds,
			List<NamedDto> releases, List<NamedDto> testConfigurations, List<NamedDto> assignees, Date from, Date to,
			String build, Integer limit, TrackerTypeDto type, Integer testRunViewId,
			Map<Integer, List<TestRun>> nestedTestCaseRunsForTestCasesMap, boolean withReferences) {

		List<NamedDto> assigneeFilter = CollectionUtils.isNotEmpty(assignees) && assignees.contains(-1) ? null : assignees;
		// A blank build string means no build filter.
		String buildFilter = StringUtils.isBlank(build) ? null : build;

		Map<Integer, List<TrackerItemDto>> testCaseRunsForTestCasesMap = null;
		if (withReferences) {
			testCaseRunsForTestCasesMap = testRunManager.findTestRuns(user, type, testCaseIds, releases, testConfigurations,
			        assigneeFilter, from, to, buildFilter, limit == null ? -1 : limit);
		} else {
			testCaseRunsForTestCasesMap = testRunManager.findTestRunsWithoutReferences(user, type, testCaseIds, releases,
					testConfigurations, assigneeFilter, from, to, buildFilter, limit == null ? -1 : limit);
		}
		TrackerViewDto testRunView = testRunViewId == null ? null : trackerViewManager.findById(user, testRunViewId);

		if (nestedTestCaseRunsForTestCasesMap != null) {
			TestRunCriteriaBuilder testRunCriteriaBuilder = new TestRunCriteriaBuilder(null, null, testConfigurations,
					assigneeFilter, from, to, buildFilter);

			Map<Integer, List<TrackerItemDto>> nested = testRunManager.findNestedTestRuns(user, testCaseIds, limit == null ? -1 : limit,
					testRunCriteriaBuilder, releases);

			Map<Integer, List<TestRun>> smartTestRuns = toSmartTestRunMap(user, nested, testRunView);

			for (Map.Entry<Integer, List<TestRun>> entry : smartTestRuns.entrySet()) {
				nestedTestCaseRunsForTestCasesMap.put(entry.getKey(), entry.getValue());
			}
		}

		return toSmartTestRunMap(user, testCaseRunsForTestCasesMap, testRunView);
	}

	/**
	 * Wraps each item as a TestRun, keeping list order. Keys with a null list are left out, while
	 * keys whose runs are all rejected by the view keep an empty list.
	 */
	private Map<Integer, List<TestRun>> toSmartTestRunMap(UserDto user,
			Map<Integer, List<TrackerItemDto>> testCaseRunsForTestCasesMap, TrackerViewDto testRunView) {
		Map<Integer, List<TestRun>> testCasesRunsForTestCases = new HashMap<>();

        for (Map.Entry<Integer, List<TrackerItemDto>> e : testCaseRunsForTestCasesMap.entrySet()) {
            List<TrackerItemDto> testCaseRuns = e.getValue();
            if (testCaseRuns != null) {
                List<TestRun> smartLatestTestCaseRuns = new ArrayList<>();
                for (TrackerItemDto testCaseRun : testCaseRuns) {

                    if(testRunView != null && !testRunView.evaluate(testCaseRun)) {
                    	continue;
                    }

                    TestRun smartLatestTestCaseRun = new TestRun(testCaseRun, user, applicationContext);
                    smartLatestTestCaseRuns.add(smartLatestTestCaseRun);
                }
                testCasesRunsForTestCases.put(e.getKey(), smartLatestTestCaseRuns);
            }
        }
		return testCasesRunsForTestCases;
	}

    /**
     * With no option every item matches. Otherwise the item's status must equal the option's
     * status, and Covered also accepts any status except NotCovered.
     */
    private boolean matchesCoverageOption(CoverageForm.CoverageStatusOption coverageStatus, TestCoverageItem itemCoverage) {
        if (coverageStatus == null) {
            return true;
        }

        return itemCoverage != null && (itemCoverage.getCoverageStatus() == coverageStatus.getCovergaeStatus()
                || (coverageStatus == CoverageForm.CoverageStatusOption.Covered
                && itemCoverage.getCoverageStatus() != TestCoverageItem.CoverageStatus.NotCovered));
    }

    /**
     * Walks one tracker outline depth-first. For each visited item it records a TestCoverageItem
     * that counts the item's own test cases by combined run result and adds the coverage of
     * children passing the status filter. The identity map it receives is shared with the caller,
     * and it loses folders that have no covered children.
     */
    private class TestCoverageCalculatorVisitor {
        private Map<Integer, TrackerItemDto> requirementIdentityMap;
        private Multimap<Integer, TrackerItemDto> requirementToTestCaseMultimap;
        private Map<Integer, TestCoverageItem> requirementToTestCoverageMap;
        private CoverageForm.CoverageStatusOption coverageStatusFilter;
        private Map<Integer, List<TestRun>> testCaseToTestCaseRunMap;
        private boolean combineWithOr;

        public TestCoverageCalculatorVisitor(Map<Integer, TrackerItemDto> requirementIdentityMap,
                Multimap<Integer, TrackerItemDto> requirementTestCaseMultimap, Map<Integer, List<TestRun>> testCaseToTestCaseRunMap,
                CoverageForm.CoverageStatusOption coverageStatusFilter, boolean combineWithOr) {
            this.requirementIdentityMap = requirementIdentityMap;
            this.requirementToTestCaseMultimap = requirementTestCaseMultimap;
            this.requirementToTestCoverageMap = new HashMap<>(requirementIdentityMap.size());
            this.coverageStatusFilter = coverageStatusFilter;
            this.testCaseToTestCaseRunMap = testCaseToTestCaseRunMap;
            this.combineWithOr = combineWithOr;
        }

        /**
         * Starts from the root's children, so the root gets no entry. The returned map is the
         * visitor's own field, and calling this again adds to the same map.
         */
        public Map<Integer, TestCoverageItem> traverseAndCalculate(Directory trackerOutline) {
            for (Directory.Node node : trackerOutline.getRoot().getChildren()) {
                visit(node);
            }

            return requirementToTestCoverageMap;
        }

        private TestCoverageItem visit(Directory.Node node) {
        	TrackerItemDto requirement = this.requirementIdentityMap.get(node.getId());

            // Items missing from the identity map and Information items get no entry and return
            // null, so their parents skip them.
            if ((requirement == null) || TrackerItemDto.Flag.Information.check(requirement.getFlags())) {
                return null;
            }

            TestCoverageItem coverageItem = calculateNonRecursiveTestCoverage(requirement);

            boolean hasNotCoveredChild = false;
            boolean isFolder = TrackerItemDto.Flag.Folder.check(requirement.getFlags());
			boolean hasChildrenCoverage = false;

            for (Directory.Node child : node.getChildren()) {
                TestCoverageItem childCoverageItem = visit(child);
                if (childCoverageItem == null) {
                    continue;
				}

                hasChildrenCoverage = true;

                // A child is added to its parent when it matches the status filter; with the
                // NotCovered filter, every child is added.
                if (matchesCoverageOption(coverageStatusFilter, childCoverageItem)
                        || coverageStatusFilter == CoverageForm.CoverageStatusOption.NotCovered) {
                    coverageItem.add(childCoverageItem);
                }

		// A child without any test cases marks the parent as having an uncovered child.
		if (childCoverageItem.getTotal() == 0) {
				hasNotCoveredChild = true;
			}
            }

			// Folders whose children produced no coverage are removed from the shared identity map
			// and return null.
			if (isFolder && !hasChildrenCoverage) {
				requirementIdentityMap.remove(requirement.getId());
				return null;
			}

			// Unless results are combined with OR, a single child without test cases resets the
			// parent to all zeros.
			if (!combineWithOr && hasNotCoveredChild) {
				coverageItem = new TestCoverageItem(0, 0, 0, 0, 0);
			}


            this.requirementToTestCoverageMap.put(requirement.getId(), coverageItem);

            return coverageItem;
        }

        /**
         * Total is the number of linked test cases. Each test case with runs is classed by
         * CoverageUtils.computeCombinedResult over its limited runs. Example: 4 test cases with
         * results failed, passed, none and no runs give total 4, failed 1, passed 1.
         */
        private TestCoverageItem calculateNonRecursiveTestCoverage(TrackerItemDto requirement) {
            int failed = 0;
            int blocked = 0;
            int passed = 0;
            int partlyPassed = 0;
            int total = 0;
            if (requirement != null) {
                // Multimap.get returns an empty collection for an unknown key, never null, so the
                // loop below then runs zero times.
                Collection<TrackerItemDto> testCases = this.requirementToTestCaseMultimap.get(requirement.getId());
                total = CollectionUtils.isNotEmpty(testCases) ? testCases.size() : 0;
                for (TrackerItemDto testCase : testCases) {
                    if (testCase != null) {
                        List<TestRun> lastTestRuns = this.testCaseToTestCaseRunMap.get(testCase.getId());
                        if (CollectionUtils.isNotEmpty(lastTestRuns)) {
                            TestRun.TestRunResult lastResult = CoverageUtils.computeCombinedResult(lastTestRuns, combineWithOr);
                            if (lastResult == TestRun.TestRunResult.FAILED) {
                                ++failed;
                            } else if (lastResult == TestRun.TestRunResult.BLOCKED) {
                                ++blocked;
                            }  else if (lastResult == TestRun.TestRunResult.PARTLY_PASSED) {
                                ++partlyPassed;
                            } else if(lastResult != null) {
                            	// Results other than failed, blocked or partly passed count only
                            	// when they carry the PASSED meaning; otherwise the test case adds
                            	// to the total alone.
                            	if (lastResult.hasMeaning(TestRun.TestRunResult.PASSED)) {
                            		++passed;
								}
                            }
                        }
                    }
                }
            }
            return new TestCoverageItem(total, failed, blocked, passed, partlyPassed);
        }
    }

	/**
	 * Flattens the outline depth-first into DirectoryDto entries, each keeping its parent id.
	 * Items that refer to a node are inserted right after it as its children, before the node's
	 * own subtree.
	 */
	private void extendNodesWithReferringIssues(Collection<Directory.Node> nodes, List<DirectoryDto> directoryList, Map<Integer, List<TrackerItemDto>> referringIssues) {
		if (nodes == null) {
			return;
		}

		for (Directory.Node node : nodes) {
			DirectoryDto nodeDir = new DirectoryDto(node.getId(), node.getName());
			nodeDir.setParentId(node.getParentId());
			directoryList.add(nodeDir);

			List<Directory.Node> currentChildren = node.getChildren();

			if (referringIssues.containsKey(node.getId())) {
				for (TrackerItemDto item : referringIssues.get(node.getId())) {
					DirectoryDto dir = new DirectoryDto(item);
					dir.setParentId(node.getId());
					directoryList.add(dir);
				}
			}

			extendNodesWithReferringIssues(currentChildren, directoryList, referringIssues);
		}
	}
}
