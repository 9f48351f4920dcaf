package com.oblavel.codebeamer.manager;

/**
 * Signals that a directory cannot be copied or moved into its own sub-directory.
 */
public class CopyToSubdirectoryException extends RuntimeException {

	private String path;

	/**
	 * @param path the path of the directory, which is also the message
	 */
	public CopyToSubdirectoryException(String path) {
		// The path doubles as the message, so getMessage and getPath return the same.
		super(path);
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
