package com.oblavel.codebeamer.chart.data;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Values are grouped by date, then by identifiable; both levels are TreeMaps, so dates iterate in
 * ascending order and T must be Comparable.
 */
public class DateIdentifiableMap<T extends IdentifiableDto, V> {
	private SortedMap<Date, SortedMap<T, V>> entries = new TreeMap<Date, SortedMap<T, V>>();

	public V put(Date date, T identifiable, V value) {
		SortedMap<T, V> entriesOfOneDate = entries.get(date);
		if (entriesOfOneDate == null) {
			entriesOfOneDate = new TreeMap<T, V>();
			entries.put(date, entriesOfOneDate);
		}

		return entriesOfOneDate.put(identifiable, value);
	}

	/**
	 * @return the dates.
	 */
	public Set<Date> getDates() {
		return entries.keySet();
	}

	/**
	 * @return the identifiables of the earliest date.
	 */
	public Set<T> getIdentifiables() {
		if (entries.isEmpty()) {
			return Collections.emptySet();
		}

		Date earliestDate = entries.keySet().iterator().next();
		SortedMap<T, V> entriesOfEarliestDate = entries.get(earliestDate);
		return entriesOfEarliestDate.keySet();
	}

	/**
	 * Retrieves the value with the specified date and identifiable.
	 * 
	 * @param date the date to search.
	 * @param identifiable the specific entity.
	 * @return the specified value appropriate to the identifiable, or NULL if not found.
	 */
	public V get(Date date, T identifiable) {
		SortedMap<T, V> entriesOfOneDate = entries.get(date);
		if (entriesOfOneDate == null) {
			return null;
		}

		return entriesOfOneDate.get(identifiable);
	}
}
