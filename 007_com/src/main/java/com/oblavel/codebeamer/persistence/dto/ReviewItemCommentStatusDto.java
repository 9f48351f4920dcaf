/*
 * Holds one user's verdict on a review item as an artifact: the status id carries the
 * ReviewCommentStatus and the description carries optional wiki text. getDescription substitutes a
 * placeholder when the text is blank, so the description is never empty. getComment undoes this by
 * treating blank text or the placeholder as no comment.
 */
package com.oblavel.codebeamer.persistence.dto;

import org.apache.commons.lang3.StringUtils;

/**
 * Saves the current status of a Review Item for one user. Kept as a comment (Attachment) on the
 * Review Item.
 *
 */
public class ReviewItemCommentStatusDto extends ArtifactDto {

    /**
     * Description used when the status comment has no text of its own.
     */
    public static final String EMPTY_COMMENT_PLACEHOLDER = "Review Comment Status";

    public enum ReviewCommentStatus {
        ACCEPTED(1),
        REJECTED(2),
        NOT_REVIEWED(3);

        private Integer statusId;

        ReviewCommentStatus(Integer statusId) {
            this.statusId = statusId;
        }

		public Integer getStatusId() {
            return statusId;
        }

        /**
         * Linear search over the constants; an unknown or null id gives null, so 2 gives REJECTED
         * and 4 gives null.
         */
        public static ReviewCommentStatus findById(Integer id) {
            for (ReviewCommentStatus reviewCommentStatus : ReviewCommentStatus.values()) {
                if (reviewCommentStatus.getStatusId().equals(id)) {
                    return reviewCommentStatus;
                }
            }
            return null;
        }
    }

    @SuppressWarnings("unused")
	public ReviewItemCommentStatusDto() {
        super();
    }

    public ReviewItemCommentStatusDto(ArtifactDto artifactDto) {
        super(artifactDto);
    }

    /**
     * Stores the comment as the description in wiki format.
     */
    @Override
    public void setComment(final String comment) {
        setDescription(comment);
        setDescriptionFormat("W");
    }

    @Override
    public String getComment() {
        // Because the placeholder maps back to null, a comment whose text is exactly the
        // placeholder also reads as no comment.
        return StringUtils.isNotBlank(getDescription()) ? (EMPTY_COMMENT_PLACEHOLDER.equals(getDescription()) ? null : getDescription()) : null;
    }

    @Override
    public String getDescription() {
        return StringUtils.isNotBlank(super.getDescription()) ? super.getDescription() : EMPTY_COMMENT_PLACEHOLDER;
    }

    public void setReviewStatus(final ReviewCommentStatus reviewCommentStatus) {
        // reviewCommentStatus must not be null; the status is built from its id alone, with a null
        // second argument.
        setStatus(new ArtifactStatusDto(reviewCommentStatus.getStatusId(), null));
    }

    public ReviewCommentStatus getReviewStatus() {
        ReviewCommentStatus ret = null;

        if (getStatus() != null) {
            return ReviewCommentStatus.findById(getStatus().getId());
        }
        return ret;
    }
}
