/*
 * Builds the references of exported tracker items in two directions. Incoming references are the
 * items that refer to a given item. Outgoing references are the entities the item's own dynamic
 * choice fields point to. User, revision and baseline are fixed when the builder is made and used
 * for every lookup. In non-baseline mode, incoming lookups share the per-user EntityCache. When
 * the export has put a DocxTrackerItemHolder there, referrers are fetched in batches of a page of
 * items and kept for the following calls.
 */
package com.oblavel.codebeamer.controller.importexport;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class IssueReferencesBuilder {

    /**
     * Largest number of items whose referrers are fetched in one batch query, taken from the
     * cached export holder.
     */
    public static final int REFERRING_ISSUES_CACHE_SIZE = 400;

    /**
     * Set by ControllerUtils.autoWire in the last constructor; null until that has run.
     */
    @Autowired
    private TrackerItemDao trackerItemDao;

    private UserDto user;

    private Integer revision;

    private Baseline baseline;

    /**
     * Takes user, revision, baseline and request from the export command.
     */
    public IssueReferencesBuilder(final RoundtripExportCommand requirementsToExport) {
        this(requirementsToExport.getUser(), requirementsToExport.getRevision(), requirementsToExport.getBaseline(), requirementsToExport.getRequest());
    }

    public IssueReferencesBuilder(UserDto user, Integer revision, Baseline baseline, HttpServletRequest request) {
        this(user, revision, baseline, ControllerUtils.getSpringDispatcherServletContext(request));
    }

    /**
     * The other constructors end up here; autowiring happens first, so trackerItemDao is ready
     * before any lookup.
     */
    public IssueReferencesBuilder(UserDto user, Integer revision, Baseline baseline, ApplicationContext ctx) {
        ControllerUtils.autoWire(this, ctx);
        this.user = user;
        this.revision = revision;
        this.baseline = baseline;
    }

    /**
     * Any entity that is not a TrackerItemDto has no incoming references and gets an empty list.
     */
    public List<? extends VersionReferenceDto<?>> getIncomingReferences(final Object entity) {
        return (entity instanceof TrackerItemDto) ? getIncomingReferences((TrackerItemDto) entity) : Collections.emptyList();
    }

    // returns a list of referring entities
    public List<TrackerItemRevisionDto> getIncomingReferences(final TrackerItemDto issue) {
        List<TrackerItemRevisionDto> items = new ArrayList<>();
        if (issue == null) {
            return items;
        }
        Collection<?> types = null;
        TrackerItemFlagsOption option = null;

        // types, option, refFieldsInTrackers and timeFilter have fixed values and are passed to
        // the DAO calls as they are.
        Map<Integer, List<Integer>> refFieldsInTrackers = null;
        int timeFilter = 0;
        // A baseline is set, so the referrers are read as of that revision and baseline. The
        // EntityCache page is not used here.
        if (baseline != null) { // in baseline mode
            TrackerItemRevisionDto rev = new TrackerItemRevisionDto(issue.getId(), revision, baseline);
            items = trackerItemDao.getReferringIssues(user, rev, refFieldsInTrackers, types, option, timeFilter);
        } else {
            List<TrackerItemDto> referencingIssues = null;
            EntityCache entityCache = EntityCache.getInstance(user);
            // The page cache is only used when the export has stored a DocxTrackerItemHolder under
            // "docxExportEntities"; otherwise each call runs its own query.
            if (entityCache.hasResource("docxExportEntities") &&  entityCache.getResource("docxExportEntities") instanceof DocxTrackerItemHolder) {
                Map<Integer, List<TrackerItemDto>> referringData = (Map<Integer, List<TrackerItemDto>>)entityCache.getResource("docxExportReferringItemsPage");
                // A missing map, or no entry for this issue, means the issue is outside the page
                // loaded so far, so the next page is loaded.
                if(referringData==null || referringData.get(issue.getId())==null){
                    // load and cache the referring issues for the next page of the cached entities
                    DocxTrackerItemHolder cachedEntitiesHolder = ((DocxTrackerItemHolder)entityCache.getResource("docxExportEntities"));
                    // The page is chosen relative to the issue and holds at most 400 items.
                    List<TrackerItemDto> subListToFindReferredItems = cachedEntitiesHolder.getNextPage(issue, REFERRING_ISSUES_CACHE_SIZE);
                    if(subListToFindReferredItems == null || subListToFindReferredItems.isEmpty()){
                        // no cached page found, query the referring issues of this issue only
                        referencingIssues = trackerItemDao.getReferringIssues(user, issue.getId(), refFieldsInTrackers, types, null, null, timeFilter);
                    } else {
                        // One batch query returns the referrers, keyed by item id, for the whole
                        // page.
                        Map<Integer, List<TrackerItemDto>> result = trackerItemDao.getReferringIssues(user, subListToFindReferredItems, refFieldsInTrackers, types, null, null, timeFilter);
                        referringData = new HashMap<>();
                        for (TrackerItemDto subListToFindReferredItem : subListToFindReferredItems) {
                            // Items with no referrers get an empty list, not a missing key. So a
                            // later call for them hits the cache instead of starting another page
                            // load.
                            referringData.put(subListToFindReferredItem.getId(), result.containsKey(subListToFindReferredItem.getId()) ? result.get(subListToFindReferredItem.getId()) : Collections.<TrackerItemDto>emptyList());
                        }
                        // This replaces the page stored before, so only the current page's
                        // referrers are held in the cache.
                        entityCache.addResource("docxExportReferringItemsPage", referringData);
                        referencingIssues = referringData.get(issue.getId());
                    }
                } else {
                    referencingIssues = referringData!=null ? referringData.get(issue.getId()) : null;
                }
            } else {
                referencingIssues = trackerItemDao.getReferringIssues(user, issue.getId(), refFieldsInTrackers, types, null, null, timeFilter);
            }
            if (referencingIssues!=null) {
                for (TrackerItemDto refIssue:referencingIssues) {
                    // Non-baseline referrers are wrapped with null revision and null baseline.
                    items.add(new TrackerItemRevisionDto(refIssue, null, null));
                }
            }
        }
        return items;
    }

    public Map<String, List<VersionReferenceDto>> getOutgoingReferences(final Object entity) {
        if (entity instanceof TrackerItemDto) {
            return getOutgoingReferences((TrackerItemDto) entity);
        }
        return Collections.emptyMap();
    }

    /**
     * Walks the item's layout fields in order and keeps only dynamic choice fields. It collects
     * every ReferableDto value, from a single value or from a collection, as a
     * VersionReferenceDto.
     */
    private Map<String, List<VersionReferenceDto>> getOutgoingReferences(final TrackerItemDto issue) {
        TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
        ReadOnlyLayoutDto layout = fieldHandler.getItemLayout(issue);

        // A LinkedHashMap keeps the field labels in layout order.
        LinkedHashMap<String, List<VersionReferenceDto>> refs = new LinkedHashMap<>();
        for (TrackerLayoutLabelDto field:layout.getFields()) {
            if (field.isDynamicChoice()) {
                Object v = field.getValue(issue);
                List<VersionReferenceDto> referencedEntities = new ArrayList<>();
                if (v instanceof Collection) {
                    Collection coll = (Collection) v;
                    for (Object entity:coll) {
                        if (entity instanceof ReferableDto) {
                            referencedEntities.add(VersionReferenceDto.of((ReferableDto)entity));
                        }
                    }
                } else if (v instanceof ReferableDto) {
                    referencedEntities.add(VersionReferenceDto.of((ReferableDto)v));
                }
                // A field with no referable values adds no key, so an item without references
                // gives an empty map.
                if (!referencedEntities.isEmpty()) {
                    refs.put(field.getLabel(), referencedEntities);
                }
            }
        }
        return refs;
    }

}
