/*
 * Turns the post-event of a newly created association into an AssociationAdded chat notification
 * about the association's source work item. associationCreated stops early for any of these:
 * pre-events, a missing or disabled notification creator, a null association, or a source that is
 * not a tracker item. Otherwise it loads the work item as the event's user and looks up its
 * configured channel. It then fills a ChatOpsNotificationContext and hands it to
 * ChatOpsNotificationSender, which defers the actual creation and posting; update and delete
 * events are ignored.
 */
package com.oblavel.codebeamer.chatops.notifications;

import com.oblavel.codebeamer.chatops.ChatOpsMessageSupport;
import com.oblavel.codebeamer.chatops.ChatOpsPlatformImplHelper;
import com.oblavel.codebeamer.event.AssociationListener;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ChatOpsAssociationListener implements AssociationListener {

	private static final Logger logger = Logger.getLogger(ChatOpsAssociationListener.class);
	
	@Autowired
	private ChatOpsMessageSupport chatOpsMessageSupport;
	@Autowired
	private ChatOpsPlatformImplHelper chatOpsPlatformImplHelper;
	@Autowired
	private TrackerItemManager trackerItemManager;
	@Autowired 
	private ChatOpsNotificationSender chatOpsNotificationSender;
	
	@Override
	public void associationCreated(BaseEvent<AssociationDto<?, ?>, Void, ActionData> event) throws VetoException {
		// Pre-events are skipped, so each creation is handled at most once, on its post-event.
		if (event.isPreEvent()) {
			return;
		}
		
		// A null creator or one with notifications switched off ends the method silently; the enum
		// type checks the same condition again when the task finally runs.
		ChatOpsNotificationCreator notificationCreator = chatOpsPlatformImplHelper.getNotificationCreator();
		if (notificationCreator == null || !(notificationCreator.isNotificationsEnabled())) {
			return;
		}
		AssociationDto<?, ?> association = event.getSource();
		if (association == null) {
			logger.warn("Can't create association added notification because the given association is null!");
			return;
		}
		
		UserDto user = event.getUser();
		
		ReferenceDto<?> from = association.getFrom();
		// Only associations whose from end is a tracker item are notified; an association from any
		// other entity type, or one whose type id is null, returns without logging.
		if (from == null || from.getTypeId() == null || !(EntityCache.TRACKER_ITEM_TYPE.equals(from.getTypeId()))) {
			return;
		}
		
		// The lookup runs as the event's user, and a null result stops the notification with a
		// warning.
		TrackerItemDto fromWorkItem = trackerItemManager.findById(user, from.getId());
		if (fromWorkItem == null) {
			logger.warn("Could not find work item (association's from item) with ID=" + from.getId() + " Notification creation cancelled");
			return;
		}
		
		// A null, empty or whitespace-only channel id means no channel is configured, and nothing
		// is sent.
		String notificationChannelId = chatOpsMessageSupport.findNotificationChannelIdForWorkItem(user, event.getRequest(), fromWorkItem);
		if (StringUtils.isBlank(notificationChannelId)) {
			logger.warn("There is no notification channel set for the tracker of work item: " + fromWorkItem + " No notification will be sent!");
			return;
		}
			
		ChatOpsNotificationContext context = new ChatOpsNotificationContext();
		context.setChatOpsChannelToSend(notificationChannelId);
		context.setRequest(event.getRequest());
		context.setWorkItem(fromWorkItem);
		context.setUser(user);
		context.setAssociation(association);
		// Background sending makes the sender queue the task on its single-thread executor instead
		// of running it on the calling or committing thread.
		context.setSendingInBackground(true);
		
		// Returns without posting; the post happens after the transaction commits, or is scheduled
		// at once when no transaction synchronization can be registered.
		chatOpsNotificationSender.sendNotification(ChatOpsNotificationType.AssociationAdded, notificationCreator, context);
	}
	
	@Override
	public void associationUpdated(BaseEvent<AssociationDto<?, ?>, AssociationDto<?, ?>, ActionData> event) throws VetoException {
		//We don't support it
		return;
	}

	@Override
	public void associationDeleted(BaseEvent<AssociationDto<?, ?>, Void, ActionData> event) throws VetoException {
		//We don't support it
		return;
	}

}
