package com.oblavel.codebeamer.controller.support;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;

/**
 * Binds a request parameter to a Boolean, where any non-blank value (e.g. a checkbox sending "on") means true,
 * and a blank or missing value means false.
 */
public class AnyValueIsTrueBooleanPropertyEditor extends PropertyEditorSupport {

	public String getAsText() {
		// A null value gives "false".
		return String.valueOf(Boolean.TRUE.equals(getValue()));
	}

	public void setAsText(String text) throws IllegalArgumentException {
		// Example: the text "false" also gives true, since only blank or null text means false.
		setValue(Boolean.valueOf(StringUtils.isNotBlank(text)));
	}

}
