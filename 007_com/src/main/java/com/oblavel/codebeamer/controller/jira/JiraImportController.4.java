package com.oblavel.codebeamer.controller.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.util.ImportStatistics;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.SyncStatistics;
import com.oblavel.codebeamer.manager.util.TrackerImportConfigurationDto;
import com.oblavel.codebeamer.manager.util.TrackerSyncConfigurationDto;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.HttpStatusCodeException;

@Controller
@Lazy(false)
public class JiraImportController extends RemoteSynchronizationController<JiraTrackerSyncConfig, JiraRestClient> {

	public static final Logger logger = Logger.getLogger(JiraImportController.class);

	@Autowired
	private WorkflowTransitionDao workflowTransitionDao;

	public static final Integer JIRA_REF_TYPE = JiraTrackerSyncConfig.REF_TYPE_ID;

	@RequestMapping(value = "/ajax/jira/settings.spr", method = RequestMethod.GET)
	public @ResponseView Map<String, Object> getJiraSettings(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value = "version", required = false) Integer version) throws Exception {
		Map<String, Object> settings = getRemoteSettings(request, trackerId, version, JIRA_REF_TYPE, ANY_ID, PossibleJiraTargetFields, JiraTrackerSyncConfig.DesignatedCustomFields,
				JiraTrackerSyncConfig.DedicatedTargetFields);

		VersionReferenceDto<?> issues = getRemoteReference(settings);
		if (issues != null) {
			try {
				// If the issues reference cannot be checked against Jira, it is removed from the
				// settings and a warning is logged, so the settings can still be shown.
				settings.put("issues", jiraProjectIssueType(request, issues.getId(), issues.getVersion(), RemoteConnection.valueOf(settings)));
			} catch (Throwable ex) {
				Object invalid = settings.remove("issues");
				logger.warn("Could not validate issues " + invalid + " in the JIRA settings of tracker #" + trackerId, ex);
			}
		}

		Object fields = settings.get("fields");
		// When no field mappings are saved, a default mapping of Jira attachments to the
		// attachments field is offered.
		if (fields == null) {
			Map<String, Object> attachments = new LinkedHashMap<String, Object>(4);
			attachments.put("key", "attachment");
			attachments.put("target", JiraTrackerSyncConfig.ATTACHMENTS.getId());
			settings.put("fields", Arrays.asList(attachments));
		}

		boolean epicLinks = false;
		TrackerDto tracker = trackerDao.findById(trackerId);
		// The epic link flag is only set for non-epic trackers, when some epic tracker in the same
		// project has a Jira association.
		if (tracker != null && !tracker.isA(TrackerTypeDto.EPIC)) {
			List<TrackerDto> epicTrackers = trackerDao.findByProjectAndTypes(null, tracker.getProject().getId(), Collections.singletonList(TrackerTypeDto.EPIC));
			if (epicTrackers != null && epicTrackers.size() > 0) {
				for (TrackerDto epicTracker : epicTrackers) {
					if (getRemoteAssociation(JIRA_REF_TYPE, ANY_ID, epicTracker) != null) {
						epicLinks = true;
						break;
					}
				}
			}
		}
		settings.put("epicLink", epicLinks);

		settings.put("teamsKey", getTeamsKey(tracker != null ? tracker.getProject() : null));

		return settings;
	}

	@Override
	protected Date addRemoteInformation(HttpServletRequest request, UserDto user, boolean isAdmin, Map<String, Object> importInfo, Map<String, Object> lastImport, Date lastImportAt,
			RemoteConnection connection, VersionReferenceDto<?> issues) throws Exception {
		if (issues != null) {
			try {
				importInfo.put("issues", jiraProjectIssueType(request, issues.getId(), issues.getVersion(), connection));
			} catch (Throwable ex) {
				logger.warn("Could not validate issues " + issues + " in the JIRA settings of tracker " + importInfo.get("tracker"), ex);
				// Non-admins get the validation error thrown; admins get it placed under "error"
				// so the rest of the import info can still be shown.
				if (!isAdmin) {
					throw ex;
				}
				importInfo.put("error", ex);
			}
		}

		return lastImportAt;
	}

	@RequestMapping(value = "/ajax/jira/settings.spr", method = RequestMethod.PUT)
	public @ResponseView void setJiraSettings(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId, @RequestBody JsonNode body) throws Exception {
		setRemoteSettings(request, trackerId, JIRA_REF_TYPE, ANY_ID, "Jira Sync", body, "jira.tracker.import.immutable", "jira.issues.associated.with", "jira.issues.missing");
	}

	@Override
	protected boolean adjustFields(UserDto user, Date date, TransactionStatus transaction, JiraTrackerSyncConfig tracker, ArrayNode fields, ObjectNode settings) {
		if (settings.has("workflow") && tracker.isExport()) {
			JsonNode status = tracker.findAttributeMapping(fields, "status");
			if (status != null) {
				JsonNode target = status.get("target");
				// Workflow transitions are only imported when the Jira status is mapped to the
				// built-in status field and that mapping is enabled for mode 2.
				if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(getInteger(target, "id")) && tracker.isEnabled(target, 2)) {
					List<WorkflowTransitionDto> transitions = getWorkflow(settings);
					if (transitions != null && transitions.size() > 0) {
						// Roles come from the role mapping when there is one, otherwise from the
						// role export keys, otherwise from all roles in the project.
						Collection<RoleDto> roles = (tracker.getRoleMapping() != null) ? tracker.getRoleMapping().values()
								: ((tracker.getRoleExport() != null) ? roleDao.findById(tracker.getRoleExport().keySet())
								: projectManager.getRolesInProject(tracker.getTracker().getProject()));

						// The existing transitions of the tracker are loaded before the Jira
						// workflow is merged in.
						tracker.setTransitions(workflowTransitionDao.findByTrackerIdAndEvent(tracker.getTracker().getId(), null, true));
						importWorkflow(tracker, roles, transitions);

						JsonNode resolution = tracker.findAttributeMapping(fields, "resolution");
						if (resolution != null && tracker.isEnabled(resolution.get("target"), 2)) {
							setupTrackerResolution(tracker, getInteger(resolution.get("target"), "id"), roles);
						}

						// Returns true only when a workflow was actually imported; every other
						// path returns false.
						return true;
					}
				}
			}
		}

		return false;
	}

	@RequestMapping(value = "/ajax/jira/settings.spr", method = RequestMethod.DELETE)
	public @ResponseView void deleteJiraSettings(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId) throws Exception {
		deleteRemoteSettings(request, trackerId, JIRA_REF_TYPE, ANY_ID, "Jira Sync");
	}

	@RequestMapping(value = "/ajax/jira/synchronization.spr", method = RequestMethod.GET)
	public @ResponseView Map<String, Object> getJiraSynchronization(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId) throws Exception {
		return getSynchronization(request, JIRA_REF_TYPE, ANY_ID, "Jira Sync", trackerId);
	}

	@RequestMapping(value = "/ajax/jira/synchronization.spr", method = RequestMethod.POST)
	public @ResponseView SyncStatistics newJiraSynchronization(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId,
			@RequestBody Map<String, Object> params) throws Exception {
		// Creating a synchronization requires the "jiraIntegration" license; the other endpoints
		// do not check it.
		if (!licenseCode.isEnabled("jiraIntegration")) {
			throw new IllegalArgumentException(trackerManager.getText(request, "remote.missing.license", null));
		}

		return newSynchronization(request, JIRA_REF_TYPE, ANY_ID, "Jira Sync", trackerId, params, "jira.tracker.import.none");
	}

	@RequestMapping(value = "/ajax/jira/synchronization/history.spr", method = RequestMethod.GET)
	public @ResponseView PaginatedDtoList<Map<String, Object>> getJiraImportHistory(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId) throws Exception {
		return getSynchronizationHistory(request, JIRA_REF_TYPE, ANY_ID, trackerId);
	}

	public static final Integer JIRA_SYNC_REV_ID = TrackerLayoutLabelDto.getCustomFieldId(6790);

	/**
	 * The issue type key is the hash code of a fixed string, so it stays the same on every run.
	 */
	public static final Integer JIRA_ISSUE_TYPE = "JIRA Issue".hashCode();

	/**
	 * {@link Predicate} to check for new {@link ArtifactDto}s.
	 */
	public static final Predicate<ArtifactDto> newObject = new Predicate<ArtifactDto>() {

		@Override
		public boolean apply(ArtifactDto object) {
			// An artifact counts as new when it has no id yet, or when its id still equals its
			// "Jira ID", meaning it is still holding the remote id and has not yet been given a
			// local one.
			return object != null && (object.getId() == null || object.getId().equals(object.getInteger("Jira ID")));
		}
	};

	@Override
	protected SyncStatistics doSynchronization(HttpServletRequest request, TransactionStatus transaction, UserDto user, TrackerDto tracker, Date date, Map<String, Object> syncInfo, JiraRestClient restApi, Map<String, Object> settings,
			int direction, Date newerThan, Map<String, Object> params) throws Exception {
		VersionReferenceDto<?> issues = getRemoteReference(settings);
		if (issues != null) {
			JsonNode jiraPrj = null;
			try {
				SyncStatistics result = new SyncStatistics();

				// The Jira project is fetched first; if it comes back null, nothing is imported or
				// exported and the empty statistics are returned.
				if ((jiraPrj = restApi.getForObject("/rest/api/2/project/" + issues.getId(), JsonNode.class)) != null) {
					JiraTrackerSyncConfig config = new JiraTrackerSyncConfig(tracker, settings, direction, newerThan, params, TrackerItemFieldHandler.getInstance(user), associationDao.findTypes(), ASSOC_FIELDS);

					JiraTrackerSyncConfig worklog = null;
					JiraTrackerSyncConfig versions = null;
					TrackerLayoutLabelDto jiraSprintId = null;

					TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance();

					// the project of which tracker is getting imported
					ProjectConfiguration project = new ProjectConfiguration(tracker.getProject());
					project.setInteger("Jira ID", getInteger(jiraPrj.get("id"), null));
					project.setDescription(getString(jiraPrj.get("description"), null));
					project.setCategory(getString(jiraPrj.get("projectCategory"), "name"));
					project.setLastModifiedBy(user);
					project.setLastModifiedAt(date);
					// add the tracker with sync configuration
					project.addTracker(config);

					final ImporterSupport importer = new ImporterSupport();
					importer.setRequest(request);
					importer.setUser(user);
					importer.setDate(date);
					importer.put("com.oblavel.codebeamer", getHistoryMetadata());
					importer.addProjectReference(project);

					final Predicate<TrackerItemDto> newTrackerItem = Predicates.or(newItem, importer.pseudoTrackerItemIdPredicate());
					project.setNewItemPredicate(newTrackerItem);

					// preloaded revision history, only for incremental synchronization (otherwise empty)
					Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> localItemHistory = Collections.emptyMap();
					// Revision history is only preloaded for incremental runs and stays an empty
					// map otherwise; it is read from the custom field 6790, the same field as
					// JIRA_SYNC_REV_ID.
					if (config.isIncremental()) {
						localItemHistory = trackerItemHistoryDao.findTrackerItemRevisionsNewerThanCustomFieldValue(tracker.getId(), 6790);
					}

					Map<String, JiraTrackerSyncConfig> trackers = new LinkedHashMap<String, JiraTrackerSyncConfig>(4);
					List<JiraTrackerSyncConfig> toPersist = Collections.emptyList();
					Map<ReferenceDto<ReferableDto>, ReferenceDto<TrackerItemDto>> importedItems = Collections.emptyMap();

					// The issue configuration is marked data only before any import or export step
					// uses it.
					config.setDataOnly(true);

					if (config.isImport()) {
						ImportStatistics imported = result.imported();

						JiraTrackerSyncConfig components = importConfigItems(project, config, issues, TrackerTypeDto.COMPONENT, "Components", jiraPrj.get("components"), restApi, importer, resolver, imported);
						versions = importConfigItems(project, config, issues, TrackerTypeDto.RELEASE, "Releases", jiraPrj.get("versions"), restApi, importer, resolver, imported);
						if (versions != null) {
							// The sprint id field is only taken from the versions tracker when
							// sprints are mapped; it is passed on so the issue import can resolve
							// sprint references.
							if (config.hasMappingFor(TrackerSyncConfigurationDto.SPRINTS)) {
								jiraSprintId = versions.getFieldByName("Jira ID");
							}
						} else if (config.isExporting(TrackerSyncConfigurationDto.SPRINTS) && ((versions = addJiraTrackerSyncConfig(project, getProjectTracker(null, project, TrackerTypeDto.RELEASE, "Releases"))) != null)) {
							versions.setDataOnly(true);
						}
						JiraTrackerSyncConfig teams = importConfigItems(project, config, issues, TrackerTypeDto.TEAM, "Teams", null, restApi, importer, resolver, imported);

						if (config.getMappedField("worklog") != null || config.isExporting(TrackerImportConfigurationDto.WORKLOG)) {
							worklog = getJiraWorklog(tracker);
						}

						toPersist = new ArrayList<>(8);
						// importedItems is replaced with a modifiable map here, so that issue
						// import can record the remote items it creates; without an import run it
						// stays an empty map.
						importTrackerItems(project, config, issues, newerThan, versions, jiraSprintId, worklog, localItemHistory, restApi, importer, imported, resolver, importedItems = new HashMap<>(), result);

						// The "versions" and "sprints" sections both come from the versions
						// config; the order of these calls sets the order of entries in trackers
						// and toPersist.
						importTrackerItems("versions", versions, trackers, toPersist);
						importTrackerItems("sprints", versions, trackers, toPersist);
						importTrackerItems("components", components, trackers, toPersist);
						importTrackerItems("teams", teams, trackers, toPersist);
						importTrackerItems("issues", config, trackers, toPersist);
						importTrackerItems("worklog", worklog, trackers, toPersist);
					}

					if (config.isExport()) {
						Map<Integer, JiraTrackerSyncConfig> toExport = Collections.singletonMap(tracker.getId(), config);
						ImportStatistics exported = result.exported();

						if (config.isExporting(TrackerSyncConfigurationDto.SPRINTS)) {
							if ((versions == null) && ((versions = addJiraTrackerSyncConfig(project, getProjectTracker(null, project, TrackerTypeDto.RELEASE, "Releases"))) != null)) {
								versions.setDataOnly(true);
							}

							if (versions != null) {
								jiraSprintId = versions.getFieldByName("Jira ID");
							}
						} else {
							// Without sprint export, any versions and sprint field left over from
							// the import phase are cleared, so new issues are exported without
							// sprint data.
							versions = null;
							jiraSprintId = null;
						}

						// the worklog tracker to export the work items of the issues to
						if (config.isExporting(TrackerImportConfigurationDto.WORKLOG)) {
							// The worklog tracker layout is only updated when it was not already
							// loaded during import and is not data only.
							if ((worklog == null) && ((worklog = getJiraWorklog(tracker)) != null) && !worklog.isDataOnly()) {
								trackerLayoutDao.update(user, worklog);
							}
						} else {
							worklog = null;
						}

						exportLocalChanges(project, toExport, worklog, JIRA_SYNC_REV_ID, localItemHistory, restApi, importer, exported, resolver);
						// The create metadata for this project and issue type is requested on
						// every export run and narrowed to its "fields" before new issues are
						// exported.
						exportNewIssues(project, toExport, worklog, versions, jiraSprintId, getIssueTypeMetaData(issues.getId(),
								restApi.getForObject("/rest/api/2/issue/createmeta?projectIds={projectId}&issuetypeIds={issueTypeId}&expand=projects.issuetypes.fields", JsonNode.class, issues.getId(), issues.getVersion()),
								"fields"), restApi, importer, exported, resolver);

						exportTrackerItems("issues", config, trackers);
						exportTrackerItems("worklog", worklog, trackers);
					}

					// adjust associations
					rewriteRemoteItemReferences(project.getAssociations(), JIRA_ISSUE_TYPE, importedItems);

					// Persisting happens only when there are tracker configs or project artifacts
					// to write; incremental runs and runs with no configs pass no id setter.
					if (toPersist.size() > 0 || (project.getArtifacts() != null && project.getArtifacts().size() > 0)) {
						trackerManager.createOrUpdate(request, transaction, user, toPersist, project.getArtifacts(), project.getAssociations(), Predicates.or(newObject, importer.pseudoArtifactIdPredicate()),
								newTrackerItem, config.isIncremental() || toPersist.isEmpty() ? null : new ImportedItemIdSetter(toPersist, newTrackerItem));
					}

					// save imported remote information
					addRemoteToImportedItemReferences(transaction, importedItems);

					result.render(user, request, trackers, "Jira Key");
				}

				return result;
			} catch (HttpStatusCodeException ex) {
				// A 404 before the project has been read means the configured Jira project does
				// not exist, so it becomes a readable error; a 404 from any later call is rethrown
				// unchanged.
				if (ex.getStatusCode() == HttpStatus.NOT_FOUND && jiraPrj == null) {
					throw new IllegalArgumentException(userManager.getText(request, "project.creation.kind.jira.project.invalid", "There is no such project at the specified Atlassian JIRA server"));
				}

				throw ex;
			}
		}

		throw new IllegalArgumentException(trackerManager.getText(request, "jira.tracker.import.none", "This tracker has not been configured for an Import from JIRA yet!"));
	}

	/**
	 * Import tracker items from issues.
	 *
	 * @param project is the target project
	 * @param tracker is the configuration of tracker
	 * @param source is reference of JIRA project
	 * @param newerThan is the optional date from when updated items are sought
	 * @param versions is the optional {@link JiraTrackerSyncConfig} for JIRA versions
	 * @param sprints is the optional JIRA object ID field for JIRA sprints
	 * @param worklogTracker is the optional {@link JiraTrackerSyncConfig} for JIRA work items
	 * @param itemRevisions is the optional {@link Map} of {@link TrackerItemRevisionDto}s per tracker item
	 * @param restApi is the JIRA REST client
	 * @param importer the {@link ImporterSupport} to use.
	 * @param importStatistics is the statistics of the import
	 * @param resolver to use for importing
	 * @param importedItems is a modifiable {@link Map} that will receive the newly imported remote items as references
	 * @param statistics is the result
	 */
	protected void importTrackerItems(final ProjectConfiguration project, final JiraTrackerSyncConfig tracker, VersionReferenceDto<?> source, Date newerThan, final JiraTrackerSyncConfig versions,
			final TrackerLayoutLabelDto sprints, final JiraTrackerSyncConfig worklogTracker, final Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> itemRevisions, JiraRestClient restApi,
			final ImporterSupport importer, final ImportStatistics importStatistics, TrackerItemFieldHandler resolver, final Map<ReferenceDto<ReferableDto>, ReferenceDto<TrackerItemDto>> importedItems,
			final SyncStatistics statistics) throws Exception {
		final StringBuilder jql = new StringBuilder(128);
		// The JQL filter takes the project from the reference id and the issue type from the
		// reference version; the same pair is used as projectIds and issuetypeIds for the create
		// metadata request during export.
		jql.append("project=").append(source.getId()).append(" AND issueType=").append(source.getVersion());
		if (newerThan != null) {
			// The cut-off is converted to the Jira server's time before it goes into the query,
			// and it matches issues that were either created or updated since then.
			long newerThanTs = restApi.getServerTime(newerThan);
			jql.append(" AND (created >= ").append(newerThanTs).append(" OR updated >= ").append(newerThanTs).append(")");
		}

		String expand = "";
		// The changelog is only expanded when a changelog field is mapped, which keeps the search
		// responses smaller otherwise.
		if (tracker.getMappedField("changelog") != null) {
			expand = "&expand=changelog";
		}

		final int pageSize = 50;
		int totalIssues = pageSize;
		// totalIssues starts at one page size so the first request is always sent; after each page
		// it is replaced by the server's reported total, so paging stops once startAt reaches that
		// total, or at once when a page is missing or not a JSON object.
		for (int startAt = 0; startAt < totalIssues; startAt += pageSize) {
			// Ordering by id keeps the page boundaries stable, so startAt offsets do not skip or
			// repeat issues while paging through the result.
			JsonNode page = restApi.getForObject("/rest/api/2/search?jql=" + jql.toString() + " ORDER BY id ASC&fields=*all&startAt=" + startAt + "&maxResults=" + pageSize + expand, JsonNode.class);
			if (page != null && page.isObject()) {
				// prepare for item import
				JsonNode issues = page.get("issues");
				if (issues != null && issues.size() > 0) {
					// Associations are prepared once for the whole page before its issues are
					// imported one by one.
					Map<Integer, List<AssociationDto<?, ?>>> itemAssocs = prepareItemImport(tracker, issues, "id", resolver);

					for (final JsonNode issue : issues) {
						importTrackerItem(project, tracker, issue, versions, sprints, worklogTracker, itemRevisions, itemAssocs, restApi, importer, importStatistics, resolver, importedItems, statistics);
					}
				}

				// The total comes from every page, not just the first, so a change in the match
				// count during paging moves the loop bound.
				totalIssues = getInt(page.get("total"), null);
			} else {
				totalIssues = 0;
			}
		}
	}
}
