package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.MultiTrackerFieldDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemDeadlines;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import org.apache.commons.lang.StringUtils;
import org.displaytag.properties.SortOrderEnum;

public class TrackerItemDaoImpl extends AbstractVersionedReferableDaoImpl<TrackerItemDto, TrackerItemRevisionDto> implements TrackerItemDao
{
	private TrackerItemPropertyLabelIdTranslator trackerItemPropertyLabelIdTranslator;

	public Integer findCreatedAfterCount(Date since) {
		HashMap<String, Object> parameters = new HashMap<String,Object>(2);
		parameters.put("since", since);
		return (Integer)super.findObject("findTrackerItemCreatedAfterCount", parameters);
	}

	public Integer findLastItemId(Integer trackerId) {
		Integer result = null;
		// A null tracker ID returns null without a query.
		if (trackerId != null) {
			result = getSqlSession().selectOne("findLastTrackerItem",trackerId);
		}
		return result;
	}

	public List<TrackerItemDto> findByTracker(Integer trackerId) {
		List<Integer> trackerIds = PersistenceUtils.createSingleItemList(trackerId);
		HashMap<String, Object> parameters = new HashMap<String,Object>(4);
		parameters.put("trackerIdInClause", getInClause("TASK.type_id", trackerIds));
		return findTrackerItemDtos(null, "findTrackerItems", parameters, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, false);
	}

	@Override
	public PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags, PaginatedDtoList<?> page) {
		return findByTrackers(user, trackers, flags, 0, true, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, page);
	}

	@Override
	public PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags, int timeFilter, PaginatedDtoList<?> page) {
		return findByTrackers(user, trackers, flags, timeFilter, true, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, page);
	}

	@Override
	public PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags, int timeFilter,
			boolean allColumns, boolean resolveParent, List<Integer> resolveRefs, PaginatedDtoList<?> page)
	{
		PaginatedDtoList<TrackerItemDto> result = null;
		Map<String, Object> parameters = new HashMap<String, Object>(8);
		// The requested trackers are narrowed to those the user may view. If none remain, an empty
		// first page with zero total is returned without querying.
		List<Integer> trackerIds = addUserViewRestrictions(user, PersistenceUtils.grabIds(trackers), parameters);
		if (trackerIds == null || trackerIds.isEmpty()) {
			// no accessible tracker IDs, return an empty page
			result = new PaginatedDtoList<TrackerItemDto>(1, 0, Collections.EMPTY_LIST, 0);
		} else {
			addFilters(parameters, user, trackerIds, flags, timeFilter, null);
			addExclude(parameters, user);
			result = findTrackerItemPage(user, "countTrackerItems", allColumns ? "findTrackerItems" : "selectOnlyItemReferenceColumns", parameters, resolveParent, resolveRefs, page);
		}
		return result;
	}

	@Override
	public List<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags) {
		return findByTrackers(user, trackers, flags, 0);
	}

	@Override
	public List<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags, int timeFilter) {
		return findByTrackers(user, trackers, flags, timeFilter, null, true, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
	}

	@Override
	public List<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags, int timeFilter, boolean allColumns, boolean resolveParent, List<Integer> resolveRefs) {
		return findByTrackers(user, trackers, flags, timeFilter, null, allColumns, resolveParent, resolveRefs);
	}

	@Override
	public List<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags, int timeFilter, Criteria criteria, boolean allColumns, boolean resolveParent, List<Integer> resolveRefs) {
		List<TrackerItemDto> result = Collections.emptyList();
		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		if (trackerIds != null && trackerIds.size() > 0) {
			Map<String, Object> parameters = new HashMap<String, Object>(8);
			addFilters(parameters, user, trackerIds, flags, timeFilter, criteria);
			result = findTrackerItemDtos(user, allColumns ? "findTrackerItems" : "selectOnlyItemReferenceColumns", parameters, resolveParent, resolveRefs, false);

			// The check compares by reference, so only the shared RESOLVE_ALL_REFERENCES constant
			// qualifies. Partly resolved results are returned but never cached.
			if (allColumns && resolveParent && resolveRefs == TrackerItemRowHandler.RESOLVE_ALL_REFERENCES) {
				// only cache fully resolved items
				result = EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_TYPE, result);
			}
		}
		return result;
	}

	@Override
	public List<TrackerItemDto> findRecentTrackerItems(UserDto user, Collection<?> trackers, int maxRows) {
		return findRecentTrackerItems(user, trackers, maxRows, null);
	}

	@Override
	public List<TrackerItemDto> findRecentTrackerItems(UserDto user, Collection<?> trackers, int maxRows, Date modifiedAfter) {
		List<TrackerItemDto> result = Collections.emptyList();
		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		// A null tracker list means no tracker restriction and the query still runs; only an
		// explicitly empty list short-circuits to an empty result.
		if (trackerIds != null && trackerIds.isEmpty()) {
			return Collections.emptyList();
		}
		Map<String, Object> params = new HashMap<String, Object>(3);
		addFilters(params, user, trackerIds, null, 0, null);
		if (modifiedAfter != null) {
			params.put("modifiedAfter", modifiedAfter);
		}
		TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), user, false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
		try {
			rowHandler.setMaxRows(maxRows);
			// Rows are read in batches of 512 until the row handler reports it has reached
			// maxRows, or a batch comes back short, which means the table is exhausted.
			for (int i = 0; !rowHandler.isTruncated(); i++) {
				List<TrackerItemDto> found = findList("selectLatestModifiedTrackerItems", params, i, 512);
				rowHandler.addItems(found);
				if (found.size() < 512) {
					break; // no more items
				}
			}
			result = rowHandler.getRows();
			if (!result.isEmpty()) {
				// Second pass: the first pass resolved only permission references, so the
				// collected IDs are re-read with all references resolved, reusing the same handler
				// after a reset.
				params.clear();
				params.put("taskIdInClause", getInClause("TASK.id", PersistenceUtils.grabIds(result)));
				rowHandler.reset();
				rowHandler.setResolveReferences(TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
				findWithRowHandler("findTrackerItems", params, rowHandler);
				// replace the items in the original list...
				List<TrackerItemDto> items = rowHandler.getRows();
				Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(items);
				ListIterator<TrackerItemDto> it = result.listIterator();
				// Items missing from the second pass are dropped rather than kept half resolved,
				// so the result can be shorter than the first pass and keeps the first pass's
				// order.
				while (it.hasNext()) {
					TrackerItemDto item = it.next();
					item = lookup.get(item.getId());
					if (item != null) {
						it.set(item);
					} else {
						it.remove();
					}
				}
				lookup.clear();
			}
		} finally {
			// The row handler is closed even when a query fails.
			rowHandler.close();
		}
		return result;
	}

	@Override
	public List<TrackerItemDto> findRelatedIssues(UserDto user, Integer taskId, List<Integer> resolveRefs) {
		List<TrackerItemDto> result = Collections.emptyList();
		if (taskId != null) {
			Map<String, Object> parameters = new HashMap<String, Object>(2);
			parameters.put("taskId", taskId);
			result = findTrackerItemDtos(user, "findRelatedIssues", parameters, true, resolveRefs, true);
		}
		return result;
	}

	/**
	 * Runs before an item is stored. The summary is cut to 255 characters. A closed item always
	 * gets a closedAt, falling back to modifiedAt and then to now, and an open item always has it
	 * cleared.
	 */
	protected void prepareData(TrackerItemDto item) {
		// make sure we do not store a too big value into the summary field
		item.setName(PersistenceUtils.truncateString(item.getName(), 255));

		TrackerItemFlagHandler.setFlags(item);
		// make sure we populate closed at with a valid value if needed
		if (item.isClosed()) {
			if (item.getClosedAt() == null) {
				item.setClosedAt(item.getModifiedAt() != null ? item.getModifiedAt() : new Date());
			}
		} else {
			item.setClosedAt(null);
		}
	}

	/**
	 * A single tracker ID is passed as a plain list and several as a prebuilt IN clause. A null
	 * tracker collection adds no tracker filter at all.
	 */
	public Map<String, Object> addFilters(Map<String, Object> parameters, UserDto user, Collection<Integer> trackerIds, Set<TrackerItemDto.Flag> flags, int timeFilter, Criteria criteria) {
		if (trackerIds != null) {
			if (trackerIds.size() == 1) {
				parameters.put("trackerIds", trackerIds);
			} else {
				parameters.put("trackerIdInClause", getInClause("TASK.type_id", trackerIds));
			}
			parameters.put("forceTaskTypeIndex", Boolean.TRUE);
		}
		// With no flags given, the Deleted flag is encoded by default.
		parameters.put("flags", TrackerItemFlagHandler.encodeFlags(flags != null ? flags : EnumSet.of(TrackerItemDto.Flag.Deleted)));
		if (criteria != null) {
			if (criteria.hasCriteria()) {
				String whereClause = StringUtils.trimToNull(criteria.getCriteria());
				if (whereClause != null) {
					parameters.put("criteria", whereClause);
				}
			}
			if (criteria.hasOrderBy()) {
				String orderBy = StringUtils.trimToNull(criteria.getOrderBy());
				if (orderBy != null) {
					parameters.put("orderBy", orderBy);
				}
			}
		}
		// Only 1 to 9 select a time filter. Zero or negative adds nothing; values above 9 add no
		// filter flag but still add the deadline dates.
		if (timeFilter > 0) {
			// add the time filter flag
			switch (timeFilter) {
			case 1:
				parameters.put("onlyOverdue", Boolean.TRUE);
				break;
			case 2:
				parameters.put("onlyToday", Boolean.TRUE);
				break;
			case 3:
				parameters.put("onlyTodayAndOverdue", Boolean.TRUE);
				break;
			case 4:
				parameters.put("onlyTomorrow", Boolean.TRUE);
				break;
			case 5:
				parameters.put("onlyNext7Days", Boolean.TRUE);
				break;
			case 6:
				parameters.put("onlyNext7DaysAndOverdue", Boolean.TRUE);
				break;
			case 7:
				parameters.put("onlyCurrentMonth", Boolean.TRUE);
				break;
			case 8:
				parameters.put("onlyOvertime", Boolean.TRUE);
				break;
			case 9:
				parameters.put("onlyDelayed", Boolean.TRUE);
				break;
			}
			// add specific dates which might be needed by any of the above filters
			new TrackerItemDeadlines(user).addTo(parameters);
		}
		return parameters;
	}

	protected Map<String, Object> getUserQueryParams(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<?> projects, Collection<?> trackers, Boolean cmdb, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter, Collection<?> restricted) {
		// Returns null, not an empty map, when no query should run. Callers treat null as "no
		// results". Null project or tracker lists mean unrestricted, empty ones mean nothing
		// matches.
		if (subject == null || subject.getId() == null) {
			getLogger().warn("No subject ID is given");
			return null;
		}
		List<Integer> fieldIds = PersistenceUtils.grabIds(fields);
		if (fieldIds == null || fieldIds.isEmpty()) {
			getLogger().warn("At least one member field must be specified");
			return null;
		}
		List<Integer> projectIds = PersistenceUtils.grabIds(projects);
		if (projectIds != null && projectIds.isEmpty()) {
			// empty list, no results
			return null;
		}
		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		if (trackerIds != null && trackerIds.isEmpty()) {
			// empty list, no results
			return null;
		}

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("userId", subject.getId());
		// These pseudo field IDs become boolean switches and are taken out of the ID list itself.
		// Only the real member fields that remain go into labelIds, so with only these two,
		// labelIds and onlyDirectUserItems are not set.
		if (fieldIds.remove(TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID)) {
			parameters.put("submittedByUser", Boolean.TRUE);
		}
		if (fieldIds.remove(TrackerItemFieldHandler.SUBSCRIBED_BY_LABEL_ID)) {
			parameters.put("subscribedByUser", Boolean.TRUE);
		}
		if (fieldIds.size() > 0) {
			parameters.put("labelIds", fieldIds);
			parameters.put("onlyDirectUserItems", onlyDirectUserItems);
		}
		// Restrictions apply only when someone other than the subject is viewing.
		if (user != null && user.getId() != null && !user.getId().equals(subject.getId())) {
			restricted = PersistenceUtils.grabIds(restricted);
			if (restricted != null && restricted.size() > 0) {
				parameters.put("viewerId", user.getId());
				parameters.put("restricted", getInClause("", restricted));
			}
		}
		if (projectIds != null) {
			// large project lists are passed as an IN clause
			if (projectIds.size() > 1000) {
				parameters.put("projectIdsClause", getInClause("TRACKER.proj_id", projectIds));
			} else {
				parameters.put("projectIds", projectIds);
			}
		}
		if (cmdb != null) {
			parameters.put("cmdb", cmdb);
		}
		if (criteria != null && criteria.hasCriteria()) {
			parameters.put("criteria", criteria.getCriteria());
		}

		// append the rest of the filters
		addFilters(parameters, user, trackerIds, flags, timeFilter, null);

		return parameters;
	}

	@Override
	public TrackerItemFieldComparator getOrderBy(PaginatedDtoList<?> page, TrackerLayoutDto layout) {
		return getOrderBy(page, layout != null ? layout.getFields() : Collections.EMPTY_LIST);
	}

	@Override
	public TrackerItemFieldComparator getOrderBy(PaginatedDtoList<?> page, Collection<? extends TrackerLayoutLabelDto> fields) {
		TrackerItemFieldComparator orderBy = null;
		if (page != null && StringUtils.isNotBlank(page.getSortCriterion())) {
			String sortProperty = page.getSortCriterion();
			// Display sort names carry a "sort" prefix, for example "sortPriority" becomes
			// "priority" before the label ID lookup.
			if (sortProperty.startsWith("sort")) {
				sortProperty = StringUtils.uncapitalize(sortProperty.substring(4));
			}
			// Returns null unless the sort property maps to a label ID and that field is present
			// in the given fields. The first matching field wins, and it sorts ascending unless
			// the page asks for DESCENDING.
			Integer sortFieldId = trackerItemPropertyLabelIdTranslator.getLabelId(sortProperty);
			if (sortFieldId != null && fields != null) {
				for (TrackerLayoutLabelDto field : fields) {
					if (sortFieldId.equals(field.getId())) {
						boolean desc = SortOrderEnum.DESCENDING.equals(page.getSortDirection());
						orderBy = new TrackerItemFieldComparator(field, !desc);
						break;
					}
				}
			}
		}
		return orderBy;
	}

	/**
	 * Determines whether a chain of sort fields can be sorted using SQL criteria.
	 *
	 * @param chain
	 *            the sort field chain, the first {@link TrackerItemFieldComparator} contains
	 *            the primary sorting field.
	 * @return <code>true</code> if all fields of the chain can be sorted in the SQL database.
	 */
	public static boolean isSortableBySQL(TrackerItemFieldComparator chain) {
		// go through the sorting fields, for checking whether they can be sorted in DB
		for (TrackerItemFieldComparator sorter = chain; sorter != null; sorter = sorter.getNext()) {
			TrackerLayoutLabelDto field = sorter.getField();
			// special check for the multi reference field, all trackers on which this field is
			// used must be same
			if (field instanceof MultiTrackerFieldDto) {
				for (TrackerLayoutLabelDto trackerField : ((MultiTrackerFieldDto)field).getTrackerFields().values()) {
					if (!IdentifiableDto.equals(trackerField, field)) {
						return false;
					}
				}
			}
			if (!TrackerItemRestrictions.canSortInDatabase(field)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Criteria getSQLOrderBy(TrackerItemFieldComparator orderBy, Criteria criteria) {
		// If any field in the chain cannot be sorted in the database, no order is added and the
		// given criteria is returned unchanged, possibly null.
		if (isSortableBySQL(orderBy)) {
			// add the items in chain
			for (TrackerItemFieldComparator sorter = orderBy; sorter != null; sorter = sorter.getNext()) {
				String column = TrackerItemRestrictions.getSqlOrderByName(sorter.getField());
				if (column != null) {
					// The summary column is wrapped so that it sorts case-insensitively on the
					// current database.
					if ("TASK.summary".equals(column)) {
						column = getDatabaseProvider().caseInsensitiveSort(column);
					}
					if (criteria == null) {
						criteria = new Criteria();
					}
					criteria.addOrder(new Order(column, sorter.isAscending()));
				}
			}
		}
		return criteria;
	}

	@Override
	public Criteria getOrderBy(PaginatedDtoList<?> page, Criteria criteria) {
		if (page != null && StringUtils.isNotBlank(page.getSortCriterion())) {
			// The sort criterion may list several properties separated by commas, and all of them
			// get the same page direction. For example "priority, modifiedAt" with DESCENDING
			// gives two descending orders. Properties without a label ID or SQL column are
			// skipped.
			StringTokenizer parser = new StringTokenizer(page.getSortCriterion(), ",");
			while (parser.hasMoreTokens()) {
				String sortProperty = StringUtils.trimToNull(parser.nextToken());
				if (sortProperty != null) {
					if (sortProperty.startsWith("sort")) {
						sortProperty = StringUtils.uncapitalize(sortProperty.substring(4));
					}
					Integer sortFieldId = trackerItemPropertyLabelIdTranslator.getLabelId(sortProperty);
					if (sortFieldId != null) {
						String column = TrackerItemRestrictions.getSqlOrderByName(sortFieldId.intValue());
						if (column != null) {
							if ("TASK.summary".equals(column)) {
								column = getDatabaseProvider().caseInsensitiveSort(column);
							}
							if (criteria == null) {
								criteria = new Criteria();
							}
							criteria.addOrder(new Order(column, !SortOrderEnum.DESCENDING.equals(page.getSortDirection())));
						}
					}
				}
			}
		}
		return criteria;
	}

	protected String getOrderBy(PaginatedDtoList<?> page) {
		Criteria ordered = getOrderBy(page, (Criteria)null);
		return ordered != null ? ordered.getOrderBy() : null;
	}

	@Override
	public List<TrackerItemDto> findByUser(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<?> projects, Collection<?> trackers, Boolean cmdb, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter) {
		List<TrackerItemDto> result = Collections.emptyList();

		Map<String, Object> parameters = getUserQueryParams(user, fields, subject, onlyDirectUserItems, projects, trackers, cmdb, flags, criteria, timeFilter, null);
		if (parameters != null) {
			if (criteria == null || StringUtils.isBlank(criteria.getOrderBy())) {
				// apply default ordering
				PaginatedDtoList<TrackerItemDto> page = new PaginatedDtoList<TrackerItemDto>(1, 1, null, 0);
				page.setSortCriterion("priority, modifiedAt");
				page.setSortDirection(SortOrderEnum.DESCENDING);
				parameters.put("orderBy", getOrderBy(page));
			}
			result = findTrackerItemDtos(user, "findTrackerItems", parameters, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, false);

			// add to the entity cache
			result = EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_TYPE, result);
		}
		return result;
	}

	@Override
	public Map<Integer, Integer> findByUserStats(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<?> projects, Collection<?> trackers, Boolean cmdb, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter) {
		Map<Integer, Integer> result = Collections.emptyMap();

		Map<String, Object> parameters = getUserQueryParams(user, fields, subject, onlyDirectUserItems, projects, trackers, cmdb, flags, criteria, timeFilter, null);
		if (parameters != null) {
			// Each stat row is keyed by its type ID and holds its ID as the value.
			List<ReferenceDto> resultStats = findList("getTrackerItemResultStats", parameters);
			if (resultStats != null && resultStats.size() > 0) {
				result = new HashMap<Integer, Integer>(resultStats.size());
				for (ReferenceDto resultStat : resultStats) {
					result.put(resultStat.getTypeId(), resultStat.getId());
				}
			}
		}
		return result;
	}

	public int countByUser(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<?> projects, Collection<?> trackers, Boolean cmdb, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter, Collection<?> restricted) {
		int result = 0;
		Map<String, Object> parameters = getUserQueryParams(user, fields, subject, onlyDirectUserItems, projects, trackers, cmdb, flags, criteria, timeFilter, restricted);
		if (parameters != null) {
			addExclude(parameters, user);
			// A null count is reported as 0, as is a query that was skipped because the parameters
			// were null.
			Integer total = (Integer)findObject("countTrackerItems", parameters);
			if (total != null) {
				result = total;
			}
		}
		return result;
	}

}
