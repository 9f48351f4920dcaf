/*
 * Holds the list-reviews page options; by default only open reviews are shown, merge requests are
 * hidden and no grouping is applied.
 */
package com.oblavel.codebeamer.controller.review;

public class ListReviewsForm {

    private boolean onlyOpen = true;

    private boolean showMergeRequests;

    /**
     * Starts at None instead of null, so callers get a value before any binding happens.
     */
    private ReviewGrouping grouping = ReviewGrouping.None;
    
    public boolean isOnlyOpen() {
        return onlyOpen;
    }

    public void setOnlyOpen(boolean onlyOpen) {
        this.onlyOpen = onlyOpen;
    }

    public boolean isShowMergeRequests() {
        return showMergeRequests;
    }

    public void setShowMergeRequests(boolean showMergeRequests) {
        this.showMergeRequests = showMergeRequests;
    }

    public ReviewGrouping getGrouping() {
        return grouping;
    }

    public void setGrouping(ReviewGrouping grouping) {
        this.grouping = grouping;
    }

}
