/*
 * Holds the id of the review to export and a ReviewFilterOption, in addition to whatever
 * RoundtripExportCommand provides, exposed through plain getters and setters.
 */
package com.oblavel.codebeamer.controller.review.export;

import com.oblavel.codebeamer.controller.importexport.RoundtripExportCommand;
import com.oblavel.codebeamer.controller.review.ReviewFilterOption;

public class ExportReviewCommand extends RoundtripExportCommand {
	private Integer reviewId;

	private ReviewFilterOption filter;

	public Integer getReviewId() {
		return reviewId;
	}

	public void setReviewId(Integer reviewId) {
		this.reviewId = reviewId;
	}

	public ReviewFilterOption getFilter() {
		return filter;
	}

	public void setFilter(ReviewFilterOption filter) {
		this.filter = filter;
	}
}
