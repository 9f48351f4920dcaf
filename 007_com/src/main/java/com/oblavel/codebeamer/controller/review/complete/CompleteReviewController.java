/*
 * Spring MVC controller for finishing a review and its follow-ups: completing it, completing or
 * reopening it for one reviewer, requesting a new version, mapping item statuses, and merging
 * approved items. Nearly every handler follows the same path. It reads the current user from the
 * request, runs the group permission check and loads the review tracker item. It wraps the item in
 * a ReviewDto and checks moderator rights or the baseline signature before delegating to the
 * review, merge and status support beans. POST handlers re-render their page on validation errors
 * by calling the matching GET handler with the same form. The completion POST dispatches on the
 * chosen CompleteReviewState to the other page builders in this class.
 */
package com.oblavel.codebeamer.controller.review.complete;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.branching.TrackerDiffCommand;
import com.oblavel.codebeamer.controller.branching.TrackerDiffMergeSupport;
import com.oblavel.codebeamer.controller.issuediff.TrackerItemFieldDiffResult;
import com.oblavel.codebeamer.controller.review.AbstractReviewForm;
import com.oblavel.codebeamer.controller.review.CreateReviewSupport;
import com.oblavel.codebeamer.controller.review.ReviewControllerSupport;
import com.oblavel.codebeamer.controller.review.ReviewStats;
import com.oblavel.codebeamer.controller.review.merge.MergeAfterReviewForm;
import com.oblavel.codebeamer.controller.review.merge.MergeRequestSupport;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.relations.TrackerItemRelationsControllerSupport;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemCommentStatusDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldMapping;
import com.oblavel.codebeamer.servlet.bugs.controller.docview.DocumentViewSupport;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Holds no per-request state beyond the injected collaborators; each handler resolves the user and
 * the review anew from the request and the form.
 */
@Controller
public class CompleteReviewController {

	/**
	 * JSP views returned by the handlers. Successful POSTs instead return closeInlinePopup.jsp
	 * with a targetURL, which sends the browser to the review or its statistics page.
	 */
	private static final String COMPLETE_REVIEW_PAGE = "/reviews/closeReview.jsp";

	private static final String COMPLETE_REVIEW_FOR_USER_PAGE = "/reviews/closeReviewForUser.jsp";

	private static final String REOPEN_REVIEW_FOR_USER_PAGE = "/reviews/reopenReviewForUser.jsp";

	private static final String REQUEST_NEW_VERSION_PAGE = "/reviews/requestNewVersion.jsp";

	private static final String STATUS_MAPPING_PAGE = "/reviews/statusMappings.jsp";

	private static final String MERGE_PAGE = "/reviews/merge.jsp";

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private ReviewControllerSupport reviewControllerSupport;

	@Autowired
	private ReviewSupport reviewSupport;

	@Autowired
	private CreateReviewSupport createReviewSupport;

	@Autowired
	private TrackerItemRelationsControllerSupport trackerItemRelationsControllerSupport;

	@Autowired
	private ArtifactDao artifactDao;

	/**
	 * Used both to validate a proposed status mapping over AJAX and to apply item statuses when a
	 * review is finished without merging.
	 */
	@Autowired
	private ReviewItemStatusUpdater reviewItemStatusUpdater;

	/**
	 * Covers everything merge related here: approved-item collection, field mappings, diffs, and
	 * the merge itself.
	 */
	@Autowired
	private MergeRequestSupport mergeRequestSupport;

	@Autowired
	private DocumentViewSupport documentViewSupport;

	@Autowired
	private TrackerDiffMergeSupport trackerDiffMergeSupport;

	@Autowired
	private TrackerItemDao trackerItemDao;

	/**
	 * Renders the new-version form. It is also re-entered by createNewVersion after failed
	 * validation and by closeReview for RESTART, so it must accept a form that already carries
	 * values.
	 */
	@RequestMapping(value = "/proj/review/requestNewVersion.spr", method = RequestMethod.GET)
	public String requestNewVersion(HttpServletRequest request, @ModelAttribute("command") RequestNewVersionForm form, Model model, Errors errors) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// The group permission check runs before the lookup; a null result from findById is
		// treated as missing access, not as a missing review.
		reviewControllerSupport.checkPermissionUserGroupPermission(user);
		TrackerItemDto review = trackerItemManager.findById(user, form.getReviewId());
		if (review == null) {
			throw new AccessRightsException("User " + user + " has no permission to access the review with id [" + form.getReviewId() + "]");
		}
		ReviewDto reviewItem = new ReviewDto(review);

		if (!reviewItem.isModerator(user)) {
			// Only a moderator can request a new version of a review
			throw new AccessRightsException("User " + user + " is not a moderator of this review. Only a moderator can close a review.");
		}

		TrackerDto reviewTracker = reviewSupport.getReviewTracker();
		model.addAttribute("reviewTracker", reviewTracker);

		// Pre-fills reviewers, moderators and notification flags only when neither user field was
		// bound, so a re-display after a failed POST keeps what the user submitted.
		if (form.getReviewers() == null && form.getModerators() == null) {
			List<String> reviewers = createReviewSupport.getUserStrings(reviewItem.getReviewers());
			List<String> moderators = createReviewSupport.getUserStrings(reviewItem.getModerators());

			// Lists are joined with commas, for example two reviewers become "a,b";
			// createNewVersion turns these strings back into users through getUsers.
			form.setReviewers(StringUtils.join(reviewers, ","));
			form.setModerators(StringUtils.join(moderators, ","));
			form.setNotifyModerators(reviewItem.getNotifyModerators());
			form.setNotifyReviewers(reviewItem.getNotifyReviewers());
			form.setNotifyOnItemUpdate(reviewItem.getNotifyOnItemUpdate());
		}

		model.addAttribute("requiresSignature", reviewItem.getIsNecessaryBaselineSignature());
		model.addAttribute("review", new ReviewDto(review));
		return REQUEST_NEW_VERSION_PAGE;
	}

	/**
	 * Moderator-only POST. The items to reopen are chosen first, while the current round's votes
	 * are still in place. Optionally, not-reviewed votes become rejections. Then the review is
	 * closed if needed, reopened with the chosen items and people, and votes are cleared last when
	 * requested.
	 */
	@RequestMapping(value = "/proj/review/requestNewVersion.spr", method = RequestMethod.POST)
	public String createNewVersion(HttpServletRequest request, @ModelAttribute("command") RequestNewVersionForm form, Model model, Errors errors) throws AccessRightsException, IOException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		reviewControllerSupport.checkPermissionUserGroupPermission(user);
		TrackerItemDto review = trackerItemManager.findById(user, form.getReviewId());
		if (review == null) {
			throw new AccessRightsException("User " + user + " has no permission to access the review with id [" + form.getReviewId() + "]");
		}
		ReviewDto original = new ReviewDto(review);

		if (!original.isModerator(user)) {
			// Only a moderator can request a new version of a review
			throw new AccessRightsException("User " + user + " is not a moderator of this review. Only a moderator can close a review.");
		}

		// Only checks that the form fields are filled; on errors the GET handler rebuilds the
		// model and shows the same page with the errors attached.
		validateRequestNewVersionForm(errors);

		if (errors.hasErrors()) {
			return requestNewVersion(request, form, model, errors);
		}

		List<TrackerItemDto> children = reviewSupport.reviewItemsInReview(user, review);

		// The original review's baseline id is passed on, so suspected or updated items are
		// measured against the baseline of the round being replaced.
		List<TrackerItemDto> trackerItems = getItemsToReopen(request, user, original, form, original.getReviewItemBaselineIds(), reviewControllerSupport.wrapToReviewItem(children));

		if (form.isRejectNotReviewed()) {
			rejectAllNotReviewedItems(request, user, new ReviewDto(review));
		}

		// A review that is already resolved or closed is not closed again; it goes straight to
		// reopening.
		if (!original.isResolvedOrClosed()) {
			reviewSupport.closeReview(form.getReviewId(), user, request, StringUtils.trimToNull(form.getBaselineSignature()));
		}

		ReviewDto reviewDto = new ReviewDto();
		reviewDto.setReviewers(original.getReviewers());
		reviewDto.setModerators(original.getModerators());
		reviewDto.setName(original.getName());

		// Parses the comma-separated reviewer and moderator strings into users for the new round.
		List<UserDto> reviewers = createReviewSupport.getUsers(user, form.getReviewers());
		List<UserDto> moderators = createReviewSupport.getUsers(user, form.getModerators());
		// trimToNull turns a blank signature into null before it reaches the close and reopen
		// calls.
		reviewSupport.reOpenReview(user, form.getReviewId(), trackerItems, reviewers, moderators, StringUtils.trimToNull(form.getBaselineSignature()), form.isNotifyModerators(), form.isNotifyReviewers(), form.isNotifyOnItemUpdate(), request);

		// Votes are cleared only after reopening, and only for a complete new version with
		// clearing requested; see needsClearVotes.
		if (needsClearVotes(form)) {
			clearVotes(request, user, new ReviewDto(review));
		}

		return "/menu/closeInlinePopup.jsp?targetURL=/review/" + form.getReviewId();
	}

	/**
	 * GET for the moderator's complete page. When the review is already resolved or closed, it
	 * shows a warning and redirects to the statistics page instead.
	 */
	@RequestMapping(value = "/proj/review/completeReview.spr", method = RequestMethod.GET)
	public String showCloseReviewPage(HttpServletRequest request, @ModelAttribute("command") CompleteReviewForm form, Model model, Errors errors) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		if (populateCompleteReviewPage(request, form, user, model, TrackerItemDto::isResolvedOrClosed)) {
			return redirectToStatistics(form);
		}

		return COMPLETE_REVIEW_PAGE;
	}

	/**
	 * Validates the given settings from the user with respect to the review being edited and generates JSON output
	 * that indicates which settings are valid for a set statuses operation.
	 *
	 * @param request HttpServletRequest from the user
	 * @param form    The given field-status mappings
	 * @return      A JSONView containing the JSON output (the ids of the valid options)
	 * @throws JsonProcessingException in case of JSON processing errors
	 */
	@RequestMapping(value = "/ajax/review/validateStatuses.spr", method = RequestMethod.GET)
	public JsonView validateStatusMappings(HttpServletRequest request, @ModelAttribute("command") CompleteReviewForm form) throws JsonProcessingException {
		JsonView result = new JsonView();
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The updater returns a map keyed by option id; only the keys are sent back.
		Map<Integer, ReviewStatusChangeOption> validUpdates = reviewItemStatusUpdater.validateStatusChanges(request, user, form);

		// Serializes the key set as a JSON array, for example keys 3 and 7 give "[3,7]"; a new
		// ObjectMapper is created on each call.
		String json = new ObjectMapper().writeValueAsString(validUpdates.keySet());
		result.setJson(json);
		return result;
	}

	/**
	 * Dispatches on the submitted completion state. Some states render a further page and return
	 * early. MERGE_AND_FINISH and the default branch complete the review and fall through to the
	 * statistics redirect.
	 */
	@RequestMapping(value = "/proj/review/completeReview.spr", method = RequestMethod.POST)
	public String closeReview(HttpServletRequest request, @ModelAttribute("command") CompleteReviewForm form, Model model, Errors errors) throws IllegalArgumentException, AccessRightsException, JsonParseException, JsonMappingException, IOException, ParseException, CloneNotSupportedException, TimeoutException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		reviewControllerSupport.checkPermissionUserGroupPermission(user);
		TrackerItemDto reviewItem = trackerItemManager.findById(user, form.getReviewId());

		// If the review cannot be loaded, nothing is changed and the handler just redirects to the
		// statistics page.
		if (reviewItem != null) {
			if (reviewItem.isResolvedOrClosed()) {
				GlobalMessages.getInstance(request).warn("review.already.finished.warning", reviewItem);

				return redirectToStatistics(form);
			}

			// A form without a status is handled as a plain FINISH.
			CompleteReviewState status = form.getStatus() == null ? CompleteReviewState.FINISH : form.getStatus();
			ReviewDto reviewDto = new ReviewDto(reviewItem);
			// The signature is checked for every state except FINISH_FOR_USER, and only when the
			// review requires a baseline signature; the per-user flow checks it in its own POST.
			if (CompleteReviewState.FINISH_FOR_USER != status && reviewDto.getIsNecessaryBaselineSignature()) {
				validateSignature(request, user, form, errors);

				if (errors.hasErrors()) {
					return showCloseReviewPage(request, form, model, errors);
				}
			}

			switch (status) {
				case RESTART:
					// RESTART swaps the "command" model attribute for a new-version form carrying
					// only the review id and signature, so the new page binds to that form instead
					// of the complete form.
					RequestNewVersionForm requestNewVersionForm = new RequestNewVersionForm();
					requestNewVersionForm.setReviewId(form.getReviewId());
					requestNewVersionForm.setBaselineSignature(form.getBaselineSignature());
					model.addAttribute("command", requestNewVersionForm);

					return requestNewVersion(request, requestNewVersionForm, model, errors);

				case SET_STATUSES:
					// render a special statuses mapping page to be used by the moderator to switch the status of items
					return setStatuses(request, form, model, errors);

				case MERGE:
					// we need to merge, so show the merge page
					return showMergePage(request, form, model, errors);

				case MERGE_AND_FINISH:
					// Merge all the items which were the subject of the merge review request
					mergeRequestSupport.closeMergeRequestAndMergeAll(request, form, reviewDto);
					break;

				// Calls the three-argument GET overload, which renders the per-user page rather
				// than closing anything yet.
				case FINISH_FOR_USER:
					// Finish a review for a single user only
					return closeReviewForUser(request, form, model);

				// Reached for FINISH and any state not listed above: items get their configured
				// statuses and the review is closed.
				default:
					// No item merging, just set review items to configured status
					reviewItemStatusUpdater.closeReviewWithStatusUpdate(request, reviewDto, form);
			}
		}

		return redirectToStatistics(form);
	}

	/**
	 * AJAX merge with a JSON body. It needs a readable review and a readable merge target tracker,
	 * plus a valid signature when the review demands one. It answers {"success": true} when
	 * mergeRequestSupport.merge returns without throwing.
	 */
	@RequestMapping(value = "/ajax/review/merge.spr", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> merge(HttpServletRequest request, @RequestBody MergeAfterReviewForm command, Errors errors) throws AccessRightsException, IllegalArgumentException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemDto reviewTrackerItem = findReviewWithPermissionChecks(command, user);
		ReviewDto review = new ReviewDto(reviewTrackerItem);

		// The target comes from the review's merge target; a null lookup means the user cannot see
		// it, so access is refused.
		TrackerDto targetTracker = trackerManager.findById(user, review.getMergeTarget());
		if (targetTracker == null) {
			throw new AccessRightsException("User " + user + " has no permission to access the target tracker with id [" + review.getMergeTarget() + "]");
		}

		if (review.getIsNecessaryBaselineSignature()) {
			// verify signature
			validateSignature(request, user, command, errors);

			// validateSignature registers one field error, so the exception message is its code,
			// for example "baseline.signature.invalid".
			if (errors.hasErrors()) {
				// create a validation exception here with the errors
				throw new IllegalArgumentException(errors.getFieldErrors().get(0).getCode());
			}
		}

		// Perform the actual merge
		mergeRequestSupport.merge(request, command, targetTracker, review);

		return Collections.singletonMap("success", Boolean.TRUE);
	}

	/**
	 * Returns the rendered default field mapping between the two trackers, extended with a
	 * "manualFieldMapping" entry holding the field id pairs stored for this source and
	 * destination.
	 */
	@RequestMapping(value = "/mergerequest/ajax/getFieldMapping.spr", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> getMapping(HttpServletRequest request, @RequestParam("sourceTrackerId") Integer sourceTrackerId, @RequestParam("destinationTrackerId") Integer destinationTrackerId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto sourceTracker = trackerManager.findById(user, sourceTrackerId);

		// now get the field mapping between these
		TrackerItemFieldMapping fieldMapping = mergeRequestSupport.getDefaultMappingBetweeenSourceAndTarget(user, sourceTracker, destinationTrackerId);

		// and get whether the user has mapped any fields manually between these trackers
		Map<Integer, Integer> manualFieldMapping = mergeRequestSupport.getFieldIdMappings(sourceTracker, destinationTrackerId);

		Map<String, Object> result = documentViewSupport.renderFieldMappingAsMap(request, user, fieldMapping);
		result.put("manualFieldMapping", manualFieldMapping);

		return result;
	}

	/**
	 * GET for completing the review as the current user only. Here "already finished" means this
	 * user has closed it, not that the whole review is closed.
	 */
	@RequestMapping(value = "/proj/review/completeReviewForUser.spr", method = RequestMethod.GET)
	public String closeReviewForUser(HttpServletRequest request, @ModelAttribute("command") CompleteReviewForm form, Model model) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		if (populateCompleteReviewPage(request, form, user, model, review -> review.isClosed(user))) {
			return redirectToStatistics(form);
		}

		return COMPLETE_REVIEW_FOR_USER_PAGE;
	}

	/**
	 * Always validates the signature, whatever the review's signature setting. Closing is skipped
	 * when this user already closed the review, so a repeated submit only redirects.
	 */
	@RequestMapping(value = "/proj/review/completeReviewForUser.spr", method = RequestMethod.POST)
	public String closeReviewForUser(HttpServletRequest request, @ModelAttribute("command") CompleteReviewForm form, Model model, Errors errors) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		ReviewDto review = findReviewWithPermissionChecks(form, user);

		validateSignature(request, user, form, errors);

		if (errors.hasErrors()) {
			return closeReviewForUser(request, form, model);
		}

		if (!review.isClosed(user)) {
			reviewSupport.closeReviewForUser(request, review.getId(), form.getBaselineSignature(), form.getComment());
		}

		return redirectToStatistics(form);
	}

	/**
	 * Shows the page for undoing one user's completion; it runs the shared lookup and permission
	 * check but needs no moderator rights.
	 */
	@RequestMapping(value = "/proj/review/reopenReviewForUser.spr", method = RequestMethod.GET)
	public String reopenReviewForUser(HttpServletRequest request, @ModelAttribute("command") CompleteReviewForm form, Model model) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		ReviewDto review = findReviewWithPermissionChecks(form, user);

		model.addAttribute("review", review);
		model.addAttribute("user", user);

		return REOPEN_REVIEW_FOR_USER_PAGE;
	}

	/**
	 * On a bad signature it fills the review and user into the model itself rather than calling
	 * the GET handler, then returns the same page.
	 */
	@RequestMapping(value = "/proj/review/reopenReviewForUser.spr", method = RequestMethod.POST)
	public String reopenReviewForUser(HttpServletRequest request, @ModelAttribute("command") CompleteReviewForm form, Model model, Errors errors) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		ReviewDto review = findReviewWithPermissionChecks(form, user);
		validateSignature(request, user, form, errors);

		if (errors.hasErrors()) {
			model.addAttribute("review", review);
			model.addAttribute("user", user);

			return REOPEN_REVIEW_FOR_USER_PAGE;
		}

		reviewSupport.reoOpenReviewForUser(request, review.getId(), form.getComment());

		return "/menu/closeInlinePopup.jsp?targetURL=/review/" + form.getReviewId();
	}

	/**
	 * Has no request mapping of its own and is reached from closeReview's SET_STATUSES case. It
	 * fills the status mapping page with target statuses per tracker, per-item and cumulative vote
	 * statistics, default status choices and the set of updated items.
	 */
	public String setStatuses(HttpServletRequest request, @ModelAttribute("command") CompleteReviewForm form, Model model, Errors errors) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		ReviewDto review = findReviewWithPermissionChecks(form, user);

		if (!review.isModerator(user)) {
			// Only a moderator can close a review
			throw new AccessRightsException("User " + user + " is not a moderator of this review. Only a moderator can close a review.");
		}

		// For each tracker of the reviewed items, the statuses the moderator can choose as a
		// target.
		Map<TrackerDto, Collection<? extends NamedDto>> targetItemStatuses = reviewControllerSupport.getTargetItemStatuses(user, review);
		model.addAttribute("targetItemStatuses", targetItemStatuses);

		Map<TrackerItemDto, ReviewStats> stats = reviewControllerSupport.buildReviewStatsByTrackerItem(user, review);
		List<ReviewControllerSupport.ReviewItemStatsGroup> statGroupsPerItem = reviewControllerSupport.buildReviewStatsForStatusMapping(user, stats);
		model.addAttribute("statGroupsPerItem", statGroupsPerItem);

		ReviewStats cummulatedStats = reviewControllerSupport.buildCummulatedItemStats(stats);
		model.addAttribute("cummulatedStats", cummulatedStats);

		CompleteReviewConfiguration configuration = buildCompleteReviewConfiguration(review);

		// Overwrites any submitted status ids with the defaults from the review's configuration,
		// so the page always opens with the configured choices.
		form.setApprovedStatusIds(configuration.getApprovedStatusIds());
		form.setRejectedStatusIds(configuration.getRejectStatusIds());

		TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
		// The decorator is put on the request rather than the model, under "decorated".
		request.setAttribute("decorated", decorator);

		Set<TrackerItemDto> allUpdatedItems = getUpdateItems(request, user, review);
		// Handed to the page as a map from item id to item, so the JSP can look up whether an item
		// was updated.
		model.addAttribute("updatedItems", PersistenceUtils.createLookupMap(allUpdatedItems));

		return STATUS_MAPPING_PAGE;
	}

	/**
	 * Shared GET setup for the moderator and per-user complete pages. It returns true when the
	 * predicate says the review is already finished, after queueing a warning, and the caller then
	 * redirects. Otherwise it fills the model and returns false.
	 */
	private boolean populateCompleteReviewPage(HttpServletRequest request, CompleteReviewForm form, UserDto user, Model model, Predicate<ReviewDto> isClosedPredicate) throws AccessRightsException {
		ReviewDto review = findReviewWithPermissionChecks(form, user);

		if (isClosedPredicate.apply(review)) {
			GlobalMessages.getInstance(request).warn("review.already.finished.warning", review);

			return true;
		}

		List<TrackerItemDto> approvedItems = mergeRequestSupport.collectApprovedItems(user, review);
		// Only whether any approved items exist is exposed, to decide if merge options make sense.
		model.addAttribute("hasApprovedItems", !approvedItems.isEmpty());

		ReviewStats stats = reviewControllerSupport.buildReviewStats(user, review);
		model.addAttribute("stats", stats);

		Map<UserDto, ReviewStats> stastPerUser = reviewControllerSupport.buildReviewStatsByReviewer(user, new ReviewDto(review));
		model.addAttribute("stastPerUser", stastPerUser);

		model.addAttribute("requiresSignature", review.getIsNecessaryBaselineSignature());

		boolean canSetStatuses = canSetStatuses(review);
		model.addAttribute("canSetStatuses", canSetStatuses);
		model.addAttribute("canMerge", review.isMergeRequest());
		model.addAttribute("branchMergeRequest", reviewControllerSupport.isBranchMergeRequest(user, review));
		model.addAttribute("review", review);

		boolean canComplete = reviewControllerSupport.satisfiesCompleteConditions(review);
		model.addAttribute("canComplete", canComplete);

		// Signature counts are shown only when the review cannot be completed yet and needs
		// reviewer signatures, for example 2 completed reviewers against a minimum of 3.
		if (!canComplete && review.isRequiresSignatureFromReviewers()) {
			Collection<Integer> usersWhoCompletedTheReview = review.getUsersWhoCompletedTheReview();
			Integer minimumSignatures = review.getMinimumSignaturesRequired() == null ? null : review.getMinimumSignaturesRequired();
			// The model key names here are used as they stand; the JSP must read exactly these
			// keys.
			model.addAttribute("nunmberOfSignatures", usersWhoCompletedTheReview.size());
			model.addAttribute("minimumNumberOfSignatures", minimumSignatures);
		}

		// The source tracker is taken from the first review item that still points to an original
		// item, and is left out when none does.
		if (review.isMergeRequest()) {
			TrackerDto targetTracker = EntityCache.getInstance(user).getTracker(review.getMergeTarget());
			model.addAttribute("targetTracker", targetTracker);

			getSourceTracker(user, review).ifPresent(sourceTracker -> model.addAttribute("sourceTracker", sourceTracker));
		}

		model.addAttribute("user", user);
		return false;
	}

	/**
	 * Common guard: group permission check, lookup, and an AccessRightsException when the review
	 * is not visible. It does not check moderator rights; callers that need them check separately.
	 */
	private ReviewDto findReviewWithPermissionChecks(CompleteReviewForm form, UserDto user) throws AccessRightsException {
		reviewControllerSupport.checkPermissionUserGroupPermission(user);
		TrackerItemDto review = trackerItemManager.findById(user, form.getReviewId());

		if (review == null) {
			throw new AccessRightsException("User " + user + " has no permission to access the review with id [" + form.getReviewId() + "]");
		}

		return new ReviewDto(review);
	}

	/**
	 * Collects the original items that changed since the review: items with a newer version, and
	 * items whose incoming or outgoing references were updated, compared against the review's item
	 * baseline. The HashSet merges an item found by more than one check.
	 */
	private Set<TrackerItemDto> getUpdateItems(HttpServletRequest request, UserDto user, ReviewDto reviewDto) throws AccessRightsException {
		List<TrackerItemDto> originalItems = new ArrayList<>();
		List<TrackerItemDto> reviewItems = reviewSupport.reviewItemsInReview(user, reviewDto);
		for (TrackerItemDto item : reviewItems) {
			// Review items whose original item is null are left out of every later step.
			TrackerItemDto originalItem = new ReviewItemDto(item).getReviewItem();
			if (originalItem != null) {
				originalItems.add(originalItem);
			}
		}
		List<ReviewItemDto> reviewItemDtos = reviewControllerSupport.wrapToReviewItem(reviewItems);

		Map<Integer, Integer> newVersions = new HashMap<>();
		// Fills newVersions as an output parameter keyed by original item id; the last argument is
		// passed as null.
		reviewControllerSupport.getNewVersionsForItems(request, reviewItemDtos, originalItems, newVersions, null);

		Baseline baseline = artifactDao.getBaseline(reviewDto.getReviewItemBaselineIds());

		Map<Integer, List<TrackerItemDto>> incomingReferences = trackerItemRelationsControllerSupport.getIncomingReferences(user, baseline, originalItems);
		Map<Integer, List<TrackerItemDto>> outgoingReferences = trackerItemRelationsControllerSupport.getOutgoingReferences(user, baseline, originalItems);

		Set<TrackerItemDto> itemsWithUpdatedReference = new HashSet<>();
		itemsWithUpdatedReference.addAll(reviewControllerSupport.getItemsWithUpdatedReference(request, user, originalItems, incomingReferences));
		itemsWithUpdatedReference.addAll(reviewControllerSupport.getItemsWithUpdatedReference(request, user, originalItems, outgoingReferences));

		Set<TrackerItemDto> allUpdatedItems = new HashSet<>();
		allUpdatedItems.addAll(itemsWithUpdatedReference);
		Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(originalItems);

		// Each id with a newer version is mapped back to its original item through the id lookup
		// built above.
		for (Integer id : newVersions.keySet()) {
			allUpdatedItems.add(lookup.get(id));
		}
		return allUpdatedItems;
	}

	/**
	 * Both conditions must hold: clearVotes set with only the onlyRejected type, for example,
	 * gives false.
	 */
	private boolean needsClearVotes(RequestNewVersionForm form) {
		return form.isClearVotes() && form.getNewVersionType().contains(RequestNewVersionForm.NewVersionType.complete);
	}

	/**
	 * For each reviewer that is a single user, marks as REJECTED, on that reviewer's behalf, every
	 * review item they have not voted on. Reviewers that are not UserDto are skipped. Items whose
	 * original the reviewer cannot read are skipped too, so nobody gets a vote on something they
	 * cannot see.
	 */
	private void rejectAllNotReviewedItems(HttpServletRequest request, UserDto user, ReviewDto review) throws IOException, ChangeVetoedException, AccessRightsException {
		List<TrackerItemDto> reviewItems = reviewSupport.reviewItemsInReview(user, review);
		List<? extends NamedDto> reviewers = review.getReviewers();
		for (NamedDto reviewer : reviewers) {
			if (!(reviewer instanceof UserDto)) {
				continue;
			}

			// The field handler is built for the reviewer, not the acting moderator, so
			// readability is judged by the reviewer's own rights.
			TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance((UserDto) reviewer);

			for (TrackerItemDto reviewItem : reviewItems) {
				ReviewItemDto reviewItemDto = new ReviewItemDto(reviewItem);

				if (!hasPermissionToVote(fieldHandler, ReviewItemDto.getReviewItem(reviewItem))) {
					continue;
				}

				if (reviewItemDto.isNotReviewed((UserDto) reviewer)) {
					reviewControllerSupport.addReviewStatusComment(request, (UserDto) reviewer, reviewItem.getId(), ReviewItemCommentStatusDto.ReviewCommentStatus.REJECTED);
				}
			}
		}
	}

	/**
	 * Resets every reviewer's vote on every readable item to NOT_REVIEWED, whatever the earlier
	 * vote was; the acting user is used only to load the items.
	 */
	private void clearVotes(HttpServletRequest request, UserDto user, ReviewDto review) throws IOException, ChangeVetoedException, AccessRightsException {
		ReviewItemCommentStatusDto.ReviewCommentStatus status = ReviewItemCommentStatusDto.ReviewCommentStatus.NOT_REVIEWED;

		updateReviewItemStatusForAllReviewers(request, user, review, status);
	}

	/**
	 * Writes the same status comment for each user reviewer on each review item they can read; the
	 * work grows with reviewers times items.
	 */
	private void updateReviewItemStatusForAllReviewers(HttpServletRequest request, UserDto user, ReviewDto review, ReviewItemCommentStatusDto.ReviewCommentStatus status) throws AccessRightsException, IOException, ChangeVetoedException {
		List<TrackerItemDto> reviewItems = reviewSupport.reviewItemsInReview(user, review);
		List<? extends NamedDto> reviewers = review.getReviewers();
		for (NamedDto reviewer : reviewers) {
			if (!(reviewer instanceof UserDto)) {
				continue;
			}

			TrackerItemFieldHandler trackerItemFieldHandler = TrackerItemFieldHandler.getInstance((UserDto) reviewer);

			for (TrackerItemDto reviewItem : reviewItems) {
				TrackerItemReferenceWrapperDto originalItem = ReviewItemDto.getReviewItem(reviewItem);
				boolean hasPermissionToVote = hasPermissionToVote(trackerItemFieldHandler, originalItem);

				if (!hasPermissionToVote) {
					continue;
				}

				reviewControllerSupport.addReviewStatusComment(request, (UserDto) reviewer, reviewItem.getId(), status);
			}
		}
	}

	/**
	 * A review item without an original item never allows a vote; otherwise it depends on whether
	 * the reviewer can read the original tracker item.
	 */
	private boolean hasPermissionToVote(TrackerItemFieldHandler fieldHandler, TrackerItemReferenceWrapperDto originalItem) {
		return originalItem != null && fieldHandler.isReadable(originalItem.getOriginalTrackerItem());
	}

	/**
	 * Decides which original items go into the new round. A complete new version takes every
	 * original item. Otherwise the selected subsets are unioned: suspected or updated, not
	 * reviewed, rejected. The HashSet removes duplicates and does not keep the list order.
	 */
	private List<TrackerItemDto> getItemsToReopen(HttpServletRequest request, UserDto user, ReviewDto review, RequestNewVersionForm form, Integer baselineId, List<ReviewItemDto> reviewItems) {
		// Reloads the review items as this user, so only visible ones count and their original
		// item references are current.
		List<TrackerItemDto> reviewItemDtos = trackerItemManager.findById(user, reviewItems);
		List<TrackerItemDto> trackerItems = new ArrayList<>();
		for (TrackerItemDto dto : reviewItemDtos) {
			ReviewItemDto reviewItem = new ReviewItemDto(dto);
			if (reviewItem.getReviewItem() != null) {
				trackerItems.add(reviewItem.getReviewItem());
			}
		}
		if (form.getNewVersionType().contains(RequestNewVersionForm.NewVersionType.complete)) {
			List<TrackerItemDto> result = new ArrayList<>();
			// Every reviewed tracker item will be reopened
			for (TrackerItemDto trackerItem : trackerItems) {
				if (trackerItem != null)
					result.add(trackerItem);
			}
			return result;
		} else {
			Set<TrackerItemDto> result = new HashSet<>();

			if (form.getNewVersionType().contains(RequestNewVersionForm.NewVersionType.onlySuspected)) {
				// For example, types onlySuspected and onlyRejected, with item A changed and item
				// B rejected, give {A, B}; an item matching both is counted once.
				result.addAll(getSuspectedOrUpdatedItems(request, form, user, baselineId, reviewItems, trackerItems));
			}

			if (form.getNewVersionType().contains(RequestNewVersionForm.NewVersionType.onlyNotReviewed)) {
				// The not-reviewed and rejected checks get the review item DTOs, not the
				// originals, because votes are stored on the review items.
				result.addAll(getNotReviewedItems(user, review, reviewItemDtos));
			}

			if (form.getNewVersionType().contains(RequestNewVersionForm.NewVersionType.onlyRejected)) {
				result.addAll(getRejectedItems(user, review, reviewItemDtos));
			}

			return new ArrayList<>(result);
		}
	}

	private List<TrackerItemDto> getNotReviewedItems(UserDto user, ReviewDto review, List<TrackerItemDto> trackerItems) {
		return getItemsMatchingPredicate(user, review, trackerItems, new Predicate<Pair<UserDto, ReviewItemDto>>() {

			@Override
			public boolean apply(Pair<UserDto, ReviewItemDto> pair) {
				return pair.getRight().isNotReviewed(pair.getLeft());
			}
		});
	}

	private List<TrackerItemDto> getRejectedItems(UserDto user, ReviewDto review, List<TrackerItemDto> trackerItems) {
		return getItemsMatchingPredicate(user, review, trackerItems, new Predicate<Pair<UserDto, ReviewItemDto>>() {

			@Override
			public boolean apply(Pair<UserDto, ReviewItemDto> pair) {
				return pair.getRight().isRejected(pair.getLeft());
			}
		});
	}

	/**
	 * Returns the original items of review items for which the predicate holds for at least one
	 * user reviewer; a single rejection among three reviewers is enough. An empty or null input
	 * returns an empty list before any lookup.
	 */
	private List<TrackerItemDto> getItemsMatchingPredicate(UserDto user, ReviewDto review, List<TrackerItemDto> reviewItems,
			Predicate<Pair<UserDto, ReviewItemDto>> predicate) {
		if (CollectionUtils.isEmpty(reviewItems)) {
			return Collections.emptyList();
		}

		// Items are reloaded as the acting user before the per-reviewer checks.
		reviewItems = trackerItemManager.findById(user, reviewItems);

		Set<TrackerItemDto> result = new HashSet<>();

		for (NamedDto reviewer : review.getReviewers()) {
			if (!(reviewer instanceof UserDto)) {
				continue;
			}

			for (TrackerItemDto item : reviewItems) {
				ReviewItemDto reviewItem = new ReviewItemDto(item);
				if (predicate.apply(Pair.of((UserDto) reviewer, reviewItem))) {
					if (reviewItem.getReviewItem() != null) {
						result.add(reviewItem.getReviewItem());
					}
				}
			}
		}

		return new ArrayList<>(result);
	}

	/**
	 * Suspected items are originals that have a newer version than the reviewed one. When the form
	 * asks for it, items with an updated incoming or outgoing reference are added as well. Without
	 * a baseline id, references are looked up with a null baseline.
	 */
	private List<TrackerItemDto> getSuspectedOrUpdatedItems(HttpServletRequest request, RequestNewVersionForm form, UserDto user, Integer baselineId,
			List<ReviewItemDto> reviewItems, List<TrackerItemDto> trackerItems) {
		Map<Integer, Integer> newVersionsForItems = new HashMap<>();
		reviewControllerSupport.getNewVersionsForItems(request, reviewItems, trackerItems, newVersionsForItems, null);

		Set<TrackerItemDto> result = new HashSet<>();

		for(TrackerItemDto item : trackerItems) {
			if (newVersionsForItems.containsKey(item.getId())) {
				result.add(item);
			}
		}

		Baseline baseline = baselineId == null ? null : artifactDao.getBaseline(baselineId);

		if (form.isComputeUpdatedIncoming()) {
			Map<Integer, List<TrackerItemDto>> incomingReferences = trackerItemRelationsControllerSupport.getIncomingReferences(user, baseline, trackerItems);
			result.addAll(reviewControllerSupport.getItemsWithUpdatedReference(request, user, trackerItems, incomingReferences));
		}

		if (form.isComputeUpdatedOutgoing()) {
			Map<Integer, List<TrackerItemDto>> outgoingReferences = trackerItemRelationsControllerSupport.getOutgoingReferences(user, baseline, trackerItems);
			result.addAll(reviewControllerSupport.getItemsWithUpdatedReference(request, user, trackerItems, outgoingReferences));
		}

		return new ArrayList<>(result);
	}

	/**
	 * Any exception from the signature check becomes a field error on baselineSignature; nothing
	 * is thrown, so callers must inspect errors.
	 */
	private void validateSignature(HttpServletRequest request, UserDto user, AbstractReviewForm form, Errors errors) {
		try {
			reviewControllerSupport.checkBaselineSignature(request, user, form.getBaselineSignature());
		} catch (Exception ex) {
			errors.rejectValue("baselineSignature", "baseline.signature.invalid", "Your signature password is invalid");
		}
	}

	/**
	 * Moderators and reviewers must be non-blank and newVersionType must be present; the codes are
	 * message keys for the form page.
	 */
	private void validateRequestNewVersionForm(Errors errors) {
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "moderators", "review.flow.moderators.empty.errror");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "reviewers", "review.flow.reviewers.empty.errror");
		ValidationUtils.rejectIfEmpty(errors, "newVersionType", "review.newVersionType.empty.error");
	}

	/**
	 * For example, review id 42 gives
	 * "/menu/closeInlinePopup.jsp?targetURL=/review/42/statistics".
	 */
	private String redirectToStatistics(CompleteReviewForm form) {
		return "/menu/closeInlinePopup.jsp?targetURL=/review/" + form.getReviewId() + "/statistics";
	}

	/**
	 * Reads the default approved and rejected status ids from the review's own settings.
	 */
	private CompleteReviewConfiguration buildCompleteReviewConfiguration(ReviewDto review) {
		return CompleteReviewConfiguration.fromReviewConfig(review);
	}

	private boolean canSetStatuses(ReviewDto review) {
		// Statuses can only be set if the review has no creation baseline
		boolean canSetStatuses = review.getCreationBaselineId() == null;
		return canSetStatuses;
	}

	/**
	 * Moderator-only merge page for merge-request reviews. With no approved items it shows the
	 * page with no target tracker. A branch merge request gets the branch diff view of the
	 * reviewed revisions. Any other merge request gets a field-level diff against the paired
	 * target items.
	 */
	private String showMergePage(HttpServletRequest request, CompleteReviewForm form, Model model, Errors errors) throws AccessRightsException, JsonParseException, JsonMappingException, IOException, NumberFormatException, ParseException, CloneNotSupportedException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		ReviewDto review = findReviewWithPermissionChecks(form, user);
		if (!review.isModerator(user)) {
			// Only a moderator can close a review
			throw new AccessRightsException("User " + user + " is not a moderator of this review. Only a moderator can close a review.");
		}

		if (!review.isMergeRequest()) {
			throw new AccessRightsException("Item " + review + " is not a merge request.");
		}

		List<TrackerItemDto> approvedItems = mergeRequestSupport.collectApprovedItems(user, review);

		model.addAttribute("approvedItems", approvedItems);

		TrackerDto targetTracker = null;
		// Target and source trackers are resolved only when something was approved; the source is
		// the first approved item's tracker.
		if (CollectionUtils.isNotEmpty(approvedItems)) {
			Integer targetTrackerId = review.getMergeTarget();
			// Target tracker of the merge
			targetTracker = trackerManager.findById(user, targetTrackerId);
			// A target the user cannot see is reported to the page through a flag rather than an
			// exception.
			if (targetTracker == null) {
				model.addAttribute("noTargetTracker", Boolean.TRUE);
				return MERGE_PAGE;
			}
			TrackerDto sourceTracker = approvedItems.get(0).getTracker();

			boolean isBranchMergeRequest = reviewControllerSupport.isBranchMergeRequest(user, review);
			if (isBranchMergeRequest) {
				TrackerItemDto sampleItem = approvedItems.get(0);
				BranchDto branch = sampleItem.getBranch();
				Integer targetBranchId = targetTrackerId;
				if (targetBranchId == null) {
					// When no merge target is set, the branch's parent is used, or the branch's
					// own tracker when it has no parent.
					targetBranchId = (branch.getParentBranch() == null ? branch.getTrackerIdOfBranch() : branch.getParentBranch());
				}

				targetTracker = trackerManager.findById(user, targetBranchId);
				if (targetTracker == null) {
					model.addAttribute("noTargetTracker", Boolean.TRUE);
					return MERGE_PAGE;
				}

				TrackerDiffCommand command = new TrackerDiffCommand();
				command.setBranchId(branch.getId());
				command.setTargetBranchId(targetBranchId);

				List<TrackerItemDto> branchItemsInReview = new ArrayList<>();
				for(TrackerItemDto item : approvedItems) {
					// Loads each approved item at its own version, so the diff shows the reviewed
					// content rather than the latest revision.
					TrackerItemRevisionDto revision = trackerItemDao.findRevision(new TrackerItemRevisionDto(item.getId(), item.getVersion(), null));
					branchItemsInReview.add(revision.getDto());
				}

				trackerDiffMergeSupport.populateBranchDiffModel(request, command, model, branchItemsInReview, null, false, true);

				model.addAttribute("isPopup", Boolean.TRUE);
				// a swap branch diff is not allowed here
				model.addAttribute("noSwapBranched", Boolean.TRUE);
				model.addAttribute("review", review);
				model.addAttribute("comment", form.getComment());

				return "/bugs/tracker/branching/branchDiff.jsp";
			} else {
				// get the merge pairs from the review item dto references
				Map<TrackerItemDto, TrackerItemDto> itemMergePairs = reviewControllerSupport.getStoredMergeItemPairs(user, review, approvedItems, targetTracker);

				// generate a map of source ID->target item to show which target items have been selected to be bound to which source items
				Map<Integer, TrackerItemDto> itemMergePairsById = new LinkedHashMap<>();
				// Re-keys the stored source-to-target pairs by source item id; LinkedHashMap keeps
				// the pair order for the page.
				for (Map.Entry<TrackerItemDto, TrackerItemDto> entry : itemMergePairs.entrySet()) {
					itemMergePairsById.put(entry.getKey().getId(), entry.getValue());
				}
				model.addAttribute("itemMergePairs", itemMergePairsById);

				// now load the field mapping between these, the default one is used below if none is found
				TrackerItemFieldMapping fieldMapping = mergeRequestSupport.loadFieldMapping(user, sourceTracker, targetTracker.getId());
				// The default mapping is used only when none is stored for this pair of trackers,
				// and it is resolved before the diffs are computed.
				if (fieldMapping == null) {
					fieldMapping = mergeRequestSupport.getDefaultMappingBetweeenSourceAndTarget(user, sourceTracker, review.getMergeTarget());
				}
				// and generate the diffs for the approved items
				Map<TrackerItemDto, TrackerItemFieldDiffResult> diffsPerItem = mergeRequestSupport.computeDiffPerItem(request, user, approvedItems, itemMergePairs, fieldMapping);

				// We will only show the diff in the table that shows the ones with different content.
				Set<TrackerItemDto> itemsWithNoDifferentField = trackerDiffMergeSupport.getItemsWithNoDifferentField(diffsPerItem);
				// Keeps only diffs of items with at least one differing field, keyed by item id.
				Map<Integer, TrackerItemFieldDiffResult> diffPerItemIds = new HashMap<>();
				for (Map.Entry<TrackerItemDto, TrackerItemFieldDiffResult> entry : diffsPerItem.entrySet()) {
					if (!itemsWithNoDifferentField.contains(entry.getKey())) {
						diffPerItemIds.put(entry.getKey().getId(), entry.getValue());
					}
				}

				model.addAttribute("sourceTracker", sourceTracker);
				model.addAttribute("diffsPerItem", diffPerItemIds);
				model.addAttribute("conclusion", form.getComment());
				model.addAttribute("fieldMapping", fieldMapping);
			}

		}

		// Shared tail for the non-branch case and the case with no approved items, where
		// targetTracker is still null.
		model.addAttribute("review", new ReviewDto(review));
		model.addAttribute("targetTracker", targetTracker);
		model.addAttribute("command", form);

		return MERGE_PAGE;
	}

	/**
	 * Returns the tracker of the first review item, in reviewItemsInReview order, that has an
	 * original item, or an empty Optional when none does.
	 */
	private Optional<TrackerDto> getSourceTracker(UserDto user, ReviewDto review) throws AccessRightsException {
		List<TrackerItemDto> reviewItems = reviewSupport.reviewItemsInReview(user, review);
		return reviewItems.stream().map(ReviewItemDto::new).map(item -> item.getReviewItem()).filter(Objects::nonNull).findFirst().map(TrackerItemDto::getTracker);
	}

}
