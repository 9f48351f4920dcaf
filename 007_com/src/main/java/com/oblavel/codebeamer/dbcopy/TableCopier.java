package com.oblavel.codebeamer.dbcopy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Copies the rows of one table from the source to the destination database (whose rows of the table are
 * deleted first), optionally verifies each written row by reading it back, and copies the next value of the
 * table's sequence. {@link #getReport()} gives the summary line of the copy.
 */
public class TableCopier {

    protected static Logger logger = Logger.getLogger(TableCopier.class);

    private final Connection srcConn;

    private final Connection destConn;

    private final List columnsToQuote;

    private final boolean verify;

    private final boolean failFast;

    private final boolean hasSequence;

    private String tableName = "";

    /**
     * -1 marks a count or id not determined; nextId stays -1 without a sequence or in read-only
     * mode.
     */
    private int srcRows = -1;

    private int destRows = -1;

    private int nextId = -1;

    private boolean success = false;

    public TableCopier(Connection srcConn, Connection destConn, List columnsToQuote, boolean verify, boolean failFast,
            boolean hasSequence) {
        this.srcConn = srcConn;
        this.destConn = destConn;
        this.columnsToQuote = columnsToQuote;
        this.verify = verify;
        this.failFast = failFast;
        this.hasSequence = hasSequence;
    }

    /**
     * @return true if all rows of the table were copied (and verified, if requested)
     */
    public boolean copyTable(String tableName) throws SQLException {
        this.tableName = tableName;
        logger.info("Copying table: " + tableName);

        final List columns = JDBCUtils.getTableColumns(tableName, srcConn);
        // Every statement built below needs at least one column, so a table without columns stops
        // the copy.
        if (columns == null || columns.isEmpty()) {
            throw new SQLException("No columns found for table " + tableName + " in the source database");
        }
        Map destColumnTypes = JDBCUtils.getColumnTypes(tableName, destConn);
        String srcDbName = JDBCUtils.getDBName(srcConn);
        String primaryKey;
        try {
            primaryKey = JDBCUtils.getPrimaryKeyFieldName(srcConn, tableName);
        } catch (RuntimeException multipleKeyColumns) {
            // a table with a key of several columns is read whole, as one without a key
            primaryKey = null;
        }
        // the column names to quote are those of the destination database
        String srcColumnList = getColumnList(columns, false);
        String destColumnList = getColumnList(columns, true);

        srcRows = JDBCUtils.querySingleIntValue(srcConn, "SELECT count(*) FROM " + tableName);
        int failed = 0;
        if (!DatabaseCopier.READ_ONLY) {
            // The destination rows are deleted first, so a repeated copy does not duplicate rows.
            // In read-only mode the destination is only counted.
            JDBCUtils.execUpdateCommand(destConn, "DELETE FROM " + tableName);

            // One placeholder per column, in the order of destColumnList, e.g. 3 columns give "?,
            // ?, ?".
            StringBuffer insert = new StringBuffer("INSERT INTO ").append(tableName).append(" (").append(destColumnList).append(") VALUES (");
            for (int i = 0; i < columns.size(); i++) {
                insert.append(i > 0 ? ", ?" : "?");
            }
            insert.append(")");

            PreparedStatement writeStmt = destConn.prepareStatement(insert.toString());
            PreparedStatement fetchOneStmt = null;
            try {
                RecordVerifier verifier = null;
                // The verifier reads each row back by its key, so a table without a single-column
                // key is never verified, even when verify is set.
                if (verify && primaryKey != null) {
                    verifier = new RecordVerifier(columns, tableName, destColumnTypes, destConn,
                            "SELECT " + destColumnList + " FROM " + tableName + " WHERE " + quote(primaryKey) + " = ?", primaryKey, srcDbName);
                }
                final RecordCopier copier = new RecordCopier(columns, writeStmt, tableName, destColumnTypes, verifier, srcDbName);

                // with a primary key, the rows are read one by one (by key), else all at once
                JDBCUtils.IResultSetHandler rowHandler = copier;
                String query = "SELECT " + srcColumnList + " FROM " + tableName;
                if (primaryKey != null) {
                    fetchOneStmt = srcConn.prepareStatement(query + " WHERE " + primaryKey + " = ?");
                    rowHandler = new FetchOneByOneHandler(fetchOneStmt, copier);
                    // The outer query now reads only the keys, in key order; each row is fetched
                    // by its key through fetchOneStmt.
                    query = "SELECT " + primaryKey + " FROM " + tableName + " ORDER BY " + primaryKey;
                }
                failed = ((Integer) JDBCUtils.query(srcConn, query, new RowsHandler(rowHandler, copier))).intValue();
            } finally {
                writeStmt.close();
                if (fetchOneStmt != null) {
                    fetchOneStmt.close();
                }
            }
            if (DatabaseCopier.BATCH_COMMIT) {
                destConn.commit();
            }
        }
        // Counted in read-only mode too, so the report shows both sides.
        destRows = JDBCUtils.querySingleIntValue(destConn, "SELECT count(*) FROM " + tableName);

        if (hasSequence && !DatabaseCopier.READ_ONLY) {
            nextId = SequenceCopiers.copySequenceValue(srcConn, destConn, tableName);
        }

        // Success needs no failed rows and, unless read-only, equal row counts. In read-only mode
        // the counts may differ.
        success = failed == 0 && (DatabaseCopier.READ_ONLY || srcRows == destRows);
        if (!success) {
            logger.warn("Table " + tableName + ": " + srcRows + " source rows, " + destRows + " destination rows, " + failed + " failed");
        }
        return success;
    }

    /**
     * @return the summary line: table, source rows, destination rows, next id, successful?
     */
    public String getReport() {
        // Tab-separated: name padded to 30, numbers to 8; tableName is empty before copyTable.
        return DatabaseCopier.padStr(tableName, 30, true) + "\t" + DatabaseCopier.padStr(String.valueOf(srcRows), 8, false) + "\t"
                + DatabaseCopier.padStr(String.valueOf(destRows), 8, false) + "\t" + DatabaseCopier.padStr(String.valueOf(nextId), 8, false)
                + "\t" + success + "\n";
    }

    /**
     * Matched ignoring case, but the name keeps its own case, e.g. with "ORDER" listed, order
     * becomes "order" in double quotes.
     */
    protected String quote(String columnName) {
        for (Iterator it = columnsToQuote.iterator(); it.hasNext();) {
            if (columnName.equalsIgnoreCase((String) it.next())) {
                return "\"" + columnName + "\"";
            }
        }
        return columnName;
    }

    /**
     * Comma-separated with no trailing separator; an empty list gives an empty string.
     */
    protected String getColumnList(List columns, boolean quoted) {
        StringBuffer result = new StringBuffer();
        for (Iterator it = columns.iterator(); it.hasNext();) {
            String column = (String) it.next();
            result.append(quoted ? quote(column) : column);
            if (it.hasNext()) {
                result.append(", ");
            }
        }
        return result.toString();
    }

    /**
     * Hands every row to the row handler; a row that cannot be copied stops the copy if failFast, else it is
     * logged and counted. The result is the number of failed rows.
     */
    private class RowsHandler implements JDBCUtils.IResultSetHandler {
        private final JDBCUtils.IResultSetHandler rowHandler;
        private final AbstractRecordReader reader;

        RowsHandler(JDBCUtils.IResultSetHandler rowHandler, AbstractRecordReader reader) {
            this.rowHandler = rowHandler;
            this.reader = reader;
        }

        public Object handleResults(ResultSet rs) throws SQLException {
            int failed = 0;
            while (rs.next()) {
                try {
                    rowHandler.handleResults(rs);
                } catch (RuntimeException | SQLException ex) {
                    if (failFast) {
                        throw ex;
                    }
                    failed++;
                    // The record log is added only when the reader has read objects for this row.
                    logger.warn("Couldn't copy record of table " + tableName + ": " + ex.getMessage()
                            + (reader.readObjects != null ? "\n" + reader.getRecordLog() : ""));
                }
            }
            return Integer.valueOf(failed);
        }
    }
}
