package com.oblavel.codebeamer.persistence.dao.impl;

import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.singleton;
import static java.util.Collections.singletonList;

import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemDeadlines;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.displaytag.properties.SortOrderEnum;

/**
 * Tracker item queries for user, referenced and referring items, including baseline revisions.
 */
public class TrackerItemDaoImpl extends AbstractVersionedReferableDaoImpl<TrackerItemDto, TrackerItemRevisionDto>
		implements TrackerItemDao {



	/**
	 * Used to find the trackers a target item is referred from when no field map is given.
	 */
	private TrackerDao trackerDao;




	/**
	 * Finds a page of items by the given user.
	 *
	 * @param user - the performer to search for
	 * @param fields - an optional list of tracker field ids to return, if null all predefined fields will be returned
	 * @param subject - the subject user to search for or null if not a particular user data is searched
	 * @param onlyDirectUserItems - search for items directly related to user only if true
	 * @param projectIds - an optional list of project ids
	 * @param trackerIds - an optional list of tracker ids
	 * @param cmdb - TRUE for CMDB item, FALSE for tracker item or NULL for both
	 * @param flags - the flags of the items to return
	 * @param criteria - the criteria to search for
	 * @param timeFilter - the time filter to use
	 * @param restricted - optional restrictions passed on to the user query, or null
	 * @param page - a non-null sorted object with pagination information
	 * @return a filled page of items
	 */
	@Override
	public PaginatedDtoList<TrackerItemDto> findByUser(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<?> projectIds, Collection<?> trackerIds, Boolean cmdb, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter, Collection<?> restricted, PaginatedDtoList<TrackerItemDto> page) {
		PaginatedDtoList<TrackerItemDto> result = null;
		Map<String, Object> parameters = getUserQueryParams(user, fields, subject, onlyDirectUserItems, projectIds, trackerIds, cmdb, flags, criteria, timeFilter, restricted);

		// Null parameters mean there is nothing to find, so an empty first page is returned.
		if (parameters == null) {
			result = new PaginatedDtoList<TrackerItemDto>(1, 0, emptyList(), 0);
		} else {
			addExclude(parameters, user);
			// Without a sort criterion, the caller's page is changed to sort by modification time,
			// newest first.
			if (page.getSortCriterion() == null) {
				// if default arguments then change to recently modified first
				page.setSortCriterion("sortModifiedAt");
				page.setSortDirection(SortOrderEnum.DESCENDING);
			}
			result = findTrackerItemPage(user, "countTrackerItems", "findTrackerItems", parameters, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, page);
		}
		return result;
	}

	/**
	 * Finds the most recently modified items of the given user.
	 * @param user - the performer to search as
	 * @param fields - an optional list of tracker field ids to return, if null all predefined fields will be returned
	 * @param subject - the subject user to search for or null if not a particular user data is searched
	 * @param onlyDirectUserItems - search for items directly related to user only if true
	 * @param projectIds - an optional list of project ids
	 * @param trackerIds - an optional list of tracker ids
	 * @param cmdb - TRUE for CMDB item, FALSE for tracker item or NULL for both
	 * @param flags - the flags of the items to return
	 * @param criteria - the criteria to search for
	 * @param maxRows - the number of rows to query or 0 (or less) for all
	 *
	 * @return the list of items
	 */
	@Override
	public List<TrackerItemDto> findRecentUserItems(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<?> projectIds, Collection<?> trackerIds, Boolean cmdb, Set<TrackerItemDto.Flag> flags, Criteria criteria, int maxRows) {
		List<TrackerItemDto> result = emptyList();
		Map<String, Object> parameters = getUserQueryParams(user, fields, subject, onlyDirectUserItems, projectIds, trackerIds, cmdb, flags, criteria, 0, null);
		if (parameters != null) {
			result = findList("selectLatestModifiedTrackerItems", parameters, 0, maxRows);
			// The latest-modified query gives the order. The items are then re-selected for this
			// user, kept in that order, and dropped if they can no longer be found.
			if (result != null && result.size() > 0) {
				// re-select the items and skip the ones that cannot be found anymore
				List<TrackerItemDto> items = findById(user, result);
				Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(items);

				ListIterator<TrackerItemDto> it = result.listIterator();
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
		}
		return result;
	}

	/**
	 * Returns the items referenced by the given issue.
	 *
	 * @param user - the performer to return objects for
	 * @param itemId - the id of the issue to return the referenced items for
	 * @param fields - an optional list of tracker field ids to return, if null all predefined fields will be returned
	 * @param types - the tracker category types to load/search
	 * @param flags - the flags of the items to return
	 * @param criteria - the criteria to search for
	 * @param timeFilter - the time filter to use
	 * @return the referenced items
	 */
	@Override
	public List<TrackerItemDto> getReferencedItems(UserDto user, Integer itemId, Collection<?> fields, Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter) {
		// A null itemId is passed on as a null id collection.
		return getReferencedItems(user, itemId != null ? singletonList(itemId) : null, fields, types, flags, criteria, timeFilter);
	}

	/**
	 * Returns the items referenced by the given issue/documents.
	 *
	 * @param user - the performer to return objects for
	 * @param itemIds - the list of issue/document ids to return the referenced items for
	 * @param fields - an optional list of tracker field ids to return, if null all predefined fields will be returned
	 * @param types - the tracker category types to load/search
	 * @param flags - the flags of the items to return
	 * @param criteria - the criteria to search for
	 * @param timeFilter - the time filter to use
	 * @return the referenced items
	 */
	@Override
	public List<TrackerItemDto> getReferencedItems(UserDto user, Collection<?> itemIds, Collection<?> fields, Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter) {
		List<TrackerItemDto> result = emptyList();
		Set<Integer> idSet = PersistenceUtils.grabIdSet(itemIds);
		Set<Integer> fieldIdSet = PersistenceUtils.grabIdSet(fields);
		Set<Integer> typeIdSet = PersistenceUtils.grabIdSet(types);
		if (idSet != null && idSet.size() > 0) {
			// A null field or type set means no restriction. An empty set means nothing can match,
			// so the empty list is returned without a query.
			if (fieldIdSet == null || fieldIdSet.size() > 0) {
				if (typeIdSet == null || typeIdSet.size() > 0) {
					Map<String, Object> params = new HashMap<String, Object>();
					// Up to 999 ids are passed as a set. From 1000 ids on, a prebuilt IN clause on
					// TGT.id is passed instead.
					if (idSet.size() < 1000) {
						params.put("targetIds", idSet);
					} else {
						params.put("taskIdInClause", getInClause("TGT.id", idSet));
					}
					params.put("refFieldIds", fieldIdSet);
					params.put("typeIds", typeIdSet);
					addFilters(params, user, null, flags, timeFilter, criteria);

					// A negative timeFilter selects only reference columns and resolves only the
					// permission references.
					result = findList(timeFilter < 0 ? "findReferencedItemReferenceColumns" : "findReferencedItems", params);

					if (result != null && result.size() > 0) {
						TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), user, true, timeFilter < 0 ? TrackerItemRowHandler.RESOLVE_PERMISSION_REFS : TrackerItemRowHandler.RESOLVE_ALL_REFERENCES) {
							@Override
							public void postProcess(TrackerItemDto item) {
								// do not resolve referrer-to-referenced and vice versa
								List<? extends IdentifiableDto> referers = item.getReferers();
								item.setReferers(null);
								super.postProcess(item);
								item.setReferers(referers);
							}
						};
						// The row handler is closed even if adding the rows fails.
						try {
							result = rowHandler.addItems(result).getRows();
						} finally {
							rowHandler.close();
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public Map<Integer, List<TrackerItemDto>> getReferencedItemsPerReferrer(UserDto user, Collection<?> itemIds, Collection<?> fields, Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter) {
		Map<Integer, List<TrackerItemDto>> result = emptyMap();
		List<TrackerItemDto> referencedItems = getReferencedItems(user, itemIds, fields, types, flags, criteria, timeFilter);

		if (referencedItems != null && referencedItems.size() > 0) {
			result = new TreeMap<Integer, List<TrackerItemDto>>();
			for (TrackerItemDto item : referencedItems) {
				List<? extends IdentifiableDto> referers = item.getReferers();
				if (referers != null && referers.size() > 0) {
					for (IdentifiableDto referer : referers) {
						if (referer != null && referer.getId() != null) {
							List<TrackerItemDto> referencedItemsPerReferrer = result.get(referer.getId());
							if (referencedItemsPerReferrer == null) {
								// An item referred by several referrers is added to the list of
								// each of them. The map is ordered by referrer id.
								result.put(referer.getId(), referencedItemsPerReferrer = new ArrayList<TrackerItemDto>());
							}
							referencedItemsPerReferrer.add(item);
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public List<TrackerItemRevisionDto> getReferencedItemRevisions(UserDto user, TrackerItemRevisionDto item, Collection<?> fields, Collection<?> types, TrackerItemFlagsOption flags, int timeFilter) {
		List<TrackerItemRevisionDto> result = emptyList();

		if (item != null && item.getId() != null) {
			result = getReferencedItemRevisions(user, item.getBaseline(), singleton(item.getId()), fields, types, flags, timeFilter);
		}
		return result;
	}

	@Override
	public List<TrackerItemRevisionDto> getReferencedItemRevisions(UserDto user, Baseline baseline, Collection<?> itemIds, Collection<?> fields, Collection<?> types, TrackerItemFlagsOption flags, int timeFilter) {
		List<TrackerItemRevisionDto> result = emptyList();

		if (baseline != null) {
			Set<Integer> idSet = PersistenceUtils.grabIdSet(itemIds);
			Set<Integer> fieldIdSet = PersistenceUtils.grabIdSet(fields);
			Set<Integer> typeIdSet = PersistenceUtils.grabIdSet(types);

			if (idSet != null && idSet.size() > 0) {
				if (fieldIdSet == null || fieldIdSet.size() > 0) {
					if (typeIdSet == null || typeIdSet.size() > 0) {
						Map<String, Object> params = new HashMap<String, Object>(4);
						params.put("tagId", baseline.getId());
						params.put("referrerIds", idSet);
						// Without explicit fields, only reference fields are searched and children
						// are checked. With explicit fields, children are checked only if the
						// parent field is among them.
						if (fieldIdSet != null) {
							params.put("fieldIds", fieldIdSet);
							if (fieldIdSet.contains(TrackerItemFieldHandler.PARENT_LABEL_ID))
								params.put("checkChild", Boolean.TRUE);
						} else {
							params.put("onlyRefFields", Boolean.TRUE);
							params.put("checkChild", Boolean.TRUE);
						}

						List<IdentifiableFieldValueDto> references = findList("findBaselineReferences", params);

						if (references != null && references.size() > 0) {
							// Keyed by referenced item id, so the resulting revisions are ordered
							// by ascending id. Each entry lists the referrer id and the field of
							// the reference.
							Map<Integer, List<IdentifiableFieldValueDto>> taskReferrers = new TreeMap<Integer, List<IdentifiableFieldValueDto>>();
							for (IdentifiableFieldValueDto reference : references) {
								List<IdentifiableFieldValueDto> referrers = taskReferrers.get(reference.getId());
								if (referrers == null) {
									taskReferrers.put(reference.getId(), referrers = new ArrayList<>());
								}
								referrers.add(new IdentifiableFieldValueDto(reference.getIntValue(), reference.getFieldId(), null, null));
							}


							result = new ArrayList<TrackerItemRevisionDto>(taskReferrers.size());
							// Revisions for all referenced ids are requested in one call before
							// the per-id lookups below. The return value of that call is not used.
							baseline.getItemRevisions(PersistenceUtils.grabIds(taskReferrers.keySet()));
							for (Integer taskId : taskReferrers.keySet()) {
								result.add(new TrackerItemRevisionDto(taskId, baseline.getItemRevision(taskId), baseline));
							}


							if ((result = findRevisions(user, result)) != null && result.size() > 0) {
								// The time filter is only applied for positive values, and it is
								// evaluated as of the baseline's creation time.
								TrackerItemDeadlines deadlines = timeFilter > 0 ? new TrackerItemDeadlines(user, baseline.getCreatedAt()) : null;
								Iterator<TrackerItemRevisionDto> it = result.iterator();
								while (it.hasNext()) {
									TrackerItemRevisionDto rev = it.next();
									TrackerItemDto item;
									// A revision is dropped if it has no item, tracker or tracker
									// type, or if the flag option rejects it. Without a type set,
									// items of repository-type trackers are dropped; with one,
									// only the listed tracker types are kept. When deadlines
									// apply, items that fail the time filter are dropped too.
									if (rev == null || (item = rev.getDto()) == null || item.getTracker() == null || item.getTracker().getType() == null || (flags != null && !flags.apply(item)) || (typeIdSet == null ? TrackerTypeDto.isRepositoryType(item.getTracker().getType()) : !typeIdSet.contains(item.getTracker().getType().getId())) || (deadlines != null && !deadlines.check(item, timeFilter))) {
										it.remove();
										continue;
									}
									// A read-only item is replaced by a plain TrackerItemDto copy,
									// stored back into the revision, before setReferers is called
									// on it.
									if (item instanceof ReadOnlyTrackerItemDto) {
										item = new TrackerItemDto(item);
										rev.setDto(item);
									}
									item.setReferers(taskReferrers.get(item.getId()));
								}
							}
						}
					}
				}
			}
		} else {
			// Without a baseline, the current items are used. Only the excludes of the flag option
			// are passed on, and each item is wrapped with neither revision nor baseline.
			List<TrackerItemDto> found = getReferencedItems(user, itemIds, fields, types, flags != null ? flags.getExcludes() : null, null, timeFilter);
			if (found != null && found.size() > 0) {
				result = new ArrayList<TrackerItemRevisionDto>(found.size());
				for (TrackerItemDto item : found) {
					result.add(new TrackerItemRevisionDto(item, null, null));
				}
			}
		}
		return result;
	}

	@Override
	public Map<Integer, List<TrackerItemRevisionDto>> getReferencedItemRevisionsPerReferrer(UserDto user, Baseline baseline, Collection<?> itemIds, Collection<?> fields, Collection<?> types, TrackerItemFlagsOption flags, int timeFilter) {
		Map<Integer, List<TrackerItemRevisionDto>> result = emptyMap();
		List<TrackerItemRevisionDto> referencedItemRevisions = getReferencedItemRevisions(user, baseline, itemIds, fields, types, flags, timeFilter);

		if (referencedItemRevisions != null && referencedItemRevisions.size() > 0) {
			result = new TreeMap<Integer, List<TrackerItemRevisionDto>>();
			for (TrackerItemRevisionDto itemRevision : referencedItemRevisions) {
				List<? extends IdentifiableDto> referers = itemRevision.getDto().getReferers();
				if (referers != null && referers.size() > 0) {
					for (IdentifiableDto referer : referers) {
						if (referer != null && referer.getId() != null) {
							List<TrackerItemRevisionDto> referencedItemsPerReferrer = result.get(referer.getId());
							if (referencedItemsPerReferrer == null) {
								// A revision referred by several referrers is added to the list of
								// each of them. The map is ordered by referrer id.
								result.put(referer.getId(), referencedItemsPerReferrer = new ArrayList<TrackerItemRevisionDto>());
							}
							referencedItemsPerReferrer.add(itemRevision);
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public PaginatedDtoList<TrackerItemDto> getReferringIssuesPage(UserDto user, TrackerItemDto target, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter, boolean allColumns, PaginatedDtoList<?> page) {
		return getReferringIssuesPage(user, target, refFieldsInTrackers, types, flags, criteria, timeFilter, allColumns, page, null, null);
	}

	@Override
	public PaginatedDtoList<TrackerItemDto> getReferringIssuesPage(final UserDto user, TrackerItemDto target, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter, boolean allColumns, PaginatedDtoList<?> page, List<Integer> excludeFields, List<Integer> refFields) {
		Set<Integer> typeIdSet = PersistenceUtils.grabIdSet(types);
		// Without a page, the result defaults to page 1 with 25 rows. Otherwise it takes over the
		// caller's page, sort criterion and direction.
		PaginatedDtoList<TrackerItemDto> result = new PaginatedDtoList<>(page != null ? page.getPageNumber() : 1, page != null ? page.getObjectsPerPage() : 25, Collections.emptyList(), 0);
		if (page != null) {
			result.setSortCriterion(page.getSortCriterion());
			result.setSortDirection(page.getSortDirection());
		}

		if (target != null && target.getId() != null && target.getTracker() != null && target.getTracker().getId() != null) {
			// An empty field map or empty type set yields the empty page without querying.
			if (refFieldsInTrackers == null || refFieldsInTrackers.size() > 0) {
				if (typeIdSet == null || typeIdSet.size() > 0) {
					Map<String, Object> params = new HashMap<String, Object>(8);
					Set<Integer> possbileTrackerIds;
					// Without a field map, the candidate trackers are those the target is referred
					// from. Otherwise they are taken from the field map for the target's tracker.
					if (refFieldsInTrackers == null) {
						possbileTrackerIds = PersistenceUtils.grabIdSet(trackerDao.findReferredTrackersByItemIds(user, null, singletonList(target.getId())));
					} else {
						possbileTrackerIds = getReferencingTrackerIds(target.getTracker().getId(), refFieldsInTrackers);
					}
					// View restrictions apply only to a user with an id. An empty list means no
					// candidate tracker is visible, so the empty page is returned.
					List<Integer> trackerIds = user != null && user.getId() != null ? addUserViewRestrictions(user, possbileTrackerIds, params) : null;
					if (trackerIds == null || !trackerIds.isEmpty()) {
						params.put("targetId", target.getId());
						params.put("typeIdInClause", getInClause("TRACKER.desc_id", typeIdSet));
						if (refFieldsInTrackers != null) {
							params.put("refFieldIds", refFieldsInTrackers.keySet());
							// The field map is passed to the query only if at least one entry has
							// a key and a non-empty field list.
							for (Map.Entry<Integer, List<Integer>> refField : refFieldsInTrackers.entrySet()) {
								if (refField.getKey() != null && refField.getValue() != null && refField.getValue().size() > 0) {
									params.put("refFieldsInTrackers", refFieldsInTrackers);
									break;
								}
							}
						}
						if (excludeFields != null) {
							params.put("excludeFields", excludeFields);
						}
						addFilters(params, user, trackerIds, flags, timeFilter, criteria);

						// The count runs first, and the page is queried only when it is positive.
						// The full list size is set to the count even if the fetch returns no
						// rows.
						Integer total = (Integer) findObject("countReferringIssues", params);
						if (total != null && total.intValue() > 0) {
							// An orderBy already placed in params by the filters takes precedence
							// over the page's sort.
							if (!params.containsKey("orderBy")) {
								String orderBy = getOrderBy(page);
								if (orderBy == null) {
									// default ordering is by ID descending
									orderBy = TrackerItemRestrictions.getSqlOrderByName(0) + " DESC";
									result.setSortCriterion("id");
									result.setSortDirection(SortOrderEnum.DESCENDING);
								}
								params.put("orderBy", orderBy);
							}

							// The page number is 1-based, so it is decreased by one for the query.
							List<TrackerItemDto> found = findList(allColumns ? "findReferringIssues" : "findReferringIssuesReferenceColumns", params, result.getPageNumber() - 1, result.getObjectsPerPage());
							// Only the entry for this target is taken from the per-target map.
							if ((found = fetchReferringIssues(user, singletonList(target.getId()), found, allColumns, refFields).get(target.getId())) != null && found.size() > 0) {
								result.setList(found);
							}
							result.setFullListSize(total);
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public List<TrackerItemDto> getReferringIssues(UserDto user, Integer targetId, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter) {
		List<TrackerItemDto> result = null;
		if (targetId != null) {
			result = getReferringIssues(user, singletonList(targetId), refFieldsInTrackers, types, flags, criteria, timeFilter).get(targetId);
		}
		// Never returns null; a missing or null target gives an empty list.
		return result != null ? result : emptyList();
	}

	@Override
	public Map<Integer, List<TrackerItemDto>> getReferringIssues(UserDto user, Collection<?> ids, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter) {
		return getReferringIssues(user, ids, null, refFieldsInTrackers, types, flags, criteria, timeFilter);
	}

	@Override
	public Map<Integer, List<TrackerItemDto>> getReferringIssues(UserDto user, Collection<?> ids, Integer targetTrackerId, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter) {
		return getReferringIssues(user, ids, targetTrackerId, refFieldsInTrackers, types, flags, criteria, timeFilter, null);
	}

	@Override
	public Map<Integer, List<TrackerItemDto>> getReferringIssues(UserDto user, Collection<?> ids, Integer targetTrackerId, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter, Boolean allColumns) {
		return getReferringIssues(user, ids, targetTrackerId, refFieldsInTrackers, types, flags, criteria, timeFilter, allColumns, true);
	}

	@Override
	public Map<Integer, List<TrackerItemDto>> getReferringIssues(UserDto user, Collection<?> ids, Integer targetTrackerId, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter, Boolean allColumns, boolean fetch) {
		List<Integer> targetIdList = PersistenceUtils.grabIds(ids);
		List<Integer> typeIdList = PersistenceUtils.grabIds(types);

		Map<Integer, List<TrackerItemDto>> result = emptyMap();
		if (targetIdList != null && targetIdList.size() > 0) {
			if (refFieldsInTrackers == null || refFieldsInTrackers.size() > 0) {
				if (typeIdList == null || typeIdList.size() > 0) {
					Map<String, Object> params = new HashMap<>();
					addFilters(params, user, null, flags, timeFilter, criteria);

					List<TrackerItemDto> referringIssues = null;
					if (targetIdList == null || targetIdList.isEmpty()) {
						referringIssues = findReferringItems(targetTrackerId, refFieldsInTrackers, timeFilter, allColumns, targetIdList, typeIdList, params);
					} else {
						// Targets are queried in chunks of 250 ids. For example, 600 targets run
						// three queries of 250, 250 and 100 ids. The same params map, with the
						// filters already added, is reused for every chunk.
						List<List<Integer>> partitions = Lists.partition(targetIdList, 250);
						referringIssues = new ArrayList<>();
						Map<Integer, TrackerItemDto> referringItemLookupMap = new HashMap<>();
						for (List<Integer> partition : partitions) {
							List<TrackerItemDto> found = findReferringItems(targetTrackerId, refFieldsInTrackers, timeFilter, allColumns, partition, typeIdList, params);
							if (found != null) {
								for (TrackerItemDto currentFound : found) {
									TrackerItemDto currentReferringItem = referringItemLookupMap.get(currentFound.getId());
									// An item that refers to targets in more than one chunk comes
									// back once per chunk. Its referers are merged into the first
									// copy, so each referring item appears only once, carrying all
									// of its referers.
									if (currentReferringItem != null) {
										List<IdentifiableDto> referrersList = new ArrayList<>();
										if (currentReferringItem.getReferers() != null) {
											referrersList.addAll(currentReferringItem.getReferers());
										}
										if (currentFound.getReferers() != null) {
											referrersList.addAll(currentFound.getReferers());
										}
										currentReferringItem.setReferers(referrersList);
									} else {
										referringItemLookupMap.put(currentFound.getId(), currentFound);
										referringIssues.add(currentFound);
									}
								}
							}
						}
					}

					if (fetch) {
						// A null allColumns counts as true, but a negative timeFilter always
						// limits the fetch to reference columns.
						result = fetchReferringIssues(user, targetIdList, referringIssues, !Boolean.FALSE.equals(allColumns) && timeFilter >= 0, null);
					} else {
						result = new HashMap<Integer, List<TrackerItemDto>>();
						// Without fetching, the whole unsplit list is returned under the single
						// key Integer.MAX_VALUE instead of being grouped per target id.
						result.put(Integer.MAX_VALUE, referringIssues);
					}
				}
			}
		}
		return result;
	}
}
