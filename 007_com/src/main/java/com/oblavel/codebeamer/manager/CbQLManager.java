package com.oblavel.codebeamer.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.QueriesGroupCounter;
import com.oblavel.codebeamer.controller.QueriesGroupInfo;
import com.oblavel.codebeamer.controller.QueriesResult;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.report.schedule.ReportScheduler;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.CbQLResultFieldDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ObjectQuartzScheduleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyCbQLDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriteria;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.CbQLQueryHandler;
import com.oblavel.codebeamer.search.query.antlr.CbQLResolver;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.generated.cbQLLexer;
import com.oblavel.codebeamer.search.query.antlr.generated.cbQLParser;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLErrorListener;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLJsonImpl;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQlToCriteriaImpl;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.CbQLException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.EmptyQueryException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongSliceLogicException;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLTrackerItemSimpleIdField;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFieldType;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.transaction.TransactionStatus;

/**
 * Manager class for finding {@code TrackerItemDto} items.
 */
public class CbQLManager extends AbstractEntityManagerImpl {

	public static final int MAX_PAGE_SIZE = 500;

	private static final Logger logger = Logger.getLogger(CbQLManager.class);

	/**
	 * Represents the 'starred' label.
	 */
	private static final String STARRED = "#Starred";

	private static final CbQLManager instance = new CbQLManager();

	private static final ObjectMapper jsonMapper = new ObjectMapper();

	@Autowired
	@Qualifier("TRACKER_ITEM")
	private CbQLQueryHandler<TrackerItemDto> cbqlQueryHandler;

	@Autowired
	@Qualifier("TRACKER_ITEM_GROUP")
	private CbQLQueryHandler<CbQLGroupByResultDto> cbqlGroupQueryHandler;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private EntityLabelManager entityLabelManager;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private ReportScheduler reportScheduler;

	@Autowired
	private TrackerManager trackerManager;

	private final List<CbQLResultFieldDto> simpleList;
	{
		simpleList = Collections.unmodifiableList(new ArrayList<CbQLResultFieldDto>() {{
			add(new CbQLResultFieldDto(Integer.valueOf(3))); // 3 : Id
			add(new CbQLResultFieldDto(Integer.valueOf(7))); // 7 : name
			add(new CbQLResultFieldDto(Integer.valueOf(2))); // 2 : description
			add(new CbQLResultFieldDto(Integer.valueOf(5))); // 5 : Tracker
			add(new CbQLResultFieldDto(Integer.valueOf(75))); // 75 : Release
			add(new CbQLResultFieldDto(Integer.valueOf(74))); // 74 : Iteration
			add(new CbQLResultFieldDto(Integer.valueOf(6))); // 6 : Status
			add(new CbQLResultFieldDto(Integer.valueOf(4))); // 4 : URL
		}});
	}

	private final List<CbQLResultFieldDto> plannerDefaultFieldList = Collections.unmodifiableList(new ArrayList<CbQLResultFieldDto>() {{
		add(new CbQLResultFieldDto(Integer.valueOf(2))); // description
		add(new CbQLResultFieldDto(Integer.valueOf(3))); // number
		add(new CbQLResultFieldDto(Integer.valueOf(19))); // 19 : assignee
		add(new CbQLResultFieldDto(Integer.valueOf(21))); // 21 : reporter
		add(new CbQLResultFieldDto(Integer.valueOf(5))); // 5 : Tracker
		add(new CbQLResultFieldDto(Integer.valueOf(31))); // 31 : order
	}});

	/**
	 * Gets the single CbQLManager instance.
	 *
	 * @return the single <code>CbQLManager</code> instance
	 */
	public static CbQLManager getInstance() {
		return instance;
	}

	/**
	 * {@code PagingParams} collects the paging parameters for query result, provides special handling of parameters for showAll, etc.
	 */
	public static class PagingParams {
		private int pageSize;
		private int pageNo;
		private boolean minimal = false;

		/**
		 * The no-argument form asks for a single very large minimal page, bypassing the
		 * MAX_PAGE_SIZE cap, which is only applied to request parameters.
		 */
		public PagingParams() {
			this.pageSize = 40000;
			this.pageNo = 0;

			this.minimal = true;
		}

		public PagingParams(HttpServletRequest request) {
			this(request, Config.getItemsPerPage(), false);
		}

		public PagingParams(HttpServletRequest request, boolean beginsWithOne) {
			this(request, Config.getItemsPerPage(), beginsWithOne);
		}

		public PagingParams(HttpServletRequest request, int defaultPageSize) {
			this(request, defaultPageSize, false);
		}

		/**
		 * Creates a <code>PagingParams</code> instance from an HttpServletRequest.
		 */
		public PagingParams(HttpServletRequest request, int defaultPageSize, boolean beginsWithOne) {
			// A missing or non-numeric "pagesize" falls back to the default. Values above
			// MAX_PAGE_SIZE are capped; for example, pagesize=800 gives 500. Any non-blank
			// "showAll" forces 500 whatever pagesize says.
			this.pageSize = NumberUtils.toInt(request.getParameter("pagesize"), defaultPageSize);
			this.pageSize = pageSize > MAX_PAGE_SIZE ? MAX_PAGE_SIZE : pageSize;
			this.pageSize = StringUtils.isNotBlank(request.getParameter("showAll")) ? MAX_PAGE_SIZE : pageSize;
			// The page parameter defaults to 1. With beginsWithOne false, it is shifted to a
			// 0-based index: page=3 gives pageNo 2, and no page parameter gives 0.
			this.pageNo = NumberUtils.toInt(request.getParameter("page"), 1) - (beginsWithOne ? 0 : 1);
		}

		public PagingParams(int pageSize, int pageNo) {
			this.pageSize = pageSize;
			this.pageNo = pageNo;
		}

		public PagingParams(int pageSize, int pageNo, boolean minimal) {
			this.pageSize = pageSize;
			this.pageNo = pageNo;

			this.minimal = minimal;
		}

		public PagingParams(int pageSize) {
			this.pageSize = pageSize;
			this.pageNo = 0; // first page
		}

		public PagingParams(int pageSize, boolean minimal) {
			this.pageSize = pageSize;
			this.pageNo = 0; // first page

			this.minimal = minimal;
		}

		public int getPageSize() {
			return this.pageSize;
		}

		public int getPageNo() {
			return this.pageNo;
		}

		public void setMinimal(boolean minimal) {
			this.minimal = minimal;
		}

		public boolean isMinimal() {
			return minimal;
		}

		@Override
		public String toString() {
			return "PagingParams[pageNo=" + pageNo + ", pageSize=" + pageSize + "]";
		}
	}

	/**
	 * Queries the hiearchy of tracker item by a specific CBQ
	 *
	 * @param request
	 *            the request
	 * @param cbQl
	 *            the CBQ
	 * @return the list of items
	 */
	public QueriesResult runQuery(HttpServletRequest request, String cbQl, boolean stripAggregates) {
		PagingParams pagingParams = new PagingParams(request);
		return runQuery(request, cbQl, pagingParams, stripAggregates, false);
	}

	/**
	 * Queries the hiearchy of tracker item by a specific CBQ
	 *
	 * @param request
	 *            the request
	 * @param cbQl
	 *            the CBQ
	 * @param pagingParams
	 *            page number and page size
	 * @return the list of items
	 */
	public QueriesResult runQuery(HttpServletRequest request, String cbQl, PagingParams pagingParams) {
		return runQuery(request, cbQl, pagingParams, false, false);
	}

	/**
	 * Queries the hiearchy of tracker item by a specific CBQ
	 *
	 * @param request
	 *            the request
	 * @param user
	 * 			  the user
	 * @param cbQl
	 *            the CBQ
	 * @param pagingParams
	 *            page number and page size
	 * @return the list of items
	 */
	public QueriesResult runQuery(HttpServletRequest request, UserDto user, String cbQl, PagingParams pagingParams) {
		return runQuery(request, user, cbQl, pagingParams, false, false, null, false, null, null);
	}

	/**
	 * Queries the hierarchy of tracker items based on given CBQ
	 * which is similar to backlog age, only it uses the planner order
	 *
	 * @param request
	 *            the request
	 * @param cbQl
	 *            the CBQ
	 * @param pagingParams
	 *            page number and page size
	 * @param rankOrder
	 * 			  the rank order of the tracker items; an empty result is returned if there is none
	 * @param project
	 * 			  the project
	 * @param groupOrder
	 * 			  predefined orders of the groups
	 * @return the list of items
	 */
	public QueriesResult runPlannerQuery(HttpServletRequest request, String cbQl, PagingParams pagingParams,
			List<TrackerItemDto> rankOrder, ProjectDto project, Map<Integer, List<Object>> groupOrder) {

		// Without a rank order the planner returns an empty page with no error instead of running
		// the query.
		if (rankOrder == null || rankOrder.isEmpty()) {
			QueriesResult result = new QueriesResult();
			result.setTrackerItems(new PaginatedDtoList<TrackerItemDto>(0, 0, new ArrayList<TrackerItemDto>(), 0));
			return result;
		}
		return runQuery(request, cbQl, pagingParams, false, false, rankOrder, true, project, groupOrder);
	}

	public QueriesResult runPlannerBacklogQuery(HttpServletRequest request, String cbQl, PagingParams pagingParams,
			ProjectDto project, Map<Integer, List<Object>> groupOrder) {

		return runQuery(request, cbQl, pagingParams, false, false, null, true, project, groupOrder);
	}

	/**
	 * Queries the hierarchy of tracker item by a specific CBQ
	 * which includes hidden tracker items (marked as hidden inside the tracker)
	 *
	 * @param request
	 * 			  the http request
	 * @param cbQl
	 *            the CBQ
	 * @param pagingParams
	 *            page number and page size
	 * @param trackerId
	 *            the tracker id to check if it is a hidden or not (marked as Hidden). Hidden tracker's items needs special treatment to be shown
	 * @return result of the query
	 */
	public QueriesResult runQueryWithHiddenTrackerItems(HttpServletRequest request, String cbQl, PagingParams pagingParams, Integer trackerId) {
		boolean includeHiddenTrackerItems = false;

		TrackerDto tracker = trackerManager.findById(ControllerUtils.getCurrentUser(request), trackerId);
		if (tracker != null) {
			// A tracker with unknown visibility counts as hidden. A tracker that cannot be found
			// leaves hidden items excluded.
			includeHiddenTrackerItems = tracker.getVisible() == null || Boolean.FALSE.equals(tracker.getVisible());
		}

		return runQuery(request, cbQl, pagingParams, false, includeHiddenTrackerItems);
	}

	public QueriesResult runQuery(HttpServletRequest request, String cbQl, PagingParams pagingParams, boolean stripAggregates) {
		return runQuery(request, cbQl, pagingParams, stripAggregates, false);
	}

	/**
	 * Queries the hiearchy of tracker item by a specific CBQ
	 *
	 * @param request
	 *            the request
	 * @param cbQl
	 *            the CBQ
	 * @param pagingParams
	 *            page number and page size
	 * @param stripAggregates
	 *            remove the aggregate functions from the query of a grouped result
	 * @param includeHiddenTrackerItems
	 *            marks that hidden trackers items are returned in the result set
	 * @return the list of items
	 */
	public QueriesResult runQuery(HttpServletRequest request, String cbQl, PagingParams pagingParams, boolean stripAggregates,
			boolean includeHiddenTrackerItems) {
		return runQuery(request, cbQl, pagingParams, stripAggregates, includeHiddenTrackerItems, null, false);
	}

	/**
	 * Queries the hierarchy of tracker items based on CBQ where the order of items must follow the given rank order
	 *
	 * @param request
	 *            the request
	 * @param cbQL
	 *            the CBQ
	 * @param pagingParams
	 *            page number and page size
	 * @param stripAggregates
	 *            remove the aggregate functions from the query of a grouped result
	 * @param includeHiddenTrackerItems
	 *            marks that hidden trackers items are returned in the result set
	 * @return the list of items
	 */
	public QueriesResult runQuery(HttpServletRequest request, String cbQL, PagingParams pagingParams, boolean stripAggregates,
			boolean includeHiddenTrackerItems, List<TrackerItemDto> rankOrder, boolean plannerMode) {
		return runQuery(request, cbQL, pagingParams, stripAggregates, includeHiddenTrackerItems, rankOrder, plannerMode, null, null);
	}

	public QueriesResult runQuery(HttpServletRequest request, String cbQL, PagingParams pagingParams, boolean stripAggregates,
			boolean includeHiddenTrackerItems, List<TrackerItemDto> rankOrder, boolean plannerMode, ProjectDto project, Map<Integer, List<Object>> groupOrder) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		return runQuery(request, user, cbQL, pagingParams, stripAggregates, includeHiddenTrackerItems, rankOrder, plannerMode, project, groupOrder);
	}

	/**
	 * Queries the hierarchy of tracker items based on given CBQ

	 * @param request
	 *            the request
	 * @param user
	 * 			  the user
	 * @param cbQl
	 *            the CBQ
	 * @param pagingParams
	 *            page number and page size
	 * @param includeHiddenTrackerItems
	 *            marks that hidden trackers items are returned in the result set
	 * @param rankOrder
	 * 			 the rank order of some tracker items
	 * @param plannerMode
	 * 			 marks that the query is run for Planner
	 * @return the provided query result
	 */
	public QueriesResult runQuery(HttpServletRequest request, UserDto user, String cbQL, PagingParams pagingParams, boolean stripAggregates,
			boolean includeHiddenTrackerItems, List<TrackerItemDto> rankOrder, boolean plannerMode, ProjectDto project, Map<Integer, List<Object>> groupOrder) {
		QueriesResult result = new QueriesResult();
		// This is set to the unmodified query first, so it stays that way unless aggregate
		// stripping later succeeds.
		result.setCbQlWithoutAggregates(cbQL);

		QueryContext context = new QueryContext();

		context.addParameter(QueryContext.PARAM_TYPE.USER, user);

		if (includeHiddenTrackerItems) {
			context.addParameter(QueryContext.PARAM_TYPE.HIDDEN_TRACKERS, Boolean.TRUE);
		}

		if (request.getAttribute(QueryContext.PARAM_TYPE.EXTERNAL_ITEM_ID_FILTER.name()) != null) {
			context.addParameter(QueryContext.PARAM_TYPE.EXTERNAL_ITEM_ID_FILTER, request.getAttribute(QueryContext.PARAM_TYPE.EXTERNAL_ITEM_ID_FILTER.name()));
		}

		// The rank order is registered as a predefined order under the key "31", the string form
		// of the field id. Group orders below use their own integer keys in the same way.
		if(rankOrder != null && !rankOrder.isEmpty()) {
			context.addPredefinedOrder(Integer.valueOf(31).toString(), rankOrder);
		}

		if (plannerMode && groupOrder != null && !groupOrder.isEmpty()) {
			for (Map.Entry<Integer, List<Object>> entry: groupOrder.entrySet()) {
				// Entries with null or empty value lists are skipped, so only groups that actually
				// have an order are registered.
				if (entry != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
					context.addPredefinedOrder(entry.getKey().toString(), entry.getValue());
				}
			}
		}

		// The backlog project is only passed when no rank order was given, that is for the backlog
		// query and not for the ranked planner query.
		if (plannerMode && rankOrder == null && project != null) {
			context.addParameter(QueryContext.PARAM_TYPE.BACKLOG_PROJECT, project);
		}

		PaginatedDtoList<TrackerItemDto> items = null;

		try {
			CbQlToCriteriaImpl symbolVisitor = new CbQlToCriteriaImpl(this.applicationContext, context, request);
			CbQLCriteria criteria = symbolVisitor.convertCbQL(cbQL);
			boolean grouppedQuery = criteria.isHasSelectClause() || criteria.isHasGroupByClause();

			List<TrackerItemDto> trackerItems = new ArrayList<TrackerItemDto>();
			int itemCount = 0;

			// only resolve some of fields and permissions for minimal results
			if (pagingParams.minimal) {
				List<Integer> minimalFields = new ArrayList<Integer>(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
				minimalFields.add(Integer.valueOf(76));
				minimalFields.add(Integer.valueOf(7));
				minimalFields.add(Integer.valueOf(80));
				minimalFields.add(Integer.valueOf(3));

				context.addParameter(QueryContext.PARAM_TYPE.RESULT_FIELDS, minimalFields);
			}

			if (grouppedQuery) {
				// A failure anywhere in this try block, including an empty group list at
				// groups.get(groupSize - 1), is caught below and turned into an error message with
				// an empty item page, so callers never see the exception.
				PaginatedDtoList<CbQLGroupByResultDto> groupPage = this.cbqlGroupQueryHandler.findByCbQL(request, cbQL, context, pagingParams.pageNo, pagingParams.pageSize);
				List<CbQLGroupByResultDto> list = groupPage.getList();
				List<QueriesGroupInfo> groups = calculateGroups(request, cbQL, user, context, list, plannerMode);
				int groupSize = groups.size();
				// The group counter puts the total row last, so the last element becomes the total
				// group. The remaining groups, without the total, are passed to setGroups.
				result.setTotalGroup(groups.get(groupSize - 1));
				result.setGroups(groups.subList(0, groupSize - 1));

				// The item count is the handler's full list size, not the number of items added,
				// so paging totals stay right even when group rows carry only totals.
				itemCount = addItemsFromGrouppedQuery(groupPage, trackerItems);

				if (stripAggregates) {
					stripAggreagate(cbQL, result, context);
				}
			} else {
				PaginatedDtoList<TrackerItemDto> queryItems = this.cbqlQueryHandler.findByCbQL(request, cbQL, context, pagingParams.pageNo, pagingParams.pageSize);
				trackerItems.addAll(queryItems.getList());
				itemCount = queryItems.getFullListSize();
			}

			// This changes the caller's PagingParams in place: the 0-based page index becomes the
			// 1-based number stored in the returned page. Reusing the same PagingParams for a
			// second query therefore asks for the next page.
			pagingParams.pageNo++;

			items = new PaginatedDtoList<TrackerItemDto>(pagingParams.pageNo, pagingParams.pageSize, trackerItems, itemCount);

			result.setTrackerItems(items);
		} catch (Throwable e) {
			String exceptionMessage = null;
			if (e instanceof CbQLException) {
				((CbQLException) e).buildMessage(messageSource, ControllerUtils.getLocale(request));
				exceptionMessage = e.getMessage();
				logger.warn(exceptionMessage, e);
			} else {
				exceptionMessage = SimpleMessageResolver.getInstance(request).getMessage("query.cbQl.error.unknown");
				logger.error(exceptionMessage, e);
			}

			result.setErrorMessage(exceptionMessage);

			// On failure the page is empty with page number 0, replacing any page built before the
			// exception.
			items = new PaginatedDtoList<TrackerItemDto>(0, 0, Collections.emptyList(), 0);

		}

		result.setTrackerItems(items);

		return result;
	}

	/**
	 * Get the items from a grouped query, but exclude the rows that contain only totals.
	 * In a planner's grouped query not only the real items are returned but only the totals if there are no more real items. This totals must be removed from the list
	 *
	 * @param page
	 * @param items
	 * @return count of items
	 */
	private int addItemsFromGrouppedQuery(PaginatedDtoList<CbQLGroupByResultDto> page, List<TrackerItemDto> items) {
		// The loop stops at the first group with no item list. Groups after it are not read even
		// if they have items; in planner results such groups hold only totals.
		int itemCount = page.getFullListSize();
		for (CbQLGroupByResultDto cbqlGroupByResultDto : page.getList()) {
			List<TrackerItemDto> groupItems = cbqlGroupByResultDto.getTrackerItems();
			if (groupItems == null) {
				break;
			}
			//only real items could be added to the planner's table
			items.addAll(groupItems);
		}
		return itemCount;
	}

	private List<QueriesGroupInfo> calculateGroups(HttpServletRequest request, String cbQl, UserDto user, QueryContext context, List<CbQLGroupByResultDto> list, boolean plannerMode) {
		List<String> groupings = getGroupingAliases(request, cbQl, context);
		Map<String, List<QueriesGroupInfo.AGGR_FUNC>> aggregateAliases = getAggregateAliases(cbQl, user);
		String noGroupMessage = SimpleMessageResolver.getInstance(request).getMessage("queries.group.header.nogroup");
		String totalHeader = SimpleMessageResolver.getInstance(request).getMessage("queries.group.footer.total");
		String dateFormat = user != null ? user.getDateFormatPattern() : Config.getDateFormat();
		Object exportAttr = request.getAttribute("export");
		boolean export = exportAttr != null && exportAttr.equals(true);

		QueriesGroupCounter groupCounter = new QueriesGroupCounter(request, noGroupMessage, totalHeader, dateFormat, export);

		if (plannerMode) {
			groupCounter.setPlannerMode(true);
		}

		return groupCounter.getGrouppings(list, groupings, aggregateAliases);
	}

	/**
	 * This rebuilds the query without its min/max/sum/avg select entries and stores those entries
	 * separately, grouped by field name.
	 */
	private void stripAggreagate(String cbQl, QueriesResult result, QueryContext queryContext) {

		Map<String, List<JsonNode>> aggrNodes = new HashMap<String, List<JsonNode>>();
		CbQLJsonImpl symbolVisitor = new CbQLJsonImpl(this.applicationContext, queryContext);
		JsonNode cbQlJson = symbolVisitor.convertCbQL(cbQl);

		JsonNode select = cbQlJson.get("select");
		if (select != null) {
			List<JsonNode> notAggrNodes = new ArrayList<JsonNode>();
			for (JsonNode selectNode : select.get("value")) {
				if (getAggregateFunction(selectNode) != null) {
					String field = selectNode.get("field").asText().replace("'", "");
					((ObjectNode) selectNode).remove("extraInformation");
					if (aggrNodes.get(field) != null) {
						aggrNodes.get(field).add(selectNode);
					} else {
						List<JsonNode> list = new ArrayList<JsonNode>();
						list.add(selectNode);
						aggrNodes.put(field, list);
					}
				} else {
					notAggrNodes.add(selectNode);
				}
			}

			try {
				ObjectMapper mapper = new ObjectMapper();
				// The kept entries are round-tripped through a string to get a fresh ArrayNode
				// that can replace the original "value" array.
				String str = mapper.writeValueAsString(notAggrNodes);
				((ObjectNode) select).set("value", mapper.readTree(str));
				((ObjectNode) cbQlJson).set("select", select);

				result.setCbQlWithoutAggregates(symbolVisitor.convertCbQL(cbQlJson));
				// Single quotes are backslash-escaped, presumably so the JSON can sit inside a
				// single-quoted string. If serialization fails, only the error is logged and the
				// unstripped query set earlier remains.
				result.setAggregates(mapper.writeValueAsString(aggrNodes).replaceAll("'", "\\\\'"));
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}

	private QueriesGroupInfo.AGGR_FUNC getAggregateFunction(JsonNode selectNode) {
		// Only min, max, sum and avg are recognized, in any letter case. Every other function, and
		// a missing one, yields null and is treated as a plain column.
		String functionStr = selectNode.get("function") != null ? selectNode.get("function").asText().toLowerCase() : null;
		boolean isValid = StringUtils.isNotBlank(functionStr) && (functionStr.equals("min") || functionStr.equals("max") || functionStr.equals("sum") || functionStr.equals("avg"));
		return isValid ? QueriesGroupInfo.AGGR_FUNC.valueOf(functionStr.toUpperCase()) : null;
	}

	/**
	 * Create a CbQLDto in the database.
	 * <p/>
	 * The following attributes are required:
	 * <ul>
	 * <li>projectId</li>
	 * <li>trackerId</li>
	 * <li>name</li>
	 * <li>query</li>
	 * </ul>
	 *
	 * @param realUser
	 *            the effective user
	 * @param data
	 *            the query data
	 * @param request
	 * @param tracker
	 *            the tracker whith contains this query
	 * @param isPublic
	 *            if <code>true</code> creates a public query, otherwise a private query.
	 * @throws ChangeVetoedException
	 *             if a validation exception is thrown in the insert trigger
	 * @throws AccessRightsException
	 *             if the user has no right to save a public query.
	 * @throws ArtifactNameConflictException
	 * @throws EmptyQueryException
	 *             if the query string is empty or null.
	 */
	public void create(UserDto realUser, CbQLDto data, HttpServletRequest request, TrackerDto tracker, boolean isPublic)
			throws AccessRightsException, ChangeVetoedException, ArtifactNameConflictException, EmptyQueryException {
		// Project and parent are overwritten from the tracker, whatever the caller set on the DTO.
		data.setProject(tracker.getProject());
		data.setParent(tracker);
		// The public-view admin permission is checked before anything else is set on the status,
		// so a refused public query is never created as private instead.
		if (isPublic) {
			if (!EntityCache.getInstance(realUser).hasPermission(tracker, TrackerPermission.admin_public_view)) {
				throw new AccessRightsException();
			}
			data.setStatus(new ArtifactStatusDto(CbQLDto.PUBLIC_QUERY, null));
		} else {
			data.setStatus(new ArtifactStatusDto(CbQLDto.PRIVATE_QUERY, null));
		}
		create(realUser, data, request);
	}

	/**
	 * Create a CbQLDto in the database.
	 * <p/>
	 * The following attributes are required:
	 * <ul>
	 * <li>projectId</li>
	 * <li>trackerId</li>
	 * <li>name</li>
	 * <li>query</li>
	 * </ul>
	 *
	 * @param realUser
	 *            the effective user
	 * @param data
	 *            the status data
	 * @param request
	 * @throws ArtifactNameConflictException
	 * @throws ChangeVetoedException
	 * @throws AccessRightsException
	 * @throws EmptyQueryException
	 *             if the query string is null or empty.
	 */
	public void create(UserDto realUser, CbQLDto data, HttpServletRequest request) throws AccessRightsException, ChangeVetoedException, ArtifactNameConflictException, EmptyQueryException {
		// A blank query is rejected before any defaults are applied or anything is written.
		if (StringUtils.isBlank(data.getQuery())) {
			throw new EmptyQueryException();
		}
		// A missing type id and a missing or unsaved owner are filled in, so callers may pass a
		// bare DTO. An owner that already has an id is kept.
		if (data.getTypeId() == null) {
			data.setTypeId(29);
		}
		if (data.getOwner() == null || data.getOwner().getId() == null) {
			data.setOwner(realUser);
		}
		artifactManager.create(realUser, data, null, request);
	}

	/**
	 * Update a CbQLDto in the database.
	 * <p/>
	 * The following attributes are required:
	 * <ul>
	 * <li>id</li>
	 * <li>projectId</li>
	 * <li>trackerId</li>
	 * <li>statusId</li>
	 * <li>name</li>
	 * <li>query</li>
	 * </ul>
	 *
	 * @param realUser
	 *            the effective user
	 * @param data
	 *            the status data
	 * @param request
	 * @throws ArtifactNameConflictException
	 * @throws ChangeVetoedException
	 * @throws AccessRightsException
	 * @throws EmptyQueryException
	 *             if the query string is null or empty.
	 */
	public void update(UserDto realUser, CbQLDto data, HttpServletRequest request) throws AccessRightsException, ChangeVetoedException, ArtifactNameConflictException, EmptyQueryException {
		// Same rules as create: blank queries are rejected, and type and owner defaults are filled
		// in before the update.
		if (StringUtils.isBlank(data.getQuery())) {
			throw new EmptyQueryException();
		}
		if (data.getTypeId() == null) {
			data.setTypeId(29);
		}
		if (data.getOwner() == null || data.getOwner().getId() == null) {
			data.setOwner(realUser);
		}
		artifactManager.update(realUser, data, null, request);
	}

	public void delete(UserDto realUser, Integer id, HttpServletRequest request) throws ChangeVetoedException, AccessRightsException {
		CbQLDto cbQLDto = findById(realUser, id);
		// Scheduled report jobs for this query are removed before the artifact itself, so no job
		// is left pointing to a deleted query.
		List<ObjectQuartzScheduleDto> existingJobs = reportScheduler.findJobsByReport(cbQLDto);
		if (existingJobs != null && !existingJobs.isEmpty()) {
			for (ObjectQuartzScheduleDto job : existingJobs) {
				reportScheduler.deleteJob(job.getId());
			}
		}
		artifactManager.delete(realUser, id, request);
	}

	public CbQLDto findById(UserDto realUser, Integer queryId) {
		return narrow(artifactManager.findById(realUser, queryId));
	}

	public CbQLDto findById(Integer queryId) {
		return narrow(artifactDao.findById(queryId));
	}

	public ArtifactDto findQueryByName(UserDto realUser, String name) {
		return findQueryByName(realUser, name, null);
	}

	public ArtifactDto findQueryByName(UserDto realUser, String name, TrackerDto tracker) {
		CbQLDto example = new CbQLDto();
		example.setName(name);
		if (tracker != null) {
			example.setParent(tracker);
		}
		return artifactManager.findByExample(realUser, example);
	}

	public List<ArtifactDto> findQueryByParent(UserDto realUser, Integer parentId) {
		if (parentId == null) {
			return Collections.emptyList();
		}
		return artifactManager.findByParentAndType(realUser, parentId, Collections.singletonList(29));
	}

	public ArtifactRevision<CbQLDto> findRevision(UserDto realUser, Integer objectId, Integer revision) {
		ArtifactRevision<CbQLDto> result = null;
		@SuppressWarnings("unchecked")
		ArtifactRevision<ArtifactDto> found = artifactDao.findRevision(realUser, objectId, revision);
		if (found != null) {
			CbQLDto cbQLDto = narrow(found.getDto());
			if (cbQLDto != null) {
				result = new ArtifactRevision<CbQLDto>(cbQLDto, found.getVersion(), found.getBaseline());
			}
		}
		return result;
	}

	public void addReadQueryPermissionToProjectRole(Integer queryId, Integer projectId, Integer roleId) {
		addQueryPermissionToProjectRole(queryId, projectId, 1, roleId);
	}

	public void addWriteQueryPermissionToProjectRole(Integer queryId, Integer projectId, Integer roleId) {
		// Write access always also grants read, so a role never ends up with write but no read
		// entry.
		addReadQueryPermissionToProjectRole(queryId, projectId, roleId);
		addQueryPermissionToProjectRole(queryId, projectId, 2, roleId);
	}

	public void removeReadQueryPermissionToProjectRole(Integer queryId, Integer projectId, Integer roleId) {
		removeQueryPermissionToProjectRole(queryId, projectId, 1, roleId);
	}

	public void removeWriteQueryPermissionToProjectRole(Integer queryId, Integer projectId, Integer roleId) {
		removeQueryPermissionToProjectRole(queryId, projectId, 2, roleId);
	}

	public void addQueryPermissionToProjectRole(Integer queryId, Integer projectId, int accessPermission, Integer roleId) {
		List<AccessPermissionDto> currentPermissions = new ArrayList<AccessPermissionDto>(artifactDao.getAccessPermissions(queryId, null));

		boolean found = false;

		// Entries without a project id are ignored in the duplicate check. A matching role,
		// project and access level means nothing is added, so calling this twice is harmless.
		for (AccessPermissionDto currentPermission : currentPermissions) {
			if (currentPermission.getProjectId() != null) {
				if (currentPermission.getRoleId().equals(roleId) && currentPermission.getProjectId().equals(projectId) && currentPermission.getAccess() == accessPermission) {
					found = true;
					break;
				}
			}
		}

		if (!found) {
			AccessPermissionDto addPerm = new AccessPermissionDto();
			addPerm.setAccess(accessPermission);
			addPerm.setProjectId(projectId);
			addPerm.setRoleId(roleId);
			currentPermissions.add(addPerm);
		}

		// The whole permission list is written back, existing entries included, not just the new
		// one.
		artifactDao.setAccessPermissions(queryId, null, currentPermissions);
	}

	/**
	 * Get the permissions aggregated, thus if a role has a Write attribute, then an other entry is not
	 * written about the role's read right.
	 * @param queryId
	 * @return
	 */
	public List<AccessPermissionDto> getQueryPermissionsAggregated(Integer queryId) {
		List<AccessPermissionDto> currentPermissions = artifactDao.getAccessPermissions(queryId, null);
		List<AccessPermissionDto> aggregatedPermissions = new ArrayList<AccessPermissionDto>();
		// A write entry removes a read entry for the same role that appeared earlier in the list;
		// a read entry listed after the write is kept. This relies on AccessPermissionDto equality
		// with the access level set to read.
		for (AccessPermissionDto currentPermission : currentPermissions) {
			if (currentPermission.getAccess() == 2) {
				AccessPermissionDto clone = new AccessPermissionDto(currentPermission);
				clone.setAccess(1);
				int index = aggregatedPermissions.indexOf(clone);
				if (index > -1) {
					aggregatedPermissions.remove(index);
				}
			}
			aggregatedPermissions.add(currentPermission);
		}
		return aggregatedPermissions;
	}

	public void removeQueryPermissionToProjectRole(Integer queryId, Integer projectId, int accessPermission, Integer roleId) {
		List<AccessPermissionDto> newPermissions = new ArrayList<AccessPermissionDto>();
		for (AccessPermissionDto currentPermission : artifactDao.getAccessPermissions(queryId, null)) {
			if (currentPermission.getProjectId() != null && currentPermission.getProjectId().equals(projectId) && currentPermission.getRoleId().equals(roleId)) {
				// For the given project and role, only entries with a lower access level survive.
				// Removing read (1) therefore drops write too, while removing write (2) keeps
				// read.
				if (currentPermission.getAccess() < accessPermission) {
					newPermissions.add(currentPermission);
				}
			} else {
				// Entries for other projects or roles, and those without a project, are kept
				// unchanged.
				newPermissions.add(currentPermission);
			}
		}
		artifactDao.setAccessPermissions(queryId, null, newPermissions);
	}

	/**
	 * Sets the full update of the query Permissions
	 *
	 * @param queryId
	 * @param permissions
	 */
	public void setQueryPermission(Integer queryId, List<Integer[]> permissions) {
		List<AccessPermissionDto> permissionList = new ArrayList<AccessPermissionDto>();

		// Each array must hold project id, role id and access. Any access value other than 2 is
		// stored as read (1). This replaces all existing permissions.
		for (Integer[] permission : permissions) {
			Integer projectId = permission[0];
			Integer roleId = permission[1];
			int access = permission[2].equals(2) ? 2 : 1;

			AccessPermissionDto addPerm = new AccessPermissionDto();
			addPerm.setAccess(access);
			addPerm.setProjectId(projectId);
			addPerm.setRoleId(roleId);

			permissionList.add(addPerm);
		}
		artifactDao.setAccessPermissions(queryId, null, permissionList);
	}

	/**
	 * Sets the permission of the query from the other query
	 *
	 * @param fromId
	 * @param toId
	 */
	public void copyPermissions(Integer fromId, Integer toId) {
		// Replaces the target's permissions wholesale with the source's list.
		List<AccessPermissionDto> newPermissions = artifactDao.getAccessPermissions(fromId, null);
		artifactDao.setAccessPermissions(toId, null, newPermissions);
	}

	public List<CbQLDto> findAllAvailableQuery(UserDto userDto) {
		return findAllAvailableQuery(userDto, null);
	}

	/**
	 * Find queries by filter
	 *
	 * @param userDto
	 * @param filter
	 * @param own
	 * @param shared
	 * @param page
	 * @param pageSize
	 *
	 * @return PaginatedDtoList of the CbQLDto
	 */
	public PaginatedDtoList<ArtifactDto> findQueryByFilter(UserDto userDto, String filter, List<Integer> projectIds, Order order, boolean own, boolean shared, int page, int pageSize) {
		return this.findQueryByFilter(userDto, filter, projectIds, order, own, shared, true, page, pageSize);
	}

	/**
	 * Find queries by filter
	 *
	 * @param userDto
	 * @param filter
	 * @param own
	 * @param shared
	 * @param excludeTrackerQueries
	 *            queries whose parent is a tracker are excluded from the query list
	 * @param page
	 * @param pageSize
	 *
	 * @return PaginatedDtoList of the CbQLDto
	 */
	public PaginatedDtoList<ArtifactDto> findQueryByFilter(UserDto userDto, String filter, List<Integer> projectIds, Order order, boolean own, boolean shared, boolean excludeTrackerQueries, int page, int pageSize) {
		Criteria criteria = null;
		if (excludeTrackerQueries) {
			criteria = new Criteria();
			// Excludes queries whose parent object is of type 16; queries with no parent are
			// always kept.
			criteria.add(new Criterion(" (o.parent_id IS NULL OR NOT EXISTS(SELECT 1 FROM object tro WHERE tro.id = o.parent_id AND tro.type_id = 16) )"));
		}
		return artifactDao.findByTypeAndName(userDto, 29, filter, projectIds, criteria, order, own, shared, page, pageSize);
	}

	public List<CbQLDto> findAllAvailableQuery(UserDto userDto, ProjectDto projectDto) {
		// A null project is passed as Integer.MIN_VALUE rather than null.
		List<ArtifactDto> result = artifactManager.findByProjectAndType(userDto, projectDto != null ? projectDto.getId() : Integer.valueOf(Integer.MIN_VALUE), 29);
		List<CbQLDto> ret = new ArrayList<CbQLDto>(result.size());
		for (ArtifactDto artifactDto : result) {
			ret.add(narrow(artifactDto));
		}
		return ret;
	}

	public void starredQuery(Integer queryId, UserDto userDto, boolean apply) throws AccessRightsException {
		addRemoveQueryLabel(queryId, userDto, STARRED, apply);
	}

	public void addRemoveQueryLabel(Integer queryId, UserDto userDto, String label, boolean apply) throws AccessRightsException {
		ReferenceDto entityRef = new ReferenceDto<>(Integer.valueOf(29), queryId);
		entityLabelManager.setTagApplied(userDto, LabelDto.parseLabelDisplayName(label), entityRef, apply);
	}

	public static CbQLDto narrow(ArtifactDto artifact) {
		CbQLDto cbQLDto = null;

		// A null artifact gives null. A CbQLDto is returned as-is, read-only artifacts are wrapped
		// as ReadOnlyCbQLDto, and anything else is copied into a new CbQLDto.
		if (artifact != null) {
			if (artifact instanceof CbQLDto) {
				cbQLDto = (CbQLDto) artifact;
			} else if (artifact instanceof ReadOnlyDto) {
				cbQLDto = new ReadOnlyCbQLDto(artifact);
			} else {
				cbQLDto = new CbQLDto(artifact);
			}
		}
		return cbQLDto;
	}

	public String getDefaultCbQLForContext(Integer projectId, Integer trackerId) {
		// Both ids are needed for the scoped query; for example, 12 and 34 give "project.id IN
		// (12) AND tracker.id IN (34)". Otherwise the fallback condition is used.
		return (projectId != null && trackerId != null) ? "project.id IN (" + projectId + ") AND tracker.id IN (" + trackerId + ")" : "item.id NOT IN (0)";
	}

	/**
	 * Gets CbQL query column keys converted to users preferred locale.
	 * Method has to be called if such translation is required from one list of columns to another.
	 *
	 * @param request
	 * @param query
	 * @param user
	 * @param locale
	 * @param oneTrackerId the tracker id used for the fields that are not user defined
	 * @return list with custom field recognized keys
	 */
	public List<TrackerLayoutLabelDto> getQueryLayout(HttpServletRequest request, CbQLDto query, UserDto user, Locale locale, Integer oneTrackerId) {
		List<CbQLResultFieldDto> cbQlFields = null;

		// A missing or empty field list falls back to the shared default list.
		if (query == null || query.getResultFields() == null || query.getResultFields().size() <= 0) {
			cbQlFields = createDefaultResultFieldToCbQL();
		} else {
			cbQlFields = query.getResultFields();
		}

		List<TrackerLayoutLabelDto> layoutList = new ArrayList<TrackerLayoutLabelDto>();

		for (CbQLResultFieldDto resultFieldDto : cbQlFields) {
			// User-defined fields take their own tracker; built-in fields use oneTrackerId, which
			// may be null.
			Integer trackerId = (isFieldUserDefined(resultFieldDto)) ? resultFieldDto.getCustomFieldTracker() : oneTrackerId;
			TrackerLayoutLabelDto label = getLabelForFieldId(request, trackerId, resultFieldDto.getLayoutFieldId(), user, locale);
			// Fields with no resolvable label are left out, so the layout can be shorter than the
			// field list.
			if (label != null) {
				layoutList.add(label);
			}
		}

		return layoutList;
	}

	/**
	 * Gets default cbql query column keys.
	 *
	 * @return default cbql query column keys
	 */
	public List<CbQLResultFieldDto> createDefaultResultFieldToCbQL() {
		// The returned list is unmodifiable and shared by all callers.
		return simpleList;
	}

	/**
	 * Gets default cbql query layout.
	 *
	 * @param request
	 * @param user
	 * @param locale
	 * @return list with custom field recognized keys
	 */
	public List<TrackerLayoutLabelDto> getDefaultLayoutList(HttpServletRequest request, UserDto user, Locale locale) {
		List<CbQLResultFieldDto> cbQlFields = createDefaultResultFieldToCbQL();
		List<TrackerLayoutLabelDto> layoutList = new ArrayList<TrackerLayoutLabelDto>();

		for (CbQLResultFieldDto resultFieldDto : cbQlFields) {
			TrackerLayoutLabelDto label = getLabelForFieldId(request, null, resultFieldDto.getLayoutFieldId(), user, locale);
			if (label != null) {
				layoutList.add(label);
			}
		}

		return layoutList;
	}

	public List<TrackerLayoutLabelDto> getDefaultPlannerLayoutList(HttpServletRequest request, UserDto user, Locale locale) {
		List<TrackerLayoutLabelDto> layoutList = new ArrayList<TrackerLayoutLabelDto>();
		for (CbQLResultFieldDto field : plannerDefaultFieldList) {
			TrackerLayoutLabelDto label = getLabelForFieldId(request, null, field.getLayoutFieldId(), user, locale);
			if (label != null) {
				layoutList.add(label);
			}
		}
		return layoutList;
	}

	private boolean isFieldUserDefined(CbQLResultFieldDto resultFieldDto) {
		// user defined field ids start at 1000
		return resultFieldDto.getLayoutFieldId() >= 1000;
	}

	/**
	 * Filter queries by creator
	 *
	 * @param userReq
	 * @param allAvaiableQueries
	 * @param avaiableQueries
	 * @param ownedQueries
	 */
	public void filterQueriesByCreator(UserDto userReq, List<CbQLDto> allAvaiableQueries, List<CbQLDto> avaiableQueries, List<CbQLDto> ownedQueries) {
		for (CbQLDto query : allAvaiableQueries) {
			// Every query must have an owner, or this fails. Owned queries and the rest are
			// appended to the caller's lists, which are not cleared first.
			if (query.getOwner().equals(userReq)) {
				ownedQueries.add(query);
			} else {
				avaiableQueries.add(query);
			}
		}

	}

	public void rewriteQueryReferences(UserDto user, HttpServletRequest request, TransactionStatus transaction, Collection<? extends ArtifactDto> artifacts,
			Map<Integer, Map<Integer, Integer>> convertedRefMap) throws IOException {
		if (artifacts != null && convertedRefMap != null) {
			Map<ArtifactDto, BinaryStreamDto> artifactsToUpdate = new HashMap<ArtifactDto, BinaryStreamDto>();
			for (ArtifactDto artifact : artifacts) {
				// Only artifacts of type 29 with a non-blank query are rewritten; everything else
				// is left untouched.
				if (artifact.isA(29)) {
					CbQLDto cbQL = narrow(artifact);
					if (!StringUtils.isBlank(cbQL.getQuery())) {
						try {
							QueryContext queryContext = new QueryContext();
							queryContext.addParameter(QueryContext.PARAM_TYPE.USER, user);
							CbQLJsonImpl symbolVisitor = new CbQLJsonImpl(applicationContext, queryContext);
							JsonNode result = symbolVisitor.convertCbQL(cbQL.getQuery());
							// The returned flag is true when some referenced id had no mapping. It
							// is then carried through the slices and reported as one warning per
							// artifact.
							boolean containsInvalidId = CbQLJsonImpl.replaceReferredIds(result, convertedRefMap, applicationContext, new QueryContext(), request);
							String resultCbQL = symbolVisitor.convertCbQL(result);
							//Prevent the modification of original bean
							if (cbQL instanceof ReadOnlyCbQLDto) {
								cbQL = (ReadOnlyCbQLDto) cbQL.clone();
							}
							cbQL.setQuery(resultCbQL);
							try {
								if (cbQL.getLogicSlicesJSON() != null) {
									Map<String, JsonNode> slices = new HashMap<String, JsonNode>();
									for (Map.Entry<String, ?> entry : cbQL.generateSlicesFromString().entrySet()) {
										// Each slice is round-tripped through JSON text to get a
										// JsonNode that can be rewritten in place.
										JsonNode currentSliceJsonNode = jsonMapper.readTree(jsonMapper.writeValueAsString(entry.getValue()));
										containsInvalidId = containsInvalidId
												|| CbQLJsonImpl.replaceReferredIds(currentSliceJsonNode, convertedRefMap, applicationContext, new QueryContext(), request);
										slices.put(entry.getKey(), currentSliceJsonNode);
									}
									cbQL.setLogicSlices(slices);
								}
							} catch (Exception e) {
								logger.error(e.getMessage(), e); //sad message, but it is possible to set wrong slices into Dto
								containsInvalidId = true;
							}
							if (containsInvalidId) {
								GlobalMessages.getInstance(request).warn("queries.import.rewrite.warning", request.getContextPath() + artifact.getUrlLink(),
										artifact.getId() + " - " + artifact.getName());
							}
							// The fields are copied so removals do not touch the DTO's own list.
							List<CbQLResultFieldDto> fields = cbQL.getResultFields() != null ? new ArrayList<CbQLResultFieldDto>(cbQL.getResultFields()) : null;
							if (fields != null) {
								Map<Integer, Integer> trackerRefs = convertedRefMap.get(EntityCache.TRACKER_TYPE);
								ListIterator<CbQLResultFieldDto> fieldsIt = fields.listIterator();
								while (fieldsIt.hasNext()) {
									CbQLResultFieldDto field = fieldsIt.next();
									if (field.getCustomFieldTracker() != null && trackerRefs != null) {
										Integer newId = trackerRefs.get(field.getCustomFieldTracker());
										if (newId != null) {
											field.setCustomFieldTracker(newId);
										} else {
											// A field whose custom field tracker has no mapping is
											// dropped. Fields without a tracker, or without any
											// tracker mapping, are kept.
											fieldsIt.remove();
											logger.warn("Invalid custom field tracker id: " + field.getCustomFieldTracker() + ". It will be removed!");
										}
									}
								}
							}
							cbQL.setResultField(fields);
							// The map's values are null; only the keys are used as the set of
							// artifacts to update.
							artifactsToUpdate.put(cbQL, null);
						} catch (CbQLException e) {
							logger.warn("The references won't be rewrite because the query is invalid. Id: " + cbQL.getId() + " Name:" + cbQL.getName());
							logger.warn(e.getMessage(), e);
						}
					}
				}
			}
			ArtifactDaoImpl.getInstance().updateAfterCopying(transaction, artifactsToUpdate);
		}
	}

	/**
	 * Gets aliases that have aggregate functions on them, and grouped by thier aggrFuncs
	 *
	 * @param cbQl
	 * @param user
	 * @return a Map of aliases, alias can be associated with more than one AGGR_FUNC
	 */
	private Map<String, List<QueriesGroupInfo.AGGR_FUNC>> getAggregateAliases(String cbQl, UserDto user) {
		Map<String, List<QueriesGroupInfo.AGGR_FUNC>> result = new HashMap<String, List<QueriesGroupInfo.AGGR_FUNC>>();
		JsonNode cbQlJson = convertToJson(cbQl, user);

		JsonNode select = cbQlJson.get("select");
		if (select != null) {
			for (JsonNode selectNode : select.get("value")) {
				QueriesGroupInfo.AGGR_FUNC func = getAggregateFunction(selectNode);
				if (func != null) {
					String field = selectNode.get("field").asText().replace("'", "");
					String alias = selectNode.get("alias").asText().replace("'", "");

					// The key joins field and alias, for example "priority@@@p". A field or alias
					// with several aggregates collects them all in one list.
					String key = field + ALIAS_SEPERATOR + alias;
					addAggFuncToList(result, key, func);
				}
			}
		}
		return result;
	}

	public static final String ALIAS_SEPERATOR = "@@@";

	private void addAggFuncToList(Map<String, List<QueriesGroupInfo.AGGR_FUNC>> result, String fieldId, QueriesGroupInfo.AGGR_FUNC aggrFunc) {
		List<QueriesGroupInfo.AGGR_FUNC> list = result.get(fieldId);
		if (list == null) {
			list = new ArrayList<QueriesGroupInfo.AGGR_FUNC>();
		}

		list.add(aggrFunc);
		result.put(fieldId, list);
	}

	private List<String> getGroupingAliases(HttpServletRequest request, String cbQl, QueryContext context) {
		// Reads the alias map that an earlier conversion left in this context, so the same context
		// that was used to run the query must be passed in.
		Map<String, String> aliasMap = (Map<String, String>) context.getParameter(QueryContext.PARAM_TYPE.ORIGINAL_ALIASES);
		CbQlToCriteriaImpl symbolVisitor =  new CbQlToCriteriaImpl(applicationContext, context, request);
		CbQLCriteria criteria = symbolVisitor.convertCbQL(cbQl);

		List<String> grouppings = new ArrayList<String>();
		for (String alias : criteria.getGroupByAliases()) {
			// Each group-by alias is translated back to its original name; an alias missing from
			// the map yields a null entry.
			grouppings.add(aliasMap.get(alias));
		}
		return grouppings;
	}

	/**
	 * Gather information for fields in the given CbQL. One after the other is mapped
	 * to a {@link CbQLFieldType} and returned in a Map, that has the field names as key
	 *
	 * @param fields pure field names in string
	 * @return collected Map with field and its {@link CbQLFieldType}
	 */
	public Map<String, CbQLFieldType> collectFieldType(HttpServletRequest request, Collection<String> fields, UserDto userDto) {
		Map<String, CbQLFieldType> result = new HashMap<String, CbQLFieldType>(fields.size());

		QueryContext queryContext = new QueryContext();
		queryContext.addParameter(QueryContext.PARAM_TYPE.USER, userDto);
		CbQlToCriteriaImpl parser = new CbQlToCriteriaImpl(applicationContext, queryContext, request);
		for (String field : fields) {
			CbQLFieldType type = null;
			CbQLTrackerItemSimpleIdField.SimpleIdField simpleIdField = CbQLTrackerItemSimpleIdField.SimpleIdField.safeValueOf(field);

			// The simple id fields map straight to their types without a resolver. Fields with no
			// resolver are still added, with a null type.
			if (CbQLTrackerItemSimpleIdField.SimpleIdField.PROJECT_ID == simpleIdField) {
				type = CbQLFieldType.PROJECT;
			} else if (CbQLTrackerItemSimpleIdField.SimpleIdField.TRACKER_ID == simpleIdField) {
				type = CbQLFieldType.TRACKER;
			} else if (CbQLTrackerItemSimpleIdField.SimpleIdField.ITEM_ID == simpleIdField) {
				type = CbQLFieldType.TRACKER_ITEM;
			} else {
				CbQLResolver resolver = parser.getCbQLResolver(field);
				if (resolver != null) {
					type = resolver.getTypeOfValue();
				}
			}

			result.put(field, type);
		}

		return result;
	}

	/**
	 * Get the {@link TrackerLayoutLabelDto} for the filed. This method is used to get the label to artifact type fields
	 *
	 * @param request {@link HttpServletRequest}
	 * @param trackerId {@link Integer}
	 * @param cbQLVariable {@link String}
	 * @param user {@link UserDto}
	 * @param locale {@link Locale}
	 * @return The {@link TrackerLayoutLabelDto} for the cbqlVariable
	 */
	public CbQLTrackerLayoutLabelDto getLabelForCbQLVariable(HttpServletRequest request, Integer trackerId, String cbQLVariable, UserDto user, Locale locale) {
		CbQLTrackerLayoutLabelDto ret = null;

		QueryContext queryContext = new QueryContext();
		queryContext.addParameter(QueryContext.PARAM_TYPE.USER, user);
		queryContext.addParameter(QueryContext.PARAM_TYPE.LOCALE, locale);
		CbQlToCriteriaImpl parser = new CbQlToCriteriaImpl(applicationContext, queryContext, request);
		CbQLResolver resolver = parser.getCbQLResolver(cbQLVariable);
		if (resolver != null) {
			ret = resolver.getTrackerField(null, trackerId, cbQLVariable, null, queryContext);
		}

		return ret;
	}


	/**
	 * Get {@link TrackerLayoutLabelDto} for CbQL variable in query or the composite field.
	 *
	 * @param request The http servlet request
	 * @param trackerId The tracker id for query
	 * @param fieldId The field id
	 * @param user The user of the query
	 * @param locale The locale of the query creator
	 * @return The TrackerLayoutLabelDto for CbQL variable
	 */
	public CbQLTrackerLayoutLabelDto getLabelForFieldId(HttpServletRequest request, Integer trackerId, Integer fieldId, UserDto user, Locale locale) {
		CbQLTrackerLayoutLabelDto label = null;
		if (fieldId != null) {
			QueryContext queryContext = new QueryContext();
			queryContext.addParameter(QueryContext.PARAM_TYPE.USER, user);
			queryContext.addParameter(QueryContext.PARAM_TYPE.LOCALE, locale);
			CbQlToCriteriaImpl parser = new CbQlToCriteriaImpl(applicationContext, queryContext, request);

			CbQLResolver resolver = parser.getCbQLResolver(fieldId);
			if (resolver != null) {
				label = resolver.getTrackerField(null, trackerId, null, fieldId, queryContext);
			}
			// The fallback applies only to table fields with no resolver label. It reads layout 1
			// of the tracker and marks the result as a custom field of input type 12.
			if (label == null && TrackerLayoutLabelDto.isTable(fieldId == null ? 0 : fieldId)) {
				TrackerItemFieldHandler trackerItemFieldHandler = TrackerItemFieldHandler.getInstance(user);
				TrackerLayoutLabelDto fieldLabel = trackerItemFieldHandler.getTrackerField(trackerItemFieldHandler.getTrackerLayout(trackerId, 1), fieldId);
				if (fieldLabel != null && fieldLabel.getId() != null) {
					label = new CbQLTrackerLayoutLabelDto(fieldLabel);
					label.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(12));
					label.setInputType(12);
					label.setCustomField(true);
					label.setTrackerId(trackerId);
				}
			}
		}

		return label;
	}

	/**
	 * Converts string query to {@link CbQLCriteria}
	 *
	 * @param request The http servlet request
	 * @param queryString The CbQL query
	 * @param userDto The user of the CbQL
	 * @return the criteria, or null if the query is empty
	 */
	public CbQLCriteria convertToCbqlCriteria(HttpServletRequest request, String queryString, UserDto userDto) {
		// A null or empty query gives null rather than a parse error. A blank but non-empty string
		// is still parsed.
		if (StringUtils.isEmpty(queryString)) {
			return null;
		}

		QueryContext queryContext = new QueryContext();
		queryContext.addParameter(QueryContext.PARAM_TYPE.USER, userDto);
		CbQlToCriteriaImpl symbolVisitor = new CbQlToCriteriaImpl(applicationContext, queryContext, request);
		return symbolVisitor.convertCbQL(queryString);
	}

	/**
	 * Returns a tracker id if only one tracker references in the query, null otherwise
	 *
	 * @param request The http servlet request
	 * @param queryString The CbQL query
	 * @param user The user of the query
	 * @return The id of the tracker has found if query's tracker length is one, null otherwise
	 */
	public Integer getOneTrackerId(HttpServletRequest request, String queryString, UserDto user) {
		Integer result = null;
		if (user != null && StringUtils.isNotBlank(queryString)) {
			try {
				CbQLCriteria criteria = convertToCbqlCriteria(request, queryString, user);
				Set<Integer> usedTrackers = criteria.getUsedTrackerIds();
				// Returns a tracker id only when exactly one tracker is used. Zero or several
				// trackers, or a parse error, give null.
				result = usedTrackers.size() == 1 ? usedTrackers.iterator().next() : null;
			} catch (CbQLException e) {
				logger.warn(e);
			}
		}
		return result;
	}

	/**
	 * @param queryString
	 * @param userDto
	 * @return The parsed json
	 */
	public JsonNode convertToJson(String queryString, UserDto userDto) {
		QueryContext queryContext = new QueryContext();
		queryContext.addParameter(QueryContext.PARAM_TYPE.USER, userDto);
		CbQLJsonImpl cbqlJsonConverter = new CbQLJsonImpl(applicationContext, queryContext);
		return cbqlJsonConverter.convertCbQL(queryString);
	}

	/**
	 * Parse the cql from the tree
	 * @param json
	 * @param userDto
	 * @return the parsed cql
	 */
	public String convertToCbQl(JsonNode json, UserDto userDto) {
		QueryContext queryContext = new QueryContext();
		queryContext.addParameter(QueryContext.PARAM_TYPE.USER, userDto);
		CbQLJsonImpl cbqlJsonConverter = new CbQLJsonImpl(applicationContext, queryContext);
		return cbqlJsonConverter.convertCbQL(json);
	}

	/**
	 * @param request
	 * @param user
	 * @param cbql
	 * @param field
	 * @param locale
	 * @return Returns the format for cbql and one field
	 */
	public Map<String, String> getFormatForField(HttpServletRequest request, UserDto user, CbQLDto cbql, String field, Locale locale) {
		TrackerLayoutLabelDto label = getLabelForCbQLVariable(request, null, field, user, locale);
		if (label == null) {
			return null;
		}
		// The format key is the tracker id, or "null" when there is no tracker, followed by the
		// label id; for example "12.345".
		String fieldEncoded = (label.getTracker() == null ? "null" : label.getTracker().getId().toString()) + "." + label.getId();
		Map<String, Map<String, String>> formats = cbql.getFormatParsed();
		return formats.get(fieldEncoded);
	}

	/**
	 * Filter the given CbQLDtos and returns a new filtered list of CbQLDtos with date field.
	 *
	 * @param request
	 * @param user to be used while parsing the CbQL queries
	 * @param queries for which collect information
	 * @return new filtered list of CbQLDtos with date field
	 */
	public List<CbQLDto> filterQueriesByDateGroupingField(HttpServletRequest request, final UserDto user, List<CbQLDto> queries) {
		// The filtered view is copied into a list, because Collections2.filter returns a live view
		// that would re-run the parse on every access.
		return new ArrayList<CbQLDto>(Collections2.filter(queries, new Predicate<CbQLDto>() {
			@Override
			public boolean apply(CbQLDto dto) {
				try {
					CbQLCriteria criteria = convertToCbqlCriteria(request, dto.getQuery(), user);
					// Queries that are empty, unparsable or without projections are excluded; a
					// query is kept if any projected field is a date-time field.
					if (criteria == null) {
						return false;
					}
					Map<String, CbQLProjectionWrapper> wrappers = criteria.getWrappersByAlias();
					List<String> fields = new ArrayList<String>();
					if (wrappers == null || wrappers.values() == null) {
						return false;
					}

					for (CbQLProjectionWrapper wrapper : wrappers.values()) {
						fields.add(wrapper.getField());
					}

					Map<String, CbQLFieldType> fieldTypes = collectFieldType(request, fields, user);
					return Iterables.any(fieldTypes.values(), new Predicate<CbQLFieldType>(){

						@Override
						public boolean apply(CbQLFieldType fieldType) {
							return fieldType == CbQLFieldType.DATETIME;
						}
					});

				} catch (CbQLException ex) {
					return false;
				}
			}
		}));
	}

	/**
	 * Given the CbQLDto it creates a new CbQL string from 'Logic' and 'LogicSlices' and set it to CbQLDto.
	 * Replaces the slice name to the real logic text.
	 *
	 * @param cbqlDto
	 * @return the created CbQL string
	 */
	public String createAndSetCbQlFromSlices(CbQLDto cbqlDto, UserDto user, ObjectNode extraInfoJson, HttpServletRequest requet) throws WrongSliceLogicException {
		QueryContext queryContext = new QueryContext();
		queryContext.addParameter(QueryContext.PARAM_TYPE.USER, user);
		CbQLJsonImpl cbQLJsonParser = new CbQLJsonImpl(applicationContext, queryContext);

		String result = cbqlDto.getLogic();

		// A slice whose name appears in the logic text replaces that text; a slice not named there
		// is appended with AND. For example, logic "A OR B" with slices A, B and C gives "<A> OR
		// <B> AND <C>".
		if (result != null && cbqlDto.getLogicSlices() != null) {
			StringBuilder sb = new StringBuilder();

			for (Map.Entry<String, JsonNode> currentSlice : cbqlDto.getLogicSlices().entrySet()) {
				sb.setLength(0);
				cbQLJsonParser.convertCbQLPart(currentSlice.getValue(), sb);

				if (result != null && result.contains(currentSlice.getKey())) {
					result = result.replace(currentSlice.getKey(), sb.toString());
				} else {
					result = result + " AND " + sb.toString();
				}
			}
		}
		// setting the plain result for check and set this as result after a validation in try block

		QueryContext context = new QueryContext();
		context.addParameter(QueryContext.PARAM_TYPE.USER, user);
		CbQlToCriteriaImpl symbolVisitor = new CbQlToCriteriaImpl(applicationContext, context, requet);
		try {
			if (extraInfoJson != null) {
				// When extra info is given, only its where clause is replaced by the slice result;
				// its other parts are kept.
				extraInfoJson.set("where", cbQLJsonParser.convertCbQL(result).get("where"));
				result = cbQLJsonParser.convertCbQL(extraInfoJson);
			}
			// The combined query is validated before it is stored, so on failure the DTO keeps its
			// previous query and a WrongSliceLogicException is thrown.
			symbolVisitor.convertCbQL(result);
			cbqlDto.setQuery(result);

			return result;
		} catch (Exception e) {
			throw new WrongSliceLogicException(e, cbqlDto.getLogic(), cbqlDto.getLogicSlices());
		}
	}

	/**
	 * Replace include expressions with the content (aka description) of the referred item id.
	 * @param cbQlDto containing the cbql string
	 * @param userDto
	 */
	public void replaceIncludeExpression(CbQLDto cbQlDto, UserDto userDto) {
		QueryContext queryContext = new QueryContext();
		queryContext.addParameter(QueryContext.PARAM_TYPE.USER, userDto);
		CbQLJsonImpl symbolVisitor = new CbQLJsonImpl(applicationContext, queryContext);
		JsonNode result = symbolVisitor.convertCbQL(cbQlDto.getQuery());

		findAndReplaceIncludeExpression(result, userDto);
		cbQlDto.setQuery(symbolVisitor.convertCbQL(result));
	}

	/**
	 * @param node Searching through this for include expressions
	 * @param userDto
	 */
	private void findAndReplaceIncludeExpression(JsonNode node, UserDto userDto) {
		// Children are processed before the node itself, so includes are replaced in nested nodes
		// first.
		Iterator<JsonNode> currentNodeElements = node.elements();
		if (currentNodeElements != null) {
			while (currentNodeElements.hasNext()) {
				JsonNode nextNode = currentNodeElements.next();
				if (nextNode instanceof ObjectNode || nextNode instanceof ArrayNode) {
					findAndReplaceIncludeExpression(nextNode, userDto);
				}
			}
		}
		if (node instanceof ObjectNode) {
			JsonNode valueAttr = node.get("value");
			// Only text "value" attributes containing "include", in any letter case, are parsed.
			// Anything that fails to parse is logged and left unchanged.
			if (valueAttr != null && valueAttr instanceof TextNode && valueAttr.asText().toLowerCase().contains("include")) {
				try {
					cbQLLexer lexer = new cbQLLexer(new ANTLRInputStream(valueAttr.asText()));
					cbQLParser parser = new cbQLParser(new CommonTokenStream(lexer));
					parser.setBuildParseTree(true);
					CbQLErrorListener errorListener = new CbQLErrorListener(valueAttr.asText());
					parser.addErrorListener(errorListener);

					if (errorListener.getCbQLException() == null) {
						cbQLParser.IncludeExpressionContext parsedIncludeExpression = parser.includeExpression();
						Integer itemId = Common.tryToCreateInteger(parsedIncludeExpression.NUMBER().toString());

						if (itemId != null) {
							TrackerItemDto item = TrackerItemDaoImpl.getInstance().findById(itemId);
							if (item != null) {
								String desc = item.getDescription();
								// The project and tracker id placeholders in the included
								// description are replaced with the ids of the referenced item's
								// own tracker and project.
								desc = CbQlToCriteriaImpl.includeProjectIdPattern.matcher(desc).replaceAll(item.getTracker().getProject().getId().toString());
								desc = CbQlToCriteriaImpl.includeTrackerIdPattern.matcher(desc).replaceAll(item.getTracker().getId().toString());
								((ObjectNode) node).put("value", desc);
							}
						}
					}
				} catch (Exception e) {
					logger.warn(e.getMessage(), e);
				}
			}
		}
	}
}
