/*
 * Runs SQL through the project's Statement wrapper and returns either a QueryResultSet or every
 * row as an Object array. Commands may end in a MySQL-style LIMIT clause. Outside MySQL mode,
 * QueryLimitData rewrites that clause into FETCH FIRST n ROWS ONLY and remembers the offset, and
 * the callers then skip that many rows with next(). A command prefixed with a colon is turned into
 * a row-count query. Two static flags choose the SQL dialect, and every query method reads them.
 */
package com.oblavel.codebeamer;

import com.oblavel.codebeamer.sql.Statement;
import com.oblavel.codebeamer.utils.Utils;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public final class Query {
    
    private static final Logger log = Logger.getLogger(Query.class);

    /**
     * isDB2 is passed to each new Statement, while isMysql decides the LIMIT handling and the
     * count strategy.
     */
    private static boolean is_mysql = true;
    private static boolean is_db2 = false;

    /**
     * Each call opens a new statement, and the caller must close it.
     */
    private static Statement createStatement( ) throws SQLException {
		final com.oblavel.codebeamer.sql.Statement stm=new com.oblavel.codebeamer.sql.Statement(isDB2());
		stm.createStatement();
		return stm;
	}
    
    /**
     * In example, outside MySQL mode "SELECT a FROM t LIMIT 10,5" becomes "SELECT a FROM t FETCH
     * FIRST 15 ROWS ONLY" with offset 10, and the caller then skips 10 rows to return rows 11 to
     * 15.
     */
    static class QueryLimitData {
    	/**
    	 * -1 means nothing is skipped; in MySQL mode the value always stays -1 and the command is
    	 * left unchanged.
    	 */
    	int offset=-1;
    	String cmd=null;
    	
    	QueryLimitData( String pat ) {
    		cmd=pat.trim();
    		final String LIMIT=" LIMIT ";
    		if ( !Query.isMysql() ) {
        		int rows=-1;
        		// from MYSQL:
        		//limit [offset,]rows or
        		//limit [rows OFFSET offset]
        		
        		final String no_cr_cmd=convertWhiteSpace(cmd);
        		
        		// The search runs on an uppercased copy with whitespace turned into spaces, so
        		// "limit" after a newline still matches. The copy has the same length as the
        		// trimmed command, so the index can be used on it.
        		int limitOff=no_cr_cmd.lastIndexOf( LIMIT );
        		if ( limitOff!=-1 ) {
        			final String limitPars=no_cr_cmd.substring(limitOff+LIMIT.length()).trim();
                // The "rows OFFSET offset" form gives a single element that fails to parse, so the
                // command keeps its LIMIT clause and gets no FETCH FIRST.
                final String []off_rec=Utils.splitString(limitPars,',');
        			try {
        				switch (off_rec.length) {
        					case 1:
        		    			rows=Integer.parseInt( off_rec[0].trim() );
        		    			cmd=pat.substring(0,limitOff).trim();
        						break;
        					case 2:
		    					offset=Integer.parseInt( off_rec[0].trim() );
		    					int nr_rows=Integer.parseInt( off_rec[1].trim() );
		    					// FETCH FIRST counts from the first row, so it must cover the
		    					// skipped offset rows plus the rows requested.
		    					rows=offset+nr_rows;
		    					cmd=pat.substring(0,limitOff).trim();
        						break;
        					default:
        						break;
        				}
        			} catch (NumberFormatException nfex) {
            			// do nothing
        			}
        		}
        		// A row count of zero or less adds no FETCH FIRST clause.
        		if (rows>0)
            		cmd=cmd+" FETCH FIRST "+rows+" ROWS ONLY";
    		}
			log.info("SQL/: "+cmd);
    	}

    	String getCommand() { return cmd; }
		int getOffset() { return offset; }
		
		/**
		 * Character.toUpperCase(char) returns a single char, so the result keeps the input's
		 * length and its index positions.
		 */
		private String convertWhiteSpace( String s ) {
			final char []out=s.toCharArray();
			final int len=out.length;
			for (int i=0;i<len;++i) {
				final char c=out[i];
				if (Character.isWhitespace(c)) {
					out[i]=' ';
				} else if (Character.isLowerCase(c)) {
					out[i]=Character.toUpperCase(c);
				}
			}
			
			return new String(out);
		}
    }
    

     
    /**
     * On success, the statement and result set belong to the returned QueryResultSet. On
     * SQLException both are closed and the error is rethrown as an IOException carrying only its
     * message.
     */
    public static QueryResultSet executeQueryAndGetResultSet( String cmd ) throws IOException {
		Statement statement=null;
        ResultSet rs=null;
        try {
    		statement=createStatement( );
            // The leading colon marks a count query, and substring(1) removes it before the SQL is
            // built.
            if ( cmd.startsWith(":SELECT" ) ) {
        		if ( isMysql() ) {
                	Statement st_tmp=createStatement( );
                	// At 1234567 ms, for example, the name is "tmp_tample_34567".
                	final long ms=System.currentTimeMillis()%100000L;
            		String tmp_name="tmp_tample_"+ms;
            		
            		// Uses MySQL's CREATE TABLE ... SELECT to store the rows in a memory table,
            		// which is then counted and dropped.
            		String cr_stmt="CREATE TABLE "+tmp_name+" TYPE=HEAP "+cmd.substring(1);
            		log.debug(cr_stmt);
                	st_tmp.executeUpdate( cr_stmt );
                	
                	rs=statement.executeQuery( "SELECT COUNT(*)" +
                							   " FROM "+tmp_name);
                	st_tmp.executeUpdate( "DROP TABLE "+tmp_name );
                	st_tmp.close();
        		} else {
        			// The column list (cnt) only matches when the inner SELECT returns a single
        			// column.
        			final String with_cmd="WITH temp (cnt) AS ("+cmd.substring(1)+") SELECT COUNT(*) FROM temp";
        			log.debug(with_cmd);
            		rs=statement.executeQuery( with_cmd );
        		}
            } else {
        		QueryLimitData qld=new QueryLimitData( cmd );
        		cmd=qld.getCommand();
                statement.executeQuery( cmd );
                rs=statement.getResultSet();
                int skipRows = qld.getOffset();
                if (skipRows>0) {
                	log.debug("Skipping "+skipRows+" rows");
                	// The counter is checked before next(), so exactly the offset number of rows
                	// is consumed, and the loop stops early if the result has fewer rows.
                	while ( (skipRows-- > 0) && rs.next() ) {
                		// skip the rows before the offset
                	}
                }
            }
            int updateCount = statement.getUpdateCount();
            return new QueryResultSet( rs , updateCount, statement);
        } catch ( SQLException ex ) {
            if (rs!=null) try {rs.close();} catch (SQLException cex) {}
            if (statement!=null) try {statement.close();} catch (SQLException cex) {}
        	log.warn(ex.getMessage(),ex);
        	throw new IOException(ex.getMessage());
        }
    }
    
    /**
     * Loads every row after the offset into memory. The result set is closed here, but the
     * statement is left to the caller unless no result set came back.
     */
    private static List executeQueryAndFetchAll( Statement statement, String cmd, List columns ) throws SQLException {
        final QueryLimitData qld=new QueryLimitData( cmd );
        cmd=qld.getCommand();
        final ResultSet rs=statement.executeQuery( cmd );
        if (rs==null) {
        	statement.close();
            return null;
        }

        final List dt = new ArrayList(1000);

        final ResultSetMetaData metaData=rs.getMetaData();
        final int cols=metaData.getColumnCount();
        if (columns != null) {
            for (int i=0; i<cols; i++) {
                // JDBC columns are numbered from 1, and the labels are appended to the caller's
                // list.
                columns.add(metaData.getColumnLabel(i+1));
            }
        }
        
        
        final int FETCH_STRING=0;
        final int FETCH_OBJECT=1;
        final int FETCH_TIMESTAMP=2;
        final int FETCH_DATE=3;
        final int FETCH_BLOB=4;
        // The fetch method is chosen once per column, before any row is read.
        final int[] fetchType=new int[cols];
        for (int column=0; column<cols; column++) {
        	final int off=column+1;
            switch ( metaData.getColumnType(off) ) {
                 // Binary and large-object columns are read through getString as well.
                 case Types.LONGVARBINARY:
                 case Types.VARBINARY:
                 case Types.BINARY:
                 case Types.LONGVARCHAR:
                 case Types.CHAR:
                 case Types.VARCHAR:
                 case Types.BLOB:
                 case Types.CLOB:
                 	fetchType[column]=FETCH_STRING;
                 	break;
                 case Types.DATE:
                 	fetchType[column]=FETCH_DATE;
                 	break;
                 case Types.TIMESTAMP:
                    	fetchType[column]=FETCH_TIMESTAMP;
                    	break;
                 default:
                 	fetchType[column]=FETCH_OBJECT;
                 	break;
            }
        }
        
        int skipRows = qld.getOffset();
        if (skipRows>0) {
        	log.debug("Skipping "+skipRows+" rows");
        	while ( (skipRows-- > 0) && rs.next() ) {
        		// skip the rows before the offset
        	}
        }
        while ( rs.next() ) {
            final Object o[] = new Object[cols];
            for (int column=0; column<cols; column++) {
                switch (fetchType[column]) {
                    case FETCH_BLOB:
                        o[column] = rs.getBlob(column+1);
                        break;
                    case FETCH_OBJECT:
                    case FETCH_TIMESTAMP:
                    case FETCH_DATE:
                        o[column] = rs.getObject(column+1);
                        break;
                    case FETCH_STRING:
                    	o[column] = rs.getString(column+1);
                        break;
                }
            }
            dt.add(o);
        }
        rs.close();

        return dt;
    }

    public static List execQuery( String scmd ) throws SQLException {
        return execQuery(scmd, null);
    }

    /**
     * The statement is closed in the finally block even when the query fails, and the error is
     * logged before it is rethrown.
     */
    public static List execQuery( String scmd, List columns ) throws SQLException {
        try {
    		final Statement statement=createStatement( );
        	try {
        		return executeQueryAndFetchAll( statement, scmd, columns );
        	} finally {
        		statement.close();
        	}
            
        } catch ( SQLException ex ) {
        	log.error(ex.getMessage(),ex);
        	throw ex;
        }
    }

	/**
	 * Joins every non-null value of every row with no separator; rows [1,"a"] and [null,"b"] give
	 * "1ab".
	 */
	public static String getResultString( String cmd ) throws SQLException {
		final List dt = execQuery( cmd );
        final StringBuffer sb=new StringBuffer();

        final Iterator it = dt.iterator();
        while ( it.hasNext() ) {
        	final Object [] field = (Object[]) it.next();
        	final int len=field.length;
        	for (int i=0;i<len;++i) {
        		final Object f=field[i];
        		if ( f != null )
        			sb.append( f.toString() );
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
