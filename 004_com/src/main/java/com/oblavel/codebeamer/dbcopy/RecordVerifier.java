package com.oblavel.codebeamer.dbcopy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Verifies that given List of values matches one of the record in destination database.
 */
public class RecordVerifier extends AbstractRecordReader {
    /**
     * Logger.
     */
    static private final Logger logger = Logger.getLogger(RecordVerifier.class);
    /**
     * Prepared statement.
     */
    private PreparedStatement readStmt;
    /**
     * Name of primary key field, in destination database.
     */
    private String primaryKey;
    /**
     * Column index for primary key.
     */
    private int pkColumnIdx;
    /**
     * True, if has primary key value
     */
    private boolean hasPK = false;
    /**
     * Set of columns already verified.
     */
    private Set columnsVerified = new HashSet();

    /**
     * Creates a new instance of RecordVerifier
     * 
     * @param columns
     *            List of all columns/field names which needs to be verified/compared
     * @param tableName
     *            Name of destination table
     * @param destColumnTypes
     *            MAP of dest column JDBC types (indexed by String columnName)
     * @param destConn
     *            Connection to destination database
     * @param fetchOneRecordSQL
     *            SQL-query, which fetches one record (based on primary key)
     * @param primaryKey
     *            Name of primary key field
     * @param srcDbName
     *            Name of source database
     * 
     */
    public RecordVerifier(List columns, String tableName, Map destColumnTypes,
            Connection destConn, String fetchOneRecordSQL, String primaryKey, String srcDbName)
    throws SQLException {
        super(columns, tableName, destColumnTypes, srcDbName);
        this.readStmt = destConn.prepareStatement(fetchOneRecordSQL);
        this.primaryKey = primaryKey;
        // search column index for primary key
        for (int i = 0; i < this.columns.size(); i++) {
            String columnName = (String)columns.get(i);
            if (columnName.equalsIgnoreCase(primaryKey)) {
                pkColumnIdx = i;
                hasPK = true;
            }
        }
    }

    /**
     * This method is not used in verifier.
     * 
     * @see AbstractRecordReader#handleColumnValue(Object, String, int, int, int)
     */
    @Override
    protected void handleColumnValue(Object readObject, String columnName, int columnIdx, int srcJdbcType, int destJdbcType)
    throws SQLException {
    }

    /**
     * Verifies that all column values in srcReadObjects matches record in destination
     * database. If not then RuntimeException is thrown.
     * 
     * @param srcReadObjects
     *            List of values (read earlier from source database)
     */
    public void verify(List srcReadObjects)
    throws SQLException {
        // Without a located primary key column there is no value to bind into the fetch query, so
        // every call fails fast rather than reading an arbitrary column.
        if (!hasPK) {
            throw new RuntimeException("Primary key value is empty, tableName=" + tableName
                    + ", primaryKey=" + primaryKey);
        }
        // The key is read before the sym_types check, so a list shorter than the column list still
        // throws there even for that table.
        Object pkValue = srcReadObjects.get(pkColumnIdx);
        // Records of sym_types are never compared; verify returns before the destination is
        // queried.
        if (tableName.equalsIgnoreCase("sym_types")) {
            return;
        }
        // The statement is reused for every record, so stale parameters are cleared before binding
        // the new key.
        readStmt.clearParameters();
        readStmt.setObject(1, pkValue);
        ResultSet rs = readStmt.executeQuery();
        try {
            boolean hasNext = rs.next();
            if (!hasNext) {
                throw new RuntimeException("Record not found in destination database, tableName="
                        + tableName + ", primaryKey=" + primaryKey + ", keyValue=" + pkValue);
            }
            // read destination values
            super.readOneRecord(rs);

            // Values are compared before the duplicate check, so a value mismatch is reported even
            // when the key also matches several rows.
            verifyDataEquals(srcReadObjects, readObjects);

            // The key must match exactly one destination row; a second row is an error.
            hasNext = rs.next();
            if (hasNext) {
                // more than one record ?
                throw new RuntimeException("More than one record matching in destination database, tableName="
                        + tableName + ", primaryKey=" + primaryKey + ", keyValue=" + pkValue);
            }
        } finally {
            // The result set is closed even when a difference or a missing record throws.
            rs.close();
        }
    }

    /**
     * If true, then fields may differ ONLY in padding (trailing spaces).
     */
    private boolean ALLOW_PADDED_STRINGS = true;
    /**
     * Fields (tableName.fieldname) which are allowed to have differences in padding,
     * when ALLOW_PADDED_STRINGS is false
     */
    static private List fieldsAllowedPaddedStrings = Arrays.asList(new String[] {
        "users.passwd", 
        "sym_types.type", "sym_types.descr",
        "object_association_type.description_format"
    } );
    
    /**
     * If true then empty/null strings are considered equal.
     */
    private boolean ALLOW_EMPTY_STRINGS_AS_NULL = true;

    /**
     * Verifies that all column values in srcReadObjects matches record in destination
     * database. If not then RuntimeException is thrown.
     * 
     * @param srcReadObjects
     *            List of values (read earlier from source database)
     */
    private void verifyDataEquals(List srcReadObjects, List destReadObjects) {
        for (int i = 0; i < srcReadObjects.size(); i++) {
            boolean columnVerified = false;
            Object srcObj = srcReadObjects.get(i);
            Object destObj = destReadObjects.get(i);
            String columnName = (String)columns.get(i);
            String fullFieldName = tableName+"."+columnName;
            boolean different = false;

            // use only destination column type
            int destColumnType = getDestJdbcType(columnName);
            
            // Both values present: compare by destination type. One or both null: handled below as
            // null/empty equivalence.
            if (srcObj != null && destObj != null) {

                // Only the destination JDBC type decides the comparison, so the source type never
                // affects how values are matched.
                switch (destColumnType) {
                case Types.TIMESTAMP:
                    columnVerified = true;
                    // Timestamps match down to whole seconds; 12:00:00.100 and 12:00:00.900 are
                    // equal.
                    different = compareDatesUpTo(srcObj, destObj, Calendar.SECOND);
                    break;
                case Types.INTEGER:
                case Types.VARCHAR:
                case Types.CHAR:
                    columnVerified = true;
                    // INTEGER is compared by its string form too, so 5 and 5 match but a Long 5
                    // and an Integer 5 also match.
                    if (!srcObj.toString().equals(destObj.toString())) {
                        different = true;
                    }
                    if (different) {
                        // PADDING difference, fields may differ ONLY in padding (trimmed string)
                        String srcString = StringUtils.trimToEmpty(srcObj.toString());
                        String destString = StringUtils.trimToEmpty(destObj.toString());
                        if (srcString.equals(destString)) {
                            // With ALLOW_PADDED_STRINGS true the list of named fields is never
                            // consulted.
                            if (ALLOW_PADDED_STRINGS || fieldsAllowedPaddedStrings.contains(fullFieldName.toLowerCase())) {
                                // ignore difference
                                different = false;
                            } else {
                                // The difference remains set here, so the padding-only mismatch
                                // still throws below.
                                logger.info("Difference in padding on "+fullFieldName);
                            }
                        }
                    }
                    break;
                case Types.DATE:
                    columnVerified = true;
                    // Dates match by year, month and day only; the time of day is ignored.
                    different = compareDatesUpTo(srcObj, destObj, Calendar.DAY_OF_MONTH);
                    break;
                case Types.DECIMAL:
                    columnVerified = true;
                    // Decimals match when they differ by at most 0.0001.
                    different = compareDouble(srcObj, destObj);
                    break;
                default:
                    // not verified (but maybe verified below using different method)
                    columnVerified = false;
                    break;
                }

                // also try to verify using other methods
                try {
                    // Byte-wise comparison runs after the type switch and overrides its result
                    // whenever both values are byte arrays, Blobs or Clobs.
                    byte[] srcBytes = getBlobBytes(srcObj);
                    byte[] destBytes = getBlobBytes(destObj);
                    if (srcBytes != null && destBytes != null) {
                        columnVerified = true;
                        different = compareByteArrays(srcBytes, destBytes);
                    }
                } catch (SQLException ignored) {
                    logger.debug("Ignored-", ignored);
                }
            } else {
                // either one of srcObj or destObj is null; so UNLESS both are nulls, then
                // difference
                if (srcObj != null || destObj != null) {
                    different = true;
                }
                try {
                    // sometimes empty string may be converted to null
                    if (different) {
                        // allow [null] and/or ["" empty string] to be treated together
                        if (((srcObj == null) || (StringUtils.trimToNull("" + srcObj) == null) || isEmptyBlob(srcObj))
                                && ((destObj == null) || (StringUtils.trimToNull("" + destObj) == null) || isEmptyBlob(destObj))) {
                            if (ALLOW_EMPTY_STRINGS_AS_NULL) {
                                // ignore difference (both empty string and null are treated
                                // same; the column is not marked as verified from here)
                                different = false;
                            } else {
                                logger.info("Difference in strings, empty string does not equal null on: "
                                    + fullFieldName
                                    + ", src=<"+srcObj+">, dest=<"+destObj+">");
                            }
                        }
                    }
                } catch (SQLException ex) {
                    // If emptiness cannot be checked, the difference stands and the record is
                    // rejected below.
                    logger.warn("Can not check if blob field is empty on "+fullFieldName);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Exception:", ex);
                    }
                }
            }

            if (different) {
                // Any remaining difference aborts verification of the whole run via an unchecked
                // exception.
                throw new RuntimeException("Value difference: column = " + columnName
                        + ", src value=<" + srcObj + ">, dest value=<" + destObj
                        + ">, jdbcType=" + JDBCUtils.getJDBCTypeName(destColumnType));
            }
            // A column counts as verified once any record compared it by type or bytes; null/empty
            // matches never mark it.
            if (columnVerified && !columnsVerified.contains(columnName)) {
                columnsVerified.add(columnName);
            }
        }
    }

    /**
     * Compares two byte arrays, byte-at-byte
     * 
     * @return True if arrays are *different*
     */
    static boolean compareByteArrays(byte[] srcBytes, byte[] destBytes) {
        boolean different = false;

        // Arrays of different length are different without scanning contents.
        if (srcBytes.length != destBytes.length) {
            different = true;
            logger.info("Different length Blobs: src-length:" + srcBytes.length
                    + ", dest-length:" + destBytes.length);
        } else {
            // check those byte-at-the-bytes are equal
            for (int j = 0; j < srcBytes.length && !different; j++) {
                if (srcBytes[j] != destBytes[j]) {
                    different = true;
                    logger.info("Blob difference at position:" + j);
                }
            }
        }
        return different;
    }

    /**
     * Copies Blob/Clob value or byte[] as byte array.
     * 
     * @return byte array or null if not Blob/bytea value
     */
    private byte[] getBlobBytes(Object obj)
    throws SQLException {
        // A byte[] is returned as is, not copied.
        if (obj instanceof byte[]) {
            return (byte[])obj;
        }

        try {
            if (obj instanceof Blob) {
                Blob blob = (Blob)obj;
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                streamCopy(blob.getBinaryStream(), buf);
                return buf.toByteArray();
            } else if (obj instanceof Clob) {
                Clob clob = (Clob)obj;
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // Clob content is read through the ASCII stream, so non-ASCII characters may not
                // come through byte-for-byte.
                streamCopy(clob.getAsciiStream(), buf);
                return buf.toByteArray();
            }
            // not blob/clob
            return null;
        } catch (IOException ioex) {
            logger.warn("Can not read stream", ioex);
            // IOException is turned into SQLException so the caller's SQLException handling covers
            // stream failures.
            throw new SQLException("Can not read stream: "+ioex.getMessage());
        }
    }

    /**
     * Reads input-stream as long as possible, then flushes and closes the output
     * stream.
     */
    private void streamCopy(InputStream input, OutputStream output)
    throws IOException {
        byte[] buf = new byte[1000];
        int bytesRead = 0;
        // read returns -1 only at end of stream; the loop copies however many bytes each read
        // yields.
        while ((bytesRead = input.read(buf, 0, buf.length)) != -1) {
            output.write(buf, 0, bytesRead);
        }
        output.flush();
        // The output is closed here, but the input stream is left open.
        output.close();
    }
    
    /**
     * Tests if value is an empty byte[], Blob or Clob
     * 
     * @throws SQLException
     *             in case of error
     */
    private boolean isEmptyBlob(Object obj)
    throws SQLException {
        if (obj instanceof byte[]) {
            byte[] bytea = (byte[])obj;
            return bytea.length == 0;
        }
        
        if (obj instanceof Blob) {
            Blob blob = (Blob)obj;
            return blob.length() == 0;
        }
        else if (obj instanceof Clob) {
            Clob clob = (Clob)obj;
            return clob.length() == 0;
        }
        return false;
    }

    /**
     * Compares given objects in DOUBLE precision.
     * 
     * @param srcObj
     *            source column value
     * @param destObj
     *            destination column value
     * @return True, if not equal
     */
    static boolean compareDouble(Object srcObj, Object destObj) {
        double srcValue = getDouble(srcObj);
        double destValue = getDouble(destObj);

        // Tolerance is absolute, not relative: 1.00005 equals 1.0, but 1.0002 does not.
        if (Math.abs(srcValue - destValue) > 0.0001) {
            return true; // different
        }
        return false;
    }

    /**
     * Converts given object as double
     */
    static double getDouble(Object obj) {
        // Non-numeric values, including strings, cause a RuntimeException rather than a parse
        // attempt.
        if (obj instanceof Number) {
            return ((Number)obj).doubleValue();
        }
        String msg = "Could not get double value from:" + obj + ", class:"
                + obj.getClass().getName();
        logger.info(msg);
        throw new RuntimeException(msg);
    }

    /**
     * Fields to be compared in dates
     */
    final static int[] fields = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };

    /**
     * Compares given objects field by field, from YEAR down to the given last field.
     * 
     * @param srcObj
     *            source column value
     * @param destObj
     *            destination column value
     * @param lastfield
     *            calendar field ID to be compared
     * @return True, if not equal
     */
    static boolean compareDatesUpTo(Object srcObj, Object destObj, int lastfield) {
        Date srcDate = getDate(srcObj);
        Date destDate = getDate(destObj);

        // Both calendars use the default time zone, so fields are compared in local time.
        Calendar srcCal = Calendar.getInstance();
        srcCal.setTime(srcDate);
        Calendar destCal = Calendar.getInstance();
        destCal.setTime(destDate);

        // Fields are checked from most to least significant; a lastfield outside the fields list
        // compares all six.
        for (int i = 0; i < fields.length; i++) {
            final int field = fields[i];
            int srcValue = srcCal.get(field);
            int destValue = destCal.get(field);
            if (srcValue != destValue) {
                return true; // different
            }
            // The break comes after the comparison, so lastfield itself is still compared.
            if (field == lastfield) {
                break; // do not compare below VERY field
            }
        }

        return false;
    }

    /**
     * Converts given object as Date
     */
    private static Date getDate(Object srcObj) {
        if (srcObj instanceof Date) {
            return (Date)srcObj;
        }
        throw new RuntimeException("Can not convert to Date: " + srcObj + ", class:"
                + srcObj.getClass().getName());
    }

    public void printStatistics() {
        StringBuffer stat = new StringBuffer();

        for (int i = 0; i < columns.size(); i++) {
            String columnName = (String)columns.get(i);
            String jdbcType = JDBCUtils.getJDBCTypeName(getDestJdbcType(columnName));
            // The separator goes before every entry but the first.
            if (i != 0) {
                stat.append(" ,");
            }
            stat.append(columnName).append("(").append(jdbcType).append(")").append("=")
                    .append(columnsVerified.contains(columnName));
        }
        logger.info("Verified columns on table " + tableName + " : " + stat.toString());
    }
}
