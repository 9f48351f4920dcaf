/*
 * Reads and writes the rows that grant a permission to a role within a group, using named iBATIS
 * SQL map statements. Writes go through the inherited create, batch and delete helpers or through
 * an explicit transaction, and then reset SessionCache. Replace-style updates delete first and
 * insert second inside one transaction. Reads turn DTOs or ids into id lists with
 * PersistenceUtils.grabIds and run findList, which is overridden here to swap each row's
 * permission for the one loaded by the PermissionDao delegate. Static helpers then filter the rows
 * or group them into maps keyed by role or permission. One shared instance is built at class load
 * and returned by getInstance.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.PermissionDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.PermissionMapping;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * iBATIS SQL map based GroupRolePermissionDao implementation.
 */
public class GroupRolePermissionDaoImpl extends AbstractDao implements GroupRolePermissionDao {

	/** Log4j instance. */
	private static final Logger logger = Logger.getLogger(GroupRolePermissionDaoImpl.class);

	/** Delegate dao to lookup permission. */
	private PermissionDao permissionDao = PermissionDaoImpl.getInstance();

	/**
	 * Built when the class loads; the constructor then stores itself here, so this field holds the
	 * most recently constructed instance, including any subclass instance.
	 */
	private static GroupRolePermissionDao instance = new GroupRolePermissionDaoImpl();

	/**
	 * Registers the newly created object as the shared instance.
	 */
	protected GroupRolePermissionDaoImpl() {
		// Each construction, the static initializer's included, overwrites the shared instance
		// that getInstance returns.
		instance = this;
	}

	/**
	 * Returns whichever instance was constructed last, not necessarily one of this exact class.
	 */
	public static GroupRolePermissionDao getInstance() {
		return instance;
	}

	/**
	 * The delegate used by findList and findProjectObjectPermissions to load full permission
	 * objects by id.
	 */
	public PermissionDao getPermissionDao() {
		return permissionDao;
	}

	/**
	 * Replacing the delegate changes how every later read resolves permissions, because the
	 * overridden findList looks each permission up through it.
	 */
	public void setPermissionDao(PermissionDao permissionDao) {
		this.permissionDao = permissionDao;
	}

	/**
	 * Inserts one row with the createGroupRolePermission statement, then resets SessionCache.
	 */
	public void create(GroupRolePermissionDto groupRolePermission) {
		create("createGroupRolePermission", groupRolePermission);
		SessionCache.reset();
	}

	/**
	 * Inserts all rows through the inherited batch helper with the same statement, then resets
	 * SessionCache once for the whole collection.
	 */
	public void create(Collection<GroupRolePermissionDto> groupRolePermissions) {
		batch(1, "createGroupRolePermission", groupRolePermissions);
		SessionCache.reset();
	}

	/**
	 * Runs the protected copy helper with the initGroupRolePermissions statement and no mappings;
	 * the helper returns without doing anything when either group is null or both denote the same
	 * group.
	 */
	public void init(GroupDto source, GroupDto target, Collection<PermissionDto> permissions) {
		// change scope of permissions to target group
		create("initGroupRolePermissions", source, target, permissions, null);
	}

	/**
	 * Same as init but with the copyGroupRolePermissions statement; per the helper's contract, a
	 * null or empty permission collection copies all permissions.
	 */
	public void copy(GroupDto source, GroupDto target, Collection<PermissionDto> permissions) {
		// change scope of permissions to target group
		create("copyGroupRolePermissions", source, target, permissions, null);
	}

	/**
	 * Passes the mappings on; the helper adds them to the parameters only when they are non-null
	 * and non-empty.
	 */
	public void copy(GroupDto source, GroupDto target, Collection<PermissionDto> permissions, Collection<PermissionMapping> mappings) {
        // change scope of permissions to target group, or map/put to other permissions
        create("copyGroupRolePermissions", source, target, permissions, mappings);

    }

    /**
     * Does nothing unless the user and group both have ids and the role name is not blank. Unlike
     * the other writes, it evicts only this group's SessionCache entry instead of resetting the
     * whole cache.
     */
    public void copyDefaultRolePermissionsToCustomUserRole(UserDto user, GroupDto group, String defaultRoleName) {
        if (user != null && user.getId() != null && group != null && group.getId() != null && StringUtils.isNotBlank(defaultRoleName)) {
            Map<String, Object> params = new HashMap<String, Object>(4);
            params.put("userId", user.getId());
            params.put("groupId", group.getId());
            params.put("defaultRoleName", defaultRoleName);
            create("copyDefaultRolePermissionsToCustomUserRole", params);
            // The current SessionCache may be absent, so eviction is skipped when getInstance
            // returns null.
            SessionCache session = SessionCache.getInstance();
            if (session != null) {
                session.remove(group.getTypeId(), group.getObjectId());
            }
        }
    }

    /**
	 * Copies the role permissions of the source group to the target group, using the given SQL map statement.
	 * Groups are identified either by id or by type_id and object_id.
	 *
	 * @param sqlId
	 * 		is the SQL map statement to execute
	 * @param source
	 * 		the source group
	 * @param target
	 * 		the target group
	 * @param permissions
	 * 		filters which permissions are copied. if null all permissions copied
	 * @param mappings
	 * 		optional permission mappings
	 */
	protected void create(String sqlId, GroupDto source, GroupDto target, Collection<PermissionDto> permissions, Collection<PermissionMapping> mappings) {
		// This is a reference check only; groups that are different objects but share an id or a
		// type/object pair are caught by the checks below.
		if ((source == null) || (target == null) || (source == target)) {
			return;
		}
		Map<String, Object> param = new HashMap<String, Object>(8);
		// A source id takes priority; type_id and object_id are used only when the id is null, and
		// both must then be present.
		if (source.getId() != null) {
			param.put("source_group_id", source.getId());
		} else if ((source.getTypeId() == null) || (source.getObjectId() == null)){
			getLogger().warn("Neither source group id nor type_id and object_id are specified");
			return;
		} else {
			param.put("source_type_id", source.getTypeId());
			param.put("source_object_id", source.getObjectId());
		}
		// now target group
		if (target.getId() != null) {
			// When the source has no id, source.getId() is null and this comparison is false. For
			// example, a target with id 7 and a source given only as type 2, object 5 passes here
			// even if that pair names group 7.
			if (target.getId().equals(source.getId())) {
				getLogger().warn("Source and target group are the same");
				return;
			}
			param.put("target_group_id", target.getId());
		} else if ((target.getTypeId() == null) || (target.getObjectId() == null)){
			getLogger().warn("Neither target group id nor type_id and object_id are specified");
			return;
		} else if (target.getTypeId().equals(source.getTypeId()) && target.getObjectId().equals(source.getObjectId())) {
			getLogger().warn("Source and target group are the same");
			return;
		} else {
			param.put("target_type_id", target.getTypeId());
			param.put("target_object_id", target.getObjectId());
		}
		// A null or empty permission list leaves out the "permissions" key, which by the method
		// contract means every permission is copied.
		List<Integer> permissionIds = PersistenceUtils.grabIds(permissions);
		if ((permissionIds != null) && !permissionIds.isEmpty()) {
			param.put("permissions", permissionIds);
		}
        if (mappings != null && !mappings.isEmpty()) {
            param.put("mappings", mappings);
        }
		// Runs the inherited create with the parameter map, then resets SessionCache so later
		// reads rebuild any cached permissions.
		create(sqlId, param);
		SessionCache.reset();
	}

	/**
	 * Replaces all rows of one group. Everything for the group is deleted, whatever its role or
	 * permission, and then the given rows are inserted, all in one transaction. A null or empty
	 * collection just clears the group.
	 */
	public void update(Integer groupId, Collection<GroupRolePermissionDto> permissions) {
		if (groupId == null) {
			return;
		}
		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			sqlMap.startTransaction();
			String sqlId = "deleteGroupRolePermission";
			Map<String, Object> params = new HashMap<String, Object>(2);
			// The delete statement takes id lists, so the single id is wrapped; no roleId or
			// permissionId key means rows of every role and permission are removed.
			params.put("groupId", PersistenceUtils.createSingleItemList(groupId));
			getLogger().info(sqlId + " params: " + params);
			sqlMap.delete(sqlId, params);
			if ((permissions != null) && !permissions.isEmpty()) {
				sqlId = "createGroupRolePermission";
				getLogger().info(sqlId + " permissions: " + permissions.size());
				GroupDto group = new GroupDto(groupId);
				for (GroupRolePermissionDto p : permissions) {
                    // Rebinds each row to this group by id. This changes the caller's DTOs in
                    // place, and a row built for another group is moved here.
                    if (!IdentifiableDto.equals(p.getGroup(), group)) {
                        p.setGroup(group);
                    }
				}
				batch(1, sqlId, permissions);
			}
			// Commits the delete and inserts together; the cache reset follows only after a
			// successful commit.
			sqlMap.commitTransaction();
			SessionCache.reset();
		} catch (SQLException ex) {
			// SQL failures are logged and rethrown as the unchecked PersistenceException, so
			// callers see no checked exception.
			getLogger().error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		} finally {
			// endTransaction always runs; in iBATIS it rolls back when commitTransaction was not
			// reached, so a failed insert also undoes the delete.
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				getLogger().fatal("iBATIS exception", ex);
			}
		}
	}

	/**
	 * Wraps the single group id in a list and uses the multi-group replace below.
	 */
	public void update(Integer groupId, Collection<?> roleIds, Collection<PermissionDto> permissions) {
		update(PersistenceUtils.createSingleItemList(groupId), roleIds, permissions);
	}

	/**
	 * Replaces the permissions of every listed group and role pair. If either the group or the
	 * role ids are null or empty, the method returns before deleting anything. All permissions of
	 * those pairs are deleted, then the cross product is inserted as granted rows. For example, 2
	 * groups, 3 roles and 4 permissions give 24 new rows.
	 */
	public void update(Collection<?> groups, Collection<?> roles, Collection<PermissionDto> permissions) {
		List<Integer> groupIds = PersistenceUtils.grabIds(groups);
		if ((groupIds == null) || groupIds.isEmpty()) {
			return;
		}
		List<Integer> roleIds = PersistenceUtils.grabIds(roles);
		if ((roleIds == null) || roleIds.isEmpty()) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("groupId", groupIds);
		params.put("roleId", roleIds);
		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			sqlMap.startTransaction();
			String sqlId = "deleteGroupRolePermission";
			getLogger().info(sqlId + " params: " + params);
			sqlMap.delete(sqlId, params);
			if ((permissions != null) && !permissions.isEmpty()) {
				// The capacity is the full cross-product size; permissions skipped below just
				// leave the list shorter.
				List<GroupRolePermissionDto> groupRolePermissions = new ArrayList<GroupRolePermissionDto>(groupIds.size() * roleIds.size() * permissions.size());
				for (Integer groupId : groupIds) {
					GroupDto group = new GroupDto(groupId);
					for (Integer roleId : roleIds) {
						RoleDto role = new RoleDto(roleId);
						for (PermissionDto permission : permissions) {
							// Permissions that are null or have no id are skipped; if every one is
							// skipped, the pairs are only cleared.
							if ((permission != null) && (permission.getId() != null)) {
								groupRolePermissions.add(new GroupRolePermissionDto(group, role, permission, true));
							}
						}
					}
				}
				if (!groupRolePermissions.isEmpty()) {
					sqlId = "createGroupRolePermission";
					getLogger().info(sqlId + ": " + groupRolePermissions.size());
					batch(1, sqlId, groupRolePermissions);
				}
			}
			sqlMap.commitTransaction();
			SessionCache.reset();
		} catch (SQLException ex) {
			getLogger().error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		} finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				getLogger().fatal("iBATIS exception", ex);
			}
		}
	}

	/**
	 * Null role and permission mean all rows of the group are deleted.
	 */
	public void deleteByGroupId(Integer groupId) {
		deleteGroupRolePermission(groupId, null, null);
	}

	public void deleteByGroupId(Collection<?> groupIds) {
		// Accepts DTOs or ids, since grabIds reduces them to an id list; nothing is deleted when
		// it yields nothing.
		groupIds = PersistenceUtils.grabIds(groupIds);
		if ((groupIds == null) || groupIds.isEmpty()) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("groupId", groupIds);
		// The cache is reset only when at least one row was removed.
		if (delete("deleteGroupRolePermission", params) > 0) {
			SessionCache.reset();
		}
	}

	/**
	 * The group id is required; each non-null role or permission id narrows the delete. All values
	 * are wrapped as one-item lists because the statement takes lists.
	 */
	public void deleteGroupRolePermission(Integer groupId, Integer roleId, Integer permissionId) {
		if (groupId == null) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("groupId", PersistenceUtils.createSingleItemList(groupId));
		if (roleId != null) {
			params.put("roleId", PersistenceUtils.createSingleItemList(roleId));
		}
		if (permissionId != null) {
			params.put("permissionId", PersistenceUtils.createSingleItemList(permissionId));
		}
		if (delete("deleteGroupRolePermission", params) > 0) {
			SessionCache.reset();
		}
	}

	/**
	 * Null permission ids mean no permission filter, so every permission of the role within the
	 * group is returned.
	 */
	public List<GroupRolePermissionDto> findByGroupAndRoleId(Integer groupId, Integer roleId) {
		return findByGroupAndRolePermissionId(groupId, roleId, (List<Integer>) null);
	}

	public List<GroupRolePermissionDto> findByGroupAndRoleId(Integer groupId, Collection<?> roleIds) {
		return findByGroupAndRolePermissionId(groupId, roleIds, (List<Integer>) null);
	}

	/**
	 * Wraps both single ids as lists and falls through to the fully general finder.
	 */
	public List<GroupRolePermissionDto> findByGroupAndRolePermissionId(Integer groupId, Integer roleId, Integer permissionId) {
		List<Integer> roleIds = PersistenceUtils.createSingleItemList(roleId);
		List<Integer> permissionIds = PersistenceUtils.createSingleItemList(permissionId);
		return findByGroupAndRolePermissionId(groupId, roleIds, permissionIds);
	}

	public List<GroupRolePermissionDto> findByGroupAndRolePermissionId(Integer groupId, Integer roleId, Collection<?> permissionIds) {
		List<Integer> roleIds = PersistenceUtils.createSingleItemList(roleId);
		return findByGroupAndRolePermissionId(groupId, roleIds, permissionIds);
	}

	public List<GroupRolePermissionDto> findByGroupAndRolePermissionId(Integer groupId, Collection<?> roleIds, Integer permissionId) {
		List<Integer> permissionIds = PersistenceUtils.createSingleItemList(permissionId);
		return findByGroupAndRolePermissionId(groupId, roleIds, permissionIds);
	}

	/**
	 * Wraps the group id and defers to the collection-based finder, where all filtering happens.
	 */
	public List<GroupRolePermissionDto> findByGroupAndRolePermissionId(Integer groupId, Collection<?> roleIds, Collection<?> permissionIds) {
		List<Integer> groupIds = PersistenceUtils.createSingleItemList(groupId);
		return findByGroupAndRolePermissionId(groupIds, roleIds, permissionIds);
	}

	/**
	 * Groups and roles are required, and null or empty lists give an empty result. Permission ids
	 * are optional: null means no filter and empty means no match. The query filters only by group
	 * and role; the permission filter runs in memory afterwards. For example, roles [4] with
	 * permissions [10, 11] keep only the fetched role-4 rows whose permission id is 10 or 11.
	 */
	public List<GroupRolePermissionDto> findByGroupAndRolePermissionId(Collection<?> groupIds, Collection<?> roleIds, Collection<?> permissionIds) {
		groupIds = PersistenceUtils.grabIds(groupIds);
		if ((groupIds == null) || groupIds.isEmpty()) {
			return Collections.emptyList();
		}
		roleIds = PersistenceUtils.grabIds(roleIds);
		if ((roleIds == null) || roleIds.isEmpty()) {
			return Collections.emptyList();
		}
		permissionIds = PersistenceUtils.grabIds(permissionIds);
		if ((permissionIds != null) && permissionIds.isEmpty()) {
			return Collections.emptyList();
		}
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("groups", groupIds);
		params.put("roleId", roleIds);
		// This goes through the overridden findList, so permissions are already resolved when they
		// are compared by id below.
		List<GroupRolePermissionDto> result = findList("findGroupRolePermission", params);
		if (!result.isEmpty() && (permissionIds != null) && !permissionIds.isEmpty()) {
			List<GroupRolePermissionDto> data = new ArrayList<GroupRolePermissionDto>(result.size());
			for (GroupRolePermissionDto grp : result) {
				if ((grp != null) && (grp.getPermission() != null) && permissionIds.contains(grp.getPermission().getId())) {
					data.add(grp);
				}
			}
			result = data;
		}
		return result;
	}

	/**
	 * Queries by role alone, with no group restriction, so rows from every group with this role
	 * are returned.
	 */
	public List<GroupRolePermissionDto> findByRoleId(Integer roleId) {
		List<Integer> rolesIds = PersistenceUtils.createSingleItemList(roleId);
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("roleId", rolesIds);
		List<GroupRolePermissionDto> result = findList("findGroupRolePermission", params);
		return result;
	}

	public List<RoleDto> findRolesByGroupAndPermission(Integer groupId, PermissionDto permission) {
		return findRolesByGroupAndPermissions(groupId, PersistenceUtils.createSingleItemList(permission));
	}

	/**
	 * Unlike the finder above, a null or empty permission collection here means no permission
	 * filter. The group id is passed as a scalar, not a list.
	 */
	public List<RoleDto> findRolesByGroupAndPermissions(Integer groupId, Collection<?> permissions) {
		List<RoleDto> result = Collections.emptyList();
		if (groupId == null) {
			return result;
		}
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("groupId", groupId);
		permissions = PersistenceUtils.grabIds(permissions);
		if ((permissions != null) && !permissions.isEmpty()) {
			params.put("permissions", permissions);
		}
		result = findList("findRolesByGroupAndPermissions", params);
		return result;
	}

	/**
	 * Groups the default rows of a group type by role name. The LinkedHashMap keeps names in the
	 * order they first appear in the query result. For example, rows for roles A, B, A give the
	 * keys A then B, with two rows under A.
	 */
	public Map<String, List<GroupRolePermissionDto>> findDefaultsByGroupTypeId(Integer typeId) {
		Map<String, List<GroupRolePermissionDto>> map = new LinkedHashMap<String, List<GroupRolePermissionDto>>();
		List<GroupRolePermissionDto> found = findListById("findDefaultGroupRolePermissions", typeId);
		for (GroupRolePermissionDto perm : found) {
			// Rows whose role is missing or has a blank name cannot be keyed and are dropped.
			if ((perm.getRole() == null) || StringUtils.isBlank(perm.getRole().getName())) {
				continue;
			}
			List<GroupRolePermissionDto> rolePermissions = map.get(perm.getRole().getName());
			if (rolePermissions == null) {
				map.put(perm.getRole().getName(), rolePermissions = new ArrayList<GroupRolePermissionDto>());
			}
			rolePermissions.add(perm);
		}
		return map;
	}

	/**
	 * A blank role name means no role filter; the group type id is always put, even when it is
	 * null.
	 */
	public List<GroupRolePermissionDto> findDefaultsByRoleNameAndTypeId(String roleName, Integer groupTypeId) {
		Map<String, Object> params = new HashMap<String, Object>(4);
		if (StringUtils.isNotBlank(roleName)) {
			params.put("roleName", roleName);
		}
		params.put("groupTypeId", groupTypeId);
		return (List<GroupRolePermissionDto>) findList("findDefaultRolePermission", params);
	}

	public List<GroupRolePermissionDto> findAll() {
		throw new UnsupportedOperationException();
	}

	public List<GroupRolePermissionDto> findAll(UserDto user) {
		throw new UnsupportedOperationException();
	}

	/**
	 * A positive typeId makes objectIds object ids of that type; otherwise they are taken as group
	 * ids under the "groups" key. Rows are nested as group, then role, then permissions. Unlike
	 * groupByRole, rows here are not checked for isGranted.
	 */
	public Map<GroupDto, Map<RoleDto, List<PermissionDto>>> getGroupRolePermissions(Integer typeId, Collection<?> objectIds) {
		Map<GroupDto, Map<RoleDto, List<PermissionDto>>> result = Collections.emptyMap();
		objectIds = PersistenceUtils.grabIds(objectIds);
		if ((objectIds == null) || objectIds.isEmpty()) {
			return result;
		}
		Map<String, Object> params = new HashMap<String, Object>(2);
		if ((typeId != null) && (typeId > 0)) {
			params.put("type_id", typeId);
			params.put("objectIds", objectIds);
		} else {
			params.put("groups", objectIds);
		}
		List<GroupRolePermissionDto> found = findList("findGroupPermissions", params);
		if (!found.isEmpty()) {
			// A sizing guess that assumes about two rows per group; the map grows as needed.
			result = new HashMap<GroupDto, Map<RoleDto, List<PermissionDto>>>(found.size() / 2 + 1);
			for (GroupRolePermissionDto grp : found) {
				Map<RoleDto, List<PermissionDto>> obj = result.get(grp.getGroup());
				if (obj == null) {
					result.put(grp.getGroup(), obj = new HashMap<RoleDto, List<PermissionDto>>());
				}
				List<PermissionDto> perm = obj.get(grp.getRole());
				if (perm == null) {
					obj.put(grp.getRole(), perm = new ArrayList<PermissionDto>());
				}
				perm.add(grp.getPermission());
			}
		}
		return result;
	}

	public Map<RoleDto, List<PermissionDto>> getGroupRolePermissions(GroupDto group) {
		return getGroupRolesWithPermissions(group, null);
	}

	/**
	 * The group must have an id, or else both a type id and an object id. Permissions are
	 * optional: null means all and empty gives an empty map. Only granted rows with a role id
	 * survive, through groupByRole.
	 */
	public Map<RoleDto, List<PermissionDto>> getGroupRolesWithPermissions(GroupDto group, Collection<?> permissions) {
		Map<RoleDto, List<PermissionDto>> result = Collections.emptyMap();
		permissions = PersistenceUtils.grabIds(permissions);
		// && binds tighter than ||, so this is: group is null, or group has no id and lacks either
		// the object id or the type id.
		if ((group == null) || (group.getId() == null) && ((group.getObjectId() == null) || (group.getTypeId() == null))) {
		    return result;
		}
		if ((permissions != null) && permissions.isEmpty()) {
			return result;
		}
		Map<String, Object> params = new HashMap<String, Object>(4);
		if (group.getId() != null) {
			params.put("groups", PersistenceUtils.createSingleItemList(group.getId()));
		} else {
			params.put("type_id", group.getTypeId());
			params.put("object_id", group.getObjectId());
		}
		if (permissions != null) {
			params.put("permissions", permissions);
		}
		List<GroupRolePermissionDto> found = findList("findGroupPermissions", params);
		result = groupByRole(found);
		return result;
	}

	/**
	 * Same group rules as above, but role ids filter the query and the raw rows are returned
	 * without grouping; null means all roles and empty means none. The group id goes under
	 * "group_id" as a scalar, not under the "groups" list key.
	 */
	public List<GroupRolePermissionDto> findGroupRolePermissions(GroupDto group, Collection<?> roleIds) {
		List<GroupRolePermissionDto> result = Collections.emptyList();
		roleIds = PersistenceUtils.grabIds(roleIds);
		if ((group == null)
                || (group.getId() == null) && ((group.getObjectId() == null) || (group.getTypeId() == null))
                || (roleIds != null) && roleIds.isEmpty()) {
			return result;
		}
		Map<String, Object> params = new HashMap<String, Object>(4);
		if (group.getId() != null) {
			params.put("group_id", group.getId());
		} else {
			params.put("type_id", group.getTypeId());
			params.put("object_id", group.getObjectId());
		}
		if (roleIds != null) {
			params.put("roles", roleIds);
		}
		result = findList("findGroupPermissions", params);
		return result;
	}

	/**
	 * Finds the rows through which the user holds permissions in one group. The group is
	 * identified by id, or else by type and object id. Permissions that are null mean all, and
	 * empty gives an empty result.
	 */
	public Collection<GroupRolePermissionDto> findUserGroupPermissions(UserDto user, GroupDto group, Collection<?> permissions, boolean includeLinkedRoles) {
	    Collection<GroupRolePermissionDto> result = Collections.emptyList();
	    List<Integer> permissionIds = PersistenceUtils.grabIds(permissions);
	    if (user == null
	    	|| user.getId() == null
		    || group == null
		    || (group.getId() == null) && ((group.getObjectId() == null) || (group.getTypeId() == null))
		    || ((permissionIds != null) && permissionIds.isEmpty())) {
            return result;
        }
        Map<String, Object> params = new HashMap<String, Object>(4);
        params.put("user_id", user.getId());
        if (group.getId() != null) {
            params.put("group_id", group.getId());
        } else {
            params.put("type_id", group.getTypeId());
            params.put("object_id", group.getObjectId());
        }
        // Linked roles are never requested for the account group type. A group given only by id
        // has a null type id here, so the comparison is false and the caller's flag is kept.
        params.put("includeLinkedRoles", includeLinkedRoles && !GroupDto.ACCOUNT_GROUP.getTypeId().equals( group.getTypeId() ));
        if (permissionIds != null) {
            params.put("permissions", permissionIds);
        }
        result = findList("findUserGroupPermissions", params);
        return result;
    }

    /**
     * A null type id makes the objects be treated as group ids.
     */
    public Collection<GroupRolePermissionDto> findUserGroupPermissions(UserDto user, Collection<?> groups,
            Collection<?> permissions, boolean includeLinkedRoles) {
        return findUserObjectPermissions(user, null, groups, permissions, includeLinkedRoles);
    }

    /**
     * Like the group-based lookup, but over many objects: a positive typeId means objectIds are
     * object ids of that type, and otherwise they are group ids. includeLinkedRoles is passed
     * unchanged, with no account-group exception.
     */
    public Collection<GroupRolePermissionDto> findUserObjectPermissions(UserDto user, Integer typeId,
			Collection<?> objectIds, Collection<?> permissions, boolean includeLinkedRoles) {
		Collection<GroupRolePermissionDto> result = Collections.EMPTY_LIST;
		objectIds = PersistenceUtils.grabIds(objectIds);
		List<Integer> permissionIds = PersistenceUtils.grabIds(permissions);
		if (user == null || user.getId() == null || objectIds == null || objectIds.isEmpty()) {
            return result;
        }
        if (permissionIds != null && permissionIds.isEmpty()) {
            return result;
        }
        Map<String, Object> params = new HashMap<String, Object>(8);
        params.put("user_id", user.getId());
        if ((typeId != null) && (typeId > 0)) {
            params.put("type_id", typeId);
            params.put("objectIds", objectIds);
        } else {
            params.put("groups", objectIds);
        }
        if (permissionIds != null) {
            params.put("permissions", permissionIds);
        }
        params.put("includeLinkedRoles", includeLinkedRoles);
        result = findList("findUserGroupPermissions", params);
        return result;
    }

    /**
     * Defaults to no project, no permission filter and linked roles included, through the
     * overloads below.
     */
    public Collection<GroupDto> findObjectsWhereUserHasPermission(UserDto user, Integer typeId) {
        return findObjectsWhereUserHasPermission(user, typeId, null, null);
    }

    public Collection<GroupDto> findObjectsWhereUserHasPermission(UserDto user, Integer typeId, Integer projectId) {
        return findObjectsWhereUserHasPermission(user, typeId, projectId, null);
    }

    public Collection<GroupDto> findObjectsWhereUserHasPermission(UserDto user, Integer typeId, Integer projectId,
            Collection<?> permissions) {
        return findObjectsWhereUserHasPermission(user, typeId, projectId, permissions, true);
    }

    /**
     * Returns an empty list unless the user has an id, a type id is given, and the permission
     * filter is null or non-empty. The project id restricts the query only when it is positive.
     */
    public Collection<GroupDto> findObjectsWhereUserHasPermission(UserDto user, Integer typeId, Integer projectId,
            Collection<?> permissions, boolean includeLinkedRoles) {
        Collection<GroupDto> result = Collections.EMPTY_LIST;
        permissions = PersistenceUtils.grabIds(permissions);
        if (user != null && user.getId() != null && typeId != null && ((permissions == null) || !permissions.isEmpty())) {
            Map<String, Object> params = new HashMap<String, Object>(8);
            params.put("userId", user.getId());
            params.put("typeId", typeId);
            if (projectId != null && projectId > 0) {
                params.put("projectId", projectId);
            }
            if (permissions != null) {
                params.put("permissionId", permissions);
            }
            params.put("includeLinkedRoles", includeLinkedRoles);
            result = findList("findGrantedGroup", params);
        }
        return result;
    }

    /**
     * Only the group id is used; a null group, or a group without an id, yields an empty map.
     */
    public Map<PermissionDto, Set<RoleDto>> findSupportedPermissions(GroupDto group) {
        return (group != null) ? findSupportedPermissions(group.getId(), null) : Collections.EMPTY_MAP;
    }

    /**
     * Groups the supported permissions of a group, optionally for one role, by permission. A
     * permission with no granted role still appears, mapped to an empty set.
     */
    public Map<PermissionDto, Set<RoleDto>> findSupportedPermissions(Integer groupId, Integer roleId) {
        Map<PermissionDto, Set<RoleDto>> result = Collections.EMPTY_MAP;
        if (groupId != null) {
            Map<String, Object> params = new HashMap<String, Object>(4);
            params.put("group_id", groupId);
            if (roleId != null) {
                params.put("roleId", roleId);
            }
            List<GroupRolePermissionDto> found = findList("findSupportedPermission", params);
            result = groupByPermission(found);
        }
        return result;
    }

	/**
	 * Same group identification rules as the other finders. It queries findGroupRolePermission
	 * with scalar "group_id" or type and object keys, then groups the rows by permission.
	 */
	public Map<PermissionDto, Set<RoleDto>> findGrantedPermissions(GroupDto group) {
	    Map<PermissionDto, Set<RoleDto>> result = Collections.emptyMap();
		if ((group == null) || (group.getId() == null) && ((group.getTypeId() == null) || (group.getObjectId() == null))) {
		    return result;
		}
		Map<String, Object> params = new HashMap<String, Object>(4);
		if (group.getId() != null) {
			params.put("group_id", group.getId());
		} else {
			params.put("type_id", group.getTypeId());
			params.put("object_id", group.getObjectId());
		}
		List<GroupRolePermissionDto> found = findList("findGroupRolePermission", params);
		result = groupByPermission(found);
		return result;
	}

	/**
	 * Finds the permissions of a project member, grouped by type id and field id.
	 *
	 * @param user
	 * @param projectId
	 * @param objectTypes
	 * @param memberId
	 * @param includeLinkedRoles
	 * @return permissions grouped by type id and field id
	 */
	public Map<Integer, Map<Integer, List<PermissionDto>>> findProjectObjectPermissionsByMember(UserDto user, Integer projectId,
			List<Integer> objectTypes, Integer memberId, boolean includeLinkedRoles) {
		// The member id, not the user argument, is what filters the rows, under the "user_id" key.
		// An empty type list gives an empty map, while null means all types.
		if ((projectId == null)
		        || (memberId == null)
		        || ((objectTypes != null) && objectTypes.isEmpty())) {
			return Collections.emptyMap();
		}
		Map<String, Object> params = new HashMap<String, Object>(8);
		params.put("user_id", memberId);
		params.put("includeLinkedRoles", includeLinkedRoles);
		return findProjectObjectPermissions(user, projectId, objectTypes, params);
	}

	/**
	 * Finds the permissions of a project role, grouped by type id and field id.
	 *
	 * @param user
	 * @param projectId
	 * @param objectTypes
	 * @param roleId
	 * @return permissions grouped by type id and field id
	 */
	public Map<Integer, Map<Integer, List<PermissionDto>>> findProjectObjectPermissionsByRole(UserDto user, Integer projectId,
			List<Integer> objectTypes, Integer roleId) {
		// Filters by role id in the given project; empty object types give an empty map, while
		// null means all types.
		if ((projectId == null)
		        || (roleId == null)
		        || ((objectTypes != null) && objectTypes.isEmpty())) {
			return Collections.emptyMap();
		}
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("role_id", roleId);
		return findProjectObjectPermissions(user, projectId, objectTypes, params);
	}

	/**
	 * Rows carry a type id, a field id and an int value holding a permission id. Each id is loaded
	 * through permissionDao and nested as type id, then field id, then permissions. Ids that fail
	 * to resolve are skipped.
	 */
	protected Map<Integer, Map<Integer, List<PermissionDto>>> findProjectObjectPermissions(UserDto user, Integer projectId,
			List<Integer> objectTypes, Map<String, Object> params) {
		if ((projectId == null)
		        || ((objectTypes != null) && objectTypes.isEmpty())) {
			return Collections.emptyMap();
		}
		// Writes into the caller's parameter map, which the two public wrappers build fresh for
		// each call.
		params.put("proj_id", projectId);
		if (objectTypes != null) {
			params.put("type_id", objectTypes);
		}

		// Calls the superclass directly, so the override's per-row resolution is bypassed; these
		// rows are not GroupRolePermissionDto and are resolved in the loop below.
		List<IdentifiableFieldValueDto> found = (List<IdentifiableFieldValueDto>) super.findList("findProjectObjectPermissions", params);
		if ((found == null) || found.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<Integer, Map<Integer, List<PermissionDto>>> result = new HashMap<Integer, Map<Integer, List<PermissionDto>>>();
		for (IdentifiableFieldValueDto objPerm : found) {
			PermissionDto perm = permissionDao.findById(objPerm.getIntValue());
			if (perm != null) {
				Map<Integer, List<PermissionDto>> group = result.get(objPerm.getTypeId());
				if (group == null) {
					result.put(objPerm.getTypeId(), group = new HashMap<Integer, List<PermissionDto>>());
				}
				List<PermissionDto> objPerms = group.get(objPerm.getFieldId());
				if (objPerms == null) {
					group.put(objPerm.getFieldId(), objPerms = new ArrayList<PermissionDto>());
				}
				objPerms.add(perm);
			}
		}
		return result;
	}

	/**
	 * Filters by specified roles. A null role collection means no filter.
	 *
	 * @param found
	 * 		is required collection of grps
	 * @param roles
	 * 		filtered, for no filters specify null. Empty means no roles.
	 * @return the entries with the specified roles
	 */
	public static List<GroupRolePermissionDto> filterByRoles(Collection<GroupRolePermissionDto> found, Collection<Integer> roles) {
		// With a null roles collection, every non-null row is kept, whether or not it is granted.
		List<GroupRolePermissionDto> result = Collections.emptyList();
		if ((found == null) || found.isEmpty() || ((roles != null) && roles.isEmpty())) {
			return result;
		}
		result = new ArrayList<GroupRolePermissionDto>(found.size());
		for (GroupRolePermissionDto grp : found) {
			// When filtering, rows with no role are dropped. For example, roles [3] keep only rows
			// whose role id is 3.
			if ((grp != null) && ((roles == null) || ((grp.getRole() != null) && roles.contains(grp.getRole().getId())))) {
				result.add(grp);
			}
		}
		return result;
	}

	/**
	 * Group granted permissions by roles. Entries without role or role id are skipped. Original order is
	 * not guaranteed.
	 *
	 * @param found
	 * 		contains role values
	 * @return grouped by roles
	 */
	public static Map<RoleDto, List<PermissionDto>> groupByRole(Collection<GroupRolePermissionDto> found) {
		// Keys are RoleDto objects, so the grouping follows RoleDto's own equality.
		Map<RoleDto, List<PermissionDto>> result = Collections.emptyMap();
		if ((found == null) || found.isEmpty()) {
			return result;
		}
		result = new HashMap<RoleDto, List<PermissionDto>>(found.size() / 2 + 1);
		for (GroupRolePermissionDto grp : found) {
			RoleDto role = grp.getRole();
			// Rows that are not granted, or whose role has no id, are skipped.
			if (grp.isGranted() && (role != null) && (role.getId() != null)) {
				List<PermissionDto> perm = result.get(role);
				if (perm == null) {
					result.put(role, perm = new ArrayList<PermissionDto>());
				}
				perm.add(grp.getPermission());
			}
		}
		return result;
	}

	/**
	 * A null permission collection returns found itself, granted or not; an empty collection
	 * returns an empty list. Otherwise only granted rows whose permission id is listed are kept.
	 * For example, [5] keeps granted rows with permission 5 and drops a revoked one.
	 */
	public static Collection<GroupRolePermissionDto> filterByPermissions(Collection<GroupRolePermissionDto> found, Collection<Integer> permissions) {
		Collection<GroupRolePermissionDto> result = ((permissions != null) && permissions.isEmpty()) ? Collections.EMPTY_LIST : found;
		if ((found == null) || found.isEmpty() || ((permissions == null) || permissions.isEmpty())) {
			return result;
		}
		List<GroupRolePermissionDto> filtered = new ArrayList<GroupRolePermissionDto>(found.size());
		for (GroupRolePermissionDto grp : found) {
			if ((grp != null) && grp.isGranted() && (grp.getPermission() != null) && permissions.contains(grp.getPermission().getId()))
				filtered.add(grp);
		}
		result = filtered;
		return result;
	}

	/**
	 * A null predicate returns found unchanged; otherwise the predicate is applied to each row's
	 * group, and rows that are not granted are dropped.
	 */
	public static Collection<GroupRolePermissionDto> filterByGroup(Collection<GroupRolePermissionDto> found, Predicate groups) {
		Collection<GroupRolePermissionDto> result = found;
		if ((found == null) || found.isEmpty() || (groups == null)) {
			return result;
		}
		List<GroupRolePermissionDto> filtered = new ArrayList<GroupRolePermissionDto>(found.size());
		for (GroupRolePermissionDto grp : found) {
			if ((grp != null) && grp.isGranted() && groups.evaluate(grp.getGroup()))
				filtered.add(grp);
		}
		result = filtered;
		return result;
	}

	/**
	 * Not duplicates are returned and a key entry is mapped to the set of granted roles.
	 *
	 * @param found
	 * 		is source collection
	 * @return a map of distinct permissions to their granted roles, order is not guaranteed
	 */
	public static Map<PermissionDto, Set<RoleDto>> groupByPermission(Collection<GroupRolePermissionDto> found) {
		// Every row with a permission id creates a key, even when its role is not granted. For
		// example, a revoked row for permission 8 yields the key 8 with an empty set.
		Map<PermissionDto, Set<RoleDto>> result = Collections.emptyMap();
		if ((found == null) || found.isEmpty()) {
			return result;
		}
		// Initial capacity follows the row count but is capped at 32; the map grows beyond that as
		// needed.
		result = new HashMap<PermissionDto, Set<RoleDto>>(Math.min(found.size(), 32));
		for (GroupRolePermissionDto grp : found) {
			PermissionDto perm = grp.getPermission();
			if ((perm == null) || (perm.getId() == null)) {
				continue;
			}
			Set<RoleDto> roles = result.get(perm);
			if (roles == null) {
				result.put(perm, roles = new HashSet<RoleDto>());
			}
			RoleDto role = grp.getRole();
			// Only granted rows whose role has an id add a role; the set removes duplicates.
			if (grp.isGranted() && (role != null) && (role.getId() != null)) {
				roles.add(role);
			}
		}
		return result;
	}

	@Override
	protected List findList(String sqlElement, Map param) {
		List<?> result = super.findList(sqlElement, param);
		if ((result != null) && !result.isEmpty()) {
			for (Object elem : result) {
				if (elem instanceof GroupRolePermissionDto) {
					GroupRolePermissionDto grp = (GroupRolePermissionDto) elem;
					if (grp.getPermission() != null) {
						PermissionDto resolved = permissionDao.findById(grp.getPermission().getId());
						if (resolved != null) {
							grp.setPermission(resolved);
						} else {
							// An unresolved permission is kept as returned by the query and only
							// logged, so the row is not dropped.
							logger.warn("Could not resolve permission: " + grp.getPermission());
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

}
