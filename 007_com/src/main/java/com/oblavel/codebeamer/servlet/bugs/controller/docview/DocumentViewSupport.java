/*
 * Supplies the document view with per-user pinned roots, query criteria built from request
 * filters, in-memory filtering of paragraph maps, test steps and related-item lookups. Pinned
 * roots are kept as one JSON map from tracker id to item id in a single user setting, and that map
 * is read and rewritten as a whole. The filter form from bindFilterForm feeds getFilterCriteria,
 * getFilters and filterByStatus. Paragraph maps are keyed by ReleaseId and are narrowed by average
 * rating, status or branch diff status. The filterBy methods keep the keys of the entries they
 * retain.
 */
package com.oblavel.codebeamer.servlet.bugs.controller.docview;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.branching.TrackerDiffMergeSupport;
import com.oblavel.codebeamer.controller.support.CardboardSupport;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestStep;
import com.oblavel.codebeamer.manager.testmanagement.TestStepReferenceResolverCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldMapping;
import com.oblavel.codebeamer.servlet.bugs.docview.AverageRatingFilter;
import com.oblavel.codebeamer.servlet.bugs.docview.BranchItemStatusFilter;
import com.oblavel.codebeamer.servlet.bugs.docview.DateFilter;
import com.oblavel.codebeamer.servlet.bugs.docview.DocumentViewFilter;
import com.oblavel.codebeamer.servlet.bugs.docview.DocumentViewFilterForm;
import com.oblavel.codebeamer.servlet.bugs.docview.FolderFilter;
import com.oblavel.codebeamer.servlet.bugs.docview.ReferenceFilter;
import com.oblavel.codebeamer.servlet.bugs.docview.StatusFilter;
import com.oblavel.codebeamer.servlet.bugs.docview.SuspectedFilter;
import com.oblavel.codebeamer.utils.Common;

import java.beans.PropertyEditorSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.ServletRequestParameterPropertyValues;
import org.springframework.web.bind.WebDataBinder;

@Component
public class DocumentViewSupport {

	private static final String BRANCH_ID = "branchId";

	private static final Logger logger = Logger.getLogger(DocumentViewSupport.class);

	@Autowired
	private UserSettingSupport userSettingSupport;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private AverageRatingFilter averageRatingFilter;

	@Autowired
	private TrackerDiffMergeSupport trackerDiffMergeSupport;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private CardboardSupport cardboardSupport;

	/**
	 * Returns the tracker's stored item id only if findById finds that item for the user, and
	 * returns null otherwise. This way a pinned item that can no longer be found is not handed
	 * back.
	 */
	public Integer getPinnedRoot(UserDto user, Integer trackerId) {
		Map<Integer, Integer> temporaryRootConfiguration = getPinnedRootConfiguration(user);
		Integer pinnedRootId = temporaryRootConfiguration.get(trackerId);
		if (trackerItemManager.findById(user, pinnedRootId) == null) {
			return null;
		}
		return pinnedRootId;
	}

	/**
	 * The loaded map is copied into a new HashMap before the put, and the whole map is then
	 * serialized again. Pins for other trackers survive, and only this tracker's entry is
	 * replaced. Returns whatever setUserSetting reports.
	 */
	public boolean savePinnedRoot(UserDto user, Integer trackerId, Integer pinnedItemId) throws JsonProcessingException {
		Map<Integer, Integer> storedConfig = getPinnedRootConfiguration(user);
		storedConfig = new HashMap<>(storedConfig);
		storedConfig.put(trackerId, pinnedItemId);
		ObjectMapper mapper = new ObjectMapper();
		String settingValue = mapper.writeValueAsString(storedConfig);
		return userSettingSupport.setUserSetting(user, UserSetting.DOCUMENT_VIEW_TEMPORARY_ROOT, settingValue);
	}

	/**
	 * Yields an empty map when the setting is absent. Parse failures are logged and swallowed, so
	 * a malformed value behaves like having no pins. Jackson converts the JSON object keys to
	 * Integer, so {"12":34} pins item 34 for tracker 12.
	 */
	private Map<Integer, Integer> getPinnedRootConfiguration(UserDto user) {
		Map<Integer, Integer> temporaryRootConfiguration = new HashMap<Integer, Integer>();
		String value = userSettingSupport.getUserSetting(user, UserSetting.DOCUMENT_VIEW_TEMPORARY_ROOT);
		if (value != null) {
			ObjectMapper mapper = new ObjectMapper();
			TypeReference<Map<Integer, Integer>> valueType = new TypeReference<Map<Integer, Integer>>() {};
			try {
				temporaryRootConfiguration = mapper.readValue(value, valueType);
			} catch (Exception e) {
				logger.warn("Couldn't parse document view temporary root configuration", e);
			}
		}
		return temporaryRootConfiguration;
	}

	/**
	 * Every filter's criterion goes into one Criteria through addDisjunction. If no filter
	 * contributes any text, the empty Criteria is returned without the subtree-root clause.
	 */
	public Criteria getFilterCriteria(HttpServletRequest request, DocumentViewFilterForm form) {
		List<DocumentViewFilter> filters = getFilters(request, form);
		Criteria criteria = new Criteria();
		for (DocumentViewFilter filter : filters) {
			criteria.addDisjunction(filter.getCriterion());
		}
		if (StringUtils.isNotEmpty(criteria.getCriteria())) {
			// Keep the subtree root itself in the result next to the filtered items
			Criterion filterCriterion = new Criterion(criteria.getCriteria());
			Criterion subtreeRootCriterion = Restrictions.eq("TASK.id", request.getParameter("subtreeRoot"));
			criteria = new Criteria();
			criteria.addDisjunction(Arrays.asList(filterCriterion, subtreeRootCriterion));
		}
		return criteria;
	}

	/**
	 * Binds all request parameters onto a fresh form. The custom editor turns the comma-separated
	 * statusFilters text, e.g. "3,5", into [3, 5]. A non-numeric or empty part makes
	 * Integer.valueOf throw NumberFormatException, which is an IllegalArgumentException.
	 */
	public DocumentViewFilterForm bindFilterForm(HttpServletRequest request) {
		DocumentViewFilterForm filterForm = new DocumentViewFilterForm();
		WebDataBinder binder = new WebDataBinder(filterForm);
		ServletRequestParameterPropertyValues values = new ServletRequestParameterPropertyValues(request);
		binder.registerCustomEditor(List.class, "statusFilters", new PropertyEditorSupport() {
			@Override
			public void setAsText(String text) throws IllegalArgumentException {
				if (text == null) {
					setValue(null);
					return;
				}
				List<Integer> result = new ArrayList<Integer>();
				String[] parts = text.split(",");
				for (String part : parts) {
					result.add(Integer.valueOf(part));
				}
				setValue(result);
			}

			@Override
			public String getAsText() {
				// Reverses setAsText by joining the ids with commas, so [3, 5] becomes "3,5".
				List<Integer> ids = (List<Integer>) getValue();
				return StringUtils.join(ids, ",");
			}
		});
		binder.bind(values);
		return filterForm;
	}

	/**
	 * With no rating filters, all paragraphs are copied into a TreeMap ordered by ReleaseId.
	 * Otherwise the ids of every paragraph go to averageRatingFilter, and only entries whose item
	 * id is in the returned collection are kept. The result is re-sorted.
	 */
	public SortedMap<ReleaseId, TrackerItemDto> filterByAverageRating(HttpServletRequest request, Map<ReleaseId, TrackerItemDto> paragraphs,
			DocumentViewFilterForm form) {
		if (CollectionUtils.isEmpty(form.getRatingFilters())) {
			return new TreeMap<ReleaseId, TrackerItemDto>(paragraphs);
		}
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<Integer> ids = PersistenceUtils.grabIds(paragraphs.values());
		final Collection<Integer> matchingIds = averageRatingFilter.filter(user, ids, form);
		return new TreeMap<ReleaseId, TrackerItemDto>(Maps.filterEntries(paragraphs, new Predicate<Entry<ReleaseId, TrackerItemDto>>() {
			@Override
			public boolean apply(Entry<ReleaseId, TrackerItemDto> entry) {
				return matchingIds.contains(entry.getValue().getId());
			}
		}));
	}

	/**
	 * Builds a fresh, fixed list of five filters from the form and request, and its order is the
	 * order in which getFilterCriteria adds their criteria. Rating and branch-status filtering are
	 * not in this list and run separately in memory.
	 */
	public List<DocumentViewFilter> getFilters(HttpServletRequest request, DocumentViewFilterForm form) {
		List<DocumentViewFilter> filters = Lists.newArrayList(new DateFilter(form, request), new SuspectedFilter(form, request),
				new StatusFilter(form, request), new ReferenceFilter(form, request), new FolderFilter(form, request));
		return filters;
	}

	public Map<ReleaseId, TrackerItemDto> filterByStatus(DocumentViewFilterForm filterForm, Map<ReleaseId, TrackerItemDto> paragraphs,
			boolean keepParents) {
		List<Integer> statusIds = filterForm.getStatusFilters();
		// Filtering is skipped for an empty list or for exactly [null]. For example, [null]
		// returns the map unchanged, while [4, null] keeps only items in status 4.
		boolean needsStatusFiltering = !CollectionUtils.isEmpty(statusIds) && ((statusIds.size() != 1) || (!statusIds.contains(null)));
		if (!needsStatusFiltering) {
			return paragraphs;
		}
		Map<ReleaseId, TrackerItemDto> filtered = new TreeMap<ReleaseId, TrackerItemDto>();
		for (Entry<ReleaseId, TrackerItemDto> entry : paragraphs.entrySet()) {
			TrackerItemDto item = entry.getValue();
			// Grouping items never match directly; they can return only as ancestors when
			// keepParents is set.
			if (item.isGroupingItem()) {
				continue;
			}
			NamedDto status = item.getStatus();
			if (status != null && statusIds.contains(status.getId())) {
				filtered.put(entry.getKey(), entry.getValue());
			}
		}
		if (keepParents) {
			filtered = readdParents(filtered, paragraphs);
		}
		return filtered;
	}

	/**
	 * Collects the ancestors of every kept item, then walks the original map in its order and
	 * keeps entries that are ancestors or already kept. Ancestors absent from paragraphs are not
	 * added. Set membership relies on TrackerItemDto equality.
	 */
	private Map<ReleaseId, TrackerItemDto> readdParents(Map<ReleaseId, TrackerItemDto> filtered, Map<ReleaseId, TrackerItemDto> paragraphs) {
		Set<TrackerItemDto> parentSet = new HashSet<TrackerItemDto>();
		for (TrackerItemDto item : filtered.values()) {
			parentSet.addAll(getParentsRecursively(item));
		}
		Map<ReleaseId, TrackerItemDto> result = new TreeMap<ReleaseId, TrackerItemDto>();
		for (Entry<ReleaseId, TrackerItemDto> entry : paragraphs.entrySet()) {
			if (parentSet.contains(entry.getValue()) || filtered.values().contains(entry.getValue())) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

	/**
	 * Climbs while getParent is non-null, adding getParentItem at each level. For example, C under
	 * B under A yields {B, A}, and a top-level item yields an empty set.
	 */
	private Collection<? extends TrackerItemDto> getParentsRecursively(TrackerItemDto item) {
		Set<TrackerItemDto> parents = new HashSet<TrackerItemDto>();
		if (item.getParent() == null) {
			return parents;
		}
		parents.add(item.getParentItem());
		parents.addAll(getParentsRecursively(item.getParentItem()));
		return parents;
	}

	/**
	 * Items are reloaded through the user's EntityCache before the diff checks. The matches of all
	 * selected statuses are unioned, and the result keeps the paragraphs' iteration order. An
	 * empty status list gives an empty map.
	 */
	public Map<ReleaseId, TrackerItemDto> filterByBranchItemStatus(HttpServletRequest request, Map<ReleaseId, TrackerItemDto> paragraphs,
			TrackerDto branch, List<BranchItemStatusFilter> branchStatuses) throws JsonParseException, JsonMappingException, IOException {

		UserDto user = ControllerUtils.getCurrentUser(request);

		List<TrackerItemDto> allItems = new ArrayList<>();
		for (TrackerItemDto item : paragraphs.values()) {
			allItems.add(EntityCache.getInstance(user).getTrackerItem(item));
		}

		Set<TrackerItemDto> matchingItems = new HashSet<TrackerItemDto>();
		for (BranchItemStatusFilter filter : branchStatuses) {
			switch (filter) {
			case UpdatedOnBranch:
				matchingItems.addAll(trackerDiffMergeSupport.getItemsDivergedOnBranch(user, allItems));
				break;
			case UpdatedOnMaster:
				matchingItems.addAll(trackerDiffMergeSupport.getItemsDivergedOnMaster(user, allItems));
				break;
			case DeletedOnBranch:
				// This check uses the branch rather than the item list, but the final loop still
				// keeps only items present in paragraphs.
				matchingItems.addAll(trackerDiffMergeSupport.getItemsDeletedOnBranch(user, branch));
				break;
			case CreatedOnBranch:
				matchingItems.addAll(trackerDiffMergeSupport.getItemsCreatedOnBranch(user, allItems, branch));
				break;
			}
		}

		Map<ReleaseId, TrackerItemDto> result = new LinkedHashMap<ReleaseId, TrackerItemDto>();
		for (Entry<ReleaseId, TrackerItemDto> entry : paragraphs.entrySet()) {
			if (matchingItems.contains(entry.getValue())) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

	/**
	 * A non-blank branchId request parameter takes precedence. Otherwise the tracker's own id is
	 * used when it is a branch, and null is returned for a null or non-branch tracker.
	 */
	public static Integer findBranchId(HttpServletRequest request, final TrackerDto tracker) {
		Integer branchId = null;
		if (StringUtils.isNotBlank(request.getParameter(BRANCH_ID))) {
			branchId = Common.tryToCreateInteger(request.getParameter(BRANCH_ID));
		} else if (tracker != null && tracker.isBranch()) {
			branchId = tracker.getId();
		}
		return branchId;
	}

	public Map<TrackerItemDto, List<TestStep>> getTestStepsPerItem(UserDto user, Collection<TrackerItemDto> items) {
		Map<TrackerItemDto, List<TestStep>> stepMap = new HashMap<TrackerItemDto, List<TestStep>>();

		// The cache is warmed for all items first, so the per-item TestCase construction below can
		// resolve step references from it.
		TestStepReferenceResolverCache.getInstance(applicationContext).warmupCache(items);
		for (TrackerItemDto item : items) {
			if (item.isGroupingItem()) {
				continue;
			}
			TestCase testCase = new TestCase(item, user, applicationContext);
			List<TestStep> steps = testCase.getTestSteps();
			// Every non-grouping item gets a key, with an empty list when it has no steps, so
			// callers can tell a step-less item from a grouping item.
			if (!steps.isEmpty()) {
				stepMap.put(item, steps);
			} else {
				stepMap.put(item, Collections.emptyList());
			}
		}
		return stepMap;
	}

	/**
	 * The first item's tracker decides the distribution and aggregation flags for the whole list.
	 * An empty or null list returns an immutable empty set.
	 */
	public Set<TrackerItemDto> findAffectedIssuesByStatus(List<TrackerItemDto> items, TrackerItemFieldHandler resolver) {
		if (CollectionUtils.isEmpty(items)) {
			return Collections.emptySet();
		}
		boolean isStatusDistributed = cardboardSupport.isStatusDistributed(items.get(0).getTracker(), resolver);
		boolean isStatusAggregated = cardboardSupport.isStatusAggregated(items.get(0).getTracker(), resolver);

		return findAffectedIssues(items, resolver, isStatusDistributed, isStatusAggregated);
	}

	/**
	 * Works like findAffectedIssuesByStatus but tests whether any field, not just status, is
	 * distributed or aggregated.
	 */
	public Set<TrackerItemDto> findAffectedIssuesByAnyFields(List<TrackerItemDto> items, TrackerItemFieldHandler resolver) {
		if (CollectionUtils.isEmpty(items)) {
			return Collections.emptySet();
		}
		boolean hasDistributedFields = cardboardSupport.isAnyFieldDistributed(items.get(0).getTracker(), resolver);
		boolean hasAggregatedFields = cardboardSupport.isAnyFieldAggregated(items.get(0).getTracker(), resolver);

		return findAffectedIssues(items, resolver, hasDistributedFields, hasAggregatedFields);
	}

	/**
	 * Each item is included together with its descendants when values are distributed and all its
	 * ancestors when they are aggregated. The union is then reloaded in one findById call for the
	 * resolver's user.
	 */
	private Set<TrackerItemDto> findAffectedIssues(List<TrackerItemDto> items, TrackerItemFieldHandler resolver,
			boolean hasDistributedFields, boolean hasAggregatedFields) {

		Set<TrackerItemDto> affectedIssues = new HashSet<>();
		for (TrackerItemDto item : items) {
			if (hasDistributedFields) {
				affectedIssues.addAll(cardboardSupport.getDescendants(item));
			}
			if (hasAggregatedFields) {
				List<TrackerItemDto> allParents = cardboardSupport.getAllParents(item);
				affectedIssues.addAll(allParents);
			}
			affectedIssues.add(item);
		}
		affectedIssues = new HashSet<>(trackerItemManager.findById(resolver.getUser(), affectedIssues));
		return affectedIssues;
	}

	/**
	 * A key is present only when its source is non-empty. "possible" is rendered from the
	 * possible-map entries with the PossibleFieldMapping view, and "lost" is rendered with the
	 * EmbeddedTableColumn view, both localized with the request locale.
	 */
	public Map<String, Object> renderFieldMappingAsMap(HttpServletRequest request, UserDto user, TrackerItemFieldMapping fieldMapping) {
		Locale locale = request.getLocale();
		Map<String, Object> result = new HashMap<String, Object>();
		if (fieldMapping.getPossible() != null && fieldMapping.getPossible().size() > 0) {
			result.put("possible", ResponseViewHandler.prepare(fieldMapping.getPossible().entrySet(), "PossibleFieldMapping", user, request, locale, trackerItemManager.getMessageSource()));
		}
		if (fieldMapping.getLost() != null && fieldMapping.getLost().size() > 0) {
			result.put("lost", ResponseViewHandler.prepare(fieldMapping.getLost(), "EmbeddedTableColumn", user, request, locale, trackerItemManager.getMessageSource()));
		}
		return result;
	}

	/**
	 * Cuts the query at the first "ORDER BY" (case-insensitive). If "GROUP BY" remains, only the
	 * text between "WHERE" plus its 5 letters and "GROUP BY" is kept. For example, "a WHERE x=1
	 * GROUP BY y ORDER BY z" becomes " x=1 ". Without GROUP BY, the WHERE clause stays intact.
	 */
	public String sliceCbQL(String cbQL) {
		if (StringUtils.containsIgnoreCase(cbQL, "ORDER BY")) {
			cbQL = StringUtils.substring(cbQL, 0, StringUtils.indexOfIgnoreCase(cbQL, "ORDER BY"));
		}

		if (StringUtils.containsIgnoreCase(cbQL, "GROUP BY")) {
			cbQL = StringUtils.substring(cbQL, StringUtils.indexOfIgnoreCase(cbQL, "WHERE") + 5, StringUtils.indexOfIgnoreCase(cbQL, "GROUP BY"));
		}

		return cbQL;
	}
}
