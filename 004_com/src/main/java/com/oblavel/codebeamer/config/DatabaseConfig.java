/*
 * Holds the settings for one database connection: driver class, URL, credentials, password storage
 * kind, statement timeout, and two string maps of extra properties. It is a plain bean filled
 * through setters and read through getters. isConfigured() decides whether enough is set to
 * connect. clone() gives a shallow copy, so both maps stay shared between copies.
 */
package com.oblavel.codebeamer.config;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration for database connection
 */
public class DatabaseConfig implements Cloneable {

	/**
	 * How the password is kept in the configuration: as plain text, encrypted, or in an external
	 * file (see AbstractPasswordResolver).
	 */
	public enum PasswordStorageType {
		PLAIN, ENCRYPTED, EXTERNAL
	}

	private String driver;

	private String connectionURL;

	private String username;

	private String password;

	/**
	 * Kept as a free string rather than a PasswordStorageType value; nothing in this class checks
	 * it against the enum's names.
	 */
	private String passwordStorageType;

	/** the default statement timeout */
	private String timeout;

	/**
	 * Starts as an empty map, but the setter replaces it with whatever reference is passed,
	 * including null.
	 */
	private Map<String, String> connectionProperties = new HashMap<>();

	/**
	 * Properties read from the "databaseprovider" section:
	 * <prop key="xyz">123</prop>
	 */
	private Map<String, String> databaseProviderProperties = new HashMap<>();

	public DatabaseConfig() {
	}

	/**
	 * @return true if the connection URL, the driver and the user name are all given
	 */
	public boolean isConfigured() {
		// Blank means null, empty or whitespace only, so a username of "  " makes this false. The
		// password and timeout are not required.
		return StringUtils.isNoneBlank(connectionURL, driver, username);
	}

	public String getConnectionURL() {
		return connectionURL;
	}

	public String getDriver() {
		return driver;
	}

	public String getPassword() {
		return password;
	}

	public String getUsername() {
		return username;
	}

	public Map<String, String> getConnectionProperties() {
		return connectionProperties;
	}

	public void setConnectionProperties(Map<String, String> connectionProperties) {
		this.connectionProperties = connectionProperties;
	}

	public void setConnectionURL(String connectionURL) {
		this.connectionURL = connectionURL;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPasswordStorageType() {
		return passwordStorageType;
	}

	public void setPasswordStorageType(String passwordStorageType) {
		this.passwordStorageType = passwordStorageType;
	}

	public String getTimeout() {
		return timeout;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public Map<String, String> getDatabaseProviderProperties() {
		return databaseProviderProperties;
	}

	public void setDatabaseProviderProperties(Map<String, String> databaseProviderProperties) {
		this.databaseProviderProperties = databaseProviderProperties;
	}

	@Override
	public String toString() {
		// The password never appears in the text: null prints as "null" and any other value prints
		// as "***".
		return "DatabaseConfig[driver=" + getDriver() + ", url=" + getConnectionURL() + ", user="
				+ getUsername() + ", passwd=" + (getPassword() == null ? (String) null : "***") + " ]";
	}

	@Override
	public DatabaseConfig clone() {
		try {
			// Object.clone copies field references only, so the connection and provider property
			// maps are the same objects in the clone and the original.
			return (DatabaseConfig) super.clone();
		} catch (CloneNotSupportedException ex) {
			// Not reachable in practice because the class implements Cloneable; the checked
			// exception is wrapped only to satisfy the compiler.
			throw new RuntimeException(ex);
		}
	}

}
