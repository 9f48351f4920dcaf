package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import com.oblavel.codebeamer.utils.URLCoder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Encodes the map of labels to translate (see {@link SelectReferenceCommand#getLabelMap()}) into a
 * request parameter value and back: the entries as "key=value", joined by '&amp;', keys and values
 * URL-encoded (UTF-8), as the browser's encodeURIComponent writes them.
 */
public class LabelMapEncoder {

	/**
	 * @return the encoded map, null for a null map
	 */
	public String encodeLabelMap(Map<String, String> labelMap) {
		// A null map encodes to null, while an empty map encodes to an empty string and decodes
		// back to an empty map.
		if (labelMap == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> entry : labelMap.entrySet()) {
			if (result.length() > 0) {
				result.append('&');
			}
			// A null value is written as an empty value, so it decodes back as "" and not as null.
			result.append(URLCoder.encode(entry.getKey())).append('=').append(URLCoder.encode(entry.getValue() != null ? entry.getValue() : ""));
		}
		return result.toString();
	}

	/**
	 * @return the decoded map (in the order of the entries), null for a null text
	 */
	public Map<String, String> decodeLabelMap(String encoded) {
		if (encoded == null) {
			return null;
		}
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String entry : encoded.split("&")) {
			// Empty pieces, such as those from "a=1&&b=2" or from an empty text, are skipped.
			if (entry.length() > 0) {
				int eq = entry.indexOf('=');
				// Only the first '=' splits the entry. Later ones stay in the value, and an entry
				// without '=' gets an empty value.
				String key = eq < 0 ? entry : entry.substring(0, eq);
				String value = eq < 0 ? "" : entry.substring(eq + 1);
				result.put(URLCoder.decode(key), URLCoder.decode(value));
			}
		}
		return result;
	}
}
