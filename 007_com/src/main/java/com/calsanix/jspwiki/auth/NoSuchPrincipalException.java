package com.calsanix.jspwiki.auth;

import com.calsanix.jspwiki.WikiException;

/**
 * Thrown when a user or group asked for does not exist.
 */
public class NoSuchPrincipalException extends WikiException {
	private static final long serialVersionUID = 1L;

	public NoSuchPrincipalException(String message) {
		// GroupDatabase.delete declares this for a group that does not exist.
		super(message);
	}
}
