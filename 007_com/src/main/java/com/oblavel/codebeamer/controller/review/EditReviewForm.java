package com.oblavel.codebeamer.controller.review;

/**
 * A modified version of {@link CreateReviewForm} for edit actions
 * 
 */
public class EditReviewForm extends CreateReviewForm {

    /**
     * Identifies the review being edited; every other field comes from the create form.
     */
    private Integer reviewId;

    public Integer getReviewId() {
        return reviewId;
    }

    public void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }


}
