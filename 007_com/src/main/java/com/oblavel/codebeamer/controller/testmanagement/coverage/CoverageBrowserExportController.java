/*
 * Shows the export forms for tracker coverage and release coverage on GET, and produces the export
 * on POST. The POST handlers compute fresh coverage with the calculator and pass it to the
 * inherited exportCoverage. With it they pass the form's export kind, a subject id, the
 * combine-with-OR flag and the show-colors flag. getCoverageUrl is the override the base class
 * uses to link an export back to the matching coverage browser page, and it reuses the current
 * request's query string.
 */
package com.oblavel.codebeamer.controller.testmanagement.coverage;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TestCoverageCalculator;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverage;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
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

@Controller
public class CoverageBrowserExportController extends AbstractCoverageExportController {

	@Autowired
	private TestCoverageCalculator testCoverageCalculator;

	/**
	 * Both GET mappings delegate to the inherited showExportCoverageForm and differ only in the
	 * form type Spring binds from the request, tracker or release.
	 */
	@RequestMapping(value = "/trackers/coverage/exportTrackerCoverage.spr", method = RequestMethod.GET)
	public String showTrackerCoverageForm(final HttpServletRequest request,
										  @ModelAttribute("command") final TrackerCoverageForm form,
										  final Model model) {
		return showExportCoverageForm(request, form, model);
	}

	@RequestMapping(value = "/trackers/coverage/exportReleaseCoverage.spr", method = RequestMethod.GET)
	public String showReleaseCoverageForm(final HttpServletRequest request,
										  @ModelAttribute("command") final ReleaseCoverageForm form,
										  final Model model) {
		return showExportCoverageForm(request, form, model);
	}

	@RequestMapping(value = "/trackers/coverage/exportTrackerCoverage.spr", method = RequestMethod.POST)
	public String exportTrackerCoverage(final HttpServletRequest request,
										final HttpServletResponse response,
										@ModelAttribute("command") final TrackerCoverageForm form,
										final Model model) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		// resolveAll is forced to TRUE on the bound form before calculation, so the export is
		// computed with it set whatever the request sent.
		form.setResolveAll(Boolean.TRUE);
		// Coverage is calculated directly here rather than taken from the browser's session cache,
		// so every export request triggers a new calculation.
		TestCoverage coverage = testCoverageCalculator.getTestCoverageForTracker(user, form);
		return exportCoverage(request, response, form, coverage, model, form.getExportKind(),
							  form.getTracker_id(), form.isCombineWithOr(), form.isShowColors());
	}

	@RequestMapping(value = "/trackers/coverage/exportReleaseCoverage.spr", method = RequestMethod.POST)
	public String exportTrackerCoverage(final HttpServletRequest request,
										final HttpServletResponse response,
										@ModelAttribute("command") final ReleaseCoverageForm form,
										final Model model) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		form.setResolveAll(Boolean.TRUE);
		// The release form goes to getTestCoverageForRelease, but the subject id handed to
		// exportCoverage below is the form's task_id, not its releaseId.
		TestCoverage coverage = testCoverageCalculator.getTestCoverageForRelease(user, form);
		return exportCoverage(request, response, form, coverage, model, form.getExportKind(),
							  form.getTask_id(), form.isCombineWithOr(), form.isShowColors());
	}

	@Override
	protected String getCoverageUrl(final IdentifiableDto subject, final HttpServletRequest request) {
		// The raw query string is appended unchanged, so the browser page receives the same
		// parameters that reached this request.
		String queryString = request.getQueryString();

		// Any subject that is not a TrackerDto, such as a release item, maps to the release
		// coverage page.
		if (subject instanceof TrackerDto) {
			return "/trackers/coverage/coverage.spr?" + queryString;
		} else {
			return "/trackers/coverage/releaseCoverage.spr?" + queryString;
		}
	}

}
