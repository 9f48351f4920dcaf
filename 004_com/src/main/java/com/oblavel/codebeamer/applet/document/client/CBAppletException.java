/*
 * Checked error that CBApplet.showError throws after the user has already seen the dialog.
 */
package com.oblavel.codebeamer.applet.document.client;

/**
 * Applet error
 */
public class CBAppletException extends Exception {

	private static final long serialVersionUID = 1L;

	public CBAppletException() {
	}

	public CBAppletException(String msg) {
		super(msg);
	}

}
