/*
 * Builds the map-based view models for the cardboard page in three independent calls.
 * populateCommonModel caps and groups the items into columns, or into swimlane rows when query
 * groups are given, and adds the display settings. populateInitModel turns the workflow and status
 * data of the items' trackers into JSON strings for the page to read. addQuickFilterOptions
 * gathers users, roles, tracker types, e-mail domains and releases from the issues for the
 * quick-filter controls. Each call returns a new HashMap; the builder keeps no per-request state.
 */
package com.oblavel.codebeamer.controller.agile;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Multimap;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.QueriesGroupInfo;
import com.oblavel.codebeamer.controller.support.CardboardSupport;
import com.oblavel.codebeamer.controller.support.cardboard.CardboardDateFilter;
import com.oblavel.codebeamer.controller.support.cardboard.CardboardGroupKey;
import com.oblavel.codebeamer.controller.support.planner.CategoryColoringSupport;
import com.oblavel.codebeamer.controller.support.shared.AuxiliaryTeamContext;
import com.oblavel.codebeamer.controller.support.shared.AuxiliaryTeamContextBuilder;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.support.AgileSupport;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.controller.VersionsViewModel;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CardboardModelBuilder {

	private CardboardSupport cardboardSupport;

	private final ProjectManager projectManager;

	private final TrackerItemManager trackerItemManager;

	private final CategoryColoringSupport categoryColoringSupport;

	private final AgileSupport agileSupport;

	private final AuxiliaryTeamContextBuilder auxiliaryTeamContextBuilder;
	
	@Autowired
	public CardboardModelBuilder(CardboardSupport cardboardSupport, ProjectManager projectManager, TrackerItemManager trackerItemManager,
			CategoryColoringSupport categoryColoringSupport, AgileSupport agileSupport,
			AuxiliaryTeamContextBuilder auxiliaryTeamContextBuilder) {
		this.cardboardSupport = cardboardSupport;
		this.projectManager = projectManager;
		this.trackerItemManager = trackerItemManager;
		this.categoryColoringSupport = categoryColoringSupport;
		this.agileSupport = agileSupport;
		this.auxiliaryTeamContextBuilder = auxiliaryTeamContextBuilder;
	}

	/**
	 * populate view model with common data
	 */
	public Map<String, Object> populateCommonModel(HttpServletRequest request, UserDto user, List<TrackerItemDto> items, TrackerDto contextTracker,
			List<QueriesGroupInfo> groups, AbstractCardboardModelPopulator populator) throws Exception {

		Map<String, Object> model = new HashMap<String, Object>();

		/* trim items */
		boolean trimmed = false;

		// The configured card count is capped at 500, so a setting of 800 gives 500; with 1200
		// items only the first 500 are kept and "trimmed" is true. Every step below, including
		// grouping, sees only the kept items.
		int maximumCardNumber = Math.min(cardboardSupport.getCardNumber(user, contextTracker.getId()).intValue(), 500);
		if (items.size() > maximumCardNumber) {
			items = items.subList(0, maximumCardNumber);
			trimmed = true;
		}

		model.put("trimmed", trimmed);

		// options and grouped are computed from the whole kept list; grouped backs both
		// "issuesGrouped" and the single-row matrix.
		Set<NamedDto> options = cardboardSupport.findFieldOptions(request, user, items);

		Multimap<NamedDto, TrackerItemDto> grouped = cardboardSupport.groupIssuesToColumns(request, contextTracker, items);

		Map<CardboardGroupKey, Map<NamedDto, Collection<TrackerItemDto>>> issueMatrix;
		if (groups != null) {
			// A LinkedHashMap keeps swimlanes in the order of the groups list.
			issueMatrix = new LinkedHashMap<>();
			int index = 0;
			for (QueriesGroupInfo groupInfo : groups) {
				int startRow = groupInfo.getStarRow();
				// Groups whose start row lies past the kept items are dropped, for example rows
				// beyond the 500-card cap. index only advances for kept groups, so the group keys
				// stay contiguous.
				if (startRow < 0 || startRow >= items.size()) {
					continue;
				}
				List<String> headers = groupInfo.getHeaders();
				// The group length is the count stored under key groupSize - 1. The end is clamped
				// to the list size, so start 10 with count 5 over 12 items yields rows 10 to 11.
				int endOfList = startRow + groupInfo.getCountValue(Integer.valueOf(groupInfo.getGroupSize() - 1)).intValue();

				List<TrackerItemDto> groupItems = items.subList(startRow, items.size() < endOfList ? items.size() : endOfList);
				Multimap<NamedDto, TrackerItemDto> groupGrouped = cardboardSupport.groupIssuesToColumns(request, contextTracker, groupItems);

				CardboardGroupKey cardboardGroupKey = CardboardGroupKey.from(new NamedDto(Integer.valueOf(index), ("group" + index)));
				Map<Integer, String> headerMap = new LinkedHashMap<>();
				// Headers are aligned to the last group levels. With groupSize 3 and two headers,
				// the offset is 1 and the keys become 1 and 2.
				int offset = groupInfo.getGroupSize() - headers.size();
				for (int headerIndex = 0; headerIndex < headers.size(); headerIndex++) {
					headerMap.put(headerIndex + offset, headers.get(headerIndex));
				}

				cardboardGroupKey.setHeaders(headerMap);

				issueMatrix.put(cardboardGroupKey, groupGrouped.asMap());
				index++;
			}
		} else {
			issueMatrix = new HashMap<>();
			// Without groups the matrix holds one row under the key ID -2, holding the same column
			// grouping as "issuesGrouped".
			issueMatrix.put(CardboardGroupKey.from(new NamedDto(Integer.valueOf(-2))), grouped.asMap());
		}

		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		Map<Integer, String> explanations = new HashMap<>();
		// findEditableIssues fills the explanations map passed in, so the map is put into the
		// model after this call.
		List<TrackerItemDto> editableIssues = cardboardSupport.findEditableIssues(user, items, explanations);
		List<CardboardColumnConfig> columns = cardboardSupport.getColumns(request, contextTracker);

		CategoryColoringSupport.Node node = this.categoryColoringSupport.buildHierarchy(request.getLocale(), items);
		// The category hierarchy built from the items supplies both the item colours and the
		// child-to-parent map.
		Map<TrackerItemDto, String> colorMap = this.categoryColoringSupport.resolveColors(items, node.toColorMap());
		Map<TrackerItemDto, TrackerItemDto> parentMap = node.toParentMap();

		final AuxiliaryTeamContext auxiliaryTeamContext = auxiliaryTeamContextBuilder.build(user, items);

		model.put("fieldOptions", options);
		model.put("columns", columns);
		model.put("issuesGrouped", grouped.asMap());
		model.put("stories", items);
		model.put("editableIssues", editableIssues);
		model.put("explanations", explanations);
		model.put("colors", colorMap);
		model.put("parents", parentMap);
		model.put("fieldHandler", resolver);
		// "swimlanes" is the string "true" or null rather than a Boolean.
		model.put("swimlanes", groups != null ? "true" : null);
		model.put("issueMatrix", issueMatrix);
		model.put("cardboardSupport", cardboardSupport);
		model.put("user", user);
		model.put("hasAgileLicense", agileSupport.hasAgileLicense());
		model.put("auxiliaryTeamContext", auxiliaryTeamContext);

		model.put("recursive", cardboardSupport.isRecursive(user, contextTracker.getId()));
		model.put("displayUserPhoto", cardboardSupport.isUserPhotoDisplayed(user, contextTracker.getId()));
		model.put("displayStoryPoint", cardboardSupport.isStoryPointDisplayed(user, contextTracker.getId()));
		model.put("displayPriority", cardboardSupport.isPriorityDisplayed(user, contextTracker.getId()));
		model.put("displayUserStory", cardboardSupport.isUserStoryDisplayed(user, contextTracker.getId()));
		model.put("displayReleases", cardboardSupport.isReleaseDisplayed(user, contextTracker.getId()));
		model.put("displayAssignees", cardboardSupport.isAssigneeDisplayed(user, contextTracker.getId()));
		// This is the raw setting, whereas the trimming above uses the value capped at 500.
		model.put("displayCardNumber", cardboardSupport.getCardNumber(user, contextTracker.getId()));

		if (populator != null) {
			// The populator runs last, so any attribute it adds under an existing key replaces the
			// value set here.
			populator.addAttributes(model);
		}

		return model;
	}

	/**
	 * put data into view model that's necessary for view initialization
	 */
	public Map<String, Object> populateInitModel(HttpServletRequest request, List<TrackerItemDto> items, TrackerDto contextTracker) throws JsonGenerationException, JsonMappingException, IOException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		Map<String, Object> model = new HashMap<>();

		Set<TrackerDto> trackers = cardboardSupport.getTrackers(items);
		Map<Integer, Map<Integer, Set<Integer>>> transitions = cardboardSupport.getWorkflowTransitions(request, contextTracker, trackers);
		Map<Integer, Map<Integer, Collection<Integer>>> statusesPerColumns = cardboardSupport.getStatusesPerColumns(request, contextTracker, trackers);
		Map<Integer, Map<String, String>> transitionNames = cardboardSupport.getTransitionNames(trackers);
		Map<TrackerDto, Map<String, Integer>> transitionsPerTracker = cardboardSupport.getTransitionIds(trackers);
		Map<Integer, Map<Integer, String>> statusNames = cardboardSupport.getStatusNames(request, trackers);
		Map<Integer, Collection<Integer>> statusesWithRequiredField = cardboardSupport.findStatusesWithRequiredFields(request, trackers);
		Map<Integer, Map<Integer, IssueStatusStyles.Style>> statusStyles = cardboardSupport.getStatusStyles(request, trackers);

		// Entries are re-keyed by tracker ID so the map serializes with plain ID keys instead of
		// tracker objects.
		Map<Integer, Map<String, Integer>> transitionIds = new HashMap<>(); // keyed by tracker ID instead of tracker entity
		for (Map.Entry<TrackerDto, Map<String, Integer>> entry : transitionsPerTracker.entrySet()) {
			transitionIds.put(entry.getKey().getId(), entry.getValue());
		}

		ObjectMapper mapper = new ObjectMapper();
		Map<Integer, String> issueTypes = cardboardSupport.getIssueTypes(request, trackers);
		// Every map goes into the model as a JSON string built by Jackson, ready for the page
		// script rather than for view-side iteration.
		model.put("transitionIds", mapper.writeValueAsString(transitionIds));
		model.put("transitions", mapper.writeValueAsString(transitions));
		model.put("statusesPerColumns", mapper.writeValueAsString(statusesPerColumns));
		model.put("transitionNames", mapper.writeValueAsString(transitionNames));
		model.put("statusNames", mapper.writeValueAsString(statusNames));
		model.put("statusesWithRequiredField", mapper.writeValueAsString(statusesWithRequiredField));
		model.put("issueTypes", mapper.writeValueAsString(issueTypes));
		model.put("statusStyles", mapper.writeValueAsString(statusStyles));
		// The same 500 cap as in populateCommonModel; a null context tracker falls back to 500.
		model.put("maximumCards", Math.min(500, contextTracker != null ? cardboardSupport.getCardNumber(user, contextTracker.getId()).intValue() : 500));

		return model;
	}

	/**
	 * add data used by filter
	 */
	public Map<String, Object> addQuickFilterOptions(HttpServletRequest request, UserDto user, List<TrackerItemDto> issues, TrackerItemDto release) {

		Map<String, Object> model = new HashMap<>();

		// TreeSets keep users, types and domains in natural sort order. Roles sit in a HashSet and
		// have no set order.
		Set<UserDto> allUsers = new TreeSet<>();
		Set<RoleDto> allRoles = new HashSet<>();
		Set<TrackerTypeDto> types = new TreeSet<>();
		Set<String> domains = new TreeSet<>();

		Set<Integer> projectIds = new HashSet<>();

		/* collect assignees, tracker types, submitter e-mail domains and project ids */
		for (TrackerItemDto issue : issues) {
			projectIds.add(issue.getProject().getId());
			if (issue.getAssignedTo() != null) {
				for (NamedDto assignee : issue.getAssignedTo()) {
					if (UserDto.class.isInstance(assignee)) {
						allUsers.add((UserDto)assignee);
					}
				}
			}

			if (issue.getTracker().getType() != null) {
				types.add(issue.getTracker().getType());
			}

			UserDto submitter = issue.getSubmitter();

			if (submitter != null) {
				for(String email : submitter.getEmails()) {
					email = StringUtils.trimToEmpty(email);
					String domain = StringUtils.trimToNull(email.substring(email.lastIndexOf('@') + 1));
					if (domain != null) {
						domains.add(domain);
					}
				}
			}

		}

		// Roles are looked up only for the collected assignees in the issues' projects, and are
		// merged across all projects and users.
		Map<Integer, Map<UserDto, Set<RoleDto>>> projectRolesForUsers = projectManager.findMembersAndRoles(projectIds, null, allUsers, true);
		if (projectRolesForUsers != null) {
			for (Map<UserDto, Set<RoleDto>> userAndRoles : projectRolesForUsers.values()) {
				for (Set<RoleDto> roleDtos : userAndRoles.values()) {
					allRoles.addAll(roleDtos);
				}
			}
		}

		if (release != null) {
			// With a release given, every item of that release's tracker is listed, not only those
			// that the issues reference.
			List<TrackerItemDto> releases = trackerItemManager.findByTracker(user, Collections.singletonList(release.getTracker().getId()), null);
			cardboardSupport.filterAndSortReleases(releases);
			model.put("releases", releases);
		} else {
			Set<TrackerItemDto> releases = new HashSet<>();
			for (TrackerItemDto issue : issues) {
				if (issue.getVersions() != null) {
					for (NamedDto version : issue.getVersions()) {
						if (TrackerItemDto.class.isInstance(version)) {
							releases.add((TrackerItemDto)version);
						}
					}
				}
			}
			cardboardSupport.filterReleases(releases);
			// The TreeSet uses the versions comparator, so releases that it ranks as equal
			// collapse into one entry.
			TreeSet<TrackerItemDto> sorted = new TreeSet<>(VersionsViewModel.versionsComparator);
			sorted.addAll(releases);
			model.put("releases", sorted);
		}

		// Every constant of the date filter enum is offered.
		CardboardDateFilter[] dateOptions = CardboardDateFilter.values();

		// The team context is built from the full issue list passed in, independent of
		// populateCommonModel's cap.
		final AuxiliaryTeamContext auxiliaryTeamContext = auxiliaryTeamContextBuilder.build(user, issues);

		model.put("roles", allRoles);
		model.put("users", allUsers);
		model.put("types", types);
		model.put("domains", domains);
		model.put("dateOptions", dateOptions);
		model.put("auxiliaryTeamContext", auxiliaryTeamContext);

		return model;
	}

}
