package com.oblavel.codebeamer.chatops.notifications;

import com.oblavel.codebeamer.chatops.ChatOpsPlatformDependent;

/**
 *
 * This interface defines methods to implement chatops notification creation
 * in the context of the chat ops platform specific model.
 * Using these methods must create the corresponding notification and
 * return it as platform specific model.
 * 
 * The posting of the notification (ChatOpsNotification instance)
 * is also a responsibility of the platform specific implementation.
 * 
 * @param <T> The chat ops platform specific data model to perform the notification posting 
 */
public interface ChatOpsNotificationCreator<T> extends ChatOpsPlatformDependent {
	
	/**
	 * Retrieve the notification enabled/disabled property of the chat ops posting 
	 * 
	 * @return true if notification enabled
	 */
	boolean isNotificationsEnabled();
	
	/**
	 * Create a notification about a modification on the {@link TrackerItemDto} 
	 * 
	 * @param context notification context, contains the work item of the notification and the other necessary data
	 * @return notification with platform specific data model
	 */
	ChatOpsNotification<T> createWorkItemUpdatedNotification(ChatOpsNotificationContext context);
	
	/**
	 * Create a notification about the addition of a comment for the given {@link TrackerItemDto} 
	 * 
	 * @param context  notification context, contains the work item of the notification and the other necessary data
	 * @return notification with platform specific data model
	 */
	ChatOpsNotification<T> createCommentAddedNotification(ChatOpsNotificationContext context);

	/**
	 * Create a notification about the creation of {@link TrackerItemDto} 
	 * 
	 * @param context  notification context, contains the work item of the notification and the other necessary data
	 * @return notification with platform specific data model
	 */
	ChatOpsNotification<T> createWorkItemCreatedNotification(ChatOpsNotificationContext context);
	
	/**
	 * Create a notification about the escalation of {@link TrackerItemDto} 
	 * 
	 * @param context  notification context, contains the work item of the notification and the other necessary data
	 * @return notification with platform specific data model
	 */	
	ChatOpsNotification<T> createWorkItemEscalatedNotification(ChatOpsNotificationContext context);
	
	/**
	 * Create a notification about an association added to a {@link TrackerItemDto} 
	 * 
	 * @param context  notification context, contains the work item of the notification, the association and the other necessary data
	 * @return notification with platform specific data model
	 */
	ChatOpsNotification<T> createAssociationAddedToWorkItemNotification(ChatOpsNotificationContext context);
	
	/**
	 * Post the given notification to the chat ops platform 
	 * 
	 * @param notification  the notification with platform specific data model
	 */
	void postNotification(ChatOpsNotification<T> notification);	
}
