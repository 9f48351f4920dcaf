/*
 * Serves the project list page in two modes chosen by the form. Browse-all mode runs an optional
 * full-text search and filters projects by category, public visibility and the user's accessible
 * projects. It then sorts and pages them and adds per-project membership data. The other mode
 * lists the current user's own projects, optionally including deleted ones, reordered for a
 * three-column grid along with working-set selector data. Both modes fill the model held by the
 * BindException and return it with the configured successView.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.form.ProjectBrowserSelectorForm;
import com.oblavel.codebeamer.controller.project.BrowseProjectsSupport;
import com.oblavel.codebeamer.controller.workingset.WorkingSetSelectorSupport;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.WorkingSetManager;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.ProjectComparator;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.search.IndexSearcherFactory;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.ui.view.table.ProjectDecorator;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractCommandController;

public class ListProjectsController extends AbstractCommandController {

	/**
	 * Column names used when building persistence criteria.
	 */
	private static final String PROJECT_ID = "project.proj_id";
	private static final String PROJECT_PROPAGATION = "project.propagation";
	private static final String PROJECT_TOPIC = "project.topic";

	private String successView = null;

	@Autowired
	private ProjectManager projectManager = null;

	@Autowired
	private WorkingSetManager workingSetManager = null;

	@Autowired
	private SearchManager searchManager = null;

	@Autowired
	private ProjectDao projectDao = null;

	@Autowired
	private WorkingSetSelectorSupport workingSetSelectorSupport = null;

	@Autowired
	private BrowseProjectsSupport browseProjectsSupport;

	@Override
	protected ModelAndView handle(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors)
			throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);

		ProjectBrowserSelectorForm form = (ProjectBrowserSelectorForm) command;

		ProjectDecorator decorator = new ProjectDecorator(request);
		Map<String, Object> model = errors.getModel();

		// Anonymous users and users without an id count as not logged in, and they get no approval
		// or membership maps.
		boolean validUser = (user != null && user.getId() != null && !Config.isAnonymousUser(user));
		model.put("userLoggedIn", validUser);
		model.put("displayAllProjects", form.isDisplayAllProjects());

		if (form.isDisplayAllProjects()) {
			String searchPattern = StringUtils.trimToNull(form.getSearchPattern());
			// Filter
			String category = StringUtils.trimToEmpty(form.getCategory());
			logger.debug("searchPattern: <" + searchPattern + "> category: <" + category + ">");

			// A null collection means no text filter at all. An empty one means the search found
			// nothing, and filterProjects turns that into an empty result.
			Collection<Integer> projectIds = (StringUtils.isBlank(searchPattern) ? null : findProjectIdsBySearchPattern(searchPattern));
			logger.debug("Hits by pattern: " + (projectIds == null ? "all (empty search pattern)" : Integer.toString(projectIds.size())));

			List<ProjectDto> projects = filterProjects(user, projectIds, category, form.isOnlyPublic());
			logger.debug("Hits filtered: " + projects.size());

			// Category counts are taken from the full filtered list before paging, so they cover
			// every hit, not just the current page.
			model.put("categories", findCategoryLabels(projects, decorator));

			// sort projects
			PaginatedDtoList<ProjectDto> page = ControllerUtils.getCurrentPage(request);
			// Without a requested sort, the default is by name, ascending.
			if (StringUtils.isBlank(page.getSortCriterion())) {
				page.setSortCriterion("name");
				page.setSortDirection(SortOrderEnum.ASCENDING);
			}

			if (projects.size() > 1) {
				Collections.sort(projects, new ProjectComparator(page.getSortCriterion(), SortOrderEnum.DESCENDING
						.equals(page.getSortDirection())));
			}
			// The sorted list is cut down to the requested page; the full list stays in projects
			// for the total count.
			page = PaginatedDtoList.getPage(projects, page);

			ControllerUtils.setCurrentPage(request, page);

			Map<Integer, Boolean> isPendingApproval = Collections.emptyMap();
			Map<Integer, Boolean> projectIdToProjectAdminMap = Collections.emptyMap();
			Map<Integer, Boolean> projectIdToAlreadyMemberMap = Collections.emptyMap();

			// For a logged-in user, new maps sized to the page are passed to findProjectMembers
			// and then placed in the model. Otherwise the immutable empty maps are used together
			// with a null user.
			if (validUser) {
				isPendingApproval = browseProjectsSupport.findProjectsWithPendingApprovals(user);
				projectIdToProjectAdminMap = new HashMap<Integer, Boolean>(page.getList().size());
				projectIdToAlreadyMemberMap = new HashMap<Integer, Boolean>(page.getList().size());
			}
			List<Map<String, Object>> projectsAndMembers = browseProjectsSupport.findProjectMembers(
					(validUser ? user : null), page.getList(), projectIdToAlreadyMemberMap, projectIdToProjectAdminMap);

			// The result holds only the current page's rows but carries projects.size() as the
			// total, so paging controls see the full hit count.
			PaginatedDtoList<Map<String, Object>> result = new PaginatedDtoList<Map<String, Object>>(page.getPageNumber(), page.getObjectsPerPage(),
					projectsAndMembers, projects.size());
			result.setSortCriterion(page.getSortCriterion());
			result.setSortDirection(page.getSortDirection());
			model.put("allProjects", result);
			model.put("isPendingApproval", isPendingApproval);
			model.put("isAlreadyMember", projectIdToAlreadyMemberMap);
			model.put("isProjectAdmin", projectIdToProjectAdminMap);
		} else {
			// Deleted projects are shown only when the parameter is exactly "true".
			boolean showDeleted = StringUtils.equals(request.getParameter("showDeleted"), "true");

			List<ProjectDto> myProjects = Collections.emptyList();

			EntityCache cache = EntityCache.getInstance(user);

			// When deleted projects are wanted, the project cache is told to ignore the deleted
			// flag. The value setOptions returns is passed back in the finally block, even if
			// loading fails; null is passed back when nothing was set.
			EnumSet<EntityCache.Option> options = showDeleted ?
					cache.setOptions(EntityCache.PROJECT_TYPE,
							EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true) :
								null;

							try {
								if (Config.isAnonymousUser(user)) {
									myProjects = projectManager.findAll(user);
								} else {
									// A working-set selection is saved only on POST, and before
									// the projects are loaded, so the list reflects the new
									// selection.
									if ("POST".equals(request.getMethod())) {
										workingSetSelectorSupport.saveSelectedWorkingSet(request, form.getActivatedSelector());
									}
									myProjects = projectManager.findAll(user, Boolean.valueOf(workingSetManager.getConfiguration(user) == 2));
								}
							} finally {
								cache.setOptions(EntityCache.PROJECT_TYPE, options);
							}

							// Lists of zero or one element need no sort.
							if (myProjects != null && myProjects.size() > 1) {
								Collections.sort(myProjects, new NamedDto.NameComparator());
							}
							model.put("numberOfmyProjects", myProjects.size());
							// Reordered so that a grid filled row by row, three wide, reads in
							// name order down each column.
							model.put("myProjects", reorderForGridDisplay(myProjects, 3));
							model.put("showDeleted", showDeleted);

							//HINT handle working set selector
							model.putAll(workingSetSelectorSupport.referenceData(request, form));
		}

		return new ModelAndView(successView, model);
	}

	private Collection<Integer> findProjectIdsBySearchPattern(String searchPattern) throws IOException, IndexSearcherFactory.SearchNotAvailableException {
		String[] fields = { "text", "text", "text" };
		return searchManager.search(searchPattern, ProjectDto.class, fields, null);
	}

	/**
	 * Filters in this order: an empty search result returns an empty list immediately; otherwise
	 * the public-only flag, the category unless it is blank or 'All', and the search ids are each
	 * added as restrictions. The projects the user can reach are then combined with public
	 * visibility.
	 */
	private List<ProjectDto> filterProjects(UserDto user, Collection<Integer> projectIdsFilter, String categoryFilter, boolean onlyPublicFilter) {
		// hint: we have already an empty set of project ids to match -> there would be no hit in the filter
		if (projectIdsFilter != null && projectIdsFilter.isEmpty()) {
			return Collections.emptyList();
		}

		// Without a user, the accessible-id list stays empty, so only public projects can match.
		List<Integer> projectIds = Collections.emptyList();
		if (user != null) {
			List<ProjectDto> projects = projectManager.findAll(user);
			projectIds = PersistenceUtils.grabIds(projects);
		}

		// Filter
		Criteria criteria = new Criteria();
		if (onlyPublicFilter) {
			criteria.add(Restrictions.isNotNull(PROJECT_PROPAGATION));
		}
		if (StringUtils.isNotBlank(categoryFilter) && !categoryFilter.equals("All")) { // 'All' is a local magic constant
			criteria.add(Restrictions.eq(PROJECT_TOPIC, categoryFilter));
		}
		if (projectIdsFilter != null) {
			criteria.add(Restrictions.in(PROJECT_ID, projectIdsFilter));
		}

		// With accessible projects, each row must be among them or be public. With none, public
		// visibility is required, and it is added here only if the onlyPublicFilter branch did not
		// add it already.
		if (projectIds != null && !projectIds.isEmpty()) {
			List<Criterion> eitherInIdOrPublic = new ArrayList<Criterion>(2);
			eitherInIdOrPublic.add(Restrictions.in(PROJECT_ID, projectIds));
			eitherInIdOrPublic.add(Restrictions.isNotNull(PROJECT_PROPAGATION));
			criteria.addDisjunction(eitherInIdOrPublic);
		} else if (!onlyPublicFilter) {
			criteria.add(Restrictions.isNotNull(PROJECT_PROPAGATION));
		} // else publicFilter is true

		return projectDao.findByCriteria(criteria);
	}

	private List<LabelValueBean> findCategoryLabels(List<ProjectDto> projects, ProjectDecorator decorator) {
		// The TreeMap keeps categories sorted alphabetically. Projects with a blank category are
		// counted under the empty string.
		Map<String, Integer> categoryToCountMap = new TreeMap<String, Integer>();
		for (ProjectDto project : projects) {
			String projectCategory = StringUtils.trimToEmpty(project.getCategory());
			Number counter = categoryToCountMap.get(projectCategory);
			if (counter == null) {
				counter = Integer.valueOf(0);
			}
			categoryToCountMap.put(projectCategory, Integer.valueOf(counter.intValue() + 1));
		}

		List<LabelValueBean> categories = new ArrayList<LabelValueBean>(categoryToCountMap.size() + 1);
		NumberFormat numberFormat = NumberFormat.getInstance();
		// The first option is 'All' with the total count, e.g. "All (12)". It is followed by one
		// option per category with its own count.
		categories.add(new LabelValueBean(decorator.getText("project.category.all.label", "All") + " ("
				+ numberFormat.format(projects.size()) + ")", "All")); // 'All' is a local magic constant
		for (String category : categoryToCountMap.keySet()) {
			Number counter = categoryToCountMap.get(category);
			categories.add(new LabelValueBean(decorator.getText("project.category." + category + ".label", category) + " ("
					+ numberFormat.format(counter) + ")", category));
		}
		return categories;
	}

	/**
	 * reorder the project list such that even with horizontal arrangement they appear in order
	 */
	@SuppressWarnings("unchecked")
	public static List<ProjectDto> reorderForGridDisplay(final List<ProjectDto> projects, final int cols) {
		List<ProjectDto> result = projects;
		if (projects != null && projects.size() > 0 && cols > 1) {

			int part = projects.size() / cols;
			int rest = projects.size() % cols;

			int start = 0;
			int[] rows = new int[cols];
			List<ProjectDto>[] column = new List[cols];
			for (int i = 0; i < column.length; i++) {
				rows[i] = part;
				if (rest > 0) {
					rows[i]++;
					rest--;
				}
				// The row counts add up to the list size, so Math.min only guards the subList
				// bound.
				column[i] = projects.subList(start, Math.min(start + rows[i], projects.size()));
				start += rows[i];
			}

			result = new ArrayList<ProjectDto>(projects.size());
			// rows[0] is the largest count, because the extra elements go to the leading columns.
			for (int i = 0; i < rows[0]; i++) {
				for (int j = 0; j < cols; j++) {
					// Shorter columns are skipped in the last row.
					if (i < rows[j]) {
						result.add(column[j].get(i));
					}
				}
			}
		}

		return result;
	}

	/**
	 * @return the successView
	 */
	public String getSuccessView() {
		return successView;
	}

	/**
	 * @param successView
	 *            the successView to set
	 */
	public void setSuccessView(String successView) {
		this.successView = successView;
	}
}
