/*
 * Holds who submitted and who signed a review, with the submission and signing times kept as plain
 * strings, behind getters and setters.
 */
package com.oblavel.codebeamer.controller.importexport.rest.dto;

public class ExportItemReviewResponse {

	private String submitterName;
	/**
	 * Times are stored as text, so any formatting happens before they are set.
	 */
	private String submittedAt;
	private String signedByName;
	private String signedAt;

	public String getSubmitterName() {
		return submitterName;
	}

	public void setSubmitterName(String submitterName) {
		this.submitterName = submitterName;
	}

	public String getSubmittedAt() {
		return submittedAt;
	}

	public void setSubmittedAt(String submittedAt) {
		this.submittedAt = submittedAt;
	}

	public String getSignedByName() {
		return signedByName;
	}

	public void setSignedByName(String signedByName) {
		this.signedByName = signedByName;
	}

	public String getSignedAt() {
		return signedAt;
	}

	public void setSignedAt(String signedAt) {
		this.signedAt = signedAt;
	}

}
