/*
 * Lazily builds a single iBATIS SqlMapClient on top of a JDBC data source and gets the database
 * ready for it on first use. getSqlMapInstance is the entry point. It resolves the connection
 * settings and starts the provider's server, parses the SQL map configuration with the provider's
 * dialect properties, checks the server version and UTF-8 round-tripping, creates or upgrades the
 * schema, and then runs the provider's post-initialisation. The shared fields are set by setters
 * before that first call, and getDataSource and getDatabaseProvider trigger initialisation when
 * their field is still unset. The remaining methods read and run SQL scripts, classify exceptions
 * by walking their cause chains, and release the pool and drivers on shutdown.
 */
package com.oblavel.codebeamer.persistence.rdbms;

import com.ibatis.common.jdbc.SimpleDataSource;
import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.builder.xml.SqlMapConfigParser;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.DatabaseConfig;
import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dao.MiscellaneousDao;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.DatabaseVersionDto;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.SqlMapClientWrapper;
import com.oblavel.codebeamer.persistence.util.ibatis.DatabaseDialectGeneratorClassLoader;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.mysql.jdbc.exceptions.MySQLIntegrityConstraintViolationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.tomcat.dbcp.dbcp.BasicDataSource;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Iface in iBATIS
 */
public class DataAccessSupport implements LicenseAware, ApplicationContextAware {

	private static final Logger log = Logger.getLogger(DataAccessSupport.class);

	private TemplateRenderer templateRenderer;

	/**
	 * This is the resource path of the sql map configuration.
	 */
	private String sqlMapConfig = "sqlmap-config.xml";

	private SqlMapClient sqlMapInstance;

	private DataSource dataSource;
	private JdbcTemplate jdbcTemplate;
	
	/**
	 * Set only inside getSqlMapInstance; the exception classifiers below read its name, so they
	 * need initialisation to have run.
	 */
	protected DatabaseProvider databaseProvider;

	private MiscellaneousDao miscellaneousDao;

	private DatabaseConfig databaseConfig;
	private LicenseCode licenseCode;

	public static final String DEFAULT_SQLMAP_PATH = "com/oblavel/codebeamer/persistence/dao/sqlmap";
	/**
	 * Searched after DEFAULT_SQLMAP_PATH when SQL map resources are resolved; null means only the
	 * default path is used.
	 */
	private String[] extraSQLMapResourcePaths;

	/**
	 * When true, initialisation round-trips a non-ASCII string through a scratch table and aborts
	 * on a mismatch.
	 */
	private boolean verifyUTF8Encoding = true; 

	// Marked as protected for allow to contruct by subclasses
	protected DataAccessSupport() {
	}

	public DataAccessSupport(String sqlMapConfig) {
		this.sqlMapConfig = sqlMapConfig;
	}

	/**
	 * Shared instance built with the default sqlmap-config.xml path; its fields still have to be
	 * injected through the setters before use.
	 */
	private static final DataAccessSupport instance = new DataAccessSupport();

	public static DataAccessSupport getInstance() {
		return instance;
	}

	public DatabaseConfig getDatabaseConfig() {
		return databaseConfig;
	}

	public void setDatabaseConfig(DatabaseConfig databaseConfig) {
		this.databaseConfig = databaseConfig;
	}

	/**
	 * Only SimpleDataSource can report a status; any other pool, or a null data source, yields the
	 * fixed "unknown" text.
	 */
	public String getDataSourceStatus() {
		String status = null;
		if (dataSource instanceof SimpleDataSource) {
			status = ((SimpleDataSource) dataSource).getStatus();
		} else {
			status = "Data-Source status is unknown";
		}
		return status;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setMiscellaneousDao(MiscellaneousDao miscellaneousDao) {
		this.miscellaneousDao = miscellaneousDao;
	}

	public void setExtraSQLMapResourcePaths(String[] extraSQLMapResourcePaths) {
		this.extraSQLMapResourcePaths = extraSQLMapResourcePaths;
	}

	public LicenseCode getLicenseCode() {
		return licenseCode;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}


	/**
	 * Synchronized, so concurrent callers wait for one initialisation instead of racing. Any
	 * Throwable is logged and leaves sqlMapInstance null, so a failed start returns null and the
	 * next call retries the whole sequence. postInit below calls back into this method, which is
	 * harmless because the field is already set and the monitor is reentrant.
	 */
	public synchronized SqlMapClient getSqlMapInstance() {
		if (sqlMapInstance == null) {
			try {
				// Connection details are read from the data source's own metadata when there is no
				// config or when the configured URL is blank or starts with "jndi:" or
				// "jdbc:jndi:". The metadata config carries no password.
				if (dataSource != null && (databaseConfig == null || StringUtils.isBlank(databaseConfig.getJDBC_ConnectionURL())
								|| StringUtils.startsWith(databaseConfig.getJDBC_ConnectionURL(), "jndi:") || StringUtils.startsWith(databaseConfig.getJDBC_ConnectionURL(), "jdbc:jndi:"))) {

					DatabaseConfig origConfig = this.databaseConfig;
					setDatabaseConfig(loadDatabaseConfig(dataSource));
					
					// The metadata-built config starts without provider properties, so the ones
					// from the injected config are carried over to it.
					if (this.databaseConfig != null && origConfig != null){
						databaseConfig.setDatabaseProviderProperties(origConfig.getDatabaseProviderProperties());
					}
				}
				if (this.databaseConfig == null) {
					throw new IllegalStateException("Neither a DatabaseConfig nor a DataSource are available");
				}
				// The metadata URL can still be null, so the pool object itself is asked for URL,
				// user and password.
				if (databaseConfig.getJDBC_ConnectionURL() == null) {
					tryToFindUrls();
				}

				if (databaseConfig.getJDBC_ConnectionURL() == null) {
					throw new IllegalStateException("Couldn't pick up JDBC URL from JNDI configuration");
				}

				// The provider is chosen from the resolved URL and credentials; it has to exist
				// before getDatabaseDdlProperties, which looks the provider up through
				// DatabaseProviderFactory.
				this.databaseProvider = DatabaseProviderFactory.initializeProvider(databaseConfig.getJDBC_ConnectionURL(), databaseConfig
								.getJDBC_Username(), databaseConfig.getJDBC_Password(), databaseConfig.getDatabaseProviderProperties(), this.applicationContext);

				this.databaseProvider.startServer();
				long startReading = System.currentTimeMillis();

				// Installed as the iBATIS default loader before the config is read, so the config
				// and every resource it references resolve against the default SQL map path and
				// then the extra paths.
				DatabaseDialectGeneratorClassLoader classLoader = new DatabaseDialectGeneratorClassLoader();
				classLoader.addPath(DEFAULT_SQLMAP_PATH);
				if (this.extraSQLMapResourcePaths != null) {
					classLoader.addPaths(this.extraSQLMapResourcePaths);
				}

				Resources.setDefaultClassLoader(classLoader);

				Reader reader = Resources.getResourceAsReader(sqlMapConfig);
				Properties dbDialectProperties = getDatabaseDdlProperties();

				SqlMapConfigParser parser = new SqlMapConfigParser();
				// The dialect properties fill placeholders in the SQL map XML during parsing, and
				// the wrapper pairs the parsed client with the provider.
				sqlMapInstance = new SqlMapClientWrapper(this.databaseProvider, parser.parse(reader, dbDialectProperties));

				reader.close();
				log.info("Reading took: " + ((System.currentTimeMillis() - startReading) / 1000.) + " seconds");

				// The version and UTF-8 checks use the client's data source, not the injected
				// field; either one can throw and abort initialisation through the catch below.
				DataSource ds = sqlMapInstance.getDataSource();
				fetchDBVersion(ds);
				if (this.verifyUTF8Encoding) {
					verifyUTF8Encoding(ds);
				}

				// A fresh database gets the full schema, while an existing one gets only the
				// version-to-version upgrade scripts.
				boolean schemaExists = isSchemaExists();
				if (!schemaExists) {
					setUpDatabaseScheme();
				} else {
					upgradeDatabase();
				}

				postInit();

				if (!Config.isDevelopmentMode()) {
					log.info(getDataSourceStatus());
				}

			} catch (Throwable ex) {
				// getDataSourceStatus is logged here to help diagnose pool problems when startup
				// fails.
				log.error(ex.toString(), ex);
				log.info(getDataSourceStatus());
				if (sqlMapInstance != null) {
					sqlMapInstance = null;
				}
			}
		}
		return sqlMapInstance;
	}

	/**
	 * Builds a config from the live connection's metadata: URL, driver name and user name, but no
	 * password.
	 */
	private DatabaseConfig loadDatabaseConfig(DataSource ds) {
		return new JdbcTemplate(ds).execute(new ConnectionCallback<DatabaseConfig>() {
			public DatabaseConfig doInConnection(Connection con) throws SQLException, DataAccessException {
				DatabaseMetaData metaData = con.getMetaData();
				DatabaseConfig result = new DatabaseConfig();
				result.setJDBC_ConnectionURL(metaData.getURL());
				result.setJDBC_Driver(metaData.getDriverName());
				result.setJDBC_Username(metaData.getUserName());
				return result;
			}

		});
	}

	/**
	 * Stores the server's product version on the provider's server info and logs product, driver
	 * and URL.
	 */
	private void fetchDBVersion(DataSource ds) {
		new JdbcTemplate(ds).execute(new ConnectionCallback() {

					public Object doInConnection(Connection con) throws SQLException, DataAccessException {
						DatabaseMetaData metaData = con.getMetaData();
						String connectionURL = metaData.getURL();
						databaseProvider.getDbServerInfo().setProductVersion(metaData.getDatabaseProductVersion());
						log.info("Database: " + metaData.getDatabaseProductName() + "-" + metaData.getDatabaseProductVersion());
						log.info("Driver: " + metaData.getDriverName() + " " + metaData.getDriverVersion());
						log.info("URL: <" + connectionURL + "> mysql: " + DatabaseProviderFactory.isMySqlProvider());

						// For the MySQL provider a major version below 5 throws
						// UnsupportedDatabaseException, for example 4 for a 4.1 server.
						if (DatabaseProviderFactory.isMySqlProvider()) {
							int mySqlMajorRelease = metaData.getDatabaseMajorVersion();
							if (mySqlMajorRelease < 5) {
								throw new UnsupportedDatabaseException(metaData.getDatabaseProductVersion() + "; MySql-5.0 or higher is required");
							}
						}
						return null;
					}
				});
	}

	private void verifyUTF8Encoding(DataSource ds) {
		// Runs on a single borrowed connection: it drops any leftover tmpUtf table, creates it,
		// inserts a literal, reads the first row back and compares it with the Java string. It
		// commits after each statement.
		new JdbcTemplate(ds).execute(new ConnectionCallback() {

			public Object doInConnection(Connection con) throws SQLException, DataAccessException {
				// Clears a table left over from an interrupted earlier run; with shouldExist false
				// a failure here is not even logged.
				dropTempTable(con, false);
				try {
					execSQL(con, "CREATE TABLE tmpUtf (name VARCHAR(50))");
					try {
						// Must stay character for character identical to the literal in the INSERT
						// below, or the check fails on every database.
						String utfStr = "árvíztűrő tükörfúrógép";
						execSQL(con, "INSERT INTO tmpUtf VALUES ('árvíztűrő tükörfúrógép')");
						Statement stmt = con.createStatement();
						try {
							ResultSet res = stmt.executeQuery("SELECT * FROM tmpUtf");
							try {
								res.next();
								String dbStr = res.getString(1);
								// A mismatch means the text was altered between the driver and the
								// column, so the check throws UTF8CapabilityMissingException and
								// initialisation is aborted.
								if (!utfStr.equals(dbStr)) {
									log.error(String.format("Error in UTF8 database-support verification: the expected UTF8 string is:'%s', but got '%s' from database!", utfStr, dbStr));
									final String HINT_TEXT = "Hint: In case of MySQL database, verify that the connection-url in general.xml contains 'characterEncoding=UTF-8' parameter(for example:'jdbc:mysql://localhost:3306/codebeamer?autoReconnect=true&amp;zeroDateTimeBehavior=convertToNull&amp;emulateLocators=true&amp;characterEncoding=UTF-8')";
									throw new UTF8CapabilityMissingException(
											"Aborting; the database does not seem to handle UTF8 characters properly!\n" + HINT_TEXT);
								}
							} finally {
								res.close(); 
							}
						} finally {
							stmt.close();
						}
					} finally {
						// Runs even when the comparison throws, so the scratch table never
						// outlives the check.
						dropTempTable(con, true);
					}
				} catch (SQLException ex) {
					// Only a SQLException, for example when the account may not create tables,
					// skips the check with a warning; startup continues.
					log.warn("verifyUTF8Encoding() not possible: " + ex.toString());
					return null;
				}
				return null;
			}

			// Drop failures are swallowed; they are logged at debug level only when the table was
			// expected to exist.
			private void dropTempTable(Connection con, boolean shouldExist) {
				try {
					execSQL(con, "DROP TABLE tmpUtf");
				} catch (Throwable ex) {
					if (shouldExist) {
						log.debug("Unexpected exception", ex);
					}
				}
			}

			private void execSQL(Connection con, String sql) throws SQLException {
				Statement stmt = con.createStatement();
				try {
					stmt.execute(sql);
				} finally {
					stmt.close();
				}
				// The explicit commit assumes the connection is not in auto-commit mode, so each
				// DDL or DML step is made permanent before the next one.
				con.commit();
			}
		});
	}

	/**
	 *
	 * @return true if needed tables exist in database
	 */
	protected boolean isSchemaExists() {
		// Any failure, such as a missing version table or a null row, counts as "no schema", which
		// leads to a fresh setup. A row whose major part is empty counts the same way.
		boolean schemaExists = false;
		try {
			DatabaseVersionDto databaseVersion = miscellaneousDao.findDatabaseVersion();
			schemaExists = databaseVersion.getMajor().length() > 0;
			return schemaExists;
		} catch (Throwable ex) {
			return schemaExists; // false;
		}
	}

	/**
	 * Loads the Database-type sepcific properties.
	 *
	 * @throws IOException
	 */
	public static Properties getDatabaseDdlProperties() throws IOException {
		// Takes the provider name from DatabaseProviderFactory, so the result is only meaningful
		// after a provider has been initialised.
		String providerName = DatabaseProviderFactory.getProvider().getName();

		Properties props = DatabaseDialectGeneratorClassLoader.getDatabaseDdlProperties(providerName);

		return props;
	}

	/**
	 * Initiates the DB.
	 */
	public void postInit() throws PersistenceException {
		try {
			// getSqlMapInstance returns the already built client here and does not run
			// initialisation again.
			getDatabaseProvider().postInit(getSqlMapInstance());
		} catch (SQLException ex) {
			throw new PersistenceException(ex);
		}
	}

	/**
	 * Try to extract jdbc connection parameters from the datasource.
	 */
	private void tryToFindUrls() {
		// This is reached only from getSqlMapInstance after databaseConfig was checked for null,
		// so the setters below have a target.
		if (dataSource == null) {
			throw new PersistenceException("dataSource not set");
		}
		try {
			// Each pool type is tested in its own try block, because an instanceof check against a
			// class missing from the classpath throws NoClassDefFoundError; a missing pool library
			// must not stop the second test.
			if (dataSource instanceof BasicDataSource) {
				BasicDataSource basicDataSource = (BasicDataSource) dataSource;
				this.databaseConfig.setJDBC_ConnectionURL(basicDataSource.getUrl());
				this.databaseConfig.setJDBC_Username(basicDataSource.getUsername());
				this.databaseConfig.setJDBC_Password(basicDataSource.getPassword());
				return;
			}
		} catch (Throwable th) {
			handleClassNotFoundExceptions(th);
		}
		try {
			if (dataSource instanceof SimpleDataSource) {
				SimpleDataSource simpleDataSource = (SimpleDataSource) dataSource;
				this.databaseConfig.setJDBC_ConnectionURL(simpleDataSource.getJdbcUrl());
				this.databaseConfig.setJDBC_Username(simpleDataSource.getJdbcUsername());
				this.databaseConfig.setJDBC_Password(simpleDataSource.getJdbcPassword());
			}
		} catch (Throwable th) {
			handleClassNotFoundExceptions(th);
		}
	}

	/**
	 * Missing-class errors and IllegalStateException are expected while probing optional pool
	 * types and are dropped silently; anything else is logged.
	 */
	private void handleClassNotFoundExceptions(Throwable th) {
		if (!(th instanceof ClassNotFoundException) && !(th instanceof NoClassDefFoundError) && !(th instanceof IllegalStateException)) {
			log.error(th.getMessage(), th);
		}
	}

	public DataSource getDataSource() {
		// Both lazy getters start full initialisation if the field is null; if initialisation
		// fails, they return null.
		if (this.dataSource == null) {
			getSqlMapInstance();
		}
		return this.dataSource;
	}

	public DatabaseProvider getDatabaseProvider() {
		if (this.databaseProvider == null) {
			getSqlMapInstance();
		}
		return this.databaseProvider;
	}

	public Connection getConnection() throws SQLException {
		return getDataSource().getConnection();
	}

	/**
	 * Removes cached queries from iBATIS cache
	 *
	 * @param cacheId
	 *            is the id of the query cache
	 */
	public void flushDataCache(String cacheId) {
		// A blank or whitespace-only id, or a client that was never built, does nothing.
		cacheId = StringUtils.trimToNull(cacheId);
		if (cacheId != null && sqlMapInstance != null) {
			log.info("flushDataCache id: ");
			sqlMapInstance.flushDataCache(cacheId);
		}
	}

	/**
	 * Removes all the query caches from iBATIS cache
	 */
	public void flushDataCache() {
		if (sqlMapInstance != null) {
			log.info("flushDataCache");
			sqlMapInstance.flushDataCache();
		}
	}

	public void shutdown(boolean stopServer) {
		try {
			// The pool is closed according to its type, and then every driver registered with
			// DriverManager is deregistered, including drivers this code did not load. All of this
			// happens only if a data source was set.
			if (this.dataSource != null) {
				if (this.dataSource instanceof BasicDataSource) {
					BasicDataSource ds = (BasicDataSource) this.dataSource;
					try {
						ds.close();
					} catch (SQLException ex) {
						log.error("Cannot close data-source: " + ex.getMessage());
					}
				} else if (this.dataSource instanceof SimpleDataSource) {
					SimpleDataSource ds = (SimpleDataSource) this.dataSource;
					ds.forceCloseAll();
				}
				// deregister all registered JDBC drivers
				Enumeration<Driver> en = DriverManager.getDrivers();
				while (en.hasMoreElements()) {
					Driver driver = en.nextElement();
					log.warn("Deregistering driver: " + driver);
					DriverManager.deregisterDriver(driver);
				}
			}
		} catch (Throwable th) {
			handleClassNotFoundExceptions(th);
		}
		// The server is stopped only if the caller asks for it and the provider reports that it
		// started the server itself.
		if (databaseProvider != null && databaseProvider.isDatabaseServerStartedByMe() && stopServer) {
			try {
				databaseProvider.stopServer(true);
			} catch (IOException e) {
				log.error("Error stopping database server", e);
			}
		}
	}

	/**
	 * Retrieves a database script.
	 *
	 * @param scriptFile
	 *            is the URI of the script.
	 * @param context -
	 *            the script can contain Velocity markup. (can be null)
	 * @return the trimmed script content, or null if not found or empty
	 * @throws IOException
	 */
	protected String getDBScript(String scriptFile, VelocityContext context) throws IOException {
		String content = null;
		// Resolved through iBATIS Resources, so it sees the SQL map class loader installed during
		// initialisation.
		URL url = Resources.getResourceURL(scriptFile);
		if (url != null) {
			if (log.isDebugEnabled()) {
				log.debug("Reading from URL <" + url + ">");
			}
			InputStream inputSream = url.openStream();
			try {
				// Content that is empty or only whitespace becomes null, so callers get null both
				// for a missing resource and for an empty one.
				content = StringUtils.trimToNull(IOUtils.toString(inputSream));
			} finally {
				inputSream.close();
			}
			// Velocity rendering runs only when a context is supplied; setup scripts are passed a
			// null context and run verbatim.
			if (content != null && context != null) {
				content = templateRenderer.render(content, context, null);
			}
		} else {
			log.warn("Not found <" + scriptFile + ">");
		}
		return content;
	}

	private boolean loadDemoData = true;

	public boolean isLoadDemoData() {
		return loadDemoData;
	}

	public void setLoadDemoData(boolean loadDemoData) {
		this.loadDemoData = loadDemoData;
	}

	/**
	 * File name suffix of the schema setup script
	 */
	static public final String SCHEMA_INIT_SQL = "-schema.sql";

	private void executeDatabaseDependentSQLScript(String scriptNamePart) throws Throwable {
		// The script name is the provider name followed by the suffix; for example, provider
		// "derby" with SCHEMA_INIT_SQL gives "derby-schema.sql".
		String scriptFile = getDatabaseProvider().getName() + scriptNamePart;
		executeScript(scriptFile);
	}

	protected void executeScript(String scriptFile) throws IOException, Throwable {
		// The failure is logged at fatal level and rethrown, so a schema setup failure aborts
		// initialisation.
		String setupScript = getDBScript(scriptFile, null);
		try {
			execBatchFile(setupScript);
		} catch (Throwable ex) {
			log.fatal("Couldn't setup database from <" + scriptFile + ">", ex);
			throw ex;
		}
	}

	/**
	 * Installs the database from the initialization script.
	 *
	 * @throws Throwable
	 */
	protected void setUpDatabaseScheme() throws Throwable {
		Properties properties = Config.getProperties();
		String versionMajor = properties.getProperty("version.main");
		String versionMinor = properties.getProperty("version.minor");
		// The log goes to repositoryDir/derby/setup_<main><minor>.log; for example, main "5" and
		// minor "2" give setup_52.log.
		File logFile = new File(new File(CBPaths.getInstance().getRepositoryDir(), "derby"), "setup_" + versionMajor + versionMinor + ".log");
		FileAppender logFileAppender = null;
		try {
			Logger.getRootLogger().addAppender(
							logFileAppender = new FileAppender(new PatternLayout("%d %-5p %c{3} %3x - %m [%t]%n"), logFile.getAbsolutePath()));
		} catch (Throwable ex) {
			log.warn("Could not create database setup log: " + logFile, ex);
		}

		try {
			DemoDataInstaller demoDataInstaller = new DemoDataInstaller();
			// With demo data, only the schema script runs and the installer fills the tables;
			// otherwise the "-database.sql" script is used for the empty database.
			if (loadDemoData && demoDataInstaller.isLoadSupported(databaseProvider)) {
				log.debug("Just initializing the db-schema, because demo data will be loaded");
				executeDatabaseDependentSQLScript(SCHEMA_INIT_SQL);
				log.info("Loading demo data...");
				demoDataInstaller.install(CBPaths.getInstance().getCBHomeDir(), dataSource, databaseProvider);
			} else {
				log.info("Setting up the empty database");
				executeDatabaseDependentSQLScript("-database.sql");
			}
		} finally {
			// The temporary root appender is removed and closed even when setup fails, so later
			// log output does not keep going to the setup file.
			if (logFileAppender != null) {
				try {
					Logger.getRootLogger().removeAppender(logFileAppender);
					logFileAppender.close();
				} catch (Throwable ex) {
					log.warn("Could not close database setup log: " + logFile, ex);
				}
			}
		}
	}

	protected void setDatabaseBeingUpgraded(boolean start) {
		// Creating the marker table cb_upgrade_running signals that an upgrade is in progress, and
		// dropping it clears the signal. Both steps go through jdbcTemplate with an
		// AutoCommitCallback.
		String upgradingTableName = "cb_upgrade_running";
		String cmd = start ? "CREATE TABLE " + upgradingTableName + " (unused CHAR(1))" :
			"DROP TABLE " + upgradingTableName;
		ConnectionCallback cb = new AutoCommitCallback(cmd);
		jdbcTemplate.execute(cb);
	}

	/**
	 * Upgrades the database
	 *
	 * @throws Throwable
	 */
	protected void upgradeDatabase() throws Throwable {
		Properties properties = Config.getProperties();
		String versionMajor = properties.getProperty("version.main");
		String versionMinor = properties.getProperty("version.minor");
		// Each early return leaves the database untouched: no main version property, an empty
		// version table, versions already equal, or a license without "customDatabase".
		if (versionMajor == null) {
			return;
		}

		DatabaseVersionDto runtimeVersion = new DatabaseVersionDto();
		runtimeVersion.setMajor(versionMajor);
		runtimeVersion.setMinor(versionMinor);

		DatabaseVersionDto databaseVersion = miscellaneousDao.findDatabaseVersion();
		if (databaseVersion == null) {
			log.error("Version table is empty");
			return;
		}

		if (!isDbUpgradeNecessary(runtimeVersion, databaseVersion)) {
			log.info("No database upgrade is necessary.");
			return;
		}
		// no license, no custom database
		if (licenseCode != null && !licenseCode.isEnabled("customDatabase")) {
			log.info("Not using custom database");
			return;
		}
		// The file name uses the runtime version's toString, written to the same derby folder as
		// the setup log.
		File logFile = new File(new File(CBPaths.getInstance().getRepositoryDir(), "derby"), "upgrade_" + runtimeVersion + ".log");
		FileAppender logFileAppender = null;
		try {
			Logger.getRootLogger().addAppender(
							logFileAppender = new FileAppender(new PatternLayout("%d %-5p %c{3} %3x - %m [%t]%n"), logFile.getAbsolutePath()));
		} catch (Throwable ex) {
			log.warn("Could not create database upgrade log: " + logFile, ex);
		}
		try {
			// Scripts are rendered with the dialect properties as Velocity variables, so one
			// upgrade script can adapt to each database type.
			VelocityContext context = new VelocityContext(ExtendedProperties.convertProperties(getDatabaseDdlProperties()));
			DataUpgrade dataUpgrade = new DataUpgrade(databaseVersion);
			log.info("Upgrading database from <" + databaseVersion + ">");
			// The marker table is created before the first script and dropped in the finally
			// block, even when the loop or recrypt throws.
			setDatabaseBeingUpgraded(true);
			try {
				// Runs the scripts in the map's iteration order. After each successful script the
				// stored version is moved to that script's key; a failing script is logged and the
				// loop goes on to the next one.
				for (Map.Entry<DatabaseVersionDto, String> script : dataUpgrade.getUpgradeScripts().entrySet()) {
					try {
						log.info("Executing database upgrade to <" + script.getKey() + ">");
						String scriptContent = getDBScript(script.getValue(), context);
						execBatchFile(scriptContent);
						miscellaneousDao.update(script.getKey());
					} catch (Throwable ex) {
						log.error("Upgrade to <" + script.getKey() + "> failed", ex);
					}
				}
				// Passwords are re-encrypted only when the upgrade plan asks for it and the
				// provider name is "mysql".
				if (dataUpgrade.isRecryptAllUserPasswords() && databaseProvider.getName().equals("mysql")) {
					UserDaoImpl.getInstance().recryptAllUserPasswords();
				}
				// Runs after the loop whether or not single scripts failed, so the stored version
				// ends up equal to the runtime version.
				miscellaneousDao.update(runtimeVersion); // update version to the startup version
			} finally {
				setDatabaseBeingUpgraded(false);
			}
		} finally {
			if (logFileAppender != null) {
				try {
					Logger.getRootLogger().removeAppender(logFileAppender);
					logFileAppender.close();
				} catch (Throwable ex) {
					log.warn("Could not close database upgrade log: " + logFile, ex);
				}
			}
		}
	}

	protected void execBatchFile(String command) {
		long startTime = System.currentTimeMillis();
		// The script is split into single statements, and the provider builds the callback that
		// runs them; the callback also counts affected rows.
		List<String> commands = PersistenceUtils.splitIntoStatements(command);
		AutoCommitCallback callBack = databaseProvider.createUpgradeCallback(commands);
		jdbcTemplate.execute(callBack);
		// Integer division truncates to whole seconds; for example, 2500 ms is logged as 2.
		long executionTimeInSec = (System.currentTimeMillis() - startTime) / 1000;
		NumberFormat fmt = NumberFormat.getInstance();
		log.info("Executed " + fmt.format(commands.size()) + " SQL commands in " + fmt.format(executionTimeInSec) + " secs. affected " + fmt.format(callBack.getUpdateResult()) + " rows");
	}

	/**
	 * @return true when it's necessary to upgrade the database to use the current version of
	 *         codebeamer.
	 */
	private boolean isDbUpgradeNecessary(DatabaseVersionDto runtimeVersion, DatabaseVersionDto databaseVersion) {
		log.info("Version-main: <" + runtimeVersion.getMajor() + "> db-major: <" + databaseVersion.getMajor() + "> version-minor: <" + runtimeVersion.getMinor() + "> db-minor: <" + databaseVersion.getMinor() + ">");
		// A blank runtime major version never triggers an upgrade. Otherwise any difference
		// reported by DatabaseVersionDto.equals does, whether the database is older or newer.
		if (StringUtils.isBlank(runtimeVersion.getMajor())) {
			// no runtime version is known
			return false;
		}
		return !runtimeVersion.equals(databaseVersion);
	}

	/**
	 *
	 * @return true when cmd is a SELECT, SHOW, EXPLAIN, DESCRIBE or WITH SQL query
	 */
	public boolean isSelectCommand(String cmd) {
		cmd = StringUtils.trimToEmpty(cmd);
		String selectCmd = "SELECT";
		// Only the first six characters are compared, the length of "SELECT". For example, "
		// describe t" trims and cuts to "DESCRI", which starts with "DESC", so it returns true.
		// Null or blank input becomes "" and returns false.
		int length = cmd.length() > selectCmd.length() ? selectCmd.length() : cmd.length();
		String startCmd = cmd.substring(0, length).toUpperCase();
		boolean isSelect = startCmd.startsWith("SELECT") || startCmd.startsWith("SHOW") || startCmd.startsWith("EXPL") || startCmd.startsWith("DESC") || startCmd.startsWith("WITH");
		return isSelect;
	}

	public void setTemplateRenderer(TemplateRenderer templateRenderer) {
		this.templateRenderer = templateRenderer;
	}

	public JdbcTemplate getJdbcTemplate() {
		return this.jdbcTemplate;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
	
	public static String getDefaultSqlmapPath(String dbName, String sqlmap) {
		// For example, dbName "mysql" and sqlmap "User.xml" give DEFAULT_SQLMAP_PATH +
		// "/gen/mysql/User.xml".
		return DEFAULT_SQLMAP_PATH + "/gen/" + dbName + "/" + sqlmap;
	}

	public boolean isSQLIntegrityViolation(Throwable ex) {
		Throwable findEx = ex;
		// Inspects the given throwable and at most nine of its causes, ten in all, which also ends
		// the walk on a cyclic cause chain.
		int depth = 10;
		
		while (findEx != null && depth-- > 0) {
			if (isICVExceptionContent(findEx)) {
				return true;
			}
			findEx = findEx.getCause();
		}
		
		return false;
	}

	private boolean isICVExceptionContent(Throwable ex) {
		// Matching is by exact class, so subclasses are not recognised. A provider other than
		// mysql, oracle or derby always yields false.
		if (databaseProvider.getName().equals("mysql")) {
			return ex.getClass().equals(MySQLIntegrityConstraintViolationException.class);
		} else if (databaseProvider.getName().equals("oracle")) {
			if (ex.getClass().equals(SQLException.class)) {
				// For Oracle, only a plain SQLException whose message begins with the ORA-00001
				// code counts.
				if ( ex.getMessage().startsWith("ORA-00001")) {
					return true;
				}
			}
		} else if (databaseProvider.getName().equals("derby")) {
			if (ex.getClass().equals(SQLException.class)) {
				if ( StringUtils.contains(ex.getMessage(), "duplicate key value in a unique or primary key constraint or unique index")) {
					return true;
				}
			}
		}

		return false;
	}
	
	public boolean deadlockOccured(Throwable ex) {
		int i = 0;
		// Like isSQLIntegrityViolation, the walk checks at most ten throwables along the cause
		// chain.
		while(i < 10 && ex != null) {
			i++;
			if (isDeadlock(ex)) {
				return true;
			}
			ex = ex.getCause();
		}
		return false;
	}

	private boolean isDeadlock(Throwable ex) {
		// Only SQLException instances are checked. Oracle is matched by the ORA-00060 message
		// prefix; every other provider is matched by "deadlock" anywhere in the message, ignoring
		// case.
		if (ex instanceof SQLException) {
			if (databaseProvider.getName().equals("oracle")) {
				return StringUtils.startsWith(ex.getMessage(), "ORA-00060");
			} else {
				return StringUtils.containsIgnoreCase(ex.getMessage(), "deadlock");
			}
		}
		
		return false;
	}
	
	public boolean isVerifyUTF8Encoding() {
		return this.verifyUTF8Encoding;
	}

	/**
	 * Switches the UTF8 capability check of the database on or off.
	 * If the check fails, the initialization is aborted.
	 * 
	 * @param verifyUTF8Encoding
	 */
	public void setVerifyUTF8Encoding(boolean verifyUTF8Encoding) {
		this.verifyUTF8Encoding = verifyUTF8Encoding;
	}

	/**
	 * Passed to DatabaseProviderFactory when the provider is initialised; it stays null if Spring
	 * does not inject it.
	 */
	private ApplicationContext applicationContext;

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
	
}
