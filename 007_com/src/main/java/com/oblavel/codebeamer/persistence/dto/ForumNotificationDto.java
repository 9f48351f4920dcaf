package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * Whether a user or the members of a role are notified of new posts in a forum.
 */
public class ForumNotificationDto implements BaseDto {

	private ForumDto forum;
	private UserDto user;
	private RoleDto role;
	/**
	 * Null means not set, apart from false.
	 */
	private Boolean notified;

	public ForumDto getForum() {
		return forum;
	}

	public void setForum(ForumDto forum) {
		this.forum = forum;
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

	public Boolean getNotified() {
		return notified;
	}

	public void setNotified(Boolean notified) {
		this.notified = notified;
	}
}
