/*
 * Ties an artifact to a user or a role, with separate read and write notification codes, and
 * toString prints all five values.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

public class ArtifactNotificationConfigDto implements BaseDto {

	/**
	 * Both codes are made with new Integer, so each is a distinct object; compare codes with
	 * equals, not ==.
	 */
	public static final Integer NOT_SUBSCRIBED = new Integer(0);
	public static final Integer SUBSCRIBED = new Integer(2);

	private ArtifactDto artifact;
	private UserDto user;
	private RoleDto role;
	private Integer readNotification;
	private Integer writeNotification;

	public ArtifactDto getArtifact() {
		return artifact;
	}

	public void setArtifact(ArtifactDto artifact) {
		this.artifact = artifact;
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

	public Integer getReadNotification() {
		return readNotification;
	}

	public void setReadNotification(Integer readNotification) {
		this.readNotification = readNotification;
	}

	public Integer getWriteNotification() {
		return writeNotification;
	}

	public void setWriteNotification(Integer writeNotification) {
		this.writeNotification = writeNotification;
	}

	
	@Override
	public String toString() {
		// The artifact part uses ArtifactDto.toString, for example "[42] specs/a.txt".
		return "ArtifactNotificationConfigDto[artifact=" + artifact + ", user=" + user + ", role=" + role + ", read=" + readNotification + ", write=" + writeNotification + "]";
	}

}
