package com.oblavel.codebeamer.dbcopy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Copies SEQUENCE (AUTO_INCREMENT/AUTOINCREMENT) value from server to another.
 */
public class SequenceCopiers implements ISequenceCopier {
    /**
     * Logger.
     */
    static private final Logger logger = Logger.getLogger(SequenceCopiers.class);
    /**
     * Singleton instance.
     */
    public final static SequenceCopiers INSTANCE = new SequenceCopiers();

    /**
     * MAP of all sequence copier implementations by DBNAME
     */
    private static Map sequenceCopiers = new HashMap();

    static {
        // Keys must equal the names JDBCUtils.getDBName returns; any other database gets a
        // RuntimeException when a copier is looked up.
        sequenceCopiers.put("MySQL", new MySQLSequenceCopier());
        sequenceCopiers.put("PostgreSQL", new PostgreSQLSequenceCopier());
        sequenceCopiers.put("Apache Derby", new DerbySequenceCopier());
        sequenceCopiers.put("Oracle", new OracleSequenceCopier());
    }

    /**
     * Tests is specified DB supports SEQUENCEs
     * 
     * @return True if connectivity is ok and auto-increment can be copied.
     */
    private static boolean hasSequence(Connection conn, String tableName) {
        try {
            // Probing consumes a value on PostgreSQL and Oracle, whose reads advance the sequence.
            INSTANCE.getNextSequenceValue(conn, tableName);
            return true;
        } catch (SQLException ignored) {
            // ignore
            logger.info("Ignored exception", ignored);
            return false;
        }
    }

    /**
     * Copies AUTO_INCREMENT/SEQUENCE value from source connection to destination
     * connection.
     * 
     * @param srcConn
     *            source (live/needs to be copied) database SRC connection
     * @param destConn
     *            destination database connection
     * @param tableName
     *            name of SQL-table (for which sequence/auto-increment should be copied)
     * @return Value which was set to destination, or -1 if source/destination does not
     *         support sequences/auto-increment
     */
    public static int copySequenceValue(Connection srcConn, Connection destConn, String tableName)
    throws SQLException {
        boolean srcHasSequence = hasSequence(srcConn, tableName);
        boolean destHasSequence = hasSequence(destConn, tableName);

        // If either side has a sequence the copy proceeds, so a failing read or write on the other
        // side throws.
        if (!srcHasSequence && !destHasSequence) {
            // source and destination does not have sequences, ignore
            logger.info("Src and Dest connection reports no sequence on table, skipping:"
                    + tableName);
            return -1;
        }
        // This is a further read of the source, so on PostgreSQL and Oracle the source sequence
        // advances again.
        int nextIdValue = INSTANCE.getNextSequenceValue(srcConn, tableName);

        // Values below 2 are raised to 2, so an empty source table still yields 2.
        if (nextIdValue < 2) {
            // next-id should be at least 2
            nextIdValue = 2;
        }
        logger.info("Primary key value to be copied:" + nextIdValue);
        INSTANCE.setNextSequenceValue(destConn, tableName, nextIdValue);

        return nextIdValue;
    }

    /**
     * @see com.oblavel.codebeamer.dbcopy.ISequenceCopier#getNextSequenceValue(java.sql.Connection,
     *      java.lang.String)
     */
    public int getNextSequenceValue(Connection conn, String tableName)
    throws SQLException {
        String dbName = JDBCUtils.getDBName(conn);
        logger.debug("Querying next sequence/id value for table '" + tableName + "', db=" + dbName);
        return getSequenceCopier(conn).getNextSequenceValue(conn, tableName);
    }

    /**
     * @see com.oblavel.codebeamer.dbcopy.ISequenceCopier#setNextSequenceValue(java.sql.Connection,
     *      java.lang.String, int)
     */
    public void setNextSequenceValue(Connection conn, String tableName, int nextvalue)
    throws SQLException {
        String dbName = JDBCUtils.getDBName(conn);
        logger.debug("Setting next sequence/id value for '" + tableName + "', value=" + nextvalue
                + ", db=" + dbName);
        getSequenceCopier(conn).setNextSequenceValue(conn, tableName, nextvalue);
    }

    /**
     * Returns correct implementation for database in SQL-connection conn
     * 
     * @throws SQLException
     */
    private ISequenceCopier getSequenceCopier(Connection conn)
    throws SQLException {
        String dbName = JDBCUtils.getDBName(conn);
        ISequenceCopier copier = (ISequenceCopier)sequenceCopiers.get(dbName);
        if (copier == null) {
            throw new RuntimeException("Sequence copier not found for database " + dbName);
        }
        return copier;
    }

    /**
     * Default implementation which can be used in DB's which does not support
     * serializable-sequences
     * 
     * @return maximum value of primary key + 1
     */
    public static int getMaxOfPrimaryKeyStyleSequenceValue(Connection conn, String tableName)
    throws SQLException {
        String pk = JDBCUtils.getPrimaryKeyFieldName(conn, tableName);
        if (pk == null) {
            throw new SQLException("No primary key found for " + tableName);
        }

        // Names are concatenated into the SQL unquoted.
        String sql = "SELECT MAX(" + pk + ") FROM " + tableName;

        int next = JDBCUtils.querySingleIntValue(conn, sql);
        // MAX of 41 gives 41 + 1 = 42; any result below 1 is clamped to 1.
        next++;
        if (next < 1)
            next = 1;
        return next;
    }

    /**
     * Implementation for MySQL databases
     */
    static class MySQLSequenceCopier implements ISequenceCopier {
        public int getNextSequenceValue(Connection conn, String tableName)
        throws SQLException {
            // return max value of primary key + 1
            return getMaxOfPrimaryKeyStyleSequenceValue(conn, tableName);
        }

        public void setNextSequenceValue(Connection conn, String tableName, int nextvalue)
        throws SQLException {

            // The new value is written unconditionally, so it can also move the counter back.
            String sql = "ALTER TABLE " + tableName + " AUTO_INCREMENT = " + nextvalue;

            JDBCUtils.execUpdateCommand(conn, sql);
        }
    }

    /**
     * Implementation for PostgreSQL databases
     */
    static class PostgreSQLSequenceCopier implements ISequenceCopier {
        /**
         * Returns standard name for table postgreSQL SEQUENCE
         */
        private String getSequenceName(String tableName) {
            return tableName + "_s";
        }

        public int getNextSequenceValue(Connection conn, String tableName)
        throws SQLException {
            // WARNING: NEXTVAL consumes the value
            String query = "SELECT NEXTVAL('" + getSequenceName(tableName) + "')";
            // NEXTVAL has already returned and consumed n, so n + 1 is the next value still free.
            return JDBCUtils.querySingleIntValue(conn, query) + 1;
        }

        public void setNextSequenceValue(Connection conn, String tableName, int nextvalue)
        throws SQLException {
            // Reading the current value itself consumes a sequence value.
            int currentvalue = getNextSequenceValue(conn, tableName);
            // only move the sequence forward
            if (currentvalue < nextvalue) {
                String query = "SELECT SETVAL('" + getSequenceName(tableName) + "', " + nextvalue + ")";

                JDBCUtils.querySingleIntValue(conn, query);
            }
        }
    }

    /**
     * Implementation for Apache Derby databases
     */
    static class DerbySequenceCopier implements ISequenceCopier {
        public int getNextSequenceValue(Connection conn, String tableName)
        throws SQLException {
            // return max value of primary key + 1
            return getMaxOfPrimaryKeyStyleSequenceValue(conn, tableName);
        }

        public void setNextSequenceValue(Connection conn, String tableName, int nextvalue)
        throws SQLException {
            String pk = JDBCUtils.getPrimaryKeyFieldName(conn, tableName);
            // The pk name is not checked for null here, unlike the read path.
            String sql = "ALTER TABLE " + tableName + " ALTER COLUMN " + pk + " RESTART WITH "
                    + nextvalue;

            JDBCUtils.execUpdateCommand(conn, sql);
        }
    }

    /**
     * Implementation for Oracle databases
     */
    static class OracleSequenceCopier implements ISequenceCopier {
        /**
         * Returns standard name for table corresponding Oracle SEQUENCE
         */
        private String getSequenceName(String tableName) {
            return tableName + "_s";
        }

        public int getNextSequenceValue(Connection conn, String tableName)
        throws SQLException {
            // NEXTVAL consumes n, so the method reports n + 1.
            String query = "SELECT " + getSequenceName(tableName) + ".NEXTVAL FROM DUAL";
            // NEXTVAL - skips 1 value !!!!
            return JDBCUtils.querySingleIntValue(conn, query) + 1;
        }

        public void setNextSequenceValue(Connection conn, String tableName, int nextvalue)
        throws SQLException {

            int currval = getNextSequenceValue(conn, tableName);

            // With currval 11 (NEXTVAL 10) and target 20, the increment is 20 - 11 + 1 = 10, so
            // the next NEXTVAL gives 20 and the one after that 21.
            int increment = nextvalue - currval + 1;
            // An increment of 0 or less means the sequence is already at or past the target, so it
            // is left alone.
            if (increment > 0) {
                String query = "ALTER SEQUENCE " + getSequenceName(tableName) + " INCREMENT BY "
                        + increment;
                JDBCUtils.execUpdateCommand(conn, query);
                // update currval
                getNextSequenceValue(conn, tableName);
                // reset increment back to 1
                query = "ALTER SEQUENCE " + getSequenceName(tableName) + " INCREMENT BY 1 NOCACHE";
                JDBCUtils.execUpdateCommand(conn, query);
            }
        }
    }
}
