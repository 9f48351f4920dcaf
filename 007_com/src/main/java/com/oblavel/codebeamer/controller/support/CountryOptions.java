/*
 * Builds country and language option lists from the JDK's locale data. getValues builds its list
 * once per instance: English country names, with Germany and the USA placed first. The static
 * methods map localized display names to ISO codes in collator order and can filter them by a
 * substring of either the name or the code.
 */
package com.oblavel.codebeamer.controller.support;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class CountryOptions {
	/**
	 * Null until the first getValues call fills it.
	 */
	private List<String> value;

	protected List<String> init() {
		String[] ISOCountries = Locale.getISOCountries();
		TreeSet<String> allCountries = new TreeSet<>();
		for (int i = 0; i < ISOCountries.length; i++) {
			Locale loc = new Locale(Locale.US.getLanguage(), ISOCountries[i]);
			// The USA and Germany are skipped here because they are added at the head of the list
			// below.
			if (loc.getDisplayCountry().equals(Locale.US.getDisplayCountry()) | loc.getDisplayCountry().equals(Locale.GERMANY.getDisplayCountry())) {
				continue;
			}
			final String nm = loc.getDisplayCountry();
			// Only display names longer than two characters are kept, so country codes shown in
			// place of missing names are dropped.
			if (nm != null && nm.length()>2) {
				// The TreeSet sorts names in natural String order and drops duplicate names.
				allCountries.add(nm);
			}
		}

		final TimeZone defaultTimeZone = TimeZone.getDefault();
		//ECT = European Central Time = CET
		final TimeZone berlinTimeZone = TimeZone.getTimeZone("ECT");

		List<String> list = new ArrayList<>();
		// A default zone with the same raw offset as ECT puts Germany first, otherwise the USA;
		// the raw offset ignores daylight saving.
		if (defaultTimeZone.getRawOffset() == berlinTimeZone.getRawOffset()) {
			list.add(Locale.GERMANY.getDisplayCountry());
			list.add(Locale.US.getDisplayCountry());
		} else {
			list.add(Locale.US.getDisplayCountry());
			list.add(Locale.GERMANY.getDisplayCountry());
		}
		list.addAll(allCountries);
		return list;
	}

	public Collection<String> getValues() {
		if (value==null) {
			value = init();
		}
		return value;
	}

	public static SortedMap<String,String> getCountries(Locale locale) {
		if (locale == null) {
			locale = Locale.US;
		}
		// Keys are compared with the locale's Collator, so when two codes have names that compare
		// equal, only the later code is kept.
		TreeMap<String,String> result = new TreeMap<>(Collator.getInstance(locale));
		for (String countryCode: Locale.getISOCountries())
			result.put(new Locale(Locale.ENGLISH.getLanguage(), countryCode).getDisplayCountry(locale), countryCode);
		return result;
	}

	public static SortedMap<String,String> getLanguages(Locale locale) {
		if (locale == null) {
			locale = Locale.US;
		}
		TreeMap<String,String> result = new TreeMap<>(Collator.getInstance(locale));
		for (String languageCode: Locale.getISOLanguages()) {
			result.put(new Locale(languageCode).getDisplayLanguage(locale), languageCode);
		}
		return result;
	}

	public static SortedMap<String,String> getLanguages(Locale locale, final String filterString) {
		SortedMap<String, String> languages = getLanguages(locale);
		// A null, empty or whitespace-only filter returns the full map.
		if (StringUtils.isBlank(filterString)) {
			return languages;
		}

		return filterItems(languages, filterString);
	}

	public static SortedMap<String,String>  getCountries(Locale locale, final String filterString) {
		SortedMap<String, String> countries = getCountries(locale);
		if (StringUtils.isBlank(filterString)) {
			return countries;
		}

		return filterItems(countries, filterString);
	}

	private static SortedMap<String, String> filterItems(SortedMap<String, String> items, final String filterString) {
		// Returns a live filtered view that matches the filter case-insensitively in either the
		// code or the name, so "de" matches code de and any name containing "de".
		return Maps.filterEntries(items, new Predicate<Map.Entry<String, String>>() {

			@Override
			public boolean apply(Map.Entry<String, String> entry) {
				return StringUtils.containsIgnoreCase(entry.getValue(), filterString) ||
						StringUtils.containsIgnoreCase(entry.getKey(),  filterString);
			}
		});
	}

}
