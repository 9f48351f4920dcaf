package com.oblavel.codebeamer.controller.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.Failure;
import com.oblavel.codebeamer.manager.util.ImportStatistics;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.security.util.RestHttpClient;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Controller for importing the data from a Jira instance
 */
@Lazy(false)
@Controller
public class JiraImportController extends RemoteSynchronizationController<JiraTrackerSyncConfig, JiraRestClient> {

	/**
	 * Custom field 6790 stores the Jira revision, against which newer local revisions are
	 * detected.
	 */
	public static final Integer JIRA_SYNC_REV_ID = TrackerLayoutLabelDto.getCustomFieldId(6790);

	/**
	 * Type key for references to Jira issues, derived from a fixed name so it is stable across
	 * runs.
	 */
	public static final Integer JIRA_ISSUE_TYPE = "JIRA Issue".hashCode();

	@Autowired
	private WorkflowTransitionDao workflowTransitionDao;

	@SuppressWarnings("unchecked")
	protected void synchronizeTrackers(final HttpServletRequest request, final UserDto user, final ProjectConfiguration project, final JiraRestClient restApi, final ImporterSupport importer, final boolean update, final boolean bidirect)
			throws Exception {
		final Collection<? extends TrackerConfigurationDto> trackerConfigs = project.getTrackers();
		if (trackerConfigs != null && trackerConfigs.size() > 0) {
			final Properties config = getConfiguration();
			final Map<RoleDto, ArtifactDto> roles = getRoles(project);
			final Map<Object, RoleDto> roleMapping = getRoleMapping(project);
			Map<Integer, NamedDto> roleExport = null;

			final Map<Object, TrackerChoiceOptionDto> priorities = getChoiceOptions(restApi.getForObject("/rest/api/2/priority", JsonNode.class));
			final Map<Object, TrackerChoiceOptionDto> resolutions = getChoiceOptions(restApi.getForObject("/rest/api/2/resolution", JsonNode.class));
			final Map<Integer, Map<Object, TrackerStatusOptionDto>> typeStatuses = getStatusOptionsPerIssueTypeId(restApi.getForObject("/rest/api/2/project/" + project.getInteger("Jira ID") + "/statuses", JsonNode.class));
			final Map<Integer, JsonNode> typeFields = getIssueTypeMetaData(project.getInteger("Jira ID"), restApi.getForObject("/rest/api/2/issue/createmeta?projectIds=" + project.getInteger("Jira ID") + "&expand=projects.issuetypes.fields", JsonNode.class), "fields");
			final Map<Integer, String> workflows = getWorkflowScheme(project.getKeyName(), restApi, Level.WARN);

			// Each Jira issue type is registered under both its ID and its name, hence twice the
			// tracker count. Worklogs are keyed by "Timekeeping".
			final Map<Object, JiraTrackerSyncConfig> issueTypes = new HashMap<>(2 * trackerConfigs.size());
			Map<Integer, JiraTrackerSyncConfig> bidirectTrackers = Collections.emptyMap();
			final Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> newItemRevisions = new HashMap<>(128);
			final Map<ReferenceDto<ReferableDto>, ReferenceDto<TrackerItemDto>> importedIssues = new HashMap<>();
			JiraTrackerSyncConfig worklogTracker = null;

			if (update && bidirect) {
				bidirectTrackers = new HashMap<>(trackerConfigs.size());
				roleExport = getJiraRoles(project);
			}

			// The date of the last sync drives both the JQL filter and the newer-than cut-off of
			// every tracker. It falls back to the "Jira Sync" project property when no sync time
			// is recorded.
			Date lastSyncAt = (project.getLastSyncAt() != null) ? project.getLastSyncAt() : project.getDate("Jira Sync");

			for (final TrackerConfigurationDto trackerConfig : trackerConfigs) {
				final JiraTrackerSyncConfig trackerImport = (JiraTrackerSyncConfig) trackerConfig;
				final TrackerDto tracker = trackerConfig.getTracker();
				importer.addTrackerReference(tracker);
				if (tracker.isVersionCategory() || TrackerTypeDto.COMPONENT.isInstance(tracker)) {
					prepareConfigItems(project, trackerImport, null, importer);
				} else if (TrackerTypeDto.WORKLOG.isInstance(tracker)) {
					// A worklog tracker with no ID or with ID 1 has no layout yet. It is built
					// here and given a pseudo ID so imported items can refer to it.
					if (tracker.getId() == null || tracker.getId() == 1) {
						trackerLayoutBuilder.build(trackerConfig, roles);
						tracker.setId(importer.pseudoArtifactId());
					}
					worklogTracker = trackerImport;
					worklogTracker.setFieldMapping(Collections.singletonMap("id", getJiraIdField(worklogTracker)));
					issueTypes.put("Timekeeping", worklogTracker);
				} else {
					final NamedDto jiraType = trackerImport.getJiraType();
					if (jiraType != null) {
						issueTypes.put(jiraType.getId(), trackerImport);
						issueTypes.put(jiraType.getName(), trackerImport);

						Set<Integer> newStatusIds = importChoiceOptions(trackerImport, TrackerItemFieldHandler.STATUS_LABEL_ID, typeStatuses.get(jiraType.getId()), config);

						// A tracker whose identity equals the Jira type is being created by this
						// import. Its existing status IDs and transitions are discarded, as
						// nothing local exists yet.
						final boolean isNew = IdentifiableDto.equals(tracker, jiraType);
						if (isNew) {
							trackerLayoutBuilder.build(trackerConfig, roles);
							tracker.setId(importer.pseudoArtifactId());
							trackerImport.setTransitions(null);
							newStatusIds = Collections.emptySet();
						}

						importChoiceOptions(trackerImport, TrackerItemFieldHandler.PRIORITY_LABEL_ID, priorities, config);
						importChoiceOptions(trackerImport, TrackerItemFieldHandler.RESOLUTION_LABEL_ID, resolutions, config);

						importFields(trackerImport, newStatusIds, typeFields.get(jiraType.getId()), bidirect, config);

						final String workflow = workflows.get(jiraType.getId());
						final List<WorkflowTransitionDto> transitions = getWorkflow(restApi, importer, workflow != null ? workflow : workflows.get(null));
						if (transitions != null && transitions.size() > 0) {
							// For an existing tracker, the current local transitions are loaded so
							// importWorkflow can merge with them rather than replace them.
							if (!isNew) {
								trackerImport.setTransitions(workflowTransitionDao.findByTrackerIdAndEvent(tracker.getId(), null, true));
							}
							importWorkflow(trackerImport, roles.keySet(), transitions);
						}
						setupTrackerResolution(trackerImport, TrackerItemFieldHandler.RESOLUTION_LABEL_ID, roles.keySet());

						// Only trackers that already exist locally are synced both ways (direction
						// 3). Their revisions newer than the stored Jira revision field (6790) are
						// collected for export.
						if (bidirect && !project.isNew(tracker)) {
							bidirectTrackers.put(tracker.getId(), trackerImport);
							trackerImport.setDirection(3);
							trackerImport.setRoleExport(roleExport);
							newItemRevisions.putAll(trackerItemHistoryDao.findTrackerItemRevisionsNewerThanCustomFieldValue(tracker.getId(), 6790));
						} else {
							trackerImport.setDirection(1);
						}
						trackerImport.setNewerThan(lastSyncAt);
						trackerImport.setRoleMapping(roleMapping);
					}
				}
			}

			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance();
			final StringBuilder jqlBuilder = new StringBuilder(128);
			jqlBuilder.append("project=").append(project.getInteger("Jira ID"));
			if (lastSyncAt != null) {
				// Jira server time is used so the created/updated filter matches Jira's clock.
				// Issues touched on either side of the boundary are fetched again, not skipped.
				final long lastSyncTs = restApi.getServerTime(lastSyncAt);
				jqlBuilder.append(" AND (created >= ").append(lastSyncTs).append(" OR updated >= ").append(lastSyncTs).append(")");
			}

			// The new sync time is stamped before fetching, so changes made in Jira during the
			// import are picked up again next time rather than lost.
			project.setLastSyncAt(new Date());

			final int pageSize = 50;
			JsonNode result;
			// Starts at one page so the loop runs at least once. The "total" of each response then
			// bounds the paging. A response that is not an object ends the loop.
			int totalIssues = pageSize;
			for (int startAt = 0; startAt < totalIssues; startAt += pageSize) {
				// Sorting by ID keeps the pages stable while paging with startAt in steps of 50,
				// for example 0, 50, 100 for a total of 120.
				result = restApi.getForObject("/rest/api/2/search?jql=" + jqlBuilder.toString() + " ORDER BY id ASC&fields=*all&startAt=" + startAt + "&maxResults=" + pageSize + "&expand=changelog", JsonNode.class);
				if (result != null && result.isObject()) {
					totalIssues = getInt(result.get("total"), null);
					importIssues(restApi, importer, config, project, worklogTracker, issueTypes, resolver, result.get("issues"), newItemRevisions, importedIssues);
				} else {
					totalIssues = 0;
				}
			}

			// Associations that point to Jira issues are rewritten to the local items only after
			// all pages are imported, so links between issues on different pages resolve.
			if (importedIssues.size() > 0) {
				rewriteRemoteItemReferences(project.getAssociations(), JIRA_ISSUE_TYPE, importedIssues);
				project.setReferences(importedIssues);
			}

			if (request != null) {
				request.setAttribute("resetOwner", Boolean.FALSE);
			}
			// Local changes are exported only after the import, so they are checked against the
			// freshly imported state. The project is then saved without permission checks or
			// notifications.
			if (update) {
				exportLocalChanges(project, bidirectTrackers, worklogTracker, JIRA_SYNC_REV_ID, newItemRevisions, restApi, importer, null, resolver);
				exportNewIssues(project, bidirectTrackers, worklogTracker, null, null, typeFields, restApi, importer, null, resolver);

				projectManager.update(user, project, new ActionData<>(request, EnumSet.of(ProjectManager.ActionOptions.NO_PERMISSION_CHECK, ProjectManager.ActionOptions.NO_NOTIFICATION)));
			}
		}
	}

	protected void importIssues(final JiraRestClient restApi, final ImporterSupport importer, final Properties config, final ProjectConfiguration project, final JiraTrackerSyncConfig worklogTracker, final Map<Object, JiraTrackerSyncConfig> issueTypes, final TrackerItemFieldHandler resolver, final JsonNode issues, final Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> newItemRevisions,
			final Map<ReferenceDto<ReferableDto>, ReferenceDto<TrackerItemDto>> imported) throws Exception {
		if (issues != null && issues.size() > 0) {
			// All target item IDs of the page are collected first so the items and their
			// associations load in one batch, not once per issue.
			final Set<Integer> targetItemIds = new HashSet<>(issues.size());
			for (final JsonNode issue : issues) {
				final Integer targetItemId = getTargetItemId(issueTypes, issue);
				if (targetItemId != null) {
					targetItemIds.add(targetItemId);
				}
			}

			Map<Integer, List<AssociationDto<?, ?>>> targetAssocs = Collections.emptyMap();
			if (targetItemIds.size() > 0) {
				resolver.getEntityCache().load(EntityCache.TRACKER_ITEM_TYPE, targetItemIds);
				targetAssocs = AssociationDaoImpl.groupByFromId(associationDao.findByItems(targetItemIds, EntityCache.TRACKER_ITEM_TYPE, false));
			}

			JiraTrackerSyncConfig tracker;
			for (final JsonNode issue : issues) {
				// Issues whose type maps to no configured tracker are skipped.
				if ((tracker = getTracker(issueTypes, issue)) != null) {
					importTrackerItem(project, tracker, issue, null, null, worklogTracker, newItemRevisions, targetAssocs, restApi, importer, null, resolver, imported, null);
				}
			}
		}
	}

	protected Integer getIssueTypeId(final JsonNode issue) {
		Integer result = null;
		if (issue != null && issue.isObject()) {
			final JsonNode fields = issue.get("fields");
			// A sub-task is resolved through its parent first, so it maps to the tracker of the
			// parent's issue type. Only an issue with no parent, or whose parent has no type ID,
			// uses its own issuetype.
			if (fields != null && fields.isObject() && ((result = getIssueTypeId(fields.get("parent"))) == null)) {
				result = getInteger(fields.get("issuetype"), "id");
			}
		}
		return result;
	}

	protected JiraTrackerSyncConfig getTracker(final Map<Object, JiraTrackerSyncConfig> issueTypes, final JsonNode issue) {
		final Integer issueTypeId = getIssueTypeId(issue);
		return (issueTypeId != null) ? issueTypes.get(issueTypeId) : null;
	}

	protected Integer getTargetItemId(final Map<Object, JiraTrackerSyncConfig> issueTypes, final JsonNode issue) {
		Integer result = null;
		if (issue != null && issue.isObject()) {
			final JiraTrackerSyncConfig tracker = getTracker(issueTypes, issue);
			final Integer issueId = getInteger(issue.get("id"), null);
			if (issueId != null && tracker != null) {
				result = (Integer) getExternalIds(tracker, "id").get(issueId);
			}
		}
		return result;
	}

	protected TrackerItemDto resolveTrackerItem(final JiraTrackerSyncConfig tracker, final JsonNode issue, final ImporterSupport importer, final EntityCache cache) {
		TrackerItemDto result = null;
		final Integer issueId = getInteger(issue, "id");
		// Items already resolved during this import are reused by Jira ID. The external key
		// mapping and earlier imported references are only consulted on a miss.
		if (issueId != null && (result = importer.getTrackerItemReference(issueId)) == null) {
			Integer itemId = tracker.lookupExternalKey(issueId);
			if (itemId == null) {
				final VersionReferenceDto<TrackerItemDto> itemRef = getImportedItemReference(new VersionReferenceDto<>(JIRA_ISSUE_TYPE, issueId, null));
				if (itemRef != null) {
					itemId = itemRef.getId();
				}
			}

			// If no local item is known, or it is not in the cache, a new reference is created for
			// the Jira ID. A cached item is cloned before the remote ID is set, so the cached
			// instance stays unchanged.
			if ((result = cache.getTrackerItem(itemId)) == null) {
				result = importer.getTrackerItemReference(tracker.getTracker(), issueId, null);
			} else {
				result = result.<TrackerItemDto> clone();
				setRemoteId(result, issueId);
				importer.addTrackerItemReference(issueId, result);
			}
		}
		return result;
	}

	protected TrackerItemDto resolveConfigItem(final JiraTrackerSyncConfig tracker, final JsonNode item) {
		return lookupValue(item, tracker.getItemMapping());
	}

	protected Map<Integer, WorkflowTransitionDto> getIssueTransitions(final RestHttpClient restApi, final TrackerItemDto item, final TrackerLayoutLabelDto statusField, final Integer jiraIssueId, final ImportStatistics statistics) {
		Map<Integer, WorkflowTransitionDto> result = Collections.emptyMap();
		if (jiraIssueId != null) {
			final String request = logRequest("GET /issue/" + jiraIssueId + "/transitions?expand=transitions", null);
			try {
				final JsonNode transitions = restApi.getForObject("/rest/api/2/issue/" + jiraIssueId + "/transitions?expand=transitions", JsonNode.class).get("transitions");
				if (transitions != null && transitions.isArray() && transitions.size() > 0) {
					result = new LinkedHashMap<>(transitions.size());
					Iterator<JsonNode> it = transitions.elements();
					while (it.hasNext()) {
						final JsonNode node = it.next();
						if (node != null && node.isObject()) {
							final WorkflowTransitionDto transition = new WorkflowTransitionDto(getInteger(node.get("id"), null), getString(node.get("name"), null));
							final JsonNode from = node.get("from");
							if (from != null && from.isObject()) {
								transition.setFromStatus(new NamedDto(getInteger(from.get("id"), null), getString(from.get("name"), null)));
							}
							final JsonNode to = node.get("to");
							if (to != null && to.isObject()) {
								transition.setToStatus(new NamedDto(getInteger(to.get("id"), null), getString(to.get("name"), null)));

								// Keyed by the target status ID, because the export looks up the
								// transition by the Jira status that the local status maps to. Two
								// transitions to the same status keep the last one.
								result.put(transition.getToStatusId(), transition);
							}
						}
					}
				}
			} catch (final Throwable ex) {
				// The Jira error body is parsed only for HTTP status errors. Other failures are
				// logged without a response body.
				final JsonNode response = (ex instanceof HttpStatusCodeException) ? parseJSON(((HttpStatusCodeException) ex).getResponseBodyAsString()) : null;
				final Failure failure = logFailure(request, null, ex, (response != null) ? toPrettyJSONString(response) : null, Level.WARN);
				if (statistics != null) {
					statistics.items("issues", true).errorLog(item).failed(statusField, FieldUpdateOp.Set, statusField.getValue(item), failure);
				}
				// Runs after the failure has been logged and recorded in the statistics. A missing
				// issue is then handled by checkResourceNotFound instead of silently yielding an
				// empty map.
				checkResourceNotFound(ex, response);
			}
		}
		return result;
	}

	protected WorkflowTransitionDto getJiraTransition(final RestHttpClient restApi, final JiraTrackerSyncConfig tracker, final TrackerItemDto item, final Integer jiraIssueId, final TrackerLayoutLabelDto statusField, final List<IdentifiableFieldValueDto> statusUpdate,
			final ImportStatistics statistics) {
		WorkflowTransitionDto transition = null;
		if (jiraIssueId != null && statusField != null && statusUpdate != null && statusUpdate.size() > 0) {
			final Map<Integer, WorkflowTransitionDto> transitions = getIssueTransitions(restApi, item, statusField, jiraIssueId, statistics);
			if (transitions != null && transitions.size() > 0) {
				NamedDto newStatus, jiraStatus;
				// Walks the requested status changes from last to first, so the latest target
				// status that has a matching Jira transition out of the issue's current state
				// wins.
				for (int i = statusUpdate.size() - 1; i >= 0; i--) {
					newStatus = (NamedDto) statusUpdate.get(i).getValue();
					jiraStatus = tracker.getExportOption(statusField.getId(), (newStatus != null) ? newStatus.getId() : null);
					if (jiraStatus != null && (transition = transitions.get(jiraStatus.getId())) != null) {
						// Drops the status updates before the chosen one, so only the change that
						// maps to a Jira transition and any later ones stay in the list the caller
						// sees.
						if (i > 0) {
							statusUpdate.subList(0, i).clear();
						}
						break;
					}
				}
			}
		}
		return transition;
	}
}
