package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.config.KnowledgeBaseLinks;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class Utils {

	/**
	 * Split String into tokens using specified separator.
	 * Returns one element array that contains the specified string if not separator found.
	 *
	 * @param str		String to split
	 * @param separator	separator used to split the strinfg
	 * @return array of strings
	 */
	public static final String[] splitString(String str, char separator) {
		// Null str throws. With no separator found the one-element array holds str itself. Empty
		// parts are kept, e.g. "a,,b" gives ["a","","b"] and "a," gives ["a",""].
		ArrayList<String> values = new ArrayList<String>(20);
		int begoff = 0;
		int off = 0;
		while (off != -1) {
			off = str.indexOf(separator, begoff);
			if (off != -1) {
				 // not last element
				values.add(str.substring(begoff, off));
			} else if (values.size() != 0) {
				 // last element
				values.add(str.substring(begoff));
			}
			// When off is -1 this sets begoff to 0, but the loop ends here anyway.
			begoff = off + 1;
		}

		String[] fields = null;
		if (values.size() == 0) {
			fields = new String[1];
			fields[0] = str;
		} else {
			fields = new String[values.size()];
			values.toArray(fields);
		}
		return fields;
	}

	/**
	 * Return the longest substring from beginning of a String containing an identificator.
	 *
	 * @param atp string to test - the method use String.toCharArray internally
	 * @return substring containing letters, digits, underscores (_), dollar signs ($) and dots (.)
	 */
	public static final String getIDPart(String atp) {
		// Stops at the first char that is not a letter, digit, '_', '$' or '.'; "foo.bar(x)" gives
		// "foo.bar". Null input throws.
		char c;
		char[] nm = atp.toCharArray();
		int idl = 0;
		int maxlen = nm.length;

		for (; idl < maxlen; idl++) {
			c = nm[idl];
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '.')
				break;
		}

		return new String(nm, 0, idl);
	}

	/**
	 * Appends the number of the vitems in parenthesis to the given label.
	 * If the number is greater than 0.
	 *
	 * @param label
	 * @param count
	 */
	public static final String getTabLabelWithCount(String label, Integer count) {
		// A null count throws on unboxing. Zero or negative counts return the label unchanged;
		// label "Items" with 3 gives "Items (3)".
		if (count > 0) {
			StringBuilder sb = new StringBuilder(label.length() + count.toString().length() + 5);
			return sb.append(label).append(" (").append(count).append(")").toString();
		} else {
		    return label;
		}
	}
	
	/**
	 * Returns the String itself escaped for HTML or the default value if the input string is emtpy.
	 * @param label a text string
	 * @param defaultStr the default value returned if the label is empty
	 * @return an escaped String or the default value
	 */
	public static final String getStringWithDefaultValue(String label, String defaultStr) {
	    // Only a non-empty label is HTML-escaped; the default is returned unescaped.
	    return StringUtils.isNotEmpty(label) ? StringEscapeUtils.escapeHtml(label) : defaultStr;
	}

	public static final String getKnowledgeBaseUrl(String url, String functionalityParameter) {
		// A name that is not a Functionality constant throws IllegalArgumentException. An empty
		// name passes null.
		KnowledgeBaseLinks.Functionality functionality =
				StringUtils.isNotEmpty(functionalityParameter) ? KnowledgeBaseLinks.Functionality.valueOf(functionalityParameter) : null;

		return KnowledgeBaseLinks.getInstance().getUrl(url, functionality);
	}
}
