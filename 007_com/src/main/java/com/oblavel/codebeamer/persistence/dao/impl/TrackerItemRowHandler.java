/*
 * Collects tracker item rows passed to addItems/addItem, caches each one by id, and keeps only
 * those whose tracker grants view access. The ids of accepted items are queued, and their
 * references are fetched through the findTrackerItemReferences query in batches of CHUNK_SIZE. The
 * fetched values are grouped per item in itemFieldValues. Referenced objects that are not yet
 * cached wait in refsPerTypeAndId until resolvePendingReferences loads them: missing tracker items
 * are fetched recursively without being added to the result, and other types are bulk loaded
 * through EntityCache. getRows is the final call: it filters rows by readability, applies the
 * collected values to every cached item (wrapping item references with association and revision
 * data), then empties the cache. Settings and collections are mutable instance state shared by all
 * these steps, and reset or close empties them.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceDataDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AssociationVersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableExtendedFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.TrackerItemReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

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
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

/** TrackerItem row handler. Collects tracker items and resolves their references in chunks. */
@SuppressWarnings("unchecked")
public class TrackerItemRowHandler {

    /**
     * Failures of the reference queries are written here and not rethrown, so callers still get
     * rows whose references may be incomplete.
     */
    private static final Logger logger = Logger.getLogger(TrackerItemRowHandler.class);

    /**
     * Null acts as the marker for "resolve every label". It is compared by identity with ==
     * everywhere, so passing null has the same effect as passing this constant.
     */
    public static final List<Integer> RESOLVE_ALL_REFERENCES = null;
    /**
     * An empty list resolves nothing. The setters test with isEmpty, so any empty list behaves
     * like this constant.
     */
    public static final List<Integer> RESOLVE_NO_REFERENCES = Collections.emptyList();
    /**
     * Holds only the assigned-to and supervisor labels. resolvePendingReferences uses it while
     * fetching referenced items, so that only the associations needed for permission checks are
     * loaded. containsOnlyAssociations returns true for it, which turns off field value resolution
     * in the query.
     */
    public static final List<Integer> RESOLVE_PERMISSION_REFS = Collections.unmodifiableList(Arrays.asList(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, TrackerItemFieldHandler.SUPERVISOR_LABEL_ID));

    /**
     * Marker that checkReference returns when an object is not cached. Callers compare results
     * with == against this instance, so its id and name play no role.
     */
    private static final NamedDto NOT_IN_CACHE = new NamedDto(Integer.valueOf(-1234567), "Not cached");

    /**
     * Batch size for queued reference ids. Query id lists are padded to this length with
     * AbstractDao.extendIntegerList, and it also serves as the initial capacity of the item
     * collections.
     */
    public static final int CHUNK_SIZE = 512;

    /**
     * When this is null, the setters force parent, children and reference resolution off, so no
     * query is ever issued through it.
     */
    private SqlSession sqlSession;

    /**
     * Zero means no row limit. setMaxRows turns negative values into zero.
     */
    private int maxRows = 0;
    /**
     * Index into items below which every row has already passed the readability check.
     * checkItemPermissions starts from here, so rows are not checked twice.
     */
    private int checkMark = 0;
    /**
     * Recomputed by checkTruncated. While true and rows go to the result, addItem ignores new
     * items.
     */
    private boolean truncated = false;
    /**
     * False only inside resolvePendingReferences. Fetched referenced items then go into itemCache
     * but not into items, truncation is ignored, and repeated items do not add referers.
     */
    private boolean addRowsToResult = true;
    /**
     * Only true if a session exists. When false, uncached parent references are dropped instead of
     * deferred.
     */
    private boolean resolveParent  = false;
    /**
     * Passed to the reference query as resolveChildren. It is derived from the children label by
     * setResolveReferences.
     */
    private boolean resolveChildren = false;

    /**
     * Supplies the user, the entity cache, choice options, field setters and readability checks
     * used throughout.
     */
    private TrackerItemFieldHandler fieldHandler;
    /**
     * Label ids sent to the reference query: null for all labels, otherwise the requested labels
     * without the children label.
     */
    private List<Integer> resolveChoices = RESOLVE_NO_REFERENCES;
    /**
     * The list exactly as the caller passed it, returned unchanged by getResolveReferences.
     */
    private List<Integer> resolveReferences = RESOLVE_NO_REFERENCES;
    /**
     * Ids of accepted items whose references have not been queried yet. It is flushed when it
     * reaches CHUNK_SIZE and cleared after every query attempt.
     */
    private List<Integer> resolveIds = null;
    /**
     * Result rows in insertion order. It stays null until the first row is accepted, and getRows
     * sets it back to null after handing it out.
     */
    private List<TrackerItemDto> items = null;
    /**
     * Every item processed so far, including items fetched only as reference targets. It
     * deduplicates input and serves as the lookup for tracker item references.
     */
    private Map<Integer, TrackerItemDto> itemCache = null;
    /**
     * Raw field values per item id. They are held until setItemReferences applies them to the
     * items, then cleared.
     */
    private Map<Integer, List<IdentifiableExtendedFieldValueDto>> itemFieldValues = null;
    /**
     * Maps an entity type id to a referenced object id, and that to the field values waiting for
     * that object. Each waiting value keeps a null value until it is resolved.
     */
    private Map<Integer, Map<Integer, List<IdentifiableExtendedFieldValueDto>>> refsPerTypeAndId = null;
    
    /**
     * Wrappers created while references are resolved. The list is emptied at the end of
     * setItemReferences.
     */
    private List<TrackerItemReferenceWrapperDto> wrappers = new ArrayList<TrackerItemReferenceWrapperDto>();
    
    /**
     * Security follows the given user, the parent is resolved, and every reference label is
     * resolved.
     */
    public TrackerItemRowHandler(SqlSession sqlSession, UserDto user) {
        this(sqlSession, TrackerItemFieldHandler.getInstance(user), true, RESOLVE_ALL_REFERENCES);
    }

    public TrackerItemRowHandler(SqlSession sqlSession, UserDto user, boolean resolveParent, List<Integer> refs) {
        this(sqlSession, TrackerItemFieldHandler.getInstance(user), resolveParent, refs);
    }

    public TrackerItemRowHandler(SqlSession sqlSession, EntityCache entityCache, boolean resolveParent, List<Integer> refs) {
        this(sqlSession, TrackerItemFieldHandler.getInstance(entityCache), resolveParent, refs);
    }

    /**
     * sqlSession is assigned before the two setters run, because both consult it and switch
     * resolution off when it is null.
     */
    public TrackerItemRowHandler(SqlSession sqlSession, TrackerItemFieldHandler fieldHandler, boolean resolveParent, List<Integer> refs) {
        super();
        this.sqlSession = sqlSession;
        this.fieldHandler = fieldHandler;
        setResolvingParent(resolveParent);
        setResolveReferences(refs);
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

    /**
     * The flag is ignored without a session, since deferred parents can only be fetched through
     * it.
     */
    public void setResolvingParent(boolean flag) {
        this.resolveParent = flag && sqlSession != null;
    }

    public boolean isResolvingParent() {
        return this.resolveParent;
    }

    /**
     * setResolveReferences also writes resolveChildren, so a later call to it overrides this flag.
     */
    public void setResolvingChildren(boolean flag) {
        this.resolveChildren = flag && sqlSession != null;
    }

    public boolean isResolvingChildren() {
        return this.resolveChildren;
    }

    /**
     * Null resolves everything including children, and an empty list resolves nothing. Any other
     * list is turned into a new id list with PersistenceUtils.grabIds. The children label is then
     * removed from that list, and whether the removal happened becomes resolveChildren. For
     * example, [CHILDREN_LABEL_ID, X] gives resolveChoices [X] with children on. The null test
     * comes before isEmpty, so null never reaches isEmpty.
     */
    public void setResolveReferences(List<Integer> refs) {
        this.resolveReferences = refs;
        if (sqlSession != null) {
            if (refs == RESOLVE_ALL_REFERENCES) {
                resolveChoices = RESOLVE_ALL_REFERENCES;
                resolveChildren = true;
            } else if (refs.isEmpty()) {
                resolveChoices = RESOLVE_NO_REFERENCES;
                resolveChildren = false;
            } else {
                resolveChoices = PersistenceUtils.grabIds(refs);
                resolveChildren = resolveChoices.remove(TrackerItemFieldHandler.CHILDREN_LABEL_ID);
            }
        } else {
            resolveChoices = RESOLVE_NO_REFERENCES;
            resolveChildren = false;
        }
    }

    public List<Integer> getResolveReferences() {
        return resolveReferences;
    }

    /**
     * Works like setResolveReferences but leaves resolveChildren as it is. The children label is
     * simply dropped from the copied list.
     */
    public void setResolveChoices(List<Integer> labelIds) {
        if (sqlSession != null) {
            if (labelIds == RESOLVE_ALL_REFERENCES) {
                resolveChoices = RESOLVE_ALL_REFERENCES;
            } else if (labelIds.isEmpty()) {
                resolveChoices = RESOLVE_NO_REFERENCES;
            } else {
                resolveChoices = PersistenceUtils.grabIds(labelIds);
                resolveChoices.remove(TrackerItemFieldHandler.CHILDREN_LABEL_ID);
            }
        } else {
            resolveChoices = RESOLVE_NO_REFERENCES;
        }
    }

    public List<Integer> getResolveChoices() {
        return resolveChoices;
    }

    /**
     * The null test on resolveChoices comes before isEmpty, so resolving all labels counts as
     * resolving without calling isEmpty on null.
     */
    public boolean isResolvingReferences() {
        return resolveChildren || resolveChoices == RESOLVE_ALL_REFERENCES || !resolveChoices.isEmpty();
    }

    public int getMaxRows() {
        return maxRows;
    }

    /**
     * Truncation is recomputed at once. With 10 rows held and the limit set to 5, truncated
     * becomes true, but no rows are removed.
     */
    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows < 0 ? 0 : maxRows;
        checkTruncated();
    }

    /**
     * Truncated once the row count reaches the limit. For example, with maxRows 3 and 3 rows the
     * next new item is ignored by addItem.
     */
    protected void checkTruncated() {
        this.truncated = (maxRows > 0 && items != null && items.size() >= maxRows);
    }

    public boolean isTruncated() {
        return truncated;
    }

    /**
     * Created lazily with CHUNK_SIZE capacity. addItem depends on this call having run before it
     * touches itemCache directly.
     */
    protected Map<Integer, TrackerItemDto> getItemCache() {
        if (itemCache == null) {
            itemCache = new HashMap<Integer, TrackerItemDto>(CHUNK_SIZE);
        }
        return itemCache;
    }

    /**
     * Returns false for null (all labels). It returns true for an empty list and for lists holding
     * only assigned-to or supervisor ids. For example, RESOLVE_PERMISSION_REFS gives true, while
     * [ASSIGNED_TO, any other label] gives false. The result decides the query's
     * resolveFieldValues flag.
     */
    protected static boolean containsOnlyAssociations(Collection<Integer> list) {
        if (list == RESOLVE_ALL_REFERENCES) {
            return false;
        }
        if (!list.isEmpty()) {
            for (Integer labelId : list) {
                if (!TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID.equals(labelId) && !TrackerItemFieldHandler.SUPERVISOR_LABEL_ID.equals(labelId)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The distinct tracker ids of the whole list are gathered first. Those trackers are loaded
     * into the entity cache, and their choice options requested, in one call each before the items
     * are processed one at a time. An empty or null list does nothing, and the handler is returned
     * for chaining.
     */
    public TrackerItemRowHandler addItems(List<TrackerItemDto> list) {
        if (list != null && list.size() > 0) {
            Set<Integer> trackerIds = new HashSet<Integer>();
            for (TrackerItemDto item : list) {
                if (item != null && item.getTracker() != null && item.getTracker().getId() != null) {
                    trackerIds.add(item.getTracker().getId());
                }
            }
            getEntityCache().load(EntityCache.TRACKER_TYPE, trackerIds);
            fieldHandler.getTrackersChoiceOptions(trackerIds);

            for (TrackerItemDto item: list) {
                addItem(item);
            }
        }
        return this;
    }

    public void addItem(TrackerItemDto item) {
        // Items are deduplicated by id. A repeated item is not processed again, and only its
        // referers are merged into the first copy.
        TrackerItemDto processed = getItemCache().get(item.getId());
        if (processed == null) {
            // New item, post process it
            checkTruncated();
            // In recursive fetch mode rows are not collected, so the limit does not apply and
            // every referenced item is processed.
            if (!addRowsToResult || !truncated) {
                postProcess(item);
                // The item is cached before the permission test, so it stays available as a
                // reference target even when it is not returned as a row.
                itemCache.put(item.getId(), item);
                // Only items whose tracker grants view or view-not-own access to the user become
                // rows or get their references queued.
                if (checkPreliminaryPermissions(item)) {
                    if (addRowsToResult) {
                        // The first accepted row creates the list and restarts the readability
                        // check from index zero.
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
                        // The 512th queued id triggers the reference query, and resolveIds is
                        // emptied again.
                        if (resolveIds.size() >= CHUNK_SIZE) {
                            loadItemReferences();
                        }
                    }
                    // When the limit is reached, unreadable rows are filtered out right away.
                    // Their removal lowers the size below maxRows, so later items can fill the
                    // freed places.
                    if (addRowsToResult && maxRows > 0 && items.size() >= maxRows) {
                        checkItemPermissions();
                    }
                }
            }
        } else if (addRowsToResult) {
            // Existing item appeared again, only add its referers
            addItemReferences(processed, TrackerItemFieldHandler.REFERERS_LABEL_ID, item.getReferers());
        }
    }

    /**
     * Readability filtering runs first, and it loads field values itself for unchecked rows.
     * setItemReferences then resolves what is still queued, including referenced-only items. The
     * cache is cleared and items set to null, so the next addItem starts a new result. Without
     * rows the shared empty list is returned. Without a user, no rows are filtered.
     */
    public List<TrackerItemDto> getRows() {
        List<TrackerItemDto> result = items != null ? items : Collections.EMPTY_LIST;
        checkItemPermissions();
        setItemReferences();
        if (itemCache != null) {
            itemCache.clear();
        }
        items = null;
        return result;
    }

    /**
     * Without a user every item passes. An item without a tracker fails.
     */
    protected boolean checkPreliminaryPermissions(TrackerItemDto item) {
        if (getUser() == null) {
            // No security requested
            return true;
        } else if (item != null && item.getTracker() != null) {
            // The tracker's access bits come from the entity cache and are tested against both
            // view permissions.
            int access = getEntityCache().getAccess(item.getTracker());
            return (TrackerPermission.issue_view_not_own.check(access) || TrackerPermission.issue_view.check(access));
        }
        return false;
    }

    /**
     * The referers list is read before the references are cleared, and is added back through
     * addItemReferences afterwards. Parent, template and referers each go through
     * addItemReference: cached targets are set at once, others are deferred.
     */
    public void postProcess(TrackerItemDto item) {
        List<? extends IdentifiableDto> referers = item.getReferers();
        if (isResolvingReferences()) {
            TrackerItemFieldHandler.clearReferences(item);
        }
        fieldHandler.resolveItemReferences(item);
        addItemReference(item, TrackerItemFieldHandler.PARENT_LABEL_ID, item.getParent());
        addItemReference(item, TrackerItemFieldHandler.TEMPLATE_LABEL_ID, item.getTemplate());
        addItemReferences(item, TrackerItemFieldHandler.REFERERS_LABEL_ID, referers);
    }

    /**
     * Appends one value to the item's list, creating both the map (capacity at least 16 or the
     * cache size) and the list when they are missing.
     */
    protected void addItemFieldValue(TrackerItemDto item, IdentifiableExtendedFieldValueDto value) {
        List<IdentifiableExtendedFieldValueDto> fieldValues = null;
        if (itemFieldValues == null) {
            itemFieldValues = new HashMap<Integer, List<IdentifiableExtendedFieldValueDto>>(Math.max(16, getItemCache().size()));
        } else {
            fieldValues = itemFieldValues.get(item.getId());
        }
        if (fieldValues == null) {
            itemFieldValues.put(item.getId(), fieldValues = new ArrayList<IdentifiableExtendedFieldValueDto>());
        }
        fieldValues.add(value);
    }

    /**
     * put replaces the stored list. If a non-empty list was stored before, the new values are
     * appended to that old list, which is put back. For example, a stored [a] and new [b, c] leave
     * [a, b, c]. This relies on itemFieldValues already existing, which loadItemReferences
     * ensures.
     */
    protected void addItemFieldValues(TrackerItemDto item, List<IdentifiableExtendedFieldValueDto> values) {
        if (values != null && values.size() > 0) {
            List<IdentifiableExtendedFieldValueDto> exists = itemFieldValues.put(item.getId(), values);
            if (exists != null && exists.size() > 0) {
                exists.addAll(values);
                itemFieldValues.put(item.getId(), exists);
            }
        }
    }

    /**
     * Sends the queued ids together with flags derived from the current choices. The result rows
     * are grouped into runs of consecutive equal item ids. References in built-in fields or on
     * associations are resolved from the caches or parked as pending, while choice fields get
     * their option object. Each run is then stored as that item's value list.
     */
    @SuppressWarnings("unchecked")
    protected void loadItemReferences() {
        if (resolveIds != null && resolveIds.size() > 0) {
            try {
                Map<String, Object> params = new HashMap<String, Object>(8);
                // Make a copy as resolveIds will be reused
                List<Integer> tmpResolveId = resolveIds.size() > 1 ? AbstractDao.extendIntegerList(resolveIds, CHUNK_SIZE) : new ArrayList<Integer>(resolveIds);
                // The parameter list is extended to the chunk size
                params.put("taskIds", tmpResolveId);
                params.put("labelIds", resolveChoices);
                // False when only assigned-to and supervisor are requested, so the query then
                // returns association rows without custom field values.
                params.put("resolveFieldValues", !containsOnlyAssociations(resolveChoices));
                params.put("resolveReferences", resolveChoices == RESOLVE_ALL_REFERENCES || !resolveChoices.isEmpty());
                params.put("resolveChildren", resolveChildren);
                // The statement id names the query in the session's mapper configuration. Its rows
                // are processed in the order returned.
                List<IdentifiableExtendedFieldValueDto> values = sqlSession.selectList("findTrackerItemReferences", params);
                if (values != null && values.size() > 0) {
                    // first marks the start index of the current run of rows for one item.
                    int first = 0;
                    int count = values.size();
                    TrackerItemDto item = null;
                    if (itemFieldValues == null) {
                        // Configure map with rule of thumb size
                        itemFieldValues = new HashMap<Integer, List<IdentifiableExtendedFieldValueDto>>(Math.max(16, getItemCache().size()));
                    }
                    for (int i = 0; i < count; ++i) {
                        IdentifiableExtendedFieldValueDto value = values.get(i);
                        // Rows without an id or field id are not resolved, but they still fall
                        // inside the sub-list stored for the current run.
                        if (value != null && value.getId() != null && value.getFieldId() != null) {
                            // A new run starts when the row's id differs from the current item.
                            // The previous run is stored as a copy. For ids [7, 7, 9], rows 0–1
                            // are stored for item 7 at i = 2, and row 2 is stored for item 9 after
                            // the loop. Runs of ids missing from itemCache are dropped.
                            if (!IdentifiableDto.equals(item, value)) {
                                if (item != null && first < i) {
                                    addItemFieldValues(item, new ArrayList<IdentifiableExtendedFieldValueDto>(values.subList(first, i)));
                                }
                                item = itemCache.get(value.getId());
                                first = i;
                            }
                            // Only rows that carry an association or belong to a built-in field
                            // (custom field index below zero) are resolved here. Plain custom
                            // field rows keep their raw value.
                            if (item != null && (value.getAssocId() != null || TrackerLayoutLabelDto.getCustomFieldIndex(value.getFieldId()) < 0)) {
                                // A null type from checkTypeId marks a choice field, whose integer
                                // value is looked up as an option of the item's tracker.
                                Integer typeId = TrackerItemFieldHandler.checkTypeId(value.getTypeId(), value.getFieldId());
                                if (typeId == null) {
                                    // Choice field option
                                    value.setValue(fieldHandler.getFieldChoiceOption(item.getTracker(), value.getFieldId(), value.getIntValue()));
                                } else {
                                    NamedDto result = checkReference(typeId, value.getIntValue());
                                    
                                    // A reference to an item revision that was not found is marked as pending
                                    if(EntityCache.TRACKER_ITEM_TYPE.equals(typeId) && value.getRevision()!=null && result==null){
                                        result = NOT_IN_CACHE;
                                    }
                                    
                                    // Pending rows are recorded by type and target id, and their
                                    // value stays null until resolvePendingReferences fills it.
                                    if (result == NOT_IN_CACHE) {
                                        addPendingReference(typeId, value);
                                    } else {
                                        
                                        //In case of item types we create a wrapper
                                        if(result instanceof TrackerItemDto){
                                            TrackerItemReferenceWrapperDto wrapper = new TrackerItemReferenceWrapperDto( (TrackerItemDto) result);
                                            
                                            TrackerItemReferenceDataDto referenceData = new TrackerItemReferenceDataDto(item.getId(), result.getId(), value.getAssocId(), value.getRevision());
                                            wrapper.setReferenceDataDto(referenceData);
                                            result = wrapper;
                                            
                                            
                                            wrappers.add(wrapper);
                                        }
                                        
                                        value.setValue(result);
                                    }
                                }
                            }
                        }
                    }
                    // The last run is stored here. When one run covers all rows (first is 0), the
                    // query's list itself is stored instead of a sub-list.
                    if (item != null && first < count) {
                        addItemFieldValues(item, first > 0 ? values.subList(first, count) : values);
                    }
                }
            }
            catch(Throwable ex) {
                logger.error("findTrackerItemReferences failed", ex);
            }
            finally {
                resolveIds.clear();
            }
        }
    }

    /**
     * Null type or id gives null. Tracker items are looked up in itemCache first. Users are always
     * taken from the entity cache. Other types are returned only if the entity cache already
     * contains them. Everything else yields NOT_IN_CACHE.
     */
    protected NamedDto checkReference(Integer typeId, Integer objId) {
        NamedDto result = null;
        if (typeId != null && objId != null) {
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
     * Values with no target id are ignored. Otherwise the value is filed under its type and target
     * id, and its own value is nulled. For example, two fields pointing to user 12 both end up in
     * refsPerTypeAndId[USER_TYPE][12].
     */
    protected void addPendingReference(Integer typeId, IdentifiableExtendedFieldValueDto reference) {
        Integer id = reference != null ? reference.getIntValue() : null;
        if (typeId != null && id != null) {
            Map<Integer, List<IdentifiableExtendedFieldValueDto>> typeRefs = null;
            if (refsPerTypeAndId == null) {
                refsPerTypeAndId = new HashMap<Integer, Map<Integer,List<IdentifiableExtendedFieldValueDto>>>(8);
            } else {
                typeRefs = refsPerTypeAndId.get(typeId);
            }
            List<IdentifiableExtendedFieldValueDto> references = null;
            if (typeRefs == null) {
                refsPerTypeAndId.put(typeId, typeRefs = new HashMap<Integer, List<IdentifiableExtendedFieldValueDto>>(32));
            } else {
                references = typeRefs.get(id);
            }
            if (references == null) {
                typeRefs.put(id, references = new ArrayList<IdentifiableExtendedFieldValueDto>());
            }
            references.add(reference);
            reference.setValue(null);
        }
    }

    /**
     * Returns the live inner map, so callers that remove entries change the pending state itself.
     */
    protected Map<Integer, List<IdentifiableExtendedFieldValueDto>> getPendingReferences(Integer typeId) {
        return refsPerTypeAndId != null && typeId != null ? refsPerTypeAndId.get(typeId) : null;
    }

    /**
     * Iterates over a copy of the values, so changes to the passed list during addItemReference do
     * not disturb the loop.
     */
    protected void addItemReferences(TrackerItemDto item, Integer fieldId, List<? extends IdentifiableDto> values) {
        if (values != null && values.size() > 0) {
            for (IdentifiableDto value : new ArrayList<IdentifiableDto>(values)) {
                addItemReference(item, fieldId, value);
            }
        }
    }

    /**
     * Cached targets are set on the item at once through the field handler. For an uncached
     * target, a field value of tracker item type is created, stored for the item and marked
     * pending. Uncached parents are handled this way only when resolveParent is on, and are
     * dropped otherwise.
     */
    protected void addItemReference(TrackerItemDto item, Integer fieldId, IdentifiableDto value) {
        if (value != null && value.getId() != null) {
            NamedDto result = checkReference(EntityCache.TRACKER_ITEM_TYPE, value.getId());
            if (result == NOT_IN_CACHE) {
                // Add deferred load of item reference
                if (!TrackerItemFieldHandler.PARENT_LABEL_ID.equals(fieldId) || resolveParent) {
                    IdentifiableExtendedFieldValueDto fieldValue = new IdentifiableExtendedFieldValueDto(item, fieldId, value.getId(), EntityCache.TRACKER_ITEM_TYPE, null);
                    addItemFieldValue(item, fieldValue);
                    addPendingReference(EntityCache.TRACKER_ITEM_TYPE, fieldValue);
                }
            } else {
                fieldHandler.addItemFieldValue(item, fieldId.intValue(), result);
            }
        }
    }

    /**
     * Fills each pending item reference whose target is now in itemCache, and removes empty
     * entries and filled ones. For example, pending {5: [a, b], 8: [c]} with item 5 cached sets a
     * and b to item 5 and leaves {8: [c]}. Nothing changes if the cache is empty. The returned map
     * is the live one.
     */
    protected Map<Integer, List<IdentifiableExtendedFieldValueDto>> checkPendingItemReferences() {
        Iterator<Map.Entry<Integer, List<IdentifiableExtendedFieldValueDto>>> it;
        Map<Integer, List<IdentifiableExtendedFieldValueDto>> pendingItemRefs = getPendingReferences(EntityCache.TRACKER_ITEM_TYPE);
        if (pendingItemRefs != null && pendingItemRefs.size() > 0 && itemCache != null && itemCache.size() > 0) {
            for (it = pendingItemRefs.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Integer, List<IdentifiableExtendedFieldValueDto>> entry = it.next();
                List<IdentifiableExtendedFieldValueDto> itemRefs = entry.getValue();
                if (itemRefs != null && itemRefs.size() > 0) {
                    TrackerItemDto item = itemCache.get(entry.getKey());
                    if (item != null) {
                        for (IdentifiableExtendedFieldValueDto itemRef : itemRefs) {
                            itemRef.setValue(item);
                        }
                        itemRefs.clear();
                        it.remove();
                    }
                } else {
                    it.remove();
                }
            }
        }
        return pendingItemRefs;
    }

    /**
     * Pending tracker items are fetched first, because fetching them can add pending references to
     * other types. Those other types are then bulk loaded.
     */
    protected void resolvePendingReferences() {
        // 0. Handle recursion
        Map<Integer, List<IdentifiableExtendedFieldValueDto>> pendingItemRefs = checkPendingItemReferences();
        if (pendingItemRefs != null && pendingItemRefs.size() > 0) {
            //Save current settings
            try {
                // Add recursive load of item references
                boolean origResolveParent = resolveParent;
                boolean origResolveChildren = resolveChildren;
                List<Integer> origResolveChoices = resolveChoices;
                try {
                    // In fetch mode items reach the cache only. Parents and children are not
                    // followed, and only permission associations are resolved, which keeps the
                    // recursion shallow.
                    addRowsToResult = false;
                    resolveParent = false;
                    resolveChildren = false;
                    resolveChoices = RESOLVE_PERMISSION_REFS;

                    // Make a copy as pendingItemRefs might be modified during refresh
                    List<Integer> ids = new ArrayList<Integer>(pendingItemRefs.keySet());

                    // Fetch pending items with pendingItemRefs, check permissions
                    // and resolve the references of all the items.
                    // Chain the calls to avoid too many levels of recursion.
                    for (int i = 0; i < ids.size(); i += CHUNK_SIZE) {
                        // For example, 1100 ids give chunks 0–511, 512–1023 and 1024–1099, each
                        // padded to 512 ids before the query.
                        List<Integer> chunk = ids.subList(i, Math.min(i + CHUNK_SIZE, ids.size()));
                        // Extend the parameter list to the chunk size
                        chunk = AbstractDao.extendIntegerList(chunk, CHUNK_SIZE);
                        List<TrackerItemDto> found = sqlSession.selectList("findReferencedTrackerItems", chunk);
                        // Fetched items are cached and get their own references queued. New
                        // pending ids discovered here are not in ids, so they are only filled if
                        // their target is already cached by the final check.
                        addItems(found);

                        // May need to additionally resolve references of referred items,
                        // if references from previous item chunk use items from next chunk as reference.
                        loadItemReferences();
                    }
                }
                catch(Throwable ex) {
                    logger.error("findReferencedTrackerItems failed", ex);
                }
                finally {
                    // Restore state
                    addRowsToResult = true;
                    resolveParent = origResolveParent;
                    resolveChildren = origResolveChildren;
                    resolveChoices = origResolveChoices;
                }
            }
            finally {
                // Clearing of unprocessed pending item references
                // (break recursion in case of inaccessible referred items)
                if ((pendingItemRefs = checkPendingItemReferences()) != null && pendingItemRefs.size() > 0) {
                    logger.warn("References to the following items could not be resolved: " + pendingItemRefs.keySet());
                    // Discard the remaining pending item references
                    pendingItemRefs.clear();
                }
            }
        }

        // 1. Load other referred objects.
        if (refsPerTypeAndId != null && refsPerTypeAndId.size() > 0) {
            EntityCache cache = getEntityCache();
            // Artifact loads skip the issue attachment permission check for this bulk load. The
            // previous options returned here are restored in the finally block.
            EnumSet<EntityCache.Option> options = cache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.DontCheckIssueAttachmentPermissions), true);
            try {
                for (Map.Entry<Integer, Map<Integer, List<IdentifiableExtendedFieldValueDto>>> group : refsPerTypeAndId.entrySet()) {
                    Map<Integer, List<IdentifiableExtendedFieldValueDto>> objectRefs = group.getValue();
                    if (objectRefs != null && objectRefs.size() > 0) {
                        cache.load(group.getKey(), objectRefs.keySet());
                        for (Map.Entry<Integer, List<IdentifiableExtendedFieldValueDto>> object : objectRefs.entrySet()) {
                            List<IdentifiableExtendedFieldValueDto> refs = object.getValue();
                            if (refs != null && refs.size() > 0) {
                                NamedDto value = cache.get(group.getKey(), object.getKey());
                                if (value != null) {
                                    for (IdentifiableExtendedFieldValueDto ref : refs) {
                                        ref.setValue(value);
                                    }
                                }
                                refs.clear();
                            }
                        }
                        objectRefs.clear();
                    }
                }
            } finally {
                cache.setOptions(EntityCache.ARTIFACT_TYPE, options, false);
            }
        }
    }

    /**
     * Flushes the queued ids and resolves pending references first, so every value is final before
     * the values are applied to all cached items, including items cached only as reference
     * targets.
     */
    protected void setItemReferences() {
        // Custom field handling is postponed until all custom field values have been
        // collected, then they are applied to the cached items.
        loadItemReferences();
        resolvePendingReferences();

        // No item references, nothing to do
        if (itemCache != null && itemCache.size() > 0 && itemFieldValues != null && itemFieldValues.size() > 0) {
            // Staff lookup by tracker runs only when a user is set. Items without a tracker are
            // grouped under a null key.
            if (fieldHandler.getUser() != null) {
                // tracker Id -> item ids
                Map<Integer, Set<Integer>> itemsPerTracker = new HashMap<Integer, Set<Integer>>();
                for (TrackerItemDto item : itemCache.values()) {
                    Integer trackerId = item.getTracker() != null ? item.getTracker().getId() : null;
                    Set<Integer> itemIds = itemsPerTracker.get(trackerId);
                    if (itemIds == null) {
                        itemsPerTracker.put(trackerId, itemIds = new HashSet<Integer>(itemCache.size()));
                    }
                    itemIds.add(item.getId());
                }
                fieldHandler.getItemsStaff(itemsPerTracker);

            }

            //Stage 1: collect the referred revisions to load
            Map<Integer,TrackerItemReferenceWrapperDto> associationReferenceHolder = new HashMap<Integer,TrackerItemReferenceWrapperDto> ();
            // Stage 1 collects the revisions to load for references that point to an item revision
            // other than its current version.
            List<ArtifactDto> associations = null;
            //Referred revisions 
            Set<TrackerItemRevisionDto> missingRevisionsToLoad = new HashSet<TrackerItemRevisionDto>();
            
            // Works on a copy of each item's values, passed through
            // mergeCustomFieldReferenceValues so link fields are matched to their association
            // rows.
            for (TrackerItemDto item : itemCache.values()) {

                List<IdentifiableExtendedFieldValueDto> fieldValues = itemFieldValues.get(item.getId());

                if(fieldValues != null){
                    fieldValues = new ArrayList<IdentifiableExtendedFieldValueDto>(fieldValues);
                }

                fieldValues = mergeCustomFieldReferenceValues(fieldValues);
                
                if(fieldValues != null && fieldValues.size() > 0){
                    for (IdentifiableExtendedFieldValueDto fieldValue : fieldValues) {
                        if (fieldValue != null && fieldValue.getFieldId() != null && fieldValue.getValue() != null) {

                            int userDefinedFieldIdx = TrackerLayoutLabelDto.getCustomFieldIndex(fieldValue.getFieldId());
                            // Custom field values count here only when they carry an association.
                            // The plain text values have no revision.
                            if (userDefinedFieldIdx >= 0) {
                                if(fieldValue.getAssocId()==null){
                                    //No association no revision
                                    continue;
                                }

                                TrackerItemReferenceWrapperDto wrapperDto = null;
                                if(fieldValue.getValue() instanceof TrackerItemReferenceWrapperDto){
                                    wrapperDto = (TrackerItemReferenceWrapperDto)fieldValue.getValue();
                                } else {
                                    // An unwrapped custom field value with an association is
                                    // assumed to hold a tracker item, hence the cast.
                                    wrapperDto = new TrackerItemReferenceWrapperDto( (TrackerItemDto) fieldValue.getValue());
                                    TrackerItemReferenceDataDto referenceData = wrapperDto.getReferenceDataDto();
                                    referenceData.setAssocId(fieldValue.getAssocId());
                                    referenceData.setRevision(fieldValue.getRevision());    
                                }      
                                // For example, a referenced item at version 5 with a reference to
                                // revision 3 adds (item id, 3). A reference to revision 5 or with
                                // no revision adds nothing.
                                if(wrapperDto.getReferenceDataDto().getRevision()!=null && !wrapperDto.getOriginalTrackerItem().getVersion().equals(wrapperDto.getReferenceDataDto().getRevision())){
                                    //Create revision reference and collect it
                                    missingRevisionsToLoad.add(createReference(wrapperDto.getOriginalTrackerItem().getId(), wrapperDto.getReferenceDataDto().getRevision()));
                                    
                                }
                                
                            } else {
                                // Among built-in fields only tracker item values are checked,
                                // since only they can point to a revision.
                                if(fieldValue.getValue() instanceof TrackerItemDto){
                                    
                                    TrackerItemReferenceWrapperDto wrapperDto = null;
                                    if(fieldValue.getValue() instanceof TrackerItemReferenceWrapperDto){
                                        wrapperDto = (TrackerItemReferenceWrapperDto)fieldValue.getValue();
                                    } else {
                                        wrapperDto = new TrackerItemReferenceWrapperDto( (TrackerItemDto) fieldValue.getValue());
                                        TrackerItemReferenceDataDto referenceData = wrapperDto.getReferenceDataDto();
                                        referenceData.setAssocId(fieldValue.getAssocId());
                                        referenceData.setRevision(fieldValue.getRevision());    
                                    }      
                                    if(wrapperDto.getReferenceDataDto().getRevision()!=null && !wrapperDto.getOriginalTrackerItem().getVersion().equals(wrapperDto.getReferenceDataDto().getRevision())){
                                        //Create revision reference and collect it
                                        missingRevisionsToLoad.add(createReference(wrapperDto.getOriginalTrackerItem().getId(), wrapperDto.getReferenceDataDto().getRevision()));
                                        
                                    }
                                    
                                } 
                            }    
                        }    
                    }  
                }            
            }
            
            // The loader receives the list of revision references. Afterwards, every entry whose
            // getDto() is non-null counts as loaded.
            List<TrackerItemRevisionDto> foundRevision = new ArrayList<TrackerItemRevisionDto>(missingRevisionsToLoad);
            
            //Load the revisions.
            if(foundRevision.isEmpty()==false){
                ((TrackerItemDaoImpl)TrackerItemDaoImpl.getInstance()).loadObjectRevisions(null, foundRevision, true);
            }
                        
            // Maps a referenced item id to the loaded revision, keyed by baseline id or version.
            Map<Integer, Map<Integer,TrackerItemDto>> foundRevisionMap = new HashMap<Integer, Map<Integer,TrackerItemDto>>();
            
            if(foundRevision!=null){
                //For better lookup create a map
                for (TrackerItemRevisionDto currentFoundRevision : foundRevision) {
                    
                    if(currentFoundRevision.getDto()!=null){
                        Map<Integer,TrackerItemDto> currentArtifactRevisions = foundRevisionMap.get(currentFoundRevision.getDto().getId());
                        
                        if(currentArtifactRevisions==null){
                            currentArtifactRevisions = new HashMap<Integer, TrackerItemDto>();
                            foundRevisionMap.put(currentFoundRevision.getDto().getId(), currentArtifactRevisions);    
                        }                    
                        
                        //Key by baseline id if there is a baseline, otherwise by version
                        if(currentFoundRevision.getBaseline()!=null){
                            // Baseline revisions are keyed by baseline id because the reference's
                            // revision field still holds that id. For example, a reference
                            // revision 900 that is a baseline resolves to item revision 4, is
                            // stored under 900, and is later found by looking up 900.
                            currentArtifactRevisions.put(currentFoundRevision.getBaseline().getId(), currentFoundRevision.getDto());
                        } else {
                            currentArtifactRevisions.put(currentFoundRevision.getVersion(), currentFoundRevision.getDto());
                        }                        
                    }                 
                }
            }

            //add references
            List<TrackerItemDto> itemsInCache = new ArrayList<TrackerItemDto>(itemCache.values());
            //sort by item id to get a consistent order
            Collections.sort(itemsInCache, new IdentifiableDto.IdComparator(false));
            
            // Stage 2 applies the values to the items in sorted order. Custom fields without an
            // association get their text, association-based references are wrapped and added if
            // readable, and built-in fields are set through the field handler.
            for (TrackerItemDto item : itemsInCache) {

                List<IdentifiableExtendedFieldValueDto> fieldValues = itemFieldValues.get(item.getId());
                // The live stored list is merged here. The merge returns a new list, but it
                // changes field ids on the association rows it shares.
                fieldValues = mergeCustomFieldReferenceValues(fieldValues);
                
                if(fieldValues != null && fieldValues.size() > 0){
                    for (IdentifiableExtendedFieldValueDto fieldValue : fieldValues) {
                        if (fieldValue != null && fieldValue.getFieldId() != null && fieldValue.getValue() != null) {

                            int userDefinedFieldIdx = TrackerLayoutLabelDto.getCustomFieldIndex(fieldValue.getFieldId());
                            if (userDefinedFieldIdx >= 0) {
                                if(fieldValue.getAssocId()==null){
                                    // A plain custom field keeps its text value at its custom
                                    // field index.
                                    item.setCustomField(userDefinedFieldIdx, fieldValue.getStringValue());
                                } else {
                                    
                                    TrackerItemReferenceWrapperDto wrapperDto = null;
                                    TrackerItemReferenceDataDto referenceData = null;
                                    if(fieldValue.getValue() instanceof TrackerItemReferenceWrapperDto){
                                        wrapperDto = (TrackerItemReferenceWrapperDto)fieldValue.getValue();
                                        referenceData = wrapperDto.getReferenceDataDto();
                                    } else {
                                        wrapperDto = new TrackerItemReferenceWrapperDto( (TrackerItemDto) fieldValue.getValue());
                                        referenceData = wrapperDto.getReferenceDataDto();
                                        referenceData.setAssocId(fieldValue.getAssocId());
                                        referenceData.setRevision(fieldValue.getRevision());
                                        wrappers.add(wrapperDto);
                                    }
                                    
                                    // The referrer is set to the item being processed, since the
                                    // wrapper may have been created for a different stage.
                                    referenceData.setReferrerItemId(item.getId());
                                    
                                    if(fieldValue.getAssocId()!=null){
                                        // Wrappers are keyed by association id so the association
                                        // artifact can be attached after one bulk load. A repeated
                                        // association id keeps the last wrapper.
                                        associationReferenceHolder.put(fieldValue.getAssocId(), wrapperDto);
                                    }                                   
                                    // Replaces the referenced item with the loaded revision when
                                    // one matches the reference's revision.
                                    setTrackerItemRevisionToWrapper(foundRevisionMap, wrapperDto);                          
                                    
                                    if(wrapperDto.getOriginalTrackerItem()!=null){
                                            
                                        
                                        EntityCache entityCache = getEntityCache();
                                        // Deleted items are not filtered during the readability
                                        // check, so deleted but readable targets can be listed
                                        // separately. The previous options are restored in
                                        // finally.
                                        EnumSet<EntityCache.Option> options = entityCache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
                                        
                                        boolean readable = false;
                                        try {
                                            readable = fieldHandler.isReadable(getUser(), wrapperDto.getOriginalTrackerItem());
                                        } finally {
                                            entityCache.setOptions(EntityCache.TRACKER_ITEM_TYPE, options);
                                        }

                                        // Unreadable targets are left out. Readable ones go to the
                                        // normal or the deleted reference list of the custom
                                        // field, depending on the target's deleted flag.
                                        if(readable){
                                            if(wrapperDto.getOriginalTrackerItem().isDeleted()==false){
                                                item.addCustomFieldReference(TrackerLayoutLabelDto.getCustomFieldIndex(fieldValue.getFieldId()), wrapperDto);
                                            } else {
                                                item.addDeletedCustomFieldReference(TrackerLayoutLabelDto.getCustomFieldIndex(fieldValue.getFieldId()), wrapperDto);
                                            }                                   
                                        }
                                        
                                    }                                
                                }                                                          
                            } else {
                                // Built-in fields take the resolved object as is, unless it is a
                                // tracker item.
                                NamedDto valueToSet = (NamedDto) fieldValue.getValue();
                                
                                if(fieldValue.getValue() instanceof TrackerItemDto){
                                    
                                    TrackerItemReferenceWrapperDto wrapperDto = null;
                                    TrackerItemReferenceDataDto referenceData = null;
                                    if(fieldValue.getValue() instanceof TrackerItemReferenceWrapperDto){
                                        wrapperDto = (TrackerItemReferenceWrapperDto)fieldValue.getValue();
                                        referenceData= wrapperDto.getReferenceDataDto();
                                    } else {
                                        wrapperDto = new TrackerItemReferenceWrapperDto( (TrackerItemDto) fieldValue.getValue());
                                        referenceData = wrapperDto.getReferenceDataDto();
                                        referenceData.setAssocId(fieldValue.getAssocId());
                                        referenceData.setRevision(fieldValue.getRevision());
                                    }   
                                    referenceData.setReferrerItemId(item.getId());
                                    
                                    if(fieldValue.getAssocId()!=null){
                                        associationReferenceHolder.put(fieldValue.getAssocId(), wrapperDto);
                                    }
                                    
                                    // Item references are stored as wrappers carrying the
                                    // referrer, association and revision data, not as the raw
                                    // item.
                                    valueToSet = wrapperDto;
                                    
                                    wrappers.add(wrapperDto);
                                } 
                                
                                //Replace a revision reference with the loaded revision before setting the field
                                setTrackerItemRevisionToWrapper(foundRevisionMap, valueToSet);
                                
                                // The field handler sets the value on the item for the given
                                // built-in field id.
                                fieldHandler.addItemFieldValue(item, fieldValue.getFieldId().intValue(), valueToSet); 
                            }    
                        }    
                    }
                }                            
            }  
            
            // All association artifacts are loaded in one call, and each is attached to the
            // reference data of the wrapper stored under its id.
            associations = ArtifactDaoImpl.getInstance().findById(associationReferenceHolder.keySet());
            
            for (ArtifactDto currentAssociation : associations) {
                associationReferenceHolder.get(currentAssociation.getId()).getReferenceDataDto().setAssociactionArtifact(currentAssociation);
            }               
            
            // Clears the values of this round. The item cache is kept, since getRows clears it
            // after this call.
            itemFieldValues.clear();
            wrappers.clear();
        }
    }

    /**
     * Acts only on wrappers with a revision. The original item is swapped for the loaded revision
     * found under the item id and revision. If none was loaded, the current item stays.
     */
    private void setTrackerItemRevisionToWrapper(Map<Integer, Map<Integer, TrackerItemDto>> foundRevisionMap, NamedDto valueToSet) {
        if(valueToSet instanceof TrackerItemReferenceWrapperDto){
                        
            TrackerItemReferenceWrapperDto wrapper = (TrackerItemReferenceWrapperDto)valueToSet;
            
            if(wrapper.getReferenceDataDto().getRevision()!=null){
                Map<Integer, TrackerItemDto> itemRevisions = foundRevisionMap.get(wrapper.getOriginalTrackerItem().getId());
                
                if(itemRevisions!=null){
                    TrackerItemDto currentRevision = itemRevisions.get(wrapper.getReferenceDataDto().getRevision());
                    if(currentRevision!=null){
                        wrapper.setOriginalTrackerItem(currentRevision);
                    }    
                }
            }            
        } 
    }
    
    /**
     * Merges custom field reference values with their association
     */
    private List<IdentifiableExtendedFieldValueDto> mergeCustomFieldReferenceValues(List<IdentifiableExtendedFieldValueDto> fieldValues) {
        // Association rows are indexed by association id. Custom field rows are split on commas
        // and each link is decoded. Any link that decodes to an association version marks its
        // custom field row for removal from the returned list. Every association id found in the
        // links either moves the custom field's field id onto the matching association row, or,
        // with no such row, removes the custom field row. Null input gives null.
        List<IdentifiableExtendedFieldValueDto> ret = null;
        
        if(fieldValues != null){
            //merge customfield values to the association value
            //So the value can be split between field name and association
            Map<Integer,IdentifiableExtendedFieldValueDto> assocRefs = new HashMap<Integer,IdentifiableExtendedFieldValueDto>();
            Map<Integer,IdentifiableExtendedFieldValueDto> customFieldRefs = new HashMap<Integer,IdentifiableExtendedFieldValueDto>();

            ret = new ArrayList<IdentifiableExtendedFieldValueDto>(fieldValues);

            Iterator<IdentifiableExtendedFieldValueDto> fieldIt =  ret.iterator();

            while(fieldIt.hasNext()){
                IdentifiableExtendedFieldValueDto fieldValue= fieldIt.next();

                if(fieldValue.getAssocId()!=null){
                    assocRefs.put(fieldValue.getAssocId() , fieldValue);
                } else if(StringUtils.isBlank(fieldValue.getStringValue())==false){
                    String[] values =  fieldValue.getStringValue().split(",");

                    boolean foundAssoc = false;
                    for (String value : values) {
                        ReferenceDto<?> decodedRefs = EntityReferenceResolver.getInstance().decodeInterwikiLink(value);
                        if(decodedRefs instanceof TrackerItemReferenceDto){
                            customFieldRefs.put(((TrackerItemReferenceDto)decodedRefs).getAssociationId(), fieldValue);
                        } else if(decodedRefs instanceof AssociationVersionReferenceDto){
                            customFieldRefs.put(((AssociationVersionReferenceDto)decodedRefs).getAssociationId(), fieldValue);
                            foundAssoc = true;                        
                        }
                    }

                    if(foundAssoc==true){
                        fieldIt.remove();
                    }
                }            
            }

            //1. assign update the value with the correct customfield id
            //1.1. if the link does not point to an association it must be removed!
            for (Map.Entry<Integer, IdentifiableExtendedFieldValueDto> entry : customFieldRefs.entrySet()) {
                IdentifiableExtendedFieldValueDto currentAssociation = assocRefs.get(entry.getKey());
                if(currentAssociation!=null){
                    currentAssociation.setFieldId(entry.getValue().getFieldId());
                }else {
                    //remove
                    ret.remove(entry.getValue());
                }
            }
        }
        
        return ret;        
    }

    /**
     * If the version is a baseline id, it is replaced by the item's revision in that baseline and
     * the baseline is kept. Otherwise the version is used as given with no baseline.
     */
    protected TrackerItemRevisionDto createReference(Integer itemId, Integer version) {
        Baseline baseline = null;
        if (ArtifactDaoImpl.getInstance().isBaseline(version) && (baseline = ArtifactDaoImpl.getInstance().getBaseline(version)) != null) {
            version = baseline.getItemRevision(itemId);
        }

        return new TrackerItemRevisionDto(itemId, version, baseline);
    }
    
    /**
     * Only rows from checkMark onward are checked, and only when a user is set. Field values are
     * loaded first so isReadable sees the assignment fields. Unreadable rows are removed, and
     * checkMark advances for each kept row. For example, with checkMark 3, six rows and row 4
     * unreadable, row 4 is removed and checkMark ends at 5.
     */
    protected void checkItemPermissions() {
        if (items != null && items.size() > checkMark && getUser() != null) {
            // Load field values before ensuring item visibility
            setItemReferences();
            ListIterator<TrackerItemDto> it;
            TrackerItemDto item;
            for (it = items.listIterator(checkMark); it.hasNext(); ) {
                item = it.next();
                if (fieldHandler.isReadable(item)) {
                    ++checkMark;
                } else {
                    // No rights, clearing
                    it.remove();
                }
            }
        }
    }

    /**
     * Empties the collections but keeps them allocated. Resolution settings and the field handler
     * keep their values.
     */
    public void reset() {
        maxRows = 0;
        checkMark = 0;
        truncated = false;
        if (resolveIds != null) {
            resolveIds.clear();
        }
        if (items != null) {
            items.clear();
        }
        if (itemCache != null) {
            itemCache.clear();
        }
        if (itemFieldValues != null) {
            itemFieldValues.clear();
        }
        if (refsPerTypeAndId != null) {
            refsPerTypeAndId.clear();
        }
    }

    /**
     * Drops the collections entirely. The lazy creation paths in getItemCache, addItem,
     * addItemFieldValue and loadItemReferences create new ones if the handler is used again.
     */
    public void close() {
        reset();
        items = null;
        itemCache = null;
        resolveIds = null;
        itemFieldValues = null;
        refsPerTypeAndId = null;
    }

    /**
     * Calls close when the garbage collector finalizes the handler, then runs the superclass
     * finalizer.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
