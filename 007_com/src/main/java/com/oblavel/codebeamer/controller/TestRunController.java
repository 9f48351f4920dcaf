/*
 * Serves the form for creating and editing test runs on top of the shared add/update task
 * controller. GET requests resolve the chosen test cases or sets from the form's "tests" values
 * and pick a test run tracker. They then build a reference model whose public fields are copied
 * into the Spring model, and either open the edit JSP or redirect back to the source. POST submit
 * runs create or update inside one transaction. Create saves one run per assignee group,
 * configuration and test-case partition, then generates child test case runs, and rolls everything
 * back on errors or when nothing was generated. Update and the overridden updateIssue handle plain
 * edits, resuming suspended children, and restarts either in place or on a copy.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.InfoMessages;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.testmanagement.AddUpdateTestRunCommand;
import com.oblavel.codebeamer.controller.testmanagement.TestRunDefaults;
import com.oblavel.codebeamer.controller.testmanagement.TestRunRestart;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.manager.testmanagement.AbstractTestContainer;
import com.oblavel.codebeamer.manager.testmanagement.AbstractTestSet;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestRunnerEngine;
import com.oblavel.codebeamer.manager.testmanagement.TestStepReferenceResolverCache;
import com.oblavel.codebeamer.manager.testmanagement.generator.TestGenerationAlreadyRunningException;
import com.oblavel.codebeamer.manager.testmanagement.generator.TestRunGenerationFailedExeption;
import com.oblavel.codebeamer.manager.testmanagement.generator.TestRunGeneratorConfig;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.servlet.bugs.controller.BaseAddUpdateTaskController;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.TrackerItemActionsMenuBuilder;
import com.oblavel.codebeamer.utils.MultiValue;
import com.oblavel.codebeamer.wiki.DoNotRewriteJustAttachedFiles;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.NoSuchMessageException;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.ui.Model;
import org.springframework.util.ReflectionUtils;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.util.HtmlUtils;

/**
 * Class for handling web request for Test Runs. <br>
 * 
 */
@Controller
public class TestRunController extends BaseAddUpdateTaskController<AddUpdateTestRunCommand> {

	private static final Logger logger = Logger.getLogger(TestRunController.class);

	/**
	 * Mapped for both the GET form page (showForm) and the POST submit, and also stored in the
	 * reference model as the form action.
	 */
	public static final String ACTION_URL  = "/proj/tracker/createtestrun.spr";

	public static final String EDIT_JSP_URL = "/testmanagement/addUpdateTestRun.jsp";

	/**
	 * Anonymous subclass whose instance initializer sets the base controller's submit target and
	 * edit page. The same instance is passed to every populateRequest and postRequest call in this
	 * class.
	 */
	private static final BaseAddUpdateTaskController.ForwardUrls FORWARD_URLS = new BaseAddUpdateTaskController.ForwardUrls() {{
		this.submitNewUrl = ACTION_URL;
		this.editJSPPage = EDIT_JSP_URL;
	}};

	@Autowired
	private TestRunManager testRunManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private ApplicationContext applicationContext;
	
	@Autowired
	private TransactionSupport transactionSupport;
	
	@Autowired
	private ArtifactDao artifactDao;
	
	/**
	 * Accepts both GET and POST so that a list of sources can be posted to open the create form.
	 */
	private final static String CREATE_TESTRUN_FROM_MULTIPLE_SOURCES_URL = "/proj/tracker/createtestrunmultiplesources.spr";

	@Autowired
	private TrackerItemDao trackerItemDao;
	
	@Autowired
	private TrackerItemActionsMenuBuilder trackerItemActionsMenuBuilder;

	@Autowired
	private TrackerItemDetailsController trackerItemDetailsController;
	
	/**
	 * The page to show the form.
	 */
	@RequestMapping(value = { ACTION_URL }, method = RequestMethod.GET)
	public String showForm(HttpServletRequest request, @RequestParam(value = "task_id", required = false) Integer testRunId,
			@ModelAttribute("addUpdateTaskForm") AddUpdateTestRunCommand form, Model model, BindingResult bindingResult) throws AccessRightsException  {

		// A missing task_id means a new run is being created; otherwise that item id is loaded and
		// edited.
		return testRunId == null ? showCreateForm(request, form, model, bindingResult)
				: showUpdateForm(request, testRunId, form, model);
	}

	@RequestMapping(value = { CREATE_TESTRUN_FROM_MULTIPLE_SOURCES_URL }, method = { RequestMethod.GET, RequestMethod.POST })
	public String showFormMulti(HttpServletRequest request, @RequestParam(value = "task_id", required = false) Integer testRunId,
			@ModelAttribute("addUpdateTaskForm") AddUpdateTestRunCommand form, Model model, BindingResult bindingResult) throws AccessRightsException  {
		// When no tracker_id is posted, the tracker is looked up from the sources' projects. If
		// none qualifies, the form's tracker id stays null and showCreateForm continues with it.
		UserDto user = ControllerUtils.getCurrentUser(request);
		Integer testRunTrackerId = form.getTracker_id();
		if (testRunTrackerId==null) {
			// no tracker_id was specified: looking up the default TestRun tracker
			List<TrackerItemDto> testCasesOrSets = resolveTests(user, form);
			testRunTrackerId = findDefaultTestRunTracker(user, PersistenceUtils.grabIds(testCasesOrSets), request);
			form.setTracker_id(testRunTrackerId);
		}
		return showCreateForm(request, form, model, bindingResult);
	}

	/**
	 * Turns each "tests" entry into a reference, defaulting the entity type to tracker item.
	 * Entries that decode to null are dropped. Entries whose DTO stays null after resolving for
	 * this user are also dropped. The order of the input is kept. A null or empty list returns an
	 * immutable empty list without touching the resolver.
	 */
	private List<TrackerItemDto> resolveTests(UserDto user, AddUpdateTestRunCommand form) {
		List<String> tests = form.getTests();
		logger.info("Resolving Tests for TestRun:" + tests);
		if (tests==null || tests.isEmpty()) {
			return Collections.emptyList();
		}
		
		List<ReferenceDto<?>> refs = new ArrayList<ReferenceDto<?>>();
		// entity type id of tracker items
		String TRACKER_ITEM_TYPE = String.valueOf(9);
		for (String test : tests) {
			ReferenceDto<?> ref = EntityReferenceResolver.decodeTypeAndId(test, TRACKER_ITEM_TYPE, test);
			if (ref!=null)
				refs.add(ref);
		}
		// Fills the DTO of each reference for this user. References left without a DTO are
		// filtered out in the loop below.
		EntityResolver.getInstance().resolve(user, refs);
		List<TrackerItemDto> testCasesOrSets = new ArrayList<TrackerItemDto>(tests.size()); 
		for (ReferenceDto<?> ref: refs) {			
			if (ref.getDto()!=null) {
				testCasesOrSets.add((TrackerItemDto) ref.getDto());
			}
		}
		logger.info("Resolved Tests for TestRun:" + testCasesOrSets);
		return testCasesOrSets;
	}

	/**
	 * Reloads the sources by id and walks them in order. It returns the first default TESTRUN
	 * tracker in a source's project in which the user may create items. Example: if source A's
	 * project has no such tracker but source B's project does, B's tracker id is returned. An
	 * empty id list returns null before any query.
	 */
	private Integer findDefaultTestRunTracker(UserDto user, List<Integer> sourceIds, HttpServletRequest request) {
		if (sourceIds.isEmpty()) {
			return null;
		}
		List<TrackerItemDto> testCasesOrSets = trackerItemDao.findById(user, sourceIds);
		for (TrackerItemDto testCaseOrSet : testCasesOrSets) {
			ProjectDto project = testCaseOrSet.getProject();
			if (logger.isDebugEnabled()) {
				logger.debug("Finding the default TestRun tracker in the project <" + project + ">");
			}
			TrackerDto testRunTracker = trackerManager.findDefaultTrackerOfType(user, project.getId(), TrackerTypeDto.TESTRUN);
			if (testRunTracker!=null && trackerItemManager.canCreateNewItem(request, user, testRunTracker)) {
				logger.info("Found default TestRun tracker <" + testRunTracker + ">");
				return testRunTracker.getId();
			}
		}

		logger.warn("TestRun tracker not found for " + sourceIds + ", testCasesOrSets:" + testCasesOrSets);
		return null;
	}

	/**
	 * The order matters here. The reference model is built and copied into the Spring model first.
	 * The form defaults are then applied from its test set. Only after that do the checks run: no
	 * runnable test cases, or a required configuration tracker that is missing, sends the user
	 * back with a warning.
	 */
	private String showCreateForm(HttpServletRequest request, AddUpdateTestRunCommand form, Model model, BindingResult bindingResult) throws AccessRightsException, NoSuchMessageException {

		Integer testRunTrackerId = form.getTracker_id();
		logger.info(String.format("Creating test run in tracker #%d", testRunTrackerId));

		UserDto user = ControllerUtils.getCurrentUser(request);
		SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);

		TestRunControllerModel myModel = getReferenceModel(user, form, null, request);
		model.addAllAttributes(myModel.asMap());

		AbstractTestSet smartTestSet = myModel.smartTestSet;
		TrackerItemDto testSet = myModel.testSet;

		setupDefaults(request, form, user, resolver, smartTestSet, testSet);

		GlobalMessages gm = GlobalMessages.getInstance(request);
		// An empty test case list picks one of two warnings, depending on whether the source was a
		// real test set, and skips the form.
		if (CollectionUtils.isEmpty(smartTestSet.getTestCases())) {
			gm.warn(testSet != null ?  "tracker.testRun.noTestCaseAvailable.error.empty.testset" : "tracker.testRun.noTestCaseAvailable.error.no.testcases");
			return gobackToTestSetOrTestCase(smartTestSet, testSet, form);
		}

		// This check only records the folder-only error on the binding result and as a global
		// message. The form is still rendered so the user can switch on recursive inclusion.
		validateIfAllTestsAreFolders(bindingResult, smartTestSet, gm, form);

		// Boolean.TRUE.equals treats a null flag in the model as not required.
		boolean isConfigurationRequired = Boolean.TRUE.equals(myModel.testConfigurationRequired); 
		if (isConfigurationRequired && myModel.testConfigurationTracker == null) {
			ProjectDto project = ControllerUtils.getCurrentProject(request);

			String testConfName = resolver.getMessage("tracker.type.Testconf");
			// The warning carries a link to the tracker creation page of the current project, so a
			// configuration tracker can be added from the message.
			String createTrackerUrl = request.getContextPath() + "/proj/tracker/addTracker.do?proj_id=" + project.getId();
			gm.warn("tracker.testRun.noTestConfigurationTrackerAvailable.error", testConfName, createTrackerUrl);

			return gobackToTestSetOrTestCase(smartTestSet, testSet, form);
		}

		// Open create form by default
		String view = populateRequest(form, request, FORWARD_URLS);
		return view;
	}

	/**
	 * Only a real (non-virtual) test set stores its id on the form. The defaults object fills the
	 * run held by the form. The run-only-accepted flag is overridden only when the defaults
	 * produced a value. The default name stored here is what create later compares against, to
	 * tell whether the user renamed the run.
	 */
	private void setupDefaults(HttpServletRequest request, AddUpdateTestRunCommand form, UserDto user, SimpleMessageResolver resolver,
			AbstractTestSet smartTestSet, TrackerItemDto testSet) throws NoSuchMessageException {
		if (!smartTestSet.isVirtual() && testSet!=null) {
			form.setTestSetId(testSet.getId());
		}

		TestRun testRun = form.getTestRun();
		TestRunDefaults defaults = new TestRunDefaults(resolver, applicationContext).setup(testRun, user, smartTestSet);
		if (defaults.runOnlyAcceptedTestCases != null) {
			form.setRunOnlyAcceptedTestCases(defaults.runOnlyAcceptedTestCases); 
		}
		String name = testRun.getDelegate().getName();
		form.setOrignalTestSetName(name);
	}


	/**
	 * redirect to the test set item or TestCase (only one) or to the tracker item 
	 */
	private String gobackToTestSetOrTestCase(AbstractTestSet smartTestSet, TrackerItemDto testSet, 
			AddUpdateTestRunCommand form) {
		// There are three outcomes. With no test set and no test cases, it returns the
		// close-inline-popup target for the test run tracker's page. With a test set, it redirects
		// to that set. Otherwise it redirects to the tracker of the first test case, not to the
		// case itself.
		if (testSet==null && smartTestSet.getTestCases().isEmpty()) {
			//there is no valid TestSet or TestCase as source from where we can create new TestRun: Close inline popup instead
			String testRunTrackerUrl = "/tracker/"+form.getTracker_id();
			return ControllerUtils.createCloseInlinePopupUrl(testRunTrackerUrl);
		}
		String redirectUrl = testSet==null ? smartTestSet.getTestCases().get(0).getTracker().getUrlLink() : testSet.getUrlLink();
		return "redirect:" + redirectUrl;
	}

	/**
	 * When the run id does not resolve, no reference model is added and the edit page is still
	 * populated from the form.
	 */
	private String showUpdateForm(HttpServletRequest request, Integer testRunId, AddUpdateTestRunCommand form, Model model) throws AccessRightsException {
		logger.info(String.format("Updating test run #%d", testRunId));

		UserDto user = ControllerUtils.getCurrentUser(request);
		TestRun testRun = testRunManager.findById(user, testRunId);
		if (testRun != null) {
			// The form's tests, test set id and tracker id are taken from the stored run before
			// the model is built, because getReferenceModel reads them from the form.
			configureFormForTestRun(form, testRun);
			// A run whose test configuration was deleted cannot be edited. The view name returned
			// here is a redirect to the run's own link.
			if (testRun.isTestConfigurationMissing()) {
				GlobalMessages.getInstance(request).warn("tracker.testRun.testConfigurationDeleted.error");
				return "redirect:" + testRun.getDelegate().getUrlLink();
			}
			
			TestRunControllerModel myModel = getReferenceModel(user, form, testRun, request);
			model.addAllAttributes(myModel.asMap());
		}

		return populateRequest(form, request, FORWARD_URLS);
	}

	/**
	 * Create or update runs inside a single transaction. The transaction is marked rollback-only
	 * on binding errors, on a new run that produced no items, or on a save-and-run request whose
	 * "rollbackIfCanNotRun" parameter is "true" and whose first run yields no run action. The
	 * popup and redirect handling afterwards happens outside the transaction.
	 */
	@RequestMapping(value = ACTION_URL, method = RequestMethod.POST)
	public TestRunSubmitResult submit(final HttpServletRequest request, final HttpServletResponse response,
			@ModelAttribute("addUpdateTaskForm") @Valid final AddUpdateTestRunCommand form, final BindingResult bindingResult, final Model model) {
		final TestRun testRun = form.getTestRun();
		testRun.setOnlyRunAcceptedTestCases(form.isRunOnlyAcceptedTestCases());
		// A null id on the posted run selects the create path. That is why rejectEmptyTestRun
		// clears the id before the form is shown again.
		boolean creating = testRun.getDelegate().getId() == null;
		TestRunSubmitResult view = transactionSupport.doInTransaction(new TransactionCallback<TestRunSubmitResult>() {

			@Override
			public TestRunSubmitResult doInTransaction(TransactionStatus transaction) throws Exception {
				TestRunSubmitResult v = creating ? create(request, response, form, bindingResult, model) : update(request, response, form, bindingResult, model);
				// A cancelled request returns its redirect as is, without any error or rollback
				// handling.
				if (isCancelled(request)) {
					return v;
				}
				if (bindingResult.hasErrors()) {
					v.setViewName(EDIT_JSP_URL);
					transaction.setRollbackOnly();
				} else if (creating && v.isEmpty()) {
					rejectEmptyTestRun(bindingResult, testRun, v);
					transaction.setRollbackOnly();
				} else if (form.isSaveAndRun()) {
					logger.info("Executing save&run on created items:" + v.getTestRunsCreatedOrUpdated());
					// executing save and run on the item 
					if (!v.getTestRunsCreatedOrUpdated().isEmpty()) {
						TrackerItemDto firstRun = v.getTestRunsCreatedOrUpdated().get(0);
						View viewWithActionItem = handleSaveAndRun(firstRun, request);
						if (viewWithActionItem!=null) {
							v.setView(viewWithActionItem);
							return v;
						}
						// we don't have actions
						GlobalMessages gm = GlobalMessages.getInstance(request);
						gm.warn("testrun.editor.save.and.run.can.no.run", request.getContextPath() + firstRun.getUrlLink(), 
								firstRun.getName());
					}
					if ("true".equals(request.getParameter("rollbackIfCanNotRun"))) {
						logger.info("Rolling back the save-and-run request");
						transaction.setRollbackOnly();
					}
				}
				return v;
			}
		});

		// Boolean.valueOf of a missing parameter yields false, so only the literal "true", in any
		// letter case, counts as a popup.
		boolean isPopup = Boolean.TRUE.equals(Boolean.valueOf(request.getParameter("isPopup")));
		// The how-to-run hints are added only for a create that returned at least one run. In
		// popup mode they are suppressed inside showHowToRunMessage.
		if (creating && !view.isEmpty()) {
			showHowToRunMessage(view.getTestRunsCreatedOrUpdated(), request, isPopup);
		}

		// Closing means there are no errors and the view name is a redirect. Single-run creates
		// and cancels without errors usually reach this through the postRequest view, and
		// multi-run creates through the tracker redirect.
		boolean closing = !bindingResult.hasErrors() && view.getViewName() != null && view.getViewName().startsWith("redirect:");
		if (closing) {
			// Don't show the model after successful commit and redirect
			model.asMap().clear();
			// In a popup that produced runs, the redirect is replaced with the page that closes
			// the inline popup, using an empty target URL.
			if (isPopup && !CollectionUtils.isEmpty(view.getTestRunsCreatedOrUpdated())) {
				view.setViewName("/menu/closeInlinePopup.jsp?targetURL=");
			}
		} 

		return view;
	}

	/**
	 * The id is cleared so that the form shown again is still treated as a create by submit. The
	 * view name is forced to the edit page only when a result object is passed. The create path
	 * passes null because keepEditing sets that page itself.
	 */
	private void rejectEmptyTestRun(BindingResult bindingResult, TestRun testRun, TestRunSubmitResult v) {
		if (v!=null) {
			v.setViewName(EDIT_JSP_URL);
		}
		testRun.getDelegate().setId(null);
		bindingResult.reject("testrun.editor.save.error.empty.testrun");
	}

	/**
	 * The result of a submit carries the view and the runs it created or updated. Model attributes
	 * are copied once, in the constructor, so attributes added to the Model later do not appear in
	 * this result.
	 */
	public class TestRunSubmitResult extends ModelAndView {
		public TestRunSubmitResult(String view, Model model) {
			super(view);
			if (model!=null) {
				this.getModelMap().putAll(model.asMap());
			}
		}

		/**
		 * Starts as an empty list, so callers can call isEmpty and get without a null check unless
		 * a setter passes null.
		 */
		List<TrackerItemDto> testRunsCreatedOrUpdated = new ArrayList<TrackerItemDto>();
		/**
		 * @return the testRunsCreatedOrUpdated
		 */
		public List<TrackerItemDto> getTestRunsCreatedOrUpdated() {
			return testRunsCreatedOrUpdated;
		}

		/**
		 * @param testRunsCreatedOrUpdated the testRunsCreatedOrUpdated to set
		 */
		public TestRunSubmitResult setTestRunsCreatedOrUpdated(List<TrackerItemDto> testRunsCreatedOrUpdated) {
			this.testRunsCreatedOrUpdated = testRunsCreatedOrUpdated;
			return this;
		}

		/**
		 * True for both a null and an empty list, so a create that saved no run counts as empty.
		 */
		public boolean isEmpty() {
			return CollectionUtils.isEmpty(testRunsCreatedOrUpdated);
		}
		@Override
		public String toString() {
			return Objects.toString(this.getClass().getSimpleName()) + "[testRunsCreatedOrUpdated:"+ testRunsCreatedOrUpdated + ", " + super.toString() + "]";
		}
	}

	/**
	 * Action responsible for saving test runs to database. <br>
	 * Creates one test run for each assignee group and selected configuration,
	 * and - if requested - one for each test case.
	 * @return
	 * @throws AccessRightsException
	 * @throws TestRunGenerationFailedExeption 
	 */
	private TestRunSubmitResult create(final HttpServletRequest request, final HttpServletResponse response,
			@ModelAttribute("addUpdateTaskForm") @Valid final AddUpdateTestRunCommand form, final BindingResult bindingResult, final Model model) throws AccessRightsException, TestRunGenerationFailedExeption {

		// Cancel is handled before any model or validation work, so a cancelled request never
		// builds the reference model.
		UserDto user = ControllerUtils.getCurrentUser(request);

		if (isCancelled(request)) {
			return cancel(request, response, form, bindingResult, model, user);
		}

		TestRunControllerModel myModel = getReferenceModel(user, form, null, request);
		model.addAllAttributes(myModel.asMap());
		AbstractTestSet smartTestSet = myModel.smartTestSet;

		// Validation also changes form flags: per-case creation is turned off for real test sets,
		// and run-only-accepted is turned off for per-case creation. These flags are read further
		// down.
		validateBeforeCreate(user, form, bindingResult, model, smartTestSet, request);

		// if we still have the errors here: do not save!
		if (bindingResult.hasErrors() && !isCancelled(request)) {
			return keepEditing(bindingResult, model);
		}

		// This is used only if we won't create any issue
		String view = EDIT_JSP_URL;

		List<TrackerItemDto> testConfigurations = myModel.testConfigurations;
		// Resolves the user's selection against the configurations offered in the reference model.
		// The list is extended below, so it must be modifiable.
		List<TrackerItemDto> selectedConfigurations = form.getSelectedConfigurations(testConfigurations);

		logger.info(String.format("Creating %d test runs for test set #%d", selectedConfigurations.size(), form.getTestSetId()));

		TestRun testRun = form.getTestRun(); 

		List<? extends NamedDto> assignedTo = testRun.getDelegate().getAssignedTo();
		logger.info("Creating TestRuns for " + assignedTo);
		List<TrackerItemDto> items = smartTestSet.getTestCasesOrSets();
		// With exactly one source, its attachments are copied when it has a description. Links in
		// the run are then rewritten against that source, using a predicate built from the upload
		// conversation id of this form.
		if (items!=null && items.size()==1) {
			TrackerItemDto sourceTestCase = items.get(0);
			if (sourceTestCase.getDescription()!=null) {
				copyAttachments(sourceTestCase, testRun);
			}
			DoNotRewriteJustAttachedFiles rewritePredicate = new DoNotRewriteJustAttachedFiles(form.getUploadConversationId(), request);
			testRun.rewriteAttachmentLinks(request, rewritePredicate, sourceTestCase);
		}

		// Each element of the set is one group of assignees, and one run is created for each
		// group.
		Set<List<? extends NamedDto>> distributedRuns = form.getDistributeRunsStrategy().distribute(user, testRun.getDelegate());
		logger.info("Distributed runs for <" + assignedTo + "> to " + distributedRuns);
		// An empty or null distribution becomes a set holding a single null list. The loop then
		// runs once and creates a run with no assignee.
		if (CollectionUtils.isEmpty(distributedRuns)) {
			distributedRuns = new HashSet<List<? extends NamedDto>>(Collections.singletonList((List<? extends NamedDto>)null));
		}
		// A null entry makes the loop create one run without a test configuration when nothing was
		// selected.
		if (selectedConfigurations.isEmpty()) {
			selectedConfigurations.add(null);
		}

		// create row views
		List<TrackerItemDto> testRunsCreated = new ArrayList<TrackerItemDto>();
		List<TrackerItemDto> testCases = smartTestSet.getTestCases();
		TrackerItemDto testSet = myModel.testSet;
		// A run references the test set itself only when the source item lives in a test set
		// tracker. Otherwise it lists its test cases.
		boolean isTestSet = testSet!=null && testSet.getTracker().isTestSet();
		// Any exception thrown by the step validation becomes a global error whose code is the
		// exception message, and the form is shown again.
		try {
			// check for missing references only when creating the TestRun
			validateTestCases(request, user, testCases);
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			bindingResult.reject(e.getMessage());
			return keepEditing(bindingResult, model);
		}
		List<List<TrackerItemDto>> testCasesForRuns;
		// The number of runs is groups times configurations times partitions. Example: 2 assignee
		// groups, 2 configurations and 3 test cases give 12 runs with per-case creation
		// (partitions of size 1), or 4 runs with a single partition holding all cases.
		if(form.isCreateTestRunForEachTestCase()) {
			testCasesForRuns = Lists.partition(testCases, 1);
		} else {
			testCasesForRuns = Arrays.asList(testCases);
		}
		
		// Generated names are used unless the user renamed the run. The name is kept as entered
		// only when the original default name does not start with it. Example: a default of "Set A
		// Run" with the name unchanged regenerates the names; a typed name "Smoke" is used for
		// every run. If either name is null, generated names are used.
		boolean useDefaultName = true;
		String testRunName = testRun.getDelegate().getName();
		if (form.getOrignalTestSetName()!=null && testRunName!=null) {
			useDefaultName = form.getOrignalTestSetName().startsWith(testRunName);
		}
		
		SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
		TestRunDefaults defaults = new TestRunDefaults(resolver, applicationContext);
		// For per-case creation over several cases, a base name is first generated from all cases.
		// Each run's name is then derived from that base in the loop.
		if (form.isCreateTestRunForEachTestCase() && testCases.size()>1) {
			testRunName = defaults.generateTestSetRunDefaultName(user, smartTestSet, testCases, null, true);
		}
		
		// The same TestRun object is reused for every combination. Each pass resets its id,
		// assignees, configuration, status and result, so every postRequest saves a new item
		// instead of updating the previous one.
		for (List<? extends NamedDto> assignRunTo: distributedRuns) {
			for (TrackerItemDto testConfiguration : selectedConfigurations) {
				for (List<TrackerItemDto> testCasesForRun: testCasesForRuns) {
					if (useDefaultName) {
						String name = defaults.generateTestSetRunDefaultName(user, smartTestSet, testCasesForRun, testRunName, form.isCreateTestRunForEachTestCase());
						testRun.getDelegate().setName(name);
					}
					testRun.getDelegate().setAssignedTo(assignRunTo);
					testRun.getDelegate().setId(null);
					testRun.setTestConfiguration(testConfiguration);
					testRun.setTestRunStatus(TestRun.TestRunStatus.NEW);
					testRun.setTestRunResult(null);
					
					if (isTestSet) {
						testRun.setTestSet(testSet);
					} else {
						testRun.setTestCases(testCasesForRun);
					}
	
					// The run is validated before each save, so a failure aborts the remaining
					// combinations by throwing out of the transaction callback.
					testRunManager.validateTestSetRun(user, testRun);
					
					// The view from the last save is kept. It is the one returned when only one
					// run was created. A clone of each saved item with an id is recorded.
					MultiValue<String, TrackerItemDto> result = postRequest(form, bindingResult, request, response, model, FORWARD_URLS, false);
					view = result.getLeft();
					TrackerItemDto created = result.getRight();
					if (created!=null && created.getId()!=null) {
						testRunsCreated.add(created.clone());
					}
				}
			}
		}

		boolean runOnlyAcceptedTestCases = form.isRunOnlyAcceptedTestCases(); 
		// Child test case runs are generated for each saved run. If none of them generated
		// anything, the create is rejected as empty. Submit then sees the binding error and rolls
		// back every run saved above.
		boolean isAnyTestCaseRunsGenerated = generateTestCaseRuns(request, testRunsCreated, runOnlyAcceptedTestCases);
		if (!isAnyTestCaseRunsGenerated) {
			rejectEmptyTestRun(bindingResult, testRun, null);
			return keepEditing(bindingResult, model);
		}
		// With several runs there is no single item to show, so the view becomes a redirect to the
		// tracker of the first run.
		if (testRunsCreated.size()>1) {
			view = "redirect:" + testRunsCreated.get(0).getTracker().getUrlLink();
		}
		return new TestRunSubmitResult(view, model).setTestRunsCreatedOrUpdated(testRunsCreated);
	}

	/**
	 * The binding result is added as "errors" before the model is copied, so the edit page can
	 * show it.
	 */
	private TestRunSubmitResult keepEditing(BindingResult bindingResult, Model model) {
		if (bindingResult != null) {
			model.addAttribute("errors", bindingResult);
		}
		return new TestRunSubmitResult(EDIT_JSP_URL, model);
	}

	/**
	 * This runs in two passes over the items of TESTCASE trackers; items of other tracker types
	 * are skipped. All step tables are validated first. The reference cache is then warmed for the
	 * whole list, and only then are the steps validated. The first exception propagates to create,
	 * which rejects with its message.
	 */
	private void validateTestCases(HttpServletRequest request, UserDto user, List<TrackerItemDto> testCases) {
		for (TrackerItemDto testCase : testCases) {
			if (testCase.getTracker().getType().equals(TrackerTypeDto.TESTCASE)) {
				// *smart* test case, parse database content
				new TestCase<>(testCase, user, applicationContext).validateTestStepTable(request);
			}
		}
		TestStepReferenceResolverCache.getInstance(applicationContext).warmupCache(testCases);
		for (TrackerItemDto testCase : testCases) {
			if (testCase.getTracker().getType().equals(TrackerTypeDto.TESTCASE)) {
				// *smart* test case, parse database content
				new TestCase<>(testCase, user, applicationContext).validateTestSteps(request, true);
			}
		}
	}

	private TestRunSubmitResult cancel(HttpServletRequest request, HttpServletResponse response,
			AddUpdateTestRunCommand form, BindingResult bindingResult, Model model, UserDto user) {
		// The sources are resolved again from the form, because the reference model is not built
		// on the cancel path.
		List<TrackerItemDto> _tests = resolveTests(user, form);
		if (_tests.size()==1) {
			// if we started from TestCase or TestSet: redirect to it!
			TrackerItemDto sourceItem = _tests.get(0);
			// No model is passed, so the redirect to the single source carries no attributes.
			return new TestRunSubmitResult("redirect:" + sourceItem.getUrlLink(), null);
		} else {
			//redirect to TestRun tracker 
			return new TestRunSubmitResult(postRequest(form, bindingResult, request, response, model, FORWARD_URLS, true).getLeft(), model);
		}
	}

	/**
	 * Besides recording errors, this adjusts the form. The run-only-accepted check reads the
	 * "inactiveTestCasesModel" attribute, which asMap puts into the model under the field's name.
	 * It rejects the field when that model reports zero runnable test cases.
	 */
	private void validateBeforeCreate(UserDto user, final AddUpdateTestRunCommand form, BindingResult bindingResult, Model model, 
			AbstractTestSet smartTestSet, HttpServletRequest request) {
		boolean isTestSet = !smartTestSet.isVirtual();
		if (isTestSet) {
			// no matter if the user has left the checkbox set
			form.setCreateTestRunForEachTestCase(false);
		}
		if (form.isCreateTestRunForEachTestCase()) {
			// TestRuns will be generated for each TestCase, by generating all non-Accepted TestCaseRuns too,
			// so the "run only accepted" option is ignored
			logger.info("Generating TestRuns for each TestCase: this forces to generate all non-accepted TestCases too. TestSet:" + smartTestSet.getTestCases());
			form.setRunOnlyAcceptedTestCases(false);
		}
		if (form.isRunOnlyAcceptedTestCases()) {
			AbstractTestContainer.RunnableAndInactiveTestCases inactiveTestCasesModel = (AbstractTestContainer.RunnableAndInactiveTestCases) model.asMap().get("inactiveTestCasesModel");
			if (inactiveTestCasesModel!=null) {
				if (inactiveTestCasesModel.getNoOfRunnableTestCases() == 0) {
					// none of the test cases can be run
					bindingResult.rejectValue("runOnlyAcceptedTestCases", "testrun.editor.creating.failed.none.accepted");
				}
			}
		}
		// Every status other than NEW must have a matching choice option in the run's tracker.
		// Each missing one adds a localized HTML message linking to the tracker configuration. All
		// of them are joined with "<br/>" into a single global error code.
		List<String> missingStatusErrors = new ArrayList<String>();
		for (TestRun.TestRunStatus testRunStatus: TestRun.TestRunStatus.values()) {
			if (!TestRun.TestRunStatus.NEW.equals(testRunStatus)) {
				TestRun testRun = form.getTestRun();
				TrackerChoiceOptionDto status = testRun.findStatusOptionForStatus(testRunStatus);
				if (status==null) {
					TrackerDto testRunTracker = testRun.getDelegate().getTracker();
					String trackerConfigUrl = request.getContextPath() + "/proj/tracker/configuration.spr?tracker_id="+testRunTracker.getId(); 
					missingStatusErrors.add(TrackerItemManager.getInstance().getText(request, "tracker.testRun.mandatory.status.missing",
							"Mandatory \"{0}\" status is missing <a href=\"{1}\">{2}</a>", testRunStatus.getDefaultLabel(), trackerConfigUrl, testRunTracker.getName()));
				}
			}
		}
		if (!missingStatusErrors.isEmpty()) {
			bindingResult.reject(StringUtils.join(missingStatusErrors, "<br/>"));
		}
		
		// Passes no GlobalMessages, so on submit the folder-only case is reported only through the
		// binding result.
		validateIfAllTestsAreFolders(bindingResult, smartTestSet, null, form);
	}

	/**
	 * Does anything only when the generator config skips folders and information items. If no test
	 * case is a non-grouping item, which also holds for an empty list, the form offers recursive
	 * inclusion and hides the not-accepted warning. The error is then reported to whichever of the
	 * binding result and the global messages is non-null.
	 */
	private void validateIfAllTestsAreFolders(BindingResult bindingResult, AbstractTestSet smartTestSet, GlobalMessages gm, AddUpdateTestRunCommand command) {
		TestRunGeneratorConfig generatorConfig = new TestRunGeneratorConfig();
		if (generatorConfig.isSkipFolderAndInformation()) {
			Optional<TrackerItemDto> hasANonFolderTestCase = Iterables.tryFind(smartTestSet.getTestCases(), TestRun.isNotGroupingItem);
			if (!hasANonFolderTestCase.isPresent()) {
				command.setShowIncludeTestsRecursively(true);
				String code = "tracker.testRun.noTestCaseAvailable.error.only.folders";
				command.setShowNotAcceptedTestCasesWarning(false);
				if (bindingResult!=null) {
					bindingResult.reject(code);
				}
				if (gm!=null) {
					gm.error(code);
				}
			}
		}
	}

	/**
	 * Runs a generator engine for each newly created run and ORs the results. Example: three runs,
	 * where only the second produced child runs, gives true. An empty list gives false, which
	 * makes create reject the request as empty.
	 */
	private boolean generateTestCaseRuns(HttpServletRequest request, List<TrackerItemDto> testRunsCreated,
			boolean runOnlyAcceptedTestCases) throws AccessRightsException, TestGenerationAlreadyRunningException, TestRunGenerationFailedExeption {
		boolean testRunsGenerated = false;
		for (TrackerItemDto testSetRun: testRunsCreated) {
			logger.info("Generating TestCaseRuns for newly created TestSetRun:" + testSetRun);
			TestRunnerEngine engine = new TestRunnerEngine(testSetRun.getId(), this.applicationContext, request);
			engine.generateTestRunsIfNecessary(Boolean.valueOf(runOnlyAcceptedTestCases));
			testRunsGenerated |= engine.isTestRunsGenerated();
		}
		return testRunsGenerated;
	}

	/**
	 * The attachments of the filtered source are cloned. Identity, modification data and comment
	 * are cleared, and the project is moved to the run's project. The stored content is copied
	 * from the versioned reference of each original. The run's attachment list is then replaced,
	 * and ends up empty when the source has none.
	 */
	private void copyAttachments(TrackerItemDto sourceTestCase, TestRun to) {
		sourceTestCase = TestRunManager.filterTestCaseRunAttachmentsToCopy(sourceTestCase);
		List<? extends ArtifactDto> attachments = sourceTestCase.getAttachments();
		List<ArtifactDto> newAttachments = new ArrayList<ArtifactDto>();
		if (CollectionUtils.isNotEmpty(attachments)) {
			for (ArtifactDto attachment : attachments) {
				ArtifactDto copy = attachment.clone();
				copy.setId(null);
				copy.setLastModifiedAt(null);
				copy.setLastModifiedBy(null);
				copy.setComment(null);
				copy.setProject(to.getDelegate().getProject());
				artifactDao.copy(VersionReferenceDto.of(attachment), copy, false);
				newAttachments.add(copy);
			}
		}
		to.getDelegate().setAttachments(newAttachments);
	}

	/**
	 * @param testRun
	 * @param request
	 * @return the view running the TestRun, or null if it can not be run
	 * @throws IOException
	 */
	private View handleSaveAndRun(TrackerItemDto testRun, HttpServletRequest request) throws IOException {
		// Returns a JSON view describing the run action, or null when no action can be built for
		// this run, so that submit can warn instead.
		ActionItem runAction = buildRunTestRunAction(testRun, request);
		if (runAction!=null) {
			// send back the action
			if (logger.isDebugEnabled()) {
				logger.debug("Sending Ajax response to run this TestRun:" + testRun);
			}
			return sendActionItemAsJson(testRun, request.getContextPath(), runAction);
		}
		return null;
	}

	/**
	 * The isDocView flag receives the popup flag from submit, so popups get no hints. A single run
	 * gets a how-to-run hint with the action's URL and onclick. Several runs get one message
	 * holding the count and an HTML list of links, with each run name HTML-escaped.
	 */
	protected void showHowToRunMessage(List<TrackerItemDto> testRunsCreated, HttpServletRequest request, boolean isDocView) {
		if (CollectionUtils.isEmpty(testRunsCreated)) {
			return;
		}
		GlobalMessages gm = GlobalMessages.getInstance(request);
		InfoMessages.Level level = InfoMessages.Level.WARNING;
		TrackerItemDto firstTestRun = testRunsCreated.get(0);
		ActionItem actionItem = buildRunTestRunAction(firstTestRun, request);
		if (!isDocView && testRunsCreated.size() == 1 && actionItem != null) {
			// one TestRun created: show how to run it!
			gm.addMessage(level, "issue.runTestRun.how.to.run.new.testrun.hint", false, actionItem.getUrl(), actionItem.getOnClick());
		}
		if (testRunsCreated.size() > 1 && !isDocView) {
			StringBuffer html = new StringBuffer(20 * testRunsCreated.size());
			for (TrackerItemDto tr : testRunsCreated) {
				html.append(String.format("<a href='%s' style='margin-right:20px;' target='_blank' >%s</a>", request.getContextPath() + tr.getUrlLink(), HtmlUtils.htmlEscape(tr.getName())));
			}
			gm.addMessage(level, "tracker.view.layout.document.created.multiple.testruns", false, testRunsCreated.size(), html.toString());
		}
	}

	/**
	 * Only saved items, with a non-null id, get an action. It is built by the shared actions menu
	 * builder for the current user and context path.
	 */
	public ActionItem buildRunTestRunAction(TrackerItemDto testRun, HttpServletRequest request) {
		if (testRun != null && testRun.getId() != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Building Action to run TestRun:" + testRun);
			}
			UserDto user = ControllerUtils.getCurrentUser(request);
			String contextPath = request.getContextPath();
			return trackerItemActionsMenuBuilder.buildRunTestRunAction(user, testRun, contextPath, false, request);
		}
		return null;
	}

	/**
	 * The JSON holds the action URL, its onclick script, a "forward" URL made of the context path
	 * and the run's link, and the flag "executeSaveAndRun". Returns null when there is no action
	 * or the action has no URL.
	 */
	public static View sendActionItemAsJson(TrackerItemDto testRun, String contextPath, ActionItem runAction)
			throws JsonGenerationException, JsonMappingException, IOException {
		if (runAction != null && runAction.getUrl() != null) {
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("actionURL", runAction.getUrl());
			data.put("actionExec", runAction.getOnClick());
			data.put("forward", contextPath + testRun.getUrlLink());
			data.put("executeSaveAndRun", "true");

			return new JsonView().setJsonObject(data);
		}
		return null;
	}

	@Override
	protected String validate(AddUpdateTestRunCommand command, BindingResult bindingResult, HttpServletRequest request, HttpServletResponse response, Model model, BaseAddUpdateTaskController.ForwardUrls urls) {
		// The base validation runs first. A redirect from the rerun selector then takes precedence
		// over the base result, because the command cannot be submitted as it is.
		String redirectOrForward = super.validate(command, bindingResult, request, response, model, urls);
		AddUpdateTestRunCommand.ReRunSelector reRunSelector = command.getReRunSelector();
		if (reRunSelector!=null) {
			String redirectUrl = reRunSelector.validateSelection(command, bindingResult);
			if (redirectUrl!=null) {
				//we need to back...: the command itself can not be submitted
				return redirectUrl;
			}
		}
		return redirectOrForward;
	}

	@Override
	protected TrackerItemDto updateIssue(final UserDto user, final TrackerItemDto trackerItem, 
			final ActionData actionData, final AddUpdateTestRunCommand command) throws AccessRightsException, ChangeVetoedException, TimeoutException {
		// The request is taken from the action data and is null without it. The restart code below
		// guards its message on that.
		final HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
		TestRun testSetRun = new TestRun(trackerItem, user, applicationContext);
		// The stored item is wrapped and validated before the transaction starts, so a validation
		// failure stops both update and restart.
		testRunManager.validateTestSetRun(user, testSetRun);
		final TrackerItemDto restarted = this.transactionSupport.doInTransaction(new TransactionCallback<TrackerItemDto>() {

			@Override
			public TrackerItemDto doInTransaction(TransactionStatus transaction) throws Exception {
				// Reference validation is switched off on the action data for both the plain
				// update and the restart paths.
				setSkipReferenceValidation(actionData);
				boolean restarting = command.isRestarting();
				if (!restarting) {
					//this is simple update: restart is not checked at all 
					TestRunController.super.updateIssue(user, trackerItem, actionData, command);
					// Suspended children are resumed only after the base update has been saved.
					if (command.isResuming()) {
						resumeSuspendedChildren();
					}
					return trackerItem;
				} else {
					//this is restart
					return restartTestRun();
				}
			}

			// Without a rerun selector this is a plain update. With one, suspended children are
			// resumed first, and then the run is restarted either in place or on a copy. The
			// method returns the copy when one was made, or else the original item.
			private TrackerItemDto restartTestRun() throws Exception {
				AddUpdateTestRunCommand.ReRunSelector reRunSelector = command.getReRunSelector();
				if (reRunSelector == null) {
					//there is the update as well
					TestRunController.super.updateIssue(user, trackerItem, actionData, command);
					return trackerItem;
				}

				TrackerItemDto _restarted = null;
				logger.info("Remove child TestCaseRun-s <" + reRunSelector + "> of " + trackerItem);
				Predicate<TestRun> toRerun = reRunSelector.getPredicateOfTestsToRerun(command);
				resumeSuspendedChildren();
				TestRunRestart restarter = new TestRunRestart(applicationContext, request);
				boolean restartOnCopy = command.isRestartOnCopy();

				if (!restartOnCopy) { 
					//standard restart the TestRun
					ActionData restartData = (actionData != null) ? actionData : new ActionData(request);
					// The action data must hold an EnumSet of action options or null. A null value
					// is replaced by an empty set that is stored back before the options are
					// added.
					EnumSet<TrackerItemManager.ActionOptions> opts = (EnumSet<TrackerItemManager.ActionOptions>) restartData.getData();
					if (opts==null) {
						opts = EnumSet.noneOf(TrackerItemManager.ActionOptions.class);
						restartData.setData(opts);
					}
					opts.addAll(Arrays.asList(TrackerItemManager.ActionOptions.DONT_AGGREGATE, 
							TrackerItemManager.ActionOptions.DONT_DISTRIBUTE,
							TrackerItemManager.ActionOptions.IGNORE_INVALID_TRANSITION));
					// update the TestRun but leaving the children untouched:
					TestRunController.super.updateIssue(user, trackerItem, restartData, command);
					// now restart the selected children, clearing their results:
					if (!command.isForceCopyOnReRun()) {
						// Unless copying is forced, the children matching the selector's predicate
						// are collected from the run hierarchy and rerun. They are cleared only
						// when the command asks for it.
						List<TestRun> childToRerun = testSetRun.scanTestRunHierarchy(toRerun, false, true);
						restarter.reRun(childToRerun, command.isRerunClearsResults());
					}
				} else {
					// copy and re-run mode: restart mode...
					Map<TrackerItemDto, TrackerItemDto> copied = restarter.restartOnCopy(user, trackerItem, toRerun, command.isRerunClearsResults());
					_restarted = copied.get(trackerItem);
					if (_restarted !=null && request != null) {
						GlobalMessages.getInstance(request).info("tracker.testRun.restarting.a.copy", request.getContextPath() + trackerItem.getUrlLink(), trackerItem.getName());
					}
					if (logger.isDebugEnabled()) {
						logger.debug("Copied TestRun " + trackerItem +" and children, the results are " + copied);
					}

				}
				if (_restarted==null) {
					//if we haven't copied the item..
					_restarted = trackerItem;
				}
				return _restarted;
			}

			private void resumeSuspendedChildren() throws AccessRightsException,
			ChangeVetoedException, TimeoutException {
				testRunManager.resumeSuspendedChildren(user, testSetRun, actionData);
			}
		});
		// The command's task id is pointed at the returned item, which is the copy in copy mode.
		if (restarted!=null) {
			command.setTask_id(String.valueOf(restarted.getId()));
		}
		return restarted;
	}

	@Override
	protected void createIssue(UserDto user, TrackerItemDto trackerItem, ActionData actionData, AddUpdateTestRunCommand form) throws AccessRightsException, ChangeVetoedException, TimeoutException {
		// New runs skip reference validation on the action data, just as updates do, before the
		// base create runs.
		setSkipReferenceValidation(actionData);
		super.createIssue(user, trackerItem, actionData, form);
	}

	/**
	 * Rebuilds the form's source fields from a stored run: the test set id when there is one, the
	 * "tests" references as id/version strings, and the run's tracker id.
	 */
	private void configureFormForTestRun(AddUpdateTestRunCommand form, TestRun testRun) {
		if (testRun.getTestSet() != null) {
			form.setTestSetId(testRun.getTestSet().getId());
		}

		List<String> tests = getTestRefs(testRun);
		form.setTests(tests);
		form.setTracker_id(testRun.getDelegate().getTracker().getId());
	}

	/**
	 * The form is refreshed from the posted run before the model is built, so getReferenceModel
	 * resolves the same sources. Only a non-null saved item is recorded as updated.
	 */
	private TestRunSubmitResult update(final HttpServletRequest request, final HttpServletResponse response, 
			@ModelAttribute("addUpdateTaskForm") @Valid final AddUpdateTestRunCommand form, final BindingResult bindingResult, final Model model) throws AccessRightsException {

		logger.info(String.format("Updating test run #%d", form.getTestRun().getDelegate().getId()));
		UserDto user = ControllerUtils.getCurrentUser(request);
		TestRun testRun = form.getTestRun(); 
		configureFormForTestRun(form, testRun);
		model.addAllAttributes(getReferenceModel(user, form, testRun, request).asMap());
		MultiValue<String, TrackerItemDto> result = postRequest(form, bindingResult, request, response, model, FORWARD_URLS, true);
		TestRunSubmitResult view = new TestRunSubmitResult(result.getLeft(), model);
		TrackerItemDto updated = result.getRight();
		if (updated!=null) {
			//single TestRun updated: make visible in the view 
			view.setTestRunsCreatedOrUpdated(Arrays.asList(updated));
		}
		return view;
	}

	/**
	 * A run's test set takes precedence. Its test cases are used only when it has no test set.
	 */
	private static List<String> getTestRefs(TestRun testRun) {
		List<TrackerItemDto> testCasesOrSets = new ArrayList<TrackerItemDto>();
		if (testRun.getTestSet() != null) {
			testCasesOrSets.add(testRun.getTestSet());
		} else {
			testCasesOrSets = testRun.getTestCases();
		}

		return getTestCaseRefs(testCasesOrSets);
	}

	/**
	 * Formats each non-null item as id, a slash and version. Example: id 42 at version 3 gives
	 * "42/3". Null items are skipped.
	 */
	private static List<String> getTestCaseRefs(List<TrackerItemDto> testCasesOrSets) {
		List<String> refs = new ArrayList<String>();
		for (TrackerItemDto item: testCasesOrSets) {
			if (item!=null) {
				String refStr = item.getId() + "/" + item.getVersion();
				refs.add(refStr);
			}
		}
		return refs;
	}
	/**
	 * Creates the "tests" request parameter referencing the given items
	 * 
	 * @param items
	 * @return
	 */
	public static String getTestCaseRefsParam(List<TrackerItemDto> items) {
		return "tests=" + Joiner.on(",").join(getTestCaseRefs(items));
	}

	/**
	 * The model wrapper for the reference model values
	 */
	class TestRunControllerModel {
		public AddUpdateTestRunCommand addUpdateTaskForm;
		public Boolean testSetOrTestCaseMissing;
		public Integer defaultConfiguration;
		public Integer defaultRelease;
		public String action;
		public TrackerItemDto testSet;
		public AbstractTestSet smartTestSet;
		public TrackerDto testRunTracker; 
		public TrackerDto testConfigurationTracker;
		public Boolean hasPossibleReleases;
		public List<TrackerItemDto> releases; 
		public Map<TrackerDto, Collection<TrackerItemDto>> releasesByTracker;
		public Boolean hasPossibleTestConfigurations; 
		public List<TrackerItemDto> testConfigurations; 
		public Map<TrackerDto, Collection<TrackerItemDto>> configurationsByTracker;
		public Boolean testConfigurationRequired;
		public String createTestConfigUrl;
		public Collection<String> missingEssentialFields;
		public AbstractTestContainer.RunnableAndInactiveTestCases inactiveTestCasesModel;

		/**
		 * Walks the fields of this class with Spring's ReflectionUtils and copies each value under
		 * the field's name, null values included. A field that cannot be read is logged and left
		 * out instead of failing the page.
		 */
		@JsonIgnore
		protected Map<String, Object> asMap() {
			final Map<String, Object> props = new HashMap<String, Object>();
			ReflectionUtils.doWithFields(this.getClass(), new ReflectionUtils.FieldCallback() {
				public void doWith(Field field) {
					try {
						props.put(field.getName(), field.get(TestRunControllerModel.this));
					} catch (Exception ex) {
						logger.warn("Can not copy field:" + field, ex);
					}
				}
			});
			return props;
		}
	}

	/**
	 * Resolves the sources, optionally expanding them recursively, and wraps them in a test set
	 * object. It throws AccessRightsException when the run tracker cannot be found. The
	 * configuration tracker comes from the first source's project. Releases and configurations
	 * come from the set's own options, or from all options of the run tracker when the set offers
	 * none.
	 */
	private TestRunControllerModel getReferenceModel(UserDto user, AddUpdateTestRunCommand form, TestRun testRun, HttpServletRequest request) throws AccessRightsException  {
		Integer testRunTrackerId = form.getTracker_id();
		TestRunControllerModel model = new TestRunControllerModel();
		model.addUpdateTaskForm = form;

		List<TrackerItemDto> items = resolveTests(user, form);
		if (items == null || items.isEmpty()) {
			// The flag is set only when no sources resolve, and otherwise stays null.
			model.testSetOrTestCaseMissing = Boolean.TRUE;
		}
		if (CollectionUtils.isNotEmpty(items) && form.isIncludeTestsRecursively()) {
			//taking the children as well
			logger.info("Including children Tests or TestSets recursively");
			Set<TrackerItemDto> recursively = new LinkedHashSet<TrackerItemDto>();
			includeTestsRecursively(recursively, user, items);
			items = new ArrayList<TrackerItemDto>(recursively);
		}
		AbstractTestSet smartTestSet = AbstractTestSet.createTestSet(items, user, applicationContext);

		// Fetch possible test run tracker first 
		TrackerDto testRunTracker = trackerManager.findById(user, testRunTrackerId);
		if (testRunTracker == null) {
			throw new AccessRightsException(String.format("Test run tracker #%d not found", testRunTrackerId));
		}

		// The configuration tracker is looked up only when there are sources, and then in the
		// project of the first one.
		TrackerDto testConfigurationTracker = CollectionUtils.isNotEmpty(items) ? testRunManager.findTestConfigurationTracker(user, items.get(0).getProject().getId()) : null;
		boolean hasPossibleReleases = CollectionUtils.isNotEmpty(smartTestSet.getPossibleReleases());
		List<TrackerItemDto> releases = hasPossibleReleases ? smartTestSet.getPossibleReleases() : smartTestSet.findAllReleaseOptionsByTracker(testRunTracker);
		Map<TrackerDto, Collection<TrackerItemDto>> releasesByTracker = groupByTracker(releases);
		boolean hasPossibleTestConfigurations = CollectionUtils.isNotEmpty(smartTestSet.getPossibleTestConfigurations());
		List<TrackerItemDto> testConfigurations = hasPossibleTestConfigurations ? smartTestSet.getPossibleTestConfigurations() : smartTestSet.findAllTestConfigurationOptionsByTracker(testRunTracker);
		Map<TrackerDto, Collection<TrackerItemDto>> configurationsByTracker = groupByTracker(testConfigurations);

		TrackerItemFieldHandler trackerFieldHandler = TrackerItemFieldHandler.getInstance(user);
		// field label ids of the test configuration and the release fields
		model.defaultConfiguration = getDefaultFieldValue(trackerFieldHandler, testRunTrackerId, 16);
		model.defaultRelease = getDefaultFieldValue(trackerFieldHandler, testRunTrackerId, 31);

		model.action = ACTION_URL;
		TrackerItemDto testSet = null;
		// Only a non-virtual test set is exposed as the test set, and it is always the first
		// resolved item.
		if (!smartTestSet.isVirtual()) {
			testSet = items.get(0);
			model.testSet = testSet;
		}
		model.smartTestSet = smartTestSet;

		model.testRunTracker = testRunTracker;
		model.testConfigurationTracker = testConfigurationTracker;
		model.hasPossibleReleases = hasPossibleReleases;
		model.releases = releases;
		model.releasesByTracker = releasesByTracker;
		model.hasPossibleTestConfigurations = hasPossibleTestConfigurations;
		model.testConfigurations = testConfigurations;
		model.configurationsByTracker = configurationsByTracker;
		// A new run asks the tracker whether configurations are required, while an existing run
		// answers for itself.
		boolean testConfigurationRequired = testRun==null ? TestRun.isTestConfigurationRequiredForNewItems(user, testRunTracker) : testRun.isTestConfigurationRequired();
		model.testConfigurationRequired = testConfigurationRequired;
		if (testConfigurationTracker != null) {
			// URL to create a new test configuration
			String createTestConfigUrl = request.getContextPath() + testConfigurationTracker.getCreateContainedUrlLink();

			// Append the popup flag
			createTestConfigUrl += (createTestConfigUrl.contains("?") ? "&" : "?") + "isPopup=true";
			model.createTestConfigUrl = createTestConfigUrl;
		}
		Collection<String> missingEssentialFields = testRunManager.getMissingEssentialFields(user, testRunTracker);
		model.missingEssentialFields = missingEssentialFields;
		AbstractTestContainer.RunnableAndInactiveTestCases inactiveTestCasesModel = smartTestSet.getInactiveTestCases(true);
		model.inactiveTestCasesModel = inactiveTestCasesModel;
		return model;
	}

	/**
	 * Depth-first expansion that reloads each level by id and adds each item before its children.
	 * Null items and items already in the set are skipped, which stops repeats and cycles.
	 * Example: set S with children A and B, where A has child C, gives S, A, C, B.
	 */
	private void includeTestsRecursively(Set<TrackerItemDto> result, UserDto user, List<TrackerItemDto> items) {
		if (items==null || items.isEmpty()) {
			return;
		}
		items = trackerItemDao.findById(user, PersistenceUtils.grabIds(items));
		for (TrackerItemDto it: items) {
			if (it==null || result.contains(it)) {
				continue;
			}
			result.add(it);
			List<TrackerItemDto> children = it.getChildren();
			includeTestsRecursively(result, user, children);
		}
	}

	/**
	 * Reads the tracker's layout with a null status and finds the field with the given label id. A
	 * default that is a DTO yields its id, and a list yields the id of its first element when that
	 * element is a DTO. Anything else, or a missing layout or field, yields null.
	 */
	private Integer getDefaultFieldValue(TrackerItemFieldHandler trackerFieldHandler, Integer trackerId, int FieldLabelId) {
		ReadOnlyLayoutDto layoutDto = trackerFieldHandler.getStatusLayout(trackerId, null);
		if (layoutDto == null) {
			return null;
		}

		TrackerLayoutLabelDto fieldLabelDto = layoutDto.getField(Integer.valueOf(FieldLabelId));
		if (fieldLabelDto == null) {
			return null;
		}

		Object resolved = trackerFieldHandler.getDefaultValue(fieldLabelDto);
		if (resolved instanceof IdentifiableDto) {
			return ((IdentifiableDto)resolved).getId();
		}
		if (resolved instanceof List) {
			List<?> values = (List<?>)resolved;
			if (values.size()>0 && values.get(0) instanceof IdentifiableDto) {
				return ((IdentifiableDto)values.get(0)).getId();
			}
		}
		return null;
	}

	/**
	 * @param items
	 * @return the items grouped by their tracker
	 */
	private Map<TrackerDto, Collection<TrackerItemDto>> groupByTracker(List<TrackerItemDto> items) {
		Map<TrackerDto, Collection<TrackerItemDto>> releasesByTracker = Multimaps.index(items, new Function<TrackerItemDto, TrackerDto>() {
			@Override
			public TrackerDto apply(TrackerItemDto item) {
				return item.getTracker();
			}
		}).asMap();
		return releasesByTracker;
	}

	@RequestMapping(value = { "/proj/tracker/testmanagement/selectTestRunsForRerun.spr"}, method = RequestMethod.GET)
	public ModelAndView selectTestRunsForRerun(HttpServletRequest request, HttpServletResponse response, Integer task_id) {
		// task_id is bound from the request parameter of that name. Paging is turned off for the
		// "subtasks-" lists so that every child run can be selected. The subtasks are then filled
		// in without a revision.
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto trackerItem = trackerItemManager.findById(user, task_id);
		TrackerItemRevisionDto revision = null;
		Map<String, Object> model = new HashMap<String, Object>();
		//remove paging
		ControllerUtils.setNoPaging(request, "subtasks-", true);
		trackerItemDetailsController.populateSubTasks(request, user, revision, trackerItem, model, null, TrackerItemFieldHandler.getInstance(user));
		return new ModelAndView("/testmanagement/selectTestsRunsForRerun.jsp", model);
	}
	
	@RequestMapping(value = { "/testrun/{testRunId}/updatetestcases" }, method = RequestMethod.POST)
	@ResponseView("TrackerItemDetails")
	public TrackerItemDto createTestCaseRunResult(
			HttpServletRequest request, @PathVariable("testRunId") Integer testRunId, 
			@RequestBody JsonNode testCases
			) throws IllegalArgumentException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Anything that is not an existing top-level item of a TESTRUN tracker is rejected with
		// IllegalArgumentException. The item is returned through the "TrackerItemDetails" response
		// view.
		TrackerItemDto testRunItem = trackerItemManager.findById(user, testRunId);
		if (testRunItem==null || !testRunItem.isA(TrackerTypeDto.TESTRUN) || testRunItem.getParent()!=null) {
			throw new IllegalArgumentException("/testrun/"+testRunId + " is not a top-level test run");
		}
		if (testCases!=null && testCases.isArray() && testCases.size() > 0) {
			Iterator<JsonNode> it = testCases.elements();
			while (it.hasNext()) {
				JsonNode testCaseNode = it.next();
				if (testCaseNode!=null && testCaseNode.isObject()) {
					JsonNode testCaseIdNode = testCaseNode.get("id");
					if (testCaseIdNode!=null && testCaseIdNode.isInt()) {
					}
				}
			}
		}
		return testRunItem;
	}

	@RequestMapping(value = { "/ajax/testrun/testRunResults.spr" }, method = RequestMethod.GET)
	public String createTestCaseRunResult(
			HttpServletRequest request, Integer task_id 
	) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto testRunItem = trackerItemManager.findById(user, task_id);
		request.setAttribute("testRunItem", testRunItem);
		// The item and the escaped parameter string are put on the request, together with a flag
		// that loads only the plugin, for the results JSP.
		String params = buildCommandLineOfPlugin(request);
		request.setAttribute("testRunResultsParams", params);
		request.setAttribute("loadOnlyPlugin", Boolean.TRUE);
		return "/testmanagement/testRunResults.jsp";
	}
	
	/**
	 * Takes the first value of each request parameter and drops "_". It then moves task_id to the
	 * end under the name testRunId, and joins the pairs as name='value' with a trailing space,
	 * each part HTML-escaped. Example: task_id=7 and foo=bar give "foo='bar' testRunId='7' ".
	 * Without task_id, the output contains testRunId='null'.
	 */
	private String buildCommandLineOfPlugin(HttpServletRequest request) {
		Map<String, String> paramMap = new LinkedHashMap<String, String>();
		for (String p: request.getParameterMap().keySet()) {
			String val = request.getParameter(p);
			paramMap.put(p, val);
		}
		paramMap.remove("_");
		paramMap.put("testRunId", paramMap.remove("task_id"));
		StringBuffer params = new StringBuffer();
		for (String p:paramMap.keySet()) {
			String val = paramMap.get(p);
			params.append(HtmlUtils.htmlEscape(p)).append("='").append(val == null ? null : HtmlUtils.htmlEscape(val)).append("' ");
		}
		return params.toString();
	}
}
