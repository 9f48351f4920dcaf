package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.LinkedRoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.List;

/**
 * Data access object for the project roles linked to roles of a parent.
 */
public interface LinkedRoleDao extends BaseDao<LinkedRoleDto> {

	void create(LinkedRoleDto linkedRole);

	void create(List<LinkedRoleDto> linkedRoles);

	void update(LinkedRoleDto linkedRole);

	void update(Integer projectId, List<LinkedRoleDto> linkedRoles);

	void deleteByParentRoleId(Integer roleId);

	void deleteByParentRoleId(Collection<?> roleObjs);

	List<LinkedRoleDto> findByProjectId(Integer projectId);

	List<LinkedRoleDto> findByParentRoleId(Integer roleId);

	List<LinkedRoleDto> findByParentRoleId(Collection<?> roleObjs);

	List<LinkedRoleDto> findAll(UserDto currentUser);
}
