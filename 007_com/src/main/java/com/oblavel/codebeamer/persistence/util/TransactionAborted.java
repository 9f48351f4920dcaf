package com.oblavel.codebeamer.persistence.util;

import org.springframework.transaction.TransactionException;

/**
 * The <i>TransactionAborted</i> exception is an unchecked wrapper for a checked exception
 * thrown from a transaction body, so it can be thrown without having to add a <code>throws</code>
 * clause to any transaction body.
 *
 *  The <i>TransactionAborted</i> object is just an implementation detail.
 */
@SuppressWarnings("serial")
public class TransactionAborted extends TransactionException {
	/**
	 * The wrapped checked exception stays available as the cause.
	 */
	public TransactionAborted(final String msg, final Throwable cause) {
		super(msg, cause);
	}
}
