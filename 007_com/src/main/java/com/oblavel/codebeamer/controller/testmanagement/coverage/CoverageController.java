/*
 * Renders the coverage browser for a tracker or for a release, and answers AJAX requests for the
 * coverage tree HTML and for referring tracker ids. The page handlers first validate the form and
 * throw on errors, then load the subject. Next they obtain coverage and fill the model through the
 * inherited populateModel, then add combobox data and a filteredView flag. Coverage comes from
 * getTestCoverage or getReleaseCoverage, which compute it only when the inherited cache lookup for
 * the user, form and locale returns null, and then store the result. The tree endpoints use the
 * same helpers, so they can reuse coverage stored by an earlier request with an equal form and
 * locale.
 */
package com.oblavel.codebeamer.controller.testmanagement.coverage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.TestLibrarySupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TestCoverageCalculator;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.testmanagement.coverage.CoverageUtils;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverage;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerInputValidationException;
import com.oblavel.codebeamer.servlet.bugs.TrackerMenuData;
import com.oblavel.codebeamer.servlet.bugs.controller.VersionsViewModel;
import com.oblavel.codebeamer.utils.comparator.ComparatorIntegrityChecker;
import com.oblavel.codebeamer.utils.comparator.ReleaseConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Validator;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class CoverageController extends AbstractCoverageController {

	@Autowired
	private TestCoverageCalculator testCoverageCalculator;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private CoverageFormValidator coverageFormValidator;

	@InitBinder("command")
	protected void initBinder(final WebDataBinder binder) {
		// The binder is limited to the "command" attribute, so @Valid runs this validator on the
		// page forms. The AJAX tree forms use default attribute names and are not validated by it.
		binder.addValidators(new Validator[]{coverageFormValidator});
	}

	@RequestMapping(value = "/trackers/coverage/coverage.spr", method = RequestMethod.GET)
	public String showCoverageBrowser(final HttpServletRequest request,
									  final Model model,
									  @ModelAttribute("command") @Valid final TrackerCoverageForm coverageForm,
									  final BindingResult result) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		// The form is validated a second time through the overload that also takes the user, and
		// errors from either pass reach the check below.
		coverageFormValidator.validate(coverageForm, result, user);

		if (result.hasErrors()) {
			throw new CodebeamerInputValidationException("Input validation error.");
		}

		final ProjectDto project = ControllerUtils.getCurrentProject(request);
		final Integer trackerId = coverageForm.getTracker_id();
		final TrackerDto tracker = trackerManager.findById(user, trackerId);
		// An unknown or unreadable tracker id is reported as an access rights failure, not as a
		// validation error.
		if (tracker == null) {
			throw new AccessRightsException("tracker id <" + trackerId + "> is invalid");
		}

		model.addAttribute("tracker", tracker);

		TrackerMenuData trackerMenuData = new TrackerMenuData(tracker, null, null, coverageForm.getBranchId());
		model.addAttribute("trackerMenuData", trackerMenuData);

		model.addAttribute("testManagementEnabled", String.valueOf(trackerItemManager.getLicenseCode().isEnabled("TM")));

		// For trackers without test management support, only tracker, trackerMenuData and
		// testManagementEnabled are set before the same JSP is returned.
		if (TestLibrarySupport.supportsTestManagement(tracker)) {
			Set<TrackerDto> testRunTrackers = testCoverageCalculator.findReferencingTestRunTrackers(user, Collections.singletonList(tracker));
			Map<TrackerDto, List<Pair<Integer, TrackerItemDto>>> testRunReleaseTrackers = findReferencedReleases(user,
					testRunTrackers);
			// The form gets its test run release selection before the coverage lookup, because the
			// cache lookup and the calculation both receive this same form.
			CoverageUtils.setTestRunRelease(coverageForm, testRunReleaseTrackers);

			//get coverage (possibly from the cache)
			TestCoverage coverage = getTestCoverage(request, coverageForm, user);

			populateModel(request, model, user, project, coverage, coverageForm, Collections.singletonList(tracker), testRunTrackers,
					testRunReleaseTrackers, CoverageType.Requirement);

			//populate top level combobox
			List<Integer> allowedToplLevelTypes = PersistenceUtils.grabIds(TestLibrarySupport.TRACKER_TYPES_WITH_TEST_SUPPORT);
			// The top-level combobox lists the current project's trackers restricted to the
			// test-supporting tracker types.
			List<TrackerDto> projectTrackers = trackerManager.findByProjectAndTypes(user, project.getId(), allowedToplLevelTypes);
			model.addAttribute("trackers", projectTrackers);
			model.addAttribute("trackerIds", StringUtils.join(PersistenceUtils.grabIds(projectTrackers), ","));
			model.addAttribute("treeUrl", "getCoverageTree.spr");
			model.addAttribute("exportUrl", "exportTrackerCoverage.spr");
			model.addAttribute("coverageType", CoverageType.Requirement.getValue());

			if (coverageForm.getBranchId() != null) {
				// The branch is loaded through the list-based findById, and an empty result leaves
				// both branch attributes unset.
				List<TrackerDto> trackerBranch = trackerManager.findById(user, Collections.singletonList(coverageForm.getBranchId()));
				if (!trackerBranch.isEmpty()) {
					model.addAttribute("branch", trackerBranch.get(0));
					model.addAttribute("currentBranch", BranchDto.narrow(trackerBranch.get(0)));
				}
			}

			// The bound form is compared with a fresh form that carries only the same tracker id.
			// Any difference detected by the form's equals sets filteredView.
			TrackerCoverageForm defaultForm = new TrackerCoverageForm();
			defaultForm.setTracker_id(coverageForm.getTracker_id());
			if (!coverageForm.equals(defaultForm)) {
				model.addAttribute("filteredView", Boolean.TRUE);
			}

			Set<TrackerDto> referringTrackers = getReferringTrackersOfType(user,
					Collections.singletonList(tracker.getId()), allowedToplLevelTypes);
			model.addAttribute("referringTrackerIds", StringUtils.join(PersistenceUtils.grabIds(referringTrackers), ","));

			// Test case trackers are looked up from the form's referringTrackerIds when that list
			// is non-empty, otherwise from the current tracker. Only trackers of the TESTCASE type
			// are kept.
			Set<TrackerDto> referringTestCaseTrackers = getReferringTrackersOfType(user,
					CollectionUtils.isNotEmpty(coverageForm.getReferringTrackerIds()) ? coverageForm.getReferringTrackerIds() : Collections.singletonList(tracker.getId()),
					Collections.singletonList(TrackerTypeDto.TESTCASE.getId()));
			model.addAttribute("referringTestCaseTrackerIds", StringUtils.join(PersistenceUtils.grabIds(referringTestCaseTrackers), ","));
		}

		return "/testmanagement/coverage/coverage.jsp";
	}


	@RequestMapping(value = "/trackers/coverage/releaseCoverage.spr", method = RequestMethod.GET)
	public String showReleaseCoverageBrowser(final HttpServletRequest request,
									  final Model model,
									  @ModelAttribute("command") @Valid final ReleaseCoverageForm coverageForm,
									  final BindingResult result) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		coverageFormValidator.validate(coverageForm, result, user);

		if (result.hasErrors()) {
			throw new CodebeamerInputValidationException("Input validation error.");
		}

		final ProjectDto project = ControllerUtils.getCurrentProject(request);
		final Integer releaseId = coverageForm.getReleaseId();
		final TrackerItemDto release = trackerItemManager.findById(user, releaseId);
		if (release == null) {
			throw new AccessRightsException("release id <" + releaseId + "> is invalid");
		}

		model.addAttribute("release", release);

		// Test run trackers are found from the release's issues rather than from a tracker. They
		// feed the default test run release selection below and the model.
		List<TrackerItemDto> issuesInRelease = testCoverageCalculator.getIssuesInRelease(user, releaseId);
		Set<TrackerDto> testRunTrackers = testCoverageCalculator.findReferencingTestRunTrackers(user, issuesInRelease);

		//set the currently selected release for each test run tracker
		setTestRunReleaseForReleaseCoverage(user, testRunTrackers, coverageForm);

		//get coverage (possibly from the cache)
		TestCoverage coverage = getReleaseCoverage(request, coverageForm, user);
		// Collecting into a HashSet removes duplicate trackers when several issues share one, and
		// the resulting list has no defined order.
		List<TrackerDto> trackers = new ArrayList<>(Sets.newHashSet(Collections2.transform(issuesInRelease, TrackerItemDto::getTracker)));

		populateModel(request, model, user, project, coverage, coverageForm, trackers, testRunTrackers, null, CoverageType.Release);

		//populate top level combobox
		Set<TrackerDto> allTrackers = new HashSet<>();
		for (TrackerItemDto item : issuesInRelease) {
			allTrackers.add(item.getTracker());
		}
		addTrackerOptions(model, allTrackers);

		final TrackerDto releaseTracker = release.getTracker();
		// All items of the release's own tracker are loaded so the page can offer the other
		// releases of that tracker.
		List<TrackerItemDto> releases = trackerItemManager.findByTracker(user, Collections.singletonList(releaseTracker.getId()), null);

		if (CollectionUtils.isNotEmpty(releases)) {
			// The comparator is checked for transitivity on these exact items before sorting; the
			// sort only runs when the list is non-empty.
			ComparatorIntegrityChecker.verifyTransitivity(VersionsViewModel.versionsComparator, releases, new ReleaseConverter());
			releases.sort(VersionsViewModel.versionsComparator);
		}

		model.addAttribute("releases", releases);
		model.addAttribute("testManagementEnabled", String.valueOf(trackerItemManager.getLicenseCode().isEnabled("TM")));
		model.addAttribute("treeUrl", "getReleaseCoverageTree.spr");
		model.addAttribute("exportUrl", "exportReleaseCoverage.spr");
		model.addAttribute("coverageType", CoverageType.Release.getValue());

		// This is the same filtered-view test as for trackers, using a default form that carries
		// only the release id.
		ReleaseCoverageForm defaultForm = new ReleaseCoverageForm();
		defaultForm.setReleaseId(coverageForm.getReleaseId());
		if (!coverageForm.equals(defaultForm)) {
			model.addAttribute("filteredView", Boolean.TRUE);
		}

		return "/testmanagement/coverage/coverage.jsp";
	}


	@RequestMapping(value = "/trackers/coverage/ajax/getCoverageTree.spr", method = RequestMethod.GET)
	public JsonView getCoverageTree(final HttpServletRequest request,
									@ModelAttribute TrackerCoverageForm coverageForm,
									@RequestParam(value = "nodeId", required = false) final Integer nodeId) {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		// get the coverage (from the cache, if present)
		TestCoverage coverage = getTestCoverage(request, coverageForm, user);

		// convert to HTML
		String html = convertToHtml(request, coverage, coverageForm, nodeId, user, false);

		// The payload is HTML, so the content type is overridden even though the result is
		// returned as a JsonView.
		JsonView view = new JsonView(html);
		view.setContentType("text/html");

		return view;
	}


	/**
	 * Returns {"referringIds": [...]} for trackers that reference the given ones; with no types
	 * given, referring trackers of any type are returned.
	 */
	@RequestMapping(value = "/trackers/coverage/ajax/getReferringTrackerIds.spr", method = RequestMethod.GET)
	public JsonView getReferringTrackerIds(final HttpServletRequest request,
										@RequestParam("trackerIds") List<Integer> trackerIds,
										@RequestParam(value = "types", required = false) List<Integer> types) throws JsonProcessingException {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		// When the optional types parameter is absent, types is null and the helper keeps
		// referring trackers of every type.
		Set<TrackerDto> referring = getReferringTrackersOfType(user, trackerIds, types);

		// The output is a single-key map, for example ids 3 and 7 become {"referringIds":[3,7]}.
		final ObjectMapper om = new ObjectMapper();
		String json = om.writeValueAsString(Collections.singletonMap("referringIds", PersistenceUtils.grabIds(referring)));

		return new JsonView(json);
	}


	@RequestMapping(value = "/trackers/coverage/ajax/getReleaseCoverageTree.spr", method = RequestMethod.GET)
	public JsonView getReleaseCoverageTree(final HttpServletRequest request,
									@ModelAttribute ReleaseCoverageForm coverageForm,
									@RequestParam(value = "nodeId", required = false) final Integer nodeId) {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		// get the coverage (from the cache, if present)
		TestCoverage coverage = getReleaseCoverage(request, coverageForm, user);

		// convert to HTML
		String html = convertToHtml(request, coverage, coverageForm, nodeId, user, true);

		JsonView view = new JsonView(html);
		view.setContentType("text/html");

		return view;
	}


	/**
	 * The session cache is consulted first, and the calculator runs only on a cache miss. Its
	 * result is stored under the same user, form and locale for later requests.
	 */
	private TestCoverage getTestCoverage(final HttpServletRequest request, final TrackerCoverageForm coverageForm, final UserDto user) {
		// get the coverage from session cache
		Locale locale = request.getLocale();
		TestCoverage coverage = (TestCoverage)getObjectFromCache(user, coverageForm, locale);
		if (coverage != null) {
			 return coverage;
		}

		coverage = testCoverageCalculator.getTestCoverageForTracker(user, coverageForm);

		//cache coverage for later use
		putToCache(user, coverageForm, coverage, locale);
		return coverage;
	}


	/**
	 * This mirrors getTestCoverage for release forms, using the release calculation on a cache
	 * miss.
	 */
	private TestCoverage getReleaseCoverage(final HttpServletRequest request, final ReleaseCoverageForm coverageForm, final UserDto user) {
		// get the coverage from session cache
		Locale locale = request.getLocale();
		TestCoverage coverage = (TestCoverage)getObjectFromCache(user, coverageForm, locale);
		if (coverage == null) {
			coverage = testCoverageCalculator.getTestCoverageForRelease(user, coverageForm);
			//cache coverage for later use
			putToCache(user, coverageForm, coverage, locale);
		}

		return coverage;
	}


	//set the currently selected release for each test run tracker (only if there are no previously set release)
	private void setTestRunReleaseForReleaseCoverage(final UserDto user,
													 final Set<TrackerDto> testRunTrackers,
													 final ReleaseCoverageForm coverageForm) {
		// A release selection already present on the form is left as is, so defaults are applied
		// only when the list is null or empty.
		if (coverageForm.getTestRunReleases() == null || coverageForm.getTestRunReleases().isEmpty()) {
			Map<TrackerDto, List<Pair<Integer, TrackerItemDto>>> testRunReleaseTrackers = findReferencedReleases(user, testRunTrackers);
			if (testRunReleaseTrackers != null) {
				for (List<Pair<Integer, TrackerItemDto>> releases : testRunReleaseTrackers.values()) {
					for (Pair<Integer, TrackerItemDto> pair : releases) {
						// The form's own release id is added for each referenced release pair that
						// matches it. For example, with releaseId 42 and two test run trackers
						// both listing release 42, addTestRunRelease(42) is called twice.
						if (pair.getRight().getId().equals(coverageForm.getReleaseId())) {
							coverageForm.addTestRunRelease(coverageForm.getReleaseId());
						}
					}
				}
			}
		}
	}


	private Set<TrackerDto> getReferringTrackersOfType(final UserDto user, Collection<Integer> trackerIds, List<Integer> allowedReferringTrackerTypes) {
		// The result is keyed by reference field name, and the same tracker can appear under
		// several fields.
		Map<String,List<TrackerDto>> referringTrackersByField =
				trackerManager.findReferencingTrackers(user, trackerIds, EnumSet.of(TrackerManager.SpecialTrackerFilter.Branch), false);

		// The HashSet merges a tracker that refers through more than one field into a single
		// entry.
		Set<TrackerDto> referringTrackers = new HashSet<>();
		for (List<TrackerDto> trackers : referringTrackersByField.values()) {
			for (TrackerDto referringTracker : trackers) {
				// A null type list means no type filtering. Otherwise a tracker is kept only if
				// its type id is in the list.
				if (allowedReferringTrackerTypes == null || allowedReferringTrackerTypes.contains(referringTracker.getType().getId())) {
					referringTrackers.add(referringTracker);
				}
			}
		}
		return referringTrackers;

	}

}
