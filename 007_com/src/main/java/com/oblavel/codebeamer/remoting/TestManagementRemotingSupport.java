package com.oblavel.codebeamer.remoting;

import com.google.common.base.Predicates;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.testmanagement.TestRunDefaults;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.TestRunManager.TestResultParams;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.testmanagement.AbstractTestSet;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestRunnerEngine;
import com.oblavel.codebeamer.manager.testmanagement.util.TestCaseRunStatsBuilder;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * The test run operations of the REST and export API: test cases, leaf test case runs and
 * statistics of test runs, creating test set runs and recording test case results.
 */
public class TestManagementRemotingSupport {

	private static final Logger logger = Logger.getLogger(TestManagementRemotingSupport.class);

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TestRunManager testRunManager;

	@Autowired
	private TestCaseRunStatsBuilder testCaseRunStatsBuilder;

	/**
	 * The test run items as {@link TestRun}s, by item id.
	 */
	public Map<Integer, TestRun> castToTestRuns(UserDto user, List<TrackerItemDto> testRunItems) {
		// Returns whatever the test run manager converts, keyed by item id.
		return testRunManager.convertToTestRuns(testRunItems, user);
	}

	/**
	 * The test cases of each test run, by test run id.
	 */
	public Map<Integer, List<TrackerItemDto>> getTestCasesOfTestRuns(UserDto user, List<TrackerItemDto> testRunItems) {
		// A LinkedHashMap keeps the order of the given items. An item given twice keeps the
		// position of its first occurrence.
		Map<Integer, List<TrackerItemDto>> result = new LinkedHashMap<Integer, List<TrackerItemDto>>();
		for (TrackerItemDto testRunItem : testRunItems) {
			// A new TestRun is built for each item with the given user on every call.
			result.put(testRunItem.getId(), new TestRun(testRunItem, user, applicationContext).getTestCases());
		}
		return result;
	}

	/**
	 * The leaf test case runs under each test run (a run without children is its own leaf), by
	 * test run id.
	 */
	public Map<Integer, List<TrackerItemDto>> getLeafTestCaseRuns(UserDto user, List<TrackerItemDto> testRunItems) {
		Map<Integer, List<TrackerItemDto>> result = new LinkedHashMap<Integer, List<TrackerItemDto>>();
		for (TrackerItemDto testRunItem : testRunItems) {
			TestRun testRun = new TestRun(testRunItem, user, applicationContext);
			result.put(testRunItem.getId(), TestRun.unwrap(testRun.getLeafChildTestRuns()));
		}
		return result;
	}

	/**
	 * The execution statistics of the leaf test case runs of each test run (see
	 * {@link TestCaseRunStatsBuilder}), by test run id.
	 */
	public Map<Integer, Map<String, Integer>> getTestRunStats(UserDto user, List<TrackerItemDto> testRunItems) {
		Map<Integer, Map<String, Integer>> result = new LinkedHashMap<Integer, Map<String, Integer>>();
		for (TrackerItemDto testRunItem : testRunItems) {
			TestRun testRun = new TestRun(testRunItem, user, applicationContext);
			// Only leaf test case runs are counted, so nested runs count once.
			result.put(testRunItem.getId(), testCaseRunStatsBuilder.buildTestCaseRunStats(testRun.getLeafChildTestRuns()));
		}
		return result;
	}

	/**
	 * The test cases of a test run.
	 *
	 * @throws AccessRightsException if the test run is not found or not readable
	 */
	public List<TrackerItemDto> getTestCasesOfTestRun(UserDto user, Integer testRunId) throws AccessRightsException {
		TestRun testRun = testRunManager.findById(user, testRunId);
		// A missing run is reported as an access rights failure.
		if (testRun == null) {
			throw new AccessRightsException("TestRun with id #" + testRunId + " is not found");
		}
		return testRun.getTestCases();
	}

	/**
	 * Creates a test set run for a test set or for test cases, with the defaults of the test run
	 * editor, and generates its test case runs.
	 *
	 * @param testSetRunItem the fields of the new run (optional); without a tracker, the default
	 *        test run tracker of the test set's or test cases' project is used
	 * @return the created test set run
	 */
	public TrackerItemDto createTestSetRun(TrackerItemDto testSetRunItem, List<TrackerItemDto> testSetOrTestCases, Boolean runOnlyAcceptedTestCases,
			UserDto user, HttpServletRequest request) throws Exception {
		// A null item is allowed and replaced by an empty one.
		if (testSetRunItem == null) {
			testSetRunItem = new TrackerItemDto();
		}
		if (testSetRunItem.getTracker() == null) {
			testSetRunItem.setTracker(findDefaultTestRunTracker(user, testSetOrTestCases, request));
		}

		TestRun testSetRun = new TestRun(testSetRunItem, user, applicationContext);
		AbstractTestSet smartTestSet = AbstractTestSet.createTestSet(testSetOrTestCases, user, applicationContext);
		new TestRunDefaults(SimpleMessageResolver.getInstance(request), applicationContext).setup(testSetRun, user, smartTestSet);
		// This is set after the editor defaults, so it overrides them. runOnlyAcceptedTestCases
		// must not be null, because it is unboxed here.
		testSetRun.setOnlyRunAcceptedTestCases(runOnlyAcceptedTestCases.booleanValue());
		// A virtual test set, made from test cases, stores its cases on the run. Otherwise the run
		// refers to the test set issue.
		if (smartTestSet.isVirtual()) {
			testSetRun.setTestCases(smartTestSet.getTestCases());
		} else {
			testSetRun.setTestSet(smartTestSet.getTestSetIssue());
		}

		// The test set run is stored before its test case runs are generated.
		testRunManager.createTestSetRun(user, testSetRun);

		TestRunnerEngine engine = new TestRunnerEngine(user, testSetRun, applicationContext, request);
		engine.generateTestRunsIfNecessary(runOnlyAcceptedTestCases);

		return testSetRun.getDelegate();
	}

	/**
	 * The default test run tracker of the first test set or test case whose project has one in
	 * which the user may create items.
	 */
	private TrackerDto findDefaultTestRunTracker(UserDto user, List<TrackerItemDto> testSetOrTestCases, HttpServletRequest request) {
		// The first item whose project has a default test run tracker that the user may create
		// items in is used. An empty list always throws.
		for (TrackerItemDto testSetOrTestCase : testSetOrTestCases) {
			TrackerDto testRunTracker = trackerManager.findDefaultTrackerOfType(user, testSetOrTestCase.getProject().getId(), TrackerTypeDto.TESTRUN);
			if (testRunTracker != null && trackerItemManager.canCreateNewItem(request, user, testRunTracker)) {
				return testRunTracker;
			}
		}
		throw new IllegalArgumentException("No TestRun tracker found for " + testSetOrTestCases);
	}

	/**
	 * Records the result of a test case in a test set run and completes its test case run. The item
	 * given by id is either a test case run, which is updated, or a test case: then its run in the
	 * test set run that is not completed yet is updated, or a new run is created.
	 *
	 * @param success true: PASSED, false: FAILED, null: no result is set
	 * @param conclusion stored (in descriptionFormat) unless blank
	 * @param runTime seconds (optional)
	 * @return the test case run
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public TrackerItemDto createTestCaseRunResult(UserDto user, HttpServletRequest request, TrackerItemDto testSetRunIssue,
			TrackerItemDto testCaseOrTestCaseRun, Boolean success, String conclusion, String descriptionFormat, Integer runTime,
			Integer[] reportedBugIds) throws Exception {
		SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
		TestRun testSetRun = new TestRun(testSetRunIssue, user, applicationContext);

		// The item is reloaded by id for the user. Only the id of the given item is used.
		TrackerItemDto item = trackerItemManager.findById(user, testCaseOrTestCaseRun.getId());
		if (item == null) {
			throw new AccessRightsException("TestCase or TestCaseRun with id #" + testCaseOrTestCaseRun.getId() + " is not found");
		}

		Integer editedTestRunId = null;
		TrackerItemDto testCaseIssue = item;
		// For a test case run, its first test case is the one whose result is recorded, and that
		// run is the one edited.
		if (TestRun.isTestRunType(item)) {
			List<TrackerItemDto> testCases = new TestRun(item, user, applicationContext).getTestCases();
			if (testCases.isEmpty()) {
				throw new IllegalArgumentException("TestCaseRun #" + item.getId() + " has no TestCase");
			}
			editedTestRunId = item.getId();
			testCaseIssue = testCases.get(0);
		}
		TestCase testCase = new TestCase(testCaseIssue, user, applicationContext);
		if (editedTestRunId == null) {
			// For a test case, its first open run in this test set run is reused. When there is
			// none, the id stays null and a new run is prepared.
			List<TestRun> openRuns = testRunManager.findTestCaseRunsForTestCase(testSetRun, testCase, true, Predicates.not(TestRun.COMPLETED_TESTRUNS));
			if (!openRuns.isEmpty()) {
				editedTestRunId = openRuns.get(0).getDelegate().getId();
			}
		}

		TestRun testCaseRun = testRunManager.prepareTestCaseRunWithDefaults(editedTestRunId, user, testSetRun, testCase, resolver, null);

		TestRun.TestRunResult result = success == null ? null : (success.booleanValue() ? TestRun.TestRunResult.PASSED : TestRun.TestRunResult.FAILED);
		TestResultParams params = new TestResultParams()
			.setResult(result)
			.setRequest(request)
			.setConclusion(conclusion)
			.setReportedBugIds(Arrays.asList(reportedBugIds));
		if (runTime != null) {
			params.setTimeSpent(runTime.intValue());
		}
		// The description format only matters for a conclusion, so it is set only when there is
		// one.
		if (!StringUtils.isBlank(conclusion)) {
			testCaseRun.getDelegate().setDescriptionFormat(descriptionFormat);
		}
		logger.info("Saving the result " + result + " of " + testCaseIssue + " in " + testSetRunIssue);
		// The run is saved as completed, whatever the result.
		testRunManager.saveCompletedTestCaseRun(user, testCase, testCaseRun, params, null, null);

		return testCaseRun.getDelegate();
	}
}
