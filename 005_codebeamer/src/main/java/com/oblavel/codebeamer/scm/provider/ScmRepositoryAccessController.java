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
	 * Grants the role the given permission in the project's repositories.
	 */
	void addRole(ProjectDto project, RoleDto role, Integer permission);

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
	 * @param membersByProject project - role pairs
	 */
	void updateMembers(Map<ProjectDto, Collection<RoleDto>> membersByProject);
}
