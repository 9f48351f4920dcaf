/*
 * Each constant defines a short flag, a long flag, whether the option takes a value, its help text
 * and whether it is required. ArgumentParserImpl registers and validates every constant, so adding
 * one here adds a command-line option.
 */
package com.oblavel.codebeamer.parser;

public enum Option {

	ENDPOINT("e", "endpoint", true, "the codeBeamer endpoint server address (eg. https://codebeamer.com/cb)", true),
	PROJECT_ID("pr", "projectId", true, "Target project id where the application should inject the input data", true),
	TRACKER_ID("tr", "trackerId", true, "Target tacker id where the application should inject the input data", true),
	USERNAME("u", "username", true, "login user account name", true),
	PASSWORD("p", "password", true, "login user password", true),
	FILE_NAME("f", "fielname", true, "Input file data in csv format", true);
	
	private String opt;
	private String longOpt;
	private boolean hasArg;
	private String helpMsg;
	/**
	 * This flag is not passed to the library when options are registered; only
	 * ArgumentParserImpl.validate enforces it.
	 */
	private boolean required;
	
	private Option(String opt, String longOpt, boolean hasArg, String helpMsg, boolean required) {
		this.opt = opt;
		this.longOpt = longOpt;
		this.hasArg = hasArg;
		this.helpMsg = helpMsg;
		this.required = required;
	}
	
	public String getOpt() {
		return opt;
	}
	
	public String getLongOpt() {
		return longOpt;
	}
	
	public boolean isHasArg() {
		return hasArg;
	}
	
	public String getHelpMsg() {
		return helpMsg;
	}
	
	public boolean isRequired() {
		return required;
	}
	
}
