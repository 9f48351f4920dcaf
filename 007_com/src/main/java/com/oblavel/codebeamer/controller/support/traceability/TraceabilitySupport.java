/*
 * Builds the levels of a traceability browser. findInitialLevelItems picks the first level, either
 * from explicit item ids or from per-tracker CbQL queries, and returns a page of loaded items.
 * findNotInitialLevelItems takes the previous level's item references in a LevelFilter and gathers
 * each item's incoming and outgoing references, associations and optionally children. Caps apply
 * per previous item and per level. Versioned previous items are read from that item version; the
 * rest are read from head, or from the filter's baseline when one is set. The filter is changed
 * while a level is built, because its previous-item list is replaced chunk by chunk.
 */
package com.oblavel.codebeamer.controller.support.traceability;

import com.google.common.collect.Lists;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.ReportSelectorSupport;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TraceabilityDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.TraceabilityLevelInfoDto;
import com.oblavel.codebeamer.persistence.dto.TraceabilityNotInitialLevelResultDto;
import com.oblavel.codebeamer.persistence.dto.TraceabilityReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldValueCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds no state of its own beyond the injected collaborators, so concurrent calls share only
 * those beans.
 */
@Component
public class TraceabilitySupport {

    /**
     * All level queries and ordered item loads, both head and baseline, go through this DAO.
     */
    @Autowired
    TraceabilityDaoImpl traceabilityDao;

    /**
     * Used only at the end of a level build, to attach association artifacts to wrappers by their
     * association id.
     */
    @Autowired
    ArtifactDao artifactDao;

    /**
     * Read in findInitialLevelItems to learn whether a tracker's type is an outline type.
     */
    @Autowired
    TrackerManager trackerManager;

    /**
     * Used only for the head-path children query, which matches on the task parent id.
     */
    @Autowired
    TrackerItemDao trackerItemDao;

    @Autowired
    TrackerViewManager trackerViewManager;

    @Autowired
    CbQLManager cbQLManager;

    /**
     * Page of first-level items: itemIds is the ordered id list for the page, and trackerItems is
     * filled afterwards by loadInitialTrackerItems in the same order.
     */
    public static class TraceabilityInitialLevelResultDto {
        private List<Integer> itemIds = new ArrayList<Integer>();

        private List<TrackerItemDto> trackerItems = new ArrayList<TrackerItemDto>();

        private int page = 0;

        /**
         * Defaults to the configured items per page, so the no-argument constructor used for empty
         * results still reports a usable page size.
         */
        private int pageSize = Config.getItemsPerPage();

        /**
         * Total number of matches reported to the caller. When explicit ids are given it is simply
         * the size of that id list.
         */
        private int count = 0;

        public TraceabilityInitialLevelResultDto() {}

        /**
         * Stores the given id list as is without copying it, so later changes to that list show
         * through getItemIds.
         */
        public TraceabilityInitialLevelResultDto(List<Integer> itemIds, int count, int page, int pageSzize) {
            this.itemIds = itemIds;
            this.count = count;
            this.page = page;
            this.pageSize = pageSzize;
        }

        public List<Integer> getItemIds() {
            return itemIds;
        }

        public void setItemIds(List<Integer> itemIds) {
            this.itemIds = itemIds;
        }

        public List<TrackerItemDto> getTrackerItems() {
            return trackerItems;
        }

        public void setTrackerItems(List<TrackerItemDto> trackerItems) {
            this.trackerItems = trackerItems;
        }

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    /**
     * Parameters for expanding one level. findNotInitialLevelItems overwrites previousLevelItems
     * and clears issueViewTrackers on the instance it is given, so a caller should not reuse the
     * filter and expect those values to survive.
     */
    public static class LevelFilter {

        /**
         * Items of the previous level to expand. An entry with a version is expanded from that
         * item version; an entry without one is queried in head or baseline.
         */
        private List<VersionReferenceDto> previousLevelItems;

        /**
         * For versioned items and for children, a non-null list keeps only targets in the listed
         * trackers. isIncludeChild also needs it to be non-empty for it to admit anything.
         */
        private List<Integer> trackerIds;

        /**
         * Null admits every type for versioned references, but for children a null or empty list
         * admits none by type alone.
         */
        private List<TrackerTypeDto> trackerTypes;

        private List<TrackerTypeDto> excludeTrackerTypes;

        /**
         * Ids that are never added as versioned reference targets or as children.
         */
        private List<Integer> excludeTrackerItemIds;

        /**
         * These four flags go with the filter into traceabilityDao.findNotInitialLevelItems; this
         * class neither sets nor reads them.
         */
        private boolean includeIncomingAssociations;
        private boolean includeOutgoingAssociations;
        private boolean includeIncomingRelations;
        private boolean includeOutgoingRelations;

        private boolean includeFolderAndInformation;

        /**
         * When true and the level still has room, each previous item that is below its own cap
         * also gets child items added.
         */
        private boolean showChildren;

        private boolean showBranchSystemReferences;

        /**
         * When set, items, children and association artifacts are read as of this baseline instead
         * of head.
         */
        private Integer baselineId;

        /**
         * Field ids to load for the level's items; passed straight to the DAO loads.
         */
        private List<Integer> fieldIdsToLoad;

        /**
         * Consulted only for versioned previous items: if the version's tracker type is listed,
         * that item gets an empty holder with no references or children.
         */
        private List<TrackerTypeDto> excludePreviousLevelTypes;

        /**
         * Reset to null by findNotInitialLevelItems before it queries, so any value a caller sets
         * is dropped there.
         */
        private Set<Integer> issueViewTrackers;

        public List<VersionReferenceDto> getPreviousLevelItems() {
            return previousLevelItems;
        }

        public void setPreviousLevelItems(List<VersionReferenceDto> previousLevelItems) {
            this.previousLevelItems = previousLevelItems;
        }

        public List<Integer> getTrackerIds() {
            return trackerIds;
        }

        public void setTrackerIds(List<Integer> trackerIds) {
            this.trackerIds = trackerIds;
        }

        public List<TrackerTypeDto> getTrackerTypes() {
            return trackerTypes;
        }

        public void setTrackerTypes(List<TrackerTypeDto> trackerTypes) {
            this.trackerTypes = trackerTypes;
        }

        public List<Integer> getExcludeTrackerItemIds() {
            return excludeTrackerItemIds;
        }

        public void setExcludeTrackerItemIds(List<Integer> excludeTrackerItemIds) {
            this.excludeTrackerItemIds = excludeTrackerItemIds;
        }

        public boolean isIncludeIncomingAssociations() {
            return includeIncomingAssociations;
        }

        public void setIncludeIncomingAssociations(boolean includeIncomingAssociations) {
            this.includeIncomingAssociations = includeIncomingAssociations;
        }

        public boolean isIncludeOutgoingAssociations() {
            return includeOutgoingAssociations;
        }

        public void setIncludeOutgoingAssociations(boolean includeOutgoingAssociations) {
            this.includeOutgoingAssociations = includeOutgoingAssociations;
        }

        public boolean isIncludeIncomingRelations() {
            return includeIncomingRelations;
        }

        public void setIncludeIncomingRelations(boolean includeIncomingRelations) {
            this.includeIncomingRelations = includeIncomingRelations;
        }

        public boolean isIncludeOutgoingRelations() {
            return includeOutgoingRelations;
        }

        public void setIncludeOutgoingRelations(boolean includeOutgoindRelations) {
            this.includeOutgoingRelations = includeOutgoindRelations;
        }

        public boolean isIncludeFolderAndInformation() {
            return includeFolderAndInformation;
        }

        public void setIncludeFolderAndInformation(boolean includeFolderAndInformation) {
            this.includeFolderAndInformation = includeFolderAndInformation;
        }

        public boolean isShowChildren() {
            return showChildren;
        }

        public void setShowChildren(boolean showChildren) {
            this.showChildren = showChildren;
        }

        public Integer getBaselineId() {
            return baselineId;
        }

        public void setBaselineId(Integer baselineId) {
            this.baselineId = baselineId;
        }

        public List<Integer> getFieldIdsToLoad() {
            return fieldIdsToLoad;
        }

        public void setFieldIdsToLoad(List<Integer> fieldIdsToLoad) {
            this.fieldIdsToLoad = fieldIdsToLoad;
        }

        public List<TrackerTypeDto> getExcludePreviousLevelTypes() {
            return excludePreviousLevelTypes;
        }

        public void setExcludePreviousLevelTypes(List<TrackerTypeDto> excludePreviousLevelTypes) {
            this.excludePreviousLevelTypes = excludePreviousLevelTypes;
        }

        public List<TrackerTypeDto> getExcludeTrackerTypes() {
            return excludeTrackerTypes;
        }

        public void setExcludeTrackerTypes(List<TrackerTypeDto> excludeTrackerTypes) {
            this.excludeTrackerTypes = excludeTrackerTypes;
        }

        public void setIssueViewTrackers(Set<Integer> issueViewTrackers) {
            this.issueViewTrackers = issueViewTrackers;
        }

        public Set<Integer> getIssueViewTrackers() {
            return issueViewTrackers;
        }

        public boolean isShowBranchSystemReferences() {
            return showBranchSystemReferences;
        }

        public void setShowBranchSystemReferences(boolean showBranchSystemReferences) {
            this.showBranchSystemReferences = showBranchSystemReferences;
        }

        /**
         * Creates the list on first use and appends without checking for duplicates, so adding the
         * same types twice lists them twice.
         */
        public void addExcludeTrackerTypes(Collection<TrackerTypeDto> types) {
            if (this.excludeTrackerTypes == null) {
                this.excludeTrackerTypes = new ArrayList<TrackerTypeDto>();
            }
            this.excludeTrackerTypes.addAll(types);
        }
    }

    /**
     * Builds one CbQL fragment per tracker filter, then picks the item ids. An explicit
     * trackerItemIds list always wins; otherwise the DAO query runs, using the whole filter when a
     * baseline is set or the fragments in head. In both cases the items are loaded with the
     * filter's field ids. When ids are given they are all loaded, not just one page; page and
     * pageSize are only recorded on the result.
     */
    public TraceabilityInitialLevelResultDto findInitialLevelItems(UserDto user, InitialLevelFilter initialLevelFilter,
            int page, int pageSize) {
        List<InitialLevelFilter.InitialTrackerFilter> trackerFilters = initialLevelFilter.getInitialTrackerFilters();
        ReportSelectorSupport reportSelectorSupport = ReportSelectorSupport.getInstance();

        List<String> cbQLParts = new ArrayList<String>();
        if (trackerFilters != null) {
            for (InitialLevelFilter.InitialTrackerFilter trackerFilter : trackerFilters) {
                // The default fragment, used when no view is given, selects every item of the
                // tracker.
                String cbQLPart = "tracker.id IN (" + trackerFilter.getTrackerId() + ")";
                if (trackerFilter.getViewId() != null) {
                    // With a view, the whole query string of that view replaces the default
                    // fragment.
                    cbQLPart = reportSelectorSupport.getQueryString(user, trackerFilter.getViewId(),
                            trackerFilter.getTrackerId());
                }
                // Keeps only the condition between WHERE and GROUP BY; the +5 skips the five
                // letters of WHERE. For example "... WHERE tracker.id IN (5) GROUP BY status"
                // becomes " tracker.id IN (5) ".
                if (StringUtils.containsIgnoreCase(cbQLPart, "GROUP BY")) {
                    cbQLPart = StringUtils.substring(cbQLPart, StringUtils.indexOfIgnoreCase(cbQLPart, "WHERE") + 5,
                            StringUtils.indexOfIgnoreCase(cbQLPart, "GROUP BY"));
                }
                // Only the default fragment or the all-items view gets extra ordering. For outline
                // trackers, item id order is appended so the items come back in a stable sequence.
                if (trackerFilter.getViewId() == null || trackerFilter.getViewId().equals(TrackerViewManager.ATV_ALL_ITEMS)) {
                    TrackerDto tracker = trackerManager.findById(user, trackerFilter.getTrackerId());
                    if (tracker.getType().isOutline()) {
                        cbQLPart = cbQLPart + " ORDER BY item.id";
                    }
                }
                cbQLParts.add(cbQLPart);
            }
        }

        // On the baseline path the DAO gets the full filter rather than the fragments built above.
        if (initialLevelFilter.getBaselineId() != null) {
            TraceabilityInitialLevelResultDto result;
            if (initialLevelFilter.getTrackerItemIds() != null && initialLevelFilter.getTrackerItemIds().size() > 0) {
                result = new TraceabilityInitialLevelResultDto(initialLevelFilter.getTrackerItemIds(),
                        initialLevelFilter.getTrackerItemIds().size(), page, pageSize);
            } else {
                result = traceabilityDao.findInitialLevelItems(user, initialLevelFilter, page, pageSize);
            }

            return loadInitialTrackerItems(result, user, initialLevelFilter.getBaselineId(),
                    initialLevelFilter.getFieldIdsToLoad());
        } else {
            TraceabilityInitialLevelResultDto result;
            // A non-null but empty id list falls through to the query, the same as a null list.
            if (initialLevelFilter.getTrackerItemIds() != null && initialLevelFilter.getTrackerItemIds().size() > 0) {
                result = new TraceabilityInitialLevelResultDto(initialLevelFilter.getTrackerItemIds(),
                        initialLevelFilter.getTrackerItemIds().size(), page, pageSize);
            } else {
                // On the head path the filter's branch flags decide whether branch items are shown
                // and whether only branch items are returned.
                result = traceabilityDao.findInitialLevelItems(user, cbQLParts, page, pageSize,
                        initialLevelFilter.isShowBranchItems(), initialLevelFilter.isOnlyBranchItems());
            }

            // Here getBaselineId() is null, so the items are loaded from head.
            return loadInitialTrackerItems(result, user, initialLevelFilter.getBaselineId(),
                    initialLevelFilter.getFieldIdsToLoad());
        }
    }

    /**
     * Variant for callers that already hold CbQL strings and paging parameters. When the query
     * finds no ids it returns a fresh empty result, so its count and page are the defaults rather
     * than the values from the DAO.
     */
    public TraceabilityInitialLevelResultDto findInitialLevelItems(UserDto user, List<String> cbQl,
            CbQLManager.PagingParams pagingParams, boolean showBranchItems, boolean onlyBranchItems) {

        TraceabilityInitialLevelResultDto result = traceabilityDao.findInitialLevelItems(user, cbQl,
                pagingParams.getPageNo(), pagingParams.getPageSize(), showBranchItems, onlyBranchItems);
        List<Integer> itemIds = result.getItemIds();

        List<Integer> fieldsToLoad = null;
        // In minimal mode the items are loaded with the permission fields plus four fixed field
        // ids instead of every field; otherwise fieldsToLoad stays null for the DAO to decide.
        if (pagingParams.isMinimal()) {
            fieldsToLoad = new ArrayList<>(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
            fieldsToLoad.add(Integer.valueOf(76));
            fieldsToLoad.add(Integer.valueOf(7));
            fieldsToLoad.add(Integer.valueOf(80));
            fieldsToLoad.add(Integer.valueOf(3));
        }

        if (itemIds != null && !itemIds.isEmpty()) {
            return loadInitialTrackerItems(result, user, null, fieldsToLoad);
        }
        return new TraceabilityInitialLevelResultDto();
    }

    /**
     * Builds one level. Head items are queried in chunks of 1000 previous items, and each chunk is
     * paged with a page size of maxElementsOnLevel + 100. A reference is kept only when its target
     * loads and its source holds fewer than maxElementsFromAPreviousItem references; the whole
     * level stops at maxElementsOnLevel. Children are added afterwards, and then association
     * artifacts and target items are loaded in bulk. reachLimit is true whenever any cap dropped
     * or stopped something.
     */
    public TraceabilityNotInitialLevelResultDto findNotInitialLevelItems(UserDto user, LevelFilter levelFilter,
            int maxElementsOnLevel, int maxElementsFromAPreviousItem) {
        // Set when a reference or child is dropped because of a cap, or when the level count
        // reaches maxElementsOnLevel.
        boolean reachLimit = false;

        EntityCache entityCache = EntityCache.getInstance(user);

        // Keyed by previous-item reference in input order, with one holder per previous item. Head
        // holders are filled below; versioned holders come back already filled.
        LinkedHashMap<VersionReferenceDto, TraceabilityLevelResultDto> levelInformationContainer = new LinkedHashMap<VersionReferenceDto, TraceabilityLevelResultDto>();
        // page is the DAO page within the current chunk and is reset to 0 whenever the chunk
        // changes or shrinks. levelResultCount counts only the references that were added, not
        // children.
        int page = 0;
        int levelResultCount = 0;

        /** this map is used for loading all related associations from the database */
        Map<Integer, TrackerItemReferenceWrapperDto> assocIds = new HashMap<Integer, TrackerItemReferenceWrapperDto>();
        /**
         * this map is used for loading all related items from the database and store with the item id the list of the
         * TrackerItemReferenceWrapperDto which containt that item referencia
         **/
        Map<Integer, List<TrackerItemReferenceWrapperDto>> itemsToLoad = new HashMap<Integer, List<TrackerItemReferenceWrapperDto>>();

        // The copy lets versioned entries be removed without touching the caller's list; only the
        // head entries stay in it.
        List<VersionReferenceDto> previousLevelHeadItems = new ArrayList<VersionReferenceDto>(
                levelFilter.getPreviousLevelItems());

        ListIterator<VersionReferenceDto> it = previousLevelHeadItems.listIterator();
        while (it.hasNext()) {
            VersionReferenceDto currentPrevItem = it.next();
            // Later lookups build keys from the tracker item type, the item id and a null version,
            // so a missing type is filled in here to match them.
            if (currentPrevItem.getTypeId() == null) {
                currentPrevItem.setTypeId(EntityCache.TRACKER_ITEM_TYPE);
            }
            // The version check keeps a versioned item out of the head query. A repeated versioned
            // reference is expanded only once.
            if (currentPrevItem.getVersion() != null) {
                it.remove();
                if (!levelInformationContainer.containsKey(currentPrevItem)) {
                    levelInformationContainer.put(currentPrevItem,
                            getTraceabilityResultForItemVersion(levelFilter, currentPrevItem, user, entityCache));
                }
            } else {
                // A later duplicate head entry replaces its earlier empty holder with another
                // empty one.
                levelInformationContainer.put(currentPrevItem, new TraceabilityLevelResultDto(currentPrevItem.getId()));
            }
        }

        // When every previous item is versioned, the query loop is skipped and only children and
        // bulk loads run.
        if (previousLevelHeadItems.size() > 0) {

            List<List<VersionReferenceDto>> previousElementParts = new ArrayList<List<VersionReferenceDto>>();
            // Each 1000-item slice is copied into its own list so the loop below can remove
            // finished items from a chunk.
            for (List<VersionReferenceDto> part : Lists.partition(previousLevelHeadItems, 1000)) {
                previousElementParts.add(new ArrayList<VersionReferenceDto>(part));
            }
            List<VersionReferenceDto> currentPreviousElements = null;
            int previousElementsCounter = 0;

            List<TraceabilityLevelInfoDto> references;
            levelFilter.setIssueViewTrackers(null);

            do {
                // The chunk becomes the filter's previousLevelItems, which is how the DAO knows
                // which sources to query.
                currentPreviousElements = previousElementParts.get(previousElementsCounter);
                levelFilter.setPreviousLevelItems(currentPreviousElements);
                references = traceabilityDao.findNotInitialLevelItems(user, levelFilter, page,
                        maxElementsOnLevel + 100);
                // The page's references are split into slices of 1000, and these slices drive the
                // batched permission loads below.
                List<List<TraceabilityLevelInfoDto>> referencesPart = new ArrayList<List<TraceabilityLevelInfoDto>>(
                        Lists.partition(references, 1000));

                // Target id to loaded item. A null value marks an id that was requested but not
                // returned, or was skipped because its source was already full.
                Map<Integer, TrackerItemDto> permissionLoadedItem = new HashMap<>();

                for (TraceabilityLevelInfoDto reference : references) {

                    // Reaching a target that is not yet known triggers a load of the next whole
                    // slice, so targets are loaded 1000 references at a time rather than one by
                    // one.
                    if (!permissionLoadedItem.containsKey(reference.getToId()) && referencesPart.size() > 0) {
                        List<Integer> idsToLoad = new ArrayList<Integer>();
                        for (TraceabilityLevelInfoDto currentRef : referencesPart.get(0)) {
                            // This checks whether currentRef's own source is full, so only targets
                            // of sources that are already full are skipped in this slice.
                            boolean isItemFinished = isItemFinished(levelInformationContainer, currentRef.getFromId(),
                                    maxElementsFromAPreviousItem);
                            if (!permissionLoadedItem.containsKey(currentRef.getToId()) && !isItemFinished) {
                                idsToLoad.add(currentRef.getToId());
                                // The null placeholder goes in before loading, so an id that
                                // appears twice in a slice is requested only once.
                                permissionLoadedItem.put(currentRef.getToId(), null);
                            }
                        }

                        // Only the permission-related fields are loaded here, just enough to tell
                        // which targets can be read; the full load happens at the end.
                        List<TrackerItemDto> loadedPart = loadTrackerItems(user, idsToLoad, levelFilter.getBaselineId(),
                                TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);

                        for (TrackerItemDto trackerItemDto : loadedPart) {
                            permissionLoadedItem.put(trackerItemDto.getId(), trackerItemDto);
                        }

                        // Removing the slice that was used makes the next trigger load the
                        // following one.
                        referencesPart.remove(0);
                    }

                    // A reference whose target was not returned, or was not requested, is skipped
                    // without counting toward any limit.
                    if (permissionLoadedItem.get(reference.getToId()) == null) {
                        continue;
                    }

                    // The source holder is found with a head-style key, so the reference is
                    // attached to the head entry of that previous item.
                    TraceabilityLevelResultDto currentHolder = levelInformationContainer
                            .get(new VersionReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE, reference.getFromId(), null));

                    TraceabilityReferenceWrapperDto wrapper = new TraceabilityReferenceWrapperDto(
                            new TrackerItemDto(reference.getToId()), reference.getFieldId());
                    wrapper.getReferenceDataDto().setAssocId(reference.getAssocId());
                    wrapper.getReferenceDataDto().setRevision(reference.getRevision());
                    wrapper.getReferenceDataDto().setReferrerItemId(reference.getFromId());

                    // The list is keyed by target id, so several references to one target share a
                    // single item load at the end.
                    List<TrackerItemReferenceWrapperDto> itemWrappers = itemsToLoad.get(reference.getToId());
                    if (itemWrappers == null) {
                        itemsToLoad.put(reference.getToId(), itemWrappers = new ArrayList<TrackerItemReferenceWrapperDto>());
                    }
                    {
                        // Children are not counted here, only the four reference sets, which
                        // matches isItemFinished.
                        int currentSize = currentHolder.getOutgoingReferences().size() + currentHolder
                                .getOutgoingAssociations().size() + currentHolder.getIncomingAssociations().size()
                                + currentHolder.getIncomingReferences().size();
                        boolean isAdded = false;

                        // Field id 0 marks an association and any other id marks a reference
                        // field; the direction picks incoming or outgoing. For example, with a cap
                        // of 3 and 3 entries already held, the fourth reference is not added and
                        // reachLimit is set.
                        if (currentSize < maxElementsFromAPreviousItem) {
                            if (reference.isIncoming()) {
                                if (reference.getFieldId() == 0) {
                                    currentHolder.getIncomingAssociations().add(wrapper);
                                    isAdded = true;
                                } else {
                                    currentHolder.getIncomingReferences().add(wrapper);
                                    isAdded = true;
                                }
                            } else {
                                if (reference.getFieldId() == 0) {
                                    currentHolder.getOutgoingAssociations().add(wrapper);
                                    isAdded = true;
                                } else {
                                    currentHolder.getOutgoingReferences().add(wrapper);
                                    isAdded = true;
                                }
                            }
                        }

                        // Only added wrappers are registered for association and item loading, and
                        // only they count toward the level.
                        if (isAdded) {
                            assocIds.put(reference.getAssocId(), wrapper);
                            itemWrappers.add(wrapper);
                            levelResultCount++;
                        } else {
                            reachLimit = true;
                        }
                    }

                    // Stops reading this page as soon as the level is full; the do-while condition
                    // then ends the loop.
                    if (levelResultCount >= maxElementsOnLevel) {
                        reachLimit = true;
                        break;
                    }
                }

                // Advances to the next page of the same chunk unless one of the steps below resets
                // it.
                page++;

                if (!references.isEmpty()) {
                    TraceabilityLevelInfoDto lastRef = references.get(references.size() - 1);
                    List<VersionReferenceDto> previousElementPart = currentPreviousElements;
                    VersionReferenceDto toDelete = null;

                    // Looks for the source of the page's last reference, but only if that source
                    // is already full.
                    for (VersionReferenceDto versionReferenceDto : previousElementPart) {
                        boolean finished = isItemFinished(levelInformationContainer, versionReferenceDto.getId(),
                                maxElementsFromAPreviousItem);
                        if (finished && lastRef.getFromId().equals(versionReferenceDto.getId())) {
                            toDelete = versionReferenceDto;
                            break;
                        }
                    }

                    // Removes the chunk's items from its start through the finished source, then
                    // requeries the shorter chunk from page 0. For example, chunk [A,B,C] with the
                    // last reference from a full B becomes [C].
                    if (toDelete != null) {
                        Iterator<VersionReferenceDto> partIt = previousElementPart.iterator();
                        while (partIt.hasNext()) {
                            VersionReferenceDto current = partIt.next();
                            partIt.remove();
                            if (current.equals(toDelete)) {
                                break;
                            }
                        }
                        page = 0;
                        // An emptied chunk moves on to the next chunk. In a do-while, continue
                        // still evaluates the loop condition, so a full level stops here as well.
                        if (previousElementPart.isEmpty()) {
                            if (previousElementsCounter < previousElementParts.size() - 1) {
                                previousElementsCounter++;
                                continue;
                            } else {
                                break;
                            }
                        }
                    }
                }

                // A short page means this chunk has no more rows, so processing moves to the next
                // chunk or stops. This compares against the page size of maxElementsOnLevel + 100.
                if (references.size() < maxElementsOnLevel + 100) {
                    if (previousElementsCounter < previousElementParts.size() - 1) {
                        previousElementsCounter++;
                        page = 0;
                    } else {
                        break;
                    }
                }
            } while (levelResultCount < maxElementsOnLevel && !references.isEmpty());

            // Also covers the case where the loop left through a break or a short page exactly at
            // the cap.
            if (levelResultCount >= maxElementsOnLevel) {
                reachLimit = true;
            }
        }

        // Children are considered only when the level is still below its cap. Children do not
        // raise levelResultCount.
        if (levelResultCount < maxElementsOnLevel && levelFilter.isShowChildren()) {
            List<Integer> loadChildrenForItems = new ArrayList<Integer>();
            for (Map.Entry<VersionReferenceDto, TraceabilityLevelResultDto> currentPreviousLevelResult : levelInformationContainer
                    .entrySet()) {
                TraceabilityLevelResultDto itemLevelInfo = currentPreviousLevelResult.getValue();
                int currentSize = itemLevelInfo.getChildren().size() + itemLevelInfo.getOutgoingReferences().size()
                        + itemLevelInfo.getOutgoingAssociations().size() + itemLevelInfo.getIncomingAssociations().size()
                        + itemLevelInfo.getIncomingReferences().size();

                // Unlike isItemFinished, this size includes children, so a holder that already has
                // children can be left out.
                if (currentSize < maxElementsFromAPreviousItem) {
                    loadChildrenForItems.add(currentPreviousLevelResult.getKey().getId());
                }
            }

            if (!loadChildrenForItems.isEmpty()) {
                List<TrackerItemDto> children;

                // In head, the children of all eligible items are fetched in one query on the
                // parent id.
                if (levelFilter.getBaselineId() == null) {
                    children = trackerItemDao.findByCriteria(user, new Criteria(new Criterion(
                            DatabaseProviderFactory.getProvider().getInClause("TASK.parent_id", loadChildrenForItems))),
                            null, levelFilter.getFieldIdsToLoad());
                } else {
                    // load the previous items in the baseline with their children, then load those children
                    List<TrackerItemDto> previousItemsInBaseline = loadTrackerItems(user, loadChildrenForItems,
                            levelFilter.getBaselineId(), Collections.singletonList(79));
                    List<Integer> childrenIds = new ArrayList<Integer>();
                    if (previousItemsInBaseline != null) {
                        for (TrackerItemDto previousItem : previousItemsInBaseline) {
                            if (previousItem.getChildren() != null) {
                                childrenIds.addAll(PersistenceUtils.grabIds(previousItem.getChildren()));
                            }
                        }
                    }
                    children = loadTrackerItems(user, childrenIds, levelFilter.getBaselineId(),
                            levelFilter.getFieldIdsToLoad());
                }
                // Each child is matched to its holder through its parent id, and the holder's cap
                // is checked again because several children can share one parent.
                if (children != null) {
                    for (TrackerItemDto child : children) {
                        // Children use isIncludeChild, which needs a type or tracker match;
                        // versioned references use the looser rules in
                        // getTraceabilityResultForItemVersion.
                        boolean include = isIncludeChild(levelFilter, child);
                        if (include) {
                            TraceabilityLevelResultDto itemLevelInfo = levelInformationContainer
                                    .get(new VersionReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE,
                                            child.getParent().getId(), null));
                            int currentSize = itemLevelInfo.getChildren().size()
                                    + itemLevelInfo.getOutgoingReferences().size()
                                    + itemLevelInfo.getOutgoingAssociations().size()
                                    + itemLevelInfo.getIncomingAssociations().size()
                                    + itemLevelInfo.getIncomingReferences().size();

                            if (currentSize < maxElementsFromAPreviousItem) {
                                levelInformationContainer
                                        .get(new VersionReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE,
                                                child.getParent().getId(), null))
                                        .getChildren().add(child);
                            } else {
                                reachLimit = true;
                            }
                        }
                    }
                }
            }
        }

        // load the associations for the elements
        if (levelFilter.getBaselineId() == null) {
            // assocIds holds one wrapper per association id; the found artifact is attached to
            // that wrapper.
            List<ArtifactDto> associationArtifact = artifactDao.findById(assocIds.keySet());
            for (ArtifactDto current : associationArtifact) {
                TrackerItemReferenceWrapperDto currentWrapper = assocIds.get(current.getId());
                currentWrapper.getReferenceDataDto().setAssociactionArtifact(current);
            }
        } else {
            // Each association is asked for as an artifact reference whose version is the baseline
            // id.
            List<VersionReferenceDto> versionRefs = new ArrayList<VersionReferenceDto>();
            for (Integer currentAssocId : assocIds.keySet()) {
                versionRefs.add(new VersionReferenceDto(EntityCache.ARTIFACT_TYPE, currentAssocId,
                        levelFilter.getBaselineId()));
            }
            List<ArtifactRevision<ArtifactDto>> baselineAssociations = artifactDao.findRevisions(null, versionRefs);

            if (baselineAssociations != null) {
                for (ArtifactRevision<ArtifactDto> baselineAssociation : baselineAssociations) {
                    TrackerItemReferenceWrapperDto currentWrapper = assocIds.get(baselineAssociation.getId());
                    // The DTO is cloned before it is attached, so the wrapper gets its own copy of
                    // the baseline artifact.
                    currentWrapper.getReferenceDataDto().setAssociactionArtifact(baselineAssociation.getDto().clone());
                }
            }
        }

        // load the items for the references
        List<TrackerItemDto> items = loadTrackerItems(user, new ArrayList<>(itemsToLoad.keySet()),
                levelFilter.getBaselineId(), levelFilter.getFieldIdsToLoad());
        // Every wrapper of a target first gets the loaded item. Wrappers that carry a revision
        // then get that revision of the item instead.
        for (TrackerItemDto item : items) {
            List<TrackerItemReferenceWrapperDto> wrappers = itemsToLoad.get(item.getId());
            for (TrackerItemReferenceWrapperDto wrapper : wrappers) {
                wrapper.setOriginalTrackerItem(item);
                if (wrapper.getReferenceDataDto().getRevision() != null) {
                    wrapper.setOriginalTrackerItem(traceabilityDao.loadTrackerItemVersion(user, item,
                            wrapper.getReferenceDataDto().getRevision(), levelFilter.getFieldIdsToLoad()));
                }

            }
        }

        // Wraps the per-item holders, in input order, together with the limit flag.
        return new TraceabilityNotInitialLevelResultDto(levelInformationContainer, reachLimit);
    }

    /**
     * True when the item's four reference sets together hold at least the cap; children are
     * ignored. For example, with a cap of 2, one outgoing reference and one incoming association
     * make the item finished. The item must already have a head holder in the map.
     */
    private boolean isItemFinished(
            LinkedHashMap<VersionReferenceDto, TraceabilityLevelResultDto> levelInformationContainer,
            Integer itemId, int maxElementsFromAPreviousItem) {
        TraceabilityLevelResultDto currentHolder = levelInformationContainer
                .get(new VersionReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE, itemId, null));
        int size = currentHolder.getOutgoingReferences().size() + currentHolder.getOutgoingAssociations().size()
                + currentHolder.getIncomingAssociations().size() + currentHolder.getIncomingReferences().size();

        return size >= maxElementsFromAPreviousItem;
    }

    /**
     * A child is included when its tracker type is in trackerTypes or its tracker id is in
     * trackerIds, and it is not excluded by id. With both lists null or empty, every child is
     * rejected.
     */
    private boolean isIncludeChild(LevelFilter levelFilter, TrackerItemDto child) {
        boolean include = levelFilter.getTrackerTypes() != null && !levelFilter.getTrackerTypes().isEmpty()
                ? levelFilter.getTrackerTypes().contains(child.getTracker().getType())
                : false;

        // Because && binds tighter than ||, this adds a non-empty trackerIds match to the type
        // match.
        include = include || levelFilter.getTrackerIds() != null && !levelFilter.getTrackerIds().isEmpty()
                && levelFilter.getTrackerIds().contains(child.getTracker().getId());

        // Exclusion is applied last, so an excluded id is dropped even when its tracker matches.
        include = include
                && (levelFilter.getExcludeTrackerItemIds() == null || levelFilter.getExcludeTrackerItemIds().isEmpty()
                        || !levelFilter.getExcludeTrackerItemIds().contains(child.getId()));
        return include;
    }

    /**
     * Check outgoing references and children for a specific item version
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private TraceabilityLevelResultDto getTraceabilityResultForItemVersion(LevelFilter levelFilter,
            VersionReferenceDto currentPrevItem, UserDto user, EntityCache entityCache) {
        // The holder keeps the version, so the result can show which revision was expanded.
        TraceabilityLevelResultDto ret = new TraceabilityLevelResultDto(currentPrevItem.getId(),
                currentPrevItem.getVersion());

        // The head item comes from the per-user EntityCache and the requested version is loaded
        // with every reference resolved, so the field values can be scanned for targets.
        TrackerItemDto versionOfItem = traceabilityDao.loadTrackerItemVersion(user,
                entityCache.getTrackerItem(currentPrevItem.getId()), currentPrevItem.getVersion(),
                TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);

        // An excluded tracker type gives back the empty holder created above.
        if (levelFilter.getExcludePreviousLevelTypes() == null
                || !levelFilter.getExcludePreviousLevelTypes().contains(versionOfItem.getTracker().getType())) {

            // The collector walks the version's field values and yields its references; only those
            // pointing to tracker items are used.
            TrackerItemFieldValueCollector fieldValueCollector = new TrackerItemFieldValueCollector();
            fieldValueCollector.add(versionOfItem);
            List<EntityReferenceDto<TrackerItemDto, ?>> outgoingReferencesOfItem = fieldValueCollector.getReferences();

            if (outgoingReferencesOfItem != null) {
                for (EntityReferenceDto currentRef : outgoingReferencesOfItem) {
                    if (currentRef.getTo() != null && currentRef.getTo().getDto() != null
                            && currentRef.getTo().getDto() instanceof TrackerItemDto) {
                        TrackerItemDto toItem = (TrackerItemDto) currentRef.getTo().getDto();
                        // A null trackerTypes allows every type, whereas an empty list allows
                        // none. A non-null trackerIds keeps only targets whose tracker is listed.
                        boolean allowed = levelFilter.getTrackerTypes() == null
                                || levelFilter.getTrackerTypes().contains(toItem.getTracker().getType());
                        // Exclusion by id applies after the type check.
                        allowed = allowed
                                && (levelFilter.getExcludeTrackerItemIds() == null
                                        || !levelFilter.getExcludeTrackerItemIds().contains(toItem.getId()));

                        // A null trackerIds allows every tracker; an empty list allows none.
                        allowed = allowed && (levelFilter.getTrackerIds() == null
                                || levelFilter.getTrackerIds().contains(toItem.getTracker().getId()));

                        if (allowed) {
                            TraceabilityReferenceWrapperDto wrapper = new TraceabilityReferenceWrapperDto(toItem,
                                    currentRef.getFieldId());
                            // The wrapper takes the previous item's version as its revision.
                            // Nothing here checks maxElementsFromAPreviousItem or the level count,
                            // so a versioned item keeps every allowed reference.
                            wrapper.getReferenceDataDto().setRevision(currentPrevItem.getVersion());
                            // The reference attributes serve as the association artifact, and
                            // their id becomes the association id.
                            wrapper.getReferenceDataDto()
                                    .setAssociactionArtifact(currentRef.getAttributes());
                            wrapper.getReferenceDataDto().setAssocId(currentRef.getAttributes().getId());
                            wrapper.setFieldId(currentRef.getFieldId());
                            ret.getOutgoingReferences().add(wrapper);
                        }
                    }
                }
            }

            // Children come from the loaded version itself rather than from a separate query, and
            // are filtered like head children.
            if (levelFilter.isShowChildren() && versionOfItem.getChildren() != null) {
                for (TrackerItemDto child : versionOfItem.getChildren()) {
                    boolean include = isIncludeChild(levelFilter, child);
                    if (include) {
                        ret.getChildren().add(child);
                    }
                }

            }
        }
        return ret;
    }

    /**
     * Loads the items for the result's ids, in the same order, and stores them on the same object,
     * which is then returned.
     */
    public TraceabilityInitialLevelResultDto loadInitialTrackerItems(TraceabilityInitialLevelResultDto resultDto,
            UserDto userDto, Integer baselineId, List<Integer> fieldIdsToLoad) {
        List<TrackerItemDto> trackerItems = loadTrackerItems(userDto, resultDto.getItemIds(), baselineId,
                fieldIdsToLoad);
        resultDto.setTrackerItems(trackerItems);
        return resultDto;
    }

    /**
     * A null baseline id reads head items; any other value reads the items as of that baseline. In
     * both cases the order of ids is kept.
     */
    public List<TrackerItemDto> loadTrackerItems(UserDto userDto, List<Integer> ids, Integer baselineId,
            List<Integer> fieldIdsToLoad) {
        if (baselineId == null) {
            return traceabilityDao.loadTrackerItemsInOrder(userDto, ids, fieldIdsToLoad);
        }
        return traceabilityDao.loadTrackerItemsInOrderInBaseline(userDto, ids, baselineId, fieldIdsToLoad);
    }

    /**
     * Thin pass-through so callers outside this class can load an item revision through the same
     * DAO.
     */
    public TrackerItemDto loadTrackerItemVersion(UserDto user, TrackerItemDto head, Integer revision,
            List<Integer> fieldsToLoad) {
        return traceabilityDao.loadTrackerItemVersion(user, head, revision, fieldsToLoad);
    }

    /**
     * Per previous-item holder for one level. The four reference sets and the children set are
     * LinkedHashSets, so they keep insertion order and entries that are equal collapse into one.
     */
    public static class TraceabilityLevelResultDto implements BaseDto {

        /**
         * Id of the previous-level item whose links this holder collects.
         */
        private Integer previousLevelItemId;

        /**
         * Set only for versioned previous items; head holders leave it null.
         */
        private Integer revision;

        /**
         * Each of these four sets counts toward the per-item cap checked by isItemFinished.
         */
        private LinkedHashSet<TraceabilityReferenceWrapperDto> outgoingReferences = new LinkedHashSet<TraceabilityReferenceWrapperDto>();
        private LinkedHashSet<TraceabilityReferenceWrapperDto> outgoingAssociations = new LinkedHashSet<TraceabilityReferenceWrapperDto>();
        private LinkedHashSet<TraceabilityReferenceWrapperDto> incomingReferences = new LinkedHashSet<TraceabilityReferenceWrapperDto>();
        private LinkedHashSet<TraceabilityReferenceWrapperDto> incomingAssociations = new LinkedHashSet<TraceabilityReferenceWrapperDto>();

        /**
         * Filled only during the children step, and counted only by the size checks that include
         * children.
         */
        private LinkedHashSet<TrackerItemDto> children = new LinkedHashSet<TrackerItemDto>();

        public TraceabilityLevelResultDto() {}

        public TraceabilityLevelResultDto(Integer previousLevelItemId) {
            this.previousLevelItemId = previousLevelItemId;
        }

        public TraceabilityLevelResultDto(Integer previousLevelItemId, Integer revision) {
            this.previousLevelItemId = previousLevelItemId;
            this.revision = revision;
        }

        public Integer getPreviousLevelItemId() {
            return previousLevelItemId;
        }

        public void setPreviousLevelItemId(Integer previousLevelItemId) {
            this.previousLevelItemId = previousLevelItemId;
        }

        public LinkedHashSet<TraceabilityReferenceWrapperDto> getOutgoingReferences() {
            return outgoingReferences;
        }

        public void setOutgoingReferences(LinkedHashSet<TraceabilityReferenceWrapperDto> outgoingReferences) {
            this.outgoingReferences = outgoingReferences;
        }

        public LinkedHashSet<TraceabilityReferenceWrapperDto> getOutgoingAssociations() {
            return outgoingAssociations;
        }

        public void setOutgoingAssociations(LinkedHashSet<TraceabilityReferenceWrapperDto> outgoingAssociations) {
            this.outgoingAssociations = outgoingAssociations;
        }

        public LinkedHashSet<TraceabilityReferenceWrapperDto> getIncomingReferences() {
            return incomingReferences;
        }

        public void setIncomingReferences(LinkedHashSet<TraceabilityReferenceWrapperDto> incomingReferences) {
            this.incomingReferences = incomingReferences;
        }

        public LinkedHashSet<TraceabilityReferenceWrapperDto> getIncomingAssociations() {
            return incomingAssociations;
        }

        public void setIncomingAssociations(LinkedHashSet<TraceabilityReferenceWrapperDto> incomingAssociations) {
            this.incomingAssociations = incomingAssociations;
        }

        public Integer getRevision() {
            return revision;
        }

        public void setRevision(Integer revision) {
            this.revision = revision;
        }

        public LinkedHashSet<TrackerItemDto> getChildren() {
            return children;
        }

        public void setChildren(LinkedHashSet<TrackerItemDto> children) {
            this.children = children;
        }

    }

    /**
     * Input for the first level. A non-empty trackerItemIds list bypasses every tracker filter and
     * query.
     */
    public static class InitialLevelFilter {
        private List<InitialTrackerFilter> initialTrackerFilters;

        /**
         * Non-empty means these exact items are the first level, and count becomes their number.
         */
        private List<Integer> trackerItemIds;

        private List<Integer> excludeTrackerItemIds;

        /**
         * Switches findInitialLevelItems to the baseline DAO query and baseline item loads.
         */
        private Integer baselineId;

        private boolean includeFolderAndInformation;

        private List<Integer> fieldIdsToLoad;

        /**
         * Read only on the head query path, where they are passed to the DAO query; both default
         * to false.
         */
        boolean showBranchItems = false;

        boolean onlyBranchItems = false;

        public List<InitialTrackerFilter> getInitialTrackerFilters() {
            return initialTrackerFilters;
        }

        public void setInitialTrackerFilters(List<InitialTrackerFilter> initialTrackerFilters) {
            this.initialTrackerFilters = initialTrackerFilters;
        }

        public List<Integer> getTrackerItemIds() {
            return trackerItemIds;
        }

        public void setTrackerItemIds(List<Integer> trackerItemIds) {
            this.trackerItemIds = trackerItemIds;
        }

        public List<Integer> getExcludeTrackerItemIds() {
            return excludeTrackerItemIds;
        }

        public void setExcludeTrackerItemIds(List<Integer> excludeTrackerItemIds) {
            this.excludeTrackerItemIds = excludeTrackerItemIds;
        }

        public Integer getBaselineId() {
            return baselineId;
        }

        public void setBaselineId(Integer baselineId) {
            this.baselineId = baselineId;
        }

        public boolean isIncludeFolderAndInformation() {
            return includeFolderAndInformation;
        }

        public void setIncludeFolderAndInformation(boolean includeFolderAndInformation) {
            this.includeFolderAndInformation = includeFolderAndInformation;
        }

        public List<Integer> getFieldIdsToLoad() {
            return fieldIdsToLoad;
        }

        public void setFieldIdsToLoad(List<Integer> fieldIdsToLoad) {
            this.fieldIdsToLoad = fieldIdsToLoad;
        }

        public boolean isShowBranchItems() {
            return showBranchItems;
        }

        public void setShowBranchItems(boolean showBranchItems) {
            this.showBranchItems = showBranchItems;
        }

        public boolean isOnlyBranchItems() {
            return onlyBranchItems;
        }

        public void setOnlyBranchItems(boolean onlyBranchItems) {
            this.onlyBranchItems = onlyBranchItems;
        }

        /**
         * One tracker to query, optionally through a view. Without a view the whole tracker is
         * selected; with one, the view's query string is used.
         */
        public static class InitialTrackerFilter {
            private Integer trackerId;

            private Integer viewId;

            private TrackerViewDto view;

            private Criteria viewCriteria;

            private TrackerItemFieldComparator viewOrder;

            public InitialTrackerFilter(Integer trackerId) {
                this.trackerId = trackerId;
            }

            public InitialTrackerFilter(Integer trackerId, Integer viewId) {
                this.trackerId = trackerId;
                this.viewId = viewId;
            }

            public Integer getTrackerId() {
                return trackerId;
            }

            public void setTrackerId(Integer trackerId) {
                this.trackerId = trackerId;
            }

            public Integer getViewId() {
                return viewId;
            }

            public void setViewId(Integer viewId) {
                this.viewId = viewId;
            }

            public TrackerViewDto getView() {
                return view;
            }

            public void setView(TrackerViewDto view) {
                this.view = view;
            }

            public Criteria getViewCriteria() {
                return viewCriteria;
            }

            public void setViewCriteria(Criteria viewCriteria) {
                this.viewCriteria = viewCriteria;
            }

            public TrackerItemFieldComparator getViewOrder() {
                return viewOrder;
            }

            public void setViewOrder(TrackerItemFieldComparator viewOrder) {
                this.viewOrder = viewOrder;
            }
        }

    }

}
