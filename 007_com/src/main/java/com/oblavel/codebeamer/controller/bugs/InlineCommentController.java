/*
 * Serves the AJAX endpoints for comments on tracker items: rendering one or all comment groups of
 * an item, showing the inline editor, saving a new, edited or reply comment, and rendering the
 * subscription picker. The render methods load the item for the current user and wrap it in a
 * revision built with null extra arguments. They fetch its attachment groups and put those, with
 * their subscribers and a link target, into request attributes, then render a JSP to a string.
 * saveComment prepares the artifact, enforces a visibility choice, and passes the uploads plus a
 * callback that fills in the description and subscribers to AddAttachmentSupport. It then stores
 * the result through TrackerItemManager and answers with the new comment id or a JSON failure.
 */
package com.oblavel.codebeamer.controller.bugs;

import com.google.common.base.Function;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.AddAttachmentSupport;
import com.oblavel.codebeamer.controller.support.CommentSubscriptionSupport;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.CommentSubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.controller.AddAttachmentCommand;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.wiki.hook.DataUriConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class InlineCommentController {
	private static final String INLINE_COMMENT_JSP = "/bugs/inlineComment.jsp";
	private static final String RENDER_COMMENT_JSP = "/bugs/renderComments.jsp";
	private static final String COMMENT_SUBSCRIPTION_JSP = "/bugs/commentSubscription.jsp";
    private static Logger logger = Logger.getLogger(InlineCommentController.class);

	@Autowired
    private AddAttachmentSupport support;

    @Autowired
    private TrackerItemManager trackerItemManager;

	@Autowired
	private CommentSubscriptionSupport commentSubscriptionSupport;

	/**
	 * Renders one comment group, picked by commentId, using the same JSP as renderAllComments;
	 * subscribers are fetched for that single comment only.
	 */
	@RequestMapping(value = "/ajax/tracker/renderComment.spr", method = RequestMethod.GET, produces = "text/plain;charset=UTF-8")
    @ResponseBody
    public String renderComment(HttpServletRequest request,
            @RequestParam Integer itemId,
            @RequestParam Integer commentId,
            final Model model) {

        final Locale locale = request.getLocale();
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerItemDto item = trackerItemManager.findById(user, itemId);
        final TrackerItemRevisionDto revision = new TrackerItemRevisionDto(item, null, null);
        // The comment id is passed to the attachment lookup so that the result is scoped to that
        // comment rather than to every group of the item.
        final List<TrackerItemAttachmentGroup> itemAttachments = TrackerItemManager.getAttachments(commentId, revision, locale,false);

		request.setAttribute("decorated", new TrackerSimpleLayoutDecorator(request));
		request.setAttribute("itemAttachments", itemAttachments);
		request.setAttribute("subscriptions", commentSubscriptionSupport.getSubscribersFromComments(Collections.singletonList(commentId), user));
		// Release items link to their details page URL and other items to their plain URL; the JSP
		// reads this as requestURI.
		if (item.isA(TrackerTypeDto.RELEASE)) {
			request.setAttribute("requestURI", item.getDetailsUrlLink());
		} else {
			request.setAttribute("requestURI", item.getUrlLink());
		}

        return ControllerUtils.renderJSP(request, RENDER_COMMENT_JSP);
    }

	@RequestMapping(value = "/ajax/tracker/renderAllComments.spr", method = RequestMethod.GET, produces = "text/plain;charset=UTF-8")
    @ResponseBody
	public String renderAllComments(HttpServletRequest request,
			@RequestParam Integer itemId,
			final Model model) throws AccessRightsException {

		Locale locale = request.getLocale();
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto item = trackerItemManager.findById(user, itemId);
		// A null lookup result is turned into AccessRightsException instead of rendering an empty
		// comment list.
		if (null == item) {
			throw new AccessRightsException();
		}

		TrackerItemRevisionDto revision = new TrackerItemRevisionDto(item, null, null);
		List<TrackerItemAttachmentGroup> itemAttachments = TrackerItemManager.getAttachments(revision, locale, false);

		request.setAttribute("decorated", new TrackerSimpleLayoutDecorator(request));
		request.setAttribute("itemAttachments", itemAttachments);

		// Group ids serve as comment ids, so the subscribers of every rendered comment are fetched
		// in one call; an item with no groups passes an empty list.
		List<Integer> commentIds = new ArrayList<>(itemAttachments.size());
		for (TrackerItemAttachmentGroup attachmentGroup : itemAttachments) {
			commentIds.add(attachmentGroup.getId());
		}
		request.setAttribute("subscriptions", commentSubscriptionSupport.getSubscribersFromComments(commentIds, user));
		if (item.isA(TrackerTypeDto.RELEASE)) {
			request.setAttribute("requestURI", item.getDetailsUrlLink());
		} else {
			request.setAttribute("requestURI", item.getUrlLink());
		}

		return ControllerUtils.renderJSP(request, RENDER_COMMENT_JSP);
	}

	@RequestMapping(value = "/ajax/tracker/inlineComment.spr", method = RequestMethod.GET)
    @ResponseBody
    public String showEditor(HttpServletRequest request,
                                @RequestParam(required = false) Integer commentId,
                                final Model model) {
        // commentId and model are not read; the editor JSP is rendered with the request as it came
        // in.
        return ControllerUtils.renderJSP(request, INLINE_COMMENT_JSP);
    }

	@RequestMapping(value = "/ajax/tracker/inlineComment.spr", method = RequestMethod.POST)
    @ResponseBody
    public String saveComment(HttpServletRequest request,
                              final AddAttachmentCommand command,
                              final Model model) {

        final UserDto user = ControllerUtils.getCurrentUser(request);
        final TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(user);
        // The item is read through the user's entity cache; if it is null, the method answers a
        // plain failure before any upload is read or any artifact is touched.
        final TrackerItemDto item = handler.getEntityCache().getTrackerItem(command.getTask_id());
        if (item == null) {
            return "{\"success\":false}";
        }

        ArtifactDto attachment = support.getAttachment(item, command.getArtifact_id());

        ArtifactDto parent = null;
        // For a reply, the artifact named by artifact_id becomes the parent and a fresh
        // ArtifactDto is created under it. Otherwise an existing artifact is cloned so that the
        // edit works on a copy, and a missing one yields a new top-level artifact.
        if (command.isReply()) {
            parent = attachment;
            attachment = null;
        }
        if (attachment != null) {
            attachment = attachment.clone();
        } else {
            attachment = new ArtifactDto();
            if (parent != null) {
                attachment.setParent(parent);
            }
        }

		// The description is trimmed to null when blank before DataUriConverter.mutate processes
		// it; the result is captured for the callback below.
		final String description = DataUriConverter.mutate(request, StringUtils.trimToNull(command.getDescription()));

		String subscription = command.getSubscription();
		final CommentSubscriptionDto subscriptionDto = commentSubscriptionSupport.parseSubscribers(subscription, command.getEmailSubject());

        String visibility = StringUtils.trimToNull(command.getVisibility());
        // With no visibility sent, the save is refused when the allowed set is non-empty and lacks
        // the "NULL" entry. For example, {"ROLE_A"} is refused, while an empty set or {"NULL",
        // "ROLE_A"} continues with a null visibility.
        if (visibility == null) {
            Set<String> allowedVisibility = support.getAllowedVisibility(handler, item);
            if (CollectionUtils.isNotEmpty(allowedVisibility) && !allowedVisibility.contains("NULL")) {
                SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
                Map<String, Object> result = new HashMap<>();
                result.put("success", Boolean.FALSE);
                result.put("error", resolver.getMessage("comment.visibility.save.unset.error"));

                try {
                    // Returns a JSON object with success false and a localized error; if
                    // serialization throws, the bare failure string is sent instead.
                    return JsonView.toJSON(result, false);
                } catch (Exception ex) {
                    return "{\"success\":false}";
                }
            }
        }
        final List<AccessPermissionDto> permissions = support.getPermissions(handler, item, visibility);

        Integer commentId = null;
        try {
            // The inner finally releases uploaded files whether storing succeeds or throws; the
            // outer catch logs any exception, including one from reading the uploads, and answers
            // a plain failure.
            Map<String, File> files = command.getUploadedFiles(user, request);
            try {
                List<ArtifactPlusContent> attachments = support.preapareIssueAttachmentGroup(item, attachment, files,
                        new Function<ArtifactDto, Void>() {
                            @Override
                            public Void apply(ArtifactDto input) {
                                input.setDescription(description);
                                input.setDescriptionFormat("W");
                                input.setAttribute("commentType", command.getCommentType());
                                input.setAttribute("commentedVersion", item.getVersion());
								if (subscriptionDto != null) {
									commentSubscriptionSupport.setSubscribersForComment(input, subscriptionDto);
								}
                                return null;
                            }
                        }
                );

                TrackerItemAttachmentGroup attachmentGroup = trackerItemManager.addAttachments(user, item.getId(), attachments, permissions,
                        new ActionData<>(request));

                commentId = attachmentGroup.getId();
            } finally {
                command.cleanupUploadedFiles(user);
            }
        } catch (Exception ex) {
            logger.warn("Exception when adding comment to item with id [" + command.getTask_id() + "]", ex);
            return "{\"success\":false}";
        }
        // On success the response is the bare comment id as text, not JSON, so callers tell
        // success from failure by the body's shape.
        return commentId.toString();
    }

	@RequestMapping(value = "/ajax/tracker/getRelatedUsers.spr", method = RequestMethod.GET)
	@ResponseBody
	public String getRelatedUsers(HttpServletRequest request,
								  @RequestParam Integer itemId,
								  @RequestParam(required = false) Boolean show) {

		UserDto user = ControllerUtils.getCurrentUser(request);
		// A missing show flag counts as true. When show is false, no lookup happens and the JSON
		// attribute stays null; a lookup exception is only logged, and the JSP still renders with
		// null.
		if (show == null) {
			show = Boolean.TRUE;
		}
		String predefinedUsers = null;
		if (Boolean.TRUE.equals(show)) {
			try {
				TrackerItemDto trackerItem = trackerItemManager.findById(user, itemId);
				if (trackerItem != null) {
					predefinedUsers = commentSubscriptionSupport.getPredefinedSubscribersJSON(trackerItem, user);
				}
			} catch (Exception e) {
				logger.warn("Exception during getting predefined comment subscription users: ", e);
			}
		}
		request.setAttribute("itemId", itemId);
		request.setAttribute("commentSubscriptionJSON", predefinedUsers);
		request.setAttribute("isShow", show);
		return ControllerUtils.renderJSP(request, COMMENT_SUBSCRIPTION_JSP);
	}
}
