package com.oblavel.codebeamer.persistence.util;

import com.ibatis.sqlmap.engine.type.BaseTypeHandler;
import com.ibatis.sqlmap.engine.type.TypeHandler;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Maps Boolean values to the database values 0/1, either as int or as string depending on the jdbcType.
 */
public class BooleanTypeHandler extends BaseTypeHandler implements TypeHandler {

    private static final Logger logger = Logger.getLogger(BooleanTypeHandler.class);
    
    private static final String FALSE_VALUE_STRING = "0";
    private static final String TRUE_VALUE_STRING = "1";
    private static final int FALSE_VALUE_INT = 0;
    private static final int TRUE_VALUE_INT = 1;

    @Override
    public void setParameter(PreparedStatement ps, int i, Object parameter, String jdbcType) throws SQLException {
        Boolean boolParam = (Boolean)parameter;
        // A null parameter is written as false (0), never as SQL NULL.
        boolean istrue = boolParam != null && boolParam;

        // No jdbcType or INTEGER binds an int; any other jdbcType binds the string "0" or "1".
        if (jdbcType == null || "INTEGER".equals(jdbcType)) {
            int value = (istrue ? TRUE_VALUE_INT : FALSE_VALUE_INT);

            if (logger.isTraceEnabled()) {
                logger.trace("Converted value of parameter:" + parameter + " to db-value:" + value + ", jdbcType=" + jdbcType);
            }

            ps.setInt(i, value);
        } else {
            String value = (istrue ? TRUE_VALUE_STRING : FALSE_VALUE_STRING);
            
            if (logger.isTraceEnabled()) {
                logger.trace("Converted value of parameter:" + parameter + " to db-value:" + value + ", jdbcType=" + jdbcType);
            }
            
            ps.setString(i, value);
        }
    }

    @Override
    public Object getResult(ResultSet rs, String columnName) throws SQLException {
        String value = rs.getString(columnName);
        // wasNull must be checked after the read, so a NULL column maps to null rather than to a
        // Boolean.
        if (rs.wasNull()) {
            return null;
        }
        
        return valueOf(value);
    }

    @Override
    public Object getResult(ResultSet rs, int columnIndex) throws SQLException {
        String value = rs.getString(columnIndex);
        if (rs.wasNull()) {
            return null;
        }

        return valueOf(value);
    }

    @Override
    public Object getResult(CallableStatement cs, int columnIndex) throws SQLException {
        String value = cs.getString(columnIndex);
        if (cs.wasNull()) {
            return null;
        }

        return valueOf(value);
    }
    
    /**
     * Converts the specified value to a Boolean Object. The parser is little bit clever,
     * it doesn't expect exact "Yes"/"True"/"false"/"no" spelling, just considers 
     * the first character to make a decision whether the value is "true" or "false".
     * 
     * @param value a string, which represents a Boolean value
     * @return null for a null or empty value,
     * 		   Boolean.FALSE when the value starts with '\0', '0', 'F', 'f', 'N' or 'n',
     * 		   Boolean.TRUE for the rest
     */
    public Object valueOf(String value) {
    	if (value == null || value.length() == 0) {
    	// return null/empty value from DB here, not FALSE 
    		return null;
    	}
        // Only the first character decides, so "0", "false" and "No" all give FALSE, and "1",
        // "yes" and "x" give TRUE.
        switch (value.charAt(0)) {
        // Matches the NUL character, code zero, not the digit '0'.
        case 0:
        case '0':
        case 'F':
        case 'f':
        case 'N':
        case 'n':
            return Boolean.FALSE;
        default:
            return Boolean.TRUE;    //means "1", "y", "Y", "t", "T" or some other strange thing.
        }
    }        
}
