/*
 * Reuses the MySQL provider unchanged for MariaDB, adding only its own logger plus the display
 * name and port passed to the constructor; getName still returns whatever the MySQL provider
 * returns.
 */
package com.oblavel.codebeamer.persistence.rdbms.mariadb;

import com.oblavel.codebeamer.persistence.rdbms.mysql.MySqlDatabaseProvider;

import org.apache.log4j.Logger;

/**
 * RDBMS specific configuration overrides.
 */
public class MariaDBDatabaseProvider extends MySqlDatabaseProvider {

	private static final Logger logger = Logger.getLogger(MariaDBDatabaseProvider.class);

	@Override
	public String getName() {
		return super.getName();
	}
	
	@Override
	public Logger getLogger() {
		return logger;
	}
	
	public MariaDBDatabaseProvider(String pConnectionUrl, String pUsername,	String pPassword) {
		// 3306 is passed as the default server port.
		super(pConnectionUrl, pUsername, pPassword, "MariaDB", 3306);
	}

}
