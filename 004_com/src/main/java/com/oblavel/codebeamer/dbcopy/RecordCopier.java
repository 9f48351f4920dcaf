/*
 * Copies rows from a source result set into a destination table one row at a time. For each row,
 * the inherited reader walks the columns and calls handleColumnValue, which binds each value to
 * the prepared write statement by column index. The statement then runs, and an optional verifier
 * checks the values just read.
 */
package com.oblavel.codebeamer.dbcopy;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;

class RecordCopier extends AbstractRecordReader implements JDBCUtils.IResultSetHandler {
	private final PreparedStatement writeStmt;
	private int writtenRecords;
	private RecordVerifier recordVerifier;

	RecordCopier(List columns, PreparedStatement writeStmt, String tableName, Map destColumnTypes, RecordVerifier recordVerifier, String srcDbName) {
		super(columns, tableName, destColumnTypes, srcDbName);
		this.writeStmt = writeStmt;
		this.recordVerifier = recordVerifier;
	}

	public Object handleResults(ResultSet rs) throws SQLException {
		return new Integer(copyOneRecord(rs));
	}

	private int copyOneRecord(ResultSet readDataResultSet) throws SQLException {
		super.readOneRecord(readDataResultSet);

		// Holds only the update count of the latest row; each call overwrites it rather than
		// adding to a total.
		writtenRecords = writeStmt.executeUpdate();

		// Verification runs after the write and uses the readObjects that readOneRecord filled; a
		// null verifier skips it.
		if (recordVerifier != null) {
			recordVerifier.verify(readObjects);
		}

		return writtenRecords;
	}

	@Override
	protected void handleColumnValue(Object readObject, String columnName, int columnIdx, int srcJdbcType, int destJdbcType) throws SQLException {
		writeObject(readObject, columnName, columnIdx, srcJdbcType, destJdbcType);
	}

	private void writeObject(Object readObject, String columnName, int columnIdx, int srcJdbcType, int destJdbcType) throws SQLException {
		if (readObject instanceof Clob) {
			Clob clob = (Clob) readObject;
			writeStmt.setCharacterStream(columnIdx, clob.getCharacterStream(), (int) clob.length());
		} else if (readObject instanceof Blob) {
			Blob blob = (Blob) readObject;
			writeStmt.setBinaryStream(columnIdx, blob.getBinaryStream(), (int) blob.length());
		} else if (readObject instanceof byte[]) {
			byte[] bytes = (byte[]) readObject;
			writeStmt.setBinaryStream(columnIdx, new ByteArrayInputStream(bytes), bytes.length);
		} else if ((destJdbcType == Types.BLOB || destJdbcType == Types.BINARY) && (readObject instanceof String)) {
			String str = (String)readObject;
			byte[] bytes = str.getBytes();
			writeStmt.setBinaryStream(columnIdx, new ByteArrayInputStream(bytes), bytes.length);
		} else {
			writeStmt.setObject(columnIdx, readObject);
		}
	}
}
