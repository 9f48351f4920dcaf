/*
 * Keeps the columns of a report query in separate lists (selected, filter, order-by, history) plus
 * an optional extra where condition, and writes them out as a DOM "query" element. Filter and
 * order-by columns are resolved against the selected columns through findColumnOffset, which
 * matches on label id or name. getFilterColumns fills missing names and label ids from the
 * matching selected column, and getOrderByColumns puts the selected column object itself in the
 * result. Lists are created lazily on first add, so the getters return empty lists until then.
 * appendChild reads everything through these getters, so its output reflects the resolved columns.
 */
package com.oblavel.codebeamer.servlet.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * ReportQuery.
 * 
 * The query defines the selected and filtered columns and other options.
 */
public class ReportQuery {
	private static final Logger logger = Logger.getLogger(ReportQuery.class); 

	protected static final String RULE_PREFIX = "report/query";

	private Report report;
	private List<ReportColumn> selectedColumns;
	private List<ReportColumn> historyFields;
	private List<ReportColumn> orderByColumns;
	private List<ReportColumn> filterColumns;
	private String extraWhere;

	public Report getReport() {
		return report;
	}

	public void setReport(Report rep) {
		this.report = rep;
	}
	
	public void addFilterColumn(ReportColumn col) {
		if (col != null) {
			if (filterColumns == null) {
				filterColumns = new ArrayList<ReportColumn>();
			}
			filterColumns.add(col);
		}
	}
	
	/**
	 * Collects the columns whose name equals the pattern exactly. The result starts as the shared
	 * immutable empty list and becomes an ArrayList only on the first match, so callers must not
	 * add to an empty result. A null list or pattern gives an empty list.
	 */
	protected List<ReportColumn> getMatchingColumns(List<ReportColumn> columns, String pattern) {
		List<ReportColumn> cols = Collections.emptyList();
		if (columns != null && pattern != null) {
			for (ReportColumn rc : columns) {
				if (pattern.equals(rc.getName())) {
					if (cols.isEmpty()) {
						cols = new ArrayList<ReportColumn>(2);
					}
					cols.add(rc);
				}
			}
		}
		return cols;
	}

	public List<ReportColumn> getFilterColumns(String name) {
		return getMatchingColumns(filterColumns, name);
	}
	
	/**
	 * Changes the stored filter columns in place before returning them, and returns a read-only
	 * view of the list.
	 */
	public List<ReportColumn> getFilterColumns() {
		if (this.filterColumns != null) {
			for (ReportColumn c : filterColumns) {
				ReportColumn sc = findColumn(c);
				if (sc != null) {
					// fill in the missing name or label id from the matching selected column
					if (c.getName() == null) {
						c.setName(sc.getName());
					}
					if (c.getLabelId() == null) {
						c.setLabelId(sc.getLabelId());
					}
				}
			}
		}
		return filterColumns != null ? Collections.unmodifiableList(filterColumns) : Collections.EMPTY_LIST;
	}

	public void addSelectColumn(ReportColumn col) {
		if (col != null) {
			if (selectedColumns == null) {
				selectedColumns = new ArrayList<ReportColumn>();
			}
			selectedColumns.add(col);
		}
	}
	
	public List<ReportColumn> getSelectedColumns(String name) {
		return getMatchingColumns(selectedColumns, name);
	}
	
	public List<ReportColumn> getSelectedColumns() {
		return selectedColumns != null ? Collections.unmodifiableList(selectedColumns) : Collections.EMPTY_LIST;
	}
	
	/**
	 * Returns the index of the first column whose label id or name equals that of c, or -1. A null
	 * label id or name on c is not compared, so a column with both null never matches. Example:
	 * for [A(label "1"), B(name "x")] and c(label null, name "x"), A fails and B matches, giving
	 * 1.
	 */
	protected int findColumnOffset(List<ReportColumn> columns, ReportColumn c) {
		if (c != null && columns!= null && !columns.isEmpty()) {
			// try to find column by LABEL_ID or NAME
			String label_id = c.getLabelId();
			String name = c.getName();
			int counter = 0;
			for (Iterator<ReportColumn> it=columns.iterator(); it.hasNext(); counter++) {
				ReportColumn rc = it.next();
				if ( (label_id != null && label_id.equals(rc.getLabelId())) ||
					 (name != null && name.equals(rc.getName())) ) {
					return counter;
				}
			}
		}
		return -1;
	}
	
	public int findSelectedColumnOffset(ReportColumn c) {
		return findColumnOffset(selectedColumns, c);
	}
	
	/**
	 * Returns the selected column object itself, so a caller that changes it changes the selected
	 * column.
	 */
	private ReportColumn findColumn(ReportColumn c) {
		int off = findSelectedColumnOffset(c);
		return off >= 0 ? (ReportColumn)selectedColumns.get(off) : null;
	}

	public List<ReportColumn> getHistoryFields() {
		return historyFields != null ? Collections.unmodifiableList(historyFields) : Collections.EMPTY_LIST;
	}
	
	/**
	 * contains uses equals, which ReportColumn does not override, so only the same object added
	 * twice is rejected.
	 */
	public void addHistoryField(ReportColumn field) {
		if (field != null) {
			if (this.historyFields == null) {
				this.historyFields = new ArrayList<ReportColumn>(4);
			}
			if (!historyFields.contains(field))
				historyFields.add(field);
		}
	}

	/**
	 * Filters the resolved list, so matching is done on the names taken from the selected columns.
	 */
	public List<ReportColumn> getOrderByColumns(String name) {
		return getMatchingColumns(getOrderByColumns(), name);
	}
	
	/**
	 * Without any selected columns this returns an empty list even when order-by columns exist.
	 * Each order-by column that matches a selected column is replaced by that column, and its
	 * order is copied onto it, which changes the selected column. Example: order-by [c1(label "7",
	 * DESC), c2(label "7", ASC)] both match selected s(label "7"). c1 gives s with DESC, and c2 is
	 * skipped because "7" is already in tbl.
	 */
	public List<ReportColumn> getOrderByColumns() {
		if (selectedColumns!=null && orderByColumns != null && !orderByColumns.isEmpty()) {
			List<ReportColumn> cols = new ArrayList<ReportColumn>(orderByColumns.size());
			HashMap<String,ReportColumn> tbl = new HashMap<String,ReportColumn>(orderByColumns.size());
			for (ReportColumn c : orderByColumns) {
				ReportColumn sc = findColumn(c);
				if (sc != null) {
					String label_id = sc.getLabelId();
					if (label_id != null && tbl.get(label_id) != null)
						continue;
					else if (label_id != null) 
						tbl.put(label_id, sc);
				}
				ReportColumn oc = sc == null ? c : sc;
				oc.setOrder(c.getOrder());
				cols.add(oc);
			}
			return cols;
		} else {
			return Collections.emptyList();
		}
	}
	
	public void addOrderByColumn(ReportColumn col) {
		addOrderByColumn(-1, col);
	}

	/**
	 * An offset of -1 appends. Any other offset inserts there and must lie between 0 and the list
	 * size, or add throws IndexOutOfBoundsException. A column that matches an existing order-by
	 * column by label id or name is ignored.
	 */
	public void addOrderByColumn(int offset, ReportColumn col) {
		if (col != null) {
			if (orderByColumns == null) {
				orderByColumns = new ArrayList<ReportColumn>(2);
			}
			if (findColumnOffset(orderByColumns, col) == -1) {
				if (offset == -1) {
					offset = orderByColumns.size();
				}
				orderByColumns.add(offset, col);
			}
		}
	}

	public String getExtraWhere() {
		return extraWhere;
	}

	/**
	 * The text is trimmed, and blank input becomes null. The prefix check runs on a lowercased
	 * copy, so "TASK.undefined3='Old'" is dropped as well.
	 */
	public void setExtraWhere(String where) {
		this.extraWhere = StringUtils.trimToNull(where);
		
		if (extraWhere != null) {
			// conditions on "undefined" columns are obsolete, they are replaced with no condition at all
			String lowerCaseWhere = extraWhere.toLowerCase();
			if (lowerCaseWhere.startsWith("undefined") || lowerCaseWhere.startsWith("task.undefined")) {
				logger.warn("To assure compatibility setting extraWhere <" + extraWhere + "> to null");
				
				extraWhere = null;
			}
		}
	}

	/**
	 * The query element is attached to parent first, and its children are added afterwards.
	 */
	public void appendChild(Document doc, Node parent) {
		Element queryElement = doc.createElement("query");
		parent.appendChild(queryElement);

		Element columnsElement = doc.createElement("columns");
		for (ReportColumn c : getSelectedColumns()) {
			Element col = doc.createElement("column");
			col.setAttribute("name", c.getName());
			if (c.getLabelId() != null) {
				col.setAttribute("label-id", c.getLabelId());
			}
			col.setAttribute("visible", Boolean.toString(c.isVisible()));
			columnsElement.appendChild(col);
		}
		queryElement.appendChild(columnsElement);

		// unparse filtered columns
		if (this.getFilterColumns() != null) {
			Element filterElement = doc.createElement("filters");
			for (ReportColumn c : getFilterColumns()) {
				Element col = doc.createElement("column");
				col.setAttribute("name", c.getName());
				if (c.getLabelId() != null) {
					col.setAttribute("label-id", c.getLabelId());
				}
				col.setAttribute("type", Integer.toString(c.getType()));
				col.setAttribute("not", Boolean.toString(c.isNot()));
				List<String> inValues = c.getInValues();
				// A single value goes into an attribute. Zero or several values become "in" child
				// elements, so an empty value list leaves the column with neither.
				if (inValues.size() == 1) {
					col.setAttribute("value", inValues.get(0));
				} else {
					for (Iterator iter=inValues.iterator(); iter.hasNext(); ) {
						String value = (String) iter.next();
						Element inElement = doc.createElement("in");
						inElement.setAttribute("value", value);
						col.appendChild(inElement);
					}
				}

				filterElement.appendChild(col);
			}
			queryElement.appendChild(filterElement);
		}

		// extra
		if (this.getExtraWhere() != null) {
			Text textNode = doc.createTextNode(getExtraWhere());
			Element element = doc.createElement("extra-where");
			element.appendChild(textNode);
			queryElement.appendChild(element);
		}

		// unparse ordered columns
		if (this.getOrderByColumns() != null && !getOrderByColumns().isEmpty()) {
			Element element = doc.createElement("order-by");
			queryElement.appendChild(element);
			for (ReportColumn c: getOrderByColumns()) {
				Element col = doc.createElement("column");
				col.setAttribute("name", c.getName());
				if (c.getLabelId() != null) {
					col.setAttribute("label-id", c.getLabelId());
				}
				col.setAttribute("order", c.getOrder());
				element.appendChild(col);
			}
		}

		// unparse history fields
		if (this.getHistoryFields() != null && !getHistoryFields().isEmpty()) {
			Element element = doc.createElement("history");
			queryElement.appendChild(element);
			for (ReportColumn c: getHistoryFields()) {
				List<String> inValues = c.getInValues();
				Element fld = doc.createElement("field");
				fld.setAttribute("name", c.getName());
				if (c.getLabelId() != null) {
					fld.setAttribute("label-id", c.getLabelId());
				}
				if (inValues.size() == 1) {
					fld.setAttribute("value", (String) inValues.get(0));
				} else {
					for (Iterator iter=inValues.iterator(); iter.hasNext(); ) {
						String value = (String) iter.next();
						Element inElement = doc.createElement("in");
						inElement.setAttribute("value", value);
						fld.appendChild(inElement);
					}
				}
				element.appendChild(fld);
			}
		}
	}
}
