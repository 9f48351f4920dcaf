/*
 * Stores activity log entries and reads them back through named statements run by the inherited
 * create, batch and findList helpers. Entries pass through check, which validates them and fills
 * defaults, before a single insert or a batch insert. getLogEntries narrows the requested projects
 * and entity type ids to what the user's project roles and the injected DAOs allow, places the
 * allowed id lists in one parameter map, then resolves the rows through a per-user EntityCache.
 * The trend and most-active queries group rows by project over an optional date range, and the
 * collaborator DAOs must be set through the setters before getLogEntries runs for a user with an
 * id.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ActivityLogDao;
import com.oblavel.codebeamer.persistence.dao.BuildDao;
import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.PermissionDao;
import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Activity log DAO
 */
public class ActivityLogDaoImpl extends AbstractDao implements ActivityLogDao {

    /**
     * Created eagerly when the class loads with every collaborator null, so the setters below must
     * wire it before it is used.
     */
    private static final ActivityLogDao instance = new ActivityLogDaoImpl();

    private PermissionDao permissionDao;
    private ForumDao forumDao;
    private TrackerDao trackerDao;
    /**
     * Typed as the implementation class because getLogEntries calls its addUserViewRestrictions.
     */
    private TrackerItemDaoImpl trackerItemDao;
    private ScmRepositoryDao scmRepositoryDao;
    private BuildDao buildDao;

    /**
     * Required default constructor
     */
    protected ActivityLogDaoImpl() {
    }

    /**
     * Returns this singleton instance.
     */
    public static ActivityLogDao getInstance() {
        return instance;
    }

    /**
     * Set permission DAO.
     */
    public void setPermissionDao(PermissionDao permissionDao) {
        this.permissionDao = permissionDao;
    }

    /**
     * Set forum DAO.
     */
    public void setForumDao(ForumDao forumDao) {
        this.forumDao = forumDao;
    }

    /**
     * Set tracker DAO.
     */
    public void setTrackerDao(TrackerDao trackerDao) {
        this.trackerDao = trackerDao;
    }

    /**
     * Set tracker item DAO impl.
     */
    public void setTrackerItemDao(TrackerItemDaoImpl trackerItemDao) {
        this.trackerItemDao = trackerItemDao;
    }

    /**
     * Set SCM repository DAO.
     */
    public void setScmRepositoryDao(ScmRepositoryDao scmRepositoryDao) {
        this.scmRepositoryDao = scmRepositoryDao;
    }

    /**
     * Set build DAO.
     */
    public void setBuildDao(BuildDao buildDao) {
        this.buildDao = buildDao;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean check(ActivityLogEntryDto<?> entry) {
        // An entry missing its user, user id, type id, id or project is rejected, and both create
        // methods then drop it silently without raising an error.
        if (entry == null
                || entry.getUser() == null || entry.getUser().getId() == null
                || entry.getTypeId() == null || entry.getId() == null
                || entry.getProject() == null) {
            return false;
        }
        // check changes the caller's entry: a missing timestamp becomes the current time and a
        // missing type becomes Create.
        if (entry.getAt() == null) {
            entry.setAt(new Date());
        }
        if (entry.getType() == null) {
            entry.setType(ActivityLogEntryDto.Type.Create);
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void create(ActivityLogEntryDto<?> entry) {
        if (check(entry)) {
            create("createLogEntry", entry);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void create(Collection<? extends ActivityLogEntryDto<?>> entries) {
        if (entries != null && entries.size() > 0) {
            List<ActivityLogEntryDto<?>> checked = new ArrayList<ActivityLogEntryDto<?>>(entries.size());
            for (ActivityLogEntryDto<?> entry : entries) {
                if (check(entry)) {
                    checked.add(entry);
                }
            }
            // Runs even when every entry failed check, in which case batch receives an empty list.
            batch(1, "createLogEntry", checked);
        }
    }

    /**
     * {@inheritDoc}
     */
    public List<ActivityLogEntryDto<?>> getLogEntries(UserDto user, Collection<?> projects,
            Date from, Date until, Map<Integer, Collection<Integer>> filter, int pageNo, int pageSize) {
        // Stays empty when there are no project ids, the filter is empty, or from is not strictly
        // before until, so equal bounds return nothing; either bound may be null for an open-ended
        // range.
        List<ActivityLogEntryDto<?>> result = Collections.emptyList();
        List<Integer> projectIds = PersistenceUtils.grabIds(projects);
        if (projectIds != null && projectIds.size() > 0
                && filter != null && filter.size() > 0 && (from == null || until == null || from.before(until))) {
            EntityCache cache = EntityCache.getInstance(user);
            // A copy, so the removals below never touch the caller's filter; because this same
            // list goes into params, those removals also change what the query receives.
            List<Integer> typeIds = new ArrayList<Integer>(filter.keySet());
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("projectIds", projectIds);
            params.put("after", from);
            params.put("before", until);
            params.put("typeIds", typeIds);
            if (filter.containsKey(EntityCache.ARTIFACT_TYPE)) {
                params.put("artifactTypes", PersistenceUtils.grabIds(filter.get(EntityCache.ARTIFACT_TYPE)));
            }
            // With no user or no user id, none of the role or permission parameters are added and
            // the query runs with only projects, dates and types.
            if (user != null && user.getId() != null) {
                Map<Integer, List<RoleDto>> projectRoles = cache.getUserProjectRoles(projectIds);
                Set<Integer> roleIds = new TreeSet<Integer>();
                // Prunes projectIds in place, and the params map holds this same list, so the
                // query sees only the projects where the user has a role. For example, projects 1,
                // 2 and 3 with roles only in 1 and 3 leave 1 and 3, and roleIds collects the role
                // ids from both.
                for (Iterator<Integer> pit = projectIds.iterator(); pit.hasNext(); ) {
                    Integer projectId = pit.next();
                    List<RoleDto> roles = projectRoles.get(projectId);
                    if (roles != null && roles.size() > 0) {
                        for (RoleDto role : roles) {
                            roleIds.add(role.getId());
                        }
                    } else {
                        pit.remove();
                    }
                }
                // Ending here avoids building any of the permission lists when no project is
                // visible.
                if (projectIds.isEmpty() || roleIds.isEmpty()) {
                    return Collections.emptyList(); // no visible projects
                }
                cache.getUserPermissions(EntityCache.PROJECT_TYPE, projectIds);
                params.put("userId", user.getId());
                params.put("roles", new ArrayList<Integer>(roleIds));
                if (filter.containsKey(EntityCache.ARTIFACT_TYPE)) {
                    // Adds the id of the permission named document_open, looked up only when
                    // artifacts were requested.
                    params.put("artifactPermission", permissionDao.findByName("document_open").getId());
                }
                if (filter.containsKey(EntityCache.TRACKER_TYPE)
                        || filter.containsKey(EntityCache.TRACKER_ITEM_TYPE)) {
                    // The tracker ids of all remaining projects go through
                    // addUserViewRestrictions, which also receives the parameter map.
                    Collection<Integer> trackerIds = trackerItemDao.addUserViewRestrictions(user,
                            PersistenceUtils.grabIds(trackerDao.findByProjectIds(projectIds)), params);
                    if (trackerIds != null && trackerIds.size() > 0) {
                        params.put("trackerPermission", trackerIds);
                    } else {
                        // When no tracker is visible, both tracker types leave typeIds so the
                        // query never matches them.
                        typeIds.remove(EntityCache.TRACKER_TYPE);
                        typeIds.remove(EntityCache.TRACKER_ITEM_TYPE);
                    }
                }
                if (filter.containsKey(EntityCache.FORUM_TYPE) || filter.containsKey(EntityCache.FORUM_POST_TYPE)) {
                    List<Integer> forumIds = PersistenceUtils.grabIds(forumDao.findByProjectIds(user, projectIds));
                    if (forumIds != null && forumIds.size() > 0) {
                        params.put("forumPermission", forumIds);
                        if (filter.containsKey(EntityCache.FORUM_POST_TYPE)) {
                            // Collects forums where the user lacks message_view_not_own;
                            // restrictedForum is added only when at least one exists.
                            List<Integer> restricted = new ArrayList<Integer>(forumIds.size());
                            for (Integer forumId : forumIds) {
                                Set<String> forumPermits = cache.getUserPermissions(EntityCache.FORUM_TYPE, forumId);
                                if (!forumPermits.contains("message_view_not_own")) { // view only own posts
                                    restricted.add(forumId);
                                }
                            }
                            if (restricted.size() > 0) {
                                params.put("restrictedForum", restricted);
                            }
                        }
                    } else {
                        typeIds.remove(EntityCache.FORUM_TYPE);
                        typeIds.remove(EntityCache.FORUM_POST_TYPE);
                    }
                }
                if (filter.containsKey(14)) {
                    // The repository lookup happens only when type 14 is in the filter.
                    List<Integer> repositoryIds = PersistenceUtils.grabIds(scmRepositoryDao.findByProjects(user, projectIds));
                    if (repositoryIds != null && repositoryIds.size() > 0) {
                        params.put("commitPermission", repositoryIds);
                    } else {
                        // Integer.valueOf makes List.remove delete the value 14 rather than the
                        // element at index 14.
                        typeIds.remove(Integer.valueOf(14));
                    }
                }
                if (filter.containsKey(EntityCache.BUILD_TYPE) || filter.containsKey(16)) {
                    List<Integer> buildIds = PersistenceUtils.grabIds(buildDao.findByProjects(user, projectIds));
                    if (buildIds != null && buildIds.size() > 0) {
                        params.put("buildPermission", buildIds);
                    } else {
                        typeIds.remove(EntityCache.BUILD_TYPE);
                        // The same boxing here removes the value 16, not an index.
                        typeIds.remove(Integer.valueOf(16));
                    }
                }
            }
            // If every requested type was removed above, no query runs and the empty list is
            // returned.
            if (typeIds.size() > 0) {
                result = findList("findRecentActivities", params, pageNo, pageSize);
                if (result != null && result.size() > 0) {
                    // The cache's current options for three types are saved first, so the finally
                    // block can restore them even if resolve throws.
                    EnumSet<EntityCache.Option> artifactOptions = cache.getOptions(EntityCache.ARTIFACT_TYPE);
                    EnumSet<EntityCache.Option> trackerItemOptions = cache.getOptions(EntityCache.TRACKER_ITEM_TYPE);
                    EnumSet<EntityCache.Option> buildLogOptions = cache.getOptions(Integer.valueOf(16));
                    try {
                        cache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag));
                        cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag));
                        cache.setOptions(Integer.valueOf(16), EnumSet.of(EntityCache.Option.TruncateLOBs));
                        cache.resolve(result, true, false);
                    } finally {
                        cache.setOptions(EntityCache.ARTIFACT_TYPE, artifactOptions);
                        cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, trackerItemOptions);
                        cache.setOptions(Integer.valueOf(16), buildLogOptions);
                    }
                    // Each entry's user is replaced with the instance the cache returns for it.
                    for (ActivityLogEntryDto<?> entry : result) {
                        entry.setUser(cache.getUser(entry.getUser()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public Map<Integer, SortedMap<Date, Integer>> getActivityTrend(Collection<?> projects, Date from, Date until) {
        Map<Integer, SortedMap<Date, Integer>> result = Collections.emptyMap();
        List<Integer> projIds = PersistenceUtils.grabIds(projects);
        // The same empty-input and date-range rule as getLogEntries applies here.
        if (projIds != null && projIds.size() > 0 && (from == null || until == null || from.before(until))) {
            Map<String, Object> params = new HashMap<String, Object>(8);
            params.put("projectIds", projIds);
            params.put("after", from);
            params.put("before", until);
            // Type 16 rows are left out of the trend.
            params.put("excludeTypeIds", Collections.singletonList(16));

            List<ActivityLogEntryDto<?>> activities = findList("findProjectActivityTrend", params);
            if (activities != null && activities.size() > 0) {
                result = new HashMap<Integer, SortedMap<Date, Integer>>(projIds.size());
                for (ActivityLogEntryDto<?> activity : activities) {
                    // Rows are grouped by their id. Within each group, a row's at value is the
                    // sorted key and its version is the value, and a later row with the same date
                    // overwrites an earlier one.
                    SortedMap<Date, Integer> dailyActivity = result.get(activity.getId());
                    if (dailyActivity == null) {
                        result.put(activity.getId(), dailyActivity = new TreeMap<Date, Integer>());
                    }
                    dailyActivity.put(activity.getAt(), activity.getVersion());
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public Map<Integer, Integer> findMostActiveProjects(Collection<?> projects, Date from, Date until, Integer max) {
        Map<Integer, Integer> result = Collections.emptyMap();
        List<Integer> projIds = PersistenceUtils.grabIds(projects);
        // Unlike the trend query, a null id list is accepted and passed through as a null
        // projectIds parameter, while an empty list still returns an empty map.
        if ((projIds == null || projIds.size() > 0) && (from == null || until == null || from.before(until))) {
            Map<String, Object> params = new HashMap<String, Object>(8);
            params.put("projectIds", projIds);
            params.put("after", from);
            params.put("before", until);
            params.put("excludeTypeIds", Collections.singletonList(16));

            // A null max is passed to findList as a page size of 0.
            List<ReferenceDto<?>> found = findList("findMostActiveProjects", params, 0, (max != null ? max : 0));
            if (found != null && found.size() > 0) {
                // LinkedHashMap keeps the row order of the query result. Each row's id is the key
                // and its typeId is the value.
                result = new LinkedHashMap<Integer, Integer>(found.size());
                for (ReferenceDto<?> project : found) {
                    result.put(project.getId(), project.getTypeId());
                }
            }
        }
        return result;
    }
}
