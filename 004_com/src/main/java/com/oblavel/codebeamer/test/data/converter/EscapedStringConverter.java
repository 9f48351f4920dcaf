/*
 * Turns any non-null value into its text with each escaped newline made a real line break and
 * outer whitespace trimmed; null stays null.
 */
package com.oblavel.codebeamer.test.data.converter;

import org.apache.commons.beanutils.Converter;
import org.apache.commons.lang.StringUtils;

public class EscapedStringConverter implements Converter {

	@Override
	public Object convert(Class type, Object obj) {
		if (obj == null) {
			return null;
		}

		String result = obj.toString();
		// Runs before the plain replacement so a space after the escape is dropped too.
		result = StringUtils.replace(result, "\\n ", "\n");
		result = StringUtils.replace(result, "\\n", "\n");
		result = StringUtils.trim(result);
		return result;
	}
}
