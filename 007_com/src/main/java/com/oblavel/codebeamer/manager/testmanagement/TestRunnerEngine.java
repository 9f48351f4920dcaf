package com.oblavel.codebeamer.manager.testmanagement;

import com.google.common.base.Predicate;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.SaveTestCaseRunParameters;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.testmanagement.generator.TestGenerationAlreadyRunningException;
import com.oblavel.codebeamer.manager.testmanagement.generator.TestRunGenerationFailedExeption;
import com.oblavel.codebeamer.manager.testmanagement.generator.TestRunGeneratorConfig;
import com.oblavel.codebeamer.manager.testmanagement.parameters.ITestParametersResolver;
import com.oblavel.codebeamer.manager.testmanagement.parameters.TestParameters;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.PeriodFormatter;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class TestRunnerEngine {
	private static final Logger logger = Logger.getLogger(TestRunnerEngine.class);


	@Autowired
	private TestRunManager testRunManager;

	@Autowired
	private TestRunConcurrencyManager testRunConcurrencyManager;
    
    @Autowired
    private TrackerItemManager trackerItemManager;

    @Autowired(required=false)
	private ITestParametersResolver parametersResolver;
    
	private ApplicationContext ctx;

	/**
	 * This is the container, this iterates over.
	 * 
	 * Use {@link #getCurrentTestCaseRun()} to get the current element in the container.
	 */
	private TestRun testSetRun;

	/**
	 * The cursor pointing to the current {@link TestRun} in {@link #getTestCaseRunsRecursively()}.
	 */
	private int index = 0;

	private UserDto user;
	
	private String sessionId = null;

	private HttpServletRequest request;

	public TestRunnerEngine(UserDto user, TestRun testSetRun, ApplicationContext ctx, HttpServletRequest request) {
		this.ctx = ctx;
		ControllerUtils.autoWire(this, ctx);
		// Runs after autowiring so collaborators are present; the second constructor passes null
		// here and sets the real run once the item is loaded.
		setTestSetRun(testSetRun);
		this.user = user;
		this.sessionId = TestRunConcurrencyManager.TestCaseLock.getSessionId(request);
		this.request = request;
	}

	public TestRunnerEngine(Integer testRunId, ApplicationContext ctx, HttpServletRequest request) throws AccessRightsException {
		this(ControllerUtils.getCurrentUser(request), null, ctx, request);
		TrackerItemDto testSetRunIssue = trackerItemManager.findById(user, testRunId);
		if (testSetRunIssue == null) {
			throw new AccessRightsException("Test run #" + testRunId + " is not found or not accessible!");
		}
		// A read-only item is cloned so the TestRun built from it can be modified.
		if (testSetRunIssue instanceof ReadOnlyTrackerItemDto) {
			testSetRunIssue = testSetRunIssue.clone();
		}
		setTestSetRun(new TestRun(testSetRunIssue, user, ctx));
		this.request = request;
	}

	public UserDto getUser() {
		return user;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * Caches the test case runs of a test set run, sorted by their delegates.
	 */
	private LoadingCache<TestRun, List<TestRun>> testCaseRunsRecursiveCache = CacheBuilder
		.newBuilder()
		.softValues()
		.expireAfterWrite(30, TimeUnit.MINUTES)
		.build(new CacheLoader<TestRun, List<TestRun>>() {
			// Ordering by the delegates gives the cursor a stable index for each run across cache
			// reloads.
			private final Comparator<TestRun> SORTER = new Comparator<TestRun>() {
					public int compare(TestRun o1, TestRun o2) {
						return IdentifiableDto.compare(o1.getDelegate(), o2.getDelegate());
					}
				};

			@Override
			public List<TestRun> load(TestRun _testSetRun) throws Exception {
				// The loaded list is a sorted copy, so sorting never reorders the collection the
				// test set run returned.
				List<TestRun> runs = new ArrayList(_testSetRun.getTestCaseRunsRecursively());
				Collections.sort(runs, SORTER);
				return runs;
			}
		});
	/**
	 * Keyed by the current test set run object; after clearCaches replaces it with a reloaded one,
	 * the old entry is also invalidated.
	 */
	private List<TestRun> getTestCaseRunsRecursively() throws CodebeamerRuntimeException {
		return testCaseRunsRecursiveCache.getUnchecked(getTestSetRun());
	}
	

	public TestRun getTestSetRun() {
		return testSetRun;
	}
	private void setTestSetRun(TestRun run) {
		testSetRun = run;
	}
	
	public Cursor getCursor() {
		TestRun sel = getCurrentTestCaseRun();
		if (sel == null)
			return null;
		
		return sel.parseCursor();
	}
	
	
	/**
	 * Caches the built {@link TestCase} per cursor index.
	 */
	private Map<Integer, TestCase> testCasesCache = new LinkedHashMap();
	
	public TestCase getCurrentTestCase() {
		// Entries are keyed by cursor position only, so they stay valid only while the run list
		// keeps its order; clearCaches empties this map whenever that list is rebuilt.
		TestCase testCase = testCasesCache.get(index);
		if (testCase != null) return testCase;
		
		TestRun tr = getCurrentTestCaseRun();
		if (tr == null) {
			logger.warn("No TestCaseRun is selected? " + tr);
			return null; // nothing is selected
		}
		
		testCase = tr.buildTestCaseForRun();

		testCasesCache.put(index, testCase);
		
		return testCase;
	}
	
	/**
	 * Collects the completed or suspended test case runs.
	 */
	public List<TestRun> getCompletedTestCaseRuns() {
		List<TestRun> testCaseRuns = getTestCaseRunsRecursively();
		List<TestRun> completed = new ArrayList(testCaseRuns.size());
		for (TestRun run : testCaseRuns) {
			if (run == null) continue;
			if (run.isCompletedOrSuspended() == false) continue;
			
			completed.add(run);
		}
		return completed;
	}
	
	public int getNumberOfCompletedTestCaseRuns() {
		return getCompletedTestCaseRuns().size();
	}

	/**
	 * Percentage of the completed runs per result, relative to all runs of this test set.
	 */
	public Map<TestRun.TestRunResult, Integer> calculatePercentageByRunResult() {
		List<TestRun> testCaseRunsCompleted = getCompletedTestCaseRuns();
		int total = getTotalNumberOfRunsTillFinished();
		return calculatePercentageByRunResult(testCaseRunsCompleted, total);
	}
	
	public Integer getTotalPercentage() {
		double runs = getCompletedTestCaseRuns().size();
		double allCases = getTotalNumberOfRunsTillFinished();
		// A zero total yields NaN and Math.round(NaN) returns 0, so an empty test set reports 0
		// rather than failing.
		return (int) Math.round(100.0 * runs / allCases);
	}

	/**
	 * Percentage of the given runs per result, relative to the given total, rounded.
	 *
	 * @param testCaseRuns
	 * @param noTestCases
	 */
	public static Map<TestRun.TestRunResult, Integer> calculatePercentageByRunResult(List<TestRun> testCaseRuns, int noTestCases) {
		Map<TestRun.TestRunResult, Integer> result  = getDistribution(testCaseRuns);

		for (TestRun.TestRunResult runResult : TestRun.TestRunResult.values()) {

			// how much of the progress bar to fill of this color
			int count = result.get(runResult);

			// A zero noTestCases gives NaN or Infinity; Math.round turns these into 0 or
			// Integer.MAX_VALUE. Rounding each result separately means the percentages need not
			// sum to 100, e.g. three results of 1 out of 3 give 33 each, 99 in all.
			double precise = 100d * count / noTestCases;

			int percentage = (int)Math.round(precise);
			result.put(runResult, percentage);
		}
		return result;
	}


	/**
	 * Counts the runs per result.
	 * @param testCaseRuns
	 */
	public static Map<TestRun.TestRunResult, Integer> getDistribution(List<TestRun> testCaseRuns) {
		Map<TestRun.TestRunResult, Integer> result  = new HashMap<TestRun.TestRunResult, Integer>();

		for (TestRun.TestRunResult runResult : TestRun.TestRunResult.values()) {
			result.put(runResult, 0);
		}

		if (testCaseRuns != null)  {
			for (TestRun testCaseRun : testCaseRuns) {
				// Passing null means no default result is applied, so a run with no result of its
				// own is counted nowhere.
				TestRun.TestRunResult runResult = testCaseRun.getTestRunResult(null); // WARNING doesn't consider the Default result!
				// Partly passed runs fall into the PASSED bucket, so the PARTLY_PASSED count
				// always stays 0.
				if (runResult == TestRun.TestRunResult.PARTLY_PASSED) {
					// partly passed is counted as passed
					runResult = TestRun.TestRunResult.PASSED;
				}

				if (runResult != null) {
					Integer count = result.get(runResult);
					count++;
					result.put(runResult, count);
				}
			}
		}

		return result;
	}

	public Map<TestRun.TestRunResult, Integer> getDistribution() {
		List<TestRun> completedTestCaseRuns = getCompletedTestCaseRuns();
		return getDistribution(completedTestCaseRuns);
	}
	
	public Map<TestRun.TestRunResult, Integer> getProgress() {
		return calculatePercentageByRunResult();
	}
	
	public int getTimeSpent() {
		int total = 0;
		List<TestRun> testCaseRuns = getCompletedTestCaseRuns();
		for (TestRun testCaseRun : testCaseRuns) {
			total += testCaseRun.getRuntime();
		}
		
		return total;
	}
	
	public String getTimeSpentHuman() {
		return PeriodFormatter.formatPeriodForHumans(getTimeSpent());
	}
	
	/**
	 * @return how much tests are registered for this {@link #getTestSetRun()}, including their parameter sets.
	 */
	public int getTotalNumberOfTestCases() {
		return getTestCaseRunsRecursively().size();
	}

	/**
	 * @return the test cases of the runs which are not yet completed
	 */
	public List<TrackerItemDto> getTestCasesWaitingForRun() {
		List<TrackerItemDto> runnableTestCases = new ArrayList();


		// Each test case appears once per run, so a test case with several parameter sets is added
		// several times.
		for (TestRun toRun : getTestCaseRunsRecursively()) {
			// COLLECT THE RUNNABLE TESTCASES FROM ALL RUNS
			runnableTestCases.addAll(toRun.getTestCases());
		}


		// REMOVE FROM THE RUNNABLE TESTCASES THOSE THAT ARE FINISHED
		List<TestRun> completedRuns = getCompletedTestCaseRuns();
		List<TrackerItemDto> testCasesStillOpen = new ArrayList<TrackerItemDto>(runnableTestCases);
		for (TestRun run : completedRuns) {
			List<TrackerItemDto> testCases = run.getTestCases();
			for (TrackerItemDto tc : testCases) {
				// List.remove drops only one occurrence per completed run, so a test case still
				// appears once for every run that is not completed.
				testCasesStillOpen.remove(tc);
			}
		}

		return testCasesStillOpen;
	}


	/**
	 * @return how much tests should be executed to complete this test set
	 */
	public int getTotalNumberOfRunsTillFinished() {
		return getTestCaseRunsRecursively().size();
	}

	/**
	 * @return the index of the current {@link TestRun} in {@link #getTestSetRun()}'s child test-case-runs
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Changes the index cursor pointing to the {@link #getTestSetRun()}'s child test-case-runs.
	 * 
	 * @param testRunIndex the index of the {@link TestRun} in {@link #getTestSetRun()}'s children
	 * @return true if there is a {@link TestRun} at that index
	 */
	public boolean moveTestCaseCursorToIndex(int testRunIndex) {
		// No bounds check here; an out-of-range index is stored and simply makes
		// getCurrentTestCaseRun return null.
		this.index = testRunIndex;
		return getCurrentTestCaseRun() != null;
	}

	/**
	 *  This way, from the 3rd item you can jump to the first with {@link #moveToNext(boolean)}, or to the last with {@link #moveToPrev(boolean)}.
	 */
	private boolean navigationWrapsAround = true; 
	public boolean isNavigationWrapsAround() {
		return navigationWrapsAround;
	}
	/**
	 * see {@link #isNavigationWrapsAround()}
	 */
	public TestRunnerEngine setNavigationWrapsAround(boolean navigationWrapsAround) {
		this.navigationWrapsAround = navigationWrapsAround;
		return this;
	}
	
	public boolean moveToFirst(boolean onlyPending) throws SequentialTestSetLocked {
		return moveToIndex(0, onlyPending, +1);
	}
	private int getLastIndex() {
		int last =  getTestCaseRunsRecursively().size() - 1;
		return last;
	}
	public boolean moveToLast(boolean onlyPending) throws SequentialTestSetLocked {
		return moveToIndex(getLastIndex(), onlyPending, -1);
	}

	/**
	 * @param idx start looking form this index.
	 * @param onlyPending should it jump over the finished tests
	 * @param direction the direction for the movement, positive or negative. It is not the signum, 15 is a valid direction means 15spot forward jump looking for a {@link #isCurrentTestCaseAvailable()}
	 * @throws SequentialTestSetLocked
	 */
	public boolean moveToIndex(int idx, boolean onlyPending, int direction) throws SequentialTestSetLocked {
		// The start is clamped into 0..last; with an empty list last is -1, so idx ends as -1 and
		// the move fails.
		if (idx < 0)
			idx = 0;
		int last = getLastIndex();
		if (idx > last)
			idx = last;
		
		// A zero direction becomes the sign of the jump from the current index, e.g. moving from 5
		// to 2 searches backwards; if idx equals the index it stays 0 and moveBy then treats it as
		// +1.
		if (direction == 0) {
			direction = Integer.signum(idx - getIndex());
		}
		
		boolean success = moveTestCaseCursorToIndex(idx);
			
		// don't allow running the TestCase, if the current cursor points to a finished test
		if (success) {
			if (onlyPending) {
				boolean startRunnable = isCurrentTestCaseAvailable();
				if (startRunnable == false) { // Because you can not run a finished TestCase.
					// When the target is not available, the search continues from it in the given
					// direction until an available run is found or the cursor leaves the list.
					success = moveBy(direction, onlyPending);		
				}
			}
		}
		
		return success;
	}
	
	/**
	 * @param delta is the relative movement among the test case runs. If there are {@link TestParameters} then the same {@link TestCase}
	 * has a run for each parameter set.
	 * @param onlyPending true if only the runs available by {@link #isCurrentTestCaseAvailable()} should be selected.
	 * @throws SequentialTestSetLocked
	 */
	public boolean moveBy(int delta, boolean onlyPending) throws SequentialTestSetLocked {
		boolean success = false;
		
		// Zero is forced to one step forward, otherwise the loop below would never advance.
		if (delta == 0) delta = 1;
		do { // one after the next
			int idx = getIndex();
			
			if (logger.isDebugEnabled()) {
				logger.debug("Moving cursor by " + delta);
			}
			// Steps by delta each round; a delta larger than 1 skips runs in between, and stepping
			// past either end stops with false, leaving the cursor out of range.
			success = moveTestCaseCursorToIndex(idx + delta);
			
			if (logger.isDebugEnabled()) {
				logger.debug("Moved cursor to: " + getCurrentTestCase());
			}
		} while (success && onlyPending && isCurrentTestCaseAvailable() == false);
		
		return success;
	}
	
	Predicate<TestRun> isTestRunnable = null; // if null then the default
	
	/**
	 * Redefine it locally if you need.
	 */
	public static Predicate<TestRun> defaultTestRunnablePredicate = new Predicate<TestRun>() {
		public boolean apply(TestRun testCaseRun) {
			// A run is pending only while neither the run nor its delegate item is finished.
			if (testCaseRun.isCompletedOrSuspended()) 
				return false;
			if (testCaseRun.getDelegate().isResolvedOrClosed()) return false; // Because you can not run an already finished TestCase.  
			return true;
		}
	};
	
	/**
	 * @return true if:
	 * <ul>
	 * <li> there was a successful {@link #moveToNext(boolean)}/{@link #moveBy(int, boolean)}/{@link #moveToLast(boolean)} or something else.
	 * <li> if the {@link TestCase} is not locked by anybody else!
	 * <li> and the user can see this {@link TestCase}/{@link TestRun} itself
	 * </ul>
	 */
	public boolean isCurrentTestCaseAvailable() throws SequentialTestSetLocked {
		TestRun testCaseRun = getCurrentTestCaseRun();
		if (logger.isDebugEnabled()) {
			logger.debug("Current test case is:" + getCurrentTestCase() + ", has run:" + testCaseRun);
		}
		if (testCaseRun == null) return false;
		Predicate<TestRun> predicate = isTestRunnable == null ? defaultTestRunnablePredicate : isTestRunnable;
		boolean runnable = predicate.apply(testCaseRun);

		if (runnable == false) 
			return false;

		if (getCurrentTestCase() == null)
			return false;

		// For a sequential test set a lock held by someone else throws instead of returning false,
		// so navigation with onlyPending can abort with SequentialTestSetLocked.
		return isCurrentTestCaseLockedBySomebodyElse() == false;
	}

	public TestRun getCurrentTestCaseRun() {
		List<TestRun> testCaseRuns = getTestCaseRunsRecursively();
				
		TestRun selectedTestCaseRun = null;
		if (index >= 0 && index < testCaseRuns.size()) {
			selectedTestCaseRun = testCaseRuns.get(index);
		}
		return selectedTestCaseRun;
	}
	
	/**
	 * @param onlyPending see {@link #isCurrentTestCaseAvailable()}
	 */
	public boolean moveToPrev(boolean onlyPending) throws SequentialTestSetLocked {
		boolean success = moveBy(-1, onlyPending);
		// moveBy leaves the cursor out of range on failure; wrapping to the last pending run
		// restores a valid position.
		if (success == false && navigationWrapsAround) {
			return moveToLast(onlyPending);
		}
		return success;
	}
	/**
	 * @param onlyPending see {@link #isCurrentTestCaseAvailable()}
	 */
	public boolean moveToNext(boolean onlyPending) throws SequentialTestSetLocked {
		boolean success = moveBy(+1, onlyPending);
		// Wrapping to the first pending run also restores a valid cursor after moveBy ran off the
		// end.
		if (success == false && navigationWrapsAround) {
			return moveToFirst(onlyPending);
		}
		return success;
	}
	/**
	 * <p>Checks if currently selected {@link TestCase} is the same as what would be returned if you call {@link #moveToFirst(boolean)}.
	 * Afterwards the cursor is moved back towards the original index.
	 */
	public boolean isAtFirstPendingTestWithoutWrapping() throws SequentialTestSetLocked {
		int old = getIndex();
		// This moves the cursor as a side effect and also builds and caches TestCases while
		// searching.
		moveToFirst(true);
		int first = getIndex();
		
		// Moving back searches backwards from old with onlyPending, so the cursor ends at old only
		// if that run is still pending.
		moveToIndex(old, true, -1);
		
		return first == old;
	}
	/**
	 * see {@link #isAtFirstPendingTestWithoutWrapping()}
	 */
	public boolean isAtLastPendingTestWithoutWrapping() throws SequentialTestSetLocked {
		int old = getIndex();
		moveToLast(true);
		int last = getIndex();
		
		// Moving back searches forwards from old, so a finished run at old leaves the cursor on
		// the next pending run.
		moveToIndex(old, true, +1);
		
		return last == old;
	}

	@Override
	public String toString() {
		return "TestRunnerEngine[currentTestCaseRun=" + getCurrentTestCaseRun() + ", index="
				+ index + "]";
	}
	
	/**
	 * Saves the result of the current test case run and refreshes the internal state,
	 * so the call to the other functions will return the recalculated data.
	 */
	public TestRun saveTestCaseRun(TestRunManager.TestResultParams testResultParams, Integer editedTestRunId) throws ParseException, AccessRightsException, 
			ChangeVetoedException, TimeoutException, Exception {

		TestCase tc = getCurrentTestCase();
		
		TestRunHierarchyModel.TestCaseRunContext runContext = new TestRunHierarchyModel.TestCaseRunContext();
		runContext.testCaseRun = getCurrentTestCaseRun();
		runContext.testParameters = tc.getCurrentParameters();
		runContext.cursor = getCursor();
		runContext.testCase = tc;

		if (testResultParams.defaultResult == null) {
			testResultParams.setDefaultResult(getDefaultResult());
		}
		
		SaveTestCaseRunParameters prepared = new SaveTestCaseRunParameters(user, testResultParams, runContext);
		prepared.testSetRun = getTestSetRun();
		if (editedTestRunId == null) {
			// Without an explicit id, the current run's own item is the one edited; this fails
			// with a NullPointerException when no run is selected.
			editedTestRunId = getCurrentTestCaseRun().getDelegate().getId();
		}
		prepared.prepareTestCaseRun(testRunManager, editedTestRunId);
		
		TestRun saved = testRunManager.saveTestCaseRun(prepared, new TestRunManager.PropagationRules());
		

		// Saving changes run states and parameters, so every cached view must be rebuilt from a
		// reloaded test set run.
		clearCaches(); // the parameters of the TestCase has been made obsolete

		return saved;
	}
	
	@Deprecated
	private TestRun.TestRunResult defaultResult = null;
	public TestRun.TestRunResult getDefaultResult() {
		return defaultResult;
	}
	public TestRunnerEngine setDefaultResult(TestRun.TestRunResult defaultResult) {
		this.defaultResult = defaultResult;
		return this;
	}

	public void clearCaches() {
		if (testSetRun != null) {
			// Reload comes first so the run cache, which is keyed by this object, is refilled from
			// fresh data.
			setTestSetRun(testSetRun.reload());
		}
		testCaseRunsRecursiveCache.invalidateAll();
		
		testCasesCache.clear();
		
		allParametersForTestCaseCached = null;
	}
	
	/**
	 * Locking of the test cases can be disabled with this.
	 */
	private boolean enableLocking = true;
	public boolean isEnableLocking() {
		return enableLocking;
	}
	/**
	 * @see #isEnableLocking()
	 */
	public TestRunnerEngine setEnableLocking(boolean enableLocking) {
		this.enableLocking = enableLocking;
		return this;
	}

	/**
	 * Locks or unlocks the {@link #getTestSetRun()}'s {@link TestRun}s with this test case id.
	 * 
	 * @param locked true to lock, false to unlock
	 * @return if lock/unlock was successful
	 */
	public boolean setTestCaseLocked(Integer testCaseId, boolean locked) {
		// With locking disabled every lock and unlock counts as successful.
		if (!isEnableLocking()) return true; // locking is disabled
		
		boolean success = false;
		if (testCaseId == null) return success;

		// The lock ties the user, the session and the test set run, so the same user in another
		// session counts as a different holder.
		TestRunConcurrencyManager.TestCaseLock testCaseRunLock = new TestRunConcurrencyManager.TestCaseLock(user, testCaseId, sessionId, testSetRun.getDelegate().getId());
    	if (locked) {
    		success = testRunConcurrencyManager.lockTestCaseRun(testSetRun.getDelegate(), testCaseRunLock);
    	} else {
    		success = testRunConcurrencyManager.unlockTestCaseRun(testSetRun.getDelegate(), testCaseRunLock);
    	}
    	
    	return success;
	}
	
	private boolean isCurrentTestCaseLockedBySomebodyElse() throws SequentialTestSetLocked {
		if (!isEnableLocking()) return false; // locking is disabled

        TestRunConcurrencyManager.TestCaseLock lock = testRunConcurrencyManager.findTestCaseRunLock(testSetRun.getDelegate(), getCurrentTestCase().getIssue());
		if (lock != null && lock.isLockedBy(user, sessionId) == false) {
            if (testSetRun.isSequential()) {
            	throw new SequentialTestSetLocked(lock, user, ctx);
            } else {
            	return true;
            }
        }
        return false;
	}
	
	/**
	 * Marks the {@link #getCurrentTestCase()} as locked by user
	 */
	public boolean startEditingOfCurrentTestCase() {
		boolean successFullyLocked = setLockOnCurrentTestCase(true);
		return successFullyLocked;
	}

	public boolean isNeedsTestRunGeneration() {
		TestRun tr = getTestSetRun();
		if (tr.isCompletedOrSuspended())
			return false;
		
		// Despite its name, this holds true when generation has not finished, meaning runs still
		// need to be generated.
		boolean generated = tr.isFinishedGeneration() == false;
		return generated;
	}
	
	private boolean testRunsGenerated = false;
	
	public boolean isTestRunsGenerated() {
		return testRunsGenerated;
	}
	
	/**
	 * Generates the missing {@link TestRun}s of the {@link #getTestSetRun()} if needed.
	 * 
	 * @throws CodebeamerRuntimeException
	 * @throws TestGenerationAlreadyRunningException
	 * @throws TestRunGenerationFailedExeption
	 */
	public void generateTestRunsIfNecessary() throws CodebeamerRuntimeException, TestGenerationAlreadyRunningException, TestRunGenerationFailedExeption {
		generateTestRunsIfNecessary(null);
	}
	
	public void generateTestRunsIfNecessary(Boolean runOnlyAcceptedTestCases) throws TestGenerationAlreadyRunningException, TestRunGenerationFailedExeption {
		if (isNeedsTestRunGeneration()) {
			// generate the TestRun children for the TestSet!
			try {
				TestRunGeneratorConfig cfg = new TestRunGeneratorConfig().setParametersResolver(parametersResolver).setRunOnlyAcceptedTestCases(runOnlyAcceptedTestCases);
				LinkedHashMap<TestRun, TestCase> generated = getTestSetRun().generateAllTestRuns(request, cfg);
				// Set only when this call created at least one run; a prior true value is
				// overwritten.
				testRunsGenerated = generated.isEmpty() == false;
				logger.info(generated.size() + " TestCaseRuns are generated for this testSet " + getTestSetRun());
			} catch (TestGenerationAlreadyRunningException alreadyRunning) {
				throw alreadyRunning;
			} catch (TestRunGenerationFailedExeption ex) {
				throw ex;
			} catch (Exception ex) {
				throw new TestRunGenerationFailedExeption("Failed to generate missing TestRuns for " + getTestSetRun(), ex);
			}

			// Runs only after successful generation, since every failure path throws before this.
			clearCaches(); // the generation could've changed the test case runs
		}
	}

	public boolean setLockOnCurrentTestCase(boolean locked) {
		boolean successFullyLocked = false;
		if (getCurrentTestCase() != null && getCurrentTestCase().getIssue() != null) {
			successFullyLocked = setTestCaseLocked(getCurrentTestCase().getIssue().getId(), locked);
		}
		return successFullyLocked;
	}
	
	/**
	 * caches other parameter sets of {@link #getCurrentTestCase()}
	 */
	private TestParameters allParametersForTestCaseCached = null;
	
	private TestParameters getAllParametersForTestCase() {
		// Built once from the siblings of the run current at first call; moving the cursor does
		// not refresh it, only clearCaches does.
		if (allParametersForTestCaseCached == null) {
			allParametersForTestCaseCached = new TestParameters();
			// cache it for the first call

			TestRun tr = getCurrentTestCaseRun();
			if (tr != null) {
                List<TestRun> parameterisedVariants = tr.getParameterisedSiblings();
                for (TestRun child : parameterisedVariants) {
					Map<String, String> params = child.parseUsedParameters();
					if (params != null) {
						allParametersForTestCaseCached.addOneRow(params);
					}
				}
			}
		}

		return allParametersForTestCaseCached;
	}
	
	/**
	 * @return the index of the current run among its parameterised siblings and the number of those siblings, or null if unknown.
	 */
	public Pair<Integer, Integer> getTestParametersProgressCount() {
		try {
			TestRun tr = getCurrentTestCaseRun();
			if (tr == null) {
				return null;
			}

            List<TestRun> parameterisedVariants = tr.getParameterisedSiblings();
			// The index is 0-based and is -1 when the run is not among its siblings.
			int idx = parameterisedVariants.indexOf(tr);
			return Pair.of(idx, parameterisedVariants.size());
		} catch (Throwable th) {
			logger.warn("Can not figure out the parameters' progress", th);
		}
		return null;
	}
	
	public TestRunManager.TestParametersByUsage getTestParametersByUsage() {
		TestRunManager.TestParametersByUsage parametersByUsage = new TestRunManager.TestParametersByUsage();
		TestParameters testParams = getAllParametersForTestCase();
		if (testParams != null) {
			parametersByUsage = testRunManager.getTestParametersByUsage(testParams, getTestSetRun(), getCurrentTestCase(), getCursor());
		}
		return parametersByUsage;
	}
	
	/**
	 * Finds the run of the same TestCase with everything the same, just the TestParameters changed.
	 * 
	 * Searching is done by {@link Cursor#equals(Object)}.
	 *
	 * @param paramHash the hash of the TestParameters
	 * @return the index of the {@link TestRun} with the {@link #getCursor()}, but a different {@link Cursor#getParametersHash()}, or -1 if the TestParameters are not found with that hash.
	 */
	public int findSameTestCaseWithDifferentParameter(String paramHash) {
		if (paramHash == null) return -1;

		Cursor c = getCursor();
		if (c == null) {
			logger.warn("Can not select the different parameter for the current TestCase because no TestCaseRun is selected!");
			return -1; // current TestRun is not selected?
		}

		// Copies the current cursor so the engine's own cursor is untouched; only the parameter
		// hash differs in the search.
		Cursor searchFor = new Cursor(c);
		searchFor.setParametersHash(paramHash);

		List<TestRun> runs = getTestCaseRunsRecursively();
		int idx = 0;
		for (TestRun run : runs) {
			Cursor parsed = run.parseCursor();
			// Returns the first match in sorted order; this can be the current run if the hash
			// equals its own.
			if (searchFor.equals(parsed)) {
				return idx;
			}
			idx++;
		}
		logger.info("The TestRun for parameters <" + paramHash + " is not found. Tried to find:" + searchFor);
		return -1;
	}

	public int findTestCaseRunById(Integer selectedTestCaseRunId) {
		if (selectedTestCaseRunId == null) return -1;

		List<TestRun> runs = getTestCaseRunsRecursively();
		int idx = 0;
		for (TestRun run : runs) {
			// Assumes every run's delegate has a non-null id.
			if (run.getDelegate().getId().equals(selectedTestCaseRunId)) {
				return idx;
			}
			idx++;
		}
		return -1;
	}

	public void setParametersResolver(ITestParametersResolver parametersResolver) {
		this.parametersResolver = parametersResolver;
	}

    public TrackerDto getTestRunTracker() {
        return getTestSetRun().getDelegate().getTracker();
    }

    public boolean isMissingPartlyPassResult() {
		boolean hasPartlyPassedResult = testRunManager.hasPartlyPassedResult(user, testSetRun);
		return hasPartlyPassedResult == false;
	}

	/**
	 * Skips the remaining parameter sets of the current TestCase
	 * @param req request
	 */
	public void skipRemainingParameters(HttpServletRequest req, TestRun.TestRunResult result, TestRun.TestRunStatus endRunStatus) throws Exception {
		TestCase testCase = getCurrentTestCase();
		TestRun _testSetRun = getTestSetRun();
		testRunManager.skipRemainingParameters(req, user, testCase, _testSetRun, endRunStatus, result, getCursor(), true);
		clearCaches();
	}

	public TestManagementConfig getTestManagementConfig() {
		return Config.getTestManagementConfig();
	}

    public LinkedHashMap<TestRun, TestCase> generateAllTestRuns(HttpServletRequest req) throws SequentialTestSetLocked, TestRunGenerationFailedExeption, TestGenerationAlreadyRunningException {
		return generateAllTestRuns(req, null);
    }

	public LinkedHashMap<TestRun, TestCase> generateAllTestRuns(HttpServletRequest req, Boolean skipCreation) throws SequentialTestSetLocked, TestRunGenerationFailedExeption, TestGenerationAlreadyRunningException {
		TestRunGeneratorConfig cfg = new TestRunGeneratorConfig().setParametersResolver(parametersResolver);
		if (skipCreation != null) {
			cfg.setSkipCreation(skipCreation);
		}
		cfg.setRunOnlyAcceptedTestCases(getTestSetRun().isOnlyRunAcceptedTestCases());
		return getTestSetRun().generateAllTestRuns(req, cfg);
	}

	public TestRun findLastTestRunBy(UserDto runner) {
		if (runner == null) return null;

		TestRun lastRun = null;
		Date lastRunDate = null;

		List<TestRun> runs = testSetRun.getLeafChildTestRuns();
		if (runs != null) {
			for (TestRun testCaseRun : runs) {
				TrackerItemDto tc = testCaseRun.getDelegate();
				// Only runs last modified by the runner count, whoever created them.
				if (runner.equals(tc.getModifier())) {
					Date created = tc.getSubmittedAt();
					Date modified = tc.getModifiedAt();
					if (modified != null && created != null) {
						long modifiedSinceCreated = modified.getTime() - created.getTime();
						// A run modified within 500 ms of creation is treated as never executed,
						// so generated but untouched runs are skipped.
						if (modifiedSinceCreated > 500/*don't get too precise!*/) {
							// Strictly later dates win, so among equal modification times the
							// first run in list order is kept.
							if (lastRunDate == null || modified.after(lastRunDate)) {
								lastRunDate = modified;
								lastRun = testCaseRun;

								if (logger.isDebugEnabled()) {
									logger.debug("The last modified TestRun so far:" + lastRun + ", modified:" + lastRunDate);
								}
							}
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("Not modified since created:" + tc + ", delta:" + modifiedSinceCreated);
							}
						}
					}
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Found last modified TestCaseRun:" + lastRun + " in TestSetRun:" + testSetRun);
			}
		}
		return lastRun;
	}
}
