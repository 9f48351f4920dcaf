package com.oblavel.codebeamer.chatops;

import com.oblavel.codebeamer.persistence.dto.ChatOpsChannelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reply data for the work item details message; the text is set instead of the details when the
 * item can't be shown.
 */
public class WorkItemDetailsMessageData extends SimpleTextAwareMessageData {

	/**
	 * Null until set. When the item can't be shown, only the inherited text is filled.
	 */
	private Integer workItemId;
	/**
	 * Both flags default to false.
	 */
	private boolean visible;
	private boolean replace;
	/**
	 * The dates are held as Date; nothing here formats them, so locale, time zone and pattern
	 * travel alongside.
	 */
	private Locale messageLocale;
	private String color;
	private String title;
	private String status;
	/**
	 * Stored as given, not copied; null when unset.
	 */
	private List<NamedDto> assignedTo;
	private TimeZone timeZone;
	private String dateTimeFormatPattern;
	private String submitterCompany;
	private UserDto submitter;
	private Date submittedAt;
	private UserDto modifier;
	private Date modifiedAt;
	/**
	 * Stored as given; null when unset.
	 */
	private List<ChatOpsChannelDto> channels;
	/**
	 * Stored as given; null when no actions are offered.
	 */
	private Map<String, String> actions;

	public Integer getWorkItemId() {
		return workItemId;
	}

	public void setWorkItemId(Integer workItemId) {
		this.workItemId = workItemId;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isReplace() {
		return replace;
	}

	public void setReplace(boolean replace) {
		this.replace = replace;
	}

	public Locale getMessageLocale() {
		return messageLocale;
	}

	public void setMessageLocale(Locale messageLocale) {
		this.messageLocale = messageLocale;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<NamedDto> getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(List<NamedDto> assignedTo) {
		this.assignedTo = assignedTo;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public String getDateTimeFormatPattern() {
		return dateTimeFormatPattern;
	}

	public void setDateTimeFormatPattern(String dateTimeFormatPattern) {
		this.dateTimeFormatPattern = dateTimeFormatPattern;
	}

	public String getSubmitterCompany() {
		return submitterCompany;
	}

	public void setSubmitterCompany(String submitterCompany) {
		this.submitterCompany = submitterCompany;
	}

	public UserDto getSubmitter() {
		return submitter;
	}

	public void setSubmitter(UserDto submitter) {
		this.submitter = submitter;
	}

	public Date getSubmittedAt() {
		return submittedAt;
	}

	public void setSubmittedAt(Date submittedAt) {
		this.submittedAt = submittedAt;
	}

	public UserDto getModifier() {
		return modifier;
	}

	public void setModifier(UserDto modifier) {
		this.modifier = modifier;
	}

	public Date getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(Date modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	public List<ChatOpsChannelDto> getChannels() {
		return channels;
	}

	public void setChannels(List<ChatOpsChannelDto> channels) {
		this.channels = channels;
	}

	public Map<String, String> getActions() {
		return actions;
	}

	public void setActions(Map<String, String> actions) {
		this.actions = actions;
	}

}
