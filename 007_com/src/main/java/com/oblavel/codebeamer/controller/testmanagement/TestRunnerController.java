/*
 * A Spring MVC controller that drives the step-by-step test runner popup for a test-set run, plus
 * its start-up warning page, auto-save, bug reporting, parameter and test-case pickers, and an
 * Excel export. Each request builds a fresh TestRunnerEngine from the command's task_id and
 * positions it by editedTestRunId or by the 1-based index. Most actions end in a redirect back to
 * ACTION_URL that carries the new index, or in a forward that closes the popup and returns to the
 * test-set run page. The run and autoSave handlers share a per-test-run lock cache, so they do not
 * write the same test run at the same time. Every populate or redirect discards the current upload
 * conversation and gives the command a new conversation id.
 */
package com.oblavel.codebeamer.controller.testmanagement;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.TestRunController;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.support.CommaStringToIntegerListPropertyEditor;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageController;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageService;
import com.oblavel.codebeamer.controller.testmanagement.export.TestRunExcelExporter;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.TestRunManager.IsTestSetRunnableResult;
import com.oblavel.codebeamer.manager.TestRunManager.PropagationRules;
import com.oblavel.codebeamer.manager.TestRunManager.TestParametersByUsage;
import com.oblavel.codebeamer.manager.TestRunManager.TestResultParams;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerItemManager.ActionOptions;
import com.oblavel.codebeamer.manager.testmanagement.SequentialTestSetLocked;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestRun.TestRunResult;
import com.oblavel.codebeamer.manager.testmanagement.TestRun.TestRunStatus;
import com.oblavel.codebeamer.manager.testmanagement.TestRunConcurrencyManager;
import com.oblavel.codebeamer.manager.testmanagement.TestRunnerEngine;
import com.oblavel.codebeamer.manager.testmanagement.TestStepWithResult;
import com.oblavel.codebeamer.manager.testmanagement.generator.TestGenerationAlreadyRunningException;
import com.oblavel.codebeamer.manager.testmanagement.generator.TestRunGenerationFailedExeption;
import com.oblavel.codebeamer.manager.testmanagement.parameters.TestParameters;
import com.oblavel.codebeamer.manager.testmanagement.util.ChildTestRunsCache;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentRevision;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.DoNotRewriteJustAttachedFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.ui.Model;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.View;

/**
 * Controller for the Test-Runner jsp-ajax version.
 */
@SuppressWarnings("deprecation")
@Controller
public class TestRunnerController {
	private static final Logger logger = Logger.getLogger(TestRunnerController.class);

	/**
	 * Both the GET and POST handlers below are mapped to this URL, and redirectToSelectedTestCase
	 * and the testRunner run mode build their links from it.
	 */
	public static final String ACTION_URL = "/testset/testRunner.spr";

	/**
	 * View returned by showTestRunner when ensureTestSetIsRunningAndHasTestCase finds nothing to
	 * stop, so the runner page is rendered for the current test case.
	 */
	public static final String JSP = "/testmanagement/testRunner.jsp";

	@Autowired
    private TrackerItemManager trackerItemManager;

    @Autowired
    private TrackerItemDao trackerItemDao;

    /**
     * Passed to TestRun.cast and to the TestRunnerEngine constructor wherever a tracker item is
     * wrapped as a test run.
     */
    @Autowired
	private ApplicationContext ctx;

    @Autowired
    private TestRunManager testRunManager;

    @Autowired
    private TransactionSupport transactionSupport;

    @Autowired
    private UploadStorage uploadStorage;

	/**
	 * Lets the reportedBugIds request parameter arrive as one comma-separated string and bind into
	 * the command's List property; prepareTestResults later passes that list to
	 * TestResultParams.setReportedBugIds.
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder) {
		binder.registerCustomEditor(List.class, "reportedBugIds", new CommaStringToIntegerListPropertyEditor());
	}

	/**
	 * The GET handler tries targets in order and returns the first redirect it gets: a sibling run
	 * of the same test case chosen by parameter hash, then an explicitly selected test-case run,
	 * then the user's last run on a fresh open. Only when none applies does it check the test
	 * set's state and either render JSP or close the popup. It is also reused by run and
	 * endTestSetRun to re-render after a save.
	 */
	@RequestMapping(value = ACTION_URL, method = RequestMethod.GET)
	public String showTestRunner(@ModelAttribute("command") TestRunnerCommand command, BindingResult bindingResult, Model model, HttpServletRequest request) throws Exception {
		try {
			UserDto user = ControllerUtils.getCurrentUser(request);
			// Generation of test runs is allowed only here and in none of the other engine
			// builders, so opening the runner is what creates missing runs.
			TestRunnerEngine engine = populateReferenceData(command, request, model, true);

			{
				// The hash comes from the selectParameter redirect; -1 means no other run of the
				// current test case uses those parameters.
				int parameterisedIdx = engine.findSameTestCaseWithDifferentParameter(command.getSelectedParametersHash());
				if(parameterisedIdx != -1) {
					// forceRerun true puts the matched run back to IN_PROGRESS whatever its
					// current status, because the user explicitly picked that parameter set.
					return moveTestCaseCursorToIndex(command, engine, parameterisedIdx, true);
				}
			}

			{
				Integer testCaseRunId = command.getSelectedTestCaseRunId();
				if(testCaseRunId != null) {
					// Only suspended or new runs are reopened here; a completed run keeps its
					// status and result and is just shown.
					resumeIfSuspendedOrNew(user, testCaseRunId, request);
				}
				// A null view means the engine reported -1 for the id, so control falls through to
				// the next way of choosing a test case.
				String view = moveTestCaseCursorToId(command, engine, testCaseRunId);
				if(view != null) {
					return view;
				}
			}

			// Neither an index nor a navigation value means the popup was just opened, so the user
			// is taken back to where they last worked.
			if(command.getIndex() == null && StringUtils.isBlank(command.getNavigation())) {
				TestRun lastRun = engine.findLastTestRunBy(user);
				if(lastRun != null) {
					logger.info("Moving to last TestCaseRun for user " + user + ", last-run:" + lastRun.getDelegate());

					String view = moveTestCaseCursorToId(command, engine, lastRun.getDelegate().getId());
					if(view != null) {
						return view;
					}
				}
			}

			// skipNotRunningCheck is false here, so a suspended or closed test set ends in the
			// close-popup view with a message.
			String view = ensureTestSetIsRunningAndHasTestCase(request, engine, false);
			if(view == null) {
				return JSP;
			}

			return view;
		} catch(TestGenerationAlreadyRunningException alreadyGenerating) {
			// Rethrown unchanged so that handleTestGenerationExceptions turns it into a warning
			// and a popup-closing forward.
			throw alreadyGenerating;
		}
	}

	/**
	 * Turns a generation failure into a global warning and then closes the popup. If task_id
	 * parses as an integer, the forward returns to that test-set run's page; if it is missing or
	 * not numeric, Integer.valueOf throws NumberFormatException and the popup closes with an empty
	 * target URL.
	 */
	@SuppressWarnings("unused")
	@ExceptionHandler(value = {TestRunGenerationFailedExeption.class, TestGenerationAlreadyRunningException.class})
	public String handleTestGenerationExceptions(HttpServletRequest request, Exception ex) throws Exception {
		String task_id = request.getParameter("task_id");

		UserDto user = ControllerUtils.getCurrentUser(request);
		logger.warn("Exception in TestRun generation for user <" + user + "> on TestSetRun #" + task_id, ex);

		GlobalMessages gm = GlobalMessages.getInstance(request);
		if(ex instanceof TestGenerationAlreadyRunningException) {
			gm.warn(((TestGenerationAlreadyRunningException)ex).getMessage());
		}
		if(ex instanceof TestRunGenerationFailedExeption) {
			TestRunGenerationFailedExeption genFailed = (TestRunGenerationFailedExeption) ex;

			@SuppressWarnings("unchecked")
			Throwable accessRightsException = Iterables.find(Throwables.getCausalChain(genFailed), new Predicate<Throwable>() {
				@Override
				public boolean apply(Throwable input) {
					return (input instanceof AccessRightsException);
				}
			}, null);

			if(accessRightsException != null) {
				gm.warn("testrunner.tests.can.not.be.generated.no.persmission", ex.getMessage());
			} else {
				gm.warn("testrunner.tests.can.not.be.generated", ex.getMessage());
			}
		}

		String view;
		try {
			Integer testSetId = Integer.valueOf(task_id);
			// A TrackerItemDto holding only the id is enough here, because only its URL link is
			// used.
			view = closePopupAndGoBackToTestSetRun(new TrackerItemDto(testSetId));
		} catch(NumberFormatException ignored) {
			view = "forward:" + ControllerUtils.createClosePopupUrl("");
		}
		return view;
	}

	/**
	 * The predicate is false for a null run, so reRunIf changes nothing when the item cannot be
	 * cast.
	 */
	private void resumeIfSuspendedOrNew(UserDto user, Integer testCaseRunId, HttpServletRequest request)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		reRunIf(user, testCaseRunId, request, new Predicate<TestRun>() {
			@Override
			public boolean apply(TestRun tr) {
				return (tr != null && (tr.isSuspended() || tr.isNew()));
			}
		});
	}

    /**
     * Sets a test-case run back to IN_PROGRESS with its result cleared and saves it through the
     * manager, provided the item is found and the condition accepts it. A null condition means
     * unconditional, which forceReRun relies on.
     */
    private void reRunIf(UserDto user,
    		Integer testCaseRunId,
    		HttpServletRequest request,
    		Predicate<TestRun> condition)
    		throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        // A null id is a silent no-op, so callers may pass an unselected id straight through.
        if(testCaseRunId == null) {
        	return;
        }

    	TrackerItemDto testCaseRunItem = this.trackerItemManager.findById(user, testCaseRunId);
        // A null from findById, meaning the item was not found or is not visible to the user, also
        // ends the method without an update.
        if(testCaseRunItem != null) {
            if(testCaseRunItem instanceof ReadOnlyDto) {
            	// A ReadOnlyDto instance is replaced by its clone before the TestRun wrapper
            	// changes status on it and the clone is handed to update.
            	testCaseRunItem = testCaseRunItem.clone();
            }

            TestRun tr = TestRun.cast(testCaseRunItem, user, ctx);
            if(condition == null || condition.apply(tr)) {
                logger.info("Re-running (resuming) TestCaseRun was in status <" + tr.getTestRunStatus() + "> TestCaseRun:" + tr);
            	tr.setTestRunStatus(TestRunStatus.IN_PROGRESS);
            	tr.setTestRunResult(null);

                ActionData<EnumSet<ActionOptions>> actionData = new ActionData<EnumSet<ActionOptions>>(request);
                // This option set includes DONT_SEND_EMAIL, whereas the autoSave and
                // missing-parameter saves use NO_NOTIFICATION in that position.
                actionData.setData(EnumSet.of(ActionOptions.IGNORE_INVALID_TRANSITION,
                		                      ActionOptions.DONT_LOCK,
                                              ActionOptions.DONT_AGGREGATE,
                                              ActionOptions.DONT_DISTRIBUTE,
                                              ActionOptions.DONT_INDEX,
                                              ActionOptions.NO_REFERENCE_VALIDATION,
                                              ActionOptions.IGNORE_MISSING_HIDDEN_FIELD_VALUES,
                                              ActionOptions.DONT_SEND_EMAIL
                		));
                this.trackerItemManager.update(user, testCaseRunItem, actionData);
            }
        }
    }

    /**
     * Re-runs the given test-case run with no condition; a null run is ignored.
     */
    private void forceReRun(UserDto user, TestRun testCaseRun, HttpServletRequest request)
    		throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
    	if(testCaseRun != null) {
    		reRunIf(user, testCaseRun.getDelegate().getId(), request, null);
    	}
    }

	/**
	 * Returns the redirect produced by moveTestCaseCursorToIndex, or null when the engine cannot
	 * find the id (index -1), leaving the caller to try something else.
	 */
	private String moveTestCaseCursorToId(TestRunnerCommand command, TestRunnerEngine engine, Integer testCaseRunId)
			throws SequentialTestSetLocked,
				   IllegalArgumentException,
				   AccessRightsException,
				   ChangeVetoedException,
				   TimeoutException {
		int selectedIdx = engine.findTestCaseRunById(testCaseRunId);
		if(selectedIdx != -1) {
			return moveTestCaseCursorToIndex(command, engine, selectedIdx, false);
		}
		return null;
	}

	/**
	 * The id of the test case under the cursor is captured before moving, because the move changes
	 * the cursor. If the move fails, the engine advances to the next test case instead (moveToNext
	 * with true). Either way the previously held test-case lock is released afterwards.
	 */
	private String moveTestCaseCursorToIndex(TestRunnerCommand command, TestRunnerEngine engine, int parameterisedIdx, boolean forceRerun)
			throws SequentialTestSetLocked,
				   IllegalArgumentException,
				   AccessRightsException,
				   ChangeVetoedException,
				   TimeoutException {
		Integer lastLockedTestCaseId = getLastLockedTestCaseId(engine);
		boolean success = engine.moveTestCaseCursorToIndex(parameterisedIdx);
		if(success) {
			if(forceRerun) {
				TestRun testCaseRun = engine.getCurrentTestCaseRun();
				// Only reached on a successful move, so the run re-opened is the one now under the
				// cursor.
				forceReRun(engine.getUser(), testCaseRun, engine.getRequest());
			}
		} else {
			engine.moveToNext(true);
		}
		engine.setTestCaseLocked(lastLockedTestCaseId, false); // unlock old
		// A null request makes dropUnsavedUploadsAndStartNew take the user from the engine
		// instead.
		return redirectToSelectedTestCase(command, engine, null);
	}

	/**
	 * Bound from the request as "startCommand". runMode defaults to testRunner and allowOverlay
	 * defaults to true when the request does not set them.
	 */
	public static final class TestRunnerStartCommand {
		public static enum RunMode {
			/**
			 * Builds a link to the runner with task_id and tracker_id. For example, context path
			 * /cb, item 42 and tracker 7 give /cb/testset/testRunner.spr?task_id=42&tracker_id=7.
			 * The onClick opens it through launch_url, sized to the user's saved window dimensions
			 * if there are any, else '75%_80%'.
			 */
			testRunner {
				@Override
				public ActionItem getAction(UserDto user, TrackerItemDto testRunItem, String contextPath) {
					String url = contextPath + ACTION_URL + "?task_id=" + testRunItem.getId() + "&tracker_id=" + testRunItem.getTracker().getId();

					ActionItem action = new ActionItem();
					action.setUrl(url);
					UserSetting.KeptDimensions winPosition = UserSetting.TESTRUNNER_WINDOW_DIMENSIONS.getKeptDimensions(user);
					String launch_param = "'75%_80%'";
					if (winPosition != null) {
						// The saved dimensions are embedded by their string form inside a
						// JavaScript function that returns them.
						launch_param = "function() { return '"+winPosition+"'; }";
					}
					action.setOnClick("launch_url('" + url + "', " + launch_param + ");return false;");
					return action;
				}
			},

			/**
			 * Builds a plain link to RUN_IN_EXCEL_URL with the same two parameters and sets no
			 * onClick handler.
			 */
			runInExcel {
				@Override
				public ActionItem getAction(UserDto user, TrackerItemDto testRunItem, String contextPath) {
					String url = contextPath + RUN_IN_EXCEL_URL + "?task_id=" + testRunItem.getId() + "&tracker_id=" + testRunItem.getTracker().getId();

					ActionItem action = new ActionItem();
					action.setUrl(url);

					return action;
				}
			},
			;

			/**
			 * Each run mode supplies its own action; getRunAction dispatches on the mode bound
			 * into the start command.
			 */
			public abstract ActionItem getAction(UserDto user, TrackerItemDto testRunItem, String contextPath);
		}

		private RunMode runMode = RunMode.testRunner;
		public RunMode getRunMode() { return runMode; }
		public void setRunMode(RunMode runMode) { this.runMode = runMode; }

		private boolean allowOverlay = true;
		public boolean isAllowOverlay() { return allowOverlay; }
		public void setAllowOverlay(boolean allowOverlay) { this.allowOverlay = allowOverlay; }

		@Override
		public String toString() {
			// Used when the command is logged; lists every field reflectively in short-prefix
			// style.
			return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
		}
	}

	public static final String GET_TEST_RUNNER_ACTION_URL = "/ajax/testmanagement/getTestRunnerAction.spr";

	/**
	 * Builds the run action of the Test-Runner for a TestRun and sends it as JSON. The URL starts with the context-path.
	 */
	@RequestMapping(value = GET_TEST_RUNNER_ACTION_URL)
	public View getTestRunnerAction(@ModelAttribute("startCommand") TestRunnerStartCommand startCommand,
			@ModelAttribute("command") TestRunnerCommand command,
			BindingResult bindingResult,
			Model model,
			HttpServletRequest request) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);

		Integer testRunId = command.getTask_id();
		TrackerItemDto item = trackerItemManager.findById(user, testRunId);
		// findById returning null is treated as missing permission, whether the item is absent or
		// hidden.
		if(item == null) {
			throw new AccessRightsException("No permission to view TestRun with id:" + testRunId);
		}

		TestRun testSetRun = TestRun.cast(item, user, ctx);
		ActionItem action = getRunAction(startCommand, request, user, testSetRun);

		boolean allowOverlay = startCommand.isAllowOverlay();

		String contextPath = request.getContextPath();
		// The action built for the chosen mode may be replaced here by one that opens the
		// inactive-test-case warning page first.
		action = showWarningOverlayForTestRunWithInactiveTestCases(action, testSetRun, item, contextPath, startCommand.getRunMode(), allowOverlay);

		// Serialised as JSON together with the item and the context path by TestRunController.
		return TestRunController.sendActionItemAsJson(item, contextPath, action);
	}

	/**
	 * Leaves the action untouched once the run has finished generation or has no inactive test
	 * cases. Otherwise it is redirected to WARN_TESTRUNS_NOT_ACCEPTED_URL, carrying task_id,
	 * tracker_id and runMode. It then opens either as an overlay 400 high or, when overlays are
	 * not allowed, as a '75%_80%' popup.
	 */
	private ActionItem showWarningOverlayForTestRunWithInactiveTestCases(ActionItem action,
			TestRun run,
			TrackerItemDto item,
			String contextPath,
			TestRunnerStartCommand.RunMode runMode,
			boolean allowOverlay) {
		if(run.isFinishedGeneration()) {
			return action;
		}

		if(run.getNoOfInactiveTestCases() > 0) {
			String url = contextPath + "/testmanagement/testRunnerWarnNonAccepted.spr"
			+ "?task_id=" +  item.getId()
			+ "&tracker_id=" + item.getTracker().getId()
			;

			// The run mode travels along so that testRunnerStart, after the warning, builds the
			// same kind of action the user first asked for.
			url += "&runMode=" + runMode;

			action.setUrl(url);
			// The original onClick is cleared, so the launcher of the chosen mode no longer runs
			// and only the warning target is opened.
			action.setOnClick(null);
			if(allowOverlay) {
				action.convertToOverlay("{ height: 400 }");
			} else {
				action.setOnClick("launch_url('" + url + "', '75%_80%');return false;");
			}
		}
		return action;
	}

	/**
	 * The same path that showWarningOverlayForTestRunWithInactiveTestCases writes out literally.
	 */
	public static final String WARN_TESTRUNS_NOT_ACCEPTED_URL = "/testmanagement/testRunnerWarnNonAccepted.spr";

	private static final String RUNNER_WARN_JSP = "/testmanagement/testRunnerStart.jsp";

	@RequestMapping(value = WARN_TESTRUNS_NOT_ACCEPTED_URL)
	public String testRunnerStart(@ModelAttribute("startCommand") TestRunnerStartCommand startCommand,
			@ModelAttribute("command") TestRunnerCommand command,
			BindingResult bindingResult,
			Model model,
			HttpServletRequest request) throws Exception {
		// Generation is not allowed here, so the warning page never creates test runs.
		TestRunnerEngine engine = populateReferenceData(command, request, model, false);
		// The _cancelled parameter, sent by the cancel button, returns to the test-set run without
		// building an action.
		if(request.getParameter("_cancelled") != null) {
			return closePopupAndGoBackToTestSetRun(engine);
		}

		UserDto user = ControllerUtils.getCurrentUser(request);
		TestRun testSetRun = engine.getTestSetRun();
		ActionItem action = getRunAction(startCommand, request, user, testSetRun);
		// The warning JSP receives the real run action under executeAction, so the user can
		// continue to the runner or the Excel export from there.
		model.addAttribute("executeAction", action);

		return RUNNER_WARN_JSP;
	}

	private ActionItem getRunAction(TestRunnerStartCommand startCommand,
			HttpServletRequest request,
			UserDto user,
			TestRun testSetRun) {
		TrackerItemDto item = testSetRun.getDelegate();
		return startCommand.getRunMode().getAction(user, item, request.getContextPath());
	}

	/**
	 * Clears the run's only-accepted flag on the test-set run and saves it with an empty option
	 * set. Any failure is logged and shown as a global error instead of being thrown, and the
	 * handler writes no view of its own.
	 */
	@RequestMapping(value = "/testmanagement/forceRunningNonAcceptedTestCases.spr", method = RequestMethod.POST)
	public void forceRunningNonAcceptedTestCases(@ModelAttribute("startCommand") TestRunnerStartCommand startCommand,
			@ModelAttribute("command") TestRunnerCommand command,
			BindingResult bindingResult,
			Model model,
			HttpServletRequest request,
			HttpServletResponse response)
					throws Exception {
		TestRunnerEngine engine = populateReferenceData(command, request, model, false);
		UserDto user = ControllerUtils.getCurrentUser(request);
		TestRun testSetRun = engine.getTestSetRun();
		try {
			testSetRun.setOnlyRunAcceptedTestCases(false);
            ActionData<EnumSet<ActionOptions>> actionData = new ActionData<EnumSet<ActionOptions>>(request);
            actionData.setData(EnumSet.noneOf(ActionOptions.class));
            trackerItemManager.update(user, testSetRun.getDelegate(), actionData);
		} catch(Throwable th) {
			logger.warn("Failed to change Run-Only-Accepted flag for " + user + " on " + testSetRun.getDelegate(), th);
			GlobalMessages.getInstance(request).error("testrunner.failed.to.change.run.non.accepted", th);
		}
	}

	/**
	 * Returns null when the runner may go on with the engine's current test case, or the
	 * close-popup view after queuing a message. The checks run in this order: locked by another
	 * user, not runnable (unless skipped), auto-completion of a finished set, and finally the case
	 * where no test case is selected.
	 */
	private String ensureTestSetIsRunningAndHasTestCase(HttpServletRequest request, TestRunnerEngine engine, boolean skipNotRunningCheck) throws Exception {
		GlobalMessages globalMessages = GlobalMessages.getInstance(request);
		UserDto user = ControllerUtils.getCurrentUser(request);

		// Built once up front and returned by every exit that closes the popup.
		String closePopup = closePopupAndGoBackToTestSetRun(engine);

		TestRun testSetRun = engine.getTestSetRun();
		if(trackerItemManager.isLockedByAnotherUser(user, testSetRun.getDelegate().getId())) {
			globalMessages.warn("testrunner.test.run.is.locked.by.somebody.else");
			return closePopup;
		}
		// run passes true here, so a POST skips this runnable check and its suspended or closed
		// messages; showTestRunner passes false.
		if(!skipNotRunningCheck && (testRunManager.isTestSetRunnable(testSetRun, user) != IsTestSetRunnableResult.YES)) {
			if(testRunManager.isTestSetSuspended(testSetRun)) {
				globalMessages.warn("testrunner.test.set.suspended");
			} else {
				globalMessages.info("testrunner.test.set.closed");
			}
			return closePopup;
		}

		// When every test case is already complete, the manager completes the set and the popup
		// closes with the "closed" message.
		boolean goesToComplete = testRunManager.completeTestRunIfAllTestCasesAreComplete(user, testSetRun);
		if(goesToComplete) {
			globalMessages.info("testrunner.test.set.closed");
			return closePopup;
		}

		if(engine.getCurrentTestCase() == null) {
			List<TrackerItemDto> runnable = engine.getTestCasesWaitingForRun();
			if(runnable.isEmpty()) {
				globalMessages.warn("testrunner.no.test.case.is.runnable");
			} else {
				List<TestRunConcurrencyManager.TestCaseLock> locks = engine.getTestSetRun().getLocks();
				// Starts from every waiting test case and removes each one held by a lock not
				// owned by this user in this request. What remains can be run here.
				Map<Integer, TrackerItemDto> notLockedByElse = PersistenceUtils.createLookupMap(runnable);
				for(TestRunConcurrencyManager.TestCaseLock lock : locks) {
					if(!lock.isLockedBy(user, request)) {
						notLockedByElse.remove(lock.getTestCaseId());
					}
				}
				// For example, three waiting test cases with two locked by other users leave one
				// entry, so the engine moves to it and null lets the page render.
				if(!notLockedByElse.isEmpty()) {
					engine.moveToNext(true);
					return null;
				}

				// All waiting test cases are locked by others; the message gets the number of
				// locks, and status is propagated with completion always allowed before the popup
				// closes.
				globalMessages.info("testrunner.no.more.test.case.but.locked.by.else", locks.size());

				testRunManager.propagateTestRunStatusAndResult(user,
								                               testSetRun.getDelegate(),
								                               new PropagationRules()
								                                          .setAllowCompletePredicate(Predicates.alwaysTrue()));
			}
			return closePopup;
		}

		return null;
	}

	private String closePopupAndGoBackToTestSetRun(TestRunnerEngine engine) {
		TestRun testSetRun = engine.getTestSetRun();
		return closePopupAndGoBackToTestSetRun(testSetRun.getDelegate());
	}

	/**
	 * A forward to the close-popup URL whose target is the item's own URL link.
	 */
	private String closePopupAndGoBackToTestSetRun(TrackerItemDto item) {
		String testSetUrl = item.getUrlLink();
		return "forward:" + ControllerUtils.createClosePopupUrl(testSetUrl);
	}

	/**
	 * Sequential test sets ignore navigation entirely and only re-redirect. Otherwise the value is
	 * first, prev, next, last or a 1-based position. For example, "3" moves to index 2. A value
	 * that does not parse is logged at debug level, and the cursor stays where it is.
	 */
	private String navigate(TestRunnerEngine engine, TestRunnerCommand command, HttpServletRequest request) throws AccessRightsException, SequentialTestSetLocked {
		if(engine.getTestSetRun().isSequential()) {
			if(logger.isDebugEnabled()) {
				logger.debug("Not moving cursor, because the Test-Set-run is sequential!");
			}
		} else {
			// The onlyPending flag restricts the four relative moves to pending test cases.
			boolean onlyPending = command.onlyPending;
			String navigation = command.getNavigation();
			if("first".equals(navigation)) {
				engine.moveToFirst(onlyPending);
			} else if("prev".equals(navigation)) {
				engine.moveToPrev(onlyPending);
			} else if("next".equals(navigation)) {
				engine.moveToNext(onlyPending);
			} else if("last".equals(navigation)) {
				engine.moveToLast(onlyPending);
			} else {
				try {
					int jumpTo = Integer.parseInt(navigation);
					engine.moveToIndex(jumpTo - 1, true /* allow change */, 0);
				} catch(Throwable th) {
					logger.debug("Failed to jump to <" + navigation + ">, engine:" + engine, th);
				}
			}
		}
		return redirectToSelectedTestCase(command, engine, request);
	}

	/**
	 * One ReentrantLock per test-run id, created on first use by the loader and shared by all
	 * requests this controller instance handles. An entry expires five minutes after its last
	 * access, and its removal is logged.
	 */
	private LoadingCache<Integer, Lock> concurrentUpdates = CacheBuilder.newBuilder().expireAfterAccess(5, TimeUnit.MINUTES).removalListener(new RemovalListener<Integer, Lock>() {
		@Override
		public void onRemoval(RemovalNotification<Integer, Lock> removing) {
			logger.info("Removing lock of " + removing.getKey());
		}
	}).build(new CacheLoader<Integer, Lock>() {
		@Override
		public Lock load(Integer key) throws Exception {
			return new ReentrantLock();
		}
	});

	/**
	 * Because this is false, a failing critical step never forces later step results to FAILED in
	 * createStepsResults. The value is also put into the model for the page.
	 */
	private static final boolean MARK_ALL_STEPS_FAILED_IF_CRITICAL_STEP_FAILS = false;

	/**
	 * Thrown by avoidConcurrentTestRunUpdates when the per-run lock cannot be obtained in time;
	 * autoSave turns it into a false JSON reply and run into a warning.
	 */
	public static class FailedToAcquireLock extends CodebeamerException {
		public FailedToAcquireLock(String msg) {
			super(msg);
		}
	}

	/**
	 * Returns the locked lock for the test-run id, or null when the id is null; callers check for
	 * null before unlocking and must unlock in a finally. It waits up to waitTime seconds, which
	 * is 30 from autoSave and 1000 from run. An interrupt counts as failure.
	 */
	public Lock avoidConcurrentTestRunUpdates(Integer editedTestRunId, int waitTime) throws FailedToAcquireLock {
		if(editedTestRunId == null) {
			return null;
		}

		logger.info("Acquiring lock for TestCase #" + editedTestRunId);
		// getUnchecked creates the lock through the loader if the id has none cached, or has
		// expired.
		Lock lock = concurrentUpdates.getUnchecked(editedTestRunId);
		boolean success = false;
		try {
			success = lock.tryLock(waitTime, TimeUnit.SECONDS);
		} catch(InterruptedException ex) {
			success = false;
			logger.warn(ex);
		}
		if(!success) {
			String msg = "Save is already in progress for TestRun #" + editedTestRunId;
			logger.warn(msg);
			throw new FailedToAcquireLock(msg);
		}
		return lock;
	}

	public static final String RUN_IN_EXCEL_URL = "/testrunner/runInExcel.spr";

	@Autowired
	private TempStorageService tempStorageService;

	/**
	 * Background save that answers with a JSON true or false. It returns false without writing
	 * when task_id or editedTestRunId is missing, the run is not found, the lock is not free
	 * within 30 seconds, or the run is already resolved or closed. It also returns false when the
	 * DAO classifies the failure as an update of a non-head revision. Any other failure is wrapped
	 * and rethrown.
	 */
	@RequestMapping(value = "/testset/testRunnerAutoSave.spr", method = RequestMethod.POST)
	public View autoSave(@ModelAttribute("command") TestRunnerCommand command,
			BindingResult bindingResult,
			Model model,
			HttpServletRequest request)
					throws Exception {
		try {
			logger.info("Auto-saving TestRun result:" + command);
			if(command.getTask_id() == null || command.getEditedTestRunId() == null) {
				logger.warn("Can not auto-save because missing editedTestRunId parameter. command:" + command);
				return JsonView.FALSE;
			}

			UserDto user = ControllerUtils.getCurrentUser(request);

			TrackerItemDto testRunItem = trackerItemManager.findById(user, command.getEditedTestRunId());
			if(testRunItem == null) {
				logger.warn("Skipping auto-save because TestCaseRun is not found:" + command.getEditedTestRunId());
				return JsonView.FALSE;
			}

			// prevent concurrent update on the server side
			Lock lock = avoidConcurrentTestRunUpdates(command.getEditedTestRunId(), 30);
			try {
				TestRun testRun = TestRun.cast(testRunItem, user, ctx);
				if(testRun == null || testRun.getDelegate() == null || testRun.getDelegate().isResolvedOrClosed()) {
					logger.warn("Rejecting auto-save on already closed TestRun:" + testRun);
					return JsonView.FALSE;
				}

				TestCase currentTestCase = testRun.buildTestCaseForRun();
				final TestResultParams testResultParams = prepareTestResults(command, request, currentTestCase);
				SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
				// The step results and other fields from the form are written into the wrapped run
				// in memory; nothing is persisted until the transaction below.
				testResultParams.writeToTestRun(testRun, resolver, true);

				String changeComment = command.getEndRunComment();
				String uploadConversationId = command.getUploadConversationId();

				UploadStorage.UploadConversation uploads = uploadStorage.getConversation(user, uploadConversationId, null);
				// The file names are captured before the save, so only files already in the
				// conversation at that point are removed from it afterwards.
				Set<String> uploadFiles = (uploads != null ? uploads.getFileNames() : null);
				final ActionData actionData = TestRunManager.createActionData(testRunItem, user, changeComment, uploadConversationId, uploadStorage, this.trackerItemDao);

		        actionData.setData(EnumSet.of(ActionOptions.IGNORE_INVALID_TRANSITION,
		        		                      ActionOptions.DONT_LOCK,
		        		                      ActionOptions.DONT_AGGREGATE,
		        		                      ActionOptions.DONT_DISTRIBUTE,
		        		                      ActionOptions.DONT_INDEX,
		        		                      ActionOptions.NO_NOTIFICATION,
		        		                      ActionOptions.NO_REFERENCE_VALIDATION,
		        		                      ActionOptions.IGNORE_MISSING_HIDDEN_FIELD_VALUES
                		));
		        transactionSupport.doInTransaction(new TransactionCallback<Void>() {
					@Override
					public Void doInTransaction(TransactionStatus transaction) throws Exception {
				        // The manager update is used only when the action data carries uploads;
				        // otherwise the item goes straight to the DAO and the child-run cache is
				        // cleared.
				        boolean useManager = false;

				        TrackerItemDto tr = testRun.getDelegate();
				        // Modifier and modification time are set by hand because the DAO path
				        // bypasses the manager.
				        tr.setModifier(user);
				        tr.setModifiedAt(new Date());

				        if(!CollectionUtils.isEmpty(actionData.getUploads())) {
				        	useManager = true;
				        }

				        if(useManager) {
				        	trackerItemManager.update(user, tr, actionData);
				        } else {
				        	trackerItemDao.update(tr);
				        	ChildTestRunsCache.clearCacheIfNecessary(tr, true);
				        }
						return null;
					}
				});

				// Runs after the transaction has returned, leaving files uploaded in the meantime
				// in the conversation.
				if(!CollectionUtils.isEmpty(uploadFiles)) {
					logger.info("Removing already attached files from conversation:" + uploadFiles + ", conversation:" + uploadConversationId);
					uploadStorage.removeFiles(user, uploadConversationId, uploadFiles);
				}

				return JsonView.TRUE;
			} finally {
				if(lock != null) {
					lock.unlock();
				}
			}
		} catch(FailedToAcquireLock ignored) {
			// ignored, return with false
			return JsonView.FALSE;
		} catch(Throwable th) {
			logger.warn("Failed to save TestRun's result", th);
			// Errors the DAO classifies as an update of a non-head revision return false; every
			// other failure is wrapped and rethrown.
			if(!TrackerItemDaoImpl.isAttemptToUpdateNonHeadRevision(th)) {
				throw new CodebeamerRuntimeException(th);
			} else {
				return JsonView.FALSE;
			}
		}
	}

	/**
	 * The test-case id at the engine's cursor, or null when there is no cursor; callers capture it
	 * before moving and unlock it afterwards.
	 */
	private Integer getLastLockedTestCaseId(TestRunnerEngine engine) {
		return (engine.getCursor() != null ? engine.getCursor().getTestCaseId() : null);
	}

	// this method is getting unbelievable complex and unclear, TOO MUCH DIFFERENT FEATURES !!!
	@RequestMapping(value = ACTION_URL, method = RequestMethod.POST)
	public String run(@ModelAttribute("command") TestRunnerCommand command,
			BindingResult bindingResult,
			Model model,
			HttpServletRequest request)
					throws Exception {
		// The POST handler takes the first matching branch in order: missing parameter values,
		// navigation (including the nextTextCase button), skipping all parameters, the test-set
		// state check, and a missing current test case. Only then does it save the current test
		// case and either pause, end or advance. The per-run lock is taken first and released
		// last, and the old test-case lock is released in the inner finally.
		logger.info("Saving run:" + command);
		GlobalMessages globalMessages = GlobalMessages.getInstance(request);

		Lock lock = null;
		try {
			// Waits up to 1000 seconds; if that fails the user gets a warning and the redirect
			// uses the command's own index because no engine exists yet.
			lock = avoidConcurrentTestRunUpdates(command.getEditedTestRunId(), 1000);
		} catch(FailedToAcquireLock ex) {
			logger.warn(ex);
			globalMessages.warn("testrunner.failed.to.save", ex.getMessage());
			return redirectToSelectedTestCase(command, null, request);
		}

		try {
			// Built without selecting a first test case and without generation, so the engine
			// stays on the position the form was showing.
			final TestRunnerEngine engine = createTestRunnerEngine(command, request, model, false, false);

			Integer lastLockedTestCaseId = getLastLockedTestCaseId(engine);

			try {
				if(!StringUtils.isBlank(command.getMissingParameterValues())) {
					return saveMissingParameterValues(request, command, engine);
				}

				// The nextTextCase submit button is turned into ordinary "next" navigation.
				if(request.getParameter("nextTextCase") != null) {
					command.setNavigation("next");
				}
				if(StringUtils.isNotEmpty(command.getNavigation())) {
					return navigate(engine, command, request);
				}
				if(request.getParameter("skipParameters") != null) {
					return skipAllParameters(engine, command, request);
				}

				{
					// skipNotRunningCheck is true, so saving is not stopped by the runnable check,
					// only by another user's lock, auto-completion or a missing test case.
					String view = ensureTestSetIsRunningAndHasTestCase(request, engine, true);
					if(view != null) {
						return view;
					}
				}

				if(engine.getCurrentTestCase() == null) {
					globalMessages.warn("testrunner.can.not.save.test.not.found.moved.to.next");
					engine.moveToNext(true);
					return redirectToSelectedTestCase(command, engine, request);
				}

				try {
					// copy this command's edited stuff to server
					handleSkipParameters(command, request, engine);

					TestCase currentTestCase = engine.getCurrentTestCase();
					final TestResultParams testResultParams = prepareTestResults(command, request, currentTestCase);
					// A normal save completes the test case; the lines below undo this for pause
					// and end.
					testResultParams.setStatus(TestRunStatus.COMPLETED);

					// When pausing or ending the set, status, result and default result are all
					// cleared, so the saved test case keeps no result of its own.
					if(command.isPauseRun() || command.getEndRunStatus() != null) {
						testResultParams.setStatus(null);
						testResultParams.setResult(null);
						testResultParams.setDefaultResult(null);
						engine.setDefaultResult(null);
					}

					// save test-case-run
					engine.saveTestCaseRun(testResultParams, command.getEditedTestRunId());

					if(command.isPauseRun()) {
						return pauseRun(engine.getTestSetRun(), command, bindingResult, model, request);
					}

					if(command.getEndRunStatus() != null) {
						return endTestSetRun(engine.getTestSetRun(), command, bindingResult, model, request);
					}

					// Advances only after a normal save, with true passed as in the other
					// moveToNext calls.
					engine.moveToNext(true); // next case

					return redirectToSelectedTestCase(command, engine, request);
				} catch(Exception ex) {
					logger.info("Failed to save result", ex);
					globalMessages.error("testrunner.failed.to.save", GlobalMessages.getMessage(ex, false));
					// A failed save is shown as an error and the page is rebuilt through the GET
					// handler with the same command.
					return showTestRunner(command, bindingResult, model, request);
				}
			} catch(ChangeVetoedException changeVetoed) {
				logger.warn("Exception when saving TestRun " + command, changeVetoed);
				globalMessages.warn("testrunner.failed.to.save.changevetoed.exception", changeVetoed.getMessage());
				return redirectToSelectedTestCase(command, engine, request);
			} catch(Throwable th) {
				logger.warn("Unexpected exception when saving TestRun", th);
				globalMessages.warn("testrunner.failed.to.save", th.getMessage());
				return redirectToSelectedTestCase(command, engine, request);
			} finally {
				// Runs on every path, including the early returns, so the test case that was under
				// the cursor before this request is always unlocked.
				engine.setTestCaseLocked(lastLockedTestCaseId, false); // unlock old
			}
		} finally {
			if(lock != null) {
				lock.unlock();
			}
		}
	}

	/**
	 * Merges parameter values that the user supplied for a parameterised test case into the
	 * current run and saves them. The request value is URL-decoded JSON mapping names to values,
	 * and entries with a blank name or value are dropped. Errors are shown as a warning, and the
	 * redirect always disables the missing-parameter prompt.
	 */
	private String saveMissingParameterValues(HttpServletRequest request, TestRunnerCommand command, TestRunnerEngine engine) {
		final ObjectMapper mapper = new ObjectMapper();
		try {
			String missingParametersJson = URLCoder.decode(command.getMissingParameterValues());
			logger.info("Saving missing parameter values:" + missingParametersJson + " to " + engine.getCurrentTestCaseRun());
			Map<String, String> missingParametersMap =
				mapper.readValue(missingParametersJson, new TypeReference<Map<String, String>>(){});

			Iterables.removeIf(missingParametersMap.entrySet(), new Predicate<Map.Entry<String, String>>() {
				@Override
				public boolean apply(Map.Entry<String, String> entry) {
					boolean empty = StringUtils.isBlank(entry.getKey()) || StringUtils.isBlank(entry.getValue());
					return empty;
				}
			});

			if(!CollectionUtils.isEmpty(missingParametersMap)) {
				TestRun testRun = engine.getCurrentTestCaseRun();
				Map<String, String> existingParametersMap = testRun.parseUsedParameters();
				Map<String, String> parametersMap = new LinkedHashMap<String, String>();
				parametersMap.putAll(existingParametersMap);
				// New values win on equal names while earlier names keep their order; for example,
				// existing {a=1, b=2} merged with {b=3, c=4} gives {a=1, b=3, c=4}.
				parametersMap.putAll(missingParametersMap);
				testRun.storeUsedParameters(parametersMap);

				ActionData<EnumSet<ActionOptions>> actionData = new ActionData<EnumSet<ActionOptions>>(request);
				actionData.setData(EnumSet.of(ActionOptions.IGNORE_INVALID_TRANSITION,
                        ActionOptions.DONT_LOCK,
                        ActionOptions.DONT_AGGREGATE,
                        ActionOptions.DONT_DISTRIBUTE,
                        ActionOptions.DONT_INDEX,
                        ActionOptions.NO_NOTIFICATION,
                        ActionOptions.NO_REFERENCE_VALIDATION,
                        ActionOptions.IGNORE_MISSING_HIDDEN_FIELD_VALUES));

				UserDto user = ControllerUtils.getCurrentUser(request);
				// The run is reloaded, and cloned if read-only; only the description is copied
				// onto it from the edited run before the update.
				TrackerItemDto testRunItem = trackerItemManager.findById(user, testRun.getDelegate().getId());
				if(testRunItem instanceof ReadOnlyTrackerItemDto) {
					testRunItem = testRunItem.clone();
				}
				testRunItem.setDescription(testRun.getDelegate().getDescription());
				trackerItemManager.update(user, testRunItem, actionData);

				TestCase testCase = engine.getCurrentTestCase();
				// The in-memory test case is given the new values too, so the redirected page
				// shows them without another load.
				testCase.replaceParameters(missingParametersMap);
			}
		} catch(Exception e) {
			logger.warn(e);
			GlobalMessages.getInstance(request).warn(e.getMessage());
		}

		// askMissingParams=false is appended, so the page does not ask for the same values again
		// right away.
		return redirectToSelectedTestCase(command, engine, request) + "&askMissingParams=false";
	}

	/**
	 * Collects the form into TestResultParams. An explicit result is set only when the test case
	 * has no steps; for example, with no steps and default result PASSED the result is PASSED,
	 * while with steps it stays null and is left to the steps. When parameters are being skipped,
	 * the result is cleared and calculation from steps is switched off.
	 */
	private TestResultParams prepareTestResults(TestRunnerCommand command, HttpServletRequest request, TestCase currentTestCase) {
		SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
		List<TestStepWithResult> stepsResults = createStepsResults(currentTestCase, command, request, resolver);
		TestRunResult defaultResult = command.getDefaultResult();
		TestRunResult testRunResult = (stepsResults.isEmpty() ? defaultResult : null);
		TestResultParams testResultParams =
			new TestResultParams()
			.setResult(testRunResult)
			.setDefaultResult(defaultResult)
			.setStepsResults(stepsResults)
			.setUploadConversationId(command.getUploadConversationId())
			.setRequest(request)
			.setTimeSpent(command.getTimeSpent())
			.setReportedBugIds(command.getReportedBugIds())
			.setConclusion(command.getConclusion());

		boolean skipParam = command.isSkippingParameters();
		if(skipParam) {
			// tests with skipped parameters should not set the result automatically from the step values
			testResultParams
			.setResult(null)
			.setAllowCalculateResultFromSteps(false);
		}

		return testResultParams;
	}

	/**
	 * Only adds an info message, whose argument is the left count of the engine's parameter
	 * progress plus one; for example, a left value of 2 gives 3.
	 */
	private void handleSkipParameters(TestRunnerCommand command, HttpServletRequest request, TestRunnerEngine engine) {
		boolean skipParam = command.isSkippingParameters();
		if(skipParam) {
			Pair<Integer, Integer> paramCount = engine.getTestParametersProgressCount();
			GlobalMessages.getInstance(request).info("testrunner.parameters.skipped.info", paramCount.getLeft() + 1);
		}
	}

	/**
	 * The engine marks the remaining parameter sets with the end-run result and status from the
	 * form, and then "next" navigation follows; for a sequential set navigate does not move the
	 * cursor.
	 */
	private String skipAllParameters(TestRunnerEngine engine, TestRunnerCommand command, HttpServletRequest request) throws Exception {
		TestRunResult result = command.getEndRunResult();
		TestRunStatus endRunStatus = command.getEndRunStatus();

		engine.skipRemainingParameters(request, result, endRunStatus);

		command.setNavigation("next");
		return navigate(engine, command, request);
	}

	/**
	 * Reached after the test case was saved without status. A non-blank end-run comment is
	 * attached to the test-set run as a content-less attachment whose description is the comment
	 * in format "W", with null permissions. The popup then closes back to the test-set run.
	 */
	private String pauseRun(TestRun testSetRun, TestRunnerCommand command, BindingResult bindingResult, Model model, HttpServletRequest request) throws Exception {
		logger.info("Pausing Test-Set-Run:" + command);
		GlobalMessages.getInstance(request).info("testrunner.test.paused.message");

		String comment = command.getEndRunComment();
		if(!StringUtils.isBlank(comment)) {
			UserDto user = ControllerUtils.getCurrentUser(request);
			if(logger.isDebugEnabled()) {
				logger.debug("Saving comment:<" + comment + ">");
			}

			TrackerItemDto item = testSetRun.getDelegate();

			ArtifactDto attachment = new ArtifactDto();
			attachment.setDescription(comment);
			attachment.setDescriptionFormat("W");

			List<ArtifactPlusContent> attachments = Arrays.asList(new ArtifactPlusContent(attachment, null));
	        List<AccessPermissionDto> permissions = null;
			trackerItemManager.addAttachments(user, item.getId(), attachments, permissions, new ActionData<EnumSet<ActionOptions>>(request));
		}

		return closePopupAndGoBackToTestSetRun(testSetRun.getDelegate());
	}

	/**
	 * The manager ends the set with the status, result and comment from the form; the view is then
	 * chosen by the showTestRunner checks.
	 */
	private String endTestSetRun(TestRun testSetRun, TestRunnerCommand command, BindingResult bindingResult, Model model, HttpServletRequest request) throws Exception {
		logger.info("Finishing Test-Set-Run:" + command);
		UserDto user = ControllerUtils.getCurrentUser(request);
		testRunManager.endTestSetRun(user, testSetRun, command.getEndRunStatus(), command.getEndRunResult(), command.getEndRunComment());

		return showTestRunner(command, bindingResult, model, request);
	}

	/**
	 * Asks the manager for a function that fills a new bug from the current test-case run with the
	 * result fixed to FAILED. It hands that function, the test case's issue and the upload
	 * conversation to TestRunnerAddBugController, which returns the overlay URL.
	 */
	private String createReportBugOverlayUrl(TestRunnerEngine engine,
			List<TestStepWithResult> stepsResults,
			HttpServletRequest request,
			TestRunnerCommand testRunnerCommand)
					throws IOException, ParseException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Locale locale = ControllerUtils.getLocale(request);

		TestCase testCase = engine.getCurrentTestCase();
		TestRunResult result = TestRunResult.FAILED;

		String uploadConversationId = testRunnerCommand.getUploadConversationId();
		TestRun testCaseRun = engine.getCurrentTestCaseRun();
		TestRun testSetRun = engine.getTestSetRun();

		Function<TrackerItemDto, TrackerItemDto> generatedIssueChanges =
			testRunManager.prepareBugReportIssueForTestCaseRun(user,
					                                           testCase,
					                                           testCaseRun,
					                                           testSetRun,
					                                           result,
					                                           stepsResults,
					                                           locale,
					                                           request,
					                                           new DoNotRewriteJustAttachedFiles(uploadConversationId, request)
					                                           );

		TestRunnerAddBugData addBugData =
			new TestRunnerAddBugData(testCase.getIssue(),
					                 uploadConversationId,
					                 user);
		addBugData.setPrepareBugFunction(generatedIssueChanges);
		return TestRunnerAddBugController.invokeMe(request, addBugData);
	}

	/**
	 * Builds the engine without selecting or generating, turns the submitted step results into
	 * step objects without saving them, and answers with JSON holding addBugOverlayUrl.
	 */
	@RequestMapping(value = "/ajax/testRunnerReportBug.spr", method = RequestMethod.POST)
	public View reportBug(@ModelAttribute("command") TestRunnerCommand command,
			BindingResult bindingResult,
			HttpServletRequest request)
					throws AccessRightsException,
						   IllegalArgumentException,
						   ChangeVetoedException,
						   TimeoutException,
						   IOException,
						   ParseException,
						   SequentialTestSetLocked,
						   CodebeamerRuntimeException,
						   TestRunGenerationFailedExeption {
		SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
		TestRunnerEngine engine = createTestRunnerEngine(command, request, null, false, false);
		TestCase currentTestCase = engine.getCurrentTestCase();
		List<TestStepWithResult> stepsResults = createStepsResults(currentTestCase, command, request, resolver);
		String addBugOverlayUrl = createReportBugOverlayUrl(engine, stepsResults, request, command);
		return new JsonView().setJsonObject("addBugOverlayUrl", addBugOverlayUrl);
	}

	/**
	 * Redirects to ACTION_URL with task_id and a 1-based index. With a current test case the index
	 * is the engine's 0-based index plus one plus the tracker id, so engine index 4 gives index=5.
	 * Otherwise the command's index is copied unchanged. The upload conversation is always dropped
	 * on the way.
	 */
	private String redirectToSelectedTestCase(TestRunnerCommand command, TestRunnerEngine engine, HttpServletRequest request) {
		String testCaseUrl = "redirect:" + ACTION_URL + "?task_id=" + command.getTask_id();
		dropUnsavedUploadsAndStartNew(command, engine, request);
		if(engine != null && engine.getCurrentTestCase() != null) {
			// return to the next test-case
			TrackerItemDto item = engine.getCurrentTestCase().getIssue();
			testCaseUrl += "&index=" + (engine.getIndex() + 1);
			testCaseUrl += "&tracker_id=" + item.getTracker().getId();
		} else {
			testCaseUrl += "&index=" + command.getIndex();
		}
		return testCaseUrl;
	}

	/**
	 * Removes the command's upload conversation and gives the command a new id, so files uploaded
	 * but not saved do not carry over to the next page. The user comes from the request when there
	 * is one, otherwise from the engine.
	 */
	private void dropUnsavedUploadsAndStartNew(TestRunnerCommand command, TestRunnerEngine engine, HttpServletRequest request) {
		if(command == null) {
			return;
		}

		UserDto user = null;
		if(request != null) {
			user = ControllerUtils.getCurrentUser(request);
		} else if(engine != null) {
			user = engine.getUser();
		}
		uploadStorage.removeConversation(user, command.getUploadConversationId());
		command.setUploadConversationId(UploadStorage.newConversationId());
	}

	/**
	 * Builds one step object per test-case step, taking the result and actual result at the same
	 * position from the form arrays. Positions beyond an array's length get null; for example,
	 * three steps with two submitted results leave the third result null. Actual results are
	 * trimmed, and blanks become null.
	 */
	private List<TestStepWithResult> createStepsResults(TestCase currentTestCase,
			TestRunnerCommand command,
			HttpServletRequest request,
			SimpleMessageResolver resolver) {
		List<TestStepWithResult> results = TestStepWithResult.createStepsFromTestCase(currentTestCase);
		String failedBecauseCriticalStep = resolver.getMessage("testrunner.actual.result.for.steps.failing.because.critical.step");

		boolean aCriticalStepFailed = false;
        TestRunResult resultOverride = null;

        int i = 0;
		for(TestStepWithResult result : results) {
			TestRunResult stepResult = null;
			// A non-null override replaces every later step's result; it is set only when
			// MARK_ALL_STEPS_FAILED_IF_CRITICAL_STEP_FAILS is true.
			if(resultOverride != null) {
				stepResult = resultOverride;
			} else {
				if(command.getStepResult().length > i) {
					stepResult = command.getStepResult()[i];
				}
			}
			result.setResult(stepResult);

			String actualResult = null;
			if(command.getActualResults().length > i) {
				actualResult = StringUtils.trimToNull(command.getActualResults()[i]);
			}
			if(actualResult == null) {
				if(aCriticalStepFailed) {
					// A step with no actual result of its own gets the localised critical-step
					// message, but only after aCriticalStepFailed has been set.
					actualResult = failedBecauseCriticalStep;
				}
			}
			result.setActualResult(actualResult);

			// check for a critical step failing
			boolean failed = (stepResult != null && stepResult.hasMeaning(TestRunResult.PASSED));
			if(result.isCritical() && failed) {
				if(MARK_ALL_STEPS_FAILED_IF_CRITICAL_STEP_FAILS) {
					resultOverride = TestRunResult.FAILED;
				}
			}

			i++;
		}

		return results;
	}

	/**
	 * Builds the engine with a first test case selected and discards pending uploads. When a test
	 * case is current, it starts editing it and puts the layout decorator, a flat attachment list
	 * and the edited run into the model. The command is filled from the edited run, or its run id
	 * and conclusion are cleared when there is none.
	 */
	protected TestRunnerEngine populateReferenceData(TestRunnerCommand command,
			HttpServletRequest request,
			Model model,
			boolean allowGenerateTestRuns)
					throws AccessRightsException,
						   SequentialTestSetLocked,
						   TestRunGenerationFailedExeption {
		final TestRunnerEngine engine = createTestRunnerEngine(command, request, model, true, allowGenerateTestRuns);
		dropUnsavedUploadsAndStartNew(command, engine, request);

		if(engine.getCurrentTestCase() != null) {
			TestCase currentTestCase = engine.getCurrentTestCase();
			logger.info("Engine is using TestCase:" + currentTestCase);

			// Called before the model is filled, so the page is built for the test case the engine
			// is now editing.
			engine.startEditingOfCurrentTestCase();

			TrackerSimpleLayoutDecorator testCaseDecorator = new TrackerSimpleLayoutDecorator(request);
			testCaseDecorator.initForTrackerItem(engine.getCurrentTestCase().getIssue());
			model.addAttribute("testCaseDecorator", testCaseDecorator);
			List<TrackerItemAttachmentGroup> attachmentsAndComments = testCaseDecorator.getAttachments();
			List<TrackerItemAttachmentRevision> attachments = new ArrayList<TrackerItemAttachmentRevision>();
			// The attachments of all groups are joined into one list, so the page gets them
			// without the group structure.
			for(TrackerItemAttachmentGroup gr : attachmentsAndComments) {
				List<TrackerItemAttachmentRevision> attach = gr.getAttachments();
				attachments.addAll(attach);
			}
			model.addAttribute("attachments", attachments);

			TestRun editedTestRun = engine.getCurrentTestCaseRun();
			logger.info("Engine is editing TestCaseRun:" + editedTestRun);
			if(editedTestRun == null) {
				// Clearing the id makes a later POST save a new result instead of addressing a run
				// from another test case.
				command.setEditedTestRunId(null);
				command.setConclusion(null);
			} else {
				command.readFromTestCase(editedTestRun, request);
			}
			model.addAttribute("editedTestRun", editedTestRun);
		}

		model.addAttribute("MARK_ALL_STEPS_FAILED_IF_CRITICAL_STEP_FAILS", MARK_ALL_STEPS_FAILED_IF_CRITICAL_STEP_FAILS);
		return engine;
	}

	/**
	 * Creates an engine for the test-set run in task_id, lets setupEngine replace it, and
	 * optionally generates missing test runs. The cursor comes from editedTestRunId when given
	 * (the engine's lookup may give -1), else from the 1-based index minus one, else 0; for
	 * example, index=3 gives 2. With selectFirstIfNeeded, moveToIndex is also called with change
	 * allowed.
	 */
	protected final TestRunnerEngine createTestRunnerEngine(TestRunnerCommand command,
			HttpServletRequest request,
			Model model,
			boolean selectFirstIfNeeded,
			boolean allowGenerateTestRuns)
					throws AccessRightsException,
					       SequentialTestSetLocked,
					       CodebeamerRuntimeException,
					       TestGenerationAlreadyRunningException,
					       TestRunGenerationFailedExeption {
		TestRunnerEngine engine = new TestRunnerEngine(command.getTask_id(), ctx, request);
		// Whatever setupEngine returns is the engine used from here on, including in the model.
		engine = setupEngine(engine);

		if(allowGenerateTestRuns) {
			TestRun testSetRun = engine.getTestSetRun();
			// Generation is skipped once the run reports it finished, so repeated opens do not
			// regenerate.
			if(!testSetRun.isFinishedGeneration()) {
				engine.generateTestRunsIfNecessary();
			}
		}

		Integer testCaseRunId = command.getEditedTestRunId();
		int idx = 0;
		if(testCaseRunId != null) {
			idx = engine.findTestCaseRunById(testCaseRunId);
			logger.info("Positioning TestRunnerEngine to TestCaseRun:#" + testCaseRunId + " at index " + idx);
		} else if(command.getIndex() != null) {
			idx = command.getIndex() - 1;
			logger.info("Positioning TestRunnerEngine to index #" + idx);
		}
		engine.moveTestCaseCursorToIndex(idx);

		if(selectFirstIfNeeded) {
			boolean success = engine.moveToIndex(idx, true /* change allowed */, 1);
			logger.info("Tried to move to index, success:" + success + ", testCase:" + engine.getCurrentTestCase());
		}

		if(model != null) {
			// Exposed as "engine" for the JSP; reportBug and the Excel export pass a null model
			// and skip this.
			model.addAttribute("engine", engine);
		}
		return engine;
	}

	/**
	 * Extension point for subclasses: the default returns the same engine unchanged.
	 */
	protected TestRunnerEngine setupEngine(TestRunnerEngine engine) {
		// no-op, override me
		return engine;
	}

	// ----------------------------- select parameter ------------------------------

	@RequestMapping(value = "/testset/testRunner/selectParameter.spr", method = RequestMethod.GET)
	public String selectParameter(@ModelAttribute("command") TestRunnerCommand command,
			BindingResult bindingResult,
			HttpServletRequest request,
			Model model,
			String selectedParametersHash) throws Exception {
		// With a hash the handler only redirects to the runner, whose GET handler looks up the
		// sibling run with those parameters. Without one it renders the picker with used, unused,
		// skipped and the union of unused and skipped parameter sets.
		TestRunnerEngine engine = createTestRunnerEngine(command, request, model, true ,false);

		if(!StringUtils.isBlank(selectedParametersHash)) {
			return redirectToSelectedTestCase(command, engine, request) + "&selectedParametersHash=" + selectedParametersHash;
		}

		TestParametersByUsage params = engine.getTestParametersByUsage();

		TestParameters<?> usedParameters = params.getUsed();
		model.addAttribute("usedParameters", usedParameters);

		TestParameters<?> unusedParameters = params.getUnused();
		model.addAttribute("unusedParameters", unusedParameters);

		TestParameters<?> skippedParameters = engine.getTestSetRun().getSkippedParameters(usedParameters);
		model.addAttribute("skippedParameters", skippedParameters);

		// A new set is built from the unused parameters and then gets the skipped ones added, so
		// the picker can offer both together.
		TestParameters unusedOrSkipped = new TestParameters(unusedParameters);
		unusedOrSkipped.addAll(skippedParameters);
		model.addAttribute("unusedOrSkipped", unusedOrSkipped);

		return "/testmanagement/parameters/selectParameter.jsp";
	}

	// ----------------------------- select test-case ------------------------------

	@RequestMapping(value = "/testset/testRunner/selectTest.spr", method = RequestMethod.GET)
	public String selectTestCaseRun(@ModelAttribute("command") TestRunnerCommand command,
			BindingResult bindingResult,
			HttpServletRequest request,
			Model model)
					throws Exception {
		// Lists the leaf test-case runs of the set that are not COMPLETED for the picker page; the
		// copy into a new list keeps removeIf away from the run's own collection.
		TestRunnerEngine engine = createTestRunnerEngine(command, request, model, true, false);

		TestRun testSetRun = engine.getTestSetRun();
		List<TestRun> testCaseRunsToRun = new ArrayList<TestRun>(testSetRun.getLeafChildTestRuns());
		Iterables.removeIf(testCaseRunsToRun, new Predicate<TestRun>() {
			@Override
			public boolean apply(TestRun input) {
				// remove the completed runs
				TestRunStatus status = input.getTestRunStatus();
				return status == TestRunStatus.COMPLETED;
			}
		});
		model.addAttribute("testCaseRunsToRun", testCaseRunsToRun);

		return "/testmanagement/selectTestCaseRunByName.jsp";
	}

	/**
	 * Exports the whole set to Excel for offline running. The callback is invoked directly with a
	 * null transaction status rather than through transactionSupport. On success the file goes to
	 * temp storage and its URL is shown and set for auto-download, and an exception becomes an
	 * error message. The response always redirects to the test-set run page.
	 */
	@RequestMapping(value = RUN_IN_EXCEL_URL, method = RequestMethod.GET)
	public String runInExcel(@ModelAttribute("command") final TestRunnerCommand command,
			BindingResult bindingResult,
			Model model,
			HttpServletRequest request,
			HttpServletResponse response)
					throws Exception {
        final UserDto user = ControllerUtils.getCurrentUser(request);
		GlobalMessages gm = GlobalMessages.getInstance(request);
		final boolean USE_TRANSACTION = false;

		TransactionCallback<String> generate = new TransactionCallback<String>() {
			// Shared between the two helpers: generateWorkbook sets it from the run name, and
			// saveExcelForDownload reads it for the file name, so generation must come first.
			private String testName = "";

			@Override
			public String doInTransaction(TransactionStatus transaction) throws Exception {
				Workbook wb = generateWorkbook();
				if(wb == null) {
					return null;
				}

				return saveExcelForDownload(wb);
			}

			private String saveExcelForDownload(Workbook workbook) throws Exception {
				/* It may be nice to ask the user for the output format here */
				String extension = "xlsx";
				// The temp file's name ends in "xlsx" as passed; the user-visible name is set
				// separately through setFileName.
				File exportResult = File.createTempFile("cbxls", extension);
				FileOutputStream out = new FileOutputStream(exportResult);

				POIExcelUtils.saveWorkbook(out, workbook);

				if(StringUtils.isBlank(testName)) {
					// Falls back to "testRun" when no name was set, which happens if the run's
					// name is blank; the file is then "testRun.xlsx".
					testName = "testRun";
				}
				String fileName = testName + "." + extension;

				String tempStorageId = tempStorageService.storeData(new TempStorageService.StoreData(exportResult, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
						.setFileName(fileName));

				// The returned URL starts with the context path, so it can be used as is for the
				// message and the auto-download.
				return request.getContextPath() + TempStorageController.getUrl(tempStorageId);
			}

			private Workbook generateWorkbook() throws Exception {
		        TestRunnerEngine engine = createTestRunnerEngine(command, request, null, true, false);
		        // The default result is cleared so that generated runs carry no result.
		        engine.setDefaultResult(null);

		        // An empty map means nothing could be generated; the user is warned and no
		        // workbook is produced.
		        LinkedHashMap<TestRun, TestCase> exportTestCaseRuns = engine.generateAllTestRuns(request, Boolean.TRUE);
		        if(exportTestCaseRuns.isEmpty()) {
		        	gm.warn("issue.runInExcel.empty.not.generated");
		        	return null;
		        }

		        // Reloaded after generation so the runnable check and the update see the latest
		        // state of the run.
		        TestRun topTestRun = engine.getTestSetRun().reload();
		        if(testRunManager.isTestSetRunnable(topTestRun, user) != IsTestSetRunnableResult.YES) {
		        	return null;
		        }

		        // The set is marked SUSPENDED and saved both before and after the export.
		        topTestRun.setTestRunStatus(TestRunStatus.SUSPENDED);
		        ActionData<EnumSet<ActionOptions>> actionData = new ActionData<EnumSet<ActionOptions>>(request);
		        actionData.setData(EnumSet.of(ActionOptions.IGNORE_MISSING_HIDDEN_FIELD_VALUES));
		        // The flag is also put on the request as an attribute, since the request is
		        // sometimes read from the action data.
		        actionData.getRequest().setAttribute("ignoreMissingFieldValues", Boolean.TRUE); // sometimes the request is used from actionData
		        trackerItemManager.update(user, topTestRun.getDelegate(), actionData);
				testName = topTestRun.getDelegate().getName();

				TestRunExcelExporter exporter = new TestRunExcelExporter();
				Workbook wb = exporter.exportToExcel(user, exportTestCaseRuns, request, topTestRun);
        		topTestRun.setTestRunStatus(TestRunStatus.SUSPENDED);
        		trackerItemManager.update(user, topTestRun.getDelegate(), actionData);

	     		return wb;
			}
		};

		String downloadUrl = null;
		try {
			// Called directly with a null status, so no transaction is started by this controller
			// for the export.
			downloadUrl = generate.doInTransaction(null);
		} catch(Exception ex) {
			logger.info("Unexpected error.", ex);
			GlobalMessages.getInstance(request).error("testrunner.failed.unexpected", GlobalMessages.getMessage(ex, false));
		}

		// Only the id is set, which is enough to build the redirect link back to the test-set run.
		TrackerItemDto testRunItem = new TrackerItemDto();
		testRunItem.setId(command.getTask_id());

		if(downloadUrl != null) {
			gm.info("issue.runInExcel.download.message", downloadUrl);
			gm.setAutoDownloadURL(downloadUrl);
		}

		// The redirect happens whether or not the export succeeded; messages and the download URL
		// reach the next page through GlobalMessages.
		return "redirect:" + testRunItem.getUrlLink();
	}

}
