package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * A permission granted (or denied) to a role in a group.
 */
public class GroupRolePermissionDto implements BaseDto {

	private GroupDto group;
	private RoleDto role;
	private PermissionDto permission;
	/**
	 * False records that the permission is denied to the role in the group. It is a primitive, so
	 * it is false until set.
	 */
	private boolean granted;

	public GroupRolePermissionDto() {
	}

	/**
	 * Keeps the given references as they are; no argument is checked for null.
	 */
	public GroupRolePermissionDto(GroupDto group, RoleDto role, PermissionDto permission, boolean granted) {
		this.group = group;
		this.role = role;
		this.permission = permission;
		this.granted = granted;
	}

	public GroupDto getGroup() {
		return group;
	}

	public void setGroup(GroupDto group) {
		this.group = group;
	}

	public RoleDto getRole() {
		return role;
	}

	public void setRole(RoleDto role) {
		this.role = role;
	}

	public PermissionDto getPermission() {
		return permission;
	}

	public void setPermission(PermissionDto permission) {
		this.permission = permission;
	}

	public boolean isGranted() {
		return granted;
	}

	public void setGranted(boolean granted) {
		this.granted = granted;
	}
}
