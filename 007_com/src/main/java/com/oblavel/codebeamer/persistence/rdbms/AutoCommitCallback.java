package com.oblavel.codebeamer.persistence.rdbms;

import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.ConnectionCallback;

/**
 *  Autocommit connection callbacks (useful for DDL commands like ALTER TABLE)
 */
public class AutoCommitCallback implements ConnectionCallback {
	protected static final Logger logger = Logger.getLogger(AutoCommitCallback.class);
	protected List<String> command;
	protected boolean catchSQLExceptions = false;
	protected int updateResult = 0;

	/**
	 * A single command is run without catching SQL exceptions, so any failure propagates.
	 */
	public AutoCommitCallback(String command) {
		this.command = PersistenceUtils.createList(new String[] {command});
		this.catchSQLExceptions = false;
	}

	public AutoCommitCallback(List<String> command) {
		// A list is run with exceptions caught per command, so only failures of "!" commands stop
		// the script.
		this.command = command == null ? Collections.EMPTY_LIST : command;
		this.catchSQLExceptions = true;
	}

	public Object doInConnection(Connection connection) throws SQLException {
		Statement stmt = connection.createStatement();
		try {
			// When auto-commit is off, each command is committed on its own so earlier successes
			// survive a later failure.
			final boolean needCommit = !connection.getAutoCommit();
			for (String sql : this.command) {
				// this code allow to mark some SQL commands as "should not fail" or "will be fatal if fail"
				// NOTE: Don't overuse @ and ! marks - use them only for tricky or version-dependant commands
				// Bad: DROP TABLE table
				// Good: @DROP TABLE table - because table may not exist
				// "!" means the operation will fail in case of an exception
				sql = StringUtils.trimToNull(sql);
				if (sql == null) {
					continue;
				}

				// Without a marker a failed command is logged as an error and the script goes on;
				// "@" logs only at info level.
				Level severity = Level.ERROR;
				if (sql.startsWith("@")) {
					// strip the marker before executing the command
					sql = sql.substring(1);
					severity = Level.INFO;
				} else if (sql.startsWith("!")) {
					sql = sql.substring(1);
					severity = Level.FATAL;
				}

				logger.info(sql);

				if (catchSQLExceptions) {
					try {
						// Counts only add up; a negative driver result would lower the total.
						updateResult += stmt.executeUpdate(sql);
						if (needCommit) {
							connection.commit();
						}
					} catch (SQLException ex) {
						logger.log(severity, ex.toString());
						if (severity.isGreaterOrEqual(Level.FATAL)) {
							throw ex;
						}
					}
				} else {
					updateResult += stmt.executeUpdate(sql);
					// needed for auto commit
					if (needCommit) {
						connection.commit();
					}
				}
			}
		} finally {
			stmt.close();
		}
		return null;
	}

	public int getUpdateResult() {
		return updateResult;
	}
}
