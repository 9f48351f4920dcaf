/*
 * Static null-aware inequality checks for String, Boolean and Integer pairs, matching the find
 * helpers of the audit entries.
 */
package com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail;

import java.util.Objects;

import org.apache.commons.lang.BooleanUtils;

public class DiffUtil {
	public static boolean isDifferent(String oldValue, String newValue) {
		boolean result = false;
		if (!Objects.equals(newValue, oldValue)) {
			result = true;
		}
		return result;
	}

	/**
	 * Null is read as false, so null against false is not different.
	 */
	public static boolean isDifferent(Boolean oldValue, Boolean newValue) {
		boolean result = true;
		if ((oldValue == null && newValue == null) || BooleanUtils.toBoolean(oldValue) == BooleanUtils.toBoolean(newValue)) {
			result = false;
		}
		return result;
	}

	/**
	 * Null against any number is different; two numbers compare by int value.
	 */
	public static boolean isDifferent(Integer oldValue, Integer newValue) {
		boolean result = true;
		if ((oldValue == null && newValue == null) || (oldValue != null && newValue != null && oldValue.intValue() == newValue.intValue())) {
			result = false;
		}
		return result;
	}
}
