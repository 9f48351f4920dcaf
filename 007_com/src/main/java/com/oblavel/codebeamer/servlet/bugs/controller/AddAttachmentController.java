/*
 * Handles the popup form that adds a comment to an issue, edits an existing comment or replies to
 * one, together with uploaded files. On the first request, onBindOnNewForm fills in the command's
 * description, format and visibility from the issue and comment named by task_id and artifact_id.
 * On submit, onBindAndValidate requires a description or uploads, checks upload sizes and rejects
 * an unset visibility unless "NULL" is allowed. onSubmit then passes the issue to
 * addCommentToItem, which picks the view that closes the popup, checks review permissions, builds
 * and stores the artifacts and always cleans up the temporary uploads. onCancel, and a missing or
 * forbidden issue, forward to the issue's URL or to "/user".
 */
package com.oblavel.codebeamer.servlet.bugs.controller;

import com.google.common.base.Function;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.AddAttachmentSupport;
import com.oblavel.codebeamer.controller.support.CommentSubscriptionSupport;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.CommentSubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.wiki.hook.DataUriConverter;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * Controller to add an attachment to the comments of an issue.
 * @see AddAttachmentSupport
 */
public class AddAttachmentController extends CancellableFormController {

	/**
	 * Logs failed review permission checks and issues that could not be loaded.
	 */
	private static final Logger log = Logger.getLogger(AddAttachmentController.class);

	/** Manager that handles issues (tracker items - tasks) and their attachments */
	@Autowired
	private TrackerItemManager trackerItemManager;

	/** Support for the attachment controller */
	@Autowired
	private AddAttachmentSupport support;

	/**
	 * Decides whether the user may set comment subscribers, and parses the subscriber string and
	 * email subject into a CommentSubscriptionDto.
	 */
	@Autowired
	private CommentSubscriptionSupport commentSubscriptionSupport;

	/**
	 * Identifies the review tracker; comments on items of that tracker need an extra permission
	 * check before saving.
	 */
	@Autowired
	private ReviewSupport reviewSupport;

	public AddAttachmentController() {
		super();
		setCommandClass(AddAttachmentCommand.class);
		// Binding on the new form lets the GET request parameters (task_id, artifact_id, reply)
		// reach the command before onBindOnNewForm reads them.
		setBindOnNewForm(true);
	}

	@Override
	protected void onBindOnNewForm(HttpServletRequest request, Object command)
			throws Exception {
		super.onBindOnNewForm(request, command);

		AddAttachmentCommand myCommand = (AddAttachmentCommand) command;

		// Without a task_id nothing is prefilled and the form opens empty.
		if(myCommand.getTask_id() != null) {
			// load the Visibility of an existing or new attachment (comment)
			// fetch the artifact associated with the issue
			UserDto user = ControllerUtils.getCurrentUser(request);
			EntityCache cache = EntityCache.getInstance(user);
			TrackerItemDto item = cache.getTrackerItem(myCommand.getTask_id());
			// An artifact_id means an existing comment is being edited or replied to; otherwise
			// the form is for a new comment.
			if(myCommand.getArtifact_id() != null) {
				// get the comment artifact
                ArtifactDto attachment = support.getAttachment(item, myCommand.getArtifact_id());
				if(attachment != null) {
					// A reply keeps an empty description because its text is new, but it still
					// takes over the parent comment's visibility below.
					if (!myCommand.isReply()) {
						// Get the existing content of the comment, to be changed
						myCommand.setDescription(attachment.getDescription());
						myCommand.setFormat(attachment.getDescriptionFormat());
					}
					// get the visibility
					myCommand.setVisibility(support.getVisibility(TrackerItemFieldHandler.getInstance(cache), item, attachment));

					// The tracker's default visibility is exposed separately as a request
					// attribute, because the command already holds the comment's own visibility.
					Set<String> visibility = support.getVisibility(TrackerItemFieldHandler.getInstance(cache), item, AddAttachmentSupport.DEFAULT_VISIBILITY);
					if (visibility != null && visibility.size() > 0) {
						request.setAttribute("defaultVisibility", StringUtils.join(visibility, ','));
					}
				}

			}
			else {
				// set the default visibility
				Set<String> visibility = support.getVisibility(TrackerItemFieldHandler.getInstance(cache), item, AddAttachmentSupport.DEFAULT_VISIBILITY);
				if(visibility != null && visibility.size() > 0) {
					// The visibility set is joined with commas, so {"A","B"} becomes "A,B", the
					// same format the command holds when submitted.
					myCommand.setVisibility(StringUtils.join(visibility, ','));
					request.setAttribute("defaultVisibility", myCommand.getVisibility());
				}
			}
		}
	}

	@Override
	protected Map<String, Object> referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
		// The form's reference data comes from the support class, built for the current user and
		// command.
		return support.getReferenceData(request, ControllerUtils.getCurrentUser(request), command);
	}

	/**
	 * @return the forward URL to a view which closes the popup on the client side (on the parent page).
	 * @param request
	 * @param item
	 */
	protected String getForwardURL(HttpServletRequest request, TrackerItemDto item) {
		// A null item falls through to the "/user" view in the overload below.
		return getForwardURL((item == null ? null : item.getUrlLink()));
	}

	/**
	 * @return the forward URL to a view which closes the popup on the client side (on the parent page).
	 * @param url
	 */
	protected String getForwardURL(String url) {
		// For example, the URL "/issue/5" gives "forward:/menu/closePopup.jsp?targetURL=/issue/5",
		// and null gives "/user".
		return url == null ? "/user" : "forward:/menu/closePopup.jsp?targetURL=" + url;
	}


	/* (non-Javadoc)
	 * @see org.springframework.web.servlet.mvc.AbstractFormController#onBindAndValidate(javax.servlet.http.HttpServletRequest, java.lang.Object,
	 *      org.springframework.validation.BindException)
	 */
	@Override
	protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors) throws Exception {
		super.onBindAndValidate(request, command, errors);

		// Flag sent by the client page; it is only used when an existing comment is edited.
		boolean isDescriptionEmpty = BooleanUtils.toBoolean(request.getParameter("isDescriptionEmpty"));

		AddAttachmentCommand myCommand = (AddAttachmentCommand) command;
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(user);
		TrackerItemDto item = handler.getEntityCache().getTrackerItem(myCommand.getTask_id());

		boolean descriptionError = StringUtils.isEmpty(myCommand.getDescription());
		// For a new comment, "uploads" means files were actually uploaded. When editing, the
		// client flag stands in for that, so a true flag lets an empty description pass.
		boolean uploads = myCommand.getArtifact_id() == null ? myCommand.hasUploads(user, request) : isDescriptionEmpty;

        // The description is required only when nothing else would make up the comment.
        if (descriptionError && !uploads) {
            errors.reject("comment.description.required");
        }
    
       // The Struts error collector only gathers upload size problems; any entry becomes one
       // global "upload.exceeds.limit" error.
       final ActionErrors errors2 = new ActionErrors();
       myCommand.dndCheckUploadSizes(errors2, request);
       
       if(!errors2.isEmpty()) {
           errors.reject("upload.exceeds.limit");
       }
		// if the visibility is empty, it must be validated
		String visibility = StringUtils.trimToNull(myCommand.getVisibility());
		// A blank visibility counts as unset. It passes when the allowed set is null or empty, or
		// when it contains "NULL".
		if (visibility == null) {
			Set<String> allowedVisibility = support.getAllowedVisibility(handler, item);

			// NULL type visibility selection is needed here. If it isn't allowed => error!
			if (CollectionUtils.isNotEmpty(allowedVisibility) && !allowedVisibility.contains("NULL")) {
				errors.reject("comment.visibility.save.unset.error");
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.springframework.web.servlet.mvc.AbstractFormController#onSubmit(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, org.springframework.validation.BindException)
	 */
	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The item is null when the user's cache cannot load it; addCommentToItem then cancels.
		TrackerItemDto item = EntityCache.getInstance(user).getTrackerItem(((AddAttachmentCommand) command).getTask_id());
		return addCommentToItem(request, response, user, item, command);
	}

	/**
	 * Add or update the comment of the item together with the uploaded files.
	 * @param request
	 * @param user
	 * @param item
	 * @param command
	 */
	protected ModelAndView addCommentToItem(HttpServletRequest request, HttpServletResponse response, UserDto user, TrackerItemDto item, Object command) {
		TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(user);

		AddAttachmentCommand myCommand = (AddAttachmentCommand) command;
		ModelAndView mv = null;
		// Only the presence of closeAfterSubmit matters; its values are never read.
		String[] redirectViewName = request.getParameterMap().get("closeAfterSubmit");

		String targetURL = request.getParameter("targetURL");
		Boolean documentView = Boolean.valueOf(request.getParameter("documentView"));

		// View choice order: documentView goes first, then closeAfterSubmit, then the default
		// close-popup URL. Overlay replaces all three, and a valid JS callback replaces the view
		// again after a successful save.
		if (item != null && Boolean.TRUE.equals(documentView)) {
			targetURL = "/tracker/" + item.getTracker().getId() + "?view_id=-11";
			mv = new ModelAndView("forward:/menu/closeInlinePopup.jsp?targetURL=" + targetURL + "&callback=refreshSelectedIssueProperties");
		} //
		else if (item != null && redirectViewName != null) {
			mv = new ModelAndView("forward:/menu/closePopup.jsp?reloadtask=" + item.getId() + (targetURL == null ? "": "&targetURL=" + targetURL));
		} //
		else {
			mv = new ModelAndView(getForwardURL(request, item));
		}
		if (myCommand.isOverlay()) {
			mv = new ModelAndView("forward:/menu/closeInlinePopup.jsp?targetURL=" + (targetURL == null ? "": targetURL));
		}

		// Review tracker items need a comment permission check. A failure is shown to the user and
		// handled as if the item were missing.
		if(item != null && reviewSupport.getReviewItemTracker() != null && reviewSupport.getReviewItemTracker().equals(item.getTracker())) {
			try {
				reviewSupport.checkPermissionOfComment(request, user, item, myCommand.getTask_id());
			} catch (Exception e) {
				log.warn(e.getMessage(), e);
				GlobalMessages.getInstance(request).error(e);
				item = null;
			}
		}

		if(item == null) {
			log.warn("Issue <" + myCommand.getTask_id() + "> couldn't be found by account: " + user);
			// Nothing is saved; onCancel loads the item again itself to build its forward URL.
			return onCancel(request, response, command);
		}

		// fetch the artifact associated with the issue, or prepare a new one
		ArtifactDto attachment = support.getAttachment(item, myCommand.getArtifact_id());

		ArtifactDto parent = null;
		// For a reply, the fetched comment becomes the parent and a new artifact is created under
		// it.
		if (myCommand.isReply()) {
			parent = attachment;
			attachment = null;
		}

		if (attachment != null) {
			// Edits are applied to a clone, not to the instance returned by support.getAttachment.
			attachment = attachment.clone();         // clone the existing attachment (comment)
		} else {
			attachment = new ArtifactDto();
			if (parent != null) {
				attachment.setParent(parent);
			}
		}

        // The description is trimmed to null when blank and then passed through
        // DataUriConverter.mutate with the request.
        final String description = DataUriConverter.mutate(request, StringUtils.trimToNull(myCommand.getDescription()));

		// check the subscription
		final String subscription = myCommand.getSubscription();
		// An empty subscription string removes existing subscribers. A non-empty one that parses
		// to null leaves them unchanged.
		final boolean emptySubscription = subscription == null || subscription.isEmpty();
		final boolean canSubscribeComment = commentSubscriptionSupport.userCanAddCommentSubscription(user);
		final CommentSubscriptionDto subscriptionDto = commentSubscriptionSupport.parseSubscribers(subscription, myCommand.getEmailSubject());

		String visibility = StringUtils.trimToNull(myCommand.getVisibility());
		// The access permissions for the stored artifacts are derived from the submitted
		// visibility.
		List<AccessPermissionDto> permissions = support.getPermissions(handler, item, visibility);

		// get uploaded files
		try {
			Map<String, File> files = myCommand.getUploadedFiles(user, request);
			// The inner finally removes the temporary upload folder whether storing succeeds or
			// fails.
			try {

				// prepare the group of attachments from the comment and the uploaded files
				List<ArtifactPlusContent> attachments = support.preapareIssueAttachmentGroup(item, attachment, files, new Function<ArtifactDto,Void>() {
					@Override
					public Void apply(ArtifactDto input) {
						input.setDescription(description);
						input.setDescriptionFormat("W");
						input.setAttribute(AddAttachmentCommand.COMMENT_TYPE, myCommand.getCommentType());
						if(canSubscribeComment) {
							if(emptySubscription) {
								// ensure that any existing subscription is removed
								commentSubscriptionSupport.setSubscribersForComment(input, null);
							} else if(subscriptionDto != null) {
								commentSubscriptionSupport.setSubscribersForComment(input, subscriptionDto);
							}
						}

						return null;
					}
				});

				// All prepared artifacts are stored together for the item, with the chosen
				// permissions.
				trackerItemManager.addAttachments(user, item.getId(), attachments, permissions, new ActionData<>(request));

				// Runs after storing, so the links in the description can be updated with the IDs
				// of the new attachments.
				trackerItemManager.updateNonImageLInksWithIDsInComment(item, request, user, description, attachments);

				// The callback name goes into a forward URL and script call, so it is used only
				// when isFunctionName accepts it.
				if (myCommand.getJsCallbackAfterSave() != null && isFunctionName(myCommand.getJsCallbackAfterSave())) {
					mv = new ModelAndView("forward:/menu/closeInlinePopup.jsp?noReload=true&executeJS=" + myCommand.getJsCallbackAfterSave() + "()");
				}
			} finally {
				// cleanup temporary upload folder
				myCommand.cleanupUploadedFiles(user);
			}
		} catch (Exception ex) {
			// Failures are reported through GlobalMessages, and the view chosen earlier is still
			// returned, so the popup closes as planned.
			GlobalMessages.getInstance(request).error(ex);
		}

		return mv;
	}

	/**
	 * @return true if the name is a (possibly dotted) javascript function name
	 * @param name
	 */
	private static boolean isFunctionName(String name) {
		// Examples: "a.b_c" and "$x" pass, while "1a", "a-b", "a..b" and "a." fail.
		if (name.isEmpty()) {
			return false;
		}
		// splitPreserveAllTokens keeps empty segments, so leading, trailing or doubled dots give
		// an empty part and are rejected.
		for (String part : StringUtils.splitPreserveAllTokens(name, '.')) {
			if (part.isEmpty() || Character.isDigit(part.charAt(0))) {
				return false;
			}
			for (int i = 0; i < part.length(); i++) {
				char c = part.charAt(i);
				if (!Character.isLetterOrDigit(c) && c != '_' && c != '$') {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	protected ModelAndView onCancel(HttpServletRequest request, HttpServletResponse response, Object command) {
		AddAttachmentCommand myCommand = (AddAttachmentCommand) command;
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto item = EntityCache.getInstance(user).getTrackerItem(myCommand.getTask_id());
		// Cancelling saves nothing and returns to the issue's close-popup URL, or to "/user" when
		// the issue cannot be loaded.
		return new ModelAndView(getForwardURL(request, item));
	}

}
