/*
 * Holds the per-tracker target statuses that completing a review can move items to, and moves them
 * between the submitted form, the review's stored attribute and the string lists the dialog shows.
 * fromForm decodes the form's "tracker-status" strings into one StatusMapping per tracker,
 * storeConfig saves the object under a fixed attribute key, and fromReviewConfig reads it back,
 * falling back to an empty mapping. getTargetStatusId then picks the approved or rejected status
 * for a tracker from the chosen change option.
 */
package com.oblavel.codebeamer.controller.review.complete;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Function;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains the configurations of the complete review dialog.
 */
public class CompleteReviewConfiguration {

	/**
	 * Configuration of a single tracker.
	 */
	public static class StatusMapping {

		private Integer rejectedStatus;

		private Integer approvedStatus;

		public StatusMapping() {
		}

		public StatusMapping(Integer rejectedStatus, Integer approvedStatus) {
			super();
			this.rejectedStatus = rejectedStatus;
			this.approvedStatus = approvedStatus;
		}

		/**
		 * The option must be non-null, because switching on a null enum throws
		 * NullPointerException; DoNotChange and any unlisted constant both yield null, meaning no
		 * status change.
		 */
		public Integer getTargetStatusId(ReviewStatusChangeOption option) {
			switch (option) {
			case DoNotChange:
				return null;
			case SetToApproved:
				return getApprovedStatus();
			case SetToRejected:
				return getRejectedStatus();
			default:
				return null;
			}
		}

		public Integer getRejectedStatus() {
			return rejectedStatus;
		}

		public void setRejectedStatus(Integer rejectedStatus) {
			this.rejectedStatus = rejectedStatus;
		}

		public Integer getApprovedStatus() {
			return approvedStatus;
		}

		public void setApprovedStatus(Integer approvedStatus) {
			this.approvedStatus = approvedStatus;
		}

	}

	/** The name of the attribute which contains configuration information */
	private static final String REVIEW_CONFIG_ARTIFACT_KEY = "completeReviewConfig";

	/** statusMappingByTracker: Key : tracker id  -> Value:  status mapping */
	private Map<Integer, StatusMapping> statusMappingByTracker;

	/**
	 * Used for Jackson
	 */
	public CompleteReviewConfiguration() {
	}

	public CompleteReviewConfiguration(Map<Integer, StatusMapping> statusMappingByTracker) {
		this.statusMappingByTracker = statusMappingByTracker;
	}

	/**
	 * Instance from a {@link ReviewDto}
	 */
	public static CompleteReviewConfiguration fromReviewConfig(ReviewDto review) {
		// The default holds an empty mapping, so callers get a usable object both for a null
		// review and for a review that has no stored attribute.
		CompleteReviewConfiguration defaultConfiguration = getDefaultConfiguration();
		if (review == null) {
			return defaultConfiguration;
		}
		CompleteReviewConfiguration value = review.getAttributeAsObject(REVIEW_CONFIG_ARTIFACT_KEY, CompleteReviewConfiguration.class);
		if (value == null) {
			return defaultConfiguration;
		}
		return value;
	}

	/**
	 * Instantiate based on the submitted form.
	 */
	public static CompleteReviewConfiguration fromForm(CompleteReviewForm form) {
		// Either list may be missing from the form; an empty map then stands in, so that side's
		// status is null for every tracker.
		Map<Integer, Integer> approvedStatusIds = Collections.emptyMap();
		Map<Integer, Integer> rejectedStatusIds = Collections.emptyMap();
		if (form.getApprovedStatusIds() != null) {
			List<String> encodedStatusIds = form.getApprovedStatusIds();
			approvedStatusIds = decodeStatusIds(encodedStatusIds);
		}
		if (form.getRejectedStatusIds() != null) {
			List<String> encodedStatusIds = form.getRejectedStatusIds();
			rejectedStatusIds = decodeStatusIds(encodedStatusIds);
		}
		Map<Integer, StatusMapping> mapping = new HashMap<>();
		// The union of tracker ids means a tracker listed on only one side still gets a mapping.
		// For example, approved ["5-12"] and rejected ["5-13","7-20"] give tracker 5 rejected 13
		// and approved 12, and tracker 7 rejected 20 and approved null.
		Set<Integer> allTrackerIds = new HashSet<>(approvedStatusIds.keySet());
		allTrackerIds.addAll(rejectedStatusIds.keySet());

		for (Integer trackerId : allTrackerIds) {
			StatusMapping statusMapping = new StatusMapping(rejectedStatusIds.get(trackerId), approvedStatusIds.get(trackerId));
			mapping.put(trackerId, statusMapping);
		}
		return new CompleteReviewConfiguration(mapping);
	}

	/**
	 * @param encodedStatusIds string representation of {@link StatusMapping}, format: [tracker-id - status-id]. The first value is
	 *            the tracker id, second is the status id.
	 * @return the mapping of tracker id as keys and status ids.
	 */
	private static Map<Integer, Integer> decodeStatusIds(List<String> encodedStatusIds) {
		Map<Integer, Integer> approvedStatuses = new HashMap<>();
		for (String encoded : encodedStatusIds) {
			// Each entry must contain a dash, because parts[1] is read unconditionally. "5-12"
			// gives tracker 5 and status 12. If the same tracker appears twice, the later entry
			// overwrites the earlier one.
			String[] parts = encoded.split("-");
			Integer trackerId = Common.tryToCreateInteger(parts[0]);
			Integer statusId = Common.tryToCreateInteger(parts[1]);
			approvedStatuses.put(trackerId, statusId);
		}
		return approvedStatuses;
	}

	/**
	 * @return the default configuration
	 */
	private static CompleteReviewConfiguration getDefaultConfiguration() {
		// Collections.emptyMap is immutable, so the default mapping cannot be added to.
		return new CompleteReviewConfiguration(Collections.emptyMap());
	}

	/**
	 * Store the current state in the {@link ReviewDto}
	 */
	public void storeConfig(ReviewDto review) throws JsonProcessingException {
		// Writes under the same key that fromReviewConfig reads, so a stored configuration is
		// returned in place of the default.
		review.setAttributeAsObject(REVIEW_CONFIG_ARTIFACT_KEY, this);
	}

	public Map<Integer, StatusMapping> getStatusMappingByTracker() {
		return statusMappingByTracker;
	}

	public void setStatusMappingByTracker(Map<Integer, StatusMapping> statusMappingByTracker) {
		this.statusMappingByTracker = statusMappingByTracker;
	}

	public List<String> getRejectStatusIds() {
		return getStatusIdsAsString(new Function<Map.Entry<Integer, StatusMapping>, String>() {

			@Override
			public String apply(Map.Entry<Integer, StatusMapping> entry) {
				// A tracker with no rejected status formats as "5-null", because %d prints null as
				// "null".
				return String.format("%d-%d", entry.getKey(), entry.getValue().getRejectedStatus());
			}
		});
	}

	public List<String> getApprovedStatusIds() {
		return getStatusIdsAsString(new Function<Map.Entry<Integer, StatusMapping>, String>() {

			@Override
			public String apply(Map.Entry<Integer, StatusMapping> entry) {
				return String.format("%d-%d", entry.getKey(), entry.getValue().getApprovedStatus());
			}
		});
	}

	/**
	 * Returns the target status for the given tracker and vote
	 */
	public Integer getTargetStatusId(Integer trackerId, ReviewStatusChangeOption changeMode) {
		// DoNotChange returns before the map lookup. Any other option that is not SetToApproved
		// falls through to the rejected status.
		if (changeMode == ReviewStatusChangeOption.DoNotChange) {
			return null;
		}
		StatusMapping mapping = getStatusMappingByTracker().get(trackerId);
		if (mapping == null) {
			return null;
		}
		return changeMode == ReviewStatusChangeOption.SetToApproved ? mapping.getApprovedStatus() : mapping.getRejectedStatus();
	}

	private List<String> getStatusIdsAsString(Function<Map.Entry<Integer, StatusMapping>, String> transform) {
		// A null mapping, as left by the no-argument constructor, yields null rather than an empty
		// list.
		if (statusMappingByTracker == null) {
			return null;
		}
		List<String> result = new ArrayList<>();
		for (Map.Entry<Integer, StatusMapping> entry : statusMappingByTracker.entrySet()) {
			result.add(transform.apply(entry));
		}
		return result;
	}

}
