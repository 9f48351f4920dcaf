/*
 * Binds a comma-separated string to a fixed-size List of trimmed strings and writes the list back
 * joined by commas.
 */
package com.oblavel.codebeamer.controller.support;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.propertyeditors.StringArrayPropertyEditor;
import org.springframework.util.StringUtils;

/**
 * Parse comma separated string value into a List of trimmed Strings.
 */
public class CommaStringToStringListPropertyEditor extends StringArrayPropertyEditor {
	
	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		// Splits on every comma with no characters deleted, then trims each piece, so "a, b ,c"
		// becomes a, b and c.
		String[] array = StringUtils.delimitedListToStringArray(text, ",", null);
		array = StringUtils.trimArrayElements(array);
		
		setValue(Arrays.asList(array));
	}

    @Override
    public String getAsText() {
        // Joins without spaces, so "a, b" comes back as "a,b".
        return org.apache.commons.lang.StringUtils.join((List<String>)getValue(), ",");
    }

}
