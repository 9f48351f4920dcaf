package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * The role a user has in a group.
 */
public class GroupUserRoleDto implements BaseDto {

	private GroupDto group;
	private UserDto user;
	private RoleDto role;

	public GroupUserRoleDto() {
	}

	/**
	 * Keeps the given group, user and role references as they are; none is checked for null.
	 */
	public GroupUserRoleDto(GroupDto group, UserDto user, RoleDto role) {
		this.group = group;
		this.user = user;
		this.role = role;
	}

	public GroupDto getGroup() {
		return group;
	}

	public void setGroup(GroupDto group) {
		this.group = group;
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
}
