/*
 * Builds and runs a tracker report from its saved configuration, turning selected, filter,
 * order-by, summary and history columns into a field layout, a Criteria query and the cached
 * results. resolveColumnNames must run first because getItems and fetchAndSortItems read the
 * uiLayout it builds. getItems then turns filter columns into criteria and hands them to
 * fetchAndSortItems, which sorts in SQL or in memory, paged or not. getItemSummary and
 * getItemHistory are built on top of getItems. All results are cached in instance fields until
 * clear() or setPage() drops them.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemHistoryDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsByLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.persistence.util.TrackerItemReferencesCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.struts.DateRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;

/**
 * Query of a tracker report. It processes a report configuration
 * and builds the query/filter that we can apply to a list of tracker items
 *
 */
public class TrackerReportQuery extends ReportQuery {

    private static final Logger log = Logger.getLogger(TrackerReportQuery.class);

    /**
     * Sorts summary charts by total count in descending order, so the most frequent value comes
     * first; equal counts keep their order because Collections.sort is stable.
     */
    private static final Comparator<ChartTrackerItemsByLabelDto> fieldSummaryComparator = new Comparator<ChartTrackerItemsByLabelDto>() {
        public int compare(ChartTrackerItemsByLabelDto o1, ChartTrackerItemsByLabelDto o2) {
            return Integer.compare(o2.getTotalCount(), o1.getTotalCount());
        }
    };

    /**
     * Reports whose version is below this are treated as holding old role ids, which
     * addReferenceCriterion remaps.
     */
    protected static final ReleaseId CB_6_2 = new ReleaseId("6.2");
    /**
     * Shared singleton DAOs and managers; every query instance uses the same objects.
     */
    protected static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();
    protected static final TrackerManager trackerManager = TrackerManager.getInstance();
    protected static final TrackerItemDao trackerItemDao = TrackerItemDaoImpl.getInstance();
    protected static final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();
    protected static final TrackerItemHistoryDao trackerItemHistoryDao = TrackerItemHistoryDaoImpl.getInstance();
    /**
     * Passed to the DAOs, the field handler and the EntityCache, so it should be set before any
     * data is fetched.
     */
    private UserDto user = null;
    private ReleaseId version = null;
    private TrackerDto tracker = null;
    private TrackerLayoutDto basicLayout = null;
    private TrackerLayoutDto uiLayout = null;
    /**
     * Lazily filled result caches. They stay null until first requested, and clear() resets all
     * four of them together.
     */
    protected List<TrackerItemDto> trackerItems = null;
    /**
     * Paging request on the way in; after fetchAndSortItems it holds the fetched page, with the
     * sort criterion and direction copied back from the request.
     */
    protected PaginatedDtoList<TrackerItemDto> page = null;
    protected Map<Integer, List<TrackerItemRevisionDto>> itemHistory = null;
    protected Map<TrackerLayoutLabelDto, List<ChartTrackerItemsByLabelDto>> itemSummary = null;

    /**
     * Set the user for this query
     *
     * @param usr
     *            The user
     */
    public void setUser(UserDto usr) {
        this.user = usr;
    }

    /**
     * @return The user of this query
     */
    public UserDto getUser() {
        return this.user;
    }

    /**
     * Set the paging of this query. Previously fetched data is cleared.
     * @param page The paging object of this query
     */
    public void setPage(PaginatedDtoList<TrackerItemDto> page) {
        // Clearing first makes sure the old item list, history and summary are not returned for
        // the new paging.
        clear();
        this.page = page;
    }

    /**
     * @return The paging objects of this query
     */
    public PaginatedDtoList<TrackerItemDto> getPage() {
        // Forces the fetch, because fetchAndSortItems replaces this.page with the page it actually
        // loaded.
        this.getItems();
        return this.page;
    }


    /**
     * Clear the fetched items, history and summary, and remove the cached tracker items
     */
    public void clear() {
        page = null;
        trackerItems = null;
        itemHistory = null;
        itemSummary = null;

        // Also drops the user's cached tracker item entities, so that the next fetch reads fresh
        // items instead of cached ones.
        EntityCache.getInstance(user).removeAll(EntityCache.TRACKER_ITEM_TYPE);
    }

    /**
     * The version of the report
     */
    public ReleaseId getVersion() {
        // Parsed once from the report's version string and reused for later comparisons, such as
        // the check against CB_6_2.
        if (version == null) {
            version = new ReleaseId(getReport().getVersion());
        }
        return version;
    }

    /**
     * Get the tracker associated to the report
     *
     * @return
     */
    public TrackerDto getTracker() {
        if (tracker != null) {
            return tracker;
        }

        Integer trackerId = null;
        // Only the first configured tracker id is used. A non-numeric id makes Integer.valueOf
        // throw, and with no ids the result stays null and is not cached, so the next call looks
        // again.
        List<String> trackerIds = this.getTrackerIds();
        if (trackerIds != null && trackerIds.size() > 0) {
            trackerId = Integer.valueOf(trackerIds.get(0));
        }
        if (log.isDebugEnabled()) {
            log.debug("tracker-id:" + trackerId);
        }

        if (trackerId != null) {
            // we do not check the access here
            tracker = trackerDao.findById(trackerId);
        }
        return tracker;
    }

    /**
     * Get the default(basic) layout of the tracker
     */
    public TrackerLayoutDto getBasicLayout() {
        if (basicLayout == null) {
            // Calls getTracker().getId() with no null check, so this needs a report that resolves
            // to a tracker.
            basicLayout = trackerManager.getBasicLayout(getTracker().getId());
        }
        return basicLayout;
    }

    /**
     * The permitted fields in the tracker
     *
     * @return
     */
    public Map<Integer, TrackerLayoutLabelDto> getLayoutField() {
        // Resolves the columns if needed. The map holds only the visible, permitted fields keyed
        // by field id, which is why fetchAndSortItems uses it to validate a sort field.
        this.getFields();
        return uiLayout.getMapTable();
    }

    /**
     * Get the column from the tracker. The column names
     * has been resolved
     *
     * @return the fields of the item list
     */
    public List<TrackerLayoutLabelDto> getFields() {
        if (uiLayout == null) {
            this.resolveColumnNames();
        }
        return uiLayout.getFields();
    }

    /**
     * Get a field of this query
     *
     * @param fieldId
     *            The field
     */
    public TrackerLayoutLabelDto getField(Integer fieldId) {
        if (uiLayout == null) {
            this.resolveColumnNames();
        }
        return uiLayout.getField(fieldId);
    }

    /**
     * Merges the field definition properties for merged reports.
     * Subclasses can override this one
     * @param trckr Tracker for the field
     * @param field The field definition
     */
    public TrackerLayoutLabelDto getMergedField(TrackerDto trckr, TrackerLayoutLabelDto field) {
        // No action here
        return field;
    }

    /**
     * Resolve the selected columns against the current
     * tracker layout
     *
     * @return Layout of the visible columns
     */
    public TrackerLayoutDto resolveColumnNames() {

        // The result is cached. Even an empty column selection produces a layout with no fields,
        // so this work runs only once per query until uiLayout is reset.
        if (uiLayout != null) {
            return uiLayout;
        }

        List<TrackerLayoutLabelDto> uiFields = Collections.emptyList();
        // get the tracker
        TrackerDto trc = getTracker();
        if (trc == null) {
            log.warn("TrackerDto is null");
            // With no tracker nothing can be resolved, so it fails fast instead of returning null
            // to getFields.
            throw new IllegalArgumentException("TrackerDto is not defined");
        }
        List<ReportColumn> selectedColumns = getSelectedColumns();
        if (selectedColumns == null || selectedColumns.isEmpty()) {
            log.warn("No column selected!");
        } else {
            TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
            TrackerLayoutDto layout = resolver.getTrackerLayout(trc.getId());
            Map<String, Map<Integer, List<Integer>>> refFields = null;
            // Starting id for the synthetic reference statistics columns. It is incremented for
            // each one so that every such column gets its own id.
            int pseudoFieldId = 1000000;
            uiFields = new ArrayList<TrackerLayoutLabelDto>(layout.getFields().size());

            // set the columns to print out
            for (ReportColumn rc : selectedColumns) {
                try {
                    // A non-numeric label id throws here; the catch below logs it at debug level
                    // and skips just this column.
                    Integer fieldId = Integer.valueOf(rc.getLabelId());

                    TrackerLayoutLabelDto field = layout.getField(fieldId);
                    // Merged reports skip the access check, so any field in the layout is taken as
                    // is. Otherwise a missing or unreadable field falls through to the special
                    // cases below.
                    if (field == null || !(getReport().isMerged() || resolver.hasAccess(null, layout, field, 1))) {
                        switch (fieldId) {
                            case 72:
                            case 73:
                                // add these fields with read permission even if not accessible
                                field = new TrackerLayoutLabelDto(fieldId.intValue());
                                field.setAccessPermissions(TrackerLayoutDaoImpl.READ_PERMISSION);
                                uiFields.add(field);
                                break;

                            // Field id 86 becomes a statistics column: the name "Total" yields one
                            // column labelled "References". Any other name is kept only if it
                            // matches a referencing field found for the report's trackers, and
                            // that lookup is done lazily, once.
                            case 86:
                                if (rc.getName() != null) {
                                    if ("Total".equals(rc.getName())) {
                                        uiFields.add(new ReferenceStatisticsField(pseudoFieldId++, "References", rc.getName()));
                                    }
                                    else {
                                        if (refFields == null) refFields = TrackerLayoutDaoImpl.getInstance().findReferencingFields(this.getTrackerIds());

                                        if (refFields.containsKey(rc.getName())) {
                                            field = new ReferenceStatisticsField(pseudoFieldId++, rc.getName(), rc.getName());
                                            uiFields.add(field);
                                        }
                                    }
                                }
                                break;

                            default:
                                // Not accessible => hide the column
                                rc.setVisible(false);
                        }
                    }
                    else {
                        // Copies the field's label and input type back onto the configuration
                        // column so that renderers can use them.
                        rc.setPrintableName(field.getLabel());
                        rc.setType(field.getInputType());
                        uiFields.add(field);
                    }
                } catch (Exception ex) {
                    log.debug("Invalid field id: " + rc.getLabelId(), ex);
                }
            }
        }
        uiLayout = new TrackerLayoutDto(trc, uiFields);
        return uiLayout;
    }


    /**
     * Get the tracker items of the report. The criteria is applied as well.
     *
     * @return The final list of values
     */
    public List<TrackerItemDto> getItems() {
        if (trackerItems == null) {
            // Must come first: fetchAndSortItems reads this.uiLayout directly when building the
            // order-by chain, and it would be null otherwise.
            this.getFields(); // this will resolve column names
            Criteria criteria = new Criteria();
            List<ReportColumn> cols = this.getFilterColumns();
            if (cols != null && !cols.isEmpty()) {
                for (ReportColumn rc : cols) {
                    // Tracker filters are skipped because fetchAndSortItems restricts the query to
                    // getTracker()'s id itself.
                    if ("TASK.type_id".equals(rc.getName())) {
                        continue;
                    }
                    if ("TRACKER.id".equals(rc.getName())) {
                        continue;
                    }
                    this.addCriteria(criteria, rc);
                }
            }

            // A raw extra WHERE fragment from the report is added as its own criterion after the
            // column filters.
            String extra_where = this.getExtraWhere();
            if (extra_where != null) {
                criteria.add(new Criterion(extra_where));
            }

            trackerItems = this.fetchAndSortItems(PersistenceUtils.createSingleItemList(getTracker().getId()), criteria);
        }
        return trackerItems;
    }

    /**
     * Get the summary of items
     *
     * @return Map containing a field and its value charts; null if no summary is requested
     */
    public Map<TrackerLayoutLabelDto, List<ChartTrackerItemsByLabelDto>> getItemSummary() {

        List<ReportColumn> summaryColumns = this.getSummaryColumns();
        // Only choice fields among the summary columns are counted. Non-choice columns are
        // dropped, and if none are left, itemSummary stays null.
        if (itemSummary == null && summaryColumns != null && summaryColumns.size() > 0) {

            Map<TrackerLayoutLabelDto, Map<String, Integer>> summaryFields = new LinkedHashMap<TrackerLayoutLabelDto, Map<String, Integer>>(summaryColumns.size());
            for (ReportColumn summaryColumn : summaryColumns) {
                TrackerLayoutLabelDto field = this.resolveColumnNames().getField(summaryColumn.getLabelId());
                if (field != null && field.isChoiceField()) {
                    summaryFields.put(field, new HashMap<String, Integer>());
                }
            }

            if (summaryFields.size() > 0) {
                // Counts must cover every matching item, not one page. The paging is set aside
                // here, and setPage(null) clears the caches so that getItems loads the full list.
                PaginatedDtoList<TrackerItemDto> _page = page;
                if (_page != null) {
                    this.setPage(null);
                }

                try {
                    for (TrackerItemDto item : this.getItems()) {

                        for (Map.Entry<TrackerLayoutLabelDto, Map<String, Integer>> summaryField : summaryFields.entrySet()) {

                            Map<String, Integer> charts = summaryField.getValue();
                            Object value = summaryField.getKey().getValue(item);
                            // Values that compare equal to null, checked through DtoComparator,
                            // are counted under "--". For example, statuses New, New and empty
                            // give {New=2, --=1}.
                            if (DtoComparator.CaseSensitive.compare(value, null) == 0) {
                                Integer count = charts.get("--");
                                charts.put("--", count == null ? 1 : count + 1);
                            } else if (value instanceof NamedDto) {
                                String vname = StringUtils.defaultIfEmpty(((NamedDto)value).getName(), "--");
                                Integer count = charts.get(vname);
                                charts.put(vname, count == null ? 1 : count + 1);
                            } else if (value instanceof Collection) {
                                for (Object element : (Collection) value) {
                                    if (element instanceof NamedDto) {
                                        String vname = StringUtils.defaultIfEmpty(((NamedDto)element).getName(), "--");
                                        Integer count = charts.get(vname);
                                        charts.put(vname, count == null ? 1 : count + 1);
                                    }
                                }
                            }
                        }
                    }
                }
                finally {
                    // Restores the paging even if counting failed. Without a sort criterion, the
                    // page is cut out of the full list already loaded. With one, setPage clears
                    // the caches so that the next getItems refetches the page sorted.
                    if (_page != null) {
                        if (_page.getSortCriterion() == null) {
                            this.page = PaginatedDtoList.getPage(this.trackerItems, _page);
                            this.trackerItems = this.page.getList();
                        }
                        else {
                            this.setPage(_page);
                        }
                    }
                }

                itemSummary = new LinkedHashMap<TrackerLayoutLabelDto, List<ChartTrackerItemsByLabelDto>>(summaryFields.size());
                for (Map.Entry<TrackerLayoutLabelDto, Map<String, Integer>> summaryField : summaryFields.entrySet()) {
                    List<ChartTrackerItemsByLabelDto> valueCharts = new ArrayList<ChartTrackerItemsByLabelDto>(summaryField.getValue().size());
                    for (Map.Entry<String, Integer> valueCount : summaryField.getValue().entrySet()) {
                        ChartTrackerItemsByLabelDto entry = new ChartTrackerItemsByLabelDto();
                        entry.setLabelName(valueCount.getKey());
                        // Each distinct value becomes one chart entry with its count; after
                        // sorting, the largest count comes first.
                        entry.setTotalCount(new Long(valueCount.getValue()));
                        valueCharts.add(entry);
                    }
                    if (valueCharts.size() > 1) {
                        Collections.sort(valueCharts, fieldSummaryComparator);
                    }
                    itemSummary.put(summaryField.getKey(), valueCharts);
                }
            }
        }
        return itemSummary;
    }


    /**
     * Get all the charts for all fields that's being summarized.
     * NB! Same as getItemSummary().entrySet(), but works for empty collection as well.
     *
     * @return The Set of charts for all selected summary fields. If summary is not requested or
     *         the summary is undefined, an empty set will be returned.
     */
    public Set<Map.Entry<TrackerLayoutLabelDto, List<ChartTrackerItemsByLabelDto>>> getSummaryFieldCharts() {
        Map<TrackerLayoutLabelDto, List<ChartTrackerItemsByLabelDto>> summary = getItemSummary();
        // Returns an empty set instead of null, so callers can iterate over the result without
        // checking.
        return summary != null && summary.size() > 0 ? summary.entrySet() : Collections.<Map.Entry<TrackerLayoutLabelDto, List<ChartTrackerItemsByLabelDto>>>emptySet();
    }


    /**
     * Works out the sort order, preferring the paging's sort criterion over the report's order-by
     * columns. It adds SQL ORDER BY clauses and builds a matching in-memory comparator chain, then
     * loads either one page or all items. Both paths return the list the caller caches.
     */
    protected List<TrackerItemDto> fetchAndSortItems(List<Integer> trackerIds, Criteria criteria) {
        TrackerItemFieldComparator chain = null;
        SortOrderEnum sortDirection = null;
        String sortCriterion = null;

        if (page != null && page.getSortCriterion() != null) {
            // Paging exists: extract sorting information
            String sortProperty = page.getSortCriterion();
            // A paging sort property such as "sortStatus" is reduced to "status" before it is
            // translated into a field id.
            if (sortProperty.startsWith("sort")) {
                sortProperty = StringUtils.uncapitalize(sortProperty.substring(4));
            }
            Integer sortFieldId = TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(sortProperty);
            if (sortFieldId != null) {
                TrackerLayoutLabelDto sortField = this.getLayoutField().get(sortFieldId);
                // The sort is accepted only if the field is among the visible, permitted columns;
                // otherwise the report's own order-by columns are used.
                if (sortField != null) {
                    sortCriterion = page.getSortCriterion();
                    // A missing sort direction means ascending.
                    sortDirection = (page.getSortDirection() != null) ? page.getSortDirection() : SortOrderEnum.ASCENDING;
                    String column = TrackerItemRestrictions.getSqlOrderByName(sortField);
                    if (column != null) {
                        criteria.addOrder(new Order(column, sortDirection == SortOrderEnum.ASCENDING));
                    }
                    chain = new TrackerItemFieldComparator(sortField, (sortDirection == SortOrderEnum.ASCENDING));
                }
            }
        }

        if (chain == null) {
            List<ReportColumn> cols = getOrderByColumns();
            if (cols != null && !cols.isEmpty()) {
                TrackerItemFieldComparator last = null;
                for (ReportColumn rc : cols) {
                    // Any order value other than "DESC", in any letter case, sorts ascending.
                    boolean asc = !"DESC".equalsIgnoreCase(rc.getOrder());
                    String column = null;
                    TrackerLayoutLabelDto field = this.uiLayout.getField(rc.getLabelId());

                    if (field != null) {
                        TrackerItemFieldComparator sorter = new TrackerItemFieldComparator(field, asc);
                        if (chain == null) {
                            chain = sorter;
                        }
                        else {
                            // Comparators are linked in column order, so later columns only break
                            // ties left by earlier ones.
                            last.setNext(sorter);
                        }
                        last = sorter;
                        column = TrackerItemRestrictions.getSqlOrderByName(field);
                    }
                    else {
                        // Columns that are not in uiLayout still contribute an SQL order when
                        // their numeric id maps to a column. A non-numeric id throws
                        // NumberFormatException here.
                        column = TrackerItemRestrictions.getSqlOrderByName(Integer.parseInt(rc.getLabelId()));
                    }

                    if (column != null) {
                        criteria.addOrder(new Order(column, asc));
                    }
                }
            }
        }

        List<TrackerItemDto> items = null;
        if (page != null) {
            // A null chain counts as SQL-sortable. In that case the DAO loads just the requested
            // page; the page number is passed minus one.
            if (this.isSortableBySQL(chain)) {
                this.page = trackerItemDao.findByCriteria(user, trackerIds, criteria, null, page.getPageNumber() - 1, page.getObjectsPerPage());
            }
            else {
                // When a field can't be sorted by the database, every matching item is loaded,
                // sorted in memory, and then sliced into the requested page. This is correct but
                // loads the full result set.
                criteria.add(0, Restrictions.in("TASK.type_id", trackerIds));
                items = trackerItemDao.findByCriteria(user, criteria);
                this.page = PaginatedDtoList.getPage(TrackerItemFieldComparator.sort(items, chain), page);
            }
            // Copies the effective sort back onto the new page. The values are null when the sort
            // came from the order-by columns.
            this.page.setSortCriterion(sortCriterion);
            this.page.setSortDirection(sortDirection);
            items = this.page.getList();
        }
        else {
            criteria.add(0, Restrictions.in("TASK.type_id", trackerIds));
            items = trackerItemManager.findByCriteria(user, criteria);
            // For an unpaged query the items are always sorted in memory by the chain, even when
            // SQL ORDER BY clauses were added too.
            TrackerItemFieldComparator.sort(items, chain);
        }
        return items;
    }

    protected boolean isSortableBySQL(TrackerItemFieldComparator chain) {
        // Walks the comparator chain and returns false as soon as one field can't be ordered in
        // the database.
        for (TrackerItemFieldComparator sorter = chain; sorter != null; sorter = sorter.getNext()) {
            if (!TrackerItemRestrictions.canSortInDatabase(sorter.getField())) {
                return false;
            }
        }
        return true;
    }


    /**
     * @return True if the report is configured to show history. False otherwise.
     */
    public boolean isHistoryRequested() {
        List<ReportColumn> fields = this.getHistoryFields();
        return fields != null && !fields.isEmpty();
    }

    /**
     * Get all the history items. If history is not requested, then an empty map will be returned.
     * @return Map of item-id to list of history elements.
     */
    public Map<Integer, List<TrackerItemRevisionDto>> getItemHistory() {
        List<ReportColumn> fields = this.getHistoryFields();

        if (itemHistory == null && fields != null && !fields.isEmpty()) {
            // Only the label ids of the history columns are passed, so the revisions are limited
            // to those fields.
            List<String> labelIds = new ArrayList<String>(fields.size());
            for (ReportColumn field : fields) {
                labelIds.add(field.getLabelId());
            }

            itemHistory =
                    trackerItemHistoryDao.getRevisionHistory(this.getUser(), PersistenceUtils.createLookupMap(this.getItems()), null, labelIds, false, false);
        }

        // Returns an empty map instead of null when history isn't requested.
        return itemHistory != null ? itemHistory : Collections.<Integer, List<TrackerItemRevisionDto>>emptyMap();
    }

    public List<TrackerItemRevisionDto> getItemHistory(Integer itemId) {
        // Returns null for an item that has no recorded revisions.
        return this.getItemHistory().get(itemId);
    }

    /**
     * Get the sort column
     */
    public String getDefaultSort() {
        List<ReportColumn> orderBy = this.getOrderByColumns();
        ReportColumn rc = (orderBy != null && !orderBy.isEmpty()) ? orderBy.get(0) : null;
        if (rc == null) {
            return null;
        }

        List<ReportColumn> columns = this.getSelectedColumns();
        // Display columns start at index 1 and each field takes two positions. For example, an
        // order-by field in the third selected column gives 1 + 2 + 2 = "5".
        int i = 1;
        boolean found = false;
        for (ReportColumn selectColumn: columns) {
            if (selectColumn.getLabelId().equals(rc.getLabelId())) {
                found = true;
                break;
            }
            i += 2; // two columns per one field
        }
        // Returns null if the first order-by field is not among the selected columns.
        if (!found) {
            return null;
        }
        return "" + i;
    }

    /**
     * Get the default order in the list
     */
    public String getDefaultOrder() {
        List<ReportColumn> orderBy = this.getOrderByColumns();
        ReportColumn rc = (orderBy != null && !orderBy.isEmpty()) ? orderBy.get(0) : null;

        String order = "ascending";
        if (rc != null) {
            // Only the exact string "DESC" gives "descending"; anything else, or no order-by
            // column, gives "ascending".
            order = "DESC".equals(rc.getOrder()) ? "descending" : "ascending";
        }
        return order;
    }

    /**
     * Apply the filter of a report column to the criteria
     *
     * @param criteria
     *            The criteria object
     * @param rc
     *            The report column
     */
    protected void addCriteria(Criteria criteria, ReportColumn rc) {
        // Filters with no values add nothing, so an unconfigured filter column never narrows the
        // results.
        List<String> flt = rc.getInValues();

        if (flt == null || flt.isEmpty()) {
            // nothing to do!
            return;
        }

        String label_id = rc.getLabelId();

        // With no label id, the column name is used directly as the SQL column.
        if (label_id == null) {
            // no labels
            if (rc.isDateRange()) {
                DateRange dr = rc.getDateRange(user);
                Date date = dr.getBegin();
                if (date != null) {
                    // The date range is applied as begin inclusive and end exclusive; a missing
                    // bound is left open.
                    criteria.add(Restrictions.ge(rc.getName(), date));
                }
                date = dr.getEnd();
                if (date != null) {
                    criteria.add(Restrictions.lt(rc.getName(), date));
                }
            } else {
                Object value = flt.get(0);
                try {
                    // The first value is compared as an Integer when it parses as one, and as a
                    // String otherwise.
                    value = Integer.valueOf(value.toString());
                } catch (Exception ex) {
                    // not an integer, use it as string
                }
                criteria.add(Restrictions.eq(rc.getName(), value));
            }
            return;
        }

        Integer labelId = Integer.valueOf(label_id);
        // Field 86 has no layout entry to check; it is handled as a filter on referring items.
        if (labelId.intValue() == 86) {
            addReferringIssuesCriterion(criteria, rc);
            return;
        }

        // Filters are resolved against the tracker's basic layout, not the visible uiLayout.
        TrackerLayoutLabelDto label = this.getBasicLayout().getField(labelId);

        if (label == null) {
            // An unknown field only logs an error and adds no criterion, so the report runs
            // unfiltered on that column.
            log.error("No label found for id: " + labelId + " in tracker (id: " + this.getTracker().getId() + ") user: ("
                    + user + ")");
            return; // no fields found
        }

        // Field 1 is matched by equality on its SQL column, using the first value only.
        if (labelId.intValue() == 1) {
            Object value = flt.get(0);
            try {
                value = Integer.valueOf(value.toString());
            } catch (Exception ex) {
                // not an integer, use it as string
            }
            criteria.add(Restrictions.eq(TrackerItemRestrictions.getSqlColumnName(labelId.intValue()), value));
        } else if (rc.isDateRange()) {
            // for dateRange, search for the beginning date and the last date
            DateRange dr = rc.getDateRange(user);
            Date date = dr.getBegin();
            if (date != null) {
                criteria.add(Restrictions.ge(TrackerItemRestrictions.getSqlColumnName(labelId.intValue()), date));
            }
            date = dr.getEnd();
            if (date != null) {
                criteria.add(Restrictions.lt(TrackerItemRestrictions.getSqlColumnName(labelId.intValue()), date));
            }
        } else {
            if (label.isLanguageField() || label.isCountryField()) {
                // Language and country fields use an "in" operator and only the first filter
                // value.
                criteria.add(new TrackerItemFieldCriterion(label, TrackerItemFieldCriterion.getOperator("in", rc.isNot()), rc.getInValues().get(0)));
            } else if (label.isUserDefined() || labelId.intValue() == 0
                    || labelId.intValue() == 3
                    || labelId.intValue() == 80
                    || labelId.intValue() == 10
                    || labelId.intValue() == 11) {
                // These fields keep an operator and an operand in their filter values;
                // addFieldCriterion reads them.
                addFieldCriterion(criteria, rc, label);
            } else {
                // Reference fields other than the parent get a reference criterion. The parent
                // field and everything else go through choice matching.
                if (TrackerItemFieldHandler.fieldIsReference(label) && !TrackerItemFieldHandler.PARENT_LABEL_ID.equals(label.getId())) {
                    addReferenceCriterion(criteria, rc, label);
                } else {
                    addChoiceCriterion(criteria, rc, label);
                }
            }
        }
    }

    /**
     * Search for a specified value of a field
     * @param criteria
     * @param rc
     * @param label
     */
    protected void addFieldCriterion(Criteria criteria, ReportColumn rc, TrackerLayoutLabelDto label) {

        // The first filter value names the operator and the second is its operand. With fewer than
        // two values nothing is added.
        if (rc == null || rc.getInValues() == null || rc.getInValues().size() < 2 || label == null) {
            return;
        }
        criteria.add(new TrackerItemFieldCriterion(label, TrackerItemFieldCriterion.getOperator(rc.getInValues().get(0), rc.isNot()), rc.getInValues().get(1)));
    }


    /**
     * Apply a reference filter to the criteria
     *
     * @param criteria
     *            The criteria object
     * @param rc
     *            The report column
     * @param label
     *            The label object
     */
    protected void addReferenceCriterion(Criteria criteria, ReportColumn rc, TrackerLayoutLabelDto label) {

        if (rc == null || rc.getInValues() == null || label == null || !TrackerItemFieldHandler.fieldIsReference(label)) {
            return;
        }
        TrackerItemChoiceCriterion criterion = new TrackerItemChoiceCriterion(user, rc.isNot());
        //Every report loaded before CB_6_2 is set up with old ids, need to be replaced with new ids.
        if(getVersion().compareTo(CB_6_2) < 0) {
            criterion.setRoleReplacementMap(RoleDaoImpl.getInstance().getOldToNewRoleIdMap());
        }
        criterion.addLabelReferenceValues(label, rc.getInValues());
        criteria.add(criterion);
    }

    /**
     * Apply a choice filter to the criteria
     *
     * @param criteria
     *            The criteria object
     * @param rc
     *            The report column
     * @param label
     *            Issue field
     */
    protected void addChoiceCriterion(Criteria criteria, ReportColumn rc, TrackerLayoutLabelDto label) {

        // Only the parent field or choice fields are accepted; anything else is ignored silently.
        if (rc == null || rc.getInValues() == null || label == null
                || !(TrackerItemFieldHandler.PARENT_LABEL_ID.equals(label.getId()) || label.isChoiceField())) {
            return;
        }
        TrackerItemChoiceCriterion criterion = new TrackerItemChoiceCriterion(rc.isNot());

        for (String value : rc.getInValues()) {
            // A value containing "_" or "-" is split on "_" and keeps the last "-" part of each
            // piece. For example, "bug-bug_feature-feature" adds "bug" and "feature", and "a-b"
            // adds "b".
            if (value != null && (value.indexOf("_") != -1 || value.indexOf("-") != -1)) {
                // choice with sub-choice string => "bug-bug_feature-feature"
                String[] values = value.split("_");
                for (int i = 0; i < values.length; i++) {
                     String[] parts = values[i].split("-");
                     criterion.addLabelChoiceValue(label.getId(), parts[parts.length - 1]);
                }
            } else { // only choice string
                criterion.addLabelChoiceValue(label.getId(), value);
            }
        }
        // A criterion with no values is not added, so an all-empty filter does not restrict the
        // results.
        if (!criterion.isEmpty()) {
            criteria.add(criterion);
        }
    }

    /**
     * Add a filter on items by which other items refer to them
     * @param criteria The criteria to update
     * @param rc The current column
     */

    protected void addReferringIssuesCriterion(Criteria criteria, ReportColumn rc) {

        List<String> values;
        // Requires exactly four values, in this order: referring field, colon-separated type ids,
        // flags, and time filter. Any other shape is ignored.
        if (rc == null || (values = rc.getInValues()) == null || values.size() != 4) return;

        String refField = StringUtils.trimToNull(values.get(0));
        String typeList = StringUtils.trimToNull(values.get(1));
        TrackerItemFlagsOption flags = TrackerItemFlagsOption.decode(StringUtils.trimToNull(values.get(2)));
        // A missing or non-numeric time filter defaults to 0.
        int timeFilter = NumberUtils.toInt(StringUtils.trimToNull(values.get(3)), 0);
        Integer refFieldId = null;
        Map<Integer, List<Integer>> refFieldsInTrackers = null;
        if (refField != null) {
            // A numeric field is used as an id. A name is resolved to the referencing fields in
            // the report's trackers instead, and an unknown name yields null.
            if (StringUtils.isNumeric(refField)) {
                refFieldId = NumberUtils.createInteger(refField);
            }
            else {
                refFieldsInTrackers = TrackerLayoutDaoImpl.getInstance().findReferencingFields(this.getTrackerIds()).get(refField);
            }
        }
        List<Integer> typeIds = null;
        // For example, "3:7" is split on colons into the two id strings passed to
        // PersistenceUtils.grabIds.
        if (typeList != null) typeIds = PersistenceUtils.grabIds(Arrays.asList(typeList.split(":")));

        // The column's negation flag is inverted before it is passed on.
        criteria.add(new TrackerItemReferencesCriterion(!rc.isNot(), refFieldId, refFieldsInTrackers, typeIds, flags, timeFilter));
    }

    /**
     * A read-only pseudo column showing referring issue statistics for one referencing field, or
     * the total when refField is "Total". Its display and sort property is
     * "referringIssueStats(<refField>)", so "Total" gives "referringIssueStats(Total)".
     */
    public static class ReferenceStatisticsField extends TrackerLayoutLabelDto {
        private String refField;
        private String refStats;

        public ReferenceStatisticsField(int fldId, String label, String refField) {
            super(fldId);
            this.setLabel(label);
            this.setTitle(label);
            this.setAccessPermissions(TrackerLayoutDaoImpl.READ_PERMISSION);
            this.refField = refField;
            // Built once here, because getProperty and getSortProperty both return this same
            // expression.
            this.refStats = "referringIssueStats(" + refField + ")";
        }

        public String getRefField() {
            return this.refField;
        }

        @Override
        public String getProperty() {
            return refStats;
        }

        @Override
        public String getSortProperty() {
            return refStats;
        }

        @Override
        public String getStyleClass() {
            return "textSummaryData";
        }
    }
}
