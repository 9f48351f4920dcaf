/*
 * Central static access-control facade. It looks up users, groups, roles and permissions through
 * singleton DAOs, answers role and permission checks, and writes role memberships and
 * role-permission grants. Most group-based calls first pass the group through getParentGroup, so a
 * tracker, forum, artifact or unsaved group resolves to its project group or to the account-wide
 * group. Each thread holds an active user and a SessionCache, which setActiveUser sets together.
 * When that cache is present, checks such as hasUserPermission, isUserInGroup and
 * getUserGroupRoles read from it instead of querying the DAOs. Calls that change roles or
 * memberships then prune project notification settings and update a managed repository
 * configuration when the group has one.
 */
package com.oblavel.codebeamer.security.acl;

import static com.oblavel.codebeamer.persistence.util.PersistenceUtils.createSingleItemList;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.GroupUserRoleDao;
import com.oblavel.codebeamer.persistence.dao.PermissionDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.ForumDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.GroupDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.GroupHierarchyRolePermissionDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.GroupUserRoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.PermissionDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectPreferencesDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ScmChangeSetDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.scm.ManagedRespositoryConfiguration;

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
 * All members are static. The only per-thread state is the activeUser ThreadLocal and the
 * SessionCache it is paired with; the DAO and license singletons are shared by every thread.
 */
public final class Acl {

    private static final Logger log = Logger.getLogger(Acl.class);

    /**
     * Pseudo-permission name for isUserInRole(user, String, request). It yields true when there is
     * no user or the user is the configured anonymous user.
     */
    public static final String IS_LOGGED_OFF = "~";

    /**
     * Pseudo-permission name for isUserInRole(user, String, request). It yields true only for a
     * user who is not anonymous and has a non-empty name.
     */
    public static final String IS_LOGGED_ON = "#";

    /**
     * Each DAO and the license singleton is fetched once, when the class is initialised, and
     * reused by every static method below.
     */
    private static final RoleDao roleDao = RoleDaoImpl.getInstance();

    private static final UserDao userDao = UserDaoImpl.getInstance();

    private static final GroupDao groupDao = GroupDaoImpl.getInstance();

    private static final ProjectDao projectDao = ProjectDaoImpl.getInstance();

    private static final ProjectPreferencesDao preferencesDao = ProjectPreferencesDaoImpl.getInstance();

    private static final GroupUserRoleDao groupUserRoleDao = GroupUserRoleDaoImpl.getInstance();

    private static final PermissionDao permissionDao = PermissionDaoImpl.getInstance();

    /**
     * All group/role/permission lookups and updates in this class go through this one
     * implementation instance.
     */
    private static final GroupRolePermissionDao groupRolePermissionDao = GroupHierarchyRolePermissionDaoImpl.getInstance();

    private static final ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();

    private static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();

    private static final ForumDao forumDao = ForumDaoImpl.getInstance();

    private static final ScmChangeSetDao scmChangeSetDao = ScmChangeSetDaoImpl.getInstance();

    private static final LicenseCode licenseCode = LicenseCodeImpl.getInstance();


    /**
     * A value stored here stays with the current thread until setActiveUser replaces it. Other
     * threads never see it.
     */
    private static final ThreadLocal<UserDto> activeUser = new ThreadLocal<UserDto>();

    /**
     * Sets the thread's user and, in the same step, installs a fresh SessionCache, or removes it
     * when user is null. Permission and role checks below prefer that cache when it exists.
     * Switching users on a thread therefore also drops anything cached for the previous user.
     */
    public static final void setActiveUser( final UserDto user ) {
    	activeUser.set(user);
    	SessionCache.setInstance(user!=null ? new SessionCache() : null);
    }

    public static final UserDto getActiveUser() {
    	return activeUser.get();
    }

    /**
     * Filters the full user list to activated users whose id is positive; users with id zero or
     * below are left out. The TreeSet orders by UserDto's natural ordering, so users that compare
     * as equal collapse into one.
     */
    public static Set<UserDto> getActivatedUsers() {
        TreeSet<UserDto> users = new TreeSet<UserDto>();
        for (UserDto user : Acl.getUsers()) {
            if (user.isActivated() && user.getId().intValue() > 0) {
                users.add(user);
            }
        }

        return users;
    }

    /**
     * Same filter as getActivatedUsers, with the added condition that the user is of the CUSTOMER
     * kind.
     */
    public static Set<UserDto> getActiveCustomers() {
        TreeSet<UserDto> customers = new TreeSet<UserDto>();
        for (UserDto user : Acl.getUsers()) {
            if (user.kindOf(UserType.CUSTOMER) && user.isActivated() && user.getId().intValue() > 0) {
                customers.add(user);
            }
        }

        return customers;
    }


    @SuppressWarnings("unchecked")
    public static List<UserDto> getUsers() {
        return userDao.findAll();
    }

    public static GroupDto findGroup(Integer groupId) {
        return groupDao.findById(groupId);
    }

    /**
     * Rejects ids of zero or below with IllegalArgumentException before any lookup. A group that
     * is not found is only logged, and null is returned.
     */
    public static GroupDto findGroup(int groupId) {
        if(groupId <= 0) {
            throw new IllegalArgumentException("groupId must be greater than 0");
        }

        GroupDto group = findGroup(Integer.valueOf(groupId));

        if(group == null) {
            log.error("Cannot find group id: " + groupId);
        }

        return group;
    }

    /**
     * Both ids must be positive or an IllegalArgumentException is thrown. Unlike findGroup(int), a
     * missing group returns null without logging.
     */
    public static GroupDto findGroup( int objectId, int typeId ) {
        if( objectId <= 0 ) {
            throw new IllegalArgumentException("objectId must be greater than 0");
        }
        if( typeId <= 0 ) {
            throw new IllegalArgumentException("typeId must be greater than 0");
        }

        GroupDto group = groupDao.findByTypeAndObjectId(typeId, objectId);


        return group;
    }

    public static UserDto findUser(Integer userId) {
        UserDto user = userDao.findById(userId);
        return user;
    }

    public static UserDto findUser(int userId) {
        return findUser(Integer.valueOf(userId));
    }

    /**
     * Tries the value as a numeric id first. Any exception from that attempt, including the
     * NumberFormatException for non-numeric text, is ignored. If the id attempt finds nobody, the
     * value is looked up as a user name. For example, "42" looks up id 42 and, if that is absent,
     * a user named "42". A null argument is logged and gives null.
     */
    public static UserDto findUser(String nameOrId) {
        UserDto user = null;

        if(nameOrId != null) {
            try {
                user = findUser(Integer.valueOf(nameOrId));
            } catch(Exception ex) {
            }

            if(user == null) {
                user = userDao.findByName(nameOrId);
            }
        } else {
            log.error("findUser cannot search for a null value");
        }

        return user;
    }


    public static UserDto findUserByEauthid(String eauthid) {
        UserDto user = userDao.findByEauthid(eauthid);
        return user;
    }

    /**
     * Maps any group to the group that owns role memberships: either a project group or
     * ACCOUNT_GROUP. Each path returns ACCOUNT_GROUP or a non-null group, so callers get a usable
     * group even for null input. Project groups come back as a newly built GroupDto rather than
     * the stored instance.
     */
    public static GroupDto getParentGroup(GroupDto group) {
        ProjectDto project;
        GroupDto parentGroup;

        // A null input, the account group, or any group of the account group's type all resolve
        // straight to ACCOUNT_GROUP.
        if( group != null && !GroupDto.ACCOUNT_GROUP.equals(group) && !GroupDto.ACCOUNT_GROUP.getTypeId().equals(group.getTypeId())) {
            Integer projId = null;
            // For a project-type group the object id is the project id. Any other group type
            // carries its project in projectId.
            if(AclCache.PROJECT_TYPE.equals(group.getTypeId()) && group.getObjectId() != null) {
                projId = group.getObjectId();
            } else {
                projId = group.getProjectId();
            }

            if(projId != null) {
                project = projectDao.findById(projId);
                if(project != null) {
                    // Rebuilds the project group from the project row. It uses the project's group
                    // id, the project type, and the project id as both object and project id. It
                    // is returned by the final return statement.
                    group = new GroupDto(project.getGroupId(), AclCache.PROJECT_TYPE, project.getId(), project.getId());
                } else {
                    return GroupDto.ACCOUNT_GROUP;
                }
            } else if(group.getId() == null && group.getTypeId() != null && group.getObjectId() != null) {
                group = groupDao.findByTypeAndObjectId(group.getTypeId(), group.getObjectId());
                if(group == null || group.getProjectId() == null) {
                    return GroupDto.ACCOUNT_GROUP;
                } else {
                    return getParentGroup(group);
                }
            } else {
                // A saved group with no project id is asked for its project group by group id.
                // Having no such group, or one without an id, means the account group.
                parentGroup = groupDao.findProjectGroupById(group.getId());
                if(parentGroup == null || parentGroup.getId() == null) {
                    parentGroup = GroupDto.ACCOUNT_GROUP;
                }

                return parentGroup;
            }
        } else {
            return GroupDto.ACCOUNT_GROUP;
        }

        return group;
    }

    /**
     * The group is normalised first. An empty set is returned only when the normalised group has
     * no id; otherwise the DAO answers for that group id.
     */
    public static Set<UserDto> findUsersByGroupAndRoles(GroupDto group, Collection<?> roles, boolean includingLinkedRoles) {
        group = getParentGroup(group);
        return group != null && group.getId() != null ? groupUserRoleDao.findUsersByGroupAndRoles(group.getId(), roles, includingLinkedRoles) : Collections.<UserDto>emptySet();
    }

    public static Map<GroupDto, Set<RoleDto>> getUserGroupRoles(UserDto user, boolean includeLinkedRoles) {
        return groupUserRoleDao.getUserGroupRoles(user, includeLinkedRoles);
    }

    public static List<RoleDto> getUserGroupRoles(UserDto user, GroupDto group) {
        return getUserGroupRoles(user, group, true);
    }

    /**
     * A null user gives an empty immutable list and a warning. When linked roles are wanted and
     * the thread has a SessionCache, the cache answers using the group as passed, without
     * normalising it. Otherwise the group is normalised and roles are loaded by group and user id,
     * with includeLinkedRoles passed through.
     */
    public static List<RoleDto> getUserGroupRoles(UserDto user, GroupDto group, boolean includeLinkedRoles) {
        List<RoleDto> roles = Collections.emptyList();
        if (user == null) {
            log.warn("user musn't be unset in getUserGroupRoles");

            return roles;
        }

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

    public static List<UserDto> getGroupUsers(GroupDto group) {
        return getGroupUsers(group, false);
    }

    /**
     * Normalises the group to its project or account group, then lists its users. The result is an
     * immutable empty list only if normalisation yields null.
     */
    public static List<UserDto> getGroupUsers(GroupDto group, boolean includeLinkedRoles) {
        List<UserDto> users = Collections.emptyList();
        group = getParentGroup(group);
        if (group != null) {
            users = userDao.findByGroupId(group.getId(), includeLinkedRoles);
        }
        return users;
    }

    /**
     * Builds a list of small maps for display. With groupByUser each entry holds "user" and
     * "roles"; otherwise each holds "role" and "members". Users are kept only if UserDto.matches
     * accepts userFilter. When nothing is found, the shared immutable empty list is returned.
     */
    public static List<Map<String, Object>> getGroupUsersRoles(GroupDto group, boolean groupByUser, String userFilter, Comparator<? super UserDto> sorter) {
        List<Map<String, Object>> result = Collections.emptyList();
        group = getParentGroup(group);

        if (groupByUser) {
            Map<UserDto, Set<RoleDto>> groupMembers = groupUserRoleDao.getGroupUsersInRole(group.getId(), null, false);
            // For the account group every user is listed, not only members. A user without roles
            // gets an empty set under "roles", so the list covers all matching users.
            if (GroupDto.ACCOUNT_GROUP.equals(group)) {
                List<UserDto> users = getUsers();
                if (sorter != null) {
                    // Sorts the list returned by getUsers in place, before filtering. Without a
                    // sorter, the order is whatever the DAO returned.
                    Collections.sort(users, sorter);
                }
                result = new ArrayList<Map<String,Object>>(users.size());
                for (UserDto user: users) {
                    if (user.matches(userFilter)) {
                        Set<RoleDto> roles = groupMembers.get(user);
                        Map<String, Object> userData = new LinkedHashMap<String, Object>(4);
                        userData.put("user",  user);
                        userData.put("roles", roles!=null ? roles : Collections.emptySet());
                        result.add(userData);
                    }
                }
            } else
            if ((groupMembers != null) && (groupMembers.size() > 0)) {
                result = new ArrayList<Map<String,Object>>(groupMembers.size());
                for (Map.Entry<UserDto, Set<RoleDto>> userRoles: groupMembers.entrySet()) {
                    UserDto user = userRoles.getKey();
                    if (user.matches(userFilter)) {
                        Map<String, Object> userData = new LinkedHashMap<String, Object>(4);
                        userData.put("user",  user);
                        userData.put("roles", userRoles.getValue());
                        result.add(userData);
                    }
                }
            }
        } else {
            Map<RoleDto, Set<UserDto>> groupMembers = groupUserRoleDao.findByGroupId(group.getId(), false, false);
            if ((groupMembers != null) && (groupMembers.size() > 0)) {
                result = new ArrayList<Map<String,Object>>(groupMembers.size());
                for (Map.Entry<RoleDto, Set<UserDto>> roleMembers: groupMembers.entrySet()) {
                    // Non-matching users are removed from the sets held in the DAO's map itself. A
                    // role whose members are all filtered out still produces an entry, with an
                    // empty "members" set.
                    Iterator<UserDto> it = roleMembers.getValue().iterator();
                    while (it.hasNext()) {
                        if (!it.next().matches(userFilter)) {
                            it.remove();
                        }
                    }

                    Map<String, Object> roleData = new LinkedHashMap<String, Object>(4);
                    roleData.put("role",  roleMembers.getKey());
                    roleData.put("members", roleMembers.getValue());
                    result.add(roleData);
                }
            }
        }
        return result;
    }

    /**
     * Same normalisation and empty-result rule as findUsersByGroupAndRoles, but the result is
     * keyed by user with that user's roles as the value.
     */
    public static Map<UserDto, Set<RoleDto>> getGroupUsersInRole(GroupDto group, Collection<?> roles, boolean includingLinkedRoles) {
        group = getParentGroup(group);
        return group != null && group.getId() != null ? groupUserRoleDao.getGroupUsersInRole(group.getId(), roles, includingLinkedRoles) : Collections.<UserDto, Set<RoleDto>>emptyMap();
    }

    /**
     * Copying into a TreeSet returns the roles in RoleDto's natural order. Roles that compare as
     * equal are merged into one.
     */
    public static Collection<RoleDto> getGroupRoles(GroupDto group) {
        group = getParentGroup(group);
        List<RoleDto> rls = roleDao.findByGroupId(group.getId());
        return new TreeSet<RoleDto>(rls);
    }

    /**
     * A null project id on either side means that side uses the account group's roles.
     */
    public static Map<Object, RoleDto> resolveRolesToMap(Integer sourceProjectId, Integer targetProjectId) {
    	List<RoleDto> sourceRoles = (sourceProjectId!=null)
    		? roleDao.findByProjectId(sourceProjectId)
    		: roleDao.findByGroupId(GroupDto.ACCOUNT_GROUP.getId());
    	List<RoleDto> targetRoles = (targetProjectId!=null)
			? roleDao.findByProjectId(targetProjectId)
			: roleDao.findByGroupId(GroupDto.ACCOUNT_GROUP.getId());

    	return resolveRolesToMap(sourceRoles, targetRoles);
    }

    /**
     * Both groups are normalised first, so tracker or other sub-groups compare the roles of their
     * owning project or of the account group.
     */
    public static Map<Object, RoleDto> resolveRolesToMap(GroupDto sourceGroup, GroupDto targetGroup) {
    	sourceGroup = getParentGroup(sourceGroup);
    	targetGroup = getParentGroup(targetGroup);

    	List<RoleDto> sourceRoles = roleDao.findByGroupId(sourceGroup.getId());
    	List<RoleDto> targetRoles = roleDao.findByGroupId(targetGroup.getId());

    	return resolveRolesToMap(sourceRoles, targetRoles);
    }

	/**
	 * Matches roles by name, exactly first and then case-insensitively through lower-cased keys
	 * built with the default locale. Each match is stored under three keys that all map to the
	 * target role: the source RoleDto, its name, and its id. Example: source "Developer" with id 7
	 * and target "developer". The exact lookup misses and the lower-case lookup hits, so the map
	 * gets Developer, "Developer" and 7, each pointing at the target. Target roles with no match
	 * are absent. If two targets match the same source, the later one wins.
	 */
	private static Map<Object, RoleDto> resolveRolesToMap(List<RoleDto> sourceRoles, List<RoleDto> targetRoles) {
		Map<String, RoleDto> sourceRolesByName = new HashMap<String, RoleDto>();
		for (RoleDto role : sourceRoles) {
			String roleName = role.getName();
			sourceRolesByName.put(roleName, role);
			// Indexing under both the exact and the lower-cased name lets a target name in
			// different case still find the source. Among source names that differ only in case,
			// the later one owns the lower-case key.
			sourceRolesByName.put(roleName.toLowerCase(), role);
		}
		Map<Object, RoleDto> roleMap = new HashMap<Object, RoleDto>();
		for (RoleDto targetRole : targetRoles) {
			String targetRoleName = targetRole.getName();
			RoleDto sourceRole = sourceRolesByName.get(targetRoleName);
			if (sourceRole == null) {
				sourceRole = sourceRolesByName.get(targetRoleName.toLowerCase());
			}
			if (sourceRole!=null) {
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

    /**
     * Splits the string form on commas and hands the tokens to the DAO as ids or names.
     * StringUtils.split drops empty tokens but does not trim, so "a,,b" gives ["a","b"] while "a,
     * b" gives ["a"," b"]. toString is called on the argument, so it must not be null.
     */
    public static List<PermissionDto> findPermissions(Object nameOrid) {
        final List<String> ids = Arrays.asList(StringUtils.split(nameOrid.toString(),','));
        return permissionDao.findById(ids);
    }

    public static List<PermissionDto> findPermissions(Collection<?> nameOrids) {
        return permissionDao.findById(nameOrids);
    }

    public static PermissionDto findPermission(Integer id) {
        return permissionDao.findById(id);
    }

    /**
     * Looks up only by the string form as a permission name. A null argument gives null.
     */
    public static PermissionDto findPermission(Object nameOrid) {
        if(nameOrid == null) {
            return null;
        }

        return permissionDao.findByName(nameOrid.toString());
    }

    /**
     * Role names are scoped to the normalised group, so the same name can resolve to different
     * roles in different projects.
     */
    public static RoleDto findRole(String roleName, GroupDto group) {
        group = getParentGroup(group);
        return roleDao.findByNameAndGroupId(roleName, group.getId());
    }

    public static RoleDto findRole(Integer roleId) {
        return roleDao.findById(roleId);
    }

    public static RoleDto findRole(int role_id) {
        return roleDao.findById(Integer.valueOf(role_id));
    }

    /**
     * Splits on commas and trims each token, then resolves it through findRole(Object). Each token
     * may therefore be an id or a name: "3, Developer" looks up id 3, then the name "Developer".
     * Tokens that resolve to nothing are skipped silently.
     */
    public static List<RoleDto> findRoles(String names) {
        List<RoleDto> roles = new ArrayList<RoleDto>();
        RoleDto role;
        StringTokenizer st = new StringTokenizer(names, ",", false);
        String rn;
        while (st.hasMoreTokens()) {
            rn = st.nextToken().trim();
            role = findRole(rn);
            if (role!=null) {
                roles.add(role);
            }
        }

        return roles;
    }

    public static List<RoleDto> findRoles(Collection<?> roleIds) {
        return roleDao.findById(roleIds);
    }


    /**
     * A null argument is logged, with a stack trace when debug logging is on, and gives null. A
     * numeric string is looked up only by id. Unlike findUser, an id that finds no role is not
     * retried as a name. Only text that fails to parse as an integer is looked up by name.
     */
    public static RoleDto findRole(Object nameOrId) {
        if(nameOrId == null) {
            final String msg = "nameOrId cannot be null";
            if(log.isDebugEnabled()) {
                Exception ex = new RuntimeException(msg);
                log.error(ex.getMessage(), ex);
            } else {
                log.error(msg);
            }

            return null;
        }

        RoleDto role = null;
        try {
            role = roleDao.findById(Integer.valueOf(nameOrId.toString()));
        } catch(NumberFormatException ex) {
            final String roleName = nameOrId.toString();
            role = roleDao.findByName(roleName);
        }

        return role;
    }

    /**
     * A single permission is wrapped in a one-element list. A null permission passes null to the
     * DAO instead.
     */
    public static Map<RoleDto,List<PermissionDto>> findRolesByGroupAndPermission(GroupDto group, PermissionDto permission) {
        return groupRolePermissionDao.getGroupRolesWithPermissions(group, permission != null ? createSingleItemList(permission) : null);
    }

    public static Map<RoleDto,List<PermissionDto>> findRolesByGroupAndPermissions(GroupDto group, Collection<PermissionDto> permissions) {
   		return groupRolePermissionDao.getGroupRolesWithPermissions(group, permissions);
   }

    /**
     * A mapper is built only when both groups belong to projects and the project ids differ. It
     * maps roles into the destination project and preloads the source project's roles. In every
     * other case null is returned, and copyPermissions then uses the source roles unchanged.
     */
    public static RoleMapper getRoleMapper(GroupDto source, GroupDto destination) {
        RoleMapper roleMapper = null;
        if (source!=null && source.getProjectId()!=null && destination!=null && destination.getProjectId()!=null && IdentifiableDto.compareInteger(source.getProjectId(), destination.getProjectId())!=0) {
            roleMapper = new RoleMapper(destination.getProjectId());
            roleMapper.preload(createSingleItemList(source.getProjectId()));
        }

        return roleMapper;
    }


    /**
     * Membership means the user has at least one role in the group. The SessionCache answers when
     * present; otherwise the DAO is queried with the group's own id, without getParentGroup. A
     * null user or group gives false.
     */
    public static boolean isUserInGroup(UserDto user, GroupDto group) {
        List<RoleDto> userRoles = null;

        if (user!=null && group!=null) {
            AclCache cache = SessionCache.getInstance();
            if (cache!=null) {
                userRoles = cache.getUserProjectRoles(user, group);
            } else {
                userRoles = roleDao.findByGroupAndUserId(group.getId(), user.getId());
            }
        }

        return userRoles!=null && !userRoles.isEmpty();
    }

    /**
     * Compares by id. It gives false when no anonymous user is configured or the user is null.
     */
    public static boolean isAnonymousUser(UserDto user) {
        UserDto anonymousUser = Config.getAnonymousUser();
        return (anonymousUser != null) && (user != null) && anonymousUser.getId().equals(user.getId());
    }

    /**
     * Checks a named role or permission against the context stored in the request. An empty name
     * throws. The logged-off marker is tested before the null-user check, so a null user counts as
     * logged off. Any other check fails for a null user. Names with build_, scm_ or source_
     * prefixes are refused for customer licences. The logged-on marker checks identity only.
     * Everything else is resolved against group domains built from request attributes.
     */
    public static boolean isUserInRole(UserDto user, String roleOrPermissionName, HttpServletRequest request) {
        if (roleOrPermissionName==null || roleOrPermissionName.length()==0) {
            final String msg = "Permission musn't be empty!";
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }

        if( roleOrPermissionName.equals(IS_LOGGED_OFF) ) {
            return user==null || isAnonymousUser(user);
        }

        if (user==null) {
            return false;
        }

        // customer licenses never get build, SCM or source permissions
        if( (roleOrPermissionName.startsWith("build_") || roleOrPermissionName.startsWith("scm_") || roleOrPermissionName.startsWith("source_")) && licenseCode.getUserLicense(user).kindOf(UserType.CUSTOMER) ) {
            return false;
        }

        boolean result = false;

        if( roleOrPermissionName.equals(IS_LOGGED_ON) ) {
            result = !isAnonymousUser(user);
            result = result && (user.getName()!=null && user.getName().length()>0);
        } else {
            // Per-user cache that answers artifact, role and permission lookups for the rest of
            // this check.
            EntityCache cache = EntityCache.getInstance(user);
            // Maps a group type id to the group that permissions of that type are checked against.
            // A permission whose type has no entry here is checked with a null group.
            TreeMap<Integer,GroupDto> domains = new TreeMap<Integer,GroupDto>();


            // The account group is always present, so account-level permissions can be checked
            // without any request context.
            domains.put(AclCache.USER_TYPE, GroupDto.ACCOUNT_GROUP);

            // The project group is built from the PROJECT_DTO attribute in the same form
            // getParentGroup produces.
            final ProjectDto project = (ProjectDto)request.getAttribute("PROJECT_DTO");
            if (project!=null) {
                domains.put(AclCache.PROJECT_TYPE, new GroupDto(project.getGroupId(), AclCache.PROJECT_TYPE, project.getId(), project.getId()));
            }



            // The PROJECT_AWARE_DTO attribute narrows the check to one tracker, forum or artifact.
            // Items and comments map to their tracker, and posts map to their forum. These groups
            // have no id, only a type and an object id. The tracker and forum branches read
            // project.getId(), so PROJECT_DTO must be set whenever such an object is.
            ProjectAwareDto projectAwareDto = (ProjectAwareDto)request.getAttribute("PROJECT_AWARE_DTO");
            if (projectAwareDto instanceof TrackerDto) {
                domains.put(EntityCache.TRACKER_TYPE, new GroupDto(null, EntityCache.TRACKER_TYPE, ((TrackerDto)projectAwareDto).getId(), project.getId()));
            } else if (projectAwareDto instanceof TrackerItemDto) {
            	domains.put(EntityCache.TRACKER_TYPE, new GroupDto(null, EntityCache.TRACKER_TYPE, ((TrackerItemDto)projectAwareDto).getTracker().getId(), project.getId()));
            } else if (projectAwareDto instanceof TrackerItemCommentDto) {
            	domains.put(EntityCache.TRACKER_TYPE, new GroupDto(null, EntityCache.TRACKER_TYPE, ((TrackerItemCommentDto)projectAwareDto).getTrackerItem().getTracker().getId(), project.getId()));
            } else if (projectAwareDto instanceof ForumDto) {
            	domains.put(EntityCache.FORUM_TYPE, new GroupDto(null, EntityCache.FORUM_TYPE, ((ForumDto)projectAwareDto).getId(), project.getId()));
            } else if (projectAwareDto instanceof ForumPostDto) {
            	domains.put(EntityCache.FORUM_TYPE, new GroupDto(null, EntityCache.FORUM_TYPE, ((ForumPostDto)projectAwareDto).getForum().getId(), project.getId()));

            } else if( projectAwareDto instanceof ArtifactDto ) {
                ArtifactDto artifact = (ArtifactDto)projectAwareDto;
                // The id is taken before the cache lookup, because the artifact variable is then
                // replaced by the cached instance, which may be null.
                Integer artifactId = artifact.getId();

                artifact = cache.getArtifact(artifact);

                if (artifact!=null) {
                    // A wiki page accepted by hasUserWikiPagePermission ends the check with true.
                    // Otherwise the else-chain goes on to the document name tests.
                    if (artifact instanceof WikiPageDto && hasUserWikiPagePermission(user, (WikiPageDto)artifact, roleOrPermissionName)) {
                        if( log.isDebugEnabled() ) {
                            log.debug("User " + user.getName() + " has permission <" + roleOrPermissionName + "> on wiki page: " + artifactId);
                        }
                        return true;
                    } else

                    if (roleOrPermissionName.indexOf("document_edit")!=-1 || roleOrPermissionName.indexOf("document_add")!=-1) {
                        return artifact.isWritable();
                    } else

                    if (roleOrPermissionName.indexOf("document_open")!=-1) {
                        return artifact.isReadable();
                    }
                }

               // Reached when the cached artifact is null or the name is not a document edit, add
               // or open check. The artifact group's project id is null when the request has no
               // project.
               domains.put(EntityCache.ARTIFACT_TYPE, new GroupDto(null, EntityCache.ARTIFACT_TYPE, artifactId, project!=null ? project.getId() : null));
            }


            // The name "any" is not looked up at all. It is true only when the request carries a
            // PROJECT_AWARE_DTO.
            if( !roleOrPermissionName.equals("any") ) {
                // The name, possibly comma-separated, is tried as permissions first. Only if no
                // permission matches is it tried as roles. A name that is neither is logged and
                // gives false.
                List<PermissionDto> permissions = Acl.findPermissions(roleOrPermissionName);
                if (permissions.isEmpty()) {
                    List<RoleDto> roles = Acl.findRoles(roleOrPermissionName);
                    if (roles.isEmpty()) {
                        final String msg = "\"" + roleOrPermissionName + "\" is neither a permission nor a role";
                        log.error(msg);

                        return false;
                    }

                    // Roles are compared by name, not by identity. The user's roles are searched
                    // in the request project first, if there is one, then in the account group's
                    // project. Example: "Developer" with project 5 checks project 5's roles, then
                    // the account roles. The first name match leaves both loops.
                    Set<String> roleNames = PersistenceUtils.grabNames(roles);
                    List<Integer> projIds = new ArrayList<Integer>(2);
                    if (project!=null) {
                        projIds.add(project.getId());
                    }
                    projIds.add(GroupDto.ACCOUNT_GROUP.getProjectId());
                    SEARCH: for (Integer projId : projIds) {
                        List<RoleDto> projRoles = cache.getUserProjectRoles(projId);
                        for (RoleDto projRole : projRoles) {
                            if (roleNames.contains(projRole.getName())) {
                                result = true;
                                break SEARCH;
                            }
                        }
                    }
                } else {
                    // Each permission is checked in the domain of its own group type. A tracker
                    // permission, for example, is checked against the tracker group. The first
                    // permission found among the granted names makes the result true.
                    perms: for (PermissionDto permission : permissions) {
                        Set<String> grantedPerms = cache.getUserPermissions(domains.get(permission.getGroupTypeId()));
                        if (grantedPerms.contains(permission.getName())) {
                            result = true;
                            break perms;
                        }
                    }
                }
            } else {
                result = projectAwareDto!=null;
            }
        }

        // Only paths that did not return early reach this log line.
        if( log.isDebugEnabled() ) {
            log.debug("isUserInRole"
                    + " user: <" + user.getName()
                    + "> role/permission: <" + roleOrPermissionName
                    + "> " + result);
        }

        return result;
    }

    /**
     * Grants any permission name that starts with document_, or the word any, on user wiki pages
     * that are writable; any other page gives false. StringTokenizer is used with its default
     * whitespace delimiters, not commas. "wiki_x document_open" is granted by its second token,
     * while "x,document_open" is a single token and is refused. The loop stops at the first token
     * that grants.
     */
    public static boolean hasUserWikiPagePermission(UserDto user, WikiPageDto wikiPage, String roleOrPermissionName) {
        boolean hasPermission = false;
        if( wikiPage.isUserPage() && wikiPage.isWritable() ) {
            String permission;
            StringTokenizer st = new StringTokenizer(roleOrPermissionName);
            for(; !hasPermission && st.hasMoreTokens(); ) {
                permission = st.nextToken().trim();
                hasPermission |= permission.startsWith("document_");
                hasPermission |= "any".equals(permission);
            }
        }
        return hasPermission;
    }

    /**
     * A null group, or one with neither an id nor both a type and an object id, is treated as the
     * account group. A null role means any role in the group is enough. Roles come from the
     * SessionCache when present, else from the DAO by group and user id.
     */
    public static boolean isUserInRole(UserDto user, RoleDto role, GroupDto group) {
        if (group==null || (group.getId()==null && (group.getTypeId()==null || group.getObjectId()==null))) {
            group = GroupDto.ACCOUNT_GROUP;
        }
        if (user!=null && group!=null) {
            List<RoleDto> userRoles = null;
            AclCache cache = SessionCache.getInstance();
            if (cache!=null) {
                userRoles = cache.getUserProjectRoles(user, group);
            } else {
                userRoles = roleDao.findByGroupAndUserId(group.getId(), user.getId());
            }
            if (userRoles!=null && !userRoles.isEmpty()) {
                return role==null ? true : userRoles.contains(role);
            }
        }

        return false;
    }

    /**
     * A null group is only logged. Otherwise the group is deleted by its id.
     */
    public static void removeGroup(GroupDto group) {
        if(group == null) {
            log.warn("removeGroup: group is empty");
            return;
        }

        groupDao.delete(group.getId());
    }

    public static void removeRole(RoleDto role) {
        removeRole(createSingleItemList(role));
    }

    /**
     * Resolves the ids to roles and records the owning group of each before roleDao.delete runs.
     * The follow-up steps therefore work from that snapshot. For each owning group, notifications
     * of users left without roles are pruned and the roles are removed from its managed
     * repository. Roles with no owning group are deleted without these follow-ups. An empty or
     * unresolvable collection does nothing.
     */
    public static void removeRole(Collection<?> roleIds) {
        List<RoleDto> roles = findRoles( roleIds );
        if (roles!=null && !roles.isEmpty()) {
            // Keyed by GroupDto, so grouping relies on GroupDto's equals and hashCode.
            Map<GroupDto, List<RoleDto>> rolesPerGroup = new HashMap<GroupDto, List<RoleDto>>(roles.size());
            GroupDto group;
            List<RoleDto> members;
            for (RoleDto role : roles) {
                group = groupDao.findByRoleId(role.getId(), null);
                if (group!=null) {
                    members = rolesPerGroup.get(group);
                    if (members==null) {
                        members = new ArrayList<RoleDto>(roles.size());
                        rolesPerGroup.put(group, members);
                    }
                    members.add(role);
                }
            }

            roleDao.delete( roles );

            ManagedRespositoryConfiguration repo;
            for (Map.Entry<GroupDto, List<RoleDto>> group2 : rolesPerGroup.entrySet()) {
                repo = Acl.getRepository(group2.getKey());
                updateProjectNotifications(group2.getKey());
                if (repo!=null) {
                    for (RoleDto role : group2.getValue()) {
                        repo.deleteRole(role);
                    }
                }
            }
        }
    }

    /**
     * A project id that is null or not positive leaves the group without a project. The group is
     * created first so that it has an id when default permission rows are added.
     */
    public static GroupDto createGroup( Integer projectId, int typeId, Integer objectId, String name ) {
        GroupDto group = new GroupDto();
        if( projectId != null && projectId.intValue() > 0 ) {
            group.setProjectId(projectId);
        }
        group.setObjectId(objectId);
        group.setTypeId(typeId);
        group.setName(name);
        groupDao.create(group);

        // Default permissions are added only for groups that have a project and whose type is
        // neither 2 nor 5.
        if( typeId != 2 && group.getProjectId()!=null && typeId != 5 ) {
            assignDefaultPermissionsToGroup( group );
        }

        return group;
    }

    /**
     * Defaults for the group's type are keyed by role name. A RoleMapper over the group's project
     * turns each name into that project's role, and names with no such role are skipped. Every row
     * is created as granted, in a single create call.
     */
    private static void assignDefaultPermissionsToGroup( final GroupDto group ) {
        Map<String, List<GroupRolePermissionDto>> permissions = groupRolePermissionDao.findDefaultsByGroupTypeId(group.getTypeId() );

        if( permissions!=null && !permissions.isEmpty() ) {
            RoleMapper roleMapper = new RoleMapper(group.getProjectId());

            List<GroupRolePermissionDto> newPermissions = new ArrayList<GroupRolePermissionDto>();
            RoleDto role;
            for (Iterator<Map.Entry<String, List<GroupRolePermissionDto>>> it=permissions.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, List<GroupRolePermissionDto>> entry = it.next();
                role = roleMapper.getRole(entry.getKey());
                if (role!=null) {
                    for (GroupRolePermissionDto perm : entry.getValue()) {
                        newPermissions.add(new GroupRolePermissionDto(group, role, perm.getPermission(), true));
                    }
                }
            }
            groupRolePermissionDao.create( newPermissions );
        }
    }

	/**
	 * Does nothing when either group is null, when both are the same, or when the source has no
	 * rows. When getRoleMapper returns a mapper, each source role is translated into the
	 * destination project; otherwise source roles are used as they are. Rows whose role cannot be
	 * mapped, whose permission is null, or whose permission has inUse equal to FALSE are skipped;
	 * a null inUse still counts as in use. Each row keeps its granted flag.
	 */
	public static void copyPermissions( final GroupDto source, final GroupDto destination ) {
	    if (source==null || destination==null || IdentifiableDto.equals(source, destination) ) {
	        return;
	    }

	    Collection<GroupRolePermissionDto> sourcePerms = groupRolePermissionDao.findGroupRolePermissions( source, null );

	    if( sourcePerms==null || sourcePerms.isEmpty() ) {
	        return;
	    }

	    RoleMapper roleMapper = Acl.getRoleMapper(source, destination);
	    List<GroupRolePermissionDto> destinationPerms = new ArrayList<GroupRolePermissionDto>(sourcePerms.size());
	    RoleDto role;
	    PermissionDto perm;
	    for (GroupRolePermissionDto groupRolePerm: sourcePerms) {
	        role = roleMapper!=null ? roleMapper.getRole(groupRolePerm.getRole()) : groupRolePerm.getRole();
	        perm = groupRolePerm.getPermission();
	        if (role!=null && perm!=null && !Boolean.FALSE.equals(perm.getInUse())) {
    	        destinationPerms.add(new GroupRolePermissionDto(destination, role, perm, groupRolePerm.isGranted()));
	        }
	    }
	    groupRolePermissionDao.update( destination.getId(), destinationPerms );
	}

    /**
     * A null or unsaved group means the account group. A blank role name is replaced by the
     * trimmed description, which changes the caller's RoleDto. A duplicate name in the group
     * throws IllegalArgumentException before anything is written. With a template role id, the
     * DAO's template path is used, and assignUsers is passed through to it.
     */
    public static void copyRole(GroupDto group, RoleDto role, Collection permissions, Integer templateRoleId, boolean assignUsers) {
        if (group==null || group.getId()==null) {
            group = GroupDto.ACCOUNT_GROUP;
        }

        if (StringUtils.isBlank(role.getName())) {
            role.setName(StringUtils.trim(role.getDescription()));
        }

        RoleDto existing = roleDao.findByNameAndGroupId(role.getName(), group.getId());
        if (existing!=null) {
            throw new IllegalArgumentException("A role with name '" + role.getName() + "' already exists");
        }

        if (templateRoleId!=null) {
            roleDao.create(role, templateRoleId, assignUsers);
        } else {
            roleDao.create(role);
        }

        // For groups of type 1 or 2, a membership row linking the new role to a user with id -1 is
        // also created.
        if(group.getTypeId().intValue() == 1 || group.getTypeId().intValue() == 2) {
            GroupUserRoleDto groupUserRole = new GroupUserRoleDto();
            groupUserRole.setGroup(group);
            groupUserRole.setRole(role);
            UserDto user = new UserDto();
            user.setId(-1);
            groupUserRole.setUser(user);

            groupUserRoleDao.create(groupUserRole);
        }

        // Repository updates are turned off here because the new role is added to the repository
        // with addRole just below, rather than edited.
        setGroupRolePermission(group, createSingleItemList(role), permissions, false);

        ManagedRespositoryConfiguration repo = Acl.getRepository(group);
        if (repo!=null) {
            repo.addRole(role);
        }
    }


    public static void createRole(GroupDto group, RoleDto role, Collection<PermissionDto> permissions) {
        copyRole(group, role, permissions, null, false);
    }

    public static void setRole(RoleDto role) {
        roleDao.update(role);
    }

    public static void setGroupRolePermission(GroupDto group, RoleDto role, Collection<PermissionDto> permissions) {
        Acl.setGroupRolePermission(group, createSingleItemList(role), permissions);
    }
    public static void setGroupRolePermission(GroupDto group, Collection<RoleDto> roles, Collection<PermissionDto> permissions) {
        Acl.setGroupRolePermission(group, roles, permissions, true);
    }
    /**
     * A null or unsaved group is replaced by the account group before the collection variant runs.
     */
    public static void setGroupRolePermission(GroupDto group, Collection<RoleDto> roles, Collection<PermissionDto> permissions, boolean updateRepos) {
        if (group==null || group.getId()==null) {
            group = GroupDto.ACCOUNT_GROUP;
        }
        Acl.setGroupRolePermission(createSingleItemList(group), roles, permissions, updateRepos);
    }

    /**
     * An empty or null permission collection is only logged; the update still runs with it.
     * Repository roles are refreshed only for project-type groups that have a managed repository.
     * The roles are resolved once, on first need, and reused for every such group.
     */
    public static void setGroupRolePermission(Collection<GroupDto> groups, Collection<RoleDto> roles, Collection<PermissionDto> permissions, boolean updateRepos) {
        if(permissions == null || permissions.isEmpty()) {
            log.warn("No permission passed to setRolePermission");
        }
        groupRolePermissionDao.update(groups, roles, permissions);

        if (updateRepos && groups!=null && !groups.isEmpty() && roles!=null && !roles.isEmpty()) {
            ManagedRespositoryConfiguration repo;
            List<RoleDto> roleDtos = null;
            for (GroupDto group : groups) {
                if (GroupDao.PROJECT_TYPE.equals(group.getTypeId())) {
                    repo = Acl.getRepository(group);
                    if (repo!=null) {
                        if (roleDtos==null) {
                            roleDtos = findRoles(roles);
                        }
                        for (RoleDto role : roleDtos) {
                            repo.editRole(role);
                        }
                    }
                }
            }
        }
    }

    public static void removeGroupPermissions( Collection<?> groups ) {
        groupRolePermissionDao.deleteByGroupId( groups );

    }

    public static void removeUserRole(UserDto user, RoleDto role) {
        removeUserRole(user, createSingleItemList(role));
    }

    public static void removeUserRole(UserDto user, RoleDto role, GroupDto group) {
        removeUserRole(createSingleItemList(user), createSingleItemList(role), group);
    }

    public static void removeUserRole(UserDto user, Collection<RoleDto> roles) {
        removeUserRole(createSingleItemList(user), roles, null);
    }

    /**
     * The group is normalised first, so a null group means the account group. Nothing happens
     * unless both users and roles are non-empty. After deletion, notifications of users left
     * without roles are pruned and repository memberships are refreshed.
     */
    public static void removeUserRole(Collection<UserDto> users, Collection<RoleDto> roles, GroupDto group) {
        group = getParentGroup(group);

        if (group != null && users != null && !users.isEmpty() && roles != null && !roles.isEmpty()) {
            groupUserRoleDao.delete(group.getId(), users, roles);
            updateProjectNotifications(group);
            updateRepositoryGroupMembers(group, findRoles(roles));
        }
    }

    public static void setUserRole(UserDto user, RoleDto role) {
        setUserRole(user, createSingleItemList(role));
    }

    public static void setUserRole(UserDto user, Collection<RoleDto> roles) {
        setUserRole(user, roles, null);
    }

    public static void setUserRole(UserDto user, RoleDto role, GroupDto group) {
        setUserRole(user, createSingleItemList(role), group);
    }

    public static void setUserRole(UserDto user, Collection<?> roles, GroupDto group) {
        setUserRole(createSingleItemList(user), roles, group);
    }

    public static void setUserRole(Collection<UserDto> users, Collection<?> roles, GroupDto group) {
        setUserRole(users, roles, group, true);
    }

    /**
     * A null or unsaved group means the account group, and a null type id is treated as 1. Groups
     * of other types are ignored silently, unless the group is the ACCOUNT_GROUP instance itself.
     * Users and roles are reloaded through the DAOs, and one row is written for every user-role
     * pair: 3 users and 2 roles give 6 rows. Unlike removeUserRole, the group is not passed
     * through getParentGroup.
     */
    public static void setUserRole(Collection<UserDto> users, Collection<?> roles, GroupDto group, boolean updateProjectNotifications) {
        if (group==null || group.getId()==null) {
            group = GroupDto.ACCOUNT_GROUP;
        }
        final int typeId = group.getTypeId()==null ? 1 : group.getTypeId();
        if (typeId != 2 && typeId != 1 && group != GroupDto.ACCOUNT_GROUP) {
            return;
        } else {
            List<RoleDto> _roles = findRoles( roles );
            List<UserDto> _users = userDao.findById( users );
            if (_users!=null && !_users.isEmpty() && _roles!=null && !_roles.isEmpty()) {
                List<GroupUserRoleDto> usersRoles = new ArrayList<GroupUserRoleDto>(_users.size()*_roles.size());
                for (UserDto user : _users) {
                    for (RoleDto role : _roles) {
                        usersRoles.add(new GroupUserRoleDto(group, user, role));
                    }
                }
                groupUserRoleDao.create(group.getId(), usersRoles);
                // Passing false skips notification pruning; the repository membership update below
                // still runs.
                if (updateProjectNotifications) {
                    Acl.updateProjectNotifications(group);
                }

                updateRepositoryGroupMembers(group, _roles);
            }
        }
    }

    public static List<UserDto> getUsersWithRole(GroupDto group, RoleDto role) {
        return getUsersWithRoles(group, createSingleItemList(role));
    }

    /**
     * An empty role collection returns an empty list without a query. A null collection is still
     * passed on to the DAO.
     */
    public static List<UserDto> getUsersWithRoles(GroupDto group, Collection<?> roles) {
        List<UserDto> users = Collections.emptyList();
        if (((roles==null) || !roles.isEmpty())) {
            group = getParentGroup(group);
            if (group != null) {
                users = userDao.findByGroupIdAndRoles(group.getId(), roles, false);
            }
        }
        return users;
    }

    public static Collection<GroupDto> getUserGroups(UserDto user, int groupTypeId) {
        return getUserGroups(user, groupTypeId, -1, null);
    }

    public static Collection<GroupDto> getUserGroups(UserDto user, int groupTypeId, int proj_id, PermissionDto permission) {
        return getUserGroups(user, groupTypeId, proj_id, permission, true);
    }

    /**
     * An explicit permission is used alone. Without one, group types 3 and 4 get their two view
     * permissions, looked up by name, and other types pass null permissions to the DAO. The
     * shorter overload passes -1 as the project id.
     */
    public static Collection<GroupDto> getUserGroups(UserDto user, int groupTypeId, int projectId, PermissionDto permission, boolean includeLinkedRoles) {
        List<PermissionDto> permissions = null;
        if (permission!=null) {
            permissions = new ArrayList<PermissionDto>(1);
            permissions.add(permission);
        } else {
            switch (groupTypeId) {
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

        return groupRolePermissionDao.findObjectsWhereUserHasPermission(user, Integer.valueOf(groupTypeId), Integer.valueOf(projectId), permissions, includeLinkedRoles);
    }

    public static boolean hasUserPermission( UserDto user, String permission ) {
        return hasUserPermission( user, permission, GroupDto.ACCOUNT_GROUP );
    }

    /**
     * With a SessionCache, a blank name or "any" in any case means at least one permission is
     * granted in the group. Any other name must be granted exactly. Example: "any" is true if the
     * cache holds any granted permission. Without a cache, the name is resolved with
     * findPermission and checked through the DAO-backed overloads.
     */
    public static boolean hasUserPermission( UserDto user, String permission, GroupDto group ) {
        if (group==null) {
            group = GroupDto.ACCOUNT_GROUP;
        }
        AclCache cache = SessionCache.getInstance();
        if (cache!=null) {
            Set<String> granted = cache.getUserPermissions(user, group);
            boolean test = !StringUtils.isBlank(permission) && !"any".equalsIgnoreCase(permission);
            return test ? granted.contains(permission) : !granted.isEmpty();
        }

        return hasUserPermission(user, findPermission(permission), group);
    }

    public static boolean hasUserPermission( UserDto user, PermissionDto permission ) {
        if(permission == null) {
            return false;
        }

        return hasUserPermission( user, permission, GroupDto.ACCOUNT_GROUP );
    }

    /**
     * A null permission or the ANY permission id becomes a null list, which the collection
     * overload treats as "any permission".
     */
    public static boolean hasUserPermission( UserDto user, PermissionDto permission, GroupDto group ) {
        List<PermissionDto> permissions = null;
        if (permission!=null && permission.getId()!=PermissionDto.ANY_ID) {
            permissions = createSingleItemList(permission);
        }

        return hasUserPermission(user, permissions, group);
    }

    /**
     * A null group means the account group. With a SessionCache, null permissions mean at least
     * one grant, and otherwise any listed permission whose name is granted is enough; null entries
     * are skipped. Without a cache, the DAO is queried, and any row it returns counts as a grant.
     */
    public static boolean hasUserPermission(UserDto user, Collection<PermissionDto> permissions, GroupDto group) {
        if (group==null) {
            group = GroupDto.ACCOUNT_GROUP;
        }

        AclCache cache = SessionCache.getInstance();
        if (cache!=null) {
            Set<String> granted = cache.getUserPermissions( user, group );
            if (permissions==null) {
                return !granted.isEmpty();
            }
            for (PermissionDto perm : permissions) {
                if (perm!=null && granted.contains(perm.getName())) {
                    return true;
                }
            }

            return false;
        }

        Collection<GroupRolePermissionDto> found = groupRolePermissionDao.findUserGroupPermissions( user, group, permissions, true );

        return found!=null && !found.isEmpty();
    }

    public static boolean hasUserAnyPermission(UserDto user, GroupDto group) {
        return Acl.hasUserPermission(user, "any", group);
    }

    /**
     * Checks several groups in one DAO query. The SessionCache is not consulted here.
     */
    public static boolean hasUserPermission(UserDto user, Collection<PermissionDto> permissions, Collection<?> groups) {
        Collection<GroupRolePermissionDto> found = groupRolePermissionDao.findUserGroupPermissions( user, groups, permissions, true );

        return found!=null && !found.isEmpty();
    }

    /**
     * Collects the permission ids of the user's rows in the group, skipping rows without a
     * permission or id. Duplicate ids collapse in the set.
     */
    public static Set<Integer> getUserGroupPermissionsIds(UserDto user, GroupDto group) {
        Collection<GroupRolePermissionDto> permissions = Acl.getUserGroupPermissions(user, group);
        Set<Integer> permissionIds = new HashSet<Integer>(permissions.size());
        for (final GroupRolePermissionDto groupRolePermission : permissions) {
            if (groupRolePermission != null && groupRolePermission.getPermission() != null && groupRolePermission.getPermission().getId() != null) {
                permissionIds.add(groupRolePermission.getPermission().getId());
            }
        }
        return permissionIds;
    }

	/**
	 * Names come from the thread's SessionCache. If there is none, a fresh AclCache is used for
	 * this call only and is not kept.
	 */
	public static Set<String> getUserGroupPermissionNames(UserDto user, GroupDto group, Collection<PermissionDto> permissions) {
    	AclCache cache = SessionCache.getInstance();
    	if (cache==null) cache = new AclCache();
    	return cache.getUserPermissions(user, group);
    }


    public static Collection<GroupRolePermissionDto> getUserGroupPermissions(UserDto user, GroupDto group) {
        return getUserGroupPermissions(user, group, null);
    }

    /**
     * Uses the same fallback to the account group as isUserInRole(user, role, group) before
     * querying the DAO.
     */
    public static Collection<GroupRolePermissionDto> getUserGroupPermissions(UserDto user, GroupDto group, Collection<?> permissions) {
        if (group==null || (group.getId()==null && (group.getTypeId()==null || group.getObjectId()==null))) {
            group = GroupDto.ACCOUNT_GROUP;
        }

        return groupRolePermissionDao.findUserGroupPermissions( user, group, permissions, true );
    }

    /**
     * Configured entries are matched against the account group's roles, by name or by id text.
     * Config ["User", "3"] selects the role named User and the role with id 3. The result follows
     * getGroupRoles' sorted order, not the configured order. With no configuration, an immutable
     * empty list is returned.
     */
    public static List<RoleDto> getDefaultNewAccountRoles() {
        List<RoleDto> roles = Collections.emptyList();

        String[] roleIds = Config.getDefaultNewAccountRole();
        if( roleIds!=null && roleIds.length>0 ) {
            List<String> defaultRoleNames = Arrays.asList(roleIds);

            RoleDto role;
            Collection<RoleDto> accountRoles = Acl.getGroupRoles(GroupDto.ACCOUNT_GROUP);
            roles = new ArrayList<RoleDto>(roleIds.length);
            Iterator<RoleDto> i = accountRoles.iterator();
            while( i.hasNext() ) {
                role = i.next();
                if( defaultRoleNames.contains( role.getName() )
                        || defaultRoleNames.contains( role.getId().toString() ) ) {
                    roles.add(role);
                }
            }
        }

        return roles;
    }

    public static List<GroupRolePermissionDto> getGroupsRolesPermissions(Collection<?> groups, Collection<?> roles, Collection<?> permissions) {
        return groupRolePermissionDao.findByGroupAndRolePermissionId(groups, roles, permissions);
    }

    public static List<GroupRolePermissionDto> getGroupRolePermissions(GroupDto group, RoleDto role) {
        return groupRolePermissionDao.findGroupRolePermissions(group, role!=null ? createSingleItemList(role) : null);
    }

    public static Map<RoleDto,List<PermissionDto>> getGroupRolePermissions( GroupDto group ) {
        return groupRolePermissionDao.getGroupRolePermissions(group);
    }

    /**
     * Builds GroupDto and RoleDto from ids only, to use as query keys, and returns the permission
     * of each row in order.
     */
    public static List<PermissionDto> getPermissions(Integer groupId, Integer roleId) {
        List<PermissionDto> permissions = new LinkedList<PermissionDto>();
        List<GroupRolePermissionDto> groupRoles = Acl.getGroupRolePermissions(new GroupDto(groupId), new RoleDto(roleId));
        for (GroupRolePermissionDto grp : groupRoles) {
            permissions.add(grp.getPermission());
        }

        return permissions;
    }

    public static Map<RoleDto,List<PermissionDto>> getGroupRolesWithPermissions(GroupDto group, Collection<?> permissions) {
    	return groupRolePermissionDao.getGroupRolesWithPermissions(group, permissions);
    }

    public static Map<GroupDto,Map<RoleDto,List<PermissionDto>>> getGroupRolePermissions( Integer typeId, Collection<?> objectIds ) {
        return groupRolePermissionDao.getGroupRolePermissions( typeId, objectIds );
    }

    /**
     * Group, role and permission must all be non-null, since their ids are read directly.
     */
    public static boolean hasGroupRolePermission(GroupDto group, RoleDto role,
            PermissionDto permission) {
        List<GroupRolePermissionDto> result = groupRolePermissionDao.findByGroupAndRolePermissionId(group.getId(),
                role.getId(), permission.getId());

        return !result.isEmpty();
    }

    public static boolean hasGroupRolePermission(GroupDto group, Collection<?> roles,
            Collection<?> permissions) {
        List<GroupRolePermissionDto> result = groupRolePermissionDao.findByGroupAndRolePermissionId(group.getId(),
                roles, permissions);

        return !result.isEmpty();
    }

    /**
     * Acts only on type 2 groups that have an object id, which is used as the project id.
     * Notification settings for artifacts, trackers, forums and SCM change sets are deleted for
     * every user who is not among the project's users, linked roles included. When the project has
     * no users, nothing is deleted.
     */
    public static void updateProjectNotifications(GroupDto group) {
        if (group!=null && group.getTypeId()!=null) {
            if (group.getTypeId().intValue()==2 && group.getObjectId()!=null) {

                Integer projectId = group.getObjectId();
                log.info("Remove all notifications of users without any roles from project id: " + projectId);

                List<UserDto> projectUsers = new ArrayList<UserDto>(Acl.getGroupUsers(group, true));
                if (projectUsers.isEmpty()) {
                    log.warn("No users are in the project");
                    return;
                }

                artifactDao.deleteNotificationConfigByProjectIdAndUsersNotIn(projectId, projectUsers);
                trackerDao.deleteNotificationConfigByProjectIdAndUsersNotIn(projectId, projectUsers);
                forumDao.deleteNotificationConfigByProjectIdAndUsersNotIn(projectId, projectUsers);
                scmChangeSetDao.deleteNotificationConfigByProjectIdAndUsersNotIn(projectId, projectUsers);
            }
        }
    }


	/**
	 * A type 1 group gets the repository instance named "*". A type 2 group gets the instance for
	 * its object id, but only when that project's preferences mark its repository as managed.
	 * Every other case returns null, which callers read as "no repository to update".
	 */
	public static ManagedRespositoryConfiguration getRepository(GroupDto group) {
		ManagedRespositoryConfiguration repository = null;
		if (group!=null && group.getTypeId()!=null) {
			int type = group.getTypeId();
			if (type==1) {
				repository = ManagedRespositoryConfiguration.getInstance("*");
			} else
			if (type==2 && group.getObjectId()!=null) {
				ProjectPreferencesDto prefs = preferencesDao.findByProjectId(group.getObjectId());
				if (prefs!=null && prefs.getRepository()!=null && prefs.getRepository().isManagedRepository()) {
					repository = ManagedRespositoryConfiguration.getInstance(group.getObjectId().intValue());
				}
			}
		}
		return repository;
	}

	/**
	 * Passes the roles to the repository keyed by the group's object id. Nothing happens when
	 * roles are empty or the group has no managed repository.
	 */
	public static void updateRepositoryGroupMembers(GroupDto group, Collection<RoleDto> roles) {
		if (roles!=null && !roles.isEmpty()) {
			ManagedRespositoryConfiguration repo = Acl.getRepository(group);
			if (repo!=null) {
				Map<Integer, Collection<RoleDto>> projRoles = new HashMap<Integer, Collection<RoleDto>>(2);
				projRoles.put(group.getObjectId(), roles);
				repo.updateMembers(projRoles);
			}
		}
	}

    /**
     * Only the project DAO's cache is cleared here; other caches used in this class are not
     * touched.
     */
    public static void resetCache() {
        log.info("Reseting cache tables");
        projectDao.clearCache();
    }
}
