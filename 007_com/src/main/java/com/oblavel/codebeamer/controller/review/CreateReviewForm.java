/*
 * Form bean for creating a review: on top of the inherited reviewer, moderator and notification
 * settings, it carries the item sources (project, tracker and release ids, a cbql id, a baseline
 * id and explicit item ids), the review name, deadline and type, signature rules and merge-request
 * details. Only setBranchMergeRequest has logic: turning it on also turns on mergeRequest, so a
 * branch merge is always marked as a merge request. The other accessors store and return the given
 * reference as is, so lists and maps are shared with whoever set or read them.
 */
package com.oblavel.codebeamer.controller.review;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateReviewForm extends AbstractReviewForm {

	/**
	 * The id lists have no default and stay null until set, unlike targetItemMapping, which starts
	 * as an empty map.
	 */
	private List<Integer> trackerIds;

    private List<Integer> releaseIds;

    private List<Integer> projectIds;

    private Integer cbqlId;

    private String reviewName;

    /**
     * The deadline is kept as a raw string; nothing in this class parses or checks it.
     */
    private String deadline;

    /**
     * A new form is a tracker review until another type is set.
     */
    private ReviewType reviewType = ReviewType.trackerReview;

    private Integer baselineId;

    private List<Integer> trackerItemIds;
    
    private boolean requiresSignature;    
    
    private boolean mergeRequest;
    
    /**
     * Marks a merge request between branches; setting it also sets the mergeRequest flag
     */
    private boolean branchMergeRequest;
    
    /**
     * Stays null unless a target tracker is assigned.
     */
    private Integer targetTrackerId;
    
    private boolean publicReview;
    
    private boolean requiresSignatureFromReviewers;
    
    /**
     * Starts at 0, but the setter also accepts null, which replaces this default.
     */
    private Integer minimumSignaturesRequired = 0;
    
    /**
     * If checked, only suspected items are sent for review,
     * otherwise all items are sent
     */
    private boolean sendOnlySuspected;
    
    /**
     * If merge request is created this flag will include all nested sub branches
     * in the same review.
     */
    private boolean recursive;
    
    /**
     * Flag shows whether the form is called from the baseline difference compare popup.
     */
    private boolean fromBaselineDifference;
    
    /**
     * Original and target Tracker item pairs
     */
    private Map<Integer, TrackerItemDto> mergeItemPairs;
    
    /**
     * New item copies of original items from target tracker
     */
    private Map<Integer, TrackerItemDto> potentialPairs;
    
    /**
     * Store origin TrackerItem's id and target TrackerItem's key connection
     * when creating review
     */
    private Map<Long, String> targetItemMapping = new HashMap<Long, String>();

	public List<Integer> getTrackerIds() {
		return trackerIds;
	}

	public void setTrackerIds(List<Integer> trackerIds) {
		this.trackerIds = trackerIds;
	}

	public List<Integer> getReleaseIds() {
		return releaseIds;
	}

	public void setReleaseIds(List<Integer> releaseIds) {
		this.releaseIds = releaseIds;
	}

	public Integer getCbqlId() {
		return cbqlId;
	}

	public void setCbqlId(Integer cbqlId) {
		this.cbqlId = cbqlId;
	}

	public String getReviewName() {
		return reviewName;
	}

	public void setReviewName(String reviewName) {
		this.reviewName = reviewName;
	}

	public String getDeadline() {
		return deadline;
	}

	public void setDeadline(String deadline) {
		this.deadline = deadline;
	}

	public ReviewType getReviewType() {
		return reviewType;
	}

	public void setReviewType(ReviewType reviewType) {
		this.reviewType = reviewType;
	}

	public Integer getBaselineId() {
		return baselineId;
	}

	public void setBaselineId(Integer baselineId) {
		this.baselineId = baselineId;
	}

	public List<Integer> getProjectIds() {
		return projectIds;
	}

	public void setProjectIds(List<Integer> projectIds) {
		this.projectIds = projectIds;
	}

	public List<Integer> getTrackerItemIds() {
		return trackerItemIds;
	}

	public void setTrackerItemIds(List<Integer> trackerItemIds) {
		this.trackerItemIds = trackerItemIds;
	}

    public boolean isRequiresSignature() {
        return requiresSignature;
    }

    public void setRequiresSignature(boolean requiresSignature) {
        this.requiresSignature = requiresSignature;
    }

    /**
     * Read alongside the merge-request flags; this class itself does not link recursive to them.
     */
    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }
    
    public boolean isFromBaselineDifference() {
        return fromBaselineDifference;
    }

    public void setFromBaselineDifference(boolean fromBaselineDifference) {
        this.fromBaselineDifference = fromBaselineDifference;
    }

    public boolean isMergeRequest() {
        return mergeRequest;
    }

    /**
     * This setter does not look at branchMergeRequest, so calling it with false afterward gives
     * branchMergeRequest true and mergeRequest false; the link holds only inside
     * setBranchMergeRequest.
     */
    public void setMergeRequest(boolean mergeRequest) {
        this.mergeRequest = mergeRequest;
    }

    public Integer getTargetTrackerId() {
        return targetTrackerId;
    }

    public void setTargetTrackerId(Integer targetTrackerId) {
        this.targetTrackerId = targetTrackerId;
    }

    public boolean isSendOnlySuspected() {
        return sendOnlySuspected;
    }

    public void setSendOnlySuspected(boolean sendOnlySuspected) {
        this.sendOnlySuspected = sendOnlySuspected;
    }

    public boolean isBranchMergeRequest() {
        return branchMergeRequest;
    }

    public void setBranchMergeRequest(boolean branchMergeRequest) {
        this.branchMergeRequest = branchMergeRequest;
        // Only true is passed on; passing false leaves mergeRequest as it was, so clearing both
        // flags also needs setMergeRequest(false).
        if (branchMergeRequest) {
            setMergeRequest(true); //mergeRequest cannot be false in this case!
        }
    }

    /**
     * Returns null until a map is set, since this field has no default.
     */
    public Map<Integer, TrackerItemDto> getMergeItemPairs() {
        return mergeItemPairs;
    }

    public void setMergeItemPairs(Map<Integer, TrackerItemDto> mergeItemPairs) {
        this.mergeItemPairs = mergeItemPairs;
    }

    /**
     * Like the merge pairs, this is null until set.
     */
    public Map<Integer, TrackerItemDto> getPotentialPairs() {
        return potentialPairs;
    }

    public void setPotentialPairs(Map<Integer, TrackerItemDto> potentialPairs) {
        this.potentialPairs = potentialPairs;
    }

    /**
     * Returns the live map, so callers can add origin-to-target entries without calling the
     * setter; it is non-null unless the setter was given null.
     */
    public Map<Long, String> getTargetItemMapping() {
        return targetItemMapping;
    }

    public void setTargetItemMapping(Map<Long, String> targetItemMapping) {
        this.targetItemMapping = targetItemMapping;
    }

    public boolean isPublicReview() {
        return publicReview;
    }

    public void setPublicReview(boolean publicReview) {
        this.publicReview = publicReview;
    }

    public boolean isRequiresSignatureFromReviewers() {
        return requiresSignatureFromReviewers;
    }

    public void setRequiresSignatureFromReviewers(boolean requiresSignatureFromReviewers) {
        this.requiresSignatureFromReviewers = requiresSignatureFromReviewers;
    }

    public Integer getMinimumSignaturesRequired() {
        return minimumSignaturesRequired;
    }

    /**
     * Accepts null as well as any count; no range is enforced here.
     */
    public void setMinimumSignaturesRequired(Integer minimumSignaturesRequired) {
        this.minimumSignaturesRequired = minimumSignaturesRequired;
    }
}
