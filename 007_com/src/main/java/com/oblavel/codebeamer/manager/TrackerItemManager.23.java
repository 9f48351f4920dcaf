package com.oblavel.codebeamer.manager;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.FieldValueCombinations;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@WorkflowAction(value = "selfUpdates", iconUrl = "/images/Editor.gif", helpUrl = "https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {

    protected UserDao userDao;

    protected ArtifactManager artifactManager;

    protected TrackerManager trackerManager;

    protected TrackerItemDaoImpl trackerItemDao;

    private Cache itemSoftLocks;

    public class DynamicFieldValueCombinationMatcher implements FieldValueCombinations.Matcher, org.apache.commons.collections.Predicate {

        private TrackerItemFieldHandler resolver;

        private TrackerLayoutLabelDto field;

        private TrackerLayoutLabelDto dependsOn;

        private com.google.common.base.Predicate<TrackerItemDto> predicate;

        public DynamicFieldValueCombinationMatcher(TrackerItemFieldHandler resolver, TrackerLayoutLabelDto field, TrackerLayoutLabelDto dependsOn) {
            this.resolver = resolver;
            this.field = field;
            this.dependsOn = dependsOn;
            // The reference filter predicate is built once, from the field's filters, and reused
            // for every match.
            this.predicate = getPredicate(field.getReferenceFilters());
        }

        @Override
        public boolean isProducingResult() {
            return true;
        }

        @Override
        public boolean matches(
                Integer fieldId,
                String fieldValue,
                Integer otherFieldId,
                String otherFieldValue,
                String combinationCriteria,
                Set<String> result) {
            // Only the configured field and dependsOn pair is resolved, and only when the field
            // value contains '|'. Every other combination adds the "N/A" marker.
            if (fieldId.equals(field.getId()) && otherFieldId.equals(dependsOn.getId()) && StringUtils.contains(fieldValue, '|')) {
                NamedDto otherDto = resolver.resolveFieldValue(otherFieldId, otherFieldValue);
                NamedDto combiDto = resolver.resolveFieldValue(otherFieldId, combinationCriteria);
                if (otherDto instanceof TrackerItemDto && combiDto instanceof TrackerDto) {
                    TrackerItemDto otherItem = (TrackerItemDto) otherDto;
                    if (IdentifiableDto.equals(otherItem.getTracker(), combiDto)) {
                        // Items that refer to the other item through the field value are looked
                        // up, and the reference ids of those passing the field's reference filters
                        // are collected into the result.
                        List<TrackerItemDto> items = trackerItemDao.getReferringIssues(resolver.getEntityCache().getUser(), otherItem,
                                new TrackerItemReferenceFilterDto(fieldValue, null, null));
                        if (items != null && items.size() > 0) {
                            for (TrackerItemDto item : items) {
                                if (predicate.apply(item)) {
                                    result.add(FieldValueCombinations.stripReference(ReferenceHandlerSupport.getReferenceId(item)));
                                }
                            }
                        }
                        // False is returned even after results are added; the outcome is passed
                        // only through the result set.
                        return false;
                    }
                }
            }

            result.add("N/A");

            return false;
        }

        @Override
        public boolean evaluate(Object value) {
            // As a commons-collections Predicate, this accepts only values whose text starts with
            // "9-".
            return value != null && StringUtils.startsWith(value.toString(), "9-");
        }
    }

    public class TrackerItemEnumeration implements Enumeration<TrackerItemDto> {

        private UserDto user;

        private TrackerDto tracker;

        private Criteria criteria;

        private Set<TrackerItemDto.Flag> flags;

        private PaginatedDtoList<TrackerItemDto> page;

        private int idx;

        public TrackerItemEnumeration(UserDto user, TrackerDto tracker, Criteria criteria, Set<TrackerItemDto.Flag> flags) {
            this.user = user;
            this.tracker = tracker;
            this.criteria = criteria;
            this.flags = flags;
            this.idx = -1;
        }

        @Override
        public boolean hasMoreElements() {
            // The first call loads page 0 with 100 items. The index is set to 0 right after, so a
            // null first page is never fetched again and the enumeration simply ends.
            if (page == null && idx < 0) {
                page = trackerItemDao.findByCriteria(user, Collections.singletonList(tracker.getId()), criteria, flags, 0, 100);
                this.idx = 0;
            }
            if (page != null) {
                List<TrackerItemDto> items = page.getList();
                if (items != null && items.size() > 0) {
                    // A page with no items left still reports more elements while the DAO says a
                    // next page exists. The next page is only fetched later, by nextElement.
                    if (idx < items.size() || page.hasNextPage()) {
                        return true;
                    } else {
                        // Once the last page is used up, its items are evicted from the user's
                        // entity cache before reporting the end.
                        clear();
                    }
                }
            }
            return false;
        }

        @Override
        public TrackerItemDto nextElement() {
            TrackerItemDto item = null;
            if (page == null && idx < 0) {
                page = trackerItemDao.findByCriteria(user, Collections.singletonList(tracker.getId()), criteria, flags, 0, 100);
                this.idx = 0;
            }
            if (page != null) {
                List<TrackerItemDto> items = page.getList();
                if (items != null && items.size() > 0) {
                    if (idx < items.size()) {
                        item = items.get(idx++);
                    } else if (page.hasNextPage()) {
                        // The next fetch uses the current page's own number as its page argument,
                        // then resets the index. If the next page turns out empty, null is
                        // returned even though hasMoreElements returned true.
                        int nextPage = page.getPageNumber();
                        clear();
                        idx = 0;
                        page = trackerItemDao.findByCriteria(user, Collections.singletonList(tracker.getId()), criteria, flags, nextPage, 100);
                        if (page != null) {
                            items = page.getList();
                            if (items != null && items.size() > 0) {
                                item = items.get(idx++);
                            }
                        }
                    } else {
                        clear();
                    }
                }
            }
            return item;
        }

        /**
         * Recursively evicts the cached copy of the item, its children and its attachments. It
         * works on the cached instance rather than the passed one, because the cached one may hold
         * a different child list.
         */
        protected void removeCacheEntry(EntityCache cache, TrackerItemDto item) {
            if (item != null && cache.containsKey(EntityCache.TRACKER_ITEM_TYPE, item.getId())) {
                if ((item = cache.getTrackerItem(item.getId())) != null) {
                    List<TrackerItemDto> children = item.getChildren();
                    if (children != null && children.size() > 0) {
                        for (TrackerItemDto child : children) {
                            removeCacheEntry(cache, child);
                        }
                    }
                    List<? extends ArtifactDto> attachments = item.getAttachments();
                    if (attachments != null && attachments.size() > 0) {
                        for (ArtifactDto attachment : attachments) {
                            if (attachment != null) {
                                cache.remove(EntityCache.ARTIFACT_TYPE, attachment.getId());
                            }
                        }
                    }
                    cache.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
                }
            }
        }

        protected void clear() {
            if (page != null) {
                List<TrackerItemDto> items = page.getList();
                if (items != null && items.size() > 0) {
                    EntityCache cache = EntityCache.getInstance(user);
                    for (TrackerItemDto item : items) {
                        removeCacheEntry(cache, item);
                    }
                }
                page = null;
            }
        }

        /**
         * Eviction also runs when the enumeration is garbage collected, so cache entries of a
         * partly read page are released even if the caller stops early.
         */
        @Override
        protected void finalize() throws Throwable {
            clear();
            super.finalize();
        }
    }

    public void createTrackerItemWithDefaults(UserDto user, TrackerItemDto trackerItem, boolean isFolder, ActionData actionData)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {

        // Defaults are filled in first, so the folder type set next is not replaced by the default
        // category.
        initializeNewItem(null, user, trackerItem, false);
        if (isFolder) {
            setTypeToFolder(user, trackerItem);
        }
        create(user, trackerItem, actionData);
    }

    public void setTypeToFolder(UserDto user, TrackerItemDto trackerItem) {
        // Items that are already folders are left alone. If the tracker has no folder type
        // configured, the item is also left unchanged.
        if (!trackerItem.isFolder()) {
            // use the tracker's folder type, if one is configured
            TrackerDto trackerToCheck = trackerItem.getTracker();

            TrackerChoiceOptionDto folderType = trackerManager.getForderType(user, trackerToCheck);
            if (folderType != null) {
                trackerItem.setCategories(Collections.singletonList(folderType));
            }
        }
    }

    public static List<TrackerItemAttachmentGroup> getAttachments(TrackerItemRevisionDto itemRevision, Locale locale, boolean ascending) {
        return getAttachments(null, itemRevision, locale, ascending);
    }

    public static List<TrackerItemAttachmentGroup> getAttachments(Integer attachmentId, TrackerItemRevisionDto itemRevision, Locale locale, boolean ascending) {
        TrackerItemDto item = itemRevision.getDto();
        // With no attachments the immutable empty list is returned, so callers must not add to it.
        List<TrackerItemAttachmentGroup> result = Collections.emptyList();
        List<? extends ArtifactDto> attachments = item.getAttachments();
        if (attachments != null && attachments.size() > 0) {
            // clone and filter the list
            attachments = new ArrayList<ArtifactDto>(attachments);
            // if we're not asking for a baseline version and not asking for the latest version
            // then exclude any attachments created after the version
            if (itemRevision.getBaseline() == null && itemRevision.getVersion() != null && itemRevision.getSubmittedAt() != null) {
                for (Iterator<? extends ArtifactDto> it = attachments.iterator(); it.hasNext();) {
                    if (it.next().getCreatedAt().after(itemRevision.getSubmittedAt())) {
                        it.remove();
                    }
                }
            }
            result = TrackerItemAttachmentGroup.group(item, itemRevision.getBaseline(), attachments, locale, ascending);
            // A single group is kept even when its id does not match attachmentId. Filtering by id
            // only happens when there are two or more groups.
            if (attachmentId != null && result.size() > 1) {
                for (Iterator<TrackerItemAttachmentGroup> it = result.iterator(); it.hasNext();) {
                    if (!attachmentId.equals(it.next().getId())) {
                        it.remove();
                    }
                }
            }
        }
        return result;
    }

    public Map<ArtifactDto, BinaryStreamDto> downloadAttachments(UserDto user, TrackerItemRevisionDto itemRevision, Predicate<ArtifactDto> attachmentsToDownload, ActionData actionData) {
        Map<ArtifactDto, BinaryStreamDto> result = new HashMap<>();
        if (itemRevision != null && itemRevision.getDto() != null) {
            List<? extends ArtifactDto> attachments = itemRevision.getDto().getAttachments();
            if (attachments != null && attachments.size() > 0) {
                // Issue-attachment permission checks are switched off in the user's entity cache
                // before fetching content. The option stays set on that cache after this method
                // returns.
                EntityCache.getInstance(user).setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.DontCheckIssueAttachmentPermissions));
                for (ArtifactDto attachment : attachments) {
                    if (attachment != null && attachmentsToDownload.apply(attachment)) {
                        // Each attachment is read at its own version, within the revision's
                        // baseline if it has one.
                        ArtifactRevision<ArtifactDto> revisionReference = new ArtifactRevision<ArtifactDto>(attachment, attachment.getVersion(), itemRevision.getBaseline());
                        BinaryStreamDto content = artifactManager.getContent(user, revisionReference, actionData);
                        // Attachments whose content comes back null are left out, so the map may
                        // hold fewer entries than were selected.
                        if (content != null) {
                            result.put(attachment, content);
                        }
                    }
                }
            }
        }
        return result;
    }

    public Map<ArtifactDto, BinaryStreamDto> downloadAttachments(UserDto user, TrackerItemDto issue, Predicate<ArtifactDto> attachmentsToDownload,
                                                                 ActionData actionData) {
        // Downloads attachments of the item's current version, with no baseline.
        return downloadAttachments(user, new TrackerItemRevisionDto(issue, issue.getVersion(), null), attachmentsToDownload, actionData);
    }


    /**
     * Updates the links to attachments with an assigned ID in the description, the wiki text fields
     * and the wiki text table cells of the item.
     *
     * @return flag indicating if the item has changed
     * @throws ParseException
     */
    public boolean updateNonImageLinksWithIDs(TrackerItemDto item, List<ArtifactDto> attachmentList, UserDto user) throws ParseException {
        boolean isUpdated = false;
        String description = item.getDescription();
        if (StringUtils.isNotEmpty(description)) {
            String newDescription = artifactManager.updateNonImageLinksWithIDs(item, attachmentList, description, "?task_id=%d&artifact_id=%d]");
            if (!StringUtils.equals(newDescription, description)) {
                item.setDescription(newDescription);
                isUpdated = true;
            }
        }
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        TrackerLayoutDto layout = resolver.getBasicLayout(item.getTracker().getId());
        for (TrackerLayoutLabelDto field : layout.getFields()) {
            if (field.isWikiTextField()) {
                Object markup = field.getValue(item);
                if (markup != null && StringUtils.isNotEmpty(markup.toString())) {
                    String newMarkup = artifactManager.updateNonImageLinksWithIDs(item, attachmentList, markup.toString(),
                        "?task_id=%d&artifact_id=%d]");
                    if (!StringUtils.equals(newMarkup, markup.toString())) {
                        field.setValue(item, newMarkup);
                        isUpdated = true;
                    }
                }
            }
            if (field.isTable()) {
                List<TrackerLayoutLabelDto> columns = field.getTableColumns();
                if (columns != null && columns.size() > 0) {
                    // The table index comes from the field id, and each cell is then written back
                    // by table, row and column position.
                    int tableIdx = TrackerLayoutLabelDto.getTableIndex(field.getId());
                    for (TrackerLayoutLabelDto column : columns) {
                        // skip formula columns
                        if (column.getCompiledFormula() == null) {
                            int colIdx = column.getTableColumnIndex();
                            // wiki text columns only
                            if (column.getInputType() == 10) {
                                @SuppressWarnings("unchecked")
                                List<String> columnValues = (List<String>) column.getValue(item);
                                if (columnValues != null && columnValues.size() > 0) {
                                    for (int rowIdx = 0; rowIdx < columnValues.size(); rowIdx++) {
                                        String wikiMarkup = columnValues.get(rowIdx);
                                        if (StringUtils.isNotEmpty(wikiMarkup)) {
                                            String newMarkup = artifactManager.updateNonImageLinksWithIDs(item, attachmentList, wikiMarkup,
                                                "?task_id=%d&artifact_id=%d]");
                                            if (!StringUtils.equals(newMarkup, wikiMarkup)) {
                                                item.setTableCell(tableIdx, rowIdx, colIdx, newMarkup);
                                                isUpdated = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return isUpdated;
    }

    /**
     * tells whether the story points have been aggregated automatically or manually
     *
     * @param user  check user
     * @param story the issue to check
     * @return true if the story points are aggregated from the sub issues
     */
    public boolean isStoryPointAggregated(UserDto user, TrackerItemDto story) {
        boolean isEditable = isStoryPointEditable(user, story);
        boolean hasChildren = CollectionUtils.isNotEmpty(story.getChildren());
        // Story points count as aggregated only when the user cannot edit them and the story has
        // children.
        return !isEditable && hasChildren;
    }


    public boolean isStoryPointEditable(UserDto user, TrackerItemDto story) {
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        boolean isItemEditable = resolver.isEditable(user, story);
        boolean isSpEditable = isStoryPointsEditableForUser(user, story);
        return isItemEditable && isSpEditable;
    }

    public boolean isStoryPointsReadableForUser(UserDto user, TrackerItemDto story) {
        // Permission level 1 is used for read access to the story points field, and level 3 for
        // edit access.
        return checkStoryPointsFieldPermissions(user, story, 1);
    }

    public boolean isStoryPointsEditableForUser(UserDto user, TrackerItemDto story) {
        return checkStoryPointsFieldPermissions(user, story, 3);
    }

    private boolean checkStoryPointsFieldPermissions(UserDto user, TrackerItemDto story, int accessPermissions) {
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        TrackerLayoutDto layout = resolver.getItemLayout(story);
        boolean result = false;
        if (layout != null) {
            // story points field
            TrackerLayoutLabelDto field = layout.getField(19);
            if (field != null && story.getTracker() != null) {
                result = resolver.hasAccess(story, layout, field, accessPermissions);
            }
        }
        return result;
    }


    /**
     * Checks to see if the passed tracker item can be locked or not by given user.
     * @param user the user trying to lock the tracker item
     * @param itemId the id of the tracker item to check
     * @return true if the tracker item is not locked by other user(s) and it's not an anonymous user, false otherwise
     */
    public boolean canLock(UserDto user, Integer itemId) {
        boolean result = false;
        // The user is reloaded by id, so a stale DTO cannot pass the logged-in check. Anonymous
        // users and those not logged in can never lock.
        if ((user = userDao.findById(user != null ? user.getId() : null)) != null && user.isLoggedIn() && !Config.isAnonymousUser(user)) {
            TrackerItemDto item = trackerItemDao.findById(user, itemId);
            if (item != null && TrackerItemFieldHandler.getInstance(user).isEditable(item)) {
                ArtifactManager.LockInfo softlock = getItemSoftLock(itemId);
                // The current holder may lock again; any other lock blocks this user.
                result = softlock == null || user.getId().equals(softlock.getUserId());
            }
        }
        return result;
    }

    /**
     * Locks the passed tracker item until the given period expires.
     * @param user the user locking the tracker item
     * @param itemId the id of the tracker item to lock
     * @param time the time to lock it for
     * @param unit the time unit (SECONDS, MINUTES etc.)
     * @return true if the tracker item is not locked by other user(s), and it's an user logged in (not as the anonymous user), false otherwise
     */
    public boolean lock(UserDto user, Integer itemId, long time, TimeUnit unit) throws IllegalArgumentException {
        boolean result = false;
        if ((user = userDao.findById(user != null ? user.getId() : null)) != null && user.isLoggedIn() && !Config.isAnonymousUser(user)) {
            TrackerItemDto item = trackerItemDao.findById(user, itemId);
            if (item != null && TrackerItemFieldHandler.getInstance(user).isEditable(item)) {
                ArtifactManager.LockInfo softlock = getItemSoftLock(itemId);
                if (softlock == null || user.getId().equals(softlock.getUserId())) {
                    // Locking again refreshes the expiry of the user's own lock.
                    result = setItemSoftLock(itemId, new ArtifactManager.LockInfo(user.getId(), true), time, unit);
                }
            }
        }
        return result;
    }

    public boolean lock(UserDto user, Integer itemId) throws IllegalArgumentException {
        // The default lock lasts 1800 seconds (30 minutes).
        return lock(user, itemId, 1800L, TimeUnit.SECONDS);
    }

    /**
     * The item lookup is done on behalf of the user, so if the user cannot see the item, no lock
     * is reported.
     */
    public ArtifactManager.LockInfo getLock(UserDto user, Integer itemId) {
        ArtifactManager.LockInfo result = null;
        TrackerItemDto item = trackerItemDao.findById(user, itemId);
        if (item != null) {
            result = getItemSoftLock(itemId);
        }
        return result;
    }

    /**
     * Check if the item passed is locked by another user without filtering.
     */
    public boolean isLockedByAnotherUserWithoutPermissionCheck(UserDto user, Integer itemId) {
        ArtifactManager.LockInfo lock = getItemSoftLock(itemId);
        return lock != null && lock.getUserId() != null && (user == null || !lock.getUserId().equals(user.getId()));
    }

    public UserDto getLocker(UserDto user, Integer itemId) {
        ArtifactManager.LockInfo lock = getLock(user, itemId);
        return lock != null ? EntityCache.getInstance(user).getUser(lock.getUserId()) : null;
    }
    public boolean isLockedByAnotherUser(UserDto user, Integer itemId) {
        ArtifactManager.LockInfo lock = getLock(user, itemId);
        return lock != null && lock.getUserId() != null && (user == null || !lock.getUserId().equals(user.getId()));
    }

    public void checkLockedByAnotherUser(HttpServletRequest request, UserDto user, TrackerItemDto item) throws AccessRightsException {
        if (item != null && item.getId() != null) {
            ArtifactManager.LockInfo lock = getItemSoftLock(item.getId());
            if (lock != null && lock.getUserId() != null && (user == null || !lock.getUserId().equals(user.getId()))) {
                UserDto locker = EntityCache.getInstance(user).getUser(lock.getUserId());
                throw new AccessRightsException(getText(request,"document.lockedBy.info", "{0} currently locked by {1}", item, locker));
            }
        }
    }

    /**
     * Check if the passed user can remove the lock from the given tracker item.
     * @param user the user unlocking the tracker item
     * @param itemId the tracker item id to unlock
     * @return true if the user is the earlier lock-owner himself OR an admin, false otherwise
     */
    public boolean canUnlock(UserDto user, Integer itemId) {
        boolean result = false;
        if (user != null && user.getId() != null && !Config.isAnonymousUser(user)) {
            TrackerItemDto item = trackerItemDao.findById(user, itemId);
            if (item != null) {
                ArtifactManager.LockInfo softlock = getItemSoftLock(itemId);
                if (softlock != null) {
                    try {
                        // The owner or a tracker administrator may unlock. Any error during the
                        // administrator check counts as a refusal.
                        result = user.getId().equals(softlock.getUserId()) || trackerManager.isUserAdministrator(user, item.getTracker()) != null;
                    } catch (Throwable ex) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    public boolean unlock(UserDto user, Integer itemId) {
        boolean result = false;
        if (user != null && user.getId() != null && !Config.isAnonymousUser(user)) {
            TrackerItemDto item = trackerItemDao.findById(user, itemId);
            if (item != null) {
                ArtifactManager.LockInfo softlock = getItemSoftLock(itemId);
                if (softlock != null) {
                    try {
                        // Same rule as canUnlock. Errors are swallowed and the lock stays in
                        // place.
                        if (user.getId().equals(softlock.getUserId()) || trackerManager.isUserAdministrator(user, item.getTracker()) != null) {
                            removeItemSoftLock(itemId);
                            result = true;
                        }
                    } catch (Throwable ex) {
                        // ignore
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the soft lock of an item from the cache. A lock whose owner no longer exists or is no
     * longer logged in is evicted here and reported as absent, so logging out releases the user's
     * locks the next time any of them is checked.
     */
    private ArtifactManager.LockInfo getItemSoftLock(Integer itemId) {
        Element element = itemSoftLocks.get(itemId);
        ArtifactManager.LockInfo lock = element == null ? null : (ArtifactManager.LockInfo) element.getObjectValue();
        if (lock != null) {
            UserDto user = userDao.findById(lock.getUserId());
            if (user == null || !user.isLoggedIn()) {
                itemSoftLocks.remove(itemId);
                lock = null;
            }
        }
        return lock;
    }

    private boolean setItemSoftLock(Integer itemId, ArtifactManager.LockInfo lock, long time, TimeUnit unit) throws IllegalArgumentException {
        // Converts the duration to seconds, treating a null unit as seconds. The cast to int
        // happens before the 24h check, so a duration too large for an int can wrap around and be
        // judged by the wrapped value. Example: 30 MINUTES gives 1800 seconds and is accepted; 2
        // DAYS gives 172800 and is rejected.
        int expiresInSeconds = (int) TimeUnit.SECONDS.convert(time, unit != null ? unit : TimeUnit.SECONDS);
        // At most 86400 seconds (24h) is accepted. Zero or negative durations store nothing and
        // return false, so the lock is not taken.
        if (expiresInSeconds > 86400) {
            throw new IllegalArgumentException("Tracker item lock duration must not exceed 24h");
        } else if (expiresInSeconds > 0) {
            Element element = new Element(itemId, lock);
            // Time to live and time to idle are set to the same value, so the lock expires after
            // that many seconds whether or not it is read in the meantime.
            element.setTimeToLive(expiresInSeconds);
            element.setTimeToIdle(expiresInSeconds);
            itemSoftLocks.put(element);
            return true;
        }
        return false;
    }

    private void removeItemSoftLock(Integer itemId) {
        itemSoftLocks.remove(itemId);
    }

}
