/*
 * Builds or looks up the application's JDBC DataSource for Spring, checks the database behind it,
 * and wraps the result so prepared SQL can be logged. lookup() picks one of three sources from the
 * configured connection URL: the default JNDI name when the URL is blank, a named JNDI entry for a
 * jndi: URL, or a new pooled DataSource built by createDataSource() from pool settings and the
 * provider's dialect. It then resolves the DatabaseProvider held by DatabaseProviderFactory and
 * checks version and schema in checkDatabase(). On any failure it calls destroy() to release the
 * pool and stop a database server this process started. Static helpers report pool status with
 * passwords masked and read active and idle connection counts.
 */
package com.oblavel.codebeamer.persistence.rdbms;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.DatabaseConfig;
import com.oblavel.codebeamer.controller.support.monitoring.provider.query.QueryLogHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;
import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;
import org.apache.tomcat.dbcp.dbcp2.BasicDataSourceFactory;
import org.apache.tomcat.dbcp.dbcp2.BasicDataSourceMXBean;
import org.apache.tomcat.jdbc.pool.jmx.ConnectionPoolMBean;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jndi.JndiObjectFactoryBean;

public class DataSourceFactory extends JndiObjectFactoryBean implements ApplicationContextAware, DisposableBean {

	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(DataSourceFactory.class);

	/**
	 * Formats a data source's fields for the status log, one field per line. With master=true the
	 * whole dump is framed by rule lines; with master=false a nested block is indented inside
	 * braces, which is used for the connection pool.
	 */
	static class StatusToStringStyle extends ToStringStyle {
		public StatusToStringStyle(boolean master) {
			setContentStart(master ? SystemUtils.LINE_SEPARATOR + "===============================================================" : " {");
			setFieldSeparator(SystemUtils.LINE_SEPARATOR + (master ? "  " : "    "));
			setFieldSeparatorAtStart(true);
			setContentEnd(SystemUtils.LINE_SEPARATOR + (master ? "===============================================================" : "  }"));
		}

		@Override
		protected void appendDetail(StringBuffer buffer, String fieldName, Object value) {
			// Password fields are replaced by one asterisk per character, or by a single asterisk
			// when the value is null, so the length shows but the value does not.
			if (StringUtils.equalsIgnoreCase(fieldName, "password")) {
				buffer.append(StringUtils.repeat("*", value != null ? StringUtils.length(value.toString()) : 1));

			} else if (value != null  && StringUtils.equalsIgnoreCase(fieldName, "connectionPool")) {
				// A non-null connectionPool field is rendered recursively with the nested style,
				// so its fields are listed instead of its toString() text.
				buffer.append(ReflectionToStringBuilder.toString(value, new StatusToStringStyle(false)));

			} else {
				buffer.append(value);
			}
		}

		@Override
		protected void appendDetail(StringBuffer buffer, String fieldName, Map map) {
			if (map!=null) {
				Object password = map.get("password");
				if (password!=null) {
					// Copies the map before masking so the caller's map is not changed; an
					// eight-character password becomes eight asterisks.
					map = new HashMap<String,Object>(map);
					map.put("password", StringUtils.repeat("*", StringUtils.length(password.toString())));
				}
			}
			super.appendDetail(buffer, fieldName, map);
		}
	}

	private ApplicationContext applicationContext;

	/**
	 * Chooses the Tomcat JDBC pool (true) or DBCP (false) in createDataSource(). It also picks
	 * which of the two config maps is used and the name of the init-SQL property.
	 */
	private boolean useTomcatPool = true;
	private Map<String, Object> dbcpPoolConfig;
	private Map<String, Object> tomcatPoolConfig;

	private DatabaseConfig databaseConfig;

	/**
	 * Cached result of lookup(); it is null until the first lookup and is null again after
	 * destroy().
	 */
	private DataSource dataSource;

	/**
	 * lookup() sets this to false when the DataSource came from JNDI, so destroy() closes only
	 * pools that this factory built itself.
	 */
	private boolean closeOnDestroy;

	private DatabaseSchemaValidator schemaValidator;

	@Autowired
	private QueryLogHelper queryLogHelper;

	/**
	 * Default JNDI name, used when no connection URL is configured or when a jndi: URL names
	 * nothing after the prefix.
	 */
	public DataSourceFactory() {
		setJndiName("codeBeamerDataSource");
		setExpectedType(DataSource.class);
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public boolean isUseTomcatPool() {
		return useTomcatPool;
	}

	public void setUseTomcatPool(boolean useTomcatPool) {
		this.useTomcatPool = useTomcatPool;
	}

	public Map<String, Object> getDbcpPoolConfig() {
		return this.dbcpPoolConfig;
	}

	public void setDbcpPoolConfig(Map<String, Object> dbcpPoolConfig) {
		this.dbcpPoolConfig = dbcpPoolConfig;
	}

	public Map<String, Object> getTomcatPoolConfig() {
		return this.tomcatPoolConfig;
	}

	public void setTomcatPoolConfig(Map<String, Object> tomcatPoolConfig) {
		this.tomcatPoolConfig = tomcatPoolConfig;
	}

	public void setDatabaseConfig(DatabaseConfig databaseConfig) {
		this.databaseConfig = databaseConfig;
	}

	public void setSchemaValidator(DatabaseSchemaValidator schemaValidator) {
		this.schemaValidator = schemaValidator;
	}

	public void setCloseOnDestroy(boolean closeOnDestroy) {
		this.closeOnDestroy = closeOnDestroy;
	}

	@Override
	protected synchronized DataSource lookup() throws NamingException {
		if (dataSource==null) {
			// A null config or a blank URL becomes null, which selects the plain JNDI lookup
			// below.
			String jdbcURL = StringUtils.trimToNull(databaseConfig==null ? null : databaseConfig.getConnectionURL());
			logger.info("Lookup for JDBC url <" + jdbcURL + ">");
			if (jdbcURL==null) {
				dataSource = (DataSource)super.lookup();
				closeOnDestroy = false;
			} else if (jdbcURL.startsWith("jndi:") || jdbcURL.startsWith("jdbc:jndi:")) {
				// Takes the text after the first jndi:, so both jndi:name and jdbc:jndi:name yield
				// name. An empty remainder falls back to the default JNDI name.
				String jndiName = StringUtils.trimToNull(StringUtils.substringAfter(jdbcURL,"jndi:"));
				dataSource = lookup(StringUtils.defaultString(jndiName, getJndiName()), DataSource.class);
				closeOnDestroy = false;
			} else {
				try {
					dataSource = createDataSource();
				} catch (Exception ex) {
					log.error("createDataSource() failed", ex);
					// Any creation error is rethrown as a NamingException, because lookup() may
					// only throw that checked type.
					throw (NamingException)new NamingException("createDataSource() failed").initCause(ex);
				}
			}
			if (dataSource==null) {
				throw new NamingException("No DataSource found");
			} else if (log.isDebugEnabled() || !Config.isDevelopmentMode()) {
				log.info(getDataSourceStatus(dataSource));
			}

			try {
				// A provider already set up by createDataSource() is reused. For a JNDI DataSource
				// there is none yet, so one is derived from the connection metadata.
				DatabaseProvider database = DatabaseProviderFactory.getProvider();
				if (database==null) {
					database = this.setupDatabaseProvider(dataSource);
				}
				checkDatabase(database);
			} catch (Throwable ex) {
				log.error("Setting up database schema failed", ex);
				try {
					// Closes a pool this factory built and stops a database server this process
					// started, so a failed startup does not leave them running.
					destroy();
				} catch (Exception ix) {
					log.error("Could not cleanup", ix);
				}
				if (ex instanceof NamingException) {
					throw (NamingException)ex;
				}
				throw (NamingException)new NamingException("Setting up database schema failed").initCause(ex);
			}
		}

		// wrap the data source so that prepared SQL statements get logged
		dataSource = wrapDatasource(dataSource);

		return dataSource;
	}

	/**
	 * Returns a dynamic proxy that forwards every call to the given DataSource and replaces each
	 * Connection returned by a getConnection method with a logging proxy. The proxy also exposes
	 * the pool's monitoring interfaces when the target implements them. This keeps the instanceof
	 * checks in getNumActiveConnections() working on the wrapped source.
	 */
	private DataSource wrapDatasource(final DataSource dataSourceParam){
		List<Class> datasourceInterfaces = new ArrayList<Class>();
		datasourceInterfaces.add(DataSource.class);
		if (dataSourceParam instanceof BasicDataSource) {
			datasourceInterfaces.add(BasicDataSourceMXBean.class);
			datasourceInterfaces.add(AutoCloseable.class);
		}
		if (dataSourceParam instanceof ConnectionPoolMBean) {
			datasourceInterfaces.add(ConnectionPoolMBean.class);
		}
		return (DataSource) Proxy.newProxyInstance(this.getClass().getClassLoader(), datasourceInterfaces.toArray(new Class[datasourceInterfaces.size()]), new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				try {
					Object result = method.invoke(dataSourceParam, args);
					if (method.getName().equalsIgnoreCase("getConnection") && result instanceof Connection) {
						result = wrapConnection((Connection) result);
					}
					return result;
				} catch(InvocationTargetException e) {
					// Unwraps reflective call failures so callers receive the target's own
					// SQLException or runtime exception instead of an InvocationTargetException.
					throw e.getCause() != null ? e.getCause() : e;
				}
			}
		});
	}

	/**
	 * Proxies a Connection so that a prepareStatement call whose first argument is SQL text stores
	 * that text in queryLogHelper before the statement is prepared. The returned statement is then
	 * wrapped by PreparedStatementProxy; all other calls pass straight through.
	 */
	private Connection wrapConnection(final Connection connection){
		return (Connection) Proxy.newProxyInstance(this.getClass().getClassLoader(), new Class[]{Connection.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// ArrayUtils.getLength returns 0 for the null array that reflection passes to
				// no-argument methods, so args[0] is read only when an argument exists.
				boolean createPrepareStatement = method.getName().equalsIgnoreCase("prepareStatement") && ArrayUtils.getLength(args) > 0 && args[0] instanceof String;
				if (createPrepareStatement) {
					queryLogHelper.setSqlCommand((String) args[0]);
				}
				try {
					Object result = method.invoke(connection, args);
					if (createPrepareStatement) {
						result = PreparedStatementProxy.wrapPreparedStatement((PreparedStatement) result, queryLogHelper);
					}
					return result;
				} catch(InvocationTargetException e) {
					throw e.getCause() != null ? e.getCause() : e;
				}
			}
		});
	}

	/**
	 * Creates the provider from the configured URL and starts its server, then builds a pool from
	 * the chosen pool map plus the driver, URL, credentials, the provider's validation query and
	 * its connection properties. The provider must be set up first because its validation query,
	 * connection properties and dialect feed the pool settings. Returns a Tomcat JDBC pool or a
	 * DBCP BasicDataSource, depending on useTomcatPool.
	 */
	protected DataSource createDataSource() throws Exception {
		DatabaseProvider database = DatabaseProviderFactory.initializeProvider(databaseConfig, applicationContext);
		database.startServer();

		Properties props = new Properties();

		if (logger.isDebugEnabled()) {
			logger.debug("Using " + (useTomcatPool ? "TOMCAT JDBC" : "DBCP") + " as connection pool");
		}

		if (useTomcatPool) {
			// The map for the chosen pool must be non-null, since putAll on a null map throws
			// NullPointerException. Entries with the same keys are overridden by the connection
			// settings set next.
			props.putAll(tomcatPoolConfig);
		} else {
			props.putAll(dbcpPoolConfig);
		}
		props.setProperty("driverClassName", databaseConfig.getDriver());
		props.setProperty("url", databaseConfig.getConnectionURL());
		props.setProperty("username", databaseConfig.getUsername());
		props.setProperty("password", databaseConfig.getPassword());
		props.setProperty("validationQuery", database.getValidationQuery());

		String connectionProperties = database.createConnectionProperties(databaseConfig);
		if(connectionProperties != null) {
			props.setProperty("connectionProperties", connectionProperties);
		}

		// The two pools name the init-SQL setting differently: initSQL for Tomcat JDBC and
		// connectionInitSqls for DBCP.
		addInitConnectionSQL(props, useTomcatPool ? "initSQL" : "connectionInitSqls", database);

		if (Config.isDevelopmentMode()) {
			props.put("logAbandoned", "true");
		}

		if (log.isDebugEnabled()) {
			// never write the database password into the log
			Properties loggedProps = new Properties();
			loggedProps.putAll(props);
			loggedProps.setProperty("password", "*****");
			log.debug("Connection pools' properties:" + loggedProps);
		}


		if (useTomcatPool) {
			org.apache.tomcat.jdbc.pool.DataSourceFactory factory = new org.apache.tomcat.jdbc.pool.DataSourceFactory();
			return factory.createDataSource(props);
		}
		return BasicDataSourceFactory.createDataSource(props);
	}

	/**
	 * Append the SQL string to the given property to make sure the string is executed when
	 * the database connection is used.
	 *
	 * @param props the properties where will be set the connection initialization SQL strings
	 * @param initPropertyName the name of the property holding the connection initialization SQL strings
	 * @param database the database provider implementation
	 */
	private void addInitConnectionSQL(final Properties props, final String initPropertyName, final DatabaseProvider database) {
		// Reads the dialect's beforeConnectionUsedSQL; missing or blank text leaves the property
		// unchanged. Existing init SQL is kept and joined with a semicolon, so existing A plus
		// dialect B gives A;B.
		final String specificConnectionSqls = StringUtils.trimToNull(database.getDialect().getProperty("beforeConnectionUsedSQL"));
		if (specificConnectionSqls!=null) {
			String initConnectionSqls = props.getProperty(initPropertyName);
			if (StringUtils.isNotBlank(initConnectionSqls)) {
				initConnectionSqls = initConnectionSqls + ";" + specificConnectionSqls;
			} else {
				initConnectionSqls = specificConnectionSqls;
			}
			props.setProperty(initPropertyName, initConnectionSqls);
		}
	}

	/**
	 * Closes the cached pool only when closeOnDestroy is set and the pool exposes
	 * BasicDataSourceMXBean. The cache is cleared even if closing fails, so a later lookup()
	 * builds a new one. It then stops the database server if the current provider reports that it
	 * started it. Errors from closing or stopping are logged, not thrown.
	 */
	@Override
	public synchronized void destroy() throws Exception {
		if (dataSource!=null) {
			  try {
				if (closeOnDestroy && dataSource instanceof BasicDataSourceMXBean) {
					log.info("Closing DataSource "+dataSource);
					try {
						((AutoCloseable)dataSource).close();
					} catch (Throwable ex) {
						log.error("Closing DataSource failed: "+ex.getMessage());
					}
				}
			  } finally {
				  dataSource = null;
			  }
		}
		DatabaseProvider database = DatabaseProviderFactory.getProvider();
		if (database!=null && database.isDatabaseServerStartedByMe()) {
			try {
				database.stopServer(true);
			} catch (Throwable ex) {
				log.error("Error stopping database server", ex);
			}
		}
	}

	//Trying to find the DB connection URL from the given dataSource
	protected DatabaseProvider setupDatabaseProvider(DataSource ds) throws Exception {
		// Copies in the configured provider properties, because a detected config holds only
		// connection details. A detection without a URL fails with IllegalStateException, which
		// lookup() turns into a NamingException.
		DatabaseConfig detected = getDatabaseConfig(ds);
		if (detected!=null && detected.getConnectionURL()!=null) {
			if (databaseConfig!=null) {
				detected.setDatabaseProviderProperties(databaseConfig.getDatabaseProviderProperties());
			}
			return DatabaseProviderFactory.initializeProvider(detected, applicationContext);
		} else {
			throw new IllegalStateException("Couldn't pick up JDBC URL from DataSource "+ds);
		}
	}

	/**
	 * Opens one connection through JdbcTemplate, which also closes it. It logs the product, driver
	 * and URL, records the server version on the provider, and lets the provider reject the
	 * version. The schema validator runs only when one is set, and exceptions propagate to
	 * lookup().
	 */
	private void checkDatabase(final DatabaseProvider database) {
		(new JdbcTemplate(dataSource)).execute(new ConnectionCallback<Void>() {

			public Void doInConnection(Connection connection) throws SQLException, DataAccessException {
				DatabaseMetaData metaData = connection.getMetaData();
				log.info("Database: " + metaData.getDatabaseProductName() + "-" + metaData.getDatabaseProductVersion());
				log.info("Driver: " + metaData.getDriverName() + " " + metaData.getDriverVersion());
				log.info("URL: <" + metaData.getURL());
				database.getDbServerInfo().setProductVersion(metaData.getDatabaseProductVersion());
				database.checkDatabaseVersion(connection, metaData);

				if (schemaValidator!=null) {
					schemaValidator.validate(database, connection);
				}

				return null;
			};
		});
	}

	/**
	 * Derives connection settings from a live DataSource, first from JDBC metadata and, if that
	 * yields no URL, from a DBCP BasicDataSource's own getters. A metadata failure is rethrown
	 * only when neither path produced a config. Returns null only for a null DataSource; any other
	 * source whose metadata has no URL and that is not a BasicDataSource yields a config with a
	 * null URL.
	 */
	public static DatabaseConfig getDatabaseConfig(DataSource dataSource) throws Exception {
		DatabaseConfig detected = null;
		if (dataSource!=null) {
			//Extract the DB connection URL from JDBC MetaData
			//This will only work if the JDBC driver driver available in classpath
			Exception error = null;
			try {
				detected = new JdbcTemplate(dataSource).execute(new ConnectionCallback<DatabaseConfig>() {

					public DatabaseConfig doInConnection(Connection con) throws SQLException, DataAccessException {
						DatabaseMetaData metaData = con.getMetaData();
						DatabaseConfig result = new DatabaseConfig();
						result.setConnectionURL(metaData.getURL());
						result.setDriver(metaData.getDriverName());
						result.setUsername(metaData.getUserName());
						return result;
					}
				});
			} catch(Exception th) {
				error = th;
			}

			if (detected==null || detected.getConnectionURL()==null) {
			//Getting the DB connection URL from the Tomcat BasicDataSource
				try {
					if (dataSource instanceof BasicDataSource) {
						BasicDataSource basicDataSource = (BasicDataSource)dataSource;
						detected = new DatabaseConfig();
						detected.setConnectionURL(basicDataSource.getUrl());
						detected.setUsername(basicDataSource.getUsername());
						detected.setPassword(basicDataSource.getPassword());
					}
				} catch (Throwable th) {
					// Missing-class errors and IllegalStateException are ignored so the metadata
					// result or error stands; other failures are logged.
					handleClassNotFoundExceptions(th);
				}
			}

			if (detected==null && error!=null) {
				throw error;
			}
		}
		return detected;
	}

	/**
	 * Never throws: a null source or a reflection failure yields the fixed unknown-status text,
	 * and StatusToStringStyle masks passwords.
	 */
	public static String getDataSourceStatus(final DataSource dataSource) {
		String status = "Data-Source status is unknown";
		if (dataSource!=null) {
			try {
				status = ReflectionToStringBuilder.toString(dataSource, new StatusToStringStyle(true));
			} catch (Throwable ex) {
				log.warn("getDataSourceStatus("+dataSource+") failed", ex);
			}
		}
		return status;
	}

	private static void handleClassNotFoundExceptions(Throwable th) {
		boolean handled = (
				th instanceof ClassNotFoundException ||
				th instanceof NoClassDefFoundError ||
				th instanceof IllegalStateException
		);
		if (!handled) {
			log.error(th.getMessage(), th);
		}
	}

	/**
	 * Snapshot of a pool's active and idle connection counts; -1 in either field means the count
	 * could not be read.
	 */
	public static class DatabaseConnectionInfo {

		private int active = -1;
		private int idle = -1;

		protected DatabaseConnectionInfo() {
		}
		public DatabaseConnectionInfo(int active, int idle) {
			this.active = active;
			this.idle = idle;
		}

		/**
		 * Returns -1 for both counts when no DataAccessSupport is given; otherwise reads the
		 * counts from its DataSource.
		 */
		public static DatabaseConnectionInfo get(DataAccessSupport dataAccessSupport) {
			if (dataAccessSupport!=null) {
				DataSource dataSource = dataAccessSupport.getDataSource();
				return getNumActiveConnections(dataSource);
			}
			return new DatabaseConnectionInfo();
		}

		/**
		 * @return the idle
		 */
		public int getIdle() {
			return idle;
		}

		/**
		 * @return the active
		 */
		public int getActive() {
			return active;
		}
	}

	/**
	 * Reads counts from DBCP's BasicDataSourceMXBean or from Tomcat's ConnectionPoolMBean, checked
	 * in that order. Any other DataSource, or null, yields -1 for both counts.
	 */
	public static DatabaseConnectionInfo getNumActiveConnections(final DataSource dataSource) {
		int active = -1;
		int idle = -1;
		if (dataSource instanceof BasicDataSourceMXBean) {
			BasicDataSourceMXBean basic = (BasicDataSourceMXBean)dataSource;
			active = basic.getNumActive();
			idle = basic.getNumIdle();
		} else if (dataSource instanceof ConnectionPoolMBean) {
			ConnectionPoolMBean poolMBean = (ConnectionPoolMBean)dataSource;
			active = poolMBean.getNumActive();
			idle = poolMBean.getNumIdle();
		}
		return new DatabaseConnectionInfo(active, idle);
	}

	/**
	 * Getter for the data source
	 * @return the data source object
	 */
	public DataSource getDataSource() {
		return dataSource;
	}
}
