/*
 * Mutable holder for everything a ChatOpsNotificationCreator needs to build one notification; an
 * event listener fills it, and it is passed through ChatOpsNotificationSender to the notification
 * type. The class itself requires no field, so which ones are set depends on the notification. For
 * example, the association listener sets the channel, request, work item, user, association and
 * background flag, and leaves comment, modifications and escalation null.
 */
package com.oblavel.codebeamer.chatops.notifications;

import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Hold the necessary data for chatops notification message building/sending/modifying 
 *
 */
public class ChatOpsNotificationContext {

	private HttpServletRequest request;
	private UserDto user;
	private TrackerItemDto workItem;
	private String comment;
	private List<TrackerItemHistoryEntryDto> modifications;
	/**
	 * Defaults to false, in which case the sender runs the task directly on the thread that
	 * schedules it rather than on its background executor.
	 */
	private boolean sendingInBackground;
	/**
	 * The sender never checks this value; the association listener only sets it after confirming
	 * it is not blank.
	 */
	private String chatOpsChannelToSend;
	private TrackerItemEscalationScheduleDto escalation;
	private AssociationDto association;
	
	public HttpServletRequest getRequest() {
		return request;
	}
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}
	public UserDto getUser() {
		return user;
	}
	public void setUser(UserDto user) {
		this.user = user;
	}
	public TrackerItemDto getWorkItem() {
		return workItem;
	}
	public void setWorkItem(TrackerItemDto workItem) {
		this.workItem = workItem;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public List<TrackerItemHistoryEntryDto> getModifications() {
		return modifications;
	}
	public void setModifications(List<TrackerItemHistoryEntryDto> modifications) {
		this.modifications = modifications;
	}
	public boolean isSendingInBackground() {
		return sendingInBackground;
	}
	public void setSendingInBackground(boolean sendingInBackground) {
		this.sendingInBackground = sendingInBackground;
	}
	public String getChatOpsChannelToSend() {
		return chatOpsChannelToSend;
	}
	public void setChatOpsChannelToSend(String chatOpsChannelToSend) {
		this.chatOpsChannelToSend = chatOpsChannelToSend;
	}
	public TrackerItemEscalationScheduleDto getEscalation() {
		return escalation;
	}
	public void setEscalation(TrackerItemEscalationScheduleDto escalation) {
		this.escalation = escalation;
	}
	public AssociationDto getAssociation() {
		return association;
	}
	public void setAssociation(AssociationDto association) {
		this.association = association;
	}
	@Override
	public String toString() {
		// Reflection includes every field, request and DTOs too, and this string is embedded in
		// the sender's debug and warning log lines.
		return ReflectionToStringBuilder.toString(this);
	} 
}
