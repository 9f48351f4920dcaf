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
 * Utility class to help normalize phone numbers and consult telephony country codes.
 */
public class PhoneUtils {

    public static class CallingCodes implements Serializable {

    	/** Country key the codes are looked up by. */
    	private String country;

    	/** Country calling code (+). */
    	private String code;

    	/** International direct dial prefix. */
    	private String idd;

    	/** National direct dial prefix. */
    	private String ndd;

    	public CallingCodes(String line) {
    		if (line != null) {
	    		String[] tokens = StringUtils.splitPreserveAllTokens(line, '\t');

				// Tokens are read in order country, calling code, IDD, NDD; extra tokens are
				// ignored and empty ones become null.
				for(int i=0; i < 4 && i < tokens.length; i++) {
					String token = StringUtils.trimToNull(tokens[i]);
					switch(i) {
					case 0:
						country = token;
						break;
					case 1:
						code = token;
						break;
					case 2:
						idd = token;
						break;
					default:
						ndd = token;
						break;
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
			buf.append(getCountry()).append(": ").append(StringUtils.defaultString(getIdd())).append("+").append(getCode());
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

			if (obj instanceof CallingCodes ) {
				return StringUtils.equals(getCountry(), ((CallingCodes)obj).getCountry());
			}

			return false;
		}
    }

	/**
	 * Loaded once when the class initializes; a missing resource gives an empty map and every
	 * lookup then yields null.
	 */
	public static final Map<String, CallingCodes> codesPerCountry = Collections.unmodifiableMap(
				loadCodesPerCountry(PhoneUtils.class.getResourceAsStream("CallingCodes.properties"))
	);

	public static Map<String, CallingCodes> getCodesPerCountry() {
		return codesPerCountry;
	}

	/**
	 * Get calling codes for given country as ISO 3166-1 alpha-2 country code
	 */
	public static CallingCodes getCallingCodes(String country) {
		// An empty or null country, or one absent from the table, yields null, and normalization
		// then only strips non-digits.
		return (StringUtils.isEmpty(country)) ? null : codesPerCountry.get(country);
	}

	public static CallingCodes getCallingCodes(Locale country) {
		return (country == null) ? null : getCallingCodes(country.getCountry());
	}
	/**
	 * Normalize phoneNo number, using the default locale as country. Removes non-digits and puts default country
	 * calling code if missing.
	 *
	 * @param phoneNo the phone number to normalize
	 *
	 * @return the phone number in canonical form: it starts with countryIDD+countryCallingCode.
	 */
	public static String normalizePhoneNo(String phoneNo) {
		return normalizePhoneNo(phoneNo, getCallingCodes(Locale.getDefault()));
	}

	/**
	 * Normalize phoneNo number. Removes non-digits and puts default country calling code if missing.
	 *
	 * @param phoneNo the phone number to normalize
	 * @param country the locale whose country to assume
	 *
	 * @return the phone number in canonical form: it starts with countryIDD+countryCallingCode.
	 */
	public static String normalizePhoneNo(String phoneNo, Locale country) {
		return normalizePhoneNo(phoneNo, getCallingCodes(country));
	}

	/**
	 * Normalize phoneNo number. Removes non-digits and puts default country calling code if missing.
	 *
	 * @param phoneNo the phone number to normalize
	 * @param country the country to assume (as country ISO 3166-1 code)
	 *
	 * @return the phone number in canonical form: it starts with countryIDD+countryCallingCode.
	 */
	public static String normalizePhoneNo(String phoneNo, String country) {
		return normalizePhoneNo(phoneNo, getCallingCodes(country));
	}

	/**
	 * Normalize phoneNo number. Removes non-digits and puts default country calling code if missing.
	 *
	 * @param phoneNo the phone number to normalize
	 * @param codes the calling code descriptor of the country to consider
	 *
	 * @return the phone number in canonical form: it starts with countryIDD+countryCallingCode.
	 */
	public static String normalizePhoneNo(String phoneNo, CallingCodes codes) {
		if ((phoneNo != null) && (phoneNo.length() > 0)) {
			final StringBuffer normalized = new StringBuffer(phoneNo.length());
			for(int i=0; i < phoneNo.length(); ++i) {
				char c = phoneNo.charAt(i);
				// Only a '+' before any digit is kept, replaced by the IDD; later '+' signs are
				// dropped like other non-digits.
				if ((c == '+') && (normalized.length() == 0)) {
					//	A leading '+' stands for the IDD
					if ((codes != null) && StringUtils.isNotBlank(codes.getIdd())) {
						normalized.append(codes.getIdd());
					}
				}
				else if (Character.isDigit(c)) {
					//	Drop any non-digit characters
					normalized.append(c);
				}
			}

			phoneNo = normalized.toString();

			// Example with IDD "00", NDD "0", code "36": "06 1 234" becomes "061234", the NDD is
			// replaced giving "001234", then the code is inserted giving "00361234". A number
			// already starting with the IDD is left as is.
			if ((codes != null) && StringUtils.isNotBlank(codes.getIdd()) && !phoneNo.startsWith(codes.getIdd())) {
				//	No IDD at the begin of the number
				if (StringUtils.isNotBlank(codes.getNdd()) && phoneNo.startsWith(codes.getNdd())) {
					//	Replace national prefix with the IDD
					normalized.replace(0, codes.getNdd().length(), codes.getIdd());
				}
				else {
					//	Prepend the IDD for given country prior the number
					normalized.insert(0, codes.getIdd());
				}

				//	Inject the country calling code after the IDD prefix
				phoneNo = normalized.insert(codes.getIdd().length(), codes.getCode()).toString();
			}
		}

		// Null or empty input is returned unchanged.
		return phoneNo;
	}

	/**
	 * Load phone number calling codes tab delimited data from a stream.
	 */
	public static Map<String, CallingCodes> loadCodesPerCountry(InputStream input) {
		Map<String, CallingCodes> result = Collections.emptyMap();

		if (input != null) {
			result = new HashMap<>(256);

			BufferedReader reader;
			try {
				reader = new BufferedReader(new InputStreamReader(input, "ISO-8859-1"));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						// Comment lines starting with '#' and blank lines are skipped; a row
						// lacking country or code is dropped, and a later row for the same country
						// replaces an earlier one.
						if (!line.startsWith("#") && !line.equals("")) {
							CallingCodes codes = new CallingCodes(line);
			    			if ((codes.getCountry() != null) && (codes.getCode() != null)) {
			    				result.put(codes.getCountry(), codes);
			    			}
						}
					}
				}
				finally {
					reader.close();
				}
			}
			catch (IOException ex) {
				//	Ignored: return the codes read so far
			}
		}
		return result;
	}
}
