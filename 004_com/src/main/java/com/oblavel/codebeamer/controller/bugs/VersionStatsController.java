/*
 * Serves a version's statistics page and an AJAX endpoint that returns that version's issues as
 * JSON, narrowed by optional filters. The page handler loads the version item and its issues,
 * renders the issues to JSON, fetches the version's statistics and builds four groupings: by
 * assignee, priority, type and project. Each grouping counts open versus resolved-or-closed issues
 * per group. The AJAX handler reloads the same issues and keeps only those that pass every given
 * filter, using the same groupers' match rules and "--" placeholders. A grouper holds state: group
 * must run before getTotals or getGroups return data.
 */
package com.oblavel.codebeamer.controller.bugs;

import com.oblavel.codebeamer.ajax.AjaxServiceImpl;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.VersionStatsDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.servlet.bugs.BrowseTrackerAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.comparator.NullSafeComparator;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.support.WebContentGenerator;

@Controller
public class VersionStatsController extends WebContentGenerator {

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerItemStatisticsDao trackerItemStatisticsDao;

	/**
	 * The task_id parameter is the id of the version's own tracker item, and it also selects the
	 * issues assigned to that version.
	 */
	@RequestMapping(value = "/proj/tracker/versionStats.spr", method = RequestMethod.GET)
	public String viewVersionStats(HttpServletRequest request, final @RequestParam("task_id") Integer task_id, Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto version = trackerItemManager.findById(user, task_id);
		model.addAttribute("version", version);

		List<TrackerItemDto> trackerItems = trackerItemManager.findTrackerItemsByVersion(user, task_id);
		String trackerItemsJSON = AjaxServiceImpl.renderTrackerItemsForVersionsToJSON(request, trackerItems);
		model.addAttribute("trackerItemsJSON", trackerItemsJSON);

		// prepareVersionStats takes a list and returns statistics keyed by item id, so the single
		// version is wrapped in a one-element list and its entry is read back by its id.
		Map<Integer, VersionStatsDto> versionStats = BrowseTrackerAction.prepareVersionStats(trackerItemStatisticsDao,
				user,
				Arrays.asList(new TrackerItemDto[] { version }));
		model.addAttribute("versionStat", versionStats.get(version.getId()));

		// Each grouper is new and is fed the same issue list, so every grouping counts the same
		// set of issues.
		GroupIssuesByAssignee issueStatsByAssignee = new GroupIssuesByAssignee();
		issueStatsByAssignee.group(trackerItems);
		model.addAttribute("issueStatsByAssignee", issueStatsByAssignee);

		GroupIssuesByPriority issueStatsByPriority = new GroupIssuesByPriority();
		issueStatsByPriority.group(trackerItems);
		model.addAttribute("issueStatsByPriority", issueStatsByPriority);

		GroupIssuesByType issueStatsByType = new GroupIssuesByType();
		issueStatsByType.group(trackerItems);
		model.addAttribute("issueStatsByType", issueStatsByType);

		GroupIssuesByProject issueStatsByProject = new GroupIssuesByProject();
		issueStatsByProject.group(trackerItems);
		model.addAttribute("issueStatsByProject", issueStatsByProject);

		return "/bugs/tracker/versionStats.jsp";
	}

	/**
	 * No HTTP method is restricted here. Any filter parameter left out arrives as null and imposes
	 * no condition, but task_id must be present and numeric, or Integer.valueOf throws.
	 */
	@RequestMapping(value = "/ajax/versionStats.spr")
	public void filterVersionStats(HttpServletRequest request, HttpServletResponse response, Model model) throws IOException {
		String task_id = request.getParameter("task_id");
		String assignedTo = request.getParameter("assignedTo");
		String priority = request.getParameter("priority");
		String type = request.getParameter("type");
		String project = request.getParameter("project");
		String open = request.getParameter("open");

		UserDto user = ControllerUtils.getCurrentUser(request);
		List<TrackerItemDto> trackerItems = trackerItemManager.findTrackerItemsByVersion(user, Integer.valueOf(task_id));
		trackerItems = filterTrackerItems(trackerItems, assignedTo, priority, type, project, open);

		String json = AjaxServiceImpl.renderTrackerItemsForVersionsToJSON(request, trackerItems);

		response.setContentType("application/json");
		// A cache time of 0 makes the response uncacheable, so each filter change fetches fresh
		// results.
		applyCacheSeconds(response, 0);
		response.getWriter().print(json);
		response.getWriter().flush();
	}

	/**
	 * Keeps an issue only if it satisfies every non-null criterion, and preserves the input order.
	 * The groupers are used here only for isIssueMatches, which reads the issue alone and not
	 * totals, so group is never called.
	 */
	private List<TrackerItemDto> filterTrackerItems(final List<TrackerItemDto> trackerItems, final String assignedTo, String priority, String type,
			String project, String open) {
		GroupIssuesByAssignee issueStatsByAssignee = new GroupIssuesByAssignee();
		GroupIssuesByPriority issueStatsByPriority = new GroupIssuesByPriority();
		GroupIssuesByType issueStatsByType = new GroupIssuesByType();
		GroupIssuesByProject issueStatsByProject = new GroupIssuesByProject();

		List<TrackerItemDto> result = new ArrayList<TrackerItemDto>(trackerItems.size());
		for (TrackerItemDto issue : trackerItems) {
			boolean match = true;
			if (open != null) {
				// With open="true" (any case), unresolved issues are kept. Any other non-null
				// value, such as "no", keeps only resolved or closed issues.
				match = match && (issue.isResolvedOrClosed() != "true".equalsIgnoreCase(open));
			}
			if (assignedTo != null) {
				match = match && issueStatsByAssignee.isIssueMatches(assignedTo, issue);
			}
			if (priority != null) {
				match = match && issueStatsByPriority.isIssueMatches(priority, issue);
			}
			if (type != null) {
				match = match && issueStatsByType.isIssueMatches(type, issue);
			}
			if (project != null) {
				match = match && issueStatsByProject.isIssueMatches(project, issue);
			}
			if (match) {
				result.add(issue);
			}
		}

		return result;
	}

	/**
	 * The counters are public because computeTotals increments them directly.
	 */
	public static class OpenClosedStats {
		public int open = 0; // number of open issues
		public int resolvedOrClosed = 0; // number of resolved or closed issues

		public int getOpen() {
			return open;
		}

		public int getResolvedOrClosed() {
			return resolvedOrClosed;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}

	/**
	 * Subclasses decide how an issue maps to one or more groups, which placeholder stands for
	 * "none", how groups compare, and how a filter string matches an issue. Until group runs,
	 * groups is empty and totals is null.
	 */
	public static abstract class GroupIssuesBy<GroupType> {

		// All groups
		private List<GroupType> groups = Collections.emptyList();

		// A mapping between the groups and the number of open/closed issues
		private Map<GroupType, OpenClosedStats> totals;

		public Map<GroupType, OpenClosedStats> getTotals() {
			return totals;
		}

		public List<GroupType> getGroups() {
			return groups;
		}

		/**
		 * A null list leaves the previous state untouched. An empty list yields empty totals and
		 * groups.
		 */
		public void group(List<TrackerItemDto> issues) {
			if (issues == null) {
				return;
			}

			computeTotals(issues);
			groups = sortGroups(totals.keySet());
		}

		private void computeTotals(List<TrackerItemDto> issues) {
			// The TreeMap decides key identity with getComparator(false), so keys that this
			// comparator calls equal share one counter. Assignees are compared by id, which keeps
			// same-named users apart. Priorities ignore ids, which merges them by name,
			// case-insensitively.
			totals = new TreeMap<GroupType, OpenClosedStats>(getComparator(false));
			for (TrackerItemDto issue : issues) {
				// An issue with several groups is counted once in each. For example, one open
				// issue assigned to A and B gives A.open=1 and B.open=1, so the counts can sum to
				// more than the number of issues.
				List<GroupType> theGroups = getGroups(issue);
				if (theGroups == null || theGroups.isEmpty()) {
					// An issue with no group is counted under the placeholder, so every issue
					// lands in at least one group.
					theGroups = Arrays.asList(getNullValue());
				}
				if (theGroups != null) {
					for (GroupType group: theGroups) {
						OpenClosedStats stats = totals.get(group);
						if (stats == null) {
							stats = new OpenClosedStats();
							totals.put(group, stats);
						}

						if (issue.isResolvedOrClosed()) {
							stats.resolvedOrClosed++;
						} else {
							stats.open++;
						}
					}
				}
			}
		}

		protected abstract GroupType getNullValue();

		public abstract List<GroupType> getGroups(TrackerItemDto issue);

		/**
		 * Re-sorts the keys with the sorting variant of the comparator, which can differ from the
		 * map's key order. Assignees end up by name, and priorities by id, then name.
		 */
		protected List<GroupType> sortGroups(Collection<GroupType> keys) {
			List<GroupType> result = new ArrayList<GroupType>(keys);

			// nulls are sorted in front of valid names.
			Collections.sort(result, new NullSafeComparator<GroupType>(getComparator(true), true));

			return result;
		}

		public abstract Comparator<GroupType> getComparator(boolean forSorting);

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}

		public abstract boolean isIssueMatches(String value, TrackerItemDto issue);
	}

	/**
	 * Null objects sort first. When ids are compared and both exist, the id order decides unless
	 * the ids are equal, and then names decide case-insensitively, with a null name first. For
	 * example, (3,"bug") against (5,"Alpha") gives a negative result by id, but a positive one
	 * when ids are ignored.
	 */
	static class CaseInsensitiveNamedDtoComparator implements Comparator<NamedDto> {
		private boolean ignoreIds;

		public CaseInsensitiveNamedDtoComparator(boolean ignoreIds) {
			this.ignoreIds = ignoreIds;
		}

		@Override
		public int compare(NamedDto o1, NamedDto o2) {
			if (o1 == o2) {
				return 0;
			}
			if (o1 == null) {
				return -1;
			}
			if (o2 == null) {
				return 1;
			}
			if (!ignoreIds && (o1.getId() != null) && (o2.getId() != null)) {
				int c = o1.getId().compareTo(o2.getId());
				if (c != 0) {
					return c;
				}
			}
			if (o1.getName() == null) {
				return -1;
			}
			if (o2.getName() == null) {
				return 1;
			}
			int c = o1.getName().compareToIgnoreCase(o2.getName());
			return c;
		}
	}

	public static class GroupIssuesByAssignee extends GroupIssuesBy<NamedDto> {

		// A "no value" NamedDto
		public static NamedDto Null;
		static {
			Null = new NamedDto();
			Null.setId(-1);
			Null.setName("--");
		}

		@Override
		public List<NamedDto> getGroups(TrackerItemDto issue) {
			// The assignee list is used as returned. If it is null or empty, the issue falls under
			// Null.
			return (List<NamedDto>) issue.getAssignedTo();
		}

		@Override
		protected NamedDto getNullValue() {
			return Null;
		}

		@Override
		public Comparator<NamedDto> getComparator(boolean forSorting) {
			return new CaseInsensitiveNamedDtoComparator(forSorting);
		}

		@Override
		public boolean isIssueMatches(String filter, TrackerItemDto issue) {
			return isIssueMatchesWithNamedDtos(filter, issue, this);
		}

		/**
		 * Matching is an exact, case-sensitive name comparison, unlike the case-insensitive
		 * grouping comparator. A filter of "--" matches issues that have no values, because the
		 * placeholder takes their place. A null filter matches everything.
		 */
		public static boolean isIssueMatchesWithNamedDtos(String filter, TrackerItemDto issue, GroupIssuesBy<NamedDto> grouper) {
			if (filter == null) {
				return true;
			}
			List<NamedDto> namedDtos = grouper.getGroups(issue);
			if (namedDtos == null || namedDtos.isEmpty()) {
				namedDtos = Arrays.asList(grouper.getNullValue());
			}
			for (NamedDto n: namedDtos) {
				if (filter.equals(n.getName())) {
					return true;
				}
			}
			return false;
		}
	}

	public static class GroupIssuesByPriority extends GroupIssuesBy<NamedDto> {

		@Override
		public List<NamedDto> getGroups(TrackerItemDto issue) {
			if (issue.getNamedPriority() == null) {
				return null;
			}
			return Arrays.asList(issue.getNamedPriority());
		}

		@Override
		protected NamedDto getNullValue() {
			return GroupIssuesByAssignee.Null;
		}

		@Override
		public Comparator<NamedDto> getComparator(boolean forSorting) {
			// The flag is inverted here: priorities are identified by name alone, but displayed in
			// id order.
			return new CaseInsensitiveNamedDtoComparator(!forSorting);
		}

		@Override
		public boolean isIssueMatches(final String filter, TrackerItemDto issue) {
			return GroupIssuesByAssignee.isIssueMatchesWithNamedDtos(filter, issue, this);
		}
	}

	public static class GroupIssuesByType extends GroupIssuesBy<String> {

		@Override
		public List<String> getGroups(TrackerItemDto issue) {
			if (issue.getTypeName() == null) {
				return null;
			}
			return Arrays.asList(issue.getTypeName());
		}

		@Override
		protected String getNullValue() {
			return "--";
		}

		@Override
		public Comparator<String> getComparator(boolean forSorting) {
			// The comparison is case-insensitive, so "Bug" and "bug" share one counter, stored
			// under whichever spelling came first.
			return new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return o1.compareToIgnoreCase(o2);
				}
			};
		}

		@Override
		public boolean isIssueMatches(String filter, TrackerItemDto issue) {
			if (filter == null) {
				return true;
			}
			if (filter.equals(issue.getTypeName())) {
				return true;
			}
			// A filter of "--" also matches issues that have no type name, the same way it matches
			// issues under the grouping placeholder.
			if (filter.equals(getNullValue()) && issue.getTypeName() == null) {
				return true;
			}
			return false;
		}
	}

	public static class GroupIssuesByProject extends GroupIssuesBy<ProjectDto> {

		// A "no value" project
		public static ProjectDto Null;
		static {
			Null = new ProjectDto();
			Null.setId(-1);
			Null.setName("--");
		}

		@Override
		public List<ProjectDto> getGroups(TrackerItemDto issue) {
			if (issue.getProject() == null) {
				return null;
			}
			return Arrays.asList(issue.getProject());
		}

		@Override
		protected ProjectDto getNullValue() {
			return Null;
		}

		@Override
		public Comparator<ProjectDto> getComparator(boolean forSorting) {
			// Projects are compared by name only, so two projects whose names differ only in case
			// form one group. Every project needs a non-null name.
			return new Comparator<ProjectDto>() {
				@Override
				public int compare(ProjectDto o1, ProjectDto o2) {
					return o1.getName().compareToIgnoreCase(o2.getName());
				}
			};
		}

		@Override
		public boolean isIssueMatches(String filter, TrackerItemDto issue) {
			if (filter == null) {
				return true;
			}
			// An issue without a project matches only the placeholder name "--".
			if (issue.getProject() == null) {
				if (filter.equals(getNullValue().getName())) {
					return true;
				}
			} else if (filter.equals(issue.getProject().getName())) {
				return true;
			}

			return false;
		}
	}

}
