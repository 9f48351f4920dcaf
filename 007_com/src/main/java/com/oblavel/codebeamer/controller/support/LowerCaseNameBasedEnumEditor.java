package com.oblavel.codebeamer.controller.support;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;

/**
 * Parses a lower case enum name (e.g. "open") into the enum constant, and writes it back in lower case.
 */
public class LowerCaseNameBasedEnumEditor<E extends Enum<E>> extends PropertyEditorSupport {

	private Class<E> clazz;

	public LowerCaseNameBasedEnumEditor(Class<E> clazz) {
		this.clazz = clazz;
	}

	/**
	 * @return the lower case name of the enum constant, or "" for null.
	 */
	public String getAsText() {
		Enum<?> value = (Enum<?>) getValue();
		return value != null ? value.name().toLowerCase() : "";
	}

	/**
	 * Blank or null text gives null; an unknown name throws IllegalArgumentException.
	 */
	public void setAsText(String text) throws IllegalArgumentException {
		text = StringUtils.trimToNull(text);
		// The trimmed text is upper-cased, so " In_Progress " parses as IN_PROGRESS. A constant
		// whose name has lower case letters can never be matched.
		setValue(text != null ? Enum.valueOf(clazz, text.toUpperCase()) : null);
	}

}
