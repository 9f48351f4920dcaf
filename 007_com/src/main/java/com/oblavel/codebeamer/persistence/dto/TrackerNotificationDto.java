/*
 * Holds one subscription of a user or role to changes of a tracker item, with the events of
 * interest packed into a bitmask of the constants below and tested by isSubscribed. The copy
 * constructor and clone both make shallow copies that share the item, user and role objects with
 * the source.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

public class TrackerNotificationDto implements Cloneable, BaseDto {

	/**
	 * Each event is a distinct power of two (1, 2, 4, ... 64), so several can be ORed into one
	 * eventMask value.
	 */
	public static final int NEW_ISSUE = (1 << 0);
	public static final int UPDATE_ISSUE = (1 << 1);
	public static final int NEW_COMMENT = (1 << 2);
	public static final int NEW_ATTACHMENT = (1 << 3);
	/** association/dependency added/removed */
	public static final int NEW_ASSOCIATION = (1 << 4);
	/** status changed */
	public static final int STATUS_CHANGE = (1 << 5);
	/** comment modified */
	public static final int UPDATE_COMMENT = (1 << 6);

	private TrackerItemDto trackerItem;
	private Integer statusId;
	private UserDto user;
	private RoleDto role;
	private Integer fieldId;
	/** the interested events encoded in a bitmask */
	private Integer eventMask;
	private boolean onlyMembers;
	private boolean deleted;
	/** meaning: we already notified this user&role subscription on this TrackerItem modification */
	private Boolean notified;

	public TrackerNotificationDto() {
		super();
	}

	/**
	 * A null source leaves every field at its default value.
	 */
	public TrackerNotificationDto(TrackerNotificationDto orig) {
		if (orig != null) {
			this.trackerItem = orig.getTrackerItem();
			this.statusId = orig.getStatusId();
			this.user = orig.getUser();
			this.role = orig.getRole();
			this.fieldId = orig.getFieldId();
			this.eventMask = orig.getEventMask();
			this.onlyMembers = orig.isOnlyMembers();
			this.deleted = orig.isDeleted();
			this.notified = orig.getNotified();
		}
	}

	public TrackerItemDto getTrackerItem() {
		return trackerItem;
	}

	public void setTrackerItem(TrackerItemDto trackerItem) {
		this.trackerItem = trackerItem;
	}

	public Integer getEventMask() {
		return eventMask;
	}

	public void setEventMask(Integer eventMask) {
		this.eventMask = eventMask;
	}

	/**
	 * True only when every bit of event is set in the mask. For example, event NEW_ISSUE |
	 * NEW_COMMENT is 5, and a mask of 1 gives 1 & 5 = 1, not 5, so the result is false. A null
	 * mask is never subscribed.
	 */
	public boolean isSubscribed(int event) {
		return eventMask != null && (eventMask.intValue() & event) == event;
	}

	public Integer getStatusId() {
		return statusId;
	}

	public void setStatusId(Integer statusId) {
		this.statusId = statusId;
	}

	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		this.user = user;
	}

	public RoleDto getRole() {
		return role;
	}

	public void setRole(RoleDto role) {
		this.role = role;
	}

	public Integer getFieldId() {
		return fieldId;
	}

	public void setFieldId(Integer fieldId) {
	    this.fieldId = fieldId;
	}

	public boolean isOnlyMembers() {
		return onlyMembers;
	}

	public void setOnlyMembers(boolean onlyMembers) {
		this.onlyMembers = onlyMembers;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public Boolean getNotified() {
		return notified;
	}

	public void setNotified(Boolean notified) {
		this.notified = notified;
	}

	@Override
	public String toString() {
		// statusId, fieldId, eventMask and the two boolean flags are left out of this text.
		return "TrackerNotificationDto[trackerItem=" + trackerItem + ", user=" + user + ", role=" + role + ", notified=" + notified + "]";
	}

	@Override
	public TrackerNotificationDto clone() {
		try {
			// The class implements Cloneable, so Object.clone does not throw here.
			return (TrackerNotificationDto) super.clone();
		} catch (CloneNotSupportedException e) {
			return this;
		}
	}
}
