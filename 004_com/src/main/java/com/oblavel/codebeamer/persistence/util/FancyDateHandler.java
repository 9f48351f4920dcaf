/*
 * Writes any Date as a JDBC timestamp and reads timestamp columns back as FancyDate objects; SQL
 * NULL maps to null in both directions.
 */
package com.oblavel.codebeamer.persistence.util;

import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ibatis.sqlmap.client.extensions.TypeHandlerCallback;
import com.oblavel.codebeamer.utils.FancyDate;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * Maps timestamp columns to FancyDate values.
 */
public class FancyDateHandler implements TypeHandlerCallback {

    public void setParameter(ParameterSetter setter, Object parameter) throws SQLException {
        if (parameter == null) {
            setter.setNull(Types.TIMESTAMP);
        } else {
            // The parameter must be a Date or subclass, otherwise the cast throws; only its
            // millisecond time is copied.
            setter.setTimestamp(new Timestamp(((Date)parameter).getTime()));
        }
    }

    public Object getResult(ResultGetter getter) throws SQLException {
        Timestamp date = getter.getTimestamp();
        return !getter.wasNull() && date != null ? new FancyDate(date) : null;
    }

    public Object valueOf(String string) {
        Object value = null;
        return value;
    }
}
