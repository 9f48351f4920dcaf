package com.oblavel.codebeamer.search.handler;

/**
 * A document could not be read by its DocumentHandler.
 */
public class DocumentHandlerException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message then comes from the cause's toString(), as Throwable sets it.
	 */
	public DocumentHandlerException(Throwable cause) {
		super(cause);
	}

	public DocumentHandlerException(String message, Throwable cause) {
		super(message, cause);
	}
}
