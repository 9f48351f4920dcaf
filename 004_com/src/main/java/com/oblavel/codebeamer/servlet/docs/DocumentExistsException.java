package com.oblavel.codebeamer.servlet.docs;

/**
 * Exception thrown when an artifact by that path already exists
 */
public class DocumentExistsException extends RuntimeException {

	/**
	 * The path is stored as the exception message and returned by getPath.
	 */
	public DocumentExistsException(String path) {
		super(path);
	}

	public String getPath() {
		return getMessage();
	}
}
