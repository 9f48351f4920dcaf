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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Tracker Item row handler.
 */
public class TrackerItemRowHandler implements DtoRowHandlerList<TrackerItemDto> {

    private static final Logger logger = Logger.getLogger(TrackerItemRowHandler.class);


    /** Resolve all references for tracker items. */
    public static final List<Integer> RESOLVE_ALL_REFERENCES = null;

    /** Do not resolve any references for tracker items. */
    public static final List<Integer> RESOLVE_NO_REFERENCES = Collections.emptyList();

    /** List of the references to resolve in order to check permissions. */
    public static final List<Integer> RESOLVE_PERMISSION_REFS = Collections.unmodifiableList(Arrays.asList(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, TrackerItemFieldHandler.SUPERVISOR_LABEL_ID));


    /**
     * Used to mark a referenced entity that should be (but is not) in the entity cache.
     *
     * This member should be used via the <code>==</code> operator only not via
     * <code>equals(Object)</code>.
     */
    private static final NamedDto NOT_IN_CACHE = new NamedDto(new Integer(-1234567), "Not cached");

    /** Chunk size to resolve all referenced and pending references. */
    public static final int CHUNK_SIZE = 512;

    /** SQL map client. */
    private com.ibatis.sqlmap.client.SqlMapClient sqlMap;


    /** Maximum number of rows to process/collect.  Default <code>0</code> means unlimited. */
    private int maxRows = 0;

    /** Number of items already checked. */
    private int checkMark = 0;

    /** Truncated marker -- cannot handle more rows. */
    private boolean truncated = false;

    /** Handled rows are added to the result only if <code>true</code>. */
    private boolean addRowsToResult = true;


    /** Run queries for parent items only if <code>true</code>. */
    private boolean resolveParent = false;

    /** Run queries for children only if <code>true</code>. */
    private boolean resolveChildren = false;

    /** Run queries for dependencies only if <code>true</code>. */
    private boolean resolveDependencies = false;


    /** Field handler. */
    private TrackerItemFieldHandler fieldHandler;


    /** Reference label ID.  Accepts the constant <code>RESOLVE_ALL_REFERENCES</code> and <code>RESOLVE_NO_REFERENCES</code>. */
    private List<Integer> resolveChoices = RESOLVE_NO_REFERENCES;

    /** References label ID.  Accepts the constant <code>RESOLVE_ALL_REFERENCES</code> and <code>RESOLVE_NO_REFERENCES</code>. */
    private List<Integer> resolveReferences = RESOLVE_NO_REFERENCES;

    /** IDs of the items whose references are to be resolved by the findTrackerItemReferences SQL method. */
    private List<Integer> resolveIds = null;

    /** List of tracker items. */
    private List<TrackerItemDto> items = null;

    /** Map of item IDs to the item objects. */
    private Map<Integer, TrackerItemDto> itemCache = null;

    /** List of pending item references. */
    private Map<Integer, List<IdentifiableFieldValueDto>> pendingItemRefs = null;


    /** Constructor resolving the parent and all references. */
    public TrackerItemRowHandler(final SqlMapClient sqlMap, final UserDto user) {
        this(sqlMap, TrackerItemFieldHandler.getInstance(user), true, RESOLVE_ALL_REFERENCES);
    }

    /** Constructor with a field handler for the given user. */
    public TrackerItemRowHandler(final SqlMapClient sqlMap, final UserDto user, final boolean resolveParent, final List<Integer> refs) {
        this(sqlMap, TrackerItemFieldHandler.getInstance(user), resolveParent, refs);
    }

    /** Constructor with a field handler for the given entity cache. */
    public TrackerItemRowHandler(final SqlMapClient sqlMap, final EntityCache entityCache, final boolean resolveParent, final List<Integer> refs) {
        this(sqlMap, TrackerItemFieldHandler.getInstance(entityCache), resolveParent, refs);
    }

    /** Constructor with the given field handler. */
    public TrackerItemRowHandler(final SqlMapClient sqlMap, final TrackerItemFieldHandler fieldHandler, final boolean resolveParent, final List<Integer> refs) {
        this.sqlMap = sqlMap;
        this.fieldHandler = fieldHandler;
        setResolvingParent(resolveParent);
        setResolveReferences(refs);
    }


    /**
     * @return user
     */
    public UserDto getUser() {
        return fieldHandler.getUser();
    }

    /**
     * @return entityCache
     */
    public EntityCache getEntityCache() {
        return fieldHandler.getEntityCache();
    }

    /**
     * @param flag resolve parent items if <code>true</code>
     */
    public void setResolvingParent(final boolean flag) {
        // Resolving parents needs database queries, so without an SQL map client this flag stays
        // false whatever is requested.
        this.resolveParent = flag && this.sqlMap != null;
    }

    /**
     * @return resolveParent
     */
    public boolean isResolvingParent() {
        return this.resolveParent;
    }

    /**
     * @param flag resolve children if <code>true</code>
     */
    public void setResolvingChildren(final boolean flag) {
        this.resolveChildren = flag && this.sqlMap != null;
    }

    /**
     * @return resolveChildren
     */
    public boolean isResolvingChildren() {
        return this.resolveChildren;
    }

    /**
     * Sets the reference fields to resolve.  Children and dependencies are resolved if requested in the list.
     *
     * @param refs list of label identifiers
     */
    public void setResolveReferences(final List<Integer> refs) {
        resolveReferences = refs;
        if (this.sqlMap != null) {
            // RESOLVE_ALL_REFERENCES is null, so it must be tested by identity before isEmpty() is
            // called on the list.
            if (refs == RESOLVE_ALL_REFERENCES) {
                resolveChoices = RESOLVE_ALL_REFERENCES;
                resolveChildren = true;
                resolveDependencies = true;

            } else if (refs.isEmpty()) {
                resolveChoices = RESOLVE_NO_REFERENCES;
                resolveChildren = false;
                resolveDependencies = false;

            } else {
                // The list is copied by label ID here, so the removals below do not alter the
                // caller's list. resolveReferences still holds the original.
                resolveChoices = PersistenceUtils.grabIds(refs);

                // remove returns whether the label was in the list. That makes the flag true only
                // when children were requested, and takes the label out of the label IDs sent to
                // the query.
                resolveChildren = resolveChoices.remove(TrackerItemFieldHandler.CHILDREN_LABEL_ID);
                resolveDependencies = resolveChoices.remove(TrackerItemFieldHandler.DEPENDENCY_LABEL_ID);
            }
        } else {
            resolveChoices = RESOLVE_NO_REFERENCES;
            resolveChildren = false;
            resolveDependencies = false;
        }
    }

    /**
     * @return references to resolve
     */
    public List<Integer> getResolveReferences() {
        return this.resolveReferences;
    }

    /**
     * @param labelIds label to resolve
     */
    public void setResolveChoices(final List<Integer> labelIds) {
        // Without an SQL map client nothing can be queried, so any request falls back to
        // RESOLVE_NO_REFERENCES.
        if (sqlMap != null) {
            if (labelIds == RESOLVE_ALL_REFERENCES) {
                resolveChoices = RESOLVE_ALL_REFERENCES;

            } else {
                if (labelIds.isEmpty()) {
                    resolveChoices = RESOLVE_NO_REFERENCES;
                } else {
                    resolveChoices = PersistenceUtils.grabIds(labelIds);

                    // remove children and dependencies from the SQL map parameter.
                    resolveChoices.remove(TrackerItemFieldHandler.CHILDREN_LABEL_ID);
                    resolveChoices.remove(TrackerItemFieldHandler.DEPENDENCY_LABEL_ID);
                }
            }
        } else {
            resolveChoices = RESOLVE_NO_REFERENCES;
        }
    }


    /**
     * @return label IDs to resolve
     */
    public List<Integer> getResolveChoices() {
        return this.resolveChoices;
    }

    /**
     * @return resolveDependencies
     */
    public boolean isResolvingDependencies() {
        return this.resolveDependencies;
    }

    /**
     * @param flag resolve dependencies if <code>true</code>
     */
    public void setResolvingDependencies(final boolean flag) {
        this.resolveDependencies = flag && this.sqlMap != null;
    }

    /**
     * @return <code>true</code> if references might be resolved; <code>false</code> otherwise
     */
    public boolean isResolvingReferences() {
        // The identity test for RESOLVE_ALL_REFERENCES (null) must come before isEmpty(), or the
        // call would throw.
        return resolveChildren || resolveDependencies || resolveChoices == RESOLVE_ALL_REFERENCES || !resolveChoices.isEmpty();
    }


    /**
     * @return maximum number of rows to process
     */
    public int getMaxRows() {
        return maxRows;
    }

    /**
     * Sets the maximum number of rows to process.  Rows beyond the limit are ignored.
     *
     * @param maxRows maximum number of rows to process
     */
    public void setMaxRows(final int maxRows) {
        // Negative limits are clamped to 0, which means unlimited.
        this.maxRows = maxRows < 0 ? 0 : maxRows;
        checkTruncated();
    }

    /**
     * Updates the truncated marker according to the number of collected items and the row limit.
     */
    protected void checkTruncated() {
        // The marker is set once the collected items reach the limit. For example, with maxRows
        // 100 it is set at 100 items, not 101.
        this.truncated = this.maxRows > 0 && this.items != null && this.items.size() >= this.maxRows;
    }

    /**
     * @return <code>true</code> if rows beyond the limit were ignored.
     */
    public boolean isTruncated() {
        return this.truncated;
    }

    /**
     * @return tracker item cache
     */
    protected Map<Integer, TrackerItemDto> getItemCache() {
        if (itemCache == null) {
            itemCache = new HashMap<Integer, TrackerItemDto>(CHUNK_SIZE);
        }
        return itemCache;
    }


    /**
     * Checks for that the given identifier list contains only references that can be resolved from a tracker
     * item object, e.g. assigned-to, supervisor, etc.
     *
     * @param list list of references to check
     * @return <code>true</code> if the list contains only references that can be resolved from a tracker item object;
     * <code>false</code> otherwise
     */
    protected static boolean containsOnlyAssociations(final Collection<Integer> list) {
        if (list == RESOLVE_ALL_REFERENCES) {
            return false;

        } else if (!list.isEmpty()) {
            for (Integer labelId : list) {
                if (!(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID.equals(labelId) || TrackerItemFieldHandler.SUPERVISOR_LABEL_ID.equals(labelId))) {
                    return false;
                }
            }
        }
        return true;
    }


    /*
     * (non-Javadoc)
     * @see com.ibatis.sqlmap.client.event.RowHandler#handleRow(java.lang.Object)
     */
    @Override
    public void handleRow(final Object valueObject) {
        TrackerItemDto item = (TrackerItemDto) valueObject;

        // A row for an item already handled only adds that row's referers to the cached item.
        // Nothing else from a duplicate row is used.
        TrackerItemDto processed = getItemCache().get(item.getId());
        if (processed == null) {
            checkTruncated();
            // While pending references are loaded, addRowsToResult is false and the row limit is
            // ignored, so referenced items are always cached.
            if (!addRowsToResult || !truncated) {
                postProcess(item);
                // The item is cached even if the permission check below fails, so other items can
                // still resolve references to it.
                this.itemCache.put(item.getId(), item);

                // Items that fail the preliminary check are neither returned nor queued for
                // reference resolution.
                if (checkPreliminaryPermissions(item)) {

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

                        // References are queried in batches. Every 512 collected IDs trigger one
                        // findTrackerItemReferences query.
                        if (resolveIds.size() >= CHUNK_SIZE) {
                            resolveItemReferences();
                        }
                    }

                    // check item permissions once the row limit is reached
                    if (addRowsToResult && maxRows > 0 && items.size() >= maxRows) {
                        checkItemPermissions();
                    }
                }
            }
        } else if (addRowsToResult) {
            addItemReferences(processed, TrackerItemFieldHandler.REFERERS_LABEL_ID, item.getReferers());
        }
    }

    /*
     * (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.DtoRowHandlerList#getRows()
     */
    @Override
    public List<TrackerItemDto> getRows() {
        // The same list object is returned, so removals made by checkItemPermissions below still
        // show in the result.
        List<TrackerItemDto> result = this.items != null ? this.items : Collections.EMPTY_LIST;

        // Outstanding references are resolved and permissions checked before pending item
        // references are loaded.
        checkItemPermissions();

        // some referenced items may not have been loaded so far; query them now.
        resolvePendingReferences();

        // The cache is cleared only after pending references are resolved, because that step looks
        // items up in it.
        if (itemCache != null) {
            itemCache.clear();
        }

        // The next handled row starts a new list, so the returned list is not changed afterwards.
        items = null;
        return result;
    }


    /**
     * Checks preliminary permissions for an item.
     *
     * @param item tracker item
     * @return <code>true</code> if the item can be accessed but further sensitive fields might need
     * more limited access; <code>false</code> otherwise
     */
    protected boolean checkPreliminaryPermissions(final TrackerItemDto item) {
        if (item != null && item.getTracker() != null ) {
            // Without a user there is no permission filtering, and every item with a tracker
            // passes.
            if (getUser() == null) {
                return true;

            } else {
                Set<String> permissions = getEntityCache().getUserPermissions(EntityCache.TRACKER_TYPE, item.getTracker().getId());

                // An empty permission set means no access. Otherwise either view permission is
                // enough.
                if (!permissions.isEmpty()) {
                    return (permissions.contains("issue_view_not_own") || permissions.contains("issue_view"));
                }
            }
        }
        return false;
    }

    /**
     * Post-process a tracker item.
     *
     * @param item tracker item
     */
    public void postProcess(final TrackerItemDto item) {
        // Referers are taken before any references are cleared, so they can be added back as
        // reference values below.
        List<? extends IdentifiableDto> referers = item.getReferers();

        if (isResolvingReferences()) {
            TrackerItemFieldHandler.clearReferences(item);
        }

        this.fieldHandler.resolveItemReferences(item);

        // Parent and referer references resolve at once if the item is cached, otherwise they are
        // queued as pending.
        addItemReference(item, TrackerItemFieldHandler.PARENT_LABEL_ID, item.getParent());
        addItemReferences(item, TrackerItemFieldHandler.REFERERS_LABEL_ID, referers);
    }


    /**
     * Runs query to resolve choice references of tracker items.
     */
    protected void resolveItemReferences() {
        if (resolveIds != null && !resolveIds.isEmpty()) {
            try {
                Map<String, Object> params = new HashMap<String, Object>(8);
                params.put("taskIds", resolveIds);
                params.put("labelIds", resolveChoices);
                // Field values are needed only if the labels go beyond assigned-to and supervisor.
                // For null, meaning all labels, this is true.
                params.put("resolveFieldValues", !containsOnlyAssociations(resolveChoices));
                // Associations are resolved if all labels are requested (null) or at least one
                // label is given.
                params.put("resolveAssociations", resolveChoices == RESOLVE_ALL_REFERENCES || !resolveChoices.isEmpty());

                params.put("resolveChildren", resolveChildren);
                params.put("resolveDependencies", resolveDependencies);

                List<IdentifiableFieldValueDto> values = sqlMap.queryForList("findTrackerItemReferences", params);

                if (values != null && !values.isEmpty()) {
                    // references missing from the entity cache, grouped by type ID in sorted order
                    Map<Integer, List<IdentifiableFieldValueDto>> queuedRefs = new TreeMap<Integer, List<IdentifiableFieldValueDto>>();
                    Map<Integer, Set<Integer>> missingIds = new HashMap<Integer, Set<Integer>>(8);
                    for (IdentifiableFieldValueDto value : values) {
                        TrackerItemDto item = getItemCache().get(value.getId());
                        if (item != null && value.getFieldId() != null) {
                            // value can be associated to an item field but it is really a specific user defined field.
                            int userDefinedFieldIdx = TrackerLayoutLabelDto.getCustomFieldIndex(value.getFieldId());
                            if (userDefinedFieldIdx != -1) {
                                item.setCustomField(userDefinedFieldIdx, value.getStringValue());

                            } else {
                                // detect how to handle the value object from its type ID and field ID
                                Integer typeId = TrackerItemFieldHandler.checkTypeId(value.getTypeId(), value.getFieldId());

                                // A null type ID means the value is a choice option of the field,
                                // looked up in the item's tracker.
                                if (typeId == null) {
                                    TrackerChoiceOptionDto choice = fieldHandler.getFieldChoiceOption(item.getTracker(), value.getFieldId(), value.getIntValue());

                                    fieldHandler.addItemFieldValue(item, value.getFieldId().intValue(), choice);

                                } else {
                                    NamedDto result = checkReference(typeId, value.getIntValue());
                                    // tracker items not in the cache are queued as pending references,
                                    // other entities are collected in missingIds and loaded afterwards
                                    if (result == NOT_IN_CACHE) {
                                        // Missing tracker items are loaded later by
                                        // resolvePendingReferences, not through the entity cache.
                                        if (EntityCache.TRACKER_ITEM_TYPE.equals(typeId)) {
                                            // the referenced item is not loaded yet
                                            queuePendingItemReference(value);

                                        } else {
                                            List<IdentifiableFieldValueDto> queue = queuedRefs.get(typeId);
                                            Set<Integer> ids;
                                            if (queue == null) {
                                                // The queue and the ID set for a type are always
                                                // created together, so the set lookup in the else
                                                // branch finds one.
                                                queuedRefs.put(typeId, queue = new ArrayList<IdentifiableFieldValueDto>());
                                                missingIds.put(typeId, ids = new HashSet<Integer>());
                                            } else {
                                                ids = missingIds.get(typeId);
                                            }

                                            queue.add(value);
                                            // A set is used so an object referenced by several
                                            // values is loaded only once.
                                            ids.add(value.getIntValue());
                                        }

                                    } else {
                                        fieldHandler.addItemFieldValue(item, value.getFieldId().intValue(), result);
                                    }
                                }
                            }
                        }
                    }

                    // resolve on-the-fly
                    if (!queuedRefs.isEmpty()) {
                        EntityCache cache = getEntityCache();
                        for (Map.Entry<Integer, List<IdentifiableFieldValueDto>> group : queuedRefs.entrySet()) {
                            // One cache load is done per missing type. The TreeMap runs these
                            // loads in ascending type ID order.
                            cache.load(group.getKey(), missingIds.get(group.getKey()));

                            for (IdentifiableFieldValueDto ref : group.getValue()) {
                                TrackerItemDto item = itemCache.get(ref.getId());
                                // The value is read back from the cache after loading.
                                NamedDto value = cache.get(group.getKey(), ref.getIntValue());
                                fieldHandler.addItemFieldValue(item, ref.getFieldId().intValue(), value);
                            }
                        }
                        queuedRefs.clear();
                        missingIds.clear();
                    }
                }
            } catch (SQLException ex) {
                logger.error("findTrackerItemReferences failed", ex);

            } finally {
                // The IDs are cleared even when the query fails, so a failed batch is not retried
                // on the next flush.
                resolveIds.clear();
            }
        }
    }

    /**
     * Checks whether the referenced object is available in the cache.
     *
     * @param typeId type ID of the referenced object
     * @param objId object ID of the referenced object
     * @return reference to the object in the cache; <br>
     * <code>null</code> if the reference IDs are illegal or invalid; <br>
     * <code>NOT_IN_CACHE</code> if the object is not in the cache
     */
    protected NamedDto checkReference(final Integer typeId, final Integer objId) {
        NamedDto result = null;

        // an item can be available in the item cache even if not in the entity cache
        if (typeId != null && objId != null) {
            // An item found in this handler's cache takes precedence over the entity cache.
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

    /**
     * Adds item references directly if the entity cache contains all those
     * objects that are referenced directly from a field of the item.
     *
     * @param item item in question
     * @param fieldId field ID of the reference
     * @param values list of object references for the field
     */
    protected void addItemReferences(final TrackerItemDto item, final Integer fieldId, final List<? extends IdentifiableDto> values) {
        if (values != null && !values.isEmpty()) {
            for (IdentifiableDto value : values) {
                addItemReference(item, fieldId, value);
            }
        }
    }

    /**
     * Adds an item reference directly if the entity cache contains the object that is referenced
     * directly from a field of the item.
     *
     * @param item item in question
     * @param fieldId field ID of the reference
     * @param value object reference for the field
     */
    protected void addItemReference(final TrackerItemDto item, final Integer fieldId, final IdentifiableDto value) {
        if (value != null && value.getId() != null) {
            NamedDto result = checkReference(EntityCache.TRACKER_ITEM_TYPE, value.getId());
            // tracker items not in the cache are queued as pending references
            if (result == NOT_IN_CACHE) {
                // Parent references are queued only when parents are resolved. Other fields are
                // always queued.
                if (!TrackerItemFieldHandler.PARENT_LABEL_ID.equals(fieldId) || resolveParent) {
                    queuePendingItemReference(new IdentifiableFieldValueDto(item, fieldId, value.getId(), EntityCache.TRACKER_ITEM_TYPE));
                }
            } else {
                fieldHandler.addItemFieldValue(item, fieldId.intValue(), result);
            }
        }
    }

    /**
     * Adds referers directly if the item cache contains all those objects that are referenced
     * directly from the item.
     *
     * @param item item in question
     * @param referrers list of referer fields
     */
    protected void addItemReference(final TrackerItemDto item, final List<IdentifiableFieldValueDto> referrers) {
        if (referrers != null && !referrers.isEmpty()) {
            for (IdentifiableFieldValueDto ref : referrers) {
                // The referring item (the owner) gets this item as a field value, but only if the
                // owner is itself cached.
                TrackerItemDto owner = getItemCache().get(ref.getId());
                if (owner != null) {
                    fieldHandler.addItemFieldValue(owner, ref.getFieldId().intValue(), item);
                }
            }
        }
    }

    /**
     * Queues item references to resolve later.  Pending references are held in a Map keyed by the
     * referenced item ID.
     *
     * @param reference reference to the item to resolve later
     */
    protected void queuePendingItemReference(final IdentifiableFieldValueDto reference) {
        if (reference != null && reference.getIntValue() != null) {

            // items might be added to the cache when parents are added or in the items query
            if (pendingItemRefs == null) {
                pendingItemRefs = new HashMap<Integer, List<IdentifiableFieldValueDto>>();
            }
            List<IdentifiableFieldValueDto> pendingRefs = pendingItemRefs.get(reference.getValue());
            if (pendingRefs == null) {
                pendingItemRefs.put(reference.getIntValue(), pendingRefs = new ArrayList<IdentifiableFieldValueDto>());
            }
            pendingRefs.add(reference);
        }
    }


    /**
     * Checks for pending references in the current item cache and resolves them if they exist.
     */
    protected void checkPendingReferences() {
        if (pendingItemRefs != null && !pendingItemRefs.isEmpty()) {
            Iterator<Map.Entry<Integer, List<IdentifiableFieldValueDto>>> it = pendingItemRefs.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, List<IdentifiableFieldValueDto>> entry = it.next();

                TrackerItemDto item = getItemCache().get(entry.getKey());
                if (item != null) {
                    addItemReference(item, entry.getValue());
                    // Entries are removed through the iterator, so the map can be changed while it
                    // is walked.
                    it.remove();
                }
            }
        }
    }

    /**
     * Check for pending item references and tries to resolve them by querying the referenced items.
     */
    protected void resolvePendingReferences() {
        if (pendingItemRefs != null) {
            try {
                // The first run matches pending references against items already cached, with no
                // query.
                checkPendingReferences();

                // second run: query referenced tracker items
                if (!pendingItemRefs.isEmpty()) {
                    // This handler is reused as the row handler for the referenced items query, so
                    // its settings are saved and restored in the finally block.
                    boolean origResolveParent = this.resolveParent;
                    boolean origResolveChildren = this.resolveChildren;
                    boolean origResolveDependencies = this.resolveDependencies;

                    List<Integer> origResolveChoices = this.resolveChoices;
                    try {
                        // rows are ignored but cache fills up
                        addRowsToResult = false;
                        resolveParent = false;
                        resolveChildren = false;
                        resolveDependencies = false;
                        // Only assigned-to and supervisor are resolved for the loaded items, since
                        // these are the references permission checks use.
                        resolveChoices = RESOLVE_PERMISSION_REFS;

                        List<Integer> ids = new ArrayList<Integer>(pendingItemRefs.keySet());
                        // IDs are queried in chunks. For example, 1100 IDs give queries of 512,
                        // 512 and 76.
                        for (int i = 0; i < ids.size(); i += CHUNK_SIZE) {
                            sqlMap.queryWithRowHandler("findReferencedTrackerItems", ids.subList(i, Math.min(i + CHUNK_SIZE, ids.size())), this);

                            // resolve the permission references of the referenced items
                            resolveItemReferences();
                            checkPendingReferences();
                        }

                    } catch (SQLException ex) {
                        logger.error("findReferencedTrackerItems failed", ex);

                    } finally {
                        addRowsToResult = true;
                        resolveParent = origResolveParent;
                        resolveChildren = origResolveChildren;
                        resolveDependencies = origResolveDependencies;

                        resolveChoices = origResolveChoices;
                    }

                    // Whatever is still pending was not returned by the query and is reported
                    // before being dropped.
                    if (!pendingItemRefs.isEmpty()) {
                        logger.warn("References to the following items could not be resolved: " + pendingItemRefs.keySet());
                    }
                }

            } finally {
                // Pending references are always discarded, resolved or not, so they never carry
                // over to the next result.
                pendingItemRefs.clear();
            }
        }
    }

    /**
     * Checks item permissions of the collected items.
     */
    protected void checkItemPermissions() {
        // References, including assigned-to and supervisor, are resolved before the permission
        // check uses them.
        resolveItemReferences();
        // Items before checkMark have already passed. Only newer items are checked, so repeated
        // calls never check an item twice.
        if (items != null && !items.isEmpty() && checkMark < items.size() && getUser() != null) {
            ListIterator<TrackerItemDto> it = items.listIterator(checkMark);
            while (it.hasNext()) {
                TrackerItemDto item = it.next();

                if (fieldHandler.checkItemPermissions(item) ) {
                    ++checkMark;
                } else {
                    // A removed item does not advance checkMark, so the mark still counts the
                    // items that passed.
                    it.remove();
                }
            }
        }
    }


    /*
     * (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.DtoRowHandlerList#reset()
     */
    @Override
    public void reset() {
        // Reset clears the limit and the collected state, but keeps the resolve settings and the
        // field handler.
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

    /*
     * (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.DtoRowHandlerList#close()
     */
    @Override
    public void close() {
        // Close releases the collections, which are recreated on demand if the handler is used
        // again.
        reset();

        items = null;
        itemCache = null;
        resolveIds = null;
        pendingItemRefs = null;
    }


    /*
     * (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

}
