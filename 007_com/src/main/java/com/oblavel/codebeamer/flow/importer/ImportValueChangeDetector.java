package com.oblavel.codebeamer.flow.importer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;

public class ImportValueChangeDetector {

	private static final Logger logger = Logger.getLogger(ImportValueChangeDetector.class);

	public static final Function<Object, Object> IGNORE_DATE_DIFFERENCES_IN_SECONDS = new Function<Object, Object>() {
		@Override
		public Object apply(Object o) {
			if (o instanceof Date) {
				// ignore differences like 2017-04-12 15:57:12.270 compared to 2017-04-12 15:57:13.680
				Date d = (Date) o;
				d = DateUtils.truncate(d, Calendar.MINUTE);
				return d;
			}
			return o;
		};
	};

	/**
	 * These flags are not read; the normalisation rules below apply unconditionally.
	 */
	private static final boolean IGNORE_BLANK_VS_NULL_DIFFERENCE = true;
	private static final boolean IGNORE_DOUBLE_INTEGER_DIFFERENCE = true;
	private static final boolean IGNORE_NULL_VS_EMPTY_COLLECTION_DIFFERENCE = true;
	private static final boolean IGNORE_DIFFERENCE_IN_NEWLINES = true;

	/**
	 * Returns true if the two values are the same.
	 * Takes into account some null cases, all new lines will be converted to \n
	 * @param newValue the new value
	 * @param oldValue the old value
	 * @param normalize how to normalize the data further. E.g. to compare dates in minute resolution only
	 * @return true if the two object content the same.
	 */
	public boolean compare(Object newValue, Object oldValue, Function<Object, Object> normalize) {

		// normalize null values
		Object newValNormalized = normalizeAndLog(newValue, normalize);
		Object oldValNormalized = normalizeAndLog(oldValue, normalize);

		// Both sides go through the same normalisation before equality, so differences removed by
		// it never count as a change.
		boolean eq = nullSafeEquals(newValNormalized, oldValNormalized);

		return eq;
	}

	private Object normalizeAndLog(Object val, Function<Object, Object> normalize) {
		Object normalized = normalize(val, normalize);

		// Only the normalised-versus-raw difference is logged, and only at debug level.
		if (logger.isDebugEnabled() && !nullSafeEquals(normalized, val)) {
			logger.debug("Normalized value is different: <" + val + ">, normalized:<" + normalized + ">");
		}

		return normalized;
	}

	private static boolean nullSafeEquals(Object newVal, Object oldVal) {
		boolean eq = false;
		if (oldVal == null) {
			eq = newVal == null;
		} else if (newVal == null) {
			eq = false;
		} else {
			eq = oldVal.equals(newVal);
		}
		return eq;
	}

	private boolean isEmptyCollection(Object value) {
		if (value instanceof Collection) {
			Collection coll = (Collection) value;
			if (coll.isEmpty()) {
				return true;
			}

			// if all elements are null or blank-string, then empty
			boolean allNullOrBlank = isAllNullOrBlankCollection(coll);
			if (allNullOrBlank) {
				return true;
			}
		}
		return false;
	}

	private boolean isAllNullOrBlankCollection(Collection coll) {
		boolean allNullOrBlank = true;
		for (Object o : coll) {
			if (o == null) {
				continue;
			}

			// Any non-null, non-blank string or any non-string element makes the collection
			// non-empty.
			if ((o instanceof String) && !StringUtils.isBlank((String) o)) {
				allNullOrBlank = false;
				break;
			}

			if (!(o instanceof String)) {
				allNullOrBlank = false;
				break;
			}
		}
		return allNullOrBlank;
	}

	private Object normalizeCollection(Collection value, Function<Object, Object> normalize) {
		if (value == null) {
			return null;
		}

		List normalized = new ArrayList();
		for (Object elem : value) {
			Object normElem = normalize(elem, normalize);
			normalized.add(normElem);
		}

		// trailing nulls are ignored
		while (!normalized.isEmpty() && normalized.get(normalized.size() - 1) == null) {
			normalized.remove(normalized.size() - 1);
		}

		return normalized;
	}

	private Object normalize(Object value, Function<Object, Object> normalize) {
		if (value == null) {
			return value;
		}

		if (normalize != null) {
			// The caller's normaliser runs first, so the built-in rules see its output.
			value = normalize.apply(value);
		}

		// Blank strings become null, so "" and "  " equal a missing value.
		if ((value instanceof String) && StringUtils.isBlank((String) value)) {
			return null;
		}

		if (value instanceof String) {
			String strVal = (String) value;
			// "\r\n" is handled before lone "\r" so a Windows line break becomes one "\n", not
			// two.
			strVal = strVal.replaceAll("\r\n", "\n");
			strVal = strVal.replaceAll("\r", "\n");
			return strVal;
		}

		if (value instanceof Number) {
			Number asDouble = (Number) value;
			// All numbers compare as Double, so Integer 5 equals Double 5.0.
			asDouble = asDouble.doubleValue();
			return asDouble;
		}
		// Checked before the general collection case so empty or all-blank collections equal null.
		if (isEmptyCollection(value)) {
			return null;
		}

		if (value instanceof Date) {
			Date d = (Date) value;
			// Dates always compare at second resolution, on top of any minute truncation from the
			// caller's normaliser.
			d = DateUtils.truncate(d, Calendar.SECOND);
			return d;
		}

		if (value instanceof Collection) {
			return normalizeCollection((Collection) value, normalize);
		}

		return value;
	}

	// singleton
	private static ImportValueChangeDetector me = new ImportValueChangeDetector();

	/**
	 * Evaluates the value. If null or "empty" returns true.
	 * "empty" means a collection ([], [null, null, null]
	 * If it is any other type of value, returns false;
	 * @param value the data to check
	 * @return true if the value is null or empty
	 */
	public static boolean isEmptyOrEmtpyCollection(Object value) {
		// Comparing against null reuses the normalisation: blank strings and empty or
		// all-null/blank collections count as empty.
		return value == null || me.compare(value, null, null);
	}
}
