package com.oblavel.codebeamer.test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A scratch MariaDB database on localhost:3306 for one test class, made and dropped with the account
 * cb.test.db.user / cb.test.db.password (default cbinstaller / cbinstaller). Its name is the prefix
 * cb.test.db.prefix (default "cbtest") and a number.
 */
public class TestDatabase {

	public static final String HOST = "localhost:3306";

	private final String name;

	public TestDatabase() {
		// The name is the prefix, "_" and the clock's milliseconds modulo 100000000, so at most
		// eight digits: at 1700000123456 ms the name is cbtest_123456. Two instances made in the
		// same millisecond get the same name.
		this(System.getProperty("cb.test.db.prefix", "cbtest") + "_" + System.currentTimeMillis() % 100000000);
	}

	public TestDatabase(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static String getUser() {
		return System.getProperty("cb.test.db.user", "cbinstaller");
	}

	public static String getPassword() {
		return System.getProperty("cb.test.db.password", "cbinstaller");
	}

	/**
	 * @return the JDBC URL of the database, in the form the installer stores it
	 */
	public String getUrl() {
		return "jdbc:mysql://" + HOST + "/" + name
				+ "?autoReconnect=true&zeroDateTimeBehavior=convertToNull&emulateLocators=true&characterEncoding=UTF-8&useSSL=false";
	}

	/** Makes the (empty, Unicode) database. */
	public TestDatabase create() throws SQLException {
		// The name goes into the statement between backticks as it stands, so it must not contain
		// a backtick.
		execute("CREATE DATABASE `" + name + "` CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci");
		return this;
	}

	public void drop() throws SQLException {
		// IF EXISTS lets this run after a failed or skipped create.
		execute("DROP DATABASE IF EXISTS `" + name + "`");
	}

	private void execute(String sql) throws SQLException {
		// This connects to the server with no database selected, so it works before the database
		// exists and after it is dropped. Every statement opens and closes its own connection.
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://" + HOST + "/?useSSL=false", getUser(), getPassword());
				Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}
}
