/*
 * Chooses and holds the process-wide DatabaseProvider by matching the JDBC connection URL against
 * a fixed list of database keys. initializeProvider() scans the PROVIDER constants in declaration
 * order and creates the first match through its (url, user, password) constructor. It then
 * autowires the provider from the Spring context and stores it in the static provider field.
 * getProvider(), the is...Provider() checks and isSQLIntegrityViolation() all read that field.
 */
package com.oblavel.codebeamer.persistence.rdbms;

import com.oblavel.codebeamer.config.DatabaseConfig;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.rdbms.derby.DerbyDatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.mariadb.MariaDBDatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.mysql.MySqlDatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.oracle.OracleDatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.postgresql.PostgreSQLDatabaseProvider;

import java.lang.reflect.Constructor;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

public class DatabaseProviderFactory {
	private static final Logger logger = Logger.getLogger(DatabaseProvider.class);

	protected static DatabaseProvider provider = null;

	private DatabaseProviderFactory() {
	}

	public static DatabaseProvider getProvider() {
		return provider;
	}

	/**
	 * Declaration order is the match order in initializeProvider(), so a URL containing several
	 * keys picks the earliest constant. Each class must have a public (String, String, String)
	 * constructor.
	 */
	enum PROVIDER {
		derby(DerbyDatabaseProvider.class),
		mariadb(MariaDBDatabaseProvider.class),
		mysql(MySqlDatabaseProvider.class),
		oracle(OracleDatabaseProvider.class),
		/**
		 * Matched in the URL as ":postgresql:" rather than by its constant name.
		 */
		prostgresql(PostgreSQLDatabaseProvider.class);

		public Class providerClass;

		PROVIDER(Class c){
			 this.providerClass = c;
		}

		public Class getProviderClass() {
			return providerClass;
		}
	}

	protected static DatabaseProvider initializeProvider(DatabaseConfig databaseConfig, ApplicationContext applicationContext) throws UnsupportedDatabaseException {
		String connectionUrl = databaseConfig.getConnectionURL();
		try {
			for (PROVIDER prov: PROVIDER.values()) {
				String dbkey = prov == PROVIDER.prostgresql ? "postgresql" : prov.name();
				if (connectionURLContains(connectionUrl, dbkey)) {
					Class c = prov.getProviderClass();
					// getConstructor finds only public constructors. A missing constructor, or one
					// that throws, lands in the catch below, which sets the provider to null.
					Constructor constr = c.getConstructor(String.class, String.class, String.class);
					DatabaseProvider created = (DatabaseProvider)constr.newInstance(connectionUrl , databaseConfig.getUsername(), databaseConfig.getPassword());
					ControllerUtils.autoWire(created, applicationContext);
					provider = created;
					break;
				}
			}
		} catch (Throwable th) {
			logger.error("Can not instantiate provider for:" + connectionUrl, th);
			provider = null;
			throw new UnsupportedDatabaseException("Can not instantiate provider for: " + connectionUrl + " (" + th + ")");
		}

		if (provider == null) {
			throw new UnsupportedDatabaseException("The database referenced by the connection URL " + connectionUrl + " is not supported by CodeBeamer");
		}

		// Gives the provider its own copy of the configured properties, so later changes to the
		// config's map do not reach it.
		if (provider instanceof AbstractDatabaseProvider) {
			Properties databaseProviderProperties = new Properties();
			databaseProviderProperties.putAll(databaseConfig.getDatabaseProviderProperties());
			((AbstractDatabaseProvider)provider).setDatabaseProviderProperties(databaseProviderProperties);
		}

		return provider;
	}

	private static boolean connectionURLContains(String connectionUrl, String dbtype) {
		return connectionUrl != null && connectionUrl.indexOf(":"+dbtype+":") != -1;
	}


	public static boolean isMySqlProvider() {
		return provider instanceof MySqlDatabaseProvider;
	}

	public static boolean isMariaDBProvider() {
		return provider instanceof MariaDBDatabaseProvider;
	}

	public static boolean isDerbyProvider() {
		return provider instanceof DerbyDatabaseProvider;
	}

	public static boolean isOracleProvider() {
		return provider instanceof OracleDatabaseProvider;
	}

	public static boolean isPostgreSQLProvider() {
		return provider instanceof PostgreSQLDatabaseProvider;
	}

	/**
	 * Walks at most 10 links of the cause chain, starting with ex itself, and asks the provider
	 * whether each one is a constraint violation. Returns false when no provider is set or ex is
	 * null.
	 */
	public static boolean isSQLIntegrityViolation(Throwable ex) {
		if (provider != null) {
			int depth = 10;
			for (Throwable check=ex; check!=null && depth>0; check=check.getCause(), depth--) {
				if (provider.isConstraintViolation(check)) {
					return true;
				}
			}
		}
		return false;
	}
}
