package com.oblavel.codebeamer.persistence.dao.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEventDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEventListDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheKey;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;

public class TrackerItemDaoImpl extends AbstractVersionedReferableDaoImpl<TrackerItemDto, TrackerItemRevisionDto>
		implements TrackerItemDao {
	private static final Logger logger = Logger.getLogger(TrackerItemDaoImpl.class);

	/**
	 * Used as the user part of the cache key when there is no user, so all user-less calls of the
	 * same query share one entry.
	 */
	private static final Integer cacheNull = 0;

	private int maxCachedQueryRows;
	private ArtifactDao artifactDao;
	private TrackerDao trackerDao;
	private TrackerFieldDao trackerFieldDao;
	private TrackerLayoutDao trackerLayoutDao;

	/**
	 * Builds one referer per field ID, each pointing at targetId. When any input is null or empty,
	 * the item is returned unchanged.
	 */
	private TrackerItemDto setReferrers(TrackerItemDto item, Integer targetId, Set<Integer> fieldIds) {
		if (item != null && targetId != null && fieldIds != null && fieldIds.size() > 0) {
			List<IdentifiableFieldValueDto> referers = new ArrayList<IdentifiableFieldValueDto>(fieldIds.size());
			for (Integer fieldId : fieldIds) {
				referers.add(new IdentifiableFieldValueDto(targetId, fieldId, null, null));
			}
			item.setReferers(referers);
		}
		return item;
	}

	/**
	 * The item's referers are always replaced, with an empty list when no field IDs are given. IDs
	 * missing from the tracker's basic layout are dropped. Returns whether any field remains.
	 */
	private boolean checkRefFields(TrackerItemFieldHandler resolver, TrackerItemDto item, Set<Integer> fieldIds) {
		List<TrackerLayoutLabelDto> refFields = Collections.emptyList();

		if (fieldIds != null && fieldIds.size() > 0) {
			TrackerLayoutDto layout = resolver.getBasicLayout(item.getTracker().getId());
			refFields = new ArrayList<TrackerLayoutLabelDto>(fieldIds.size());
			for (Integer fieldId : fieldIds) {
				TrackerLayoutLabelDto refField = layout.getField(fieldId);
				if (refField != null) {
					refFields.add(refField);
				}
			}
		}

		item.setReferers(refFields);
		return refFields.size() > 0;
	}

	public Set<Integer> getReferencingTrackerIds(Integer trackerId, Map<Integer, List<Integer>> refFieldsInTrackers) {
		Set<Integer> result = Collections.emptySet();

		// A null map means any referencing field counts. An empty map requests nothing and yields
		// an empty set.
		if (trackerId != null && (refFieldsInTrackers == null || refFieldsInTrackers.size() > 0)) {
			Map<String, Map<Integer, List<Integer>>> referencingFields =
					trackerLayoutDao.findReferencingFields(trackerId);

			if (referencingFields != null && referencingFields.size() > 0) {
				// some refs found, fill result
				result = new TreeSet<Integer>();

				for (Map<Integer, List<Integer>> trackersPerField : referencingFields.values()) {
					if (trackersPerField != null && trackersPerField.size() > 0) {
						// check each referring field against the requested ones
						for (Map.Entry<Integer, List<Integer>> referenceField : trackersPerField.entrySet()) {
							if (refFieldsInTrackers == null || refFieldsInTrackers.containsKey(referenceField.getKey())) {
								List<Integer> trackerIds = referenceField.getValue();

								if (trackerIds != null && trackerIds.size() > 0) {
									List<Integer> requested =
											refFieldsInTrackers != null ? refFieldsInTrackers.get(referenceField.getKey()) : null;

									// A requested field mapped to null takes all its trackers, and
									// an empty list takes none. Otherwise only the listed trackers
									// are kept. The TreeSet keeps the result sorted ascending.
									if (requested == null) {
										result.addAll(trackerIds);
									} else if (requested.size() > 0) {
										Set<Integer> intersect = new HashSet<Integer>(trackerIds);
										intersect.retainAll(requested);
										result.addAll(intersect);
									}
								}
							}
						}
					}
				}
			}
		}

		return result;
	}

	@Override
	public Map<String, Integer> getItemIdLookupMap(Integer trackerId, Integer fieldId) {
		Map<String, Integer> result = Collections.emptyMap();

		// Only user-defined fields are looked up. Other fields get an empty map.
		if (trackerId != null && fieldId != null && TrackerLayoutLabelDto.isUserDefined(fieldId)) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", trackerId);
			params.put("fieldId", fieldId);
			List<NamedDto> found = findList("findTrackerItemCustomFieldValues", params);
			if (found != null && found.size() > 0) {
				result = new HashMap<String, Integer>(found.size());
				for (NamedDto value : found) {
					if (value != null && value.getName() != null) {
						// Values without a name are skipped. For duplicate names, the later row's
						// ID wins.
						result.put(value.getName(), value.getId());
					}
				}
			}
		}

		return result;
	}

	@Override
	public List<TrackerItemRevisionDto> findTrackerItemBaselines(UserDto user, TrackerItemDto item) {
		return findTrackerItemBaselines(user, item, true);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public List<TrackerItemRevisionDto> findTrackerItemBaselines(UserDto user, TrackerItemDto item, boolean showScope) {
		List<TrackerItemRevisionDto> result = Collections.emptyList();

		if (item != null && item.getId() != null) {
			// find baselines this item was tagged into
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("taskId", item.getId());
            setMasterTrackerIdByTracker(param, item.getTracker().getId());
			List<VersionReferenceDto> found = findList("findTaskBaselines", param);

			if (found != null && found.size() > 0) {
				Map<Integer, ArtifactDto> baselines = PersistenceUtils.createLookupMap((List) artifactDao.findById(user, found));

				if (baselines != null && baselines.size() > 0) {
					result = new ArrayList<TrackerItemRevisionDto>(baselines.size());
					ArtifactDto baseline;
					boolean projectEquals;
					TrackerItemDto dto;

					// The order follows the rows of the baseline query. Baselines missing from the
					// loaded lookup, or in another project, are dropped, and an item without a
					// project gets no results.
					for (VersionReferenceDto check : found) {
						// tag is fetched from the lookup of the loaded baselines
						baseline = baselines.get(check.getId());
						projectEquals = item.getProject() != null
								&& item.getProject().equals(baseline == null ? null : baseline.getProject());

						// skip baselines not in the item's project
						if (baseline != null && projectEquals) {
							// Works on a clone so the given item keeps its own fields.
							dto = item.clone();
							dto.setVersion(check.getVersion());
							dto.setName(showScope ? artifactDao.getPath(baseline) : baseline.getName());
							dto.setSubmitter(baseline.getOwner());
							dto.setSubmittedAt(baseline.getCreatedAt());
							dto.setDescription(baseline.getDescription());
							dto.setDescriptionFormat(baseline.getDescriptionFormat());
							// reuse custom field for artifact
							dto.setCustomField(25, baseline.getComment());
							dto.setCustomField(26, baseline.getName());
							dto.setOrdinal(-12);
							dto.setChildren(null);

							result.add(new TrackerItemRevisionDto(dto, baseline.getId(), null));
						}
					}
				}
			}
		}

		return result;
	}

    @Override
    public List<TrackerItemDto> findItemsInBaselineByTracker(Integer baselineId, Integer trackerId, int page, int pageSize) {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("tagId", baselineId);
        params.put("trackerId", trackerId);

        setMasterTrackerIdByTracker(params, trackerId);

        List<VersionReferenceDto> found = findList("findBaselineTrackerTasks", params, page, pageSize);
        List<TrackerItemRevisionDto> revisions = findRevisions(null, found);
        // Lists.transform returns a lazy view, so every access runs apply again on the revisions
        // list. A null element fails there with a NullPointerException.
        return Lists.transform(revisions, new Function<TrackerItemRevisionDto, TrackerItemDto>() {
            @Nullable
            @Override
            public TrackerItemDto apply(@Nullable TrackerItemRevisionDto trackerItemRevisionDto) {
                return trackerItemRevisionDto.getDto();
            }
        });
    }


    /**
     * Returns items in the same tracker as the given item found in a certain baseline
     *
     * @param baselineId baseline identifier
     * @param itemId item identifier
     * @return found items
     */
    @Override
    public List<VersionReferenceDto> findItemsInBaselineInSameTracker(Integer baselineId, Integer itemId) {
        List<VersionReferenceDto> found = Collections.emptyList();
        List<VersionReferenceDto> itemInBaseline = findItemsInBaseline(baselineId, Collections.singletonList(itemId));

        // Continues only when exactly one row is found. None or several rows yield an empty list.
        if (itemInBaseline != null && itemInBaseline.size() == 1) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("tagId", baselineId);
            VersionReferenceDto currentResult = itemInBaseline.get(0);
            params.put("trackerId", currentResult.getTypeId());
            setMasterTrackerIdByTracker(params, currentResult.getTypeId());

            found = findList("findItemsInBaselineInSameTracker", params);
        }

        return found;
    }

    /**
     * Returns items of the given tracker found in a certain baseline
     *
     * @param baselineId baseline identifier
     * @param trackerId tracker identifier
     * @return found items
     */
    @Override
    public List<VersionReferenceDto> findItemsInBaselineInTracker(Integer baselineId, Integer trackerId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("tagId", baselineId);
        params.put("trackerId", trackerId);
        setMasterTrackerIdByTracker(params, trackerId);
        List<VersionReferenceDto> found = findList("findItemsInBaselineInTracker", params);

        return found;
    }

    private void setMasterTrackerIdByTracker(Map<String, Object> params, Integer trackerId) {
        EntityCache cache = EntityCache.getInstance(null);
        // Lets the lookup find deleted trackers as well. The previous options returned here are
        // put back in the finally block, even if the lookup throws.
        EnumSet<EntityCache.Option> options = cache.setOptions(EntityCache.TRACKER_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
        TrackerDto tracker = null;
        try {
            tracker = trackerDao.findById(null, trackerId);
        } finally {
            cache.setOptions(EntityCache.TRACKER_TYPE, options);
        }

        if (tracker != null && tracker.isBranch()) {
            BranchDto branch = (BranchDto) tracker;
            // A branch is queried under the tracker it was branched from. A branch without that
            // ID, a non-branch tracker or an unknown tracker uses trackerId itself.
            params.put("masterTrackerId", branch.getTrackerIdOfBranch() != null ? branch.getTrackerIdOfBranch() : trackerId);
        } else {
            params.put("masterTrackerId", trackerId);
        }
    }

	/**
	 * Returns items that were tagged from a certain baseline.
	 *
     * @param baselineId baseline identifier
	 * @param itemIds item ID list to check
	 * @return unsorted list of item identifiers in the given baseline
	 */
	@Override
	public List<VersionReferenceDto> findItemsInBaseline(Integer baselineId, Collection<Integer> itemIds) {
		// Nulls are removed from the caller's collection in place, so a collection that may hold
		// nulls must be modifiable.
		if (itemIds != null && !itemIds.isEmpty()) {
			// remove nulls from item IDs
			for (Iterator<Integer> it = itemIds.iterator(); it.hasNext(); ) {
				if (it.next() == null) {
					it.remove();
				}
			}

			List<VersionReferenceDto> result = new ArrayList<>(itemIds.size());
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("tagId", baselineId);

			// SQL IN restrict, split into several clauses
			for (String clause : getInClauses("r.task_id", itemIds)) {
				params.put("itemInClause", clause);
				List<VersionReferenceDto> found = findList("findItemsInBaseline", params);
				if (found != null) {
					result.addAll(found);
				}
			}

			return result;
		} else {
			return new ArrayList<VersionReferenceDto>();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ArtifactDto> findBaselinesContainingItemRevision(UserDto user,
			VersionReferenceDto<? extends TrackerItemDto> revision) {
		List<ArtifactDto> result = Collections.emptyList();

		if (revision != null && revision.getId() != null && revision.getVersion() != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("taskId", revision.getId());
			params.put("revision", revision.getVersion());

			result = (List<ArtifactDto>) ArtifactDaoImpl.sortDescendingByDate(
					artifactDao.findById(user, findList("findTaskRevisionTags", params)));
		}

		return result;
	}

	/**
	 * Returns only those items which are (possibly unsorted) visible by the given user and filtering parameters.
 	 *
 	 * @param user to check permissions for
 	 * @param projectIds to limit search
 	 * @param itemIds to check permissions for
 	 * @return item ID collection
 	 */
	public Collection<Integer> checkAccessPermissions(UserDto user, Collection<Integer> itemIds,
			Collection<Integer> projectIds, Collection<Integer> trackerIds) {
		// With no user or no IDs, the input is returned unchecked.
		Collection<Integer> result = itemIds;

		if (user != null && itemIds != null && itemIds.size() > 0) {
			result = Collections.emptySet();

			// Up to 50 IDs are checked by loading them for the user. Larger sets use one ID query
			// that needs projectIds, and they return an empty set without them.
			if (itemIds.size() <= 50) {
				// few items: check permissions by loading them
				result = PersistenceUtils.grabIdSet(findById(user, itemIds));

			} else {
				// many items: restrict the query to the given project(s) and itemIds
				if (projectIds != null && projectIds.size() > 0) {
					HashMap<String, Object> parameters = new HashMap<String, Object>(8);

					// filter on selected projects
					if (trackerIds == null || trackerIds.isEmpty()) {
						trackerIds = getSqlSession().selectList("findTrackerIdsByProjIdInClause", getInClause("proj_id", projectIds));
					}

					// check user view permission
					if ((trackerIds = addUserViewRestrictions(user, trackerIds, parameters)) != null && trackerIds.size() > 0) {
						addFilters(parameters, user, new ArrayList<Integer>(trackerIds), null, 0, null);

						addExclude(parameters, user);

						// filter on item IDs
						parameters.put("taskIdInClause", getInClause("TASK.id", itemIds));

						result = findList("findTrackerItemIds", parameters);
					}
				}
			}
		}

		return result;
	}


	@Override
	protected Logger getLogger() {
		return logger;
	}


	@Override
	public List<TrackerItemHistoryEventListDto> getItemHistoryEventsList(Collection<?> trackerItems) {
		List<Integer> trackerItemsIDs = PersistenceUtils.grabIds(trackerItems);

		if (trackerItemsIDs != null && ! trackerItemsIDs.isEmpty()) {
			HashMap<String, Object> parameters = new HashMap<String, Object>(2);

			parameters.put("taskIdInClause", getInClause("", trackerItemsIDs));

			return super.findList("getItemHistoryEventList", parameters);
		}

		return Collections.emptyList();
	}


	@Override
	public List<TrackerItemHistoryEventDto> getRecentItemHistoryEventsList(Collection<?> trackerItems) {
		List<TrackerItemHistoryEventDto> result = Collections.emptyList();
		List<TrackerItemHistoryEventListDto> fullList = getItemHistoryEventsList(trackerItems);

		if (!fullList.isEmpty()) {
			// grab only the lastest events
			result = new ArrayList<TrackerItemHistoryEventDto>(fullList.size());

			for (TrackerItemHistoryEventListDto item : fullList) {
				// the first event of each list is taken as the latest
				result.add(item.getEventList().get(0));
			}

			// sort by date, newest first
			Collections.sort(result, new Comparator<TrackerItemHistoryEventDto>() {
				@Override
				public int compare(TrackerItemHistoryEventDto obj1, TrackerItemHistoryEventDto obj2) {

					Date date1 = obj1.getSubmittedAt();
					Date date2 = obj2.getSubmittedAt();

					// Sorts newest first. Every event needs a submission date, as a null date
					// throws here.
					return date2.compareTo(date1);
				}});
		}

		return result;
	}

    /**
     * Return all task identifiers in the given project
     *
     * @param project to search in
     * @return list of task identifiers
     */
    @Override
    public List<Integer> getAllTaskIdsInProject(ProjectDto project) {
        List<Integer> found = Collections.emptyList();

        if (project != null && project.getId() != null) {
            found = findListById("findAllTaskIdsInProject", project.getId());
        }

        return found;
    }

	@SuppressWarnings("unchecked")
	@Override
	public List<Integer> verifyTaskId(Collection<Integer> taskIds) {
		List<Integer> result = findListByIds("verifyTaskId", taskIds);

		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<Integer> getItemsHavingCommits(Collection<Integer> itemIds) {
		Set<Integer> result = Collections.emptySet();

		if (itemIds != null && itemIds.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(2);

			// Up to 500 IDs go in as a list parameter. Beyond that they are sent as one IN clause
			// string.
			if (itemIds.size() <= 500) {
				params.put("taskIds", itemIds);
			} else {
				// single IN clause string
				params.put("taskIdInClause", getInClause("task_id", itemIds));
			}

			List<Integer> found = (List<Integer>) findList("findTasksHavingCommits", params);

			if (found != null && found.size() > 0) {
				result = new HashSet<Integer>(found);
			}
		}

		return result;
	}

	@Override
	public List<List<Integer>> findTrackerParentTaskHierarchy(Integer trackerId) {
		List<List<Integer>> result = Collections.emptyList();

		if (trackerId != null) {
			List<IdentifiableFieldValueDto> tasks = findListById("findParentTaskHierarchy", trackerId);

			if (tasks != null && ! tasks.isEmpty()) {
				List<Integer> children = null;

				result = new ArrayList<List<Integer>>();
				List<Integer> parents = null;

				// Each pass collects one level: first the rows with no parent, then the rows whose
				// parent is in the previous level. For example, rows (1,null), (2,1), (3,2),
				// (4,null) give [[1, 4], [2], [3]]. The loop ends only when every row is placed,
				// so each parent chain must lead to a row without a parent.
				while (! tasks.isEmpty()) {
					result.add(children = new ArrayList<Integer>(tasks.size()));

					for (Iterator<IdentifiableFieldValueDto> it = tasks.iterator(); it.hasNext(); ) {
						IdentifiableFieldValueDto task = it.next();

						// either we are on top level, or the parent list contains the task's parent ID
						if ((parents == null && task.getFieldId() == null) ||
								(parents != null && parents.contains(task.getFieldId()))) {

							children.add(task.getId());
							it.remove();
						}
					}

					parents = children;
				}
			}
		}

		return result;
	}


	/**
	 * Maximum number of rows to keep in cache with a findTrackerItemDtos() call.
	 * @param maxCachedQueryRows larger results are not cached.
	 */
	public void setMaxCachedQueryRows(int maxCachedQueryRows) {
		this.maxCachedQueryRows = maxCachedQueryRows;
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setTrackerFieldDao(TrackerFieldDao trackerFieldDao) {
		this.trackerFieldDao = trackerFieldDao;
	}

	public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	protected List<TrackerItemDto> findTrackerItemDtos(UserDto user, String query, Map<String, Object> parameters,
			boolean resolveParent, List<Integer> resolveRefs, boolean cached) {
		List<TrackerItemDto> result = Collections.emptyList();
		TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), user, resolveParent, resolveRefs);
		Cache cache;

		try {
			if ((cache = cached ? getCache() : null) != null) {
				final CacheKey cacheKey = new CacheKey();

				// Every input that changes the rows goes into the key. A new parameter or handler
				// option that affects the result must be added here too, or different queries will
				// share one entry.
				cacheKey.update(query);
				cacheKey.update(parameters != null ? parameters : Collections.EMPTY_MAP);
				cacheKey.update(rowHandler.getMaxRows());
				cacheKey.update(rowHandler.getUser() != null ? rowHandler.getUser().getId() : cacheNull);
				cacheKey.update(rowHandler.isResolvingParent());
				cacheKey.update(rowHandler.isResolvingChildren());
				if (rowHandler.getResolveChoices() != null) {
					cacheKey.update(rowHandler.getResolveChoices());
				}

				if ((result = (List<TrackerItemDto>) cache.getObject(cacheKey)) == null) {
					findWithRowHandler(query, parameters, rowHandler);
					result = rowHandler.getRows();

					// maxCachedQueryRows stays 0 unless the setter is called, and then only empty
					// results get cached. The list stored in the cache is the same list returned
					// here, so callers must not modify it.
					if (result.size() <= maxCachedQueryRows) {
						// cache it
						cache.putObject(cacheKey, result);
					}
				}

			} else {
				// process directly
				findWithRowHandler(query, parameters, rowHandler);
				result = rowHandler.getRows();
			}

		} finally {
			// Runs even when the query throws, so the handler is always closed.
			rowHandler.close();
		}

		return result;
	}

	protected void findWithRowHandler(String sqlId, Map<String, Object> parameters, TrackerItemRowHandler rowHandler) {
		List<TrackerItemDto> found = findList(sqlId, parameters);

		rowHandler.addItems(found);
	}

	@SuppressWarnings("unchecked")
	protected PaginatedDtoList<TrackerItemDto> findTrackerItemPage(UserDto user, String count, String query,
			Map<String, Object> parameters, boolean resolveParent, List<Integer> resolveRefs,
			PaginatedDtoList<?> page) {
		List<TrackerItemDto> items = Collections.emptyList();
		// The count runs first, and items are fetched only when it is positive. A null count is
		// reported as a total of 0.
		Integer total = (Integer) findObject(count, parameters);

		if (total != null && total.intValue() > 0) {
			String orderBy = getOrderBy(page);

			// order by id by default
			if (orderBy == null) {
				// The default sort is also written back to page, so the returned list reports id
				// descending.
				orderBy = TrackerItemRestrictions.getSqlOrderByName(0) + " DESC";

				page.setSortCriterion("id");
				page.setSortDirection(SortOrderEnum.DESCENDING);
			}

			// add items
			parameters.put("orderBy", orderBy);
			// Page numbers are 1-based here and are passed on 0-based.
			if ((items =  findList(query, parameters, page.getPageNumber() - 1,
					page.getObjectsPerPage())) != null && ! items.isEmpty()) {
				TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), user, resolveParent, resolveRefs);
				try {
					items = rowHandler.addItems(items).getRows();

				} finally {
					rowHandler.close();
				}

				// put fully resolved items into the entity cache
				if ("findTrackerItems".equals(query) &&
						resolveParent && resolveRefs == TrackerItemRowHandler.RESOLVE_ALL_REFERENCES) {
					items = EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_TYPE, items);
				}
			}
		}

		PaginatedDtoList<TrackerItemDto> result = new PaginatedDtoList<TrackerItemDto>(page.getPageNumber(),
				page.getObjectsPerPage(), items, total != null ? total.intValue() : 0);
		result.setSortCriterion(page.getSortCriterion());
		result.setSortDirection(page.getSortDirection());

		return result;
	}

	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<TrackerItemDto> items) {
		// Nothing is prepared unless the cache has a user.
		if (cache != null && cache.getUser() != null && items != null && items.size() > 0) {
			TrackerItemFieldHandler.getInstance(cache).preparePermissionCheck(cache, items);
		}
	}

	@Override
	public TrackerItemDto checkPermissions(EntityCache cache, TrackerItemDto item) {
		if (cache != null && item != null) {
			item = TrackerItemFieldHandler.getInstance(cache).checkPermissions(cache, item);
		}

		// do not return deleted items
		return item != null && (cache == null || cache.getUser() == null || ! item.isDeleted() ||
				cache.hasOption(getEntityTypeId(), EntityCache.Option.IgnoreDeletedFlag)) ? item : null;
	}

	@Override
	public void prepareRevisionCheck(EntityCache cache, Collection<TrackerItemRevisionDto> revisions) {
		// As above, revisions are prepared only when the cache has a user.
		if (cache != null && cache.getUser() != null && revisions != null && revisions.size() > 0) {
			TrackerItemFieldHandler.getInstance(cache).prepareRevisionCheck(cache, revisions);
		}
	}
}
