package com.oblavel.codebeamer.controller;

/**
 * Parameters of the reuse library tree: the tracker type of the library, the node to expand, the
 * item to leave out, the status filter, and the referring tracker field whose references are
 * followed (strictly or not).
 */
public class ReuseLibraryCommand {

	/**
	 * The underscores are part of the property names, so request binding looks for "tracker_type"
	 * and "tracker_id" parameters. Renaming the accessors renames those parameters.
	 */
	private String tracker_type;
	// the tracker whose items are listed (subtree request)
	private Integer nodeId;
	/**
	 * All fields are boxed, so a parameter missing from the request stays null rather than
	 * becoming 0 or false.
	 */
	private Integer excludedIssueId;
	private IssueLibraryController.FilterOption selectedStatusMeaning;
	private Boolean strictReference;
	private Integer tracker_id;
	private Integer fieldId;

	public String getTracker_type() {
		return tracker_type;
	}

	public void setTracker_type(String tracker_type) {
		this.tracker_type = tracker_type;
	}

	public Integer getNodeId() {
		return nodeId;
	}

	public void setNodeId(Integer nodeId) {
		this.nodeId = nodeId;
	}

	public Integer getExcludedIssueId() {
		return excludedIssueId;
	}

	public void setExcludedIssueId(Integer excludedIssueId) {
		this.excludedIssueId = excludedIssueId;
	}

	public IssueLibraryController.FilterOption getSelectedStatusMeaning() {
		return selectedStatusMeaning;
	}

	public void setSelectedStatusMeaning(IssueLibraryController.FilterOption selectedStatusMeaning) {
		this.selectedStatusMeaning = selectedStatusMeaning;
	}

	public Boolean getStrictReference() {
		return strictReference;
	}

	public void setStrictReference(Boolean strictReference) {
		this.strictReference = strictReference;
	}

	public Integer getTracker_id() {
		return tracker_id;
	}

	public void setTracker_id(Integer tracker_id) {
		this.tracker_id = tracker_id;
	}

	public Integer getFieldId() {
		return fieldId;
	}

	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}
}
