package com.oblavel.codebeamer.cti.managers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * Phone utility class for normalizing phone numbers
 */
public class PhoneUtils {

	/**
	 * POJO capsulating calling codes for each country
	 */
	public static class CallingCodes implements Serializable {

		private String country;
		private String code;
		private String idd;
		private String ndd;

		/**
		 * Expects tab-separated country, calling code, IDD, NDD; missing or blank columns stay
		 * null, and tokens after the fourth are ignored.
		 */
		public CallingCodes(String line) {
			if (line != null) {
				String[] tokens = StringUtils.splitPreserveAllTokens(line, '\t');
				for (int i = 0; i < 4 && i < tokens.length; i++) {
					String token = StringUtils.trimToNull(tokens[i]);
					switch (i) {
						case 0:
							this.country = token;
							break;
						case 1:
							this.code = token;
							break;
						case 2:
							this.idd = token;
							break;
						default:
							this.ndd = token;
					}
				}
			}
		}

		public String getCountry() {
			return country;
		}

		public String getCode() {
			return code;
		}

		public String getIdd() {
			return idd;
		}

		public String getNdd() {
			return ndd;
		}

		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer(16);
			
			buf.append(getCountry()).append(": ")
				.append(StringUtils.defaultString(getIdd()))
				.append("+")
				.append(getCode());			
			if (getNdd() != null) {
				buf.append("(").append(getNdd()).append(")");
			}
			return buf.toString();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			// Equality depends on the country only, although hashCode is inherited from Object.
			if (obj instanceof CallingCodes) {
				return StringUtils.equals(getCountry(), ((CallingCodes) obj).getCountry());
			}
			return false;
		}
	}

	public static final Map<String, CallingCodes> codesPerCountry;
	static {
		// Loaded once at class initialization; a missing resource yields an empty map, so every
		// lookup returns null.
		codesPerCountry = Collections.unmodifiableMap(loadCodesPerCountry(PhoneUtils.class.getResourceAsStream("CallingCodes.properties")));
	}

	public static Map<String, CallingCodes> getCodesPerCountry() {
		return codesPerCountry;
	}

	/**
	 * @param country a two-letter country code (ISO 3166-1 alpha-2)
	 * @return  {@link CallingCodes}
	 */
	public static CallingCodes getCallingCodes(String country) {
		// Keys are matched exactly as written in the resource, so the case of the country code
		// matters.
		return StringUtils.isEmpty(country) ? null : codesPerCountry.get(country);
	}

	/**
	 * @param country {@link Locale} 
	 * @return
	 */
	public static CallingCodes getCallingCodes(Locale country) {
		return country == null ? null : getCallingCodes(country.getCountry());
	}

	/**
	 * Uses the current default {@link Locale} (see {@link Locale#getDefault()}) to normalize the given phone number
	 * 
	 * @param phoneNo
	 * @return
	 * @see #normalizePhoneNo(String, Locale)
	 */
	public static String normalizePhoneNo(String phoneNo) {
		return normalizePhoneNo(phoneNo, getCallingCodes(Locale.getDefault()));
	}

	/**
	 * Normalizes the given phoneNo to contain IDD+Country-Code.<br>
	 * Also searches for given country calling codes
	 * 
	 * @param phoneNo
	 * @param country {@link Locale} POJO containing the country, if {@code null} only the digits are kept
	 * @return
	 */
	public static String normalizePhoneNo(String phoneNo, Locale country) {
		return normalizePhoneNo(phoneNo, getCallingCodes(country));
	}

	/**
	 * Normalizes the given phoneNo to contain IDD+Country-Code.<br>
	 * Also searches for given country calling codes
	 * 
	 * @param phoneNo
	 * @param country a two-letter country code (ISO 3166-1 alpha-2)
	 * @return
	 */
	public static String normalizePhoneNo(String phoneNo, String country) {
		return normalizePhoneNo(phoneNo, getCallingCodes(country));
	}

	/**
	 * Normalizes the given phone number: keeps only the digits, replaces a leading plus sign by the IDD, and prefixes
	 * numbers not starting with the IDD by IDD and country code (replacing a leading NDD).
	 * 
	 * @param phoneNo
	 * @param country {@link CallingCodes} POJO containing the calling codes of the country, can be {@code null}
	 * @return
	 */
	public static String normalizePhoneNo(String phoneNo, CallingCodes country) {
		if (phoneNo != null && phoneNo.length() > 0) {
			StringBuffer normalized = new StringBuffer(phoneNo.length());
			for (int i = 0; i < phoneNo.length(); i++) {
				char c = phoneNo.charAt(i);
				// Only a plus before any digit is turned into the IDD; a later plus is dropped,
				// and without an IDD the plus simply vanishes.
				if (c == '+' && normalized.length() == 0) {
					if (country != null && StringUtils.isNotBlank(country.getIdd())) {
						normalized.append(country.getIdd());
					}
				} else if (Character.isDigit(c)) {
					normalized.append(c);
				}
			}
			phoneNo = normalized.toString();
			// Numbers already beginning with the IDD are assumed international and left as digits
			// only.
			if (country != null && StringUtils.isNotBlank(country.getIdd()) && !phoneNo.startsWith(country.getIdd())) {
				// add IDD+Code in front of the number
				if (StringUtils.isNotBlank(country.getNdd()) && phoneNo.startsWith(country.getNdd())) {
					// replace the NDD by IDD!
					normalized.replace(0, country.getNdd().length(), country.getIdd());
				} else {
					// A number with neither prefix is taken as local: "1234" turns into "001234",
					// then "00361234".
					normalized.insert(0, country.getIdd());
				}
				// The code goes right after the IDD in both branches, which is why the IDD was
				// placed at index 0 first.
				phoneNo = normalized.insert(country.getIdd().length(), country.getCode()).toString();
			}
		}
		return phoneNo;
	}

	public static Map<String, CallingCodes> loadCodesPerCountry(InputStream input) {
		Map<String, CallingCodes> result = Collections.emptyMap();
		// Load list of calling codes per 2-letter country codes
		if (input != null) {
			result = new HashMap<String, CallingCodes>(256);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(input, "ISO-8859-1"));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						// Blank lines and lines starting with # are comments and skipped; entries
						// lacking a country or code are also dropped.
						if (!line.startsWith("#") && !line.equals("")) {
							CallingCodes codes = new CallingCodes(line);
							if (codes.getCountry() != null && codes.getCode() != null) {
								result.put(codes.getCountry(), codes);
							}
						}
					}
				} finally {
					// The reader is closed even when a read fails; an IOException keeps whatever
					// entries were read so far.
					reader.close();
				}
			} catch (IOException ex) {
			}
		}

		return result;
	}
}
