/*
 * Supplies iBatis with the application's DataSource and, when the database's -ddl.properties
 * defines beforeConnectionUsedSQL, wraps it so each connection from getConnection first runs those
 * statements as one batch. getDataSource reads the property, stores the split statements in a
 * field that decorateConnection later reads, and returns either the original DataSource or a
 * DelegateDataSource whose callback calls back into this factory. initialize ignores its map, so
 * the properties file is the only configuration source.
 */
package com.oblavel.codebeamer.persistence.util.ibatis;

import com.ibatis.sqlmap.engine.datasource.DataSourceFactory;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.util.PersistenceException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * DataSourceFactory that executes a SQL query/command before the connection is returned:
 *
 */
public class CustomDataSourceFactory implements DataSourceFactory {
	private static final Logger logger = Logger.getLogger(CustomDataSourceFactory.class);

	/**
	 * Set only by getDataSource and read by every decorated connection, so getDataSource must run
	 * before any connection is decorated.
	 */
	private String[] beforeConnectionUsedSQLs;

	@Override
	public DataSource getDataSource() {
		DataSource original = DataAccessSupport.getInstance().getDataSource();
		String beforeConnectionUsedSQL;
		try {
			Properties props = DataAccessSupport.getDatabaseDdlProperties();
			// trimToNull turns a missing, empty or whitespace-only value into null, which makes
			// the method return the unwrapped DataSource below.
			beforeConnectionUsedSQL = StringUtils.trimToNull(props.getProperty("beforeConnectionUsedSQL"));
			logger.info("beforeConnectionUsedSQL: " + beforeConnectionUsedSQL);
		} catch (IOException e) {
			throw new PersistenceException("Could not load database -ddl.properties!", e);
		}

		if (beforeConnectionUsedSQL == null) {
			return original;
		}
		// Each piece becomes one batch entry; String.split drops trailing empty pieces, so "A;B;"
		// yields the two entries "A" and "B".
		beforeConnectionUsedSQLs = beforeConnectionUsedSQL.split(";");

		// wrap the datasource
		DataSource wrapped = new DelegateDataSource(original) {
			@Override
			public Connection decorateConnection(Connection connection) throws SQLException {
				// The anonymous subclass forwards to the outer instance so the private method can
				// use beforeConnectionUsedSQLs.
				return CustomDataSourceFactory.this.decorateConnection(connection);
			}
		};

		return wrapped;
	}

	@Override
	public void initialize(Map map) {
		//do nothing, because I get everything from the database's -ddl.properties
	}

	/**
	 * Execute a statement (one or more) on the connection before it is used/returned.
	 */
	private Connection decorateConnection(Connection connection) throws SQLException {
		// Any SQLException from creating or running the batch propagates to the caller of
		// getConnection instead of returning the connection.
		Statement stmt = connection.createStatement();
		try {
			for (String sql : beforeConnectionUsedSQLs) {
				stmt.addBatch(sql);
			}
			stmt.executeBatch();
		} finally {
			// Closed in finally so the statement is released even when executeBatch fails.
			stmt.close();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("SQLs executed successfully: " + Arrays.asList(beforeConnectionUsedSQLs));
		}

		return connection;
	}
}
