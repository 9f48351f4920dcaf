package com.oblavel.codebeamer.remoting.client;

import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

/**
 * Thrown when the connection to the remote API can't be (re)established.
 */
public class CodebeamerConnectionException extends CodebeamerRuntimeException {

	/**
	 * Unchecked, so callers need not declare it. The cause carries the underlying failure.
	 */
	public CodebeamerConnectionException(Throwable cause) {
		super(cause);
	}
}
