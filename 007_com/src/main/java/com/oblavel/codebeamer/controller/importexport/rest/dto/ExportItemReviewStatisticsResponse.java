/*
 * Groups the per-user review status entries with the most recent review into one response object;
 * both fields start null and are filled only through the setters.
 */
package com.oblavel.codebeamer.controller.importexport.rest.dto;

import java.util.List;

public class ExportItemReviewStatisticsResponse {

	private List<ExportItemReviewStatusResponse> statusByUser;
	private ExportItemReviewResponse lastReview;

	public List<ExportItemReviewStatusResponse> getStatusByUser() {
		return statusByUser;
	}

	public void setStatusByUser(List<ExportItemReviewStatusResponse> statusByUser) {
		this.statusByUser = statusByUser;
	}

	public ExportItemReviewResponse getLastReview() {
		return lastReview;
	}

	public void setLastReview(ExportItemReviewResponse lastReview) {
		this.lastReview = lastReview;
	}

}
