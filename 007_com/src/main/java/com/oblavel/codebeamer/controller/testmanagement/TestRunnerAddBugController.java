package com.oblavel.codebeamer.controller.testmanagement;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.PlannerSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.bugs.controller.AddUpdateTaskCommand;
import com.oblavel.codebeamer.servlet.bugs.controller.BaseAddUpdateTaskController;
import com.oblavel.codebeamer.utils.MultiValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.validation.Valid;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class TestRunnerAddBugController extends BaseAddUpdateTaskController<AddUpdateTaskCommand> {

	private static final Logger logger = Logger.getLogger(TestRunnerAddBugController.class);

	protected final static String ACTION_URL = "/testmanagement/testRunnerAddBug.spr";

	protected final static String SELECT_TRACKER_URL = "/testmanagement/selectTrackerForAddBug.spr";

	protected final static String BUG_TEMPLATE_ID = "bugTemplateId";

	private static BaseAddUpdateTaskController.ForwardUrls FORWARD_URLS = new BaseAddUpdateTaskController.ForwardUrls() {
		{
			submitNewUrl = null;
			cancelUrl = null;
			editJSPPage = "/testmanagement/testRunnerAddBug.jsp";
		}
	};

	/**
	 * Counter for the ids of the bug templates stored in the session.
	 */
	private static volatile int idgen = (int)(System.currentTimeMillis() % 10000);

	@Autowired
	private PlannerSupport support;

	/**
	 * @param addBugData the data which will be passed to the new bug form.
	 */
	static public String invokeMe(HttpServletRequest request, TestRunnerAddBugData addBugData) throws IOException {
		// The id keys the bug data in the HTTP session; it travels in the URL as the bug template
		// id and is read back from the session by later requests.
		String id = TestRunnerAddBugController.class.getSimpleName() + "_" + idgen++;

		HttpSession session = request.getSession();
		session.setAttribute(id, addBugData);

		ReportBugCommand reportBugCommand = new ReportBugCommand();
		reportBugCommand.setBugTemplateId(id);
		reportBugCommand.setTestCaseId(addBugData.getTestCase().getId());
		// The URL points to the tracker selection page first; the bug form itself is opened after
		// a tracker is chosen.
		String url = reportBugCommand.createAddBugUrl(request.getContextPath() + SELECT_TRACKER_URL, true);

		return url;
	}

	/**
	 * @return a map containing the project as key and the list of trackers inside the project.
	 */
	private Map<ProjectDto, List<TrackerDto>> findTrackersWhereTestRunBugCanbeAdded(UserDto user) {
		List<TrackerTypeDto> trackerTypes = Arrays.asList(TrackerTypeDto.BUG);

		Map<ProjectDto, List<TrackerDto>> trackersByProject =
				support.findAllProjectTrackersWhereItemsCanbeAdded(user, trackerTypes);
		return trackersByProject;
	}

	/**
	 * Collects the trackers and opens the select tracker page.
	 */
	@RequestMapping(value = SELECT_TRACKER_URL, method = RequestMethod.GET)
	public String selectTrackerForAddingBug(ReportBugCommand reportBugCommand, BindingResult bindingResult, Model model, HttpServletRequest request, HttpServletResponse response) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Map<ProjectDto, List<TrackerDto>> trackersWhereBugsReported = findTrackersWhereTestRunBugCanbeAdded(user);

		HttpSession session = request.getSession();
		// The session attribute is missing when the session expired or the template id is unknown;
		// the user is then shown a retry message.
		TestRunnerAddBugData addBugData = (TestRunnerAddBugData)session.getAttribute(reportBugCommand.getBugTemplateId());
		if (addBugData == null) {
			GlobalMessages.getInstance(request).warn("session.expired.retry");
			model.addAttribute("message", "session.expired.retry");
			return "/menu/showMessageInOverlay.jsp";
		}
		ProjectDto defaultProject = addBugData.getTestCase().getProject();

		// The tracker id from the request is saved before loading the user settings, because the
		// next call replaces it with the last tracker the user selected.
		Integer defaultTrackerId = reportBugCommand.getTracker_id();	// we are loading the defaultTrackerId

		reportBugCommand.loadSelectedTrackerFromUserSettings(user);

		// default is the last selected tracker, if valid.
		TrackerDto selectedTracker = selectTracker(trackersWhereBugsReported, defaultProject,
													// first try the user's selection
													reportBugCommand.getTracker_id(),
													// the default tracker as a last resort. It can happen that it does not exist anymore.
													// It does not exist, if the user does not have READ permission or if it is not existing anymore
													defaultTrackerId);


		// Projects are copied into a list and sorted because the map's key order is not used for
		// display.
		List<ProjectDto> projects = new ArrayList<ProjectDto>(trackersWhereBugsReported.keySet());
		Collections.sort(projects);

		model.addAttribute("projects", projects);
		model.addAttribute("trackersByProject", trackersWhereBugsReported);

		// When no tracker can be chosen, no project or tracker is preselected on the page.
		if (selectedTracker != null) {
			model.addAttribute("selectedProjectId", selectedTracker.getProject().getId());
			model.addAttribute("selectedTrackerId", selectedTracker.getId());
		}

		String submitUrl = reportBugCommand.createAddBugUrl(request.getContextPath() + SELECT_TRACKER_URL, false);
		model.addAttribute("submitUrl", submitUrl);

		model.addAttribute("command", reportBugCommand);
		return "/testmanagement/testRunnerSelectBugTracker.jsp";
	}

	/**
	 * Selects a tracker which should be used at the creation of the new bug.  The first element of the trackerIds,
	 * which is also in the trackersWhereBugsReported map is selected. If no tracker exist in the trackerIds, the default project's
	 * first tracker in the list is selected, which can be null if the map has not tracker for the defaultProject.
	 *
	 * @param	trackersWhereBugsReported		map with trackers
	 * @param	defaultProject					reference to the default project to use if the trackerIds does not contain any valid tracker id
	 * @param	trackerIds						list of the tracker ids
	 */
	private TrackerDto selectTracker(Map<ProjectDto, List<TrackerDto>> trackersWhereBugsReported, ProjectDto defaultProject, Integer... trackerIds) {
		// An empty or null map gives null right away, so the default project lookup below is never
		// attempted on it.
		if (CollectionUtils.isEmpty(trackersWhereBugsReported)) {
			return null;
		}

		try {
			for (Integer trackerId : trackerIds) {
				TrackerDto tracker = findTrackerByIdInMap(trackerId, trackersWhereBugsReported);
				if (tracker != null) {
					return tracker;
				}
			}

			// If the default project has no entry in the map, get returns null and the following
			// call throws; that case is caught below and gives null.
			return trackersWhereBugsReported.get(defaultProject).get(0);

		} catch (Throwable th) {
			// can happen if the tracker is not available
			logger.warn(th);
		}

		return null;
	}

	/**
	 * Searches the given tracker in the trackersByProject.
	 *
	 * @param	trackerId					the id of the tracker.
	 * @param	trackersWhereBugsReported	the map containing the projects with their trackers.
	 */
	private TrackerDto findTrackerByIdInMap(Integer trackerId,
			Map<ProjectDto, List<TrackerDto>> trackersWhereBugsReported) {
		// A null id matches nothing, so callers can pass unset tracker ids without checking them.
		if (trackerId == null) {
			return null;
		}

		// Every project's trackers are searched, so a tracker is found even when it is outside the
		// default project.
		for (Map.Entry<ProjectDto, List<TrackerDto>> entry: trackersWhereBugsReported.entrySet()) {
			for (TrackerDto tracker : entry.getValue()) {
				if (tracker.getId().equals(trackerId)) {
					return tracker;
				}
			}
		}
		return null;
	}

	/**
	 * Receives the selected tracker and opens the new bug form.
	 * @see #selectTrackerForAddingBug(ReportBugCommand, BindingResult, Model, HttpServletRequest, HttpServletResponse)
	 */
	@RequestMapping(value = SELECT_TRACKER_URL, method = RequestMethod.POST)
	public String onSelectedTrackerForAddingBug(ReportBugCommand reportBugCommand, BindingResult bindingResult, Model model, HttpServletRequest request, HttpServletResponse response) {
		// Without a chosen tracker the selection page is shown again instead of opening the bug
		// form.
		if (reportBugCommand.getTracker_id() == null) {
			// go back,
			return selectTrackerForAddingBug(reportBugCommand, bindingResult, model, request, response);
		} else {
			// save the selected tracker.
			reportBugCommand.saveSelectedTrackerToUserSettings(ControllerUtils.getCurrentUser(request));
		}

		// The chosen tracker is saved to the user settings before the redirect, so the next
		// selection page preselects it.
		return "redirect:" + reportBugCommand.createAddBugUrl(ACTION_URL, true);
	}

	@RequestMapping(value = ACTION_URL, method = RequestMethod.GET)
	public String showEditView(@ModelAttribute("addUpdateTaskForm") AddUpdateTaskCommand command, BindingResult bindingResult, Model model, HttpServletRequest request, HttpServletResponse response,
			ReportBugCommand reportBugCommand) {

		TestRunnerAddBugData bugTemplateData = populatemodel(reportBugCommand, model, request);

		// Missing template data means the session lost the attribute; the user is shown a retry
		// message instead of an empty form.
		if (bugTemplateData == null) {
			// the already entered information is destroyed.
			GlobalMessages.getInstance(request).warn("session.expired.retry");
			model.addAttribute("message", "session.expired.retry");
			return "/menu/showMessageInOverlay.jsp";
		}

		// The template runs on the new item before initFromTrackerItem, so the form fields are
		// filled from the prepared item.
		command.setTrackerItem(bugTemplateData.applyBugTemplate(command.getTrackerItem()));

		// The cloned upload conversation is only used when one exists, so the form keeps its own
		// otherwise.
		if (bugTemplateData.uploadConversationId != null) {
			command.setUploadConversationId(bugTemplateData.uploadConversationId);
		}

		command.initFromTrackerItem();

		return super.populateRequest(command, request, FORWARD_URLS);
	}

	/**
	 * Initializes the model
	 *
	 * @return the related data model.
	 */
	private TestRunnerAddBugData populatemodel(ReportBugCommand reportBugCommand, Model model,	HttpServletRequest request) {
		model.addAttribute("action", ACTION_URL);

		TestRunnerAddBugData bugTemplateData = null;

		if (reportBugCommand != null) {
			bugTemplateData = reportBugCommand.getPreparedBugTemplate(request);

			if (bugTemplateData != null) {
				model.addAttribute("testCase", bugTemplateData.testCase);
			}
		}

		return bugTemplateData;
	}

	/**
	 * Does nothing, just defines a default method.
	 */
	@Override
	protected String getForwardAfterSuccessfullSubmit(AddUpdateTaskCommand command, HttpServletRequest request, HttpServletResponse response, ForwardUrls forwardUrls, TrackerItemDto trackerItem,
			Model model, boolean clearModel) {
		// Returning null makes postRequest give a null view on success, which saveRelatedBug
		// treats as the signal to close the overlay.
		return null;
	}

	@RequestMapping(value = ACTION_URL, method = RequestMethod.POST)
	public String saveRelatedBug(@ModelAttribute("addUpdateTaskForm") @Valid AddUpdateTaskCommand command, BindingResult bindingResult, Model model, HttpServletRequest request,
			HttpServletResponse response) {
		MultiValue<String, TrackerItemDto> viewAndIssue = postRequest(command, bindingResult, request, response, model, FORWARD_URLS, true);

		String view = viewAndIssue.getLeft();
		TrackerItemDto issueAdded = viewAndIssue.getRight();

		// A null view means the bug was saved, so the overlay is closed and the new issue is sent
		// back to the page.
		if (view == null) {
			view = FORWARD_URLS.editJSPPage;
			model.addAttribute("closeOverlay", "true");
			// the view is closed, but send back the added issue
			model.addAttribute("issueAdded", issueAdded);
		} else {
			// new bug with new ids, the original ReportBugCommand become invalid
			populatemodel(/*reportBugCommand=*/null, model, request);
		}

		return view;
	}

	/**
	 * Saves the bug.
	 */
	@Override
	protected void createIssue(UserDto user, TrackerItemDto trackerItem, ActionData actionData, AddUpdateTaskCommand form) throws AccessRightsException, ChangeVetoedException, TimeoutException {
		// Reference validation is skipped for bugs created from the test runner before the usual
		// creation runs.
		setSkipReferenceValidation(actionData);
		super.createIssue(user, trackerItem, actionData, form);
	}
}
