/*
 * Adapts the shared relational persistence layer to MySQL: it builds MySQL-specific SQL fragments
 * for paging, casts, date truncation, bit tests, escaping and boolean-mode full-text search, and
 * it manages a bundled mysqld process. During startup the base class is expected to call
 * checkDatabaseVersion, which rejects servers older than major version 5 and databases whose
 * character set and collation are not a matching UTF-8 pair. postInit then moves the object and
 * task AUTO_INCREMENT counters up to FIELD_MIN_ID. Upgrade scripts run through
 * InnoDbStatusCallback, and deadlock errors are enriched with the InnoDB status report.
 */
package com.oblavel.codebeamer.persistence.rdbms.mysql;

import com.oblavel.codebeamer.config.DatabaseConfig;
import com.oblavel.codebeamer.persistence.rdbms.AbstractDatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.AdditionalDatabaseRequirement;
import com.oblavel.codebeamer.persistence.rdbms.AutoCommitCallback;
import com.oblavel.codebeamer.persistence.rdbms.UTF8CapabilityMissingException;
import com.oblavel.codebeamer.persistence.rdbms.UnsupportedDatabaseException;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;
import com.mysql.jdbc.MiniAdmin;
import com.mysql.jdbc.exceptions.MySQLIntegrityConstraintViolationException;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MySqlDatabaseProvider extends AbstractDatabaseProvider {

	/** logger instance */
	private static final Logger logger = Logger.getLogger(MySqlDatabaseProvider.class);

	/** SQL expression for the current session time zone offset, formatted as [+-]HH:MM */
	public static final String CURRENT_TZ = "CASE WHEN TIMESTAMPDIFF(SECOND, UTC_TIMESTAMP, NOW()) < 0"
			+ " THEN TIME_FORMAT(TIMEDIFF(UTC_TIMESTAMP, NOW()), '-%H:%i')"
			+ " ELSE TIME_FORMAT(TIMEDIFF(NOW(), UTC_TIMESTAMP), '+%H:%i') END";

	/** This is the default port number in MySQL */
	public static final int DEFAULT_MYSQL_PORT = 3306;

	@Override
	public String getName() {
		return "mysql";
	}

	/**
	 * Uses "MySQL" as the product name and 3306 as the default port.
	 */
	public MySqlDatabaseProvider(String pConnectionUrl, String pUsername, String pPassword) {
		super(pConnectionUrl, pUsername, pPassword, "MySQL", DEFAULT_MYSQL_PORT);
	}

	/**
	 * Lets subclasses pass their own product name and default port while reusing all MySQL SQL
	 * generation.
	 */
	protected MySqlDatabaseProvider(String pConnectionUrl, String pUsername, String pPassword, String databaseName, int defaultPort) {
		super(pConnectionUrl, pUsername, pPassword, databaseName, defaultPort);
	}

	@Override
	public String getValidationQuery() {
		return "SELECT 1";
	}

	/**
	 * pageNumber is zero-based, so the offset is pageNumber * pageSize; for example page 2 of size
	 * 10 gives "LIMIT 20,10". A pageSize of zero or less returns null, meaning no limit clause.
	 */
	@Override
	public String getQueryLimitString(int pageNumber, int pageSize) {
		if (pageSize > 0) {
			int from_offset = pageNumber * pageSize;
			return "LIMIT " + from_offset + "," + pageSize;
		} else {
			return null;
		}
	}

	@Override
	public String getQueryLimitStringFromIndex(int fromIndex, int pageSize) {
		if (pageSize > 0) {
			return "LIMIT " + fromIndex + "," + pageSize;
		} else {
			return null;
		}
	}

	@Override
	public boolean isLocalFileDumpSupported() {
		return getDbServerInfo().isLocalDatabase();
	}

	@Override
	protected List<String> buildStartupCommands() {
		List<String> cmd = new ArrayList<String>();

		File mysqlDir = new File(CBPaths.getInstance().getRepositoryDir(), "mysql");
		if (!mysqlDir.isDirectory()) {
			throw new RuntimeException("<" + mysqlDir.getAbsolutePath() + "> doesn't exist, cannot start process.");
		}
		File mysqld = new File(mysqlDir, "bin/mysqld");
		if (!mysqld.isFile()) {
			throw new RuntimeException("<" + mysqld.getAbsolutePath() + "> doesn't exist, cannot start process.");
		}

		cmd.add(mysqld.getAbsolutePath());

		// The defaults file is optional and, when present, is passed before the other options;
		// backslashes become forward slashes so Windows paths are accepted in the option values.
		File myCnf = new File(mysqlDir, "data/my.cnf");
		if (myCnf.isFile()) {
			cmd.add("--defaults-file=" + myCnf.getAbsolutePath().replace('\\', '/'));
		}
		cmd.add("--basedir=" + mysqlDir.getAbsolutePath().replace('\\', '/'));
		cmd.add("--datadir=data");

		// On non-Windows hosts a leftover socket file is deleted before startup, and only its bare
		// name is passed, so mysqld resolves it against the data directory.
		if (!Common.isWinPlatform()) {
			File socket = new File(mysqlDir, "data/mysql.sock");
			socket.delete();
			cmd.add("--socket=" + socket.getName());
		}
		cmd.add("--port=" + serverInfo.getPort());
		cmd.add("--log-error=errors.txt");

		return cmd;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stopServer(boolean waitForClients) throws IOException {
		// The base class runs first; the JDBC-level shutdown below runs only for a server this
		// instance started.
		super.stopServer(waitForClients);

		try {
			if (isDatabaseServerStartedByMe()) {
				Properties properties = new Properties();
				if (clientInfo.getConnectionUserName() != null) {
					properties.setProperty("user", clientInfo.getConnectionUserName());
				}
				if (clientInfo.getConnectionPassword() != null) {
					properties.setProperty("password", clientInfo.getConnectionPassword());
				}

				getLogger().info("Shutting server down at <" + clientInfo.getConnectionUrl() + "> ...");
				// Shuts the server down through the driver's MiniAdmin using the configured URL
				// and credentials. dbProcess is cleared only when this succeeds; an SQLException
				// is logged and not rethrown.
				MiniAdmin miniAdmin = new MiniAdmin(clientInfo.getConnectionUrl(), properties);
				miniAdmin.shutdown();
				dbProcess = null;
			}
		} catch (SQLException ex) {
			getLogger().error(ex.getMessage(), ex);
		}
	}

	@Override
	public void checkDatabaseVersion(Connection connection, DatabaseMetaData metaData) throws SQLException {
		super.checkDatabaseVersion(connection, metaData);

		// Any 4.x or older server is rejected before the character set check runs.
		int mySqlMajorRelease = metaData.getDatabaseMajorVersion();
		if (mySqlMajorRelease < 5) {
			throw new UnsupportedDatabaseException(metaData.getDatabaseProductVersion() + "; MySql-5.0 or higher is required");
		}

		verifyUTF8Database(connection);
	}

	/**
	 * Reads the database character set and collation, and throws UTF8CapabilityMissingException
	 * unless the charset starts with "utf8" and the collation is exactly that charset plus
	 * "_general_ci". For example utf8mb4 with utf8mb4_unicode_ci is rejected.
	 */
	public void verifyUTF8Database(Connection con) throws SQLException {
	    Statement stmt = con.createStatement();
	    try {
	      ResultSet res = stmt.executeQuery("SHOW VARIABLES LIKE 'character_set_database'");
	      res.next();
	      String character_set_database = res.getString("Value");
	      res.close();

	      res = stmt.executeQuery("SHOW VARIABLES LIKE 'collation_database'");
	      res.next();
	      String collation_database = res.getString("Value");
	      res.close();

	      // The character set must be a UTF-8 one ("utf8", which MariaDB names "utf8mb3", or "utf8mb4")
	      // with its general collation, e.g. utf8mb4 / utf8mb4_general_ci.
	      if (!StringUtils.startsWith(character_set_database, "utf8") || !(character_set_database + "_general_ci").equals(collation_database)) {
	        throw new UTF8CapabilityMissingException("MySQL database is not correcly set up for handling UTF8 characters!\n"
	        		+ "characters_set_database='" + character_set_database + "', collation_database='" + collation_database + "'");
	      }
	    } finally {
	    	stmt.close();
	    }
	  }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void postInit(Connection connection) throws SQLException {
       //make sure the ids (primary keys) in the object and task tables are not issued below FIELD_MIN_ID
       final boolean forceAlterCommands = false;

       //object table
       Integer maxId = select(connection, "SELECT MAX(id) FROM object");
       // Alters the counter when the table is empty (MAX is null) or its largest id is below
       // FIELD_MIN_ID; when the largest id already equals or exceeds it, the table is left alone.
       if (forceAlterCommands || (maxId == null || FIELD_MIN_ID.compareTo(maxId) > 0)) {
           update(connection, "ALTER TABLE object AUTO_INCREMENT = ?", FIELD_MIN_ID);
       }

       //task table
       maxId = select(connection, "SELECT MAX(id) FROM task");
       if (forceAlterCommands || (maxId == null || FIELD_MIN_ID.compareTo(maxId) > 0)) {
           update(connection, "ALTER TABLE task AUTO_INCREMENT = ?", FIELD_MIN_ID);
       }
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void postUpgrade(Connection connection) throws SQLException {
		// Existing procedures are dropped before the create script runs, so the create script
		// never meets an earlier definition of the same procedure.
		getAndExecuteScript(connection, getName() + "-drop-procedures.sql", null);
		getAndExecuteScript(connection, getName() + "-create-procedures.sql", null);
	}

	/**
	 * Returns the first column of the first row as an Integer, or null when there is no row or the
	 * value is SQL NULL; wasNull is needed because getInt reports NULL as 0.
	 */
	protected Integer select(Connection connection, final String query) throws SQLException {
		Integer number = null;
		PreparedStatement stmt = connection.prepareStatement(query);
		try {
			ResultSet result = stmt.executeQuery();
			try {
				if (result.next()) {
					int intVal = result.getInt(1);
					if (!result.wasNull()) {
						number = intVal;
					}
				}
			} finally {
				result.close();
			}
		} finally {
			stmt.close();
		}

		return number;
	}

	/**
	 * Binds value as the single parameter; it is unboxed, so it must not be null.
	 */
	protected void update(Connection connection, final String cmd, Integer value) throws SQLException {
		PreparedStatement stmt = connection.prepareStatement(cmd);
		try {
			stmt.setInt(1, value);
			stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	@Override
	public String getIntegerCastClause(String propertyName) {
		return "CAST(" + propertyName + " AS SIGNED INTEGER)";
	}

	@Override
	public String getDecimalCastClause(String propertyName) {
		return "CAST(" + propertyName + " AS DECIMAL(30,15))";
	}

	@Override
	public String getDateCastClause(String propertyName) {
		return "CAST(" + propertyName + " AS DATE)";
	}

	@Override
	public String getVarcharCastClaus(String expression) {
		//MySQL: implicit cast
		return expression;
	}

	@Override
	public String getDateToISOStringClause(String expression) {
		// Shifts the value from the session offset given by getTimeZoneOffset() to UTC before
		// formatting. With offset +02:00, a stored 14:30 is rendered as 12:30.
		return "DATE_FORMAT(CONVERT_TZ(" + expression + ", '" + getTimeZoneOffset() + "', '+00:00'), '%Y-%m-%d %H:%i:%s')";
	}

	@Override
	public String getCheckBitsClause(String propertyName, int bitmask) {
		// Yields the masked value, which is non-zero when any bit of the mask is set; a value of 6
		// with mask 4 gives 4.
		return "(" + propertyName + " & " + bitmask + ")";
	}

	@Override
	public String caseInsensitiveSort(String column) {
		// Sorting uses the utf8mb4 Unicode collation, whatever collation the column itself has.
		return (column + " COLLATE utf8mb4_unicode_ci");
	}

	@Override
    public String escapeString(final String pat) {
        if (pat == null) {
            return "";
        }

        int len = pat.length();
        StringBuilder p = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            char c = pat.charAt(i);
            switch (c) {
            case '\\':
                p.append('\\');
                break;
            case '\'':
                p.append('\\');
                break;
            case '{':
                p.append('\\');
                break;
            default:
                break;
            }
            p.append(c);
        }

        return p.toString();
    }


	@Override
	public Logger getLogger() {
		return logger;
	}


	@Override
	public String getLobSelectStmt(String fieldName) {
		// When the URL enables emulateLocators, the field name is returned wrapped in single
		// quotes instead of as a bare column reference.
		if (isEmulateLocators(clientInfo.getConnectionUrl())) {
			final StringBuilder buf = new StringBuilder(fieldName.length() + 2);
			buf.append("'").append(fieldName).append("'");
			return buf.toString();
		} else {
			return fieldName;
		}
	}


	@Override
	public AutoCommitCallback createUpgradeCallback(List<String> commands) {
		return new InnoDbStatusCallback(commands);
	}


	@Override
	public void checkSQLException(Connection connection, SQLException ex) throws SQLException {
		// Only deadlock messages trigger the InnoDB status query. Its report becomes the
		// exception's cause when none is set, and is otherwise logged. Any failure here is only
		// logged as a warning, and the base class is always called afterwards.
		if (connection != null && ex != null && StringUtils.contains(ex.getMessage(), "Deadlock found")) {
			try {
				Statement stmt = connection.createStatement();
				try {
					ResultSet status = stmt.executeQuery("SHOW ENGINE INNODB STATUS");
					try {
						if (status.next()) {
							if (ex.getCause() == null) {
								ex.initCause(new SQLWarning(status.getString("Status")));
							} else {
								logger.error(status.getString("Status"));
							}
						}
					} finally {
						status.close();
					}
				} finally {
					stmt.close();
				}
			} catch (Throwable ix) {
				logger.warn("SHOW ENGINE INNODB STATUS failed", ix);
			}
		}

		super.checkSQLException(connection, ex);
	}


	public static boolean isEmulateLocators(String connectionUrl) {
		// A plain, case-sensitive substring test on the URL.
		return connectionUrl.indexOf("emulateLocators=true") != -1;
	}


	@Override
	protected FastDateFormat getStringFormat(Date date) {
		String format = "'TIMESTAMP'(''yyyy-MM-dd HH:mm:ss'')";
		if (date instanceof java.sql.Date) {
			format = "'DATE'(''yyyy-MM-dd'')";
		} else if (date instanceof Time) {
			format = "'TIME'(''HH:mm:ss'')";
		}

		return FastDateFormat.getInstance(format);
	}

	/**
	 * Runs upgrade commands one by one on a single statement and decides from a prefix how each
	 * failure is handled.
	 */
	protected static class InnoDbStatusCallback extends AutoCommitCallback {
		public InnoDbStatusCallback(List<String> commands) {
			super(commands);
		}


		@Override
		public Object doInConnection(Connection connection) throws SQLException {
			Statement stmt = connection.createStatement();
			try {
				// With auto-commit off, every successful command is committed at once, so a later
				// failure does not undo earlier commands.
				boolean needCommit = !connection.getAutoCommit();

				boolean queryStatus = true;
				for (String sql : command) {
					if ((sql = StringUtils.trimToNull(sql)) != null) {
						Level severity = Level.ERROR;
						// A leading @ makes a failure informational and ignored, a leading ! makes
						// it fatal and rethrown, which stops the remaining commands, and no prefix
						// logs the failure at ERROR and continues. Blank commands are skipped.
						if (sql.startsWith("@")) {
							sql = sql.substring(1);
							severity = Level.INFO;
						} else if (sql.startsWith("!")) {
							sql = sql.substring(1);
							severity = Level.FATAL;
						}

						logger.info(sql);

						try {
							// Update counts from every successful command are added to
							// updateResult.
							updateResult += stmt.executeUpdate(sql);
							if (needCommit) {
								connection.commit();
							}
						} catch (SQLException ex) {
							// The InnoDB status is appended only for ERROR or FATAL failures, and
							// only while earlier status queries have worked; after one status
							// query fails, later failures log only the exception text.
							if (queryStatus && severity.isGreaterOrEqual(Level.ERROR)) {
								final StringBuilder msg = new StringBuilder(1024);
								msg.append(ex.toString()).append("\n");

								try {
									ResultSet status = stmt.executeQuery("SHOW ENGINE INNODB STATUS");
									try {
										if (status.next()) {
											msg.append(status.getString("Status"));
										}
									} finally {
										status.close();
									}
								} catch (Throwable ix) {
									msg.append("SHOW ENGINE INNODB STATUS failed: ").append(ix);
									queryStatus = false;
								}

								logger.log(severity, msg.toString());
							} else {
								logger.log(severity, ex.toString());
							}

							if (severity.isGreaterOrEqual(Level.FATAL)) {
								throw ex;
							}
						}
					}
				}
			} finally {
				stmt.close();
			}

			return null;
		}
	}


	@Override
	public boolean isSupportsDisableConstraints() {
		return true;
	}


	@Override
	public void enableConstraints(Connection connection, boolean enabled) throws SQLException {
		// Auto-commit is switched off before FOREIGN_KEY_CHECKS changes and stays off afterwards.
		// The setting applies to this session only.
		connection.setAutoCommit(false);
		Statement stmt = connection.createStatement();
		stmt.execute("SET FOREIGN_KEY_CHECKS=" + (enabled ? "1" : "0"));
		stmt.close();
	}


	@Override
	public boolean isConstraintViolation(Throwable ex) {
		return ex instanceof MySQLIntegrityConstraintViolationException;
	}

	@Override
	public boolean isProcessListCommandAvailable() {
		return true;
	}

	@Override
	public String truncateDate(String expression, int calendarField) {
		// Integer.MIN_VALUE stands for the quarter. Every other field is truncated by formatting
		// the value with zeroed trailing parts and parsing the result back with STR_TO_DATE.
		if (Integer.MIN_VALUE != calendarField) {
			String dateFormat;
			switch (calendarField) {
				case Calendar.YEAR:
					dateFormat = "%Y-01-01 00:00:00";
					break;

				case Calendar.MONTH:
					dateFormat = "%Y-%m-01 00:00:00";
					break;

				case Calendar.WEEK_OF_MONTH:
				case Calendar.WEEK_OF_YEAR:
				case Calendar.DAY_OF_WEEK:
					//first day is Sunday
					expression = "DATE_SUB(" + expression + ", INTERVAL DAYOFWEEK(" + expression +")-1 DAY)";
					dateFormat = "%Y-%m-%d 00:00:00";
					break;

				case Calendar.DAY_OF_MONTH:
				case Calendar.DAY_OF_YEAR:
					dateFormat = "%Y-%m-%d 00:00:00";
					break;

				case Calendar.HOUR:
				case Calendar.HOUR_OF_DAY:
					dateFormat = "%Y-%m-%d %H:00:00";
					break;

				case Calendar.MINUTE:
					dateFormat = "%Y-%m-%d %H:%i:00";
					break;

				default:
					throw new IllegalArgumentException("Unsupported calendar field:" + calendarField);
			}

			return " STR_TO_DATE(DATE_FORMAT(" + expression + ",'" + dateFormat + "'),'%Y-%m-%d %H:%i:%s') ";
		} else {
			// Integer.MIN_VALUE: truncate to the first day of the quarter
			return "STR_TO_DATE(CONCAT(YEAR(" + expression + "), '-', ((QUARTER("
					+ expression + ")-1)*3)+1, '-01 00:00:00'), '%Y-%m-%d %H:%i:%s')";
		}
	}

	@Override
	public String stringConcat(String... strings) {
		// Joins the given expressions with commas inside one CONCAT call.
		return "CONCAT(" + StringUtils.join(strings, ",") +")";
	}

	@Override
	public String getDatePart(String expression, int calendarField) {
		String sqlFunc;

		switch (calendarField) {
			case Calendar.YEAR:
				sqlFunc = "YEAR";
				break;

			case Calendar.MONTH:
				sqlFunc = "MONTH";
				break;

			case Calendar.DAY_OF_MONTH:
			case Calendar.DAY_OF_YEAR:
				sqlFunc = "DAY";
				break;

			case Calendar.HOUR:
			case Calendar.HOUR_OF_DAY:
				sqlFunc = "HOUR";
				break;

			case Calendar.MINUTE:
				sqlFunc = "MINUTE";
				break;

			// Integer.MIN_VALUE selects the quarter, the same convention truncateDate uses.
			case Integer.MIN_VALUE:
				sqlFunc = "QUARTER";
				break;

			default:
				throw new IllegalArgumentException("Unsupported calendar field:" + calendarField);
		}

		return sqlFunc + "(" + expression + ")";
	}

	@Override
	public String getFullTextFilter(final String column, String filter) {
		final String version = getDbServerInfo().getProductVersion();
		if (version != null) {
			//check for MySQL version -> Full-text search is only for MySQL-5.6+
			String[] versionParts = version.split("\\.");
			// Servers older than 5.6 use the base class filter. A version with fewer than two
			// parts, or whose first two parts are not integers, goes on to the MATCH form.
			if (versionParts.length >= 2
					&& Common.tryToCreateInteger(versionParts[0]) != null
					&& Common.tryToCreateInteger(versionParts[1]) != null
					&& (Common.tryToCreateInteger(versionParts[0]) < 5
						|| (Common.tryToCreateInteger(versionParts[0]) == 5 && Common.tryToCreateInteger(versionParts[1]) < 6))) {
				return super.getFullTextFilter(column, filter);
			}
		}

    // A filter of exactly "%" is returned unchanged.
    if (!"%".equalsIgnoreCase(filter)) {
        // Turns the operator characters +, *, -, ~ and | into spaces, changes % into the *
        // wildcard, then adds + before every word so that all words are required. For example "foo
        // bar%" becomes "foo bar*" and then "+foo +bar*".
        filter = filter.replaceAll("[\\+|\\*|\\-|~]", " ");//delete +-*~
        filter = filter.replaceAll("[%]", "\\*");//replace % with *
        filter = filter.trim();
        filter = filter.replaceAll("([\\s]+)([^\\s])", "$1+$2");//add + before every word

        if (filter.charAt(0) != '+') {
          filter = "+" + filter;
        }
        return "MATCH (" + column + ") AGAINST ('" + escapeString(filter) + "'  IN BOOLEAN MODE)";
    }
    return filter;
	}

	private enum MySqlAdditionalComponent implements AdditionalDatabaseRequirement {
		/**
		 * The only requirement checks for the TASK_DETAILS_FIDX index on task. It is not critical,
		 * so a missing index is reported under its error code without failing startup.
		 */
		FULL_TEXT("SHOW INDEX FROM task where UPPER(Key_name) = UPPER('TASK_DETAILS_FIDX')", "database.missing.task_details_full_index", false)
		;

		private String sql;
		private String errorCode;
		private boolean isCritical;

		private MySqlAdditionalComponent(String sql, String errorCode, boolean isCritical) {
			this.sql = sql;
			this.errorCode = errorCode;
			this.isCritical = isCritical;
		}

		@Override
		public String getErrorCode() {
			return this.errorCode;
		}

		@Override
		public boolean isCritical() {
			return this.isCritical;
		}

		@Override
		public String getSql() {
			return this.sql;
		}
	}


	@Override
	protected List<AdditionalDatabaseRequirement> getProviderAdditionalComponents() {
		List<AdditionalDatabaseRequirement> ret = new ArrayList<AdditionalDatabaseRequirement>(MySqlAdditionalComponent.values().length);
		for (MySqlAdditionalComponent additionalComponent : MySqlAdditionalComponent.values()) {
			ret.add(additionalComponent);
		}
		return ret;
	}

	@Override
	public String createConnectionProperties(DatabaseConfig databaseConfig) {
		// Sets useSSL=false in the config's own property map only when neither the URL
		// (case-insensitively) nor the configured properties already mention useSSL, so an
		// explicit setting always wins.
		if (clientInfo.getConnectionUrl() != null && !clientInfo.getConnectionUrl().toLowerCase().contains("usessl=") &&
				databaseConfig.getConnectionProperties().get("useSSL") == null) {
			// by default turn SSL off for MySQL, but only if the admin doesn't specify this property
			databaseConfig.getConnectionProperties().put("useSSL", "false");
		}

		return super.createConnectionProperties(databaseConfig);
	}
}
