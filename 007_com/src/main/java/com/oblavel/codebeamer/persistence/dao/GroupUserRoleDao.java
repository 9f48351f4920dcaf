package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data access object for the roles that users and groups hold in groups.
 */
public interface GroupUserRoleDao extends BaseDao<GroupUserRoleDto> {

	void create(Integer groupId, Collection<GroupUserRoleDto> data);

	void create(GroupUserRoleDto entity);

	void update(GroupUserRoleDto entity);

	void delete(Integer groupId, Collection<?> users, Collection<?> roles);

	Map<GroupDto, Set<RoleDto>> getProjectRolesLinkedToGroups(Collection<?> groups);

	Map<GroupDto, Set<RoleDto>> getUserGroupRoles(UserDto user, boolean includeLinkedRoles);

	Map<RoleDto, Set<UserDto>> findByGroupId(Integer groupId);

	Map<RoleDto, Set<UserDto>> findByGroupId(Integer groupId, boolean onlyExistingAccounts, boolean includeLinkedRoles);

	Map<RoleDto, Set<UserDto>> findByGroupAndRoleId(Integer groupId, Collection<?> roleIds, boolean onlyExistingAccounts, boolean includeLinkedRoles);

	Map<Integer, Map<RoleDto, Set<UserDto>>> findByGroupId(Collection<?> groupIds);

	Map<Integer, Map<RoleDto, Set<UserDto>>> findByGroupId(Collection<?> groupIds, boolean onlyExistingAccounts, boolean includeLinkedRoles);

	Map<Integer, Map<RoleDto, Set<UserDto>>> findByGroupAndRoleId(Collection<?> groupIds, Collection<?> roleIds, boolean onlyExistingAccounts, boolean includeLinkedRoles);

	Map<Integer, Map<RoleDto, Set<UserDto>>> findByTypedObjectIdAndRoleId(Integer typeId, Collection<?> objectIds, Collection<?> roleIds, boolean onlyExistingAccounts, boolean includeLinkedRoles);

	Map<Integer, Map<UserDto, Set<RoleDto>>> getGroupUsersInRole(Collection<?> groupIds, Collection<?> roleIds, Collection<?> userIds, boolean includeLinkedRoles);

	Map<UserDto, Set<RoleDto>> getGroupUserRoles(Integer groupId, Collection<?> users, boolean includeLinkedRoles);

	Map<UserDto, Set<RoleDto>> getGroupUsersInRole(Integer groupId, Collection<?> roleIds, boolean includeLinkedRoles);

	Map<UserDto, Set<RoleDto>> findUsersWithGroupPermission(GroupDto group, Collection<?> permissions, boolean includeLinkedRoles);

	Set<UserDto> findUsersByGroupAndRoles(Integer groupId, Collection<?> roles, boolean includeLinkedRoles);

	Map<RoleDto, Set<UserDto>> findProjectRoleMembers(Integer projectId, Collection<?> roles, boolean includeGroups);

	Map<GroupDto, List<RoleDto>> findUserRolesPerGroup(Integer groupType, Collection<?> groupIds, Integer userId, boolean includeLinkedRoles);
}
