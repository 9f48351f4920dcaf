package com.oblavel.codebeamer.controller.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.util.GroupConfiguration;
import com.oblavel.codebeamer.manager.util.ImportStatistics;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.client.HttpStatusCodeException;

@Controller
@Lazy(value = false)
public class JiraImportController extends RemoteSynchronizationController<JiraTrackerSyncConfig, JiraRestClient> {

	public static final Logger logger = Logger.getLogger(JiraImportController.class);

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
					tracker1.setKeyName((String) StringUtils.defaultIfEmpty(getString(n.get("key"), null), StringUtils.upperCase(tracker1.getName())));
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
			String jiraGroupName = (String) StringUtils.defaultIfEmpty(group.getAttributes().getString("jiraGroupName"), group.getName());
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

}
