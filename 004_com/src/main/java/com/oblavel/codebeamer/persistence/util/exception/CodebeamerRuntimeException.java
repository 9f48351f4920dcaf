package com.oblavel.codebeamer.persistence.util.exception;

import org.apache.log4j.Level;

/**
 * The base RuntimeException for Codebeamer, when this is a runtime exception.
 */
public class CodebeamerRuntimeException extends RuntimeException implements IExceptionWithLogLevel {
	private Level logLevel;

	/**
	 * @see java.lang.Exception#Exception()
	 */
	public CodebeamerRuntimeException() {
		// Unchecked, so it can cross methods that do not declare it. Every constructor passes its
		// arguments unchanged to RuntimeException.
		super();
	}
	/**
	 * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
	 */
	public CodebeamerRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
	/**
	 * @see java.lang.Exception#Exception(java.lang.String)
	 */
	public CodebeamerRuntimeException(String message) {
		super(message);
	}
	/**
	 * @see java.lang.Exception#Exception(java.lang.Throwable)
	 */
	public CodebeamerRuntimeException(Throwable cause) {
		super(cause);
	}

	@Override
	public Level getLogLevel() {
		return logLevel;
	}

	/**
	 * @return this exception, logged at the given level
	 */
	public CodebeamerRuntimeException setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
		return this;
	}
}
