package com.oblavel.codebeamer.persistence.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class for querying languages by name/code.
 *
 */
public class LanguageCodes {
	
	/** The set of available language codes. */
	private static Set<String> languageCodes = new HashSet<String>();
	
	/** Map for looking up a language code of the specified name. */
	private static Map<String, String> languageNamesToCodes = new HashMap<String, String>(128);
	
	// enumerate all known languages
	static {
		// Names come from the default locale, so lookup by name only works for names in that
		// locale's language.
		for (String languageCode : Locale.getISOLanguages()) {
			String languageName = new Locale(languageCode).getDisplayLanguage();
			
			languageNamesToCodes.put(languageName.toLowerCase(), languageCode);
			languageCodes.add(languageCode);
		}
	}
	
	/**
	 * Returns the language code of a language name or of a language code.
	 *
	 * @param codeOrName the name or code of the language
	 * @return the language code
	 */
	public static String getLanguageCode(String codeOrName) {
		if (StringUtils.isNotBlank(codeOrName)) {
			// Codes match case-sensitively, while names match case-insensitively.
			if (languageCodes.contains(codeOrName)) {
				return codeOrName; // it's a language code
			} else {
				// let's see if it's a name
				String code = languageNamesToCodes.get(codeOrName.toLowerCase());
				
				return code;
			}
		}
		return null;
	}
	
	/**
	 * Returns the name of the language by its name or its code.
	 * 
	 * @param languageName the name or the code of the language
	 * @param locale the target locale
	 * @return the name of the language in the given locale
	 */
	public static String getLanguageName(String languageName, Locale locale) {
		String languageCode = getLanguageCode(languageName);
		
		if (languageCode != null) {
			// Without a locale, the name is given in US English; an unknown input is returned
			// unchanged.
			languageName = new Locale(languageCode).getDisplayLanguage(locale != null ? locale : Locale.US);
		}
		
		return languageName;
	}

}
