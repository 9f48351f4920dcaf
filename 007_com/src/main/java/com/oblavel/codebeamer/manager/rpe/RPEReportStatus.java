/*
 * Report lifecycle states, each carrying the display name that findStatus matches, ignoring case,
 * against a tracker's status option names.
 */
package com.oblavel.codebeamer.manager.rpe;

/**
 * RPE Report Status
 */
public enum RPEReportStatus {

	NEW("New"),
	IDLE("Idle"),
	IN_PROGRESS("In progress"),
	SUCCESSFUL("Successful"),
	INTERRUPTED("Interrupted"),
	ERROR("Error"),
	CLOSED("Closed");

	private String defaultName;
	
	
	private RPEReportStatus(String defaultName) {
		this.defaultName = defaultName;
	}


	public String getDefaultName() {
		return this.defaultName;
	}
	
}
