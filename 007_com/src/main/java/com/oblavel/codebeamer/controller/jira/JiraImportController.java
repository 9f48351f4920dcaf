package com.oblavel.codebeamer.controller.jira;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.unmodifiableList;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.substringAfterLast;
import static org.apache.commons.lang3.StringUtils.trimToNull;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.AbstractJsonController;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.controller.TrackerController;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.ScheduledJobManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.user.SystemUserResolverManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.AssociationImportConfiguration;
import com.oblavel.codebeamer.manager.util.Failure;
import com.oblavel.codebeamer.manager.util.GroupConfiguration;
import com.oblavel.codebeamer.manager.util.ImportStatistics;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.Numbers;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.RoleConfiguration;
import com.oblavel.codebeamer.manager.util.SyncStatistics;
import com.oblavel.codebeamer.manager.util.TrackerImportConfigurationDto;
import com.oblavel.codebeamer.manager.util.TrackerItemHistoryConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerItemNumbers;
import com.oblavel.codebeamer.manager.util.TrackerItemRevisionConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerSyncConfigurationDto;
import com.oblavel.codebeamer.manager.util.TrackerTypeDetector;
import com.oblavel.codebeamer.manager.util.UserConfiguration;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dao.impl.WorkflowTransitionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAdapter;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.security.util.BinaryStreamResource;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import com.oblavel.codebeamer.security.util.RestFileExtractor;
import com.oblavel.codebeamer.security.util.RestFileResource;
import com.oblavel.codebeamer.security.util.RestHttpClient;
import com.oblavel.codebeamer.utils.AutoClosingInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * JIRA Import Controller.
 * <p>
 * Handles the import of projects and issues from Atlassian Jira.
 * <p>
 * Controller for importing the data from a Jira instance
 * <p>
 * ImportController to import JIRA projects.
 * <p>
 * Imports a JIRA project into the given system.
 */
@Controller 
@Lazy(false)
@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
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
						localItemHistory = trackerItemHistoryDao.findTrackerItemRevisionsNewerThanCustomFieldValue(tracker.getId(), JIRA_SYNC_REV);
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

				result.setCustomField(JIRA_SYNC_REV, result.getVersion().toString());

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
							newItemRevisions.putAll(trackerItemHistoryDao.findTrackerItemRevisionsNewerThanCustomFieldValue(tracker.getId(), JIRA_SYNC_REV));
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
				result = getExternalIds(tracker, "id").get(issueId);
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

	/**
	 * Takes each field that Jira reported in the "errors" object of a response out of both update
	 * maps. Returns true if at least one field of the request was removed, so the caller can retry
	 * with the rest.
	 */
	protected boolean skipFieldErrors(JiraTrackerSyncConfig tracker, TrackerItemDto item, Map<Integer, List<IdentifiableFieldValueDto>> updates, Map<String, Object> jiraUpdates, String request, JsonNode result, TrackerItemDto target, ImportStatistics statistics, TrackerItemFieldHandler resolver) {
		boolean skipped = false;
		if (result != null && result.isObject()) {
			final JsonNode errors = result.get("errors");
			if (errors != null && errors.isObject() && errors.size() > 0) {
				Iterator<Map.Entry<String, JsonNode>> fit = errors.fields();
				while (fit.hasNext()) {
					Map.Entry<String, JsonNode> jiraField  = fit.next();
					// Removing the entry from the request ensures a retry no longer sends a field
					// Jira rejected. Error keys with no matching entry in the request are ignored
					// and do not count as skipped.
					Object                      jiraUpdate = jiraUpdates.remove(jiraField.getKey());
					if (jiraUpdate != null) {
						TrackerLayoutLabelDto       field = tracker.getMappedField(jiraField.getKey());
						if (field != null) {
							List<IdentifiableFieldValueDto> rejected = updates.remove(field.getId());
							if (rejected != null && rejected.size() > 0) {
								if (statistics != null) {
									statistics.items("issues", true).errorLog(item).failed(tracker, field.getId(), rejected, logFailure(request, Collections.singletonMap(jiraField.getKey(), jiraUpdate), null, toPrettyJSONString(jiraField.getValue()), Level.DEBUG), this);
								} else if (logger.isInfoEnabled()) {
									logger.info("Skipping update of \"" + jiraField.getKey() + "\" because: " + jiraField.getValue());
								}
								// The rejected values are passed to applyFieldUpdates on the
								// target after being dropped from updates, and this runs whether
								// or not statistics are collected.
								applyFieldUpdates(tracker, target, field, rejected, resolver);
							}
						}
						skipped = true;
					}
				}
			}
		}
		return skipped;
	}

	private boolean resolveJiraErrors(JiraTrackerSyncConfig tracker, JsonNode result, TrackerItemDto trackerItem,
									  UserDto userDto, String jiraUser, Map<String, Object> jiraUpdateParams) {
		// A dry run on a clone first, so that the item and the request are changed only when all
		// errors are resolvable and never half-fixed.
		boolean canFix = resolveJiraErrors(tracker, result, trackerItem, userDto, jiraUser, jiraUpdateParams, true);
		if (canFix) {
			resolveJiraErrors(tracker, result, trackerItem, userDto, jiraUser, jiraUpdateParams, false);
		}
		return canFix;
	}

	private boolean resolveJiraErrors(JiraTrackerSyncConfig tracker, JsonNode result, TrackerItemDto trackerItem,
									  UserDto userDto, String jiraUser, Map<String, Object> jiraUpdateParams, boolean isClone) {
		// Two passes over the same errors: with isClone true the edits go to a clone of the item
		// and the Jira request is left alone, and only if every error can be resolved does the
		// second pass edit the real item and the "fields" map of the request.
		boolean canFix = true;
		UserDto jiraUserDto = userManager.findByName(userDto, jiraUser);
		TrackerItemDto clone = isClone ? trackerItem.clone() : trackerItem;
		try {
			if (result != null && result.isObject()) {
				final JsonNode errors = result.get("errors");
				if (errors != null && errors.isObject() && errors.size() > 0) {
					Iterator<Map.Entry<String, JsonNode>> errorFields = errors.fields();
					boolean successChange = true;
					// Stops at the first error that cannot be resolved
					while (successChange && errorFields.hasNext()) {
						// The flag is reset for each error, so the loop ends at the first mapped
						// error whose value is neither a user nor a list made up only of users,
						// nor an empty field 3. Errors on unmapped Jira fields leave the flag true
						// and are skipped.
						successChange = false;
						Map.Entry<String, JsonNode> currentError = errorFields.next();
						final String jiraField = currentError.getKey();
						final TrackerLayoutLabelDto field = tracker.getMappedField(jiraField);
						if (field == null) {
							continue;
						}
						Object fieldValue = field.getValue(clone);
						if (fieldValue != null) {
							if (fieldValue instanceof UserDto) {
								// A rejected user value is replaced by the user named jiraUser,
								// and the request sends it as {"name": ...}.
								field.setValue(clone, jiraUserDto);
								if (!isClone) {
									Map<String, Object> fieldJiraParams = (Map<String, Object>) jiraUpdateParams.get("fields");
									fieldJiraParams.put(jiraField, Collections.singletonMap("name", jiraUserDto.getName()));
								}
								successChange = true;
								continue;
							} else if (fieldValue instanceof Collection) {
								Collection valueCollection = (Collection) fieldValue;
								boolean isAllUser = true;
								for (Object originValue : valueCollection) {
									if (!(originValue instanceof UserDto)) {
										isAllUser = false;
										break;
									}
								}
								// An empty collection also counts as all users here, so it gets
								// replaced by a single-element list holding the Jira user.
								if (isAllUser) {
									field.setValue(clone, Collections.singletonList(jiraUserDto));
									if (!isClone) {
										Map<String, Object> fieldJiraParams = (Map<String, Object>) jiraUpdateParams.get("fields");
										fieldJiraParams.put(jiraField, Collections.singletonMap("name", jiraUserDto.getName()));
									}
									successChange = true;
								}
							}
						} else if (field.getId() == 3) { // an empty field 3 gets a placeholder value
							field.setValue(clone, "--");
							if (!isClone) {
								Map<String, Object> fieldJiraParams = (Map<String, Object>) jiraUpdateParams.get("fields");
								fieldJiraParams.put(jiraField, "--");
							}
							successChange = true;
						}
					}
					// An empty "errors" object never reaches this check, so it returns true even
					// though nothing was changed.
					if (!successChange) {
						canFix = false;
					}
				}
			}
		} catch (Throwable t) {
			canFix = false;
		}
		return canFix;
	}

	protected void addRemoteIssueLink(RestHttpClient restApi, ImporterSupport importer, TrackerItemDto item, Integer jiraIssueId) {
		Map<String, Object> metaData = (Map<String, Object>) importer.get("com.oblavel.codebeamer");
		String              baseUrl  = Config.getCodeBeamerBaseUrl(true);

		Map<String, Object> icon   = new LinkedHashMap<>(4);
			icon.put("url16x16", baseUrl + "/images/CB_Logo_32.jpg");
			icon.put("title",    "Oblavel CodeBeamer Issue");
		Map<String, Object> link   = new LinkedHashMap<>(4);
			link.put("url",    baseUrl + item.getUrlLink());
			link.put("icon",   icon);
			link.put("title",  item.getKeyAndId());
			link.put("summary", item.getName());
		Map<String, Object> params = new LinkedHashMap<>(4);
			// The global id joins this instance's id with the item id, which lets Jira tell apart
			// links coming from different servers to the same item.
			params.put("globalId",    getCodeBeamerId() + '-' + item.getId());
			params.put("application", metaData.get("generator"));
			params.put("object",      link);
		JsonNode            result = null;
		try {
			if (logger.isDebugEnabled())
				logger.debug("POST /issue/" + jiraIssueId + "/remotelink, body: " + toPrettyJSONString(params));
			result = restApi.postForObject("/rest/api/2/issue/" + jiraIssueId + "/remotelink", params, JsonNode.class);
		} catch (Throwable ex) {
			// Failures are only logged and nothing is thrown, so a missing remote link never
			// aborts the sync. For HTTP errors the response body is parsed for the log.
			result = ex instanceof HttpStatusCodeException ? parseJSON(((HttpStatusCodeException) ex).getResponseBodyAsString()) : null;
			logger.warn("POST /issue/" + jiraIssueId + "/remotelink, body: " + toPrettyJSONString(params) + ", result: " + toPrettyJSONString(result), ex);
		}
	}

	@Override
	protected void importWorkLog(TrackerItemDto item, Map<Integer, TrackerItemDto> existing, JsonNode worklog, JiraTrackerSyncConfig tracker, JiraRestClient restApi, ImporterSupport importer, ImportStatistics statistics) {
		if (item != null && worklog != null && tracker != null) {
			if (worklog.isObject()) {
				// Jira returns worklogs in pages. The first page arrives inline; from startAt > 0
				// on, each further page is fetched 50 at a time. For example, total 120 with an
				// inline page of 20 loads pages at 20, 70 and 120, so the loop stops after start
				// 70.
				int start = getInt(worklog.get("startAt"), null);
				int page  = getInt(worklog.get("maxResults"), null);
				int total = getInt(worklog.get("total"), null);
				// If the inline page reports maxResults 0 while total is positive, start never
				// advances and the loop does not end.
				for ( ; start < total; start += page) {
					if (start > 0) {
						page    = 50;
						worklog = restApi.getForObject("/rest/api/2/issue/" + getRemoteId(item) + "/worklog?&startAt=" + start + "&maxResults=" + page, JsonNode.class);
					}
					super.importWorkLog(item, existing, worklog.get("worklogs"), tracker, restApi, importer, statistics);
				}
			} else {
				super.importWorkLog(item, existing, worklog, tracker, restApi, importer, statistics);
			}
		}
	}

	@Override
	protected TrackerItemDto getWorkItem(JsonNode item) {
		TrackerItemDto result = null;
		if (item != null && item.isObject()) {
			result = new TrackerItemDto();
			result.setId(getInteger(item.get("id"), null));
			result.setSubmitter(getUser(item.get("author")));
			result.setSubmittedAt(getDate(item.get("created"), null));
			result.setStartDate(getDate(item.get("started"), null));
			result.setName(getString(item.get("comment"), null));

			Integer spent = getInteger(item.get("timeSpentSeconds"), null);
			if (spent != null && spent > 0) {
				// Jira reports seconds; multiplying by 1000L gives millis in long arithmetic so
				// the result cannot overflow int. Zero or negative values leave the spent time
				// unset.
				result.setSpentMillis(spent * 1000L);
			}
		}
		return result;
	}

	@Override
	protected Integer exportWorkItem(JiraTrackerSyncConfig tracker, TrackerItemDto item, JiraTrackerSyncConfig worklogTracker, TrackerItemDto workItem, Integer jiraId, Integer jiraIssueId, JiraRestClient restApi, ImportStatistics statistics) {
		StringBuilder comment = new StringBuilder(StringUtils.length(workItem.getName()) + 60);
			// Worklogs written to Jira carry "CB: " plus the submitter's real name, since the
			// entry is created by the account of the connection and not by the submitter. A null
			// submitter causes a NullPointerException here, before the try block.
			comment.append("CB: ").append(workItem.getSubmitter().getRealName());
			if (StringUtils.isNotBlank(workItem.getName())) {
				comment.append(": ").append(workItem.getName());
			}
		Map<String, Object> params = new LinkedHashMap<>(8);
			params.put("started",   JiraRestClient.encodeDate(workItem.getStartDate()));
			// A missing spent time is sent as a zero duration and not left out.
			params.put("timeSpent", JiraRestClient.encodeDuration(workItem.getSpentMillis() != null ? workItem.getSpentMillis() : 0));
			params.put("comment",   comment.toString());
		String   request = null;
		JsonNode result;
		try {
			// A null jiraId means the work item has no Jira counterpart yet. POST returns the new
			// id, which is handed back so the caller can store it; on failure the old value,
			// possibly null, is returned.
			if (jiraId == null) {
				// this is a new work log
				request = logRequest("POST /issue/" + jiraIssueId + "/worklog", params);
				result = restApi.postForObject("/rest/api/2/issue/" + jiraIssueId + "/worklog", params, JsonNode.class);
				if (result != null) {
					jiraId = getInteger(result, "id");
					if (statistics != null) {
						if (tracker.isIncremental()) {
							// Incremental runs log each change against the owning issue, while
							// full imports only count worklogs. An update in incremental mode is
							// also logged as FieldUpdateOp.Add.
							statistics.items("issues", true).updateOf(item).updated(TrackerImportConfigurationDto.WORKLOG, FieldUpdateOp.Add, workItem);
						} else {
							getWorklogNumbers(statistics, true).addImported(workItem);
						}
					}
				}
			} else {
				request = logRequest("PUT /issue/" + jiraIssueId + "/worklog/" + jiraId, params);
				restApi.put("/rest/api/2/issue/" + jiraIssueId + "/worklog/" + jiraId, params);
				if (statistics != null) {
					if (tracker.isIncremental()) {
						statistics.items("issues", true).updateOf(item).updated(TrackerImportConfigurationDto.WORKLOG, FieldUpdateOp.Add, workItem);
					} else {
						getWorklogNumbers(statistics, true).addUpdated(workItem, workItem);
					}
				}
			}
		} catch (Throwable ex) {
			Failure failure = logFailure(request, params, ex);
			if (statistics != null) {
				if (tracker.isIncremental()) {
					statistics.items("issues", true).errorLog(item).failed(TrackerImportConfigurationDto.WORKLOG, FieldUpdateOp.Add, workItem, failure);
				} else {
					getWorklogNumbers(statistics, true).errorLog(workItem).failed(getJiraIdField(worklogTracker), FieldUpdateOp.Add, null, failure);
				}
			}
		}
		return jiraId;
	}

	@Override
	protected boolean deleteWorkItem(JiraTrackerSyncConfig tracker, TrackerItemDto item, JiraTrackerSyncConfig worklogTracker, TrackerItemDto workItem, Integer jiraId, Integer jiraIssueId, JiraRestClient restApi, ImportStatistics statistics) {
		String request = logRequest("DELETE /issue/" + jiraIssueId + "/worklog/" + jiraId, null);
		try {
			restApi.delete("/rest/api/2/issue/" + jiraIssueId + "/worklog/" + jiraId);
			if (statistics != null) {
				statistics.items("issues", true).updateOf(item).updated(TrackerImportConfigurationDto.WORKLOG, FieldUpdateOp.Remove, workItem);
			}
			// Returns true only after Jira has accepted the DELETE; any exception is logged and
			// yields false.
			return true;
		} catch (Throwable ex) {
			Failure failure = logFailure(request, null, ex);
			if (statistics != null) {
				statistics.items("issues", true).errorLog(item).failed(TrackerImportConfigurationDto.WORKLOG, FieldUpdateOp.Remove, workItem, failure);
			}
		}
		return false;
	}

	@Override
	protected void importComments(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item, CommentsAndAttachments existing, JsonNode comments, JiraRestClient restApi, ImporterSupport importer, ImportStatistics statistics) {
		if (item != null && comments != null) {
			if (comments.isObject()) {
				int start = getInt(comments.get("startAt"), null);
				int page  = getInt(comments.get("maxResults"), null);
				int total = getInt(comments.get("total"), null);
				// Same paging as for worklogs: the inline page first, then 50 per request until
				// total is reached.
				for ( ; start < total; start += page) {
					if (start > 0) {
						page     = 50;
						comments = restApi.getForObject("/rest/api/2/issue/" + getRemoteId(item) + "/comment?startAt=" + start + "&maxResults=" + page, JsonNode.class);
					}
					super.importComments(project, tracker, item, existing, comments.get("comments"), restApi, importer, statistics);
				}
			} else {
				super.importComments(project, tracker, item, existing, comments, restApi, importer, statistics);
			}
		}
	}

	@Override
	protected ArtifactConfiguration getComment(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item, JsonNode comment) {
		ArtifactConfiguration result = null;
		if (comment != null && comment.isObject()) {
			ArtifactDto artifact = new ArtifactDto();
			artifact.setId(getInteger(comment.get("id"), null));
			artifact.setOwner(getUser(comment.get("author")));
			artifact.setCreatedAt(getDate(comment.get("created"), null));
			artifact.setLastModifiedBy(getUser(comment.get("updateAuthor")));
			artifact.setLastModifiedAt(getDate(comment.get("updated"), null));
			artifact.setDescription(JiraWikiMarkup.jira2cb(getString(comment.get("body"), null)));
			artifact.setDescriptionFormat("W");

			List<AccessPermissionDto> permissions = Collections.emptyList();
			JsonNode                  visibility  = comment.get("visibility");
			// Only role-based visibility is mapped. Group visibility and unknown roles leave the
			// permissions empty, so the comment is not restricted.
			if (visibility != null && visibility.isObject() && StringUtils.equals(getString(visibility.get("type"), null), "role")) {
				// Limit access depending on the role restrictions.
				RoleDto role = tracker.getMappedRole(getString(visibility.get("value"), null));
				if (role != null) {
					// The comment is limited to the mapped role using access level 3.
					permissions = Collections.singletonList(new AccessPermissionDto(role, 3));
				}
			}

			result = new ArtifactConfiguration(artifact).setPermissions(permissions);
		}
		return result;
	}

	@Override
	protected Integer exportComment(ProjectConfiguration project, JiraTrackerSyncConfig tracker, ArtifactConfiguration comment, Integer jiraIssueId, JiraRestClient restApi, ImportStatistics statistics) {
		TrackerItemDto item     = comment.getItem();
		ArtifactDto    artifact = comment.getArtifact();
		// The "Jira ID" stored on the artifact decides between POST (new) and PUT (update).
		Integer        jiraId   = artifact.getInteger("Jira ID");
		Map<String, Object> params = new LinkedHashMap<>(4);
			// Descriptions in format "W" are converted back to Jira wiki markup; any other format
			// is sent unchanged.
			params.put("body", "W".equals(artifact.getDescriptionFormat()) ? JiraWikiMarkup.cb2jira(artifact.getDescription()) : artifact.getDescription());
		List<AccessPermissionDto> permissions = comment.getPermissions();
		// Only a comment with exactly one permission gets a role visibility in Jira. With none or
		// several the comment is exported unrestricted.
		if (permissions != null && permissions.size() == 1) {
			// The comment will be explicitly visible only to the given role.
			NamedDto jiraRole = tracker.getExportRole(permissions.get(0).getRoleId());
			if (jiraRole != null && jiraRole.getName() != null) {
				Map<String, Object> visibility = new LinkedHashMap<>(4);
					visibility.put("type",  "role");
					visibility.put("value", jiraRole.getName());
				params.put("visibility", visibility);
			}
		}
		JsonNode result;
		String   request = null;
		try {
			if (jiraId == null) {
				// It is exported for the first time.
				request = logRequest("POST /issue/" + jiraIssueId + "/comment", params);
				result = restApi.postForObject("/rest/api/2/issue/" + jiraIssueId + "/comment", params, JsonNode.class);
				if (result != null) {
					jiraId = getInteger(result, "id");
					if (statistics != null) {
						if (tracker.isIncremental()) {
							statistics.items("issues", true).updateOf(item).updated(TrackerImportConfigurationDto.COMMENT, FieldUpdateOp.Add, artifact);
						} else {
							statistics.numbers("comments").addImported();
						}
					}
				}
			} else {
				request = logRequest("PUT /issue/" + jiraIssueId + "/comment/" + jiraId, params);
				restApi.put("/rest/api/2/issue/" + jiraIssueId + "/comment/" + jiraId, params);
				if (statistics != null) {
					if (tracker.isIncremental()) {
						statistics.items("issues", true).updateOf(item).updated(TrackerImportConfigurationDto.COMMENT, FieldUpdateOp.Add, artifact);
					} else {
						statistics.numbers("comments").addUpdated();
					}
				}
			}
		} catch (Throwable ex) {
			Failure failure = logFailure(request, params, ex);
			if (statistics != null) {
				if (tracker.isIncremental()) {
					statistics.items("issues", true).errorLog(item).failed(TrackerImportConfigurationDto.COMMENT, FieldUpdateOp.Add, artifact, failure);
				} else {
					statistics.numbers("comments").addFailed();
				}
			}
		}
		return jiraId;
	}

	@Override
	protected boolean deleteComment(ProjectConfiguration project, JiraTrackerSyncConfig tracker, ArtifactConfiguration comment, Integer commentId, Integer jiraIssueId, JiraRestClient restApi, ImportStatistics statistics) {
		TrackerItemDto item     = comment.getItem();
		ArtifactDto    artifact = comment.getArtifact();
		// The request is built before the try block so the failure log can report which DELETE
		// failed.
		String request = logRequest("DELETE /issue/" + jiraIssueId + "/comment/" + commentId, null);
		try {
			restApi.delete("/rest/api/2/issue/" + jiraIssueId + "/comment/" + commentId);
			if (statistics != null) {
				statistics.items("issues", true).updateOf(item).updated(TrackerImportConfigurationDto.COMMENT, FieldUpdateOp.Remove, artifact);
			}
			// Returns false on any failure so the caller keeps its local link to the comment.
			return true;
		} catch (Throwable ex) {
			Failure failure = logFailure(request, null, ex);
			if (statistics != null) {
				statistics.items("issues", true).errorLog(item).failed(TrackerImportConfigurationDto.COMMENT, FieldUpdateOp.Remove, artifact, failure);
			}
		}
		return false;
	}

	@Override
	protected ArtifactConfiguration getAttachment(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item, JsonNode attachment, JiraRestClient restApi) {
		ArtifactConfiguration result = null;
		
		if (attachment != null && attachment.isObject()) {
			ArtifactDto artifact = new ArtifactDto();
			artifact.setId(getInteger(attachment.get("id"), null));
			artifact.setOwner(getUser(attachment.get("author")));
			artifact.setCreatedAt(getDate(attachment.get("created"), null));
			artifact.setName(getString(attachment.get("filename"), null));
			artifact.setFileSize(getLong(attachment.get("size"), null));
			artifact.setLastModifiedBy(getUser(attachment.get("updateAuthor")));
			artifact.setLastModifiedAt(getDate(attachment.get("updated"), null));
			
			result = new ArtifactConfiguration(artifact, new RestFileResource(restApi, artifact, getString(attachment.get("content"), null)));
		}
		
		return result;
	}

	@Override
	protected Integer exportAttachment(ProjectConfiguration project, JiraTrackerSyncConfig tracker, ArtifactConfiguration attachment, Integer jiraIssueId, JiraRestClient restApi, ImportStatistics statistics) {
		TrackerItemDto item = attachment.getItem();
		ArtifactDto artifact = attachment.getArtifact();
		BinaryStreamDto content = attachment.getContent();
		// A non-null stored file id marks the attachment as already uploaded, so no request is
		// sent and the stream is only closed. If the content or its stream is null, nothing
		// happens and the stored id, possibly null, is returned.
		Integer jiraId = artifact.getInteger("Jira FileID");
		if (content != null && content.getInputStream() != null) {
			String body = attachment.toString();
			if (jiraId == null) {
				String request = logRequest("/issue/" + jiraIssueId + "/attachments", body);
				try {
					HttpHeaders headers = new HttpHeaders();
			        // The attachment upload endpoint rejects multipart posts that lack this
			        // header.
			        headers.add("X-Atlassian-Token", "no-check");
					
					LinkedMultiValueMap upload = new LinkedMultiValueMap(4);
					upload.add("file", new BinaryStreamResource(content));

					JsonNode result = restApi.postForObject("/rest/api/2/issue/" + jiraIssueId + "/attachments", new HttpEntity(upload, headers), JsonNode.class);
					// Only the first element of the returned array is read for the new id. A null,
					// non-array or empty response leaves jiraId null and records neither a success
					// nor a failure.
					if (result != null && result.isArray() && result.size() > 0) {
						jiraId = getInteger(result.get(0), "id");
						if (statistics != null) {
							// Incremental runs record a per-item field change; full imports only
							// bump the attachment counter.
							if (tracker.isIncremental()) {
								statistics.items("issues", true).updateOf(item).updated(TrackerImportConfigurationDto.ATTACHMENT, FieldUpdateOp.Add, artifact);
							} else {
								statistics.numbers("attachments").addImported();
							}
						}
					}
				} catch (Throwable ex) {
					Failure failure = logFailure(request, body, ex);
					if (statistics != null) {
						if (tracker.isIncremental()) {
							statistics.items("issues", true).errorLog(item).failed(TrackerImportConfigurationDto.ATTACHMENT, FieldUpdateOp.Add, artifact, failure);
						} else {
							statistics.numbers("attachments").addFailed();
						}
					}
				}
				
			} else {
				IOUtils.closeQuietly(content.getInputStream());
			}
		}
		
		return jiraId;
	}

	@Override
	protected boolean deleteAttachment(ProjectConfiguration project, JiraTrackerSyncConfig tracker, ArtifactConfiguration attachment, Integer attachId, Integer jiraIssueId, JiraRestClient restApi, ImportStatistics statistics) {
		// Deletion is not propagated to the remote side; false is always returned.
		return false;
	}

	@Override
	protected VersionReferenceDto<TrackerItemDto> getRemoteItemReference(JsonNode issue) {
		VersionReferenceDto<TrackerItemDto> result = null;
		
		Integer jiraIssueId = getInteger(issue, "id");
		if (jiraIssueId != null) {
			// Issues without a numeric "id" get no reference and are therefore not tracked for
			// synchronization.
			result = new VersionReferenceDto(JIRA_ISSUE_TYPE, jiraIssueId, null);
		}
		
		return result;
	}

	@Override
	protected Map<String,Object> getRemoteItemReferences(ReferenceDto<?> issues, TrackerDto tracker) {
		Map<String,Object> result = Collections.emptyMap();
		// Returns an empty immutable map unless the reference is of the remote type and the
		// tracker has an id. Callers must not write to the result.
		if (issues != null && JIRA_REF_TYPE.equals(issues.getTypeId()) && tracker != null && tracker.getId() != null) {
			result = new HashMap<>(4);
			result.put("fromTypeId", JIRA_ISSUE_TYPE);
			result.put("fieldId", 0);
			result.put("toTypeId", EntityCache.TRACKER_ITEM_TYPE);
			result.put("toTrackerId", tracker.getId());
		}
		
		return result;
	}

	@Override
	protected AssociationDto<TrackerItemDto, TrackerItemDto> getAssociation(ProjectConfiguration project, JiraTrackerSyncConfig tracker, JsonNode issueLink, JiraRestClient restApi, ImporterSupport importer) {
		AssociationDto<TrackerItemDto, TrackerItemDto> result = null;
		
		if (issueLink != null && issueLink.isObject()) {	
			Integer linkId = getInteger(issueLink.get("id"), null);
			JsonNode linkType = issueLink.get("type");
			JsonNode target = issueLink.get("outwardIssue");
			
			// First we check if the association type is supported
			AssociationTypeDto mapping = tracker.getAssociationType(linkType);
			// Links whose type has no mapping are dropped silently, as are links lacking an id or
			// whose outward target cannot be resolved.
			if (mapping != null) {
				VersionReferenceDto<TrackerItemDto> linkTo = resolveTrackerItem(tracker, target, importer);
				if (linkId != null && ((linkTo != null))) {
					result = new AssociationDto(linkId);
					result.setType(mapping);
					result.setTo(linkTo);
					result.getAttributes().setComment("This issue " + getString(linkType, "outward") + " " + getString(target, "key"));
					result.getAttributes().setInteger("Jira ID", linkId);
				}
			}
		}
		
		return result;
	}

	protected void importChangeLog(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item, List<AssociationDto<?,?>> associations, int firstRevision, JsonNode node, JiraRestClient restApi, ImporterSupport importer, ImportStatistics statistics, TrackerItemFieldHandler resolver) {
		// The associations are shared through the importer so importItemChanges can stamp each
		// "Link" revision onto the matching association. The finally block removes the entry even
		// if history import throws, so a later item never sees this item's list.
		importer.put("associations", associations); // pass the associations to the importer
		try {
			importItemHistory(project, tracker, item, firstRevision, node, restApi, importer, statistics, resolver);
		} finally {
			importer.remove("associations");
		}
	}

	protected List<TrackerItemHistoryConfiguration> importItemChanges(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemRevisionDto revision, JsonNode node, JiraRestClient restApi, ImporterSupport importer, ImportStatistics statistics, TrackerItemFieldHandler resolver) {
		List<TrackerItemHistoryConfiguration> result = null;
		
		if (node != null && node.isObject()) {
			String fldName = getString(node.get("field"), null);
			
			// Attachment changes produce no history entries; result stays null.
			if (StringUtils.equals(fldName, "Attachment")) {
				// attachment changes produce no history entries
			} else if (StringUtils.equals(fldName, "Link")) {
				// link this revision to the previously created association
				String linkText = getString(node.get("toString"), null);
				List<AssociationDto<?,?>> associations = (List<AssociationDto<?,?>>) importer.get("associations");
				if (associations != null && associations.size() > 0) {
					for (AssociationDto<?,?> association : associations) {
						// Matching relies on the comment built in getAssociation ("This issue
						// <outward> <key>") being identical to the changelog's "toString" text. If
						// either format changes, revisions stop being linked. Only the first match
						// is stamped.
						if (StringUtils.equals(association.getAttributes().getComment(), linkText)) {
							// link the revision with the association
							association.setSubmittedAt(revision.getSubmittedAt());
							association.setSubmitter(revision.getSubmitter());
							break;
						}
					}
				}
			} else {
				TrackerLayoutLabelDto field = tracker.getMappedField(fldName);
				if (field != null) {
					// A field with a "cascade" partner is treated as a two-level choice, and both
					// levels are recorded in history.
					TrackerLayoutLabelDto cascade = tracker.getField(field.getInteger("cascade"));
					if (cascade != null) {
						TrackerChoiceOptionDto[] oldPair = getCascadingFieldValue(project, tracker, field, cascade, node.get("from"), node.get("fromString"), restApi, importer, statistics, resolver);
						TrackerChoiceOptionDto[] newPair = getCascadingFieldValue(project, tracker, field, cascade, node.get("to"), node.get("toString"), restApi, importer, statistics, resolver);
						if (oldPair != null || newPair != null) {
							result = new ArrayList<>(2);
							// Compares the parent (index 0) and child (index 1) halves separately,
							// so a change to only one level yields one history entry and a change
							// to neither yields an empty list rather than null.
							if (!IdentifiableDto.equals((oldPair != null ? oldPair[0] : null), (newPair != null ? newPair[0] : null))) {
								result.add(new TrackerItemHistoryConfiguration(revision, field,    (oldPair != null ? oldPair[0] : null), (newPair != null ? newPair[0] : null)));
							}
							if (!IdentifiableDto.equals((oldPair != null ? oldPair[1] : null), (newPair != null ? newPair[1] : null))) {
								result.add(new TrackerItemHistoryConfiguration(revision, cascade,  (oldPair != null ? oldPair[1] : null), (newPair != null ? newPair[1] : null)));
							}
						}
					} else if (field.isTable()) {
						List<TrackerLayoutLabelDto> columns = field.getTableColumns();
						// only tables with a single column are handled
						if (columns != null && columns.size() == 1) {
							TrackerLayoutLabelDto column = columns.get(0);
							
							JsonNode from = node.get("from");
							JsonNode fromString = node.get("fromString");
							JsonNode to = node.get("to");
							JsonNode toString = node.get("toString");
							
							// StringUtils.split breaks on whitespace, so a single row value that
							// contains spaces is spread across several rows, and a blank or
							// all-whitespace string gives an empty array.
							String[] oldVals    = ( from       != null && from.isTextual()       ? StringUtils.split(from.asText())       : null);
							String[] oldStrVals = ( fromString != null && fromString.isTextual() ? StringUtils.split(fromString.asText()) : null);
							String[] newVals    = ( to         != null && to.isTextual()         ? StringUtils.split(to.asText())         : null);
							String[] newStrVals = ( toString   != null && toString.isTextual()   ? StringUtils.split(toString.asText())   : null);
							
							// Row count comes from the display-string arrays only. If the raw
							// value arrays are longer, their extra entries are ignored; if they
							// are shorter, missing raw values are passed as null text nodes.
							int arrLen = Math.max( (oldStrVals != null ? oldStrVals.length : 0), (newStrVals != null ? newStrVals.length : 0) );
							if (arrLen > 0) {
								result = new ArrayList<>(arrLen);
								for (int i = 0; i < arrLen; i++) {									
									Object oldValue = null;
									Object newValue = null;
									
									// Old and new values are resolved independently, so a failure
									// on one side is logged and that side stays null while the
									// other can still produce an entry.
									try {
										oldValue = getHistoryFieldValue(project, tracker, column, TextNode.valueOf(oldVals != null && oldVals.length > i ? oldVals[i] : null), (oldStrVals != null && oldStrVals.length > i ? oldStrVals[i] : null), restApi, importer, statistics, resolver);
									} catch (Throwable ex) {
										logger.warn("Could not get old " + column + " value: "+ node.get("from"), ex);
									}
									
									try {
										newValue = getHistoryFieldValue(project, tracker, column, TextNode.valueOf(newVals != null && newVals.length > i ? newVals[i] : null), (newStrVals != null && newStrVals.length > i ? newStrVals[i] : null), restApi, importer, statistics, resolver);
									} catch (Throwable ex) {
										logger.warn("Could not get new " + column + " value: "+ node.get("to"), ex);
									}
									
									if (oldValue != null || newValue != null) {
										// Synthetic per-row cell id: column id plus (row+1)*100,
										// so row 0 of column 7 becomes 107 and row 2 becomes 307.
										// This assumes no table has 100 or more rows and that no
										// real field id collides with the result.
										TrackerLayoutLabelDto cell = new TrackerLayoutLabelDto(column.getId().intValue() + ((i + 1) * 100));
										cell = new LinkedLayoutLabelDto(cell, column);
										
										result.add(new TrackerItemHistoryConfiguration(revision, cell, oldValue, newValue));
									}
								}								
							}
						}
					} else {
						Object oldValue = null;
						Object newValue = null;
						
						try {
							oldValue = getHistoryFieldValue(project, tracker, field, node.get("from"), getString(node.get("fromString"), null), restApi, importer, statistics, resolver);
						} catch (Throwable ex) {
							logger.warn("Could not get old " + field + " value: "+ node.get("from"), ex);
						}
						
						try {
							newValue = getHistoryFieldValue(project, tracker, field, node.get("to"), getString(node.get("toString"), null), restApi, importer, statistics, resolver);
						} catch (Throwable ex) {
							logger.warn("Could not get new " + field + " value: "+ node.get("to"), ex);
						}
						
						if (oldValue != null || newValue != null) {
							// History for the sprint mapping is stored against the tracker field
							// with id 31 instead of the mapped field.
							if (IdentifiableDto.equals(field, TrackerSyncConfigurationDto.SPRINTS)) {
								field = tracker.getField(TrackerLayoutLabelDto.VERSION_LABEL_ID);
							}
							result = Collections.singletonList(new TrackerItemHistoryConfiguration(revision, field, oldValue, newValue));
						}
					}
				}
			}
		}
		
		return result;
	}

	protected NamedDto getHistoryNamedDto(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerLayoutLabelDto field, String encoded, String displayName, JiraRestClient restApi, ImporterSupport importer, ImportStatistics statistics, TrackerItemFieldHandler resolver) {
		NamedDto result = null;
		
		// Blank input yields null. A numeric string is treated as an id with no name, and anything
		// else as a name with no id.
		if ((encoded = StringUtils.trimToNull(encoded)) != null) {
			Integer id = null;
			String name = encoded;
			
			// Throwable also covers NumberFormatException for non-numeric keys; that path is the
			// normal one for name values.
			try {
				id = Integer.valueOf(encoded);
				name = null;
			} catch (Throwable ex) {
				// suppressed
				id = null;
			}
			
			if (IdentifiableDto.equals(field, TrackerSyncConfigurationDto.SPRINTS)) {
				result = resolveSprint(project, id);
			} else if (field.isUserReferenceField()) {
				Integer memberType = field.getMemberType();
				// Member type 4 resolves the value as a group; every other member type resolves it
				// as a user.
				if (memberType != null && memberType.intValue() == 4) {
					UserGroup group = importer.getGroupReference(id, name);
					result = group != null ? group.getAttributes() : null;
				} else {
					result = resolveUser(id, name, displayName, restApi, importer, statistics);
				}
			} else if (field.isDynamicChoice()) {
				Integer type = field.getReferenceType();
				if (EntityCache.USER_TYPE.equals(type)) {
					result = resolveUser(id, name, displayName, restApi, importer, statistics);
				} else if (EntityCache.PROJECT_TYPE.equals(type)) {
					result = importer.getProjectReference(id, name);
				} else if (EntityCache.TRACKER_ITEM_TYPE.equals(type)) {
					Map<Object,TrackerItemDto> lookup = null;
					TrackerTypeDto itemType = getTrackerItemType(project, field, resolver);
					if (itemType != null) {
						TrackerConfigurationDto valueConfig = null;
						if (TrackerTypeDto.RELEASE.equals(itemType)) {
							valueConfig = project.getTracker("Releases");
						} else if (TrackerTypeDto.COMPONENT.equals(itemType)) {
							valueConfig = project.getTracker("Components");
						} else if (TrackerTypeDto.TEAM.equals(itemType)) {
							valueConfig = project.getTracker("Teams");
						} else if (TrackerTypeDto.EPIC.equals(itemType)) {
							// Epics are matched by the display name through a dedicated lookup,
							// and no item mapping is set. The result is therefore kept unless it
							// is null, in which case the generic reference lookup below runs.
							result = getEpicByJiraKey(field, displayName, importer, resolver);
						}
						
						if (valueConfig instanceof TrackerImportConfigurationDto) {
							lookup = ((TrackerImportConfigurationDto)valueConfig).getItemMapping();
						}
					}
					
					// A known tracker mapping takes precedence. Without one, falls back to a plain
					// item reference by id, which yields nothing useful when only a name is known.
					if (lookup != null) {
						result = lookupValue(id, name, lookup);
					} else if (result == null) {
						result = importer.getTrackerItemReference(null, id, null);
					}
				}
			} else {
				// Static choice fields are resolved through the tracker's per-field value mapping.
				result = lookupValue(id, name, tracker.getChoiceValueMapping(field.getId()));
			}
		}
		
		return result;
	}

    /**
     * Converts the JIRA field change record to database record.
     *
     * @param project
     *            the current {@link ProjectConfiguration}
     * @param tracker
     *            the current {@link JiraTrackerSyncConfig}
     * @param field
     *            the {@link TrackerLayoutLabelDto} field definition to use
     * @param node
     *            the JIRA field change record (either JSON object or textual value)
     * @param strVal
     *            the textual field change record (either JSON textual value or string value from the REST API)
     * @param restApi
     *            the associated {@link JiraRestClient}
     * @param importer
     *            the target {@link ImporterSupport} to use
     * @param statistics
     *            the imported work items to update
     * @param resolver
     *            the {@link TrackerItemFieldHandler} to use
     * @return the database history record for the given field change
     */
    protected Object getHistoryFieldValue(ProjectConfiguration project, JiraTrackerSyncConfig tracker,
            TrackerLayoutLabelDto field, JsonNode node, String strVal, JiraRestClient restApi, ImporterSupport importer,
            ImportStatistics statistics, TrackerItemFieldHandler resolver) throws Exception {
        Object value = null;
        if ((node != null && !node.isNull()) || strVal != null) {
            if (field.isUserReferenceField() || field.isChoiceField()) {
                String encoded = (node != null && !node.isNull()) ? StringUtils.trimToNull(node.asText()) : strVal;
                if (encoded != null) {
                    List<NamedDto> values = new ArrayList<>();
                    if (StringUtils.startsWith(encoded, "[") && StringUtils.endsWith(encoded, "]")) {
                        // Strip the surrounding brackets
                        encoded = encoded.substring(1, encoded.length() - 1);
                    }
                    StringTokenizer strValParser = null;
                    // This is an identity check, not an equality check. When encoded was taken
                    // straight from strVal, the two are the same object and no second tokenizer is
                    // built.
                    if (strVal != null && strVal != encoded) {
                        // If the textual value differs, the references are resolved with the help of
                        // their comma separated textual representation.
                        if (StringUtils.startsWith(strVal, "[") && StringUtils.endsWith(strVal, "]")) {
                            // Strip the surrounding brackets
                            strVal = strVal.substring(1, strVal.length() - 1);
                        }
                        strValParser = new StringTokenizer(strVal, ",");
                    }
                    StringTokenizer parser = new StringTokenizer(encoded, ",");
                    while (parser.hasMoreTokens()) {
                        String valToken = StringUtils.trimToNull(parser.nextToken());
                        // Tokens of the two lists are paired by position. If the textual list runs
                        // out first, strToken is null for the remaining values.
                        String strToken = (strValParser != null && strValParser.hasMoreTokens())
                                ? StringUtils.trimToNull(strValParser.nextToken())
                                : null;
                        if (valToken != null) {
                            // A blank after the first character splits a token into display text
                            // and reference. For example, "John Smith jsmith" gives valToken
                            // "jsmith" and, when no textual pair exists, strToken "John Smith".
                            int lastBlankIdx = valToken.lastIndexOf(' ');
                            if (lastBlankIdx > 0 && field.allowsMemberType(TrackerLayoutLabelDto.MEMBER_TYPE_USER)) {
                                if (strToken == null) {
                                    strToken = StringUtils.trimToNull(valToken.substring(0, lastBlankIdx));
                                }
                                // keep only the part after the last space
                                valToken = valToken.substring(lastBlankIdx + 1);
                            }
                            NamedDto item = getHistoryNamedDto(project, tracker, field, valToken, strToken, restApi,
                                    importer, statistics, resolver);
                            if (item != null) {
                                values.add(item);
                            }
                        }
                    }
                    // If no token resolved, value stays null rather than becoming an empty list.
                    if (values.size() > 0) {
                        // A single-valued reference keeps only the first resolved value and drops
                        // the rest.
                        if (field.isForeignKey()) {
                            value = values.get(0);
                        } else {
                            value = values;
                        }
                    }
                }
            } else if (field.getInputType() == 11) {
                // With no JSON node, strVal must be a plain integer, otherwise Integer.valueOf
                // throws NumberFormatException.
                Integer secs = (node != null) ? getInteger(node, null) : Integer.valueOf(strVal);
                if (secs != null) {
                    // Converts seconds to milliseconds in long arithmetic, so 3600 becomes
                    // 3600000L without int overflow.
                    value = new Long(secs.intValue() * 1000L);
                }
            } else if (field.getInputType() == 3) { // TODO DATE?
                value = (node != null) ? getDate(node, null) : JiraRestClient.decodeDate(strVal);
            } else if (field.isBooleanField() || field.isNumericField()) {
                value = TrackerLayoutLabelDto.decodeString(null, strVal, field.getInputType());
            } else if (field.isWikiTextField()) {
                if (Boolean.TRUE.equals(field.getBoolean("containsURL"))) {
                    // JIRA usage of the field seems to be an URL
                    value = "[" + strVal + "]";
                } else {
                    // Convert field value from JIRA Wiki markup the CodeBeamer wiki markup
                    value = JiraWikiMarkup.jira2cb(strVal);
                }
            } else {
                value = strVal;
            }
        }
        return value;

    }

    /**
     * Returns the value of a cascading field.
     *
     * @param project
     *            the current {@link ProjectConfiguration}
     * @param tracker
     *            the current {@link JiraTrackerSyncConfig}
     * @param field
     *            the primary {@link TrackerLayoutLabelDto} field definition
     * @param cascade
     *            the secondary (cascading) {@link TrackerLayoutLabelDto} field
     * @param node
     *            the field change record
     * @param strVal
     *            the textual field change record holding the parent and the child values
     * @param restApi
     *            the associated {@link JiraRestClient}
     * @param importer
     *            the target {@link ImporterSupport} to use
     * @param statistics
     *            the imported work items to update
     * @param resolver
     *            the {@link TrackerItemFieldHandler} to use
     * @return the array of database history records for the given field change
     */
    protected TrackerChoiceOptionDto[] getCascadingFieldValue(ProjectConfiguration project,
            JiraTrackerSyncConfig tracker, TrackerLayoutLabelDto field, TrackerLayoutLabelDto cascade, JsonNode node,
            JsonNode strVal, JiraRestClient restApi, ImporterSupport importer, ImportStatistics statistics,
            TrackerItemFieldHandler resolver) {
        TrackerChoiceOptionDto[] result = null;
        if (strVal != null && !strVal.isNull()) {
            String parentVal = StringUtils.trimToNull(strVal.asText());
            String childVal = null;
            // The text holds the parent and the child in one string, for example "Parent values:
            // Hardware(10000)Level 1 values: Disk(10001)". That splits into parent
            // "Hardware(10000)" and child "Disk(10001)".
            int sepIdx = StringUtils.indexOf(parentVal, "Level 1 values: ");
            if (sepIdx >= 0) {
                childVal = StringUtils.trimToNull(parentVal.substring(sepIdx + "Level 1 values: ".length()));
                parentVal = StringUtils.trimToNull(parentVal.substring(0, sepIdx));
            }
            if (StringUtils.startsWith(parentVal, "Parent values: ")) {
                parentVal = StringUtils.trimToNull(parentVal.substring("Parent values: ".length()));
            }
            // Once a textual record is present, the array always has two slots. Slot 0 is the
            // parent and slot 1 is the child, and either stays null if absent or unresolved.
            result = new TrackerChoiceOptionDto[2];
            if (parentVal != null) {
                // For the parent, only the text inside the last parentheses is kept, assuming the
                // closing parenthesis is the last character: "Hardware(10000)" becomes "10000".
                if ((sepIdx = parentVal.lastIndexOf('(')) >= 0) {
                    // Keep only the part within the last parentheses
                    parentVal = StringUtils.trimToNull(parentVal.substring(sepIdx + 1, parentVal.length() - 1));
                }
                // The cast assumes the resolver returns choice options for cascading fields.
                result[0] = (TrackerChoiceOptionDto) getHistoryNamedDto(project, tracker, field, parentVal, null,
                        restApi, importer, statistics, resolver);
            }
            if (childVal != null) {
                // For the child, the name before the parentheses is kept instead: "Disk(10001)"
                // becomes "Disk".
                if ((sepIdx = childVal.lastIndexOf('(')) >= 0) {
                    // Drop the trailing part in parentheses
                    childVal = StringUtils.trimToNull(childVal.substring(0, sepIdx));
                }
                result[1] = (TrackerChoiceOptionDto) getHistoryNamedDto(project, tracker, cascade, childVal, null,
                        restApi, importer, statistics, resolver);
            }
        }
        return result;
    }

    @Override
    protected void importItemFieldValues(final ProjectConfiguration project, final JiraTrackerSyncConfig tracker,
            final TrackerItemDto item, JsonNode fields, final JiraRestClient restApi,
            final ImporterSupport importer, final ImportStatistics statistics, final TrackerItemFieldHandler resolver) {
        final Map<Object, TrackerLayoutLabelDto> fieldMapping = tracker.getFieldMapping();
        if (fieldMapping != null && fieldMapping.size() > 0) {
            // Only remote fields that have a mapping entry are imported. All other keys in the
            // JSON are ignored.
            Iterator<Map.Entry<String, JsonNode>> it = fields.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();
                TrackerLayoutLabelDto field = fieldMapping.get(entry.getKey());
                if (field != null) {
                    importItemFieldValue(project, tracker, item, field, entry.getValue(), restApi, importer, statistics,
                            resolver);
                }
            }
        }
    }

    /**
     * Creates and returns a new (submitted) revision of the specified item (if the JIRA changelog is not empty).
     *
     * @param project
     *            the current {@link ProjectConfiguration}
     * @param tracker
     *            the current {@link JiraTrackerSyncConfig}
     * @param item
     *            the {@link TrackerItemDto}, which was modified
     * @param version
     *            the current item version (or first untracked item version had it not been imported)
     * @param node
     *            the remote JSON representation of changelog
     * @param restApi
     *            the associated {@link JiraRestClient}
     * @param importer
     *            the target {@link ImporterSupport} to use
     * @param statistics
     *            the imported work items to update
     * @param resolver
     *            the {@link TrackerItemFieldHandler} to use
     * @return the new item revision (if it has been modified since the last import) otherwise null
     */
    @Override
    protected TrackerItemRevisionDto importItemRevision(ProjectConfiguration project, JiraTrackerSyncConfig tracker,
            TrackerItemDto item, int version, JsonNode node, JiraRestClient restApi, ImporterSupport importer,
            ImportStatistics statistics, TrackerItemFieldHandler resolver) {
        TrackerItemRevisionDto result = null;
        if (node != null && node.isObject()) {
            JsonNode items = node.get("items");
            JsonNode metadata = node.get("historyMetadata");
            // The check short-circuits, so every changeset is imported on a full import. On an
            // incremental import, only changesets whose metadata marks them as written by this
            // same instance are skipped.
            if (!tracker.isIncremental()
                    || !StringUtils.equals(getString(metadata, "type"), "com.oblavel.codebeamer")
                    || !StringUtils.equals(getString(metadata.get("generator"), "id"), getCodeBeamerId())) {
                // Do not (re)import own changesets for incremental import
                if (items != null && items.isArray() && items.size() > 0) {
                    UserDto user = resolveUser(tracker, node.get("author"), restApi, importer, statistics);
                    Date date = getDate(node.get("created"), null);
                    // A revision needs both a resolved author with an id and a creation date.
                    // Otherwise nothing is created and only a warning is logged.
                    if (user != null && user.getId() != null && date != null) {
                        result = new TrackerItemRevisionConfiguration(item, version);
                        result.setSubmitter(user);
                        result.setSubmittedAt(date);
                        // Changes are keyed by field id and kept in insertion order. Several
                        // changelog entries touching the same field collapse into one history
                        // record through merge.
                        Map<Integer, TrackerItemHistoryConfiguration> fieldChanges = new LinkedHashMap<>(items.size());
                        for (final JsonNode entry : items) {
                            List<TrackerItemHistoryConfiguration> changes = importItemChanges(project, tracker, result,
                                    entry, restApi, importer, statistics, resolver);
                            if (changes != null && changes.size() > 0) {
                                for (final TrackerItemHistoryConfiguration change : changes) {
                                    if (change != null && change.getField() != null) {
                                        final TrackerItemHistoryConfiguration existing = fieldChanges
                                                .get(change.getField().getId());
                                        if (existing != null) {
                                            existing.merge(change);
                                        } else {
                                            fieldChanges.put(change.getField().getId(), change);
                                        }
                                    }
                                }
                            }
                        }
                        // This can be an empty list when no entry resolved to a field change.
                        result.setChanges(new ArrayList<>(fieldChanges.values()));
                    } else {
                        logger.warn("importTrackerItemRevision(): Could not resolve author and/or date of the JIRA issue #"
                                + getRemoteId(item) + " changelog: " + node);
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void importItemHistory(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item,
            int firstRevision, JsonNode node, JiraRestClient restApi, ImporterSupport importer,
            ImportStatistics statistics, TrackerItemFieldHandler resolver) {
        if (item != null && node != null) {
            if (node.isObject()) {
                // Very likely we are dealing with chunked results
                int start = getInt(node.get("startAt"), null);
                int page = getInt(node.get("maxResults"), null);
                int total = getInt(node.get("total"), null);
                // The loop adds the previous page size before switching to 50. For example, with
                // startAt 0, maxResults 100 and total 120, the second request asks for
                // startAt=100&maxResults=50.
                for (; start < total; start += page) {
                    if (start > 0) {
                        // First JSON node was already provided, we need to go and re-query JIRA
                        // pages of the field changes (if necessary)
                        page = 50;
                        node = restApi.getForObject("/rest/api/2/issue/" + getRemoteId(item) + "/changelog?startAt="
                                + start + "&maxResults=" + page, JsonNode.class);
                    }
                    super.importItemHistory(project, tracker, item, JIRA_REV_ID_IDX,
                            node.get("histories"), restApi, importer, statistics, resolver);
                }
            } else {
                super.importItemHistory(project, tracker, item, JIRA_REV_ID_IDX, node, restApi,
                        importer, statistics, resolver);
            }
            List<TrackerItemRevisionDto> revisions = tracker.getTrackerItemRevisions();
            // The item is updated only if this import appended revisions beyond firstRevision. The
            // last revision gives the item its version and modifier.
            if (revisions != null && revisions.size() > firstRevision) {
                // Set up item most recent version and modifier
                TrackerItemRevisionDto lastRevision = revisions.get(revisions.size() - 1);
                item.setVersion(lastRevision.getVersion());
                item.setModifier(lastRevision.getSubmitter());
                if (item.getSubmitter() == null) {
                    // The reporter field id comes from configuration. Without it, the submitter
                    // stays unset.
                    Integer reporterFieldId = NumberUtils.createInteger(getProperty("field.reporter", null));
                    if (reporterFieldId != null) {
                        // Revisions are scanned from oldest to newest. The first reporter change
                        // whose old value is a user reference supplies the submitter: "[USER:42]"
                        // gives user id 42.
                        for (int i = firstRevision; i < revisions.size(); ++i) {
                            TrackerItemHistoryEntryDto reporterChange = revisions.get(i).getChange(reporterFieldId);
                            if (reporterChange != null && StringUtils.startsWith(reporterChange.getOldValue(), "[USER:")) {
                                item.setSubmitter(importer
                                        .getUserReference(Integer.valueOf(StringUtils.substringBetween(
                                                reporterChange.getOldValue(), "[USER:", "]")), null));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the tracker field
     *
     * @param key
     *            the JIRA field key
     * @param meta
     *            the field meta data from the JIRA REST API
     * @param config
     *            the mapping collected during configuration
     * @return the {@link TrackerLayoutLabelDto}
     */
    protected TrackerLayoutLabelDto getField(String key, JsonNode meta, Properties config) {
        TrackerLayoutLabelDto field = null;
        if (meta != null && meta.isObject()) {
            String property = key;
            String name = getString(meta, "name");
            JsonNode schema = meta.get("schema");
            // The schema node is dereferenced without a null check. Custom fields are looked up by
            // their REST-style name, and system fields by their key.
            boolean custom = schema.has("custom");
            String format = StringUtils.defaultString(getString(schema.get(custom ? "custom" : "system"), null));
            if (custom) {
                property = TrackerItemFieldHandler.toRestFieldName(name);
            }
            // Keys without a "field.<property>" entry map to target id 99999. A configured
            // non-numeric value gives -1, and then no field is returned.
            int targetId = NumberUtils.toInt(config.getProperty("field." + property, "99999"), -1);
            if (targetId >= 0) {
                int type = -1;
                String typeName = getString(schema, "type");
                boolean multiple = StringUtils.equalsIgnoreCase(typeName, "array");
                String refType = null;
                if (multiple) {
                    // Multi value field: use the "items" type from the schema
                    typeName = getString(schema, "items");
                }
                if (custom) {
                    // A custom field type can be overridden by the property "<format with ':'
                    // replaced by '.'>.type".
                    typeName = config.getProperty(format.replace(':', '.') + ".type", typeName);
                }
                String fldType = config.getProperty("field.type." + typeName);
                if (fldType != null) {
                    // A type mapping of the form "7,<refType>[,<qualifier>]" becomes a reference
                    // field with a reference filter built below.
                    if (fldType.startsWith("7,")) {
                        type = 6;
                        refType = StringUtils.trimToNull(fldType.substring(2));
                    }
                    else {
                        type = NumberUtils.toInt(fldType, -1);
                    }
                }
                // If no usable type was mapped, any field with allowed values or a select/radio
                // format falls back to type 6.
                if (type <= 0 && (meta.has("allowedValues")
                        || StringUtils.endsWith(format, "radiobuttons") || StringUtils.endsWith(format, "select"))) {
                    type = 6;
                }
                field = new TrackerLayoutLabelDto(targetId);
                field.setName(name);
                field.setDescription(getString(meta, "description"));
                field.setInputType(type);
                // Custom types outside the built-in plugin prefix must be listed in
                // "supported.custom.types". An entry ending in "*" matches by prefix, and any
                // other entry must match exactly. Unlisted types are flagged as "notSupported",
                // not dropped.
                if (custom && !StringUtils.startsWith(format, "com.atlassian.jira.plugin.system.customfieldtypes:")) {
                    boolean supported = false;
                    String supportedTypes = config.getProperty("supported.custom.types");
                    if (supportedTypes != null) {
                        StringTokenizer parser = new StringTokenizer(supportedTypes, ",");
                        String supportedType;
                        while (parser.hasMoreTokens()) {
                            supportedType = StringUtils.trimToNull(parser.nextToken());
                            if (supportedType != null) {
                                if (supportedType.endsWith("*")) {
                                    if (StringUtils.startsWith(format, supportedType.substring(0, supportedType.length() - 1))) {
                                        supported = true;
                                        break;
                                    }
                                } else if (supportedType.equals(format)) {
                                    supported = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (! supported) {
                        field.setAttribute("notSupported", Boolean.TRUE);
                    }
                }
                if (getBoolean(meta, "required")) {
                    field.setRequired(Boolean.TRUE);
                }
                if (multiple) {
                    field.setMultipleSelection(Boolean.TRUE);
                }
                field.setAttribute("key", key);
                field.setAttribute("format", format);
                if (type == 5) {
                    // Group-typed members get flag 4, all other members get flag 2.
                    field.setFlags(StringUtils.equalsIgnoreCase(typeName, "group")
                        ? 4 : 2);
                }
                else if (type == 0 || type == 10) {
                    if (StringUtils.equals(format, "environment")) {
                        type = 10;
                        field.setInputType(type);
                    }
                    else if (StringUtils.endsWith(format, "url")) {
                        type = 10;
                        field.setInputType(type);
                        field.setAttribute("containsURL", Boolean.TRUE);
                    }
                    else if (StringUtils.endsWith(format, "textarea")) {
                        field.setCols(60);
                        field.setRows(4);
                    }
                }
                else if (type == 2) {
                    // A numeric field keeps type 2 for float formats and switches to 1 for int
                    // formats.
                    if (StringUtils.endsWith(format, "float")) {
                        type = 2;
                        field.setInputType(type);
                    }
                    else if (StringUtils.endsWith(format, "int")) {
                        type = 1;
                        field.setInputType(type);
                    }
                    field.setMaxValue("100000000000000");       // Upper limit of the field value
                }
                if (refType != null) {
                    String qualifier = null;
                    // The qualifier is whatever follows the first comma. The part before it must
                    // be numeric, or Integer.valueOf throws NumberFormatException.
                    int sepIdx = refType.indexOf(',');
                    if (sepIdx > 0) {
                        qualifier = StringUtils.trimToNull(refType.substring(sepIdx + 1));
                        refType = StringUtils.trimToNull(refType.substring(0, sepIdx));
                    }
                    field.setReferenceFilters(Collections.singletonList(
                            new ReferenceFilterDto(null, qualifier, Integer.valueOf(refType), null, null, 0)));
                }
            }
        }
        return field;
    }

    /**
     * Returns the attribute to import from the JIRA item meta data.
     *
     * @param restApi
     *            the associated {@link JiraRestClient}
     * @param projectId
     *            the remote project ID to import items from
     * @param issueTypeId
     *            the remote issue type ID
     * @param key
     *            the JIRA field key
     * @param meta
     *            the JIRA field meta data
     * @param config
     *            the mapping collected during configuration
     * @return the {@link TrackerLayoutLabelDto} to import into the target tracker
     */
    protected TrackerLayoutLabelDto getAttributeToImport(JiraRestClient restApi, final Integer projectId,
            final Integer issueTypeId, final String key, JsonNode meta, Properties config) {
        TrackerLayoutLabelDto field = getField(key, meta, config);
        // Only fields accepted by the target-field predicate are returned. Otherwise the result is
        // null.
        if (field != null && JiraImportController.PossibleJiraTargetFields.apply(field)) {
            int type = field.getInputType();
            // Reset the id of the field
            field.setId(null);
            field.setInputType(type);
            // Mark the field editable if JIRA allows to set it
            JsonNode operations = meta.get("operations");
            if (operations != null && operations.isArray() && operations.size() > 0) {
                for (final JsonNode operation : operations) {
                    // The field is editable only if JIRA lists a textual "set" operation.
                    if (operation != null && operation.isTextual() && "set".equals(operation.asText())) {
                        field.setAttribute("editable", Boolean.TRUE);
                        break;
                    }
                }
            }
            // JIRA fields can have predefined values. Let's get them
            if (type == 6 || meta.has("allowedValues")) {
                boolean status = "status".equals(key);
                JsonNode options = meta.get("allowedValues");
                if (options == null) {
                    // Maybe it is defined at the status, priority or resolution level
                    if (status) {
                        // Status options are not in the field metadata. They are read per issue
                        // type from the project statuses.
                        options = getIssueTypeMetaData(restApi.getForObject("/rest/api/2/project/{projectId}/statuses",
                                JsonNode.class, projectId), "statuses").get(issueTypeId);
                    } else if ("priority".equals(key)) {
                        options = restApi.getForObject("/rest/api/2/priority", JsonNode.class);
                    } else if ("resolution".equals(key)) {
                        options = restApi.getForObject("/rest/api/2/resolution", JsonNode.class);
                    }
                }
                if (options != null && options.isArray() && options.size() > 0) {
                    List<TrackerChoiceOptionDto> optionList = new ArrayList<TrackerChoiceOptionDto>(options.size());
                    boolean cascading = StringUtils.endsWith(field.getString("format"), "cascadingselect");
                    // TreeMaps keep the nested options sorted by name.
                    Map<String, Set<Object>> dependencies = cascading ? new TreeMap<String, Set<Object>>() : null;
                    Map<String, TrackerChoiceOptionDto> nestedOptions = cascading ? new TreeMap<String, TrackerChoiceOptionDto>() : null;
                    for (final JsonNode node : options) {
                        TrackerChoiceOptionDto option = status ? getStatus(node) : getChoiceOption(node);
                        if (option != null && option.getName() != null) {
                            optionList.add(option);
                            if (cascading) {
                                JsonNode children = node.get("children");
                                if (children != null && children.isArray() && children.size() > 0) {
                                    // Yes, it is a cascade select field
                                    final Object optionKey = (option.getId() != null) ? option.getId() : option.getName();
                                    for (final JsonNode child : children) {
                                        TrackerChoiceOptionDto nestedOption = getChoiceOption(child);
                                        if (nestedOption != null && nestedOption.getName() != null) {
                                            // Child options are deduplicated by name across all
                                            // parents, and the first occurrence wins with its id
                                            // cleared. The dependency set collects every parent
                                            // that offers that name.
                                            Set<Object> depends = dependencies.get(nestedOption.getName());
                                            if (depends == null) {
                                                nestedOption.setId(null);
                                                nestedOptions.put(nestedOption.getName(), nestedOption);
                                                dependencies.put(nestedOption.getName(),
                                                        depends = new HashSet<Object>(options.size()));
                                            }
                                            depends.add(optionKey);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (optionList.size() > 0) {
                        field.setAttribute("options", optionList);
                    }
                    if (cascading && nestedOptions.size() > 0) {
                        List<TrackerChoiceOptionDto> nestedList = new ArrayList<TrackerChoiceOptionDto>(
                                nestedOptions.size());
                        for (Map.Entry<String, TrackerChoiceOptionDto> nested : nestedOptions.entrySet()) {
                            TrackerChoiceOptionDto option = nested.getValue();
                            Set<Object> depends = dependencies.get(nested.getKey());
                            if (depends != null && depends.size() > 0) {
                                option.setAttribute("depends", depends);
                            }
                            nestedList.add(option);
                        }
                        // Append the child field as nested
                        TrackerLayoutLabelDto nestedChoice = new TrackerLayoutLabelDto(field);
                        nestedChoice.setName(getCascadingLabel(field.getLabel()));
                        nestedChoice.setListable(Boolean.FALSE);
                        nestedChoice.setMultipleSelection(Boolean.FALSE);
                        nestedChoice.setAttribute("key", key + "_cascade");
                        nestedChoice.setAttribute("depends", key);
                        nestedChoice.setAttribute("options", nestedList);
                        field.setAttribute("nested", nestedChoice);
                        field.setMultipleSelection(null);
                    }
                }
            }
            // Team field: use the team options
            else if (TrackerTypeDto.TEAM.equals(getTrackerItemType(null, field, null))){
                List<TrackerChoiceOptionDto> optionList = getTeamOptions(restApi);
                if (optionList != null && optionList.size() > 0) {
                    field.setAttribute("options", optionList);
                }
            }
        } else {
            field = null;
        }
        return field;
    }

	protected static boolean isMappable(TrackerLayoutLabelDto field) {
		if (field != null && field.getId() != null) {
			switch (field.getId()) {
				case 8:
				case 9:
				case 31: {
					return false;
				}
				case 19: {
					return true;
				}
				default:
					return !field.isTable() && !TrackerLayoutLabelDto.notMapableFields.contains(field.getId());
			}
		} else {
			return false;
		}
	}

	/** Imports the field list. */
	@Override
	protected Map<Object,TrackerLayoutLabelDto> importFields(JiraTrackerSyncConfig tracker, Set<Integer> customStatus, JsonNode node, boolean bidirect, Properties config) {
		Map<Object,TrackerLayoutLabelDto> result = Collections.emptyMap();
		if (node != null && node.isObject() && node.size() > 0) {
			int nextOffset = 10; //first offset unoccupied by current fields;
			int nextCustomIdx = 0; //first free (next unused) custom field index
			int nextChoiceIdx = 0; //first free (next unused) choice field index
			int nextTableIdx = 0;
			List<TrackerLayoutLabelDto> fields = tracker.getFields();
			Map<String, TrackerLayoutLabelDto> fieldArtifacts = new HashMap<String, TrackerLayoutLabelDto>(fields.size());	//tracker fields that have a 'Jira ID' attribute, by that attribute
			Map<String, TrackerLayoutLabelDto> idleFields = new HashMap<String, TrackerLayoutLabelDto>(16);	//mappable tracker fields without 'Jira ID', by REST field name (reused instead of creating new fields)

			//first map current tracker fields
			for (TrackerLayoutLabelDto field : fields) {
				if (field != null && field.getId() != null) {
					// The choice index is raised for every field, not only choice fields, so a new
					// choice field never reuses an index already taken.
					nextChoiceIdx = Math.max(nextChoiceIdx, TrackerLayoutLabelDto.getChoiceFieldIndex(field.getId()) + 1);
					if (TrackerLayoutLabelDto.isUserDefined(field.getId())) {
						nextCustomIdx = Math.max(nextCustomIdx, TrackerLayoutLabelDto.getCustomFieldIndex(field.getId()) + 1);
					} else if (TrackerLayoutLabelDto.isTable(field.getId())) {
						nextTableIdx = Math.max(nextTableIdx, TrackerLayoutLabelDto.getTableIndex(field.getId()) + 1);
					}
					// Offsets of 9000 and above are ignored so fields placed far down do not push
					// new fields past them; new fields start 10 after the highest lower offset,
					// e.g. offsets 10, 40 and 9500 give nextOffset 50.
					if (field.getOffset() != null && field.getOffset().intValue() < 9000) {
						nextOffset = Math.max(nextOffset, field.getOffset().intValue() + 10);
					}
					// Fields carrying a "Jira ID" attribute were created by an earlier import;
					// they are kept only if the Jira field is still reported, otherwise they may
					// be removed at the end.
					String jiraKey = field.getString("Jira ID");
					if (jiraKey != null) {
						fieldArtifacts.put(jiraKey, field);
					} else if (isMappable(field)) {
						// Mappable fields without a "Jira ID" are reused before any new custom
						// field is created, keyed by their REST field name.
						idleFields.put(TrackerItemFieldHandler.getRestFieldName(field), field);
					}
				}
			}
			//reference to the project, used for unqualified reference filters of new fields
			ReferenceDto<?> project = new ReferenceAdapter<>(tracker.getTracker().getProject(), null);

			//map the remaining Jira field IDs to Codebeamer field IDs
			Map<Integer, TrackerLayoutLabelDto> fieldExport = new HashMap<Integer, TrackerLayoutLabelDto>(32); //maps codebeamer field IDs to Jira fields
			TrackerLayoutLabelDto field;
			result = new HashMap<Object,TrackerLayoutLabelDto>(node.size());

			//check if any default fields required by Config
			String defaultFields = StringUtils.trimToNull(config.getProperty("default.fields"));
			if (defaultFields != null) {
				StringTokenizer parser = new StringTokenizer(defaultFields, ",");
				while (parser.hasMoreTokens()) {
					String fieldName = StringUtils.trimToNull(parser.nextToken());
					if (fieldName != null) {
						int fieldId = NumberUtils.toInt(config.getProperty("field." + fieldName, "-1"), -1);
						// A negative or missing "field.<name>" property resolves to -1 and skips
						// the name; only fields that already exist on the tracker are mapped, none
						// are created here.
						if (fieldId >= 0 && (field = tracker.getField(fieldId)) != null) {
							//configured default field exists --> map it by its name
							result.put(fieldName, field);
							if (bidirect) {
								TrackerLayoutLabelDto jiraField = field.clone();
								jiraField.setId(null);
								jiraField.setName(fieldName);
								jiraField.setInputType(field.getInputType());
								fieldExport.put(field.getId(), new ReadOnlyLayoutLabelDto(jiraField));
							}
							if (field.getAccessCtrl() == null || field.getAccessCtrl().intValue() == 2)	{
								//is it restricted by default (in set Role/field level defaults)?
								TrackerLayoutLabelDto unsetDefaults = tracker.getDefaultsPerField(null).get(field.getId());
								if (unsetDefaults == null || unsetDefaults.getAccessPermissions() == null || unsetDefaults.getAccessPermissions().isEmpty()) {
									field.setAccessCtrl(0); //no restrictions
									// An unrestricted default field skips the per-status
									// permission step below; continue moves on to the next
									// configured field name.
									continue;
								}
								if (customStatus != null && customStatus.size() > 0) {
									for (Integer statusId : customStatus) {
										tracker.setFieldAccessPerms(field, statusId, Collections.singletonList(TrackerLayoutLabelDto.DEFAULT_PERMS));
									}
								}
							}
						}
					}
				}
			}
			//import all other fields...
			Iterator<Map.Entry<String, JsonNode>> it = node.fields();
			while (it.hasNext()) {
				Map.Entry<String, JsonNode> fieldDef = it.next();
				TrackerLayoutLabelDto spec = getField(fieldDef.getKey(), fieldDef.getValue(), config);
				if (spec == null || Boolean.TRUE.equals(spec.getHidden())) continue;

				//lets grab a few information then sanitize/initialize the spec object...
				String key  	 = fieldDef.getKey();
				Integer target 	 = spec.getId();
				String  label   = spec.getLabel();
				int inputType  = spec.getInputType();
				String format  = spec.getString("format");
				// The spec keeps only the Jira-side description; its target ID is saved in target
				// before being cleared.
				spec.setId(null); //spec only describes the Jira field
				spec.setInputType(inputType);

				// For "versions", an item-referencing "Detected in" field replaces the target from
				// getField.
				if (StringUtils.equals(key, "versions")) {
					//special case: prefer the 'Detected in' field if it refers to items
					TrackerLayoutLabelDto detectedIn = tracker.getFieldByName("Detected in");
					if (detectedIn != null && EntityCache.TRACKER_ITEM_TYPE.equals(detectedIn.getReferenceType())) {
						target = detectedIn.getId(); //use "Detected in' instead of the default Version mapping
					}
				}
				field = tracker.getField(target);//resolve target ID to create maps...
				if (field != null) {
					//field already exists
					if (StringUtils.startsWith(key, "customfield_") && field.getInputType() != inputType) {
						//type mismatch in user mapping
						if (TrackerItemFieldHandler.TEAM_LABEL_ID.equals(field.getId()) && inputType == 5) {
							//re-purpose the Team field for this choice field
							field.setInputType(inputType);
							field.setReferenceFilters(null);
						} else if ((field.isNumericField() && (inputType == 1 || inputType == 2))
								|| (field.isTextField() && inputType != 5 && inputType != 6 && inputType != 7 && inputType != 12)) {
							//safe to import this CF
						} else {
							//cannot import this CF --> drop it to prevent damage!
							field = null;
						}
					}
				} else if (NEW_CUSTOM_FLD.equals(target) && inputType >= 0 && //create a new CF field for this:
						(field = fieldArtifacts.get(key)) == null && (field = idleFields.get(TrackerItemFieldHandler.toRestFieldName(spec.getName()))) == null) { //try to not create field if this field have already been created (use it instead)

					// Multiple-selection value types become a table with one column; choices use
					// the choice index range; everything else takes a plain custom field index.
					boolean table = Boolean.TRUE.equals(spec.getMultipleSelection()) && TrackerSyncConfigurationDto.isValueType(inputType);
					boolean choice = inputType == 5 || inputType == 6 || inputType == 7;
					int id = table ? TrackerLayoutLabelDto.getTableId(nextTableIdx++) :
							choice ? TrackerLayoutLabelDto.getChoiceFieldId(nextChoiceIdx++) :
								TrackerLayoutLabelDto.getCustomFieldId(nextCustomIdx++);

					//this is actually a new CF that we create now on tracker...
					field = spec.clone(); //create a copy of the spec
					field.setId(id);
					field.setTracker(tracker.getTracker());
					field.setOffset(nextOffset);
					nextOffset += 10;
					// These attributes describe the Jira spec and are cleared so they are not
					// stored on the new tracker field.
					field.clearAttribute("key");
					field.clearAttribute("depends");
					field.clearAttribute("target");
					field.clearAttribute("options");
					if (field.getListable() == null) {
						field.setListable(Boolean.FALSE);
					}
					if (field.getAccessCtrl() == null) {
						field.setAccessCtrl(0);
					}
					if (field.getReferenceFilters() != null) {
						for (ReferenceFilterDto reference : field.getReferenceFilters()) {
							if (reference != null && reference.getReference() == null) {
								// Unqualified reference filters would not be tied to a project, so
								// they are bound to this tracker's project.
								reference.setReference(project); //always assume qualified project;
							}
						}
					}
					field.setAttribute("Jira ID", key);
					// A table field holds its type in the column, so the table's own value type is
					// cleared after the column is built.
					if (table) {
						//create single default column for new multiple selection fields
						TrackerLayoutLabelDto column = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getTableColumnId(field.getTableIndex(), 0));
						column.setTracker(tracker.getTracker());
						column.setInputType(inputType);
						column.setLabel(StringUtils.capitalize(TrackerLayoutLabelDto.getTypeName(inputType)));
						column.setOffset(0);
						column.setAccessCtrl(0);
						field.setValueType(null);
						field.setTableColumns(Collections.singletonList(column));
					}
					fields.add(field);
				}

				//actually do update the field
				if (field != null && field.getId() != null) {
					// Fields mapped to proxies get no local updates but are still added to the
					// mapping and the export.
					if (!JiraTrackerSyncConfig.PROXIES.containsKey(field.getId())) { //field does not map to proxy
						field.setDescription(spec.getDescription());
						if (field.getId().intValue() == 32) {
							field.setLabel(label);	//use Jira label on this field
						} else {
							field.setRequired(spec.getRequired());
						}

						//update non user-defined fields!
						if (isMappable(field)) {
							// Once an idle field is mapped it must not be offered again as a reuse
							// candidate for a later Jira field.
							idleFields.remove(TrackerItemFieldHandler.getRestFieldName(field));	//since we map new field, forget fallback list
							if (field.getId().intValue() != 19) { //field 19 keeps its label
								field.setLabel(label);
							}
						}

						//...and update user-defined fields' options as needed!
						if (field.isTable()) {
							field.setAttribute("header", Boolean.FALSE);
							List<TrackerLayoutLabelDto> columns = field.getTableColumns();
							if (columns != null && columns.size() > 0) {
								//columns are not exported
								for (TrackerLayoutLabelDto column : columns) {
									// A null value marks table columns as not exported in
									// bidirectional sync.
									fieldExport.put(column.getId(), null);
								}
							}
						} else if (field.isChoiceField()) {
							//import choice options
							importChoiceOptions(tracker, field.getId(), getChoiceOptions(fieldDef.getValue().get("allowedValues")), config);
							//support cascading options (in 2 fields on tracker)
							if (StringUtils.endsWith(format, "cascadingselect")) {
								//child field may already exist on the tracker
								TrackerLayoutLabelDto cascade = fieldArtifacts.remove(key + "_cascade");
								if (cascade == null) {
									//create CF for selecting child options
									cascade = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(nextChoiceIdx++));
									cascade.setAttribute("Jira ID", key + "_cascade");
									cascade.setTracker(tracker.getTracker());
									cascade.setInputType(inputType);
									cascade.setLabel(getCascadingLabel(label));
									cascade.setOffset(nextOffset);
									cascade.setHidden(Boolean.TRUE);//this field is hidden by default
									cascade.setListable(Boolean.FALSE);
									cascade.setSameAccessAsField(field.getId()); //same access as the parent
									// The parent ID is stored in cols so the hidden child field is
									// linked back to its parent choice field.
									cascade.setCols(field.getId());
									nextOffset += 10; //reserve the next space as well if needed
									fields.add(cascade);
								}
								field.setAttribute("cascade", cascade.getId());//link parent to child
								// The child options depend on one parent value, so the parent must
								// be single selection.
								field.setMultipleSelection(Boolean.FALSE);	//force parent to be single selection
								configureCascadingSelect(tracker, field, cascade, fieldDef.getValue().get("allowedValues"), config);

								if (bidirect) {
									TrackerLayoutLabelDto nestedChoice = new TrackerLayoutLabelDto();
									nestedChoice.setName(key + "_cascade");
									nestedChoice.setInputType(6);
									fieldExport.put(cascade.getId(), nestedChoice);
								}
							}
						} else if (field.isUserDefined() || field.isTableColumn()) {
							//import modifiers for JIRA_NUMBER and JIRA_STRING types:
							if (field.isNumericField()) {
								field.setMaxValue(spec.getMaxValue());
							} else if (field.isTextField() && StringUtils.endsWith(format, "url")) {
								field.setAttribute("containsURL", Boolean.TRUE);
							}
						}
						//reset defaults (if there haven't been added defaults yet)
						if ((field.getAccessCtrl() == null || field.getAccessCtrl().intValue() == 2) && customStatus != null && customStatus.size() > 0) {
							//if no restrictions were set apply the default permissions per custom status
							for (Integer statusId : customStatus) {
								tracker.setFieldAccessPerms(field, statusId, Collections.singletonList(TrackerLayoutLabelDto.DEFAULT_PERMS));
							}
						}

					} //end field does not map to proxy
					// This mapping runs for proxy and local fields alike.
					tracker.addFieldMapping(spec, field, result, false);
					if (bidirect) {
						fieldExport.put(field.getId(), spec);//memorized for bidirectional export
					}
					// Removing the key marks the field as alive so the cleanup below keeps it.
					fieldArtifacts.remove(key); //this field is alive do NOT remove it
				}
			}
			if (fieldArtifacts.size() > 0) {
				//there are Jira fields in the current tracker that have not been collected above --> lets check if we can remove any
				for (TrackerLayoutLabelDto jiraField : fieldArtifacts.values()) {
					// Only IDs above 100 are removed, so fields with IDs up to 100 stay even if
					// Jira no longer reports them.
					if (jiraField.getId().intValue() > 100) {
						fields.remove(jiraField); //Jira field no longer present --> remove it
					}
				}
			}

			// This 'Jira ID' field must always exist
			field = tracker.getFieldByName("Jira ID");
			// The offset is reserved before the field is created, so it lands 10 past the last
			// used offset.
			if (field == null) {
				nextOffset += 10; //reserve the next space as well if needed
				field = addJiraIdField(tracker, fields, nextCustomIdx++, nextOffset);//create new field
			}
			result.put("id", field);
			// This 'Jira Key' field must always exist
			field = tracker.getFieldByName("Jira Key");
			// The key field is built the same way as the ID field and then relabelled as a string
			// field.
			if (field == null) {
				nextOffset += 10; //reserve the next space as well if needed
				field = addJiraIdField(tracker, fields, nextCustomIdx++, nextOffset);//create new field
				field.setInputType(0);
				field.setLabel("Jira Key");
				field.setDescription("The original Jira Issue Key");
				field.setTitle(null);
				field.setHidden(null);
			}
			result.put("key", field);

			//customize common/ignored field settings...
			tracker.setImportingUsers(true);
			tracker.setImportingGroups(true);
			tracker.setImportingRoles(true);
			tracker.setImportingReference(EntityCache.TRACKER_ITEM_TYPE, TrackerImportConfigurationDto.EPIC_QUALIFIER, true); //always convert epic-name values
			tracker.setImportingReference(EntityCache.TRACKER_ITEM_TYPE, TrackerImportConfigurationDto.VERSION_QUALIFIER, true); //always convert version values
			tracker.setImportingReference(EntityCache.TRACKER_ITEM_TYPE, TrackerImportConfigurationDto.COMPONENT_QUALIFIER, true); //always convert components values
			//default association mapping
			tracker.setAssocMapping("*", new AssociationImportConfiguration(null, null));
			//customize values
			result.put("comment", TrackerImportConfigurationDto.COMMENTS);
			result.put("attachment", TrackerImportConfigurationDto.ATTACHMENTS);
			result.put("changelog", TrackerImportConfigurationDto.HISTORY);
			result.put("worklog", TrackerImportConfigurationDto.WORKLOG);

			//configure Jira-compatible export for comments, attachments and worklog as well
			if (bidirect) {
				TrackerLayoutLabelDto comments = new TrackerLayoutLabelDto();
				comments.setName("comment");
				TrackerLayoutLabelDto attachments = new TrackerLayoutLabelDto();
				attachments.setName("attachment");
				TrackerLayoutLabelDto worklog = new TrackerLayoutLabelDto();
				worklog.setName("worklog");

				//remember what was mapped, too
				fieldExport.put(TrackerImportConfigurationDto.COMMENTS.getId(), new ReadOnlyLayoutLabelDto(comments));
				fieldExport.put(TrackerImportConfigurationDto.ATTACHMENTS.getId(), new ReadOnlyLayoutLabelDto(attachments));
				fieldExport.put(TrackerImportConfigurationDto.WORKLOG.getId(), new ReadOnlyLayoutLabelDto(worklog));

				//fields listed in 'single.user.fields' are restricted to a single selection
				String singleUserFields = StringUtils.trimToNull(config.getProperty("single.user.fields"));
				if (singleUserFields != null) {
					StringTokenizer parser = new StringTokenizer(singleUserFields, ",");
					while (parser.hasMoreTokens()) {
						String fieldName = StringUtils.trimToNull(parser.nextToken());
						// Only names already in the result map are changed, so unknown names in
						// "single.user.fields" are ignored.
						if (fieldName != null && (field = result.get(fieldName)) != null) {
							field.setMemberType(2);
							field.setMultipleSelection(Boolean.FALSE); //and do this as single-choice
						}
					}
				}
			}
			// The field list, mapping and export are stored only when node is a non-empty object;
			// otherwise the tracker is left unchanged and an empty map is returned.
			tracker.setFields(fields);
			tracker.setFieldMapping(result);
			tracker.setFieldExport(fieldExport);
		}
		return result;
	}

	/** Sets up Resolution field (mainly; but also accessibility of Resolved/unResolved fields in general). */
	protected void setupTrackerResolution(JiraTrackerSyncConfig tracker, Integer fieldId, Collection<RoleDto> roles) {
		//customize fixed/predefined fields...
		TrackerLayoutLabelDto resolution = tracker.getField(fieldId);
		// A null fieldId or a field not on the tracker leaves the tracker unchanged.
		if (resolution == null) {
			return; //cannot update something not existing
		}
		//Resolution is not enforced
		resolution.setRequired(null);
		// Access control 2 makes the global read-only permissions below and the per-status
		// settings take effect.
		resolution.setAccessCtrl(2);

		//Resolution is read-only by default and writable in resolved statuses
		List<AccessPermissionDto> readOnlyPerms = new ArrayList<AccessPermissionDto>(roles.size());
		List<AccessPermissionDto> readWritePerms = new ArrayList<AccessPermissionDto>(roles.size());
		for (RoleDto role : roles) {
			readOnlyPerms.add(new AccessPermissionDto(role, 1));
			readWritePerms.add(new AccessPermissionDto(role, 3));
		}
		tracker.setFieldAccessPerms(resolution, null, readOnlyPerms); //on global level...
		//statuses decide if the field is required or not
		Map<Object, TrackerChoiceOptionDto> statusOptions = tracker.getChoiceOptions(TrackerItemFieldHandler.STATUS_LABEL_ID);
		if (statusOptions != null && statusOptions.size() > 0) { //update flags!
			TrackerLayoutLabelDto statusSpecific = null;
			for (Map.Entry<Object, TrackerChoiceOptionDto> statusOption : statusOptions.entrySet()) {
				// Only Integer keys are real status options; other keys in the map are skipped.
				if (statusOption.getKey() instanceof Integer) {
					TrackerChoiceOptionDto status = statusOption.getValue();
					if (TrackerItemDto.Flag.Resolved.check(status.getFlags())) {
						statusSpecific = tracker.getStatusSpecificSettings(resolution, status.getId());
						statusSpecific.setRequired(Boolean.TRUE);
						statusSpecific.setAccessPermissions(readWritePerms);
					} else {
						// Non-resolved statuses only reset settings that already exist; none are
						// created for them.
						statusSpecific = tracker.getDefaultsPerField(status.getId()).get(resolution.getId());
						if (statusSpecific != null) {
							statusSpecific.setRequired(Boolean.FALSE);
							statusSpecific.setAccessPermissions(null);
						}
					}
				}
			}
			//clear it on transitions leaving a resolved status
			List<WorkflowTransitionDto> transitions = tracker.getTransitions();
			if (transitions != null && transitions.size() > 0) {
				TrackerLayoutLabelDto clearResolution = new TrackerLayoutLabelDto();
				clearResolution.setId(resolution.getId());
				clearResolution.setFlags(FieldUpdateOp.Clear.ordinal());
				clearResolution.setRequired(Boolean.TRUE);
				List<TrackerLayoutLabelDto> fieldUpdates = Collections.singletonList(clearResolution);
				for (WorkflowTransitionDto transition : transitions) {
					//mark transition that it needs to clear 'resolution' when moving away from 'Resolved' status!
					TrackerChoiceOptionDto fromStatus = statusOptions.get(transition.getFromStatusId());
					TrackerChoiceOptionDto toStatus = statusOptions.get(transition.getToStatusId());
					// Only transitions from a resolved to a non-resolved status clear the
					// resolution; transitions between two resolved statuses keep it.
					if (fromStatus != null && TrackerItemDto.Flag.Resolved.check(fromStatus.getFlags()) && toStatus != null &&
							!TrackerItemDto.Flag.Resolved.check(toStatus.getFlags())) {
						List<WorkflowActionDto> actions  = transition.getActions();
						if (actions != null && actions.size() > 0) {
							boolean exists = false;
							for (WorkflowActionDto action : actions) {
								// The check stops a repeated run from adding a second identical
								// selfUpdates action.
								if (action != null && "selfUpdates".equals(action.getName()) && action.hasFieldUpdate(clearResolution)) {
									exists = true;
									break; //field update have already been added
								}
							}
							if (!exists) {
								//add resolution field update to allow clearing it when moving out of it...
								actions = new ArrayList<WorkflowActionDto>(actions);
								actions.add(new WorkflowActionDto("selfUpdates", (byte)0, null, null, fieldUpdates));
								transition.setActions(actions);
							}
						} else {
							//create selfUpdates action
							transition.setActions(Collections.singletonList(new WorkflowActionDto("selfUpdates", (byte)0, null, null, fieldUpdates)));
						}
					}
				}
			}
		}
	}

	@Override
	protected NamedDto resolveNamedDto(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item, TrackerLayoutLabelDto field, JsonNode value, JiraRestClient restApi, ImporterSupport importer, ImportStatistics statistics, TrackerItemFieldHandler resolver) throws Exception {
		NamedDto result = null;
		if (value != null && value.isObject()) {
			// The "self" URL names the kind of entity. For example
			// ".../rest/api/2/user?username=x" gives "/user?username=x", and the prefix checks
			// below dispatch on that.
			String self = StringUtils.substringAfter(getString(value.get("self"), null), "/rest/api/2");
			if (StringUtils.startsWith(self, "/group")) {
                UserGroup group = resolveGroup(tracker, value, restApi, importer, statistics);
                result = group != null ? group.getAttributes() : null;
			} else if (StringUtils.startsWith(self, "/user")) {
				result = resolveUser(tracker, value, restApi, importer, statistics);
			} else if (StringUtils.startsWith(self, "/project/")) {
				result = resolveProject(value, importer);
			} else if (StringUtils.startsWith(self, "/version/")) {
				result = resolveVersion(project, value);
			} else if (StringUtils.startsWith(self, "/component/")) {
				result = resolveComponent(project, value);
			} else if (StringUtils.startsWith(self, "/issue/")) {
				result = resolveTrackerItem(tracker, value, importer);
			} else if (TrackerSyncConfigurationDto.SPRINTS.equals(field)) {
				result = resolveSprint(project, value);
			} else if (TrackerTypeDto.TEAM.equals(getTrackerItemType(project, field, resolver))) {
				result = resolveConfigItem((JiraTrackerSyncConfig) project.getTracker("Teams"), value);
			} else {
				result = resolveChoiceOption(tracker, field, value);

				if (tracker != null && field != null && result != null) {
					TrackerLayoutLabelDto cascade = tracker.getField(field.getInteger("cascade"));
					if (cascade != null) {
						JsonNode childValue = value != null && value.isObject() ? value.get("child") : null;
						if (childValue instanceof ObjectNode) {
							// When a cascade child has both "id" and "value", the id is dropped so
							// the child option is matched by its value.
							if (childValue.has("id") && childValue.has("value")) {
								((ObjectNode) childValue).remove("id");
							}
						}

						importItemFieldValue(project, tracker, item, cascade, childValue, restApi, importer, statistics, resolver);
					}
				}
			}
		} else if (value != null && value.isTextual() && EntityCache.TRACKER_ITEM_TYPE.equals(field.getReferenceType())) {
			// Sprints can come as a text dump like "...Sprint@1a2b[id=5,name=S1,...]". parseSprint
			// gets only the part between the first "[" and the next "]".
			if (StringUtils.startsWith(value.asText(), "com.atlassian.greenhopper.service.sprint.Sprint@")) {
				result = parseSprint(project, StringUtils.substringBetween(value.asText(), "[", "]"));
			} else if (TrackerTypeDto.EPIC.equals(getTrackerItemType(project, field, resolver))) {
				result = getEpicByJiraKey(field, value.asText(), importer, resolver);
			} else if (TrackerTypeDto.TEAM.equals(getTrackerItemType(project, field, resolver))) {
				// A team value may be a numeric id or a name. If it does not parse as an integer,
				// it is looked up by name.
				try {
					result = resolveTeam(project, Integer.valueOf(value.asText()), null);
				} catch (Throwable ex) {
					result = resolveTeam(project, null, value.asText());
				}
			}
		} else {
			result = super.resolveNamedDto(project, tracker, item, field, value, restApi, importer, statistics, resolver);
		}

		return result;
	}

	@Override
	protected Object exportNamedDto(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item, TrackerLayoutLabelDto field, NamedDto value, JiraRestClient restApi, TrackerLayoutLabelDto jiraField, ImporterSupport importer, TrackerItemFieldHandler resolver) {
		NamedDto result = null;

		if (jiraField != null) {
			if (value != null && value.getId() != null) {
				if (value instanceof UserDto) {
					UserDto user = importer.hasUserReference(value.getId()) ? importer.getUserReference(value.getId(), null) : (UserDto) value;

					// The numbers passed to allowsMemberType are checked separately for users (2),
					// groups (4) and roles (8).
					if (jiraField.allowsMemberType(TrackerLayoutLabelDto.MEMBER_TYPE_USER)) {
						result = new NamedDto(null, user.getName());
					}
				} else if ((value instanceof ArtifactDto) && ((ArtifactDto) value).isA(18)) {
					ArtifactDto group = (ArtifactDto) value;

					if (jiraField.allowsMemberType(TrackerLayoutLabelDto.MEMBER_TYPE_GROUP)) {
						// The Jira group name comes first from the group's "jiraGroupName"
						// attribute, then from the "jira.group.<name>" property, then from the
						// local group name.
						result = new NamedDto(null, StringUtils.defaultString(group.getString("jiraGroupName"), getProperty("jira.group." + group.getName(), group.getName())));
					}
				} else if (value instanceof RoleDto) {
					if (jiraField.allowsMemberType(TrackerLayoutLabelDto.MEMBER_TYPE_ROLE)) {
						// not supported at the moment
					}
				} else if (value instanceof ProjectDto) {
					Integer jiraProjectId = ((ProjectDto) value).getInteger("Jira ID");
					if (jiraProjectId != null) {
						result = new NamedDto(jiraProjectId, value.getName());
					}
				} else if (value instanceof TrackerChoiceOptionDto) {
					result = tracker.getExportOption(field.getId(), value.getId());
				} else if (value instanceof TrackerItemDto) {
					TrackerItemDto refItem = ((TrackerItemDto) value);

					// prefer the cached instance of the referenced item
					TrackerItemDto check = resolver.getEntityCache().getTrackerItem(refItem);
					if (check != null) {
						refItem = check;
					}

					if (refItem.getTracker() != null) {
						// Epics are sent as their Jira key string and returned at once, skipping
						// the map encoding below. Other items need a positive Jira ID.
						if (refItem.isA(TrackerTypeDto.EPIC)) {
							TrackerLayoutLabelDto jiraKeyField = resolver.getBasicLayout(refItem.getTracker().getId()).getFieldByName("Jira Key");
							if (jiraKeyField != null) {
								return AttributedDto.toString(jiraKeyField.getValue(refItem));
							}
						} else {
							TrackerLayoutLabelDto jiraIdField = resolver.getBasicLayout(refItem.getTracker().getId()).getFieldByName("Jira ID");
							Integer jiraIssueId = getRemoteId(refItem, jiraIdField);
							if (jiraIssueId != null && jiraIssueId > 0) {
								result = new NamedDto(jiraIssueId, value.getName());
							}
						}
					}
				}
			}
		}

		Map<String, Object> encoded = null;
		if (result != null) {
			if (result.getId() != null) {
				// Team fields take the bare id as a string. Others get {"id": ...}, or, without an
				// id, {"value": ...} for choice options and {"name": ...} otherwise.
				if (TrackerTypeDto.TEAM.equals(getTrackerItemType(null, jiraField, null))) {
					return result.getId().toString();
				} else {
					encoded = Collections.singletonMap("id", result.getId().toString());
				}
			} else if (result.getName() != null) {
				if (result instanceof TrackerChoiceOptionDto) {
					encoded = Collections.singletonMap("value", result.getName());
				} else {
					encoded = Collections.singletonMap("name", result.getName());
				}
			}

			if (result instanceof TrackerChoiceOptionDto) {
				TrackerLayoutLabelDto cascade = tracker.getField(field.getInteger("cascade"));
				if (cascade != null) {
					Object childValue = exportFieldValue(project, tracker, item, cascade, cascade.getValue(item), restApi, jiraField, importer, resolver);
					if (childValue != null) {
						// The singleton map cannot be changed, so it is copied into a
						// LinkedHashMap before "child" is added.
						encoded = new LinkedHashMap<>(encoded);
						encoded.put("child", childValue);
					}
				}
			}
		}

		return encoded;
	}

	@Override
	protected Object exportNamedDto(JiraTrackerSyncConfig tracker, TrackerLayoutLabelDto field, String name) {
		return Collections.singletonMap("name", name);
	}

	@Override
	protected void addRemoteFieldUpdates(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item, TrackerLayoutLabelDto field, List<IdentifiableFieldValueDto> changes, TrackerLayoutLabelDto jiraField, Map<String, Object> jiraUpdates, JiraRestClient restApi, ImporterSupport importer, TrackerItemFieldHandler resolver) {
		String jiraKey = (String) tracker.getAttributeKey(jiraField);
		// Keys ending in "_cascade" are written as the "child" of their parent choice field in
		// exportNamedDto, so they get no update of their own.
		if (jiraKey != null && !StringUtils.endsWith(jiraKey, "_cascade")) {
			if ("status".equals(jiraKey)) {
				// Status is not a plain field update. The layout field itself is passed on, and
				// updateRemoteIssue takes it out of the map to drive workflow transitions.
				jiraUpdates.put(jiraKey, field);
			} else if (changes != null && changes.size() > 0) {
				List<Map<String, Object>> jiraChanges = new ArrayList<Map<String, Object>>(changes.size());
				boolean multiple = Boolean.TRUE.equals(jiraField.getMultipleSelection());

				Object oldValue = null;
				Object newValue = null;
				Comparable localValue = null;

				for (IdentifiableFieldValueDto change : changes) {
                    if (change != null) {
                        Object value = exportFieldValue(project, tracker, item, field, change.getValue(), restApi, jiraField, importer, resolver);
                        if (TrackerItemFieldHandler.ESTIMATED_H_LABEL_ID.equals(field.getId())) {
                            // The estimate field always goes to Jira's "timetracking" as an edit
                            // of "originalEstimate", whatever the change op.
                            jiraKey = "timetracking";
                            jiraChanges.add(Collections.singletonMap("edit", (value = Collections.singletonMap("originalEstimate", value))));
                        } else {
                            FieldUpdateOp op = FieldUpdateOp.valueOf(change.getTypeId());

                            // Add and Remove are only sent as such for multi-valued fields with a
                            // non-null value. For a single-valued field they are remembered here
                            // and turned into one Set after the loop.
                            if (op != FieldUpdateOp.Set && (!multiple || value == null)) {
                                if (op == FieldUpdateOp.Add && value != null) {
                                    newValue = value;
                                    localValue = change.getValue();
                                } else if (op == FieldUpdateOp.Remove && value != null) {
                                    oldValue = value;
                                }
                            } else {
                                jiraChanges.add(Collections.singletonMap(op.name().toLowerCase(), value));
                            }
                        }
                    }
				}

				// Only when no change was sent directly: a Remove with no Add still needs a new
				// value, taken from the item's current value. For a collection, that is the first
				// element that exports to a non-null value.
				if (jiraChanges.isEmpty() && (oldValue != null || newValue != null)) {
					if (newValue == null) {
						Object fieldValue = resolver.getItemFieldValue(null, item, tracker, field);
						if (fieldValue instanceof Collection<?>) {
							Collection<?> fieldValues = (Collection<?>) fieldValue;
							if (fieldValues.size() > 0) {
								for (Object element : fieldValues) {
									if ((newValue = exportFieldValue(project, tracker, item, field, element, restApi, jiraField, importer, resolver)) != null) {
										localValue = (Comparable<?>) element;
										break;
									}
								}
							}
						} else {
							newValue = exportFieldValue(project, tracker, item, field, fieldValue, restApi, jiraField, importer, resolver);
							localValue = (Comparable<?>) fieldValue;
						}
					}

					// apply incremental update operations locally only
					for (IdentifiableFieldValueDto change : changes) {
						if (change != null) {
							// The incremental ops stay in the list so they are applied locally,
							// but ONLY_APPLY_CHANGE keeps them out of the log. The Set added next
							// is logged but not applied, so the log shows the net result.
							change.setOrdinal(ONLY_APPLY_CHANGE);
						}
					}

					// add set attribute value update, only logged
					changes.add(new IdentifiableFieldValueDto(item, field.getId(), localValue, FieldUpdateOp.Set.ordinal(), ONLY_LOG_CHANGE));

					// export value
					jiraChanges.add(Collections.singletonMap(FieldUpdateOp.Set.name().toLowerCase(), newValue));
				}

				if (jiraChanges.size() > 0) {
					jiraUpdates.put(jiraKey, jiraChanges);
				} else {
					// Nothing was sent to Jira, so the local changes are dropped as well, keeping
					// both sides in step.
					changes.clear();
				}
			}
		} else {
			// A field with no Jira key of its own can still export through its base field: the
			// field a choice field depends on, or the table a column belongs to. The whole base
			// value is sent as one "set", unless that key is already being updated.
			TrackerLayoutLabelDto baseField = field.isChoiceField() ? tracker.getField(field.getDependsOn()) : field.isTableColumn() ? tracker.getField(TrackerLayoutLabelDto.getTableId(field.getTableIndex())) : null;
			if (baseField != null && (jiraField = tracker.getExportField(baseField.getId())) != null && (jiraKey = (String) tracker.getAttributeKey(jiraField)) != null && !jiraUpdates.containsKey(jiraKey)) {
				Object value = exportFieldValue(project, tracker, item, baseField, resolver.getItemFieldValue(null, item, tracker, baseField), restApi, jiraField, importer, resolver);
				jiraUpdates.put(jiraKey, Collections.singletonList(Collections.singletonMap("set", value)));
			}
		}
	}

	@Override
	protected boolean doApplyFieldUpdate(JiraTrackerSyncConfig tracker, TrackerItemDto item, TrackerLayoutLabelDto field, IdentifiableFieldValueDto update) {
		return update != null && !ONLY_LOG_CHANGE.equals(update.getOrdinal());
	}

	@Override
	public boolean doLogFieldUpdate(TrackerLayoutDto tracker, TrackerItemDto item, TrackerLayoutLabelDto field, IdentifiableFieldValueDto update, Failure failure) {
		return update != null && !ONLY_APPLY_CHANGE.equals(update.getOrdinal());
	}

	@Override
	protected boolean updateRemoteIssue(ProjectConfiguration project, JiraTrackerSyncConfig tracker, TrackerItemDto item, TrackerItemDto target, Map<Integer, List<IdentifiableFieldValueDto>> updates, JiraTrackerSyncConfig worklog, Integer remoteId, JiraRestClient remote, ImporterSupport importer, ImportStatistics statistics, TrackerItemFieldHandler resolver, List<IdentifiableFieldValueDto> foreignKeys) {
		// transfer active sprint to Jira
		List<IdentifiableFieldValueDto> versionUpdates = updates != null ? updates.get(TrackerItemFieldHandler.VERSION_LABEL_ID) : null;
		// A release change is turned into a sprint change, but only when sprints are exported and
		// the caller gave no explicit sprint update.
		if (versionUpdates != null && versionUpdates.size() > 0 && tracker.isExporting(TrackerSyncConfigurationDto.SPRINTS) && !updates.containsKey(TrackerSyncConfigurationDto.SPRINTS.getId())) {
			TrackerConfigurationDto versionTracker = project.getTracker("Releases");
			if (versionTracker != null) {
				TrackerLayoutLabelDto jiraIdField = versionTracker.getFieldByName("Jira ID");
				if (jiraIdField != null) {
					Integer newSprintId = null;
					Integer oldSprintId = null;

					for (IdentifiableFieldValueDto update : versionUpdates) {
						if (update != null && update.getValue() instanceof TrackerItemDto) {
							TrackerItemDto version = (TrackerItemDto) update.getValue();
							if (IdentifiableDto.equals(version.getTracker(), versionTracker.getTracker())) {
								Integer jiraId = getRemoteId(version, jiraIdField);
								// Sprints are stored as releases whose Jira ID is negative. For
								// example, a stored Jira ID of -42 means sprint 42.
								if (jiraId != null && jiraId < 0) {
									if (FieldUpdateOp.valueOf(update.getTypeId()) == FieldUpdateOp.Remove) {
										oldSprintId = -jiraId;
									} else if (!version.isDeleted()) {
										NamedDto status = version.getStatus();
										// Only releases with no status or a status id of 2 or less
										// count as the new active sprint.
										if (status == null || status.getId() == null || status.getId() <= 2) {
											newSprintId = -jiraId;
										}
									}
								}
							}
						}
					}

					if (oldSprintId != null || newSprintId != null) {
						if (newSprintId == null) {
							// When only a sprint was removed, the item's remaining active sprint
							// is sent instead. It may be null, which clears the sprint.
							newSprintId = getActiveSprintId(item, versionTracker.getTracker(), jiraIdField);
						}

						updates.put(TrackerSyncConfigurationDto.SPRINTS.getId(), Collections.singletonList(new IdentifiableFieldValueDto(item, TrackerSyncConfigurationDto.SPRINTS.getId(), newSprintId, FieldUpdateOp.Set.ordinal())));
					}
				}
			}
		}

		return super.updateRemoteIssue(project, tracker, item, target, updates, worklog, remoteId, remote, importer, statistics, resolver, foreignKeys);
	}

	@Override
	protected boolean updateRemoteIssue(
			ProjectConfiguration project,
			JiraTrackerSyncConfig tracker,
			TrackerItemDto item,
			TrackerItemDto target,
			Map<Integer, List<IdentifiableFieldValueDto>> updates,
			Integer jiraIssueId,
			Map<String, Object> fieldUpdates,
			List<IdentifiableFieldValueDto> attachmentUpdates,
			JiraTrackerSyncConfig worklog,
			List<IdentifiableFieldValueDto> workItemUpdates,
			JiraRestClient restApi,
			ImporterSupport importer,
			ImportStatistics statistics,
			TrackerItemFieldHandler resolver,
			List<IdentifiableFieldValueDto> jiraWorklogKeys) {

		TrackerLayoutLabelDto statusField = null;
		List<IdentifiableFieldValueDto> statusUpdate = null;
		boolean updated = false;

		if (fieldUpdates != null && fieldUpdates.size() > 0) {
			// The status entry is taken out so updateJiraIssue does not send it as a plain field.
			// Its updates move into statusUpdate for the transitions.
			Object status = fieldUpdates.remove("status");
			if (status instanceof TrackerLayoutLabelDto) {
				statusField = (TrackerLayoutLabelDto) status;
				statusUpdate = updates.remove(statusField.getId());
			}
		}

		try {
			// execute all suitable transitions to update JIRA status
			for (WorkflowTransitionDto transition = getJiraTransition(restApi, tracker, item, jiraIssueId, statusField, statusUpdate, statistics); transition != null; transition = getJiraTransition(restApi, tracker, item, jiraIssueId, statusField, statusUpdate, statistics)) {
				if (executeJiraTransition(restApi, importer, project, tracker, item, jiraIssueId, transition, statusField, statusUpdate.remove(0), fieldUpdates, updates, target, statistics, resolver)) {
					updated = true;
				}
			}

			// a resolution left over here was not set by any transition
			Object resolution = fieldUpdates.remove("resolution");
			if (resolution != null) {
				List<IdentifiableFieldValueDto> resolutionUpdates = updates.remove(TrackerItemFieldHandler.RESOLUTION_LABEL_ID);
				if (resolutionUpdates != null && resolutionUpdates.size() > 0 && resolutionUpdates.get(0).getValue() != null) {
					// A failure is logged at DEBUG when statistics are collected, since it is also
					// recorded there. Otherwise it is logged at WARN.
					Failure failure = logFailure("PUT /issue/" + jiraIssueId, Collections.singletonMap("resolution", resolution), null, "Field 'resolution' not on any JIRA transition screen", (statistics != null ? Level.DEBUG : Level.WARN));
					if (statistics != null) {
						statistics.items("issues", true).errorLog(item).failed(tracker, TrackerItemFieldHandler.RESOLUTION_LABEL_ID, resolutionUpdates, failure, this);
					}
				}

				// The resolution is still applied locally, even though Jira did not take it.
				applyFieldUpdates(tracker, target, tracker.getField(TrackerItemFieldHandler.RESOLUTION_LABEL_ID), resolutionUpdates, resolver);
			}

			// update JIRA fields
			if (updateJiraIssue(restApi, importer, project, tracker, item, jiraIssueId, fieldUpdates, updates, target, statistics, resolver)) {
				updated = true;
			}

			// export comments and attachments
			if (exportCommentAndAttachmentUpdates(project, tracker, item, attachmentUpdates, "Jira ID", "Jira FileID", jiraIssueId, restApi, importer, statistics) > 0) {
				updated = true;
			}

			// export work item updates
			exportWorkItemUpdates(tracker, item, worklog, workItemUpdates, "Jira ID", jiraIssueId, restApi, statistics, jiraWorklogKeys);
		} catch (ResourceNotFoundException ex) {
			// A missing remote issue unlinks the local item. A "0" Jira ID is added to the worklog
			// keys, and the item is reported as not updated.
			clearSynchronizationFields(tracker.getTracker(), Collections.singletonList(item));

			jiraWorklogKeys.add(new IdentifiableFieldValueDto(item, getJiraIdField(tracker).getId(), "0", null));

			updated = false;
		}

		return updated;
	}

	/**
	 * Get an option key from a jira string value.
	 * @param fieldId the id of the field
	 * @param key the key to translate
	 * @param keys the list of options keys on requesting field
	 * @param config the properties for value mappings
	 * @return the searched key, or the given key if none was found
	 */
	protected String getOptionKey(final Integer fieldId, final String key, final Set<String> keys, final Properties config) {
		// Status, priority/severity and resolution fields each read their own property prefix;
		// other fields skip the mapping and only the raw key is matched.
		String tokens = key;
		if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(fieldId)) {
			tokens = config.getProperty("status." + tokens, tokens);
		} else if (TrackerItemFieldHandler.PRIORITY_LABEL_ID.equals(fieldId) || TrackerItemFieldHandler.SEVERITY_LABEL_ID.equals(fieldId)) {
			tokens = config.getProperty("priority." + tokens, tokens);
		} else if (TrackerItemFieldHandler.RESOLUTION_LABEL_ID.equals(fieldId)) {
			tokens = config.getProperty("resolution." + tokens, tokens);
		}
		// The mapped value may list several candidate names separated by commas; each is trimmed
		// and lowercased, and the first one present in keys wins, so order in the property
		// matters.
		final StringTokenizer parser = new StringTokenizer(tokens, ",");
		while (parser.hasMoreTokens()) {
			final String token = StringUtils.lowerCase(StringUtils.trimToNull(parser.nextToken()));
			if (token != null && keys.contains(token)) {
				return token;
			}
		}
		// When neither the mapping nor the raw key matches an existing option, the untranslated
		// key is returned and the caller treats it as a new option.
		return key;
	}

	/**
	 * Create the missing choice options for the given field.
	 *
	 * @param tracker the tracker for which we are working
	 * @param fieldId the field for which we are working
	 * @param optionMap the field options to import.
	 * @param config the properties for value mappings
	 * @return all identifiers of added values without the ones mapped from Jira to cB list values 
	 */
	@SuppressWarnings("cast")
	protected Set<Integer> importChoiceOptions(final JiraTrackerSyncConfig tracker, final Integer fieldId, final Map<Object, ? extends TrackerChoiceOptionDto> optionMap, final Properties config) {
		// Returns only the ids of newly created options, not those mapped onto existing values.
		Set<Integer> result = Collections.emptySet();
		if (fieldId != null && optionMap != null && optionMap.size() > 0) {
			int nextId = 1, nextOffset = 1;
			Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceFieldValues = tracker.getChoiceFieldValues();
			if (choiceFieldValues == null || choiceFieldValues.isEmpty()) {
				tracker.setChoiceFieldValues(choiceFieldValues = new HashMap<Integer, Map<Object, TrackerChoiceOptionDto>>());
			}
			final Map<String, String> existingNames = new TreeMap<String, String>();
			Map<Integer, TrackerChoiceOptionDto> existingLookup = Collections.emptyMap();
			Map<Object, TrackerChoiceOptionDto> existingOptions = choiceFieldValues.get(fieldId);
			if (existingOptions != null && existingOptions.size() > 0) {
				existingLookup = new HashMap<Integer, TrackerChoiceOptionDto>(1 + existingOptions.size() / 2);
				for (final Map.Entry<Object, TrackerChoiceOptionDto> entry : existingOptions.entrySet()) {
					final TrackerChoiceOptionDto option = entry.getValue();
					// Option maps hold each option twice, under its lowercased name (String) and
					// under its id (Integer); only the String entries are counted so nothing is
					// processed twice.
					if (entry.getKey() instanceof String) {
						// Ids and offsets for new options continue past the highest existing ones;
						// with existing ids 1..4 and offsets up to 40, the first new option gets
						// id 5 and offset 41.
						nextId = Math.max(nextId, 1 + (option.getId() != null ? option.getId().intValue() : 0));
						nextOffset = Math.max(nextOffset, 1 + (option.getOffset() != null ? option.getOffset().intValue() : 0));
						final Integer jiraId = option.getInteger("Jira ID");
						if (jiraId != null) {
							existingLookup.put(jiraId, option);
						}
						existingNames.put((String)entry.getKey(), option.getName());
					}
				}
			} else {
				existingOptions = Collections.emptyMap();
			}
			final Map<Object, TrackerChoiceOptionDto> fieldOptions = new LinkedHashMap<Object, TrackerChoiceOptionDto>(existingOptions.size() + optionMap.size());
			final Map<Object, TrackerChoiceOptionDto> optionImport = new HashMap<Object, TrackerChoiceOptionDto>(optionMap.size());
			final Map<Integer, TrackerChoiceOptionDto> optionExport = new HashMap<Integer, TrackerChoiceOptionDto>(optionMap.size());
			for (final Map.Entry<Object, ? extends TrackerChoiceOptionDto> entry : optionMap.entrySet()) {
				if (entry.getKey() instanceof String) {
					// The key is resolved against the names of existing options, so a mapped Jira
					// value like "status.Open=new,open" lands on the first existing codeBeamer
					// name that matches.
					final String optKey = getOptionKey(fieldId, (String)entry.getKey(), existingNames.keySet(), config);
					final TrackerChoiceOptionDto option = entry.getValue();
					final Integer origId = option.getId();
					// A Jira ID match wins over a name match; removing it from the lookup stops a
					// second incoming option from claiming the same existing entry.
					TrackerChoiceOptionDto existing = origId != null ? existingLookup.remove(origId) : null;
					if (existing == null && (existing = existingOptions.get(optKey)) != null) {
						final Integer jiraId = existing.getInteger("Jira ID");
						// A name match is dropped when the existing option already carries a Jira
						// ID that is also in the incoming map, because that option will be matched
						// by its own ID instead.
						if (jiraId != null && optionMap.containsKey(jiraId)) {
							existing = null;
						}
					}
					if (existing != null) {
						// Both keys of the reused option are removed so the later pass over
						// existingOptions does not copy it in a second time.
						existingOptions.remove(existing.getId());
						existingOptions.remove(existing.getName().toLowerCase());
						// The existing option is cloned so the stored tracker configuration is not
						// changed before the new maps are set.
						existing = existing.clone();
						if (StringUtils.isNotBlank(option.getDescription())) {
							existing.setDescription(option.getDescription());
						}
						if (StringUtils.isNotBlank(option.getStyle())) {
							existing.setStyle(option.getStyle());
						}
						// Non-blank Jira description and style, and positive flags, override the
						// existing values; otherwise the codeBeamer values stay.
						if (option.getFlags() > 0) {
							existing.setFlags(option.getFlags());
						}
					} else {
						existing = option.clone();
						existing.setTracker(tracker.getTracker());
						existing.setLabelId(fieldId);
						existing.setId(nextId++);
						existing.setOffset(nextOffset++);
						// The result set is created lazily, so a call that adds nothing returns
						// the shared empty set.
						if (result.isEmpty()) {
							result = new HashSet<Integer>(optionMap.size());
						}
						result.add(existing.getId());
					}
					// An existing codeBeamer name is kept in preference to the Jira name, and
					// removing it from existingNames stops it being matched again.
					existing.setName(StringUtils.defaultString(existingNames.remove(optKey), option.getName()));
					existing.setAttribute("Jira ID", origId);
					fieldOptions.put(optKey, existing);
					// Each imported option is stored under both its key and its id, keeping the
					// two-key layout used by existing options.
					fieldOptions.put(existing.getId(), existing);
					// The import mapping can be looked up by the Jira name and also by the Jira
					// ID, when one is present.
					optionImport.put(entry.getKey(), existing);
					if (origId != null) {
						optionImport.put(origId, existing);
					}
					// The export map points back from the codeBeamer id to the original Jira
					// option.
					optionExport.put(existing.getId(), option);
				}
			}
			for (final Map.Entry<Object, TrackerChoiceOptionDto> entry : existingOptions.entrySet()) {
				if (entry.getKey() instanceof String) {
					final TrackerChoiceOptionDto option = entry.getValue();
					// Existing options without a Jira ID and not already taken are kept, so
					// codeBeamer-only values survive a re-import; leftover options that came from
					// Jira are dropped.
					if (option.getAttribute("Jira ID") == null && !fieldOptions.containsKey(entry.getKey())) {
						fieldOptions.put(entry.getKey(), option);
						fieldOptions.put(option.getId(), option);
					}
				}
			}
			choiceFieldValues.put(fieldId, fieldOptions);
			tracker.setChoiceValueMapping(fieldId, optionImport);
			tracker.setOptionExport(fieldId, optionExport);
		}
		return result;
	}

	/**
	 * Import a transition workflow for a tracker.
	 *
	 * @param tracker the tracker for which we are working
	 * @param roles for which to allow the transition
	 * @param transitions the Jira transitions
	 */
	protected void importWorkflow(final JiraTrackerSyncConfig tracker, final Collection<RoleDto> roles, final List<WorkflowTransitionDto> transitions) {
		if (transitions != null && transitions.size() > 0) {
			final Map<Object, TrackerChoiceOptionDto> statusMapping = tracker.getChoiceValueMapping(TrackerItemFieldHandler.STATUS_LABEL_ID);
			if (statusMapping != null) {
				List<AccessPermissionDto> accessPermissions = null;
				if (roles != null && roles.size() > 0) {
					accessPermissions = new ArrayList<AccessPermissionDto>(roles.size());
					for (final RoleDto role : roles) {
						// Every imported transition is granted to all given roles; with no roles
						// the permissions are left null.
						accessPermissions.add(new AccessPermissionDto(role, 1));
					}
				}
				final List<WorkflowTransitionDto> existing = tracker.getTransitions();
				final List<WorkflowTransitionDto> workflow = new ArrayList<WorkflowTransitionDto>(transitions.size());
				for (WorkflowTransitionDto transition : transitions) {
					// ANY_STATUS as the source is kept as is; any other source and target must
					// resolve through the imported status mapping, or the transition is skipped
					// with a warning.
					final NamedDto fromStatus = IdentifiableDto.equals(transition.getFromStatus(), WorkflowTransitionDto.ANY_STATUS) ? WorkflowTransitionDto.ANY_STATUS : statusMapping.get(transition.getFromStatusId());
					final NamedDto toStatus = statusMapping.get(transition.getToStatusId());
					// A transition with no source status id is allowed to pass on with a null
					// fromStatus.
					if (fromStatus == null && transition.getFromStatusId() != null) {
						logger.warn("importWorkflow(" + tracker.getTracker().getName() + ", " + transition + "): From status not found in " + statusMapping);
					} else if (toStatus == null) {
						logger.warn("importWorkflow(" + tracker.getTracker().getName() + ", " + transition + "): To status not found in " + statusMapping);
					} else if (IdentifiableDto.equals(fromStatus, toStatus)) {
						logger.warn("importWorkflow(" + tracker.getTracker().getName() + ", " + transition + "): Cannot import self transition");
					} else {
						transition = new WorkflowTransitionDto(transition);
						transition.setFromStatus(fromStatus);
						transition.setToStatus(toStatus);
						transition.setAccessPermissions(accessPermissions);
						// When a transition with the same alternate key already exists, a clone of
						// it is kept instead of the new one, preserving its existing settings.
						final WorkflowTransitionDto exists = WorkflowTransitionDaoImpl.findTransitionByAK(existing, transition);
						workflow.add(exists != null ? exists.clone() : transition);
					}
				}
				if (existing != null && existing.size() > 0) {
					// Existing transitions that are not state transitions are carried over
					// unchanged, since the Jira import only replaces state transitions.
					for (WorkflowTransitionDto transition : existing) {
						if (transition != null && !transition.isA(WorkflowTransitionDto.Event.StateTransition)) {
							workflow.add(transition.clone());
						}
					}
				}
				tracker.setChoiceOptions(TrackerItemFieldHandler.STATUS_LABEL_ID, statusMapping);
				// An empty workflow is stored as null rather than an empty list.
				tracker.setTransitions(workflow.size() > 0 ? workflow : null);
			}
		}
	}

	/**
	 * Get a map with scheme: issueTypeId -> workflowName, the null key holding the default workflow.
	 * For the default workflow scheme it will be just null -> "jira"; without websudo permission it is empty.
	 */
	protected Map<Integer, String> getWorkflowScheme(final String projectKey, final JiraRestClient restApi, final Level level) {
		Map<Integer, String> result = Collections.emptyMap();
		String schemeId = null;
		// The workflow scheme is read from admin pages, which need websudo; without it the result
		// stays empty.
		if (restApi.canSudo()) {
			try {
				final String schemaName = JiraWorkflow.getWorkflowSchemaName(restApi.getForObject("/plugins/servlet/project-config/" + projectKey, String.class));
				if (schemaName != null) {
					// The default scheme needs no further lookup and maps every issue type to the
					// "jira" workflow.
					if (StringUtils.equals(schemaName, "Default Workflow Scheme")) {
						result = Collections.singletonMap(null, "jira");
					} else if ((schemeId = JiraWorkflow.getWorkflowSchemeId(restApi.getForObject("/secure/admin/ViewWorkflowSchemes.jspa", String.class), schemaName)) == null) {
						logger.log(level, "getWorkflowScheme(" + projectKey + "): Could not determine id for the scheme with name=" + schemaName);
					}
				} else {
					logger.log(level, "getWorkflowScheme(" + projectKey + "): Could not determine scheme name");
				}
			} catch (final Throwable ex) {
				logger.log(level, "getWorkflowScheme(" + projectKey + ") failed", ex);
			}
		} else {
			logger.log(level, "getWorkflowScheme(" + projectKey + "): Not possible without websudo permission");
		}
		// The scheme details are only loaded when the id was found; any failure before leaves
		// schemeId null.
		if (schemeId != null) {
			final JsonNode scheme = restApi.getForObject("/rest/api/2/workflowscheme/" + schemeId, JsonNode.class);
			if (scheme != null && scheme.isObject()) {
				result = new HashMap<Integer, String>();
				final String defaultWorkflow = getString(scheme.get("defaultWorkflow"), null);
				if (defaultWorkflow != null) {
					result.put(null, defaultWorkflow);
				}
				final JsonNode typeMappings = scheme.get("issueTypeMappings");
				if (typeMappings != null && typeMappings.isObject() && typeMappings.size() > 0) {
					for (Iterator<Map.Entry<String, JsonNode>> it = typeMappings.fields(); it.hasNext(); ) {
						final Map.Entry<String, JsonNode> typeMapping = it.next();
						try {
							// Issue type keys that are not integers are skipped instead of failing
							// the whole scheme.
							final Integer issueTypeId = Integer.valueOf(typeMapping.getKey());
							final String workflowName = getString(typeMapping.getValue(), null);
							if (workflowName != null) {
								result.put(issueTypeId, workflowName);
							}
						} catch (final Throwable ex) {
							continue;
						}
					}
				}
				if (logger.isInfoEnabled()) {
					logger.info("getWorkflowScheme(" + projectKey + "): " + result);
				}
			} else {
				logger.log(level, "getWorkflowScheme(" + projectKey + "): Could not load scheme with id=" + schemeId);
			}
		}
		return result;
	}

	/**
	 * Get the transitions between the jira status name.
	 * @param settings the stored transitions
	 */
	protected List<WorkflowTransitionDto> getWorkflow(final ObjectNode settings) {
		List<WorkflowTransitionDto> result = null;
		// The workflow entry is removed from settings, so it is consumed once and does not stay in
		// the stored settings.
		final JsonNode workflow = settings != null ? settings.remove("workflow") : null;
		if (workflow != null) {
			// A text value names a live Jira workflow, which is fetched with a connection built
			// from the same settings and always closed afterwards.
			if (workflow.isTextual()) {
				final JiraRestClient restApi = new JiraRestClient(RemoteConnection.valueOf(settings));
				try {
					result = getWorkflow(restApi, null, workflow.asText());
				} finally {
					restApi.close();
				}
			} else if (workflow.isArray() && workflow.size() > 0) {
				result = new ArrayList<WorkflowTransitionDto>(workflow.size());
				for (final JsonNode node : workflow) {
					if (node != null && node.isObject()) {
						final WorkflowTransitionDto transition = new WorkflowTransitionDto(getInteger(node, "id"), getString(node, "name"));
						transition.setDescription(getString(node, "description"));
						JsonNode from = node.get("fromStatus");
						if (from != null && from.isObject()) {
							transition.setFromStatus(new NamedDto(getInteger(from, "id"), getString(from, "name")));
						}
						JsonNode to = node.get("toStatus");
						if (to != null && to.isObject()) {
							transition.setToStatus(new NamedDto(getInteger(to, "id"), getString(to, "name")));
						}
						result.add(transition);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Get the transitions between the jira status name.
	 * @param restApi the connection to Jira
	 * @param importer the reference to keep tracks of all imported references in this import
	 * @param name the identifier of the workflow
	 */
	protected List<WorkflowTransitionDto> getWorkflow(final JiraRestClient restApi, final ImporterSupport importer, final String name) {
		List<WorkflowTransitionDto> result = Collections.emptyList();
		if (restApi.canSudo() && name != null) {
			// Parsed workflows are cached per import under "jiraWorkflows", so each named workflow
			// is downloaded at most once per import.
			Map<String, List<WorkflowTransitionDto>> workflows = importer != null ? (Map<String, List<WorkflowTransitionDto>>)importer.get("jiraWorkflows") : null;
			if (workflows != null) {
				result = workflows.get(name);
			} else {
				result = null;
				if (importer != null) {
					importer.put("jiraWorkflows", workflows = new HashMap<String, List<WorkflowTransitionDto>>());
				}
			}
			// A failed download or parse is cached as an empty list, so it is not retried within
			// the same import.
			if (result == null) {
				result = Collections.emptyList();
				try {
					final File file = restApi.get("/secure/admin/workflows/ViewWorkflowXml.jspa?workflowMode=live&workflowName=" + name, null, new RestFileExtractor());
					if (file != null) {
						result = JiraWorkflow.parse(new AutoClosingInputStream(file, true));
					}
				} catch (final Throwable ex) {
					logger.warn("Could not load or parse workflow: " + name, ex);
				}
				if (workflows != null) {
					workflows.put(name, result);
				}
				if (logger.isInfoEnabled()) {
					logger.info("getWorkflow(" + name + "): " + result);
				}
			}
		}
		return result;
	}

	/**
	 * Import a missing user.
	 *
	 * @param id the id of the user
	 * @param name the login name to search
	 * @param displayName the full name if available
	 * @param restApi the connection to Jira
	 * @param importer the reference to keep tracks of all imported references in this import
	 * @param statistics the stats to keep tracks of all imported references in this import
	 * @return the found user or the newly imported, or null
	 */
	protected UserDto resolveUser(final Integer id, final String name, final String displayName, final JiraRestClient restApi, final ImporterSupport importer, final ImportStatistics statistics) {
		UserDto result = importer.getUserReference(id, name);
		// A reference without an id means the user has not been stored yet, so it is imported now.
		if (result == null || result.getId() == null) {
			result = importUser(getUser(id, name, name, displayName), restApi, importer, statistics);
		}
		return result;
	}

	@Override
	protected UserConfiguration getUserConfiguration(UserDto user, final JiraRestClient restApi, final ImporterSupport importer, final ImportStatistics statistics) {
		final UserConfiguration result = super.getUserConfiguration(user, restApi, importer, statistics);
		JsonNode userNode = null;
		try {
			// Groups are only expanded when members are not imported per group; otherwise group
			// membership comes from the groups themselves.
			userNode = restApi.getForObject("/rest/api/2/user?username=" + user.getName() + (isImportingGroupMembers() ? "" : "&expand=groups"), JsonNode.class);
		} catch (final HttpStatusCodeException ex) {
			// A 404 means the user does not exist in Jira and leaves userNode null; any other HTTP
			// error is rethrown.
			if (ex.getStatusCode() != HttpStatus.NOT_FOUND) {
				throw ex;
			}
		}
		if ((user = getUser(userNode)) != null) {
			result.setUser(user);
			final String avatarUrl = getString(userNode.get("avatarUrls"), "48x48");
			if (isImportingUserAvatar() && avatarUrl != null) {
				result.setPhoto(new RestFileResource(restApi, avatarUrl, null, avatarUrl));
			}
			if (!isImportingGroupMembers()) {
				result.setGroups(getUserGroups(user, userNode.get("groups"), restApi, importer, statistics));
			}
		}
		return result;
	}

	/**
	 * Get the groups in which a user is member of.
	 * @param user the user.
	 * @param groups the node with the groups information.
	 * @param restApi the connection to Jira
	 * @param importer the reference to keep tracks of all imported references in this import.
	 * @param statistics the stats to keep tracks of all imported references in this import
	 * @return the imported groups.
	 */
	protected List<UserGroup> getUserGroups(final UserDto user, JsonNode groups, final JiraRestClient restApi, final ImporterSupport importer, final ImportStatistics statistics) {
		List<UserGroup> result = Collections.emptyList();
		if (user != null && user.getName() != null && groups != null) {
			if (groups.isObject()) {
				int start = getInt(groups, "start-index"), page = getInt(groups, "max-results"), total = getInt(groups, "size");
				if (total > 0) {
					result = new ArrayList<UserGroup>(total);
					// A missing or zero page size is treated as a single page holding all groups,
					// which keeps the loop below from never ending.
					if (page <= 0) {
						page = total;
					}
					try {
						for (; start < total; start += page) {
							// The first page already came with the user; later pages are fetched
							// with a range, e.g. start 50 and page 50 asks for groups[50:99].
							if (start > 0) {
								final JsonNode node = restApi.getForObject("/rest/api/2/user?username=" + user.getName() + "&expand=groups[" + start + ":" + (start + page - 1) + "]", JsonNode.class);
								if (node != null && node.isObject()) {
									groups = node.get("groups");
								} else {
									groups = null;
								}
							}
							if (groups != null) {
								addUserGroups(groups.get("items"), result, importer, statistics);
							}
						}
					} catch (final Throwable ex) {
						logger.warn("getUserGroups(" + user + ") failed", ex);
					}
				}
			} else if (groups.isArray() && groups.size() > 0) {
				result = new ArrayList<UserGroup>(groups.size());
				addUserGroups(groups, result, importer, statistics);
			}
		}
		return result;
	}

	/**
	 * Add all references groups to a list
	 * @param groups the data
	 * @param result the place to add groups
	 * @param importer the reference to keep tracks of all imported references in this import
	 * @param statistics the stats to keep tracks of all imported references in this import
	 */
	protected void addUserGroups(final JsonNode groups, final List<UserGroup> result, final ImporterSupport importer, final ImportStatistics statistics) {
		if (groups != null && groups.isArray() && groups.size() > 0) {
			for (final JsonNode node : groups) {
				final UserGroup group = resolveGroup(null, node, null, importer, statistics);
				// Only groups that were stored and have an id are added.
				if (group != null && group.getId() != null) {
					result.add(group);
				}
			}
		}
	}

	protected ImporterSupport importUsersAndGroups(final HttpServletRequest request, final UserDto user, final ProjectConfiguration project, final JiraRestClient restApi) throws AccessRightsException {
		final ImporterSupport result = new ImporterSupport();
		result.setRequest(request);
		result.setUser(user);
		result.setDate(new Date());
		// Group imports need the account role admin permission; without it only users are
		// imported.
		final boolean canImportGroups = user != null && EntityCache.getInstance(user).hasPermission(UserPermission.account_role_admin);
		if (!canImportGroups) {
			logger.warn("User '" + user + "' has no permission to change the group memberships of other users");
		} else if (!isImportingGroupMembers()) {
			// When members are not imported per group, groups named in project roles are imported
			// first, before their users.
			for (final ProjectRole role : project.getRoles()) {
				for (final Principal member : role.getMembers()) {
					if (member instanceof UserGroup) {
						importGroup((UserGroup)member, restApi, result, null);
					}
				}
			}
		}

		// Users in roles are always imported; groups are imported here only in the per-group
		// member mode and with the permission.
		for (final ProjectRole role : project.getRoles()) {
			for (final Principal member : role.getMembers()) {
				if (member instanceof UserDto) {
					importUser((UserDto)member, restApi, result, null);
				} else if (member instanceof UserGroup && canImportGroups && isImportingGroupMembers()) {
					importGroup((UserGroup)member, restApi, result, null);
				}
			}
		}
		return result;
	}

	protected TrackerChoiceOptionDto getChoiceOption(JsonNode n) {
		TrackerChoiceOptionDto option = null;
		if (n != null) {
			if (n.isObject()) {
				option = new TrackerChoiceOptionDto();
				option.setId(getInteger(n.get("id"), null));
				option.setName(StringUtils.defaultString(getString(n.get("name"), null), getString(n.get("value"), null)));
				option.setDescription(getString(n.get("description"), null));
				option.setDescriptionFormat("");
			} else if (n.isTextual()) {
				option = new TrackerChoiceOptionDto();
				option.setName(n.asText());
			}
		}
		return option;
	}

	protected Map<Object, TrackerChoiceOptionDto> getChoiceOptions(JsonNode n) {
		Map<Object, TrackerChoiceOptionDto> options = Collections.emptyMap();
		if ((n != null) && n.isArray() && (n.size() > 0)) {
			options = new LinkedHashMap<>(2 * n.size());
			for (Iterator<JsonNode> it = n.iterator(); it.hasNext();) {
				TrackerChoiceOptionDto option = getChoiceOption(it.next());
				if ((option != null) && (option.getName() != null)) {
					String key = option.getName().toLowerCase();
					// Names compare case-insensitively and the first option with a given name
					// wins; later duplicates are skipped, including their ids.
					if (!options.containsKey(key)) {
						options.put(key, option);
						if (option.getId() != null) {
							// An option with an id is stored under both its lower-cased name and
							// its id; if the id was already taken, the earlier option's name key
							// is dropped so that option can no longer be found by name, leaving
							// only the newest option under that id.
							TrackerChoiceOptionDto previous = options.put(option.getId(), option);
							if ((previous != null) && (previous.getName() != null)) {
								options.remove(previous.getName().toLowerCase());
							}
						}
					}
				}
			}
		}
		return options;
	}

	/**
	 * Order matters: the first separator that splits the name into at least two tokens wins. The
	 * capitalised forms without spaces also match inside camel-cased names such as
	 * "HardwareAndSoftware".
	 */
	public static final List<String> NAME_SEPS = Collections.unmodifiableList(Arrays.asList("And", " and ", "Und", " und ", "Plus"," plus "));

	public static String getCascadingLabel(String name) {
		String label = name;
		if (StringUtils.isNotBlank(name)) {
			// Punctuation separators are tried first, then the word separators in NAME_SEPS in
			// list order, and only then whitespace.
			String[] tokens = StringUtils.split(name, "-+/_:");
			if ((tokens == null) || (tokens.length < 2)) {
				for (String ns : NAME_SEPS) {
					tokens = StringUtils.splitByWholeSeparator(name, ns);
					if ((tokens != null) && (tokens.length > 1)) {
						break;
					}
				}
				if ((tokens == null) || (tokens.length < 2)) {
					tokens = StringUtils.split(name);
				}
			}
			if ((tokens != null) && (tokens.length > 1)) {
				int n = tokens.length - 1;
				// Takes the last non-blank token, scanning backwards; for "Hardware - Disk" this
				// yields "Disk". If every token after the first is blank, the loop stops at the
				// first token without trimming it.
				while ((n > 0) && (label = StringUtils.trimToNull(tokens[n])) == null) {
					n--;
				}
			}
		}
		// When no distinct label could be derived (single word, blank, or the same text), the
		// suffix keeps the cascade field name different from the parent field name, e.g.
		// "Priority" becomes "Priority_cascade".
		if (NamedDto.compareString(name, label) == 0) {
			label = name + "_cascade";
		}
		return label;
	}

	protected void configureCascadingSelect(JiraTrackerSyncConfig tracker, TrackerLayoutLabelDto field, TrackerLayoutLabelDto cascade, JsonNode n,
			Properties config) {
		if ((n != null) && n.isArray() && (n.size() > 0)) {
			Map<String, Map<Object, TrackerChoiceOptionDto>> cascades = new LinkedHashMap<>(n.size());
			Map<Object, TrackerChoiceOptionDto> options = new LinkedHashMap<>(16 * n.size());
			for (Iterator<JsonNode> it1 = n.iterator(); it1.hasNext();) {
				JsonNode n1 = it1.next();
				TrackerChoiceOptionDto o1 = getChoiceOption(n1);
				if ((o1 != null) && (o1.getName() != null)) {
					Map<Object, TrackerChoiceOptionDto> opts1 = getChoiceOptions(n1.get("children"));
					if ((opts1 != null) && (opts1.size() > 0)) {
						cascades.put(o1.getName().toLowerCase(), opts1);
						for (Map.Entry<Object, TrackerChoiceOptionDto> e1 : opts1.entrySet()) {
							// Only name keys are merged into the flat option list, so id keys from
							// different parents cannot collide; the first parent to supply a child
							// name owns that option.
							if ((e1.getKey() instanceof String) && !options.containsKey(e1.getKey())) {
								options.put(e1.getKey(), e1.getValue());
							}
						}
					}
				}
			}
			// The child options must be imported before the combinations are built, because the
			// combinations look up the imported values by lower-cased name to get their ids.
			importChoiceOptions(tracker, cascade.getId(), options, config);
			importFieldValueCombinations(tracker, field, cascade, cascades);
			// Ids are cleared after import so the exported cascade options are not matched by the
			// source ids.
			for (TrackerChoiceOptionDto option : tracker.getOptionExport(cascade.getId()).values()) {
				option.setId(null);
			}
		}
	}

	protected void importFieldValueCombinations(JiraTrackerSyncConfig tracker, TrackerLayoutLabelDto field, TrackerLayoutLabelDto cascade,
			Map<String, Map<Object, TrackerChoiceOptionDto>> cascades) {
		if ((cascades != null) && (cascades.size() > 0)) {
			Map<Object, TrackerChoiceOptionDto> fieldValues = tracker.getChoiceValueMapping(field.getId());
			Map<Object, TrackerChoiceOptionDto> cascadeValues = tracker.getChoiceValueMapping(cascade.getId());
			Set<Map<Integer, String>> fv1v2 = new LinkedHashSet<>();
			// Each pair maps the parent field id to the parent option id and the cascade field id
			// to the child option id; parents or children with no imported id are left out.
			for (Map.Entry<String, Map<Object, TrackerChoiceOptionDto>> e1 : cascades.entrySet()) {
				TrackerChoiceOptionDto f1 = fieldValues.get(e1.getKey());
				if ((f1 != null) && (f1.getId() != null)) {
					String fid1 = f1.getId().toString();
					for (Map.Entry<Object, TrackerChoiceOptionDto> e2 : e1.getValue().entrySet()) {
						if (e2.getKey() instanceof String) {
							TrackerChoiceOptionDto f2 = cascadeValues.get(e2.getKey());
							if ((f2 != null) && (f2.getId() != null)) {
								Map<Integer, String> fv12 = new HashMap<>(2);
								fv12.put(field.getId(), fid1);
								fv12.put(cascade.getId(), f2.getId().toString());
								fv1v2.add(fv12);
							}
						}
					}
				}
			}
			Map<Integer, Set<Map<Integer, String>>> combinations = tracker.getFieldValueCombinations();
			// An empty existing map is also replaced, so the tracker never keeps a shared empty
			// map that cannot take new entries.
			if ((combinations == null) || combinations.isEmpty()) {
				tracker.setFieldValueCombinations(combinations = new HashMap<>(8));
			}
			// This replaces any combinations already stored for the cascade field rather than
			// merging them.
			combinations.put(cascade.getId(), fv1v2);
		}
	}

	protected TrackerStatusOptionDto getStatus(JsonNode n) {
		TrackerStatusOptionDto status = null;
		if ((n != null) && n.isObject()) {
			status = new TrackerStatusOptionDto();
			status.setId(getInteger(n.get("id"), null));
			status.setName(getString(n.get("name"), null));
			status.setDescription(getString(n.get("description"), null));
			status.setDescriptionFormat("");
			JiraTrackerSyncConfig.setStatusCategory(status, n.get("statusCategory"));
		}
		return status;
	}

	protected Map<Object, TrackerStatusOptionDto> getStatusOptions(JsonNode n) {
		Map<Object, TrackerStatusOptionDto> options = Collections.emptyMap();
		if ((n != null) && n.isArray() && (n.size() > 0)) {
			options = new LinkedHashMap<>(2 * n.size());
			for (Iterator<JsonNode> it = n.iterator(); it.hasNext();) {
				TrackerStatusOptionDto option = getStatus(it.next());
				// Statuses are stored under both id and lower-cased name; a later status with the
				// same name replaces the earlier one under that name key.
				if ((option != null) && (option.getId() != null) && (option.getName() != null)) {
					options.put(option.getId(), option);
					options.put(option.getName().toLowerCase(), option);
				}
			}
		}
		return options;
	}

	protected Map<Integer, Map<Object, TrackerStatusOptionDto>> getStatusOptionsPerIssueTypeId(JsonNode n) {
		Map<Integer, Map<Object, TrackerStatusOptionDto>> issueTypeStatuses = Collections.emptyMap();
		if ((n != null) && n.isArray() && (n.size() > 0)) {
			issueTypeStatuses = new HashMap<>(n.size());
			for (Iterator<JsonNode> it = n.iterator(); it.hasNext();) {
				JsonNode issueType = it.next();
				if ((issueType != null) && issueType.isObject()) {
					// IssueType.id: status options of the IssueType
					Integer issueTypeId = getInteger(issueType.get("id"), null);
					if (issueTypeId != null) {
						Map<Object, TrackerStatusOptionDto> statuses = getStatusOptions(issueType.get("statuses"));
						issueTypeStatuses.put(issueTypeId, statuses);
					}
				}
			}
		}
		return issueTypeStatuses;
	}

	protected Map<Integer, JsonNode> getIssueTypeMetaData(JsonNode n, String fieldName) {
		Map<Integer, JsonNode> issueTypes = Collections.emptyMap();
		if ((n != null) && n.isArray() && (n.size() > 0)) {
			issueTypes = new HashMap<>(n.size());
			for (JsonNode n1 : n) {
				if ((n1 != null) && n1.isObject()) {
					Integer issueTypeId = getInteger(n1, "id");
					if (issueTypeId != null) {
						// With no field name the whole issue type node is stored; otherwise only
						// that child node, which may be null.
						issueTypes.put(issueTypeId, (fieldName != null) ? n1.get(fieldName) : n1);
					}
				}
			}
		}
		return issueTypes;
	}

	protected Map<Integer, JsonNode> getIssueTypeMetaData(Integer projectId, JsonNode n, String fieldName) {
		Map<Integer, JsonNode> issueTypes = Collections.emptyMap();
		if ((projectId != null) && (n != null) && n.isObject()) {
			// /projects
			n = n.get("projects");
			if ((n != null) && n.isArray() && (n.size() > 0)) {
				for (Iterator<JsonNode> it = n.iterator(); it.hasNext();) {
					// /projects/*
					n = it.next();
					// Only the first project whose id matches is used; its issue types are
					// returned and the rest of the list is ignored.
					if ((n != null) && projectId.equals(getInteger(n, "id"))) {
						// /projects/*/issuetypes
						issueTypes = getIssueTypeMetaData(n.get("issuetypes"), fieldName);
						break;
					}
				}
			}
		}
		return issueTypes;
	}

	protected JsonNode getIssueTypeMetaData(JiraRestClient restApi, Integer projectId, Integer issueTypeId) {
		StringBuilder requestBuf = new StringBuilder();
		requestBuf.append("/rest/api/2/issue/createmeta?projectIds=").append("{projectId}");
		requestBuf.append("&issuetypeIds=").append("{issueTypeId}");
		requestBuf.append("&expand=").append("projects.issuetypes.fields");
		// Placeholders are filled by the REST client from projectId and issueTypeId, in the order
		// they appear.
		return getIssueTypeMetaData(projectId, restApi.getForObject(requestBuf.toString(), JsonNode.class, projectId, issueTypeId), null)
				.get(issueTypeId);
	}

	protected JsonNode getFieldsMetaData(JsonNode n) {
		return ((n != null) && n.isObject()) ? n.get("fields") : null;
	}

	protected JsonNode getFieldsMetaData(Map<Integer, JsonNode> issueTypeList, Integer issueTypeId) {
		return ((issueTypeList != null) && (issueTypeId != null)) ? getFieldsMetaData(issueTypeList.get(issueTypeId)) : null;
	}

	protected JsonNode getFieldsMetaData(JiraRestClient restApi, Integer projectId, Integer issueTypeId) {
		StringBuilder reqBuf = new StringBuilder();
		reqBuf.append("GET /issue/");
		reqBuf.append("createmeta?projectIds=").append(projectId);
		reqBuf.append("&issuetypeIds=").append(issueTypeId);
		String req = logRequest(reqBuf.toString(), null);
		try {
			return getFieldsMetaData(getIssueTypeMetaData(restApi, projectId, issueTypeId));
		} catch (Throwable ex) {
			JsonNode resp = (ex instanceof HttpStatusCodeException) ? parseJSON(((HttpStatusCodeException) ex).getResponseBodyAsString()) : null;
			logFailure(req, null, ex, (resp != null) ? toPrettyJSONString(resp) : null, Level.WARN);
		}
		return null;
	}

	protected Map<String, JsonNode> getSystemFields(JsonNode n) {
		Map<String, JsonNode> fields = Collections.emptyMap();
		if ((n != null) && n.isArray() && (n.size() > 0)) {
			fields = new HashMap<String, JsonNode>(n.size());
			for (JsonNode n1 : n) {
				// Only non-custom fields are collected, keyed by "key" if present and by "id"
				// otherwise.
				if ((n1 != null) && n1.isObject() && !getBoolean(n1, "custom")) {
					String fieldName = StringUtils.defaultString(getString(n1, "key"), getString(n1, "id"));
					if (fieldName != null) {
						fields.put(fieldName, n1);
					}
				}
			}
		}
		return fields;
	}

	protected JiraTrackerSyncConfig getTracker(ProjectConfiguration project, JsonNode n, Properties config) {
		JiraTrackerSyncConfig tracker = null;
		if ((n != null) && n.isObject()) {
			// Subtask issue types never become trackers.
			if (!getBoolean(n.get("subtask"), null)) {
				NamedDto issueType = new NamedDto(getInteger(n.get("id"), null), getString(n.get("name"), null));
				// configure issueType synchronization configuration
				String trackerName = config.getProperty("issueType." + issueType.getName(), config.getProperty("issueType." + issueType.getId(), issueType.getName()));
				TrackerDto tracker1 = null;
				TrackerConfigurationDto conf = project.getTracker(trackerName);
				// When the tracker already exists in the project, its TrackerDto is updated in
				// place but null is returned; only newly configured trackers are returned.
				if (conf != null) {
					tracker1 = conf.getTracker();
				} else {
					tracker1 = trackerLayoutBuilder.configure(project, null, trackerName, config);
					tracker1.setId(issueType.getId());
					tracker = new JiraTrackerSyncConfig(tracker1);
					tracker.setExternalKeys(Collections.EMPTY_MAP);
				}
				// The key is only replaced when it is blank or still equals the issue type name,
				// so a key set by the user is kept.
				if (StringUtils.isBlank(tracker1.getKeyName()) || StringUtils.equals(tracker1.getKeyName(), issueType.getName())) {
					tracker1.setKeyName(StringUtils.defaultIfEmpty(getString(n.get("key"), null), StringUtils.upperCase(tracker1.getName())));
				}
				if (StringUtils.equals(tracker1.getName(), issueType.getName())) {
					tracker1.setDescription(getString(n.get("description"), null));
				}
				tracker1.setAttribute("jiraIssueType", issueType);
			}
		}
		return tracker;
	}

	protected JiraTrackerSyncConfig getJiraTrackerSyncConfig(TrackerDto tracker) {
		JiraTrackerSyncConfig tc = null;
		if ((tracker != null) && !TrackerTypeDto.isRepositoryType(tracker.getType())) {
			tc = new JiraTrackerSyncConfig(trackerManager.getBasicLayout(tracker.getId()));
			tc.setTracker(tracker);
			tc.setChoiceFieldValues(trackerManager.getTrackerChoiceOptions(tracker));
		}
		return tc;
	}

	protected JiraTrackerSyncConfig addJiraTrackerSyncConfig(ProjectConfiguration project, TrackerDto tracker) {
		JiraTrackerSyncConfig tc = getJiraTrackerSyncConfig(tracker);
		if ((project != null) && (tc != null)) {
			// clone the tracker configuration before adding it to the project
			tc = tc.clone();
			project.addTracker(tc);
		}
		return tc;
	}

	protected JiraTrackerSyncConfig getJiraWorklog(TrackerDto tracker) {
		JiraTrackerSyncConfig worklogTrackerConfig = getJiraTrackerSyncConfig(getWorkLogTracker(tracker));
		if (worklogTrackerConfig != null) {
			// clone the Work Log tracker configuration
			worklogTrackerConfig = worklogTrackerConfig.clone();
			TrackerLayoutLabelDto jiraIdField = worklogTrackerConfig.getFieldByName("Jira ID");
			// Without a "Jira ID" field another field is used to hold the Jira id; when the field
			// exists the tracker is marked data-only.
			if (jiraIdField == null) {
				jiraIdField = getJiraIdField(worklogTrackerConfig);
			} else {
				worklogTrackerConfig.setDataOnly(true);
			}
			worklogTrackerConfig.setFieldMapping(Collections.singletonMap("id", jiraIdField));
		}
		return worklogTrackerConfig;
	}

	protected UserDto getUser(Integer id, String userName, String key, String displayName) {
		UserDto user = null;
		if ((id != null) || StringUtils.isNotBlank(userName)) {
			user = new UserDto(id, userName);
			// The "Jira: " marker records the source account, using key when it is not blank and
			// user name otherwise.
			user.setUnused0("Jira: " + StringUtils.defaultIfBlank(key, userName));
			String[] names = StringUtils.split(displayName);
			if ((names != null) && (names.length > 0)) {
				// All words but the last form the first name; the last word is the last name, e.g.
				// "Anna Maria Smith" gives "Anna Maria" and "Smith".
				user.setFirstName(StringUtils.join(ArrayUtils.subarray(names, 0, names.length - 1), ' '));
				user.setLastName(names[names.length - 1]);
			} else {
				user.setFirstName("User");
				user.setLastName(userName);
			}
			// Created users start deactivated; the JSON overload sets the flag from "active".
			user.setActivated(false);
		}
		return user;
	}

	@Override
	protected UserDto getUser(JsonNode n) {
		UserDto user = null;
		if ((n != null) && n.isObject()) {
			if ((user = getUser(null, getString(n.get("name"), null), getString(n.get("key"), null), getString(n.get("displayName"), null))) != null) {
				user.setEmail(getString(n.get("emailAddress"), null));
				user.setActivated(getBoolean(n.get("active"), null));
				user.setTimeZonePattern(getString(n.get("timeZone"), null));
			}
		}
		return user;
	}

	@Override
	protected UserGroup getGroup(JsonNode n) {
		UserGroup group = null;
		if (n != null && n.isObject()) {
			Integer id = getInteger(n.get("id"), null);
			String groupName = getString(n.get("name"), null);
			String type = getString(n.get("type"), null);
			String self = getString(n.get("self"), null);
			// Only role actors of group type, or entries whose self link points at a group
			// resource, are treated as groups.
			if (StringUtils.equals(type, "atlassian-group-role-actor") || StringUtils.contains(self, "/group?")) {
				ArtifactDto attributes = new ArtifactDto();
				attributes.setTypeId(18);
				attributes.setId(id);
				attributes.setName(getProperty("group." + groupName, groupName));
				attributes.setComment("Imported from Jira group '" + groupName + "'");
				// store the original External ID
				attributes.setInteger("Jira ID", id);
				// The Jira group name is kept separately only when it was renamed by the "group."
				// property, so members can still be fetched under the Jira name.
				if (!StringUtils.equals(attributes.getName(), groupName)) {
					attributes.setString("jiraGroupName", groupName);
				}
				group = new GroupConfiguration(attributes, new ArrayList<UserDto>());
			}
		}
		return group;
	}

	@Override
	protected GroupConfiguration getGroupConfiguration(UserGroup group, JiraRestClient restApi, ImporterSupport importer, ImportStatistics statistics) {
		GroupConfiguration gc = super.getGroupConfiguration(group, restApi, importer, statistics);
		if ((gc != null) && isImportingGroupMembers()) {
			getGroupMembers(gc, restApi);
		}
		return gc;
	}

	protected void addGroupMembers(JsonNode members, List<UserDto> users) {
		if ((members != null) && members.isArray() && (members.size() > 0)) {
			for (JsonNode m : members) {
				UserDto user = getUser(m);
				if (user != null) {
					users.add(user);
				}
			}
		}
	}

	protected List<UserDto> getGroupMembers(GroupConfiguration group, JiraRestClient restApi) {
		List<UserDto> members = (group != null) ? group.getMembers() : Collections.EMPTY_LIST;
		if (group != null) {
			String jiraGroupName = StringUtils.defaultIfEmpty(group.getAttributes().getString("jiraGroupName"), group.getName());
			try {
				JsonNode n = null;
				if (((n = restApi.getForObject("/rest/api/2/group?groupname=" + jiraGroupName + "&expand=users", JsonNode.class)) != null) && n.isObject()) {
					// get group members or paged users
					JsonNode users = n.get("users");
					if ((users != null) && users.isObject()) {
						// Paging uses start-index, max-results and size from the first response;
						// the first page is taken from that response and each later page is
						// fetched with an inclusive range, e.g. start 50 and page 50 request
						// users[50:99].
						for (int start = getInt(users, "start-index"), page = getInt(users, "max-results"), size = getInt(users, "size"); start < size; start +=
								page) {
							if ((start > 0) && ((n = restApi.getForObject(
									"/rest/api/2/group?groupname=" + jiraGroupName + "&expand=users[" + start + ":" + (start + page - 1) + "]", JsonNode.class)) != null)
									&& n.isObject()) {
								// get next page
								users = n.get("users");
							}
							addGroupMembers(users.get("items"), members);
						}
					} else {
						// Some responses return users as a plain array rather than a paged object.
						addGroupMembers(users, members);
					}
				}
			} catch (HttpStatusCodeException ex) {
				// A missing group is only logged when a Jira group name was stored explicitly;
				// otherwise a not-found is silently ignored.
				if ((ex.getStatusCode() != HttpStatus.NOT_FOUND) || !StringUtils.isBlank(group.getAttributes().getString("jiraGroupName"))) {
					logger.warn("getGroupMembers(" + group + ") failed", ex);
				}
			} catch (Throwable ex) {
				logger.warn("getGroupMembers(" + group + ") failed", ex);
			}
		}
		return members;
	}

	protected RoleConfiguration getRole(UserDto user, ProjectDto project, JsonNode node, Map<RoleDto, ProjectRole> existing,
			Map<Integer, Map<ReferenceDto<?>, ArtifactDto>> memberAssocs, Numbers numbers) {
		RoleConfiguration result = null;
		if (node != null && node.isObject()) {
			DescribeableDto jiraRole = new DescribeableDto(getInteger(node.get("id"), null), getString(node.get("name"), null),
					getString(node.get("description"), null), "");
			int bitmask = 0;
			// Stays an empty list when Jira reports no actors, so a role without actors grants no
			// new memberships.
			List<Principal> members = Collections.emptyList();

			// The role name is resolved by the property for the Jira role id first, then by the
			// property for the Jira role name, and falls back to the Jira name itself.
			RoleDto stereotype = roleDao.getRole(getProperty("role." + jiraRole.getId(), getProperty("role." + jiraRole.getName(), jiraRole.getName())), jiraRole.getDescription());

			// Removing the matched role from the existing map marks it as still present in Jira;
			// whatever is left in that map after all Jira roles are processed is treated as
			// obsolete by getRoles.
			ProjectRole projectRole = existing.remove(stereotype);
			Map<String, UserGroup> groupMembers = Collections.emptyMap();
			Map<String, UserDto> userMembers = Collections.emptyMap();
			if (projectRole != null) {
				@SuppressWarnings("unchecked")
				List<? extends Principal> roleMembers = projectRole.getMembers();
				if (roleMembers != null && roleMembers.size() > 0) {
					for (Principal member : projectRole.getMembers()) {
						if (member instanceof UserGroup) {
							// Both member maps start as the shared immutable empty map and are
							// only replaced by a HashMap on the first member of that kind, so a
							// role without groups or users never allocates one.
							if (groupMembers.isEmpty()) {
								groupMembers = new HashMap<String, UserGroup>(roleMembers.size());
							}
							groupMembers.put(member.getName(), (UserGroup)member);
						} else if (member instanceof UserDto) {
							if (userMembers.isEmpty()) {
								userMembers = new HashMap<String, UserDto>(roleMembers.size());
							}
							userMembers.put(member.getName(), (UserDto)member);
						}
					}
				}

				// An existing role keeps its current permission bitmask; defaults from the
				// properties apply only to newly created roles.
				bitmask = projectRole.getBitmask();
				if (numbers != null) {
					numbers.addUpdated();
				}
			} else {
				// Spaces in the role name become underscores to form the property key, e.g. a role
				// "Project Admin" reads "Project_Admin.permissions".
				String permissions = StringUtils.trimToNull(getProperty(stereotype.getName().replaceAll(" ", "_") + ".permissions", null));
				bitmask = projectDao.getDefaultPermissions(project, stereotype, 0, permissions);
				if (numbers != null) {
					numbers.addImported();
				}
			}

			JsonNode actors = node.get("actors");
			if (actors != null && actors.isArray() && actors.size() > 0) {
				members = new ArrayList<Principal>(actors.size());
				for (JsonNode actor : actors) {
					Principal member = getMember(actor);
					if (member instanceof UserGroup) {
						// A member found in the current assignments is removed from the map and
						// not added again; after this loop the maps hold only current members that
						// Jira no longer lists, which are the revocation candidates.
						if (groupMembers.remove(member.getName()) == null) {
							members.add(member);
						}
					} else if (member instanceof UserDto) {
						if (userMembers.remove(member.getName()) == null) {
							members.add(member);
						}
					}
				}
			}
			result = new RoleConfiguration(project,
										   projectRole != null ? projectRole.getAttributes().getId() : jiraRole.getId(),
										   stereotype,
										   StringUtils.equals(stereotype.getName(), jiraRole.getName()) ? jiraRole.getDescription() : null,
										   projectRole != null ? projectRole.getTemplate() : null, bitmask, members);

			result.getAttributes().setInteger("Jira ID", jiraRole.getId());
			result.getAttributes().setString("Jira Key", StringUtils.equals(stereotype.getName(), jiraRole.getName()) ? null : jiraRole.getName());
			result.getAttributes().setComment("Jira Sync");

			// The creator of the project is never revoked from the Project Admin role, even if
			// Jira does not list them.
			if ("Project Admin".equals(stereotype.getName()) && project.getCreatedBy() != null) {
				userMembers.remove(project.getCreatedBy().getName());
			}

			// Revoke remaining memberships that were granted by a previous Jira synchronization
			if (groupMembers.size() > 0 || userMembers.size() > 0) {
				Map<ReferenceDto<?>, ArtifactDto> roleAssocs = (memberAssocs != null ? memberAssocs.get(stereotype.getId()) : null);
				if (roleAssocs != null && roleAssocs.size() > 0) {
					ActionData<EnumSet<ProjectManager.ActionOptions>> options = new ActionData<EnumSet<ProjectManager.ActionOptions>>(null,
							EnumSet.of(ProjectManager.ActionOptions.NO_PERMISSION_CHECK, ProjectManager.ActionOptions.NO_NOTIFICATION));
					options.setComment("Jira Sync");

					for (UserGroup member : groupMembers.values()) {
						ArtifactDto membership = roleAssocs.get(new ReferenceDto<UserGroup>(EntityCache.ARTIFACT_TYPE, member.getId()));
						// Only memberships whose comment is "Jira Sync" were created by a
						// synchronization, so memberships granted by hand are left in place.
						if (membership != null && "Jira Sync".equals(membership.getComment())) {
							// A failed revocation is logged and skipped so that one member cannot
							// stop the rest of the role synchronization.
							try {
								projectManager.revokeProjectRole(user, project, stereotype, member, options);
							} catch (Throwable ex) {
								logger.warn("Could not revoke role " + stereotype + " on project " + project + " from " + member, ex);
							}
						}
					}

					for (UserDto member : userMembers.values()) {
						ArtifactDto membership = roleAssocs.get(new ReferenceDto<UserDto>(EntityCache.USER_TYPE, member.getId()));
						if (membership != null && "Jira Sync".equals(membership.getComment())) {
							try {
								projectManager.revokeProjectRole(user, project, stereotype, member, options);
							} catch (Throwable ex) {
								logger.warn("Could not revoke role " + stereotype + " on project " + project + " from " + member, ex);
							}
						}
					}
				}
			}
		}
		return result;
	}

	protected List<RoleConfiguration> getRoles(UserDto user, ProjectConfiguration project, JsonNode roles,
			RestHttpClient restApi, ImportStatistics statistics) {
		List<RoleConfiguration> result = Collections.emptyList();

		Map<RoleDto, ProjectRole> existing = Collections.emptyMap();
		Map<Integer, Map<ReferenceDto<?>, ArtifactDto>> members = Collections.emptyMap();
		// Existing roles and member associations are loaded only for a project that is already
		// stored; a new project starts with empty maps, so nothing is revoked or deleted.
		if (project.getId() != null) {
			List<ProjectRole> projectRoles = projectManager.getProjectRoles(null, project.getId());
			if (projectRoles != null && projectRoles.size() > 0) {
				existing = new HashMap<RoleDto, ProjectRole>(projectRoles.size());
				for (ProjectRole projectRole : projectRoles) {
					existing.put(projectRole.getType(), projectRole);
				}
			}
			members = projectManager.getProjectRoleMemberAssociations(project.getId(), null, null);
		}

		if (roles != null && roles.isObject()) {
			String projectRoleURIPrefix = "/rest/api/2/project/" + project.getInteger("Jira ID") + "/role/";
			Numbers numbers = statistics != null ? statistics.numbers("roles") : null;
			result = new ArrayList<RoleConfiguration>(roles.size());
			Iterator<Map.Entry<String, JsonNode>> it = roles.fields();
			while (it.hasNext()) {
				// Each field value is a Jira role URL; only the part after "/role/" is kept and
				// appended to a path built from the Jira ID of the project, so the request goes
				// through the configured REST client.
				String roleURI = projectRoleURIPrefix + StringUtils.substringAfter(getString(it.next().getValue(), null), "/role/");
				RoleConfiguration role = getRole(user, project, restApi.getForObject(roleURI, JsonNode.class), existing, members, numbers);
				if (role != null) {
					result.add(role);
				}
			}
		}

		// Delete roles that were imported from Jira but no longer exist there
		if (existing.size() > 0) {
			ActionData<EnumSet<ProjectManager.ActionOptions>> options = new ActionData<EnumSet<ProjectManager.ActionOptions>>(null, EnumSet.of(ProjectManager.ActionOptions.NO_PERMISSION_CHECK, ProjectManager.ActionOptions.NO_NOTIFICATION));

			for (Map.Entry<RoleDto, ProjectRole> obsolete : existing.entrySet()) {
				RoleDto stereotype = obsolete.getKey();
				ProjectRole projectRole = obsolete.getValue();

				// Only roles that carry a Jira ID attribute, meaning they came from an earlier
				// import, are deleted, and Project Admin is always kept.
				if (projectRole.getAttributes().getInteger("Jira ID") != null && !"Project Admin".equals(stereotype.getName())) {
					try {
						projectManager.deleteRole(user, project, stereotype, options);
						if (statistics != null) {
							statistics.numbers("roles").addDeleted();
						}
					} catch (Throwable ex) {
						logger.warn("Could not delete role " + obsolete + " for project " + project, ex);
					}
				}
			}
		}

		return result;
	}

	protected Map<Object, RoleDto> getRoleMapping(ProjectConfiguration project) {
		Map<Object, RoleDto> mapping = Collections.emptyMap();
		if (project != null && project.getRoles() != null && project.getRoles().size() > 0) {
			// The capacity is doubled because each role can add two keys, its Jira ID and its Jira
			// name.
			mapping = new HashMap<Object, RoleDto>(2 * project.getRoles().size());
			for (ProjectRole role : project.getRoles()) {
				if (role != null && role.getType() != null) {
					Integer jiraId = role.getAttributes().getInteger("Jira ID");
					if (jiraId != null) {
						mapping.put(jiraId, role.getType());
					}
					// The Jira Key attribute is set only when the local name differs from the Jira
					// name, so the local role name is used otherwise.
					String jiraName = StringUtils.defaultString(role.getAttributes().getString("Jira Key"), role.getName());
					if (jiraName != null) {
						mapping.put(jiraName, role.getType());
					}
				}
			}
		}

		return mapping;
	}

	protected Map<Integer, NamedDto> getJiraRoles(ProjectConfiguration project) {
		Map<Integer, NamedDto> mapping = Collections.emptyMap();
		if (project != null && project.getRoles() != null && project.getRoles().size() > 0) {
			mapping = new HashMap<Integer, NamedDto>(project.getRoles().size());
			for (ProjectRole role : project.getRoles()) {
				if (role != null && role.getType() != null) {
					Integer jiraId = role.getAttributes().getInteger("Jira ID");
					if (jiraId != null) {
						// The map is keyed by the local role type id and gives the Jira id and
						// Jira name of that role.
						mapping.put(role.getType().getId(), new ReadOnlyNamedDto(jiraId, StringUtils.defaultString(role.getAttributes().getString("Jira Key"), role.getName())));
					}
				}
			}
		}
		return mapping;
	}

	protected TrackerItemDto getVersion(UserDto user, Date date, JiraTrackerSyncConfig releases, JsonNode node,
			Map<Integer, TrackerItemDto> existing, Map<Object, TrackerItemDto> lookup, TrackerItemNumbers numbers) {
		TrackerItemDto result = null;

		if (node != null && node.isObject()) {
			Integer id = getInteger(node.get("id"), null);
			String name = getString(node.get("name"), null);
			if (id != null) {
				// The existing release is removed from the map so that whatever remains afterwards
				// was not returned by Jira.
				TrackerItemDto release = (existing != null && existing.size() > 0) ? existing.remove(id) : null;
				if (release != null) {
					// The stored item is cloned so that checkItemUpdate can compare the unchanged
					// original with the updated copy; a previously deleted release is restored.
					result = release.clone();
					result.setDeleted(false);
				} else {
					result = new TrackerItemDto();
					result.setId(id);
					result.setSubmitter(user);
					result.setSubmittedAt(date);
				}
				setRemoteId(result, id);
				result.setTracker(releases.getTracker());
				result.setName(name);

				result.setDescription(getString(node.get("description"), null));
				result.setDescriptionFormat("W");

				result.setStartDate(getDate(node.get("startDate"), null));
				result.setEndDate(getDate(node.get("releaseDate"), null));

				// The archived flag takes precedence over released: archived gives End-of-Life
				// (3), released gives Released (2), otherwise Unreleased (1).
				NamedDto lifecycle = getBoolean(node.get("archived"), null) ? new NamedDto(Integer.valueOf(3), "End-of-Life") : (getBoolean(node.get("released"), null) ? new NamedDto(Integer.valueOf(2), "Released") : new NamedDto(Integer.valueOf(1), "Unreleased"));
				TrackerChoiceOptionDto status = releases.getChoiceOption(TrackerItemFieldHandler.STATUS_LABEL_ID, lifecycle.getId());
				// The choice option configured for that status id in the tracker is used if
				// present; otherwise the plain name and id are set.
				result.setStatus(status != null ? status : lifecycle);

				result = checkItemUpdate(user, date, releases, release, result, numbers);

				// When checkItemUpdate returns null the stored release is registered instead, so
				// lookups by id and by name still find the item.
				lookup.put(id, result != null ? result : release);
				lookup.put(name, result != null ? result : release);
			}
		}

		return result;
	}

	protected JiraTrackerSyncConfig getVersions(UserDto user, Date date, ProjectConfiguration project, boolean doImport,
			JsonNode versions, TrackerItemNumbers numbers) {
		Map<Integer, TrackerItemDto> existing = Collections.emptyMap();
		JiraTrackerSyncConfig releases = (JiraTrackerSyncConfig)project.getTracker("Releases");
		if (releases == null) {
			releases = new JiraTrackerSyncConfig(trackerLayoutBuilder.configure(project, null, "Releases", JiraTrackerSyncConfig.config));
			// Id 2 marks a Releases tracker created by this import and not yet stored; only a
			// stored tracker with another id has items loaded from the database.
			releases.getTracker().setId(2);
			releases.setExternalKeys(Collections.emptyMap());
			project.addTracker(releases);
		} else if (releases.getTracker().getId().intValue() != 2) {
			TrackerLayoutLabelDto jiraIdField = releases.getFieldByName("Jira ID");
			if (jiraIdField != null) {
				existing = buildLookupMap(jiraIdField, trackerItemDao.findByTracker(releases.getTracker().getId()));
				releases.setDataOnly(true);
			}
		}

		if (doImport) {
			if (versions != null && versions.isArray() && versions.size() > 0) {
				List<TrackerItemDto> versionList = new ArrayList<TrackerItemDto>(versions.size());
				Map<Object, TrackerItemDto> versionMap = new HashMap<Object, TrackerItemDto>(2 * versions.size());
				Iterator<JsonNode> it = versions.iterator();
				while (it.hasNext()) {
					TrackerItemDto version = getVersion(user, date, releases, it.next(), existing, versionMap, numbers);
					if (version != null) {
						versionList.add(version);
						if (version.getStartDate() != null) {
							// The project creation date moves back to the earliest version start
							// date seen.
							if (project.getCreatedAt() == null	|| version.getStartDate().compareTo(project.getCreatedAt()) < 0) {
								project.setCreatedAt(version.getStartDate());
							}
						}
					}
				}
				releases.setTrackerItems(versionList);
				releases.setItemMapping(versionMap);
			}

			if (existing.size() > 0) {
				List<TrackerItemDto> obsolete = new ArrayList<TrackerItemDto>(existing.size());
				Iterator<Map.Entry<Integer, TrackerItemDto>> it = existing.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Integer, TrackerItemDto> entry = it.next();
					// Only entries with a positive key are deleted as obsolete; entries with other
					// keys stay in the map and are added to the item mapping below.
					if (entry.getKey().intValue() > 0) {
						obsolete.add(entry.getValue());
						if (numbers != null) {
							numbers.addDeleted(entry.getValue());
						}
						it.remove();
					}
				}
				trackerItemDao.remove(user, obsolete, user);

				if (existing.size() > 0) {
					Map<Object, TrackerItemDto> versionMap = releases.getItemMapping();
					if (versionMap != null && !versionMap.isEmpty()) {
						versionMap.putAll(existing);
					} else {
						releases.setItemMapping((Map) existing);
					}
				}
			}
		} else if (existing.size() > 0) {
			// Without an import, entries with a positive Jira id are dropped and only the rest are
			// kept as the item mapping.
			Iterator<Integer> it = existing.keySet().iterator();
			while (it.hasNext()) {
				Integer jiraId = it.next();
				if (jiraId.intValue() > 0) {
					it.remove();
				}
			}

			releases.setItemMapping((Map) existing);
		}

		return releases;
	}

	protected TrackerItemDto getComponent(UserDto user, Date date, JiraTrackerSyncConfig components, JsonNode node,
			Map<Integer, TrackerItemDto> existing, Map<Object, TrackerItemDto> lookup, TrackerItemNumbers numbers) {
		TrackerItemDto result = null;
		if (node != null && node.isObject()) {
			Integer id = getInteger(node.get("id"), null);
			String name = getString(node.get("name"), null);
			if (id != null) {
				TrackerItemDto component = (existing != null && existing.size() > 0) ? existing.remove(id) : null;
				if (component != null) {
					result = component.clone();
					result.setDeleted(false);
				} else {
					result = new TrackerItemDto();
					result.setId(id);
					result.setSubmitter(user);
					result.setSubmittedAt(date);
				}
				setRemoteId(result, id);
				result.setTracker(components.getTracker());
				result.setName(name);

				result.setDescription(getString(node.get("description"), null));
				result.setDescriptionFormat("W");

				result = checkItemUpdate(user, date, components, component, result, numbers);

				lookup.put(id, result != null ? result : component);
				lookup.put(name, result != null ? result : component);
			}
		}

		return result;
	}

	protected JiraTrackerSyncConfig getComponents(UserDto user, Date date, ProjectConfiguration project,
			JsonNode components, TrackerItemNumbers numbers) {
		Map<Integer, TrackerItemDto> existing = Collections.emptyMap();
		JiraTrackerSyncConfig componentTracker = (JiraTrackerSyncConfig)project.getTracker("Components");
		if (componentTracker == null) {
			// A Components tracker is created only when Jira returns at least one component,
			// unlike the Releases tracker, which is always created.
			if (components != null && components.isArray() && components.size() > 0) {
				componentTracker = new JiraTrackerSyncConfig(trackerLayoutBuilder.configure(project, null, "Components", JiraTrackerSyncConfig.config));
				// Id 3 marks a Components tracker created by this import and not yet stored.
				componentTracker.getTracker().setId(3);
				componentTracker.setExternalKeys(Collections.emptyMap());
				project.addTracker(componentTracker);
			}
		} else if (componentTracker.getTracker().getId().intValue() != 3) {
			TrackerLayoutLabelDto jiraIdField = componentTracker.getFieldByName("Jira ID");
			if (jiraIdField != null) {
				existing = buildLookupMap(jiraIdField, trackerItemDao.findByTracker(componentTracker.getTracker().getId()));
				componentTracker.setDataOnly(true);
			}
		}

		if (components != null && components.isArray() && components.size() > 0) {
			List<TrackerItemDto> componentList = new ArrayList<TrackerItemDto>(components.size());
			Map<Object, TrackerItemDto> componentMap = new HashMap<Object, TrackerItemDto>(2 * components.size());
			Iterator<JsonNode> it = components.iterator();
			while (it.hasNext()) {
				TrackerItemDto component = getComponent(user, date, componentTracker, it.next(), existing, componentMap, numbers);
				if (component != null) {
					componentList.add(component);
				}
			}
			componentTracker.setTrackerItems(componentList);
			componentTracker.setItemMapping(componentMap);
		}

		// Every stored component not returned by Jira is removed, with no filter on the key as for
		// releases.
		if (existing.size() > 0) {
			if (numbers != null) {
				for (TrackerItemDto component : existing.values()) {
					numbers.addDeleted(component);
				}
			}
			trackerItemDao.remove(user, existing.values(), user);
		}

		return componentTracker;
	}

	protected String getTeamsKey(ProjectDto project) {
		TrackerDto teamTracker = getProjectTracker(null, project, TrackerTypeDto.TEAM, "Teams");
		if (teamTracker != null) {
			TrackerLayoutLabelDto jiraIdField = trackerManager.getBasicLayout(teamTracker.getId()).getFieldByName("Jira ID");
			if (jiraIdField != null) {
				// The Jira Key is read from the Jira ID field of the Teams tracker layout; null
				// when there is no such tracker or field.
				return jiraIdField.getString("Jira Key");
			}
		}
		return null;
	}

	protected String getTeamKey(ProjectConfiguration project, JiraTrackerSyncConfig tracker,
			TrackerItemFieldHandler resolver) {
		Map<Object, TrackerLayoutLabelDto> fieldMapping = tracker.getFieldMapping();
		if (fieldMapping != null && fieldMapping.size() > 0) {
			for (Map.Entry<Object, TrackerLayoutLabelDto> entry : fieldMapping.entrySet()) {
				// Only String keys of the field mapping are Jira field keys; the first whose field
				// refers to a Team tracker is returned.
				if (entry.getKey() instanceof String && TrackerTypeDto.TEAM.equals(getTrackerItemType(project, entry.getValue(), resolver))) {
					return (String)entry.getKey();
				}
			}
		}
		return null;
	}

	// helper: Configuration mode of JIRA Teams options
	protected TrackerItemDto getTeam(UserDto user, Date now, JiraTrackerSyncConfig teams, TrackerChoiceOptionDto option, Map<Integer, TrackerItemDto> lookup, Map<Object, TrackerItemDto> map, TrackerItemNumbers stats) {
		TrackerItemDto team = null;
		if (option != null && option.getId() != null && option.getName() != null) {
			// remove() takes the option out of the lookup, so any team left in the lookup after
			// all options are processed is deleted in getTeams.
			TrackerItemDto version = lookup != null && lookup.size() > 0 ? lookup.remove(option.getId()) : null;
			if (version != null) {
				team = version.clone();
				team.setDeleted(false);
			} else {
				team = new TrackerItemDto(option.getId());
				team.setSubmitter(user);
				team.setSubmittedAt(now);
			}
			setRemoteId(team, option.getId());
			team.setTracker(teams.getTracker());
			team.setName(option.getName());
			team.setDescription(option.getDescription());
			team.setDescriptionFormat(option.getDescriptionFormat());
			team = checkItemUpdate(user, now, teams, version, team, stats);
			// Each team is mapped both by option id and by option name, so references by either
			// form resolve. Two options with the same name map that name to the later one.
			map.put(option.getId(), team != null ? team : version);
			map.put(option.getName(), team != null ? team : version);
		}
		return team;
	}

	/**
	 * @param user
	 * @param now
	 * @param project
	 * @param field   JIRA field key the Teams are imported from
	 * @param original selected options from JIRA to import
	 * @param stats
	 * @return Configuration of a synchronization tracker storing JIRA Teams
	 */
	protected JiraTrackerSyncConfig getTeams(UserDto user, Date now, ProjectConfiguration project, String field, List<TrackerChoiceOptionDto> original, TrackerItemNumbers stats) {
		Map<Integer, TrackerItemDto> lookup = Collections.emptyMap();
		// use Teams Tracker configured within the project if present, or create it from the default configuration
		JiraTrackerSyncConfig teams = (JiraTrackerSyncConfig) project.getTracker("Teams");
		if (teams == null) {
			if (original != null && original.size() > 0) {
				// The default Teams tracker is created only when there are options to import;
				// otherwise teams stays null, and null is returned.
				teams = new JiraTrackerSyncConfig(trackerLayoutBuilder.configure(project, null, "Teams", JiraTrackerSyncConfig.config));
				teams.getTracker().setId(4);
				teams.setExternalKeys(Collections.EMPTY_MAP);
				project.addTracker(teams);
			}
		} else

		// Teams Tracker can be its default not-modifiable instance or user configured tracker
		if (teams.getTracker().getId().intValue() != 4) {
			TrackerLayoutLabelDto jiraField = teams.getFieldByName("Jira ID");
			if (jiraField != null) {
				// set to not-modifiable and .config.yml is not required,
				teams.setDataOnly(true);
				// lookup existing items - if source for Teams is known and meets current configuration
				String imported = jiraField.getString("Jira Key");
				// Existing teams are reused only when the tracker has no recorded source field or
				// the same one. Importing from a different field returns null and deletes nothing.
				if (imported == null || imported.equals(field)) {
					lookup = buildLookupMap(
							jiraField,
							trackerItemDao.findByTracker(teams.getTracker().getId())
					);
				} else {
					getLogger().warn("Cannot import Teams defined via \"" + field + "\", because the source for Teams is \"" + imported + "\"");
					return null;
				}
			}
		}

		if (original != null && original.size() > 0) {
			List<TrackerItemDto> modified = new ArrayList<>(original.size());
			Map<Object, TrackerItemDto> mapping = new HashMap<>(2 * original.size());
			for (TrackerChoiceOptionDto option : original) {
				TrackerItemDto version = getTeam(user, now, teams, option, lookup, mapping, stats);
				if (version != null) {
					modified.add(version);
				}
			}
			teams.setTrackerItems(modified);
			teams.setItemMapping(mapping);
		}

		// remove existing Teams that are no longer present in JIRA
		if (lookup.size() > 0) {
			if (stats != null) {
				for (TrackerItemDto team : lookup.values()) {
					stats.addDeleted(team);
				}
			}

			trackerItemDao.remove(user, lookup.values(), user);
		}
		return teams;
	}

	// fetch all JIRA Teams as choice options, page by page
	protected List<TrackerChoiceOptionDto> getTeamOptions(JiraRestClient client) {
		List<TrackerChoiceOptionDto> teams = Collections.emptyList();

		String url = logRequest("GET /team/count", null);
		try {
			Integer total = client.getForObject("/rest/teams-api/1.0/team/count", Integer.class);
			if (total != null && total > 0) {
				int size = 100;
				teams = new ArrayList<>(total);
				// Pages are 1-based here: for 250 teams with size 100, pages 1, 2 and 3 are
				// requested. An empty or non-array page stops the loop early.
				for (int i = 1; (i - 1) * size < total; i++) {
					url = logRequest("GET /team?page=" + i + "&size=" + size, null);
					JsonNode resultset = client.getForObject("/rest/teams-api/1.0/team?page={pageNo}&size={pageSize}", JsonNode.class, i, size);
					if (resultset != null && resultset.isArray() && resultset.size() > 0) {
						for (JsonNode result : resultset) {
							if (result != null && result.isObject()) {
								TrackerChoiceOptionDto team = new TrackerChoiceOptionDto(null, null, getInteger(result.get("id"), null), getString(result.get("title"), null));
								if (team != null && team.getName() != null) {
									teams.add(team);
								}
							}
						}
					} else {
						break;
					}
				}
			}
		} catch (Throwable t) {
			JsonNode json = t instanceof HttpStatusCodeException ? parseJSON(((HttpStatusCodeException) t).getResponseBodyAsString()) : null;
			logFailure(url, null, t, json != null ? toPrettyJSONString(json) : null, Level.WARN);
		}
		return teams;
	}

	// configure Team field only without persisting
	protected List<TrackerChoiceOptionDto> getTeamOptions(String fieldKey, VersionReferenceDto<?> source, JiraRestClient client, TrackerItemFieldHandler target) {
		List<TrackerChoiceOptionDto> options = null;
		if (source != null && fieldKey != null) {
			JsonNode metadata = getFieldsMetaData(client, source.getId(), source.getVersion());
			if (metadata != null && metadata.isObject()) {
				TrackerLayoutLabelDto field = getAttributeToImport(
						client,
						source.getId(),
						source.getVersion(),
						fieldKey,
						metadata.get(fieldKey),
						JiraTrackerSyncConfig.config /* dummy configuration */
				);
				if (field != null) {
					options = (List<TrackerChoiceOptionDto>) field.getAttribute("options");
				}
			}
		}
		return options;
	}

	/**
	 * Configuration raw data extraction
	 *
	 * @param releases Configuration tracker
	 * @param board Agile board metadata
	 * @return Tracker item instance of the Agile board
	 */
	protected TrackerItemDto getBoard(JiraTrackerSyncConfig releases, JsonNode board) {
		TrackerItemDto version = null;
		if (board != null && board.isObject()) {
			Integer id = getInteger(board, "id");
			if (id != null) {
				String name = getString(board, "name");
				String type = getString(board, "type");
				NamedDto method;
				// The board type picks the release method: scrum is 1, kanban is 2, and anything
				// else is 3. A matching option configured on the tracker takes precedence over
				// this default.
				if ("scrum".equalsIgnoreCase(type)) {
					method = new NamedDto(Integer.valueOf(1), "Scrum");
				} else if ("kanban".equalsIgnoreCase(type)) {
					method = new NamedDto(Integer.valueOf(2), "KanBan");
				} else {
					method = new NamedDto(Integer.valueOf(3), "Waterfall");
				}
				NamedDto releaseMethod = releases.getChoiceOption(TrackerItemFieldHandler.RELEASE_METHOD_LABEL_ID, method.getId());
				version = new TrackerItemDto(id);
				version.setName(name);
				version.setDescription("JIRA Agile Board: " + name);
				version.setReleaseMethod(releaseMethod != null ? releaseMethod : method);

				version.setTracker(releases.getTracker());
				setRemoteId(version, id);
			}
		}
		return version;
	}

	/**
	 * REST API call and resultset processing to fetch Jira Agile Boards
	 *
	 * @param project Project configuration
	 * @param releases Configuration tracker
	 * @param client REST API client
	 * @return Agile Board tracker items to store
	 */
	protected List<TrackerItemDto> getBoards(ProjectConfiguration project, JiraTrackerSyncConfig releases, JiraRestClient client) {
		List<TrackerItemDto> boards = new ArrayList<>();
		Integer id = project.getInteger("Jira ID");
		int size = 50; // page size
		// A total equal to the page size makes the first request happen. After that, the total
		// reported by Jira decides whether more offsets follow, for example 120 boards gives
		// offsets 0, 50 and 100.
		int total = size; // initialized to force first REST API call
		for (int offset = 0; offset < total; offset += size) {
			String url = logRequest("GET /board?projectKeyOrId=" + id + "&startAt=" + offset, null);
			try {
				JsonNode resultset = client.getForObject("/rest/agile/1.0/board?projectKeyOrId={projectId}&startAt={startAt}&maxResults={pageSize}", JsonNode.class, id, offset, size);
				if (resultset != null && resultset.isObject()) {
					JsonNode values = resultset.get("values");
					if (values != null && values.isArray() && values.size() > 0) {
						for (JsonNode value : values) {
							TrackerItemDto version = getBoard(releases, value);
							if (version != null) {
								boards.add(version);
							}
						}
					}
					// A missing "total" relies on getInt with a null default; a non-object
					// response sets total to 0, which ends the paging.
					total = getInt(resultset.get("total"), null);
				} else {
					total = 0;
				}
			} catch (Throwable t) {
				JsonNode json = t instanceof HttpStatusCodeException ? parseJSON(((HttpStatusCodeException) t).getResponseBodyAsString()) : null;
				logFailure(url, null, t, json != null ? toPrettyJSONString(json) : null, Level.WARN);
				// A failed page stops paging for this request, but the boards already collected
				// are still returned.
				break;
			}
		}
		return boards;
	}

	/**
	 * Configuration of a release representing a sprint in Jira
	 *
	 * @param jira Jira synchronization configuration
	 * @param board Jira Agile Board tracker item
	 * @param sprint Data of Jira Agile Board Sprint
	 * @param imported Sprint ids already processed
	 * @param lookup Existing local Sprint instances
	 * @param mapping Mapping of imported Sprint instances
	 * @param stats Import statistics
	 * @return Sprint/Release tracker item instance
	 */
	protected TrackerItemDto getSprint(UserDto user, Date now, JiraTrackerSyncConfig jira, TrackerItemDto board, JsonNode sprint, Set<Integer> imported, Map<Integer, TrackerItemDto> lookup, Map<Object, TrackerItemDto> mapping, TrackerItemNumbers stats) {
		TrackerItemDto version = null;
		if (sprint != null && sprint.isObject()) {
			Integer id = getInteger(sprint.get("id"), null);
			String name = getString(sprint.get("name"), null);
			// The id is marked as imported before any lookup, so a duplicate sprint returns null
			// and never takes a second lookup entry.
			if (id != null && imported.add(id)) {
				// avoid conflict between Sprint id and remote ID - encode sprint ID with minus sign
				id = -id;
				// lookup Tracker item to update it instead of creating a new one
				TrackerItemDto item = lookup != null && lookup.size() > 0 ? lookup.remove(id) : null;
				if (item != null) {
					version = item.clone();
				} else {
					version = new TrackerItemDto();
					version.setId(id);
					version.setSubmitter(user);
					version.setSubmittedAt(now);
				}
				setRemoteId(version, id);
				version.setTracker(jira.getTracker());
				version.setName(name);
				version.setDescription("JIRA Agile Sprint: " + name);
				version.setReleaseMethod(board.getReleaseMethod());
				version.setStartDate(getDate(sprint.get("startDate"), null));
				version.setEndDate(getDate(sprint.get("endDate"), null));
				// reset to match potential closedAt date
				version.setCustomField(0, null);
				String state = getString(sprint.get("state"), null);
				NamedDto lifecycle;
				if ("closed".equalsIgnoreCase(state)) {
					Date completedAt = getDate(sprint.get("completeDate"), null);
					if (completedAt != null) {
						version.setClosedAt(completedAt);
						version.setCustomField(0, TrackerLayoutLabelDto.encodeString(completedAt));
					} else {
						// A closed sprint without a completeDate gets the import time as its
						// closedAt, but field 0 stays empty.
						version.setClosedAt(now);
					}
					lifecycle = new NamedDto(Integer.valueOf(3), "Closed");
				} else if ("active".equalsIgnoreCase(state)) {
					lifecycle = new NamedDto(Integer.valueOf(2), "Active");
				} else {
					lifecycle = new NamedDto(Integer.valueOf(1), "Future");
				}
				// try to map Jira state to configuration Status Field
				TrackerChoiceOptionDto mapped = jira.getChoiceOption(TrackerItemFieldHandler.STATUS_LABEL_ID, lifecycle.getId());
				version.setStatus(mapped != null ? mapped : lifecycle);

				// Change detection for conditional save
				version = checkItemUpdate(user, now, jira, item, version, stats);

				// When checkItemUpdate returns null, the previous item is kept in the mapping, so
				// an unchanged sprint can still be resolved by its negative id.
				mapping.put(id, version != null ? version : item);
			}
		}
		return version;
	}

	/**
	 * Iterate over Jira Agile Boards and fetch all Sprints in a paginated way
	 *
	 * @param project Imported project
	 * @param releases Configuration tracker
	 * @param client REST API consumer
	 */
	protected void getSprints(UserDto user, Date now, ProjectConfiguration project, JiraTrackerSyncConfig releases, JiraRestClient client, TrackerItemNumbers stats) {
		// get Agile Boards of the given project
		List<TrackerItemDto> boards = getBoards(project, releases, client);
		if (boards != null && boards.size() > 0) {
			Map<Integer, TrackerItemDto> lookup = Collections.emptyMap();
			// Sprints are appended to the tracker items already present, such as boards, so the
			// list must be modifiable.
			List<TrackerItemDto> items = releases.getTrackerItems() instanceof List ? (List) releases.getTrackerItems() : null;
			// replace a missing or empty list with a new modifiable one
			if (items == null || items.isEmpty()) {
				releases.setTrackerItems(items = new ArrayList<>());
			}

			// Select any negative mapping to honor already imported or removed instances
			Map<Object, TrackerItemDto> map = releases.getItemMapping();
			if (map != null && map.size() > 0) {
				// Sprints are inserted with the negative of their Sprint id to avoid matching their remoteId
				lookup = new HashMap<>(map.size());
				Iterator<Map.Entry<Object, TrackerItemDto>> iter = map.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<Object, TrackerItemDto> entry = iter.next();
					// Only negative integer keys are sprints. They are moved out of the shared
					// mapping into the lookup so that every sprint left in the lookup after the
					// import loop counts as removed in Jira.
					if (entry.getKey() instanceof Integer && (Integer) entry.getKey() < 0) {
						lookup.put((Integer) entry.getKey(), entry.getValue());
						iter.remove();
					}
				}
			} else {
				releases.setItemMapping(map = new HashMap<>());
			}

			// avoid importing duplicated Sprint IDs - the same sprint can be connected to multiple Boards
			Set<Integer> imported = new TreeSet<>();

			// iterate boards to get their sprints (paginated)
			for (TrackerItemDto board : boards) {
				int size = 50; // page size
				int total = size; // initialized to force first REST API call
				for (int offset = 0; offset < total; offset += size) {
					String url = logRequest("GET /board/" + board.getId() + "/sprint?startAt=" + offset, null);
					try {
						JsonNode paged = client.getForObject("/rest/agile/1.0/board/{boardId}/sprint?startAt={startAt}&maxResults={pageSize}", JsonNode.class, board.getId(), offset, size);
						if (paged != null && paged.isObject()) {
							JsonNode sprints = paged.get("values");
							if (sprints != null && sprints.isArray() && sprints.size() > 0) {
								for (JsonNode sprint : sprints) {
									TrackerItemDto version = getSprint(user, now, releases, board, sprint, imported, lookup, map, stats);
									if (version != null) {
										items.add(version);
									}
								}
							}
							total = getInt(paged.get("total"), null);
						} else {
							total = 0;
						}
					} catch (Throwable t) {
						JsonNode json = t instanceof HttpStatusCodeException ? parseJSON(((HttpStatusCodeException) t).getResponseBodyAsString()) : null;
						Failure failure = logFailure(url, null, t, json != null ? toPrettyJSONString(json) : null, Level.WARN);
						if (stats != null) {
							stats.errorLog(board).failed(TrackerSyncConfigurationDto.SPRINTS, FieldUpdateOp.Add, "/board/" + board.getId(), failure);
						}
						// A failed sprint page stops only the current board; the remaining boards
						// are still processed and the failure is recorded against the board.
						break;
					}
				}
			}

			// remove existing Sprints that are no longer present in Jira
			if (lookup.size() > 0) {
				if (stats != null) {
					for (TrackerItemDto sprint : lookup.values()) {
						stats.addDeleted(sprint);
					}
				}

				// Whatever is still in the lookup was not matched by any sprint on any board, so
				// it is counted as deleted and removed locally.
				trackerItemDao.remove(user, lookup.values(), user);
			}
		}
	}

	/**
	 * Select the first not closed sprint referenced by the item, if exists, and return its Jira Sprint id
	 * Note, more than one potentially open Sprint is allowed per Board, but selecting one to use as filter criteria is unreliable - any Sprint order is fine
	 *
	 * Uses the "Status" value of the referenced Sprint
	 *
	 * @param item Tracker item
	 * @param releases Sprint tracker
	 * @param remoteId Jira ID field of the Sprint tracker
	 * @return Sprint id if any, otherwise null
	 */
	protected Integer getActiveSprintId(TrackerItemDto item, TrackerDto releases, TrackerLayoutLabelDto remoteId) {
		List<? extends NamedDto> versions = item.getVersions();
		if (versions != null && versions.size() > 0) {
			// find open sprint if any
			for (NamedDto version : versions) {
				TrackerItemDto unwrapped;
				if (version instanceof TrackerItemDto) {
					unwrapped = TrackerItemReferenceWrapperDto.unwrap((TrackerItemDto) version);
					// any Sprint - negative ID of original Sprint id
					if (IdentifiableDto.equals(releases, unwrapped.getTracker()) && !unwrapped.isDeleted()) {
						Integer jira = getRemoteId(unwrapped, remoteId);
						if (jira != null && jira < 0) {
							// skip "Closed" sprints
							NamedDto status = unwrapped.getStatus();
							if (status == null || status.getId() == null || status.getId() <= 2) {
								// The remote id is negated back, so a stored -12 yields Jira
								// sprint id 12. Status ids 1 (Future) and 2 (Active) count as
								// open, and a missing status is open too; only 3 (Closed) and
								// above are skipped.
								return -jira;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Imported Releases and Sprints are stored in the same selection: split them into the versions and the sprints choice fields
	 *
	 * @param item Imported sync result
	 * @param releases Sprint tracker
	 * @param remoteId Jira ID field of the Sprint tracker
	 */
	protected void splitReleasesAndSprints(TrackerItemDto item, TrackerDto releases, TrackerLayoutLabelDto remoteId) {
		List<? extends NamedDto> versions = item.getVersions();
		if (versions != null && versions.size() > 0) {
			List<TrackerItemDto> filtered = new ArrayList<>(versions.size());
			List<TrackerItemDto> sprints = new ArrayList<>(versions.size());
			for (NamedDto version : versions) {
				if (version instanceof TrackerItemDto) {
					TrackerItemDto unwrapped = (TrackerItemDto) version;
					TrackerItemDto original = TrackerItemReferenceWrapperDto.unwrap(unwrapped);
					if (IdentifiableDto.equals(releases, original.getTracker())) {
						Integer jira = getRemoteId(original, remoteId);
						// any Sprint - negative ID of original Sprint id
						if (jira != null && jira < 0) {
							sprints.add(unwrapped);
							continue;
						}
					}
					filtered.add(unwrapped);
				}
			}
			item.setVersions(filtered);
			// Choice list 8998 holds the sprints split off from versions; joinReleasesAndSprints
			// puts them back before saving.
			item.setChoiceList(8998, sprints);
		}
	}

	/**
	 * Opposite of {@link #splitReleasesAndSprints(TrackerItemDto, TrackerDto, TrackerLayoutLabelDto)}: move sprints from their field to the versions,
	 * so they will be saved. The sprints field is cleared afterwards.
	 *
	 * @param item
	 * @param releases
	 * @param remoteId
	 */
	protected void joinReleasesAndSprints(TrackerItemDto item, TrackerDto releases, TrackerLayoutLabelDto remoteId) {
		List<? extends NamedDto> sprints = item.getChoiceList(8998);
		if (sprints != null && sprints.size() > 0) {
			List<? extends NamedDto> versions = item.getVersions();
			if (versions != null && versions.size() > 0) {
				List<NamedDto> all = new ArrayList<>(sprints.size() + versions.size());
				all.addAll(versions);
				all.addAll(sprints);
				item.setVersions(all);
			} else {
				item.setVersions(sprints);
			}
		}
		// reset choice list to avoid its implicit save()
		item.setChoiceList(8998, null);
	}

	/**
	 * Ensure Jira Remote ID to store Jira item respecting imported key.
	 * Prepare label attribute (field) and tracker item id usage
	 *
	 * @param project
	 * @param tracker
	 * @param field
	 * @param importer
	 * @throws Exception
	 */
	protected void prepareConfigItems(ProjectConfiguration project, JiraTrackerSyncConfig tracker, String field, ImporterSupport importer) throws Exception {
		TrackerDto source = tracker.getTracker();
		// ensure CB Ids only since we are importing from here
		if (null == source.getId() || source.getId() <= 4) {
			trackerLayoutBuilder.build(tracker, getRoles(project));
			// pseudo id till real ID is available for a tracker
			source.setId(importer.pseudoArtifactId());
		}

		// configuration items with DB IDs are referenced as is, while configuration loaded from YAML have pseudo DB IDs
		List<TrackerItemDto> items = (List) tracker.getTrackerItems();
		if (items != null && items.size() > 0) {
			TrackerLayoutLabelDto remoteId = getJiraIdField(tracker);
			// A read-only Jira ID field keeps its preconfigured key, and only writable fields take
			// the given field key.
			if (field != null && (!(remoteId instanceof ReadOnlyDto)) ) {
				// override pre-configured Jira Remote ID label only for writable ones
				remoteId.setAttribute("Jira Key", field);
			}
			for (TrackerItemDto item : items) {
				Integer jiraId = getRemoteId(item);
				// imported items might refer to local CB items, "links"
				if (item.getId() == null || item.getId().equals(jiraId)) {
					item.setId(importer.pseudoTrackerItemId());
				}
				// insert Jira ID for conditional update check
				setRemoteId(item, remoteId, jiraId);
			}
		}
	}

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
            result.setRoles(new ArrayList<ProjectRole>(getRoles(user, result, jiraProject.get("roles"), jira, null)));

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
