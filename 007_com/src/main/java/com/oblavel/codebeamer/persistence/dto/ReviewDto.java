/*
 * Gives a review tracker item typed access to its review data, which is kept in three places:
 * choice-list slots (reviewers, moderators, viewers and one review config artifact), text custom
 * fields (baseline ids, merge flags) and attributes on the review config artifact. Setting any of
 * the three user lists recomputes the item's assignees as their union. Attribute setters go
 * through setAttribute, which fetches or creates the config artifact, changes it and stores it
 * back into its slot. Attribute getters rebuild the config with getReviewConfig and read a typed
 * value, giving null or false when the config is absent or the value cannot be parsed. Completion
 * status is kept as JSON text in one attribute.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.utils.Common;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 *
 * A tracker item with {@link TrackerDto.TrackerType#REVIEW} tracker type.
 *
 */
public class ReviewDto extends TrackerItemDto {
	/**
	 * Separate logger for this class, used only to warn when a JSON attribute cannot be parsed.
	 */
	@SuppressWarnings("hiding")
	private static final Logger logger = Logger.getLogger (ReviewDto.class);

	public static final String RESTFUL_URL_PREFIX = "/review/";

	/**
	 * Choice-list slots: the first three hold user lists, and REVIEW_CONFIG_IDX holds a
	 * single-element list with the review config artifact.
	 */
	public static final int REVIEW_REVIEWER_IDX = 0;
	public static final int REVIEW_MODERATOR_IDX = 1;
	public static final int REVIEW_VIEWER_IDX = 2;
	public static final int REVIEW_CONFIG_IDX = 3;

	/**
	 * Custom-field slots, each holding its value as text; ids and flags are turned into text with
	 * toString on write and parsed on read.
	 */
	public static final int REVIEW_ITEM_BASELINE_CUSTOM_FIELD_IDX = 0;
	public static final int REVIEW_BASELINE_CUSTOM_FIELD_IDX = 1;
	public static final int IS_NECESSARY_REVIEW_BASELINE_SIGNATURE_CUSTOM_FIELD_IDX = 2;
	public static final int MERGE_REQUEST_MARKER_CUSTOM_FIELD_IDX = 3;
	public static final int MERGE_TARGET_CUSTOM_FIELD_IDX = 4;

	/**
	 * Keys of attributes stored on the review config artifact, not on the review item itself.
	 */
	private static final String SIGNED_BY_ATTRIBUTE = "signedBy";
	private static final String CLOSED_BY_ATTRIBUTE = "closedBy";
	private static final String SIGNED_AT_ATTRIBUTE = "signedAt";
	private static final String CREATION_BASELINE_ATTRIBUTE = "creationBaseline";
		private static final String NOTIFY_MODERATORS_ATTRIBUTE = "notifyModerators";
		private static final String NOTIFY_REVIEWERS_ATTRIBUTE = "notifyReviewers";
		private static final String NOTIFY_ON_ITEM_UPDATE_ATTRIBUTE = "notifyOnItemUpdate";
		private static final String IS_PUBLIC_REVIEW_ATTRIBUTE = "isPublicReview";

	private static final String REVIEW_COMPLETION_STATUS_ATTRIBUTE = "reviewCompletionStatus";

	// A flag that indicates whether reviewers have to sign off to complete the review
	private static final String REQUIRES_SIGNATURE_FROM_REVIEWERS_ATTRIBUTE = "requiresSignatureFromReviewers";

	// The number of reviewers who have to sign off before the review is set to closed.
	private static final String MINIMUM_SIGNATURES_REQUIRED_ATTRIBUTE = "minimumSignaturesRequired";

	@SuppressWarnings("unused")
	public ReviewDto() {
		super ();
	}

	public ReviewDto(final Integer id) {
		super (id);
	}

	public ReviewDto(final TrackerItemDto reviewTrackerItemDto) {
		super (reviewTrackerItemDto);
	}

	/**
	 * The review's page, which shows the review with its items.
	 */
	@Override
	public String getUrlLink() {
		// The id is appended to the prefix, so id 42 gives /review/42.
		return RESTFUL_URL_PREFIX + getId();
	}

// Reviewers
	public void setReviewers(final List<UserDto> userDtos) {
		setReviewSpecificUsers(REVIEW_REVIEWER_IDX, userDtos);
	}

	public List<UserDto> getReviewers() {
		return (List<UserDto>) getChoiceList(REVIEW_REVIEWER_IDX);
	}

	public void setModerators(final List<UserDto> moderators) {
		setReviewSpecificUsers(REVIEW_MODERATOR_IDX, moderators);
	}

	public List<UserDto> getModerators() {
		return (List<UserDto>) getChoiceList(REVIEW_MODERATOR_IDX);
	}

	public void setViewers(final List<UserDto> viewers) {
		setReviewSpecificUsers(REVIEW_VIEWER_IDX, viewers);
	}

	public List<UserDto> getViewers() {
		return (List<UserDto>) getChoiceList(REVIEW_VIEWER_IDX);
	}

	/**
	 * Stores the given list in its slot, then rebuilds assignedTo as the union of reviewers,
	 * viewers and moderators, so the assignees stay in step whichever role changes. The HashSet
	 * drops users who hold more than one role, relying on UserDto equality, and loses order:
	 * reviewers [A, B] plus moderators [B] give two assignees, A and B, in no fixed order.
	 */
	private void setReviewSpecificUsers(final int fieldIdx, final List<UserDto> users) {
		setChoiceList(fieldIdx, users);

		final Set<UserDto> assignees = new HashSet<> ();

		if (getReviewers() != null) {
			assignees.addAll(getReviewers());
		}
		if (getViewers() != null) {
			assignees.addAll(getViewers());
		}
		if (getModerators() != null) {
			assignees.addAll(getModerators());
		}

		setAssignedTo(new ArrayList<> (assignees));
	}

// Review Item Baseline id
	public void setReviewItemBaselineIds(final Integer baselineId) {
		// A null baselineId is not accepted here, because toString is called on it;
		// setReviewBaselineId passes null through instead.
		setCustomField(REVIEW_ITEM_BASELINE_CUSTOM_FIELD_IDX, baselineId.toString());
	}

	public Integer getReviewItemBaselineIds() {
		String id = getCustomField(REVIEW_ITEM_BASELINE_CUSTOM_FIELD_IDX);
		return Common.tryToCreateInteger(id);
	}

// Review Baseline id
	public void setReviewBaselineId(final Integer reviewBaselineId) {
		setCustomField(REVIEW_BASELINE_CUSTOM_FIELD_IDX, reviewBaselineId != null ? reviewBaselineId.toString() : null);
	}

	public Integer getReviewBaselineId() {
		return Common.tryToCreateInteger(getCustomField(REVIEW_BASELINE_CUSTOM_FIELD_IDX));
	}

// User is Moderator
	public boolean isModerator(UserDto user) {
		List<UserDto> moderators = getModerators();
		// No moderator list means nobody is a moderator; membership uses UserDto equality.
		return moderators == null ? false : moderators.contains(user);
	}

// User is Reviewer
	public boolean isReviewer(UserDto user) {
		List<UserDto> reviewers = getReviewers();
		return reviewers == null ? false : reviewers.contains(user);
	}

	public void setIsNecessaryBaselineSignature(boolean isNecessary){
		// Stored as the text true or false.
		setCustomField(IS_NECESSARY_REVIEW_BASELINE_SIGNATURE_CUSTOM_FIELD_IDX, Boolean.valueOf(isNecessary).toString());
	}

// Whether signing the review baseline is necessary.
	public boolean getIsNecessaryBaselineSignature() {
		String value = getCustomField(IS_NECESSARY_REVIEW_BASELINE_SIGNATURE_CUSTOM_FIELD_IDX);
		// Boolean.valueOf matches true ignoring case, so a missing value or any other text reads
		// as false.
		return value != null ? Boolean.valueOf(value).booleanValue() : false;
	}

	public void setReviewConfig(ReviewConfigArtifactDto config) {
		setChoiceList(REVIEW_CONFIG_IDX, Collections.singletonList(config));
	}

	public ReviewConfigArtifactDto getReviewConfig() {
		List<? extends NamedDto> configChoiceValues = getChoiceList(REVIEW_CONFIG_IDX);
		// Only a single ArtifactDto in the config slot counts; an empty slot, several values or a
		// non-artifact value all give null.
		if (configChoiceValues == null || configChoiceValues.size() != 1 || !(configChoiceValues.get(0) instanceof ArtifactDto)) {
			return null;
		}
		ArtifactDto config = (ArtifactDto)configChoiceValues.get(0);
		// 35: review config artifact type
		if (!config.isA(35)) {
			return null;
		}

		// Each call builds a new ReviewConfigArtifactDto around the stored artifact and gives it
		// this review's project; setAttribute stores its changed result back with setReviewConfig.
		ReviewConfigArtifactDto result = new ReviewConfigArtifactDto(config);
		result.setProject(getProject());
		return result;
	}

	public void setDeadline(Date deadline) {
		// The deadline is the item's end date, so setting either one changes both.
		setEndDate(deadline);
	}

	public Date getDeadline() {
		return getEndDate();
	}

	/**
	 * Signer, closer, signing time and creation baseline are attributes on the config artifact;
	 * each of these setters creates the config artifact if the review has none yet.
	 */
	public void setSignedBy(final Integer userId) {
		setAttribute(SIGNED_BY_ATTRIBUTE, userId);
	}

	public void setSignedAt(final Date signedAt) {
		setAttribute(SIGNED_AT_ATTRIBUTE, signedAt);
	}

	public void setClosedBy(final Integer userId) {
		setAttribute(CLOSED_BY_ATTRIBUTE, userId);
	}

	public void setCreationBaselineId(final Integer baselineId) {
		setAttribute(CREATION_BASELINE_ATTRIBUTE, baselineId);
	}

	public Integer getSignedBy() {
		return getAttributeAsInteger(SIGNED_BY_ATTRIBUTE);
	}

	public Integer getClosedBy() {
		return getAttributeAsInteger(CLOSED_BY_ATTRIBUTE);
	}

	public Integer getCreationBaselineId() {
		return getAttributeAsInteger(CREATION_BASELINE_ATTRIBUTE);
	}

	public Date getSignedAt() {
		// Read with the date type directly rather than through getAttributeAs; a missing config or
		// a value that fails to parse gives null.
		if (getReviewConfig() == null) {
			return null;
		}

		try {
			// 3: date attribute type
			return (Date) getReviewConfig().getAttributeAs(SIGNED_AT_ATTRIBUTE, 3);
		} catch (NumberFormatException | ParseException e) {
			return null;
		}
	}

	/**
	 * Casts the value read with the integer type; null when the config is missing or parsing
	 * fails.
	 */
	private Integer getAttributeAsInteger(final String key) {
		// 1: integer attribute type
		return (Integer) getAttributeAs(key, 1);
	}

	/**
	 * Shared reader for config attributes: null when there is no config artifact, and a
	 * NumberFormatException or ParseException from the conversion is turned into null. It builds
	 * the config wrapper twice per call, once for the check and once for the read.
	 */
	private Object getAttributeAs(final String key, final int type) {
		if (getReviewConfig() == null) {
			return null;
		}

		try {
			return getReviewConfig().getAttributeAs(key, type);
		} catch (NumberFormatException | ParseException e) {
			return null;
		}
	}

	/**
	 * Reads the attribute as raw text and parses it as JSON into clazz; a missing attribute or
	 * text Jackson cannot map is logged as a warning and gives null instead of an exception.
	 */
	public <T>T getAttributeAsObject(final String key, Class<T> clazz) {
		// 0: string attribute type
		String value = (String)getAttributeAs(key, 0);

		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.readValue(value, clazz);
		} catch (Exception e) {
			ReviewDto.logger.warn("Couldn't parse complete attribute with key <" + key + "> on review <" + getId() + ">", e);
			return null;
		}
	}

	/**
	 * Serializes the object to a JSON string with Jackson and stores that string as the attribute,
	 * the form getAttributeAsObject reads back; a serialization failure propagates as
	 * JsonProcessingException.
	 */
	public void setAttributeAsObject(final String key, Object object) throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		String json = mapper.writeValueAsString(object);
		setAttribute(key, json);
	}

	private void setAttribute(final String key, final Object value) {
		// Without a config artifact a new one is created for the review's project, so the first
		// attribute write also creates the config.
		final ReviewConfigArtifactDto reviewConfig = (getReviewConfig() == null) ? new ReviewConfigArtifactDto(getProject()) : getReviewConfig();
		reviewConfig.setAttribute(key, value);
		// Writing the config back replaces the config slot with this single artifact; without it a
		// newly created config, and the attribute set on it, would not be kept on the review.
		setReviewConfig(reviewConfig);
	}

	public void setNotifyModerators(boolean notifyModerators) {
		setAttribute(NOTIFY_MODERATORS_ATTRIBUTE, notifyModerators);
	}

	// 4: boolean attribute type
	public boolean getNotifyModerators() {
		// Boolean.TRUE.equals turns a missing config, a missing attribute or a parse failure into
		// false; the other boolean attribute getters work the same way.
		return Boolean.TRUE.equals(getAttributeAs(NOTIFY_MODERATORS_ATTRIBUTE, 4));
	}

	public void setNotifyReviewers(boolean notifyReviewers) {
		setAttribute(NOTIFY_REVIEWERS_ATTRIBUTE, notifyReviewers);
	}

	public boolean getNotifyReviewers() {
		return Boolean.TRUE.equals(getAttributeAs(NOTIFY_REVIEWERS_ATTRIBUTE, 4));
	}

	public void setIsMergeRequest(boolean isMergeRequest) {
		setCustomField(MERGE_REQUEST_MARKER_CUSTOM_FIELD_IDX, Boolean.valueOf(isMergeRequest).toString());
	}

	public boolean isMergeRequest() {
		String value = getCustomField(MERGE_REQUEST_MARKER_CUSTOM_FIELD_IDX);
		return value != null ? Boolean.valueOf(value).booleanValue() : false;
	}

	public void setMergeTarget(Integer mergeTarget){
		// mergeTarget must not be null, because toString is called on it.
		setCustomField(MERGE_TARGET_CUSTOM_FIELD_IDX, mergeTarget.toString());
	}

	public Integer getMergeTarget() {
		String value = getCustomField(MERGE_TARGET_CUSTOM_FIELD_IDX);
		// Integer.valueOf throws NumberFormatException on non-numeric text, whereas the baseline
		// getters go through Common.tryToCreateInteger.
		return value != null ? Integer.valueOf(value) : null;
	}

	public void setNotifyOnItemUpdate(boolean notifyOnItemUpdate) {
		setAttribute(NOTIFY_ON_ITEM_UPDATE_ATTRIBUTE, notifyOnItemUpdate);
	}

	public boolean getNotifyOnItemUpdate() {
		return Boolean.TRUE.equals(getAttributeAs(NOTIFY_ON_ITEM_UPDATE_ATTRIBUTE, 4));
	}

	public void setIsPublicReview(boolean isPublicReview) {
		setAttribute(IS_PUBLIC_REVIEW_ATTRIBUTE, isPublicReview);
	}

	public boolean isPublicReview() {
		return Boolean.TRUE.equals(getAttributeAs(IS_PUBLIC_REVIEW_ATTRIBUTE, 4));
	}

	public void setReviewCompletionStatus(final ReviewCompletionStatusDto reviewCompletionStatus) throws JsonProcessingException {
		setAttributeAsObject(REVIEW_COMPLETION_STATUS_ATTRIBUTE, reviewCompletionStatus);
	}

	public ReviewCompletionStatusDto getReviewCompletionStatus() {
		return getAttributeAsObject(REVIEW_COMPLETION_STATUS_ATTRIBUTE, ReviewCompletionStatusDto.class);
	}

	public boolean isUserCompletedReview(final UserDto user) {
		// When reviewers need not sign, no user counts as having completed the review, whatever
		// the stored completion status says.
		if (!isRequiresSignatureFromReviewers()) {
			return false;
		}

		final ReviewCompletionStatusDto completionStatus = getReviewCompletionStatus();

		return completionStatus != null && completionStatus.isUserCompletedReview(user);
	}

	public boolean isClosed(final UserDto user) {
		// Closed for this user if the item is resolved or closed as a whole, or if this user has
		// completed a review that requires signatures.
		return isResolvedOrClosed() || isUserCompletedReview(user);
	}

	public void setRequiresSignatureFromReviewers(boolean requiresSignatureFromReviewers) {
		setAttribute(REQUIRES_SIGNATURE_FROM_REVIEWERS_ATTRIBUTE, requiresSignatureFromReviewers);
	}

	public boolean isRequiresSignatureFromReviewers() {
		return Boolean.TRUE.equals(getAttributeAs(REQUIRES_SIGNATURE_FROM_REVIEWERS_ATTRIBUTE, 4));
	}

	public void setMinimumSignaturesRequired(final Integer minimumSignaturesRequired) {
		setAttribute(MINIMUM_SIGNATURES_REQUIRED_ATTRIBUTE, minimumSignaturesRequired);
	}

	public Integer getMinimumSignaturesRequired() {
		return getAttributeAsInteger(MINIMUM_SIGNATURES_REQUIRED_ATTRIBUTE);
	}

	public Collection<Integer> getUsersWhoCompletedTheReview() {
		// Gives an empty list when no completion status is stored, when it cannot be parsed, or
		// when it has no users.
		return Optional.ofNullable(getReviewCompletionStatus()).map(ReviewCompletionStatusDto::getUsers).orElse(Collections.emptyList());
	}
}
