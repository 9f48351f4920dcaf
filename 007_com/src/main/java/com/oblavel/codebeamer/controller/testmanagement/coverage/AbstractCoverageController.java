/*
 * Backs the requirement and release coverage browser pages. populateModel fills a Spring model and
 * the request with filter choices, per-project groupings, subtotals and the top level of the
 * coverage tree. convertToJson and convertToHtml render one expanded node's children, either as
 * JSON or as HTML rows from a JSP. Rendered output can be stored in the coverage cache under a
 * string key built from the user, the locale and every filter on the form. Release choices are
 * flattened into (depth, item) pairs. Tree nodes can carry colour-link markup taken from category
 * colouring.
 */
package com.oblavel.codebeamer.controller.testmanagement.coverage;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.ajax.tree.JsTreeNode;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.agile.fieldhandlers.StatusFieldHandler;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.planner.CategoryColoringSupport;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.TestCoverageCalculator;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.testmanagement.coverage.AbstractTestCoverage;
import com.oblavel.codebeamer.manager.testmanagement.coverage.CoverageUtils;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.LocalString;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.persistence.util.VersionComparatorByDate;
import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.ui.Model;

/**
 * The base class of requirement and release coverage browser controllers.
 */
public abstract class AbstractCoverageController {

	/** The issue count limit exposed to the view */
	private static final int MAX_TREE_ITEM = 500;

	/** A cap limiting the number of test runs */
	private static final int MAXIMUM_TEST_RUNS = 10;

	private static final Logger logger = Logger.getLogger(AbstractCoverageController.class);

	/**
	 * Lets getTrackersReferencedThroughField pick which layout field to read, so the same
	 * reference-resolving loop serves both the configuration field and the release field.
	 */
	static private interface LayoutFieldAccessor {
		/**
		 * Returns the chosen field from the layout, or null when the tracker has none, in which
		 * case that tracker contributes no items.
		 */
		TrackerLayoutLabelDto getField(TrackerLayoutDto layout);
	}

	/**
	 * Tells addFilterOptions which kind of coverage page is built; only a Requirement type (or
	 * null) gets requirement release options.
	 */
	public static enum CoverageType {
		/** Constant refers to a requirement coverage */
		Requirement("requirement"),

		/** Constant refers to a release coverage */
		Release("release"),

		/** Constant refers to a test run coverage */
		TestRun("testrun"),;

		/**
		 * Lower-case token for the constant, e.g. "testrun" for TestRun.
		 */
		private final String value;

		private CoverageType(final String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	@Autowired
	private TrackerViewDao trackerViewDao;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private EntityReferenceManager entityReferenceManager;

	/**
	 * Ehcache region qualified as "coverageCache"; when it is null, putToCache stores nothing and
	 * getObjectFromCache always misses.
	 */
	@Autowired

	@Qualifier("coverageCache")
	private Cache cache;

	@Autowired
	private CategoryColoringSupport categoryColoringSupport;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerLayoutDao trackerLayoutDao;

	/**
	 * Fills the model for a coverage page and sets recentRuns on the form as a side effect. A null
	 * testRunReleaseTrackers makes addFilterOptions look the releases up itself. The coverage
	 * object must not be null here, because its test-run statistics are read near the end without
	 * a null check.
	 */
	protected void populateModel(final HttpServletRequest request, final Model model, final UserDto user,
			final ProjectDto project, final AbstractTestCoverage coverage, final CoverageForm coverageForm, List<TrackerDto> trackers, Set<TrackerDto> testRunTrackers, Map<TrackerDto, List<Pair<Integer, TrackerItemDto>>> testRunReleaseTrackers, CoverageType coverageType) {
		addFilterOptions(request, model, user, trackers, testRunTrackers, testRunReleaseTrackers, coverageType);

		model.addAttribute("coverage", coverage);
		model.addAttribute("issueCountLimit", Integer.valueOf(MAX_TREE_ITEM));
		// Grouped before the outline pruning below; this grouping also feeds the project
		// subtotals.
		final Map<ProjectDto, Collection<TrackerDto>> trackersByProject = CoverageUtils.groupTrackersByProject(coverage);
		model.addAttribute("trackersByProject", trackersByProject);
		if (coverage != null && coverage.getTrackerOutlines() != null) {
			final Set<TrackerDto> coveredTrackers = coverage.getTrackerOutlines().keySet();
			// Removing through the key-set iterator drops every tracker whose outline is null or
			// whose root has no children. The second grouping below is therefore computed only
			// after this pruning.
			for (final Iterator<TrackerDto> iterator = coveredTrackers.iterator(); iterator.hasNext();) {
				final TrackerDto tracker = iterator.next();
				final Directory trackerOutline = coverage.getTrackerOutlines().get(tracker);
				final boolean filtered = trackerOutline == null || CollectionUtils.isEmpty(trackerOutline.getRoot().getChildren());
				if (filtered) {
					iterator.remove();
				}
			}
			final Map<ProjectDto, Collection<TrackerDto>> coveredTrackersByProject = CoverageUtils.groupTrackersByProject(coverage);
			if (coverageForm instanceof TrackerCoverageForm) {
				final TrackerCoverageForm trackerCoverageForm = (TrackerCoverageForm)coverageForm;
				if (CollectionUtils.isNotEmpty(trackerCoverageForm.getReferringTrackerIds())) {
					final List<TrackerDto> referringTrackers = trackerManager.findById(user, trackerCoverageForm.getReferringTrackerIds());
					for (final TrackerDto referringTracker : referringTrackers) {
						// The project's tracker collection is copied into a new set before the
						// referring tracker is added, so the grouping's own collection is not
						// changed. The put then replaces the entry, or creates one for a project
						// that had no covered tracker.
						final Collection<TrackerDto> projectTrackers = coveredTrackersByProject.containsKey(referringTracker.getProject()) ? new HashSet<TrackerDto>(coveredTrackersByProject.get(referringTracker.getProject())) : new HashSet<TrackerDto>();
						projectTrackers.add(referringTracker);
						coveredTrackersByProject.put(referringTracker.getProject(), projectTrackers);
					}
				}
			}
			model.addAttribute("coveredTrackersByProject", coveredTrackersByProject);
		}
		final Map<ProjectDto, TestCoverageItem> subtotals = CoverageUtils.computeSubtotalByProject(coverage, trackersByProject, coverageForm.isCombineWithOr());
		model.addAttribute("projectSubtotals", subtotals);
		// These two steps clamp recentRuns to the range 1..MAXIMUM_TEST_RUNS, with null counted as
		// 0. For example, 15 becomes 10, null becomes 0 and then 1, and 4 stays 4.
		coverageForm.setRecentRuns(Math.min(coverageForm.getRecentRuns() == null ? 0 : coverageForm.getRecentRuns().intValue(), MAXIMUM_TEST_RUNS));
		coverageForm.setRecentRuns(Math.max(coverageForm.getRecentRuns() == null ? 0 : coverageForm.getRecentRuns().intValue(), 1));

		model.addAttribute("areTestCasesFilteredOut", areNonMatchingTestCasesFilteredOut(coverageForm));

		if (CollectionUtils.isNotEmpty(coverageForm.getAssigneeIds())) {
			final List<String> assigneeIds = new ArrayList<String>();
			for (Integer id : coverageForm.getAssigneeIds()) {
				// Each selected assignee id gets the prefix "1-" before joining. For example, ids
				// 5 and 7 give "1-5,1-7".
				assigneeIds.add("1-" + id);
			}
			model.addAttribute("ids", StringUtils.join(assigneeIds, ","));
		}

		final JsTreeCoverageTreeBuilder treeBuilder = getTreeBuilder(request, coverageForm);
		// Only the tracker level is built for the page; deeper levels come later through
		// convertToJson or convertToHtml.
		final List<JsTreeNode> tree = treeBuilder.buildTrackerLevel(coverage);
		request.setAttribute("coverageForm", coverageForm);
		request.setAttribute("tree", tree);

		final List<Integer> testRunReleaseIds = coverageForm.getTestRunReleases();
		if (testRunReleaseIds != null) {
			final List<TrackerItemDto> selectedTestRunRelease = trackerItemManager.findById(user, testRunReleaseIds);
			request.setAttribute("selectedTestRunRelease", selectedTestRunRelease);
		}

		final TestCoverageItem stats = coverage.getTestCoverageWithoutTestCases(coverageForm.isCombineWithOr());
		// True only when the partly passed, passed, failed and blocked counts all sum to zero. For
		// example, counts 0, 0, 0, 0 give true, while a single failed run gives false.
		final boolean noExecutedTestRuns = (stats.getPartlyPassed() + stats.getPassed() + stats.getFailed() + stats.getBlocked()) == 0;
		request.setAttribute("noExecutedTestRuns", noExecutedTestRuns);

		final List<String> supportedStatusMeanings = TestCoverageCalculator.SUPPORTED_STATUS_MEANINGS;
		request.setAttribute("supportedStatusMeanings", supportedStatusMeanings);
	}

	/**
	 * Creates a cache key from the current context
	 * @param user
	 * @param form
	 * @param locale
	 * @return
	 */
	private String getCacheKey(final UserDto user, final CoverageForm form, final Locale locale) {
		// The common part comes first, then ";"-separated fields that depend on the form type. Any
		// form that is not a TrackerCoverageForm is cast to ReleaseCoverageForm, so a third form
		// type would throw ClassCastException. For a release form, every call runs a
		// referring-issues query through field 31. As a result, a change in which items reference
		// the release changes the key and causes a cache miss.
		String key = getCommonCacheKey(user, form, locale);
		if (form instanceof TrackerCoverageForm) {
			final TrackerCoverageForm trackerCoverageForm = (TrackerCoverageForm)form;
			key += ";" + trackerCoverageForm.getTracker_id() + ";" + trackerCoverageForm.getViewId() + ";" + trackerCoverageForm.getTestRunViewId() + ";" + trackerCoverageForm.getBranchId() + ";" + StringUtils.join(trackerCoverageForm.getReferringTrackerIds(), ",");
		} else {
			final ReleaseCoverageForm releaseForm = (ReleaseCoverageForm)form;
			key += ";" + releaseForm.getReleaseId();
			// add the sorted ids of the items which refer to the given release through the release field
			final TrackerItemDto release = trackerItemManager.findById(user, releaseForm.getReleaseId());
			String releaseItemIds = "";
			final Map<Integer, List<Integer>> refFieldsInTrackers = new HashMap<Integer, List<Integer>>();
			// release field id = 31
			refFieldsInTrackers.put(31, null);
			final Map<Integer, List<TrackerItemDto>> issues = trackerItemDao.getReferringIssues(user, Collections.singletonList(release), null, refFieldsInTrackers, null, null, null, -1, Boolean.FALSE);
			if (issues != null) {
				final List<TrackerItemDto> allItems = new ArrayList<TrackerItemDto>();
				// Per-tracker lists are merged into one list, and null lists are skipped.
				for (final List<TrackerItemDto> trackerItemDtos: issues.values()) {
					if (trackerItemDtos != null) {
						allItems.addAll(trackerItemDtos);
					}
				}
				// Sorting by id makes the key independent of the order the DAO returns. For
				// example, items 9, 4, 12 always give "4,9,12".
				Collections.sort(allItems, new IdentifiableDto.IdComparator());
				releaseItemIds = StringUtils.join(PersistenceUtils.grabIds(allItems), ",");
			}
			key += ";" + releaseItemIds;
		}
		return key;
	}

	/**
	 * Stores any object under the key for this user, form and locale. The key is rebuilt here, so
	 * the form must carry the same filters as on the later lookup.
	 */
	protected void putToCache(final UserDto user, final CoverageForm form, final Object cachedObject, final Locale locale) {
		if (cache != null) {
			cache.put(new Element(getCacheKey(user, form, locale), cachedObject));
		}
	}

	/**
	 * Casts whatever is stored under the key to String. A non-String value stored by putToCache
	 * under the same key would throw ClassCastException here.
	 */
	protected String getJsonFromCache(final UserDto user, final CoverageForm form, final Locale locale) {
		return (String)getObjectFromCache(user, form, locale);
	}

	protected Object getObjectFromCache(final UserDto user, final CoverageForm form, final Locale locale) {
		// In development mode every lookup misses, so pages are always recomputed, while
		// putToCache still stores entries.
		if (Config.isDevelopmentMode()) {
			return null;
		}
		if (cache == null) {
			return null;
		}
		final String key = getCacheKey(user, form, locale);
		final Element element = cache.get(key);
		if (element != null) {
			return element.getObjectValue();
		}
		return null;
	}

	/**
	 * Joins the user id, the locale and every filter field into one string. Commons-lang join
	 * turns a null list into null, which appears as "null" in the key, so that case stays distinct
	 * from an empty list. Because the locale is part of the key, the same filters in two locales
	 * are cached separately.
	 */
	private String getCommonCacheKey(final UserDto user, final CoverageForm form, final Locale locale) {
		List<Integer> configurationIds = form.getConfigurationIds();
		// Configuration ids are sorted on a copy, so the selection order does not matter. For
		// example, [3, 1] and [1, 3] both contribute "1,3".
		if (CollectionUtils.isNotEmpty(form.getConfigurationIds())) {
			configurationIds = new ArrayList<Integer>(configurationIds);
			Collections.sort(configurationIds);
		}
		List<String> requirementStatuses = form.getRequirementStatuses();
		// Statuses are sorted for the same reason, so any order of selection gives one key.
		if (CollectionUtils.isNotEmpty(form.getRequirementStatuses())) {
			requirementStatuses = form.getRequirementStatuses();
			Collections.sort(requirementStatuses);
		}
		final String key = user.getId() + ";" + StringUtils.join(configurationIds, ",") + ";" + form.getRequirementReleases() + ";" + locale.toString() + ";"
				+ StringUtils.join(form.getTestRunReleases(), ",") + ";" + StringUtils.join(requirementStatuses, ",") + ";"
				+ form.getFilterRequirementsByCoverage() + ";" + form.getViewId() + ";" + StringUtils.trimToNull(form.getLastRunFrom()) + ";" + StringUtils.trimToNull(form.getLastRunTo())
				+ ";" + form.getRecentRuns() + ";" + StringUtils.join(form.getAssigneeIds(), ",") + ";"
				+ form.getTestStability() + ";" + form.isShowColors() + ";" + form.getBuild() + ";"
				+ StringUtils.join(form.getFilterTrackerIds(), ",") + ";" + form.isCombineWithOr() + ";" + form.isHideIncomplete()
				+ ";" + StringUtils.join(form.getTestCaseTypes(), ",");
		return key;
	}

	/**
	 * Puts the option lists for the filter bar into the model. Each attribute is added only when
	 * it has content, except statuses, test case types, coverage statuses and views, which are
	 * always added.
	 */
	private void addFilterOptions(final HttpServletRequest request, final Model model, final UserDto user, final List<TrackerDto> trackers, final Set<TrackerDto> testRunTrackers, Map<TrackerDto, List<Pair<Integer, TrackerItemDto>>> testRunReleaseTrackers, CoverageType coverageType) {
		final Set<NamedDto> assignees = new TreeSet<NamedDto>();
		final Set<String> builds = new TreeSet<String>();
		final SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
		final String anyLabel = resolver.getMessage("tracker.filter.Any.label");
		final String noConfigurationLabel = resolver.getMessage("tracker.coverage.browser.no.configuration.label");
		if (CollectionUtils.isNotEmpty(assignees)) {
			final NamedDto any = new NamedDto(Integer.valueOf(-1), anyLabel);
			final List<NamedDto> assigneeList = new ArrayList<NamedDto>(assignees);
			assigneeList.add(0, any);
			model.addAttribute("assignees", assigneeList);
		}

		if (CollectionUtils.isNotEmpty(builds)) {
			final Map<String, String> buildsMap = new LinkedHashMap<String, String>();
			buildsMap.put("any", anyLabel);
			for (final String build : builds) {
				buildsMap.put(build, build);
			}
			model.addAttribute("builds", buildsMap);
		}

		// Configurations are items reachable through field 16 of the test run trackers' layouts,
		// grouped by their own tracker.
		final Map<TrackerDto, Collection<TrackerItemDto>> configsGrouped = findConfigurations(user, testRunTrackers);
		if (!configsGrouped.isEmpty()) {
			final TrackerItemDto any = new TrackerItemDto(Integer.valueOf(-1));
			any.setName(anyLabel);
			final TrackerItemDto noConfiguration = new TrackerItemDto(Integer.valueOf(-2));
			noConfiguration.setName(noConfigurationLabel);
			final Map<TrackerDto, Collection<TrackerItemDto>> configs = new LinkedHashMap<TrackerDto, Collection<TrackerItemDto>>();
			// Dummy tracker .. we want to show two configurations in the any group, though technically from no tracker in particular
			configs.put(new TrackerDto(Integer.valueOf(-1), null), Arrays.asList(any, noConfiguration));
			configs.putAll(configsGrouped);
			model.addAttribute("configurations", configs);
		}

		if (testRunReleaseTrackers == null) {
			// The caller may pass precomputed release hierarchies; only a null argument triggers
			// the lookup.
			testRunReleaseTrackers = findReferencedReleases(user, testRunTrackers);
		}
		if (!testRunReleaseTrackers.isEmpty()) {
			model.addAttribute("testRunReleaseTrackers", testRunReleaseTrackers);
		}

		// requirement release options are not computed for release and test run coverage
		if (!CoverageType.Release.equals(coverageType) && !CoverageType.TestRun.equals(coverageType)) {
			final Map<TrackerDto, List<Pair<Integer, TrackerItemDto>>> requirementReleaseTrackers = findReferencedReleases(user, new HashSet<TrackerDto>(trackers));
			if (!requirementReleaseTrackers.isEmpty()) {
				model.addAttribute("requirementReleaseTrackers", requirementReleaseTrackers);
			}
		}

		// A LinkedHashMultimap keeps each tracker's options in handler order and drops duplicate
		// options within one tracker.
		final Multimap<TrackerDto, NamedDto> statuses = LinkedHashMultimap.create();
		for (final TrackerDto tracker : trackers) {
			final Set<NamedDto> statusOptions = new StatusFieldHandler().getFieldOptions(request, user, tracker);
			statuses.putAll(tracker, statusOptions);
		}

		final Map<TrackerDto, Collection<NamedDto>> statusMap = statuses.asMap();
		final Multimap<ProjectDto, Map.Entry<TrackerDto, Collection<NamedDto>>> groupedByProject = groupByProject(statusMap);
		model.addAttribute("statuses", groupedByProject.asMap());

		// These are the test case trackers that reference the given trackers. Their category
		// choice options become the test case type filter, sorted through a TreeSet.
		final Set<TrackerDto> testCaseTrackers = findReferencingTestCaseTrackers(user, trackers);
		final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		final Multimap<TrackerDto, TrackerChoiceOptionDto> typeOptionsByTracker = ArrayListMultimap.create();
		for (final TrackerDto testCaseTracker: testCaseTrackers) {
			final Map<Object, TrackerChoiceOptionDto> typeOptions = fieldHandler.getFieldChoiceOptions(testCaseTracker, TrackerItemFieldHandler.CATEGORY_LABEL_ID);
			typeOptionsByTracker.putAll(testCaseTracker, new TreeSet<TrackerChoiceOptionDto>(typeOptions.values()));
		}
		final Multimap<ProjectDto, Map.Entry<TrackerDto, Collection<TrackerChoiceOptionDto>>> typesGroupedByProject = groupByProject(typeOptionsByTracker.asMap());
		model.addAttribute("testCaseTypes", typesGroupedByProject.asMap());

		final Map<String, TestCoverageItem.CoverageStatus> coverageStatuses = new HashMap<String, TestCoverageItem.CoverageStatus>();
		// The map key is the lower-case constant name. For example, "partlypassed" maps to
		// PartlyPassed, and the same holds for the other four statuses.
		for (final TestCoverageItem.CoverageStatus coverageStatus : Arrays.asList(TestCoverageItem.CoverageStatus.Incomplete, TestCoverageItem.CoverageStatus.Passed, TestCoverageItem.CoverageStatus.PartlyPassed, TestCoverageItem.CoverageStatus.Failed, TestCoverageItem.CoverageStatus.Blocked)) {
			coverageStatuses.put(coverageStatus.name().toLowerCase(), coverageStatus);
		}
		model.addAttribute("coverageStatuses", coverageStatuses);

		final List<TrackerViewDto> views = new ArrayList<TrackerViewDto>();
		for (final TrackerDto tracker : trackers) {
			trackerViewDao.findAll(user, tracker.getId(), null);
		}
		// Keeps only views with a positive id, so views with id 0 or below are not offered.
		final Collection<TrackerViewDto> nonDefault = Collections2.filter(views, new Predicate<TrackerViewDto>() {
			@Override
			public boolean apply(final TrackerViewDto input) {
				return input.getId().intValue() > 0;
			}
		});
		model.addAttribute("views", nonDefault);
	}

	/**
	 * Guava's Multimaps.index keys each (tracker, options) entry by the tracker's project and
	 * keeps entry order within a project. It throws NullPointerException when a tracker has a null
	 * project.
	 */
	private <T extends NamedDto> Multimap<ProjectDto, Map.Entry<TrackerDto, Collection<T>>> groupByProject(final Map<TrackerDto, Collection<T>> itemsByTracker) {
		final Multimap<ProjectDto, Map.Entry<TrackerDto, Collection<T>>> groupedByProject = Multimaps.index(itemsByTracker.entrySet(), new Function<Map.Entry<TrackerDto, Collection<T>>, ProjectDto>() {
			@Override
			public ProjectDto apply(final Map.Entry<TrackerDto, Collection<T>> input) {
				return input.getKey().getProject();
			}
		});
		return groupedByProject;
	}

	private Map<TrackerDto, Collection<TrackerItemDto>> findConfigurations(final UserDto user, final Set<TrackerDto> testRunTrackers) {
		// referenced configuration field id = 16
		final List<TrackerItemDto> referencedConfigurations = getTrackersReferencedThroughField(user, testRunTrackers, 16);
		return groupByTracker(referencedConfigurations);
	}

	/**
	 * Flattens every list in the reference map into a set, so a tracker found under several keys
	 * is kept once. Only trackers of the test case type are kept.
	 */
	private Set<TrackerDto> findReferencingTestCaseTrackers(final UserDto user, final Collection<TrackerDto> trackers) {
		final Map<String, List<TrackerDto>> references = trackerManager.findReferencingTrackers(user, trackers, null, false);
		final Set<TrackerDto> referencingTestCaseTrackers = new HashSet<TrackerDto>();
		for (final List<TrackerDto> list : references.values()) {
			for (final TrackerDto tracker : list) {
				if (tracker.isA(TrackerTypeDto.TESTCASE)) {
					referencingTestCaseTrackers.add(tracker);
				}
			}
		}
		return referencingTestCaseTrackers;
	}

	/**
	 * Returns an immutable view grouped by each item's tracker, in item order. An item with a null
	 * tracker would make Guava throw NullPointerException.
	 */
	private Map<TrackerDto, Collection<TrackerItemDto>> groupByTracker(final Collection<TrackerItemDto> items) {
		final Map<TrackerDto, Collection<TrackerItemDto>> configsGrouped = Multimaps.index(items, new Function<TrackerItemDto, TrackerDto>() {
			@Override
			public TrackerDto apply(final TrackerItemDto input) {
				return input.getTracker();
			}
		}).asMap();
		return configsGrouped;
	}

	/**
	 * For every tracker that owns a release referable through field 31 of the given trackers,
	 * collects the top-level releases of that tracker. They are sorted with
	 * VersionComparatorByDate when there are two or more, and each is then expanded depth first.
	 * Trackers with no referenced release are absent from the map, so an empty input gives an
	 * empty map.
	 */
	protected Map<TrackerDto, List<Pair<Integer, TrackerItemDto>>> findReferencedReleases(final UserDto user, final Set<TrackerDto> trackers) {
		// release field id = 31
		final List<TrackerItemDto> referencedReleases = getTrackersReferencedThroughField(user, trackers, 31);
		final Set<TrackerDto> releaseTrackers = new HashSet<TrackerDto>();
		for (final TrackerItemDto release : referencedReleases) {
			releaseTrackers.add(release.getTracker());
		}
		final Map<TrackerDto, List<Pair<Integer, TrackerItemDto>>> hierarchyByTracker = new HashMap<TrackerDto, List<Pair<Integer, TrackerItemDto>>>();
		if (!releaseTrackers.isEmpty()) {
			for (final TrackerDto releaseTracker : releaseTrackers) {
				final Criteria criteria = new Criteria();
				// top level releases only: no parent (field id 76)
				final Criterion toplevel = Restrictions.isNull(TrackerItemRestrictions.getSqlColumnName(76));

				// Criterion positions 0 and 1 restrict the query to this release tracker and to
				// items without a parent.
				criteria.add(0, Restrictions.in("TASK.type_id", Collections.singletonList(releaseTracker.getId())));
				criteria.add(1, toplevel);

				final List<TrackerItemDto> releases = new ArrayList<TrackerItemDto>(trackerItemManager.findByCriteria(user, criteria));
				if (releases.size() > 1) {
					Collections.sort(releases, new VersionComparatorByDate());
				}
				final List<Pair<Integer, TrackerItemDto>> hierarchy = new ArrayList<Pair<Integer, TrackerItemDto>>();
				for (final TrackerItemDto release : releases) {
					buildHierarchy(user, 0, hierarchy, release);
				}
				hierarchyByTracker.put(releaseTracker, hierarchy);
			}
		}
		return hierarchyByTracker;
	}

	/**
	 * For each tracker, reads the chosen field of its basic layout and evaluates that field's
	 * reference filters with permission references resolved. Only tracker items are kept; other
	 * referable kinds are skipped. The HashSet removes items reached from several trackers, so the
	 * returned list has no fixed order.
	 */
	private List<TrackerItemDto> getTrackersReferencedThroughField(final UserDto user, final Set<TrackerDto> referringTestRunTackers, final LayoutFieldAccessor fieldAccessor) {
		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		final Set<TrackerItemDto> referredItems = new HashSet<TrackerItemDto>();
		for (final TrackerDto testRunTracker: referringTestRunTackers) {
			final BasicLayoutDto layout = resolver.getBasicLayout(testRunTracker.getId());
			final TrackerLayoutLabelDto field = fieldAccessor.getField(layout);
			if (field != null) {
				final Collection<? extends ReferenceFilterDto> filters = field.getReferenceFilters();
				final List<? extends ReferableDto> referables = entityReferenceManager.evaluate(user, filters, (LocalString) null, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
				for (final ReferableDto referable: referables) {
					if (referable instanceof TrackerItemDto) {
						referredItems.add((TrackerItemDto)referable);
					}
				}
			}
		}
		return new ArrayList<TrackerItemDto>(referredItems);
	}

	/**
	 * Adapts a numeric field id to the accessor, reading layout.getField(fieldId).
	 */
	private List<TrackerItemDto> getTrackersReferencedThroughField(final UserDto user, final Set<TrackerDto> testRunTrackers, final int fieldId) {
		return getTrackersReferencedThroughField(user, testRunTrackers, new LayoutFieldAccessor() {
			@Override
			public TrackerLayoutLabelDto getField(final TrackerLayoutDto layout) {
				return layout.getField(fieldId);
			}
		});
	}

	/**
	 * Pre-order walk: each item is added before its sub-items, with depth one more than its
	 * parent's. For example, release A with child A1 and grandchild A1a gives (0,A), (1,A1),
	 * (2,A1a). It descends only when getChildren() is non-null, but the children themselves are
	 * loaded through findSubItems.
	 */
	private void buildHierarchy(final UserDto user, final int level, final List<Pair<Integer, TrackerItemDto>> hierarchy, final TrackerItemDto release) {
		hierarchy.add(Pair.of(Integer.valueOf(level), release));
		if (release.getChildren() != null) {
			for (final TrackerItemDto child : trackerItemDao.findSubItems(user, release)) {
				buildHierarchy(user, level + 1, hierarchy, child);
			}
		}
	}

	/**
	 * Used by getTreeBuilder so every tree builder shares the injected colouring support.
	 */
	public CategoryColoringSupport getCategoryColoringSupport() {
		return categoryColoringSupport;
	}

	/**
	 * Groups the given trackers by project under "trackersByProject". That is the same attribute
	 * name populateModel sets, so the later of the two calls wins.
	 */
	protected void addTrackerOptions(final Model model, final Collection<TrackerDto> allTrackers) {
		final Map<ProjectDto, Collection<TrackerDto>> trackersByProject = Multimaps.index(allTrackers, new Function<TrackerDto, ProjectDto>() {
			@Override
			public ProjectDto apply(final TrackerDto input) {
				return input.getProject();
			}
		}).asMap();
		model.addAttribute("trackersByProject", trackersByProject);
	}

	/**
	 * With a null nodeId, returns the tracker level as JSON. Otherwise the id is tried first as a
	 * tracker and then as an item, so a tracker wins over an item with the same id. When the id
	 * matches neither, or any step throws, the result is "[]", and the failure is logged as a
	 * warning.
	 */
	protected String convertToJson(final HttpServletRequest request, final AbstractTestCoverage coverage, final CoverageForm coverageForm, final Integer nodeId, final UserDto user, final boolean flat) {
		String json = "[]";
		List<? extends TreeNode> tree = Collections.emptyList();
		try {
			final JsTreeCoverageTreeBuilder treeBuilder = getTreeBuilder(request, coverageForm);
			treeBuilder.setFlat(flat);

			if (nodeId == null) {
				tree = treeBuilder.buildTrackerLevel(coverage);
			} else {

				IdentifiableDto subject = trackerManager.findById(user, nodeId);
				if (subject == null) {
					subject = trackerItemManager.findById(user, nodeId);
				}
				if (subject instanceof TrackerDto) {
					tree = treeBuilder.build((TrackerDto)subject, coverage);
				} else if (subject instanceof TrackerItemDto) {
					tree = treeBuilder.build((TrackerItemDto)subject, coverage);
				}

				// drop the root level
				if (CollectionUtils.isNotEmpty(tree)) {
					// The builder returns the expanded node as its single root, so only that
					// node's children are returned to the client.
					tree = tree.get(0).getChildren();
				}
			}
			json = new ObjectMapper().writeValueAsString(tree);
		} catch (Exception e) {
			logger.warn("couldn't convert coverage tree to json <" + coverage + ">", e);
		}
		return json;
	}

	/**
	 * Same node lookup as convertToJson, but the nodes are rendered as HTML rows. When anything
	 * throws, an empty string is returned and a warning is logged.
	 */
	protected String convertToHtml(final HttpServletRequest request, final AbstractTestCoverage coverage, final CoverageForm coverageForm, final Integer nodeId, final UserDto user, final boolean flat) {
		String result = "";
		List<? extends TreeNode> tree = Collections.emptyList();
		try {
			TrackerLayoutLabelDto colorField = null;
			TrackerLayoutLabelDto userStoryField = null;

			final JsTreeCoverageTreeBuilder treeBuilder = getTreeBuilder(request, coverageForm);
			treeBuilder.setFlat(flat);

			// At tracker level no colour or user story field is found, so setTreeNodeColors
			// returns early even when colours are on.
			if (nodeId == null) {
				 tree = treeBuilder.buildTrackerLevel(coverage);
			} else {
				IdentifiableDto subject = trackerManager.findById(user, nodeId);
				if (subject == null) {
					subject = trackerItemManager.findById(user, nodeId);
				}
				if (subject instanceof TrackerDto) {
					final TrackerDto tracker = (TrackerDto)subject;
					colorField = getColorField(tracker);
					userStoryField = getUserStoryField(tracker);
					tree = treeBuilder.build(tracker, coverage);
				} else if (subject instanceof TrackerItemDto) {
					final TrackerItemDto item = (TrackerItemDto)subject;
					colorField = getColorField(item.getTracker());
					userStoryField = getUserStoryField(item.getTracker());
					TrackerDto outlineTracker = null;
					// When the item belongs to one of the form's referring trackers, the form's
					// main tracker is passed as the outline tracker. In every other case null is
					// passed.
					if (coverageForm instanceof TrackerCoverageForm) {
						final TrackerCoverageForm trackerCoverageForm = (TrackerCoverageForm) coverageForm;
						if (CollectionUtils.isNotEmpty(trackerCoverageForm.getReferringTrackerIds())) {
							if (trackerCoverageForm.getReferringTrackerIds().contains(item.getTracker().getId())) {
								outlineTracker = trackerManager.findById(user, trackerCoverageForm.getTracker_id());
							}
						}
					}
					tree = treeBuilder.build(item, outlineTracker, coverage);
				}

				// drop the root level
				if (CollectionUtils.isNotEmpty(tree)) {
					tree = tree.get(0).getChildren();
				}
			}
			if (coverageForm.isShowColors()) {
				final List<Integer> colorRelatedFields = new ArrayList<Integer>();
				if (colorField != null) {
					colorRelatedFields.add(colorField.getId());
				}
				if (userStoryField != null) {
					colorRelatedFields.add(userStoryField.getId());
				}
				setTreeNodeColors(request, user, tree, colorRelatedFields);
			}

			// The requirement identity map is exposed as "level" for the JSP rendered by
			// convertTreeToHtml.
			request.setAttribute("level", coverage.getRequirementIdentityMap());

			result = convertTreeToHtml(request, coverageForm, tree);
		} catch (Exception e) {
			logger.warn("couldn't convert coverage tree to json <" + coverage + ">", e);
		}
		return result;
	}

	/**
	 * Only the top-level nodes of the list are coloured, and only those whose id parses as an
	 * integer. Their items are reloaded with the colour-related fields resolved, then the category
	 * hierarchy is built from them to resolve a colour per item. Each matching node gets the
	 * markup in its "color" attribute.
	 */
	private void setTreeNodeColors(final HttpServletRequest request, final UserDto user, final List<? extends TreeNode> tree, final List<Integer> colorRelatedFields) {
		if (CollectionUtils.isEmpty(colorRelatedFields)) {
			return;
		}
		final Map<Integer, JsTreeNode> lookup = new HashMap<Integer, JsTreeNode>();
		for (final TreeNode treeNode : tree) {
			final Integer id = Common.tryToCreateInteger(treeNode.getId());
			if (id != null) {
				lookup.put(id, (JsTreeNode)treeNode);
			}
		}
		final List<TrackerItemDto> latestItems = loadItemsWithFields(user, lookup.keySet(), colorRelatedFields);
		final CategoryColoringSupport.Node hierarchy = categoryColoringSupport.buildHierarchy(ControllerUtils.getLocale(request), latestItems);

		final Map<TrackerItemDto, String> resolvedColors = categoryColoringSupport.resolveColors(latestItems, hierarchy.toColorMap());

		final Map<TrackerItemDto, TrackerItemDto> colorParents = hierarchy.toParentMap();
		for (final TrackerItemDto item : resolvedColors.keySet()) {
			// Resolved colours can include items outside the tree, for example parents from the
			// hierarchy; these get no node.
			if (!lookup.containsKey(item.getId())) {
				continue;
			}
			final String colorLink = buildColorLink(request, item, resolvedColors, colorParents);
			final JsTreeNode node = lookup.get(item.getId());
			node.getAttr().put("color", colorLink);
		}
	}

	/**
	 * The link points to the colour parent, or to the item itself when it has none, and shows that
	 * item's HTML-escaped name as the title. For example, colour #ff0000 yields a circle anchor
	 * with background-color:#ff0000;.
	 */
	private String buildColorLink(final HttpServletRequest request, final TrackerItemDto item, final Map<TrackerItemDto, String> resolvedColors, final Map<TrackerItemDto, TrackerItemDto> colorParents) {
		final String color = resolvedColors.get(item);
		final TrackerItemDto colorParent = colorParents.get(item) == null ? item : colorParents.get(item);
		final String colorLink = String.format("<a class=\"color-preview-circle\" style=\"background-color:%s;\" href=\"%s%s\" target=\"_blank\" title=\"%s\"></a>", color, request.getContextPath(), colorParent.getUrlLink(), StringEscapeUtils.escapeHtml(colorParent.getName()));
		return colorLink;
	}

	protected List<TrackerItemDto> loadItemsWithFields(final UserDto user, final Set<Integer> ids, final List<Integer> fields) {
		// The shared permission reference list is copied before the requested fields are appended,
		// so the constant stays unchanged.
		final List<Integer> resolveRefs = new ArrayList<Integer>(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
		resolveRefs.addAll(fields);
		final Criterion idCriterion = Restrictions.in("TASK.id", ids);
		final Criteria criteria = new Criteria(idCriterion);
		return trackerItemDao.findByCriteria(user, criteria, null, resolveRefs);
	}

	/**
	 * Returns the first non-null layout field flagged as a colour field, or null.
	 */
	private TrackerLayoutLabelDto getColorField(final TrackerDto tracker) {
		final TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(tracker.getId());
		for (final TrackerLayoutLabelDto field : layout.getFields()) {
			if (field != null && field.isColorField()) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Returns the first dynamic choice field that has a tracker-item reference filter whose name,
	 * parsed as an integer, equals the user story type id. Returns null when no field matches.
	 */
	private TrackerLayoutLabelDto getUserStoryField(final TrackerDto tracker) {
		final TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(tracker.getId());
		for (final TrackerLayoutLabelDto field : layout.getFields()) {
			if (field != null && field.isDynamicChoice()) {
				final Collection<? extends ReferenceFilterDto> referenceFilters = field.getReferenceFilters();
				if (referenceFilters != null) {
					for (final ReferenceFilterDto filter : referenceFilters) {
						if (EntityCache.TRACKER_ITEM_TYPE.equals(filter.getTypeId())) {
							final Integer typeId = Common.tryToCreateInteger(filter.getName());
							if (TrackerTypeDto.USERSTORY.getId().equals(typeId)) {
								return field;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * A new builder is made per call from the form's colour, OR-combination and filtering flags.
	 * This method is protected so subclasses can supply another builder.
	 */
	protected JsTreeCoverageTreeBuilder getTreeBuilder(final HttpServletRequest request, final CoverageForm coverageForm) {
		return new JsTreeCoverageTreeBuilder(request, getCategoryColoringSupport(), coverageForm.isShowColors(), coverageForm.isCombineWithOr(), areNonMatchingTestCasesFilteredOut(coverageForm));
	}

	private String convertTreeToHtml(final HttpServletRequest request, final CoverageForm coverageForm, final List<? extends TreeNode> tree) {
		request.setAttribute("coverageForm", coverageForm);
		final List<JsTreeNode> nodesToRender = new ArrayList<JsTreeNode>();
		// Top nodes sit one level below the form's starting level. For example, starting level 2
		// puts top nodes at 3 and test case children at 4.
		int level = coverageForm.getStartingLevel() + 1;
		for (final TreeNode node: tree) {
			final JsTreeNode jsNode = (JsTreeNode) node;
			jsNode.setLevel(level);
			nodesToRender.add(jsNode);
			final String type = jsNode.getAttr().get("trackerType");
			// Only test case nodes have their whole subtree flattened into the rows; other nodes
			// are rendered alone.
			if ("testcase".equals(type)) {
				addChildren(jsNode, nodesToRender, level + 1);
			}
		}
		// Replaces any "tree" attribute already on the request, such as the one populateModel
		// sets, before the JSP renders.
		request.setAttribute("tree", nodesToRender);
		return ControllerUtils.renderJSP(request, "/testmanagement/coverage/includes/coverageRows.jsp");
	}

	/**
	 * Recursively adds the children of the given node to the nodesToRender and assigns them the parent ID
	 * @param jsNode The parent node
	 * @param nodesToRender A collection of collected node
	 * @param level The child level
	 */
	private void addChildren(final JsTreeNode jsNode, final List<JsTreeNode> nodesToRender, final int level) {
		// Pre-order flattening: each child is added before its own descendants, is one level
		// deeper than its parent and records its parent's id. A null child list ends the
		// recursion.
		if (jsNode.getChildren() != null) {
			for (final TreeNode child: jsNode.getChildren()) {
				final JsTreeNode jsChild = (JsTreeNode) child;
				jsChild.setLevel(level);
				nodesToRender.add(jsChild);
				jsChild.setParentId(jsNode.getId());
				addChildren(jsChild, nodesToRender, level + 1);
			}
		}
	}

	/**
	 * True when any requirement release or requirement status filter is selected, or when
	 * incomplete items are hidden. The same flag reaches both the model and each tree builder.
	 */
	protected boolean areNonMatchingTestCasesFilteredOut(final CoverageForm form) {
		return !CollectionUtils.isEmpty(form.getRequirementReleases()) || !CollectionUtils.isEmpty(form.getRequirementStatuses()) || form.isHideIncomplete();
	}
}
