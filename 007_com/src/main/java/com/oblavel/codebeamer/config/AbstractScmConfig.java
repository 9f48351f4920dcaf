package com.oblavel.codebeamer.config;

public class AbstractScmConfig {
	/**
	 * Read once at class load; falls back to "codebeamer" when the user.name system property is
	 * unset.
	 */
	private final static String userName = System.getProperty("user.name", "codebeamer");
	private String encoding;
	
	/**
	 * @return The name of the system user that runs the application
	 */
	public String getSystemUserName() {
		return userName;
	}
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getEncoding() {
		return encoding;
	}

}
