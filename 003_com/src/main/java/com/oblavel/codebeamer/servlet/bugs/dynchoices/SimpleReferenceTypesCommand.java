/*
 * Holds the form state for choosing where a field's choices come from. simpleReferenceType carries
 * one of the four type constants, and selectedTrackerId and selectedCMDBId carry the tracker that
 * the tracker-based or CMDB-based choice points at.
 */
package com.oblavel.codebeamer.servlet.bugs.dynchoices;

/**
 * Command object for the SimpleReferenceTypesController class.
 */
public class SimpleReferenceTypesCommand extends ReferenceTypesCommand {

	// Constants
	public static final String TYPE_USER_BASED = "USER_BASED";
	public static final String TYPE_STATIC = "STATIC";
	public static final String TYPE_CMDB_BASED = "CMDB_BASED";
	public static final String TYPE_TRACKER_BASED = "TRACKER_BASED";

	/**
	 * Starts as TYPE_STATIC, so a form bound without this parameter takes the static branch of the
	 * controller's validateAndSave instead of reaching its AssertionError.
	 */
	private String simpleReferenceType = TYPE_STATIC; // by default, say "static values"

	/**
	 * Null means no choice yet. The controller rejects a TRACKER_BASED or CMDB_BASED save while
	 * the matching id is still null.
	 */
	private Integer selectedCMDBId = null;
	private Integer selectedTrackerId = null;

	public String getSimpleReferenceType() {
		return simpleReferenceType;
	}

	public void setSimpleReferenceType(String simpleReferenceType) {
		this.simpleReferenceType = simpleReferenceType;
	}
	

	public Integer getSelectedTrackerId() {
		return selectedTrackerId;
	}

	public void setSelectedTrackerId(Integer selectedTrackerId) {
		this.selectedTrackerId = selectedTrackerId;
	}

	public Integer getSelectedCMDBId() {
		return selectedCMDBId;
	}

	public void setSelectedCMDBId(Integer selectedCMDBId) {
		this.selectedCMDBId = selectedCMDBId;
	}
}
