/*
 * Serializable bean for the database step of the installer wizard, bound from the JSON body of the
 * connection test and passed on to InstallerSupport. Fields start with defaults: builtin type,
 * host localhost, admin user root, all flags FALSE. Port, schema and all passwords start as null.
 */
package com.oblavel.codebeamer.installer.forms;

import java.io.Serializable;

/**
 * Form to store database connection details.
 * 
 */
public class DatabaseConnectionForm implements Serializable {

	/**
	 * Constants are lower case, so a bound value must match these names exactly, for example
	 * mysql.
	 */
	public enum DatabaseType {
		builtin, mysql, oracle
	}

	private String adminUser = "root";
	/**
	 * There is no default port; it remains null until the client supplies one.
	 */
	private Integer port;
	private String host = "localhost";
	private String schema;
	private String adminPassword;
	private DatabaseType type = DatabaseType.builtin;

	/**
	 * Schema user, password and storage type are kept apart from the admin credentials.
	 */
	private String passwordStorageType;
	private String schemaUser;
	private String schemaPassword;

	/**
	 * The flags are Boolean wrappers that default to FALSE, but the setters accept null, so the
	 * getters can return null.
	 */
	private Boolean windowsPlatform = Boolean.FALSE;
	private Boolean useCustomSchemaCredentials = Boolean.FALSE;
	private Boolean oracleAdminCheckbox = Boolean.FALSE;
	private Boolean builtInDisabled = Boolean.FALSE;

	/**
	 * Accessors for the original connection fields are final; the later ones are not.
	 */
	public final String getAdminUser() {
		return adminUser;
	}

	public final Integer getPort() {
		return port;
	}

	public final String getHost() {
		return host;
	}

	public final String getSchema() {
		return schema;
	}

	public final String getAdminPassword() {
		return adminPassword;
	}

	public final void setAdminUser(String user) {
		adminUser = user;
	}

	public final void setPort(Integer port) {
		this.port = port;
	}

	public final void setHost(String host) {
		this.host = host;
	}

	public final void setSchema(String schema) {
		this.schema = schema;
	}

	public final void setAdminPassword(String password) {
		adminPassword = password;
	}

	public final DatabaseType getType() {
		return type;
	}

	public final void setType(DatabaseType type) {
		this.type = type;
	}

	public String getSchemaPassword() {
		return schemaPassword;
	}

	public void setSchemaPassword(String schemaPassword) {
		this.schemaPassword = schemaPassword;
	}

	public String getSchemaUser() {
		return schemaUser;
	}

	public void setSchemaUser(String schemaUser) {
		this.schemaUser = schemaUser;
	}

	public Boolean getWindowsPlatform() {
		return windowsPlatform;
	}

	public void setWindowsPlatform(Boolean windowsPlatform) {
		this.windowsPlatform = windowsPlatform;
	}

	public Boolean getUseCustomSchemaCredentials() {
		return useCustomSchemaCredentials;
	}

	public void setUseCustomSchemaCredentials(Boolean useCustomSchemaCredentials) {
		this.useCustomSchemaCredentials = useCustomSchemaCredentials;
	}

	public Boolean getOracleAdminCheckbox() {
		return oracleAdminCheckbox;
	}

	public void setOracleAdminCheckbox(Boolean oracleAdminCheckbox) {
		this.oracleAdminCheckbox = oracleAdminCheckbox;
	}

	public Boolean getBuiltInDisabled() {
		return builtInDisabled;
	}

	public void setBuiltInDisabled(Boolean builtInDisabled) {
		this.builtInDisabled = builtInDisabled;
	}

	public String getPasswordStorageType() {
		return passwordStorageType;
	}

	public void setPasswordStorageType(String passwordStorageType) {
		this.passwordStorageType = passwordStorageType;
	}
}
