package com.oblavel.codebeamer.installer;

import java.sql.Connection;

/**
 * A JDBC connection opened by the installer, with the URL it was opened with.
 */
public class InstallerJdbcConnectionWrapper {

	/**
	 * This class never closes the connection; whoever sets it must.
	 */
	private Connection connection;

	private String connectionString;

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * @return the JDBC URL of the connection
	 */
	public String getConnectionString() {
		return connectionString;
	}

	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}
}
