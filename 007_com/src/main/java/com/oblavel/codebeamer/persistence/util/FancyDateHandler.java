/*
 * Converts FancyDate values to and from SQL TIMESTAMP columns for MyBatis. On write, a null
 * parameter is bound as a typed SQL null, and any other value is stored as a Timestamp cut down to
 * whole seconds. On read, each of the three getNullableResult variants fetches a Timestamp and
 * wraps it in a new FancyDate, or returns null when the column held SQL NULL.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.utils.FancyDate;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Custom iBator handler for storing {@link FancyDate} objects.
 *
 */
public class FancyDateHandler extends BaseTypeHandler<FancyDate> {
	
	/* (non-Javadoc)
	 * @see org.apache.ibatis.type.BaseTypeHandler#setParameter(java.sql.PreparedStatement, int, java.lang.Object, org.apache.ibatis.type.JdbcType)
	 */
	@Override
	public void setParameter(PreparedStatement ps, int i, FancyDate parameter,
			JdbcType jdbcType) throws SQLException {
		if (parameter == null) {
			// The null is always typed as TIMESTAMP, whatever jdbcType the caller passed.
			ps.setNull(i, Types.TIMESTAMP);
		} else {
			setNonNullParameter(ps, i, parameter, jdbcType);
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.ibatis.type.BaseTypeHandler#setNonNullParameter(java.sql.PreparedStatement, int, java.lang.Object, org.apache.ibatis.type.JdbcType)
	 */
	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, FancyDate parameter, JdbcType jdbcType) throws SQLException {
		// Integer division drops the milliseconds, e.g. 1234567 ms becomes 1234 * 1000 = 1234000;
		// for times before the epoch it truncates toward zero, so -1500 becomes -1000.
		long truncatedToSeconds = parameter.getTime() / 1000 * 1000;
		ps.setTimestamp(i, new Timestamp(truncatedToSeconds));
	}

	/* (non-Javadoc)
	 * @see org.apache.ibatis.type.BaseTypeHandler#getNullableResult(java.sql.ResultSet, java.lang.String)
	 */
	@Override
	public FancyDate getNullableResult(ResultSet rs, String columnName)
			throws SQLException {
		FancyDate result = null;
		Timestamp date = rs.getTimestamp(columnName);
		// wasNull is only meaningful after the get call, and the extra null check covers drivers
		// that return null without setting it.
		if (!rs.wasNull() && date != null) {
			result = new FancyDate(date);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see org.apache.ibatis.type.BaseTypeHandler#getNullableResult(java.sql.ResultSet, int)
	 */
	@Override
	public FancyDate getNullableResult(ResultSet rs, int columnIndex)
			throws SQLException {
		FancyDate result = null;
		Timestamp date = rs.getTimestamp(columnIndex);
		if (!rs.wasNull() && date != null) {
			result = new FancyDate(date);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see org.apache.ibatis.type.BaseTypeHandler#getNullableResult(java.sql.CallableStatement, int)
	 */
	@Override
	public FancyDate getNullableResult(CallableStatement cs, int columnIndex)
			throws SQLException {
		FancyDate result = null;
		Timestamp date = cs.getTimestamp(columnIndex);
		if (!cs.wasNull() && date != null) {
			result = new FancyDate(date);
		}
		return result;
	}
}
