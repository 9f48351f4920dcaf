package com.oblavel.codebeamer.controller.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.controller.TrackerController;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ScheduledJobManager;
import com.oblavel.codebeamer.manager.user.SystemUserResolverManager;
import com.oblavel.codebeamer.manager.util.TrackerSyncConfigurationDto;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

/**
 * JIRA Import Controller.
 */
@Controller 
@Lazy(false)
public class JiraImportController extends RemoteSynchronizationController<JiraTrackerSyncConfig, JiraRestClient> {
	/**
	 * Loads a Jira project within the security context of the given request and connection.
	 */
	public class SecureJiraProjectLoader implements Callable<JsonNode> {
		private HttpServletRequest request;
		private RemoteConnection connection;
		private String projectIdOrKey;

		public SecureJiraProjectLoader(final HttpServletRequest request, final RemoteConnection connection, final String projectIdOrKey) {
			this.request = request;
			this.connection = connection;
			this.projectIdOrKey = projectIdOrKey;
		}

		@Override
		public JsonNode call() throws Exception {
			return JiraImportController.this.secure(request, connection, new JiraProjectLoader(request, connection, projectIdOrKey));
		}
	}
	public static final Logger logger = Logger.getLogger(JiraImportController.class);
	//Jira[Cloud] REST API v2
	public static final String API_VERSION = "/rest/api/2";
	//Jira[Cloud] REST API v1.0 (Agile)
	public static final String AGILE_VERSION = "/rest/agile/1.0";
	//Teams for Jira REST API v1.0
	public static final String TEAMS_VERSION = "/rest/teams-api/1.0";
	public static final String CODEBEAMER = "com.oblavel.codebeamer";
	//Special fields
	public static final String ROLE = "role";
	public static final String COMMENT = "comment";
	public static final String ATTACHMENT = "attachment";
	public static final String WORKLOG = "worklog";
	public static final String VERSIONS_NAME = "Releases";
	public static final String COMPONENTS_NAME = "Components";
	public static final String TEAMS_NAME = "Teams";
	public static final String ASSOCIATIONS = "associations";
	//Default custom field names
	public static final String JIRA_ID = "Jira ID";
	public static final String JIRA_KEY = "Jira Key";
	public static final String JIRA_ATTACH_ID = "Jira FileID";
	public static final String JIRA_SYNC = "Jira Sync";
	public static final String JIRA_PREFIX = "Jira: ";
	//Predefined internal codes for special custom fields
	public static final int JIRA_REV_ID_IDX = 6788;
	public static final int JIRA_REV_IDX = 6789;
	public static final int JIRA_SYNC_REV = 6790;
	public static final Integer JIRA_SYNC_REV_ID = TrackerLayoutLabelDto.getCustomFieldId(JIRA_SYNC_REV);
	//Reference type id of connections
	public static final Integer JIRA_REF_TYPE = JiraTrackerSyncConfig.REF_TYPE_ID;
	public static final Integer JIRA_ISSUE_TYPE = "JIRA Issue".hashCode();
	public static final String JIRA_CORE_TYPES = "com.atlassian.jira.plugin.system.customfieldtypes:";
	//New custom field
	public static final Integer NEW_CUSTOM_FLD = 99999, ONLY_APPLY_CHANGE = Integer.valueOf(-1);
	public static final Integer ONLY_LOG_CHANGE = Integer.valueOf(-2);
	//Optional field names
	public static final List<String> OPTIONAL_FIELDS = Collections.unmodifiableList(Arrays.asList(ATTACHMENT, COMMENT, WORKLOG));
	//Time tracking fields
	public static final String TIMETRACKING = "timetracking";
	public static final String TIMEESTIMATE = "timeoriginalestimate";
	public static final String TIMESPENT = "timespent";
	public static final List<String> TIMETRACKING_FIELDS = Collections.unmodifiableList(Arrays.asList(TIMEESTIMATE, TIMESPENT));
	//Import filters 
	public static final Predicate<ArtifactDto> newObject = new Predicate<ArtifactDto>() {
		@Override
		public boolean apply(final ArtifactDto object) {
			return object != null &&
				   (object.getId() == null || object.getId().equals(object.getInteger(JIRA_ID)));
		}
	};
	//Filters the CB fields that can be synchronized with Jira fields
	public static final FilterPredicate<TrackerLayoutLabelDto> PossibleJiraTargetFields = new TrackerController.VisibleFields(false) {
		@Override
		public boolean apply(final TrackerLayoutLabelDto field) {
			boolean result = false;
			if (field != null && field.getId() != null) {
				switch (field.getId()) {
					//Inbuilt fields which cannot be mapped to any Jira field
					case 3:
					case 12:
					case 18:
					case 29:
					case 33:
					case 76:
					case 80:
					case 82:
					case 84:
						break;
					//Inbuilt fields which can always be mapped
					case 21:
					case 86:
					case 88:
					case 90:
						result = true;
						break;
					default:
						//A user defined Jira Key field is never a target
						if (field.isUserDefined() && JIRA_KEY.equals(field.getName())) {
							result = false;
						} else if (TrackerSyncConfigurationDto.isValueArray(field)) {
							result = true;
						} else {
							result = super.apply(field);
						}
						break;
				}
			}
			return result;
		}
	};
	/** Codebeamer ID. */
	private String codeBeamerId;
	/** Jira synchronized fields. Has to be generated from {@link JiraTrackerSyncConfig}. */
	private List<NamedDto> jiraSyncFields;
	@Autowired
	private ProjectDao projectDao;
	@Autowired
	private ArtifactManager artifactManager;
	@Autowired
	private WorkflowTransitionDao workflowTransitionDao;
	@Autowired
	private SystemUserResolverManager systemUserResolverManager;
	public static final String PARENT_VALUES = "Parent values: ";
	public static final String LEVEL1_VALUES = "Level 1 values: ";
	/**
	 * Default constructor. 
	 */
	public JiraImportController() {
		super(UserSetting.JIRA_SERVER_LOGIN, JiraTrackerSyncConfig.config);
	}
	/**
	 * Checks whether specified tracker may have a 'Jira Sync' job.
	 * 
	 * @param tracker CB tracker to be checked
	 * @return <code>true</code> if tracker is applicable for Jira sync, otherwise <code>false</code>
	 */
	public static boolean isApplicable(final TrackerDto tracker) {
		return tracker != null &&
			   !tracker.isA(TrackerTypeDto.Kind.Repository) &&
			   !tracker.isA(TrackerTypeDto.RELEASE, TrackerTypeDto.TEAM, TrackerTypeDto.TESTRUN, TrackerTypeDto.WORKLOG, TrackerTypeDto.PULL) &&
			   !(tracker.isA(TrackerTypeDto.COMPONENT) && COMPONENTS_NAME.equals(tracker.getName())) &&
			   !ScheduledJobManager.hasJob(tracker.getProject(), JIRA_SYNC);
	}
	@Override
	@Autowired
	public void setScheduledJobManager(final ScheduledJobManager scheduledJobManager) {
		super.setScheduledJobManager(scheduledJobManager);
		
		//Register this import handler here
		if (scheduledJobManager != null) {
			scheduledJobManager.registerHandler(this, JIRA_SYNC);
			scheduledJobManager.registerHandler(new ScheduledJobManager.JobHandler<ArtifactDto>() {
				@Override
				public int getArtifactType() {
					return 22;
				}

				@Override
				public Object execute(final HttpServletRequest request, final UserDto user, 
									  final ArtifactDto target, final String job, final Map<String, Object> params) throws Exception {
					if (target != null && target.isA(22) && JIRA_SYNC.equals(job) && params != null) {
						JiraImportController.this.synchronizeProject(request, user, target.getProject(), 
																     JiraImportController.this.decryptConnection(RemoteConnection.valueOf(params)), "bidirect".equals(params.get("synchronize")));
					}
					return null;
				}
			}, JIRA_SYNC);
		}
	}
	@Override
	public Integer getRemoteTypeId() {
		return JIRA_REF_TYPE;
	}
	@Override
	public String getRemoteName() {
		return "Atlassian JIRA \u00a9";
	}
	@Override
	public String getIconUrl() {
		return "/images/jira/jira16.png";
	}
	@Override
	public RemoteDataSource getRemoteSource(final HttpServletRequest request, final AssociationDto<?, ?> association, final boolean validate) {
		RemoteDataSource result = null;
		if (association != null) {
			final ReferenceDto<?> from = association.getFrom();
			if (from != null && JIRA_REF_TYPE.equals(from.getTypeId())) {
				String icon = request.getContextPath() + this.getIconUrl(), server = null;
				String project = (from.getId() != null ? '#'+from.getId().toString() : "null");
				String issueType = (association.getFieldId() != null ? '#'+association.getFieldId().toString() : "null");
				Throwable error = null;
				final ReferenceDto<?> to = association.getTo();
				if (validate) {
					try {
						final Map<String,Object> settings = getRemoteSettings(association.getAttributes());
						final RemoteConnection connection = RemoteConnection.valueOf(settings);
						if (connection != null) {
							server = connection.getServer();
						}
						JsonNode projectNode = null, issueTypeNode = null;
						//Are there pre-loaded JIRA projects in this request?
						@SuppressWarnings("unchecked")
						final Map<NamedDto, ?> jiraProjects = (Map<NamedDto, ?>) request.getAttribute("jiraProjects");
						if (jiraProjects != null) {
							final Object preloaded = jiraProjects.get(new NamedDto(from.getId(), server));
							if (preloaded instanceof JsonNode) {
								projectNode = (JsonNode) preloaded;
							} else if (preloaded instanceof Throwable) {
								throw (Throwable) preloaded;
							}
						} else if (from.getId() != null) {
							projectNode = this.jiraProject(request, from.getId().toString(), connection);
						}
						if (projectNode != null && projectNode.isObject()) {
							project = getString(projectNode, "name");
							final JsonNode issueTypes = projectNode.get("issueTypes");
							if (issueTypes != null && issueTypes.isArray()) {
								for (final JsonNode type: issueTypes) {
									if (type.isObject() && !getBoolean(type, "subtask") && association.getFieldId().equals(getInteger(type, "id"))) {
										issueTypeNode = type;
										break;
									}
								}
							}
						}
						if (issueTypeNode != null) {
							icon = StringUtils.defaultString(getString(issueTypeNode, "iconUrl"), icon);
							issueType = getString(issueTypeNode, "name");
						} else {
							throw new ResourceNotFoundException(this.trackerManager.getText(request, "jira.issues.description", "JIRA Issues {0} - {1}", 
																							project, issueType)+" @ "+server);
						}
					} catch (Throwable ex) {
						error = ex;
					}
					if (error != null) {
						logger.warn("Could not validate JIRA project \""+project+"\" and issuetype \""+issueType+"\" associated with "+to, error);
					}
				}
				result = new RemoteDataSource("JIRA "+this.trackerManager.getText(request, "jira.issues.label", "Issues"), icon, server, project+" - "+issueType, 
						(to != null && to.getId() != null ? MessageFormat.format("syncWithJIRA({0});", to.getId().toString()) : null), error);
			}
		}
		return result;
	}
	/**
	 * Bulk validation of Jira project IDs referred by association data.
	 * 
	 * @param request current servlet request
	 * @param assocs process data (containing Jira reference)
	 * @return the original association list passed
	 */
	@Override
	protected List<AssociationDto<?, ?>> validateRemoteDataSources(final HttpServletRequest request, 
																   final List<AssociationDto<?, ?>> assocs) {
		if (assocs != null && assocs.size() > 0) {
			final Map<NamedDto, RemoteConnection> jiraProjectIds = new HashMap<>();
			for (final AssociationDto<?, ?> assoc: assocs) {
				final VersionReferenceDto<?> from = (assoc != null ? assoc.getFrom() : null);
				if (from != null && IdentifiableDto.compareInteger(from.getTypeId(), JIRA_REF_TYPE) == 0 && from.getId() != null) {
					final Map<String, Object> settings = getRemoteSettings(assoc.getAttributes());
					final RemoteConnection connection = RemoteConnection.valueOf(settings);
					jiraProjectIds.put(new NamedDto(from.getId(), (connection != null ? connection.getServer() : null)), connection);
				}
			}
			if (jiraProjectIds.size() > 0) {
				final Map<NamedDto, Object> jiraProjects = new HashMap<>(jiraProjectIds.size());
				if (jiraProjectIds.size() <= 2) {
					for (final Map.Entry<NamedDto, RemoteConnection> project: jiraProjectIds.entrySet()) {
						Object value;
						try {
							value = this.jiraProject(request, project.getKey().getId().toString(), project.getValue());
						} catch (Throwable ex) {
							value = ex;
						}
						jiraProjects.put(project.getKey(), value);
					}
				} else {
					//Load the projects in parallel
					final ExecutorService executor = Executors.newFixedThreadPool(Math.min(8, jiraProjectIds.size()));
					try {
						final Map<NamedDto, Future<JsonNode>> threads = new HashMap<>(jiraProjectIds.size());
						for (final Map.Entry<NamedDto, RemoteConnection> project: jiraProjectIds.entrySet()) {
							threads.put(project.getKey(), executor.submit(new SecureJiraProjectLoader(request, project.getValue(), project.getKey().getId().toString())));
						}
						for (final Map.Entry<NamedDto, Future<JsonNode>> thread: threads.entrySet()) {
							Object value;
							try {
								value = thread.getValue().get();
							} catch (ExecutionException ex) {
								value = ex.getCause();
							} catch (Throwable ex) {
								value = ex;
							}
							jiraProjects.put(thread.getKey(), value);
						}
					} finally {
						executor.shutdown();
					}
				}
				request.setAttribute("jiraProjects", jiraProjects);
				try {
					for (final AssociationDto assoc: assocs) {
						final VersionReferenceDto<?> source = this.getRemoteSourceRef(request, assoc, true);
						if (source != null) {
							assoc.setFrom(source);
						}
					}
				} finally {
					request.removeAttribute("jiraProjects");
				}
			}
		}
		return assocs;
	}
	public String getCodeBeamerId() {
		if (this.codeBeamerId == null) {
			this.codeBeamerId = "CB-"+this.projectManager.getLicenseCode().getPhysicalHostId().replace(':', '-');
		}
		return this.codeBeamerId;
	}
	@Override
	public Collection<? extends NamedDto> getSynchronizationFields() {
		if (this.jiraSyncFields == null) {
			final List<NamedDto> syncFields = new ArrayList<NamedDto>(JiraTrackerSyncConfig.KeyFields.size()+3);
			syncFields.addAll(JiraTrackerSyncConfig.KeyFields.values());
			syncFields.add(new ReadOnlyNamedDto(TrackerLayoutLabelDto.getCustomFieldId(JIRA_REV_ID_IDX), null));
			syncFields.add(new ReadOnlyNamedDto(TrackerLayoutLabelDto.getCustomFieldId(JIRA_REV_IDX), null));
			syncFields.add(new ReadOnlyNamedDto(JIRA_SYNC_REV_ID, null));
			this.jiraSyncFields = Collections.unmodifiableList(syncFields);
		}
		return this.jiraSyncFields;
	}
	@Override
	protected JiraRestClient connect(final HttpServletRequest request, final RemoteConnection connection) throws Exception {
		if (connection == null || connection.getServer() == null) {
			throw new IllegalArgumentException(this.userManager.getText(request, "remote.connection.server.required", "Please enter the URL (web address) of the remote server/host"));
		} else if (connection.getUsername() == null) {
			throw new IllegalArgumentException(this.userManager.getText(request, "remote.connection.username.required", "Please provide a username and password to authenticate at the specified server"));
		}
		return new JiraRestClient(connection);
	}
	@Override
	protected void disconnect(final JiraRestClient restApi) throws Exception {
		if (restApi != null) {
			restApi.close();
		}
	}
	/**
	 * Customizes the original REST client exception from Jira error messages.
	 */
	@Override
	protected void handle(final HttpServletRequest request, final RemoteConnection connection, final RestClientException ex) throws Exception {
		if (ex instanceof HttpStatusCodeException) {
			final HttpStatusCodeException hex = (HttpStatusCodeException) ex;
			try {
				final JsonNode errorMessages = parseJSON(hex.getResponseBodyAsString()).get("errorMessages");
				if (errorMessages != null && errorMessages.isArray() && errorMessages.size() > 0) {
					final List<String> errors = new ArrayList<String>(errorMessages.size());
					for (final JsonNode errorMessage: errorMessages) {
						if (errorMessage != null) {
							errors.add(errorMessage.asText());
						}
					}
					final Field message = Throwable.class.getDeclaredField("detailMessage");
					message.setAccessible(true);
					message.set(hex, message.get(hex)+": "+StringUtils.join(errors, ", "));
				}
			} catch (Throwable ey) {
				//Skip it...
			}
			switch (hex.getStatusCode()) {
				case FORBIDDEN:
					final List<String> reason = hex.getResponseHeaders().get("X-Seraph-LoginReason");
					if (reason != null && (reason.contains("AUTHENTICATION_DENIED") || reason.contains("AUTHENTICATED_FAILED"))) {
						throw new RestClientException(this.userManager.getText(request, "jira.access.captcha", "Access to JIRA via REST API has been disabled after several consecutive failed logins!"), ex);
					}
					break;
				case UNAUTHORIZED:
					if (StringUtils.contains(ex.getMessage(), "You cannot edit the configuration of this project")) {
						throw new RestClientException(this.userManager.getText(request, "jira.project.admin.required", "The user {0} does not have administrator permission for the selected JIRA project!", 
																			   connection.getUsername()), ex);
					}
					break;
				case BAD_REQUEST:
					if (StringUtils.contains(ex.getMessage(), "does not exist for the field 'project'")) {
						throw new RestClientException(this.trackerManager.getText(request, "project.creation.kind.jira.project.issues.no.access", "The specified user has no permissions to access the issues of the selected JIRA project"), ex);
					}
				default:
			}
		}
		super.handle(request, connection, ex);
		throw ex;
	}
	protected void checkResourceNotFound(final Throwable ex, final JsonNode response) throws ResourceNotFoundException {
		if (ex instanceof HttpStatusCodeException) {
			final HttpStatusCodeException hex = (HttpStatusCodeException) ex;
			if (hex.getStatusCode() == HttpStatus.NOT_FOUND) {
				String message = hex.getMessage();
				if (response != null && response.isObject()) {
					final JsonNode errorMessages = response.get("errorMessages");
					if (errorMessages != null && errorMessages.isArray() && errorMessages.size() > 0) {
						final List<String> errors = new ArrayList<String>(errorMessages.size());
						for (final JsonNode errorMessage: errorMessages) {
							if (errorMessage != null) {
								errors.add(errorMessage.asText());
							}
						}
						message = hex.getMessage()+": "+StringUtils.join(errors, ", ");
					}
				}
				throw new ResourceNotFoundException(message, hex);
			}
		}
	}
	@RequestMapping(value = "/ajax/jira/connection.spr", method = RequestMethod.GET)
	@ResponseView
	public RemoteConnection decryptConnection(@RequestParam("server") final String server,
											  @RequestParam("username") final String username,
											  @RequestParam("password") final String password) throws Exception {
		return decryptConnection(new RemoteConnection(server, username, password));
	}

}
