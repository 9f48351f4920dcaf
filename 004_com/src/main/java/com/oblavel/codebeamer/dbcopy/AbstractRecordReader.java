/*
 * Reads one row of a JDBC result set into Java values, column by column. The getter is chosen by
 * the source column's JDBC type, except for a fixed list of table.column names that are always
 * read as binary. readOneRecord fills readObjects in the order of the columns list. It passes each
 * value, with its source and destination JDBC types, to handleColumnValue, which subclasses
 * implement. getRecordLog dumps the last row read, showing binary values by size or a placeholder
 * instead of their content.
 */
package com.oblavel.codebeamer.dbcopy;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

abstract class AbstractRecordReader {
	protected final List columns;
	protected String tableName;
	protected Map destColumnTypes;
	/**
	 * Values of the most recent row, where index i matches columns.get(i). It is null until
	 * readOneRecord has run, so getRecordLog needs a read first.
	 */
	List readObjects;
	String srcDbName;

	public AbstractRecordReader(final List columns, String tableName, Map destColumnTypes, String srcDbName) {
		this.columns = columns;
		this.tableName = tableName;
		this.destColumnTypes = destColumnTypes;
		this.srcDbName = srcDbName;
	}

	public StringBuffer getRecordLog() {
		return buildRecordLog(columns, readObjects);
	}
	/** get a dump of the values, which won't dump ID:s for Blobs. */
	private static StringBuffer buildRecordLog(List columns, List readObjects) {
		StringBuffer recordLog = new StringBuffer(10000);
		recordLog.append("<record>\n");
		// Loops over the values read, not over the column names, so a row cut short by a failing
		// read logs only the values it got.
		for (int i = 0; i < readObjects.size(); i++) {
			Object readObject = readObjects.get(i);
			recordLog.append(columns.get(i)).append("=");
			if (readObject instanceof byte[]) {
				recordLog.append("byte[], size="+((byte[]) readObject).length);
			} else if (readObject instanceof Blob || readObject instanceof Clob) {
				recordLog.append("<blob>");
			} else {
				try {
					recordLog.append(readObject);
				} catch (Exception ignored) {
					recordLog.append("Unknown: "+ignored.getMessage());
				}
			}
			recordLog.append("\n");
		}
		recordLog.append("</record>");
		return recordLog;
	}

	protected void readOneRecord(ResultSet readDataResultSet) throws SQLException {
		// A fresh list for each row, so the previous row's values are dropped.
		readObjects = new ArrayList(columns.size());
		ResultSetMetaData metadata = readDataResultSet.getMetaData();
		// JDBC column indexes start at 1 while the columns list starts at 0, hence i-1. The result
		// set must select the columns in this list's order.
		for (int i = 1; i <= columns.size(); i++) {
			int jdbcType = metadata.getColumnType(i);
			String columnName = (String) columns.get(i-1);
			int destJdbcType = getDestJdbcType(columnName);
			Object readObject = readObject(readDataResultSet, columnName, i, jdbcType, destJdbcType);
			readObjects.add(readObject);
			handleColumnValue(readObject, columnName, i, jdbcType, destJdbcType);
		}
	}

	protected int getDestJdbcType(String columnName) {
		// The lookup key is upper-cased, so the map must hold upper-case names. A column missing
		// from it gets Types.OTHER.
		Integer type = (Integer)destColumnTypes.get(columnName.toUpperCase());
		if(type == null) {
			return Types.OTHER;
		}
		return type;
	}

	/** Contains the fully qualified names (with leading table name) of fields
	 * which must be treated as BLOB in the source table. */
	protected static List forcedBlobFields = new LinkedList(Arrays.asList(new String[] { "forum.attached_document", "jtags.str", "task_attachment.file_data", "object_comment.file_data"}));
	/**
	 * Case-insensitive linear search, so "TASK_ATTACHMENT.FILE_DATA" matches
	 * "task_attachment.file_data".
	 */
	protected boolean isForcedBlobField(String fullName) {
		Iterator iter = forcedBlobFields.iterator();
		while (iter.hasNext()) {
			String forcedBlobField = (String) iter.next();
			if(fullName.equalsIgnoreCase(forcedBlobField)) {
				return true;
			}
		}
		return false;
	}

	private Object readObject(ResultSet readDataResultSet, String columnName, int columnIdx, int srcJdbcType, int destJdbcType) throws SQLException {
		String fullName = tableName + "."+columnName;
		if(isForcedBlobField(fullName)) {
			// Oracle sources are read as Blob, others as raw bytes
			if("Oracle".equals(srcDbName)) {
				Blob blob = readDataResultSet.getBlob(columnIdx);
				return blob;
			}
			return readDataResultSet.getBytes(columnIdx);
		}
		// Large text and binary columns are read as String here. Forced binary fields never reach
		// this point, because they return earlier.
		if (srcJdbcType == Types.LONGVARBINARY || srcJdbcType == Types.BLOB || srcJdbcType == Types.CLOB) {
			return readDataResultSet.getString(columnIdx);
		// for reading DATEs properly
		} else if (srcJdbcType == Types.DATE) {
			return readDataResultSet.getDate(columnIdx);
		} else if (srcJdbcType == Types.TIMESTAMP) {
			return readDataResultSet.getTimestamp(columnIdx);
		} else {
			return readDataResultSet.getObject(columnIdx);
		}
	}

	protected abstract void handleColumnValue(Object readObject, String columnName, int columnIdx, final int srcJdbcType, final int destJdbcType) throws SQLException;
}
