package com.oblavel.codebeamer.chatops.notifications;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

/**
 * 
 * This class contains the whole data of the batch notification as strongly typified implementation specific model
 *
 * @param <T> The chat ops platform specific data model to perfrom the notification posting
 */
public class ChatOpsNotification<T> {

	/**
	 * Platform-specific payload built by a ChatOpsNotificationCreator and later handed back to its
	 * postNotification.
	 */
	private T notification;
	/**
	 * Channel the payload is posted to.
	 */
	private String sendToChannel;
	private UserDto user;
	private TrackerItemDto workItem;

	public T getNotification() {
		return notification;
	}
	public void setNotification(T notification) {
		this.notification = notification;
	}
	public String getSendToChannel() {
		return sendToChannel;
	}
	public void setSendToChannel(String sendToChannel) {
		this.sendToChannel = sendToChannel;
	}
	public TrackerItemDto getWorkItem() {
		return workItem;
	}
	public void setWorkItem(TrackerItemDto workItem) {
		this.workItem = workItem;
	}
	public UserDto getUser() {
		return user;
	}
	public void setUser(UserDto user) {
		this.user = user;
	}
}
