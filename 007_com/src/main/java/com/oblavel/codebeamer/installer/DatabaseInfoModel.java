package com.oblavel.codebeamer.installer;

import java.io.Serializable;

/**
 * The result of a database connection test: whether it succeeded (else the error message), and
 * the database product and version that answered.
 */
public class DatabaseInfoModel implements Serializable {

	/**
	 * Defaults to false; then errorMessage holds the reason, per the class contract.
	 */
	private boolean connectionSuccess;
	private String errorMessage;
	private String databaseProductName;
	private String databaseProductVersion;
	/**
	 * Primitive ints are 0 when not set, which cannot be told apart from a reported version 0.
	 */
	private int databaseMajorVersion;
	private int databaseMinorVersion;

	public boolean isConnectionSuccess() {
		return connectionSuccess;
	}

	public void setConnectionSuccess(boolean connectionSuccess) {
		this.connectionSuccess = connectionSuccess;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getDatabaseProductName() {
		return databaseProductName;
	}

	public void setDatabaseProductName(String databaseProductName) {
		this.databaseProductName = databaseProductName;
	}

	public String getDatabaseProductVersion() {
		return databaseProductVersion;
	}

	public void setDatabaseProductVersion(String databaseProductVersion) {
		this.databaseProductVersion = databaseProductVersion;
	}

	public int getDatabaseMajorVersion() {
		return databaseMajorVersion;
	}

	public void setDatabaseMajorVersion(int databaseMajorVersion) {
		this.databaseMajorVersion = databaseMajorVersion;
	}

	public int getDatabaseMinorVersion() {
		return databaseMinorVersion;
	}

	public void setDatabaseMinorVersion(int databaseMinorVersion) {
		this.databaseMinorVersion = databaseMinorVersion;
	}
}
