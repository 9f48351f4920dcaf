/*
 * Reports failures from the document version-control code, with a message, a cause, or both.
 */
package com.oblavel.codebeamer.servlet.docs;

public class DocumentSccException extends Exception{

	public DocumentSccException() {
		super();
	}

	public DocumentSccException(String message) {
		super(message);
	}

	public DocumentSccException(Throwable cause) {
		super(cause);
	}


	public DocumentSccException(String message, Throwable cause) {
		super(message, cause);
	}
}
