package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.Membership;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Cache for Role-based and Object-based access permissions
 */

public class AclCache {

	public static final Integer USER_TYPE   = Integer.valueOf(1);
	public static final Integer ROLE_TYPE    = Integer.valueOf(13);
	public static final Integer PROJECT_TYPE = Integer.valueOf(2);

	public static final Integer OBJECT_OWNER = Integer.valueOf(6);

	public static final Integer SYSTEM_ID = Integer.valueOf(0);

	/** Special Membership that is used in the cache for empty records. */
	private static final  Membership NOT_A_MEMBER = new Membership();

	private Map<Integer, Map<Integer, Membership>> userProjectMembership; // Cached User permission: <User, <Project, Permission>>
	private Set<Integer> usersWhereAllRolesLoaded;

	private Map<Integer, NamedDto> roleCache; // Map of Role id to Role

	private Map<Integer, Map<Integer, List<AccessPermissionDto>>> objectAccessPermissions; // Cached Object Permissions: <ObjectId, <ScopeId, Permissions>>

	protected Map<Integer, NamedDto> getRoleCache() {
		if (roleCache == null) {
			roleCache = new HashMap<Integer, NamedDto>();
		}

		return roleCache;
	}

	/* ************************************************************************************** */

	/**
	 * Returns a map with global permissions for the given users.
	 *
	 * @param userIds
	 * @return the map with global permissions for the given users.
	 */
	public Map<Integer, Integer> getUserPermissions(Collection<Integer> userIds) {
		Map<Integer, Integer> result = Collections.emptyMap();
		if (userIds != null && userIds.size() > 0) {
			Set<Integer> missingIds = new HashSet<Integer>(userIds);
			result                  = new HashMap<Integer, Integer>(userIds.size());

			// First gathers the ids whose global entry is already cached; only the remaining ids
			// are sent to the DAO in one batch.
			if (userProjectMembership != null && userProjectMembership.size() > 0) {
				for (Iterator<Integer> it = missingIds.iterator(); it.hasNext(); ) {
					Integer userId = it.next();

					Map<Integer, Membership> projectMemberships = userProjectMembership.get(userId);
					if (projectMemberships != null) {
						Membership groupMembership = projectMemberships.get(SYSTEM_ID);

						if (groupMembership != null) {
							result.put(userId, groupMembership.getPermissions());
							it.remove();
						}
					}
				}

			}

			if (missingIds.size() > 0) {
				Map<Integer, Membership> found = UserDaoImpl.getInstance().getUserPermissions(missingIds);
				if (found != null && found.size() > 0) {

					if (userProjectMembership == null) {
						userProjectMembership = new HashMap<Integer, Map<Integer,Membership>>(found.size());
					}

					for (Entry<Integer, Membership> userPermissions : found.entrySet()) {
						Map<Integer, Membership> projectMemberships = userProjectMembership.get(userPermissions.getKey());
						if (projectMemberships == null) {
							userProjectMembership.put(userPermissions.getKey(), projectMemberships = new TreeMap<Integer, Membership>());
						}

						// Stores each loaded global membership under SYSTEM_ID next to any project
						// memberships of that user; users the DAO does not return are missing from
						// the result and are not cached.
						projectMemberships.put(SYSTEM_ID, userPermissions.getValue());
						result.put(userPermissions.getKey(), userPermissions.getValue().getPermissions());
					}
				}
			}
		}

		return result;
	}

	public Membership getUserGroupMembership(UserDto user) {
		return getUserProjectMembership(user, SYSTEM_ID);
	}

	public Set<Integer> getUserGroups(UserDto user) {
		return getUserProjectMembership(user, SYSTEM_ID).getRoleIds();
	}

	public int getUserPermissions(UserDto user) {
		return getUserProjectMembership(user, SYSTEM_ID).getPermissions();
	}

	public void removeUserPermissions(Integer userId) {
		if (userProjectMembership != null) {
			if (userId != null) {
				userProjectMembership.remove(userId);

				if (usersWhereAllRolesLoaded != null) {
					usersWhereAllRolesLoaded.remove(userId);
				}
			} else {
				userProjectMembership.clear();

				if (usersWhereAllRolesLoaded != null) {
					usersWhereAllRolesLoaded.clear();
				}
			}
		}
	}

	public void removeAllUserPermissions() {
		if (userProjectMembership != null) {
			userProjectMembership.clear();
		}

		if (usersWhereAllRolesLoaded != null) {
			usersWhereAllRolesLoaded.clear();
		}
	}

	public Map<Integer, Set<ReferenceDto<?>>> getRoleMembers(Integer projectId, ReferenceDto<?> members, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> cache) {
		Map<Integer, Set<ReferenceDto<?>>> result = Collections.emptyMap();
		// The assignment inside the condition returns the cached per-project result when one
		// exists; a cached empty map is still reused, but a cached null forces another load.
		if (projectId != null && (result = (cache != null ? cache.get(projectId) : null)) == null) {
			// With a shared cache the filter is widened to every member of the same type, so the
			// cached entry can serve later lookups for other members of that type; without a
			// cache, the single member filter is kept.
			if (members != null && members.getTypeId() != null && members.getId() != null && cache != null) {
				members = new ReferenceDto<>(members.getTypeId(), null); // List all members of the same type.
			}

			result = ProjectDaoImpl.getInstance().getProjectMembers(projectId, null, members);
			if (cache != null) {
				cache.put(projectId, result);
			}
		}

		return result;
	}

	/**
	 * @param projectId
	 * @param roles
	 * @param members
	 * @param cache
	 * @return role members for the given roles.
	 */
	public Map<Integer, Set<ReferenceDto<?>>> getRoleMembers(Integer projectId, Collection<?> roles, ReferenceDto<?> members, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> cache) {
		Map<Integer, Set<ReferenceDto<?>>> result = Collections.emptyMap();
		// A non-null empty role collection returns an empty map without any load, while a null
		// collection means all roles.
		if (projectId != null && (roles == null || roles.size() > 0)) {
			// Without a cache, only the given roles are loaded; with a cache, or when roles is
			// null, all role members of the project are loaded and cached instead.
			if (cache == null && roles != null) {
				Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projectRoleMembers = ProjectDaoImpl.getInstance().getProjectRoleMembers(Collections.singletonList(projectId),
																																		   roles, members);
				if (projectRoleMembers != null && projectRoleMembers.size() > 0) {
					result = projectRoleMembers.get(projectId);
				}
			} else {
				result = getRoleMembers(projectId, members, cache);
			}
		}

		// The DAO may have no entry for the project, so null is turned into an empty map.
		return (result != null ? result : Collections.<Integer, Set<ReferenceDto<?>>>emptyMap());
	}

	/* ************************************************************************************** */



	/**
	 * Returns the memberships of the user in the given projects, loading the uncached ones.
	 */
	public Map<Integer, Membership> getUserProjectMemberships(UserDto user, Collection<Integer> projectIds) {
		Map<Integer, Membership> result = null;
		if (user != null && user.getId() != null && projectIds != null && projectIds.size() > 0) {
			if (userProjectMembership == null) {
				userProjectMembership = new HashMap<Integer, Map<Integer,Membership>>();
			} else {
				result = userProjectMembership.get(user.getId());
			}

			if (result == null) {
				userProjectMembership.put(user.getId(), result = new TreeMap<Integer, Membership>());
			}

			// Only project ids that have no cached entry yet are loaded; NOT_A_MEMBER entries
			// count as cached, so non-members are not queried again.
			Set<Integer> missingIds = new HashSet<Integer>(projectIds);
			if (result.size() > 0) {
				missingIds.removeAll(result.keySet());
			}

			if (missingIds.size() > 0) {
				Map<Integer, Membership> found = ProjectDaoImpl.getInstance().getUserProjectMemberships(user.getId(), missingIds, false);
				if (found != null && found.size() > 0) {
					result.putAll(found);

					missingIds.removeAll(found.keySet());
				}

				if (missingIds.size() > 0) {
					// User is not a member of these projects -> create an empty
					for (Integer projectId : missingIds) {
						// Ids of zero or below get no NOT_A_MEMBER record, so the global entry
						// under SYSTEM_ID is never overwritten by this method.
						if (projectId != null && projectId.intValue() > 0) {
							result.put(projectId, NOT_A_MEMBER);
						}
					}
				}
			}

			// The cached per-user map is returned read-only so callers cannot modify the cache; it
			// still reflects later changes to the cache.
			result = Collections.unmodifiableMap(result);
		}

		return (result != null ? result : Collections.<Integer, Membership>emptyMap());
	}

	/**
	 * Returns the membership of the user in the given project (project id 0 means global permissions).
	 */
	public Membership getUserProjectMembership(UserDto user, Integer projectId) {
		Membership result = null;
		// Negative project ids and null arguments skip the cache and return NOT_A_MEMBER; id 0
		// (SYSTEM_ID) loads global permissions instead of a project membership.
		if (user != null && user.getId() != null && projectId != null && projectId.intValue() >= 0) {
			Map<Integer, Membership> projectMemberships = null;
			if (userProjectMembership == null) {
				userProjectMembership = new HashMap<Integer, Map<Integer,Membership>>();
			} else {
				projectMemberships = userProjectMembership.get(user.getId());
			}

			if (projectMemberships == null) {
				userProjectMembership.put(user.getId(), projectMemberships = new TreeMap<Integer, Membership>());
			} else {
				result = projectMemberships.get(projectId);
			}

			if (result == null) {
				if (SYSTEM_ID.equals(projectId)) {
					result = UserDaoImpl.getInstance().getUserPermissions(user.getId());
				} else {
					result = ProjectDaoImpl.getInstance().getUserProjectMembership(user.getId(), projectId, false);
				}

				// A null result from the DAO is not stored, so the lookup runs again next time;
				// only non-null memberships are cached.
				if (result != null) {
					projectMemberships.put(projectId, result);
				}
			}
		}

		return (result != null ? result : NOT_A_MEMBER);
	}

	public void removeUserProjectMembership(Integer userId, Integer projectId) {
		if (userProjectMembership != null && userProjectMembership.size() > 0) {
			if (userId != null) {
				Map<Integer, Membership> projectMemberships = userProjectMembership.get(userId);
				if (projectMemberships != null) {
					// Zero and negative project ids are ignored here, so the global entry can only
					// be dropped through removeUserPermissions.
					if (projectId != null && projectId.intValue() > 0) {
						projectMemberships.remove(projectId);
					} else if (projectId == null) {
						// With a null project, every project membership is dropped but the global
						// SYSTEM_ID entry is put back.
						Membership systemMember = projectMemberships.remove(SYSTEM_ID); // Keep the Global Permission
						projectMemberships.clear();

						if (systemMember != null) {
							projectMemberships.put(SYSTEM_ID, systemMember);
						}
					}
				}
				// The user's project roles are no longer all loaded, so getAllUserProjectRoles
				// loads them again.
				if (usersWhereAllRolesLoaded != null) {
					usersWhereAllRolesLoaded.remove(userId);
				}
			} else {
				if (usersWhereAllRolesLoaded != null) {
					usersWhereAllRolesLoaded.clear();
				}
				for (Map<Integer, Membership> projectMemberships : userProjectMembership.values()) {
					if (projectId != null && projectId.intValue() > 0) {
						projectMemberships.remove(projectId);
					} else if (projectId == null) {
						Membership systemMember = projectMemberships.remove(SYSTEM_ID); // Keep the Global Permission
						projectMemberships.clear();

						if (systemMember != null) {
							projectMemberships.put(SYSTEM_ID, systemMember);
						}
					}
				}
			}
		}
	}

	public Set<Integer> getUserProjectRoles(UserDto user, Integer projectId) {
		return getUserProjectMembership(user, projectId).getRoleIds();
	}

	/**
	 * Returns the role ids of the user in each of the given projects.
	 */
	public Map<Integer, Set<Integer>> getUserProjectRoles(UserDto user, Collection<Integer> projectIds) {
		Map<Integer, Set<Integer>> result = Collections.emptyMap();

		Map<Integer, Membership> memberships = getUserProjectMemberships(user, projectIds);
		if (memberships != null && memberships.size() > 0) {
			result = new HashMap<Integer, Set<Integer>>(memberships.size());

			for (Entry<Integer, Membership> membership : memberships.entrySet()) {
				result.put(membership.getKey(), membership.getValue().getRoleIds());
			}
		}

		return result;
	}

	public Map<Integer, Set<Integer>> getAllUserProjectRoles(UserDto user) {
		Map<Integer, Set<Integer>> result = Collections.emptyMap();
		if (user != null && user.getId() != null) {
			// The full load runs once per user until removeUserPermissions, removeUserProjectMembership
			// or removeAllUserPermissions clears the marker; the marker is set even when the user has
			// no memberships.
			if (usersWhereAllRolesLoaded == null || !usersWhereAllRolesLoaded.contains(user.getId())) {
				Map<Integer, Membership> found = ProjectDaoImpl.getInstance().getUserProjectMemberships(user.getId(), null, false);
				if (found != null && found.size() > 0) {

					Map<Integer, Membership> projectMemberships = null;
					if (userProjectMembership == null) {
						userProjectMembership = new HashMap<Integer, Map<Integer,Membership>>();
					} else {
						projectMemberships = userProjectMembership.get(user.getId());
					}

					if (projectMemberships == null) {
						userProjectMembership.put(user.getId(), projectMemberships = new TreeMap<Integer, Membership>());
					}
					// Adds the loaded memberships to existing ones, so NOT_A_MEMBER entries for
					// projects missing from the result stay cached.
					projectMemberships.putAll(found);
				}

				if (usersWhereAllRolesLoaded == null) {
					usersWhereAllRolesLoaded = new HashSet<Integer>();
				}

				usersWhereAllRolesLoaded.add(user.getId());
			}

			if (userProjectMembership != null) {
				Map<Integer, Membership> projectMemberships = userProjectMembership.get(user.getId());
				if (projectMemberships != null && projectMemberships.size() > 0) {
					result = new HashMap<Integer, Set<Integer>>(projectMemberships.size());

					for (Entry<Integer, Membership> membership : projectMemberships.entrySet()) {
						// Keys of zero or below are skipped, so the SYSTEM_ID global entry never
						// appears as a project.
						if (membership.getKey() > 0) {
							result.put(membership.getKey(), membership.getValue().getRoleIds());
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Removes all user roles from the cache -> forces cached roles load again from the database.
	 */
	public void removeAllUserProjectRoles() {
		removeAllUserPermissions();
	}

	/**
	 * Returns true if the given user is a member of the project with the giver project role.
	 */
	public boolean isUserInRole(final UserDto user, final Integer projectId, final Integer roleId) {
		return getUserProjectMembership(user, projectId).getRoleIds().contains(roleId);
	}

	/**
	 * Returns true if the given user is a member of the given Role in the specified project.
	 *
	 * @param user
	 * @param projectId
	 * @param roleName
	 * @return true if the given user is a member of the given Role in the specified project.
	 */
	public boolean isUserInRole(final UserDto user, final Integer projectId, final String roleName) {
		RoleDto role = RoleDaoImpl.getInstance().findByName(roleName);
		return role != null ? isUserInRole(user, projectId, role.getId()) : false;
	}


	/**
	 * Returns true if the given user is a member of the myProjects user group.
	 */
	public boolean isUserInGroup(final UserDto user, final Integer groupId) {
		// Groups are read from the global SYSTEM_ID membership, so group membership does not
		// depend on any project.
		return user != null && user.getId() != null && groupId != null ? getUserGroups(user).contains(groupId) : false;
	}

	/**
	 * Returns true if the given user is a member of the myProjects user group.
	 */
	public boolean isUserInGroup(final UserDto user, final ArtifactDto group) {
		// Only artifacts of type 18 count as groups; any other artifact gives false.
		return group != null && group.isA(18) ? isUserInGroup(user, group.getId()) : false;
	}

	/**
	 * Returns true if the given user is a member of the Project Admin Role in the specified project.
	 *
	 * @see AclCache#isUserInRole(UserDto, Integer, String)
	 *
	 * @param user
	 * @param projectId
	 * @return true if the given user is a member of the Project Admin Role in the specified project.
	 */
	public boolean isUserInProjectAdminRole(final UserDto user, final Integer projectId) {
		return isUserInRole(user, projectId, "Project Admin");
	}

	/**
	 * @param user
	 * @param list
	 * @param projectId
	 * @return true if the given user in the list directly or indirectly via role, group membership.
	 */
	public boolean isUserInList(final UserDto user, final Collection<? extends IdentifiableDto> list,
								final Integer projectId) {
		if (user != null && user.getId() != null && list != null && list.size() > 0) {
			// A direct match is checked first; role and group expansion needs a project id, so
			// with a null project only direct membership counts.
			if (list.contains(user)) {
				return true;
			} else if (projectId != null) {
				for (IdentifiableDto elem : list) {
					if (elem instanceof RoleDto) {
						if (isUserInRole(user, projectId, elem.getId())) {
							return true;
						}
					} else if (elem instanceof ArtifactDto &&
								isUserInGroup(user, (ArtifactDto)elem)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	public boolean isGroupInRole(ArtifactDto group, Integer projectId, Integer roleId) {
		if (group != null && group.getId() != null && group.isA(18) &&
			projectId != null && roleId != null) {
			ReferenceDto<?> groupRef = ReferenceDto.of(group);
			// Asks the DAO for this single group in this role, bypassing the role-member cache.
			Set<ReferenceDto<?>> roleMembers = ProjectDaoImpl.getInstance().getProjectMembers(projectId, roleId, groupRef).get(roleId);

			return roleMembers != null && roleMembers.contains(groupRef);
		}

		return false;
	}

	/**
	 * Returns true if the group is part of the list (directly or via Role memebership).
	 */
	public boolean isGroupInList(final ArtifactDto group, final Collection<? extends NamedDto> principals, Integer projectId,
								 final Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers) {
		if (group != null && group.getId() != null && group.isA(18) &&
			principals != null && principals.size() > 0) {
			if (principals.contains(group)) {
				return true;
			} else if (projectId != null) {
				Set<Integer> roleIds = PersistenceUtils.grabRoleIds(principals);

				if (roleIds != null && roleIds.size() > 0) {
					ReferenceDto<?> groupRef = ReferenceDto.of(group);
					// The shared projRoleMembers map means several group checks in one
					// arePrincipalsInList call load each project's role members only once.
					Map<Integer, Set<ReferenceDto<?>>> roleMembers = getRoleMembers(projectId, groupRef, projRoleMembers);

					if (roleMembers != null && roleMembers.size() > 0) {
						for (Integer roleId : roleIds) {
							Set<ReferenceDto<?>> members = roleMembers.get(roleId);
							if (members != null && members.contains(groupRef)) {
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns true if the user, group or Role is in the given list.
	 *
	 * @param principal
	 * @param principals
	 * @param projectId
	 * @param projRoleMembers
	 *
	 * @return true if the principal is in the list directly or via role membership.
	 */
	public boolean isPrincipalInList(final NamedDto principal, final Collection<? extends NamedDto> principals,
									 final Integer projectId,
									 final Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers) {

		boolean result = false;

		if (principal != null && principal.getId() != null && principals != null && principals.size() > 0) {
			if (principal instanceof UserDto) {
				result = isUserInList((UserDto)principal, principals, projectId);
			} else if (principal instanceof ArtifactDto && ((ArtifactDto)principal).isA(18)) {
				result = isGroupInList((ArtifactDto)principal, principals, projectId, projRoleMembers);
			} else if (principal instanceof RoleDto) {
				// A role matches only by direct presence in the list; role hierarchies are not
				// resolved.
				result = principals.contains(principal);
			}
		}

		return result;
	}

	/**
	 * Checks if at least one users, user groups or role member of the first collection is found
	 * in the second collection (as member or role member).
	 */
	public boolean arePrincipalsInList(Collection<? extends NamedDto> principals, Collection<? extends NamedDto> references, final Integer projectId) {
		if (principals != null && principals.size() > 0 && references != null && references.size() > 0) {

			final Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers = new HashMap<Integer, Map<Integer, Set<ReferenceDto<?>>>>(2); // Extra cache for the Project Role members
			boolean reverse = false;

			for (final NamedDto princip : principals) {
				if (isPrincipalInList(princip, references, projectId, projRoleMembers)) {
					return true;
				} else if (!reverse && (princip instanceof RoleDto || (princip instanceof ArtifactDto && ((ArtifactDto)princip).isA(18)))) {
					reverse = true; // Role or Group: members of the second list may be contained in it
				}
			}

			if (reverse) {
				for (Object princip : references) {
					if (princip instanceof NamedDto && isPrincipalInList((NamedDto)princip, principals, projectId, projRoleMembers)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/* ************************************************************************************** */

	/**
	 * @param user
	 * @param permission
	 * @return true is the given user has at least one of the permission.
	 */
	@SuppressWarnings("unchecked")
	public boolean hasPermission(final UserDto user, final EntityPermission<UserDto> ... permission) {
		if (permission != null && permission.length > 0) {
			int granted = getUserPermissions(user);
			// Zero global permission bits cannot satisfy any check, so the loop is skipped.
			if (granted != 0) {
				for (EntityPermission<UserDto> required : permission) {
					if (required != null && required.check(granted)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * @param user
	 * @param permissions
	 * @return true is the given user has at least one of the given permission.
	 */
	public boolean hasPermission(final UserDto user, final Collection<? extends EntityPermission<UserDto>> permissions) {
		if (permissions != null && permissions.size() > 0) {
			int granted = getUserPermissions(user);
			if (granted != 0) {
				for (EntityPermission<UserDto> required : permissions) {
					if (required != null && required.check(granted)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * System Admin check passed the given permissions check.
	 *
	 * @param user
	 * @return true if user has SystemAdmin permissions
	 */
	public boolean isSystemAdmin(UserDto user) {
		return hasPermission(user, UserPermission.system_admin);
	}


	/* ************************************************************************************** */

	/**
	 * @param user
	 * @param projectIds
	 * @return user global permission in the projects.
	 */
	public Map<Integer, Integer> getUserProjectPermissions(UserDto user, Collection<Integer> projectIds) {
		Map<Integer, Integer> result = Collections.emptyMap();

		final Map<Integer, Membership> memberships = getUserProjectMemberships(user, projectIds);

		if (memberships != null && memberships.size() > 0) {
			result = new HashMap<Integer, Integer>(memberships.size());

			for (Entry<Integer, Membership> membership : memberships.entrySet()) {
				result.put(membership.getKey(), Integer.valueOf(membership.getValue().getPermissions()));
			}
		}

		return result;
	}

	/**
	 * @param user
	 * @param projectId
	 * @return user global permission in the project.
	 */
	public int getUserProjectPermissions(final UserDto user, final Integer projectId) {
		return getUserProjectMembership(user, projectId).getPermissions();
	}

	/**
	 * @param user
	 * @param permission
	 * @return true is the given user has at least one of the permission in the given project.
	 */
	@SuppressWarnings("unchecked")
	public boolean hasPermission(final UserDto user, final Integer projectId, final EntityPermission<ProjectDto> ... permission) {
		if (permission != null && permission.length > 0) {
			int granted = getUserProjectPermissions(user, projectId);
			if (granted != 0) {
				for (EntityPermission<ProjectDto> required : permission) {
					// Unlike the global variants, null entries in the permission array or
					// collection are not skipped here.
					if (required.check(granted)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * @param user
	 * @param permissions
	 * @return true is the given user has at least one of the given permission ib the given project.
	 */
	public boolean hasPermission(final UserDto user, final Integer projectId, final Collection<? extends EntityPermission<ProjectDto>> permissions) {
		if (permissions != null && permissions.size() > 0) {
			int granted = getUserProjectPermissions(user, projectId);
			if (granted != 0) {
				for (EntityPermission<ProjectDto> required : permissions) {
					if (required.check(granted)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * @param user
	 * @param projectId
	 * @return true if user has Project Admin permission in the project.
	 */
	public boolean isProjectAdmin(UserDto user, Integer projectId) {
		return hasPermission(user, projectId, ProjectPermission.project_admin);
	}


	/* ************************************************************************************** */

	/**
	 * @param objectIds
	 * @return permission of the given objects.
	 */
	public Map<Integer, Map<Integer, List<AccessPermissionDto>>> getObjectAccessPermissions(Collection<Integer> objectIds) {
		if (objectIds != null && objectIds.size() > 0) {
			Set<Integer> missingIds = new HashSet<Integer>(objectIds);
			if (objectAccessPermissions == null) {
				// The initial capacity is at least 128 so that a first small lookup does not cause
				// repeated rehashing as more objects are cached.
				objectAccessPermissions = new HashMap<Integer, Map<Integer,List<AccessPermissionDto>>>(Math.max(objectIds.size(), 128));
			} else {
				missingIds.removeAll(objectAccessPermissions.keySet());
			}

			if (missingIds.size() > 0) {
				Map<Integer, Map<Integer, List<AccessPermissionDto>>> found = ArtifactDaoImpl.getInstance().getAccessPermissions(missingIds);
				if (found != null && found.size() > 0) {
					for (Entry<Integer, Map<Integer, List<AccessPermissionDto>>> entry : found.entrySet()) {
						if (entry.getKey() != null && entry.getValue() != null) {
							objectAccessPermissions.put(entry.getKey(), entry.getValue());

							missingIds.remove(entry.getKey());
						}
					}
				}

				if (missingIds.size() > 0) {
					// Objects without permissions -> cache an empty record
					for (Integer objectId : missingIds) {
						// Objects without permissions get an empty map, so repeated checks on them
						// do not reach the database.
						objectAccessPermissions.put(objectId, Collections.<Integer, List<AccessPermissionDto>>emptyMap());
					}
				}
			}

			// Returns the whole shared cache, not only the requested ids; callers must look up
			// their own ids and must not change the map.
			return objectAccessPermissions;
		}

		return Collections.emptyMap();
	}

	/**
	 * @param objectId
	 * @return permission of the given objects.
	 */
	public Map<Integer, List<AccessPermissionDto>> getObjectAccessPermissions(Integer objectId) {
		Map<Integer, List<AccessPermissionDto>> result = null;
		if (objectId != null) {
			result = getObjectAccessPermissions(Collections.singleton(objectId)).get(objectId);
		}

		return (result != null ? result : Collections.<Integer, List<AccessPermissionDto>>emptyMap());
	}

	/**
	 * @param objectId
	 * @param scopeId
	 * @return object permission of the given objects in the given scope.
	 */
	public List<AccessPermissionDto> getObjectAccessPermissions(Integer objectId, Integer scopeId) {
		List<AccessPermissionDto> result = getObjectAccessPermissions(objectId).get(scopeId);

		return (result != null ? result : Collections.<AccessPermissionDto>emptyList());
	}

	public <T extends ArtifactDto> Set<Integer> getRolesWithObjectPermission(T object, EntityPermission<T> ... permissions) {
		Set<Integer> result = Collections.emptySet();
		if (object != null && object.getId() != null && permissions != null && permissions.length > 0) {
			// Scope key null selects the permissions stored without a scope.
			List<AccessPermissionDto> accessPermissions = getObjectAccessPermissions(object.getId(), null);

			if (accessPermissions != null && accessPermissions.size() > 0) {
				result = new TreeSet<Integer>();

				for (AccessPermissionDto accessPermission : accessPermissions) {
					if (accessPermission != null && accessPermission.getRoleId() != null) {
						for (EntityPermission<T> permission : permissions) {
							if (permission != null && permission.check(accessPermission.getAccess())) {
								result.add(accessPermission.getRoleId());
								// One matching permission is enough to add a role; the remaining
								// permissions are not checked.
								break;
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * @param object
	 * @param type
	 * @param permissions
	 * @return the user or user group members from the project where this object belongs which have the required object level permissions.
	 */
	public <T extends ArtifactDto> Set<ReferenceDto<?>> getMembersWithObjectPermission(T object, ReferenceDto<?> type,
			 																		   Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> cache,
																					   EntityPermission<T> ... permissions) {
		Set<ReferenceDto<?>> result = Collections.emptySet();

		Set<Integer> roleIds = getRolesWithObjectPermission(object, permissions);
		if (roleIds != null && roleIds.size() > 0) {
			// Requires the object's project to be set; a null project throws a
			// NullPointerException once any role qualifies.
			Map<Integer, Set<ReferenceDto<?>>> roleMembers = getRoleMembers(object.getProject().getId(), roleIds, type, cache);

			if (roleMembers != null && roleMembers.size() > 0) {
				result = new TreeSet<ReferenceDto<?>>();

				for (Integer roleId : roleIds) {
					Set<ReferenceDto<?>> members = roleMembers.get(roleId);
					if (members != null && members.size() > 0) {
						result.addAll(members);
					}
				}
			}
		}

		return result;
	}


	/**
	 * @return true if the artifact with the given type can cross the project border.
	 */
	public static boolean canBeOverProjectLevel(ArtifactDto artifact) {
		return artifact.isA(29, 32);
	}


	/**
	 * Returns true if the user is granted all bits of the given access on the artifact.
	 */
	public boolean hasAccess(UserDto user, ArtifactDto artifact, int access) {
		if (user != null && user.getId() != null && artifact != null && artifact.getId() != null && access > 0) {
			Collection<? extends AccessPermissionDto> perms = getObjectAccessPermissions(artifact.getId(), null);
			if (perms != null && perms.size() > 0) {
				Set<Integer> roleIds = null;
				AccessPermissionDto granted = new AccessPermissionDto();

				for (AccessPermissionDto perm : perms) {
					// For artifacts of types 29 or 32 the role set is reset for every permission,
					// so each permission's own project id is used to look up roles; otherwise the
					// first lookup is reused for all permissions, which is valid only when every
					// permission resolves to the same project.
					if (canBeOverProjectLevel(artifact)) {
						roleIds = null;
					}

					// Skips permissions that share no bit with the requested access or whose bits
					// are all granted already; for example, with access 3 and granted 1, a
					// permission with access 1 is skipped and one with access 2 is evaluated.
					if (perm != null && (access & perm.getAccess()) > 0 && !granted.hasAccess(perm.getAccess())) {
						boolean applicable = false;

						if (perm.getRoleId() != null) {
							Integer projectId = (artifact.getProject() != null ? artifact.getProject().getId() : null);

							if (projectId == null) {
								// Decide the scope by the permission project id
								projectId = perm.getProjectId();
							}

							// The role set is loaded at most once per reset, and only when a
							// role-based permission is met; owner-only permissions never cause a
							// membership lookup.
							if (roleIds == null && (roleIds = getUserProjectRoles(user, projectId)) == null) {
								roleIds = Collections.emptySet(); // Fall back to an empty set if the user has no roles in the project
							}

							applicable = roleIds.contains(perm.getRoleId());
						} else if (OBJECT_OWNER.equals(perm.getFieldId())) {
							// Owner permissions apply only to entries without a role id that carry
							// the OBJECT_OWNER field id; the user must be the artifact's owner.
							applicable = IdentifiableDto.equals(user, artifact.getOwner());
						}

						if (applicable) {
							granted.grant(perm.getAccess());
							// Returns as soon as the accumulated bits cover every requested bit,
							// so a request for 3 is met by two permissions of 1 and 2 even though
							// neither covers it alone.
							if (granted.hasAccess(access)) {
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns the combined access bits the user is granted on the artifact.
	 */
	public int getAccess(UserDto user, ArtifactDto artifact) {
		int result = 0;
		if (user != null && user.getId() != null && artifact != null && artifact.getId() != null) {
			Collection<? extends AccessPermissionDto> perms = getObjectAccessPermissions(artifact.getId(), null);
			if (perms != null && perms.size() > 0) {
				Set<Integer> roleIds = null;
				AccessPermissionDto granted = new AccessPermissionDto();

				for (AccessPermissionDto perm : perms) {
					if (canBeOverProjectLevel(artifact)) {
						roleIds = null;
					}

					// Same rules as hasAccess, but every applicable permission with a positive
					// access is merged, so the result is the union of all granted bits rather than
					// an early yes or no.
					if (perm != null && perm.getAccess() > 0 && !granted.hasAccess(perm.getAccess())) {
						boolean applicable = false;

						if (perm.getRoleId() != null) {
							Integer projectId = (artifact.getProject() != null ? artifact.getProject().getId() : null);

							if (projectId == null) {
								// Decide the scope by the permission project id
								projectId = perm.getProjectId();
							}

							if (roleIds == null && (roleIds = getUserProjectRoles(user, projectId)) == null) {
								roleIds = Collections.emptySet(); // Fall back to an empty set if the user has no roles in the project
							}

							applicable = roleIds.contains(perm.getRoleId());
						} else if (OBJECT_OWNER.equals(perm.getFieldId())) {
							applicable = IdentifiableDto.equals(user, artifact.getOwner());
						}

						if (applicable) {
							granted.grant(perm.getAccess());
						}
					}
				}

				// Stays 0 when no permission applies, which the artifact hasPermission methods
				// treat as no access.
				result = granted.getAccess();
			}
		}

		return result;
	}

	/**
	 * @param user
	 * @param entity
	 * @param permission
	 * @return true is the given user has at least one of the permission to access the given artifat.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ArtifactDto> boolean hasPermission(UserDto user, T entity, EntityPermission<T> ... permission) {
		if (user != null && user.getId() != null && entity != null && entity.getId() != null &&
			permission != null && permission.length > 0) {

			int access = getAccess(user, entity);
			if (access > 0) {
				for (EntityPermission<T> required : permission) {
					if (required != null && required.check(access)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * @param user
	 * @param entity
	 * @param permissions
	 * @return true is the given user has at least one of the given permission to access the given artifact.
	 */
	public <T extends ArtifactDto> boolean hasPermission(UserDto user, T entity, Collection<? extends EntityPermission<T>> permissions) {
		if (user != null && user.getId() != null && entity != null && entity.getId() != null &&
			permissions != null && permissions.size() > 0) {

			int access = getAccess(user, entity);
			if (access > 0) {
				for (EntityPermission<T> required : permissions) {
					if (required != null && required.check(access)) {
						return true;
					}
				}
			}
		}

		return false;
	}


	/* *********************************** CACHE UPDATE ********************************** */

	/**
	 * Puts the updated object to the type specific cache via {@link #put(Integer, NamedDto)}.
	 *
	 * @param object
	 */
	public <T extends NamedDto> T put(T object) {
		if (object != null && object.getId() != null) {
			Integer typeId = GroupTypeClassUtils.objectToGroupType(object);
			// put(Integer, NamedDto) returns null, so this method returns null for every object
			// that has an id.
			object = put(typeId, object);
		}

		return object;
	}

	/**
	 * Currently does nothing and always returns null.
	 *
	 * @param typeId
	 * @param object
	 */
	public <T extends NamedDto> T put(Integer typeId, T object) {
		return null;
	}

	/**
	 * Currently does nothing and always returns an empty list.
	 *
	 * @param typeId
	 * @param objects
	 */
	public <T extends NamedDto> List<T> put(Integer typeId, Collection<T> objects) {

		return Collections.emptyList();
	}

	/**
	 * Removes the updated object from the type specific role cache.
	 *
	 * @param object
	 */
	public void remove(NamedDto object) {
		if (object != null && object.getId() != null) {
			// Changes to projects or roles can affect any membership or permission, so the whole
			// cache is dropped.
			if (object instanceof ProjectDto || object instanceof RoleDto) { // Project or Role -> remove all objects from the cache
				clear();
			} else if (object instanceof UserDto) { // User object -> just User Cache is enough to remove
				removeUserPermissions(((UserDto)object).getId());
			} else { // Other object -> remove the object by its type and id
				remove(GroupTypeClassUtils.objectToGroupType(object), object.getId());
			}
		}
	}

	/**
	 * Removes the updated object from the type specific role cache.
	 *
	 * @param typeId
	 * @param objId
	 */
	public void remove(Integer typeId, Integer objId) {
		if ((PROJECT_TYPE.equals(typeId) || ROLE_TYPE.equals(typeId)) && objId != null) {
			clear(); // Removes all cached records
		} else if (USER_TYPE.equals(typeId) && objId != null) { // User object -> Just remove user permissions from the user permission cache!
			removeUserPermissions(objId);
		} else if (objId != null && objectAccessPermissions != null) {
			objectAccessPermissions.remove(objId);
		}
	}

	/**
	 * Removes the updated objects from the type specific role cache.
	 *
	 * @param typeId
	 * @param objIds
	 */
	public void remove(Integer typeId, Collection<Integer> objIds) {
		if (typeId != null && objIds != null && objIds.size() > 0) {
			if (PROJECT_TYPE.equals(typeId) || ROLE_TYPE.equals(typeId)) {
				clear();
			} else if (USER_TYPE.equals(typeId)) {
				for (Integer objId : objIds) {
					removeUserPermissions(objId);
				}
			} else if (objectAccessPermissions != null) {
				objectAccessPermissions.keySet().removeAll(objIds);
			}
		}
	}

	/**
	 * Removes all object with the given type from the cache.
	 *
	 * @param typeId
	 */
	public void removeAll(Integer typeId) {
		// Dropping all users clears everything, unlike remove for a single user, which only drops
		// that user's memberships.
		if (PROJECT_TYPE.equals(typeId) || ROLE_TYPE.equals(typeId) || USER_TYPE.equals(typeId)) {
			clear();
		} else if (objectAccessPermissions != null) {
			objectAccessPermissions.clear();
		}
	}

	public void clear() {
		removeAllUserPermissions();

		if (objectAccessPermissions != null) {
			objectAccessPermissions.clear();
		}

		if (roleCache != null) {
			roleCache.clear();
		}
	}

	/**
	 * Unlike clear, this also releases the maps; they are created again lazily if the instance is
	 * used afterwards.
	 */
	public void close() {
		clear();

		roleCache = null;

		userProjectMembership = null;
		usersWhereAllRolesLoaded = null;

		objectAccessPermissions = null;
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
}
