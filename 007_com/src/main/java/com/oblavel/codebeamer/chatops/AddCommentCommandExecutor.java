/*
 * Handles the add-comment chat command. executeCommand runs parseParameters, then
 * collectCommandData, then either returns null when a dialog was opened or passes the result to
 * the platform-specific createResultMessage. Parsing reads a work item id and the comment text
 * from named regex groups. Collection checks the id, the item's existence and the comment-add
 * permission in that order, and stops at the first failure with a localized message. A blank
 * comment opens a dialog that subclasses supply; otherwise addCommentToWorkItem stores the comment
 * as a single attachment artifact that carries only a description.
 */
package com.oblavel.codebeamer.chatops;

import com.oblavel.codebeamer.chatops.slack.utils.ChatOpsIntegrationUtils;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.ResponseEntity;

public abstract class AddCommentCommandExecutor implements ChatOpsCommandExecutor<AddCommentMessageData, AddCommentCommandParams> {

	private static final Logger logger = Logger.getLogger(AddCommentCommandExecutor.class);

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private ChatOpsMessageSupport chatOpsMessageSupport;

	@Override
	public Pattern getRegex() {
		return ChatOpsMessageCreatorRegularExpressions.addCommentCommandPattern;
	}

	@Override
	public ResponseEntity executeCommand(HttpServletRequest request, UserDto user, SlashCommandRequestData command) {
		AddCommentCommandParams parsedParams = parseParameters(request, user, command);
		AddCommentMessageData messageData = collectCommandData(request, user, parsedParams);
		// When collectCommandData opened a dialog it set no reply text, so no reply body is built
		// and createResultMessage is skipped.
		if (messageData.isOpenDialog()) {
			return null;
		} else {
			return createResultMessage(request, user, messageData);
		}
	}

	@Override
	public AddCommentCommandParams parseParameters(HttpServletRequest request, UserDto user, SlashCommandRequestData command) {
		AddCommentCommandParams commandParams = new AddCommentCommandParams(command);

		Matcher matcher = ChatOpsMessageCreatorRegularExpressions.addCommentCommandPattern.matcher(command.getText());
		// find() must run before the named groups can be read. The processor chose this executor
		// only after this same pattern found a match in this same text.
		matcher.find();

		// An id taken from the URL form wins; the plain ID group is read only when URLID is blank
		// or absent.
		String rawWorkItemId = matcher.group("URLID");

		if (StringUtils.isBlank(rawWorkItemId)) {
			rawWorkItemId = matcher.group("ID");
		}

		if (StringUtils.isNotBlank(rawWorkItemId)) {
			// A group value outside the int range, such as 3000000000, makes parseInt throw
			// NumberFormatException, which propagates out of executeCommand.
			Integer workItemId = Integer.parseInt(rawWorkItemId);
			commandParams.setWorkItemId(workItemId);
		}

		String comment = matcher.group("COMMENT");
		commandParams.setComment(comment);

		return commandParams;
	}

	@Override
	public AddCommentMessageData collectCommandData(HttpServletRequest request, UserDto user, AddCommentCommandParams commandParams) {
		AddCommentMessageData messageData = new AddCommentMessageData();

		// A missing id ends processing here with a prompt, before any lookup is made.
		if (commandParams.getWorkItemId() == null) {
			messageData.setText(messageSource.getMessage("slack.commands.params.missing.workItemId", null, user.getLocale()));
			return messageData;
		}

		// The lookup runs as the requesting user, and a null result is reported as no work item
		// with that id.
		TrackerItemDto workItem = trackerItemDao.findById(user, commandParams.getWorkItemId());
		if (workItem == null) {
			messageData.setText(messageSource.getMessage("slack.commands.noWorkItemWithId", new Object[] { commandParams.getWorkItemId() }, user.getLocale()));
			return messageData;
		}

		// The summary is fetched before the permission check because the no-permission message
		// embeds it.
		String workItemName = ChatOpsIntegrationUtils.getSummaryPermissionsChecked(user, workItem, messageSource);
		if (!chatOpsMessageSupport.hasTrackerLevelPermission(user, workItem, TrackerPermission.issue_comment_add)) {
			messageData.setText(messageSource.getMessage("slack.addcomment.nopermission", new Object[] { workItemName }, user.getLocale()));
			return messageData;
		}

		// Only after the id, existence and permission checks pass does a blank comment open the
		// dialog instead of posting, using the trigger id from the command params.
		if (StringUtils.isBlank(commandParams.getComment())) {
			openAddCommentDialog(request, commandParams.getWorkItemId(), commandParams.getTrigger_id());
			messageData.setOpenDialog(true);
			return messageData;
		}

		String resultMessage = addCommentToWorkItem(request, workItem, commandParams.getComment());
		messageData.setText(resultMessage);

		return messageData;
	}

	/**
	 * Public entry point that posts a comment on an already loaded work item and returns the
	 * localized text to show. It takes the user from the request rather than from a parameter. It
	 * returns the generic error text when the item is null or the comment is blank.
	 */
	public String addCommentToWorkItem(HttpServletRequest request, TrackerItemDto workItem, String comment) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		String errorMessage = messageSource.getMessage("slack.errorOccurred", null, user.getLocale());

		if (workItem == null) {
			logger.warn("Work Item should not be null!");
			return errorMessage;
		}
		if (StringUtils.isBlank(comment)) {
			logger.warn("Comment should not be null!");
			return errorMessage;
		}

		Integer workItemId = workItem.getId();
		String workItemName = ChatOpsIntegrationUtils.getSummaryPermissionsChecked(user, workItem, messageSource);

		// The comment is modelled as an artifact whose description holds the text. It is wrapped
		// with null content and passed as a one-element attachment list.
		ArtifactDto commentDto = new ArtifactDto();
		commentDto.setDescription(comment);

		try {
			List<ArtifactPlusContent> attachments = Collections.singletonList(new ArtifactPlusContent(commentDto, null));
			trackerItemManager.addAttachments(user, workItemId, attachments, null, new ActionData<>(request));
		} catch (ChangeVetoedException cve) {
			return messageSource.getMessage("slack.addcomment.nopermission", new Object[] { workItemName }, user.getLocale());
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			return errorMessage;
		}

		return messageSource.getMessage("slack.addcommment.success", null, user.getLocale());
	}

	/**
	 * Platform hook that shows a comment input dialog; triggerId is taken from the original
	 * command.
	 */
	public abstract void openAddCommentDialog(HttpServletRequest request, Integer workItemId, String triggerId);

	/**
	 * Builds the platform reply from messageData. executeCommand calls it only when no dialog was
	 * opened.
	 */
	@Override
	public abstract ResponseEntity createResultMessage(HttpServletRequest request, UserDto user, AddCommentMessageData messageData);

}
