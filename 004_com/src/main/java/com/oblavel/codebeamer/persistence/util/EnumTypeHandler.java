/*
 * Stores an enum constant as its ordinal in an integer column through the iBATIS type handler
 * callback, and maps ordinals or constant names back to constants. Because only the ordinal is
 * stored, reordering or inserting constants changes what existing rows decode to.
 */
package com.oblavel.codebeamer.persistence.util;

import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ibatis.sqlmap.client.extensions.TypeHandlerCallback;

import java.sql.SQLException;
import java.sql.Types;

/**
 * EnumTypeHandler.
 *
 * Maps a database column to an enumeration value.
 *
 */
public class EnumTypeHandler<E extends Enum<E>> implements TypeHandlerCallback {
    private Class<E> enumType;

    public EnumTypeHandler(Class<E> enumType) {
        this.enumType = enumType;
    }

    public void setParameter(ParameterSetter setter, Object parameter) throws SQLException {
        if (parameter == null) {
            setter.setNull(Types.INTEGER);
        } else {
            setter.setInt(((Enum)parameter).ordinal());
        }
    }

    public Object getResult(ResultGetter getter) throws SQLException {
        int ordinal = getter.getInt();
        E[] constants = enumType.getEnumConstants();
        // SQL NULL or an ordinal outside 0 to length-1 yields null; for a three-constant enum, 5
        // gives null.
        return !getter.wasNull() && ordinal >= 0 && ordinal < constants.length ? constants[ordinal] : null;
    }

    public Object valueOf(String string) {
        Object value = null;
        if (string != null && string.length() > 0) {
            try {
                // Names match exactly and case-sensitively first; a string such as "2" fails that
                // and is then read as ordinal 2.
                value = Enum.valueOf(enumType, string);
            } catch (IllegalArgumentException ex) {
                // not a constant name, try it as an ordinal
            }
            if (value == null) {
                try {
                    int ordinal = Integer.parseInt(string);
                    E[] constants = enumType.getEnumConstants();
                    if (ordinal >= 0 && ordinal < constants.length) {
                        value = constants[ordinal];
                    }
                } catch (NumberFormatException ex) {
                    // ignore
                }
            }
        }
        return value;
    }
}
