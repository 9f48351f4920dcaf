package com.oblavel.codebeamer.persistence.rdbms;

import com.oblavel.codebeamer.persistence.util.PersistenceException;

/**
 * Signals that a database does not have resources to store UNICODE data.
 */
public class UTF8CapabilityMissingException extends PersistenceException {

	/**
	 * Only a message can be given, so no underlying cause can be attached.
	 */
	public UTF8CapabilityMissingException(String message) {
		super(message);
	}

}
