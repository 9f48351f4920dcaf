package com.oblavel.codebeamer.controller.importexport.rest.dto;

/**
 * The review status a user gave to an item.
 */
public class ExportItemReviewStatusResponse {

	private String user;
	private String status;

	/**
	 * The only constructor, so both values must be passed; either may be null.
	 */
	public ExportItemReviewStatusResponse(String user, String status) {
		this.user = user;
		this.status = status;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
