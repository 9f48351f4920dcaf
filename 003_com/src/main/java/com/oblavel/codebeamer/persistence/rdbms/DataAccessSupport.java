/*
 * Builds and owns the process-wide iBATIS SqlMapClient, and on first use prepares the database it
 * talks to. getSqlMapInstance drives a fixed sequence: resolve the JDBC settings, start the
 * database provider, parse the SQL-map configuration, check the server version and UTF-8
 * round-tripping, then either create the schema from a script or run versioned upgrade scripts,
 * and finally run the provider's post-init. getDataSource and getDatabaseProvider fall back to
 * that lazy setup when their fields are still null. The dataSource, jdbcTemplate, databaseConfig,
 * miscellaneousDao, licenseCode and templateRenderer collaborators are all injected through
 * setters and must be in place before setup runs.
 */
package com.oblavel.codebeamer.persistence.rdbms;

import com.ibatis.common.jdbc.SimpleDataSource;
import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapSession;
import com.ibatis.sqlmap.engine.builder.xml.SqlMapConfigParser;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.DatabaseConfig;
import com.oblavel.codebeamer.controller.admin.ErrorHandlerFilter;
import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dao.MiscellaneousDao;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.DatabaseVersionDto;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.SqlMapClientWrapper;
import com.oblavel.codebeamer.persistence.util.ibatis.DatabaseDialectGeneratorClassLoader;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.mysql.jdbc.exceptions.MySQLIntegrityConstraintViolationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tomcat.dbcp.dbcp.BasicDataSource;
import org.apache.velocity.VelocityContext;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Uses iBATIS for data access. We want to centralize the creation of the
 * <code>SqlMapClient</code> and its <code>DataSource</code>.
 */
public class DataAccessSupport implements LicenseAware {
	private static final Logger log = Logger.getLogger(DataAccessSupport.class);

    /**
     * Used only by getDBScript, and only when a Velocity context is passed in, so schema creation
     * works without it but upgrades need it.
     */
    private TemplateRenderer templateRenderer;

    /**
     * Classpath resource name of the iBATIS configuration, read through Resources after the custom
     * class loader has been made the default.
     */
    private String sqlMapConfig = "sqlmap-config.xml";
	/**
	 * Null until getSqlMapInstance completes, and reset to null if any setup step fails; the
	 * cache-flush methods do nothing while it is null.
	 */
	private SqlMapClient sqlMapInstance;
	/**
	 * Only the BasicDataSource and SimpleDataSource types are recognised when reading connection
	 * settings, reporting status or shutting down; other types are used as-is.
	 */
	private DataSource dataSource;
	/**
	 * Runs the schema script, the upgrade scripts and the upgrade marker statements; it must be
	 * injected, since no setup step creates it.
	 */
	private JdbcTemplate jdbcTemplate;
	/**
	 * Created from the JDBC settings in getSqlMapInstance; until then, isSQLIntegrityViolation and
	 * upgradeDatabase cannot use it.
	 */
	private DatabaseProvider databaseProvider;
	private MiscellaneousDao miscellaneousDao;
	private DatabaseConfig databaseConfig;
	private LicenseCode licenseCode;

	/**
	 * Base classpath folder that is always added to the dialect class loader; extra paths are
	 * searched as well, never instead of it.
	 */
	public final static String DEFAULT_SQLMAP_PATH = "com/oblavel/codebeamer/persistence/dao/sqlmap";

	private String[] extraSQLMapResourcePaths;

    /**
     * Defaults to true so the UTF-8 round-trip check runs unless it is switched off explicitly.
     */
    private boolean verifyUTF8Encoding = true;

	protected DataAccessSupport() {}

	public DataAccessSupport(String sqlMapConfig) {
		this.sqlMapConfig = sqlMapConfig;
	}

	/**
	 * Built with the no-argument constructor, so it uses the default config resource and gets
	 * every collaborator through the setters.
	 */
	private static final DataAccessSupport instance = new DataAccessSupport();

	public static DataAccessSupport getInstance() {
		return instance;
	}

	public DatabaseConfig getDatabaseConfig() {
		return databaseConfig;
	}

	/**
	 * Sets the DatabaseConfig needed to open-up the database connection
	 * @param databaseConfig
	 */
	public void setDatabaseConfig(final DatabaseConfig databaseConfig) {
		this.databaseConfig = databaseConfig;
	}

	/**
	 * @return the current status and statistics of data-source
	 */
	public String getDataSourceStatus() {
		// Only a SimpleDataSource can report pool statistics; every other type, including null,
		// gets the fixed placeholder text.
		String status = null;

		if (this.dataSource instanceof SimpleDataSource) {
			status = ((SimpleDataSource) this.dataSource).getStatus();
		} else {
			status = "Data-Source status is unknown";
		}

		return status;
	}

	public void setDataSource(final DataSource dataSource) {
		this.dataSource = dataSource;
	}

    /**
     * @param miscellaneousDao the miscellaneousDao to set
     */
    public void setMiscellaneousDao(MiscellaneousDao miscellaneousDao) {
        this.miscellaneousDao = miscellaneousDao;
    }

    /** Sets the 'extra' resource paths, which will be scanned for SQLMap-XML files. */
    public void setExtraSQLMapResourcePaths(String[] extraSQLMapResourcePaths) {
        this.extraSQLMapResourcePaths = extraSQLMapResourcePaths;
    }

    /**
     * {@inheritDoc}
     */
    public LicenseCode getLicenseCode() {
        return licenseCode;
    }

    /**
     * {@inheritDoc}
     */
    public void setLicenseCode(final LicenseCode licenseCode) {
        this.licenseCode = licenseCode;
    }

    /**
     * Synchronized so concurrent first callers cannot run the setup twice; setup happens only
     * while the field is null, so later calls return the cached client at once.
     */
    public synchronized SqlMapClient getSqlMapInstance() {
        if (this.sqlMapInstance == null) {
            try {
                // An explicit URL in the config wins; the data source is consulted only when none
                // was given.
                if (this.databaseConfig.getJDBC_ConnectionURL() == null) {
                	tryToFindUrls();
                }

                if (this.databaseConfig.getJDBC_ConnectionURL() == null) {
                    throw new IllegalStateException("Couldn't pick up JDBC URL from JNDI configuration");
                }

                // The provider must be initialised before getDatabaseDdlProperties runs below,
                // because that static method looks up the current provider from
                // DatabaseProviderFactory.
                this.databaseProvider = DatabaseProviderFactory.initializeProvider(this.databaseConfig.getJDBC_ConnectionURL(), this.databaseConfig.getJDBC_Username(), this.databaseConfig.getJDBC_Password(), this.databaseConfig.getDatabaseProviderProperties());
    			this.databaseProvider.startServer();

                final long startReading = System.currentTimeMillis();

                // The loader holds the default path plus any extra paths, so SQL-map XML named in
                // the config can be resolved from all of them.
                DatabaseDialectGeneratorClassLoader classLoader= new DatabaseDialectGeneratorClassLoader();
                classLoader.addPath(DEFAULT_SQLMAP_PATH);
                if (this.extraSQLMapResourcePaths != null) {
                    classLoader.addPaths(this.extraSQLMapResourcePaths);
                }

                /* Store class loader as default so the SQLMap XML files are found through it */
                Resources.setDefaultClassLoader(classLoader);

                Reader reader = Resources.getResourceAsReader(this.sqlMapConfig);
                
                // Dialect properties are passed to the parser so placeholders in the SQL maps
                // resolve to the current provider's DDL values.
                final Properties dbDialectProperties = getDatabaseDdlProperties();
                SqlMapConfigParser parser = new SqlMapConfigParser();
                this.sqlMapInstance = new SqlMapClientWrapper(parser.parse(reader, dbDialectProperties));
                reader.close();

                log.info("Reading took: " + ((System.currentTimeMillis() - startReading) / 1000.0D) + " seconds");

                // The session's data source is used for the checks because the client's own data
                // source is configured by the parsed XML, not by the injected field.
                final SqlMapSession session = this.sqlMapInstance.openSession();

                // Runs before the schema work so an unsupported server or a bad character encoding
                // stops setup before any table is created or changed.
                fetchDBVersion(session.getDataSource());
                if(verifyUTF8Encoding) verifyUTF8Encoding(session.getDataSource());

                // A missing schema gets the full creation script, while an existing one goes
                // through the version-driven upgrade path instead.
                final boolean schemaExists = isSchemaExists();

                if (!schemaExists) {
                    setUpDatabaseScheme();
                } else {
                	upgradeDatabase();
                }

                // postInit calls back into getSqlMapInstance; the lock is re-entrant and the field
                // is already set, so that call just returns the new client.
                postInit();
    
                if (!Config.isDevelopmentMode()) {
                    log.info(getDataSourceStatus());
                }
            } catch (Throwable ex) {
                // Clearing the field means the next call starts the whole setup over rather than
                // handing out a half-initialised client.
                if (this.sqlMapInstance != null) {
                    this.sqlMapInstance = null;
                }

                ErrorHandlerFilter.fatalError(log, "Couldn't setup database connection to " + databaseConfig + "!", ex);
            }
        }

        // After a failure the field has just been cleared, so this returns null unless the error
        // handler ends the call first.
        return this.sqlMapInstance;
    }

    /**
     * Records the server version on the provider's server info and logs driver details; for MySQL
     * a major version below 5 (for example 4) aborts setup with UnsupportedDatabaseException.
     */
    private void fetchDBVersion(DataSource ds) {

        new JdbcTemplate(ds).execute(new ConnectionCallback() {
            public Object doInConnection(Connection con) throws SQLException, DataAccessException {
                final DatabaseMetaData metaData = con.getMetaData();
                final String connectionURL = metaData.getURL();
                databaseProvider.getDbServerInfo().setProductVersion(metaData.getDatabaseProductVersion());
                log.info("Database: " + metaData.getDatabaseProductName() + "-" + metaData.getDatabaseProductVersion());
                log.info("Driver: " + metaData.getDriverName() + " " + metaData.getDriverVersion());
                log.info("URL: <" + connectionURL + ">" + " mysql: "+ DatabaseProviderFactory.isMySqlProvider());

                /* Check if version of MySQL is good enough */
                if (DatabaseProviderFactory.isMySqlProvider()){
                    int mySqlMajorRelease = metaData.getDatabaseMajorVersion();
                    if (mySqlMajorRelease < 5){
                        throw new UnsupportedDatabaseException(metaData.getDatabaseProductVersion() + "; MySql-5.0 or higher is required");
                    }
                }
               return null;
            }
        });
    }

    /**
     * Round-trips a fixed non-ASCII string through a scratch table and fails setup with
     * UTF8CapabilityMissingException if the value read back differs in any character.
     */
    private void verifyUTF8Encoding(DataSource ds) {
        new JdbcTemplate(ds).execute(new ConnectionCallback() {
           public Object doInConnection(Connection con) throws SQLException, DataAccessException {
               // A scratch table left by an earlier aborted run is removed first, so the CREATE
               // that follows does not fail on it.
               dropTempTable(con);
               execSQL(con,"CREATE TABLE tmpUtf (name VARCHAR(50))");

               // Testing the UTF encoding with words using hungarian letters
               final String utfStr="\u00e1rv\u00edzt\u0171r\u0151 t\u00fck\u00f6rf\u00far\u00f3g\u00e9p";

               // The test value is a constant with no quotes in it, so embedding it directly in
               // the SQL text keeps the statement well-formed.
               execSQL(con,"INSERT INTO tmpUtf VALUES ('"+utfStr+"')");

               final Statement stmt = con.createStatement();
               try {
                   ResultSet res = stmt.executeQuery("SELECT * FROM tmpUtf");

                   res.next();

                   final String dbStr = res.getString(1);

                   // Equality is checked character by character, so even one character changed by
                   // the connection's encoding counts as a failure.
                   if(!utfStr.equals(dbStr)){
                       log.error(String.format("Error in UTF8 database-support verification: the expected UTF8 string is:'%s', but got '%s' from database!", utfStr,dbStr));

                       final String HINT_TEXT="Hint: In case of MySQL database, verify that the connection-url in general.xml contains 'characterEncoding=UTF-8' parameter(for example:'jdbc:mysql://localhost:3306/codebeamer?autoReconnect=true&amp;zeroDateTimeBehavior=convertToNull&amp;emulateLocators=true&amp;characterEncoding=UTF-8')";
                       throw new UTF8CapabilityMissingException(
                               "Aborting; the database does not seem to handle UTF8 characters properly!"
                               + "\n"+HINT_TEXT);
                   }
                   res.close();
               } finally {
                   stmt.close();
                   // Runs in the finally block, so the scratch table is removed both on success
                   // and after the mismatch exception.
                   dropTempTable(con);
               }
               return null;
           }
            private void dropTempTable(Connection con){
                try {
                    // Errors are only logged at debug level, since on the first call the table
                    // usually does not exist yet.
                    execSQL(con,"DROP TABLE tmpUtf");
                }
                catch (Throwable ignored) {
                    log.debug("Ignored exception", ignored);
                }
            }
           private void execSQL(Connection con, String sql) throws SQLException {
               final Statement stmt = con.createStatement();
               try {
                   stmt.execute(sql);
               } finally {
                   stmt.close();
               }
               // Committed after every statement so the create, insert and drop take effect even
               // on a connection that is not in auto-commit mode.
               con.commit();
           }
       });
    }

	/**
	 * Returns true iff the codebeamer's database tables are already exists in
	 * the schema.
	 *
	 * @return boolean
	 */
	protected boolean isSchemaExists() {
		boolean schemaExists = false;

		try {
			// Any failure, such as a missing version table, leaves the result false, which makes
			// the caller run the full creation script.
			DatabaseVersionDto databaseVersion = miscellaneousDao.findDatabaseVersion();
			// A version row whose major part is an empty string is treated the same as having no
			// schema.
			schemaExists = databaseVersion.getMajor().length() > 0;
		} catch (Throwable ex) { // NOSONAR
		}

		return schemaExists;
	}

    public static Properties getDatabaseDdlProperties() throws IOException {
    	// Requires that DatabaseProviderFactory already has a current provider, which
    	// getSqlMapInstance ensures before calling this.
    	final String providerName = DatabaseProviderFactory.getProvider().getName();
    	final Properties props = DatabaseDialectGeneratorClassLoader.getDatabaseDdlProperties(providerName);

    	return props;
    }

    public void postInit() throws PersistenceException {
        try {
            // SQLException from the provider is wrapped in the unchecked PersistenceException so
            // callers do not have to declare it.
            getDatabaseProvider().postInit(getSqlMapInstance());
        } catch (SQLException ex) {
            throw new PersistenceException(ex);
        }
    }

    /** Tries to pick up the database-configuration from the data-source. */
    private void tryToFindUrls() {
    	// Fails right away because without a data source there is no other place to read
    	// connection settings from.
    	if (this.dataSource == null) {
    		throw new PersistenceException("dataSource not set");
    	}

        /* Tries to pick up the JDBC connection properties from a "BasicDataSource". */
    	try {
			// Wrapped in try because an instanceof test against a class that cannot be loaded
			// throws NoClassDefFoundError; that error is ignored so the next type can still be
			// tried.
			if (this.dataSource instanceof BasicDataSource) {
			    final BasicDataSource basicDataSource = (BasicDataSource)this.dataSource;
			    this.databaseConfig.setJDBC_ConnectionURL(basicDataSource.getUrl());
			    this.databaseConfig.setJDBC_Username(basicDataSource.getUsername());
			    this.databaseConfig.setJDBC_Password(basicDataSource.getPassword());

			    // Returns early so a BasicDataSource match is never overwritten by the
			    // SimpleDataSource branch.
			    return;
			}
    	} catch (Throwable th) {
    		handleClassNotFoundExceptions(th);
    	}

        /* Tries to pick up the JDBC connection properties from a "SimpleDataSource". */
    	try {
			// If neither type matches, the URL stays null and getSqlMapInstance then throws
			// IllegalStateException.
			if (this.dataSource instanceof SimpleDataSource) {
			    final SimpleDataSource simpleDataSource = (SimpleDataSource)this.dataSource;
			    this.databaseConfig.setJDBC_ConnectionURL(simpleDataSource.getJdbcUrl());
			    this.databaseConfig.setJDBC_Username(simpleDataSource.getJdbcUsername());
			    this.databaseConfig.setJDBC_Password(simpleDataSource.getJdbcPassword());
			}
    	} catch (Throwable th) {
    		handleClassNotFoundExceptions(th);
    	}
    }

	private void handleClassNotFoundExceptions(Throwable th) {
		// Class-loading errors and IllegalStateException are dropped silently; any other throwable
		// is logged with its stack trace but not rethrown.
		if (th instanceof ClassNotFoundException || th instanceof NoClassDefFoundError || th instanceof IllegalStateException) {
    		/* Ignore exception */
    	} else {
            log.error(th.getMessage(), th);
    	}
	}

	public DataSource getDataSource() {
		// A null field starts the full lazy setup before the field is returned.
		if (dataSource == null) {
			this.getSqlMapInstance();
		}

		return dataSource;
	}

    public DatabaseProvider getDatabaseProvider() {
    	// Same lazy trigger as getDataSource, so the first access to the provider may run the
    	// whole database setup.
    	if (this.databaseProvider == null) {
			this.getSqlMapInstance();
		}

		return databaseProvider;
	}

    public Connection getConnection() throws SQLException {
        return getDataSource().getConnection();
    }

    public void flushDataCache(String cacheId) {
    	// Blank or whitespace-only ids become null and are ignored, as is any call made before the
    	// client exists.
    	cacheId = StringUtils.trimToNull(cacheId);

    	if (cacheId != null && sqlMapInstance != null) {
    		log.info("flushDataCache id: ");
    		sqlMapInstance.flushDataCache(cacheId);
    	}
    }

    public void flushDataCache() {
    	if (sqlMapInstance != null) {
    		log.info("flushDataCache");
    		sqlMapInstance.flushDataCache();
    	}
    }

    /**
     * Closes the pool that matches the data-source type, then stops the database server only when
     * the caller asks and the provider reports it started the server itself.
     */
    public void shutdown(boolean stopServer) {
        try {
            if (this.dataSource != null) {
                // Errors from closing, including class-loading failures of either pool type, are
                // logged or ignored so the server-stop step below still runs.
                if (this.dataSource instanceof BasicDataSource) {
                    final BasicDataSource ds = (BasicDataSource)this.dataSource;
                    try {
                        ds.close();
                    } catch (SQLException ex) {
                        log.error("Cannot close data-source: " + ex.getMessage());
                    }
                } else if (this.dataSource instanceof SimpleDataSource) {
                    final SimpleDataSource ds = (SimpleDataSource)this.dataSource;
                    ds.forceCloseAll();
                }
             }
        } catch (Throwable th) {
    		handleClassNotFoundExceptions(th);
    	}

        if (this.databaseProvider != null && this.databaseProvider.isDatabaseSererStartedByMe() && stopServer) {
            try {
                this.databaseProvider.stopServer(true);
            } catch (IOException e) {
                log.error("Error stopping database server", e);
            }
        }
    }

    protected String getDBScript(String scriptFile, VelocityContext context) throws IOException {
        String content = null;

        // Resolved through iBATIS Resources, so it searches the default class loader installed
        // during setup.
        final URL url = Resources.getResourceURL(scriptFile);
        if (url != null) {
            log.debug("Reading from URL: " + url);
            final InputStream inputSream = url.openStream();
            try {
                // Content that is empty or only whitespace becomes null, and that null is returned
                // without rendering.
                content = StringUtils.trimToNull(IOUtils.toString(inputSream));
            } finally {
                inputSream.close();
            }

            // With a null context the raw script text is returned; with a context, Velocity
            // placeholders are filled in from it.
            if (content != null && context != null) {
                content = this.templateRenderer.render(content, context);
            }
        }

        return content;
    }

    protected void setUpDatabaseScheme() throws Throwable {
        // The script name comes from the provider name; a provider named "mysql" reads
        // "mysql-database.sql".
        final String scriptFile = getDatabaseProvider().getName() + "-database.sql";
        final String setupScript = getDBScript(scriptFile, null);

        try {
            execBatchFile(setupScript);
        } catch (Throwable ex) {
            log.fatal("Couldn't setup database from <" + scriptFile + ">", ex);
            // The failure is logged here and then rethrown, so getSqlMapInstance's handler still
            // clears the client and reports the fatal error.
            throw ex;
        }
    }

	/**
	 * Sets whether or not the database is being upgraded currently.
	 *
	 * This code attempts to create the table cb_upgrade_running, which will
	 * fail if the table already exists. codeBeamer, upon startup, will attempt
	 * to create the cb_upgrade_running table before doing a schema upgrade.

	 * Technically, this won't prevent multiple servers from upgrading the
	 * schema, but at least the second server into this method will get a
	 * SQLException out and won't run schema upgrade twice.
	 */
	protected void setDatabaseBeingUpgraded(boolean start) {
		String upgradingTableName = "cb_upgrade_running";
		// CREATE fails if the table already exists and DROP fails if it is missing; that failure
		// reaches the caller as an exception from jdbcTemplate.
		String cmd = start ? "CREATE TABLE " + upgradingTableName + " (unused CHAR(1))"
				: "DROP TABLE " + upgradingTableName;
		final ConnectionCallback cb = new AutoCommitCallback(cmd);
		jdbcTemplate.execute(cb);
	}

    protected void upgradeDatabase() throws Throwable {
    	final Properties properties = Config.getProperties();
        final String versionMajor = properties.getProperty("version.main");
        final String versionMinor = properties.getProperty("version.minor");

        /* Check if version.major is empty */
        if (versionMajor == null) {
            /* Skip DB-upgrade */
            return;
        }

        final DatabaseVersionDto runtimeVersion=new DatabaseVersionDto();
        runtimeVersion.setMajor(versionMajor);
        runtimeVersion.setMinor(versionMinor);

        final DatabaseVersionDto databaseVersion = miscellaneousDao.findDatabaseVersion();
        // A missing version row is only logged; startup goes on without touching the schema.
        if(databaseVersion==null) {
            log.error("Version table is empty");
            return;
        }

    	if (!isDbUpgradeNecessary(runtimeVersion, databaseVersion)) {
            log.info("No database upgrade is necessary.");
    		return;
    	}

        // Without the customDatabase license feature the upgrade is skipped and a system error
        // message code is set instead of throwing.
        if (!licenseCode.isEnabled("customDatabase")) {
        	final String msgcode = "errors.license.not.compatible.database";
        	ErrorHandlerFilter.setSystemErrorMesssage(msgcode);
        	return;
        }

    	// The upgrade scripts are rendered with the provider's DDL properties, so each property
    	// name can be used as a template variable.
    	VelocityContext context = new VelocityContext(ExtendedProperties.convertProperties(getDatabaseDdlProperties()));
        DataUpgrade dataUpgrade = new DataUpgrade(databaseVersion);
		// Called before the try, so if another server already created the marker the exception
		// propagates and the finally block never drops that other server's marker.
		setDatabaseBeingUpgraded(true);
        try {
        log.info("Upgrading database from <" + databaseVersion + ">");
        // Scripts run in the order given by getUpgradeScripts. After each one succeeds, the stored
        // version is advanced, so progress survives a later failure. A failing script is logged
        // and stops the upgrade.
        for (final Map.Entry<DatabaseVersionDto, String> script : dataUpgrade.getUpgradeScripts().entrySet()) {
            try {
                log.info("Executing database upgrade to <" + script.getKey() + ">");
                final String scriptContent = getDBScript(script.getValue(), context);
                execBatchFile(scriptContent);
                miscellaneousDao.update(script.getKey());
            } catch (Throwable ex) {
                log.error("Upgrade to <" + script.getKey() + "> failed", ex);
                throw ex;
            }
        }
        // Password re-encryption runs only if the upgrade plan asks for it and only on the
        // provider named "mysql".
        if (dataUpgrade.isRecryptAllUserPasswords() && databaseProvider.getName().equals("mysql")) {
        	((UserDaoImpl) UserDaoImpl.getInstance()).recryptAllUserPasswords();
        }
        // The runtime version is written last, once every step has succeeded. The marker table is
        // dropped whether or not the upgrade succeeds.
        miscellaneousDao.update(runtimeVersion);
        } finally {
		setDatabaseBeingUpgraded(false);
        }
    }

    protected void execBatchFile(String command) {
    	final long startTime = System.currentTimeMillis();
    	// The text is split into separate statements and run by one AutoCommitCallback, which also
    	// counts the affected rows reported in the log.
    	final List<String> commands = PersistenceUtils.splitIntoStatements(command);
    	final AutoCommitCallback callBack = new AutoCommitCallback(commands);

    	jdbcTemplate.execute(callBack);

    	// Integer division truncates to whole seconds, so a 1999 ms run is logged as 1 sec.
    	final long executionTimeInSec = (System.currentTimeMillis() - startTime) / 1000;
    	final NumberFormat fmt = NumberFormat.getInstance();
    	log.info("Executed " + fmt.format(commands.size()) + " SQL commands in " + fmt.format(executionTimeInSec) + " secs. affected " + fmt.format(callBack.getUpdateResult()) + " rows");
    }

    private boolean isDbUpgradeNecessary(DatabaseVersionDto runtimeVersion, DatabaseVersionDto databaseVersion) {
        log.info("Version-main: <" + runtimeVersion.getMajor() + "> db-major: <" + databaseVersion.getMajor() + "> version-minor: <" + runtimeVersion.getMinor() + "> db-minor: <" + databaseVersion.getMinor() + ">");

		// A blank runtime major version never triggers an upgrade, whatever version is stored in
		// the database.
		if (StringUtils.isBlank(runtimeVersion.getMajor())) {
			return false;
		}

    	// Otherwise any difference between the two versions, as judged by
    	// DatabaseVersionDto.equals, means an upgrade; runtime 5.1 against a stored 5.0 does.
    	return !runtimeVersion.equals(databaseVersion);
	}

	public boolean isSelectCommand(final String cmd) {
    	// Null becomes an empty string, which yields an empty prefix and therefore false.
    	final String cmdTrimmed = StringUtils.trimToEmpty(cmd);

    	final String selectCmd = "SELECT";
    	// Only the first six characters at most are compared; " describe existing" trims to
    	// "describe existing", gives the prefix "DESCRI", and matches DESC.
    	final int length= cmdTrimmed.length()>selectCmd.length() ? selectCmd.length():cmdTrimmed.length();

    	final String startCmd = cmdTrimmed.substring(0,length).toUpperCase();
    	// The comparison is case-insensitive because the prefix is upper-cased first, and EXPL and
    	// DESC also match longer keywords that begin with them.
    	final boolean isSelect = startCmd.startsWith("SELECT") || startCmd.startsWith("SHOW")
    	                      || startCmd.startsWith("EXPL") || startCmd.startsWith("DESC")
    	                      || startCmd.startsWith("WITH");
    	return isSelect;
    }

    /** @param templateRenderer the templateRenderer to set */
    public void setTemplateRenderer(final TemplateRenderer templateRenderer) {
        this.templateRenderer = templateRenderer;
    }

	/**
	 * @return the jdbcTemplate
	 */
	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	/**
	 * @param jdbcTemplate the jdbcTemplate to set
	 */
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public static String getDefaultSqlmapPath(String dbName, String sqlmap) {
		// For example ("mysql", "x.xml") gives DEFAULT_SQLMAP_PATH followed by "/gen/mysql/x.xml".
		return DEFAULT_SQLMAP_PATH + "/gen/" + dbName + "/" + sqlmap;
	}

	public boolean isSQLIntegrityViolation(Throwable ex) {
		int depth = 10;

		/* Walks at most 10 levels down the cause chain */
		while (ex != null && depth-- > 0) {
			if (isICVExceptionContent(ex)) {
				return true;
			}

			ex = ex.getCause();
		}

		return false;
	}

    private boolean isICVExceptionContent(Throwable ex) {
		// Needs databaseProvider to be set, so it can be called only after setup; matching uses
		// exact class equality, so subclasses of the listed exception types never match.
		if (databaseProvider.getName().equals("mysql")) {
			return ex.getClass().equals(MySQLIntegrityConstraintViolationException.class);
		}
		if (databaseProvider.getName().equals("oracle")) {
			// For the provider named "oracle", only a plain SQLException whose message starts with
			// that error-code prefix counts.
			if (ex.getClass().equals(java.sql.SQLException.class)) {
				if (ex.getMessage().startsWith("ORA-00001")) {
					return true;
				}		
			}
		}
		if (databaseProvider.getName().equals("derby")) {
			// For the provider named "derby", the check looks for that duplicate-key text anywhere
			// in the message; StringUtils.contains returns false for a null message.
			if (ex.getClass().equals(java.sql.SQLException.class)
					&& StringUtils.contains(ex.getMessage(), "duplicate key value in a unique or primary key constraint or unique index")) {
				return true;
			}
		}
		// Any other provider name never reports an integrity violation.
		return false;
    }

	/**
	 * Returns UTF-8 database feature check member variable
	 * @return
	 */
	public boolean isVerifyUTF8Encoding() {
		return verifyUTF8Encoding;
	}

	/**
	 * Sets member variable which defines that the system should check that the database
	 * handles UTF-8 characters or not. (Should be true normally)
	 * @param verifyUTF8Encoding
	 */
	public void setVerifyUTF8Encoding(boolean verifyUTF8Encoding) {
		this.verifyUTF8Encoding = verifyUTF8Encoding;
	}
}
