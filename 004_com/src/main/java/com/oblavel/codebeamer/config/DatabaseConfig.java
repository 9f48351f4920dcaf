package com.oblavel.codebeamer.config;

import java.util.Properties;

import org.apache.commons.configuration.Configuration;

/**
 * Configuration for database connection
 */
public class DatabaseConfig implements Cloneable {
	private String JDBC_Driver;

	private String JDBC_ConnectionURL;

	private String JDBC_Username;

	private String JDBC_Password;

	private Properties connectionProperties = new Properties();

	/**
	 * Properties read from the "databaseprovider" section:
	 * <prop key="xyz">123</prop>
	 */
	private Properties databaseProviderProperties;

	/**
	 * Injects the "database" attributes into the setters first, then reads the nested prop lists.
	 */
	public DatabaseConfig(Configuration config) {
		try {
			// Any injection failure is rethrown unchecked, so a half-built config is never
			// returned.
			new PropertyInjectorConfig(config, "database", this);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		Configuration subconfig = config.subset("database");

		connectionProperties = ConfigUtils.readProperties(subconfig);
		databaseProviderProperties = ConfigUtils.readProperties(subconfig.subset("databaseprovider"));
	}

	public DatabaseConfig() {
	}

	public String getJDBC_ConnectionURL() {
		return JDBC_ConnectionURL;
	}

	public String getJDBC_Driver() {
		return JDBC_Driver;
	}

	public String getJDBC_Password() {
		return JDBC_Password;
	}

	public String getJDBC_Username() {
		return JDBC_Username;
	}

	public Properties getConnectionProperties() {
		return connectionProperties;
	}

	public void setJDBC_ConnectionURL(String connectionURL) {
		JDBC_ConnectionURL = connectionURL;
	}

	public void setJDBC_Driver(String driver) {
		JDBC_Driver = driver;
	}

	public void setJDBC_Password(String password) {
		JDBC_Password = password;
	}

	public void setJDBC_Username(String username) {
		JDBC_Username = username;
	}

	public Properties getDatabaseProviderProperties() {
		return databaseProviderProperties;
	}

	public void setDatabaseProviderProperties(Properties databaseProviderProperties) {
		this.databaseProviderProperties = databaseProviderProperties;
	}

	@Override
	public String toString() {
		return "DatabaseConfig[driver=" + getJDBC_Driver() + ", url=" + getJDBC_ConnectionURL() + ", user="
				+ getJDBC_Username() + ", passwd=" + (getJDBC_Password() == null ? (String) null : "***") + " ]";
	}

	@Override
	public DatabaseConfig clone() {
		try {
			return (DatabaseConfig) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

}
