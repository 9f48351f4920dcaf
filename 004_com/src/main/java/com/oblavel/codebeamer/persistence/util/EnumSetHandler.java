package com.oblavel.codebeamer.persistence.util;

import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ibatis.sqlmap.client.extensions.TypeHandlerCallback;

import java.sql.SQLException;
import java.sql.Types;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * EnumSetHandler.
 *
 * Encodes attributes in enum types in compressed form using a bitmask
 * represented by a long value in the database.
 */
public class EnumSetHandler<E extends Enum<E>> implements TypeHandlerCallback {
    /**
     * When null, database values decode to null and valueOf returns the input string unchanged.
     */
    private Class<E> enumType;

    public EnumSetHandler() {
        this(null);
    }

    public EnumSetHandler(Class<E> enumType) {
        this.enumType = enumType;
    }

    public void setParameter(ParameterSetter setter, Object parameter) throws SQLException {
        if (parameter == null) {
            setter.setNull(Types.INTEGER);
        } else {
            // The parameter must be a Set of enum constants; it is stored as one bitmask, for
            // example {ordinal 0, ordinal 3} gives 9.
            setter.setLong(encode((Set)parameter));
        }
    }

    public Object getResult(ResultGetter getter) throws SQLException {
        long bitmask = getter.getLong();
        // getLong returns 0 for SQL NULL, so wasNull decides between null and an empty set.
        return !getter.wasNull() && enumType != null ? decode(enumType, bitmask) : null;
    }

    public Object valueOf(String string) {
        return enumType == null ? string : decode(enumType, string);
    }

    /**
     * Encode the given enumSet as a bitmask of the ordinals
     */
    public static long encode(Set<? extends Enum> enumSet) {
        long bitmask = 0L;
        if (enumSet != null && enumSet.size() > 0) {
            for (Enum<?> value : enumSet) {
                // Only ordinals 0 to 63 fit; Java masks the shift count to six bits, so ordinal 64
                // would reuse bit 0.
                bitmask |= 1L << value.ordinal();
            }
        }
        return bitmask;
    }

    /**
     * Decode the given bitmask into a set of constants of the given enum type
     */
    public static <T extends Enum<T>> EnumSet<T> decode(Class<T> type, long bitmask) {
        EnumSet<T> result = EnumSet.noneOf(type);
        // A negative mask (bit 63 set) decodes to an empty set, so ordinal 63 does not round-trip.
        if (bitmask > 0L) {
            T[] values = type.getEnumConstants();
            for (T value : values) {
                if ((bitmask & (1L << value.ordinal())) != 0) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    /**
     * encode the given enumSet either as a comma separated list of names or as a bitmask string
     */
    public static String encode(Set<? extends Enum> enumSet, boolean csv) {
        String result = null;
        if (enumSet != null) {
            if (csv) {
                if (enumSet.isEmpty()) {
                    // An empty set gives "" in csv mode but "0" in bitmask mode; a null set gives
                    // null in both.
                    result = "";
                } else {
                    StringBuilder buf = new StringBuilder(enumSet.size() * 16);
                    Iterator<? extends Enum> it = enumSet.iterator();
                    while (it.hasNext()) {
                        buf.append(it.next().name());
                        if (it.hasNext()) {
                            buf.append(", ");
                        }
                    }
                    result = buf.toString();
                }
            } else {
                result = Long.toString(encode(enumSet));
            }
        }
        return result;
    }

    /**
     * decode the given string, either a bitmask or a list of enum names, into a set of constants of the given enum type
     */
    public static <T extends Enum<T>> EnumSet<T> decode(Class<T> type, String encoded) {
        EnumSet<T> result = EnumSet.noneOf(type);
        // A blank or null string decodes to an empty set.
        if ((encoded = StringUtils.trimToNull(encoded)) != null) {
            // try to decode a number (bitmask)
            try {
                // A pure number is read as a bitmask, so "5" means ordinals 0 and 2, not the
                // constant with ordinal 5.
                result = decode(type, Long.parseLong(encoded));
            } catch (NumberFormatException ex) {
                // try to decode a list of comma separated enum names
                Map<String, T> valueMap = new HashMap<String, T>();
                for (T value : type.getEnumConstants()) {
                    // Names are matched case-insensitively through lowercase keys.
                    valueMap.put(value.name().toLowerCase(), value);
                }
                // Spaces, tabs, commas, semicolons, colons and pipes all separate names; unknown
                // names are skipped.
                StringTokenizer parser = new StringTokenizer(encoded, " \t,;:|");
                while (parser.hasMoreTokens()) {
                    T value = valueMap.get(parser.nextToken().toLowerCase());
                    if (value != null) {
                        result.add(value);
                    }
                }
            }
        }
        return result;
    }
}
