package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data access object for the permissions that roles can be granted.
 */
public interface PermissionDao {

	List<PermissionDto> findAll();

	List<PermissionDto> findAll(UserDto user);

	void create(PermissionDto permission);

	void update(PermissionDto permission);

	void delete(Integer permissionId);

	PermissionDto findById(Integer id);

	PermissionDto findByName(String name);

	Set<PermissionDto> findByNames(String... names);

	List<PermissionDto> findById(Collection<?> permissionIds);

	List<PermissionDto> findByGroupTypeId(Integer groupTypeId);

	Set<PermissionDto> getProjectAdminPermission(Integer groupTypeId);

	Map<Set<PermissionDto>, Set<PermissionDto>> getDependencies(Integer groupTypeId);

	Set<PermissionDto> applyChanges(Integer groupTypeId, Set<PermissionDto> permissions, String changes);

	PermissionDto getCachedItem(Object key);
}
