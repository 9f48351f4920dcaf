/*
 * Holds the options for showing a review: the review id, the filter option, the paging range and
 * page size, the issue id, the selected position and the revision. It only stores and returns
 * values, with no checks. Every field is an Integer or an enum, so any value never set stays null.
 */
package com.oblavel.codebeamer.controller.review;

public class ShowReviewForm {

	private Integer reviewId;
	private ReviewFilterOption filter;
	private Integer showFrom;
	private Integer showTo;
	private Integer pageSize;
	private Integer issueId;
	private Integer selectedPosition;
	/**
	 * Exposed as the revision property through getRevision and setRevision. The field's own name
	 * never appears outside this class.
	 */
	private Integer revison;

	public Integer getReviewId() {
		return reviewId;
	}

	public void setReviewId(final Integer reviewId) {
		this.reviewId = reviewId;
	}

	public ReviewFilterOption getFilter() {
		return filter;
	}

	public void setFilter(final ReviewFilterOption filter) {
		this.filter = filter;
	}

	public Integer getShowFrom() {
		return showFrom;
	}

	public void setShowFrom(final Integer showFromId) {
		this.showFrom = showFromId;
	}

	public Integer getShowTo() {
		return showTo;
	}

	public void setShowTo(final Integer showToId) {
		this.showTo = showToId;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(final Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Integer getIssueId() {
		return issueId;
	}

	public void setIssueId(final Integer issueId) {
		this.issueId = issueId;
	}

	public Integer getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(final Integer selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	public Integer getRevision() {
		return revison;
	}

	public void setRevision(final Integer revision) {
		this.revison = revision;
	}

}
