/*
 * Runs one or more SQL update statements on a JDBC connection handed in through Spring's
 * ConnectionCallback, committing after each and adding up the affected row counts. The
 * single-string constructor lets the first failure propagate, while the list constructor logs each
 * failing statement and goes on. Read getUpdateResult after doInConnection; the count is not reset
 * between runs.
 */
package com.oblavel.codebeamer.persistence.rdbms;

import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.ConnectionCallback;

public class AutoCommitCallback implements ConnectionCallback {

	private static final Logger logger = Logger.getLogger(AutoCommitCallback.class);

	private List<String> command;

	// when set, a failing statement is only logged and the remaining ones still run
	private boolean catchSQLExceptions = false;

	private int updateResult = 0;

	public AutoCommitCallback(String command) {
		super();
		this.command = PersistenceUtils.createList(new String[] {command});
		this.catchSQLExceptions = false;
	}

	public AutoCommitCallback(List<String> command) {
		super();
		// A null list becomes empty, so nothing runs and the count stays 0.
		this.command = command == null ? Collections.<String>emptyList() : command;
		this.catchSQLExceptions = true;
	}

	public Object doInConnection(Connection connection) throws SQLException {
		final Statement stmt = connection.createStatement();
		try {
			for (String sql : command) {
				// Blank or whitespace-only entries are skipped.
				sql = StringUtils.trimToNull(sql);

				if (sql != null) {
					logger.info("SQL <" + sql + ">");
					if ( catchSQLExceptions ) {
						try {
							updateResult += stmt.executeUpdate(sql);
							// Committing per statement keeps earlier successes when a later
							// statement fails, e.g. rows from statements one and three count,
							// two's do not.
							connection.commit();
						} catch (SQLException ex) {
							logger.error( ex.toString() );
						}
					} else {
						updateResult += stmt.executeUpdate(sql);
						connection.commit();
					}
				}
			}
		} finally {
			stmt.close();
		}
		// Always null; the total is only available through getUpdateResult.
		return null;
	}

	public int getUpdateResult() {
		return updateResult;
	}
}
