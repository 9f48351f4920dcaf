package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import java.util.HashMap;
import java.util.Map;

/**
 * A run of consecutive non-working days, from its first to its last timestamp, holding one value
 * per series name.
 */
public class NonWorkingDayPeriod {

	private final Long startTimestamp;

	/**
	 * Not final, because the period grows as later non-working days are added.
	 */
	private Long endTimestamp;

	private final Map<String, Long> values;

	/**
	 * 	Constructor.
	 *
	 * 	@param startTimestamp
	 * 	@param endTimestamp
	 */
	public NonWorkingDayPeriod(final Long startTimestamp, final Long endTimestamp) {
		this.startTimestamp = startTimestamp;
		this.endTimestamp = endTimestamp;
		// The initial capacity of 2 only presizes the map; more keys can still be added.
		this.values = new HashMap<> (2);
	}

	/**
	 * 	Returns the endTimestamp.
	 *
	 * 	@return the endTimestamp
	 */
	public Long getEndTimestamp() {
		return endTimestamp;
	}

	/**
	 * 	Sets the endTimestamp.
	 *
	 * 	@param endTimestamp the endTimestamp to set
	 */
	public void setEndTimestamp(final Long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	/**
	 * 	Returns the startTimestamp.
	 *
	 * 	@return the startTimestamp
	 */
	public Long getStartTimestamp() {
		return startTimestamp;
	}

	/**
	 * 	Add value for key.
	 *
	 * 	@param key
	 * 	@param value
	 */
	public void addValue(final String key, final Long value) {
		values.put(key, value);
	}

	/**
	 * 	Get the value for a key. Return 0 if key does not exist.
	 *
	 * 	@param key
	 * 	@return the value or 0
	 */
	public Long getValue(final String key) {
		// A missing key reads as 0, so callers that must tell "absent" from a stored 0 use
		// containsKey.
		return values.containsKey(key) ? values.get(key) : Long.valueOf(0L);
	}

	/**
	 * 	Check if key exists.
	 *
	 * 	@param key
	 * 	@return true, if key exists, else false
	 */
	public boolean containsKey(final String key) {
			return values.containsKey(key);
	}
}
