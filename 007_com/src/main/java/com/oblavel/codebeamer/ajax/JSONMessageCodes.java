package com.oblavel.codebeamer.ajax;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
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

/**
 * Class to get message codes in JSON format based on locale.
 */
class JSONMessageCodes {

	private static Logger log = Logger.getLogger(JSONMessageCodes.class);

	private MessageSource messageSource;

	public JSONMessageCodes(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * A plain HashMap without synchronization; concurrent first calls may build the same locale
	 * twice or race on the map.
	 */
	private Map<Locale, String> messageCodesCache = new HashMap<Locale, String>();

	/**
	 * Returns all the message codes defined by the application, cached per locale.
	 *
	 * @param locale the target locale
	 */
	public String getMessageCodes(Locale locale) throws JsonGenerationException, JsonMappingException, IOException {
		// A null locale is a valid cache key here; its JSON is built from the US properties.
		String json = messageCodesCache.get(locale);
		if (json == null) {
			json = buildMessageCodesJSON(locale);
			messageCodesCache.put(locale, json);
		}
		return json;
	}

	/**
	 * Returns the properties for the given locale, or for US English if the locale is null.
	 */
	private Properties findProperties(Locale locale) {
		if(locale == null) {
			locale = Locale.US;
		}

		return messageSource.getProperties(locale);
	}

    /**
     * Returns a JSON String containing all configured messages for the given locale, or the default English locale if not found.
     */
	private String buildMessageCodesJSON(Locale locale) throws JsonGenerationException, JsonMappingException, IOException {
		if (locale == null) {
			locale = Locale.US;
		}
		Properties props = findProperties(locale);

		// Falls back to US English when the locale has no messages of its own.
		if (props == null || props.isEmpty()) {
			log.info("Using default/English locale for " + locale);
			props = findProperties(null);
		}

		// Calendar strings come from the requested locale even when messages fell back to English,
		// and they overwrite message keys of the same name.
		Properties defaultCalendarStrings = getDefaultCalendarStrings(locale);
		// This mutates the Properties returned by the message source, so that object also gains
		// the calendar keys.
		props.putAll(defaultCalendarStrings);

		// The locale key is language plus country, for example "de_AT", or just "de" when the
		// country is empty.
		return convertPropertiesToJSON(props,
				locale.getLanguage() + (StringUtils.isNotEmpty(locale.getCountry()) ? "_" + locale.getCountry() : ""));
	}

	/**
	 * Converts localized properties to JSON.
	 *
	 * @param props Localized messages.
	 * @param localeKey The locale key to append to the message keys where the message source requires it.
	 * @return The JSON string representation of the properties.
	 */
	private String convertPropertiesToJSON(Properties props, String localeKey)
			throws JsonGenerationException, JsonMappingException, IOException {
		final ObjectMapper jsonMapper = new ObjectMapper(new JsonFactory().configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true));

		// add locale keys to the strings if necessary
		if (messageSource.isAddLocaleToMessage()) {
			Properties propsWithKey = new Properties();
			for (Object key: props.keySet()) {
				Object value = props.get(key);
				if (messageSource.isAddLocaleToMessage((String)key)) {
					// Selected keys get the locale appended, for example "button.save (de_AT)".
					propsWithKey.put(key + " (" + localeKey + ")", value);
				} else {
					propsWithKey.put(key, value);
				}
			}
			props = propsWithKey;
		}

		return jsonMapper.writeValueAsString(props);
	}

	public static Properties getDefaultCalendarStrings(final Locale locale) {
		Properties props = new Properties();
		try {
			final DateFormatSymbols df = new DateFormatSymbols(locale);
			String[] months_short = df.getShortMonths();
			props.put("calendar.months_short", joinDateFromatStrings(months_short));
			String[] months_long = df.getMonths();
			props.put("calendar.months_long", joinDateFromatStrings(months_long));

			String[] weekdays_short = df.getShortWeekdays();
			StringBuilder weekdays_1char = new StringBuilder(100);
			// The short weekday array from DateFormatSymbols has an empty entry at index 0,
			// because Calendar weekdays start at 1; empty entries are skipped.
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
			props.put("calendar.weekdays_medium", joinDateFromatStrings(weekdays_short));
			String[] weekdays_long = df.getWeekdays();
			props.put("calendar.weekdays_long", joinDateFromatStrings(weekdays_long));

			Calendar calendar = Calendar.getInstance(locale);
			// Calendar counts Sunday as 1, so this yields a zero-based weekday, for example Monday
			// gives 1.
			int start_weekday = calendar.getFirstDayOfWeek() - 1;
			props.put("calendar.start_weekday", String.valueOf(start_weekday));

		} catch (MissingResourceException missinResource) {
			log.debug("Can not find DateFormatSymbols for locale " + locale);
		}
	return props;
	}

	/**
	 * Returns null for a null, empty or all-blank array; Properties.put then throws on the null
	 * value.
	 */
	private static String joinDateFromatStrings(final String[] s) {
		if (s == null || s.length == 0) {
			return null;
		} else {
			final List<String> values = new ArrayList<String>(Arrays.asList(s));
			// Removes only the first empty string, which matches the single padding entry of the
			// weekday arrays.
			values.remove("");

			if (values.isEmpty()) {
				return null;
			}

			return StringUtils.join(values, ",");
		}
	}
}
