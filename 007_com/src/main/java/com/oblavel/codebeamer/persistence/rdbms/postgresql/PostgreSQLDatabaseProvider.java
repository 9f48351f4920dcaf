/*
 * Supplies PostgreSQL-specific SQL fragments, namely LIMIT/OFFSET paging, CAST expressions,
 * date_trunc and || concatenation, and drives a local PostgreSQL server through pg_ctl. The server
 * layout lives in a postgresql folder under the repository directory, with pg_ctl in bin and the
 * cluster in data. The start and stop commands share one argument list built from those paths and
 * the port held in serverInfo, and each adds its own options.
 */
package com.oblavel.codebeamer.persistence.rdbms.postgresql;

import com.oblavel.codebeamer.persistence.rdbms.AbstractDatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.UnsupportedRdbmsFeatureException;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PostgreSQLDatabaseProvider extends AbstractDatabaseProvider {
	
	private static final Logger logger = Logger.getLogger(PostgreSQLDatabaseProvider.class);
	
	private static final int DEFAULT_POSTGRESQL_PORT = 5432;

	public PostgreSQLDatabaseProvider(String pConnectionUrl, String pUsername, String pPassword) {
		super(pConnectionUrl,pUsername,pPassword,"PostgreSQL", DEFAULT_POSTGRESQL_PORT);
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public String getName() {
		return "postgresql";
	}
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider#getQueryLimitString(int, int)
	 */
	@Override
	public String getQueryLimitString (final int pageNumber, final int pageSize) throws UnsupportedRdbmsFeatureException {
		// pageNumber is zero-based, e.g. page 2 with size 25 gives "LIMIT 25 OFFSET 50"; a
		// pageSize of zero or less returns null, so no limit clause is added.
		if (pageSize > 0) {
			final int from_offset = pageNumber * pageSize;
			return "LIMIT "+pageSize+" OFFSET "+from_offset;
		}
		return null;
	}

	@Override
	public String getQueryLimitStringFromIndex(final int fromIndex, final int pageSize) throws UnsupportedRdbmsFeatureException {
		if (pageSize > 0) {
			return "LIMIT "+pageSize+" OFFSET "+fromIndex;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider#getValidationQuery()
	 */
	@Override
	public String getValidationQuery() {
		return "SELECT version()";
	}
	
	@Override
	public boolean isLocalFileDumpSupported() {
		return false;
	}
	

	@Override
	protected File getStartupDirectory() {
		// Resolves to <repository dir>/postgresql, the base for both the bin and data paths below.
		final File dir = new File(CBPaths.getInstance().getRepositoryDir(), "postgresql");		//TODO: move to CBPaths??
		return dir;
	}

	private String getPG_CTL_PATH() {
		String path = getStartupDirectory().getAbsolutePath();
		path += File.separator + "bin" + File.separator + "pg_ctl";
		final File file = new File(path);
		return file.getAbsolutePath();
	}
	
	private String getDataDirPath() {
		String path = getStartupDirectory().getAbsolutePath();
		// Yields the absolute path of <startup dir>/data; File drops the trailing separator added
		// here.
		path += File.separator + "data" + File.separator;
		final File file = new File(path);
		return file.getAbsolutePath();
	}
	
	@Override
	protected List buildStartupCommands() {
		final List cmd = buildCommonPG_CTL_Parameters("start");
		cmd.add("-l");
		// pg_ctl writes the server log to postgres.log.
		cmd.add("postgres.log");
		return cmd;
	}
	
	private List buildCommonPG_CTL_Parameters(final String command) {
		final List cmd = new LinkedList();
		cmd.add(getPG_CTL_PATH());
		cmd.add(command);
		cmd.add("--pgdata");
		cmd.add(getDataDirPath());
		cmd.add("-o");
		// The port is wrapped in quotes so pg_ctl hands "-p <port>" to the server as one option
		// string.
		cmd.add("\"-p "+serverInfo.getPort()+"\"");
		return cmd;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.rdbms.AbstractDatabaseProvider#stopServer(boolean)
	 */
	@Override
	public void stopServer(final boolean waitForClients) throws IOException {
		final List cmd = buildCommonPG_CTL_Parameters("stop");
		// Fast mode disconnects clients and rolls back their transactions instead of waiting for
		// them to end.
		if (!waitForClients) {
			cmd.add("-m");
			cmd.add("fast");
		}
		// Runs pg_ctl from the startup directory before the base class completes its own shutdown
		// steps.
		execProcess(cmd, getStartupDirectory());
		super.stopServer(waitForClients);
	}

	@Override
	public String getDateCastClause(final String propertyName) {
		return "CAST ("+propertyName+" AS DATE)";
	}
	
	@Override
	public String getDecimalCastClause(final String propertyName) {
		// NUMERIC(20,9) keeps up to 20 digits, 9 of them after the decimal point; the integer cast
		// below keeps 20 digits with none after it.
		return "CAST ("+propertyName+" AS NUMERIC(20,9))";
	}
	
	@Override
	public String getIntegerCastClause(final String propertyName) {
		return "CAST ("+propertyName+" AS NUMERIC(20,0))";
	}

	@Override
	public String getVarcharCastClaus(final String expression) {
		return "CAST ("+expression+" AS VARCHAR)";
	}

	@Override
	public String getDateToISOStringClause(String expression) {
		return expression; //TODO: FIXME in PostgreSQL
	}

	@Override
	public boolean isConstraintViolation(Throwable ex) {
		return false;
	}

	@Override
	public String truncateDate(String expression, int calendarField) {
		String truncateField;
		switch (calendarField) {
			case Calendar.YEAR:
				truncateField = "year";
				break;
			case Calendar.MONTH:
				truncateField = "month";
				break;
			case Calendar.DAY_OF_MONTH:
			case Calendar.DAY_OF_YEAR:
			// Unlike the Oracle provider, day of week truncates to the day itself here, and week
			// fields are rejected.
			case Calendar.DAY_OF_WEEK:
				truncateField = "day";
				break;
			case Calendar.HOUR:
			case Calendar.HOUR_OF_DAY:
				truncateField = "hour";
				break;
			case Calendar.MINUTE:
				truncateField = "minute";
				break;
			default:
				throw new IllegalArgumentException("Unsupported calendar field:"+ calendarField);
		}
		return "date_trunc('"+truncateField+"',"+expression+")";
	}

	@Override
	public String stringConcat(String... strings) {
		// Joins the expressions with the SQL concatenation operator, e.g. ("a", "b") gives "a ||
		// b".
		return StringUtils.join(strings, " || ");
	}

	@Override
	public String getDatePart(String expression, int calendarField) {
		return null;
	}
}
