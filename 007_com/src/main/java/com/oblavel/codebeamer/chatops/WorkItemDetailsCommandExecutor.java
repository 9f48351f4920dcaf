/*
 * Builds the work item details card for a chat command. Parsing produces the id, a details-keyword
 * flag and the caller's locale. collectCommandData then fills a WorkItemDetailsMessageData with
 * the title link, status color, status, assignees, submitter and modifier data, action buttons and
 * linked channels. Each field group is shown only after a field permission check, unless the
 * parameters set ignorePermissions, in which case the item is also loaded without the user.
 * Locale, time zone and date format fall back to defaults when the user is null, so parameters
 * built outside parseParameters can be used as well.
 */
package com.oblavel.codebeamer.chatops;

import com.oblavel.codebeamer.chatops.slack.utils.ChatOpsIntegrationUtils;
import com.oblavel.codebeamer.controller.support.chat.ChatOpsSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ChatOpsChannelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.ResponseEntity;

/**
 * Handles the incoming slash command and creates the 'workitemdetails' response message.
 * 
 */
public abstract class WorkItemDetailsCommandExecutor
		implements
		ChatOpsCommandExecutor<WorkItemDetailsMessageData, WorkItemDetailsCommandParams> {

	private static final Logger logger = Logger.getLogger(WorkItemDetailsCommandExecutor.class);

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private ChatOpsMessageSupport chatOpsMessageSupport;

	@Autowired
	private ChatOpsSupport chatOpsSupport;

	@Autowired
	private IssueStatusStyles issueStatusStyles;

	@Override
	public Pattern getRegex() {
		return ChatOpsMessageCreatorRegularExpressions.workItemDetailsCommandPattern;
	}

	@Override
	public ResponseEntity executeCommand(HttpServletRequest request, UserDto user, SlashCommandRequestData command) {
		WorkItemDetailsCommandParams parsedParams = parseParameters(request, user, command);
		WorkItemDetailsMessageData collectedData = collectCommandData(request, user, parsedParams);

		return createResultMessage(request, user, collectedData);
	}

	@Override
	public WorkItemDetailsCommandParams parseParameters(HttpServletRequest request,
			UserDto user, SlashCommandRequestData command) {
		WorkItemDetailsCommandParams commandParams = new WorkItemDetailsCommandParams();

		Matcher matcher = ChatOpsMessageCreatorRegularExpressions.workItemDetailsCommandPattern
				.matcher(command.getText());
		// The group calls below need this find to have succeeded against the pattern that getRegex
		// returns.
		matcher.find();

		String detailsKeyword = matcher.group("KEY");

		// A plain ID is preferred, and the id taken from a link (URLID) is the fallback.
		String rawWorkItemId = matcher.group("ID");
		if (StringUtils.isBlank(rawWorkItemId)) {
			rawWorkItemId = matcher.group("URLID");
		}
		if (StringUtils.isNotBlank(rawWorkItemId)) {
			Integer workItemId = Integer.parseInt(rawWorkItemId);
			commandParams.setWorkItemId(workItemId);
		}

		//without the details keyword the actions are disabled and the message is marked visible
		commandParams.setActionsDisabled(StringUtils.isBlank(detailsKeyword));
		commandParams.setVisible(StringUtils.isBlank(detailsKeyword));

		// The locale is set here, so the fallback in collectCommandData only applies to parameters
		// built elsewhere.
		commandParams.setMessageLocale(user.getLocale());

		return commandParams;
	}

	@Override
	public WorkItemDetailsMessageData collectCommandData(HttpServletRequest request, UserDto user,
			WorkItemDetailsCommandParams commandParams) {
		WorkItemDetailsMessageData messageData = new WorkItemDetailsMessageData();
		Integer workItemId = commandParams.getWorkItemId();

		// Visibility and id are copied before validation so that error replies carry them too.
		messageData.setVisible(commandParams.isVisible());
		messageData.setWorkItemId(workItemId);

		if (commandParams.getMessageLocale() == null) {
			commandParams.setMessageLocale(user == null ? Locale.getDefault() : user.getLocale());
		}
		messageData.setMessageLocale(commandParams.getMessageLocale());

		if (workItemId == null) {
			//validate the command
			messageData.setText(messageSource.getMessage("slack.commands.params.missing.workItemId",
					null, commandParams.getMessageLocale()));
			return messageData;
		}

		// With ignorePermissions the item is loaded without the user, so items the user could not
		// see are still found.
		TrackerItemDto workItem = commandParams.isIgnorePermissions() ? trackerItemDao.findById(workItemId)
				: trackerItemDao.findById(user, workItemId);
		if (workItem == null) {
			String message = messageSource.getMessage("slack.commands.noWorkItemWithId",
					new Object[] { workItemId }, commandParams.getMessageLocale());
			messageData.setText(message);
			return messageData;
		}

		//get highlighting color...
		String color = issueStatusStyles.getStyle(workItem, true).backgroundColor;
		messageData.setColor(color);

		TrackerDto workItemsTracker = workItem.getTracker();

		// The raw name is used only when permissions are ignored; otherwise the summary goes
		// through the permission-checked lookup.
		String itemName = workItem.getName();
		if (!commandParams.isIgnorePermissions()) {
			itemName = ChatOpsIntegrationUtils.getSummaryPermissionsChecked(user, workItem, messageSource);
		}

		// A tracker without a key name is shown with "#", for example "#-42 Name".
		String trackerKey = StringUtils.isBlank(workItemsTracker.getKeyName()) ? "#" : workItemsTracker.getKeyName();

		String urlSegment = commandParams.getWorkItemUrlSegment();
		// A missing or blank segment falls back to "issue", the same segment the show-comments
		// title uses.
		if (StringUtils.isBlank(urlSegment)) {
			urlSegment = "issue";
		}

		messageData.setTitle(ChatOpsIntegrationUtils.createCodeBeamerLink(urlSegment, workItemId,
				trackerKey + "-" + workItem.getId() + " " + itemName));

		// "-" remains when the user may see the status but the item has none; a user who may not
		// see it gets the no-permission text instead.
		String workItemStatus = "-";
		if (commandParams.isIgnorePermissions()
				|| ChatOpsIntegrationUtils.hasUserPermissionForTrackerItemField(user, workItem, 7, 1)) {
			if (workItem.getStatus() != null) {
				workItemStatus = workItem.getStatus().getName();
			}
		} else {
			//no permissions to view status..
			workItemStatus = messageSource.getMessage("slack.workitemdetails.status.nopermission",
					null, commandParams.getMessageLocale());
		}
		messageData.setStatus(workItemStatus);

		if (commandParams.isIgnorePermissions() || ChatOpsIntegrationUtils
				.hasUserPermissionForTrackerItemField(user, workItem, 5, 1)) {
			// An item with no assignees gets an empty list, while a user without the right leaves
			// assignedTo unset, so the two cases stay distinct.
			List<NamedDto> assignedTo = new ArrayList<>();
			if (workItem.getAssignedTo() != null) {
				assignedTo.addAll(workItem.getAssignedTo());
			}
			messageData.setAssignedTo(assignedTo);
		}

		// Without a user, the JVM default time zone and a null format pattern are passed on.
		TimeZone timeZone = TimeZone.getDefault();
		String dateTimeFormatPattern = null;

		if (user != null) {
			timeZone = user.getTimeZone();
			dateTimeFormatPattern = user.getDateTimeFormatPattern();
		}

		messageData.setTimeZone(timeZone);
		messageData.setDateTimeFormatPattern(dateTimeFormatPattern);

		//submitter, submitter company and submission timestamp
		if (commandParams.isIgnorePermissions() || ChatOpsIntegrationUtils
				.hasUserPermissionForTrackerItemField(user, workItem, 6, 1)) {
			// The submitter is dereferenced without a check, so this block relies on every item
			// having a submitter.
			messageData.setSubmitterCompany(workItem.getSubmitter().getCompany());
			messageData.setSubmitter(workItem.getSubmitter());
			messageData.setSubmittedAt(workItem.getSubmittedAt());
		}

		//last modification author and timestamp
		if (commandParams.isIgnorePermissions() || ChatOpsIntegrationUtils
				.hasUserPermissionForTrackerItemField(user, workItem, 74, 1)) {
			messageData.setModifier(workItem.getModifier());
			messageData.setModifiedAt(workItem.getModifiedAt());
		}

		// Each key is the message bundle key of a button label, and each value is what comes back
		// when the button is clicked; the map is set even when it stays empty.
		Map<String, String> actions = new HashMap<>();

		//show/hide actions - if we have none, then do not show any action buttons...
		if (!commandParams.isActionsDisabled()) {

			//assign to (anyone) - key is the resource bundle key, the value is the corresponding value returned when a user clicks it...
			if (commandParams.isIgnorePermissions() || ChatOpsIntegrationUtils
					.hasUserPermissionForTrackerItemField(user, workItem, 5, 2)) {
				actions.put("slack.workitemdetails.actions.assignto", "assign");
			}

			//transitions from the current status - key is the resource bundle key, the value is the corresponding value returned when a user clicks it...
			Integer workItemStatusId = null;
			if (workItem.getStatus() != null) {
				workItemStatusId = workItem.getStatus().getId();
			}
			// Transitions are looked up even when the item has no status, in which case a null
			// status id is passed.
			List<WorkflowTransitionDto> availableTransitions = chatOpsMessageSupport
					.getWorkflowTransitions(request, workItemsTracker.getId(), workItemStatusId);

			// The transitions action is added only when transitions exist and the status may be
			// edited.
			if ((commandParams.isIgnorePermissions()
					|| ChatOpsIntegrationUtils.hasUserPermissionForTrackerItemField(user,
							workItem, 7, 2))
					&& !availableTransitions.isEmpty()) {
				actions.put("slack.workitemdetails.actions.transitions", "transition");
			}

			//comments (add)
			if (chatOpsMessageSupport.hasTrackerLevelPermission(user, workItem,
					TrackerPermission.issue_comment_add)) {
				actions.put("slack.workitemdetails.actions.addComment", "comment");
			}
		}

		ReferenceDto workItemReference = new ReferenceDto<>(workItem);
		// If reading the channels fails with AccessRightsException, the channels are left unset
		// and the rest of the card is still returned.
		try {
			List<ChatOpsChannelDto> channels = chatOpsSupport.findChannelsByAssociatedObject(request, user,
					workItemReference);
			messageData.setChannels(channels);
		} catch (AccessRightsException exception) {
			//the channel info is left out
			logger.warn(exception.getMessage(), exception);
		}

		messageData.setActions(actions);

		//should replace the original message or insert a new one?
		messageData.setReplace(false);

		return messageData;
	}

	public MessageSource getMessageSource() {
		return messageSource;
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
}
