package com.oblavel.codebeamer.persistence.dao.impl;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriteria;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLStringUtil;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLOrderbyResolver;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;
import com.oblavel.codebeamer.utils.CaseInsensitiveHashMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;

/**
 * DAO for tracker items. Every finder first narrows the trackers to those the user may view, and
 * the result pages are numbered from one, while the incoming page index counts from zero.
 */
public class TrackerItemDaoImpl extends AbstractVersionedReferableDaoImpl<TrackerItemDto, TrackerItemRevisionDto> implements TrackerItemDao {

	public PaginatedDtoList<TrackerItemDto> findByCriteria(final UserDto user, final Collection<Integer> trackers, final Criteria criteria, final Set<TrackerItemDto.Flag> flags, final int page, final int pageSize, final List<Integer> resolveRefs) {
		final Map<String, Object> parameters = new HashMap<>(8);

		// Filter for permissions
		final List<Integer> trackerIds = addUserViewRestrictions(user, trackers, parameters);
		// Only an empty list short-circuits here. A null list is passed on to addFilters
		// unchanged.
		if (trackerIds != null && trackerIds.isEmpty()) {
			return new PaginatedDtoList<>(page + 1, pageSize, Collections.<TrackerItemDto>emptyList(), 0);
		}

		// Filter for tracker
		addFilters(parameters, user, trackerIds, flags, 0, criteria);

		// Filter for exclude
		addExclude(parameters, user);

		// Query
		List<TrackerItemDto> found = Collections.emptyList();
		Integer total = (Integer)findObject("countTrackerItems", parameters);
		// The list query runs only when the count query reports at least one row. found stays the
		// empty list otherwise.
		if (total != null && total.intValue() > 0 && (found = findList("findTrackerItems", parameters, page, pageSize)) != null && !found.isEmpty()) {
			// Resolve the dependencies to references
			final TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), user, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
			final EntityCache cache = rowHandler.getEntityCache();
			EnumSet<EntityCache.Option> options = null;

			// We should put altogether even those entities which are marked as deleted
			// if there is nocriteria to fetch them too. (It is the default behavior of the EntityCache.)
			if (flags != null && !flags.contains(TrackerItemDto.Flag.Deleted)) {
				// setOptions returns the previous options. They are kept here so the finally block
				// can put them back.
				options = cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
			}
			// The try block makes sure the row handler is closed and the cache options are
			// restored even if resolving the rows throws.
			try {
				found = cache.put(EntityCache.TRACKER_ITEM_TYPE, rowHandler.addItems(found).getRows());
			} finally {
				rowHandler.close();

				if (options != null) {
					// restore the original option value afterwards
					cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, options);
				}
			}
		}
		return new PaginatedDtoList<>(page + 1, pageSize, found, total != null ? total.intValue() : 0);
	}

	@Override
	public PaginatedDtoList<TrackerItemDto> findByCbQlCriteria(final UserDto user, final CbQLCriteria criteria, final Set<TrackerItemDto.Flag> flags, final int page, final int pageSize,
			final Collection<?> trackerTypes, final Boolean visibleTracker, final Set<Integer> trackerIds, final Set<Integer> projectIds, final List<Integer> resultFields,
			final boolean fullTextSearch, final boolean showBranchItems, final boolean onlyBranchItems) {

		// Only ids are fetched, at most 40000 of them. Sorting and paging then happen in memory,
		// so anything past this cap is never shown or counted.
		final int MAX_ITEMS = 40000;
		final Map<String, Object> parameters = new HashMap<>(8);

		// Filter for tracker
		final Set<Integer> issueViewTrackers = findCbQlTrackerIdsWhereUserHasAccess(user, trackerTypes, visibleTracker, TrackerPermission.issue_view_not_own.bit() | TrackerPermission.issue_view.bit(),
				trackerIds, projectIds, showBranchItems, onlyBranchItems);
		final List<Integer> finalTrackerIds = addUserViewRestrictions(user, issueViewTrackers, parameters);
		if (finalTrackerIds.isEmpty()) {
			return new PaginatedDtoList<>(page + 1, pageSize, Collections.emptyList(), 0);
		}

		// Filter for tracker
		addFilters(parameters, user, finalTrackerIds, flags, 0, criteria);

		// Filter for exclude
		addExclude(parameters, user);
		// Full text search drops the forceTaskTypeIndex parameter if an earlier step put it into
		// the map.
		if (fullTextSearch) {
			parameters.remove("forceTaskTypeIndex");
		}

		// Query
		List<TrackerItemDto> found = Collections.emptyList();
		final List<Integer> total = findList("findTrackerItemIdsCbQl", parameters, 0, MAX_ITEMS);
		if (total != null && total.size() > 0) {
			// The predefined comparator reorders the ids before the page is cut, so it decides
			// which ids land on the page.
			if (criteria.getPredefinedNoGroupComparator() != null) {
				Collections.sort(total, criteria.getPredefinedNoGroupComparator());
			}
			// Example: page 2 with pageSize 25 over 60 ids gives from 50 and to 60. Page 3 gives
			// from 75 and to 60, which returns an empty page.
			final int from = Math.max(0, page * pageSize);
			final int to = Math.min(total.size(), (page + 1) * pageSize);
			if (from >= to) {
				// A page past the end reports a total of 0, not the number of ids found.
				return new PaginatedDtoList<>(page + 1, pageSize, Collections.emptyList(), 0);
			}
			// subList is a view backed by total, so total must not be resized while idsOnPage is
			// in use.
			final List<Integer> idsOnPage = total.subList(from, to);

			// save the order
			final Map<Integer, Integer> order = new HashMap<>();
			// This records each id's position on the page, so rows loaded by the separate
			// IN-clause queries can be put back into that order.
			for (int i = 0; i < idsOnPage.size(); ++i) {
				order.put(idsOnPage.get(i), i);
			}

			// The filter parameters are dropped here, so findTrackerItems is driven only by the id
			// clause.
			parameters.clear();
			found = new ArrayList<>();
			// The ids are split into several IN clauses. Each clause is queried separately and the
			// results are concatenated.
			for (final String currentClause : getInClauses("TASK.id", idsOnPage)) {
				parameters.put("taskIdInClause", currentClause);
				List<TrackerItemDto> currentResult = findList("findTrackerItems", parameters);
				if (currentResult != null) {
					found.addAll(currentResult);
				}
			}

			if (!found.isEmpty()) {

				// Resolve the dependencies to references
				final boolean addToCache;
				final List<Integer> fieldsToResolve;
				// With no result fields, all references are resolved and the items go into the
				// entity cache. Otherwise only the permission references plus the requested fields
				// are resolved, and the partially resolved items are kept out of the cache.
				if (resultFields == null || resultFields.isEmpty()) {
					fieldsToResolve = TrackerItemRowHandler.RESOLVE_ALL_REFERENCES;
					addToCache = true;
				} else {
					// The set removes fields that appear both in the permission references and in
					// resultFields.
					final Set<Integer> tmp = new HashSet<>(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
					tmp.addAll(resultFields);
					fieldsToResolve = new ArrayList<>(tmp);
					addToCache = false;
				}
				final TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), user, true, fieldsToResolve);
				final EntityCache cache = rowHandler.getEntityCache();
				EnumSet<EntityCache.Option> options = null;
				// We should put altogether even those entities which are marked as deleted
				// if there is no criteria to fetch them too. (It is the default behavior of the EntityCache.)
				if (flags != null && !flags.contains(TrackerItemDto.Flag.Deleted)) {
					options = cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
				}
				try {
					if (addToCache) {
						found = cache.put(EntityCache.TRACKER_ITEM_TYPE, rowHandler.addItems(found).getRows());
					} else {
						found = rowHandler.addItems(found).getRows();
					}
				} finally {
					rowHandler.close();
					if (options != null) {
						// restore the original option value afterwards
						cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, options);
					}
				}
			}

			// This restores the page order saved above, which the chunked queries do not keep.
			Collections.sort(found, new Comparator<TrackerItemDto>() {

				@Override
				public int compare(TrackerItemDto o1, TrackerItemDto o2) {
					return (order.get(o1.getId())).compareTo(order.get(o2.getId()));
				}
			});
		}
		// The total is the size of the capped id list, so it is at most 40000.
		return new PaginatedDtoList<>(page + 1, pageSize, found, total != null ? total.size() : 0);
	}

	@Override
	public Map<String, Object> collectCbQLGroupParameters(final UserDto user, final CbQLCriteria criteria, final Set<TrackerItemDto.Flag> flags, final Collection<?> trackerTypes,
			final Boolean visibleTracker, final boolean fullTextSearch, final boolean showBranchItems, final boolean onlyBranchItems) {
		final Map<String, Object> parameters = new HashMap<>();
		// Candidate trackers and projects come from those used in the criteria itself.
		final Set<Integer> issueViewTrackers = findCbQlTrackerIdsWhereUserHasAccess(user, trackerTypes, visibleTracker, TrackerPermission.issue_view_not_own.bit() | TrackerPermission.issue_view.bit(),
				criteria.getUsedTrackerIds(), criteria.getUsedProjectIds(), showBranchItems, onlyBranchItems);
		final List<Integer> finalTrackerIds = addUserViewRestrictions(user, issueViewTrackers, parameters);

		// This returns null rather than an empty map when the user can see no tracker, so callers
		// must check for null.
		if (finalTrackerIds.isEmpty()) {
			return null;
		}

		// Filter for tracker
		addFilters(parameters, user, finalTrackerIds, flags, 0, criteria);

		// Filter for exclude
		addExclude(parameters, user);
		if (fullTextSearch) {
			parameters.remove("forceTaskTypeIndex");
		}
		return parameters;
	}

	@Override
	public List<LinkedHashMap<String, Serializable>> findGroupsBasedOnTrackerItemByCbQlCriteria(final CbQLCriteria criteria, final Map<String, Object> parameters) {
		final int MAX_ITEMS = 40000;
		// The caller's map is copied, so the clauses added here do not leak back into shared
		// parameters.
		Map<String, Object> localParameters = new HashMap<String, Object>(parameters);

		// Without a group select clause no query runs at all. Whenever one is present,
		// getGroupOuterSelect must be non-null too.
		if (criteria.getGroupSelectClause() != null) {
			localParameters.put("groupSelectClause", criteria.getGroupSelectClause().getExpression());
			localParameters.put("groupOuterSelectClause", criteria.getGroupOuterSelect().getExpression());
			if (criteria.getGroupJoin() != null) {
				localParameters.put("groupJoinClause", criteria.getGroupJoin().getExpression());
			}

			if (criteria.getGroupGroupByClause() != null) {
				localParameters.put("groupGroupByClause", criteria.getGroupGroupByClause().getExpression());
			}

			if (criteria.getGroupHavingClause() != null) {
				localParameters.put("groupHavingClause", criteria.getGroupHavingClause().getExpression());
			}

			if (criteria.getGroupGroupingSelection() != null) {
				localParameters.put("groupGroupingSelection", criteria.getGroupGroupingSelection().getExpression());
			}

			if (criteria.getHavingInnerSelectProjection() != null) {
				localParameters.put("havingSelectClause", criteria.getHavingInnerSelectProjection().getExpression());
			}

			if (criteria.getHavingJoin() != null) {
				localParameters.put("havingJoinClause", criteria.getHavingJoin().getExpression());
			}

			if (criteria.getGroupByClause() != null) {
				localParameters.put("groupByClause", criteria.getGroupByClause().getExpression());
			}

			if (criteria.getHavingInnerSelectProjection() != null) {
				localParameters.put("havingSelectClause", criteria.getHavingInnerSelectProjection().getExpression());
			}

			if (criteria.getHavingJoin() != null) {
				localParameters.put("havingJoinClause", criteria.getHavingJoin().getExpression());
			}

			if (criteria.getHavingClause() != null) {
				localParameters.put("havingClause", criteria.getHavingClause().getExpression());
			}

			if (criteria.getHavingGroupItemJoin() != null) {
				localParameters.put("havingGroupItemJoin", criteria.getHavingGroupItemJoin().getExpression());
			}

			return findList("findGroupsBasedOnTrackerItemByCbQl", localParameters, 0, MAX_ITEMS);
		} else {
			return Collections.emptyList();
		}

	}

	@Override
	public PaginatedDtoList<CbQLGroupByResultDto> findByGroupAndCbQlCriteria(final UserDto user, final CbQLCriteria criteria, final Set<TrackerItemDto.Flag> flags, final int page, final int pageSize,
			final Map<String, Object> parameters, final List<Integer> resultFields, final QueryContext queryContext) {
		final int MAX_ITEMS = 40000;

		List<CbQLGroupByResultDto> resultList = Collections.emptyList();

		// Copied for the same reason: the parameters from collectCbQLGroupParameters may be reused
		// by other queries.
		Map<String, Object> localParameters = new HashMap<String, Object>(parameters);
		if (criteria.getSelectClause() != null && !StringUtils.isBlank(criteria.getSelectClause().getExpression())) {
			localParameters.put("selectClause", criteria.getSelectClause().getExpression());
		}

		// The group-level select, join and group-by clauses are added only when ordering by an
		// aggregate or filtering with HAVING.
		if (criteria.isAggregateOrder() || criteria.isHasHavingClause()) {
			if (criteria.getGroupSelectClause() != null) {
				localParameters.put("groupSelectClause", criteria.getGroupSelectClause().getExpression());
				localParameters.put("groupOuterSelectClause", criteria.getGroupOuterSelect().getExpression());

			}
			if (criteria.getGroupJoin() != null) {
				localParameters.put("groupJoinClause", criteria.getGroupJoin().getExpression());
			}
			if (criteria.getGroupGroupByClause() != null) {
				localParameters.put("groupGroupByClause", criteria.getGroupGroupByClause().getExpression());
			}
			if (criteria.getGroupGroupingSelection() != null) {
				localParameters.put("groupGroupingSelection", criteria.getGroupGroupingSelection().getExpression());
			}
		}

		if (criteria.getGroupByClause() != null) {
			localParameters.put("groupByClause", criteria.getGroupByClause().getExpression());
		}

		if (criteria.isHasHavingClause()) {
			if (criteria.getHavingInnerSelectProjection() != null) {
				localParameters.put("havingSelectClause", criteria.getHavingInnerSelectProjection().getExpression());
			}

			if (criteria.getHavingJoin() != null) {
				localParameters.put("havingJoinClause", criteria.getHavingJoin().getExpression());
			}

			if (criteria.getHavingInnerSelectProjection() != null) {
				localParameters.put("havingSelectClause", criteria.getHavingInnerSelectProjection().getExpression());
			}

			if (criteria.getHavingJoin() != null) {
				localParameters.put("havingJoinClause", criteria.getHavingJoin().getExpression());
			}

			if (criteria.getHavingClause() != null) {
				localParameters.put("havingClause", criteria.getHavingClause().getExpression());
			}

			if (criteria.getHavingGroupItemJoin() != null) {
				localParameters.put("havingGroupItemJoin", criteria.getHavingGroupItemJoin().getExpression());
			}

		}

		if (criteria.getJoin() != null) {
			localParameters.put("joinClause", criteria.getJoin().getExpression());
		}
		if (criteria.getOrderBy() != null) {
			localParameters.put("orderByClause", criteria.getOrderBy());
		}
		if (criteria.getGroupingSelection() != null) {
			localParameters.put("groupingSelection", criteria.getGroupingSelection().getExpression());
		}
		if (criteria.isAggregateOrder()) {
			localParameters.put("orderByAggregation", Boolean.TRUE);
		}

		// Each row holds ret_task_id plus the group column values. At most 40000 rows are read.
		final List<LinkedHashMap<String, Serializable>> total = findList("findTrackerItemByGroupFieldByCbQl", localParameters, 0, MAX_ITEMS);
		if (total != null && total.size() > 0) {
			final int from = Math.max(0, page * pageSize);
			final int to = Math.min(total.size(), (page + 1) * pageSize);
			if (from >= to) {
				return new PaginatedDtoList<>(page + 1, pageSize, resultList, 0);
			}

			// For each group alias, the distinct values are collected in the order the query
			// returned them. That first-seen order is registered as the default predefined order
			// before the rows are re-sorted.
			if (criteria.getPredefinedGroupComparator() != null) {
				CaseInsensitiveHashMap<LinkedHashSet<Serializable>> groupDefaultOrder = new CaseInsensitiveHashMap<>();
				for (LinkedHashMap<String, Serializable> currentRowRaw : total) {
					// The rows are wrapped so that aliases match regardless of case.
					CaseInsensitiveHashMap<Serializable> currentRow = new CaseInsensitiveHashMap<>(currentRowRaw);
					for (String currentGroupAlias : criteria.getGroupByAliases()) {
						Serializable aliasValue = currentRow.get(currentGroupAlias);
						LinkedHashSet<Serializable> aliasValues = groupDefaultOrder.get(currentGroupAlias);
						if (aliasValues == null) {
							groupDefaultOrder.put(currentGroupAlias, aliasValues = new LinkedHashSet<>());
						}
						aliasValues.add(aliasValue);
					}
				}
				queryContext.addPredefinedOrder(CbQLOrderbyResolver.SPECIAL_ORDER_BY_FILTER.DEFAULT.getFilterName(), groupDefaultOrder);
				Collections.sort(total, criteria.getPredefinedGroupComparator());
			}

			final List<LinkedHashMap<String, Serializable>> currentPageData = total.subList(from, to);
			final List<Integer> idsOnPage = new ArrayList<>(currentPageData.size());
			final Map<String, List<Integer>> trackerItemsInGroups = new HashMap<>();
			final LinkedHashMap<String, CbQLGroupByResultDto> groups = new LinkedHashMap<>();
			for (final LinkedHashMap<String, Serializable> currentData : currentPageData) {
				final CaseInsensitiveHashMap<Serializable> currentRow = new CaseInsensitiveHashMap<>(currentData);
				// ret_task_id must be present in every row. Removing it leaves only the group
				// columns, which form the group key.
				final Integer trackerItemId = Integer.valueOf(currentRow.remove("ret_task_id").toString());
				idsOnPage.add(trackerItemId);
				// Rows with equal group values share a key. The LinkedHashMap keeps the groups in
				// the order they first appear on the page.
				final String groupKey = CbQLStringUtil.generateGroupKey(currentRow);
				CbQLGroupByResultDto group = groups.get(groupKey);
				if (group == null) {
					group = new CbQLGroupByResultDto(new CaseInsensitiveHashMap<>(currentRow));
					groups.put(groupKey, group);
				}
				List<Integer> trackerItemGroups = trackerItemsInGroups.get(groupKey);
				if (trackerItemGroups == null) {
					trackerItemGroups = new ArrayList<>();
					trackerItemsInGroups.put(groupKey, trackerItemGroups);
				}
				trackerItemGroups.add(trackerItemId);
			}

			// save the order
			final Map<Integer, Integer> order = new HashMap<>();
			for (int i = 0; i < idsOnPage.size(); ++i) {
				order.put(idsOnPage.get(i), i);
			}

			// The grouping parameters are cleared, so only the id clause drives findTrackerItems.
			localParameters.clear();
			List<TrackerItemDto> found = new ArrayList<>();
			for (final String currentClause : getInClauses("TASK.id", idsOnPage)) {
				localParameters.put("taskIdInClause", currentClause);
				List<TrackerItemDto> currentResult = findList("findTrackerItems", localParameters);
				if (currentResult != null) {
					found.addAll(currentResult);
				}
			}

			if (!found.isEmpty()) {
				// Resolve the dependencies to references
				final List<Integer> fieldsToResolve;
				if (resultFields == null || resultFields.isEmpty()) {
					fieldsToResolve = TrackerItemRowHandler.RESOLVE_ALL_REFERENCES;
				} else {
					final Set<Integer> tmp = new HashSet<>(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
					tmp.addAll(resultFields);
					fieldsToResolve = new ArrayList<>(tmp);
				}
				final TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), user, true, fieldsToResolve);
				final EntityCache cache = rowHandler.getEntityCache();
				EnumSet<EntityCache.Option> options = null;
				// We should put altogether even those entities which are marked as deleted
				// if there is no criteria to fetch them too. (It is the default behavior of the EntityCache.)
				if (flags != null && !flags.contains(TrackerItemDto.Flag.Deleted)) {
					options = cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
				}
				try {
					found = cache.put(EntityCache.TRACKER_ITEM_TYPE, rowHandler.addItems(found).getRows());
				} finally {
					rowHandler.close();
					if (options != null) {
						// restore the original option value afterwards
						cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, options);
					}
				}
				Collections.sort(found, new Comparator<TrackerItemDto>() {

					@Override
					public int compare(TrackerItemDto o1, TrackerItemDto o2) {
						return (order.get(o1.getId())).compareTo(order.get(o2.getId()));
					}
				});

				// This is an id lookup, so each group can collect its loaded items in page order.
				final Map<Integer, TrackerItemDto> itemMap = new HashMap<>();
				for (TrackerItemDto trackerItemDto : found) {
					itemMap.put(trackerItemDto.getId(), trackerItemDto);
				}

				// Groups are returned only when some items were loaded. Otherwise the list stays
				// empty but the total is still reported.
				resultList = new ArrayList<>(groups.size());
				for (Map.Entry<String, CbQLGroupByResultDto> currentGroup : groups.entrySet()) {
					List<Integer> groupItems = trackerItemsInGroups.get(currentGroup.getKey());
					for (Integer groupItem : groupItems) {
						currentGroup.getValue().addItem(itemMap.get(groupItem));
					}
					resultList.add(currentGroup.getValue());
				}

			}
		}

		// The total counts item rows, capped at 40000, not groups.
		return new PaginatedDtoList<>(page + 1, pageSize, resultList, total != null ? total.size() : 0);
	}

	/**
	 * Returns an immutable empty set when there is no user or user id, when an empty non-null type
	 * set is given, or when access is not positive.
	 */
	Set<Integer> findCbQlTrackerIdsWhereUserHasAccess(final UserDto user, final Collection<?> types, final Boolean visible, final int access, final Set<Integer> trackerIds,
			final Set<Integer> projectIds, final boolean showBranchItems, final boolean onlyBranchItems) {
		Set<Integer> result = Collections.emptySet();
		Set<Integer> typeIds = TrackerTypeDto.grabIds(types);
		if (user != null && user.getId() != null) {
			if (typeIds == null || typeIds.size() > 0) {
				if (access > 0) {
					final Map<String, Object> parameters = new HashMap<>(8);
					parameters.put("indirect", Boolean.TRUE);
					parameters.put("typeIds", typeIds);
					parameters.put("visible", visible);
					parameters.put("userId", user.getId());
					parameters.put("access", access);
					if (trackerIds != null && !trackerIds.isEmpty()) {
						parameters.put("targetTrackerIds", trackerIds);
					}
					if (projectIds != null && !projectIds.isEmpty()) {
						parameters.put("targetProjectIds", projectIds);
					}
					// First try trunk items
					if (!onlyBranchItems) {
						final List<Integer> found = findList("findTrackerIdsWhereUserHasAccessForCbQl", parameters);
						if (found != null && found.size() > 0) {
							// A mutable set is used here, so the branch results below can be added
							// to it.
							result = new HashSet<>(found);
						}
					}
					// Then try branch items
					if (showBranchItems || onlyBranchItems) {
						// The branch query always gets a type set and no visibility filter.
						if (typeIds == null) {
							typeIds = new HashSet<>();
						}
						parameters.put("checkBranches", Boolean.TRUE);
						parameters.put("typeIds", typeIds);
						parameters.remove("visible");
						final List<Integer> found = findList("findTrackerIdsWhereUserHasAccessForCbQl", parameters);
						if (found != null && found.size() > 0) {
							// result may still be the immutable empty set, so a new set is created
							// instead of calling addAll.
							if (result.isEmpty()) {
								result = new HashSet<>(found);
							} else {
								result.addAll(found);
							}
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public List<TrackerItemDto> findNotIndexed(final boolean onlyNotIndexed, final Date fromDate, final Date toDate, final int page, final Criteria criteria) {
		final Map<String, Object> params = new HashMap<>(2);
		params.put("onlyNotIndexed", onlyNotIndexed);
		// notIncremental is always the inverse of onlyNotIndexed.
		params.put("notIncremental", !onlyNotIndexed);
		params.put("toDateIndex", toDate);
		params.put("fromDateIndex", fromDate);
		// Pages are fixed at 1000 items. On Oracle the bounds are passed as parameters, for
		// example page 2 gives 2000 and 3000. Other databases page through findList instead.
		if (DatabaseProviderFactory.isOracleProvider()) {
			params.put("fromIndex", page * 1000);
			params.put("toIndex", (page + 1) * 1000);
			return findList("findNotIndexedTrackerItems", params);
		} else {
			return findList("findNotIndexedTrackerItems", params, page, 1000);
		}

	}
}
