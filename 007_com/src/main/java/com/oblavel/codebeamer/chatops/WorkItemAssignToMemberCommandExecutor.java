/*
 * Handles the assign chat command by reading a work item id and chat user mentions from the
 * command text, checking the item and the caller's edit right, and passing the assignment to
 * ChatOpsMessageSupport. executeCommand branches after parsing: when no target text was given at
 * all, the subclass's createWorkItemAssignToMessage builds the reply, even if the id is also
 * missing. Otherwise collectCommandData validates the input and assigns, and createResultMessage
 * renders its text. Every rejected case returns message text only.
 */
package com.oblavel.codebeamer.chatops;

import com.oblavel.codebeamer.chatops.slack.utils.ChatOpsIntegrationUtils;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.ResponseEntity;

/**
 * Executor for the assign slash command.
 * 
 */
public abstract class WorkItemAssignToMemberCommandExecutor
		implements
		ChatOpsCommandExecutor<SimpleTextAwareMessageData, WorkItemAssignToMemberCommandParams> {

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private ChatOpsMessageSupport chatOpsMessageSupport;

	@Override
	public Pattern getRegex() {
		return ChatOpsMessageCreatorRegularExpressions.workItemAssignToMemberCommandPattern;
	}

	@Override
	public ResponseEntity executeCommand(HttpServletRequest request, UserDto user, SlashCommandRequestData command) {
		WorkItemAssignToMemberCommandParams parsedParams = parseParameters(request, user, command);

		// A blank target text skips validation completely, so collectCommandData only ever sees
		// commands that contain some target text.
		if (StringUtils.isBlank(parsedParams.getRawTargetUsers())) {
			return createWorkItemAssignToMessage(request, parsedParams);
		}

		SimpleTextAwareMessageData messageData = collectCommandData(request, user, parsedParams);
		return createResultMessage(request, user, messageData);
	}

	@Override
	public WorkItemAssignToMemberCommandParams parseParameters(HttpServletRequest request,
			UserDto user, SlashCommandRequestData command) {
		WorkItemAssignToMemberCommandParams commandParams = new WorkItemAssignToMemberCommandParams();

		Matcher matcher = ChatOpsMessageCreatorRegularExpressions.workItemAssignToMemberCommandPattern
				.matcher(command.getText());
		// The group calls below need this find to have succeeded against the same pattern that
		// getRegex returns.
		matcher.find();

		String targetUsers = matcher.group("USERIDS");

		// Unlike the other executors, this one prefers the id taken from a link (URLID) over a
		// plain ID.
		String rawWorkItemId = matcher.group("URLID");
		if (StringUtils.isBlank(rawWorkItemId)) {
			rawWorkItemId = matcher.group("ID");
		}

		if (StringUtils.isNotBlank(rawWorkItemId)) {
			Integer workItemId = Integer.parseInt(rawWorkItemId);
			commandParams.setWorkItemId(workItemId);
		}
		// The raw text is kept even when blank, because executeCommand tests it and the
		// invalid-target message quotes it.
		commandParams.setRawTargetUsers(targetUsers);
		if (StringUtils.isNotBlank(targetUsers)) {
			// Each mention must look like "<@ID|name", with the ID in capital letters or digits:
			// "<@U123|alice> <@W9|bob>" gives [U123, W9], and a mention without the "|" part is
			// not picked up.
			Pattern userIdPattern = Pattern.compile("<@(?<USERID>[A-Z0-9]+)\\|");
			Matcher userIdMatcher = userIdPattern.matcher(targetUsers);
			List<String> targetUserIds = new ArrayList<>();
			while (userIdMatcher.find()) {
				targetUserIds.add(userIdMatcher.group("USERID"));
			}
			// The id list is set only for non-blank text and stays null otherwise, which
			// collectCommandData treats the same as an empty list.
			commandParams.setTargetChatOpsUserIds(targetUserIds);
		}
		return commandParams;
	}

	@Override
	public SimpleTextAwareMessageData collectCommandData(HttpServletRequest request,
			UserDto user, WorkItemAssignToMemberCommandParams commandParams) {
		SimpleTextAwareMessageData messageData = new SimpleTextAwareMessageData();

		//validate the command
		if (commandParams.getWorkItemId() == null) {
			if (commandParams.getTargetChatOpsUserIds() != null
					&& !commandParams.getTargetChatOpsUserIds().isEmpty()) {
				messageData.setText(messageSource.getMessage(
						"slack.commands.params.missing.workItemId", null, user.getLocale()));
			} else {
				// Reached from executeCommand when target text exists but holds no readable
				// mention, so both the id and the targets count as missing.
				messageData.setText(messageSource.getMessage(
						"slack.assignto.missing.workItemIdAndTarget", null, user.getLocale()));
			}
			return messageData;
		}

		//check if we have an existing work item with ID
		TrackerItemDto workItem = trackerItemDao.findById(user, commandParams.getWorkItemId());
		if (workItem == null) {
			messageData.setText(messageSource.getMessage("slack.commands.noWorkItemWithId",
					new Object[] { commandParams.getWorkItemId() }, user.getLocale()));
			return messageData;
		}

		// The summary is resolved before the permission check because the no-permission message
		// quotes it.
		String workItemName = ChatOpsIntegrationUtils.getSummaryPermissionsChecked(user, workItem,
				messageSource);

		//check permissions (if the editing of the assignee field is allowed)
		if (!ChatOpsIntegrationUtils.hasUserPermissionForTrackerItemField(user, workItem, 5, 2)) {
			messageData.setText(messageSource.getMessage("slack.assignto.nopermission",
					new Object[] { workItemName }, user.getLocale()));
			return messageData;
		}

		//check the target list
		if (commandParams.getTargetChatOpsUserIds() == null
				|| commandParams.getTargetChatOpsUserIds().isEmpty()) {
			messageData.setText(messageSource.getMessage("slack.assignto.invalidTargetList",
					new Object[] { commandParams.getRawTargetUsers() }, user.getLocale()));
			return messageData;
		}

		//assign the work item to the designated users
		String result = chatOpsMessageSupport.assignWorkItemToChatOpsUser(request,
				commandParams.getWorkItemId(), commandParams.getTargetChatOpsUserIds(), true);

		messageData.setText(result);
		return messageData;
	}

	/**
	 * Builds the reply when no target text was given; the parameters it receives may have no work
	 * item id.
	 */
	public abstract ResponseEntity createWorkItemAssignToMessage(HttpServletRequest request,
			WorkItemAssignToMemberCommandParams commandParams);
}
