/*
 * Unchecked resource-root exception built on CodebeamerRuntimeException, taking a message and
 * optionally a cause.
 */
package com.oblavel.codebeamer.servlet.webdav.base;

import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

public class WebResourceRootException extends CodebeamerRuntimeException {

	public WebResourceRootException(String msg) {
		super(msg);
	}

	public WebResourceRootException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
