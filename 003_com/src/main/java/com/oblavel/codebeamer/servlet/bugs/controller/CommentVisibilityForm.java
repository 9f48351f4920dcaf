/*
 * Holds the role that limits who may see a comment, and the roles offered for choosing it.
 * addRoles fills the choices from the tracker's project group, loadFrom copies a stored comment's
 * role in, and saveTo writes the role and its visibility value back.
 */
package com.oblavel.codebeamer.servlet.bugs.controller;

import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.springframework.validation.BindException;

public class CommentVisibilityForm {

	/**
	 * Starts as an empty list, so no choices are offered until addRoles runs.
	 */
	private Collection<RoleDto> roles = Collections.<RoleDto>emptyList();
	private Integer role;
	
	public CommentVisibilityForm() {
	}

	public Collection<RoleDto> getRoles() {
		return roles;
	}
	
	public void setRoles(Collection<RoleDto> roles) {
		this.roles = roles;
	}
	
	public Integer getRole() {
		return role;
	}
	
	public void setRole(Integer role) {
		this.role = role;
	}
	
	public void validate(String propertyName, BindException errors) {
	}

	/**
	 * A null role clears both visibility and role on the comment, so saving with no selection
	 * removes any earlier restriction.
	 */
	public void saveTo(TrackerItemCommentDto comment) {
		Integer visibility = null;
		RoleDto roleDto = null;
		if (role != null) {
			roleDto = new RoleDto(role);
			// visible only to members of the selected role
			visibility = 16;			
		}
		comment.setVisibility(visibility);
		comment.setRole(roleDto);
	}

	public void loadFrom(TrackerItemCommentDto comment) {
		// Only the role id is kept; a comment with no role leaves role null.
		role = comment.getRole() != null ? comment.getRole().getId() : null;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	public void addRoles(TrackerDto tracker) {
		// A missing tracker or project yields an empty choice list instead of an error.
		Collection<RoleDto> _roles = Collections.emptyList();
		if (tracker != null && tracker.getProject() != null) {
			GroupDto projectGroup = new GroupDto();
			projectGroup.setId(tracker.getProject().getGroupId());
			_roles = Acl.getGroupRoles(projectGroup);
		}
		setRoles(_roles);
	}
}
