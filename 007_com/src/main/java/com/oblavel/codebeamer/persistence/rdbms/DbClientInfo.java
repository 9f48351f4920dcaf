package com.oblavel.codebeamer.persistence.rdbms;

/**
 * The settings the application connects to its database with.
 */
public class DbClientInfo {

	/**
	 * Plain holder: every setting is null until set, and the password is kept as given.
	 */
	private String connectionUrl;
	private String connectionUserName;
	private String connectionPassword;

	public String getConnectionUrl() {
		return connectionUrl;
	}

	public void setConnectionUrl(String connectionUrl) {
		this.connectionUrl = connectionUrl;
	}

	public String getConnectionUserName() {
		return connectionUserName;
	}

	public void setConnectionUserName(String connectionUserName) {
		this.connectionUserName = connectionUserName;
	}

	public String getConnectionPassword() {
		return connectionPassword;
	}

	public void setConnectionPassword(String connectionPassword) {
		this.connectionPassword = connectionPassword;
	}
}
