package com.oblavel.codebeamer.manager;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.TrackerItemManager.ActionOptions;
import com.oblavel.codebeamer.manager.testmanagement.BugTemplateChanges;
import com.oblavel.codebeamer.manager.testmanagement.Cursor;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestRun.FindRunOfATestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestRun.TestRunResult;
import com.oblavel.codebeamer.manager.testmanagement.TestRun.TestRunStatus;
import com.oblavel.codebeamer.manager.testmanagement.TestRunCriteriaBuilder;
import com.oblavel.codebeamer.manager.testmanagement.TestStepWithResult;
import com.oblavel.codebeamer.manager.testmanagement.TestingManager;
import com.oblavel.codebeamer.manager.testmanagement.parameters.TestParameters;
import com.oblavel.codebeamer.manager.testmanagement.util.ChildTestRunsCache;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao.ItemStatsBuilder;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache.Option;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto.Flag;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemDeadlines;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.persistence.util.exception.AssociationAlreadyExistsException;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.HashUtil;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.utils.velocitytool.TextFormatter;
import com.oblavel.codebeamer.wiki.AttachmentsRelinkingWikiMarkupRewriter;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.transaction.TransactionStatus;

/**
 * Manages test set runs and test case runs stored as tracker items: creating and updating them,
 * propagating status and results between parents and children, and looking up run history.
 */
public class TestRunManager {

	static final Logger log = Logger.getLogger(TestRunManager.class);

	private static TestRunManager instance = new TestRunManager();

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private TrackerItemStatisticsDao trackerItemStatisticsDao;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private TemplateRenderer templateRenderer;

	@Autowired
	@Qualifier("coverageCache")
	private Cache cache;

	@Autowired
	private UploadStorage uploadStorage;

	@Autowired
	private TransactionSupport transactionSupport;

	@Autowired
	private AssociationDao associationDao;

	@Autowired
	private AssociationManager associationManager;

	@Autowired
	private TestingManager testingManager;

	private String bugTemplateResource;

	private static final String SUSPENDED_STATUS_NAME = "Suspended";

	public static TestRun.TestRunStatus CHILD_STATUS_WHEN_ENDING_RUN = TestRun.TestRunStatus.SUSPENDED;

	protected TestRunManager() {
	}

	public static TestRunManager getInstance() {
		return instance;
	}

	public void setBugTemplateResource(String bugTemplateResource) {
		this.bugTemplateResource = bugTemplateResource;
	}

	/**
	 * Find the test configuration tracker the given user has permission for in the given project.
	 *
	 * @param user
	 * @param projectId
	 * @return null if could not find such a tracker.
	 */
	public TrackerDto findTestConfigurationTracker(UserDto user, Integer projectId) {
		List<TrackerDto> found = trackerManager.findByProjectAndTypes(user, projectId, Collections.singleton(TrackerTypeDto.TESTCONF.getId()));

		return (found != null && found.size() > 0) ? found.get(0) : null;
	}

	public List<TrackerItemDto> findTestConfigurationsByProject(UserDto user, Integer projectId) {
		TrackerDto testConfigurationTracker = findTestConfigurationTracker(user, projectId);
		if (testConfigurationTracker == null) {
			return Collections.emptyList();
		}
		return trackerItemManager.findByTracker(user, Collections.singleton(testConfigurationTracker.getId()), null);
	}

	public void prepareTestRunForTestSet(TestRun testRun) {

	}

	public void createTestSetRun(UserDto user, TestRun testSetRun) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		log.info(String.format("Creating test set run <%s>", testSetRun.getDelegate().getName()));
		validateTestSetRun(user, testSetRun);

		createOrUpdateTestRun(user, testSetRun, TestRunStatus.NEW, null, null, null, null, true, true, false);
	}

	public void updateTestSetRun(UserDto user, TestRun testSetRun) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		validateTestSetRun(user, testSetRun);

		trackerItemManager.update(user, testSetRun.getDelegate(), null);
	}

	/**
	 * Checks the side-effect free aspects of the test set run (e.g. check if it is an issue in a testrun tracker,
	 * remove references from deleted test cases).
	 */
	public void validateTestSetRun(UserDto user, TestRun testSetRun) throws IllegalArgumentException, AccessRightsException {
		if (!isTestRunIssue(testSetRun.getDelegate())) {
			throw new IllegalArgumentException("Test set run must be in a tracker of TESTRUN type");
		}

		if (!hasPermissionToCreateUpdateTestSetRuns(user, testSetRun.getDelegate().getTracker())) {
			throw new AccessRightsException("User has no permission to create/update Test Set Runs in this tracker!");
		}

		testSetRun.removeMissingTestCaseRefs();
	}

	private boolean isTestRunIssue(TrackerItemDto issue) {
		if (issue == null) {
			return false;
		}

		return TrackerTypeDto.TESTRUN.isInstance(issue.getTracker());
	}

	public IsTestSetRunnableResult isTestSetRunnable(final TestRun testSetRun, UserDto user) {
		if (testSetRun == null) {
			return IsTestSetRunnableResult.NO;
		}

		final TrackerItemDto item = testSetRun.getDelegate();

		if (trackerItemManager.isLockedByAnotherUser(user, item.getId())) {
			return IsTestSetRunnableResult.NO;
		}

		if (testSetRun.isTestConfigurationMissing()) {
			return IsTestSetRunnableResult.NO;
		}

		if (!isTestSetRunnableBecauseOfStatus(item)) {
			return IsTestSetRunnableResult.NO;
		}

		if (!hasPermissionToExecuteTests(user, item)) {
			return IsTestSetRunnableResult.NO_PERMISSION;
		}

		return IsTestSetRunnableResult.YES;
	}

	private boolean isTestSetRunnableBecauseOfStatus(TrackerItemDto testSetRunIssue) {
		if (testSetRunIssue == null || !isTestRunIssue(testSetRunIssue)) {
			return false;
		}

		if (testSetRunIssue.isResolvedOrClosed()) {
			return false;
		}

		boolean suspended = isTestSetSuspended(testSetRunIssue);

		return !suspended;
	}

	/**
	 * Returns, whether the given test set run is already suspended or not.
	 *
	 * @param testSetRun the test set run to check
	 * @return
	 *            <code>true</code> if the test set run is already suspended,
	 *            <code>false</code> otherwise.
	 */
	public boolean isTestSetSuspended(TestRun testSetRun) {
		return isTestSetSuspended(testSetRun.getDelegate());
	}

	private boolean isTestSetSuspended(TrackerItemDto testSetRunIssue) {
		NamedDto status = testSetRunIssue.getStatus();
		boolean suspended = status != null && SUSPENDED_STATUS_NAME.equalsIgnoreCase(status.getName());
		return suspended;
	}

	/**
	 * Returns a clone when given a read-only DTO, so callers must use the return value.
	 */
	public static TrackerItemDto filterTestCaseRunAttachmentsToCopy(TrackerItemDto testCaseRunIssue) {
		if (testCaseRunIssue != null) {
			// if the DTO is read-only then clone it so it can be modified
			if (testCaseRunIssue instanceof ReadOnlyDto) {
				testCaseRunIssue = testCaseRunIssue.clone();
			}

			List<? extends ArtifactDto> attachments = testCaseRunIssue.getAttachments();
			List<ArtifactDto> attachmentsToCopy = new ArrayList<ArtifactDto>();
			if (!CollectionUtils.isEmpty(attachments)) {
				// The predicate always rejects, so any non-empty attachment list is replaced by an
				// empty one; null or empty lists are left as they are.
				Predicate<ArtifactDto> isCopy = Predicates.alwaysFalse();

				for (ArtifactDto art : attachments) {
					boolean copyAttachment = isCopy.apply(art);
					if (copyAttachment) {
						attachmentsToCopy.add(art);
					}
				}

				testCaseRunIssue.setAttachments(attachmentsToCopy);
			}
		}

		return testCaseRunIssue;
	}

	/**
	 * Creates a new TestCaseRun from the given TestSetRun with pre-set field
	 * values that are useful to submit as the form data for a new TestCaseRun.
	 *
	 * @param editedTestRunId  TestRunId to edit, value would be null if we create a new TestRun.
	 * @param user
	 * @param testSetRun
	 * @param testCase
	 * @param resolver for the localized messages
	 * @param cursor the Cursor of the test case (optional)
	 * @return
	 * @throws ParseException
	 */
	public TestRun prepareTestCaseRunWithDefaults(Integer editedTestRunId,
												  UserDto user,
												  TestRun testSetRun,
												  TestCase testCase,
												  SimpleMessageResolver resolver,
												  Cursor cursor) throws ParseException {
		TrackerItemDto testCaseRunIssue = null;
		// When editing, a run the user cannot load falls through to creating a new run from the
		// test set run's template.
		if (editedTestRunId != null) {
			testCaseRunIssue = trackerItemManager.findById(user, editedTestRunId);

			//if the DTO is read-only then clone it so it can be modified
			if (testCaseRunIssue instanceof ReadOnlyDto) {
				testCaseRunIssue = testCaseRunIssue.clone();
			}

			if (testCaseRunIssue == null) {
				log.warn("User has no permission to edit an existing TestRun, will skip this and create a new one. User:" + user+ ", testRunId:" + editedTestRunId);
			}
		}

		if (testCaseRunIssue == null) {
			// A new case run starts as a copy of the test set run, without id, description,
			// parent, children or attachments.
			testCaseRunIssue = testSetRun.getDelegate().clone();
			testCaseRunIssue.setId(null);
			testCaseRunIssue.setDescription(null);
			testCaseRunIssue.setParent(null);
			testCaseRunIssue.setChildren(null);

			testCaseRunIssue = filterTestCaseRunAttachmentsToCopy(testCaseRunIssue);
		}

		// place this TestCaseRun next to the TestSetRun i.e. in the same tracker
		testCaseRunIssue.setTracker(testSetRun.getDelegate().getTracker());

		// set parent as a TestRun of the TestSetRun
		if (testCaseRunIssue.getParent() == null) {
			setParent(testCaseRunIssue, testSetRun.getDelegate());
		}
		else {
			if (log.isDebugEnabled()) {
				log.debug("Skipping setting parent of " + testCaseRunIssue + " to " + testSetRun.getDelegate() + ", because it already has parent:" + testCaseRunIssue.getParentItem());
			}
		}

		// if a new test case is run, then copy the assignees from the TestSetRun else reset them to be just the user
		if (editedTestRunId == null) {
			List<? extends NamedDto> assignedTo = testSetRun.getDelegate().getAssignedTo();
			testCaseRunIssue.setAssignedTo(assignedTo);
		}
		else {
			testCaseRunIssue.setAssignedTo(Arrays.<NamedDto>asList(user));
		}

		TestRun testCaseRun = new TestRun(testCaseRunIssue, user, applicationContext);

		if (testCaseRunIssue.getId() == null) {
			// If we are creating a new item, then clear references to previous results
			testCaseRun.clearAllRunResults();
		}

		// Override Test Instance Name
		String name = "";
		try {
			name = resolver.getMessage("testrunner.test.case.run.result.name", testCase.getIssue().getName());
		} catch (Throwable th) {
			log.info(th); // no worries, just log it
		}
		testCaseRunIssue.setName(name);

		// Override description with the actions (i.e. steps)
		String description = TestRun.getDefaultTestCaseRunDescription(testCase, resolver, false);
		testCaseRunIssue.setDescription(description);
		testCaseRunIssue.setDescriptionFormat("W");
		// a new TestRun gets the TestCase, an edited TestRun keeps its TestCases
		if (testCaseRunIssue.getId() == null) {
			testCaseRun.setTestCases(Arrays.<TrackerItemDto>asList(testCase.getIssue()));
		}
		else {
			if (log.isDebugEnabled()) {
				List<TrackerItemDto> tcs = testCaseRun.getTestCases();
				log.debug("Keeping TestCases for " + testCaseRunIssue + ", TestCases:" + tcs);
			}
		}

		// Override Release if testSetRun has one
		testCaseRun.setRelease(testSetRun.getRelease());

		// Override Build if testSetRun has one
		testCaseRun.setBuild(testSetRun.getBuild());

		// Override Test Configuration if testSetRun has one
		testCaseRun.setTestConfiguration(testSetRun.getTestConfiguration());

		// Override Test Set if testSetRun has one
		if (testSetRun != null) {
			TrackerItemDto testSet = testSetRun.getTestSet();
			testCaseRun.setTestSet(testSet, false);
		}
		// The cursor is stored on the run so later lookups by cursor can find it.
		testCaseRun.storeTestCaseRef(cursor);

		return testCaseRun;
	}

	private void setParent(TrackerItemDto child, TrackerItemDto parent) {
		child.setParent(parent);

		// optimistic: we avoid reloading the parent's children list
		if (parent == null) {
			return;
		}

		List<TrackerItemDto> children;
		if (parent.getChildren() == null) {
			children = new ArrayList<TrackerItemDto>(1);
		}
		else {
			children = new ArrayList<TrackerItemDto>(parent.getChildren());
		}

		// A child already in the list is not added twice.
		if (!children.contains(child)) {
			children.add(child);
			parent.setChildren(children);
		}
	}

	public List<TestRun> findTestCaseRunsForTestCase(final TestRun testSetRun, TestCase testCase, boolean recursive, Predicate<TestRun> filter) {
		if (filter == null) {
			filter = Predicates.alwaysTrue();
		}
		Predicate<TestRun> combined = Predicates.and(new FindRunOfATestCase(testCase), filter);
		return testSetRun.scanTestRunHierarchy(combined, false, recursive);
	}

	/**
	 * @param testSetRun
	 * @param testCase
	 * @param recursive whether to look into child runs (at deeper levels) or not
	 * @return
	 */
	public List<TestRun> findCompletedRunsForTestCase(final TestRun testSetRun, TestCase testCase, boolean recursive) {
		return findTestCaseRunsForTestCase(testSetRun, testCase, recursive, TestRun.COMPLETED_TESTRUNS);
	}

	/**
	 * Saves and completes the test case run.
	 */
	public void saveCompletedTestCaseRun(final UserDto user,
										 TestCase testCase,
										 final TestRun testCaseRun,
										 TestResultParams testResultParams,
										 TestParameters parameters,
										 Cursor cursor) throws Exception {
		if (testResultParams == null) {
			testResultParams = new TestResultParams();
		}

		testResultParams.status = TestRunStatus.COMPLETED;

		SaveTestCaseRunParameters params = new SaveTestCaseRunParameters(user, testCase, testCaseRun, testResultParams, parameters, cursor);
		saveTestCaseRun(params, new PropagationRules());
	}

	/**
	 * Saves the TestCaseRun with the given status, result and steps' results.
	 *
	 * @return the saved TestCaseRun.
	 */
	@Deprecated
	public TestRun saveTestCaseRun(final UserDto user, TestCase testCase, TestRun testCaseRun, TestRunStatus status, TestRunResult result, List<TestStepWithResult> stepsResults, String uploadConversationId, HttpServletRequest request, TestParameters parameters, Cursor cursor, TestRunResult defaultResult)
	throws ParseException, AccessRightsException, ChangeVetoedException, TimeoutException, Exception {
		TestResultParams testResultParams = new TestResultParams()
			.setStatus(status)
			.setResult(result)
			.setStepsResults(stepsResults)
			.setUploadConversationId(uploadConversationId)
			.setRequest(request)
			.setDefaultResult(defaultResult);
		return saveTestCaseRun(new SaveTestCaseRunParameters(user, testCase, testCaseRun, testResultParams, parameters, cursor), new PropagationRules());
	}

	public TestRun saveTestCaseRun(SaveTestCaseRunParameters parameterObject, PropagationRules propagationRules)
	throws ParseException, AccessRightsException, ChangeVetoedException, TimeoutException, Exception {
		TestResultParams resultParam = parameterObject.testResultParams;

		TestRunResult result = resultParam.result;
		TestRun testCaseRun = parameterObject.getTestCaseRun();
		boolean creatingNew = testCaseRun.getDelegate().getId() == null;

		// The result is derived from the steps only when the caller gave none and allows it; with
		// no steps the default result is used.
		if (result == null && resultParam.allowCalculateResultFromSteps) {
			// try and calculate a result from the given steps' result
			result = calculateResultFromStepsResult(resultParam.stepsResults, resultParam.defaultResult);
		}
		log.info(String.format("Creating/Updating completed test case run <%s> with result %s", testCaseRun.getDelegate().getName(), result));

		validateTestCaseRun(parameterObject.user, testCaseRun);

		TestRun testSetRun = parameterObject.testSetRun;
		// Without an explicit test set run it is taken from the case run; an explicit one has its
		// caches cleared so the COMPLETED check below sees current data.
		if (testSetRun == null) {
			testSetRun = testCaseRun.getTestSetRun();
		}
		else {
			testSetRun.clearCaches();
		}

		// Adding or updating a case run under a completed test set run is rejected before anything
		// is stored.
		if (testSetRun.getTestRunStatus() == TestRunStatus.COMPLETED) {
			throw new IllegalArgumentException("Test case runs can't be added to completed test set runs");
		}

		if (testCaseRun.isParameterizedTest()) {
			// for this a completed test case run's parent is another test case run that is the container of all the parameter combinations; if it does not exist then create it; if it exists then set it to be the parent
			TestRunStatus containerStatus = (resultParam.status == TestRunStatus.COMPLETED ? TestRunStatus.IN_PROGRESS : TestRunStatus.NEW);

			TestRun parameterisedContainer = findOrCreateContainerForParameterisedTests(parameterObject.user, testSetRun, parameterObject.getTestCase(), resultParam.request, parameterObject.getCursor(), containerStatus, propagationRules.trackerItemManageraggregateAndDistribute);

			TrackerItemDto newParent = parameterisedContainer.getDelegate();
			TrackerItemDto oldParent = testCaseRun.getDelegate().getParentItem();

			// A missing old parent counts as a change, so a newly created run always logs at INFO
			// here.
			boolean parentChanging = oldParent == null || !oldParent.equals(newParent);
			if (parentChanging) {
				String msg = "Parent of " + testCaseRun + " is changing from " + oldParent + " to " + newParent;
				log.log(creatingNew ? Level.INFO : Level.WARN, msg);
			}

			// Only a new run is moved under the container; an existing run keeps its parent even
			// if the container differs.
			if (creatingNew) {
				if (! testCaseRun.getDelegate().equals(newParent) ) {
					setParent(testCaseRun.getDelegate(), newParent);
				}
				else {
					// a run can not be its own parent
					log.warn("Not setting the parameterised container to its own parent! testCaseRun:" + testCaseRun.getDelegate() + ", parameterised-container:" + parameterisedContainer);
				}
			}
			else {
				// the parent of an existing test case run is not changed
				if (parentChanging) {
					log.info("Not changing parent of existing TestCaseRun");
				}
			}
		}

		createOrUpdateTestRun(parameterObject.user, testCaseRun, resultParam.status, result, resultParam.stepsResults, null, resultParam.uploadConversationId, propagationRules.trackerItemManageraggregateAndDistribute, propagationRules.getPermissionCheck(), false);

		if (propagationRules.propagateToParents) {
			// The run is reloaded so propagation starts from the stored parent, not from the
			// in-memory DTO.
			testCaseRun = testCaseRun.reload();
			propagateTestRunStatusAndResultsToParents(parameterObject.user, testCaseRun, propagationRules);
		}

		// associate a newly created run with its direct container TestSet
		if (creatingNew) {
			createAssociationsToContainerTestSets(parameterObject.user, testCaseRun, parameterObject.getContainerTestSets());
		}

		return testCaseRun;
	}

	private void createAssociationsToContainerTestSets(UserDto user, TestRun testCaseRun, List<TrackerItemDto> containerTestSets)
	throws AccessRightsException, ChangeVetoedException {
		if ( ! CollectionUtils.isEmpty(containerTestSets) ) {
			// The last element of containerTestSets is taken as the direct container; the list is
			// expected from outermost to innermost.
			TrackerItemDto directContainer = containerTestSets.get(containerTestSets.size()-1);

			TrackerItemDto testCaseRunDelegate = testCaseRun.getDelegate();
			if (testCaseRunDelegate != null) {
				AssociationDto<TrackerItemDto, TrackerItemDto> association = new AssociationDto<TrackerItemDto,TrackerItemDto>();
				association.setFrom( new VersionReferenceDto(testCaseRunDelegate, null) );
				association.setTo( new VersionReferenceDto(directContainer, null) );
				association.setTypeId( AssociationTypeDto.CHILD );
				try {
					associationManager.create(user, association, null);
				}
				catch(AssociationAlreadyExistsException ex) {
					log.info("Ignoring " + ex.getMessage() + " in " + association, ex);
				}
			}
		}
	}

	/**
	 * @param cursor if not null then only runs of the Cursor is considered instead of all TestCaseRuns of the TestCase.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public TestParametersByUsage getTestParametersByUsage(TestParameters<?> params, TestRun testSetRun, TestCase testCase, Cursor cursor) {
		// Null or empty parameters give an empty used and an empty unused set.
		if (params == null || params.isEmpty()) {
			return new TestParametersByUsage();
		}

		TestRun testRunContainer = testSetRun; // we consider the whole TestSetRun by default

		if (cursor != null) {
			// only consider runs of the target cursor, if no such container then all TestParameters are not yet run
			testRunContainer = testSetRun.getTestRunForTestCase(cursor, false);
			// With a cursor but no container under it, nothing has run yet, so every parameter row
			// is unused.
			if (testRunContainer == null) {
				log.info("All parameters need to run because no TestRun container found for parameterised test " + testCase + ", cursor:" + cursor);
				return new TestParametersByUsage(new TestParameters(), new TestParameters(params));
			}
		}

		TestParameters used = new TestParameters();
		used.setParameterNames(params.getParameterNames());

		TestParameters unused = new TestParameters( params );

		List<TestRun> completedRuns = findTestCaseRunsForTestCase(testRunContainer, testCase, true, TestRun.COMPLETED_TESTRUNS);

		// "copy" the List of TestRuns so we can concurrently iterate over those and modify the TestParameters
		completedRuns = new ArrayList<TestRun>(completedRuns);

		// split used and unused parameters based on completed runs
		for (TestRun run : completedRuns) {
			// Each completed run moves at most one matching row from unused to used; e.g. 3 rows
			// and 2 runs matching rows 0 and 2 leave 1 unused and 2 used.
			int idx = run.findUsedParametersIndex(unused);
			if (idx != -1) {
				List<?> row = (List<?>) unused.getParameterValues().remove(idx);
				used.addOneRow(row);
			}
		}

		return new TestParametersByUsage(used, unused);
	}

	/**
	 * Retrieves the container for running the parameterised tests for the purpose of creating completed test case runs.
	 * If the container can not be found then it creates such a container with in-progress status.
	 *
	 * @param testSetRun
	 * @param testCase
	 * @param request
	 * @param cursor the Cursor corresponding to this parameterized instance (optional).
	 * @param aggregateAndDistribute whether to aggregate values on the containers upwards.
	 * @return a container for parameterised test cases.
	 */
	private TestRun findOrCreateContainerForParameterisedTests(UserDto user, TestRun testSetRun, TestCase testCase, HttpServletRequest request, Cursor cursor, boolean aggregateAndDistribute)
	throws ParseException, AccessRightsException, ChangeVetoedException, TimeoutException {
		TestRunStatus containerStatus = TestRunStatus.IN_PROGRESS;
		return findOrCreateContainerForParameterisedTests(user, testSetRun, testCase, request, cursor, containerStatus, aggregateAndDistribute);
	}

	/**
	 * Same as {@link #findOrCreateContainerForParameterisedTests(UserDto, TestRun, TestCase, HttpServletRequest, Cursor, boolean)} but with a container status
	 * that is to be set if the container is created.
	 *
	 */
	private TestRun findOrCreateContainerForParameterisedTests(UserDto user, TestRun testSetRun, TestCase testCase, HttpServletRequest request, Cursor cursor, TestRunStatus containerStatus, boolean aggregateAndDistribute)
	throws ParseException, AccessRightsException, ChangeVetoedException, TimeoutException {
		// use the provided cursor, if any, in case of parameterised tests
		TestRun container = testSetRun.getTestRunForTestCase(cursor, true);

		// A container is created only when none exists for the cursor in the test set run.
		if (container == null) {
			log.info("Creating parameterised container (not found) for TestCase:" + testCase);

			// need a reloaded copy so we don't have parameters, because otherwise the container would inherit the TestParameters
			TrackerItemDto testCaseIssue = testCase.getIssue();
			// The test case is reloaded without parameters so the new container does not inherit
			// the TestParameters and is not itself treated as a parameterised run.
			testCaseIssue = testingManager.reload(user, testCase.getIssue(), false);

			if (testCaseIssue instanceof ReadOnlyDto) {
				testCaseIssue  = testCaseIssue.clone();
			}

			TestCase nonParameterised = new TestCase(testCaseIssue, user, applicationContext);
			SimpleMessageResolver simpleMessageResolver = SimpleMessageResolver.getInstance(request);
			container = prepareTestCaseRunWithDefaults(null, user, testSetRun, nonParameterised, simpleMessageResolver, cursor);

			// A container created as COMPLETED starts with PASSED; any other status leaves the
			// result unset.
			TestRunResult containerResult = (containerStatus == TestRunStatus.COMPLETED ? TestRunResult.PASSED : null);
			// An empty change comment is passed here, and the container is created without a
			// permission check.
			createOrUpdateTestRun(user, container, containerStatus, containerResult, null, "", null, aggregateAndDistribute, false, false);
		}
		else {
			log.info("Found parameterised container <" + container + "> for TestCase:" + testCase + ", cursor:" + cursor + " in TestSetRun:" + testSetRun);
		}

		return container;
	}

	public void skipRemainingParameters(HttpServletRequest request, UserDto user, TestCase testCase, TestRun testSetRun, TestRunStatus testRunStatus, TestRunResult testRunResult, Cursor cursor, boolean aggregateAndDistribute)
	throws Exception {
		try {
			TestRun container = findOrCreateContainerForParameterisedTests(user, testSetRun, testCase, request, cursor, aggregateAndDistribute);
			if (testRunStatus == null) {
				testRunStatus = TestRunStatus.COMPLETED;
			}

			// With no explicit result, a container that is unset or PASSED becomes PARTLY_PASSED
			// because some parameter combinations were skipped; a FAILED or other result is kept.
			if (testRunResult == null) {
				// We have to make sure that we mark the Test as Partly Passed if it was not failed in one of the parameter combinations
				TestRunResult containerResult = container.getTestRunResult();
				if (containerResult == null || TestRunResult.PASSED.equals(containerResult)) {
					log.info("Marking test-run as PARTLY_PASSED because not all parameters are run:" + container);
					testRunResult = TestRunResult.PARTLY_PASSED;
				}
			}

			String endRunComment = "Skipped remaining parameters";

			PropagationRules propagationRules = new PropagationRules().setPermissionCheck(false);
			createOrUpdateTestRunWithPropagationToChildren(user, container, testRunStatus, testRunResult,
					testRunStatus, testRunResult, endRunComment, propagationRules); // the status propagation to the parents is done below
			propagateTestRunStatusAndResultsToParents(user, container, propagationRules, true);
		}
		catch(ParseException ex) {
			throw new AccessRightsException(ex);
		}
	}

	public void propagateTestRunStatusAndResultsToParents(UserDto user, TestRun testRun, PropagationRules propagationRules, boolean allowComplete) throws Exception {
		// Replaces any predicate the caller set on the rules object with an always-true or
		// always-false predicate.
		propagationRules.allowCompletePredicate = allowComplete ? Predicates.alwaysTrue() : Predicates.alwaysFalse();
		propagateTestRunStatusAndResultsToParents(user, testRun, propagationRules);
	}

	public void propagateTestRunStatusAndResultsToParents(UserDto user, TestRun testRun, PropagationRules propagationRules) throws Exception {
		if ( ! propagationRules.propagateToParents) {
			return;
		}

		if (testRun == null || testRun.getDelegate() == null) {
			return;
		}

		TrackerItemDto parentTestRunIssue = testRun.getDelegate().getParentItem();
		// Ancestors are updated without a permission check, since a user who may save a child run
		// might not be allowed to edit its parents; this changes the caller's PropagationRules
		// object too.
		propagationRules.setPermissionCheck(false);

		// Walks up the parent chain one level at a time, recomputing each ancestor from its
		// children; it stops silently if an ancestor can no longer be loaded.
		while (parentTestRunIssue != null) {
			TrackerItemDto reloaded = trackerItemManager.findById(user, parentTestRunIssue.getId());
			if (reloaded == null) {
				log.warn("Can not find parent-testrun, so can not propagate results upwards:" + parentTestRunIssue);
				return;
			}
			else {
				parentTestRunIssue = reloaded;
			}

			// propagateTestRunStatusAndResult returns the possibly cloned item, so the next parent
			// is taken from that instance.
			parentTestRunIssue = propagateTestRunStatusAndResult(user, parentTestRunIssue, propagationRules);
			parentTestRunIssue = parentTestRunIssue.getParentItem();
		}
	}

	/**
	 * Completes the given TestSetRun if all its TestCaseRuns are complete
	 *
	 * @return true - if the TestSetRun was completed or was already completed before, false - if the TestSetRun is not complete yet
	 */
	public boolean completeTestRunIfAllTestCasesAreComplete(UserDto user, TestRun testSetRun) throws Exception {
		if (testSetRun == null) {
			return false;
		}

		// Somebody might have updated the TestSetRun in the meantime, so let's reload to make sure we are up to date
		testSetRun = testSetRun.reload();
		if (testSetRun == null) {
			return false;
		}

		if (testSetRun.isAllTestCasesAreComplete()) {
			log.info("All TestCaseRuns are complete, closing the TestSetRun:" + testSetRun);

			PropagationRules propagationRules = new PropagationRules().setAllowCompletePredicate(Predicates.alwaysTrue());

			// If propagation throws, the run is reloaded and counts as completed only if the
			// stored item is already resolved or closed.
			TrackerItemDto after = null;
			try {
				after = propagateTestRunStatusAndResult(user, testSetRun.getDelegate(), propagationRules);
			}
			catch(Throwable th) {
				log.warn("Failed to complete TestSetRun:" + testSetRun, th);
				testSetRun = testSetRun.reload();
				after = testSetRun.getDelegate();
			}

			if (after != null && after.isResolvedOrClosed()) {
				log.info("Completed the run: " + after);
				// if the propagation failed, the run is only considered completed if the reloaded run is resolved or closed
				return true;
			}
		}

		return false;
	}

	public TrackerItemDto propagateTestRunStatusAndResult(UserDto user, TrackerItemDto testRunIssue, PropagationRules propagationRules) throws Exception {
		// If this is a read-only object then convert it to a cloned Object so we can modify
		if (testRunIssue instanceof ReadOnlyDto) {
			testRunIssue = testRunIssue.clone();
		}
		TestRun run = new TestRun(testRunIssue, user, applicationContext);

		TestRunStatus status = run.getTestRunStatus();

		// Completion is only considered when the predicate allows it; otherwise the status stays
		// as stored, apart from the NEW-to-IN_PROGRESS correction below.
		boolean allowComplete = false;
		if (propagationRules.allowCompletePredicate != null) {
			allowComplete = propagationRules.allowCompletePredicate.apply(run);
		}

		if (allowComplete) {
			// complete the run (or suspend it if one of its TestCases is suspended) once all its TestCases are complete
			boolean allTestCasesAreComplete = run.isAllTestCasesAreComplete();
			if (allTestCasesAreComplete) {
				boolean hasSuspended = run.isOneTestCaseSuspended();
				// A run whose children are all complete becomes SUSPENDED if any of its test cases
				// is suspended, otherwise COMPLETED.
				status = hasSuspended ? TestRunStatus.SUSPENDED : TestRunStatus.COMPLETED;
			}
		}

		// cheap sanity check in case someone did not set the status
		if (status == null || status == TestRunStatus.NEW) {
			status = TestRunStatus.IN_PROGRESS;
		}

		// the result of the parent is computed from the children's results
		TestRunResult result = run.computeResultFromChildren();

		// aggregate the runtime and reported bugs of the children
		int runTime = 0;
		Collection<TrackerItemDto> bugs = new LinkedHashSet<TrackerItemDto>();
		for (TestRun child : run.getChildTestRuns()) {
			runTime += child.getRuntime();
			bugs.addAll(child.getReportedBugs());
		}
		run.setRuntime(runTime);
		// failing to update the reported bugs should not fail the propagation
		try {
			run.setReportedBugs( Lists.newArrayList(bugs) );
		}
		catch(ParseException ex) {
			log.warn("Can not update reported bugs on <" + run + "> to <" + bugs + ">", ex);
		}
		// The parent's status is also pushed to the children, but only to those not already
		// COMPLETED or SUSPENDED and only when propagateToChildren is set.
		createOrUpdateTestRunWithPropagationToChildren(user, run, status, result, status, null, null, propagationRules);
		// The whole coverage cache is cleared after each propagated run, because coverage depends
		// on run results.
		clearCache();
		return testRunIssue;
	}

	/**
	 * Calculates an overall result based on the results of the test steps.
	 * Note that if the given parameter is empty or null then the result is the default result.
	 *
	 * @return a TestRunResult corresponding to the result of the given steps ANDed together.
	 */
	public static TestRunResult calculateResultFromStepsResult(List<TestStepWithResult> stepsResults, TestRunResult defaultResult) {
		if ( stepsResults == null || stepsResults.isEmpty() ) {
			return defaultResult;
		}

		TestRunResult result = defaultResult;
		// Results are combined with TestRunResult.and starting from the default result; e.g.
		// PASSED, PASSED, FAILED combine to whatever and() gives for FAILED.
		for (TestStepWithResult stepResult : stepsResults) {
			result = TestRunResult.and(result, stepResult.getResult());
		}
		return result;
	}

	public void updateTestCaseRun(UserDto user, TestRun testCaseRun) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		validateTestCaseRun(user, testCaseRun);

		trackerItemManager.update(user, testCaseRun.getDelegate(), null);
	}

	protected void validateTestCaseRun(UserDto user, TestRun testCaseRun) throws IllegalArgumentException {
		if (!isTestRunIssue(testCaseRun.getDelegate())) {
			throw new IllegalArgumentException("Test case run must be in a tracker of TESTRUN type");
		}

		if (testCaseRun.getDelegate().getParent() == null) {
			throw new IllegalArgumentException("Test case runs must have parents (i.e. test set runs)");
		}

		testCaseRun.removeMissingTestCaseRefs();
	}

	protected void createOrUpdateTestRun(UserDto user, TestRun testRun, TestRunStatus status, TestRunResult result, List<TestStepWithResult> stepsResults, String changeComment, String uploadConversationId, boolean aggregateAndDistribute, boolean permissionCheck, boolean dontCheckIssueParent)
	throws AccessRightsException, ChangeVetoedException, TimeoutException {
		TrackerItemDto issue = testRun.getDelegate();
		boolean creating = issue.getId() == null;

		log.info(String.format("%s test %s run #%d with status %s %s", (creating ? "Creating" : "Updating"), (testRun.isTestSetRun() ? "set" : "case"), issue.getId(), (status == null) ? null : status.name(), (result != null ? String.format("and result %s", result.name()) : "")));

		TestRunStatus oldStatus = testRun.getTestRunStatus();
		// A non-NEW status is always applied; a null or NEW status is applied only while the run
		// has no status yet or is still NEW.
		if ((status != null && status != TestRunStatus.NEW) || oldStatus == null || oldStatus == TestRunStatus.NEW) {
			// a NEW (or missing) status is only set if the run is still new, because the default workflow does not allow
			// transitioning from any other state by the status transition target ("--")
			testRun.setTestRunStatus(status);
		} else if (log.isDebugEnabled()) {
			log.debug("The default workflow does not allow transitioning from " + oldStatus + " to -- transitions so leave the status as-is");
		}

		if (result != null) {
			testRun.setTestRunResult(result);
		}
		if (stepsResults != null) {
			testRun.setStepsResults(stepsResults);
		}

		// no permission check when updating resolved or closed items
		if (!creating && issue.isResolvedOrClosed()) {
			permissionCheck = false;
		}

		EnumSet<ActionOptions> opts;
		ActionData actionData = createActionData(issue, user, changeComment, uploadConversationId, uploadStorage, trackerItemDao);

		// DONT_DISTRIBUTE is always set; when aggregateAndDistribute is false the same option is
		// added again, which an EnumSet ignores.
		opts = EnumSet.of(ActionOptions.NO_REFERENCE_VALIDATION, ActionOptions.DONT_SEND_EMAIL, ActionOptions.DONT_LOCK, ActionOptions.DONT_DISTRIBUTE);
		if (!aggregateAndDistribute) {
			opts.addAll(Arrays.asList(ActionOptions.DONT_AGGREGATE, ActionOptions.DONT_DISTRIBUTE, ActionOptions.DONT_INDEX));
		}

		// Without a permission check, invalid workflow transitions are also ignored so propagation
		// can force a status.
		if (!permissionCheck) {
			opts.addAll(Arrays.asList(ActionOptions.NO_PERMISSION_CHECK, ActionOptions.IGNORE_INVALID_TRANSITION));
		}
		actionData.setData(opts);

		testRun.removeMissingTestCaseRefs();
		EntityCache entityCache = EntityCache.getInstance();
		EnumSet<EntityCache.Option> originalOptions = entityCache.getOptions(EntityCache.TRACKER_ITEM_TYPE);

		// Creating a run, or updating a child during propagation, may store an item whose parent
		// is not yet consistent in the cache, so the parent check is switched off for this store
		// only.
		if (creating || dontCheckIssueParent) {
			// the parent of the issue is not checked while storing it
			entityCache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(Option.DontCheckIssueParent), true);
		}

		try {
			if (creating) {
				trackerItemManager.create(user, issue, actionData);
			}
			else {
				trackerItemManager.update(user, issue, actionData);

				// clear the cache as soon as the DTO is stored into the DB so that afterwards the latest data are loaded and used
				ChildTestRunsCache.clearCacheIfNecessary(Arrays.asList(issue, issue.getParentItem()), true);
			}
		}
		finally {
			// The restore is in a finally block so that a failed create or update cannot leave
			// DontCheckIssueParent switched on for later stores of tracker items.
			entityCache.setOptions(EntityCache.TRACKER_ITEM_TYPE, originalOptions); // put back the original options
		}

		// The upload conversation is removed only after the item was stored; if create or update
		// throws, the uploads are left in place.
		if (uploadConversationId != null) {
			uploadStorage.removeConversation(user, uploadConversationId);
		}
	}

	public static ActionData createActionData(TrackerItemDto item, UserDto user, String changeComment, String uploadConversationId, UploadStorage uploadStorage, TrackerItemDao trackerItemDao) {
		ActionData actionData = new ActionData(null);
		if (changeComment != null) {
			actionData = new ActionData(changeComment, "W", null);
		}

		if (uploadConversationId != null) {
			UploadStorage.UploadConversation uploads = uploadStorage.getConversation(user, uploadConversationId, null);
			if (uploads != null && !uploads.getFileNames().isEmpty()) {
				Map<String, File> uploadFilesMap = new LinkedHashMap<String, File>( uploads.getFilesMap() );

				List<? extends ArtifactDto> existingAttachments = item.getAttachments();
				// When the DTO carries no attachments they are loaded from the DAO, since the
				// in-memory item may not have them filled.
				if (CollectionUtils.isEmpty(existingAttachments)) {
					item = trackerItemDao.findById(item.getId());
					if (item != null) {
						existingAttachments = item.getAttachments();
					}
				}

				if ( ! CollectionUtils.isEmpty(existingAttachments) ) {
					for (ArtifactDto art : existingAttachments) {
						String name = art.getName();
						String hash = art.getFileMD5();
						try {
							if (hash != null) {
								File file = uploadFilesMap.get(name);
								if (file != null) {
									String fileHash = Files.asByteSource(file).hash(HashUtil.md5()).toString();
									// An uploaded file is dropped when an attachment with the same
									// name has the same MD5 hash, compared case-insensitively, so
									// the same file is not attached twice.
									if (hash.equalsIgnoreCase(fileHash)) {
										// don't attach an uploaded file if the same file is already attached to the item
										log.debug("Same file with same hash is already attached to <" + item + "> won't add it again:" + name + ", hash:" + hash);
										uploadFilesMap.remove(name);
									}
								}
							}
						}
						catch(Throwable th) {
							log.warn("Failed to check if file is already attached:" + art, th);
						}
					}
				}

				actionData.setUploads( uploadFilesMap );
			}
		}
		return actionData;
	}

	public boolean hasPartlyPassedResult(UserDto user, TestRun testRun) {
		// The tracker is checked for a PARTLY_PASSED option in its resolution choice field.
		TrackerChoiceOptionDto resolution = getTrackerChoiceOptionByName(user, testRun, TrackerItemFieldHandler.RESOLUTION_LABEL_ID, TestRunResult.PARTLY_PASSED, TestRunResult.PARTLY_PASSED);
		return resolution != null;
	}

	public static <T extends Enum> TrackerChoiceOptionDto getTrackerChoiceOptionByName(UserDto user, TestRun testRun, Integer trackerFieldId, T value, T defaultValue) {
		if (testRun == null) {
			return null;
		}

		return getTrackerChoiceOptionByName(user, testRun.getDelegate().getTracker(), trackerFieldId, value, defaultValue);
	}

	public static <T extends Enum> TrackerChoiceOptionDto getTrackerChoiceOptionByName(UserDto user, TrackerDto testRunTracker, Integer trackerFieldId, T value, T defaultValue) {
		if (testRunTracker != null) {
			String optionName = (value != null) ? value.name() : null;
			String defaultName = (defaultValue == null) ? null : defaultValue.name();

			return getTrackerChoiceOptionByName(user, testRunTracker, trackerFieldId, optionName, defaultName);
		}

		return null;
	}

	public static <T extends Enum> TrackerChoiceOptionDto getTrackerChoiceOptionByName(UserDto user, TrackerDto testRunTracker, Integer trackerFieldId, String optionName, String defaultName) {
		// A null option name falls back to the default name; if both are null the result is null.
		if (optionName == null) {
			optionName = defaultName;
		}

		if (testRunTracker != null && optionName != null) {
			TrackerDto tracker = testRunTracker;

			// get the options of the choice field
			Map<Object, TrackerChoiceOptionDto> options = (Map) TrackerItemFieldHandler.getInstance(user).getChoiceOptions(tracker).get(trackerFieldId);

			if (options != null) {
				// we always fetch the option by normalized name
				return options.get(optionName.toLowerCase().replace('_', ' '));
			}
		}

		return null;
	}

	public TestRun findById(UserDto user, Integer testRunId) {
		return TestRun.cast(trackerItemManager.findById(user, testRunId), user, applicationContext);
	}

	public List<TrackerItemDto> findTestSetRunHistory(UserDto user, Integer testSetId, NamedDto release, NamedDto testConfiguration) {
		Map<Integer, List<TrackerItemDto>> runs = findTestRuns(user, TrackerTypeDto.TESTSET, Collections.singleton(testSetId), release, testConfiguration);

		return (runs.containsKey(testSetId)) ? runs.get(testSetId) : Collections.<TrackerItemDto>emptyList();
	}

	public List<TrackerItemDto> findTestCaseRunHistory(UserDto user, Integer testCaseId, NamedDto release, NamedDto testConfiguration) {
		Map<Integer, List<TrackerItemDto>> runs = findTestRuns(user, TrackerTypeDto.TESTCASE, Collections.singleton(testCaseId), release, testConfiguration);

		return (runs.containsKey(testCaseId)) ? runs.get(testCaseId) : Collections.<TrackerItemDto>emptyList();
	}

	/**
	 * Note that if the release is specified then only records with matching release will be returned, but if it is null then the releases are disregarded.
	 * @param user
	 * @param type
	 * @param itemIds
	 * @param release
	 * @param testConfigurations
	 * @param build
	 * @return a Map from item ID to the last test run of that item.
	 */
	public Map<Integer, TrackerItemDto> findLastTestRuns(UserDto user, TrackerTypeDto type, Set<Integer> itemIds, NamedDto release, List<NamedDto> testConfigurations, String build) {
		Map<Integer, TrackerItemDto> result = new HashMap<>();

		// With limit 1 each item keeps at most its latest run; items with no run map to null.
		Map<Integer, List<TrackerItemDto>> testRuns = findTestRuns(user, type, itemIds, (release != null ? Collections.singletonList(release) : null), testConfigurations, null, null, null, build, 1);
		for (Integer id : testRuns.keySet()) {
			if (CollectionUtils.isNotEmpty(testRuns.get(id))) {
				result.put(id, testRuns.get(id).get(0));
			} else {
				result.put(id, null);
			}
		}

		return result;
	}

	public Map<Integer, List<TrackerItemDto>> findTestRuns(UserDto user, TrackerTypeDto type, Set<Integer> itemIds, List<NamedDto> releases, List<NamedDto> testConfigurations, List<NamedDto> assignees, Date from, Date to, String build, int limit) {
		Map<Integer, List<TrackerItemDto>> result = new HashMap<>();

		Map<Integer, List<TrackerItemDto>> lastTestRunsPerTestSet = findTestRunsWithoutReferences(user, type, itemIds, releases, testConfigurations, assignees, from, to, build, limit);
		if (lastTestRunsPerTestSet != null && lastTestRunsPerTestSet.size() > 0) {
			resolveTestRuns(user, itemIds, result, lastTestRunsPerTestSet);
		}

		return result;
	}

	public Map<Integer, List<TrackerItemDto>> findTestRunsWithoutReferences(UserDto user, TrackerTypeDto type, Set<Integer> itemIds, List<NamedDto> releases, List<NamedDto> testConfigurations, List<NamedDto> assignees, Date from, Date to, String build, int limit) {
		Map<Integer, List<TrackerItemDto>> result = new HashMap<>();

		// Null or empty item ids give an empty map without querying.
		if (itemIds != null && itemIds.size() > 0) {
			Criteria criteria = buildTestRunCriteria(new TestRunCriteriaBuilder(type, null, testConfigurations, assignees, from, to, build));

			LastTestRunFinder testRunFinder = new LastTestRunFinder(user, limit);
			trackerItemStatisticsDao.buildReferringTestRunIssueStats(user, itemIds, null, Collections.singleton(TrackerTypeDto.TESTRUN.getId()), EnumSet.of(Flag.Deleted, Flag.Folder), criteria, releases, limit, testRunFinder);

			Map<Integer, List<TrackerItemDto>> lastTestRunsPerTestSet = testRunFinder.getTestRunsPerTestSet();

            Set<TrackerItemDto> fullEntities = new HashSet<>();

            for (List<TrackerItemDto> items: lastTestRunsPerTestSet.values()) {
                fullEntities.addAll(items);
            }

            Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(fullEntities);

            // Every requested id gets an entry: null when no run was found, otherwise the runs
            // replaced by their fully loaded entities, in the same order.
            for (Integer itemId: itemIds) {
                List<TrackerItemDto> testRuns = lastTestRunsPerTestSet.get(itemId);

                if (testRuns == null) {
                    result.put(itemId, null);
                } else {
                    List<TrackerItemDto> updated = new ArrayList<>();

                    for (TrackerItemDto testRun: testRuns) {
                        // A run missing from the lookup is kept as a null entry, so list positions
                        // still match the found runs.
                        TrackerItemDto fullyLoaded = (testRun == null) ? null : lookup.get(testRun.getId());

                        updated.add(fullyLoaded);
                    }

                    result.put(itemId, updated);
                }
            }
		}

        return result;
	}

	public Map<Integer, List<TrackerItemDto>> findNestedTestRuns(UserDto user, Set<Integer> itemIds, int limit, TestRunCriteriaBuilder testRunCriteriaBuilder, List<NamedDto> releases) {
		Map<Integer, List<TrackerItemDto>> result = new HashMap<>();

		if (itemIds != null && itemIds.size() > 0) {
			Criteria criteria = buildTestRunCriteria(testRunCriteriaBuilder);

			LastTestRunFinder testRunFinder = new LastTestRunFinder(user, limit);
			trackerItemStatisticsDao.buildReferringTestRunIssueStats(user, itemIds, null, Collections.singleton(TrackerTypeDto.TESTRUN.getId()), EnumSet.of(Flag.Deleted, Flag.Folder), criteria, releases, limit, testRunFinder);

			// the test runs that are associated as children of the found test runs
			Map<Integer, List<TrackerItemDto>> nestedTestRunsPerTestSet = testRunFinder.getNestedTestRuns();
			resolveTestRuns(user, itemIds, result, nestedTestRunsPerTestSet);
		}

        return result;
	}

    /**
     * Found runs are replaced by the entities loaded from the EntityCache for this user; each
     * requested id maps to null or to a list of the same length.
     */
    private void resolveTestRuns(UserDto user, Set<Integer> itemIds, Map<Integer, List<TrackerItemDto>> result, Map<Integer, List<TrackerItemDto>> testRunsPerTestSet) {
        EntityCache entityCache = EntityCache.getInstance(user);
		Set<Integer> entityIds = new HashSet<>();
		for (List<TrackerItemDto> items: testRunsPerTestSet.values()) {
			if (items != null) {
				entityIds.addAll(PersistenceUtils.grabIds(items));
			}
		}
		List<TrackerItemDto> fullEntities = entityCache.get(TrackerItemDto.class, entityIds);
		Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(fullEntities);

		for (Integer itemId: itemIds) {
		    List<TrackerItemDto> testRuns = testRunsPerTestSet.get(itemId);

		    if (testRuns == null) {
		    	result.put(itemId, null);
		    } else {
		    	List<TrackerItemDto> updated = new ArrayList<>();

		    	for (TrackerItemDto testRun: testRuns) {
		    		TrackerItemDto fullyLoaded = (testRun == null) ? null : lookup.get(testRun.getId());

		    		updated.add(fullyLoaded);
		    	}

		    	result.put(itemId, updated);
		    }
		}
    }

	/**
	 * Finds test runs by the given TestCases/TestSets.
	 *
	 * @param user
	 * @param type
	 * @param itemIds
	 * @param release
	 * @param testConfiguration
	 * @return a Map from item ID to a list of test case runs for that item
	 */
	public Map<Integer, List<TrackerItemDto>> findTestRuns(UserDto user, TrackerTypeDto type, Set<Integer> itemIds, NamedDto release, NamedDto testConfiguration) {
		// Only test case and test set items have run history; any other type gives an empty map.
		if (type == null || (!type.equals(TrackerTypeDto.TESTCASE) && !type.equals(TrackerTypeDto.TESTSET))) {
			return Collections.emptyMap();
		}

		// A null release gives an empty release list, while a null configuration gives a null
		// list.
		TestRunCriteriaBuilder builder = new TestRunCriteriaBuilder(type, (release != null ? Collections.singletonList(release) : Collections.<NamedDto>emptyList()),
				(testConfiguration == null ? null : Collections.singletonList(testConfiguration)),
				null, null, null, null);

		return findTestRuns(user, itemIds, builder);
	}

	public Map<Integer, List<TrackerItemDto>> findTestRuns(UserDto user, Set<Integer> itemIds, TestRunCriteriaBuilder builder) {
		Criteria criteria = buildTestRunCriteria(builder);

		return trackerItemDao.getReferringIssues(user, itemIds, null, Collections.singleton(TrackerTypeDto.TESTRUN.getId()), null, criteria, 0);
	}

	public Criteria buildTestRunCriteria(TestRunCriteriaBuilder builder) {
		if (builder == null) {
			builder = new TestRunCriteriaBuilder();
		}
		return builder.buildCriteria(applicationContext);
	}

	public Map<Integer, TestRun> convertToTestRuns(List<TrackerItemDto> testCaseRuns, final UserDto user) {
		if (testCaseRuns == null) {
			return Collections.emptyMap();
		}

		final Map<Integer, TrackerItemDto> indexedById = PersistenceUtils.createLookupMap(testCaseRuns);
		// The returned map is a live view that builds a new TestRun on each get, so repeated gets
		// return different TestRun instances.
		Map<Integer, TestRun> result = Maps.asMap(PersistenceUtils.grabIdSet(testCaseRuns), new Function<Integer, TestRun>() {
			@Override
			public TestRun apply(Integer id) {
				TrackerItemDto item = indexedById.get(id);
				TestRun tr = new TestRun(item, user, applicationContext);
				return tr;
			}

		});

		return result;
	}

	public Function<TrackerItemDto, TrackerItemDto> prepareBugReportIssueForTestCaseRun(final UserDto user, TestCase testCase, TestRun testCaseRun, TestRun testSetRun, TestRunResult testRunResult, List<TestStepWithResult> stepsResults, Locale locale,
			HttpServletRequest request, Predicate<String> rewritePredicate) throws IOException, ParseException {

		VelocityContext velocityContext = new VelocityContext();
		velocityContext.put("user", user);

		TrackerItemDto testCaseIssue = testCase.getIssue();
		velocityContext.put("testCase", testCase);
		velocityContext.put("testCaseIssue", testCaseIssue);
		velocityContext.put("testRunResult", testRunResult);
		velocityContext.put("testSetRun", testSetRun);

		if (!CollectionUtils.isEmpty(stepsResults)) {
			// Rewrite relative URLs (e.g. to attachments) in the test steps
			for (TestStepWithResult result: stepsResults) {
				result.rewriteAttachmentLinks(request, testCaseIssue, rewritePredicate);
			}
			velocityContext.put("stepsResults", stepsResults);
		}

		velocityContext.put("locale", locale);

		NamedDto detectedVersion = null;
		TrackerItemDto bugTemplate = new TrackerItemDto();
		// Without a test set run the bug template has no tracker and no detected version.
		if (testSetRun != null) {
			bugTemplate.setTracker(testSetRun.findReportedBugsTracker());
			detectedVersion = testSetRun.getRelease();
		}
		velocityContext.put("bugTemplate", bugTemplate);

		String description = null;

		// The bug template is rendered from the resource when it exists, otherwise it is rendered
		// as a template path with the same name.
		Resource resource = applicationContext.getResource(bugTemplateResource);
		if (resource.exists()) {
			// read the bug template from the resource
			String templateText = Common.readFileToString(resource.getInputStream(), "UTF-8");
			description = templateRenderer.render(new StringReader(templateText), velocityContext, new TemplateRenderer.Parameters(locale, false));
		}
		else {
			// render the bug template on the template path
			description = templateRenderer.renderTemplateOnPath(bugTemplateResource, velocityContext, new TemplateRenderer.Parameters(locale, false));
		}

		description = TextFormatter.trimLines(description);

		// Relink wiki markup attachment links to point to the attachments of the test case
		AttachmentsRelinkingWikiMarkupRewriter rewriter = new AttachmentsRelinkingWikiMarkupRewriter(request, testCaseIssue);
		rewriter.getConfig().setRewritePredicate(rewritePredicate);
		String modifiedDescription = rewriter.rewrite(description);

		// A second rewrite, only for a saved run, lets links refer to the run's own attachments
		// instead of the test case's.
		if (testCaseRun != null && testCaseRun.getDelegate() != null && testCaseRun.getDelegate().getId() != null) {
			// allow to refer to test case run attachments by relative filename and reference to test case run instead of test case
			AttachmentsRelinkingWikiMarkupRewriter rewriter2 = new AttachmentsRelinkingWikiMarkupRewriter(request, testCaseRun.getDelegate());
			rewriter2.getConfig().setRewritePredicate(rewritePredicate);
			modifiedDescription = rewriter2.rewrite(modifiedDescription);
		}
		description = modifiedDescription;
		BugTemplateChanges changes = new BugTemplateChanges(user, bugTemplate.getName(), description, detectedVersion);

		log.info("Prepared bug report template:" + changes);
		return changes;
	}

	private boolean hasPermissionToCreateTestRuns(UserDto user, TrackerDto testRunTracker) {
		return EntityCache.getInstance(user).hasAccess(testRunTracker, TrackerPermission.issue_add.bit());
	}

	public boolean hasPermissionToExecuteTests(UserDto user, TrackerItemDto testSetRun) {
		boolean canCreate = hasPermissionToCreateTestRuns(user, testSetRun.getTracker());
		if (canCreate == false) {
			return false;
		}

		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		int access = resolver.getUserItemAccess(user, testSetRun);

		// Execution requires either editing others' items, or editing own items on an item that
		// counts as the user's own.
		if (!TrackerPermission.issue_edit_not_own.check(access) && !(TrackerPermission.issue_edit.check(access) && resolver.isUserItem(user, testSetRun))) {
			// if the user does not have permission to edit all items
			// or if not edit own items and also the user is not assigned to this item
			// then prevent execution
			return false;
		}
		return true;
	}

	public boolean hasPermissionToCreateUpdateTestSetRuns(UserDto user, TrackerDto testRunTracker) {
		// always return true if not TestRuns but any other type of tracker, because then this check isn't needed
		if (!TrackerTypeDto.TESTRUN.isInstance(testRunTracker)) {
			return true;
		}
		return hasPermissionToCreateTestRuns(user, testRunTracker);
	}

	/**
	 * Sets <i>child</i> TestRuns and itself to be ended.
	 */
	public void endTestSetRun(UserDto user, TestRun testSetRun, TestRunStatus endRunStatus, TestRunResult endRunResult, String endRunComment) throws Exception {
		// Unfinished children are set to CHILD_STATUS_WHEN_ENDING_RUN with no result, and no
		// aggregation is done.
		TestRunStatus childStatus = CHILD_STATUS_WHEN_ENDING_RUN;
		TestRunResult childResult = null;
		PropagationRules propagation = new PropagationRules().setTrackerItemManageraggregateAndDistribute(false).setPropagateToChildren(true);
		createOrUpdateTestRunWithPropagationToChildren(user, testSetRun, endRunStatus, endRunResult, childStatus, childResult, endRunComment, propagation);
	}

	/**
	 * Updates the testRun and propagates the results to all its children.
	 * Runs in a transaction.
	 *
	 * @param user
	 * @param testRun
	 * @param endRunStatus
	 * @param endRunResult
	 * @param childStatus
	 * @param childResult
	 * @param endRunComment
	 * @param propagationRules
	 */
	public void createOrUpdateTestRunWithPropagationToChildren(final UserDto user, final TestRun testRun, final TestRunStatus endRunStatus, final TestRunResult endRunResult, final TestRunStatus childStatus, final TestRunResult childResult, final String endRunComment, final PropagationRules propagationRules) {
		// Children and then the run itself are updated in one transaction, so a failure rolls back
		// the whole propagation.
		transactionSupport.doInTransaction(new TransactionCallback<Void>() {

			@Override
			public Void doInTransaction(TransactionStatus transaction) throws Exception {
				// first propagate to all levels
				transitionChildrenRecursive(testRun, childStatus, childResult);

				// then set this top-level's status and result
				createOrUpdateTestRun(user, testRun, endRunStatus, endRunResult, null, endRunComment, null, propagationRules.trackerItemManageraggregateAndDistribute, propagationRules.permissionCheck, false);
				return null;
			}

			private void transitionChildrenRecursive(TestRun parent, TestRunStatus status, TestRunResult result) throws Exception {
				if ( !propagationRules.propagateToChildren ) {
					return;
				}

				// Children are never moved to a null or IN_PROGRESS status; only end states such
				// as SUSPENDED or COMPLETED are pushed down.
				if (status == null || status == TestRunStatus.IN_PROGRESS) {
					return;
				}

				List<TestRun> children = parent.getChildTestRuns();

				// reload the children to work on their latest state
				children = reloadTestRuns(children);

				// Each child's own descendants are transitioned before the child, so the deepest
				// runs are updated first.
				for (TestRun child : children) {
					// bottom-up approach
					transitionChildrenRecursive(child, status, result);

					// we don't change the status of an already completed or suspended child run
					TestRunResult oldChildResult = child.getTestRunResult();
					TestRunStatus oldChildStatus = child.getTestRunStatus();

					// Children already COMPLETED or SUSPENDED keep their status and result; their
					// descendants were still visited above.
					if ((oldChildStatus == TestRunStatus.COMPLETED) || (oldChildStatus == TestRunStatus.SUSPENDED)) {
						continue;
					}

					if (log.isDebugEnabled()) {
						log.debug("Transitioning child <" + child + "> from <" + oldChildStatus + "> to <" + status + ">, result was:<" + oldChildResult + ">, and set to:<" + result + ">");
					}

					// Permission checks are off for children and the parent check is skipped,
					// because the child keeps its existing parent.
					createOrUpdateTestRun(user, child, status, result, null, null, null, propagationRules.trackerItemManageraggregateAndDistribute, false, true);
				}
			}

			private List<TestRun> reloadTestRuns(List<TestRun> children) {
				List<TrackerItemDto> childDtos = new ArrayList<>();
				for (TestRun child : children) {
					childDtos.add(child.getDelegate());
				}
				// Children are reloaded by id so the status check below sees their stored state,
				// not stale copies held by the parent.
				List<TrackerItemDto> reloaded = trackerItemManager.findById(user, childDtos);
				children = new ArrayList<>();
				for (TrackerItemDto c : reloaded) {
					children.add(TestRun.cast(c, user, applicationContext));
				}
				return children;
			}

		});
	}

	public void clearCache() {
		if (cache != null) {
			cache.removeAll();
			log.warn("cleared the coverage cache");
		}
	}

	/**
	 * Deletes all direct child test cases of the given TestSetRun.
	 *
	 * @param user
	 * @param testSetRun
	 * @param testCaseRunsToRemove only test case runs that match this predicate will be removed (if null then nothing will be removed)
	 * @throws IllegalArgumentException
	 * @throws AccessRightsException
	 * @throws ChangeVetoedException
	 * @throws TimeoutException
	 */
	public void deleteChildTestCases(UserDto user, TestRun testSetRun, Predicate<TestRun> testCaseRunsToRemove, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		// A null predicate removes nothing; otherwise only matching direct children are removed,
		// in one call.
		if (testCaseRunsToRemove != null) {
			Iterable<TestRun> matchingTestCaseRuns = Iterables.filter(testSetRun.getChildTestRuns(), testCaseRunsToRemove);

			List<Integer> issuesToRemove = new ArrayList<Integer>();
			for (TestRun testCaseRun : matchingTestCaseRuns) {
				issuesToRemove.add(testCaseRun.getDelegate().getId());
			}

			trackerItemManager.remove(user, issuesToRemove, actionData);
		}
	}

	public void resumeSuspendedChildren(UserDto user, TestRun testSetRun, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		List<TestRun> suspended = testSetRun.getSuspendedChildren();

		// Each suspended child is set back to IN_PROGRESS and stored one by one, so a failure can
		// leave some already resumed.
		for (TestRun run : suspended) {
			run.setTestRunStatus(TestRun.TestRunStatus.IN_PROGRESS);
			trackerItemManager.update(user, run.getDelegate(), actionData);
		}
	}

	public TestRunChoices getTestRunChoices(UserDto user, TrackerItemDto item) {
		TestRunChoices result = new TestRunChoices();

		if (item != null && item.getId() != null) {
			trackerItemStatisticsDao.buildReferringIssueStats(user, Collections.singletonList(item.getId()), null, Collections.singleton(TrackerTypeDto.TESTRUN), null, null, result);
		}

		return result;
	}

	public PaginatedDtoList<TrackerItemDto> findTestRuns(UserDto user, TrackerItemDto subject, PaginatedDtoList<TrackerItemDto> page, TestRunCriteriaBuilder testRunCriteriaBuilder) {
		if (subject != null && subject.getId() != null && subject.isA(TrackerTypeDto.TESTCASE, TrackerTypeDto.TESTSET)) {
			Criteria criteria = buildTestRunCriteria(testRunCriteriaBuilder);

			return trackerItemDao.getReferringIssuesPage(user, subject, null, Collections.singleton(TrackerTypeDto.TESTRUN), null, criteria, 0, true, page);
		}

		return page;
	}

	/**
	 * Finds the TestRun trackers the user can create runs in for the given TestSet or TestCase tracker.
	 */
	public Set<TrackerDto> findTestRunTrackersForTracker(UserDto user, final TrackerDto tracker) {
		// trackers of the same project come first, then ordered by name and by descending id
		Set<TrackerDto> result = new TreeSet<TrackerDto>(new Comparator<TrackerDto>() {
			@Override
			public int compare(TrackerDto o1, TrackerDto o2) {
				int c = ComparisonChain.start()
						.compareTrueFirst(isInSameProjectAsTestCase(o1), isInSameProjectAsTestCase(o2))
						.compare(o1.getName(), o2.getName())
						.compare(o2.getId(), o1.getId())
						.result();
				return c;
			}

			private boolean isInSameProjectAsTestCase(TrackerDto t) {
				return tracker.getProject().equals(t.getProject());
			}
		});

		if (tracker == null || (!TrackerTypeDto.TESTSET.isInstance(tracker) && !TrackerTypeDto.TESTCASE.isInstance(tracker))) {
			return result;
		}

		List<TrackerDto> testRunTrackers = trackerManager.findByProjectAndTypes(user, tracker.getProject().getId(), Collections.singletonList(TrackerTypeDto.TESTRUN));
		if (testRunTrackers == null || testRunTrackers.size() == 0) {
			return result;
		}

		// a single TestRun tracker is used without checking its fields
		if (testRunTrackers.size() == 1) {
			if (hasPermissionToCreateUpdateTestSetRuns(user, testRunTrackers.get(0))) {
				result.add(testRunTrackers.get(0));
			}
			return result;
		}

		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(EntityCache.getInstance(user), null);
		for (TrackerDto testRunTracker : testRunTrackers) {
			if (!hasPermissionToCreateUpdateTestSetRuns(user, testRunTracker)) {
				continue;
			}

			TrackerLayoutDto layout = fieldHandler.getTrackerLayout(testRunTracker.getId());

			if (TrackerTypeDto.TESTSET.isInstance(tracker)) {
				// For a test set tracker the field is looked up by id 17, for a test case tracker
				// by the name "Test Case".
				TrackerLayoutLabelDto testSetField = layout.getField(17);
				if (testSetField != null && isTestRunTrackerFieldConfiguredForTracker(user, testSetField, tracker)) {
					result.add(testRunTracker);
				}
			}

			if (TrackerTypeDto.TESTCASE.isInstance(tracker)) {
				TrackerLayoutLabelDto testCaseField = layout.getFieldByName("Test Case");
				if (testCaseField != null && isTestRunTrackerFieldConfiguredForTracker(user, testCaseField, tracker)) {
					result.add(testRunTracker);
				}
			}
		}

		return result;
	}

	/**
	 * A field counts as configured only if its reference filters include this tracker; no filters
	 * means not configured.
	 */
	private boolean isTestRunTrackerFieldConfiguredForTracker(UserDto user, TrackerLayoutLabelDto field, TrackerDto tracker) {
		if (field.getReferenceFilters() != null && field.getReferenceFilters().size() > 0) {
			List<TrackerDto> references = trackerManager.evaluate(user, field.getReferenceFilters(), null);
			if (references != null && references.contains(tracker)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @return the ids of the missing built-in fields and the names of the missing custom fields of the TestRun tracker
	 */
	public Collection<String> getMissingEssentialFields(UserDto user, TrackerDto testRunTracker) {
		// Missing built-in fields are reported by their id as a string, custom fields by name.
		Collection<String> result = new HashSet<String>();

		List<Integer> essentialBuiltInFields = Arrays.asList(TrackerItemFieldHandler.VERSION_LABEL_ID, TrackerItemFieldHandler.PLATFORM_LABEL_ID, TrackerItemFieldHandler.SUBJECT_LABEL_ID);
		TrackerLayoutDto layout = trackerManager.findTrackerLayoutByTracker(user, testRunTracker.getId());

		for (Integer fieldId : essentialBuiltInFields) {
			TrackerLayoutLabelDto field = layout.getField(fieldId);
			if (field == null) {
				result.add(fieldId.toString());
			}
		}

		List<String> essentialFieldsByName = Arrays.asList("Test Cases");
		for (String fieldName : essentialFieldsByName) {
			TrackerLayoutLabelDto field = layout.getFieldByName(fieldName);
			if (field == null) {
				result.add(fieldName);
			}
		}

		return result;
	}

	/**
	 * Finds the topmost parent of the given item, or the item itself if it has no parent.
	 *
	 * @throws AccessRightsException if one of the parents can not be loaded
	 */
	public TrackerItemDto findTopTestSetRun(UserDto user, TrackerItemDto item) throws AccessRightsException {
		if (item == null) {
			return null;
		}

		TrackerItemDto parent = item.getParentItem();
		// Walks up to the root; any ancestor the user cannot load raises AccessRightsException.
		while (parent != null) {
			TrackerItemDto reloaded = trackerItemDao.findById(user, parent.getId());
			if (reloaded == null) {
				throw new AccessRightsException();
			}

			if (reloaded.getParentItem() == null) {
				return reloaded;
			}

			parent = reloaded.getParentItem();
		}

		// Reached only when the item has no parent.
		return item;
	}

	/**
	 * Collects the distinct assignees, releases and configurations used by the runs that refer to
	 * an item.
	 */
	public static class TestRunChoices implements ItemStatsBuilder {

		private Set<NamedDto> assignees;
		private Set<NamedDto> configurations;
		private Set<NamedDto> releases;

		public TestRunChoices() {
			assignees = new HashSet<NamedDto>();
			configurations = new HashSet<NamedDto>();
			releases = new HashSet<NamedDto>();
		}

		@Override
		public void init(TrackerItemDeadlines deadlines, List<Integer> refFieldsToLoad) {
			refFieldsToLoad.add(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID);
			refFieldsToLoad.add(TrackerItemFieldHandler.VERSION_LABEL_ID);
			refFieldsToLoad.add(TrackerItemFieldHandler.PLATFORM_LABEL_ID);
		}

		@Override
		public void add(TrackerItemDto item, TrackerItemFieldHandler handler) {
			// add all assignees
			if (item.getAssignedTo() != null) {
				assignees.addAll(item.getAssignedTo());
			}

			// add all releases
			if (item.getVersions() != null) {
				for (NamedDto currentVersion : item.getVersions()) {
					// Wrapped references are unwrapped to the original tracker item so the same
					// release or configuration is not counted twice.
					if (currentVersion instanceof TrackerItemReferenceWrapperDto) {
						releases.add(((TrackerItemReferenceWrapperDto)currentVersion).getOriginalTrackerItem());
					} else {
						releases.add(currentVersion);
					}
				}
			}

			// add all configurations
			if (item.getPlatforms() != null) {
				for (NamedDto currentPlatform : item.getPlatforms()) {
					if (currentPlatform instanceof TrackerItemReferenceWrapperDto) {
						configurations.add(((TrackerItemReferenceWrapperDto)currentPlatform).getOriginalTrackerItem());
					} else {
						configurations.add(currentPlatform);
					}
				}
			}
		}

		public Set<NamedDto> getAssignees() {
			return assignees;
		}

		public Set<NamedDto> getConfigurations() {
			return configurations;
		}

		public Set<NamedDto> getReleases() {
			return releases;
		}

		@Override
		public void finish() {
		}

	}

	/**
	 * Collects, per referring item, the newest runs up to the limit, then the runs associated as
	 * children of those runs.
	 */
	protected class LastTestRunFinder implements ItemStatsBuilder {
		private boolean isParentAndChild(TrackerItemDto parent, TrackerItemDto child) {
			if (child.getParent() == null || child.getParent().getId() == null) {
				return false;
			}
			else if (parent == null || parent.getId() == null) {
				return false;
			}
			else {
				return parent.getId().equals(child.getParent().getId());
			}
		}

		/**
		 * Compares two test runs regarding their identity:
		 * the newer (with the larger TrackerItemId) is the smaller.
		 */
		class TestRunComparator implements Comparator<TrackerItemDto> {
			/**
			 * A child run counts as later than its parent whatever the ids; otherwise the higher
			 * id is later.
			 */
			private boolean isLaterTestRun(TrackerItemDto lastTestRun, TrackerItemDto item) {
				if (isParentAndChild(lastTestRun, item)) {
					return false;
				}
				else if (isParentAndChild(item, lastTestRun)) {
					return true;
				}
				return lastTestRun.getId().compareTo(item.getId()) < 0;
			}

			@Override
			public int compare(TrackerItemDto left, TrackerItemDto right) {
				// for performance
				if (left == right) {
					return 0;
				}

				if (isLaterTestRun(left, right)) {
					return 1;
				}
				else if (isLaterTestRun(right, left)) {
					return -1;
				}

				// neither is later, they are equivalent
				return 0;
			}
		}

		private Map<Integer, List<TrackerItemDto>> lastTestRunsPerTestSet = new HashMap<Integer, List<TrackerItemDto>>();
		private Map<Integer, List<TrackerItemDto>> nestedTestRuns = new HashMap<Integer, List<TrackerItemDto>>();

		private int limit = -1;
		private UserDto user;

		public LastTestRunFinder(UserDto user, int limit) {
			this.limit = limit;
			this.user = user;
		}

		@Override
		public void init(TrackerItemDeadlines deadlines, List<Integer> referenceFields) {
			referenceFields.add(Integer.valueOf(15));
			referenceFields.add(Integer.valueOf(79));
		}

		@Override
		public void add(TrackerItemDto item, TrackerItemFieldHandler handler) {
			if (item == null) {
				return;
			}

			if (item.getReferers() == null || item.getReferers().isEmpty()) {
				return;
			}

			// These ids are collected but not used below.
			List<Integer> referrerIds = new ArrayList<Integer>();
			for (IdentifiableDto referrer : item.getReferers()) {
				if (referrer != null && referrer.getId() != null) {
					referrerIds.add(referrer.getId());
				}
			}

			for (IdentifiableDto referrer : item.getReferers()) {
				if (referrer == null || referrer.getId() == null) {
					continue;
				}

				Integer referrerId = referrer.getId();
				addNewRun(item, referrerId, lastTestRunsPerTestSet);
			}
		}

		private void addNewRun(TrackerItemDto item, Integer referrerId,	Map<Integer, List<TrackerItemDto>> map) {
			List<TrackerItemDto> testRuns = map.get(referrerId);
			if (testRuns == null) {
				testRuns = new ArrayList<TrackerItemDto>();
			}

			testRuns.add(item);
			Collections.sort(testRuns, new TestRunComparator());
			// A limit of -1 keeps all runs; otherwise the list is sorted and cut after each
			// addition; e.g. limit 2 with runs 5, 9, 7 keeps 9 and 7.
			if (limit != -1 && testRuns.size() > limit) {
				testRuns = new ArrayList<TrackerItemDto>(testRuns.subList(0, limit));
			}

			map.put(referrerId, testRuns);
		}

		public Map<Integer, List<TrackerItemDto>> getTestRunsPerTestSet() {
			return lastTestRunsPerTestSet;
		}

		public Map<Integer, List<TrackerItemDto>> getNestedTestRuns() {
			return nestedTestRuns;
		}

		/* Looks for nested test runs too (i.e. test runs associated as children of the found test runs) */
		@Override
		public void finish() {
			Set<TrackerItemDto> runs = new HashSet<TrackerItemDto>();
			for (List<TrackerItemDto> group : lastTestRunsPerTestSet.values()) {
				runs.addAll(group);
			}

			Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(runs);

			// Child associations of the found runs give, for each container, the runs nested under
			// it.
			List<AssociationDto<?, ?>> associations = associationDao.findByItems(user, runs, TrackerTypeDto.TESTRUN.getId(), Collections.singletonList(AssociationTypeDto.CHILD), null, null, true);

			for (AssociationDto<?, ?> association : associations) {
				if (association.getTo() == null || association.getFrom() == null) {
					continue;
				}

				Integer toId = association.getTo().getId();
				Integer fromId = association.getFrom().getId();

				// The nested run is looked up only among the runs already found; one not found is
				// added as null.
				TrackerItemDto nestedRun = lookup.get(fromId);

				addNewRun(nestedRun, toId, nestedTestRuns);
			}
		}
	}

	public static class HasTestRunResultPredicate implements Predicate<TestRun> {
		private TestRunResult result;

		public HasTestRunResultPredicate(TestRunResult result) {
			this.result = result;
		}

		@Override
		public boolean apply(TestRun testRun) {
			return testRun.getTestRunResult() == result;
		}
	}

	/**
	 * Options for how a status or result change is pushed to parents and children; all are on by
	 * default, and completion is allowed by default.
	 */
	public static class PropagationRules {
		public boolean propagateToParents = true;
		public boolean propagateToChildren = true;
		public Predicate<TestRun> allowCompletePredicate = Predicates.alwaysTrue();
		public boolean trackerItemManageraggregateAndDistribute = true;
		private boolean permissionCheck = true;

		public PropagationRules() {
		}

		public PropagationRules setAllowCompletePredicate(Predicate<TestRun> allowCompletePredicate) {
			this.allowCompletePredicate = allowCompletePredicate;
			return this;
		}

		public PropagationRules setPropagateToParents(boolean propagateToParents) {
			this.propagateToParents = propagateToParents;
			return this;
		}

		public PropagationRules setPropagateToChildren(boolean propagateToChildren) {
			this.propagateToChildren = propagateToChildren;
			return this;
		}

		public PropagationRules setTrackerItemManageraggregateAndDistribute(boolean trackerItemManageraggregateAndDistribute) {
			this.trackerItemManageraggregateAndDistribute = trackerItemManageraggregateAndDistribute;
			return this;
		}

		/**
		 * Allows disabling the permission check. By default this is enabled.
		 */
		public PropagationRules setPermissionCheck(boolean permissionCheck) {
			this.permissionCheck = permissionCheck;
			return this;
		}

		public boolean getPermissionCheck() {
			return permissionCheck;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
		}
	}

	public static class TestParametersByUsage {
		private TestParameters used = new TestParameters();
		private TestParameters unused = new TestParameters();

		public TestParametersByUsage() {
		}

		public TestParametersByUsage(TestParameters used, TestParameters unused) {
			this.used = used;
			this.unused = unused;
		}

		@Deprecated
		public TestParameters getLeft() {
			return getUsed();
		}

		@Deprecated
		public TestParameters getRight() {
			return getUnused();
		}

		public TestParameters getUsed() {
			return used;
		}

		public TestParameters getUnused() {
			return unused;
		}

		@Override
		public String toString() {
			return "TestParametersByUsage[unusued:" + getUnused() + ", used:" + getUsed() + "]";
		}

		public TestParameters getTestParametersNotYetRun() {
			return getUnused();
		}
	}

	/**
	 * NO_PERMISSION is returned only after every other check passed, so a run that cannot start
	 * for other reasons gives NO.
	 */
	public enum IsTestSetRunnableResult {
		YES, NO_PERMISSION, NO
	}

	public static class TestResultParams {
		public TestRunStatus status;
		public TestRunResult result;
		public List<TestStepWithResult> stepsResults = null;
		public String uploadConversationId;
		public HttpServletRequest request;
		public TestRunResult defaultResult;
		public boolean allowCalculateResultFromSteps = true;

		/** Time spent with the test (execution). */
		public int timeSpent = 0;

		/** Identifiers of the reported bugs */
		public List<Integer> reportedBugIds = new ArrayList<Integer>(0);
		/**
		 * The conclusion of the test run.
		 */
		public String conclusion;

		public void setAllowCalculateResultFromSteps(boolean allowCalculateResultFromSteps) {
			this.allowCalculateResultFromSteps = allowCalculateResultFromSteps;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
		}

		public TestResultParams setStatus(TestRunStatus status) {
			this.status = status;
			return this;
		}

		public TestResultParams setResult(TestRunResult result) {
			this.result = result;
			return this;
		}

		public TestResultParams setStepsResults(List<TestStepWithResult> stepsResults) {
			this.stepsResults = stepsResults;
			return this;
		}

		public TestResultParams setUploadConversationId(String uploadConversationId) {
			this.uploadConversationId = uploadConversationId;
			return this;
		}

		public TestResultParams setRequest(HttpServletRequest request) {
			this.request = request;
			return this;
		}

		public TestResultParams setDefaultResult(TestRunResult defaultResult) {
			this.defaultResult = defaultResult;
			return this;
		}

		public TestResultParams setTimeSpent(int timeSpent) {
			this.timeSpent = timeSpent;
			return this;
		}

		public TestResultParams setReportedBugIds(List<Integer> reportedBugIds) {
			this.reportedBugIds = reportedBugIds;
			return this;
		}

		public TestResultParams setConclusion(String conclusion) {
			this.conclusion = conclusion;
			return this;
		}

		/**
		 * Conclusion, reported bugs and runtime are always written, the conclusion only when not
		 * blank; status, result and steps only when all is true, and steps even when null.
		 */
		public void writeToTestRun(TestRun testCaseRun, SimpleMessageResolver resolver, boolean all) throws ParseException {
			if (!StringUtils.isBlank(conclusion)) {
				testCaseRun.setConclusion(conclusion, resolver);
			}

			testCaseRun.setReportedBugIds(reportedBugIds);
			testCaseRun.setRuntime(timeSpent);

			if (all) {
				if (status != null) {
					testCaseRun.setTestRunStatus(status);
				}
				if (result != null) {
					testCaseRun.setTestRunResult(result);
				}
				testCaseRun.setStepsResults(stepsResults);
			}
		}
	}
}
