package com.oblavel.codebeamer.controller.admin.logging;

/**
 * Command object for injecting form data to {@link LoggingConfiguratorController} controller.
 */
public class LoggingConfigurationCommand {

	/**
	 * The new set of log4j settings.
	 */
	private String log4jchanges;

	/**
	 * @return The new set of log4j settings.
	 */
	public String getLog4jchanges() {
		return log4jchanges;
	}

	/**
	 * Set the new log4j setting. Will be a serialized version of log4j.properties, compatible with {@link java.util.Properties}.
	 * 
	 * @param log4jchanges The new log4j setting.
	 */
	public void setLog4jchanges(String log4jchanges) {
		// This text is passed as-is to LoggingChangeSupport.changeLogging.
		this.log4jchanges = log4jchanges;
	}
}
