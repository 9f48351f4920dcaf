package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Merge Request specific tracker item
 */
public class ScmPullRequestDto extends TrackerItemDto {

	public static final TrackerTypeDto TYPE = new TrackerTypeDto(TrackerTypeDto.DefaultTypes.PULL);

	public static final String PULL_REQUEST_LINK_TYPE = "PULL";

	public static final String PULL_REQUEST_RESOURCE_PREFIX = "/pullrequest/";

	/**
	 * The status of the pull requests in an enum type.
	 */
	public static enum ScmPullRequestStatus {
		PENDING,
		REVOKED,
		REJECTED,
		COMPLETED,
	};

	/**
	 * First custom field index of the SCM changeset ids for the actual pull request.
	 */
	private static final Integer CHANGE_SET_IDS_INDEX = 1000;

	private ScmPullRequestStatus pullRequestStatus;

	public ScmPullRequestDto() {
		super();
	}

	public ScmPullRequestDto(final TrackerItemDto item) {
		super(item);
	}

	@Override
	public void setTracker(TrackerDto tracker) {
		// Trackers with no type are accepted; a typed tracker must be of the pull request type.
		if (tracker != null && tracker.getType() != null && !equals(TYPE, tracker.getType())) {
			throw new IllegalArgumentException("ScmPullRequestDto.setTracker(" + tracker + "): Tracker is not a " + TYPE);
		}
		super.setTracker(tracker);
	}

	/**
	 * Returns the status of the pull request as an enum value.
	 * NOTE: the state is read from the Status field of the item, unknown or missing values mean {@code PENDING}.
	 * @return the pull request status
	 */
	public ScmPullRequestStatus getPullRequestStatus() {
		// The status is resolved once and cached; a later change of the item status is not seen
		// unless setPullRequestStatus resets it.
		if (this.pullRequestStatus == null) {
			NamedDto status = this.getStatus();
			if (status != null && status.getName() != null) {
				try {
					// Status names are matched upper-cased, e.g. "Completed" gives COMPLETED; any
					// name with no enum match falls back to PENDING.
					this.pullRequestStatus = ScmPullRequestStatus.valueOf(status.getName().toUpperCase());
				}
				catch (Throwable ex) {
					this.pullRequestStatus = ScmPullRequestStatus.PENDING;
				}
			}
			else {
				this.pullRequestStatus = ScmPullRequestStatus.PENDING;
			}
		}
		return this.pullRequestStatus;
	}

	public boolean isPending() {
		return this.getPullRequestStatus() == ScmPullRequestStatus.PENDING;
	}

	@Override
	public boolean isClosed() {
		// Every state other than PENDING, including REVOKED and REJECTED, counts as closed.
		return !this.isPending();
	}

	public void setPullRequestStatus(ScmPullRequestStatus pullRequestStatus) {
		this.pullRequestStatus = pullRequestStatus;
	}

	public ScmRepositoryDto getSourceRepository() {
		return this.getRepository(getChoiceList(0));
	}

	public void setSourceRepository(ScmRepositoryDto repository) {
		this.setChoiceList( 0, repository != null ? Collections.singletonList(repository) : null);
	}

	/**
	 * Returns the name of the feature/sandbox branch.
	 *
	 * @return a branch name
	 */
	public String getSourceBranch() {
		return this.getCustomField(0);
	}

	/**
	 * Set the name of the (feature) branch where we are pull changes from.
	 *
	 * @param branch a branch name
	 */
	public void setSourceBranch(String branch) {
		this.setCustomField(0, branch);
	}

	public String getSourceFirstRevision() {
		return this.getCustomField(3);
	}

	public void setSourceFirstRevision(String firstRevision) {
		this.setCustomField(3, firstRevision);
	}

	public String getSourceLastRevision() {
		return this.getCustomField(2);
	}

	public void setSourceLastRevision(String lastRevision) {
		this.setCustomField(2, lastRevision);
	}

	public ScmRepositoryDto getTargetRepository() {
		return this.getRepository(getChoiceList(1));
	}

	public void setTargetRepository(ScmRepositoryDto repository) {
		this.setChoiceList( 1, repository != null ? Collections.singletonList(repository) : null);
	}

	public String getTargetBranch() {
		return this.getCustomField(1);
	}

	public void setTargetBranch(String branch) {
		this.setCustomField(1, branch);
	}

	public List<String> getChangeSetIds() {
		List<String> result = Collections.emptyList();
		if (this.customField != null) {
			// The tail map holds keys from CHANGE_SET_IDS_INDEX up, in key order, so ids come back
			// in the order they were stored.
			Map<Integer, String> changeSetMap = this.customField.tailMap(CHANGE_SET_IDS_INDEX);
			if (changeSetMap.size() > 0) {
				result = new ArrayList<>(changeSetMap.values());
			}
		}
		return result;
	}

	/**
	 * Set the list of change set ids related to this pull request.
	 * The method clears the old list of ids, if any.
	 * NOTE: the identifiers are saved into the "Custom Field" list of the item.
	 *
	 * @param changeSetIds a list of strings
	 */
	public void setChangeSetIds(List<String> changeSetIds) {
		if (this.customField != null) {
			Map<Integer, String> changeSetMap = this.customField.tailMap(CHANGE_SET_IDS_INDEX);
			if (changeSetMap.size() > 0) {
				// Clearing the tail view removes those entries from the item's custom fields
				// themselves.
				changeSetMap.clear();
			}
		}
		if (changeSetIds != null && changeSetIds.size() > 0) {
			int idx = CHANGE_SET_IDS_INDEX;
			for (String changeSetId : changeSetIds) {
				// Null ids are skipped without taking an index, so stored ids stay contiguous.
				if (changeSetId != null) {
					this.setCustomField(idx++, changeSetId);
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
		return PULL_REQUEST_RESOURCE_PREFIX + this.getId();
	}

	protected ScmRepositoryDto getRepository(List< ? extends NamedDto> value) {
		NamedDto elem = value != null && value.size() > 0 ? value.get(0) : null;
		return elem instanceof ScmRepositoryDto ? (ScmRepositoryDto)elem : null;
	}

	/**
	 * Cast of the base {@link TrackerItemDto} to the {@link ScmPullRequestDto} type.
	 * @param item a {@link TrackerItemDto} object
	 * @return a {@link ScmPullRequestDto} object, or {@code null} e.g. if the argument is a non-pr tracker item
	 */
	public static ScmPullRequestDto cast(TrackerItemDto item) {
		ScmPullRequestDto result = null;
		if (item instanceof ScmPullRequestDto) {
			result = (ScmPullRequestDto)item;
		}
		else if (item != null && (item.getTracker() == null || item.getTracker().getType() == null || equals(TYPE, (item.getTracker().getType())))) {
			result = new ScmPullRequestDto(item);
		}
		return result;
	}

	/**
	 * Cast of a list of base {@link TrackerItemDto} objects
	 * @param items the tracker items to cast
	 * @return a list of {@link ScmPullRequestDto} objects, empty if there are none
	 */
	public static List<ScmPullRequestDto> cast(Collection<? extends TrackerItemDto> items) {
		// Items that are not pull requests are left out; an empty or null input gives an immutable
		// empty list.
		List<ScmPullRequestDto> result = Collections.emptyList();
		if (items != null && items.size() > 0) {
			result = new ArrayList<>(items.size());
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
