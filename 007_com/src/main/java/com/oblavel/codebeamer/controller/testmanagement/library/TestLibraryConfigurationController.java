/*
 * Serves a page for choosing which trackers act as test case or test set libraries for the current
 * project. The GET handler shows the candidate trackers of the requested kind in a tree, with the
 * already configured ones marked. The POST handler applies the submitted choices against the
 * project's default test set and test run trackers. Both handlers go through TestLibrarySupport
 * and TrackerManager, and both return the same JSP.
 */
package com.oblavel.codebeamer.controller.testmanagement.library;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.TestLibrarySupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TestLibraryConfigurationController {

	private static final String FORM_JSP = "/testmanagement/configureTestLibraries.jsp";

	@Autowired
	private TestLibrarySupport support;

	@Autowired
	private TrackerManager trackerManager;

	@RequestMapping(value = "/cmdb/configureTestLibraries.spr", method = RequestMethod.GET)
	public String showForm(HttpServletRequest request, final Model model, @RequestParam(value = "type", required = true) final String type)
			throws AccessRightsException {

		// The warning is queued on every page display, before the type is checked.
		GlobalMessages.getInstance(request).info("testManagement.configureTestLibraries.popup.warning");

		final TrackerTypeDto trackerType;

		if (type.equals("testCase")) {
			trackerType = TrackerTypeDto.TESTCASE;
		} else if (type.equals("testSet")) {
			trackerType = TrackerTypeDto.TESTSET;
		} else {
			throw new IllegalArgumentException("Type argument must have a value of 'testCase' or 'testSet'");
		}

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = ControllerUtils.getCurrentProject(request);

		final TrackerDto testSetTracker = trackerManager.findDefaultTrackerOfType(user, project.getId(), TrackerTypeDto.TESTSET);
		List<TrackerDto> possibleLibraries = support.findPossibleLibraries(user);
		final List<TrackerDto> configuredLibraries = support.findConfiguredLibraries(user, testSetTracker);

		// filter for trackerType
		possibleLibraries = new ArrayList<TrackerDto>(Collections2.filter(possibleLibraries, new Predicate<TrackerDto>() {
			@Override
			public boolean apply(@Nullable TrackerDto trackerDto) {
				return trackerDto != null && trackerDto.getProject() != null && trackerDto.getType()!=null && trackerDto.getType().equals(trackerType);
			}
		}));

		// The tree receives both lists so it can show every allowed candidate and mark the ones
		// already configured.
		model.addAttribute("nodes", support.convertToTree(possibleLibraries, configuredLibraries, request));
		model.addAttribute("type", type);
		return FORM_JSP;
	}

	@RequestMapping(value = "/cmdb/configureTestLibraries.spr", method = RequestMethod.POST)
	public String submitForm(HttpServletRequest request,
			@RequestParam(value = "selected_tracker_ids", required = true) Collection<Integer> selectedIds,
			@RequestParam(value = "deselected_tracker_ids", required = true) Collection<Integer> deselectedIds)
			throws AccessRightsException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = ControllerUtils.getCurrentProject(request);

		final TrackerDto testSetTracker = trackerManager.findDefaultTrackerOfType(user, project.getId(), TrackerTypeDto.TESTSET);
		final TrackerDto testRunTracker = trackerManager.findDefaultTrackerOfType(user, project.getId(), TrackerTypeDto.TESTRUN);

		final List<TrackerDto> selectedLibraryTrackers = trackerManager.findById(user, selectedIds);
		support.configureClientTrackers(user, testSetTracker, testRunTracker, selectedLibraryTrackers, TestLibrarySupport.TestLibraryConfiguration.ENABLE);

		final List<TrackerDto> deselectedLibraryTrackers = trackerManager.findById(user, deselectedIds);
		support.configureClientTrackers(user, testSetTracker, testRunTracker, deselectedLibraryTrackers, TestLibrarySupport.TestLibraryConfiguration.DISABLE);

		// The view is returned with no model attributes, so the JSP is rendered without the
		// "nodes" and "type" that showForm sets.
		return FORM_JSP;
	}

}
