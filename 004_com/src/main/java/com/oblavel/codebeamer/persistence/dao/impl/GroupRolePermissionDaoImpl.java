/*
 * Reads and writes the rows that grant a permission to a role inside a group, where a group is
 * named either by its own id or by a type id and object id pair. Each public method builds a
 * parameter map and hands it, with a named SQL statement, to the create, delete, batch and
 * findList helpers inherited from AbstractDao. Replacing writes run delete-then-insert inside
 * doInTransaction, and writes that change rows reset SessionCache afterwards. Lookups pass through
 * the findList override, which swaps each row's permission for the one held by permissionDao, and
 * static helpers then group or filter the rows in memory.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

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
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

public class GroupRolePermissionDaoImpl extends AbstractDao implements GroupRolePermissionDao {

	private static final Logger logger = Logger.getLogger(GroupRolePermissionDaoImpl.class);

	/**
	 * Supplies dependency rules, the permissions the Project Admin role must hold per group type,
	 * the parsing of change text and the permission objects that findList puts into loaded rows;
	 * the setter lets another implementation take its place.
	 */
	private PermissionDao permissionDao = PermissionDaoImpl.getInstance();

	/**
	 * Shared instance returned by getInstance; the constructor also writes itself here, so
	 * constructing any further instance, including one of a subclass, replaces what getInstance
	 * returns.
	 */
	private static GroupRolePermissionDao instance = new GroupRolePermissionDaoImpl();

	protected GroupRolePermissionDaoImpl() {
		instance = this;
	}

	public static GroupRolePermissionDao getInstance() {
		return instance;
	}

	public PermissionDao getPermissionDao() {
		return permissionDao;
	}

	public void setPermissionDao(final PermissionDao permissionDao) {
		this.permissionDao = permissionDao;
	}
	
	public GroupHierarchy.Node getNode(final GroupDto group) {
		return null;
	}

	/**
	 * Inserts one row and resets SessionCache unconditionally, unlike the transactional writes
	 * below, which reset it only when their row count is positive.
	 */
	public void create(final GroupRolePermissionDto groupRolePermission) {
		create("createGroupRolePermission", groupRolePermission);
		SessionCache.reset();
	}

	/**
	 * Rows are written as given, with no check of their group or of dependency rules.
	 */
	public void create(final Collection<GroupRolePermissionDto> groupRolePermissions) {
		batch(1, "createGroupRolePermission", groupRolePermissions);
		SessionCache.reset();
	}

	/**
	 * init and both copy forms go through the shared create helper; they differ only in the SQL
	 * statement they name and in whether mappings are passed.
	 */
	public void init(final GroupDto source, final GroupDto target, final Collection<PermissionDto> permissions) {
		create("initGroupRolePermissions", source, target, permissions, null);
	}

	public void copy(final GroupDto source, final GroupDto target, final Collection<PermissionDto> permissions) {
		create("copyGroupRolePermissions", source, target, permissions, null);
	}

	@Override
	public void copy(final GroupDto source, final GroupDto target, final Collection<PermissionDto> permissions, final Collection<PermissionMapping> mappings) {
		create("copyGroupRolePermissions", source, target, permissions, mappings);
	}

	/**
	 * All three inputs must be present or nothing happens. Rather than resetting SessionCache, it
	 * drops only the entry for this group's type id and object id, and only when a session cache
	 * instance exists.
	 */
	public void copyDefaultRolePermissionsToCustomUserRole(final UserDto user, final GroupDto group, final String defaultRoleName) {
		if (user == null || user.getId() == null || group == null || group.getId() == null || StringUtils.isBlank(defaultRoleName)) {
			return;
		}
		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("userId", user.getId());
		params.put("groupId", group.getId());
		params.put("defaultRoleName", defaultRoleName);
		create("copyDefaultRolePermissionsToCustomUserRole", params);

		final SessionCache session = SessionCache.getInstance();
		if (session != null) {
			session.remove(group.getTypeId(), group.getObjectId());
		}
	}

	/**
	 * Each group is named by its id when set, otherwise by type id plus object id; a group with
	 * neither is logged and skipped. A target given by id is compared only with the source id, a
	 * target given by type and object only with the source's type and object, so sameness is
	 * caught only when the two groups carry matching values in those same fields.
	 */
	protected void create(final String sqlId, final GroupDto source, final GroupDto target, final Collection<PermissionDto> permissions, final Collection<PermissionMapping> mappings) {
		if (source == null || target == null || source == target) {
			return;
		}
		final Map<String, Object> param = new HashMap<String, Object>(8);
		if (source.getId() != null) {
			param.put("source_group_id", source.getId());
		} else if (source.getTypeId() != null && source.getObjectId() != null) {
			param.put("source_type_id", source.getTypeId());
			param.put("source_object_id", source.getObjectId());
		} else {
			getLogger().warn("Neither source group id nor type_id and object_id are specified");
			return;
		}
		if (target.getId() != null) {
			if (target.getId().equals(source.getId())) {
				getLogger().warn("Source and target group are the same");
				return;
			}
			param.put("target_group_id", target.getId());
		} else if (target.getTypeId() != null && target.getObjectId() != null) {
			if (target.getTypeId().equals(source.getTypeId()) && target.getObjectId().equals(source.getObjectId())) {
				getLogger().warn("Source and target group are the same");
				return;
			}
			param.put("target_type_id", target.getTypeId());
			param.put("target_object_id", target.getObjectId());
		} else {
			getLogger().warn("Neither target group id nor type_id and object_id are specified");
			return;
		}
		// An empty or null permission list leaves the permissions key out rather than passing an
		// empty list; mappings are treated the same way.
		final List<Integer> permissionIds = PersistenceUtils.grabIds(permissions);
		if (permissionIds != null && !permissionIds.isEmpty()) {
			param.put("permissions", permissionIds);
		}
		if (mappings != null && !mappings.isEmpty()) {
			param.put("mappings", mappings);
		}
		create(sqlId, param);
		SessionCache.reset();
	}

	/**
	 * Replaces every row of one group. Inside one transaction it deletes all the group's rows,
	 * then inserts the new ones in batches of 200; if permissions is null or empty the group ends
	 * up with no rows. A null group id does nothing.
	 */
	public void update(final Integer groupId, final Collection<GroupRolePermissionDto> permissions) {
		if (groupId != null) {
			final int count = doInTransaction(new TransactionCallback<Integer>() {
				@Override
				public Integer doInTransaction(final TransactionStatus transactionStatus) throws Exception {
					final Map<String, Object> params = new HashMap<String, Object>(2);
					params.put("groupId", PersistenceUtils.createSingleItemList(groupId));
					int result = delete("deleteGroupRolePermission", params);

					if (permissions != null && !permissions.isEmpty()) {
						// Each row whose group differs from this id is re-pointed to a bare
						// GroupDto holding only the id, so the caller's objects are changed and
						// rows meant for another group are written into this one.
						final GroupDto group = new GroupDto(groupId);
						for (GroupRolePermissionDto p : permissions) {
							if (!IdentifiableDto.equals(p.getGroup(), group)) {
								p.setGroup(group);
							}
						}
						result += batch(transactionStatus, 1, 200, "createGroupRolePermission", permissions);
					}
					return result;
				}
			});
			// The count sums deleted and inserted rows, e.g. 3 deleted plus 5 inserted gives 8;
			// replacing an empty group with nothing gives 0 and leaves the cache alone.
			if (count > 0) {
				SessionCache.reset();
			}
		}
	}

	/**
	 * Resolves the id to a group through GroupDaoImpl, since the collection form reads dependency
	 * rules and the Project Admin rule from the group's type.
	 */
	public void update(final Integer groupId, final Collection<?> roleIds, final Collection<PermissionDto> permissions) {
		update(PersistenceUtils.createSingleItemList(GroupDaoImpl.getInstance().findById(groupId)), roleIds, permissions);
	}

	/**
	 * Replaces the rows for every pairing of the given groups and roles. Groups may be GroupDto
	 * objects or Integer ids, any other item is skipped; roles are reduced to ids. The delete
	 * covers all pairings first, so a role or group skipped later is simply left without rows.
	 */
	public void update(final Collection<?> groups, final Collection<?> roles, final Collection<PermissionDto> permissions) {
		final List<Integer> groupIds = PersistenceUtils.grabIds(groups);
		if (groupIds == null || groupIds.isEmpty()) {
			return;
		}
		final List<Integer> roleIds = PersistenceUtils.grabIds(roles);
		if (roleIds == null || roleIds.isEmpty()) {
			return;
		}
		final int count = doInTransaction(new TransactionCallback<Integer>() {
			@Override
			public Integer doInTransaction(final TransactionStatus transactionStatus) throws Exception {
				final Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("groupId", groupIds);
				params.put("roleId", roleIds);
				int result = delete("deleteGroupRolePermission", params);

				// Loading all roles into the entity cache in one call lets the loop fetch each
				// role by id; a role the cache cannot supply is skipped after its rows were
				// already deleted.
				final EntityCache cache = EntityCache.getInstance(null);
				cache.load(EntityCache.ROLE_TYPE, roleIds);
				// Capacity is groups × roles × permissions, counting at least one permission, e.g.
				// 2 groups, 3 roles and 4 permissions reserve 24 slots.
				final List<GroupRolePermissionDto> groupRolePermissions = new ArrayList<GroupRolePermissionDto>(groupIds.size()
						* roleIds.size()
						* Math.max(1, (permissions != null ? permissions.size() : 0)));
				for (final Object item : groups) {
					final GroupDto group = (item instanceof GroupDto ? (GroupDto) item : (item instanceof Integer ? GroupDaoImpl.getInstance().findById((Integer) item) : null));
					if (group == null || group.getId() == null) {
						continue;
					}
					Map<Set<PermissionDto>, Set<PermissionDto>> dependencies = permissionDao.getDependencies(group.getTypeId());
					for (final Integer roleId : roleIds) {
						final RoleDto role = cache.getRole(roleId);
						if (role == null) {
							continue;
						}

						Collection<PermissionDto> perms = permissions;
						if ("Project Admin".equals(role.getName())) {
							// The Project Admin role always gets the required permissions of the group type
							final Set<PermissionDto> required = permissionDao.getProjectAdminPermission(group.getTypeId());
							// A new set is built so the caller's collection is not extended; when
							// the caller gave no permissions, the required set is used directly.
							if (required != null && required.size() > 0) {
								if (perms != null && !perms.isEmpty()) {
									perms = new HashSet<PermissionDto>(permissions);
									perms.addAll(required);
								} else {
									perms = required;
								}
							}
						}
						if (perms == null || perms.size() < 1) {
							continue;
						}
						// Permissions whose prerequisites are all absent are dropped, and entries
						// without id are skipped, before one granted row per permission is queued.
						for (final PermissionDto permission : filterDependencies(perms, dependencies)) {
							if (permission == null || permission.getId() == null) {
								continue;
							}
							groupRolePermissions.add(new GroupRolePermissionDto(group, role, permission, true));
						}
					}
				}
				result += batch(transactionStatus, 1, 200, "createGroupRolePermission", groupRolePermissions);
				return result;
			}
		});
		if (count > 0) {
			SessionCache.reset();
		}
	}

	/**
	 * Adds the group type's default permissions for the given roles, adjusted by the changes
	 * string. It calls create, not update, so the group's existing rows are kept rather than
	 * deleted first.
	 */
	public void assignDefaultPermissions(final GroupDto group, final Collection<RoleDto> roles, final String changes) {
		if (group == null || group.getId() == null || group.getTypeId() == null || roles == null || roles.size() <= 0) {
			return;
		}

		// find default permissions per role template
		final Map<String, List<GroupRolePermissionDto>> defaults = findDefaultsByGroupTypeId(group.getTypeId());

		// Apply role to permission assignments only for the specified roles
		final Map<String, Set<PermissionDto>> rolePerms = new HashMap<String, Set<PermissionDto>>(roles.size());
		for (RoleDto role : roles) {
			if (role == null || role.getId() == null || role.getName() == null) {
				continue;
			}
			// Roles have no template here: a role takes the defaults of its own name.
			final List<GroupRolePermissionDto> dfltPerms = defaults.get(role.getName());
			// Roles without defaults get no entry here, but the changes string can still give them
			// permissions in applyChanges.
			if (dfltPerms != null && dfltPerms.size() > 0) {
				final Set<PermissionDto> permissions = new HashSet<PermissionDto>(dfltPerms.size());
				for (GroupRolePermissionDto permission : dfltPerms) {
					permissions.add(permission.getPermission());
				}
				rolePerms.put(role.getName(), permissions);
			}
		}

		create(applyChanges(group, roles, rolePerms, changes));
	}

	/**
	 * Rewrites the group's rows from its current permissions plus the changes string, and does
	 * nothing for a blank string. update deletes every row of the group first, while applyChanges
	 * only builds rows for roles found in roles, so a role missing from roles loses its
	 * permissions.
	 */
	public void changePermissions(final GroupDto group, final Collection<RoleDto> roles, final String changes) {
		if (group == null || group.getId() == null || group.getTypeId() == null || roles == null || roles.size() <= 0 || StringUtils.isBlank(changes)) {
			return;
		}

		// load current permission per roles
		final Map<RoleDto, List<PermissionDto>> existing = getGroupRolePermissions(group);
		final Map<String, Set<PermissionDto>> rolePerms = new HashMap<String, Set<PermissionDto>>(existing.size());
		for (Map.Entry<RoleDto, List<PermissionDto>> rolePermissions : existing.entrySet()) {
			// Permissions are keyed by role name, the key applyChanges uses for both the change
			// text and the role lookup; getGroupRolePermissions keeps only granted rows, so
			// non-granted rows are not carried over.
			rolePerms.put(rolePermissions.getKey().getName(), new HashSet<PermissionDto>(rolePermissions.getValue()));
		}

		// apply changes
		update(group.getId(), applyChanges(group, roles, rolePerms, changes));
	}

	/**
	 * Changes rolePerms in place, then turns it into granted rows. Example: "Developer:abc;
	 * ;Tester:" passes "abc" to permissionDao for Developer, skips the blank middle entry and
	 * skips Tester, which has nothing after the colon. An entry without a colon, such as
	 * "Developer", is skipped as well, because the text after a missing colon is empty. Only the
	 * first colon splits an entry.
	 */
	protected List<GroupRolePermissionDto> applyChanges(final GroupDto group, final Collection<RoleDto> roles, final Map<String, Set<PermissionDto>> rolePerms,
			final String changes) {
		// Apply changes to role permissions
		if (StringUtils.isNotBlank(changes)) {
			// Parse permission changes: entries are separated by semicolons,
			// each entry has the form role:changes, more than one role allowed
			final StringTokenizer parser = new StringTokenizer(changes, ";");
			while (parser.hasMoreTokens()) {
				String roleChanges = StringUtils.trimToNull(parser.nextToken());
				if (roleChanges == null) {
					continue; // skip empty entries
				}
				final String roleName = StringUtils.trimToNull(StringUtils.substringBefore(roleChanges, ":"));
				if (roleName == null) {
					continue;
				}
				roleChanges = StringUtils.trimToNull(StringUtils.substringAfter(roleChanges, ":"));
				if (roleChanges == null) {
					continue;
				}
				// A role named in the changes but absent from rolePerms starts from an empty set,
				// so changes can give it permissions from nothing.
				Set<PermissionDto> permissions = rolePerms.get(roleName);
				if (permissions == null) {
					permissions = new HashSet<PermissionDto>();
				}
				rolePerms.put(roleName, permissionDao.applyChanges(group.getTypeId(), permissions, roleChanges));
			}
		}
		// Build the group role permissions for the known roles
		final Map<String, RoleDto> roleMap = NamedDto.createLookupMap(roles);
		final List<GroupRolePermissionDto> changed = new ArrayList<GroupRolePermissionDto>();
		for (Map.Entry<String, Set<PermissionDto>> rolePermissions : rolePerms.entrySet()) {
			final RoleDto role = roleMap.get(rolePermissions.getKey());
			final Set<PermissionDto> permissions = rolePermissions.getValue();
			if (role == null || permissions == null || permissions.size() <= 0) {
				continue;
			}
			for (PermissionDto permission : permissions) {
				changed.add(new GroupRolePermissionDto(group, role, permission, true));
			}
		}
		return changed;
	}

	/**
	 * Runs the obsolete-row delete and then the role update for all groups, in batches of 200
	 * within one transaction, and resets SessionCache only if the summed count is positive.
	 */
	public void projectChanged(final Collection<GroupDto> groups) {
		if (groups != null && groups.size() > 0) {
			final int count = doInTransaction(new TransactionCallback<Integer>() {
				@Override
				public Integer doInTransaction(final TransactionStatus transactionStatus) throws Exception {
					return batch(transactionStatus, 3, 200, "deleteObsoleteGroupRolePermissions", groups) + batch(transactionStatus, 2, 200, "updateGroupPermissionRoles", groups);
				}
			});
			if (count > 0) {
				SessionCache.reset();
			}
		}
	}

	/**
	 * Null role and permission widen the delete to every row of the group.
	 */
	public void deleteByGroupId(final Integer groupId) {
		deleteGroupRolePermission(groupId, null, null);
	}

	public void deleteByGroupId(Collection<?> groupIds) {
		groupIds = PersistenceUtils.grabIds(groupIds);
		if (groupIds == null || groupIds.isEmpty()) {
			return;
		}
		final Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("groupId", groupIds);
		if (delete("deleteGroupRolePermission", params) > 0) {
			SessionCache.reset();
		}
	}

	/**
	 * Each filter is wrapped in a one-element list, the same keys update passes with many ids; a
	 * null role or permission drops that filter, so fewer arguments delete more rows.
	 */
	public void deleteGroupRolePermission(final Integer groupId, final Integer roleId, final Integer permissionId) {
		if (groupId != null) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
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
	}

	/**
	 * These overloads wrap single ids in one-element lists and funnel into the all-collections
	 * form; a null permission list means no permission filter.
	 */
	public List<GroupRolePermissionDto> findByGroupAndRoleId(Integer groupId, Integer roleId) {
		return findByGroupAndRolePermissionId(groupId, roleId, (List<Integer>) null);
	}

	public List<GroupRolePermissionDto> findByGroupAndRoleId(Integer groupId, Collection<?> roleIds) {
		return findByGroupAndRolePermissionId(groupId, roleIds, (List<Integer>) null);
	}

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

	public List<GroupRolePermissionDto> findByGroupAndRolePermissionId(Integer groupId, Collection<?> roleIds, Collection<?> permissionIds) {
		List<Integer> groupIds = PersistenceUtils.createSingleItemList(groupId);
		return findByGroupAndRolePermissionId(groupIds, roleIds, permissionIds);
	}

	/**
	 * Groups and roles go to the query, while permissions are filtered afterwards in memory. A
	 * group or role list that reduces to no ids gives an empty result; a null permission list
	 * means all permissions, an empty one none. Example: rows for permissions 1, 2 and 3 with
	 * permissionIds [2] leave only the row for 2.
	 */
	public List<GroupRolePermissionDto> findByGroupAndRolePermissionId(Collection<?> groupIds, Collection<?> roleIds, Collection<?> permissionIds) {
		groupIds = PersistenceUtils.grabIds(groupIds);
		if (groupIds == null || groupIds.isEmpty()) {
			return Collections.emptyList();
		}
		roleIds = PersistenceUtils.grabIds(roleIds);
		if (roleIds == null || roleIds.isEmpty()) {
			return Collections.emptyList();
		}
		permissionIds = PersistenceUtils.grabIds(permissionIds);
		if (permissionIds != null && permissionIds.isEmpty()) {
			return Collections.emptyList();
		}

		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("groups", groupIds);
		params.put("roleId", roleIds);

		List<GroupRolePermissionDto> result = findList("findGroupRolePermission", params);
		if (result.isEmpty() || permissionIds == null || permissionIds.isEmpty()) {
			return result;
		}
		List<GroupRolePermissionDto> data = new ArrayList<GroupRolePermissionDto>(result.size());
		for (final GroupRolePermissionDto grp : result) {
			if (grp != null && grp.getPermission() != null && permissionIds.contains(grp.getPermission().getId())) {
				data.add(grp);
			}
		}
		return data;
	}

	public List<GroupRolePermissionDto> findByRoleId(final Integer roleId) {
		List<Integer> rolesIds = PersistenceUtils.createSingleItemList(roleId);
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("roleId", rolesIds);
		return findList("findGroupRolePermission", params);
	}

	public List<RoleDto> findRolesByGroupAndPermission(Integer groupId, PermissionDto permission) {
		return findRolesByGroupAndPermissions(groupId, PersistenceUtils.createSingleItemList(permission));
	}

	/**
	 * A null group id gives an empty list without a query; a permission list with no ids leaves
	 * the permissions key out.
	 */
	public List<RoleDto> findRolesByGroupAndPermissions(Integer groupId, Collection<?> permissions) {
		List<RoleDto> result = Collections.emptyList();
		if (groupId != null) {
			final Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("groupId", groupId);
			permissions = PersistenceUtils.grabIds(permissions);
			if (permissions != null && !permissions.isEmpty()) {
				params.put("permissions", permissions);
			}
			result = findList("findRolesByGroupAndPermissions", params);
		}
		return result;
	}

	/**
	 * Groups the type's default rows by role name, in the order each name first appears; rows
	 * without a role or with a blank name are dropped. Example: rows for Developer, Tester,
	 * Developer give Developer with two rows, then Tester with one.
	 */
	public Map<String, List<GroupRolePermissionDto>> findDefaultsByGroupTypeId(final Integer typeId) {
		final Map<String, List<GroupRolePermissionDto>> map = new LinkedHashMap<String, List<GroupRolePermissionDto>>();
		final List<GroupRolePermissionDto> found = findListById("findDefaultGroupRolePermissions", typeId);
		for (final GroupRolePermissionDto perm : found) {
			if (perm.getRole() == null || StringUtils.isBlank(perm.getRole().getName())) {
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
	 * A blank role name leaves the roleName key out; the group type id is always passed, even when
	 * null.
	 */
	public List<GroupRolePermissionDto> findDefaultsByRoleNameAndTypeId(String roleName, Integer groupTypeId) {
		final Map<String, Object> params = new HashMap<String, Object>(4);
		if (StringUtils.isNotBlank(roleName)) {
			params.put("roleName", roleName);
		}
		params.put("groupTypeId", groupTypeId);
		return findList("findDefaultRolePermission", params);
	}

	public List<GroupRolePermissionDto> findAll() {
		throw new UnsupportedOperationException();
	}

	public List<GroupRolePermissionDto> findAll(final UserDto user) {
		throw new UnsupportedOperationException();
	}

	/***************************************************************************
	 * CONTEXT
	 ***************************************************************************/

	public Map<GroupDto, Map<RoleDto, List<PermissionDto>>> getGroupRolePermissions(final Integer typeId, final Collection<?> objectIds) {
		return getGroupRolePermissions(typeId, objectIds, null);
	}

	/**
	 * Builds group → role → permissions without the isGranted check that groupByRole applies. With
	 * a positive type id, objectIds are object ids of that type; otherwise they are group ids. Ids
	 * that reduce to an empty list, or a permission list with no ids, give an empty map, while a
	 * null permission list means no filter.
	 */
	public Map<GroupDto, Map<RoleDto, List<PermissionDto>>> getGroupRolePermissions(final Integer typeId, Collection<?> objectIds, Collection<?> permissions) {
		Map<GroupDto, Map<RoleDto, List<PermissionDto>>> result = Collections.emptyMap();

		objectIds = PersistenceUtils.grabIds(objectIds);
		if (objectIds == null || objectIds.size() <= 0) {
			return result;
		}
		permissions = PersistenceUtils.grabIds(permissions);
		if (permissions != null && permissions.size() <= 0) {
			return result;
		}

		final Map<String, Object> params = new HashMap<String, Object>(2);
		if (typeId != null && typeId > 0) {
			params.put("type_id", typeId);
			// With 1000 ids or more the list is not passed; the database provider's getInClause
			// builds the condition instead, so 999 ids go as a list and 1000 as a built clause.
			if (objectIds.size() < 1000) {
				params.put("objectIds", objectIds);
			} else {
				params.put("objectIdInClause", DatabaseProviderFactory.getProvider().getInClause("OBJ.object_id", objectIds));
			}
		} else {
			if (objectIds.size() < 1000) {
				params.put("groups", objectIds);
			} else {
				params.put("groupIdInClause", DatabaseProviderFactory.getProvider().getInClause("OBJ.id", objectIds));
			}
		}

		if (permissions != null) {
			params.put("permissions", permissions);
		}

		final List<GroupRolePermissionDto> found = findList("findGroupPermissions", params);

		if (found != null && found.size() > 0) {
			// Capacity is half the row count plus one, e.g. 40 rows reserve 21 slots.
			result = new HashMap<GroupDto, Map<RoleDto, List<PermissionDto>>>(found.size() / 2 + 1);
			for (final GroupRolePermissionDto grp : found) {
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

	public Map<RoleDto, List<PermissionDto>> getGroupRolePermissions(final GroupDto group) {
		return getGroupRolesWithPermissions(group, null);
	}

	/**
	 * Needs a group with an id or both a type id and object id; a permission list with no ids
	 * returns an empty map without a query, and groupByRole keeps only granted rows.
	 */
	public Map<RoleDto, List<PermissionDto>> getGroupRolesWithPermissions(final GroupDto group, final Collection<?> permissions) {
		Map<RoleDto, List<PermissionDto>> result = Collections.emptyMap();

		Collection<Integer> permissionIds = PersistenceUtils.grabIds(permissions);
		if (group == null || (group.getId() == null && (group.getObjectId() == null || group.getTypeId() == null)) || (permissionIds != null && permissionIds.isEmpty())) {
			return result;
		}

		final Map<String, Object> params = new HashMap<String, Object>(4);
		if (group.getId() != null) {
			params.put("groups", PersistenceUtils.createSingleItemList(group.getId()));
		} else {
			params.put("type_id", group.getTypeId());
			params.put("object_id", group.getObjectId());
		}

		if (permissionIds != null) {
			params.put("permissions", permissionIds);
		}

		final List<GroupRolePermissionDto> found = findList("findGroupPermissions", params);
		result = groupByRole(found);

		return result;

	}

	/**
	 * Same group rules as above, but filters by role ids and returns rows ungrouped; the id goes
	 * under group_id as a single value rather than as the groups list.
	 */
	public List<GroupRolePermissionDto> findGroupRolePermissions(final GroupDto group, Collection<?> roleIds) {
		List<GroupRolePermissionDto> result = Collections.emptyList();

		roleIds = PersistenceUtils.grabIds(roleIds);

		if (group == null || (group.getId() == null && (group.getObjectId() == null || group.getTypeId() == null)) || (roleIds != null && roleIds.isEmpty())) {
			return result;
		}

		final Map<String, Object> params = new HashMap<String, Object>(4);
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

	public Collection<GroupRolePermissionDto> findUserGroupPermissions(final UserDto user, final GroupDto group, final Collection<?> permissions, final boolean includeLinkedRoles) {
		Collection<GroupRolePermissionDto> result = Collections.emptyList();

		final List<Integer> permissionIds = PersistenceUtils.grabIds(permissions);
		if (user == null || user.getId() == null || group == null || (group.getId() == null && (group.getObjectId() == null || group.getTypeId() == null))
				|| (permissionIds != null && permissionIds.isEmpty())) {
			return result;
		}

		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("user_id", user.getId());
		if (group.getId() != null) {
			params.put("group_id", group.getId());
		} else {
			params.put("type_id", group.getTypeId());
			params.put("object_id", group.getObjectId());
		}
		// Linked roles are never included for account groups, whatever the caller asks; the
		// collection overload below passes the flag as given.
		params.put("includeLinkedRoles", includeLinkedRoles && !GroupDto.ACCOUNT_GROUP.getTypeId().equals(group.getTypeId()));

		if (permissionIds != null) {
			params.put("permissions", permissionIds);
		}

		result = findList("findUserGroupPermissions", params);

		return result;
	}

	/**
	 * A null type id makes the collection be read as group ids.
	 */
	public Collection<GroupRolePermissionDto> findUserGroupPermissions(final UserDto user, final Collection<?> groups, final Collection<?> permissions, final boolean includeLinkedRoles) {
		return findUserObjectPermissions(user, null, groups, permissions, includeLinkedRoles);
	}

	/**
	 * A positive type id means object ids, otherwise group ids, and 1000 or more ids switch to a
	 * provider-built IN clause. The user must have an id and the ids must not reduce to an empty
	 * list.
	 */
	public Collection<GroupRolePermissionDto> findUserObjectPermissions(final UserDto user, final Integer typeId, Collection<?> objectIds, Collection<?> permissions,
			final boolean includeLinkedRoles) {
		Collection<GroupRolePermissionDto> result = Collections.emptyList();

		objectIds = PersistenceUtils.grabIds(objectIds);
		final List<Integer> permissionIds = PersistenceUtils.grabIds(permissions);

		if (user == null || user.getId() == null || objectIds == null || objectIds.isEmpty() || (permissionIds != null && permissionIds.isEmpty())) {
			return result;
		}

		final Map<String, Object> params = new HashMap<String, Object>(8);
		params.put("user_id", user.getId());
		if (typeId != null && typeId > 0) {
			params.put("type_id", typeId);
			if (objectIds.size() < 1000) {
				params.put("objectIds", objectIds);
			} else {
				params.put("objectIdInClause", DatabaseProviderFactory.getProvider().getInClause("OBJ.object_id", objectIds));
			}
		} else {
			if (objectIds.size() < 1000) {
				params.put("groups", objectIds);
			} else {
				params.put("groupIdInClause", DatabaseProviderFactory.getProvider().getInClause("OBJ.id", objectIds));
			}
		}

		if (permissionIds != null) {
			params.put("permissions", permissionIds);
		}
		params.put("includeLinkedRoles", includeLinkedRoles);

		result = findList("findUserGroupPermissions", params);

		return result;
	}

	/**
	 * The shorter overloads default to no project, no permission filter and linked roles included.
	 */
	public Collection<GroupDto> findObjectsWhereUserHasPermission(final UserDto user, final Integer typeId) {
		return findObjectsWhereUserHasPermission(user, typeId, null, null);
	}

	public Collection<GroupDto> findObjectsWhereUserHasPermission(final UserDto user, final Integer typeId, final Integer projectId) {
		return findObjectsWhereUserHasPermission(user, typeId, projectId, null);
	}

	public Collection<GroupDto> findObjectsWhereUserHasPermission(final UserDto user, final Integer typeId, final Integer projectId, final Collection<?> permissions) {
		return findObjectsWhereUserHasPermission(user, typeId, projectId, permissions, true);
	}

	/**
	 * A null user id or type id, or a permission list with no ids, returns an empty collection; a
	 * project id of zero or below is left out rather than passed.
	 */
	public Collection<GroupDto> findObjectsWhereUserHasPermission(final UserDto user, final Integer typeId, final Integer projectId, final Collection<?> permissions,
			final boolean includeLinkedRoles) {
		Collection<GroupDto> result = Collections.emptyList();

		final List<Integer> permissionIds = PersistenceUtils.grabIds(permissions);

		if (user == null || user.getId() == null || typeId == null || (permissionIds != null && permissionIds.isEmpty())) {
			return result;
		}

		final Map<String, Object> params = new HashMap<String, Object>(8);
		params.put("userId", user.getId());
		params.put("typeId", typeId);
		if (projectId != null && projectId > 0) {
			params.put("projectId", projectId);
		}

		if (permissionIds != null) {
			params.put("permissionId", permissionIds);
		}
		params.put("includeLinkedRoles", includeLinkedRoles);

		result = findList("findGrantedGroup", params);

		return result;
	}

	public Collection<GroupRolePermissionDto> findSupportedGroupPermissions(final GroupDto group) {
		return group != null ? findSupportedGroupPermissions(group.getId(), null) : Collections.<GroupRolePermissionDto>emptyList();
	}

	public Collection<GroupRolePermissionDto> findSupportedGroupPermissions(final Integer groupId, Integer roleId) {
		Collection<GroupRolePermissionDto> result = Collections.emptyList();

		if (groupId == null) {
			return result;
		}

		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("group_id", groupId);
		if (roleId != null) {
			params.put("roleId", roleId);
		}

		result = findList("findSupportedPermission", params);

		return result;
	}

	public Map<PermissionDto, Set<RoleDto>> findSupportedPermissions(GroupDto group) {
		return groupByPermission(findSupportedGroupPermissions(group));
	}

	public Map<PermissionDto, Set<RoleDto>> findSupportedPermissions(final Integer groupId, Integer roleId) {
		return groupByPermission(findSupportedGroupPermissions(groupId, roleId));
	}

	/**
	 * A permission whose rows are all non-granted still appears, mapped to an empty role set,
	 * because groupByPermission creates the entry first.
	 */
	public Map<PermissionDto, Set<RoleDto>> findGrantedPermissions(final GroupDto group) {
		Map<PermissionDto, Set<RoleDto>> result = Collections.emptyMap();
		if (group == null || (group.getId() == null && (group.getTypeId() == null || group.getObjectId() == null))) {
			return result;
		}
		final Map<String, Object> params = new HashMap<String, Object>(4);
		if (group.getId() != null) {
			params.put("group_id", group.getId());
		} else {
			params.put("type_id", group.getTypeId());
			params.put("object_id", group.getObjectId());
		}
		final List<GroupRolePermissionDto> found = findList("findGroupRolePermission", params);

		result = groupByPermission(found);
		return result;
	}

	/**
	 * The member's id goes under user_id; a null objectTypes leaves the type filter out, while an
	 * empty list returns an empty map.
	 */
	public Map<Integer, Map<Integer, List<PermissionDto>>> findProjectObjectPermissionsByMember(final UserDto user, final Integer projectId, final List<Integer> objectTypes,
			final Integer memberId, final boolean includeLinkedRoles) {
		if (projectId != null && memberId != null && (objectTypes == null || !objectTypes.isEmpty())) {
			final Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("user_id", memberId);
			params.put("includeLinkedRoles", includeLinkedRoles);
			return findProjectObjectPermissions(user, projectId, objectTypes, params);
		}
		return Collections.emptyMap();
	}

	public Map<Integer, Map<Integer, List<PermissionDto>>> findProjectObjectPermissionsByRole(final UserDto user, final Integer projectId, final List<Integer> objectTypes,
			final Integer roleId) {
		if (projectId != null && roleId != null && (objectTypes == null || !objectTypes.isEmpty())) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("role_id", roleId);
			return findProjectObjectPermissions(user, projectId, objectTypes, params);
		}
		return Collections.emptyMap();
	}

	/**
	 * Adds the project id and type filter to the caller's map, which is changed in place, then
	 * builds type id → field id → permissions. Each row's int value is resolved as a permission id
	 * through permissionDao, and ids it cannot resolve are skipped. Example: rows (type 5, field
	 * 7, permission 1) and (5, 7, 2) give {5: {7: [p1, p2]}}.
	 */
	protected Map<Integer, Map<Integer, List<PermissionDto>>> findProjectObjectPermissions(final UserDto user, final Integer projectId, final List<Integer> objectTypes,
			final Map<String, Object> params) {
		if (projectId == null || (objectTypes != null && objectTypes.isEmpty())) {
			return Collections.emptyMap();
		}
		/*
		 * Get object permissions
		 */

		params.put("proj_id", projectId);
		if (objectTypes != null) {
			params.put("type_id", objectTypes);
		}
		// super.findList skips this class's override, whose resolving pass acts only on
		// GroupRolePermissionDto rows.
		final List<IdentifiableFieldValueDto> found = super.findList("findProjectObjectPermissions", params);

		/*
		 * Prepare result
		 */
		if (found != null && !found.isEmpty()) {
			final Map<Integer, Map<Integer, List<PermissionDto>>> result = new HashMap<Integer, Map<Integer, List<PermissionDto>>>();
			for (final IdentifiableFieldValueDto objPerm : found) {
				final PermissionDto perm = permissionDao.findById(objPerm.getIntValue());
				if (perm == null) {
					continue;
				}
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
			return result;
		}
		return Collections.emptyMap();
	}

	/***************************************************************************
	 * UTILITIES
	 ***************************************************************************/

	public static List<GroupRolePermissionDto> filterByRoles(Collection<GroupRolePermissionDto> found, Collection<Integer> roles) {
		// Keeps non-null rows whose role id is in roles, without checking granted state; null
		// roles keeps every non-null row, empty roles keeps none. Example: rows with roles 1, 2, 2
		// and roles [2] give the two role-2 rows.
		List<GroupRolePermissionDto> result = Collections.emptyList();
		if (found == null || found.isEmpty() || roles != null && roles.isEmpty()) {
			return result;
		}
		result = new ArrayList<GroupRolePermissionDto>(found.size());
		for (GroupRolePermissionDto grp : found) {
			if (grp == null) {
				continue;
			}
			if (roles == null || grp.getRole() != null && roles.contains(grp.getRole().getId())) {
				result.add(grp);
			}
		}
		return result;
	}

	/**
	 * Skips non-granted rows and roles without id. Empty input returns the immutable empty map, so
	 * a caller that adds to the result must handle that case, as filterDependencies does.
	 */
	public static Map<RoleDto, List<PermissionDto>> groupByRole(Collection<GroupRolePermissionDto> found) {
		Map<RoleDto, List<PermissionDto>> result = Collections.emptyMap();
		if (found != null && found.size() > 0) {
			result = new HashMap<RoleDto, List<PermissionDto>>(found.size() / 2 + 1);
			for (final GroupRolePermissionDto grp : found) {
				final RoleDto role = grp.getRole();
				if (!grp.isGranted() || role == null || role.getId() == null) {
					continue;
				}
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
	 * Null permissions returns found unchanged, non-granted rows included; empty permissions
	 * returns an empty list. Otherwise only granted rows with a listed id remain, e.g. granted
	 * rows for 4 and 9 plus a non-granted row for 4, filtered by [4], leave the granted row for 4.
	 */
	public static Collection<GroupRolePermissionDto> filterByPermissions(final Collection<GroupRolePermissionDto> found, final Collection<Integer> permissions) {
		Collection<GroupRolePermissionDto> result = (permissions != null && permissions.isEmpty() ? Collections.<GroupRolePermissionDto>emptyList() : found);
		if (found == null || found.isEmpty() || permissions == null || permissions.isEmpty()) {
			return result;
		}
		final List<GroupRolePermissionDto> filtered = new ArrayList<GroupRolePermissionDto>(found.size());
		for (final GroupRolePermissionDto grp : found) {
			if (grp != null && grp.isGranted() && grp.getPermission() != null && permissions.contains(grp.getPermission().getId())) {
				filtered.add(grp);
			}
		}
		result = filtered;
		return result;
	}

	/**
	 * A null predicate returns found unchanged, non-granted rows included; otherwise a row stays
	 * only if it is granted and the predicate accepts its group.
	 */
	public static Collection<GroupRolePermissionDto> filterByGroup(final Collection<GroupRolePermissionDto> found, final Predicate groups) {
		Collection<GroupRolePermissionDto> result = found;
		if (found == null || found.isEmpty() || groups == null) {
			return result;
		}
		final List<GroupRolePermissionDto> filtered = new ArrayList<GroupRolePermissionDto>(found.size());
		for (final GroupRolePermissionDto grp : found) {
			if (grp != null && grp.isGranted() && groups.evaluate(grp.getGroup())) {
				filtered.add(grp);
			}
		}
		result = filtered;
		return result;
	}

	/**
	 * The entry for a permission is created before the granted check, so a permission seen only in
	 * non-granted rows maps to an empty set. Example: (p1, r1, granted), (p1, r2, not granted),
	 * (p2, r1, not granted) give {p1: {r1}, p2: {}}. Capacity is capped at 32.
	 */
	public static Map<PermissionDto, Set<RoleDto>> groupByPermission(Collection<GroupRolePermissionDto> found) {
		Map<PermissionDto, Set<RoleDto>> result = Collections.emptyMap();

		if (found == null || found.isEmpty()) {
			return result;
		}

		result = new HashMap<PermissionDto, Set<RoleDto>>(Math.min(found.size(), 32));
		for (GroupRolePermissionDto grp : found) {
			final PermissionDto perm = grp.getPermission();
			if (perm == null || perm.getId() == null) {
				continue;
			}
			Set<RoleDto> roles = result.get(perm);
			if (roles == null) {
				result.put(perm, roles = new HashSet<RoleDto>());
			}
			final RoleDto role = grp.getRole();
			if (!grp.isGranted() || role == null || role.getId() == null) {
				continue;
			}
			roles.add(role);
		}
		return result;
	}

	/**
	 * Groups the granted rows by role, adds the Project Admin permissions required for the group
	 * type when the group has a project group and a role of that name exists, then drops
	 * permissions with missing prerequisites and emits one granted row per remaining permission.
	 * If no role ends up with permissions, the input is returned as is.
	 */
	protected Collection<GroupRolePermissionDto> filterDependencies(final GroupDto group, final Collection<GroupRolePermissionDto> permissions) {
		Collection<GroupRolePermissionDto> result = permissions;
		if (group == null) {
			return result;
		}
		Map<RoleDto, List<PermissionDto>> permsPerRole = groupByRole(permissions);

		// The Project Admin role always gets the required permissions of the group type
		final Set<PermissionDto> required = permissionDao.getProjectAdminPermission(group.getTypeId());
		if (required != null && required.size() > 0) {
			// Get project admin role first
			final GroupDto projGroup = GroupDaoImpl.getInstance().findProjectGroupById(group.getId());
			if (projGroup != null) {
				final RoleDto projAdminRole = RoleDaoImpl.getInstance().findByName("Project Admin");
				if (projAdminRole != null) {
					// add or update project admin permission
					List<PermissionDto> adminPerms = permsPerRole.get(projAdminRole);
					if (adminPerms != null && !adminPerms.isEmpty()) {
						final Set<PermissionDto> merged = new HashSet<PermissionDto>(required.size() + adminPerms.size());
						merged.addAll(adminPerms);
						merged.addAll(required);
						adminPerms = new ArrayList<PermissionDto>(merged);
					} else {
						adminPerms = new ArrayList<PermissionDto>(required);
					}
					// groupByRole returns an immutable empty map for empty input, so put would
					// fail there and a singleton map is used instead.
					if (permsPerRole.isEmpty()) {
						permsPerRole = Collections.singletonMap(projAdminRole, adminPerms);
					} else {
						permsPerRole.put(projAdminRole, adminPerms);
					}
				}
			}
		}

		if (permsPerRole != null && permsPerRole.size() > 0) {
			final EntityCache cache = EntityCache.getInstance(null);
			// Each role key is swapped for the cached role, and keys the cache cannot supply are
			// skipped.
			cache.load(EntityCache.ROLE_TYPE, PersistenceUtils.grabIdSet(permsPerRole.keySet()));

			final Map<Set<PermissionDto>, Set<PermissionDto>> dependencies = permissionDao.getDependencies(group.getTypeId());

			final List<GroupRolePermissionDto> filtered = new ArrayList<GroupRolePermissionDto>(permissions != null ? permissions.size() : 10);
			for (Map.Entry<RoleDto, List<PermissionDto>> rolePerms : permsPerRole.entrySet()) {
				final RoleDto role = cache.getRole(rolePerms.getKey());
				if (role == null) {
					continue;
				}
				for (final PermissionDto permission : filterDependencies(rolePerms.getValue(), dependencies)) {
					filtered.add(new GroupRolePermissionDto(group, role, permission, true));
				}
			}
			result = filtered;
		}
		return result;
	}

	/**
	 * Each entry maps prerequisite permissions to the permissions needing them; if none of the
	 * prerequisites is held, all dependents are removed. Example: {view} → {edit, delete} with
	 * held {edit, admin} leaves {admin}. The input is copied to a HashSet first, so the caller's
	 * collection is unchanged and duplicates collapse; with no permissions or no rules the input
	 * itself is returned. Removals are seen by entries checked later.
	 */
	protected Collection<PermissionDto> filterDependencies(Collection<PermissionDto> permissions, Map<Set<PermissionDto>, Set<PermissionDto>> dependencies) {
		if (permissions != null && permissions.size() > 0 && dependencies != null && dependencies.size() > 0) {
			permissions = new HashSet<PermissionDto>(permissions);
			for (Map.Entry<Set<PermissionDto>, Set<PermissionDto>> dependency : dependencies.entrySet()) {
				final Set<PermissionDto> keys = dependency.getKey();
				if (keys == null || keys.size() <= 0) {
					continue;
				}
				boolean clear = true;
				for (PermissionDto permission : keys) {
					// a prerequisite the schema does not know (null, e.g. forum_view for forum_admin) counts as held
					if (permission == null || permissions.contains(permission)) {
						clear = false;
						break;
					}
				}
				if (clear) {
					permissions.removeAll(dependency.getValue());
				}
			}
		}
		return permissions;
	}

	/**
	 * Each GroupRolePermissionDto that has a permission gets the full permission from
	 * permissionDao by id; if none is found the loaded one stays and a warning is logged. Other
	 * row types pass through unchanged.
	 */
	@Override
	protected List findList(String sqlId, Map params) {
		List result = super.findList(sqlId, params);
		if (result == null || result.isEmpty()) {
			return result;
		}
		for (Object elem : result) {
			if (!(elem instanceof GroupRolePermissionDto)) {
				continue;
			}
			GroupRolePermissionDto grp = (GroupRolePermissionDto) elem;
			if (grp.getPermission() != null) {
				PermissionDto resolved = this.permissionDao.findById(grp.getPermission().getId());
				if (resolved != null) {
					grp.setPermission(resolved);
				} else {
					logger.warn("Could not resolve permission: " + grp.getPermission());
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
