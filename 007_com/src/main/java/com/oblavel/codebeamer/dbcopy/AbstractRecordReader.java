/*
 * Reads one result-set row column by column into readObjects, choosing a JDBC getter for each
 * column, and passes every value to a subclass through handleColumnValue. Column names come from
 * the constructor's list by position, so result-set column i is paired with columns.get(i - 1).
 * Destination types are looked up in destColumnTypes by the upper-cased column name. getRecordLog
 * renders the last row read for logging, so readOneRecord must run first, because readObjects
 * stays null until then.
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

/**
 * Reads a record from a sql result set and invoke a handler for every column.
 */
abstract class AbstractRecordReader {
    /**
     * Column names in result-set order; entry i pairs with JDBC column i + 1.
     */
    protected final List columns;

    protected String tableName;

    /**
     * Maps upper-cased destination column names to Integer JDBC type codes.
     */
    protected Map destColumnTypes;

    /**
     * Values of the last row read, replaced on each readOneRecord call and null before the first
     * one.
     */
    List readObjects;

    /**
     * Source database product name; one fixed name picks getBlob over getBytes for the forced
     * binary fields.
     */
    String srcDbName;

    public AbstractRecordReader(List columns, String tableName,
            Map destColumnTypes, String srcDbName) {
        super();

        this.columns = columns;
        this.tableName = tableName;
        this.destColumnTypes = destColumnTypes;
        this.srcDbName = srcDbName;
    }

    public StringBuffer getRecordLog() {
        return buildRecordLog(columns, readObjects);
    }

    /**
     * Builds a '<record>' block with one 'column=value' line per value read. Byte arrays show only
     * their length and LOB handles a placeholder, so binary content stays out of the log. Columns
     * and values are paired by index, so columns must be at least as long as readObjects. Example:
     * a 3-byte array in column photo gives 'photo=byte[], size=3'.
     */
    private static StringBuffer buildRecordLog(List columns, List readObjects) {
        StringBuffer recordLog = new StringBuffer(10000);
        recordLog.append("<record>\n");
        for (int i = 0; i < readObjects.size(); i++) {
            Object readObject = readObjects.get(i);
            recordLog.append(columns.get(i)).append("=");
            if (readObject instanceof byte[]) {
                recordLog.append("byte[], size=" + ((byte[]) readObject).length);
            } else if (readObject instanceof Blob || readObject instanceof Clob) {
                recordLog.append("<blob>");
            } else {
                // Appending calls the value's toString, which can throw for driver objects; the
                // message is logged instead, so one bad value does not abort the whole log.
                try {
                    recordLog.append(readObject);
                } catch (Exception ignored) {
                    recordLog.append("Unknown: " + ignored.getMessage());
                }
            }
            recordLog.append("\n");
        }
        recordLog.append("</record>");
        return recordLog;
    }

    /**
     * Reads every listed column of the current row and stores each value in readObjects before
     * passing it to handleColumnValue, so after a handler failure the log still shows the columns
     * read so far. The caller must already have moved the cursor onto a row.
     */
    protected void readOneRecord(ResultSet readDataResultSet) throws SQLException {
        readObjects = new ArrayList(columns.size());
        ResultSetMetaData metadata = readDataResultSet.getMetaData();

        // JDBC columns are 1-based, so i starts at 1 and the name list is read at i - 1.
        for (int i = 1; i <= columns.size(); i++) {
            int jdbcType = metadata.getColumnType(i);
            String columnName = (String)columns.get(i - 1);
            int destJdbcType = getDestJdbcType(columnName);

            Object readObject = readObject(readDataResultSet, columnName, i, jdbcType,
                    destJdbcType);

            readObjects.add(readObject);
            handleColumnValue(readObject, columnName, i, jdbcType, destJdbcType);
        }
    }

    /**
     * Returns Types.OTHER when the map has no entry for the upper-cased name, for example a column
     * that has no destination type recorded.
     */
    protected int getDestJdbcType(String columnName) {
        Integer type = (Integer)destColumnTypes.get(columnName.toUpperCase());
        if (type == null)
            return Types.OTHER;
        return type.intValue();
    }

    /**
     * Blob fields: table/column names what must be read as binary data.
     */
    protected static List forcedBlobFields = new LinkedList(Arrays.asList(new String[] {
            "forum.attached_document",
            "jtags.str",
            "task_attachment.file_data",
            "object_comment.file_data",
            "object_revision.file_content",
            "users.photo_small",
            "users.photo_large",
            "user_key.encoded"
    }));

    /**
     * Case-insensitive linear match of 'table.column' against forcedBlobFields; for example
     * 'USERS.PHOTO_SMALL' matches 'users.photo_small'.
     */
    protected boolean isForcedBlobField(String fullName) {
        for (Iterator iter = forcedBlobFields.iterator(); iter.hasNext();) {
            String forcedBlobField = (String)iter.next();
            if (fullName.equalsIgnoreCase(forcedBlobField))
                return true;
        }
        return false;
    }

    /**
     * The forced-field check comes first, so a listed column is read as binary even when its
     * source type is a LOB type. Otherwise LONGVARBINARY, BLOB and CLOB are read as strings, DATE
     * and TIMESTAMP use their typed getters, and every other type falls back to getObject.
     */
    private Object readObject(ResultSet readDataResultSet, String columnName,
            int columnIdx, int srcJdbcType, int destJdbcType) throws SQLException {
        String fullName = tableName + "." + columnName;

        if (isForcedBlobField(fullName)) {
            if ("Oracle".equals(srcDbName)) {
                return readDataResultSet.getBlob(columnIdx);
            } else {
                return readDataResultSet.getBytes(columnIdx);
            }
        } else if (srcJdbcType == Types.LONGVARBINARY || srcJdbcType == Types.BLOB
                || srcJdbcType == Types.CLOB) {
            return readDataResultSet.getString(columnIdx);
        } else if (srcJdbcType == Types.DATE) {
            return readDataResultSet.getDate(columnIdx);
        } else if (srcJdbcType == Types.TIMESTAMP) {
            return readDataResultSet.getTimestamp(columnIdx);
        }

        return readDataResultSet.getObject(columnIdx);
    }

    /**
     * Called once per column, after the value is stored, with the 1-based index and both the
     * source and destination type codes.
     */
    protected abstract void handleColumnValue(Object readObject, String columnName,
            int columnIdx, int srcJdbcType, int destJdbcType) throws SQLException;
}
