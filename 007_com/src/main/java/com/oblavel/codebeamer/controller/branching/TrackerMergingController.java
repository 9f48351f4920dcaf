/*
 * Spring MVC endpoints for showing the differences between a branch and its merge target, and for
 * carrying out a merge. Both GET handlers fill the model through
 * TrackerDiffMergeSupport.populateBranchDiffModel and render the same JSP. The merge-request view
 * first rebuilds the item list from the review's items, using historical or current data depending
 * on whether the review is resolved or closed. The POST handler resolves the source and
 * destination trackers, checks the merge right, decodes the downstream-reference selections and
 * delegates the merge. It then optionally closes the merge request and always answers with a JSON
 * map holding a redirect URL.
 */
package com.oblavel.codebeamer.controller.branching;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.review.ReviewControllerSupport;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class TrackerMergingController {

	private static final Logger logger = Logger.getLogger(TrackerMergingController.class);
	/**
	 * Both diff handlers render this view; only the model attributes they add differ.
	 */
	private static final String BRANCH_DIFF_JSP = "/bugs/tracker/branching/branchDiff.jsp";

	@Autowired
	private TrackerDiffMergeSupport trackerDiffMergeSupport;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private ReviewControllerSupport reviewControllerSupport;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private ReviewSupport reviewSupport;

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private BranchSupport branchSupport;

	@Autowired
	private TrackerManager trackerManager;

	@RequestMapping(value = "/branching/diff.spr", method = RequestMethod.GET)
	public String showDiff(HttpServletRequest request, @ModelAttribute("command") TrackerDiffCommand command, Model model) throws AccessRightsException, JsonParseException, JsonMappingException, IOException, CloneNotSupportedException {

		trackerDiffMergeSupport.populateBranchDiffModel(request, command, model);
		// The plain diff page asks the view to check edit and delete permissions, whereas the
		// merge-request page below sets disableEditing instead.
		model.addAttribute("checkEditAndDeletePermissions", Boolean.TRUE);

		return BRANCH_DIFF_JSP;
	}

	@RequestMapping(value = "/branching/branchMergeRequestDiff.spr", method = RequestMethod.GET)
	public String showBranchMergeRequestDiff(HttpServletRequest request, @ModelAttribute("command") TrackerDiffCommand command,
			Model model) throws AccessRightsException, JsonParseException, JsonMappingException, IOException, CloneNotSupportedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The issue ids are treated as items of one merge request, and the review is found through
		// the first of them, so get(0) needs at least one id.
		List<Integer> reviewItemIds = command.getIssueIds();
		List<TrackerItemDto> reviewItems = trackerItemManager.findById(user, reviewItemIds);
		List<ReviewItemDto> reviewItemDtos = reviewControllerSupport.wrapToReviewItem(reviewItems);
		ReviewDto review = new ReviewDto(trackerItemManager.findById(user, reviewItemDtos.get(0).getReviewCast().getId()));

		Integer reviewItemBaselineId = review.getReviewItemBaselineIds();

		// Both flags come from the same status: a resolved or closed merge request is compared
		// against stored revisions rather than current item data.
		boolean compareWithRevision = review.isResolvedOrClosed();
		List<TrackerItemDto> branchItemsInReview = new ArrayList<>();
		BranchDto branch = null;
		boolean mergeRequestClosed = review.isResolvedOrClosed();
		model.addAttribute("mergeRequestClosed", mergeRequestClosed);
		for (ReviewItemDto reviewItemDto : reviewItemDtos) {
			//if item was deleted in source branch, then this reference on MR which is symbolic in fact for the deletion of 'hidden' item on target branch will be null
			//skip, since the revision number can not be retrieved for nonexisting items and the deletion of same 'hidden' item on target branch will be proposed from source branch
			if(reviewItemDto.getReviewItem() != null) {
				// Reloads the item as it is recorded on this review, so that the original tracker
				// item and its version come from the review's own data.
				reviewItemDto = new ReviewItemDto(reviewSupport.getReviewItemOfReview(user, review.getId(), reviewItemDto.getId()));
				TrackerItemDto originalItem = new TrackerItemDto(reviewItemDto.getReviewItem().getOriginalTrackerItem());
				if (mergeRequestClosed) {
					// The baseline is fetched on every closed-review iteration, but the branch
					// search below runs only until a branch has been found.
					Baseline baseline = artifactDao.getBaseline(reviewItemBaselineId);

					//when merge request then find the branch which was active at the time of the completion of merge request.
					if (branch == null && baseline != null) {

						Integer branchId = originalItem.getBranch().getId();
						// The branch's revision history is reversed, and the loop takes the first
						// revision in that order whose lastModifiedAt is strictly before the
						// baseline's creation time. Revisions without a timestamp are skipped. If
						// none qualifies, branch stays null and the item keeps its own tracker.
						List<ArtifactDto> branchHistory = (List) artifactDao.findRevisionHistory(Collections.singletonList(branchId)).get(branchId);
						Collections.reverse(branchHistory);
						for (ArtifactDto branchRevision : branchHistory) {
							if (branchRevision.getLastModifiedAt() != null && branchRevision.getLastModifiedAt().before(baseline.getCreatedAt())) {
								branch = (BranchDto) branchRevision;
								break;
							}
						}
					}
					// Every item of a closed review is shown under the same historical branch
					// revision found for the first item that reached the search.
					if (branch != null) {
						originalItem.setTracker(branch);
					}
					branchItemsInReview.add(originalItem);
				}
				else {
					// For an open review, the revision matching the item's recorded version is
					// loaded, so the diff shows exactly that version. branch is overwritten on
					// each iteration, so the last item's branch is the one passed on.
					TrackerItemRevisionDto revision = trackerItemDao.findRevision(new TrackerItemRevisionDto(originalItem.getId(), originalItem.getVersion(), null));
					branch = originalItem.getBranch();
					branchItemsInReview.add(revision.getDto());
				}
			}
		}
		if (branchItemsInReview.size() > 0) {
			// Use the branch of the first item in the review as the source branch
			command.setBranchId(branchItemsInReview.get(0).getBranch().getId());
		}
		// The merge-request diff is always read-only.
		model.addAttribute("disableEditing", Boolean.TRUE);
		// Without a merge target, null is passed on as the target branch instead of narrowing a
		// tracker.
		TrackerDto mergeTarget = review.getMergeTarget() == null ? null : trackerManager.findById(user, review.getMergeTarget());

		trackerDiffMergeSupport
				.populateBranchDiffModel(request, command, model, branchItemsInReview, branch, mergeTarget == null ? null : BranchDto.narrow(mergeTarget), compareWithRevision,
						false);

		return BRANCH_DIFF_JSP;
	}

	@RequestMapping(value = "/branching/merge.spr", method = RequestMethod.POST)
	public @ResponseBody Map<String, Object> merge(HttpServletRequest request, HttpServletResponse response, @RequestBody TrackerMergeCommand command) throws AccessRightsException, IllegalArgumentException {

		UserDto user = ControllerUtils.getCurrentUser(request);
		// The source permission check always runs. The target check runs only when a target id was
		// posted, so targetBranch may be null.
		TrackerDto branch = trackerDiffMergeSupport.checkBranchPermissions(user, command.getBranchId());
		TrackerDto targetBranch = command.getTargetBranchId() == null ? null : trackerDiffMergeSupport.checkBranchPermissions(user, command.getTargetBranchId());
		try {
			// && binds tighter than ||, so this is true when the flag is set or when the source is
			// a plain tracker. Example: source is tracker T and target is branch B; mergeFrom
			// becomes B and mergeTo becomes T.
			boolean mergeFromMaster = command.isMergeFromMaster() || branch != null && !branch.isBranch();
			TrackerDto mergeFrom = mergeFromMaster ? targetBranch : branch;
			TrackerDto mergeTo = mergeFromMaster ? branch : targetBranch;

			// if on UI merge page target branch is not set, but source is a branch, and it is a merge from master, then it means
			// to perform a merge from master to it's parent branch
			if (mergeFromMaster && mergeFrom == null && mergeTo.isBranch()) {
				Integer originalTrackerId = BranchDto.getTrackerIdOfBranch(mergeTo);
				mergeFrom = mergeTo;
				mergeTo = EntityCache.getInstance(user).getTracker(originalTrackerId);
			}
			// With no destination, the right is checked on the source branch's parent branch, or
			// on the tracker the branch belongs to when it has no parent.
			TrackerDto trackerToCheck = mergeTo;
			if (trackerToCheck == null) {
				trackerToCheck = BranchDto.narrow(branch).getParentBranch() == null ? EntityCache.getInstance(user).getTracker(BranchDto.getTrackerIdOfBranch(branch))
						: EntityCache.getInstance(user).getTracker(BranchDto.narrow(branch).getParentBranch());
			}
			// This exception is thrown inside the try, so a missing right ends in the catch below
			// as a 500 response rather than propagating.
			if (!branchSupport.hasBranchMergeRight(user, trackerToCheck)) {
				throw new AccessRightsException("User <" + user + "> has no permission for merging changes to the branch with id <" + trackerToCheck.getId() + ">");
			}

			if (request != null) {
				// The flag is set on the request before the merge and the review closing, both of
				// which receive this request.
				request.setAttribute("ignoreMissingFieldValues", Boolean.TRUE);
			}

			Map<Integer, Map<TrackerItemDto, Collection<Integer>>> downstreamReferencesToUpdate = parseDownstreamReferencesToUpdate(user, command);
			trackerDiffMergeSupport.merge(request, mergeFrom, mergeTo, command.getUpdatedFields(), command.getCopyToTarget(), command.getDeleteOnTarget(), command.getMarkAsMerged(),
					downstreamReferencesToUpdate, mergeFromMaster);
			// The merge request is closed only after the merge returned without an exception. A
			// blank baseline signature is passed as null.
			if (command.getMergeRequestId() != null) {
				reviewSupport.closeReview(command.getMergeRequestId(), user, request, StringUtils.trimToNull(command.getBaselineSignature()), command.getComment());
			}
		}
		catch (Exception ex) {
			// Every exception, including a denied merge right, is logged and reported as a 500
			// with its message; execution then continues so that the JSON map is still returned.
			logger.error("error when trying to merge with command: " + command, ex);
			try {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
			}
			catch (IOException ioex) {
				logger.warn("exception when trying to send error response", ioex);
			}
		}
		// The redirect URL is computed whether or not the merge succeeded.
		String url = getRedirectUrlAfterMerge(user, branch, targetBranch, command);
		Map<String, Object> result = new HashMap<>();
		result.put("url", url);
		return result;
	}

	/**
	 * Picks where the client goes after a merge: the merge request's page when one was given,
	 * otherwise a branch or tracker page chosen from the source and target.
	 */
	private String getRedirectUrlAfterMerge(UserDto user, TrackerDto branch, TrackerDto targetBranch, TrackerMergeCommand command) {
		if (command.getMergeRequestId() != null) {
			TrackerItemDto review = trackerItemManager.findById(user, command.getMergeRequestId());
			return new ReviewDto(review).getUrlLink();
		}
		// This is the default when the source is a branch. When the source is a plain tracker, it
		// is replaced by the target branch's link, or by the tracker's own link when no target was
		// posted.
		String url = BranchDto.narrow(branch).getUrlLink();
		if (!branch.isBranch()) {
			if (targetBranch == null) {
				// Target branch is master/trunk, the user tried to set master as merge target
				url = branch.getUrlLink();
			}
			else {
				url = BranchDto.narrow(targetBranch).getUrlLink();
			}
		}
		return url;
	}

	/**
	 * Turns the posted map of key to strings "fieldId-itemId" into key to item to set of field
	 * ids. Example: key 7 with strings "12-345" and "13-345" becomes 7 mapped to item 345 with
	 * fields {12, 13}. Null or empty input yields an empty map.
	 */
	private Map<Integer, Map<TrackerItemDto, Collection<Integer>>> parseDownstreamReferencesToUpdate(UserDto user, TrackerMergeCommand command) {
		Map<Integer, Map<TrackerItemDto, Collection<Integer>>> downstreamReferencesToUpdate = new HashMap<>();
		if (command.getDownstreamReferencesToUpdate() != null && !command.getDownstreamReferencesToUpdate().isEmpty()) {
			for (Map.Entry<Integer, Collection<String>> entry : command.getDownstreamReferencesToUpdate().entrySet()) {
				Map<TrackerItemDto, Collection<Integer>> itemsToFields = new HashMap<>();
				for (String encodedField : entry.getValue()) {
					// encoded as "<fieldId>-<itemId>"
					String[] parts = encodedField.split("-");
					// Only the first two hyphen-separated parts are read. A pair where either part
					// does not parse to an integer is dropped, but its key is still added,
					// possibly with an empty inner map.
					Integer fieldId = Common.tryToCreateInteger(parts[0]);
					Integer itemId = Common.tryToCreateInteger(parts[1]);
					if (fieldId != null && itemId != null) {
						TrackerItemDto item = EntityCache.getInstance(user).getTrackerItem(itemId);
						Collection<Integer> fieldIds = itemsToFields.containsKey(item) ? itemsToFields.get(item) : new HashSet<Integer>();
						// The set is put into the map before the field id is added; because the
						// same set object is stored, the addition is still visible through the
						// map.
						itemsToFields.put(item, fieldIds);
						fieldIds.add(fieldId);
					}
				}
				downstreamReferencesToUpdate.put(entry.getKey(), itemsToFields);
			}
		}
		return downstreamReferencesToUpdate;
	}

}
