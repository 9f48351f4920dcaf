/*
 * Keeps a lazily built Guava LoadingCache, shared by the whole process, that maps a (user, parent
 * item) pair to the parent's sub-items as returned by the DAO for that user, sorted by ID. The
 * first cached lookup builds the shared CacheLoader, autowired from the application context, then
 * the cache, then registers a tracker-item listener on the event multicaster; later lookups reuse
 * all three. Created and updated items invalidate every entry keyed by their parent. Removed and
 * deleted items are taken out of a copy of the cached list, and the copy replaces the entry. While
 * cacheEnabled is false, lookups go straight to the loader and no invalidation runs.
 */
package com.oblavel.codebeamer.manager.testmanagement.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.event.TrackerItemListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.utils.SafeStopWatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Cache for the child test runs of a tracker item, per user.
 * <p>
 * The cached entries are kept up-to-date by listening to tracker item events,<br/>
 * when any of the children is added / updated / removed.
 * 
 */
public class ChildTestRunsCache {

    private static Logger logger = Logger.getLogger(ChildTestRunsCache.class);

    /** cache for the sub-items of a parent item, per user */
    private static LoadingCache<Pair<UserDto, TrackerItemDto>, List<TrackerItemDto>> childTestRunsCache = null;

    /**
     * Sort children test cases by their ID.<br/>
     * Comparator need to be threadsafe (no state in it), do not add fields!!!
     */
    private static Comparator<TrackerItemDto> SORT_CHILD_TESTCASES = new Comparator<TrackerItemDto>() {
        @Override
        public int compare(TrackerItemDto item1, TrackerItemDto item2) {
            return IdentifiableDto.compare(item1, item2);
        }
    };

    /**
     * Does nothing before the first cached lookup has built the cache; afterwards it drops every
     * entry for every user, so each next read reloads through the DAO.
     */
    public static void invalidateAll() {
        if (childTestRunsCache != null) {
            childTestRunsCache.invalidateAll();
        }
    }

    /**
     * Runs the single-item check on each element; a null collection is ignored, and null elements
     * return early in the single-item overload.
     */
    public static void clearCacheIfNecessary(Collection<? extends TrackerItemDto> itemsChanged, boolean addUpdate) {
        if (itemsChanged != null) {
            for (TrackerItemDto it : itemsChanged) {
                clearCacheIfNecessary(it, addUpdate);
            }
        }
    }

    /**
     * Scans every key rather than looking one up, because the key also holds the user and one
     * parent can be cached once per user. An item with no ID, no parent, or a parent with no ID
     * returns before the scan, since no entry can be keyed by it.
     */
    public static void clearCacheIfNecessary(TrackerItemDto itemChanged, boolean addUpdate) {
        if ((childTestRunsCache == null) || (!cacheEnabled)) {
            return;
        }
        if ((itemChanged == null) || (itemChanged.getId() == null)) {
            return;
        }
        boolean INVALIDATE = false;
        TrackerItemDto parent = itemChanged.getParentItem();
        if ((parent == null) || (parent.getId() == null)) {
            return;
        }
        {
            // Writes through this view change the cache directly without calling the loader.
            ConcurrentMap<Pair<UserDto, TrackerItemDto>, List<TrackerItemDto>> asMap = childTestRunsCache
                    .asMap();
            List<Pair<UserDto, TrackerItemDto>> toInvalidate = new ArrayList<Pair<UserDto, TrackerItemDto>>();
            for (Pair<UserDto, TrackerItemDto> key : asMap.keySet()) {
                // A key matches when its item equals the changed item's parent: with entries (u1,
                // P) and (u2, P) and a change to child C of P, both entries are handled.
                if ((key.getRight() != null) && key.getRight().equals(parent)) {
                    logger.info("Invalidating cache elem as parent changed:" + parent + ", key:" + key);
                    List<TrackerItemDto> values = asMap.get(key);
                    // An entry that vanished between keySet() and get() is collected here and
                    // invalidated after the loop, which is harmless for a missing key.
                    if (values == null) {
                        toInvalidate.add(key);
                        continue;
                    }
                    // A created or updated item cannot be checked against the key's user here,
                    // so that entry is reloaded for the user instead of being patched.
                    if (addUpdate) {
                        toInvalidate.add(key);
                        continue;
                    }
                    // getChildTestRuns hands out the cached list itself, so the list is copied
                    // rather than edited where callers may hold it; remove drops the first element
                    // equal to the item and leaves the list unchanged if there is none.
                    values = new ArrayList<TrackerItemDto>(values);
                    values.remove(itemChanged);
                    // The copy replaces the entry in place instead of invalidating it, so the next
                    // read avoids a reload.
                    asMap.put(key, values);
                }
            }
            // All collected keys are invalidated in one call after the scan; an empty list is a
            // no-op.
            childTestRunsCache.invalidateAll(toInvalidate);
        }
    }

    /**
     * Gates both the cache lookup in getChildTestRuns and all invalidation in
     * clearCacheIfNecessary.
     */
    private static boolean cacheEnabled = true;
    public static final boolean OPTIMIZE_TESTCASE_CHILDREN_LOADING_USING_CHILDREN = true;

    /**
     * A parent with null or empty children gets a fresh empty list without touching the cache or
     * the DAO. Otherwise the result for (user, parent) comes from the cache, or straight from the
     * loader while caching is off. Callers with the same key share one list instance.
     */
    public static List<TrackerItemDto> getChildTestRuns(UserDto user, TrackerItemDto parent, ApplicationContext ctx)
            throws Exception {
        if (CollectionUtils.isEmpty(parent.getChildren())) {
            return new ArrayList<TrackerItemDto>(0); // no children to search
        }
        Pair<UserDto, TrackerItemDto> key = Pair.<UserDto, TrackerItemDto> of(user, parent);
        if (cacheEnabled) {
            return getChildTestRunsCache(ctx).get(key);
        } else {
            return getCacheLoader(ctx).load(key);
        }
    }

    /**
     * Synchronized so that concurrent first callers build only one cache and register only one
     * listener. Entries expire ten minutes after their last access, and soft values let the
     * garbage collector drop lists under memory pressure.
     */
    private static synchronized LoadingCache<Pair<UserDto, TrackerItemDto>, List<TrackerItemDto>> getChildTestRunsCache(
            ApplicationContext ctx) {
        if (childTestRunsCache != null) {
            return childTestRunsCache;
        }
        CacheLoader<Pair<UserDto, TrackerItemDto>, List<TrackerItemDto>> _cacheLoader = getCacheLoader(ctx);
        childTestRunsCache = CacheBuilder.newBuilder().expireAfterAccess(10L, TimeUnit.MINUTES)
                .softValues().recordStats()
                .build(_cacheLoader);
        // Reached only when the cache was null, so the listener is added once per built cache.
        setupExpireCacheOnUpdates(ctx);
        return childTestRunsCache;
    }

    /**
     * Create and update events pass addUpdate as true, which invalidates the parent's entries;
     * remove and delete events pass false, which patches them. Escalation and attachment events
     * are ignored.
     */
    private static void setupExpireCacheOnUpdates(ApplicationContext ctx) {
        EventMulticaster eventMulticaster = ctx.getBean(EventMulticaster.class);
        eventMulticaster.addListener(new TrackerItemListener() {

            public void clearCacheIfNecessary(TrackerItemDto itemChanged, boolean add) {
                ChildTestRunsCache.clearCacheIfNecessary(itemChanged, add);
            }

            @Override
            public void trackerItemCreated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event)
                    throws VetoException {
                clearCacheIfNecessary(event.getSource(), true);
            }

            @Override
            public void trackerItemUpdated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event)
                    throws VetoException {
                clearCacheIfNecessary(event.getSource(), true);
            }

            @Override
            public void trackerItemRemoved(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event)
                    throws VetoException {
                clearCacheIfNecessary(event.getSource(), false);
            }

            @Override
            public void trackerItemDeleted(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event)
                    throws VetoException {
                clearCacheIfNecessary(event.getSource(), false);
            }

            @Override
            public void trackerItemEscalated(
                    BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData> event)
                    throws VetoException {
                ;
            }

            @Override
            public void attachmentAdded(
                    BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event)
                    throws VetoException {
                ;
            }

            @Override
            public void attachmentUpdated(
                    BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event)
                    throws VetoException {
                ;
            }

            @Override
            public void attachmentRemoved(BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData> event)
                    throws VetoException {
                ;
            }

        });

    }

    /**
     * One loader serves both the cache and the direct, uncached lookups.
     */
    private static CacheLoader<Pair<UserDto, TrackerItemDto>, List<TrackerItemDto>> cacheLoader = null;

    /**
     * Synchronized and lazy: the context from the first call wires the loader, and later contexts
     * are ignored.
     */
    private static synchronized CacheLoader<Pair<UserDto, TrackerItemDto>, List<TrackerItemDto>> getCacheLoader(
            ApplicationContext ctx) {
        if (cacheLoader != null) {
            return cacheLoader;
        }
        cacheLoader = new CacheLoader<Pair<UserDto, TrackerItemDto>, List<TrackerItemDto>>() {

            @Autowired
            private TrackerItemDao trackerItemDao;

            private List<TrackerItemDto> loadChildTestRuns(UserDto _user, TrackerItemDto item) {
                SafeStopWatch sw = new SafeStopWatch(); sw.start();
                // The DAO is given the key's user, so each user's entry holds the sub-items as
                // found for that user.
                List<TrackerItemDto> _children = trackerItemDao.findSubItems(_user, item);
                // sort children test cases by their id
                Collections.sort(_children, SORT_CHILD_TESTCASES);
                sw.stop();
                // Logs the load time at info level on every cache miss or uncached lookup.
                logger.info("loadChildTestRuns() took " + sw.getLastTaskTimeMillis() + "ms");
                return _children;
            }

            @Override
            public List<TrackerItemDto> load(Pair<UserDto, TrackerItemDto> key) throws Exception {
                return loadChildTestRuns(key.getLeft(), key.getRight());
            }
        };
        ControllerUtils.autoWire(cacheLoader, ctx);
        return cacheLoader;
    }
}
