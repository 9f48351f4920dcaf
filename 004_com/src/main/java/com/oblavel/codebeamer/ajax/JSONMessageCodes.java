/*
 * Serves a locale's message properties to the browser as one JSON object string, built on first
 * request and then kept in memory. On a cache miss the properties are loaded from the
 * MessageSource, falling back to US English when none exist. Calendar names from the JDK's date
 * format symbols are merged in, and the result is serialized with Jackson. Keys can be tagged with
 * the locale code when the MessageSource asks for it.
 */
package com.oblavel.codebeamer.ajax;

import com.oblavel.codebeamer.controller.support.i18n.MessageSource;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

class JSONMessageCodes {
	private static Logger log = Logger.getLogger(JSONMessageCodes.class);

	private MessageSource messageSource;

	public JSONMessageCodes(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * Keyed by the requested locale, including null; entries are never removed or refreshed, so
	 * later changes to the message properties are not seen for a locale already cached.
	 */
	private Map<Locale,  String> messageCodesCache = new HashMap<Locale, String>();

	public String getMessageCodes(Locale locale) throws JsonGenerationException, JsonMappingException, IOException {

		String json = messageCodesCache.get(locale);

		if (json == null) {
			json = buildMessageCodesJSON(locale);
			messageCodesCache.put(locale, json);
		}

		return json;
	}

	private Properties findProperties(Locale locale) {
		if (locale == null) {
			locale = Locale.US;
		}

		Properties props = this.messageSource.getProperties(locale);

		return props;
	}

	private String buildMessageCodesJSON(Locale locale) throws JsonGenerationException, JsonMappingException, IOException {

		if (locale == null) {
			locale = Locale.US;
		}

		Properties props = findProperties(locale);

		// An absent or empty bundle falls back to US English messages, but the calendar strings
		// below and the locale code in the keys still come from the requested locale.
		if (props == null || props.isEmpty()) {

			log.info("Using default/English locale for " + locale);
			props = findProperties(null);
		}

		// add the calendar localized properties
		Properties defaultCalendarStrings = getDefaultCalendarStrings(locale);
		props.putAll(defaultCalendarStrings);

		// The locale code is the language, plus an underscore and the country only when a country
		// is set: Locale("de","AT") gives "de_AT" and Locale("de") gives "de".
		return convertPropertiesToJSON(props, locale.getLanguage() + (StringUtils.isNotEmpty(locale.getCountry()) ? "_" + locale.getCountry() : ""));
	}

	private String convertPropertiesToJSON(Properties props, String localeKey) throws JsonGenerationException, JsonMappingException, IOException {
		ObjectMapper jsonMapper = new ObjectMapper(new JsonFactory().configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true));
		if (messageSource.isAddLocaleToMessage()) {
			Properties propsWithKey = new Properties();

			// just store the message keys for easy double-checking
			for (Object key : props.keySet()) {
				Object value = props.get(key);
				// Only keys the MessageSource selects get the suffix, e.g. "button.save" becomes
				// "button.save (de_AT)"; the others keep their plain key.
				if (messageSource.isAddLocaleToMessage((String)key)) {
					propsWithKey.put(key + " (" + localeKey +")", value);
				} else {
					propsWithKey.put(key, value);

				}
			}
			props = propsWithKey;
		}
		String json = jsonMapper.writeValueAsString(props);
		return json;
	}

	/**
	 * Returns with the calendar localized properties.
	 *
	 * @param locale the {@link Locale} to get the {@link java.text.SimpleDateFormat format strings} for
	 * @return the properties with the calendar specific format strings
	 */
	public static Properties getDefaultCalendarStrings(final Locale locale) {
		final Properties props = new Properties();

		try {
			final DateFormatSymbols df = new DateFormatSymbols(locale);

			final String[] months_short = df.getShortMonths();
			props.put("calendar.months_short", joinDateFromatStrings(months_short));

			final String[] months_long = df.getMonths();
			props.put("calendar.months_long", joinDateFromatStrings(months_long));

			final String[] weekdays_short = df.getShortWeekdays();
			final StringBuilder weekdays_1char = new StringBuilder(100);
			// Takes the first character of each non-empty short weekday and joins them with
			// commas; English Sun..Sat yields "S,M,T,W,T,F,S".
			for (final String weekday_short : weekdays_short) {
				if (weekday_short.length() > 0) {
					if (weekdays_1char.length() > 0) {
						weekdays_1char.append(",");
					}
					weekdays_1char.append(weekday_short.charAt(0));
				}
			}
			props.put("calendar.weekdays_1char", weekdays_1char.toString());
			props.put("calendar.weekdays_short", joinDateFromatStrings(weekdays_short));

			// medium uses the short names as well
			props.put("calendar.weekdays_medium", joinDateFromatStrings(weekdays_short));

			final String[] weekdays_long = df.getWeekdays();
			props.put("calendar.weekdays_long", joinDateFromatStrings(weekdays_long));

			final Calendar calendar = Calendar.getInstance(locale);
			// Calendar.SUNDAY=1
			// Calendar.MONDAY=2
			final int start_weekday = calendar.getFirstDayOfWeek() - 1;
			props.put("calendar.start_weekday", String.valueOf(start_weekday));

		} catch (MissingResourceException missinResource) {
			log.debug("Can not find DateFormatSymbols for locale " + locale);
		}

		return props;
	}

	private static String joinDateFromatStrings(final String[] s) {
		if (s == null || s.length == 0) {
			return null;
		}

		// Copied into an ArrayList because the list from Arrays.asList has a fixed size and
		// rejects removal.
		final List<String> values = new ArrayList<String>(Arrays.asList(s));
		// remove empty strings - for instance the first element of Locale('en').getShortWeekdays() returns an
		// empty string
		values.remove("");

		// List.remove(Object) drops only the first empty string, such as the blank slot at index 0
		// of the weekday arrays; null is returned when nothing is left.
		if (values.isEmpty()) {
			return null;
		}

		return StringUtils.join(values, ",");
	}

}
