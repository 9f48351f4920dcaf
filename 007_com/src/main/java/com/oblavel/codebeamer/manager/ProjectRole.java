package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.security.Principal;
import java.security.acl.Group;
import java.util.List;
import java.util.Set;

/**
 * Interface for all Roles. Roles can be composed of UserDto's and Roles.
 */
public interface ProjectRole extends ReferableDto, ProjectAwareDto, Group {

	/**
	 * Returns the project role id
	 * @return id
	 */
	public Integer getId();

	/**
	 * Returns the system role this role is based off
	 * @return role
	 */
	public RoleDto getType();

	/**
	 * Role specific attributes are stored here
	 * @return attributes artifact
	 */
	public ArtifactDto getAttributes();

	/**
	 * Returns the name of the template
	 * @return Template name
	 */
	public String getTemplate();

	/**
	 * Check permissions on a EntityPermission
	 * 
	 * @param permissions
	 *            the permissions to check
	 * @return true if the requested permissions are present
	 */
	public boolean hasPermission(EntityPermission<ProjectDto>... permissions);

	/**
	 * Returns the bitmask of the permissions
	 * 
	 * @return bitmask
	 */
	public int getBitmask();

	/**
	 * Returns all assigned permissions
	 * 
	 * @return Returns the permissions.
	 */
	public Set<ProjectPermission> getPermissions();

	/**
	 * @return the users and groups having this role
	 */
	public List<? extends Principal> getMembers();

	/**
	 * @return the users having this role
	 */
	public List<UserDto> getUsers();

}
