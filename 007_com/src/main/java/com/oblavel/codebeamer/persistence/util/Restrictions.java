package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * Similar to Hibernate Criteria Restrictions utility class.
 *
 */
public class Restrictions {

	/**
	 * Modes for like(). MATCH_END appends % and MATCH_START prepends it, so "ab" becomes "ab%" and
	 * "%ab" respectively. Any other mode yields a LIKE against the literal text null.
	 */
	public static final int MATCH_ANYWHERE = 1;
	public static final int MATCH_END = 2;
	public static final int MATCH_EXACT = 3;
	public static final int MATCH_START = 4;

	/**
	 * Create restriction for eq operator.
	 *
	 * @param property is the property name
	 * @param value    is the value to match, if collection given, then IN operator used
	 * @return the result restriction
	 */
	public static Criterion eq(String property, Object value) {
		if (value == null) {
			return isNull(property);
		}
		if (value instanceof Collection) {
			return in(property, value);
		}
		// The value is rendered through databaseString. Numbers appear as they are, and other
		// values go through the provider's escaping.
		return new Criterion(property + " = " + databaseString(value));
	}

	/**
	 * Create restriction for != operator.
	 *
	 * @param property is the property name
	 * @param value    is the value to match
	 * @return the result restriction
	 */
	public static Criterion ne(String property, Object value) {
		if (value == null) {
			return isNotNull(property);
		}
		if (value instanceof Collection) {
			// An empty collection makes isNotIn return null rather than a criterion.
			return isNotIn(property, value);
		}
		return new Criterion(property + " != " + databaseString(value));
	}

	/**
	 * Create restriction for > operator.
	 *
	 * @param property is the property name
	 * @param value    is the value to match
	 * @return the result restriction
	 */
	public static Criterion gt(String property, Object value) {
		// There is no null or collection handling here. A null value goes through escapeString.
		return new Criterion(property + " > " + databaseString(value));
	}

	/**
	 * Create restriction for >= operator.
	 *
	 * @param property is the property name
	 * @param value    is the value to match
	 * @return the result restriction
	 */
	public static Criterion ge(String property, Object value) {
		return new Criterion(property + " >= " + databaseString(value));
	}

	/**
	 * Create restriction for < operator.
	 *
	 * @param property is the property name
	 * @param value    is the value to match
	 * @return the result restriction
	 */
	public static Criterion lt(String property, Object value) {
		return new Criterion(property + " < " + databaseString(value));
	}

	/**
	 * Create restriction for <= operator.
	 *
	 * @param property is the property name
	 * @param value    is the value to match
	 * @return the result restriction
	 */
	public static Criterion le(String property, Object value) {
		return new Criterion(property + " <= " + databaseString(value));
	}

	/**
	 * Create restriction for BETWEEN operator.
	 *
	 * @param propertyName  is the property name
	 * @param lo            is the lower limit
	 * @param hi            is the upper limit
	 * @return the result restriction
	 */
	public static Criterion between(String propertyName, Object lo, Object hi) {
		return new Criterion(propertyName + " BETWEEN " + databaseString(lo) + " AND " + databaseString(hi));
	}

	/**
	 * Create restriction for ILIKE operator.
	 *
	 * @param propertyName is the property name
	 * @param value        is the string to match
	 * @param mode         is this an exact match or anywhere match
	 * @return the result restriction
	 */
	public static Criterion ilike(String propertyName, String value, int mode) {
		return like(true, false, propertyName, value, mode);
	}

	/**
	 * Create restriction for NOT ILIKE operator.
	 *
	 * @param propertyName is the property name
	 * @param value        is the string to match
	 * @param mode         is this an exact match or anywhere match
	 * @return the result restriction
	 */
	public static Criterion notIlike(String propertyName, String value, int mode) {
		return like(true, true, propertyName, value, mode);
	}

	/**
	 * Create restriction for LIKE operator.
	 *
	 * @param property is the property name
	 * @param value    is the string to match
	 * @param mode     is this an exact match or anywhere match
	 * @return the result restriction
	 */
	public static Criterion like(String property, String value, int mode) {
		return like(false, false, property, value, mode);
	}

	/**
	 * Create restriction for NOT LIKE operator.
	 *
	 * @param property is the property name
	 * @param value    is the string to match
	 * @param mode     is this an exact match or anywhere match
	 * @return the result restriction
	 */
	public static Criterion notLike(String property, String value, int mode) {
		return like(false, true, property, value, mode);
	}

	private static Criterion like(boolean isIlike, boolean isNot, String property, String value, int mode) {

		String likeExpression = null;
		switch (mode) {
		case MATCH_ANYWHERE:
			likeExpression = databaseString("%" + value + "%");
			break;
		case MATCH_END:
			likeExpression = databaseString(value + "%");
			break;
		case MATCH_EXACT:
			likeExpression = databaseString(value);
			break;
		case MATCH_START:
			likeExpression = databaseString("%" + value);
			break;
		}

		// The case-insensitive form wraps both sides in UPPER. For example,
		// ilike("name","ab",MATCH_ANYWHERE) gives UPPER(name) LIKE UPPER('%ab%'), with quoting
		// supplied by the provider.
		return new Criterion(
			(isIlike ? "UPPER(" + property + ")" : property) +
			(isNot ? " NOT" : "") +
			" LIKE " + (isIlike ? "UPPER(" + likeExpression + ")" : likeExpression)
		);
	}

	/**
	 * Create restriction for IS NOT NULL operator.
	 *
	 * @param property is the property name
	 * @return the result restriction
	 */
	public static Criterion isNotNull(String property) {
		return new Criterion(property + " IS NOT NULL");
	}

	/**
	 * Create restriction for IS NULL operator.
	 *
	 * @param property is the property name
	 * @return the result restriction
	 */
	public static Criterion isNull(String property) {
		return new Criterion(property + " IS NULL");
	}

	/**
	 * Create restriction for IN operator.
	 *
	 * @param property is the property name
	 * @param value    is the value to match
	 * @return the result restriction
	 */
	public static Criterion in(String property, Object value) {
		final String values = databaseString(value);
		// An empty or all-null collection renders blank, so "0 = 1" keeps the SQL valid and
		// matches no rows.
		return StringUtils.isBlank(values) ? new Criterion("0 = 1") : new Criterion(property + " IN (" + values + ")");
	}

	/**
	 * Create restriction for NOT IN operator.
	 *
	 * @param property is the property name
	 * @param value    is the value to match
	 * @return the result restriction
	 */
	public static Criterion isNotIn(String property, Object value) {
		final String values = databaseString(value);
		// Returning null here signals that there is nothing to exclude. Callers must handle a null
		// criterion.
		return StringUtils.isBlank(values) ? null : new Criterion(property + " NOT IN (" + values + ")");
	}

	public static Criterion sqlRestriction(String sqlExp) {
		return new Criterion(sqlExp);
	}

	/**
	 * Escape a string for the database.
	 */
	private static String databaseString(Object exp) {
		if (exp instanceof Number) {
			return exp.toString();
		} else if (exp instanceof Object[]) {
			return processCollection(Arrays.asList((Object[]) exp));
		} else if (exp instanceof Collection) {
			return processCollection((Collection) exp);
		} else {
			return escapeString(exp);
		}
	}

	public static String escapeString(Object object) {
		// Without a database provider, the value is rendered with String.valueOf and is neither
		// quoted nor escaped.
		if (DatabaseProviderFactory.getProvider() != null) {
			return DatabaseProviderFactory.getProvider().databaseString(object);
		} else {
			return String.valueOf(object);
		}
	}

	private static String processCollection(Collection exp) {
		final Collection list = makeUniqAndSort(exp);

		StringBuilder buf = new StringBuilder();
		for (Object o1 : list) {
			if (buf.length() != 0) {
				buf.append(',');
			}
			// Each element is rendered recursively, so nested arrays and collections flatten into
			// one comma-separated list.
			buf.append(databaseString(o1));
		}
		return buf.toString();
	}

	/**
	 * Remove the duplicated and null elements and sort the collection by string values.
	 */
    private static Collection makeUniqAndSort(Collection exp) {
        // The map is keyed by toString. Elements with equal string forms collapse to the last one,
        // and ordering is lexical, so 10 sorts before 9.
        Map<String, Object> set = new TreeMap<String, Object>();
        for (Object o: exp) {
            if(o != null) {
                set.put(o.toString(), o);
            }
        }
        return set.values();
    }
}
