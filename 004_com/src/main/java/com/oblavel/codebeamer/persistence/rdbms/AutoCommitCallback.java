/*
 * Runs a list of SQL update statements on one connection, committing after each one and adding its
 * update count to updateResult, which getUpdateResult returns. With a list, a failing statement is
 * logged and the rest still run. With a single string, the first failure propagates.
 */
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

public class AutoCommitCallback implements ConnectionCallback {
	protected static final Logger logger = Logger.getLogger( AutoCommitCallback.class );

	protected List<String> command;
	protected boolean catchSQLExceptions = false;
	protected int updateResult = 0;

	/**
	 * SQLExceptions will not be ignored by the default!
	 */
    public AutoCommitCallback(String command) {
	    this.command = PersistenceUtils.createList( new String[] {command} );
		this.catchSQLExceptions = false;
    }

	public AutoCommitCallback(List<String> command) {
		// A null list becomes empty, so doInConnection executes nothing and returns.
		this.command = command==null ? Collections.EMPTY_LIST : command;
		this.catchSQLExceptions = true;
	}

    public Object doInConnection(Connection connection) throws SQLException {
	    Statement stmt = connection.createStatement();
		try {
		    for( String sql : command ) {
				// Blank or whitespace-only entries are skipped without being logged.
				sql = StringUtils.trimToNull( sql );
				if( sql==null )	{
					continue;
				}

				// A leading '@' marks a command whose failure is only logged at INFO level
				Level severity = Level.ERROR;
				if ( sql.startsWith("@") ) {
					sql = sql.substring( 1 );
					severity =  Level.INFO;
				}

				logger.info( sql );
	    		if( catchSQLExceptions ) {
					try {
				 		updateResult += stmt.executeUpdate( sql );
						// Committing per statement keeps earlier successes even when a later
						// statement fails.
						connection.commit();
					} catch( SQLException ex ) {
						logger.log(severity,  ex.toString());
					}
				} else {
					// Counts accumulate across repeated doInConnection calls because updateResult
					// is never reset.
					updateResult += stmt.executeUpdate( sql );
					connection.commit();
				}
	    	}
		} finally {
			stmt.close();
		}
		return null;
    }

	/**
	 * Sum of the update counts of the successfully executed commands.
	 */
	public int getUpdateResult(){ return updateResult; }
}
