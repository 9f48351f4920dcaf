package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * A link from a parent role to a child role: members of the parent role also have the child role.
 */
public class LinkedRoleDto implements BaseDto {

	private RoleDto parentRole;
	private RoleDto childRole;

	public LinkedRoleDto() {
	}

	/**
	 * Direction matters: members of the parent get the child role, not the other way round.
	 */
	public LinkedRoleDto(RoleDto parentRole, RoleDto childRole) {
		this.parentRole = parentRole;
		this.childRole = childRole;
	}

	public RoleDto getParentRole() {
		return parentRole;
	}

	public void setParentRole(RoleDto parentRole) {
		this.parentRole = parentRole;
	}

	public RoleDto getChildRole() {
		return childRole;
	}

	public void setChildRole(RoleDto childRole) {
		this.childRole = childRole;
	}
}
