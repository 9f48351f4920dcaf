/*
 * Stores and queries the links that give a user a role inside a group, through iBATIS mapped
 * statements. Writes run `create` and `delete` in one transaction and reset `SessionCache` when
 * rows change. Reads fetch raw rows, load every referenced role into an `EntityCache` in one bulk
 * call, then build maps keyed by group, role or user. Single-group lookups wrap the id in a
 * one-item list, call the collection form and pick that group's entry, falling back to an empty
 * map. `userDao`, `groupDao` and `groupRolePermissionDao` come only from the setters, so they must
 * be set before `create`, `findAll(UserDto)` or `findUsersWithGroupPermission` run.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.GroupUserRoleDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermissionRoleMemberDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.acl.Acl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class GroupUserRoleDaoImpl extends AbstractDao implements GroupUserRoleDao {

	private static final Logger logger = Logger.getLogger(GroupRolePermissionDaoImpl.class);

	private UserDao userDao;
	private GroupDao groupDao;
	private GroupRolePermissionDao groupRolePermissionDao;
	/**
	 * Shared instance handed out by `getInstance`; its DAO fields stay null until the setters are
	 * called on it.
	 */
	private static GroupUserRoleDao instance = new GroupUserRoleDaoImpl();

	public static GroupUserRoleDao getInstance() {
		return instance;
	}

	@Override
	public void create(Integer groupId, Collection<GroupUserRoleDto> data) {
		// A null group id or a null or empty collection returns at once, without opening a
		// transaction.
		if (groupId == null || data == null || data.isEmpty()) {
			return;
		}
		// `users` keeps each distinct user once, while `roles` gets every item's role, repeats
		// included; both only drive the delete that runs before the insert.
		Set<UserDto> users = new HashSet<UserDto>(8);
		List<RoleDto> roles = new ArrayList<RoleDto>(data.size());
		GroupDto group = new GroupDto(groupId);
		for (GroupUserRoleDto gur : data) {
			UserDto user = gur.getUser();
			if (user != null && user.getId() != null) {
				// Users already seen in this batch, or with an id of zero or less, skip the
				// lookup, so only stored customer accounts face the checks below.
				if (!users.contains(user) && user.getId() > 0) {
					UserDto check = userDao.findById(user.getId());
					if (check != null && check.kindOf(UserType.CUSTOMER)) {
						// A customer can never join the account group, whatever its other
						// memberships.
						if (GroupDto.ACCOUNT_GROUP.equals(group)) {
							throw new UnsupportedOperationException("Customer '" + check.getName() + "' cannot be member in group '" + gur.getRole() + "'");
						}
						//check if customer is already a member in project
						for (GroupUserRoleDto mbr : findAll(check)) {
							// Any existing membership of this customer in a different group
							// rejects the whole batch before any row is written; rows in the same
							// group pass, so re-adding a customer to its own group works. The
							// group is reloaded only to put its project id into the message.
							if (!group.equals(mbr.getGroup())) {
								//user is already member in a different project
								group = groupDao.findById(groupId);
								throw new UnsupportedOperationException("Customer '" + check.getName() + "' cannot be member of Project #" + group.getProjectId() + " because he is already member of Project #" + mbr.getGroup().getProjectId());
							}
						}
					}
				}
				users.add(user);
			}
			// Every item gets the target group, even one without a user, so the insert writes all
			// items under `groupId` whatever group they carried before.
			gur.setGroup(group);
			roles.add(gur.getRole());
		}
		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			sqlMap.startTransaction();
			// Existing rows of the group selected by the collected user and role ids are deleted
			// first, then the items are inserted. Both steps share one transaction: if the batch
			// fails, `endTransaction` runs without a commit and the delete is rolled back as well.
			delete(sqlMap, groupId, users, roles);
			batch(sqlMap, 1, 100, "createGroupUserRole", data);
			sqlMap.commitTransaction();
			// The cache is reset only after a commit, so a failed write leaves it untouched.
			SessionCache.reset();
		} catch (SQLException ex) {
			getLogger().error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		} finally {
			try {
				// Always runs; an error while ending the transaction is only logged, so it never
				// replaces the exception already being thrown.
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				getLogger().fatal("iBATIS exception", ex);
			}
		}
	}

	@Override
	public void create(GroupUserRoleDto groupUserRole) {
		// The item's group must be non-null, because its id is read here before the collection
		// form checks anything.
		create(groupUserRole.getGroup().getId(), PersistenceUtils.createSingleItemList(groupUserRole));
	}

	@Override
	public void update(GroupUserRoleDto groupUserRole) {
		// The update statement's row count decides the reset: when no row matched, cached data
		// stays as it is.
		if (update("updateGroupUserRole", groupUserRole) > 0) {
			SessionCache.reset();
		}
	}

	/**
	 * Runs inside a transaction owned by the caller. A null or empty users or roles collection
	 * adds no in-clause, so that filter is simply absent from the parameters the statement
	 * receives.
	 */
	protected void delete(SqlMapClient sqlMap, Integer groupId, Collection<?> users, Collection<?> roles) throws SQLException {
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("groupId", groupId);
		if (users != null && !users.isEmpty()) {
			// `grabIds` turns the given objects into ids, and the database provider renders them
			// as SQL in-clause text for the statement.
			params.put("userIdInClause", DatabaseProviderFactory.getProvider().getInClause("user_id", PersistenceUtils.grabIds(users)));
		}
		if (roles != null && !roles.isEmpty()) {
			params.put("roleIdInClause", DatabaseProviderFactory.getProvider().getInClause("role_id", PersistenceUtils.grabIds(roles)));
		}
		if (sqlMap.delete("deleteGroupUserRole", params) > 0) {
			SessionCache.reset();
		}
	}

	@Override
	public void delete(Integer groupId, Collection<?> users, Collection<?> roles) {
		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			sqlMap.startTransaction();
			delete(sqlMap, groupId, users, roles);
			sqlMap.commitTransaction();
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

	@Override
	public List<GroupUserRoleDto> findAll() {
		// Listing every membership without a filter is not supported.
		throw new UnsupportedOperationException();
	}

	@Override
	public List<GroupUserRoleDto> findAll(UserDto user) {
		// An immutable empty list is returned when the user is null or cannot be found.
		List<GroupUserRoleDto> found = Collections.emptyList();
		if (user != null) {
			// The user is reloaded by id, or by name when no id is set, so the rows get the stored
			// user object rather than the caller's.
			if (user.getId() != null) {
				user = userDao.findById(user.getId());
			} else {
				user = userDao.findByName(user.getName());
			}
			if (user != null) {
				Map<String, Object> params = new HashMap<String, Object>(2);
				params.put("user_id", user.getId());
				found = findList("findUserGroupRole", params);
				if (found != null && found.size() > 0) {
					EntityCache cache = EntityCache.getInstance(user);
					Set<Integer> roleIds = new HashSet<Integer>();
					for (GroupUserRoleDto gur : found) {
						roleIds.add(gur.getRole().getId());
					}
					// All roles are loaded in one call, then each row's bare role is swapped for
					// the cached full role.
					cache.load(EntityCache.ROLE_TYPE, roleIds);
					for (GroupUserRoleDto gur : found) {
						gur.setUser(user);
						gur.setRole(cache.getRole(gur.getRole()));
					}
				}
			}
		}
		return found;
	}

	@Override
	public Map<GroupDto, Set<RoleDto>> getUserGroupRoles(UserDto user, boolean includeLinkedRoles) {
		Map<GroupDto, Set<RoleDto>> result = Collections.emptyMap();
		// Unlike `findAll(UserDto)`, the user is not reloaded, so an id is required.
		if (user != null && user.getId() != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("user_id", user.getId());
			params.put("includeLinkedRoles", includeLinkedRoles);
			List<GroupUserRoleDto> found = (List<GroupUserRoleDto>)findList("findUserGroupRole", params);
			if (found != null && found.size() > 0) {
				EntityCache cache = EntityCache.getInstance(user);
				Set<Integer> roleIds = new HashSet<Integer>();
				for (GroupUserRoleDto gur : found) {
					roleIds.add(gur.getRole().getId());
				}
				cache.load(EntityCache.ROLE_TYPE, roleIds);
				result = new HashMap<GroupDto, Set<RoleDto>>();
				for (GroupUserRoleDto gur : found) {
					GroupDto group = gur.getGroup();
					// Rows are grouped by the `GroupDto` equality of each row's group, and roles
					// go into a `TreeSet` ordered by `RoleDto`'s natural order, so the same role
					// reached twice in one group appears once.
					Set<RoleDto> roles = result.get(group);
					if (roles == null) {
						result.put(group, roles = new TreeSet<RoleDto>());
					}
					roles.add(cache.getRole(gur.getRole()));
				}
			}
		}
		return result;
	}

	@Override
	public Map<RoleDto, Set<UserDto>> findByGroupId(Integer groupId) {
		return findByGroupAndRoleId(groupId, null, false, false);
	}

	@Override
	public Map<RoleDto, Set<UserDto>> findByGroupId(Integer groupId, boolean onlyExistingAccounts, boolean includeLinkedRoles) {
		return findByGroupAndRoleId(groupId, null, onlyExistingAccounts, includeLinkedRoles);
	}

	@Override
	public Map<RoleDto, Set<UserDto>> findByGroupAndRoleId(Integer groupId, Collection<?> roleIds, boolean onlyExistingAccounts, boolean includeLinkedRoles) {
		Map<RoleDto, Set<UserDto>> result = null;
		if (groupId != null) {
			// An empty map is returned for a null group id and for a group with no matching rows.
			result = findByGroupAndRoleId(PersistenceUtils.createSingleItemList(groupId), roleIds, onlyExistingAccounts, includeLinkedRoles).get(groupId);
		}
		return result != null ? result : (Map<RoleDto, Set<UserDto>>)Collections.EMPTY_MAP;
	}

	@Override
	public Map<Integer, Map<RoleDto, Set<UserDto>>> findByGroupId(Collection<?> groupIds) {
		return findByGroupAndRoleId(groupIds, null, false, false);
	}

	@Override
	public Map<Integer, Map<RoleDto, Set<UserDto>>> findByGroupId(Collection<?> groupIds, boolean onlyExistingAccounts, boolean includeLinkedRoles) {
		return findByGroupAndRoleId(groupIds, null, onlyExistingAccounts, includeLinkedRoles);
	}

	protected List<IdentifiableFieldValueDto> findGroupRoleMembers(Collection<?> groupIds, Collection<?> roleIds, Collection<?> userIds, Collection<?> permissions, boolean includeLinkedRoles) {
		List<IdentifiableFieldValueDto> found = Collections.emptyList();
		// Group ids are required and must not be empty. For roles, users and permissions, null
		// means no filter, but an empty collection can match nothing, so the query is skipped; for
		// example, an empty role list returns an empty list at once.
		if ((groupIds = PersistenceUtils.grabIds(groupIds)) != null && groupIds.size() > 0
			&& ((roleIds = PersistenceUtils.grabIds(roleIds)) == null || roleIds.size() > 0)
			&& ((userIds = PersistenceUtils.grabIds(userIds)) == null || userIds.size() > 0)
			&& ((permissions = PersistenceUtils.grabIds(permissions)) == null || permissions.size() > 0)) {
			Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("groupIds", groupIds);
			if (roleIds != null) {
				params.put("roleIds", roleIds);
			}
			if (userIds != null) {
				params.put("userIds", userIds);
			}
			if (permissions != null) {
				params.put("permissions", permissions);
			}
			params.put("includeLinkedRoles", includeLinkedRoles);
			// A permission filter switches to the statement that also checks group permissions.
			found = findList(permissions != null ? "findRoleMembersWithGroupPermission" : "findGroupRoleMembers", params);
		}
		return found;
	}

	/**
	 * Builds a cache not bound to any user and loads, in one call, every role id found in the
	 * rows' type ids.
	 */
	protected EntityCache getRoleCache(List<IdentifiableFieldValueDto> items) {
		EntityCache cache = EntityCache.getInstance(null);
		if (items != null && items.size() > 0) {
			Set<Integer> roleIds = new HashSet<Integer>();
			for (IdentifiableFieldValueDto item : items) {
				roleIds.add(item.getTypeId());
			}
			cache.load(EntityCache.ROLE_TYPE, roleIds);
		}
		return cache;
	}

	@Override
	public Map<Integer, Map<RoleDto, Set<UserDto>>> findByGroupAndRoleId(Collection<?> groupIds, Collection<?> roleIds, boolean onlyExistingAccounts, boolean includeLinkedRoles) {
		Map<Integer, Map<RoleDto, Set<UserDto>>> result = Collections.emptyMap();
		// In each row, the id is the group id, the field id is the user id and the type id is the
		// role id.
		List<IdentifiableFieldValueDto> found = findGroupRoleMembers(groupIds, roleIds, null, null, includeLinkedRoles);
		if (found != null && found.size() > 0) {
			EntityCache cache = getRoleCache(found);
			// `groupIds` cannot be null here, because a non-empty result requires non-empty group
			// ids.
			result = new HashMap<Integer, Map<RoleDto, Set<UserDto>>>(groupIds.size());
			for (IdentifiableFieldValueDto item : found) {
				UserDto user = cache.getUser(item.getFieldId());
				// Unless only existing accounts are wanted, a row whose user cannot be resolved
				// still creates its role entry. For example, role 3 held only by a missing user
				// shows up as role 3 mapped to an empty set.
				if (user == null && onlyExistingAccounts) {
					continue;
				}
				Map<RoleDto, Set<UserDto>> group = result.get(item.getId());
				if (group == null) {
					result.put(item.getId(), group = new TreeMap<RoleDto, Set<UserDto>>());
				}
				RoleDto role = cache.getRole(item.getTypeId());
				Set<UserDto> members = group.get(role);
				if (members == null) {
					group.put(role, members = new TreeSet<UserDto>());
				}
				if (user != null) {
					members.add(user);
				}
			}
		}
		return result;
	}

	@Override
	public Map<Integer, Map<UserDto, Set<RoleDto>>> getGroupUsersInRole(Collection<?> groupIds, Collection<?> roleIds, Collection<?> userIds, boolean includeLinkedRoles) {
		Map<Integer, Map<UserDto, Set<RoleDto>>> result = Collections.emptyMap();
		List<IdentifiableFieldValueDto> found = findGroupRoleMembers(groupIds, roleIds, userIds, null, includeLinkedRoles);
		if (found != null && found.size() > 0) {
			EntityCache cache = getRoleCache(found);
			result = new HashMap<Integer, Map<UserDto, Set<RoleDto>>>(groupIds.size());
			for (IdentifiableFieldValueDto item : found) {
				UserDto user = cache.getUser(item.getFieldId());
				// Here rows with an unresolved user are skipped entirely, so a group appears only
				// if it has at least one resolved member.
				if (user != null) {
					Map<UserDto, Set<RoleDto>> group = result.get(item.getId());
					if (group == null) {
						result.put(item.getId(), group = new TreeMap<UserDto, Set<RoleDto>>());
					}
					RoleDto role = cache.getRole(item.getTypeId());
					Set<RoleDto> roles = group.get(user);
					if (roles == null) {
						group.put(user, roles = new TreeSet<RoleDto>());
					}
					roles.add(role);
				}
			}
		}
		return result;
	}

	@Override
	public Map<UserDto, Set<RoleDto>> getGroupUsersInRole(Integer groupId, Collection<?> roleIds, boolean includeLinkedRoles) {
		Map<Integer, Map<UserDto, Set<RoleDto>>> found = getGroupUsersInRole(PersistenceUtils.createSingleItemList(groupId), roleIds, null, includeLinkedRoles);
		Map<UserDto, Set<RoleDto>> result = found.get(groupId);
		return result != null ? result : (Map<UserDto, Set<RoleDto>>)Collections.EMPTY_MAP;
	}

	@Override
	public Map<UserDto, Set<RoleDto>> findUsersWithGroupPermission(GroupDto group, Collection<?> permissions, boolean includeLinkedRoles) {
		// Permissions are first mapped to the roles of `group` that grant them; no permissions, or
		// no such roles, gives an empty map.
		if ((permissions = PersistenceUtils.grabIds(permissions)) != null && permissions.size() > 0) {
			Map<RoleDto, List<PermissionDto>> rolesWithPermission = groupRolePermissionDao.getGroupRolesWithPermissions(group, permissions);
			if (rolesWithPermission != null && rolesWithPermission.size() > 0) {
				// Members are looked up in the parent group returned by `Acl`, not in `group`
				// itself.
				GroupDto projGrp = Acl.getParentGroup(group);
				if (GroupDto.ACCOUNT_GROUP.equals(projGrp)) {
					//linked roles are not considered for the account group
					includeLinkedRoles = false;
				}
				return getGroupUsersInRole(projGrp.getId(), rolesWithPermission.keySet(), includeLinkedRoles);
			}
		}
		return Collections.emptyMap();
	}

	@Override
	public Set<UserDto> findUsersByGroupAndRoles(Integer groupId, Collection<?> roles, boolean includeLinkedRoles) {
		// Returns the key view of the user-to-roles map, so it is empty when nothing matched.
		return getGroupUsersInRole(groupId, roles, includeLinkedRoles).keySet();
	}

	@Override
	public List<ProjectPermissionRoleMemberDto> findProjectPermissionRoleMembers(Integer projectId, Collection<?> permissions, Collection<?> roles) {
		// The project group is identified by its type and object id, since no group id is known;
		// linked roles are always included.
		GroupDto prjGrp = new GroupDto();
		prjGrp.setTypeId(GroupDao.PROJECT_TYPE);
		prjGrp.setObjectId(projectId);
		prjGrp.setProjectId(projectId);
		return findGroupPermissionRoleMembers(prjGrp, permissions, roles, true);
	}

	@Override
	public List<ProjectPermissionRoleMemberDto> findGroupPermissionRoleMembers(GroupDto group, Collection<?> permissions, Collection<?> roles, boolean includeLinkedRoles) {
		List<ProjectPermissionRoleMemberDto> result = Collections.emptyList();
		roles = PersistenceUtils.grabIds(roles);
		permissions = PersistenceUtils.grabIds(permissions);
		// The group needs either an id or both a type id and an object id. Non-null permission and
		// role filters must not be empty, otherwise an empty list comes back with no query.
		if (group != null && (group.getId() != null || (group.getTypeId() != null && group.getObjectId() != null))
			&& (permissions == null || !permissions.isEmpty()) && (roles == null || !roles.isEmpty())) {
			Map params = new HashMap(6);
			if (group.getId() != null) {
				params.put("group_id", group.getId());
				// The account group never considers linked roles, even when the caller asks for
				// them.
				if (GroupDto.ACCOUNT_GROUP.equals(group)) {
					includeLinkedRoles = false;
				}
			} else {
				params.put("type_id", group.getTypeId());
				params.put("object_id", group.getObjectId());
			}
			params.put("includeLinkedRoles", includeLinkedRoles);
			if (permissions != null) {
				params.put("permissions", permissions);
			}
			if (roles != null) {
				params.put("roles", roles);
			}
			result = super.findList("findGroupPermissionRoleMembers", params);
		}
		return result;
	}

	@Override
	public Map<GroupDto, List<RoleDto>> findUserRolesPerGroup(Integer groupType, Collection<?> groupIds, Integer userId, boolean includeLinkedRoles) {
		Map<GroupDto, List<RoleDto>> result = Collections.emptyMap();
		Collection<Integer> objectIds = PersistenceUtils.grabIds(groupIds);
		// A null group collection means no group filter, while an empty one returns an empty map.
		if (objectIds == null || !objectIds.isEmpty()) {
			boolean loadAll = false;
			String sqlQuery = "findGroupUserRoles";
			Map<String, Object> params = new HashMap<String, Object>(8);
			if (userId != null) {
				params.put("user_id", userId);
				params.put("includeLinkedRoles", includeLinkedRoles);
				// With group type 2 and either no group list or more than 50 ids, all of the
				// user's project roles are loaded in one query and filtered in memory; with 60
				// ids, for example, `loadAll` is set and no group filter is sent.
				if (groupType != null && groupType.intValue() == 2 && (objectIds == null || objectIds.size() > 50)) {
					//for more than 50 groups load all project roles of the user and filter them afterwards
					sqlQuery = "findUserProjectRoles";
					params.put("userId", userId);
					loadAll = true;
				}
			} else {
				params.put("user_id", -1);
			}
			// When everything is loaded, the group ids are not sent to the statement; they are
			// applied in the loop below instead.
			if (objectIds != null && !loadAll) {
				if (groupType == null) {
					//groups can be from different group types
					params.put("groups", objectIds);
				} else {
					//groups are belonging to only one group type
					params.put("typeId", groupType);
					params.put("objectIds", objectIds);
				}
			}
			List<GroupUserRoleDto> found = (List<GroupUserRoleDto>)findList(sqlQuery, params);
			if (found != null && !found.isEmpty()) {
				if (loadAll && objectIds != null) {
					// The ids are copied into a `HashSet` so the `contains` check per row is a
					// hash lookup.
					objectIds = new HashSet<Integer>(objectIds);
				}
				// The map is sized by the number of requested ids, or 32 when none were given.
				result = new HashMap<GroupDto, List<RoleDto>>(objectIds != null ? objectIds.size() : 32);
				for (GroupUserRoleDto groupRole : found) {
					GroupDto group = groupRole.getGroup();
					// In load-all mode a row is kept only when its group's project id is among the
					// requested ids.
					if (!loadAll || objectIds == null || objectIds.contains(group.getProjectId())) {
						List<RoleDto> groupRoles = result.get(group);
						if (groupRoles == null) {
							result.put(group, groupRoles = new ArrayList<RoleDto>());
						}
						groupRoles.add(groupRole.getRole());
					}
				}
			}
		}
		return result;
	}

	/**
	 * Setter that supplies the user DAO used to look up users in `create` and `findAll(UserDto)`.
	 */
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setGroupDao(GroupDao groupDao) {
		this.groupDao = groupDao;
	}

	public void setGroupRolePermissionDao(GroupRolePermissionDao groupRolePermissionDao) {
		this.groupRolePermissionDao = groupRolePermissionDao;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
