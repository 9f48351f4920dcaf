package com.oblavel.codebeamer.controller.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.manager.user.SystemUserResolverManager;
import com.oblavel.codebeamer.manager.util.Failure;
import com.oblavel.codebeamer.manager.util.ImportStatistics;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerImportConfigurationDto;
import com.oblavel.codebeamer.manager.util.TrackerSyncConfigurationDto;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.security.util.RestHttpClient;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.client.HttpStatusCodeException;

@Controller
@Lazy(false)
public class JiraImportController extends RemoteSynchronizationController<JiraTrackerSyncConfig, JiraRestClient> {

	public static final Logger logger = Logger.getLogger(JiraImportController.class);

	/**
	 * Custom field holding the item revision that was last synchronized with Jira
	 */
	public static final Integer JIRA_SYNC_REV_ID = TrackerLayoutLabelDto.getCustomFieldId(6790);

	@Autowired
	private SystemUserResolverManager systemUserResolverManager;

	/**
	 * Map the Jira fields offered by the specified transition of a Jira issue to the exported field ids
	 */
	protected Map<String, Integer> getJiraTransitionFields(RestHttpClient restApi, JiraTrackerSyncConfig tracker, TrackerItemDto item, TrackerLayoutLabelDto statusField, Integer jiraIssueId, NamedDto jiraTransition, ImportStatistics statistics) {
		Map<String, Integer> result = Collections.emptyMap();

		// With any key input missing there is nothing to look up, so an empty, immutable map is
		// returned.
		if (tracker == null || jiraIssueId == null || jiraTransition == null || jiraTransition.getId() == null) {
			return result;
		}

		Map<Integer, ? extends TrackerLayoutLabelDto> fieldExport = tracker.getFieldExport();

		if (fieldExport == null || fieldExport.size() <= 0) {
			return result;
		}

		String request = logRequest("GET /issue/" + jiraIssueId + "/transitions?transitionId=" + jiraTransition.getId() + "&expand=transitions.fields", null);

		try {
			JsonNode response = restApi.getForObject("/rest/api/2/issue/" + jiraIssueId + "/transitions?transitionId=" + jiraTransition.getId() + "&expand=transitions.fields", JsonNode.class);
			JsonNode transitions = response.get("transitions");

			if (transitions != null && transitions.isArray() && transitions.size() > 0) {

				for (JsonNode transition : transitions) {
					// The request filters by transitionId, but the response is still checked for a
					// matching id. Only the fields of that exact transition count.
					if (transition != null && transition.isObject() && jiraTransition.getId().equals(getInteger(transition.get("id"), null))) {

						JsonNode fields = transition.get("fields");
						if (fields != null && fields.isObject() && fields.size() > 0) {

							result = new HashMap<>(Math.min(fields.size(), fieldExport.size()));

							// Jira field keys are mapped back to export field ids. Example: if the
							// transition offers "resolution" and "fixVersions", and only
							// "resolution" is exported, the result is {"resolution": id}.
							for (Map.Entry<Integer, ? extends TrackerLayoutLabelDto> exportField : fieldExport.entrySet()) {
								String fieldName = tracker.getAttributeKey(exportField.getValue());
								if (fields.has(fieldName)) {
									result.put(fieldName, exportField.getKey());
								}
							}
						}
					}
				}
			}
		} catch (Throwable ex) {
			// For HTTP errors, the response body is parsed so that Jira's error details are
			// logged. Other exceptions have no body.
			JsonNode response = (ex instanceof HttpStatusCodeException ? parseJSON(((HttpStatusCodeException) ex).getResponseBodyAsString()) : null);
			Failure failure = logFailure(request, null, ex, (response != null ? toPrettyJSONString(response) : null), Level.WARN);
			if (statistics != null) {
				statistics.items("issues", true).
					errorLog(item).
					failed(statusField, FieldUpdateOp.Set, statusField.getValue(item), failure);
			}
			// Failures are logged and recorded first. Only then may checkResourceNotFound react to
			// a missing issue.
			checkResourceNotFound(ex, response);
		}

		return result;
	}

	/**
	 * Build the history metadata sent along with Jira updates, naming codebeamer as generator
	 * and the system user as actor.
	 * The metadata is a {@link Map} with such structure:
	 * <pre>
	 * {
	 * 	"type": "com.oblavel.codebeamer",
	 *	"description": "Update Jira issue",
	 *	"generator": {
	 *		"type": "com.oblavel.codebeamer",
	 *		"id": getCodeBeamerId(),
	 *		"url": baseUrl,
	 *		"avatarUrl": baseUrl + "/images/CB_Logo_32.jpg",
	 *		"displayName": "Oblavel CodeBeamer"
	 *	}, 'actor': {
	 *		"type": "com.oblavel.codebeamer.user",
	 *		"id": user.getName(),
	 *		"displayName": user.getRealName(),
	 *		"url": baseUrl + user.getUrlLink()
	 *
	 *	}
	 *
	 * }
	 * </pre>
	 */
	protected Map<String, Object> getHistoryMetadata() {
		// LinkedHashMap keeps the JSON key order shown in the doc comment.
		String url = Config.getCodeBeamerBaseUrl(true);
		UserDto system = systemUserResolverManager.getSystemUser();

		Map<String, Object> generator = new LinkedHashMap<>(8);
		generator.put("type", "com.oblavel.codebeamer");
		generator.put("id", getCodeBeamerId());
		generator.put("url", url);
		generator.put("avatarUrl", url + "/images/CB_Logo_32.jpg");
		generator.put("displayName", "Oblavel CodeBeamer");

		Map<String, Object> actor = new LinkedHashMap<>(8);
		actor.put("type", "com.oblavel.codebeamer.user");
		actor.put("id", system.getName());
		actor.put("displayName", system.getRealName());
		actor.put("url", url + system.getUrlLink());

		Map<String, Object> historyMetadata = new LinkedHashMap<>(16);
		historyMetadata.put("type", "com.oblavel.codebeamer");
		historyMetadata.put("description", "Update Jira issue");
		historyMetadata.put("generator", generator);
		historyMetadata.put("actor", actor);
		return historyMetadata;
	}

	/**
	 * Export new Items into Jira
	 */
	protected void exportNewIssues(ProjectConfiguration project, Map<Integer, JiraTrackerSyncConfig> trackers, JiraTrackerSyncConfig worklog, JiraTrackerSyncConfig versionTracker, TrackerLayoutLabelDto jiraVersionId, Map<Integer, JsonNode> typeFields, JiraRestClient restApi, ImporterSupport importer, ImportStatistics statistics, TrackerItemFieldHandler resolver) {
		List<TrackerItemDto> newItems = getItemsToExport(trackers.values(), "Jira ID");

		if (newItems != null && newItems.size() > 0) {

			// Status history is loaded for all new items at once. Each item's transitions can then
			// be replayed in Jira after creation.
			Map<Integer, List<TrackerItemHistoryEntryDto>> itemStatusChanges = trackerItemHistoryDao.findByItemAndLabelIds(null, PersistenceUtils.createLookupMap(newItems), Collections.singletonList(TrackerItemFieldHandler.STATUS_LABEL_ID), null, true);

			// The capacity allows for at least two entries per item, the Jira ID and the synced
			// revision.
			List<IdentifiableFieldValueDto> result = new ArrayList<IdentifiableFieldValueDto>(2 * newItems.size());

			for (TrackerItemDto item : newItems) {

				JiraTrackerSyncConfig tracker = trackers.get(item.getTracker().getId());

				JsonNode fields = typeFields.get(tracker.getJiraType().getId());

				List<TrackerItemHistoryEntryDto> statusChanges = itemStatusChanges.get(item.getId());

				createJiraIssue(project, tracker, item, fields, statusChanges, worklog, versionTracker, jiraVersionId, restApi, importer, statistics, resolver, result);
			}

			// The Jira IDs, keys and revisions gathered for all items are saved in one batch after
			// the loop. If this call is missing, a later run exports the same items again.
			trackerItemHistoryDao.setCustomFieldValues(result);
		}
	}

	/**
	 * Export a certain Item into Jira
	 */
	protected boolean createJiraIssue(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item, JsonNode jiraFields, List<TrackerItemHistoryEntryDto> statusChanges, JiraTrackerSyncConfig worklogTracker, JiraTrackerSyncConfig versionTracker, TrackerLayoutLabelDto jiraVersionId, JiraRestClient restApi, ImporterSupport importer, ImportStatistics statistics, TrackerItemFieldHandler resolver, List<IdentifiableFieldValueDto> jiraSyncAttribs) {
		boolean created = false;

		if (tracker == null || item == null) {
			return created;
		}

		Map<Integer, TrackerLayoutLabelDto> fields = tracker.getFieldExport();
		if (fields == null || fields.size() <= 0) {
			return created;
		}

		Map<String, Object> initialValues = new LinkedHashMap<>(fields.size());
		Map<Integer, List<IdentifiableFieldValueDto>> updates = new LinkedHashMap<>(Math.min(fields.size(), 8));

		initialValues.put("project", Collections.singletonMap("id", project.getString("Jira ID")));
		initialValues.put("issuetype", Collections.singletonMap("id", tracker.getJiraType().getId().toString()));

		for (Map.Entry<Integer, TrackerLayoutLabelDto> attrib : fields.entrySet()) {

			// Proxy fields and entries without a label are never exported generically. Only
			// Sprints is handled here: it goes into the create request when Jira's create screen
			// offers the field, and otherwise it is deferred as a later update.
			if (JiraTrackerSyncConfig.PROXIES.containsKey(attrib.getKey()) || attrib.getValue() == null) {
				if (TrackerSyncConfigurationDto.SPRINTS.getId().equals(attrib.getKey())) {

					// Sprint is an exception to generic field handling
					Integer sprintId = getActiveSprintId(item, versionTracker.getTracker(), jiraVersionId);
					if (sprintId != null) {
						String jiraField = tracker.getAttributeKey(attrib.getValue());
						if (jiraFields.has(jiraField)) {
							initialValues.put(jiraField, sprintId);
						} else {
							updates.put(TrackerSyncConfigurationDto.SPRINTS.getId(), getFieldUpdates(tracker, item, TrackerSyncConfigurationDto.SPRINTS, sprintId));
						}
					}
				}
				continue;
			}

			TrackerLayoutLabelDto field = tracker.getField(attrib.getKey());
			// Skip non-compared fields
			if (!TrackerItemPropertyComparator.doCompare(field)) {
				continue;
			}

			// Point-Blank Skips
			if (TrackerItemFieldHandler.TYPE_LABEL_ID.equals(field.getId()) ||
					TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId()) ||
					TrackerItemFieldHandler.SPENT_H_LABEL_ID.equals(field.getId()) ||
					TrackerItemFieldHandler.ACCRUED_H_LABEL_ID.equals(field.getId())) {
				continue;
			}

			// Get tracker item field to export
			Object value = resolver.getItemFieldValue(null, item, tracker, field);
			if (value == null) {
				continue;
			}

			// In Jira, the estimated hours go into the "timetracking" object as
			// "originalEstimate", not under a field key of their own.
			String jiraField = TrackerItemFieldHandler.ESTIMATED_H_LABEL_ID.equals(field.getId()) ? "timetracking" : tracker.getAttributeKey(attrib.getValue());
			// A field that the create screen for this issue type does not offer cannot be set on
			// creation. It is queued as an update to apply after the issue exists. "summary" is
			// always sent inline.
			if (!"summary".equals(jiraField) && !jiraFields.has(jiraField)) {

				List<IdentifiableFieldValueDto> changes = getFieldUpdates(tracker, item, field, value);
				if (changes != null && changes.size() > 0 ) {
					updates.put(field.getId(), changes);
				}
				continue;
			}

			value = exportFieldValue(project, tracker, item, field, value, restApi, attrib.getValue(), importer, resolver);
			if (value != null) {
				if (jiraField.equals("timetracking")) {
					@SuppressWarnings("unchecked")
					Map<String, Object> timetracking = (Map<String, Object>) initialValues.get(jiraField);
					// The timetracking map is created once and shared, so further timetracking
					// entries add to it rather than overwrite it.
					if (timetracking == null) {
						initialValues.put(jiraField, timetracking = new LinkedHashMap<>(4));
					}
					timetracking.put("originalEstimate", value);
				} else {
					initialValues.put(jiraField, value);
				}
			}
		}

		// Status update
		if (statusChanges != null && statusChanges.size() > 0) {

			List<IdentifiableFieldValueDto> changes = getStatusUpdates(tracker, item, statusChanges, resolver);

			if (changes.size() > 0) updates.put(TrackerItemFieldHandler.STATUS_LABEL_ID, changes);
		}

		// Export the Jira Issue
		Map<String, Object> params = new LinkedHashMap<>(4);
		params.put("fields", initialValues);

		params.put("historyMetadata", importer.get("com.oblavel.codebeamer"));

		Failure failure = null;
		boolean retry = false;
		// The request is sent at most twice. A first failure may be fixed by resolveJiraErrors,
		// which may change params, and that allows exactly one retry. A failure on the retry
		// clears the flag and ends the loop.
		do {

			String request = logRequest("POST /issue", params);

			try {

				// Attempt export
				JsonNode result = restApi.postForObject("/rest/api/2/issue", params, JsonNode.class);

				if (result != null) {
					created = true;
					retry = false;

					// Set the Jira ID into the CB item
					Integer jiraIssueId = getInteger(result, "id");
					// Every follow-up step, meaning the ID store, the deferred updates, comments,
					// attachments, work log and the remote link, needs the new Jira ID. Without it
					// the issue counts as created, but nothing else is synced.
					if (jiraIssueId != null) {
						TrackerLayoutLabelDto jiraIdField = tracker.getFieldByName("Jira ID");
						jiraIdField.setValue(item, jiraIssueId);

						// Save the Jira ID and the synced revision per item
						jiraSyncAttribs.add(new IdentifiableFieldValueDto(item, jiraIdField.getId(), jiraIssueId.toString(), null));
						// Recording the item version as the synced revision marks this revision as
						// already in Jira for later synchronizations.
						jiraSyncAttribs.add(new IdentifiableFieldValueDto(item, JIRA_SYNC_REV_ID, item.getVersion().toString(), null));

						// Store the Jira Key into the CB item
						String jiraIssueKey = getString(result, "key");
						if (jiraIssueKey != null) {
							TrackerLayoutLabelDto jiraKeyField = tracker.getFieldByName("Jira Key");
							if (jiraKeyField != null) {
								jiraKeyField.setValue(item, jiraIssueKey);
								jiraSyncAttribs.add(new IdentifiableFieldValueDto(item, jiraKeyField.getId(), jiraIssueKey, null));
							}
						}

						if (statistics != null) statistics.items("issues", true).addImported(item);

						// Update complex fields & statuses
						updateRemoteIssue(project, tracker, item, null, updates, worklogTracker, jiraIssueId,
							restApi, importer, statistics, resolver, jiraSyncAttribs);

						// Export comments and attachments
						exportCommentsAndAttachments(project, tracker, item, item.getAttachments(), "Jira ID", "Jira FileID", jiraIssueId, restApi, importer, statistics);

						// Export work-log activities
						if (worklogTracker != null && tracker.isExporting(TrackerImportConfigurationDto.WORKLOG)) {
							exportWorkLog(tracker, item, worklogTracker, trackerItemDao.getWorkLog(null, item, null, null, null, WORKLOG_FLAGS, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES), "Jira ID", jiraIssueId, restApi, statistics, jiraSyncAttribs);
						}

						// Export the current item as a remote issue link
						addRemoteIssueLink(restApi, importer, item, jiraIssueId);
					}
				}
			} catch (Throwable ex) {

				JsonNode response = (ex instanceof HttpStatusCodeException ? parseJSON(((HttpStatusCodeException) ex).getResponseBodyAsString()) : null);
				failure = logFailure(request, params, ex, (response != null ? toPrettyJSONString(response) : null), Level.WARN);

				// A failure during the retry does not call resolveJiraErrors again. This rules out
				// endless retry cycles.
				if (retry) {
					retry = false;
				} else {
					try {
						retry = resolveJiraErrors(tracker, response, item, importer.getUser(), restApi.getUsername(), params);
					} catch (Throwable rx) {
						logger.warn("resolveJiraErrors() failed", rx);
					}
				}

			}

		} while (!created && retry);

		// Failure is recorded against the "Jira ID" field with an Add operation, since no Jira
		// issue came into existence.
		if (!created && statistics != null) {
			statistics.items("issues", true).
				errorLog(item).
					failed(tracker.getFieldByName("Jira ID"), FieldUpdateOp.Add, null, failure);
		}

		return created;
	}

	protected boolean executeJiraTransition(RestHttpClient restApi, ImporterSupport importer, ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item, Integer jiraIssueId,
			WorkflowTransitionDto transition, TrackerLayoutLabelDto statusField, IdentifiableFieldValueDto statusUpdate, Map<String, Object> fieldUpdates,
			Map<Integer, List<IdentifiableFieldValueDto>> updates, TrackerItemDto target, ImportStatistics statistics, TrackerItemFieldHandler resolver) {

		boolean updated = false;

		if (transition == null || statusField == null || statusUpdate == null) {
			return updated;
		}

		Map<String, Integer> transFields = Collections.emptyMap();
		Map<String, Object> transFldUpd = Collections.emptyMap();
		Map<Integer, List<IdentifiableFieldValueDto>> transUpdates = new HashMap<>(1 + (fieldUpdates != null ? fieldUpdates.size() : 0));

		// Apply status update
		transUpdates.put(statusField.getId(), Collections.singletonList(statusUpdate));

		// Move the updates of fields offered by the transition into the transition request
		if (fieldUpdates != null && fieldUpdates.size() > 0 && (transFields = getJiraTransitionFields(restApi, tracker, item, statusField, jiraIssueId, transition, statistics)) != null && transFields.size() > 0) {
			transFldUpd = new LinkedHashMap<>(Math.min(fieldUpdates.size(), transFields.size()));
			for (Map.Entry<String, Integer> transField : transFields.entrySet()) {
				Object update = fieldUpdates.remove(transField.getKey());
				if (update != null) {
					List<IdentifiableFieldValueDto> changes = updates.remove(transField.getValue());
					if (changes != null) {
						transUpdates.put(transField.getValue(), changes);
					}
					transFldUpd.put(transField.getKey(), update);
				}
			}
		}

		Failure failure = null;
		// The transition is tried at most three times. Each failed attempt may remove the
		// offending fields through skipFieldErrors, so later attempts send a smaller "update" map.
		for (int attempt = 0; attempt < 3 && !updated; attempt++) {
			Map<String, Object> params = new LinkedHashMap<>(4);
			params.put("transition", Collections.singletonMap("id", transition.getId()));
			if (transFldUpd.size() > 0) {
				params.put("update", transFldUpd);
			}
			params.put("historyMetadata", importer.get("com.oblavel.codebeamer"));

			String request = logRequest("POST /issue/" + jiraIssueId + "/transitions", params);

			try {
				JsonNode result = restApi.postForObject("/rest/api/2/issue/" + jiraIssueId + "/transitions", params, JsonNode.class);

				applyFieldUpdates(tracker, item, target, transUpdates, statistics, resolver);

				updated = true;
			} catch (Throwable ex) {
				JsonNode response = (ex instanceof HttpStatusCodeException ? parseJSON(((HttpStatusCodeException) ex).getResponseBodyAsString()) : null);
				failure = logFailure(request, params, ex, (response != null ? toPrettyJSONString(response) : null), Level.WARN);
				checkResourceNotFound(ex, response);

				if (!skipFieldErrors(tracker, item, transUpdates, transFldUpd, request, response, target, statistics, resolver)) {
					break;
				}
			}
		}

		if (!updated) {
			// Keep only the fields Jira did not reject, so the next attempt can retry the rest;
			// when nothing can be dropped, stop retrying at once.
			if (statistics != null) {
				statistics.items("issues", true).
					errorLog(item).
					failed(statusField, FieldUpdateOp.Set, statusUpdate.getValue(), failure);
			}
			// Hand the field updates back for a regular issue update
			if (transFldUpd.size() > 0) {
				transUpdates.remove(statusField.getId());
				updates.putAll(transUpdates);
				fieldUpdates.putAll(transFldUpd);
			}
		}

		return updated;
	}

	/**
	 * Update data of a certain Jira issue
	 */
	protected boolean updateJiraIssue(RestHttpClient restApi, ImporterSupport importer, ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item, Integer jiraIssueId, Map<String, Object> jiraUpdates, Map<Integer, List<IdentifiableFieldValueDto>> updates, TrackerItemDto target, ImportStatistics statistics, TrackerItemFieldHandler resolver) {
		boolean updated = false;
		Failure failure = null;
		// The update is tried up to three times, dropping rejected fields between attempts. With
		// no pending Jira updates, no request is sent and the method returns false.
		for (int attempt = 0; attempt < 3 && jiraUpdates != null && jiraUpdates.size() > 0 && !updated; attempt++) {
			Map<String, Object> params = new LinkedHashMap<>(4);
			params.put("update", jiraUpdates);

			params.put("historyMetadata", importer.get("com.oblavel.codebeamer"));

			String request = logRequest("PUT /issue/" + jiraIssueId, params);

			try {
				restApi.put("/rest/api/2/issue/" + jiraIssueId, params);

				applyFieldUpdates(tracker, item, target, updates, statistics, resolver);

				updated = true;
			} catch (Throwable ex) {
				JsonNode response = (ex instanceof HttpStatusCodeException ? parseJSON(((HttpStatusCodeException) ex).getResponseBodyAsString()) : null);
				failure = logFailure(request, params, ex, (response != null ? toPrettyJSONString(response) : null), Level.WARN);
				checkResourceNotFound(ex, response);

				if (!skipFieldErrors(tracker, item, updates, jiraUpdates, request, response, target, statistics, resolver)) {
					break;
				}
			}
		}

		// Whatever could not be sent is still recorded as failed. The values are also applied
		// locally to the target.
		if (!updated && updates != null && updates.size() > 0) {
			if (statistics != null) {
				statistics.items("issues", true).
					errorLog(item).
						failed(tracker, updates, failure, this);
			}
			applyFieldUpdates(tracker, target, updates, resolver);
		}

		return updated;
	}

}
