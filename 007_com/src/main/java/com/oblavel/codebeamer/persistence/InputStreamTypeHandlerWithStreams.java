/*
 * Binds a BinaryStreamDto's stream as a binary statement parameter, with the same rules as the
 * Blob handler: a known length is passed on, otherwise available() supplies it, and anything else
 * becomes SQL NULL. Result-set reads return the driver's binary stream directly.
 * Callable-statement outputs are instead read fully into a byte array and wrapped in an in-memory
 * stream.
 */
package com.oblavel.codebeamer.persistence;

import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * A MyBatis type handler that writes BinaryStreamDto and reads InputStream
 */
public class InputStreamTypeHandlerWithStreams extends BaseTypeHandler<Object> {

	@Override
	public void setParameter(PreparedStatement ps, int i, Object parameter,
			JdbcType jdbcType) throws SQLException {
		if (parameter instanceof BinaryStreamDto) {
			BinaryStreamDto dto = (BinaryStreamDto) parameter;
			InputStream val = dto.getInputStream();
			if (val != null) {
				if (dto.getLength() != null) {
					// here safe and fast, no buffering needed
					ps.setBinaryStream(i, val, dto.getLength().intValue());
				} else {
					// here we need the InputStream to return a valid value for available().
					try {
						ps.setBinaryStream(i, val, val.available());
					} catch (IOException e) {
						throw (SQLException) new SQLException("InputStream.available() failed").initCause(e);
					}
				}
			} else {
				ps.setNull(i, Types.LONGVARBINARY);
			}
		} else {
			ps.setNull(i, Types.LONGVARBINARY);
		}
	}
	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, Object parameter,
			JdbcType jdbcType) throws SQLException {
		// Delegating is safe because setParameter is overridden here, so the call does not loop
		// back through the base class.
		setParameter(ps, i, parameter, jdbcType);
	}

	@Override
	public Object getNullableResult(ResultSet rs, String columnName)
			throws SQLException {
		// JDBC returns null for SQL NULL, so null passes straight through.
		InputStream is = rs.getBinaryStream(columnName);
		return is;
	}

	@Override
	public Object getNullableResult(ResultSet rs, int columnIndex)
			throws SQLException {
		return rs.getBinaryStream(columnIndex);
	}

	@Override
	public Object getNullableResult(CallableStatement cs, int columnIndex)
			throws SQLException {
		//We create a memory stream here
		byte[] bytes = cs.getBytes(columnIndex);
		// The whole value is held in memory; a SQL NULL output yields null.
		return bytes != null ? new ByteArrayInputStream(bytes) : null;
	}

	/**
	 * Returns the string unchanged; no conversion takes place.
	 */
	public Object valueOf(String s) {
		return s;
	}

}
