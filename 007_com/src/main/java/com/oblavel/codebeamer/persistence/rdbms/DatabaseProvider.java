package com.oblavel.codebeamer.persistence.rdbms;

import com.oblavel.codebeamer.config.DatabaseConfig;

import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.executor.BatchResult;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Database-specific behaviour that one provider per connection URL supplies: SQL dialect, server
 * lifecycle, scripts and error classification.
 */
public interface DatabaseProvider {
	String getName();

	void startServer() throws IOException;
	/**
	 * The waitForClients flag is passed through to the implementation.
	 */
	void stopServer(boolean waitForClients) throws IOException;
	/**
	 * The factory stops the server on destroy only when this returns true.
	 */
	boolean isDatabaseServerStartedByMe();

	/**
	 * Is possible dumping database to local files ?
	 */
	boolean isLocalFileDumpSupported();

	/**
	 * Return the clause that limits the query results and omit the pages before `pageNumber`
	 *
	 * @param pageNumber	The zero-based number of the page we'd like to get
	 * @param limit		How many items we'd like to get
	 * @return The SQL clause that limits the query results
	 * @throws UnsupportedRdbmsFeatureException If the derived clasess don't supports it
	 */
	String getQueryLimitString(int pageNumber, int limit) throws UnsupportedRdbmsFeatureException;

	/**
	 * Dialect properties; DataSourceFactory reads "beforeConnectionUsedSQL" from here as init SQL
	 * for new connections.
	 */
	Properties getDialect();

	/**
	 * Returns an in-clause for given column and values.
	 * @param column name of the IN values column
	 * @param values IN values, must not be null
	 * @return string
	 */
	String getInClause(String column, Collection<?> values);

	/**
	 * Returns an in-clause for given column and values.
	 * @param column name of the IN values column
	 * @param values IN values, must not be null
	 * @param stringItems if true, then the values are quoted and escaped as strings
	 * @return string
	 */
	String getInClause(String column, Collection<?> values, boolean stringItems);
	/**
	 * These are list forms of getInClause.
	 */
	List<String> getInClauses(String column, Collection<?> values);
	List<String> getInClauses(String column, Collection<?> values, boolean stringItems);

	String getIntegerCastClause(String propertyName);
	String getDecimalCastClause(String propertyName);
	String getVarcharCastClaus(String expression);
	String getDateCastClause(String propertyName);
	String getDateToISOStringClause(String column);
	String getCheckBitsClause(String column, int value);

	String caseInsensitiveSort(String column);

	/**
	 * Get the count of processed rows from set of executed batch-operations
	 * @param rs	Result of a batch operations
	 * @return affected rows
	 */
	int getBatchCount(List<BatchResult> rs);

	/**
	 * Tries to return array of all rows where error occurred
	 * @param be The original BatchUpdateException
	 * @param rows How many rows the batch has
	 * @param offset The index of the first row of the batch
	 * @return array of failed rows
	 */
	int[] getFailedRows(BatchUpdateException be, int rows, int offset);

	/**
	 * Converts wildcards (&lowast; ascii, 0x2a) for SQL escaped wildcards (%).
	 */
	String convertWildCards(String text);

	String escapeString(String input);

	/**
	 * @param value
	 * @return null(String), char(String), xml(String), varchar (String), date, array(s) of object or other objects (blob or clob)
	 */
	String databaseString(Object value);

	DbServerInfo getDbServerInfo();

	String getLobSelectStmt(String lobCol);

	AutoCommitCallback createUpgradeCallback(List<String> sqlObjects);

	String getDBScript(String scriptName, VelocityContext ctx);

	/**
	 * Called after upgrading or installing fresh new database
	 */
	void postInit(Connection c) throws SQLException;

	/**
	 * Add a chance to run post upgrade script
	 */
	void postUpgrade(Connection c) throws SQLException;

	void executeScript(Connection c, String script) throws SQLException;

	void getAndExecuteScript(Connection c, String scriptFile, VelocityContext ctx) throws SQLException;

	/**
	 * Implementations decide whether the exception is rethrown.
	 */
	void checkSQLException(Connection connection, SQLException sqle) throws SQLException;

	Logger getLogger();

	boolean isSupportsDisableConstraints();

	void enableConstraints(final Connection c, final boolean enabled) throws SQLException;

	/**
	 * The pool uses this query to validate connections.
	 */
	String getValidationQuery();

	void checkDatabaseVersion(Connection connection, DatabaseMetaData metaData) throws SQLException;

	/**
	 * isSQLIntegrityViolation walks cause chains through this method.
	 */
	boolean isConstraintViolation(Throwable th);

	/**
	 * @return true if the provider can decide whether there are any java processes that need the database
	 */
	boolean isProcessListCommandAvailable();

	String truncateDate(String dateColName, int calendarField);

	String stringConcat(String... strings);

	String getDatePart(String date, int calendarField);

	String getFullTextFilter(String column, String modifiedMatchValues);

	/**
	 * Returns a list of statements that must be performed for database dependent components.
	 * @param onlyCritical true if only the critical components are checked
	 * @return the list of statements to run
	 */
	List<String> checkMissingAdditionalDatabaseComponents(boolean onlyCritical);

	/**
	 * Returns the clause that limits the query results and omit first `offset` item.
	 * @return the select clause that limits the query results and omit first `offset` item
	 * @throws UnsupportedRdbmsFeatureException when derived classes do not support it
	 */
	String getQueryLimitStringFromIndex(int offset, int limit) throws UnsupportedRdbmsFeatureException;

	/**
	 * Create the connection properties to be appended.
	 *
	 * @return the property string or null
	 */
	String createConnectionProperties(DatabaseConfig databaseConfig);
}
