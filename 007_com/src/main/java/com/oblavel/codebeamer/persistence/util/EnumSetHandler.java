package com.oblavel.codebeamer.persistence.util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Custom iBator handler for storing enum set into a bitmask field.
 *
 */
public class EnumSetHandler<E extends Enum<E>> extends BaseTypeHandler<Set<E>> {
	
	/**
	 * The enum type of the set, which is needed for restoring.
	 */
	private Class<E> enumType;
	
	/**
	 * Creates a handler for saving / loading Enum values.
	 */
	public EnumSetHandler() {
		// Without an enum type the handler can still write sets, but every read returns null and
		// valueOf returns its input unchanged.
		this(null);
	}
	
	/**
	 * Creates a handler for saving / loading Enum values.
	 * @param enumType
	 */
	public EnumSetHandler(Class<E> enumType) {
		this.enumType = enumType;
	}
	
	/* (non-Javadoc)
	 * @see org.apache.ibatis.type.BaseTypeHandler#setParameter(java.sql.PreparedStatement, int, java.lang.Object, org.apache.ibatis.type.JdbcType)
	 */
	@Override
	public void setParameter(PreparedStatement ps, int i, Set<E> parameter,
			JdbcType jdbcType) throws SQLException {
		if (parameter == null) {
			ps.setNull(i, Types.INTEGER);
		} else {
			setNonNullParameter(ps, i, parameter, jdbcType);
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.ibatis.type.BaseTypeHandler#setNonNullParameter(java.sql.PreparedStatement, int, java.lang.Object, org.apache.ibatis.type.JdbcType)
	 */
	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, Set<E> parameter, JdbcType jdbcType) throws SQLException {
		// The set is always written as a numeric bitmask, whatever JDBC type is requested.
		ps.setLong(i, encode(parameter));
	}

	/* (non-Javadoc)
	 * @see org.apache.ibatis.type.BaseTypeHandler#getNullableResult(java.sql.ResultSet, java.lang.String)
	 */
	@Override
	public Set<E> getNullableResult(ResultSet rs, String columnName)
			throws SQLException {
		Set<E> result = null;
		long bitmask = rs.getLong(columnName);
		// A SQL NULL reads as 0 from getLong, so wasNull is what separates a missing value from an
		// empty set.
		if (!rs.wasNull() && enumType != null) {
			result = decode(enumType, bitmask);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see org.apache.ibatis.type.BaseTypeHandler#getNullableResult(java.sql.ResultSet, int)
	 */
	@Override
	public Set<E> getNullableResult(ResultSet rs, int columnIndex)
			throws SQLException {
		Set<E> result = null;
		long bitmask = rs.getLong(columnIndex);
		if (!rs.wasNull() && enumType != null) {
			result = decode(enumType, bitmask);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see org.apache.ibatis.type.BaseTypeHandler#getNullableResult(java.sql.CallableStatement, int)
	 */
	@Override
	public Set<E> getNullableResult(CallableStatement cs, int columnIndex)
			throws SQLException {
		Set<E> result = null;
		long bitmask = cs.getLong(columnIndex);
		if (!cs.wasNull() && enumType != null) {
			result = decode(enumType, bitmask);
		}
		return result;
	}
	
	/**
	 * Creates an enum value from it's String representation.
	 * @param string
	 * @return
	 */
	public Object valueOf(String string) {
		return enumType == null ? string : decode(enumType, string);
	}
	
	/**
	 * Encodes an EnumSet to a bitmask.
	 * @param enumSet
	 * @return
	 */
	public static long encode(Set<? extends Enum> enumSet) {
		long bitmask = 0;
		
		if (enumSet != null && enumSet.size() > 0) {
			// encode the flags into a "bitmask"
			for (Enum<?> value : enumSet) {
				// Each constant takes the bit at its ordinal, so the set {ordinal 0, ordinal 3}
				// encodes as 1 + 8 = 9; reordering enum constants changes the meaning of values
				// already stored.
				bitmask |= (1L << value.ordinal());
			}
		}
		
		return bitmask;
	}
	
	/**
	 * Decodes a bitmask to an EnumSet depending on the given Enum type.
	 * @param type
	 * @param bitmask
	 * @return
	 */
	public static <T extends Enum<T>> EnumSet<T> decode(Class<T> type, long bitmask) {
		EnumSet<T> result = EnumSet.noneOf(type);
		
		// Zero and negative masks decode to an empty set, so a value with bit 63 set is read back
		// as empty.
		if (bitmask > 0) {
			for (T value : type.getEnumConstants()) {
				if ((bitmask & (1L << value.ordinal())) != 0) {
					result.add(value);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Encodes the given EnumSet to a comma separated String or to a number.
	 * @param enumSet
	 * @param csv The resulting list is comma separated if true.
	 * @return
	 */
	public static String encode(Set<? extends Enum> enumSet, boolean csv) {
		String result = null;

		if (enumSet != null) {
			if (csv) {
				if (enumSet.isEmpty()) {
					result = "";	
				} else {
					// The capacity is only an estimate of about 16 characters per name; the
					// builder grows as needed.
					StringBuilder buf = new StringBuilder(enumSet.size() * 16);
					
					for (Iterator<? extends Enum> it = enumSet.iterator(); it.hasNext();) {
						buf.append(it.next().name());
						if (it.hasNext()) buf.append(", ");
					}
					
					result = buf.toString();
				}
			} else {
				// Non-CSV output is the decimal bitmask, for example "9", which decode(Class,
				// String) reads back.
				result = Long.toString(encode(enumSet));
			}
		}
		
		return result;
	}
	
	/**
	 * Decodes the bitmask extracted from the given encoded String depending on the given Enum type.
	 * @param type
	 * @param encoded
	 * @return
	 */
	public static <T extends Enum<T>> EnumSet<T> decode(Class<T> type, String encoded) {
		EnumSet<T> result = EnumSet.noneOf(type);
		encoded = StringUtils.trimToNull(encoded);
		
		if (encoded != null) {
			try {
				// A purely numeric string is taken as a bitmask, so a name list is only tried when
				// parsing fails.
				result = decode(type, Long.parseLong(encoded));
			} catch (NumberFormatException ex) {
				// try as comma separated list of enum names
				Map<String, T> valueMap = new HashMap<String, T>();
				for (T value : type.getEnumConstants()) {
					valueMap.put(value.name().toLowerCase(), value);
				}
				// Names may be separated by spaces, tabs, commas, semicolons, colons or bars and
				// match case-insensitively; unknown names are dropped.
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
	
	/**
	 * Creates an EnumSet of the given Enum type using the given base value and apply changes on it.
	 * @param type
	 * @param base
	 * @param changes
	 * @return
	 */
	public static <T extends Enum<T>> EnumSet<T> applyChanges(Class<T> type, EnumSet<T> base, String changes) {
		// The base set is copied, so it is not modified; copyOf throws on a null base.
		EnumSet<T> result = EnumSet.copyOf(base);
		changes = StringUtils.trimToNull(changes);
		
		if (changes != null) {
			Map<String, T> valueMap = new HashMap<String, T>();
			for (T value : type.getEnumConstants()) {
				valueMap.put(value.name().toLowerCase(), value);
			}
			// Tokens are split on comma, space and tab, and processed left to right, so "-*, +A"
			// leaves only A while "+A, -*" leaves nothing.
			StringTokenizer parser = new StringTokenizer(changes, ", \t");
			while (parser.hasMoreTokens()) {
				String token = StringUtils.trimToNull(parser.nextToken());
				
				if (token != null) {
					boolean grant = true;
					
					// A "+" prefix or no prefix adds the value; "-" or "!" removes it.
					if (token.startsWith("+")) {
						token = token.substring(1);
					} else if (token.startsWith("-") || token.startsWith("!")) {
						grant = false;
						token = token.substring(1);
					}
					
					// "*" stands for every constant of the type: adding grants all, removing
					// clears the set.
					if ("*".equals(token)) {
						if (grant) {
							result.addAll(valueMap.values());
						} else {
							result.clear();
						}
					} else {
						T value = valueMap.get(token.toLowerCase());
						if (value != null) {
							if (grant) {
								result.add(value);
							} else {
								result.remove(value);
							}
						}
					}
				}
			}
		}
		
		return result;
	}
}
