package com.oblavel.codebeamer.persistence.rdbms;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.LoggingOutputStream;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;

public abstract class AbstractDatabaseProvider implements DatabaseProvider {
	public static final Integer FIELD_MIN_ID = 1000;
	protected static final int DELAY_BEFORE_RESTART = 1000;

	protected static final int PROCESS_START_MAX_RETRIES = 10;

	// Database server process which is started by the database provider, null if not started by the database provider
	protected Process dbProcess = null;

	protected DbServerInfo serverInfo;
	protected DbClientInfo clientInfo = new DbClientInfo();

	private String databaseName;
	private int defaultPort;

	protected Properties databaseProviderProperties = new Properties();

	//Properties for the RDBMS provider.
	public static final String PROP_STARTUP_ARGS = "startupArgs";

	private PumpStreamHandler streamHandler;

	public AbstractDatabaseProvider(String pConnectionUrl, String pUsername, String pPassword, String databaseName, int defaultPort) {
		this.clientInfo.setConnectionUrl(pConnectionUrl);
		this.clientInfo.setConnectionUserName(pUsername);
		this.clientInfo.setConnectionPassword(pPassword);

		this.databaseName = databaseName;
		this.defaultPort = defaultPort;
	}

	/**
	 * null by default.
	 */
	protected File getStartupDirectory() {
		return null;
	}

	/**
	 * Start the database server.
	 */
	public void startServer() throws IOException {
		// Resolves host and port from the connection URL on every start, falling back to
		// defaultPort; a null result means there is no server to start.
		serverInfo = getDbServerInfo( clientInfo.getConnectionUrl(), defaultPort );
		if( serverInfo==null )
			return;

		// A successful connect means something already listens on the port, so no second process
		// is launched and dbProcess stays null.
		if (!isServerPortAvailable( serverInfo.getHost(), serverInfo.getPort())) {
			getLogger().info( databaseName + " server is already running on " + serverInfo.getPort());
			// The database server is already started...
			return;
		}

		// Build the startup command
		List<String> cmd = buildStartupCommands( );

		// Add startupArgs
        String startupArgs = StringUtils.trimToNull(databaseProviderProperties.getProperty(PROP_STARTUP_ARGS));
		// Startup args are split on whitespace, so each option reaches the process as its own
		// argument.
		if (startupArgs!=null) {
			for (String arg : StringUtils.split(startupArgs)) {
				cmd.add(arg);
			}
		}

		try {
			// Start the DBMS server process
			startDbProcess( cmd, getStartupDirectory() );
		}
		catch (IOException ex) {
			getLogger().error( "IOException", ex );
			throw ex;
		}
	}

	/**
	 * Stop the running database server
	 */
	public void stopServer( boolean waitForClients ) throws IOException {
		// Only stops the output pumping; the database process itself is left running by this base
		// implementation.
		if( streamHandler!=null )
			streamHandler.stop();
	}
	
	public void postInit(SqlMapClient sqlMapClient) throws SQLException {
	}

	/**
	 * Creates the commands for starting the process
	 */
	protected abstract List<String> buildStartupCommands();

	public Process execProcess(List<String> cmd, File startupDir) throws IOException {
		String[] acmd = cmd.toArray( new String[0] );
		getLogger().info("Exec: \"" + StringUtils.join(acmd, "\" \"") + "\"");

		if (startupDir != null) {
			getLogger().info("Working directory <" + startupDir.getAbsolutePath() + ">");

			if (!startupDir.exists()) {
				getLogger().warn("Creating working directory <" + startupDir.getAbsolutePath() + ">");

				// mkdir creates only the last path element, so a missing parent directory also
				// ends in this IOException.
				if (!startupDir.mkdir()) {
					throw new IOException("Couldn't create working directory <" + startupDir.getAbsolutePath() + ">");
				}
			}
		}

		// A null environment makes the child inherit this JVM's environment; a null startupDir
		// uses the current working directory.
		Process process = Runtime.getRuntime().exec(acmd, null, startupDir);

		// The child's output is drained to the logger, so the process does not block on a full
		// output buffer.
		streamHandler = LoggingOutputStream.logProcess( process, getLogger() );

		// give the db a chance to start before leaving this method
		if( Common.isWinPlatform() ) {
			try {
				Thread.sleep( DELAY_BEFORE_RESTART );
			} catch (Throwable ex) {
				getLogger().debug("Exception during waiting", ex);
			}
		}

		return process;
	}

    public boolean isDatabaseServerStartedByMe() {
        return getDbProcess()!=null;
    }

	/**
	 * Returns true when no connection could be made; any exception, including an unknown host,
	 * counts as available. A blank host becomes null, which Socket treats as the loopback address.
	 */
	public boolean isServerPortAvailable( String host, int port) {
		try {
			host = StringUtils.trimToNull( host );
			Socket sck = new Socket( host, port);
			sck.close();
			return false;
		} catch (Exception e) {
			getLogger().info("Couldn't connect to host: <" + host + "> port: " + port);
			return true;
		}
	}

	public DbServerInfo getDbServerInfo() {
		if( serverInfo==null )
			serverInfo = getDbServerInfo( clientInfo.getConnectionUrl(), defaultPort );
		return serverInfo;
	}

	protected DbServerInfo getDbServerInfo( String connectionURL, int _defaultPort )
	{
		DbServerInfo srvInfo = new DbServerInfo( connectionURL, _defaultPort );
		return srvInfo;
	}

	public void startDbProcess(List cmd ) throws IOException {
		startDbProcess( cmd, null );
	}

    public void startDbProcess(List<String> cmd, File startupDir ) throws IOException {
		dbProcess = execProcess(cmd, startupDir);

		// waiting for the process to start
		boolean started = false;
		try {
			// Polls once a second for up to PROCESS_START_MAX_RETRIES seconds, e.g. 10 polls,
			// about 10 s, until the port accepts connections.
			for(int i=0; !started && i < PROCESS_START_MAX_RETRIES; i++){
				Thread.sleep(1000 );
				started = ! isServerPortAvailable( serverInfo.getHost(), serverInfo.getPort() );
			}
		} catch (InterruptedException e) {
		}

		// A timeout only logs; it throws nothing, and the process is kept in dbProcess.
		if(!started)
			getLogger().fatal( "Could not start the database process!" );
		else
			getLogger().info( "Database is running" );
	}

	protected Process getDbProcess() {
		return dbProcess;
	}

	public String getInClause(String propertyName, Collection ids) {
		return getInClause(propertyName, ids, false);
	}

	public String getInClause(String propertyName, Collection ids, boolean stringItems) {
		// Capacity guesses about 7 chars per id, e.g. 3 ids give 21.
		StringBuilder buf = new StringBuilder(ids == null ? 100 : ids.size() * 7);

		if (ids != null) {
			for (Iterator it = ids.iterator(); it.hasNext();) {
				try {
					// Each item must parse as an Integer after trimming; nulls and non-numeric
					// items are skipped without notice. For example ["5"," 7","x"] gives
					// "propertyName IN(5,7)".
					Integer id = Integer.valueOf(it.next().toString().trim());

					if (buf.length() != 0) {
						buf.append(',');
					}

					if (stringItems) {
						buf.append('\'');
						buf.append(id);
						buf.append('\'');
					}
					else {
						buf.append(id);
					}
				} catch (Throwable ex) {
					// Ignore
				}
			}
		}

		// An empty or null collection, or one with no valid ids, yields "" and not "IN()".
		if (buf.length() == 0) {
			return "";
		}

		return propertyName + " IN(" + buf.toString() + ")";
	}

	public String getIntegerCastClause(String propertyName) {
		return propertyName;
	}

	public String getDecimalCastClause(String propertyName) {
		return propertyName;
	}

	public String getDateCastClause(String propertyName) {
		return propertyName;
	}

	public int executeBatch( SqlMapClient sqlMap, int rows ) throws SQLException {
		return sqlMap.executeBatch();
	}

	public void performBulkInsert(SqlMapClient sqlMap, String sqlId, List items, int fieldCount) {
		try {
			getLogger().info(sqlId + " - items: " + items.size());
			sqlMap.insert( sqlId, items );
		} catch (SQLException ex) {
			getLogger().error( "iBATIS exception", ex);
			throw new PersistenceException( ex );
		}
	}

	/**
	 * A null argument clears the current properties in place; otherwise the given object is kept
	 * by reference, not copied.
	 */
	public void setDatabaseProviderProperties(Properties databaseProviderProperties) {
		if(databaseProviderProperties == null) {
			this.databaseProviderProperties.clear();
		}
		else {
			this.databaseProviderProperties = databaseProviderProperties;
		}
	}

	/**
	 * Maps '*' to '%' and '?' to '_', prefixes backslash and quote with a backslash, then
	 * uppercases the result, e.g. "a?b*" becomes "A_B%". A null pattern throws.
	 */
	public String convertWildCards(String pat) {
		int len = pat.length();
		StringBuilder p = new StringBuilder(len * 2);

		for (int i = 0; i < len; i++) {
			char c = pat.charAt(i);

			switch (c) {
				case '*':
					p.append('%');
					break;

				case '?':
					p.append('_');
					break;

				// Fall through: the escape is appended here and the character itself in default.
				case '\\':
				case '\'':
					p.append('\\');
					// no break

				default:
					p.append(c);
					break;
			}
		}

		return p.toString().toUpperCase();
	}

	public String escapeString(String pat) {
		if (pat == null) {
			return "";
		}

		int len = pat.length();
		StringBuilder p = new StringBuilder(len * 2);

		for (int i = 0; i < len; i++) {
			char c = pat.charAt(i);

			// A quote is written once here and once more below, so "O'Neil" becomes "O''Neil".
			switch (c) {
				case '\'': {
					p.append(c);
				}
			}

			p.append(c);
		}

		return p.toString();
	}

	/**
     * Converts a database String. This standard implementation returns the original text input enclosed in ''.
     * This method should be overridden in any subclass to handle other storage encodings of strings in the
     * database.
     */
    public String databaseString(Object obj) {
		if(obj == null) {
			return "NULL";
		}
		else if(obj instanceof Date) {
			Date date = (Date)obj;
			return getStringFormat(date).format(date);
		}

		return '\'' + escapeString(obj.toString()) + '\'';
    }

	protected FastDateFormat getStringFormat(Date date) {
		// The doubled quotes put literal quotes around the output, e.g. "'20240101120000'";
		// java.sql.Date and Time must be checked before the general Date default.
		String format = "''yyyyMMddHHmmss''";

		if(date instanceof java.sql.Date) {
			format = "''yyyyMMdd''";
		}
		else if(date instanceof Time) {
			format = "''HHmmss''";
		}

		return FastDateFormat.getInstance(format);
	}

	public String getLobSelectStmt (String fieldName) {
		return fieldName;
	}

    public AutoCommitCallback createUpgradeCallback(List<String> commands) {
		// SQLExceptions of the single commands are logged and the remaining commands are still executed
		return new AutoCommitCallback(commands);
    }

	/**
	 * This method is called before a transaction is started.
	 * Transaction isolation level is supported to be able to assign database specific transaction isolation levels.
	 * Normally this method should be implemented as a no-op. Some database vendors might need to handle things like that too in a custom way.
	 */
	public void beforeTransactionStart( Connection connection, int transactionIsolation ) throws SQLException {
		// Pay attention to not muck with the connection settings as its state cannot be changed!
	}

	/**
	 * This method is called after a transaction is ended.
	 * It might be useful to set back connection state to the state basically contained by the connection.
	 */
	public void afterTransactionEnd(Connection connection) throws SQLException {
	}

	/**
	 * An implementing class could decide to accept the exception (returning without exceptions) or to take any compensation actions
	 * (e.g. to switch back some features and throwing the exception then later).
	 * By default results in re-throwing the exception.
	 */
	public void checkSQLException( Connection connection, SQLException ex ) throws SQLException {
		// Rethrows so callers see the failure unless a subclass overrides this.
		throw ex;
	}

	/**
	 * True if the database provider can support disabling and enabling constraints in a transaction conform manner.
	 **/
	public boolean isSupportsDisableConstraints() {
		//By default we cannot disable constraints
		return false;
	}

	/**
	 * Disabling / enabling constraints in a transaction conform manner.
	 **/
	public void enableConstraints(Connection connection, boolean enabled) throws SQLException {
		// Callers should check isSupportsDisableConstraints before calling this.
		throw new SQLException("Disabling constraints is not supported");
	}
}
