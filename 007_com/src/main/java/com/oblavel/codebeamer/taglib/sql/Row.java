package com.oblavel.codebeamer.taglib.sql;

import java.util.LinkedHashMap;

/**
 * One row of a {@link ResultSet}: the values by column name, in column order. The column names
 * are converted by {@link #convertName(String)}, as the result set's column names are.
 */
@SuppressWarnings("serial")
public class Row extends LinkedHashMap<String, Object> {

	/**
	 * @param values the values of the row
	 * @param columnNames the names of the columns, in the order of the values
	 */
	public Row(Object[] values, Object[] columnNames) {
		// The capacity is twice the column count, so the map does not resize under the default
		// load factor.
		super(columnNames.length * 2);
		for (int i = 0; i < columnNames.length; i++) {
			// Extra values are ignored and missing ones become null. A null name becomes "null",
			// and with duplicate converted names the later value wins at the first position.
			put(convertName(String.valueOf(columnNames[i])), i < values.length ? values[i] : null);
		}
	}

	/**
	 * Converts a column name to the key of the rows: a name written in upper case only (as some
	 * databases return the column labels) becomes lower case, e.g. "TRACKER_ID" gives
	 * "tracker_id"; other names, e.g. bean property names, stay as they are.
	 */
	public static String convertName(String name) {
		// A name without letters, e.g. "123", stays as it is, and so does a mixed-case one such as
		// "trackerId".
		if (name != null && name.equals(name.toUpperCase()) && !name.equals(name.toLowerCase())) {
			return name.toLowerCase();
		}
		return name;
	}
}
