/*
 * Serializable form that holds a command string and a run count defaulting to 30.
 */
package com.oblavel.codebeamer.controller.form;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class IsqlForm implements Serializable {
	private String command;

	public static final Integer DEFAULT_NUMBER_OF_RUNS = new Integer(30);
	private Integer numberOfRuns = DEFAULT_NUMBER_OF_RUNS;

	public String getCommand() {
		return command;
	}
	public void setCommand(String command) {
		// Trims whitespace and maps null to an empty string, so getCommand does not return null
		// once this setter has run.
		this.command = StringUtils.trimToEmpty(command);
	}
	public Integer getNumberOfRuns() {
		return numberOfRuns;
	}
	public void setNumberOfRuns(Integer numberOfRuns) {
		this.numberOfRuns = numberOfRuns;
	}
}
