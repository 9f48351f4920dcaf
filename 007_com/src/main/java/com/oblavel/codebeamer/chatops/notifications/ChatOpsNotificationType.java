package com.oblavel.codebeamer.chatops.notifications;

import org.apache.log4j.Logger;

/**
 * 
 * Chats ops platform independent types of the notifications
 * 
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public enum ChatOpsNotificationType {

	/**
	 * A work item has been created on the given digital workspace 
	 */
	IssueCreated {
		// Every constant follows the same order: check enabled, create the platform payload, then
		// post it. A null payload is passed straight to postNotification.
		public void sendNotification(ChatOpsNotificationCreator notificationCreator,
				ChatOpsNotificationContext context) {
			// The base check runs first. It throws if the creator is null or disabled, which stops
			// the message from being created and posted.
			super.sendNotification(notificationCreator, context);
			if (logger.isDebugEnabled()) {
				logger.debug("Creating chatops work item created notification!");
			}
			ChatOpsNotification notification = notificationCreator.createWorkItemCreatedNotification(context);
			if (logger.isDebugEnabled()) {
				logger.debug("The created chatops work item created notification: " + notification);
				logger.debug("Posting chatops work item created notification!");
			}
			notificationCreator.postNotification(notification);
		}
	},
	
	/**
	 * A work item has been updated (modifications) on the given digital workspace
	 */
	IssueUpdated {
		public void sendNotification(ChatOpsNotificationCreator notificationCreator,
				ChatOpsNotificationContext context) {
			super.sendNotification(notificationCreator, context);
			if (logger.isDebugEnabled()) {
				logger.debug("Creating chatops work item updated notification!");
			}
			ChatOpsNotification notification = notificationCreator.createWorkItemUpdatedNotification(context);
			if (logger.isDebugEnabled()) {
				logger.debug("The created chatops work item updated notification: " + notification);
				logger.debug("Posting chatops work item updated notification!");
			}
			notificationCreator.postNotification(notification);			
		}
	},

	/**
	 * A work item comment has been added on the given digital workspace
	 */
	IssueCommendAdded{
		public void sendNotification(ChatOpsNotificationCreator notificationCreator,
				ChatOpsNotificationContext context) {
			super.sendNotification(notificationCreator, context);
			if (logger.isDebugEnabled()) {
				logger.debug("Creating chatops comment added notification!");
			}
			 ChatOpsNotification notification = notificationCreator.createCommentAddedNotification(context);
			if (logger.isDebugEnabled()) {
				logger.debug("The created chatops comment added notification: " + notification);
				logger.debug("Posting chatops comment added notification!");
			}
			notificationCreator.postNotification(notification);							
		}
	},

	/**
	 * A work item has been escalated on the given digital workspace
	 */
	IssueEscalated{
		public void sendNotification(ChatOpsNotificationCreator notificationCreator,
				ChatOpsNotificationContext context) {
			super.sendNotification(notificationCreator, context);
			if (logger.isDebugEnabled()) {
				logger.debug("Creating chatops work item escalated notification!");
			}
			 ChatOpsNotification notification = notificationCreator.createWorkItemEscalatedNotification(context);
			if (logger.isDebugEnabled()) {
				logger.debug("The created chatops work item escalated notification: " + notification);
				logger.debug("Posting chatops work item escalated notification!");
			}
			notificationCreator.postNotification(notification);							
		}	
	},
	
	/**
	 * An association has been created on the given digital workspace
	 */
	AssociationAdded{
		public void sendNotification(ChatOpsNotificationCreator notificationCreator,
				ChatOpsNotificationContext context) {
			super.sendNotification(notificationCreator, context);
			if (logger.isDebugEnabled()) {
				logger.debug("Creating chatops association added to work item notification!");
			}
			 ChatOpsNotification notification = notificationCreator.createAssociationAddedToWorkItemNotification(context);
			if (logger.isDebugEnabled()) {
				logger.debug("The created chatops association added to work item notification: " + notification);
				logger.debug("Posting chatops association added to work item notification!");
			}
			notificationCreator.postNotification(notification);							
		}	
	};	
	
	// Shared by all constants. It is protected so the constant bodies, which are anonymous
	// subclasses, can reach it.
	protected static final Logger logger = Logger.getLogger(ChatOpsNotificationType.class);
	

	/**
	 * Check if the chats ops notification about the event enabled or disabled.
	 * 
	 * When disabled the notification creation must be cancelled. 
	 * 
	 * @throws UnsupportedOperationException if there is no notification creator or notifications are disabled
	 */
	public void sendNotification(ChatOpsNotificationCreator notificationCreator, ChatOpsNotificationContext context) {
		if (notificationCreator == null || !notificationCreator.isNotificationsEnabled()) {
			throw new UnsupportedOperationException("ChatOps is not enabled or there is no notification to send!");
		}
	}
	
	
}
