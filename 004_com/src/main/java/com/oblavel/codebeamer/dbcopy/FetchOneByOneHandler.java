package com.oblavel.codebeamer.dbcopy;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This IResultSetHandler implementation reads the single key column of each
 * row from the original SQL query and reads the other fields for that row via
 * a separate SQL query in its handleResults() method, so records are fetched
 * one-by-one.
 */
class FetchOneByOneHandler implements JDBCUtils.IResultSetHandler {
	private final PreparedStatement fetchOneRecordStatement;
	private JDBCUtils.IResultSetHandler delegate;

	FetchOneByOneHandler(PreparedStatement fetchOneRecordStatement, JDBCUtils.IResultSetHandler delegate) {
		this.fetchOneRecordStatement = fetchOneRecordStatement;
		this.delegate = delegate;
	}

	public Object handleResults(ResultSet rs) throws SQLException {
		ResultSet oneRecord = null;
		try {
			Object key = rs.getObject(1);
			fetchOneRecordStatement.clearParameters();
			fetchOneRecordStatement.setObject(1, key);
			fetchOneRecordStatement.execute();
			oneRecord = fetchOneRecordStatement.getResultSet();
			// The result of next() is ignored, so a key with no matching row reaches the delegate
			// on a row that does not exist.
			oneRecord.next();

			return delegate.handleResults(oneRecord);
		} finally {
			if (oneRecord != null)
				oneRecord.close();
		}
	}
}
