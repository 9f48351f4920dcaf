/*
 * Serves the query pages: a full page that loads a saved, predefined or in-progress CbQL query and
 * runs it, an AJAX endpoint that reruns a query and returns only the result table, paged JSON
 * execution by saved query id or by query string, a query picker with a filter table, and star and
 * delete actions. Query text and the current query id are kept in the HTTP session under two keys,
 * so a later page load with no query text restores what the user was editing. Running, loading,
 * finding and layout building are delegated to the CbQL manager. Result tables are rendered
 * through a decorator built by one shared helper that can add column widths and sprint history.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.rest.v2.model.TrackerItemSearchRequestModel;
import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.report.schedule.ReportScheduler;
import com.oblavel.codebeamer.manager.trackeritems.DisplaytagTrackerItemsSupport;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.ObjectQuartzScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.search.query.antlr.CbQLQueryHandler;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.CbQLException;
import com.oblavel.codebeamer.search.query.antlr.model.PredefinedQuery;
import com.oblavel.codebeamer.ui.view.table.QueriesColumnDecorator;
import com.oblavel.codebeamer.ui.view.table.QueryResultTrackerLayoutDecorator;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.validation.Valid;
import javax.validation.ValidationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Query controller.
 */
@Controller
public class QueriesController {
	/**
	 * One static Jackson mapper, shared by all requests, used only to read the JSON column format
	 * map in runQueriesAjax.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Session keys holding the last query text and query id; showQueries both reads and clears
	 * them, and runQueriesAjax writes the text.
	 */
	private static final String SESSION_CBQL_KEY = "queries_cbql";
	private static final String SESSION_QUERYID_KEY = "queries_queryId";
	/**
	 * Both constants are 0, so an id of 0 serves at once as the fallback id and as the marker of
	 * an unsaved query; negative ids are predefined queries and positive ids are saved ones.
	 */
	private static final Integer DEFAULT_QUERY_ID = 0;
	private static final Integer NEW_QUERY_ID = 0;

	@Autowired
	private CbQLManager cbqlManager;

	@Autowired
	private EntityLabelDao entityLabelDao;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private QueryConditionWidgetSupport queryConditionWidgetSupport;

	/**
	 * Injected by the "TRACKER_ITEM" qualifier.
	 */
	@Autowired
	@Qualifier("TRACKER_ITEM")
	private CbQLQueryHandler<TrackerItemDto> cbqlQueryHandler;

	@Autowired
	private DtoFieldRenderers trackerItemFieldRenderers;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private ReportScheduler reportScheduler;

	@Autowired
	private ReviewSupport reviewSupport;

	@Autowired
	private UserSettingSupport userSettingSupport;

	@Autowired
	private TrackerItemManager trackerItemManager;

	/**
	 * Built-in queries with negative ids, so they never collide with saved ids (positive) or the
	 * new-query id (0); getPredefinedQuery looks them up by id and showQueries shows them
	 * read-only.
	 */
	public static final List<PredefinedQuery> PREDEFINED_QUERIES = new ArrayList<PredefinedQuery>(3) {{
		add(new PredefinedQuery(-1, "My Items", "(assignedTo = 'current user') AND (workItemStatus = 'Unset' OR workItemStatus = 'InProgress')", "/images/newskin/queries/icon_myitem.png"));
		add(new PredefinedQuery(-2, "Submitted by me", "submittedBy = 'current user'", "/images/newskin/queries/icon_submittedbyme.png"));
	}};

	private static final String DEFAULT_QUERY_NAME = "New Query";
	private static final String MAIN_JSP = "/queries/main.jsp";
	private static final String FINDER_JSP = "/queries/picker.jsp";
	private static final String FINDER_TABLE_JSP = "/queries/pickerTab.jsp";
	/**
	 * Rows per page for both the picker page and the picker table reloads.
	 */
	private static final Integer FINDER_PAGESIZE = 15;

	public static final String RESULT_TABLE_JSP = "/queries/queryResult.jsp";
	/**
	 * Picker option ids sit in the same list as project ids: -1 selects the user's own queries, 0
	 * all shared ones, and any other value is taken as a project id.
	 */
	public static final Integer MY_REPORTS_OPTION_ID = -1;
	public static final Integer ALL_SHARED_REPORTS_OPTION_ID = 0;

	/**
	 * Loads the saved query by id and hands it to showQueries in edit mode.
	 */
	@RequestMapping(value = "/proj/queries/editQuery.spr", method = RequestMethod.GET)
	public ModelAndView editQuery(HttpServletRequest request, @RequestParam Integer queryId) throws AccessRightsException {
		CbQLDto cbQL = cbqlManager.findById(ControllerUtils.getCurrentUser(request), queryId);
		return showQueries(request, cbQL, true);
	}

	/**
	 * Builds the main query page model. The query id comes from the given query (or 0), may be
	 * swapped for the id in the session, and is then sorted into predefined (<0), saved (>0) or
	 * new (0). The query text is run unless it came from the session in edit mode or mentions the
	 * current project. Throws AccessRightsException when the user lacks the queries_view
	 * permission.
	 */
	public ModelAndView showQueries(HttpServletRequest request, CbQLDto query, boolean editMode) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		String cbQl = request.getParameter("cbQl");
		Boolean advanced = Boolean.valueOf(request.getParameter("advanced"));
		Boolean findQueries = Boolean.valueOf(request.getParameter("findQueries"));
		Integer queryId = query == null ? DEFAULT_QUERY_ID : query.getId();
		// The same permission is the starting value of isEditable, which only predefined or
		// read-only saved queries later turn off.
		boolean canViewQuery = EntityCache.getInstance(user).hasPermission(UserPermission.queries_view);

		if (!canViewQuery) {
			throw new AccessRightsException();
		}

		Map<String, Object> model = new HashMap<>();
		PaginatedDtoList<TrackerItemDto> items = null;
		String errorMessage = null;
		PredefinedQuery predefinedQuery = null;
		boolean isEditable = canViewQuery;
		boolean cbQlFromSession = false;

		// When no query text is posted and the id is 0, the text and id saved earlier in the
		// session are restored, so an AJAX refresh does not wipe unsaved edits; any other request
		// clears both keys. The restored id may be null, which the next step maps back to 0.
		HttpSession session = request.getSession();

		//Save in session to prevent overwrite cbql by ajax while user edit
		if (StringUtils.isEmpty(cbQl) && queryId != null && queryId.equals(NEW_QUERY_ID)) {
			cbQl = (String)session.getAttribute(SESSION_CBQL_KEY);
			queryId = (Integer)session.getAttribute(SESSION_QUERYID_KEY);

			if (StringUtils.isNotBlank(cbQl)) {
				cbQlFromSession = true;
			}
		} else {
			session.setAttribute(SESSION_QUERYID_KEY, null);
			session.setAttribute(SESSION_CBQL_KEY, null);
		}

		queryId = queryId == null ? DEFAULT_QUERY_ID : queryId;
		//Predefined queries are not editable
		if (queryId < 0) {
			// Negative ids: a null user or an id with no match (e.g. -3) leaves predefinedQuery
			// null, so the id stays negative and the posted text is used. A match such as -1 swaps
			// in the built-in text and stores the id under the same session key as
			// SESSION_QUERYID_KEY.
			predefinedQuery = getPredefinedQuery(queryId, user);
			if (predefinedQuery != null) {
				isEditable = false;
				cbQl = predefinedQuery.getCbQL();
				session.setAttribute("queries_queryId", predefinedQuery.getId());
			}
		} else if (queryId > 0) {
			//First load else we use current attributes(not saved)
			if (query == null || query.getName() == null) {
				// A posted query without a name counts as not yet loaded and is fetched again; a
				// named one keeps its unsaved attributes. If the fetch finds nothing, the id falls
				// back to 0 below.
				query = cbqlManager.findById(user, queryId);
			}

			if (query != null) {
				isEditable = query.isWritable();
				History.add(user, 55, queryId, null, null);
				session.setAttribute("queries_queryId", queryId);

				// A posted advanced=true wins; otherwise the saved query's advanced flag is used.
				// The posted text likewise wins over the saved text when it is not blank.
				if (advanced != null && advanced.equals(Boolean.TRUE)) {
					advanced = true;
				} else {
					advanced = query.getAdvanced();
				}

				cbQl = StringUtils.isNotBlank(cbQl) ? cbQl : query.getQuery();
			} else {
				queryId = NEW_QUERY_ID;
			}
		} else {
			queryId = NEW_QUERY_ID;
		}

		QueriesResult result = null;

		// Text restored from the session is not rerun while editing. Otherwise the text is stored
		// in the session before running, so the next bare reload can restore it.
		if (StringUtils.isNotBlank(cbQl) && !(cbQlFromSession && editMode)) {
			session.setAttribute(SESSION_CBQL_KEY, cbQl);

			// Queries mentioning "current project" (any case) are not run here; the page only gets
			// the hasCurrentProject flag and items stays null.
			if (!StringUtils.containsIgnoreCase(cbQl, "current project")) {
				result = cbqlManager.runQuery(request, cbQl, true);
				items = result.getTrackerItems();
				errorMessage = result.getErrorMessage();

				// A run error forces advanced mode so the raw text is shown; on success the text
				// shown is the one with aggregate functions removed, and those aggregates are
				// passed to the page separately below.
				if (StringUtils.isNotBlank(result.getErrorMessage())) {
					advanced = true;
				} else {
					//Set the aggregated free query
					cbQl = result.getCbQlWithoutAggregates();
				}
			} else {
				model.put("hasCurrentProject", Boolean.TRUE);
			}
		} else {
			// Blank text, or session text in edit mode, yields an empty first page rather than
			// null.
			items = new PaginatedDtoList<TrackerItemDto>(0, 0, Collections.<TrackerItemDto> emptyList(), 0);
		}

		// Layout is computed even when nothing ran; the tracker id found in the query text is
		// passed on to choose a layout for a single tracker.
		Integer oneTrackerId = cbqlManager.getOneTrackerId(request, cbQl, user);
		List<TrackerLayoutLabelDto> layoutList = cbqlManager.getQueryLayout(request, query, user, request.getLocale(), oneTrackerId);

		List<ArtifactDto> starredQueries = findStarredQueries(user);
		List<Integer> starredIds = PersistenceUtils.grabIds(starredQueries);
		Map<String, Map<String, String>> format = null;

		if (query != null) {
			Locale locale = ControllerUtils.getLocale(request);
			model.put("format", query.getFormat());
			format = query.getFormatParsed();
			model.put("columnDecorator", new QueriesColumnDecorator(locale, format));
		}

		if (result != null && StringUtils.isNotBlank(result.getAggregates())) {
			model.put("aggregatefunctions", result.getAggregates());
		}

		// Looks up a subscription the user already has for this id; only when one exists is its id
		// added to the model.
		Integer existingSubscriptionId = getExistingSubscriptionId(user, queryId);
		if (existingSubscriptionId != null) {
			model.put("existingSubscriptionId", existingSubscriptionId);
		}

		// Without a saved query both column options default to off.
		Boolean resizableColumns = (query != null) ? query.getResizeableColumns() : Boolean.FALSE;
		Boolean sprintHistory = (query != null) ? query.getSprintHistory() : Boolean.FALSE;

		String excludedParams = "cbQl fields format";
		model.put("excludedParams", excludedParams);
		model.put("decorator", getQueryResultDecorator(request, queryId, user, result, layoutList, resizableColumns, sprintHistory, format));
		model.put("resizeableColumns", resizableColumns);
		// An unsaved query (id 0) is always shown in edit mode, whatever the caller asked.
		editMode = queryId.equals(NEW_QUERY_ID) ? true : editMode;
		model.put("editMode", editMode);
		model.put("contextPath", request.getContextPath());
		model.put("isAnonymous", Config.isAnonymousUser(user));
		model.put("errorMessage", errorMessage);
		model.put("queryId", queryId);
		model.put("query", predefinedQuery != null ? predefinedQuery : query);
		model.put("queryString", cbQl);
		model.put("logic", query == null ? "" : (query.getLogic() == null ? "" : query.getLogic()));
		model.put("logicSlices", query == null ? "{}" : (query.getLogicSlicesJSON() == null ? "{}" : query.getLogicSlicesJSON()));
		model.put("isEditable", isEditable);
		// Outside edit mode the page is always in advanced mode; in edit mode only an advanced
		// value of true turns it on.
		model.put("advancedMode", !editMode ? Boolean.TRUE : Boolean.valueOf(Boolean.TRUE.equals(advanced)));
		model.put("cbQlFromSession", cbQlFromSession);
		model.put("layoutList", layoutList);
		model.put("items", items);
		model.put("defaultQueryName", DEFAULT_QUERY_NAME);
		model.put("predefinedQueries", PREDEFINED_QUERIES);
		model.put("starredQueries", starredQueries);
		model.put("starredIds", starredIds);
		model.put("findQueries", findQueries);
		model.put("dataPattern", user != null ? user.getDateTimeFormatPattern() : com.oblavel.codebeamer.Config.getDateTimeFormat());
		model.put("buildRelations", Boolean.TRUE);
		model.put("inlineEdit", Boolean.TRUE);

		model.put("hasEditReviewLicense", reviewSupport.hasEditLicenseForReview());
		model.put("hasReadReviewLicense", reviewSupport.hasReadLicenseForReview());

		return new ModelAndView(MAIN_JSP, model);
	}

	/**
	 * Returns the id of the first schedule of this user whose type id is 29 and whose object id
	 * equals the query id, or null when the user has none or none match.
	 */
	private Integer getExistingSubscriptionId(final UserDto user, final Integer queryId) {
		final List<ObjectQuartzScheduleDto> subscriptions = reportScheduler.findJobsByUser(user);
		if (subscriptions == null || subscriptions.isEmpty()) {
			return null;
		}
		for (final ObjectQuartzScheduleDto subscription : subscriptions) {
			if (subscription.getTypeId().equals(29) && subscription.getObjectId().equals(
				queryId)) {
				return subscription.getId();
			}
		}
		return null;
	}

	/**
	 * Reruns posted query text and returns only the result table. With blank text nothing runs and
	 * items and result stay null, but a layout is still built. A run error returns a model holding
	 * only errorMessage.
	 */
	@RequestMapping(value = "/proj/queries/runQuery.spr", method = RequestMethod.POST)
	public ModelAndView runQueriesAjax(HttpServletRequest request, String cbQl, Integer queryId, String fields, String format) throws IOException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final Locale locale = ControllerUtils.getLocale(request);

		PaginatedDtoList<TrackerItemDto> items = null;
		QueriesResult result = null;

		// The text is stored in the session before running, the same as in showQueries, so a later
		// showQueries call with no text restores it.
		if (StringUtils.isNotBlank(cbQl)) {
			// Save in session to prevent overwrite cbql by ajax while user edit
			request.getSession().setAttribute(SESSION_CBQL_KEY, cbQl);

			result = cbqlManager.runQuery(request, cbQl, true);
			items = result.getTrackerItems();

			if (StringUtils.isNotBlank(result.getErrorMessage())) {
				Map<String, Object> model = new HashMap<>();
				model.put("errorMessage", result.getErrorMessage());
				return new ModelAndView(RESULT_TABLE_JSP, model);
			}

			// Set the aggregated free query
			cbQl = result.getCbQlWithoutAggregates();
		}

		List<TrackerLayoutLabelDto> layoutList = null;
		Integer oneTrackerId = cbqlManager.getOneTrackerId(request, cbQl, user);

		// Posted field definitions take precedence for the columns; otherwise the layout of the
		// saved query is used, with a null query when no id is given.
		if (StringUtils.isNotBlank(fields)) {
			layoutList = queryConditionWidgetSupport.parseLayout(request, fields, user, request.getLocale(), oneTrackerId);
		} else {
			CbQLDto query = queryId != null ? cbqlManager.findById(user, queryId) : null;
			layoutList = cbqlManager.getQueryLayout(request, query, user, request.getLocale(), oneTrackerId);
		}

		Boolean resizeableColumns = Boolean.valueOf(request.getParameter("resizeableColumns"));
		Boolean sprintHistory = Boolean.valueOf(request.getParameter("sprintHistory"));

		// The format is a JSON object of objects read into a two-level string map; malformed JSON
		// raises an IOException out of this method.
		Map<String, Map<String, String>> formatMap = StringUtils.isNotBlank(format) ? mapper.readValue(format, Map.class) : null;
		Map<String, Object> model = new HashMap<>();
		final String excludedParams = "cbQl fields format";

		model.put("excludedParams", excludedParams);
		model.put("columnDecorator", new QueriesColumnDecorator(locale, formatMap));
		model.put("decorator", getQueryResultDecorator(request, queryId, user, result, layoutList, resizeableColumns, sprintHistory, formatMap));
		model.put("reportId", queryId);
		model.put("resizeableColumns", resizeableColumns);
		model.put("layoutList", layoutList);
		model.put("items", items);
		model.put("browseTrackerMode", Boolean.TRUE);
		model.put("buildRelations", Boolean.TRUE);
		model.put("inlineEdit", Boolean.TRUE);

		return new ModelAndView(RESULT_TABLE_JSP, model);
	}

	/**
	 * Returns a properly configured {@link QueryResultTrackerLayoutDecorator} which uses the tracker item field renderers to render
	 * the result cells
	 *
	 * @param queryId the query ID to calculate the column widths
	 * @param user the current user
	 * @param result the query result
	 * @param resizableColumns true if the column should be resizable or not
	 * @param sprintHistory true if sprint history should be displayed
	 */
	private QueryResultTrackerLayoutDecorator getQueryResultDecorator(final HttpServletRequest request, final Integer queryId,
																	  final UserDto user, final QueriesResult result,
																	  final List<TrackerLayoutLabelDto> layoutList, final Boolean resizableColumns,
																	  final Boolean sprintHistory, final Map<String, Map<String, String>> formatMap) {
		// The decorator always gets the result (possibly null) and the format map; widths and
		// sprint history are added only when asked for.
		final QueryResultTrackerLayoutDecorator decorator = new QueryResultTrackerLayoutDecorator(trackerItemFieldRenderers, result,
																								  formatMap, request, true);

		// Column widths are derived as percentages per user and query id, so only resizable tables
		// carry stored widths.
		if (resizableColumns != null && resizableColumns.equals(Boolean.TRUE)) {
			decorator.setResizeableColumns(true);
			decorator.setColumnWidths(DisplaytagTrackerItemsSupport.getPercentagesOfColumns(user, queryId, layoutList, false));
		}

		// Sprint history needs at least one item in the result; the ids of the current page's
		// items are passed with field id 31 and the history map is handed to the decorator.
		if (Boolean.TRUE.equals(sprintHistory) && result != null && result.getTrackerItems() != null && CollectionUtils.isNotEmpty(result.getTrackerItems().getList())) {
			final List<Integer> itemIds = PersistenceUtils.grabIds(result.getTrackerItems().getList());
			final Map<Integer, List<VersionReferenceDto>> releaseFieldValues = trackerItemManager.getReferenceFieldHistory(user, itemIds, 31, true);
			decorator.setReleaseFieldValues(releaseFieldValues);
			decorator.setSprintHistory(true);
		}

		return decorator;
	}

	/**
	 * Returns the field tree for the query condition widget, limited to the parsed project and
	 * tracker id lists; both parameters may be absent.
	 */
	@RequestMapping(value = "/ajax/queries/getFields.spr", method = RequestMethod.GET)
	public JsonView getNodesForProject(HttpServletRequest request, @RequestParam(value = "project_ids", required = false) String projectIds, @RequestParam(value = "tracker_ids", required = false) String trackerIds, @RequestParam(required = false) boolean hideBuiltInFields, @RequestParam(required = false) boolean addExtraFields) throws JsonProcessingException {
		Locale locale = request.getLocale();
		String contextPath = request.getContextPath();
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<Integer> trackerIdList = convertIdStringList(trackerIds);
		List<Integer> projectIdList = convertIdStringList(projectIds);

		return queryConditionWidgetSupport.getFieldModelForTree(request, user, contextPath, trackerIdList, projectIdList, hideBuiltInFields, addExtraFields, locale);
	}

	/**
	 * Runs a saved query by id and returns one page as a QueriesResult. A CbQLException gets its
	 * message built in the request locale before it is rethrown, so the error that goes out is
	 * localized.
	 */
	@RequestMapping(value = "/query/{queryId}/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("QueriesResult")
	public QueriesResult executeQueryById(HttpServletRequest request,
										  @PathVariable("queryId") int queryId,
										  @PathVariable("pageNo") int pageNo,
										  @RequestParam(value = "pagesize", required = false) Integer pageSize) {
		try {
			// The page number in the path is one higher than the value passed to PagingParams:
			// page 1 becomes 0, page 3 becomes 2.
			pageNo--;
			final UserDto user = ControllerUtils.getCurrentUser(request);
			CbQLDto query = cbqlManager.findById(user, new Integer(queryId));

			// Page size defaults to 25 when missing or above 500: pagesize=100 stays 100,
			// pagesize=600 becomes 25. Values up to 500 pass through as given.
			QueriesResult result = cbqlManager.runQuery(request, query.getQuery(), new CbQLManager.PagingParams(pageSize != null && pageSize <= 500 ? pageSize : 25, pageNo));

			// A history entry under type 55 is added only after the run returns without an
			// exception.
			History.add(ControllerUtils.getCurrentUser(request), 55, new Integer(queryId), null, null);

			return result;
		} catch (CbQLException e) {
			e.buildMessage(messageSource, ControllerUtils.getLocale(request));
			throw e;
		}
	}

	/**
	 * Runs free query text rather than a saved query, with the same page-number shift, page-size
	 * limit and localized CbQLException as executeQueryById, but records no history.
	 */
	@RequestMapping(value = "/query/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("QueriesResult")
	public QueriesResult executeQueryByQueryString(HttpServletRequest request,
										  @PathVariable("pageNo") int pageNo,
										  @RequestParam(value = "pagesize", required = false) Integer pageSize,
										  @RequestParam(value = "queryString", required = true) String queryString) {
		try {
			pageNo--;
			return cbqlManager.runQuery(request, queryString, new CbQLManager.PagingParams(pageSize != null && pageSize <= 500 ? pageSize : 25, pageNo));
		} catch (CbQLException e) {
			e.buildMessage(messageSource, ControllerUtils.getLocale(request));
			throw e;
		}
	}

	/**
	 * JSON-body variant of the query-string endpoint. The page number is passed on unchanged, so
	 * the GET overload does the shift to the value given to PagingParams.
	 */
	@RequestMapping(value = "/query/page/{pageNo}", method = RequestMethod.POST)
	@ResponseView("QueriesResult")
	public QueriesResult executeQueryByQueryString(HttpServletRequest request,
			@PathVariable("pageNo") final int pageNo,
			@Valid @RequestBody(required = true) TrackerItemSearchRequestModel trackerItemSearchRequestModel,
			final BindingResult bindingResult) {

		// The lambda throws on the first field error, so only the first validation message reaches
		// the caller and the query is not run.
		bindingResult.getFieldErrors().forEach(fieldError->{
			throw new ValidationException(fieldError.getDefaultMessage());
		});

		return executeQueryByQueryString(request, pageNo, trackerItemSearchRequestModel.getPageSize(), trackerItemSearchRequestModel.getQueryString());
	}

	/**
	 * Opens the query picker. The filter options come from a saved user setting or default to the
	 * user's own queries only. The first page is sorted case-insensitively by name, ascending.
	 */
	@RequestMapping(value = "/proj/queries/picker.spr", method = RequestMethod.GET)
	public String showReportFinder(HttpServletRequest request, @RequestParam(required = false) Boolean reportMode, @RequestParam(required = false) String selectedItems,
			@RequestParam(required = false) String opener_htmlId, Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		boolean isAnonymous = Config.isAnonymousUser(user);
		String optionIdsString = userSettingSupport.getUserSetting(user, UserSetting.REPORT_FINDER_OPTION_IDS);
		List<Integer> optionIds = new ArrayList<>();

		if (StringUtils.isNotBlank(optionIdsString)) {
			optionIds = convertIdStringList(optionIdsString);
		} else {
			optionIds.add(MY_REPORTS_OPTION_ID);
		}

		// Example: options [-1, 0, 12] give projectIds [12], own=true and shared=true; options
		// [-1] alone give own=true and shared=false.
		List<Integer> projectIds = getProjectIdsFromOptionList(optionIds);
		boolean own = optionIds.contains(MY_REPORTS_OPTION_ID);
		boolean sharedAllShared = optionIds.contains(ALL_SHARED_REPORTS_OPTION_ID);
		boolean shared = sharedAllShared || (projectIds != null && !projectIds.isEmpty());

		if (reportMode != null && reportMode.equals(Boolean.TRUE)) {
			model.addAttribute("reportSelectorMode", Boolean.TRUE);
			// The selected id is the text after the first "-": "x-42" gives 42. Text without a
			// "-", or null, gives 0.
			model.addAttribute("selectedItem", NumberUtils.toInt(StringUtils.substringAfter(selectedItems, "-")));
			model.addAttribute("opener_htmlId", opener_htmlId);
		}

		// The sort column and direction here must match the "sort" and "dir" values put in the
		// model, so the table reload keeps the same order.
		Order order = new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort("REV.name"), true);
		Map<String, Object> projects = queryConditionWidgetSupport.getProjectsModel(user, null);
		PaginatedDtoList<ArtifactDto> queries = cbqlManager.findQueryByFilter(user, null, getProjectIdsFromOptionList(optionIds),
				order, own, shared, true, 1, FINDER_PAGESIZE);

		model.addAttribute("sort", "REV.name");
		model.addAttribute("dir", "asc");
		model.addAttribute("pagesize", FINDER_PAGESIZE);
		model.addAttribute("currentUser", user);
		model.addAttribute("isAnonymous", isAnonymous);
		model.addAttribute("queries", queries);
		model.addAttribute("projects", projects);
		model.addAttribute("optionIds", optionIds);

		return FINDER_JSP;
	}

	/**
	 * Reloads one page of the picker table. It saves the posted option string as the user's
	 * setting first, so the next showReportFinder starts with these options.
	 */
	@RequestMapping(value = "/proj/queries/pickerTable.spr", method = RequestMethod.POST)
	public String showReportFinderTable(HttpServletRequest request, Model model, int page, @RequestParam(required = false) Boolean reportMode, String filter, String sort, String dir, String optionIds) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<Integer> options = convertIdStringList(optionIds);
		List<Integer> projectIds = getProjectIdsFromOptionList(options);
		boolean own = options.contains(MY_REPORTS_OPTION_ID);
		boolean sharedAllShared = options.contains(ALL_SHARED_REPORTS_OPTION_ID);
		boolean shared = sharedAllShared || (projectIds != null && !projectIds.isEmpty());

		userSettingSupport.setUserSetting(user, UserSetting.REPORT_FINDER_OPTION_IDS, optionIds);

		Order order = null;

		// Sorting applies only when both sort and dir are given; any dir other than "asc" sorts
		// descending.
		if (StringUtils.isNotBlank(sort) && StringUtils.isNotBlank(dir)) {
			order = new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort(sort), dir.equals("asc"));
		}

		PaginatedDtoList<ArtifactDto> queries = cbqlManager.findQueryByFilter(user, filter, projectIds, order, own, shared, true, page, FINDER_PAGESIZE);

		model.addAttribute("pagesize", FINDER_PAGESIZE);
		model.addAttribute("queries", queries);
		model.addAttribute("currentUser", user);
		model.addAttribute("reportSelectorMode", (reportMode != null && reportMode.equals(Boolean.TRUE)) ? Boolean.TRUE : Boolean.FALSE);

		return FINDER_TABLE_JSP;
	}

	/**
	 * Keeps only real project ids, dropping the -1 and 0 markers: [-1, 0, 5, 7] gives [5, 7]; an
	 * empty input gives an empty list.
	 */
	private List<Integer> getProjectIdsFromOptionList(List<Integer> options) {
		List<Integer> result = new LinkedList<>();

		for (Integer option : options) {
			if (!MY_REPORTS_OPTION_ID.equals(option) && !ALL_SHARED_REPORTS_OPTION_ID.equals(option)) {
				result.add(option);
			}
		}

		return result;
	}

	/**
	 * Adds or removes the star on a query through the manager; the response has no body.
	 */
	@RequestMapping(value = "/proj/queries/star.spr", method = RequestMethod.POST)
	public ResponseEntity<?> starQueriesAjax(HttpServletRequest request, @RequestParam Integer queryId, @RequestParam boolean star) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		cbqlManager.starredQuery(queryId, user, star);

		return new ResponseEntity<>(HttpStatus.OK);
	}

	/**
	 * Deletes a saved query and answers with an empty 200 response.
	 */
	@RequestMapping(value = "/proj/queries/delete.spr", method = RequestMethod.POST)
	public ResponseEntity<?> deleteQueriesAjax(HttpServletRequest request, @RequestParam Integer queryId) throws AccessRightsException, ChangeVetoedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// History entries of type 55 for this id are removed before the query itself is deleted;
		// the id is passed as its string form.
		History.delete(55, queryId.toString());
		cbqlManager.delete(user, queryId, request);

		return new ResponseEntity<>(HttpStatus.OK);
	}

	/**
	 * Finds the built-in query with this id by comparing int values; a null user or an unknown id
	 * gives null.
	 */
	private PredefinedQuery getPredefinedQuery(Integer queryId, UserDto user) {
		PredefinedQuery predefinedQuery = null;
		if (user != null) {
			for (PredefinedQuery pq : PREDEFINED_QUERIES) {
				if (pq.getId().intValue() == queryId.intValue()) {
					predefinedQuery = pq;
					break;
				}
			}
		}

		return predefinedQuery;
	}

	/**
	 * Collects the ids tagged "#Starred" for entity type 29 and loads those artifacts; the map is
	 * read with the same 29 key.
	 */
	private List<ArtifactDto> findStarredQueries(UserDto user) {
		Map<Integer, Set<Integer>> taggedObjects = entityLabelDao.getTaggedEntityIds(user, Arrays.asList("#Starred"), Arrays.asList(29));

		return artifactManager.findById(user, taggedObjects.get(Integer.valueOf(29)));
	}

	/**
	 * Delegates parsing of an id list string to QueryConditionWidgetSupport.
	 */
	private List<Integer> convertIdStringList(String idList) {
		return QueryConditionWidgetSupport.convertIdStringList(idList);
	}
}
