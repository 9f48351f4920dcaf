/*
 * Adapts a generic tracker item into a pull request. The status is the item status name parsed
 * into an enum and cached, and the source and target repositories are the first entries of choice
 * lists 0 and 1. Branches and revisions sit in custom fields 0 to 3, and change-set ids occupy
 * custom fields from index 1000 upward. setTracker rejects trackers of another typed issue kind,
 * and cast wraps generic items whose tracker is unset or of the pull type.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Represents a GIT pull-request
 */
public class ScmPullRequestDto extends TrackerItemDto {

	/**
	 * This GIT pull-request-specific tracker-type.
	 */
	public static final TrackerTypeDto TYPE = TrackerTypeDto.PULL;

	/**
	 * The name of the link type
	 */
	public static final String PULL_REQUEST_LINK_TYPE = "PULL";

	public static final String PULL_REQUEST_RESOURCE_PREFIX = "/pullrequest/";

	/**
	 * Declaration order matters, because setPullRequestStatus stores ordinal plus one as the
	 * status id: PENDING is 1 and COMPLETED is 4.
	 */
	public static enum ScmPullRequestStatus {
		PENDING,
		REVOKED,
		REJECTED,
		COMPLETED
	}

	public static class Filter {
		public static final String INCOMING = "INCOMING";
		public static final String OUTGOING = "OUTGOING";
		public static final String REQUESTED_BY = "REQUESTED_BY";
		public static final String AWAITING_FOR = "AWAITING_FOR";
		public static final String PENDING = "PENDING";
		public static final String REMOVED = "REMOVED";
		public static final String REJECTED = "REJECTED";
		public static final String COMPLETED = "COMPLETED";
	}

	/**
	 * The index of the pull-request custom fields that holds the list of change-sets
	 */
	private static final Integer CHANGE_SET_IDS_INDEX  = 1000;

	/**
	 * A null value means the status has not been derived yet.
	 */
	private ScmPullRequestStatus pullRequestStatus;

	public ScmPullRequestDto() {
	}

	public ScmPullRequestDto(TrackerItemDto item) {
		super(item);
	}

	@Override
	public ScmPullRequestDto clone() {
		return (ScmPullRequestDto)super.clone();
	}

	@Override
	public void setTracker(TrackerDto tracker) {
		// A tracker with no issue type id is accepted without the type check.
		if (tracker != null && tracker.getIssueTypeId() != null && !TYPE.isInstance(tracker)) {
			throw new IllegalArgumentException("ScmPullRequestDto.setTracker(" + tracker + "): Tracker is not a " + TYPE);
		}
		super.setTracker(tracker);
	}

	public ScmPullRequestStatus getPullRequestStatus() {
		// The status name is upper-cased and matched to the enum, and a missing or unknown name
		// falls back to PENDING. The result is cached, so it reflects the status at the first call
		// unless setPullRequestStatus replaces it.
		if (pullRequestStatus == null) {
			NamedDto status = getStatus();
			if (status != null && status.getName() != null) {
				try {
					pullRequestStatus = ScmPullRequestStatus.valueOf(status.getName().toUpperCase());
				} catch (Throwable ex) {
					pullRequestStatus = ScmPullRequestStatus.PENDING;
				}
			} else {
				pullRequestStatus = ScmPullRequestStatus.PENDING;
			}
		}
		return pullRequestStatus;
	}

	public boolean isPending() {
		return getPullRequestStatus() == ScmPullRequestStatus.PENDING;
	}

	@Override
	public boolean isClosed() {
		// Revoked, rejected and completed all count as closed.
		return !isPending();
	}

	public void setPullRequestStatus(ScmPullRequestStatus pullRequestStatus) {
		this.pullRequestStatus = pullRequestStatus;
		if (pullRequestStatus == null) {
			setStatus(null);
		} else {
			// COMPLETED, for example, becomes status id 4 named "COMPLETED".
			setStatus(new NamedDto(pullRequestStatus.ordinal() + 1, pullRequestStatus.name()));
		}
	}

	public ScmRepositoryDto getSourceRepository() {
		return getRepository(getChoiceList(0));
	}

	public void setSourceRepository(ScmRepositoryDto repository) {
		setChoiceList(0, repository != null ? Collections.singletonList(repository) : null);
	}

	public String getSourceBranch() {
		return getCustomField(0);
	}

	public void setSourceBranch(String branch) {
		setCustomField(0, branch);
	}

	public String getSourceFirstRevision() {
		// The first revision sits in field 3 and the last in field 2, not in field order.
		return getCustomField(3);
	}

	public void setSourceFirstRevision(String firstRevision) {
		setCustomField(3, firstRevision);
	}

	public String getSourceLastRevision() {
		return getCustomField(2);
	}

	public void setSourceLastRevision(String lastRevision) {
		setCustomField(2, lastRevision);
	}

	public ScmRepositoryDto getTargetRepository() {
		return getRepository(getChoiceList(1));
	}

	public void setTargetRepository(ScmRepositoryDto repository) {
		setChoiceList(1, repository != null ? Collections.singletonList(repository) : null);
	}

	public String getTargetBranch() {
		return getCustomField(1);
	}

	public void setTargetBranch(String branch) {
		setCustomField(1, branch);
	}

	public List<String> getChangeSetIds() {
		List<String> result = Collections.emptyList();
		if (customField != null) {
			// The tail view starts at key 1000, so values come back in key order.
			Map<Integer, String> changeSetMap = customField.tailMap(CHANGE_SET_IDS_INDEX);
			if (changeSetMap.size() > 0) {
				result = new ArrayList<String>(changeSetMap.values());
			}
		}
		return result;
	}

	public void setChangeSetIds(List<String> changeSetIds) {
		if (customField != null) {
			// Clearing the tail view removes those entries from the backing custom-field map.
			Map<Integer, String> changeSetMap = customField.tailMap(CHANGE_SET_IDS_INDEX);
			if (changeSetMap.size() > 0) {
				changeSetMap.clear();
			}
		}
		if (changeSetIds != null && changeSetIds.size() > 0) {
			// Ids are numbered consecutively from 1000 and null ids are skipped without leaving a
			// gap, so [a, null, b] stores a at 1000 and b at 1001.
			int idx = CHANGE_SET_IDS_INDEX;
			for (String changeSetId : changeSetIds) {
				if (changeSetId != null) {
					setCustomField(idx++, changeSetId);
				}
			}
		}
	}

	@Override
	public String getInterwikiLink() {
		return "[" + PULL_REQUEST_LINK_TYPE + ":" + getId() + "]";
	}

	@Override
	public String getUrlLink() {
		return PULL_REQUEST_RESOURCE_PREFIX + getId();
	}

	protected ScmRepositoryDto getRepository(List<? extends NamedDto> value) {
		// Only the first entry of the choice list is considered.
		NamedDto elem = value != null && value.size() > 0 ? value.get(0) : null;
		return elem instanceof ScmRepositoryDto ? (ScmRepositoryDto)elem : null;
	}

	/**
	 * Returns the same instance if it is already a pull request, a wrapping copy if its tracker is
	 * unset or of the pull type, and otherwise null.
	 */
	public static ScmPullRequestDto cast(TrackerItemDto item) {
		ScmPullRequestDto result = null;
		if (item instanceof ScmPullRequestDto) {
			result = (ScmPullRequestDto)item;
		} else if (item != null && (item.getTracker() == null || TYPE.isInstance(item.getTracker()))) {
			result = new ScmPullRequestDto(item);
		}
		return result;
	}

	public static List<ScmPullRequestDto> cast(Collection<? extends TrackerItemDto> items) {
		// Items that cannot be cast are dropped, and null or empty input gives an immutable empty
		// list.
		List<ScmPullRequestDto> result = Collections.emptyList();
		if (items != null && items.size() > 0) {
			result = new ArrayList<ScmPullRequestDto>(items.size());
			for (TrackerItemDto item : items) {
				ScmPullRequestDto req = cast(item);
				if (req != null) {
					result.add(req);
				}
			}
		}
		return result;
	}

}
