/*
 * Queries the tracker items for the levels of a traceability view, with paging. The first level
 * comes either from tracker filters plus explicit item ids, or from CbQL query strings. In both
 * cases the user's viewable trackers are resolved first. Each filter or query is then counted in
 * turn, and the page window is cut across their results as if they were one list. Later levels are
 * fetched with one query that follows references from the previous level's items, with options
 * passed as named SQL parameters. All queries in a call share one parameter map, which the filter
 * helpers fill before the count and select run.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport.InitialLevelFilter;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport.InitialLevelFilter.InitialTrackerFilter;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport.LevelFilter;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport.TraceabilityInitialLevelResultDto;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.TraceabilityLevelInfoDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.rdbms.UnsupportedRdbmsFeatureException;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriteria;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQlToCriteriaImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Kept as an eager singleton reached through getInstance; the tracker item DAO it delegates to is
 * obtained the same way.
 */
public class TraceabilityDaoImpl extends AbstractDao {
	private static final TraceabilityDaoImpl instance = new TraceabilityDaoImpl();

	public static TraceabilityDaoImpl getInstance() {
		return instance;
	}

	/**
	 * Permission checks, filter building and item loading are delegated to this DAO; the cast
	 * relies on getInstance returning a TrackerItemDaoImpl.
	 */
	TrackerItemDaoImpl trackerItemDao = (TrackerItemDaoImpl) TrackerItemDaoImpl.getInstance();

	@Autowired
	ArtifactDao artifactDao;

	@Autowired
	ApplicationContext applicationContext;

	/**
	 * Sentinel filter whose tracker id -1 marks the single pass that selects explicitly listed
	 * item ids, so the loop skips the per-tracker criterion, view criteria and ordering for it.
	 */
	private static final InitialTrackerFilter ITEM_ID_FILTER = new InitialTrackerFilter(Integer.valueOf(-1));

	/**
	 * Returns one page of first-level item ids plus a total count. Results of the tracker filters
	 * are treated as one list in filter order, so a page may span the end of one filter's rows and
	 * the start of the next.
	 */
	public TraceabilityInitialLevelResultDto findInitialLevelItems(UserDto user, InitialLevelFilter initialLevelFilter, int page, int pageSize) {
		List<InitialTrackerFilter> trackerFilters = initialLevelFilter.getInitialTrackerFilters();

		// Nothing to select: an empty result when neither tracker filters nor explicit item ids
		// are given.
		if ((trackerFilters == null || trackerFilters.isEmpty())
				&& (initialLevelFilter.getTrackerItemIds() == null || initialLevelFilter.getTrackerItemIds().isEmpty())) {
			return new TraceabilityInitialLevelResultDto();
		}

		EntityCache entityCache = EntityCache.getInstance(user);

		Collection<TrackerTypeDto> trackerTypes = new HashSet<TrackerTypeDto>();
		Set<Integer> projectIds = new HashSet<Integer>();
		Set<Integer> trackerIds = new HashSet<Integer>();
		// Tracker types, projects and trackers are collected so the permission lookup below is
		// narrowed to what the filters touch.
		if (trackerFilters != null && !trackerFilters.isEmpty()) {
			for (InitialTrackerFilter trackerFilter : trackerFilters) {
				TrackerDto tracker = entityCache.getTracker(trackerFilter.getTrackerId());
				trackerTypes.add(tracker.getType());
				projectIds.add(tracker.getProject().getId());
				trackerIds.add(tracker.getId());
			}
		}
		if (initialLevelFilter.getTrackerItemIds() != null && !initialLevelFilter.getTrackerItemIds().isEmpty()) {
			// Explicit items contribute their own trackers and projects to the access check.
			for (TrackerItemDto item : loadTrackerItemsInOrder(user, initialLevelFilter.getTrackerItemIds(), Arrays.asList(Integer.valueOf(5)))) {
				trackerTypes.add(item.getTracker().getType());
				projectIds.add(item.getProject().getId());
				trackerIds.add(item.getTracker().getId());
			}
			// Replaces the caller's tracker filters with the sentinel filter, so when item ids are
			// given the paging loop runs exactly once and tracker filters are ignored; the filter
			// object passed in is changed by this call.
			initialLevelFilter.setInitialTrackerFilters(Collections.singletonList(new InitialTrackerFilter(ITEM_ID_FILTER.getTrackerId())));
		}

		Map<String, Object> sqlParameters = new HashMap<String, Object>();
		// Both view bits are OR-ed, so a tracker counts as accessible if the user may view either
		// own or not-own items in it.
		Set<Integer> issueViewTrackers = trackerItemDao.findCbQlTrackerIdsWhereUserHasAccess(
				user,
				trackerTypes,
				Boolean.TRUE,
				(TrackerPermission.issue_view_not_own.bit() | TrackerPermission.issue_view.bit()),
				trackerIds,
				projectIds,
				initialLevelFilter.isShowBranchItems(),
				initialLevelFilter.isOnlyBranchItems());
		// May add restriction values to sqlParameters, which is why the same map is used for every
		// later query; an empty list means nothing is visible.
		List<Integer> finalTrackerIds = trackerItemDao.addUserViewRestrictions(
				user,
				issueViewTrackers,
				sqlParameters);

		if (finalTrackerIds.isEmpty()) {
			return new TraceabilityInitialLevelResultDto();
		}

		// Conditions shared by every tracker filter, excluded ids and explicit ids, later rendered
		// into each filter's own criteria.
		Criteria criteria = new Criteria();

		if (initialLevelFilter.getBaselineId() != null) {
			sqlParameters.put("baselineId", initialLevelFilter.getBaselineId());
		}

		if (initialLevelFilter.getExcludeTrackerItemIds() != null && !initialLevelFilter.getExcludeTrackerItemIds().isEmpty()) {
			criteria.add(new Criterion(" TASK.id NOT IN(" + StringUtils.join(initialLevelFilter.getExcludeTrackerItemIds(), ",") + ")"));
		}

		if (initialLevelFilter.getTrackerItemIds() != null && !initialLevelFilter.getTrackerItemIds().isEmpty()) {
			criteria.add(new Criterion(" TASK.id IN(" + StringUtils.join(initialLevelFilter.getTrackerItemIds(), ",") + ")"));
		}

		List<Integer> resultItemIds = new ArrayList<Integer>();
		int allCount = 0;
		// Pages across filters. Example: page 2, pageSize 10 gives pageStart 11 and pageEnd 20.
		// First filter count 15: fromIdx 11, toIdx 21, so rows from offset 10 are fetched, the 5
		// items 11..15, and the loop goes on because 15 < 20. Second filter count 20: allCount 35,
		// fromIdx 1, toIdx 1+10-5 = 6, so 5 rows from offset 0, then it stops since 20 <= 35.
		for (InitialTrackerFilter initialTrackerFilter : initialLevelFilter.getInitialTrackerFilters()) {
			Criteria criteriaByTrackers = new Criteria();

			// View criteria and view order are applied only when no baseline is chosen; with a
			// baseline the filter uses an always-true condition and orders by TASK.id.
			if (!ITEM_ID_FILTER.getTrackerId().equals(initialTrackerFilter.getTrackerId())) {
				criteriaByTrackers.add(new Criterion("TRACKER.id =" + initialTrackerFilter.getTrackerId()));

				Criterion viewCriterion;
				if (initialTrackerFilter.getViewCriteria() != null
						&& StringUtils.isNotBlank(initialTrackerFilter.getViewCriteria().getCriteria())
						&& initialLevelFilter.getBaselineId() == null) {
					// The tracker id is repeated inside the parentheses so the view's SQL fragment
					// applies to its own tracker only.
					viewCriterion = new Criterion("( TRACKER.id = " + initialTrackerFilter.getTrackerId() + " AND "
							+ initialTrackerFilter.getViewCriteria().getCriteria()
							+ ")");
				} else {
					viewCriterion = new Criterion(" 1 = 1");
				}

				Criteria orderBy;
				if (initialTrackerFilter.getViewOrder() != null && initialLevelFilter.getBaselineId() == null) {
					orderBy = trackerItemDao.getSQLOrderBy(initialTrackerFilter.getViewOrder(), null);
				} else {
					orderBy = new Criteria();
					orderBy.addOrder(new Order("TASK.id", false));
				}

				criteriaByTrackers.add(viewCriterion);

				for (Order order : orderBy.getOrder()) {
					criteriaByTrackers.addOrder(order);
				}
			}

			// The shared exclusion and id conditions are added to every filter's criteria.
			criteriaByTrackers.add(new Criterion(criteria.getCriteria()));

			Set<TrackerItemDto.Flag> flags = null;
			// Unless folder and information items are wanted, these flags, with Deleted, are
			// passed on to addFilters.
			if (!initialLevelFilter.isIncludeFolderAndInformation()) {
				flags = EnumSet.of(TrackerItemDto.Flag.Folder, TrackerItemDto.Flag.Information, TrackerItemDto.Flag.Deleted);
			}
			// Fills sqlParameters from this filter's criteria; the count and select below read
			// only sqlParameters, so this must run before them in every iteration.
			trackerItemDao.addFilters(
					sqlParameters,
					user,
					finalTrackerIds,
					flags,
					0,
					criteriaByTrackers);

			trackerItemDao.addExclude(
					sqlParameters,
					user
					);

			// allCount is the running total over the filters seen so far; prevCount, the total
			// before this filter, shifts the page start into this filter's own rows.
			int prevCount = allCount;
			int count = countItemIdsByCriteria(sqlParameters, criteriaByTrackers);
			allCount += count;

			int pageStart = (page - 1) * pageSize + 1;
			int pageEnd = page * pageSize;

			// While nothing has been collected, the start is the page start made relative to this
			// filter (1-based). Once rows came from an earlier filter, reading restarts at this
			// filter's first row and only the rows still missing from the page are requested.
			int fromIdx = resultItemIds.isEmpty() ? ((page - 1) * pageSize + 1 - prevCount) : 1;
			int toIdx = resultItemIds.isEmpty() ? (fromIdx + pageSize) : (fromIdx + pageSize - resultItemIds.size());

			// The page ends inside this filter, so it is complete and later filters are not
			// counted; the returned total then covers only the filters up to this one.
			if (pageStart <= allCount && pageEnd <= allCount) {
				resultItemIds.addAll(getItemIdsByCriteria(sqlParameters, criteriaByTrackers, fromIdx, toIdx));
				break;
			}

			// The page starts in this filter but runs past its end, so its rows are taken and the
			// rest comes from the next filter; when pageStart is still beyond allCount nothing is
			// fetched yet.
			if (pageStart <= allCount && allCount < pageEnd) {
				resultItemIds.addAll(getItemIdsByCriteria(sqlParameters, criteriaByTrackers, fromIdx, toIdx));
			} else if (allCount >= pageStart) {
				break;
			}
		}


		return new TraceabilityInitialLevelResultDto(resultItemIds, allCount, page, pageSize);
	}

	/**
	 * CbQL variant of the first level: each query string acts as one filter, and pages are cut
	 * across their results in list order exactly like the tracker filters above.
	 */
	public TraceabilityInitialLevelResultDto findInitialLevelItems(UserDto user, List<String> queries, int page, int pageSize, boolean showBranchItems, boolean onlyBranchItems) {
		if (queries == null || queries.isEmpty()) {
			return new TraceabilityInitialLevelResultDto();
		}

		// The CbQL converter is built with a mock request carrying the user as principal and the
		// Spring context, plus a query context holding the user.
		MockHttpServletRequest mockRequest = ControllerUtils.createMockRequestWithSpringContext(applicationContext);
		mockRequest.setUserPrincipal(user);

		QueryContext context = new QueryContext();
		context.addParameter(QueryContext.PARAM_TYPE.USER, user);

		Set<Integer> projectIds = new HashSet<Integer>();
		Set<Integer> trackerIds = new HashSet<Integer>();
		// The first pass only collects the project and tracker ids each query names, to narrow the
		// access check; a query naming neither is rejected with IllegalArgumentException before
		// any SQL runs.
		for (String currentQuery : queries) {
			CbQlToCriteriaImpl symbolVisitor = new CbQlToCriteriaImpl(applicationContext, context, mockRequest);
			CbQLCriteria criteria = symbolVisitor.convertCbQL(currentQuery);
			if ((criteria.getUsedTrackerIds() == null || criteria.getUsedTrackerIds().isEmpty())
					&&
					(criteria.getUsedProjectIds() == null || criteria.getUsedProjectIds().isEmpty())) {
				throw new IllegalArgumentException("A query doesn't contain tracker or project id filter: " + currentQuery);
			}
			if (criteria.getUsedProjectIds() != null) {
				projectIds.addAll(criteria.getUsedProjectIds());
			}
			if (criteria.getUsedTrackerIds() != null) {
				trackerIds.addAll(criteria.getUsedTrackerIds());
			}
		}

		Map<String, Object> sqlParameters = new HashMap<String, Object>();
		// All tracker types are considered, since the queries themselves decide which trackers
		// apply.
		Set<Integer> issueViewTrackers = trackerItemDao.findCbQlTrackerIdsWhereUserHasAccess(
				user,
				TrackerTypeDto.TYPES,
				Boolean.TRUE,
				(TrackerPermission.issue_view_not_own.bit() | TrackerPermission.issue_view.bit()),
				trackerIds,
				projectIds,
				showBranchItems,
				onlyBranchItems);
		List<Integer> finalTrackerIds = trackerItemDao.addUserViewRestrictions(
				user,
				issueViewTrackers,
				sqlParameters);

		if (finalTrackerIds.isEmpty()) {
			return new TraceabilityInitialLevelResultDto();
		}

		List<Integer> resultItemIds = new ArrayList<Integer>();
		int allCount = 0;
		// The second pass converts each query again into criteria for counting and paging; unlike
		// the tracker-filter variant, no flags are passed, so folder and information items are not
		// excluded.
		for (String currentQuery : queries) {
			CbQlToCriteriaImpl symbolVisitor = new CbQlToCriteriaImpl(applicationContext, context, mockRequest);
			CbQLCriteria criteriaByTrackers = symbolVisitor.convertCbQL(currentQuery);

			trackerItemDao.addFilters(
					sqlParameters,
					user,
					finalTrackerIds,
					null,
					0,
					criteriaByTrackers);

			trackerItemDao.addExclude(
					sqlParameters,
					user
					);

			int prevCount = allCount;
			int count = countItemIdsByCriteria(sqlParameters, criteriaByTrackers);
			allCount += count;

			int pageStart = (page - 1) * pageSize + 1;
			int pageEnd = page * pageSize;

			// Same window arithmetic as in the tracker-filter variant; see the trace there.
			int fromIdx = resultItemIds.isEmpty() ? ((page - 1) * pageSize + 1 - prevCount) : 1;
			int toIdx = resultItemIds.isEmpty() ? (fromIdx + pageSize) : (fromIdx + pageSize - resultItemIds.size());

			if (pageStart <= allCount && pageEnd <= allCount) {
				resultItemIds.addAll(getItemIdsByCriteria(sqlParameters, criteriaByTrackers, fromIdx, toIdx));
				break;
			}

			if (pageStart <= allCount && allCount < pageEnd) {
				resultItemIds.addAll(getItemIdsByCriteria(sqlParameters, criteriaByTrackers, fromIdx, toIdx));
			} else if (allCount >= pageStart) {
				break;
			}
		}


		return new TraceabilityInitialLevelResultDto(resultItemIds, allCount, page, pageSize);
	}

	/**
	 * Loads a page of items on a later level, reached through references from the previous level's
	 * items. Tracker, type, reference kind and branch options become criteria and named SQL
	 * parameters for one query.
	 */
	public List<TraceabilityLevelInfoDto> findNotInitialLevelItems(UserDto user, LevelFilter levelFilter, int page, int pageSize) {
		EntityCache entityCache = EntityCache.getInstance(user);

		Criteria criteria = new Criteria();

		if (levelFilter.getExcludeTrackerItemIds() != null && !levelFilter.getExcludeTrackerItemIds().isEmpty()) {
			criteria.add(new Criterion(" TASK.id NOT IN(" + StringUtils.join(levelFilter.getExcludeTrackerItemIds(), ",") + ")"));
		}

		Collection<TrackerTypeDto> trackerTypes = new HashSet<TrackerTypeDto>();
		Set<Integer> projectIds = new HashSet<Integer>();
		Set<Integer> trackerIds = new HashSet<Integer>();
		// Tracker ids and tracker types each add a condition; they are OR-ed below, so an item
		// matches if it is in any listed tracker or of any listed type.
		List<Criterion> trackerCriterions = new ArrayList<Criterion>();
		if (levelFilter.getTrackerIds() != null) {
			for (Integer trackerId : levelFilter.getTrackerIds()) {
				TrackerDto tracker = entityCache.getTracker(trackerId);
				trackerTypes.add(tracker.getType());
				trackerCriterions.add(new Criterion(" TRACKER.id = " + trackerId));
				projectIds.add(tracker.getProject().getId());
				trackerIds.add(tracker.getId());
			}
		}

		if (levelFilter.getTrackerTypes() != null && !levelFilter.getTrackerTypes().isEmpty()) {
			trackerTypes.addAll(levelFilter.getTrackerTypes());
			trackerCriterions.add(new Criterion(" TRACKER.desc_id IN ( "
					+ StringUtils.join(PersistenceUtils.grabIds(levelFilter.getTrackerTypes()), ",")
					+ ")"));
		}

		criteria.addDisjunction(trackerCriterions);

		if (levelFilter.getExcludeTrackerTypes() != null && !levelFilter.getExcludeTrackerTypes().isEmpty()) {
			criteria.add(new Criterion(" TRACKER.desc_id NOT IN ( "
					+ StringUtils.join(PersistenceUtils.grabIds(levelFilter.getExcludeTrackerTypes()), ",")
					+ ")"));
		}

		// Builds an ORDER BY expression ranking rows by the position of their from_id among the
		// previous-level items. For previous items 101 and 205 it reads (CASE WHEN from_id = 101
		// THEN 0 WHEN from_id = 205 THEN 1 ELSE 2147483647 END ), so results follow the previous
		// level's order and any other source sorts last. With no previous items only the ELSE
		// remains.
		StringBuilder orderBySb = new StringBuilder(" (CASE ");
		for (int i = 0; i < levelFilter.getPreviousLevelItems().size(); i++) {
			orderBySb.append(" WHEN from_id = ")
			.append(levelFilter.getPreviousLevelItems().get(i).getId())
			.append(" THEN ")
			.append(i);
		}
		orderBySb.append(" ELSE ")
		.append(Integer.MAX_VALUE)
		.append(" END )");

		Map<String, Object> sqlParameters = new HashMap<String, Object>();
		if (levelFilter.getBaselineId() != null) {
			sqlParameters.put("baselineId", levelFilter.getBaselineId());
		}

		// includeInRefs turns on incoming references; inRefFields narrows them only when exactly
		// one of associations and relations is wanted, and stays unset when both are.
		if (levelFilter.isIncludeIncomingAssociations() || levelFilter.isIncludeIncomingRelations()) {
			sqlParameters.put("includeInRefs", Boolean.TRUE);

			if (levelFilter.isIncludeIncomingAssociations() && !levelFilter.isIncludeIncomingRelations()) {
				sqlParameters.put("inRefFields", " = 0");
			} else if (
					!levelFilter.isIncludeIncomingAssociations() && levelFilter.isIncludeIncomingRelations()) {
				sqlParameters.put("inRefFields", " NOT IN (0, 80, 99) ");
			}
		}

		// Outgoing references follow the same rules under includeOutRefs and outRefFields.
		if (levelFilter.isIncludeOutgoingAssociations() || levelFilter.isIncludeOutgoingRelations()) {
			sqlParameters.put("includeOutRefs", Boolean.TRUE);

			if (levelFilter.isIncludeOutgoingAssociations() && !levelFilter.isIncludeOutgoingRelations()) {
				sqlParameters.put("outRefFields", " = 0");
			} else if (
					!levelFilter.isIncludeOutgoingAssociations() && levelFilter.isIncludeOutgoingRelations()) {
				sqlParameters.put("outRefFields", " NOT IN (0, 80, 99) ");
			}
		}

		// Unless branch system references are shown, these reference ids go in as a
		// comma-separated list to exclude.
		if (!levelFilter.isShowBranchSystemReferences()) {
			List<Integer> branchSystemRefs = Arrays.asList(new Integer[] { 36, 35, 34 });
			sqlParameters.put("excludeBranchSystemRefs", StringUtils.join(branchSystemRefs, ","));
		}

		sqlParameters.put("specialOrder", orderBySb.toString());

		if (levelFilter.getExcludePreviousLevelTypes() != null && !levelFilter.getExcludePreviousLevelTypes().isEmpty()) {
			sqlParameters.put("excludeSourceTrackerTypeIds", PersistenceUtils.grabIds(levelFilter.getExcludePreviousLevelTypes()));
		}

		// No tracker id list is passed here; trackers are limited only through the criteria built
		// above.
		List<Integer> finalTrackerIds = null;
		Set<TrackerItemDto.Flag> flags = null;
		if (!levelFilter.isIncludeFolderAndInformation()) {
			flags = EnumSet.of(TrackerItemDto.Flag.Folder, TrackerItemDto.Flag.Information, TrackerItemDto.Flag.Deleted);
		}
		trackerItemDao.addFilters(
				sqlParameters,
				user,
				finalTrackerIds,
				flags,
				0,
				criteria);

		// Put after addFilters, so this value replaces anything that call stored under the same
		// key.
		sqlParameters.put("forceTaskTypeIndex", Boolean.FALSE);

		// The previous level's ids become IN clauses for both directions, from_id of outgoing and
		// to_id of incoming references, rendered by the current database provider.
		sqlParameters.put("outrPreviousItems", DatabaseProviderFactory.getProvider().getInClause("outr.from_id", PersistenceUtils.grabIds(true, levelFilter.getPreviousLevelItems())));
		sqlParameters.put("inrPreviousItems", DatabaseProviderFactory.getProvider().getInClause("inr.to_id", PersistenceUtils.grabIds(true, levelFilter.getPreviousLevelItems())));

		return findTraceabilityLevelItems(sqlParameters, page, pageSize);
	}

	/**
	 * Turns a 1-based window [fromIdx, toIdx) into a 0-based offset and a row count; fromIdx 11
	 * and toIdx 21 give offset 10 and 10 rows. The query takes its conditions from sqlParameters
	 * as filled by addFilters.
	 */
	private List<Integer> getItemIdsByCriteria(Map<String, Object> sqlParameters, Criteria criteriaByTrackers, int fromIdx, int toIdx) {
		return findTrackerItemIdsByCriteria(sqlParameters, fromIdx - 1, toIdx - fromIdx);
	}

	/**
	 * The count reads the same sqlParameters as the id query, so both see the same conditions.
	 */
	private int countItemIdsByCriteria(Map<String, Object> sqlParameters, Criteria criteriaByTrackers) {
		return countTrackerItemIdsByCriteria(sqlParameters);
	}


	/**
	 * Runs a paged select from a row offset rather than a page number. The provider's limit clause
	 * is preferred and written into the caller's map as LIMIT; if the provider can't build one,
	 * MyBatis RowBounds pages instead, with a negative offset clamped to 0. A pageSize of 0 or
	 * less selects all rows.
	 */
	@SuppressWarnings("unchecked")
	protected <T> List<T> findListFromIdx(String sqlId, Map<String, Object> parameters, int fromIdx, int pageSize) {
		RowBounds rowBounds = RowBounds.DEFAULT;

		if (pageSize > 0) {
			try {
				String limit = getDatabaseProvider().getQueryLimitStringFromIndex(fromIdx, pageSize);
				parameters.put("LIMIT", limit);
			} catch (UnsupportedRdbmsFeatureException ex) {
				rowBounds = new RowBounds(Math.max(0, fromIdx), pageSize);
			}
		}

		logQueryParameters(sqlId, parameters);

		long beginTime = System.currentTimeMillis();
		List<T> result = getSqlSession().selectList(sqlId, parameters, rowBounds);
		long endTime = System.currentTimeMillis();

		logIfQueryIsSlow(endTime - beginTime, sqlId, parameters, result);

		// With the default RowBounds the limit is MyBatis's no-limit value, so this check only
		// matters when RowBounds paging was used.
		if (rowBounds != null && result.size() > rowBounds.getLimit()) {
			throw new RuntimeException("Too many results; " + result.size() + " were fetched intead of " + rowBounds.getLimit());
		}

		if (getLogger().isTraceEnabled()) {
			getLogger().trace(sqlId + " fetched " + result.size() + " records");
		}

		return result;
	}

	/**
	 * The third argument is the row count, passed on as pageSize; a null result becomes an empty
	 * list.
	 */
	@SuppressWarnings("unchecked")
	List<Integer> findTrackerItemIdsByCriteria(Map<String, Object> sqlParameters, int fromIdx, int toIdx) {
		List<Integer> total = findListFromIdx("findTraceabilityFirstLevelByCriteria", sqlParameters, fromIdx, toIdx);

		if (total == null) {
			total = Collections.emptyList();
		}

		return total;
	}

	int countTrackerItemIdsByCriteria(Map<String, Object> sqlParameters) {
		// A null count is reported as 0.
		Integer count = (Integer) findObject("countTraceabilityFirstLevelByCriteria", sqlParameters);
		return count != null ? count : 0;
	}

	List<TraceabilityLevelInfoDto> findTraceabilityLevelItems(Map<String, Object> sqlParameters, int page, int pageSize) {
		// page and pageSize go to the inherited findList; a null result becomes an empty list.
		List<TraceabilityLevelInfoDto> result = findList("findTraceabilityLevelItems", sqlParameters, page, pageSize);
		return result != null ? result : Collections.<TraceabilityLevelInfoDto> emptyList();
	}

	/**
	 * Loads items by id and returns them sorted in the order of ids. Items findById does not
	 * return are simply missing; for a duplicate id, the position of its last occurrence is used.
	 */
	public List<TrackerItemDto> loadTrackerItemsInOrder(UserDto userDto, List<Integer> ids, List<Integer> fieldIdsToLoad) {
		final Map<Integer, Integer> idPosition = new HashMap<Integer, Integer>();
		for (int i = 0; i < ids.size(); i++) {
			idPosition.put(ids.get(i), i);
		}

		List<Integer> resolveRefs = null;
		// Requested fields are added to the permission references; when fieldIdsToLoad is null,
		// null is passed to findById.
		if (fieldIdsToLoad != null) {
			resolveRefs = new ArrayList<Integer>(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
			resolveRefs.addAll(fieldIdsToLoad);
		}

		List<TrackerItemDto> found = trackerItemDao.findById(userDto, ids, true, false, resolveRefs);

		if (found == null) {
			found = new ArrayList<TrackerItemDto>();
		} else {
			// Copied into a new list so the sort never reorders the list findById returned.
			found = new ArrayList<TrackerItemDto>(found);
		}

		Collections.sort(found, new Comparator<TrackerItemDto>() {
			public int compare(TrackerItemDto o1, TrackerItemDto o2) {
				return idPosition.get(o1.getId()).compareTo(idPosition.get(o2.getId()));
			}
		});

		return found;
	}

	/**
	 * Restores each requested item to its state in a baseline, keeping the order of ids. Returns
	 * an empty list when the baseline is not found and leaves out items that cannot be restored.
	 */
	public List<TrackerItemDto> loadTrackerItemsInOrderInBaseline(UserDto userDto, List<Integer> ids, Integer baselineId, List<Integer> fieldIdsToLoad) {
		List<TrackerItemDto> result = new ArrayList<TrackerItemDto>(ids.size());

		Baseline baseline = artifactDao.getBaseline(baselineId);
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(userDto);

		EntityCache entityCache = EntityCache.getInstance(userDto);
		// Deleted flags are ignored while loading, so items deleted since the baseline can still
		// be restored; the previous options are put back in finally even if findById throws.
		EnumSet<EntityCache.Option> oldOptions = entityCache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
		List<TrackerItemDto> found;
		try {
			found = trackerItemDao.findById(userDto, ids, true, false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
		}finally {
			entityCache.setOptions(EntityCache.TRACKER_ITEM_TYPE, oldOptions);
		}
		// Lookup by id; an item that was not loaded gives null here, and restore is handed that
		// null.
		Map<Integer, TrackerItemDto> lookupMap = PersistenceUtils.createLookupMap(found);

		// Fields 3, 4 and 6 plus permission references are always restored, with the caller's
		// fields added on.
		Collection<Integer> fields = new ArrayList<Integer>(Arrays.asList(Integer.valueOf(3), Integer.valueOf(4), Integer.valueOf(6)));
		fields.addAll(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
		if (fieldIdsToLoad != null) {
			fields.addAll(fieldIdsToLoad);
		}

		if (baseline != null) {
			// fetches the revisions of all items up front
			baseline.getItemRevisions(ids);
			for (Integer currentItemId : ids) {
				// Uses the revision the baseline records for this item; a null result is logged at
				// debug level and left out.
				TrackerItemDto currentResult = fieldHandler.restore(lookupMap.get(currentItemId), baseline.getItemRevision(currentItemId), fields, null);
				if (currentResult != null) {
					result.add(currentResult);
				} else {
					if (getLogger().isDebugEnabled()) {
						getLogger().debug("It is not possible to restore: " + currentItemId);
					}
				}
			}

		}

		return result;
	}

	/**
	 * Restores head to the given revision. A field list of 3, 4, 6, the permission references and
	 * the requested fields is built only when fieldIdsToLoad is given; otherwise null is passed as
	 * the field list.
	 */
	public TrackerItemDto loadTrackerItemVersion(UserDto userDto, TrackerItemDto head, Integer revision, List<Integer> fieldIdsToLoad) {
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(userDto);

		Collection<Integer> fields = null;
		if (fieldIdsToLoad != null) {
			fields = new ArrayList<Integer>(Arrays.asList(Integer.valueOf(3), Integer.valueOf(4), Integer.valueOf(6)));
			fields.addAll(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
			fields.addAll(fieldIdsToLoad);
		}

		return fieldHandler.restore(head, revision, fields, null);
	}

}
