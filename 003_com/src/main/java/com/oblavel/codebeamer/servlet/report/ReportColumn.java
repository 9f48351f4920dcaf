package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.struts.DateRange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * ReportColumn.
 * 
 * A column of a report query, used for selecting, filtering and ordering. A DATE column holding two
 * values describes a date range: either the DURATION_KEY followed by the duration, or the begin and end date.
 */
public class ReportColumn implements Serializable {
	public static final int TEXT = -1;
	public static final int INTEGER= 1;
	public static final int DECIMAL= 2;
	public static final int DATE = 3;
	public static final String DURATION_KEY = "duration";
	
	private String label_id;
	private String name;
	private String printableName;
	/**
	 * leads the ordering
	 */
	private String order = "asc";
	/**
	 * TO determine the type of restriction on the column
	 */
	private int type = INTEGER;
	/**
	 * indicates if column is visible yes|no
	 */
	private boolean visible = true;
	/**
	 * Values of the restriction, may be null.
	 */
	private List<String> inValues;
	/**
	 * indicates if it's inverted restriction
	 */
	private boolean not = false;
	
	/**
	 * Sets the type of restriction on the column.
	 *
	 * @param type the type of restriction on the column.
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Gets the type of restriction on this column
	 *
	 * @return the type of restriction on this column
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Checks if this restriction is integer or not.
	 * 
	 * @return true if this restriction is integer
	 */
	public boolean isInteger() {
		return type == INTEGER;
	}
	
	/**
	 * Checks if this restriction is decimal or not.
	 * 
	 * @return true if this restriction is decimal
	 */
	public boolean isDecimal() {
		return type == DECIMAL;
	}


	/**
	 * Checks if this restriction is String or not.
	 * 
	 * @return true if this restriction is TEXT
	 */
	public boolean isString() {
		return type == TEXT;
	}
	
	/**
	 * Checks if this restriction is Date or not.
	 * 
	 * @return true if this restriction is date
	 */
	public boolean isDate() {
		return type == DATE;
	}
	
	/**
	 * Checks if this restriction is date range or not.
	 * 
	 * @return true if this restriction is date range
	 */
	public boolean isDateRange() {
		// Only exactly two values count as a range, so a DATE column filtered by a single value or
		// a longer list is never read back as a DateRange.
		return type == DATE && inValues != null && inValues.size() ==2;
	}
	
	/**
	 * Sets a proper date range for this restriction.
	 * 
	 * @param range the date range restriction
	 */
	public void setDateRange(DateRange range) {
		// Setting the type first makes any earlier TEXT or numeric column a date range; the old
		// values are cleared so the list always ends up with exactly two entries.
		this.type = DATE;
		if (this.inValues == null) {
			inValues = new ArrayList<String>(2);
		} else {
			inValues.clear();
		}
		if (range.isDuration()) {
			inValues.add(DURATION_KEY);
			inValues.add(range.getDuration());
		} else {
			inValues.add(range.getBeginDate());
			inValues.add(range.getEndDate());
		}
	}

	/**
	 * @see DateRange
	 */
	public DateRange getDateRange() {
		DateRange range = null;
		if (isDateRange()) {
			// A first value equal to DURATION_KEY marks a duration range; any other first value is
			// taken as the begin date and the second as the end date.
			if (DURATION_KEY.equals(inValues.get(0))) {
				range = new DateRange(inValues.get(1));
			} else {
				range = new DateRange(inValues.get(0), inValues.get(1));
			}
		}
		return range;
	}
	
	/**
	 * Returns a list of values for this restriction.
	 * 
	 * @return a list of values for this restriction.
	 */
	public List<String> getInValues() {
		// Never returns null, so callers can check size() directly; the empty list is shared and
		// immutable, so adding to it fails.
		return inValues != null ? inValues : Collections.EMPTY_LIST;
	}
	
	/**
	 * Adds the value to the values of this restriction.
	 * 
	 * @param value the value of this restriction
	 */
	public void setValue(String value) {
		addInValue(value);
	}

	/**
	 * Adds the value as an EXPLICIT value.
	 * 
	 * @param value the EXPLICIT value of this restriction
	 */
	public void addInValue(String value) {
		if (inValues == null) {
			inValues = new ArrayList<String>(4);
		}
		// Blank or whitespace-only values are stored as null, so a filter such as " " counts as
		// empty in isNullValue().
		inValues.add(StringUtils.trimToNull(value));
	}

	/**
	 * Whether all of the values are NULL or not.
	 *
	 * @return true if there are no values or every value is NULL
	 */
	public boolean isNullValue() {
		// With no list, an empty list, or only nulls, the result is true; one non-null value makes
		// it false.
		boolean isNull = true;
		if (inValues != null && !inValues.isEmpty()) {
			for (Iterator iter=inValues.iterator(); iter.hasNext();) {
				Object element = iter.next();
				if (element != null) {
					isNull = false;
					break;
				}
			}
		}

		return isNull;
	}

	/**
	 * Sets the label id for the field this column is based on.
	 * 
	 * @param value label id.
	 */
	public void setLabelId(String value) {
		this.label_id = value;
	}
	
	/**
	 * Gets the label id for the field this restriction is based on.
	 * 
	 * @return the label id for the field this column is based on.
	 */
	public String getLabelId() {
		return label_id;
	}
	
	public void setString(String value) {
		addInString(value);
	}
	
	public void addInString(String value) {
		// Any string added switches the whole column to TEXT, including values added earlier under
		// another type.
		this.type = ReportColumn.TEXT;
		addInValue(value);
	}
	
	/**
	 * Gets the name of the column this column is based on.
	 * 
	 * @return the name of the column this column is based on.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name of the column this column is based on.
	 * 
	 * @param name the name of this restriction
	 */
	public void setName(String name) {
		// Blank names become null, which the lookups in ReportQuery treat as "no name" instead of
		// matching an empty name.
		this.name = StringUtils.trimToNull(name);
	}

	/**
	 * Gets the name of the order parameter for this column.
	 * 
	 * @return the name of the order parameter for this column.
	 */
	public String getOrder() {
		return order;
	}
	
	/**
	 * Sets the name of the order parameter for this column.
	 * 
	 * @param order the name of the order parameter for this column.
	 */
	public void setOrder(String order) {
		// Normalizes to "ASC" or "DESC"; anything not starting with "DES" in any case, e.g. "down"
		// or "x", becomes "ASC". The field's initial value "asc" stays lower case until this
		// setter runs.
		if (order == null || order.trim().length()==0)
			this.order = "ASC";
		else {
			this.order = order.trim();
			if (this.order.toUpperCase().startsWith("DES"))
				this.order = "DESC";
			else
				this.order = "ASC";
		}
	}

	/**
	 * Whether members of this column will be visible in the result.
	 * 
	 * @return true if this column is visible
	 */
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Sets whether members of this column will be visible in the result.
	 * 
	 * @param visible whether members of this column will be visible in the result
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Gets the printable name for this column.
	 * 
	 * @return the printable name for this column.
	 */
	public String getPrintableName() {
		return printableName;
	}
	
	/**
	 * Sets the printable name for this column.
	 * 
	 * @param printabel the printable name for this column.
	 */
	public void setPrintableName(String printabel) {
		this.printableName = StringUtils.trimToNull(printabel);
	}

	/**
	 * Whether this column is made upon a NOT restriction.
	 * 
	 * @return true if this restriction is made upon a NOT restriction.
	 */
	public boolean isNot() {
		return not;
	}
	
	public void setNot(boolean not) {
		this.not = not;
	}
	
	@Override
	public String toString() {
		// Returns null when no name has been set.
		return this.name;
	}
}
