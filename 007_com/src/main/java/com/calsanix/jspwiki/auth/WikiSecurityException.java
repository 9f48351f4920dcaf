package com.calsanix.jspwiki.auth;

import com.calsanix.jspwiki.WikiException;

/**
 * Thrown when a user, group or permission operation of the wiki fails.
 */
public class WikiSecurityException extends WikiException {
	private static final long serialVersionUID = 1L;

	public WikiSecurityException(String message) {
		// Every GroupDatabase operation declares this for its failures.
		super(message);
	}
}
