package com.oblavel.codebeamer.config;

/**
 * Common parts of SCM configuration
 */
public class AbstractScmConfig {
	
	/**
	 * Character encoding of the SCM
	 */
	private String encoding;

	/**
	 * A null encoding is stored as given; readers fall back to their own defaults.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getEncoding() {
		return this.encoding;
	}

}
