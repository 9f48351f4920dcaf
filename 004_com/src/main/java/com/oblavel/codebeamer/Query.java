/*
 * Runs SQL text through a wrapped Statement and either copies every row into a list of Object[] or
 * returns an open QueryResultSet for lazy reading. Both paths first pass the text through
 * QueryLimitData. When the database is not flagged as MySQL, it rewrites a trailing LIMIT clause
 * into FETCH FIRST n ROWS ONLY and records an offset that the caller then skips row by row. Text
 * starting with ":SELECT" is instead turned into a row count, using a temporary table on MySQL or
 * a WITH clause elsewhere. The two static flags choose the dialect for every call.
 */
package com.oblavel.codebeamer;

import com.oblavel.codebeamer.sql.Statement;
import com.oblavel.codebeamer.utils.Utils;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public final class Query {
	private static final Logger log = Logger.getLogger(Query.class);
	/**
	 * Dialect flags read through isMysql and isDB2: isDB2 is passed to each new Statement, and
	 * isMysql decides both LIMIT rewriting and the count strategy.
	 */
	private static boolean is_mysql = true;
	private static boolean is_db2 = false;

	/**
	 * Create a new statement
	 * 
	 * @return a new statement
	 * @throws SQLException
	 */
	private static Statement createStatement() throws SQLException {
		// The wrapper is built with the DB2 flag and needs createStatement called before it can
		// run queries.
		Statement stm = new Statement(isDB2());
		stm.createStatement();
		return stm;
	}

	/**
	 * Execute a query with given command and return result
	 * 
	 * @param scmd SQL command
	 * @return the list of Object[] from query
	 * @throws SQLException
	 */
	public static List execQuery(String scmd) throws SQLException {
		return execQuery(scmd, null);
	}

	/**
	 * Execute a query with given command and return result
	 * 
	 * @param scmd SQL command
	 * @param columns where result column names are added
	 * @return the list of Object[] from query
	 * @throws SQLException
	 */
	public static List execQuery(String scmd, List columns) throws SQLException {
		// The statement is closed in finally whether fetching succeeds or fails, and any
		// SQLException is logged and then rethrown unchanged.
		try {
			Statement statement = createStatement();
			try {
				List result = executeQueryAndFetchAll(statement, scmd, columns);
				return result;
			} finally {
				statement.close();
			}
		} catch (SQLException ex) {
			log.error(ex.getMessage(), ex);
			throw ex;
		}
	}

	/**
	 * Parses the query text once when constructed: getCommand gives the text to execute, and
	 * getOffset gives the number of leading rows the caller must skip, or -1 when there are none.
	 */
	static class QueryLimitData {
		int offset = -1;
		String cmd = null;

		QueryLimitData(String pat) {
			cmd = pat.trim();
			if (!Query.isMysql()) {
				int rows = -1;
				// Whitespace becomes plain spaces and letters are uppercased, so " LIMIT " matches
				// across newlines, tabs and lowercase; lastIndexOf then finds only the final
				// LIMIT.
				String no_cr_cmd = convertWhiteSpace(cmd);
				String limitPattern = " LIMIT ";
				int limitOff = no_cr_cmd.lastIndexOf(limitPattern);
				if (limitOff != -1) {
					String limitPars = no_cr_cmd.substring(limitOff + limitPattern.length()).trim();
					String[] off_rec = com.oblavel.codebeamer.utils.Utils.splitString(limitPars, ',');
					// A number that does not parse is caught below, which leaves cmd with its
					// LIMIT clause and adds no FETCH FIRST.
					try {
						// One number is a row limit; two are "offset, count". Example: "SELECT a
						// FROM t LIMIT 10, 5" gives offset 10 and rows 15, the command becomes
						// "SELECT a FROM t FETCH FIRST 15 ROWS ONLY", and the caller skips the
						// first 10 of those 15 rows, leaving 5. Any other number of parts leaves
						// the text unchanged.
						switch (off_rec.length) {
						case 1:
							rows = Integer.parseInt(off_rec[0].trim());
							cmd = pat.substring(0, limitOff).trim();
							break;
						case 2:
							offset = Integer.parseInt(off_rec[0].trim());
							int nr_rows = Integer.parseInt(off_rec[1].trim());
							rows = offset + nr_rows;
							cmd = pat.substring(0, limitOff).trim();
							break;
						}
					} catch (NumberFormatException nfex) {

					}

				}
				// Without a parsed limit, rows stays -1 and the text runs as given.
				if (rows > 0)
				{
					cmd = cmd + " FETCH FIRST " + rows + " ROWS ONLY";
				}
			}

			log.info("SQL/: " + cmd);
		}

		String getCommand() {
			return cmd;
		}

		int getOffset() {
			return offset;
		}

		private String convertWhiteSpace(String s) {
			char[] out = s.toCharArray();
			int len = out.length;
			for (int i = 0; i < len; i++) {
				char c = out[i];
				if (Character.isWhitespace(c))
					out[i] = ' ';
				else if (Character.isLowerCase(c))
					out[i] = Character.toUpperCase(c);
			}
			return new String(out);
		}
	}

	/**
	 * Execute a query with given command and return the result set
	 * with the same rules as codeBeamer Query syntax ": select ... is
	 * executed to a count request"
	 * 
	 * @param cmd SQL command
	 * @return the {@link com.oblavel.codebeamer.QueryResultSet}
	 * @throws IOException
	 */
	public static QueryResultSet executeQueryAndGetResultSet(String cmd) throws IOException {
		Statement statement = null;
		ResultSet rs = null;

		try {
			statement = createStatement();
			// A leading colon marks a count request: the colon is stripped, and only the number of
			// rows the SELECT would return is fetched.
			if (cmd.startsWith(":SELECT")) {
				if (isMysql()) {
					Statement st_tmp = createStatement();
					// The table name uses the current time in milliseconds modulo 100000, for
					// example tmp_tample_42137. The in-memory table holds the SELECT output so
					// COUNT(*) can read it, and it is dropped right after the count query runs.
					long ms = System.currentTimeMillis() % 100000;
					String tmp_name = "tmp_tample_" + ms;
					String cr_stmt = "CREATE TABLE " + tmp_name + " TYPE=HEAP " + cmd.substring(1);
					log.debug(cr_stmt);

					st_tmp.executeUpdate(cr_stmt);
					rs = statement.executeQuery("SELECT COUNT(*) FROM " + tmp_name);
					st_tmp.executeUpdate("DROP TABLE " + tmp_name);
					st_tmp.close();
				} else {
					// On other databases the SELECT becomes a common table expression whose rows
					// are counted in a single statement.
					String with_cmd = "WITH temp (cnt) AS (" + cmd.substring(1) + ") SELECT COUNT(*) FROM temp";
					log.debug(with_cmd);
					rs = statement.executeQuery(with_cmd);
				}
			} else {
				// The statement and result set stay open here; the returned QueryResultSet owns
				// them and closes them when rows run out or on close.
				QueryLimitData qld = new QueryLimitData(cmd);
				cmd = qld.getCommand();

				statement.executeQuery(cmd);
				rs = statement.getResultSet();
				int skipRows = qld.getOffset();
				// The skip loop stops early if the result has fewer rows than the offset, leaving
				// an exhausted cursor.
				if (skipRows > 0) {
					log.debug("Skipping " + skipRows + " rows");
					while (skipRows-- > 0 && rs.next())
						;

				}

			}

			int updateCount = statement.getUpdateCount();
			return new QueryResultSet(rs, updateCount, statement);
		} catch (SQLException ex) {
			// On failure both resources are closed with their own close errors ignored, and the
			// SQLException is rethrown as an IOException carrying only its message.
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException cex) {
				}
			;
			if (statement != null)
				try {
					statement.close();
				} catch (SQLException cex) {
				}
			;
			log.warn(ex.getMessage(), ex);
			throw new IOException(ex.getMessage());
		}
	}

	/**
	 * Runs the rewritten command and reads the whole result into memory; when columns is not null,
	 * the column labels are appended to it in column order.
	 */
	private static List executeQueryAndFetchAll(Statement statement, String cmd, List columns) throws SQLException {
		QueryLimitData qld = new QueryLimitData(cmd);
		cmd = qld.getCommand();

		ResultSet rs = statement.executeQuery(cmd);
		// A null result closes the statement and yields null instead of a list.
		if (rs == null) {
			statement.close();
			return null;
		}

		List dt = new ArrayList(1000);
		ResultSetMetaData metaData = rs.getMetaData();
		int cols = metaData.getColumnCount();
		if (columns != null)
			for (int i = 0; i < cols; i++) {
				columns.add(metaData.getColumnLabel(i + 1));
			}

		final int FETCH_STRING = 0;
		final int FETCH_OBJECT = 1;
		final int FETCH_TIMESTAMP = 2;
		final int FETCH_DATE = 3;
		final int FETCH_BLOB = 4;

		int[] fetchType = new int[cols];

		// Each column's read method is chosen once from its JDBC type: character, binary and LOB
		// types are read with getString, and all others with getObject.
		for (int column = 0; column < cols; column++) {
			int off = column + 1;
			switch (metaData.getColumnType(off)) {
			case java.sql.Types.VARCHAR:
			case java.sql.Types.CHAR:
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.BLOB:
			case java.sql.Types.CLOB:
			case java.sql.Types.VARBINARY:
			case java.sql.Types.BINARY:
			case java.sql.Types.LONGVARBINARY:
				fetchType[column] = FETCH_STRING;
				break;
			case java.sql.Types.TIMESTAMP:
				fetchType[column] = FETCH_TIMESTAMP;
				break;
			case java.sql.Types.DATE:
				fetchType[column] = FETCH_DATE;
				break;

			default:
				fetchType[column] = FETCH_OBJECT;
				break;
			}
		}

		// Rows before the offset are consumed and discarded, so only the requested slice reaches
		// the list.
		int skipRows = qld.getOffset();
		if (skipRows > 0) {
			log.debug("Skipping " + skipRows + " rows");
			while (skipRows-- > 0 && rs.next())
				;
		}

		while (rs.next()) {
			Object[] o = new Object[cols];
			for (int column = 0; column < cols; column++) {
				switch (fetchType[column]) {
				case FETCH_STRING:
					o[column] = rs.getString(column + 1);
					break;

				case FETCH_OBJECT:
				case FETCH_TIMESTAMP:
				case FETCH_DATE:
					o[column] = rs.getObject(column + 1);
					break;

				case FETCH_BLOB:
					o[column] = rs.getBlob(column + 1);
					break;
				}
			}

			dt.add(o);
		}

		rs.close();

		return dt;
	}

	/**
	 * Joins every non-null value of every row into one string with no separators, row by row; for
	 * rows {1, "a"} and {null, "b"} the result is "1ab".
	 */
	public static String getResultString(String cmd) throws SQLException {
		List dt = Query.execQuery(cmd);
		StringBuffer sb = new StringBuffer();
		for (Iterator it = dt.iterator(); it.hasNext();) {
			Object[] field = (Object[]) it.next();

			for (int i = 0, len = field.length; i < len; i++) {
				Object f = field[i];
				if (f != null)
					sb.append(f.toString());
			}
		}

		return sb.toString();
	}

	public static boolean isMysql() {
		return is_mysql;
	}

	public static boolean isDB2() {
		return is_db2;
	}
}
