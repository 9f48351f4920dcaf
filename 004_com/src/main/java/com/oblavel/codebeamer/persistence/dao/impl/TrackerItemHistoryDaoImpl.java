/*
 * Stores tracker item change history as revision headers plus per-field change entries, and reads
 * it back grouped by item id. Writes go through batched SQL map statements; the revision-based
 * writes run inside a transaction callback. Reads take one of two paths. findByItemAndLabelIds
 * queries field changes directly and attaches each entry's item and layout field.
 * getRevisionHistory instead starts from per-item revision maps, which getChangeHistory loads from
 * a cache model or the database, then filters, clones and orders them.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.cache.CacheModel;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.SqlMapClientWrapper;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

public class TrackerItemHistoryDaoImpl extends AbstractDao implements TrackerItemHistoryDao {

    public static final Logger log = Logger.getLogger(TrackerItemHistoryDaoImpl.class);

    /**
     * Eagerly created shared instance; getInstance hands out this same object, so the DAO keeps no
     * per-caller state.
     */
    private static TrackerItemHistoryDao instance = new TrackerItemHistoryDaoImpl();

    public static TrackerItemHistoryDao getInstance() {
        return instance;
    }

    /**
     * Persist Tracker Item change history
     *
     * @param history
     */
    public void create(TrackerItemHistoryEntryDto history) {
        // A null entry is ignored; otherwise it is wrapped in a one-element list so the list
        // overload applies the same truncation and batching.
        if (history != null) {
            create(PersistenceUtils.createSingleItemList(history));
        }
    }

    /**
     * Persists a list of {@link TrackerItemHistoryEntryDto}
     *
     * @param items
     */
    public void create(List<TrackerItemHistoryEntryDto> items) {
        // A null or empty list does nothing, so no statement is issued.
        if (items != null && items.size() > 0) {
            for (TrackerItemHistoryEntryDto item : items) {
                // Old and new values are cut to at most 32767 characters by commons-lang
                // abbreviate, which ends a cut value with "..." and leaves null as null. For
                // example, a 40000-character value becomes its first 32764 characters plus "...".
                // The caller's DTOs are modified in place.
                item.setNewValue(StringUtils.abbreviate(item.getNewValue(), 32767));
                item.setOldValue(StringUtils.abbreviate(item.getOldValue(), 32767));
            }
            // Every entry goes to batch under the createTrackerItemFieldHistory statement; unlike
            // the list overload, the revision-based writes below do not truncate values.
            batch(1, "createTrackerItemFieldHistory", items);
        }
    }

    /**
     * Persist the revision and the corresponding field changes
     */
    public void create(final TrackerItemRevisionDto revision) {
        // A revision lacking an id or a version is silently skipped, and nothing is written.
        if (revision != null && revision.getId() != null && revision.getVersion() != null) {
            // The revision header and its field changes are written inside one doInTransaction
            // callback, so they share a single transaction.
            this.doInTransaction(new TransactionCallback<TrackerItemRevisionDto>() {
                public TrackerItemRevisionDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
                    // The header is inserted before its changes are batched, using the same
                    // statement name that createRevisions batches.
                    create("createTrackerItemHistory", revision);
                    batch(sqlMap, 1, 100, "createTrackerItemFieldHistory", revision.getChanges());
                    return revision;
                }
            });
        }
    }

    /**
     * Persist a list of revisions and their corresponding field changes
     *
     * @param revisions
     */
    public void createRevisions(final Collection<? extends TrackerItemRevisionDto> revisions) {
        if (revisions != null && revisions.size() > 0) {
            this.doInTransaction(new TransactionCallback<Void>() {
                public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
                    // All revision headers are batched first; the field changes of every revision
                    // are then collected and batched in a second pass.
                    batch(sqlMap, 1, 100, "createTrackerItemHistory", revisions);
                    List<TrackerItemHistoryEntryDto> allChanges = new ArrayList<TrackerItemHistoryEntryDto>(100);

                    for (TrackerItemRevisionDto revision : revisions) {
                        // Revisions with null or empty change lists add nothing to the second
                        // batch, but their headers are still written.
                        if (revision.getChanges() != null && revision.getChanges().size() > 0) {
                            allChanges.addAll(revision.getChanges());
                        }
                    }
                    batch(sqlMap, 1, 100, "createTrackerItemFieldHistory", allChanges);
                    return null;
                }
            });
        }
    }

    /**
     * Not supported
     *
     * @return
     */
    public List<TrackerItemHistoryEntryDto> findAll() {
        // Unsupported, like the other unfiltered finders: history is only read per item.
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported
     */
    public List<TrackerItemHistoryEntryDto> findAll(UserDto user) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported
     *
     * @param id
     * @return
     */
    public List<TrackerItemHistoryEntryDto> findById(Integer id) {
        throw new UnsupportedOperationException();
    }

    /**
     * Find the all-time field change history of the given tracker item
     *
     * @param user
     * @param itemId
     * @return
     */
    public List<TrackerItemHistoryEntryDto> findByItemId(UserDto user, Integer itemId) {
        // A null revision means no revision filter, so every recorded change of the item is
        // returned.
        return findByItemAndRevision(user, itemId, null);
    }

    /**
     * Find the field change history of the given tracker item and revision id
     *
     * @param user
     * @param itemId
     * @param revision
     * @return
     */
    public List<TrackerItemHistoryEntryDto> findByItemAndRevision(UserDto user, Integer itemId, Integer revision) {
        List<TrackerItemHistoryEntryDto> result = null;

        // The item is loaded first. An unknown id yields an empty list, and the history query is
        // never run.
        TrackerItemDto item = TrackerItemDaoImpl.getInstance().findById(itemId);
        if (item != null) {
            // Only a positive revision restricts the query. For example, 3 returns just revision
            // 3's changes, while 0 or null returns the whole history.
            List<Integer> revisions = (revision != null && revision > 0) ? Collections.singletonList(revision) : null;
            // Delegates with no field filter and descending order, then keeps only this item's
            // list; the result map has no key for an item without entries.
            result = findByItemAndLabelIds(user, Collections.singletonMap(item.getId(), item), null, revisions, false).get(itemId);
        }
        // Callers never receive null: a missing item or missing history gives an immutable empty
        // list.
        return (result != null) ? result : Collections.<TrackerItemHistoryEntryDto> emptyList();
    }

    /**
     * Find the change history of multiple items restricted to a list of fields
     *
     * @param user
     * @param items
     * @param fields
     * @return
     */
    public Map<Integer, List<TrackerItemHistoryEntryDto>> findByItemAndLabelIds(UserDto user,
                                                                                Map<Integer, TrackerItemDto> items,
                                                                                Collection<?> fields,
                                                                                Collection<?> revisions,
                                                                                boolean sortAscending) {
        Map<Integer, List<TrackerItemHistoryEntryDto>> result = Collections.emptyMap();

        // A null id list means no restriction. An empty list means nothing can match, so the
        // condition below then returns the empty map without querying.
        List<Integer> fieldIds = PersistenceUtils.grabIds(fields);
        List<Integer> revisionIds = PersistenceUtils.grabIds(revisions);

        if (items != null && items.size() > 0 && (fieldIds == null || fieldIds.size() > 0) && (revisionIds == null || revisionIds.size() > 0)) {
            Map<String, Object> params = new HashMap<String, Object>(8);
            // for many items, query by their trackers instead of listing every item id
            if (items.size() > 500) {
                Set<Integer> trackers = new HashSet<Integer>();
                for (TrackerItemDto item : items.values()) {
                    // Null items, and items whose tracker or tracker id is null, contribute no
                    // tracker id.
                    if (item != null && item.getTracker() != null && item.getTracker().getId() != null) {
                        trackers.add(item.getTracker().getId());
                    }
                }
                params.put("trackerIds", new ArrayList<Integer>(trackers));
            } else {
                params.put("taskIds", new ArrayList<Integer>(items.keySet()));
            }
            if (fieldIds != null) {
                params.put("fieldIds", fieldIds);
            }
            if (revisionIds != null) {
                params.put("revisionIds", revisionIds);
            }
            // The ordering flag goes to the query. Grouping below preserves the returned order
            // inside each item's list.
            params.put("sortAscending", sortAscending);

            List<TrackerItemHistoryEntryDto> history = findList("findTrackerItemFieldChanges", params);
            if (history != null && history.size() > 0) {
                // Field layouts are looked up through a per-user handler, created only once the
                // query has returned rows.
                TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

                result = new HashMap<Integer, List<TrackerItemHistoryEntryDto>>(items.size());
                for (TrackerItemHistoryEntryDto entry : history) {
                    TrackerLayoutLabelDto field = entry.getField();
                    TrackerItemDto item = (TrackerItemDto) entry.getDto();
                    // Only entries carrying neither an item dto nor a field are resolved here;
                    // entries that already have either are grouped as they are.
                    if (item == null && field == null) {
                        // The entry's type id is used as the field id, and its id as the item id.
                        Integer fieldId = entry.getTypeId();
                        item = items.get(entry.getId());
                        if (item != null) {
                            EntityResolver.setReferableDto(entry, item);
                            if (fieldId != null) {
                                TrackerLayoutDto layout = resolver.getBasicLayout(item.getTracker().getId());
                                // An entry whose field id is not in the tracker's basic layout, or
                                // whose tracker has no layout, is dropped entirely.
                                if (layout == null || (field = layout.getField(fieldId)) == null) {
                                    continue;
                                }
                                entry.setField(field);
                                entry.setFieldName(field.getLabel());
                            } else {
                                // Without a field id, the entry is kept with no field, e.g. for
                                // item-level changes.
                                entry.setField(null);
                            }
                        }
                    }
                    // Entries are grouped by item id. Items with no surviving entries get no key
                    // in the result, not an empty list.
                    if (item != null) {
                        List<TrackerItemHistoryEntryDto> entries = result.get(item.getId());
                        if (entries == null) {
                            result.put(item.getId(), entries = new ArrayList<TrackerItemHistoryEntryDto>());
                        }
                        entries.add(entry);
                    }
                }
            }
        }
        return result;
    }

    public Map<Integer, List<TrackerItemRevisionDto>> getRevisionHistory(UserDto user, Map<Integer, TrackerItemDto> items, Collection<?> revisionIds, Collection<?> fields, boolean restoreDtos, boolean ascending) {
        // The empty result is immutable; a writable map is only made once the inputs pass the
        // checks.
        Map<Integer, List<TrackerItemRevisionDto>> result = Collections.emptyMap();

        List<Integer> fieldIds = PersistenceUtils.grabIds(fields);
        // The revision filter is converted to ids inside the condition: null means all revisions,
        // and an empty list returns the empty map. An empty field list does not stop the method
        // here; it is handled per revision below.
        if (items != null && items.size() > 0 && ((revisionIds = PersistenceUtils.grabIds(revisionIds)) == null || revisionIds.size() > 0)) {
            TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
            result = new HashMap<Integer, List<TrackerItemRevisionDto>>(items.size());

            // The resolver supplies the sorted revision history for every requested item id. Only
            // item ids present in its returned map get an entry in the result.
            Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> itemRevisionHistory = resolver.getItemRevisionHistory(items.keySet());
            for (Map.Entry<Integer, SortedMap<Integer, TrackerItemRevisionDto>> itemRevisions : itemRevisionHistory.entrySet()) {
                TrackerItemDto item = items.get(itemRevisions.getKey());
                List<TrackerItemRevisionDto> revisions = Collections.emptyList();
                SortedMap<Integer, TrackerItemRevisionDto> revisionHistory = itemRevisions.getValue();
                // If the item is not in the map or has no revisions, an immutable empty list is
                // still stored for that id.
                if (item != null && revisionHistory != null && revisionHistory.size() > 0) {
                    revisions = new ArrayList<TrackerItemRevisionDto>(revisionHistory.size());
                    for (TrackerItemRevisionDto revision : revisionHistory.values()) {
                        if (revisionIds == null || revisionIds.contains(revision.getVersion())) {
                            boolean match = false;
                            List<TrackerItemHistoryEntryDto> changes = revision.getChanges();
                            if (changes != null && changes.size() > 0) {
                                // The tracker's basic layout is fetched per revision, and only
                                // when the revision has changes; an item without a tracker gets no
                                // layout.
                                TrackerLayoutDto layout = (item.getTracker() != null) ? resolver.getBasicLayout(item.getTracker().getId()) : null;
                                for (TrackerItemHistoryEntryDto change : changes) {
                                    // Changes lacking a field get one from the layout by type id.
                                    // This assignment touches the original change objects, before
                                    // the clones made below.
                                    if (change.getField() == null) {
                                        //TODO: restore pseudo TrackerLayoutLabelDto from field id
                                        TrackerLayoutLabelDto field = (layout != null) ? layout.getField(change.getTypeId()) : null;
                                        if (field != null) {
                                            change.setField(field);
                                            change.setFieldName(field.getLabel());
                                        }
                                    }
                                    // A revision matches if any of its changes hits the field
                                    // filter. For example, with filter [5] and changes to fields 3
                                    // and 5, it matches and keeps both changes, including field 3.
                                    if (fieldIds == null || fieldIds.contains(change.getTypeId())) {
                                        match = true;
                                    }
                                }
                            } else {
                                // A revision without changes matches only when there is no field
                                // filter or the filter is empty; a non-empty filter excludes it.
                                match = (fieldIds == null || fieldIds.isEmpty());
                            }
                            if (match) {
                                // The revision and each change are cloned before their dto,
                                // version and change list are set, so these assignments do not
                                // alter the objects held in the revision history map.
                                revision = (TrackerItemRevisionDto) revision.clone();
                                // With restoreDtos, the item as it was at this version is rebuilt
                                // through the resolver; otherwise the current item is attached.
                                EntityResolver.setReferableDto(revision, restoreDtos ? resolver.restore(item, revision.getVersion(), null) : item);
                                if (changes != null && changes.size() > 0) {
                                    List<TrackerItemHistoryEntryDto> resolved = new ArrayList<TrackerItemHistoryEntryDto>(changes.size());
                                    for (TrackerItemHistoryEntryDto change : changes) {
                                        change = (TrackerItemHistoryEntryDto) change.clone();
                                        // Every cloned change points at the same dto and version
                                        // as its revision clone.
                                        change.setDto(revision.getDto());
                                        change.setVersion(revision.getVersion());
                                        resolved.add(change);
                                    }
                                    if (resolved.size() > 1) {
                                        // Sorting is skipped for a single change; otherwise
                                        // CHANGE_COMPARATOR decides the order within the revision.
                                        Collections.sort(resolved, TrackerItemRevisionDto.CHANGE_COMPARATOR);
                                    }
                                    revision.setChanges(resolved);
                                }
                                revisions.add(revision);
                            }
                        }
                    }
                }
                // Revisions are collected in the sorted map's key order and reversed when a
                // descending order is requested; empty and one-element lists are left alone.
                if (revisions.size() > 1 && !ascending) {
                    Collections.reverse(revisions);
                }
                result.put(itemRevisions.getKey(), revisions);
            }
        }
        return result;
    }

    /**
     * Returns the revision history of {@link TrackerItemDto}:
     * a sorted map of {@link TrackerItemRevisionDto}s sorted by their version numbers.
     *
     * @param items a collection of {@link TrackerItemDto} instances or a collection of {@link Integer}s
     * @return unmodifiable maps
     */
    public Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> getChangeHistory(Collection<?> items) {
        // The empty result is immutable. Values put in the result are the same unmodifiable maps
        // that are cached, so they are shared between callers.
        Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> result = Collections.emptyMap();

        List<Integer> itemIds = PersistenceUtils.grabIds(items);
        if (itemIds != null && itemIds.size() > 0) {
            // The cast to the wrapper type is needed to reach the named cache model.
            SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) getSqlMapInstance();

            Set<Integer> missing = new HashSet<Integer>(itemIds.size());
            result = new HashMap<Integer, SortedMap<Integer, TrackerItemRevisionDto>>(itemIds.size());

            // get the revisions from the cache
            CacheModel cache = sqlMap.getCacheModel("TrackerItemHistory.item-revision-cache");
            // Without a cache model, every id is loaded from the database and nothing is cached.
            if (cache != null) {
                for (Integer itemId : itemIds) {
                    SortedMap<Integer, TrackerItemRevisionDto> itemRevisions = (SortedMap<Integer, TrackerItemRevisionDto>) cache.getObject(getCacheKey("revision-history", itemId));
                    if (itemRevisions != null) {
                        result.put(itemId, itemRevisions);
                    } else {
                        missing.add(itemId);
                    }
                }
            } else {
                missing.addAll(itemIds);
            }

            // missing revisions from DB
            if (missing.size() > 0) {
                try {
                    // A single query fetches all uncached items. The IN clause on REV.task_id is
                    // built by the database provider from the missing ids.
                    List<TrackerItemRevisionDto> found = sqlMap.queryForList("findTrackerItemsChangeHistory",
                            dataAccessSupport.getDatabaseProvider().getInClause("REV.task_id", missing));

                    if (found != null && found.size() > 0) {
                        Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> deltas = new HashMap<Integer, SortedMap<Integer, TrackerItemRevisionDto>>(missing.size());
                        for (TrackerItemRevisionDto revision : found) {
                            // Rows are grouped by item id, which is the revision's id, and keyed
                            // by version. A repeated version replaces the earlier row.
                            SortedMap<Integer, TrackerItemRevisionDto> revisions = deltas.get(revision.getId());
                            if (revisions == null) {
                                deltas.put(revision.getId(), revisions = new TreeMap<Integer, TrackerItemRevisionDto>());
                            }
                            revisions.put(revision.getVersion(), revision);
                        }

                        // cache the loaded revisions and add them to the result
                        for (Map.Entry<Integer, SortedMap<Integer, TrackerItemRevisionDto>> delta : deltas.entrySet()) {
                            // Maps are made unmodifiable before being cached and returned, since
                            // later calls receive the same instance.
                            SortedMap<Integer, TrackerItemRevisionDto> revisions = Collections.unmodifiableSortedMap(delta.getValue());
                            if (cache != null) {
                                cache.putObject(getCacheKey("revision-history", delta.getKey()), revisions);
                            }
                            result.put(delta.getKey(), revisions);
                            // Loaded ids are removed from the missing set, so only ids with no
                            // rows remain afterwards.
                            missing.remove(delta.getKey());
                        }
                        deltas.clear();
                    }

                } catch (Exception ex) {
                    // Any failure in the query, grouping or cache writes is rethrown as a
                    // PersistenceException naming the statement.
                    throw new PersistenceException("findTrackerItemsChangeHistory failed", ex);
                }
                // Ids with no rows map to NO_REVISIONS, and that value is cached too, so the next
                // call does not query them again.
                if (missing.size() > 0) {
                    for (Integer itemId : missing) {
                        if (cache != null) {
                            cache.putObject(getCacheKey("revision-history", itemId), NO_REVISIONS);
                        }
                        result.put(itemId, NO_REVISIONS);
                    }
                }
            }
        }
        return result;
    }

    public Map<Integer, Date> findLastFieldModification(Integer itemId, Collection<?> fields) {
        // Returns a map from field id to that field's last modification date. A null item id gives
        // an immutable empty map.
        Map<Integer, Date> result = Collections.emptyMap();

        if (itemId != null) {
            Map<String, Object> params = new HashMap<String, Object>(4);
            params.put("taskId", itemId);

            List<Integer> fieldIds = PersistenceUtils.grabIds(fields);
            // Unlike findByItemAndLabelIds, a null or empty field list here just means no field
            // filter, not an empty result.
            if (fieldIds != null && fieldIds.size() > 0) {
                params.put("fieldIds", fieldIds);
            }

            List<IdentifiableFieldValueDto> found = findList("findLastFieldModification", params);
            if (found != null && found.size() > 0) {
                result = new HashMap<Integer, Date>(found.size());
                for (IdentifiableFieldValueDto entry : found) {
                    // If several rows share a field id, the later row's date overwrites the
                    // earlier one.
                    result.put(entry.getFieldId(), entry.getDateValue());
                }
            }
        }
        return result;
    }

    public String findLastFieldValueInPreviousStatus(Integer itemId, Integer fieldId, String defaultValue) {
        // Returns the value the given field had just before the item's most recent status change,
        // falling back to defaultValue.
        String result = defaultValue;
        if (itemId != null && fieldId != null) {
            Map<String, Object> params = new HashMap<String, Object>(4);
            params.put("taskId", itemId);
            // The first query reuses findLastFieldModification, restricted to the status field.
            params.put("fieldIds", Collections.singletonList(TrackerItemFieldHandler.STATUS_LABEL_ID));

            // If the status was never modified, no second query runs and defaultValue is returned.
            List<IdentifiableFieldValueDto> found = findList("findLastFieldModification", params);
            if (found != null && found.size() > 0) {
                params.remove("fieldIds");
                params.put("fieldId", fieldId);
                // The type id of the first row is used as a revision number, and the value is read
                // one revision earlier. For example, a status change in revision 7 reads the field
                // as of revision 6.
                params.put("revision", found.get(0).getTypeId() - 1);
                // The default value is passed into the query as well as being the method's
                // fallback.
                params.put("defaultValue", defaultValue);

                List<String> lastValues = findList("findFieldValueAt", params);
                if (lastValues != null && lastValues.size() > 0) {
                    result = lastValues.get(0);
                    // Several matching values do not fail the call: the first is used and a
                    // warning lists the parameters.
                    if (lastValues.size() > 1) {
                        log.warn("Found more than one last field value for " + params + ": Using first one");
                    }
                }
            }
        }
        return result;
    }
}
