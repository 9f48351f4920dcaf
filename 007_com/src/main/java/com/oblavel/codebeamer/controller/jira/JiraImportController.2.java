package com.oblavel.codebeamer.controller.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import com.oblavel.codebeamer.security.util.RestHttpClient;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Handles the import of projects and issues from Atlassian Jira.
 *
 */
@Controller
@Lazy(value = false)
public class JiraImportController extends RemoteSynchronizationController<JiraTrackerSyncConfig, JiraRestClient> {

	@Autowired
	private ArtifactManager artifactManager;

	/**
	 * Request from the project creation wizard when the Jira Import option is selected.
	 * @param request
	 * @param body
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/ajax/jira/connection.spr", method = RequestMethod.POST)
	@ResponseView
	public RemoteConnection validateConnection(final HttpServletRequest request, @RequestBody final JsonNode body)
			throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		if (body == null || (!body.isObject())) {
			throw new IllegalArgumentException("Invalid request body");
		}
		final NamedDto job = new NamedDto(getInteger(body.get("job"), "id"), getString(body.get("job"), "name"));
		final RemoteConnection connection = RemoteConnection.valueOf(body.get("params"));
		Integer jiraId = null;
		final ArtifactDto artifact = artifactManager.findById(user, job.getId());
		if (artifact != null && artifact.isA(22) && (jiraId = artifact.getInteger("Jira ID")) != null) {
			final ProjectDto project = getProject(request, jiraId.toString(), connection);
			if (project == null) {
				throw new IllegalArgumentException(userManager.getText(request, "project.creation.kind.jira.project.invalid", "There is no such project at the specified Atlassian Jira server", jiraId));
			}
			if (connection != null && connection.getPassword() != null && (!crypter.isEncrypted(connection.getPassword()))) {
				connection.setPassword(crypter.encrypt(connection.getPassword(), Config.getCryptographyKey()));
			}
			return connection;
		}
		throw new IllegalArgumentException(userManager.getText(request, "project.creation.kind.jira.no.imported.project", "The project was not imported from Atlassian JIRA © !"));
	}

	/**
	 * Return the user details for a given user by its internal name.
	 *
	 * @param request the HTTP request
	 * @param username the user's name
	 * @param connection the connection to the Jira server
	 * @return
	 */
	@RequestMapping(value = "/jira/user/{name}", method = RequestMethod.POST)
	@ResponseView("UserOverview")
	public UserDto getUser(final HttpServletRequest request,
								@PathVariable("name") final String username,
								@RequestBody final RemoteConnection connection) {
		final UserDto user = null;
		if (connection == null || connection.getServer() == null) {	// there is no such connection specified
			return user;
		}
		final RestHttpClient restApi = new RestHttpClient(connection);
		return getUser(restApi.getForObject("/rest/api/2/user?username=" + username, JsonNode.class, new Object[0]));
	}

	/**
	 * Load a JIRA workflow by its name from the remote server.
	 *
	 * @param request the HTTP request
	 * @param name the workflow's name
	 * @param server the Jira server
	 * @param username the user name on the Jira server
	 * @param password the password on the Jira server
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/jira/workflow/{name}", method = RequestMethod.GET)
	@ResponseView("WorkflowTransitionDetails")
	public List<WorkflowTransitionDto> getWorkflow(final HttpServletRequest request,
								@PathVariable("name") final String name,
								@RequestParam("server") final String server,
								@RequestParam("username") final String username,
								@RequestParam("password") final String password) throws Exception {
		return doRemote(request, new RemoteConnection(server, username, password), new RemoteAction<JiraRestClient, List<WorkflowTransitionDto>>() {

			@Override
			public List<WorkflowTransitionDto> call(final JiraRestClient restApi) throws Exception {
				return getWorkflow(restApi, null, name);
			}

		});
	}

	/**
	 * Parse the workflow XML file.
	 *
	 * @param request the HTTP request
	 * @return
	 * @throws Throwable
	 */
	@RequestMapping(value = "/ajax/jira/workflow.spr", method = RequestMethod.POST)
	@ResponseView("WorkflowTransitionEssentials")
	public List<WorkflowTransitionDto> parseJiraWorkflow(final HttpServletRequest request) throws Throwable {
		List<WorkflowTransitionDto> transitions = null;
		if (request instanceof MultipartHttpServletRequest) {
			InputStream input;
			final MultipartHttpServletRequest multipart = (MultipartHttpServletRequest) request;
			for (final Iterator<String> files = multipart.getFileNames(); files.hasNext();) {
				final String param = files.next();
				final MultipartFile file = multipart.getFile(param);
				if (StringUtils.endsWithIgnoreCase(file.getOriginalFilename(), ".xml")) {
					input = file.getInputStream();
					try {
						transitions = JiraWorkflow.parse(input);
					} finally {
						IOUtils.closeQuietly(input);
					}
					if (transitions != null) {
						break;
					}
				}
			}
		}
		return transitions;
	}

	/**
	 * Listing all the available fields on the server
	 * @param request
	 * @param server
	 * @param username
	 * @param password
	 * @return
	 */
	@RequestMapping(value = "/jira/fields", method = RequestMethod.GET)
	@ResponseView
	public JsonNode listFields(final HttpServletRequest request,
								@RequestParam("server") final String server,
								@RequestParam("username") final String username,
								@RequestParam("password") final String password) {
		final RestHttpClient restApi = new RestHttpClient(new RemoteConnection(server, username, password));
		return restApi.getForObject("/rest/api/2/field", JsonNode.class, new Object[0]);
	}

	/**
	 * Listing all the fields of a given issue
	 * @param request
	 * @param issueIdOrKey
	 * @param server
	 * @param username
	 * @param password
	 * @return
	 */
	@RequestMapping(value = "/jira/issue/{issueIdOrKey}", method = RequestMethod.GET)
	@ResponseView
	public JsonNode showIssue(final HttpServletRequest request,
								@PathVariable("issueIdOrKey") final String issueIdOrKey,
								@RequestParam("server") final String server,
								@RequestParam("username") final String username,
								@RequestParam("password") final String password) {
		final RestHttpClient restApi = new RestHttpClient(new RemoteConnection(server, username, password));
		return restApi.getForObject("/rest/api/2/issue/" + issueIdOrKey + "?expand=changelog", JsonNode.class, new Object[0]);
	}

	/**
	 * List the projects from a JIRA server given by request parameters.
	 *
	 * @param request
	 * @param server
	 * @param username
	 * @param password
	 * @return
	 */
	@RequestMapping(value = "/jira/projects", method = RequestMethod.GET)
	@ResponseView("ProjectDetails")
	public List<ProjectDto> listProjects(final HttpServletRequest request,
			@RequestParam("server") final String server,
			@RequestParam("username") final String username,
			@RequestParam("password") final String password) {
		return listProjects(request, new RemoteConnection(server, username, password));
	}

	@RequestMapping(value = "/jira/projects", method = RequestMethod.POST)
	@ResponseView("ProjectDetails")
	public List<ProjectDto> listProjects(final HttpServletRequest request, @RequestBody final RemoteConnection connection) {
		List<ProjectDto> projects = Collections.emptyList();
		if (connection == null || connection.getServer() == null) {	// there is no such connection specified
			return projects;
		}
		final RestHttpClient restApi = new RestHttpClient(connection);
		final JsonNode root = restApi.getForObject("/rest/api/2/project", JsonNode.class, new Object[0]);
		projects = getProjects(restApi, root, getConfiguration());
		return projects;
	}

	/**
	 * List the projects from a JIRA server and convert it to the C4J project list
	 *
	 * @param request the HTTP request
	 * @return the C4J projects
	 */
	@RequestMapping(value = "/ajax/jira/projects.spr", method = RequestMethod.POST)
	@ResponseView("ProjectDetails")
	public List<ProjectDto> ajaxProjects(final HttpServletRequest request, @RequestBody final RemoteConnection connection) throws Exception {
		return secure(request, connection, new Callable<List<ProjectDto>>() {

			@Override
			public List<ProjectDto> call() throws Exception {
				return listProjects(request, connection);
			}

		});
	}

	/**
	 * List the projects from a JIRA server
	 *
	 * @param request the HTTP request
	 * @return the JIRA projects
	 */
	@RequestMapping(value = "/ajax/jira/projectList.spr", method = RequestMethod.POST)
	@ResponseView
	public JsonNode jiraProjects(final HttpServletRequest request, @RequestBody final RemoteConnection connection) throws Exception {
		return secure(request, connection, new Callable<JsonNode>() {

			@Override
			public JsonNode call() throws Exception {
				final RestHttpClient restApi = new RestHttpClient(connection);
				return restApi.getForObject("/rest/api/2/project?expand=description", JsonNode.class, new Object[0]);
			}

		});
	}

	public class JiraProjectLoader implements Callable<JsonNode> {

		private HttpServletRequest request;
		private RestHttpClient restApi;
		private String projectIdOrKey;

		public JiraProjectLoader(final HttpServletRequest request, final RestHttpClient restApi, final String projectIdOrKey) {
			super();
			this.request = request;
			this.restApi = restApi;
			this.projectIdOrKey = projectIdOrKey;
		}

		public JiraProjectLoader(final HttpServletRequest request, final RemoteConnection connection, final String projectIdOrKey) {
			this(request, new RestHttpClient(connection), projectIdOrKey);
		}

		@Override
		public JsonNode call() throws Exception {
			try {
				return restApi.getForObject("/rest/api/2/project/" + projectIdOrKey, JsonNode.class, new Object[0]);
			} catch (HttpStatusCodeException ex) {
				if (ex.getStatusCode() == HttpStatus.NOT_FOUND) {
					throw new IllegalArgumentException(userManager.getText(request, "project.creation.kind.jira.project.invalid", "There is no such project at the specified Atlassian JIRA server"));
				} else {
					throw ex;
				}
			}
		}

	}

	public class SecureJiraProjectLoader implements Callable<JsonNode> {

		private HttpServletRequest request;
		private RemoteConnection connection;
		private String projectIdOrKey;

		public SecureJiraProjectLoader(final HttpServletRequest request, final RemoteConnection connection, final String projectIdOrKey) {
			super();
			this.request = request;
			this.connection = connection;
			this.projectIdOrKey = projectIdOrKey;
		}

		@Override
		public JsonNode call() throws Exception {
			return secure(request, connection, new JiraProjectLoader(request, connection, projectIdOrKey));
		}

	}

	/**
	 * Load a single project from a JIRA server
	 *
	 * @param request the HTTP request
	 * @return the JIRA project
	 */
	@RequestMapping(value = "/ajax/jira/project/{projectIdOrKey}", method = RequestMethod.POST)
	@ResponseView
	public JsonNode jiraProject(final HttpServletRequest request,
								@PathVariable("projectIdOrKey") final String projectIdOrKey,
								@RequestBody final RemoteConnection connection) throws Exception {
		return secure(request, connection, new JiraProjectLoader(request, connection, projectIdOrKey));
	}

	/**
	 * List the issue types from a JIRA server for a given project
	 *
	 * @param request the HTTP request
	 * @return the issue types that are not subtasks
	 */
	@RequestMapping(value = "/ajax/jira/project/{projectIdOrKey}/issueTypes.spr", method = RequestMethod.POST)
	@ResponseView
	public ArrayNode jiraProjectIssueTypes(final HttpServletRequest request,
										   @PathVariable("projectIdOrKey") final String projectIdOrKey,
										   @RequestBody final JsonNode body) throws Exception {
		final ArrayNode result = jsonMapper.createArrayNode();
		final JsonNode project = jiraProject(request, projectIdOrKey, RemoteConnection.valueOf(body));
		if (project == null || (!project.isObject())) {
			return result;
		}
		final JsonNode issueTypes = project.get("issueTypes");
		if (issueTypes == null || (!issueTypes.isArray())) {
			return result;
		}
		for (final JsonNode issueType : issueTypes) {
			if (issueType != null && issueType.isObject() && (!getBoolean(issueType, "subtask"))) {
				result.add(issueType);
			}
		}
		return result;
	}

	/**
	 * Return the issue type of a project from a JIRA server
	 *
	 * @param request the HTTP request
	 * @return the issue type with its project info and path
	 */
	@RequestMapping(value = "/jira/project/{projectId}/issueType/{issueTypeId}", method = RequestMethod.POST)
	@ResponseView
	public ObjectNode jiraProjectIssueType(final HttpServletRequest request,
										@PathVariable("projectId") final Integer projectId,
										@PathVariable("issueTypeId") final Integer issueTypeId,
										@RequestBody final RemoteConnection connection) throws Exception {
		ObjectNode result = null;
		if (projectId == null || issueTypeId == null) {
			return result;
		}
		final JsonNode project = jiraProject(request, projectId.toString(), connection);
		if (project == null || (!project.isObject())) {
			return result;
		}
		final JsonNode issueTypes = project.get("issueTypes");
		if (issueTypes == null || (!issueTypes.isArray())) {
			return result;
		}
		for (final JsonNode issueType : issueTypes) {
			if (issueType instanceof ObjectNode && !getBoolean(issueType, "subtask") && issueTypeId.equals(getInteger(issueType, "id"))) {
				result = (ObjectNode)issueType;
				break;
			}
		}
		if (result != null) {
			final ObjectNode projectInfo = jsonMapper.createObjectNode();
			for (final String property : new String[]{"id", "key", "name", "description"}) {
				final JsonNode value = project.get(property);
				if (value != null) {
					projectInfo.set(property, value);
				}
			}
			result.set("project", projectInfo);
			result.set("path", TextNode.valueOf(getString(project, "name") + " - " + getString(result, "name")));
		}
		return result;
	}

}
