/*
 * Chooses and holds one database provider for the running application. initializeProvider matches
 * the connection URL against the known database types and builds the matching class by reflection.
 * It then wires that class from the Spring context and stores it in a static field. getProvider
 * and the is...Provider checks read that field, so they depend on initializeProvider having run
 * first.
 */
package com.oblavel.codebeamer.persistence.rdbms;

import com.oblavel.codebeamer.controller.ControllerUtils;

import java.lang.reflect.Constructor;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * Factory class for creating the proper {@link DatabaseProvider}.
 */
public class DatabaseProviderFactory {

	private static final Logger logger = Logger.getLogger(DatabaseProvider.class);

	/**
	 * Set only by initializeProvider. While it is null, getProvider returns null and the
	 * is...Provider checks throw.
	 */
	protected static DatabaseProvider provider;

	/** Private constructor, can not be instanced */
	private DatabaseProviderFactory() {
	}

	/**
	 * Get the instance of the {@link DatabaseProvider} created by {@link #initializeProvider}.
	 * 
	 * @return {@link DatabaseProvider}
	 */
	public static DatabaseProvider getProvider() {
		return provider;
	}

	/**
	 * Order matters: initializeProvider stops at the first type whose name appears between colons
	 * in the URL. Each class named here must have a public constructor taking URL, user name and
	 * password.
	 */
	enum PROVIDER {
		derby("com.oblavel.codebeamer.persistence.rdbms.derby.DerbyDatabaseProvider"), 
		mysql("com.oblavel.codebeamer.persistence.rdbms.mysql.MySqlDatabaseProvider"), 
		oracle("com.oblavel.codebeamer.persistence.rdbms.oracle.OracleDatabaseProvider"),
		postgresql("com.oblavel.codebeamer.persistence.rdbms.postgresql.PostgreSQLDatabaseProvider");

		private String className;

		PROVIDER(String className) {
			this.className = className;
		}

		public String getClassName() {
			return className;
		}
	}

	/**
	 * Create the provider matching the database type in the connection URL.
	 * 
	 * @param connectionUrl
	 * @param username
	 * @param password
	 * @param databaseProviderProperties
	 * @param applicationContext
	 * @return provider
	 * @throws UnsupportedDatabaseException if no provider could be created for the connection URL
	 */
	public static DatabaseProvider initializeProvider(String connectionUrl,
			String username, String password, Properties databaseProviderProperties, ApplicationContext applicationContext) throws UnsupportedDatabaseException {
		// Any failure in loading, constructing or wiring the class is logged at debug level only.
		// If provider is still null afterwards, the check below reports it as an unsupported
		// database.
		try {
			for (PROVIDER prov : PROVIDER.values()) {
				String dbkey = prov.name();
				if (connectionURLContains(connectionUrl, dbkey)) {
					String className = prov.getClassName();
					Class clazz = Class.forName(className);
					Constructor constr = clazz.getConstructor(String.class, String.class, String.class);
					DatabaseProvider created = (DatabaseProvider) constr.newInstance(connectionUrl, username, password);
					ControllerUtils.autoWire(created, applicationContext);
					provider = created;
					break;
				}
			}
		} catch (Throwable th) {
			logger.debug("Can not instantiate provider for:" + connectionUrl, th);
		}

		if (provider == null) {
			throw new UnsupportedDatabaseException("The database referenced by the connection URL "
					+ connectionUrl + " is not supported by CodeBeamer");
		}
		// Only providers extending AbstractDatabaseProvider receive the extra properties.
		if (provider instanceof AbstractDatabaseProvider) {
			((AbstractDatabaseProvider) provider).setDatabaseProviderProperties(databaseProviderProperties);
		}
		return provider;
	}

	private static boolean connectionURLContains(String connectionUrl, String dbtype) {
		return connectionUrl != null && connectionUrl.indexOf(":" + dbtype + ":") != -1;
	}

	protected static boolean isOracleConnectionURL(String connectionUrl) {
		return connectionURLContains(connectionUrl, "oracle");
	}

	protected static boolean isDerbyConnectionURL(String connectionUrl) {
		return connectionURLContains(connectionUrl, "derby");		
	}
	
	protected static boolean isMySqlConnectionURL(String connectionUrl) {
		return connectionURLContains(connectionUrl, "mysql");		
	}

	private static PROVIDER getProviderType() {
		// Compares the exact class name, so a provider whose class is not listed in the enum, such
		// as a subclass, throws just as a missing provider does.
		if (provider != null) {
			String className = provider.getClass().getName();
			for (PROVIDER prov : PROVIDER.values()) {
				if (className.equals(prov.getClassName())) {
					return prov;
				}
			}
		}
		throw new IllegalArgumentException("Can not determine provider!");
	}
	
	public static boolean isMySqlProvider() {
		return getProviderType() == PROVIDER.mysql;
	}

	public static boolean isDerbyProvider() {
		return getProviderType() == PROVIDER.derby;
	}
	
	public static boolean isOracleProvider() {
		return getProviderType() == PROVIDER.oracle;
	}
	
	public static boolean isPostgreSQLProvider() {
		return getProviderType() == PROVIDER.postgresql;
	}
	
}
