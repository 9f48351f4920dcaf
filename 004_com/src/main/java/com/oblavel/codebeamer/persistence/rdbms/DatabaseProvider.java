package com.oblavel.codebeamer.persistence.rdbms;

import com.ibatis.sqlmap.client.SqlMapClient;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Interface used to perform database specific tasks in the underlying RDBMS.
 */
public interface DatabaseProvider {
	/**
	 * Get the name of the database
	 * 
	 * @return String the name of the database
	 */
	public String getName();
	
	/**
	 * Start the database server.
	 */
	public void startServer() throws IOException;

	/**
	 * Shutdown the database server.
	 *
	 * @param async <code>true</code> means that the server should shutdown asynchronously,
	 * 	<code>false</code> otherwise
	 */
	public void stopServer(boolean async) throws IOException;
	
	/**
	 * Return true if the embedded database server was started by me.
	 *  
	 * @return boolean true if the embedded database server was started by me.
	 */
	public boolean isDatabaseServerStartedByMe();
	
	/**
	 * Called after the sqlMapClient was initialized to perform any
	 * operations needed.
	 * 
	 * @param sqlMapClient the configured sqlMapClient
	 * @throws SQLException if a database access error occurs
	 */
	public void postInit(SqlMapClient sqlMapClient) throws SQLException;
	
	/**
	 * Return true if this database provider supports local file dump,
	 * <em>false</em> if only stream based dump is supported.
	 *
	 * @return boolean true if local file dump supported by this database provider,
	 * <em>false</em> otherwise
	 */
	public boolean isLocalFileDumpSupported();
	///////////////////////////////////////////////////////////////
	// JDBC feature support abstraction
	///////////////////////////////////////////////////////////////
	
	/**
	 * Return the SQL LIMIT clause.
	 *
	 * @param offset The offset into the result set from where the results are returned
	 * @param limit maximum number of results to return
	 * @return String The SQL LIMIT clause
	 */
	public String getQueryLimitString(int offset, int limit) 
		throws UnsupportedRdbmsFeatureException;
	
	
	/**
	 * Return the SQL IN clause base on a column name and a list of values
	 * 
	 * @param columnName Request column name to query
	 * @param values Collection of values to filter for
	 * 
	 * @return String the in clause
	 */
    public String getInClause(String columnName, Collection values);

    /**
     * Return the SQL IN clause base on a column name and a list of values
     * 
     * @param columnName Request column name to query
     * @param values Collection of values to filter for
     * @param not whether the clause should be negated
     * 
     * @return String the in clause
     */
    public String getInClause(String columnName, Collection values, boolean not);
    
	/**
	 * Depending of database engine, either cast to integer or add 0 to
	 * properly sort the result.
	 * 
	 * @param expression the expression to cast
	 * 
	 * @return potentially adjusted expression
	 */
	public String getIntegerCastClause(String expression);
    
	/**
     * Depending of database engine, either cast to decimal or add 0 to
     * properly sort the result.
     * 
     * @param expression the expression to cast
     * 
     * @return potentially adjusted expression
     */
    public String getDecimalCastClause(String expression);

    /**
     * Depending of database engine, either cast to date or add 0 to
     * properly sort the result.
     * 
     * @param expression the expression to cast
     * 
     * @return potentially adjusted expression
     */
    public String getDateCastClause(String expression);

	///////////////////////////////////////////////////////////////
	// Batch support
	///////////////////////////////////////////////////////////////	

	/**
	 * Execute the preprepared batch statements
	 * 
	 * @param sqlMapClient the configured sqlMapClient
	 * @param batchSize the size of the one batch
	 * @return int the batch execution status
	 * @exception SQLException if a database access error occurs
	 */
	public int executeBatch(SqlMapClient sqlMapClient, int batchSize)
		throws SQLException;

	/**
	 * Insert the values in batches.
	 * 
	 * @param sqlMapClient the configured sqlMapClient
	 * @param statementName the name of the statement to use in the batch
	 * @param values values to batch insert
	 * @param batchSize the size of the one batch
	 */
	public void performBulkInsert(SqlMapClient sqlMapClient, String statementName, List values, int batchSize);

	///////////////////////////////////////////////////////////////
	// Tidy JDBC crap - replace ? and * with proper wildcards
	///////////////////////////////////////////////////////////////	

	/**
	 * More tidy replacment of the wildcards. 
	 * 
	 * It's really crap JDBC APIs here. There is no a single wild card runner
	 * which is constant. We have 3 types of wild cards in place. And replacing
	 * the last two with the first one takes too much code - so here we are to 
	 * provide reusable way
	 * 
	 * @param sql the simple old SQL you need to prepare crap JDBC spec wild
	 * 	cards.
	 */
	public String convertWildCards(String sql);

	///////////////////////////////////////////////////////////////
	// Escape input needs to be added to some of the inputs
	///////////////////////////////////////////////////////////////	

	/**
	 * Escape the user input.
	 * @param input the input to be escaped
	 * @return the escaped value
	 */
	public String escapeString(String input);

	///////////////////////////////////////////////////////////////
	// Date conversions
	///////////////////////////////////////////////////////////////	

	/**
	 * Convert the value to its database specific string form.
	 * @param value the value to convert
	 * @return the database string of the value
	 */
	String databaseString(Object value);
	
	///////////////////////////////////////////////////////////////
	// Other info
	///////////////////////////////////////////////////////////////	

	/**
	 * Return info about the Database server settings.
	 * 
	 * @return DbServerInfo settings of the database server
	 */
	public DbServerInfo getDbServerInfo();
	
	/**
	 * Get the databases specified statement to get the content of a LOB
	 * column from the database.
	 * 
	 * @param table - the name of he table where to get the content
	 * @return the String containing the statement
	 */
	public String getLobSelectStmt(String table);
    
    /**
     * Creates the callback object which will execute the specified upgrade scripts.
     * @param scripts the upgrade scripts to execute
     * @return the callback executing the scripts
     */
	public AutoCommitCallback createUpgradeCallback(List<String> scripts);
	
	/**
	 * Executes database-specic initialization logic just before a new database transaction is started.
	 *
	 * @param connection
     * @param desiredTxLevel
	 *
	 * @throws SQLException if the initialization logic could not be executed
	 */
	void beforeTransactionStart(Connection connection, int desiredTxLevel) throws SQLException;
	
	/**
	 * Executes database-specic cleanup logic after a database transaction has ended.
	 *
	 * @param connection
	 *
	 * @throws SQLException if the cleanup logic could not be executed
	 */
	void afterTransactionEnd(Connection connection) throws SQLException;
	
	/**
	 * Check if the given exception indicates an application error or an unrecoverable error.
	 * If it is an unrecoverable error, this method throws it after taking the appropriate action to prevent using the invalid connection further more.
	 * 
	 * @param connection the connection that can't be used anymore if the given error is fatal
	 * @param sqlException the exception to check
	 * @throws SQLException if the given exception needs to be treated as a fatal error
	 */
	void checkSQLException(Connection connection, SQLException sqlException) throws SQLException;
	
	/**
	 * Returns a logger for the specific database provider thread
	 * 
	 * @return the logger
	 */
	Logger getLogger();

    /**
     * @return <code>true</code> if the database supports temporary disabling of
     *         the referential integrity (constraint) checks, <code>false</code>
     *         otherwise.
     */
    public boolean isSupportsDisableConstraints();

    /**
	 * Disables/enables all the referential integrity constraints of the current schema.
	 * Useful for importing large datasets efficiently.
	 * 
	 * @param connection
	 * @param isConstraintsEnabled
	 */
	public void enableConstraints(Connection connection, boolean isConstraintsEnabled) throws SQLException;

}
