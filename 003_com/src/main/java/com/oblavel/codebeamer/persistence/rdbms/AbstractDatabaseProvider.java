package com.oblavel.codebeamer.persistence.rdbms;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.controller.admin.ErrorHandlerFilter;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.LoggingOutputStream;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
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

	//wait 1 sec between the checks whether the database server is up
	protected static final int DELAY_BEFORE_RESTART = 1000;

	//try more times during startup to wait for the database server
	protected static final int PROCESS_START_MAX_RETRIES = 10;

	/** dbProcess keeps track of the process created by this class. */
	protected Process dbProcess = null;

	/** Database server characteristics */
	protected DbServerInfo serverInfo;

	/**
	 * Database client connection info
	 */
	protected DbClientInfo clientInfo = new DbClientInfo();

	/**
	 * The name of the database used by this database provider
	 */
	private String databaseName;

	/**
	 * The default server port this database provider
	 */
	private int defaultPort;
	
	/**
	 * Database Provider can be configured
	 */
	protected Properties databaseProviderProperties = new Properties();

	/**
	 * Database Provider startup args property name
	 */
	public static final String PROP_STARTUP_ARGS = "startupArgs";

	/**
	 * The internal pump handler for the directly started database provider process
	 */
	private PumpStreamHandler streamHandler;	
	
	/**
	 * @param pConnectionUrl
	 * @param pUsername
	 * @param pPassword
	 * @param databaseName
	 * @param defaultPort
	 */
	public AbstractDatabaseProvider(final String pConnectionUrl, final String pUsername, final String pPassword, final String databaseName, final int defaultPort) {
		clientInfo.setConnectionUrl(pConnectionUrl);
		clientInfo.setConnectionUserName(pUsername);
		clientInfo.setConnectionPassword(pPassword);

		this.databaseName = databaseName;
		this.defaultPort = defaultPort;
	}

	/**
	 * Returns the working/startup directory of the DB process
	 * @return
	 */
	protected File getStartupDirectory() {
		return null;
	}

	/**
	 * Derived classes need to implement this method to construct the command line list
	 * that is passed to {@link Runtime#exec(String[], String[], File)}.
	 *
	 * @return the command that will start up the database server
	 */
	protected abstract List<String> buildStartupCommands();

	/**
	 * Runs the command under the startupDir directory
	 * @param cmd the command array to run
	 * @param startupDir optional working/startup directory
	 * @return
	 */
	public Process execProcess(List<String> cmd, File startupDir) throws IOException {
		final String[] acmd = cmd.toArray(new String[] {});

		getLogger().info("Exec: \"" + StringUtils.join(acmd, "\" \"") + "\"");

		if (startupDir != null) {
			getLogger().info("Working directory <" + startupDir.getAbsolutePath() + ">");
			if(!startupDir.exists()) {
				getLogger().warn("Creating working directory <" + startupDir.getAbsolutePath() + ">");
				// mkdir creates only the last level; a missing parent directory makes this fail.
				if (!startupDir.mkdir()) {
				  throw new IOException("Couldn't create working directory <" + startupDir.getAbsolutePath() + ">");
				}
			}
		}

		final Process process = Runtime.getRuntime().exec(acmd, null, startupDir);
		// The process output is pumped to the log; stopServer stops this handler.
		streamHandler = LoggingOutputStream.logProcess(process, getLogger());
		if ( Common.isWinPlatform() ) {
			try {
				// on Windows give the database process some time to start up
				Thread.sleep(1000);
			} catch ( Throwable ex ) {
				getLogger().debug("Exception during waiting", ex);
			}
		}
		return process;
	}

	/**
	 * Returns whether the database process was started by this instance
	 */
	public boolean isDatabaseSererStartedByMe() {
		// Only true when this instance launched the process via startDbProcess.
		return getDbProcess() != null;
	}

	/**
	 * Attempts to connect to the given host and port. If it succeeds then a server is already running.
	 * A bit of TCP/IP-centric, will not work for database providers running on the standard input.
	 *
	 * @return true if there is nothing running on the given port
	 */
	public boolean isServerPortAvailable(String host, int port) {
		// Any connect failure, not only a refused connection, counts as the port being free.
		try {
			// try to connect
			Socket sck = new Socket(host, port);
			// this wouldn't be reached without an exception
			sck.close();
		} catch (Exception e) {
			// some exception happened - probably port empty
			getLogger().info( "Couldn't connect to host: <" + host + "> port: " + port );
			return true;
		}
		return false;
	}

	/**
	 * Information about this DB server
	 */
	public DbServerInfo getDbServerInfo() {
		// Built lazily once, then reused until startServer replaces it.
		if (serverInfo==null) {
			serverInfo = getDbServerInfo(clientInfo.getConnectionUrl(), defaultPort);
		}
		return serverInfo;
	}

	protected DbServerInfo getDbServerInfo(String connectionURL, int _defaultPort) {
		DbServerInfo srvInfo = new DbServerInfo(connectionURL, _defaultPort);
		return srvInfo;
	}

	/**
	 * Runs the command(s) to launch the database server.
	 *
	 * Avoids starting a 2nd DBServer if there is a server already running on the
	 * same port that we are intending to start a server on.
	 *
	 * @throws IOException
	 */
	public void startServer() throws IOException {
		// Always rebuilt here, so the cached value from getDbServerInfo() is replaced by a fresh
		// one.
		serverInfo = getDbServerInfo(clientInfo.getConnectionUrl(), defaultPort);
		if (serverInfo == null) {
			//this provider does not support a serverInfo
			return;
		}
		
		// we don't want to start the DB server if there is already an instance running
		if (!isServerPortAvailable(serverInfo.getHost(), serverInfo.getPort())) {
			getLogger().info( databaseName + " server is already running on " + serverInfo.getPort() );
			return;
		}

		final List<String> cmd = buildStartupCommands();
		// add might added extra arguments from properties
		final String startupArgs = StringUtils.trimToNull( databaseProviderProperties.getProperty( PROP_STARTUP_ARGS ) );
		if ( startupArgs != null ) {
			// The whole property value is appended as one argument, so it is not split on spaces.
			cmd.add( startupArgs );
		}

		try {
			startDbProcess( cmd, getStartupDirectory() );
		} catch (final IOException ex) {
			getLogger().error("IOException", ex);
			throw ex;
		}
	}
	
	/**
	 * Stops the output pumping of the started database process
	 * @param waitForClients whether to wait for the connected database clients
	 * @throws IOException 
	 */
	public void stopServer(boolean waitForClients) throws IOException {
		if ( streamHandler != null) {
			streamHandler.stop();
		}
	}

	/**
	 * This method can be overridden by any sub-class that needs to perform some query-setup
	 * stuff after the db-migration has been done.
	 */
	public void postInit(SqlMapClient smc) throws SQLException {
		//sublcasses should override this method
	}

	/**
	 * Starts the process to launch the DBServer, without a working directory
	 *
	 * @param cmd
	 */
	public void startDbProcess(final List cmd) throws IOException {
		startDbProcess( cmd, null );
	}

	public void startDbProcess(final List<String> cmd, File startupDir) throws IOException {
		if ( cmd == null || cmd.isEmpty() ) {
			ErrorHandlerFilter.fatalError( getLogger(), "No command was provided to start database process", null );
		}
		dbProcess = execProcess(cmd, startupDir);

		boolean started = false;
		// wait for up to (PROCESS_START_MAX_RETRIES * DELAY_BEFORE_RESTART) ms for the db server to launch
		try {
			// Polls at most PROCESS_START_MAX_RETRIES times, one DELAY_BEFORE_RESTART apart: about
			// 10 x 1000 ms = 10 s before giving up.
			for (int i = 0; !started && i < PROCESS_START_MAX_RETRIES; i++) {
				Thread.sleep(DELAY_BEFORE_RESTART);
				// A busy port means the server now answers; serverInfo must already be set, as
				// startServer does before calling here.
				started = !isServerPortAvailable( serverInfo.getHost(), serverInfo.getPort() );
			}
		} catch (InterruptedException e) {
			// do not care
		}

		// A server that never came up is only logged; the process stays in dbProcess and no
		// exception is thrown.
		if(!started) {
			getLogger().fatal("Could not start the database process!");
		} else {
			getLogger().info("Database is running");
		}
	}

	/**
	 * Returns the db process created by this instance of {@link DatabaseProvider}
	 */
	protected Process getDbProcess() {
		return dbProcess;
	}

	/**
	 * Returns extra filter, which is generated from the given ids, for example (classId IN(101, 103, 104))
	 *
	 * @param ids the main object ids
	 */
	public String getInClause(String propertyName, Collection ids) {
		return getInClause(propertyName, ids, false);
	}

	/**
	 * Returns extra filter, which is generated from the given ids, for example (classId IN(101, 103, 104))
	 *
	 * @param ids the main object ids
	 */
	public String getInClause(String propertyName, Collection ids, boolean stringItems) {
		// Initial capacity guesses about 7 chars per id.
		StringBuilder buf = new StringBuilder(ids==null ? 100: ids.size()*7);

		if (ids!=null) {
			for (Iterator it = ids.iterator();it.hasNext();) {
				try {
					// Each item is parsed as an Integer after trimming; anything that fails (null,
					// non-numeric, overflow) is silently skipped, so only integers reach the SQL
					// text.
					Integer id = Integer.valueOf(it.next().toString().trim());
					if (buf.length() != 0) {
						buf.append(',');
					}
					// With stringItems each id is quoted, e.g. [1, " 2"] gives "p IN('1','2')".
					if (stringItems) {
						buf.append('\'');
						buf.append(id);
						buf.append('\'');
					} else {
						buf.append(id);
					}
				} catch (Throwable ex) {
				}
			}
		}

		// An empty or all-invalid collection yields "" rather than "x IN()", so callers must
		// handle an empty filter.
		if (buf.length() == 0) {
			return "";
		} else {
			return propertyName+" IN("+buf.toString()+")";
		}
	}

	/**
	 * Returns a cast string if it's needed.
	 *
	 * @param propertyName
	 * @return
	 */
	public String getIntegerCastClause(String propertyName) {
		return propertyName;
	}

	/**
	 * Returns a cast string if it's needed.
	 *
	 * @param propertyName
	 * @return
	 */
	public String getDecimalCastClause(String propertyName) {
		return propertyName;
	}

	/**
	 * Returns a cast string if it's needed.
	 *
	 * @param propertyName
	 * @return
	 */
	public String getDateCastClause(String propertyName) {
		return propertyName;
	}

	/**
	 * Default implementation for bulk insertion to run simple INSERT statements.
	 */
	public void performBulkInsert(SqlMapClient sqlMap, String sqlId, List items, int fieldCount) {
		try {
			getLogger().info(sqlId + " - items: " + items.size());
			// The whole list is handed to a single insert call; fieldCount is not used by this
			// default.
			sqlMap.insert(sqlId, items);
		} catch (SQLException ex) {
			getLogger().error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		}
	}

	public void setDatabaseProviderProperties( Properties databaseProviderProperties ) {
		// Null clears the current properties in place instead of storing null, so later
		// getProperty calls stay valid.
		if ( databaseProviderProperties == null ) {
			this.databaseProviderProperties.clear();
		} else {
			// The given object is kept by reference; later changes by the caller show up here.
			this.databaseProviderProperties = databaseProviderProperties;
		}
	}

	/**
	 * Convert wildcard to correct chars and then convert to upper case
	 *
	 * @param pat
	 * @return
	 */
	public String convertWildCards(String pat) {
		int len = pat.length();
		StringBuilder p = new StringBuilder(len * 2); // double the size of the original mask to be safe for any case
		for (int i = 0; i < len; i++) {
			char c = pat.charAt(i);

			switch (c) {
			// Backslash and single quote fall through to default, so each is emitted twice (prefix
			// backslash plus the char); "a'b" becomes "A\'B".
			case '\\':
			case '\'': // For '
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
		// Upper-casing runs after the wildcard mapping, so "ab*?" yields "AB%_".
		return p.toString().toUpperCase();
	}

	/**
	 * Escape string for SQL
	 */
	public String escapeString( String pat ) {
		if ( pat == null ) {
			return "";
		}

		int len = pat.length();
		StringBuilder p = new StringBuilder(len * 2);
		for ( int i = 0; i < len; i++ ) {
			char c = pat.charAt( i );
			// A single quote is appended here and again below, doubling it: "it's" becomes
			// "it''s"; every other char is copied once.
			switch ( c ) {
			case '\'':
				p.append( c );
				break;
			}
			p.append( c );
		}

		return p.toString();
	}

	/**
	 * Return the value in a database-friendly way
	 *
	 * @param obj
	 * @return
	 */
	public String databaseString(Object obj) {
		if (obj == null) {
			return "NULL";
		} else if (obj instanceof java.util.Date) {
			java.util.Date date = (java.util.Date) obj;
			return getStringFormat(date).format(date);
		} else {
			// Non-date values become quoted literals with inner single quotes doubled; null
			// becomes the bare NULL keyword.
			return '\'' + escapeString(obj.toString()) + '\'';
		}
	}

	/**
	 * Returns the date format of the given Date
	 *
	 * @param date the date to return the format
	 * @return the format of the given date
	 */
	protected FastDateFormat getStringFormat(Date date) {
		// Doubled quotes in the pattern are literal quotes, so the result is already a quoted SQL
		// literal, e.g. '20240101120000'.
		String format = "''yyyyMMddHHmmss''";

		// java.sql.Date and Time must be tested before the plain Date default since they are
		// subclasses of it.
		if (date instanceof java.sql.Date) {
			format ="''yyyyMMdd''";
		} else if (date instanceof Time) {
			format ="''HHmmss''";
		}

		return FastDateFormat.getInstance(format);
	}

	/**
	 * Returns the proper select statement for given fieldname
	 *
	 * @param fieldname the name of the field
	 * @return the SELECT statement for the given field
	 */
	public String getLobSelectStmt(String fieldname) {
		return fieldname;
	}
}
