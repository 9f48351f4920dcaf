/*
 * Contract for reading and setting a table's next sequence value on the destination connection.
 */
package com.oblavel.codebeamer.dbcopy;

import java.sql.Connection;
import java.sql.SQLException;

interface ISequenceCopier {
	public int getNextSequenceValue(Connection destConn, String tableName) throws SQLException;
	public void setNextSequenceValue(Connection destConn, String tableName, int nextValue) throws SQLException;
}
