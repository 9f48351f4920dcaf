/*
 * Closes a review that acts as a merge request and carries its approved items into a target
 * tracker or branch. For a plain review, closeMergeRequestAndMergeAll diffs each approved item
 * against its stored counterpart and builds a MergeAfterReviewForm. merge then runs, in one
 * transaction and in this order: copy unpaired items, overwrite changed fields on paired items,
 * comment on every merged item, close the review. For a branch review, the branch diff is handed
 * to TrackerDiffMergeSupport instead. Field mappings are kept as JSON in a source-tracker
 * attribute, keyed by target tracker id, with each entry written as "from#to".
 */
package com.oblavel.codebeamer.controller.review.merge;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.branching.TrackerDiffCommand;
import com.oblavel.codebeamer.controller.branching.TrackerDiffMergeSupport;
import com.oblavel.codebeamer.controller.issuediff.IssueDiffMergeSupport;
import com.oblavel.codebeamer.controller.issuediff.TrackerItemFieldDiff;
import com.oblavel.codebeamer.controller.issuediff.TrackerItemFieldDiffResult;
import com.oblavel.codebeamer.controller.review.ReviewControllerSupport;
import com.oblavel.codebeamer.controller.review.ReviewStats;
import com.oblavel.codebeamer.controller.review.complete.CompleteReviewForm;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.branch.BranchMergeSupport;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemCopyOpts;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.IncompatibleTargetTrackerException;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.BranchIncomingReferenceDiffDto;
import com.oblavel.codebeamer.persistence.dto.BranchReferenceDto;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldMapping;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;

/**
 * Support class for review automatic merge feature
 */
@Component
public class MergeRequestSupport {
	private static final Logger logger = Logger.getLogger(MergeRequestSupport.class);

	/**
	 * Attribute name on the source tracker whose value is a JSON object from target tracker id to
	 * a list of "from#to" field id strings, for example {"42":["3#7"]}.
	 */
	private static final String MERGE_FIELD_MAPPING_ARTIFACT_KEY="mergeFieldMapping";

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private IssueDiffMergeSupport issueDiffMergeSupport;

	@Autowired
	private ReviewSupport reviewSupport;

	@Autowired
	private ReviewControllerSupport reviewControllerSupport;

	@Autowired(required = true)
	private TransactionSupport transactionSupport;

	@Autowired
	private TrackerDao trackerDao;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerDiffMergeSupport trackerDiffMergeSupport;

	@Autowired
	private BranchMergeSupport branchMergeSupport;

	public  MergeRequestResult merge(
		final HttpServletRequest request,
		final MergeAfterReviewForm command,
		final TrackerDto targetTracker,
		ReviewDto review) {
		// Copy, field update, commenting and closing all run inside this one callback, so they
		// share a single transaction.
		return transactionSupport.doInTransaction(new TransactionCallback<MergeRequestResult>() {
			@Override
			public MergeRequestResult doInTransaction(TransactionStatus transaction) throws Exception {
				try {
					final UserDto user = ControllerUtils.getCurrentUser(request);

					Set<TrackerItemDto> successfullyMerged = new HashSet<>();

					// Items listed for copying have no counterpart in the target yet; each copy
					// becomes a new item there.
					if (CollectionUtils.isNotEmpty(command.getCopyToTarget())) {
						Map<TrackerItemDto, TrackerItemDto> copyResult = copyItemsToTargetTracker(
								request, user, command, targetTracker);
						// Only the copies (map values) count as merged. The source-id to copy-id
						// pairs are saved on the review so that a later merge finds the
						// counterparts through getStoredMergeItemPairs.
						successfullyMerged.addAll(copyResult.values());
						// Save merge pairs for later use
						Map<Integer, Integer> copiedIdPairs = copyResult.entrySet().
								stream().collect(Collectors.toMap(entry -> entry.getKey().getId(), entry -> entry.getValue().getId()));
						reviewSupport.saveMergeItemPairIds(user, review, copiedIdPairs);
					}


					// Runs after the copy step, so pairs saved just above are already stored. Each
					// key is a source item id and each value is the set of field ids to write onto
					// its counterpart.
					if(command.getUpdatedFields()!=null && !command.getUpdatedFields().isEmpty()){
						List<TrackerItemDto> updatedOriginalItems = mergeItemsToTargetItem(
								request, user, review, command, targetTracker);
						successfullyMerged.addAll(updatedOriginalItems);
					}

					// A blank conclusion falls back to the form's comment. Only items in
					// successfullyMerged receive the comment.
					addCommentToMergedItems(request, StringUtils.defaultIfBlank(command.getConclusion(), command.getComment()), review, user, successfullyMerged);
					// The review is closed last, after every merged item has been written and
					// commented; an empty baseline signature is passed on as null.
					reviewSupport.closeReview(command.getReviewId(), user, request, StringUtils.trimToNull(command.getBaselineSignature()), command.getComment());
					return new MergeRequestResult(successfullyMerged);
				} catch (AccessRightsException ex) {
					// Exceptions are passed to the TransactionSupport helpers rather than
					// returned.
					TransactionSupport.throwIfCheckedException(ex, AccessRightsException.class);
				} catch (Exception ex) {
					TransactionSupport.throwIfCheckedException(ex, IllegalArgumentException.class);
					TransactionSupport.reThrow(ex);
				}
				// Reached only if the helpers in the catch blocks return normally instead of
				// throwing.
				return null;
			}
		});
	}

	/**
	 * Read-modify-write of the mapping attribute: the stored map is parsed, the entry for the
	 * review's merge target is replaced by rawFieldMapping, and the whole map is written back as
	 * JSON. Entries for other targets are kept, unless the stored value is missing or cannot be
	 * parsed; then the map holds only this entry.
	 */
	private void storeFieldMapping(UserDto user, TrackerDto sourceTracker, ReviewDto review, List<String> rawFieldMapping) throws JsonProcessingException, IllegalArgumentException {
		Map<Integer, List<String>> fieldMappingsByTrackerId = parseFieldMappingsByTrackerId(sourceTracker);

		if (fieldMappingsByTrackerId == null) {
			fieldMappingsByTrackerId = new HashMap<>();
		}
		fieldMappingsByTrackerId.put(review.getMergeTarget(), rawFieldMapping);

		ObjectMapper mapper = new ObjectMapper();
		String json = mapper.writeValueAsString(fieldMappingsByTrackerId);

		// A ReadOnlyDto instance is swapped for its clone before the attribute is set, and the
		// clone is what trackerDao.update receives.
		if (sourceTracker instanceof ReadOnlyDto) {
			sourceTracker = (TrackerDto) sourceTracker.clone();
		}

		sourceTracker.setAttribute(MERGE_FIELD_MAPPING_ARTIFACT_KEY, json);

		trackerDao.update(sourceTracker);
	}

	/**
	 * Load the field mapping saved for the (former) default mapping between sourceTrackerId and targetTrackerId
	 */
	public TrackerItemFieldMapping loadFieldMapping(UserDto user, TrackerDto sourceTracker, Integer targetTrackerId) {
		// Starts from the handler's default mapping, then overlays any pairs stored for this
		// target; with nothing stored the default comes back unchanged.
		TrackerItemFieldMapping fieldMapping = getDefaultMappingBetweeenSourceAndTarget(user, sourceTracker, targetTrackerId);
		return resolveFieldMappingFromStoredValue(targetTrackerId, sourceTracker, fieldMapping);
	}

	public TrackerItemFieldMapping getDefaultMappingBetweeenSourceAndTarget(UserDto user, TrackerDto sourceTracker, Integer targetTrackerId){
		// The handler is obtained per user, and the result depends only on the two tracker ids.
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		return resolver.getDefaultFieldMapping(sourceTracker.getId(), targetTrackerId);
	}

	private TrackerItemFieldMapping resolveFieldMappingFromStoredValue(Integer targetTrackerId, TrackerDto sourceTracker, TrackerItemFieldMapping fieldMapping) {
		// Null means no mapping was ever stored for this target, so the default is kept as is.
		List<String> rawFieldMapping = getRawFieldMappings(sourceTracker, targetTrackerId);
		if (rawFieldMapping == null) {
			return fieldMapping;
		}
		resolveUserFieldMappings(rawFieldMapping, fieldMapping);
		return fieldMapping;
	}

	/**
	 * Return the mapping between the source tracker and target tracker based on the stored mapping
	 * @param sourceTracker - the source tracker
	 * @param targetTrackerId - the id of target tracker
	 * @return the mapping
	 */
	public Map<Integer, Integer> getFieldIdMappings(TrackerDto sourceTracker, Integer targetTrackerId) {
		// Returns an empty map, never null, when no mapping is stored for this target.
		List<String> rawFieldMapping = getRawFieldMappings(sourceTracker, targetTrackerId);
		return getFieldIdMappings(rawFieldMapping);
	}

	/**
	 * Returns null both when the attribute is absent and when its value cannot be read as a map
	 * from integer to string list; the second case is logged as a warning.
	 */
	private Map<Integer, List<String>> parseFieldMappingsByTrackerId(TrackerDto sourceTracker) {
		Object value = sourceTracker.getAttribute(MERGE_FIELD_MAPPING_ARTIFACT_KEY);
		if (value == null) {
			return null;
		}
		ObjectMapper mapper = new ObjectMapper();
		Map<Integer, List<String>> fieldMappingsByTrackerId = null;
		TypeReference<Map<Integer, List<String>>> valueType = new TypeReference<Map<Integer, List<String>>>() {
		};
		// The String cast sits inside the try, so a non-string attribute value is handled like
		// malformed JSON.
		try {
			fieldMappingsByTrackerId = mapper.readValue((String) value, valueType);
		} catch (Exception e) {
			logger.warn("Couldn't parse field mapping for review", e);
		}
		return fieldMappingsByTrackerId;
	}

	/**
	 * Update the list of merged items in the review feature
	 * @param user - the user who initiated the merge action
	 * @param copyResult - the list of copied items
	 */
	private void updateMergeItemInfo(UserDto user, Map<TrackerItemDto, TrackerItemDto> copyResult) {
		// For each source to copy pair, the copy is appended to the source item's merge
		// information, and the source is saved with that list.
		for (Map.Entry<TrackerItemDto, TrackerItemDto> entry : copyResult.entrySet()){
			List<NamedDto> mergeInfo = (List<NamedDto>)entry.getKey().getMergeInformation();
			if (mergeInfo == null) {
				mergeInfo = new ArrayList<>();
			} else {
				// A new list is built even when merge information exists, so the list returned by
				// the DTO is not modified in place.
				mergeInfo = new ArrayList<>(mergeInfo);
			}
			mergeInfo.add(new TrackerItemReferenceWrapperDto(entry.getValue()));

			// The merge information list comes from the map key, but it is saved on a copy of the
			// cached head item, so the update is based on the current head.
			TrackerItemDto head = EntityCache.getInstance(user).getTrackerItem(entry.getKey().getId());
			TrackerItemDto item = new TrackerItemDto(head);
			item.setMergeInformation(mergeInfo);

			Map<TrackerItemDaoImpl.Param, Object> params = new EnumMap<>(TrackerItemDaoImpl.Param.class);
			// UPDATE_SUSPECTED is passed as false for this bookkeeping update.
			params.put(TrackerItemDaoImpl.Param.UPDATE_SUSPECTED, Boolean.FALSE);
			trackerItemDao.update(item, params);
		}
	}

	/**
	 * Loads the items to copy, adds grouping parents that are needed, copies everything with a
	 * user-adjusted field mapping, then records merge information and stores the mapping. Returns
	 * source to copy pairs as produced by trackerItemManager.copy.
	 */
	private Map<TrackerItemDto, TrackerItemDto> copyItemsToTargetTracker(HttpServletRequest request, UserDto user, MergeAfterReviewForm command,
			TrackerDto targetTracker) throws AccessRightsException, IncompatibleTargetTrackerException, TimeoutException, ChangeVetoedException, JsonProcessingException, IllegalArgumentException, ArtifactNameConflictException, ParseException {

		List<TrackerItemDto> itemsToCopy = this.trackerItemManager.findById(user, command.getCopyToTarget());
		// The review is reloaded from the id in the form.
		ReviewDto review = new ReviewDto(trackerItemManager.findById(user, command.getReviewId()));

		List<ReviewItemDto> reviewItems = reviewControllerSupport.wrapToReviewItem(reviewSupport.reviewItemsInReview(user, review));

		// Index of every item under review, used to find an item's parent among the reviewed
		// items.
		Map<Integer, TrackerItemDto> originalItemMap = new HashMap<>();
		for (ReviewItemDto reviewItem : reviewItems) {
			originalItemMap.put(reviewItem.getReviewItem().getId(), reviewItem.getReviewItem());
		}

		List<TrackerItemDto> parentsInReview = new ArrayList<>();
		List<TrackerItemDto> itemsWithParents = new ArrayList<>(itemsToCopy);

		// A grouping parent is collected at most once, and only if it is itself in the review and
		// not already selected. Example: A and B under grouping item P, neither selected with P,
		// gives parentsInReview = [P].
		for (TrackerItemDto item : itemsToCopy) {
			if (item.getParent() != null && originalItemMap.containsKey(item.getParent().getId()) &&
					originalItemMap.get(item.getParent().getId()).isGroupingItem()) {
				//Candidate for auto-merge
				TrackerItemDto parentInReview = originalItemMap.get(item.getParent().getId());
				if (!parentsInReview.contains(parentInReview) && !itemsToCopy.contains(parentInReview)) {
					parentsInReview.add(parentInReview);
				}
			}
		}

		// A collected parent is added to the copy only when it has no stored counterpart in the
		// target; a parent merged earlier is left out.
		if (!parentsInReview.isEmpty()) {
			//Is there actually a subset of belonging child smart folders that are NOT merged
			Map<TrackerItemDto, TrackerItemDto> mergeItemPairsForParents = reviewControllerSupport.getStoredMergeItemPairs(user, review, parentsInReview, targetTracker);
			for (TrackerItemDto parent : parentsInReview) {
				if (!mergeItemPairsForParents.containsKey(parent)) {
					itemsWithParents.add(parent);
				}
			}
		}

		itemsToCopy = itemsWithParents;

		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		// The mapping source is the tracker of the first item to copy, so all items are copied
		// with that tracker's mapping. The form's "from#to" pairs are then applied on top.
		TrackerItemFieldMapping fieldMapping = resolver.getDefaultFieldMapping(itemsToCopy.get(0).getTracker().getId(), targetTracker.getId());
		resolveUserFieldMappings(command.getFieldMappings(), fieldMapping);

		// The destination carries only the target tracker.
		TrackerItemDto destination = new TrackerItemDto();
		destination.setTracker(targetTracker);

		Map<TrackerItemDto, TrackerItemDto> copyResult = this.trackerItemManager.copy(
				request, user, itemsToCopy, destination, null, fieldMapping.getMapping(), new TrackerItemCopyOpts());

		// Merge information is recorded only after the copy has returned its pairs.
		updateMergeItemInfo(user, copyResult);

		if(itemsToCopy.size()>0){
			// The form's raw mapping is stored on the source tracker under the review's merge
			// target, so loadFieldMapping can find it later.
			storeFieldMapping(user, itemsToCopy.get(0).getTracker(), new ReviewDto(review), command.getFieldMappings());
		}

		return copyResult;
	}

	/**
	 * For each source item that has a stored counterpart, writes the selected fields from the
	 * source onto a fresh copy of the counterpart and saves it. Sources without a pair are
	 * skipped, so the returned list can be shorter than updatedFields.
	 */
	private List<TrackerItemDto> mergeItemsToTargetItem(HttpServletRequest request, UserDto user, ReviewDto review,
			MergeAfterReviewForm command, TrackerDto targetTracker) throws ParseException, AccessRightsException, ChangeVetoedException, TimeoutException {
		List<TrackerItemDto> updatedOriginalItems = new ArrayList<>();
		List<TrackerItemDto> sourceItems = trackerItemManager.findById(user, command.getUpdatedFields().keySet());
		Map<TrackerItemDto, TrackerItemDto> mergeItemPairs = reviewControllerSupport.getStoredMergeItemPairs(user, review, sourceItems, targetTracker);

		for (TrackerItemDto sourceItem : sourceItems) {
			TrackerItemDto pair = mergeItemPairs.get(sourceItem);
			if (pair == null) {
				//If stored pair is missing, continue
				continue;
			}

			//Fetch proper head item
			pair = EntityCache.getInstance(user).getTrackerItem(pair.getId());

			// Field ids come from the form's set for this source item; a list copy is passed on.
			List<Integer> fieldIds = new ArrayList<>(command.getUpdatedFields().get(sourceItem.getId()));
			// The counterpart is wrapped in a new DTO before the field update.
			TrackerItemDto updatedOriginalItem = issueDiffMergeSupport.updateModifiedFields(request, user, new TrackerItemDto(pair), sourceItem, fieldIds, false);
			trackerItemManager.update(user, updatedOriginalItem, null);
			updatedOriginalItems.add(updatedOriginalItem);

			//Set reference on the review item browser back to the original item
			TrackerItemDto head = new TrackerItemDto(EntityCache.getInstance(user).getTrackerItem(sourceItem.getId()));
			// The source item's merge information is replaced by a list holding only this
			// counterpart; the copy path appends to the existing list instead.
			head.setMergeInformation(Collections.<NamedDto>singletonList(pair));
			trackerItemDao.update(head);
		}
		return updatedOriginalItems;
	}

	/**
	 * Add comment to merged items
	 * @param request - the current request
	 * @param conclusion - the user defined conclusion message of the review
	 * @param review - the review where the item was merged
	 * @param user - the user who initiated the merge action
	 * @param successfullyMerged - the merged items
	 * @throws AccessRightsException
	 * @throws ChangeVetoedException 
	 */
	public void addCommentToMergedItems(HttpServletRequest request, String conclusion, ReviewDto review,
			UserDto user, Set<TrackerItemDto> successfullyMerged) throws AccessRightsException, ChangeVetoedException {
		// An empty or null set adds nothing, and no comment is built.
		if(CollectionUtils.isNotEmpty(successfullyMerged)){
			ArtifactDto comment = createMergeComment(request, conclusion, user, review);

			// One comment artifact is built and attached to every merged item, through a separate
			// addAttachments call per item.
			List<ArtifactPlusContent> attachments = Collections.singletonList(new ArtifactPlusContent(comment, null));
			for (TrackerItemDto item : successfullyMerged) {
				trackerItemManager.addAttachments(user, item.getId(), attachments, null, new ActionData<TrackerItemDto>(request));
			}
		}
	}

	/**
	 * The text is the trimmed conclusion followed by a localized note, in parentheses, that links
	 * the merging user and the review. With a null conclusion the text begins with " (".
	 */
	private ArtifactDto createMergeComment(HttpServletRequest request, String conclusion, UserDto user, ReviewDto review) {
		String defaultCommentText = SimpleMessageResolver.getInstance(request).getMessage("review.merge.item.comment", user.getInterwikiLink(), review.getInterwikiLink());
		String commentText = StringUtils.trimToEmpty(conclusion) + " (" + defaultCommentText + ")";

		ArtifactDto comment = new ArtifactDto();
		comment.setOwner(user);
		comment.setDescriptionFormat("W");
		comment.setDescription(commentText);

		// Creation and last-modified times share one timestamp.
		Date date = new Date();
		comment.setCreatedAt(date);
		comment.setLastModifiedAt(date);

		comment.setTypeId(15);

		return comment;
	}

	/**
	 * Applies each stored "from#to" pair to fieldMapping by calling resolveMapping(from, to); an
	 * empty or null list changes nothing.
	 */
	private void resolveUserFieldMappings(List<String> rawFieldMapping, TrackerItemFieldMapping fieldMapping) {
		Map<Integer, Integer> mapping = getFieldIdMappings(rawFieldMapping);
		for (Map.Entry<Integer, Integer> entry : mapping.entrySet()){
			fieldMapping.resolveMapping(entry.getKey(), entry.getValue());
		}
	}


	/**
	 * Decodes "from#to" strings into a map from source field id to target field id. Example:
	 * ["3#7", "5#9"] gives {3=7, 5=9}. Strings without '#' are skipped, and a later string with
	 * the same source id replaces the earlier one.
	 */
	private Map<Integer, Integer> getFieldIdMappings(List<String> rawFieldMapping) {
		Map<Integer, Integer> result = new HashMap<>();
		if (CollectionUtils.isNotEmpty(rawFieldMapping)) {
			for (String encodedFieldMapping : rawFieldMapping) {
				if (encodedFieldMapping.contains("#")) {
					// Only the first two parts are used, so "3#7#9" yields 3 to 7.
					String[] fieldIds = encodedFieldMapping.split("#");
					Integer from = Common.tryToCreateInteger(fieldIds[0]);
					Integer to = Common.tryToCreateInteger(fieldIds[1]);
					result.put(from, to);
				}
			}
		}
		return result;
	}

	private List<String> getRawFieldMappings(TrackerDto sourceTracker, Integer targetTrackerId) {
		Map<Integer, List<String>> fieldMappingsByTrackerId = parseFieldMappingsByTrackerId(sourceTracker);
		// Null when nothing is stored or when the stored map has no entry for this target id.
		List<String> rawFieldMapping = fieldMappingsByTrackerId == null? null : fieldMappingsByTrackerId.get(targetTrackerId);
		return rawFieldMapping;
	}

	/**
	 * Diffs each stored pair and returns only pairs that differ, keyed by the source item. Side
	 * effect: a source item whose pair shows no difference is removed from approvedItems, so the
	 * caller later treats the remaining approved items without a diff as items to copy.
	 */
	public Map<TrackerItemDto, TrackerItemFieldDiffResult> computeDiffPerItem(HttpServletRequest request, UserDto user, List<TrackerItemDto> approvedItems,
			Map<TrackerItemDto, TrackerItemDto> itemMergePairs, TrackerItemFieldMapping fieldMapping) {

		final Map<TrackerItemDto, TrackerItemFieldDiffResult> diffsPerItem = new HashMap<>();

		for (Map.Entry<TrackerItemDto, TrackerItemDto> entry : itemMergePairs.entrySet()) {
			// Both sides are reloaded from the EntityCache to diff current head state; the target
			// item is passed before the source.
			final TrackerItemDto value = EntityCache.getInstance(user).getTrackerItem(entry.getValue().getId());
			final TrackerItemDto key = EntityCache.getInstance(user).getTrackerItem(entry.getKey().getId());

			// The parent field is passed in the excluded set and the stored field mapping is used
			// to pair the fields.
			TrackerItemFieldDiffResult diff = issueDiffMergeSupport.diff(request, user, value, key,
					Collections.singleton(TrackerItemFieldHandler.PARENT_LABEL_ID), null, null, fieldMapping);

			if (diff.hasDiff()) {
				diffsPerItem.put(entry.getKey(), diff);
			} else {
				approvedItems.remove(entry.getKey());
			}
		}
		return diffsPerItem;
	}

	/**
	 * Merges every approved item of a review and closes it. Branch reviews go through the branch
	 * diff and TrackerDiffMergeSupport. Other reviews build a MergeAfterReviewForm and delegate to
	 * merge. With no approved items it returns early and the review stays open.
	 */
	public void closeMergeRequestAndMergeAll(HttpServletRequest request, CompleteReviewForm completeReviewForm, ReviewDto reviewDto)
			throws AccessRightsException, IOException, ParseException, ChangeVetoedException, TimeoutException {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		final List<TrackerItemDto> approvedItems = collectApprovedItems(user, reviewDto);

		if(CollectionUtils.isEmpty(approvedItems)){
			return;
		}

		TrackerDto targetTracker = null;

		List<ReviewItemDto> reviewItems = reviewControllerSupport.wrapToReviewItem(reviewSupport.reviewItemsInReview(user, reviewDto));
		// All approved items are assumed to share the branch of the first one.
		boolean isBranchMergeRequest = reviewControllerSupport.isBranchMergeRequest(user, reviewDto, reviewItems);
		if (isBranchMergeRequest) {
			TrackerItemDto sampleItem = approvedItems.get(0);
			BranchDto branch = sampleItem.getBranch();
			Integer targetBranchId = reviewDto.getMergeTarget();
			// With no explicit merge target, the target is the parent branch, or the tracker of
			// the branch when it has no parent branch.
			if (targetBranchId == null) {
				targetBranchId = branch.getParentBranch() == null ? branch.getTrackerIdOfBranch() : branch.getParentBranch();
			}
			targetTracker = trackerManager.findById(user, targetBranchId);

			//Fetch diff for branch
			TrackerDiffCommand command = new TrackerDiffCommand();
			command.setBranchId(branch.getId());
			command.setTargetBranchId(targetBranchId);

			List<TrackerItemDto> branchItemsInReview = new ArrayList<>();
			for (TrackerItemDto item : approvedItems) {
				// Each item is read at the version recorded in the review, not at its head
				// version.
				TrackerItemRevisionDto revision = trackerItemDao.findRevision(new TrackerItemRevisionDto(item.getId(), item.getVersion(), null));
				branchItemsInReview.add(revision.getDto());
			}

			TrackerDiffMergeSupport.BranchDiffModel branchDiffModel = trackerDiffMergeSupport.new BranchDiffModel(request, command, branchItemsInReview, null, false, true);
			branchDiffModel.build();
			//Preserve field selection from diff in merge
			Map<TrackerItemDto, TrackerItemFieldDiffResult> diffPerItem = branchDiffModel.getDiffPerItem();
			// Field selections, created items and items deleted on the branch are taken from the
			// branch diff and handed to the merge.
			Map<Integer, Set<Integer>> updatedFields = computeUpdatedFieldIdsFromDiff(diffPerItem);
			List<Integer> createdIds = PersistenceUtils.grabIds(branchDiffModel.getCreated());
			List<Integer> deletedIds = PersistenceUtils.grabIds(branchDiffModel.getDeletedOnBranch());

			Map<Integer, Map<TrackerItemDto, Collection<Integer>>> downstreamReferencesToUpdate = new HashMap<>();

			//Are we merging to direct/indirect parents of current branch
			boolean downstreamReferenceMergeAllowed = (branch.getParentBranch() == null && targetBranchId.equals(branch.getTrackerIdOfBranch()))
					|| (branch.getParentBranch() != null && targetBranchId.equals(branch.getParentBranch()));
			// Downstream references are collected only when the target is exactly the branch's
			// parent: its parent branch, or its tracker when there is no parent branch.
			if (downstreamReferenceMergeAllowed) {
				List<BranchIncomingReferenceDiffDto> incomingReferenceDiff = branchMergeSupport.makeIncomingReferenceDiff(branch, targetTracker);
				for (BranchIncomingReferenceDiffDto diffDto : incomingReferenceDiff) {
					//Items that are merged (source)
					Integer branchItemId = diffDto.getToId();
					Multimap<TrackerItemDto, Integer> fieldsByReferringItem = ArrayListMultimap.<TrackerItemDto, Integer>create();
					if (diffDto.getFromReferences() != null) {
						for (BranchReferenceDto referenceDto : diffDto.getFromReferences()) {
							TrackerItemDto referring = EntityCache.getInstance(user).getTrackerItem(referenceDto.getFromId());
							// Referring items missing from the cache are skipped; the resulting
							// map goes from branch item id to referring item to the field ids
							// holding the reference.
							if (referring != null) {
								//Exclude review items
								if (!referring.isA(TrackerTypeDto.REVIEW)) {
									fieldsByReferringItem.put(referring, referenceDto.getFieldId());
								}
							}
						}
					}
					//Collect downstream all references (item -> Field) for a branch item
					downstreamReferencesToUpdate.put(branchItemId, fieldsByReferringItem.asMap());
				}
			}

			// The target branch id was set just above, so this is the checkBranchPermissions
			// result for the resolved target.
			TrackerDto targetBranch = (command.getTargetBranchId() == null) ? null : trackerDiffMergeSupport.checkBranchPermissions(user, command.getTargetBranchId());
			// The branch merge is followed directly by closing the review; this path does not call
			// merge or addCommentToMergedItems.
			trackerDiffMergeSupport.merge(request, branch, targetBranch, updatedFields, createdIds, deletedIds, Collections.EMPTY_LIST, downstreamReferencesToUpdate, false);

			reviewSupport.closeReview(reviewDto.getId(), user, request, StringUtils.trimToNull(completeReviewForm.getBaselineSignature()), completeReviewForm.getComment());
		} else {
			// Plain review: the stored merge target is a tracker id, and approved items are
			// matched to their counterparts through the stored pairs.
			targetTracker = this.trackerManager.findById(user, reviewDto.getMergeTarget());
			Map<TrackerItemDto, TrackerItemDto> itemMergePairs = reviewControllerSupport.getStoredMergeItemPairs(user, reviewDto, approvedItems, targetTracker);
			Map<Integer, TrackerItemDto> itemMergePairsById = new LinkedHashMap<>();
			for (Map.Entry<TrackerItemDto, TrackerItemDto> entry : itemMergePairs.entrySet()) {
				itemMergePairsById.put(entry.getKey().getId(), entry.getValue());
			}

			TrackerDto sourceTracker = approvedItems.get(0).getTracker();
			TrackerItemFieldMapping fieldMapping = loadFieldMapping(user, sourceTracker, targetTracker.getId());
			// Falls back to the default mapping between the source tracker and the merge target.
			if (fieldMapping == null) {
				// If no mapping previously saved (user triggered merge), load default
				fieldMapping = getDefaultMappingBetweeenSourceAndTarget(user, sourceTracker, reviewDto.getMergeTarget());
			}

			Map<TrackerItemDto, TrackerItemFieldDiffResult> diffsPerItem = computeDiffPerItem(request, user, approvedItems, itemMergePairs, fieldMapping);

			Map<Integer, Set<Integer>> updatedFields = computeUpdatedFieldIdsFromDiff(diffsPerItem);

			// Relies on computeDiffPerItem having removed unchanged paired items. Example:
			// approved A, B, C where A is paired and differs, B is paired and equal, C is
			// unpaired. diffsPerItem is {A}, approvedItems becomes [A, C], and only C is copied.
			List<Integer> createdItemIds = new ArrayList<>(approvedItems).stream()
					.filter(item -> !diffsPerItem.containsKey(item))
					.map(IdentifiableDto::getId)
					.collect(Collectors.toList());

			MergeAfterReviewForm mergeForm = new MergeAfterReviewForm();
			mergeForm.setReviewId(reviewDto.getId());
			mergeForm.setUpdatedFields(updatedFields);
			mergeForm.setBaselineSignature(completeReviewForm.getBaselineSignature());
			mergeForm.setComment(completeReviewForm.getComment());
			mergeForm.setCopyToTarget(createdItemIds);

			// merge opens its own transaction and performs the copy, update, comment and close
			// steps for the built form.
			merge(request, mergeForm, targetTracker, reviewDto);
		}
	}

	/**
	 * Compute updated fields per item from the {@link Map} of {@link TrackerItemFieldDiff}
	 */
	public Map<Integer, Set<Integer>> computeUpdatedFieldIdsFromDiff(
			Map<TrackerItemDto, TrackerItemFieldDiffResult> diffsPerItem) {

		// Result maps each source item id to the ids of its fields that differ, excluding the name
		// field. Example: fields 3 and NAME differ and 5 is equal, giving {id=[3]}.
		Map<Integer, Set<Integer>> updatedFields = new HashMap<>();

		for (Map.Entry<TrackerItemDto, TrackerItemFieldDiffResult> entry : diffsPerItem.entrySet()) {
			Set<Integer> updatedFieldsPerItem = getUpdatedFieldsFromDiffResult(entry.getValue())
					.filter(fieldId -> !TrackerItemFieldHandler.NAME_LABEL_ID.equals(fieldId)).collect(Collectors.toSet());
			updatedFields.put(entry.getKey().getId(), updatedFieldsPerItem);
		}

		return updatedFields;
	}

	/**
	 * Get the updated fields from the {@link TrackerItemFieldDiff}
	 */
	public Stream<Integer> getUpdatedFieldsFromDiffResult(TrackerItemFieldDiffResult fieldDiffResult) {
		// The id is taken from the right-hand field of each differing pair.
		return fieldDiffResult.getDiff().stream().filter(TrackerItemFieldDiff::isDifferent)
				.map(fieldDiff -> fieldDiff.getFieldPair().getRight().getId());
	}

	/**
	 * Collect all approved items (or Grouping item), that needed to be merged
	 */
	public List<TrackerItemDto> collectApprovedItems(UserDto user, ReviewDto reviewDto) throws AccessRightsException {
		// Review statistics are built per reviewed item with no baseline.
		Map<TrackerItemDto, ReviewStats> stats = reviewControllerSupport.buildReviewStatsByTrackerItem(user, reviewDto, (Baseline) null, false);
		return stats.entrySet().stream().filter(this::isMergeable).map(entry -> new ReviewItemDto(entry.getKey()).getReviewItem()).collect(Collectors.toList());
	}

	private boolean isMergeable(Map.Entry<TrackerItemDto, ReviewStats> entry) {
		TrackerItemDto reviewedItem = new ReviewItemDto(entry.getKey()).getReviewItem();
		// && binds tighter than ||: grouping items always pass, and other items pass only when
		// their result is not ambiguous and has at least one acceptance.
		return reviewedItem != null && (reviewedItem.isGroupingItem() || !entry.getValue().isAmbiguous() && entry.getValue().getAccepted() > 0);
	}

}
