/*
 * Binds a BinaryStreamDto's stream as a binary statement parameter, and turns Blob columns or
 * outputs back into an InputStream. setNonNullParameter calls setParameter, so every parameter,
 * null included, takes one write path. Reads fetch the Blob and return its binary stream, or null
 * when the value is SQL NULL.
 */
package com.oblavel.codebeamer.persistence;

import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * A MyBatis type handler that writes BinaryStreamDto and reads a Blob as an InputStream
 */
public class BlobStreamTypeHandler extends BaseTypeHandler<Object> {

	public BlobStreamTypeHandler() {
		super();
	}

	/**
	 * Overrides the base class's null handling: a null parameter fails the instanceof test and is
	 * bound as NULL.
	 */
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
						// Example: a ByteArrayInputStream with 10 unread bytes reports available()
						// as 10, so exactly 10 bytes are bound.
						ps.setBinaryStream(i, val, val.available());
					} catch (IOException e) {
						// The method may only throw SQLException, so the IOException is carried as
						// its cause; initCause returns Throwable, hence the cast.
						throw (SQLException) new SQLException("InputStream.available() failed").initCause(e);
					}
				}
			} else {
				ps.setNull(i, Types.LONGVARBINARY);
			}
		} else {
			// Any parameter that is not a BinaryStreamDto is bound as SQL NULL rather than
			// rejected.
			ps.setNull(i, Types.LONGVARBINARY);
		}
	}
	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, Object parameter,
			JdbcType jdbcType) throws SQLException {
		setParameter(ps, i, parameter, jdbcType);
	}

	@Override
	public Object getNullableResult(ResultSet rs, String columnName)
			throws SQLException {
		Blob blob = rs.getBlob(columnName);
		return blob != null ? blob.getBinaryStream() : null;
	}

	@Override
	public Object getNullableResult(ResultSet rs, int columnIndex)
			throws SQLException {
		Blob blob = rs.getBlob(columnIndex);
		return blob != null ? blob.getBinaryStream() : null;
	}

	@Override
	public Object getNullableResult(CallableStatement cs, int columnIndex)
			throws SQLException {
		Blob blob = cs.getBlob(columnIndex);
		return blob != null ? blob.getBinaryStream() : null;
	}

}
