/*
 * Serves the project tracker-list configuration page. GET shows the saved settings with the
 * project's licensed trackers, a tree endpoint returns the trackers as JSON in a requested order,
 * and POST stores the settings. Settings live as a JSON-serialized
 * ProjectTrackerConfigurationCommand in one project attribute and are read back through a static
 * Guava cache keyed by project id, which a save invalidates before writing. Both the canUpdate
 * flag and saving rely on the project_admin check against EntityCache.
 * getDefaultTrackerListPluginParameters lets other code turn a project's saved order into
 * list-plugin parameters.
 */
package com.oblavel.codebeamer.controller.trackerlist;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.TrackerListComparator;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * This controller handled the administration for the list of the all Trackers in the certain project. You can configure listed trackers of an project.
 */
@Controller
@Component
public class ProjectTrackerConfigurationController {

    private static final Logger logger = Logger.getLogger(ProjectTrackerConfigurationController.class);
    
    private static final String BASE_URL = "/proj/admin/trackersConfiguration";
    private static final String URL = BASE_URL+".spr";
    private static final String JSP = "/admin/project/projectTrackerConfig.jsp";

    public static final boolean ENABLED = false;

    @Autowired
    private ProjectManager projectManager;

    /**
     * Key of the project attribute holding the JSON; reading and saving must use the same key.
     */
    private static final String PROJECT_ATTRIBUTE = "projectTrackerConfiguration";

    /**
     * The page always lists trackers sorted by name, whatever order is configured; the configured
     * order only affects the tree endpoint and plugin parameters.
     */
    @RequestMapping(value = URL, method = RequestMethod.GET)
    public ModelAndView showTrackerConfiguration(HttpServletRequest request, ProjectTrackerConfigurationCommand command, BindingResult bindingResult) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        // The model shows the stored settings, not the request's parameters; a project without
        // stored JSON yields a default command carrying the request's project id.
        ProjectTrackerConfigurationCommand saved = loadTrackerConfiguration(command, user);

        Map<String, Object> model = populate(request, saved);

        TrackersTreeBuilder treeBuilder = new TrackersTreeBuilder(request);
        // Trackers come from the project id bound on the request, not from the loaded settings.
        List<TrackerDto> trackers = treeBuilder.findTrackersOfProject(user, command.getProj_id());
        Collections.sort(trackers, new TrackerListComparator(TrackerListComparator.SortingType.name, request.getLocale()));
        model.put("trackers", trackers);
        
        return new ModelAndView(JSP, model);
    }

    private ProjectTrackerConfigurationCommand loadTrackerConfiguration(ProjectTrackerConfigurationCommand command, UserDto user) {
        ProjectTrackerConfigurationCommand saved = loadTrackerConfigurationOfProject(user, command.getProj_id(), /*useCache*/false);
        if (saved==null) {saved = command;}
        return saved;
    }
    
    /**
     * Uses the order bound on this request, not the stored one, so the page can preview an order
     * before saving it.
     */
    @RequestMapping(value = BASE_URL+"/tree.spr", method = RequestMethod.GET)
    public JsonView getTrackerTree(HttpServletRequest request, ProjectTrackerConfigurationCommand command) throws JsonProcessingException {
        UserDto user = ControllerUtils.getCurrentUser(request);
        
        TrackersTreeBuilder treeBuilder = new TrackersTreeBuilder(request);
        List<TrackerDto> trackers = treeBuilder.findTrackersOfProject(user, command.getProj_id());
        
        ProjectTrackerConfigurationCommand.OrderOfTrackers order = command.getOrderOfTrackers();
        List<TrackerTreeNode> tree = null;
        // Grouping builds one folder per tracker type; name and type sort the list first and then
        // emit it flat.
        if (order == ProjectTrackerConfigurationCommand.OrderOfTrackers.groupByTrackerType) {
            tree = treeBuilder.buildTreeGroupedByTrackerType(user, request, trackers);
        } else {
            TrackerListComparator.SortingType sortingType = order.getSortingType();
            Collections.sort(trackers, new TrackerListComparator(sortingType, request.getLocale()));
            
            tree = treeBuilder.buildFlatTreeForTrackers(user, request, trackers);
        }
        // Serialized with a fresh ObjectMapper and returned as a JsonView.
        ObjectMapper jsonMapper = new ObjectMapper();
        String json = jsonMapper.writeValueAsString(tree);
        return new JsonView(json);
    }
    

    /** fill the model with the command and whether the current user may update it */
    private Map<String, Object> populate(HttpServletRequest request, ProjectTrackerConfigurationCommand command) {

        Map<String, Object> model = new LinkedHashMap<String, Object>();
        model.put("projectTrackerConfig", command);
        UserDto user = ControllerUtils.getCurrentUser(request);
        // canUpdate is false whenever the user or project id is missing, so the page can hide
        // saving.
        model.put("canUpdate", hasProjectAdminPermission(user, command.getProj_id()));
        return model;
    }

    /** 
     * Save all atributes to database, as attribute of configurated project.
     */
    @RequestMapping(value = URL, method = RequestMethod.POST)
    public ModelAndView saveTrackerConfiguration(HttpServletRequest request, ProjectTrackerConfigurationCommand command) throws AccessRightsException {
        UserDto user = ControllerUtils.getCurrentUser(request);
        if (!hasProjectAdminPermission(user, command.getProj_id())) {
            throw new AccessRightsException();
        }
        
        Map<String, Object> model = populate(request, command);

        // Only the presence of "_cancel" matters, not its value.
        boolean cancelled = request.getParameter("_cancel") != null;
        if (!cancelled) {
            try {
                ActionData actionData = new ActionData(request);
                saveTrackerConfiguration(command, user, actionData);
            } catch (Throwable th) {
                GlobalMessages gm = GlobalMessages.getInstance(request);
                gm.error("Unexpected error, failed to save configuration because:"+GlobalMessages.getMessage(th, true));
            }            
        } else {
            logger.debug("Request cancelled!");
        }

        // Set whether the settings were saved, cancelled or failed.
        model.put("reload", Boolean.TRUE);
        return new ModelAndView(JSP, model);
    }

    /**
     * Returns true only when there is a user and a project id, the project is found in that user's
     * EntityCache, and the user holds project_admin on it.
     */
    private boolean hasProjectAdminPermission(UserDto user, Integer projectId) {
        boolean permitted = false;
        if (user!=null && projectId!=null) {
            EntityCache cache = EntityCache.getInstance(user);
            ProjectDto project = cache.getProject(projectId);
            permitted = project!=null && cache.hasPermission(project, ProjectPermission.project_admin);
        }
        return permitted ;
    }

    private void saveTrackerConfiguration(ProjectTrackerConfigurationCommand command, UserDto user, ActionData actionData) throws Throwable {
        logger.info("Saving Tracker-configuration:"+command);
        
        // Loaded through the manager for this user; a null result is reported as an
        // IllegalArgumentException.
        ProjectDto project = projectManager.findById(user, command.getProj_id());
        if (project==null) {
            throw new IllegalArgumentException("Project is not found or user has no permission to save this");
        }

        // Invalidated before the write, so the next cached read reloads from the project even if
        // the update below fails.
        trackerConfigCache.invalidate(command.getProj_id());
        String json = null;

        try {
            if (command!=null) {
                ObjectMapper objectMapper = new ObjectMapper();
                // The JSON leaves out the JsonIgnore getters, so proj_id is not stored and the
                // loader restores it.
                json = objectMapper.writeValueAsString(command);
            }
            logger.info("Saving configuration as "+json);
            // A ReadOnlyDto is replaced by its clone, and the clone is what gets the attribute and
            // is updated.
            if (project instanceof ReadOnlyDto) {
                project = project.clone();
            }
            project.setAttribute(PROJECT_ATTRIBUTE, json);
            projectManager.update(user, project, actionData);
        } catch (Throwable th) {
            logger.warn("Can not save the "+command+" to project configuration", th);
            // Rethrown so the POST handler turns it into a global error message.
            throw th;
        }
        
    }
    

    /**
     * Static, so shared by all requests; entries expire 10 minutes after last access and are
     * dropped when a save runs.
     */
    private static Cache<Integer, ProjectTrackerConfigurationCommand> trackerConfigCache = CacheBuilder.newBuilder().expireAfterAccess(10, TimeUnit.MINUTES).build();
    
    /**
     *return a ProjectTrackerConfigurationCommand which represents the tracker-config of a project
     */
    private ProjectTrackerConfigurationCommand loadTrackerConfigurationOfProject(final UserDto user, final Integer projectId, boolean cached) {
        // The cache is skipped when there is no user or id, or the user's EntityCache cannot find
        // the project; the direct load then returns a default command.
        if (user == null || projectId == null || EntityCache.getInstance(user).getProject(projectId) == null) {
            return _loadTrackerConfigurationOfProject(user, projectId);
        }
        try {
            // On a miss Guava runs the loader and keeps its result under the project id.
            return trackerConfigCache.get(projectId, new Callable<ProjectTrackerConfigurationCommand>() {
                @Override public ProjectTrackerConfigurationCommand call() throws Exception {
                    return _loadTrackerConfigurationOfProject(user, projectId);
                }
            });
        } catch (ExecutionException ex) {
            // If the loader throws, the load is repeated once without the cache.
            logger.warn("Can not use cache for loading TrackerConfiguration", ex);
            return _loadTrackerConfigurationOfProject(user, projectId);
        }
    }

    /**
     * Always returns a non-null command with projectId set; a missing project, missing attribute
     * or unreadable JSON yields defaults, and failures are only logged.
     */
    private ProjectTrackerConfigurationCommand _loadTrackerConfigurationOfProject(UserDto user, Integer projectId) {
        ProjectTrackerConfigurationCommand cmd = new ProjectTrackerConfigurationCommand();
        if (user!=null && projectId!=null) {
            logger.info("Loading Tracker-configuration from project:"+projectId);
            Object json = null;
            try {
                ProjectDto project = projectManager.findById(user, projectId);
                if (project!=null) {
                    json = project.getAttribute(PROJECT_ATTRIBUTE);
                    if (json!=null) {
                        ObjectMapper objectMapper = new ObjectMapper();
                        // String.valueOf lets any attribute value be parsed as JSON text.
                        cmd = objectMapper.readValue(String.valueOf(json), ProjectTrackerConfigurationCommand.class);
                    }
                }
            } catch (Throwable th) {
                logger.warn("Failed to load configuration from project "+projectId+", json <"+json+">", th);
            }
        }
        if (cmd==null) {cmd = new ProjectTrackerConfigurationCommand();}
        // Set after parsing because the stored JSON does not contain the id.
        cmd.setProj_id(projectId);
        return cmd;
    }
    
    /**
     * Uses the cached load path; a project with no stored settings gives the default command and
     * so {sorting=priority}.
     */
    public Map getDefaultTrackerListPluginParameters(UserDto user, Integer projectId) {
        Map defaultParams = new HashMap();
        ProjectTrackerConfigurationCommand cmd = loadTrackerConfigurationOfProject(user, projectId, true/*use cache*/);
        if (cmd!=null) {
            defaultParams = cmd.getAsTrackerListPluginParameters();
        }
        return defaultParams;
    }

    public Comparator<?> getDefaultTrackerSorter(UserDto user, Integer projectId, Locale locale) {
        // Returns name sorting for the given locale.
        return new TrackerListComparator(TrackerListComparator.SortingType.name, locale);
    }
    
}
