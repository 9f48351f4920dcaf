package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dto.RoleDto;

import java.util.HashMap;
import java.util.List;

/**
 * Maps roles (of other projects) onto the roles of one project.
 * Every role of the project is indexed twice, by id and by name; a role of another project
 * is mapped onto the project role with the same name, or null if the project has no such role.
 */
public class RoleMapper extends HashMap<Object, RoleDto> {
	private static final long serialVersionUID = 1L;

	/**
	 * Setup a mapper onto all roles of the specified project
	 * @param projectId is the id of the target project
	 */
	public RoleMapper(Integer projectId) {
		// A null project id gives an empty mapper, so every lookup falls back to a role lookup by
		// id.
		if (projectId != null) {
			// Keys mix Integer ids and String names in one map.
			List<RoleDto> roles = RoleDaoImpl.getInstance().findById(ProjectDaoImpl.getInstance().getProjectRoles(projectId).keySet());
			if (roles != null) {
				for (RoleDto role : roles) {
					put(role.getId(), role);
					put(role.getName(), role);
				}
			}
		}
	}

	/**
	 * Get the project role, that corresponds to the role with the specified id
	 * @param roleId is the id of a role (of this or another project)
	 * @return the project role with the same id or name, or null
	 */
	public RoleDto getRole(Integer roleId) {
		RoleDto result = null;
		if (roleId != null) {
			// containsKey rather than get, because a remembered miss is stored as null and must
			// not be looked up again.
			if (containsKey(roleId)) {
				result = get(roleId);
			} else {
				// the id is remembered, also if there is no project role with the same name
				RoleDto role = RoleDaoImpl.getInstance().findById(roleId);
				if (role != null) {
					// e.g. role 7 of another project named "Developer" maps to this project's role
					// named "Developer", or null.
					result = get(role.getName());
				}
				put(roleId, result);
			}
		}
		return result;
	}

	/**
	 * Get the project role, that corresponds to the specified role
	 * @param role is a role (of this or another project)
	 * @return the project role with the same id or name, or null
	 */
	public RoleDto getRole(RoleDto role) {
		RoleDto result = null;
		if (role != null) {
			if (role.getId() != null && containsKey(role.getId())) {
				result = get(role.getId());
			} else if (role.getName() != null) {
				// A name is used before any lookup; only a role without a name falls back to a
				// lookup by id.
				result = get(role.getName());
			} else {
				result = getRole(role.getId());
			}
		}
		return result;
	}
}
