package com.oblavel.codebeamer.controller.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.manager.util.Failure;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerItemNumbers;
import com.oblavel.codebeamer.manager.util.TrackerSyncConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.apache.log4j.Level;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Imports a JIRA project into the given system.
 */
@Controller
@Lazy(false)
public class JiraImportController extends RemoteSynchronizationController<JiraTrackerSyncConfig, JiraRestClient> {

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

}
