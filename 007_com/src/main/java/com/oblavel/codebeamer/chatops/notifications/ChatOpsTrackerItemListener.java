/*
 * Turns tracker item post-events (item created, item updated, item escalated, attachment or
 * comment added) into chat notifications. Every implemented handler follows the same order. It
 * ignores pre-events and fetches the notification creator from the platform helper, stopping if
 * there is none or it is disabled. It then resolves the item's notification channel through the
 * message support, stopping if that is blank. Finally it fills a ChatOpsNotificationContext
 * flagged for background sending and passes it, with a ChatOpsNotificationType, to the
 * notification sender. The handlers for removal, deletion, attachment update and attachment
 * removal do nothing, and no per-event state is kept between calls.
 */
package com.oblavel.codebeamer.chatops.notifications;

import com.oblavel.codebeamer.chatops.ChatOpsMessageSupport;
import com.oblavel.codebeamer.chatops.ChatOpsPlatformImplHelper;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.TrackerItemListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemUpdateDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A listener for Tracker Item events. 
 *
 */
public class ChatOpsTrackerItemListener implements TrackerItemListener {

	/**
	 * Supplies the notification creator for the active chat platform; a null result or a disabled
	 * creator stops every handler before any lookup.
	 */
	@Autowired
	private ChatOpsPlatformImplHelper chatOpsPlatformImplHelper;

	/**
	 * Receives the finished context and notification type and does the actual sending.
	 */
	@Autowired
	private ChatOpsNotificationSender chatOpsNotificationSender;

	/**
	 * Resolves which chat channel belongs to the tracker or repository of a work item.
	 */
	@Autowired
	private ChatOpsMessageSupport chatOpsMessageSupport;

	private static final Logger logger = Logger.getLogger(ChatOpsTrackerItemListener.class);

	/**
	 * Executes notification sending action if an issue was created.
	 */
	@Override
	public void trackerItemCreated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException { // NOSONAR

		// Only post-events go on, so the notification follows the completed creation rather than
		// being sent twice.
		if(event.isPreEvent()) {
			return;
		}

		ChatOpsNotificationCreator notificationCreator = chatOpsPlatformImplHelper.getNotificationCreator();
		if (notificationCreator == null || !notificationCreator.isNotificationsEnabled()) {
			return;
		}

		TrackerItemDto createdItem = event.getSource();
		UserDto user = event.getUser();
		ActionData actionData = event.getData();
		// A missing, empty or whitespace-only comment leaves this null, so the context never
		// carries a blank comment for a creation.
		String comment = null;
		if (actionData != null) {
			if (StringUtils.isNotBlank(actionData.getComment())) {
				comment = actionData.getComment();
			}
		}
		String notificationChannelId = chatOpsMessageSupport.findNotificationChannelIdForWorkItem(user, event.getRequest(), createdItem);
		if(StringUtils.isBlank(notificationChannelId)) {
			// Unlike the other handlers, a missing channel here is logged only at debug level.
			if (logger.isDebugEnabled()) {
				logger.debug("There is no notification channel set for the tracker/repository of work item: [" + createdItem
						+ "] No notification will be sent!");
			}
			return;
		}
		ChatOpsNotificationContext context = new ChatOpsNotificationContext();
		context.setChatOpsChannelToSend(notificationChannelId);
		context.setRequest(event.getRequest());
		context.setUser(user);
		context.setWorkItem(createdItem);
		context.setComment(comment);
		context.setSendingInBackground(true);
		chatOpsNotificationSender.sendNotification(ChatOpsNotificationType.IssueCreated, notificationCreator,
				context);
	}

	@Override
	public void trackerItemUpdated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {

		if(event.isPreEvent()) {
			return;
		}

		ChatOpsNotificationCreator notificationCreator = chatOpsPlatformImplHelper.getNotificationCreator();
		if (notificationCreator == null || !notificationCreator.isNotificationsEnabled()) {
			return;
		}

		UserDto user = event.getUser();
		ActionData actionData = event.getData();
		TrackerItemDto itemDto = event.getSource();
		// A missing item and missing update data are each logged separately, and then the single
		// check below returns if either is absent.
		if(itemDto == null) {
			logger.warn("There is no TrackerItemDto in the trackerItemUpdated event!");
		}
		// The update data is read only when the action data holds a TrackerItemUpdateDto; any
		// other payload type is treated the same as none.
		TrackerItemUpdateDto updateData = actionData != null && actionData.getData() instanceof TrackerItemUpdateDto ? (TrackerItemUpdateDto) actionData.getData() : null;
		if(updateData == null) {
			logger.warn("There is no TrackerItemUpdateDto in the trackerItemUpdated event!");
		}
		if(updateData == null || itemDto == null) {
			return;
		}
		String notificationChannelId = chatOpsMessageSupport.findNotificationChannelIdForWorkItem(user, event.getRequest(), itemDto);
		if(StringUtils.isBlank(notificationChannelId)) {
			logger.warn("There is no notification channel set for the tracker/repository of work item: " + itemDto
					+ " No notification will be sent!");
			return;
		}
		// Each history entry, and its field when present, goes through clone() before being added,
		// so the context receives clone() results rather than the entries held by updateData.
		List<TrackerItemHistoryEntryDto> modifications = new ArrayList<TrackerItemHistoryEntryDto>();
		for (TrackerItemHistoryEntryDto trackerItemHistoryEntryDto : updateData.getModifications()) {
			TrackerItemHistoryEntryDto change = trackerItemHistoryEntryDto.clone();
			if(change.getField() != null) {
				change.setField(change.getField().clone());
			}
			modifications.add(change);
		}
		ChatOpsNotificationContext context = new ChatOpsNotificationContext();
		context.setChatOpsChannelToSend(notificationChannelId);
		context.setRequest(event.getRequest());
		context.setUser(user);
		context.setWorkItem(itemDto);
		// This line is reached only when updateData is non-null, which already requires actionData
		// to be non-null. Unlike on creation, a blank comment is passed through as it is.
		context.setComment(actionData.getComment());
		context.setModifications(modifications);
		context.setSendingInBackground(true);
		chatOpsNotificationSender.sendNotification(ChatOpsNotificationType.IssueUpdated, notificationCreator,
				context);
	}

	@Override
	public void trackerItemRemoved(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
		// not to be implemented
	}

	@Override
	public void trackerItemDeleted(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
		// not to be implemented
	}

	@Override
	public void trackerItemEscalated(BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData> event)
			throws VetoException {

		if(event.isPreEvent()) {
			return;
		}

		ChatOpsNotificationCreator notificationCreator = chatOpsPlatformImplHelper.getNotificationCreator();
		if (notificationCreator == null || !notificationCreator.isNotificationsEnabled()) {
			return;
		}

		TrackerItemDto workItem = event.getSource();
		// The secondary source of an escalation event is its escalation schedule, which is stored
		// in the context next to the item.
		TrackerItemEscalationScheduleDto escalation = event.getSecondarySource();
		// The channel lookup gets null in place of a user, and the context built below sets
		// neither a user nor a comment.
		String notificationChannelId = chatOpsMessageSupport.findNotificationChannelIdForWorkItem(null, event.getRequest(),
				workItem);
		if (StringUtils.isBlank(notificationChannelId)) {
			logger.warn("There is no notification channel set for the tracker/repository of work item: " + workItem
					+ " No notification will be sent!");
			return;
		}
		ChatOpsNotificationContext context = new ChatOpsNotificationContext();
		context.setChatOpsChannelToSend(notificationChannelId);
		context.setRequest(event.getRequest());
		context.setWorkItem(workItem);
		context.setEscalation(escalation);
		context.setSendingInBackground(true);
		chatOpsNotificationSender.sendNotification(ChatOpsNotificationType.IssueEscalated, notificationCreator,
				context);
	}

	@Override
	public void attachmentAdded(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event)
			throws VetoException {

		if(event.isPreEvent()) {
			return;
		}

		ChatOpsNotificationCreator notificationCreator = chatOpsPlatformImplHelper.getNotificationCreator();
		if (notificationCreator == null || !notificationCreator.isNotificationsEnabled()) {
			return;
		}

		TrackerItemAttachmentGroup source = event.getSource();
		UserDto user = event.getUser();
		String comment = null;
		// The comment text comes from the attachment's artifact; without an artifact the comment
		// stays null.
		if (source.getDto() != null) {
			ArtifactDto commentDto = source.getDto();
			// A review comment keeps its text in the description. When that text starts with "//",
			// its first line is dropped. For example, "// header\nFirst\nSecond" becomes
			// "First\nSecond", and a single "// header" line becomes an empty string.
			if ("ReviewComment".equals(commentDto.getName())) { // comment is saved in the description
				if (StringUtils.isNotBlank(commentDto.getDescription())
						&& commentDto.getDescription().startsWith("//")) {
					// remove first line
					List<String> commentLines = new ArrayList<String>(
							Arrays.asList(commentDto.getDescription().split("\n")));
					// Splitting a non-blank description always yields at least one line, so the
					// first line can be removed here.
					if (!commentLines.isEmpty()) {
						commentLines.remove(0);
						comment = StringUtils.join(commentLines, "\n");
					}
				}
			} else {
				// For any other artifact name, the whole description is used as the comment,
				// unchanged.
				comment = source.getDto().getDescription(); // description is the comment
			}
		}
		String notificationChannelId = chatOpsMessageSupport.findNotificationChannelIdForWorkItem(user, event.getRequest(),
				source.getTrackerItem());
		if (StringUtils.isBlank(notificationChannelId)) {
			logger.warn("There is no notification channel set for the tracker/repository of work item: "
					+ source.getTrackerItem() + " No notification will be sent!");
			return;
		}
		ChatOpsNotificationContext context = new ChatOpsNotificationContext();
		context.setChatOpsChannelToSend(notificationChannelId);
		context.setRequest(event.getRequest());
		context.setUser(user);
		context.setWorkItem(source.getTrackerItem());
		context.setComment(comment);
		context.setSendingInBackground(true);
		// Added attachments and comments are both reported with the IssueCommendAdded type.
		chatOpsNotificationSender.sendNotification(ChatOpsNotificationType.IssueCommendAdded, notificationCreator,
				context);
	}

	@Override
	public void attachmentUpdated(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event)
			throws VetoException {
		// not to be implemented
	}

	@Override
	public void attachmentRemoved(BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData> event) throws VetoException {
		// not to be implemented
	}

}
