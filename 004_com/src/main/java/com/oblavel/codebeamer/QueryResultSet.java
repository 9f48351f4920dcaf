/*
 * Wraps an open JDBC result set and its statement so rows can be pulled one at a time as Object[]
 * arrays, either through next or through the Iterator returned by iterator. The constructor reads
 * column labels and JDBC types once, fixing for each column how it is read and whether it counts
 * as numeric. Reading past the last row closes both the result set and the statement, and close
 * does the same on demand. Timestamp and date values come back wrapped in FancyDate.
 */
package com.oblavel.codebeamer;

import com.oblavel.codebeamer.sql.Statement;
import com.oblavel.codebeamer.utils.FancyDate;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A class holds a the query result to be easy used by formatters, iterators
 */
public class QueryResultSet implements Serializable {
	private final static Logger log = Logger.getLogger(QueryResultSet.class);
	static {
		log.info("$Revision$ $Date$");
	}

	private final static int FETCH_STRING = 0;
	private final static int FETCH_OBJECT = 1;
	private final static int FETCH_TIMESTAMP = 2;
	private final static int FETCH_DATE = 3;

	/**
	 * Set to null when rows run out or on close, which makes later next calls return null.
	 */
	private ResultSet resultSet;
	private int[] fetchType;
	private boolean[] columnNumemric;
	private List columnNames;
	/**
	 * Counts rows returned by next; getNumberOfFetchedRecords falls back to updateCount while this
	 * is zero.
	 */
	private int numberOfFetchedRecords = 0;
	private int numberOfCols = 0;
	private ResultSetMetaData metaData;
	private Statement statement = null;
	private int updateCount = -1;

	/**
	 * Create a new QueryResultSet with the given JDBC {@link java.sql.ResultSet} to be able
	 * iterate through it
	 *
	 * @param rs the JDBC {@link java.sql.ResultSet} from the {@link java.sql.Statement#executeQuery(String)} call
	 * @param u_count the update count of the statement
	 * @param st the statement that produced the result set
	 * @throws SQLException on database error
	 */
	public QueryResultSet(ResultSet rs, int u_count, Statement st) throws SQLException {
		resultSet = rs;
		updateCount = u_count;
		statement = st;
		// With a null result set the object only carries the update count: metadata, column names
		// and the type arrays stay null, and next returns null at once.
		if (rs == null)
			return;

		metaData = resultSet.getMetaData();
		numberOfCols = metaData.getColumnCount();
		columnNames = new ArrayList(numberOfCols);

		for (int i = 0; i < numberOfCols; i++) {
			columnNames.add(metaData.getColumnLabel(i + 1));
		}

		fetchType = new int[numberOfCols];
		columnNumemric = new boolean[numberOfCols];

		// Integer and floating point types are flagged numeric. Character and binary types are
		// read as strings, TIMESTAMP and DATE get their own read paths, and everything else is
		// read with getObject.
		for (int column = 0; column < numberOfCols; column++) {
			int off = column + 1;
			switch (metaData.getColumnType(off)) {
			case java.sql.Types.VARCHAR:
			case java.sql.Types.CHAR:
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.BINARY:
			case java.sql.Types.VARBINARY:
			case java.sql.Types.LONGVARBINARY:
				columnNumemric[column] = false;
				fetchType[column] = FETCH_STRING;
				break;
			case java.sql.Types.INTEGER:
			case java.sql.Types.BIGINT:
			case java.sql.Types.NUMERIC:
			case java.sql.Types.SMALLINT:
			case java.sql.Types.REAL:
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE:
			case java.sql.Types.TINYINT:
				columnNumemric[column] = true;
				fetchType[column] = FETCH_OBJECT;
				break;
			case java.sql.Types.TIMESTAMP:
				columnNumemric[column] = false;
				fetchType[column] = FETCH_TIMESTAMP;
				break;
			case java.sql.Types.DATE:
				columnNumemric[column] = false;
				fetchType[column] = FETCH_DATE;
				break;
			default:
				columnNumemric[column] = false;
				fetchType[column] = FETCH_OBJECT;
				break;
			}
		}
	}

	public boolean[] getNummeric() {
		return columnNumemric;
	}

	public boolean isNummeric(int off) {
		return columnNumemric[off];
	}

	public Object[] next() throws IOException {
		return next(numberOfCols);
	}

	public Object[] nextRow() throws IOException {
		return next();
	}

	/**
	 * ncols must be at most the column count, since fetchType has that many entries; a smaller
	 * value returns only the leading columns.
	 */
	public Object[] next(int ncols) throws IOException {
		if (resultSet == null) {
			return null;
		}

		try {
			// At the end of the rows both the result set and the statement are closed, so the
			// statement must not be used afterwards.
			if (!resultSet.next()) {
				resultSet.close();
				resultSet = null;

				statement.close();

				return null;
			}

			Object[] o = new Object[ncols];
			for (int column = 0; column < ncols; column++) {
				switch (fetchType[column]) {
				case FETCH_STRING:
					o[column] = resultSet.getString(column + 1);
					break;

				case FETCH_OBJECT:
					o[column] = resultSet.getObject(column + 1);
					break;

				// SQL NULL stays null; non-null timestamps become FancyDate, and non-null dates
				// become FancyDate built with the extra true flag.
				case FETCH_TIMESTAMP: {
					Timestamp ftmp = resultSet.getTimestamp(column + 1);
					if (ftmp != null) {
						o[column] = new FancyDate(ftmp);
					} else {
						o[column] = ftmp;
					}
				}
					break;

				case FETCH_DATE: {
					java.sql.Date date = resultSet.getDate(column + 1);
					if (date != null) {
						o[column] = new FancyDate(date, true);
					} else {
						o[column] = date;
					}
				}
					break;
				}
			}

			numberOfFetchedRecords++;

			return o;
		} catch (SQLException ex) {
			log.debug("SQLException in next: " + ex.getMessage());

			throw new IOException(ex.getMessage());
		}
	}

	public int getNumberOfFetchedColumns() {
		return numberOfCols;
	}

	public int getUpdateCount() {
		return updateCount;
	}

	public int size() {
		return getNumberOfFetchedRecords();
	}

	/**
	 * Example: a statement with update count 3 that has fetched no rows reports 3; after two rows
	 * are read it reports 2.
	 */
	public int getNumberOfFetchedRecords() {
		return (updateCount > 0 && numberOfFetchedRecords == 0) ? updateCount : numberOfFetchedRecords;
	}

	public ResultSet getResultSet() {
		return resultSet;
	}

	public boolean isColumnNumeric(int c) {
		return columnNumemric[c];
	}

	public List getColumnNames() {
		return columnNames;
	}

	/**
	 * Each resource is closed once and then set to null, so repeated calls do nothing further;
	 * close errors are ignored.
	 */
	public void close() {
		try {
			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
		} catch (SQLException ex) {
		}
		;
		try {
			if (statement != null) {
				statement.close();
				statement = null;
			}
		} catch (SQLException ex) {
		}
		;
	}

	/**
	 * Closes any resources still open when the object is garbage collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		close();

		super.finalize();
	}

	/**
	 * Each call returns a new iterator over the same shared cursor, so rows read by one iterator
	 * are not seen by another or by next.
	 */
	public Iterator iterator() {
		return new Iterator() {
			private boolean isLast = false;
			private Object nextRow = null;

			@Override
			public boolean hasNext() {
				try {
					// hasNext reads one row ahead and holds it until next takes it, so repeated
					// hasNext calls do not advance the cursor; a read error is logged and ends the
					// iteration.
					if (nextRow == null && !isLast) {
						nextRow = QueryResultSet.this.nextRow();
						isLast = (nextRow == null);
					}
				} catch (IOException ex) {
					log.warn("Exception.", ex);
					isLast = true;
				}

				return !isLast;
			}

			// Returns the row fetched by the preceding hasNext and clears it; without that hasNext
			// call it returns null.
			@Override
			public Object next() {
				Object object = nextRow;
				nextRow = null;

				return object;
			}

			// Removing rows is not supported, and this does nothing.
			@Override
			public void remove() {

			}
		};
	}

}
