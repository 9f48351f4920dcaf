/*
 * Static JDBC helpers for a database copy tool: they run queries and update commands through
 * short-lived Statements, and they read table metadata such as the primary key, column names and
 * column types. Query results reach callers through an IResultSetHandler callback, which runs
 * while the result set is still open. Every helper that reads a ResultSet closes it, except
 * getTableColumnsInfo, which hands its open result set to the caller. Table names are upper-cased
 * before metadata lookups on Oracle and Derby.
 */
package com.oblavel.codebeamer.dbcopy;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class JDBCUtils {

	/**
	 * Log output goes under the DatabaseCopier category, not under this class.
	 */
	protected static Logger logger = Logger.getLogger(DatabaseCopier.class);

	/**
	 * These constants are compared with getDatabaseProductName(); only the Oracle and Derby names
	 * decide behaviour here.
	 */
	public static final String DBNAME_ORACLE = "Oracle";

	public static final String DBNAME_DERBY = "Apache Derby";

	public static final String DBNAME_POSTGRE_SQL = "PostgreSQL";

	public static final String DBNAME_MY_SQL = "MySQL";

	/**
	 * The handler runs while the ResultSet is open, and query closes it once the handler returns,
	 * so the handler must read everything it needs and must not return the ResultSet itself.
	 */
	public interface IResultSetHandler {
		public Object handleResults(ResultSet rs) throws SQLException;
	}

	/**
	 * Returns the first column of the first row, so "SELECT COUNT(*) FROM t" on a table of 12 rows
	 * gives 12. An empty result logs a warning and gives -1, which cannot be told apart from a
	 * real -1 in the data.
	 */
	public static int querySingleIntValue(Connection conn, String query) throws SQLException {
		IResultSetHandler handler = new IResultSetHandler() {
			public Object handleResults(ResultSet rs) throws SQLException {
				int result = -1;
				if (rs.next()) {
					result = rs.getInt(1);
				} else {
					logger.warn("Cannot retrieve result.");
					logger.debug("Query is: " + query);
				}
				return new Integer(result);
			}
		};

		Integer result = (Integer)query(conn, query, handler);

		return result.intValue();
	}

	/**
	 * The handler's return value is passed straight back. The result set and then the statement
	 * are closed in finally, so both are released even when the handler throws.
	 */
	public static Object query(Connection conn, String query, IResultSetHandler handler) throws SQLException {
		logger.debug("Executing query:" + query);

		ResultSet rs = null;
		Statement stmt = null;
		
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);

			return handler.handleResults(rs);
		} finally {
			if (rs != null) {
				rs.close();
			}

			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Returns every row's value of the named column in row order, or an empty list when there are
	 * no rows. A null ResultSet gives null rather than a list. The ResultSet is always closed
	 * afterwards.
	 */
	public static List extractResultsetColumnAsStrings(ResultSet rs, String columnName) throws SQLException {
		List result = new LinkedList();
		try {
			if (rs == null) {
				logger.fatal("Cannot read information");
				return null;
			}

			while (rs.next()) {
				result.add(rs.getString(columnName));
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}

		return result;
	}

	/**
	 * Builds a tab-separated header line of column labels, then one line per row. SQL NULL values
	 * appear as the text "null", because StringBuffer appends a null String that way. The
	 * ResultSet is closed once it has been read.
	 */
	public static String dumpResultSet(ResultSet rs) throws SQLException {
		StringBuffer dump = new StringBuffer();
		ResultSetMetaData metadata = rs.getMetaData();
		try {
			// write out headers
			for (int i = 1; i <= metadata.getColumnCount(); i++) {
				if (i != 1) {
					dump.append("\t");
				}
				dump.append(metadata.getColumnLabel(i));
			}

			dump.append("\n");
			while (rs.next()) {
				for (int i = 1; i <= metadata.getColumnCount(); i++) {
					if (i != 1) {
						dump.append("\t");
					}
					dump.append(rs.getString(i));
				}
				dump.append("\n");
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return dump.toString();
	}
	
	/**
	 * Runs the commands one after another on a single Statement and adds up their update counts,
	 * skipping blank or whitespace-only entries. For example, commands affecting 3 rows, "  ", and
	 * 1 row give 4. The first failing command stops the loop, and earlier commands stay executed
	 * unless the connection's transaction is rolled back.
	 */
	public static int execUpdateCommands(Connection con, List commands) throws SQLException {
		Statement stmt = null;
		int total = 0;
		try {
			stmt = con.createStatement();
			Iterator it = commands.iterator();
			while (it.hasNext()) {
				String crtCommand = (String)it.next();
				if (crtCommand.trim().length() > 0) {
					logger.debug("Executing update command: " + crtCommand);
					total += stmt.executeUpdate(crtCommand);
				}
			}
		} finally {
			stmt.close();
		}

		return total;
	}

	public static int execUpdateCommand(Connection conn, String command) throws SQLException {
		return execUpdateCommands(conn, Arrays.asList(new String[] { command }));
	}

	public static String getDBName(Connection conn) throws SQLException {
		return conn.getMetaData().getDatabaseProductName();
	}
	
	/**
	 * Oracle and Derby store unquoted identifiers in upper case, so metadata lookups on them need
	 * upper-cased table names.
	 */
	private static boolean isMetaDataFunctionsCaseSensitive( Connection conn ) throws SQLException {
		String dbName = getDBName(conn);
		return  dbName.equals(DBNAME_ORACLE) || dbName.equals(DBNAME_DERBY);
	}

	/**
	 * Returns the single primary-key column, or null when the table has none. A composite key
	 * throws, because no single column can be picked.
	 */
	public static String getPrimaryKeyFieldName(Connection conn, String tableName) throws SQLException {
		if ( isMetaDataFunctionsCaseSensitive(conn) ) {
			tableName = tableName.toUpperCase();
		}
		
		//Get the primary key columns from the DatabaseMetaData of this connection
		ResultSet rs = conn.getMetaData().getPrimaryKeys( null, null, tableName);
		List pkColumns = extractResultsetColumnAsStrings(rs, "COLUMN_NAME");
		if(pkColumns.size() > 1) {
			throw new RuntimeException("Multiple keys found for table: " + tableName + ", unable to determine which is auto-incremented!");
		} else if (pkColumns.size() == 0) {
			return null;
		}
		
		return (String) pkColumns.get(0);
	}
	
	/**
	 * Maps java.sql.Types codes to their constant names. getJDBCTypeName returns null for any code
	 * not listed here.
	 */
	private static Map jdbcTypeNames = new HashMap();
	static {
		jdbcTypeNames.put(new Integer(Types.BIT), "BIT");
		jdbcTypeNames.put(new Integer(Types.TINYINT), "TINYINT");
		jdbcTypeNames.put(new Integer(Types.SMALLINT), "SMALLINT");
		jdbcTypeNames.put(new Integer(Types.INTEGER), "INTEGER");
		jdbcTypeNames.put(new Integer(Types.BIGINT), "BIGINT");
		jdbcTypeNames.put(new Integer(Types.FLOAT), "FLOAT");
		jdbcTypeNames.put(new Integer(Types.REAL), "REAL");
		jdbcTypeNames.put(new Integer(Types.DOUBLE), "DOUBLE");
		jdbcTypeNames.put(new Integer(Types.NUMERIC), "NUMERIC");
		jdbcTypeNames.put(new Integer(Types.DECIMAL), "DECIMAL");
		jdbcTypeNames.put(new Integer(Types.CHAR), "CHAR");
		jdbcTypeNames.put(new Integer(Types.VARCHAR), "VARCHAR");
		jdbcTypeNames.put(new Integer(Types.LONGVARCHAR), "LONGVARCHAR");
		jdbcTypeNames.put(new Integer(Types.DATE), "DATE");
		jdbcTypeNames.put(new Integer(Types.TIME), "TIME");
		jdbcTypeNames.put(new Integer(Types.TIMESTAMP), "TIMESTAMP");
		jdbcTypeNames.put(new Integer(Types.BINARY), "BINARY");
		jdbcTypeNames.put(new Integer(Types.VARBINARY), "VARBINARY");
		jdbcTypeNames.put(new Integer(Types.LONGVARBINARY), "LONGVARBINARY");
		jdbcTypeNames.put(new Integer(Types.NULL), "NULL");
		jdbcTypeNames.put(new Integer(Types.OTHER), "OTHER");
		jdbcTypeNames.put(new Integer(Types.JAVA_OBJECT), "JAVA_OBJECT");
		jdbcTypeNames.put(new Integer(Types.DISTINCT), "DISTINCT");
		jdbcTypeNames.put(new Integer(Types.STRUCT), "STRUCT");
		jdbcTypeNames.put(new Integer(Types.ARRAY), "ARRAY");
		jdbcTypeNames.put(new Integer(Types.BLOB), "BLOB");
		jdbcTypeNames.put(new Integer(Types.CLOB), "CLOB");
		jdbcTypeNames.put(new Integer(Types.REF), "REF");
		jdbcTypeNames.put(new Integer(Types.DATALINK), "DATALINK");
		jdbcTypeNames.put(new Integer(Types.BOOLEAN), "BOOLEAN");
	}

	public static String getJDBCTypeName(int jdbcType) {
		return (String) jdbcTypeNames.get(new Integer(jdbcType));
	}

	/**
	 * The caller owns the returned ResultSet and must close it. A null column pattern matches
	 * every column of the table.
	 */
	public static ResultSet getTableColumnsInfo(String tableName, Connection conn) throws SQLException {
		DatabaseMetaData dbMetaData = conn.getMetaData();
		ResultSet rs = null;
		if ( isMetaDataFunctionsCaseSensitive(conn) ) {
			tableName = tableName.toUpperCase();
		}
		rs = dbMetaData.getColumns(null, null, tableName, null);
		return rs;
	}

	public static List getTableColumns(String tableName, Connection conn) throws SQLException {

		ResultSet rs = getTableColumnsInfo(tableName, conn);
		return extractResultsetColumnAsStrings(rs, "COLUMN_NAME");
	}

	/**
	 * Keys are upper-cased on every database, so callers must look them up in upper case. Values
	 * are java.sql.Types codes, which getJDBCTypeName can turn into names.
	 */
	public static Map getColumnTypes(String tableName, Connection conn) throws SQLException {
		Map result = new HashMap();
		ResultSet rs = getTableColumnsInfo(tableName, conn);
		try {
			while (rs.next()) {
				String columnName = rs.getString("COLUMN_NAME").toUpperCase();
				Integer jdbcType = new Integer(rs.getInt("DATA_TYPE"));
				result.put(columnName, jdbcType);
			}
		} finally {
			rs.close();
		}

		return result;
	}

}
