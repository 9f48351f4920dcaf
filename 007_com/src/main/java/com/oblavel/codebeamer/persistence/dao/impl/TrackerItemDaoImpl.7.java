package com.oblavel.codebeamer.persistence.dao.impl;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableExtendedFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.ObjectUtils;
import org.apache.ibatis.cache.CacheKey;
import org.displaytag.properties.SortOrderEnum;

public class TrackerItemDaoImpl extends AbstractVersionedReferableDaoImpl<TrackerItemDto, TrackerItemRevisionDto> implements TrackerItemDao {

	private ArtifactDao artifactDao;

	public List<IdentifiableExtendedFieldValueDto> findFieldValuesToIndex(final Collection<?> items) {
		// The empty default is immutable, so callers must not add to it.
		List<IdentifiableExtendedFieldValueDto> result = Collections.emptyList();
		Set<Integer> itemIds = PersistenceUtils.grabIdSet(items);
		if (itemIds != null && itemIds.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("taskIds", itemIds);
			params.put("resolveFieldValues", Boolean.TRUE);
			params.put("resolveReferences", Boolean.TRUE);
			// Only references meant for indexing are resolved, without children.
			params.put("onlyRefsToIndex", Boolean.TRUE);
			params.put("resolveChildren", Boolean.FALSE);
			result = findList("findTrackerItemReferences", params);
		}
		return result;
	}


	protected List<TrackerItemDto> findListByIds(UserDto user, Collection<Integer> itemIds) {
		return findListByIds(user, itemIds, false);
	}

	private List<TrackerItemDto> findListByIds(UserDto user, Collection<Integer> itemIds, boolean onlyPermissionRef) {
		List<TrackerItemDto> result = Collections.emptyList();
		if (itemIds != null && itemIds.size() > 0) {
			// Resolve only the permission references or all references
			TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), (UserDto)null, true, 
					onlyPermissionRef ? TrackerItemRowHandler.RESOLVE_PERMISSION_REFS : TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
			try {
				Map<String, Object> parameters = new HashMap<>(4);
				// If there are too many IDs, then split the query into N parts
				if (itemIds.size() > 500) {
					for (String taskIdInClause : getInClauses("TASK.id", itemIds)) {
						parameters.put("taskIdInClause", taskIdInClause);
						findWithRowHandler("findTrackerItems", parameters, rowHandler);
					}
				} else {
					if (itemIds.size() == 1) {
						parameters.put("taskId", itemIds.iterator().next());
					} else {
						parameters.put("taskIds", itemIds);
					}
					findWithRowHandler("findTrackerItems", parameters, rowHandler);
				}

				// Rows from all chunks are collected here; the handler is closed even if a query
				// fails.
				result = rowHandler.getRows();
			} finally {
				rowHandler.close();
			}
		}
		return result;
	}

	protected void restoreBaselineItemReferences(final Baseline baseline, final List<TrackerItemRevisionDto> revisions) {
		if (baseline != null && revisions != null && revisions.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("tagId", baseline.getId());
			params.put("fieldId", TrackerItemFieldHandler.PARENT_LABEL_ID);
			params.put("checkChild", Boolean.TRUE);
			List<IdentifiableFieldValueDto> children = new ArrayList<IdentifiableFieldValueDto>();
			List<String> inClauses = getInClauses("task_id", PersistenceUtils.grabIds(revisions));
			if (inClauses != null) {
				for (String currentInClause : inClauses) {
					params.put("taskIdInClause", currentInClause);
					// Each id chunk is reused for the child column by prefixing the column name,
					// e.g. "task_id IN (1,2)" becomes "item.task_id IN (1,2)"; any other "task_id"
					// text in the clause would be rewritten too.
					params.put("taskChIdInClause", currentInClause.replaceAll("task_id", "item.task_id"));
					List<IdentifiableFieldValueDto> currentChildren = findList("findBaselineReferences", params);
					if (currentChildren != null) {
						children.addAll(currentChildren);
					}
				}
			}
			Collections.sort(children, new Comparator<IdentifiableFieldValueDto>() {
				public int compare(final IdentifiableFieldValueDto o1, final IdentifiableFieldValueDto o2) {
					// Children are ordered by child id, highest first; the sort is stable, so
					// entries with the same child id keep their query order.
					return ObjectUtils.compare(o2.getIntValue(), o1.getIntValue());
				}
			} );
			if (children.size() > 0) {
				// Create a map between two ids (Child : Parent)
				Map<Integer, Integer> parentMap = new HashMap<Integer, Integer>(children.size());
				for (IdentifiableFieldValueDto child : children) {
					// Keyed by child id, so if the same child id occurs more than once, the parent
					// from the entry added last wins.
					parentMap.put(child.getIntValue(), child.getId());
				}
				// Find revisions for children
				params.clear();
				// All child ids collected from every chunk go into a single in-clause here.
				params.put("taskIdInClause", getInClause("TASK.id", parentMap.keySet()));
				List<TrackerItemDto> childItems = findTrackerItemDtos(null, "selectOnlyItemReferenceColumns", params, 
						false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS, false);

				if (childItems != null && childItems.size() > 0) {
					Map<Integer, List<TrackerItemDto>> childMap = new HashMap<Integer, List<TrackerItemDto>>(revisions.size());
					for (TrackerItemDto childItem : childItems) {
						Integer parentId = parentMap.get(childItem.getId());
						if (parentId != null) {
							List<TrackerItemDto> childList = childMap.get(parentId);
							if (childList == null) {
								childMap.put(parentId, childList = new ArrayList<TrackerItemDto>());
							}
							childList.add(childItem);
						}
					}
					for (TrackerItemRevisionDto revision : revisions) {
						if (revision != null && revision.getDto() != null) {
							TrackerItemDto parent = revision.getDto();
							// A revision's id is the parent item id, matching the values stored in
							// parentMap.
							List<TrackerItemDto> childList = childMap.get(revision.getId());
							if (childList != null) {
								for (TrackerItemDto childItem : childList) {
									childItem.setParent(parent);
								}
								// Replaces the parent's children with exactly the children found
								// in this baseline.
								parent.setChildren(childList);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Groups revisions by baseline so that references are restored with one batch per baseline;
	 * revisions without a baseline are skipped. The list and its elements must not be null.
	 */
	protected void restoreBaselineItemReferences(final List<TrackerItemRevisionDto> revisions) {
		Map<Baseline, List<TrackerItemRevisionDto>> baselines = null;
		for (TrackerItemRevisionDto revision : revisions) {
			if (revision.getBaseline() != null) {
				List<TrackerItemRevisionDto> baseline = null;
				if (baselines == null) {
					baselines = new HashMap<Baseline, List<TrackerItemRevisionDto>>(4);
				} else {
					baseline = baselines.get(revision.getBaseline());
				}
				if (baseline == null) {
					baselines.put(revision.getBaseline(), baseline = new ArrayList<TrackerItemRevisionDto>(revisions.size()));
				}
				baseline.add(revision);
			}
		}
		if (baselines != null && baselines.size() > 0) {
			for (Map.Entry<Baseline, List<TrackerItemRevisionDto>> baseline : baselines.entrySet()) {
				restoreBaselineItemReferences(baseline.getKey(), baseline.getValue());
			}
			baselines.clear();
		}
	}

	protected boolean isHeadRevision(TrackerItemRevisionDto ref) {
		// A revision whose baseline has no id also counts as the head revision.
		return super.isHeadRevision(ref) || (ref.getBaseline() != null && ref.getBaseline().getId() == null);
	}

	@Override
	protected TrackerItemDto loadObjectRevision(final UserDto user, final TrackerItemRevisionDto revision) {
		TrackerItemDto item = getFromIbatisCache(getCache(), user, revision.getId());
		if (item == null && (item = findObjectById(user, revision.getId())) != null) {
			putIntoIbatisCache(user, PersistenceUtils.createSingleItemList(item));
		}
		// A null version means the head item, so it is returned as cached without restoring
		// fields.
		if (item != null && revision.getVersion() != null) {
			TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance();
			// restore may return a different instance, so the result is reassigned.
			item = handler.restore(item, revision);

			if (revision.getBaseline() != null) {
				restoreBaselineItemReferences(revision.getBaseline(), Collections.singletonList(revision));
			}
		}
		return item;
	}

	@Override
	protected void loadObjectRevisions(final UserDto user, final List<TrackerItemRevisionDto> revisions) {
		Set<Integer> missing = PersistenceUtils.grabIdSet(revisions);
		List<TrackerItemDto> items = getFromIbatisCache(user, missing);
		// Fetch missing items from the database...
		if (missing.size() > 0) {
			// Ids still left in missing after the cache lookup are loaded from the database and
			// added to the cache.
			List<TrackerItemDto> found = findListByIds(user, missing);
			putIntoIbatisCache(user, found);
			items.addAll(found);
		}
		// Restore all the data field from revisions
		if (items != null && items.size() > 0) {
			TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance();
			handler.restore(items, revisions);

			restoreBaselineItemReferences(revisions);
		}
	}

	void loadObjectRevisions(final UserDto user, final List<TrackerItemRevisionDto> revisions, boolean onlyPermissionRef) {
		Set<Integer> missing = PersistenceUtils.grabIdSet(revisions);
		List<TrackerItemDto> items = getFromIbatisCache(user, missing);
		// Fetch missing items from the database...
		if (missing.size() > 0) {
			List<TrackerItemDto> found = findListByIds(user, missing, onlyPermissionRef);
			// Rows loaded with only permission references are not cached, so later full loads
			// never get partially resolved items; baseline references are not restored in this
			// mode either.
			if (!onlyPermissionRef) {
				putIntoIbatisCache(user, found);
			}
			items.addAll(found);
		}
		// Restore all the data field from revisions
		if (items != null && items.size() > 0) {
			TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance();
			handler.restore(items, revisions);

			if (!onlyPermissionRef) {
				restoreBaselineItemReferences(revisions);
			}
		}
	}

	@Override
	protected CacheKey getCacheKey(UserDto user, TrackerItemRevisionDto revision) {
		// In a baseline, the key uses the baseline id instead of the version, so the same item in
		// two baselines gets two cache entries.
		CacheKey key = getCacheKey(user, revision.getId());
		if (revision.getBaseline() != null) {
			key.update(revision.getBaseline().getId());
		} else {
			key.update(revision.getVersion());
		}
		return key;
	}

	public TrackerItemRevisionDto getRevisionInfo(final Object id) {
		// A revision passed in is used as it is, not looked up again.
		return (id instanceof TrackerItemRevisionDto) ? (TrackerItemRevisionDto)id : super.getRevisionInfo(id);
	}

	@Override
	protected TrackerItemRevisionDto createReference(final Integer itemId, Integer version) {
		Baseline baseline = null;
		// The version may be a baseline id; it is then replaced by the item's revision in that
		// baseline, and the baseline is kept on the reference. If no baseline object is found, the
		// version stays unchanged and the baseline stays null.
		if (artifactDao.isBaseline(version) && (baseline = artifactDao.getBaseline(version)) != null) {
			// The version is actually a baseline - convert to item revision
			version = baseline.getItemRevision(itemId);
		}
		return new TrackerItemRevisionDto(itemId, version, baseline);
	}

	public List<TrackerItemDto> findById(final UserDto user, final Collection<?> items, final boolean allColumns, final boolean resolveParent, final List<Integer> references) {
		return findById(user, items, allColumns, resolveParent, references, true);
	}

	private List<TrackerItemDto> findById(final UserDto user, final Collection<?> items, final boolean allColumns, final boolean resolveParent, final List<Integer> references, boolean useCache) {
		// If allColumns = true, resolveParent = true and references are resolved as well, it is same as findById
		if (allColumns && resolveParent && references == TrackerItemRowHandler.RESOLVE_ALL_REFERENCES) {
			return findById(user, items);
		}
		Set<Integer> itemIds = PersistenceUtils.grabIdSet(items);
		if (itemIds == null || itemIds.isEmpty()) {
			getLogger().warn("No ID is given");
			return Collections.emptyList();
		}
		Map<String, Object> parameters = new HashMap<String, Object>(); 
		if (itemIds.size() == 1) {
			parameters.put("taskId", itemIds.iterator().next());

			return findTrackerItemDtos(user, allColumns ? "findTrackerItems" : "selectOnlyItemReferenceColumns", parameters, resolveParent, references, useCache);
		}

		List<TrackerItemDto> result = new ArrayList<TrackerItemDto>(itemIds.size());

		// Queries at most 500 ids at a time, e.g. 1203 ids give partitions of 500, 500 and 203.
		List<List<Integer>> partitions = Lists.partition(new ArrayList<Integer>(itemIds), 500);
		for (List<Integer> partition : partitions) {
			partition = AbstractDao.extendIntegerList(partition, 500);
			parameters.put("taskIds", partition);

			result.addAll(findTrackerItemDtos(user, allColumns ? "findTrackerItems" : "selectOnlyItemReferenceColumns", parameters, resolveParent, references, useCache));
		}

		return result;
	}

	public List<TrackerItemDto> findSubItems(final UserDto user, final TrackerItemDto parent) {
		// A null parent gives null trackers, and the call returns an empty list.
		return findSubItems(user, parent, parent != null ? Collections.singletonList(parent.getTracker()) : null, null);
	}

	public List<TrackerItemDto> findSubItems(final UserDto user, final TrackerItemDto parent, final Set<TrackerItemDto.Flag> flags) {
		return findSubItems(user, parent, parent != null ? Collections.singletonList(parent.getTracker()) : null, flags);
	}

	public List<TrackerItemDto> findSubItems(final UserDto user, final TrackerItemDto parent, final Collection<?> trackers, final Set<TrackerItemDto.Flag> flags) {
		List<TrackerItemDto> result = Collections.emptyList();
		if (parent != null && parent.getId() != null) {
			HashMap<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("parentId", parent.getId());
			// When no flags are given, items flagged Deleted are excluded.
			parameters.put("flags", TrackerItemFlagHandler.encodeFlags(flags != null ? flags : EnumSet.of(TrackerItemDto.Flag.Deleted)));
			List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
			if (trackerIds != null && trackerIds.size() > 0) {
				parameters.put("trackerIds", trackerIds);
			}
			// Fetch all the references of the sub items...
			result = findTrackerItemDtos(null, "findTrackerItems", parameters, false, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, true);
			if (result != null && !result.isEmpty()) {
				for (TrackerItemDto child : result) {
					child.setParent(parent);
				}
				// Put all children into user's cache (in order to avoid reload)
				result = EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_TYPE, result);
			}
		}
		return result;
	}


	public PaginatedDtoList<TrackerItemDto> getChildrenPage(final UserDto user, final TrackerItemDto parent, final Collection<?> trackers, final Set<TrackerItemDto.Flag> flags, final Date submittedAfter, final PaginatedDtoList<?> page) {
		// Defaults to page 1 with 25 per page. An empty page is returned when the parent, its id
		// or its tracker is missing, or when the user may view none of the trackers.
		PaginatedDtoList<TrackerItemDto> result = new PaginatedDtoList<TrackerItemDto>(
				(page != null) ? page.getPageNumber() : 1,
				(page != null) ? page.getObjectsPerPage() : 25,
				Collections.<TrackerItemDto>emptyList(), 0);
		if (page != null) {
			result.setSortCriterion(page.getSortCriterion());
			result.setSortDirection(page.getSortDirection());
		}
		if (parent  != null && parent.getId() != null && parent.getTracker() != null) {
			Map<String, Object> parameters = new HashMap<String, Object>(8);
			parameters.put("parentId", parent.getId());
			parameters.put("flags", TrackerItemFlagHandler.encodeFlags(flags != null ? flags : EnumSet.of(TrackerItemDto.Flag.Deleted)));
			parameters.put("submittedAfter", submittedAfter);
			// Add an extra filter for the sub trackers of given parent item
			List<Integer> trackerIds = addUserViewRestrictions(user, 
					trackers == null ? Collections.singletonList(parent.getTracker().getId()) : PersistenceUtils.grabIds(trackers), 
					parameters);
			// No viewable trackers leaves the empty page unchanged.
			if (trackerIds != null && trackerIds.size() > 0) {
				addFilters(parameters, user, trackerIds, flags, 0, null);
				addExclude(parameters, user);
				// Get the sub items only...
				result = findTrackerItemPage(user, "countTrackerItems", "findTrackerItems", parameters, 
						true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, result);
			}
		}
		return result;
	}

	public List<TrackerItemRevisionDto> getChildrenRevisions(final UserDto user, final Object parentId) {
		List<TrackerItemRevisionDto> result = Collections.emptyList();
		// parentId may already be a revision, or an id to resolve.
		TrackerItemRevisionDto parent = getRevisionInfo(parentId);
		if (parent != null && parent.getId() != null) {
			if (parent.getBaseline() != null) {
				Map<String, Object> params = new HashMap<String, Object>(8);
				params.put("tagId", parent.getBaseline().getId());
				params.put("taskId", parent.getId());
				params.put("fieldId", TrackerItemFieldHandler.PARENT_LABEL_ID);
				params.put("checkChild", Boolean.TRUE);
				// Children come back highest referrer id first.
				params.put("orderBy", "referrer_id DESC");
				List<IdentifiableFieldValueDto> children = findList("findBaselineReferences", params);
				if (children != null && children.size() > 0) {
					result = new ArrayList<TrackerItemRevisionDto>(children.size());
					// Ensure that revisions of the referenced baseline which contains the found children are loaded
					parent.getBaseline().getItemRevisions(PersistenceUtils.grabIds(children));
					for (IdentifiableFieldValueDto child : children) {
						result.add(new TrackerItemRevisionDto(child.getIntValue(), 
								parent.getBaseline().getItemRevision(child.getIntValue()),
								parent.getBaseline()));
					}
					result = findRevisions(user, result);
				}
			} else {
				// Find children...
				result = TrackerItemRevisionDto.wrap(findSubItems(user, findById(user, parent.getId()), null));
			}
		}
		return result;
	}

	public PaginatedDtoList<TrackerItemRevisionDto> getChildrenRevisionsPage(final UserDto user, final Object parentId, final PaginatedDtoList<?> page) {
		PaginatedDtoList<TrackerItemRevisionDto> result = new PaginatedDtoList<TrackerItemRevisionDto>(
				(page != null) ? page.getPageNumber() : 1,
				(page != null) ? page.getObjectsPerPage() : 25,
				Collections.<TrackerItemRevisionDto> emptyList(), 0);
		// Always sorted by sortId; descending unless the page asks otherwise.
		result.setSortCriterion("sortId");
		result.setSortDirection(page != null ? page.getSortDirection() : SortOrderEnum.DESCENDING);
		TrackerItemRevisionDto parent = getRevisionInfo(parentId);
		if (parent != null && parent.getId() != null && parent.getDto() != null) {
			if (parent.getBaseline() != null) {
				// Without permission to view items of others, load all children and page them in memory
				if (user != null && !EntityCache.getInstance(user).hasAccess(parent.getDto().getTracker(), TrackerPermission.issue_view_not_own.bit())) {
					List<TrackerItemRevisionDto> childRevisions = getChildrenRevisions(user, parent);
					if (childRevisions != null && childRevisions.size() > 0) {
						// getChildrenRevisions returns children by referrer id, highest first, so
						// the list is reversed for ascending order before paging in memory.
						if (childRevisions.size() > 1 && result.getSortDirection() == SortOrderEnum.ASCENDING) {
							Collections.reverse(childRevisions);
						}
						result = PaginatedDtoList.getPage(childRevisions, result);
					}
				} else {
					Map<String, Object> params = new HashMap<String, Object>(8);
					params.put("tagId", parent.getBaseline().getId());
					params.put("taskId", parent.getId());
					params.put("fieldId", TrackerItemFieldHandler.PARENT_LABEL_ID);
					params.put("checkChild", Boolean.TRUE);
					// Counts first; the page is fetched only when there is at least one child, and
					// the count becomes the full list size.
					Integer total = (Integer)findObject("countBaselineReferences", params);
					if (total != null && total.intValue() > 0) {
						params.put("orderBy", "referrer_id " + (result.getSortDirection() == SortOrderEnum.ASCENDING ? "ASC" : "DESC"));
						List<IdentifiableFieldValueDto> children = findList("findBaselineReferences", params, 
								result.getPageNumber() - 1, result.getObjectsPerPage());
						if (children != null && children.size() > 0) {
							List<TrackerItemRevisionDto> childRevisions = new ArrayList<TrackerItemRevisionDto>(children.size());
							// Ensure that revisions of the referenced baseline which contains the found children are loaded
							parent.getBaseline().getItemRevisions(PersistenceUtils.grabIds(children));
							for (IdentifiableFieldValueDto child : children) {
								childRevisions.add(new TrackerItemRevisionDto(child.getIntValue(), 
										parent.getBaseline().getItemRevision(child.getIntValue()),
										parent.getBaseline()));
							}
							result.setList(findRevisions(user, childRevisions));
						}
						result.setFullListSize(total.intValue());
					}
				}
			} else {
				// Only children submitted after the parent revision's submission date are
				// included.
				PaginatedDtoList<TrackerItemDto> found = getChildrenPage(user, parent.getDto(), null, null, parent.getSubmittedAt(), page);
				if (found != null) {
					result.setFullListSize(found.getFullListSize());
					result.setList(TrackerItemRevisionDto.wrap(found.getList()));
				}
			}
		}
		return result;
	}

	/**
	 * Fetch all the work-logs of given item, submitter and start-date interval
	 * @param user site user who requests the action
	 * @param item to find the work-logs for
	 * @param workers collection of submitters
	 * @param from start date (from)
	 * @param until start date (before)
	 * @param flags work-logs excluded by flags
	 * @param resolveRefs references to resolve
	 */
	public List<TrackerItemDto> getWorkLog(final UserDto user, final TrackerItemDto item, final Collection<?> workers, final Date from, final Date until, final Set<TrackerItemDto.Flag> flags, List<Integer> resolveRefs) {
		List<TrackerItemDto> result = Collections.emptyList();
		List<Integer> workerIds = PersistenceUtils.grabIds(workers);
		// A null worker id list means no submitter filter; an empty one yields no work-logs.
		if (item != null && item.getId() != null && (workerIds == null || workerIds.size() > 0)) {
			HashMap<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("parentId", item.getId());
			parameters.put("trackerTypeId", TrackerTypeDto.WORKLOG.getId());
			parameters.put("flags", TrackerItemFlagHandler.encodeFlags(flags != null ? flags : EnumSet.of(TrackerItemDto.Flag.Deleted)));
			if (workerIds != null) {
				parameters.put("submitterIds", workerIds);
			}
			if (from != null) {
				parameters.put("startDateFrom", from);
			}
			if (until != null) {
				parameters.put("startDateBefore", until);
			}
			// Fetch the work-logs with the requested references...
			result = findTrackerItemDtos(user, "findTrackerItems", parameters, false, resolveRefs, false);
			if (result != null && result.size() > 0) {
				// All work-logs share this one subject list.
				List<TrackerItemDto> subjects = PersistenceUtils.createSingleItemList(item);
				for (TrackerItemDto worklog : result) {
					worklog.setParent(item);
					worklog.setSubjects(subjects);
				}
				// The cache may return different instances, so the result is replaced by what it
				// returns.
				result = EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_TYPE, result);
				// Sort the result...
				if (result.size() > 1) {
					// Newest start date first, then latest end date, then the higher id first.
					Collections.sort(result, new Comparator<TrackerItemDto>() {
						public int compare(final TrackerItemDto item1, final TrackerItemDto item2) {
							int diff = AbstractCommentDto.compareDates(item2.getStartDate(), item1.getStartDate());
							if (diff == 0) {
								if ((diff = AbstractCommentDto.compareDates(item2.getEndDate(), item1.getEndDate()))	== 0) {
									diff = IdentifiableDto.compare(item2, item1);
								}
							}
							return diff;
						}
					});
				} 
			}
		}
		return result;
	}
}
