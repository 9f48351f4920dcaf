/*
 * Persists and queries tracker items through iBATIS SQL maps and keeps the per-session entity
 * cache in step with every write. Write methods first normalise each item with prepareData and
 * checkParent. They then run their statements inside one SQL-map transaction and evict the touched
 * items, their parents and related cache types only after the commit succeeds. Read methods build
 * a parameter map from tracker in-clauses, date symbols, time filters, user roles and view
 * restrictions. They pass the rows through a TrackerItemRowHandler, either via the iBATIS cache
 * model or a count-then-page query. Two inner visitors remap and purge stored field values after a
 * tracker layout change, for one tracker or a whole tracker hierarchy.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.cache.CacheKey;
import com.ibatis.sqlmap.engine.cache.CacheModel;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ObjectFilterDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEventDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEventListDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserProjectItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserTrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserTrackerItemsGroupedByProjectDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldValueCollector;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;

public class TrackerItemDaoImpl extends AbstractReferableDaoImpl<TrackerItemDto> implements TrackerItemDao {
	private static final Logger logger = Logger.getLogger(TrackerItemDaoImpl.class);


	/**
	 * Page size for walking the latest-modified rows in findRecentTrackerItems and for paging
	 * through filter results in getChoiceValueToReferenceMapping.
	 */
	public static final int PAGE_SIZE = 512;

	private static final String FIND_TRACKER_ITEMS = "findTrackerItems";

	private static final String COUNT_TRACKER_ITEMS = "countTrackerItems";

	/**
	 * Used as the user part of the query cache key when the row handler has no user, so all
	 * queries without a user share one key component.
	 */
	private static final Integer cacheNull = Integer.valueOf(0);

	/**
	 * Created eagerly and handed out by getInstance. The dependency fields below stay null until
	 * their setters run, so prepareData, getOrderBy and the layout-change code need those setters
	 * called first.
	 */
	private static final TrackerItemDaoImpl instance = new TrackerItemDaoImpl();

	/**
	 * Upper bound on the size of a result list that findTrackerItemDtos stores in the cache model.
	 * While it keeps its default of 0, only empty results are cached.
	 */
	private int maxCachedQueryRows;

	private TrackerLayoutDao trackerLayoutDao;

	private AssociationDao associationDao;

	private EntityReferenceManager entityReferenceManager;

	private TrackerItemPropertyLabelIdTranslator trackerItemPropertyLabelIdTranslator;

	public static TrackerItemDao getInstance() {
		return instance;
	}

	protected TrackerItemDaoImpl() {
		super(TrackerItemDto.class, "Tracker.item-cache", null);
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	public TrackerItemDto checkItem(IdentifiableDto item) {
		// Returns null without any query when the item or its id is missing; otherwise the row is
		// reloaded through the "checkTrackerItem" statement.
		return item == null || item.getId() == null ? null : findDtoById("checkTrackerItem", item.getId());
	}

	@Override
	public void checkParent(TrackerItemDto item) {
		// Rejects an item named as its own parent and replaces the parent reference with the
		// loaded item. If no row is found for the parent id, the parent becomes null. If the
		// loaded parent sits in another tracker, the child takes the parent's tracker.
		if (item != null && item.getParent() != null) {
			if (IdentifiableDto.equals(item, item.getParent())) {
				throw new IllegalArgumentException(item + " cannot be it's own parent");
			}
			TrackerItemDto parent = findById(item.getParent().getId());
			if (parent != null && !IdentifiableDto.equals(parent.getTracker(), item.getTracker())) {
				item.setTracker(parent.getTracker()); // Always enforce parent's tracker to be the same as that of child's
			}
			item.setParent(parent);
		}
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void create(TrackerItemDto item) {
		if (item != null) {
			// Wraps the item in a one-element list so that single and bulk creation share the same
			// transaction path.
			create((List)PersistenceUtils.createSingleItemList(item));
		}
	}

	@Override
	public void create(Collection<TrackerItemDto> items) {
		// Runs in two passes: the first fills defaults and normalises every item before any SQL
		// runs, so a failure there writes nothing; the second does all inserts inside one
		// transaction.
		if (items != null && !items.isEmpty()) {
			for (TrackerItemDto item : items) {
				// A new item without a submit time gets the current time, and its modification
				// time is cleared. An item with assignees but no assignment time takes its submit
				// time as the assignment time.
				if (item.getSubmittedAt() == null) {
					item.setSubmittedAt(new Date());
					item.setModifiedAt(null);
				}
				if (item.getAssignedAt() == null && item.getAssignedTo() != null && !item.getAssignedTo().isEmpty()) {
					item.setAssignedAt(item.getSubmittedAt());
				}
				// prepareData reads the item's tracker to pick a default priority, and it runs
				// before checkParent may replace that tracker with the parent's.
				prepareData(item);
				checkParent(item); //update tracker if parent's and child's tracker is different
			}
			SqlMapClient sqlMap = getSqlMapInstance();
			try {
				sqlMap.startTransaction();
				SessionCache cache = SessionCache.getInstance();
				List<TrackerItemHistoryEntryDto> history = null;
				List<TrackerItemCommentDto> comments = null;
				List<TrackerNotificationDto> notifications = new ArrayList<TrackerNotificationDto>(items.size());
				// Parent ids are collected only when a session cache exists, because they are used
				// for nothing except the eviction after commit.
				Set<Integer> parentIds = cache != null ? new HashSet<Integer>(items.size()) : null;
				String sqlId = "createTrackerItem";
				for (TrackerItemDto item : items) {
					getLogger().info(sqlId + " tracker-id: " + item.getTracker().getId());
					sqlMap.insert(sqlId, item);
					if (cache != null && item.getParent() != null) {
						parentIds.add(item.getParent().getId());
					}
					// Each created item gets one notification row for its submitter with notified
					// set to true; these rows are written in one batch after the loop.
					TrackerNotificationDto notificationConfig = new TrackerNotificationDto();
					notificationConfig.setTrackerItem(item);
					notificationConfig.setUser(item.getSubmitter());
					notificationConfig.setNotified(Boolean.TRUE);
					notifications.add(notificationConfig);
					// Entries of choice list 8998 that are history entries are bound to this item
					// and moved into a shared list. A missing submitter defaults to the item's
					// modifier, or else to the item's submitter. The list is then cleared on the
					// item before createItemFieldValues collects its field values.
					List< ? extends NamedDto> itemHistory = item.getChoiceList(8998);
					if (itemHistory != null && !itemHistory.isEmpty()) {
						for (NamedDto dto : itemHistory) {
							if (dto instanceof TrackerItemHistoryEntryDto) {
								TrackerItemHistoryEntryDto his = (TrackerItemHistoryEntryDto)dto;
								his.setTrackerItem(item);
								if (his.getSubmitter() == null) {
									his.setSubmitter(item.getModifier() != null ? item.getModifier() : item.getSubmitter());
								}
								if (history == null) {
									history = new ArrayList<TrackerItemHistoryEntryDto>();
								}
								history.add(his);
							}
						}
						item.setChoiceList(8998, null);
					}
					// Entries of choice list 8999 that are comment dtos are bound to this item,
					// collected the same way and cleared from the item. The history and comments
					// lists stay null until a first entry appears.
					List< ? extends NamedDto> itemComments = item.getChoiceList(8999);
					if (itemComments != null && !itemComments.isEmpty()) {
						for (NamedDto dto : itemComments) {
							if (dto instanceof TrackerItemCommentDto) {
								TrackerItemCommentDto comment = (TrackerItemCommentDto)dto;
								comment.setTrackerItem(item);
								if (comments == null) {
									comments = new ArrayList<TrackerItemCommentDto>();
								}
								comments.add(comment);
							}
						}
						item.setChoiceList(8999, null);
					}
				}
				// Field values and associations are written only after all item rows are inserted,
				// followed by history, comments and notifications, all inside the same
				// transaction.
				createItemFieldValues(sqlMap, items, false);
				batch(sqlMap, 1, 100, "createTrackerItemHistory", history);
				batch(sqlMap, 1, 100, "createTrackerItemComments", comments);
				batch(sqlMap, 1, 100, "createTrackerNotification", notifications);
				sqlMap.commitTransaction();
				// Parents are evicted only after a successful commit. A SQLException from any
				// step, the commit included, jumps to the catch, so a failed write leaves the
				// cache as it was.
				if (cache != null) {
					cache.remove(EntityCache.TRACKER_ITEM_TYPE, parentIds);
				}
			} catch (SQLException ex) {
				getLogger().error("iBATIS exception", ex);
				// Any SQLException is logged and rethrown wrapped in PersistenceException. The
				// finally block ends the transaction in every case, and iBATIS rolls back a
				// transaction that was never committed.
				throw new PersistenceException(ex);
			} finally {
				try {
					sqlMap.endTransaction();
				} catch (SQLException ex) {
					// A failure while ending the transaction is only logged, so it cannot hide the
					// exception already being thrown from the try block.
					getLogger().fatal("iBATIS exception", ex);
				}
			}
		}
	}

	/**
	 * Writes the field values and label associations that a TrackerItemFieldValueCollector gathers
	 * from the items. With replace set, the stored field values are deleted first and the
	 * associations are merged rather than blindly re-inserted. The first modifier found among the
	 * items decides which user's entity cache is asked for visibility during the merge.
	 */
	private void createItemFieldValues(SqlMapClient sqlMap, Collection<TrackerItemDto> items, boolean replace) throws SQLException {
		if (replace) {
			batch(sqlMap, 3, 100, "deleteItemFieldValues", items);
		}
		UserDto user = null;
		TrackerItemFieldValueCollector collector = new TrackerItemFieldValueCollector();
		for (TrackerItemDto item : items) {
			collector.add(item);
			if (user == null) {
				user = item.getModifier();
			}
		}
		List<IdentifiableFieldValueDto> fieldValues = collector.getFieldValues();
		if (fieldValues != null && !fieldValues.isEmpty()) {
			batch(sqlMap, 1, 100, "createItemFieldValue", fieldValues);
		}
		List<AssociationDto> associations = collector.getAssociations();
		if (associations != null && !associations.isEmpty()) {
			// Merge rule: an existing association stays when its target resolves and either the
			// alt-key call reports a match in the new list (which also drops that entry from the
			// new list) or the user's cache has no entry for the target. Every other existing
			// association is deleted. For example, with stored A and B, new A and C, and B
			// visible, A is kept, B is deleted and C is created.
			if (replace) { // merge associations
				List<AssociationDto> existing = sqlMap.queryForList("findItemLabelAssociations", items);
				if (existing != null && !existing.isEmpty()) {
					EntityCache cache = EntityCache.getInstance(user);
					// toDelete is a separate list, so removing kept entries from it does not
					// change the existing list that was resolved.
					List<AssociationDto> toDelete = new ArrayList<AssociationDto>(existing);
					EntityCache.getInstance(null).resolve(existing, false, AbstractReferenceDto.ToReferences);
					Iterator<AssociationDto> it = toDelete.iterator();
					while (it.hasNext()) {
						AssociationDto assoc = it.next();
						boolean retain = new AssociationDaoImpl.AssociationAltKey(assoc).removeMatchingAssocs(associations);
						if (assoc.getToDto() != null
								&& (retain || cache.get(assoc.getToTypeId(), assoc.getToId()) == null)) { // delete only associations with canView rights
							it.remove();
						}
					}
					if (!toDelete.isEmpty()) {
						batch(sqlMap, 3, 100, "deleteAssociation", toDelete);
					}
				}
			}
			// Checked again because the merge above may have emptied the new list by matching
			// every entry to an existing association.
			if (!associations.isEmpty()) {
				batch(sqlMap, 1, 100, "createAssociations", associations);
			}
		} else if (replace) { // remove all associations of labels in the collections
			batch(sqlMap, 3, 100, "deleteItemLabelAssociations", items);
		}
	}

	@Override
	public void updateAsModified(Collection<TrackerItemDto> items) {
		// The session cache is evicted only when the batch reports a positive count; a count of 0
		// leaves the cache untouched.
		if (batch(2, "updateTrackerItemAsModified", items) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, PersistenceUtils.grabIds(items));
			}
		}
	}

	@Override
	public void updateAsModified(TrackerItemDto item) {
		// Same rule as the bulk variant: a null item or an update that reports 0 rows does no
		// eviction.
		if (item != null && update("updateTrackerItemAsModified", item) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
			}
		}
	}

	@Override
	public void updateAggregated(TrackerItemDto item) {
		if (item != null && update("updateTrackerItemAggregated", item) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
			}
		}
	}

	@Override
	public void updateAggregated(Collection< ? extends TrackerItemDto> items) {
		if (batch(2, "updateTrackerItemAggregated", items) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, PersistenceUtils.grabIds(items));
			}
		}
	}

	/**
	 * Updates the item rows and replaces their field values in one transaction, then evicts the
	 * items, their old and new parents, and all cached comments and attachments of the session.
	 */
	@Override
	public void update(Collection<TrackerItemDto> items) {
		if (items != null && !items.isEmpty()) {
			List<Integer> rootIds = null;
			Set<Integer> itemIds = null;
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				rootIds = new ArrayList<Integer>(items.size());
				itemIds = new HashSet<Integer>(items.size() + 4);
			}
			for (TrackerItemDto item : items) {
				// The modification time is set before prepareData, which copies it into closedAt
				// for a closed item that has no close time yet.
				if (item.getModifiedAt() == null) {
					item.setModifiedAt(new Date());
				}
				prepareData(item);
				checkParent(item);
				if (session != null) {
					// The new parent ids come from the dtos here; the old ones are read from the
					// database inside the transaction below.
					rootIds.add(item.getId());
					if (item.getParent() != null && item.getParent().getId() != null) {
						itemIds.add(item.getParent().getId());
					}
				}
			}
			SqlMapClient sqlMap = getSqlMapInstance();
			try {
				sqlMap.startTransaction();
				if (session != null) {
					// findParentTaskIds runs before the update statements, so it still sees the
					// parents as stored before this change. With the dto parents added above, a
					// moved item invalidates both its old and its new parent.
					itemIds.addAll(sqlMap.<Integer>queryForList("findParentTaskIds", dataAccessSupport.getDatabaseProvider().getInClause("id", rootIds)));
					itemIds.addAll(rootIds);
				}
				// Item rows are updated before their field values are replaced;
				// createItemFieldValues with replace=true deletes the stored values, then writes
				// the collected ones.
				batch(sqlMap, 2, 100, "updateTrackerItem", items);
				createItemFieldValues(sqlMap, items, true);
				sqlMap.commitTransaction();
				if (session != null) {
					session.remove(EntityCache.TRACKER_ITEM_TYPE, itemIds);
					session.removeAll(EntityCache.TRACKER_ITEM_COMMENT_TYPE);
					session.removeAll(EntityCache.TRACKER_ITEM_ATTACHMENT_TYPE);
				}
			} catch (SQLException ex) {
				getLogger().error("iBATIS exception", ex);
				throw new PersistenceException(ex);
			} finally {
				try {
					sqlMap.endTransaction();
				} catch (SQLException ex) {
					getLogger().fatal("iBATIS exception", ex);
				}
			}
		}
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void update(TrackerItemDto item) {
		// Items without an id are ignored, since an update needs the key.
		if (item != null && item.getId() != null) {
			update((List)PersistenceUtils.createSingleItemList(item));
		}
	}

	@Override
	public void delete(Integer itemId) {
		// The single-id delete and remove methods wrap the id in a list and share removeOrDelete
		// with the bulk variants.
		delete(PersistenceUtils.createSingleItemList(itemId));
	}

	@Override
	public void delete(Collection< ? > itemIds) {
		removeOrDelete(itemIds, true);
	}

	@Override
	public void remove(Integer itemId) {
		remove(PersistenceUtils.createSingleItemList(itemId));
	}

	@Override
	public void remove(Collection< ? > itemIds) {
		removeOrDelete(itemIds, false);
	}

	/**
	 * Physically deletes or marks as removed the given tracker items and all of their children.
	 * 
	 * @param itemIds
	 *            Tracker item identifiers to delete.
	 * @param delete
	 *            <code>true</code> to physically delete the tracker item, <code>false</code> if tracker item should be only marked as removed and preventing list and
	 *            retrieval in business logic
	 */
	private void removeOrDelete(Collection< ? > itemIds, boolean delete) {
		// Ids are taken from whatever the collection holds through grabIds; a null or empty result
		// does nothing, not even open a transaction.
		List<Integer> rootIds = PersistenceUtils.grabIds(itemIds);
		if (rootIds != null && !rootIds.isEmpty()) {
			SessionCache session = SessionCache.getInstance();
			SqlMapClient sqlMap = getSqlMapInstance();
			try {
				sqlMap.startTransaction();
				String sqlId = delete ? "deleteTrackerItem" : "removeTrackerItem";
				getLogger().warn(sqlId + " id: " + itemIds);
				List<Integer> parentIds = Collections.emptyList();
				if (session != null) {
					// Parents of the root items are read before any row changes, because after
					// deletion their child links are gone. They are evicted after commit, since
					// their child lists changed.
					parentIds = sqlMap.<Integer>queryForList("findParentTaskIds", dataAccessSupport.getDatabaseProvider().getInClause("id", rootIds));
				}
				Set<Integer> taskIds = new TreeSet<Integer>();
				// Collects the whole subtree breadth first: each round adds the current ids to
				// taskIds and fetches their children. Removing ids already collected ends the loop
				// even if the parent links form a cycle. For example, roots [1], children of 1 are
				// [2,3] and children of 2 and 3 are [4], which gives taskIds {1,2,3,4}.
				while (rootIds != null && !rootIds.isEmpty()) {
					rootIds.removeAll(taskIds); // exclude IDs which will be deleted in this iteration
					if (!rootIds.isEmpty()) {
						taskIds.addAll(rootIds);
						rootIds = sqlMap.<Integer>queryForList("findChildTaskIds", dataAccessSupport.getDatabaseProvider().getInClause("parent_id", rootIds));
					}
				}
				// delete navigation history for all deleted issues
				Map<String, Object> parameters = new HashMap<String, Object>(4);
				// Navigation history of every collected item is deleted in both modes, so a
				// logically removed item also disappears from navigation history.
				parameters.put("objectIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("object_id", taskIds));
				sqlMap.delete("deleteTrackerItemNavigationHistory", parameters);

				parameters.clear();
				if (delete) {
					// Deleting first the ratings related to the issue
					parameters.put("entityIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("entity_id", taskIds));
					sqlMap.delete("deleteTrackerItemRatings", parameters);

					// Delete all associations belonging to tracker item
					parameters.clear();
					parameters.put("table", "object_association");
					parameters.put("fromIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("from_id", taskIds));
					parameters.put("toIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("to_id", taskIds));
					sqlMap.delete("deleteTrackerItemAssociations", parameters);
					// The same statement runs a second time with only the table parameter changed;
					// both in-clauses stay in the map from the first run.
					parameters.put("table", "object_reference");
					sqlMap.delete("deleteTrackerItemAssociations", parameters);
					parameters.clear();

					// Finally physically delete the task records
					sqlMap.delete(sqlId, dataAccessSupport.getDatabaseProvider().getInClause("id", taskIds));
				} else {
					// Logically removing the tracker item by setting the removed at date field
					parameters.put("now", new Date());
					parameters.put("taskIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("id", taskIds));
					sqlMap.update(sqlId, parameters);
				}
				sqlMap.commitTransaction();
				if (session != null) {
					// Parent ids join the evicted set only after the commit; comments and
					// attachments are cleared wholesale because they are not tracked per item
					// here.
					taskIds.addAll(parentIds);
					session.remove(EntityCache.TRACKER_ITEM_TYPE, taskIds);
					session.removeAll(EntityCache.TRACKER_ITEM_COMMENT_TYPE);
					session.removeAll(EntityCache.TRACKER_ITEM_ATTACHMENT_TYPE);
				}
			} catch (SQLException ex) {
				getLogger().error("iBATIS exception", ex);
				throw new PersistenceException(ex);
			} finally {
				try {
					sqlMap.endTransaction();
				} catch (SQLException ex) {
					getLogger().fatal("iBATIS exception", ex);
				}
			}
		}
	}

	@Override
	public void clearColumns(Integer trackerId, List<NamedDto> columns) {
		// Does nothing for a missing tracker or an empty column list. When the statement changes
		// rows, every cached tracker item in the session is evicted, since the affected item ids
		// are not known here.
		if (trackerId != null && columns != null && !columns.isEmpty()) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", trackerId);
			params.put("columns", columns);
			if (update("clearUndefinedTrackerItemColumns", params) > 0) {
				SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.removeAll(EntityCache.TRACKER_ITEM_TYPE); // remove all items
				}
			}
		}
	}

	@Override
	public void deleteFieldValues(Integer trackerId, List<Integer> fieldIds) {
		if (trackerId != null && fieldIds != null && !fieldIds.isEmpty()) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", trackerId);
			params.put("fieldIds", fieldIds);
			// Same pattern as clearColumns: the statement works on a whole tracker, so a positive
			// count evicts all cached tracker items.
			if (delete("deleteUndefinedTrackerItemFieldValues", params) > 0) {
				SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.removeAll(EntityCache.TRACKER_ITEM_TYPE); // remove all items
				}
			}
		}
	}

	@Override
	public void deleteFieldAssocs(Integer trackerId, List<Integer> fieldIds) {
		if (trackerId != null && fieldIds != null && !fieldIds.isEmpty()) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", trackerId);
			params.put("fieldIds", fieldIds);
			if (delete("deleteUndefinedTrackerItemFieldAssocs", params) > 0) {
				SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.removeAll(EntityCache.TRACKER_ITEM_TYPE); // remove all items
				}
			}
		}
	}

	@Override
	public List<TrackerItemDto> findByCriteria(Criteria criteria) {
		// Only the user-aware overloads can be used; this one always throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public List<TrackerItemDto> findByCriteria(UserDto user, Criteria criteria) {
		HashMap<String, Object> parameters = new HashMap<String, Object>(4);
		String orderBy = criteria.getOrderBy();
		// An empty or null order is left out of the map, so the query's own default ordering
		// applies; the result is loaded uncached with all references resolved.
		if (orderBy != null && orderBy.length() != 0) {
			parameters.put("orderBy", orderBy);
		}
		String expression = criteria.getCriteria();
		parameters.put("criteria", expression);
		List<TrackerItemDto> result = findTrackerItemDtos(user, FIND_TRACKER_ITEMS, parameters, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, false);
		return result;
	}

	/**
	 * Keeps the trackers the user may see and returns them as a new list; the caller's collection
	 * is not modified. A tracker with issue_view_not_own stays unrestricted, one with only
	 * issue_view stays but is limited to the viewer's own items, and one with neither or no entry
	 * is dropped. For example, trackers 1, 2 and 3 with {issue_view_not_own}, {issue_view} and
	 * nothing return [1,2] with restricted [2].
	 */
	protected Collection<Integer> addUserViewRestrictions(UserDto user, Collection<Integer> trackerIds, Map<String, Object> parameters) {
		// removing inaccessible trackers
		if (user != null && user.getId() != null && trackerIds != null) {
			Map<Integer, Set<String>> permissions = EntityCache.getInstance(user).getUserPermissions(EntityCache.TRACKER_TYPE, trackerIds);

			List<Integer> restricted = new ArrayList<Integer>(trackerIds.size());
			trackerIds = new ArrayList<Integer>(trackerIds);
			Iterator<Integer> it = trackerIds.iterator();
			while (it.hasNext()) {
				Integer trackerId = it.next();
				Set<String> permission = permissions.get(trackerId);
				if (permission != null) {
					if (permission.contains("issue_view_not_own")) {
						continue; // all items are viewable
					} else if (permission.contains("issue_view")) {
						restricted.add(trackerId);
					} else {
						it.remove(); // viewable = false
					}
				} else {
					it.remove(); // viewable = false
				}
			}
			// restricted holds bare ids, because the in-clause is built with an empty column name.
			if (!restricted.isEmpty()) { // filter non-own items in specified trackers
				parameters.put("viewerId", user.getId());
				parameters.put("restricted", dataAccessSupport.getDatabaseProvider().getInClause("", restricted));
			}
		}
		// Overwrites any earlier trackerIdInClause with the filtered set, so rows from dropped
		// trackers cannot be selected. A null or empty result adds no tracker clause.
		if (trackerIds != null && !trackerIds.isEmpty()) {
			parameters.put("trackerIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("TASK.type_id", trackerIds));
		}
		return trackerIds;
	}

	@Override
	public PaginatedDtoList<TrackerItemDto> findByCriteria(UserDto user, Collection<Integer> trackerIds, Criteria criteria, int pageNumber, int objectsPerPage) {
		HashMap<String, Object> parameters = new HashMap<String, Object>(4);

		// removing inaccessible trackers
		trackerIds = addUserViewRestrictions(user, trackerIds, parameters);
		// An empty list after filtering means nothing is visible, so an empty page is returned
		// without a query; a null list means no tracker restriction at all.
		if (trackerIds != null && trackerIds.isEmpty()) {
			return new PaginatedDtoList<TrackerItemDto>(pageNumber + 1, objectsPerPage, Collections.<TrackerItemDto>emptyList(), 0);
		}
		String expression = criteria.getCriteria();
		parameters.put("criteria", expression);

		List<TrackerItemDto> found = Collections.emptyList();
		// The count runs before ordering is added to the map, and the rows are fetched only when
		// the count is positive, so an empty result costs one query.
		Integer total = (Integer)findObject(COUNT_TRACKER_ITEMS, parameters);
		if (total != null && total.intValue() > 0) {
			String orderBy = criteria.getOrderBy();
			if (StringUtils.isNotBlank(orderBy)) {
				parameters.put("orderBy", orderBy);
			}
			// pageNumber is passed on as given, and the returned list reports pageNumber + 1. A
			// caller passing 0 thus gets the first page reported as page 1.
			found = findList(FIND_TRACKER_ITEMS, parameters, pageNumber, objectsPerPage);
			if (found != null && !found.isEmpty()) {
				// The fetched rows go through a row handler with parent resolution and all
				// references, and the list the handler collects replaces them; the handler is
				// closed even if resolution throws.
				TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlMapInstance(), user, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
				try {
					for (TrackerItemDto item : found) {
						rowHandler.handleRow(item);
					}
					found = rowHandler.getRows();
				} finally {
					rowHandler.close();
				}
			}
		}
		return new PaginatedDtoList<TrackerItemDto>(pageNumber + 1, objectsPerPage, found, total != null ? total.intValue() : 0);
	}

	public List<TrackerItemDto> findNotIndexed(boolean onlyNotIndexed) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("onlyNotIndexed", onlyNotIndexed);
		// Returns only the first page of 500 rows, so callers process items in slices of at most
		// 500 per call.
		return findList("findNotIndexedTrackerItems", params, 0, 500);
	}

	public List<IdentifiableFieldValueDto> findNotIndexedFieldValues(Integer maxItemId, boolean onlyNotIndexed) {
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("maxItemId", maxItemId);
		params.put("onlyNotIndexed", onlyNotIndexed);
		return findList("findNotIndexedItemFieldValues", params);
	}

	public void setIndexed(List< ? > ids, boolean indexed) {
		// Items, ids or dtos are reduced to ids; an empty result runs no statement.
		ids = PersistenceUtils.grabIds(ids);
		if (ids != null && !ids.isEmpty()) {
			super.batch(2, indexed ? "updateTrackerItemAsIndexed" : "updateTrackerItemNotIndexed", ids);
		}
	}

	public void setAllUnIndexed() {
		// Runs the not-indexed statement with no parameter map at all.
		super.update("updateTrackerItemNotIndexed", (Map<String, Object>)null);
	}

	@Override
	protected List<TrackerItemDto> findListByIds(UserDto user, Collection<Integer> itemIds) {
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		// Loads by id with all columns and every reference resolved, uncached and without a user.
		parameters.put("taskIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("TASK.id", itemIds));
		return findTrackerItemDtos(null, FIND_TRACKER_ITEMS, parameters, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, false);
	}

	@Override
	public List<TrackerItemDto> findById(UserDto user, Collection< ? > itemIds, boolean allColumns, boolean resolveParent, List<Integer> references) {
		// The shortcut applies only when references is the very RESOLVE_ALL_REFERENCES list object
		// (reference equality, not equals); then the base class findById handles the load.
		if (allColumns && resolveParent && references == TrackerItemRowHandler.RESOLVE_ALL_REFERENCES) {
			return findById(user, itemIds);
		}
		itemIds = PersistenceUtils.grabIds(itemIds);
		if (itemIds != null && !itemIds.isEmpty()) {
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("taskIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("TASK.id", itemIds));
			// Without all columns only the reference columns are selected. These lookups go
			// through the query cache, so repeated id sets can be served from it.
			List<TrackerItemDto> result = findTrackerItemDtos(user, allColumns ? FIND_TRACKER_ITEMS : "selectOnlyItemReferenceColumns", parameters, resolveParent, references, true);
			return result;
		}
		getLogger().warn("No ID is given");
		return Collections.emptyList();
	}

	@Override
	public List<TrackerItemDto> findSubItems(UserDto user, TrackerItemDto parent) {
		List<TrackerItemDto> result = Collections.emptyList();
		if (parent != null && parent.getId() != null) {
			HashMap<String, Object> parameters = new HashMap<String, Object>(2);
			parameters.put("parentId", parent.getId());
			// Parent resolution is off because the parent is already known; every child is linked
			// to the given parent object, and the list returned by the user's entity cache
			// replaces the query result.
			result = findTrackerItemDtos(null, FIND_TRACKER_ITEMS, parameters, false, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, true);
			if (result != null && !result.isEmpty()) {
				// link the found children to the given parent
				for (TrackerItemDto child : result) {
					child.setParent(parent);
				}
				result = EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_TYPE, result);
			}
		}
		return result;
	}

	public List<TrackerItemDto> findByUser(UserDto user, Collection< ? > trackerIds, int timeFilter)
	{
		// The four user wrappers differ only in which roles they include: all three, assigned
		// only, submitted only or supervised only, with the user as both viewer and subject.
		return findByUser(user, trackerIds, timeFilter, true, true, true, user);
	}

	public List<TrackerItemDto> findAssignedItemsByUser(UserDto user, Collection< ? > trackerIds, int timeFilter)
	{
		return findByUser(user, trackerIds, timeFilter, true, false, false, user);
	}

	public List<TrackerItemDto> findSubmittedItemsByUser(UserDto user, Collection< ? > trackerIds, int timeFilter)
	{
		return findByUser(user, trackerIds, timeFilter, false, true, false, user);
	}

	public List<TrackerItemDto> findSupervisedItemsByUser(UserDto user, Collection< ? > trackerIds, int timeFilter)
	{
		return findByUser(user, trackerIds, timeFilter, false, false, true, user);
	}

	public Integer findCreatedAfterCount(Date since) {
		HashMap<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("since", since);
		return (Integer)super.findObject("findTrackerItemCreatedAfterCount", parameters);
	}

	public List<TrackerItemDto> findByTracker(Integer trackerId) {
		List< Integer > trackerIds = PersistenceUtils.createSingleItemList( trackerId );

		HashMap<String, Object> parameters = new HashMap<String, Object>(4);

		parameters.put( "trackerIdInClause", dataAccessSupport.getDatabaseProvider().getInClause( "TASK.type_id", trackerIds ) );

		return findTrackerItemDtos(null, FIND_TRACKER_ITEMS, parameters, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, false);
	}

	/**
	 * Returns null when no tracker is given. Codes 1 to 10 each set one flag for the SQL map, and
	 * any other code adds no filter, whereas getUserQueryParams throws on an unknown code.
	 */
	protected Map<String, Object> getTrackerQueryParams(UserDto user, List<Integer> trackerIds, boolean onlyOpen, int filter) {
		if (trackerIds == null || trackerIds.isEmpty()) {
			getLogger().warn("No tracker is given");
			return null;
		}
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("trackerIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("TASK.type_id", trackerIds));

		prepareDateSymbols(parameters);

		if (onlyOpen) { //We need only the open
			parameters.put( "onlyOpen", Boolean.TRUE );
		}

		switch (filter) {
			case 0:
				break;
			case 1:
				parameters.put( "onlyOverdue", Boolean.TRUE );
				break;
			case 2:
				parameters.put( "onlyToday", Boolean.TRUE );
				break;
			case 3:
				parameters.put( "onlyTodayAndOverdue", Boolean.TRUE );
				break;
			case 4:
				parameters.put( "onlyTomorrow", Boolean.TRUE );
				break;
			case 5:
				parameters.put( "onlyNext7Days", Boolean.TRUE );
				break;
			case 6:
				parameters.put( "onlyNext7DaysAndOverdue", Boolean.TRUE );
				break;
			case 7:
				parameters.put( "onlyCurrentMonth", Boolean.TRUE );
				break;
			case 8:
				parameters.put( "onlyOvertime", Boolean.TRUE );
				break;
			case 9:
				parameters.put( "onlyDelayed", Boolean.TRUE );
				break;
			case 10:
				parameters.put( "onlyWithApproval", Boolean.TRUE );
				break;
		}
		return parameters;
	}

	/**
	 * The two shorter paginated overloads load all columns, resolve parents and resolve all
	 * references.
	 */
	public PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto user, Collection< ? > trackers, boolean onlyOpen, PaginatedDtoList< ? > page)
	{
		return findByTrackers(user, trackers, onlyOpen, 0, true, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, page);
	}

	public PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto user, Collection< ? > trackers, boolean onlyOpen, int filter, PaginatedDtoList< ? > page)
	{
		return findByTrackers(user, trackers, onlyOpen, filter, true, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, page);
	}

	public PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, boolean onlyOpen, int filter,
				   boolean allColumns, boolean resolveParent, List<Integer> resolveRefs, PaginatedDtoList< ? > page)
	{
		PaginatedDtoList<TrackerItemDto> result = null;
		List<Integer> trackerIds = PersistenceUtils.grabIds( trackers );
		Map<String, Object> parameters = getTrackerQueryParams(user, trackerIds, onlyOpen, filter);
		// Short-circuits when getTrackerQueryParams returned null, so the view filter never sees a
		// null tracker list. An empty visible set yields an empty page with zero page size and no
		// query.
		if (parameters == null || addUserViewRestrictions(user, trackerIds, parameters).isEmpty()) { // there is nothing to do
			result = new PaginatedDtoList<TrackerItemDto>(1, 0, Collections.<TrackerItemDto>emptyList(), 0);
		} else {
			result = findTrackerItemPage(user, allColumns ? FIND_TRACKER_ITEMS : "selectOnlyItemReferenceColumns", parameters, resolveParent, resolveRefs, page);
		}
		return result;
	}

	public List<TrackerItemDto> findByTrackers(UserDto user, Collection trackers, boolean onlyOpen) {
		return findByTrackers(user, trackers, onlyOpen, 0);
	}

	public List<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, boolean onlyOpen, int filter) {
		return findByTrackers(user, trackers, onlyOpen, filter, true, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
	}

	/**
	 * The tracker set is used as given here, without addUserViewRestrictions, and the rows are
	 * loaded uncached.
	 */
	public List<TrackerItemDto> findByTrackers(UserDto user, Collection< ? > trackers, boolean onlyOpen, int filter,
											   boolean allColumns, boolean resolveParent, List<Integer> resolveRefs) {
		List<TrackerItemDto> result = Collections.emptyList();
		Map<String, Object> parameters = getTrackerQueryParams(user, PersistenceUtils.grabIds(trackers), onlyOpen, filter);
		if (parameters != null) {
			result = findTrackerItemDtos(user, allColumns ? FIND_TRACKER_ITEMS : "selectOnlyItemReferenceColumns", parameters, resolveParent, resolveRefs, false);
		}
		return result;
	}

	public List<TrackerItemDto> findRecentTrackerItems(UserDto user, Collection< ? > trackerIds, int maxRows) {
		return findRecentTrackerItems(user, trackerIds, maxRows, null);
	}

	public List<TrackerItemDto> findRecentTrackerItems(UserDto user, Collection< ? > trackerIds, int maxRows, Date modifiedAfter) {
		List<TrackerItemDto> result = Collections.emptyList();
		trackerIds = PersistenceUtils.grabIds(trackerIds);
		// An explicitly empty tracker list returns nothing, while a null list goes on to the
		// query.
		if (trackerIds != null && trackerIds.isEmpty()) { // no tracker is given
			return Collections.emptyList();
		}
		Map<String, Object> params = new HashMap<String, Object>(3);
		params.put("trackerIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("TASK.type_id", trackerIds));
		if (modifiedAfter != null) {
			params.put("modifiedAfter", modifiedAfter);
		}
		// Phase one runs with only the permission references resolved, which keeps the scan cheap.
		// The handler stops accepting rows after maxRows, which ends the loop through isTruncated.
		TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlMapInstance(), user, false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
		try {
			rowHandler.setMaxRows(maxRows);
			int i = 0;
			while (!rowHandler.isTruncated()) {
				List<TrackerItemDto> found = findList("selectLatestModifiedTrackerItems", params, i, PAGE_SIZE);
				for (TrackerItemDto item : found) {
					rowHandler.handleRow(item);
				}
				// A page shorter than PAGE_SIZE is the last one. For example, 700 matching rows
				// give pages of 512 and 188, and the loop stops after the second page.
				if (found.size() < PAGE_SIZE) {
					break;
				}
				i++;
			}
			result = rowHandler.getRows();
			if (!result.isEmpty()) {
				params.clear();
				params.put("taskIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("TASK.id", PersistenceUtils.grabIds(result)));
				// The handler is reset and switched to all references before reuse, so phase two
				// reloads only the selected ids, fully resolved.
				rowHandler.reset();
				rowHandler.setResolveReferences(TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
				findWithRowHandler(FIND_TRACKER_ITEMS, params, rowHandler);
				List<TrackerItemDto> items = rowHandler.getRows();
				Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(items);
				// Puts the fully loaded items back into the phase-one order; an id missing from
				// the reload is dropped from the result.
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
			return result;
		} finally {
			rowHandler.close();
		}
	}

	public List<TrackerItemDto> findRelatedIssues(UserDto user, Integer taskId, List<Integer> resolveRefs) {
		List<TrackerItemDto> result = Collections.emptyList();
		if (taskId != null) {
			Map<String, Object> parameters = new HashMap<String, Object>(2);
			parameters.put("taskId", taskId);
			// Related items are resolved with parents and through the query cache; a null task id
			// returns an empty list.
			result = findTrackerItemDtos(user, "findRelatedIssues", parameters, true, resolveRefs, true);
		}
		return result;
	}

	protected void prepareData(TrackerItemDto item) {
		// The name is cut to 255 characters. A closed item keeps its close time or takes its
		// modification time, and an open item always loses its close time.
		item.setName(PersistenceUtils.truncateString(item.getName(), 255));
		if (item.isClosed()) {
	        if (item.getClosedAt() == null) {
	        	item.setClosedAt(item.getModifiedAt());
	        }
        } else { // reseting closed date
	        item.setClosedAt(null);
        }
		if (item.getPriority() == null) {
			// Only an item without a priority gets one: the first option in the value iteration
			// order of the tracker's priority choice map. If the tracker has no priority options,
			// the priority stays null.
			Map<Object, TrackerChoiceOptionDto> priorities = trackerLayoutDao.getTrackerChoiceOptions(item.getTracker())
					.get(TrackerItemFieldHandler.PRIORITY_LABEL_ID);
			if (priorities != null && !priorities.isEmpty()) {
				TrackerChoiceOptionDto priority = priorities.values().iterator().next();
				item.setNamedPriority(priority);
			}
		}
	}

	/**
	 * Puts the date bounds used by the SQL time filters: today, yesterday, tomorrow, the day seven
	 * days ahead, and the first and last instant of the current month.
	 */
	private void prepareDateSymbols(Map<String, Object> parameters) {
		parameters.put("today",PersistenceUtils.getToday());
		parameters.put("yesterday",PersistenceUtils.getToday(-1));
		parameters.put("tomorrow",PersistenceUtils.getToday(1));
		parameters.put("in7days",PersistenceUtils.getToday(7));

		// initializing field 'thisMonthBegin' to the beginning of the current month
		Calendar thisMonthBegin = Calendar.getInstance();
		// Each field is set to its calendar minimum, which gives day 1 at 00:00:00.000 of the
		// current month.
		thisMonthBegin.set(Calendar.DAY_OF_MONTH, thisMonthBegin.getMinimum(Calendar.DAY_OF_MONTH));
		thisMonthBegin.set(Calendar.HOUR_OF_DAY, thisMonthBegin.getMinimum(Calendar.HOUR_OF_DAY));
		thisMonthBegin.set(Calendar.MINUTE, thisMonthBegin.getMinimum(Calendar.MINUTE));
		thisMonthBegin.set(Calendar.SECOND, thisMonthBegin.getMinimum(Calendar.SECOND));
		thisMonthBegin.set(Calendar.MILLISECOND, thisMonthBegin.getMinimum(Calendar.MILLISECOND));
		parameters.put("thisMonthBegin", new Timestamp(thisMonthBegin.getTimeInMillis()));

		// initializing field 'thisMonthEnd' to the last millisecond of the current month
		Calendar thisMonthEnd = Calendar.getInstance();
		// The time fields take their maximums (23:59:59.999) and the day takes the month's actual
		// maximum, so in a 30-day month the value is day 30 at 23:59:59.999.
		thisMonthEnd.set(Calendar.HOUR_OF_DAY, thisMonthEnd.getMaximum(Calendar.HOUR_OF_DAY));
		thisMonthEnd.set(Calendar.MINUTE, thisMonthEnd.getMaximum(Calendar.MINUTE));
		thisMonthEnd.set(Calendar.SECOND, thisMonthEnd.getMaximum(Calendar.SECOND));
		thisMonthEnd.set(Calendar.MILLISECOND, thisMonthEnd.getMaximum(Calendar.MILLISECOND));
		thisMonthEnd.set(Calendar.DAY_OF_MONTH, thisMonthEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
		parameters.put("thisMonthEnd", new Timestamp(thisMonthEnd.getTimeInMillis()));
	}

	/**
	 * Adds the role filters for one user. Submitted items use a flag, while assigned and
	 * supervised items become label ids; onlyDirectUserItems is set only when some label id is
	 * present. A viewer different from the user with a non-empty restricted list adds viewerId and
	 * a bare-id restricted clause. A null map or user returns the map unchanged.
	 */
	private Map<String, Object> prepareUserParams(Map<String, Object> params, UserDto user, boolean includeAssignedTo,
			boolean includeSubmittedBy, boolean includeSupervisedBy, boolean onlyDirectUserItems, UserDto viewer, Collection<?> restricted) {
		if (params != null && user != null && user.getId() != null) {
			List<Integer> labelIds = new ArrayList<Integer>(2);
			params.put("userId", user.getId());
			if (includeSubmittedBy) {
				params.put("submittedByUser", Boolean.TRUE);
			}
			if (includeAssignedTo) {
				labelIds.add(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID);
			}
			if (includeSupervisedBy) {
				labelIds.add(TrackerItemFieldHandler.SUPERVISOR_LABEL_ID);
			}
			if (!labelIds.isEmpty()) {
				params.put("labelIds", labelIds);
				params.put("onlyDirectUserItems", onlyDirectUserItems);
			}
			if (viewer != null && viewer.getId() != null && !viewer.getId().equals(user.getId())) {
				restricted = PersistenceUtils.grabIds(restricted);
				if (restricted != null && !restricted.isEmpty()) {
					params.put("viewerId", viewer.getId());
					// restrict the items of the viewer in the given trackers
					params.put("restricted", dataAccessSupport.getDatabaseProvider().getInClause("", restricted));
				}
			}
		}
		return params;
	}

	protected Map<String, Object> getUserQueryParams( UserDto user, Collection< ? > trackerIds, int timeFilter,
			boolean includeAssignedTo, boolean includeSubmittedBy, boolean includeSupervisedBy, boolean onlyDirectUserItems,
			UserDto forUser, Collection< ? > restricted)
	{
		// forUser is the user whose items are listed and defaults to user. user itself is passed
		// on as the viewer, so restrictions apply only when the two differ.
		if ( forUser == null || forUser.getId() == null ) forUser = user;
		if ( forUser == null || forUser.getId() == null )
		{
			getLogger().warn( "No user ID is given" );
			return null;
		}

		// With no role selected, only filter code 10 is accepted; every other code throws.
		if (!includeAssignedTo && !includeSubmittedBy && !includeSupervisedBy
				&& timeFilter != 10)
		{
			throw new IllegalArgumentException( "At least one of includeAssignedTo, includeSubmittedBy or includeSupervisedBy must be true" );
		}

		trackerIds = PersistenceUtils.grabIds( trackerIds );
		// An explicitly empty tracker list gives null, which callers turn into an empty result,
		// while a null list means every tracker.
		if ( trackerIds != null && trackerIds.isEmpty() )
		{
			getLogger().warn( "Empty trackerId list given" );
			return null;
		}

		Map<String, Object> parameters = prepareUserParams( new HashMap<String, Object>(), forUser, includeAssignedTo,
			includeSubmittedBy, includeSupervisedBy, onlyDirectUserItems, user, restricted );

		// prepare date filters
		prepareDateSymbols(parameters);
		if (trackerIds != null) {
			parameters.put( "trackerIdInClause", dataAccessSupport.getDatabaseProvider().getInClause( "TASK.type_id", trackerIds ) );
		}
		// Closed items are always filtered out, whatever the time filter.
		parameters.put( "onlyOpen", Boolean.TRUE ); // filter out closed items
		switch ( timeFilter )
		{
			case 0:
				break;

			case 1:
				parameters.put( "onlyOverdue", Boolean.TRUE );
				break;

			case 2:
				parameters.put( "onlyToday", Boolean.TRUE );
				break;

			case 3:
				parameters.put( "onlyTodayAndOverdue", Boolean.TRUE );
				break;

			case 4:
				parameters.put( "onlyTomorrow", Boolean.TRUE );
				break;

			case 5:
				parameters.put( "onlyNext7Days", Boolean.TRUE );
				break;

			case 6:
				parameters.put( "onlyNext7DaysAndOverdue", Boolean.TRUE );
				break;

			case 7:
				parameters.put( "onlyCurrentMonth", Boolean.TRUE );
				break;

			case 8:
				parameters.put( "onlyOvertime", Boolean.TRUE );
				break;

			case 9:
				parameters.put( "onlyDelayed", Boolean.TRUE );
				break;

			case 10:
				parameters.put( "onlyWithApproval", Boolean.TRUE );
				break;

			default:
				// Unlike getTrackerQueryParams, an unknown filter code here is rejected with
				// IllegalStateException.
				throw new IllegalStateException();
		}
		return parameters;
	}

	/**
	 * Translates the sort criterion and sort direction of the page to an SQL order by clause.
	 * 
	 * @param page
	 *            which will provide sort attributes
	 * @return The orderBy string to be attached to the query. Returns null if no sorting is possible.
	 */
	protected String getOrderBy(PaginatedDtoList< ? > page) {
		String orderBy = null;
	    if (page != null && StringUtils.isNotBlank(page.getSortCriterion())) {
			String sortProperty = page.getSortCriterion();
			// For example, "sortModifiedAt" becomes "modifiedAt", is translated to a label id and
			// then to a column, and a descending page yields that column followed by " DESC". An
			// unknown property or column gives null.
			if (sortProperty.startsWith("sort")) {
				// strip the "sort" prefix of the property name, such as sortModifiedAt vs modifiedAt
				sortProperty = StringUtils.uncapitalize(sortProperty.substring(4));
			}
			Integer sortFieldId = trackerItemPropertyLabelIdTranslator.getLabelId(sortProperty);
	        if (sortFieldId != null) { // translate to column name
	        	String column = TrackerItemRestrictions.getSqlOrderByName(sortFieldId.intValue());
	        	if (column != null) { // append direction if column name is not null
	    			orderBy = column + (page.getSortDirection() == SortOrderEnum.DESCENDING ? " DESC" : " ASC");
	        	}
			}
		}
		return orderBy;
	}

	public PaginatedDtoList<TrackerItemDto> findByUser(UserDto user, Collection< ? > trackerIds, int timeFilter,
			boolean includeAssignedTo, boolean includeSubmittedBy, boolean includeSupervisedBy, boolean onlyDirectUserItems,
			UserDto forUser, Collection< ? > restricted, PaginatedDtoList<TrackerItemDto> page)
	{
		PaginatedDtoList<TrackerItemDto> result = null;
		Map<String, Object> parameters = getUserQueryParams( user, trackerIds, timeFilter, includeAssignedTo,
				includeSubmittedBy, includeSupervisedBy, onlyDirectUserItems, forUser, restricted );
		if ( parameters == null )
		{
			result = new PaginatedDtoList<TrackerItemDto>( 1, 0, Collections.<TrackerItemDto> emptyList(), 0 );
		}
		else
		{
			// A page without a sort criterion is changed in place to modification time descending
			// before the query, so the caller's page object keeps that sort afterwards.
			if (page.getSortCriterion() == null) {
				page.setSortCriterion( "sortModifiedAt" );
				page.setSortDirection( SortOrderEnum.DESCENDING );
			}
			// The page's search id is passed as the criteria expression, so the SQL map can
			// combine it with the user filters.
			parameters.put( "criteria", page.getSearchId() );

			// Always loads all columns with parents and every reference resolved, counting first
			// and then fetching the requested page.
			result = findTrackerItemPage( user, FIND_TRACKER_ITEMS, parameters, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, page );
		}
		return result;
	}

	public List<TrackerItemDto> findByUser(UserDto user, Collection< ? > trackerIds, int timeFilter, boolean includeAssignedTo, boolean includeSubmittedBy,
		boolean includeSupervisedBy, UserDto forUser) {
		List<TrackerItemDto> result = Collections.emptyList();
		Map<String, Object> parameters = getUserQueryParams( user, trackerIds, timeFilter, includeAssignedTo,
			includeSubmittedBy, includeSupervisedBy, false, forUser, null );
		if (parameters != null) {
			// The list variant takes no restricted trackers and loads uncached.
			result = findTrackerItemDtos(user, FIND_TRACKER_ITEMS, parameters, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, false);
		}
		return result;
	}

	public List<TrackerItemDto> findRecentUserItems(UserDto user, Collection< ? > trackerIds, boolean includeAssignedTo,
													boolean includeSubmittedBy, boolean includeSupervisedBy, boolean onlyDirectUserItems, int maxRows) {
		if (user == null || user.getId() == null) {
			getLogger().warn("No user ID is given");
			return Collections.emptyList();
		}
		
		if (!includeAssignedTo && !includeSubmittedBy && !includeSupervisedBy) {
			throw new IllegalArgumentException( "At least one of includeAssignedTo, includeSubmittedBy or includeSupervisedBy must be true" );
		}
		
		// No viewer or restricted trackers are passed, so the user sees all of their own items in
		// the given trackers; a null or empty tracker list adds no tracker clause.
		Map<String, Object> params = prepareUserParams( new HashMap<String, Object>(8), user, includeAssignedTo,
			includeSubmittedBy, includeSupervisedBy, onlyDirectUserItems, null, null );
		trackerIds = PersistenceUtils.grabIds(trackerIds);
		if (trackerIds != null && !trackerIds.isEmpty()) {
			params.put("trackerIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("TASK.type_id", trackerIds));
		}
		// Fetches at most maxRows rows from the first page, then reloads them through findById and
		// keeps this ordering, dropping any id the reload does not return.
		List<TrackerItemDto> found = findList("selectLatestModifiedUserItems", params, 0, maxRows);
		if (!found.isEmpty()) {
			// replace the found items with the fully loaded ones, keeping their order
			List<TrackerItemDto> items = findById(user, found);
			Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(items);
			ListIterator<TrackerItemDto> it = found.listIterator();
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
		return found;
	}

	public List<TrackerItemDto> findSubscribedBy(UserDto user)
	{
		List<TrackerItemDto> result = Collections.emptyList();
		if ( user != null && user.getId() != null )
		{
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put( "subscriber", user.getId() );
			// Only open items the user subscribes to, loaded uncached with all references.
			parameters.put( "onlyOpen", Boolean.TRUE );
			result = findTrackerItemDtos( user, FIND_TRACKER_ITEMS, parameters, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, false );
		}
		return result;
	}

	public UserProjectItemStatsDto getUserItemStats(UserDto user, Collection< ? > trackerIds, boolean includeAssignedTo,
		boolean includeSubmittedBy, boolean includeSupervisedBy, boolean onlyDirectUserItems, UserDto viewer, Collection<?> restricted )
	{
		Map<String, Object> params = prepareUserParams( new HashMap<String, Object>(), user, includeAssignedTo,
			includeSubmittedBy, includeSupervisedBy, onlyDirectUserItems, viewer, restricted );
		prepareDateSymbols( params );
		trackerIds = PersistenceUtils.grabIds( trackerIds );
		if ( trackerIds != null && !trackerIds.isEmpty() )
		{
			params.put( "trackerIdInClause",
				dataAccessSupport.getDatabaseProvider().getInClause( "TASK.type_id", trackerIds ) );
		}
		// One aggregate row for the chosen roles, with the date symbols present so the statement
		// can count due-date buckets.
		return (UserProjectItemStatsDto)findObject( "selectItemStatsByUser", params );
	}

	public UserTrackerItemStatsDto getUserItemsStats( UserDto user, Collection< ? > trackers )
	{
		return getUserItemsStats(user, trackers, false, null, null);
	}

	public UserTrackerItemStatsDto getUserItemsStats( UserDto user, Collection< ? > trackers, boolean onlyDirectUserItems,
			UserDto viewer, Collection< ? > restricted)
	{
		// Runs one statement four times over one parameter map that is edited between calls, so
		// the order matters: first all three roles, then submitted only, then assigned only, then
		// supervised only. onlyDirectUserItems remains in the map through all four runs.
		String query = "selectItemStatsByUser";
		UserTrackerItemStatsDto stats = new UserTrackerItemStatsDto();
		Map<String, Object> params = prepareUserParams( new HashMap<String, Object>(), user, true, true, true, onlyDirectUserItems, viewer, restricted );
		prepareDateSymbols(params);
		trackers = PersistenceUtils.grabIds( trackers );
		if ( trackers != null && !trackers.isEmpty() ) {
			params.put("trackerIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("TASK.type_id", trackers));
		}
		stats.setAllStats( (UserProjectItemStatsDto)findObject( query, params ) );
		// Dropping labelIds leaves only the submittedByUser flag, which limits the second run to
		// submitted items.
		params.remove( "labelIds" ); // clear labels, keep submittedByUser=true
		stats.setSubmittedStats( (UserProjectItemStatsDto)findObject( query, params ) );
		params.remove( "submittedByUser" );
		params.put("labelIds", PersistenceUtils.createSingleItemList(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID)); // set assigned to only
		stats.setAssignedStats( (UserProjectItemStatsDto)findObject( query, params ) );
		params.put("labelIds", PersistenceUtils.createSingleItemList(TrackerItemFieldHandler.SUPERVISOR_LABEL_ID)); // set supervisor only
		stats.setSupervisedStats( (UserProjectItemStatsDto)findObject( query, params ) );
		return stats;
	}

	public List<UserProjectItemStatsDto> getUserProjectItemStats(UserDto user, Collection< ? > projectIds,
		boolean includeAssignedTo, boolean includeSubmittedBy, boolean includeSupervisedBy, boolean onlyDirectUserItems, UserDto viewer, Collection< ? > restricted) {
		// Project ids are passed as a plain list rather than an in-clause, and a null or empty
		// list adds no project restriction.
		Map<String, Object> params = prepareUserParams(new HashMap<String, Object>(), user, includeAssignedTo, includeSubmittedBy, includeSupervisedBy, onlyDirectUserItems, viewer, restricted);
		prepareDateSymbols(params);
		projectIds = PersistenceUtils.grabIds(projectIds);
		if (projectIds != null && !projectIds.isEmpty()) {
		    params.put("projectIds", projectIds);
		}
	    return findList("selectProjectItemStatsByUser", params);
    }

	public List<UserTrackerItemsGroupedByProjectDto> getUserItemsStatsGroupByProjects( UserDto user, Collection< ? > trackers )
	{
		return getUserItemsStatsGroupByProjects(user, trackers, false, null, null);
	}

	public List<UserTrackerItemsGroupedByProjectDto> getUserItemsStatsGroupByProjects( UserDto user, Collection< ? > trackers,
			boolean onlyDirectUserItems, UserDto viewer, Collection< ? > restricted)
	{
		String query = "selectProjectItemStatsByUser";
		// A LinkedHashMap keeps the project order of the first run; projects that appear only in a
		// later run are added at the end.
		Map<Integer, UserTrackerItemsGroupedByProjectDto> result = new LinkedHashMap<Integer, UserTrackerItemsGroupedByProjectDto>();
		Map<String, Object> params = prepareUserParams(new HashMap<String, Object>(), user, true, true, true, onlyDirectUserItems, viewer, restricted);
		prepareDateSymbols(params);
		trackers = PersistenceUtils.grabIds(trackers);
		if (trackers != null && !trackers.isEmpty()) {
			params.put("trackerIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("TASK.type_id", trackers));
		}
		List<UserProjectItemStatsDto> foundStats = findList(query, params);
		// The role-specific runs happen only when the all-roles run found something, so a user
		// with no items costs one query.
		if (foundStats != null && !foundStats.isEmpty()) {
			for (UserProjectItemStatsDto stats : foundStats) {
				UserTrackerItemsGroupedByProjectDto proj = new UserTrackerItemsGroupedByProjectDto(stats.getProject());
				result.put(stats.getProject().getId(), proj);
				proj.setAllStats(stats);
			}
			params.remove( "labelIds" ); // clear labels, keep submittedByUser=true
			// Each later run fills one slot per project; a project missing from the all-roles run
			// gets a fresh group holding only that run's stats.
			if ((foundStats = findList(query, params)) != null && !foundStats.isEmpty()) {
				for (UserProjectItemStatsDto stats : foundStats) {
					UserTrackerItemsGroupedByProjectDto proj = result.get(stats.getProject().getId());
					if (proj == null) { // project not found among all stats
						proj = new UserTrackerItemsGroupedByProjectDto(stats.getProject());
						result.put(stats.getProject().getId(), proj);
					}
					proj.setSubmittedStats(stats);
				}
			}
			params.remove( "submittedByUser" );
			params.put("labelIds", PersistenceUtils.createSingleItemList(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID)); // set assigned to only
			if ((foundStats = findList(query, params)) != null && !foundStats.isEmpty()) {
				for (UserProjectItemStatsDto stats : foundStats) {
					UserTrackerItemsGroupedByProjectDto proj = result.get(stats.getProject().getId());
					if (proj == null) { // project not found among all stats
						proj = new UserTrackerItemsGroupedByProjectDto(stats.getProject());
						result.put(stats.getProject().getId(), proj);
					}
					proj.setAssignedStats(stats);
				}
			}
			params.put("labelIds", PersistenceUtils.createSingleItemList(TrackerItemFieldHandler.SUPERVISOR_LABEL_ID)); // set supervisor only
			if ((foundStats = findList(query, params)) != null && !foundStats.isEmpty()) {
				for (UserProjectItemStatsDto stats : foundStats) {
					UserTrackerItemsGroupedByProjectDto proj = result.get(stats.getProject().getId());
					if (proj == null) { // project not found among all stats
						proj = new UserTrackerItemsGroupedByProjectDto(stats.getProject());
						result.put(stats.getProject().getId(), proj);
					}
					proj.setSupervisedStats(stats);
				}
			}
		}
		return new ArrayList<UserTrackerItemsGroupedByProjectDto>(result.values());
	}

	public List<TrackerStatsDto> getItemsStats(UserDto user, Collection< ? > trackerIds, Collection< ? > restricted, boolean groupByProject) {
		trackerIds = PersistenceUtils.grabIds(trackerIds);
		if (trackerIds != null && !trackerIds.isEmpty()) {
			Map<String, Object> parameters = new HashMap<String, Object>();
			prepareDateSymbols(parameters);
			// user must be non-null here, because its id is read without a check.
			parameters.put("viewerId", user.getId());
			parameters.put("trackerIds", trackerIds);
			restricted = PersistenceUtils.grabIds(restricted);
			if (restricted != null && !restricted.isEmpty()) {
				String restrictedTrackerIds = dataAccessSupport.getDatabaseProvider().getInClause("", restricted);
			 	parameters.put("restricted", restrictedTrackerIds);
				// count only user items in restricted trackers
				Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("userId", user.getId());
				params.put("labelIds", TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
				params.put("restricted", restrictedTrackerIds);
				List<Integer> userItemsInRestrictedTrackers = findList("findUserItemsInRestrictedTrackers", params);
				if (userItemsInRestrictedTrackers!= null && !userItemsInRestrictedTrackers.isEmpty()) {
					parameters.put("userItemsInRestrictedTrackers",
							dataAccessSupport.getDatabaseProvider().getInClause("", userItemsInRestrictedTrackers));
				}
			}
			parameters.put("groupByProject", groupByProject);

			List<TrackerStatsDto> result = findList("selectTrackerItemStats", parameters);
			if (result != null && !result.isEmpty()) { // divide the counts by the number of subscribers
				// The query's list is copied into an ArrayList so that entries can be replaced
				// through the iterator.
				result = new ArrayList<TrackerStatsDto>(result);
				ListIterator<TrackerStatsDto> it = result.listIterator();
				while (it.hasNext()) {
	                TrackerStatsDto trackerStat = it.next();
	                Integer subscribers = trackerStat.getSubscribers();
	                // Each row with a positive subscriber count is cloned and every count is
	                // divided by it using integer division, so the row objects from the query stay
	                // unchanged. For example, 10 open items with 3 subscribers become 3. Rows with
	                // no subscribers are kept as they are.
	                if (subscribers != null && subscribers.intValue() > 0) {
	                	int nrOfSubscribes = subscribers.intValue();
	                	trackerStat = (TrackerStatsDto)trackerStat.clone();
	                	Integer data = trackerStat.getOpenItems();
	                	if (data != null) {
	                		data = data.intValue() / nrOfSubscribes;
	                		trackerStat.setOpenItems(data);
	                	}
	                	data = trackerStat.getOpenTasks();
	                	if (data != null) {
	                		data = data.intValue() / nrOfSubscribes;
	                		trackerStat.setOpenTasks(data);
	                	}
	                	data = trackerStat.getClosedTasks();
	                	if (data != null) {
	                		data = data.intValue() / nrOfSubscribes;
	                		trackerStat.setClosedTasks(data);
	                	}
	                	data = trackerStat.getOpenBugs();
	                	if (data != null) {
	                		data = data.intValue() / nrOfSubscribes;
	                		trackerStat.setOpenBugs(data);
	                	}
	                	data = trackerStat.getClosedBugs();
	                	if (data != null) {
	                		data = data.intValue() / nrOfSubscribes;
	                		trackerStat.setClosedBugs(data);
	                	}
	                	data = trackerStat.getAllItems();
	                	if (data != null) {
	                		data = data.intValue() / nrOfSubscribes;
	                		trackerStat.setAllItems(data);
	                	}
	                	data = trackerStat.getSubmittedByUser();
	                	if (data != null) {
	                		data = data.intValue() / nrOfSubscribes;
	                		trackerStat.setSubmittedByUser(data);
	                	}
	                	data = trackerStat.getAssignedToUser();
	                	if (data != null) {
	                		data = data.intValue() / nrOfSubscribes;
	                		trackerStat.setAssignedToUser(data);
	                	}
	                	it.set(trackerStat);
	                }
                }
			}
			return result;
		}
		return Collections.emptyList();
	}

	public void createDailyStats(Collection<?> trackers, Date date) {
		// Trackers are reduced to ids; an empty set runs nothing.
		trackers = PersistenceUtils.grabIds(trackers);
		if (trackers != null && !trackers.isEmpty()) {
			SqlMapClient sqlMap = getSqlMapInstance();
			try {
				sqlMap.startTransaction();
				Map<String, Object> parameters = new HashMap<String, Object>(8);
				parameters.put("typeIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("type_id", trackers));
				// The date is cut to midnight, and the day's existing rows for these trackers are
				// deleted before the insert in the same transaction, so a rerun for the same day
				// replaces the rows rather than adding more.
				parameters.put("date", DateUtils.truncate(date, Calendar.DATE));
				sqlMap.delete("deleteDailyTrackersStats", parameters);
				// The fixed field ids 14 and 30 are passed under the names the insert statement
				// expects.
				parameters.put("SEVERITY_LABEL_ID", 14);
				parameters.put("MILESTONES_LABEL_ID", 30);
				String sqlId = "createDailyTrackersStats";
				getLogger().info(sqlId + " parameters: " + parameters);
				sqlMap.insert(sqlId, parameters);
				sqlMap.commitTransaction();
			} catch (SQLException ex) {
				getLogger().error("iBATIS exception", ex);
				throw new PersistenceException(ex);
			} finally {
				try {
					sqlMap.endTransaction();
				} catch (SQLException ex) {
					getLogger().fatal("iBATIS exception", ex);
				}
			}
		}
	}

	public List<TrackerItemHistoryEventListDto> getItemHistoryEventsList(Collection< ? > trackerItems) {
		List<Integer> trackerItemsIDs = PersistenceUtils.grabIds(trackerItems);
		if (trackerItemsIDs != null && !trackerItemsIDs.isEmpty()) {
	        HashMap<String, Object> parameters = new HashMap<String, Object>(2);
	        // The in-clause is built with an empty column name, so the statement receives only the
	        // bare id list.
	        parameters.put("taskIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("", trackerItemsIDs));
	        return super.findList( "getItemHistoryEventList", parameters );
		} else return Collections.emptyList();
	}

	public List<TrackerItemHistoryEventDto> getRecentItemHistoryEventsList(Collection< ? > trackerItems) {
		List<TrackerItemHistoryEventDto> result = Collections.emptyList();
		List<TrackerItemHistoryEventListDto> fullList = getItemHistoryEventsList(trackerItems);
		if (!fullList.isEmpty()) {
			result = new ArrayList<TrackerItemHistoryEventDto>(fullList.size());
			for (TrackerItemHistoryEventListDto item : fullList) {
			    // Takes the first event of each item's list, so each returned list must hold at
			    // least one event, then sorts the picks newest first by submit time.
			    result.add(item.getEventList().get(0));
		    }
			// sort by date in descending order
		    Collections.sort(result, new Comparator<TrackerItemHistoryEventDto>() {

				@Override
				public int compare(TrackerItemHistoryEventDto obj1, TrackerItemHistoryEventDto obj2) {
					Date date1 = obj1.getSubmittedAt();
					Date date2 = obj2.getSubmittedAt();
					return date2.compareTo(date1);
				}
			    
		    });
		}
		return result;
    }

	@Override
	public List<Integer> getAllTaskIdsInProject(ProjectDto project) {
		List<Integer> found = Collections.emptyList();
		if (project != null && project.getId() != null) {
			// A missing project or project id gives an empty list without a query.
			found = super.findListById("findAllTaskIdsInProject", project.getId());
		}
		return found;
	}

	@Override
	public Integer verifyTaskId(Integer taskId) {
		if (taskId != null) {
			// Returns whatever the statement yields for the id, or null without a query when the
			// id is null.
			return (Integer)super.findObject("verifyTaskId", taskId);
		}
		return null;
	}

	@Override
	public List<List<Integer>> findTrackerParentTaskHierarchy(Integer trackerId) {
		List<List<Integer>> result = Collections.emptyList();
		if (trackerId != null) {
			// Each row carries a task id and, in its field id, the id of that task's parent, with
			// null for a top-level task.
			List<IdentifiableFieldValueDto> tasks = super.findListById("findParentTaskHierarchy", trackerId);
			if (tasks != null && !tasks.isEmpty()) {
				List<Integer> children = null;
				result = new ArrayList<List<Integer>>();
				List<Integer> parents = null;
				// Builds the hierarchy level by level. The first level holds the tasks with no
				// parent, and each later level holds the tasks whose parent is in the previous
				// level. Matched tasks are removed from tasks, so the loop ends once every task
				// has been placed, or when a level matches no task, leaving the rest out.
				// For example, with rows (1,null) (2,1) (3,2) the result is
				// [[1],[2],[3]].
				while (!tasks.isEmpty()) {
					result.add(children = new ArrayList<Integer>(tasks.size()));
					Iterator<IdentifiableFieldValueDto> it = tasks.iterator();
					while (it.hasNext()) {
	                    IdentifiableFieldValueDto task = it.next();
	                    if ((parents == null && task.getFieldId() == null)
	                    		|| (parents != null && parents.contains(task.getFieldId()))) {
	                    	children.add(task.getId());
	                    	it.remove();
	                    }
                    }
					if (children.isEmpty()) { // no remaining task has its parent in the previous level
						result.remove(result.size() - 1);
						break;
					}
					parents = children;
				}
			}
		}
		return result;
	}

	public void setMaxCachedQueryRows(int maxCachedQueryRows) {
		this.maxCachedQueryRows = maxCachedQueryRows;
	}

	public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	/**
	 * Runs a query through a row handler, optionally through the iBATIS cache model. Without
	 * caching, every call hits the database.
	 */
	protected List<TrackerItemDto> findTrackerItemDtos(UserDto user, final String query, final Map<String, Object> parameters, final boolean resolveParent,
		final List<Integer> resolveRefs, boolean cached) {
		List<TrackerItemDto> result = Collections.emptyList();
		TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlMapInstance(), user, resolveParent, resolveRefs);
		try {
			CacheModel cacheModel = cached ? getCacheModel() : null; // avoid slow cache access if not necessary
			if (cacheModel != null) {
				// The key covers the statement, all parameters, the row limit, the user id (or
				// cacheNull), the three resolve flags and the resolved choices, so a different
				// user or resolve option never reuses another entry.
				CacheKey cacheKey = new CacheKey();
				cacheKey.update(query);
				cacheKey.update(parameters != null ? parameters : Collections.emptyMap());
				cacheKey.update(rowHandler.getMaxRows());
				cacheKey.update(rowHandler.getUser() != null ? rowHandler.getUser().getId() : cacheNull);
				cacheKey.update(Boolean.valueOf(rowHandler.isResolvingParent()));
				cacheKey.update(Boolean.valueOf(rowHandler.isResolvingChildren()));
				cacheKey.update(Boolean.valueOf(rowHandler.isResolvingDependencies()));
				if (rowHandler.getResolveChoices() != null) {
					cacheKey.update(rowHandler.getResolveChoices());
				}
				// On a hit the cached list is returned as is, and the row handler processes no
				// rows. On a miss the result is stored only when its size is at most
				// maxCachedQueryRows.
				if ((result = (List<TrackerItemDto>)cacheModel.getObject(cacheKey)) == null) { // not found in cache
					findWithRowHandler(query, parameters, rowHandler);
					result = rowHandler.getRows();
					if (result.size() <= maxCachedQueryRows) {
						cacheModel.putObject(cacheKey, result);
					}
				}
			} else {
				findWithRowHandler(query, parameters, rowHandler);
				result = rowHandler.getRows();
			}
		} finally {
			rowHandler.close();
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	protected PaginatedDtoList<TrackerItemDto> findTrackerItemPage(UserDto user, final String query, final Map<String, Object> parameters,
			final boolean resolveParent,final List<Integer> resolveRefs, final  PaginatedDtoList< ? > page) {
		List<TrackerItemDto> items = Collections.emptyList();
		// Counts first, and fetches rows only for a positive count. The caller's parameter map
		// gains orderBy as a side effect.
		Integer total = (Integer)findObject(COUNT_TRACKER_ITEMS, parameters);
		if (total != null && total.intValue() > 0) {
			String orderBy = getOrderBy(page);
			// When the page has no usable sort, the order falls back to the column for property 0
			// descending, and the page is updated to sort by id descending so the returned page
			// reports the order that was actually used.
			if (orderBy == null) { // set the default ordering
				orderBy = TrackerItemRestrictions.getSqlOrderByName(0) + " DESC";
				page.setSortCriterion("id");
				page.setSortDirection(SortOrderEnum.DESCENDING);
			}
			parameters.put("orderBy", orderBy);
			// The page number is one-based here and is turned into the zero-based index that
			// findList takes; page 1 reads index 0.
			items = findList(query, parameters, page.getPageNumber() - 1, page.getObjectsPerPage());
			if (items != null && !items.isEmpty()) {
				TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlMapInstance(), user, resolveParent, resolveRefs);
				try {
					for (TrackerItemDto item : items) {
						rowHandler.handleRow(item);
					}
					items = rowHandler.getRows();
				} finally {
					rowHandler.close();
				}
			}
		}
		// The result keeps the requested page number and size, and reports the counted total even
		// when the fetched page is empty.
		PaginatedDtoList<TrackerItemDto> result = new PaginatedDtoList<TrackerItemDto>(page.getPageNumber(), page.getObjectsPerPage(), items, total != null ? total.intValue() : 0);
		result.setSortCriterion(page.getSortCriterion());
		result.setSortDirection(page.getSortDirection());
		return result;
	}

	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<TrackerItemDto> items) {
		// Permission work runs only for a cache with a user and a non-empty item list; otherwise
		// nothing is prepared.
		if (cache != null && cache.getUser() != null && items != null && items.size() > 0) {
			TrackerItemFieldHandler.getInstance(cache).preparePermissionCheck(cache, items);
		}
	}

	@Override
	public TrackerItemDto checkPermissions(EntityCache cache, TrackerItemDto item) {
		// Without a user-bound cache the item is returned unchanged; otherwise the field handler
		// may return a different object, which replaces it.
		if (cache != null && cache.getUser() != null && item != null) {
			item = TrackerItemFieldHandler.getInstance(cache).checkPermissions(cache, item);
		}
		return item;
	}

	@Override
	public TrackerItemDto createCacheEntry(EntityCache cache, TrackerItemDto item) {
		if (cache != null && cache.getUser() != null && item != null) {
			item = TrackerItemFieldHandler.getInstance(cache).createCacheEntry(cache, item);
		}
		return item;
	}

	/**
	 * Setter for Dependency Injection.
	 * @param trackerItemPropertyLabelIdTranslator translates sort property names to field label ids
	 */
	public void setTrackerItemPropertyLabelIdTranslator(TrackerItemPropertyLabelIdTranslator trackerItemPropertyLabelIdTranslator) {
		this.trackerItemPropertyLabelIdTranslator = trackerItemPropertyLabelIdTranslator;
	}

	public void setEntityReferenceManager(EntityReferenceManager entityReferenceManager) {
		this.entityReferenceManager = entityReferenceManager;
	}

	public void setAssociationDao(AssociationDao associationDao) {
		this.associationDao = associationDao;
	}

	public Map<Integer, ReferenceDto> getChoiceValueToReferenceMapping(Map<Object, TrackerChoiceOptionDto> choiceValues, AssociationTypeDto ref) {
		Map<Integer, ReferenceDto> valueMap = null;
		// Builds a map from choice option id to reference by evaluating each filter of a
		// non-simple association type and matching each result's short description, lowercased,
		// against the choice map keys. Results without an identifier or with a blank name are
		// skipped. It returns null for a simple or missing type or an empty choice map.
		if (choiceValues != null && !choiceValues.isEmpty() && ref != null && !ref.isSimple()) {
			valueMap = new HashMap<Integer, ReferenceDto>(choiceValues.size() / 2);
			for (ObjectFilterDto filter : ref.getFilters()) {
				int pageNo = 0;
				PaginatedDtoList< ? extends ReferableDto> page;
				do {
					page = entityReferenceManager.evaluateFilter(null, filter,
						new PaginatedDtoList<>(++pageNo, PAGE_SIZE, Collections.<ReferableDto> emptyList(), 0));
					if (page != null && page.getList() != null) {
						for (ReferableDto refValue : page.getList()) {
							if (refValue instanceof IdentifiableDto) { // filter out references without identifiers
								String name = refValue.getShortDescription();
								if (StringUtils.isNotBlank(name)) {
									TrackerChoiceOptionDto choiceValue = choiceValues.get(name.toLowerCase());
									if (choiceValue != null) {
										valueMap.put(choiceValue.getId(), new ReferenceDto(refValue));
									}
								}
							}
						}
					}
				} while (page != null && page.getFullListSize() > pageNo * PAGE_SIZE);
			}
		}
		return valueMap;
	}

	public Map<ReferenceDto, Integer> getReferenceToChoiceValueMapping(TrackerLayoutLabelDto field) {
		Map<ReferenceDto, Integer> valueMap = null;
		// Maps each distinct reference stored for a reference-capable field to a static choice
		// option id, creating the options that are missing.
		if (field != null && field.isReferenceFieldConfigurationAllowed()
				&& field.getTracker() != null && field.getTracker().getId() != null) {
			Map<String, Object> param = new HashMap<String, Object>(4);
			param.put("trackerId", field.getTracker().getId());
			param.put("labelId", field.getId());
			List<ReferenceDto> refValues = findList("findDistinctTrackerItemFieldReferences", param);
			if (refValues != null && !refValues.isEmpty()) {
				List<TrackerChoiceOptionDto> missingChoices = new ArrayList<>();
				Map<Object, TrackerChoiceOptionDto> choiceValues = trackerLayoutDao.getTrackerChoiceOptions(field.getTracker()).get(field.getId());
				int maxId = 0;
				if (choiceValues == null) {
					choiceValues = new HashMap<Object, TrackerChoiceOptionDto>();
				} else {
					// The choice map is copied before new names are added, so the map from
					// trackerLayoutDao is not changed. The highest Integer key is recorded as the
					// start for new option ids.
					choiceValues = new HashMap<Object, TrackerChoiceOptionDto>(choiceValues);
					for (Object key : choiceValues.keySet()) {
						if (key instanceof Integer) {
							maxId = Math.max(maxId, ((Integer)key).intValue());
						}
					}
				}
				EntityCache.getInstance(null).resolve(refValues, false); // and make sure they are cached
				valueMap = new HashMap<ReferenceDto, Integer>(refValues.size());
				for (ReferenceDto refValue : refValues) {
					String name = refValue.getShortDescription();
					if (StringUtils.isNotBlank(name)) {
						TrackerChoiceOptionDto choiceValue = choiceValues.get(name = name.toLowerCase());
						if (choiceValue == null) {
							// A name with no option gets the next id, used both as id and as the
							// last constructor argument. For example, existing keys 1, 2 and 5
							// give new options 6 and 7. The option is also registered under its
							// lowercased name, so a repeated name reuses it.
							choiceValue = new TrackerChoiceOptionDto(field.getTracker(), field.getId(), ++maxId, name, Boolean.TRUE, maxId);
							missingChoices.add(choiceValue);
							choiceValues.put(name, choiceValue);
						}
						valueMap.put(refValue, choiceValue.getId());
					}
				}
				// Only the options created in this call are saved; setChoiceOptions receives an
				// empty list when every name already existed.
				trackerLayoutDao.setChoiceOptions(missingChoices);
			}
		}
		return valueMap;
	}

	/**
	 * Does nothing without a tracker id or an old layout. Stored values are first moved to their
	 * new field ids and choice values, and fields no longer defined are purged afterwards. A
	 * hierarchy node switches both steps to visit the subtrackers under it.
	 */
	public void updateTrackerItemsAfterTrackerLayoutChange(UserDto user, TrackerDto tracker,
			GroupHierarchy.Node node, TrackerLayoutDto oldLayout, Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldChoices) throws SQLException {
		if (tracker != null && tracker.getId() != null && oldLayout != null) {
			FieldValueMapper mapper = new FieldValueMapper(user, tracker, oldLayout, oldChoices);
			FieldValuePurger purger = new FieldValuePurger(tracker, oldLayout);
			if (node != null) { // Change of subtracker layout
				mapper.execute(node);
				node.traverseDown(purger, true);
			} else { // Change of tracker layout
				mapper.execute(tracker.getId());
				purger.execute(tracker.getId());
			}
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				// All cached tracker items are evicted, because the remapping can touch any item
				// of the affected trackers.
				session.removeAll(EntityCache.TRACKER_ITEM_TYPE); // remove all items
			}
		}
	}

	/**
	 * Derives, from the field mapping between the old and the current layout, what has to change
	 * in stored data. Deleted fields go to removeIds, fields with a changed id to fieldIds and
	 * fieldMapping, static-to-dynamic choice fields to refMapping, and dynamic-to-static fields to
	 * staticMapping. The choice value remapping comes from trackerLayoutDao. Each list stays null
	 * when there is nothing of its kind.
	 */
	public class FieldValueMapper implements GroupHierarchy.Visitor {
		private UserDto user;
		private TrackerLayoutDto oldLayout;
		private List<Integer> fieldIds;
		private List<Integer> removeIds;
		private List<Map.Entry<Integer, Integer>> fieldMapping;
		private Map<Integer, Map<Integer, Integer>> valueMapping;
		private Map<Integer, AssociationTypeDto> refCache;
		private Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> refMapping;
		private Map<Integer, Map<Integer, ReferenceDto>> refValueMap;
		private Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceValueMap;
		private List<Integer> staticMapping;
		private SQLException failure;

		public FieldValueMapper(UserDto user, TrackerDto tracker, TrackerLayoutDto oldLayout, Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldChoices) {
			this.user = user;
			this.oldLayout = oldLayout;
			this.choiceValueMap = oldChoices;
			Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMap = trackerLayoutDao.getFieldMapping(tracker.getId(), oldLayout);
			if (fieldMap != null && !fieldMap.isEmpty()) {
				TrackerLayoutLabelDto oldField;
				TrackerLayoutLabelDto newField;
				Map<Integer, Integer> fieldIdMap = new HashMap<Integer, Integer>(fieldMap.size());
				for (Map.Entry<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fldMapping : fieldMap.entrySet()) {
					oldField = fldMapping.getKey();
					newField = fldMapping.getValue();
					if (oldField != null && oldField.getId() != null) {
						if (newField == null || newField.getId() == null) { // purging old field if it is deleted from the layout
							if (removeIds == null) {
								removeIds = new ArrayList<Integer>();
							}
							removeIds.add(oldField.getId());
						} else {
							// Only fields whose id actually changed are remapped; a field kept
							// under the same id needs no id translation.
							if (!oldField.getId().equals(newField.getId())) {
								fieldIdMap.put(oldField.getId(), newField.getId());
							}
							// field changes from static choice field to dynamic choice field
							if (oldField.isChoiceField() && !oldField.isDynamicChoice() && newField.isDynamicChoice()) {
								// A static-to-dynamic change is recorded only when the new field's
								// association type is non-simple. The tracker's choice options are
								// loaded only when none were passed in.
								AssociationTypeDto ref = getRef(newField.getAssocTypeId());
								if (ref != null) {
									if (choiceValueMap == null) {
										choiceValueMap = trackerLayoutDao.getTrackerChoiceOptions(tracker);
									}
									if (refMapping == null) {
										refMapping = new HashMap<TrackerLayoutLabelDto, TrackerLayoutLabelDto>();
									}
									refMapping.put(oldField, newField);
								}
							} else if (oldField.isDynamicChoice() && newField.isChoiceField() && !newField.isDynamicChoice()) {
								if (staticMapping == null) {
									staticMapping = new ArrayList<Integer>();
								}
								staticMapping.add(newField.getId());
							}
						}
					}
				}
				if (!fieldIdMap.isEmpty()) {
					fieldIds = new ArrayList<Integer>(fieldIdMap.keySet());
					fieldMapping = new ArrayList<Map.Entry<Integer, Integer>>(fieldIdMap.entrySet());
				}
				valueMapping = trackerLayoutDao.getChoiceValueMapping(tracker, fieldMap, oldChoices);
			}
		}

		/**
		 * Caches each association type lookup, a null result included, so a missing type is
		 * fetched only once. The containsKey check tells a cached null apart from an id not yet
		 * looked up. Simple types come back as null.
		 */
		public AssociationTypeDto getRef(Integer assocTypeId) {
			AssociationTypeDto ref = null;
			if (assocTypeId != null && (refCache == null
					|| (ref = refCache.get(assocTypeId)) == null && !refCache.containsKey(assocTypeId))) {
				if (refCache == null) {
					refCache = new HashMap<Integer, AssociationTypeDto>();
				}
				refCache.put(assocTypeId, ref = associationDao.getTypeById(assocTypeId));
			}
			return ref != null && !ref.isSimple() ? ref : null;
		}

		/**
		 * Caches each field's choice-to-reference map once it is computed; a null mapping is not
		 * cached and is computed again on the next call.
		 */
		public Map<Integer, ReferenceDto> getValueMapping(Integer fieldId, AssociationTypeDto ref) {
			Map<Integer, ReferenceDto> valueMap = null;
			if (fieldId != null && choiceValueMap != null
					&& (refValueMap == null || (valueMap = refValueMap.get(fieldId)) == null)) {
				if ((valueMap = getChoiceValueToReferenceMapping(choiceValueMap.get(fieldId), ref)) != null) {
					if (refValueMap == null) {
						refValueMap = new HashMap<Integer, Map<Integer, ReferenceDto>>();
					}
					refValueMap.put(fieldId, valueMap);
				}
			}
			return valueMap;
		}

		public void execute(Integer trackerId) throws SQLException {
			if (trackerId != null && (fieldIds != null || removeIds != null || valueMapping != null)) {
				String sqlId;
				SqlMapClient sqlMap = getSqlMapInstance();
				TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(trackerId);
			    Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("trackerId", trackerId);
				// Rows written by the remapping are attributed to the acting user, or to the fixed
				// id 1 when no user id is known, and stamped with the current time.
				params.put("submittedBy", user == null || user.getId() == null ? Integer.valueOf(1) : user.getId());
				params.put("submittedAt", new Date());
			    if (removeIds != null) {
			    	List<Integer> checkIds = removeIds;
			    	if (!trackerId.equals(oldLayout.getTracker().getId())) { // another tracker: keep the fields still mapped in its layout
						// For another tracker, a removed field is deleted from stored values only
						// when that tracker's own mapping of the old layout has no counterpart for
						// it.
						Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMap = trackerLayoutDao.getFieldMapping(trackerId, oldLayout);
						checkIds = new ArrayList<Integer>(removeIds);
						Iterator<Integer> checkId = checkIds.iterator();
						while (checkId.hasNext()) {
							if (fieldMap.get(oldLayout.getField(checkId.next())) != null) { // the field is still present
								checkId.remove();
							}
						}
					}
					if (!checkIds.isEmpty()) {
						params.put("fieldIds", checkIds);
						sqlMap.delete("deleteUndefinedTrackerItemFieldValues", params);
					}
			    }
			    if (fieldIds != null) {
					// The three remap statements share these two entries, which are removed
					// afterwards so the later statements on the same map do not see them.
					params.put("fieldIds", fieldIds);
					params.put("fieldMapping", fieldMapping);
				    sqlMap.update("mapChoiceValueFields", params);
				    sqlMap.update("mapChoiceHistoryFields", params);
				    sqlMap.update("mapDynChoiceAssocFields", params);
				    params.remove("fieldIds");
				    params.remove("fieldMapping");
			    }
			    if (valueMapping != null) {
			    	for (Map.Entry<Integer, Map<Integer, Integer>> fieldValueMapping : valueMapping.entrySet()) {
				        Integer fieldId = fieldValueMapping.getKey();
				        Map<Integer, Integer> valueMap = fieldValueMapping.getValue();
				        if (valueMap != null && !valueMap.isEmpty()) {
				        	params.put("labelId", fieldId);
					        params.put("valueIds", new ArrayList<Integer>(valueMap.keySet()));
					        params.put("valueMapping", new ArrayList<Map.Entry<Integer, Integer>>(valueMap.entrySet()));
					        // The status field is remapped with its own statement, and every other
					        // field uses the generic choice-value statement.
					        sqlMap.update(TrackerItemFieldHandler.STATUS_LABEL_ID.equals(fieldId) ? "mapTaskStatusValues" : "mapFieldChoiceValues", params);
				        }
			    	}
			    }
				if (refMapping != null) { // translating static values to references
				    List<Integer> obsoleteChoiceValues = new ArrayList<Integer>(refMapping.size());
				    for (Map.Entry<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fldMapping : refMapping.entrySet()) {
				    	TrackerLayoutLabelDto newField = layout.getField(fldMapping.getValue().getId());
				    	// A field is converted only when it still exists in the current layout
				    	// with the same association type recorded at mapping time. Its static
				    	// values are then deleted through deleteFieldValues.
				    	if (newField != null && IdentifiableDto.compareInteger(newField.getAssocTypeId(), fldMapping.getValue().getAssocTypeId()) == 0) {
					    	AssociationTypeDto ref = getRef(newField.getAssocTypeId());
					    	if (ref != null && !ref.isSimple()) {
						    	Map<Integer, ReferenceDto> valueMap = getValueMapping(fldMapping.getKey().getId(), ref);
							    if (valueMap != null && !valueMap.isEmpty()) {
								    params.put("labelId", newField.getId());
								    params.put("assocTypeId", ref.getId());
								    // The reference type comes from the first filter, so a
								    // non-simple association type needs at least one filter here.
								    params.put("refTypeId", ref.getFilters().get(0).getType());
								    params.put("valueIds", new ArrayList<Integer>(valueMap.keySet()));
								    params.put("valueMapping", new ArrayList<Map.Entry<Integer, ReferenceDto>>(valueMap.entrySet()));
								    sqlId = "mapChoiceValuesToReferences";
								    sqlMap.insert(sqlId, params);
							    }
						    	obsoleteChoiceValues.add(newField.getId());
					        }
			    		}
				    }
				    deleteFieldValues(trackerId, obsoleteChoiceValues); // delete choice values for non-choice fields
				}
			    if (staticMapping != null) { // translating references to static values
				    List<Integer> obsoleteAssocs = new ArrayList<Integer>(staticMapping.size());
				    for (Integer fieldId : staticMapping) {
				    	TrackerLayoutLabelDto newField = layout.getField(fieldId);
				    	// A field is converted only when it is still static in the current layout;
				    	// its association rows are then deleted through deleteFieldAssocs, even
				    	// when no reference mapped to a choice value.
				    	if (newField != null && !newField.isDynamicChoice()) {
					    	Map<ReferenceDto, Integer> valueMap = getReferenceToChoiceValueMapping(newField);
						    if (valueMap != null && !valueMap.isEmpty()) {
							    params.put("labelId", fieldId);
							    params.put("valueMapping", new ArrayList<Map.Entry<ReferenceDto, Integer>>(valueMap.entrySet()));
							    sqlId = "mapReferencesToChoiceValues";
							    sqlMap.insert(sqlId, params);
						    }
					    	obsoleteAssocs.add(fieldId);
				        }
				    }
				    deleteFieldAssocs(trackerId, obsoleteAssocs); // delete assoc values for non-assoc fields
				}
			}
		}

		public void execute(GroupHierarchy.Node tracker) throws SQLException {
			if (tracker != null && (fieldIds != null || valueMapping != null)) {
				// visit cannot throw SQLException, so a failure is stored in failure during the
				// traversal and rethrown after it.
				tracker.traverseDown(this, true);
				if (failure != null) {
					throw failure;
				}
			}
		}

		@Override
		public int visit(GroupHierarchy.Node node) {
			// Returns 1 when there is nothing to do or after storing a failure, and 0 after a
			// successful run for the node's tracker.
			if (node != null && (fieldIds != null || valueMapping != null)) {
				try {
					execute(node.getObjectId());
				} catch (SQLException ex) {
					failure = ex;
					return 1;
				}
			} else {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Decides which stored data to clear for fields that were deleted or changed type in the
	 * layout, then applies this per tracker while skipping fields that tracker still defines.
	 */
	public class FieldValuePurger implements GroupHierarchy.Visitor {
		private List<NamedDto> columnsToClear = new ArrayList<NamedDto>(4);
		private List<Integer> valuesToClear = new ArrayList<Integer>();
		private List<Integer> assocsToClear = new ArrayList<Integer>();

		public FieldValuePurger(TrackerDto tracker, TrackerLayoutDto oldLayout) {
			if (tracker != null && oldLayout != null) {
				TrackerLayoutDto newLayout = trackerLayoutDao.getBasicLayout(tracker.getId());
				Set<Integer> columnIds = new HashSet<Integer>();
				for (TrackerLayoutLabelDto oldField : oldLayout.getFields()) {
					TrackerLayoutLabelDto newField = newLayout.getField(oldField.getId());
					if (newField == null) { // marking deleting fields
						// Field 5 clears the task column of field 29 and its associations. Fields
						// 8 to 11 and 29 clear their own task column, field 32 clears
						// associations, and any other field clears associations if it was a
						// dynamic choice, or stored values if it was user defined or reference
						// configurable.
						switch (oldField.getId()) {
							case 5:
								// columnIds keeps a column from being listed twice; when both 5
								// and 29 are deleted, column 29 is cleared once.
								if (columnIds.add(29)) {
									// The column name is the part after the dot of the SQL column
									// name, so a qualified name loses its table prefix.
									columnsToClear.add(new NamedDto(Integer.valueOf(29),
										StringUtils.substringAfter(TrackerItemRestrictions.getSqlColumnName(29), "."))); // clear task column
								}
								assocsToClear.add(oldField.getId());
								break;
							case 8:
							case 9:
							case 10:
							case 11:
							case 29:
								if (columnIds.add(oldField.getId())) {
									columnsToClear.add(new NamedDto(oldField.getId(),
										StringUtils.substringAfter(TrackerItemRestrictions.getSqlColumnName(oldField.getId().intValue()), "."))); // clear task column
								}
								break;
							case 32:
								assocsToClear.add(oldField.getId());
								break;
							default:
								if (oldField.isDynamicChoice()) { // delete all assocs belonging to deleted dynamic choice fields
									assocsToClear.add(oldField.getId());
								} else if (oldField.isUserDefined() || oldField.isReferenceFieldConfigurationAllowed()) {
									valuesToClear.add(oldField.getId());
								}
								break;
						}
					} else if (oldField.isDynamicChoice() != newField.isDynamicChoice()) { // field type in tracker has been changed
						if (oldField.isDynamicChoice()) {
							assocsToClear.add(oldField.getId());
						} else { // delete choice values for non-choice fields
							valuesToClear.add(oldField.getId());
						}
					}
				}
			}
		}

		public int execute(Integer trackerId) {
			TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(trackerId);
			// Returns 2 when nothing had to be cleared for this tracker and 0 when anything was
			// cleared. Each clear call also evicts all cached tracker items when it changes rows.
			int result = 2;
			if (!columnsToClear.isEmpty()) {
				List<NamedDto> columns = new ArrayList<NamedDto>(columnsToClear);
				Iterator<NamedDto> column = columns.iterator();
				while (column.hasNext()) {
					// A column is cleared in this tracker only when the tracker's current layout
					// lacks the field.
					TrackerLayoutLabelDto field = layout.getField(column.next().getId());
					if (field != null) {
						column.remove(); // the field still exists in this layout
					}
				}
				if (!columns.isEmpty()) {
					clearColumns(trackerId, columns);
					result = 0;
				}
			}
			if (!valuesToClear.isEmpty()) {
				List<Integer> values = new ArrayList<Integer>(valuesToClear);
				// Fields that still appear in this tracker's map table keep their values and
				// associations.
				values.removeAll(layout.getMapTable().keySet());
				if (!values.isEmpty()) {
					deleteFieldValues(trackerId, values);
					result = 0;
				}
			}
			if (!assocsToClear.isEmpty()) {
				List<Integer> assocs = new ArrayList<Integer>(assocsToClear);
				assocs.removeAll(layout.getMapTable().keySet());
				if (!assocs.isEmpty()) {
					deleteFieldAssocs(trackerId, assocs);
					result = 0;
				}
			}
			return result;
		}

		@Override
		public int visit(GroupHierarchy.Node node) {
			return execute(node.getObjectId());
		}
	}

}
