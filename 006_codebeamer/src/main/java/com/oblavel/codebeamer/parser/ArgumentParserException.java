/*
 * Checked exception for command-line errors: it is raised for a missing required option or a
 * missing value, and it wraps the library's parse errors so callers catch one type.
 */
package com.oblavel.codebeamer.parser;

public class ArgumentParserException extends Exception {

	private static final long serialVersionUID = -76271858525373007L;

	public ArgumentParserException() {
		
	}

	public ArgumentParserException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public ArgumentParserException(String message, Throwable cause) {
		super(message, cause);
	}

	public ArgumentParserException(String message) {
		super(message);
	}

	public ArgumentParserException(Throwable cause) {
		super(cause);
	}

}
