package com.oblavel.codebeamer;

import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.utils.Utils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.StatementCallback;

/**
 * This class provides support for database queries
 */
public final class Query {
	private static final Logger log = Logger.getLogger(Query.class);
	private static boolean is_mysql = true;
	private static boolean is_db2 = false;
/**
 * Describes query parameters to concern with LIMIT SQL clause
 * Converts a MySQL style LIMIT clause into a FETCH FIRST n ROWS ONLY clause
 * when the database is not MySQL
 */
	static class QueryLimitData	{
		int offset = -1; int nrows = -1; String cmd = null;
		/**
		 * On MySQL the command is passed through untouched apart from trimming.
		 */
		QueryLimitData(String pat) {  cmd = pat.trim();
			if (!isMysql()) {
				// The upper-cased copy keeps the same length as cmd, so an index found in it can
				// cut the original command.
				String no_cr_cmd = convertWhiteSpace(cmd); // whitespace to spaces, upper case
				// Only the last LIMIT is considered, so a LIMIT inside a subquery earlier in the
				// text is left alone.
				String s = " LIMIT "; int off = no_cr_cmd.lastIndexOf(s);
				if (off != -1) { String s2 = no_cr_cmd.substring(off+s.length()).trim();
					String []off_rec = Utils.splitString(s2, ',');
					try {
					switch (off_rec.length) {
					case 1: nrows = Integer.parseInt(off_rec[0].trim());
						// A single number is a row count only, e.g. "LIMIT 10" becomes FETCH FIRST
						// 10 ROWS ONLY.
						cmd = cmd.substring(0, off).trim(); // truncate limit
					break; case 2:
						offset = Integer.parseInt(off_rec[0].trim());
						nrows = Integer.parseInt(off_rec[1].trim());
						// Example: "LIMIT 20, 10" fetches the first 30 rows and execQuery then
						// skips 20, leaving rows 21 to 30.
						nrows += offset; // fetch the skipped offset rows too, they are skipped later
						cmd = cmd.substring(0, off).trim(); // truncate limit
					break;
					}} catch(NumberFormatException e) {}
				}
				// A zero or negative row count adds no FETCH clause, so no limit is applied.
				if (nrows > 0) { cmd += " FETCH FIRST "+nrows+" ROWS ONLY"; }
			}
			log.info("SQL/: "+cmd);
		}
		String getCommand() { return cmd; }
		int getOffset() { return offset; }
		private String convertWhiteSpace(String s) {	int len;
			char [] out = s.toCharArray();  len = out.length;
			for (int i=0; i < len; i++) { char c = out[i];
				if (Character.isWhitespace(c)) out[i] = ' ';
				else if (Character.isLowerCase(c)) out[i] = Character.toUpperCase(c);
			}
			return new String(out);
		}
	}
/**
 * executes SQL SELECT query and returns a list of elements obtained from ResultSet
 * @param scmd select query
 * @return list of elements found in ResultSet
 * @throws DataAccessException
 */
public static List<Object[]> execQuery(String scmd) throws DataAccessException {
	return execQuery(scmd,null);
}
/**
 * executes SQL SELECT query and returns a list of elements obtained from ResultSet
 * @param scmd select query
 * @param columns selected columns
 * @return list of elements found in ResultSet
 * @throws DataAccessException
 */
public static List<Object[]> execQuery(final String scmd, final List<String> columns) throws DataAccessException {
    return DataAccessSupport.getInstance().execute(new StatementCallback<List<Object[]>>() {
            @Override
            public List<Object[]> doInStatement(Statement statement) throws SQLException, DataAccessException {
                final int FETCH_STRING 	= 0;	final int FETCH_OBJECT 	= 1;
                final int FETCH_TIMESTAMP = 2;	final int FETCH_DATE	= 3;
                final int FETCH_BLOB = 4;	int []fetchType;   ResultSetMetaData rsmd; int cols, column;
                QueryLimitData qld = new QueryLimitData(scmd); String cmd = qld.getCommand();
                // The offset is applied by skipping rows in Java, as the rewritten SQL cannot skip
                // them itself.
                ResultSet rs = statement.executeQuery(cmd); if (rs == null) return null;
                List<Object[]> dt = new ArrayList<Object[]>(1000);
                try {
                    rsmd = rs.getMetaData();
                    cols = rsmd.getColumnCount(); if (columns != null) {
                        for (int i=0; i < cols; i++) { columns.add(rsmd.getColumnLabel(i+1)); }
                    }
                    // column values fetch optimisation
                    fetchType = new int[cols];
                    for (column=0; column < cols; column++) { int type, off;
                        off = column+1; type = rsmd.getColumnType(off);
                        switch( type ) {
                        case java.sql.Types.DATE: fetchType[column] = FETCH_DATE; break;
                        case java.sql.Types.TIMESTAMP: fetchType[column] = FETCH_TIMESTAMP; break;
                        case java.sql.Types.CHAR: case java.sql.Types.VARCHAR:
                        case java.sql.Types.LONGVARCHAR:
                        // BLOB and binary columns are also read with getString, so their values
                        // arrive as strings rather than byte arrays.
                        case java.sql.Types.BLOB: case java.sql.Types.CLOB:
                        case java.sql.Types.LONGVARBINARY: case java.sql.Types.BINARY:
                        case java.sql.Types.VARBINARY: fetchType[column] = FETCH_STRING;  break;
                        default: fetchType[column] = FETCH_OBJECT; break;
                        }
                    }
                    int skipRows = qld.getOffset( );
                    if(skipRows > 0) { log.debug("Skipping "+skipRows+" rows");
                        // Stops early if the result has fewer rows than the offset, which leaves
                        // an empty list.
                        for(; skipRows-- > 0;) { if(!rs.next()) { break; }; };
                    }
                    while (rs.next()) { Object []o = new Object[cols];
                        for (column=0; column < cols; column++) {
                            switch (fetchType[column]) {
                            case FETCH_STRING:  o[column] = rs.getString(column+1); break;
                            case FETCH_OBJECT: case FETCH_DATE: case FETCH_TIMESTAMP:
                                o[column]=rs.getObject(column+1); break;
                            // No column is ever assigned FETCH_BLOB by the type switch above.
                            case FETCH_BLOB:  o[column] = rs.getBlob(column+1); break;
                            }
                        }
                        dt.add(o);
                    }
                } finally { rs.close(); }
                return dt;
            }
        });
}
/**
 * This tool is useful with SQL queries which result has only one element
 * @param cmd SQL query
 * @return string which contains SQL query result
 */
public static String getResultString(String cmd) {
	List<Object[]> dt;
	dt = execQuery(cmd);
	StringBuffer sb = new StringBuffer();
	Iterator<Object[]> it = dt.iterator();
	while(it.hasNext()) {
		Object []field = it.next(); int len = field.length;
		// Values from all rows and columns are joined with no separator, and nulls are dropped.
		for (int i=0; i < len; i++) { Object f = field[i];
			if (f != null) {
		   sb.append(f.toString());
			}
		}
	}

	return sb.toString();
}
/**
 * @return true if the database behind the connection is accessed is MySQL
 */
public static boolean isMysql() {
	// Nothing shown ever changes this flag, so the LIMIT rewrite in QueryLimitData only runs if it
	// is set elsewhere.
	return is_mysql;
}
/**
 * same as isMysql but for DB2
 */
public static boolean isDB2() {
	return is_db2;
}
}
