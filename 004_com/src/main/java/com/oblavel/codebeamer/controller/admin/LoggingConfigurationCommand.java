/*
 * Form-backing bean that holds the log4j properties text an admin submits for reconfiguration.
 */
package com.oblavel.codebeamer.controller.admin;

public class LoggingConfigurationCommand {
	private String log4jchanges;
	
	public String getLog4jchanges() {
		return log4jchanges;
	}
	public void setLog4jchanges(String log4jchanges) {
		this.log4jchanges = log4jchanges;
	}
}
