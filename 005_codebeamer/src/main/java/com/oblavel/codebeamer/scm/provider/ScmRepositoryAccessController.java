package com.oblavel.codebeamer.scm.provider;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;

import java.util.Collection;
import java.util.Map;

/**
 * Keeps SCM repository access rules in step with project roles and memberships.
 */
public interface ScmRepositoryAccessController {
	void resetAccessControl();

	void shutdown();

	/**
	 * Grants the role access to the project's repositories, copying the permissions of the
	 * template role if one is given.
	 */
	void addRole(ProjectDto project, RoleDto role, Integer templateRoleId);

	/**
	 * Replaces the project's roles with the ones given.
	 */
	void updateRoles(ProjectDto project, RoleDto... newRoles);

	/**
	 * Removes the role's access in the project.
	 */
	void deleteRole(ProjectDto project, RoleDto role);

	/**
	 * Update members of projects with their roles for all projects.
	 *
	 * @param projRoles project - role pairs
	 */
	void updateMembers(Map<ProjectDto, Collection<RoleDto>> projRoles);
}
