package com.oblavel.codebeamer.controller.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ImportStatistics;
import com.oblavel.codebeamer.manager.util.Numbers;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.RoleConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerItemNumbers;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.security.util.RestHttpClient;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
@Lazy(false)
public class JiraImportController extends RemoteSynchronizationController<JiraTrackerSyncConfig, JiraRestClient> {
	public static final Logger logger = Logger.getLogger(JiraImportController.class);
	@Autowired
	private ProjectDao projectDao;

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
}
