/*
 * Command-line driver that copies the listed tables from a source database to a destination over
 * JDBC. Construction opens both connections with auto-commit off and checks the driver versions.
 * It compares the schema versions and, unless forced, requires a non-empty source and an empty
 * destination. copyTables runs the destination's before-copy commands, then copies each table with
 * a new TableCopier and appends its report. It reconnects after every table, which commits and
 * closes both connections. After-copy commands follow, then a password conversion when users is
 * listed, then a final commit; success and summaryReport accumulate across tables.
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

import org.apache.log4j.Logger;

public class DatabaseCopier {
	protected static Logger logger = Logger.getLogger(DatabaseCopier.class);
	protected Connection srcConn;
	protected Connection destConn;
	protected Configuration config;
	// these columns will be quoted when copying
	private static List columnsToQuote;
	// the success flag
	private boolean success = true;
	static final boolean BATCH_COMMIT = true;
	static final boolean READ_ONLY = false;
	/**
	 * Constant true, so copyTables reconnects after every table.
	 */
	private static final boolean RECONNECT_AFTER_EACH_TABLE = true;

	/**
	 * Header row of the summary. Each table's report and any password-conversion line are appended
	 * after it.
	 */
	private StringBuffer summaryReport = new StringBuffer(
			padStr("Table", 30, true) + "\t" +
			padStr("Source rows", 8, false) + "\t" +
			padStr("Dest. rows", 8, false) + "\t" +
			padStr("Next id", 8, false) + "\t" +
			"Successful?\n"
		);

	static {
		Locale.setDefault(Locale.US);
		columnsToQuote = new LinkedList();
	}

	public DatabaseCopier(Configuration config) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		this.config = config;
		// The connections must exist before the name lookup and the checks below, which all query
		// them.
		this.reconnect();
		String destDBName = JDBCUtils.getDBName(this.destConn);
		if (destDBName.equals("PostgreSQL")) {
			columnsToQuote.add("offset");
		}
		ensureDatabaseVersionsSame();
		safetyCheck();
	}

	/**
	 * Commits and closes old connections and creates new ones.
	 */
	private void reconnect() throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		// Commits pending work before closing the old connections. On the first call both are
		// null, so it only opens new ones.
		if (this.srcConn != null) {
			this.srcConn.commit();
			this.srcConn.close();
			this.srcConn = null;
		}
		if (this.destConn != null) {
			this.destConn.commit();
			this.destConn.close();
			this.destConn = null;
		}
		this.srcConn = getDatabaseConnection(this.config.getSrcConnectionParameters());
		this.destConn = getDatabaseConnection(this.config.getDestConnectionParameters());
		checkDbAndDriverVersion("Source-", this.srcConn);
		checkDbAndDriverVersion("Destination-", this.destConn);
	}

	private void checkDbAndDriverVersion(String prefix, Connection conn) throws SQLException {
		DatabaseMetaData metaData = conn.getMetaData();
		String connectionURL = metaData.getURL();

		logger.info(prefix + "Database: " + metaData.getDatabaseProductName() + "-" + metaData.getDatabaseProductVersion());
		logger.info(prefix + "Driver: " + metaData.getDriverName() + " " + metaData.getDriverVersion());
		logger.info(prefix + "URL: <" + connectionURL + ">");

		// Applies only to drivers whose name starts with the checked prefix. Any other version of
		// such a driver is rejected with a RuntimeException that points to the extension library
		// directory.
		if (metaData.getDriverName().startsWith("Oracle")) {
			String allowedVersion = "10.2.0.3.0"; //NOI18N
			if (!allowedVersion.equals(metaData.getDriverVersion())) {
				String javaHome = System.getProperty("java.home");
				String sep = System.getProperty("file.separator");
				String extDir = javaHome + sep + "lib" + sep + "ext" + sep;
				String msg = "Only version of " + allowedVersion + " is supported for " + metaData.getDriverName();
				msg += "\nCurrent version is: " + metaData.getDriverVersion();
				msg += "\nPlease verify your classpath, including " + extDir;
				msg += " directory, and remove other Oracle jdbc driver jars (ojdbcXXX.jar) from classpath!";

				throw new RuntimeException(msg);
			}
		}
	}

	/** Ensures that the source is not empty (which is a major biz logic error)
	*  and the destination is empty (which is intended). */
	private void safetyCheck() throws SQLException {
		// Emptiness is judged only by the row count of the existing table. With --force, either
		// problem is printed as a warning and the copy goes on.
		boolean srcEmpty = isDatabaseEmpty(this.srcConn);
		boolean destEmpty = isDatabaseEmpty(this.destConn);
		if (srcEmpty || !destEmpty) {
			String reason = "";
			if (srcEmpty) {
				reason += "\t- Your source database is EMPTY (why copying it?) !\n";
			}
			if (!destEmpty) {
				reason += "\t- Your destination database is NOT EMPTY!\n";
			}
			if (!this.config.isForce()) {
				System.err.println("Error! Safety check failed, because:\n" + reason);
				System.err.println("Please double check that your Source and Destination database connection is properly configured!");
				System.err.println("The execution is stopped to avoid possible data loss (because ALL DATA from the destination database would be deleted)!");
				throw new RuntimeException("Execution stopped, because safety check failed!");
			}
			System.err.println("Warning! Safety check failed, because:\n" + reason);
			System.err.println("Continuing, because --force is used...");
		}
	}

	/**
	 * Major and minor must both match as strings. For example, source 5/2 against destination 5/3
	 * stops the run unless ignoreSchemaDifference is set; in that case the same details print as a
	 * warning.
	 */
	private void ensureDatabaseVersionsSame() throws SQLException {
		String[] srcVersion = querySchemaVersion(this.srcConn);
		String[] destVersion = querySchemaVersion(this.destConn);
		logger.info("Database schema versions: Source=" + srcVersion[0] + srcVersion[1] + ", Destination=" + destVersion[0] + destVersion[1]);
		if (!srcVersion[0].equals(destVersion[0]) || !srcVersion[1].equals(destVersion[1])) {
			if (this.config.isIgnoreSchemaDifference()) {
				System.err.println("WARNING: the schema version of the source and destination database differs!");
			} else {
				System.err.println("Can not copy database data, because the schema versions differ!");
				System.err.println("Please upgrade database schemas!");
			}
			System.err.println("Source database schema version:" + srcVersion[0] + srcVersion[1]);
			System.err.println("Destination database schema version:" + destVersion[0] + destVersion[1]);
			if (this.config.isIgnoreSchemaDifference()) {
				System.err.println("Continuing, because --force is used...");
			} else {
				throw new RuntimeException("Can not continue, schema versions differ!");
			}
		}
	}

	public static void main(String[] args) {
		logger.info("DatabaseCopier version: $Revision$");

		// With fewer than three arguments it only prints usage and returns, without an error exit
		// code.
		if (args.length < 3) {
			printUsage();
		} else {
			try {
				Configuration config = null;
				try {
					// An unknown flag throws IllegalArgumentException here. Other failures, such
					// as a missing file, fall to the outer catch and are logged as fatal.
					config = new Configuration(args);
				} catch (IllegalArgumentException ex) {
					printUsage();
					System.exit(1);
				}

				logger.info("Source database URL: " + config.getSrcConnectionParameters().getUrl());
				logger.info("Destination database URL: " + config.getDestConnectionParameters().getUrl());

				DatabaseCopier copier = new DatabaseCopier(config);

				long startTime = System.currentTimeMillis();

				copier.copyTables();
				long endTime = System.currentTimeMillis();
				logger.info("Operation took " + ((endTime - startTime) / 1000) + " seconds");
				logger.info("\n" + copier.summaryReport);
				if (copier.success) {
					logger.info("Copy finished successfully!");
				} else {
					logger.warn("Copy failed with errors, please verify logs!");
				}
			} catch (Exception ex) {
				logger.fatal("Could not perform the database copy", ex);
			}
		}
	}

	protected static void printUsage() {
		System.out.println("CodeBeamer Database Copier Tool ($Revision$)");
		System.out.println("Usage:");
		System.out.println("\tjava " + DatabaseCopier.class.getName() + " configFile tablesFile sequencesFile [--force] [--ignoreSchemaDifference]");
		System.out.println("Where:");
		System.out.println("\tconfigFile - the configuration file for the tool");
		System.out.println("\ttablesFile - the file containing the list of the tables to be copied");
		System.out.println("\t--force \t- optional parameter, forces execution by skip safety check. Use with extra care!");
		System.out.println("\t--ignoreSchemaDifference - optional parameter, skips schema difference check.");
		System.out.println("\t--noverify - optional parameter, disable verification of the inserted records by reading them back from target database.");
	}

	public void copyTables() throws SQLException {
		String destDBName = JDBCUtils.getDBName(this.destConn);

		logger.info("Executing SQL commands before the copy process");
		try {
			// An error from the before-copy commands is only logged, and the copy still goes
			// ahead.
			JDBCUtils.execUpdateCommands(this.destConn, this.config.getBeforeCopyCommands(destDBName));
		} catch (SQLException ex) {
			logger.error(ex.getMessage());
		}

		logger.info("Copying tables");
		for (Iterator it = this.config.getTables().iterator(); it.hasNext();) {
			String tableName = (String) it.next();
			// A new TableCopier per table, built on the current connections, because reconnect
			// replaces them after every table.
			TableCopier tableCopier = new TableCopier(this.srcConn, this.destConn, columnsToQuote, this.config.verify, this.config.FAIL_FAST, this.config.hasSequence(tableName));

			boolean tableCopiedSuccessfully = false;

			try {
				// If this throws, tableCopiedSuccessfully stays false and the table counts as
				// failed, but its report is still appended.
				tableCopiedSuccessfully = tableCopier.copyTable(tableName);
			} catch (Exception ex) {
				String msg = "Couldn't copy table: " + tableName;
				logger.warn(msg, ex);
				if (this.config.FAIL_FAST) {
					throw new RuntimeException(msg, ex);
				}
			}

			this.summaryReport.append(tableCopier.getReport());
			// Once any table fails, success stays false for the rest of the run.
			this.success = this.success && tableCopiedSuccessfully;

			if (RECONNECT_AFTER_EACH_TABLE) {
				try {
					// Commits and closes the connections used for this table and opens fresh ones,
					// so each table's writes are committed before the next table starts. A
					// reconnect failure ends the run as an SQLException.
					this.reconnect();
				} catch (Exception ex) {
					logger.error("Exception when reconnecting to database", ex);
					throw new SQLException(ex.getMessage());
				}
			}
		} // end-of-tables-iterating

		logger.info("Executing SQL commands after the copy process");
		try {
			JDBCUtils.execUpdateCommands(this.destConn, this.config.getAfterCopyCommands(destDBName));
		} catch (SQLException ex) {
			logger.error(ex.getMessage());
		}

		// Matches only the exact lower-case name "users" in the table list.
		if (this.config.getTables().contains("users")) {
			PasswordFixer pwFixer = new PasswordFixer();
			logger.info("Converting passwords of users after migration");
			String pwFixerResult = pwFixer.fixPasswords(this.destConn, querySchemaVersion(this.destConn));
			this.summaryReport.append("Password migration:\t" + pwFixerResult);
		}
		// Needed because auto-commit is off; this commits the after-copy commands and the password
		// changes.
		this.destConn.commit();
	}

	protected void printTableColumnMeta(String tableName,
			Connection conn) throws SQLException {
		ResultSet rs = JDBCUtils.getTableColumnsInfo(tableName, conn);
		logger.info("Table column meta data for '" + tableName + "' :\n" +
				JDBCUtils.dumpResultSet(rs));
	}

	/**
	 * Pads with spaces to at least len characters, at the end or at the start; longer strings are
	 * kept whole. For example, padStr("42", 8, false) gives six spaces followed by "42".
	 */
	static String padStr(String str, int len, boolean addSpacesToEnd) {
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

	protected static Connection getDatabaseConnection(ConnectionParameters params) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		// Loads the driver class by name and registers a new instance each time a connection is
		// opened.
		DriverManager.registerDriver((Driver) Class.forName(params.getDriver()).newInstance());

		Properties props = new Properties();
		props.put("user", params.getUsername());
		props.put("password", params.getPassword());
		// Driver properties are added after user and password, so a prefix.Driver.user or
		// prefix.Driver.password entry would replace them.
		props.putAll(params.getDriverProperties());
		Connection conn = DriverManager.getConnection(params.getUrl(), props);
		// needed or JDBC will commit at EACH statement.
		conn.setAutoCommit(false);
		return conn;
	}

	public String[] querySchemaVersion(final Connection conn) throws SQLException {
		String[] version = (String[]) JDBCUtils.query(conn, "SELECT major, minor FROM version", new JDBCUtils.IResultSetHandler() {
			public Object handleResults(ResultSet rs) throws SQLException {
				// Takes major and minor from the first row of the version table only.
				rs.next();
				return new String[] { rs.getString(1), rs.getString(2) };
			}
		});
		return version;
	}

	public boolean isDatabaseEmpty(Connection conn) throws SQLException {
		int numExisting = JDBCUtils.querySingleIntValue(conn, "SELECT count(*) FROM existing");
		return (numExisting == 0);
	}



}
