/*
 * Serves the planner pages on the server side. It builds cbQL text for summary counts from the
 * request's filter parameters and the user's stored group settings. It loads the releases
 * (versions) of a release tracker and orders them by hierarchy and date, then finds, ranks,
 * colors, filters and pages the items planned into versions or left in the project backlog, and
 * renders them into HTML lists. It also applies in-place edits to single fields, works out which
 * related items those edits affect, and stores manual group orders in project attributes. The
 * bean's own mutable state is the injected version-hierarchy cache, which is filled per user and
 * parent version and emptied only by clearCache. The paging methods return a PageInfo cursor whose
 * ids the caller feeds back into the next call.
 */
package com.oblavel.codebeamer.controller.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.BiMap;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.TrackerController;
import com.oblavel.codebeamer.controller.agile.PlannerFilterDescriptor;
import com.oblavel.codebeamer.controller.agile.PlannerIssuesRenderer;
import com.oblavel.codebeamer.controller.agile.PlannerRenderedIssueList;
import com.oblavel.codebeamer.controller.support.planner.CategoryColoringSupport;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TeamManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ObjectRatingDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRankHolderDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.ReleaseComparatorByTreeHierarhyAndDate;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.VersionComparatorByDate;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerInputValidationException;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLJsonImpl;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;
import com.oblavel.codebeamer.servlet.bugs.controller.VersionsViewModel;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.comparator.ComparatorIntegrityChecker;
import com.oblavel.codebeamer.utils.comparator.ReleaseConverter;

import java.io.IOException;
import java.text.Collator;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;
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
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class PlannerSupport {

	/**
	 * Project attribute under which the planner keeps its manual group orders, as a map from field
	 * id text to ordered values; the backlog uses a separate attribute so the two orders never
	 * overwrite each other.
	 */
	private static final String PLANNER_GROUP_ORDER_ATTRIBUTE = "PLANNER_GROUP_ORDER";

	private static final String PLANNER_BACKLOG_GROUP_ORDER_ATTRIBUTE = "PLANNER_BACKLOG_GROUP_ORDER";

	private static final Logger logger = Logger.getLogger(PlannerSupport.class);
	
	private static final String NAME = "name";

	private static final String STORY_POINTS = "storyPoints";
    
    private static final String ASSIGNED_TO = "assignedTo";
    
	private static final int HISTORY_MAX_SIZE = 50;

	/**
	 * Items carrying either flag are not shown in the planner: isPlannerItem rejects them, and the
	 * same set is handed to the DAO lookups that load planner and backlog items.
	 */
	private static final Set<TrackerItemDto.Flag> flagsInappropriateForPlanner = new HashSet<TrackerItemDto.Flag>(Arrays.asList(TrackerItemDto.Flag.Closed, TrackerItemDto.Flag.Resolved));

	/**
	 * Tracker types whose items the planner accepts; isSupportedOnPlanner and the type filter on
	 * referencing trackers test membership here, and the id set below is derived from it.
	 */
	private static final Set<TrackerTypeDto> plannerItemTypes = new HashSet<TrackerTypeDto>(Arrays.asList(
			TrackerTypeDto.REQUIREMENT, TrackerTypeDto.RISK, TrackerTypeDto.USERSTORY,
			TrackerTypeDto.CHANGE,
			TrackerTypeDto.TASK,
			TrackerTypeDto.BUG, TrackerTypeDto.TESTRUN,
			TrackerTypeDto.ISSUE, TrackerTypeDto.RELEASE, 
            TrackerTypeDto.TESTCASE,
            TrackerTypeDto.EPIC));

    /**
     * Type ids for the same set, computed once at class load, used where queries restrict by
     * "TRACKER.desc_id" or by type id instead of by TrackerTypeDto.
     */
    private static final Set<Integer> plannerItemTypeIds = new HashSet<Integer>(Collections2.transform(plannerItemTypes, new Function<TrackerTypeDto, Integer>() {
        @Nullable
        @Override
        public Integer apply(@Nullable TrackerTypeDto dto) {
            return dto != null ? dto.getId() : null;
        }
    }));


	/**
	 * Two-way map between the in-place editable field keys and their layout field ids;
	 * buildPropagatedChanges uses the inverse to turn a field id back into the key sent to the
	 * page, so each id must stay unique or HashBiMap rejects the put.
	 */
	private static final BiMap<String, Integer> inplaceFields = HashBiMap.create();

	static
	{
		inplaceFields.put(NAME, 3);
		inplaceFields.put(STORY_POINTS, 19);
		inplaceFields.put(ASSIGNED_TO, 5);
	}

	/**
	 * Release id that stands for the project backlog; getCbQL, getReleaseOrder and
	 * getReleaseTracker compare against the literal -1 with the same meaning.
	 */
	public static final Integer PROJECT_BACKLOG_ID = -1;
	
	/**
	 * Assignee filter value that keeps only items with no assignee at all, instead of items
	 * assigned to a given reference.
	 */
	private static final String ASSIGNEE_NOBODY_ID = "-1";
	
	private static final String ASSIGNEE_NAME_SEPARATOR = ", ";
	
	/**
	 * Text returned for an item whose assignee list is empty or unset, both after an in-place edit
	 * and in propagated changes.
	 */
	private static final String NO_ASSIGNEES = "--";

	@Autowired
	private TrackerManager trackerManager;
	
	@Autowired
	private TrackerItemManager trackerItemManager;
	
	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private VersionControllerSupport versionControllerSupport;
	
	@Autowired
	private MessageSource messageSource;
	
	@Autowired
	private CardboardSupport cardboardSupport;

	@Autowired
	private IssueStatusStyles issueStatusStyles;

    @Autowired
	private PlannerIssuesRenderer plannerIssuesRenderer;

    @Autowired
    CategoryColoringSupport categoryColoringSupport;

    /**
     * Holds the results of findPlannerVersionAndDescendants keyed by VersionHierarchyCacheKey;
     * entries stay until clearCache, so later edits to a version tree are not seen until then.
     */
    @Autowired
	@Qualifier("plannerSupportCache")
	private Cache versionHierarchyCache;
    
    @Autowired
    private TeamManager teamManager;
    
    @Autowired
    private TrackerDao trackerDao;
    
    @Autowired
    private ObjectRatingDao objectRatingDao;
    
    @Autowired
    private ApplicationContext applicationContext;
    
    @Autowired
    private UserSettingSupport userSettingSupport;
    
    @Autowired
    private CbQLManager cbQLManager;
    
    @Autowired
    private TrackerController trackerController;
    
    @Autowired
    private ProjectManager projectManager;
    
	/**
	 * Same as the six-argument form with group-based exclusions left on.
	 */
	public String getCbQL(HttpServletRequest request, String cbQL, Integer releaseId, Integer releaseTrackerId, List<TrackerItemDto> releaseOrder) {
		return getCbQL(request, cbQL, releaseId, releaseTrackerId, releaseOrder, false);
	}

	/**
	 * Builds the cbQL for the summary counts of the currently filtered items.
	 * @param releaseOrder (optional)
	 */
	public String getCbQL(HttpServletRequest request, String cbQL, Integer releaseId, Integer releaseTrackerId, List<TrackerItemDto> releaseOrder, boolean skipExcludeReferenceIds)
	{
		// The current user is needed for the user settings read below and for the recursive
		// release lookup.
		UserDto user = ControllerUtils.getCurrentUser(request);

		// An empty input is replaced by a condition that any item with an id other than 0 meets,
		// so the filter part is never empty when it is joined after "AND".
		if(StringUtils.isEmpty(cbQL)) {
			cbQL = "item.id NOT IN (0)";
		}

		String cbQLOrderByPart;
		// Without an ORDER BY the backlog id -1 sorts by backlog and anything else by rank; with
		// one, everything from "ORDER BY" to the end is kept and appended again to every result
		// shape.
		if (!StringUtils.containsIgnoreCase(cbQL, "ORDER BY")) {
			cbQLOrderByPart = (releaseId != null && releaseId.equals(-1)) ? "ORDER BY backlog" : "ORDER BY rank";
			cbQL = cbQL + " " + cbQLOrderByPart;
		}
		else {
			cbQLOrderByPart = StringUtils.substring(cbQL, StringUtils.indexOf(cbQL, "ORDER BY"), cbQL.length());
		}

		// Cuts the ORDER BY tail off so the remainder can be split into SELECT, WHERE and GROUP BY
		// parts.
		cbQL = StringUtils.substring(cbQL, 0, StringUtils.indexOf(cbQL, "ORDER BY"));

		String cbQLFilterPart;
		String cbQLGroupByPart = null;
		String cbQLSelectPart = null;

		// the offsets also skip the space after the keyword
		if (StringUtils.containsIgnoreCase(cbQL, "GROUP BY")) {
			// For "SELECT x COUNT(1) WHERE a=1 GROUP BY x " the offsets give the group part "x ",
			// the select part "x " and the filter part "a=1 "; the filter keeps its trailing
			// space, which the built strings rely on because they append "GROUP BY" directly after
			// it.
			cbQLGroupByPart = StringUtils.substring(cbQL, StringUtils.indexOf(cbQL, "GROUP BY") + 9, cbQL.length());
			cbQLSelectPart = StringUtils.substring(cbQL, StringUtils.indexOf(cbQL, "SELECT") + 7, StringUtils.indexOf(cbQL, "COUNT(1)"));					        	
			cbQLFilterPart = StringUtils.substring(cbQL, StringUtils.indexOf(cbQL, "WHERE") + 6, StringUtils.indexOf(cbQL, "GROUP BY"));
		}
		else {
			// Ungrouped text is taken whole as the filter condition.
			cbQLFilterPart = cbQL;
		}

		String projectAndTrackerIdPart = "";

		// The tracker filter from the request is added only when the text does not already mention
		// tracker.id and the parameter is present and not the word "null"; "3, x,5" is cleaned by
		// toIdList to "3,5" and gives "tracker.id IN(3,5) AND ".
		if (!StringUtils.containsIgnoreCase(cbQL, "tracker.id")
				&& request.getParameter("filterTrackerIds") != null && !request.getParameter("filterTrackerIds").equalsIgnoreCase("null")) {
			String filterTrackerIds = toIdList(request.getParameter("filterTrackerIds"));
			if (!filterTrackerIds.isEmpty()) {
				projectAndTrackerIdPart += "tracker.id IN(" + filterTrackerIds + ") AND ";
			}
		}

		// The project filter applies only when no tracker filter was added, so explicit tracker
		// ids take precedence over project ids.
		if (!StringUtils.containsIgnoreCase(cbQL, "project.id")
				&& projectAndTrackerIdPart.isEmpty()
				&& request.getParameter("filterProjectIds") != null && !request.getParameter("filterProjectIds").equalsIgnoreCase("null")) {
			String filterProjectIds = toIdList(request.getParameter("filterProjectIds"));
			if (!filterProjectIds.isEmpty()) {
				projectAndTrackerIdPart += "project.id IN(" + filterProjectIds + ") AND ";
			}
		}

		// Exclusions from user settings are built from the first group field only; the grouped
		// text must parse into at least one group field, and custom field names are quoted before
		// use.
		if (StringUtils.containsIgnoreCase(cbQL, "GROUP BY") && !skipExcludeReferenceIds) {
			List<JsonNode> groupFields = getGroupFields(user, request, cbQL);

			JsonNode groupField = groupFields.get(0);

			String cbQLAttributeName = groupField.get("cbQLGroupByAttributeName").asText();
			boolean isCustomField = groupField.get("customField").asBoolean();
			String cbQLAttributeNameForCbQL = isCustomField ? "'" + cbQLAttributeName + "'" : cbQLAttributeName;

			// PLANNER_NO_GROUP_CLOSED_STATES is a comma separated list of grouping attribute
			// names; when the current one is listed, items with no value in it are left out
			// through an IS NOT NULL condition.
			String noGroupUserSetting = UserSettingSupport.getInstance().getUserSetting(user, UserSetting.PLANNER_NO_GROUP_CLOSED_STATES);
			if (noGroupUserSetting != null) {
				List<String> cbQLVariables = Arrays.asList(StringUtils.split(noGroupUserSetting, ","));
				if (cbQLVariables.contains(cbQLAttributeName)) {
					projectAndTrackerIdPart += cbQLAttributeNameForCbQL + " IS NOT NULL" + " AND ";
				}
			}

			// PLANNER_GROUP_CLOSED_STATES is a JSON object keyed by grouping attribute name whose
			// arrays hold the ids of collapsed groups; stored ids 4 and 7 become "NOT IN
			// ('4','7')". A setting that fails to parse is only logged and adds no condition.
			String userSetting = UserSettingSupport.getInstance().getUserSetting(user, UserSetting.PLANNER_GROUP_CLOSED_STATES);
			try {
				if (userSetting != null) {
					ObjectMapper objectMapper = new ObjectMapper();
					JsonNode userSettingJson = objectMapper.readTree(userSetting);
					JsonNode storedIds = userSettingJson.get(cbQLAttributeName);

					if (storedIds != null) {
						List<Integer> ids = new ArrayList<Integer>();
						for (JsonNode storedId : storedIds) {
							ids.add(storedId.asInt());
						}

						if (!ids.isEmpty()) {
							String excludeReferencePart = StringUtils.join(ids, "','");
							excludeReferencePart = "'" + excludeReferencePart + "'";
							projectAndTrackerIdPart += cbQLAttributeNameForCbQL + " NOT IN (" + excludeReferencePart + ") AND ";
						}
					}
				}
			} catch (Exception e) {
				logger.warn("Cannot read PLANNER_GROUP_CLOSED_STATES User Setting.", e);
			}
		}

		String resultCbQL;
		// Three result shapes: a release tracker with the backlog id, a release tracker with a
		// real release or none, and no release tracker at all, where a single release (or its
		// subtree) is counted.
		boolean releaseScope = releaseTrackerId != null;		
		if (releaseScope) {
			// Backlog counting keeps only open items that have no release, and keeps the caller's
			// own SELECT and GROUP BY when the text was grouped.
			if (releaseId != null && releaseId.equals(-1)) {
				if (cbQLGroupByPart != null) {
					resultCbQL = "SELECT " + cbQLSelectPart
							+ " COUNT(1) AS COUNT WHERE " + projectAndTrackerIdPart + "workItemStatus NOT IN ('Resolved','Closed') AND ReleaseID IS NULL AND "
							+ cbQLFilterPart + "GROUP BY " + cbQLGroupByPart + " " + cbQLOrderByPart;
				}
				else {
					resultCbQL = projectAndTrackerIdPart + "workItemStatus NOT IN ('Resolved','Closed') AND ReleaseID IS NULL AND "
							+ cbQLFilterPart + " " + cbQLOrderByPart;
				}
			}
			else {
				// With a release order the count is limited to those release ids; without it any
				// item with a release counts, restricted by referenceToTracker to the given
				// release tracker id. Counts are grouped by 'Release' first, then by the caller's
				// grouping.
				List<Integer> releaseIds = null;
				if (releaseOrder != null && !releaseOrder.isEmpty()){
					releaseIds = PersistenceUtils.grabIds(releaseOrder);
				}

				String releasePart = (releaseIds == null) ? "ReleaseID IS NOT NULL" : ("ReleaseID IN (" + StringUtils.join(releaseIds, ",") + ")");
				String referenceToTrackerPart = (releaseIds == null) ? (" AND referenceToTracker IN ('" + releaseTrackerId + "') ") : "";
				resultCbQL = "SELECT ReleaseID AS 'Release'" + ((cbQLGroupByPart != null) ? (", " + cbQLSelectPart) : ", ")
						+ "COUNT(1) AS COUNT WHERE " + projectAndTrackerIdPart + " " +
						releasePart + " AND workItemStatus NOT IN ('Resolved','Closed') " + referenceToTrackerPart + " AND " +
						cbQLFilterPart + "GROUP BY 'Release'" + ((cbQLGroupByPart != null) ? (", " + cbQLGroupByPart) : " ") + cbQLOrderByPart;
			}
		}
		else {
			// The "recursive" parameter is read with Boolean.valueOf, so only a case-insensitive
			// "true" switches to the id list that ReportSelectorSupport gathers for the release
			// and its descendants.
			Boolean recursive = Boolean.valueOf(request.getParameter("recursive"));
			String releaseIds = (releaseId == null) ? null : releaseId.toString();
			if (Boolean.TRUE.equals(recursive)) {
				ReportSelectorSupport reportSelectorSupport = ReportSelectorSupport.getInstance();
				releaseIds = reportSelectorSupport.getRecursiveReleaseIds(user, releaseId);
			}

			resultCbQL = "SELECT ReleaseID AS 'Release'" + ((cbQLGroupByPart != null) ? (", " + cbQLSelectPart) : ", ")
					+ "COUNT(1) AS COUNT WHERE " + projectAndTrackerIdPart +
					" ReleaseID IN (" + releaseIds + ") AND workItemStatus NOT IN ('Resolved','Closed') AND " +
					cbQLFilterPart + "GROUP BY 'Release'" + ((cbQLGroupByPart != null) ? (", " + cbQLGroupByPart) : " ") + cbQLOrderByPart;
		}

		return resultCbQL;
	}

	/**
	 * Converts a comma separated list of ids into a comma separated list of integers, skipping non-numeric entries.
	 */
	private static String toIdList(String ids) {
		// Entries are trimmed before parsing, so " 12" counts; entries that do not parse are
		// dropped and a null or empty input yields an empty string, which callers check before
		// adding a condition.
		List<Integer> result = new ArrayList<Integer>();
		String[] parts = StringUtils.split(ids, ",");
		if (parts != null) {
			for (String part : parts) {
				Integer id = Common.tryToCreateInteger(StringUtils.trim(part));
				if (id != null) {
					result.add(id);
				}
			}
		}
		return StringUtils.join(result, ",");
	}

	/**
	 * A release tracker with no release or a real release gives all versions of that tracker; a
	 * real release without a tracker gives the versions of the release's own tracker; the backlog
	 * id -1 or no input gives null, which getCbQL reads as "no release list". References are fully
	 * resolved in both lookups.
	 */
	public List<TrackerItemDto> getReleaseOrder(UserDto user, Integer releaseId, Integer releaseTrackerId) {
		boolean releaseScope = releaseTrackerId != null;
    	
    	if (releaseScope && (releaseId == null || (releaseId != null && !releaseId.equals(-1)))) {
    		TrackerDto releaseTracker = trackerManager.findById(user, releaseTrackerId);
    		return findPlannerVersions(user, releaseTracker, true);
    	}
    	else if (releaseId != null && !releaseId.equals(-1)) {
    		TrackerItemDto release = trackerItemManager.findById(user, releaseId);
    		return findPlannerVersions(user, release.getTracker(), true);
    	}
    	
    	return null;
	}
	
	/**
	 * Null when getReleaseTracker finds no tracker for the given ids.
	 */
	public ProjectDto getProject(UserDto user, Integer releaseId, Integer releaseTrackerId) {
		TrackerDto releaseTracker = getReleaseTracker(user, releaseId, releaseTrackerId);
		return releaseTracker == null ? null : releaseTracker.getProject();
	}
		
	/**
	 * Takes the tracker id when no release or the backlog id -1 is given; a real release id wins
	 * over a tracker id and yields the tracker the release belongs to; nothing usable yields null.
	 */
	public TrackerDto getReleaseTracker(UserDto user, Integer releaseId, Integer releaseTrackerId) {
		boolean releaseScope = releaseTrackerId != null;
        
    	if (releaseScope && (releaseId == null || (releaseId != null && releaseId.equals(-1)))) {
    		return trackerManager.findById(user, releaseTrackerId);
    	}
    	else if (releaseId != null && !releaseId.equals(-1)) {
    		TrackerItemDto release = trackerItemManager.findById(user, releaseId);
    		return release.getTracker();
    	}
    	else {
    		return null;
    	}
	}
	
	/**
	 * Ranks come from the rank holder stored in the release's ISSUE_ORDER choice field: walking
	 * that stored order, only ids present in releaseItems are numbered from 1, and a repeated id
	 * keeps its first rank. Items with no stored rank follow in input order. Stored order [9,4,7]
	 * with items [4,5,9] gives 9→1, 4→2, 5→3. With no choice list or no rank holder, the input
	 * order is used.
	 */
	public Map<Integer, Integer> getItemIdsAndRanks(TrackerItemDto release, List<Integer> releaseItems) {
		Map<Integer, Integer> itemIdsAndRanks = new HashMap<Integer, Integer>();

		List<ArtifactDto> issuesByVersionChoiceList = (List<ArtifactDto>) release.getChoiceList(TrackerItemFieldHandler.ISSUE_ORDER_CHOICE_FIELD_INDEX);
		if (issuesByVersionChoiceList != null && !issuesByVersionChoiceList.isEmpty()) {
			TrackerItemRankHolderDto itemRankHolderDto = TrackerItemRankHolderDto.narrow(issuesByVersionChoiceList.get(0));
			if (itemRankHolderDto != null) {
				List<IdentifiableDto> order = itemRankHolderDto.getOrderOfTrackerItems();
				int index = 1;

				for (IdentifiableDto item : order) {
					for (Integer itemId : releaseItems) {
						if (itemId.equals(item.getId()) && !itemIdsAndRanks.containsKey(itemId)) {
							itemIdsAndRanks.put(itemId, index);
							index++;
						}
					}
				}

				//The items whose rankings are not stored will be ranked after those that are.
				for (Integer itemId : releaseItems) {
					if (!itemIdsAndRanks.containsKey(itemId)) {
						itemIdsAndRanks.put(itemId, new Integer(index));
						index++;
					}
				}
			}
			else {
				itemIdsAndRanks = getDefaultRanks(releaseItems);
			}
		}
		else {
			itemIdsAndRanks = getDefaultRanks(releaseItems);
		}

		return itemIdsAndRanks;
	}
		
	/**
	 * Numbers the items in the order of the stored project backlog, starting at 1; unlike
	 * getItemIdsAndRanks, items missing from the stored order get no entry, and a null tracker
	 * yields an empty map.
	 */
	public Map<Integer, Integer> getItemIdsAndRanksForBacklog(TrackerDto releaseTracker, List<Integer> releaseItems) {
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();

		if (releaseTracker != null) {
			ProjectDto project = releaseTracker.getProject();
			List<Integer> orderItemIdsInBacklog = versionControllerSupport.getProjectBacklogOrder(project);
			int index = 1;

			for (final Integer orderItemId : orderItemIdsInBacklog) {
				if (releaseItems.contains(orderItemId)) {
                    result.put(orderItemId, index);
                    index++;
				}
			}
		}

		return result;
	}

	/**
	 * Ranks the items in their given order, starting from 1.
	 */
	private Map<Integer, Integer> getDefaultRanks(List<Integer> releaseItems) {
		// Example: [12, 7, 30] gives 12→1, 7→2, 30→3; a repeated id keeps its later rank while the
		// counter still advances.
		int index = 1;
		Map<Integer, Integer> itemIdsAndRanks = new HashMap<Integer, Integer>();
		for (Integer itemId : releaseItems) {
			itemIdsAndRanks.put(itemId, index);
			index++;
		}
		return itemIdsAndRanks;
	}
	
	public Map<Integer, Integer> getItemIdsAndRatings(List<Integer> releaseItems) {
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();
		
		// The -1 argument is passed to the DAO as given; items without rating statistics get no
		// entry.
		List<ObjectRatingStatsDto> ratings = objectRatingDao.findRatingForItems(releaseItems, -1);
		for (ObjectRatingStatsDto stat : ratings) {
			// The average is floored, so 3.7 is stored as 3.
			result.put(stat.getId(), (int) Math.floor(stat.getAverageRating()));
		}

		return result;
	}

	public Map<Integer, String> getItemIdsAndColors(List<TrackerItemDto> releaseItems) {
		// Colors come from the category coloring tree built over exactly these items, keyed here
		// by item id instead of by DTO.
		Map<TrackerItemDto, String> colorMap = getColorMap(null, releaseItems);

		Map<Integer, String> results = new HashMap<Integer, String>();
		for (Map.Entry<TrackerItemDto, String> entry : colorMap.entrySet()) {
			results.put(entry.getKey().getId(), entry.getValue());
		}

		return results;
	}

	public Map<Integer, Integer> getItemIdsAndStoryPoints(List<TrackerItemDto> releaseItems) {
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();
		for (TrackerItemDto trackerItem : releaseItems) {
			Integer storyPoints = trackerItem.getStoryPoints();
			// A missing story point value is reported as 0, so totals can be summed without null
			// checks.
			result.put(trackerItem.getId(), (storyPoints == null ? 0 : storyPoints));
		}
		return result;
	}
	
	public boolean isPlannerItem(TrackerItemDto item) {
		// A null item is never a planner item; otherwise any Closed or Resolved flag excludes it.
		if(item == null) {
			return false;
		}
		
		for(TrackerItemDto.Flag flag : flagsInappropriateForPlanner) {
			if(flag.check(item.getFlags())) {
				return false;
			}
		}
		
		return true;
	}
	
    public void retainPlannerItems(Collection<TrackerItemDto> items) {
        // Removes in place through the iterator, so the collection must support Iterator.remove.
        Iterator<TrackerItemDto> it = items.iterator();
		while(it.hasNext()) {
            TrackerItemDto item = it.next();
            if(!isPlannerItem(item)) {
                it.remove();
            }
        }
	}

	public void retainProjectBacklogItems(Collection<TrackerItemDto> items) {
		Iterator<TrackerItemDto> it = items.iterator();
		while(it.hasNext()) {
			TrackerItemDto item = it.next();
			// Keeps only non-null items with no versions; null entries and items planned into any
			// version are removed.
			if(item != null && !CollectionUtils.isNotEmpty(item.getVersions())) {
				continue;
			}
			it.remove();
		}
	}


	/**
     * Get Planner-appropriate items from the navigation history of the current user, filtered accordingly. Current
     * implementation uses item navigation history.
     * @param request
     * @param user
     * @return
     */
	@SuppressWarnings("unchecked")
	public List<TrackerItemDto> getHistory(HttpServletRequest request, UserDto user) {
		// Only history entries whose entity type matches the tracker item group type are taken;
		// other entity kinds are skipped.
		List<NavigationHistoryDto> historyItems = History.list(request, user);

		Integer issueTypeId = GroupTypeClassUtils.classToGroupType(TrackerItemDto.class);
		List<TrackerItemDto> items = new ArrayList<TrackerItemDto>();

		for (NavigationHistoryDto historyItem : historyItems) {
			if (issueTypeId.equals(historyItem.getEntityTypeId())) {
				items.add((TrackerItemDto) historyItem.getDto());
			}
		}

        retainPlannerItems(items);
		// Truncation runs after filtering, so up to 50 planner items survive even if earlier
		// history entries were dropped; subList returns a view of the filtered list.
		items = items.subList(0, Math.min(items.size(), HISTORY_MAX_SIZE));
		return items;
	}
	
	public List<TrackerItemDto> findPlannerVersions(UserDto user, TrackerItemDto parentVersion) {
		// The hierarchy from the cache already comes back as a fresh list, so sorting it here
		// never reorders the cached copy.
		List<TrackerItemDto> versions = findPlannerVersionAndDescendants(user, parentVersion, true);
		if (CollectionUtils.isNotEmpty(versions)) {
			// The comparator is checked with ComparatorIntegrityChecker before sorting, because
			// Collections.sort needs a consistent ordering.
			ComparatorIntegrityChecker.verifyTransitivity(VersionsViewModel.versionsComparator, versions, new ReleaseConverter());
			Collections.sort(versions, VersionsViewModel.versionsComparator);
		}
		return versions;
	}

	public List<TrackerItemDto> reorderPlannerVersions(List<TrackerItemDto> versions)
	{
		// Moves each top-level version (one without a parent item) behind the children that follow
		// it. Input [A, a1, a2, B, b1] with A and B top-level gives [a1, a2, A, b1, B]. Children
		// before the first top-level version are dropped; with no top-level version at all the
		// input list is returned as is; a null or empty input yields an empty list.
		List<TrackerItemDto> results = new ArrayList<TrackerItemDto>();
		TrackerItemDto backlogItem = null;
		if (CollectionUtils.isNotEmpty(versions))
		{
			for (TrackerItemDto version : versions)
			{
				if(backlogItem == null)
				{
					if(version.getParentItem() == null)
					{
						backlogItem = version;
					}
					continue;
				}

				//we are iterating over the sub items
				if(version.getParentItem() != null)
				{
					results.add(version);
				}
				else
				{
					//we are iterating over the next item
					results.add(backlogItem);
					backlogItem = version;
				}
			}
			//we reached the end of the versions, add the last backlog item to the results
			if(backlogItem == null)
			{
				// then we had no backlog item, nothing to be appended
				return versions;
			}
			results.add(backlogItem);
		}
		return results;
	}

	public List<TrackerItemDto> findPlannerVersions(UserDto user, TrackerDto tracker, boolean resolveAllReferences) {
		// All items of the release tracker are loaded; resolveAllReferences picks between
		// resolving every reference and only the permission references.
		List<TrackerItemDto> versions = trackerItemDao.findByTrackers(user, Collections.singleton(tracker), null, 0, null, true, true, resolveAllReferences ? TrackerItemRowHandler.RESOLVE_ALL_REFERENCES : TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);

		// The id lookup gives the tree-and-date comparator access to every release, so it can
		// compare items by their position in the hierarchy.
		Map<Integer, TrackerItemDto> allReleases = new HashMap<Integer, TrackerItemDto>(versions.size());
		for (TrackerItemDto release : versions) {
			allReleases.put(release.getId(), release);
		}
		Comparator<TrackerItemDto> comparator = new ReleaseComparatorByTreeHierarhyAndDate(new VersionComparatorByDate(), allReleases);

		if (CollectionUtils.isNotEmpty(versions)) {
			// Verified before sorting so an inconsistent ordering is caught by
			// ComparatorIntegrityChecker before Collections.sort runs.
			ComparatorIntegrityChecker.verifyTransitivity(comparator, versions, new ReleaseConverter());
			Collections.sort(versions, comparator);
		}
		
		return versions;
	}

	public List<TrackerItemDto> findPlannerVersions(UserDto user, TrackerDto tracker) {
		// Resolves only permission references, which is the lighter lookup.
		return findPlannerVersions(user, tracker, false);
	}

	public List<TrackerItemDto> findPlannerVersionAndDescendants(UserDto user, TrackerItemDto parentVersion, boolean includeParentVersion) {
		// Results are cached per user, parent version and include flag; a cache hit returns a new
		// list so callers may sort or trim it without touching the cached entry.
		VersionHierarchyCacheKey key = new VersionHierarchyCacheKey(user, parentVersion, includeParentVersion);

		Element cachedElem;
		if ((cachedElem = versionHierarchyCache.get(key)) != null) {
			List<TrackerItemDto> cachedList = (List<TrackerItemDto>) cachedElem.getValue();
			return new ArrayList<TrackerItemDto>(cachedList); //Do not return the object from the cache	
		}

		// All items of the parent's tracker are loaded and the descendants of the parent are
		// picked from them by VersionsViewModel.collectChildren.
		List<TrackerItemDto> releases = trackerItemManager.findByTracker(user, Arrays.asList(parentVersion.getTracker().getId()), null);

		List<TrackerItemDto> result = new ArrayList<TrackerItemDto>();
        if (includeParentVersion) {
            result.add(parentVersion);
        }
        result.addAll(VersionsViewModel.collectChildren(releases, parentVersion, true));

		// A separate copy is cached, so later changes the caller makes to the returned list do not
		// reach the cache.
		versionHierarchyCache.put(new Element(key, new ArrayList<TrackerItemDto>(result)));

		return result;
	}
	
	public void clearCache() {
		// Empties the whole cache, for every user and version, since there is no per-key removal
		// here.
		versionHierarchyCache.removeAll();
	}

	/**
	 * Paging cursor returned next to a page of items; a null PageInfo means nothing remains. The
	 * backlog pager leaves startVersionId null, and a version pager that stops at a version
	 * boundary leaves both item ids null so the next call starts at that version's top.
	 */
	public class PageInfo {
		
		/**
		 * The version where rendering should (re)start
		 */
		private final Integer startVersionId;
		
		/**
		 * The last rendered item within the specified version, may be <b>null</b>
		 */
		private final Integer lastItemIdRendered;

		/**
		 * The last item of the whole item list, may be <b>null</b>
		 */
		private final Integer lastItemId;

		public PageInfo(Integer startVersionId, Integer lastItemIdRendered, Integer lastItemId) {
			this.startVersionId = startVersionId;
			this.lastItemIdRendered = lastItemIdRendered;
			this.lastItemId = lastItemId;
		}
		
		public Integer getStartVersionId() {
			return startVersionId;
		}
		
		public Integer getLastItemIdRendered() {
			return lastItemIdRendered;
		}
		
		public Integer getLastItemId() {
			return lastItemId;
		}

		@Override
		public String toString() {
			return "PageInfo{" +
					"startVersionId=" + startVersionId +
					", lastItemIdRendered=" + lastItemIdRendered +
					'}';
		}
	}
	
	/**
	 * One page of items plus the cursor for the next page, or a null cursor when the page reaches
	 * the end.
	 */
	public class PagedPlannerItemList {
		
		private final PageInfo pageInfo;
		
		private final List<TrackerItemDto> items;

		public PagedPlannerItemList(PageInfo pageInfo, List<TrackerItemDto> items) {
			this.pageInfo = pageInfo;
			this.items = items;
		}

		public PageInfo getPageInfo() {
			return pageInfo;
		}

		public List<TrackerItemDto> getItems() {
			return items;
		}

		@Override
		public String toString() {
			return "PagedPlannerItemList{" +
					"pageInfo=" + pageInfo +
					", items=" + items +
					'}';
		}
	}

	/**
	 * Project backlog the type of controls used to manipulate backlog items
	 */
	public static enum BacklogControlType
	{
		/**
		 * Only the ordinal is stored in ProjectBacklogState.tabIndex, so reordering these
		 * constants changes which tab an existing state selects.
		 */
		FILTER,
		HISTORY
	}

	/**
	 * Value object to store the last used filter control and text value
	 */
	public static final class ProjectBacklogState
	{
		private final boolean isInitialized;
		private final Integer  tabIndex;
		private final String    filterText;

		/**
		 * Uninitialized default: first tab and empty filter text.
		 */
		public ProjectBacklogState()
		{
			isInitialized =false;
			tabIndex = 0;
			filterText = "";
		}

		public ProjectBacklogState(BacklogControlType type, String filterText)
		{
			isInitialized =true;
			tabIndex = type.ordinal();
			this.filterText = filterText;
		}

		public boolean isInitialized() {
			return isInitialized;
		}

		public Integer getTabIndex() {
			return tabIndex;
		}

		public String getFilterText() {
			return filterText;
		}

		@Override
		public String toString() {
			return "ProjectBacklogState{" +
					"isInitialized=" + isInitialized +
					", tabIndex=" + tabIndex +
					", filterText='" + filterText + '\'' +
					'}';
		}
	}

	/**
	 * Matches the trackers that are hidden or where the user cannot create new items
	 */
	private final class CanNotCreateNewItemTrackerPredicate implements Predicate<TrackerDto>
	{
		private final UserDto user;

		private CanNotCreateNewItemTrackerPredicate(UserDto user)
		{
			this.user = user;
		}

		@Override
		public boolean apply(TrackerDto tracker) {
			// A null tracker counts as hidden, and so does a visibility of exactly FALSE; a null
			// visibility does not.
			boolean hidden = tracker == null || Boolean.FALSE.equals(tracker.getVisible());
			// branches are never treated as hidden
			if (tracker != null && tracker.isBranch()) {
				hidden = false;
			}
			// Permission is checked without a request even when the tracker is already judged
			// hidden, and the result is the OR of both checks.
			boolean canCreate = trackerItemManager.canCreateNewItem(null, user, tracker);
			return hidden || !canCreate;
		}
	}

	public PagedPlannerItemList findPlannerBacklogIssuesInProject(UserDto user, HttpServletRequest request, ProjectDto project, List<TrackerItemDto> versions, PlannerFilterDescriptor filter, Integer itemIdToStartAfter, int maxReturnedItemCount) {
		// Backlog items are gathered from every tracker that references the given versions,
		// grouped by project and then flattened into one id list.
		Map<ProjectDto, List<TrackerDto>> allTackersOfProject = collectReferencingTrackersByProject(user, versions);

		List<Integer> trackerIds = new ArrayList<Integer>();
		for (Map.Entry<ProjectDto, List<TrackerDto>> entry : allTackersOfProject.entrySet()) {
			trackerIds.addAll(Collections2.transform(entry.getValue(), new Function<TrackerDto, Integer>() {
				@Nullable
				@Override
				public Integer apply(@Nullable TrackerDto trackerDto) {
					return trackerDto != null ? trackerDto.getId() : null;
				}
			}));
		}

		Criteria criteria = new Criteria();
		// Restricts to those trackers and to planner tracker types, newest modification first;
		// this order matters only until the stored backlog order is applied below.
		criteria.add(Restrictions.in("TASK.type_id", trackerIds));
		criteria.addOrder(Order.desc("TASK.modified_at"));
		criteria.add(Restrictions.in("TRACKER.desc_id", plannerItemTypeIds));

		// Test runs are allowed back in, unlike the general release views.
		Set<TrackerTypeDto> typesToExclude = new HashSet<TrackerTypeDto>(VersionsViewModel.TYPES_TO_EXCLUDE_FROM_RELEASE_VIEWS);
		typesToExclude.remove(TrackerTypeDto.TESTRUN);

		List<TrackerItemDto> items = VersionsViewModel.retainOnlyApplicableItemTypes(trackerItemDao.findByCriteria(user, criteria, flagsInappropriateForPlanner), typesToExclude);
        // Backlog means no version at all, so items planned anywhere are removed before ordering.
        retainBacklogItems(items);
		// The stored backlog order is applied before filtering, so paging offsets refer to the
		// ordered, filtered list.
		items = orderItemsInBacklog(request, user, items, project);

		items = applyFilterToItems(user, items, filter);

		int startOffset = 0;
		if (itemIdToStartAfter != null) {
			TrackerItemDto lastItemRendered = trackerItemManager.findById(user, itemIdToStartAfter);
			// Paging resumes after the last rendered item; if that item is no longer in the list
			// indexOf gives -1 and paging restarts from the top. Example: 30 items, last rendered
			// at index 9, page size 10 → items 10 to 19.
			startOffset = items.indexOf(lastItemRendered) + 1;
		}
		int endOffset = Math.min(items.size(), startOffset + maxReturnedItemCount);

		// Guards a negative maxReturnedItemCount, which would otherwise put the end before the
		// start.
		if (startOffset > endOffset) {
			startOffset = endOffset;
		}

		List<TrackerItemDto> itemsSubList = items.subList(startOffset, endOffset);

		PageInfo pageInfo = null;
		// A cursor is produced only when items remain after this page; it records the last item
		// shown and the last item overall, and leaves the version id null.
		if (endOffset < items.size()) {
			Integer lastItemId = CollectionUtils.isNotEmpty(itemsSubList) ? itemsSubList.get(itemsSubList.size() - 1).getId() : null;
			pageInfo = new PageInfo(null, lastItemId, items.get(items.size()-1).getId());
		}

		return new PagedPlannerItemList(pageInfo, itemsSubList);
	}
	
	public PagedPlannerItemList findPlannerIssuesInVersions(UserDto user, List<TrackerItemDto> versions) {
		// Loads every planner item of every version in one page with no filter.
		return findPlannerIssuesInVersions(user, versions, null, null, 0, Integer.MAX_VALUE);
	}

	public PagedPlannerItemList findPlannerIssuesInVersions(UserDto user, List<TrackerItemDto> versions, PlannerFilterDescriptor filter, Integer startVersionId, Integer itemIdToStartAfter, int maxReturnedItemCount) {
		List<TrackerItemDto> result = new ArrayList<TrackerItemDto>();
		PageInfo pageInfo = null;

		if (CollectionUtils.isNotEmpty(versions)) {
			// Paging starts at the first version unless a start version is given; versions before
			// it are skipped entirely.
			if (CollectionUtils.isNotEmpty(versions) && startVersionId == null) {
				TrackerItemDto firstVersion = versions.get(0);
				if (firstVersion != null) {
					startVersionId = firstVersion.getId();
				}
			}
			
			boolean startVersionReached = false;
			for (TrackerItemDto version : versions) {
				boolean currentlyOnStartVersion = version.getId().equals(startVersionId);
				if (currentlyOnStartVersion) {
					startVersionReached = true;
				}
				
				// Each version loads only what is left of the page. Example: page size 10, V1 with
				// 6 items, V2 with 8: V1 gives 6, V2 gives 4 and a cursor at its fourth item. If
				// V2 had exactly 4, the next version would find the window full and produce a
				// cursor pointing at its own start with no item ids.
				boolean isWindowFull = result.size() >= maxReturnedItemCount;
				boolean loadFromDb = startVersionReached && !isWindowFull;
				
				if (isWindowFull && pageInfo == null) {
					pageInfo = new PageInfo(version.getId(), null, null);
				}
				
				if (loadFromDb) {
					// The item cursor belongs only to the start version; later versions are read
					// from their first item.
					if (!currentlyOnStartVersion) {
						itemIdToStartAfter = null;
					}
					
					int maxItemsToBeLoaded = maxReturnedItemCount - result.size();
					PagedPlannerItemList pagedItems = findPlannerIssuesInVersion(user, version, filter, itemIdToStartAfter, maxItemsToBeLoaded);
					result.addAll(pagedItems.getItems());
					// Each loaded version overwrites the cursor; a version returns a non-null
					// cursor only when it filled the page, so the last one written is the right
					// place to resume.
					pageInfo = pagedItems.getPageInfo();
				}
				
			}
		}
		return new PagedPlannerItemList(pageInfo, result);
	}

	private PagedPlannerItemList findPlannerIssuesInVersion(UserDto user, TrackerItemDto version, PlannerFilterDescriptor filter, Integer itemIdToStartAfter, int maxReturnedItemCount) {
		Integer versionId = version.getId();

		// Items referring to the version through the version field, limited to planner tracker
		// types and excluding the Closed and Resolved flags; the result is keyed by version id.
		Map<Integer, List<TrackerItemDto>> resultMap = trackerItemManager.getTrackerItemDao().getReferringIssues(user, Collections.singleton(versionId), Collections.singletonMap(TrackerItemFieldHandler.VERSION_LABEL_ID, (List<Integer>) null), plannerItemTypeIds, flagsInappropriateForPlanner, null, 0);

		Set<TrackerTypeDto> typesToExclude = new HashSet<TrackerTypeDto>(VersionsViewModel.TYPES_TO_EXCLUDE_FROM_RELEASE_VIEWS);
		// Test runs stay in, as in the backlog pager.
		typesToExclude.remove(TrackerTypeDto.TESTRUN);

		List<TrackerItemDto> items = VersionsViewModel.retainOnlyApplicableItemTypes(resultMap.get(versionId), typesToExclude);
		// The version's own rank order is applied before filtering so that offsets match what the
		// page shows.
		items = versionControllerSupport.sortIssues(version, items, false, user);

		items = applyFilterToItems(user, items, filter);

		int startOffsetVersion = 0;
		if (itemIdToStartAfter != null) {
			TrackerItemDto lastItemRendered = trackerItemManager.findById(user, itemIdToStartAfter);
			// Same resume rule as in the backlog pager: a vanished cursor item restarts the
			// version from its first item.
			startOffsetVersion = items.indexOf(lastItemRendered) + 1;
		}

		int endOffsetVersion = Math.min(items.size(), startOffsetVersion + maxReturnedItemCount);

		if (startOffsetVersion > endOffsetVersion) {
			startOffsetVersion = endOffsetVersion;
		}

		List<TrackerItemDto> itemsSubList = items.subList(startOffsetVersion, endOffsetVersion);

		PageInfo pageInfo = null;
		// The cursor carries this version's id so the next call restarts inside the same version
		// after lastItemId.
		if (endOffsetVersion < items.size()) {
			Integer lastItemId = CollectionUtils.isNotEmpty(itemsSubList) ? itemsSubList.get(itemsSubList.size() - 1).getId() : null;
			pageInfo = new PageInfo(versionId, lastItemId, items.get(items.size()-1).getId());
		}

		return new PagedPlannerItemList(pageInfo, itemsSubList);
	}

	/**
	 * Project backlog is actually the same as issues with no version assigned
	 * @param items
	 */
	void retainBacklogItems(List<TrackerItemDto> items){
		// Removes in place; items must be non-null and the list must support Iterator.remove.
		Iterator<TrackerItemDto> it = items.iterator();
		while (it.hasNext()) {
			final TrackerItemDto item = it.next();
			boolean isNotABacklogItem = (item.getVersions() != null && !item.getVersions().isEmpty());
			if (isNotABacklogItem) {
				it.remove();
			}
		}
	}


	public Map<ProjectDto, List<TrackerDto>> findAllProjectTrackersWhereItemsCanbeAdded(UserDto user, List<TrackerTypeDto> trackerTypes) {
		// Linked map keeps projects in their sorted order; trackers within each project are sorted
		// too.
		Map<ProjectDto, List<TrackerDto>> trackersByProject = new LinkedHashMap<ProjectDto, List<TrackerDto>>();
		List<ProjectDto> projects = projectManager.findAll(user);
		Collections.sort(projects);
		for(ProjectDto project : projects) {
			List<TrackerDto> trackers = trackerManager.findByProjectAndTypes(user, project.getId(), trackerTypes);
			Collections.sort(trackers);

			trackersByProject.put(project, trackers);
		}

		// Drops trackers unsuitable for new items, then projects left with none; the returned map
		// is a filtered view of this one.
		trackersByProject = retainTrackersAppropriateForItemCreation(trackersByProject, user);

		return trackersByProject;
	}

	/**
	 * retain the trackers in the collection which are appropriate for creating new items
	 * @param trackers
	 * @param user
	 */
	public void retainTrackersAppropriateForItemCreation(Collection<TrackerDto> trackers, UserDto user)
	{
		// Category, test run and pull-request trackers are removed outright; others are removed
		// when hidden (branches excepted) or when the user may not create items in them.
		final CanNotCreateNewItemTrackerPredicate canNotCreateNewItem = new CanNotCreateNewItemTrackerPredicate(user);
		Iterator<TrackerDto> iterator = trackers.iterator();
		while (iterator.hasNext()) {
			TrackerDto tracker = iterator.next();
			if(tracker.isCategory() || tracker.isTestRun() || tracker.isPullRequest() ||canNotCreateNewItem.apply(tracker))
			{
				iterator.remove();
			}
		}

	}

	/**
	 * remove all the trackers where new item could not be created
	 * @param trackersByProject
	 * @param user
	 * @return
	 */
	public Map<ProjectDto, List<TrackerDto>> retainTrackersAppropriateForItemCreation(Map<ProjectDto, List<TrackerDto>> trackersByProject, UserDto user)
	{
		// A null map gives an immutable empty map, so callers must not add to that result.
		if(trackersByProject == null)
		{
			return Collections.emptyMap();
		}

		// The tracker lists inside the map are changed in place.
		for (List<TrackerDto> trackers : trackersByProject.values())
		{
			retainTrackersAppropriateForItemCreation(trackers, user);
		}

		// Maps.filterEntries returns a live filtered view of the same map, not a copy; projects
		// whose list became empty are hidden from it.
		trackersByProject = Maps.filterEntries(trackersByProject, new Predicate<Map.Entry<ProjectDto, List<TrackerDto>>>() {
			@Override
			public boolean apply(Map.Entry<ProjectDto, List<TrackerDto>> entry) {
				return (entry.getValue() != null) && !entry.getValue().isEmpty();
			}
		});

		return trackersByProject;
	}

	public List<TrackerItemDto> getVersionsToRenderForPaging(List<TrackerItemDto> versions, PagedPlannerItemList itemList) {
		// Versions that own at least one item of the page; reference wrappers are unwrapped to the
		// original item so set lookups compare like with like.
		Set<NamedDto> nonEmptyVersions = new HashSet<NamedDto>();

		for (TrackerItemDto item : itemList.getItems()) {
			List<? extends NamedDto> parentVersions = item.getVersions();
			if (CollectionUtils.isNotEmpty(parentVersions)) {
				for (NamedDto parentVersion : parentVersions) {
					final TrackerItemDto parentVersionItem;
					if (parentVersion instanceof TrackerItemReferenceWrapperDto) {
						parentVersionItem = ((TrackerItemReferenceWrapperDto) parentVersion).getOriginalTrackerItem();
					}
					else {
						parentVersionItem = (TrackerItemDto) parentVersion;
					}
					
					nonEmptyVersions.add(parentVersionItem);
				}
			}
		}

		// Keeps only versions from the ordered input that own an item on this page, preserving the
		// input order; an empty page yields no versions.
		Deque<TrackerItemDto> pagerVersions = new ArrayDeque<TrackerItemDto>(versions);

		Iterator<TrackerItemDto> it = pagerVersions.iterator();
		while (it.hasNext()) {
			TrackerItemDto version = it.next();
			if (!nonEmptyVersions.contains(version)) {
				it.remove();
			}
		}

		if (itemList.getPageInfo() != null) {
			Iterator<TrackerItemDto> dit = pagerVersions.descendingIterator();
			while (dit.hasNext()) {
				TrackerItemDto version = dit.next();
				if (!nonEmptyVersions.contains(version)) {
					dit.remove();
				}
			}
		}
		
		return new ArrayList<TrackerItemDto>(pagerVersions);
	}

	/**
	 * iterate over the issues related to the versions and orders the issues for one version
	 * @param request
	 * @param user
	 * @param versions
	 * @param items
	 * @return
     */
	public List<PlannerRenderedIssueList> getPlannerRenderedIssueLists(HttpServletRequest request, UserDto user, List<TrackerItemDto> versions, ProjectDto project, List<TrackerItemDto> items, TrackerItemDto currentVersion, boolean projectBacklogRequest) {
		List<PlannerRenderedIssueList> result = new ArrayList<PlannerRenderedIssueList>();

		// The user story and requirement tracker maps are computed once over all items and shared
		// by every rendered list.
		Map<Integer, Integer> userStoryIdMap = getTrackerIdMap(TrackerTypeDto.USERSTORY, user, items);
		Map<Integer, Integer> requirementIdMap = getTrackerIdMap(TrackerTypeDto.REQUIREMENT, user, items);
	
		if(!projectBacklogRequest) {
			for (TrackerItemDto versionToBeRendered : versions) {
				// Each version is rendered only with the items that belong to it, in its rank
				// order, with colors computed over that subset.
				List<TrackerItemDto> itemsForVersion = orderVersionItems(user, items, versionToBeRendered);

				Map<TrackerItemDto, String> colorMap = getColorMap(request, itemsForVersion);
				String html = plannerIssuesRenderer.render(request, issueStatusStyles, user, itemsForVersion, versionToBeRendered, colorMap, requirementIdMap, userStoryIdMap);

				String versionName = versionToBeRendered.getName();
				// The heading link is the breadcrumb from the root version down to this one.
				String versionNameUrl = renderVersionNamesAsBreadcrumb(request, versionToBeRendered);

				result.add(new PlannerRenderedIssueList(versionName, versionNameUrl, versionToBeRendered.getId(), html));
			}
		}
		else {
			// The backlog is rendered as one list headed by the "planner.project.backlog" message,
			// or "Project Backlog" if the key is missing, with no version id.
			Map<TrackerItemDto, String> colorMap = getColorMap(request, items);
			String html = plannerIssuesRenderer.render(request, issueStatusStyles, user, items, currentVersion, colorMap, requirementIdMap, userStoryIdMap);
			
			String projectBacklogLabel = messageSource.getMessage("planner.project.backlog", null, "Project Backlog", request.getLocale());
			String projectBacklogLabelUrl = "<a href=\"#\">" + projectBacklogLabel + "</a>";

			result.add(new PlannerRenderedIssueList(projectBacklogLabel, projectBacklogLabelUrl, null, html));
		}

		return result;
	}
	
	/**Returns a list of the items, ordered by rank for the given version.
	 * @param user
	 * @param items
	 * @param version
	 * @return
	 */
	public List<TrackerItemDto> orderVersionItems(UserDto user, List<TrackerItemDto> items, TrackerItemDto version) {
		// Ordering follows the version's full ranked item list from CardboardSupport; items passed
		// in but absent from that list are not returned.
		List<TrackerItemDto> itemsOrdered = cardboardSupport.getIssuesOrdered(user, version, false);
		List<TrackerItemDto> itemsForVersion = new ArrayList<TrackerItemDto>();

		for (TrackerItemDto item : itemsOrdered) {
			// List.contains makes this quadratic in the list sizes and relies on TrackerItemDto
			// equality.
			if(items.contains(item)) {
				itemsForVersion.add(item);
			}
		}
		
		logger.info("issue order for release  <" + version + "> after ranking: " + StringUtils.join(PersistenceUtils.grabIds(true, itemsForVersion), ","));
		
		return itemsForVersion;
	}

	/**
	 * order the items by the previously stored order
	 * @param request
	 * @param user
	 * @param items
	 * @param project
     * @return
     */
	public List<TrackerItemDto> orderItemsInBacklog(HttpServletRequest request, UserDto user, List<TrackerItemDto> items, ProjectDto project) {
		// Loads the items of the stored backlog order and puts them back in stored order, since
		// findById need not keep it.
		List<Integer> storedIssueIds = versionControllerSupport.getProjectBacklogOrder(project);
		List<TrackerItemDto> previouslyOrderedItemsInBacklog = trackerItemManager.findById(user, storedIssueIds);

		previouslyOrderedItemsInBacklog = PersistenceUtils.reoderByIds(previouslyOrderedItemsInBacklog, storedIssueIds);
		previouslyOrderedItemsInBacklog = cardboardSupport.addRaking(previouslyOrderedItemsInBacklog);

		// Stored entries that are no longer among the current backlog items are dropped.
		boolean hasChanged = previouslyOrderedItemsInBacklog.retainAll(items);

		// store the order again without the items that are no longer in the backlog
		if(hasChanged) {
			// The trimmed order is written back, so reading the backlog can update the stored
			// project order as a side effect.
			versionControllerSupport.updateIssueOrderInProjectBacklog(user, request, project, PersistenceUtils.grabIds(true,previouslyOrderedItemsInBacklog));
		}

		// Merges the current items with the stored order; how unranked items are placed is decided
		// by sortIssues.
		return versionControllerSupport.sortIssues(project, items, previouslyOrderedItemsInBacklog);
	}

	public String getPlannerRenderedMixedIssueList(HttpServletRequest request, UserDto user, List<TrackerItemDto> items) {
		Map<TrackerItemDto, String> colorMap = getColorMap(request, items);
		// Renders without a version and without the user story and requirement tracker maps.
		return plannerIssuesRenderer.render(request, issueStatusStyles, user, items, null, colorMap, null, null);	
	}
	
	private Map<TrackerItemDto, String> getColorMap(HttpServletRequest request, Collection<TrackerItemDto> items) {
		Locale locale = ControllerUtils.getLocale(request);
		// The coloring tree is built over exactly the given items, so an item's color can depend
		// on which other items are rendered with it.
		CategoryColoringSupport.Node tree = categoryColoringSupport.buildHierarchy(locale, items);
		return categoryColoringSupport.resolveColors(items, tree.toColorMap());
	}
	
	public void checkVersionPermissions(UserDto user, TrackerItemDto version) throws AccessRightsException {
		EntityCache cache = EntityCache.getInstance(user);
		
		// A null version and a version whose tracker denies issue_view both raise
		// AccessRightsException; the message adds the tracker only when the version exists.
		if (version == null || !cache.hasPermission(version.getTracker(), TrackerPermission.issue_view)) {
			throw new AccessRightsException("User " + user + " has not enough permissions to access " + version
					+ (version != null ? " in tracker " + version.getTracker() : ""));
		}
	}

	public boolean isNotVersion(TrackerItemDto version) {
		// True for null, unsaved or trackerless items and for items whose tracker is not a version
		// category.
		return version == null || version.getId() == null || version.getTracker() == null || !version.getTracker().isVersionCategory();
	}

	@SuppressWarnings("unchecked")
	private boolean isItemToBeFilteredOut(UserDto user, PlannerFilterDescriptor filter, final TrackerItemDto item) {
		// Checks run in order and the first match filters the item out; a null or empty filter
		// keeps everything.
		if (filter == null || filter.isEmpty()) {
			return false;
		}

		List<Integer> filterVersionIds = filter.getVersionIds();
		List<Integer> versionIds = getIdsOfNamedDtos(item.getVersions());
		List<Integer> trackerFilters = filter.getTrackerFilters();
		List<Integer> teamIds = filter.getTeamIds();

		// With a team filter, an item with no team is kept only when the filter contains -1; an
		// item with teams must share at least one with the filter.
		if (CollectionUtils.isNotEmpty(teamIds)) {
		    List<? extends NamedDto> teams = teamManager.getTeams(user, item);
		    List<Integer> ids = getIdsOfNamedDtos(teams);

		    if (ids.isEmpty() && !teamIds.contains(-1)) {
		        return true;
		    }

		    if (!ids.isEmpty() && !CollectionUtils.containsAny(teamIds, ids)) {
		        return true;
		    }
		}
		
		// A versionless item gets a single null id, so it survives the version filter only when
		// the filter ids contain null.
		if (versionIds.isEmpty()) {
			versionIds.add(null);
		}

		boolean byVersion;
		boolean byIssueName;
		boolean byAssignee;
		boolean byColoringItem;

		// Deleted and grouping items are always filtered out once a non-empty filter is given.
		if (!item.isDeleted() && !item.isGroupingItem()) {
			byVersion = filterVersionIds != null && !filterVersionIds.isEmpty() && Collections.disjoint(filterVersionIds, versionIds);
			if (byVersion) {
				return true;
			}

			// Name text filters only from three characters on, case-insensitive: "ab" is ignored,
			// "abc" must occur in the name.
			byIssueName = !StringUtils.isBlank(filter.getIssueText()) && filter.getIssueText().length() > 2
					&& !StringUtils.containsIgnoreCase(item
							.getName(), filter.getIssueText());
			if (byIssueName) {
				return true;
			}


			List<String> assignedToReferences = ReferenceHandlerSupport.getReferenceIdsList(item.getAssignedTo());

			// && binds tighter than ||: with the nobody value, items having any assignee are
			// dropped; with any other value, items not assigned to that reference are dropped.
			byAssignee = filter.getAssigneeReference() != null && (ASSIGNEE_NOBODY_ID.equals(filter.getAssigneeReference())
					&& CollectionUtils.isNotEmpty(assignedToReferences) || !ASSIGNEE_NOBODY_ID.equals(filter.getAssigneeReference()) && !assignedToReferences.contains(filter.getAssigneeReference()));
			if (byAssignee) {
				return true;
			}

			// The tracker filter list is expected to be non-null; an empty one means all trackers.
			if (!trackerFilters.isEmpty() && !trackerFilters.contains(item.getTracker().getId())) {
				return true;
			}

			byColoringItem = false;
			if (filter.getColoringItemId() != null) {
				// The coloring item is loaded for every item checked; if it is not found, this
				// check keeps the item.
				TrackerItemDto coloringItem = trackerItemDao.findById(filter.getColoringItemId());
				byColoringItem = coloringItem != null && !categoryColoringSupport.isRelated(item, coloringItem);
				if (byColoringItem) {
					return true;
				}
			}
		}
		else {
			return true;
		}

		return false;
	}

	public List<TrackerItemDto> applyFilterToItems(UserDto user, List<TrackerItemDto> items, PlannerFilterDescriptor filter) {
		// Works on a copy, so the caller's list is never changed; grouping items are removed even
		// when the filter is null or empty.
		items = new ArrayList<TrackerItemDto>(items);

		Iterator<TrackerItemDto> it = items.iterator();
		while (it.hasNext()) {
			TrackerItemDto item = it.next();
            if (item.isGroupingItem() || isItemToBeFilteredOut(user, filter, item)) {
				it.remove();
			}
		}
		return items;
	}

	private List<Integer> getIdsOfNamedDtos(List<? extends NamedDto> namedDtos) {
		// Always returns a new mutable list, which isItemToBeFilteredOut relies on when it adds a
		// null id.
		List<Integer> result = new ArrayList<Integer>();
		if (namedDtos != null) {
			for (NamedDto dto : namedDtos) {
				result.add(dto.getId());
			}
		}
		
		return result;
	}

	public List<TrackerItemDto> findVersionsForReleaseTracker(UserDto user, Integer trackerId) {
		return trackerItemManager.findByTracker(user, Arrays.asList(trackerId), null);
	}
	
	public List<TrackerItemDto> findOpenReleasesForReleaseTracker(UserDto user, Integer trackerId) {
		List<TrackerItemDto> openReleases = new ArrayList<TrackerItemDto>();
		List<TrackerItemDto> versions = trackerItemDao.findByTrackers(user, Arrays.asList(trackerId),
				null, 0, null, false, true, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
		for (TrackerItemDto version : versions) {
			// Only open top-level versions count; child versions and resolved or closed ones are
			// skipped.
			if (!version.isResolvedOrClosed() && version.getParent() == null) {
				openReleases.add(version);
			}
		}
		return openReleases;
	}

	public Map<ProjectDto, List<TrackerDto>> collectReferencingTrackersByProject(UserDto user, Collection<TrackerItemDto> versions) {
		// Keeps branches and trackers whose visibility is exactly TRUE; HashMultimap drops
		// duplicate trackers per project, and neither the projects nor the trackers come back in a
		// defined order.
		List<TrackerDto> trackers = collectReferencingTrackers(user, versions);
		
		Multimap<ProjectDto, TrackerDto> multimap = HashMultimap.create();
		for (TrackerDto tracker : trackers) {
			if (tracker.isBranch() || tracker.getVisible() != null && tracker.getVisible()) {
				multimap.put(tracker.getProject(), tracker);
			}
		}
		
		Map<ProjectDto, Collection<TrackerDto>> map = multimap.asMap();
		Map<ProjectDto, List<TrackerDto>> result = new HashMap<ProjectDto, List<TrackerDto>>();
		for (Map.Entry<ProjectDto, Collection<TrackerDto>> entry : map.entrySet()) {
			result.put(entry.getKey(), new ArrayList<TrackerDto>(entry.getValue()));
		}
		return result;
	}
	
	public Map<ProjectDto, List<TrackerDto>> collectReferencingTrackersByProjectFilteredByAllowedTypes(UserDto user, Collection<TrackerItemDto> versions) {
		Map<ProjectDto, List<TrackerDto>> trackersByProject = collectReferencingTrackersByProject(user, versions);
		Map<ProjectDto, List<TrackerDto>> result = new HashMap<ProjectDto, List<TrackerDto>>(trackersByProject.size());
		for (ProjectDto project : trackersByProject.keySet()) {
			List<TrackerDto> allTrackers = trackersByProject.get(project);
			// A project stays in the result even when none of its trackers has a planner type,
			// with an empty list.
			if (allTrackers != null && CollectionUtils.isNotEmpty(allTrackers)) {
				List<TrackerDto> filteredTrackers = new ArrayList<TrackerDto>(allTrackers.size());
				for (TrackerDto tracker : allTrackers) {
					if (plannerItemTypes.contains(tracker.getType())) {
						filteredTrackers.add(tracker);
					}
				}
				result.put(project, filteredTrackers);
			}
		}
		return result;
	}
	
	public void sortTrackers(List<TrackerDto> trackers, final HttpServletRequest request, UserDto user) {
		final Locale locale = ControllerUtils.getLocale(request);
		final SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
		
		Collections.sort(trackers, new Comparator<TrackerDto>() {
			// Trackers are compared by localized label from the "tracker.<name>.label" message,
			// falling back to the raw name, using a Collator for the request locale.
			private final Collator collator = Collator.getInstance(locale);
			@Override
			public int compare(TrackerDto tracker1, TrackerDto tracker2) {
				final String name1 = resolver.getMessage("tracker." + tracker1.getName() + ".label", null, tracker1.getName());
				final String name2 = resolver.getMessage("tracker." + tracker2.getName() + ".label", null, tracker2.getName());
				return collator.compare(name1, name2);
			}
		});
	}

	// Maps each version id to the comma separated ids of its ancestors
	public Map<Integer, String> getParentIdsForVersions(UserDto user, Collection<TrackerItemDto> versions) {
		Map<Integer, String> result = new HashMap<Integer, String>();
		// Ancestor ids {3, 8} become "3,8"; the order inside the text follows the HashSet and is
		// not defined, and a root version maps to an empty string.
		for (Map.Entry<Integer, Set<Integer>> entry : getParentIdSetsForVersions(user, versions).entrySet()) {
			result.put(entry.getKey(), StringUtils.join(entry.getValue(), ","));
		}
		return result;
	}
	
	public void deleteVersionRecursively(UserDto user, TrackerItemDto parentVersion)
			throws AccessRightsException, ChangeVetoedException, TimeoutException {
		// Descendants are found among all items of the parent's tracker; together with the parent
		// they are removed in one call, and the set prevents duplicate ids.
		List<TrackerItemDto> allVersions = trackerItemManager.findByTracker(user, Arrays.asList(parentVersion.getTracker().getId()), null);
		List<TrackerItemDto> versionsToDelete = VersionsViewModel.collectChildren(allVersions, parentVersion, true);

		Collection<Integer> versionIdsToDelete = new HashSet<Integer>();
		versionIdsToDelete.add(parentVersion.getId());
		versionIdsToDelete.addAll(Collections2.transform(versionsToDelete, new Function<TrackerItemDto, Integer>() {
				@Nullable
				@Override
				public Integer apply(@Nullable TrackerItemDto trackerItemDto) {
					return trackerItemDto != null ? trackerItemDto.getId() : null;
				}
			}));

		trackerItemManager.remove(user, versionIdsToDelete, null);
	}
	
	// Maps each version id to the set of its ancestors' ids
	private Map<Integer, Set<Integer>> getParentIdSetsForVersions(UserDto user, Collection<TrackerItemDto> versions) {
		// The lookup lets findPathToRoot take versions already in hand instead of loading each
		// step by id.
		Map<Integer, TrackerItemDto> versionsLookup = PersistenceUtils.createLookupMap(versions);
		Map<Integer, Set<Integer>> result = new HashMap<Integer, Set<Integer>>(versions.size());

		for (TrackerItemDto version : versions) {
			List<TrackerItemDto> pathToRoot = findPathToRoot(user, version, versionsLookup);
			HashSet<Integer> ids = new HashSet<Integer>(Collections2.transform(pathToRoot, new Function<TrackerItemDto, Integer>() {
				@Nullable
				@Override
				public Integer apply(@Nullable TrackerItemDto trackerItemDto) {
					return trackerItemDto != null ? trackerItemDto.getId() : null;
				}
			}));
			
			// The version's own id is removed so only ancestors remain: path [R, A, V] gives {R,
			// A}.
			ids.remove(version.getId());

			result.put(version.getId(), ids);
		}
		
		return result;
	}
	
	public List<TrackerItemDto> findPathToRoot(UserDto user, TrackerItemDto version) {
		// Without a lookup every step of the path is loaded by id.
		return findPathToRoot(user, version, null);
	}

	public List<TrackerItemDto> findPathToRoot(UserDto user, TrackerItemDto version, Map<Integer, TrackerItemDto> releaseLookup) {
		ArrayList<TrackerItemDto> path = new ArrayList<TrackerItemDto>();
		
		if (version == null) {
			return path;
		}
		
		// Walks upward through parent items, resolving each step from the lookup or by id so its
		// parent link is filled; revisiting a version raises IllegalStateException instead of
		// looping forever.
		while (version != null) {
			if (path.contains(version)) {
				throw new IllegalStateException("Circular reference detected in version hierarchy!");
			}

			if (releaseLookup != null && releaseLookup.containsKey(version.getId())) {
				version = releaseLookup.get(version.getId());
			} else {
				version = trackerItemManager.findById(user, version.getId());
			}

			path.add(version);

			version = version.getParentItem();
		}

		// Reversed so the root comes first: V under A under R gives [R, A, V]; a null version
		// gives an empty list.
		Collections.reverse(path);

		return path;
	}
	
	public void setVersionParent(UserDto user, TrackerItemDto version, TrackerItemDto newParentVersion) throws IllegalStateException {
		// The new parent is refused when the version lies on the new parent's path to the root,
		// which also covers making a version its own parent; a null parent gives an empty path and
		// clears the parent. Only the DTO is changed; nothing is saved here.
		if (!findPathToRoot(user, newParentVersion).contains(version)) {
			version.setParent(newParentVersion);
		} else {
			throw new IllegalStateException(
					"Cannot set any of a version's indirect children as a parent to that version!");
		}
	}
	
	public List<TrackerItemDto> getIssuesWithVersionFieldEditable(UserDto user, List<TrackerItemDto> items) {
		return getIssuesWithFieldEditable(user, items, TrackerItemFieldHandler.VERSION_LABEL_ID);
	}

	public List<TrackerItemDto> getIssuesWithFieldEditable(final UserDto user, List<TrackerItemDto> items, final Integer fieldId) {
		final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		
		// Items locked by another user or not editable are skipped; with a field id the field must
		// also remain in the item layout after filterFields; a null field id skips that last
		// check.
		return Lists.newArrayList(Iterables.filter(items, new Predicate<TrackerItemDto>() {
			@Override
			public boolean apply(@Nullable TrackerItemDto item) {
				if (trackerItemManager.isLockedByAnotherUser(user, item.getId())) {
					return false;
				}
				
				if (!fieldHandler.isEditable(item)) {
					return false;
				}
				
				TrackerLayoutDto layout = fieldHandler.filterFields(fieldHandler.getItemLayout(item), item, 2);
				return fieldId == null || layout.getField(fieldId) != null;
			}
		}));
	}

	@SuppressWarnings("unchecked")
	public String updateInplaceValueForItem(HttpServletRequest request, UserDto user, Integer itemId, String fieldName, String value) throws AccessRightsException, ChangeVetoedException, TimeoutException, ParseException {
		TrackerItemDto issue = trackerItemManager.findById(user, itemId);
		String newValue = null;

		if (issue != null) {
			// Changes are made on a new TrackerItemDto built from the loaded one and saved through
			// update at the end.
			issue = new TrackerItemDto(issue);

			if (fieldName.equals(NAME)) {
				// The name limit is 255 bytes, not characters, so multibyte names reach it sooner.
				if (PersistenceUtils.isByteLengthLonger(value, 255)) {
					throw new IllegalArgumentException("Issue name field is too long, maximum is 255");
				}
				issue.setName(value);
			} else if (fieldName.equals(STORY_POINTS)) {
				Integer integerValue = null;
				// Blank input clears story points; non-integers and negatives are rejected, while
				// 0 is accepted. Name and story point edits return null as the display value.
				if (StringUtils.isNotBlank(value)) {
					try {
						integerValue = Integer.valueOf(value);
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException("Story points value must be an integer or null!");
					}
					if (integerValue < 0) {
						throw new IllegalArgumentException("Story points value must be a positive integer!");
					}
				}
				issue.setStoryPoints(integerValue);
			}
            else if (fieldName.equals(ASSIGNED_TO)) {
                // Text is resolved into users and roles for the assigned-to field; the display
                // value lists user alias names or role names joined with ", ", or "--" when none
                // remain.
                List<? extends NamedDto> usersAndRoles = (List<? extends NamedDto>) ReferenceHandlerSupport.resolveReferencesToIdentifiables(user, issue.getTracker().getId(), TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, value);
                issue.setAssignedTo(usersAndRoles);

                Collection<String> userNamesList = Collections2.transform(usersAndRoles, new Function<NamedDto, String>() {
                    @Override
                    @Nullable
                    public String apply(@Nullable NamedDto userDto) {
                        return userDto != null ? (userDto instanceof UserDto ? UserManager.getInstance().getAliasName((UserDto) userDto) : userDto.getName()) : null;
                    }
                });
                // Entries whose name resolves to null are left out of the joined text.
                userNamesList.removeAll(Collections.singleton((String)null));

                String userNames = StringUtils.join(userNamesList, ASSIGNEE_NAME_SEPARATOR);
				newValue = StringUtils.isBlank(userNames) ? NO_ASSIGNEES : userNames;
            }
            else {
				TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
                // Any other field name is looked up on the item's layout and treated as a
                // reference field whose values are tracker items; an unknown name raises
                // CodebeamerInputValidationException.
                TrackerLayoutLabelDto teamField = fieldHandler.getItemFieldByName(issue, fieldName);

                if (teamField == null) {
                    throw new CodebeamerInputValidationException("Unknown field: " + fieldName);
                }

                List<? extends NamedDto> teams = (List<? extends NamedDto>) ReferenceHandlerSupport.resolveReferencesToIdentifiables(user, issue.getTracker().getId(), teamField.getId(), value);
                teamField.setValue(issue, teams);

				List<String> coloredTeamNames = new ArrayList<String>();
				for (NamedDto team : teams) {
					// Each value is shown in its own category color with its name HTML-escaped.
					String span = String.format("<span style=\"color:%s\">%s</span>", categoryColoringSupport.getSelfColor((TrackerItemDto) team), StringEscapeUtils.escapeHtml(team.getName()));
					coloredTeamNames.add(span);
				}

				newValue = StringUtils.join(coloredTeamNames, ", ");
            }

			// Saved with the request's action data, so the manager's permission and veto checks
			// apply and may throw.
			trackerItemManager.update(user, issue, new ActionData(request));
		}
		else
		{
			throw new IllegalArgumentException("Could not find tracker item to update with ID=" + itemId);
		}

		return newValue;
	}

	/**
	 * This method only finds the items affected by the field changes, does not compute their values
	 * @param user
	 * @param item
	 * @param fieldIds
	 * @return
     */
	private Set<TrackerItemDto> collectAffectedItemsAfterFieldChange(UserDto user, TrackerItemDto item, Collection<Integer> fieldIds) {
		Set<TrackerItemDto> result = new HashSet<TrackerItemDto>();
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		// Parents and descendants are both collected up front, though only the groups chosen below
		// are kept.
		List<TrackerItemDto> parents = cardboardSupport.getAllParents(item);
		List<TrackerItemDto> children = cardboardSupport.getDescendants(item);

		boolean atLeastOneAggregatedField = false;
		boolean atLeastOneDistributedField = false;
		// Any aggregation rule on a changed field affects the parents, any distribution rule
		// affects the descendants; the loop stops once both are known. Each field id must exist in
		// the item's layout.
		for (Integer fieldId : fieldIds) {
			TrackerLayoutLabelDto field = resolver.getItemLayout(item).getField(fieldId);

			if (field.getAggregationRuleId() != null) {
				atLeastOneAggregatedField = true;
			}
			if (field.getDistributionRuleId() != null) {
				atLeastOneDistributedField = true;
			}

			if (atLeastOneAggregatedField && atLeastOneDistributedField) {
				break;
			}
		}

		if (atLeastOneAggregatedField) {
			result.addAll(parents);
		}
		if (atLeastOneDistributedField) {
			result.addAll(children);
		}

		// Affected items are loaded again by id so the caller sees their stored values rather than
		// the copies from the hierarchy.
		return new HashSet<TrackerItemDto>(trackerItemManager.findById(user, result));
	}

	/**
	 * This method computes the values of the items affected by the filed changes, but does not store any changes to the db
	 * @param user
	 * @param item
	 * @param fieldName
	 * @return
     */
	public Map<Integer, Map<String, String>> buildPropagatedChanges(UserDto user, TrackerItemDto item, String fieldName) {
		Map<Integer, Map<String, String>> result = new HashMap<Integer, Map<String, String>>();

		// Only the keys in inplaceFields propagate; anything else returns an empty map.
		if (!inplaceFields.containsKey(fieldName)) {
			return result;
		}

		Set<Integer> fieldIds = Collections.singleton(inplaceFields.get(fieldName));
		Set<TrackerItemDto> affectedItems = collectAffectedItemsAfterFieldChange(user, item, fieldIds);

		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		BiMap<Integer, String> fieldNames = inplaceFields.inverse();

		// Result maps each affected item id to field key → display text; assignedTo also gets an
		// "_assignedTo" entry with the ids.
		for (TrackerItemDto affectedItem : affectedItems) {
			Map<String, String> changes = new HashMap<String, String>();

			for (Integer fieldId : fieldIds) {
				TrackerLayoutLabelDto field = resolver.getItemLayout(affectedItem).getField(fieldId);
				Object value = field.getValue(affectedItem);

				String fn = fieldNames.get(fieldId);

				boolean isAssignedTo = fn.equals(ASSIGNED_TO);
				// No assignees gives "--" with an empty id entry; a list gives names joined with
				// ", " and ids joined with ","; for two assignees with ids 4 and 9 the id entry is
				// "4,9" or "9,4", since both come from sets, which also merge duplicate names.
				if (value == null && isAssignedTo) {
					changes.put(fn, NO_ASSIGNEES);
					changes.put("_" + fn, StringUtils.EMPTY);
				} else if (isAssignedTo && (value instanceof Collection<?>)) {
					List<NamedDto> assignees = (List<NamedDto>) value;
					Set<Integer> ids = new HashSet<Integer>();
					Set<String> names = new HashSet<String>();
					for (NamedDto assignee : assignees) {
						ids.add(assignee.getId());
						names.add(assignee.getName());
					}
					changes.put(fn, StringUtils.join(names, ASSIGNEE_NAME_SEPARATOR));
					changes.put("_" + fn, StringUtils.join(ids, ","));
				}
				else {
					// Other fields are sent as their toString value, or an empty string when
					// unset.
					changes.put(fn, value != null ? value.toString() : StringUtils.EMPTY);
				}
			}

			result.put(affectedItem.getId(), changes);
		}

		return result;
	}
	
	private List<TrackerDto> collectReferencingTrackers(UserDto user, Collection<TrackerItemDto> versions) {
		// The versions' own trackers are included along with every tracker referencing them; the
		// set removes duplicates across versions.
		Set<TrackerDto> trackers = new HashSet<TrackerDto>();
		
		for (TrackerItemDto version : versions) {
			trackers.add(version.getTracker());
		}
		
		Set<Integer> trackerIds = PersistenceUtils.grabIdSet(trackers);
		// Invisible and test run trackers are passed as special filters to the referencing-tracker
		// lookup.
		Map<String, List<TrackerDto>> referencingTrackerMap = trackerManager.findReferencingTrackers(user, trackerIds, EnumSet.of(TrackerManager.SpecialTrackerFilter.Invisible, TrackerManager.SpecialTrackerFilter.Testruns), false);
		
		for (List<TrackerDto> referencingTrackers : referencingTrackerMap.values()) {
			if (referencingTrackers != null) {
				for (TrackerDto tracker : referencingTrackers) {
					trackers.add(tracker);
				}
			}
		}
		
		return new ArrayList<TrackerDto>(trackers);
	}
	
	/**
	 * Cache key for findPlannerVersionAndDescendants; equality compares the include flag and the
	 * ids of the user and the parent version, not the DTO instances.
	 */
	private class VersionHierarchyCacheKey {
		
		private final UserDto user;
		
		private final TrackerItemDto parentVersion;
		
		private final boolean includeParentVersion;

		private VersionHierarchyCacheKey(UserDto user, TrackerItemDto parentVersion, boolean includeParentVersion) {
			this.user = user;
			this.parentVersion = parentVersion;
			this.includeParentVersion = includeParentVersion;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			VersionHierarchyCacheKey that = (VersionHierarchyCacheKey) o;

			return includeParentVersion == that.includeParentVersion
					&& parentVersion.getId().equals(that.parentVersion.getId())
					&& user.getId().equals(that.user.getId());
		}

		@Override
		public int hashCode() {
			int result = user.hashCode();
			result = 31 * result + parentVersion.hashCode();
			result = 31 * result + (includeParentVersion ? 1 : 0);
			return result;
		}

		@Override
		public String toString() {
			return "VersionHierarchyCacheKey{" +
					"user=" + user +
					", parentVersion=" + parentVersion +
					", includeParentVersion=" + includeParentVersion +
					'}';
		}
	}
	
	private String renderVersionNamesAsBreadcrumb(HttpServletRequest request, TrackerItemDto version) {
		// Collects the version and its ancestors through parent items, nearest first.
		List<TrackerItemDto> namesAsArray = getVersionBreadcrumbsAsArray(version, new ArrayList<TrackerItemDto>());
		
		// If any name is blank, all entries are loaded again by id so the labels can be shown.
		if (isNamePropertyMissing(namesAsArray)) {
			namesAsArray = trackerItemManager.findById(ControllerUtils.getCurrentUser(request), PersistenceUtils.grabIds(namesAsArray));
		}
		
		List<String> renderedNames = new ArrayList<String>(Collections2.transform(namesAsArray, new Function<TrackerItemDto, String>() {
			@Nullable
			@Override
			public String apply(@Nullable final TrackerItemDto v) {
				// Each entry links to "/item/<id>/planner" under the request's context path, with
				// the name HTML-escaped.
				if (v != null) {
					String url = "/item/" + v.getId() + "/planner";
					
					return "<a href='" + request.getContextPath() + url + "'>" + StringEscapeUtils.escapeHtml(v.getName()) + "</a>";
				}
				return "";
			}
		}));
		
		// Reversed so the root comes first: a sprint under a release renders as the release link,
		// " &rarr; ", then the sprint link.
		Collections.reverse(renderedNames);
		return StringUtils.join(renderedNames, " &rarr; ");
	}
	
	private boolean isNamePropertyMissing(List<TrackerItemDto> versions) {
		boolean result = false;

		for (TrackerItemDto version : versions) {
			if (StringUtils.isBlank(version.getName())) {
				result = true;
				break;

			}
		}
		
		return result;
	}
	
	private List<TrackerItemDto> getVersionBreadcrumbsAsArray(TrackerItemDto version, List<TrackerItemDto> names) {
		// Recursion follows parent items only as loaded on the DTOs; there is no cycle check here,
		// unlike findPathToRoot.
		names.add(version);
		if (version.getParentItem() != null) {
			names = getVersionBreadcrumbsAsArray(version.getParentItem(), names);
		}

		return names;
	}

    /**
     * Check whether the tracker object is supported by the planner or not
     * @param tracker
     * @return
     */
    public boolean isSupportedOnPlanner(TrackerDto tracker) {
        if(tracker == null)
        {
            return false;
        }

        // if we find the tracker from the planner item types we support the item itself
        if(plannerItemTypes.contains(tracker.getType()))
        {
            return true;
        }

        return false;
    }

	public List<TrackerItemDto> getIssuesWithTeamFieldEditable(UserDto user, List<TrackerItemDto> items) {
		List<TrackerItemDto> result = new ArrayList<TrackerItemDto>();
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		Map<TrackerDto, TrackerLayoutLabelDto> teamFieldsByTracker = new HashMap<TrackerDto, TrackerLayoutLabelDto>();

		for (TrackerItemDto issue : items) {
			// Items locked by another user are skipped before any layout work.
			if (trackerItemManager.isLockedByAnotherUser(user, issue.getId())) {
				continue;
			}

			// The team field is looked up once per tracker; containsKey keeps a null result cached
			// as well, so trackers without a team field are not asked again.
			if(!teamFieldsByTracker.containsKey(issue.getTracker())) {
				teamFieldsByTracker.put(issue.getTracker(), teamManager.getTeamField(user, issue.getTracker()));
			}

			TrackerLayoutLabelDto teamField = teamFieldsByTracker.get(issue.getTracker());
			if(teamField != null) {
				ReadOnlyLayoutDto layout = fieldHandler.getItemLayout(issue);
				// The item's own layout version of the field is used for the access check, since
				// it can differ from the tracker-level field.
				teamField = layout.getField(teamField.getId());

				if(fieldHandler.hasAccess(issue, layout, teamField, 2)) {
					result.add(issue);
				}
			}
		}

		return result;
	}

	public List<TrackerItemDto> getIssuesWithParamFieldEditable(UserDto user, List<TrackerItemDto> items, TrackerTypeDto trackerType) {
		List<TrackerItemDto> result = new ArrayList<TrackerItemDto>();
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		Map<TrackerDto, TrackerLayoutLabelDto> fieldsByTracker = new HashMap<TrackerDto, TrackerLayoutLabelDto>();

		for (TrackerItemDto issue : items) {
			// Locked and non-editable items are skipped; the field referencing the given tracker
			// type is looked up once per tracker.
			if (trackerItemManager.isLockedByAnotherUser(user, issue.getId()) || !fieldHandler.isEditable(issue)) {
				continue;
			}

			if(!fieldsByTracker.containsKey(issue.getTracker())) {
				fieldsByTracker.put(issue.getTracker(), getFieldByTrackerType(user, issue.getTracker(), trackerType));
			}

			TrackerLayoutLabelDto field = fieldsByTracker.get(issue.getTracker());
			// A field explicitly marked hidden is never editable here; a null hidden flag counts
			// as visible.
			if(field != null && (field.getHidden() == null || Boolean.FALSE.equals(field.getHidden()))) {
				ReadOnlyLayoutDto layout = fieldHandler.getItemLayout(issue);
				field = layout.getField(field.getId());

				if(fieldHandler.hasAccess(issue, layout, field, 2)) {
					result.add(issue);
				}
			}
		}

		return result;
	}

	public TrackerLayoutLabelDto getFieldByTrackerType(UserDto user, TrackerDto tracker, TrackerTypeDto trackerType) {
		return trackerManager.getFieldReferencingType(user, tracker, trackerType);
	}

	public Map getTrackerIdMap(TrackerTypeDto trackerType, UserDto user, List<TrackerItemDto> items){
		Map<Integer, Integer> trackerIdMap = new HashMap<Integer, Integer>();

		for (TrackerItemDto item : items) {
			// For each item, the field of its tracker that references the given type decides which
			// tracker ids are reachable through its reference filters.
			TrackerLayoutLabelDto layout = getFieldByTrackerType(user, item.getTracker(), trackerType);
			if(layout != null) {
				for (ReferenceFilterDto filter : layout.getReferenceFilters()) {
					if(filter.getReference() != null && filter.getReference().getId() != null) {
						// A tracker filter counts when that tracker has the requested type; a
						// project filter counts every matching tracker of that project found by
						// the filter's name. Later matches overwrite earlier ones, so an item ends
						// with the last matching tracker id.
						if (EntityCache.TRACKER_TYPE.equals(filter.getReference().getTypeId())) {
							TrackerDto tracker = trackerDao.findById(user, filter.getReference().getId());
							if(tracker != null && tracker.getType().equals(trackerType)) {
								trackerIdMap.put(item.getId(), tracker.getId());
							}
						}
						else if (EntityCache.PROJECT_TYPE.equals(filter.getReference().getTypeId())) {
							List<TrackerDto> projTrackers = trackerManager.findTrackers(user, filter.getReference().getId(), filter.getName());
							for(TrackerDto tracker : projTrackers) {
								if(tracker.getType().equals(trackerType)) {
									trackerIdMap.put(item.getId(), tracker.getId());
								}
							}
						}
					}
				}
			}
		}

		return trackerIdMap;
	}

	public boolean isGroupByReferenceField(HttpServletRequest request, String cbQL) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		QueryContext queryContext = new QueryContext();
		queryContext.addParameter(QueryContext.PARAM_TYPE.USER, user);
		queryContext.addParameter(QueryContext.PARAM_TYPE.LOCALE, request.getLocale());

		try {
			CbQLJsonImpl symbolVisitor = new CbQLJsonImpl(applicationContext, queryContext);
			// Only the first GROUP BY entry is examined; its extraInformation is JSON text with a
			// type name and a field id.
			JsonNode json = symbolVisitor.convertCbQL(cbQL);
			JsonNode groups = json.get("groupBy");
			String extraInfoString = groups.get("value").get(0).get("extraInformation").asText();
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode extraInfo = objectMapper.readTree(extraInfoString);
			String typeName = extraInfo.get("typeName").asText();
			Integer id = extraInfo.get("id").asInt();

			// Field ids 1, 72 and the tracker name extra field are never treated as reference
			// groupings, whatever their type name.
			if (id.equals(1) ||
					id.equals(72) ||
					id.equals(CbQLTrackerLayoutLabelDto.CbQLExtraField.TRACKER_NAME.getId())) {
				return false;
			}

			// Any parse failure or missing node ends here silently and yields false.
			if ("references".equalsIgnoreCase(typeName)) {
				return true;
			}
		}
		catch (Exception e) {
		}

		return false;
	}

	public List<Pair<Integer, Integer>> getGroupFieldIds(UserDto user, HttpServletRequest request, String cbQL) {
		List<JsonNode> groupFields = getGroupFields(user, request, cbQL);
		List<Pair<Integer, Integer>> groupFieldIds = new ArrayList<Pair<Integer, Integer>>();
		try {
			for (JsonNode jsonNode : groupFields) {
				// Each pair holds the field id and the tracker id, or null when the group field
				// carries no tracker id.
				int fieldId = jsonNode.get("id").asInt();
				Integer trackerId = jsonNode.get("trackerId") == null ? null : jsonNode.get("trackerId").asInt();
				// field 31 is left out
				if (fieldId != 31) {
					Pair<Integer, Integer> fieldAndTrackerId = Pair.of(new Integer(fieldId), trackerId);
					groupFieldIds.add(fieldAndTrackerId);
				}
			}
		}
		catch (Exception e) {
			//Could not find group fields.
			logger.warn("Could not get Group Field IDs.");
		}
		return groupFieldIds;
	}

	public List<JsonNode> getGroupFields(UserDto user, HttpServletRequest request, String cbQL) {
		List<JsonNode> groupFields = new ArrayList<JsonNode>();
		try {
			QueryContext queryContext = new QueryContext();
			queryContext.addParameter(QueryContext.PARAM_TYPE.USER, user);
			queryContext.addParameter(QueryContext.PARAM_TYPE.LOCALE, request.getLocale());
			CbQLJsonImpl symbolVisitor = new CbQLJsonImpl(applicationContext, queryContext);
			JsonNode structure = symbolVisitor.convertCbQL(cbQL);
			ObjectMapper objectMapper = new ObjectMapper();
			if (structure.get("groupBy") != null && structure.get("groupBy").get("value") != null) {
				ArrayNode groups = (ArrayNode) structure.get("groupBy").get("value");
				for (JsonNode group : groups) {
					// Each group's extraInformation text is parsed separately; on any error the
					// groups parsed so far are returned, which can be an empty list.
					JsonNode extraInformation = objectMapper.readTree(group.get("extraInformation").asText());
					groupFields.add(extraInformation);
				}
			}
		}
		catch (Exception e) {
			//Could not find group fields.
			logger.warn("Could not get Group Fields.");
		}
		return groupFields;
	}

	public List<Object> getGroupOrder(ProjectDto project, Integer fieldId) {
		return getGroupOrder(project, fieldId, PLANNER_GROUP_ORDER_ATTRIBUTE);
	}

	public List<Object> getBacklogGroupOrder(ProjectDto project, Integer fieldId) {
		return getGroupOrder(project, fieldId, PLANNER_BACKLOG_GROUP_ORDER_ATTRIBUTE);
	}

	public List<Object> getGroupOrder(ProjectDto project, Integer fieldId, String attributeName) {
		List<Object> result = new ArrayList<Object>();
		//PLANNER_GROUP_ORDER: <FieldId, List<Values>>
		Map<Integer,List<Object>> resultMap = (Map<Integer, List<Object>>) project.getAttribute(attributeName);
		if (resultMap != null) {
			return resultMap.get(fieldId.toString());
		}

		return result;
	}

	public void setGroupOrder(UserDto user, HttpServletRequest request, ProjectDto project, Integer fieldId, List<Object> order, Integer taskId, Integer referenceId, String position) throws Exception {
		setGroupOrder(user, request, project, fieldId, order, taskId, referenceId, position, PLANNER_GROUP_ORDER_ATTRIBUTE);
	}

	public void setBacklogGroupOrder(UserDto user, HttpServletRequest request, ProjectDto project, Integer fieldId, List<Object> order, Integer taskId, Integer referenceId, String position) throws Exception {
		setGroupOrder(user, request, project, fieldId, order, taskId, referenceId, position, PLANNER_BACKLOG_GROUP_ORDER_ATTRIBUTE);
	}

	public void setGroupOrder(UserDto user, HttpServletRequest request, ProjectDto project, Integer fieldId, List<Object> order, Integer taskId, Integer referenceId, String position, String attributeName) throws Exception {
		try {
			Map<String, List<Object>>  resultMap = (Map<String, List<Object>>) project.getAttribute(attributeName);
			// A stored map with no entry for this field takes the given order as is; an empty or
			// missing map is replaced by a new map holding only this field's order.
			if (resultMap != null && !resultMap.isEmpty()) {
				List<Object> newOrder = resultMap.get(fieldId.toString());
				if (newOrder == null) {
					resultMap.put(fieldId.toString(), order);
				}
				else {
					//First remove taskId from current order
					newOrder.remove(taskId);
					//Add taskId in the right place
					try {
						// The task is first removed, then placed before or after the reference:
						// [5,8,3], task 3 after 5 → remove gives [5,8], index 0, insert at 1 →
						// [5,3,8]. A missing reference makes indexOf -1, so "after" inserts at 0
						// and "before" throws and is caught, also inserting at 0.
						int index = newOrder.indexOf(referenceId);
						if (position.equals("before")) {
							newOrder.add(index, taskId);
						}
						else {
							newOrder.add(index + 1, taskId);
						}
					}
					catch (IndexOutOfBoundsException e) {
						logger.warn("Could not find reference element, add item in the beginning of the list.", e);
						newOrder.add(0, taskId);
					}
					resultMap.put(fieldId.toString(), newOrder);
				}
			}
			else {
				resultMap = new HashMap<String, List<Object>>();
				resultMap.put(fieldId.toString(), order);
			}

			// The attribute is set on a clone and saved with NO_PERMISSION_CHECK, so users without
			// project admin rights can still reorder groups; the stored map itself was already
			// changed in place above.
			ProjectDto clone = project.clone();
			clone.setAttribute(attributeName, resultMap);
			ActionData actionData  = new ActionData<ProjectDto>(request);
			actionData.setData(EnumSet.of(ProjectManager.ActionOptions.NO_PERMISSION_CHECK));

			projectManager.update(user, clone, actionData);
		}
		catch (Exception e) {
			logger.warn("Could not update Planner Group Order", e);
			// Any failure is logged and rethrown as a plain Exception carrying only the message,
			// so the original cause is not attached.
			throw new Exception(e.getMessage());
		}
	}

	public List<Integer> getGroupClosedStates(UserDto user, String cbQLVariable) {
		List<Integer> existingIds = new ArrayList<Integer>();

		// The setting is a JSON object keyed by cbQL variable; a missing setting, a missing key or
		// unreadable JSON all yield an empty list.
		String existing = userSettingSupport.getUserSetting(user, UserSetting.PLANNER_GROUP_CLOSED_STATES);
		ObjectMapper objectMapper = new ObjectMapper();

		try {
			if (existing == null) {
				return existingIds;
			}

			final JsonNode jsonNode = objectMapper.readTree(existing);
			JsonNode list = jsonNode.get(cbQLVariable);
			if (list == null) {
				return existingIds;
			}

			existingIds = objectMapper.convertValue(list, ArrayList.class);
		} catch (IOException e) {
			logger.warn(e);
		}

		return existingIds;
	}

	public Map<ProjectDto, List<TrackerDto>> getAllTrackersCompatibleWithDesignatedFields(UserDto user, TrackerItemDto version, Map<String, String> cbQLVariables, HttpServletRequest request) {
		// Uses the parent version and its sorted descendants as the version set.
		return getAllTrackersCompatibleWithDesignatedFields(user, findPlannerVersions(user, version), cbQLVariables, request);
	}

	public Map<ProjectDto, List<TrackerDto>> getAllTrackersCompatibleWithDesignatedFields(UserDto user, List<TrackerItemDto> versions, Map<String, String> cbQLVariables, HttpServletRequest request) {
		final Map<ProjectDto, List<TrackerDto>> result = new HashMap<ProjectDto, List<TrackerDto>>();

		// Trackers referencing the versions with planner types, then only those allowing new
		// items, then only those whose fields can take every given variable value; projects left
		// empty are dropped.
		Map<ProjectDto, List<TrackerDto>> referencingTrackersByProject = collectReferencingTrackersByProjectFilteredByAllowedTypes(user, versions);
		referencingTrackersByProject = retainTrackersAppropriateForItemCreation(referencingTrackersByProject, user);
		for (ProjectDto project : referencingTrackersByProject.keySet()) {
			List<TrackerDto> trackers = referencingTrackersByProject.get(project);

			trackers = filterTrackersHavingFields(request, user, trackers, cbQLVariables);

			if (CollectionUtils.isNotEmpty(trackers)) {
				result.put(project, trackers);
			}
		}

		return result;
	}

	public List<TrackerDto> filterTrackersHavingFields(HttpServletRequest request, UserDto user, List<TrackerDto> trackers, Map<String, String> cbQLVariables) {
		List<TrackerDto> result = new ArrayList<TrackerDto>();
		EntityCache entityCache = EntityCache.getInstance(user);

		for (TrackerDto tracker : trackers) {
			BasicLayoutDto trackerLayout = trackerManager.getBasicLayout(tracker.getId());
			boolean addTrackerToResults = true;

			//Check cbQLVariables one by one
			for (String cbQLVariable : cbQLVariables.keySet()) {
				final CbQLTrackerLayoutLabelDto cbQLField;

				// Custom field variables are written with parentheses and looked up with brackets:
				// "x(1)" becomes "x[1]".
				boolean isCustomField = cbQLVariable.contains("(");
				cbQLField = cbQLManager.getLabelForCbQLVariable(request, null, isCustomField ? cbQLVariable.replaceAll("\\(", "\\[").replaceAll("\\)", "\\]") : cbQLVariable, user, request.getLocale());

				// A blank value puts no constraint on the tracker; otherwise the value must have
				// the form "<group type>-<id>", so "9-42" is split into group type 9 and id 42 and
				// resolved through the EntityCache.
				if (StringUtils.isNotBlank(cbQLVariables.get(cbQLVariable))) {
					final String[] groupTypeAndId = cbQLVariables.get(cbQLVariable).split("-");
					Integer groupType = Common.tryToCreateInteger(groupTypeAndId[0]);
					Integer id = Common.tryToCreateInteger(groupTypeAndId[1]);

					NamedDto cbQLVariableValue = entityCache.get(groupType, id);
					// Tracker item values are checked against the field's reference configuration;
					// users fit user reference fields; projects, trackers and repositories need a
					// matching reference type; any other value, a field without reference type or
					// a missing field rules the tracker out.
					if (cbQLVariableValue instanceof TrackerItemDto) {
						addTrackerToResults = addTrackerToResults && isTrackerItemAllowedInField(request, user, tracker, trackerLayout, cbQLField, (TrackerItemDto) cbQLVariableValue);
					}
					else {
						TrackerLayoutLabelDto field = trackerLayout.getField(cbQLField.getId());
						if (field != null) {
							if (cbQLVariableValue instanceof UserDto && field.isUserReferenceField()) {
								// a user value fits a user reference field, the result stays as it is
							}
							else {
								Integer refType = field.getReferenceType();
								if (refType != null) {
									if (cbQLVariableValue instanceof ProjectDto) {
										addTrackerToResults = addTrackerToResults && EntityCache.PROJECT_TYPE.equals(refType);
									}
									else if (cbQLVariableValue instanceof TrackerDto) {
										addTrackerToResults = addTrackerToResults && EntityCache.TRACKER_TYPE.equals(refType);
									}
									else if (cbQLVariableValue instanceof ScmRepositoryDto) {
										addTrackerToResults = addTrackerToResults && EntityCache.REPOSITORY_TYPE.equals(refType);
									}
									else {
										addTrackerToResults = false;
									}
								}
								else {
									addTrackerToResults = false;
								}
							}
						}
						else {
							addTrackerToResults = false;
						}
					}
				}
			}

			if (addTrackerToResults) {
				result.add(tracker);
			}
		}

		return result;
	}

	public Map<ProjectDto, List<TrackerDto>> collectProjectAndTrackerIdsFromFieldReferenceConfig(HttpServletRequest request, UserDto user, final Object config) {
		final Map<ProjectDto, List<TrackerDto>> result = new HashMap<ProjectDto, List<TrackerDto>>();

		try {
			// The configuration is expected as an array of maps holding a project "id", an
			// "explicitly" list whose "trackers" entries carry "selected" and "id", and a "types"
			// list; any other shape throws, and the exception is swallowed, returning what was
			// collected so far.
			final Object[] configArray = (Object[]) config;

			for (Object configObject : configArray) {
				@SuppressWarnings("unchecked")
				Map<String, Object> configMap = (Map<String, Object>) configObject;

				final Integer projectId = (Integer) configMap.get("id");
				if (projectId != null) {
					ProjectDto project = projectManager.findById(user, projectId);

					final List<Integer> trackerIds = new ArrayList<Integer>();
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> explicitlyList = (List<Map<String, Object>>) configMap.get("explicitly");
					for (Map<String, Object> explicitly : explicitlyList) {
						Object trackersObject = explicitly.get("trackers");
						if (trackersObject != null) {
							@SuppressWarnings("unchecked")
							List<Map<String, Object>> trackersMap = (List<Map<String, Object>>) trackersObject;
							for (Map<String, Object> tracker : trackersMap) {
								if ((Boolean) tracker.get("selected") && !trackerIds.contains(tracker.get("id"))) {
									trackerIds.add((Integer) tracker.get("id"));
								}
							}
						}
					}

					@SuppressWarnings("unchecked")
					List<ReadOnlyNamedDto> typesList = (List<ReadOnlyNamedDto>) configMap.get("types");
					List<Integer> typeIds = new ArrayList<Integer>();
					for (ReadOnlyNamedDto type : typesList) {
						typeIds.add(type.getId());
					}

					// The project's trackers of the listed types are added to the explicitly
					// selected ones, without duplicates.
					List<TrackerDto> trackersOfTypes = trackerManager.findByProjectAndTypes(user, projectId, typeIds);

					List<TrackerDto> trackers = new ArrayList<TrackerDto>(trackerManager.findById(user, trackerIds));
					for (TrackerDto trackerOfType : trackersOfTypes) {
						if (!trackers.contains(trackerOfType)) {
							trackers.add(trackerOfType);
						}
					}

					Iterator<TrackerDto> it = trackers.iterator();
					while (it.hasNext()) {
						// Trackers where the user cannot create items are removed before merging.
						if (!trackerItemManager.canCreateNewItem(request, user, it.next())) {
							it.remove();
						}
					}

					// When a project appears in more than one configuration entry, the new
					// trackers are merged into its existing list; projects with no tracker left
					// are not added.
					if (result.get(project) != null) {
						List<TrackerDto> existingTrackers = result.get(project);

						Iterator<TrackerDto> it1 = existingTrackers.iterator();
						while (it1.hasNext()) {
							if (!trackerItemManager.canCreateNewItem(request, user, it1.next())) {
								it1.remove();
							}
						}

						for (TrackerDto tracker : trackers) {
							if (!existingTrackers.contains(tracker)) {
								existingTrackers.add(tracker);
							}
						}

						if (existingTrackers.size() > 0) {
							result.put(project, existingTrackers);
						}
					}
					else if (trackers.size() > 0) {
						result.put(project, trackers);
					}
				}
			}
		}
		catch (Exception e) {

		}

		return result;
	}

	private boolean isTrackerItemAllowedInField(HttpServletRequest request, UserDto user, TrackerDto tracker, BasicLayoutDto trackerLayout, CbQLTrackerLayoutLabelDto cbQLField, TrackerItemDto cbQLVariableValue) {
		boolean result = false;

		// The tracker must have the field and the field must have a reference type; otherwise the
		// value is not allowed.
		final TrackerLayoutLabelDto field = trackerLayout.getField(cbQLField.getId());
		if (field != null) {
			Object trackerConfiguration = null;
			Integer refType = field.getReferenceType();
			if (refType != null) {
				trackerConfiguration = trackerController.getReferenceConfig(request, user, new ArtifactRevision(tracker, null, null), field, refType, field.getReferenceFilters());
			}

			if (trackerConfiguration != null) {
				Map<ProjectDto, List<TrackerDto>> allowedProjectsAndTrackers = collectProjectAndTrackerIdsFromFieldReferenceConfig(request, user, trackerConfiguration);

				// The value is allowed only when its project is among the configured projects with
				// at least one tracker, and its own tracker is one of them.
				if (allowedProjectsAndTrackers.containsKey(cbQLVariableValue.getProject()) &&
						CollectionUtils.isNotEmpty(allowedProjectsAndTrackers.get(cbQLVariableValue.getProject()))) {

					result = allowedProjectsAndTrackers.get(cbQLVariableValue.getProject()).contains(cbQLVariableValue.getTracker());
				}
			}
		}

		return result;
	}

}
