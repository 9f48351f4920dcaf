package com.oblavel.codebeamer.controller.doors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import com.oblavel.codebeamer.utils.FancyDateFormat;
import com.oblavel.doorsbridge.DoorsBridge;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@Lazy(false)
public class DoorsImportController extends RemoteSynchronizationController<DoorsImportConfiguration, DoorsBridge> {

    public static final Logger logger = Logger.getLogger(DoorsImportController.class);

    /**
     * Type id used to mark associations whose source is a DOORS module; derived from the string
     * hash, so it stays the same across restarts and must not change once associations are stored
     * with it.
     */
    public static final Integer DOORS_MODULE_TYPE_ID = "DOORS".hashCode();
    /**
     * Field id that tags module-to-tracker and folder-to-project associations; every lookup and
     * check in this controller passes this value, so changing it hides existing associations.
     */
    public static final Integer DOORS_MODULE_FLD_ID = 0;

    /**
     * Orders JSON nodes ascending by a numeric date field; nodes that are null or lack the field
     * count as 0 and therefore sort first.
     */
    public static class NodesByDateComparator implements Comparator<JsonNode> {

        private String fieldName;

        public NodesByDateComparator(final String fieldName) {
            this.fieldName = fieldName;
        }

        @Override
        public int compare(final JsonNode node1, final JsonNode node2) {
            return Long.compare(getDate(node1), getDate(node2));
        }

        /**
         * Reads the field as a long via asLong, so a non-numeric value also yields 0.
         */
        public long getDate(final JsonNode node) {
            if (node != null) {
                final JsonNode date = node.get(fieldName);
                if (date != null) {
                    return date.asLong();
                }
            }
            return 0;
        }

    }

    public static class TrackerImportInfo {

        private TrackerDto tracker;
        private ImportInfo lastImport;

        public TrackerImportInfo(final TrackerDto tracker, final ImportInfo lastImport) {
            this.tracker = tracker;
            this.lastImport = lastImport;
        }

        public TrackerDto getTracker() {
            return tracker;
        }

        public ImportInfo getLastImport() {
            return lastImport;
        }

        public void setLastImport(final ImportInfo lastImport) {
            this.lastImport = lastImport;
        }

    }

    public interface DoorsBridgeAction<T> extends RemoteSynchronizationController.RemoteAction<DoorsBridge, T> {}

    protected TrackerDto getModuleTracker(final ReferenceDto<ReferableDto> module) {
        return getRemoteTracker(module, DOORS_MODULE_FLD_ID);
    }

    /**
     * Only references of the DOORS module type produce reference attributes; any other or null
     * reference gets an immutable empty map, which callers must not modify.
     */
    @Override
    protected Map<String, Object> getRemoteItemReferences(final ReferenceDto<?> module, final TrackerDto tracker) {
        Map<String, Object> result = Collections.emptyMap();
        if (module != null && DOORS_MODULE_TYPE_ID.equals(module.getTypeId())) {
            result = new HashMap<>(4);
            result.put("fromTypeId", module.getTypeId());
            result.put("fromId", module.getId());
            result.put("toTypeId", EntityCache.TRACKER_ITEM_TYPE);
        }
        return result;
    }

    @Override
    public List<AssociationDto<?, ?>> getRemoteAssociations(final HttpServletRequest request, final UserDto user, final boolean validate) {
        return getRemoteAssociations(request, user, DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID, validate);
    }

    /**
     * When a tracker id is given, the caller must administer that tracker, and the association
     * check rejects switching the tracker to a different module once an import happened from the
     * current one.
     */
    @RequestMapping(value = "/ajax/doors/mapping.spr", method = RequestMethod.GET)
    @ResponseView(value = "TrackerInfo")
    public TrackerDto checkModuleTracker(final HttpServletRequest request,
                                         @RequestParam("moduleId") final String moduleId,
                                         @RequestParam(value = "tracker_id", required = false) final Integer trackerId
    ) throws AccessRightsException, IllegalArgumentException {
        final ReferenceDto<ReferableDto> moduleRef = getModuleReference(moduleId);
        if (trackerId != null) {
            final UserDto user = ControllerUtils.getCurrentUser(request);
            final TrackerDto tracker = trackerManager.isUserAdministrator(user, trackerManager.findById(user, trackerId));
            checkRemoteAssociation(moduleRef, DOORS_MODULE_FLD_ID, tracker, getDoorsModule(tracker), trackerManager.getText(
                request, "doors.bridge.tracker.import.immutable",
                "Cannot change the formal IBM Rational DOORS module to import from, because we did already import from the current DOORS module"
            ));
        }
        return getRemoteTracker(request, moduleRef, DOORS_MODULE_FLD_ID);
    }

    /**
     * Path-style alias of the mapping endpoint with identical behaviour.
     */
    @RequestMapping(value = "/doors/{moduleId}/tracker", method = RequestMethod.GET)
    @ResponseView(value = "TrackerInfo")
    public TrackerDto getModuleTracker(final HttpServletRequest request,
                                       @PathVariable("moduleId") final String moduleId,
                                       @RequestParam(value = "tracker_id", required = false) final Integer trackerId
    ) throws AccessRightsException, IllegalArgumentException {
        return checkModuleTracker(request, moduleId, trackerId);
    }

    @RequestMapping(value = "/ajax/doors/settings.spr", method = RequestMethod.GET)
    @ResponseView
    public Map<String, Object> getDoorsSettings(final HttpServletRequest request,
                                                @RequestParam("tracker_id") final Integer trackerId,
                                                @RequestParam(value = "version", required = false) final Integer version
    ) throws Exception {
        final Map<String, Object> settings = getRemoteSettings(request, trackerId, version,
            DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID, PossibleDoorsTargetFields, DoorsImportConfiguration.DesignatedCustomFields,
            DoorsImportConfiguration.DedicatedTargetFields);
        DoorsImportConfiguration.convert(settings);
        final Object module = settings.get("module");
        // A module stored as a plain id string is replaced by the node fetched from DOORS; if that
        // fails, only a warning is logged and the raw id string is returned unchanged.
        if (module instanceof String) {   // Must validate the module ID
            try {
                settings.put("module", doInDoors(request, RemoteConnection.valueOf(settings), new DoorsBridgeAction<JsonNode>() {
                    @Override
                    public JsonNode call(final DoorsBridge bridge) throws Exception {
                        return bridge.getNode((String) module, false, false);
                    }
                }));
            } catch (Throwable ex) {
                logger.warn("Could not validate module \"" + module + "\" in the DOORS settings of tracker #" + trackerId, ex);
            }
        }
        // With no field mapping configured, a default maps DOORS attachments onto the tracker
        // attachments field so a first import still carries attachments.
        final Object attribs = settings.get("fields");
        if (attribs == null) {
            final Map<String, Object> attachments = new LinkedHashMap<>(4);
            attachments.put("name", "attachments");
            attachments.put("target", TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID);
            settings.put("fields", Collections.singletonList(attachments));
        }
        return settings;
    }

    @RequestMapping(value = "/ajax/doors/settings.spr", method = RequestMethod.PUT)
    @ResponseView
    public void setDoorsSettings(final HttpServletRequest request,
                                 @RequestParam("tracker_id") final Integer trackerId,
                                 @RequestBody final JsonNode body
    ) throws Exception {
        setRemoteSettings(request, trackerId, DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID, "DOORS Sync", body,
            "doors.bridge.tracker.import.immutable", "doors.bridge.module.associated.with", "doors.bridge.module.missing"
        );
    }

    @RequestMapping(value = "/ajax/doors/settings.spr", method = RequestMethod.DELETE)
    @ResponseView
    public void deleteDoorsSettings(final HttpServletRequest request,
                                    @RequestParam("tracker_id") final Integer trackerId
    ) throws Exception {
        deleteRemoteSettings(request, trackerId, DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID, "DOORS Sync");
    }

    /**
     * REST-style aliases of the settings endpoints; they delegate unchanged, so both URL forms
     * stay in step.
     */
    @RequestMapping(value = "/tracker/{trackerId}/doors/settings", method = RequestMethod.GET)
    @ResponseView
    public Map<String, Object> getTrackerSettings(final HttpServletRequest request,
                                                  @PathVariable("trackerId") final Integer trackerId,
                                                  @RequestParam(value = "version", required = false) final Integer version
    ) throws Exception {
        return getDoorsSettings(request, trackerId, version);
    }

    @RequestMapping(value = "/tracker/{trackerId}/doors/settings", method = RequestMethod.PUT)
    @ResponseView
    public void setTrackerSettings(final HttpServletRequest request,
                                   @PathVariable("trackerId") final Integer trackerId,
                                   @RequestBody final JsonNode body
    ) throws Exception {
        setDoorsSettings(request, trackerId, body);
    }

    @RequestMapping(value = "/tracker/{trackerId}/doors/settings", method = RequestMethod.DELETE)
    @ResponseView
    public void deleteTrackerSettings(final HttpServletRequest request,
                                      @PathVariable("trackerId") final Integer trackerId
    ) throws Exception {
        deleteDoorsSettings(request, trackerId);
    }

    /**
     * Flattens baseline set definitions into one list of baseline sets, oldest first by "Created
     * On", followed by a synthetic HEAD set when the hierarchy holds modules. The input nodes are
     * modified in place: "modules" and "baselineSets" are removed from each definition.
     */
    protected List<ObjectNode> getBaselineSets(final JsonNode baselineSetDefinitions, final JsonNode hierarchy,
        /* Output */
        final Map<String, ObjectNode> modules,
        /* Output */
        final Set<String> moduleIds
    ) {
        final List<ObjectNode> result = new ArrayList<>();
        if (baselineSetDefinitions != null && baselineSetDefinitions.isArray() && baselineSetDefinitions.size() > 0) {
            for (final JsonNode bsd : baselineSetDefinitions) {
                if (bsd instanceof ObjectNode) {
                    final ObjectNode baselineSetDefinition = (ObjectNode) bsd;
                    final JsonNode modulesInSet = baselineSetDefinition.remove("modules");
                    // Modules listed in a definition are collected only when a map is supplied;
                    // entries without an id are skipped.
                    if (modulesInSet != null && modulesInSet.isArray() && modulesInSet.size() > 0 && modules != null) {
                        for (final JsonNode module : modulesInSet) {
                            if (module instanceof ObjectNode) {
                                final String id = getString(module, "id");
                                if (id != null) {
                                    modules.put(id, (ObjectNode) module);
                                }
                            }
                        }
                    }
                    final JsonNode baselineSetArray = baselineSetDefinition.remove("baselineSets");
                    if (baselineSetArray != null && baselineSetArray.isArray() && baselineSetArray.size() > 0) {
                        for (final JsonNode bs : baselineSetArray) {
                            if (bs instanceof ObjectNode) {
                                final ObjectNode baselineSet = (ObjectNode) bs;
                                final JsonNode baselines = baselineSet.get("baselines");
                                // Sets without a non-empty "baselines" object are dropped; each
                                // kept set gets a back reference to its definition, and the
                                // baseline keys are taken as module ids.
                                if (baselines != null && baselines.isObject() && baselines.size() > 0) {
                                    baselineSet.set("definition", baselineSetDefinition);
                                    if (moduleIds != null) {
                                        final Iterator<String> it = baselines.fieldNames();
                                        while (it.hasNext()) {
                                            moduleIds.add(it.next());
                                        }
                                    }
                                    result.add(baselineSet);
                                }
                            }
                        }
                    }
                }
            }
            // Sorting happens before the HEAD set is appended, so HEAD always stays last even
            // though its timestamp is the current time.
            if (result.size() > 1) {
                result.sort(new NodesByDateComparator("Created On"));
            }
        }
        // Note that climbDown dereferences modules without a null check, so a hierarchy requires a
        // non-null modules map.
        if (hierarchy != null) {
            final ObjectNode headRevisions = jsonMapper.createObjectNode();
            climbDown(hierarchy, null, modules, moduleIds, headRevisions);
            if (headRevisions.size() > 0) {
                final ObjectNode headRevisionSet = jsonMapper.createObjectNode();
                headRevisionSet.set("id", TextNode.valueOf("HEAD"));
                headRevisionSet.set("Created By", TextNode.valueOf("System"));
                headRevisionSet.set("Created On", LongNode.valueOf(System.currentTimeMillis()));
                headRevisionSet.set("baselines", headRevisions);
                result.add(headRevisionSet);
            }
        }
        return result;
    }

    /**
     * Walks the DOORS folder tree depth first. Nodes of type 3 are treated as modules; every other
     * node is descended into via "children", with the path extended by "name/". Example: folder
     * "A" holding folder "B" holding module "M" gives the path "A/B/M". Nodes missing an id or a
     * name are skipped along with their subtree.
     */
    protected void climbDown(final JsonNode hierarchy, final String path,
        /* Output */
        final Map<String, ObjectNode> modules,
        /* Output */
        final Set<String> moduleIds,
        /* Output */
        final ObjectNode headRevisions
    ) {
        if (hierarchy != null && hierarchy.isArray() && hierarchy.size() > 0) {
            for (final JsonNode node : hierarchy) {
                if (node != null && node.isObject()) {
                    final String id = getString(node, "id");
                    final String name = getString(node, "name");
                    final int type = getInt(node, "type");
                    if (id != null && name != null) {
                        if (type == 3) {
                            ObjectNode module = modules.get(id);
                            // A module already collected from a baseline set definition keeps that
                            // node and gets no path; only modules seen first here are given a
                            // path.
                            if (module == null) {
                                module = (ObjectNode) node;
                                module.set("path", TextNode.valueOf(StringUtils.isBlank(path) ? name : (path + name)));
                                modules.put(id, module);
                            }
                            if (moduleIds != null) {
                                moduleIds.add(id);
                            }
                            // A null value means "current head revision" rather than a specific
                            // baseline of the module.
                            headRevisions.set(id, NullNode.instance);
                        } else {
                            climbDown(node.get("children"), (StringUtils.isBlank(path) ? name : (path + name)) + "/", modules, moduleIds, headRevisions);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps DOORS module ids to the tracker they import into plus the last import info. Module ids
     * that getModuleId cannot turn into a number are ignored; an empty or null input returns an
     * immutable empty map.
     */
    public Map<String, TrackerImportInfo> getTrackerImportInfo(
        final HttpServletRequest request,
        final UserDto user, final Collection<String> moduleIds,
        /* Optional output */
        final Map<String, ObjectNode> modules,
        /* Optional output */
        final Set<Integer> trackerIds,
        /* Optional */
        final FancyDateFormat dateFormat
    ) {
        Map<String, TrackerImportInfo> result = Collections.emptyMap();
        if (moduleIds != null && moduleIds.size() > 0) {            // Find the trackers associated with these DOORS modules
            // Keyed by module number because associations store the numeric id; the map restores
            // the original string id. Two strings with the same number keep only the last one.
            final Map<Integer, String> moduleNumbers = new HashMap<>(moduleIds.size());
            for (final String moduleId : moduleIds) {
                final Integer moduleNo = DoorsImportController.getModuleId(moduleId);
                if (moduleNo != null) {
                    moduleNumbers.put(moduleNo, moduleId);
                }
            }
            if (moduleNumbers.size() > 0) {
                final List<AssociationDto<?, ?>> associations = associationDao.findByItems(
                    null,
                    moduleNumbers.keySet(),
                    DOORS_MODULE_TYPE_ID.intValue(),
                    Collections.singletonList(AssociationTypeDto.DERIVED),
                    null,
                    null,
                    false
                );
                if (associations != null && associations.size() > 0) {
                    result = new HashMap<>(associations.size());
                    for (final AssociationDto<?, ?> association : associations) {
                        if (association != null && DOORS_MODULE_FLD_ID.equals(association.getFieldId())
                            && association.getTo() != null && association.getTo().getDto() instanceof TrackerDto) {
                            final String moduleId = moduleNumbers.get(association.getFrom().getId());
                            final TrackerDto tracker = (TrackerDto) association.getTo().getDto();
                            // Trackers with a deleted level of 9000 or more count as deleted and
                            // are left out of all outputs.
                            if (moduleId != null && tracker.getDeletedLevel() < 9000) { // skip deleted trackers
                                final ImportInfo lastImport = ImportInfo.of(association.getAttributes().getAttribute("lastImport"));
                                result.put(moduleId, new TrackerImportInfo(tracker, lastImport));
                                if (modules != null) {
                                    final ObjectNode module = modules.get(moduleId);
                                    if (module != null) {
                                        // The tracker is serialized with the same TrackerInfo view
                                        // the mapping endpoints return, so the client sees one
                                        // shape.
                                        module.set("tracker", jsonMapper.valueToTree(ResponseViewHandler.prepare(tracker, "TrackerInfo", user, request, request.getLocale(), projectManager.getMessageSource())));
                                        if (lastImport != null) {
                                            module.set("lastImport", lastImport.toJSON(dateFormat));
                                        }
                                    }
                                }
                                if (trackerIds != null) {
                                    trackerIds.add(tracker.getId());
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
     * Same as the tracker mapping check but for a DOORS folder bound to a project; no
     * administrator check is made on the project here.
     */
    @RequestMapping(value = "/ajax/doors/projectMapping.spr", method = RequestMethod.GET)
    @ResponseView(value = "NamedDto")
    public ProjectDto checkDoorsFolderProject(final HttpServletRequest request,
                                              @RequestParam("folderId") final String folderId,
                                              @RequestParam(value = "proj_id", required = false) final Integer projectId
    ) throws IllegalArgumentException {
        final ReferenceDto<ReferableDto> folderRef = getModuleReference(folderId);
        if (projectId != null) {
            final UserDto user = ControllerUtils.getCurrentUser(request);
            final ProjectDto project = projectManager.findById(user, projectId);
            checkRemoteAssociation(folderRef, DOORS_MODULE_FLD_ID, project, getRemoteAssociation(DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID, project), trackerManager.getText(
                request, "doors.bridge.tracker.import.immutable",
                "Cannot change the formal IBM Rational DOORS module to import from, because we did already import from the current DOORS module"
            ));
        }
        return getTargetProject(folderRef, DOORS_MODULE_FLD_ID);
    }

    @RequestMapping(value = "/doors/{projectOrFolder}/project", method = RequestMethod.GET)
    @ResponseView(value = "NamedDto")
    public ProjectDto getDoorsFolderProject(final HttpServletRequest request,
                                            @PathVariable("projectOrFolder") final String projectOrFolder,
                                            @RequestParam(value = "proj_id", required = false) final Integer projectId
    ) throws IllegalArgumentException {
        return checkDoorsFolderProject(request, projectOrFolder, projectId);
    }

    @RequestMapping(value = "/ajax/doors/projectFolder.spr", method = RequestMethod.GET)
    @ResponseView
    public Map<String, Object> getProjectDoorsFolder(final HttpServletRequest request, @RequestParam("proj_id") final Integer projectId) throws Exception {
        final Map<String, Object> settings = getProjectSettings(request, projectId, DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID);
        // As in the tracker settings, a stored folder id string is swapped for the DOORS node when
        // reachable; on failure, only a warning is logged.
        final Object node = settings.get("module");
        if (node instanceof String) {   // Must validate the node ID
            try {
                settings.put("module", doInDoors(request, RemoteConnection.valueOf(settings), new DoorsBridgeAction<JsonNode>() {
                    @Override
                    public JsonNode call(final DoorsBridge bridge) throws Exception {
                        return bridge.getNode((String) node, false, false);
                    }
                }));
            } catch (Throwable ex) {
                logger.warn("Could not validate folder \"" + node + "\" in the DOORS settings of project #" + projectId, ex);
            }
        }
        // Baseline sets belong to tracker imports and are not part of the project folder settings.
        settings.remove("baselineSets");
        return settings;
    }

    @RequestMapping(value = "/ajax/doors/projectFolder.spr", method = RequestMethod.PUT)
    @ResponseView
    public void setProjectDoorsFolder(final HttpServletRequest request,
                                      @RequestParam("proj_id") final Integer projectId,
                                      @RequestBody final JsonNode body
    ) throws Exception {
        setProjectSettings(request, projectId, DOORS_MODULE_TYPE_ID, DOORS_MODULE_FLD_ID, body,
            "doors.bridge.tracker.import.immutable", "doors.bridge.folder.associated.with"
        );
    }

}
