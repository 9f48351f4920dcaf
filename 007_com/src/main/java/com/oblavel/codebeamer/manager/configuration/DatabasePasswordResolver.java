/*
 * Binds the password resolver to a DatabaseConfig, which holds the password and its storage type,
 * and uses "db.password" as its key in the password file.
 */
package com.oblavel.codebeamer.manager.configuration;

import com.google.common.annotations.VisibleForTesting;
import com.oblavel.codebeamer.config.DatabaseConfig;

import org.springframework.stereotype.Component;

@Component
public class DatabasePasswordResolver extends AbstractPasswordResolver {

	@VisibleForTesting
	public static final String DB_PASSWORD_PROPERTY = "db.password";

	private DatabaseConfig databaseConfig;

	public DatabasePasswordResolver(DatabaseConfig databaseConfig) {
		super(DB_PASSWORD_PROPERTY);
		this.databaseConfig = databaseConfig;
	}

	@Override
	void setPassword(String password) {
		databaseConfig.setPassword(password);
	}

	@Override
	String getPassword() {
		return databaseConfig.getPassword();
	}

	@Override
	String getPasswordStorageType() {
		return databaseConfig.getPasswordStorageType();
	}
}
