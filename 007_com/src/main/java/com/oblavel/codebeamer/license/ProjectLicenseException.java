package com.oblavel.codebeamer.license;

/**
 * Security exception raised on project license problems.
 */
public class ProjectLicenseException extends SecurityException {

	/**
	 * @param	cause
	 */
	public ProjectLicenseException(Throwable cause) {
		// A null cause throws a NullPointerException here.
		super(cause.getMessage(), cause);
	}
	
	/**
	 * @param	message
	 */
	public ProjectLicenseException(String message) {
		super(message);
	}
	
	/**
	 * @param	message
	 * @param	cause
	 */
	public ProjectLicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
