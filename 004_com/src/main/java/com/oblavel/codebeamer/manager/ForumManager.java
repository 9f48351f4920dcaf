/*
 * Manages forums: it creates, updates and deletes them with access checks, and it answers queries
 * for the forums a user may see and their message statistics. Each change follows the same path:
 * checkAdminPermission runs validate and a project check, then a vetoable pre-event fires, then
 * the DAO stores the change, then a post-event fires. Create also sets up the forum's permission
 * group (group type 4 keyed by forum id). From a template forum it can copy field values, role
 * permissions and notification settings. Reads resolve forum ids through group permissions on
 * "message_view" and "message_view_not_own". All collaborators come from setters on the shared
 * singleton.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.Event;
import com.oblavel.codebeamer.event.ForumListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.PermissionDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumNotificationDto;
import com.oblavel.codebeamer.persistence.dto.ForumStatsDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.RoleMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The licenseCode and eventMulticaster fields used below are not declared here, so they come from
 * AbstractEntityManagerImpl.
 */
public class ForumManager extends AbstractEntityManagerImpl {

    private static final Logger log = Logger.getLogger(ForumManager.class);
    /**
     * Fired twice for each create. With true it fires before anything is stored, and a non-null
     * message from fire vetoes the create. With false it fires after the forum and its group
     * exist, and its result is ignored.
     */
    public static final Event<ForumListener, BaseEvent<ForumDto, Void, Void>> Created = new Event<ForumListener, BaseEvent<ForumDto, Void, Void>>(
            ForumListener.class) {
        @Override
        public void notify(ForumListener listener, BaseEvent<ForumDto, Void, Void> event) throws VetoException {
            listener.forumCreated(event);
        }
    };
    /**
     * update passes the same forum object as both of the event's forum arguments, so listeners get
     * no separate prior state from it.
     */
    public static final Event<ForumListener, BaseEvent<ForumDto, ForumDto, Void>> Updated = new Event<ForumListener, BaseEvent<ForumDto, ForumDto, Void>>(
            ForumListener.class) {
        @Override
        public void notify(ForumListener listener, BaseEvent<ForumDto, ForumDto, Void> event) throws VetoException {
            listener.forumUpdated(event);
        }
    };
    public static final Event<ForumListener, BaseEvent<ForumDto, Void, Void>> Deleted = new Event<ForumListener, BaseEvent<ForumDto, Void, Void>>(
            ForumListener.class) {
        @Override
        public void notify(ForumListener listener, BaseEvent<ForumDto, Void, Void> event) throws VetoException {
            listener.forumDeleted(event);
        }
    };

    /**
     * Created eagerly. The DAO and manager fields stay null until the setters are called on this
     * instance, so every method except getRemoteAddress needs them wired first.
     */
    private static ForumManager instance = new ForumManager();

    private ForumDao forumDao;
    private ProjectManager projectManager;
    private GroupDao groupDao;
    private RoleDao roleDao;
    private GroupRolePermissionDao groupRolePermissionDao;
    private PermissionDao permissionDao;

    /**
     * Protected, so subclasses can extend the class; other callers use getInstance.
     */
    protected ForumManager() {
    }

    public static ForumManager getInstance() {
        return instance;
    }

    public void create(UserDto user, ForumDto forum, ActionData actionData) throws AccessRightsException, ChangeVetoedException {
        // A null template id means no template data is copied.
        create(user, forum, actionData, null);
    }

    public void create(UserDto user, ForumDto forum, ActionData actionData, Integer templateForumId) throws AccessRightsException, ChangeVetoedException {
        // A null licenseCode skips the module check entirely. Otherwise a disabled "forums" module
        // blocks the create before any other work.
        if (licenseCode != null && !licenseCode.isEnabled("forums")) {
            throw new AccessRightsException("Module 'Forums' is not enabled in " + licenseCode.getType());
        }
        // Any id the caller put on the DTO is discarded, so the forum is always stored as a new
        // one.
        forum.setId(null);
        // Throws for a missing project or missing forum admin permission. It returns false only
        // for the anonymous user, and then the create is skipped without an exception.
        boolean authorized = checkAdminPermission(user, forum);
        if (!authorized) {
            log.warn("Ignoring create() by anonymous user");
            return;
        }

        ForumDto templateForum = null;
        // Ids of zero or below are treated the same as no template. An id that is not found stops
        // the create with an IllegalArgumentException, so nothing is stored.
        if (templateForumId != null && templateForumId.intValue() > 0) {
            templateForum = forumDao.findById(templateForumId);
            if (templateForum == null) {
                log.error("Template forum (id: " + templateForumId + ") not found");
                throw new IllegalArgumentException("Template forum (id: " + templateForumId + ") not found");
            }
            // If the forum data not set from the request parameters, we copy the value from the template forum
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
            // Description and its format are copied together so the template text is rendered with
            // its own format.
            if (StringUtils.isBlank(forum.getDescription())) {
                forum.setDescription(templateForum.getDescription());
                forum.setDescriptionFormat(templateForum.getDescriptionFormat());
            }
        }

        forum.setCreatedBy(user);
        // Without actionData, both Created events carry a null request.
        HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
        // The veto check runs before forumDao.create, so a vetoed forum leaves nothing in storage.
        String message = eventMulticaster.fire(Created, new BaseEvent<ForumDto, Void, Void>(true, forum, user, request));
        if (message != null) {
            log.warn("Create of forum [" + forum + "] denied: " + message);
            throw new ChangeVetoedException(message);
        }

        // From here on the forum must carry its stored id, because the group lookup and creation
        // below key on forum.getId().
        forumDao.create(forum);

        GroupDto forumGroup = createForumGroup(forum);
        GroupDto templateForumGroup = null;
        if (templateForum != null) {
            // A template forum without a group is only logged. The new forum then keeps its
            // default permissions, and no notifications are copied.
            templateForumGroup = groupDao.findByTypeAndObjectId(Integer.valueOf(4), templateForumId);
            if (templateForumGroup == null) {
                log.error("Couldn't find group for forum (id: " + templateForumId + ")");
            }
        }

        if (templateForum != null && templateForumGroup != null) {
            groupRolePermissionDao.copy(templateForumGroup, forumGroup, null);

            // The DAO returns a map keyed by forum id. Asking for a single id and reading that key
            // yields the template's list, or null if it has none.
            List<ForumNotificationDto> templateNotifications = forumDao.findForumNotifications(PersistenceUtils.createSingleItemList(templateForumId), null, null).get(templateForumId);
            if (templateNotifications != null && !templateNotifications.isEmpty()) {
                // a mapper is only needed, if the template forum is in another project
                RoleMapper roleMapper = IdentifiableDto.compareInteger(templateForum.getProject().getId(), forum.getProject().getId()) != 0 ? new RoleMapper(forum.getProject().getId()) : null;
                // Only members of the new forum's project can keep user notifications. A null
                // member collection becomes an empty set, which drops every user entry.
                Collection<UserDto> projectMembers = projectManager.findMemberUsers(Collections.singletonList(forum.getProject()), null).get(forum.getProject().getId());
                if (projectMembers == null) {
                    projectMembers = Collections.emptySet();
                }
                List<ForumNotificationDto> forumNotifications = new ArrayList<ForumNotificationDto>(templateNotifications.size());
                // Role entries are kept when their role exists in the target project (or maps
                // there). User entries are kept only for project members, and entries with neither
                // role nor user are skipped. Each copy is marked notified TRUE, whatever the
                // template entry held.
                for (ForumNotificationDto notification : templateNotifications) {
                    if (notification.getRole() != null) {
                        RoleDto role = roleMapper != null ? roleMapper.getRole(notification.getRole()) : notification.getRole();
                        if (role != null) {
                            ForumNotificationDto forumNotify = new ForumNotificationDto();
                            forumNotify.setForum(forum);
                            forumNotify.setRole(role);
                            forumNotify.setNotified(Boolean.TRUE);
                            forumNotifications.add(forumNotify);
                        }
                    } else if (notification.getUser() != null) {
                        if (projectMembers.contains(notification.getUser())) {
                            ForumNotificationDto forumNotify = new ForumNotificationDto();
                            forumNotify.setForum(forum);
                            forumNotify.setUser(notification.getUser());
                            forumNotify.setNotified(Boolean.TRUE);
                            forumNotifications.add(forumNotify);
                        }
                    }
                }
                // Runs only when the template had notifications. A template with none leaves the
                // new forum's notification config untouched.
                forumDao.setNotificationConfig(forumNotifications);
            }
        }

        EntityCache cache = EntityCache.getInstance(user);
        // A null result from put is treated as the creator lacking rights to see the forum. The
        // creator's "Project Admin" role then gets the default permissions on the forum group, and
        // the put is retried once. A second null is only logged.
        if (cache.put(EntityCache.FORUM_TYPE, forum) == null) {
            groupRolePermissionDao.copyDefaultRolePermissionsToCustomUserRole(user, forumGroup, "Project Admin");
            if (cache.put(EntityCache.FORUM_TYPE, forum) == null) {
                log.error("Invalid permissions for " + forum + ": User " + user + " will not be able to see it !");
            }
        }

        eventMulticaster.fire(Created, new BaseEvent<ForumDto, Void, Void>(false, forum, user, request));
    }

    /**
     * Unlike create, no license check runs here. The forum must already carry its project, because
     * checkAdminPermission rejects a forum without one.
     */
    public void update(UserDto user, ForumDto forum, ActionData actionData) throws AccessRightsException, ChangeVetoedException {
        boolean authorized = checkAdminPermission(user, forum);
        if (!authorized) {
            log.warn("Ignoring update() by anonymous user");
            return;
        }

        HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
        // A veto throws ChangeVetoedException before forumDao.update, so the stored forum stays
        // unchanged.
        String message = eventMulticaster.fire(Updated, new BaseEvent<ForumDto, ForumDto, Void>(true, forum, forum, user, request));
        if (message != null) {
            log.warn("Update of forum [" + forum + "] denied: " + message);
            throw new ChangeVetoedException(message);
        }

        forumDao.update(forum);

        eventMulticaster.fire(Updated, new BaseEvent<ForumDto, ForumDto, Void>(false, forum, forum, user, request));
    }

    public void delete(UserDto user, Integer forumId, ActionData actionData) throws AccessRightsException, ChangeVetoedException {
        // The forum is loaded with the user, so its project is known for the admin check. If no
        // forum is returned, validate throws IllegalArgumentException.
        ForumDto forum = forumDao.findById(user, forumId);
        boolean authorized = checkAdminPermission(user, forum);
        if (!authorized) {
            log.warn("Ignoring delete() by anonymous user");
            return;
        }

        HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
        String message = eventMulticaster.fire(Deleted, new BaseEvent<ForumDto, Void, Void>(true, forum, user, request));
        if (message != null) {
            log.warn("Delete of forum [" + forum + "] denied: " + message);
            throw new ChangeVetoedException(message);
        }

        // Deletes by the id argument. The loaded forum object is only used for the checks and
        // events.
        forumDao.delete(forumId);

        eventMulticaster.fire(Deleted, new BaseEvent<ForumDto, Void, Void>(false, forum, user, request));
    }

    /**
     * Throws for a null forum, or for a null user or one without an id. It returns false only when
     * the user equals the configured anonymous user, which callers treat as a silent no-op.
     */
    protected boolean validate(UserDto user, ForumDto forum) throws IllegalArgumentException {
        if (forum == null) {
            throw new IllegalArgumentException("ForumDto must be passed");
        } else if (user == null || user.getId() == null) {
            throw new IllegalArgumentException("Unknown user cannot access forums");
        }

        return !IdentifiableDto.equals(user, Config.getAnonymousUser());
    }

    public ForumDto findById(UserDto user, Integer forumId) {
        return forumDao.findById(user, forumId);
    }

    public List<ForumDto> findById(List forumIds) {
        return forumDao.findById(forumIds);
    }

    /**
     * When forUserId is given, a bare UserDto holding only that id stands in for the subject. For
     * example, forUserId 7 looks up forums for user 7, while user still decides what is loaded and
     * which working set is used.
     */
    public List<ForumDto> findByUser(UserDto user, Integer forUserId, boolean onlySubscribed) {
        UserDto aboutUser = null;
        if (forUserId == null) {
            aboutUser = user;
        } else {
            aboutUser = new UserDto();
            aboutUser.setId(forUserId);
        }
        List<ForumDto> result = null;
        // The subscribed branch scopes the search to the caller's project working set, not the
        // subject's.
        if (onlySubscribed) {
            List<ProjectDto> projectIds = projectManager.findByUserWorkingSet(user);
            result = forumDao.findSubscribedForumsByUserId(user, aboutUser.getId(), projectIds);
        } else {
            // Here onlySubscribed is always false, so this yields the subject's forums. The ids
            // are then reloaded through forumDao with the calling user.
            result = findByUser(aboutUser, onlySubscribed);
            result = forumDao.findById(user, PersistenceUtils.grabIds(result));
        }
        return result;
    }

    public List<ForumDto> findByUser(UserDto user, boolean onlySubscribed) {
        // A null project makes the working set, when non-empty, decide the forums.
        List<Integer> userForums = findForumIdsByUserAndProject(user, null);
        if (onlySubscribed) {
            return forumDao.findSubscribedForumsByIds(user, userForums);
        } else {
            return forumDao.findById(user, userForums);
        }
    }

    public List<ForumDto> findByUserAndProject(UserDto user, ProjectDto project) {
        return findById(findForumIdsByUserAndProject(user, project));
    }

    public List<Integer> findForumIdsByUserAndProject(UserDto user, ProjectDto project) {
        // With no project and a non-empty working set, every forum of those projects is returned,
        // and the permission query below is skipped.
        if (project == null) { // try to find the forums by the project working set first
            List<ProjectDto> projectIds = projectManager.findByUserWorkingSet(user);
            if (projectIds != null && !projectIds.isEmpty()) {
                List<ForumDto> forums = forumDao.findByProjectIds(projectIds);
                return PersistenceUtils.grabIds(forums);
            }
        }
        // -1 is what is passed to the permission query when no project is given.
        int projectId = project == null ? -1 : project.getId();
        List<PermissionDto> permissions = new ArrayList<PermissionDto>(2);
        permissions.add(permissionDao.findByName("message_view"));
        permissions.add(permissionDao.findByName("message_view_not_own"));
        // Returns the object ids of forum groups where the user holds either view permission.
        // ObjectIdCollector is returned directly as the List<Integer> result.
        Collection<GroupDto> forumGroups = groupRolePermissionDao.findObjectsWhereUserHasPermission(user, Integer.valueOf(4), Integer.valueOf(projectId), permissions, true);
        return new GroupHierarchy.ObjectIdCollector(forumGroups);
    }

    public List<ForumDto> findForums(UserDto user, GroupDto domain, String qualifier) {
        // A null user or one without an id gets this empty list, and no query runs.
        List<ForumDto> result = Collections.emptyList();

        if (user != null && user.getId() != null) {
            Integer projectId = (domain != null) ? domain.getProjectId() : null;

            List<PermissionDto> permissions = new ArrayList<PermissionDto>(4);
            List<String> keys = new ArrayList<String>(4);

            // Each comma-separated token that names a known permission becomes a permission
            // filter, and any other token becomes a key-or-type filter. For example,
            // "message_view, General" gives permission message_view and key "General".
            if (StringUtils.isNotBlank(qualifier)) {
                // allow multiple permissions
                StringTokenizer parser = new StringTokenizer(qualifier, ",");
                while (parser.hasMoreTokens()) {
                    String token = StringUtils.trimToNull(parser.nextToken());
                    if (token != null) {
                        PermissionDto permission = permissionDao.findByName(token);
                        if (permission != null) {
                            permissions.add(permission);
                        } else {
                            keys.add(token);
                        }
                    }
                }
            }

            // Tokens that named no permission still count as keys, so a qualifier made only of
            // keys searches with the two view permissions.
            if (permissions.isEmpty()) {
                // No permission(s) specified, use defaults
                permissions.add(permissionDao.findByName("message_view"));
                permissions.add(permissionDao.findByName("message_view_not_own"));
            }

            Collection<GroupDto> found = groupRolePermissionDao.findObjectsWhereUserHasPermission(user, Integer.valueOf(4), projectId, permissions, true);
            if (found != null && !found.isEmpty()) {
                result = forumDao.findById(new GroupHierarchy.ObjectIdCollector(found));
            }

            // filter by requested key name or type name
            if (result != null && !result.isEmpty() && !keys.isEmpty()) {
                // Copied into an ArrayList so the iterator's remove acts on a local list, not on
                // the one forumDao returned.
                result = new ArrayList<ForumDto>(result);
                for (Iterator<ForumDto> it = result.iterator(); it.hasNext(); ) {
                    ForumDto forum = it.next();
                    // A forum stays when either its key name or its type name equals a requested
                    // key.
                    if (!keys.contains(forum.getKeyName()) && !keys.contains(forum.getType().getName())) {
                        it.remove();
                    }
                }
            }
        }

        return result;
    }

    public List<ForumStatsDto> getForumStatsByProjectAndForum(UserDto user, ProjectDto project, List<?> forumIds) {
        if (forumIds == null) {
            // With no ids given, the forums visible to the user in the project (or working set)
            // are used.
            forumIds = findForumIdsByUserAndProject(user, project);
        }
        PermissionDto view = permissionDao.findByName("message_view");
        PermissionDto viewNotOwn = permissionDao.findByName("message_view_not_own");

        List<PermissionDto> permissions = new ArrayList<PermissionDto>(2);
        permissions.add(view);
        permissions.add(viewNotOwn);

        List<GroupDto> forumGroups = groupDao.findByTypeAndObjectId(Integer.valueOf(4), forumIds);
        // the roles of the user in the projects of the forums
        Set<RoleDto> userRoles = new HashSet<RoleDto>();
        Set<Integer> projectIds = new HashSet<Integer>();
        for (GroupDto forumGroup : forumGroups) {
            // projectIds.add returns false for a project already seen, so member roles are fetched
            // once per distinct project.
            if (forumGroup.getProjectId() != null && projectIds.add(forumGroup.getProjectId())) {
                userRoles.addAll(projectManager.getProjectMemberRoles(user, new ProjectDto(forumGroup.getProjectId(), null), user, false));
            }
        }
        List<RoleDto> roles = new ArrayList<RoleDto>(userRoles);
        List<GroupRolePermissionDto> perms = groupRolePermissionDao.findByGroupAndRolePermissionId(forumGroups, roles, permissions);
        Set<Integer> restrictedForumIdsSet = new HashSet<Integer>();
        Set<Integer> forumIdsFilterSet = new HashSet<Integer>();
        // "message_view_not_own" wins over "message_view" in either order. Take rows [view,
        // viewNotOwn] for forum 5: view puts 5 in both sets, then viewNotOwn removes it from
        // restricted. Reversed, viewNotOwn adds 5 to the filter first and the view row is then
        // skipped. Forums with neither row appear in no set.
        for (GroupRolePermissionDto prm : perms) {
            Integer forumId = prm.getGroup().getObjectId();
            if (prm.getPermission().equals(viewNotOwn)) {
                restrictedForumIdsSet.remove(forumId);
                forumIdsFilterSet.add(forumId);
            } else if (!forumIdsFilterSet.contains(forumId)) {
                if (prm.getPermission().equals(view)) {
                    restrictedForumIdsSet.add(forumId);
                    forumIdsFilterSet.add(forumId);
                }
            }
        }
        // The filter set holds every forum with either permission. The restricted set is the part
        // that has only "message_view".
        return forumDao.getItemStats(user, forumIdsFilterSet, restrictedForumIdsSet);
    }

    /**
     * Checks if the user has forum admin permissions on the forum's project.
     *
     * @return false if the user is the anonymous user
     * @throws AccessRightsException if the user has no forum admin permission on the project
     */
    protected boolean checkAdminPermission(UserDto user, ForumDto forum) throws AccessRightsException {
        // validate runs first, so a null forum or unknown user fails before the project is read.
        boolean result = validate(user, forum);

        // Logged with its stack trace at warn level before being thrown.
        if (forum.getProject() == null || forum.getProject().getId() == null) {
            String msg = "Project must be provided";
            IllegalArgumentException ex = new IllegalArgumentException(msg);
            log.warn("IllegalArgumentException", ex);
            throw ex;
        }

        // The check uses the per-user EntityCache, asking for forum_admin on the forum's project.
        if (!EntityCache.getInstance(user).hasPermission(forum.getProject(), ProjectPermission.forum_admin)) {
            String msg = "No forum admin permission on project-id: " + forum.getProject().getId();
            throw new AccessRightsException(msg);
        }

        return result;
    }

    public boolean hasPermission(UserDto user, ForumDto forum, String permissionName) {
        if (user != null && forum != null && forum.getId() != null) {
            // Looks up the forum's group, type 4, by the forum id. Unsaved forums and null
            // arguments give false; a blank permission name or "any" means any permission.
            GroupDto forumGroup = groupDao.findByTypeAndObjectId(Integer.valueOf(4), forum.getId());
            // A name that resolves to no permission puts null in the singleton list, and the check
            // below then returns false rather than querying.
            List<PermissionDto> permissions = StringUtils.isBlank(permissionName) || "any".equalsIgnoreCase(permissionName) ? null : Collections.singletonList(permissionDao.findByName(permissionName));
            return forumGroup != null && !(permissions != null && permissions.get(0) == null)
                    && !groupRolePermissionDao.findUserGroupPermissions(user, forumGroup, permissions, true).isEmpty();
        }
        return false;
    }

    /**
     * These setters are the only way the collaborators get assigned, and each one replaces the
     * shared singleton's reference.
     */
    public void setForumDao(ForumDao forumDao) {
        this.forumDao = forumDao;
    }

    public void setProjectManager(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    public void setGroupDao(GroupDao groupDao) {
        this.groupDao = groupDao;
    }

    public void setGroupRolePermissionDao(GroupRolePermissionDao groupRolePermissionDao) {
        this.groupRolePermissionDao = groupRolePermissionDao;
    }

    public void setRoleDao(RoleDao roleDao) {
        this.roleDao = roleDao;
    }

    public void setPermissionDao(PermissionDao permissionDao) {
        this.permissionDao = permissionDao;
    }

    /**
     * Returns the permission group (type 4) of a forum, creating it with the default permissions of the project roles, if there is none yet.
     */
    protected GroupDto createForumGroup(ForumDto forum) {
        // The lookup comes first, so calling this for a forum that already has a group returns
        // that group without assigning permissions again. A new group gets the forum id as object
        // id and the forum's project id.
        GroupDto group = groupDao.findByTypeAndObjectId(Integer.valueOf(4), forum.getId());
        if (group == null) {
            group = new GroupDto(null, Integer.valueOf(4), forum.getId(), forum.getProject().getId());
            groupDao.create(group);
            groupRolePermissionDao.assignDefaultPermissions(group, projectManager.getDefinedRoles(forum.getProject().getId()), null);
        }
        return group;
    }

    protected static String getRemoteAddress(ActionData actionData) {
        // Returns null when actionData or its request is null.
        return actionData != null && actionData.getRequest() != null ? actionData.getRequest().getRemoteAddr() : null;
    }
}
