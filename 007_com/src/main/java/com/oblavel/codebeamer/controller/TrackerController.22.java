package com.oblavel.codebeamer.controller;
import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.admin.UsersAndGroupsController;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Controller that supply json object to tracker config pages.
 */
@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {
    @Autowired
    private ProjectController projectController;
    @Autowired
    private TrackerManager trackerManager;
    @Autowired
    private TrackerViewDao trackerViewDao;
    @Autowired
    private UsersAndGroupsController usersAndGroupsController;
    @Autowired
    private EntityResolver entityResolver;

    class EntityFilter {
        Set<String> qualifiers = new TreeSet<>();
        Set<EntityPermission> permissions = new TreeSet<>();
        NamedDto flags = null;
        Set<TrackerTypeDto> types = new TreeSet<>();
        Map<TrackerDto, NamedDto> trackerViews = new HashMap<>();

        @SuppressWarnings({ "unchecked", "rawtypes" })
        public Map<String, Object> getConfig(final UserDto user, final HttpServletRequest request,
             final Locale locale, final ProjectDto project, final Integer typeId
        ) {
            Map<String, Object> config = new HashMap<>(8);
            config.put("id", project.getId());
            config.put("name", project.getName());
            config.put("flags", this.flags);
            config.put("types", getTrackerTypes(locale, typeId, this.types));
            config.put("permissions", getPermissions(locale,
                EntityCache.REPOSITORY_TYPE.equals(typeId) ? ScmRepositoryPermission.class : TrackerPermission.class));
            config.put("explicitly", getTrackersPerPath(user, request, locale, typeId, this.trackerViews.keySet(), this.trackerViews));
            return config;
        }

        /**
         * Only permissions of the requested enum class are listed, so repository and tracker
         * permissions are kept apart; the result is empty when none match.
         */
        protected List<Map<String, Object>> getPermissions(final Locale locale, Class<? extends EntityPermission> type) {
            List<Map<String, Object>> result = Collections.emptyList();
            if (this.permissions != null && this.permissions.size() > 0) {
                result = new ArrayList<>(this.permissions.size());
                for (EntityPermission permission : this.permissions) {
                    if (type.isInstance(permission)) {
                       Map<String, Object> permissionInfo = new HashMap<>(4);
                       permissionInfo.put("id", permission.bit());
                       permissionInfo.put("name", trackerManager.getText(locale, "permission." + permission.name() + ".label", permission.name()));
                       permissionInfo.put("title", trackerManager.getText(locale, "permission." + permission.name() + ".tooltip", ""));
                       result.add(permissionInfo);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Populates field for a reference picker on HTML  page.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Object getReferenceConfig(final HttpServletRequest request, final UserDto user, final ArtifactRevision<TrackerDto> tracker, final TrackerLayoutLabelDto field, 
            final Integer typeId, Collection<? extends ReferenceFilterDto> references
    ) {
        final EntityFilter globalEntities = new EntityFilter();
        final TreeMap<ProjectDto, EntityFilter> projectEntities = new TreeMap<>();
        if (references != null && references.size() > 0) {
            final NamedDto defaultFilter = new ReadOnlyNamedDto(Integer.valueOf(0), trackerManager.getText(request, "issue.flags.Any status.label", "Any"));
            final Integer qualifierType = EntityCache.TRACKER_ITEM_TYPE.equals(typeId) ? EntityCache.TRACKER_TYPE : typeId;
            final Baseline baseline = tracker != null ? tracker.getBaseline() : null;
            EntityCache cache = EntityCache.getInstance(null);

            // Do not modify the base collections, because the same reference objects may be shared with other collections.
            references = ReferenceFilterDto.clone(references);
            // Replace references to their baseline VersionReferences
            if (baseline != null) {
                for (ReferenceFilterDto reference : references) {
                    ReferenceDto<?> domainRef = reference.getReference();
                    if (domainRef != null &&
                        (EntityCache.ARTIFACT_TYPE.equals(domainRef.getTypeId()) || EntityCache.TRACKER_TYPE.equals(domainRef.getTypeId()) || EntityCache.REPOSITORY_TYPE.equals(domainRef.getTypeId()))) {
                        // Artifact, tracker and repository references are all rewritten as
                        // ARTIFACT_TYPE version references pinned to the baseline id, so they
                        // resolve to the entity as it was in that baseline.
                        reference.setReference(new VersionReferenceDto<>(EntityCache.ARTIFACT_TYPE, domainRef.getId(), baseline.getId()));
                    }
                }
            }
            // load referred entities to the cache, both current and history versions
            EnumSet<EntityCache.Option> artifactOptions = null;
            EnumSet<EntityCache.Option> trackerOptions = null;
            EnumSet<EntityCache.Option> repositoryOptions = null;
            // Unlike the null check on tracker at 116, this line and 144 dereference tracker
            // unconditionally, so a null tracker reaches here only when references is empty. For a
            // non-HEAD revision the cache is told to ignore the deleted flag, so entities deleted
            // since that revision still resolve.
            if (tracker.getVersion() != VersionedReferableDto.HEAD_VERSION) {
                EnumSet<EntityCache.Option> ignoreDeletedFlag = EnumSet.of(EntityCache.Option.IgnoreDeletedFlag);
                // setOptions is called with true here and false in the finally block; the sets it
                // returns are kept and handed back at 145-147 so the cache ends up with the option
                // sets it had before this call.
                artifactOptions = cache.setOptions(EntityCache.ARTIFACT_TYPE, ignoreDeletedFlag, true);
                trackerOptions = cache.setOptions(EntityCache.TRACKER_TYPE, ignoreDeletedFlag, true);
                repositoryOptions = cache.setOptions(EntityCache.REPOSITORY_TYPE, ignoreDeletedFlag, true);
            }
            // The try/finally makes sure the cache options are restored even when resolving fails.
            // Skipping the restore would leave IgnoreDeletedFlag active on the shared cache
            // instance for later lookups.
            try {
                cache.resolveHolderRefs(references, false);
            } finally {
                if (tracker.getVersion() != VersionedReferableDto.HEAD_VERSION) {
                    cache.setOptions(EntityCache.ARTIFACT_TYPE, artifactOptions, false);
                    cache.setOptions(EntityCache.TRACKER_TYPE, trackerOptions, false);
                    cache.setOptions(EntityCache.REPOSITORY_TYPE, repositoryOptions, false);
                }
            }
            // populate the default filter entities
            for (ReferenceFilterDto reference : references) {
                ProjectDto project = null;
                TrackerDto entity = null;
                NamedDto filter = null;
                if (reference.getReference() != null) {
                    final ReferableDto domain = reference.getReference().getDto();
                    if (domain instanceof ProjectDto) {
                        project = (ProjectDto)domain;
                    } else if (domain instanceof ScmRepositoryDto) {
                        entity = (ScmRepositoryDto)domain;
                        project = entity.getProject();
                    } else if (domain instanceof TrackerDto) {
                        entity = (TrackerDto)domain;
                        project = entity.getProject();
                        filter = reference.getFilter();
                        if (filter != null && filter.getName() != null 
                            && (tracker.getVersion() == VersionedReferableDto.HEAD_VERSION)) {
                            filter = trackerViewDao.findByName(null, entity.getId(), filter.getName(), TrackerViewDto.TRACKER_VIEW_TYPE);
                        }
                    }
                }
                EntityFilter scope = globalEntities;
                // References without a project share globalEntities; each project gets exactly one
                // EntityFilter, created on first sight, so several references to one project merge
                // into it. ProjectDto must be comparable for the TreeMap.
                if (project != null && (scope = projectEntities.get(project)) == null) {
                    projectEntities.put(project, scope = new EntityFilter());
                }
                // for issue report types, the filters or flags options defines the selected items.
                if (EntityCache.TRACKER_ITEM_TYPE.equals(typeId)) {
                    if (filter == null) {
                        TrackerItemFlagsOption flagOption = TrackerItemFlagsOption.FLAGS_BY_ID.get(reference.getFlagsOptionId());
                        if (flagOption != null) {
                            // Flag options are encoded as negative ids so they cannot collide with
                            // tracker view ids, which are positive, and 0 is the "Any" default.
                            // Example: flags option id 3 is sent as -3; getReferenceFilters
                            // reverses this with -1 *.
                            filter = new ReadOnlyNamedDto(Integer.valueOf(-1 * flagOption.getId()),
                                    trackerManager.getText(request, "issue.flags." + flagOption.getName() + ".label", flagOption.getName()));
                        }
                    }
                    if (entity != null) {
                        // Every tracker of a TRACKER_ITEM_TYPE reference gets a filter, falling
                        // back to "Any" (id 0); a null value in trackerViews instead marks a
                        // tracker that was only implied by project membership (see 242).
                        scope.trackerViews.put(entity, filter != null ? filter : defaultFilter);
                    } else {
                        scope.flags = filter != null ? filter : defaultFilter;
                    }
                // for tracker report types, the selected items are implied trackers and scm repositories (that has no filters or flags options)
                } else if ((EntityCache.TRACKER_TYPE.equals(typeId) || EntityCache.REPOSITORY_TYPE.equals(typeId)) && entity != null) {
                    scope.trackerViews.put(entity, defaultFilter);
                }
                // collect permission qualifiers for the report type
                for (Object qualifier : entityResolver.getQualifiers(EntityCache.USER_TYPE.equals(qualifierType) && project != null ? EntityCache.PROJECT_TYPE : qualifierType,
                        reference.getName())) {
                    if (qualifier instanceof EntityPermission) {
                        scope.permissions.add((EntityPermission)qualifier);
                    } else if (qualifier != null) {
                        // Qualifiers are parsed as tracker types only when qualifierType is not
                        // less than TRACKER_TYPE; any other non-permission qualifier is kept as
                        // plain text.
                        TrackerTypeDto trackerType = EntityCache.TRACKER_TYPE.compareTo(qualifierType) <= 0 ? TrackerTypeDto.valueOf(qualifier.toString()) : null;
                        if (trackerType != null) {
                            scope.types.add(trackerType);
                        } else {
                            scope.qualifiers.add(qualifier.toString());
                        }
                    }
                }
            }
        }
        // An empty array is returned when typeId matches no branch or when no reference named a
        // project.
        Object config = ArrayUtils.EMPTY_OBJECT_ARRAY;
        // populates config for user reference picker
        if (EntityCache.USER_TYPE.equals(typeId)) {
            Map<String, Object> users =
                usersAndGroupsController.getUserReferenceConfig(request.getLocale(), globalEntities.permissions, globalEntities.qualifiers);
            List<Map<String, Object>> projects = new ArrayList<>(projectEntities.size());
            // Project entries are listed in TreeMap key order, so the output order follows
            // ProjectDto ordering, not input order.
            if (projectEntities.size() > 0) {
                for (Entry<ProjectDto, EntityFilter> project : projectEntities.entrySet()) {
                    projects.add(projectController.getProjectMembersConfig(request, project.getKey(), project.getValue().permissions, project.getValue().qualifiers));
                }
            }
            users.put("projects", projects);
            config = users;
        // populates config for project reference picker
        } else if (EntityCache.PROJECT_TYPE.equals(typeId)) {
            config =
                projectController.getProjectReferenceConfig(request.getLocale(), projectEntities.keySet(),
                                                            globalEntities.permissions, globalEntities.qualifiers);
        // populates config for tracker/scmrepository/artifact reference picker with default fitlers 
        } else if (projectEntities.size() > 0) {
            // add trackers implicited by project membership
            Set<Integer> projectsWithTrackers = new HashSet<>(projectEntities.size());
            for (Entry<ProjectDto, EntityFilter> project : projectEntities.entrySet()) {
                // Only projects where at least one tracker was explicitly selected get their
                // remaining trackers listed, each with a null filter, so the page can show them
                // unselected.
                if (project.getValue().trackerViews.size() > 0) {
                    projectsWithTrackers.add(project.getKey().getId());
                }
            }
            if (projectsWithTrackers.size() > 0) { // lookup trackers of projects
                List<TrackerDto> candidates = trackerManager.findByProjects(user, projectsWithTrackers, null, true);
                for (TrackerDto candidate : candidates) {
                    EntityFilter project = projectEntities.get(candidate.getProject());
                    // containsKey keeps explicitly chosen trackers and their filters from being
                    // overwritten with null.
                    if (project != null && !project.trackerViews.containsKey(candidate)) {
                        project.trackerViews.put(candidate, null);
                    }
                }
            }
            List<Map<String, Object>> configs = new ArrayList<>(projectEntities.size());
            for (Entry<ProjectDto, EntityFilter> project : projectEntities.entrySet()) {
                configs.add(project.getValue().getConfig(user, request, request.getLocale(), project.getKey(), typeId));
            }
            config = configs.toArray();
        }
        return config;
    }

    /**
     * Parse a reference picker filter JSON config to get the reference filter DTOs.
     */
    protected Collection<? extends ReferenceFilterDto> getReferenceFilters(final Locale locale, final TrackerDto tracker, final Integer typeId, final JsonNode config) {
        Collection<? extends ReferenceFilterDto> references = null;
        if (typeId != null && typeId.intValue() > 0 && config != null) {
            // parse user reference picker
            if (EntityCache.USER_TYPE.equals(typeId)) {
                ReferenceFilterDto users = usersAndGroupsController.getUserReferenceFilter(locale, config);
                JsonNode projects = config.get("projects");
                if (projects != null && projects.isArray() && projects.size() > 0) {
                    List<ReferenceFilterDto> members = new ArrayList<>(1 + projects.size());
                    if (StringUtils.isNotBlank(users.getName())) {
                        members.add(users);
                    }
                    for (JsonNode project : projects) {
                        ReferenceFilterDto projectMembers = projectController.getProjectMembersFilter(locale, project);
                        if (projectMembers != null) {
                            members.add(projectMembers);
                        }
                    }
                    references = members;
                } else {
                    references = Collections.singletonList(users);
                }
            // parse project reference picker
            } else if (EntityCache.PROJECT_TYPE.equals(typeId)) {
                references = projectController.getProjectReferenceFilters(locale, config);
            } else if (config.isArray() && config.size() > 0) {
                List<ReferenceFilterDto> filters = new ArrayList<>(config.size() * 4);
                for (JsonNode project : config) {
                    if (project != null && project.has("id")) {
                        ReferenceDto<ProjectDto> projectRef = new ReferenceDto<>(EntityCache.PROJECT_TYPE, Integer.valueOf(project.get("id").asInt()));
                        Set<String> qualifiers = new TreeSet<>();
                        JsonNode permissions = project.get("permissions");
                        if (permissions != null && permissions.isArray() && permissions.size() > 0) {
                            // Permission ids are the bits produced by permission.bit() in
                            // getPermissions; OR-ing them rebuilds the mask. Example: ids 1 and 4
                            // give bitmask 5, decoding to the two matching permissions.
                            long bitmask = 0;
                            for (JsonNode permission : permissions) {
                                if (permission != null && permission.has("id")) {
                                    bitmask |= permission.get("id").asInt();
                                }
                            }
                            Set<? extends EntityPermission> permSet = EntityCache.REPOSITORY_TYPE.equals(typeId)
                                    ? EnumSetHandler.decode(ScmRepositoryPermission.class, bitmask)
                                    : EnumSetHandler.decode(TrackerPermission.class, bitmask);
                            for (EntityPermission permission : permSet) {
                                qualifiers.add(permission.name());
                            }
                        }
                        JsonNode types = project.get("types");
                        if (types != null && types.isArray() && types.size() > 0) {
                            for (JsonNode type : types) {
                                if (type != null && type.has("id")) {
                                    qualifiers.add(type.get("id").asText());
                                }
                            }
                        }
                        // A project yields a qualifier filter only when at least one permission or
                        // type was chosen; otherwise only its explicitly selected trackers are
                        // added below.
                        if (qualifiers.size() > 0) {
                            ReferenceFilterDto filter = new ReferenceFilterDto(null, StringUtils.join(qualifiers, ","),
                                    typeId, projectRef, null);
                            if (EntityCache.TRACKER_ITEM_TYPE.equals(typeId)) {
                                JsonNode flags = project.get("flags");
                                if (flags != null && flags.has("id")) {
                                    // Negating turns the picker id back into the flags option id,
                                    // e.g. -3 becomes option 3.
                                    TrackerItemFlagsOption flagsOption = TrackerItemFlagsOption.FLAGS_BY_ID.get(-1 * flags.get("id").asInt());
                                    if (flagsOption != null) {
                                        filter.setFlagsOptionId(flagsOption.getId());
                                    }
                                }
                            }
                            filters.add(filter);
                        }
                        JsonNode explicitly = project.get("explicitly");
                        if (explicitly != null && explicitly.isArray() && explicitly.size() > 0) {
                            for (JsonNode path : explicitly) {
                                JsonNode trackers = path.get("trackers");
                                if (trackers != null && trackers.isArray() && trackers.size() > 0) {
                                    for (JsonNode trackerNode : trackers) {
                                        if (trackerNode != null && trackerNode.has("id") && trackerNode.has("selected")
                                                && trackerNode.get("selected").asBoolean()) {
                                            Integer trackerId = trackerNode.get("id").asInt();
                                            ReferenceFilterDto filter = null;
                                            if (EntityCache.TRACKER_ITEM_TYPE.equals(typeId)) {
                                                NamedDto trackerView = null;
                                                TrackerItemFlagsOption flagsOption = null;
                                                if (trackerNode.has("filter")) {
                                                    JsonNode filterNode = trackerNode.get("filter");
                                                    if (filterNode.has("id")) {
                                                        // A positive filter id is a tracker view, a negative
                                                        // one a flags option, and 0 ("Any") sets neither.
                                                        int filterId = filterNode.get("id").asInt();
                                                        if (filterId > 0) {
                                                            trackerView = new NamedDto(Integer.valueOf(filterId), null);
                                                        } else if (filterId < 0) {
                                                            flagsOption = TrackerItemFlagsOption.FLAGS_BY_ID.get(-filterId);
                                                        }
                                                    }
                                                }
                                                filter = new ReferenceFilterDto(null, null, EntityCache.TRACKER_ITEM_TYPE,
                                                        new ReferenceDto(EntityCache.TRACKER_TYPE, trackerId),
                                                        trackerView);
                                                if (flagsOption != null) {
                                                    filter.setFlagsOptionId(flagsOption.getId());
                                                }
                                            } else {
                                                filter = new ReferenceFilterDto(null, null, typeId,
                                                        new ReferenceDto(typeId, trackerId), null);
                                            }
                                            if (filter != null) {
                                                filters.add(filter);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                references = filters;
            }
        }
        return references;
    }


    /**
     * Get the status specific override of the field for the status, creating it in the 'statusSpecific' map if missing.
     */
    protected TrackerLayoutLabelDto getStatusSpecific(Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific, TrackerLayoutLabelDto field, Integer statusId) {
        TrackerLayoutLabelDto statusSpecificField = null;
        if (statusSpecific != null && field != null && field.getId() != null) {
            Map<Integer, TrackerLayoutLabelDto> statusSpecificFields = statusSpecific.get(statusId);
            if (statusSpecificFields == null) {
                statusSpecific.put(statusId, statusSpecificFields = new HashMap<>());
            }
            if ((statusSpecificField = statusSpecificFields.get(field.getId())) == null) {
                statusSpecificField = new TrackerLayoutLabelDto();
                statusSpecificField.setId(field.getId());
                statusSpecificField.setStatusId(statusId);
                statusSpecificFields.put(field.getId(), statusSpecificField);
            }
        }
        return statusSpecificField;
    }

    /**
     * Get the "required in" status overrides of the {@link TrackerLayoutLabelDto} as a list of status ids.
     */
    protected List<Integer> getFieldRequiredIn(TrackerLayoutLabelDto field, Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific) {
        List<Integer> result = Collections.emptyList();
        if (statusSpecific != null) {
            // status specific required override is the reverse of field's default
            Boolean override = Boolean.TRUE.equals(field.getRequired()) ? Boolean.FALSE : Boolean.TRUE;
            result = new ArrayList<>(statusSpecific.size());
            for (Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> status : statusSpecific.entrySet()) {
                TrackerLayoutLabelDto fieldSpecific = status.getValue() != null ? status.getValue().get(field.getId()) : null;
                if (fieldSpecific != null && override.equals(fieldSpecific.getRequired())) {
                    result.add(status.getKey());
                }
            }
        }
        return result;
    }

    /**
     * Set the "required in" status overrides from the JSON scalar array to the 'statusSpecific' map.
     */
    protected void setFieldRequiredIn(TrackerLayoutLabelDto field, Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific, JsonNode required) {
        if (field != null && statusSpecific != null) {
            if (required != null && required.isArray() && required.size() > 0) {
                // status specific required override is the reverse of field's default
                Boolean override = Boolean.TRUE.equals(field.getRequired()) ? Boolean.FALSE : Boolean.TRUE;
                for (JsonNode status : required) {
                    if (status != null) {
                        // A non-integer JSON value gives a null status id, which then becomes a
                        // null key in the statusSpecific map.
                        Integer statusId = status.isInt() ? Integer.valueOf(status.asInt()) : null;
                        // getStatusSpecific returns null when the field has no id, so this call
                        // would then throw a NullPointerException.
                        getStatusSpecific(statusSpecific, field, statusId).setRequired(override);
                    }
                }
            }
        }
    }
}
