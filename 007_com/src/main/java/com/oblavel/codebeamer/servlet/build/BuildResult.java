package com.oblavel.codebeamer.servlet.build;

import java.util.Date;

/**
 * The outcome of a build run: whether it succeeded, when it started and ended, and its output and
 * error text.
 */
public class BuildResult {

	/**
	 * These are the only two values getStatus() returns.
	 */
	public static final String SUCCESSFUL = "Successful";
	public static final String FAILED = "Failed";

	private final boolean successful;
	/**
	 * The Date objects are kept and returned as passed, without copies, so a caller that changes
	 * one changes this result.
	 */
	private final Date startDate;
	private final Date endDate;
	private final String output;
	private final String error;

	public BuildResult(boolean successful, Date startDate, Date endDate, String output, String error) {
		this.successful = successful;
		this.startDate = startDate;
		this.endDate = endDate;
		this.output = output;
		this.error = error;
	}

	public boolean isSuccessful() {
		return successful;
	}

	/**
	 * @return the status stored in the build log: {@value #SUCCESSFUL} or {@value #FAILED}
	 */
	public String getStatus() {
		return successful ? SUCCESSFUL : FAILED;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getOutput() {
		return output;
	}

	public String getError() {
		return error;
	}
}
