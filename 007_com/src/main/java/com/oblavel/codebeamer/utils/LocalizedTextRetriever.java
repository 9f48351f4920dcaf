package com.oblavel.codebeamer.utils;

import java.util.Locale;

/**
 * Retrieves localized texts by their key.
 *
 * @see DefaultLocalizedTextRetriever
 */
public interface LocalizedTextRetriever {

	/**
	 * @param locale the locale
	 * @param key the key of the localized text
	 * @param text the default text if the localized text cannot be found
	 * @param args the arguments for resolving optional parts in the text
	 * @return the localized text or the default text
	 */
	String getText(Locale locale, String key, String text, Object... args);

	/**
	 * @param locales the locales in decreasing priority order
	 * @param key the key of the localized text
	 * @param text the default text if the localized text cannot be found
	 * @param args the arguments for resolving optional parts in the text
	 * @return the localized text or the default text
	 */
	String getText(Locale[] locales, String key, String text, Object... args);
}
