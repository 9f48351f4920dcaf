/*
 * Subclass of CodebeamerException for this audit package; both constructors only forward to the
 * superclass, one with a message.
 */
package com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail;

import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;

public class TrackerHistoryAuditAccessException extends CodebeamerException {
	public TrackerHistoryAuditAccessException() {
		super();
	}
	
	public TrackerHistoryAuditAccessException(String message) {
		super(message);
	}
}
