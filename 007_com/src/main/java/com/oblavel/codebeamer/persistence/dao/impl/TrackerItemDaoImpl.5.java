package com.oblavel.codebeamer.persistence.dao.impl;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.DirectoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheKey;

public class TrackerItemDaoImpl extends AbstractVersionedReferableDaoImpl<TrackerItemDto, TrackerItemRevisionDto> implements TrackerItemDao {

	private static final Comparator<DirectoryDto> ordinalComparator = new Comparator<DirectoryDto>() {
		public int compare(DirectoryDto item1, DirectoryDto item2) {
			int result = item1.getType() - item2.getType();
			if (result == 0) {
				result = IdentifiableDto.compareInteger(item1.getId(), item2.getId());
			}
			return result;
		}
    };

	private TrackerDao trackerDao;

	@Override
	@Deprecated
	public void clearColumns(Integer trackerId, List<NamedDto> columns) {
		if (trackerId != null && columns != null && !columns.isEmpty()) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", trackerId);
			params.put("columns", columns);
			// Cached tracker items are only evicted when rows actually changed, since they would
			// still carry the cleared values.
			if (update("clearUndefinedTrackerItemColumns", params) > 0) {
				final SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
				}
			}
		}
	}

	@Override
	@Deprecated
	public void deleteFieldValues(Integer trackerId, List<Integer> fieldIds) {
		if (trackerId != null && fieldIds != null && fieldIds.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", trackerId);
			params.put("fieldIds", fieldIds);
			if (delete("deleteUndefinedTrackerItemFieldValues", params) > 0) {
				final SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
				}
			}
		}
	}

	@Override
	@Deprecated
	public void deleteFieldReferences(Integer trackerId, List<Integer> fieldIds) {
		if (trackerId != null && fieldIds != null && fieldIds.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", trackerId);
			params.put("fieldIds", fieldIds);
			if (delete("deleteUndefinedTrackerItemFieldReferences", params) > 0) {
				final SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
				}
			}
		}
	}

	@Override
	public void clearCache() {
		final Cache cache = getCache();
		if (cache != null) {
			// The write lock keeps readers holding the cache's read lock out while the cached
			// outlines and paragraphs are dropped.
			final Lock write = cache.getReadWriteLock().writeLock();
			write.lock();
			try {
				cache.clear();
			} finally {
				write.unlock();
			}
		}
	}

	@Override
	public Directory getTrackerOutline(final Integer trackerId) {
		return getTrackerOutline(trackerId, false);
	}

	@Override
	public Directory getTrackerOutline(final Integer trackerId, final boolean full) {
		Directory outline = null;
		if (trackerId != null) {
			final Cache cache = getCache();
			// Only the non-full outline is cached under "trackerOutline"; a full outline is
			// rebuilt on every call.
			if (cache != null && !full) {
				CacheKey cacheKey = getCacheKey("trackerOutline", trackerId);
				outline = getOrBuildCacheEntry(cache, cacheKey, new AbstractDao.CacheEntryBuilder<Directory>() {
					public Directory build() {
						return buildOutline(trackerId, full);
					}
				});
			} else {
				outline = buildOutline(trackerId, full);
			}
		}
		return outline;
	}

	protected Directory buildOutline(Integer trackerId, boolean full) {
		final List<DirectoryDto> items = findListById(full ? "fullTrackerOutline" : "findTrackerOutline", trackerId);
		return new Directory(trackerId, items, ordinalComparator);
	}

	@Override
	public Map<Integer, ReleaseId> getTrackerItemParagraphs(final Integer trackerId) {
		Map<Integer, ReleaseId> paragraphs = Collections.emptyMap();
		if (trackerId != null) {
			final Cache cache = getCache();
			if (cache != null) {
				final CacheKey cacheKey = getCacheKey("trackerParagraphs", trackerId);
				paragraphs = getOrBuildCacheEntry(cache, cacheKey, new AbstractDao.CacheEntryBuilder<Map<Integer, ReleaseId>>() {
					public Map<Integer, ReleaseId> build() {
						return buildTrackerItemParagraphs(trackerId);
					}
				});
			} else {
				paragraphs = buildTrackerItemParagraphs(trackerId);
			}
		}
		return paragraphs;
	}

	protected Map<Integer, ReleaseId> buildTrackerItemParagraphs(Integer trackerId) {
		Map<Integer, ReleaseId> paragraphs = Collections.emptyMap();
		if (trackerId != null) {
			// Uses the cached non-full outline, so the paragraphs match what
			// getTrackerOutline(trackerId) returns.
			Directory outline = getTrackerOutline(trackerId);
			if (outline != null) {
				paragraphs = new HashMap<Integer, ReleaseId>();
				addParagraphs(null, outline.getRoot().getChildren(), paragraphs);
			}
		}
		return paragraphs;
	}

	protected void addParagraphs(ReleaseId parent, List<Directory.Node> children, Map<Integer, ReleaseId> paragraphs) {
		if (children != null && children.size() > 0) {
			int childNo = 0;
			for (Directory.Node child : children) {
				// A node already numbered keeps its first number and its subtree is not walked
				// again, which also stops recursion on repeated nodes. Skipped nodes take no
				// number, so siblings stay consecutive.
				if (child != null && !paragraphs.containsKey(child.getId())) {
					// Children are numbered from 1 under their parent's paragraph, e.g. the second
					// child of paragraph (1) gets (1, 2).
					ReleaseId paragraph = new ReleaseId(parent, Integer.valueOf(++childNo));
					paragraphs.put(child.getId(), paragraph);
					addParagraphs(paragraph, child.getChildren(), paragraphs);
				}
			}
		}
	}

	@Override
	public Map<Integer, Integer> getOrdinals(TrackerDto tracker, TrackerItemDto parent, Position position, Collection<? extends TrackerItemDto> items) {
		Map<Integer, Integer> ordinals = Collections.emptyMap();

		if (parent != null && parent.getId() != null) {
			tracker = parent.getTracker();
			// Branch items take their ordinals from the branch's outline, not the tracker's.
			if (parent.isBranchItem()) {
				tracker = trackerDao.findById(parent.getBranch().getId());
			}
		} else {
			// A parent without id counts as no parent, so the items go under the outline root.
			parent = null;
		}

		if (position == null) {
			position = Position.Child; // default
		}

		if (trackerDao.hasOutline(tracker) && items != null && items.size() > 0) {
			Directory outline = getTrackerOutline(tracker.getId());
			if (outline != null) {
				List<Directory.Node> nodes = outline.getRoot().getChildren();
				int ordinal = -1;

				Directory.Node node = outline.getNode(parent);
				if (node != null)  {
					if (position == Position.Child) {
						nodes = node.getChildren();
					} else {
						Directory.Node parentNode = node.getParent();
						if (parentNode != null) {
							nodes = parentNode.getChildren();
						}

						// The outline node's type is used as its ordinal, the same value
						// ordinalComparator sorts by.
						ordinal = node.getType();

						int index = nodes.indexOf(node);
						// Before inserts at the node's own index and ordinal, so the node itself
						// shifts. After starts one slot and one ordinal later.
						if (position == Position.After) {
							++index;
							++ordinal;
						}

						if (index < nodes.size() && index >= 0) {
							List<TrackerItemDto> toShift = new ArrayList<TrackerItemDto>(nodes.size() - index);

							// shift all items from index on
							int o = ordinal + items.size();
							for (int i = index; i < nodes.size(); ++i) {
								TrackerItemDto item = new TrackerItemDto(nodes.get(i).getId());
								// The lookup uses a fresh DTO holding only the id, so the match
								// depends on how TrackerItemDto defines equality.
								if (!items.contains(item)) {
									item.setOrdinal(o++);
									toShift.add(item);
								}
							}

							updateOrdinals(toShift);
						}
					}
				}

				// Reached for Position.Child, or when the parent is not in the outline: the items
				// are appended after the last node, starting at 1 for an empty list.
				if (ordinal < 0) {
					ordinal = nodes.isEmpty() ? 1 : nodes.get(nodes.size() - 1).getType() + 1;
				}

				ordinals = new HashMap<Integer, Integer>(items.size());
				for (TrackerItemDto item : items) {
					ordinals.put(item.getId(), ordinal++);
				}
			}
		}

		return ordinals;
	}

	@Override
	public Map<Integer, Integer> getOrdinals(Integer trackerId, Collection<?> items, Integer idGreaterThan) {
		Map<Integer, Integer> result = Collections.emptyMap();

		final Set<Integer> itemIds = PersistenceUtils.grabIdSet(new Collection[] {items});
		if (trackerId != null || (itemIds != null && itemIds.size() > 0)) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			if (itemIds != null && itemIds.size() > 0) {
				// Up to 500 ids are passed directly. Above that, a tracker-wide query is used when
				// a tracker is given, so the result can also hold ordinals of items that were not
				// requested.
				if (itemIds.size() <= 500) {
					params.put("taskIds", itemIds);
				} else {
					if (trackerId != null) {
						params.put("trackerId", trackerId);
						// only query ids from the smallest requested id on
						if (idGreaterThan == null && itemIds instanceof TreeSet) {
							// Only when the ids come back as a TreeSet: first() is the smallest
							// id, e.g. 1001 gives a bound of 1000.
							idGreaterThan = new Integer(((TreeSet<Integer>)itemIds).first() - 1);
						}
					} else {
						// use the SQL-"in" clause
						params.put("taskIdInClause", getInClause("id", itemIds));
					}
				}
			} else {
				params.put("trackerId", trackerId);
			}
			if (idGreaterThan != null) {
				params.put("taskIdGreaterThan", idGreaterThan);
			}
			List<IdentifiableFieldValueDto> found = findList("findTrackerItemOrdinals", params);
			if (found != null && found.size() > 0) {
				result = new HashMap<Integer, Integer>(found.size());
				for (IdentifiableFieldValueDto item : found) {
					if (item != null && item.getId() != null) {
						result.put(item.getId(), item.getOrdinal());
					}
				}
			}
		}

		return result;
	}

	@Override
	public List<TrackerItemDto> findByCriteria(Criteria criteria) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<TrackerItemDto> findByCriteria(UserDto user, Criteria criteria) {
		return findByCriteria(user, criteria, EnumSet.of(TrackerItemDto.Flag.Deleted));
	}

	@Override
	public List<TrackerItemDto> findByCriteria(UserDto user, Criteria criteria, Set<TrackerItemDto.Flag> flags) {
		return findByCriteria(user, criteria, flags, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
	}

	@Override
	public List<TrackerItemDto> findByCriteria(UserDto user, Criteria criteria, Set<TrackerItemDto.Flag> flags, List<Integer> resolveRefs) {
		final HashMap<String, Object> parameters = new HashMap<String, Object>(4);
		final String orderBy = criteria.getOrderBy();
		if (orderBy != null && orderBy.length() != 0) {
			parameters.put("orderBy", orderBy);
		}
		final String expression = criteria.getCriteria();
		parameters.put("criteria", expression);
		parameters.put("flags", TrackerItemFlagHandler.encodeFlags(flags != null ? flags : EnumSet.of(TrackerItemDto.Flag.Deleted)));

		EntityCache cache = EntityCache.getInstance(user);
		EnumSet<EntityCache.Option> options = null;
		// Flags without Deleted mean deleted items are wanted, so the cache is told to ignore the
		// deleted flag for this call. The previous options are restored in finally.
		if (flags != null && !flags.contains(TrackerItemDto.Flag.Deleted)) {
			options = cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
		}

		List<TrackerItemDto> result = Collections.emptyList();
		try {
			result = findTrackerItemDtos(user, "findTrackerItems", parameters, true, resolveRefs, false);
			// Reference equality: only fully resolved results go into the entity cache, and the
			// cached instances returned by put replace the loaded ones.
			if (resolveRefs == TrackerItemRowHandler.RESOLVE_ALL_REFERENCES) {
				result = cache.put(EntityCache.TRACKER_ITEM_TYPE, result);
			}
		} finally {
			if (options != null) {
				cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, options);
			}
		}
		return result;
	}

	@Override
	public List<TrackerItemDto> findOnlyReferenceColumnsByCriteria(UserDto user, Criteria criteria, Set<TrackerItemDto.Flag> flags) {
		List<TrackerItemDto> result = findWithoutReferencesByCriteria(user, criteria, flags, "selectOnlyItemReferenceColumns", true, false);
		return result;
	}

	private List<TrackerItemDto> findWithoutReferencesByCriteria(UserDto user, Criteria criteria, Set<TrackerItemDto.Flag> flags, final String selectId, final boolean useDefaultOrderBy, boolean trackerTypeCriteria) {
		final HashMap<String, Object> parameters = new HashMap<String, Object>(4);
		final String orderBy = criteria.getOrderBy();
		if (orderBy != null && orderBy.length() != 0) {
			parameters.put("orderBy", orderBy);
		}
		else {
			// The default order is requested only when the criteria give no explicit order.
			parameters.put("useDefaultOrderBy", useDefaultOrderBy);
		}
		final String expression = criteria.getCriteria();
		parameters.put("criteria", expression);
		if(trackerTypeCriteria) {
			parameters.put("forceTaskTypeIndex", Boolean.TRUE);
		}
		parameters.put("flags", TrackerItemFlagHandler.encodeFlags(flags != null ? flags : EnumSet.of(TrackerItemDto.Flag.Deleted)));
		return findTrackerItemDtos(user, selectId, parameters, true, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS, false);
	}

	@Override
	public List<TrackerItemDto> findAllColumnsWithoutReferencesByCriteria(UserDto user, Criteria criteria, Set<TrackerItemDto.Flag> flags, final boolean useDefaultOrderBy) {
		List<TrackerItemDto> result = findWithoutReferencesByCriteria(user, criteria, flags, "findAllColumnsWithoutReferencesByCriteria", useDefaultOrderBy, false);
		return result;
	}

	@Override
	public List<TrackerItemDto> findAllColumnsWithoutReferencesByCriteria(UserDto user, Criteria criteria, Set<TrackerItemDto.Flag> flags, final boolean useDefaultOrderBy, boolean trackerTypeCriteria) {
		List<TrackerItemDto> result = findWithoutReferencesByCriteria(user, criteria, flags, "findAllColumnsWithoutReferencesByCriteria", useDefaultOrderBy, trackerTypeCriteria);
		return result;
	}

	@Override
	public List<TrackerItemDto> findOnlyReferenceColumnsAndDescriptionByCriteria(UserDto user, Criteria criteria, Set<TrackerItemDto.Flag> flags, Integer descriptionSize, List<Integer> extraReferenceFields) {
		final HashMap<String, Object> parameters = new HashMap<String, Object>(4);
		final String orderBy = criteria.getOrderBy();
		if (orderBy != null && orderBy.length() != 0) {
			parameters.put("orderBy", orderBy);
		}
		final String expression = criteria.getCriteria();
		parameters.put("criteria", expression);
		parameters.put("flags", TrackerItemFlagHandler.encodeFlags(flags != null ? flags : EnumSet.of(TrackerItemDto.Flag.Deleted)));
		parameters.put("descriptionSize", descriptionSize);

		// The set removes duplicates between the permission references and the extra fields.
		final Set<Integer> referenceFieldsToLoad = new HashSet<Integer>(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
		if(extraReferenceFields != null) {
			referenceFieldsToLoad.addAll(extraReferenceFields);
		}

		List<TrackerItemDto> result = findTrackerItemDtos(user, "findOnlyReferenceColumnsAndDescriptionByCriteria", parameters, true,
			new ArrayList<Integer>(referenceFieldsToLoad), false);
		return result;
	}

	/**
	 * Reduces the given tracker IDs to the trackers accessible for the user. For the trackers
	 * where the user may not view items of others, the "viewerId" (user ID) and the
	 * "restricted" tracker IDs are added to the given "parameters" map.
	 * @return The accessible tracker IDs, or null if "trackerIds" was null
	 */
	public List<Integer> addUserViewRestrictions(UserDto user, Collection<Integer> trackerIds, final Map<String, Object> parameters) {
		if (user != null && user.getId() != null && trackerIds != null && trackerIds.size() > 0) {
			EntityCache cache = EntityCache.getInstance(user);
			// Trackers the cache does not return are dropped from the accessible list.
			List<TrackerDto> trackers = cache.get(TrackerDto.class, EntityCache.TRACKER_TYPE, trackerIds);
			if (trackers != null && trackers.size() > 0) {
				List<Integer> accessible = new ArrayList<Integer>(trackers.size());
				List<Integer> restricted = new ArrayList<Integer>(trackers.size());
				for (TrackerDto tracker : trackers) {
					accessible.add(tracker.getId());
					// Trackers where the user may not view items of others are queried only for
					// the user's own items via "viewerId" and "restricted".
					if (!cache.hasAccess(tracker, TrackerPermission.issue_view_not_own.bit())) {
						restricted.add(tracker.getId());
					}
				}

				trackerIds = accessible;
				if (restricted.size() > 0) {
					parameters.put("viewerId", user.getId());
					parameters.put("restricted", getInClause("", restricted));
				}
			} else {
				// empty list, no access
			    trackerIds = Collections.emptyList();
			}
		}

		// Always returns a List, or null only when trackerIds was null; with no user or an empty
		// input, the input is returned as it came.
		return trackerIds instanceof List ? (List)trackerIds
			: trackerIds != null ? trackerIds.isEmpty() ? Collections.<Integer>emptyList()
					: new ArrayList<Integer>(trackerIds) : null;
	}

	/**
	 * Finds the staffed tracker items matching the given parameters and adds the IDs of those
	 * items that are not readable for the user to "excludeIds" in the given parameters.
	 */
	protected void addExclude(Map<String, Object> parameters, UserDto user) {
		if (user != null) {
			List<TrackerItemDto> found = null;
			// Loaded without a user, so the staffed items are not filtered by permissions before
			// the readability check below.
			TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), (UserDto)null, false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
			try {
				parameters.put("onlyStaffedItems", Boolean.TRUE);
				boolean checkStaffedItems = true;
				if (parameters.containsKey("forceTaskTypeIndex")) {
					// skip loading the staffed items if the check finds none
					Integer staffedCount = (Integer) findObject("checkStaffedIdsByTracker", parameters);
					if (staffedCount == null || staffedCount.intValue() == 0) {
						checkStaffedItems = false;
					}
				}
				if(checkStaffedItems) {
					findWithRowHandler("findStaffedItems", parameters, rowHandler);
					found = rowHandler.getRows();
				}
			} finally {
				// Removed in finally so later queries sharing this parameter map are not limited
				// to staffed items.
				parameters.remove("onlyStaffedItems");
				rowHandler.close();
			}

			if (found != null && found.size() > 0) {
				Map<Integer, Set<Integer>> itemsPerTracker = new HashMap<Integer, Set<Integer>>();
				for (TrackerItemDto item : found) {
					// Here the version field carries the item's tracker id; it keys the tracker
					// load and getTracker below.
					Set<Integer> itemIds = itemsPerTracker.get(item.getVersion());
					if (itemIds == null) {
						itemsPerTracker.put(item.getVersion(), itemIds = new HashSet<Integer>(found.size()));
					}
					itemIds.add(item.getId());
				}

				EntityCache cache = EntityCache.getInstance(user);
				cache.load(EntityCache.TRACKER_TYPE, itemsPerTracker.keySet());
				TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(cache);
				handler.getItemsStaff(itemsPerTracker);

				List<Integer> excludeIds = new ArrayList<Integer>(found.size());
				for (TrackerItemDto item : found) {
					// resolve the tracker of the item
					item.setTracker(cache.getTracker(item.getVersion()));
					if (!handler.isReadable(user, item)) {
						excludeIds.add(item.getId());
					}
				}

				if (excludeIds.size() > 0) {
					parameters.put("excludeIds", excludeIds);
				}
			}
		}
	}

	@Override
	public int countByCriteria(UserDto user, Collection<Integer> trackers, Criteria criteria, Set<TrackerItemDto.Flag> flags) {
		Integer result = null;
		HashMap<String, Object> parameters = new HashMap<String, Object>(8);
		final List<Integer> trackerIds = addUserViewRestrictions(user, trackers, parameters);
		// Null means no tracker restriction; an empty list means no accessible tracker, so the
		// count is 0 without a query.
		if (trackerIds == null || trackerIds.size() > 0) {
			addFilters(parameters, user, trackerIds, flags, 0, criteria);
			// Must follow addFilters, since the staffed-item query runs with the same filtered
			// parameters.
			addExclude(parameters, user);
			result = (Integer)findObject("countTrackerItems", parameters);
		}
		return result != null ? result.intValue() : 0;
	}

	@Override
	public PaginatedDtoList<TrackerItemDto> findByCriteria(UserDto user, Collection<Integer> trackers, Criteria criteria, Set<TrackerItemDto.Flag> flags, int page, int pageSize) {
		return findByCriteria(user, trackers, criteria, flags, page, pageSize, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
	}

}
