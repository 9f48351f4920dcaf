/*
 * Builds Slack message payloads for work-item events (update, new comment, creation, pull request
 * creation, escalation and a new association) and posts them to a Slack channel. Each create
 * method reads a ChatOpsNotificationContext and returns null when no channel ID is set. Otherwise
 * it returns a ChatOpsNotification carrying the channel, the work item, usually the acting user,
 * and a SlackPayload: a localized title plus one attachment holding Field rows. The comment and
 * escalation notifications start from the message built by the work-item-details command executor
 * and then replace or extend its fields. postNotification sends a payload and links every later
 * message for the same work item into one Slack thread, by storing the timestamp of the first
 * posted message as the item's thread ID.
 */
package com.oblavel.codebeamer.chatops.notifications.slack;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.chatops.ChatOpsPlatform;
import com.oblavel.codebeamer.chatops.ChatOpsTrackerItemDecorator;
import com.oblavel.codebeamer.chatops.WorkItemDetailsCommandParams;
import com.oblavel.codebeamer.chatops.WorkItemDetailsMessageData;
import com.oblavel.codebeamer.chatops.notifications.ChatOpsNotification;
import com.oblavel.codebeamer.chatops.notifications.ChatOpsNotificationContext;
import com.oblavel.codebeamer.chatops.notifications.ChatOpsNotificationCreator;
import com.oblavel.codebeamer.chatops.slack.SlackRestApi;
import com.oblavel.codebeamer.chatops.slack.SlackTrackerItemDecorator;
import com.oblavel.codebeamer.chatops.slack.SlackWorkItemDetailsCommandExecutor;
import com.oblavel.codebeamer.chatops.slack.config.SlackWorkspaceConfig;
import com.oblavel.codebeamer.chatops.slack.utils.ChatOpsIntegrationUtils;
import com.oblavel.codebeamer.chatops.slack.vo.Field;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAttachment;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPayload;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPostMessageResponse;
import com.oblavel.codebeamer.controller.support.chat.ChatOpsSupport;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ChatOpsThreadDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import com.oblavel.codebeamer.ui.view.table.TrackerItemEscalationDecorator;
import com.oblavel.codebeamer.utils.FancyDateFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.ResponseEntity;

public class SlackNotificationCreator implements ChatOpsNotificationCreator<SlackPayload> {
	
	private static final Logger logger = Logger.getLogger(SlackNotificationCreator.class);
	
	/**
	 * Field IDs in this list get no new/old value pair in the work-item-updated message. The check
	 * uses List.contains, so it compares the boxed Integer field ID by equals.
	 */
	private static final List<Integer> ITEM_UPDATED_EXCLUDED_FIELDS = Arrays.asList(88, 18, 85);
	
	@Autowired
	private MessageSource messageSource;
	
	@Autowired
	private SlackRestApi slackRestApi;
	
	@Autowired
	private ChatOpsSupport chatOpsSupport;
	
	@Autowired
	private UserSettingSupport userSettingSupport;
	
	@Autowired
	private UserManager userManager;
	
	@Autowired
	private IssueStatusStyles issueStatusStyles;
	
	@Autowired
	private SlackWorkItemDetailsCommandExecutor slackWorkItemDetailsCommandExecutor;

	/**
	 * Calling equals on the constant makes a null platform give false instead of throwing.
	 */
	@Override
	public boolean isResponsibleForChatOpsPlatform(ChatOpsPlatform platform) {
		return ChatOpsPlatform.SLACK.equals(platform);
	}

	@Override
	public boolean isNotificationsEnabled() {
		// All three conditions must hold: Slack is enabled globally, a workspace config exists,
		// and that workspace has notifications switched on; failing any one gives false.
		if (!Config.getSlackConfig().isEnabled()) {
			return false;
		}
		
		SlackWorkspaceConfig workspaceConfig = Config.getSlackConfig().getWorkspaceConfig();
		if (workspaceConfig == null) {
			return false;
		}
		
		return workspaceConfig.isNotificationsEnabled();
	}

	/**
	 * Sends the notification's payload to its channel. If the work item already has a stored
	 * thread, the message goes into that thread. Otherwise the timestamp returned by Slack is
	 * saved as the item's thread, so that later notifications for the same item are grouped under
	 * this first message.
	 */
	@Override
	public void postNotification(ChatOpsNotification<SlackPayload> notification) {
		if (logger.isDebugEnabled()) {
			logger.debug("Posting slack notification");
		}
		
		if (notification == null) {
			logger.warn("There is no notification to post!");
			return;
		}
		
		TrackerItemDto workItem = notification.getWorkItem();
		String messageId = null;
		
		if (workItem != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("The notification to be posted is related to work item: " + workItem);
			}
			
			//check if the work item already has a thread
			ChatOpsThreadDto createdNotificationThread = chatOpsSupport.findThreadByItem(workItem.getId());
			
			if (logger.isDebugEnabled()) {
				logger.debug("Found the following existing slack message thread information for " + workItem + " : " + 
						createdNotificationThread);
			}
			
			// A found thread record supplies the thread ID that is passed to sendMessage as its
			// last argument; without a record, messageId stays null.
			if (createdNotificationThread != null) {
				messageId = createdNotificationThread.getThreadId();
				
				if (logger.isDebugEnabled()) {
					logger.debug("The work item: " + workItem + " already has a slack message thread ID: " + messageId);
				}
			}
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Posting notification to slack with message ID: " + messageId);
		}
		
		// The payload and channel come from the notification; the two middle arguments are always
		// null here.
		ResponseEntity<SlackPostMessageResponse> sendMessageResponse = slackRestApi.sendMessage(notification.getNotification(), 
				notification.getSendToChannel(), null, null, messageId);
		
		// With no response there is no timestamp to store, so an item without a thread still has
		// none afterwards, and its next notification is again posted outside any thread.
		if (sendMessageResponse == null) {
			logger.warn("Slack post notification response is null! Won't be able to set the message thread ID to work item: " + workItem);
			return;
		}
		
		// A thread ID is saved only for the first message of an item, which needs a blank
		// messageId and a work item. A user is also required because the save call takes it.
		// Notifications built without a user, such as the escalation one, therefore never start a
		// thread.
		if (StringUtils.isBlank(messageId) && workItem != null && notification.getUser() != null && sendMessageResponse != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("There is no message thread ID for work item: " + workItem);
			}
			SlackPostMessageResponse result = sendMessageResponse.getBody();
			if (result == null) {
				logger.warn("Slack post notification response body is null! Won't be able to set the message thread ID to work item: " + workItem);
				return;
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("Saving the following message thread ID for work item: " + workItem + " thread ID=" + result.getTs());
			}
			
			// The ts of the newly posted message becomes the thread ID that later calls find
			// through findThreadByItem.
			chatOpsSupport.saveThreadIdToTrackerItem(notification.getUser(), workItem.getId(), result.getTs());
		}
	}

	@Override
	public ChatOpsNotification<SlackPayload> createWorkItemUpdatedNotification(ChatOpsNotificationContext notificationContext) {
		HttpServletRequest request = notificationContext.getRequest();
		UserDto user = notificationContext.getUser();
		TrackerItemDto workItem = notificationContext.getWorkItem();
		List<TrackerItemHistoryEntryDto> modifications = notificationContext.getModifications();
		String comment = notificationContext.getComment();
		String notificationChannelId = notificationContext.getChatOpsChannelToSend();
		TrackerDto tracker = workItem.getTracker();
		
		boolean isPullRequest = tracker.isPullRequest();
		
		ChatOpsNotification<SlackPayload> result  = new ChatOpsNotification<SlackPayload>();
		
		if (StringUtils.isBlank(notificationChannelId)) {
			logger.warn("No notification channel is set for tracker: "+ tracker + " work item updated notification will not be created!");
			return null;
		}
		
		result.setSendToChannel(notificationChannelId);
		result.setWorkItem(workItem);
		result.setUser(user);
		
		SlackPayload payload = new SlackPayload();
		
		String userName = formatUserName(user);
		
		// The title key depends on whether the tracker is a pull request tracker; in both cases
		// the formatted user name fills placeholder {0}.
		String messageSourceCode = "slack.notifications.workitemupdated.title"; 
		
		if (isPullRequest) {
			messageSourceCode = "slack.notifications.workitemupdated.pullrequest.title"; 
		}
		
		payload.setText(messageSource.getMessage(messageSourceCode, new Object [] {userName}, Locale.getDefault()));
		
		SlackAttachment attachment = new SlackAttachment();
		
		// The link segment is "pullrequest" or "issue", which sets the target URL of the title
		// link.
		attachment.setTitle(formatWorkItemTitleLink(workItem, isPullRequest ? "pullrequest" : "issue"));
		// Gives callback IDs such as "statusChangedNotification:1234" for item 1234, carrying the
		// item ID in the attachment.
		attachment.setCallback_id("statusChangedNotification:" + workItem.getId());
		
		List<Field> fields = new ArrayList<>();
		
		// The list is attached before it is filled; the attachment holds the same list, so the
		// fields added below appear in the message.
		attachment.setFields(fields);
		
		// The attachment's side color matches the background color of the item's status style.
		String color = issueStatusStyles.getStyle(workItem, true).backgroundColor;
		
		attachment.setColor(color);
		
		if (modifications != null && !modifications.isEmpty()) {
			
			// Each change adds two short fields, new value first and then old value. For example,
			// three changes with one excluded field give four fields, plus an optional comment
			// field.
			for (TrackerItemHistoryEntryDto change: modifications) {
				
				TrackerLayoutLabelDto field = change.getField();
				// Every history entry must have a field, because its ID is read without a null
				// check.
				if (ITEM_UPDATED_EXCLUDED_FIELDS.contains(field.getId())) {
					continue;
				}
				
				//New field
				ChatOpsTrackerItemDecorator decorator = new SlackTrackerItemDecorator(request, user, Locale.getDefault(), messageSource);
				// The decorator gives the display name of the changed field and renders each raw
				// value; both localized labels are built from that name.
				String fieldName = decorator.getFieldName(change);

				String fieldNameNew = messageSource.getMessage("slack.notifications.workitemupdated.field.new", new Object[] { fieldName }, Locale.getDefault());
				String newValue = decorator.getValue(change, change.getNewValue());
				Field slackNewField = new Field(fieldNameNew, newValue);
				slackNewField.set_short(Boolean.TRUE);
				fields.add(slackNewField);
				
				//Old field
				String fieldNameOld = messageSource.getMessage("slack.notifications.workitemupdated.field.old", new Object[] { fieldName },	Locale.getDefault());
				String oldValue = decorator.getValue(change, change.getOldValue());
				Field slackOldField = new Field(fieldNameOld, oldValue);
				slackOldField.set_short(Boolean.TRUE);
				fields.add(slackOldField);
			}
		}
		
		// A non-blank comment becomes a full-width field after all change pairs.
		if (StringUtils.isNotBlank(comment)) {
			String commentLabel = messageSource.getMessage("comment.label", null, Locale.getDefault());
			Field commentField = new Field(commentLabel, comment);
			commentField.set_short(Boolean.FALSE);
			fields.add(commentField);
		}
		
		payload.setAttachments(Collections.singletonList(attachment));
		
		result.setNotification(payload);
		
		return result;
	}

	@Override
	public ChatOpsNotification<SlackPayload> createCommentAddedNotification(ChatOpsNotificationContext notificationContext) {
		HttpServletRequest request = notificationContext.getRequest();
		UserDto user = notificationContext.getUser();
		TrackerItemDto workItem = notificationContext.getWorkItem();
		String comment = notificationContext.getComment();
		String notificationChannelId = notificationContext.getChatOpsChannelToSend();
		TrackerDto tracker = workItem.getTracker();
		ChatOpsNotification<SlackPayload> result = new ChatOpsNotification<SlackPayload>();
		
		boolean isPullRequest = tracker.isPullRequest();
		
		if (StringUtils.isBlank(notificationChannelId)) {
			logger.warn("No notification channel is set for tracker: "+ tracker + " comment added notification will not be created!");
			return null;
		}
		
		result.setSendToChannel(notificationChannelId);
		result.setWorkItem(workItem);
		result.setUser(user);
		
		WorkItemDetailsCommandParams commandParams = new WorkItemDetailsCommandParams();
		commandParams.setWorkItemId(workItem.getId());
		commandParams.setActionsDisabled(true);
		commandParams.setVisible(true);
		commandParams.setIgnorePermissions(true);
		commandParams.setMessageLocale(Locale.getDefault());
		
		if (isPullRequest) {
			commandParams.setWorkItemUrlSegment("pullrequest");
		}
		
		// Data collection must run before createResultMessage, which turns the collected data into
		// the payload. The returned body must have at least one attachment, because get(0) is used
		// below.
		WorkItemDetailsMessageData messageData = slackWorkItemDetailsCommandExecutor.collectCommandData(request, user, commandParams);
		
		ResponseEntity<SlackPayload> workItemDetailsResult = slackWorkItemDetailsCommandExecutor.createResultMessage(request, user, messageData);
		SlackPayload workItemDetailsMessage = workItemDetailsResult.getBody();
		
		String userName = formatUserName(user);
		
		String messageSourceCode = "slack.notifications.addcomment.title"; 
		
		if (isPullRequest) {
			messageSourceCode = "slack.notifications.addcomment.pullrequest.title"; 
		}
		
		// Only the text of the details message is replaced; its attachment keeps the title and
		// color set by the executor.
		workItemDetailsMessage.setText(messageSource.getMessage(messageSourceCode, new Object[] { userName }, Locale.getDefault()));
		
		SlackAttachment attachment = workItemDetailsMessage.getAttachments().get(0);
		
		String commentLabel = messageSource.getMessage("comment.label", null, Locale.getDefault());
		Field commentField = new Field(commentLabel, comment);
		commentField.set_short(Boolean.FALSE);
		
		// All detail fields are dropped in favor of the single comment field. The list is a
		// singletonList and cannot be changed, so code that later adds to these fields would throw
		// UnsupportedOperationException.
		attachment.setFields(Collections.singletonList(commentField));

		result.setNotification(workItemDetailsMessage);
		
		return result;
	}
	
	/**
	 * Builds the message for a new pull request. createWorkItemCreatedNotification calls it for
	 * pull request trackers. The context's work item is cast to ScmPullRequestDto, so any other
	 * item type throws ClassCastException.
	 */
	public ChatOpsNotification<SlackPayload> createPullRequestCreatedNotification(ChatOpsNotificationContext notificationContext) {
        UserDto user = notificationContext.getUser();
		ScmPullRequestDto pullRequest = (ScmPullRequestDto) notificationContext.getWorkItem();
		String comment = notificationContext.getComment();
		String notificationChannelId = notificationContext.getChatOpsChannelToSend();
		ChatOpsNotification<SlackPayload> result = new ChatOpsNotification<>();
		
		// The target repository is read before the channel check because the warning names it. It
		// must be non-null, since its ID and name are used for the link below.
		ScmRepositoryDto targetRepository = pullRequest.getTargetRepository();
        
       
		if (StringUtils.isBlank(notificationChannelId)) {
			logger.warn("No notification channel is set for repository: "+ targetRepository + " pull request created notification will not be created!");
			return null;
		}
		
		result.setSendToChannel(notificationChannelId);
		result.setWorkItem(pullRequest);
		result.setUser(user);
		
		SlackPayload payload = new SlackPayload();
		
		String userName = formatUserName(user);
		payload.setText(messageSource.getMessage("slack.notifications.createworkitem.pullrequest.title", new Object [] {userName}, Locale.getDefault()));
		
		SlackAttachment attachment = new SlackAttachment();
		
		String color = issueStatusStyles.getStyle(pullRequest, true).backgroundColor;
		
		attachment.setColor(color);
		attachment.setMrkdwn_in(Arrays.asList("text"));
		attachment.setTitle(formatWorkItemTitleLink(pullRequest, "pullrequest"));
		
		List<Field> fields = new ArrayList<>();
		
		attachment.setFields(fields);
		
		//PR status
		String statusLabel = messageSource.getMessage("issue.status.label", null, Locale.getDefault());
		// Status shows "--" until a status exists. Then it shows the localized label under the key
		// "tracker.choice.<status name>.label", for example "tracker.choice.Open.label".
		Field status = new Field(statusLabel, "--");
		status.set_short(Boolean.FALSE);
		
		if (pullRequest.getStatus() != null) {
			status.setValue(messageSource.getMessage("tracker.choice." + pullRequest.getStatus().getName()  + ".label", null, Locale.getDefault()));
			
		}
		fields.add(status);	
		
		// Repositories appear as codeBeamer links under the "repository" segment, built from the
		// repository ID and name.
		String targetRepoUrl =  ChatOpsIntegrationUtils.createCodeBeamerLink("repository", targetRepository.getId(), targetRepository.getName());
		
		//Target repository
		Field toRepositoryField = new Field(messageSource.getMessage("tracker.field.Target Repository.label", null, Locale.getDefault()), targetRepoUrl);
		toRepositoryField.set_short(Boolean.TRUE);
		fields.add(toRepositoryField);
		
		String sourceRepoUrl =  ChatOpsIntegrationUtils.createCodeBeamerLink("repository", pullRequest.getSourceRepository().getId(), pullRequest.getSourceRepository().getName());
		
		//Source repository
		Field fromRepositoryField = new Field(messageSource.getMessage("tracker.field.Source Repository.label", null, Locale.getDefault()), sourceRepoUrl);
		fromRepositoryField.set_short(Boolean.TRUE);
		fields.add(fromRepositoryField);
		
		// Branch names are shown as plain text, with no link.
		Field toBranchField = new Field(messageSource.getMessage("tracker.field.Target Branch.label", null, Locale.getDefault()), pullRequest.getTargetBranch());
		toBranchField.set_short(Boolean.TRUE);
		fields.add(toBranchField);
		
		Field fromBranchField = new Field(messageSource.getMessage("tracker.field.Source Branch.label", null, Locale.getDefault()), pullRequest.getSourceBranch());
		fromBranchField.set_short(Boolean.TRUE);
		fields.add(fromBranchField);
		
		// Here the description comes before the comment; the work-item-created message puts them
		// the other way round.
		if (StringUtils.isNotBlank(pullRequest.getDescription())) {
			String descriptionLabel = messageSource.getMessage("issue.description.label", null, Locale.getDefault());
			Field descriptionField = new Field(descriptionLabel, pullRequest.getDescription());
			descriptionField.set_short(Boolean.FALSE);
			fields.add(descriptionField);
		}
		
		if (StringUtils.isNotBlank(comment)) {
			String commentLabel = messageSource.getMessage("comment.label", null, Locale.getDefault());
			Field commentField = new Field(commentLabel, comment);
			commentField.set_short(Boolean.FALSE);
			fields.add(commentField);
		}

		payload.setAttachments(Collections.singletonList(attachment));
		result.setNotification(payload);
		
		return result;
	}

	
	@Override
	public ChatOpsNotification<SlackPayload> createWorkItemCreatedNotification(ChatOpsNotificationContext notificationContext) {
		UserDto user = notificationContext.getUser();
		TrackerItemDto workItem = notificationContext.getWorkItem();
		String comment = notificationContext.getComment();
		String notificationChannelId = notificationContext.getChatOpsChannelToSend();
		TrackerDto tracker = workItem.getTracker();
		
		if (tracker.isPullRequest()) {
			return createPullRequestCreatedNotification(notificationContext);
		}
		
		ChatOpsNotification<SlackPayload> result = new ChatOpsNotification<>();
		
		if (StringUtils.isBlank(notificationChannelId)) {
			logger.warn("No notification channel is set for tracker: "+ tracker + " notification will not be created!");
			return null;
		}
		
		result.setSendToChannel(notificationChannelId);
		result.setWorkItem(workItem);
		result.setUser(user);
		
		SlackPayload payload = new SlackPayload();
		
		String userName = formatUserName(user);
		payload.setText(messageSource.getMessage("slack.notifications.createworkitem.title", new Object [] {userName}, Locale.getDefault()));
		
		SlackAttachment attachment = new SlackAttachment();
		
		String color = issueStatusStyles.getStyle(workItem, true).backgroundColor;
		
		attachment.setColor(color);
		// Gives callback IDs such as "workItemCreatedNotification:1234", matching the pattern used
		// by the updated notification.
		attachment.setCallback_id("workItemCreatedNotification:" + workItem.getId());
		
		attachment.setMrkdwn_in(Arrays.asList("text"));
		attachment.setTitle(formatWorkItemTitleLink(workItem, "issue"));
		
		List<Field> fields = new ArrayList<>();
		
		attachment.setFields(fields);
		
		//Status
		String statusLabel = messageSource.getMessage("issue.status.label", null, Locale.getDefault());
		// Status shows "--" when the item has no status; otherwise it shows the localized choice
		// label.
		Field status = new Field(statusLabel, "--");
		if (workItem.getStatus() != null) {
			status.setValue(messageSource.getMessage("tracker.choice." + workItem.getStatus().getName()  + ".label", null, Locale.getDefault()));
		}
		fields.add(status);	
		
		//Assigned to
		if (workItem.getAssignedTo() != null && !workItem.getAssignedTo().isEmpty()) {
			String assignedToLabel = messageSource.getMessage("issue.assignedTo.label", null, Locale.getDefault());
			String assignedToName = "";
			
			for (NamedDto assignNames : workItem.getAssignedTo()) {
				UserDto assignUser = userManager.findById(user, assignNames.getId());
				
				String assignedTo = formatUserName(assignUser);
				assignedToName += assignedTo + " ";
			}
			
			Field assignedTo = new Field(assignedToLabel, assignedToName);
			assignedTo.set_short(Boolean.TRUE);
			fields.add(assignedTo);
		}
		
		//Submitted By
		String submittedByLabel = messageSource.getMessage("issue.submitter.label", null, Locale.getDefault());
		// The submitter field shows the user name, a space, and then the submit time.
		String submittedByName = formatUserName(workItem.getSubmitter());	
		
		// The fallback text uses the acting user's date-time pattern and time zone, not the
		// submitter's. The conversion utility gets both the date and this fallback text.
		String submittedAtFallback = FancyDateFormat.getInstance(user.getDateTimeFormatPattern(), user.getTimeZone(), 
				Locale.getDefault(), messageSource).format(workItem.getSubmittedAt());		
		String submittedAt = ChatOpsIntegrationUtils.convertDateToSlackConsumableUnixEpochTime(workItem.getSubmittedAt(), submittedAtFallback);
		
		submittedByName = submittedByName + " " + submittedAt;
		
		Field submittedBy = new Field(submittedByLabel, submittedByName);
		submittedBy.set_short(Boolean.TRUE);
		fields.add(submittedBy);
		
		//Modified By
		String modifiedByLabel = messageSource.getMessage("issue.modifiedBy.label", null, Locale.getDefault());
		// The modifier field is built the same way as the submitter field, using the modification
		// time.
		String modifiedByName = formatUserName(workItem.getModifier());
		
		String modifiedAtFallback = FancyDateFormat.getInstance(user.getDateTimeFormatPattern(), user.getTimeZone(), Locale.getDefault(), messageSource).format(workItem.getModifiedAt()); 
		String modifiedAt = ChatOpsIntegrationUtils.convertDateToSlackConsumableUnixEpochTime(workItem.getModifiedAt(), modifiedAtFallback);
		 
		modifiedByName = modifiedByName + " " + modifiedAt;
		
		Field modifiedBy = new Field(modifiedByLabel, modifiedByName);
		modifiedBy.set_short(Boolean.TRUE);
		fields.add(modifiedBy);
		
		if (StringUtils.isNotBlank(comment)) {
			String commentLabel = messageSource.getMessage("comment.label", null, Locale.getDefault());
			Field commentField = new Field(commentLabel, comment);
			commentField.set_short(Boolean.FALSE);
			fields.add(commentField);
		}
		
		if (StringUtils.isNotBlank(workItem.getDescription())) {
			String descriptionLabel = messageSource.getMessage("issue.description.label", null, Locale.getDefault());
			Field descriptionField = new Field(descriptionLabel, workItem.getDescription());
			descriptionField.set_short(Boolean.FALSE);
			fields.add(descriptionField);
		}
		
		payload.setAttachments(Collections.singletonList(attachment));
		
		result.setNotification(payload);
		
		return result;
	}

	@Override
	public ChatOpsNotification<SlackPayload> createWorkItemEscalatedNotification(ChatOpsNotificationContext notificationContext) {
		HttpServletRequest request = notificationContext.getRequest();
		TrackerItemDto workItem = notificationContext.getWorkItem();
		String notificationChannelId = notificationContext.getChatOpsChannelToSend();
		TrackerItemEscalationScheduleDto escalation = notificationContext.getEscalation();
		TrackerDto tracker = workItem.getTracker();
		ChatOpsNotification<SlackPayload> result = new ChatOpsNotification<SlackPayload>();
		
		if (StringUtils.isBlank(notificationChannelId)) {
			logger.warn("No notification channel is set for tracker: "+ tracker + " comment added notification will not be created!");
			return null;
		}
		
		result.setSendToChannel(notificationChannelId);
		result.setWorkItem(workItem);
		
		WorkItemDetailsCommandParams commandParams = new WorkItemDetailsCommandParams();
		commandParams.setWorkItemId(workItem.getId());
		commandParams.setActionsDisabled(true);
		commandParams.setVisible(true);
		commandParams.setIgnorePermissions(true);
		commandParams.setMessageLocale(Locale.getDefault());
		
		// Same parameters as the comment notification, minus the pull request URL segment.
		WorkItemDetailsMessageData messageData = slackWorkItemDetailsCommandExecutor.collectCommandData(request, null, commandParams);
		
		ResponseEntity<SlackPayload> workItemDetailsResult = slackWorkItemDetailsCommandExecutor.createResultMessage(request, null, messageData);
		SlackPayload workItemDetailsMessage = workItemDetailsResult.getBody();
		
		// The escalation title takes no arguments, because there is no acting user to name.
		workItemDetailsMessage.setText(messageSource.getMessage("slack.notifications.workitemescalated.title", null, Locale.getDefault()));
		
		SlackAttachment attachment = workItemDetailsMessage.getAttachments().get(0);
		
		// Escalation fields are gathered first and the existing detail fields are appended after
		// them, so the escalation data shows at the top of the attachment.
		List<Field> additionalFields = new ArrayList<>();
		
		if (escalation != null) {
			//Escalation level
			String escalationLevelLabel = messageSource.getMessage("tracker.escalation.level.label", null, Locale.getDefault());
			// The level is shown as a plain decimal string, for example "2".
			Field escalationLevelField = new Field(escalationLevelLabel, Integer.toString(escalation.getLevel()));
			escalationLevelField.set_short(Boolean.TRUE);
			additionalFields.add(escalationLevelField);
			
			TrackerItemEscalationRuleDto rule = escalation.getRule();
			
			if (rule != null) {
				//Escalation rule
				String escalationGroupLabel = messageSource.getMessage("tracker.escalation.predicate.label", null, Locale.getDefault());
				Field escalationGroupField = new Field(escalationGroupLabel, rule.getName());
				escalationGroupField.set_short(Boolean.TRUE);
				additionalFields.add(escalationGroupField);
				
				// Missing rule parts fall back to defaults: the unit to HOURS, the anchor to
				// AFTER, and the offset to 0. An offset of 3 in hours after the anchor reads as "3
				// ", then the localized unit, then the localized anchor text.
				String unitName = TrackerItemEscalationDecorator.getUnit(rule.getUnit() != null ? rule.getUnit() : TrackerItemEscalationRuleDto.HOURS).getName();
				TrackerItemEscalationRuleDto.Anchor anchor = rule.getAnchor() != null ? rule.getAnchor() : TrackerItemEscalationRuleDto.Anchor.AFTER;
				
				//Escalation anchor
				StringBuilder anchorBuilder = new StringBuilder();			
				anchorBuilder.append((rule.getOffset() != null ? rule.getOffset() : 0) + " ");
				anchorBuilder.append(messageSource.getMessage("timeunit." + unitName, null, Locale.getDefault()) + " ");
				anchorBuilder.append(messageSource.getMessage("tracker.escalation.anchor." + anchor.toString(), null, Locale.getDefault()));
				
				// When the rule is tied to a field, the field's label is added. The work item's
				// tracker layout is tried first. If it is null and the rule's parent is a tracker,
				// that tracker's layout is used.
				if (rule.getFieldId() != null) {
					TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance();
					BasicLayoutDto trackerLayout = resolver.getBasicLayout(workItem.getTracker().getId());
					
					if (trackerLayout == null && rule.getParent() instanceof TrackerDto) {
						trackerLayout = TrackerItemFieldHandler.getInstance().getBasicLayout(rule.getParent().getId());
					}
					
					final TrackerLayoutLabelDto field = trackerLayout != null ? trackerLayout.getField(rule.getFieldId()) : null;

					if (field != null) {
						anchorBuilder.append(" "+ messageSource.getMessage("tracker.field." + field.getLabel() + ".label", null, Locale.getDefault()));
					} else {
						// An unknown field falls back to the generic field label followed by " #"
						// and the field ID.
						anchorBuilder.append(" " + messageSource.getMessage("tracker.field.label", null, Locale.getDefault()) + " #" + rule.getFieldId());
					}
				}
				
				String escalationAnchorLabel = messageSource.getMessage("tracker.escalation.anchor.label", null, Locale.getDefault());
				Field escalationAnchorField = new Field(escalationAnchorLabel, anchorBuilder.toString());
				escalationAnchorField.set_short(Boolean.TRUE);
				additionalFields.add(escalationAnchorField);
			}
		}
		
		// The existing detail fields are kept after the escalation fields; a null list adds
		// nothing.
		if (attachment.getFields() != null) {
			additionalFields.addAll(attachment.getFields());
		}
		
		attachment.setFields(additionalFields);
		result.setNotification(workItemDetailsMessage);
		
		return result;
	}

	@Override
	public ChatOpsNotification<SlackPayload> createAssociationAddedToWorkItemNotification(ChatOpsNotificationContext notificationContext) {
		AssociationDto association = notificationContext.getAssociation();
		TrackerItemDto fromWorkItem = notificationContext.getWorkItem();
		UserDto user = notificationContext.getUser();
		String notificationChannelId = notificationContext.getChatOpsChannelToSend();
		
		if (StringUtils.isBlank(notificationChannelId)) {
			logger.warn("No notification channel is set for tracker: "+ fromWorkItem.getTracker() + " notification will not be created!");
			return null;
		}
		
		// Only a non-URL reference whose DTO is not loaded yet is resolved through the entity
		// cache, so that its name and link are available below.
		if (!association.isUrlReference() && association.getTo() != null && association.getTo().getDto() == null) {
			EntityCache.getInstance(null).resolve(association.getTo());
		}
		
		ChatOpsNotification<SlackPayload> result = new ChatOpsNotification<>();
		
		result.setSendToChannel(notificationChannelId);
		result.setWorkItem(fromWorkItem);
		result.setUser(user);
		
		SlackPayload payload = new SlackPayload();
		
		String userName = formatUserName(user);
		
		payload.setText(messageSource.getMessage("slack.notifications.associationadded.title", new Object [] {userName}, Locale.getDefault()));
		
		SlackAttachment attachment = new SlackAttachment();
		
		String color = issueStatusStyles.getStyle(fromWorkItem, true).backgroundColor;
		
		attachment.setColor(color);
		
		attachment.setMrkdwn_in(Arrays.asList("text"));
		attachment.setTitle(formatWorkItemTitleLink(fromWorkItem, "issue"));
		
		List<Field> fields = new ArrayList<>();
		
		attachment.setFields(fields);
		
		//Target
		VersionReferenceDto toReference = association.getTo();
		if (toReference != null) {
			String targetFieldLabel = messageSource.getMessage("association.target.label", null, Locale.getDefault());
			
			StringBuilder associationTargetNameBuilder = new StringBuilder();
			// Produces Slack link syntax "<base url + link|name>". For example, a link "/issue/5"
			// named "Bug" gives "<base/issue/5|Bug>", with the name escaped for Slack.
			associationTargetNameBuilder.append("<").append(Config.getCodeBeamerBaseUrl(true));
			associationTargetNameBuilder.append(toReference.getUrlLink()).append("|").append(ChatOpsIntegrationUtils.escapeStringForSlack(toReference.getName())).append(">");
			
			Field targetField = new Field(targetFieldLabel, associationTargetNameBuilder.toString());
			targetField.set_short(Boolean.TRUE);
			fields.add(targetField);
		}
		
		//Association type
		if (association.getType() != null) {
			String typeFieldLabel = messageSource.getMessage("association.typeId.label", null, Locale.getDefault());
			// The type label comes from the key "association.typeId.<type name>".
			String typeName = messageSource.getMessage("association.typeId." + association.getType().getName(), null, Locale.getDefault());
			Field typeField = new Field(typeFieldLabel, typeName);
			typeField.set_short(Boolean.TRUE);
			fields.add(typeField);
		}
		
		//comment
		if (StringUtils.isNotBlank(association.getDescription())) {
			String commentLabel = messageSource.getMessage("comment.label", null, Locale.getDefault());
			Field commentField = new Field(commentLabel, association.getDescription());
			commentField.set_short(Boolean.FALSE);
			fields.add(commentField);
		}
		
		payload.setAttachments(Collections.singletonList(attachment));
		
		result.setNotification(payload);
		
		return result;
	}
	
	private String formatUserName(UserDto user) {
		String slackUserId = userSettingSupport.getUserSetting(user, UserSetting.SLACK_USER_ID);
		
		String userName = user.getName();
		
		if (StringUtils.isNotBlank(slackUserId)) {
			userName = "<@" + slackUserId + ">";
		} else {
			userName = ChatOpsIntegrationUtils.createCodeBeamerLink("userdata", user.getId(), user.getName());

			if (StringUtils.isNotBlank(user.getCompany())) {
				userName += " " + messageSource.getMessage("user.company.label", null, Locale.getDefault()) + ": " + user.getCompany();
			}
		}
		
		return userName;
	}
	
	/**
	 * Builds the title "KEY-id name" and links it under the given URL segment. For example, key
	 * "BUG", ID 42 and name "Crash" give "BUG-42 Crash"; a blank tracker key gives "#-42 Crash".
	 */
	private String formatWorkItemTitleLink(TrackerItemDto workItem, String type) {
		String trackerKey = StringUtils.isBlank(workItem.getTracker().getKeyName()) ? "#" : workItem.getTracker().getKeyName();
		StringBuilder sb = new StringBuilder();
		sb.append(trackerKey).append("-").append(workItem.getId()).append(" ").append(workItem.getName());
		
		return ChatOpsIntegrationUtils.createCodeBeamerLink(type, workItem.getId(), sb.toString());
	}

	public SlackRestApi getSlackRestApi() {
		return slackRestApi;
	}

	/**
	 * Lets the Slack REST client used by postNotification be replaced after injection.
	 */
	public void setSlackRestApi(SlackRestApi slackRestApi) {
		this.slackRestApi = slackRestApi;
	}

}
