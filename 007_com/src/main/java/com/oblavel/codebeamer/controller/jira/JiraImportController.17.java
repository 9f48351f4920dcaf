package com.oblavel.codebeamer.controller.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.manager.util.ImportStatistics;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerImportConfigurationDto;
import com.oblavel.codebeamer.manager.util.TrackerSyncConfigurationDto;
import com.oblavel.codebeamer.manager.util.TrackerTypeDetector;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.security.util.RestHttpClient;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
@Lazy(false)
public class JiraImportController extends RemoteSynchronizationController<JiraTrackerSyncConfig, JiraRestClient> {

    public static final Logger logger = Logger.getLogger(JiraImportController.class);

    protected JiraTrackerSyncConfig importConfigItems(ProjectConfiguration project, JiraTrackerSyncConfig trackers, VersionReferenceDto<?> projectKey, TrackerTypeDto itemType, String fieldTypeName, JsonNode values, JiraRestClient jira, ImporterSupport importer,
            TrackerItemFieldHandler itemResolver, ImportStatistics statistics) throws Exception {
        JiraTrackerSyncConfig mainTracker = null;
        boolean importTracker = trackers.isImportingReference(EntityCache.TRACKER_ITEM_TYPE, itemType.getId().toString());
        // Import available Jira versions also if only sprints are imported
        if (importTracker || (TrackerTypeDto.RELEASE.equals(itemType) && trackers.hasMappingFor(TrackerSyncConfigurationDto.SPRINTS))) {
            String epicFieldKey = null;
            addJiraTrackerSyncConfig(project, getProjectTracker(null, project, itemType, fieldTypeName));
            if (TrackerTypeDto.RELEASE.equals(itemType)) {
                mainTracker = getVersions(importer.getUser(), importer.getDate(), project, importTracker, values, statistics.items("versions", trackers.isIncremental()));
                if (trackers.hasMappingFor(TrackerSyncConfigurationDto.SPRINTS)) {
                    getSprints(importer.getUser(), importer.getDate(), project, mainTracker, jira, statistics.items("sprints", trackers.isIncremental()));
                }
            } else if (TrackerTypeDto.COMPONENT.equals(itemType)) {
                mainTracker = getComponents(importer.getUser(), importer.getDate(), project, values, statistics.items("components", trackers.isIncremental()));
            } else if (TrackerTypeDto.TEAM.equals(itemType)) {
                // The team key found here is passed on to prepareConfigItems. For releases and
                // components it stays null.
                epicFieldKey = getTeamKey(project, trackers, itemResolver);
                mainTracker = getTeams(importer.getUser(), importer.getDate(), project, epicFieldKey, getTeamOptions(epicFieldKey, projectKey, jira, itemResolver), statistics.items("teams", trackers.isIncremental()));
            }
            if (mainTracker != null) {
                // Runs only when one of the three supported types produced a tracker; other item
                // types return null.
                prepareConfigItems(project, mainTracker, epicFieldKey, importer);
            }
        }
        return mainTracker;
    }

    protected TrackerItemDto resolveVersion(ProjectConfiguration project, JsonNode version) {
        return resolveConfigItem((JiraTrackerSyncConfig)project.getTracker("Releases"), version);
    }

    protected TrackerItemDto resolveComponent(ProjectConfiguration project, JsonNode component) {
        return resolveConfigItem((JiraTrackerSyncConfig)project.getTracker("Components"), component);
    }

    protected TrackerItemDto resolveTeam(ProjectConfiguration project, Integer teamId, String teamName) {
        JiraTrackerSyncConfig teams = (JiraTrackerSyncConfig)project.getTracker("Teams");
        return teams != null ? lookupValue(teamId, teamName, teams.getItemMapping()) : null;
    }

    protected TrackerItemDto resolveSprint(ProjectConfiguration project, Integer sprintId) {
        TrackerItemDto result = null;
        if (sprintId != null && sprintId > 0) {
            final JiraTrackerSyncConfig tracker = (JiraTrackerSyncConfig)project.getTracker("Releases");
            if (tracker != null) {
                // Sprints are stored in the Releases item mapping under the negated sprint id, so
                // sprint 7 is looked up as key -7 and cannot collide with a version whose id is 7.
                // Ids that are null, zero or negative never resolve.
                result = lookupValue(Integer.valueOf(-sprintId), null, tracker.getItemMapping());
            }
        }
        return result;
    }

    protected TrackerItemDto resolveSprint(final ProjectConfiguration project, final JsonNode sprint) {
        // Anything other than a JSON object, including JSON null, resolves to no sprint.
        return sprint != null && sprint.isObject() ? resolveSprint(project, getInteger(sprint, "id")) : null;
    }

    /**
     * Parses a sprint rendered as comma-separated name=value pairs back into a JSON object and
     * resolves it. A blank string yields an empty object, and an object without an "id" resolves
     * to null.
     */
    protected TrackerItemDto parseSprint(final ProjectConfiguration project, final String sprintStr) {
        final ObjectNode sprint = jsonMapper.createObjectNode();
        if (StringUtils.isNotBlank(sprintStr)) {
            final StringTokenizer parser = new StringTokenizer(sprintStr, ",");
            while (parser.hasMoreTokens()) {
                String token = StringUtils.trimToNull(parser.nextToken());
                int tokenIdx;
                // A token without '=' or starting with '=' is skipped, since the name must be
                // non-empty.
                if (token != null && (tokenIdx = token.indexOf('=')) > 0) {
                    String name = StringUtils.trimToNull(token.substring(0, tokenIdx));
                    String value = StringUtils.trimToNull(token.substring(tokenIdx + 1));
                    // The literal "<null>" counts as absent, like an empty value.
                    if (name != null && value != null && !value.equals("<null>")) {
                        if ("id".equals(name)) {
                            // A non-numeric id becomes 0, which resolveSprint rejects, so a
                            // malformed id resolves to null instead of throwing.
                            sprint.set("id", IntNode.valueOf(NumberUtils.toInt(value)));
                        } else if ("name".equals(name) || "state".equals(name) || name.endsWith("Date")) {
                            sprint.set(name, TextNode.valueOf(value));
                        }
                    }
                }
            }
        }
        return resolveSprint(project, sprint);
    }

    protected TrackerTypeDto getTrackerItemType(ProjectDto project, TrackerLayoutLabelDto field, TrackerItemFieldHandler externalResolver) {
        return TrackerTypeDetector.getType(field, project, TrackerImportConfigurationDto.REF_QUALI_MAP, externalResolver != null ? externalResolver.getEntityCache() : null);
    }

    @SuppressWarnings("unchecked")
    protected TrackerItemDto getEpicByJiraKey(TrackerLayoutLabelDto epicRef, String jiraKey, ImporterSupport importer, TrackerItemFieldHandler itemResolver) {
        // The Jira-key to item-id map for all epic trackers is built once per import and cached in
        // the importer under "epics". Later calls only do a lookup, so epics created after the
        // first call are not seen.
        Map<String, Integer> epicReferences = (Map<String, Integer>)importer.get("epics");
        if (epicReferences == null) {
            epicReferences = new HashMap<>(128);
            List<TrackerDto> epicTrackers = trackerManager.evaluate(null, epicRef.getReferenceFilters(), null);
            if (epicTrackers != null && epicTrackers.size() > 0) {
                for (TrackerDto tracker : epicTrackers) {
                    if (tracker != null && tracker.isA(new TrackerTypeDto[]{TrackerTypeDto.EPIC})) {
                        TrackerLayoutLabelDto field = itemResolver.getBasicLayout(tracker.getId()).getFieldByName("Jira Key");
                        if (field != null) {
                            Map<String, Integer> epics = trackerItemDao.getItemIdLookupMap(tracker.getId(), field.getId());
                            if (epics != null && epics.size() > 0) {
                                // When several epic trackers hold the same Jira key, the tracker
                                // iterated last wins.
                                epicReferences.putAll(epics);
                            }
                        }
                    }
                }
            }
            importer.put("epics", epicReferences);
        }
        // An unknown key gives a null id, which is passed on to the entity cache as is.
        return itemResolver.getEntityCache().getTrackerItem(epicReferences.get(jiraKey));
    }

    protected ProjectDto resolveProject(JsonNode project, ImporterSupport importer) {
        ProjectDto result = null;
        if (project != null && !project.isNull()) {
            // Resolves the project by Jira id and name through the importer. A missing or JSON
            // null node gives null.
            result = importer.getProjectReference(getInteger(project, "id"), getString(project, "name"));
        }
        return result;
    }

    protected ProjectConfiguration getProject(UserDto user, ProjectDto cbProject, JsonNode jiraProject, RestHttpClient jira, Properties config) {
        ProjectConfiguration result = null;
        if (jiraProject != null && jiraProject.isObject()) {
            result = new ProjectConfiguration(cbProject);
            result.setInteger("Jira ID", getInteger(jiraProject.get("id"), null));
            result.setDescription(getString(jiraProject.get("description"), null));
            result.setCategory(getString(jiraProject.get("projectCategory"), "name"));
            result.setClosed(false);
            result.setRoles(getRoles(user, result, jiraProject.get("roles"), jira, null));

            if (cbProject == null) {
                // A project not yet in the target system takes its id, key, name and creator from
                // Jira. An existing project instead contributes its current trackers, so the issue
                // types below can map onto them.
                result.setId(result.getInteger("Jira ID"));
                result.setKeyName(getString(jiraProject.get("key"), null));
                result.setName(getString(jiraProject.get("name"), null));
                result.setCreatedBy(getUser(jiraProject.get("lead")));
            } else {
                List<TrackerDto> trackers = trackerManager.findByProject(null, cbProject);
                if (trackers != null && trackers.size() > 0) {
                    for (TrackerDto tracker : trackers) {
                        addJiraTrackerSyncConfig(result, tracker);
                    }
                }
            }

            // These trackers are imported
            JsonNode issueTypes = jiraProject.get("issueTypes");
            if (issueTypes != null && issueTypes.isArray() && issueTypes.size() > 0) {
                for (JsonNode issueType : issueTypes) {
                    JiraTrackerSyncConfig tracker = getTracker(result, issueType, config);
                    if (tracker != null) {
                        result.addTracker(tracker);
                    }
                }
            }

            // Ensure a Timekeeping tracker exists
            JiraTrackerSyncConfig timekeeping = (JiraTrackerSyncConfig)result.getTracker("Timekeeping");
            if (timekeeping == null) {
                // Tracker id 1 and an empty external key map mark this Timekeeping tracker as one
                // created here rather than read from Jira.
                timekeeping = new JiraTrackerSyncConfig(trackerLayoutBuilder.configure(result, null, "Timekeeping", config));
                timekeeping.getTracker().setId(1);
                timekeeping.setExternalKeys(Collections.EMPTY_MAP);
                result.addTracker(timekeeping);
            }

            // Populate the Releases and Components mappings
            getVersions(user, new Date(), result, true, jiraProject.get("versions"), null);
            getComponents(user, new Date(), result, jiraProject.get("components"), null);
        }
        return result;
    }

    protected List<ProjectDto> getProjects(RestHttpClient jira, JsonNode projects, Properties config) {
        List<ProjectDto> result = Collections.emptyList();
        if (projects != null && projects.isArray() && projects.size() > 0) {
            result = new ArrayList<ProjectDto>(projects.size());
            Iterator<JsonNode> it = projects.iterator();
            while (it.hasNext()) {
                // Projects are built without a user or an existing project, so each becomes a new
                // Jira-derived configuration. Non-object entries are skipped.
                ProjectDto project = getProject(null, null, it.next(), jira, config);
                if (project != null) {
                    result.add(project);
                }
            }
        }
        return result;
    }

    public TrackerLayoutLabelDto addJiraIdField(TrackerConfigurationDto ensureTracker, List<TrackerLayoutLabelDto> ensureLayout, int fieldId, int offset) {
        final TrackerLayoutLabelDto field = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(fieldId));
        field.setTracker(ensureTracker.getTracker());
        field.setInputType(1);
        field.setLabel("Jira ID");
        field.setTitle("Jira");
        field.setDescription("The original Jira Issue Id");
        field.setOffset(offset);
        field.setListable(Boolean.FALSE);
        field.setHidden(Boolean.TRUE);
        field.setMultipleSelection(Boolean.FALSE);
        field.setAccessCtrl(1);
        ensureLayout.add(field);
        ensureTracker.setFieldAccessPerms(field, null,
                Collections.singletonList(new AccessPermissionDto(roleDao.getRole("Project Admin", null), 1)));
        return field;
    }

    /**
     * Returns the "Jira ID" field of the tracker, adding it to the tracker's fields if missing.
     */
    public TrackerLayoutLabelDto getJiraIdField(JiraTrackerSyncConfig tracker) {
        TrackerLayoutLabelDto result = tracker.getFieldByName("Jira ID");
        if (result == null) {
            // Offsets start from a floor of 10. Offsets of 9000 and above are ignored so that
            // fields placed at the end of the layout do not push the new field past them. With
            // existing offsets 10 and 40, maxOffset becomes 50 and the Jira ID field gets offset
            // 60.
            int maxOffset = 10;
            int maxFieldIndex = 0;
            List<TrackerLayoutLabelDto> ensureLayout = tracker.getFields();
            if (ensureLayout == null || ensureLayout.isEmpty()) {
                ensureLayout = new ArrayList<TrackerLayoutLabelDto>();
            }
            for (TrackerLayoutLabelDto field : ensureLayout) {
                if (field == null || field.getId() == null) {
                    continue;
                }
                if (TrackerLayoutLabelDto.isUserDefined(field.getId())) {
                    // maxFieldIndex ends up one past the highest custom field index, and one more
                    // is added at the call below. With custom indexes 0 and 2 present, the new
                    // field is built from index 4.
                    maxFieldIndex = Math.max(maxFieldIndex, TrackerLayoutLabelDto.getCustomFieldIndex(field.getId()) + 1);
                }
                if (field.getOffset() != null && field.getOffset() < 9000) {
                    maxOffset = Math.max(maxOffset, field.getOffset() + 10);
                }
            }
            result = addJiraIdField(tracker, ensureLayout, maxFieldIndex + 1, maxOffset + 10);
            // Writes the list back, because a null or empty field list was swapped for a fresh
            // list that the tracker does not yet hold.
            tracker.setFields(ensureLayout);
        }
        return result;
    }

    public static Integer getInteger(final JsonNode node, final String attr) {
        Integer result = null;
        if (node != null) {
            // Accepts an int node, a numeric text node, or an object whose attr child holds either
            // of those. Text that is not a number throws NumberFormatException. Non-int numbers
            // such as longs fall through to the attribute lookup and yield null when attr is null.
            if (node.isInt()) {
                result = node.asInt();
            } else if (node.isTextual()) {
                result = Integer.valueOf(node.asText());
            } else if (attr != null) {
                // Read the value from the named attribute of the node
                result = getInteger(node.get(attr), null);
            }
        }
        return result;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected Date getDate(JsonNode node, JiraRestClient jira) {
        return JiraRestClient.decodeDate(node, null);
    }

    @Override
    protected Object exportDate(final Date date, final JiraRestClient jira, final TrackerLayoutLabelDto jiraField) {
        return JiraRestClient.encodeDate(date);
    }

    @Override
    protected Object exportDuration(final long ms, final JiraRestClient jira, final TrackerLayoutLabelDto jiraField) {
        return JiraRestClient.encodeDuration(ms);
    }

    @Override
    protected String getWikiText(JsonNode node, JiraRestClient jira) {
        return JiraWikiMarkup.jira2cb(node.asText());
    }

    @Override
    protected String exportWikiText(String wikiText, JiraRestClient jira) {
        return JiraWikiMarkup.cb2jira(wikiText);
    }
}
