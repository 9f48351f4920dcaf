package com.oblavel.codebeamer.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The predefined {@link AnchoredDate}s (e.g. the begin of this week), as dates in a time zone.
 */
public class AnchoredDates {

	protected TimeZone timezone = TimeZone.getDefault();

	public TimeZone getTimezone() {
		return timezone;
	}

	public void setTimezone(TimeZone timezone) {
		// Null resets the zone to the default, so getAsMap never converts with a null zone.
		this.timezone = timezone != null ? timezone : TimeZone.getDefault();
	}

	/**
	 * @return the predefined anchored dates relative to now, by the names of their constants in
	 *         {@link AnchoredDate} (e.g. "BEGIN_OF_THIS_WEEK")
	 */
	public Map<String, Object> getAsMap() {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		// All entries share one moment. This keeps them consistent with each other when the call
		// spans midnight; for example, the begin and end of today refer to the same day.
		Date now = new Date();
		for (Field field : AnchoredDate.class.getFields()) {
			// Java returns the fields in no particular order, so the order of the map need not
			// follow the order of the declarations.
			if (Modifier.isStatic(field.getModifiers()) && AnchoredDate.class.equals(field.getType())) {
				try {
					result.put(field.getName(), ((AnchoredDate) field.get(null)).getDate(now, timezone));
				} catch (IllegalAccessException ex) {
					// public constants are always accessible
				}
			}
		}
		return result;
	}
}
