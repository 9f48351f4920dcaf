/*
 * Reads and writes the assignments of users to roles within groups, and answers membership
 * questions in several shapes: roles per group for one user, users per role, roles per user, and
 * users holding given permissions. Writes go through create, which checks customer membership
 * rules before it deletes and re-inserts rows inside one transaction. Most lookups run a named
 * query, load every referenced role into an EntityCache in a single call, and then group the rows
 * into sorted maps and sets. Any change that removes or writes rows resets SessionCache, so later
 * reads see the new assignments.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.GroupUserRoleDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.security.acl.Acl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * Implementation of GroupUserRoleDao.
 */
public class GroupUserRoleDaoImpl extends AbstractDao implements GroupUserRoleDao {
	private static final Logger logger = Logger.getLogger(GroupRolePermissionDaoImpl.class);

	private UserDao userDao;
	private GroupDao groupDao;
	private GroupRolePermissionDao groupRolePermissionDao;

	/**
	 * The shared instance is created when the class loads. Its DAO fields stay null until the
	 * setters below are called, and every method that uses them depends on that.
	 */
	private static GroupUserRoleDao instance = new GroupUserRoleDaoImpl();

	public static GroupUserRoleDao getInstance() {
		return instance;
	}

	/**
	 * Replaces the given users' memberships in the given roles of one group. Rows are validated
	 * first, and then the matching old rows are deleted and the new ones batch-inserted in the
	 * same transaction. A null group id, a null collection or an empty collection makes the call
	 * do nothing.
	 */
	public void create(final Integer groupId, final Collection<GroupUserRoleDto> data) {

		if (groupId == null || data == null || data.isEmpty()) {
			return;
		}

		// Collects each distinct user once, so a user listed under several roles is checked
		// against the database only once and appears once in the delete filter.
		Set<UserDto> users = new HashSet<UserDto>(8);
		List<RoleDto> roles = new ArrayList<RoleDto>(data.size());
		// A GroupDto built from the bare id is enough for the equality checks and for setGroup on
		// each row. It is replaced by a full lookup only when an error message needs the project
		// id.
		GroupDto group = new GroupDto(groupId);

		/*
		 * Validate data in terms of Customer business rules.
		 */
		for (GroupUserRoleDto gur : data) {
			final UserDto user = gur.getUser();
			if ((user != null) && (user.getId() != null)) {
				// Ids of zero or below are not looked up, so those users skip the customer checks
				// but are still added to the delete filter.
				if (!users.contains(user) && (user.getId().intValue() > 0)) {
					final UserDto check = userDao.findById(user.getId());
					if ((check != null) && (check.kindOf(UserType.CUSTOMER))) {
						if (GroupDto.ACCOUNT_GROUP.equals(group)) {
							throw new UnsupportedOperationException("Customer '" + check.getName() + "' cannot be member in group '"
									+ gur.getRole() + "'");
						} else {
							/*
							 * A Customer may only be member of a single Project: reject the user, if he is
							 * already member of a group other than this one.
							 */
							for (GroupUserRoleDto mbr : findAll(check)) {
								// Any existing membership of this customer in a different group
								// causes rejection. Memberships in this same group pass, so
								// re-saving a customer's roles in their own project is allowed.
								if (!group.equals(mbr.getGroup())) {
									// Loads the full group only so the message can name its
									// project id.
									group = groupDao.findById(groupId);
									throw new UnsupportedOperationException("Customer '" + check.getName()
											+ "' cannot be member of Project #" + group.getProjectId()
											+ " because he is already member of Project #"
											+ mbr.getGroup().getProjectId());
								}
							}
						}
					}
				}
				users.add(user);
			}
			// Every row is stamped with the target group, whatever group it carried before,
			// because the batch insert writes each row as given.
			gur.setGroup(group);
			roles.add(gur.getRole());
		}

		// Running the delete and the insert in one transaction means a failure in the batch also
		// rolls back the removal of the old rows.
		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus transaction) throws Exception {
				// The delete is limited to the collected users and roles, so other members of the
				// group and other roles are left untouched.
				delete(transaction, groupId, users, roles);
				batch(transaction, 1, 100, "createGroupUserRole", data);
				return null;
			}
		});
		SessionCache.reset();
	}

	/**
	 * Wraps a single row as a one-item list. The entity's group must be non-null, because its id
	 * is read before any check.
	 */
	public void create(final GroupUserRoleDto entity) {
		create(entity.getGroup().getId(), PersistenceUtils.createSingleItemList(entity));
	}

	public void update(GroupUserRoleDto entity) {
		// SessionCache is reset only when the update statement reports at least one changed row.
		if (update("updateGroupUserRole", entity) > 0) {
			SessionCache.reset();
		}
	}

	/**
	 * Builds the optional filters for deleteGroupUserRole. When users or roles are null or empty,
	 * that filter is left out of the parameters, and the query receives only the group id for that
	 * dimension.
	 */
	protected void delete(TransactionStatus transaction, Integer groupId, final Collection<?> users, final Collection<?> roles) {
		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("groupId", groupId);
		if ((users != null) && !users.isEmpty()) {
			params.put("userIdInClause", DatabaseProviderFactory.getProvider().getInClause("user_id",
					PersistenceUtils.grabIds(users)));
		}
		if ((roles != null) && !roles.isEmpty()) {
			params.put("roleIdInClause", DatabaseProviderFactory.getProvider().getInClause("role_id",
					PersistenceUtils.grabIds(roles)));
		}

		if (delete("deleteGroupUserRole", params) > 0) {
			SessionCache.reset();
		}
	}

	/**
	 * Runs the same delete with a null TransactionStatus, outside the transaction used by create.
	 */
	public void delete(Integer groupId, final Collection<?> users, final Collection<?> roles) {
		delete((TransactionStatus) null, groupId, users, roles);
	}

	public List<GroupUserRoleDto> findAll() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The user is first re-read by id, or by name when there is no id. An unknown user or a null
	 * argument returns an empty list. Each returned row gets the re-read user and the role object
	 * from the cache.
	 */
	public List<GroupUserRoleDto> findAll(UserDto user) {
		List<GroupUserRoleDto> found = Collections.emptyList();

		if (user != null) {
			if (user.getId() != null) {
				user = userDao.findById(user.getId());
			} else {
				user = userDao.findByName(user.getName());
			}

			if (user != null) {
				final Map<String, Object> params = new HashMap<String, Object>(2);
				params.put("user_id", user.getId());

				if ((found = findList("findUserGroupRole", params)) != null && found.size() > 0) {
					EntityCache cache = EntityCache.getInstance(user);

					Set<Integer> roleIds = new HashSet<Integer>();
					for (GroupUserRoleDto gur : found) {
						roleIds.add(gur.getRole().getId());
					}
					// Loads all referenced roles in one call, so that getRole inside the loop
					// below reads from the cache.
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

	/**
	 * Passes the ids taken from the given groups to the query under the parameter name roleIds.
	 * The rows are grouped by their group into sorted role sets. An empty or id-less input returns
	 * an empty immutable map.
	 */
	public Map<GroupDto, Set<RoleDto>> getProjectRolesLinkedToGroups(final Collection<?> groups) {

		Map<GroupDto, Set<RoleDto>> result = Collections.emptyMap();

		List<Integer> roleIds = PersistenceUtils.grabIds(groups);
		if ((roleIds != null) && (roleIds.size() > 0)) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("roleIds", roleIds);

			List<GroupUserRoleDto> found = findList("findProjectRolesLinkedToGroups", params);

			if ((found != null) && (found.size() > 0)) {
				result = new HashMap<GroupDto, Set<RoleDto>>();

				for (GroupUserRoleDto gur : found) {
					final GroupDto group = gur.getGroup();
					Set<RoleDto> roles = result.get(group);
					if (roles == null) {
						result.put(group, roles = new TreeSet<RoleDto>());
					}
					roles.add(gur.getRole());
				}
			}
		}
		return result;
	}

	/**
	 * Groups one user's role assignments by group, using cached role objects. A user without an id
	 * gets an empty immutable map. Because the role sets are TreeSets, roles that compare as equal
	 * are kept only once per group.
	 */
	public Map<GroupDto, Set<RoleDto>> getUserGroupRoles(final UserDto user, final boolean includeLinkedRoles) {

		Map<GroupDto, Set<RoleDto>> result = Collections.emptyMap();

		if ((user != null) && (user.getId() != null)) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("user_id", user.getId());
			params.put("includeLinkedRoles", includeLinkedRoles);

			List<GroupUserRoleDto> found = findList("findUserGroupRole", params);
			if ((found != null) && (found.size() > 0)) {
				/*
				 * Prefill cache. Load here all the Role entities from database.
				 */
				EntityCache cache = EntityCache.getInstance(user);

				Set<Integer> roleIds = new HashSet<Integer>();
				for (GroupUserRoleDto gur : found) {
					roleIds.add(gur.getRole().getId());
				}
				cache.load(EntityCache.ROLE_TYPE, roleIds);


				result = new HashMap<GroupDto, Set<RoleDto>>();
				for (GroupUserRoleDto gur : found) {
					final GroupDto group = gur.getGroup();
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

	public Map<RoleDto, Set<UserDto>> findByGroupId(Integer groupId) {
		return findByGroupAndRoleId(groupId, null, false, false);
	}

	public Map<RoleDto, Set<UserDto>> findByGroupId(Integer groupId, final boolean onlyExistingAccounts, boolean includeLinkedRoles) {
		return findByGroupAndRoleId(groupId, null, onlyExistingAccounts, includeLinkedRoles);
	}

	/**
	 * Delegates to the collection form with a one-element list and picks out this group's entry. A
	 * missing group id or no rows yields an empty map instead of null.
	 */
	public Map<RoleDto, Set<UserDto>> findByGroupAndRoleId(final Integer groupId, final Collection<?> roleIds,
			final boolean onlyExistingAccounts, boolean includeLinkedRoles) {

		Map<RoleDto, Set<UserDto>> result = null;

		if (groupId != null) {
			result = findByGroupAndRoleId(PersistenceUtils.createSingleItemList(groupId), roleIds, onlyExistingAccounts, includeLinkedRoles)
					.get(groupId);
		}
		return (result != null ? result : Collections.<RoleDto, Set<UserDto>> emptyMap());
	}

	public Map<Integer, Map<RoleDto, Set<UserDto>>> findByGroupId(final Collection<?> groupIds) {
		return findByGroupAndRoleId(groupIds, null, false, false);
	}

	public Map<Integer, Map<RoleDto, Set<UserDto>>> findByGroupId(final Collection<?> groupIds, final boolean onlyExistingAccounts, final boolean includeLinkedRoles) {
		return findByGroupAndRoleId(groupIds, null, onlyExistingAccounts, includeLinkedRoles);
	}

	/**
	 * The group or object ids must be non-empty, or nothing is queried. For roles, users and
	 * permissions, null means no filter, but an empty collection also returns an empty list. For
	 * example, roleIds given as an empty list with groupIds [5] runs no query. With permissions
	 * present, a different query is chosen.
	 */
	protected List<IdentifiableFieldValueDto> findGroupRoleMembers(final Integer typeId, Collection<?> objectIds,
			Collection<?> roleIds, Collection<?> userIds, Collection<?> permissions, final boolean includeLinkedRoles) {

		List<IdentifiableFieldValueDto> found = Collections.emptyList();

		if (((objectIds = PersistenceUtils.grabIds(objectIds)) != null) && (objectIds.size() > 0)
				&& (((roleIds = PersistenceUtils.grabIds(roleIds)) == null) || (roleIds.size() > 0))
				&& (((userIds = PersistenceUtils.grabIds(userIds)) == null) || (userIds.size() > 0))
				&& (((permissions = PersistenceUtils.grabIds(permissions)) == null) || (permissions.size() > 0))) {

			final Map<String, Object> params = new HashMap<String, Object>(8);
			// A null typeId filters on group ids (OBJ.id). Otherwise it filters on typed object
			// ids (OBJ.object_id) together with the type.
			if (typeId == null) {
				// Below 1000 ids the list is passed as a parameter. At 1000 or more, the database
				// provider renders an IN clause as text, which the query receives under a separate
				// key.
				if (objectIds.size() < 1000) {
					params.put("groups", objectIds);
				} else {
					params.put(
							"groupIdInClause",
							DatabaseProviderFactory.getProvider().getInClause("OBJ.id",
									objectIds));
				}
			} else {
				params.put("typeId", typeId);

				if (objectIds.size() < 1000) {
					params.put("objectIds", objectIds);
				} else {
					params.put(
							"objectIdInClause",
							DatabaseProviderFactory.getProvider().getInClause("OBJ.object_id",
									objectIds));
				}
			}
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

			found = findList(permissions != null ? "findRoleMembersWithGroupPermission" : "findGroupRoleMembers", params);
		}
		return found;
	}

	/**
	 * The field id of each result item is taken as a role id and loaded in one call. An
	 * EntityCache is returned even when there are no items.
	 */
	protected EntityCache getRoleCache(final List<IdentifiableFieldValueDto> items) {
		/*
		 * Prefill cache. Load all the Role entities referenced by the result set.
		 */
		EntityCache cache = EntityCache.getInstance(null);
		if ((items != null) && (items.size() > 0)) {
			Set<Integer> roleIds = new HashSet<Integer>();
			for (IdentifiableFieldValueDto item : items) {
				roleIds.add(item.getFieldId());
			}
			cache.load(EntityCache.ROLE_TYPE, roleIds);
		}
		return cache;
	}


	public Map<Integer, Map<RoleDto, Set<UserDto>>> findByGroupAndRoleId(final Collection<?> groupIds, final Collection<?> roleIds,
			final boolean onlyExistingAccounts, final boolean includeLinkedRoles) {
		return findByTypedObjectIdAndRoleId(null, groupIds, roleIds, onlyExistingAccounts, includeLinkedRoles);
	}

	/**
	 * Builds object id, then role, then the members of that role. With a typeId the map key is the
	 * item's type id, otherwise the item's id. Rows whose user is not cached are dropped when
	 * onlyExistingAccounts is set. Otherwise they still create the group and role entries, but
	 * with no member added.
	 */
	public Map<Integer, Map<RoleDto, Set<UserDto>>> findByTypedObjectIdAndRoleId(final Integer typeId, final Collection<?> objectIds,
			final Collection<?> roleIds, final boolean onlyExistingAccounts, final boolean includeLinkedRoles) {

		Map<Integer, Map<RoleDto, Set<UserDto>>> result = Collections.emptyMap();

		List<IdentifiableFieldValueDto> found = findGroupRoleMembers(typeId, objectIds, roleIds, null, null, includeLinkedRoles);

		if ((found != null) && (found.size() > 0)) {
			EntityCache cache = getRoleCache(found);

			result = new HashMap<Integer, Map<RoleDto, Set<UserDto>>>(objectIds.size());

			for (IdentifiableFieldValueDto item : found) {
				final UserDto user = cache.getUser(item.getIntValue());
				if ((user == null) && onlyExistingAccounts) {
					continue;
				}

				Integer objectId = (typeId != null) ? item.getTypeId() : item.getId();

				Map<RoleDto, Set<UserDto>> group = result.get(objectId);
				if (group == null) {
					result.put(objectId, group = new TreeMap<RoleDto, Set<UserDto>>());
				}

				// The group entry is created before the role is resolved. A row with an unknown
				// role therefore still leaves an empty group map in the result.
				RoleDto role = cache.getRole(item.getFieldId());
				if (role != null) {

					Set<UserDto> members = group.get(role);
					if (members == null) {
						group.put(role, members = new TreeSet<UserDto>());
					}
					if (user != null) {
						members.add(user);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Builds group id, then user, then that user's roles, and keeps only rows whose user resolves
	 * in the cache. A known user whose role is not found still appears, with an empty role set.
	 */
	public Map<Integer, Map<UserDto, Set<RoleDto>>> getGroupUsersInRole(final Collection<?> groupIds, final Collection<?> roleIds,
			final Collection<?> userIds, final boolean includeLinkedRoles) {

		Map<Integer, Map<UserDto, Set<RoleDto>>> result = Collections.emptyMap();

		List<IdentifiableFieldValueDto> found = findGroupRoleMembers(null, groupIds, roleIds, userIds, null, includeLinkedRoles);

		if ((found != null) && (found.size() > 0)) {
			EntityCache cache = getRoleCache(found);

			result = new HashMap<Integer, Map<UserDto, Set<RoleDto>>>(groupIds.size());

			for (IdentifiableFieldValueDto item : found) {
				final UserDto user = cache.getUser(item.getIntValue());
				if (user != null) {
					Map<UserDto, Set<RoleDto>> group = result.get(item.getId());
					if (group == null) {
						result.put(item.getId(), group = new TreeMap<UserDto, Set<RoleDto>>());
					}

					Set<RoleDto> roles = group.get(user);
					if (roles == null) {
						group.put(user, roles = new TreeSet<RoleDto>());
					}

					RoleDto role = cache.getRole(item.getFieldId());
					if (role != null) {

						roles.add(role);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Filters by the given users in one group and returns that group's entry, or an empty map.
	 */
	public Map<UserDto, Set<RoleDto>> getGroupUserRoles(final Integer groupId, final Collection<?> users, boolean includeLinkedRoles) {
		Map<Integer, Map<UserDto, Set<RoleDto>>> found = getGroupUsersInRole(PersistenceUtils.createSingleItemList(groupId), null, users, includeLinkedRoles);
		Map<UserDto, Set<RoleDto>> result = found.get(groupId);

		return (result != null ? result : Collections.<UserDto, Set<RoleDto>> emptyMap());
	}

	public Map<UserDto, Set<RoleDto>> getGroupUsersInRole(final Integer groupId, final Collection<?> roleIds, boolean includeLinkedRoles) {
		Map<Integer, Map<UserDto, Set<RoleDto>>> found = getGroupUsersInRole(PersistenceUtils.createSingleItemList(groupId), roleIds, null, includeLinkedRoles);
		Map<UserDto, Set<RoleDto>> result = found.get(groupId);

		return (result != null ? result : Collections.<UserDto, Set<RoleDto>> emptyMap());
	}


	/**
	 * Finds the roles of the group that hold any of the permissions, and then the users in those
	 * roles. The lookup runs on the group's project group, unless the group is the account group.
	 * In the account group, linked roles are always excluded. No permissions, or no roles holding
	 * them, returns an empty map.
	 */
	public Map<UserDto, Set<RoleDto>> findUsersWithGroupPermission(final GroupDto group, Collection<?> permissions, boolean includeLinkedRoles) {

		if (((permissions = PersistenceUtils.grabIds(permissions)) != null) && (permissions.size() > 0)) {


			final Map<RoleDto, List<PermissionDto>> rolesWithPermission = groupRolePermissionDao.getGroupRolesWithPermissions(group, permissions);
			if ((rolesWithPermission != null) && (rolesWithPermission.size() > 0)) {
				GroupDto projGrp = GroupDto.ACCOUNT_GROUP.equals(group) ? group : groupDao.findProjectGroupById(group.getId());

				if (GroupDto.ACCOUNT_GROUP.equals(projGrp)) {
					includeLinkedRoles = false;
				}

				return getGroupUsersInRole(projGrp.getId(), rolesWithPermission.keySet(), includeLinkedRoles);
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * Returns the users of the user-to-roles map built for these roles, so each user appears once
	 * whatever number of roles they hold.
	 */
	public Set<UserDto> findUsersByGroupAndRoles(final Integer groupId, final Collection<?> roles, boolean includeLinkedRoles) {
		return getGroupUsersInRole(groupId, roles, includeLinkedRoles).keySet();
	}

	/**
	 * Groups the members of a project by role. A null roles argument means all roles, and an empty
	 * one returns an empty map. Members are sorted with NamedDto.NameComparator, so two members
	 * that the comparator treats as equal are kept once.
	 */
	public Map<RoleDto, Set<UserDto>> findProjectRoleMembers(final Integer projectId, Collection<?> roles, boolean includeGroups) {
		Map<RoleDto, Set<UserDto>> result = Collections.emptyMap();
		if ((projectId != null)
				&& (((roles = PersistenceUtils.grabIds(roles)) == null) || (roles.size() > 0))) {

			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("projectId", projectId);
			params.put("includeGroups", includeGroups);
			if (roles != null) {
				params.put("roles", roles);
			}

			List<UserDto> found = findList("findProjectRoleMembers", params);
			if ((found != null) && (found.size() > 0)) {
				final Comparator<NamedDto> memberSorter = new NamedDto.NameComparator();

				/*
				 * Prefill cache. Load here all the Role entities from database.
				 */

				Set<Integer> roleIds = new HashSet<Integer>();
				for (UserDto member : found) {
					// The query's user rows carry the role id in the wikiHomepageId field, which
					// is used both to load the roles and to choose the map key.
					roleIds.add(member.getWikiHomepageId());
				}
				EntityCache cache = EntityCache.getInstance(null);
				cache.load(EntityCache.ROLE_TYPE, roleIds);


				result = new HashMap<RoleDto, Set<UserDto>>();

				for (UserDto member : found) {
					final RoleDto role = cache.getRole(member.getWikiHomepageId());
					Set<UserDto> members = result.get(role);
					if (members == null) {
						result.put(role, members = new TreeSet<UserDto>(memberSorter));
					}
					// A row without a name still creates its role's entry, so a role can map to an
					// empty member set.
					if (member.getName() != null) {
						members.add(member);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Groups a user's roles by group. A null groupIds means no group filter, and an empty one
	 * returns an empty map. Without a user id, -1 is sent as user_id.
	 */
	public Map<GroupDto, List<RoleDto>> findUserRolesPerGroup(
			final Integer groupType,
			final Collection<?> groupIds,
			final Integer userId,
			final boolean includeLinkedRoles) {

		Map<GroupDto, List<RoleDto>> result = Collections.emptyMap();

		Collection<Integer> objectIds = PersistenceUtils.grabIds(groupIds);
		if ((objectIds == null || !objectIds.isEmpty())) {
			boolean loadAll = false;

			String sqlQuery = "findGroupUserRoles";
			final Map<String, Object> params = new HashMap<String, Object>(8);
			if (userId != null) {
				params.put("user_id", userId);
				params.put("includeLinkedRoles", includeLinkedRoles);

				// For groupType 2 with no ids or more than 50 ids, all of the user's project roles
				// are loaded with one query and filtered in memory. For example, 60 ids for user 7
				// query every project of user 7, and rows for projects outside the 60 are skipped.
				if ((groupType != null) && (2 == groupType.intValue()) &&
						((objectIds == null) || (objectIds.size() > 50))) {

					sqlQuery = "findUserProjectRoles";

					params.put("userId", userId);
					params.put("typeId", groupType);

					loadAll = true;
				}

			} else {
				params.put("user_id", -1);
			}
			// When loadAll is set, the ids are not passed to the query, because filtering happens
			// after the rows return.
			if ((objectIds != null) && !loadAll) {
				if (groupType == null) {
					if (objectIds.size() < 1000) {
						params.put("groups", objectIds);
					} else {
						params.put("groupIdInClause", DatabaseProviderFactory.getProvider().getInClause("OBJ.id", objectIds));
					}
				} else {
					params.put("typeId", groupType);
					if (objectIds.size() < 1000) {
						params.put("objectIds", objectIds);
					} else {
						params.put("objectIdInClause", DatabaseProviderFactory.getProvider().getInClause("OBJ.object_id", objectIds));
					}
				}
			}

			List<GroupUserRoleDto> found = findList(sqlQuery, params);
			if ((found != null) && !found.isEmpty()) {

				if (loadAll && (objectIds != null)) {
					// Copies the ids into a HashSet so the contains check per row does not scan a
					// list.
					objectIds = new HashSet<Integer>(objectIds);
				}

				// Sizes the map by the number of requested ids, or by 32 when no ids were given.
				result = new HashMap<GroupDto, List<RoleDto>>((objectIds != null) ? objectIds.size() : 32);

				for (GroupUserRoleDto groupRole : found) {
					final GroupDto group = groupRole.getGroup();

					// The in-memory filter compares each row group's project id against the given
					// ids.
					if (loadAll && (objectIds != null) && !objectIds.contains(group.getProjectId())) {
						continue;
					}

					List<RoleDto> groupRoles = result.get(group);
					if (groupRoles == null) {
						result.put(group, groupRoles = new ArrayList<RoleDto>());
					}

					groupRoles.add(groupRole.getRole());
				}
			}
		}

		return result;
	}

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
