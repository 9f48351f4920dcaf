package com.oblavel.codebeamer.controller.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ScheduledJobManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ImportStatistics;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.SyncStatistics;
import com.oblavel.codebeamer.manager.util.TrackerItemNumbers;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAdapter;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.client.HttpStatusCodeException;

@Controller
@Lazy(false)
public class JiraImportController extends RemoteSynchronizationController<JiraTrackerSyncConfig, JiraRestClient> {

	public static final Logger logger = Logger.getLogger(JiraImportController.class);

	public static final Integer JIRA_ISSUE_TYPE = "JIRA Issue".hashCode();

	public static final Predicate<ArtifactDto> newObject = new Predicate<ArtifactDto>() {

		@Override
		public boolean apply(ArtifactDto object) {
			return object != null && (object.getId() == null || object.getId().equals(object.getInteger("Jira ID")));
		}
	};

	@Autowired
	private ArtifactManager artifactManager;

	protected TrackerItemDto importTrackerItem(final ProjectConfiguration project, JiraTrackerSyncConfig tracker,
			final JsonNode issue, JiraTrackerSyncConfig sprintTracker, TrackerLayoutLabelDto jiraSprintId,
			JiraTrackerSyncConfig worklogTracker,
			Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> newItemRevisions,
			Map<Integer, List<AssociationDto<?, ?>>> itemAssocs, JiraRestClient restApi, ImporterSupport importer,
			ImportStatistics importStatistics, TrackerItemFieldHandler resolver,
			Map<ReferenceDto<ReferableDto>, ReferenceDto<TrackerItemDto>> imported, SyncStatistics syncStatistics)
			throws Exception {
		TrackerItemDto result = null;
		if (issue != null && issue.isObject()) {
			final Integer id = getInteger(issue.get("id"), null);
			final String key = getString(issue.get("key"), null);

			ObjectNode fields = (ObjectNode) issue.get("fields");
			if (id != null && fields != null) {
				/** the following fields will be skipped in the item import and handled separately */
				JsonNode parent = fields.remove("parent");
				JsonNode creator = fields.remove("creator");
				JsonNode created = fields.remove("created");
				JsonNode worklog = fields.remove("worklog");
				JsonNode comments = fields.remove("comment");
				JsonNode attachments = fields.remove("attachment");
				JsonNode issuelinks = fields.remove("issuelinks");

				// resolve existing item
				TrackerItemDto existing = null;
				Map<Integer, AssociationDto<?, ?>> existingAssocs = Collections.emptyMap();
				List<AssociationDto<?, ?>> associations = Collections.<AssociationDto<?, ?>> emptyList();

				Set<ArtifactDto> obsoleteAttachments = null;
				Map<Integer, List<IdentifiableFieldValueDto>> fieldUpdates = null;

				TrackerItemNumbers issueNumbers = importStatistics != null ? importStatistics.items("issues",
						tracker.isIncremental())
						: null;

				if ((result = importer.getTrackerItemReference(id)) != null
						&& !(result instanceof ImporterSupport.TrackerItemProxy)) {
					result.setModifiedAt(project.getLastModifiedAt());
					result.setModifier(project.getLastModifiedBy());
				} else {
					// resolve existing item from the database
					final Integer trackerItemId = getExternalIds(tracker, "id").get(id);

					if ((existing = resolver.getEntityCache().getTrackerItem(trackerItemId)) != null) {
						result = existing.clone();
						result.setModifiedAt(project.getLastModifiedAt());
						result.setModifier(project.getLastModifiedBy());

						fieldUpdates = getLocalChanges(tracker, existing, worklogTracker, true, 
								newItemRevisions, resolver);

						if (issueNumbers != null) {
							issueNumbers.addUpdated(existing, result);
						}
						if (sprintTracker != null && jiraSprintId != null) {
							splitReleasesAndSprints(result, sprintTracker.getTracker(), jiraSprintId);
						}
					} else {
						result = new TrackerItemDto();
						result.setId(id);
						result.setSubmitter(project.getLastModifiedBy());
						result.setSubmittedAt(project.getLastModifiedAt());

						final TrackerLayoutLabelDto creatorField = tracker.getMappedField("creator");
						if (creatorField != null) {
							resolver.setItemFieldValue(null, result, tracker, creatorField, importFieldValue(project,
									tracker, result, creatorField, creator, restApi, importer, importStatistics, resolver));
						}
						final TrackerLayoutLabelDto createdField = tracker.getMappedField("created");
						if (createdField != null) {
							resolver.setItemFieldValue(null, result, tracker, createdField, importFieldValue(project,
									tracker, result, createdField, created, restApi, importer, importStatistics, resolver));
						}
						imported.put(new VersionReferenceDto<>(JIRA_ISSUE_TYPE, id, null),
								new ReferenceAdapter<TrackerItemDto>(result, null));

						if (issueNumbers != null) {
							issueNumbers.addImported(result);
						}
					}
				}

				// map parent item
				result.setParent(resolveTrackerItem(tracker, parent, importer, resolver.getEntityCache()));

				result.setTracker(tracker.getTracker());
				result.setName(StringUtils.abbreviate(getString(fields.remove("summary"), null), 255));

				String description = getString(fields.remove("description"), null);
				String convertedDescription = JiraWikiMarkup.jira2cb(description, null);
				if (convertedDescription != null) {
					result.setDescription(convertedDescription);
					result.setDescriptionFormat("W");
				} else {
					result.setDescription(description);
					result.setDescriptionFormat("");
				}

				JsonNode timetracking = fields.remove("timetracking");
				if (timetracking != null && timetracking.isObject()) {
					if (tracker.getMappedField("timeoriginalestimate") != null) {
						Integer planned = getInteger(timetracking.get("originalEstimateSeconds"), null);
						result.setEstimatedMillis(planned != null ? new Long(planned * 1000L) : null);
					}
					if (tracker.getMappedField("timespent") != null) {
						Integer spent = getInteger(timetracking.get("timeSpentSeconds"), null);
						result.setSpentMillis(spent != null ? new Long(spent * 1000L) : null);
					}
				}

				fields.remove("project");
				fields.remove("issuetype");
				fields.remove("sub-tasks");
				fields.remove("watches");
				fields.remove("labels");
				
				importItemFieldValues(project, tracker, result, fields, restApi, importer, importStatistics, resolver);

				// set remote ids
				setRemoteId(result, id);
				for (Object jiraKey : tracker.getKeyFields().keySet()) {
					setRemoteId(result, tracker.getMappedField(jiraKey), "key".equals(jiraKey) ? key : id);
				}
				importer.addTrackerItemReference(id, result);

				// link tracker item into parent
				final TrackerItemDto parentItem = result.getParentItem();
				if (project.isNew(parentItem)) {
					List<TrackerItemDto> children = parentItem.getChildren();
					if (children == null || children.isEmpty()) {
						parentItem.setChildren(children = new ArrayList<TrackerItemDto>(10));
					}
					children.add(result);
				} else {
					List<TrackerItemDto> trackerItems = (List) tracker.getTrackerItems();
					if (trackerItems == null || trackerItems.isEmpty()) {
						tracker.setTrackerItems(trackerItems = new ArrayList<TrackerItemDto>(100));
					}
					trackerItems.add(result);
				}

				// update sprints
				if (sprintTracker != null && jiraSprintId != null) {
					joinReleasesAndSprints(result, sprintTracker.getTracker(), jiraSprintId);
				}

				// import worklog
				if (tracker.getMappedField("worklog") != null) {
					Map<Integer, TrackerItemDto> existingWorklog = prepareWorklogImport(existing != null ? result : null, worklogTracker);

					importWorkLog(result, existingWorklog, worklog, worklogTracker, restApi, importer, importStatistics);

					if (existingWorklog.size() > 0) {
						cleanupWorklog(existing, existingWorklog.values(), fieldUpdates, importer, issueNumbers,
								importStatistics);
					}
				}

				// import comments and attachments
				if (tracker.getMappedField("comment") != null || tracker.getMappedField("attachment") != null) {
					CommentsAndAttachments existingArtifacts = new CommentsAndAttachments(result, "Jira ID", "Jira FileID", importer);

					final int firstNewArtifact = project.getArtifacts() != null ? project.getArtifacts().size() : 0;

					if (tracker.getMappedField("comment") != null) {
						importComments(project, tracker, result, existingArtifacts, comments, restApi, importer, importStatistics);
					} else {
						existingArtifacts.skipComments(result);
					}

					if (tracker.getMappedField("attachment") != null) {
						importAttachments(project, tracker, result, existingArtifacts, firstNewArtifact, attachments,
								restApi, importer, importStatistics);
					} else {
						existingArtifacts.skipAttachments();
					}

					obsoleteAttachments = existingArtifacts.finish(result, project, importStatistics);
					
					removeFieldUpdates(JiraTrackerSyncConfig.ATTACHMENTS, ArtifactDto.class, obsoleteAttachments, fieldUpdates);
				}

				// import links
				if (tracker.isImportingAssociations()) {
					if (existing != null && itemAssocs != null) {
						existingAssocs = createLookupMap(itemAssocs.get(existing.getId()), "Jira ID", Integer.class);
					}

					associations = importAssociations(project, tracker, result, existingAssocs, "Jira ID",
							issuelinks, restApi, importer, importStatistics);

					if (existingAssocs.size() > 0 && importStatistics != null) {
						importStatistics.numbers("links").addDeleted(existingAssocs.size());
					}
				}

				// fetch history of changes
				int firstRevision = tracker.getTrackerItemRevisions() != null ? tracker.getTrackerItemRevisions().size() : 0;
				if (tracker.getMappedField("changelog") != null) {
					importChangeLog(project, tracker, result, associations, firstRevision, issue.get("changelog"),
							restApi, importer, importStatistics, resolver);
				}

				List<TrackerItemRevisionDto> importedChanges = tracker.getTrackerItemRevisions();
				if (importedChanges != null && firstRevision > 0) {
					importedChanges = importedChanges.subList(firstRevision, importedChanges.size());
				}

				// fall back to the importing user and date if the submitter is still unknown
				if (result.getSubmitter() == null || result.getSubmittedAt() == null) {
					result.setSubmitter(importer.getUser());
					result.setSubmittedAt(importer.getDate());
				}

				resolveConflicts(project, tracker, result, existing, fieldUpdates, importedChanges, 
						restApi, importer, resolver);
				
				if (tracker.isExport() && fieldUpdates != null && fieldUpdates.size() > 0) {
					List<IdentifiableFieldValueDto> workItemKeys = new ArrayList<IdentifiableFieldValueDto>();
					
					updateRemoteIssue(project, tracker, result, result, fieldUpdates, null, id, restApi, importer, 
							syncStatistics != null ? syncStatistics.exported() : null, resolver,
							workItemKeys);
					
					trackerItemHistoryDao.setCustomFieldValues(workItemKeys);
				}
				
				cleanupItemHistory(tracker, result, existing, importedChanges, importer, resolver);

				result.setCustomField(6790, result.getVersion().toString());

				artifactManager.getArtifactDao().remove(importer.getUser(),
						PersistenceUtils.grabIdSet(obsoleteAttachments, existingAssocs.values()));
			}
		}
		
		return result;
	}

	/**
	 * Import the specified project and create it.
	 * 
	 * @param projectIdOrKey
	 *            project to import.
	 */
	@RequestMapping(value = "/jira/project/{projectIdOrKey}/import", method = RequestMethod.GET)
	@ResponseView("ProjectDetails")
	@ResponseStatus(HttpStatus.CREATED)
	public ProjectDto importProject(final HttpServletRequest request, @PathVariable("projectIdOrKey") final String projectIdOrKey,
			@RequestParam("server") final String server,
			@RequestParam("username") final String username,
			@RequestParam("password") final String password) {
		return importProject(request, projectIdOrKey, new RemoteConnection(server, username, password));
	}

	@RequestMapping(value = "/jira/project/{projectIdOrKey}/import", method = RequestMethod.POST)
	@ResponseView("ProjectDetails")
	@ResponseStatus(HttpStatus.CREATED)
	public ProjectDto importProject(final HttpServletRequest request, @PathVariable("projectIdOrKey") final String projectIdOrKey,
			@RequestBody final RemoteConnection connection) {

		return projectManager.doInTransaction(new TransactionCallback<ProjectConfiguration>() {
			@Override
			public ProjectConfiguration doInTransaction(TransactionStatus transaction) throws Exception {
				final UserDto user = ControllerUtils.getCurrentUser(request);
				ProjectConfiguration project = importProjectConfiguration(request, user, transaction, connection, projectIdOrKey);
				projectManager.create(user, project, new ActionData(request));
				return project;
			}
		});
	}

	public ProjectConfiguration importProjectConfiguration(final HttpServletRequest request, final UserDto user,
			TransactionStatus transction, final RemoteConnection connection, final String projectIdOrKey)
			throws Exception {
		ProjectConfiguration result = null;

		if (StringUtils.isNotBlank(projectIdOrKey) && connection != null && connection.getServer() != null) {

			result = eventMulticaster.silent(new Callable<ProjectConfiguration>() {

				@Override
				public ProjectConfiguration call() throws Exception {
					ProjectConfiguration project = null;
					JsonNode jiraPrj = null;

					try {
						JiraRestClient restApi = new JiraRestClient(connection);
						try {

							jiraPrj = restApi.getForObject("/rest/api/2/project/" + projectIdOrKey, JsonNode.class);
							
							if ((project = getProject(user, null, jiraPrj, restApi, getConfiguration())) != null) {
								final ImporterSupport importer = importUsersAndGroups(request, user, project, restApi);

								try {
									// resolve project creator
									project.setCreatedBy(project.getCreatedBy() != null ? importer.getUserReference(null,
											project.getCreatedBy().getName()) : user);

									// setup changeset
									project.setLastModifiedBy(user);
									project.setLastModifiedAt(importer.getDate());

									// prepare predicate for data synchronization
									project.setNewArtifactPredicate(Predicates.or(newObject, importer.pseudoArtifactIdPredicate()));
									project.setNewItemPredicate(Predicates.or(newItem, importer.pseudoTrackerItemIdPredicate()));

									importer.addProjectReference(project);

									importer.put("com.oblavel.codebeamer", getHistoryMetadata());

									synchronizeTrackers(request, user, project, restApi, importer, false, false);
								} finally {
									importer.clear();
								}
							}
						} finally {
							restApi.close();
						}
					} catch (HttpStatusCodeException ex) {
						if (ex.getStatusCode() == HttpStatus.UNAUTHORIZED && StringUtils.isBlank(connection.getUsername())) {
							throw new IllegalArgumentException(userManager.getText(request,
									"remote.connection.username.required",
									"Please provide a username and password to authenticate at the specified server"));
						} else if (ex.getStatusCode() == HttpStatus.NOT_FOUND && jiraPrj == null) {
							throw new IllegalArgumentException(userManager.getText(request,
									"project.creation.kind.jira.project.invalid",
									"There is no such project at the specified Atlassian JIRA server"));
						}
						handle(request, connection, ex);	
					}

					return project;
				}
			});

			Map<String, Object> syncJob = connection.asMap();
			if (connection.getPassword() != null) {
				syncJob.put("password", crypter.encrypt(connection.getPassword(), Config.getCryptographyKey()));
			}

			ScheduledJobManager.addJob(result, "Jira Sync", syncJob);
		}

		return result;
	}

	public void synchronizeProject(final HttpServletRequest request, final UserDto user, final ProjectDto project, final RemoteConnection connection, final boolean bidirect)
			throws Exception {
		logger.info("synchronizeProject(" + project + ") @" + (connection != null ? connection.getServer() : null));
		logger.info("username<" + (connection != null ? connection.getUsername() : null) + ">, pwd length: "
				+ (connection != null && connection.getPassword() != null ? connection.getPassword().length() : 0));

		if (project == null || project.getId() == null || project.isDeleted() || project.getInteger("Jira ID") == null || connection == null || connection.getServer() == null) {
			return;
		}

		projectManager.doInTransaction(new TransactionCallback<Void>() {

			@Override
			public Void doInTransaction(TransactionStatus transaction) throws Exception {
				JsonNode jiraPrj = null;

				try {
					JiraRestClient restApi = new JiraRestClient(connection);
					try {
						jiraPrj = restApi.getForObject("/rest/api/2/project/" + project.getInteger("Jira ID"), JsonNode.class);

						ProjectConfiguration target = getProject(user, project, jiraPrj, restApi, getConfiguration());
						if (target != null) {
							final ImporterSupport importer = importUsersAndGroups(request, user, target, restApi);

							try {
								// setup changeset
								target.setLastModifiedBy(user);
								target.setLastModifiedAt(importer.getDate());

								// prepare predicate for data synchronization
								target.setNewArtifactPredicate(Predicates.or(newObject, importer.pseudoArtifactIdPredicate()));
								target.setNewItemPredicate(Predicates.or(newItem, importer.pseudoTrackerItemIdPredicate()));

								importer.addProjectReference(project);

								importer.put("com.oblavel.codebeamer", getHistoryMetadata());

								synchronizeTrackers(request, user, target, restApi, importer, true, bidirect);
							} finally {
								importer.clear();
							}
						}
					} finally {
						restApi.close();
					}
				} catch (HttpStatusCodeException ex) {
					if (ex.getStatusCode() == HttpStatus.UNAUTHORIZED && StringUtils.isBlank(connection.getUsername())) {
						throw new IllegalArgumentException(userManager.getText(request,
								"remote.connection.username.required",
								"Please provide a username and password to authenticate at the specified server"));
					} else if (ex.getStatusCode() == HttpStatus.NOT_FOUND && jiraPrj == null) {
						throw new IllegalArgumentException(userManager.getText(request,
								"project.creation.kind.jira.project.invalid",
								"There is no such project at the specified Atlassian JIRA server"));
					}
					handle(request, connection, ex);
				}

				return null;
			}
		});
	}

}
