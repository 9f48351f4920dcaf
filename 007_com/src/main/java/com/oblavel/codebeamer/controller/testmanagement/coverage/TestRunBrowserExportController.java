/*
 * Exports test run browser coverage for a test set or test run tracker. GET shows the base class's
 * export form. POST checks the tracker the same way the browser controller does. It then computes
 * coverage straight from the calculator, without the browser's cache. The result goes to the base
 * class export, together with the export kind, tracker id and the OR and colour flags from the
 * form. The overrides give the base class its Excel and Word file names and a link back to the
 * browser page.
 */
package com.oblavel.codebeamer.controller.testmanagement.coverage;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TestCoverageCalculator;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.testmanagement.coverage.AbstractTestCoverage;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Controller to export the Test Run Browser coverage of a test set or test run tracker
 */
@Controller
public class TestRunBrowserExportController extends AbstractCoverageExportController {

	@Autowired
	private TestCoverageCalculator testCoverageCalculator;

	@Autowired
	private TrackerManager trackerManager;

	@RequestMapping(value = "/trackers/coverage/exportTestRunBrowser.spr", method = RequestMethod.GET)
	public String showTrackerCoverageForm(final HttpServletRequest request, @ModelAttribute("command") final TrackerCoverageForm form, final Model model) {
		return showExportCoverageForm(request, form, model);
	}

	@RequestMapping(value = "/trackers/coverage/exportTestRunBrowser.spr", method = RequestMethod.POST)
	public String exportTrackerCoverage(final HttpServletRequest request, final HttpServletResponse response, @ModelAttribute("command") final TrackerCoverageForm form,
			final Model model) throws Exception {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		// A tracker the user cannot load gives AccessRightsException, and a type other than test
		// set or test run gives IllegalArgumentException, just as in the browser controller.
		final TrackerDto tracker = trackerManager.findById(user, form.getTracker_id());
		if (tracker == null) {
			throw new AccessRightsException();
		}
		if (!tracker.isA(TrackerTypeDto.TESTSET, TrackerTypeDto.TESTRUN)) {
			throw new IllegalArgumentException("Test run browser is available only for test set and test run trackers <" + tracker + ">");
		}

		// This runs on every export, because this controller has no cache lookup.
		final AbstractTestCoverage coverage = testCoverageCalculator.getTestCoverageForTestRunTracker(form, user);

		return exportCoverage(request, response, form, coverage, model, form.getExportKind(), form.getTracker_id(), form.isCombineWithOr(), form.isShowColors());
	}

	@Override
	protected String getDefaultExcelFileName(final IdentifiableDto subject) {
		final TrackerDto tracker = (TrackerDto) subject;
		// The subject is cast to TrackerDto. For a test set named "Smoke" the name is
		// "Test-Set-Result-for-Smoke.xlsx"; for any other tracker it is
		// "Test-Run-Browser-for-Smoke.xlsx".
		return tracker.isA(TrackerTypeDto.TESTSET) ? String.format("Test-Set-Result-for-%s%s", tracker.getName(), ".xlsx") : String.format("Test-Run-Browser-for-%s%s", tracker.getName(), ".xlsx");
	}

	@Override
	protected String getDefaultWordFileName(final IdentifiableDto subject) {
		final TrackerDto tracker = (TrackerDto) subject;
		// The same naming as for Excel, with a ".docx" extension.
		return tracker.isA(TrackerTypeDto.TESTSET) ? String.format("Test-Set-Result-for-%s%s", tracker.getName(), ".docx") : String.format("Test-Run-Browser-for-%s%s", tracker.getName(), ".docx");
	}

	@Override
	protected String getCoverageUrl(final IdentifiableDto subject, final HttpServletRequest request) {
		// The export request's query string is copied unchanged, so the link reopens the browser
		// with the same parameters.
		final String queryString = request.getQueryString();
		return "/trackers/coverage/testRunBrowser.spr?" + queryString;
	}
}
