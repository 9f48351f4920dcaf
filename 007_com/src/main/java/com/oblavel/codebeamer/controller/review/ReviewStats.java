package com.oblavel.codebeamer.controller.review;

/**
 * Review counts: how many reviews are expected (total), how many of them accepted or rejected,
 * plus the number of plain comments.
 */
public class ReviewStats {
	private final int total;
	private final int accepted;
	private final int rejected;
	/**
	 * Not set by the constructor and 0 until setComments is called.
	 */
	private int comments;

	public ReviewStats(int total, int accepted, int rejected) {
		this.total = total;
		this.accepted = accepted;
		this.rejected = rejected;
	}

	public int getTotal() {
		return total;
	}

	public int getAccepted() {
		return accepted;
	}

	public int getRejected() {
		return rejected;
	}

	/**
	 * @return the number of accepted plus rejected reviews
	 */
	public int getReviewed() {
		return accepted + rejected;
	}

	/**
	 * @return the number of expected reviews not given yet
	 */
	public int getNotReviewed() {
		// Example: total 5, accepted 2, rejected 1 gives 3 reviewed and 2 not reviewed. Nothing
		// stops the result going negative when more reviews arrive than the total.
		return total - getReviewed();
	}

	/**
	 * @return true if the reviewers disagree: there are both acceptances and rejections
	 */
	public boolean isAmbiguous() {
		// One acceptance alone, or one rejection alone, is not ambiguous.
		return accepted > 0 && rejected > 0;
	}

	public int getComments() {
		return comments;
	}

	public void setComments(int comments) {
		this.comments = comments;
	}

	@Override
	public String toString() {
		return "ReviewStats [total=" + total + ", accepted=" + accepted + ", rejected=" + rejected + ", comments=" + comments + "]";
	}
}
