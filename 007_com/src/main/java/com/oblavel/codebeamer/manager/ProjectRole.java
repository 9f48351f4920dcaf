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
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

/**
 * Interface for all Roles. Roles can be composed of UserDto's and Roles.
 */
public interface ProjectRole extends ReferableDto, ProjectAwareDto, Principal {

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

	/*
	 * The membership methods of java.security.acl.Group, which the JDK no longer has.
	 */
	public boolean addMember(Principal user);

	public boolean removeMember(Principal user);

	public boolean isMember(Principal member);

	public Enumeration<? extends Principal> members();

}
