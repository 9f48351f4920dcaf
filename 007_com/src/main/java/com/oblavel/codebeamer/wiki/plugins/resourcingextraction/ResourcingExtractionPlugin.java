/*
 * Builds the model for a wiki plugin that reports, per user and project, the tracker items found
 * across one or more projects, either for a date interval or grouped by release. Incoming id
 * parameters are bound from comma-separated text by the nested binding initializer, which the
 * constructor installs. populateModelInternal then fills in a default project, checks that groups
 * and teams are not both requested, and drops projects the manager reports as ignored. Next it
 * builds the title, fetches results and totals from ResourcingExtractionManager, and optionally
 * adds group or team data. The resulting map is rendered by the Velocity template named in
 * getTemplateFilename.
 */
package com.oblavel.codebeamer.wiki.plugins.resourcingextraction;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.CommaStringToIntegerListPropertyEditor;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.velocitytool.TextFormatter;
import com.oblavel.codebeamer.wiki.plugins.ajax.AbstractAjaxRefreshingWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractTimeIntervalCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.ImportableWikiPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanToPropertyValueTransformer;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.PropertyEditorRegistrar;
import org.springframework.beans.PropertyEditorRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.validation.DataBinder;

@Component
public class ResourcingExtractionPlugin extends AbstractAjaxRefreshingWikiPlugin<ResourcingExtractionCommand> implements ImportableWikiPlugin {

	public static final String PROJECT_IDS_PARAM = "projectIds";

	public static final String GROUP_IDS_PARAM = "groupIds";
	
	public static final String TEAM_IDS_PARAM = "teamIds";
	
	public static final String RELEASE_IDS_PARAM = "releaseIds";
	
	
	@Autowired
	private ResourcingExtractionManager manager;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private ProjectManager projectManager;
	
	
	public ResourcingExtractionPlugin() {
		// Installs the binder setup in the constructor so the four id parameters arrive as integer
		// lists rather than raw strings.
		this.setWebBindingInitializer(new ResourcingExtractionPluginBindingInitializer());
	}

	/**
	 * Extends the time-interval initializer, so the date parameters keep the binding inherited
	 * from it, alongside the id-list editors added here.
	 */
	public static class ResourcingExtractionPluginBindingInitializer extends AbstractTimeIntervalCommandWikiPlugin.TimeIntervalBindingInitializer {
		public ResourcingExtractionPluginBindingInitializer() {
			this.addPropertyEditorRegistrar(new PropertyEditorRegistrar() {
				@SuppressWarnings("rawtypes")
				public void registerCustomEditors(PropertyEditorRegistry propertyEditorRegistry) {
					// Each editor is registered for one named property path only, so other List
					// properties of the command are not affected.
					propertyEditorRegistry.registerCustomEditor(List.class, PROJECT_IDS_PARAM, new CommaStringToIntegerListPropertyEditor());
					propertyEditorRegistry.registerCustomEditor(List.class, GROUP_IDS_PARAM, new CommaStringToIntegerListPropertyEditor());
					propertyEditorRegistry.registerCustomEditor(List.class, TEAM_IDS_PARAM, new CommaStringToIntegerListPropertyEditor());
					propertyEditorRegistry.registerCustomEditor(List.class, RELEASE_IDS_PARAM, new CommaStringToIntegerListPropertyEditor());
				}
			});
		}
	}
	

	@Override
	public ResourcingExtractionCommand createCommand() throws PluginException {
		return new ResourcingExtractionCommand();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Map populateModelInternal(DataBinder binder, ResourcingExtractionCommand command, Map ignored) throws PluginException {
		WikiContext context = this.getWikiContext();
		HttpServletRequest request = context.getHttpRequest();
		Locale locale = request.getLocale();
		MessageSource messageSource = ControllerUtils.getMessageSource(request);
		UserDto user = this.getUser();
		
		// If no projects are selected, try to use the current project
		if (command.getProjectIds().equals(Collections.EMPTY_LIST)) {
			ProjectDto currentProject = this.getProject();
			if (currentProject == null) {
				throw new PluginException(messageSource.getMessage("resourcing.extraction.provide.projectids.warning", null, locale));
			}
			command.setProjectIds(Collections.singletonList(currentProject.getId()));
		}
		
		// Groups and teams are mutually exclusive display modes; asking for both stops rendering
		// with a warning.
		if (command.isDisplayGroups() && command.isDisplayTeams()) {
			throw new PluginException(messageSource.getMessage("resourcing.extraction.group.team.warning", null, locale));
		}
		
		// Inform about ignored projects
		Set<Integer> ignoredProjects = this.manager.getIgnoredProjectIds(user, command.getProjectIds());
		// Keeps the requested order while removing ignored projects, e.g. [4, 9, 12] with ignored
		// {9} becomes [4, 12].
		List<Integer> cleanedUpProjectIds = new ArrayList<Integer>();
		for (Integer projectId : command.getProjectIds()) {
			if (!ignoredProjects.contains(projectId)) {
				cleanedUpProjectIds.add(projectId);
			}
		}
		command.setProjectIds(cleanedUpProjectIds);
		// The title is built after filtering, so the project-name suffix in getTitle reflects only
		// the projects that remain.
		command.setTitle(this.getTitle(user, command, messageSource, locale));
		
		boolean isDisplayReleases = command.isDisplayReleases();
		
		Map<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> result;
		// If every project was ignored, the manager is not asked and an empty result is used.
		if (command.getProjectIds() == null || command.getProjectIds().isEmpty()) {
			result = new HashMap<UserDto, Map<ProjectDto, Set<TrackerItemDto>>>();
		} else {
			// In release mode both dates are passed as null, so the interval does not restrict the
			// per-user result that the totals and the group or team data are built from.
			result = this.manager.getResult(user, command.getProjectIds(), (isDisplayReleases ? null : command.getFromDate()), (isDisplayReleases ? null : command.getToDate()));
		}
		Map<ProjectDto, Map<TrackerItemDto, Map<UserDto, Set<TrackerItemDto>>>> resultByRelease = 
				(isDisplayReleases ? this.manager.getResultByRelease(user, command.getProjectIds(), command.getReleaseIds()) : new HashMap<ProjectDto, Map<TrackerItemDto, Map<UserDto, Set<TrackerItemDto>>>>());
		
		// Per-project totals are computed from the result, and per-user totals are then derived
		// from those per-project maps, so the two always agree.
		Map<UserDto, Map<ProjectDto, Integer>> projectSPAggregationMap = this.manager.getProjectStoryPointAggregationMap(result);
		Map<UserDto, Integer> userSPAggregationMap = this.manager.getUserStoryPointAggregationMap(projectSPAggregationMap);
		
		Map<UserDto, Map<ProjectDto, Integer>> projectItemAggregationMap = this.manager.getProjectItemCountAggregationMap(result);
		Map<UserDto, Integer> userItemAggregationMap = this.manager.getUserItemCountAggregationMap(projectItemAggregationMap);
		
		Map model = new HashMap();
		model.put("command", command);
		model.put("oneProject", (command.getProjectIds().size() == 1));
		model.put("currentUser", user);
		model.put("contextPath", this.getContextPath());
		model.put("displayReleases", isDisplayReleases);
		// The "result" key holds one of two differently shaped maps, chosen by displayReleases, so
		// the template must branch on the "displayReleases" entry to read it.
		model.put("result", (isDisplayReleases ? resultByRelease : result));
		model.put("userSPAggregationMap", userSPAggregationMap);
		model.put("projectSPAggregationMap", projectSPAggregationMap);
		model.put("userItemAggregationMap", userItemAggregationMap);
		model.put("projectItemAggregationMap", projectItemAggregationMap);
		// Only a flag is exposed; the template learns that some projects were skipped but not
		// which ones.
		model.put("ignoredProjects", ignoredProjects.size() > 0 ? true : false);
		model.put("exportUrl", this.manager.getExportUrl(this.getContextPath(), command));
		model.put("isEmpty", this.isEmpty(isDisplayReleases, result, resultByRelease));
		
		if (command.isDisplayGroups()) {
			Map<UserDto, List<UserGroup>> userGroupsByUser = this.manager.getUserGroupsByUser(result);
			List<UserGroup> allUserGroups = this.manager.getAllUserGroups(userGroupsByUser, command.getGroupIds());
			
			Map<UserDto, List<Integer>> userGroupIdsByUser = new HashMap<UserDto, List<Integer>>();
			for (Entry<UserDto, List<UserGroup>> entry : userGroupsByUser.entrySet()) {
				// Reduces each user's groups to a list of their "id" bean property values, read
				// reflectively by BeanToPropertyValueTransformer.
				userGroupIdsByUser.put(entry.getKey(), (List<Integer>) CollectionUtils.collect(entry.getValue(), new BeanToPropertyValueTransformer("id")));
			}
			model.put("userGroups", userGroupIdsByUser);
			model.put("allUserGroups", allUserGroups);
		
		} else if (command.isDisplayTeams()) {
			// The team lookups form a chain: team ids per user feed the team ids per item, which
			// in turn decide which teams appear in the full team list.
			Map<UserDto, List<Integer>> teamIdsByUser = this.manager.getTeamIdsByUser(user, result, command.getProjectIds(), command.getTeamIds());
			Map<TrackerItemDto, List<Integer>> teamIdsByTrackerItem = this.manager.getTeamIdsByTrackerItem(user, result, teamIdsByUser);
			List<TrackerItemDto> allTeams = this.manager.getAllVisibleTeams(user, result, teamIdsByTrackerItem, command.getProjectIds(), command.getTeamIds());
			boolean displayNoTeam = this.manager.hasItemWithNoTeam(user, result);
			
			model.put("teams", teamIdsByUser);
			model.put("teamIdsByItem", teamIdsByTrackerItem);
			model.put("displayNoTeam", Boolean.valueOf(displayNoTeam));
			
			// Sorts the teams by the natural ordering of TrackerItemDto before they are exposed.
			Collections.sort(allTeams);
			model.put("allTeams", allTeams);
		}
		
		return model;
	}
	
	/**
	 * In release mode the answer depends only on whether any project entry exists. In interval
	 * mode it gathers the items of every user and project, so users whose project sets are all
	 * empty still count as empty, e.g. {userA: {proj1: {}}} yields true.
	 */
	private boolean isEmpty(boolean isDisplayReleases, Map<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> result, Map<ProjectDto, Map<TrackerItemDto, Map<UserDto, Set<TrackerItemDto>>>> resultByRelease) {
		try {
			if (isDisplayReleases) {
				if (resultByRelease == null || resultByRelease.isEmpty() || resultByRelease.size() == 0) {
					return true;
				} else {
					return false;
				}
			} else {
				if (result == null || result.isEmpty() || result.size() == 0) {
					return true;
				} else {
					Set<TrackerItemDto> items = new HashSet<>();
					for (Entry<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> users : result.entrySet()) {
						for (Entry<ProjectDto, Set<TrackerItemDto>> projects : users.getValue().entrySet()) {
							items.addAll(projects.getValue());
						}
					}
					
					if (!items.isEmpty()) {
						return false;
					} else {
						return true;
					}
				}
			}
		} catch (Throwable e) {
			return false;
		}
	}
	
	/**
	 * Starts from the command title, or the localized default label when it is null or empty. It
	 * then appends the from and to dates, each with its localized label and formatted for the
	 * user, when they are set. Finally it appends the project name in parentheses when exactly one
	 * project id is present and that project can be found.
	 */
	private String getTitle(UserDto user, ResourcingExtractionCommand command, MessageSource messageSource, Locale locale) {
		String title = command.getTitle();
		List<Integer> projectIds = command.getProjectIds();
		if (title == null || title.isEmpty()) {
			title = messageSource.getMessage("resourcing.extraction.title.label", null, locale);
		}
		
		TextFormatter formatter = new TextFormatter(locale, this.applicationContext);
		
		Date fromDate = command.getFromDate();
		Date toDate = command.getToDate();
		
		if (fromDate != null) {
			title += " " + messageSource.getMessage("resourcing.extraction.from.label", null, locale) + " " + formatter.formatDate(user, fromDate, true);
		}
		
		if (toDate != null) {
			title += " " + messageSource.getMessage("resourcing.extraction.to.label", null, locale) + " " + formatter.formatDate(user, toDate, true);
		}
		
		if (projectIds.size() == 1) {
			ProjectDto currentProject = this.projectManager.findById(user, projectIds.get(0));
			if (currentProject != null) {
				title += " (" + currentProject.getName() + ")";
			}
		}
		
		return title; 
	}
	
	@Override
	protected String getTemplateFilename() {
		// Names the Velocity template that renders the model built above.
		return "resourcingExtraction-plugin.vm";
	}

	@Override
	public Map<String, Integer> getReferenceParameterMappings() {
		// Maps parameter names that hold entity ids to their EntityCache entity type; groupIds has
		// no entry here.
		return new HashMap<String, Integer>() {{
			put(PROJECT_IDS_PARAM, EntityCache.PROJECT_TYPE);
			put(TEAM_IDS_PARAM, EntityCache.TRACKER_ITEM_TYPE);
			put(RELEASE_IDS_PARAM, EntityCache.TRACKER_ITEM_TYPE);
		}};
	}

}
