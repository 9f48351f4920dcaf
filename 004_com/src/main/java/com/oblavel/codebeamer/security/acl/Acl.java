package com.oblavel.codebeamer.security.acl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.GroupUserRoleDao;
import com.oblavel.codebeamer.persistence.dao.PermissionDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.GroupDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.GroupHierarchyRolePermissionDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.GroupUserRoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.PermissionDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmPushDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.SourceDirectoryDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.RoleMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Access control list class
 */
public final class Acl {

	/**
	 * Thread-local user of the current request; setActiveUser also installs or clears the matching
	 * SessionCache, so both must be set and cleared together.
	 */
	private static final Logger log = Logger.getLogger(Acl.class);

	public static final String IS_LOGGED_OFF = "~";
	public static final String IS_LOGGED_ON = "#";

	private static final RoleDao roleDao = RoleDaoImpl.getInstance();
	private static final UserDao userDao = UserDaoImpl.getInstance();
	private static final GroupDao groupDao = GroupDaoImpl.getInstance();
	private static final ProjectDao projectDao = ProjectDaoImpl.getInstance();
	private static final GroupUserRoleDao groupUserRoleDao = GroupUserRoleDaoImpl.getInstance();
	private static final PermissionDao permissionDao = PermissionDaoImpl.getInstance();
	private static final GroupRolePermissionDao groupRolePermissionDao = GroupHierarchyRolePermissionDaoImpl.getInstance();
	private static final LicenseCode licenseCode = LicenseCodeImpl.getInstance();

	private static final ThreadLocal<UserDto> activeUser = new ThreadLocal<UserDto>();

	/**
	 * Sets the user of the current thread, together with a fresh session cache
	 * (or removes the session cache if the user is null).
	 * 
	 * @param user
	 */
	public static final void setActiveUser(UserDto user) {
		// A null user also drops the session cache, so permission checks on this thread then fall
		// back to direct DAO queries.
		activeUser.set(user);
		SessionCache.setInstance(user != null ? new SessionCache() : null);
	}

	public static final UserDto getActiveUser() {
		return activeUser.get();
	}
	
	public static Set<UserDto> getActivatedUsers() {
		TreeSet<UserDto> users = new TreeSet<UserDto>();
		for (UserDto user: getUsers()) {
			// Ids of 0 or below are left out, so non-persisted or system users are skipped; the
			// TreeSet relies on UserDto ordering and drops equal users.
			if (user.isActivated() && user.getId() > 0) {
				users.add(user);
			}
		}
		return users;	
	}

	public static Set<UserDto> getActiveCustomers() {
		TreeSet<UserDto> customers = new TreeSet<UserDto>();
		for (UserDto user: getUsers()) {
			if (user.kindOf(UserType.CUSTOMER) && user.isActivated() && user.getId() > 0) {
				customers.add(user);
			}
		}
		return customers;
	}

	public static List<UserDto> getUsers() {
		return userDao.findAll();
	}

	public static GroupDto findGroup(Integer groupId) {
		return groupDao.findById(groupId);
	}

	/**	 
	 * @param groupId > 0
	 * @return
	 */
	public static GroupDto findGroup(int groupId) {
		if (groupId <= 0) {
			throw new IllegalArgumentException("groupId must be greater than 0");
		}

		GroupDto group = findGroup(Integer.valueOf(groupId));
		if (group == null) {
			log.error("Cannot find group id: " + groupId);
		}
		return group;
	}

	public static GroupDto findGroup(final int objectId, final int typeId) {
		if (objectId <= 0) {
			throw new IllegalArgumentException("objectId must be greater than 0");
		}
		if (typeId <= 0) {
			throw new IllegalArgumentException("typeId must be greater than 0");
		}

		GroupDto group = groupDao.findByTypeAndObjectId(typeId, objectId);
		return group;
	}

	public static UserDto findUser(final Integer userId) {
		UserDto user = userDao.findById(userId);
		return user;
	}

	public static UserDto findUser(final int userId) {
		return findUser(Integer.valueOf(userId));
	}

	/**
	 * Find user by his name or id.
	 * 
	 * @param nameOrId     name or id of user
	 */
	public static UserDto findUser(final String nameOrId) {
		UserDto user = null;
		if (nameOrId != null) {
			try {
				// A numeric string is tried as an id first; if no user has that id, the same
				// string is then tried as a name, so a user named "42" is still found when no id
				// 42 exists.
				user = findUser(Integer.valueOf(nameOrId)); // by id
			} catch (Exception nfex) {
				// not an id, try by name below
			}
			if (user == null) {
				user = userDao.findByName(nameOrId);
			}
		} else {
			log.error("findUser cannot search for a null value", new Exception());
		}
		return user;
	}

	public static UserDto findUserByEauthid(final String eauthid) {
		UserDto user = userDao.findByEauthid(eauthid);
		return user;
	}

	/**
	 * Get the real persisted parent group of the given group in a recursive manner.
	 *
	 * @param group group
	 * @return the found project group, or the account group if there is none.
	 */
	public static GroupDto getParentGroup(GroupDto group) {
		// Resolution order: null or account group gives the account group; then the project id
		// (the object id for project groups) gives the project's group; then an unsaved group is
		// looked up by type and object id; last, the stored project parent. Null is never
		// returned.
		if (group == null || GroupDto.ACCOUNT_GROUP.equals(group)
				|| GroupDto.ACCOUNT_GROUP.getTypeId().equals(group.getTypeId())) {
			return GroupDto.ACCOUNT_GROUP;
		}
		Integer projId = null;
		if (AclCache.PROJECT_TYPE.equals(group.getTypeId()) && group.getObjectId() != null) {
			projId = group.getObjectId();
		} else {
			projId = group.getProjectId();
		}
		if (projId != null) {
			ProjectDto project = projectDao.findById(projId);
			if (project != null) {
				return new GroupDto(project.getGroupId(), AclCache.PROJECT_TYPE, project.getId(), project.getId());
			}
			// A project id whose project no longer exists falls back to the account group and not
			// to the given group.
			return GroupDto.ACCOUNT_GROUP;
		}

		// An unsaved group that has a type and object id is reloaded, and the method recurses only
		// if the loaded group has a project id. That stops the recursion, since the next call
		// returns at the project id branch.
		if (group.getId() == null && group.getTypeId() != null && group.getObjectId() != null) {
			group = groupDao.findByTypeAndObjectId(group.getTypeId(), group.getObjectId());
			if (group != null && group.getProjectId() != null) {
				return getParentGroup(group);
			} else {
				return GroupDto.ACCOUNT_GROUP;
			}
		}

		// find the project level parent group
		GroupDto parentGroup = groupDao.findProjectGroupById(group.getId());
		if (parentGroup == null || parentGroup.getId() == null) {
			// everything else is children of the "root", which is the "users" group.
			parentGroup = GroupDto.ACCOUNT_GROUP;
		}
		return parentGroup;
	}

	public static Set<UserDto> findUsersByGroupAndRoles(GroupDto group, Collection<?> roles, boolean includingLinkedRoles) {
		group = getParentGroup(group);
		return group != null && group.getId() != null ? groupUserRoleDao.findUsersByGroupAndRoles(group.getId(), roles, includingLinkedRoles) : Collections.EMPTY_SET;
	}

	public static Map<GroupDto, Set<RoleDto>> getUserGroupRoles(UserDto user, boolean includeLinkedRoles) {
		return groupUserRoleDao.getUserGroupRoles(user, includeLinkedRoles);
	}

	/**
	 * @param user  user
	 * @param group in which group the user's roles is needed, or null for "user" group
	 * @return roles of the user in the given group including linked roles
	 */
	public static List<RoleDto> getUserGroupRoles(final UserDto user, GroupDto group) {
		return getUserGroupRoles(user, group, true);
	}

	/**
	 * @param user  user
	 * @param group in which group the user's roles is needed, or null for "user" group
	 * @return roles of the user in the given group
	 */
	public static List<RoleDto> getUserGroupRoles(final UserDto user, GroupDto group, boolean includeLinkedRoles) {
		List<RoleDto> roles = Collections.emptyList();
		if (user == null) {
			log.warn("user musn't be unset in getUserGroupRoles");
			return roles;
		}

		// With linked roles the session cache answers when present; without the cache, or without
		// linked roles, the DAO is queried against the resolved parent group.
		if (includeLinkedRoles) {
			AclCache cache = SessionCache.getInstance();
			if (cache != null) {
				roles = cache.getUserProjectRoles(user, group);
				return roles;
			}
		}

		group = getParentGroup(group);
		roles = roleDao.findByGroupAndUserId(group.getId(), user.getId(), includeLinkedRoles);
		return roles;
	}

	public static List<UserDto> getGroupUsers(final GroupDto group) {
		return getGroupUsers(group, false);
	}

	public static List<UserDto> getGroupUsers(GroupDto group, final boolean includeLinkedRoles) {
		List<UserDto> users = Collections.emptyList();
		if ((group = getParentGroup(group)) != null) {
			users = userDao.findByGroupId(group.getId(), includeLinkedRoles);
		}
		return users;
	}

	public static List<Map<String, Object>> getGroupUsersRoles(GroupDto group, final boolean groupByUser,
			final String userFilter, final Comparator<? super UserDto> sorter) {

		List<Map<String, Object>> result = Collections.emptyList();
		group = getParentGroup(group);
		if (groupByUser) {
			Map<UserDto, Set<RoleDto>> groupMembers = groupUserRoleDao.getGroupUsersInRole(group.getId(), null, false);
			
			// For the account group every user appears, users without roles get an empty role set,
			// and the sorter is applied; for other groups only members appear, in map order,
			// unsorted.
			if (GroupDto.ACCOUNT_GROUP.equals(group)) {
				List<UserDto> users = getUsers();
				if (sorter != null) {
					Collections.sort(users, sorter);
				}
				result = new ArrayList<Map<String, Object>>(users.size());
				for (UserDto user: users) {
					if (user.matches(userFilter)) {
						Set<RoleDto> roles = groupMembers.get(user);
						Map<String, Object> userData = new LinkedHashMap<String, Object>(4);
						userData.put("user", user);
						userData.put("roles", roles != null ? roles :Collections.emptySet());
						result.add(userData);
					}
				}
			} else if (groupMembers != null && groupMembers.size() > 0) {
				result = new ArrayList<Map<String, Object>>(groupMembers.size());
				for (Map.Entry<UserDto, Set<RoleDto>> userRoles : groupMembers.entrySet()) {
					final UserDto user = userRoles.getKey();
					if (user.matches(userFilter)) {
						Map<String, Object> userData = new LinkedHashMap<String, Object>(4);
						userData.put("user", user);
						userData.put("roles", userRoles.getValue());
						result.add(userData);
					}
				}
			}
		} else {
			Map<RoleDto, Set<UserDto>> groupMembers = groupUserRoleDao.findByGroupId(group.getId(), false, false);
			if (groupMembers != null && groupMembers.size() > 0) {
				result = new ArrayList<Map<String, Object>>(groupMembers.size());
				for (Map.Entry<RoleDto, Set<UserDto>> roleMembers : groupMembers.entrySet()) {
					// Filtering removes users from the set returned by the DAO itself, so the
					// returned "members" sets are that same filtered set.
					for (Iterator<UserDto> it = roleMembers.getValue().iterator(); it.hasNext();) {
						final UserDto user = it.next();
						if (!user.matches(userFilter)) {
							it.remove();
						}
					}
					Map<String, Object> roleData = new LinkedHashMap<String, Object>(4);
					roleData.put("role", roleMembers.getKey());
					roleData.put("members", roleMembers.getValue());
					result.add(roleData);
				}
			}

		}
		return result;

	}

	public static Map<UserDto, Set<RoleDto>> getGroupUsersInRole(final GroupDto group, Collection<?> roles,
			boolean includeLinkedRoles) {
		GroupDto parentGroup = getParentGroup(group);
		return parentGroup != null && parentGroup.getId() != null ? groupUserRoleDao.getGroupUsersInRole(parentGroup.getId(), roles,
				includeLinkedRoles) : Collections.EMPTY_MAP;
	}

	public static Collection<RoleDto> getGroupRoles(GroupDto group) {
		group = getParentGroup(group);
		List<RoleDto> rls = roleDao.findByGroupId(group.getId());
		return new TreeSet<RoleDto>(rls);
	}

	/**
	 * Resolves two set of roles by name, to return a map for easy access
	 * for the first to the second.
	 * 
	 * @param sourceProjectId source project id to resolve roles, or <i>null</i> for user group
	 * @param targetProjectId target project id to resolve roles, or <i>null</i> for user group
	 * 
	 * @return map with roles for easy conversion
	 */
	public static Map<Object, RoleDto> resolveRolesToMap(final Integer sourceProjectId, final Integer targetProjectId) {
		final List<RoleDto> sourceRoles;
		if(sourceProjectId != null)
			sourceRoles = roleDao.findByProjectId(sourceProjectId);
		else
			sourceRoles = roleDao.findByGroupId(GroupDto.ACCOUNT_GROUP.getId());

		final List<RoleDto> targetRoles;
		if(targetProjectId != null)
			targetRoles = roleDao.findByProjectId(targetProjectId);
		else
			targetRoles = roleDao.findByGroupId(GroupDto.ACCOUNT_GROUP.getId());

		return resolveRolesToMap(sourceRoles, targetRoles);
	}

	/**
	 * Resolves two set of roles by name, to return a map for easy access
	 * for the first to the second.
	 * 
	 * @param sourceGroup group to read source roles
	 * @param targetGroup group to read target roles
	 * 
	 * @return map with roles for easy conversion
	 */
	public static Map<Object, RoleDto> resolveRolesToMap(final GroupDto sourceGroup, final GroupDto targetGroup) {
		final GroupDto sourceProjectGroup = getParentGroup(sourceGroup);
		final GroupDto targetProjectGroup = getParentGroup(targetGroup);
		final List<RoleDto> sourceRoles = roleDao.findByGroupId(sourceProjectGroup.getId());
		final List<RoleDto> targetRoles = roleDao.findByGroupId(targetProjectGroup.getId());
		return resolveRolesToMap(sourceRoles, targetRoles);
	}

	/**
	 * Source roles are indexed by exact and by lower case name, so a target role is matched
	 * exactly first and then without regard to case. Each match is stored under the source role,
	 * its name and its id, so callers can look up by any of the three.
	 */
	private static Map<Object, RoleDto> resolveRolesToMap(final List<RoleDto> sourceRoles, final List<RoleDto> targetRoles) {
		Map<String, RoleDto> sourceRolesByName = new HashMap<String, RoleDto>();
		for (RoleDto role : sourceRoles) {
			// both the exact and the lower case name, for a case insensitive fallback
			final String roleName = role.getName();
			sourceRolesByName.put(roleName, role);
			// Two source roles that share a lower case name overwrite each other there; the one
			// listed later wins the case-insensitive match.
			sourceRolesByName.put(roleName.toLowerCase(), role);
		}
		Map<Object, RoleDto> roleMap = new HashMap<Object, RoleDto>();

		for (RoleDto targetRole : targetRoles) {
			final String targetRoleName = targetRole.getName();
			RoleDto sourceRole = sourceRolesByName.get(targetRoleName);
			if (sourceRole == null) {
				sourceRole = sourceRolesByName.get(targetRoleName.toLowerCase());
			}

			if (sourceRole != null) {
				roleMap.put(sourceRole, targetRole);
				roleMap.put(sourceRole.getName(), targetRole);
				roleMap.put(sourceRole.getId(), targetRole);
			}
		}
		return roleMap;
	}

	public static Collection<RoleDto> getRoles() {
		return roleDao.findAll();
	}

	public static Collection<PermissionDto> getPermissions() {
		return permissionDao.findAll();
	}

	public static PermissionDto findPermission(int id) {
		return findPermission(Integer.valueOf(id));
	}

	public static List<PermissionDto> findPermissions(Object nameOrid) {
		// Splits on commas, for example "a,b" gives the ids or names "a" and "b"; a null argument
		// throws.
		List<String> ids = Arrays.asList(StringUtils.split(nameOrid.toString(), ','));
		return permissionDao.findById(ids);
	}

	public static List<PermissionDto> findPermissions(Collection<?> nameOrids) {
		return permissionDao.findById(nameOrids);
	}

	public static PermissionDto findPermission(Integer id) {
		return permissionDao.findById(id);
	}

	/**
	 * Finds a permission by name.</p>
	 * Returns <code>null</code> in case of nameOrId is null.
	 * 
	 * @param nameOrid name of the permission to find
	 * 
	 * @return found permission, or <code>null</code>
	 */
	public static PermissionDto findPermission(Object nameOrid) {
		if (nameOrid == null){
			return null;
		}
		return permissionDao.findByName(nameOrid.toString());
	}

	public static RoleDto findRole(final String roleName, GroupDto group) {
		group = getParentGroup(group);
		final RoleDto role = roleDao.findByNameAndGroupId(roleName, group.getId());
		return role;
	}

	public static RoleDto findRole(Integer roleId) {
		return roleDao.findById(roleId);
	}

	public static RoleDto findRole(int role_id) {
		return roleDao.findById(Integer.valueOf(role_id));
	}

	public static List<RoleDto> findRoles(String names) {
		List<RoleDto> roles = new ArrayList<RoleDto>();
		// A name found by neither id nor name is skipped, so the result can be shorter than the
		// list or empty.
		StringTokenizer st = new StringTokenizer(names, ",", false);
		while (st.hasMoreTokens()) {
			String rn = st.nextToken().trim();
			RoleDto role = findRole(rn);
			if (role != null) {
				roles.add(role);
			}
		}
		return roles;
	}

	public static List<RoleDto> findRoles(Collection<?> roleIds) {
		return roleDao.findById(roleIds);
	}

	/**
	 * Finds a role by name or id.
	 * 
	 * @param nameOrId name of id of the role to find
	 * 
	 * @return found role
	 */
	public static RoleDto findRole(final Object nameOrId) {
		if (nameOrId == null) {
			final String msg = "nameOrId cannot be null";
			if (log.isDebugEnabled()) {
				final Exception ex = new RuntimeException(msg);
				log.error(ex.getMessage(), ex);
			} else {
				log.error(msg);
			}
			return null;
		}

		RoleDto role = null;
		try {
			// Numeric text is looked up only by id; unlike findUser there is no name fallback when
			// that id is missing.
			role = roleDao.findById(Integer.valueOf(nameOrId.toString())); // by id
		} catch (NumberFormatException nfe) { // by name
			final String roleName = nameOrId.toString();
			role = roleDao.findByName(roleName);
		}
		return role;
	}

	/**
	 * Finds the roles of the given group that have been granted
	 * with the given permission.
	 * 
	 * @param group group to search for roles
	 * @param permission permission, or <code>null</code>
	 * 
	 * @return map contains roles and granted permissions
	 */
	public static Map<RoleDto, List<PermissionDto>> findRolesByGroupAndPermission(final GroupDto group,
			final PermissionDto permission) {
		return groupRolePermissionDao.getGroupRolesWithPermissions(group
				, permission!=null?PersistenceUtils.createSingleItemList(permission):null);
	}

	/**
	 * Finds the roles of the given group that have been granted
	 * with any of the given permissions.
	 * 
	 * @param group group to search for roles
	 * @param permissions permissions to search for
	 * 
	 * @return map contains roles and granted permissions
	 */
	public static Map<RoleDto, List<PermissionDto>> findRolesByGroupAndPermissions(final GroupDto group,
			final Collection<PermissionDto> permissions) {
		return groupRolePermissionDao.getGroupRolesWithPermissions(group, permissions);
	}

	/**
	 * Create a role mapper to easy convert the roles of a source object into
	 * the roles of a destination object, if they are in different projects.
	 * 
	 * @param source source object
	 * @param destination destination object
	 * 
	 * @return role mapper, or <code>null</code> if no mapping is needed
	 */
	public static RoleMapper getRoleMapper(final GroupDto source, final GroupDto destination) {
		RoleMapper roleMapper = null;
		// A mapper exists only when both groups belong to different projects; null means roles can
		// be copied unchanged.
		if( source!=null && source.getProjectId()!=null
				&& destination!=null && destination.getProjectId()!=null
				&& IdentifiableDto.compareInteger(source.getProjectId(), destination.getProjectId())!=0 ) {
			roleMapper = new RoleMapper(destination.getProjectId());
			roleMapper.preload(PersistenceUtils.createSingleItemList(source.getProjectId()));
		}
		return roleMapper;
	}

	/**
	 * Determines if the user has any roles in the given group.
	 * 
	 * @return <code>true</code> in case the user is in the group
	 */
	public static boolean isUserInGroup(UserDto user, GroupDto group) {
		List<RoleDto> userRoles = null;
		if(user!=null && group!=null) {
			AclCache cache = SessionCache.getInstance();
			if( cache!=null ) {
				userRoles = cache.getUserProjectRoles(user, group);
			} else {
				userRoles = roleDao.findByGroupAndUserId(group.getId(), user.getId());
			}
		}
		return userRoles!=null && !userRoles.isEmpty();
	}

	/**
	 * @param user user to check
	 * @return true if given user has been considered as a guest user
	 */
	public static boolean isAnonymousUser(UserDto user) {
		final UserDto anonymousUser = Config.getAnonymousUser();
		// Compared by id; without a configured anonymous user nobody counts as anonymous.
		return anonymousUser != null && user != null && anonymousUser.getId().equals(user.getId());
	}

	/**
	 * Determines if a user is in a role or permission.
	 * <p>
	 * Checking a role means: user has an instance of this role within
	 * the project of the request or the account group.
	 * <p>
	 * Checking a permission means: user has this permission within
	 * the group of the permission's group type.
	 * <p>
	 * Checking an <i>ANY</i> permission means: the request has a
	 * project aware object.
	 * 
	 * @param user user to check
	 * @param roleOrPermissionName role or permission name
	 * @param request HTTP request
	 * 
	 * @return <code>true</code> in case of this role or permission is
	 *         active for the user, <code>false<code> otherwise 
	 */
	public static boolean isUserInRole(UserDto user, final String roleOrPermissionName, HttpServletRequest request) {
		if (roleOrPermissionName == null || roleOrPermissionName.length() == 0) {
			final String msg = "Permission musn't be empty!";
			log.error(msg);
			throw new IllegalArgumentException(msg);
		}

		// The logged-off pseudo role is checked before the null-user test, because a missing user
		// counts as logged off here while every other check returns false for it.
		if (roleOrPermissionName.equals(IS_LOGGED_OFF)) {
			return user == null || isAnonymousUser(user);
		}

		if (user == null) {
			return false;
		}

		// License rule: a user whose license is of the customer kind never gets build_, scm_ or
		// source_ permissions, whatever the roles say, and this runs before any role or permission
		// lookup.
		if ((roleOrPermissionName.startsWith("build_")
				|| roleOrPermissionName.startsWith("scm_")
				|| roleOrPermissionName.startsWith("source_"))
				&& licenseCode.getUserLicense(user).kindOf(UserType.CUSTOMER)) {
			return false;
		}
		
		boolean result = false;

		if (roleOrPermissionName.equals(IS_LOGGED_ON)) {
			if (isAnonymousUser(user)) {
				result = false;
			} else {
				final String userName = user.getName();
				result = userName != null && userName.length() != 0;
			}

		} else {
			// Parent groups keyed by group type id; each permission is later looked up under its
			// own group type, so at most one domain per type is kept, and a later put for the same
			// type replaces the earlier one.
			EntityCache cache = EntityCache.getInstance(user);

			// we are gathering here all parent groups
			TreeMap<Integer, GroupDto> domains = new TreeMap<Integer, GroupDto>();
			domains.put(AclCache.USER_TYPE, GroupDto.ACCOUNT_GROUP);

			// The request must carry these attributes under exactly these names; request itself
			// must not be null once this point is reached, or the call throws.
			ProjectDto project = (ProjectDto) request.getAttribute("PROJECT_DTO");

			if (project != null) {
				domains.put(AclCache.PROJECT_TYPE, new GroupDto(project.getGroupId(), AclCache.PROJECT_TYPE, project.getId(), project.getId()));
			}
			
			ProjectAwareDto projectAwareDto = (ProjectAwareDto)request.getAttribute("PROJECT_AWARE_DTO");
			if (projectAwareDto instanceof TrackerDto) {
				domains.put(EntityCache.TRACKER_TYPE, new GroupDto(null, EntityCache.TRACKER_TYPE, ((TrackerDto)projectAwareDto).getId(), project != null ? project.getId() : null));
			} else if (projectAwareDto instanceof TrackerItemDto) {
				domains.put(EntityCache.TRACKER_TYPE, new GroupDto(null, EntityCache.TRACKER_TYPE, ((TrackerItemDto)projectAwareDto).getTracker().getId(), project != null ? project.getId() : null));
			} else if (projectAwareDto instanceof ForumDto) {
				domains.put(EntityCache.FORUM_TYPE, new GroupDto(null, EntityCache.FORUM_TYPE, ((ForumDto)projectAwareDto).getId(), project != null ? project.getId() : null));
			} else if (projectAwareDto instanceof ForumPostDto) {
				domains.put(EntityCache.FORUM_TYPE, new GroupDto(null, EntityCache.FORUM_TYPE, ((ForumPostDto)projectAwareDto).getForum().getId(), project != null ? project.getId() : null));
			} else if (projectAwareDto instanceof ArtifactDto) {
				ArtifactDto artifact = (ArtifactDto)projectAwareDto;
				Integer artifactId = artifact.getId();

				domains.put(EntityCache.ARTIFACT_TYPE,
							new GroupDto(null, EntityCache.ARTIFACT_TYPE, artifactId, project != null ? project.getId() : null));
			
				// A writable user wiki page grants any document_ permission or "any" directly,
				// skipping the group lookup below.
				if (artifact instanceof WikiPageDto
						&& hasUserWikiPagePermission(user, (WikiPageDto)artifact, roleOrPermissionName)) {
							
					if (log.isDebugEnabled()) {
						log.debug("User " + user.getName() + " has permission <" + roleOrPermissionName + "> on wiki page: " + artifactId);
					}
	
					return true;
				}

				// For artifacts the document edit, add and open checks end here with the
				// artifact's own writable or readable flag, so group permissions are never
				// consulted for them.
				if (roleOrPermissionName.indexOf("document_edit") != -1 || roleOrPermissionName.indexOf("document_add") != -1) {
					return artifact.isWritable();
				} else if (roleOrPermissionName.indexOf("document_open") != -1) {
					return artifact.isReadable();
				}
				
			} else if (projectAwareDto instanceof ScmRepositoryDto) {
				domains.put(EntityCache.REPOSITORY_TYPE, new GroupDto(null, EntityCache.REPOSITORY_TYPE, ((ScmRepositoryDto)projectAwareDto).getId(), project != null ? project.getId() : null));
			} else if (projectAwareDto instanceof ScmPushDto) {
				domains.put(EntityCache.REPOSITORY_TYPE, new GroupDto(null, EntityCache.REPOSITORY_TYPE, ((ScmPushDto)projectAwareDto).getRepository().getId(), project != null ? project.getId() : null));
			} else if (projectAwareDto instanceof ScmChangeSetDto) {
				domains.put(EntityCache.REPOSITORY_TYPE, new GroupDto(null, EntityCache.REPOSITORY_TYPE, ((ScmChangeSetDto)projectAwareDto).getRepository().getId(), project != null ? project.getId() : null));
			} else if (projectAwareDto instanceof SourceDirectoryDto) {
				domains.put(EntityCache.REPOSITORY_TYPE, new GroupDto(null, EntityCache.REPOSITORY_TYPE, ((SourceDirectoryDto)projectAwareDto).getRepository().getId(), project != null ? project.getId() : null));
			} else if (projectAwareDto instanceof SourceFileDto) {
				domains.put(EntityCache.REPOSITORY_TYPE, new GroupDto(null, EntityCache.REPOSITORY_TYPE, ((SourceFileDto)projectAwareDto).getRepository().getId(), project != null ? project.getId() : null));
			} else if (projectAwareDto instanceof BuildDto) {
				domains.put(EntityCache.REPOSITORY_TYPE, new GroupDto(null, EntityCache.REPOSITORY_TYPE, ((BuildDto)projectAwareDto).getRepository().getId(), project != null ? project.getId() : null));
			} else if (projectAwareDto instanceof BuildLogDto) {
				domains.put(EntityCache.REPOSITORY_TYPE, new GroupDto(null, EntityCache.REPOSITORY_TYPE, ((BuildLogDto)projectAwareDto).getRepository().getId(), project != null ? project.getId() : null));
			}

			// "any" is true whenever the request has a project-aware object, with no check of the
			// user's rights.
			if (roleOrPermissionName.equals("any")) {
				result = projectAwareDto != null;
			} else {
				// The name is tried as a comma separated list of permissions first; only if none
				// match is it treated as a list of role names. A name that is both a permission
				// and a role is checked as a permission.
				List<PermissionDto> permissions = findPermissions(roleOrPermissionName);
				if (permissions.isEmpty()) {
					final List<RoleDto> roles = findRoles(roleOrPermissionName);
					if (roles.isEmpty()) {
						final String msg = "\"" + roleOrPermissionName + "\" is neither a permission nor a role";
						log.error(msg);
						return false;
					} else {
						Set<String> roleNames = PersistenceUtils.grabNames(roles);

						// Roles are matched by name, first in the request's project and then in
						// the account group, so a role of the same name in either one is enough.
						List<Integer> projIds = new ArrayList<Integer>(2);
						if (project != null) {
							projIds.add(project.getId());
						}
						projIds.add(GroupDto.ACCOUNT_GROUP.getProjectId());

						search:
						for(Integer projId:projIds) {
							List<RoleDto> projRoles = cache.getUserProjectRoles(projId);
							for (RoleDto projRole : projRoles) {
								if (roleNames.contains(projRole.getName())) {
									result = true;
									break search;
								}
							}
						}
					}
				} else {
					// each permission is checked in the domain group of its own group type
					for (PermissionDto permission : permissions) {
						// domains.get returns null when no domain of the permission's group type
						// was gathered; what the cache does with a null group is left to
						// EntityCache.
						Set<String> grantedPerms =
								cache.getUserPermissions(domains.get(permission.getGroupTypeId()));
						if (grantedPerms.contains(permission.getName())) {
							result = true;
							break;
						}
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("isUserInRole user: <" + user.getName() + "> role/permission: <" + roleOrPermissionName + "> " + result);
		}
		return result;
	}

	public static boolean hasUserWikiPagePermission(UserDto user, WikiPageDto wikiPage, String roleOrPermissionName) {
		boolean hasPermission = false;
		// Only writable user pages qualify. Tokens are split on whitespace, not commas, so
		// "document_view" qualifies but "x,document_view" as a single token does not.
		if (wikiPage.isUserPage() && wikiPage.isWritable()) {
			final StringTokenizer st = new StringTokenizer(roleOrPermissionName);
			while (!hasPermission && st.hasMoreTokens()) {
				final String permission = st.nextToken().trim();
				hasPermission |= permission.startsWith("document_");
				hasPermission |= "any".equals(permission);
			}
		}
		return hasPermission;
	}

	/**
	 * Determines if a user is in a role.
	 * <p>
	 * Checking a role means: the role is among the user's roles
	 * in the given group.
	 * <p>
	 * If role is not set, checking a role means: user has at
	 * least one role within the given group.
	 * 
	 * @param user user to check
	 * @param role role to check
	 * @param group group to search for user roles
	 * 
	 * @return <code>true</code> in case of this role is
	 *         active for the user, <code>false<code> otherwise 
	 */
	public static boolean isUserInRole(final UserDto user, final RoleDto role, GroupDto group) {
		// A group with no id and no type and object id to find it by is treated as the account
		// group.
		if (group == null || (group.getId() == null
				&& (group.getTypeId() == null
						|| group.getObjectId() == null))) {
			group = GroupDto.ACCOUNT_GROUP;
		}
		if (user != null && group != null) {
			List<RoleDto> userRoles = null;
			AclCache cache = SessionCache.getInstance();
			if( cache != null ) {
				userRoles = cache.getUserProjectRoles(user, group);
			} else {
				userRoles = roleDao.findByGroupAndUserId(group.getId(), user.getId());
			}

			if ( userRoles!=null && !userRoles.isEmpty()) {
				// A null role means "any role in the group"; a user with no roles is never in a
				// role.
				return role == null ? true : userRoles.contains(role);
			}
		}
		return false;
	}

	public static void removeGroup(GroupDto group) {
		if (group == null) {
			log.warn("removeGroup: group is empty");
			return;
		}
		groupDao.delete(group.getId());
	}

	/**
	 * Create a group, if does not exist. Or in case of exist, just returning with it.
	 *
	 * @param projectId The project id of the group, or null
	 * @param typeId The group type id
	 * @param objectId The id of the object the group belongs to
	 * @param name The name of the group
	 * 
	 * @return Returns with the group DTO. If an already existing DTO found - returns with that.
	 *
	 */
	public static GroupDto createGroup(final Integer projectId,
			final int typeId, final Integer objectId, final String name) {

		// Returns the existing group for this type and object id unchanged, so name and project id
		// are ignored when it already exists.
		GroupDto group = groupDao.findByTypeAndObjectId(typeId, objectId);
		if (group == null) {
			group = new GroupDto(null, typeId, objectId);
			group.setName(name);

			// Project ids of 0 or below are treated as no project.
			if (projectId != null && projectId > 0) {
				group.setProjectId(projectId);
			}

			groupDao.create(group);
			// group types 2, 3 and 5 get no default permissions
			if (group.getProjectId() != null && typeId != 2 && typeId != 3 && typeId != 5) {
				groupRolePermissionDao.assignDefaultPermissions(group,
						getGroupRoles(group),
						null
						);
			}
		}
		return group;
	}

	public static void copyPermissions(GroupDto source, GroupDto destination) {
		if( source!=null && destination!=null
			&& !IdentifiableDto.equals(source, destination) ) {

			Collection<GroupRolePermissionDto> sourcePerms = groupRolePermissionDao.findGroupRolePermissions(source, null);
			if( sourcePerms!=null && !sourcePerms.isEmpty() ) {
				RoleMapper roleMapper = getRoleMapper(source, destination);

				List<GroupRolePermissionDto> destinationPerms = new ArrayList<GroupRolePermissionDto>(sourcePerms.size());
				for(GroupRolePermissionDto groupRolePerm:sourcePerms) {
					// Roles with no counterpart in the destination project map to null and are
					// dropped, and permissions with inUse FALSE are skipped; null inUse still
					// counts as in use.
					RoleDto role = roleMapper !=null ? roleMapper.getRole(groupRolePerm.getRole()) : groupRolePerm.getRole();
					PermissionDto perm = groupRolePerm.getPermission();
					if( role!=null && perm!=null && !Boolean.FALSE.equals(perm.getInUse()) )
						destinationPerms.add(new GroupRolePermissionDto(destination, role, perm, groupRolePerm.isGranted()));
				}
				// The destination's role permissions are replaced with the copied list.
				groupRolePermissionDao.update(destination.getId(), destinationPerms);
			}
		}
	}

	public static List<UserDto> getUsersWithRole(GroupDto group, RoleDto role) {
		return getUsersWithRoles(group, PersistenceUtils.createSingleItemList(role));
	}

	public static List<UserDto> getUsersWithRoles(GroupDto group, final Collection<?> roles) {
		List<UserDto> users = Collections.emptyList();
		// A null role list means all roles, but an empty list returns no users at all.
		if ((roles == null || !roles.isEmpty()) && (group = getParentGroup(group)) != null) {
			users = userDao.findByGroupIdAndRoles(group.getId(), roles, false);
		}
		return users;
	}

	public static Collection<GroupDto> getUserGroups(final UserDto user, final int groupTypeId) {
		return getUserGroups(user, groupTypeId, -1, null);
	}

	public static Collection<GroupDto> getUserGroups(final UserDto user, final int groupTypeId,
			final int proj_id, final PermissionDto permission) {
		return getUserGroups(user, groupTypeId, proj_id, permission, true);
	}

	public static Collection<GroupDto> getUserGroups(final UserDto user, final int groupTypeId,
			final int projectId, final PermissionDto permission, final boolean includeLinkedRoles) {
		List<PermissionDto> permissions = null;
		if(permission != null) {
			permissions = new ArrayList<PermissionDto>(1);
			permissions.add(permission);
		} else {
			// Without an explicit permission, group types 3 and 4 use their view permissions;
			// other types pass null to the DAO.
			switch(groupTypeId) {
				case 3:
					permissions = new ArrayList<PermissionDto>(2);
					permissions.add(findPermission("issue_view"));
					permissions.add(findPermission("issue_view_not_own"));
					break;
				case 4:
					permissions = new ArrayList<PermissionDto>(2);
					permissions.add(findPermission("message_view"));
					permissions.add(findPermission("message_view_not_own"));
					break;
				default:
					break;
			}
		}

		return groupRolePermissionDao.findObjectsWhereUserHasPermission(
				user, Integer.valueOf(groupTypeId), Integer.valueOf(projectId),
				permissions, includeLinkedRoles);
	}

	public static boolean hasUserPermission(UserDto user, String permission) {
		return hasUserPermission(user, permission, GroupDto.ACCOUNT_GROUP);
	}

	public static boolean hasUserPermission(UserDto user, String permission, GroupDto group) {
		if (group == null) {
			group = GroupDto.ACCOUNT_GROUP;
		}

		AclCache cache = SessionCache.getInstance();
		if( cache!=null ) {
			Set<String> granted = cache.getUserPermissions(user, group);
			// A blank permission or "any", in any case, means the user holds at least one
			// permission in the group.
			if(StringUtils.isBlank(permission) ||
			   "any".equalsIgnoreCase(permission)) {
				return !granted.isEmpty();
			} else {
				return granted.contains(permission);
			}
		} else {
			// Without a session cache the name is resolved to a PermissionDto; an unknown name
			// resolves to null and so is checked as "any permission".
			return hasUserPermission(user, findPermission(permission), group);
		}
	}

	public static boolean hasUserPermission(UserDto user, PermissionDto permission) {
		if (permission == null) {
			return false;
		}
		return hasUserPermission(user, permission, GroupDto.ACCOUNT_GROUP);
	}

	/**
	 * Check that the given permission is granted for any of the given user's roles
	 * in the given group.
	 */
	public static boolean hasUserPermission(UserDto user, PermissionDto permission, GroupDto group) {
		List<PermissionDto> permissions = null;
		// The ANY permission id is turned into a null list, which means "any granted permission";
		// compared with != on getId.
		if( permission!=null && permission.getId()!=PermissionDto.ANY_ID ) {
			permissions = PersistenceUtils.createSingleItemList(permission);
		}
		return hasUserPermission(user, permissions, group);
	}

	public static boolean hasUserPermission(UserDto user, Collection<PermissionDto> permissions, GroupDto group) {
		if (group == null) {
			group = GroupDto.ACCOUNT_GROUP;
		}

		AclCache cache = SessionCache.getInstance();
		if( cache!=null ) {
			Set<String> granted = cache.getUserPermissions(user, group);
			if(permissions==null) {
				return !granted.isEmpty();
			} else {
				for(PermissionDto perm:permissions) {
					if( perm!=null && granted.contains(perm.getName()) ) {
						return true;
					}
				}				
				return false;
			}
		} else {
			Collection<GroupRolePermissionDto> found = groupRolePermissionDao.findUserGroupPermissions(user, group, permissions, true);
			return found != null && !found.isEmpty();
		}
	}

	/**
	 * Checks if the user have any permission in the group context.
	 * @param user user to be checked
	 * @param group project group
	 * @return true if user have at least 1 permission
	 */
	public static boolean hasUserAnyPermission(UserDto user, GroupDto group) {
		return hasUserPermission(user, "any", group);
	}

	public static boolean hasUserPermission(UserDto user, Collection<PermissionDto> permissions,
			Collection<?> groups) {
		Collection<GroupRolePermissionDto> found = groupRolePermissionDao.findUserGroupPermissions(user, groups, permissions, true);
		return found != null && !found.isEmpty();
	}

	public static Set<Integer> getUserGroupPermissionsIds(UserDto user, GroupDto group) {
		Collection<GroupRolePermissionDto> permissions = getUserGroupPermissions(user, group);
		Set<Integer> permissionIds = new HashSet<Integer>(permissions.size());
		for (GroupRolePermissionDto groupRolePermission : permissions) {
			if (groupRolePermission != null && groupRolePermission.getPermission() != null && groupRolePermission.getPermission().getId() != null) {
				permissionIds.add(groupRolePermission.getPermission().getId());
			}
		}
		return permissionIds;
	}

	/**
	 * The permissions argument is not used; all permission names in the group are returned.
	 */
	public static Set<String> getUserGroupPermissionNames(UserDto user, GroupDto group, Collection<PermissionDto> permissions) {
		AclCache cache = SessionCache.getInstance();
		if( cache!=null ) {
			return cache.getUserPermissions(user, group);
		} else {
			// fall back if there is no session cache
			return new AclCache().getUserPermissions(user, group);
		}
	}

	public static Collection<GroupRolePermissionDto> getUserGroupPermissions(UserDto user, GroupDto group) {
		return getUserGroupPermissions(user, group, null);
	}

	public static Collection<GroupRolePermissionDto> getUserGroupPermissions(UserDto user, GroupDto group, final Collection<?> permissions) {
		if (group == null || (group.getId() == null
				&& (group.getTypeId() == null
						|| group.getObjectId() == null))) {
			group = GroupDto.ACCOUNT_GROUP;
		}
		return groupRolePermissionDao.findUserGroupPermissions(user, group, permissions, true);
	}

	public static List<RoleDto> getDefaultNewAccountRoles() {
		List<RoleDto> roles = Collections.emptyList();
		String[] roleIds = Config.getDefaultNewAccountRole();
		if (roleIds != null && roleIds.length > 0) {
			final List<String> defaultRoleNames = Arrays.asList(roleIds);
			roles = new ArrayList<RoleDto>(roleIds.length);
			for (RoleDto role : getGroupRoles(GroupDto.ACCOUNT_GROUP)) {
				// Configured defaults may give account roles by name or by id.
				if (defaultRoleNames.contains(role.getName()) || defaultRoleNames.contains(role.getId().toString())) {
					roles.add(role);
				}
			}
		}
		return roles;
	}

	public static List<GroupRolePermissionDto> getGroupsRolesPermissions(final Collection<?> groups,
			final Collection<?> roles, final Collection<?> permissions) {

		final List<GroupRolePermissionDto> grps = groupRolePermissionDao.findByGroupAndRolePermissionId(groups, roles, permissions);
		return grps;
	}

	public static List<GroupRolePermissionDto> getGroupRolePermissions(final GroupDto group, final RoleDto role) {
		return groupRolePermissionDao.findGroupRolePermissions(group
				, role!=null?PersistenceUtils.createSingleItemList(role):null);
	}

	/**
	 * Returns the group roles and their granted permissions.
	 * 
	 * @param group project group to search the group roles and permissions for
	 * 
	 * @return map with roles and permissions
	 */
	public static Map<RoleDto, List<PermissionDto>> getGroupRolePermissions(final GroupDto group) {
		return groupRolePermissionDao.getGroupRolePermissions(group);
	}

	public static List<PermissionDto> getPermissions(final Integer groupId, final Integer roleId) {
		final List<PermissionDto> permissions = new LinkedList<PermissionDto>();
		final List<GroupRolePermissionDto> groupRoles = getGroupRolePermissions(new GroupDto(groupId), new RoleDto(roleId));
		for (GroupRolePermissionDto grp : groupRoles) {
			permissions.add(grp.getPermission());
		}

		return permissions;
	}

	/**
	 * Finds the roles of the given group that have been granted
	 * with the given permissions.
	 * 
	 * @param group group to seach for roles and permissions
	 * @param permissions collection of permissions or empty
	 *        collection or <code>null</code>
	 * 
	 * @return map with roles and permissions
	 */
	public static Map<RoleDto, List<PermissionDto>> getGroupRolesWithPermissions(
			final GroupDto group, final Collection<?> permissions) {
		return groupRolePermissionDao.getGroupRolesWithPermissions(group, permissions);
	}

	/**
	 * Fetch the role-permissions of the groups of the given type and object ids.
	 * 
	 * @param typeId group type id
	 * @param objectIds ids of the objects the groups belong to
	 * @return role-permissions mapped by groups, then by roles
	 */
	public static Map<GroupDto, Map<RoleDto, List<PermissionDto>>> getGroupRolePermissions(final Integer typeId, Collection<?> objectIds) {
		return groupRolePermissionDao.getGroupRolePermissions(typeId, objectIds);
	}

	public static boolean hasGroupRolePermission(final GroupDto group, final RoleDto role, final PermissionDto permission) {
		final List<GroupRolePermissionDto> result = groupRolePermissionDao.findByGroupAndRolePermissionId(group.getId(), role.getId(), permission.getId());
		return !result.isEmpty();
	}
	
	public static boolean hasGroupRolePermission(final GroupDto group, final Collection<?> roles, final Collection<?> permissions) {
		final List<GroupRolePermissionDto> result = groupRolePermissionDao.findByGroupAndRolePermissionId(group.getId(), roles, permissions);
		return !result.isEmpty();
	}

	public static void resetCache() {
		log.info("Reseting cache tables");
		projectDao.clearCache();
	}
}
