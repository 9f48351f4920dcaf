package com.oblavel.codebeamer.persistence.rdbms.derby;

import com.oblavel.codebeamer.persistence.rdbms.AbstractDatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.UnsupportedRdbmsFeatureException;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

/**
 * RDBMS specific configuration overrides.
 */
public class DerbyDatabaseProvider extends AbstractDatabaseProvider {

	private static final Logger logger = Logger.getLogger(DerbyDatabaseProvider.class);

	/**
	 * Default network server port handed to the base constructor; the launched command line reads
	 * its port from serverInfo.
	 */
	protected static final int DEFAULT_DERBY_PORT = 57001;

	/**
	 * Extra command line parameters for the database server
	 */
	private static final String PROP_JVMARGS = "jvmArgs";
	private static final String PROP_JAVA_EXE = "javaExe";
	private static final String PROP_LIB_DIR = "libDir";
	private static final String PROP_HOSTNAME = "hostname";

	@Override
	public String getName() {
		return "derby";
	}

	@Override
	public String getValidationQuery() {
		return "values(1)";
	}

	@Override
	public String getQueryLimitString(final int pageNumber, final int pageSize) throws UnsupportedRdbmsFeatureException {
		throw new UnsupportedRdbmsFeatureException("Paging is unsupported in Derby");
	}

	@Override
	public String getQueryLimitStringFromIndex(final int fromIndex, final int pageSize) throws UnsupportedRdbmsFeatureException {
		throw new UnsupportedRdbmsFeatureException("Paging is unsupported in Derby");
	}

	@Override
	public boolean isLocalFileDumpSupported() {
		return false;
	}

	@Override
	protected File getStartupDirectory() {
		return new File(CBPaths.getInstance().getRepositoryDir(), "derby/data");
	}

	@Override
	public void startServer() throws IOException {
		// An embedded URL such as "jdbc:derby:memory:x" runs the database inside this JVM, so no
		// external server process is started.
		if (!isEmbeddedUrl()) {
			super.startServer();
		}
	}

	@Override
	protected List<String> buildStartupCommands() {
		return buildDerbyCommandLine("start");
	}

	@Override
	public void stopServer(boolean waitForClients) throws IOException {

		// Only a server this provider started is shut down; the shutdown is a second
		// NetworkServerControl process run from the same data directory as the start.
		if (isDatabaseServerStartedByMe()) {
			if (!isEmbeddedUrl()) {
				logger.info("Shutting down database running locally " + clientInfo.getConnectionUrl());

				List cmd = buildDerbyCommandLine("shutdown");

				File dataDir = getStartupDirectory();

				try {
					final Process process = execProcess(cmd, dataDir);
					// Blocks until the shutdown command exits; any failure is only logged, so the
					// base stopServer below still runs.
					int exitValue = process.waitFor();
					logger.info("Process exit value: " + exitValue);
				} catch (Throwable ex) {
					logger.error(ex.getMessage(), ex);
				}
			} else {
				logger.debug("The embedded server does not require explicit stopping");
			}
		}

		// Runs in every case, embedded or not, after any Derby-specific shutdown.
		super.stopServer(waitForClients);
	}

	private boolean isEmbeddedUrl() {
		return isEmbeddedUrl(clientInfo.getConnectionUrl());
	}

	private static boolean isEmbeddedUrl(String pConnectionUrl) {
		return !pConnectionUrl.startsWith("jdbc:derby://");
	}

	private List<String> buildDerbyCommandLine(String lifecycleCommand) {
		String javaHome = System.getProperty("java.home");

		// On Windows javaw is used so no console window appears, unless debug logging is enabled,
		// in which case java keeps the console.
		String javaProcessName = (!getLogger().isDebugEnabled() && Common.isWinPlatform()) ? "javaw" : "java"; // hide console
		String javaExe = javaHome + "/bin/" + javaProcessName;

		// The lib directory is concatenated directly with jar names below, so a configured value
		// needs a trailing separator like the "../lib/" default.
		String derbyLib = databaseProviderProperties.getProperty(PROP_LIB_DIR, "../lib/");

		javaExe = databaseProviderProperties.getProperty(PROP_JAVA_EXE, javaExe);
		String jvmargs = databaseProviderProperties.getProperty(PROP_JVMARGS);
		String hostname = databaseProviderProperties.getProperty(PROP_HOSTNAME, "localhost");

		// Forward slashes in configured or default paths become the platform separator, e.g.
		// "../lib/" turns into "..\lib\" on Windows.
		javaExe = javaExe.replace('/', File.separatorChar);
		derbyLib = derbyLib.replace('/', File.separatorChar);

		final List<String> exec = new ArrayList<String>();
		exec.add(javaExe);
		if (jvmargs != null) {
			// Configured jvmArgs are split on whitespace and added as separate arguments;
			// without it the defaults of a 2M stack and 256M heap apply.
			for (String jvmarg : StringUtils.split(jvmargs)) {
				exec.add(jvmarg);
			}
		} else {
			exec.add("-Xss2M");
			exec.add("-Xmx256M");
		}

		exec.add("-Duser.language=en -Dderby.drda.debug=true");
		exec.add("-cp");
		// Classpath of four jars from the lib directory, joined with the platform path separator
		// (";" on Windows, ":" elsewhere).
		exec.add(derbyLib + "derby.jar" + File.pathSeparator + derbyLib + "derbytools.jar"
				+ File.pathSeparator + derbyLib + "derbynet.jar" + File.pathSeparator + derbyLib + "cb-functions.jar");
		exec.add("org.apache.derby.drda.NetworkServerControl");
		// The lifecycle word ("start" or "shutdown") is followed by the port and host options, so
		// both commands address the same server.
		exec.add(lifecycleCommand);
		exec.add("-p");
		exec.add(Integer.toString(serverInfo.getPort()));
		exec.add("-h");
		exec.add(hostname);
		return exec;
	}

	@Override
	protected FastDateFormat getStringFormat(Date date) {
		// Quoted pattern text stays literal, so a timestamp renders as TIMESTAMP('yyyy-MM-dd
		// HH:mm:ss') with the values filled in; java.sql.Date and Time subclasses pick the DATE or
		// TIME form instead.
		String format = "'TIMESTAMP'(''yyyy-MM-dd HH:mm:ss'')";

		if (date instanceof java.sql.Date) {
			format = "'DATE'(''yyyy-MM-dd'')";
		} else if (date instanceof Time) {
			format = "'TIME'(''HH:mm:ss'')";
		}

		return FastDateFormat.getInstance(format);
	}

	@Override
	public String getIntegerCastClause(final String propertyName) {
		return "CAST(" + propertyName + " AS INTEGER)";
	}

	@Override
	public String getDecimalCastClause(final String propertyName) {
		return "CAST(" + propertyName + " AS DECIMAL(10,2))";
	}

	@Override 
	public String getVarcharCastClaus(String expression) {
		// Casting to fixed-width CHAR(32) pads with blanks, which RTRIM then strips.
		return "RTRIM(CAST(" + expression + " AS CHAR(32)))";
	}

	@Override
	public String getDateToISOStringClause(final String expression) {
		return "DATETIME_FORMAT(" + expression + ",'%Y-%m-%d %H:%i:%s UTC')";
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public void checkDatabaseVersion(Connection connection, DatabaseMetaData metaData) throws SQLException {
		super.checkDatabaseVersion(connection, metaData);

		String ver = metaData.getDriverVersion();
		
		logger.info("Using Derby client driver version:" + ver);
	}

	@Override
	public boolean isConstraintViolation(Throwable ex) {
		// Unique or primary key violations are recognised only by this message text inside an
		// SQLException.
		return (ex instanceof SQLException) && StringUtils.contains(ex.getMessage(), "duplicate key value in a unique or primary key constraint or unique index");
	}

	@Override
	public String truncateDate(final String expression, final int calendarField) {
		// The Calendar constant goes into the SQL as its number, e.g. Calendar.MONTH yields "
		// TRUNCATE_DATE(expr, 2) ".
		return " TRUNCATE_DATE(" + expression + ", " + calendarField + ") ";
	}

	@Override
	public String stringConcat(final String... strings) {
		// For example ("a", "b", "c") gives "a || b || c".
		return StringUtils.join(strings, " || ");
	}

	@Override
	public String getDatePart(String expression, int calendarField) {
		String sqlFunc;
		// DAY_OF_MONTH and DAY_OF_YEAR both map to DAY, HOUR and HOUR_OF_DAY both to HOUR; fields
		// such as SECOND throw.
		switch (calendarField) {
		case Calendar.YEAR:
			sqlFunc = "YEAR";
			break;
		case Calendar.MONTH:
			sqlFunc = "MONTH";
			break;
		case Calendar.DAY_OF_MONTH:
		case Calendar.DAY_OF_YEAR:
			sqlFunc = "DAY";
			break;
		case Calendar.HOUR:
		case Calendar.HOUR_OF_DAY:
			sqlFunc = "HOUR";
			break;
		case Calendar.MINUTE:
			sqlFunc = "MINUTE";
			break;
		default:
			throw new IllegalArgumentException("Unsupported calendar field:" + calendarField);
		}
		return sqlFunc + "(" + expression + ")";
	}

	@Override
	public String getDateCastClause(final String propertyName) {
		return " TIMESTAMP ( " + propertyName + " )";
	}

	public DerbyDatabaseProvider(String pConnectionUrl, String pUsername, String pPassword)  {
		// Passes the display name "Derby" and the default network port 57001.
		super(pConnectionUrl, pUsername, pPassword, "Derby", DEFAULT_DERBY_PORT);
	}
}
