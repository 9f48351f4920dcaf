/*
 * Builds jsTree node lists for choosing issues, with project nodes at the top and tracker nodes as
 * their children. Each public entry point gathers trackers in its own way: from one project, from
 * a given list, from every project the user can see, or through a collection strategy. It turns
 * each tracker into a node with a TrackerTreeBuilder, drops trackers that would be empty, and
 * wraps the rest in a project node. The request and tracker type given at construction are shared
 * by all calls. The request supplies the context path for icons and the comparator used for name
 * sorting, and the user's show-IDs preference is read again on each call.
 */
package com.oblavel.codebeamer.ajax.tree.trackertree;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.oblavel.codebeamer.ajax.tree.JsTreeNode;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.controller.IssueLibraryController;
import com.oblavel.codebeamer.controller.KeyAndIdUtils;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.CollatorComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class IssueLibraryTreeBuilder {

    private HttpServletRequest request;

    private ProjectDao projectDao = ProjectDaoImpl.getInstance();

    private TrackerManager trackerManager = TrackerManager.getInstance();

    private UserDao userDao = UserDaoImpl.getInstance();

    /**
     * Only collectTrackers filters by this type; buildForTrackers and buildTwoLevelsClosed use
     * whatever trackers they are given.
     */
    private TrackerTypeDto type;

    public IssueLibraryTreeBuilder(final HttpServletRequest request, final TrackerTypeDto type) {
        this.request = request;
        this.type = type;
    }

    public TrackerTypeDto getType() {
        return type;
    }

    /**
     * Returns either a single project node or an empty list, never more. The list is empty when no
     * tracker of the type survives exclusion and has children. This lets build simply concatenate
     * the per-project results.
     */
    public List<TreeNode> buildForProject(final UserDto user, final Integer projectId, final Collection<Integer> excludedTrackers) {
        final Boolean showIds = getShowIds(user);

        final List<TreeNode> trackerNodes = createTrackerNodes(user, projectId, showIds, excludedTrackers);

        if (!trackerNodes.isEmpty()) {
            final JsTreeNode projectNode = createProjectNode(user, projectId, trackerNodes);
            return Collections.<TreeNode> singletonList(projectNode);
        }

        return Collections.emptyList();
    }

    /**
     * Unlike the project variants, this returns the tracker's child nodes directly, with no
     * project wrapper and with a null project id on the builder. At most one issue can be
     * excluded. A null filterOption passes a null predicate to getSubNodes.
     */
    public List<TreeNode> buildForTracker(final UserDto user, final Integer trackerId, final Integer excludedIssueId, final IssueLibraryController.FilterOption filterOption) {
        final TrackerTreeBuilder treeBuilder = new TrackerTreeBuilder(null, request.getContextPath(), request);
        if (excludedIssueId != null) {
            treeBuilder.setExcludedIds(Collections.singletonList(excludedIssueId));
        }

        final Predicate<TrackerItemDto> successfulResolutionPredicate = filterOption == null ? null : filterOption.getPredicate();
        return treeBuilder.getSubNodes(trackerId.toString(), "tracker", successfulResolutionPredicate);
    }

    public List<TreeNode> buildForProject(final UserDto user, final Integer projectId) {
        return buildForProject(user, projectId, Collections.<Integer> emptyList());
    }

    public List<TreeNode> buildForTrackers(final UserDto user, final List<TrackerDto> trackers) {
        // Multimaps.index keeps projects and trackers in first-seen input order, so the result
        // follows the input order and is not sorted by name. A tracker whose project is null makes
        // the index call fail.
        final Multimap<ProjectDto, TrackerDto> trackersByProject = Multimaps.index(trackers, new Function<TrackerDto, ProjectDto>() {
            @Override
            public ProjectDto apply(TrackerDto tracker) {
                return tracker.getProject();
            }
        });

        // A single builder with a null project id is reused for trackers from every project.
        final TrackerTreeBuilder treeBuilder = createTrackerTreeBuilder(user, null);

        final List<TreeNode> projectNodes = new ArrayList<>();

        final Map<ProjectDto, Collection<TrackerDto>> asMap = trackersByProject.asMap();
        for (Map.Entry<ProjectDto, Collection<TrackerDto>> entry : asMap.entrySet()) {
            final ProjectDto project = entry.getKey();

            final List<TreeNode> trackerNodes = new ArrayList<>();

            for (TrackerDto tracker : entry.getValue()) {
                // Trackers are not checked against the configured type here; a node is kept only
                // when it has children.
                JsTreeNode trackerNode = createTrackerNode(treeBuilder, tracker);
                if (!trackerNode.getChildren().isEmpty()) {
                    trackerNodes.add(trackerNode);
                }
            }

            if (!trackerNodes.isEmpty()) {
                projectNodes.add(createProjectNode(user, project.getId(), trackerNodes));
            }
        }

        return projectNodes;
    }

    /**
     * Only buildForTrackers uses this. The returned builder has its issue-ID display set from the
     * user's preference.
     */
    protected TrackerTreeBuilder createTrackerTreeBuilder(final UserDto user, final Integer projectId) {
        final TrackerTreeBuilder treeBuilder = new TrackerTreeBuilder(projectId, request.getContextPath(), request);
        treeBuilder.setShowIssueIds(getShowIds(user));
        return treeBuilder;
    }

    /**
     * Runs buildForProject once per visible project, in name order, so the cost grows with the
     * number of projects. Projects with no qualifying tracker add nothing to the result.
     */
    public List<TreeNode> build(final UserDto user, final Collection<Integer> excludedTrackers) {
        final List<ProjectDto> projects = collectProjects(user);

        final List<TreeNode> result = new ArrayList<>();
        for (ProjectDto project : projects) {
            result.addAll(buildForProject(user, project.getId(), excludedTrackers));
        }

        return result;
    }

    /**
     * Builds only the project and tracker levels. Tracker nodes come from
     * createTrackerNode(tracker).setAjaxLoaded() instead of getSubNodes, so their issues are not
     * built here. Whether a tracker is empty is decided by item counts from one stats query rather
     * than by loading children.
     */
    public List<TreeNode> buildTwoLevelsClosed(final UserDto user, final TrackerCollectionStrategy strategy, List<Integer> excludedIssueIds) {
        final List<TrackerDto> allTrackers = strategy.collectTrackers(user);

        Map<ProjectDto, Collection<TrackerDto>> trackersByProject = Multimaps.index(allTrackers, new Function<TrackerDto, ProjectDto>() {
            @Override
            public ProjectDto apply(TrackerDto tracker) {
                return tracker.getProject();
            }
        }).asMap();

        final List<ProjectDto> projects = Lists.newArrayList(trackersByProject.keySet());
        Collections.sort(projects, collatorComparator(request));

        final Boolean showIds = getShowIds(user);
        final List<TreeNode> result = new ArrayList<>();

        // One stats query covers every collected tracker, and the map then gives per-tracker
        // lookups inside the loop.
        final Map<TrackerDto, TrackerStatsDto> statsPerTracker = collectStatsPerTracker(user, PersistenceUtils.grabIds(allTrackers));

        for (ProjectDto project : projects) {
            List<TrackerDto> trackers = Lists.newArrayList(trackersByProject.get(project));
            sortByName(trackers);

            TrackerTreeBuilder treeBuilder = new TrackerTreeBuilder(project.getId(), request.getContextPath(), request);
            treeBuilder.setExcludedIds(excludedIssueIds);
            treeBuilder.setShowIssueIds(showIds);

            List<TreeNode> trackerNodes = new ArrayList<>();

            for (TrackerDto tracker : trackers) {
                final TrackerItemStatsDto stat = statsPerTracker.get(tracker);
                // A tracker with allItems 0 gets no node, while a tracker with 3 items does.
                if (stat.getAllItems() > 0) {
                    final JsTreeNode trackerNode = treeBuilder.createTrackerNode(tracker).setAjaxLoaded();
                    // The builder's default label is replaced by the branch name that includes the
                    // tracker name.
                    final String name = KeyAndIdUtils.getBranchNameWithTrackerName(request, user, tracker, false);
                    trackerNode.setText(name);

                    trackerNodes.add(trackerNode);
                }
            }

            if (!trackerNodes.isEmpty()) {
                final JsTreeNode projectNode = createProjectNode(user, project.getId(), trackerNodes);
                result.add(projectNode);
            }
        }

        return result;
    }

    private JsTreeNode createProjectNode(final UserDto user, final Integer projectId, final List<TreeNode> trackers) {
        // The project is reloaded by id to get the node id and name. The icon path is prefixed
        // with the context path so it resolves under the deployed application.
        final ProjectDto project = projectDao.findById(user, projectId);

        final JsTreeNode projectNode = new JsTreeNode(project.getId().toString(), project.getName());
        projectNode.setTypeName("project");
        projectNode.setChildren(trackers);
        projectNode.setIcon(request.getContextPath() + "/images/newskin/item/project_icon.png");
        projectNode.setIconBgColor("#FFAB46");

        return projectNode;
    }

    private List<TreeNode> createTrackerNodes(final UserDto user, final Integer projectId, final Boolean showIds,
            final Collection<Integer> excludedTrackers) {
        List<TrackerDto> trackers = collectTrackers(user, projectId);

        final TrackerTreeBuilder treeBuilder = new TrackerTreeBuilder(projectId, request.getContextPath(), request);
        treeBuilder.setShowIssueIds(showIds);

        final List<TreeNode> trackerNodes = new ArrayList<>();

        // A null exclusion collection is treated as excluding nothing.
        final Collection<Integer> excludedIds = excludedTrackers == null ? Collections.<Integer> emptyList() : excludedTrackers;
        for (TrackerDto tracker : trackers) {
            if (!excludedIds.contains(tracker.getId())) {
                JsTreeNode trackerNode = createTrackerNode(treeBuilder, tracker);
                if (!trackerNode.getChildren().isEmpty()) {
                    trackerNodes.add(trackerNode);
                }
            }
        }

        return trackerNodes;
    }

    private List<TrackerDto> collectTrackers(UserDto user, Integer projectId) {
        // Only trackers of the type passed to the constructor are returned, sorted by name.
        List<TrackerDto> trackers = trackerManager.findByProjectAndTypes(user, projectId, Collections.singletonList(getType()));
        sortByName(trackers);

        return trackers;
    }

    private JsTreeNode createTrackerNode(TrackerTreeBuilder treeBuilder, TrackerDto tracker) {
        // Takes the first element of getSubNodes for a "tracker" id as the tracker node itself.
        // Callers then check that node's children, so this depends on the list starting with the
        // tracker node.
        List<TreeNode> subNodes = treeBuilder.getSubNodes(tracker.getId().toString(), "tracker");
        JsTreeNode trackerNode = (JsTreeNode) subNodes.get(0);
        return trackerNode;
    }

    //////////// Tools

    private void sortByName(List<? extends NamedDto> dtos) {
        Collections.sort(dtos, collatorComparator(request));
    }

    private static Comparator<NamedDto> collatorComparator(HttpServletRequest request) {
        return new CollatorComparator(request);
    }

    /**
     * The preference is stored as a string. Boolean.valueOf returns true only for "true" (ignoring
     * case), so a missing setting gives false.
     */
    private Boolean getShowIds(final UserDto user) {
        final Map<Integer, String> userSettings = userDao.getUserPreferences(user.getId(), Arrays.asList(UserSetting.SHOW_IDS_PREFERENCE.getId()));

        return Boolean.valueOf(userSettings.get(UserSetting.SHOW_IDS_PREFERENCE.getId()));
    }

    private List<ProjectDto> collectProjects(final UserDto user) {
        List<ProjectDto> projects = projectDao.findAll(user);
        sortByName(projects);

        return projects;
    }

    private Map<TrackerDto, TrackerStatsDto> collectStatsPerTracker(final UserDto user, final List<Integer> trackerIds) {
        // Maps.uniqueIndex keys the stats by tracker and throws if two entries share the same
        // tracker.
        List<TrackerStatsDto> stats = trackerManager.getTrackerItemStatsByTracker(user, null, trackerIds, false, false, false, null, Boolean.TRUE, false);

        final Map<TrackerDto, TrackerStatsDto> statsPerTracker = Maps.uniqueIndex(stats, new Function<TrackerStatsDto, TrackerDto>() {
            @Override
            public TrackerDto apply(TrackerStatsDto stat) {
                return stat.getTracker();
            }
        });
        return statsPerTracker;
    }
}
