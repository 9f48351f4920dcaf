/*
 * Adapts the common database provider to Apache Derby. It can launch and stop a Derby network
 * server as a separate Java process. It also supplies Derby SQL fragments for casts and date
 * literals, and rejects a client driver of the wrong version after initialisation. Server start
 * and stop are skipped when the connection URL is embedded, meaning it does not begin with the
 * network client prefix. Both lifecycle commands come from one builder that reads the same
 * provider properties. Paging is not offered, and callers asking for a limit clause get an
 * exception.
 */
package com.oblavel.codebeamer.persistence.rdbms.derby;

import com.ibatis.sqlmap.client.SqlMapClient;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

public class DerbyDatabaseProvider extends AbstractDatabaseProvider {

	/**
	 * Injected by Spring and used only to look up the localized text for the driver-version
	 * failure.
	 */
	@Autowired
	private MessageSource messageSource;

	private static final Logger logger = Logger.getLogger(DerbyDatabaseProvider.class);
	
	/**
	 * Handed to the superclass constructor as this provider's default port.
	 */
	protected static final int DEFAULT_DERBY_PORT = 12750;
	
	/**
	 * Keys read from databaseProviderProperties when building the server command line; every one
	 * except jvmArgs has a default there.
	 */
	private static final String PROP_JVMARGS = "jvmArgs";
	
	private static final String PROP_JAVA_EXE = "javaExe";
	
	private static final String PROP_LIB_DIR = "libDir";

	private static final String PROP_HOSTNAME = "hostname";

	public String getName() {
		return "derby";
	}
	
	public DerbyDatabaseProvider(String pConnectionUrl, String pUsername, String pPassword) {
		super(pConnectionUrl, pUsername, pPassword, "Derby", DEFAULT_DERBY_PORT);
	}

	/**
	 * Always throws, whatever the arguments, so Derby queries cannot be paged through this
	 * provider.
	 */
	public String getQueryLimitString(int pageNumber, int pageSize) throws UnsupportedRdbmsFeatureException {
		throw new UnsupportedRdbmsFeatureException("Paging is unsupported in Derby");
	}

	public boolean isLocalFileDumpSupported() {
		return false;
	}

	@Override
	protected File getStartupDirectory() {
		// Derby is started in repository/derby/data, which is also the working directory of the
		// shutdown process.
		File dataDir = new File(CBPaths.getInstance().getRepositoryDir(), "derby/data");
		return dataDir;
	}

	@Override
	public void startServer() throws IOException {
		if (!isEmbeddedUrl()) {  // only start the service if we are not already running embedded
			super.startServer();
		}
	}
	
	@Override
	protected List<String> buildStartupCommands() {
		List<String> cmd = buildDerbyCommandLine("start");
		
		return cmd;
	}	

	@Override
	public void stopServer(boolean waitForClients) throws IOException {
		if (isDatabaseServerStartedByMe()) {	// If we are running in 'embedded mode' do not stop the service
			if (!isEmbeddedUrl()) {
				logger.info("Shutting down database running locally " + clientInfo.getConnectionUrl());
				// Runs NetworkServerControl shutdown against the host and port built the same way
				// as at startup, then waits for it to exit. Any failure is only logged, so the
				// superclass stop below still runs.
				List cmd = buildDerbyCommandLine("shutdown");
				File dataDir = getStartupDirectory();
				try {
					Process process = execProcess(cmd, dataDir);
					final int exitValue = process.waitFor();
					logger.info("Process exit value: " + exitValue);
				} catch (Throwable ex) {
					logger.error(ex.getMessage(), ex);
				}
			} else {
				logger.debug("The embedded server does not require explicit stopping");
			}
		}
		// Reached in every case, including when this instance did not start the server.
		super.stopServer(waitForClients);
	}
		
	private boolean isEmbeddedUrl() {
		return isEmbeddedUrl(clientInfo.getConnectionUrl());
	}
	
	private static boolean isEmbeddedUrl(String pConnectionUrl) {
		return (!pConnectionUrl.startsWith("jdbc:derby://"));
	}

	private List<String> buildDerbyCommandLine(String lifecycleCommand) {
		// Create the command to execute
		
		String javaHome = System.getProperty("java.home");
		final String javaProcessName;
		// On Windows, javaw runs without a console window. Plain java is used on other platforms
		// and whenever debug logging is enabled.
		if (getLogger().isDebugEnabled() || !Common.isWinPlatform()) {
			javaProcessName = "java";
		} else {
			javaProcessName = "javaw";
		}		

		String javaExe = javaHome + "/bin/" + javaProcessName;
		// The default is relative to the process working directory. A configured libDir must end
		// with a separator, because jar names are appended to it directly.
		String derbyLib = databaseProviderProperties.getProperty(PROP_LIB_DIR, "../lib/");		
		
		javaExe = databaseProviderProperties.getProperty(PROP_JAVA_EXE, javaExe);
				
		String jvmargs = databaseProviderProperties.getProperty(PROP_JVMARGS);
		
		String hostname = databaseProviderProperties.getProperty(PROP_HOSTNAME, "localhost");
		
		// Configured paths may use forward slashes; they are converted to the platform separator
		// before use.
		javaExe = javaExe.replace('/', File.separatorChar);
		derbyLib = derbyLib.replace('/', File.separatorChar);
		
		final List<String> exec = new ArrayList<String>();
		exec.add(javaExe);
		if (jvmargs != null) {
			// The whole jvmArgs value becomes a single argument. The two defaults apply only when
			// the property is absent.
			exec.add(jvmargs);
		} else {					// borrow a default value
			exec.add("-Xss2M");
			exec.add("-Xmx256M");
		}
		exec.add("-cp");
		exec.add(derbyLib + "derby.jar"
				+ File.pathSeparator + derbyLib + "derbytools.jar"
				+ File.pathSeparator + derbyLib + "derbynet.jar"
				+ File.pathSeparator + derbyLib + "cb-functions.jar"
		);
		exec.add("org.apache.derby.drda.NetworkServerControl");
		exec.add(lifecycleCommand);
		exec.add("-p");		
		exec.add(Integer.toString(serverInfo.getPort()));
		exec.add("-h");
		exec.add(hostname);
		return exec;
	}

	@Override
	protected FastDateFormat getStringFormat(Date date) {
		// Quoted parts of the pattern are literal text and doubled quotes print a quote, so a
		// timestamp renders as TIMESTAMP('yyyy-MM-dd', 'HH:mm:ss') with the values filled in.
		// java.sql.Date and Time get DATE(...) and TIME(...), while Timestamp or a plain
		// java.util.Date fall to the default.
		String format = "'TIMESTAMP'(''yyyy-MM-dd'', ''HH:mm:ss'')";
		if (date instanceof java.sql.Date) {
			format = "'DATE'(''yyyy-MM-dd'')";
		} else if (date instanceof Time) {
			format = "'TIME'(''HH:mm:ss'')";
		}
		return FastDateFormat.getInstance(format);
	}

	@Override
	public String getIntegerCastClause(String propertyName) {
		return "CAST(" + propertyName + " AS INTEGER)";
	}

	@Override
	public String getDecimalCastClause(String propertyName) {
		return "CAST(" + propertyName + " AS DECIMAL(10,2))";
	}
	
	public Logger getLogger() {
		return logger;
	}
	
	@Override
	public void postInit(final SqlMapClient sqlMapClient) throws SQLException {
		super.postInit(sqlMapClient);
		// Runs after the superclass setup. A rejected driver surfaces as the DataAccessException
		// that JdbcTemplate translates from the callback's SQLException.
		verifyDerbyClientDriverVersion(sqlMapClient.getDataSource());
	}

	private void verifyDerbyClientDriverVersion(DataSource ds) {
		new JdbcTemplate(ds).execute(new ConnectionCallback() {
			
			@Override
			public Object doInConnection(Connection conn) throws SQLException, DataAccessException {
				final DatabaseMetaData meta = conn.getMetaData();
				final String ver = meta.getDriverVersion();
				final int major = meta.getDriverMajorVersion();
				final int minor = meta.getDriverMinorVersion();
				logger.info("Using Derby client driver version:" + ver);
				// Only a 10.x driver with minor version 3 or higher is refused, such as 10.3 or
				// 10.5; 10.2, 10.1 and any other major version pass.
				if (major == 10 && minor > 2) {
					String msg = messageSource.getMessage("fatal.derby.misconfigured", new Object[]{ver}, Locale.getDefault());
					throw new SQLException(msg);
				}				
				return null;
			}
		});	
	}

}
