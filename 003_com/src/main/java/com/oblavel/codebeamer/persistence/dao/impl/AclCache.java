/*
 * Caches, per user, the role lists held on each project or on system scope, and the permission
 * names held on objects keyed by group type and object id. On a cache miss it loads the data
 * through the DAO singletons. A role found along the way is also indexed by id in a shared role
 * map. All maps are created lazily by the getters, so every read path goes through getRoleCache,
 * getUserRoleCache or getUserPermissionCache. The remove, clear and close methods invalidate the
 * maps when users, projects, roles or other objects change, with role and permission entries for a
 * user always dropped together.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyRoleDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * AclCache retains the cached user role and permission mappings of users and groups.
 */
public class AclCache {

	/**
	 * Cached group type of users.
	 */
	public static final Integer USER_TYPE = Integer.valueOf(1);

	/**
	 * Cached group type of roles.
	 */
	public static final Integer ROLE_TYPE = Integer.valueOf(13);

	/**
	 * Cached group type of projects.
	 */
	public static final Integer PROJECT_TYPE = Integer.valueOf(2);

	/**
	 * Cached list of roles by role id.
	 */
	private Map<Integer, NamedDto> roleCache;

	/**
	 * Cached list of roles by user and project id mappings.
	 */
	private Map<Integer, Map<Integer, List<RoleDto>>> userProjectRoles;

	/**
	 * Ids of users whose roles on all projects have already been loaded.
	 */
	private Set<Integer> usersWhereAllRolesLoaded;

	/**
	 * User object permission mappings by group type and object id.
	 * First group is the user id, second group is the group or object type, the third group is the object id.
	 */
	private Map<Integer, Map<Integer, Map<Integer, Set<String>>>> userObjectPermissions;

	/**
	 * Gets the one and only role cache.
	 */
	public Map<Integer, NamedDto> getRoleCache() {
		// Every write to the role map goes through this getter, so the field stays null until a
		// role is first cached. clear() tests for null, and after close() the next call creates a
		// new map.
		if (roleCache == null) {
				roleCache = new HashMap<Integer, NamedDto>(32);
		}
		return roleCache;
	}

	/**
	 * Gets a cached list of roles assigned to the specified user on the system.
	 * @param user user whose roles has to be returned
	 */
	public List<RoleDto> getUserGroups(UserDto user) {
		// Delegates with the account group's project id. When that id is null, the Integer
		// overload takes its system-scope branch and queries by account group id.
		return getUserProjectRoles(user, GroupDto.ACCOUNT_GROUP.getProjectId());
	}

	/**
	 * Gets a cached list of roles assigned to the specified user on the system or project
	 * he respectively whether the parameter contains a project id or not.
	 * @param user user whose roles has to be returned
	 * @param group group with can be type role or object role
	 */
	public List<RoleDto> getUserProjectRoles(UserDto user, GroupDto group) {
		// A null group, or a group with only partial type and object data and no id, yields this
		// shared empty list.
		List<RoleDto> result = Collections.emptyList();
		if (group != null) {
			// A group without a type or object id is reloaded by its id so that the branches below
			// work with stored data.
			if ((group.getTypeId() == null) || (group.getObjectId() == null)) {
				if (group.getId() != null) {
					result = getUserProjectRoles(user, GroupDaoImpl.getInstance().findById(group.getId()));
				}
			} else if (PROJECT_TYPE.intValue() == group.getTypeId().intValue()) {
				result = getUserProjectRoles(user, group.getObjectId());
			} else if ((group.getProjectId()	!= null) || (group.getId() != null)) {
				result = getUserProjectRoles(user, group.getProjectId());
			} else if (group.getId() != null) {
				result = getUserProjectRoles(user, GroupDaoImpl.getInstance().findById(group.getId()));
			} else {
				result = getUserProjectRoles(user, GroupDaoImpl.getInstance().findByTypeAndObjectId(group.getTypeId(), group.getObjectId()));
			}
		}
		return result;
	}

	/**
	 * Gets a cached list of roles assigned to the specified user on the system or project
	 * he respectively whether the parameter contains a project id or not.
	 *
	 * @param user user whose roles has to be returned
	 * @param projId project id to which the user roles has to be returned
	 */
	public List<RoleDto> getUserProjectRoles(UserDto user, Integer projId) {
		// A null user or user id returns the empty list without creating any cache entry.
		List<RoleDto> result = Collections.emptyList();
		if ((user != null) && (user.getId() != null)) {
			// The per-user map is created on demand, so it is never null for a non-null id.
			Map<Integer, List<RoleDto>> userRoleCache = getUserRoleCache(user.getId());
			// A cached empty list counts as a hit, so a user without roles on a project is queried
			// only once. A null projId is a valid HashMap key and holds the system-scope roles.
			if ((result = userRoleCache.get(projId)) == null) {
				// A null project id means system scope, which is looked up as the user's roles on
				// the account group.
				if (projId == null) {
					result = RoleDaoImpl.getInstance().findByGroupAndUserId(GroupDto.ACCOUNT_GROUP.getId(), user.getId());
				} else {
					result = RoleDaoImpl.getInstance().findByProjectAndUserId(projId, user.getId());
				}

				// Non-empty results are wrapped read-only before they are shared through the
				// cache. Each role is also indexed in the role map by id, replacing any entry with
				// the same id.
				if ((result != null) && !result.isEmpty()) {
					result = Collections.unmodifiableList(result);
					for (final RoleDto role : result) {
						getRoleCache().put(role.getId(), role);
					}
				} else {
					// A null or empty DAO result becomes the shared empty list, so the put below
					// records the miss.
					result = Collections.emptyList();
				}

				userRoleCache.put(projId, result);
			}
		}
		return result;
	}

	/**
	 * Gets a cached map of roles assigned to the specified user on the system or projects
	 * he respectively whether the parameter contains the project IDs.
	 * @param user user whose roles has to be returned
	 * @param projIds set of project IDs
	 */
	public Map<Integer, List<RoleDto>> getUserProjectRoles(UserDto user, Collection<Integer> projIds) {
		// The returned map is a read-only view keyed by project id.
		Map<Integer, List<RoleDto>> result = Collections.emptyMap();
		if ((user != null) && (user.getId() != null)) {
			// A null collection means all projects. An empty collection returns the empty map
			// without touching the cache.
			if (projIds == null) {
				result = getAllUserProjectRoles(user);
			} else if (!projIds.isEmpty()) {
				// The copy lets resolved ids be removed without changing the caller's collection.
				// Duplicate ids collapse here.
				Set<Integer> projIds2 = new HashSet<Integer>(projIds);
				// This is the user's live cache map, so the puts below fill the cache directly.
				// The returned view can include projects that were not requested.
				result = getUserRoleCache(user.getId());

				if (!result.isEmpty()) {
					// Only ids not yet cached go to the DAO. Example: projIds {5,7,9} with 5
					// cached leaves {7,9}.
					projIds2.removeAll(result.keySet());
				}

				if (!projIds2.isEmpty()) {
					// One batched query covers all remaining project ids, and its results are
					// grouped by group.
					Map<GroupDto, List<RoleDto>> userRoles = GroupUserRoleDaoImpl.getInstance().findUserRolesPerGroup(PROJECT_TYPE, projIds2, user.getId(), true);
					if ((userRoles != null) && !userRoles.isEmpty()) {
						for (Map.Entry<GroupDto, List<RoleDto>> userRole : userRoles.entrySet()) {
							// The project id of each returned group keys the cache. Removing it
							// from projIds2 marks it as resolved.
							Integer projId = userRole.getKey().getProjectId();
							List<RoleDto> roles = userRole.getValue();
							if ((roles != null) && !roles.isEmpty()) {
								roles = Collections.unmodifiableList(roles);
								for (final RoleDto role : roles) {
									getRoleCache().put(role.getId(), role);
								}
							} else {
								roles = Collections.emptyList();
							}
							result.put(projId, roles);
							projIds2.remove(projId);
						}
					}

					// Ids the query did not return are cached as empty lists. In the example, if
					// only 7 came back, 9 maps to an empty list and is not queried again.
					if (!projIds2.isEmpty()) {
						for (Integer projId : projIds2) {
							result.put(projId, Collections.EMPTY_LIST);
						}
					}

				}
				// This is a read-only view over the cache map, so later cache changes show through
				// it.
				result = Collections.unmodifiableMap(result);
			}
		}
		return result;
	}

	/**
	 * Loads a user's roles on every project once per user, tracked by usersWhereAllRolesLoaded,
	 * and afterwards serves the cached map until that marker is dropped. A null user or id yields
	 * the empty map.
	 */
	public Map<Integer, List<RoleDto>> getAllUserProjectRoles(UserDto user) {
		Map<Integer, List<RoleDto>> result = Collections.emptyMap();
		if ((user != null) && (user.getId() != null)) {
			result = getUserRoleCache(user.getId());
			// The marker is dropped by removeUserProjectRoles(user, Integer) and by the
			// removeAllUserProjectRoles methods, which forces a reload here.
			if ((usersWhereAllRolesLoaded == null) || !usersWhereAllRolesLoaded.contains(user.getId())) {
				// Passes null instead of a set of project ids, unlike the batched overload.
				Map<GroupDto, List<RoleDto>> userRoles = GroupUserRoleDaoImpl.getInstance().findUserRolesPerGroup(PROJECT_TYPE, null, user.getId(), true);
				if ((userRoles != null) && !userRoles.isEmpty()) {
					for (Map.Entry<GroupDto, List<RoleDto>> userRole : userRoles.entrySet()) {
						// The lists are stored as returned and overwrite any entries already
						// cached for the same project.
						result.put(userRole.getKey().getProjectId(), userRole.getValue());
					}
				}

				if (usersWhereAllRolesLoaded == null) {
					usersWhereAllRolesLoaded = new HashSet<Integer>();
				}
				usersWhereAllRolesLoaded.add(user.getId());
			}
			// The caller gets a read-only view of the live per-user map.
			result = Collections.unmodifiableMap(result);
		}
		return result;
	}

	/**
	 * Removes cached list of roles assigned to the specified user on the system or project
	 * he respectively whether the parameter contains a project id or not. The list will be
	 * removed only from the specified project list.
	 * @param user user whose list of roles has to be removed
	 * @param projId project id from which the user role list has to be removed
	 */
	public List<RoleDto> removeUserProjectRoles(UserDto user, Integer projId) {
		// Returns the removed list, or null when nothing was cached. A null projId makes this a
		// no-op, so the system-scope entry is never removed here.
		List<RoleDto> result = null;
		if ((projId != null) && (userProjectRoles != null)) {
			// Without a user id, the project entry is dropped for every cached user, and result
			// keeps the value removed from the last map iterated.
			if ((user == null) || (user.getId() == null)) {
				for (Map<Integer, List<RoleDto>> userRoleCache : userProjectRoles.values()) {
					result = userRoleCache.remove(projId);
				}
				// Every user's all-projects marker is cleared, because each map now lacks this
				// project and getAllUserProjectRoles must query again.
				if (usersWhereAllRolesLoaded != null) {
					usersWhereAllRolesLoaded.clear();
				}
			} else {
				Map<Integer, List<RoleDto>> userRoleCache = userProjectRoles.get(user.getId());
				if (userRoleCache != null) {
					result = userRoleCache.remove(projId);
				}
				// Only this user's marker is dropped, so their next getAllUserProjectRoles call
				// queries again.
				if (usersWhereAllRolesLoaded != null) {
					usersWhereAllRolesLoaded.remove(user.getId());
				}
			}
		}
		return result;
	}

	/**
	 * Removes cached list of roles assigned to the specified user on projects
     * respectively whether the parameter contains the project IDs. The list will be
	 * removed only from the specified project list.
	 * @param user user whose role list has to be removed
	 * @param projIds set of project IDs
	 */
	public void removeUserProjectRoles(UserDto user, Collection<Integer> projIds) {
		// A null or empty collection does nothing. This overload leaves usersWhereAllRolesLoaded
		// unchanged.
		if ((projIds != null) && !projIds.isEmpty() && (userProjectRoles != null)) {
			if ((user == null) || (user.getId() == null)) {
				for (Map<Integer, List<RoleDto>> userRoleCache : userProjectRoles.values()) {
					// Removing through the keySet view deletes the matching entries from each
					// backing map.
					userRoleCache.keySet().removeAll(projIds);
				}
			} else {
				Map<Integer, List<RoleDto>> userRoleCache = userProjectRoles.get(user.getId());
				if ((userRoleCache != null) && !userRoleCache.isEmpty()) {
					for (Integer projId : projIds) {
						userRoleCache.remove(projId);
					}
				}
			}
		}
	}

	/**
	 * Removes all cached list of roles assigned to the specified user.
	 * @param user user whose role list has to be removed
	 */
	public Map<Integer, List<RoleDto>> removeAllUserProjectRoles(UserDto user) {
		// Returns the removed per-user map, or null when the user had no cached roles or no id was
		// given.
		Map<Integer, List<RoleDto>> result = null;

		// Permissions are dropped first, even when no role cache exists yet. A null user clears
		// the permissions of everyone.
		removeAllUserPermissions(user);

		if (userProjectRoles != null) {
			if ((user == null) || (user.getId() == null)) {
				// Without a user id, every user's roles are cleared and result stays null.
				removeAllUserProjectRoles();
			} else {
				result = userProjectRoles.remove(user.getId());
				if (usersWhereAllRolesLoaded != null) {
					usersWhereAllRolesLoaded.remove(user.getId());
				}
			}
		}
		return result;
	}

	/**
	 * Removes all cached list of roles assigned to any user.
	 */
	public void removeAllUserProjectRoles() {
		// Clearing keeps the maps allocated, unlike close().
		if (userProjectRoles != null) {
			userProjectRoles.clear();
		}

		if (usersWhereAllRolesLoaded != null) {
			usersWhereAllRolesLoaded.clear();
		}

		// Roles and permissions are invalidated together.
		removeAllUserPermissions();
	}

	/**
	 * Gets a cached list of roles assigned to the specified user on the project which contains the object.
	 * @param user user whose roles has to be returned
	 * @param object project, project aware or group object
	 */
	public List<RoleDto> getUserObjectRoles(UserDto user, NamedDto object) {
		// Objects that are not projects, project-aware objects or groups yield the empty list.
		List<RoleDto> result = Collections.emptyList();
		if ((user != null) && (user.getId() != null) && (object != null)) {
			if (object instanceof ProjectDto) {
				result = getUserProjectRoles(user, object.getId());
			} else if (object instanceof ProjectAwareDto) {
				// A project-aware object without a project yields the empty list rather than the
				// system-scope roles.
				ProjectDto proj = ((ProjectAwareDto)object).getProject();
				if (proj != null) {
					result = getUserProjectRoles(user, proj.getId());
				}
			} else if (object instanceof GroupDto) {
				// A group with a null project id resolves to the system-scope roles.
				result = getUserProjectRoles(user, ((GroupDto)object).getProjectId());
			}
		}
		return result;
	}

	/**
	 * Determines whether the user is a project administrator on the specified project.
	 * @param user user object whose permissions has to be check
	 * @param projId project id
	 */
	public boolean isProjectAdmin(UserDto user, Integer projId) {
		// A non-null projId is required, so this check never falls back to the system-scope roles.
		if ((user != null) && (user.getId() != null) && (projId != null)) {
			for (final RoleDto role : getUserProjectRoles(user, projId)) {
				// Roles are matched by their exact name. equals on the literal tolerates roles
				// whose name is null.
				if ("Project Admin".equals(role.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Determines whether the user is a system administrator, i.e. has the sysadmin role
	 * on the system scope.
	 *
	 * @param user user object whose permissions has to be check
	 */
	public boolean isSystemAdmin(UserDto user) {
		if ((user != null) && (user.getId() != null)) {
			// The cast selects the Integer overload, where null means the system-scope (account
			// group) roles.
			for (final RoleDto role : getUserProjectRoles(user, (Integer)null)) {
				if ("sysadmin".equals(role.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Determines whether the specified user in the list or not on the project.
	 *
	 * @param user user object whose permissions has to be check
	 * @param list list of objects with will be compared to the specified user
	 * @param projId project id which should contain the roles
	 */
	public boolean isUserInList(UserDto user, List<? extends IdentifiableDto> list, Integer projId) {
		// A null or empty list returns false.
		if ((user != null) && (user.getId() != null) && (list != null) && !list.isEmpty()) {
			// A direct match uses the list's contains, that is, equals on its elements.
			if (list.contains(user)) {
				return true;
			} else if (projId != null) {
				// Otherwise any RoleDto in the list that the user holds on the project counts as
				// membership. Example: a list holding role A, with the user holding A on project
				// 3, returns true for projId 3. The cached lookup keeps repeated calls from
				// querying again.
				for (IdentifiableDto o : list) {
					if ((o instanceof RoleDto) && getUserProjectRoles(user, projId).contains(o)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Gets the user role cache.
	 */
	protected Map<Integer, List<RoleDto>> getUserRoleCache(Integer userId) {
		// Returns null only for a null userId. Otherwise it returns the mutable map owned by the
		// cache, so writes by callers change the cache.
		Map<Integer, List<RoleDto>> result = null;
		if (userId != null) {
			// When the outer map is first created, result stays null, so the block below adds this
			// user's inner map.
			if (userProjectRoles == null) {
				userProjectRoles = new HashMap<Integer, Map<Integer, List<RoleDto>>>(8);
			} else {
				result = userProjectRoles.get(userId);
			}

			if (result == null) {
				userProjectRoles.put(userId, result = new HashMap<Integer, List<RoleDto>>(8));
			}
		}
		return result;
	}

	/**
	 * Gets the user permission cache of a group or object type.
	 */
	protected Map<Integer, Set<String>> getUserPermissionCache(Integer userId, Integer typeId) {
		// Creates three levels lazily: the outer map, the user's type map and the object map for
		// the type. Returns null only when userId or typeId is null.
		Map<Integer, Set<String>> result = null;
		if ((userId != null) && (typeId != null)) {
			Map<Integer, Map<Integer, Set<String>>> userObjPermissions = null;
			if (userObjectPermissions == null) {
				userObjectPermissions = new HashMap<Integer, Map<Integer, Map<Integer, Set<String>>>>();
			} else {
				userObjPermissions = userObjectPermissions.get(userId);
			}

			// A freshly created user map is empty, so the type lookup is skipped and a new object
			// map is added below.
			if (userObjPermissions == null) {
				userObjectPermissions.put(userId, userObjPermissions = new HashMap<Integer, Map<Integer, Set<String>>>());
			} else {
				result = userObjPermissions.get(typeId);
			}

			if (result == null) {
				userObjPermissions.put(typeId, result = new HashMap<Integer, Set<String>>());
			}
		}
		return result;
	}

	/**
	 * Gets a cached set of permissions assigned to the specified user on the system scope.
	 * @param user user whose permissions has to be returned
	 */
	public Set<String> getUserPermissions(UserDto user) {
		// System scope is looked up by the account group's type and object ids.
		return getUserPermissions(user, GroupDto.ACCOUNT_GROUP.getTypeId(), GroupDto.ACCOUNT_GROUP.getObjectId());
	}

	/**
	 * Gets a cached set of permissions assigned to the specified user on the object which contains
	 * the object.
	 *
	 * @param user user whose permissions has to be returned
	 * @param group group with can be type object groups or system scope account group, this can be project too
	 */
	public Set<String> getUserPermissions(UserDto user, GroupDto group) {
		Set<String> result = Collections.emptySet();
		if (group != null) {
			// As with the roles, an incomplete group is reloaded by id before it is used.
			if ((group.getTypeId() == null) || (group.getObjectId() == null)) {
				if (group.getId() != null) {
					result = getUserPermissions(user, GroupDaoImpl.getInstance().findById(group.getId()));
				}
			} else {
				result = getUserPermissions(user, group.getTypeId(), group.getObjectId());
			}
		}
		return result;
	}

	/**
	 * Gets a cached set of permissions assigned to the specified user on the object with the specified type.
	 *
	 * @param user user whose permissions has to be returned
	 * @param typeId type id of the object which contains the objectId as its identifier
	 * @param objId object id with fits to the object type on objectId
	 */
	public Set<String> getUserPermissions(UserDto user, Integer typeId, Integer objId) {
		// null here means no cache hit yet.
		Set<String> result = null;
		if ((user != null) && (user.getId() != null) && (typeId != null) && (objId != null)) {
			Map<Integer, Set<String>> objPermissions = getUserPermissionCache(user.getId(), typeId);
			// A cached empty set counts as a hit, so objects without permissions are queried only
			// once.
			if ((result = objPermissions.get(objId)) == null) {
				// A transient group holding only the type and object id serves as the query key.
				GroupDto object = new GroupDto();
				object.setTypeId(typeId);
				// For type id 1, the value of USER_TYPE, the query uses the account group's object
				// id, but the result is still cached under objId. Example: typeId 1 and objId 42
				// query the account group and store the result at key 42.
				object.setObjectId(1 == typeId.intValue() ? GroupDto.ACCOUNT_GROUP.getObjectId() : objId);

				Collection<GroupRolePermissionDto> objPerms = GroupRolePermissionDaoImpl.getInstance().findUserGroupPermissions(user, object, null, true);
				if ((objPerms != null) && !objPerms.isEmpty()) {
					result = new HashSet<String>(objPerms.size());
					for (GroupRolePermissionDto objPerm : objPerms) {
						// Entries without a permission or a name are skipped. Duplicate names
						// collapse in the set.
						if ((objPerm != null) && (objPerm.getPermission() != null) && (objPerm.getPermission().getName() != null)) {
							result.add(objPerm.getPermission().getName());
						}
					}
					// The set is made read-only before caching because every later caller shares
					// this instance.
					result = Collections.unmodifiableSet(result);
				} else {
					result = Collections.emptySet();
				}

				objPermissions.put(objId, result);
			}
		}
		// result is null only when the guard above failed.
		return (result != null) ? result : Collections.EMPTY_SET;
	}

	/**
	 * Gets a cached map of permissions assigned to the specified user on objects
	 * with the specified type keyed by the object id.
	 *
	 * @param user user whose permissions has to be returned
	 * @param typeId type id of the object which contains the objectId as its identifier
	 * @param objIds set of object ids with fits to the object type on objectId
	 */
	public Map<Integer, Set<String>> getUserPermissions(UserDto user, Integer typeId, Collection<Integer> objIds) {
		// Null or empty arguments return the empty map without touching the cache.
		Map<Integer, Set<String>> result = Collections.emptyMap();
		if ((user != null) && (user.getId() != null) && (typeId != null) && (objIds != null) && !objIds.isEmpty()) {
			// The copy tracks the ids still unresolved without altering the caller's collection.
			Set<Integer> objIds2 = new HashSet<Integer>(objIds);
			// This is the live object map for the user and type, so the puts below fill the cache
			// directly.
			result = getUserPermissionCache(user.getId(), typeId);

			if (!result.isEmpty()) {
				objIds2.removeAll(result.keySet());
			}

			if (!objIds2.isEmpty()) {
				// One batched query covers every object id not yet cached.
				Collection<GroupRolePermissionDto> objPerms = GroupRolePermissionDaoImpl.getInstance().findUserObjectPermissions(user, typeId, objIds2, null, true);
				if ((objPerms != null) && !objPerms.isEmpty()) {
					for (GroupRolePermissionDto objPerm : objPerms) {
						if ((objPerm != null) && (objPerm.getGroup() != null) && (objPerm.getPermission() != null) && (objPerm.getPermission().getName() != null)) {
							// Each returned row is keyed by its group's object id.
							Integer objId = objPerm.getGroup().getObjectId();
							Set<String> userPerms = result.get(objId);

							// An empty entry may be the shared read-only EMPTY_SET stored for an
							// earlier miss, so it is replaced with a mutable set before adding.
							if ((userPerms == null) || userPerms.isEmpty()) {
								result.put(objId, userPerms = new HashSet<String>());
							}

							userPerms.add(objPerm.getPermission().getName());
							// The id counts as resolved once any of its permissions is found.
							objIds2.remove(objId);
						}
					}
				}

				if (!objIds2.isEmpty()) {
					for (Integer objId : objIds2) {
						// Ids with no returned permissions are cached as the shared empty set, so
						// they are not queried again.
						result.put(objId, Collections.EMPTY_SET);
					}
				}
			}
			// The caller gets a read-only view of the live object map.
			result = Collections.unmodifiableMap(result);
		}
		return result;
	}

	/**
	 * Removes cached set of permissions assigned to the specified user on the object (or group) with the specified type.
	 * @param user user whose set of permissions has to be removed
	 * @param typeId type id of the object which contains the objectId as its identifier
	 * @param objId object id with fits to the object type on objectId
	 */
	public Set<String> removeUserPermissions(UserDto user, Integer typeId, Integer objId) {
		Set<String> result = null;
		// Returns the removed set, or null when nothing was cached.
		if ((typeId != null) && (objId != null) &&  (userObjectPermissions != null)) {
			if ((user == null) || (user.getId() == null)) {
				// Without a user id, the entry is dropped for every user, and result keeps the
				// value removed from the last map iterated.
				for (Map<Integer, Map<Integer, Set<String>>> userObjPermissions : userObjectPermissions.values()) {
					Map<Integer, Set<String>> objPermissions = userObjPermissions.get(typeId);
					if ((objPermissions != null) && !objPermissions.isEmpty()) {
						result = objPermissions.remove(objId);
					}
				}
			} else {
				Map<Integer, Map<Integer, Set<String>>> userObjPermissions = userObjectPermissions.get(user.getId());
				if ((userObjPermissions != null) && !userObjPermissions.isEmpty()) {
					Map<Integer, Set<String>> objPermissions = userObjPermissions.get(typeId);
					if ((objPermissions != null) && !objPermissions.isEmpty()) {
						result = objPermissions.remove(objId);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Removes cached map of permissions assigned to the specified objects with the specified type keyed by the object id.
	 *
	 * @param user user whose set of permissions has to be removed
	 * @param typeId type id of the object which contains the objectId as its identifier
	 * @param objIds object ids with fits to the object type on objectId
	 */
	public void removeUserPermissions(UserDto user, Integer typeId, Collection<Integer> objIds) {
		// A null type or a null or empty collection does nothing.
		if ((typeId != null) && (objIds != null) && !objIds.isEmpty() && (userObjectPermissions != null)) {
			if ((user == null) || (user.getId() == null)) {
				for (Map<Integer, Map<Integer, Set<String>>> userObjPermissions : userObjectPermissions.values()) {
					Map<Integer, Set<String>> objPermissions = userObjPermissions.get(typeId);
					if ((objPermissions != null) && !objPermissions.isEmpty()) {
						for (Integer objId : objIds) {
							objPermissions.remove(objId);
						}
					}
				}
			} else {
				Map<Integer, Map<Integer, Set<String>>> userObjPermissions = userObjectPermissions.get(user.getId());
				if ((userObjPermissions != null) && !userObjPermissions.isEmpty()) {
					Map<Integer, Set<String>> objPermissions = userObjPermissions.get(typeId);
					if ((objPermissions != null) && !objPermissions.isEmpty()) {
						for (Integer objId : objIds) {
							objPermissions.remove(objId);
						}
					}
				}
			}
		}
	}

	/**
	 * Removes all cached map of permissions assigned to the specified user on specified object type.
	 * @param user user whose permission lists have to be removed
	 * @param typeId type id of the object which contains the objectId as its identifier
	 */
	public Map<Integer, Set<String>> removeAllUserPermissions(UserDto user, Integer typeId) {
		// Drops the whole object map of one type, either for one user or, without a user id, for
		// every user.
		Map<Integer, Set<String>> result = null;
		if ((typeId != null) && (userObjectPermissions != null)) {
			if ((user == null) || (user.getId() == null)) {
				for (Map<Integer, Map<Integer, Set<String>>> userObjPermissions : userObjectPermissions.values()) {
					result = userObjPermissions.remove(typeId);
				}
			} else {
				Map<Integer, Map<Integer, Set<String>>> userObjPermissions = userObjectPermissions.get(user.getId());
				if ((userObjPermissions != null) && !userObjPermissions.isEmpty()) {
					result = userObjPermissions.remove(typeId);
				}
			}
		}
		return result;
	}

	/**
	 * Removes all cached map of permissions assigned to the specified user on any object types
	 * or all objects in the system.
	 * @param user user whose permission lists have to be removed
	 */
	public Map<Integer, Map<Integer, Set<String>>> removeAllUserPermissions(UserDto user) {
		// A null user or id clears every user's permissions and returns null.
		Map<Integer, Map<Integer, Set<String>>> result = null;
		if (userObjectPermissions != null) {
			if ((user == null) || (user.getId() == null)) {
				userObjectPermissions.clear();
			} else {
				result = userObjectPermissions.remove(user.getId());
			}
		}
		return result;
	}

	/**
	 * Removes all cached permissions from the cache.
	 */
	public void removeAllUserPermissions() {
		// The outer map stays allocated so later lookups can reuse it.
		if (userObjectPermissions != null) {
			userObjectPermissions.clear();
		}
	}

	/**
	 * Maps the object to a group type id and delegates. An object without an id is returned
	 * unchanged. Otherwise the result is what the typed put returns, which is null for anything
	 * but a role.
	 */
	public <T extends NamedDto> T put(T object) {
		if ((object != null) && (object.getId() != null)) {
			Integer typeId = GroupTypeClassUtils.objectToGroupType(object);
			object = put(typeId, object);
		}
		return object;
	}

	public <T extends NamedDto> T put(Integer typeId, T object) {
		// Only roles with an id are cached. Every other case returns null.
		if (ROLE_TYPE.equals(typeId) && (object instanceof RoleDto) && (object.getId() != null)) {
			// The ReadOnlyRoleDto built from the argument is both stored and returned, so callers
			// get the cached instance and not their own object.
			final RoleDto cached = new ReadOnlyRoleDto((RoleDto)object);
			getRoleCache().put(object.getId(), cached);
			return (T)cached;

		}
		return null;
	}

	public <T extends NamedDto> List<T> put(Integer typeId, Collection<T> objects) {
		// Non-role types and null or empty input return the empty list. Elements that put rejects
		// are left out of the result.
		if (ROLE_TYPE.equals(typeId) && (objects != null) && !objects.isEmpty()) {
			List<T> result = new ArrayList<T>(objects.size());
			for (T obj : objects) {
				obj = put(typeId, obj);
				if (obj != null) {
					result.add(obj);
				}
			}
			return result;
		}
		return Collections.emptyList();
	}

	public void remove(NamedDto object) {
		if ((object != null) && (object.getId() != null)) {
			// Cached role lists are keyed by project and contain roles, so a changed project or
			// role invalidates every cache, including the role map.
			if ((object instanceof ProjectDto) || (object instanceof RoleDto)) {
				clear();
			} else if (object instanceof UserDto) {
				// A user drops both their role lists and their permissions.
				removeAllUserProjectRoles((UserDto)object);
			} else {
				// Other objects drop only their per-object permissions, for every user.
				remove(GroupTypeClassUtils.objectToGroupType(object), object.getId());
			}
		}
	}

	public void remove(Integer typeId, Integer objId) {
		// A project or role type with a null objId falls through to removeUserPermissions, whose
		// null check makes it a no-op.
		if ((PROJECT_TYPE.equals(typeId) || ROLE_TYPE.equals(typeId)) && (objId != null)) {
			clear();
		} else if (USER_TYPE.equals(typeId) && (objId != null)) {
			// The UserDto is built only to carry the id into removeAllUserProjectRoles.
			removeAllUserProjectRoles(new UserDto(objId));
		} else {
			// Also reached with a null typeId, which removeUserPermissions ignores.
			removeUserPermissions(null, typeId, objId);
		}
	}

	public void remove(Integer typeId, Collection<Integer> objIds) {
		if ((typeId != null) && (objIds != null) && !objIds.isEmpty()) {
			// As with a single id, project and role types clear everything regardless of how many
			// ids are given.
			if ((PROJECT_TYPE.equals(typeId) || ROLE_TYPE.equals(typeId))) {
				clear();
			} else if (USER_TYPE.equals(typeId)) {
				for (Integer objId : objIds) {
					// Each user id is invalidated separately, so other users keep their cached
					// data.
					removeAllUserProjectRoles(new UserDto(objId));
				}
			} else {
				removeUserPermissions(null, typeId, objIds);
			}
		}
	}

	public void removeAll(Integer typeId) {
		// Removing every user clears everything, including the role map, unlike per-id user
		// removal.
		if (PROJECT_TYPE.equals(typeId) || ROLE_TYPE.equals(typeId) || USER_TYPE.equals(typeId)) {
			clear();
		} else {
			// Other types drop that type's permission maps for every user.
			removeAllUserPermissions(null, typeId);
		}
	}

	public void clear() {
		// removeAllUserProjectRoles already clears the permissions, so the next call repeats that
		// step.
		removeAllUserProjectRoles();
		removeAllUserPermissions();
		// The role map is emptied but kept, so getRoleCache reuses it.
		if (roleCache != null) {
			roleCache.clear();
		}
	}

	/**
	 * After close the lazy getters recreate the maps, so the instance can still be used.
	 */
	public void close() {
		clear();
		roleCache = null;
		userProjectRoles = null;
		userObjectPermissions = null;
		usersWhereAllRolesLoaded = null;
	}

	@Override
	protected void finalize() throws Throwable {
		// The maps are closed before the superclass finalizer runs.
		close();
		super.finalize();
	}
}
