/*
 * Base for database providers: it loads the engine's dialect and SQL scripts from classpath
 * resources and runs scripts through AutoCommitCallback. It can also launch a local database
 * server process and wait for its port. It builds SQL fragments such as IN lists, quoted literals,
 * LIKE filters and batch result counts. startServer fills serverInfo from clientInfo before any
 * port check, so isServerPortAvailable needs that call or getDbServerInfo first. Subclasses supply
 * buildStartupCommands and the name, and may override the empty hooks.
 */
package com.oblavel.codebeamer.persistence.rdbms;

import com.oblavel.codebeamer.config.DatabaseConfig;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.LoggingOutputStream;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.ibatis.executor.BatchResult;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.DatabaseIdProvider;
import org.apache.log4j.Logger;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Base class of database providers.
 */
public abstract class AbstractDatabaseProvider implements DatabaseProvider, DatabaseIdProvider {
	private static final Logger logger = Logger.getLogger(AbstractDatabaseProvider.class);
	public static final Integer FIELD_MIN_ID = 1000;

	/** Delay before try to restart db server */
	protected static final int DELAY_BEFORE_RESTART = 1000;
	/**
	 * With DELAY_BEFORE_RESTART of 1000 ms, startDbProcess waits at most about 10 seconds for the
	 * server port to open.
	 */
	protected static final int PROCESS_START_MAX_RETRIES = 10;

	/** The database process */
	protected Process dbProcess = null;
	/**
	 * Filled by startServer, or lazily by getDbServerInfo(); the port checks read its host and
	 * port.
	 */
	protected DbServerInfo serverInfo;
	protected DbClientInfo clientInfo = new DbClientInfo();
	private String databaseName;
	private int defaultPort;
	/**
	 * The field starts as the shared renderer instance, and Spring injection replaces it when the
	 * bean is wired.
	 */
	@Autowired
	private TemplateRenderer templateRenderer = TemplateRenderer.getInstance();
	/**
	 * Loaded once by getDialect and shared across threads through its own monitor.
	 */
	private Properties dialect = new Properties();
	/**
	 * Holds provider options such as PROP_STARTUP_ARGS, which startServer reads.
	 */
	protected Properties databaseProviderProperties = new Properties();

	/** Name of the startup argument property */
	public static final String PROP_STARTUP_ARGS = "startupArgs";

	/** Class object is responsible for stream handling (stdout, stderr) */
	private PumpStreamHandler streamHandler;

	@Autowired
	protected DataSourceFactory dataSourceFactory;

	public AbstractDatabaseProvider(String pConnectionUrl, String pUsername, String pPassword, String databaseName, int defaultPort) {
		clientInfo.setConnectionUrl(pConnectionUrl);
		clientInfo.setConnectionUserName(pUsername);
		clientInfo.setConnectionPassword(pPassword);
		this.databaseName = databaseName;
		this.defaultPort = defaultPort;

	}
	/**
	 * MyBatis properties passed here are ignored.
	 */
	@Override
	public void setProperties(Properties p){};

	/**
	 * The id is the provider name whatever data source is given, so MyBatis picks statements by
	 * engine name.
	 */
	@Override
	public String getDatabaseId(DataSource dataSource) {
		return getName();
	}

	/**
	 * Loads "<name>-ddl.properties" with double-checked locking on the dialect object. The finally
	 * block always sets DB_ENGINE, so after the first call the set is never empty. A missing or
	 * unreadable file is therefore logged only once and never retried.
	 */
	@Override
	public Properties getDialect() {
		if (dialect.isEmpty()) {
			synchronized (dialect) {
				if (dialect.isEmpty()) {
					String DDL_PROPS = getName() + "-ddl.properties";
					try {
						InputStream input = Resources
								.getResourceAsStream(getClass().getClassLoader(), DDL_PROPS);
						if (input != null) {
							try {
								dialect.load(input);
							} finally {
								input.close();
							}
						}
						if (dialect.isEmpty()) {
							getLogger().error("Could not find dialect: " + DDL_PROPS);
						}
					} catch (Throwable ex) {
						getLogger().error("Could not read dialect from " + DDL_PROPS, ex);
					} finally {
						dialect.setProperty("DB_ENGINE", getName());
					}
				}
			}
		}

		return dialect;
	}

	/**
	 * With a context the resource is rendered as a UTF-8 Velocity template. Without one its raw
	 * text is trimmed, and blank text counts as missing. A missing resource or any failure is
	 * logged, and null is returned.
	 */
	@Override
	public String getDBScript(String scriptFile, VelocityContext context) {
		String content = null;
		try {
			InputStream inputStream = Resources.getResourceAsStream(scriptFile);
			if (inputStream != null) {
				try {
					if (context != null) {
						content = templateRenderer.render(new InputStreamReader(inputStream, "UTF-8"), context, new TemplateRenderer.Parameters(null, true));
					} else {
						content = StringUtils.trimToNull(IOUtils.toString(inputStream));
					}
				} finally {
					IOUtils.closeQuietly(inputStream);
				}
			}

			if (content == null) {
				getLogger().warn("Could not find <" + scriptFile + ">");
			}
		} catch (Exception ex) {
			getLogger().error("Could not read <" + scriptFile + ">", ex);
		}

		return content;
	}

	@Override
	public void executeScript(Connection connection, String script) throws SQLException {

		long startTime = System.currentTimeMillis();

		// split the script into single SQL commands and execute them one by one
		List<String> commands = PersistenceUtils.splitIntoStatements(script);
		// The list form of the callback logs failed statements and goes on; only statements marked
		// "!" abort the run.
		ConnectionCallback callback = this.createUpgradeCallback(commands);
		callback.doInConnection(connection);

		// Integer division truncates, so a run of 1999 ms reports 1 second.
		final long executionTimeInSec = (System.currentTimeMillis() - startTime) / 1000;
		NumberFormat fmt = NumberFormat.getInstance();
		// The cast holds because createUpgradeCallback is declared to return AutoCommitCallback.
		getLogger().info("Executed " + fmt.format(commands.size()) + " SQL commands in " + fmt.format(executionTimeInSec) + " secs. affected " + fmt.format(((AutoCommitCallback)callback).getUpdateResult()) + " rows");
	}

	@Override
	public void getAndExecuteScript(Connection connection, String scriptFile,
			VelocityContext context) throws SQLException {
		String script = getDBScript(scriptFile, context);
		// A script that could not be found or read is skipped; getDBScript has already logged why.
		if (script != null) {
			executeScript(connection, script);
		}
	}

	@Override
	public void startServer() throws IOException {
		// Refreshes serverInfo on every start, so later port checks use the current connection
		// URL.
		serverInfo = getDbServerInfo(clientInfo.getConnectionUrl(), defaultPort, clientInfo.getConnectionUserName());
		if (serverInfo == null) {
			return;
		}
		// Hosts given as a named-pipe address are not started or probed here.
		if (serverInfo.getHost()!=null && serverInfo.getHost().toLowerCase().contains("address=(protocol=pipe)")) {
				return;
		}

		// An open port is taken to mean a server is already running; dbProcess then stays null, so
		// isDatabaseServerStartedByMe reports false.
		if (!isServerPortAvailable()) {
			getLogger().info(databaseName + " server is already running on " + serverInfo.getPort());
			return;
		}

		List<String> cmd = buildStartupCommands();

		// give chance to override or extend start args, each option as its own argument
		String startupArgs = StringUtils.trimToNull(databaseProviderProperties.getProperty(PROP_STARTUP_ARGS));
		if (startupArgs != null) {
			// The value is split on whitespace, so one argument cannot contain spaces.
			for (String arg : StringUtils.split(startupArgs)) {
				cmd.add(arg);
			}
		}

		try {
			startDbProcess(cmd, getStartupDirectory());
		} catch (IOException ex) {
			getLogger().error("IOException", ex);
			throw ex;
		}
	}

	/**
	 * Null makes the process inherit the current working directory.
	 */
	protected File getStartupDirectory() {
		return null;
	}

	/**
	 * The base version only stops relaying the process output; subclasses handle the server
	 * itself.
	 */
	@Override
	public void stopServer(boolean waitForClients) throws IOException {
		// stop handling stdout stream
		if (streamHandler != null) {
			streamHandler.stop();
		}
	}

	/**
	 * Return with database specific startup commands array.
	 */
	protected abstract List<String> buildStartupCommands();

	/**
	 * Execute a new process with the given <code>cmd</code> parameters and a shared log process to log the stdout/stderr messages of the
	 * sub-process.
	 *
	 * @param cmd the command to execute
	 * @return the started process
	 * @throws IOException
	 */
	public Process execProcess(List<String> cmd, File startupDir) throws IOException {
		String[] acmd = cmd.toArray(new String[0]);
		getLogger().info("Exec: \"" + StringUtils.join(acmd, "\" \"") + "\"");
		if (startupDir != null) {
			getLogger().info("Working directory <" + startupDir.getAbsolutePath() + ">");
			// mkdir creates only the last path element, so the parent directory must already
			// exist.
			if (!startupDir.exists()) {
				getLogger().warn("Creating working directory <" + startupDir.getAbsolutePath() + ">");
				if (! startupDir.mkdir()) {
					throw new IOException("Couldn't create working directory <" + startupDir.getAbsolutePath() + ">");
				}
			}
		}
		// A null environment makes the child inherit this JVM's environment.
		Process process = Runtime.getRuntime().exec(acmd, null, startupDir);
		// Overwrites any earlier handler, so stopServer stops only the pump of the latest process.
		streamHandler = LoggingOutputStream.logProcess(process, getLogger());
		// On Windows the caller is held back one second after launch.
		if (Common.isWinPlatform()) {
			try {
				Thread.sleep(DELAY_BEFORE_RESTART);
			} catch (Throwable ex) {
				getLogger().debug("Exception during waiting", ex);
			}
		}
		return process;
	}
	
	public boolean isDatabaseServerStartedByMe() {
		return getDbProcess() != null; 
	}

	@Override
	public DbServerInfo getDbServerInfo() {
		if (serverInfo == null) {
			serverInfo = getDbServerInfo(clientInfo.getConnectionUrl(), defaultPort, clientInfo.getConnectionUserName());
		}

		return serverInfo;
	}

	protected DbServerInfo getDbServerInfo(String connectionURL, int _defaultPort, String schema) {
		return new DbServerInfo(connectionURL, _defaultPort, schema);
	}

	public void startDbProcess(List cmd) throws IOException {
		startDbProcess(cmd, null);
	}
	/**
	 * Create and start a new DB process
	 *
	 * @param cmd the database (start) command to execute
	 */
	public void startDbProcess(List<String> cmd, File startupDir) throws IOException {
		dbProcess = execProcess(cmd, startupDir);

		// wait for the database to become ready
		boolean started = false;
		try {
			for (int i = 0; !started && i < PROCESS_START_MAX_RETRIES; i++) {
				Thread.sleep(DELAY_BEFORE_RESTART);
				started = !isServerPortAvailable();
			}
		} catch (InterruptedException ex) {
			// ignore exception
		}

		if (!started) {
			getLogger().fatal("Could not start the database process!");
		} else {
			getLogger().info("Database is running");
		}
	}

	/**
	 * True means nothing is listening, so the server is not running; serverInfo must be set first.
	 */
	private boolean isServerPortAvailable() {
		return DataAccessSupport.isServerPortAvailable(serverInfo.getHost(), serverInfo.getPort(), getLogger());
	}

	/**
	 * @return the database process
	 */
	protected Process getDbProcess() {
		return dbProcess;
	}

	@Override
	public String getInClause(String propertyName, Collection<?> ids) {
		return getInClause(propertyName, ids, false);
	}

	/**
	 * Null and blank items are dropped after trimming, and the clause opens at the first kept
	 * item. For example, "id" with [3, null, " ", 7] gives "id IN (3,7)". Null, empty or all-blank
	 * input gives null. With stringItems each item is wrapped in quotes after escapeString.
	 */
	@Override
	public String getInClause(String propertyName, Collection<?> items, boolean stringItems) {
		String result = null;
		if (items != null && items.size() > 0) {
			StringBuilder buf = new StringBuilder(StringUtils.length(propertyName) + 6 + items.size() * 7);
			for (Object item : items) {
				// condition written in this way, so that item is also null trimmed
				if (item != null && (item = StringUtils.trimToNull(item.toString())) != null) {
					if (buf.length() == 0) {
						buf.append(StringUtils.trimToEmpty(propertyName)).append(" IN (");
					} else {
						buf.append(',');
					}
					if (stringItems) {
						// Items are quoted and escaped with escapeString.
						buf.append('\'');
						buf.append(escapeString(item.toString()));
						buf.append('\'');
					} else {
						buf.append(item);
					}
				}
			}
			if (buf.length() > 0) {
				buf.append(")");
				result = buf.toString();
			}
		}
		return result;
	}

	@Override
	public List<String> getInClauses(String propertyName, Collection<?> items) {
		return getInClauses(propertyName, items, false);
	}

	@Override
	public List<String> getInClauses(String propertyName,
			Collection<?> items, boolean stringItems) {
		// Always a one-element list, and that element is null when getInClause returns null.
		return Collections.singletonList(getInClause(propertyName,items,stringItems));
	}

	/**
	 * The base cast clauses return the expression unchanged, for engines that need no cast.
	 */
	@Override
	public String getIntegerCastClause(String propertyName) {
		return propertyName;
	}

	@Override
	public String getDecimalCastClause(String propertyName) {
		return propertyName;
	}

	@Override
	public String getDateCastClause(String propertyName) {
		return propertyName;
	}

	@Override
	public String caseInsensitiveSort(String column) {
		return "LOWER(" + column + ")";
	}

	@Override
	public String getCheckBitsClause(String propertyName, int bitmask) {
		return "check_bits("  + propertyName + ", " + bitmask + ")";
	}

	/**
	 * Adds positive update counts and ignores zero and failure codes. One SUCCESS_NO_INFO returns
	 * that code at once. For example, [1,0,3] gives 4, but [1,2] then [-2] gives SUCCESS_NO_INFO.
	 */
	@Override
	public int getBatchCount(List<BatchResult> results) {
		int total = 0;
		if (results != null && results.size() > 0) {
			for (BatchResult result : results) {
				int[] count = result.getUpdateCounts();
				if (count != null && count.length > 0) {
					for (int i = 0; i < count.length; ++i) {
						if (count[i] > 0) {
							total += count[i];
						} else if (count[i] == Statement.SUCCESS_NO_INFO) {
							return Statement.SUCCESS_NO_INFO;
						}
					}
				}
			}
		}
		return total;
	}

	/**
	 * Adds offset to each EXECUTE_FAILED index. When fewer counts than rows came back, the first
	 * unreported row is taken as failed. For example, offset 100, rows 5 and counts [1,
	 * EXECUTE_FAILED, 1] give [101, 103]. A null exception gives null.
	 */
	@Override
	public int[] getFailedRows(BatchUpdateException exception, int rows, int offset) {
		int[] result = null;
		if (exception != null) {
			List<Integer> indexes = new ArrayList<Integer>();
			int[] count = exception.getUpdateCounts();
			if (count != null && count.length > 0) {
				for (int i = 0; i < count.length; ++i) {
					if (count[i] == Statement.EXECUTE_FAILED) {
						indexes.add(offset + i);
					}
				}
			}
			if (count == null || count.length < rows) {
				indexes.add(offset + (count != null ? count.length : 0));
			}
			result = new int[indexes.size()];
			for (int i = 0; i < indexes.size(); ++i) {
				result[i] = indexes.get(i);
			}
		}
		return result;
	}

	/**
	 * @param databaseProviderProperties database provider properties
	 */
	public void setDatabaseProviderProperties(Properties databaseProviderProperties) {
		// Null clears the current set in place; otherwise the caller's object itself is kept.
		if (databaseProviderProperties == null) {
			this.databaseProviderProperties.clear();
		} else {
			this.databaseProviderProperties = databaseProviderProperties;
		}
	}

	@Override
	public String convertWildCards(String pat) {
		int len = pat.length();
		StringBuilder p = new StringBuilder(len * 2);
		for (int i = 0; i < len; ++i) {
			char c = pat.charAt(i);
			// Quote and backslash fall through to default, so each is written after a backslash.
			// '*' becomes '%' and '?' becomes '_'. For example, "a*b?" becomes "A%B_" after
			// upper-casing, and pat must not be null.
			switch (c) {
			case '\'':
			case '\\':
				p.append('\\');
			default:
				p.append(c);
				break;
			case '*':
				p.append('%');
				break;
			case '?':
				p.append('_');
				break;
			}
		}
		return p.toString().toUpperCase();
	}

	@Override
	public String escapeString(String pat) {
		if (pat == null) {
			return "";
		}
		int len = pat.length();
		StringBuilder p = new StringBuilder(len * 2);
		for (int i = 0; i < len; ++i) {
			final char c = pat.charAt(i);
			// The quote case falls through, so each single quote is written twice: "O'Neil"
			// becomes "O''Neil".
			switch (c) {
			case '\'':
				p.append(c);
			default:
				p.append(c);
				break;
			}
		}
		return p.toString();
	}

	/**
	 * Null becomes the NULL keyword and dates use getStringFormat. Anything else becomes a quoted,
	 * escaped string.
	 */
	@Override
	public String databaseString(Object obj) {
		if (obj == null) {
			return "NULL";
		} else if (obj instanceof Date) {
			Date date = (Date) obj;
			return getStringFormat(date).format(date);
		} else {
			return '\'' + escapeString(obj.toString()) + '\'';
		}
	}

	protected FastDateFormat getStringFormat(Date date) {
		// Doubled quotes in a FastDateFormat pattern write a literal quote, so the output is
		// already a quoted literal. java.sql.Date gives 8 digits, Time 6 digits, and any other
		// Date 14 digits, without milliseconds.
		String format = "''yyyyMMddHHmmss''";
		if (date instanceof java.sql.Date) {
			format = "''yyyyMMdd''";
		} else if (date instanceof Time) {
			format = "''HHmmss''";
		}

		return FastDateFormat.getInstance(format);
	}

	@Override
	public String getLobSelectStmt(String fieldName) {
		return fieldName;
	}

	@Override
	public AutoCommitCallback createUpgradeCallback(List<String> commands) {
		// The list constructor turns on per-statement error catching.
		return new AutoCommitCallback(commands);
	}

	@Override
	public void checkDatabaseVersion(Connection connection, DatabaseMetaData metaData) throws SQLException {
		// empty implementation, derived classes may override
	}
	@Override
	public void postInit(Connection connection) throws SQLException {
		// empty implementation, derived classes may override
	}
	@Override
	public void postUpgrade(Connection connection) throws SQLException {
		// empty implementation, derived classes may override
	}

	@Override
	public void checkSQLException(Connection connection, SQLException ex) throws SQLException {
		// By default every SQL error is passed on unchanged.
		throw ex;
	}

	@Override
	public boolean isSupportsDisableConstraints() {
		return false;
	}

	@Override
	public void enableConstraints(Connection connection, boolean enabled) throws SQLException {
		// Matches isSupportsDisableConstraints returning false; subclasses that support it must
		// override both.
		throw new SQLException("Disabling constraints is not supported");
	}

	@Override
	public boolean isProcessListCommandAvailable() {
		return false;
	}

	@Override
	public String getFullTextFilter(String column, String filter) {
		// Each whitespace character becomes '%', then pairs of '%' are joined. For example, "foo
		// bar" gives "UPPER(col) LIKE '%FOO%BAR%'".
		return ("UPPER(" + column + ") LIKE '%" + escapeString(filter).toUpperCase().replaceAll("[\\s]", "%") + "%'").replaceAll("%%", "%");
	}

	/**
	 * Uses the default zone's offset at this instant, so daylight saving counts. For example,
	 * -19800000 ms gives "-05:30": 5 whole hours, then 330 minutes mod 60 = 30.
	 */
	public static String getTimeZoneOffset() {
		int offsetMillis = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		String offsetFormat = (offsetMillis < 0) ? "-%02d:%02d" : "+%02d:%02d";

		offsetMillis = Math.abs(offsetMillis);

		return String.format(offsetFormat, offsetMillis / (1000 * 60 * 60), offsetMillis / (1000 * 60) % 60);
	}

	/**
	 * Collects the error code of each required object whose probe SQL returns no row. With
	 * onlyCritical, non-critical ones are skipped. A probe that fails also counts as missing.
	 */
	public List<String> checkMissingAdditionalDatabaseComponents(boolean onlyCritical) {
		List<String> errorCodes = new ArrayList<String>();
		List<AdditionalDatabaseRequirement> components = getProviderAdditionalComponents();
		if (components != null) {
			for (AdditionalDatabaseRequirement component : components) {
				if (onlyCritical && !component.isCritical()) {
					continue;
				}
				boolean exist = existsObject(component.getSql());
				if (!exist) {
					errorCodes.add(component.getErrorCode());
				}
			}
		}
		return errorCodes;
	}
	
	/**
	 * OVERRIDE it to add provider specific requirements to check
	 * 
	 */
	protected List<AdditionalDatabaseRequirement> getProviderAdditionalComponents() {
		return Collections.emptyList();
	}

	/**
	 * Opens a JdbcTemplate on the factory's data source for each probe. The result is true only if
	 * the query returns at least one row. Any error is logged and gives false, and closing the
	 * statement also closes its result set.
	 */
	private boolean existsObject(final String sql) {
		return new JdbcTemplate(dataSourceFactory.getDataSource()).execute(new ConnectionCallback<Boolean>() {
			@Override
			public Boolean doInConnection(Connection connection) throws SQLException, DataAccessException {
				Statement stmt = null;

				try {
					stmt = connection.createStatement();
					ResultSet res = stmt.executeQuery(sql);

					return res.next();
				} catch (Exception e) {
					logger.error("Error occured while find statement information!", e);
				} finally {
					if (stmt != null) {
						try {
							stmt.close();
						} catch (SQLException e) {
						}
					}
				}

				return Boolean.FALSE;
			}
		});
	}

	public String createConnectionProperties(DatabaseConfig databaseConfig) {

		Properties connectionProperties = new Properties();
		// Copies the configured properties, so the loop cannot change the config object.
		connectionProperties.putAll(databaseConfig.getConnectionProperties());
	    if (connectionProperties != null && connectionProperties.size() > 0) {
	    	StringBuilder logBuilder = new StringBuilder();
	        StringBuilder buf = new StringBuilder(80 * connectionProperties.size());
	        
	        // Builds "name=value;" pairs in Properties enumeration order and skips blank values. A
	        // property named password, in any case, stays in the result but is left out of the
	        // log. An empty set gives null.
	        for (Enumeration<?> e = connectionProperties.propertyNames(); e.hasMoreElements();) {
	          String name = (String) e.nextElement();
	          String value = connectionProperties.getProperty(name);
	          if(StringUtils.isNotBlank(value)){
	        	  buf.append(name).append("=").append(value).append(";");
	        	  if(!"password".equalsIgnoreCase(name)){
	        		  logBuilder.append(name).append("=").append(value).append(";");
	        	  }
	          }
	        }
	        logger.info("Connection properties: " + logBuilder.toString());
	        return buf.toString();
	    }
		return null;
	}

}
