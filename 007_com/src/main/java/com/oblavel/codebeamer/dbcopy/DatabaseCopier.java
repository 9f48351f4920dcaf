/*
 * Copies data table by table from a source to a destination database described by a Configuration.
 * The constructor opens both connections and logs their versions. Unless WbCopy mode is set, it
 * also checks that the schema versions match, that the source is not empty and that the
 * destination is empty. copyTables either prints a script for an external copy command or runs the
 * before commands, one TableCopier per table, the after commands and, when 'users' is copied, a
 * password conversion. Connections run with manual commit; they are committed and closed by
 * disconnect and reopened after a failed table, or after every table unless --permanentConnection
 * is given.
 */
package com.oblavel.codebeamer.dbcopy;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * This tool gets a configuration file, a tables file and a sequences file as parameters, and copies the database
 * data from one database to another similar (i.e. same structure) database.<br>
 *
 * <br>
 * Usage:<br>
 * java <className> configFile tablesFile sequencesFile [--force] [--ignoreSchemaDifference]
 * [--noverify] [--permanentConnection] [--WbCopy]<br>
 * <br>
 *
 * The configuration file contains the connection parameters of the source ("src." prefix) and
 * destination ("dest." prefix) database:<br>
 * src.JDBC.Driver=...<br>
 * src.JDBC.ConnectionURL=...<br>
 * src.username=...<br>
 * src.password=...<br>
 * <br>
 *
 * The tables file lists the names of the tables to be copied, one per line ("tableName=").
 * Lines starting with # are comments.<br>
 * <br>
 */
public class DatabaseCopier
{
    protected static Logger logger = Logger.getLogger(DatabaseCopier.class);

    /** Database connection to the source database. */
    protected Connection srcConn;

    /** Database connection to the target database. */
    protected Connection destConn;

    /** Configuration (database connection parameters and database driver settings) what is to be used. */
    protected Configuration config;

    /** The list of db column names what must be inserted as quoted ("columnName") column names. */
    private static List columnsToQuote;

    /** The overall status of the copy operation. */
    private boolean success = true;

    /** Turn on/off batch commit. */
    static final boolean BATCH_COMMIT = true;

    /** Turn on/off read-only, writing does not happen. */
    static final boolean READ_ONLY = false;

    /** Disconnect and reconnect after each completed table copy. */
    private static boolean RECONNECT_AFTER_EACH_TABLE = true;

    /** The summary report about the table copy processes. */
    private StringBuffer summaryReport = new StringBuffer(padStr("Table", 30, true) + "\t" + padStr("Source rows", 8, false) + "\t"
            + padStr("Dest. rows", 8, false) + "\t" + padStr("Next id", 8, false) + "\tSuccessful?\n");

    static {
        // Sets the US locale for the whole process before any instance exists, so formatting does
        // not follow the host locale.
        Locale.setDefault(java.util.Locale.US);

        // filled in the constructor, depending on the destination database
        columnsToQuote = new LinkedList();
    }

    /**
     * Throws before any data moves when a connection fails, when schema versions differ without
     * --ignoreSchemaDifference, or when the safety check fails without --force.
     */
    public DatabaseCopier(Configuration config)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException
    {
        this.config = config;
        connect();
        checkDbAndDriverVersion("Source-", srcConn);
        checkDbAndDriverVersion("Destination-", destConn);

        // WbCopy mode only prints commands, so neither the version check nor the emptiness check
        // runs.
        if (!config.isWbCopy()) {
            String destDBName = JDBCUtils.getDBName(destConn);
            if (destDBName.equals("PostgreSQL")) {
                // The list is static and shared with every TableCopier, so this destination's
                // 'offset' column is written as a quoted name.
                columnsToQuote.add("offset");
            }

            ensureDatabaseVersionsSame();

            safetyCheck();
        }
    }

    /**
     * Both connections come from getDatabaseConnection, so autocommit is off while BATCH_COMMIT is
     * true.
     */
    private void connect()
            throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        srcConn = getDatabaseConnection(config.getSrcConnectionParameters());
        destConn = getDatabaseConnection(config.getDestConnectionParameters());
    }

    /**
     * Commits, then closes, each connection. The inner finally closes even when commit throws, the
     * outer catch only logs, and the field is nulled either way. A failure on the source therefore
     * does not stop the destination from closing, and a second call skips both connections.
     */
    private void disconnect()
    {
        if (srcConn != null) {
            try {
                try {
                    if (BATCH_COMMIT) {
                        srcConn.commit();
                    }
                } finally {
                    srcConn.close();
                }
            } catch (Throwable ex) {
                logger.warn("Exception on closing source connection", ex);
            } finally {
                srcConn = null;
            }
        }
        if (destConn != null) {
            try {
                try {
                    if (BATCH_COMMIT) {
                        destConn.commit();
                    }
                } finally {
                    destConn.close();
                }
            } catch (Throwable ex) {
                logger.warn("Exception on closing target connection", ex);
            } finally {
                destConn = null;
            }
        }
    }

    /**
     * Commits pending work through disconnect before opening fresh connections with the same
     * parameters.
     */
    private void reconnect()
            throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        disconnect();
        connect();
    }

    /**
     * Closes connections still open when the object is collected; after main's disconnect both
     * fields are null, so nothing happens here.
     */
    @Override
    protected void finalize()
            throws Throwable
    {
        disconnect();
        super.finalize();
    }

    private void checkDbAndDriverVersion(String prefix, Connection conn)
            throws SQLException
    {
        DatabaseMetaData metaData = conn.getMetaData();
        String connectionURL = metaData.getURL();

        logger.info(prefix + "Database: " + metaData.getDatabaseProductName() + "-" + metaData.getDatabaseProductVersion());
        logger.info(prefix + "Driver: " + metaData.getDriverName() + " " + metaData.getDriverVersion());
        logger.info(prefix + "URL: <" + connectionURL + ">");
    }

    /**
     * Compares the row count of the 'existing' table in both databases. Example: a source count of
     * 0, or a destination count of 5, fails the check. With --force only a warning is printed;
     * otherwise a RuntimeException stops the run.
     */
    private void safetyCheck()
            throws SQLException
    {
        boolean srcEmpty = isDatabaseEmpty(srcConn);
        boolean destEmpty = isDatabaseEmpty(destConn);

        if (srcEmpty || !destEmpty) {
            String reason = "";
            if (srcEmpty) {
                reason += "\t- Your source database is EMPTY (why copying it?) !\n";
            }
            if (!destEmpty) {
                reason += "\t- Your destination database is NOT EMPTY!\n";
            }
            if (!config.isForce()) {
                System.err.println("Error! Safety check failed, because:\n" + reason);
                System.err.println("Please double check that your Source and Destination " +
                        "database connection is properly configured!");
                System.err.println("The execution is stopped to avoid possible data loss " +
                        "(because ALL DATA from the destination database would be deleted)!");
                throw new RuntimeException("Execution stopped, because safety check failed!");
            } else {
                System.err.println("Warning! Safety check failed, because:\n" + reason);
                System.err.println("Continuing, because --force is used...");
            }
        }
    }

    /**
     * Compares major and minor from the 'version' table as strings, so '5' and '05' count as
     * different. Any mismatch prints both versions, then throws unless --ignoreSchemaDifference is
     * set.
     */
    private void ensureDatabaseVersionsSame()
            throws SQLException
    {
        String[] srcVersion = querySchemaVersion(srcConn);
        String[] destVersion = querySchemaVersion(destConn);

        logger.info("Database schema versions: Source=" + srcVersion[0] + srcVersion[1] + ", Destination=" + destVersion[0]
                + destVersion[1]);

        if (!srcVersion[0].equals(destVersion[0]) || !srcVersion[1].equals(destVersion[1])) {
            if (config.isIgnoreSchemaDifference()) {
                System.err
                        .println("WARNING: the schema version of the source and destination database differs!");
            } else {
                System.err.println("Can not copy database data, because the schema versions differ!");
                System.err.println("Please upgrade database schemas!");
            }

            System.err.println("Source database schema version:" + srcVersion[0] + srcVersion[1]);
            System.err.println("Destination database schema version:" + destVersion[0] + destVersion[1]);

            if (config.isIgnoreSchemaDifference()) {
                System.err.println("Continuing, because --force is used...");
            } else {
                throw new RuntimeException("Can not continue, schema versions differ!");
            }
        }
    }

    public static void main(String[] args)
    {
        logger.info("DatabaseCopier version: $Revision$");

        // With fewer than three arguments, usage is printed and main returns without setting an
        // exit code.
        if (args.length < 3) {
            printUsage();
            return;
        }

        try {
            Configuration config = null;
            try {
                // Only an unknown flag raises IllegalArgumentException; file and configuration
                // errors reach the outer catch and are logged as fatal.
                config = new Configuration(args);
            } catch (IllegalArgumentException ex) {
                printUsage();
                System.exit(1);
            }

            // Configuration accepts --permanentConnection but ignores it; here it switches off the
            // default reconnect after each table.
            RECONNECT_AFTER_EACH_TABLE = !ArrayUtils.contains(args, "--permanentConnection");

            logger.info("Source database URL: " + config.getSrcConnectionParameters().getUrl());
            logger.info("Destination database URL: " + config.getDestConnectionParameters().getUrl());

            DatabaseCopier copier = new DatabaseCopier(config);
            // The timing covers only copyTables, not connecting or the startup checks.
            long startTime = System.currentTimeMillis();
            try {
                copier.copyTables();
            } finally {
                // Runs even when copyTables throws, so both connections are committed and closed
                // on every path.
                copier.disconnect();
            }
            long endTime = System.currentTimeMillis();

            logger.info("Operation took " + ((endTime - startTime) / 1000) + " seconds");
            logger.info("\n" + copier.summaryReport);

            // success is false when any table copy returned false or threw.
            if (copier.success) {
                logger.info("Copy finished successfully!");
            } else {
                logger.warn("Copy failed with errors, please verify logs!");
            }
        } catch (Exception ex) {
            logger.fatal("Could not perform the database copy", ex);
        }
    }

    protected static void printUsage()
    {
        System.out.println("CodeBeamer Database Copier Tool ($Revision$)");
        System.out.println("Usage:");
        System.out.println("\tjava "
                + DatabaseCopier.class.getName()
                + " configFile tablesFile sequencesFile [--force] [--ignoreSchemaDifference] [--permanentConnection] [--WbCopy]");
        System.out.println("Where:");
        System.out.println("\tconfigFile - the configuration file for the tool");
        System.out.println("\ttablesFile - the file containing the list of the tables to be copied");
        System.out
                .println("\t--force \t- optional parameter, forces execution by skip safety check. Use with extra care!");
        System.out.println("\t--ignoreSchemaDifference - optional parameter, skips schema difference check.");
        System.out.println("\t--noverify - optional parameter, disable verification of the inserted records by reading them back from target database.");
        System.out.println("\t--permanentConnection - optional parameter, disable re-connect to source and target database for each table.");
        System.out.println("\t--WbCopy - optional parameter, do not execute copy ourselves, only create commands for the SQL Workbench/J's WbCopy command.");
    }

    public void copyTables()
            throws SQLException
    { // TODO split this method into smaller pieces
        // The destination product name picks which before and after command keys apply.
        String destDBName = JDBCUtils.getDBName(destConn);

        // Prints a script to stdout: the before commands, one insert-mode copy per table in
        // configured order, then the after commands, each ending in ';'. Nothing is written to the
        // destination.
        if (config.isWbCopy()) {
            for (String before:config.getBeforeCopyCommands(destDBName)) {
                System.out.println(before + ";");
            }

            for (String table : config.getTables()) {
                System.out
                        .println("WbCopy -sourceProfile=source -sourceTable=" + table
                                + " -mode=INSERT -deleteTarget=true -skipTargetCheck=true -batchSize=1000 -commitBatch=true;");
            }

            for (String after:config.getAfterCopyCommands(destDBName)) {
                System.out.println(after + ";");
            }
        } else {
            logger.info("Executing SQL commands before the copy process");
            try {
                // An SQLException from the before commands is only logged, and table copying still
                // proceeds.
                JDBCUtils.execUpdateCommands(destConn, config.getBeforeCopyCommands(destDBName));
            } catch (SQLException ex) {
                logger.error(ex.getMessage());
            }

            logger.info("Copying tables");
            for (Iterator it = config.getTables().iterator(); it.hasNext();) {
                String tableName = (String)it.next();

                // A new TableCopier per table, built with the current connections, which a
                // reconnect may have replaced since the previous table.
                TableCopier tableCopier = new TableCopier(srcConn, destConn, columnsToQuote, config.verify, config.FAIL_FAST,
                        config.hasSequence(tableName));

                boolean tableCopiedSuccessfully = false;
                // An exception counts as a failed table; it is logged and rethrown only when
                // FAIL_FAST is set, and in that case no report line is added.
                try {
                    tableCopiedSuccessfully = tableCopier.copyTable(tableName);
                } catch (Exception ex) {
                    String msg = "Couldn't copy table: " + tableName;

                    logger.warn(msg, ex);

                    if (config.FAIL_FAST) {
                        throw new RuntimeException(msg, ex);
                    }
                }

                // The report line is appended for failed tables too.
                summaryReport.append(tableCopier.getReport());

                success = success && tableCopiedSuccessfully;
                // Reconnects when commits are not batched, when the table failed, or after every
                // table by default. disconnect commits first, so the table's writes are committed
                // before new connections open. With --permanentConnection, no commit happens here
                // between successful tables.
                if (!BATCH_COMMIT || !tableCopiedSuccessfully || RECONNECT_AFTER_EACH_TABLE) {
                    try {
                        reconnect();
                    } catch (Exception ex) {
                        logger.error("Exception when reconnecting to database", ex);
                        // Only the message is carried over, so the full stack trace appears only
                        // in the log line above.
                        throw new SQLException(ex.getMessage());
                    }
                }
            }

            logger.info("Executing SQL commands after the copy process");
            try {
                // As with the before commands, a failure here is logged and the run goes on.
                JDBCUtils.execUpdateCommands(destConn, config.getAfterCopyCommands(destDBName));
            } catch (SQLException ex) {
                logger.error(ex.getMessage());
            }

            // Matches only an exact lower-case 'users' entry in the tables list.
            if (config.getTables().contains("users")) {
                PasswordFixer pwFixer = new PasswordFixer();
                logger.info("Converting passwords of users after migration");

                // Reads the destination schema version again after the copy and passes it to the
                // password conversion; its result string goes into the summary.
                String pwFixerResult = pwFixer.fixPasswords(destConn, querySchemaVersion(destConn));
                summaryReport.append("Password migration:\t" + pwFixerResult);
            }
        }
    }

    /**
     * Logs the column metadata of one table as a dump of the driver's result set.
     */
    protected void printTableColumnMeta(String tableName, Connection conn)
            throws SQLException
    {
        ResultSet rs = JDBCUtils.getTableColumnsInfo(tableName, conn);
        logger.info("Table column meta data for '" + tableName + "' :\n" + JDBCUtils.dumpResultSet(rs));
    }

    /**
     * Pads with spaces to at least len characters, at the end or at the start; longer strings are
     * returned unchanged. Example: padStr("abc", 5, false) gives '  abc'.
     */
    static String padStr(String str, int len, boolean addSpacesToEnd)
    {
        StringBuffer buf = new StringBuffer(str);
        while (buf.length() < len) {
            if (addSpacesToEnd) {
                buf.append(" ");
            } else {
                buf.insert(0, " ");
            }
        }
        return buf.toString();
    }

    /**
     * Instantiates and registers the driver class named in the parameters, then connects with
     * user, password and any driver properties. Driver properties are added last, so a driver
     * property named 'user' or 'password' overrides the configured one.
     */
    protected static Connection getDatabaseConnection(ConnectionParameters params)
            throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        DriverManager.registerDriver((Driver)Class.forName(params.getDriver()).newInstance());
        Properties props = new Properties();
        props.put("user", params.getUsername());
        props.put("password", params.getPassword());
        props.putAll(params.getDriverProperties());
        Connection conn = DriverManager.getConnection(params.getUrl(), props);
        conn.setAutoCommit(!DatabaseCopier.BATCH_COMMIT);
        return conn;
    }

    /**
     * Reads only the first row of the 'version' table and returns major and minor as strings, in
     * that order.
     */
    public String[] querySchemaVersion(Connection conn)
            throws SQLException
    {
        String[] version = (String[])JDBCUtils.query(conn, "SELECT major, minor FROM version",
                new JDBCUtils.IResultSetHandler() {
                    public Object handleResults(ResultSet rs)
                            throws SQLException
                    {
                        rs.next();
                        return new String[] { rs.getString(1), rs.getString(2) };
                    }
                });

        return version;
    }

    /**
     * A row count of zero in the 'existing' table counts as an empty database.
     */
    public boolean isDatabaseEmpty(Connection conn)
            throws SQLException
    {
        int numExisting = JDBCUtils.querySingleIntValue(conn, "SELECT count(*) FROM existing");
        return numExisting == 0;
    }

}
