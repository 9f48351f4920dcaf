/*
 * Builds the item list for a saved tracker report. The tracker comes from the first value of a
 * "TASK.type_id" or "TRACKER.id" filter column. The selected columns are matched against that
 * tracker's layout, and the other filter columns become Criteria. Items are then fetched and
 * sorted either by the database or in memory. Tracker, layouts, items and history are loaded
 * lazily and kept in fields; setPage calls clear, which drops the item results and the user's
 * cached item entities so the next getItems fetches again.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemHistoryDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.struts.DateRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;

public class TrackerReportQuery extends ReportQuery {

  private static final Logger log = Logger.getLogger(TrackerReportQuery.class);

  /**
   * Shared singletons used by every instance; the query keeps no per-request state in them.
   */
  protected static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();
  protected static final TrackerManager trackerManager = TrackerManager.getInstance();
  protected static final TrackerItemDao trackerItemDao = TrackerItemDaoImpl.getInstance();
  protected static final TrackerItemManager trackerItemManager =TrackerItemManager.getInstance();
  protected static final TrackerItemHistoryDao trackerItemHistoryDao =TrackerItemHistoryDaoImpl.getInstance();


  private UserDto user = null;

  private TrackerDto tracker = null;

  /**
   * basicLayout supplies the labels for filters, while uiLayout holds only the selected columns
   * found in the layout, plus fields 72 and 73, and drives sorting and display.
   */
  private TrackerLayoutDto basicLayout = null;
  private TrackerLayoutDto uiLayout = null;

  protected List<TrackerItemDto> trackerItems = null;

  /**
   * When null, items are fetched unpaginated; otherwise fetchAndSortItems replaces it with the
   * loaded page.
   */
  protected PaginatedDtoList<TrackerItemDto> page = null;

  /**
   * Maps item id to its history entries; filled only when history fields are requested.
   */
  protected Map<Integer, List<TrackerItemHistoryEntryDto>> itemHistory = null;


  public TrackerReportQuery() {
    super();
  }

  public void setUser(UserDto usr) {
    user = usr;
  }

  public UserDto getUser() {
    return user;
  }

  public void setPage(PaginatedDtoList<TrackerItemDto> page) {
    // Clearing first forces the next getItems to fetch for the new page instead of returning the
    // old list.
    clear();
    this.page = page;
  }

  public PaginatedDtoList<TrackerItemDto> getPage() {
    // Loading items replaces page with the fetched one, so the caller receives the populated page
    // rather than the request page.
    getItems();
    return page;
  }

  public void clear() {
    this.page = null;
    this.trackerItems = null;
    this.itemHistory = null;

    // The entity cache is per user, so only this user's cached items, comments and attachments are
    // removed.
    EntityCache cache = EntityCache.getInstance(user);
    cache.removeAll(EntityCache.TRACKER_ITEM_TYPE);
    cache.removeAll(EntityCache.TRACKER_ITEM_COMMENT_TYPE);
    cache.removeAll(EntityCache.TRACKER_ITEM_ATTACHMENT_TYPE);
  }

  /**
   * The tracker id is the first in-value of the first tracker filter column. When no column or
   * value exists, an error is logged and null is returned without caching, so later calls try
   * again. A non-numeric value makes Integer.valueOf throw.
   */
  public TrackerDto getTracker() {
    if (tracker != null) {
      return tracker;
    }
    Integer trackerId = null;
    List<ReportColumn> list = getFilterColumns("TASK.type_id");
    if (list == null || list.isEmpty()) {
      list = getFilterColumns("TRACKER.id");
    }
    if (list == null || list.isEmpty()) {
      log.error("No filter column is available");
    } else {
      ReportColumn rc = list.get(0);
      List<String> values = rc.getInValues();
      if (values != null && !values.isEmpty()) {
        trackerId = Integer.valueOf(values.get(0));
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("tracker-id:" + trackerId);
    }
    if (trackerId != null) {
      tracker = trackerDao.findById(trackerId);
    }
    return tracker;
  }

  public TrackerLayoutDto getBasicLayout() {
    if (basicLayout == null) {
      // Requires a resolvable tracker, because the id is read from getTracker() directly.
      basicLayout = trackerManager.getBasicLayout(getTracker().getId());
    }
    return basicLayout;
  }


  public Map<Integer, TrackerLayoutLabelDto> getLayoutField() {
    getFields();
    // getFields ensures uiLayout is built before its map is read.
    return uiLayout.getMapTable();
  }

  public List<TrackerLayoutLabelDto> getFields() {
    if (uiLayout == null) {
      resolveColumnNames();
    }
    return uiLayout.getFields();
  }


  public TrackerLayoutLabelDto getMergedField(TrackerDto trckr, TrackerLayoutLabelDto field){
	  // The tracker argument is not used; the field is returned unchanged.
	  return field;
  }


  /**
   * Runs only once per query. It throws IllegalArgumentException when no tracker is resolvable.
   * Merged reports read the layout with a null user instead of the current one.
   */
  public void resolveColumnNames() {
    if (uiLayout != null) {
      return;
    }

    TrackerDto trc = this.getTracker();
    if (trc == null) {
      log.warn("TrackerDto is null");
      throw new IllegalArgumentException("TrackerDto is not defined");
    }

    TrackerLayoutDto layout = trackerManager.findTrackerLayoutByTracker(this.getReport().isMerged() ? null : this.user, this.getTracker().getId(), Boolean.TRUE);

    // uiLayout is set before the selected columns are checked, so an empty selection still leaves
    // a non-null layout with an empty field list.
    uiLayout = new TrackerLayoutDto();
    uiLayout.setTracker(layout.getTracker());
    List<TrackerLayoutLabelDto> uiFields = new ArrayList<TrackerLayoutLabelDto>();
    uiLayout.setFields(uiFields);

    List<ReportColumn> selectedColumns = getSelectedColumns();
    if (selectedColumns == null || selectedColumns.isEmpty()) {
      log.warn("No column selected!");
      return;
    }
    for (ReportColumn rc : selectedColumns) {
      try {
        // A non-numeric label id throws here; the exception is caught below and that column is
        // skipped but stays visible.
        Number label_id = Integer.valueOf(rc.getLabelId());
        TrackerLayoutLabelDto ld = layout.getField(label_id);
        if (ld == null) {
          // fields 72 and 73 are shown even when missing from the layout
          if (label_id.intValue() == 72) {
            uiFields.add(new TrackerLayoutLabelDto(72));
          } else if (label_id.intValue() == 73) {
            uiFields.add(new TrackerLayoutLabelDto(73));
          } else {
            // Other fields missing from the layout are hidden from the report instead of failing.
            rc.setVisible(false);
          }
          continue;
        }

        // The report column takes its display name and input type from the layout field.
        rc.setPrintableName(ld.getLabel());
        rc.setType(ld.getInputType());
        uiFields.add(ld);
      } catch (Exception ex) {
        log.debug(ex.toString(), ex);
      }
    }
  }

  public List<TrackerItemDto> getItems() {
    if (trackerItems == null) {
      // cache fields first
      getFields();

      Criteria criteria = new Criteria();
      List<ReportColumn> cols = getFilterColumns();
      if (cols != null && !cols.isEmpty()) {
        for (ReportColumn rc : cols) {
          // Tracker selection columns become the trackerIds argument, not a criterion, so they are
          // skipped here.
          if ("TASK.type_id".equals(rc.getName())) {
            continue;
          }
          else if ("TRACKER.id".equals(rc.getName())) {
              continue;
          }
          this.addCriteria(criteria, rc);
        }
      }
      String extra_where = getExtraWhere();
      if (extra_where != null) {
        criteria.add(new Criterion(extra_where));
      }

      trackerItems = fetchAndSortItems(PersistenceUtils.createSingleItemList(getTracker().getId()), criteria);
    }
    return trackerItems;
  }

  /**
   * A column header click on the page takes precedence over the saved order-by columns. Each sort
   * field may add an SQL ORDER BY and a comparator, and the comparators are chained in column
   * order for in-memory sorting.
   */
  protected List<TrackerItemDto> fetchAndSortItems(List<Integer> trackerIds, Criteria criteria) {
    TrackerItemFieldComparator chain = null;
    SortOrderEnum sortDirection = null;
    String sortCriterion = null;

    if (page != null && page.getSortCriterion() != null) {
      // user clicked on column name, override saved sort settings

      String sortProperty = page.getSortCriterion();
      if (sortProperty.startsWith("sort")) {
        // For example, "sortSubmittedAt" becomes "submittedAt" before the label id is looked up.
        sortProperty = StringUtils.uncapitalize(sortProperty.substring(4));
      }
      Integer sortFieldId = TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(sortProperty);
      if (sortFieldId != null) {
        TrackerLayoutLabelDto sortField = getLayoutField().get(sortFieldId);
        if (sortField != null) {
          sortCriterion = page.getSortCriterion();
          // A clicked column with no direction sorts ascending.
          sortDirection = page.getSortDirection() != null ? page.getSortDirection() : SortOrderEnum.ASCENDING;

          String column = TrackerItemRestrictions.getSqlOrderByName(sortField);
          if (column != null) {
            // The comparator is built even when no SQL column exists, so in-memory sorting still
            // works for that field.
            criteria.addOrder(new Order(column, sortDirection == SortOrderEnum.ASCENDING));
          }

          chain = new TrackerItemFieldComparator(sortField, sortDirection == SortOrderEnum.ASCENDING);
        }
      }
    }

    if (chain == null) {
      List<ReportColumn> cols = getOrderByColumns();
      if (cols != null && !cols.isEmpty()) {
        // convert saved sort settings
        TrackerItemFieldComparator last = null;

        for (ReportColumn rc : cols) {
          // Any order other than "DESC" in any letter case, including null, counts as ascending.
          boolean asc = !"DESC".equalsIgnoreCase(rc.getOrder());
          String column = null;

          final TrackerLayoutLabelDto field = uiLayout.getField(rc.getLabelId());
          if (field != null) {
            TrackerItemFieldComparator sorter = new TrackerItemFieldComparator(field, asc);
            if (chain == null) {
              chain = sorter;
            } else {
              last.setNext(sorter);
            }
            last = sorter;

            column = TrackerItemRestrictions.getSqlOrderByName(field);
          } else {
            // Ordered columns missing from uiLayout add only an SQL order and no comparator; a
            // non-numeric label id makes parseInt throw.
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
      // With every sort field sortable in SQL, or no comparator at all, only the requested page is
      // loaded. The page number is 1-based, hence the minus one. Otherwise all matching items are
      // loaded, sorted in memory and cut to the page.
      if (isSortableBySQL(chain)) {
        page = trackerItemDao.findByCriteria(user, trackerIds, criteria, page.getPageNumber() - 1, page.getObjectsPerPage());
      } else {
        // The criteria-only finder needs the tracker restriction inside the criteria, so it is
        // inserted first.
        criteria.add(0, Restrictions.in("TASK.type_id", trackerIds));
        items = trackerItemDao.findByCriteria(user, criteria);
        page = PaginatedDtoList.getPage(TrackerItemFieldComparator.sort(items, chain), page);
      }
      // When saved settings were used, sortCriterion and sortDirection stay null, so the page
      // reports no clicked sort.
      page.setSortCriterion(sortCriterion);
      page.setSortDirection(sortDirection);
      items = page.getList();
    } else {
      criteria.add(0, Restrictions.in("TASK.type_id", trackerIds));
      items = trackerItemManager.findByCriteria(user, criteria);
      TrackerItemFieldComparator.sort(items, chain);
    }

    // Items are cached under the user so that clear can later remove them.
    EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_TYPE, items);

    return items;
  }

  /**
   * Walks the comparator chain and returns true when it is null or every field can be sorted in
   * the database.
   */
  protected boolean isSortableBySQL(TrackerItemFieldComparator chain) {
    TrackerItemFieldComparator sorter = chain;
    while (sorter != null) {
      if (!TrackerItemRestrictions.canSortInDatabase(sorter.getField())) {
        return false;
      }
      sorter = sorter.getNext();
    }
    return true;
  }


  public boolean isHistoryRequested() {
    List<ReportColumn> fields = this.getHistoryFields();
    return fields != null && !fields.isEmpty();
  }

  /**
   * History is loaded once for all report items and only the requested label ids, which also loads
   * the items if needed. When no history fields exist, an empty map is returned and nothing is
   * stored.
   */
  public Map<Integer, List<TrackerItemHistoryEntryDto>> getItemHistory() {
    List<ReportColumn> fields = this.getHistoryFields();
    if (itemHistory == null && fields != null && !fields.isEmpty()) {
      List<String> labelIds = new ArrayList<String>(fields.size());
      for (ReportColumn field : fields) {
        labelIds.add(field.getLabelId());
      }

      itemHistory = trackerItemHistoryDao.findByItemAndLabelIds(getUser(), PersistenceUtils.createLookupMap(getItems()), labelIds, false);
    }
    return itemHistory != null ? itemHistory : Collections.<Integer, List<TrackerItemHistoryEntryDto>>emptyMap();
  }

  public List<TrackerItemHistoryEntryDto> getItemHistory(Integer itemId) {
    return getItemHistory().get(itemId);
  }

  /**
   * Returns the display column number of the first order-by column among the selected columns,
   * counting 1, 3, 5 and so on. For example, a match on the third selected column gives "5", and
   * no match gives null.
   */
  public String getDefaultSort() {
    List<ReportColumn> orderBy = getOrderByColumns();
    ReportColumn rc = orderBy != null && !orderBy.isEmpty() ? orderBy.get(0) : null;
    if (rc == null) {
      return null;
    }

    List<ReportColumn> columns = getSelectedColumns();
    int i=1;
    boolean found = false;
    for (ReportColumn selectColumn : columns) {
      if (selectColumn.getLabelId().equals(rc.getLabelId())) {
        found = true;
        break;
      }
      i += 2;
    }
    if (!found) {
      return null;
    }
    return ""+i;
  }

  public String getDefaultOrder() {
    List<ReportColumn> orderBy = getOrderByColumns();
    ReportColumn rc = orderBy != null && !orderBy.isEmpty() ? orderBy.get(0) : null;
    String order = "ascending";
    if (rc != null) {
      // Unlike the sort conversion above, only an exact upper-case "DESC" gives descending here.
      order = "DESC".equals(rc.getOrder()) ? "descending" : "ascending";
    }
    return order;
  }


  /**
   * A column with no in-values adds nothing. A column without a label id is filtered by its own
   * name: date ranges become begin-inclusive, end-exclusive bounds, and other values become
   * equality on the first value, as a number when it parses.
   */
  protected void addCriteria(Criteria criteria, ReportColumn rc) {
    List<String> flt = rc.getInValues();
    if (flt == null || flt.isEmpty()) {
      return;
    }
    String label_id = rc.getLabelId();
    if (label_id == null) {
      if (rc.isDateRange()) {
        DateRange dr = rc.getDateRange();
        Date date = dr.getBeginTime();
        if (date != null) {
          criteria.add(Restrictions.ge(rc.getName(), date));
        }
        date = dr.getEndTime();
        if (date != null) {
          criteria.add(Restrictions.lt(rc.getName(), date));
        }
      } else {
        Object value = flt.get(0);
        try {
          value = Integer.valueOf(value.toString());
        } catch (Exception ignored) {
          // keep it as string
        }
        criteria.add(Restrictions.eq(rc.getName(), value));
      }
      return;
    }

    Integer labelId = Integer.valueOf(label_id);
    // Labels come from the basic layout; a label missing there is logged and the filter is
    // dropped.
    TrackerLayoutLabelDto label = getBasicLayout().getField(labelId);
    if (label == null) {
      log.error("No label found for id: " + labelId + " in tracker (id: " + getTracker().getId() + ") user: (" + user + ")");
      return;
    }

    // Label 1 filters by equality on the first value, converted to a number when possible.
    if (labelId.intValue() == 1) {
      Object value = flt.get(0);
      try {
        value = Integer.valueOf(value.toString());
      } catch (Exception ignored) {
        // keep it as string
      }
      criteria.add(Restrictions.eq(TrackerItemRestrictions.getSqlColumnName(labelId.intValue()), value));
    } else if (rc.isDateRange()) {
      // Begin and end bounds are each optional, and the end bound is exclusive.
      DateRange dr = rc.getDateRange();
      Date date = dr.getBeginTime();
      if (date != null) {
        criteria.add(Restrictions.ge(TrackerItemRestrictions.getSqlColumnName(labelId.intValue()), date));
      }
      date = dr.getEndTime();
      if (date != null) {
        criteria.add(Restrictions.lt(TrackerItemRestrictions.getSqlColumnName(labelId.intValue()), date));
      }
    } else if (!label.isUserDefined() && labelId.intValue() != 0 && labelId.intValue() != 3
        && labelId.intValue() != 80 && labelId.intValue() != 10
        && labelId.intValue() != 11) {
      // Reached for built-in fields other than the listed ids; reference fields and choice fields
      // get separate criteria.
      if (TrackerItemFieldHandler.fieldIsReference(label)) {
        this.addReferenceCriterion(criteria, rc, label);
      } else {
        this.addChoiceCriterion(criteria, rc, label);
      }
    } else {
      // User-defined fields and the listed built-in ids are compared by operator and operand.
      this.addFieldCriterion(criteria, rc, label);
    }
  }

  protected void addFieldCriterion(Criteria criteria, ReportColumn rc, TrackerLayoutLabelDto label) {
    // The in-values must hold an operator and then an operand, so fewer than two values add
    // nothing.
    if (rc == null || rc.getInValues() == null || rc.getInValues().size() < 2 || label == null) {
      return;
    }
    criteria.add(new TrackerItemFieldCriterion(label, TrackerItemFieldCriterion.getOperator(rc.getInValues().get(0), rc.isNot()), rc.getInValues().get(1)));
  }

  protected void addReferenceCriterion(Criteria criteria, ReportColumn rc, TrackerLayoutLabelDto label) {
    if (rc == null || rc.getInValues() == null || label == null || !TrackerItemFieldHandler.fieldIsReference(label)) {
      return;
    }
    // The user is passed along with the reference values.
    criteria.add(new TrackerItemChoiceCriterion(user, rc.isNot()).addLabelReferenceValues(label, rc.getInValues()));
  }

  /**
   * Each value is either a single choice id or a composite joined by "_" whose parts hold the id
   * after their last "-". For example, "3-7_4-9" adds 7 and 9, "2-8" adds 8, and "5" adds 5. A
   * null value is added as it is.
   */
  protected void addChoiceCriterion(Criteria criteria, ReportColumn rc, TrackerLayoutLabelDto label) {
    if (rc == null || rc.getInValues() == null || label == null || !label.isChoiceField()) {
      return;
    }

    TrackerItemChoiceCriterion criterion = new TrackerItemChoiceCriterion(rc.isNot());
    for (String value : rc.getInValues()) {
      if (value==null || (value.indexOf("_")==-1 && value.indexOf("-")==-1)) {
        criterion.addLabelChoiceValue(label.getId(), value);
        continue;
      }

      String[] values = value.split("_");
      for (int i = 0; i < values.length; i++) {
        String[] parts = values[i].split("-");
        criterion.addLabelChoiceValue(label.getId(), parts[parts.length - 1]);
      }
    }

    // When no choice value was collected, no criterion is added.
    if (!criterion.isEmpty()) {
      criteria.add(criterion);
    }
  }
}
