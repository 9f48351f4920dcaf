package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.scm.ScmSymbol;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * A branch or tag (ScmSymbol) as one column value "1:name" (a tag) or "0:name" (a branch). ScmSymbol cannot be
 * mapped property by property: its "tag" is both a String (ScmChangeSet.getTag) and a boolean (isTag).
 */
public class ScmSymbolTypeHandler extends BaseTypeHandler<ScmSymbol> {

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, ScmSymbol parameter, JdbcType jdbcType) throws SQLException {
		// The name follows the first colon, so e.g. a tag "rel:2" is stored as "1:rel:2".
		ps.setString(i, (parameter.isTag() ? "1:" : "0:") + parameter.getName());
	}

	@Override
	public ScmSymbol getNullableResult(ResultSet rs, String columnName) throws SQLException {
		return toSymbol(rs.getString(columnName));
	}

	@Override
	public ScmSymbol getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
		return toSymbol(rs.getString(columnIndex));
	}

	@Override
	public ScmSymbol getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
		return toSymbol(cs.getString(columnIndex));
	}

	private static ScmSymbol toSymbol(String value) {
		// A null value or one without a colon gives null.
		int sep = value != null ? value.indexOf(':') : -1;
		// Only the prefix "1" means a tag; any other prefix gives a branch. Splitting at the first
		// colon keeps colons in the name.
		return sep >= 0 ? new ScmSymbol(value.substring(sep + 1), "1".equals(value.substring(0, sep))) : null;
	}
}
