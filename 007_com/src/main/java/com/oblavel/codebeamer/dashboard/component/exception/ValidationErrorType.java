package com.oblavel.codebeamer.dashboard.component.exception;

/**
 * Kinds of widget attribute validation errors; the name is the suffix of the message key
 * "widget.editor.field.error.&lt;name&gt;".
 */
public enum ValidationErrorType {
	/**
	 * Renaming a constant changes the message key it resolves to.
	 */
	NOT_PRESENT,
	NOT_INTEGER,
	NUMBER_OUT_OF_BOUNDS,
	BAD_DATE_RANGE,
	UNKNOWN
}
