package com.oblavel.codebeamer.controller.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.util.ImportStatistics;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.UserConfiguration;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.WorkflowTransitionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import com.oblavel.codebeamer.security.util.RestFileExtractor;
import com.oblavel.codebeamer.security.util.RestFileResource;
import com.oblavel.codebeamer.utils.AutoClosingInputStream;

import java.io.File;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.client.HttpStatusCodeException;

@Controller
@Lazy(false)
@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
public class JiraImportController extends RemoteSynchronizationController<JiraTrackerSyncConfig, JiraRestClient> {

	public static final Logger logger = Logger.getLogger(JiraImportController.class);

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
}
