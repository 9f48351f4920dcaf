package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.acl.AclForumDtoPermission;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumNotificationDto;
import com.oblavel.codebeamer.persistence.dto.ForumStatsDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.ObjectFilterDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The ForumManager manages {@link ForumDto}s.
 *
 */
public class ForumManager extends AbstractEntityManagerImpl implements LicenseAware {

    private static final Logger log = Logger.getLogger(ForumManager.class);

    /** ForumManager is a singleton class. */
    private static ForumManager instance = new ForumManager();

    /** Manipulating ForumDao objects */
    private ForumDao forumDao;

    /** Finding the projects of a user */
    private ProjectManager projectManager;

    /** Accessing GroupDto objects */
    private GroupDao groupDao;
    /** Accessing RoleDto objects */
    private RoleDao roleDao;
    /** Accessing GroupRolePermissionDto objects */
    private GroupRolePermissionDao groupRolePermissionDao;

    /** Controlling the availability of the 'Forums' module */
    private LicenseCode licenseCode;

    private EventMulticaster eventMulticaster;

    protected ForumManager() {
        // no other constructor
    }

    /**
     * @return the singleton ForumManager instance
     */
    public static ForumManager getInstance() {
        return instance;
    }

    /**
     * Creates a forum.
     *
     * @param user
     *            user to be responsible for the this operation
     * @param forum
     *            to be created in the database
     * @param actionData
     * @throws ChangeVetoedException
     */
    public void create(final UserDto user, final ForumDto forum, final ActionData actionData) throws AccessRightsException, ChangeVetoedException {
        create(user, forum, actionData, null);
    }

    /**
     * Creates a forum with the specified permissions, notifications, etc., based on the specified template forum
     * 
     * @param currentUser
     * @param actionData
     * @param forum
     * @param templateForumId
     * @throws ChangeVetoedException
     */
    public void create(final UserDto currentUser, final ForumDto forum, final ActionData actionData, final Integer templateForumId) throws AccessRightsException, ChangeVetoedException {
        // A null license code means no license check is made, and the module counts as enabled.
        if (licenseCode != null && !licenseCode.isEnabled("forums")) {
            throw new AccessRightsException("Module 'Forums' is not enabled in " + licenseCode.getType());
        }

        // The id is cleared so the DAO always inserts a new row, even when the passed DTO was
        // loaded from an existing forum.
        forum.setId(null);

        // The permission check comes before template defaults are applied, so the project must
        // already be set on the passed forum; it is never taken from the template.
        checkAdminPermission(currentUser, forum);

        ForumDto templateForum = null;
        // see if we have a template to base this forum upon
        if (templateForumId != null && templateForumId > 0) {
            templateForum = forumDao.findById(templateForumId);
            if (templateForum == null) {
                log.error("Template forum (id: " + templateForumId + ") not found");
                // A missing template forum ends the create: nothing is persisted, no events are
                // fired and an IllegalArgumentException is raised.
                throw new IllegalArgumentException("Template forum (id: " + templateForumId + ") not found");
            }

            if (forum.getType() == null) {
                forum.setType(templateForum.getType());
            }
            if (forum.getVisible() == null) {
                forum.setVisible(templateForum.getVisible());
            }
            if (StringUtils.isBlank(forum.getName())) {
                forum.setName(templateForum.getName());
            }
            if (StringUtils.isBlank(forum.getKeyName())) {
                forum.setKeyName(templateForum.getKeyName());
            }
            if (StringUtils.isBlank(forum.getDescription())) {
                forum.setDescription(templateForum.getDescription());
                forum.setDescriptionFormat(templateForum.getDescriptionFormat());
            }
        }

        forum.setCreatedBy(currentUser);

        final String remoteAddr = getRemoteAddress(actionData);
        // A non-null message from any pre-create listener vetoes the create. The veto happens
        // before anything is written, so nothing needs undoing.
        final String message = eventMulticaster.firePreIdentifiableCreated(currentUser, remoteAddr, forum);

        if (message != null) {
            log.warn("Create of forum [" + forum + "] denied: " + message);
            throw new ChangeVetoedException(message);
        }

        // The forum must be persisted first, because creating its ACL group needs the generated
        // forum id.
        forumDao.create(forum);

        // create new group with project as parent
        final GroupDto forumGroup = Acl.createGroup(forum.getProject().getId(), 4, forum.getId(), null);
        GroupDto templateForumGroup = null;
        if (templateForum != null) {
            // see if we can find all the data needed to copy the permissions and notifications from the template forum
            templateForumGroup = Acl.findGroup(templateForumId.intValue(), 4);
            if (templateForumGroup == null) {
                log.error("Couldn't find group for forum (id: " + templateForumId + ")");
            }
        }

        if (templateForum != null && templateForumGroup != null) {
            // we can reuse all the configuration data belonging to the template forum
            // copy the permissions from the template forum to this one
            Acl.copyPermissions(templateForumGroup, forumGroup);

            final List<ForumNotificationDto> templateNotifications = (List) forumDao.findForumNotifications(PersistenceUtils.createSingleItemList(templateForumId), null, null)
                    .get(templateForumId);
            // we also need to copy the notifications belonging to the template forum
            if (templateNotifications != null && !templateNotifications.isEmpty()) {
                // Roles are mapped from the template's group to the new group; with no mapper the
                // template's role is reused as is. Roles that map to null are dropped.
                final RoleMapper roleMapper = Acl.getRoleMapper(templateForumGroup, forumGroup);
                final Collection<UserDto> projectMembers = Acl.getGroupUsers(forumGroup);
                final List<ForumNotificationDto> forumNotifications = new ArrayList<ForumNotificationDto>(templateNotifications.size());
                for (final ForumNotificationDto notification : templateNotifications) {
                    if (notification.getRole() != null) {
                        // Copied notifications are always enabled, whatever the template's
                        // notified flag was.
                        final RoleDto role = roleMapper != null ? roleMapper.getRole(notification.getRole()) : notification.getRole();
                        if (role != null) {
                            final ForumNotificationDto forumNotify = new ForumNotificationDto();
                            forumNotify.setForum(forum);
                            forumNotify.setRole(role);
                            forumNotify.setNotified(Boolean.TRUE);
                            forumNotifications.add(forumNotify);
                        }
                    } else if (notification.getUser() != null && projectMembers.contains(notification.getUser())) {
                        // user-based notifications are copied only for members of the new forum's group
                        final ForumNotificationDto forumNotify = new ForumNotificationDto();
                        forumNotify.setForum(forum);
                        forumNotify.setUser(notification.getUser());
                        forumNotify.setNotified(Boolean.TRUE);
                        forumNotifications.add(forumNotify);
                    }
                }
                forumDao.setNotificationConfig(forumNotifications);
            }
        }

        // check whether user still will be able to access the forum... if not, grant the default permissions to 'Project Admin' role
        final EntityCache cache = EntityCache.getInstance(currentUser);
        // A null from the cache put means the current user cannot see the new forum under its
        // permissions. The default 'Project Admin' role permissions are then copied and the put is
        // retried once; a second null is only logged, and the forum is not rolled back.
        if (cache.put(EntityCache.FORUM_TYPE, forum) == null) {
            groupRolePermissionDao.copyDefaultRolePermissionsToCustomUserRole(currentUser, forumGroup, "Project Admin");
            if (cache.put(EntityCache.FORUM_TYPE, forum) == null) {
                log.error("Invalid permissions for " + forum + ": User " + currentUser + " will not be able to see it !");
            }
        }

        eventMulticaster.firePostIdentifiableCreated(currentUser, remoteAddr, forum);
    }

    /**
     * Updates a forum.
     *
     * @param user
     *            user to be responsible for the this operation
     * @param forum
     *            to be updated in the database
     * @throws ChangeVetoedException
     */
    public void update(final UserDto user, final ForumDto forum, final ActionData actionData) throws AccessRightsException, ChangeVetoedException {
        checkAdminPermission(user, forum);

        // The stored forum is checked as well as the submitted one, so a forum cannot be moved
        // into or out of a project where the user lacks 'forum_admin'. An unknown id skips this
        // second check.
        if (forum.getId() != null) {
            final ForumDto storedForum = forumDao.findById(forum.getId());
            if (storedForum != null) {
                checkAdminPermission(user, storedForum);
            }
        }

        final String remoteAddress = getRemoteAddress(actionData);
        final String message = eventMulticaster.firePreIdentifiableUpdated(user, remoteAddress, forum, null);

        if (message != null) {
            log.warn("Update of forum [" + forum + "] denied: " + message);
            throw new ChangeVetoedException(message);
        }

        forumDao.update(forum);
        eventMulticaster.firePostIdentifiableUpdated(user, remoteAddress, forum, null);
    }

    /**
     * Removes the forum
     *
     * @param user
     *            to be responsible for this operation
     * @param forumId
     *            to be removed in the database
     * @throws ChangeVetoedException
     */
    public void delete(final UserDto user, final Integer forumId, final ActionData actionData) throws AccessRightsException, ChangeVetoedException {
        // The lookup is filtered by the user, so an invisible or unknown forum yields null, and
        // validate then rejects it with IllegalArgumentException.
        final ForumDto forum = forumDao.findById(user, forumId);
        checkAdminPermission(user, forum);

        final String remoteAddress = getRemoteAddress(actionData);
        final String message = eventMulticaster.firePreIdentifiableDeleted(user, remoteAddress, forum);

        if (message != null) {
            log.warn("Delete of forum [" + forum + "] denied: " + message);
            throw new ChangeVetoedException(message);
        }

        // Deletion is by id, after the pre-delete listeners have had a chance to veto.
        forumDao.delete(forumId);
        eventMulticaster.firePostIdentifiableDeleted(user, remoteAddress, forum);
    }

    /**
     * Validates the method params
     *
     * @param user
     * @param forum
     *
     * @throws IllegalArgumentException if forum is null or user is unknown
     */
    protected void validate(final UserDto user, final ForumDto forum) throws IllegalArgumentException {
        if (forum == null) {
            throw new IllegalArgumentException("ForumDto must be passed");
        }

        if (user == null || user.getId() == null) {
            throw new IllegalArgumentException("Unknown user cannot access forums");
        }
    }

    /**
     * Find forums by identifier
     *
     * @param user to be used for filtering results
     * @param forumId a valid forum Id
     *
     * @return a valid found forum or null if id is not found or not of accessible type
     */
    public ForumDto findById(final UserDto user, final Integer forumId) {
        return forumDao.findById(user, forumId);
    }

    /**
     * Find forums by identifiers
     *
     * @param ids a valid, non-empty list of forum ids
     * @return a valid list of forums or empty but not null
     */
    public List<ForumDto> findById(final List ids) {
        return forumDao.findById(ids);
    }

    /**
     * Grabs the forums the user has the permission and optional the forums which the user subscribed to.
     *
     * @param user
     *            to be used for filtering results
     * @param forUserId
     *            the user its forums should be returned. If null then user will be used.
     * @param onlySubscribed
     *            if true the user's subscribed only will be returned only
     * @return the forums of the user, filtered by the permissions of user
     */
    public List<ForumDto> findByUser(final UserDto user, final Integer forUserId, final boolean onlySubscribed) {
        List<ForumDto> result = null;
        UserDto aboutUser = null;
        // With no forUserId the caller is the subject. Otherwise only the id is set on a bare
        // UserDto, so the lookups must not need other user fields.
        if (forUserId == null) {
            aboutUser = user;
        } else {
            // Only use the user id
            aboutUser = new UserDto();
            aboutUser.setId(forUserId);
        }
        if (onlySubscribed) {
            // The subscribed branch uses the caller's working set, not that of the subject user.
            final List<ProjectDto> projectIds = projectManager.findByUserWorkingSet(user);
            result = forumDao.findSubscribedForumsByUserId(user, aboutUser.getId(), projectIds);
        } else {
            result = findByUser(aboutUser, onlySubscribed);
            // here we hide the forums belongs to projects the user cannot see
            result = AclForumDtoPermission.permissionFilter(user, result);
        }
        return result;
    }

    /**
     * Grabs the forums which the user has the permission.
     *
     * @param user
     *            to be used for filtering results
     * @param onlySubscribed
     *            if true the user's subscribed only will be returned only
     * @return All the forums which the user has permission to.
     */
    public List<ForumDto> findByUser(final UserDto user, final boolean onlySubscribed) {
        final List<Integer> userForums = findForumIdsByUserAndProject(user, null);
        if (onlySubscribed) {
            return forumDao.findSubscribedForumsByIds(user, userForums);
        } else {
            return forumDao.findById(user, userForums);
        }
    }

    /**
     * Find forums by user, filtering outputs to project specified
     * @param user
     * @param project
     * @return
     */
    public List<ForumDto> findByUserAndProject(final UserDto user, final ProjectDto project) {
        return findById(findForumIdsByUserAndProject(user, project));
    }

    /**
     * Find currently defined forums by identifiers, visible to passed user and belonging to passed project.
     *
     * @param user
     * @param project
     * @return
     */
    public List<Integer> findForumIdsByUserAndProject(final UserDto user, final ProjectDto project) {
        // With no project, the working-set projects are used when there are any. With an empty or
        // null working set, this falls through to the ACL groups of the user across all projects,
        // marked by the projectId -1.
        if (project == null) {

            // without a project, take the forums of the user's working set projects
            final List<ProjectDto> projectIds = projectManager.findByUserWorkingSet(user);

            if (projectIds != null && !projectIds.isEmpty()) {

                final List<ForumDto> forums = forumDao.findByProjectIds(projectIds);
                return PersistenceUtils.grabIds(forums);
            }

        }

        final int projectId = project == null ? -1 : project.getId().intValue();
        final Collection<GroupDto> forumGroups = Acl.getUserGroups(user, 4, projectId, null);
        // The ids are collected from the object ids of the user's forum groups.
        return new GroupHierarchy.ObjectIdCollector(forumGroups);
    }

    public ObjectFilterDto describeFilter(final UserDto user, final GroupDto domain, final String qualifier) {

        // keys and permision names
        StringBuffer permissions = null;
        StringBuffer keys = null;
        // parse qualifier for filter
        if (StringUtils.isNotBlank(qualifier)) {
            final StringTokenizer parser = new StringTokenizer(qualifier, ",");
            while (parser.hasMoreTokens()) {
                final String token = StringUtils.trimToNull(parser.nextToken());
                if (token == null) {
                    continue;
                }
                final PermissionDto permission = Acl.findPermission(token);
                if (permission != null) {
                    if (permissions != null) {
                        permissions.append(", ");
                    } else {
                        permissions = new StringBuffer(qualifier.length());
                    }
                    permissions.append(permission.getDescription());
                } else {
                    if (keys != null) {
                        keys.append(", ");
                    } else {
                        keys = new StringBuffer(qualifier.length());
                    }
                    keys.append(token);
                }
            }
        }

        // Forty characters leave room for the fixed text added around the qualifier.
        final StringBuffer desc = new StringBuffer(40 + (qualifier != null ? qualifier.length() : 0));
        desc.append("Forums");

        // domain is expected to be at least project
        if (domain != null && domain.getProjectId() != null) {
            // {0} is a placeholder that is filled in later with the project.
            desc.append(" in project {0}");
        }

        // conditions: permissions and possible keyname/type
        if (permissions != null) {
            desc.append(" where user has permission \"").append(permissions.toString()).append("\"");
        }
        if (keys != null) {
            desc.append(" with keyname/type in (").append(keys).append(")");
        }

        // done
        return new ObjectFilterDto(null, null, Acl.getParentGroup(domain), desc.toString());
    }

    public List<ForumDto> findForums(final UserDto user, final GroupDto domain, final String qualifier) {
        // The result stays an immutable empty list when there is no user or no permitted group. It
        // is copied before entries are removed.
        List<ForumDto> result = Collections.emptyList();

        if (user != null && user.getId() != null) {
            final Integer projectId = domain != null ? domain.getProjectId() : null;

            // parse qualifier to retrieve permissions and keyname/type constraints
            final List<PermissionDto> permissions = new ArrayList<PermissionDto>(4);
            final List<String> keys = new ArrayList<String>(4);
            if (StringUtils.isNotBlank(qualifier)) {
                final StringTokenizer parser = new StringTokenizer(qualifier, ",");
                while (parser.hasMoreTokens()) {
                    final String token = StringUtils.trimToNull(parser.nextToken());
                    if (token == null) {
                        continue;
                    }
                    final PermissionDto permission = Acl.findPermission(token);
                    if (permission != null) {
                        permissions.add(permission);
                    } else {
                        keys.add(token);
                    }
                }
            }

            // default permissions if not defined
            if (permissions.isEmpty()) {
                // With no permission token, forums are matched where the user holds either view
                // permission.
                permissions.add(Acl.findPermission("message_view"));
                permissions.add(Acl.findPermission("message_view_not_own"));
            }

            // first find forum groups where user has the specified permissions
            final Collection<GroupDto> found = groupRolePermissionDao.findObjectsWhereUserHasPermission(user,
                    Integer.valueOf(4), projectId, permissions, true);
            if (found != null && !found.isEmpty()) {
                // retrieve forums now
                result = forumDao.findById(new GroupHierarchy.ObjectIdCollector(found));
            }

            // remove forums not matching the specified constraints
            if (result != null && !result.isEmpty() && !keys.isEmpty()) {
                result = new ArrayList<ForumDto>(result);
                for (final Iterator<ForumDto> it = result.iterator(); it.hasNext();) {
                    final ForumDto forum = it.next();
                    // A forum is kept when its keyname or its type name matches a key. This
                    // assumes every forum has a type.
                    if (!keys.contains(forum.getKeyName()) && !keys.contains(forum.getType().getName())) {
                        it.remove();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Provides dashboard stats for forums in the project or specific forums passed.
     * Forums where the user has only the 'message_view' permission, but not 'message_view_not_own',
     * are passed as restricted.
     * 
     * @param user
     * @param project
     * @param forumIds
     * @return
     */
    public List<ForumStatsDto> getForumStatsByProjectAndForum(final UserDto user, final ProjectDto project, List<?> forumIds) {
        // A null list means every forum the user can see in the project, or in the working set
        // when no project is given.
        if (forumIds == null) {
            forumIds = this.findForumIdsByUserAndProject(user, project);
        }
        // find all objects (groups) we are looking at (forums)
        // and all related permissions
        final PermissionDto view = Acl.findPermission("message_view");
        final PermissionDto viewNotOwn = Acl.findPermission("message_view_not_own");

        final List<PermissionDto> permissions = new ArrayList<PermissionDto>(2);
        permissions.add(view);
        permissions.add(viewNotOwn);

        // and prepare the result
        final List<GroupDto> forumGroups = groupDao.findByTypeAndObjectId(Integer.valueOf(4), forumIds);
        final List<RoleDto> roles = roleDao.findByGroupAndUserId(forumGroups, user.getId());
        final List<GroupRolePermissionDto> perms = groupRolePermissionDao.findByGroupAndRolePermissionId(forumGroups, roles, permissions);

        final Set<Integer> restrictedForumIdsSet = new HashSet<Integer>();
        final Set<Integer> forumIdsFilterSet = new HashSet<Integer>();
        // Permissions are scanned in DAO order, so view_not_own must win regardless of order: once
        // a forum has it, it is taken out of the restricted set and later plain 'message_view'
        // rows are ignored. A forum with only 'message_view' stays restricted.
        for (GroupRolePermissionDto prm : perms) {
            final Integer forumId = prm.getGroup().getObjectId();
            if (prm.getPermission().equals(viewNotOwn)) {
                restrictedForumIdsSet.remove(forumId);
                forumIdsFilterSet.add(forumId);

            }
            // permission on this forum
            else if (!forumIdsFilterSet.contains(forumId) && prm.getPermission().equals(view)) {
                restrictedForumIdsSet.add(forumId);
                forumIdsFilterSet.add(forumId);
            }
        }

        final List<ForumStatsDto> result = forumDao.getItemStats(user, forumIdsFilterSet, restrictedForumIdsSet);

        return result;

    }

    protected void checkAdminPermission(final UserDto user, final ForumDto forum) throws AccessRightsException {
        validate(user, forum);

        // A forum without a project, or with a project that has no id, is rejected before any
        // permission check, since 'forum_admin' is checked on the project group.
        if (forum.getProject() == null || forum.getProject().getId() == null) {
            final String msg = "Project must be provided";
            final IllegalArgumentException ex = new IllegalArgumentException(msg);

            log.warn("IllegalArgumentException", ex);
            throw ex;
        }

        // A project-level group (type 2) is built from the forum's project, so 'forum_admin' is
        // granted per project, not per forum.
        final GroupDto project = new GroupDto(forum.getProject().getGroupId(), Integer.valueOf(2), forum.getProject().getId(),
                forum.getProject().getId());
        if (!Acl.hasUserPermission(user, "forum_admin", project)) {
            final String msg = "No forum admin permission on project-id: " + forum.getProject().getId();
            throw new AccessRightsException(msg);
        }
    }

    /**
     *
     * @param user
     * @param forum
     * @param permissionName
     * @return
     */
    public boolean hasPermission(final UserDto user, final ForumDto forum, final String permissionName) {
        // A null user, a null forum or an unsaved forum never has a permission.
        if (user == null || forum == null || forum.getId() == null) {
            return false;
        }

        // Forum permissions are checked on the forum's own group, type 4, keyed by the forum id.
        final GroupDto forumGroup = new GroupDto(null, 4, forum.getId());
        return Acl.hasUserPermission(user, permissionName, forumGroup);
    }

    public void setForumDao(final ForumDao forumDao) {
        this.forumDao = forumDao;
    }

    /**
     * @param projectManager the projectManager to set
     */
    public void setProjectManager(final ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    public void setGroupDao(GroupDao groupDao) {
        this.groupDao = groupDao;
    }

    public void setGroupRolePermissionDao(final GroupRolePermissionDao groupRolePermissionDao) {
        this.groupRolePermissionDao = groupRolePermissionDao;
    }

    public void setRoleDao(final RoleDao roleDao) {
        this.roleDao = roleDao;
    }

    /**
     * @param licenseCode
     *            The license code object to decide whether the 'Forums' module is enabled
     */
    public void setLicenseCode(final LicenseCode licenseCode) {
        this.licenseCode = licenseCode;
    }

    /**
     * @return The License code used in Forum manager
     */
    @Override
    public LicenseCode getLicenseCode() {
        return licenseCode;
    }

    public EventMulticaster getEventMulticaster() {
        return eventMulticaster;
    }

    public void setEventMulticaster(EventMulticaster eventMulticaster) {
        this.eventMulticaster = eventMulticaster;
    }

    protected static String getRemoteAddress(ActionData actionData) {
        // When there is no action data or request, the address is null.
        return actionData != null && actionData.getRequest() != null ? actionData.getRequest().getRemoteAddr() : null;
    }

}
