/*
 * Serves the reuse library, with AJAX endpoints that build and search a tracker tree and a modal
 * (GET shows it, POST saves it) for choosing library trackers. One user setting is the shared
 * state: a JSON object that maps a tracker type key to a list of tracker ids. configureLibrary
 * writes that setting, and getConfiguredTrackers reads it for search, the configure form and the
 * tree's collection strategy. When the command's strictReference flag is set, trackers are
 * narrowed to those that reference the command's tracker through its field. Tracker type strings
 * go through getTrackerType, which falls back to REQUIREMENT.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.ajax.tree.trackertree.IssueLibraryTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.trackertree.TrackerCollectionStrategy;
import com.oblavel.codebeamer.controller.support.TestLibrarySupport;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ReUseLibraryController extends IssueLibraryController {

	private static final Logger logger = Logger.getLogger(ReUseLibraryController.class);

    /**
     * Returned by getTrackerType whenever TrackerTypeDto.valueOf yields null.
     */
    private static final TrackerTypeDto DEFAULT_TRACKER_TYPE = TrackerTypeDto.REQUIREMENT;

    @Autowired
    private TrackerManager trackerManager;

    @Autowired
    private ProjectManager projectManager;

    @Autowired
    private TestLibrarySupport testLibrarySupport;

    @Autowired
    private UserSettingSupport userSettingSupport;

    @RequestMapping("/trackers/ajax/library/tree.spr")
    public JsonView buildLibraryTree(HttpServletRequest request,
            @ModelAttribute("command") final ReuseLibraryCommand command)
            throws JsonGenerationException, JsonMappingException, IOException {

        // The request works in one of two modes: with a nodeId it expands that single node, and
        // without one it builds the top-level tree.
        UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerTypeDto trackerType = getTrackerType(command.getTracker_type());

        // subtree
        if (command.getNodeId() != null) {
            // Subtree expansion returns early, so the collection strategy and user settings are
            // only consulted for the top-level tree.
            return buildSubtree(request, command.getNodeId(), trackerType,
                    command.getExcludedIssueId(),
                    command.getSelectedStatusMeaning());
        }

        IssueLibraryTreeBuilder builder = new IssueLibraryTreeBuilder(request, trackerType);
        TrackerCollectionStrategy strategy = getStrategy(request, command);
        // Top-level nodes come back with two levels built but closed. Trackers come from the
        // strategy built below, and the command's excluded issue is passed as a one-element list,
        // which holds null when no issue is excluded.
        List<TreeNode> tree = builder.buildTwoLevelsClosed(user, strategy,
                Collections.singletonList(command.getExcludedIssueId()));

        // The node list is serialized into one JSON string and wrapped in a JsonView.
        ObjectMapper jsonMapper = new ObjectMapper();
        String json = jsonMapper.writeValueAsString(tree);
        return new JsonView(json);
    }

    @RequestMapping("/trackers/ajax/library/search.spr")
    public JsonView search(HttpServletRequest request, @RequestParam("str") String searchText,
            @RequestParam(value = "tracker_type", required = false) String trackerType)
            throws JsonGenerationException, JsonMappingException,
            IOException {

        UserDto user = ControllerUtils.getCurrentUser(request);

        // The configured ids for the raw tracker_type key may be null when nothing is saved for
        // that key, and they are passed on as they are.
        Collection<Integer> configuredIds = getConfiguredTrackers(user, trackerType);
        String[] ids = search(user, configuredIds, searchText, getTrackerType(trackerType));

        ObjectMapper jsonMapper = new ObjectMapper();
        // The matching ids are written as a JSON array of strings.
        String json = jsonMapper.writeValueAsString(ids);
        return new JsonView(json);
    }

    /**
     * Handler to show configure library modal.
     *
     * @param request
     * @param command
     * @param model
     * @return view
     * @throws AccessRightsException if the user does not have enough permission
     * on the tracker
     */

    @RequestMapping(value = "/trackers/library/configure.spr", method = RequestMethod.GET)
    public String showConfigureLibraryForm(HttpServletRequest request,
            @ModelAttribute("command") ReuseLibraryCommand command, Model model) throws AccessRightsException {

        UserDto user = ControllerUtils.getCurrentUser(request);

        // Null when the user has no saved setting, it cannot be parsed, or it has no entry for
        // this type, and then the configured list stays empty.
        Collection<Integer> configuredIds = getConfiguredTrackers(user, command.getTracker_type());
        List<TrackerDto> configuredLibraries = Collections.emptyList();
        if (configuredIds != null) {
            configuredLibraries = trackerManager.findById(user, configuredIds);
        }

        List<TrackerDto> allTrackers = getAllAvailableTrackers(command, user);

        // Strict mode only: referencing tracker ids go to the view as strings. disabledTrackers
        // becomes true as soon as one available tracker is not a referencing one. For example, 5
        // available and 3 referencing gives true. The contains check relies on TrackerDto
        // equality.
        if (command.getStrictReference() == Boolean.TRUE) {

            List<TrackerDto> referencingTrackers = getReferencingTrackers(command, user);

            // Guava's transform returns a lazy view, so the ids are computed from
            // referencingTrackers each time the view is read.
            Collection<String> referencingTrackerIds = Collections2.transform(referencingTrackers, new Function<TrackerDto, String>() {
                @Override
                public String apply(TrackerDto tracker) {
                    return tracker.getId().toString();
                }
            });

            boolean disabledTrackers = false;

            for (TrackerDto tracker : allTrackers) {
                if (!referencingTrackers.contains(tracker)) {
                    disabledTrackers = true;
                    break;
                }
            }

            model.addAttribute("referencingTrackers", referencingTrackerIds);
            model.addAttribute("disabledTrackers", disabledTrackers);
        }

        model.addAttribute("nodes", testLibrarySupport.convertToTree(allTrackers, configuredLibraries, request));
        model.addAttribute("type", command.getTracker_type());
        model.addAttribute("configuredIds", configuredIds);
        // The current project is dereferenced directly, so the form requires one in the request.
        model.addAttribute("currentProjectId", ControllerUtils.getCurrentProject(request).getId().toString());

        return "/testmanagement/configureTestLibraries.jsp";
    }

    /**
     * Performs a read-modify-write of the setting that replaces only the entry for the submitted
     * type. For example, a saved {"requirement":[1,2]} plus a POST of type "testcase" with ids [7]
     * stores {"requirement":[1,2],"testcase":[7]}.
     */
    @RequestMapping(value = "/trackers/library/configure.spr", method = RequestMethod.POST)
    public String configureLibrary(HttpServletRequest request,
            @RequestParam(value = "selected_tracker_ids", required = true) Collection<Integer> selectedIds,
            @RequestParam("tracker_type") String type) throws JsonGenerationException, JsonMappingException, IOException {
        UserDto user = ControllerUtils.getCurrentUser(request);

        ObjectMapper mapper = new ObjectMapper();

        // get existing config
        String oldValue = userSettingSupport.getUserSetting(user,
                UserSetting.REQUIREMENT_LIBRARY_TRACKERS);
        Map<String, Collection<Integer>> idsByType = null;
        if (oldValue != null) {
            // An unparseable saved value is logged and treated as absent, so this save overwrites
            // it with only the new entry.
            try {
                idsByType = mapper.readValue(oldValue, Map.class);
            } catch (Exception e) {
                logger.warn("exception while parsing user setting", e);
            }
        }

        // copy old config
        if (idsByType == null) {
            idsByType = Maps.newHashMap();
        } else {
            // The parsed map is copied into a fresh HashMap before the put below changes it.
            idsByType = Maps.newHashMap(idsByType);
        }

        // set updated property
        idsByType.put(type, selectedIds);

        String value = mapper.writeValueAsString(idsByType);
        userSettingSupport.setUserSetting(user,
                UserSetting.REQUIREMENT_LIBRARY_TRACKERS, value);

        // The view closes the inline popup with an empty target URL.
        return "/menu/closeInlinePopup.jsp?targetURL=";
    }

    /**
     * Maps a type name to a TrackerTypeDto and uses the default when the lookup gives null.
     */
    private TrackerTypeDto getTrackerType(String trackerType) {
        TrackerTypeDto type = TrackerTypeDto.valueOf(trackerType);
        if (type == null) {
            type = DEFAULT_TRACKER_TYPE;
        }

        return type;
    }

    /**
     * The returned strategy captures the request and command and only runs when the tree builder
     * calls collectTrackers. With configured ids, it merges them with the current project's
     * trackers of the type. Without them, it uses referencing trackers in strict mode and project
     * trackers otherwise. For example, configured {3,4,5} and project trackers {4,6} fetch only
     * {3,5}, which gives [3,5,4,6].
     */
    private TrackerCollectionStrategy getStrategy(final HttpServletRequest request, final ReuseLibraryCommand command) {
        TrackerCollectionStrategy strategy = new TrackerCollectionStrategy() {
            @Override
            public List<TrackerDto> collectTrackers(UserDto _user) {
                TrackerTypeDto trackerType = getTrackerType(command.getTracker_type());

                // The setting is looked up under the type's lower-cased name, not the raw
                // tracker_type string.
                Collection<Integer> ids = getConfiguredTrackers(_user, trackerType.getName().toLowerCase());

                List<TrackerDto> trackers = Collections.emptyList();

                ProjectDto project = ControllerUtils.getCurrentProject(request);

                // Without a current project, no project trackers are added.
                List<TrackerDto> trackersByProject = project == null ? Collections.<TrackerDto> emptyList()
                        : trackerManager.findByProjectAndTypes(_user, project.getId(), Collections.singletonList(trackerType));

                if (CollectionUtils.isNotEmpty(ids)) {
                    // remove the ids, already included by trackersByProject
                    ids = new HashSet<Integer>(ids);
                    ids.removeAll(PersistenceUtils.grabIds(trackersByProject));

                    // The fetched list is wrapped in an ArrayList so that addAll can append to it.
                    trackers = new ArrayList<TrackerDto>(trackerManager.findById(_user, Lists.newArrayList(ids)));

                    trackers.addAll(trackersByProject);

                    // In strict mode, the merged list keeps only trackers that are also
                    // referencing trackers, again compared with TrackerDto equality.
                    if (command.getStrictReference() == Boolean.TRUE) {
                        final List<TrackerDto> referencingTrackers = getReferencingTrackers(command, _user);

                        // filter referencing trackers
                        return Lists.newArrayList(Collections2.filter(trackers, new Predicate<TrackerDto>() {
                            @Override
                            public boolean apply(TrackerDto tracker) {
                                return referencingTrackers.contains(tracker);
                            }
                        }));

                    }

                    return trackers;
                }

                // This branch is reached when the configured ids are null or empty.
                if (command.getStrictReference() == Boolean.TRUE) {
                    trackers = getReferencingTrackers(command, _user);
                } else {
                    trackers = trackersByProject;
                }

                return trackers;
            }
        };

        return strategy;
    }

    /**
     * Parses the JSON setting on every call and returns the id collection under the exact key
     * given. It returns null when the setting is missing, fails to parse or has no such key, so
     * callers must handle null.
     */
    private Collection<Integer> getConfiguredTrackers(UserDto user, String type) {

        Collection<Integer> ids = null;

        String value = userSettingSupport.getUserSetting(user,
                UserSetting.REQUIREMENT_LIBRARY_TRACKERS);

        if (value != null) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                Map<String, Collection<Integer>> idsByType = mapper.readValue(value, Map.class);
                if (idsByType != null) {
                    ids = idsByType.get(type);
                }
            } catch (Exception e) {
                logger.warn("exception while parsing user setting", e);
            }
        }

        return ids;
    }

    /**
     * Asks the tracker manager for trackers that reference the command's tracker, and lets the
     * predicate accept only the layout field whose id equals the command's field id. The resulting
     * map's lists are flattened, keeping only trackers of the requested type. A tracker that
     * appears under several keys is added more than once.
     */
    private List<TrackerDto> getReferencingTrackers(final ReuseLibraryCommand command, UserDto _user) {
        TrackerTypeDto trackerType = getTrackerType(command.getTracker_type());

        List<TrackerDto> trackers = new ArrayList<TrackerDto>();

        Map<String, List<TrackerDto>> referencingTrackers = trackerManager.findReferencingTrackers(_user, command.getTracker_id(), new org.apache.commons.collections.Predicate() {
            @Override
            public boolean evaluate(Object object) {
                TrackerLayoutLabelDto field = (TrackerLayoutLabelDto) object;
                return field.getId().equals(command.getFieldId());
            }
        });

        for (List<TrackerDto> values : referencingTrackers.values()) {
            for (TrackerDto tracker : values) {
                if (tracker.getType() == trackerType) {
                    trackers.add(tracker);
                }
            }
        }

        return trackers;
    }

    private List<TrackerDto> getAllAvailableTrackers(final ReuseLibraryCommand command, UserDto _user) {
        TrackerTypeDto trackerType = getTrackerType(command.getTracker_type());

        List<TrackerTypeDto> compatibleTrackerTypes = Collections.<TrackerTypeDto> singletonList(trackerType);

        // When the type is one of the test-support types, every test-support type counts as
        // compatible, not just the requested one.
        if (TestLibrarySupport.TRACKER_TYPES_WITH_TEST_SUPPORT.contains(trackerType)) {
            compatibleTrackerTypes = TestLibrarySupport.TRACKER_TYPES_WITH_TEST_SUPPORT;
        }

        // find trackers by type which can be used as test library
        List<ProjectDto> projects = projectManager.findAll(_user);

        // The search covers every project returned for the user, not just the current project.
        return trackerManager.findByProjectsAndTypes(_user, projects, compatibleTrackerTypes);
    }
}
