/*
 * Form command behind the test run editor: it binds the test set, the chosen test configurations,
 * the tests, the baseline and the rerun options for one tracker item, which it wraps lazily as a
 * TestRun. Release and test configuration accessors read and write through that wrapper. The
 * layout list drops the fields the run manages itself. On restart, the chosen ReRunSelector builds
 * a predicate that picks the child runs to rerun. Two selectors also turn off restartOnCopy as a
 * side effect, so their predicate must be built before restartOnCopy is read. Defaults for three
 * of the options come from the test management configuration when the command is constructed.
 */
package com.oblavel.codebeamer.controller.testmanagement;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.testmanagement.RunOnlyAcceptedTestCasesField;
import com.oblavel.codebeamer.manager.testmanagement.TestCaseRunTestStepsTableAccessor;
import com.oblavel.codebeamer.manager.testmanagement.TestManagementConfig;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.servlet.bugs.controller.AddUpdateTaskCommand;
import com.mysql.jdbc.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.AssertTrue;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.validation.BindingResult;

public class AddUpdateTestRunCommand extends AddUpdateTaskCommand {
	private static final Logger logger = Logger.getLogger(AddUpdateTestRunCommand.class);

	private TestRun testRun;
	private Integer testSetId;
	/**
	 * Maps a configuration id to its checkbox state; only entries whose value is Boolean.TRUE
	 * count as selected, so false and null values are ignored.
	 */
	private Map<Integer, Boolean> testConfigurationsSelected = new HashMap<Integer, Boolean>();
	private List<String> tests = new ArrayList<String>();
	private String baseline = null;
	/**
	 * Cache for getLayoutList, filled on the first call; transient, so it is left out of Java
	 * serialization and rebuilt after it.
	 */
	private transient List<TrackerLayoutLabelDto> fields;

	@Autowired
	private ApplicationContext applicationContext;


    /**
     * The setter accepts null, so getDistributeRunsStrategy falls back to this same default.
     */
    private DistributeRunsStrategy distributeRunsStrategy = DistributeRunsStrategy.sharedBetweenMembers;

    /**
     * Stays true unless the suspended or none selector builds its predicate, which sets it to
     * false.
     */
    private boolean restartOnCopy = true;
	private boolean saveAndRun = false;

	/**
	 * While false, getLayoutList removes the run-only-accepted-test-cases field on every call.
	 */
	private boolean showRunOnlyAcceptedTestCasesField = false;
	private boolean runOnlyAcceptedTestCases = false;
	private boolean includeTestsRecursively = false;
	private boolean createTestRunForEachTestCase = false;
	private boolean showNotAcceptedTestCasesWarning = true;

	public boolean isShowRunOnlyAcceptedTestCasesField() {
		return showRunOnlyAcceptedTestCasesField;
	}
	public boolean isShowNotAcceptedTestCasesWarning() {
		return showNotAcceptedTestCasesWarning;
	}
	public void setShowNotAcceptedTestCasesWarning(boolean showNotAcceptedTestCasesWarning) {
		this.showNotAcceptedTestCasesWarning = showNotAcceptedTestCasesWarning;
	}

	/**
	 * If the configuration is null, setupDefaults does nothing and the three options keep their
	 * field defaults of false.
	 */
	public AddUpdateTestRunCommand() {
		final TestManagementConfig cfg = Config.getTestManagementConfig();
		setupDefaults(cfg);
	}

	/**
	 * read default values from the test management configuration (general.xml)
	 *
	 * @param cfg the configuration, ignored if null
	 */
	private void setupDefaults(TestManagementConfig cfg) {
		if (cfg != null) {
			logger.info("Setting up defaults from general.xml:" + cfg);
			setRunOnlyAcceptedTestCases(cfg.isRunOnlyAcceptedTestCases());
			setCreateTestRunForEachTestCase(cfg.isCreateTestRunForEachTestCase());
			setIncludeTestsRecursively(cfg.isIncludeTestsRecursively());
		}
	}

	/**
	 * @return the edited tracker item wrapped as a test run, created lazily
	 */
	public TestRun getTestRun() {
		// Built once from the current tracker item and user, then reused, so the release and
		// configuration setters all change the same wrapper.
		if (testRun == null) {
			testRun = TestRun.cast(getTrackerItem(), user, applicationContext);
		}
		return testRun;
	}

	public boolean isCreatingTestRun() {
		// A delegate without an id has not been stored yet, so the editor is creating a new run.
		return (getTestRun().getDelegate().getId() == null);
	}

	public Integer getTestSetId() {
		return testSetId;
	}

	public void setTestSetId(Integer testSetId) {
		this.testSetId = testSetId;
	}

	public Map<Integer, Boolean>  getTestConfigurationsSelected() {
		return testConfigurationsSelected;
	}

	public void setTestConfigurationsSelected(Map<Integer, Boolean> testConfigurationsSelected) {
		this.testConfigurationsSelected = testConfigurationsSelected;
	}

	/**
	 * Example: {3=true, 5=false, 7=null} gives {3}.
	 */
	private Set<Integer> getSelectedTestConfigurationIds() {
		Set<Integer> selectedIds = new HashSet<Integer>();

		for (Map.Entry<Integer, Boolean> entry : testConfigurationsSelected.entrySet()) {
			if (Boolean.TRUE.equals(entry.getValue())) {
				selectedIds.add(entry.getKey());
			}
		}

		return selectedIds;
	}

	/**
	 * Keeps the order of the given list and drops items whose id was not checked.
	 */
	public List<TrackerItemDto> getSelectedConfigurations(List<TrackerItemDto> testConfigurations) {
		Set<Integer> selectedIds = getSelectedTestConfigurationIds();
		List<TrackerItemDto> selectedConfigurations = new ArrayList<TrackerItemDto>();
		for (TrackerItemDto testConfiguration : testConfigurations) {
			if (selectedIds.contains(testConfiguration.getId())) {
				selectedConfigurations.add(testConfiguration);
			}
		}
		return selectedConfigurations;
	}

	public Integer getReleaseId() {
		NamedDto release = getTestRun().getRelease();
		return release != null ? release.getId() : null;
	}

	public void setReleaseId(Integer releaseId) {
		// Only the id is set on a new dto; the release item is not loaded, unlike
		// setTestConfigurationId, which fetches the full item.
		getTestRun().setRelease(new TrackerItemDto(releaseId));
	}

	public Integer getTestConfigurationId() {
		return getTestRun().getTestConfiguration() != null ? getTestRun().getTestConfiguration().getId() : null;
	}

	public void setTestConfigurationId(Integer testConfigurationId) {
		TrackerItemDto testConfiguration = null;

		// A null id clears the configuration instead of looking it up.
		if (testConfigurationId != null) {
			testConfiguration = trackerItemManager.findById(getUser(), testConfigurationId);
		}
		getTestRun().setTestConfiguration(testConfiguration);
	}

	@Override
	public List<TrackerLayoutLabelDto> getLayoutList() {
		// The base layout is fetched and filtered only once. The accepted-only filter runs on
		// every call against the cached list, and the result is written back to the cache.
		if (fields == null) {
	        fields = super.getLayoutList();
			fields = removeFields(fields, new ManagedTestRunFieldPredicate());
        }
		if (!showRunOnlyAcceptedTestCasesField) {
			fields = removeFields(fields, RunOnlyAcceptedTestCasesField.RUN_ONLY_ACCEPTED_TESTCASES_FIELD);
		}
		return fields;
	}

	/** we wanna everything, but the managed ones...
	 */
	private class ManagedTestRunFieldPredicate implements Predicate<TrackerLayoutLabelDto> {

		/**
		 * Matches five fixed field ids, any table field at table index 0, and the test step
		 * results table; the matched fields are the ones passed to removeFields.
		 */
		@Override
        public boolean apply(TrackerLayoutLabelDto field) {
			return Integer.valueOf(7).equals(field.getId()) ||
					Integer.valueOf(15).equals(field.getId()) ||
						Integer.valueOf(31).equals(field.getId()) ||
						Integer.valueOf(16).equals(field.getId()) ||
						Integer.valueOf(17).equals(field.getId()) ||
						(field.isTable() && 0 == field.getTableIndex())  ||
						TestCaseRunTestStepsTableAccessor.TEST_STEPS_RESULTS_TABLE_FINDER.apply(field) ;
        }

	}

	public boolean isRestarting() {
		// Only runs of a test set can restart; the current workflow transition decides.
		if (getTestRun() != null && getTestRun().isTestSetRun()) {
			WorkflowTransitionDto trans = getTransition();
			return isRestarting(trans);
		}
		return false;
	}

    /**
     * A transition counts as a restart if it leaves COMPLETED or enters IN_PROGRESS. For example,
     * Completed to any status is a restart, and so is any status to In Progress. A null transition
     * is not a restart.
     */
    public static boolean isRestarting(WorkflowTransitionDto trans) {
        if (trans!= null) {
			TestRun.TestRunStatus fromStatus = TestRun.TestRunStatus.parse(trans.getFromStatus());
			TestRun.TestRunStatus toStatus = TestRun.TestRunStatus.parse(trans.getToStatus());
			if (fromStatus == TestRun.TestRunStatus.COMPLETED || toStatus ==TestRun.TestRunStatus.IN_PROGRESS) {
				return true;
			}
        }
        return false;
    }

    /**
     * the transition named "Resume" resumes the test run
     */
	public boolean isResuming() {
		if (getTestRun() != null && getTestRun().isTestSetRun() ) {
			WorkflowTransitionDto trans = getTransition();
			if (trans != null) {
				// The name is compared without case, so "resume" and "RESUME" also match.
				boolean resuming = "Resume".equalsIgnoreCase(trans.getName()) ;
				return resuming;
			}
			return false;
		}
		return false;
	}

	public boolean getHasBlockedTestCaseRuns() {
		// A run that is still being created has no child runs to inspect, so the check stops
		// early.
		if (isCreatingTestRun() || getTrackerItem() == null) {
			return false;
		}
		TestRun tr = getTestRun();
		return tr != null && tr.hasBlockedTestCaseRuns();
	}

	public boolean getHasNonSuccessfulTestCaseRuns() {	// may have also Not in Progress results ...
		if (isCreatingTestRun() || getTrackerItem() == null) {
			return false;
		}
		TestRun tr = getTestRun();
		// Reuses the exact predicate that the nonsuccessful selector reruns with, so the option is
		// offered under the same rule it later applies.
		return tr != null && tr.hasTestCaseRuns(ReRunSelector.nonsuccessful.getPredicateOfTestsToRerun(this));
	}

	public boolean getHasNotRunTests() {
		if (isCreatingTestRun() || getTrackerItem() == null) {
			return false;
		}
		TestRun tr = getTestRun();
		if (tr == null ) {
			return false;
		}
		return !(tr.isAllTestCasesAreComplete());
	}

	public boolean getHasSuspendedTests() {
		if (isCreatingTestRun() || getTrackerItem() == null) {
			return false;
		}
		TestRun tr = getTestRun();
		return tr != null && tr.isOneTestCaseSuspended();	// may have also some other results ...
	}

	/**
	 * Defaults to the setting of the test management configuration
	 */
	private boolean rerunClearsResults = Config.getTestManagementConfig().isRerunClearsResults();

	public boolean isRerunClearsResults() {
		return rerunClearsResults;
	}

	public void setRerunClearsResults(boolean rerunClearsResults) {
		this.rerunClearsResults = rerunClearsResults;
	}

	@AssertTrue(message = "{tracker.testRun.noTestConfigurationSelected.error}")
	public boolean isTestConfigurationsValid() {
		// Checked only while creating a run that needs a configuration. For example, a map whose
		// values are all false fails with the given message key; existing runs always pass.
		if (isCreatingTestRun()) {
			boolean requiresTestConfig = getTestRun().isTestConfigurationRequired();
			if (requiresTestConfig) {
				return !getSelectedTestConfigurationIds().isEmpty();
			}
		}
		return true;
	}

	/**
	 * Options to select which tests are run again when restarting a test run
	 */
	public enum ReRunSelector {
		/**
		 * Each constant holds the message key for its label and a predicate of child runs to
		 * rerun. It can also override the applicability check (default true) and the selection
		 * validation (default none).
		 */
		all("testrun.editor.restart.option.redo.all") {
			@Override
			public Predicate<TestRun> getPredicateOfTestsToRerun(AddUpdateTestRunCommand command) {
				return Predicates.alwaysTrue(); // all TestRuns must be included into the filter query
			}
		}, selected("testrun.editor.restart.option.redo.selected") {
			@Override
			public Predicate<TestRun> getPredicateOfTestsToRerun(AddUpdateTestRunCommand command) {
				// The selection is the comma-separated id list in removeSelectedChildRuns; if it
				// is empty, nothing is rerun.
				final List<String> selection = command.getRemoveSelectedChildRunsAsList();
				if (selection.isEmpty()) { return Predicates.alwaysFalse();	}	// nothing is selected
				final Predicate<TestRun> testCaseRunsToRemove = new Predicate<TestRun>() {
					@Override
					public boolean apply(TestRun input) {
						TrackerItemDto item = input.getDelegate();
						// Walks up the parent chain, so a run is chosen if it or any ancestor was
						// checked. For example, checking run 12 reruns everything below 12.
						while (item != null) {
							if (isRemove(item)) { return true; }
							item = item.getParentItem();
						}
						return false;
					}
					private boolean isRemove(TrackerItemDto item) {
						if (item == null || item.getId() == null) {
							return false;
						}
						// The id is turned into a string because the selection holds the strings
						// parsed from the request.
						String id = String.valueOf(item.getId());
						return selection.contains(id); // Only Remove if one of the checkbox under the testrun is selected!
					}
				};
				return testCaseRunsToRemove;
			}
			@Override
			public String validateSelection(AddUpdateTestRunCommand command, BindingResult bindingResult) {
				// Adds a global error when nothing is checked; the method always returns null.
				final boolean empty = command.getRemoveSelectedChildRunsAsList().isEmpty();
				if (empty) {
					bindingResult.reject("testrun.editor.selection.empty");
				}
				return null;
			}
		}, nonsuccessful("testrun.editor.restart.option.redo.non.successful") {
			@Override
			protected boolean isApplicable(AddUpdateTestRunCommand command) {
				return command.getHasNonSuccessfulTestCaseRuns();
			}
			@Override
			public Predicate<TestRun> getPredicateOfTestsToRerun(AddUpdateTestRunCommand command) {
				// Reruns every child whose result is neither PASSED nor PARTLY_PASSED.
				return Predicates.not(Predicates.or(
						new TestRunManager.HasTestRunResultPredicate(TestRun.TestRunResult.PASSED),
						new TestRunManager.HasTestRunResultPredicate(TestRun.TestRunResult.PARTLY_PASSED)));
			}
		}, blocked("testrun.editor.restart.option.redo.blocked") {
			@Override
			protected boolean isApplicable(AddUpdateTestRunCommand command) {
				return command.getHasBlockedTestCaseRuns();
			}
			@Override
			public Predicate<TestRun> getPredicateOfTestsToRerun(AddUpdateTestRunCommand command) {
				return new TestRunManager.HasTestRunResultPredicate(TestRun.TestRunResult.BLOCKED);
			}
		}, suspended("testrun.editor.restart.option.redo.suspended") {
			@Override
			protected boolean isApplicable(AddUpdateTestRunCommand command) {
				return command.getHasSuspendedTests();
			}
			@Override
			public Predicate<TestRun> getPredicateOfTestsToRerun(AddUpdateTestRunCommand command) {
				// Side effect: building this predicate switches restartOnCopy off on the command.
				command.setRestartOnCopy(false);
				return TestRun.isSuspended;
			}
		}, none("testrun.editor.restart.option.keep.all") {
			@Override
			protected boolean isApplicable(AddUpdateTestRunCommand command) {
				// Keeping all results is offered only while some test cases are not complete.
				return command.getHasNotRunTests();
			}
			@Override
			public Predicate<TestRun> getPredicateOfTestsToRerun(AddUpdateTestRunCommand command) {
				command.setRestartOnCopy(false);	// don't copy (use the same object)
				return Predicates.alwaysFalse(); // none TestRuns must be included into the filter query
			}
		};

		private String messageCode;

		private ReRunSelector(String messageCode) {
			this.messageCode = messageCode;
		}

		public String getMessageCode() {
			return this.messageCode;
		}


		public abstract Predicate<TestRun> getPredicateOfTestsToRerun(AddUpdateTestRunCommand command);

		/**
		 * Constants that do not override this are always offered.
		 */
		protected boolean isApplicable(AddUpdateTestRunCommand command) { return true; }

		public String validateSelection(AddUpdateTestRunCommand command, BindingResult bindingResult) {
			return null;
		}

	}

	public List<ReRunSelector> getApplicableReRunSelectors() {
		List<ReRunSelector> reruns = new ArrayList<ReRunSelector>();
		// Follows declaration order, so the list order is stable; all and selected are always
		// included.
		for (ReRunSelector reRun : ReRunSelector.values()) {
			if (reRun.isApplicable(this)) {
				reruns.add(reRun);
			}
		}
		return reruns;
	}

	private ReRunSelector reRunSelector = null;

	public String getReRunSelectorName() {
		// An unset selector is reported as all here, while getReRunSelector still returns null.
		return (reRunSelector == null ? ReRunSelector.all : reRunSelector).name();
	}

	public void setReRunSelectorName(String reRun) {
		// Enum.valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException for null.
		this.reRunSelector = ReRunSelector.valueOf(reRun);
	}

	public ReRunSelector getReRunSelector() {
		return reRunSelector;
	}

	private String removeSelectedChildRuns = null;

	public String getRemoveSelectedChildRuns() {
		return removeSelectedChildRuns;
	}

	public void setRemoveSelectedChildRuns(String removeSelectedChildRuns) {
		this.removeSelectedChildRuns = removeSelectedChildRuns;
	}

	public List<String> getRemoveSelectedChildRunsAsList() {
		// With no parameter, an empty list is returned; "12,15" gives ["12", "15"].
		List<String> selection = Collections.emptyList();
		if (getRemoveSelectedChildRuns() != null) {
			selection = StringUtils.split(getRemoveSelectedChildRuns(), ",", true);
		}
		return selection;
	}

	/**
	 * How the runs are distributed, defaults to sharedBetweenMembers
	 */
	public DistributeRunsStrategy getDistributeRunsStrategy() {
		if (distributeRunsStrategy == null) {
			return DistributeRunsStrategy.sharedBetweenMembers;
		}
		return distributeRunsStrategy;
	}

	public void setDistributeRunsStrategy(DistributeRunsStrategy distributeRunsStrategy) {
		this.distributeRunsStrategy = distributeRunsStrategy;
	}

	public DistributeRunsStrategy[] getDistributeRunsStrategies() {
		return DistributeRunsStrategy.values();
	}

	public boolean isForceCopyOnReRun() {
        // Read from the configuration on every call, not stored on the command.
        return Config.getTestManagementConfig().isForceCopyOnReRun();
    }


	public boolean isRestartOnCopy() {
		return restartOnCopy;
	}

	public void setRestartOnCopy(boolean restartOnCopy) {
		this.restartOnCopy = restartOnCopy;
	}

	public boolean isSaveAndRun() {
		return saveAndRun;
	}

	public void setSaveAndRun(String saveAndRunParam) {
		// Only the presence of the parameter counts: any value, even an empty string, gives true.
		this.saveAndRun = saveAndRunParam != null;
	}

	public boolean isRunOnlyAcceptedTestCases() {
		return runOnlyAcceptedTestCases;
	}

	public AddUpdateTestRunCommand setRunOnlyAcceptedTestCases(boolean runOnlyAcceptedTestCases) {
		this.runOnlyAcceptedTestCases = runOnlyAcceptedTestCases;
		// Returns this so calls can be chained.
		return this;
	}

	public boolean isCreateTestRunForEachTestCase() {
		return createTestRunForEachTestCase;
	}

	public void setCreateTestRunForEachTestCase(boolean createTestRunForEachTestCase) {
		this.createTestRunForEachTestCase = createTestRunForEachTestCase;
	}

	private boolean showIncludeTestsRecursively = true;
	public boolean isShowIncludeTestsRecursively() {
		return showIncludeTestsRecursively ;
	}
	public void setShowIncludeTestsRecursively(boolean showIncludeTestsRecursively) {
		this.showIncludeTestsRecursively = showIncludeTestsRecursively;
	}
	public boolean isIncludeTestsRecursively() {
		return includeTestsRecursively;
	}

	public void setIncludeTestsRecursively(boolean includeTestsRecursively) {
		this.includeTestsRecursively = includeTestsRecursively;
	}
	/**
	 * separates the tests when they are sent in a single parameter
	 */
	public static final String TESTS_SEPARATOR = ",";

	public List<String> getTests() {
		return tests;
	}

	/**
	 * A single value is split by TESTS_SEPARATOR into several tests
	 */
	public void setTests(List<String> tests)  {
		// Null becomes an empty list. A single element is split on the separator, so ["3,5"] gives
		// ["3", "5"] and [""] gives [""]. Two or more elements are kept as they are, so ["3,5",
		// "7"] is not split.
		if (tests == null) {
			tests = new ArrayList<String>(0);
		}
		if (tests.size()==1) {
			String first = tests.get(0);
			tests = Splitter.on(TESTS_SEPARATOR).splitToList(first);
			logger.info("Splitted test params:<"+first+"> to " + tests);
		}
		this.tests = tests;
	}

	public String getBaseline() {
		return baseline;
	}

	public void setBaseline(String baseline) {
		this.baseline = baseline;
	}

	private String orignalTestSetName = null;

	public String getOrignalTestSetName() {
		return orignalTestSetName;
	}

	public void setOrignalTestSetName(String orignalTestSetName) {
		this.orignalTestSetName = orignalTestSetName;
	}

}
