/*
 * Maps Java Boolean values to and from database columns for MyBatis. Writes take one of two forms,
 * chosen by the declared JDBC type: a "1"/"0" string or a 1/0 int. Reads fetch every column as a
 * string and pass it through valueOf, which makes null or empty input null, a leading 0, f, F, n,
 * N or NUL character false, and anything else true. setNonNullParameter delegates to setParameter,
 * so both write paths share one conversion.
 */
package com.oblavel.codebeamer.persistence.util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.log4j.Logger;

/**
 * Default boolean to varchar type handler
 * 
 */
public class BooleanTypeHandler extends BaseTypeHandler<Boolean> {
    private static final Logger logger = Logger.getLogger(BooleanTypeHandler.class);

    /**
     * The string and int forms of each truth value must stay in step, because valueOf checks only
     * the first character; "1" and 1 both read back as true.
     */
    private static final String FALSE_VALUE_STRING = "0";
    private static final String TRUE_VALUE_STRING = "1";
    private static final int FALSE_VALUE_INT = 0;
    private static final int TRUE_VALUE_INT = 1;

    /* (non-Javadoc)
     * @see org.apache.ibatis.type.BaseTypeHandler#setParameter(java.sql.PreparedStatement, int, java.lang.Object, org.apache.ibatis.type.JdbcType)
     */
    public void setParameter(PreparedStatement ps, int i, Boolean parameter, JdbcType jdbcType) throws SQLException {
        // A null parameter counts as false here, but istrue is used only on the non-null branches;
        // nulls are written as SQL NULL below.
        boolean istrue = (parameter != null && parameter.booleanValue());
        // No declared JDBC type, or INTEGER, selects the integer form; any other declared type,
        // such as VARCHAR or CHAR, gets the string form.
        if (jdbcType!= null && !JdbcType.INTEGER.equals(jdbcType)) {
            if (parameter != null) {
                String value = istrue ? TRUE_VALUE_STRING : FALSE_VALUE_STRING;
                if (logger.isTraceEnabled()) {
                    logger.trace("Converted value of parameter:" + parameter + " to db-value:" + value + ", jdbcType=" + jdbcType);
                }

                ps.setString(i, value);
            } else {
                // Null is typed as CHAR to match the string branch it belongs to.
                ps.setNull(i, Types.CHAR);
            }
        } else {
            if (parameter != null) {
                int value = istrue ? TRUE_VALUE_INT : FALSE_VALUE_INT;
                if (logger.isTraceEnabled()) {
                    logger.trace("Converted value of parameter:" + parameter + " to db-value:" + value + ", jdbcType=" + jdbcType);
                }

                ps.setInt(i, value);
            } else {
                ps.setNull(i, Types.INTEGER);
            }
        }
    }

    /* (non-Javadoc)
     * @see org.apache.ibatis.type.BaseTypeHandler#setNonNullParameter(java.sql.PreparedStatement, int, java.lang.Object, org.apache.ibatis.type.JdbcType)
     */
    public void setNonNullParameter(PreparedStatement ps, int i, Boolean parameter, JdbcType jdbcType) throws SQLException {
        setParameter(ps, i, parameter, jdbcType);
    }
    
    /* (non-Javadoc)
     * @see org.apache.ibatis.type.BaseTypeHandler#getNullableResult(java.sql.ResultSet, java.lang.String)
     */
    public Boolean getNullableResult(ResultSet rs, String columnName) throws SQLException {
        // Reading through getString lets integer and character columns share one conversion; for
        // example, an int column holding 1 arrives as "1".
        return valueOf(rs.getString(columnName));
    }

    /* (non-Javadoc)
     * @see org.apache.ibatis.type.BaseTypeHandler#getNullableResult(java.sql.ResultSet, int)
     */
    public Boolean getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return valueOf(rs.getString(columnIndex));
    }
    
    /* (non-Javadoc)
     * @see org.apache.ibatis.type.BaseTypeHandler#getNullableResult(java.sql.CallableStatement, int)
     */ 
    public Boolean getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        return valueOf(cs.getString(columnIndex));
    }
    
    /**
     * Converts the <code>String</code> value to <code>Boolean</code>.
     * 0, N, F (false values) => Boolean.FALSE 
     * everything else => true
     * @param s the db-value
     * @return true or false, or null for a null or empty value.
     */
    public Boolean valueOf(String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        // Only the first character decides: "false" and "No" give FALSE, "Yes", "true" and "10"
        // give TRUE, and "01" gives FALSE.
        switch (s.charAt(0)) {
        // case 0 matches the NUL character, not the digit zero.
        case 0:
        case 'f':
        case 'F':
        case 'n':
        case 'N':
        case '0':
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
