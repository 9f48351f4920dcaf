package com.oblavel.codebeamer.servlet.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Report query structure. 
 */
public class ReportQuery {
    /**
     * Class logger.
     */
    private static final Logger logger = Logger.getLogger(ReportQuery.class);

    // Digester rule paths
    protected final static String RULE_PREFIX = "report/query";

    private Report report;

    /**
     * List of selected columns.
     */
    private List<ReportColumn> selectedColumns;
    
    /**
     * List of history fields
     */
    private List<ReportColumn> historyFields;

    /**
     * List of columns for ORDER BY.
     */
    private List<ReportColumn> orderByColumns;

    /**
     * List of filter columns.
     */
    private List<ReportColumn> filterColumns;

    /**
     * Summary fields
     */
    private List<ReportColumn> summaryColumns;

    /**
     * Extra WHERE clause.
     */
    private String extraWhere;

    /**
     * @return the report
     */
    public Report getReport() {
        return report;
    }

    /**
     * @param report the report to set
     */
    public void setReport(Report report) {
        this.report = report;
    }

    /**
     * Adds the given report column to filter columns.
     *
     * @param column the {@link ReportColumn} to add.
     */
    public void addFilterColumn(final ReportColumn column) {
        if (column != null) {
            if (filterColumns == null) {
                filterColumns = new ArrayList<ReportColumn>();
            }
            filterColumns.add(column);
        }
    }

    /**
     * Compares exact names only, with no wildcards. The empty result is an immutable shared list,
     * and a new list is allocated only on the first match.
     */
    protected List<ReportColumn> getMatchingColumns(final List<ReportColumn> columns, final String pattern) {
        List<ReportColumn> list = Collections.emptyList();

        if (columns != null && pattern != null) {            
            for (ReportColumn rc : columns) {
                // TODO: implement filter constraints
                if (pattern.equals(rc.getName())) {
                    if (list.isEmpty()) {
                        list = new ArrayList<ReportColumn>(2);
                    }
    
                    list.add(rc);
                }
            }
        }
        return list; // note: _must_ return non-null list
    }

    /**
     * Return a list of filters which match the given pattern.
     *
     * @param pattern the pattern to find.
     *
     * @return a list of filters which matches the given pattern.
     */
    public List<ReportColumn> getFilterColumns(final String pattern) {
        return getMatchingColumns(filterColumns, pattern);
    }

    /**
     * @return the list of filter which could be used with its own column.
     */
    public List<ReportColumn> getFilterColumns() {
        if (filterColumns != null) {
            for (ReportColumn c : filterColumns) {
                // try to use selected columns as template in order to vitalize missing filter attributes
                ReportColumn sc = findColumn(c);
                if (sc != null) {
                    if (c.getName() == null) {
                        c.setName(sc.getName());
                    }
                    if (c.getLabelId() == null) {
                        c.setLabelId(sc.getLabelId());
                    }
                }
            }
        }

        // Never returns null, so the null check in appendChild is always true.
        return (filterColumns != null) ? Collections.unmodifiableList(filterColumns) : Collections.emptyList();
    }

    public List<String> getTrackerIds() {
        // TODO: refactor hard-coded  type_id
        List<ReportColumn> list = getFilterColumns("TASK.type_id");
        if (list == null || list.isEmpty()) {
            list = getFilterColumns("TRACKER.id");
        }
        if (list != null && list.size() > 0) {
            // The live in-values list is returned, so callers share it with the column.
            return list.get(0).getInValues();
        }
        else {
            // no tracker id filter found
            logger.error("No filter column for tracker ids found");
        }

        return Collections.emptyList();
    }

    public boolean mapTrackerIds(final Map<Integer, Integer> trackerMap) {
        boolean modified = false;

        if (trackerMap != null && trackerMap.size() > 0) {
            // TODO: refactor hard-coded type_id
            List<ReportColumn> list = getFilterColumns("TASK.type_id");
            if (list == null || list.isEmpty()) {
                list = getFilterColumns("TRACKER.id");
            }
            if (list != null && list.size() > 0) {
                for (ReportColumn column : list) {
                    if (column.getInValues() != null) {
                        // Editing through the iterator rewrites the stored ids, because
                        // getInValues returns the live list.
                        final ListIterator<String> it = column.getInValues().listIterator();
                        while (it.hasNext()) {
                            try {
                                // Non-numeric or null entries throw, and the catch leaves them
                                // unchanged. Unmapped ids also stay as they are.
                                final Integer trackerId = NumberUtils.createInteger(it.next());
                                
                                final Integer newTrackerId = trackerMap.get(trackerId);
                                if (newTrackerId != null) {
                                    it.set(newTrackerId.toString());
                                    modified = true;
                                }
                            } catch (Throwable ex) {}
                        }
                    }
                }
            }
        }

        return modified;
    }

    /**
     * Adds the colum to the list of selected columns, creates the selected column list if needed.
     *
     * @param column the {@link ReportColumn} to add.
     */
    public void addSelectColumn(final ReportColumn column) {
        if (column != null) {
            if (selectedColumns == null) {
                selectedColumns = new ArrayList<ReportColumn>();
            }
            selectedColumns.add(column);
        }
    }

    /**
     * Return a list of selected which match the given pattern.
     *
     * @param pattern the pattern to find.
     *
     * @return a list of selected column which matches the given pattern.
     */
    public List<ReportColumn> getSelectedColumns(final String pattern) {
        return getMatchingColumns(selectedColumns, pattern);
    }

    /**
     * Return a list of selected columns.
     *
     * @return a list of selected columns.
     */
    public List<ReportColumn> getSelectedColumns() {
        return (selectedColumns != null) ? Collections.unmodifiableList(selectedColumns) : Collections.emptyList();
    }

    /**
     * Returns the offset of the first matching column within columns.
     */
    protected int findColumnOffset(final List<ReportColumn> columns, final ReportColumn column) {
        if (column != null && columns != null && !columns.isEmpty()) {
            String label_id = column.getLabelId(), name = column.getName(); 
    
            int counter = 0;
            // The counter advances with the iterator, so its value is the index of rc.
            for (Iterator<ReportColumn> it = columns.iterator(); it.hasNext(); ++counter) {
                final ReportColumn rc = it.next();
                // A match on either label id or name is enough, and label id is checked first.
                if ((label_id != null && label_id.equals( rc.getLabelId()) || 
                     (name != null && name.equals( rc.getName()) ))) {
                    return counter;
                }
            }
        }
        return -1;
    }
    
    public int findSelectedColumnOffset(final ReportColumn column) {
        return findColumnOffset(selectedColumns, column);
    }
    
    /**
     * Returns the first matching selected column.
     */
    private ReportColumn findColumn(final ReportColumn c) {
        int off = findSelectedColumnOffset(c);
        return (off >= 0) ? selectedColumns.get(off) : null; 
    }

    /**
     * Returns a list of selected columns to query the history.
     * 
     * @return a list of selected columns to query the history.
     */
    public List<ReportColumn> getHistoryFields() {
        return (historyFields != null) ? Collections.unmodifiableList(historyFields) : Collections.emptyList();
    }

    /**
     * Adds the given report column to the history fields.
     * 
     * @param column the {@link ReportColumn} to add.
     */
    public void addHistoryField(final ReportColumn column) {
        if (column != null) {
            if (historyFields == null) {
                historyFields = new ArrayList<ReportColumn>(4);
            }

            // contains uses identity here, so this check only drops the very same instance added
            // twice.
            if (!historyFields.contains(column)) {
                historyFields.add(column);
            }
        }
    }

    /**
     * Returns order by columns matching the given pattern.
     * 
     * @param pattern the column name to match
     * 
     * @return the columns of order by which match the given pattern.
     */
    public List<ReportColumn> getOrderByColumns(final String pattern) {
        return getMatchingColumns(getOrderByColumns(), pattern);
    }

    /**
     * Returns columns to be ordered by.
     *
     * @return a copy of order by columns.
     */
    public List<ReportColumn> getOrderByColumns() {
        // Without selected columns this returns an empty list even when order-by columns exist.
        if (selectedColumns != null && orderByColumns != null && !orderByColumns.isEmpty()) {
            final List<ReportColumn> cols = new ArrayList<ReportColumn>(orderByColumns.size());
            final HashMap<String, ReportColumn> tbl = new HashMap<String, ReportColumn>(orderByColumns.size());
            for (ReportColumn c : orderByColumns) {
                ReportColumn sc = findColumn(c); // try to use selected columns as template in order to vitalize missing attributes  
                if (sc != null) {
                    String label_id = sc.getLabelId();
                    if (label_id != null) {
                        // check for duplication
                        if (tbl.get(label_id) != null) {
                            continue;
                        }
                        tbl.put(label_id, sc);
                    }                    
                }
                final ReportColumn oc = (sc == null) ? c : sc;
                // The selected column is shared, so the order direction from the order-by entry
                // has to be copied onto it. Otherwise the selected column's own order would be
                // used.
                oc.setOrder(c.getOrder()); // very important!
                cols.add(oc);
            }
            return cols;
        }

        return Collections.emptyList();
    }

    public void addOrderByColumn(final ReportColumn column) {
        addOrderByColumn(-1, column);
    }

    /**
     * Inserts a column list to be ordered.
     * 
     * @param index the column offset, -1 for the end.
     * @param column the ReportColumn to add at the given offset.
     */
    public void addOrderByColumn(int index, final ReportColumn column) {
        if (column != null) {
            if (orderByColumns == null) {
                orderByColumns = new ArrayList<ReportColumn>(2);
            }
            // Skips columns that already match on label id or name. The index must lie between 0
            // and the size, or add throws.
            if (findColumnOffset(orderByColumns, column) == -1) {
                if (index == -1) {
                    index = orderByColumns.size();
                }
                orderByColumns.add(index, column);
            }
        }
    }

    public List<ReportColumn> getSummaryColumns() {
        // May return null; unlike the other getters, this one is not wrapped.
        return summaryColumns;
    }

    public void setSummaryColumns(final List<ReportColumn> summaryColumns) {
        this.summaryColumns = summaryColumns;
    }

    public void addSummaryColumn(final ReportColumn column) {
        if (column != null) {
            if (summaryColumns == null) {
                summaryColumns = new ArrayList<ReportColumn>(4);
            }

            if (!summaryColumns.contains(column)) {
                summaryColumns.add(column);
            }
        }
    }

    /**
     * @return the extraWhere
     */
    public String getExtraWhere() {
        return extraWhere;
    }

    /**
     * Sets the extra where statement. 
     * Note: resets it to null if it starts with 'undefined' for compatibility reasons.
     * 
     * @param value the value to set.
     */
    public void setExtraWhere(final String value) {
        extraWhere = StringUtils.trimToNull( value);    
        
        if (extraWhere != null) {
            final String lowerCaseWhere = extraWhere.toLowerCase();
            // Compared in lower case, so "Undefined" and "TASK.UNDEFINED" are also cleared.
            if (lowerCaseWhere.startsWith("undefined") ||
                lowerCaseWhere.startsWith("task.undefined")) {
                logger.warn("To assure compatibility setting extraWhere <" + extraWhere + "> to null");
                extraWhere = null;
            }
        }
    }

    /**
     * Appends this ReportQuery to the parent element & document.
     */
    public void appendChild(final Document doc, final Node parent) {
        final Element queryElement = doc.createElement("query");
        parent.appendChild(queryElement);

        // columns
        final Element columnsElement = doc.createElement("columns");
        for (final ReportColumn c : getSelectedColumns()) { 
            final Element col = doc.createElement("column");
            // A null name goes straight to setAttribute, while a label id is written only when
            // present.
            col.setAttribute("name", c.getName());
            if (c.getLabelId() != null) {
                col.setAttribute("label-id", c.getLabelId());
            }
            col.setAttribute("visible", Boolean.toString( c.isVisible()));
            columnsElement.appendChild(col);
        }
        queryElement.appendChild(columnsElement);
        
        // filters
        if (getFilterColumns() != null) {
            final Element filterElement = doc.createElement("filters");
            for (final ReportColumn c : getFilterColumns()) {
                final Element col = doc.createElement("column");
                col.setAttribute("name", c.getName());
                if (c.getLabelId() != null) {
                    col.setAttribute("label-id", c.getLabelId());
                }
                col.setAttribute("type", Integer.toString(c.getType()));
                col.setAttribute("not", Boolean.toString(c.isNot()));
                final List<String> inValues = c.getInValues();
                // One value is written as an attribute and several as in children. An empty list
                // writes neither, and the column type is kept in the "type" attribute.
                if (inValues.size() == 1) {
                    col.setAttribute("value", inValues.get(0));
                }
                else {
                    for (final String value : inValues) {
                        final Element inElement = doc.createElement("in");
                        inElement.setAttribute("value", value);
                        col.appendChild(inElement);
                    }
                }
                
                filterElement.appendChild(col);
            }
            queryElement.appendChild(filterElement);
        }
        
        // extra where
        if (getExtraWhere() != null) {
            final Text textNode = doc.createTextNode(getExtraWhere());
            final Element element = doc.createElement("extra-where");
            element.appendChild(textNode);
            queryElement.appendChild(element);
        }
        
        // order by
        if (getOrderByColumns() != null && !getOrderByColumns().isEmpty()) {
            final Element element = doc.createElement("order-by");
            queryElement.appendChild(element);
            
            for (final ReportColumn c : getOrderByColumns()) {
                final Element col = doc.createElement("column");
                col.setAttribute("name", c.getName());
                if (c.getLabelId() != null) {
                    col.setAttribute("label-id", c.getLabelId());
                }
                col.setAttribute("order", c.getOrder());
                element.appendChild(col);
            }
        }
        
        // history fields
        if (getHistoryFields() != null && !getHistoryFields().isEmpty()) {
            final Element element = doc.createElement("history");
            queryElement.appendChild(element);
            
            for (final ReportColumn c : getHistoryFields()) {
                final List<String> inValues = c.getInValues();
                
                final Element fld = doc.createElement("field");
                fld.setAttribute("name", c.getName());
                if (c.getLabelId() != null) {
                    fld.setAttribute("label-id", c.getLabelId());
                }
                if (inValues.size() == 1) {
                    fld.setAttribute("value", inValues.get(0));
                }
                else {
                    for (final String value : inValues) {
                        final Element inElement = doc.createElement("in");
                        inElement.setAttribute("value", value);
                        fld.appendChild(inElement);
                    }
                }
                element.appendChild(fld);
            }
        }
        
        // summary columns
        if (getSummaryColumns() != null && getSummaryColumns().size() > 0) {
            final Element element = doc.createElement("summary");
            queryElement.appendChild(element);
            
            for (final ReportColumn c : getSummaryColumns()) {
                final Element col = doc.createElement("column");
                col.setAttribute("name", c.getName());
                if (c.getLabelId() != null) {
                    col.setAttribute("label-id", c.getLabelId());
                }
                element.appendChild(col);
            }
        }
    }
}
