/*
 * Implements adding a comment from Slack in two steps. openAddCommentDialog opens a Slack dialog
 * whose callback id carries the work item id. When the user submits it, executeAction splits that
 * id back out, loads the item as the acting user and adds the comment through the inherited
 * addCommentToWorkItem. The outcome is posted to the user in the Slack channel through
 * SlackRestApi, not returned in the HTTP response.
 */
package com.oblavel.codebeamer.chatops.slack;

import com.oblavel.codebeamer.chatops.AddCommentCommandExecutor;
import com.oblavel.codebeamer.chatops.AddCommentMessageData;
import com.oblavel.codebeamer.chatops.ChatOpsInteractiveMessageActionExecutor;
import com.oblavel.codebeamer.chatops.ChatOpsMessageSupport;
import com.oblavel.codebeamer.chatops.ChatOpsPlatform;
import com.oblavel.codebeamer.chatops.slack.vo.SlackDialog;
import com.oblavel.codebeamer.chatops.slack.vo.SlackDialogElement;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPayload;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class SlackAddCommentCommandExecutor extends AddCommentCommandExecutor
		implements ChatOpsInteractiveMessageActionExecutor<InteractiveMessageRequestData> {

	/**
	 * Holds only the callback prefix; the ids actually sent carry ":<itemId>" after it, which
	 * executeAction strips before comparing.
	 */
	private static final List<String> callbackIds = Arrays.asList("add_comment_dialog");

	@Autowired
	private ChatOpsMessageSupport chatOpsMessageSupport;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private SlackRestApi slackRestApi;

	@Override
	public boolean isResponsibleForChatOpsPlatform(ChatOpsPlatform platform) {
		return ChatOpsPlatform.SLACK.equals(platform);
	}

	@Override
	public List<String> getCallBackIds() {
		return callbackIds;
	}

	@Override
	public void openAddCommentDialog(HttpServletRequest request, Integer workItemId, String triggerId) {
		// For item 42 this gives "add_comment_dialog:42", which executeAction later splits into
		// the prefix and 42.
		String callbackId = "add_comment_dialog:" + workItemId;
		UserDto user = ControllerUtils.getCurrentUser(request);
		SlackDialog dialog = new SlackDialog();
		dialog.setCallback_id(callbackId);
		dialog.setSubmit_label(messageSource.getMessage("comment.label", null, user.getLocale()));
		dialog.setTitle(messageSource.getMessage("comment.add.label", null, user.getLocale()));

		List<SlackDialogElement> elements = new ArrayList<SlackDialogElement>();

		// The element name "comment_message" must match the submission key read in executeAction,
		// or the comment text arrives as null.
		SlackDialogElement commentInput = new SlackDialogElement("textarea",
				messageSource.getMessage("slack.addcomment.dialog.input.commentMessage.label", null, user.getLocale()),
				"comment_message");
		elements.add(commentInput);

		dialog.setElements(elements);
		slackRestApi.openDialog(dialog, triggerId);
	}


	@Override
	public ResponseEntity executeAction(final HttpServletRequest request, UserDto user,
			InteractiveMessageRequestData data) {
		SlackPayload result = new SlackPayload();
		// "add_comment_dialog:42" splits into ["add_comment_dialog", "42"] and yields 42. Without
		// a second part, or with a non-numeric one such as "x", itemId stays null and no exception
		// escapes.
		String[] callbackParts = data.getCallbackId().split(":");
		String callbackItem = callbackParts[0];
		Integer itemId = null;
		try {
			itemId = callbackParts.length > 1 ? Integer.parseInt(callbackParts[1]) : null;
		} catch (NumberFormatException e) { // NOSONAR we ignore number parsing errors
		}
		Map<String, String> submission = data.getSubmission();
		String slackChannelId = data.getChannel().getId();
		String slackUserId = data.getUser().getId();
		if ("add_comment_dialog".equals(callbackItem)) {
			String commentMessage = submission.get("comment_message");
			TrackerItemDto workItem = trackerItemManager.findById(user, itemId);
			// When the item cannot be found for this user, a localized message containing the
			// requested id is sent to the Slack user instead.
			if (workItem == null) {
				result.setText(
						messageSource.getMessage("slack.commands.noWorkItemWithId", new Object[] { itemId }, user.getLocale()));
				slackRestApi.sendMessage(result, slackChannelId, slackUserId, null, null);
				// Every path returns null; replies travel only through slackRestApi.sendMessage.
				return null;
			}
			result.setText(super.addCommentToWorkItem(request, workItem, commentMessage));
			slackRestApi.sendMessage(result, slackChannelId, slackUserId, null, null);
			return null;
		}
		return null;
	}

	/**
	 * Wraps the text of the base class's result in a Slack payload with status 200.
	 */
	@Override
	public ResponseEntity createResultMessage(HttpServletRequest request, UserDto user,
			AddCommentMessageData messageData) {
		SlackPayload result = new SlackPayload();
		result.setText(messageData.getText());
		return new ResponseEntity(result, HttpStatus.OK);
	}


	/**
	 * The getter and setter let callers read or replace the injected message support.
	 */
	public ChatOpsMessageSupport getChatOpsMessageSupport() {
		return chatOpsMessageSupport;
	}

	public void setChatOpsMessageSupport(ChatOpsMessageSupport chatOpsMessageSupport) {
		this.chatOpsMessageSupport = chatOpsMessageSupport;
	}


}
