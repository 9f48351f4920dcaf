/*
 * Wraps one tracker item of a test-run tracker (the delegate) and reads or writes test-run data on
 * it: status and result, mapped to the tracker's Status and Resolution choice options; the test
 * cases table; child runs; reported bugs; labels; and a test-case index and used parameters kept
 * inside the description text. Collaborators are injected after construction, and layout, child
 * runs, test-case lists and the top test set run are cached lazily until clearCaches resets them,
 * as generateAllTestRuns does after generating. Hierarchy queries pass Guava predicates to
 * scanTestRunHierarchy, which walks children depth-first with shared ScanStatus state and loop
 * detection. Most setters change only the delegate and return this for chaining.
 */
package com.oblavel.codebeamer.manager.testmanagement;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.testmanagement.generator.TestGenerationAlreadyRunningException;
import com.oblavel.codebeamer.manager.testmanagement.generator.TestRunGenerationFailedExeption;
import com.oblavel.codebeamer.manager.testmanagement.generator.TestRunGeneratorConfig;
import com.oblavel.codebeamer.manager.testmanagement.parameters.TestParameters;
import com.oblavel.codebeamer.manager.testmanagement.util.ChildTestRunsCache;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.PeriodFormatter;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.exception.AssociationAlreadyExistsException;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.utils.SafeStopWatch;
import com.oblavel.codebeamer.wiki.AttachmentsRelinkingWikiMarkupRewriter;
import com.oblavel.codebeamer.wiki.hook.IWikiAttribute;
import com.oblavel.codebeamer.wiki.hook.IWikiAttributeContainer;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Implementing IWikiAttributeContainer lets the attachment rewriter reach the description through
 * getWikiAttributes.
 */
public class TestRun implements ITestContainer, IWikiAttributeContainer {

	private static final Logger logger = Logger.getLogger(TestRun.class);

	/**
	 * Run lifecycle states. Each constant has a default label and a list of labels it may carry as
	 * a Status option name in a tracker; COMPLETED is listed as "Finished" but also accepts
	 * "Completed".
	 */
	public static enum TestRunStatus {
		NEW ("New"), IN_PROGRESS ("In Progress"), SUSPENDED ("Suspended"), COMPLETED ("Finished", "Finished", "Completed");

		private String defaultLabel;

		/**
		 * Starts as a mutable list and is replaced by an unmodifiable view once the constructor
		 * has filled it, so getPossibleLabels callers cannot change it.
		 */
		private List<String> statusLabels = new ArrayList<String>();
		
		/**
		 * Passes an empty array, so for single-label constants alternativeLabels is non-null and
		 * the label list holds just the default label.
		 */
		TestRunStatus(String defaultLabel) {
			this(defaultLabel, new String[0]);
		}
		
		TestRunStatus(String defaultLabel, String... alternativeLabels) {
			this.defaultLabel = defaultLabel;
			// Only an explicit null array skips this block; the label list then stays empty and
			// mutable.
			if (alternativeLabels != null) {
				statusLabels.add(defaultLabel);
				statusLabels.addAll(Arrays.asList(alternativeLabels));

				statusLabels = Collections.unmodifiableList(statusLabels);
			}
		}
		
		public String getDefaultLabel() {
			return defaultLabel;
		}

		public List<String> getPossibleLabels() {
			return statusLabels;
		}

		/**
		 * Resolution order: the option name as a constant name (upper-cased, spaces to
		 * underscores, e.g. "In Progress" becomes IN_PROGRESS), then the alternative labels (e.g.
		 * "Finished" matches no constant name but is a COMPLETED label), and finally NEW. A null
		 * status therefore also gives NEW, so this never returns null.
		 */
		public static TestRunStatus parse(NamedDto status) {
			TestRunStatus testRunStatus = getEnumByNamed(TestRunStatus.class, status, null);
			if (testRunStatus == null && status != null) {
				testRunStatus = parseAlternativeNames(testRunStatus, status.getName());
			}
			if (testRunStatus == null) {
				testRunStatus = NEW; // use "NEW" as default
			}
			return testRunStatus;
		}

		/**
		 * Compares the name case-insensitively with every label of every constant in declaration
		 * order and returns the first owning constant; with no match the passed fallback (null
		 * from parse) comes back.
		 */
		private static TestRunStatus parseAlternativeNames(TestRunStatus testRunStatus,
														   String name) {
			if (name == null) {
				return null;
			}

			name = name.toUpperCase();

			for (TestRunStatus status : values()) {
				for (String alt : status.getPossibleLabels()) {
					if (alt.equalsIgnoreCase(name)) {
						return status;
					}
				}
			}
			return testRunStatus;
		}

		/**
		 * Finds the appropriate predefined {@link TrackerChoiceOptionDto} of a {@link TestRunStatus}. <br>
		 * Rules: Look for the option matching this {@link TestRunStatus}.
		 * If there is no such Option in the Tracker, try the labels returned by {@link TestRunStatus#getPossibleLabels()},
		 * when there is none good match, null is returned
		 */
		public TrackerChoiceOptionDto findStatusOptionForTestRunStatus(UserDto user, TrackerDto testRunTracker) {
			// The first lookup passes the enum constant itself; only when it finds no option are
			// the label strings tried one by one, stopping at the first option found.
			TestRunStatus runStatus = this;
			TrackerChoiceOptionDto status = TestRunManager.getTrackerChoiceOptionByName(user, testRunTracker, TrackerItemFieldHandler.STATUS_LABEL_ID, runStatus, null);
			if (status == null && runStatus != null) {
				// try to use alternative names
				for (String alt : runStatus.getPossibleLabels()) {
					status = TestRunManager.getTrackerChoiceOptionByName(user, testRunTracker, TrackerItemFieldHandler.STATUS_LABEL_ID, alt, null);
					if (status != null) {
						if (logger.isDebugEnabled()) {
							logger.debug("Found status <" + status + "> using label <" + alt + "> for <"+testRunTracker+">");
						}
						break;
					}
				}
			}
			return status;
		}
	}

	/**
	 * Test outcomes. The precedence value orders them for AND: BLOCKED 3 beats FAILED 2, which
	 * beats PARTLY_PASSED 1, which beats PASSED 0.
	 */
	public static enum TestRunResult {
		PASSED (0),

		/**
		 * Overrides hasMeaning so a PARTLY_PASSED result also answers true when asked about
		 * PASSED; isPassed relies on this, so a partly passed run counts as passed.
		 */
		PARTLY_PASSED (1) {
			@Override
			public boolean hasMeaning(TestRunResult checked) {
				return super.hasMeaning(checked) || checked.equals(TestRunResult.PASSED);
			};
		},

		FAILED (2),

		BLOCKED (3);

		/**
		 * This is a comparator: if multiple {@link TestRunResult}s are there the AND operation will result
		 * that with the highest precedence by default.
		 */
		private int precedence;

		private TestRunResult(int precedence) {
			this.precedence = precedence;
		}

		/**
		 * the AND operation: if the other has less precedence (less important) than this, that will be kept
		 */
		private TestRunResult getStronger(TestRunResult other) {
			// A null other leaves this unchanged, and on equal precedence this is kept, so the
			// result is never null once this is non-null.
			if (other == null) {
				return this;
			}
			return (this.precedence >= other.precedence) ? this : other;
		}

		/**
		 * returns the AND conjunction of the variables.
		 */
		public static TestRunResult and(TestRunResult... results) {
			// A null varargs array yields null instead of an exception.
			if (results == null) {
				return null;
			}
			return and(Arrays.asList(results));
		}

		/**
		 * returns the AND conjunction of the variables.
		 */
		public static TestRunResult and(List<TestRunResult> results) {
			// Leading nulls are skipped because result is replaced until it is non-null; later
			// nulls are ignored by getStronger. Example: [null, PASSED, FAILED, null] gives
			// PASSED, then FAILED, then FAILED. An empty list or one of only nulls yields null.
			if (CollectionUtils.isEmpty(results)) {
				return null;
			}
			TestRunResult result = results.get(0);
			for (int i=1; i<results.size(); i++) {
				if (result == null) {
					result = results.get(i);
				} else {
					result = result.getStronger(results.get(i));
				}
			}
			return result;
		}

		/**
		 * Returns true if the checked value ir equals to this, or this is any other value that logically implies
		 * the category of the checked.
		 * For instance PASSED is fine to use for the filtering for PARTLY_PASSED
		 * @see {@link #PARTLY_PASSED}
		 */
		public boolean hasMeaning(TestRunResult checked) {
			return equals(checked);
		}

		/** @return the {@link ResourceBundle} label code  */
		public String getLabelCode() {
			// Builds the resource bundle key from the constant name, e.g.
			// "testrun.result.PARTLY_PASSED.label".
			return "testrun.result." + this.name() + ".label";
		}

		public String renderLabel(HttpServletRequest request) {
			SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
			return resolver.getMessage(getLabelCode(), null, this.name());
		}

		public String renderAsHtml(HttpServletRequest request) {
			return renderAsHtml(request, "");
		}

		/**
		 * The prefix is trimmed and placed before the rendered label inside a span carrying
		 * getCSSClass, e.g. FAILED gives class "testRunResultTablet testRunFailed".
		 */
		public String renderAsHtml(HttpServletRequest request, String prefix) {
			String label = renderLabel(request);
			String cssClass = getCSSClass();

			return "<span class=\"" + cssClass + "\">" + StringUtils.trimToEmpty(prefix) + label + "</span>";
		}

		/**
		 * Renders the partial-run badge from two message keys; it is static because it does not
		 * depend on any result constant.
		 */
		public static String getPartialBadge(HttpServletRequest request) {
			SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
			String label = resolver.getMessage("testrunner.partial.run.badge");
			String title = resolver.getMessage("testrunner.partial.run.badge.title");
			return "<span class=\"testRunResultTablet testRunPartial\" title=\"" + title + "\">" + label + "</span>";
		}

		public String getCSSClass() {
			// Lower-cases the name and capitalizes the first letter, so PARTLY_PASSED gives
			// "testRunPartly_passed" and the underscore is kept.
			return "testRunResultTablet testRun" + StringUtils.capitalize(this.name().toLowerCase());
		}

		/**
		 * OR-style merge where any pass counts. Nulls are dropped and a single remaining value is
		 * returned as is. The checks run in order and the first hit wins: PASSED with BLOCKED or
		 * FAILED gives PARTLY_PASSED, PASSED with PARTLY_PASSED gives PASSED, any other
		 * PARTLY_PASSED gives PARTLY_PASSED, and BLOCKED with FAILED gives BLOCKED. For example
		 * {PASSED, FAILED, PARTLY_PASSED} hits the second check and yields PARTLY_PASSED. A list
		 * of only nulls also ends in null.
		 */
		public static TestRunResult or(List<TestRunResult> results) {
			if (CollectionUtils.isEmpty(results)) {
				return null; // even null has no meaning, not?
			}

			Set<TestRunResult> unique = Sets.newHashSet(results);
			unique.remove(null);
			if (unique.size() == 1) {
				return Lists.newArrayList(unique).get(0);
			}

			if (unique.containsAll(Arrays.asList(TestRunResult.PASSED, TestRunResult.BLOCKED))) {
				return TestRunResult.PARTLY_PASSED;
			}
			if (unique.containsAll(Arrays.asList(TestRunResult.PASSED, TestRunResult.FAILED))) {
				return TestRunResult.PARTLY_PASSED;
			}
			if (unique.containsAll(Arrays.asList(TestRunResult.PASSED, TestRunResult.PARTLY_PASSED))) {
				return TestRunResult.PASSED;
			}
			if (unique.contains(TestRunResult.PARTLY_PASSED)) {
				return TestRunResult.PARTLY_PASSED;
			}
			if (unique.containsAll(Arrays.asList(TestRunResult.BLOCKED, TestRunResult.FAILED))) {
				return TestRunResult.BLOCKED;
			}
			return null;
		}

		/**
		 * Delegates to the list form, so a null other returns this.
		 */
		public TestRunResult and(TestRunResult other) {
			return and(Arrays.asList(this, other));
		}

		/** @return one of the TestRunResult or the default value in case of the argument has no resolution */
		public static TestRunResult fromResolution(NamedDto resolution, TestRunResult defaultValue) {

			return TestRun.getEnumByNamed(TestRunResult.class, resolution, defaultValue);
		}

        /**
         * Tries three candidates in order (the raw value, the trimmed value, the trimmed
         * upper-cased value) with valueOf, whose exception for unknown names is caught and logged
         * at debug. Example: " failed " fails twice and then matches FAILED. Blank or unmatched
         * input returns null.
         */
        public static TestRunResult parse(String value) {
            if (value == null || StringUtils.isBlank(value)) {
                return null;
            }

            List<String> valueCandidates = new ArrayList<String>();
            valueCandidates.add(value);

            value = value.trim();
            valueCandidates.add(value);

            value = value.toUpperCase();
            valueCandidates.add(value);

            value = value.replaceAll(Pattern.quote("_"), " "); // replace underscores with space
            for (String candidate : valueCandidates) {
            	try {
					TestRunResult parsed = valueOf(candidate);
					if (parsed == null) {
						continue;
					}
					return parsed;
            	} catch (Throwable th) {
            		if (logger.isDebugEnabled()) {
            			logger.debug("Can not pase TestRunResult <"+candidate+">", th);
            		}
            	}
            }
            return null;
        }
	}

	public static final TrackerTypeDto TYPE = TrackerTypeDto.TESTRUN;

	/**
	 * The wrapped item. Every getter and setter reads or writes it, and equals and hashCode
	 * compare only this field.
	 */
	private TrackerItemDto delegate;

	/**
	 * Derived lazily from the delegate's status by getTestRunStatus; only setTestRunStatus changes
	 * it, because clearCaches leaves it alone.
	 */
	private TestRunStatus testRunStatus;

	/**
	 * Derived lazily from the first resolution by getTestRunResult; setTestRunResult overwrites
	 * it, and clearCaches does not reset it.
	 */
	private TestRunResult testRunResult;

	/**
	 * Passed to the managers and field handlers for every lookup made on behalf of this run.
	 */
	private transient UserDto user;

	private transient ApplicationContext applicationContext;

	@Autowired
	private transient TestingManager testingManager;

	@Autowired
	private transient TestRunManager testRunManager;

	@Autowired
	private transient TrackerManager trackerManager;

	@Autowired
	private transient TestRunConcurrencyManager testRunConcurrencyManager;

	@Autowired
	private transient EntityLabelDao entityLabelDao;

	@Autowired
	private transient EntityLabelManager entityLabelManger;

	@Autowired
	private transient AssociationManager associationManager;

	/**
	 * Lazy per-instance caches: the item layout (cleared by clearCaches), the test cases table
	 * accessor and the field handler (both kept for the life of the wrapper).
	 */
	private transient TrackerLayoutDto _layout;
	private transient TestCasesTableAccessor testCasesTableAccessor;
	private transient TrackerItemFieldHandler resolver;


	/**
	 * init stores the delegate first, so the wrapper already holds its item when autowiring runs.
	 */
	public TestRun(TrackerItemDto delegate, UserDto user, ApplicationContext applicationContext) {
		init(delegate, user, applicationContext);
		ControllerUtils.autoWire(this, applicationContext);
	}

	/**
	 * A read-only item is cloned and the clone is stored with modifiable references, so the
	 * setters of this class write to the copy rather than to the passed object.
	 */
	private void init(TrackerItemDto _delegate, UserDto _user, ApplicationContext _applicationContext) {
		if (_delegate instanceof ReadOnlyTrackerItemDto) {
			_delegate = _delegate.clone();
			_delegate.makeReferencesModifiable();
		}
		this.delegate = _delegate;
		this.user = _user;
		this.applicationContext = _applicationContext;
	}

	public TrackerItemDto getDelegate() {
		return delegate;
	}

	/** A predicate that finds which {@link TestRun}s belongs to a given {@link TestCase} */
	public static class FindRunOfATestCase implements Predicate<TestRun> {
		private Integer testCaseId;

		public FindRunOfATestCase(TestCase testCase) {
			this.testCaseId = testCase != null && testCase.getIssue()!= null ? testCase.getIssue().getId() : null;
		}

		public FindRunOfATestCase(TrackerItemDto testCaseIssue) {
			this.testCaseId = testCaseIssue != null ? testCaseIssue.getId() : null;
		}

		public FindRunOfATestCase(Integer testCaseId) {
			this.testCaseId = testCaseId;
		}

		@Override
		public boolean apply(TestRun input) {
			if (testCaseId == null) {
				return false;
			}
			List<ReferenceDto<TrackerItemDto>> testCaseRefs = input.getTestCaseReferences();
			// Only ids are compared, so a reference to any revision of the test case matches.
			for (ReferenceDto ref : testCaseRefs) {
				if (testCaseId.equals(ref.getId())) {
					return true;
				}
			}
			return false;
		}
	}


	/** @return true if the testRun is in {@link TestRunStatus#COMPLETED} or {@link TestRunStatus#SUSPENDED} status */
	public static final Predicate<TestRun> COMPLETED_TESTRUNS = new Predicate<TestRun>() {
		@Override
		public boolean apply(TestRun input) {
			if (input == null) {
				return false;
			}
			return input.isCompletedOrSuspended();
		}

		@Override
		public String toString() {
			return "COMPLETED_TESTRUNS";
		}
	};

	/**
	 * Any run without a parent item is treated as a test set run, even if it holds a single test
	 * case.
	 */
	public boolean isTestSetRun() {
		return delegate.getParent() == null;
	}
	/**
	 * A test case run has exactly one row in its test cases table and no child items; a one-case
	 * run that already has generated children, or a run with zero or several rows, gives false.
	 */
	public boolean isTestCaseRun() {
		int testCasesCount = getTestCasesTableAccessor().getNumRows();
		if (testCasesCount != 1) {
			return false;
		}
		boolean hasChildren = hasChildren();
		return !hasChildren;
	}

	private boolean hasChildren() {
		List<TrackerItemDto> children = getDelegate().getChildren();
		boolean hasChildren = !CollectionUtils.isEmpty(children);
		return hasChildren;
	}

	/**
	 * Rejects only trackers whose type is known and differs from TESTRUN; a null tracker or a
	 * tracker without a type is accepted and stored.
	 */
	public TestRun setTracker(TrackerDto tracker) {
		if (tracker != null && tracker.getType() != null && !TrackerTypeDto.TESTRUN.equals(tracker.getType())) {
			throw new IllegalArgumentException("TestRunDto.setTracker("+tracker+"): Tracker is not a " + TrackerTypeDto.TESTRUN);
		}
		this.delegate.setTracker(tracker);

		return this;
	}

	/**
	 * Parsed once and cached; since parse never returns null, neither does this method.
	 */
	public TestRunStatus getTestRunStatus() {
		if (testRunStatus == null) {
			testRunStatus = TestRunStatus.parse(delegate.getStatus());
		}
		return testRunStatus;
	}

	/**
	 * The cached enum is set first; the delegate's Status then gets the tracker option for that
	 * state, falling back to the NEW option when the tracker has none. Passing null clears the
	 * cache but still writes the NEW option, so the next getTestRunStatus parses it back to NEW.
	 */
	public TestRun setTestRunStatus(TestRunStatus testRunStatus) {
		this.testRunStatus = testRunStatus;
		if (getDelegate() != null) {
			TrackerChoiceOptionDto status = findStatusOptionForStatus(testRunStatus);
			if (status == null) {
				status = TestRunManager.getTrackerChoiceOptionByName(user, this, TrackerItemFieldHandler.STATUS_LABEL_ID,
                                                                     TestRunStatus.NEW, null);
			}
			getDelegate().setStatus(status);
		}
		return this;
	}

	/**
	 * Returns null for a null status, which makes setTestRunStatus use the NEW fallback.
	 */
	public TrackerChoiceOptionDto findStatusOptionForStatus(TestRunStatus runStatus) {
		if (runStatus == null) {
			return null;
		}

		final TrackerDto testRunTracker = getDelegate().getTracker();
		return runStatus.findStatusOptionForTestRunStatus(user, testRunTracker);
	}

	/**
	 * Used by getTestRunResult() when a resolution is present but its name matches no
	 * TestRunResult constant.
	 */
	private static final TestRunResult defaultRunValue = TestRunResult.PASSED;

	public TestRunResult getTestRunResult() {
		return getTestRunResult(defaultRunValue);
	}

	/**
	 * The first non-null value is cached along with whatever default produced it. Example: if
	 * getTestRunResult() first turns an unknown resolution into PASSED, a later
	 * getTestRunResult(null) also returns PASSED; if the null-default call comes first it caches
	 * nothing and the next call computes again.
	 */
	public TestRunResult getTestRunResult(final TestRunResult defaultValue) {
		if (testRunResult == null) {
			testRunResult = getTestRunResult(delegate, defaultValue);
		}
		return testRunResult;
	}

	/**
	 * Only the first resolution is examined. Without any resolution the result is null whatever
	 * defaultValue is; the default applies only when a resolution exists but cannot be mapped.
	 */
	public static TestRunResult getTestRunResult(TrackerItemDto testRunIssue, TestRunResult defaultValue) {
		TestRunResult testRunResult = null;
		if (testRunIssue != null && CollectionUtils.isNotEmpty(testRunIssue.getResolutions())) {
			final List<? extends NamedDto> resolutions = testRunIssue.getResolutions();
			testRunResult = TestRunResult.fromResolution(resolutions.get(0), defaultValue);
		}
		return testRunResult;
	}

	/**
	 * True for PASSED and, through the PARTLY_PASSED override of hasMeaning, also for
	 * PARTLY_PASSED.
	 */
	public boolean isPassed() {
		TestRunResult result = getTestRunResult();
		return result != null && result.hasMeaning(TestRunResult.PASSED);
	}
	public boolean isFailed() {
		return TestRunResult.FAILED.equals(getTestRunResult());
	}

	public boolean isBlocked() {
		return TestRunResult.BLOCKED.equals(getTestRunResult());
	}


	/**
	 * Updates the cached value and then the Resolution field; the field step may replace the
	 * cached value again (see below).
	 */
	public TestRun setTestRunResult(TestRunResult testRunResult) {
		this.testRunResult = testRunResult;

		setTestRunResolutionsField(testRunResult);

		return this;
	}

	/**
	 * Looks up the Resolution option for the result. When the tracker has no PARTLY_PASSED option,
	 * the method calls setTestRunResult(PASSED) again and returns, so both cache and field end up
	 * PASSED. When no option is found for any other value, the resolutions are cleared.
	 */
	private void setTestRunResolutionsField(TestRunResult result) {
		final TrackerItemDto issue = getDelegate();

		TrackerChoiceOptionDto resolution = TestRunManager.getTrackerChoiceOptionByName(user, this, TrackerItemFieldHandler.RESOLUTION_LABEL_ID,
                                                                                        result, null);
		if (TestRunResult.PARTLY_PASSED.equals(result) && resolution == null) {
			// there is no PARTLY_PASSED choice in the Tracker
			logger.info("Missing PARTLY_PASSED choice of the Resolution field, using PASSED instead! "
						+ "Issue:" + issue + ", tracker:" + issue.getTracker());
			setTestRunResult(TestRunResult.PASSED);
			return;
		}

		issue.setResolutions(resolution == null ? null : Collections.singletonList(resolution));
	}

	/**
	 * Builds a fresh wrapper around the parent item on each call; null when there is no parent or
	 * the parent is not a test-run item.
	 */
	public TestRun getParentTestRun() {
		TrackerItemDto parent = delegate.getParentItem();
		return parent == null ? null : TestRun.cast(parent, user, applicationContext);
	}

	/**
	 * Caches the top-level test set run item found by the manager until clearCaches; each
	 * getTestSetRun call still wraps it in a new TestRun.
	 */
	private TrackerItemDto _parentTestSetRun = null;
	/**
	 * Always true, so setTestConfiguration pins the configuration item to its revision.
	 */
	private static final boolean FORCE_VERSION_TEST_CONFIG = true;
	public TestRun getTestSetRun() throws AccessRightsException {
		if (_parentTestSetRun == null) {
			_parentTestSetRun = testRunManager.findTopTestSetRun(user, getDelegate());
		}
		return TestRun.cast(_parentTestSetRun, user, applicationContext);
	}

	/**
	 * Links by setting the parent item only; the parent's cached child list is not touched.
	 */
	public TestRun setTestSetRun(TestRun testSetRun) {
		delegate.setParent(testSetRun.getDelegate());
		return this;
	}

	public TestRun setTestSet(TrackerItemDto testSet) {
		return setTestSet(testSet, true);
	}

	/**
	 * @return a previously saved {@link TrackerItemDto} instance from the <code>{@link TrackerItemDto#getSubjects()}</code>
	 * of the TestRun'd {@link TrackerItemDto}. The usual case is that the {@link TrackerItemDto} is a TestSet.
	 */
	public TrackerItemDto getTestSet() {
		return getFirstItem(delegate.getSubjects());
	}

	/**
	 * Sets the TestSet of the TestRun.
	 * If copyTestCasesFromTestSet is true and the testSet is not null, the TestCases of the TestSet are copied into this TestRun.
	 */
	public TestRun setTestSet(TrackerItemDto testSet, boolean copyTestCasesFromTestSet) {
		// The test set is wrapped so the subject keeps its revision. A null test set still ends up
		// as a one-element subjects list holding null, and no test cases are copied then.
		if (testSet != null) {
			testSet = new TrackerItemReferenceWrapperDto(testSet).keepRevision();
		}
		this.delegate.setSubjects(Collections.singletonList(testSet));

		if (copyTestCasesFromTestSet && testSet != null) {
			copyTestCasesFromTestSet(testSet);
		}
		return this;
	}

	/**
	 * Returns the first item of an pre-saved parent-collection like <code>{@link TrackerItemDto#getSubjects()}</code> or
	 * <code>{@link TrackerItemDto#getVersions()}</code> or <code>{@link TrackerItemDto#getPlatforms()}</code>.
	 */
	private static TrackerItemDto getFirstItem(List<? extends NamedDto> items) {
		TrackerItemDto item = CollectionUtils.isNotEmpty(items) ? (TrackerItemDto) items.get(0) : null;
		return item;
	}


	/**
	 * This is a collection of {@link NamedDto}, not {@link TrackerItemDto}. This collection should be empty or should have one item
	 */
	public NamedDto getRelease() {
		return getFirstItem(getReleases());
	}

	public TestRun setRelease(NamedDto release) {
		setReleases(Arrays.asList(release));
		return this;
	}

	public List<? extends NamedDto> getReleases() {
		return this.delegate.getVersions();
	}

	/**
	 * Releases are unwrapped from reference wrappers before being stored as the item's versions.
	 */
	public TestRun setReleases(List<? extends NamedDto> releases) {
		List<? extends NamedDto> rels = TrackerItemReferenceWrapperDto.unwrapCollection(releases);
		this.delegate.setVersions(rels);
		return this;
	}


	/**
	 * This is a collection od {@link NamedDto}, we do not know for sure which tracker it belongs to.
	 * @return a saved {@link TrackerItemDto} instance from a collection which is usually empty or
	 * can have only one item
	 *
	 */
	public NamedDto getTestConfiguration() {
		return getFirstItem(delegate.getPlatforms());
	}

	/**
	 * @param testConfiguration is usually a {@link TrackerItemDto}, but it can be a plain NamedDto as well
	 */
	public TestRun setTestConfiguration(NamedDto testConfiguration) {
		if (FORCE_VERSION_TEST_CONFIG && testConfiguration instanceof TrackerItemDto) {
			TrackerItemDto versioned = new TrackerItemReferenceWrapperDto((TrackerItemDto) testConfiguration).keepRevision();
			testConfiguration = versioned;
		}
		delegate.setPlatforms(testConfiguration == null ? Collections.emptyList() : Collections.singletonList(testConfiguration));
		return this;
	}

	/**
	 * Matches the platform field by the layout field id held in PLATFORM_ID, not by label, so it
	 * does not depend on the field's display name.
	 */
	private static final Predicate<TrackerLayoutLabelDto> TEST_CONFIG_FIELD_FINDER = new Predicate<TrackerLayoutLabelDto>() {
		final Integer PLATFORM_ID = Integer.valueOf(16);

		@Override
		public boolean apply(TrackerLayoutLabelDto label) {
			return PLATFORM_ID.equals(label.getId());
		}
	};

	/**
	 * index of the custom field that stores the sequential flag of the TestRun
	 */
	private static final int SEQUENTIAL_CUSTOM_FIELD_INDEX = 0;

	/**
	 * @return true if the test configuration (platform) field of the TestRun is required
	 */
	public boolean isTestConfigurationRequired() {
		TrackerLayoutLabelDto platformField = getField(TEST_CONFIG_FIELD_FINDER);
		return isTestConfigurationRequired(platformField);
	}

	private static boolean isTestConfigurationRequired(TrackerLayoutLabelDto platformField) {
		if (platformField == null) {
			return false;
		}
		return Boolean.TRUE.equals(platformField.getRequired());
	}

	/**
	 * Variant for items not yet created: checks the tracker's basic layout by tracker id instead
	 * of an item layout.
	 */
	public static boolean isTestConfigurationRequiredForNewItems(UserDto user, TrackerDto testRunTracker) {
		TrackerItemFieldHandler _resolver = TrackerItemFieldHandler.getInstance(user);
		BasicLayoutDto layout = _resolver.getBasicLayout(testRunTracker.getId());
		TrackerLayoutLabelDto platformField = Iterables.find(layout.getFields(), TEST_CONFIG_FIELD_FINDER, null);
		return isTestConfigurationRequired(platformField);
	}

	/**
	 * Missing only when the field is required and the platforms list is null or empty.
	 */
	public boolean isTestConfigurationMissing() {
		if (!isTestConfigurationRequired() || delegate.getPlatforms() != null && !delegate.getPlatforms().isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * A null field is never writable; otherwise access is checked against this item and its cached
	 * layout.
	 */
	private boolean canWriteField(TrackerLayoutLabelDto field) {
		if (field == null) {
			return false;
		}
		boolean writable = getResolver().hasAccess(getDelegate(), getLayout(), field, 2);
		return writable;
	}

	private TrackerLayoutDto getLayout() {
		if (_layout == null) {
			_layout = getResolver().getItemLayout(delegate);
		}
		return _layout;
	}

	/**
	 * @return the first matching field from the layout of the {@link TestRun}, or null if there is none
	 */
	public TrackerLayoutLabelDto getField(Predicate<TrackerLayoutLabelDto> filter) {
		TrackerLayoutLabelDto field = Iterables.find(getLayout().getFields(), filter, null);
		if (field == null) {
			logger.warn(filter + " field is not found in tracker:" + delegate.getTracker());
		}
		return field;
	}

	private TrackerItemFieldHandler getResolver() {
		if (resolver == null) {
			resolver = TrackerItemFieldHandler.getInstance(user);
		}
		return resolver;
	}

	/**
	 * Reads the field labelled "Build" and casts its value to String; null when the tracker has no
	 * such field.
	 */
	public String getBuild() {
		final TrackerLayoutLabelDto buildField = getBuildField();
		if (buildField == null) {
			return null;
		}
		return (String) buildField.getValue(delegate);
	}

	private TrackerLayoutLabelDto getBuildField() {
		final TrackerLayoutLabelDto buildField = getField(new Predicate<TrackerLayoutLabelDto>() {
			@Override
			public boolean apply(TrackerLayoutLabelDto input) {
				return "Build".equals(input.getLabel());
			}
			@Override
			public String toString() {
				return "'Build'";
			}
		});
		return buildField;
	}

	/**
	 * Does nothing when there is no "Build" field; a ParseException from setting the value reaches
	 * the caller.
	 */
	public TestRun setBuild(String build) throws ParseException {
		final TrackerLayoutLabelDto buildField = getBuildField();
		if (buildField != null) {
			buildField.setValue(delegate, build);
		}
		return this;
	}


	/**
	 * Converts spent milliseconds to whole seconds, truncating: 2500 ms gives 2. Null, zero or
	 * negative values give 0.
	 */
	public int getRuntime() {
		Long spentMillis = delegate.getSpentMillis();
		if (spentMillis != null && spentMillis.longValue() > 0l) {
			return (int) (spentMillis.longValue() / 1000l);
		}
		return 0;
	}

	public String getRuntimeFormatted() {
		return PeriodFormatter.formatPeriodForHumans(getRuntime());
	}


	/**
	 * Multiplies with a long literal so the product does not overflow int, e.g. 90 seconds becomes
	 * 90000 ms.
	 */
	public TestRun setRuntime(int seconds) {
		this.delegate.setSpentMillis(seconds*1000l);
		return this;
	}

	/**
	 * @return true if the sequential custom field of the TestRun is "true"
	 */
	public boolean isSequential() {
		Object value = delegate.getCustomField(SEQUENTIAL_CUSTOM_FIELD_INDEX);
		return "true".equals(value);
	}

	/**
	 * Null clears the custom field; other values store "true" or "false".
	 */
	public TestRun setSequential(final Boolean sequential) {
		delegate.setCustomField(SEQUENTIAL_CUSTOM_FIELD_INDEX, sequential == null ? null : sequential.toString());
		return this;
	}

	/**
	 * Reads the test set's test cases as versioned references and replaces this run's test cases
	 * table with them; a null list becomes empty, so the table is cleared rather than kept.
	 */
	private void copyTestCasesFromTestSet(TrackerItemDto testSet) {
		TestSet ts = new TestSet(testSet, user, applicationContext);
		ts.setTestCasesVersioned(  FORCE_TEST_CASES_AND_SETS_VERSIONED ? Boolean.TRUE : null);
		List<TrackerItemDto> testCasesOfTestSet = ts.getTestCases();
		if (testCasesOfTestSet == null) {
			testCasesOfTestSet = new ArrayList<TrackerItemDto>(0);
		}
		setTestCases(testCasesOfTestSet);
	}

	/**
	 * Runnable base condition: a non-deleted item that is of the TESTCASE tracker type.
	 */
	private static final Predicate<TrackerItemDto> isActiveTestCase= new Predicate<TrackerItemDto> () {
		@Override
		public boolean apply(TrackerItemDto input) {
			if (input == null || input.isDeleted()) {
				return false;
			}
			if (!input.isA(TrackerTypeDto.TESTCASE)) {
				return false;
			}
			return true;
		}
	};

	/**
	 * "Accepted" means the test case is resolved.
	 */
	private static final Predicate<TrackerItemDto> isAccepted = new Predicate<TrackerItemDto> () {
		@Override
		public boolean apply(TrackerItemDto input) {
			if (input == null) {
				return false;
			}
			return input.isResolved();
		}
	};

	public static final Predicate<TrackerItemDto> isNotGroupingItem = new Predicate<TrackerItemDto> () {
		@Override
		public boolean apply(TrackerItemDto input) {
			if (input == null) {
				return false;
			}
			return !input.isGroupingItem();
		}
	};

	/**
	 * Builds the runnable filter by AND-ing conditions. Example: (true, false) accepts active,
	 * resolved test cases including grouping items; (false, true) accepts active non-grouping
	 * items whatever their resolution.
	 */
	public static Predicate<TrackerItemDto> getRunnablePredicate(boolean runOnlyAcceptedTestCases, boolean skipFolderAndInformation) {
		Predicate<TrackerItemDto> runnable = isActiveTestCase;
		if (runOnlyAcceptedTestCases) {
			runnable = Predicates.and(runnable, isAccepted);
		}
		if (skipFolderAndInformation) {
			runnable = Predicates.and(runnable, isNotGroupingItem);
		}
		return runnable;
	}
	
	/**
	 * Skips grouping items by default, and the accepted-only part follows this run's field.
	 */
	public Predicate<TrackerItemDto> getRunnablePredicate() {
		return getRunnablePredicate(true);
	}

	public Predicate<TrackerItemDto> getRunnablePredicate(boolean skipFolderAndInformation) {
		return getRunnablePredicate(isOnlyRunAcceptedTestCases(), skipFolderAndInformation);
	}

	/**
	 * Spot instance check for runnability.
	 * USE THIS METHOD JUST TO DETERMINE THE RUNNABILITY OF A SINGLE TESTCASE!
	 * @return true if the item is accepted by {@link #getRunnablePredicate()}
	 */
	public boolean isRunnableTestCase(TrackerItemDto item) {
		return getRunnablePredicate().apply(item);
	}

	@Override
	public List<TrackerItemDto> getTestCases() {
		return getTestCases(null);
	}

	private List<TrackerItemDto> _testCasesOrTestSetsCached = null;
	@Override
	public List<TrackerItemDto> getTestCasesOrSets() {
		if (_testCasesOrTestSetsCached == null) {
			_testCasesOrTestSetsCached = getTestCasesTableAccessor().getTestCasesOrSets();
		}
		return Lists.newArrayList(_testCasesOrTestSetsCached);
	}

	private List<TrackerItemDto> _testCasesCached = null;
	/**
	 * The accessor is read once until clearCaches; filtering works on a copy, so the cached list
	 * is never changed by a filter.
	 */
	public List<TrackerItemDto> getTestCases(Predicate<TrackerItemDto> filter) {
		if (_testCasesCached == null) {
			_testCasesCached = getTestCasesTableAccessor().getTestCases();
		}
		ArrayList<TrackerItemDto> testCases = Lists.newArrayList(_testCasesCached);
		if (filter == null) {
			return testCases;
		}
		Iterables.removeIf(testCases, Predicates.not(filter));
		return testCases;
	}

	/**
	 * Not cached: every call asks the table accessor again.
	 */
	public List<ReferenceDto<TrackerItemDto>> getTestCaseReferences() {
		return getTestCasesTableAccessor().getTestCaseReferences();
	}


	/** @return the TestCase that could be used to Conclude during the Performance of the current run */
	public TestCase buildTestCaseForRun() {
		TestCase testCase = null;
		if (CollectionUtils.isEmpty(getTestCases())) {
			logger.warn("TestRun has no TestCases, this is not possible?  TestRun:"+this);
			return null;
		}
		TrackerItemDto item = getTestCases().get(0);
		testCase = TestCase.cast(item, user, applicationContext);

		if (!testCase.getMissingParameterNames().isEmpty()) {
			Map<String, ?> testParameters = parseUsedParameters();
			if (testParameters != null) {
				testCase.replaceParameters(testParameters);
			} else {
				logger.warn("Can not find the parameters for TestCase "+item+" of "+this+", parameters will be left unmerged");
			}
		}
		return testCase;
	}


	/** @return the testRunResult based on the testRunResult of the sub {@link TestRun} */
	public  TestRunResult computeResultFromChildren() {
		List<TestRunResult> results = new ArrayList<TestRunResult>();
		List<TestRun> children = getChildTestRuns();
		if (children != null) {
			for (TestRun child : children) {
				TestRunResult childResult = child.getTestRunResult(null);
				if (childResult == null && child.isSkipped()) {
					childResult = TestRunResult.PARTLY_PASSED;
				}
				results.add(childResult);
			}
		}
		TestRunResult result = TestRunResult.and(results);
		return result;
	}

	// ====================================================================================
	//
	//    Helper methods to find single TestRun or TestCases given by their indicies
	//
	// ====================================================================================
	public List<TestRun> getTestRunsForTestCase(Integer testCaseId) {
		return Lists.newArrayList(Iterables.filter(getChildTestRuns(), new FindRunOfATestCase(testCaseId)));
	}

	/**
	 * Wraps the index in a Cursor and allows the fallback to a non-completed run.
	 */
	public TestRun getTestRunForTestCase(TrackerItemDto testCase, int idx) {
		return getTestRunForTestCase(new Cursor(testCase, Integer.valueOf(idx)), false);
	}

	private static final Predicate<TestRun> TestCaseRunsPredicate = new Predicate<TestRun>() {
		@Override
		public boolean apply(TestRun input) {
			return input != null && input.isTestCaseRun();
		}
	};

	/**
	 * Scans recursively and tests the root too, so a test case run returns itself.
	 */
	public List<TestRun> getTestCaseRunsRecursively() {
		return scanTestRunHierarchy(TestCaseRunsPredicate, true, true);
	}

	public LinkedHashMap<Cursor, TestRun> createIndexOfTestCaseRuns() {
		return createIndex(TestCaseRunsPredicate);
	}

	/** @return a collection of TestRuns which are referencing their TestCases by the cursor {@link Cursor} */
	public static LinkedHashMap<Cursor, TestRun> indexRunsByCursor(List<TestRun> runs) {
		LinkedHashMap<Cursor, TestRun> index = new LinkedHashMap<Cursor, TestRun>();

		for (TestRun run : runs) {
			Cursor cursor = run.parseCursor();
			if (cursor != null) {
				index.put(cursor, run);
			} else {
				logger.info("TestRun does not get indexed because cursor is null");
			}
		}
		return index;
	}

	/**
	 * A null filter accepts every run; the scan includes the root and goes down the whole tree.
	 */
	public LinkedHashMap<Cursor, TestRun> createIndex(final Predicate<TestRun> filter) {
		List<TestRun> runs = scanTestRunHierarchy(new Predicate<TestRun>() {
			@Override
			public boolean apply(TestRun input) {
				if (filter != null) {
					boolean matchesFilter = filter.apply(input);
					if (!matchesFilter) {
						return false;
					}
				}
				return true;
			}
		}, true, true);

		return indexRunsByCursor(runs);
	}

	/**
	 * One stopwatch per instance times each lookup; the timing is logged only at debug level.
	 */
	private SafeStopWatch sw = new SafeStopWatch();
	/** @return the TestRun belongs to a given TestCase */
	public TestRun getTestRunForTestCase(Cursor testCaseRef, boolean onlyWithSameIndex) {
		if (testCaseRef == null) {
			return null;
		}
		List<TestRun> runs;
		sw.start("Testrun.getTestRunForTestCase()");
		try {
			runs = getTestRunsForTestCase(testCaseRef.getTestCaseId());
			for (TestRun run : runs) {
				Integer ref = run.getTestCaseRef();
				if (ref == null) {
					return run; // first hack: we found a TestRun that belongs to this TestRun but is index-less
				}
				if (ref.equals(testCaseRef.getTestCaseIndex())) {
					return run;
				}
			}
			if (!onlyWithSameIndex && !runs.isEmpty()) {
				// if no run with the same index is found, use the first non-completed testrun
				List<TestRun> notCompletedRuns = Lists.newArrayList(Collections2.filter(runs, Predicates.not(COMPLETED_TESTRUNS)));
				if (logger.isDebugEnabled()) {
					logger.debug("Not found run for " + testCaseRef + ", but there are some non-completed runs available, nonCompleted: <" + notCompletedRuns + ">, runs:<" + runs + ">");
				}
				if (!notCompletedRuns.isEmpty()) {
					TestRun run = notCompletedRuns.get(0);
					Integer ref = run.getTestCaseRef();
					logger.info("Using first non-complete run <" + run + ">, index:" + ref + " for " + testCaseRef);
					return run;
				}
			}
			return null;
		} finally {
			sw.stop();
			if (logger.isDebugEnabled()) {
				logger.debug(sw.getLastTaskInfo());
			}
		}
	}

	/**
	 * Compares by identity with the current status, which is never null; a null array gives false.
	 */
	public boolean isInStatus(TestRunStatus... statuses) {
		if (statuses == null) {
			return false;
		}
		TestRunStatus status = getTestRunStatus();
		for (TestRunStatus s : statuses) {
			if (s == status) {
				return true;
			}
		}
		return false;
	}

	public boolean isCompleted() {
		return isInStatus(TestRunStatus.COMPLETED);
	}
	public boolean isCompletedOrSuspended() {
		return isInStatus(TestRunStatus.COMPLETED, TestRunStatus.SUSPENDED);
	}
	/**
	 * Checks direct children only; null entries count as complete, and a run with no children
	 * gives true.
	 */
	public boolean isAllTestCasesAreComplete() {
		List<TestRun> children = getChildTestRuns();
		boolean allComplete = Iterables.all(children, new Predicate<TestRun> () {
			@Override
			public boolean apply(TestRun input) {
				return input == null ? true : input.isCompletedOrSuspended();
			}
		});
		return allComplete;
	}

	/**
	 * Both predicates reject null runs and compare the parsed status.
	 */
	public static Predicate<TestRun> isSuspended = new Predicate<TestRun> () {
		@Override
		public boolean apply(TestRun input) {
			return input != null && TestRunStatus.SUSPENDED == input.getTestRunStatus();
		}
	};
	public static Predicate<TestRun> isNew = new Predicate<TestRun> () {
		@Override
		public boolean apply(TestRun input) {
			return input != null && TestRunStatus.NEW == input.getTestRunStatus();
		}
	};

	public boolean isSuspended() {
		return isSuspended.apply(this);
	}
	public boolean isNew() {
		return isNew.apply(this);
	}


	/**
	 * Only direct children are checked, while getSuspendedChildren below scans all descendants and
	 * leaves out the root.
	 */
	public boolean isOneTestCaseSuspended() {
		List<TestRun> children =  getChildTestRuns();
		return Iterables.any(children, isSuspended);
	}

	public List<TestRun> getSuspendedChildren() {
		return scanTestRunHierarchy(isSuspended, false, true);
	}

	public List<TrackerItemDto> getRunnableTestCases() {
		return getTestCases(getRunnablePredicate());
	}

	public int getRunnableTestCasesCount() {
		return getRunnableTestCases().size();
	}

	/**
	 * Keeps the table order, removes the runnable items, and collapses duplicate rows into one
	 * through the LinkedHashSet.
	 */
	public List<TrackerItemDto> getInactiveTestCases() {
		Set<TrackerItemDto> inactive = new LinkedHashSet<TrackerItemDto>(getTestCases());
		List<TrackerItemDto> runnable = getRunnableTestCases();
		inactive.removeAll(runnable);
		return new ArrayList<TrackerItemDto>(inactive);
	}

	public int getNoOfInactiveTestCases() {
		return getInactiveTestCases().size();
	}

	public TestRun setTestCases(List<TrackerItemDto> testCases) {
		getTestCasesTableAccessor().setTestCases(testCases);
		return this;
	}

	/**
	 * Always true, so the accessor and copied test sets treat test cases as versioned references.
	 */
	private final boolean FORCE_TEST_CASES_AND_SETS_VERSIONED = true;

	/**
	 * Created once per wrapper and not reset by clearCaches; its cache key leaves out the item
	 * version and its test cases are forced to be versioned.
	 */
	private TestCasesTableAccessor getTestCasesTableAccessor() {
		if (testCasesTableAccessor == null) {
			testCasesTableAccessor = new TestCasesTableAccessor(delegate, user, applicationContext);
			testCasesTableAccessor.setCacheKeyContainsVersion(false);
			testCasesTableAccessor.setTestCasesVersioned(FORCE_TEST_CASES_AND_SETS_VERSIONED ? Boolean.TRUE : null);
		}
		return testCasesTableAccessor;
	}

	public int getTestCaseCount() {
		return getTestCaseCount(false);
	}

	/**
	 * With runnableOnly the count applies getRunnablePredicate, which skips inactive, grouping and
	 * possibly non-accepted items.
	 */
	public int getTestCaseCount(boolean runnableOnly) {
		if (runnableOnly) {
			return getRunnableTestCases().size();
		}
		return getTestCases().size();
	}

	/**
	 * Both deprecated methods return exactly getChildTestRuns.
	 */
	@Deprecated
	public List<TestRun> getTestCaseRuns() {
		return getChildTestRuns();
	}

	@Deprecated
	public List<TestRun> getChildTestCaseRuns() {
		return getChildTestRuns();
	}

	private transient List<TestRun> _childTestRuns = null;

	/**
	 * Checked failures from the child cache are rethrown as CodebeamerRuntimeException; cast drops
	 * items that are not test runs.
	 */
	protected void loadChildTestRuns() {
		List<TrackerItemDto> _child;
		try {
			_child = ChildTestRunsCache.getChildTestRuns(user, delegate, applicationContext);
		} catch (Exception ex) {
			throw new CodebeamerRuntimeException(ex);
		}
		_childTestRuns = TestRun.cast(_child, user, applicationContext);
	}

	/**
	 * Mutable state shared across one scan: testRun is the node being tested, parents holds its
	 * ancestors from the scan root down, and detectLoop holds every item id visited so far.
	 */
	public static class ScanStatus {
		public TestRun testRun;
		public Stack<TestRun> parents = new Stack<TestRun>();
		private Set<Integer> detectLoop = new HashSet<Integer>();
	}


	/**
	 * Pre-order walk: the root is tested (when scanRoot) before its children, and each level
	 * lowers depth by one, so depth 1 covers the root and its direct children. Revisiting an id
	 * throws in development mode and elsewhere logs and prunes that branch with an empty result.
	 * This also catches an item reached twice by different paths, and since the set holds a single
	 * null, a second item without an id is treated the same way.
	 */
	private List<TestRun> scanTestRuns(Predicate<ScanStatus> finder, boolean scanRoot, int depth, ScanStatus scanStatus) {
		List<TestRun> result = new ArrayList<TestRun>();
		Integer id = getDelegate().getId();

		/* loop detection to avoid StackOverflow exceptions and double execution */
		if (!scanStatus.detectLoop.add(id)) {
			String msg = "Loop detected in the TestRuns hierarchy:"+scanStatus.detectLoop +", here: "+id;
			if (Config.isDevelopmentMode()) {
				throw new IllegalArgumentException(msg);
			} else {
				logger.warn(msg);
				return result;
			}
		}

		scanStatus.testRun = this;
		// test the root
		if (scanRoot) {
			final boolean matches = finder == null || finder.apply(scanStatus);
			if (matches) {
				result.add(this);
			}
		}
		// test the child
		if (depth > 0) {
			// Pushed before and popped after the children, so while a child is tested the stack
			// contains exactly its ancestors.
			scanStatus.parents.push(this);

			List<TestRun> children = getChildTestRuns();
			for (TestRun child : children) {
				result.addAll(child.scanTestRuns(finder, true, depth - 1, scanStatus));
			}

			scanStatus.parents.pop();
		}
		return result;
	}


	/**
	 * Scan hierarchy: optionally test the root object, then the children, and if recursive the grand children as well
	 *
	 * @param finder iterate over recursively children and test all children by this predicate
	 * @return the result collection contains the filtered tree parts
	 */
	public List<TestRun> scanTestRunHierarchy(final Predicate<TestRun> finder, boolean scanRoot,
			boolean recursive) {

		return scanTestRunHierarchyWithParents(new Predicate<TestRun.ScanStatus>() {
			@Override
			public boolean apply(ScanStatus status) {
				return finder.apply(status.testRun);
			}
		}, scanRoot, recursive);
	}

	/**
	 * Recursive scans use Integer.MAX_VALUE as depth; otherwise only direct children (plus the
	 * root when requested) are visited.
	 */
	public List<TestRun> scanTestRunHierarchyWithParents(Predicate<ScanStatus> finder, boolean scanRoot,
			boolean recursive) {
		return scanTestRuns(finder, scanRoot, recursive ? Integer.MAX_VALUE : 1, new ScanStatus());
	}

	/**
	 * Loads each tested run's children to decide whether it is a leaf.
	 */
	public static final Predicate<TestRun> LeafTestRunsPredicate = new Predicate<TestRun>() {
		@Override
		public boolean apply(TestRun input) {
			return input.getChildTestRuns().isEmpty();
		}
	};

	/**
	 * SUSPENDED and other non-COMPLETED states count as remaining.
	 */
	private static final Predicate<TestRun> RemainingTestRunsPredicate = new Predicate<TestRun>() {
		@Override
		public boolean apply(TestRun input) {
			TestRunStatus status = input.getTestRunStatus();
			return status == null || !status.equals(TestRunStatus.COMPLETED);
		}
	};
	static final Predicate<TestRun> RemainingLeafTestRunsPredicate = Predicates.and(LeafTestRunsPredicate, RemainingTestRunsPredicate);


	private static final Predicate<TestRun> ExecutedTestRunsPredicate = new Predicate<TestRun>() {
		@Override
		public boolean apply(TestRun input) {
			TestRunStatus status = input.getTestRunStatus();
			return status != null && status.equals(TestRunStatus.COMPLETED);
		}
	};
	static final Predicate<TestRun> ExecutedLeafTestRunsPredicate = Predicates.and(LeafTestRunsPredicate, ExecutedTestRunsPredicate);

	private static final String BUG_REPORT_REFERENCE_FIELD_LABEL = "Reported as";

	/**
	 * Returns true if a TestRun has given result
	 */
	public static Predicate<TestRun> hasResultPredicate(final String testRunResult) {
		TestRunResult parsedTestRunResult = TestRunResult.parse(testRunResult);
		return hasResultPredicate(parsedTestRunResult);
	}

	/**
	 * Returns true if a TestRun has given result
	 */
	public static Predicate<TestRun> hasResultPredicate(final TestRunResult testRunResult) {
		if (testRunResult == null) {
			return Predicates.alwaysTrue();
		}
		return new Predicate<TestRun>() {
			@Override
			public boolean apply(TestRun testRun) {
				TestRunResult res = testRun.getTestRunResult(null);
				return res != null && res.equals(testRunResult);
			}
		};
	}

	public List<TestRun> getLeafChildTestRuns() {
		return getLeafChildTestRuns((Predicate<TestRun>) null);
	}

	public List<TestRun> getLeafChildTestRuns(TestRunResult result) {
		Predicate<TestRun> pred = hasResultPredicate(result);

		return getLeafChildTestRuns(pred);
	}

	/**
	 * The leaf test is always applied and the given predicate is AND-ed onto it; the root is
	 * included, so a run without children returns itself.
	 */
	public List<TestRun> getLeafChildTestRuns(Predicate<TestRun> pred) {
		if (pred == null) {
			pred = LeafTestRunsPredicate;
		} else {
			pred = Predicates.and(LeafTestRunsPredicate, pred);
		}

		return scanTestRunHierarchy(pred, true, true);
	}


	/**
	 * Clears only the lazily loaded views; the status, result, accessor and resolver fields are
	 * kept.
	 */
	public void clearCaches() {
		_layout = null;
		_childTestRuns = null;
		_testCasesCached = null;
		_testCasesOrTestSetsCached = null;
		_parentTestSetRun = null;
	}

	/**
	 * Returns the cached list itself, not a copy; without children it is the immutable empty list
	 * from cast.
	 */
	public List<TestRun> getChildTestRuns() {
		if (_childTestRuns == null) {
			loadChildTestRuns();
		}
		return _childTestRuns;
	}

	public List<TestRun> getChildTestRuns(String lTestRunResult) {
		Predicate<TestRun> filter = TestRunFilter.createFilter(lTestRunResult);
		return getChildTestRuns(filter);
	}
	/**
	 * Copies the cached children before removing non-matching runs, so the cache is unaffected.
	 */
	public List<TestRun> getChildTestRuns(Predicate<TestRun> filter) {
		List<TestRun> childTestRuns = getChildTestRuns();
		List<TestRun> result = new ArrayList<TestRun>(childTestRuns);
		if (filter != null) {
			Iterables.removeIf(result, Predicates.not(filter));
		}
		return result;
	}

	/**
	 * Returns the enum constant whose name matches the name of the value (upper-cased, spaces replaced by underscores),
	 * or the default value if there is no such constant.
	 */
	@SuppressWarnings("unchecked")
	public static final <T extends Enum> T getEnumByNamed(Class<T> enumClass, NamedDto value, T defaultValue) {
		T returnValue = defaultValue;
		if (value != null && value.getName() != null) {
			try {
				String name = value.getName();
				returnValue = (T) Enum.valueOf(enumClass, name.toUpperCase().replace(' ', '_'));
			} catch (Throwable ex) {
				if (logger.isDebugEnabled()) {
					logger.debug(ex);
				}
			}
		}
		return returnValue;
	}

	/**
	 * Lenient check: a non-null item without a tracker or tracker type matches every type.
	 */
	public static boolean isType(TrackerItemDto item, TrackerTypeDto type) {
		return item != null && (item.getTracker() == null || item.getTracker().getType() == null || type.equals(item.getTracker().getType()));
	}
	public static boolean isTestRunType(TrackerItemDto item) {
		return TestRun.isType(item, TrackerTypeDto.TESTRUN);
	}

	/**
	 * Asks for the latest revision and returns a new wrapper; this instance and its caches stay as
	 * they were.
	 */
	public TestRun reload() {
		boolean latest = true;
		TrackerItemDto reloaded = testingManager.reload(user, delegate, latest);
		return TestRun.cast(reloaded, user, applicationContext);
	}
	/**
	 * Loads the {@link TestRun} by {@link TrackerItemDto#getId()}
	 * @return null if the id doesn't exists, or if id is null
	 */
	public static TestRun findById(Integer testRunId, UserDto user, ApplicationContext applicationContext) {
		TestRun testRun = null;
		if (testRunId != null) {
			TrackerItemManager trackerItemManager = applicationContext.getBean(TrackerItemManager.class);
			TrackerItemDto item = trackerItemManager.findById(user, testRunId);
			if (item != null) {
				testRun = cast(item, user, applicationContext);
			}
		}
		return testRun;
	}

	/**
	 * Returns null for items that fail isTestRunType; each call builds a new wrapper and autowires
	 * it.
	 */
	public static TestRun cast (TrackerItemDto item, UserDto user, ApplicationContext applicationContext) {
		TestRun result = null;
		if (isTestRunType(item)) {
			result = new TestRun(item, user, applicationContext);
		}
		return result;
	}

	/**
	 * Null or empty input gives the immutable empty list; items that are not test runs are
	 * skipped.
	 */
	public static List<TestRun> cast (Collection<? extends TrackerItemDto> items, UserDto user, ApplicationContext applicationContext) {
		List<TestRun> result = Collections.emptyList();
		if (items != null && items.size() > 0) {
			result = new ArrayList<TestRun>(items.size());
			for (TrackerItemDto item : items) {
				final TestRun run = cast(item, user, applicationContext);
				if (run != null) {
					result.add(run);
				}
			}
		}
		return result;
	}

	public static List<TrackerItemDto> unwrap(Collection<? extends TestRun> testRuns) {
		List<TrackerItemDto> result = new ArrayList<TrackerItemDto>();
		if (testRuns != null) {
			for (TestRun tr : testRuns) {
				result.add(tr.getDelegate());
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "[TestRun[delegate=" + delegate + "]]";
	}

	// ====================================================================================
	//
	//    Reading and Writing Test Set Results (the result of the TestCases)
	//
	// ====================================================================================
	public List<TestStepWithResult> getStepsResults() {
		TestCaseRunTestStepsTableAccessor testStepsAccessor = new TestCaseRunTestStepsTableAccessor(delegate, user, applicationContext);
		return testStepsAccessor.getTestSteps();
	}

	public TestRun setStepsResults(List<TestStepWithResult> stepsResults) {
		TestCaseRunTestStepsTableAccessor testStepsAccessor = new TestCaseRunTestStepsTableAccessor(delegate, user, applicationContext);
		testStepsAccessor.setTestSteps(stepsResults);
		return this;
	}

	/**
	 * Remove the steps which have a blank action
	 */
	public boolean removeEmptySteps() {
		boolean changed = false;
		List<TestStepWithResult> stepsResults = new ArrayList<TestStepWithResult>(getStepsResults());
		if (!CollectionUtils.isEmpty(stepsResults)) {
			changed = Iterables.removeIf(stepsResults, new Predicate<TestStepWithResult>() {
				@Override
				public boolean apply(TestStepWithResult step) {
					return StringUtils.isBlank(step.getAction());
				}
			});

			if (changed) {
				setStepsResults(stepsResults);
			}
		}
		return changed;
	}


	private static Predicate<TrackerLayoutLabelDto> reportedAsField = new Predicate<TrackerLayoutLabelDto> () {
		@Override
		public boolean apply(TrackerLayoutLabelDto input) {
			return BUG_REPORT_REFERENCE_FIELD_LABEL.equals(input.getLabel());
		}
		@Override
		public String toString() {
			return "'Reported as'";
		}
	};

	public static final String WIKI_COMMENT_FOR_PARAMETERIZED_TESTS = "// THIS_TEST_IS_PARAMETERIZED";

	/**
	 * Batch-loads the "Reported as" items of many runs: each run supplies its bug references with
	 * the version cleared, and the loaded items are written back into the same field; a
	 * ParseException from that write is logged per run.
	 */
	public static void loadReportedBugs(final UserDto user, Collection<TestRun> testRuns) {
		EntityResolver.ReferenceLoader<TestRun> loader = new EntityResolver.ReferenceLoader<TestRun>() {

			@Override
			public Collection<VersionReferenceDto<?>> getRefsToLoad(TestRun item) {
				List<VersionReferenceDto<?>> refs = new ArrayList<VersionReferenceDto<?>>();
				List<TrackerItemDto> bugs = item.getReportedBugs();
				if (bugs != null) {
					for (TrackerItemDto bug : bugs) {
						VersionReferenceDto<TrackerItemDto> ref = VersionReferenceDto.of(bug);
						ref.setVersion(null);
						refs.add(ref);
					}
				}
				return refs;
			}

			@Override
			public void putLoadedRefs(TestRun item, Collection<TrackerItemDto> itemsLoaded) {
				final TrackerLayoutLabelDto field = item.getReportedAsField();
				try {
					field.setValue(item.delegate, itemsLoaded);
				} catch (ParseException ex) {
					logger.warn("Can not set TestRun's reported bugs, TestRun:" + item + ", bugs:" + itemsLoaded, ex);
				}
			}
		};
		loader.loadRefs(user, testRuns);
	}

	/**
	 * @return "Reported as" field linked TestItems
	 */
	@SuppressWarnings("unchecked")
	public List<TrackerItemDto> getReportedBugs() {
		TrackerLayoutLabelDto field = getReportedAsField();
		if (field == null) {
			return Collections.emptyList();
		}
		Object value = field.getValue(delegate);
		if (value != null && (value instanceof List)) {
			return (List<TrackerItemDto>) value;
		}
		return Collections.emptyList();
	}


	private TrackerLayoutLabelDto getReportedAsField() {
		return getField(reportedAsField);
	}

	/**
	 * Adds the given {@link TrackerItemDto}s to the "Reported as" field, keeping the already saved items,
	 * then creates the associations between the TestCase and the reported bugs.
	 */
	public TestRun setReportedBugs(List<TrackerItemDto> reportedBugs) throws ParseException {
		final TrackerLayoutLabelDto field = getReportedAsField();
		if (field != null) {
			Set<Integer> alreadySavedBugIds = new HashSet<Integer>();
			List<TrackerItemDto> bugs = new ArrayList<TrackerItemDto>();

			// Add the old related items to the new bugs list
			List<TrackerItemDto> savedReportedBugs = (List<TrackerItemDto>) field.getValue(delegate);
			if (savedReportedBugs != null) {
				for (TrackerItemDto savedReportedBug : savedReportedBugs) {
					if (savedReportedBug.getTracker() != null) { // Guard against broken related items
						alreadySavedBugIds.add(savedReportedBug.getId());
						bugs.add(savedReportedBug);
					}
				}
			}

			if (reportedBugs != null) {
				for (TrackerItemDto reportedBug : reportedBugs) {
					if (!alreadySavedBugIds.contains(reportedBug.getId())) {
						bugs.add(reportedBug);
					}
				}
			}
			field.setValue(delegate, bugs);
		}

		createAssociationsBetweenTestCaseAndBugs();

		return this;
	}

	/**
	 * Associations are made only for a run with exactly one test case and at least one reported
	 * bug; test set runs with several cases and empty runs are skipped.
	 */
	public void createAssociationsBetweenTestCaseAndBugs() {
		if (logger.isDebugEnabled()) {
			logger.debug("Create association between TestCases and Bugs in TestRun:"+this);
		}
		List<TrackerItemDto> reportedBugs = getReportedBugs();
		if (reportedBugs.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug("No bug is reported here: so not creating association");
			}

			return;
		}
		List<TrackerItemDto> testCases = getTestCases();
		if (testCases.size() != 1) {
			if (testCases.size() > 1) {
				logger.debug("Not creating association between TestCases and Bugs because this is a TestSetRun (with "
						+ " more than one TestCases):" + testCases);
			}
			return;
		}

		createAssociationsBetweenTestCaseAndBugs(testCases, reportedBugs);
	}

	/**
	 * Builds a PARENT-type association from the test case, pinned to its version, to the bug
	 * without a version, with the "Reported bug" description and suspect propagation enabled.
	 */
	static class TestCaseAndBugAssociationBuilder {
		private static String TESTCASE_AND_BUG_DESCRIPTION = "Reported bug";

		public static AssociationDto<TrackerItemDto, TrackerItemDto> createAssociation(UserDto user,
																					   TrackerItemDto testCase,
																					   TrackerItemDto reportedBug) {
			AssociationDto<TrackerItemDto, TrackerItemDto> assoc = new AssociationDto<TrackerItemDto, TrackerItemDto>();
			assoc.setFrom(new VersionReferenceDto(testCase, testCase.getVersion()));
			assoc.setTo(new VersionReferenceDto(reportedBug, null));
			assoc.setSubmitter(user);
			assoc.setTypeId(AssociationTypeDto.PARENT);
			assoc.setDescription(TESTCASE_AND_BUG_DESCRIPTION);
			assoc.setPropagatingSuspects(true);

			return assoc;
		}
	}

	/**
	 * Tries every test case and bug pair with one shared ActionData. An existing association is
	 * skipped at debug level, and any other failure is logged and the loop continues, so one
	 * failure does not stop the remaining pairs.
	 */
	public void createAssociationsBetweenTestCaseAndBugs(List<TrackerItemDto> testCases, List<TrackerItemDto> reportedBugs) {
		if (CollectionUtils.isEmpty(testCases) || CollectionUtils.isEmpty(reportedBugs)) {
			if (logger.isDebugEnabled()) {
				logger.debug("No association created because TestCases or Reported-bugs is empty. " + "TestCases:"
						+ testCases + ", reported-bugs:" + reportedBugs);
			}
			return;
		}
		ActionData actionData = new ActionData(null);
		for (TrackerItemDto testCase : testCases) {
			for (TrackerItemDto bug : reportedBugs) {
				AssociationDto assoc = TestCaseAndBugAssociationBuilder.createAssociation(user, testCase, bug);
				try {
					associationManager.create(user, assoc, actionData);
				} catch (Throwable th) {
					if (th instanceof AssociationAlreadyExistsException) {
						if (logger.isDebugEnabled()) {
							logger.debug("Skipping: already exists an association between TestCase and Bug:" + assoc);
						}
						continue;
					}
					logger.info("Failed to create association between TestCase and Bug:" + assoc, th);
				}
			}
		}
	}


	/**
	 * Sets the reported bugs by their IDs
	 */
	public TestRun setReportedBugIds(List<Integer> reportedBugIds) throws ParseException {
		final List<TrackerItemDto> reportedBugs = new ArrayList<TrackerItemDto>();
		if (reportedBugIds != null) {
			for (Integer reportedBugId : reportedBugIds) {
				final TrackerItemDto reportedBug = new TrackerItemDto();
				reportedBug.setId(reportedBugId);

				reportedBugs.add(reportedBug);
			}
		}
		setReportedBugs(reportedBugs);
		return this;
	}

	/**
	 * Prefers a referenced tracker in the same project as this run's tracker, falling back to the
	 * first tracker returned; null when the field is missing or no tracker is referenced.
	 */
	public TrackerDto findReportedBugsTracker() {
		TrackerLayoutLabelDto field = getReportedAsField();
		if (field == null) {
			return null;
		}

		Collection<TrackerDto> trackers = trackerManager.getOutgoingReferencedTrackers(user, field);
		if (trackers == null || trackers.size() == 0) {
			return null;
		}
		TrackerDto tracker = null;
		for (TrackerDto input : trackers) {
			if (input.getProject() != null && delegate.getTracker() != null
					&& input.getProject().equals(delegate.getTracker().getProject())) {
				tracker = input;
				break;
			}
		}

		if(tracker == null) {
			tracker = trackers.iterator().next();
		}

		return tracker;
	}

	/**
	 * Checks direct children only, using the manager's result predicate.
	 */
	public boolean hasBlockedTestCaseRuns() {
		return hasTestCaseRuns(new TestRunManager.HasTestRunResultPredicate(TestRunResult.BLOCKED));
	}
	public boolean hasTestCaseRuns(Predicate<TestRun> filter) {
		List<TestRun> testCaseRuns = getChildTestRuns();
		return Iterators.any(testCaseRuns.iterator(), filter);
	}

	// ====================================================================================
	//
	//     Storing parameters in the description in a hidden form
	//
	// ====================================================================================
	/**
	 * @return the hash of the params
	 */
	public String storeUsedParameters(TestCase testCase) {
		final Map<String, ?> currentParameters = testCase.getCurrentParameters();
		return storeUsedParameters(currentParameters);
	}

	/**
	 * @return the hash of the params
	 */
	public String storeUsedParameters(Map<String, ?> currentParameters) {
		TestRunParametersStoredInDescription paramsInDescription = getDescriptionParser();

		String modifiedDescription = paramsInDescription.storeUsedParameters(currentParameters);
		delegate.setDescription(modifiedDescription);

		return TestParameters.getParametersHash(currentParameters);
	}

	/**
	 * A new parser over the current description is built on each call, so after the description
	 * changes a fresh parser is needed, as setConclusion does.
	 */
	private TestRunParametersStoredInDescription getDescriptionParser() {
		TestRunParametersStoredInDescription paramsInDescription = new TestRunParametersStoredInDescription(
                                                                                                            delegate.getDescription());
		return paramsInDescription;
	}

	/**
	 * @return the params used to test the TestCase if they are found in the description of the TestRun, or null otherwise.
	 */
	public Map<String, String> parseUsedParameters() {
		TestRunParametersStoredInDescription paramsInDescription = getDescriptionParser();

		return paramsInDescription.parseUsedParameters();
	}
	public Map<String,String> getUsedParameters() {
		return parseUsedParameters();
	}

	/**
	 * Empty string when no parameters are stored; otherwise one wiki table row.
	 */
	public String getParametersAsWiki() {
		final Map<String, String> params = parseUsedParameters();
		if (params == null || params.isEmpty()) {
			return "";
		}
		return TestParameters.renderOneParameterRowAsWiki(params);
	}

	public String getUsedParameterHash() {
		final String description = delegate.getDescription();
		return TestRunParametersStoredInDescription.getUsedParameterHash(description);
	}

	/**
	 * A run counts as parameterized exactly when a parameter hash is found in its description.
	 */
	public boolean isParameterizedTest() {
		return getUsedParameterHash() != null;
	}

	/**
	 * Non-parameterized runs give an empty list. Without a parent, or under a test set run that is
	 * itself not parameterized, only this run is returned; otherwise all direct children of the
	 * parent, including this run.
	 */
	public List<TestRun> getParameterisedSiblings() {
		if (!isParameterizedTest()) {
			return Collections.emptyList();
		}

		TestRun current = this;
		TestRun parent = getParentTestRun();
		// A top-level run has no parent, so only the current run is returned for it.
		if (parent == null || (parent.isTestSetRun() && !parent.isParameterizedTest())) {
			// there should be only one TestRun for the given TestRun: the current
			return new ArrayList<TestRun>(Arrays.asList(current));
		}

		// otherwise all TestRuns of the parent
		return parent.getChildTestRuns();
	}


	/**
	 * The SKIPPED runs could be run using a exporting only unresolved parameters. To find all the parameters that should be run
	 * we need to find all skipped TestRuns
	 */
	public static Predicate<TestRun> SkippedParametersPredicate = new Predicate<TestRun> () {
		@Override
		public boolean apply(TestRun input) {
			if (input == null) {
				return false;
			}
			boolean skipped = input.isSkipped();
			if (skipped && input.isParameterizedTest()) {
				return true;
			}
			return false;
		}
	};

	/**
	 * Marker that stores the test case index in the description, followed by the number.
	 */
	private static final String WIKI_COMMENT_TESTCASE_REFERENCE = "//TEST_CASE_INDEX:";

	/**
	 * Only resolved or closed runs can be skipped, and then only when they have no mapped result
	 * or are PARTLY_PASSED; open runs give false.
	 */
	public boolean isSkipped() {
		if (getDelegate().isResolvedOrClosed()) {
			TestRunResult result = getTestRunResult(null);
			boolean skipped = result == null || TestRunResult.PARTLY_PASSED.equals(result);
			return skipped;
		} else {
			return false;
		}
	}

	/**
	 * Returns -1 for null or empty parameters; otherwise the index of this run's stored hash
	 * within the given parameters.
	 */
	public int findUsedParametersIndex(TestParameters<?> testParameters) {
		if (testParameters == null || testParameters.isEmpty()) {
			return -1;
		}

		final String hash = getUsedParameterHash();
		return testParameters.getParameterHashIndex(hash);
	}

	/**
	 * Finds runs in the whole tree, root included, whose stored hash equals the row's hash; a
	 * blank hash gives null. With several matches the first in pre-order is returned after a
	 * warning.
	 */
	public TestRun findChildWithParameters(final Map<String, ?> parameterRow) {
		final String hash = TestParameters.getParametersHash(parameterRow);
		if (StringUtils.isBlank(hash)) {
			return null;
		}
		Predicate<TestRun> finder = new Predicate<TestRun> () {
			@Override
			public boolean apply(TestRun input) {
				if (input == null) {
					return false;
				}
				final String foundHash = input.getUsedParameterHash();
				if (foundHash != null && hash.equals(foundHash)) {
					return true;
				}
				return false;
			}
		};

		final List<TestRun> found = scanTestRunHierarchy(finder, true, true);
		if (found.isEmpty()) {
			return null;
		}
		if (found.size() > 1) {
			logger.warn("More than one parameterised TestRun is found, root:"+this+", params:<"+parameterRow+">, found:"+found);
		}
		return found.get(0);
	}

	/**
	 * False for an empty row or for a run without stored parameters; otherwise compares the two
	 * hashes.
	 */
	public boolean isWithParameters(Map<String, ?> parameterRow) {
		if (parameterRow == null || parameterRow.isEmpty()) {
			return false;
		}

		String usedParameterHash = getUsedParameterHash();
		if (usedParameterHash == null) {
			return false;
		}

		String hash = TestParameters.getParametersHash(parameterRow);
		return usedParameterHash.equals(hash);
	}


	// ====================================================================================
	//
	//    TestCaseRef
	//
	// ====================================================================================
	public Cursor parseCursor() {
		Integer testCaseIndex = getTestCaseRef();
		if (testCaseIndex == null) {
			return null;
		}

		List<TrackerItemDto> items = getTestCases();
		if (items == null || items.isEmpty()) {
			return null;
		}
		if (items.size() > 1) {
			// this is a TestSetRun and it can not have a cursor
			return null;
		}

		TrackerItemDto tc = items.get(0);
		Cursor cursor = new Cursor(tc, testCaseIndex);

		String parameterHash = getUsedParameterHash();
		cursor.setParametersHash(parameterHash);

		return cursor;
	}

	/**
	 * A null cursor or a null index leaves the description unchanged.
	 */
	public void storeTestCaseRef(Cursor testCaseRef) {
		if (testCaseRef == null) {
			return;
		}
		storeTestCaseIndex(testCaseRef.getTestCaseIndex());
	}

	/**
	 * Appends a new line with the marker and index, e.g. "Looks good" with index 3 becomes "Looks
	 * good" + "\n//TEST_CASE_INDEX:3". An equal stored index is a no-op; a different one is still
	 * appended after a warning, and parsing then uses the first marker found.
	 */
	private void storeTestCaseIndex(Integer testCaseIndex) {
		if (testCaseIndex == null) {
			return;
		}
		String description = StringUtils.defaultString(delegate.getDescription(), "");

		Integer existingRef = getTestCaseRef();
		if (existingRef != null) {
			if (existingRef.equals(testCaseIndex)) {
				if (logger.isDebugEnabled()) {
					logger.debug("TestRun "+this+" already contains this TestCase reference:"+testCaseIndex+", not adding it again");
				}
				return;
			} else {
				logger.warn("TestRun "+this+" contains another reference <"+existingRef+"> this might be a bug? Description: " + description);
			}
		}

		description = description + "\n" + WIKI_COMMENT_TESTCASE_REFERENCE + testCaseIndex;
		delegate.setDescription(description);
	}


	/**
	 * Matches the quoted marker, optional whitespace, then captures the digits.
	 */
	private static Pattern TESTCASE_REFERENCE_FINDER = Pattern.compile(Pattern.quote(WIKI_COMMENT_TESTCASE_REFERENCE) + "\\s*?(\\d+)");
	private static final String FINISHED_TESTRUN_GENERATION_LABEL = "FINISHED_TESTRUN_GENERATION";
	private static final boolean HIDDEN_LABEL = true;


	/**
	 * @return the stored {@link #WIKI_COMMENT_TESTCASE_REFERENCE} value, the repeat count of the TestCase that is executed here.
	 */
	public Integer getTestCaseRef() {
		Pair<Integer, String> ref = parseTestCaseRef(getDelegate().getDescription(), false);
		return ref == null ? null : ref.getLeft();
	}

	/**
	 * With remove the matched span is cut out of the description, e.g. "abc\n//TEST_CASE_INDEX:4"
	 * gives 4 and "abc\n"; without remove the description is returned unchanged. A number too
	 * large for Integer fails, is logged and gives null.
	 */
	static Pair<Integer, String> parseTestCaseRef(String description, boolean remove) {
		if (description == null) {
			return null;
		}
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Parsing TestCase index from <"+description+">");
			}

			Matcher matcher = TESTCASE_REFERENCE_FINDER.matcher(description);
			if (!matcher.find()) {
				return null;
			}
			String testCaseIndex = matcher.group(1);
			Integer ref = Integer.valueOf(testCaseIndex);

			if (remove) {
				int start = matcher.start();
				int end = matcher.end();
				if (logger.isDebugEnabled()) {
					String removed = description.substring(start, end);
					logger.debug("Removed test-index <"+removed+"> from <"+description+">");
				}

				description = StringUtils.overlay(description, "", start, end);
			}
			return Pair.of(ref, description);
		} catch (Throwable th) {
			logger.warn("Can not parse TestCase index from <"+description+">", th);
			return null;
		}
	}


	/** @return all locks which are hold by this run */
	public List<TestRunConcurrencyManager.TestCaseLock> getLocks() {
		if (testRunConcurrencyManager == null) {
			testRunConcurrencyManager = applicationContext.getBean(TestRunConcurrencyManager.class);
		}
		return testRunConcurrencyManager.getActiveTestCaseRuns(getDelegate());
	}

	/**
	 * False when the run has no run-only-accepted field; otherwise true when the user may write
	 * that field.
	 */
	public boolean isCanRunNonAcceptedTestCases() {
		TrackerLayoutLabelDto field = getRunOnlyAcceptedTestCasesField().getField();
		if (field == null) {
			return false;
		}
		return canWriteField(field);
	}

	private RunOnlyAcceptedTestCasesField getRunOnlyAcceptedTestCasesField() {
		return new RunOnlyAcceptedTestCasesField(user, getDelegate(), applicationContext);
	}

	public boolean isOnlyRunAcceptedTestCases() {
		return getRunOnlyAcceptedTestCasesField().getValue(delegate, true);
	}

	public TestRun setOnlyRunAcceptedTestCases(boolean onlyRunAcceptedTestCases) {
		getRunOnlyAcceptedTestCasesField().setValue(delegate, onlyRunAcceptedTestCases);
		return this;
	}

	/**
	 * Scans descendants only (root excluded) for skipped parameterized runs and maps each to its
	 * parameter row index. Without keepMissingParams, empty parameters give an empty map and runs
	 * whose hash is not found (-1) are dropped; with it every such run is kept, with -1 where no
	 * index exists.
	 */
	public Map<TestRun, Integer> findChildrenWithSkippedParameters(TestParameters<?> params, boolean recursive, boolean keepMissingParams) {
		if (!keepMissingParams && (params == null || params.isEmpty())) {
			return Collections.emptyMap();
		}

		List<TestRun> skippedParameters = scanTestRunHierarchy(TestRun.SkippedParametersPredicate, false, recursive);
		if (skippedParameters == null) {
			skippedParameters = Collections.emptyList();
		}

		Map<TestRun, Integer> skipped = new LinkedHashMap<TestRun, Integer>();
		for (TestRun testRun : skippedParameters) {
			int idx = testRun.findUsedParametersIndex(params);
			if (idx == -1 && !keepMissingParams) {
				// keepMissingParams are used for detecting the skipped runs of a testcase:
				// this is needed to decide if the TestRun can be marked as resolved or not
				continue;
			}

			skipped.put(testRun, Integer.valueOf(idx));
		}
		return skipped;
	}

	/** @return true if there is at least one skipped parameterized child run */
	public boolean hasSkippedParameters(boolean recursive) {
		Map<TestRun, Integer> skipped = findChildrenWithSkippedParameters(null, recursive, true);
		return skipped != null && !skipped.isEmpty();
	}

	/** @return the skipped parameters of this TestRuns. */
	public TestParameters<?> getSkippedParameters(TestParameters<?> params) {
		TestParameters skipped = new TestParameters();
		Map<TestRun, Integer> skippedTestRuns = findChildrenWithSkippedParameters(params, true, false);
		for (Integer idx : skippedTestRuns.values()) {
			Map<String, ?> row = params.getOneRow(idx);
			skipped.addOneRow(row);
		}
		return skipped;
	}


	/**
	 * Delegates to the test cases table accessor; the cached test case lists here are not cleared.
	 */
	public void removeMissingTestCaseRefs() {
		getTestCasesTableAccessor().removeMissingTestCaseRefs();
	}


	// ====================================================================================
	//
	//   generate TestRuns
	//
	// ====================================================================================
	/**
	 * Generates the TestCaseRuns for <code>this</code> TestRun (synchronously).
	 *
	 * @return the {@link TestRun}->{@link TestCase} mapping returned by the {@link TestRunGenerator}
	 */
	public LinkedHashMap<TestRun, TestCase> generateAllTestRuns(HttpServletRequest request, TestRunGeneratorConfig cfg) throws SequentialTestSetLocked, TestRunGenerationFailedExeption, TestGenerationAlreadyRunningException {
		logger.info("Generating TestCaseRuns for " + this);
		TestRunGenerator generator = new TestRunGenerator(applicationContext);
		LinkedHashMap<TestRun, TestCase> result = generator.generateAllTestRuns(user, this, request, cfg);

		// empty the cache
		clearCaches();

		return result;
	}

	/**
	 * Only top-level runs, and runs that are not single test case runs, can miss runs; they do
	 * when they have no child runs.
	 */
	public boolean isTestRunsMissing() {
		boolean missing = false;
		boolean topLevelTestRun = getDelegate().getParent() == null;
		if (topLevelTestRun || !isTestCaseRun()) {
			List<TestRun> children = getChildTestRuns();
			missing = children.isEmpty();
		}
		return missing;
	}

	/**
	 * Equality and hash use only the delegate, so two wrappers of equal items are equal; maps
	 * keyed by TestRun depend on this.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(delegate);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		final TestRun other = (TestRun) obj;

		return Objects.equal(delegate, other.delegate);
	}

	/**
	 * Any failure while reading the test cases gives an empty string; otherwise the first test
	 * case decides the text.
	 */
	private String getDefaultTestCaseRunDescription(SimpleMessageResolver msgResolver, boolean legacy) {
		try{
			if (getTestCases().isEmpty()) {
				return "";
			}
		}catch(Throwable th) {
			logger.warn("Can not determine TestCases of "+this, th);
			return "";
		}
		TrackerItemDto testCase = getTestCases().get(0);
		TestCase tc = TestCase.cast(testCase, user, applicationContext);
		return TestRun.getDefaultTestCaseRunDescription(tc, msgResolver, legacy);
	}

	/**
	 * Only the legacy form produces text: the interwiki link gets the test case name inserted
	 * after each "[", e.g. "[ref]" becomes "[Name|ref]", and is put into a localized message. The
	 * non-legacy form is always empty.
	 */
	public static String getDefaultTestCaseRunDescription(TestCase testCase, SimpleMessageResolver msgResolver, boolean legacy) {
		if (legacy) {
			if (msgResolver == null) {
				msgResolver = SimpleMessageResolver.getInstance(null);
			}
			String interwikiLink = testCase.getIssue().getInterwikiLink();
			interwikiLink = interwikiLink.replace("[", "[" + testCase.getIssue().getName() + "|");
			String description = msgResolver.getMessage("testrunner.test.case.run.description", interwikiLink);
			return StringUtils.trimToEmpty(description);
		}
		return "";
	}


	/**
	 * @return the description field of the testRun without TestCaseRunIndex, or parameterised-index or the cached description that is the default description of a TestCaseRun
	 */
	public String getConclusion(SimpleMessageResolver msgResolver) {
		String desc = getDelegate().getDescription();
		if (StringUtils.isBlank(desc)) {
			return "";
		}
		TestRunParametersStoredInDescription paramsInDescription = getDescriptionParser();
		String cleaned = paramsInDescription.removeUsedParameters();

		Pair<Integer, String> ref = parseTestCaseRef(cleaned, true);
		if (ref != null) {
			cleaned = ref.getRight(); // the TestRefIndex is removed
		}

		cleaned = cleaned.trim();

		String defaultDescription = getDefaultTestCaseRunDescription(msgResolver, true);
		cleaned = StringUtils.removeStart(cleaned, defaultDescription);

		return cleaned;
	}

	/**
	 * Order matters: parameters and index are read from the old description before it is
	 * overwritten, then the conclusion is stored, the parameters are written back with a fresh
	 * parser over the new text, and the index is appended again. A blank conclusion uses the
	 * non-legacy default, which is always empty.
	 */
	public TestRun setConclusion(String conclusion, SimpleMessageResolver msgResolver) {
		conclusion = StringUtils.defaultString(conclusion);
		if (StringUtils.isBlank(conclusion)) {
			conclusion = getDefaultTestCaseRunDescription(msgResolver, false);
		}

		TestRunParametersStoredInDescription paramsInDescription = getDescriptionParser();

		Map<String, String> params = paramsInDescription.parseUsedParameters();

		Pair<Integer, String> ref = parseTestCaseRef(getDelegate().getDescription(), false);

		getDelegate().setDescription(conclusion);

		if (params != null && !params.isEmpty()) {
			paramsInDescription = getDescriptionParser();
			String descWithParams = paramsInDescription.storeUsedParameters(params);
			getDelegate().setDescription(descWithParams);
		}
		if (ref != null) {
			storeTestCaseIndex(ref.getLeft());
		}

		return this;
	}

	public String getConclusionFormat() {
		return getDelegate().getDescriptionFormat();
	}

	/**
	 * Checks the current hidden label and then the older label name, so runs tagged either way
	 * count as generated.
	 */
	public boolean isFinishedGeneration() {
		ReferenceDto<ReferableDto> ref = new ReferenceDto<ReferableDto>(delegate);
		boolean tagged = entityLabelManger.isTagged(user, ref, FINISHED_TESTRUN_GENERATION_LABEL, null);

		if (!tagged) {
			// fall back to the old label of the finished generation
			final String OLD_LABEL = "FINISH_TESTRUN_GENERATION";
			tagged = entityLabelManger.isTagged(user, ref, OLD_LABEL, null);
		}

		return tagged;
	}

	/**
	 * Only untagged runs are changed: a hidden, non-private label is created if the system lacks
	 * it and is then attached to this item.
	 */
	public TestRun setFinishedGeneration() {
		if (!isFinishedGeneration()) {
			ReferenceDto<ReferableDto> ref = new ReferenceDto<ReferableDto>(delegate);
			final boolean PRIVATE_LABEL = false;
			LabelDto tag = entityLabelManger.createLabelIfNotExists(user, FINISHED_TESTRUN_GENERATION_LABEL, PRIVATE_LABEL, new Function<LabelDto, LabelDto> () {
				@Override
				public LabelDto apply(LabelDto input) {
					input.setHidden(HIDDEN_LABEL);
					return input;
				}
			});

			logger.info("Tagging TestSetRun "+this+" with "+FINISHED_TESTRUN_GENERATION_LABEL+" to indicate this has been generated");
			entityLabelDao.addEntityLabel(user, ref, tag);
		}
		return this;
	}

	public void clearAllRunResults() {
		clearAllRunResults(false, null);
	}

	/**
	 * Resets status to NEW, clears the result and resolution, sets runtime to 0 and empties the
	 * reported bugs directly. Only with rerunClearsResults are the step results and the conclusion
	 * wiped too; the conclusion keeps its parameter and index markers.
	 */
	public void clearAllRunResults(boolean rerunClearsResults, SimpleMessageResolver messageResolver) {
		setTestRunStatus(TestRunStatus.NEW);
		setTestRunResult(null);
		setRuntime(0);
		try {
			// The field is emptied directly, because setReportedBugs only adds to the saved bugs.
			final TrackerLayoutLabelDto reportedAs = getReportedAsField();
			if (reportedAs != null) {
				reportedAs.setValue(delegate, new ArrayList<TrackerItemDto>());
			}
		} catch (ParseException neverHappens) {
			logger.warn("Can not clear reported bugs when resetting " + this, neverHappens);
		}

		if (rerunClearsResults) { //if the run clears the results, delete all step results and conclusion
			clearStepResults();
			setConclusion("", messageResolver);
		}
	}

	/**
	 * Blanks the actual result and result of every step and writes all steps back at once.
	 */
	public void clearStepResults() {
		List<TestStepWithResult> steps = getStepsResults();
		for (TestStepWithResult step : steps) {
			step.setActualResult("");
			step.setResult(null);
		}
		setStepsResults(steps);
	}

	/**
	 * Exposes the description as the only wiki attribute, so rewriters read and write the
	 * description through it.
	 */
	@Override
	public List<IWikiAttribute> getWikiAttributes() {
		return Arrays.asList(new IWikiAttribute[] {new IWikiAttribute() {

			@Override
			public String getWikiAttributeValue() {
				return delegate.getDescription();
			}

			@Override
			public void setWikiAttributeValue(String rewrittenWiki) {
				delegate.setDescription(rewrittenWiki);
			}

			@Override
			public String toString() {
				return "TestRun's description field:" + TestRun.this;
			}
		}});
	}

	/** Rewrites the Wiki {@link Markup} that has a relative link that should refer to an attachment, to refer the same filename in the new {@link TestCase} */
	public AttachmentsRelinkingWikiMarkupRewriter rewriteAttachmentLinks(HttpServletRequest request, Predicate<String> rewritePredicate) {
		if (getTestCases().isEmpty()) {
			logger.info("TestRun has no TestCase therefore can not rewrite the attachments:" + this);
			return null;
		}

		final TrackerItemDto testCase = getTestCases().get(0);
		return rewriteAttachmentLinks(request, rewritePredicate, testCase);
	}

	/** Rewrites the Wiki {@link Markup} that has a relative link that should refer to an attachment, to refer the same filename in the new {@link TestCase} */
	public AttachmentsRelinkingWikiMarkupRewriter rewriteAttachmentLinks(HttpServletRequest request, Predicate<String> rewritePredicate, final TrackerItemDto testCase) {
		if (testCase == null) {
			logger.info("Can not rewrite attachments to null TestCase in " + this);
			return null;
		}
		final AttachmentsRelinkingWikiMarkupRewriter rewriter = new AttachmentsRelinkingWikiMarkupRewriter(request, testCase);
		rewriter.getConfig().setRewritePredicate(rewritePredicate);
		rewriter.rewriteWikiAttributes(this);
		return rewriter;
	}
}
