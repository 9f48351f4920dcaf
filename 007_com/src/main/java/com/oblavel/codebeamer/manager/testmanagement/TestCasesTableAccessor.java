package com.oblavel.codebeamer.manager.testmanagement;

import com.google.common.base.Predicate;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.event.TrackerItemListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.trackeritems.IssueFields;
import com.oblavel.codebeamer.manager.trackeritems.TableFields;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * This class represents the TestCase table + column of a tracker item.
 *
 */
public class TestCasesTableAccessor extends AbstractTestContainer  {
    private static final Logger logger = Logger.getLogger(TestCasesTableAccessor.class);

    /**
     * The tracker item, we are working on.
     */
    protected TrackerItemDto issue;

    /**
     * The {@link TableFields} helper class.
     */
    protected transient TableFields tableFields;

    /**
     * The found table, contains the test cases.
     */
    protected transient  TableFields.Table testCaseTable;

    /**
     * The found column, contains the test cases.
     */
    protected transient  TableFields.Table.Column testCaseColumn;


    /**
     * Wires this instance's dependencies from the context after the fields are set, so injected
     * members are ready before any table lookup runs.
     */
    public TestCasesTableAccessor(TrackerItemDto issue, UserDto user, ApplicationContext ctx) {
        super(user, ctx);
        this.issue = issue;
        ControllerUtils.autoWire(this, ctx);
    }

    public TrackerItemDto getIssue() {
        return issue;
    }

    protected Predicate<TrackerLayoutLabelDto> getTablePredicate() {
        return TestSet.TEST_CASE_TABLE_FINDER;
    }

    protected Predicate<TrackerLayoutLabelDto> getTestCasesColumnPredicate() {
        return IssueFields.filterFieldByName("Test Case");
    }

    /**
     * Resolves the table and column once per instance, keyed on testCaseColumn being null; later
     * calls reuse them, so a layout change after the first call is not seen by this instance.
     */
    private void findTestCasesTableAndColumn() {
        if (testCaseColumn == null) {
            tableFields = new TableFields(user, issue, ctx);
            testCaseTable = tableFields.getTable(getTablePredicate());
            testCaseColumn = testCaseTable.getTableColumn(getTestCasesColumnPredicate());
        }
    }


    /**
     * Shared by all instances and created on first use. The null check and assignment are not
     * synchronized, so two threads arriving together can each build a cache and register a
     * listener.
     */
    private static Cache<String, List<TrackerItemDto>> _testCasesCache = null;

    /**
     * Lazily creates the shared cache of loaded TestCases, and registers a listener that clears it
     * whenever a TestCase or TestSet changes.
     */
    private static Cache<String, List<TrackerItemDto>> getTestCasesCache(final ApplicationContext ctx) {
        // The listener is registered only when the cache is created, so it is added once per cache
        // instance and clears the whole cache rather than single keys.
        if (_testCasesCache == null) {
            _testCasesCache = CacheBuilder.newBuilder()
                .expireAfterWrite(30, TimeUnit.MINUTES) //entries expire 30 minutes after being written
                .softValues() //cached values may be garbage collected when memory runs low
                .recordStats()
                .build();

            //register a listener to the codebeamer's internal event multicaster
            // on every change of a TestCase or TestSet, clear the cache!!!
            EventMulticaster eventMulticaster = ctx.getBean(EventMulticaster.class);
            eventMulticaster.addListener(new TrackerItemListener() {
                private void clearCacheIfNecessary(TrackerItemDto source) {
                    // Events for unsaved items carry no id and are ignored, since they cannot
                    // appear in any cache key.
                    if (source == null || source.getId() == null)
                        return;//not an existing tracker item

                    // Any change to any TestCase or TestSet drops every entry, because a cached
                    // list may contain that item under any user or container key.
                    if (source.isA(TrackerTypeDto.TESTCASE, TrackerTypeDto.TESTSET)) {
                        logger.info("Clearing cache because TestCase/TestSet has been changed:" +source);
                        _testCasesCache.invalidateAll();
                    }
                }

                @Override
                public void trackerItemUpdated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
                    clearCacheIfNecessary(event.getSource());
                }

                @Override
                public void trackerItemRemoved(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
                    clearCacheIfNecessary(event.getSource());
                }

                // Escalation and attachment events do not change the referenced test cases, so
                // they leave the cache as it is.
                @Override
                public void trackerItemEscalated(BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData> event) throws VetoException {
                }

                @Override
                public void trackerItemDeleted(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
                    clearCacheIfNecessary(event.getSource());
                }

                @Override
                public void trackerItemCreated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
                    clearCacheIfNecessary(event.getSource());
                }

                @Override
                public void attachmentUpdated(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event)
                        throws VetoException {
                }

                @Override
                public void attachmentRemoved(BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData> event)
                        throws VetoException {
                }

                @Override
                public void attachmentAdded(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event)
                        throws VetoException {
                }
            });
        }

        return _testCasesCache;
    }

    /**
     * Set to false to disable the cache, e.g. for debugging.
     */
    protected static boolean cacheEnabled = true;

    private boolean cacheKeyContainsVersion = true;

    public boolean isCacheKeyContainsVersion() {
        return cacheKeyContainsVersion;
    }

    /**
     * Returns this so the setting can be chained right after construction.
     */
    public TestCasesTableAccessor setCacheKeyContainsVersion(boolean cacheKeyContainsVersion) {
        this.cacheKeyContainsVersion = cacheKeyContainsVersion;
        return this;
    }

    /**
     * @return the cache keys of the current tracker item, both without and with removing missing references.
     */
    private List<String> getCacheKeys() {
        // Both variants are listed so an edit can invalidate the plain entry and the one stored by
        // removeMissingTestCaseRefs together.
        return Arrays.asList(getCacheKey(false), getCacheKey(true));
    }


    /**
     * Returns null when caching is off or there is no user or saved item, and callers then load
     * directly. Example key: user 7, item 42, version 3, 5 rows gives
     * "7-42-removeMissingRefs:false-3-5".
     */
    private String getCacheKey(boolean removeMissingRefs) {
        if (!cacheEnabled)
            return null;

        if (user == null || issue == null || issue.getId() == null)
            return null;

        // The user id is part of the key because loaded lists are filtered by that user's access,
        // so two users must not share an entry.
        String key = user.getId() + "-" + issue.getId();

        key += "-removeMissingRefs:" + removeMissingRefs;

        //version can be used only, if nobody modifies the tracker item outside of codebeamer
        //(e.g. DB refresh, SQL statement, - any other tools).
        if (cacheKeyContainsVersion)
            key += "-" + issue.getVersion();

        // Reading the row count forces the table lookup, so building a key has the side effect of
        // initializing tableFields.
        findTestCasesTableAndColumn();
        int numRows = testCaseTable.getNumRows();
        key += "-" + numRows; //cache key contains the number of rows, so our cache invalidates items even when version does not, but number of testcases changes
        return key;
    }

    @Override
    public String toString() {
        return "TestCasesTableAccessor[" + issue + "]";
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<TrackerItemDto> getTestCasesOrSets() {
        return getTestCasesOrSets(false);
    }

    /**
     * Get the currently linked TestCases to this tracker item, limited by the {@link TestCasesTableAccessor#user}.
     *
     * @param removeMissingRefs
     *   when <code>true</code> then the loaded list is also stored in the cache under the key
     *   used when missing references are not removed.
     *
     * @return a new list of the test cases, in the order of the table rows.
     */
    private List<TrackerItemDto> getTestCasesOrSets(boolean removeMissingRefs) {
        // The key is built here, before the loader runs, so a miss and the stored entry use the
        // same key.
        String cacheKey = getCacheKey(removeMissingRefs);
        if (logger.isDebugEnabled())
            logger.debug("Loading TestCasesTable for cacheKey:" + cacheKey);
        
        if (cacheKey == null) {
            return loadTestCasesOrSets(removeMissingRefs);
        }

        try {
            // The loader runs only on a miss; Guava wraps any exception it throws in
            // ExecutionException.
            List<TrackerItemDto> testCasesOrSets = getTestCasesCache(ctx).get(cacheKey, new Callable<List<TrackerItemDto>>() {
                @Override
                public List<TrackerItemDto> call() throws Exception {
                    logger.info("Loading TestCases of " + issue+", (cache miss: "+cacheKey+", cache-stats:"+getTestCasesCache(ctx).stats()+")");
                    return loadTestCasesOrSets(removeMissingRefs);
                }
            });

            //when remove refs is true, then the cleaned list replaces
            // the cached list without removal as well
            if (removeMissingRefs) {
                // Stores a copy under the removeMissingRefs:false key too, so later plain reads
                // get the list without missing references. A copy is used so the two entries share
                // no list.
                TestCasesTableAccessor.getTestCasesCache(ctx).put(getCacheKey(false), new ArrayList<TrackerItemDto>(testCasesOrSets));
            }

            // Returns a fresh list each time so callers can change it without touching the cached
            // entry.
            return new ArrayList<>(testCasesOrSets);
        } catch (ExecutionException ex) { //this should not happened
            throw new CodebeamerRuntimeException(ex);
        }
    }

    /**
     * @return the loaded list of resolved {@link TrackerItemDto}-s based on {@link #getTestCaseReferences()}
     *         limited by {@link #user}.
     */
    private List<TrackerItemDto> loadTestCasesOrSets(boolean removeMissingRefs) {
        logger.info("Loading TestCases of " + issue);

        List<ReferenceDto<TrackerItemDto>> testCasesReferences = getTestCaseReferences();
        // References the user cannot see, or that no longer resolve, are left with a null DTO and
        // dropped below. The same loading is done for both flag values; the flag only decides
        // where the result is cached.
        EntityResolver.getInstance().resolve(user, testCasesReferences);//limited by user

        List<TrackerItemDto> testCases = new ArrayList<TrackerItemDto>();
        for (ReferenceDto<TrackerItemDto> testCasesReference : testCasesReferences) {
            if (testCasesReference.getDto() != null) {
                testCases.add(testCasesReference.getDto());
            }
        }

        return testCases;
    }

    /**
     * Get the list of test case references currently stored for the current tracker item.
     * Not limited by the user.
     *
     * @return the list of references currently stored for the current tracker item.
     */
    public List<ReferenceDto<TrackerItemDto>> getTestCaseReferences() {
        findTestCasesTableAndColumn();

        List<ReferenceDto<TrackerItemDto>> testCasesReferences = new ArrayList<ReferenceDto<TrackerItemDto>>();

        int tableIndex = testCaseTable.getTableIndex();
        int columnIndex = testCaseColumn.getColumnIndex();
        int numRows = testCaseTable.getNumRows();
        for (int i = 0; i < numRows; i++) {
            // A cell may hold several references, and all of them are collected in row order.
            List<TrackerItemReferenceWrapperDto> value = issue.getTableReferenceCell(tableIndex, i, columnIndex);

            if (value == null)//this column field is empty
                continue;

            for (TrackerItemReferenceWrapperDto referenceWrapperDto : value) {

                Integer rev = referenceWrapperDto.getReferenceDataDto().getRevision();
                Integer id = referenceWrapperDto.getOriginalTrackerItem().getId();
                ReferenceDto<TrackerItemDto> ref;
                // A reference with a revision stays pinned to that version of the test case;
                // without one it resolves to the current version.
                if (rev == null) {
                    ref = new ReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE, id);
                } else {
                    ref = new VersionReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE, id, rev);
                }
                testCasesReferences.add(ref);

            }
        }

        return testCasesReferences;
    }

    public int getNumRows() {
        findTestCasesTableAndColumn();

        return testCaseTable.getNumRows();
    }

    /**
     * Set the passed list of test cases to the configured {@link #testCaseColumn}.
     *
     * WARNING: This method does not check anything about the referenced testcases. It simply saves them,
     * so the same test case may be put multiple times in one test set.
     */
    public void setTestCases(List<TrackerItemDto> testCases) {
        // Must run before the cache keys are built and the table is cleared, since both depend on
        // the resolved table.
        findTestCasesTableAndColumn();

        //we should clear the cache, when we modify the list of testcases, otherwise,
        // pages will show outdated cached value implicitly
        for (String cacheKey : getCacheKeys()) {
            if (cacheKey != null) {
                logger.info("Invalidate TestCasesTable's cache for key:" + cacheKey);

                // Keys are built from the in-memory item's current version and row count, so an
                // entry made under a different version or row count is not invalidated here.
                TestCasesTableAccessor.getTestCasesCache(ctx).invalidate(cacheKey);
            }
        }

        // All rows are cleared first, so a null list leaves the table empty.
        testCaseTable.removeAllValues();
        if (testCases == null)
            return;

        int rowIndex = -1;
        EntityCache entityCache = EntityCache.getInstance(user);
        // The stored copy of the item is read so that rows holding references this user cannot see
        // are kept and skipped, not overwritten.
        TrackerItemDto prev = TrackerItemDaoImpl.getInstance().findById(getIssue().getId());
        for (TrackerItemDto testCase : testCases) {
            rowIndex = findNextEmptyRow(rowIndex, entityCache, prev);
            TrackerItemReferenceWrapperDto ref = new TrackerItemReferenceWrapperDto(testCase);
            ref.setupAsFieldMandates(testCaseColumn.getColumnField());
            //when it is not defined locally, then keep the default of the reference
            if (testCasesVersioned != null) {
                if (Boolean.TRUE.equals(testCasesVersioned)) {
                    ref.keepRevision();
                } else {
                    ref.clearRevision();
                }
            }
            // Each test case goes into its own row as a single reference; duplicates are not
            // filtered.
            testCaseColumn.setReferenceValues(rowIndex, Collections.singleton(ref));
        }

    }

    /**
     * Because tracker items might be removed, and user might not have access to some contained entity
     * let's find the next row that is empty, or refers to a deleted or accessible test case.
     * Rows whose references are all inaccessible to the user are skipped.
     * @param rowIndex the previously used row index
     * @param entityCache the user's entity cache, used to check access
     * @param prev the stored state of the tracker item
     * @return the index of the next usable row
     */
    private int findNextEmptyRow(int rowIndex, EntityCache entityCache, TrackerItemDto prev) {
        // Starts at the row after the last one used, so the first call with -1 checks row 0.
        rowIndex++;

        if (prev != null) {
            // Walks forward until it finds a row that is empty in the stored item, holds a deleted
            // reference, or holds a reference the user can see.
            while (true) {
                List<TrackerItemReferenceWrapperDto> oldReferences =
                    prev.getTableReferenceCell(testCaseTable.getTableIndex(), rowIndex, testCaseColumn.getColumnField().getTableColumnIndex());
                if (oldReferences == null || oldReferences.size() <= 0)
                    break;

                for (TrackerItemReferenceWrapperDto oldReference : oldReferences) {
                    TrackerItemDto orig = oldReference.getOriginalTrackerItem();
                    //deleted entity, we can override with new values
                    if (orig !=null && orig.isDeleted())
                        return rowIndex;

                    //entity is not accessible to the user, check the next reference
                    TrackerItemDto hasAccess = entityCache.get(orig);
                    // An inaccessible reference does not decide the row; when every reference in a
                    // row is inaccessible the loop moves to the next row, so such rows keep their
                    // stored values.
                    if (hasAccess == null)
                        continue;

                    //entity is accessible, this row can be used
                    return rowIndex;
                }

                //try next row
                rowIndex++;
            }
        }

        return rowIndex;
    }

    /**
     * Will the new tracker item reference use versioned?
     * Default value is <code>null</code>, which keeps the default of the reference.
     */
    private Boolean testCasesVersioned = null;

    public Boolean isTestCasesVersioned() {
        return testCasesVersioned;
    }

    public TestCasesTableAccessor setTestCasesVersioned(Boolean testCasesVersioned) {
        this.testCasesVersioned = testCasesVersioned;
        return this;
    }

    /**
     * Reloads the test cases without the missing references, and caches the result
     * also under the key used when missing references are not removed.
     */
    public void removeMissingTestCaseRefs() {
        // The result is not needed; the call is made for the cache update it performs.
        getTestCasesOrSets(true);
    }

}
