/*
 * Serves the project list page in one of two modes chosen by the bound form. The first mode is a
 * searched, category-filtered, in-memory-sorted and paginated list of visible projects with member
 * data. The second is the projects of the user's selected working set, split into three columns.
 * In the first mode handle chains findProjectIdsBySearchPattern, filterProjects,
 * findCategoryLabels, findProjectMembers and findProjectsWithPendingApprovals. findProjectMembers
 * also writes into the member and admin maps that handle creates, so those maps must exist and be
 * mutable before it runs for a logged-in user. Collaborators are injected through setters, and
 * per-request data lives only in local variables and the model.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.form.ProjectBrowserSelectorForm;
import com.oblavel.codebeamer.controller.workingset.WorkingSetSelectorSupport;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.WorkingSetManager;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dto.JoinProjectRequestDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.ProjectComparator;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.utils.MultiColumnSplitter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractCommandController;

/**
 * Controller for the project list page.
 */
public class ListProjectsController extends AbstractCommandController {

	/**
	 * Property paths for the Criteria built in filterProjects. Within this class a non-null
	 * propagation is what the "only public" filter selects, and topic is matched against the
	 * chosen category.
	 */
	private static final String PROJECT_ID = "project.proj_id";
	private static final String PROJECT_PROPAGATION = "project.propagation";
	private static final String PROJECT_TOPIC = "project.topic";

	/**
	 * View name returned by handle in both modes.
	 */
	private String successView = null;

	private ProjectManager projectManager = null;
	private WorkingSetManager workingSetManager = null;
	private SearchManager searchManager = null;
	private ProjectDao projectDao = null;

	private WorkingSetSelectorSupport workingSetSelectorSupport = null;

	/**
	 * Builds the model either for the list of all accessible projects (filtered and paginated)
	 * or for the projects of the selected working set.
	 */
	@Override
	protected ModelAndView handle(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		ProjectBrowserSelectorForm form = (ProjectBrowserSelectorForm)command;

		Map<String, Object> model = errors.getModel();
		// A user counts as logged in only with a non-null id and when not equal to the configured
		// anonymous user. This flag decides whether pending approvals and member/admin maps are
		// computed.
		boolean validUser = user != null && user.getId() != null && !IdentifiableDto.equals(user, Config.getAnonymousUser());
		model.put("userLoggedIn", validUser);

		model.put("displayAllProjects", form.isDisplayAllProjects());

		if (form.isDisplayAllProjects()) {
			String searchPattern = StringUtils.trimToNull(form.getSearchPattern());
			// The category arrives as a label built by findCategoryLabels. The text before the
			// last "(" is kept and trimmed, so "Tools (12)" becomes "Tools" and "All (40)" becomes
			// "All", which filterProjects treats as no category.
			String category = StringUtils.trimToEmpty(StringUtils.substringBeforeLast(form.getCategory(), "("));

			logger.debug("searchPattern: <" + searchPattern + "> category: <" + category + ">");

			// Null means no text filter, so every project passes. A non-null but empty hit
			// collection instead makes filterProjects return an empty list.
			Collection<Integer> projectIds = StringUtils.isBlank(searchPattern) ? null : findProjectIdsBySearchPattern(searchPattern);
			logger.debug("Hits by pattern: " + (projectIds == null ? "all (empty search pattern)" : Integer.toString(projectIds.size())));

			List<ProjectDto> projects = filterProjects(user, projectIds, category, form.isOnlyPublic());
			logger.debug("Hits filtered: " + projects.size());

			// Labels are counted from the already filtered list, so the counts follow the current
			// search and public-only choice.
			model.put("categories", findCategoryLabels(projects));

			PaginatedDtoList<ProjectDto> page = ControllerUtils.getCurrentPage(request, 20);

			// With no sort requested, the list defaults to name ascending.
			if (StringUtils.isBlank(page.getSortCriterion())) {
				page.setSortCriterion("name");
				page.setSortDirection(SortOrderEnum.ASCENDING);
			}

			if (projects.size() > 1) {
				// Sorting runs on the full filtered list before paging, so each page is a slice of
				// the overall order. The comparator's flag is true only for DESCENDING.
				Collections.sort(projects, new ProjectComparator(page.getSortCriterion(), SortOrderEnum.DESCENDING.equals(page.getSortDirection())));
			}

			page = PaginatedDtoList.getPage(projects, page);
			ControllerUtils.setCurrentPage(request, page);

			// Anonymous visitors get immutable empty maps; findProjectMembers never writes to them
			// because it receives a null user. Logged-in users get fresh HashMaps that it fills.
			Map<Integer, Boolean> isPendingApproval = Collections.emptyMap();
			Map<Integer, Boolean> projectIdToProjectAdminMap = Collections.emptyMap();
			Map<Integer, Boolean> projectIdToAlreadyMemberMap = Collections.emptyMap();
			if (validUser) {
				isPendingApproval = findProjectsWithPendingApprovals(user);
				projectIdToProjectAdminMap = new HashMap<Integer, Boolean>(page.getList().size());
				projectIdToAlreadyMemberMap = new HashMap<Integer, Boolean>(page.getList().size());
			}

			// Members are looked up only for the projects on the current page.
			List<Map<String, Object>> projectsAndMembers = findProjectMembers(validUser ? user : null, page.getList(), projectIdToAlreadyMemberMap, projectIdToProjectAdminMap);
			// The row list covers one page, but the total is the full filtered count so the pager
			// still spans all matches. The sort settings are copied so the table shows the active
			// sort.
			PaginatedDtoList<Map<String, Object>> result =
				new PaginatedDtoList<Map<String, Object>>(page.getPageNumber(), page.getObjectsPerPage(),
					projectsAndMembers, projects.size());
			result.setSortCriterion(page.getSortCriterion());
			result.setSortDirection(page.getSortDirection());
			model.put("allProjects", result);

			model.put("isPendingApproval", isPendingApproval);
			model.put("isAlreadyMember", projectIdToAlreadyMemberMap);
			model.put("isProjectAdmin", projectIdToProjectAdminMap);

		} else {
			// The working-set choice is saved only on POST; a GET just shows the current
			// selection.
			if ("POST".equals(request.getMethod())) {
				workingSetSelectorSupport.saveSelectedWorkingSet(request, form.getActivatedSelector());
			}

			List<ProjectDto> myProjects = workingSetManager.getSelectedWorkingsetProjects(user);
			MultiColumnSplitter splitter = new MultiColumnSplitter(myProjects, 3);

			model.put("numberOfmyProjects", myProjects.size());
			model.put("myProjects", splitter.split());
			model.putAll(workingSetSelectorSupport.referenceData(request, form));
		}

		return new ModelAndView(successView, model);
	}

	@SuppressWarnings("unchecked")
	private Collection<Integer> findProjectIdsBySearchPattern(String searchPattern) {
		String[] fields = { "text", "text", "text" };

		Collection<Integer> result = searchManager.search(searchPattern, ProjectDto.class, fields, null);
		return result;
	}

	@SuppressWarnings("unchecked")
	private List<ProjectDto> filterProjects(UserDto user, Collection<Integer> projectIdsFilter, String categoryFilter, boolean onlyPublicFilter) {
		// An empty id filter ends here without a query; null means no id filter.
		if (projectIdsFilter != null && projectIdsFilter.isEmpty()) {
			return Collections.emptyList();
		}

		List<Integer> projectIds = Collections.emptyList();
		if (user != null) {
			List<ProjectDto> projects = projectManager.findAll(user);
			projectIds = PersistenceUtils.grabIds(projects);
		}

		Criteria criteria = new Criteria();

		if (onlyPublicFilter) {
			criteria.add(Restrictions.isNotNull(PROJECT_PROPAGATION));
		}

		// "All" and blank categories add no topic restriction.
		if (StringUtils.isNotBlank(categoryFilter) && !categoryFilter.equals("All")) {
			criteria.add(Restrictions.eq(PROJECT_TOPIC, categoryFilter));
		}

		if (projectIdsFilter != null) {
			criteria.add(Restrictions.in(PROJECT_ID, projectIdsFilter));
		}

		if (projectIds != null && !projectIds.isEmpty()) {
			List<Criterion> eitherInIdOrPublic = new ArrayList<Criterion>(2);
			eitherInIdOrPublic.add(Restrictions.in(PROJECT_ID, projectIds));
			eitherInIdOrPublic.add(Restrictions.isNotNull(PROJECT_PROPAGATION));

			// These two restrictions are OR-ed together; the other criteria are AND-ed with them.
			criteria.addDisjunction(eitherInIdOrPublic);
		} else if (!onlyPublicFilter)  {
			criteria.add(Restrictions.isNotNull(PROJECT_PROPAGATION));
		}

		List<ProjectDto> projects = projectDao.findByCriteria(criteria);

		return projects;
	}

	/**
	 * Counts projects per trimmed category in a TreeMap, so labels come out in natural string
	 * order. Null or blank categories are counted under the empty string, giving a label like "
	 * (2)". Example: categories A, A, B yield ["All (3)", "A (2)", "B (1)"].
	 */
	private List<String> findCategoryLabels(List<ProjectDto> projects) {
		Map<String, Integer> categoryToCountMap = new TreeMap<String, Integer>();

		for (ProjectDto project : projects) {
			String projectCategory = StringUtils.trimToEmpty(project.getCategory());

			Number counter = categoryToCountMap.get(projectCategory);
			if (counter == null) {
				counter = 0;
			}

			categoryToCountMap.put(projectCategory, counter.intValue() + 1);
		}

		List<String> categories = new ArrayList<String>();

		// Default-locale formatting may add grouping, such as "1,234"; handle cuts the label at
		// the last "(", so the number never reaches the filter.
		NumberFormat numberFormat = NumberFormat.getInstance();

		for (String category : categoryToCountMap.keySet()) {
			Number counter = categoryToCountMap.get(category);

			categories.add(category + " (" + numberFormat.format(counter) + ")");
		}

		// The "All" entry is inserted first and carries the total of the filtered list.
		categories.add(0, "All" + " (" + numberFormat.format(projects.size()) + ")");

		return categories;
	}

	@SuppressWarnings("unchecked")
	private Map<Integer, Boolean> findProjectsWithPendingApprovals(UserDto user) {
		Map<Integer, Boolean> isPendingApproval = new HashMap<Integer, Boolean>();

		List<JoinProjectRequestDto> requests = projectDao.findRequestsPending(user);
		for (JoinProjectRequestDto request : requests) {
			isPendingApproval.put(request.getProject().getId(), Boolean.TRUE);
		}

		return isPendingApproval;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> findProjectMembers(UserDto user, Collection<ProjectDto> projects, Map<Integer, Boolean> isAlreadyMember, Map<Integer, Boolean> isProjectAdmin) {
		List<Map<String, Object>> result = Collections.emptyList();

		if (projects != null && projects.size() > 0) {
			Map<Integer, Map<UserDto, Set<RoleDto>>> projectMembers = projectManager.findMembersAndRoles(projects, null, null, false);

			result = new ArrayList<Map<String, Object>>(projects.size());

			for (ProjectDto project : projects) {
				Map<String, Object> info = new HashMap<String, Object>(4);

				info.put("project", project);

				Map<UserDto, Set<RoleDto>> members = projectMembers.get(project.getId());
				if (members != null && members.size() > 0) {
					if (user != null && user.getId() != null) {
						Set<RoleDto> userRoles = members.get(user);
						if (userRoles != null) {
							isAlreadyMember.put(project.getId(), Boolean.TRUE);

							for (RoleDto role : userRoles) {
								if ("Project Admin".equals(role.getName())) {
									isProjectAdmin.put(project.getId(), Boolean.TRUE);
									// One matching role is enough, so the remaining roles are
									// skipped.
									break;
								}
							}
						}
					}

					info.put("members", members.keySet());

				} else {
					info.put("members", Collections.EMPTY_SET);
				}

				result.add(info);
			}
		}

		return result;
	}

	/**
	 * Getter for successView.
	 * @return the successView.
	 */
	public String getSuccessView() {
		return successView;
	}

	/**
	 * Setter for successView.
	 * @param successView the successView to set.
	 */
	public void setSuccessView(String successView) {
		this.successView = successView;
	}

	/**
	 * Setter for projectManager.
	 * @param projectManager the projectManager to set.
	 */
	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	/**
	 * Setter for workingSetManager.
	 * @param workingSetManager the workingSetManager to set.
	 */
	public void setWorkingSetManager(WorkingSetManager workingSetManager) {
		this.workingSetManager = workingSetManager;
	}

	/**
	 * Setter for searchManager.
	 * @param searchManager the searchManager to set.
	 */
	public void setSearchManager(SearchManager searchManager) {
		this.searchManager = searchManager;
	}

	/**
	 * Setter for projectDao.
	 * @param projectDao the projectDao to set.
	 */
	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	/**
	 * @param workingSetSelectorSupport the workingSetSelectorSupport to set
	 */
	public void setWorkingSetSelectorSupport(WorkingSetSelectorSupport workingSetSelectorSupport) {
		this.workingSetSelectorSupport = workingSetSelectorSupport;
	}
}
