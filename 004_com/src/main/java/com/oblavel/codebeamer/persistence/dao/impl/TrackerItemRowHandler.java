package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.DtoRowHandlerList;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * RowHandler which collects a list of {@link TrackerItemDto}s, resolves their
 * references and drops the items that are not readable by the {@link UserDto}.
 *
 * Optimized for loading large lists of items, which might contain references to
 * the same items, users, trackers and so on.
 *
 * The references of the items are only loaded at the end of the chunk/recordset,
 * or when the {@link TrackerItemRowHandler#getRows()} method is called and
 * not immediately in the {@link TrackerItemRowHandler#handleRow(Object)} method
 * to avoid sending tons of small SQL queries to the database.
 *
 * Parent, template and referring items, choice options and other referenced
 * entities are added to the items as field values.
 */
public class TrackerItemRowHandler implements DtoRowHandlerList<TrackerItemDto> {

	private static final Logger logger = Logger.getLogger(TrackerItemRowHandler.class);

	/**
	 * A null list means "resolve every reference"; compare by identity, since null and the empty
	 * list differ in meaning.
	 */
	public static final List<Integer> RESOLVE_ALL_REFERENCES = null;
	public static final List<Integer> RESOLVE_NO_REFERENCES = Collections.emptyList();
	public static final List<Integer> RESOLVE_PERMISSION_REFS = Collections.unmodifiableList(Arrays.asList(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, TrackerItemFieldHandler.SUPERVISOR_LABEL_ID));

	/**
	 * Sentinel returned by checkReference when neither the item cache nor the entity cache holds
	 * the object; compared by identity, so its id never matters.
	 */
	private static final NamedDto NOT_IN_CACHE = new NamedDto(new Integer(-1234567), "Not cached");

	public static final int CHUNK_SIZE = 512;

	private SqlMapClient sqlMap;

	private int maxRows = 0;
	private int checkMark = 0;
	private boolean truncated = false;

	private boolean addRowsToResult = true;
	private boolean resolveParent = false;
	private boolean resolveChildren = false;
	private boolean resolveDependencies = false;

	private TrackerItemFieldHandler fieldHandler;
	private List<Integer> resolveChoices = RESOLVE_NO_REFERENCES;
	private List<Integer> resolveReferences = RESOLVE_NO_REFERENCES;

	private List<Integer> resolveIds = null;
	private List<TrackerItemDto> items = null;
	private Map<Integer, TrackerItemDto> itemCache = null;
	private Map<Integer, List<IdentifiableFieldValueDto>> pendingItemRefs = null;

	/**
	 * Constructor for resolving all references of the items including the
	 * parent item, the children and the dependencies. Permissions
	 * will be checked according to the user's rights.
	 *
	 * @param sqlMap must not be <code>null</code>
	 * @param user may be <code>null</code> in which case no entity permissions are checked.
	 */
	public TrackerItemRowHandler(SqlMapClient sqlMap, UserDto user) {
		this(sqlMap, TrackerItemFieldHandler.getInstance(user), true, RESOLVE_ALL_REFERENCES);
	}

	/**
	 * Constructor for resolving only the references given in the resolveReferences.
	 *
	 * @param sqlMap must not be <code>null</code>
	 * @param user may be <code>null</code> in which case no entity permissions are checked.
	 * @param resolveParentItem whether the parent items should be resolved
	 * @param resolveReferences the label ids of the references to resolve, or {@link #RESOLVE_ALL_REFERENCES}
	 */
	public TrackerItemRowHandler(SqlMapClient sqlMap, UserDto user, boolean resolveParentItem, List<Integer> resolveReferences) {
		this(sqlMap, TrackerItemFieldHandler.getInstance(user), resolveParentItem, resolveReferences);
	}

	/**
	 * Constructor for resolving only the references given in the resolveReferences.
	 *
	 * @param sqlMap must not be <code>null</code>
	 * @param entityCache the cache used to resolve the referenced entities
	 * @param resolveParentItem whether the parent items should be resolved
	 * @param resolveReferences the label ids of the references to resolve, or {@link #RESOLVE_ALL_REFERENCES}
	 */
	public TrackerItemRowHandler(SqlMapClient sqlMap, EntityCache entityCache, boolean resolveParentItem, List<Integer> resolveReferences) {
		this(sqlMap, TrackerItemFieldHandler.getInstance(entityCache), resolveParentItem, resolveReferences);
	}

	/**
	 * Constructor for resolving only the references given in the resolveReferences.
	 *
	 * @param sqlMap must not be <code>null</code>
	 * @param fieldHandler the handler used to resolve and check the item fields
	 * @param resolveParentItem whether the parent items should be resolved
	 * @param resolveReferences the label ids of the references to resolve, or {@link #RESOLVE_ALL_REFERENCES}
	 */
	public TrackerItemRowHandler(SqlMapClient sqlMap, TrackerItemFieldHandler fieldHandler, boolean resolveParentItem, List<Integer> resolveReferences) {
		this.sqlMap = sqlMap;
		this.fieldHandler = fieldHandler;
		setResolvingParent(resolveParentItem);
		setResolveReferences(resolveReferences);
	}

	public TrackerItemFieldHandler getFieldHandler() {
		return fieldHandler;
	}

	public UserDto getUser() {
		return fieldHandler.getUser();
	}

	public EntityCache getEntityCache() {
		return fieldHandler.getEntityCache();
	}

	public void setResolvingParent(boolean flag) {
		resolveParent = flag && (sqlMap != null);
	}

	public boolean isResolvingParent() {
		return resolveParent;
	}

	public void setResolvingChildren(boolean flag) {
		resolveChildren = flag && (sqlMap != null);
	}

	public boolean isResolvingChildren() {
		return resolveChildren;
	}

	public void setResolveReferences(List<Integer> refs) {
		resolveReferences = refs;
		if (sqlMap != null) {
			if (refs == RESOLVE_ALL_REFERENCES) {
				resolveChoices = RESOLVE_ALL_REFERENCES;
				resolveChildren = true;
				resolveDependencies = true;

			} else if (refs.isEmpty()) {
				resolveChoices = RESOLVE_NO_REFERENCES;
				resolveChildren = false;
				resolveDependencies = false;

			} else {
				resolveChoices = PersistenceUtils.grabIds(refs);

				// grab the children and dependencies out of the choices and resolve them with different queries
				resolveChildren = resolveChoices.remove(TrackerItemFieldHandler.CHILDREN_LABEL_ID);
				resolveDependencies = resolveChoices.remove(TrackerItemFieldHandler.DEPENDENCY_LABEL_ID);
			}
		} else {
			resolveChoices = RESOLVE_NO_REFERENCES;
			resolveChildren = false;
			resolveDependencies = false;
		}
	}

	public List<Integer> getResolveReferences() {
		return resolveReferences;
	}

	public void setResolveChoices(List<Integer> labelIds) {
		if (sqlMap != null) {
			if (labelIds == RESOLVE_ALL_REFERENCES) {
				resolveChoices = RESOLVE_ALL_REFERENCES;
			} else if (labelIds.isEmpty()) {
				resolveChoices = RESOLVE_NO_REFERENCES;
			} else {
				resolveChoices = PersistenceUtils.grabIds(labelIds);
				// grab the children and dependencies out of the choices and resolve them with different queries
				resolveChoices.remove(TrackerItemFieldHandler.CHILDREN_LABEL_ID);
				resolveChoices.remove(TrackerItemFieldHandler.DEPENDENCY_LABEL_ID);
			}
		} else {
			resolveChoices = RESOLVE_NO_REFERENCES;
		}
	}

	public List<Integer> getResolveChoices() {
		return resolveChoices;
	}

	public boolean isResolvingDependencies() {
		return resolveDependencies;
	}

	public void setResolvingDependencies(boolean flag) {
		resolveDependencies = flag && (sqlMap != null);
	}

	public boolean isResolvingReferences() {
		return (resolveChildren || resolveDependencies || resolveChoices == RESOLVE_ALL_REFERENCES || !resolveChoices.isEmpty());
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = (maxRows < 0) ? 0 : maxRows;
		checkTruncated();
	}

	protected void checkTruncated() {
		truncated = (maxRows > 0 && items != null && items.size() >= maxRows);
	}

	public boolean isTruncated() {
		return truncated;
	}

	protected Map<Integer, TrackerItemDto> getItemCache() {
		if (itemCache == null) {
			itemCache = new HashMap<Integer, TrackerItemDto>(CHUNK_SIZE);
		}
		return itemCache;
	}

	protected static boolean containsOnlyAssociations(Collection<Integer> list) {
		if (list == RESOLVE_ALL_REFERENCES) {
			return false;
		}

		if (!list.isEmpty()) {
			for (Integer labelId : list) {
				if (!TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID.equals(labelId) &&
					!TrackerItemFieldHandler.SUPERVISOR_LABEL_ID.equals(labelId)) {
					return false;
				}
			}
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibatis.sqlmap.client.event.RowHandler#handleRow(Object)
	 */
	@Override
	public void handleRow(Object valueObject) {
		// Rows for an item already seen are not processed again; only their referers are merged
		// into the first instance.
		TrackerItemDto item = (TrackerItemDto) valueObject;
		TrackerItemDto processed = getItemCache().get(item.getId());
		if (processed == null) {
			checkTruncated();
			// Once the limit is reached new items are dropped, but only while collecting result
			// rows; during pending-reference loading addRowsToResult is false and all rows pass.
			if (addRowsToResult && truncated) {
				return;
			}
			// The item is cached even if the permission check below fails, so later references to
			// it resolve to this instance instead of queueing another load.
			postProcess(item);
			getItemCache().put(item.getId(), item);

			if (checkPreliminaryPermissions(item)) {
				// further processing and chunking
				if (addRowsToResult) {
					if (items == null) {
						items = new ArrayList<TrackerItemDto>(CHUNK_SIZE);
						checkMark = 0;
					}
					items.add(item);
				}
				if (isResolvingReferences()) {
					if (resolveIds == null) {
						resolveIds = new ArrayList<Integer>(CHUNK_SIZE);
					}
					resolveIds.add(item.getId());
					// References are loaded in batches of CHUNK_SIZE ids, so 1,300 readable items
					// cause queries at 512 and 1,024, and the last 276 are resolved in getRows.
					if (resolveIds.size() >= CHUNK_SIZE) {
						resolveItemReferences();
					}
				}
				// Reaching maxRows triggers the final resolution and permission filtering;
				// removals there may drop the size below maxRows, letting more rows in.
				if (addRowsToResult && maxRows > 0 && items.size() >= maxRows) {
					// one last chunk check & resolving
					checkItemPermissions();
				}
			} // else skip the item, no permissions
		} else {
			// collect all referers
			if (addRowsToResult) {
				addItemReferences(processed, TrackerItemFieldHandler.REFERERS_LABEL_ID, item.getReferers());
			}
		}
	}

	public List<TrackerItemDto> getRows() {
		// The same list instance is returned after filtering, because checkItemPermissions removes
		// unreadable items from it in place.
		final List<TrackerItemDto> result = (items != null ? items : Collections.<TrackerItemDto>emptyList());

		// check all the items and resolve all the remaining references (including pending references)
		checkItemPermissions();
		// Pending references must be resolved after the permission check, because resolving them
		// re-enters handleRow with this handler.
		resolvePendingReferences();

		if (itemCache != null) {
			// Clearing the cache lets a reused handler start fresh; items already returned keep
			// their resolved references.
			itemCache.clear();
		}
		items = null;
		return result;
	}

	/**
	 * This only checks tracker-level view rights; the per-item readability check is done later in
	 * checkItemPermissions.
	 */
	protected boolean checkPreliminaryPermissions(TrackerItemDto item) {
		if (getUser() == null) {
			// no user, no permission check
			return true;

		} else if (item != null && item.getTracker() != null) {
			Set<String> permissions = getEntityCache().getUserPermissions(EntityCache.TRACKER_TYPE, item.getTracker().getId());
			// A tracker with no known permissions for the user is treated as not viewable.
			if (permissions != null && permissions.size() > 0) {
				return permissions.contains("issue_view_not_own") ||
					permissions.contains("issue_view");
			}
		}
		return false;
	}

	public void postProcess(TrackerItemDto item) {
		// Referers are read before clearReferences, which may discard them from the item while
		// references are being re-resolved.
		List<? extends IdentifiableDto> referers = item.getReferers();
		if (isResolvingReferences()) {
			TrackerItemFieldHandler.clearReferences(item);
		}

		fieldHandler.resolveItemReferences(item);

		addItemReference(item, TrackerItemFieldHandler.PARENT_LABEL_ID, item.getParent());
		addItemReference(item, TrackerItemFieldHandler.TEMPLATE_LABEL_ID, item.getTemplate());
		addItemReferences(item, TrackerItemFieldHandler.REFERERS_LABEL_ID, referers);
	}

	protected void resolveItemReferences() {
		if (resolveIds == null || resolveIds.size() <= 0) {
			return;
		}

		try {
			Map<String, Object> params = new HashMap<String, Object>(8);

			params.put("taskIds", resolveIds);
			params.put("labelIds", resolveChoices);
			// Field values are needed unless only the assigned-to and supervisor associations are
			// requested.
			params.put("resolveFieldValues", !containsOnlyAssociations(resolveChoices));
			params.put("resolveReferences", (resolveChoices == RESOLVE_ALL_REFERENCES || !resolveChoices.isEmpty()));
			params.put("resolveChildren", resolveChildren);
			params.put("resolveDependencies", resolveDependencies);

			List<IdentifiableFieldValueDto> values = sqlMap.queryForList("findTrackerItemReferences", params);
			if (values != null && values.size() > 0) {

				// collect the queued references
				Map<Integer, List<IdentifiableFieldValueDto>> queuedRefs = new TreeMap<Integer, List<IdentifiableFieldValueDto>>();
				Map<Integer, Set<Integer>> missingIds = new HashMap<Integer, Set<Integer>>(8);
				for (IdentifiableFieldValueDto value : values) {
					TrackerItemDto item = getItemCache().get(value.getId());
					// Values for items not in this handler's cache, or without a field id, cannot
					// be attached and are skipped.
					if (item == null || value.getFieldId() == null) {
						continue;
					}

					// is this a custom field?
					int userDefinedFieldIdx = TrackerLayoutLabelDto.getCustomFieldIndex(value.getFieldId());
					if (userDefinedFieldIdx != -1) {
						item.setCustomField(userDefinedFieldIdx, value.getStringValue());
						continue;
					}

					Integer typeId = TrackerItemFieldHandler.checkTypeId(value.getTypeId(), value.getFieldId());
					if (typeId == null) {
						// no entity type: the value is a choice option of the field
						TrackerChoiceOptionDto choice = fieldHandler.getFieldChoiceOption(item.getTracker(), value.getFieldId(), value.getIntValue());
						fieldHandler.addItemFieldValue(item, value.getFieldId(), choice);

					} else {
						// queue up the references to load them in a batch
						NamedDto result = checkReference(typeId, value.getIntValue());
						if (result == NOT_IN_CACHE) {
							// Referenced items are not loaded through the entity cache but queued,
							// so they can be read in chunks with the same permission rules as
							// result rows.
							if (EntityCache.TRACKER_ITEM_TYPE.equals(typeId)) {
								// will be checked later
								queuePendingItemReference(value);
							} else {
								List<IdentifiableFieldValueDto> queue = queuedRefs.get(typeId);
								Set<Integer> objIds;
								if (queue == null) {
									// queuedRefs and missingIds share the same keys, so the
									// missingIds lookup in the else branch is never missing an
									// entry.
									queuedRefs.put(typeId, queue = new ArrayList<IdentifiableFieldValueDto>());
									missingIds.put(typeId, objIds = new HashSet<Integer>());
								} else {
									objIds = missingIds.get(typeId);
								}
								queue.add(value);
								objIds.add(value.getIntValue());
							}
						} else {
							fieldHandler.addItemFieldValue(item, value.getFieldId(), result);
						}
					}
				}

				if (queuedRefs.size() > 0) {
					// delayed bulk loading and processing of the queued references
					EntityCache cache = getEntityCache();
					// Attachment permission checks are switched off for the bulk load, and the
					// previous options are restored in the finally block even when loading fails.
					EnumSet<EntityCache.Option> options = cache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.DontCheckIssueAttachmentPermissions), true);
					try {

						for (Entry<Integer, List<IdentifiableFieldValueDto>> group : queuedRefs.entrySet()) {
							// preload the necessary items into the cache and process
							cache.load(group.getKey(), missingIds.get(group.getKey()));
							for (IdentifiableFieldValueDto ref : group.getValue()) {
								// The owning item was found in the cache in the loop above, and
								// nothing removes it in between.
								TrackerItemDto item = itemCache.get(ref.getId());
								NamedDto value = cache.get(group.getKey(), ref.getIntValue());
								fieldHandler.addItemFieldValue(item, ref.getFieldId(), value);
							}
						}

					} finally {
						queuedRefs.clear();
						missingIds.clear();
						cache.setOptions(EntityCache.ARTIFACT_TYPE, options, false);
					}
				}
			}

		} catch (SQLException ex) {
			logger.error("findTrackerItemReferences failed", ex);

		} finally {
			// The id batch is emptied even after an SQL error, so a failed chunk is not retried
			// with the next batch.
			resolveIds.clear();
		}
	}

	protected NamedDto checkReference(Integer typeId, Integer objId) {
		NamedDto result = null;
		if (typeId != null && objId != null) {
			// A referenced item already handled in this run is reused from the item cache rather
			// than from the entity cache.
			if (EntityCache.TRACKER_ITEM_TYPE.equals(typeId) && itemCache.containsKey(objId)) {
				result = itemCache.get(objId);
			} else if (EntityCache.USER_TYPE.equals(typeId) || getEntityCache().containsKey(typeId, objId)) {
				result = getEntityCache().get(typeId, objId);
			} else {
				result = NOT_IN_CACHE;
			}
		}
		return result;
	}

	protected void addItemReferences(TrackerItemDto item, Integer fieldId, List<? extends IdentifiableDto> values) {
		if (values != null && values.size() > 0) {
			for (IdentifiableDto value : values) {
				addItemReference(item, fieldId, value);
			}
		}
	}

	protected void addItemReference(TrackerItemDto item, Integer fieldId, IdentifiableDto value) {
		if (value != null && value.getId() != null) {
			NamedDto result = checkReference(EntityCache.TRACKER_ITEM_TYPE, value.getId());
			if (result == NOT_IN_CACHE) {
				// Parent references are only queued when parent resolution is on; a parent already
				// in the cache is attached regardless.
				if (!TrackerItemFieldHandler.PARENT_LABEL_ID.equals(fieldId) || resolveParent) {
					queuePendingItemReference(new IdentifiableFieldValueDto(item, fieldId, value.getId(), EntityCache.TRACKER_ITEM_TYPE));
				}
			} else {
				fieldHandler.addItemFieldValue(item, fieldId, result);
			}
		}
	}

	protected void addItemReference(TrackerItemDto item, List<IdentifiableFieldValueDto> referrers) {
		if (referrers == null || referrers.isEmpty()) {
			return;
		}

		for (IdentifiableFieldValueDto ref : referrers) {
			// Each pending reference is attached to its owning item, which is dropped silently if
			// it has left the cache.
			TrackerItemDto owner = getItemCache().get(ref.getId());
			if (owner != null) {
				fieldHandler.addItemFieldValue(owner, ref.getFieldId(), item);
			}
		}
	}

	protected void queuePendingItemReference(IdentifiableFieldValueDto reference) {
		if (reference != null && reference.getIntValue() != null) {
			if (pendingItemRefs == null) {
				pendingItemRefs = new HashMap<Integer, List<IdentifiableFieldValueDto>>();
			}
			List<IdentifiableFieldValueDto> pendingRefs = pendingItemRefs.get(reference.getIntValue());
			if (pendingRefs == null) {
				pendingItemRefs.put(reference.getIntValue(), pendingRefs = new ArrayList<IdentifiableFieldValueDto>());
			}
			pendingRefs.add(reference);
		}
	}

	protected void checkPendingReferences() {
		if (pendingItemRefs != null && pendingItemRefs.size() > 0) {
			for (Iterator<Entry<Integer, List<IdentifiableFieldValueDto>>> it = pendingItemRefs.entrySet().iterator(); it.hasNext();) {
				Entry<Integer, List<IdentifiableFieldValueDto>> entry = it.next();
				TrackerItemDto item = getItemCache().get(entry.getKey());
				if (item != null) {
					addItemReference(item, entry.getValue());
					// Removal through the iterator keeps the loop valid while consuming the
					// entries that are now resolved.
					it.remove();
				}
			}
		}
	}

	protected void resolvePendingReferences() {
		if (pendingItemRefs != null) {
			try {
				// some of the pending references might have been collected
				checkPendingReferences();
				if (pendingItemRefs.size() > 0) {
					boolean origResolveParent = resolveParent;
					boolean origResolveChildren = resolveChildren;
					boolean origResolveDependencies = resolveDependencies;
					List<Integer> origResolveChoices = resolveChoices;
					try {
						// While loading referenced items, rows are cached but not added to the
						// result, and only the permission associations are resolved, so one level
						// of references is loaded without following their own references further.
						addRowsToResult = false;
						resolveParent = false;
						resolveChildren = false;
						resolveDependencies = false;
						resolveChoices = RESOLVE_PERMISSION_REFS;

						List<Integer> ids = new ArrayList<Integer>(pendingItemRefs.keySet());
						// Ids are queried in slices of CHUNK_SIZE; for 1,100 pending ids the
						// slices are 0-511, 512-1023 and 1024-1099.
						for (int i = 0; i < ids.size(); i += CHUNK_SIZE) {
							List<Integer> chunk = ids.subList(i, Math.min(i + CHUNK_SIZE, ids.size()));
							sqlMap.queryWithRowHandler("findReferencedTrackerItems", chunk, this);
							if (fieldHandler.getUser() != null) {
								fieldHandler.getItemsStaff(chunk);
							}
							resolveItemReferences();
							// New pending entries queued while handling a chunk are not part of
							// ids, so they are only matched if already loaded.
							checkPendingReferences();
						}
					} catch (SQLException ex) {
						logger.error("findReferencedTrackerItems failed", ex);
					} finally {
						// The original settings are restored even after an SQL error, so the
						// handler can go on collecting rows.
						addRowsToResult = true;
						resolveParent = origResolveParent;
						resolveChildren = origResolveChildren;
						resolveDependencies = origResolveDependencies;
						resolveChoices = origResolveChoices;
					}

					// if there are still unprocessed pending references, then discard them
					if (pendingItemRefs.size() > 0) {
						// Items that could not be loaded, or whose rows were not returned, are
						// only logged; their references stay unset.
						logger.warn("References to the following items could not be resolved: " + pendingItemRefs.keySet());
					}
				}
			} finally {
				// Pending references are always discarded, so each getRows call starts without
				// leftovers.
				pendingItemRefs.clear();
			}
		}
	}

	protected void checkItemPermissions() {
		resolveItemReferences();

		// check permissions and clean up
		if (items != null && items.size() > 0 && checkMark < items.size() && getUser() != null) {
			// cache item permissions beforehand for quick checking
			fieldHandler.preparePermissionCheck(fieldHandler.getEntityCache(), items.subList(checkMark, items.size()));

			for (ListIterator<TrackerItemDto> it = items.listIterator(checkMark); it.hasNext();) {
				TrackerItemDto item = it.next();
				if (fieldHandler.isReadable(item)) {
					// The mark only moves on for kept items; removed items shift the following
					// ones down to the current position.
					checkMark++;
				} else {
					it.remove();
				}
			}
		}
	}

	/**
	 * Resets state for reuse but keeps the configured resolving options and the allocated
	 * collections.
	 */
	public void reset() {
		maxRows = 0;
		checkMark = 0;
		truncated = false;

		if (pendingItemRefs != null) {
			pendingItemRefs.clear();
		}

		if (resolveIds != null) {
			resolveIds.clear();
		}

		if (items != null) {
			items.clear();
		}

		if (itemCache != null) {
			itemCache.clear();
		}
	}

	public void close() {
		reset();

		items = null;
		itemCache = null;
		resolveIds = null;
		pendingItemRefs = null;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

}
