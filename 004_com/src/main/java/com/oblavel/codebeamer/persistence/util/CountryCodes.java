package com.oblavel.codebeamer.persistence.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Convert between ISO 3166-1 codes and correspond country names.
 */
public class CountryCodes {
    private static Set<String> countryCodes = new HashSet<>();
    
    /** Map lower case English country names to ISO 3166-1 codes. */
    private static Map<String, String> countryNamesToCodes = new HashMap<>(128);
    
    static {
    	// Each country's English display name is stored in lower case, so name lookups ignore
    	// case.
    	for (String countryCode : Locale.getISOCountries()) {
	        String countryName = new Locale(Locale.ENGLISH.getLanguage(), countryCode).getDisplayCountry(
	            Locale.US);
    		countryNamesToCodes.put(countryName.toLowerCase(), countryCode);
    		countryCodes.add(countryCode);
    	}
    }
    
    /**
     * Convert a country name/code to an ISO 3166-1 country code.
     *
     * @param codeOrName the name or code to convert.
     * @return the ISO 3166-1 country code if given, {@code null} otherwise. Never returns the name.
     */
    public static String getCountryCode(String codeOrName) {
        if (StringUtils.isNotBlank(codeOrName)) {
        	// Codes are matched exactly as given, so "de" is not found as a code and falls through
        	// to the name lookup, which usually returns null.
        	if(countryCodes.contains(codeOrName)) {
        		return codeOrName;
        	} else {
            	return countryNamesToCodes.get(codeOrName.toLowerCase());
        	}
        }

        // A null, empty or blank input gives null.
        return null;
    }

    /**
     * Convert a country ISO 3166-1 code or English name to a country name of the specified language.
     *
     * @param countryName the country code or name to convert to a name.
     * @param locale the locale which language is used for country representation (English = Locale.US is
     *            used if {@code null} is given).
     * @return the localized country name if {@code countryName} is a valid country code or name,
     *		   otherwise returns the specified value
     */
    public static String getCountryName(String countryName, Locale locale) {
    	String countryCode = getCountryCode(countryName);
    	// An unknown name or code is returned unchanged, not as null.
    	if (countryCode != null) {
    		countryName = new Locale(Locale.ENGLISH.getLanguage(), countryCode)
    				.getDisplayCountry(locale != null ? locale : Locale.US);
    	}
    	return countryName;
    }    
}
