/*
 * Adapts the common database provider to MySQL. It can launch a bundled mysqld from the repository
 * directory and stop it through the JDBC driver's MiniAdmin helper. It supplies MySQL paging,
 * cast, escaping and date-literal SQL, and adjusts auto-increment counters after initialisation,
 * optionally also checking the database character set and collation for utf8. When an SQL error
 * reports a deadlock, or an upgrade statement fails, the InnoDB engine status is fetched and
 * attached or logged. Transaction start and end hooks go through a lock when one is set, and
 * foreign key checks can be switched per connection.
 */
package com.oblavel.codebeamer.persistence.rdbms.mysql;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.rdbms.AbstractDatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.AutoCommitCallback;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.rdbms.UTF8CapabilityMissingException;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;
import com.mysql.jdbc.MiniAdmin;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

public class MySqlDatabaseProvider extends AbstractDatabaseProvider {
	
	private static final Logger logger = Logger.getLogger(MySqlDatabaseProvider.class);
	
	public static final int DEFAULT_MYSQL_PORT = 3306;
	
	public String getName() {
		return "mysql";
	}
	
	public MySqlDatabaseProvider(String pConnectionUrl, String pUsername, String pPassword) {
		super(pConnectionUrl, pUsername, pPassword, "MySQL", DEFAULT_MYSQL_PORT);
	}

	/**
	 * pageNumber is zero-based: page 2 with size 20 gives LIMIT 40,20, skipping 40 rows. A size of
	 * zero or below yields null, meaning no limit clause.
	 */
	public String getQueryLimitString(int pageNumber, int pageSize) {
		if (pageSize > 0) {
			int from_offset = pageNumber * pageSize;
			
			return "LIMIT " + from_offset + "," + pageSize;
		} else {
			return null;
		}
	}
	
	public boolean isLocalFileDumpSupported() {
		// Depends only on whether the server info marks the database as local.
		return getDbServerInfo().isLocalDatabase();
	}
	
	@Override
	protected List<String> buildStartupCommands() {
		List<String> cmd = new ArrayList<String>();
		
		File mysqlDir = new File(CBPaths.getInstance().getRepositoryDir(), "mysql");
		// Both the repository mysql directory and its bin/mysqld binary must exist; otherwise
		// startup fails with a RuntimeException naming the missing path.
		if (!mysqlDir.isDirectory()) {
			throw new RuntimeException("<" + mysqlDir.getAbsolutePath() + "> doesn't exist, cannot start process.");
		}
		File mysqld = new File(mysqlDir, "bin/mysqld");
		if (!mysqld.isFile()) {
			throw new RuntimeException("<" + mysqld.getAbsolutePath() + "> doesn't exist, cannot start process.");
		}
		cmd.add(mysqld.getAbsolutePath());
		
		File myCnf = new File(mysqlDir, "data/my.cnf");
		// my.cnf is optional. When present it is added right after the executable, as mysqld
		// requires --defaults-file to be the first option.
		if (myCnf.isFile()) {
			cmd.add("--defaults-file=" + myCnf.getAbsolutePath().replace('\\', '/'));
		}			
		cmd.add("--basedir=" + mysqlDir.getAbsolutePath().replace('\\', '/'));
		cmd.add("--datadir=data");
		
		if (!Common.isWinPlatform()) {
			// On non-Windows platforms any existing socket file is deleted before start, and only
			// the bare name mysql.sock is passed.
			File socket = new File(mysqlDir, "data/mysql.sock");
			socket.delete();
			cmd.add("--socket=" + socket.getName());
		}
		
		cmd.add("--port=" + serverInfo.getPort());
		cmd.add("--log-error=errors.txt");

		return cmd;
	}

	@Override
	public void stopServer(boolean waitForClients) throws IOException {
		// The superclass stop runs first. Then, if this instance launched the server, a shutdown
		// is sent over JDBC with whichever credentials are configured, and the process reference
		// is cleared. SQL failures are logged, not thrown.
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
				MiniAdmin miniAdmin = new MiniAdmin(clientInfo.getConnectionUrl(), properties);
				miniAdmin.shutdown();
				dbProcess = null;
			}
		} catch (SQLException ex) {
			getLogger().error(ex.getMessage(), ex);
		}
	}

	@Override
	public void postInit(SqlMapClient sqlMapInstance) throws SQLException {
		postInit(sqlMapInstance, false);
		if (DataAccessSupport.getInstance().isVerifyUTF8Encoding()) {
			verifyUTF8Database(sqlMapInstance.getDataSource());
		}
	}
	
	public void postInit(SqlMapClient sqlMapInstance, boolean forceAlterCommands) throws SQLException {
		// Set auto increment values to FIELD_MIN_ID

		Map<String, Object> params = new HashMap<String, Object>();
		// FIELD_MIN_ID is both the threshold checked below and the value passed to the alter
		// statements.
		params.put("autoIncrement", FIELD_MIN_ID);
		params.put("dbType", getName());
		
		Integer maxId;

		maxId = (Integer)sqlMapInstance.queryForObject("findMaxTaskId", null);
		// An alter is needed when forced, when the query returns null, or when the highest id is
		// still below FIELD_MIN_ID. The same rule is repeated for the other three tables.
		boolean alterTaskAutoIncrement =
			forceAlterCommands ||
			maxId == null ||
			FIELD_MIN_ID.compareTo(maxId) > 0;
		
		maxId = (Integer)sqlMapInstance.queryForObject("findMaxPostId", null);
		boolean alterForumPostAutoIncrement =
			forceAlterCommands ||
			maxId == null ||
			FIELD_MIN_ID.compareTo(maxId) > 0;
		
		maxId = (Integer)sqlMapInstance.queryForObject("findMaxArtifactId", null);
		boolean alterArtifactAutoIncrement =
			forceAlterCommands ||
			maxId == null ||
			FIELD_MIN_ID.compareTo(maxId) > 0;		

		maxId = (Integer)sqlMapInstance.queryForObject("findMaxProjectId", null);
		boolean alterProjectAutoIncrement =
			forceAlterCommands ||
			maxId == null ||
			FIELD_MIN_ID.compareTo(maxId) > 0;		

		if (alterTaskAutoIncrement ||
			alterForumPostAutoIncrement ||
			alterArtifactAutoIncrement ||
			alterProjectAutoIncrement) {
			
			// All needed alters go to the server in one batch; if no table needs one, no batch is
			// started.
			sqlMapInstance.startBatch();
			
			if (alterTaskAutoIncrement) {
				sqlMapInstance.update("alterTaskAutoIncrement", params);
			}
			
			if (alterForumPostAutoIncrement) {
				sqlMapInstance.update("alterForumPostAutoIncrement", params);
			}
			
			if (alterArtifactAutoIncrement) {
				sqlMapInstance.update("alterArtifactAutoIncrement", params);
			}

			if (alterProjectAutoIncrement) {
				sqlMapInstance.update("alterProjectAutoIncrement", null);
			}
			
			sqlMapInstance.executeBatch();
		}
	}

	public void verifyUTF8Database(DataSource ds)  {
		new JdbcTemplate(ds).execute(new ConnectionCallback() {
			
			@Override
			public Object doInConnection(Connection con) throws SQLException, DataAccessException {
				try {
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
						// Both server variables must match exactly, as utf8 and utf8_general_ci.
						// Anything else raises UTF8CapabilityMissingException, while SQL errors
						// during the reads are wrapped in PersistenceException.
						if (!"utf8".equals(character_set_database) ||
							!"utf8_general_ci".equals(collation_database)) {
							throw new UTF8CapabilityMissingException("MySQL database is not correcly set up for handling UTF8 characters!\ncharacters_set_database='" +
								character_set_database + "', collation_database='" + collation_database + "'");
						}
					} finally {
						stmt.close();
					}
					return null;
				} catch (SQLException ex) {
					throw new PersistenceException("Can not verify if the database is correctly set up for UTF8 handling!", ex);
				}
			}
		});
	}

	@Override
	public String getIntegerCastClause(String propertyName) {
		return "CAST(" + propertyName + " AS SIGNED INTEGER)";
	}

	@Override
	public String getDecimalCastClause(String propertyName) {
		// Adding zero makes MySQL convert the value to a number, which serves as the decimal cast
		// here.
		return "(" + propertyName + " + 0)";
	}
	
	@Override
	public String getDateCastClause(String propertyName) {
		return "CAST(" + propertyName + " AS DATE)";
	}

	@Override
	public String escapeString(String pat) {
		// null becomes an empty string. Each quote or backslash gets a backslash before it, so
		// it's becomes it\'s; the buffer is sized for every character doubled.
		if (pat == null) return "";
		int len = pat.length();
		StringBuffer p = new StringBuffer(len * 2);
		// escape backslash and single quote.
		char c;
		for (int i = 0; i < len; i++) {
			c = pat.charAt(i);
			switch (c) {
			case '\'':
			case '\\':
				p.append('\\');
				break;
			}
			p.append(c);
		}
		return p.toString();
	}
	
	public Logger getLogger() {
		return logger;
	}

	@Override
	public String getLobSelectStmt(String fieldName) {
		// With emulateLocators=true anywhere in the URL, the field name is returned in single
		// quotes, so body becomes 'body'; otherwise it is returned unchanged.
		if (isEmulateLocators(clientInfo.getConnectionUrl())) {
			StringBuffer buf = new StringBuffer(fieldName.length() + 2);
			buf.append("'").append(fieldName).append("'");
			return buf.toString();
		} else {
			return fieldName;
		}
	}

	@Override
	public AutoCommitCallback createUpgradeCallback(List<String> commands) {
		// Upgrade commands run through InnoDbStatusCallback, so failures are logged together with
		// the engine status.
		return new InnoDbStatusCallback(commands);
	}

	@Override
	public void beforeTransactionStart(Connection connection, int transactionIsolation) throws SQLException {
		// When a lock is set, waits up to 60 seconds for it. On timeout or interrupt the
		// transaction still proceeds unlocked after a warning.
		if (transactionLock != null) {
			boolean locked = false;
			try {
				locked = transactionLock.tryLock(60, TimeUnit.SECONDS);
			} catch (InterruptedException exception) {
				// noop
			}
			if (!locked) {
				logger.warn("Could not aquire transaction lock within 60s, trying "
					+ "concurrent transaction");
			}
		}
	}
	
	@Override
	public void afterTransactionEnd(Connection connection) throws SQLException {
		if (transactionLock != null) {
			try {
				// Unlocking a lock this thread does not hold, as after a timed-out tryLock, throws
				// IllegalMonitorStateException, which is ignored.
				transactionLock.unlock();
			} catch (IllegalMonitorStateException exception) {
				// noop
			}
		}
	}

	private ReentrantLock transactionLock  = null;

	@Override
	public void checkSQLException(Connection connection, SQLException exception) throws SQLException {
		// Only a deadlock message triggers the extra status query; every exception then goes on to
		// the superclass check.
		if (connection != null &&
				exception != null &&
				StringUtils.contains(exception.getMessage(), "Deadlock found")) {
			try {
				Statement stmt = connection.createStatement();
				try {
					ResultSet status = stmt.executeQuery("SHOW ENGINE INNODB STATUS");
					try {
						if (status.next()) {
							// initCause can be set only once, so when the exception already has a
							// cause the status is logged instead.
							if (exception.getCause() == null) {
								// attach innodb status to thrown exception
								exception.initCause(new SQLWarning(status.getString("Status")));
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
				// A failed status lookup only logs a warning, so the original exception still
				// reaches the superclass check below.
				logger.warn("SHOW ENGINE INNODB STATUS failed", ix);
			}
		}
		super.checkSQLException(connection, exception);
	}

	public static boolean isEmulateLocators(String connectionUrl) {
		return connectionUrl.indexOf("emulateLocators=true") != -1;
	}

	@Override
	protected FastDateFormat getStringFormat(Date date) {
		// The timestamp literal is a single quoted string here: TIMESTAMP('yyyy-MM-dd HH:mm:ss').
		String format = "'TIMESTAMP'(''yyyy-MM-dd HH:mm:ss'')";
		if (date instanceof java.sql.Date) {
			format = "'DATE'(''yyyy-MM-dd'')";
		} else if (date instanceof Time) {
			format = "'TIME'(''HH:mm:ss'')";
		}
		return FastDateFormat.getInstance(format);
	}
	
	/**
	 * Runs each upgrade command on one shared statement and commits after each success, so earlier
	 * successes stay committed when a later command fails. Blank entries are skipped. A leading @
	 * is stripped and lowers that command's failure log level from ERROR to INFO. A failure does
	 * not stop the loop: its message is logged with the InnoDB status, and once the status query
	 * itself fails, later failures are logged without it. updateResult accumulates the row counts
	 * of successful updates.
	 */
	protected static class InnoDbStatusCallback extends AutoCommitCallback {

		public InnoDbStatusCallback(List<String> commands) {
			super(commands);
		}

		@Override
		public Object doInConnection(Connection connection) throws SQLException {
			Statement stmt = connection.createStatement();
			try {
				boolean queryStatus = true;

				for (String sql : command) {
					sql = StringUtils.trimToNull(sql);
					if (sql != null) {
						Level severity = Level.ERROR;
						if (sql.startsWith("@")) {
							sql = sql.substring(1);
							severity = Level.INFO;
						}
						logger.info(sql);
						try {
							updateResult += stmt.executeUpdate(sql);
                            connection.commit();
						} catch (SQLException ex) {
							if (queryStatus) {
								StringBuilder msg = new StringBuilder(1024);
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
		// Auto-commit is turned off before the switch. FOREIGN_KEY_CHECKS is a session variable,
		// so the change affects only this connection.
		connection.setAutoCommit(false);
		Statement stmt = connection.createStatement();
		stmt.execute("SET FOREIGN_KEY_CHECKS=" + (enabled ? "1" : "0"));
		stmt.close();
		
	}
}
