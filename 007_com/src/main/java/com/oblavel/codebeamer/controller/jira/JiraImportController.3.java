package com.oblavel.codebeamer.controller.jira;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.unmodifiableList;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.substringAfterLast;
import static org.apache.commons.lang3.StringUtils.trimToNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.AbstractJsonController;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerImportConfigurationDto;
import com.oblavel.codebeamer.manager.util.TrackerSyncConfigurationDto;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import com.oblavel.codebeamer.security.util.RestFileExtractor;
import com.oblavel.codebeamer.security.util.RestHttpClient;
import com.oblavel.codebeamer.utils.AutoClosingInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@Lazy(false)
public class JiraImportController extends RemoteSynchronizationController<JiraTrackerSyncConfig, JiraRestClient> {

	/** Reference type of the JIRA issue associations */
	public static final Integer JIRA_REF_TYPE = JiraTrackerSyncConfig.REF_TYPE_ID;

	/**
	 * These fields are optional: comments, worklogs, attachments
	 */
	public static final List<String>	OPTIONAL_FIELDS = unmodifiableList(asList("attachment", "comment", "worklog"));
	/**
	 * These fields are for time tracking: estimates & spent
	 */
	public static final List<String>	TIMETRACKING_FIELDS = unmodifiableList(asList("timeoriginalestimate", "timespent"));

	@RequestMapping(value = "/ajax/jira/project/{projectId}/issueType/{issueTypeId}/schema.spr", method = { RequestMethod.POST })
	@ResponseView
	public Map<String, Object> jiraProjectIssueTypeSchema(final HttpServletRequest request, @PathVariable("projectId") final Integer projectId,
			@RequestParam("key") String projectKey, @PathVariable("issueTypeId") final Integer issueTypeId, @RequestBody final RemoteConnection connection) throws Exception {
		return doRemote(request, connection, new RemoteAction<JiraRestClient, Map<String, Object>>() {
			@Override
			public Map<String, Object> call(JiraRestClient restApi) throws Exception {
				UserDto user = ControllerUtils.getCurrentUser(request);

				// get the meta data of the issue type
				Map<String, Object> result = null;
				JsonNode issueType = getIssueTypeMetaData(restApi, projectId, issueTypeId);
				if (issueType != null && issueType.isObject()) {
					JsonNode fields = issueType.get("fields");

					// get the system fields
					Map<String, JsonNode> systemFields = getSystemFields(restApi.getForObject("/rest/api/2/field", JsonNode.class));
					List<TrackerLayoutLabelDto> attributes = new ArrayList<>();

					// check for Epic - to ignore the epic link field
					boolean isEPic = StringUtils.equals(AbstractJsonController.getString(issueType, "name"), "Epic");

					String teamKey = null;

					// get the implicit fields, using the systemFields as a mask
					String value = trimToNull(JiraTrackerSyncConfig.config.getProperty("implicit.fields"));
					if (isNotBlank(value)) {
						StringTokenizer parser = new StringTokenizer(value, ",");
						while (parser.hasMoreTokens()) {
							String key = trimToNull(parser.nextToken());
							if (key != null && (fields == null || !fields.isObject() || !fields.has(key))) {
								TrackerLayoutLabelDto attribute = getAttributeToImport(restApi, projectId, issueTypeId, key, systemFields.get(key),
										JiraTrackerSyncConfig.config);
								if (attribute != null) {
									attribute.setAttribute("editable", "status".equals(key) || "resolution".equals(key));
									attributes.add(attribute);
								}
							}
						}
					}

					// get the fields - except the optional ones
					if (fields != null && fields.isObject()) {
						Set<String> teamFields = getCSVSet("team.fields", null);
						// remember the 1st team field
						TrackerLayoutLabelDto teamAttrib = null;

						Iterator<Map.Entry<String, JsonNode>> it = fields.fields();
						while (it.hasNext()) {
							Map.Entry<String, JsonNode> entry = it.next();

							if ("timetracking".equals(entry.getKey())) {
								// special handling of timetracking fields
								for (String key : TIMETRACKING_FIELDS) {
									TrackerLayoutLabelDto attribute = getAttributeToImport(restApi, projectId, issueTypeId, key, systemFields.get(key),
											JiraTrackerSyncConfig.config);
									if (attribute != null) {
										attribute.setAttribute("editable", true);
										attributes.add(attribute);
									}
								}
							} else
							// the optional fields are imported later
							if (!OPTIONAL_FIELDS.contains(entry.getKey())) {
								TrackerLayoutLabelDto attribute = getAttributeToImport(restApi, projectId, issueTypeId, entry.getKey(), entry.getValue(),
										JiraTrackerSyncConfig.config);
								if (attribute == null || (isEPic && (StringUtils.equals(attribute.getString("format"), "com.pyxis.greenhopper.jira:gh-epic-link")))) {
									// skip ignored fields & the epic link of epics
									continue;
								}

								attributes.add(attribute);

								// check team custom fields
								if (TrackerTypeDto.TEAM.equals(getTrackerItemType(null, attribute, null))) {
									teamKey = entry.getKey();
								} else
								if (attribute.getInputType() == 6 && teamFields.contains(attribute.getName()) && teamAttrib == null) {
									List<TrackerChoiceOptionDto> options = (List<TrackerChoiceOptionDto>) attribute.getAttribute("options");
									// select 1st field with choice options
									if (options != null && options.size() > 0) {
										teamAttrib = attribute;
									}
								}
							}
						}

						// convert teamAttrib to a (team) reference block
						if (teamAttrib != null && teamKey == null) {
							teamAttrib.setAttribute("origType", teamAttrib.getInputType());
							teamAttrib.setInputType(7);
							teamAttrib.setReferenceFilters(singletonList(new ReferenceFilterDto(null, TrackerImportConfigurationDto.TEAM_QUALIFIER, 
									EntityCache.TRACKER_ITEM_TYPE, null, null, 0)));
							teamKey = teamAttrib.getString("key");
						}
					}

					// Roles
					JsonNode projectRoles = restApi.getForObject("/rest/api/2/project/{projectId}/role", JsonNode.class, projectId);
					if (projectRoles != null && projectRoles.isObject() && projectRoles.size() > 0) {
						List<TrackerChoiceOptionDto> options = new ArrayList<>(projectRoles.size());

						Iterator<Map.Entry<String, JsonNode>> it = projectRoles.fields();
						while (it.hasNext()) {
							Map.Entry<String, JsonNode> role = it.next();
							String url = AbstractJsonController.getString(role.getValue(), null);

							// parse ID from the role url
							Integer id = Integer.valueOf(substringAfterLast(url, "/"));

							// add option - with the configured target of the role (by id or by name)
							String target = getProperty("role." + id, getProperty("role." + role.getKey(), null));
							TrackerChoiceOptionDto option = new TrackerChoiceOptionDto(null, null, id, role.getKey());
							if (target != null) {
								option.setAttribute("target", target);
							}
							options.add(option);
						}

						// config choice field with the role options
						TrackerLayoutLabelDto roles = TrackerSyncConfigurationDto.ROLEX.clone();
						roles.setId(null);
						roles.setInputType(6);
						roles.setAttribute("key", "roles");
						roles.setName(projectManager.getText(request, "jira.roles.label", "Change Log"));
						roles.setDescription(projectManager.getText(request, "jira.roles.tooltip", null));
						roles.setAttribute("editable", true);
						roles.setAttribute("options", options);
						attributes.add(roles);
					}

					// import the optional fields only if found
					for (String field : OPTIONAL_FIELDS) {
						TrackerLayoutLabelDto attribute = getAttributeToImport(restApi, projectId, issueTypeId, field, systemFields.get(field),
								JiraTrackerSyncConfig.config);
						if (attribute != null) {
							// set localized labels
							attribute.setName(projectManager.getText(request, "jira." + field + ".label", attribute.getName()));
							attribute.setDescription(projectManager.getText(request, "jira." + field + ".tooltip", null));
							attribute.setAttribute("editable", true);
							attributes.add(attribute);
						}
					}

					// Change Log
					TrackerLayoutLabelDto changelog = TrackerSyncConfigurationDto.HISTORY.clone();
					changelog.setId(null);
					changelog.setInputType(6);
					changelog.setAttribute("key", "changelog");
					changelog.setName(projectManager.getText(request, "jira.changelog.label", "Change Log"));
					changelog.setDescription(projectManager.getText(request, "jira.changelog.tooltip", null));
					changelog.setAttribute("editable", false);
					attributes.add(changelog);

					// handle the attributes
					result = new LinkedHashMap<>(4);
					result.put("attributes", ResponseViewHandler.prepare(attributes, "AttributeToImport",
							user, request, request.getLocale(), projectManager.getMessageSource()));

					JsonNode issueLinkTypes = restApi.getForObject("/rest/api/2/issueLinkType", JsonNode.class);
					if (issueLinkTypes != null && issueLinkTypes.isObject()) {
						issueLinkTypes = issueLinkTypes.get("issueLinkTypes");
					}

					if (issueLinkTypes != null && issueLinkTypes.isArray()) {
						result.put("linkTypes", issueLinkTypes);
					}

					// get the workflow scheme
					Map<Integer, String> workflows = getWorkflowScheme(projectKey, restApi, Level.INFO);
					String workflow = workflows.get(issueTypeId);
					result.put("workflow", workflow != null ? workflow : workflows.get(null));

					result.put("teamKey", teamKey);

				} else {
					throw new IllegalArgumentException(projectManager.getText(request, "jira.issues.notFound",
							"Did not get meta data about the issue type #{1} in the JIRA project #{0}! Does the user {2} have permission to create issues in that project ?",
							String.valueOf(projectId), String.valueOf(issueTypeId), connection.getUsername()));
				}
				return result;
			}
		});
	}

	@RequestMapping(value = "/ajax/jira/project/{projectKey}/issueType/{issueTypeId}/workflow.spr", method = { RequestMethod.POST })
	@ResponseView("WorkflowTransitionEssentials")
	public List<WorkflowTransitionDto> jiraProjectIssueTypeWorkflow(final HttpServletRequest request, @PathVariable("projectKey") final String projectKey,
			@PathVariable("issueTypeId") final Integer issueTypeId, @RequestBody final RemoteConnection connection) throws Exception {
		return doRemote(request, connection, new RemoteAction<JiraRestClient, List<WorkflowTransitionDto>>() {
			@Override
			public List<WorkflowTransitionDto> call(JiraRestClient restApi) throws Exception {
				// get the workflow scheme
				Map<Integer, String> workflows = getWorkflowScheme(projectKey, restApi, Level.INFO);
				// check the workflow scheme
				String workflow = workflows.get(issueTypeId);
				if (workflow == null && (workflow = workflows.get(null)) == null) {
					throw new AccessRightsException(trackerManager.getText(request, "jira.workflow.no.access", "The JIRA user {0} does not have access to the workflow scheme of the project {1}",
							connection.getUsername(), projectKey));
				}

				// download the workflow
				File file = restApi.get("/secure/admin/workflows/ViewWorkflowXml.jspa?workflowMode=live&workflowName=" + workflow, null, new RestFileExtractor());
				if (file == null) {
					throw new FileNotFoundException(trackerManager.getText(request, "jira.workflow.not.found", "Could not download the JIRA workflow {0}", workflow));
				}

				// parse the downloaded workflow
				return JiraWorkflow.parse(new AutoClosingInputStream(file, true));
			}
		});
	}

	@Override
	protected VersionReferenceDto<?> getRemoteReference(Object settings) {
		return JiraTrackerSyncConfig.jiraIssuesReference(settings);
	}

	@Override
	protected void setRemoteReference(Object settings, VersionReferenceDto<?> reference) {
		JiraTrackerSyncConfig.setIssuesReference(settings, reference);
	}

	public AssociationDto<?, TrackerDto> getIssuesAssociation(final TrackerDto tracker) {
		return getRemoteAssociation(JIRA_REF_TYPE, ANY_ID, tracker);
	}

	public TrackerDto getIssuesTracker(final Integer projectId, final Integer issueTypeId) {
		return (projectId != null && issueTypeId != null) ? getRemoteTracker(JiraTrackerSyncConfig.jiraProjectReference(projectId), issueTypeId) : null;
	}

	@RequestMapping(value = "/jira/project/{projectId}/issueType/{issueTypeId}/tracker", method = { RequestMethod.GET })
	@ResponseView("TrackerInfo")
	public TrackerDto getIssuesTracker(final HttpServletRequest request, @PathVariable("projectId") final Integer projectId,
			@PathVariable("issueTypeId") final Integer issueTypeId) {
		return (projectId != null && issueTypeId != null) ? getRemoteTracker(request, JiraTrackerSyncConfig.jiraProjectReference(projectId), issueTypeId) : null;
	}

	@RequestMapping(value = "/ajax/jira/project/{projectId}/issueType/{issueTypeId}/tracker.spr", method = { RequestMethod.GET })
	@ResponseView("TrackerInfo")
	public TrackerDto checkIssuesTracker(final HttpServletRequest request, @PathVariable("projectId") final Integer projectId, @PathVariable("issueTypeId") final Integer issueTypeId,
			@RequestParam("tracker_id") final Integer trackerId) throws AccessRightsException, IllegalArgumentException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.isUserAdministrator(user, trackerManager.findById(user, trackerId));

		checkRemoteAssociation(JiraTrackerSyncConfig.jiraProjectReference(projectId), issueTypeId, tracker, getIssuesAssociation(tracker),
				trackerManager.getText(request, "jira.tracker.import.immutable", "Cannot change the associated JIRA project and/or issue type, because we did already import JIRA issues"));

		return getIssuesTracker(request, projectId, issueTypeId);
	}

	@Override
	protected JiraTrackerSyncConfig getTrackerConfiguration(TrackerDto tracker, JsonNode settings, TrackerItemFieldHandler resolver) {
		return new JiraTrackerSyncConfig(tracker, settings, resolver);
	}

	@RequestMapping(value = "/jira/project/{projectIdOrKey}", method = { RequestMethod.GET })
	@ResponseView("ProjectWithMembersAndTrackers")
	public ProjectConfiguration getProject(final HttpServletRequest request, @PathVariable("projectIdOrKey") String projectIdOrKey,
			@RequestParam("server") String server, @RequestParam("username") String username, @RequestParam("password") String password) throws Exception {
		return getProject(request, projectIdOrKey, new RemoteConnection(server, username, password));
	}

	@RequestMapping(value = "/jira/project/{projectIdOrKey}", method = { RequestMethod.POST })
	@ResponseView("ProjectWithMembersAndTrackers")
	public ProjectConfiguration getProject(final HttpServletRequest request, @PathVariable("projectIdOrKey") final String projectIdOrKey,
			@RequestBody final RemoteConnection connection) throws Exception {
		// parse the project config
		ProjectConfiguration result = secure(request, connection, new Callable<ProjectConfiguration>() {
			@Override
			public ProjectConfiguration call() throws Exception {
				RestHttpClient restApi = new RestHttpClient(connection);

				// load the JIRA project
				JsonNode jiraPrj = new JiraProjectLoader(request, restApi, projectIdOrKey).call();
				return getProject(null, null, jiraPrj, restApi, getConfiguration());
			}
		});
		return result;
	}

	@RequestMapping(value = "/ajax/jira/project/{projectIdOrKey}/details.spr", method = { RequestMethod.POST })
	@ResponseView("ProjectWithMembersAndTrackers")
	public ProjectConfiguration ajaxProject(final HttpServletRequest request, @PathVariable("projectIdOrKey") final String projectIdOrKey,
			@RequestBody final RemoteConnection connection) throws Exception {
		return getProject(request, projectIdOrKey, connection);
	}

	@RequestMapping(value = "/jira/project/{projectId}/schema", method = { RequestMethod.GET })
	@ResponseView
	public JsonNode getProjectMeta(final HttpServletRequest request, @PathVariable("projectId") Integer projectId,
			@RequestParam("server") String server, @RequestParam("username") String username, @RequestParam("password") String password) {
		return new RestHttpClient(new RemoteConnection(server, username, password)).getForObject(
				"/rest/api/2/issue/createmeta?projectIds=" + projectId + "&expand=projects.issuetypes.fields", JsonNode.class);
	}

	@RequestMapping(value = "/jira/project/{projectIdOrKey}/issues", method = { RequestMethod.GET })
	@ResponseView
	public JsonNode getProjectIssues(final HttpServletRequest request, @PathVariable("projectIdOrKey") String projectIdOrKey,
			@RequestParam("server") String server, @RequestParam("username") String username, @RequestParam("password") String password,
			@RequestParam(value = "startAt", required = false) Integer startAt, @RequestParam(value = "maxResults", required = false) Integer maxResults) {
		return new RestHttpClient(new RemoteConnection(server, username, password)).getForObject("/rest/api/2/search?jql=project=" + projectIdOrKey +
				" ORDER BY id ASC&fields=*all&startAt=" + (startAt != null ? startAt.intValue() : 0) + 
				"&maxResults=" + (maxResults != null ? maxResults.intValue() : 50) + "&expand=changelog", JsonNode.class);
	}
}
