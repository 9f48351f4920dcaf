/*
 * Builds the model for the project browser page in one of two modes, chosen by the form. In the
 * all-projects mode it narrows projects by an optional full-text search, a category and a
 * public-only flag, then sorts and pages them. It then adds, for each row, the member set, plus
 * per-project flags for pending join requests, membership and the Project Admin role when a user
 * is logged in. In the other mode it loads the current user's projects, first saving a newly
 * chosen working set on POST, then sorts them by name and splits them for display. Spring injects
 * the service fields, and successView comes from its setter.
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
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.ProjectComparator;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.search.IndexSearcherFactory;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.ui.view.table.ProjectDecorator;
import com.oblavel.codebeamer.utils.MultiColumnSplitter;

import java.io.IOException;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractCommandController;

/**
 * Controller for listing all Projects which are of public or user visibility.
 */
public class ListProjectsController extends AbstractCommandController {
    
	/**
	 * Column names used to build the Criteria in filterProjects; a non-null propagation column is
	 * what the query treats as public.
	 */
	private static final String PROJECT_ID = "project.proj_id";
	
	private static final String PROJECT_PROPAGATION = "project.propagation";
	
	private static final String PROJECT_TOPIC = "project.topic"; 
	
    /**
     * View name returned for both modes, set through setSuccessView.
     */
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
    
    @Override
	@SuppressWarnings("unchecked")
	protected ModelAndView handle(HttpServletRequest request, HttpServletResponse response,
                                  Object command, BindException errors) throws Exception {
        
        final UserDto user = ControllerUtils.getCurrentUser(request);
        final ProjectBrowserSelectorForm form = (ProjectBrowserSelectorForm) command;
        ProjectDecorator decorator = new ProjectDecorator(request);

        // Starting from the binding model keeps the bound command and its errors available to the
        // view, alongside the entries added here.
        final Map<String, Object> model = errors.getModel();
        
        // A logged-in user here is a non-null user with an id who is not the configured anonymous
        // account; only such users get the pending, member and admin flags.
        boolean validUser = user != null
        	&& user.getId() != null
        	&& !IdentifiableDto.equals(user, Config.getAnonymousUser());
		model.put("userLoggedIn", validUser);
		
        model.put("displayAllProjects", form.isDisplayAllProjects());

        if (form.isDisplayAllProjects()) {
        	
            final String searchPattern = StringUtils.trimToNull(form.getSearchPattern());
            final String category = StringUtils.trimToEmpty(form.getCategory());
            
            logger.debug("searchPattern: <" + searchPattern + "> category: <" + category + ">");
            
            // Null means no pattern was given, so no id restriction applies. An empty result means
            // the search matched nothing, and filterProjects then returns an empty list without
            // querying.
            final Collection<Integer> projectIds = StringUtils.isBlank(searchPattern) ? null : findProjectIdsBySearchPattern(searchPattern);
            logger.debug("Hits by pattern: " + (projectIds == null ? "all (empty search pattern)" : Integer.toString(projectIds.size())));

            final List<ProjectDto> projects = filterProjects(user, projectIds, category, form.isOnlyPublic());
            logger.debug("Hits filtered: " + projects.size());
            
            // Category counts come from the already filtered list, so they reflect the current
            // search and public-only choice.
            model.put("categories", findCategoryLabels(projects, decorator));

            PaginatedDtoList<ProjectDto> page = ControllerUtils.getCurrentPage(request);
            // With no sort chosen yet, the page defaults to name ascending before the list is
            // sorted.
            if (StringUtils.isBlank(page.getSortCriterion())) {
            	page.setSortCriterion("name");
                page.setSortDirection(SortOrderEnum.ASCENDING);
            }

            if (projects.size() > 1) {
            	// Sorting is done in memory on the full filtered list before paging, so each page
            	// holds the right slice of the whole ordering; the comparator gets true only for
            	// descending order.
            	Collections.sort(projects, new ProjectComparator(page.getSortCriterion(), SortOrderEnum.DESCENDING.equals(page.getSortDirection())));
            }

            page = PaginatedDtoList.getPage(projects, page);
            ControllerUtils.setCurrentPage(request, page);

            // Without a valid user these stay immutable empty maps; findProjectMembers then gets a
            // null user and never writes into them.
            Map<Integer, Boolean> isPendingApproval   = Collections.<Integer, Boolean>emptyMap();
            Map<Integer, Boolean> projectIdToProjectAdminMap      = Collections.<Integer, Boolean>emptyMap();
            Map<Integer, Boolean> projectIdToAlreadyMemberMap = Collections.<Integer, Boolean>emptyMap();
			if (validUser) {
            	isPendingApproval   = findProjectsWithPendingApprovals(user);
                projectIdToProjectAdminMap      = new HashMap<Integer, Boolean>(page.getList().size());
                projectIdToAlreadyMemberMap = new HashMap<Integer, Boolean>(page.getList().size());
			}
			List<Map<String, Object>> projectsAndMembers = findProjectMembers(validUser ? user : null, page.getList(), projectIdToAlreadyMemberMap, projectIdToProjectAdminMap);

			// The row list covers only the current page, but the total is the full filtered count
			// so pagination spans every page; for example, 45 projects at 20 per page give three
			// pages.
			PaginatedDtoList<Map<String, Object>> result = new PaginatedDtoList<Map<String,Object>>(page.getPageNumber(), page.getObjectsPerPage(), projectsAndMembers, projects.size());
			result.setSortCriterion(page.getSortCriterion());
			result.setSortDirection(page.getSortDirection());
			
            model.put("allProjects", result);

            model.put("isPendingApproval", isPendingApproval);
            model.put("isAlreadyMember", projectIdToAlreadyMemberMap);
            model.put("isProjectAdmin", projectIdToProjectAdminMap);

        } else {
        	
            List<ProjectDto> myProjects = Collections.<ProjectDto>emptyList();
			// The anonymous user skips working-set saving and lookup and gets
			// projectManager.findAll for that user.
			if (IdentifiableDto.equals(Config.getAnonymousUser(), user)) {
				myProjects = projectManager.findAll(user);
        	} else {            
	        	//Save the new configuration, if it is a selector-changing modification request. 
	            if("POST".equals(request.getMethod())) {
	            	// This runs before the project lookup below so the list already reflects the
	            	// newly saved selection.
	            	workingSetSelectorSupport.saveSelectedWorkingSet(request, form.getActivatedSelector());                    
	            }
	            
	            // The Boolean passed is true only when the user's working-set configuration equals
	            // 2.
	            myProjects = projectManager.findAll(user, Boolean.valueOf(2 == workingSetManager.getConfiguration(user)));
	        }
            
            if (myProjects != null && myProjects.size() > 1) {
				Collections.sort(myProjects, new NamedDto.NameComparator());
            }
            // The split into three is only for layout; the count put into the model is taken from
            // the unsplit list.
            MultiColumnSplitter splitter = new MultiColumnSplitter(myProjects, 3);
            
            model.put("numberOfmyProjects", Integer.valueOf(myProjects.size()));
            model.put("myProjects", splitter.split());
            
            // Working-set selector data is added only in this mode.
            model.putAll(workingSetSelectorSupport.referenceData(request, form));
        }

        return new ModelAndView(successView, model);
    }
    
    /**
     * Searches for projects which match with the specified search pattern.
     */
    private Collection<Integer> findProjectIdsBySearchPattern(String searchPattern) throws IOException, IndexSearcherFactory.SearchNotAvailableException {
    	// The search runs against ProjectDto documents and returns matching project ids, which
    	// filterProjects applies as an id restriction. IOException and SearchNotAvailableException
    	// propagate out of handle.
    	final String[] fields = new String[] {"text", "text", "text"};
    	final Collection<Integer> result = searchManager.search(searchPattern, ProjectDto.class, fields, null);
    	return result;
    }
    
    /**
     * Builds one Criteria and runs a single DAO query, ANDing in each given filter. The visibility
     * rule then requires each project to be either among the ids projectManager.findAll returns
     * for the user or public; with no such ids and no public-only flag, it requires public.
     * Example: user ids {3, 7}, category Dev, no pattern and onlyPublic false give topic = Dev AND
     * (id in {3, 7} OR propagation not null).
     */
    private List<ProjectDto> filterProjects(UserDto user, Collection<Integer> projectIdsFilter, String categoryFilter, boolean onlyPublicFilter) {
    	
    	if (projectIdsFilter != null && projectIdsFilter.isEmpty()) {
    		return Collections.emptyList();
    	}
    	
		List<Integer> projectIds = Collections.emptyList();
        if (user != null) {
            final List<ProjectDto> projects = projectManager.findAll(user);
            projectIds = PersistenceUtils.grabIds(projects);
        }

    	final Criteria criteria = new Criteria();
    	if (onlyPublicFilter) {
    		criteria.add(Restrictions.isNotNull(PROJECT_PROPAGATION));
	    }
        // All is the value findCategoryLabels gives its first entry, so choosing it, or sending a
        // blank value, drops the category restriction.
        if (StringUtils.isNotBlank(categoryFilter) && !categoryFilter.equals("All")) {
        	criteria.add(Restrictions.eq(PROJECT_TOPIC, categoryFilter));
        }
        if (projectIdsFilter != null) {
        	criteria.add(Restrictions.in(PROJECT_ID, projectIdsFilter));
        }
        // When onlyPublicFilter is true and the user has no ids, the public restriction added
        // above already covers visibility, so neither branch adds anything.
        if (projectIds != null && !projectIds.isEmpty()) {
	    	final List<Criterion> eitherInIdOrPublic = new ArrayList<Criterion>(2);
	    	eitherInIdOrPublic.add(Restrictions.in(PROJECT_ID, projectIds));
	    	eitherInIdOrPublic.add(Restrictions.isNotNull(PROJECT_PROPAGATION));
	    	criteria.addDisjunction(eitherInIdOrPublic);
        } else if (!onlyPublicFilter) {
        	// ensure that only public projects are displayed
        	criteria.add(Restrictions.isNotNull(PROJECT_PROPAGATION));
        }
        
        final List<ProjectDto> projects = projectDao.findByCriteria(criteria);
        return projects;
    }
    
	/**
	 * Counts projects per trimmed category in a TreeMap so entries come out sorted, with null and
	 * blank categories both counted under the empty string. The first entry is the All option with
	 * the total. Each other label is the decorator's text for the category key, falling back to
	 * the raw name, followed by the count formatted for the default locale. Example: categories
	 * Dev, Dev and null give All (3), then the empty category with 1, then Dev (2).
	 */
	private List<LabelValueBean> findCategoryLabels(List<ProjectDto> projects, ProjectDecorator decorator) {
		final Map<String, Integer> categoryToCountMap = new TreeMap<String, Integer>();
		for (ProjectDto project : projects) {
			String projectCategory = StringUtils.trimToEmpty(project.getCategory());
			Number counter = categoryToCountMap.get(projectCategory);
			if (counter == null) {
				counter = 0;
			}
			categoryToCountMap.put(projectCategory, counter.intValue() + 1);
		}
		final List<LabelValueBean> categories = new ArrayList<LabelValueBean>(categoryToCountMap.size() + 1);
		final NumberFormat numberFormat = NumberFormat.getInstance();
		categories.add(new LabelValueBean(decorator.getText("project.category.all.label", "All") + " (" + numberFormat.format(projects.size()) + ")", "All"));
		for (String category : categoryToCountMap.keySet()) {
			Number counter = categoryToCountMap.get(category);
			categories.add(new LabelValueBean(decorator.getText("project.category."+category+".label", category) + " (" + numberFormat.format(counter) + ")", category));
		}
		return categories;
	}

	/**
	 * Maps each project id that has a pending join request for the user to TRUE. Projects without
	 * one are absent, and several requests for one project collapse into a single entry.
	 */
	private Map<Integer, Boolean> findProjectsWithPendingApprovals(UserDto user) {
        Map<Integer, Boolean> isPendingApproval = new HashMap<Integer, Boolean>();
		final List<JoinProjectRequestDto> requests = projectDao.findRequestsPending(user);
        for(JoinProjectRequestDto request : requests) {
        	isPendingApproval.put(request.getProject().getId(), Boolean.TRUE);
        }
        return isPendingApproval;
	}

	/**
	 * Loads members and roles for the whole page in one manager call, then builds one row map per
	 * project holding the project and its member set, or an empty set when it has none. For a user
	 * with an id, it also marks in the two given maps each project where that user is a member,
	 * and each where one of the user's roles is named exactly Project Admin.
	 */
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
							for (final RoleDto role : userRoles) {
								if ("Project Admin".equals(role.getName())) {
									isProjectAdmin.put(project.getId(), Boolean.TRUE);
									// One matching role is enough to mark the project.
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

    public String getSuccessView() {
        return successView;
    }

    public void setSuccessView(String successView) {
        this.successView = successView;
    }

}
