package com.oblavel.codebeamer.persistence.util.exception;

/**
 * The base exception for every Codebeamer Exception.
 */
public class CodebeamerException extends Exception {
	/**
	 * @see java.lang.Exception#Exception()
	 */
	public CodebeamerException() {
		// Checked counterpart of CodebeamerRuntimeException, so callers must declare or catch it;
		// every constructor passes its arguments unchanged to Exception.
		super();
	}
	/**
	 * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
	 */
	public CodebeamerException(String message, Throwable cause) {
		super(message, cause);
	}
	/**
	 * @see java.lang.Exception#Exception(java.lang.String)
	 */
	public CodebeamerException(String message) {
		super(message);
	}
	/**
	 * @see java.lang.Exception#Exception(java.lang.Throwable)
	 */
	public CodebeamerException(Throwable cause) {
		super(cause);
	}


}
