package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.PermissionMapping;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data access object for the permissions granted to the roles of groups.
 */
public interface GroupRolePermissionDao extends BaseDao<GroupRolePermissionDto> {

	void create(GroupRolePermissionDto groupRolePermission);

	void create(Collection<GroupRolePermissionDto> groupRolePermissions);

	void init(GroupDto source, GroupDto target, Collection<PermissionDto> permissions);

	void copy(GroupDto source, GroupDto target, Collection<PermissionDto> permissions);

	void copy(GroupDto source, GroupDto target, Collection<PermissionDto> permissions, Collection<PermissionMapping> mappings);

	void copyDefaultRolePermissionsToCustomUserRole(UserDto user, GroupDto group, String defaultRoleName);

	void update(Integer groupId, Collection<GroupRolePermissionDto> permissions);

	void update(Integer groupId, Collection<?> roleIds, Collection<PermissionDto> permissions);

	void update(Collection<?> groups, Collection<?> roles, Collection<PermissionDto> permissions);

	void deleteByGroupId(Integer groupId);

	void deleteByGroupId(Collection<?> groupIds);

	void deleteGroupRolePermission(Integer groupId, Integer roleId, Integer permissionId);

	List<GroupRolePermissionDto> findByGroupAndRoleId(Integer groupId, Integer roleId);

	List<GroupRolePermissionDto> findByGroupAndRoleId(Integer groupId, Collection<?> roleIds);

	List<GroupRolePermissionDto> findByGroupAndRolePermissionId(Integer groupId, Integer roleId, Integer permissionId);

	List<GroupRolePermissionDto> findByGroupAndRolePermissionId(Integer groupId, Integer roleId, Collection<?> permissionIds);

	List<GroupRolePermissionDto> findByGroupAndRolePermissionId(Integer groupId, Collection<?> roleIds, Integer permissionId);

	List<GroupRolePermissionDto> findByGroupAndRolePermissionId(Integer groupId, Collection<?> roleIds, Collection<?> permissionIds);

	List<GroupRolePermissionDto> findByGroupAndRolePermissionId(Collection<?> groupIds, Collection<?> roleIds, Collection<?> permissionIds);

	List<GroupRolePermissionDto> findByRoleId(Integer roleId);

	List<RoleDto> findRolesByGroupAndPermission(Integer groupId, PermissionDto permission);

	List<RoleDto> findRolesByGroupAndPermissions(Integer groupId, Collection<?> permissions);

	Map<String, List<GroupRolePermissionDto>> findDefaultsByGroupTypeId(Integer typeId);

	List<GroupRolePermissionDto> findDefaultsByRoleNameAndTypeId(String roleName, Integer groupTypeId);

	/**
	 * Grants each role the default permissions of its template for the group type, with the changes applied.
	 */
	void assignDefaultPermissions(GroupDto group, Collection<RoleDto> roles, String changes);

	Map<GroupDto, Map<RoleDto, List<PermissionDto>>> getGroupRolePermissions(Integer typeId, Collection<?> objectIds);

	Map<RoleDto, List<PermissionDto>> getGroupRolePermissions(GroupDto group);

	Map<RoleDto, List<PermissionDto>> getGroupRolesWithPermissions(GroupDto group, Collection<?> permissions);

	List<GroupRolePermissionDto> findGroupRolePermissions(GroupDto group, Collection<?> roleIds);

	Collection<GroupRolePermissionDto> findUserGroupPermissions(UserDto user, GroupDto group, Collection<?> permissions, boolean includeLinkedRoles);

	Collection<GroupRolePermissionDto> findUserGroupPermissions(UserDto user, Collection<?> groups, Collection<?> permissions, boolean includeLinkedRoles);

	Collection<GroupRolePermissionDto> findUserObjectPermissions(UserDto user, Integer typeId, Collection<?> objectIds, Collection<?> permissions, boolean includeLinkedRoles);

	Collection<GroupDto> findObjectsWhereUserHasPermission(UserDto user, Integer typeId);

	Collection<GroupDto> findObjectsWhereUserHasPermission(UserDto user, Integer typeId, Integer projectId);

	Collection<GroupDto> findObjectsWhereUserHasPermission(UserDto user, Integer typeId, Integer projectId, Collection<?> permissions);

	Collection<GroupDto> findObjectsWhereUserHasPermission(UserDto user, Integer typeId, Integer projectId, Collection<?> permissions, boolean includeLinkedRoles);

	Map<PermissionDto, Set<RoleDto>> findSupportedPermissions(GroupDto group);

	Map<PermissionDto, Set<RoleDto>> findSupportedPermissions(Integer groupId, Integer roleId);

	Map<PermissionDto, Set<RoleDto>> findGrantedPermissions(GroupDto group);

	Map<Integer, Map<Integer, List<PermissionDto>>> findProjectObjectPermissionsByMember(UserDto user, Integer projectId, List<Integer> objectTypes, Integer memberId, boolean includeLinkedRoles);

	Map<Integer, Map<Integer, List<PermissionDto>>> findProjectObjectPermissionsByRole(UserDto user, Integer projectId, List<Integer> objectTypes, Integer roleId);
}
