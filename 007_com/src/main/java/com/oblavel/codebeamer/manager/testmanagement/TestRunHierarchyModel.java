/*
 * Plans the test case runs of a test set run and matches them against the runs that already exist.
 * build walks the set run's test cases, drops those failing the runnability predicate or the
 * config's filter, and stores one TestCaseRunContext per parameter map, or one without parameters,
 * in testCasesToRun keyed by Cursor. compareAndFillExistingTestRuns, called after build, attaches
 * existing runs to matching contexts and sorts cursors into existing, obsolete and missing.
 * mergeTestParameters turns the parameterized contexts into cloned test cases with their parameter
 * values substituted.
 */
package com.oblavel.codebeamer.manager.testmanagement;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.testmanagement.generator.TestRunGeneratorConfig;
import com.oblavel.codebeamer.manager.testmanagement.parameters.ITestParametersResolver;
import com.oblavel.codebeamer.manager.testmanagement.parameters.TestParameters;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.SafeStopWatch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;

/**
 * Builds up a model, which stores the test parameters, containerTestSets and
 * other data for each of the planned test run generations.
 * <p>
 * {@link #build(UserDto, TestRun, TestRunGeneratorConfig)} walks on the
 * {@link TestRun#getTestCases() TestCases} of the test set run and adds one
 * planned run per test case, or one per parameter set when an
 * {@link ITestParametersResolver} finds parameters for it.
 * <p>
 * {@link #compareAndFillExistingTestRuns(TestRun)} then matches the planned
 * runs with the already existing test case runs of the test set run.
 */
public class TestRunHierarchyModel {

	private static final Logger logger = Logger.getLogger(TestRunHierarchyModel.class);

	private ApplicationContext ctx;
	
	/**
	 * Optional: stays null when the context has no resolver bean; build uses it only when the
	 * config supplies no resolver.
	 */
	@Autowired(required = false)
	private ITestParametersResolver<?> parametersResolver;

	
	public TestRunHierarchyModel(ApplicationContext ctx) {
		this.ctx = ctx;
		// Injects the @Autowired fields from ctx; ctx is also kept for casting test cases and
		// warming the step reference cache.
		ControllerUtils.autoWire(this, ctx);
	}
	
	public ITestParametersResolver getParametersResolver() {
		return parametersResolver;
	}

	public void setParametersResolver(ITestParametersResolver parametersResolver) {
		this.parametersResolver = parametersResolver;
	}

	/**
	 * One planned run. testParameters stays null for an unparameterized run, and testCaseRun stays
	 * null until compareAndFillExistingTestRuns finds a matching existing run.
	 */
	public static class TestCaseRunContext {
		public Cursor cursor;
		public TestCase testCase;
		public TestRun testCaseRun;
		public List<TrackerItemDto> containerTestSets = new ArrayList<>();
		public TestParameters allParametersForTestCase;
		public Map<String, ?> testParameters = null;

		@Override
		public String toString() {
			return "TestCaseRunContext[testCase:"+testCase+
					", testCaseRun:"+testCaseRun+
					", cursor:"+cursor+
					"]";
		}

		public TestCaseRunContext setCursor(Cursor c) {
			this.cursor = c;
			return this;
		}
		public TestCase getTestCase() {
			return testCase;
		}
		public TestCaseRunContext setTestCase(TestCase testCase) {
			this.testCase = testCase;
			return this;
		}
		public TestCaseRunContext setTestCaseRun(TestRun testCaseRun) {
			this.testCaseRun = testCaseRun;
			return this;
		}
		public TestCaseRunContext setContainerTestSets(List<TrackerItemDto> containerTestSets) {
			this.containerTestSets = containerTestSets;
			return this;
		}
		public TestCaseRunContext setAllParametersForTestCase(TestParameters allParametersForTestCase) {
			this.allParametersForTestCase = allParametersForTestCase;
			return this;
		}
		
		public TestCaseRunContext setTestParameters(Map<String, ?> testParameters) {
			this.testParameters = testParameters;
			return this;
		}

		/**
		 * Returns null when there are no parameters or no test case. Otherwise it replaces
		 * testCase with a clone before substituting values, so the instance held before this call
		 * keeps its parameters.
		 */
		protected TestCase mergeTestParameters(UserDto user) {
			if (CollectionUtils.isEmpty(testParameters) || testCase == null) {
				return null;
			}
			
			testCase = cloneTestCase(testCase);
			testCase.replaceParameters(testParameters);
			return testCase;
		}
	}

	/**
	 * Copies the issue, puts the original id and version onto the copy, filters its attachments
	 * through TestRunManager, and rewraps it with the original user and context.
	 */
	private static TestCase cloneTestCase(TestCase toClone) {
		TrackerItemDto item = toClone.getIssue();
		TrackerItemDto copy = item.copyToNewInstance();
		copy.setId(item.getId());
		copy.setVersion(item.getVersion());
		copy = TestRunManager.filterTestCaseRunAttachmentsToCopy(copy);
		
		toClone = TestCase.cast(copy, toClone.user, toClone.applicationContext);
		return toClone;
	}

	/**
	 * Insertion order follows the test set run's order, so missing runs are reported in that
	 * order. A later put with an equal cursor replaces the earlier context.
	 */
	private LinkedHashMap<Cursor, TestCaseRunContext> testCasesToRun = new LinkedHashMap<Cursor, TestCaseRunContext>();
	/**
	 * Replaced in every build call by the config or set run predicate.
	 */
	private Predicate<TrackerItemDto> isTestCaseRunnable = Predicates.alwaysTrue();

	public void build(UserDto user, TestRun testSetRun) {
		build(user, testSetRun, null);
	}
	/**
	 * build up the model.
	 */
	public void build(UserDto user, TestRun testSetRun, TestRunGeneratorConfig cfg) {
		if (cfg == null) {
			// A default config stands in when none is given.
			cfg = new TestRunGeneratorConfig();
		}
		Predicate<TestCase> buildForTestCase = cfg.getTestCasesFilter();
		
		ITestParametersResolver paramsResolver = cfg.getParametersResolver();
		if (paramsResolver == null) {
			paramsResolver = getParametersResolver();
		}

		SafeStopWatch sw = new SafeStopWatch();
		logger.info("Building TestRunHierarchy for "+testSetRun+", using config:"+cfg);
		sw.start();

		// A non-null override in the config wins over the setting stored in the test set run.
		if (cfg.getRunOnlyAcceptedTestCases()!=null) {
			boolean runOnlyAcceptedTestCases = cfg.getRunOnlyAcceptedTestCases();
			logger.info("Using overridden value for runOnlyAcceptedTestCases:"+runOnlyAcceptedTestCases);
			isTestCaseRunnable = TestRun.getRunnablePredicate(runOnlyAcceptedTestCases, cfg.isSkipFolderAndInformation());
		} else {
			// load based on the config in the setRun
			isTestCaseRunnable = testSetRun.getRunnablePredicate(cfg.isSkipFolderAndInformation());
		}
		
		List<TrackerItemDto> testCases = testSetRun.getTestCases();
		// Warmed once for the whole list before the per test case work in the loop.
		TestStepReferenceResolverCache.getInstance(ctx).warmupCache(testCases);
		// Counts every position in the list, skipped ones included. Example: if the first test
		// case is not runnable, the second still gets index 1.
		int index = 0;
		for (TrackerItemDto testCase : testCases) {
			TestCase tc = TestCase.cast(testCase, user, ctx);
			if (!isRunnable(tc)) {
				index++;
				continue;
			}
			if (buildForTestCase.apply(tc)) {
				List<TrackerItemDto> containerTestSets = getContainerTestSets(testCase);
				TestParameters<?> parameters = null;
				if (paramsResolver != null) {
					parameters = paramsResolver.resolveTestParametersForTestCase(user, testSetRun, tc,
							containerTestSets);

				}
				// No parameters yields exactly one run with null params, so its cursor carries no
				// parameters hash.
				if (parameters == null || parameters.isEmpty()) {
					if (logger.isDebugEnabled()) {
						logger.debug("No parameters for " + testCase + ", will create 1/single TestRun for this");
					}
					addRun(tc, null, containerTestSets, parameters, index);
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("Found " + parameters.size() + " parameters for " + testCase);
					}
					// One run per parameter map; e.g. 3 maps give 3 cursors sharing id and index
					// but differing in hash. Maps with equal hashes collapse into one entry.
					for (Map<String, ?> params : parameters) {
						addRun(tc, params, containerTestSets, parameters, index);
					}
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Skipping TestCase " + tc);
				}
			}
			// Also reached for test cases the config filter skipped, keeping indexes aligned with
			// list positions.
			index++;
		}
		sw.stop();
		logger.info("Building TestRunHierarchy with " + testCasesToRun.size() + " items took "
				+ sw.getLastTaskTimeMillis() + " ms, memory=" + sw.getLastUsedMemory() +"k");
	}

	/**
	 * Nothing in this class changes it, so cursors always carry the test case version.
	 */
	private boolean testCasesVersioned = true;

	private Pair<Cursor, TestCaseRunContext> addRun(TestCase tc, Map<String, ?> params,
			List<TrackerItemDto> containerTestSets, TestParameters<?> parameters, int index) {
		
		// Each planned run gets its own clone, so runs of the same test case don't share one
		// TestCase.
		tc = cloneTestCase(tc);
		final TrackerItemDto testCase = tc.getIssue();

		TestCaseRunContext runContext = new TestCaseRunContext();
		// The cursor built here must equal the one createIndexOfTestCaseRuns builds for the same
		// run, or matching fails.
		Cursor cursor = new Cursor(testCase.getId(), index);
		if (testCasesVersioned) {
			cursor.setTestCaseVersion(testCase.getVersion());
		} else {
			cursor.setTestCaseVersion(null);
		}
		if (params != null) {
			String hash = TestParameters.getParametersHash(params);
			cursor.setParametersHash(hash);
		}
		runContext.cursor = cursor;
		runContext.testCase = tc;
		runContext.containerTestSets = containerTestSets;
		runContext.testParameters = params;
		runContext.allParametersForTestCase = parameters;
		testCasesToRun.put(cursor, runContext);
		return Pair.of(cursor, runContext);
	}

	private List<TrackerItemDto> getContainerTestSets(TrackerItemDto testCase) {
		List<TrackerItemDto> containerTestSets = null;
		// Only expanded test cases carry their container test sets; others get an empty list,
		// never null.
		if (testCase instanceof TestSetExpander.TestWithContainerTestSets) {
			containerTestSets = ((TestSetExpander.TestWithContainerTestSets)testCase).getContainerTestSets();
		}
		if (containerTestSets == null) {
			containerTestSets = new ArrayList<>(0);
		}
		return containerTestSets;
	}

	private boolean isRunnable(TestCase tc) {
		return isTestCaseRunnable.apply(tc.getIssue());
	}

	public Map<Cursor, TestCaseRunContext> getTestCasesToRun() {
		return testCasesToRun;
	}

	/**
	 * Only contexts with parameters produce a result; each of those contexts has its testCase
	 * swapped for the merged clone.
	 */
	public List<TestCase> mergeTestParameters(UserDto user) {
		List<TestCase> merged = new ArrayList<>();
		for (Map.Entry<Cursor, TestCaseRunContext> entry : getTestCasesToRun().entrySet()) {
			TestCaseRunContext runContext = entry.getValue();
			TestCase mergedTC = runContext.mergeTestParameters(user);
			if (mergedTC != null) {
				merged.add(mergedTC);
			}
		}
		return merged;
	}

	private TestCaseRunContext findContext(Cursor c) {
		return testCasesToRun.get(c);
	}

	/**
	 * Cursors of existing runs that are still planned, of existing runs no plan covers, and of
	 * planned runs with no existing run.
	 */
	public static class PlannedRunsComparedToExistingRuns {
		LinkedHashMap<Cursor, TestRun> existingRuns = new LinkedHashMap<Cursor, TestRun>();
		LinkedHashMap<Cursor, TestRun> obsoleteRuns = new LinkedHashMap<Cursor, TestRun>();
		LinkedHashMap<Cursor, TestCaseRunContext> missingRuns = new LinkedHashMap<Cursor, TestCaseRunContext>();
	}
	/**
	 * Indexes the set run's current test case runs by cursor, then compares them with the planned
	 * ones.
	 */
	public PlannedRunsComparedToExistingRuns compareAndFillExistingTestRuns(TestRun testSetRun) {
		LinkedHashMap<Cursor, TestRun> existingTestCaseRuns = testSetRun.createIndexOfTestCaseRuns();
		return compareAndFillExistingTestRuns(existingTestCaseRuns);
	}
	public PlannedRunsComparedToExistingRuns compareAndFillExistingTestRuns(LinkedHashMap<Cursor, TestRun> existingRuns) {	
		PlannedRunsComparedToExistingRuns result = new PlannedRunsComparedToExistingRuns();

		for (Map.Entry<Cursor, TestRun> entry : existingRuns.entrySet()) {
			Cursor c = entry.getKey();
			TestRun existingrun = entry.getValue();
			
			TestCaseRunContext runContext = findContext(c);
			// An existing run whose cursor matches no planned run, e.g. because its version or
			// parameters hash differs, is obsolete.
			if (runContext == null) {
				result.obsoleteRuns.put(c, existingrun);
				continue;
			}
			// Stored on the model's own context, so the link stays visible through
			// getTestCasesToRun after this call.
			runContext.testCaseRun = existingrun;
			result.existingRuns.put(c, existingrun);
		}
			
		// Second pass: planned contexts still without a run are missing. A run attached by an
		// earlier call also counts as present here.
		for (Map.Entry<Cursor, TestCaseRunContext> entry : testCasesToRun.entrySet()) {
			Cursor c = entry.getKey();
			TestCaseRunContext runContext = entry.getValue();
			if (runContext.testCaseRun == null) {
				result.missingRuns.put(c, runContext);
			}
		}
		return result;
	}

	public String toString() {
		return "TestRunHierarchyModel[testCasesToRun=#"+testCasesToRun.size()+
		", testCasesVersioned="+testCasesVersioned+"]";
	}

}
