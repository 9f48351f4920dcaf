/*
 * Serves the test parameters overview page for one test set: it loads the requested item as the
 * current user, and only when that item is a test set does it build a TestSet and a parameters
 * overview model. The model goes onto the request, and the same JSP view is returned in every
 * case.
 */
package com.oblavel.codebeamer.controller.testmanagement;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.testmanagement.TestSet;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Controller for /testmanagement/parameters/testParametersOverview.jsp
 */
@Controller
@Component
public class TestParametersOverviewController {

	@Autowired
	private TrackerItemManager trackerItemManager;

	/**
	 * Passed on to TestSet and the overview model, which autowire their own managers from it.
	 */
	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Show the given test set's parameters in /testmanagement/parameters/testParametersOverview.jsp
	 * 
	 * @param request
	 * @param testSetId
	 * @return the view to render
	 */
	@RequestMapping(value = "/testmanagement/showTestParametersOverview.spr", method = RequestMethod.GET)
	public String showTestParametersOverview(HttpServletRequest request, Integer testSetId, Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The item may come back null, for example when no item has this id.
		TrackerItemDto item = trackerItemManager.findById(user, testSetId);
		// For a null item or any tracker other than a test set, no model attribute is set, and the
		// JSP renders without it.
		if (item != null && TrackerTypeDto.TESTSET.isInstance(item.getTracker())) {
			TestSet testSet = new TestSet(item, user, applicationContext);
			request.setAttribute("testParametersOverviewModel", new TestParametersOverviewModel(testSet, user,
					applicationContext));
		}
		// This view is returned even when the model was skipped.
		return "/testmanagement/parameters/testParametersOverview.jsp";
	}
}
