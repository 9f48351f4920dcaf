/*
 * Builds the option lists and query metadata that data-provider endpoints hand to the UI: teams,
 * projects, releases, trackers and stored CbQL queries become SelectOptionDto entries or named
 * groups of them, each flagged as selected when its id is in the caller's selection. Query methods
 * come in pairs, one taking a stored query id, which is resolved through
 * findQueryWithPermissionCheck and treats the id 0 as no query, and one taking the raw CbQL
 * string. The string variants convert the query to JSON with CbQLJsonImpl, or to criteria through
 * the CbQL manager, and read its groupBy or select parts. In the JSON readers a WrongCbQLException
 * is caught and turned into an empty list, empty map or null. The component holds only injected
 * collaborators, each checked non-null at construction, and keeps no state between calls.
 */
package com.oblavel.codebeamer.controller.support.shared;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.controller.support.planner.stats.CaseInsensitiveNamedDtoComparator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.editor.AbstractStoredQueryEditorRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.editor.StoredQueryEditorUtil;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TeamManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.NavigationHistoryDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriteria;
import com.oblavel.codebeamer.search.query.antlr.CbQLQueryHandler;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLJsonImpl;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongCbQLException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFieldType;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Contains the business logic of the data providers
 *
 */
@Component
public class DataProviderControllerSupport {

	/**
	 * Pseudo team value that getPseudoTeamValue turns into the localized "No" label.
	 */
	public static final String NO_TEAM =  "no";

	/**
	 * Pseudo team value that getPseudoTeamValue turns into the localized "All" label.
	 */
	public static final String ALL_TEAMS = "all";

	/**
	 * Format for every Validate.notNull message in this class; for example, a null user gives "The
	 * value user must not be null.".
	 */
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private final TeamManager teamManager;

	private final TrackerManager trackerManager;

	private final TrackerItemManager trackerItemManager;

	private final CbQLManager cbQLManager;

	private final QueryConditionWidgetSupport queryConditionWidgetSupport;

	private final ApplicationContext applicationContext;

	/**
	 * Runs a CbQL query and returns grouped rows; used by getGroupingValuesForQuery to read the
	 * values of each grouping function alias.
	 */
	private final CbQLQueryHandler<CbQLGroupByResultDto> cbqlHandler;

	private final LocalizedTextRetriever localizedTextRetriever;

	private final CbQLManager cbqlManager;

	private final NavigationHistoryDao navigationHistoryDao;

	private final ProjectManager projectManager;

	@Autowired
	public DataProviderControllerSupport(TeamManager teamManager, TrackerManager trackerManager, TrackerItemManager trackerItemManager, CbQLManager cbQLManager,
			QueryConditionWidgetSupport queryConditionWidgetSupport, ApplicationContext applicationContext, @Qualifier("TRACKER_ITEM_GROUP") CbQLQueryHandler<CbQLGroupByResultDto> cbqlHandler,
			LocalizedTextRetriever localizedTextRetriever, CbQLManager cbqlManager, NavigationHistoryDao navigationHistoryDao, ProjectManager projectManager) {
		// Each Validate.notNull throws a NullPointerException naming the missing collaborator, so
		// the component fails at creation instead of on its first request.
		Validate.notNull(teamManager, NULL_MESSAGE_FORMAT, "teamManager");
		Validate.notNull(trackerManager, NULL_MESSAGE_FORMAT, "trackerManager");
		Validate.notNull(trackerItemManager, NULL_MESSAGE_FORMAT, "trackerItemManager");
		Validate.notNull(cbQLManager, NULL_MESSAGE_FORMAT, "cbQLManager");
		Validate.notNull(queryConditionWidgetSupport, NULL_MESSAGE_FORMAT, "queryConditionWidgetSupport");
		Validate.notNull(applicationContext, NULL_MESSAGE_FORMAT, "applicationContext");
		Validate.notNull(cbqlHandler, NULL_MESSAGE_FORMAT, "cbqlHandler");
		Validate.notNull(localizedTextRetriever, NULL_MESSAGE_FORMAT, "localizedTextRetriever");
		Validate.notNull(cbqlManager, NULL_MESSAGE_FORMAT, "cbqlManager");
		Validate.notNull(navigationHistoryDao, NULL_MESSAGE_FORMAT, "navigationHistoryDao");
		Validate.notNull(projectManager, NULL_MESSAGE_FORMAT, "projectManager");

		this.teamManager = teamManager;
		this.trackerManager = trackerManager;
		this.trackerItemManager = trackerItemManager;
		this.cbQLManager = cbQLManager;
		this.queryConditionWidgetSupport = queryConditionWidgetSupport;
		this.applicationContext = applicationContext;
		this.cbqlHandler = cbqlHandler;
		this.localizedTextRetriever = localizedTextRetriever;
		this.cbqlManager = cbqlManager;
		this.navigationHistoryDao = navigationHistoryDao;
		this.projectManager = projectManager;
	}

	/**
	 * Returns a list of teams of the given projects
	 *
	 * @param user - the user
	 * @param selectedTeams - the teams which have been already selected
	 * @param selectedProjects - the projects for which the teams should be selected
	 * @param additionalValue - an additional value for selection
	 * @return the options list to be set on the UI as data-provider
	 */
	public List<SelectOptionDto> getTeams(UserDto user, List<Integer> selectedTeams, List<Integer> selectedProjects, String additionalValue) {
		// selectedTeams and selectedProjects must be non-null, but either may be empty.
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");
		Validate.notNull(selectedTeams, NULL_MESSAGE_FORMAT, "selectedTeams");
		Validate.notNull(selectedProjects, NULL_MESSAGE_FORMAT, "selectedProjects");

		List<SelectOptionDto> results = new ArrayList<>();
		List<TrackerItemDto> trackerItemDtos = teamManager.getTeamsByProjects(user, selectedProjects);
		for (TrackerItemDto trackerItemDto : trackerItemDtos) {
			boolean isSelected = false;
			// A team is marked selected when its id is in selectedTeams, so a stale id that
			// matches no team is simply ignored.
			if (selectedTeams.contains(trackerItemDto.getId())) {
				isSelected = true;
			}
			results.add(new SelectOptionDto(trackerItemDto.getId().toString(), trackerItemDto.getName(), isSelected));
		}
		// The additional value becomes the first option, with the id "-100", and is never marked
		// selected; a null or empty additionalValue adds nothing.
		if (StringUtils.isNotEmpty(additionalValue)) {
			results.add(0, new SelectOptionDto("-100", additionalValue, false));
		}
		return results;
	}

	/**
	 * Returns a list of projects by their ids
	 *
	 * @param user - the user
	 * @param projectIds - the projects' ids which has to be retrieved
	 * @return the options list to be set on the UI as data-provider
	 */
	public List<SelectOptionDto> getProjects(UserDto user, List<Integer> projectIds) {
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");
		Validate.notNull(projectIds, NULL_MESSAGE_FORMAT, "projectIds");

		List<SelectOptionDto> result = new ArrayList<>();
		// An empty id list returns an empty result without asking the project manager.
		if (CollectionUtils.isNotEmpty(projectIds)) {
			List<ProjectDto> projects = this.projectManager.findById(user, projectIds);

			// The requested ids also serve as the selection, so every returned project whose id
			// was requested comes back marked selected.
			result.addAll(convertProjectsToDtos(projects, projectIds));
		}

		return result;
	}


	/**
	 * Returns a list of projects
	 *
	 * @param user - the user
	 * @param locale - the locale
	 * @return the options list to be set on the UI as data-provider
	 */
	public List<SelectOptionGroupDto<SelectOptionDto>> getProjects(UserDto user, Locale locale, List<Integer> selectedProjects) {
		// Returns exactly two groups in fixed order, recent projects then all projects, even when
		// one of them has no options.
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");
		Validate.notNull(selectedProjects, NULL_MESSAGE_FORMAT, "selectedProjects");

		List<SelectOptionGroupDto<SelectOptionDto>> result = new ArrayList<>();
		// The project model is a map whose "recent" and "all" entries are lists of property maps
		// holding an Integer "id" and a String "name".
		Map<String, Object> projects = this.queryConditionWidgetSupport.getProjectsModel(user, null);
		List<Map<String, Object>> recentProjects = (List<Map<String, Object>>) projects.get("recent");
		List<SelectOptionDto> recenProjectsAsDtos = convertProjectPropertiesToDtos(recentProjects, selectedProjects);
		// Each group gets a fresh random UUID as its id, so group ids differ on every call; only
		// the localized label, defaulting to "Recent Projects" or "All Projects", stays stable.
		result.add(new SelectOptionGroupDto<SelectOptionDto>(UUID.randomUUID().toString(), this.localizedTextRetriever.getText(locale, "widget.editor.project.recent", "Recent Projects"),
				recenProjectsAsDtos));

		List<Map<String, Object>> allProjects = (List<Map<String, Object>>) projects.get("all");
		List<SelectOptionDto> allProjectsAsDtos = convertProjectPropertiesToDtos(allProjects, selectedProjects);
		result.add(new SelectOptionGroupDto<SelectOptionDto>(UUID.randomUUID().toString(), this.localizedTextRetriever.getText(locale, "widget.editor.project.all", "All Projects"),
				allProjectsAsDtos));
		return result;
	}

	/**
	 * Returns a list of recently visited projects by the current user
	 *
	 * @param user - the user
	 * @param selectedProjects - the projects which have been already selected
	 * @return the options list to be set on the UI as data-provider
	 */
	public List<SelectOptionDto> getRecentProjects(UserDto user, List<Integer> selectedProjects) {
		// Unlike the other getters, selectedProjects is not validated here, yet it is dereferenced
		// for every recent project.
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");

		List<SelectOptionDto> results = new ArrayList<>();

		// The number of recent projects is capped by the configured maximum history size.
		List<ProjectDto> recentProjects = this.navigationHistoryDao.findRecentlyVisitedProjects(user, Config.getMaxHistoryItems());

		for (ProjectDto projectDto : recentProjects) {
			boolean isSelected = false;
			if (selectedProjects.contains(projectDto.getId())) {
				isSelected = true;
			}
			results.add(new SelectOptionDto(projectDto.getId().toString(), projectDto.getName(), isSelected));
		}

		return results;
	}

	/**
	 * Translates the pseudo team values NO or ALL
	 * @param value - the pseudo team value
	 */
	public String getPseudoTeamValue(String value, HttpServletRequest request) {
		// Null, empty and unknown values are returned unchanged; only "no" and "all" are replaced,
		// using the request locale.
		String result = value;
		if (StringUtils.isNotEmpty(value)) {
			if (NO_TEAM.equals(value)) {
				result = this.localizedTextRetriever.getText(request.getLocale(), "widget.editor.field.team.NO", "No");
			} else if (ALL_TEAMS.equals(value)) {
				result = this.localizedTextRetriever.getText(request.getLocale(), "widget.editor.field.team.ALL", "All");
			}
		}
		return result;
	}

	/**
	 * Returns a list of lists of releases grouped by projects
	 *
	 * @param user - the user
	 * @param selectedReleases - the releases which have been already selected
	 * @param selectedProjects - the projects, for which the releases should be retrieved
	 * @return the options list to be set on the UI as data-provider
	 */
	public List<SelectOptionGroupDto<SelectOptionDto>> getReleasesGroupedByProject(UserDto user, List<Integer> selectedReleases, List<Integer> selectedProjects) {
		// Releases are items of trackers of the RELEASE type within the selected projects.
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");
		Validate.notNull(selectedReleases, NULL_MESSAGE_FORMAT, "selectedReleases");
		Validate.notNull(selectedProjects, NULL_MESSAGE_FORMAT, "selectedProjects");

		List<TrackerDto> releaseTrackers = trackerManager.findByProjectsAndTypes(user, selectedProjects, Collections.singletonList(TrackerTypeDto.RELEASE.getId()));
		// The release trackers' ids are gathered first, so one item lookup covers every selected
		// project.
		List<TrackerItemDto> releases = trackerItemManager.findByTracker(user, PersistenceUtils.grabIds(releaseTrackers), null);
		Map<Integer, List<SelectOptionDto>> releasesGroupedByProject = new HashMap<>();
		// A null item list is treated as empty, which produces an empty group list.
		if (releases != null){
			for (TrackerItemDto release : releases) {
				Integer projectId = release.getTracker().getProject().getId();
				// A release whose ReqIfSummary is blank gets no option and is skipped, so a
				// project with only such releases gets no group.
				SelectOptionDto selectOptionDto = createSelectOptionDtoFromRelease(release, selectedReleases);
				if (selectOptionDto == null) {
					continue;
				}
				// Options are collected per owning project, found through the release's tracker.
				if (releasesGroupedByProject.containsKey(projectId)) {
					releasesGroupedByProject.get(projectId).add(selectOptionDto);
				} else {
					List<SelectOptionDto> selectOptionList = new ArrayList<>();
					selectOptionList.add(selectOptionDto);
					releasesGroupedByProject.put(projectId, selectOptionList);
				}
			}
		}
		// Group labels come from the release trackers' projects, so each project key here has a
		// name because its releases came from those trackers.
		return convertToSelectOptionGroupDtoList(releasesGroupedByProject, getProjectsNameMappingFromTrackers(releaseTrackers));
	}

	/**
	 * Returns the stored query's "resultFields" attribute as text, or an empty string for id 0 or
	 * when the query cannot be read by the user.
	 */
	public String getQueryColumns(UserDto user, Integer queryId) {
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");
		Validate.notNull(queryId, NULL_MESSAGE_FORMAT, "queryId");

		String columns = "";

		// The id 0 stands for no selected query and skips the lookup.
		if (!queryId.equals(0)) {
			CbQLDto query = findQueryWithPermissionCheck(user, queryId);
			if (query != null) {
				columns = String.valueOf(query.getAttribute("resultFields"));
			}
		}

		return columns;
	}

	/**
	 * Fetches groupings fields from passed query
	 * @param user
	 * @param queryId
	 * @param filterDateFields
	 * @return
	 */
	public List<String> getGroupingFields(HttpServletRequest request, UserDto user, Integer queryId, boolean filterDateFields) {
		// Returns the grouping field names of a stored query, or an empty list for id 0 or a query
		// the user cannot read.
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");
		Validate.notNull(queryId, NULL_MESSAGE_FORMAT, "queryId");

		if (!queryId.equals(0)) {
			CbQLDto query = findQueryWithPermissionCheck(user, queryId);
			if (query != null) {
				String queryString = query.getQuery();
				return getGroupings(request, user, queryString, filterDateFields);
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Reads the groupBy part of the query's JSON form; with filterDateFields only the groupings
	 * whose field type is DATETIME are kept, otherwise every grouping field is returned in query
	 * order.
	 */
	public List<String> getGroupings(HttpServletRequest request, UserDto user, String queryString, boolean filterDateFields) {
		List<String> result = new ArrayList<>();
		// The user is put into the query context before conversion so the CbQL converter can
		// resolve the query for that user.
		QueryContext queryContext = new QueryContext();
		queryContext.addParameter(QueryContext.PARAM_TYPE.USER, user);
		CbQLJsonImpl symbolVisitor = new CbQLJsonImpl(applicationContext, queryContext);
		try {
			JsonNode node = symbolVisitor.convertCbQL(queryString);
			// A query without a groupBy clause yields an empty list.
			JsonNode groupBy = node.get("groupBy");
			if (groupBy != null) {
				Map<String, String> fieldsByCompactName = new HashMap<>();
				JsonNode values = groupBy.get("value");
				for (int i = 0; i < values.size(); i++) {
					String fieldName = values.get(i).get("field").asText();
					// For date filtering, each grouping's extraInformation is parsed as JSON and
					// its cbQLAttributeName becomes the key for the field type lookup, mapped back
					// to the displayed field name.
					if (filterDateFields) {
						String extraInformation = values.get(i).get("extraInformation").asText();
						try {
							// Grouping entries whose extraInformation is not valid JSON are left
							// out, so they can never count as date fields.
							JsonNode infoNode = new ObjectMapper().readTree(extraInformation);
							String camelCase = infoNode.get("cbQLAttributeName").asText();
							fieldsByCompactName.put(camelCase, fieldName);
						} catch (IOException e) {
							// extra info not valid, thus cannot be a date field anyway.
						}
					} else {
						result.add(fieldName);
					}
				}
				// Field types are fetched in one call for all collected attribute names; if two
				// groupings share an attribute name, the later field name overwrote the earlier
				// one in the map.
				if (filterDateFields) {
					Map<String, CbQLFieldType> types = this.cbQLManager.collectFieldType(request, fieldsByCompactName.keySet(), user);
					for (Map.Entry<String, CbQLFieldType> entry: types.entrySet()) {
						// Only DATETIME fields pass, and their original field names are returned
						// instead of the attribute names.
						if (entry.getValue() == CbQLFieldType.DATETIME) {
							result.add(fieldsByCompactName.get(entry.getKey()));
						}
					}
				}
			}
		} catch (WrongCbQLException e) {
			// invalid query has no groupings
		}
		return result;
	}

	/**
	 * Maps grouping function aliases for passed query to trackerlayoutlabelDto objects
	 * so they can be sent to ui for translations
	 *
	 * @param request
	 * @param user
	 * @param queryId
	 * @param locale
	 * @return
	 */
	public Map<String, TrackerLayoutLabelDto> getFieldByGroupingFunctionAlias(HttpServletRequest request, UserDto user, Integer queryId, Locale locale) {
		// Returns an empty map for id 0 or for a query the user cannot read; otherwise delegates
		// to the string variant.
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");
		Validate.notNull(queryId, NULL_MESSAGE_FORMAT, "queryId");

		if (!queryId.equals(0)) {
			CbQLDto query = findQueryWithPermissionCheck(user, queryId);
			if (query != null) {
				String queryString = query.getQuery();
				return getFieldByGroupingFunctionAlias(request, user, queryString, locale);

			}
		}
		return Collections.emptyMap();
	}

	/**
	 * Maps each select alias to the field label for that alias, skipping the alias "count" in any
	 * letter case; quotes are removed from the returned keys.
	 */
	public Map<String, TrackerLayoutLabelDto> getFieldByGroupingFunctionAlias(HttpServletRequest request, UserDto user, String queryString, Locale locale) {
		Map<String, TrackerLayoutLabelDto> result = new HashMap<>();
		QueryContext queryContext = new QueryContext();
		queryContext.addParameter(QueryContext.PARAM_TYPE.USER, user);
		// The locale is added to the context as well, since the resolved labels are shown to the
		// user.
		queryContext.addParameter(QueryContext.PARAM_TYPE.LOCALE, locale);
		CbQLJsonImpl symbolVisitor = new CbQLJsonImpl(applicationContext, queryContext);
		try {
			JsonNode node = symbolVisitor.convertCbQL(queryString);
			JsonNode select = node.get("select");
			if (select != null) {
				JsonNode values = select.get("value");
				for (int i = 0; i < values.size(); i++) {
					String alias = values.get(i).get("alias").asText();
					if (alias != null && !alias.toLowerCase().equals("count")) {
						JsonNode field = values.get(i).get("field");
						if (field != null) {
							String fieldName = field.asText();
							Integer trackerId = null;
							// A tracker id is taken from the part before the first dot when that
							// part, stripped of quotes, is a number; for example a field
							// "'1234'.status" gives tracker 1234 and the label lookup gets
							// "1234.status".
							if (fieldName.contains(".")){
								String trackerIdString = fieldName.split("\\.")[0].replace("'", "");

								if (NumberUtils.isCreatable(trackerIdString)) {
									trackerId = Integer.valueOf(trackerIdString);
								}
							}
							// Without a numeric prefix the tracker id stays null and the label is
							// looked up by the field name alone.
							TrackerLayoutLabelDto label = this.cbQLManager.getLabelForCbQLVariable(request, trackerId, fieldName.replace("'", ""), user, locale);
							result.put(alias.replace("'", ""), label);
						}
					}
				}
			}
		} catch (WrongCbQLException e) {
			// invalid query has no grouping function aliases
		}
		return result;
	}

	/**
	 * Turns a display field name into the camel-case form used in the query JSON: quotes are
	 * removed, words split on spaces are capitalized and joined, then the first letter is lowered,
	 * so "'Story points'" becomes "storyPoints".
	 */
	private String camelCaseFieldName(String fieldName) {
		String camelCase = "";
		for (String s : fieldName.replace("'", "").split(" ")) {
			camelCase += StringUtils.capitalize(s);
		}
		camelCase = StringUtils.uncapitalize(camelCase);
		return camelCase;
	}

	/**
	 * Fetches aggregate function (i.e. max, min, avg) for passed field
	 *
	 * @param user
	 * @param queryId
	 * @param field
	 * @return aggregate function name, i.e. min, max
	 */
	public String getFieldFunction(UserDto user, Integer queryId, String field) {
		// Returns null for id 0, for a query the user cannot read, or when no matching field with
		// a function is found.
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");
		Validate.notNull(queryId, NULL_MESSAGE_FORMAT, "queryId");
		if (!queryId.equals(0)) {
			CbQLDto query = findQueryWithPermissionCheck(user, queryId);
			if (query == null) {
				return null;
			}
			String queryString = query.getQuery();
			return getFieldFunction(user, queryString, field);
		}
		return null;
	}

	/**
	 * Returns the function of the first select entry whose field equals the camel-case form of the
	 * given name and that has a "function" entry, for example "max".
	 */
	public String getFieldFunction(UserDto user, String queryString, String field) {
		// The given field name is converted once up front because select fields in the JSON are
		// compared in camel-case form.
		String camelCase = camelCaseFieldName(field);
		QueryContext queryContext = new QueryContext();
		queryContext.addParameter(QueryContext.PARAM_TYPE.USER, user);
		CbQLJsonImpl symbolVisitor = new CbQLJsonImpl(applicationContext, queryContext);
		try {
			JsonNode node = symbolVisitor.convertCbQL(queryString);
			JsonNode select = node.get("select");
			JsonNode values = select.get("value");
			if (values != null) {
				for (int i = 0; i < values.size(); i++) {
					String fieldName = values.get(i).get("field").asText();
					//compare camel case field names
					if (camelCase.equals(fieldName)) {
						// A matching entry without a function is passed over and the search goes
						// on with later entries.
						if (values.get(i).get("function") != null) {
							return values.get(i).get("function").asText();
						}
					}
				}
			} else {
				return null;
			}
		} catch (WrongCbQLException e) {
			return null;
		}
		return null;
	}

	/**
	 * Filters the tracker model in place: each project's "trackers" list loses entries with no
	 * "type", and, when trackerTypeIds is non-null, entries whose type is not listed.
	 */
	public List<Map<String, Object>> getTrackers(UserDto user, Locale locale, List<Integer> selectedProjects, List<Integer> trackerTypeIds) {
		List<Map<String, Object>> trackersByProject = this.queryConditionWidgetSupport.getTrackersModel(user, locale, selectedProjects);

		for (Map<String, Object> project : trackersByProject) {
			List<Map<String, Object>> toRemove = new ArrayList<>();
			List<Map<String, Object>> trackers = (List<Map<String, Object>>) project.get("trackers");

			for (Map<String, Object> tracker : trackers) {
				// A null trackerTypeIds keeps every typed tracker, while a tracker lacking a
				// "type" key is always removed.
				if ((trackerTypeIds != null && tracker.containsKey("type") && !trackerTypeIds.contains(tracker.get("type"))) || !tracker.containsKey("type")) {
					toRemove.add(tracker);

				} else if (!(tracker.containsKey("isBranch") && !Boolean.FALSE.equals(tracker.get("isBranch"))) ) {
					// reset the level of non-branch trackers
					tracker.put("level", 0);
				}
			}

			// Removal is deferred until after the loop, because removing from the list while
			// iterating over it would throw ConcurrentModificationException.
			trackers.removeAll(toRemove);
		}

		return trackersByProject;
	}

	/**
	 * Returns the grouping functions of a stored query keyed by alias, or an empty map for id 0 or
	 * a query the user cannot read.
	 */
	public Map<String, CbQLGroupingFunction> getGroupingFunctionAliases(HttpServletRequest request, UserDto user, Integer queryId) {
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");
		Validate.notNull(queryId, NULL_MESSAGE_FORMAT, "queryId");
		if (!queryId.equals(0)) {
			CbQLDto query = findQueryWithPermissionCheck(user, queryId);
			if (query != null) {
				String queryString = query.getQuery();
				return getGroupingFunctionAliasesForQuery(request, queryString, user);
			}
		}
		return Collections.emptyMap();
	}

	public Map<String, CbQLGroupingFunction> getGroupingFunctionAliasesForQuery(HttpServletRequest request, String queryString, UserDto userDto) {
		CbQLCriteria criteria = this.cbQLManager.convertToCbqlCriteria(request, queryString, userDto);
		// Criteria that cannot be built give an empty map instead of null, so callers can always
		// iterate the result.
		if (criteria == null) {
			return Collections.emptyMap();
		}
		return criteria.getGroupingFunctionsByAlias();
	}

	/**
	 * Returns the stored query text, or an empty string for id 0 or a query the user cannot read;
	 * queryId itself must be non-null.
	 */
	public String getQueryStringById(Integer queryId, UserDto userDto) {
		String queryString = "";
		if (!queryId.equals(0)) {
			CbQLDto query = findQueryWithPermissionCheck(userDto, queryId);
			if (query != null) {
				queryString = query.getQuery();
			}
		}
		return queryString;
	}

	/**
	 * One row of a grouping function's result: key is the row's grouping value and value is the
	 * function result for that row.
	 */
	public static class GroupingValue implements Comparable<GroupingValue>{
		private String key;
		private String value;

		public GroupingValue(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Ordering uses only the key, by String.compareTo, so it is case-sensitive and ignores the
		 * value.
		 */
		@Override
		public int compareTo(GroupingValue o) {
			return this.key.compareTo(o.key);
		}
	}

	/**
	 * Runs the query and collects, for each grouping function alias, the list of grouping values
	 * and function results found in the returned rows, sorted by grouping value.
	 */
	public Map<String, List<GroupingValue>> getGroupingValuesForQuery(HttpServletRequest request, String queryString, String groupingField, UserDto userDto) {
		Map<String, List<GroupingValue>> groupingValues = new HashMap<>();
		QueryContext context = new QueryContext();
		context.addParameter(QueryContext.PARAM_TYPE.USER, userDto);
		// The query is run once with both paging arguments 0, and every row of the returned list
		// is read.
		PaginatedDtoList<CbQLGroupByResultDto> result = this.cbqlHandler.findByCbQL(request, queryString, context, 0, 0);
		Map<String, CbQLGroupingFunction> groupingFunctionAliases = null;

		// The aliases come from the query's criteria, so only functions the query defines are
		// looked for in the rows.
		groupingFunctionAliases = getGroupingFunctionAliasesForQuery(request, queryString, userDto);

		for (CbQLGroupByResultDto dto : result.getList()) {
			// Rows without a value for groupingField are filed under the literal key "No Group",
			// which is sorted with the other keys.
			String groupingValue = "No Group";
			if (dto.getRowData().containsKey(groupingField)) {
				groupingValue = ((NamedDto) dto.getRowData().get(groupingField)).getName();
			}
			for (Map.Entry<String, CbQLGroupingFunction> entry: groupingFunctionAliases.entrySet()) {
				// An alias is read from a row only when the row carries both the alias plus the
				// "CBQL_GROUPING_FUNCTION" suffix and the alias itself.
				String key = entry.getKey() + "CBQL_GROUPING_FUNCTION";
				if (dto.getRowData().containsKey(key)) {
					String alias = entry.getKey();
					if (dto.getRowData().containsKey(alias)) {
						String value = ((NamedDto) dto.getRowData().get(alias)).getName();
						if (!groupingValues.containsKey(alias)) {
							groupingValues.put(alias, new ArrayList<GroupingValue>());
						}
						List<GroupingValue> groupingValueList = groupingValues.get(alias);
						GroupingValue groupingValueAttribute = new GroupingValue(groupingValue, value);
						groupingValueList.add(groupingValueAttribute);
						// Each list is sorted again after every insert, so after each row it is
						// ordered by grouping value.
						Collections.sort(groupingValueList);
					}
				}
			}
		}

		return groupingValues;
	}
	/**
	 * Converts comma separated list to a list of integers
	 *
	 * @param idList - the comma separated list of ids
	 * @return a list of integers
	 */
	public List<Integer> convertIdStringList(String idList) {
		// Delegates to QueryConditionWidgetSupport so both classes split id lists in the same way.
		return QueryConditionWidgetSupport.convertIdStringList(idList);
	}

	/**
	 * Finds a stored CbQL (like a StoredQuery) by its id, where also checks permissions
	 *
	 * @param user - the user
	 * @param queryId - the query's id
	 * @return the CbQLDto
	 */
	public CbQLDto findQueryWithPermissionCheck(UserDto user, Integer queryId) {
		// Whether a query the user may not read comes back null is decided by the manager; callers
		// here treat null as no query.
		return cbQLManager.findById(user, queryId);
	}

	/**
	 * Finds a stored CbQL (like a StoredQuery) by its id, where there is no permission check
	 *
	 * @param queryId - the query's id
	 * @return the CbQLDto
	 */
	public CbQLDto findQueryWithoutPermissionCheck(Integer queryId) {
		// Skips the permission check, so the result must not be shown to a user without a separate
		// check.
		return cbQLManager.findById(queryId);
	}

	/**
	 * Returns the query model for the ID requested (if permission authorized for the current users, and query's name, grouping count and groupedByDate flag
	 */
	public QueryInfoDto getQueryInfo(HttpServletRequest request, UserDto user, Integer queryId) {
		// Stays null when the user or id is null or the query cannot be read by the user.
		QueryInfoDto result = null;

		if (user != null && queryId != null) {
			CbQLDto cbQLDto = findQueryWithPermissionCheck(user, queryId);
			if (cbQLDto != null) {
				// The grouping count is the number of groupings StoredQueryEditorUtil finds in the
				// query text.
				Integer groupCount = StoredQueryEditorUtil.getGroupings(cbQLDto.getQuery(), user, applicationContext).size();
				List<CbQLDto> queriesGroupedByDate = this.cbqlManager.filterQueriesByDateGroupingField(request, user, Collections.singletonList(cbQLDto));
				// Names longer than 36 characters are cut by StringUtils.abbreviate to 33
				// characters followed by "..."; the query counts as grouped by date when the
				// date-grouping filter keeps it.
				result = new QueryInfoDto(queryId, StringUtils.abbreviate(cbQLDto.getName(), 36), groupCount, !queriesGroupedByDate.isEmpty());
			}

		}

		return result;
	}

	/**
	 * Builds up to three picker groups, recent, owned and shared, each added only when it has
	 * options; a null or empty filter returns an empty list.
	 */
	public List<SelectOptionGroupDto<QuerySelectOptionDto>> getQueriesByFilter(HttpServletRequest request, UserDto user, String filter) {
		List<SelectOptionGroupDto<QuerySelectOptionDto>> result = new ArrayList<>();

		if (StringUtils.isNotEmpty(filter)) {
			// The filter must name a QueryFilter constant exactly; Enum.valueOf throws
			// IllegalArgumentException for any other text.
			AbstractStoredQueryEditorRenderer.QueryFilter queryFilter = AbstractStoredQueryEditorRenderer.QueryFilter.valueOf(filter);
			if (queryFilter != null) {
				List<CbQLDto> allAvaiableQueries = cbqlManager.findAllAvailableQuery(user);
				// Queries are sorted by name ignoring case before the owned and shared lists are
				// split from them, so both groups list queries in that order.
				Collections.sort(allAvaiableQueries, new CaseInsensitiveNamedDtoComparator(true));

				List<CbQLDto> availableQueries = new ArrayList<>();
				List<CbQLDto> ownedQueries = new ArrayList<>();
				// The filter is applied to every available query once; membership in this list
				// decides which owned and shared options stay enabled.
				List<CbQLDto> filteredQueries = filterQueries(request, user, queryFilter, allAvaiableQueries);

				// The two empty lists are handed to the manager and are read afterwards as the
				// shared and owned groups.
				this.cbqlManager.filterQueriesByCreator(user, allAvaiableQueries, availableQueries, ownedQueries);

				// Group-by counts and the date-grouping set are computed once up front and then
				// looked up for each option in all three groups.
				Map<CbQLDto, Integer> queryGroupByCounts = StoredQueryEditorUtil.getQueryGroupByCounts(allAvaiableQueries, user, applicationContext);
				Set<CbQLDto> queriesGroupedByDate = StoredQueryEditorUtil.getQueriesGroupedByDate(request, user, availableQueries, ownedQueries, cbqlManager);

				// Recently visited entities come back keyed by an Integer, and the query entries
				// are read from the key 55.
				Map<Integer, List<NavigationHistoryDto>> recentEntities = this.navigationHistoryDao.findRecentlyVisitedEntities(user, null, Config.getMaxHistoryItems());
				List<NavigationHistoryDto> recentQueries = recentEntities.get(55);

				if (recentQueries != null) {
					List<CbQLDto> recentCbqls = new ArrayList<>();
					for (NavigationHistoryDto dto : recentQueries) {
						// History entries with no resolved object are skipped, and the rest are
						// wrapped as CbQLDto so they can go through the same filter.
						if (dto.getDto() != null) {
							CbQLDto cbql = new CbQLDto((ReadOnlyArtifactDto) dto.getDto());
							recentCbqls.add(cbql);
						}
					}
					// Unlike the owned and shared groups, recent queries that fail the filter are
					// left out entirely instead of being shown disabled.
					List<CbQLDto> filteredRecent = filterQueries(request, user, queryFilter, recentCbqls);

					List<QuerySelectOptionDto> recentSelectionOptionDtos = new ArrayList<>();
					// Group labels are message keys, not translated text, and every group id is
					// empty.
					SelectOptionGroupDto<QuerySelectOptionDto> recentSelectOptionGroupDto = new SelectOptionGroupDto<QuerySelectOptionDto>("", "queries.picker.recent.label", recentSelectionOptionDtos);
					for (CbQLDto cbQLDto : filteredRecent) {
						// A query missing from the count map is shown with a group-by count of 0.
						Integer groupByCount = queryGroupByCounts.containsKey(cbQLDto) ? queryGroupByCounts.get(cbQLDto) : Integer.valueOf(0);
						boolean isGroupedByDate = queriesGroupedByDate.contains(cbQLDto);

						QuerySelectOptionDto selectOptionDto = new QuerySelectOptionDto(String.valueOf(cbQLDto.getId()), cbQLDto.getName(), false, false, groupByCount, isGroupedByDate);
						recentSelectionOptionDtos.add(selectOptionDto);
					}
					if (CollectionUtils.isNotEmpty(recentSelectionOptionDtos)) {
						result.add(recentSelectOptionGroupDto);
					}
				}

				List<QuerySelectOptionDto> ownedSelectOptionDtos = new ArrayList<>();
				SelectOptionGroupDto<QuerySelectOptionDto> ownedSelectOptionGroupDto = new SelectOptionGroupDto<QuerySelectOptionDto>("", "queries.picker.myqueries.label", ownedSelectOptionDtos);
				for (CbQLDto cbQLDto : ownedQueries) {
					// Owned queries failing the filter stay visible but disabled.
					boolean disabled = !filteredQueries.contains(cbQLDto);
					Integer groupByCount = queryGroupByCounts.containsKey(cbQLDto) ? queryGroupByCounts.get(cbQLDto) : Integer.valueOf(0);
					boolean isGroupedByDate = queriesGroupedByDate.contains(cbQLDto);

					QuerySelectOptionDto selectOptionDto = new QuerySelectOptionDto(String.valueOf(cbQLDto.getId()), cbQLDto.getName(), false, disabled, groupByCount, isGroupedByDate);
					// The title is a message key built from the filter name, for example
					// "widget.editor.disabled.value.GROUPED_BY_DATE.title" for GROUPED_BY_DATE.
					if (disabled) {
						selectOptionDto.setTitle("widget.editor.disabled.value." + queryFilter.name() + ".title");
					}
					ownedSelectOptionDtos.add(selectOptionDto);
				}
				if (CollectionUtils.isNotEmpty(ownedSelectOptionDtos)) {
					result.add(ownedSelectOptionGroupDto);
				}

				List<QuerySelectOptionDto> allSelectOptionDtos = new ArrayList<>();
				SelectOptionGroupDto<QuerySelectOptionDto> allSelectOptionGroupDto = new SelectOptionGroupDto<QuerySelectOptionDto>("", "queries.picker.sharedqueries.label", allSelectOptionDtos);
				// Shared queries get the same enabled or disabled treatment as owned ones.
				for (CbQLDto cbQLDto : availableQueries) {
					boolean disabled = !filteredQueries.contains(cbQLDto);
					Integer groupByCount = queryGroupByCounts.containsKey(cbQLDto) ? queryGroupByCounts.get(cbQLDto) : Integer.valueOf(0);
					boolean isGroupedByDate = queriesGroupedByDate.contains(cbQLDto);

					QuerySelectOptionDto selectOptionDto = new QuerySelectOptionDto(String.valueOf(cbQLDto.getId()), cbQLDto.getName(), false, disabled, groupByCount, isGroupedByDate);
					if (disabled) {
						selectOptionDto.setTitle("widget.editor.disabled.value." + queryFilter.name() + ".title");
					}
					allSelectOptionDtos.add(selectOptionDto);
				}
				if (CollectionUtils.isNotEmpty(allSelectOptionDtos)) {
					result.add(allSelectOptionGroupDto);
				}
			}
		}

		return result;
	}

	/**
	 * Picks the filtering strategy for the QueryFilter: generic grouped queries, queries grouped
	 * by exactly two or one attribute, or date-grouped queries.
	 */
	private List<CbQLDto> filterQueries(HttpServletRequest request, UserDto user, AbstractStoredQueryEditorRenderer.QueryFilter queryFilter, List<CbQLDto> allAvaiableQueries) {
		List<CbQLDto> filteredQueries = Collections.emptyList();
		switch (queryFilter) {
			case GROUPED:
				filteredQueries = StoredQueryEditorUtil.filterQueries(user, allAvaiableQueries);
				break;
			case GROUPED_BY_TWO_ATTRIBUTE:
				filteredQueries = StoredQueryEditorUtil.filterQueriesByGroupByCount(allAvaiableQueries, 2, user, applicationContext);
				break;
			case GROUPED_BY_ONE_ATTRIBUTE:
				filteredQueries = StoredQueryEditorUtil.filterQueriesByGroupByCount(allAvaiableQueries, 1, user, applicationContext);
				break;
			case GROUPED_BY_DATE:
				filteredQueries = this.cbqlManager.filterQueriesByDateGroupingField(request, user, allAvaiableQueries);
				break;
			// Any other filter keeps every query, returning the same list object that was passed
			// in.
			default:
				filteredQueries = allAvaiableQueries;
		}
		return filteredQueries;
	}

	/**
	 * Creates a SelectOptionDto (using 'name' and 'id') ONLY when the RELEASE.ReqIfSummary is not empty,
	 * so it won't show up in the list at all, if it is empty
	 *
	 * @param release - the TrackerItemDto
	 * @param selectedReleases - the selected release ids
	 * @return
	 */
	private SelectOptionDto createSelectOptionDtoFromRelease(TrackerItemDto release, List<Integer> selectedReleases) {
		SelectOptionDto result = null;

		// With a single argument isNoneBlank behaves like isNotBlank, so a null, empty or
		// whitespace-only summary gives no option.
		if (StringUtils.isNoneBlank(release.getReqIfSummary())) {
			boolean isSelected = selectedReleases.contains(release.getId());
			// The option's text is the release's ReqIfSummary rather than its name, while its id
			// is the release id.
			result = new SelectOptionDto(release.getId().toString(), release.getReqIfSummary(), isSelected);
		}

		return result;
	}

	/**
	 * Creates a list of grouped lists from a map
	 *
	 * @param releasesGroupedByProject - the map containing the lists grouped by project ids
	 * @param projectNameMapping - the mapping between project ids and their names
	 * @return the list of grouped lists of SelectOptionDtos
	 */
	private List<SelectOptionGroupDto<SelectOptionDto>> convertToSelectOptionGroupDtoList(Map<Integer, List<SelectOptionDto>> releasesGroupedByProject, Map<Integer, String> projectNameMapping) {
		List<SelectOptionGroupDto<SelectOptionDto>> results = new ArrayList<>();
		// Groups follow the HashMap's key order, so project order is not defined; only the
		// releases inside each group are sorted.
		for (Integer projectId : releasesGroupedByProject.keySet()) {
			List<SelectOptionDto> releases = releasesGroupedByProject.get(projectId);

			//sort releases alphabetically
			Collections.sort(releases, new SelectOptionDtoNameComparator());

			// The group id is the project id as text and the label comes from the project-name
			// map.
			results.add(new SelectOptionGroupDto<SelectOptionDto>(projectId.toString(), projectNameMapping.get(projectId), releases));
		}
		return results;
	}

	/**
	 * Creates a Map between the project id and names
	 *
	 * @param trackers - the trackers from which project has to be taken
	 * @return the map project-ids to names
	 */
	private Map<Integer,String> getProjectsNameMappingFromTrackers(List<TrackerDto> trackers) {
		Map<Integer, String> results = new HashMap<>();
		for (TrackerDto tracker : trackers) {
			// Only the first tracker seen for a project sets its name; further trackers of the
			// same project are ignored.
			if (!results.containsKey(tracker.getProject().getId())) {
				results.put(tracker.getProject().getId(), tracker.getProject().getName());
			}
		}

		return results;
	}

	/**
	 * Converts a project properties in map to SelectOptionDtos
	 *
	 * @param projects - the projectproperties
	 * @param selectedProjects - the selected project ids
	 * @return the list of SelectOptionDtos
	 */
	private List<SelectOptionDto> convertProjectPropertiesToDtos(List<Map<String, Object>> projects, List<Integer> selectedProjects) {
		List<SelectOptionDto> result = new ArrayList<>();

		for (Map<String, Object> projectProperties : projects) {
			boolean isSelected = false;
			// The "id" property is compared as an Integer with the selected ids, then cast to
			// Integer and "name" to String for the option.
			if (selectedProjects.contains(projectProperties.get("id"))) {
				isSelected = true;
			}
			result.add(new SelectOptionDto(((Integer)projectProperties.get("id")).toString(), (String)projectProperties.get("name"), isSelected));
		}
		return result;
	}

	/**
	 * Converts real project properties to SelectOptionDtos
	 *
	 * @param projects - the projectproperties
	 * @param selectedProjects - the selected project ids
	 * @return the list of SelectOptionDtos
	 */
	private List<SelectOptionDto> convertProjectsToDtos(List<ProjectDto> projects, List<Integer> selectedProjects) {
		// Each project is marked selected when its id is in selectedProjects.
		List<SelectOptionDto> result = new ArrayList<>();

		for (ProjectDto project : projects) {
			boolean isSelected = false;

			if (selectedProjects.contains(project.getId())) {
				isSelected = true;
			}

			result.add(new SelectOptionDto(project.getId().toString(), project.getName(), isSelected));
		}

		return result;
	}
}
