package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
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
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class AclCache {

	public static final Integer USER_TYPE = 1;
	public static final Integer ROLE_TYPE = 13;
	public static final Integer PROJECT_TYPE = 2;
	public static final Integer ARTIFACT_TYPE = 5;

	private Map<Integer, NamedDto> roleCache;							// roleId -> role
	private Map<Integer, Map<Integer, List<RoleDto>>> userProjectRoles;	// userId -> projectId -> roles
	private Set<Integer> usersWhereAllRolesLoaded;						// userIds where all project roles were preloaded

	private Map<Integer, Map<Integer, Map<RoleDto, Set<String>>>> rolePermissionCache;  // objectType -> objectId -> role -> permissions
	private Map<Integer, Map<Integer, Map<Integer, Set<String>>>> userObjectPermissions;// userId -> objectType -> objectId -> permissions
	private Map<Integer, Map<Integer, List<AccessPermissionDto>>> objectAccessPermissions; // objectId -> roleId -> access

	/**
	 * Get the role cache. It may not be initialized for every application.
	 * @return {@link #roleCache}
	 */
	public Map<Integer, NamedDto> getRoleCache() {
		if (roleCache == null) {
			roleCache = new HashMap<Integer, NamedDto>(32);
		}
		return roleCache;
	}

	/**
	 * Get the the cached or the fresh list of roles of the given {@link UserDto}
	 * on the {@link GroupDto#ACCOUNT_GROUP}.
	 * @param user  the {@link UserDto}.
	 * @return the roles of the given {@link UserDto} on the {@link GroupDto#ACCOUNT_GROUP}.
	 */
	public List<RoleDto> getUserGroups(UserDto user) {
		return getUserProjectRoles(user, GroupDto.ACCOUNT_GROUP.getProjectId());
	}

	/**
	 * Get the cached or the fresh list of roles of the given {@link UserDto}
	 * on the {@link GroupDto#getObjectId()}.
	 *
	 * @param user  the {@link UserDto}.
	 * @param group to get roles for
	 * @return the roles of the given {@link UserDto} on the given {@link GroupDto}.
	 */
	public List<RoleDto> getUserProjectRoles(UserDto user, GroupDto group) {
		List<RoleDto> roles = Collections.emptyList();
		if (group != null) {
			if (group.getTypeId() != null && group.getObjectId() != null) {
				if (Integer.valueOf(PROJECT_TYPE).equals(group.getTypeId())) {
					roles = getUserProjectRoles(user, group.getObjectId());
				} else if (group.getProjectId() == null) {
					if (group.getId() != null) {
						GroupDto found = GroupDaoImpl.getInstance().findById(group.getId());
						if (found != null) {
							roles = getUserProjectRoles(user, found.getProjectId());
						}
					} else {
						roles = getUserProjectRoles(
								user,
								GroupDaoImpl.getInstance().findByTypeAndObjectId(group.getTypeId(), group.getObjectId())
						);
					}
				} else {
					roles = getUserProjectRoles(user, group.getProjectId());
				}
			} else if (group.getId() != null) {
				 roles = getUserProjectRoles(user, GroupDaoImpl.getInstance().findById(group.getId()));
			}
		}
		return roles;
	}

	/**
	 * Get the cached or the fresh list of roles of the given {@link UserDto}
	 * on the given {@link ProjectDto}.
	 * @param user  the {@link UserDto}.
	 * @param projId  {@link ProjectDto#getId()} to get roles for.
	 * @return the roles of the given {@link UserDto} on the given {@link ProjectDto}.
	 */
	public List<RoleDto> getUserProjectRoles(UserDto user, Integer projId) {
		List<RoleDto> roles = Collections.emptyList();  // we do return non-null values, because we cache null values too

		if (user != null && user.getId() != null) {
			Map<Integer, List<RoleDto>> cache = getUserRoleCache(user.getId());
			// A cached empty list means "looked up, no roles", so only a missing key causes a
			// database query; this is why results are never stored as null.
			if ((roles = cache.get(projId)) == null) {
				// A null project id selects the account group, so account-level roles such as
				// "sysadmin" share this cache under the null key.
				if (projId == null) {
					roles = RoleDaoImpl.getInstance().findByGroupAndUserId(GroupDto.ACCOUNT_GROUP.getId(), user.getId());
				} else {
					roles = RoleDaoImpl.getInstance().findByProjectAndUserId(projId, user.getId());
				}

				// Every role found is also stored in the role cache by id, so later id lookups can
				// be answered without a query.
				if (roles != null && !roles.isEmpty()) {
					roles = Collections.unmodifiableList(roles);
					for (RoleDto role : roles) {
						getRoleCache().put(role.getId(), role);
					}
				} else {
					roles = Collections.emptyList();
				}

				cache.put(projId, roles);
			}
		}
		return roles;
	}

	/**
	 * Get the cached or the fresh list of roles of the given {@link UserDto}
	 * on the given {@link ProjectDto}s.
	 * @param user  the {@link UserDto}.
	 * @param projIds  {@link ProjectDto#getId()}s to get roles for. Null means all.
	 * @return roles per project of the given {@link UserDto} on the given {@link ProjectDto}.
	 */
	public Map<Integer, List<RoleDto>> getUserProjectRoles(UserDto user, Collection<Integer> projIds) {
		Map<Integer, List<RoleDto>> result = Collections.emptyMap();  // we do return non-null values, because we cache null values too

		if (user != null && user.getId() != null) {
			if (projIds == null) {
				result = getAllUserProjectRoles(user);
			} else if (projIds.size() > 0) {
				// Ids already present in the user's cache are skipped, including ones cached as
				// empty, so a second call with the same ids issues no query.
				Set<Integer> missingIds = new HashSet<Integer>(projIds);

				result = getUserRoleCache(user.getId());
				if (result.size() > 0) {
					missingIds.removeAll(result.keySet());
				}

				if (missingIds.size() > 0) {
					Map<GroupDto, List<RoleDto>> projectRoles =
							GroupUserRoleDaoImpl.getInstance().findUserRolesPerGroup(PROJECT_TYPE, missingIds, user.getId(), true);
					if (projectRoles != null && projectRoles.size() > 0) {
						for (Map.Entry<GroupDto, List<RoleDto>> project : projectRoles.entrySet()) {
							Integer projId = project.getKey().getProjectId();
							List<RoleDto> roles = project.getValue();

							if (roles != null && !roles.isEmpty()) {
								roles = Collections.unmodifiableList(roles);
								for (RoleDto role : roles) {
									getRoleCache().put(role.getId(), role);
								}
							} else {
								roles = Collections.emptyList();
							}

							result.put(projId, roles);
							// Projects the query returned are removed from the missing set;
							// whatever is left afterwards had no roles and gets an empty entry
							// below.
							missingIds.remove(projId);
						}
					}

					// Storing an empty list for unmatched ids keeps them from being queried again
					// on the next call.
					if (missingIds.size() > 0) {
						for (Integer projId : missingIds) {
							result.put(projId, Collections.EMPTY_LIST);
						}
					}
				}
				// The caller gets a read-only view, but it is backed by the live per-user cache,
				// so later loads and removals show through it.
				result = Collections.unmodifiableMap(result);
			}
		}
		return result;
	}

	/**
	 * Get the whole list of a given {@link UserDto}s project roles.
	 * A query will be executed to load the rest of the user group roles
	 * if it was not loaded earlier. Consecutive call will not
	 * cause database load on the given {@link UserDto}.
	 * @param user  {@link UserDto} to load project roles for.
	 * @return roles per project of the given {@link UserDto} on the given {@link ProjectDto}.
	 */
	public Map<Integer, List<RoleDto>> getAllUserProjectRoles(UserDto user) {
		Map<Integer, List<RoleDto>> result = Collections.emptyMap();  // we do return non-null values, because we cache null values too

		if (user != null && user.getId() != null) {
			result = getUserRoleCache(user.getId());

			// The all-projects query runs only once per user until that user's roles are
			// invalidated; the user id is recorded only after the results are merged into the
			// per-project cache.
			if (usersWhereAllRolesLoaded == null || !usersWhereAllRolesLoaded.contains(user.getId())) {
				Map<GroupDto, List<RoleDto>> projectRoles =
						GroupUserRoleDaoImpl.getInstance().findUserRolesPerGroup(PROJECT_TYPE, null, user.getId(), true);
				if (projectRoles != null && projectRoles.size() > 0) {
					for (Map.Entry<GroupDto, List<RoleDto>> project : projectRoles.entrySet()) {
						GroupDto group = project.getKey();
						// Only groups of the project type with an object id are merged, keyed by
						// that object id.
						if (PROJECT_TYPE.equals(group.getTypeId()) && group.getObjectId() != null) {
							result.put(group.getObjectId(), project.getValue()); // Should we cache roles here like above ?
						}
					}
				}

				if (usersWhereAllRolesLoaded == null) {
					usersWhereAllRolesLoaded = new HashSet<Integer>();
				}
				usersWhereAllRolesLoaded.add(user.getId());
			}
			// Read-only view backed by the live cache, like the other multi-project lookup.
			result = Collections.unmodifiableMap(result);
		}
		return result;
	}

	/**
	 * Remove user group roles from the cache.
	 * @param user  the {@link UserDto}.
	 * @param projId  {@link ProjectDto#getId()} to get roles for.
	 * @return previous {@link List} of roles for the given {@link UserDto} identified by the given {@link ProjectDto#getId()}.
	 */
	public List<RoleDto> removeUserProjectRoles(UserDto user, Integer projId) {
		List<RoleDto> removedRoles = null;
		// A null project id does nothing here, so the account-group entry cannot be removed
		// through this method.
		if (projId != null && userProjectRoles != null) {
			if (user != null && user.getId() != null) {
				Map<Integer, List<RoleDto>> cache = userProjectRoles.get(user.getId());
				if (cache != null) {
					removedRoles = cache.remove(projId);
				}
			} else { // If user is not specified, then removal applied to all users
				for (Map<Integer, List<RoleDto>> cache : userProjectRoles.values()) {
					removedRoles = cache.remove(projId);
				}
			}
		}
		return removedRoles;
	}

	/**
	 * Remove user group roles from the cache.
	 * @param user  the {@link UserDto}.
	 * @param projIds  {@link ProjectDto#getId()}s to get roles for.
	 */
	public void removeUserProjectRoles(UserDto user, Collection<Integer> projIds) {
		if (projIds != null && !projIds.isEmpty() && userProjectRoles != null) {
			if (user != null && user.getId() != null) {
				Map<Integer, List<RoleDto>> cache = userProjectRoles.get(user.getId());
				if (cache != null && !cache.isEmpty()) {
					for (Integer projId : projIds) {
						cache.remove(projId);
					}
				}
			} else { // If user is not specified, then removal applied to all users
				for (Map<Integer, List<RoleDto>> cache : userProjectRoles.values()) {
					cache.keySet().removeAll(projIds);
				}
			}
		}
	}

	/**
	 * Removes the group roles of a given {@link UserDto} from the cache.
	 * @param user  the {@link UserDto} to invalidate roles for.
	 * @return previous {@link List} of roles for the given {@link UserDto} identified by the given {@link ProjectDto#getId()}.
	 */
	public Map<Integer, List<RoleDto>> removeAllUserProjectRoles(UserDto user) {
		Map<Integer, List<RoleDto>> removedRoles = null;
		// User permissions are invalidated before roles, and unconditionally, so this also runs
		// when no role cache exists yet.
		removeAllUserPermissions(user);  // user permissions are based on project permissions, so invalidate them too

		if (userProjectRoles != null) {
			if (user != null && user.getId() != null) {
				removedRoles = userProjectRoles.remove(user.getId());
				if (usersWhereAllRolesLoaded != null) {
					// Dropping the user from the fully-loaded set forces the next all-projects
					// call to query again instead of trusting a now empty cache.
					usersWhereAllRolesLoaded.remove(user.getId());
				}
			} else { // if user is not specified, then removal from cache applied to all users
				// A user without an id is treated like no user, so every user's roles and
				// permissions are cleared.
				removeAllUserProjectRoles();
			}
		}
		return removedRoles;
	}

	/**
	 * Removes the group roles of all {@link UserDto} from the cache.
	 */
	public void removeAllUserProjectRoles() {
		if (userProjectRoles != null) {
			userProjectRoles.clear();
		}
		if (usersWhereAllRolesLoaded != null) {
			usersWhereAllRolesLoaded.clear();
		}
		// Cleared last, after roles, because permissions are derived from project roles.
		removeAllUserPermissions(); // User permissions are based on project permissions, so invalidate them too
	}

	/**
	 * Get the  cached or the fresh list of roles of the given {@link UserDto}
	 * on the given {@link NamedDto}.
	 * @param user  the {@link UserDto}.
	 * @param object the {@link NamedDto} to get roles for.
	 * @return the roles of the given {@link UserDto} on the given {@link NamedDto}.
	 */
	public List<RoleDto> getUserObjectRoles(UserDto user, NamedDto object) {
		List<RoleDto> roles = Collections.emptyList();
		if (user != null && user.getId() != null && object != null) {
			// Projects use their own id; project-aware objects use their owning project; groups
			// use their project id, which may be null and then means the account group.
			if (object instanceof ProjectDto) {
				roles = getUserProjectRoles(user, object.getId());
			} else if (object instanceof ProjectAwareDto) {
				ProjectDto project = ((ProjectAwareDto)object).getProject();
				if (project != null) {
					roles = getUserProjectRoles(user, project.getId());
				}
			} else if (object instanceof GroupDto) {
				roles = getUserProjectRoles(user, ((GroupDto)object).getProjectId());
			}
		}
		return roles;
	}

	/**
	 * Check if given {@link UserDto} has the role with the given
	 * {@link RoleDto#getName()} on the given {@link ProjectDto#getId()}.
	 *
	 * @param user  the {@link UserDto}.
	 * @param projId {@link ProjectDto#getId()}.
	 * @return {@code true} if the {@link UserDto} has the role, otherwise {@code false}.
	 */
	public boolean isUserInRole(UserDto user, Integer projId, String rolename) {
		// A blank role name always yields false without touching the cache or the database.
		if (user != null && user.getId() != null && StringUtils.isNotBlank(rolename)) {
			for (RoleDto role : getUserProjectRoles(user, projId)) {
				if (rolename.equals(role.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Check if given {@link UserDto} has the {@link RoleDto} named "Project Admin"
	 * on the given {@link ProjectDto#getId()}.
	 *
	 * @param user  the {@link UserDto}.
	 * @param projId {@link ProjectDto#getId()}.
	 * @return {@code true} if the {@link UserDto} is member of the {@link RoleDto} named
	 * "Project Admin", otherwise {@code false}.
	 */
	public boolean isUserInProjectAdminRole(UserDto user, Integer projId) {
		// A null project id would otherwise fall back to the account group, so it is rejected here
		// to keep this a project-level check.
		return projId != null && isUserInRole(user, projId, "Project Admin");
	}

	/**
	 * @param user
	 * @return {@code true} for sysadmin, otherwise {@code false}.
	 */
	public boolean isUserInSystemAdminGroup(UserDto user) {
		// The null project id means the account group, so this checks the role named "sysadmin"
		// there.
		return isUserInRole(user, null, "sysadmin");
	}

	/**
	 * Check if the user or one of its groups has the "project_admin" permission on
	 * the given {@link ProjectDto#getId()}.
	 * @param user {@link UserDto} to check permission for
	 * @param projId {@link ProjectDto#getId()}
	 * @return {@code true} if the user is project admin on the given {@link ProjectDto}
	 */
	public boolean isProjectAdmin(UserDto user, Integer projId) {
		// The permission itself is checked and not the role, so permissions granted directly are found too.
		return projId != null &&
				getUserPermissions(
						user,
						PROJECT_TYPE,
						projId
				).contains("project_admin");
	}

	/**
	 * Check if the user or one of its groups has the "system_admin" permission on
	 * the {@link GroupDto#ACCOUNT_GROUP}.
	 * @param user {@link UserDto} to check permission for
	 * @return {@code true} if the user is system admin
	 */
	public boolean isSystemAdmin(UserDto user) {
		// This checks the permission, not the role, so a permission granted directly also counts.
		return getUserPermissions(user, GroupDto.ACCOUNT_GROUP).contains("system_admin");
	}

	/**
	 * Check if the user or one of its groups in listed in the given {@link List}.
	 * Based on some decisions, the check can be performed in the cache if user was
	 * found
	 * @param user {@link UserDto} to check presence
	 * @param projId {@link ProjectDto#getId()} to check for membership
	 * @param list {@link NamedDto} list to look the user or its roles for
	 * @return {@code true} if the user found in the {@link List}
	 */
	public boolean isUserInList(UserDto user, List<? extends IdentifiableDto> list, Integer projId) {
		if (user != null && user.getId() != null && list != null && list.size() > 0) {

			// Direct membership relies on the list elements' equals against the user.
			if (list.contains(user)) {
				return true;
			}

			// Role can be in the list too. Let's check the rest:
			if (projId != null) {
				for (IdentifiableDto elem : list) {
					if (elem instanceof RoleDto) {
						// The user is in the list indirectly, if it has the listed role on the project
						if (getUserProjectRoles(user, projId).contains(elem)) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Get the user- and the project-specific role cache.
	 * @param userId  user id to get cache for.
	 * @return user role cache.
	 */
	protected Map<Integer, List<RoleDto>> getUserRoleCache(Integer userId) {
		Map<Integer, List<RoleDto>> cache = null;

		// A null user id returns null instead of a map, so callers check the id first.
		if (userId != null) {
			if (userProjectRoles == null) {
				userProjectRoles = new HashMap<Integer, Map<Integer, List<RoleDto>>>(8);
			} else {
				cache = userProjectRoles.get(userId);
			}

			// Creates and registers an empty per-user map on first use, so callers can put into
			// the returned map directly.
			if (cache == null) {
				userProjectRoles.put(userId, cache = new HashMap<Integer, List<RoleDto>>(8));
			}
		}

		return cache;
	}

	/**
	 * Get the cache, which contains assigned roles to to objects and their permissions.
	 * @param typeId {@link GroupType#getId()}
	 * @return cache
	 */
	protected Map<Integer, Map<RoleDto, Set<String>>> getRolePermissionCache(Integer typeId) {
		Map<Integer, Map<RoleDto, Set<String>>> cache = null;

		// Returns null for a null type id; the map returned otherwise is live and written to
		// directly by callers.
		if (typeId != null) {
			if (rolePermissionCache == null) {
				rolePermissionCache = new HashMap<Integer, Map<Integer,Map<RoleDto,Set<String>>>>();
			} else {
				cache = rolePermissionCache.get(typeId);
			}

			if (cache == null) {
				rolePermissionCache.put(typeId, cache = new HashMap<Integer, Map<RoleDto,Set<String>>>());
			}
		}

		return cache;
	}

	/**
	 * Get the assigned roles and their permissions to the objects from the database or from the cache.
	 *
	 * @param typeId {@link GroupType#getId()}
	 * @param objectIds to get access for
	 * @return objects and the roles with permissions - non null value
	 */
	public Map<Integer, Map<RoleDto, Set<String>>> getObjectRolePermissions(Integer typeId, Collection<Integer> objectIds) {
		if (typeId != null && objectIds != null && objectIds.size() > 0) {
			Map<Integer, Map<RoleDto, Set<String>>> cache = getRolePermissionCache(typeId);
            final Set<Integer> missingIds = new HashSet<Integer>(objectIds);
            // Ids cached with an empty map count as already loaded and are not queried again.
            missingIds.removeAll(cache.keySet());

            if (missingIds.size() > 0) {
                Map<GroupDto, Map<RoleDto, List<PermissionDto>>> found =
                        GroupRolePermissionDaoImpl.getInstance().getGroupRolePermissions(typeId, missingIds);

                if (found != null && found.size() > 0) {
                    for (Map.Entry<GroupDto, Map<RoleDto, List<PermissionDto>>> entry : found.entrySet()) {
                        // Groups whose role map is null or empty are not cached here; their ids
                        // stay missing and are stored as empty below.
                        if (entry.getValue() != null && entry.getValue().size() > 0) {
                            Map<RoleDto, Set<String>> rolePerms = new HashMap<RoleDto, Set<String>>(entry.getValue().size());

                            for (Map.Entry<RoleDto, List<PermissionDto>> role : entry.getValue().entrySet()) {
                                Set<String> perms = Collections.emptySet();
                                if (role.getValue() != null && role.getValue().size() > 0) {
                                    // A sorted set is used for each role's permission names; roles
                                    // without permissions get a shared empty set.
                                    perms = new TreeSet<String>();
                                    for (PermissionDto perm : role.getValue()) {
                                        perms.add(perm.getName());
                                    }
                                    perms = Collections.unmodifiableSet(perms);
                                }
                                rolePerms.put(role.getKey(), perms);
                            }

                            // Each cached entry is read-only, while the outer per-type map stays
                            // writable for later loads and removals.
                            cache.put(entry.getKey().getObjectId(), Collections.unmodifiableMap(rolePerms));
                            missingIds.remove(entry.getKey().getObjectId());
                        }
                    }
                }

                if (missingIds.size() > 0) {
                	for (Integer objectId : missingIds) {
                		cache.put(objectId, Collections.EMPTY_MAP);
                	}
                }
            }

			// This returns the whole live per-type cache, not only the requested ids, so callers
			// must look up the ids they asked for.
			return cache;
		}
		return Collections.emptyMap();
	}

	/**
	 * Get the assigned roles and their permissions to the given object.
	 *
	 * @param typeId type of group where the object is
	 * @param objectId to get roles for
	 * @return the roles and their permissions on the object
	 */
	public Map<RoleDto, Set<String>> getObjectRolePermissions(Integer typeId, Integer objectId) {
		Map<RoleDto, Set<String>> result = null;

		if (typeId != null && objectId != null) {
			// Delegates to the batch lookup so single and batch requests share one cache entry per
			// object.
			result = getObjectRolePermissions(typeId, Collections.singleton(objectId)).get(objectId);
		}
		return result != null ? result : Collections.<RoleDto, Set<String>>emptyMap();
	}

	/**
	 * @return a set of {@link RoleDto}s, that has at least one of the given permissions on the object.
	 */
	public Set<RoleDto> getRolesWithPermissionsOnObject(Integer typeId, Integer objectId, String... permissions) {
		Set<RoleDto> roles = Collections.emptySet();

		// No permissions given means no roles match, and the object is not even loaded.
		if (permissions != null && permissions.length > 0) {
			Map<RoleDto, Set<String>> rolesAndPermissions = getObjectRolePermissions(typeId, objectId);
			if (rolesAndPermissions != null && rolesAndPermissions.size() > 0) {
				roles = new HashSet<RoleDto>(rolesAndPermissions.size());
				for (Map.Entry<RoleDto, Set<String>> roleAndPermissions : rolesAndPermissions.entrySet()) {
					RoleDto role = roleAndPermissions.getKey();
					Set<String> granted = roleAndPermissions.getValue();
					if (granted != null && granted.size() > 0) {
						for (String permission : permissions) {
							// A role is added once it has any one of the requested permissions;
							// the remaining names are skipped.
							if (granted.contains(permission)) {
								roles.add(role);
								break;
							}
						}
					}
				}
			}
		}

		return roles;
	}

	/**
	 * Get the user- and the group-specific object permission cache.
	 * @param userId  user id to get cache for.
	 * @return user permission cache.
	 */
	protected Map<Integer, Set<String>> getUserPermissionCache(Integer userId, Integer typeId) {
		Map<Integer, Set<String>> cache = null;

		// Returns null unless both ids are given; otherwise the user and type levels are created
		// on demand.
		if (userId != null && typeId != null) {
			Map<Integer, Map<Integer, Set<String>>> userPermissions = null;

			if (userObjectPermissions == null) {
				userObjectPermissions = new HashMap<Integer, Map<Integer, Map<Integer, Set<String>>>>();
			} else {
				userPermissions = userObjectPermissions.get(userId);
			}

			if (userPermissions == null) {
				userObjectPermissions.put(userId, userPermissions = new HashMap<Integer, Map<Integer, Set<String>>>());
			} else {
				cache = userPermissions.get(typeId);
			}

			// The returned map is live, so callers store newly loaded permissions straight into
			// it.
			if (cache == null) {
				userPermissions.put(typeId, cache = new HashMap<Integer, Set<String>>());
			}
		}

		return cache;
	}


	/**
	 * Get the set of permissions a user has in the {@link GroupDto#ACCOUNT_GROUP}.
	 * @param user the {@link UserDto}
	 * @return the set of permission names the user has in the group.
	 */
	public Set<String> getUserPermissions(UserDto user) {
		// Permissions for the account group use its type and object id, so they share the cache
		// with other calls for that group.
		return getUserPermissions(user, GroupDto.ACCOUNT_GROUP.getTypeId(), GroupDto.ACCOUNT_GROUP.getObjectId());
	}

	/**
	 * Get the set of permissions a user has in the given group.
	 * @param user the {@link UserDto}
	 * @param group to get permissions for
	 * @return the set of permission names the user has in the group.
	 */
	public Set<String> getUserPermissions(UserDto user, GroupDto group) {
		Set<String> result = Collections.emptySet();

		if (group != null) {
			// Type and object id are preferred; the group id is only used to load the group when
			// they are missing.
			if (group.getTypeId() != null && group.getObjectId() != null) {
				result = getUserPermissions(user, group.getTypeId(), group.getObjectId());
			} else if (group.getId() != null) {
				result = getUserPermissions(user, GroupDaoImpl.getInstance().findById(group.getId()));
			}
 		}

		return result;
	}

	/**
	 * Get the set of permissions a user has in the given group.
	 * @param user the {@link UserDto}
	 * @param typeId to identify group
	 * @param objId to identify group
	 * @return the set of permission names the user has in the group.
	 */
	public Set<String> getUserPermissions(UserDto user, Integer typeId, Integer objId) {
		Set<String> permissions = null;

		if (user != null && user.getId() != null && typeId != null && objId != null) {
			Map<Integer, Set<String>> objPermissions = getUserPermissionCache(user.getId(), typeId);

			// A cached empty set means "no permissions", so only a missing entry triggers a query.
			if ((permissions = objPermissions.get(objId)) == null) {
				GroupDto object = new GroupDto<NamedDto>();
				object.setTypeId(typeId);
				// For the user group type, permissions are read from the account group's object
				// rather than from the given object id, yet the result is still cached under the
				// given objId.
				object.setObjectId(USER_TYPE.equals(typeId) ? GroupDto.ACCOUNT_GROUP.getObjectId() : objId);

				Collection<GroupRolePermissionDto> objRolePerms =
						GroupRolePermissionDaoImpl.getInstance().findUserGroupPermissions(user, object, null, true);
				if (objRolePerms != null && objRolePerms.size() > 0) {
					permissions = new HashSet<String>(objRolePerms.size());
					for (GroupRolePermissionDto objRolePerm : objRolePerms) {
						// Entries without a permission name are skipped rather than stored as
						// null.
						if (objRolePerm != null && objRolePerm.getPermission() != null && objRolePerm.getPermission().getName() != null) {
							permissions.add(objRolePerm.getPermission().getName());
						}
					}
					permissions = Collections.unmodifiableSet(permissions);
				} else {
					permissions = Collections.emptySet();
				}

				objPermissions.put(objId, permissions);
			}
		}

		// Never returns null, even when the user or ids are missing.
		return permissions != null ? permissions : Collections.<String>emptySet();
	}

	/**
	 * Get the set of permissions a user has in the given group.
	 * @param user the {@link UserDto}
	 * @param typeId to identify group
	 * @param objIds to identify group
	 * @return the set of permission names the user has in the group.
	 */
	public Map<Integer, Set<String>> getUserPermissions(UserDto user, Integer typeId, Collection<Integer> objIds) {
		Map<Integer, Set<String>> result = Collections.emptyMap();

		if (user != null && user.getId() != null && typeId != null && objIds != null && objIds.size() > 0) {
			Set<Integer> missingIds = new HashSet<Integer>(objIds);

			result = getUserPermissionCache(user.getId(), typeId);
			// Ids already cached, including those cached as empty, are not queried again.
			if (result.size() > 0) {
				missingIds.removeAll(result.keySet());
			}

			if (missingIds.size() > 0) {
				Collection<GroupRolePermissionDto> objRolePerms =
						GroupRolePermissionDaoImpl.getInstance().findUserObjectPermissions(user, typeId, missingIds, null, true);

				if (objRolePerms != null && objRolePerms.size() > 0) {
					for (GroupRolePermissionDto objRolePerm : objRolePerms) {
						if (objRolePerm != null && objRolePerm.getGroup() != null && objRolePerm.getPermission() != null && objRolePerm.getPermission().getName() != null) {
							Integer objId = objRolePerm.getGroup().getObjectId();
							Set<String> permissions = result.get(objId);
							// An empty cached set is swapped for a new writable set, since the
							// shared empty set cannot be added to.
							if (permissions == null || permissions.isEmpty()) {
								result.put(objId, permissions = new HashSet<String>());
							}
							permissions.add(objRolePerm.getPermission().getName());
							// Only objects with at least one named permission leave the missing
							// set; the rest are cached as empty below.
							missingIds.remove(objId);
						}
					}
				}

				if (missingIds.size() > 0) {
					for (Integer objId : missingIds) {
						result.put(objId, Collections.<String>emptySet());
					}
				}
			}

			// Read-only view backed by the live per-user, per-type cache.
			result = Collections.unmodifiableMap(result);
		}
		return result;
	}

	/**
	 * Removes the user group permissions from the database cache. If the user is not specified,
	 * then user object permissions will be removed from cache for all users.
	 *
	 * @param user  the {@link UserDto} to identify the object size permissions.
	 * @param typeId id of the object group type, for which object permissions will be removed from the cache.
	 * @param objId id of the object group object, for which object permissions will be removed from the cache.
	 */
	public Set<String> removeUserPermissions(UserDto user, Integer typeId, Integer objId) {
		Set<String> result = null;

		if (typeId != null && objId != null && userObjectPermissions != null) {
			if (user != null && user.getId() != null) { // remove permissions for specific user, or ...
				Map<Integer, Map<Integer, Set<String>>> userPermissions = userObjectPermissions.get(user.getId());
				if (userPermissions != null && userPermissions.size() > 0) {
					Map<Integer, Set<String>> typePerms = userPermissions.get(typeId);
					if (typePerms != null && typePerms.size() > 0) {
						result = typePerms.remove(objId);
					}
				}
			} else {  // ... remove permissions from cache for all users
				// Every user's entry for the object is dropped; the returned set is the one from
				// the last user that had it.
				for (Map<Integer, Map<Integer, Set<String>>> userPermissions : userObjectPermissions.values()) {
					Map<Integer, Set<String>> typePerms = userPermissions.get(typeId);
					if (typePerms != null && typePerms.size() > 0) {
						result = typePerms.remove(objId);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Removes the user group permissions from the database cache. If the user is not specified,
	 * then user object permissions will be removed from cache for all users.
	 *
	 * @param user  the {@link UserDto} to identify the object size permissions.
	 * @param typeId id of the object group type, for which object permissions will be removed from the cache.
	 * @param objIds id of the object group objects, for which object permissions will be removed from the cache.
	 */
	public void removeUserPermissions(UserDto user, Integer typeId, Collection<Integer> objIds) {
		if (typeId != null && objIds != null && !objIds.isEmpty() && userObjectPermissions != null) {
			if (user != null && user.getId() != null) { // remove permissions for specific user, or ...
				Map<Integer, Map<Integer, Set<String>>> userPermissions = userObjectPermissions.get(user.getId());
				if (userPermissions != null && !userPermissions.isEmpty()) {
					Map<Integer, Set<String>> typePerms = userPermissions.get(typeId);
					if (typePerms != null && !typePerms.isEmpty()) {
						for (Integer objId : objIds) {
							typePerms.remove(objId);
						}
					}
				}
			} else {  // ... remove permissions from cache for all users
				for (Map<Integer, Map<Integer, Set<String>>> userPermissions : userObjectPermissions.values()) {
					Map<Integer, Set<String>> typePerms = userPermissions.get(typeId);
					if (typePerms != null && !typePerms.isEmpty()) {
						for (Integer objId : objIds) {
							typePerms.remove(objId);
						}
					}
				}
			}
		}
	}

	/**
	 * Removes the user group permissions from the database cache. Returns the removed object permissions.
	 * If the user is not specified, then user object permissions will be removed from cache for all users.
	 *
	 * @param user  the {@link UserDto} to identify the object size permissions.
	 * @param typeId id of object group type, for which object permissions will be removed from the cache.
	 */
	public Map<Integer, Set<String>> removeAllUserPermissions(UserDto user, Integer typeId) {
		Map<Integer, Set<String>> result = null;
		if (typeId != null && userObjectPermissions != null) {
			if (user != null && user.getId() != null) { // remove permissions for specific user, or ...
				Map<Integer, Map<Integer, Set<String>>> userPermissions = userObjectPermissions.get(user.getId());
				if (userPermissions != null && !userPermissions.isEmpty()) {
					result = userPermissions.remove(typeId);
				}
			} else {  // ... remove permissions from cache for all users
				// With no user, this type is dropped for every user; the returned map comes from
				// the last user visited.
				for (Map<Integer, Map<Integer, Set<String>>> userPermissions : userObjectPermissions.values()) {
					result = userPermissions.remove(typeId);
				}
			}
		}
		return result;
	}

	/**
	 * Removes the user group permissions from the database cache. Returns the removed object permissions.
	 * If the user is not specified, then user object permissions will be removed from cache for all users.
	 *
	 * @param user  the {@link UserDto} to identify the object size permissions.
	 */
	public Map<Integer, Map<Integer, Set<String>>> removeAllUserPermissions(UserDto user) {
		Map<Integer, Map<Integer, Set<String>>> result = null;
		if (userObjectPermissions != null) {
			if (user != null && user.getId() != null) {
				result = userObjectPermissions.remove(user.getId());
			} else {
				// A user without an id clears the permissions of all users, and null is returned.
				userObjectPermissions.clear();
			}
		}
		return result;
	}

	/**
	 * Removes all user group permissions from the database cache.
	 */
	public void removeAllUserPermissions() {
		if (userObjectPermissions != null) {
			userObjectPermissions.clear();
		}
	}

	/**
	 * Get the set of object access grants for the given objects.
	 * @param objectIds to load grants for
	 * @return the grants per object and role
	 */
	public Map<Integer, Map<Integer, List<AccessPermissionDto>>> getObjectAccessPermissions(Collection<Integer> objectIds) {
		if (objectIds != null && objectIds.size() > 0) {
            Set<Integer> missingIds = new HashSet<Integer>(objectIds);

            if (objectAccessPermissions == null) {
                // The first map is sized for at least 128 entries, or the request size when
                // larger.
                objectAccessPermissions =
                        new HashMap<Integer, Map<Integer,List<AccessPermissionDto>>>(Math.max(objectIds.size(), 128));
            } else {
                missingIds.removeAll(objectAccessPermissions.keySet());
            }

            if (missingIds.size() > 0) {
                Map<Integer, Map<Integer, List<AccessPermissionDto>>> found =
                        ArtifactDaoImpl.getInstance().getAccessPermissions(missingIds);
                if (found != null && found.size() > 0) {
                    // The role ids referred to by the loaded grants are collected so the roles can
                    // be loaded in one batch below.
                    Set<Integer> roleIds = new HashSet<Integer>(Math.max(16, found.size() * 2));
                    for (Map.Entry<Integer, Map<Integer, List<AccessPermissionDto>>> entry : found.entrySet()) {
                        if (entry.getKey() != null && entry.getValue() != null) {
                            objectAccessPermissions.put(entry.getKey(), entry.getValue());
                            missingIds.remove(entry.getKey());

                            for (List<AccessPermissionDto> permissions : entry.getValue().values()) {
                                if (permissions != null && permissions.size() > 0) {
                                    for (AccessPermissionDto permission : permissions) {
                                        if (permission != null && permission.getRoleId() != null) {
                                            roleIds.add(permission.getRoleId());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (roleIds.size() > 0) {
                        Map<Integer, NamedDto> cachedRoles = getRoleCache();
                        // Only roles not yet in the role cache are loaded, so every role id in a
                        // cached grant can be resolved from the role cache.
                        roleIds.removeAll(cachedRoles.keySet());
                        if (roleIds.size() > 0) {
                            for (RoleDto role : RoleDaoImpl.getInstance().findById(roleIds)) {
                                cachedRoles.put(role.getId(), role);
                            }
                        }
                    }
                }

                if (missingIds.size() > 0) {
                	for (Integer objectId : missingIds) {
                		// Objects without grants are cached as empty maps so they are not queried
                		// again.
                		objectAccessPermissions.put(objectId, Collections.EMPTY_MAP);
                	}
                }
            }

            // Returns the whole live access cache, not only the requested ids.
            return objectAccessPermissions;
		}
        return Collections.emptyMap();
	}

	/**
	 * Get the set of object role access grants for a given object.
	 * @param objectId to load grants for
	 * @return granting roles
	 */
	public Map<Integer, List<AccessPermissionDto>> getObjectAccessPermissions(Integer objectId) {
		Map<Integer, List<AccessPermissionDto>> result = null;

		if (objectId != null) {
			result = getObjectAccessPermissions(Collections.singleton(objectId)).get(objectId);
		}

		return result != null ? result : Collections.<Integer, List<AccessPermissionDto>>emptyMap();
	}

	/**
	 * Get the set of object role access grants for a given object.
	 * @param objectId to load grants for
	 * @param scopeId to get grants for
	 * @return grants for the given objects
	 */
	public List<AccessPermissionDto> getObjectAccessPermissions(Integer objectId, Integer scopeId) {
		// A null object id gives an empty map, so this returns an empty list instead of failing.
		List<AccessPermissionDto> result = getObjectAccessPermissions(objectId).get(scopeId);
		return result != null ? result : Collections.<AccessPermissionDto>emptyList();
	}

	/**
	 * Cache the given {@link NamedDto}.
	 * @param object to cache
	 * @return the cached object or {@code null} if nothing was cached
	 */
	public <T extends NamedDto> T put(T object) {
		if (object != null && object.getId() != null) {
			// The group type is taken from the object's class; only roles are cached, so other
			// types return null.
			Integer typeId = GroupTypeClassUtils.objectToGroupType(object);
			object = put(typeId, object);
		}
		return object;
	}

	/**
	 * Cache the given {@link NamedDto} with the given group type id.
	 * @param object to cache
	 * @return the cached object or {@code null} if nothing was cached
	 */
	@SuppressWarnings("unchecked")
	public <T extends NamedDto> T put(Integer typeId, T object) {
		if (ROLE_TYPE.equals(typeId) && object instanceof RoleDto && object.getId() != null) {
			// Roles are cached as read-only wrappers, and the wrapper is returned instead of the
			// given object.
			RoleDto cached = new ReadOnlyRoleDto((RoleDto)object);
			getRoleCache().put(object.getId(), cached);
			return (T)cached;
		}
		return null;
	}

	/**
	 * Cache the given {@link NamedDto}s with the given group type id.
	 * @param objects to cache
	 * @return the cached objects
	 */
	public <T extends NamedDto> List<T> put(Integer typeId, Collection<T> objects) {
		if (ROLE_TYPE.equals(typeId) && objects != null && !objects.isEmpty()) {
			@SuppressWarnings("unchecked")
			List<T> result = new ArrayList<T>(objects.size());
			for (T object : objects) {
				// Objects that could not be cached are left out, so the result may be shorter than
				// the input.
				if ((object = put(typeId, object)) != null) {
					result.add(object);
				}
			}
			return result;
		}
		return Collections.emptyList();
	}

	/**
	 * Remove the given {@link NamedDto} from the cache.
	 * @param object to remove
	 */
	public void remove(NamedDto object) {
		if (object != null && object.getId() != null) {
			// Removing a project or role can change any user's roles and every derived permission,
			// so the whole cache is cleared.
			if (object instanceof ProjectDto || object instanceof RoleDto) {
				clear(); // Project or role removal kill role cache anyway.
			} else if (object instanceof UserDto) {
				// Removing a user drops that user's roles and permissions only.
				removeAllUserProjectRoles((UserDto)object);
			} else {
				Integer typeId = GroupTypeClassUtils.objectToGroupType(object);
				remove(typeId, object.getId());
			}
		}
	}

	/**
	 * Remove the given {@link NamedDto} from the cache.
	 * @param typeId type of group to identify the object
	 * @param objId object id to remove from the cache
	 */
	public void remove(Integer typeId, Integer objId) {
		if ((PROJECT_TYPE.equals(typeId) || ROLE_TYPE.equals(typeId)) && objId != null) {
			clear(); // Project or role removal kill role cache anyway.
		} else if (USER_TYPE.equals(typeId) && objId != null) {
			// Only the id is needed to invalidate that user's entries, so a bare user is built
			// from it.
			removeAllUserProjectRoles(new UserDto(objId));
		} else {
			// Other types drop the object's permissions for all users and its role permissions;
			// access grants are cached only for artifacts.
			removeUserPermissions(null, typeId, objId);
			if (rolePermissionCache != null) {
				Map<Integer, Map<RoleDto, Set<String>>> cache = rolePermissionCache.get(typeId);
				if (cache != null && cache.size() > 0) {
					cache.remove(objId);
				}
			}
			if (ARTIFACT_TYPE.equals(typeId) && objectAccessPermissions != null) {
				objectAccessPermissions.remove(objId);
			}
		}
	}

	/**
	 * Remove the given {@link NamedDto}s from the cache.
	 * @param typeId type of group to identify the object
	 * @param objIds object ids to remove from the cache
	 */
	public void remove(Integer typeId, Collection<Integer> objIds) {
		if (typeId != null && objIds != null && objIds.size() > 0) {
			if (PROJECT_TYPE.equals(typeId) || ROLE_TYPE.equals(typeId)) {
				// Clears everything once rather than per id, for the same reason as single
				// removal.
				clear(); // Project or role removal kills role cache anyway.
			} else if (USER_TYPE.equals(typeId)) {
				for (Integer objId : objIds) {
					removeAllUserProjectRoles(new UserDto(objId));
				}
			} else {
				removeUserPermissions(null, typeId, objIds);
				if (rolePermissionCache != null) {
					Map<Integer, Map<RoleDto, Set<String>>> cache = rolePermissionCache.get(typeId);
					if (cache != null && cache.size() > 0) {
						cache.keySet().removeAll(objIds);
					}
				}
				if (ARTIFACT_TYPE.equals(typeId) && objectAccessPermissions != null) {
					objectAccessPermissions.keySet().removeAll(objIds);
				}
			}
		}
	}

	/**
	 * Remove all {@link NamedDto} of the specified type from the cache.
	 * @param typeId type of group to remove.
	 */
	public void removeAll(Integer typeId) {
		if (PROJECT_TYPE.equals(typeId) || ROLE_TYPE.equals(typeId) || USER_TYPE.equals(typeId)) {
			// Unlike single removal, removing all users also clears everything, including the role
			// and access caches.
			clear(); // Project, user or role removal kill role cache anyway.
		} else {
			removeAllUserPermissions(null, typeId);
			if (rolePermissionCache != null) {
				rolePermissionCache.remove(typeId);
			}
			if (ARTIFACT_TYPE.equals(typeId) && objectAccessPermissions != null) {
				objectAccessPermissions.clear();
			}
		}
	}

	/**
	 * Removes all cached {@link NamedDto}s from the cache. Basically it is the same as
	 * {@link #close()}, but the cache data structures are not removed.
 	 */
	public void clear() {
		// Clears contents but keeps the maps, so later calls reuse them without recreating them.
		removeAllUserProjectRoles();
		removeAllUserPermissions();
		if (roleCache != null) {
			roleCache.clear();
		}
		if (rolePermissionCache != null) {
			rolePermissionCache.clear();
		}
		if (objectAccessPermissions != null) {
			objectAccessPermissions.clear();
		}
	}

	/**
	 * Removes all cached {@link NamedDto}s from the cache.
	 */
	public void close() {
		clear();
		// After the contents are cleared the maps are dropped; the getters recreate them on the
		// next use.
		roleCache = null;
		userProjectRoles = null;
		rolePermissionCache = null;
		userObjectPermissions = null;
		usersWhereAllRolesLoaded = null;
		objectAccessPermissions = null;
	}

	/**
	 * In Java finalize() is not guaranteed by VM, but let's do some clean up here, since we
	 * do not know when cache will be GCed. If the cache is still there, but unused (or not referenced anymore)
	 * then it is better to release resources.
	 */
	@Override
	protected void finalize() throws Throwable {
		// Releases the cached maps when the collector finalizes this object; it may never run.
		close();
		super.finalize();
	}

}
