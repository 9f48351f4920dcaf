/*
 * Serves the test run browser page and the AJAX tree inside it, for one test set or test run
 * tracker. The page handler checks the tracker, gathers the test set trackers to work on, finds
 * the test run trackers that reference them and their releases, and writes the releases into the
 * form. It then gets the coverage and fills the model for coverage.jsp. The tree handler checks
 * the tracker again and renders HTML from the same coverage. Both handlers go through getCoverage,
 * which looks coverage up by user, form and request locale before computing it, so the same form
 * can reuse a result.
 */
package com.oblavel.codebeamer.controller.testmanagement.coverage;

import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TestCoverageCalculator;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.testmanagement.coverage.AbstractTestCoverage;
import com.oblavel.codebeamer.manager.testmanagement.coverage.CoverageUtils;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.servlet.bugs.TrackerMenuData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The controller for the Test Run Browser.
 *
 */
@Controller
public class TestRunBrowserController extends AbstractCoverageController {

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TestCoverageCalculator testCoverageCalculator;

	@Autowired
	private TrackerViewManager trackerViewManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@RequestMapping(value = "/trackers/coverage/testRunBrowser.spr", method = RequestMethod.GET)
	public String showTestRunBrowser(final HttpServletRequest request,
			final Model model,
			@ModelAttribute("command") final TrackerCoverageForm form)
			throws AccessRightsException, CloneNotSupportedException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		// Throws AccessRightsException when the user cannot load the tracker, and
		// IllegalArgumentException when it is neither a test set nor a test run tracker.
		final TrackerDto tracker = validateTracker(user, form);
		final TrackerTypeDto type = tracker.getType();

		List<TrackerDto> trackers = null;

		// A test set tracker is browsed on its own; for a test run tracker the browser uses the
		// test trackers that the calculator reports it references.
		if(type.equals(TrackerTypeDto.TESTSET)) {
			trackers = Collections.singletonList(tracker);
		} else {
			final Collection<TrackerDto> testSetTrackers = testCoverageCalculator.getReferencedTestTrackers(user, tracker);
			trackers = new ArrayList<TrackerDto>(testSetTrackers);
		}

		final Set<TrackerDto> testRunTrackers = testCoverageCalculator.findReferencingTestRunTrackersForTestTrackers(user, trackers);

		final Map<TrackerDto, List<Pair<Integer, TrackerItemDto>>> testRunReleaseTrackers = findReferencedReleases(user, testRunTrackers);

		// This must come before getCoverage, because the form is both the cache lookup key and the
		// calculator's input there.
		CoverageUtils.setTestRunRelease(form, testRunReleaseTrackers);

		final AbstractTestCoverage coverage = getCoverage(request, form, user);

		populateModel(request, model, user, tracker.getProject(), coverage, form, trackers, testRunTrackers, testRunReleaseTrackers, CoverageType.TestRun);
		addTrackerOptions(model, trackers);

		model.addAttribute("tracker", tracker);
		model.addAttribute("trackerMenuData", new TrackerMenuData(tracker, null, null));

		// Project trackers of the same type as this one, looked up with the user's rights.
		final List<TrackerDto> projectTrackers = trackerManager.findByProjectAndTypes(user, tracker.getProject().getId(), Arrays.asList(type.getId()));
		model.addAttribute("trackers", projectTrackers);

		final List<TrackerViewDto> views = trackerViewManager.findByTracker(user, tracker.getId());

		// The All Items entry with id -1 is put at the front only when the tracker has views; with
		// no views the "views" attribute is not set. The id -1 is what getTree checks for the
		// default view.
		if(!views.isEmpty()) {
			final SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
			final String allItemsLabel = resolver.getMessage("tracker.view.All Items.label");
			final TrackerViewDto anyView = new TrackerViewDto(Integer.valueOf(-1));
			anyView.setName(allItemsLabel);
			views.add(0, anyView);
			model.addAttribute("views", views);
		}

		model.addAttribute("testManagementEnabled", String.valueOf(trackerItemManager.getLicenseCode().isEnabled("TM")));
		model.addAttribute("treeUrl", "getTestRunBrowserTree.spr");
		model.addAttribute("exportUrl", "exportTestRunBrowser.spr");
		model.addAttribute("coverageType", CoverageType.TestRun.getValue());

		// A new form holding only this tracker id stands for the unfiltered state. Any other field
		// that differs, such as a chosen view, sets the filteredView flag.
		final TrackerCoverageForm defaultForm = new TrackerCoverageForm();
		defaultForm.setTracker_id(form.getTracker_id());
		if(!form.equals(defaultForm))
			model.addAttribute("filteredView", Boolean.TRUE);

		final List<TrackerDto> relevantTrackers = trackerManager.findByProjectAndTypes(user, tracker.getProject().getId(),
				Arrays.asList(TrackerTypeDto.TESTRUN, TrackerTypeDto.TESTSET)
		);
		// Ids of every test run and test set tracker in the project, joined with commas, e.g.
		// "12,15".
		model.addAttribute("trackerIds", StringUtils.join(PersistenceUtils.grabIds(relevantTrackers), ","));

		return "/testmanagement/coverage/coverage.jsp";
	}

	@RequestMapping(value = "/trackers/coverage/ajax/getTestRunBrowserTree.spr", method = RequestMethod.GET)
	public JsonView getTree(final HttpServletRequest request,
			@ModelAttribute final TrackerCoverageForm form,
			@RequestParam(value = "nodeId", required = false) final Integer nodeId)
			throws AccessRightsException, CloneNotSupportedException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		validateTracker(user, form);

		final AbstractTestCoverage coverage = getCoverage(request, form, user);

		// convertToHtml gets true for every view except All Items (-1).
		final boolean isDefaultView = form.getViewId().equals(-1);
		final String html = convertToHtml(request, coverage, form, nodeId, user, !isDefaultView);

		final JsonView view = new JsonView(html);
		view.setContentType("text/html");

		return view;
	}

	/**
	 * Returns the coverage cached for this user, form and locale if there is one; otherwise it
	 * asks the calculator and stores the result under the same key. The cast relies on that key
	 * holding only coverage objects.
	 */
	private AbstractTestCoverage getCoverage(final HttpServletRequest request, final TrackerCoverageForm form, final UserDto user) throws CloneNotSupportedException {
		final Locale locale = request.getLocale();

		AbstractTestCoverage coverage = (AbstractTestCoverage) getObjectFromCache(user, form, locale);

		if(coverage != null) {
			return coverage;
		}

		coverage = testCoverageCalculator.getTestCoverageForTestRunTracker(form, user);
		putToCache(user, form, coverage, locale);

		return coverage;
	}

	/**
	 * Delegates with a null user.
	 */
	private TrackerDto validateTracker(final TrackerCoverageForm form) throws AccessRightsException {
		return validateTracker(null, form);
	}

	/**
	 * The tracker is loaded with the user's rights, so a null result is reported as an access
	 * failure rather than a missing tracker.
	 */
	private TrackerDto validateTracker(final UserDto user, final TrackerCoverageForm form) throws AccessRightsException {

		final TrackerDto testSetTracker = trackerManager.findById(user, form.getTracker_id());

		if(testSetTracker == null) {
			throw new AccessRightsException();
		}

		if(!testSetTracker.isA(TrackerTypeDto.TESTSET, TrackerTypeDto.TESTRUN)) {
			throw new IllegalArgumentException("Test run browser is available only for test set and test run trackers <" + testSetTracker + ">");
		}

		return testSetTracker;
	}
}
