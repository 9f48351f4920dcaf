package com.calsanix.jspwiki;

/**
 * Base class of the checked exceptions of the wiki engine.
 */
public class WikiException extends Exception {
	private static final long serialVersionUID = 1L;

	public WikiException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, as when a configured class cannot be created.
	 */
	public WikiException(String message, Throwable cause) {
		super(message, cause);
	}
}
