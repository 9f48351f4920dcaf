package com.oblavel.codebeamer.utils;

import java.util.ArrayList;

/**
 * This is a static utility class that provides some string functionality.
 */

public class Utils {

	/**
	 * Split a string into pieces at the delimiter character. This always returns
	 * at least one string as the result, even if the delimiter does not occur
	 * within str. (For example, splitting "a" at '.' yields {"a"} and splitting
	 * "a.b" at '.' yields {"a", "b"}.
	 * 
	 * @param str
	 *          the string to split
	 * @param delim
	 *          the character to split the string at
	 * @return an array of strings of the split string
	 */
	public static final String[] splitString(String str, char delim) {
		ArrayList<String> values = new ArrayList<String>(20);

		int begoff = 0;
		int off = 0;

		// The remainder after the last delimiter is added only once a delimiter was seen; for
		// "a.b" this gives {"a","b"}, and for "a." it gives {"a",""}.
		while (off != -1) {
			off = str.indexOf(delim, begoff);

			if (off != -1) {
				values.add(str.substring(begoff, off));
			} else if (values.size() != 0) {
				values.add(str.substring(begoff));
			}

			begoff = off + 1;
		}

		String[] fields = null;

		// No delimiter at all returns the whole string as the single element.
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
	 * Return the longest identifier from the start of a string, where letters,
	 * digits, '_', '$' and '.' are accepted.
	 * 
	 * @param atp	 input string
	 * 
	 * @return a string containing the longest possible identifier
	 */
	public static final String getIDPart(final String atp) {
		char[] nm = atp.toCharArray();
		int idl = 0;
		int maxlen = nm.length;

		for (; idl < maxlen; ++idl) {
			char c = nm[idl];

			// Stops at the first character that is not allowed; "foo.bar(x)" gives "foo.bar", and
			// a leading disallowed character gives "".
			if (!Character.isLetterOrDigit(c) && (c != '_') && (c != '$') && (c != '.')) {
				break;
			}
		}

		String id = new String(nm, 0, idl);
		return id;
	}
}
