/*
 * Message-only subtype of WebResourceRootException; handlers catching the parent also catch it.
 */
package com.oblavel.codebeamer.servlet.webdav.base;

@SuppressWarnings("serial")
public class NoPermissionException extends WebResourceRootException {
	public NoPermissionException(String msg) {
		super(msg);
	}
}
