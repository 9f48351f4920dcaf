package com.oblavel.codebeamer.controller.doors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.ProjectController;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import com.oblavel.codebeamer.utils.FancyDateFormat;
import com.oblavel.doorsbridge.DoorsBridge;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * This controller handles the import of DOORS baseline sets into codebeamer trackers.
 */
@Controller
@Lazy(false)
public class DoorsImportController extends RemoteSynchronizationController<DoorsImportConfiguration, DoorsBridge> {

    public static class TrackerImportInfo {
        private TrackerDto tracker;
        private ImportInfo lastImport;

        public TrackerImportInfo(TrackerDto tracker, ImportInfo lastImport) {
            this.tracker = tracker;
            this.lastImport = lastImport;
        }

        public TrackerDto getTracker() {
            return tracker;
        }

        public ImportInfo getLastImport() {
            return lastImport;
        }

        public void setLastImport(ImportInfo lastImport) {
            this.lastImport = lastImport;
        }
    }

    /**
     * ID of module type "DOORS", used for the remote association of a project.
     */
    public static final Integer DOORS_MODULE_TYPE_ID = "DOORS".hashCode();
    /**
     * Folder id of the DOORS remote association.
     */
    public static final Integer DOORS_MODULE_FLD_ID = 0;


    @Autowired
    private ProjectController projectController;

    @Override
    protected void saveProjectSettings(UserDto user, AttributedDto attributes, Map<String, Object> settings) {
        // Taking the list out of the settings map keeps it from being passed on to the superclass
        // as a plain setting; the data it carries ends up in the "lastImport" and "baselineSets"
        // attributes instead.
        List<Map<String, Object>> baselineSets = (List<Map<String, Object>>) settings.remove("baselineSets");
        if (baselineSets!=null && baselineSets.size()>0) {
            Map<String, Object> importInfo = new LinkedHashMap<>(4);
            importInfo.put("user", user.getId());
            importInfo.put("date", new Long(System.currentTimeMillis()));
            importInfo.put("baselineSets", baselineSets);
            attributes.setAttribute("lastImport", importInfo);
            // The copy is made after the full map has been stored as "lastImport", so removing
            // "baselineSets" from the copy leaves the stored map untouched; only user and date get
            // attached to each history entry.
            importInfo = new LinkedHashMap<>(importInfo);
            importInfo.remove("baselineSets");

            List<Map<String, Object>> baselineSetHistory = (List<Map<String, Object>>) attributes.getAttribute("baselineSets");
            // An existing history is copied before it is appended to, so the list returned by
            // getAttribute is not changed in place; it is stored again at the end.
            if (baselineSetHistory!=null && !baselineSetHistory.isEmpty()) {
                baselineSetHistory = new ArrayList<>(baselineSetHistory);
            } else {
                baselineSetHistory = new ArrayList<>(baselineSets.size());
            }
            // The maps in baselineSets are the same objects held by the "lastImport" attribute, so
            // the removals below also trim what was stored there.
            for (Map<String, Object> baselineSet : baselineSets) {
                if (baselineSet!=null && baselineSet.size()>0) {
                    // Remove calculated values from baseline set
                    baselineSet.remove("createdAt");
                    baselineSet.remove("status");
                    List<Map<String, Object>> modules = (List<Map<String, Object>>) baselineSet.get("modules");
                    if (modules!=null && modules.size()>0) {
                        for (Map<String, Object> module : modules) {
                            if (module!=null && module.size()>0) {
                                // Remove module details from baseline set
                                module.remove("tracker");
                                module.remove("lastImport");
                                module.remove("newerThan");
                                List<Map<String, Object>> baselines = (List<Map<String, Object>>) module.get("baselines");
                                if (baselines!=null && baselines.size()>0) {
                                    for (Map<String, Object> baseline : baselines) {
                                        if (baseline!=null && baseline.size()>0) {
                                            // Remove calculated dates from module's baseline
                                            baseline.remove("createdAt");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The "HEAD" pseudo set and sets without an id are never added to the history,
                    // so they can never be reported as imported later.
                    Object id = baselineSet.get("id");
                    if (id!=null && !"HEAD".equals(id)) {
                        // The history entry is a shallow copy taken before "modules" and
                        // "baselines" are removed below, so the history keeps them while the map
                        // under "lastImport" loses them.
                        baselineSet = new LinkedHashMap<>(baselineSet);
                        baselineSet.put("imported", importInfo);
                        baselineSetHistory.add(baselineSet);
                    }
                    baselineSet.remove("modules");
                    baselineSet.remove("baselines");
                }
            }
            attributes.setAttribute("baselineSets", baselineSetHistory);
        } else {
            // When nothing was imported, only the baseline set list of the previous import is
            // dropped; its user and date stay.
            Map<String, Object> lastSync = (Map<String, Object>) attributes.getAttribute("lastImport");
            if (lastSync!=null) {
                lastSync.remove("baselineSets");
            }
        }
        super.saveProjectSettings(user, attributes, settings);
    }


    /**
     * Returns the stored baseline set history as JSON, with each mapping entry replaced by tracker
     * info and each "imported" entry rendered for display, or null when the project has no DOORS
     * association or no history.
     */
    public JsonNode getImportedBaselineSets(HttpServletRequest request, UserDto user, ProjectDto project, FancyDateFormat dateFormat) {
        JsonNode result = null;
        AssociationDto<?, ?> association = getRemoteAssociation(DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID, project);
        if (association != null) {
            List<Map<String, Object>> baselineSets = (List<Map<String, Object>>) association.getAttributes().getAttribute("baselineSets");
            // The assignment inside the condition means result can be non-null but empty or not an
            // array; it is returned as it is in that case.
            if (baselineSets != null && (result = jsonMapper.valueToTree(baselineSets)) != null && result.isArray()
                    && result.size() > 0) {
                // Tracker ids are collected first so that all trackers are loaded with a single
                // findById call instead of one call per mapping entry.
                Set<Integer> trackerIds = new TreeSet<>();
                for (JsonNode importedSet : result) {
                    if (importedSet != null && importedSet.isObject()) {
                        JsonNode mapping = importedSet.get("mapping");
                        if (mapping != null && mapping.isObject()) {
                            for (JsonNode tracker : mapping) {
                                Integer trackerId = getInteger(tracker, "id");
                                if (trackerId != null) {
                                    trackerIds.add(trackerId);
                                }
                            }
                        }
                        renderLastSync(request, user, importedSet.get("imported"), dateFormat);
                    }
                }
                if (trackerIds.size() > 0) {
                    Map<Integer, TrackerDto> trackers = PersistenceUtils
                            .createLookupMap(trackerManager.findById(null, trackerIds));
                    // If none of the trackers can be loaded, the mapping entries keep their stored
                    // raw form instead of being replaced by "not found" placeholders.
                    if (trackers != null && trackers.size() > 0) {
                        for (JsonNode importedSet : result) {
                            if (importedSet != null && importedSet.isObject()) {
                                JsonNode mapping = importedSet.get("mapping");
                                if (mapping != null && mapping.isObject()) {
                                    Iterator<Map.Entry<String, JsonNode>> it=mapping.fields();
                                    while (it.hasNext()) {
                                        Map.Entry<String, JsonNode> module = it.next();
                                        Integer trackerId = getInteger(module.getValue(), "id");
                                        TrackerDto tracker = trackerId != null ? trackers.get(trackerId) : null;
                                        // A tracker that has been deleted, or an entry without an
                                        // id, still shows up, as a placeholder named "not found",
                                        // so the mapping keeps one entry for each module.
                                        if (tracker == null) {
                                            tracker = new TrackerDto(trackerId, "not found");
                                        }
                                        module.setValue(
                                                jsonMapper.valueToTree(
                                                        ResponseViewHandler.prepare(tracker, "TrackerInfo", user,
                                                                request, request.getLocale(),
                                                                projectManager.getMessageSource())));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * An imported set matches only when both the definition name and the set id are equal;
     * StringUtils.equals treats two nulls as equal, so two sets missing the same value still
     * match.
     */
    protected JsonNode getImportedBaselineSet(JsonNode baselineSet, JsonNode importedBaselineSets) {
        if (baselineSet!=null && baselineSet.isObject() && importedBaselineSets!=null && importedBaselineSets.isArray() && importedBaselineSets.size()>0) {
            String def;
            String id;
            def = getString(baselineSet.get("definition"), "name");
            id = getString(baselineSet, "id");
            for (JsonNode imported : importedBaselineSets) {
                if (imported!=null && imported.isObject()) {
                    if (StringUtils.equals(getString(imported.get("definition"), "name"), def)
                            && StringUtils.equals(getString(imported, "id"), id)) {
                        return imported;
                    }
                }
            }
        }
        return null;
    }


    @RequestMapping(value = "/project/{projIdOrName}/doors/settings", method = RequestMethod.GET)
    @ResponseView
    public Map<String, Object> getProjectDoorsFolder(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) throws Exception {
        ProjectDto project = projectController.getProject(request, projIdOrName);
        return getProjectDoorsFolder(request, project.getId());
    }

    @RequestMapping(value = "/project/{projIdOrName}/doors/settings", method = RequestMethod.PUT)
    @ResponseView
    public void setProjectDoorsFolder(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @RequestBody JsonNode body) throws Exception {
        ProjectDto project = projectController.getProject(request, projIdOrName);
        setProjectDoorsFolder(request, project.getId(), body);
    }


    public interface DoorsBridgeAction<T> extends RemoteSynchronizationController.RemoteAction<DoorsBridge, T> {
    }

    public Map<String, Object> getImportableBaselineSets(final HttpServletRequest request, final ProjectDto project,
            RemoteConnection connection, final String projectOrFolder) throws Exception {
        final UserDto user=ControllerUtils.getCurrentUser(request);
        // Only users with the tracker_admin permission in the target project may list importable
        // baseline sets; anyone else gets an AccessRightsException.
        if (!projectManager.hasUserPermission(user, project, new EntityPermission[]{ProjectPermission.tracker_admin})) {
            throw new AccessRightsException(projectManager.getText(request, "tracker.admin.permission.denied", "The user {0} is not authorized to administer trackers in this project.", user!=null?user.getName():"--"));
        }
        // A missing or empty connection falls back to the user's default connection.
        if (connection==null || connection.isEmpty()) {
            connection = getDefaultConnection(user);
        }
        return doInDoors(request, connection, new DoorsBridgeAction<Map<String, Object>>() {

            @Override
            public Map<String, Object> call(DoorsBridge bridge) throws Exception {
                Collection<TrackerDto> trackers=Collections.emptyList();
                Map<String, ObjectNode> modules = new TreeMap<>();
                Set<String> moduleIds=new TreeSet<>();
                List<ObjectNode> baselineSets=getBaselineSets(bridge.getBaselineSets(projectOrFolder, true), bridge.getChildren(projectOrFolder, true, false), modules, moduleIds);
                if (baselineSets!=null && baselineSets.size()>0) {
                    // Some modules referenced in baseline set definition might not be children of the selected
                    // project or folder, so we need to query them separately. Also maybe we need to remove
                    // some modules from the set that are not in the baseline set definition
                    modules.keySet().retainAll(moduleIds);
                    moduleIds.removeAll(modules.keySet());
                    for (String moduleId : moduleIds) {
                        JsonNode module=bridge.getNode(moduleId, false, false);
                        if (module instanceof ObjectNode) {
                            String id=getString(module,"id");
                            int type=getInt(module, "type");
                            // A fetched node is kept only if it echoes the requested id and has
                            // type 3; any other node is dropped and stays out of modules.
                            if (StringUtils.equals(id, moduleId) && type==3) {
                                modules.put(id, (ObjectNode)module);
                            }
                        }
                    }
                    Set<Integer> trackerIds=new TreeSet<>();
                    final FancyDateFormat dateFormat = FancyDateFormat.getInstance(user, request.getLocale(),
                            trackerManager.getMessageSource());
                    Map<String, TrackerImportInfo> moduleImport=getTrackerImportInfo(request, user, modules.keySet(), modules, trackerIds, dateFormat);
                    Map<String, JsonNode> moduleBaselines=new BulkBaselinesLoader(modules, moduleImport, null).call(bridge);
                    JsonNode importedSets=getImportedBaselineSets(request, user, project, dateFormat);
                    // Sorting is done before statuses are assigned; the baselines removed further
                    // down depend on the order in which the sets are walked.
                    sortBaselineSets(baselineSets, moduleBaselines);
                    for (ObjectNode baselineSet : baselineSets) {
                        String status = "importable";
                        if (StringUtils.equals(getString(baselineSet, "id"), "HEAD")) {
                            ObjectNode definition=jsonMapper.createObjectNode();
                            definition.set("name", TextNode.valueOf(projectManager.getText(request,"doors.bridge.baselineSet.HEAD.definition.label","Project/Folder")));
                            definition.set("description", TextNode.valueOf(projectManager.getText(request,"doors.bridge.baselineSet.HEAD.definition.tooltip","This is an automatically generated pseudo baseline set definition, that includes all formal modules in the selected project or folder")));
                            baselineSet.set("definition",definition);
                            baselineSet.set("description", TextNode.valueOf(projectManager.getText(request,"doors.bridge.baselineSet.HEAD.tooltip","The current/head revisions of all formal modules in the selected project or folder")));
                            baselineSet.set("createdAt", TextNode.valueOf(projectManager.getText(request,"Now","Now")));
                        } else {
                            JsonNode imported=getImportedBaselineSet(baselineSet, importedSets);
                            if (imported!=null) {
                                status = "imported";
                                baselineSet.set("imported", imported.get("imported"));
                                baselineSet.set("mapping", imported.get("mapping"));
                            } else {
                                JsonNode moduleVersions = baselineSet.get("baselines");
                                if (moduleVersions != null && moduleVersions.isObject() && moduleVersions.size() > 0) {
                                    ObjectNode blockers = jsonMapper.createObjectNode();
                                    Iterator<Map.Entry<String, JsonNode>> bit=moduleVersions.fields();
                                    while (bit.hasNext()) {
                                        Map.Entry<String, JsonNode> entry =bit.next();
                                        JsonNode module=moduleBaselines.get(entry.getKey());
                                        TrackerImportInfo target=moduleImport.get(entry.getKey());
                                        String baselineId=getString(entry.getValue(), null);
                                        if (module!=null && baselineId!=null) {
                                            ImportInfo lastImport=target!=null?target.getLastImport():null;
                                            // Skip modules whose last imported baseline is the requested one
                                            if (lastImport!=null && StringUtils.equals(lastImport.getBaselineId(), baselineId)) {
                                                continue;
                                            }
                                            // A module counts as importable only if the requested
                                            // baseline is still among the module's remaining
                                            // available baselines.
                                            boolean importable=false;
                                            JsonNode baselines=module.get("baselines");
                                            if (baselines!=null && baselines.isArray() && baselines.size()>0) {
                                                int index=0;
                                                for (JsonNode baseline: baselines) {
                                                    if (StringUtils.equals(getString(baseline, "id"), baselineId)) {
                                                        importable=true;
                                                        break;
                                                    }
                                                    index++;
                                                }
                                                if (importable) {
                                                    // Remove the available baselines up to and including the import candidate
                                                    ArrayNode available=(ArrayNode)baselines;
                                                    JsonNode baseline=null;
                                                    for (int i=0; i<=index; ++i) {
                                                        baseline=available.remove(0);
                                                    }
                                                    if (lastImport!=null) {
                                                        lastImport.setBaseline(baseline);
                                                    } else {
                                                        if (target!=null) {
                                                            target.setLastImport(new ImportInfo(null, baseline));
                                                        } else {
                                                            // getTrackerImportInfo may return an empty map that
                                                            // cannot be changed, so it is replaced by a new
                                                            // HashMap before the first put.
                                                            if (moduleImport.isEmpty()) {
                                                                moduleImport=new HashMap<>(modules.size());
                                                            }
                                                            moduleImport.put(entry.getKey(), new TrackerImportInfo(null, new ImportInfo(null,baseline)));
                                                        }
                                                    }
                                                }
                                            }
                                            // Requested baselines the module does not offer are
                                            // collected as blockers, keyed by module id with the
                                            // requested value.
                                            if (!importable) {
                                                blockers.set(entry.getKey(), entry.getValue());
                                            }
                                        }
                                    }
                                    if (blockers.size()>0) {
                                        status="blocked";
                                        baselineSet.set("blockers", blockers);
                                    }
                                }
                            }
                            // The raw creation date is stored as epoch milliseconds for the client
                            // and as formatted text for display.
                            Date createdAt = bridge.getDate(baselineSet, "Created On");
                            baselineSet.set("Created On", LongNode.valueOf(createdAt.getTime()));
                            baselineSet.set("createdAt", TextNode.valueOf(dateFormat.format(createdAt)));
                        }
                        baselineSet.set("status", TextNode.valueOf(status));
                    }
                    // The list of other trackers is loaded only when some modules are not yet
                    // mapped to a tracker; it leaves out trackers already mapped, null entries and
                    // trackers that isApplicable rejects.
                    if (baselineSets.size()>0 && modules.size()>trackerIds.size() &&
                            (trackers=trackerManager.findByProject(user, project))!=null && trackers.size()>0) {
                        for (Iterator<TrackerDto> it=trackers.iterator(); it.hasNext();) {
                            TrackerDto tracker=it.next();
                            if (tracker==null || trackerIds.contains(tracker.getId()) || !isApplicable(tracker)) {
                                it.remove();
                            }
                        }
                        // The remaining trackers are sorted by their localized names using the
                        // collator of the request's locale.
                        trackers=trackerManager.getLocalizedTrackerSet(trackers, request.getLocale(), new TrackerManager.TrackerComparator(Collator.getInstance(request.getLocale())));
                    }
                }
                // When there are no baseline sets, "trackers" is the empty list and "modules" is
                // the child map as getBaselineSets left it.
                Map<String, Object> result = new HashMap<>(8);
                result.put("project", ResponseViewHandler.prepare(project, "NamedDto", user, request, request.getLocale(), projectManager.getMessageSource()));
                result.put("trackers", ResponseViewHandler.prepare(trackers, "TrackerInfo", user, request, request.getLocale(), projectManager.getMessageSource()));
                result.put("modules", modules);
                result.put("baselineSets", baselineSets);
                return result;
            }
        });
    }

    @RequestMapping(value = {"/doors/{projectOrFolder}/baselineSets/project/{projIdOrName}", "/project/{projIdOrName}/doors/{projectOrFolder}/baselineSets"}, method = RequestMethod.GET)
    @ResponseView
    public Map<String, Object> getImportableBaselineSets(HttpServletRequest request, @RequestParam(value = "server",required = false) String server, @RequestParam(value = "username",required = false) String username, @RequestParam(value = "password",required = false) String password,
        @PathVariable("projectOrFolder") String projectOrFolder, @PathVariable("projIdOrName") String projIdOrName) throws Exception {
        return getImportableBaselineSets(request, projectController.getProject(request, projIdOrName),
                new RemoteConnection(server,username,password), projectOrFolder);
    }

    @RequestMapping(value = "/ajax/doors/importableBaselineSets.spr", method = RequestMethod.POST)
    @ResponseView
    public Map<String, Object> getImportableBaselineSets(HttpServletRequest request, @RequestParam("proj_id") Integer projectId,  @RequestBody JsonNode params) throws Exception {
        UserDto user = ControllerUtils.getCurrentUser(request);
        ProjectDto project = projectManager.findById(user, projectId);
        return getImportableBaselineSets(request, project, RemoteConnection.valueOf(params), getString(params, "folder"));
    }

}
