/*
 * Serves the agile planner: the page itself, AJAX fragments of it, JSON data the page asks for,
 * and the updates it sends back. Fragment handlers resolve the scope (one release or sprint, or a
 * release tracker), load versions and items through PlannerSupport and CbQLManager, put results
 * into request attributes and render a JSP, either by view name or in-process into a JsonView. The
 * populateModel overloads funnel into one seven-argument variant that builds most page state.
 * Update handlers load items, change a clone or copy, and save through TrackerItemManager;
 * closed-group handlers keep their state in two user settings.
 */
package com.oblavel.codebeamer.controller.agile;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.IReportSelectorController;
import com.oblavel.codebeamer.controller.QueriesExportController;
import com.oblavel.codebeamer.controller.QueriesGroupInfo;
import com.oblavel.codebeamer.controller.QueriesResult;
import com.oblavel.codebeamer.controller.TrackerController;
import com.oblavel.codebeamer.controller.support.PlannerSupport;
import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.controller.support.RankedTrackerItemDto;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.VersionControllerSupport;
import com.oblavel.codebeamer.controller.support.branch.BranchNode;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.support.planner.CategoryColoringSupport;
import com.oblavel.codebeamer.controller.support.planner.stats.GroupIssuesByAssignee;
import com.oblavel.codebeamer.controller.support.planner.stats.OpenClosedStats;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TeamManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.support.AgileSupport;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.manager.tracker.item.TrackerItemUpdateFailure;
import com.oblavel.codebeamer.manager.trackeritems.TrackerItemPathBuilder;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.PredictableRandomColorGenerator;
import com.oblavel.codebeamer.persistence.dao.PlannerDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.PlannerMemberStatisticsDto;
import com.oblavel.codebeamer.persistence.dto.PlannerTeamStatisticsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerInputValidationException;
import com.oblavel.codebeamer.search.query.antlr.CbQLQueryHandler;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;
import com.oblavel.codebeamer.servlet.bugs.controller.VersionsViewModel;
import com.oblavel.codebeamer.servlet.bugs.docview.AverageRatingFilter;
import com.oblavel.codebeamer.servlet.bugs.docview.DocumentViewFilterForm;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.DefaultTrackerViewManager;
import com.oblavel.codebeamer.ui.view.table.PlannerDecorator;
import com.oblavel.codebeamer.ui.view.table.QueriesColumnDecorator;
import com.oblavel.codebeamer.ui.view.table.QueryResultTrackerLayoutDecorator;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.WikiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Keeps no mutable per-request state of its own: each handler takes the current user from the
 * request and works through the injected collaborators, and JSP fragments receive their data only
 * as request attributes set just before ControllerUtils.renderJSP runs.
 */
@Controller
public class PlannerController implements IReportSelectorController {

	private static final Logger logger = Logger.getLogger(PlannerController.class);

	/** Main planner page URL */
	private static final String PLANNER_JSP = "/agile/planner.jsp";

	/** AJAX planner UI - includes version list and issue lists */
	private static final String AJAX_PLANNER_JSP = "/agile/ajaxPlanner.jsp";

	/** AJAX planner: sub UI - includes only issue list */
	private static final String AJAX_PLAIN_ISSUE_LIST_JSP = "/agile/includes/plannerIssueList.jsp";

	/** Tracker selector UI for creating new issue in context of a planner. */
	private static final String SELECT_TRACKER_JSP = "/agile/selectTracker.jsp";

	/** AJAX: returns the in-place reference field selector UI fragment */
	private static final String RENDER_ASSIGNEE_FIELD_EDITOR_JSP = "/agile/includes/plannerAssigneeSelector.jsp";

	/** AJAX: returns the version statistics box */
	private static final String VERSION_STATS_JSP = "/agile/includes/plannerVersionStatsBox.jsp";

	/** AJAX: returns project backlog filter panel */
	private static final String FILTER_JSP = "/agile/includes/plannerBacklogFilter.jsp";

	/** AJAX: returns project backlog history list */
	private static final String HISTORY_JSP = "/agile/includes/plannerBacklogHistory.jsp";

	/** AJAX: returns coloring category selector */
	private static final String COLORED_RELATION_ITEMS_JSP = "/agile/includes/plannerColoredRelationItems.jsp";

	/**
	 * Boxed -1, compared with equals against request IDs; as a release ID it selects the project
	 * backlog, and in the tracker selector it means no specific release subject.
	 */
	private static final Integer MINUS_ONE = Integer.valueOf(-1);

	/**
	 * Page size for planner item lists and planner CbQL queries; the rating-filter rerun and the
	 * paged item list in populateModel both use it, while coloredRelationItems asks for 500
	 * instead.
	 */
	public static final int PAGE_SIZE = 100;

	@Autowired
	private UserManager userManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	/**
	 * Most planner logic sits behind this helper: CbQL rewriting, release order, ranks, version
	 * lookup, rendering of issue lists, and a cache that update handlers clear after saving.
	 */
	@Autowired
	private PlannerSupport support;

	/**
	 * Supplies issue-order handling (refresh after moves, who may reorder a release), the backlog
	 * order of a project, and edit-permission checks in the release tracker.
	 */
	@Autowired
	private VersionControllerSupport versionControllerSupport;
	/**
	 * Resolves the color field of items and their own colors, and builds the category tree shown
	 * when the planner is not grouped by a reference field.
	 */
	@Autowired
	private CategoryColoringSupport categoryColoringSupport;

	@Autowired
	private UserSettingSupport userSettingSupport;

	@Autowired
	private AgileSupport agileSupport;

	@Autowired
	private TeamManager teamManager;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private EntityReferenceResolver entityReferenceResolver;

    @Autowired
    private ColoredEntityIconProvider coloredEntityIconProvider;

	@Autowired
	private MessageSource messageSource;
	
	/**
	 * Field renderers handed to each PlannerDecorator built here, and used to render wiki links
	 * for new group headers.
	 */
	@Autowired
	protected DtoFieldRenderers trackerItemFieldRenderers;
	
	@Autowired
	protected QueryConditionWidgetSupport queryConditionWidgetSupport;
	
	@Autowired
	private CbQLManager cbQLManager;

	@Autowired
	private AverageRatingFilter averageRatingFilter;
	
	@Autowired
	private DefaultTrackerViewManager defaultTrackerViewManager;
	
	@Autowired
	private BranchSupport branchSupport;

	/**
	 * Both export endpoints hand their work to this controller, after at most rewriting the CbQL.
	 */
	@Autowired
	private QueriesExportController queriesExportController;

	@Autowired
	private ArtifactManager artifactManager;
	
	/**
	 * Used only to obtain the reference configuration of a field when listing trackers for a new
	 * group item.
	 */
	@Autowired
	private TrackerController trackerController;
	
	@Autowired @Qualifier("TRACKER_ITEM_GROUP")
	private CbQLQueryHandler<CbQLGroupByResultDto> cbqlGroupQueryHandler;

	/**
	 * Supplies the team and member statistics, including aggregated totals, over a list of
	 * versions.
	 */
	@Autowired
	private PlannerDao plannerDao;
	
	@Autowired
	private LocalizedTextRetriever localizedTextRetriever;

	/**
	 * Runs the planner CbQL for a release, sprint or the project backlog (releaseId -1) and
	 * returns the rendered queryResult.jsp HTML in a JsonView with text/html content type. The
	 * CbQL is first rewritten for the release order, group orders are looked up when the query
	 * groups, the column layout is chosen, optional average-rating filtering reruns the query
	 * restricted to matching IDs, and a PlannerDecorator renders the result.
	 */
	@Override
	@RequestMapping(value = "/planner/showPlanner.spr", method = RequestMethod.POST)
	public JsonView showReportSelectorResult(HttpServletRequest request,
											 String cbQL,
											 Integer reportId,
											 Integer projectId,
											 Integer trackerId,
											 Integer releaseId) throws Exception {
		// The release tracker and sprint history flag are not in the method signature, so they are
		// read as raw request parameters; sprintHistory may stay null and later be taken from a
		// saved report.
		UserDto user = ControllerUtils.getCurrentUser(request);
		Boolean sprintHistory = Common.tryToCreateBoolean(request.getParameter("sprintHistory"));
		Integer releaseTrackerId = Common.tryToCreateInteger(request.getParameter("releaseTrackerId"));	
		// The same release order feeds both the CbQL rewrite and runPlannerQuery, so the query
		// text and the ranking of its results refer to one list of releases.
		List<TrackerItemDto> releaseOrder = support.getReleaseOrder(user, releaseId, releaseTrackerId);

		// Only the rewritten query is run; the raw cbQL argument is consulted afterwards only to
		// detect a GROUP BY clause.
		String resultCbQL = support.getCbQL(request, cbQL, releaseId, releaseTrackerId, releaseOrder);

		ProjectDto project = support.getProject(user, releaseId, releaseTrackerId);
		// Without a project neither query variant can run, so the same result JSP is rendered with
		// nothing but a localized error message as a request attribute, and no exception reaches
		// the client.
		if (project == null) {
			logger.warn("Cannot detect project - releseId=" + releaseId + ", releaseTrackerId=" + releaseTrackerId);
			request.setAttribute("errorMessage", messageSource.getMessage("planner.no.project.error", null, request.getLocale()));

			JsonView jsonView = new JsonView("");
			jsonView.setContentType("text/html");

			String rendered = ControllerUtils.renderJSP(request, "/queries/queryResult.jsp");
			jsonView.setJson(rendered);
			return jsonView;
		}

		// Maps each group-by field ID to the stored order of its groups and stays empty for
		// ungrouped queries. The project backlog keeps its own group order, separate from the
		// release one, so releaseId -1 picks getBacklogGroupOrder.
		Map<Integer, List<Object>> groupOrders = new HashMap<>();
		if (StringUtils.containsIgnoreCase(cbQL, "GROUP BY")) {
			List<Pair<Integer, Integer>> groupFieldIds = support.getGroupFieldIds(user, request, resultCbQL);
			for (Pair<Integer, Integer> groupFieldId : groupFieldIds) {
				groupOrders.put(groupFieldId.getLeft(), (releaseId != null && releaseId.equals(Integer.valueOf(-1)))
						? support.getBacklogGroupOrder(project, groupFieldId.getLeft())
						: support.getGroupOrder(project, groupFieldId.getLeft()));
			}
		}

		// Column layout precedence: a fields parameter wins, then the saved report's layout, and
		// the default planner layout otherwise. If parsing the fields parameter throws, the
		// default layout set here stays in place.
		List<TrackerLayoutLabelDto> layoutList = cbQLManager.getDefaultPlannerLayoutList(request, user, request.getLocale());
		String fields = request.getParameter("fields");
		if (StringUtils.isNotBlank(fields)) {
			try {
				layoutList = queryConditionWidgetSupport.parseLayout(request, fields, user, request.getLocale(), trackerId);
			} catch (Throwable e) {}
		} else if (reportId != null) {
			// A report that is not found leaves both the default layout and the request's
			// sprintHistory untouched.
			CbQLDto report = cbQLManager.findById(user, reportId);
			if (report != null) {
				layoutList = cbQLManager.getQueryLayout(request, report, user, request.getLocale(), releaseTrackerId);
				// An explicit sprintHistory request parameter overrides the report's own setting;
				// only a missing one falls back to it.
				if (sprintHistory == null) {
					sprintHistory = report.getSprintHistory();
				}
			}
			
			// A report without result fields gets the default planner layout even though
			// getQueryLayout was already asked for its layout.
			if (report != null && (report.getResultFields() == null || report.getResultFields().isEmpty())) {
				layoutList = cbQLManager.getDefaultPlannerLayoutList(request, user, request.getLocale());
			}
		}

		Map<String, Object> model = new HashMap<>();
		// Rating filters arrive as a comma-separated list of AverageRatingInterval constant names;
		// any non-blank value switches to the two-pass query below.
		boolean existsRatingFilters = false;
		String ratingFilters = request.getParameter("ratingFilters");
		if (StringUtils.isNotBlank(ratingFilters)) {
			existsRatingFilters = true;
		}
		
		// With rating filters the first pass uses PagingParams built without the request or
		// PAGE_SIZE, and normal request paging is restored only for the second pass that produces
		// the shown page.
		CbQLManager.PagingParams pagingParams = new CbQLManager.PagingParams(request, PAGE_SIZE);
		if (existsRatingFilters) {
			pagingParams = new CbQLManager.PagingParams();
		}
		// releaseId -1 selects the project backlog query; project is non-null here because of the
		// earlier return, and any other releaseId, null included, runs the release query with the
		// release order.
		QueriesResult result = (releaseId != null && releaseId.equals(Integer.valueOf(-1)) && project != null)
				? cbQLManager.runPlannerBacklogQuery(request, resultCbQL, pagingParams, project, groupOrders)
				: cbQLManager.runPlannerQuery(request, resultCbQL, pagingParams, releaseOrder, project, groupOrders);
		

		if (existsRatingFilters) {
			// Collects the IDs of the first-pass items, keeps those whose average rating falls
			// into one of the requested intervals, and turns the survivors into an extra CbQL
			// condition. AverageRatingInterval.valueOf throws IllegalArgumentException on a name
			// that is not a constant of the enum.
			List<Integer> itemIds = PersistenceUtils.grabIds(result.getTrackerItems().getList());
			DocumentViewFilterForm filterForm = new DocumentViewFilterForm();
			String[] ratingFilterArray = StringUtils.split(ratingFilters, ',');
			List<AverageRatingFilter.AverageRatingInterval> ratingFilterList = new ArrayList<>();
			for (String ratingFilter : ratingFilterArray) {
				ratingFilterList.add(AverageRatingFilter.AverageRatingInterval.valueOf(ratingFilter));
			}
			
			filterForm.setRatingFilters(ratingFilterList);
			Collection<Integer> filtered = averageRatingFilter.filter(user, itemIds, filterForm);
			
			String filterIds = StringUtils.join(filtered, ",");
			// An empty or null filter result yields a condition on item ID 0 rather than an empty
			// IN list. Example: survivors 12 and 15 give ' AND item.id IN (12,15) '.
			String filterIdCbQLPart = (filtered != null && !filtered.isEmpty()) ? " AND item.id IN (" + filterIds + ") " : " AND item.id = 0 ";
			StringBuilder resultString = new StringBuilder(resultCbQL);
			// The condition is inserted one character before GROUP BY or ORDER BY, normally before
			// the space that precedes the keyword, so it lands ahead of the grouping or ordering
			// clause rather than after it. Example: 'a = 1 ORDER BY x' finds ORDER at index 6 and
			// inserts at 5, giving 'a = 1 AND item.id IN (12)  ORDER BY x'.
			if (StringUtils.containsIgnoreCase(resultCbQL, "GROUP BY")) {
				int groupByIndex = StringUtils.indexOfIgnoreCase(resultCbQL, "GROUP BY");
				resultString.insert((groupByIndex - 1), filterIdCbQLPart);
			} else if (StringUtils.containsIgnoreCase(resultCbQL, "ORDER BY")) {
				int orderByIndex = StringUtils.indexOfIgnoreCase(resultCbQL, "ORDER BY");
				resultString.insert((orderByIndex - 1), filterIdCbQLPart);
			} else {
				 resultString.append(filterIdCbQLPart);
			}

			resultCbQL = resultString.toString();
			// The rerun uses normal request paging and the same backlog-or-release choice as the
			// first pass, now on the narrowed query.
			pagingParams = new CbQLManager.PagingParams(request, PAGE_SIZE);
			result = (releaseId != null && releaseId.equals(Integer.valueOf(-1)) && project != null)
					? cbQLManager.runPlannerBacklogQuery(request, resultCbQL, pagingParams, project, groupOrders)
					: cbQLManager.runPlannerQuery(request, resultCbQL, pagingParams, releaseOrder, project, groupOrders);
		}
		
		List<QueriesGroupInfo> groups = result.getGroups();
		// The group depth comes from the first group; no groups means depth 0.
		int groupSize = (groups != null && !groups.isEmpty()) ? groups.get(0).getGroupSize() : 0;

		// The condition amounts to releaseId not being -1, null included, so the depth is reduced
		// by one only outside the project backlog. Example: a release query reporting depth 2
		// passes 1 to the JSP while the backlog keeps 2; a depth of 0 is never decremented.
		if (groupSize > 0 && ((releaseId != null && !releaseId.equals(-1)) || (releaseId == null))) {
			--groupSize;
		}

		// The decorator renders the result rows; backlog mode needs both releaseId -1 and a
		// project, and release scope is set exactly when no release tracker ID was sent.
		QueryResultTrackerLayoutDecorator decorator = new PlannerDecorator(trackerItemFieldRenderers,
																			result,
																			null,
																			request,
																			true,
																			false,
																			false);

		((PlannerDecorator) decorator).setBacklog(releaseId != null && releaseId.equals(-1) && project != null);
		((PlannerDecorator) decorator).setReleaseScope(releaseTrackerId == null);
		
		// Sprint history is loaded only when requested and the result page has items; it fetches
		// the reference-field history of exactly the listed items, so its size is bounded by the
		// page.
		if (Boolean.TRUE.equals(sprintHistory)
				&& result != null 
				&& result.getTrackerItems() != null
				&& CollectionUtils.isNotEmpty(result.getTrackerItems().getList())) {
			List<Integer> itemIds = PersistenceUtils.grabIds(result.getTrackerItems().getList());
			Map<Integer, List<VersionReferenceDto>> releaseFieldValues = trackerItemManager.getReferenceFieldHistory(user, itemIds, 31, true);
			decorator.setReleaseFieldValues(releaseFieldValues);
			decorator.setSprintHistory(true);			
		}

		// The model is assembled as a plain map and copied into request attributes below, because
		// queryResult.jsp is rendered in-process by ControllerUtils.renderJSP rather than through
		// a Spring view.
		model.put("errorMessage", result.getErrorMessage());
		model.put("excludedParams", "cbQl fields format");
		model.put("columnDecorator", new QueriesColumnDecorator(request.getLocale(), null));
		model.put("decorator", decorator);
		model.put("layoutList", layoutList);
		model.put("items", result.getTrackerItems());
		model.put("selectable", Boolean.FALSE);
		model.put("skipMarginDiv", Boolean.TRUE);
		model.put("forceOpenInNewWindow", Boolean.TRUE);
		model.put("browseTrackerMode", Boolean.FALSE);
		model.put("hideIconColumn", Boolean.TRUE);
		model.put("hideItemChildrenHandler", Boolean.TRUE);
		model.put("plannerMode", Boolean.TRUE);
		// The JSP gets the possibly reduced group depth computed above, not the raw value from the
		// query result.
		model.put("groupSize", groupSize);
		model.put("inlineEdit", Boolean.TRUE);
		model.put("inlineEditBuildTransitionMenu", Boolean.TRUE);

		for (String key : model.keySet()) {
			request.setAttribute(key, model.get(key));
		}
		JsonView jsonView = new JsonView("");
		jsonView.setContentType("text/html");
		String rendered = ControllerUtils.renderJSP(request, "/queries/queryResult.jsp");
		jsonView.setJson(rendered);
		return jsonView;
	}
	
	/**
	 * Returns extra data for items already on the page: data is JSON mapping a release ID, or -1
	 * for the project backlog, to item IDs, and the answer maps the same keys to item ID to a map
	 * of rank, rating, color and storyPoints. Malformed JSON or any failure during lookup is
	 * caught, and whatever was built so far, usually an empty map, is returned.
	 */
	@RequestMapping(value = "/planner/getPlannerAdditionalInfo.spr", method = RequestMethod.POST)
	@ResponseView
	public Map<Integer, Map<Integer, Map<String, Object>>> getPlannerAdditionalInfo(HttpServletRequest request, 
	                                @RequestParam(value = "releaseTrackerId", required = false) Integer releaseTrackerId, 
	                                @RequestParam String data) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Map<Integer, Map<Integer, Map<String, Object>>> result = new HashMap<>();
        if (data != null) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                // json: { ID : [list of other IDs]}
                Map<Integer, List<Integer>> idMap = mapper.readValue(data, new TypeReference<Map<Integer, List<Integer>>>(){});
                if (idMap != null && !idMap.isEmpty()) {
                    // Only the first key decides the mode: if it is -1 only the backlog entry is
                    // served and release keys sent with it are ignored; otherwise every key is
                    // looked up as a release.
                    Integer firstKey = idMap.keySet().iterator().next();
    				if (firstKey.equals(-1)) {
    				    // Project Backlog scope
    				    List<Integer> releaseItems = idMap.get(-1);
    				    // The backlog has no release item, so ranks come from the release tracker
    				    // named by releaseTrackerId instead.
    				    TrackerDto releaseTracker = trackerManager.findById(user, releaseTrackerId);
    				    result.put(-1, populatePlannerAdditionalItemInfos(user, releaseItems, null, releaseTracker));
    				} else {
                        // Entries are keyed by the ID of each release the lookup returns, so a key
                        // that resolves to no release gets no entry in the answer.
                        List<TrackerItemDto> releases = trackerItemManager.findById(user, idMap.keySet());
                        
                        for (TrackerItemDto release : releases) {
                            List<Integer> releaseItems = idMap.get(release.getId());
                            result.put(release.getId(), populatePlannerAdditionalItemInfos(user, releaseItems, release, null));
                        }
    				}
                }
            } catch (Throwable e) {
                
            }
        }
        
        return result;
	}
	
	/**
	 * Builds the info map for one release or for the backlog: a non-null releaseTracker selects
	 * backlog ranking, otherwise release is used. Every requested ID gets an entry, with null
	 * values where a lookup has nothing for it. Example: IDs [7, 9] with a rank only for 7 give 7
	 * -> {rank, rating, color, storyPoints} and 9 -> {rank: null, ...}.
	 */
	private Map<Integer, Map<String, Object>> populatePlannerAdditionalItemInfos(UserDto user, List<Integer> releaseItemIds, TrackerItemDto release, TrackerDto releaseTracker) {
        Map<Integer, Integer> itemIdsAndRanks = releaseTracker != null ? support.getItemIdsAndRanksForBacklog(releaseTracker, releaseItemIds) : support.getItemIdsAndRanks(release, releaseItemIds);
        
        // Colors and story points are read from the loaded items, while ranks and ratings come
        // from ID-based lookups.
        List<TrackerItemDto> releaseItems = trackerItemManager.findById(user, releaseItemIds);
        Map<Integer, Integer> itemIdsAndRatings = support.getItemIdsAndRatings(releaseItemIds);
        Map<Integer, String> itemIdsAndColors = support.getItemIdsAndColors(releaseItems);
        Map<Integer, Integer> itemIdsAndStoryPoints = support.getItemIdsAndStoryPoints(releaseItems);

        Map<Integer, Map<String, Object>> itemInfos = new HashMap<>();
        for (Integer itemId : releaseItemIds) {
            Map<String, Object> itemInfo = new HashMap<>();
            itemInfo.put("rank", itemIdsAndRanks.get(itemId));
            itemInfo.put("rating", itemIdsAndRatings.get(itemId));
            itemInfo.put("color", itemIdsAndColors.get(itemId));
            itemInfo.put("storyPoints", itemIdsAndStoryPoints.get(itemId));
            
            itemInfos.put(itemId, itemInfo);
        }
        
        return itemInfos;
    }

	/**
	 * Returns item ID to rank for the posted JSON list of item IDs, in the given release or, when
	 * releaseId resolves to no item, in the project backlog of the release tracker. Parse or
	 * lookup failures are caught and give an empty map.
	 */
	@RequestMapping(value = "/planner/getRanks.spr", method = RequestMethod.POST)
	@ResponseView
	public Map<Integer, Integer> getRanks(HttpServletRequest request,
										 @RequestParam Integer releaseId,
										 @RequestParam(value = "releaseTrackerId", required = false) Integer releaseTrackerId,
										 @RequestParam String data) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Map<Integer, Integer> result = new HashMap<>();
		ObjectMapper mapper = new ObjectMapper();
		try {
			List<Integer> itemIds = mapper.readValue(data, new TypeReference<List<Integer>>(){});
			TrackerItemDto release = trackerItemManager.findById(user, releaseId);
			if (release != null) {
				result = support.getItemIdsAndRanks(release, itemIds);
			} else {
				TrackerDto releaseTracker = trackerManager.findById(user, releaseTrackerId);
				result = support.getItemIdsAndRanksForBacklog(releaseTracker, itemIds);
			}
		} catch (Throwable e) {
			
		}

		return result;
	}
	
	/**
	 * Renders the user's recent item history, reduced to project backlog items, as queryResult.jsp
	 * HTML in a JsonView, with the same planner flags as the query result view but without a query
	 * result, groups or paging.
	 */
	@RequestMapping(value = "/planner/getHistoryItems.spr")
	public JsonView getHistoryItems(HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerItemDto> items =  support.getHistory(request, user);
		
		// The return value is not used, so retainProjectBacklogItems narrows the list returned by
		// getHistory itself before rendering.
		support.retainProjectBacklogItems(items);
		List<TrackerLayoutLabelDto> layoutList = cbQLManager.getDefaultPlannerLayoutList(request, user, request.getLocale());
		String fields = request.getParameter("fields");
		
		if (StringUtils.isNotBlank(fields)) {
			// A fields parameter that fails to parse keeps the default planner layout; the layout
			// is parsed without a tracker ID, unlike in showReportSelectorResult.
			try {
				layoutList = queryConditionWidgetSupport.parseLayout(request, fields, user, request.getLocale(), null);
			} catch (Throwable e) {
				
			}
		}
		
		Map<String, Object> model = new HashMap<>();
		// The decorator is built with a null QueriesResult, since the items here come from the
		// history rather than from a query.
		QueryResultTrackerLayoutDecorator decorator = new PlannerDecorator(trackerItemFieldRenderers,
																			null, 
																			null, 
																			request,
																			true, 
																			false, 
																			false);
		
		model.put("excludedParams", "cbQl fields format");		
		model.put("columnDecorator", new QueriesColumnDecorator(request.getLocale(), null));
		model.put("decorator", decorator);
		model.put("layoutList", layoutList);
		model.put("items", items);
		model.put("selectable", Boolean.FALSE);
		model.put("skipMarginDiv", Boolean.TRUE);
		model.put("forceOpenInNewWindow", Boolean.TRUE);
		model.put("browseTrackerMode", Boolean.FALSE);
		model.put("hideIconColumn", Boolean.TRUE);
		model.put("hideItemChildrenHandler", Boolean.TRUE);
		model.put("plannerMode", Boolean.TRUE);
		model.put("inlineEdit", Boolean.TRUE);
		model.put("inlineEditBuildTransitionMenu", Boolean.TRUE);

		for (String key : model.keySet()) {
			request.setAttribute(key, model.get(key));
		}
		JsonView jsonView = new JsonView("");
		jsonView.setContentType("text/html");
		String rendered = ControllerUtils.renderJSP(request, "/queries/queryResult.jsp");
		jsonView.setJson(rendered);
		return jsonView;
	}

	/**
	 * GET export: rewrites the CbQL for the release order exactly as showReportSelectorResult
	 * does, then hands over to QueriesExportController.showExport, whose view is returned
	 * unchanged.
	 */
	@RequestMapping(value = "/planner/export.spr", method = RequestMethod.GET)
	public ModelAndView export(HttpServletRequest request,
							   @RequestParam(required = false) String cbQl,
							   @RequestParam(required = false) String fields,
							   @RequestParam(required = false) Integer releaseId,
							   @RequestParam(required = false) Integer releaseTrackerId,
							   @RequestParam(required = false) Boolean sprintHistory,
							   String errorMsg) {
		
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerItemDto> releaseOrder = support.getReleaseOrder(user, releaseId, releaseTrackerId);
		String resultCbQL = support.getCbQL(request, cbQl, releaseId, releaseTrackerId, releaseOrder);

		return queriesExportController.showExport(request, null, resultCbQL, fields, releaseId, releaseTrackerId, sprintHistory, errorMsg);
	}

	/**
	 * POST export: passes every parameter, including the CbQL as received, straight to
	 * QueriesExportController.export without rewriting it.
	 */
	@RequestMapping(value = "/planner/export.spr", method = RequestMethod.POST)
	public ModelAndView export(HttpServletRequest request, HttpServletResponse response,
							   @RequestParam(required = false) Integer queryId,
							   @RequestParam(required = false) String cbQl,
							   @RequestParam(required = false) Integer excelExport,
							   @RequestParam(required = false) Integer project,
							   @RequestParam(required = false) String template,
							   @RequestParam(required = false) String officeExportUploadConversationId,
							   @RequestParam(required = false) String fields,
							   @RequestParam(required = false) Integer releaseId,
							   @RequestParam(required = false) Integer releaseTrackerId,
							   @RequestParam(required = false) Boolean sprintHistory) {

		return queriesExportController.export(request, response, queryId, cbQl, excelExport, project, template,
											  officeExportUploadConversationId, fields, releaseId, releaseTrackerId, 
											  sprintHistory);
	}
	
	/**
	 * The real servlet URL: shows the planner UI.
	 */
	@RequestMapping(value = "/planner/planner.spr", method = RequestMethod.GET)
	public String getPlanner(HttpServletRequest request, HttpServletResponse response,
							 @RequestParam(value = "task_id", required = false) Integer versionId,
							 @RequestParam(value = "tracker_id", required = false) Integer trackerId) throws IOException, AccessRightsException {
		// At least one scope ID is required; with neither, the handler answers 400 and returns a
		// null view name.
		if (versionId == null && trackerId == null) {
			response.setStatus(HttpStatus.BAD_REQUEST.value());
			return null;
		}
		// PlannerSupport's cache is cleared before the model is built, as the update handlers also
		// do after saving.
		support.clearCache();
		// The three-argument populateModel seeds the tracker filter from the user's saved setting
		// and uses no backlog state or paging.
		populateModel(request, versionId, trackerId);
		ControllerUtils.setNoCache(response);
		return PLANNER_JSP;
	}

	/**
	 * Returns the version statistics JSON (version ID to issueCount, childrenIssueCount and
	 * storyPoints) for the scope; a version ID wins over a tracker ID. Versions hidden by
	 * doHideReleaseOrSprint are left out of the JSON.
	 */
	@RequestMapping(value = "/planner/versionsViewModel.spr", method = RequestMethod.GET)
	public JsonView getVersionsViewModel(HttpServletRequest request, HttpServletResponse response,
							 			 @RequestParam(value = "task_id", required = false) Integer versionId,
							 			 @RequestParam(value = "tracker_id", required = false) Integer trackerId) throws IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerItemDto> versions;
		if (versionId != null) {
			TrackerItemDto version = trackerItemManager.findById(user, versionId);
			versions = support.findPlannerVersions(user, version);
		} else {
			versions = support.findVersionsForReleaseTracker(user, trackerId);
		}
		ObjectMapper jsonMapper = new ObjectMapper();
		String json = getVersionsViewModelAsJson(request, user, versions, jsonMapper);
		ControllerUtils.setNoCache(response);
		return new JsonView(json);
	}

	/**
	 * Servlet URL: shows the UI for new issue creation in context of the given version.
	 * Request may contain an ID of an item, an ID of a tracker, or nothing. User can
	 * then create an issue in the given scope.
	 */
	@RequestMapping(value = "/planner/createIssue.spr", method = RequestMethod.GET)
	public String showTrackerSelector(HttpServletRequest request,
									  @RequestParam(value = "task_id", required = false) Integer subjectId,
									  @RequestParam(value = "tracker_id", required = false) Integer trackerId,
									  @RequestParam(required = false) String cbQLVariable,
									  Model model) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// Default: no pre-selected project/scope
		Integer projectId = null;
		Map<ProjectDto, List<TrackerDto>> trackersByProject = new HashMap<>();

		// A CbQL variable means a new group item is being created for a grouped planner: the
		// offered trackers are those the variable's reference field may point to, taken from each
		// referencing tracker's field configuration, not the referencing trackers themselves.
		if (cbQLVariable != null) {
			List<TrackerItemDto> versions;
			// A real version ID (neither null nor -1) scopes the search to that version's planner
			// versions; otherwise the release tracker's versions are used.
			if (subjectId != null && !subjectId.equals(-1)) {
				TrackerItemDto version = trackerItemManager.findById(user, subjectId);
				versions = support.findPlannerVersions(user, version);
			} else {
				TrackerDto tracker = trackerManager.findById(user, trackerId);
				versions = support.findPlannerVersions(user, tracker);
			}
			Map<ProjectDto, List<TrackerDto>> referencingTrackersByProject = support.collectReferencingTrackersByProjectFilteredByAllowedTypes(user, versions);
			List<Integer> filterProjectIds = new ArrayList<>();
			List<Integer> filterTrackerIds = new ArrayList<>();

			for (Map.Entry<ProjectDto, List<TrackerDto>> entry : referencingTrackersByProject.entrySet()) {
				filterProjectIds.add(entry.getKey().getId());
				for (TrackerDto filterTracker : entry.getValue()) {
					filterTrackerIds.add(filterTracker.getId());
				}
			}

			// The label is resolved without a tracker ID, and its field ID is then looked up in
			// each referencing tracker's basic layout; trackers lacking that field, or whose
			// revision is not a tracker, contribute nothing.
			CbQLTrackerLayoutLabelDto cbQLField = cbQLManager.getLabelForCbQLVariable(request, null, cbQLVariable, user, request.getLocale());

			Map<Integer, Map<ProjectDto, List<TrackerDto>>> resultMapByTracker = new HashMap<>();
			for (Integer filterTrackerId : filterTrackerIds) {
				ArtifactRevision tracker = artifactManager.findRevision(user, filterTrackerId, null);
				if (tracker != null && tracker.getDto() instanceof TrackerDto) {
					TrackerLayoutLabelDto field = trackerManager.getBasicLayout(tracker).getField(cbQLField.getId());
					if (field != null) {
						Object result = null;
						Integer refType = field.getReferenceType();
						// Only fields with a reference type yield a reference configuration; the
						// others are skipped.
						if (refType != null) {
							result = trackerController.getReferenceConfig(request, user, tracker, field, refType, field.getReferenceFilters());
						}
						if (result != null) {
							resultMapByTracker.put(filterTrackerId, support.collectProjectAndTrackerIdsFromFieldReferenceConfig(request, user, result));
						}
					}
				}
			}

			// Merges the per-tracker maps into one project to trackers map, adding each tracker to
			// a project's list only once, checked with List.contains.
			for (Map.Entry<Integer, Map<ProjectDto, List<TrackerDto>>> entry : resultMapByTracker.entrySet()) {
				Map<ProjectDto, List<TrackerDto>> value = entry.getValue();
				for (Map.Entry<ProjectDto, List<TrackerDto>> entry1 : value.entrySet()) {
					List<TrackerDto> trackers = entry1.getValue();
					if (trackersByProject.get(entry1.getKey()) != null) {
						// The existing list is copied before adding, because it may be the very
						// list taken from another tracker's configuration and would otherwise be
						// altered in place.
						List<TrackerDto> existing = new ArrayList<>(trackersByProject.get(entry1.getKey()));
						for (TrackerDto tracker : trackers) {
							if (!existing.contains(tracker)) {
								existing.add(tracker);
							}
						}

						trackersByProject.put(entry1.getKey(), existing);
					} else {
						trackersByProject.put(entry1.getKey(), trackers);
					}

				}
			}
			// This flag is set only in the CbQL-variable branch; the plain branch leaves it unset.
			model.addAttribute("newGroupItem", Boolean.TRUE);
		} else {
			// Release/sprint subject (can be null):
			List<TrackerItemDto> versions = Collections.emptyList();
			// With a real subject ID the version is loaded and permission-checked first, and an
			// AccessRightsException from that check propagates to the caller. Only an item of the
			// release type becomes the scope; a non-release subject leaves the versions empty and
			// no project preselected.
			if ((subjectId != null) && (!MINUS_ONE.equals(subjectId))) {
				TrackerItemDto version = trackerItemManager.findById(user, subjectId);
				support.checkVersionPermissions(user, version);
				if (version.isA(TrackerTypeDto.RELEASE)) {
					versions = Collections.singletonList(version);
					model.addAttribute("version", version);
					if (version.getProject() != null) {
						projectId = version.getProject().getId();
					}
				}
			} else {
				// Without a subject the release tracker's versions form the scope, and the first
				// version's project, if it has one, is preselected.
				versions = support.findVersionsForReleaseTracker(user, trackerId);
				if (CollectionUtils.isNotEmpty(versions)) {
					if (versions.get(0).getProject() != null) {
						projectId = versions.get(0).getProject().getId();
					}

				}
			}
			// Trackers referencing these versions are narrowed to those in which the user may
			// create items, then ordered by project name.
			trackersByProject = support.collectReferencingTrackersByProject(user, versions);
			trackersByProject = support.retainTrackersAppropriateForItemCreation(trackersByProject, user);
			trackersByProject = orderTrackersByProjectMap(trackersByProject);
		}
		return populateSelectTrackerModel(request, model, user, projectId, trackersByProject);
	}

	/**
	 * Shows the tracker selector with field values to prefill. With prefilled fields, both maps go
	 * to the JSP as Gson JSON strings, and only trackers compatible with those fields are offered,
	 * either for the backlog (releaseId -1, scoped by the release tracker) or for one release.
	 * Without them the request falls back to the plain selector with no CbQL variable.
	 */
	@RequestMapping(value = "/planner/createIssueWithPrefilledFields.spr", method = RequestMethod.GET)
	public String showTrackerSelectorWithPrefilledFields(HttpServletRequest request,
														 @ModelAttribute PrefilledTrackerSelectorCommand prefilledTrackerSelectorCommand,
														 Model model) throws AccessRightsException {
		String result = "";
		Map<String, String> prefilledFields = prefilledTrackerSelectorCommand.getPrefilledFields();

		if (prefilledFields != null && !prefilledFields.isEmpty()) {
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();
			model.addAttribute("prefilledFields", gson.toJson(prefilledFields));
			model.addAttribute("prefilledValues", gson.toJson(prefilledTrackerSelectorCommand.getPrefilledValues()));

			UserDto user = ControllerUtils.getCurrentUser(request);

			Integer releaseId = prefilledTrackerSelectorCommand.getReleaseId();

			Integer projectId = null;
			TrackerItemDto version = null;
			Map<ProjectDto, List<TrackerDto>> trackersByProject = null;
			if (MINUS_ONE.equals(releaseId)) {
				List<TrackerItemDto> versions = support.findVersionsForReleaseTracker(user, prefilledTrackerSelectorCommand.getReleaseTrackerId());
				if (CollectionUtils.isNotEmpty(versions)) {
					if (versions.get(0).getProject() != null) {
						projectId = versions.get(0).getProject().getId();
						trackersByProject = support.getAllTrackersCompatibleWithDesignatedFields(user, versions, prefilledFields, request);
					}
				}
			} else {
				// A release ID other than -1 must resolve to an item with a project, because its
				// project ID is read directly.
				version = trackerItemManager.findById(user, prefilledTrackerSelectorCommand.getReleaseId());
				model.addAttribute("version", version);
				projectId = version.getProject().getId();
				trackersByProject = support.getAllTrackersCompatibleWithDesignatedFields(user, version, prefilledFields, request);				
			}
			result = populateSelectTrackerModel(request, model, user, projectId, trackersByProject);
		} else {
			result = showTrackerSelector(request, prefilledTrackerSelectorCommand.getReleaseId(), prefilledTrackerSelectorCommand.getReleaseTrackerId(), null, model );
		}

		return result;
	}

	/**
	 * Shows the tracker selector with the trackers of the given type, grouped by project.
	 * @param request the HTTP request
	 * @param typeId the ID of the tracker type
	 * @param model the SPR model
	 * @return the tracker selector view
	 */
	@RequestMapping(value = "/planner/createIssueWithType.spr", method = RequestMethod.GET)
	public String showTrackerSelector(HttpServletRequest request,
									 @RequestParam("type_id") Integer typeId,
									 Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<ProjectDto> projects = projectManager.findAll(user);
		List<TrackerDto> trackersOfType = trackerManager.findByProjectsAndTypes(user, projects, Collections.singletonList(typeId));
		// Multimaps.index yields an immutable multimap; its grouped collections are copied into
		// mutable ArrayLists in a HashMap because populateSelectTrackerModel sorts each list and
		// replaces the map values through Map.Entry.setValue.
		Map<ProjectDto, Collection<TrackerDto>> mapped = Multimaps.index(trackersOfType, new Function<TrackerDto, ProjectDto>() {
			@Override
			public ProjectDto apply(TrackerDto input) {
				return input.getProject();
			}
		}).asMap();

		Map<ProjectDto, List<TrackerDto>> trackersByProject = new HashMap<>();
		
		for (Map.Entry<ProjectDto, Collection<TrackerDto>> entry : mapped.entrySet()) {
			trackersByProject.put(entry.getKey(), new ArrayList<>(entry.getValue()));
		}
		return populateSelectTrackerModel(request, model, user, /* projectId */null, trackersByProject);
	}

	/**
	 * Order trackers by project name.
	 */
	private Map<ProjectDto, List<TrackerDto>> orderTrackersByProjectMap(Map<ProjectDto, List<TrackerDto>> trackersByProject) {
		List<Map.Entry<ProjectDto, List<TrackerDto>>> trackersByProjectEntries = new ArrayList<>(trackersByProject.entrySet());
		Collections.sort(trackersByProjectEntries, new Comparator<Map.Entry<ProjectDto, List<TrackerDto>>>() {
			@Override
			public int compare(Map.Entry<ProjectDto, List<TrackerDto>> o1, Map.Entry<ProjectDto, List<TrackerDto>> o2) {
				return o1.getKey().getName().compareTo(o2.getKey().getName());
			}
		});
		Map<ProjectDto, List<TrackerDto>> orderedTrackersByProject = new LinkedHashMap<>();
		for (Map.Entry<ProjectDto, List<TrackerDto>> entry : trackersByProjectEntries) {
			orderedTrackersByProject.put(entry.getKey(), entry.getValue());
		}

		return orderedTrackersByProject;
	}

	/**
	 * Fills the tracker selector model. Each project's trackers are sorted, then rebuilt so that
	 * every non-branch tracker is followed by those of its branches that were listed, in flattened
	 * hierarchy order, with their depth recorded in branchLevels. The passed map is changed in
	 * place through entry.setValue. Example: [T, B2, B1], where B1 and B2 are branches of T in
	 * hierarchy order B1, B2, becomes [T, B1, B2].
	 */
	private String populateSelectTrackerModel(HttpServletRequest request, Model model, UserDto user, Integer projectId, Map<ProjectDto, List<TrackerDto>> trackersByProject) {
		for (List<TrackerDto> trackers : trackersByProject.values()) {
			support.sortTrackers(trackers, request, user);
		}
		
		// get all branch tracker Ids
		List<Integer> branchTrackerIds = new ArrayList<>();
		for (List<TrackerDto> trackers : trackersByProject.values()) {
			for (TrackerDto tracker : trackers) {
				if (tracker.isBranch()) {
					branchTrackerIds.add(tracker.getId());
				}
			}
		}
		
		Map<Integer, Integer> branchLevels = new HashMap<>();
		
		// list every non-branch tracker followed by its listed branches
		for (Map.Entry<ProjectDto, List<TrackerDto>> entry : trackersByProject.entrySet()) {
			List<TrackerDto> trackers = entry.getValue();
			List<TrackerDto> trackersWithBranches = new ArrayList<>();
			for (TrackerDto tracker : trackers) {
				// Branch trackers are never copied directly; a branch appears only under a
				// non-branch tracker whose hierarchy contains it, so a listed branch whose base
				// tracker is not listed drops out.
				if (!tracker.isBranch()) { // ignore branches in this iteration
					trackersWithBranches.add(tracker);
					
					try {
						// Branches are looked up only when the user may view branches in the
						// tracker's project; an AccessRightsException from the hierarchy lookup
						// leaves the tracker in the list without branches.
						if (EntityCache.getInstance(user).hasPermission(tracker.getProject(), ProjectPermission.branch_view)) {
							List<BranchNode> branchNodes = branchSupport.getBranchHierarchy(user, tracker, null);
							branchNodes = BranchNode.flatten(branchNodes);
							if (branchNodes != null && !branchNodes.isEmpty()) {
								for (BranchNode branchNode : branchNodes) {
									BranchDto branch = branchNode.getBranch();
									if (branchTrackerIds.contains(branch.getId())) {
										branchLevels.put(branch.getId(), branchNode.getLevel());
										trackersWithBranches.add(branch);
									}
								}
							}
						}
					} catch (AccessRightsException e) {
						// do nothing
					}
				}
			}
			
			entry.setValue(trackersWithBranches);
		}
		
		if (projectId != null) {
			model.addAttribute("currentProjectId", projectId);
		}
		List<ProjectDto> projects = new ArrayList<>();
		projects.addAll(trackersByProject.keySet());
		// Projects are sorted by ProjectDto's natural ordering, independent of the map's iteration
		// order.
		Collections.sort(projects);
		model.addAttribute("projects", projects);
		model.addAttribute("trackersByProject", trackersByProject);
		model.addAttribute("branchLevels", branchLevels);
		// The selector form posts to the cardboard controller's item creation URL, not to a
		// planner endpoint.
		model.addAttribute("submitUrl", request.getContextPath() + "/cardboard/createIssue.spr");
		model.addAttribute("useCookies", Boolean.TRUE);
		return SELECT_TRACKER_JSP;
	}

	/**
	 * AJAX servlet URL: shows all the panes of the page, body included: all the releases + all the issues.
	 */
	@RequestMapping(value = "/ajax/planner.spr", method = RequestMethod.POST)
	public JsonView getIssuesForVersion(HttpServletRequest request, HttpServletResponse response,
											@RequestParam(value = "task_id", required = false) Integer versionId,
											@RequestParam(value = "tracker_id", required = false) Integer trackerId,
											@RequestParam(value = "filter_versions", required = false) List<Integer> filterVersionIds,
											@RequestParam(value = "filter_teams", required = false) List<Integer> filterTeamIds,
											@RequestParam(value = "tracker_filters", required = false) List<Integer> trackerFilters,
											@RequestParam(value = "filter_issue_text", required = false) String filterIssueText,
											@RequestParam(value = "filter_assignee", required = false) String assigneeReference,
											@RequestParam(value = "pb_tab", required = false) String projectBacklogTab,
											@RequestParam(value = "pb_filter_text", required = false) String projectBacklogFilterText,
											@RequestParam(value = "coloring_item_id", required = false) Integer coloringItemId,
											@RequestParam(value = "requestId", required = false) Long requestId)
		throws IOException, AccessRightsException {

		PlannerSupport.ProjectBacklogState pbState = null;
		// pb_tab is upper-cased and mapped to a BacklogControlType constant, and an unknown name
		// throws IllegalArgumentException from Enum.valueOf; without it populateModel substitutes
		// a default ProjectBacklogState.
		if (projectBacklogTab != null) {
			pbState = new PlannerSupport.ProjectBacklogState(PlannerSupport.BacklogControlType.valueOf(projectBacklogTab.toUpperCase()),
													 projectBacklogFilterText);
		}

		PlannerFilterDescriptor filter =
			new PlannerFilterDescriptor(
				filterVersionIds, filterTeamIds, filterIssueText, assigneeReference, coloringItemId, trackerFilters);

		populateModel(request, versionId, trackerId, filter, pbState);
		ControllerUtils.setNoCache(response);
		String rendered = ControllerUtils.renderJSP(request, AJAX_PLANNER_JSP);

		Map<String, Object> result = new HashMap<>();
		result.put("rendered", rendered);
		result.put("requestId", requestId);

		return new JsonView().setJsonObject(result);
	}

	/**
	 * AJAX servlet URL: returns the ranks of the items in the given version, or in the project backlog.
	 */
	@RequestMapping(value = "/ajax/planner/getRanks.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<Integer, Integer> getRanks(HttpServletRequest request,
										  @RequestParam(value = "taskId", required = false) Integer releaseId,
										  @RequestParam(value = "projectId", required = false) Integer projectId) {
		Map<Integer, Integer> result = new HashMap<>();
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto version = trackerItemManager.findById(user, releaseId);
		List<TrackerItemDto> orderedAndRandked = new ArrayList<>(0);
		if (version != null) {
			PlannerSupport.PagedPlannerItemList itemList = support.findPlannerIssuesInVersions(user, Collections.singletonList(version),
											new PlannerFilterDescriptor(), releaseId, null, Integer.MAX_VALUE);
			orderedAndRandked = support.orderVersionItems(user, itemList.getItems(), version);
		} else {
			ProjectDto project = projectManager.findById(user, projectId);
			if (project != null) {
				List<Integer> orderItemIdsInBacklog = versionControllerSupport.getProjectBacklogOrder(project);
				List<TrackerItemDto> orderItemInBacklog = trackerItemManager.findById(user, orderItemIdsInBacklog);
				orderedAndRandked = support.orderItemsInBacklog(request, user, orderItemInBacklog, project);
			}
		}
		for (TrackerItemDto item : orderedAndRandked) {
			if (item instanceof RankedTrackerItemDto) {
				result.put(item.getId(), ((RankedTrackerItemDto) item).getRank());
			}
		}
		return result;
	}

	/**
	 * AJAX servlet URL: shows a page of all the issues under a version where versionID == given ID.
	 */
	@RequestMapping(value = "/ajax/plannerPager.spr", method = RequestMethod.POST)
	public String getIssuePageForVersion(HttpServletRequest request,
											@RequestParam(value = "task_id", required = false) Integer versionId,
											@RequestParam(value = "tracker_id", required = false) Integer trackerId,
											@RequestParam(value = "filter_versions", required = false) List<Integer> filterVersionIds,
											@RequestParam(value = "filter_teams", required = false) List<Integer> filterTeamIds,
											@RequestParam(value = "tracker_filters", required = false) List<Integer> trackerFilters,
											@RequestParam(value = "filter_issue_text", required = false) String filterIssueText,
											@RequestParam(value = "filter_assignee", required = false) String assigneeReference,
											@RequestParam(value = "coloring_item_id", required = false) Integer coloringItemId,
											@RequestParam(value = "paging_start_version_id", required = false) Integer startVersionId,
											@RequestParam(value = "paging_last_item_id_rendered", required = false) Integer lastItemIdRendered
											)
		throws IOException, AccessRightsException {

		PlannerFilterDescriptor filter =
				new PlannerFilterDescriptor(
					filterVersionIds, filterTeamIds, filterIssueText, assigneeReference, coloringItemId, trackerFilters);

		populateModel(request, versionId, trackerId, filter, null, startVersionId, lastItemIdRendered);
		return AJAX_PLAIN_ISSUE_LIST_JSP;
	}

	/**
	 * AJAX servlet URL: sets target version/parent for one issue, or the target version of several issues.
	 * The JSON value returned is {"success":true}, or an error response.
	 */
	@RequestMapping(value = "/ajax/planner/updateTargetReleaseOrParent.spr", method = RequestMethod.POST)
	public JsonView updateTargetVersion(HttpServletRequest request, HttpServletResponse response,
															 @RequestParam("version_id") Integer releaseId,
															 @RequestParam(required = false, value = "issue_id") Integer issueId,
															 @RequestParam(value = "from_version_id", defaultValue = "-1") Integer fromReleaseId,
															 @RequestParam(required = false) String issueIds) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto release = trackerItemManager.findById(user, releaseId);
		JsonView result = new JsonView("{\"success\":true}");
		TrackerItemDto issue = null;
		try {
			if (issueId != null) {
				issue = trackerItemManager.findById(user, issueId);
				// A single issue goes through updateOneTargetVersion, which also handles
				// re-parenting of releases; several issues go through massUpdateRelease, whose
				// JsonView becomes the answer.
				if (issue != null && (PlannerSupport.PROJECT_BACKLOG_ID.equals(releaseId) || release != null)) {
					updateOneTargetVersion(request, user, issue, fromReleaseId, release);
				}
			} else if (issueIds != null) {
				List<TrackerItemDto> issues = trackerItemManager.findById(user, QueryConditionWidgetSupport.convertIdStringList(issueIds));
				if (issues != null && !issues.isEmpty() && (PlannerSupport.PROJECT_BACKLOG_ID.equals(releaseId) || release != null)) {
					result = trackerItemManager.massUpdateRelease(request, user, issues, release);
				}
			}

		} catch (Exception ex) {
			result = sendErrorOnException(request, response, issue, ex);
		}
		return result;
	}

	/**
	 * Works on a copy of the issue, so the loaded instance is not modified. A source of -1
	 * together with an issue from a release-type tracker means the issue is itself a release and
	 * gets the target as its parent; any other case edits its version list. The item is then
	 * saved, the support cache cleared, and only a move refreshes the issue order of source and
	 * target.
	 */
	private void updateOneTargetVersion(HttpServletRequest request, UserDto user, TrackerItemDto issue, Integer fromReleaseId, TrackerItemDto release) throws Exception {
		/* If no source version is given and the issue is itself a release, its parent is set
		   to the given release; otherwise the issue is moved from the source version to the given one. */
		issue = new TrackerItemDto(issue);
		TrackerItemDto fromRelease = null;

		boolean updateParent = fromReleaseId.equals(-1)
				&& issue.getTracker() != null
				&& issue.getTracker().getType().equals(TrackerTypeDto.RELEASE);

		if (updateParent) {
			support.setVersionParent(user, issue, release);
		} else {
			fromRelease = trackerItemManager.findById(user, fromReleaseId);
			moveIssuToRelease(issue, fromRelease, release);
		}

		// ActionData carries the request into the save, and the cache is cleared right after it so
		// later planner reads in this controller do not use values cached before the change.
		trackerItemManager.update(user, issue, new ActionData(request));
		support.clearCache();

		if (!updateParent) {
			// Refresh order list
			versionControllerSupport.refreshIssueOrder(user, request, issue, release, fromRelease);
		}
	}

	/**
	 * AJAX servlet URL: adds the given issue to the given team/sets the new team.
	 * The JSON value returned is {"success":true}, or 500 error + text message in body.
	 */
	@RequestMapping(value = "/ajax/planner/addToTeam.spr", method = RequestMethod.POST)
	public JsonView addToTeam(HttpServletRequest request, HttpServletResponse response,
													   @RequestParam("issue_id") Integer issueId,
													   @RequestParam("teamId") Integer teamId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto item = trackerItemManager.findById(user, issueId);
		TrackerItemDto team = trackerItemManager.findById(user, teamId);
		if (item != null) {
			item = item.clone();
			try {
				List<TrackerItemDto> teams = (team == null) ? Collections.<TrackerItemDto>emptyList() : Collections.singletonList(team);
				teamManager.setTeams(user, item, teams);
				trackerItemManager.update(user, item, null);
			} catch (Exception e) {
				return sendErrorOnException(response, e);
			}
		}
		return new JsonView("{\"success\":true}");
	}

	/**
	 * Gets team hierarchy corresponding to the given fields and returns the rendered
	 * list of teams as a JSON string.
	 *
	 * @param request the HTTP request
	 * @param versionId the ID of the version to render the teams for
	 * @param trackerId the ID of the tracker to render the teams for
	 * @return a map containing the rendered list of terams, keyed by "rendered"
	 * @throws AccessRightsException if the current user lacks the permission to view
	 *                 the versions in the requested scope
	 */
	@RequestMapping(value = "/ajax/planner/getTeamHierarchy.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, String> getTeamHierarchy(HttpServletRequest request,
												@RequestParam(value = "version_id", required = false) Integer versionId,
												@RequestParam(value = "tracker_id", required = false) Integer trackerId)
			throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<TeamInfo> teamHierarchy = getTeamHierarchy(request, user, versionId, trackerId);
		request.setAttribute("teamHierarchy", teamHierarchy);
		String renderedTeamList = ControllerUtils.renderJSP(request, "/agile/includes/teamList.jsp");
		return Collections.singletonMap("rendered", renderedTeamList);
	}

	/**
	 * Plain error response: status 500 and the exception message, possibly null, as the raw
	 * response body.
	 */
	private JsonView sendErrorOnException(HttpServletResponse response, Exception exception) {
		response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		String json = exception.getMessage();
		return new JsonView(json);
	}

	/**
	 * Returns an error view when the given tracker item had an exception during saving.
	 *
	 * @param request the HTTP request
	 * @param response the HTTP response object
	 * @param issue the tracker item which could not be updated
	 * @param exception the exception which occurred when trying to update the tracker item's target release field
	 * @return a view returning an error message
	 */
	private JsonView sendErrorOnException(HttpServletRequest request, HttpServletResponse response, TrackerItemDto issue, Exception exception) {
		JsonView result = new JsonView();

		if (issue != null) {
			Map<String, Object> values = new HashMap<>(2);
			values.put("message", localizedTextRetriever.getText(request.getLocale(), "planner.release.update.failed", "Moving the following Work Item failed:"));
			List<TrackerItemUpdateFailure> failedUpdates = new ArrayList<>(1);
			failedUpdates.add(new TrackerItemUpdateFailure(issue.getId().toString(), issue.getKeyAndId(), exception.getMessage()));
			values.put("errors", failedUpdates);
			try {
				result.setJsonObject(values);
			} catch (IOException e) {
				logger.warn("Failed to create JSON response.", e);
				result = JsonView.FALSE;
			}
		} else {
			result = sendErrorOnException(response, exception);
		}

		return result;
	}

	/**
	 * Builds the flat, depth-first list of teams with statistics for the planner versions in
	 * scope. Top-level entries are the statistics without a team, rendered as the No team
	 * placeholder, and those whose team has no parent; children are attached recursively.
	 */
	@SuppressWarnings("unchecked")
	private List<TeamInfo> getTeamHierarchy(HttpServletRequest request, UserDto user,
											Integer versionId, Integer trackerId)
			throws AccessRightsException {
		// getPlannerVersions throws IllegalArgumentException for an ID that is not a release or
		// sprint, and AccessRightsException when its permission check fails.
		List<TrackerItemDto> versions = getPlannerVersions(user, versionId, trackerId);
		List<PlannerTeamStatisticsDto> teamStats = plannerDao.getTeamStatistics(user, versions);
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		List<TeamInfo> result = new ArrayList<>();
		List<PlannerTeamStatisticsDto> topLevel = new ArrayList<>();
		for (PlannerTeamStatisticsDto teamStat : teamStats) {
			TrackerItemDto team = teamStat.getTeam();
			if (team == null || (team != null && team.getParent() == null)) {
				topLevel.add(teamStat);
			}
		}
		buildTeamHierarchy(result, request, fieldHandler, topLevel, teamStats, 0);

		return result;
	}

	/**
	 * Appends each statistic of the given list to result, then recurses into the team's children
	 * at level + 1, so result ends up in depth-first order. Children are matched to statistics by
	 * team ID over the full list, and a child without statistics is skipped together with its
	 * subtree. Example: team A with children B and C, where only B has statistics, yields A at
	 * level 0 and B at level 1.
	 */
	@SuppressWarnings("unchecked")
	private void buildTeamHierarchy(List<TeamInfo> result, HttpServletRequest request, TrackerItemFieldHandler fieldHandler, List<PlannerTeamStatisticsDto> topLevel, List<PlannerTeamStatisticsDto> teamStats, int level) {
		for (PlannerTeamStatisticsDto teamStat : topLevel) {
			TeamInfo info;
			// A statistic without a team is shown as a placeholder item with ID -1 and the
			// localized No team label; that ID later skips coloring.
			if (teamStat.getTeam() != null && teamStat.getTeam().getId() != null) {
				info = new TeamInfo(0, teamStat.getTeam());
			} else {
				TrackerItemDto unassignedDto = new TrackerItemDto(-1);
				unassignedDto.setName(SimpleMessageResolver.getInstance(request).getMessage("planner.noteam.label", new Object[0], "No team"));
				info = new TeamInfo(0, unassignedDto);
			}
			info.setStoryPoints(teamStat.getStoryPoints());
			info.setIssueCount(teamStat.getItemCount());
			info.setHasChildren(CollectionUtils.isNotEmpty(info.getTeam().getChildren()));
			info.setEditable(fieldHandler.isEditable(info.getTeam()));
			info.setLevel(level);

			if (!info.getTeam().getId().equals(-1)) {
				info.setColor(categoryColoringSupport.getSelfColor(info.getTeam()));
			}

			result.add(info);
			List<TrackerItemDto> children = info.getTeam().getChildren();
			if (children != null && !children.isEmpty()) {
				List<PlannerTeamStatisticsDto> childTeamStats = new ArrayList<>();
				for (TrackerItemDto child : children) {
					for (PlannerTeamStatisticsDto childTeamStat : teamStats) {
						if (childTeamStat.getTeam() != null && childTeamStat.getTeam().getId() != null && childTeamStat.getTeam().getId().equals(child.getId())) {
							childTeamStats.add(childTeamStat);
						}
					}
				}
				buildTeamHierarchy(result, request, fieldHandler, childTeamStats, teamStats, level + 1);
			}
		}
	}

	/**
	 * Moves the issue from the given source release to the given target release in its target release field.
	 */
	private void moveIssuToRelease(TrackerItemDto issue, TrackerItemDto fromRelease, TrackerItemDto release) {
		List<NamedDto> currentVersions = (List<NamedDto>) issue.getVersions();
		if (currentVersions == null) {
			currentVersions = new ArrayList<>();
		} else {
			currentVersions = new ArrayList<>(currentVersions);
		}
		if (fromRelease != null) {
			currentVersions.remove(fromRelease);
		}

		if (!currentVersions.contains(release) && release != null) {
			currentVersions.add(release);
		}
		issue.setVersions(currentVersions);
	}

	/**
	 * AJAX servlet URL: updates the assignee list of an issue.
	 */
	@RequestMapping(value = "/ajax/planner/updateAssignee.spr", method = RequestMethod.POST)
	public JsonView updateAssignee(HttpServletRequest request,
									@RequestParam("issue_id") Integer issueId,
									@RequestParam("valueId") String valueId) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto issue = trackerItemManager.findById(user, issueId);
		if (issue instanceof ReadOnlyTrackerItemDto) {
			issue = issue.clone();
		}

		List<? extends IdentifiableDto> values =
				ReferenceHandlerSupport.resolveReferencesToIdentifiables(user, issue.getTracker().getId(),
																		 TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID,
																		 valueId);

		List<NamedDto> namedValues = new ArrayList<>();
		for (IdentifiableDto dto : values) {
			if (NamedDto.class.isInstance(dto)) {
				namedValues.add((NamedDto) dto);
			}
		}

		issue.setAssignedTo(namedValues);

		trackerItemManager.update(user, issue, new ActionData(request));
		return new JsonView("{\"success\":true}");
	}

	/**
	 * AJAX servlet URL: updates an in-place editable property.
	 *
	 * Note: this method renders two seperate things: (1) the new value for inplace editor HTML, and
	 * (2) an array of "affected items" whose values were changed as a consequence of the update.
	 */
	@RequestMapping(value = "/ajax/planner/updateItem.spr", method = RequestMethod.POST)
	public JsonView updateItem(HttpServletRequest request, HttpServletResponse response,
								@RequestParam("issue_id") Integer itemId,
								@RequestParam("field_name") String fieldName,
								@RequestParam("value") String value) {
		// The item is loaded before the in-place update and handed to buildPropagatedChanges only
		// after it, so that method gets the instance read before the change was written.
		try {
			UserDto user = ControllerUtils.getCurrentUser(request);
			Map<String, Object> props = new LinkedHashMap<>();

			// Note: the call order is important bellow!

			// 1. Load the item which was updated
			TrackerItemDto item = trackerItemManager.findById(user, itemId);

			// 2. Update the in-place editable value
			String newValue = support.updateInplaceValueForItem(request, user, itemId, fieldName, value);
			// newValue is included only when the support returns one, while affectedItems and
			// success are always present on the success path.
			if (newValue != null) {
				props.put("newValue", newValue);
			}

			ObjectMapper jsonMapper = new ObjectMapper();

			// 3. Compute changes on cascaded items
			props.put("affectedItems", support.buildPropagatedChanges(user, item, fieldName));

			props.put("success", Boolean.TRUE.toString());
			return new JsonView(jsonMapper.writeValueAsString(props));
		} catch (CodebeamerInputValidationException ex) {
			throw ex;
		} catch (Exception ex) {
			return sendErrorOnException(response, ex);
		}
	}

	/**
	 * AJAX servlet URL: updates the color property of any item (inc. Epic+).
	 */
	@RequestMapping(value = "/ajax/planner/updateColor.spr", method = RequestMethod.POST)
	public JsonView updateColor(HttpServletRequest request,
							   @RequestParam("issue_id") Integer relationId,
							   @RequestParam("color") String color) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto issue = trackerItemManager.findById(user, relationId);
		if (issue != null) {
			issue = issue.clone();

			TrackerLayoutLabelDto colorField = null;
			try {
				colorField = categoryColoringSupport.getColorField(issue);
			} catch (Exception ex) {
				// the item's tracker has no color field
			}
			if (colorField != null) {
				colorField.setValue(issue, color);
				trackerItemManager.update(user, issue, null);
				return new JsonView("{\"success\":true}");
			}
		}

		return new JsonView("{\"success\":false}");
	}

	/**
	 * AJAX servlet URL: deletes the version specified in the request, together with its children.
	 * On failure the response status is 500.
	 */
	@RequestMapping(value = "/ajax/planner/deleteVersion.spr", method = RequestMethod.POST)
	public JsonView deleteVersion(HttpServletRequest request, HttpServletResponse response,
									@RequestParam("issue_id") Integer versionId) {
		try {
			UserDto user = ControllerUtils.getCurrentUser(request);
			TrackerItemDto version = trackerItemManager.findById(user, versionId);
			support.deleteVersionRecursively(user, version);
			return new JsonView("{\"success\":true}");
		} catch (Exception ex) {
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			return null;
		}
	}

	/**
	 * This AJAX call is for re-rendering the in-place editor of the "Assigned to" field.
	 *
	 * @param request the HTTP request
	 * @param issueId ID of the updated item
	 * @param model model
	 * @return the editor view
	 */
	@RequestMapping(value = "/ajax/planner/renderInplaceAssigneeEditor.spr", method = RequestMethod.POST)
	public String renderInplaceAssigneeEditor(HttpServletRequest request,
										   @RequestParam("issue_id") Integer issueId,
										   Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		int fieldId = 5;
		return renderInplaceFieldEditor(user, issueId, fieldId, model);
	}

	@RequestMapping(value = "/ajax/planner/renderInplaceTeamsEditor.spr", method = RequestMethod.POST)
	public String renderInplaceAssigneeEditor(HttpServletRequest request,
										   @RequestParam("issue_id") Integer issueId,
										   @RequestParam("teamFieldId") Integer teamFieldId,
										   Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		return renderInplaceFieldEditor(user, issueId, teamFieldId, model);
	}

	/**
	 * When the user may not edit the item, the model gets no item, layout or IDs, yet the selector
	 * JSP is still returned. Otherwise the field's current value is read as a list of named
	 * references and turned into the ID string the editor preselects.
	 */
	protected String renderInplaceFieldEditor(UserDto user, Integer issueId, int fieldId, Model model) {
		TrackerItemDto item = trackerItemManager.findById(user, issueId);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		if (resolver.isEditable(item)) {
			TrackerLayoutLabelDto field = resolver.getItemLayout(item).getField(fieldId);
			List<? extends NamedDto> currentValue = (List<? extends NamedDto>) field.getValue(item);
			String referenceIds = ReferenceHandlerSupport.getReferenceIds(currentValue);

			model.addAttribute("item", item);
			model.addAttribute("fieldLayout", field);
			model.addAttribute("ids", referenceIds);
		}

		return RENDER_ASSIGNEE_FIELD_EDITOR_JSP;
	}

	/**
	 * AJAX servlet URL: shows velocity/stats window.
	 */
	@RequestMapping(value = "/ajax/planner/renderVersionStatistics.spr", method = RequestMethod.POST)
	public String renderVersionStatistics(HttpServletRequest request, HttpServletResponse response,
										  Model model,
										  @RequestParam(value = "task_id", required = false) Integer versionId,
										  @RequestParam(value = "tracker_id", required = false) Integer trackerId,
										  @RequestParam(value = "force_contain_user_ids", required = false) Collection<String> forceContainUserIds)

			throws AccessRightsException {

		if (versionId == null && trackerId == null) {
			response.setStatus(HttpStatus.BAD_REQUEST.value());
			return null;
		}

		// IDs of the logged in users
		model.addAttribute("loggedInUserIds", userManager.getLoggedInUserIds());

		boolean versionScope = (versionId != null);
		UserDto user = ControllerUtils.getCurrentUser(request);

		List<TrackerItemDto> versions;
		if (versionScope) {
			// Release or sprint scope is permission-checked before its planner versions are
			// loaded.
			TrackerItemDto currentVersion = trackerItemManager.findById(user, versionId);
			support.checkVersionPermissions(user, currentVersion);

			versions = support.findPlannerVersions(user, currentVersion);
		} else {
			TrackerDto tracker = trackerManager.findById(user, trackerId);
			versions = support.findPlannerVersions(user, tracker);
		}

		// build the list of principals we want to always be rendered.
		List<NamedDto> principalsToContain = new ArrayList<>();
		EntityCache entityCache = EntityCache.getInstance(user);
		if (forceContainUserIds != null && !forceContainUserIds.isEmpty()) {
			// Each entry is a reference decoded by EntityReferenceResolver; artifact references
			// are kept as ReferenceDto with artifact type, every other type is looked up as a user
			// in the entity cache, and entries that do not decode are ignored.
			for (String typeAndId: forceContainUserIds) {
				@SuppressWarnings("rawtypes")
				ReferenceDto ref = entityReferenceResolver.decodeInterwikiLink(typeAndId);
				if (ref != null) {
					NamedDto member = EntityCache.ARTIFACT_TYPE.equals(ref.getTypeId()) ? new ReferenceDto<>(EntityCache.ARTIFACT_TYPE, ref.getId()) : entityCache.getUser(ref.getId());
					principalsToContain.add(member);
				}
			}
		}


		// Per-member statistics for the scope's versions; this list is later sorted and grouped,
		// and it also receives the empty records of forced principals.
		List<PlannerMemberStatisticsDto> result = plannerDao.getMemberStatistics(user, versions);

		// lookup tables of statistics entities id --> Statistics record
		Map<Integer, Map<Integer, PlannerMemberStatisticsDto>> resultLookup = new HashMap<>();

		// this is to support the case of no user assigned/null user
        for (PlannerMemberStatisticsDto plannerMemberStatisticsDto : result) {
            // A statistic with no member gets a user reference with ID -1, so it can be grouped
            // and sorted like the others.
            if (plannerMemberStatisticsDto.getMember() == null) {
                plannerMemberStatisticsDto.setMember(new ReferenceDto<UserDto>(new UserDto(-1)));
            }
            // Statistics whose member reference carries no resolved DTO stay in result but are
            // left out of the lookup, so a forced principal with the same ID gets its own empty
            // record.
            if (plannerMemberStatisticsDto.getMember() == null || plannerMemberStatisticsDto.getMember().getDto() != null) {
                Map<Integer, PlannerMemberStatisticsDto> currentType = resultLookup.get(plannerMemberStatisticsDto.getMember().getTypeId());
                if (currentType == null) {
                    resultLookup.put(plannerMemberStatisticsDto.getMember().getTypeId(), (currentType = new HashMap<>()));
                }
                currentType.put(plannerMemberStatisticsDto.getMember().getId(), plannerMemberStatisticsDto);
            }
        }

		// always display the given principals, adding empty statistics for those not in the result
		if (!principalsToContain.isEmpty()) {
			for (NamedDto currentPrincipal: principalsToContain) {
				Integer type;
				if (currentPrincipal instanceof UserDto) {
					type = EntityCache.USER_TYPE;
				} else if (currentPrincipal instanceof RoleDto) {
					type = EntityCache.ROLE_TYPE;
				} else {
					type = EntityCache.ARTIFACT_TYPE;
				}
				Map<Integer, PlannerMemberStatisticsDto> typeContainer = resultLookup.get(type);
				if (typeContainer == null) {
					resultLookup.put(type, (typeContainer = new HashMap<>()));
				}
				if (!typeContainer.containsKey(currentPrincipal.getId())) {
					PlannerMemberStatisticsDto stat = new PlannerMemberStatisticsDto();
					stat.setMember(new ReferenceDto<ReferableDto>((ReferableDto)currentPrincipal));
					typeContainer.put(currentPrincipal.getId(), stat);
					result.add(stat);
				}
			}
		}


		// sort the statistics by member
		GroupIssuesByAssignee issueStatsByAssignee = new GroupIssuesByAssignee();
		// GroupIssuesByAssignee supplies the member comparator, and sorting happens before
		// addGroup so groups are added in comparator order.
		final Comparator<NamedDto> comparator = issueStatsByAssignee.getComparator(true);
		Collections.sort(result, new Comparator<PlannerMemberStatisticsDto>() {
			@Override
			public int compare(PlannerMemberStatisticsDto o1, PlannerMemberStatisticsDto o2) {
				return comparator.compare((NamedDto)o1.getMember().getDto(), (NamedDto) o2.getMember().getDto());
			}});

		for (PlannerMemberStatisticsDto plannerMemberStatisticsDto : result) {
			issueStatsByAssignee.addGroup(plannerMemberStatisticsDto);
		}

		// The aggregated DAO totals replace the aggregate's open and openStoryPoints values, with
		// null counting as 0; no other aggregate field is written here.
		PlannerMemberStatisticsDto aggregatedValue = plannerDao.getAggregatedMemberStatistics(user, versions);

		if (issueStatsByAssignee.getAggregatedTotals() == null) {
			issueStatsByAssignee.setAggregatedTotals(new OpenClosedStats());
		}

		issueStatsByAssignee.getAggregatedTotals().open = aggregatedValue.getItemCount() != null ? aggregatedValue.getItemCount().intValue() : 0;
		issueStatsByAssignee.getAggregatedTotals().openStoryPoints = aggregatedValue.getStoryPoints() != null ? aggregatedValue.getStoryPoints().intValue() : 0;

		request.setAttribute("issueStatsByAssignee", issueStatsByAssignee);
		ControllerUtils.setNoCache(response);
		return VERSION_STATS_JSP;
	}

	/**
	 * AJAX: render project backlog panel (filter / history)
	 */
	@RequestMapping(value = "/ajax/planner/backlogControls.spr", method = RequestMethod.POST)
	public String getProjectBacklog(HttpServletRequest request,
									@RequestParam(value = "type", required = true) String typeAsString,
									@RequestParam(value = "task_id", required = false) Integer versionId,
									@RequestParam(value = "tracker_id", required = false) Integer trackerId,
									@RequestParam(value = "filter_versions", required = false) List<Integer> filterVersionIds,
									@RequestParam(value = "filter_teams", required = false) List<Integer> filterTeamIds,
									@RequestParam(value = "tracker_filters", required = false) List<Integer> trackerFilters,
									@RequestParam(value = "filter_issue_text", required = false) String filterIssueText,
									@RequestParam(value = "filter_assignee", required = false) String assigneeReference,
									@RequestParam(value = "pb_tab", required = false) String projectBacklogTab,
									@RequestParam(value = "pb_filter_text", required = false) String projectBacklogFilterText,
									@RequestParam(value = "coloring_item_id", required = false) Integer coloringItemId
) throws IOException, AccessRightsException{

		PlannerSupport.ProjectBacklogState pbState = null;
		if (projectBacklogTab != null) {
			pbState = new PlannerSupport.ProjectBacklogState(PlannerSupport.BacklogControlType.valueOf(projectBacklogTab.toUpperCase()),
													 projectBacklogFilterText);
		}


		PlannerFilterDescriptor filter =
				new PlannerFilterDescriptor(
					filterVersionIds, filterTeamIds, filterIssueText, assigneeReference, coloringItemId, trackerFilters);
		PlannerSupport.BacklogControlType type = PlannerSupport.BacklogControlType.valueOf(StringUtils.upperCase(typeAsString));
		request.setAttribute("hasAgileLicense", agileSupport.hasAgileLicense());

		if (type == PlannerSupport.BacklogControlType.HISTORY) {
			populateProjectBacklogHistory(request, filter);
			return HISTORY_JSP;
		} else if (type == PlannerSupport.BacklogControlType.FILTER) {
			populateModel(request, versionId, trackerId, filter, pbState);
		} else {
			throw new IllegalArgumentException("Unknown project backlog access type!");
		}

		return FILTER_JSP;
	}

	/**
	 * Renders the coloring and relations panel. When the planner CbQL groups by a reference field,
	 * the grouped query is run with 500 items per page and only the group headers are rendered,
	 * with closed groups from the user's settings; otherwise, or if anything in that path throws,
	 * the category tree of the scope's versions is rendered instead.
	 */
	@RequestMapping(value = "/ajax/planner/coloredRelationItems.spr", method = RequestMethod.POST)
	public String coloredRelationItems(HttpServletRequest request,
									   @RequestParam(value="tracker_id", required=false) Integer trackerId,
									   @RequestParam(value="version_id", required=false) Integer versionId,
									   @RequestParam(value="cbQL", required=false) String cbQL) {
		Locale locale = ControllerUtils.getLocale(request);
		UserDto user = ControllerUtils.getCurrentUser(request);
		boolean useReference = support.isGroupByReferenceField(request, cbQL);

		try {
			if (useReference && StringUtils.containsIgnoreCase(cbQL, "GROUP BY")) {
				List<TrackerItemDto> releaseOrder = support.getReleaseOrder(user, versionId, trackerId);
				// This rewrite passes an extra true flag to getCbQL, unlike the rewrites in
				// showReportSelectorResult and export.
				cbQL = support.getCbQL(request, cbQL, versionId, trackerId, releaseOrder, true);

				ProjectDto project = support.getProject(user, versionId, trackerId);

				Map<Integer, List<Object>> groupOrders = new HashMap<>();
				List<Pair<Integer, Integer>> groupFieldIds = support.getGroupFieldIds(user, request, cbQL);
				for (Pair<Integer, Integer> groupFieldId : groupFieldIds) {
					groupOrders.put(groupFieldId.getLeft(), (versionId != null && versionId.equals(Integer.valueOf(-1)))
							? support.getBacklogGroupOrder(project, groupFieldId.getLeft())
							: support.getGroupOrder(project, groupFieldId.getLeft()));
				}

				QueriesResult result = (versionId != null && versionId.equals(Integer.valueOf(-1)) && project != null)
								? cbQLManager.runPlannerBacklogQuery(request, cbQL, new CbQLManager.PagingParams(request, 500), project, groupOrders)
								: cbQLManager.runPlannerQuery(request, cbQL, new CbQLManager.PagingParams(request, 500), support.getReleaseOrder(user, versionId, trackerId), project, groupOrders);

				List<TrackerLayoutLabelDto> layout = cbQLManager.getDefaultPlannerLayoutList(request, user, request.getLocale());
				QueryResultTrackerLayoutDecorator decorator = new PlannerDecorator(trackerItemFieldRenderers, result, null,
												request, true, false, false);
				((PlannerDecorator) decorator).setBacklog(versionId != null && versionId.equals(-1) && project != null);
				decorator.setLayoutList(layout);
				decorator.setLocale(locale);

				// The column count passed is the layout size plus one, and the page size comes
				// from Config.getItemsPerPage.
				String groups = decorator.renderHtmlOnlyGroups(layout.size() + 1, Config.getItemsPerPage());
				request.setAttribute("groups", groups);

				// Only the first group-by field drives the closed-group lookup; an empty group
				// field list makes get(0) throw, which the catch turns into the category-tree
				// fallback.
				CbQLTrackerLayoutLabelDto label = cbQLManager.getLabelForFieldId(request, groupFieldIds.get(0).getRight(), groupFieldIds.get(0).getLeft(), user, locale);
				request.setAttribute("closedGroups", StringUtils.join(support.getGroupClosedStates(user, label.getCbQLGroupByAttributeName()), ","));

				return COLORED_RELATION_ITEMS_JSP;
			}
		} catch (Exception e) {
			logger.warn("Could not load Relation section.", e);
		}

		List<TrackerItemDto> versions = new ArrayList<>();
		// In this fallback both -1 and null mean tracker scope.
		boolean versionScope = versionId != null && !versionId.equals(-1);
		if (versionScope) {
			TrackerItemDto currentVersion = trackerItemManager.findById(user, versionId);
			versions = support.findPlannerVersions(user, currentVersion);
		} else {
			TrackerDto tracker = trackerManager.findById(user, trackerId);
			versions = support.findPlannerVersions(user, tracker);
		}

		CategoryColoringSupport.Node tree = categoryColoringSupport.buildHierarchyFromRelease(user, locale, versions);
		request.setAttribute("categoryTreeIsNotEmpty", tree.countAncestorItems() > 0);
		request.setAttribute("categoryTreeHtml", tree.renderToHtml());

		return COLORED_RELATION_ITEMS_JSP;
	}

	/**
	 * Populate the model needed for rendering the planner.
	 */
	private void populateModel(HttpServletRequest request, Integer versionId, Integer trackerId) throws IOException, AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		PlannerFilterDescriptor filterDescriptor = new PlannerFilterDescriptor();
		filterDescriptor.setTrackerFilters(getSelectedTrackerFilter(user));
		populateModel(request, versionId, trackerId, filterDescriptor, null);
	}

	/**
	 * Resolves the planner versions of a scope without touching the request; a version ID wins
	 * over a tracker ID and must belong to a release or sprint the user may access.
	 */
	private List<TrackerItemDto> getPlannerVersions(UserDto user, Integer versionId, Integer trackerId) throws AccessRightsException {
		TrackerDto tracker = null;
		List<TrackerItemDto> versions = null;
		if (versionId != null) {
			TrackerItemDto currentVersion = trackerItemManager.findById(user, versionId);
			if (support.isNotVersion(currentVersion)) {
				throw new IllegalArgumentException("Provided ID does not belong to a valid release/sprint!");
			}
			support.checkVersionPermissions(user, currentVersion);
			tracker = currentVersion.getTracker();
			versions = support.findPlannerVersions(user, currentVersion);
		} else {
			tracker = trackerManager.findById(user, trackerId);
			versions = support.findPlannerVersions(user, tracker);
		}
		return versions;
	}


	/**
	 * Populate the model needed for rendering the planner. Additional information is used from filter
	 * and project backlog state.
	 */
	private void populateModel(HttpServletRequest request, Integer versionId, Integer trackerId,
							   PlannerFilterDescriptor filter, PlannerSupport.ProjectBacklogState pbState) throws IOException, AccessRightsException {
		populateModel(request, versionId, trackerId, filter, pbState, null, null);
	}

	/**
	 * Populate the model needed for rendering the planner. Additional information is used from filter
	 * and project backlog state.
	 */
	private void populateModel(HttpServletRequest request, Integer versionId, Integer trackerId,
							   PlannerFilterDescriptor filter, PlannerSupport.ProjectBacklogState pbState,
							   Integer startVersionId, Integer lastItemIdRendered) throws IOException, AccessRightsException {
		if (pbState == null) {
			pbState = new PlannerSupport.ProjectBacklogState();
		}
		UserDto user = ControllerUtils.getCurrentUser(request);

		boolean versionScope = (versionId != null);
		// The request targets the project backlog when the filter lists a null version, or when a
		// paging request continues after a rendered item without a start version. Example:
		// paging_last_item_id_rendered=40 without paging_start_version_id pages the backlog.
		boolean isProjectBacklogRequest = filter.getVersionIds().contains(null) ||
										  (startVersionId == null && lastItemIdRendered != null);

		TrackerItemDto currentVersion;
		TrackerDto tracker;
		List<TrackerItemDto> versions;
		if (versionScope) {
			currentVersion = trackerItemManager.findById(user, versionId);
			// An ID that is not a release or sprint is reported as an access error with a
			// localized message, unlike getPlannerVersions which throws IllegalArgumentException.
			if (support.isNotVersion(currentVersion)) {
				logger.warn("Planner is not supported for ID " + versionId + ".");
				throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
					"User \"{0}\" has no permission to access {1} with id = {2}", (user != null) ? user.getName() : "null",
					trackerManager.getText(request, "tracker.type.Item", "Item"), versionId));
			}
			support.checkVersionPermissions(user, currentVersion);
			tracker = currentVersion.getTracker();
			versions = support.findPlannerVersions(user, currentVersion);
		} else {
			tracker = trackerManager.findById(user, trackerId);
			versions = support.findPlannerVersions(user, tracker);
			currentVersion = null;
		}
		
		// ATV_ALL_ITEMS stays the default both without a tracker and when the tracker has no
		// default view; an explicit view_id parameter overrides it further down.
		Integer defaultViewId = TrackerViewManager.ATV_ALL_ITEMS;
		if (tracker != null) {
			request.setAttribute("plannerReleaseTrackerId", tracker.getId());
			request.setAttribute("plannerProjectId", tracker.getProject().getId());
			
			defaultViewId = defaultTrackerViewManager.getDefaultViewForTracker(user, tracker);
			if (defaultViewId == null) {
				defaultViewId = TrackerViewManager.ATV_ALL_ITEMS;			
			}
			request.setAttribute("defaultViewId", defaultViewId);
		}
		// Versions are reordered before the sortable filter, the JSON and the filtered list read
		// them, so all three follow this order.
		versions = support.reorderPlannerVersions(versions);
		
		if (versionScope) {
			TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
			
			request.setAttribute("currentVersion", currentVersion);
			request.setAttribute("hasSprints", CollectionUtils.isNotEmpty(currentVersion.getChildren()));
			// Editing the release needs the agile license, edit rights on the item and the item
			// not being resolved or closed.
			request.setAttribute("canEditRelease", agileSupport.hasAgileLicense() && 
												   fieldHandler.isEditable(currentVersion) &&
												   !currentVersion.isResolvedOrClosed());
		} else {
			request.setAttribute("hasSprints", Boolean.FALSE);
		}
		request.setAttribute("hasAgileLicense", agileSupport.hasAgileLicense());

		// Without the agile license no release is sortable; with it the filter is lazy and
		// canUpdateIssueOrder runs only when the IDs are collected.
		Iterable<TrackerItemDto> sortableReleases = !agileSupport.hasAgileLicense() ? Collections.<TrackerItemDto>emptyList() :
										 Iterables.filter(versions, new Predicate<TrackerItemDto>() {
			@Override
			public boolean apply(TrackerItemDto item) {
				return versionControllerSupport.canUpdateIssueOrder(user, item);
			}
		});

		// get filters for projects and trackers
		Map<ProjectDto, List<TrackerDto>> trackersByProject = support.collectReferencingTrackersByProjectFilteredByAllowedTypes(user, versions);
		// Comma-joined IDs of the projects and trackers that reference the versions, for the
		// filter UI.
		List<Integer> filterProjectIds = new ArrayList<>();
		List<Integer> filterTrackerIds = new ArrayList<>();

		for (Map.Entry<ProjectDto, List<TrackerDto>> entry : trackersByProject.entrySet()) {
			filterProjectIds.add(entry.getKey().getId());
			for (TrackerDto filterTracker : entry.getValue()) {
				filterTrackerIds.add(filterTracker.getId());
			}
		}
		request.setAttribute("filterProjectIds", StringUtils.join(filterProjectIds, ','));
		request.setAttribute("filterTrackerIds", StringUtils.join(filterTrackerIds, ','));

		ObjectMapper jsonMapper = new ObjectMapper();

		VersionsViewModel versionsViewModel = new VersionsViewModel(request, user);
		versionsViewModel.setTrackerItems(versions);

		// The JSON covers every version of the view model, with hidden ones dropped inside the
		// conversion, while the view model itself is narrowed just below.
		String versionsViewModelJson = convertVersionsViewModelToJSON(jsonMapper, versionsViewModel);

		request.setAttribute("versionsViewModelJson", versionsViewModelJson);

		List<TrackerItemDto> filteredVersions = new ArrayList<>(); // versions to show, without those having no work left
		// Each version of the view model has info whose accumulated stats give its total and open
		// item counts.
		for (TrackerItemDto version : versionsViewModel.getTrackerItems()) {
			VersionsViewModel.Info info = versionsViewModel.getInfo().get(version);
			TrackerItemStatsDto stats = info.getAccumulatedStats();
			final int allItems = stats.getAllItems();
			int closedItems = allItems - stats.getOpenItems();
			// Example: 10 items with 4 open give 6 closed and the version stays; 10 items all
			// closed, or 0 items on a resolved version, hide it.
			if (doHideReleaseOrSprint(version, allItems, closedItems)) { // Hide item if no work left
				continue;
			}
			filteredVersions.add(version);
		}
		versionsViewModel.setTrackerItems(filteredVersions);
		// the shown releases' items (or the project backlog's) from the paging start on, ranked and rendered with the items' menus
		PlannerSupport.PagedPlannerItemList itemList = isProjectBacklogRequest
				? support.findPlannerBacklogIssuesInProject(user, request, tracker.getProject(), versions, filter, lastItemIdRendered, PAGE_SIZE)
				: support.findPlannerIssuesInVersions(user, filteredVersions, filter, startVersionId, lastItemIdRendered, PAGE_SIZE);
		// The backlog variant pages from the last rendered item and receives all versions, not
		// only the shown ones; the release variant pages over the shown versions.
		// getVersionsToRenderForPaging then picks the versions to render from the shown versions
		// and the fetched page.
		request.setAttribute("plannerRenderedIssueLists", support.getPlannerRenderedIssueLists(request, user,
				support.getVersionsToRenderForPaging(filteredVersions, itemList), tracker.getProject(), itemList.getItems(), currentVersion, isProjectBacklogRequest));

		request.setAttribute("filter", filter);
		request.setAttribute("currentTracker", tracker);
		request.setAttribute("plannerReleaseTrackerId", tracker.getId());
		request.setAttribute("versionsViewModel", versionsViewModel);
		request.setAttribute("isProjectBacklog", isProjectBacklogRequest);
		// Backlog editability depends on edit permission in the project's default release tracker.
		if (isProjectBacklogRequest) {
		    request.setAttribute("isProjectBacklogEditable",
		            versionControllerSupport.hasEditPermissionInDefaultReleaseTracker(user, tracker.getProject()));
		}
		request.setAttribute("projectBacklogState", pbState);
		request.setAttribute("canCreateNewRelease", trackerItemManager.canCreateNewItem(request, user, tracker));
		// A user counts as anonymous when Config says so or when the user is not logged in.
		request.setAttribute("isAnonymous", Config.isAnonymousUser(user) || (!user.isLoggedIn()));

		// Scopes: used to change lables on the GUI
		Boolean isTrackerScope = !versionScope;
		// A version without a parent item is a release and one with a parent is a sprint; without
		// a version the scope is the tracker. scopeName carries the same choice as tracker,
		// release or sprint for label changes.
		Boolean isReleaseScope = versionScope && (currentVersion.getParentItem() == null);
		Boolean isSprintScope = versionScope && (currentVersion.getParentItem() != null);
		request.setAttribute("isTrackerScope", isTrackerScope);
		request.setAttribute("isReleaseScope", isReleaseScope);
		request.setAttribute("isSprintScope", isSprintScope);
		request.setAttribute("scopeName", isTrackerScope ? "tracker" : (isReleaseScope ? "release" : "sprint"));

		request.setAttribute("itemNameMaxLength", 255);
		request.setAttribute("versionParentSetMap", support.getParentIdsForVersions(user, versions));

		// Materializes the lazy filter: canUpdateIssueOrder runs here for each reordered version,
		// and only the IDs of those passing are stored.
		request.setAttribute("sortableReleases", PersistenceUtils.grabIds(Lists.newArrayList(sortableReleases)));
		request.setAttribute("leftPaneInitialWidth", userSettingSupport.getUserSetting(user, UserSetting.PLANNER_LEFT_PANE_WIDTH, "15%"));
		request.setAttribute("showParents", userSettingSupport.getUserSetting(user, UserSetting.PLANNER_SHOW_PARENTS, "false"));

		// The same project to trackers map that produced the filter ID lists, for the tracker
		// filter UI.
		request.setAttribute("trackersByProject", trackersByProject);
		List<Integer> selectedTrackers = getSelectedTrackerFilter(user);
		request.setAttribute("selectedTrackers", selectedTrackers);

		// History is prepared only when the backlog state is initialized and tab index 1 is shown,
		// so the history query is skipped otherwise.
		if (pbState.isInitialized() && pbState.getTabIndex() == 1) { //history tab is visible
			populateProjectBacklogHistory(request, filter);
		}
		// view_id from the request wins over the default view worked out above.
		Integer viewId = Common.tryToCreateInteger(request.getParameter("view_id"));
		request.setAttribute("viewId", viewId != null ? viewId : defaultViewId);

        request.setAttribute("versionId", versionId);
		// The release tracker is resolved from the version or tracker ID; when none is found,
		// issue edit permission is reported as false.
		TrackerDto releaseTracker = support.getReleaseTracker(user, versionId, trackerId);
        request.setAttribute("hasReleaseIssueEditPermission", releaseTracker == null
                ? Boolean.FALSE
                : Boolean.valueOf(versionControllerSupport.hasIssueEditPermissionInReleaseTracker(user, releaseTracker.getId())));
        
        // openProductBacklog: an explicit URL parameter wins over the user setting; a missing
        // setting gives false, since Boolean.valueOf(null) is false.
        String openBacklogFromUrlString = request.getParameter("openProductBacklog");
        Boolean openBacklogFromUrl = null;
        
        if (openBacklogFromUrlString != null) {
        	openBacklogFromUrl = Boolean.valueOf(openBacklogFromUrlString);
        }
        
        Boolean openBacklogFromUserSetting = Boolean.valueOf(userSettingSupport.getUserSetting(user, UserSetting.OPEN_PLANNER_PRODUCT_BACKLOG));
        
        request.setAttribute("openProductBacklog", openBacklogFromUrl != null ? openBacklogFromUrl : openBacklogFromUserSetting);
	}
	
	/**
	 * Returns the selected tracker filter from the user settings of the given user.
	 *
	 * @param user the user to load the selected tracker filter for
	 * @return the selected tracker filter of the given user
	 */
	private List<Integer> getSelectedTrackerFilter(UserDto user) {
		String selectedTrackersSetting = userSettingSupport.getUserSetting(user, UserSetting.PLANNER_TRACKER_FILTER);
		List<Integer> selectedTrackers = new ArrayList<>();
		if (selectedTrackersSetting != null) {
			for (String id : selectedTrackersSetting.split(",")) {
				selectedTrackers.add(Integer.valueOf(id));
			}
		}
		return selectedTrackers;
	}

	/**
	 * Fills the history panel: history items reduced to backlog items and to the current filter,
	 * rendered as a mixed issue list, plus JSON arrays of item IDs for targetReleaseEditable,
	 * teamFieldEditable, assigneeEditable, summaryEditable and itemEditable. itemEditable stays
	 * empty without the agile license.
	 */
	private void populateProjectBacklogHistory(HttpServletRequest request, PlannerFilterDescriptor filter) throws IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		List<TrackerItemDto> items = support.getHistory(request, user);
		support.retainProjectBacklogItems(items);
		items = support.applyFilterToItems(user, items, filter);

		List<TrackerItemDto> targetReleaseEditable = support.getIssuesWithVersionFieldEditable(user, items);
		List<TrackerItemDto> teamFieldEditable = support.getIssuesWithTeamFieldEditable(user, items);
		List<TrackerItemDto> assigneeEditable = support.getIssuesWithFieldEditable(user, items, TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID);
		List<TrackerItemDto> summaryEditable = support.getIssuesWithFieldEditable(user, items, 3);
		List<TrackerItemDto> itemEditable = agileSupport.hasAgileLicense() ?
			support.getIssuesWithFieldEditable(user, items, null) : Collections.<TrackerItemDto>emptyList();

		ObjectMapper jsonMapper = new ObjectMapper();

		request.setAttribute("targetReleaseEditable", jsonMapper.writeValueAsString(PersistenceUtils.grabIds(targetReleaseEditable)));
		request.setAttribute("teamFieldEditable", jsonMapper.writeValueAsString(PersistenceUtils.grabIds(teamFieldEditable)));
		request.setAttribute("assigneeEditable", jsonMapper.writeValueAsString(PersistenceUtils.grabIds(assigneeEditable)));
		request.setAttribute("itemEditable", jsonMapper.writeValueAsString(PersistenceUtils.grabIds(itemEditable)));
		request.setAttribute("summaryEditable", jsonMapper.writeValueAsString(PersistenceUtils.grabIds(summaryEditable)));
		// The item count is taken after filtering, so it matches the rendered list.
		request.setAttribute("historyItemsHtml", support.getPlannerRenderedMixedIssueList(request, user, items));
		request.setAttribute("historyItemCount", items.size());
	}

	/**
	 * Builds a fresh view model over the given versions and serializes it the same way as the
	 * page's versionsViewModelJson.
	 */
	private String getVersionsViewModelAsJson(HttpServletRequest request, UserDto user,
											  List<TrackerItemDto> versions, ObjectMapper jsonMapper) throws IOException {
		VersionsViewModel allVersionsModel = new VersionsViewModel(request, user);
		allVersionsModel.setTrackerItems(versions);

		return convertVersionsViewModelToJSON(jsonMapper, allVersionsModel);
	}

	/**
	 * Serializes each shown version to ID -> {issueCount, childrenIssueCount, storyPoints} in list
	 * order, with numbers as strings. issueCount and storyPoints are the accumulated open values,
	 * and childrenIssueCount sums the open items of children that have view-model info. Example:
	 * 10 items, 4 open, children with 2 and 1 open give issueCount 4 and childrenIssueCount 3.
	 */
	private String convertVersionsViewModelToJSON(ObjectMapper jsonMapper, VersionsViewModel versionsViewModel)
			throws IOException {
		Map<Integer, Map<String, String>> jsonMap = new LinkedHashMap<>(); // Map: version ID --> properties!

		for (TrackerItemDto version : versionsViewModel.getTrackerItems()) {
			Map<String, String> props = new LinkedHashMap<>(); // Property-name --> string value

			VersionsViewModel.Info info = versionsViewModel.getInfo().get(version);
			TrackerItemStatsDto stats = info.getAccumulatedStats();
			int openChildrenIssueCount = 0;
			if (version.getChildren() != null) {
				for (TrackerItemDto child : version.getChildren()) {
					VersionsViewModel.Info childInfo = versionsViewModel.getInfo().get(child);
					if (childInfo != null) {
						TrackerItemStatsDto childStats = childInfo.getAccumulatedStats();
						openChildrenIssueCount += childStats.getOpenItems();
					}
				}
			}

			final int allItems = stats.getAllItems();
			final int openItems = stats.getOpenItems();
			final int closedItems = allItems - stats.getOpenItems();
			// Hidden versions are skipped here as well, so the JSON agrees with the filtered
			// version list in populateModel.
			if (doHideReleaseOrSprint(version, allItems, closedItems)) { // Hide item if no work left
				continue;
			}

			props.put("issueCount", String.valueOf(openItems));
			props.put("childrenIssueCount", String.valueOf(openChildrenIssueCount));
			props.put("storyPoints", String.valueOf(stats.getOpenPoints()));

			jsonMap.put(version.getId(), props);
		}

		return jsonMapper.writeValueAsString(jsonMap);
	}

	/**
	 * AJAX servlet URL: creates a reference from the given items to the relation item.
	 * The JSON value returned contains the color of the relation item, or 500 error + text message in body.
	 */
	@RequestMapping(value = "/ajax/planner/addToRelation.spr", method = RequestMethod.POST)
	public JsonView addToRelation(HttpServletRequest request, HttpServletResponse response,
									@RequestParam(required = false, value = "issue_id") Integer issueId,
									@RequestParam(required = false, value = "issue_ids") String issueIds,
									@RequestParam("relationId") Integer relationId) throws Exception, JsonGenerationException, JsonMappingException, IOException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerItemDto> items = new ArrayList<>();
        if (issueId != null) {
            items.add(trackerItemManager.findById(user, issueId));
        } else {
            items = trackerItemManager.findById(user, QueryConditionWidgetSupport.convertIdStringList(issueIds));
        }

		TrackerItemDto reference = trackerItemManager.findById(user, relationId);

		if (!items.isEmpty()) {
			try {
			    for (TrackerItemDto item : items) {
					if (item != null) {
					    item = item.clone();
						trackerItemManager.setReference(user, item, reference, true, request.getLocale());
						trackerItemManager.update(user, item, null);
					}
			    }
			} catch (Exception e) {
				return sendErrorOnException(response, e);
			}
		}

		Map<String, Object> data = new LinkedHashMap<>();
		data.put("field-color", categoryColoringSupport.getSelfColor(reference));
		return new JsonView().setJsonObject(data);
	}

	/**
	 * Updates a single or multiple items with the designated reference field.
	 *
	 * @param request the HTTP request
	 * @param response the HTTP response
	 * @param cbQLVariable the CbQL name of the field to update
	 * @param issueId the ID of the item to update
	 * @param issueIds the IDs of the items to update
	 * @param referenceId the ID of the referenced item
	 * @return a view indicating the success of the operation.
	 */
	@RequestMapping(value = "/ajax/planner/updateReferenceField.spr", method = RequestMethod.POST)
	public JsonView updateReferenceField(HttpServletRequest request, HttpServletResponse response,
									@RequestParam String cbQLVariable,
									@RequestParam(required = false) Integer issueId,
									@RequestParam(required = false) String issueIds,
									@RequestParam Integer referenceId) {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerItemDto> items = new ArrayList<>();
        if (issueId != null) {
        	TrackerItemDto item = trackerItemManager.findById(user, issueId);
            items.add(item);
        } else {
            items = trackerItemManager.findById(user, QueryConditionWidgetSupport.convertIdStringList(issueIds));
        }

		TrackerItemDto reference = trackerItemManager.findById(user, referenceId);

		try {
		    if (!items.isEmpty() && reference != null) {
		        for (TrackerItemDto item : items) {
		            CbQLTrackerLayoutLabelDto cbQLField = cbQLManager.getLabelForCbQLVariable(request, item.getTracker().getId(), cbQLVariable, user, request.getLocale());

		            TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		            ReadOnlyLayoutDto layout = fieldHandler.getItemLayout(item);
		            TrackerLayoutLabelDto field = layout.getField(cbQLField.getId());
		            boolean canWriteField = fieldHandler.hasAccess(item, layout, field, 3);
		            boolean editable = fieldHandler.isEditable(item) && canWriteField;

		            if (editable) {
		                if (item instanceof ReadOnlyTrackerItemDto) {
		                    item = item.clone();
		                }
		                // The referenced item is resolved through ReferenceHandlerSupport from a
		                // prefixed string built from referenceId, giving the identifiables the
		                // field setter takes.
		                field.setValue(item, ReferenceHandlerSupport.resolveReferencesToIdentifiables(user, item.getTracker().getId(), field.getId(), "9-" + referenceId));
		                trackerItemManager.update(user, item, new ActionData(request));
		            } else {
		                throw new Exception(messageSource.getMessage("issue.import.roundtrip.field.not.editable", null, request.getLocale()));
		            }
		        }
		    }
		} catch (Exception e) {
			return sendErrorOnException(response, e);
		}

		return JsonView.TRUE;
	}

	/**
	 * Gets all the parents of a given item.
	 *
	 * @param request the HTTP request
	 * @param parentIdList the list of IDs of items to load the direct and indirect parents for
	 * @return a map with a list of parents for every item in the given list
	 */
	@RequestMapping(value = "/ajax/planner/getParentInfo.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<Integer, List<Map<String, Object>>> getParents(HttpServletRequest request,
														      @RequestParam(value = "parentIdList", required = false) String parentIdList) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Map<Integer, List<Map<String, Object>>> result = new HashMap<>();
		List<Integer> parentIds = QueryConditionWidgetSupport.convertIdStringList(parentIdList);
		List<TrackerItemDto> parents = trackerItemManager.findById(user, parentIds);
		for (TrackerItemDto parentItem : parents) {
			String color = getColorForParent(parentItem.getId());
			List<Map<String, Object>> parentList = new ArrayList<>();

			TrackerItemPathBuilder trackerItemPathBuilder = new TrackerItemPathBuilder(user);
			List<TrackerItemDto> otherParents = trackerItemPathBuilder.collectParents(parentItem);
			if (otherParents != null && !otherParents.isEmpty()) {
				for (TrackerItemDto otherParent : otherParents) {
					parentList.add(getParentInfo(request, otherParent, color));
				}
			}

			parentList.add(getParentInfo(request, parentItem, color));
			result.put(parentItem.getId(), parentList);
		}

		return result;
	}

	/**
	 * Refreshes the order of the groups of the given group by field.
	 *
	 * @param request the HTTP request
	 * @param response the HTTP response
	 * @param cbQLVariable the CbQL name of the group by field
	 * @param order the IDs of the groups in their new order
	 * @param releaseId the ID of the current release
	 * @param releaseTrackerId the ID of the release tracker to set the order for the designated group items
	 * @param taskId the ID of one of the items in the group
	 * @param referenceId the ID of the referenced group item
	 * @param position the position of the moved group
	 * @return a view indicating the success of the operation.
	 */
	@RequestMapping(value = "/ajax/planner/refreshGroupOrder.spr", method = RequestMethod.POST)
	public JsonView refreshGroupOrder(HttpServletRequest request, HttpServletResponse response,
									@RequestParam String cbQLVariable,
									@RequestParam String order,
									@RequestParam(required = false) Integer releaseId,
									@RequestParam(required = false) Integer releaseTrackerId,
									@RequestParam Integer taskId,
									@RequestParam Integer referenceId,
									@RequestParam String position) {

		UserDto user = ControllerUtils.getCurrentUser(request);
		try {
			TrackerDto releaseTracker = support.getReleaseTracker(user, releaseId, releaseTrackerId);
			if (releaseTracker != null) {
				if (!versionControllerSupport.hasIssueEditPermissionInReleaseTracker(user, releaseTracker.getId())) {
					throw new AccessRightsException(messageSource.getMessage("planner.group.rank.permission.error", null, request.getLocale()));
				}
			}

			ProjectDto project = support.getProject(user, releaseId, releaseTrackerId);
			List<Object> idOrder = new ArrayList<>();
			// The IDs are widened to Object because the support methods take a List<Object>, the
			// element type the group orders also use in showReportSelectorResult.
			for (Integer rank : QueryConditionWidgetSupport.convertIdStringList(order)) {
				idOrder.add(rank);
			}
			CbQLTrackerLayoutLabelDto cbQLField = cbQLManager.getLabelForCbQLVariable(request, null, cbQLVariable, user, request.getLocale());
			if (releaseId != null && releaseId.equals(-1)) {
				support.setBacklogGroupOrder(user, request, project, cbQLField.getId(), idOrder, taskId, referenceId, position);
			} else {
				support.setGroupOrder(user, request, project, cbQLField.getId(), idOrder, taskId, referenceId, position);
			}
			return JsonView.TRUE;
		} catch (Exception e) {
			return sendErrorOnException(response, e);
		}
	}
	
	/**
     * Returns the ID of the tracker layout field described by the string representation of the column name
     * in <code>ITEM.LAYOUT.&lt;fieldName&gt;</code> format if it is a reference field other than the parent or children field.
     *
     * @param request the HTTP request
     * @param cbQLVariable the string representation of the column name
     *
     * @return the ID of the tracker layout field, or null
     */
    @RequestMapping(value = "/ajax/planner/getFieldIdFromCbQLVariable.spr", method = RequestMethod.POST)
    @ResponseView
    public Integer getFieldIdFromCbQLVariable(HttpServletRequest request, @RequestParam String cbQLVariable) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        CbQLTrackerLayoutLabelDto cbQLField = cbQLManager.getLabelForCbQLVariable(request, null, cbQLVariable, user, request.getLocale());
        if (cbQLField != null) {
        	if (cbQLField.getId() != null && (cbQLField.getId().equals(76)
        								   || cbQLField.getId().equals(79))) {
        		return null;	
        	} else {
        		return CbQLTrackerLayoutLabelDto.getType(cbQLField.getId()) == 6 ? cbQLField.getId() : null;
        	}        	
        }
        
        return null;
    }
    
    /**
     * Returns the data needed for updating the group header for a new group with a given issue ID: color, wiki link, type, name.
     *
     * @param request the HTTP request
     * @param itemId the ID of the item to load the data for
     *
     * @return the data needed for updating the group header for a new group with the designated issue ID
     */
    @RequestMapping(value = "/ajax/planner/getNewGroupItemData.spr", method = RequestMethod.POST)
    @ResponseView
    public Map<String, Object> getFieldIdFromCbQLVariable(HttpServletRequest request, @RequestParam Integer itemId) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerItemDto item = trackerItemManager.findById(user, itemId);
        
        Map<String, Object> result = new HashMap<>();
        if (item != null) {
        	result.put("color", PredictableRandomColorGenerator.generateLightColor(item));
        	result.put("wikiLink", trackerItemFieldRenderers.renderWikiLink(item, request, null));
        	result.put("type", WikiUtils.objectToGroupType(item));
        	result.put("name", Encode.forJavaScript(item.getName()));
        }
        
        return result;
    }
    
    /**
     * Adds the given groups to the closed groups User Setting.
     *
     * @param request the HTTP request
     * @param ids a comma separated list of the IDs of the groups which should be stored
     * @param cbQLVariable the CbQL field name of the group by field
     * @param includeNoGroup whether the "no group" group should be stored instead
     */
    @RequestMapping(value="/ajax/planner/addGroupClosedState.spr", method = RequestMethod.POST)
    @ResponseView
    public void addGroupClosedState(HttpServletRequest request, @RequestParam String ids, @RequestParam String cbQLVariable, @RequestParam(required=false) boolean includeNoGroup) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        
        if (includeNoGroup) {
        	String existing = userSettingSupport.getUserSetting(user, UserSetting.PLANNER_NO_GROUP_CLOSED_STATES);
        	String toSave = cbQLVariable;
        	if (existing != null) {
        		List<String> cbQLVariables = new ArrayList<>(Arrays.asList(StringUtils.split(existing, ",")));
        		if (!cbQLVariables.contains(cbQLVariable)) {
        			cbQLVariables.add(cbQLVariable);
        		}
        		toSave = StringUtils.join(cbQLVariables, ",");
        	}
            
            userSettingSupport.setUserSetting(user, UserSetting.PLANNER_NO_GROUP_CLOSED_STATES, toSave);
            return;
        }
        
        // Blank ids store nothing.
        if (ids == null || ids.isEmpty()) {
        	return;
        }
        
        List<Integer> idList = QueryConditionWidgetSupport.convertIdStringList(ids);
        
        // Reading or writing the JSON is wrapped so that any failure is only logged and the
        // request still completes.
        try {
            String existing = userSettingSupport.getUserSetting(user, UserSetting.PLANNER_GROUP_CLOSED_STATES);
            ObjectMapper objectMapper = new ObjectMapper();
            ObjectNode objectNode;
            if (existing != null) {
                JsonNode jsonNode = objectMapper.readTree(existing);
                JsonNode list = jsonNode.get(cbQLVariable);
                if (list == null) {
                    List<Integer> existingIds = new ArrayList<>();
                    existingIds.addAll(idList);
                    objectNode = objectMapper.createObjectNode();
                    objectNode.set(cbQLVariable, objectMapper.valueToTree(existingIds));
                } else {
                    List<Integer> existingIds = new ArrayList<>();
                    for (JsonNode existingId : list) {
                        existingIds.add(existingId.asInt());
                    }
                    for (Integer id : idList) {
                        if (!existingIds.contains(id)) {
                            existingIds.add(id);
                        }
                    }

                    objectNode = (ObjectNode) jsonNode;
                    objectNode.set(cbQLVariable, objectMapper.valueToTree(existingIds));
                }
            } else {
            	List<Integer> existingIds = new ArrayList<>();
            	existingIds.addAll(idList);
                objectNode = objectMapper.createObjectNode();
                objectNode.set(cbQLVariable, objectMapper.valueToTree(existingIds));
            }

            userSettingSupport.setUserSetting(user, UserSetting.PLANNER_GROUP_CLOSED_STATES, objectMapper.writeValueAsString(objectNode));
        } catch (Exception e) {
            logger.warn("Cannot store PLANNER_GROUP_CLOSED_STATES User Setting.", e);
        }
    }
    
    /**
     * Removes the given groups from the closed groups User Setting.
     *
     * @param request the HTTP request
     * @param ids a comma separated list of the IDs of the groups which should be removed
     * @param cbQLVariable the CbQL field name of the group by field
     * @param includeNoGroup whether the "no group" group should be removed instead
     */
    @RequestMapping(value="/ajax/planner/removeGroupClosedState.spr", method = RequestMethod.POST)
    @ResponseView
    public void removeGroupClosedState(HttpServletRequest request, @RequestParam String ids, @RequestParam String cbQLVariable, @RequestParam(required=false) boolean includeNoGroup) {
    	UserDto user = ControllerUtils.getCurrentUser(request);
        
        if (includeNoGroup) {            
            removeGroupClosedStateFromNoGroup(user, cbQLVariable);
            return;
        }
        
        if (ids == null || ids.isEmpty()) {
            return;
        }        
        List<Integer> idList = QueryConditionWidgetSupport.convertIdStringList(ids);
        
        try {
            String existing = userSettingSupport.getUserSetting(user, UserSetting.PLANNER_GROUP_CLOSED_STATES);
            if (existing != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                JsonNode jsonNode = objectMapper.readTree(existing);
                JsonNode list = jsonNode.get(cbQLVariable);
                List<Integer> existingIds = new ArrayList<>();
                for (JsonNode existingId : list) {
                    existingIds.add(existingId.asInt());
                }
                
                for (Iterator<Integer> it = existingIds.iterator();it.hasNext();){
                    Integer groupId = it.next();
                    if (idList.contains(groupId)) {
                        it.remove();
                    }
                }
                
                ObjectNode objectNode = (ObjectNode) jsonNode;
                objectNode.set(cbQLVariable, objectMapper.valueToTree(existingIds));
                userSettingSupport.setUserSetting(user, UserSetting.PLANNER_GROUP_CLOSED_STATES, objectMapper.writeValueAsString(objectNode));
            }
        } catch (Exception e) {
            logger.warn("Cannot store PLANNER_GROUP_CLOSED_STATES User Setting.", e);
        }
    }
    
    /**
     * Removes all the groups of the given group by field from the closed groups User Setting.
     *
     * @param request the HTTP request
     * @param cbQLVariable the CbQL field name of the group by field
     */
    @RequestMapping(value="/ajax/planner/removeAllGroupClosedState.spr", method = RequestMethod.POST)
    @ResponseView
    public void removeGroupClosedState(HttpServletRequest request, @RequestParam String cbQLVariable, @RequestParam(required=false) boolean includeNoGroup) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        
        if (includeNoGroup) {
        	removeGroupClosedStateFromNoGroup(user, cbQLVariable);	        
        }        
        
        try {
            String existing = userSettingSupport.getUserSetting(user, UserSetting.PLANNER_GROUP_CLOSED_STATES);
            if (existing != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                JsonNode jsonNode = objectMapper.readTree(existing);
                ObjectNode objectNode = (ObjectNode) jsonNode;
                objectNode.remove(cbQLVariable);
				userSettingSupport.setUserSetting(user, UserSetting.PLANNER_GROUP_CLOSED_STATES, objectMapper.writeValueAsString(objectNode));
            }
        } catch (Exception e) {
            logger.warn("Cannot store PLANNER_GROUP_CLOSED_STATES User Setting.", e);
        }
    }
	
	/**
	 * Removes the variable from the comma-separated no-group setting, comparing
	 * case-insensitively, and clears the setting once no variable is left instead of storing an
	 * empty string.
	 */
	private void removeGroupClosedStateFromNoGroup(UserDto user, String cbQLVariable) {
		String existing = userSettingSupport.getUserSetting(user, UserSetting.PLANNER_NO_GROUP_CLOSED_STATES);
        if (existing != null) {
        	List<String> cbQLVariables = new ArrayList<>(Arrays.asList(StringUtils.split(existing, ",")));        	
        	for (Iterator<String> it = cbQLVariables.iterator();it.hasNext();){
        		String currentCbQLVariable = it.next();
                if (currentCbQLVariable.equalsIgnoreCase(cbQLVariable)) {
                    it.remove();
                }
            }
        	
        	if (cbQLVariables.isEmpty()) {
        		userSettingSupport.clearUserSetting(user, UserSetting.PLANNER_NO_GROUP_CLOSED_STATES);
	        } else {
	        	userSettingSupport.setUserSetting(user, UserSetting.PLANNER_NO_GROUP_CLOSED_STATES, StringUtils.join(cbQLVariables, ","));
	        }
        }
	}

	/**
	 * Builds a light HSL color with 100% saturation, 90% lightness and a hue of Math.random()
	 * times 360, so each call draws a fresh hue; getParents calls it once per requested item, so
	 * an item and its parents share a color within one answer.
	 */
	private String getColorForParent(Integer id) {
		return "hsl(" + Math.random() * 360 + ", 100%, 90%)";
	}

	/**
	 * Builds the JSON entry for one item of a parent chain; the summary is HTML-escaped first and
	 * JavaScript-escaped second, so it can sit inside a script string that produces HTML. URLs are
	 * prefixed with the context path.
	 */
	private Map<String, Object> getParentInfo(HttpServletRequest request, TrackerItemDto parentItem, String color) {
		Map<String, Object> parentInfo = new HashMap<>();
		parentInfo.put("id", parentItem.getId());
		parentInfo.put("keyAndId", parentItem.getKeyAndId());
		parentInfo.put("name", StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml(getItemSummary(parentItem, ControllerUtils.getCurrentUser(request), request.getLocale()))));
		parentInfo.put("url", request.getContextPath() + parentItem.getUrlLink());
		parentInfo.put("iconUrl", request.getContextPath() + coloredEntityIconProvider.getIconUrl(parentItem));
        parentInfo.put("iconBgColor", coloredEntityIconProvider.getIconBgColor(parentItem));
		parentInfo.put("color", color);
		return parentInfo;
	}
	
	/**
	 * Returns a localized placeholder when the user may not read field 3 of the item, the item's
	 * getReqIfSummary otherwise, and a second placeholder when that value is null.
	 */
	private String getItemSummary(TrackerItemDto item, UserDto user, Locale locale) {
		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		if (!resolver.isFieldReadable(item, 3)) {
			return messageSource.getMessage("tracker.view.layout.document.summary.not.readable", null, "[Summary not readable]", locale);
		} else if (item.getReqIfSummary() != null) {
			return item.getReqIfSummary();
		}

		return messageSource.getMessage("tracker.view.layout.document.no.summary", null, "[No Summary]", locale);
	}

	/**
	 * Hide releases without contents that are resolved or closed, and releases whose items are all closed
	 */
	private boolean doHideReleaseOrSprint(TrackerItemDto version, final int allItems, final int closedItems) {
		return (allItems == 0 && version.isResolvedOrClosed())
				|| (allItems > 0 && closedItems == allItems);
	}
}
