package com.oblavel.codebeamer.installer;

import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;

/**
 * Thrown when the installer cannot connect to the configured database.
 */
@SuppressWarnings("serial")
public class DatabaseConnectionException extends CodebeamerException {

	public DatabaseConnectionException(String message) {
		// Only a message is carried; no underlying cause is attached.
		super(message);
	}
}
