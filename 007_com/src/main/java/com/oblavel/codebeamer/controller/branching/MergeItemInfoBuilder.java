package com.oblavel.codebeamer.controller.branching;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.servlet.bugs.TrackerOutlineBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper class to build up the TrackerLayout for the diff page.
 */
public class MergeItemInfoBuilder {


	private HttpServletRequest request;
	private TrackerDto tracker;
	private TrackerDto branchTracker;
	private boolean reverseMerge;
	private Map<TrackerItemDto, TrackerItemDto> updatedItems;
	private List<TrackerItemDto> createdItems;
	private List<TrackerItemDto> deletedItems;

	private boolean mergeFromMaster;


	/**
	 * Returns the request
	 * @return request
	 */
	public HttpServletRequest getRequest() {
		return request;
	}
	/**
	 * Sets the request
	 * @param request request
	 * @return current {@link MergeItemInfoBuilder}
	 */
	public MergeItemInfoBuilder setRequest(HttpServletRequest request) {
		this.request = request;
		return this;
	}


	/**
	 * Returns the tracker.
	 * @return tracker
	 */
	public TrackerDto getTracker() {
		return tracker;
	}
	/**
	 * Sets the tracker.
	 * @param tracker the tracker
	 * @return current {@link MergeItemInfoBuilder}
	 */
	public MergeItemInfoBuilder setTracker(TrackerDto tracker) {
		this.tracker = tracker;
		return this;
	}


	/**
	 * Returns the branchTracker.
	 * @return branchTracker
	 */
	public TrackerDto getBranchTracker() {
		return branchTracker;
	}
	/**
	 * Sets the branchTracker.
	 * @param branchTracker the branchTracker
	 * @return current {@link MergeItemInfoBuilder}
	 */
	public MergeItemInfoBuilder setBranchTracker(TrackerDto branchTracker) {
		this.branchTracker = branchTracker;
		return this;
	}


	/**
	 * Returns the reverseMerge.
	 * @return reverseMerge
	 */
	public boolean isReverseMerge() {
		return reverseMerge;
	}
	/**
	 * Sets the reverseMerge.
	 * @param reverseMerge the reverseMerge
	 * @return current {@link MergeItemInfoBuilder}
	 */
	public MergeItemInfoBuilder setReverseMerge(boolean reverseMerge) {
		this.reverseMerge = reverseMerge;
		return this;
	}


	/**
	 * Returns the updatedItems.
	 * @return updatedItems
	 */
	public Map<TrackerItemDto, TrackerItemDto> getUpdatedItems() {
		return updatedItems;
	}
	/**
	 * Sets the updatedItems.
	 * @param updatedItems the updatedItems
	 * @return current {@link MergeItemInfoBuilder}
	 */
	public MergeItemInfoBuilder setUpdatedItems(Map<TrackerItemDto, TrackerItemDto> updatedItems) {
		this.updatedItems = updatedItems;
		return this;
	}


	/**
	 * Returns the createdItems.
	 * @return createdItems
	 */
	public List<TrackerItemDto> getCreatedItems() {
		return createdItems;
	}
	/**
	 * Sets the createdItems.
	 * @param createdItems the createdItems
	 * @return current {@link MergeItemInfoBuilder}
	 */
	public MergeItemInfoBuilder setCreatedItems(List<TrackerItemDto> createdItems) {
		this.createdItems = createdItems;
		return this;
	}


	/**
	 * Returns the deletedItems.
	 * @return deletedItems
	 */
	public List<TrackerItemDto> getDeletedItems() {
		return deletedItems;
	}
	/**
	 * Sets the deletedItems.
	 * @param deletedItems the deletedItems
	 * @return current {@link MergeItemInfoBuilder}
	 */
	public MergeItemInfoBuilder setDeletedItems(List<TrackerItemDto> deletedItems) {
		this.deletedItems = deletedItems;
		return this;
	}


	/**
	 * Returns the mergeFromMaster.
	 * @return mergeFromMaster
	 */
	public boolean isMergeFromMaster() {
		return mergeFromMaster;
	}
	/**
	 * Sets the mergeFromMaster.
	 * @param mergeFromMaster the mergeFromMaster
	 * @return current {@link MergeItemInfoBuilder}
	 */
	public MergeItemInfoBuilder setMergeFromMaster(boolean mergeFromMaster) {
		this.mergeFromMaster = mergeFromMaster;
		return this;
	}

	/**
	 * Builds the merge info for the diff page.
	 *
	 * @return the {@link MergeItemInfo}s keyed by paragraph id
	 */
	public SortedMap<ReleaseId, MergeItemInfo> buildMergeInfo() {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Reverse merge diffs against the master tracker, otherwise against the branch tracker.
		TrackerDto sourceTracker = reverseMerge ? tracker : branchTracker;

		// If the selected branch has a parent, the parent branch is used to compute the diff
		// instead of the master tracker.
		if (reverseMerge && !mergeFromMaster) {
			// Only reached when reverse-merging into a branch; the parent lookup falls back to the
			// master tracker when the parent is missing from the cache.
			BranchDto branch = BranchDto.narrow(branchTracker);
			if (branch.getParentBranch() != null) {
				TrackerDto parentTracker = EntityCache.getInstance(user).getTracker(branch.getParentBranch());
				if (parentTracker != null) {
					sourceTracker = parentTracker;
				}
			}
		}
		return buildMergeItemInfo(sourceTracker);
	}
	/**
	 * Returns a list of {@link MergeItemInfo} for diff page.
	 * 
	 * @param sourceTracker to build paragraphs from
	 * @return a list of {@link MergeItemInfo} for diff page.
	 */
	private SortedMap<ReleaseId, MergeItemInfo> buildMergeItemInfo(TrackerDto sourceTracker) {
		SortedMap<ReleaseId, TrackerItemDto> paragraphs = getTrackerParagraphs(sourceTracker);

		SortedMap<ReleaseId, MergeItemInfo> result = new TreeMap<ReleaseId, MergeItemInfo>();
		for (Map.Entry<ReleaseId, TrackerItemDto> entry : paragraphs.entrySet()) {
			// Defaults to the item itself so every non-deleted entry has a non-null updated item.
			TrackerItemDto itemWithFieldsUpdated = entry.getValue();
			MergeItemInfo.ChangeType changeType;
			// Created wins over updated: an item in both collections is reported as CREATED and
			// its updated version is not used.
			if (createdItems.contains(entry.getValue())) {
				changeType = MergeItemInfo.ChangeType.CREATED;
			} else if (updatedItems.containsKey(entry.getValue())) {
				changeType = MergeItemInfo.ChangeType.UPDATED;
				itemWithFieldsUpdated = updatedItems.get(entry.getValue());
			} else {
				changeType = MergeItemInfo.ChangeType.NO_CHANGE;
			}
			MergeItemInfo info = new MergeItemInfo(entry.getValue(), changeType);
			info.setUpdatedItem(itemWithFieldsUpdated);
			result.put(entry.getKey(), info);
		}

		addDeletedItems(result);
		return result;
	}
	/**
	 * Returns the paragraphs of the given tracker.
	 *
	 * @param sourceTracker the tracker to read the paragraphs from
	 * @return the items keyed by paragraph id
	 */
	private SortedMap<ReleaseId, TrackerItemDto> getTrackerParagraphs(TrackerDto sourceTracker) {
		TrackerOutlineBuilder builder = new TrackerOutlineBuilder(request);
		// The source tracker's id selects the outline, so sourceTracker must not be null.
		SortedMap<ReleaseId, TrackerItemDto> paragraphs = builder.getParagraphs(sourceTracker.getId(), null, null, true, true, null);
		return paragraphs;
	}
	/**
	 * Appends the deleted items after the last top level paragraph.
	 *
	 * @param result the merge infos to extend
	 */
	private void addDeletedItems(SortedMap<ReleaseId, MergeItemInfo> result) {
		// compute the last releaseid
		int nextParagraphId = 1;
		if (!result.isEmpty()) {
			// TreeMap keys are sorted, so the last key is the highest paragraph id, e.g. 3.2.1
			// gives top-level number 3 and deleted items start at 4.
			ReleaseId lastReleaseId = new ArrayList<ReleaseId>(result.keySet()).get(result.keySet().size() - 1);
			nextParagraphId = lastReleaseId.getNumbers().get(0) + 1;
		}
		for (TrackerItemDto item : deletedItems) {
			// Deleted entries get no updated item, so getUpdatedItem returns null for them.
			result.put(new ReleaseId(Collections.singletonList(nextParagraphId)), new MergeItemInfo(item, MergeItemInfo.ChangeType.DELETED));
			nextParagraphId += 1;
		}
	}

}
