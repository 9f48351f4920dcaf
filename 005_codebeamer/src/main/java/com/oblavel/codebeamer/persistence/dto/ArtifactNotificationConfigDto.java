/*
 * Records which events a user or role is subscribed to for an artifact, optionally narrowed to a
 * field id. The events are kept as bits of an int mask, which subscribe, unsubscribe and
 * isSubscribed set, clear and test.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * Represents one item in the notification settings table for Artifacts.
 */
public class ArtifactNotificationConfigDto implements BaseDto {

	private ArtifactDto artifact;
	private Integer fieldId;

	private UserDto user;

	private RoleDto role;

	private int eventMask;

	public ArtifactNotificationConfigDto() {
	}

	/**
	 * Copy constructor.
	 */
	public ArtifactNotificationConfigDto(final ArtifactNotificationConfigDto src) {
		// A null source leaves every reference null and the mask zero; otherwise the same object
		// references as the source are assigned.
		if (null != src) {
			artifact 	= src.getArtifact();
			fieldId 	= src.getFieldId();
			user 		= src.getUser();
			role 		= src.getRole();
			eventMask 	= src.getEventMask();
		}
	}

	public ArtifactDto getArtifact() {
		return artifact;
	}

	public void setArtifact(ArtifactDto artifact) {
		this.artifact = artifact;
	}

	public Integer getFieldId() {
		return fieldId;
	}

	public void setFieldId(final Integer fieldId) {
		this.fieldId = fieldId;
	}

	public UserDto getUser() {
		return user;
	}

	public void setUser(final UserDto user) {
		this.user = user;
	}

	public RoleDto getRole() {
		return role;
	}

	public void setRole(final RoleDto role) {
		this.role = role;
	}

	public int getEventMask() {
		return eventMask;
	}

	public void setEventMask(final int eventMask) {
		this.eventMask = eventMask;
	}

	public void subscribe(final int events) {
		eventMask |= events;
	}

	public void unsubscribe(final int events) {
		eventMask &= ~events;
	}

	public boolean isSubscribed(final int events) {
		// True only if every bit of events is set. Example: with mask 5 (bits 1 and 4),
		// isSubscribed(4) is true but isSubscribed(6) is false because bit 2 is missing.
		return (eventMask & events) == events;
	}

	@Override
	public String toString() {
		return "ArtifactNotificationConfigDto[" + "artifact=" + artifact + ", user=" + user + ", role=" + role + ", eventMask=" + eventMask + "]";
	}
}
