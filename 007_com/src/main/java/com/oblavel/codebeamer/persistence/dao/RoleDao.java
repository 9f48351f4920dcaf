package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.RoleDto;

import java.util.List;

/**
 * Data access object for the role.
 */
public interface RoleDao
		extends BaseDao<RoleDto>, ReferableDao<RoleDto> {

	/**
	 * Get the role by name
	 *
	 * <p>Ensures in basically a lazy way that the lookup
	 * will cache the result in the second level cache.
	 *
	 * @param name
	 * @return A valid reference to the role stored in the persistence.
	 */
	RoleDto findByName(String name);

	/**
	 * Return the role with the given name, created if it does not exist yet.
	 *
	 * @param name - the role name; a blank name gives null.
	 * @param description, of the role if it is created
	 *
	 * @return the existing or the new role
	 */
	RoleDto getRole(String name, String description);

	/**
	 * @param projectId optional project ID, null for global role
	 * @param roleName, should be translated to local language
	 *
	 * @see #getRole(String, String)
	 */
	RoleDto getRole(Integer projectId, String roleName);

	/**
	 * @param projectId the project
	 * @return the roles defined in the project
	 */
	List<RoleDto> findByProjectId(Integer projectId);

	void create(RoleDto role);

	/**
	 * Creates the role with the permissions (and optionally the members) of the template role.
	 */
	void create(RoleDto role, Integer templateRoleId, boolean copyUsers);

	void update(RoleDto role);

	void delete(Integer roleId);

}
