package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.admin.UsersAndGroupsController;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemReviewDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEditingContext;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewConfig;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewStats;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import java.util.Date;
import java.util.List;

import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.CredentialNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class TrackerItemController extends AbstractJsonController {

	@Autowired
	private UsersAndGroupsController usersAndGroupsController;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerItemReviewDao trackerItemReviewDao;

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	/**
	 * Helper following the review process, i.e. transitioning the work item to the proper status.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest} (never null)
	 * @param reviewer
	 *        {@link UserDto} who submitted the new review (never null)
	 * @param review
	 * 		{@link VersionReferenceDto} of the reviewed (work) item version (never null)
	 * @return null ok, otherwise the {@link TrackerItemEditingContext} to change the item status
	 * @throws Exception
	 * 		for error
	 */
	protected TrackerItemEditingContext closeTrackerItemReview(HttpServletRequest request, UserDto reviewer, VersionReferenceDto<TrackerItemDto> review) throws Exception {
		TrackerItemDto item = review.getDto();

		TrackerItemReviewStats result = trackerItemReviewDao.getReviewStats(reviewer, review);

		TrackerItemReviewConfig config = null;

		TrackerItemEditingContext context = null;

		// The config is assigned inside the condition and only read when stats exist. Once the
		// review is marked closed, no status change is proposed, even if further votes arrive.
		if (result != null && !(config = result.getConfig()).isClosed()) {
			// Rejection takes precedence over approval. If neither outcome is reached yet, status
			// stays null and no context is built.
			NamedDto status = result.isRejected() ? config.getRejected() : (result.isApproved() ? config.getApproved() : null);

			// Nothing is done when the item is already in the target status, which avoids a no-op
			// transition or edit.
			if (status != null && !IdentifiableDto.equals(status, item.getStatus())) {
				if (item.getTracker().isUsingWorkflow()) {
					// Under a workflow, the status is only reached through the first transition
					// available to this reviewer whose target is that status. If no such
					// transition exists, context stays null and the item is left unchanged.
					for (WorkflowTransitionDto transition : trackerItemManager.getAvailableTransitions(request, reviewer, item)) {
						if (IdentifiableDto.equals(status, transition.getToStatus())) {
							context = initializeTrackerItemTransition(request, item.getId(), transition.getId());

							break;
						}
					}
				} else {
					// Without a workflow, the status field is set directly on the editing context.
					// The change is returned to the caller rather than saved here.
					context = initializeTrackerItemEditing(request, item.getId());

					context.getItem().setStatus(status);
				}
			}
		}

		return context;
	}

	/**
	 * Retrieves the review stats for the logged in user and the specified (work) item.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @return the review stats for the logged in user and the specified (work) item
	 */
	@RequestMapping(value = "/item/{itemId}/reviews", method = RequestMethod.GET)
	@ResponseView
	public List<TrackerItemReviewStats> getTrackerItemReviewStats2(HttpServletRequest request, @PathVariable("itemId") Integer itemId) {
		// This delegates to the ajax handler, so both URLs return the same stats list for the
		// current user.
		return getTrackerItemReviewStats(request, itemId);
	}

	/**
	 * Retrieves all review votes for the specified (work) item and user.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param userId
	 * 		ID or name of an existing user
	 * @param voted
	 * 		null show all, TRUE to show, FALSE hide reviews with vote
	 * @return all review votes for the specified (work) item and user
	 */
	@RequestMapping(value = "/item/{itemId}/user/{userIdOrName}/reviews", method = RequestMethod.GET)
	@ResponseView("UserItemReview")
	public List<TrackerItemReviewDto> getTrackerItemUserReviews(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("userIdOrName") String userId, @RequestParam(value = "reviewed", required = false) Boolean voted) {
		return getUserTrackerItemReviews(request, userId, itemId, voted);
	}

	/**
	 * Retrieves the review stats for a specific (work) item in a specific version.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param itemVersion
	 * 		version of an existing (work) item
	 * @return the review stats of the (work) item, version
	 */
	@RequestMapping(value = "/item/{itemId}/version/{version}/review", method = RequestMethod.GET)
	@ResponseView
	public TrackerItemReviewStats getTrackerItemRevisionReview(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("version") Integer itemVersion) {
		UserDto reviewer = ControllerUtils.getCurrentUser(request);

		// The item is referenced by type and ID without loading it here, so a nonexistent item
		// yields whatever the DAO returns for it rather than a not-found error.
		return trackerItemReviewDao.getReviewStats(reviewer, new VersionReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, itemId, itemVersion));
	}

	/**
	 * Submits the rating for a specific (work) item in a specific version.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param itemVersion
	 * 		version of an existing (work) item to submit the review for
	 * @param vote
	 * 		{@link TrackerItemReviewDto} the submitted vote
	 * @return how to change the item status
	 */
	@RequestMapping(value = "/item/{itemId}/version/{version}/review", method = RequestMethod.POST)
	@ResponseView
	public TrackerItemEditingContext submitTrackerItemReview(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("version") Integer itemVersion, @RequestView TrackerItemReviewDto vote) throws Exception {
		UserDto reviewer = ControllerUtils.getCurrentUser(request);

		TrackerItemDto item = getTrackerItem(request, itemId);

		VersionReferenceDto<TrackerItemDto> review = new VersionReferenceDto<TrackerItemDto>(item, itemVersion);

		TrackerItemReviewDto result = null;

		// Find the stored vote for the specific version (No latest version allowed here)
		if (review.getVersion() != null) {
			List<TrackerItemReviewDto> results = trackerItemReviewDao.getReviews(reviewer, review, reviewer, null);

			if (results != null && results.size() > 0) {
				result = results.get(0);
			}
		}

		// The checks run in this order: first there must be a pending vote slot for this user and
		// version, then it must not already be reviewed, and only then is the rating required. A
		// second submission is rejected as a duplicate even if it carries a valid rating.
		if (result == null) {
			throw new IllegalArgumentException(trackerItemManager.getText(request, "issue.review.notFound", "User {0} is not allowed to review {1}", reviewer.getName(), review.toString()));
		} else if (result.getReviewedAt() != null) {
			throw new IllegalArgumentException(trackerItemManager.getText(request, "issue.review.duplicate", "User {0} had already submitted a review for {1}", reviewer.getName(), review.toString()));
		} else if (vote == null || vote.getRating() == null) {
			throw new IllegalArgumentException(trackerItemManager.getText(request, "issue.rating.required", "Please enter your rating for the (work) item"));
		}

		// The stored vote is cloned before it is modified, so the instance returned by the DAO
		// query is not changed in place before update() is called.
		result = result.clone();

		result.setReviewedAt(new Date());
		// Clamps the rating to 0 or 1 whatever the client sends: a rating of 5 is stored as 1 and
		// a rating of -3 as 0, so the stored vote is always a reject/approve flag.
		result.setRating(Math.max(0, Math.min(vote.getRating().intValue(), 1)));

		trackerItemReviewDao.update(result);

		// The stats are read after the vote is updated, so the vote just cast counts toward the
		// rejected/approved decision.
		TrackerItemEditingContext context = closeTrackerItemReview(request, reviewer, review);

		return context;
	}

	/**
	 * Retrieves all review votes for the (work) item in the specified version.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param itemVersion
	 * 		version of an existing (work) item
	 * @return all review votes for all users who may vote on the (work) item
	 */
	@RequestMapping(value = "/item/{itemId}/version/{version}/reviewers", method = RequestMethod.GET)
	@ResponseView
	public List<TrackerItemReviewDto> getTrackerItemRevisionReviewers(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("version") Integer itemVersion) {
		return getTrackerItemReviews(request, itemId, itemVersion);
	}

	/**
	 * Retrieves the vote for the (work) item, version from the user.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param itemVersion
	 * 		version of an existing (work) item
	 * @param userId
	 * 		ID or name of an existing user
	 * @param voted
	 * 		null show all, TRUE to show, FALSE hide reviews with vote
	 * @return {@link TrackerItemReviewDto} the vote for the (work) item
	 */
	@RequestMapping(value = "/item/{itemId}/version/{version}/user/{userIdOrName}/review", method = RequestMethod.GET)
	@ResponseView
	public TrackerItemReviewDto getTrackerItemRevisionUserReview(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("version") Integer itemVersion, @PathVariable("userIdOrName") String userId, @RequestParam(value = "reviewed", required = false) Boolean voted) {
		return getUserTrackerItemRevisionReview(request, userId, itemId, itemVersion, voted);
	}

	/**
	 * Retrieves all review votes of the specified user.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param userId
	 * 		ID or name of an existing user
	 * @param voted
	 * 		null show all, TRUE to show, FALSE hide reviews with vote
	 * @return all review votes of the specified user
	 */
	@RequestMapping(value = "/user/{userIdOrName}/item/reviews", method = RequestMethod.GET)
	@ResponseView("UserItemReview")
	public List<TrackerItemReviewDto> getAllUserTrackerItemReviews(HttpServletRequest request, @PathVariable("userIdOrName") String userId, @RequestParam(value = "reviewed", required = false) Boolean voted) {
		UserDto consumer = ControllerUtils.getCurrentUser(request);

		UserDto reviewer = usersAndGroupsController.getUser(request, userId);

		// A null item reference returns the reviewer's votes on every item that the current user
		// is allowed to see.
		return trackerItemReviewDao.getReviews(consumer, null, reviewer, voted);
	}

	/**
	 * Retrieves all review votes of the specified user for the specified (work) item.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param userId
	 * 		ID or name of an existing user
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param voted
	 * 		null show all, TRUE to show, FALSE hide reviews with vote
	 * @return all review votes of the user for the (work) item
	 */
	@RequestMapping(value = "/user/{userIdOrName}/item/{itemId}/reviews", method = RequestMethod.GET)
	@ResponseView("UserItemReview")
	public List<TrackerItemReviewDto> getUserTrackerItemReviews(HttpServletRequest request, @PathVariable("userIdOrName") String userId, @PathVariable("itemId") Integer itemId, @RequestParam(value = "reviewed", required = false) Boolean voted) {
		UserDto consumer = ControllerUtils.getCurrentUser(request);

		UserDto reviewer = usersAndGroupsController.getUser(request, userId);

		TrackerItemDto item = getTrackerItem(request, itemId);

		// A null version queries the user's votes across all versions of the item.
		return trackerItemReviewDao.getReviews(consumer, new VersionReferenceDto<TrackerItemDto>(item, null), reviewer, voted);
	}

	/**
	 * Retrieves the vote for the (work) item, version from the user.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param userId
	 * 		ID or name of an existing user
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param itemVersion
	 * 		version of an existing (work) item
	 * @param voted
	 * 		null show all, TRUE to show, FALSE hide reviews with vote
	 * @return {@link TrackerItemReviewDto} the vote for the (work) item
	 * @throws ResourceNotFoundException
	 * 		if there is no such vote
	 */
	@RequestMapping(value = "/user/{userIdOrName}/item/{itemId}/version/{version}/review", method = RequestMethod.GET)
	@ResponseView("UserItemReview")
	public TrackerItemReviewDto getUserTrackerItemRevisionReview(HttpServletRequest request, @PathVariable("userIdOrName") String userId, @PathVariable("itemId") Integer itemId, @PathVariable("version") Integer itemVersion, @RequestParam(value = "reviewed", required = false) Boolean voted) {
		UserDto consumer = ControllerUtils.getCurrentUser(request);

		UserDto reviewer = usersAndGroupsController.getUser(request, userId);

		TrackerItemDto item = getTrackerItem(request, itemId);

		if (itemVersion != null) {
			List<TrackerItemReviewDto> results = trackerItemReviewDao.getReviews(consumer, new VersionReferenceDto<TrackerItemDto>(item, itemVersion), reviewer, voted);

			if (results != null && results.size() > 0) {
				return results.get(0);
			}
		}

		// The requested path is echoed in the error, including the reviewed filter only when it
		// was given. A null version always ends here.
		throw new ResourceNotFoundException("/item/" + itemId + "/version/" + itemVersion + "/user/" + userId + "/review" + (voted != null ? "?reviewed=" + voted : ""));
	}

	/**
	 * Re-renders the current vote stats for the specified (work) item.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest} (never null)
	 * @param itemId
	 * 		the ID of the (work) item to render the review data of (never null)
	 * @return the review data
	 */
	@RequestMapping(value = "/trackers/ajax/trackerItemReviewStats.spr", method = RequestMethod.GET)
	@ResponseView(value = "TrackerItemReviewStatsDisplay")
	public List<TrackerItemReviewStats> getTrackerItemReviewStats(HttpServletRequest request, @RequestParam("task_id") Integer itemId) {
		UserDto reviewer = ControllerUtils.getCurrentUser(request);

		TrackerItemDto item = getTrackerItem(request, itemId);

		List<TrackerItemReviewStats> result = trackerItemReviewDao.getReviewStats(reviewer, item);

		return result;
	}

	/**
	 * Returns the list of all reviews visible to the current user on the specified item at the specified revision.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param revision
	 * 		version of an existing (work) item
	 * @return all reviews of the (work) item, version
	 */
	@RequestMapping(value = "/trackers/ajax/trackerItemReviews.spr", method = RequestMethod.GET)
	@ResponseView(value = "TrackerItemReviewDisplay")
	public List<TrackerItemReviewDto> getTrackerItemReviews(HttpServletRequest request, @RequestParam("task_id") Integer itemId, @RequestParam("revision") Integer revision) {
		UserDto reviewer = ControllerUtils.getCurrentUser(request);

		VersionReferenceDto<TrackerItemDto> item = new VersionReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, itemId, revision);

		// Null reviewer and vote filters return every reviewer's vote on this version, as visible
		// to the current user.
		List<TrackerItemReviewDto> result = trackerItemReviewDao.getReviews(reviewer, item, null, null);

		return result;
	}

	/**
	 * Returns the {@link TrackerItemReviewConfig} for the (work) item, version.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param revision
	 * 		version of an existing (work) item
	 * @return {@link TrackerItemReviewConfig} of the (work) item, version
	 */
	@RequestMapping(value = "/trackers/ajax/trackerItemReviewConfig.spr", method = RequestMethod.GET)
	@ResponseView
	public TrackerItemReviewConfig getTrackerItemReviewConfig(HttpServletRequest request, @RequestParam("task_id") Integer itemId, @RequestParam("revision") Integer revision) {
		UserDto reviewer = ControllerUtils.getCurrentUser(request);

		VersionReferenceDto<TrackerItemDto> item = new VersionReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, itemId, revision);

		TrackerItemReviewStats stats = trackerItemReviewDao.getReviewStats(reviewer, item);

		// If there are no stats for this version, this returns null rather than a default config.
		TrackerItemReviewConfig result = stats != null ? stats.getConfig() : null;

		return result;
	}

	/**
	 * Updates the passed {@link TrackerItemReviewConfig} for the (work) item, version.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param revision
	 * 		version of an existing (work) item
	 * @param config
	 * 		the new {@link TrackerItemReviewConfig} of the (work) item, version
	 * @return {@link ActionItem} to change the item status, or NULL if none
	 * @throws Exception
	 * 		for error
	 */
	@RequestMapping(value = "/trackers/ajax/trackerItemReviewConfig.spr", method = RequestMethod.PUT)
	@ResponseView
	public ActionItem setTrackerItemReviewConfig(HttpServletRequest request, @RequestParam("task_id") Integer itemId, @RequestParam("revision") Integer revision, @RequestView TrackerItemReviewConfig config) throws Exception {
		UserDto reviewer = ControllerUtils.getCurrentUser(request);

		TrackerItemDto item = getTrackerItem(request, itemId);
		VersionReferenceDto<TrackerItemDto> review = new VersionReferenceDto<TrackerItemDto>(item, revision);

		// The config is saved before the close check, so a changed approved/rejected status or
		// closed flag takes effect on the offer returned here.
		trackerItemReviewDao.setReviewConfig(reviewer, review, config);

		return closeTrackerItemReviewInteractively(request, reviewer, review);
	}

	/**
	 * Submits the TrackerItemReview vote from the user calculated from the request rating body against the {@link TrackerItemReviewConfig}.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest}
	 * @param itemId
	 * 		ID of an existing (work) item
	 * @param body
	 * 		{@link JsonNode} containing the {@link TrackerItemReviewDto}
	 * @return {@link ActionItem} describing the TrackerItem new status change
	 * @throws Exception
	 * 		for error
	 */
	@RequestMapping(value = "/trackers/ajax/trackerItemReview.spr", method = RequestMethod.POST)
	@ResponseView
	public ActionItem submitTrackerItemReview(HttpServletRequest request, @RequestParam("task_id") Integer itemId, @RequestBody JsonNode body) throws Exception {
		UserDto reviewer = ControllerUtils.getCurrentUser(request);

		TrackerItemDto item = getTrackerItem(request, itemId);

		ActionItem result = null;

		// A missing or non-object JSON body does nothing and returns null, without raising an
		// error.
		if (body != null && body.isObject()) {
			VersionReferenceDto<TrackerItemDto> review = new VersionReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, getInteger(body, "id"), getInteger(body, "version"));

			UserDto user = null;
			TrackerItemReviewDto voted = null;

			Integer rating = getInteger(body, "rating");

			JsonNode field = body.get("reviewer");

			// Basic parameter validation
			if (field != null && field.isObject()) {
				user = new UserDto(getInteger(field, "id"), getString(field, "name"));
				user.setPassword(getString(field, "password"));
			}

			// The item referenced in the JSON body must be the same item as the task_id parameter,
			// so a vote cannot be posted against one item while the request targets another.
			if (!IdentifiableDto.equals(review, item)) {
				throw new IllegalArgumentException(trackerItemManager.getText(request, "issue.review.item.mismatch", "The item id in the request ({0}) does not match the item to review ({1})", itemId, (review != null ? review.getId() : null)));
			} else if (!IdentifiableDto.equals(user, reviewer)) {
				throw new IllegalArgumentException(trackerItemManager.getText(request, "issue.review.user.mismatch", "User {0} cannot review items for {1}", reviewer.getName(), (user != null ? user.getName() : null)));
			}

			// Find the stored vote for the specific version (No latest version allowed here)
			if (review.getVersion() != null) {
				List<TrackerItemReviewDto> results = trackerItemReviewDao.getReviews(reviewer, review, user, null);

				if (results != null && results.size() > 0) {
					voted = results.get(0);
				}
			}

			// Same order as the REST submit: a missing slot comes first, then a duplicate, then a
			// missing rating. A user with no assigned vote gets "not allowed" no matter what they
			// sent.
			if (voted == null) {
				throw new IllegalArgumentException(trackerItemManager.getText(request, "issue.review.notFound", "User {0} is not allowed to review {1}", reviewer.getName(), item.toString()));
			} else if (voted.getReviewedAt() != null) {
				throw new IllegalArgumentException(trackerItemManager.getText(request, "issue.review.duplicate", "User {0} had already submitted a review for {1}", reviewer.getName(), item.toString()));
			} else if (rating == null) {
				throw new IllegalArgumentException(trackerItemManager.getText(request, "issue.rating.required", "Please enter your rating for the (work) item"));
			}

			TrackerItemReviewConfig config = trackerItemReviewDao.getReviewConfig(reviewer, voted);

			// Signature level 0 or no config skips identity checks. Level 1 re-authenticates with
			// the logged in user's name, and any level above 1 takes the username typed into the
			// request body. In both cases the password always comes from the body.
			if (config != null && config.getSignature() > 0) {
				// When the signature level is above 1, user is non-null here, because the check
				// above rejects a body whose reviewer does not match the current user.
				String username = (config.getSignature() > 1 ? user.getName() : reviewer.getName());

				if (StringUtils.isBlank(username)) {
					throw new AccountNotFoundException(trackerItemManager.getText(request, "user.signature.username.required", "In order to verify your identity, please enter your account/login username"));
				} else if (StringUtils.isBlank(user.getPassword())) {
					throw new CredentialNotFoundException(trackerItemManager.getText(request, "user.signature.password.required", "In order to verify your identity, please enter your account/login password"));
				}

				UserDto authentication = usersAndGroupsController.authenticate(username, user.getPassword());

				if (authentication == null || !authentication.isAuthenticated()) {
					throw new FailedLoginException(trackerItemManager.getText(request, "user.signature.invalid", "The signature of the user is invalid"));
				} else if (!IdentifiableDto.equals(authentication, reviewer)) {
					throw new FailedLoginException(trackerItemManager.getText(request, "login.error.username.invalid", "The entered username is invalid!"));
				}
			}

			// The vote is cloned before setting the timestamp and rating, so the instance returned
			// by getReviews is left as it was read.
			voted = voted.clone();

			voted.setReviewedAt(new Date());
			// Same clamp as the REST path: any rating above 1 becomes 1 and any rating below 0
			// becomes 0, e.g. 7 becomes 1 and -2 becomes 0.
			voted.setRating(Math.max(0, Math.min(rating.intValue(), 1)));

			trackerItemReviewDao.update(voted);

			// The stats are evaluated for the version recorded on the stored vote. If no status
			// change is offered, a plain success message is returned instead, so a non-object body
			// is the only case where this method returns null.
			if ((result = closeTrackerItemReviewInteractively(request, reviewer, new VersionReferenceDto<TrackerItemDto>(item, voted.getVersion()))) == null) {
				result = new ActionItem(trackerItemManager.getText(request, "issue.review.sucess", "Your review was submitted successfully"), null);
			}
		}

		return result;
	}

	/**
	 * Helper following the review process, i.e. offering to move the work item to the proper status.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest} (never null)
	 * @param reviewer
	 *        {@link UserDto} who submitted the new review (never null)
	 * @param review
	 * 		{@link VersionReferenceDto} of the reviewed (work) item version (never null)
	 * @return null ok, otherwise the {@link ActionItem} to change the item status
	 */
	protected ActionItem closeTrackerItemReviewInteractively(HttpServletRequest request, UserDto reviewer, VersionReferenceDto<TrackerItemDto> review) {
		TrackerItemDto item = review.getDto();

		TrackerItemReviewStats result = trackerItemReviewDao.getReviewStats(reviewer, review);

		TrackerItemReviewConfig config = null;

		ActionItem action = null;

		// This mirrors closeTrackerItemReview, but it only offers the change as a confirmable
		// link, leaving the item untouched.
		if (result != null && !(config = result.getConfig()).isClosed()) {
			NamedDto status = result.isRejected() ? config.getRejected() : (result.isApproved() ? config.getApproved() : null);

			if (status != null && !IdentifiableDto.equals(status, item.getStatus())) {
				if (item.getTracker().isUsingWorkflow()) {
					for (WorkflowTransitionDto transition : trackerItemManager.getAvailableTransitions(request, reviewer, item)) {
						if (IdentifiableDto.equals(status, transition.getToStatus())) {
							String message = trackerItemManager.getText(request, "tracker.transition.confirm", "Do you want to {0} the item now ?", trackerItemManager.getName(request, transition));

							// The link opens the item's update page with the chosen transition
							// preselected. The context path is prepended so the URL resolves when
							// the application is not deployed at root.
							action = new ActionItem(message, request.getContextPath() + item.getUpdateUrlLink() + "?transition_id=" + transition.getId());
							action.setCssClass("transition");

							if (StringUtils.isNotBlank(transition.getDescription())) {
								// The tooltip uses only the first line of the transition
								// description, shortened to at most 128 characters and
								// XML-escaped, because it is placed into markup.
								action.setToolTip(StringEscapeUtils.escapeXml(StringUtils.abbreviate(StringUtils.substringBefore(transition.getDescription(), "\n"), 128)));
							}

							break;
						}
					}
				} else {
					String message = trackerItemManager.getText(request, "issue.status.update.confirm", "Do you want to update the item status to {0} now ?", trackerItemManager.getName(request, status));

					// %5B and %5D are the URL-encoded square brackets, so the query preselects the
					// new status in the status field's choice value.
					action = new ActionItem(message, request.getContextPath() + item.getUpdateUrlLink() + "?fieldValues%5B" + TrackerItemFieldHandler.STATUS_LABEL_ID + "%5D.choiceFieldValues=" + status.getId());
					action.setCssClass("status");
				}

				if (action != null) {
					// An empty default means the prefix is skipped when no tooltip text is
					// configured. A trailing period is dropped so that the label reads
					// "text:\nmessage".
					String label = trackerItemManager.getText(request, (result.isRejected() ? "issue.declined.tooltip" : "issue.approved.tooltip"), "");

					if (StringUtils.isNotEmpty(label)) {
						if (StringUtils.endsWith(label, ".")) {
							label = label.substring(0, label.length() - 1);
						}

						action.setLabel(label + ":\n" + action.getLabel());
					}
				}
			}
		}

		return action;
	}

	/**
	 * Transform a markup text to HTML
	 *
	 * @param request
	 * 		the HTTP request to resolve the actual page coming from the client side
	 * @param itemId
	 * 		ID of the item where {@link WikiMarkupProcessor} should resolve the actual context page
	 * @param markup
	 * 		a markup text
	 * @return the markup's HTML representation
	 */
	@RequestMapping(value = "/item/{itemId}/wiki2html", method = RequestMethod.POST, produces = "text/html; charset=UTF-8")
	@ResponseBody
	public String transformToHtml(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @RequestBody String markup) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerItemDto item = getTrackerItem(request, itemId);

		// The markup is rendered in the item's project and item context, for the current user and
		// the request locale.
		return wikiMarkupProcessor.transformToHtml(request, markup, "W", false, false, item.getProject(), item, user, request.getLocale());
	}

	/**
	 * Retrieves the complete available options for the specified choice field in the context of the specified item.
	 *
	 * @param request
	 * 		current {@link HttpServletRequest} (never null)
	 * @param itemId
	 * 		the item context to render the choice field values for (never null)
	 * @param fieldIdOrName
	 * 		name and/or ID of field to render the options of (never null)
	 * @param options
	 * 		option ID/name filter (may be null)
	 * @return all available options for the specified choice field in the context of the specified item
	 * @throws AccessRightsException
	 * 		if insufficient rights
	 */
	@RequestMapping(value = "/item/{itemId}/field/{fieldIdOrName}/options", method = RequestMethod.GET)
	@ResponseView
	public List<NamedDto> getTrackerItemFieldChoiceOptions(HttpServletRequest request, @PathVariable("itemId") Integer itemId, @PathVariable("fieldIdOrName") String fieldIdOrName, @RequestParam(value = "filter", required = false) String options) throws AccessRightsException {
		TrackerItemDto item = getTrackerItem(request, itemId);

		// The item's own tracker scopes the field lookup. The options filter may be null, which
		// returns all options.
		return getTrackerItemFieldChoiceOptions(request, item.getTracker(), item, null, fieldIdOrName, options);
	}
}
