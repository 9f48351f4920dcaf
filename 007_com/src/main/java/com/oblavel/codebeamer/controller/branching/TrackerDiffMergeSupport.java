/*
 * Computes what differs between a branch tracker and the tracker it is compared with (its parent
 * branch, the original tracker, or another branch), and carries out the resulting merge. The
 * BranchDiffModel inner class gathers, per request, the diverged, conflicted, created and deleted
 * items. It also gathers source-to-target item pairs, per-item field diffs and missing references,
 * using the outer helpers in a fixed order inside build(). populateBranchDiffModel builds that
 * model, adds incoming-reference and permission information, and copies everything into a Spring
 * Model for the view. merge() finds each item's counterpart on the target and applies the chosen
 * field updates through IssueDiffMergeSupport. It then adds items referenced but absent on the
 * target to the created set and hands the assembled merge info to BranchSupport.merge.
 */
package com.oblavel.codebeamer.controller.branching;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.collect.HashBiMap;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.issuediff.IssueDiffMergeSupport;
import com.oblavel.codebeamer.controller.issuediff.TrackerItemFieldDiff;
import com.oblavel.codebeamer.controller.issuediff.TrackerItemFieldDiffFactory;
import com.oblavel.codebeamer.controller.issuediff.TrackerItemFieldDiffResult;
import com.oblavel.codebeamer.controller.support.branch.BranchMergeSupport;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.BranchIncomingReferenceDiffDto;
import com.oblavel.codebeamer.persistence.dto.BranchReferenceDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.ui.Model;
import org.springframework.util.CollectionUtils;

/**
 * Spring component whose own fields are only injected collaborators and a static logger; all
 * per-request data is passed as arguments or held in a BranchDiffModel instance.
 */
@Component
public class TrackerDiffMergeSupport {

	private static final Logger logger = Logger.getLogger(TrackerDiffMergeSupport.class);

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private IssueDiffMergeSupport issueDiffMergeSupport;

	@Autowired
	private BranchSupport branchSupport;

	@Autowired
	private BranchMergeSupport branchMergeSupport;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private TrackerItemFieldDiffFactory trackerItemFieldDiffFactory;

	/**
	 * Non-static inner class so that build() can call the enclosing component's helpers through
	 * TrackerDiffMergeSupport.this; one instance serves one request, and every list and map below
	 * stays null until build() has run.
	 */
	public class BranchDiffModel {

		/**
		 * Source items whose version is above the version last recorded as merged into the target
		 * (see getItemsDivergedBetweenBranches).
		 */
		private List<TrackerItemDto> divergedOnBranch;
		/**
		 * Changes on the other side, expressed as source items after build() re-maps them, so that
		 * they can be intersected with divergedOnBranch.
		 */
		private List<TrackerItemDto> divergedOnMaster;
		private List<TrackerItemDto> conflicted;
		private BranchDto targetBranchDto;
		private BranchDto sourceBranchDto;
		/**
		 * When null, build() loads the items itself; when given, populateBranchDiffModel also uses
		 * it to restrict the incoming-reference-only list.
		 */
		private List<TrackerItemDto> items;
		private TrackerDiffCommand command;
		private UserDto user;
		private final HttpServletRequest request;
		private boolean mergeBetweenBranches;
		/**
		 * Filled only when the whole tracker is diffed or computeCreated is set; otherwise it
		 * stays null.
		 */
		private List<TrackerItemDto> created;
		/**
		 * Filled only when no items were selected; otherwise it stays null.
		 */
		private List<TrackerItemDto> deletedOnBranch;
		/**
		 * Current cached version of each item still left in the diverged union after items without
		 * a differing field were removed.
		 */
		private List<TrackerItemDto> divergedHeadVersion;
		private Map<TrackerItemDto, TrackerItemFieldDiffResult> diffPerItem;
		/**
		 * Maps each source item to its counterpart on the target branch or master, as produced by
		 * findPairsOnTargetBranch; unpaired items are absent.
		 */
		private Map<TrackerItemDto, TrackerItemDto> itemsToPair;
		/**
		 * Keyed by the diverged items of the side being merged from; items with nothing missing
		 * map to an empty list.
		 */
		private Map<TrackerItemDto, List<TrackerItemDto>> missingReferencedItemsPerItem;
		private final boolean compareWithRevision;
		private final boolean computeCreated;

		/**
		 * @param compareWithRevision
		 *            If true revisions will be used for computing
		 *            the field diffs of the items.
		 */
		public BranchDiffModel(HttpServletRequest request, TrackerDiffCommand command, List<TrackerItemDto> items, BranchDto sourceBranchDto, boolean compareWithRevision, boolean computeCreated) {
			this.sourceBranchDto = sourceBranchDto;
			this.items = items;
			this.command = command;
			this.user = ControllerUtils.getCurrentUser(request);
			this.request = request;
			this.compareWithRevision = compareWithRevision;
			this.computeCreated = computeCreated;
		}

		public void build() throws JsonParseException, JsonMappingException, IOException, AccessRightsException {
			// Check permissions
			TrackerDto sourceBranch = checkBranchPermissions(user, command.getBranchId());

			// A source DTO supplied by the caller wins; otherwise it is derived from the tracker
			// just loaded for the command's branch id.
			if (sourceBranchDto == null) {
				sourceBranchDto = BranchDto.narrow(sourceBranch);
			}

			TrackerDto targetBranch = null;
			// The target is looked up from the command only when no target was preset and the
			// command names one; both stay null for a plain merge to master.
			if (targetBranchDto == null && command.getTargetBranchId() != null) {
				// Check permissions
				targetBranch = checkBranchPermissions(user, command.getTargetBranchId());
				targetBranchDto = BranchDto.narrow(targetBranch);
			}

			// For a branch this is the tracker it was branched from; for a non-branch tracker it
			// is the tracker itself.
			TrackerDto originalTracker = sourceBranch.isBranch() ? trackerManager.findById(user, sourceBranchDto.getTrackerIdOfBranch()) : sourceBranch;

			boolean mergeFromMaster = command.isMergeFromMaster();
			// True when items were passed in or the command carries issue ids; this flag later
			// decides whether the created and deleted lists are computed.
			boolean diffSelectedIssues = items != null || !CollectionUtils.isEmpty(command.getIssueIds());

			if (items == null) {
				if (!diffSelectedIssues) {
					items = trackerItemManager.findByTracker(user, Collections.singletonList(sourceBranch.getId()), null);
				} else {
					// With selected ids the target is forced to the source's parent branch, or to
					// the original tracker for a top-level branch, replacing any target resolved
					// above.
					items = trackerItemManager.findById(user, command.getIssueIds());

					Integer tragetBranchId = sourceBranchDto.getParentBranch() == null ? sourceBranchDto.getTrackerIdOfBranch() : sourceBranchDto.getParentBranch();
					targetBranch = EntityCache.getInstance(user).getTracker(tragetBranchId);
					targetBranchDto = BranchDto.narrow(targetBranch);
				}
			}

			// Diverged in source (Merge from master)
			divergedOnBranch = getItemsDivergedBetweenBranches(user, items, targetBranchDto, sourceBranchDto);

			// Diverged in target (Merge to master)
			divergedOnMaster = null;

			// If target is a branch (and not the master of the source) we need to consider non-branch items as well for the diff
			mergeBetweenBranches = command.getBranchId() != null && targetBranchDto != null && !targetBranchDto.getId().equals(sourceBranchDto.getParentBranch());
			// Example: source branch B whose parent is P; a target of P, or no target, gives
			// false, while a target C gives true. When true, the other side's changes are measured
			// on C's own items against C's merge record with B. Otherwise each source item's
			// branching point is compared with its current version.
			if (mergeBetweenBranches) {
				// In this case we need all items of the target branch for the diff
				List<TrackerItemDto> targetItems = trackerItemManager.findByTracker(user, Collections.singletonList(targetBranchDto.getId()), null);
				divergedOnMaster = getItemsDivergedBetweenBranches(user, targetItems, sourceBranchDto, targetBranchDto);
			} else {
				divergedOnMaster = getItemsDivergedOnMaster(user, items);
			}

			// With a null target this pairs each branch item with the current version of its
			// branch original item on master.
			itemsToPair = findPairsOnTargetBranch(user, items, targetBranchDto);

			if (mergeBetweenBranches && !CollectionUtils.isEmpty(divergedOnMaster)) {
				// In this case we need pairs of divergedOnMaster on the source branch, not the target branch (same as divergedOnBranch)
				Map<TrackerItemDto, TrackerItemDto> inverted = HashBiMap.create(itemsToPair).inverse();
				List<TrackerItemDto> divergedOnMasterPaired = new ArrayList<>();
				// Target-side diverged items that have no source pair are dropped; paired ones are
				// replaced by their source item so both diverged lists hold source items.
				for (TrackerItemDto item : divergedOnMaster) {
					if (!itemsToPair.containsValue(item)) {
						continue;
					}
					if (inverted.containsKey(item)) {
						divergedOnMasterPaired.add(inverted.get(item));
					} else {
						divergedOnMasterPaired.add(item);
					}
				}
				divergedOnMaster = divergedOnMasterPaired;
			}

			// An item is conflicted only when it appears in both lists, so an item changed on one
			// side only is not reported.
			conflicted = computeConflicts(divergedOnBranch, divergedOnMaster);

			// Insertion order keeps the branch-diverged items first, then items diverged only on
			// the other side; an item in both lists appears once.
			Set<TrackerItemDto> union = new LinkedHashSet<>(divergedOnBranch);
			union.addAll(divergedOnMaster);

			// Created items are removed from the union because they have no counterpart to diff
			// against; merge from master looks for master items missing on the branch, otherwise
			// for source items not merged to the target.
			if (!diffSelectedIssues || computeCreated) {
				created = mergeFromMaster ?
					getItemsCreatedOnMaster(user, sourceBranchDto) :
					getItemsCreatedOnBranch(user, items, targetBranchDto, itemsToPair);

				union.removeAll(created);
			}

			// Deletions are reported only for whole-tracker diffs, not when specific items were
			// selected.
			if (!diffSelectedIssues) {
				deletedOnBranch = mergeFromMaster ?
					getItemsDeletedOnMaster(user, originalTracker, sourceBranch) :
					getItemsDeletedOnBranch(user, sourceBranch, targetBranchDto, mergeBetweenBranches);
			}

			// Items whose diff lists contain entries but none marked different are removed; items
			// with an empty diff list stay in the union, because getItemsWithNoDifferentField
			// skips them.
			diffPerItem = TrackerDiffMergeSupport.this.getDiffPerItem(request, union, itemsToPair, command.isMergeFromMaster(), mergeBetweenBranches, compareWithRevision);
			// Remove items that have NO different field
			Set<TrackerItemDto> itemsWithNoDifferentField = getItemsWithNoDifferentField(diffPerItem);
			union.removeAll(itemsWithNoDifferentField);

			// Missing references are checked on the side being merged from: divergedOnMaster for
			// merge from master, divergedOnBranch otherwise.
			missingReferencedItemsPerItem = TrackerDiffMergeSupport.this.getMissingReferencedItemsPerItem(user, mergeFromMaster ? divergedOnMaster : divergedOnBranch, sourceBranch, mergeFromMaster);
			divergedHeadVersion = new ArrayList<>();
			// Each remaining item is looked up again by id in the entity cache, so the view shows
			// the cached head version rather than the instance loaded earlier.
			for (TrackerItemDto item : union) {
				TrackerItemDto head = EntityCache.getInstance(user).getTrackerItem(item.getId());
				divergedHeadVersion.add(head);
			}
		}

		public List<TrackerItemDto> getDivergedOnBranch() {
			return divergedOnBranch;
		}

		public List<TrackerItemDto> getDivergedOnMaster() {
			return divergedOnMaster;
		}

		public List<TrackerItemDto> getConflicted() {
			return conflicted;
		}

		public BranchDto getTargetBranchDto() {
			return targetBranchDto;
		}

		/**
		 * Must be called before build(); a value set here skips the command-based target lookup
		 * but is still replaced when specific issue ids are selected.
		 */
		public void setTargetBranchDto(BranchDto targetBranchDto) {
			this.targetBranchDto = targetBranchDto;
		}

		public BranchDto getSourceBranchDto() {
			return sourceBranchDto;
		}

		public void setSourceBranchDto(BranchDto sourceBranchDto) {
			this.sourceBranchDto = sourceBranchDto;
		}

		public boolean isMergeBetweenBranches() {
			return mergeBetweenBranches;
		}

		public List<TrackerItemDto> getCreated() {
			return created;
		}

		public List<TrackerItemDto> getDeletedOnBranch() {
			return deletedOnBranch;
		}

		public List<TrackerItemDto> getDivergedHeadVersion() {
			return divergedHeadVersion;
		}

		public Map<TrackerItemDto, TrackerItemFieldDiffResult> getDiffPerItem() {
			return diffPerItem;
		}

		public Map<TrackerItemDto, TrackerItemDto> getItemsToPair() {
			return itemsToPair;
		}

		public Map<TrackerItemDto, List<TrackerItemDto>> getMissingReferencedItemsPerItem() {
			return missingReferencedItemsPerItem;
		}
	}

	/**
	 * Treats the given tracker as a branch and pairs its items against its parent branch, or the
	 * original tracker when it has none. Example: a top-level branch with tracker id of branch 10
	 * is compared with tracker 10.
	 */
	public List<TrackerItemDto> getItemsCreatedOnBranch(UserDto user, List<TrackerItemDto> items, TrackerDto tracker) {
		BranchDto branchDto = BranchDto.narrow(tracker);
		Integer parentBranchId = branchDto.getParentBranch() != null ? branchDto.getParentBranch() : branchDto.getTrackerIdOfBranch();
		TrackerDto parentTracker = EntityCache.getInstance(user).getTracker(parentBranchId);
		BranchDto originalBranch = BranchDto.narrow(parentTracker);

		Map<TrackerItemDto, TrackerItemDto> itemsToPair = findPairsOnTargetBranch(user, items, originalBranch);
		return getItemsCreatedOnBranch(user, items, originalBranch, itemsToPair);
	}

	/**
	 * Without a pairing map, only the branch-origin and merge-chain checks in isMergedToBranch
	 * decide what counts as created.
	 */
	public List<TrackerItemDto> getItemsCreatedOnBranch(UserDto user, List<TrackerItemDto> items, BranchDto targetBranch) {
		return getItemsCreatedOnBranch(user, items, targetBranch, null);
	}

	/**
	 * Target items are loaded once and reused for every item; the result keeps the input order and
	 * is empty for an empty input.
	 */
	public List<TrackerItemDto> getItemsCreatedOnBranch(UserDto user, List<TrackerItemDto> items, BranchDto targetBranch, Map<TrackerItemDto, TrackerItemDto> itemsToPair) {
		List<TrackerItemDto> result = new ArrayList<>();

		List<TrackerItemDto> targetItems = targetBranch == null ? null : trackerItemManager.findByTracker(user, Collections.singletonList(targetBranch.getId()), null);

		for (TrackerItemDto item : items) {
			// With a target, an item counts as created when isMergedToBranch finds no link to that
			// target; without one, any item lacking a branch original item counts.
			if (targetBranch != null) {
				boolean isMergedToBranch = isMergedToBranch(item, targetBranch, itemsToPair, targetItems);
				if (!isMergedToBranch) {
					result.add(item);
				}
			} else {
				if (item.getBranchOriginalItem() == null) {
					result.add(item);
				}
			}
		}

		return result;
	}

	/**
	 * Returns true as soon as one link to the target branch is found. The checks run in order: the
	 * item's own original lies on the target; some target item's merge chain, master item or
	 * original item equals this item; the item's merge chain has an entry on the target or shares
	 * an original with a target merge chain; the pairing map has the item. targetItems must not be
	 * null.
	 */
	private boolean isMergedToBranch(TrackerItemDto item, BranchDto targetBranch, Map<TrackerItemDto, TrackerItemDto> itemsToPair, List<TrackerItemDto> targetItems) {
		if (item.getBranchOriginalItem() != null && targetBranch.equals(item.getBranchOriginalItem().getBranch())) {
			return true;
		}

		// Check all target branch items if they contain this item in their merge chain
		Set<NamedDto> targetItemsMergeChain = new HashSet<>();
		for (TrackerItemDto targetItem : targetItems) {
			List<? extends NamedDto> mergeChain = targetItem.getBranchMergeChain();
			if (mergeChain != null) {
				for (NamedDto chainItem : mergeChain) {
					if (chainItem instanceof TrackerItemReferenceWrapperDto) {
						TrackerItemReferenceWrapperDto wrapper = (TrackerItemReferenceWrapperDto) chainItem;
						targetItemsMergeChain.add(wrapper.getOriginalTrackerItem());

						if (wrapper.getOriginalTrackerItem().equals(item)) {
							return true;
						}
					}
				}
			}

			if (targetItem.getBranchMasterItem() != null && targetItem.getBranchMasterItem().equals(item)) {
				return true;
			}

			if (targetItem.getBranchOriginalItem() != null && targetItem.getBranchOriginalItem().equals(item)) {
				return true;
			}
		}

		// Second pass over the item's own merge chain, using the set filled above to catch items
		// merged through a common original.
		List<? extends NamedDto> mergeChain = item.getBranchMergeChain();
		if (mergeChain != null) {
			for (NamedDto chainItem : mergeChain) {
				if (chainItem instanceof TrackerItemReferenceWrapperDto) {
					TrackerItemReferenceWrapperDto wrapper = (TrackerItemReferenceWrapperDto) chainItem;
					if (wrapper.getBranch() != null && wrapper.getBranch().equals(targetBranch)) {
						return true;
					}

					if (targetItemsMergeChain.contains(wrapper.getOriginalTrackerItem())) {
						return true;
					}
				}
			}
		}

		// The pairing map is consulted last and may be null, in which case only the chain and
		// origin checks apply.
		if (itemsToPair != null && itemsToPair.containsKey(item)) {
			return true;
		}
		return false;
	}

	/**
	 * Items of the master (or of the parent branch when one exists) that no branch item was copied
	 * from, i.e. items created upstream after branching.
	 */
	public List<TrackerItemDto> getItemsCreatedOnMaster(UserDto user, BranchDto branch) {
		Integer originalTrackerId;
		if (branchSupport.getParentBranch(user, branch) == null) {
			originalTrackerId = branch.getTrackerIdOfBranch();
		} else {
			originalTrackerId = branch.getParentBranch();
		}
		List<TrackerItemDto> itemsOnMaster = trackerItemManager.findByTracker(user, Collections.singletonList(originalTrackerId), null);
		List<TrackerItemDto> itemsOnBranch = trackerItemManager.findByTracker(user, Collections.singletonList(branch.getId()), null);

		// remove the items that already exist on the branch
		for (TrackerItemDto item : itemsOnBranch) {
			// Items created on the branch itself have no original and cannot remove anything from
			// the master list.
			if (item.getBranchOriginalItem() == null) {
				continue;
			}
			// List.remove(Object) removes the first element equal to the original item, so each
			// branch copy cancels at most one master entry.
			itemsOnMaster.remove(item.getBranchOriginalItem().getOriginalTrackerItem());
		}

		return itemsOnMaster;
	}

	/**
	 * Without a target this returns deleted branch items whose original still exists and is not
	 * deleted.
	 */
	public List<TrackerItemDto> getItemsDeletedOnBranch(UserDto user, TrackerDto branch) {
		return getItemsDeletedOnBranch(user, branch, null, false);
	}

	/**
	 * Three modes decide which deleted items of the branch are reported: no target, a target
	 * reached by merging between branches, or a target that shares master items with the branch.
	 */
	public List<TrackerItemDto> getItemsDeletedOnBranch(UserDto user, TrackerDto branch, TrackerDto targetBranch, boolean mergeBetweenBranches) {
		List<TrackerItemDto> deletedItems = findDeletedItems(user, branch.getId());

		List<TrackerItemDto> targetItems = new ArrayList<>();
		BranchDto targetBranchDto = null;
		Map<TrackerItemDto, TrackerItemDto> originalItemToTargetBranchItem = null;
		if (targetBranch != null) {
			// Indexes target items by the original of their master item, so a deleted source item
			// can find its sibling that was copied from the same master item.
			originalItemToTargetBranchItem = new HashMap<>();
			targetItems = trackerItemManager.findByTracker(user, Collections.singletonList(targetBranch.getId()), null);
			for (TrackerItemDto item : targetItems) {
				if (item.getBranchMasterItem() != null) {
					originalItemToTargetBranchItem.put(item.getBranchMasterItem().getOriginalTrackerItem(), item);
				}
			}
			targetBranchDto = BranchDto.narrow(targetBranch);
		}

		List<TrackerItemDto> result = new ArrayList<>();
		for (TrackerItemDto item : deletedItems) {
			// No target: only deleted items that were copied from an original which is still
			// present and not deleted are reported.
			if (targetBranch == null) {
				if (item.getBranchOriginalItem() == null) {
					continue;
				}
				TrackerItemDto branchOriginalItemDto = EntityCache.getInstance(user).getTrackerItem(item.getBranchOriginalItem().getId());
				if (branchOriginalItemDto != null && !branchOriginalItemDto.isDeleted()) {
					result.add(item);
				}
			} else {
				// Between branches, a deleted item is reported only if it had been merged to the
				// target, so the deletion has something to remove there.
				if (mergeBetweenBranches) {
					if (isMergedToBranch(item, targetBranchDto, null, targetItems)) {
						result.add(item);
					}
				} else {
					// Otherwise a deleted item is reported only when its sibling on the target
					// exists and is not itself deleted.
					if (item.getBranchMasterItem() == null) {
						continue;
					}
					TrackerItemDto pairOnOtherBranch = originalItemToTargetBranchItem.get(item.getBranchMasterItem().getOriginalTrackerItem());
					if (pairOnOtherBranch == null || pairOnOtherBranch.isDeleted()) {
						continue;
					}
					result.add(item);
				}
			}
		}

		return result;
	}

	/**
	 * Reports deleted items of the original tracker that still have a referring item on the given
	 * branch, found through the reference field with id 34 filtered to the branch id.
	 */
	public List<TrackerItemDto> getItemsDeletedOnMaster(UserDto user, TrackerDto tracker, TrackerDto branch) {
		List<TrackerItemDto> deletedItems = findDeletedItems(user, tracker.getId());
		Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(deletedItems);

		Map<Integer, List<Integer>> refFields = new HashMap<>();
		refFields.put(34, Collections.singletonList(branch.getId()));
		Map<Integer, List<TrackerItemDto>> branchItems = trackerItemDao.getReferringIssues(user, deletedItems,
				null, refFields, null, null, null, 0);

		BranchDto branchDto = BranchDto.narrow(branch);
		List<TrackerItemDto> result = new ArrayList<>();
		// Each map key is the id of a deleted master item; the break ensures it is added once even
		// if several referring items lie on the branch.
		for (Map.Entry<Integer, List<TrackerItemDto>> entry : branchItems.entrySet()) {
			for (TrackerItemDto item : entry.getValue()) {
				if (branchDto.equals(item.getBranch())) {
					result.add(lookup.get(entry.getKey()));
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Loads items of the given tracker whose Deleted flag is set, including deleted ones, which
	 * ordinary tracker loading would not return.
	 */
	private List<TrackerItemDto> findDeletedItems(UserDto user, Integer trackerId) {
		Criterion deleted = TrackerItemRestrictions.getFlagsCriterion(TrackerItemDto.Flag.Deleted, true);
		Criterion trackerIdMatch = Restrictions.eq("TASK.type_id", trackerId);
		Criteria criteria = new Criteria(trackerIdMatch, deleted);

		List<TrackerItemDto> deletedItems = trackerItemDao.findByCriteria(user, criteria, EnumSet.of(TrackerItemDto.Flag.InProgress));
		return deletedItems;
	}

	/**
	 * Null or empty items give an immutable empty list, and a null source falls back to the master
	 * comparison. With a null target, the source's parent branch or original tracker is used. An
	 * item diverges when its version exceeds the version recorded for it in the source's
	 * last-merge information towards that target, with 1 assumed when nothing is recorded.
	 * Example: recorded 3 and version 4 diverges, while recorded 3 and version 3 does not.
	 */
	public List<TrackerItemDto> getItemsDivergedBetweenBranches(UserDto user, List<TrackerItemDto> items, BranchDto targetBranch, BranchDto sourceBranch) throws JsonParseException, JsonMappingException, IOException {
		List<TrackerItemDto> result = new ArrayList<>();
		if (CollectionUtils.isEmpty(items)) {
			return Collections.emptyList();
		}
		if (sourceBranch == null) {
			return getItemsDivergedOnMaster(user, items);
		}

		if (targetBranch == null) {
			if (sourceBranch.getParentBranch() != null) {
				targetBranch = BranchDto.narrow(EntityCache.getInstance(user).getTracker(sourceBranch.getParentBranch()));
			} else {
				targetBranch = BranchDto.narrow(EntityCache.getInstance(user).getTracker(sourceBranch.getTrackerIdOfBranch()));
			}
		}

		Map<Integer, Integer> lastMergedInformation = sourceBranch.parseLastMergeInformation(targetBranch.getId());
		for (TrackerItemDto item : items) {
			Integer lastMergedVersion = lastMergedInformation != null && lastMergedInformation.containsKey(item.getId()) ? lastMergedInformation.get(item.getId()) : 1;

			if (item.getVersion() > lastMergedVersion) {
				result.add(item);
			}
		}

		return result;
	}

	/**
	 * The branch is taken from the first item, so all items are expected to share it; the merge
	 * record is read towards the parent branch or original tracker.
	 */
	public List<TrackerItemDto> getItemsDivergedOnBranch(UserDto user, List<TrackerItemDto> items)
			throws JsonParseException, JsonMappingException, IOException {
		List<TrackerItemDto> result = new ArrayList<>();
		if (CollectionUtils.isEmpty(items)) {
			return Collections.emptyList();
		}

		BranchDto branch = items.get(0).getBranch();
		Map<Integer, Integer> lastMergedInformation = branch.parseLastMergeInformation(
				branch.getParentBranch() == null ? branch.getTrackerIdOfBranch() : branch.getParentBranch());

		for (TrackerItemDto item: items) {
			// Items created on the branch have no original and are never reported as diverged
			// here.
			if (item.getBranchOriginalItem() == null) {
				continue;
			}

			// Same rule as above: with no recorded entry, version 1 counts as unchanged and
			// version 2 or higher as diverged.
			Integer lastMergedVersion = lastMergedInformation != null && lastMergedInformation.containsKey(item.getId()) ? lastMergedInformation.get(item.getId()) : 1;

			if (item.getVersion() > lastMergedVersion) {
				result.add(item);
			}
		}

		return result;
	}

	/**
	 * Compares against the current state of the original items rather than stored revisions.
	 */
	public List<TrackerItemDto> getItemsDivergedOnMaster(UserDto user, List<TrackerItemDto> items) {
		return getItemsDivergedOnMaster(user, items, false);
	}

	/**
	 * @param compareWithRevision
	 *            If true, revisions of the branching points will be used for
	 *            identifying the diverged items
	 */
	public List<TrackerItemDto> getItemsDivergedOnMaster(UserDto user, List<TrackerItemDto> items, boolean compareWithRevision) {
		List<TrackerItemDto> result = new ArrayList<>();

		// Keys are the given items; values are their branching-point references, which carry the
		// version the branch copy started from.
		Map<TrackerItemDto, TrackerItemDto> itemsToOriginals = new HashMap<>();
		for (TrackerItemDto item : items) {
			TrackerItemDto branchingPoint = getBranchingPoint(user, item);
			if (branchingPoint != null) {
				itemsToOriginals.put(item, branchingPoint);
			}
		}

		List<TrackerItemDto> originalItems = null;

		// Attention, dangerous if the original-copy is modified in a transaction
		if (compareWithRevision) {
			originalItems = new ArrayList<>();
			for (TrackerItemDto item : itemsToOriginals.values()) {
				TrackerItemRevisionDto revision = trackerItemDao
						.findRevision(new TrackerItemRevisionDto(item.getId(), item.getVersion(), null));
				if (revision.getDto() != null) {
					originalItems.add(revision.getDto());
				}
			}
		} else {
			// The boolean argument is passed through to the manager for this lookup of the current
			// originals.
			originalItems = trackerItemManager.findById(user, itemsToOriginals.values(), true);
		}

		// Indexed by id so that each branching point reference can find its freshly loaded
		// counterpart.
		Map<Integer, TrackerItemDto> originalLookup = PersistenceUtils.createLookupMap(originalItems);

		for (TrackerItemDto item : items) {
			TrackerItemDto originalItem = itemsToOriginals.get(item);
			if (originalItem != null) {
				TrackerItemDto currentOriginal = originalLookup.get(originalItem.getId());
				// Comparing by version rather than by object detects any later change made on
				// master.
				if (currentOriginal != null && !currentOriginal.getVersion().equals(originalItem.getVersion())) {
					result.add(item);
				}
			}
		}

		return result;
	}

	public void merge(HttpServletRequest request, TrackerDto branch, TrackerDto targetBranch, Map<Integer, Set<Integer>> updatedFields,
			List<Integer> createdItemIds, List<Integer> deletedItemIds, List<Integer> markAsMerged, Map<Integer, Map<TrackerItemDto, Collection<Integer>>> downstreamReferencesToUpdate, boolean reverseMerge)
			throws ParseException, IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// Processes both items with chosen field updates and items that are only marked as merged.
		Set<Integer> itemIds = new HashSet<>(updatedFields.keySet());
		itemIds.addAll(markAsMerged);

		List<TrackerItemDto> items = trackerItemManager.findById(user, itemIds);
		Integer originalTrackerId = branch.isBranch() ? BranchDto.narrow(branch).getTrackerIdOfBranch() : branch.getId();

		boolean mergeFromMaster = false;
		// A reverse merge whose target is the original tracker is treated as a merge from master
		// when building the merge info.
		if (reverseMerge && targetBranch != null && targetBranch.getId().equals(originalTrackerId)) {
			mergeFromMaster = true;
		}

		List<TrackerItemDto> targetBranchItems = null;
		// Target items are loaded once so getTargetItemForMerge can search their merge chains
		// without further queries per item.
		if (targetBranch != null) {
			targetBranchItems = trackerItemManager.findByTracker(user, Collections.singleton(targetBranch.getId()), null);
		}

		Map<TrackerItemDto, TrackerItemDto> updatedItems = new HashMap<>();
		for (TrackerItemDto item : items) {
			TrackerItemDto targetItem = getTargetItemForMerge(user, item, targetBranch, targetBranchItems, reverseMerge);

			// Items marked as merged get a plain copy of the target item, so only the diff
			// information is recorded; others get the selected fields copied onto the target item
			// by updateModifiedFields.
			boolean noFieldUpdate = markAsMerged.contains(item.getId());
			List<Integer> fieldIds = new ArrayList<>(updatedFields.get(item.getId()));

			TrackerItemDto updatedOriginalItem = noFieldUpdate
					? new TrackerItemDto(targetItem) //special case: no update at all, just need diff info of the entries
					: issueDiffMergeSupport.updateModifiedFields(request, user, targetItem, item, fieldIds, false);

			// The key is a copy of the source item and the value the updated target item;
			// MergeItemInfoBuilder receives both.
			item = new TrackerItemDto(item);
			updatedItems.put(item, updatedOriginalItem);
		}

		List<TrackerItemDto> createdItems = trackerItemManager.findById(user, createdItemIds);
		List<TrackerItemDto> deletedItems = trackerItemDao.findById(deletedItemIds);

		Set<TrackerItemDto> missingReferencedItems = new HashSet<>();
		// Items referenced by merged items but absent on the target are appended to the created
		// list so they are carried over with the merge.
		for (TrackerItemDto item : items) {
			missingReferencedItems.addAll(getMissingReferencedItems(user, item, branch, reverseMerge));
		}

		createdItems = new ArrayList<TrackerItemDto>(createdItems);
		createdItems.addAll(missingReferencedItems);

		TrackerDto tracker = trackerManager.findById(user, originalTrackerId);
		SortedMap<ReleaseId, MergeItemInfo> mergeInfo = new MergeItemInfoBuilder()
				.setRequest(request)
				.setTracker(tracker)
				.setBranchTracker(branch)
				.setReverseMerge(reverseMerge)
				.setUpdatedItems(updatedItems)
				.setCreatedItems(createdItems)
				.setDeletedItems(deletedItems)
				.setMergeFromMaster(mergeFromMaster)
				.buildMergeInfo();

		// Reverse merges go to the source branch, forward merges go to the explicit target, and a
		// forward merge without a target leaves this null.
		BranchDto mergeTo = reverseMerge ? BranchDto.narrow(branch) : null;
		if (targetBranch != null && !reverseMerge) {
			mergeTo = BranchDto.narrow(targetBranch);
		}

		branchSupport.merge(request, mergeTo, reverseMerge, mergeInfo, downstreamReferencesToUpdate);
	}

	/**
	 * Forward case: uses the branching point, or else the last merge-chain entry lying on the
	 * target branch, or else the first target item whose merge chain contains the item; the chosen
	 * item is then reloaded by id. Reverse case: asks BranchSupport for the item's counterpart on
	 * the target branch.
	 */
	private TrackerItemDto getTargetItemForMerge(UserDto user, TrackerItemDto item, TrackerDto targetBranch, List<TrackerItemDto> targetBranchItems, boolean mergeFromMaster) {
		if (!mergeFromMaster) {
			TrackerItemDto branchingPoint = getBranchingPoint(user, item);
			if (branchingPoint == null) {
				if (item.getBranchMergeChain() != null) {
					for (NamedDto dto : item.getBranchMergeChain()) {
						TrackerItemDto itemDto = (TrackerItemDto) dto;
						if (targetBranch != null && targetBranch.equals(itemDto.getBranch())) {
							branchingPoint = itemDto;
						}
					}
				}
				if (branchingPoint == null && targetBranchItems != null) {
					// Check all items which are on other branches if item is in their merge chain
					for (TrackerItemDto targetItem : targetBranchItems) {
						if (targetItem.getBranchMergeChain() != null && targetItem.getBranchMergeChain().contains(item)) {
							branchingPoint = targetItem;
							break;
						}
					}
				}
			}

			return trackerItemManager.findById(user, branchingPoint.getId());
		} else {
			return branchSupport.findBranchItemForItem(user, item, BranchDto.narrow(targetBranch));
		}
	}

	/**
	 * Returns an empty result when the item has no branching point, or when neither the stored
	 * revision nor the current original can be loaded for it.
	 */
	public TrackerItemFieldDiffResult diff(HttpServletRequest request, TrackerItemDto item, boolean mergeFromMaster,
			boolean compareWithRevision) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemDto branchingPoint = getBranchingPoint(user, item);
		if (branchingPoint == null) {
			return new TrackerItemFieldDiffResult(Collections.emptyList());
		}

		TrackerItemDto originalItemRevision = null;
		if (compareWithRevision) {
			// The revision is looked up by the branching point's id and version, i.e. the original
			// as it was when the branch copy was made.
			TrackerItemRevisionDto revision = trackerItemDao
					.findRevision(new TrackerItemRevisionDto(branchingPoint.getId(), branchingPoint.getVersion(), null));
			originalItemRevision = revision.getDto();
		} else {
			originalItemRevision = trackerItemManager.findById(user, branchingPoint.getId());
		}

		if (originalItemRevision == null) { //happens if new item was added to the bracnh, but not merged
			return new TrackerItemFieldDiffResult(Collections.emptyList());
		}

		return diff(request, item, originalItemRevision, branchingPoint, mergeFromMaster);
	}

	/**
	 * Builds two diffs against the same branching point, one for master's changes and one for the
	 * branch's changes, then merges them field by field into one result for the conflict panel.
	 */
	private TrackerItemFieldDiffResult diff(HttpServletRequest request, TrackerItemDto item, TrackerItemDto currentOriginalItem, TrackerItemDto branchingPoint, boolean mergeFromMaster) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemFieldDiffResult upstreamDiff = issueDiffMergeSupport.diff(request, user, currentOriginalItem, branchingPoint, Collections.singleton(TrackerItemFieldHandler.PARENT_LABEL_ID), null, null, null);
		TrackerItemFieldDiffResult downstreamDiff = issueDiffMergeSupport.diff(request, user, item, branchingPoint, Collections.singleton(TrackerItemFieldHandler.PARENT_LABEL_ID), null, null, null);

		// For creating the HTML using the conflict panel we need to combine the upstream and downstream issues in one issue.
		// In case of "Merge" the upstream is the left copy (master) and downstream is the right copy (branch)
		// In case of "Merge from master" the downstream is the left copy (branch) and upstream is the right copy (master)
		TrackerItemFieldDiffResult leftDiff = mergeFromMaster ? upstreamDiff : downstreamDiff;
		TrackerItemFieldDiffResult rightDiff = mergeFromMaster ? downstreamDiff : upstreamDiff;

		// TODO: do we need to check the diffs individually for editable, readable, etc.??

		TrackerItemFieldDiffResult combinedDiff = combineDiffs(user, mergeFromMaster ? currentOriginalItem : item, leftDiff, rightDiff);
		combinedDiff = clearBranchItemReferenceDiffs(user, item, combinedDiff);

		return combinedDiff;
	}

	/**
	 * The first diff becomes the left side and the second the right side. Fields are matched by
	 * the right-hand label of each field pair. Fields present in only one diff are dropped, and a
	 * warning is logged when it is the second diff's field that has no match.
	 */
	private TrackerItemFieldDiffResult combineDiffs(UserDto user, TrackerItemDto item, TrackerItemFieldDiffResult upstreamDiff, TrackerItemFieldDiffResult downstreamDiff) {
		// providing a lookup on the upstreamDiff fields for a quicker combining of the diffs

		Map<TrackerLayoutLabelDto, TrackerItemFieldDiff> upstreamLookup = new HashMap<>();
		for (TrackerItemFieldDiff fieldDiff : upstreamDiff.getDiff()) {
			TrackerLayoutLabelDto commonField = fieldDiff.getFieldPair().getRight();
			upstreamLookup.put(commonField, fieldDiff);
		}

		List<TrackerItemFieldDiff> result = new ArrayList<>();
		for (TrackerItemFieldDiff fieldDiff : downstreamDiff.getDiff()) {
			TrackerItemFieldDiff match = upstreamLookup.get(fieldDiff.getFieldPair().getRight());
			if (match == null) {
				logger.warn("couldn't find a matching field in the upstream diff: " + fieldDiff.getFieldPair().getRight());
				continue;
			}

			TrackerItemFieldDiff combined = combineDiffs(user, item, match, fieldDiff);
			result.add(combined);
		}

		return new TrackerItemFieldDiffResult(result);
	}

	private TrackerItemFieldDiff combineDiffs(UserDto user, TrackerItemDto item, TrackerItemFieldDiff upstream, TrackerItemFieldDiff downstream) {
		// The new pair holds the left side's field first and the right side's field second, taken
		// from the right-hand label of each input pair.
		Pair<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldPair = Pair.of(upstream.getFieldPair().getRight(), downstream.getFieldPair().getRight());

		// Either side changing marks the field as different; this is undone below when both
		// rendered copies are equal, since then both sides made the same change.
		boolean different = upstream.isDifferent() || downstream.isDifferent();

		// Editability and readability are taken from the right-hand input only.
		boolean editable = downstream.isEditable();
		boolean readable = downstream.isReadable();
		boolean rightEditable = downstream.isRightEditable();

		boolean compatible = issueDiffMergeSupport.checkFieldCompatibility(fieldPair.getLeft(), fieldPair.getRight().getValue(item));

		String upstreamCopyRendered = upstream.getCopyRendered();
		String downstreamCopyRendered = downstream.getCopyRendered();

		if (different && (upstreamCopyRendered == downstreamCopyRendered || upstreamCopyRendered.equals(downstreamCopyRendered))) {
			different = false;
		}

		// The item pair holds the right-hand input's left item first and the left-hand input's
		// left item second.
		Pair<TrackerItemDto, TrackerItemDto> trackerItemPair = Pair.of(downstream.getTrackerItemPair().getLeft(), upstream.getTrackerItemPair().getLeft());

		TrackerItemFieldDiff result = trackerItemFieldDiffFactory.createInstance(user, trackerItemPair, fieldPair, downstream.getCopy(), upstream.getCopy(), downstream.getCopyHtml(), upstream.getCopyHtml(), different, editable, rightEditable, readable, compatible);
		// These flags keep each side's own change status even when the combined different flag was
		// reset above.
		result.setCopyUpdated(downstream.isDifferent());
		result.setOriginalUpdated(upstream.isDifferent());

		return result;
	}

	/**
	 * The branch original item takes precedence over the branch master item; the result is null
	 * when the item has neither.
	 */
	private TrackerItemDto getBranchingPoint(UserDto user, TrackerItemDto item) {
		TrackerItemDto branchingPoint = null;
		if (item.getBranchOriginalItem() != null) {
			branchingPoint = item.getBranchOriginalItem().getOriginalTrackerItem();
		} else if (item.getBranchMasterItem() != null) {
			branchingPoint = item.getBranchMasterItem().getOriginalTrackerItem();
		}
		return branchingPoint;
	}

	/**
	 * Finds the items that are referenced by the given branchItem and do not exist on the given branch.
	 * @param user
	 * @param branchItem The item to check
	 * @param branch The branch to search for possible references
	 * @param mergeFromMaster {@code true} if we merge from master to branch, {@code false} otherwise
	 * @return The items which are referenced by the given item but are not on the given branch.
	 */
	public List<TrackerItemDto> getMissingReferencedItems(UserDto user, TrackerItemDto branchItem, TrackerDto branch, boolean mergeFromMaster) {
		List<TrackerItemDto> result = new ArrayList<>();

		// For a merge from master into a top-level branch, the master original is inspected
		// instead of the branch copy; a branch item without an original yields an empty list.
		if (mergeFromMaster && branchItem.isBranchItem()) {
			TrackerItemReferenceWrapperDto branchOriginalItem = branchItem.getBranchOriginalItem();
			if (branchOriginalItem == null) {
				return result;
			}

			if (branch == null || branchSupport.getParentBranch(user, BranchDto.narrow(branch)) == null) {
				branchItem = branchOriginalItem.getOriginalTrackerItem();
			}
		}

		// First of all we need to get the same item in read healthy state in order to get the referencedItem as not broken
		branchItem = EntityCache.getInstance(user).getTrackerItem(branchItem.getId());

		// The basic layout of the item's tracker supplies the fields to scan.
		ReadOnlyLayoutDto layout = trackerManager.getBasicLayout(branchItem.getTracker().getId());

		List<Integer> ignoredFieldIds = Arrays.asList(34);

		for (TrackerLayoutLabelDto field : layout.getFields()) {
			if (ignoredFieldIds.contains(field.getId())) {
				continue;
			}

			if (field.isDynamicChoice()) {
				if (Boolean.TRUE.equals(field.getMultipleSelection())) {
					List valueList = (List) field.getValue(branchItem);

					// A multi-value field is treated as a reference list only when its first
					// element is a reference wrapper.
					if (!CollectionUtils.isEmpty(valueList) && valueList.get(0) instanceof TrackerItemReferenceWrapperDto) {
						for (TrackerItemReferenceWrapperDto referencedItem : (List<TrackerItemReferenceWrapperDto>) valueList) {
							if (isMissingReferenceValue(user, referencedItem.getOriginalTrackerItem(), branch, mergeFromMaster)) {
								result.add(referencedItem);
							}
						}
					}
				} else {
					if (field.getValue(branchItem) instanceof TrackerItemReferenceWrapperDto) {
						TrackerItemReferenceWrapperDto referencedItem = (TrackerItemReferenceWrapperDto) field.getValue(branchItem);
						if (isMissingReferenceValue(user, referencedItem.getOriginalTrackerItem(), branch, mergeFromMaster)) {
							result.add(referencedItem);
						}
					}
				}
			} else if (field.getId().equals(TrackerItemFieldHandler.PARENT_LABEL_ID)) {
				if (branchItem.getParent() != null && isMissingReferenceValue(user, branchItem.getParentItem(), branch, mergeFromMaster)) {
					result.add(branchItem.getParentItem());
				}
			}
		}

		return result;
	}

	/**
	 * For a merge from master, a reference is missing when the branch has no counterpart of the
	 * referenced item. Otherwise it is missing when the referenced item was created on a branch
	 * and has no original to merge into.
	 */
	private boolean isMissingReferenceValue(UserDto user, TrackerItemDto referencedItem, TrackerDto branch, boolean mergeFromMaster) {
		referencedItem = EntityCache.getInstance(user).getTrackerItem(referencedItem.getId());

		if (mergeFromMaster) {
			TrackerItemDto branchItemForItem = branchSupport.findBranchItemForItem(user, referencedItem, BranchDto.narrow(branch));
			return branchItemForItem == null;
		} else {
			return referencedItem.isBranchItem() && referencedItem.getBranchOriginalItem() == null;
		}
	}

	/**
	 * Clears the different flag on fields whose only difference is that the branch copy points to
	 * branch items where the original points to those items' originals. Flags are changed in place
	 * and the same result object is returned; items that are not branch copies, or whose original
	 * cannot be loaded, are left untouched.
	 */
	private TrackerItemFieldDiffResult clearBranchItemReferenceDiffs(UserDto user, TrackerItemDto branchItem, TrackerItemFieldDiffResult diffList) {
		if (branchItem.isBranchItem() && branchItem.getBranchOriginalItem() != null) {
			TrackerItemDto branchOriginalItem = branchItem.getBranchOriginalItem().getOriginalTrackerItem();
			branchOriginalItem = EntityCache.getInstance(user).getTrackerItem(branchOriginalItem.getId());

			if (branchOriginalItem == null) {
				return diffList;
			}

			for (TrackerItemFieldDiff fieldDiff : diffList.getDiff()) {
				if (!fieldDiff.isDifferent()) {
					continue;
				}

				Pair<TrackerLayoutLabelDto,TrackerLayoutLabelDto> fieldPair = fieldDiff.getFieldPair();
				TrackerLayoutLabelDto field = fieldPair.getRight();

				// The field with id 1 counts as unchanged when the diff copy equals the original's
				// tracker.
				if (1 == field.getId().intValue() && branchOriginalItem.getTracker() != null && branchOriginalItem.getTracker().equals(fieldDiff.getCopy())) {
					fieldDiff.setDifferent(false);
				} else {
					if (field.isDynamicChoice()) {
						// The branch item's value is read through the right-hand field and the
						// original's value through the left-hand field.
						Object originalValue = field.getValue(branchItem);
						Object copyValue = fieldPair.getLeft().getValue(branchOriginalItem);

						if (Boolean.TRUE.equals(field.getMultipleSelection())) {
							List originalValueList = (List) originalValue;
							List copyValueList = (List) copyValue;

							boolean isOnlyBranchItemReferenceDiff = isOnlyBranchItemReferenceDiff(originalValueList, copyValueList);
							if (isOnlyBranchItemReferenceDiff) {
								fieldDiff.setDifferent(false);
							}
						} else if (originalValue instanceof TrackerItemReferenceWrapperDto) {
							TrackerItemReferenceWrapperDto originalReference = (TrackerItemReferenceWrapperDto) originalValue;
							TrackerItemReferenceWrapperDto copyReference = (TrackerItemReferenceWrapperDto) copyValue;

							boolean isOnlyBranchItemReferenceDiff = isOnlyBranchItemReferenceDiff(originalReference, copyReference);
							if (isOnlyBranchItemReferenceDiff) {
								fieldDiff.setDifferent(false);
							}
						}
					}
				}
			}

			return diffList;
		}

		return diffList;
	}

	/**
	 * Example: branch references [B1, B2] whose originals are M1 and M2, with master references
	 * [M1, M2], give true. Empty lists or lists of different length give false. Referenced branch
	 * items without an original are left out of the check.
	 */
	private boolean isOnlyBranchItemReferenceDiff(List originalValueList, List copyValueList) {
		if (CollectionUtils.isEmpty(originalValueList) || CollectionUtils.isEmpty(copyValueList)) {
			return false;
		}

		if (originalValueList.size() != copyValueList.size()) {
			return false; // different number of references
		}

		List<TrackerItemReferenceWrapperDto> branchOriginalItems = new ArrayList<>();
		for (TrackerItemReferenceWrapperDto wrapper : (List<TrackerItemReferenceWrapperDto>) originalValueList) {
			if (wrapper.getOriginalTrackerItem().getBranchOriginalItem() != null) {
				branchOriginalItems.add(wrapper.getOriginalTrackerItem().getBranchOriginalItem());
			}
		}

		return !CollectionUtils.isEmpty(branchOriginalItems) && copyValueList.containsAll(branchOriginalItems);
	}

	/**
	 * True only when the branch reference points to a branch item whose original is exactly the
	 * master's referenced item.
	 */
	private boolean isOnlyBranchItemReferenceDiff(TrackerItemReferenceWrapperDto originalReference, TrackerItemReferenceWrapperDto copyReference) {
		if (originalReference == null || copyReference == null) {
			return false;
		}
		if (!originalReference.getOriginalTrackerItem().isBranchItem()) {
			return false;
		}

		TrackerItemReferenceWrapperDto branchOriginalItem = originalReference.getOriginalTrackerItem().getBranchOriginalItem();
		if (branchOriginalItem == null) {
			return false;
		}

		if (branchOriginalItem.equals(copyReference.getOriginalTrackerItem())) {
			return true;
		}

		return false;
	}

	/**
	 * With no target, each branch item that has an original is paired with the cached current
	 * version of that original. With a target, target items are indexed by the original of their
	 * master item, or by themselves when they are not branch items. Each source item is then
	 * matched through the same master item, through an original lying on the target tracker,
	 * through identity, or through merge chains. Items without any match are left out.
	 */
	public Map<TrackerItemDto, TrackerItemDto> findPairsOnTargetBranch(UserDto user, Collection<TrackerItemDto> branchItems, BranchDto targetBranch) {
		Map<TrackerItemDto, TrackerItemDto> result = new HashMap<>();
		if (targetBranch == null) { // merge to master
			for (TrackerItemDto branchItem : branchItems) {
				if (branchItem.getBranchOriginalItem() != null) {
					TrackerItemDto currentOriginalItem = EntityCache.getInstance(user).getTrackerItem(branchItem.getBranchOriginalItem().getOriginalTrackerItem());
					result.put(branchItem, currentOriginalItem);
				}
			}
		} else { // merge between branches
			List<TrackerItemDto> targetBranchItems = trackerItemManager.findByTracker(user, Collections.singletonList(targetBranch.getId()), null);
			Map<TrackerItemDto, TrackerItemDto> targetItemToMasterItem = new HashMap<>();
			for (TrackerItemDto item : targetBranchItems) {
				if (item.getBranchMasterItem() != null) {
					targetItemToMasterItem.put(item.getBranchMasterItem().getOriginalTrackerItem(),  item);
				} else if (!item.isBranchItem()) {
					targetItemToMasterItem.put(item, item);
				}
			}

			for (TrackerItemDto item : branchItems) {
				TrackerItemDto targetItem = null;
				if (item.getBranchMasterItem() != null) {
					targetItem = targetItemToMasterItem.get(item.getBranchMasterItem().getOriginalTrackerItem());
				} else if (item.isBranchItem() && item.getBranchOriginalItem() != null && item.getBranchOriginalItem().getTracker().equals(targetBranch)) {
					targetItem = item.getBranchOriginalItem();
				} else if (!item.isBranchItem()) {
					targetItem = targetItemToMasterItem.get(item);
				}

				if (targetItem == null) {
					// Check all items which are on other branches if item is in their merge chain
					for (TrackerItemDto otherItem : targetBranchItems) {
						if (mergeChainContainsOther(item, otherItem)) {
							targetItem = otherItem;
						}
					}
				}

				if (targetItem != null) { // Could be null for the item created on the branch (where nothing exists on the master)
					result.put(item, targetItem);
				}
			}
		}

		return result;
	}

	/**
	 * In the between-branches mode the keys of itemsToPair are diffed and branchItems is not
	 * consulted; there the branching point is the paired item's master original, or the item
	 * itself. In the other mode each item goes through the public diff using its own branching
	 * point and the compareWithRevision flag.
	 */
	public Map<TrackerItemDto, TrackerItemFieldDiffResult> getDiffPerItem(HttpServletRequest request,
			Collection<TrackerItemDto> branchItems, Map<TrackerItemDto, TrackerItemDto> itemsToPair,
			boolean mergeFromMaster, boolean mergeBetweenBranches, boolean compareWithRevision) {
		Map<TrackerItemDto, TrackerItemFieldDiffResult> diffPerItem = new HashMap<>();

		if (mergeBetweenBranches) {
			for (TrackerItemDto item : itemsToPair.keySet()) {
				TrackerItemDto currentOriginalItem = itemsToPair.get(item);

				TrackerItemDto branchingPoint = null;
				if (currentOriginalItem.isBranchItem() && currentOriginalItem.getBranchMasterItem() != null) {
					branchingPoint = currentOriginalItem.getBranchMasterItem().getOriginalTrackerItem();
				} else {
					branchingPoint = item;
				}

				TrackerItemFieldDiffResult fieldDiff = diff(request, item, currentOriginalItem, branchingPoint, mergeFromMaster);
				diffPerItem.put(item, fieldDiff);
			}
		} else {
			for (TrackerItemDto item : branchItems) {
				TrackerItemFieldDiffResult fieldDiff = diff(request, item, mergeFromMaster, compareWithRevision);
				diffPerItem.put(item, fieldDiff);
			}
		}

		return diffPerItem;
	}

	/**
	 * An item is collected only when its diff list has entries and IssueDiffMergeSupport finds
	 * none of them different; empty diff lists are skipped on purpose.
	 */
	public Set<TrackerItemDto> getItemsWithNoDifferentField(Map<TrackerItemDto, TrackerItemFieldDiffResult> diffPerItem) {
		Set<TrackerItemDto> itemsWithNoDifferentField = new HashSet<>();
		for (Map.Entry<TrackerItemDto, TrackerItemFieldDiffResult> entry : diffPerItem.entrySet()) {
			if (entry.getValue().getDiff().isEmpty()) {
				// new problem case
				continue;
			}
			boolean hasDifferentField = issueDiffMergeSupport.hasDifferentField(entry.getValue().getDiff());
			if (!hasDifferentField) {
				itemsWithNoDifferentField.add(entry.getKey());
			}
		}

		return itemsWithNoDifferentField;
	}

	/**
	 * Every given item gets an entry, holding an empty list when nothing is missing.
	 */
	public Map<TrackerItemDto, List<TrackerItemDto>> getMissingReferencedItemsPerItem(UserDto user, Collection<TrackerItemDto> branchItems, TrackerDto branch, boolean mergeFromMaster) {
		Map<TrackerItemDto, List<TrackerItemDto>> result = new HashMap<>();
		for (TrackerItemDto branchItem : branchItems) {
			List<TrackerItemDto> missingReferencedItems = getMissingReferencedItems(user, branchItem, branch, mergeFromMaster);
			result.put(branchItem, missingReferencedItems);
		}

		return result;
	}

	/**
	 * Diffs the union of both diverged lists as a merge to master, without pairs or revisions; an
	 * empty union gives an empty set without computing any diff.
	 */
	public Set<TrackerItemDto> getItemsWithNoDifferentField(HttpServletRequest request, List<TrackerItemDto> divergedOnBranch, List<TrackerItemDto> divergedOnMaster) {
		Set<TrackerItemDto> allDiverged = new HashSet<>();
		allDiverged.addAll(divergedOnBranch);
		allDiverged.addAll(divergedOnMaster);

		Set<TrackerItemDto> itemsWithNoDifferentField = new HashSet<>();
		if (!CollectionUtils.isEmpty(allDiverged)) {
			Map<TrackerItemDto, TrackerItemFieldDiffResult> diffPerItem = getDiffPerItem(request, allDiverged, null, false, false, false);
			itemsWithNoDifferentField = getItemsWithNoDifferentField(diffPerItem);
		}
		return itemsWithNoDifferentField;
	}

	public void populateBranchDiffModel(HttpServletRequest request, TrackerDiffCommand command, Model model) throws JsonParseException, JsonMappingException, AccessRightsException, IOException, CloneNotSupportedException {
		// Defaults: items and source are derived from the command, no preset target, current
		// originals, and created items only for whole-tracker diffs.
		populateBranchDiffModel(request, command, model, null, null, false, false);
	}

	public void populateBranchDiffModel(HttpServletRequest request, TrackerDiffCommand command, Model model,
			List<TrackerItemDto> items, BranchDto sourceBranchDto,
			boolean compareWithRevision, boolean computeCreated) throws AccessRightsException, CloneNotSupportedException, IOException {
		populateBranchDiffModel(request, command, model, items, sourceBranchDto, null, compareWithRevision, computeCreated);
	}

	public void populateBranchDiffModel(HttpServletRequest request, TrackerDiffCommand command, Model model,
			List<TrackerItemDto> items, BranchDto sourceBranchDto, BranchDto targetBranchDto,
			boolean compareWithRevision, boolean computeCreated) throws AccessRightsException, JsonParseException, JsonMappingException, IOException, CloneNotSupportedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		// build() must run before the model's fields are read below, since they are all null until
		// then.
		BranchDiffModel branchDiffModel = new BranchDiffModel(request, command, items, sourceBranchDto, compareWithRevision, computeCreated);
		branchDiffModel.setTargetBranchDto(targetBranchDto);
		branchDiffModel.build();

		// Check permissions
		TrackerDto sourceBranch = checkBranchPermissions(user, command.getBranchId());

		if (sourceBranchDto == null) {
			sourceBranchDto = BranchDto.narrow(sourceBranch);
		}

		TrackerDto originalTracker = sourceBranch.isBranch() ? trackerManager.findById(user, sourceBranchDto.getTrackerIdOfBranch()) : sourceBranch;

		// Check incoming references only for merge to the parent branch or master
		if (!command.isMergeFromMaster() && command.getTargetBranchId() == null) {
			EntityCache entityCache = EntityCache.getInstance(user);
			// The diff target is the parent branch, or the original tracker for a top-level
			// branch.
			TrackerDto diffTarget = sourceBranchDto.getParentBranch() == null ? originalTracker : entityCache.getTracker(sourceBranchDto.getParentBranch());

			// Lists items of the source branch that are referenced from outside the branch, with
			// the referring items and fields.
			List<BranchIncomingReferenceDiffDto> incomingReferenceDiff = branchMergeSupport.makeIncomingReferenceDiff(sourceBranch, diffTarget);
			Map<Integer, Set<BranchReferenceInfo>> referencesToBranchPerItem = new HashMap<>();
			TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

			for (BranchIncomingReferenceDiffDto referenceDiffDto : incomingReferenceDiff) {
				// there can be many items with changed reference (i.e. the reference itself pointed
				// to item of the merged tracker)
				Integer referencedBranchItemId = referenceDiffDto.getFromId();
				Set<BranchReferenceInfo> referencesToBranch = new HashSet<>();

				if (referenceDiffDto.getFromReferences() != null) {
					for (BranchReferenceDto branchReferenceDto : referenceDiffDto.getFromReferences()) {
						TrackerItemDto referringItem = entityCache.getTrackerItem(branchReferenceDto.getFromId());
						// Referring items of the review type are skipped; for the rest,
						// canUpdateField requires the item to be editable and field access at
						// level 2.
						if (referringItem != null && !referringItem.isA(TrackerTypeDto.REVIEW)) {
							TrackerLayoutDto layout = fieldHandler.getItemLayout(referringItem);
							TrackerLayoutLabelDto field = layout.getField(branchReferenceDto.getFieldId());
							boolean canUpdateField = fieldHandler.isEditable(referringItem)
									&& fieldHandler.hasAccess(referringItem, layout, field, 2);

							BranchReferenceInfo info = new BranchReferenceInfo(referringItem, field, canUpdateField);
							referencesToBranch.add(info);
						}
					}

					// Only referenced items with at least one usable referring item get an entry.
					if (!CollectionUtils.isEmpty(referencesToBranch)) {
						referencesToBranchPerItem.put(referencedBranchItemId, referencesToBranch);
					}
				}
			}

			// Items whose only change is an incoming reference: diverged, created and deleted
			// items are removed, and when items were given the list is limited to them.
			Set<Integer> onlyIncomingReferenceChangeIds = new HashSet<>(referencesToBranchPerItem.keySet());

			if (branchDiffModel.divergedOnBranch != null) {
				onlyIncomingReferenceChangeIds.removeAll(PersistenceUtils.grabIds(branchDiffModel.divergedOnBranch));
			}
			if (branchDiffModel.created != null) {
				onlyIncomingReferenceChangeIds.removeAll(PersistenceUtils.grabIds(branchDiffModel.created));
			}
			if (branchDiffModel.deletedOnBranch != null) {
				onlyIncomingReferenceChangeIds.removeAll(PersistenceUtils.grabIds(branchDiffModel.deletedOnBranch));
			}
			if (branchDiffModel.items != null) { // only given items must be in
				onlyIncomingReferenceChangeIds.retainAll(PersistenceUtils.grabIds(branchDiffModel.items));
			}

			Map<TrackerItemDto, TrackerItemDto> originalItemPerBranchItem = new HashMap<>();
			Set<TrackerItemDto> onlyIncomingReferenceChange = new HashSet<>();
			for (Integer id : onlyIncomingReferenceChangeIds) {
				TrackerItemDto branchItem =  EntityCache.getInstance(user).getTrackerItem(id);
				onlyIncomingReferenceChange.add(branchItem);
				// The original comes from the model's pairing map and is null for items that have
				// no pair.
				originalItemPerBranchItem.put(branchItem, branchDiffModel.itemsToPair.get(branchItem));
			}

			model.addAttribute("referencesToBranchPerItem", referencesToBranchPerItem);
			model.addAttribute("onlyIncomingReferenceChange", onlyIncomingReferenceChange);
			model.addAttribute("originalItemPerBranchItem", originalItemPerBranchItem);
		}

		// Permissions are checked on the model's target, or else the parent branch or original
		// tracker; for merge from master the source branch itself is the target.
		TrackerDto targetBranchToCheckPermission = branchDiffModel.getTargetBranchDto();
		if (targetBranchToCheckPermission == null) {
			targetBranchToCheckPermission = sourceBranchDto.getParentBranch() == null ? originalTracker : EntityCache.getInstance(user).getTracker(sourceBranchDto.getParentBranch());
		}
		if (command.isMergeFromMaster()) {
			targetBranchToCheckPermission = sourceBranch; // for merge from master the current branch is the target
		}

		boolean canMergeToTarget = branchSupport.hasBranchMergeRight(user, targetBranchToCheckPermission);
		model.addAttribute("canMergeToTarget", canMergeToTarget);

		boolean canEditOnTarget = EntityCache.getInstance(user).hasPermission(targetBranchToCheckPermission, TrackerPermission.issue_edit_not_own);
		boolean canDeleteOnTarget = EntityCache.getInstance(user).hasPermission(targetBranchToCheckPermission, TrackerPermission.issue_delete);

		model.addAttribute("canEditOnTarget", canEditOnTarget);
		model.addAttribute("canDeleteOnTarget", canDeleteOnTarget);

		model.addAttribute("divergedOnBranch", branchDiffModel.getDivergedOnBranch());
		model.addAttribute("divergedOnMaster", branchDiffModel.getDivergedOnMaster());
		model.addAttribute("conflicted", branchDiffModel.getConflicted());
		model.addAttribute("mergeFromMaster", command.isMergeFromMaster());
		model.addAttribute("branch", sourceBranchDto);
		model.addAttribute("sourceBranch", sourceBranchDto);
		model.addAttribute("targetBranch", branchDiffModel.getTargetBranchDto());
		model.addAttribute("tracker", originalTracker);
		model.addAttribute("mergeBetweenBranches", branchDiffModel.isMergeBetweenBranches());

		model.addAttribute("createdOnBranch", branchDiffModel.getCreated());
		model.addAttribute("deletedOnBranch", branchDiffModel.getDeletedOnBranch());
		model.addAttribute("divergedItems", branchDiffModel.getDivergedHeadVersion());
		model.addAttribute("diffPerItem", branchDiffModel.getDiffPerItem());

		model.addAttribute("itemsToPair", branchDiffModel.getItemsToPair());
		model.addAttribute("missingReferencedItemsPerItem", branchDiffModel.getMissingReferencedItemsPerItem());

		// The editable flag depends on the merge permission of the original tracker, separately
		// from canMergeToTarget, which is checked on the actual target.
		boolean canMerge = EntityCache.getInstance(user).hasPermission(originalTracker, TrackerPermission.branch_merge);
		model.addAttribute("editable", canMerge);

		// Without an explicit target the parent branch id is used, which is null for a top-level
		// branch.
		if (command.getTargetBranchId() != null) {
			model.addAttribute("targetBranchId", command.getTargetBranchId());
		} else {
			model.addAttribute("targetBranchId", sourceBranchDto.getParentBranch());
		}

		if (sourceBranchDto.getParentBranch() != null) {
			model.addAttribute("parentBranch", EntityCache.getInstance(user).getTracker(sourceBranchDto.getParentBranch()));
		}
	}

	/**
	 * @return Conflicted items where a conflict occured. On new problems it is possible that an item diverged on branch only, but not on master: in that case it is not conflicted.
	 */
	public List<TrackerItemDto> computeConflicts(List<TrackerItemDto> divergedOnBranch, List<TrackerItemDto> divergedOnMaster) {
		List<TrackerItemDto> conflicted = new ArrayList<>(divergedOnBranch);
		conflicted.retainAll(divergedOnMaster);

		return conflicted;
	}

	/**
	 * @throws AccessRightsException If the user does not have the permission to perform the operation for the given branch
	 */
	public TrackerDto checkBranchPermissions(UserDto user, Integer branchId) throws AccessRightsException {
		TrackerDto branch = trackerManager.findById(user, branchId);
		if (branch == null) {
			throw new AccessRightsException("User <" + user + "> has no permission for accessing the branch with id <" + branchId + ">");
		}
		return branch;
	}

	/**
	 * The check runs both ways: either item's merge chain may contain the other.
	 */
	private boolean mergeChainContainsOther(TrackerItemDto item, TrackerItemDto otherItem) {
		return (otherItem.getBranchMergeChain() != null && otherItem.getBranchMergeChain().contains(item))
				|| (item.getBranchMergeChain() != null && item.getBranchMergeChain().contains(otherItem));
	}
}
