/*
 * Backs a user and role selector popup. onBind decodes or resets the bound selection. handle
 * resolves the projects and the allowed roles through ProjectsAndRolesFilter, builds
 * UserSelectorResults that map each shown member to role labels, and renders the assignUsers view.
 * A selection travels as comma-separated "type-id" tokens: parseSelectedReferenceIds splits GET
 * input into user, role and field id sets, and buildSelectedReferenceIds turns those sets back
 * into a string on every handled request. AJAX calls go through handleAjaxRequest, which marks the
 * request so binding lists non-members too and handle skips role columns, the role selector,
 * sorting and pseudo-users.
 */
package com.oblavel.codebeamer.servlet.bugs.selectusers;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.util.LabelValueBean;
import org.displaytag.properties.SortOrderEnum;
import org.jfree.util.Log;
import org.springframework.context.MessageSource;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractCommandController;

public class UserSelectorController extends AbstractCommandController {
	public static final Logger logger = Logger.getLogger(UserSelectorController.class);

    /**
     * Model key under which handle stores the built UserSelectorResults.
     */
    public static final String RESULTS_ATTRIBUTE = "results";

    /**
     * The special reference id that represents 'nobody' reference
     */
    public static final String UNSET_REF = "NULL";

    /**
     * The special user that represents 'nobody' reference
     */
    public static final UserDto UNSET_USER = new UserDto(-2, "project.members.choose.nobody");
    /**
     * Pseudo-user with id -1, put at the top of the member list when show_current_user is set. Its
     * name is a message key that addFakeUser resolves for the request locale.
     */
    public static final UserDto CURRENT_USER = new UserDto(-1, "project.members.choose.current");

    private UserManager userManager;

    private ProjectManager projectManager;

    private TrackerItemManager trackerItemManager;

    private GroupRolePermissionDao groupRolePermissionDao;

    private EntityReferenceResolver entityReferenceResolver;

    private MessageSource messageSource;

    /**
     * Request attribute whose presence, with any value, marks an AJAX call; see isAjaxRequest and
     * handleAjaxRequest.
     */
    private static final String AJAX_REQUEST = "AjaxRequest";

    /**
     * Collects, for one role description, the ids of every role with that description and the
     * union of their users. Both sets are created lazily, so they stay null until something is
     * added.
     */
    public static class RoleInfo {
    	private Set<Integer> roleIds;
    	private Set<UserDto> roleUsers;

    	/**
    	 * The role id is recorded even when user is null, so a role with no users still appears in
    	 * getRoleIds.
    	 */
    	public void add(RoleDto role, UserDto user) {
    		this.addRoleId(role);
    		if (user != null) {
    			if (roleUsers == null) {
    				roleUsers = new HashSet<UserDto>();
				}
    			roleUsers.add(user);
    		}
    	}

    	/**
    	 * A null or empty collection still records the role id. The first non-empty collection is
    	 * copied into a new HashSet, so later addAll calls never change the caller's set.
    	 */
    	public void addAll(RoleDto role, Collection<UserDto> users) {
    		this.addRoleId(role);
    		if (users != null && users.size() > 0) {
    			if (roleUsers == null) {
    				roleUsers = new HashSet<UserDto>(users);
				}
    			else {
    				roleUsers.addAll(users);
    			}
    		}
    	}

    	/**
    	 * Roles that are null or have a null id are ignored.
    	 */
    	protected void addRoleId(RoleDto role) {
    		if (role != null && role.getId() != null) {
    			if (roleIds == null) {
    				roleIds = new HashSet<Integer>();
				}
    			roleIds.add(role.getId());
    		}
    	}

    	/**
    	 * @return the {@link RoleDto#id}s as an comma separated string
    	 */
    	public String getRoleIds() {
    		// Returns null, not an empty string, when no id was recorded. Order follows HashSet
    		// iteration, so ids 5 and 9 may come out as "5,9" or "9,5".
    		String value = null;
    		if (roleIds != null) {
    			value = StringUtils.join(roleIds.iterator(), ",");
			}
    		return value;
    	}

		/**
		 * Counts distinct users across all merged roles, so a user in two roles with the same
		 * description counts once.
		 */
		public int getNumberOfUsers() {
			return roleUsers != null ? roleUsers.size() : 0;
		}
    }

    /**
     * Groups roles by description to build the role filter list. The TreeMap keeps entries sorted
     * by description, and allUsers counts distinct users across every role added.
     */
    public static class RoleSelector {
    	private Set<UserDto> allUsers = new HashSet<UserDto>(64);
    	private Map<String, RoleInfo> roleInfos = new TreeMap<String, RoleInfo>();

    	public void add(RoleDto role,  Collection<UserDto> members) {
    		// Keyed by description, not id, so same-named roles of different projects merge. For
    		// example, "Developer" with id 5 in one project and id 9 in another gives one entry
    		// whose ids are 5 and 9.
    		String roleId = role.getDescription();
    		RoleInfo roleInfo = roleInfos.get(roleId);
    		if (roleInfo == null) {
    			roleInfos.put(roleId, roleInfo = new RoleInfo());
			}
    		// members must be non-null; the buildResults overload always passes a set, using an
    		// empty one when there are no members.
    		allUsers.addAll(members);
    		roleInfo.addAll(role, members);
    	}

		/**
		 * The first entry is "All (N)" with an empty value. It is followed by one entry per
		 * description, labelled from the key "role.<description>.label" (falling back to the
		 * description) plus the user count, with the comma-separated role ids as value. For
		 * example, "Tester" with 3 users gives "Tester (3)".
		 */
		public List<LabelValueBean> getRoleFilter(MessageSource messageSource, Locale locale) {
			List<LabelValueBean> result = new ArrayList<LabelValueBean>(roleInfos.size() + 1);
			result.add(new LabelValueBean(
					messageSource.getMessage("search.results.all", null, "All", locale) + " (" + allUsers.size() + ")",
					""));
			for (Map.Entry<String, RoleInfo> entry : roleInfos.entrySet()) {
				String role = messageSource.getMessage("role." + entry.getKey() + ".label", null, entry.getKey(),
						locale);
				String label = role + " (" + entry.getValue().getNumberOfUsers() + ")";
				result.add(new LabelValueBean(label, entry.getValue().getRoleIds()));
			}
			return result;
		}
    }

	/**
	 * Request parameters bind to UserSelectorCommand under this name, which handle also uses as
	 * the model key for the command.
	 */
	public UserSelectorController() {
		setCommandClass(UserSelectorCommand.class);
		setCommandName("selectAssignedUsersCommand");
	}

	@Override
	protected void onBind(HttpServletRequest request, Object command) throws Exception {
		super.onBind(request, command);

		final UserSelectorCommand myCommand = (UserSelectorCommand) command;

		// Cleared first so that only this request's POST buttons can set them.
		myCommand.setSubmitted(false);
		myCommand.setForcedSelectionValue(null);

		// GET decodes selectedItems into id sets. POST only inspects buttons: reset forces the
		// command's default value, which populateResults prefers over the selected ids, and unset
		// clears the user and role ids but keeps the field ids.
		if ("GET".equals(request.getMethod())) {
			parseSelectedReferenceIds(myCommand);
		} else if ("POST".equals(request.getMethod())) {
			boolean submitted = false;
			if (request.getParameter("resetToDefaultButton") != null) {
				myCommand.setForcedSelectionValue(myCommand.getDefaultValue());
				submitted = true;
			}
			submitted = submitted || !StringUtils.isEmpty(request.getParameter("SUBMIT"));
			if (!StringUtils.isEmpty(request.getParameter("unset_button"))) {
				submitted = true;
				myCommand.setSelectedUserIds(null);
				myCommand.setSelectedRoleIds(null);
			}
			myCommand.setSubmitted(submitted);
		}

		// AJAX calls always include non-members, whatever the bound onlyMembers value.
		if (isAjaxRequest(request)) {
			myCommand.setOnlyMembers(false);
		}
	}

    /**
     * Resolves per call which projects to list, which roles may contribute members, and whether
     * the current user may view members and roles in any of those projects. Its fields are read
     * directly by handle and buildResults, and buildResults may narrow requiredRoles in place.
     */
    class ProjectsAndRolesFilter {
    	public TrackerDto tracker = null;
    	public List<ProjectDto> projectList = null;
    	public Collection<RoleDto> requiredRoles = null;
    	public boolean canViewMembers = false;
    	public boolean canViewRoles = false;

    	public ProjectsAndRolesFilter(HttpServletRequest request, UserDto user, UserSelectorCommand myCommand) {
    		EntityCache cache = EntityCache.getInstance(user);

			// find out projects and required roles
			if (myCommand.isOnlyUsersAndRolesWithPermissionsOnTracker() && myCommand.getTracker_id() != null) {
				// set tracker and required roles for tracker
				tracker = cache.getTracker(myCommand.getTracker_id());
				// In tracker-permission mode, the required roles are the keys of the map returned
				// for a group built on the tracker id and the two issue-view permissions; the
				// tracker's project becomes the only project.
				GroupDto group = new GroupDto(null, 3, tracker.getId());
				List<PermissionDto> permissions = new ArrayList<PermissionDto>(2);
				permissions.add(Acl.findPermission("issue_view"));
				permissions.add(Acl.findPermission("issue_view_not_own"));
				requiredRoles = groupRolePermissionDao.getGroupRolesWithPermissions(group, permissions).keySet();

				// tracker's project is the only one
				projectList = PersistenceUtils.createSingleItemList(tracker.getProject());
			} else {
				// Otherwise both projects and roles come from comma-separated ids on the command;
				// blank input becomes null before parsing.
				String projectIdsAsString = StringUtils.trimToNull(myCommand.getProject_list());
				projectList = buildProjectList(request, user, projectIdsAsString);
				String roleIdsAsString = StringUtils.trimToNull(myCommand.getRequired_roles());
				requiredRoles = buildRequiredRoles(roleIdsAsString);
			}

			// check if users / roles on permissions are accessible
			if (projectList != null) {
				// Flags are OR-ed across projects, so one project granting a permission is enough.
				// Permissions are no longer queried once both flags are true.
				for (ProjectDto proj : projectList) {
					if (!canViewMembers || !canViewRoles) {
						Set<String> permitted = cache.getUserPermissions(EntityCache.PROJECT_TYPE, proj.getId());
						canViewMembers = canViewMembers || permitted.contains("members_view");
						canViewRoles = canViewRoles || permitted.contains("member_role_view");
					}
				}
			}
    	}

		/**
		 * Returns null for null input. StringTokenizer skips empty tokens, so "4,,7 " gives roles
		 * 4 and 7, while a non-numeric token such as "x" makes Integer.valueOf throw
		 * NumberFormatException.
		 */
		private List<RoleDto> buildRequiredRoles(String roleIdsAsString) {
			List<RoleDto> _requiredRoles = null;
			if (roleIdsAsString != null) {
				_requiredRoles = new ArrayList<RoleDto>();
				StringTokenizer parser = new StringTokenizer(roleIdsAsString, ",");
				while (parser.hasMoreTokens()) {
					String roleId = parser.nextToken().trim();
					_requiredRoles.add(new RoleDto(Integer.valueOf(roleId)));
				}
			}
			return _requiredRoles;
		}

		/**
		 * Falls back to the request's current project when no ids are given or none are found, and
		 * returns null if there is no current project either.
		 */
		private List<ProjectDto> buildProjectList(HttpServletRequest request, UserDto user, String projectIdsAsString) {
			List _projectList = null;
			if (projectIdsAsString != null) {
				final String[] projectListIds = projectIdsAsString.split(",");
				_projectList = projectManager.findById(user, Arrays.asList(projectListIds));
			}
			if (_projectList == null || _projectList.isEmpty()) {
				ProjectDto project = ControllerUtils.getCurrentProject(request);
				if (project != null) {
					_projectList = PersistenceUtils.createSingleItemList(project);
				}
			}
			return _projectList;
		}

		/**
		 * Results are built only when this is true; otherwise handle clears project_list and
		 * getResults returns null.
		 */
		boolean hasProject() {
			return projectList != null && !projectList.isEmpty();
		}

		/**
		 * With more than one project, member role labels carry the project name; see
		 * addMemberRole.
		 */
		public boolean isMultiProject() {
			return projectList != null && projectList.size() > 1;
		}
    };

	@Override
	protected ModelAndView handle(HttpServletRequest request, HttpServletResponse response,
			Object command, BindException errors) throws Exception {
		final UserSelectorCommand myCommand = (UserSelectorCommand)command;

		final UserDto user = ControllerUtils.getCurrentUser(request);

        // collect error messages and the command object for the view
        final Map<String,Object> model = errors.getModel();
        model.put(getCommandName(), myCommand);

        // Cancel closes the popup before any lookup or result building.
        if(!StringUtils.isEmpty(request.getParameter("_cancel"))) {
            return new ModelAndView("forward:/menu/closePopup.jsp");
        }

        // Runs before the filter and results are built, so the request attribute reflects the
        // selection as bound or forced in onBind, not any change made during result building.
        populateResults(request, myCommand);

        ProjectsAndRolesFilter projectsAndRolesFilter = new ProjectsAndRolesFilter(request, user, myCommand);
		model.put("multiProject", projectsAndRolesFilter.isMultiProject());
		model.put("canViewRoles", projectsAndRolesFilter.canViewRoles);

		if (projectsAndRolesFilter.hasProject()) {
			boolean formRequest = !isAjaxRequest(request);
			// Member fields are offered only when the command allows them and the filter resolved
			// a tracker, which happens only in tracker-permission mode.
			if (myCommand.isAllowMemberFields() && projectsAndRolesFilter.tracker != null) {
				// get user references fields from layout
				model.put("canSelectFields", Boolean.TRUE);
				model.put("memberFields", TrackerItemFieldHandler.getInstance(user).getMemberFields(myCommand.getTracker_id()));
			} else {
				model.put("canSelectFields", Boolean.FALSE);
			}

			// build and set RESULTS for the view
			UserSelectorResults result = buildResults(user, request.getLocale(), myCommand, projectsAndRolesFilter, formRequest);
			model.put(RESULTS_ATTRIBUTE, result);

			if (formRequest) {
				// sort the members in case of the non-ajax request
				final List<Map<String, Object>> members = result.getMemberRoles();
				// Paging uses a page size of 100. Without a sort criterion the page is only marked
				// as name ascending and the list keeps its order. Otherwise the list is sorted by
				// the given criterion, descending when the page direction is DESCENDING.
				final PaginatedDtoList<?> page = ControllerUtils.getCurrentPage(request, 100);
				if (StringUtils.isBlank(page.getSortCriterion())) {
					page.setSortCriterion("name");
					page.setSortDirection(SortOrderEnum.ASCENDING);
				} else if (members.size() > 1) {
					Collections.sort(members,
							new UserSelectorResults.MemberComparator(page.getSortCriterion(), SortOrderEnum.DESCENDING.equals(page.getSortDirection())));
				}
				// Pseudo-users are inserted at index 0 after sorting, so they stay on top. Unset
				// is inserted last, so it ends up above the current-user entry.
				if (myCommand.isShow_current_user()) {
					addFakeUser(members, CURRENT_USER, null, null, request.getLocale());
				}
				if (myCommand.isShow_unset()) {
					addFakeUser(members, UNSET_USER, "-- / ", messageSource.getMessage("tracker.view.op.unset", null, "unset (null)", request.getLocale()), request.getLocale());
				}
				model.put("members", members);
			}
		} else {
			myCommand.setProject_list("");
		}
        // Company visibility is checked for every non-cancel request, even when no project was
        // found.
        model.put("canViewCompany", Acl.isUserInRole(user, "account_company_view", request));

        final ModelAndView mav = new ModelAndView("/bugs/userselector/assignUsers.jsp", model);
        return mav;
	}
    
    /**
     * Method that can be used for inner GUI calls to get the results of the selector.
     * 
     * @param user
     * @param locale
     * @param command
     * @return the results, or null if there is no project
     */
    public UserSelectorResults getResults(UserDto user, Locale locale, UserSelectorCommand command) {
    	// Built without a request and with formRequest false, so the results carry no role
    	// selector and role labels are gathered only in the member pass.
    	ProjectsAndRolesFilter projectsAndRolesFilter = new ProjectsAndRolesFilter(null, user, command);
		if (projectsAndRolesFilter.hasProject()) {
	    	return buildResults(user, locale, command, projectsAndRolesFilter, false);
		}
    	return null;
    }

	/**
	 * Writes the resolved project ids back to the command. When a tracker and a field label id are
	 * given, it derives extra users, a role restriction, excluded users and per-item staff from
	 * the field's status-dependent default, then delegates to the overload.
	 */
	protected UserSelectorResults buildResults(UserDto user, Locale locale, UserSelectorCommand command,
			ProjectsAndRolesFilter projectsAndRolesFilter,
			boolean formRequest) {
		// For example, projects 12 and 40 become "12,40".
		command.setProject_list(StringUtils.join(PersistenceUtils.grabIds(projectsAndRolesFilter.projectList).iterator(), ","));
		String userFilter = StringUtils.trimToNull(command.getITEMFILTER());
		String role_id_filter = StringUtils.trimToNull(command.getRole_id_filter());
		// A null role filter means members of every listed role are shown.
		Collection<RoleDto> roleFilter = role_id_filter == null ? null : Acl.findRoles(role_id_filter);
		Set<UserDto> extraUsers = null;
		Set<UserDto> excludeUsers = null;
		// An empty map, not null, so the overload can call get on it without a check.
		Map<RoleDto, Set<UserDto>> exclusiveMembers = Collections.emptyMap();
		if (projectsAndRolesFilter.tracker != null && command.getLabelId() != null) {
			final TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getBasicLayout(command.getTracker_id());
			TrackerLayoutLabelDto field = layout.getField(command.getLabelId());
			if (field != null && field.isUserReferenceField()) {
				// get the default value of the field based on status_id
				TrackerItemDto item = new TrackerItemDto(
						command.getTask_id() != null && command.getTask_id() > 0 ? command.getTask_id() : null);
				item.setTracker(projectsAndRolesFilter.tracker);

				// Looks up the per-status default entry for this field; its filter and flags drive
				// everything below.
				TrackerLayoutLabelDto filter = (TrackerLayoutLabelDto) layout.getDefaultsPerField(command.getStatus_id()).get(field.getId());
				if (filter != null) {
					if (filter.getFilter() != null) {
						// override filter for multi selection
						field = (TrackerLayoutLabelDto) field.clone();
						field.setDefaultValue(filter.getFilter());
						field.setMultipleSelection(Boolean.TRUE);
						// Evaluates the filter as a default value and splits the resulting
						// principals into roles and direct users; other principal types are
						// ignored.
						List<? extends NamedDto> principals = (List<? extends NamedDto>) trackerItemManager.getDefaultValue(item, field, TrackerItemFieldHandler.getInstance());
						if (principals != null) {
							Set<RoleDto> roles = null;
							for (NamedDto principal : principals) {
								if (principal instanceof RoleDto) {
									if (roles == null) {
										roles = new HashSet<RoleDto>(principals.size());
									}
									roles.add((RoleDto) principal);
								} else if (principal instanceof UserDto) {
									if (extraUsers == null) {
										extraUsers = new HashSet<UserDto>(principals.size());
									}
									extraUsers.add((UserDto) principal);
								}
							}
							// If the default yields both roles and users, the roles become the
							// role filter, and other roles show only the extra users. If it yields
							// roles alone, the required roles are cut down to them in place.
							if (roles != null) {
								if (extraUsers != null) {
									roleFilter = roles;
								} else {
									projectsAndRolesFilter.requiredRoles.retainAll(roles);
								}
							}
						}
					}
					// A positive flag turns off role selection. For an existing item it also
					// excludes the users who held this field before, as returned for the given
					// transition.
					if (filter.getFlags() != null && filter.getFlags().intValue() > 0) {
						command.setAllowRoleSelection(false); // force to not select roles
						// find last assignment if not new item
						if (item.getId() != null && (item = trackerItemManager.findById(null, item.getId())) != null) {
							WorkflowTransitionDto transition = null;
							// A transition is passed only for a positive id; otherwise null is
							// passed.
							if (command.getTransition_id() != null && command.getTransition_id() > 0) {
								transition = new WorkflowTransitionDto();
								transition.setId(command.getTransition_id());
							}
							List<? extends NamedDto> principals =
								(List<? extends NamedDto>) trackerItemManager.getLastFieldValueInPreviousStatus(item, field, transition, TrackerItemFieldHandler.getInstance());
							if (principals != null) {
								for (NamedDto principal : principals) {
									if (principal instanceof UserDto) {
										if (excludeUsers == null) {
											excludeUsers = new HashSet<UserDto>(principals.size());
										}
										excludeUsers.add((UserDto) principal);
									}
								}
							}
						}
					}
				}

				// set exclusive member roles
				if (item != null && item.getId() != null) {
					// Per-role staff of the item replaces project role membership in the overload,
					// which uses it as overrideMembers.
					exclusiveMembers = trackerItemManager.getItemStaff(null, item);
				}
			}
		}

		// Role labels for preset users need both the view-roles permission and a form request; the
		// role selector is built only for form requests.
		UserSelectorResults result = buildResults(projectsAndRolesFilter.projectList, projectsAndRolesFilter.isMultiProject(),
				projectsAndRolesFilter.canViewRoles && formRequest,
				projectsAndRolesFilter.requiredRoles, command.isOnlyMembers(),
				userFilter, roleFilter,
				command.getSelectedUserIds(),
				extraUsers, excludeUsers, exclusiveMembers,
				formRequest,
				locale);
		return result;
	}

    /**
     * Fills projectMembers, a TreeMap from user to sorted role labels, in two passes. The first
     * pass covers the already selected users, who appear even with no matching role. The second
     * covers each project's role members after exclusions, overrides and filters. projectRoles
     * keeps, per project in list order, each role with the members actually shown.
     */
    protected UserSelectorResults buildResults(Collection<ProjectDto> projectList, boolean multiProject,
    		boolean canViewRoles, Collection<RoleDto> requiredRoles, boolean onlyMembers,
            String userFilter, Collection<RoleDto> roleFilter,
            Set<Integer> assignedToUsers, Set<UserDto> extraUsers, Set<UserDto> excludeUsers, Map<RoleDto, Set<UserDto>> overrideMembers,
            boolean needRoleSelector, Locale locale) {
    	Map<ProjectDto, Map<RoleDto, Set<UserDto>>> projectRoles = Collections.emptyMap();
    	Map<UserDto, Set<String>> projectMembers = new TreeMap<UserDto, Set<String>>();
    	RoleSelector roleSelector = needRoleSelector ? new RoleSelector() : null;

    	{
    		// find the users who are already assigned
    		List<UserDto> presetMembers = userManager.findById(null, assignedToUsers);
    		if (presetMembers != null && presetMembers.size() > 0) {
    			if (excludeUsers != null) {
    				// Excluded users are dropped even when they were already selected.
    				presetMembers.removeAll(excludeUsers);
    			}
    			if (presetMembers.size() > 0) {
		    		for (UserDto member : presetMembers) {
		    			// Preset users start with an empty label set, so they appear even if they
		    			// hold no listed role.
		    			projectMembers.put(member, new TreeSet<String>());
		    		}

		    		// find the roles the preset users are in
		    		if (canViewRoles && projectList != null) {
				    	// Preset roles are looked up only for the overlap of required and filter
				    	// roles.
				    	Map<Integer, Map<UserDto, Set<RoleDto>>> projectMemberRoles = projectManager.findMembersAndRoles(
				    			projectList, PersistenceUtils.intersection(requiredRoles, roleFilter),
				    			presetMembers,
				    			true);
				    	if (projectMemberRoles != null && projectMemberRoles.size() > 0) {
				    		for (ProjectDto project : projectList) {
				    			Map<UserDto, Set<RoleDto>> membersAndRoles = projectMemberRoles.get(project.getId());
				    			if (membersAndRoles != null && membersAndRoles.size() > 0) {
				    				for (Map.Entry<UserDto, Set<RoleDto>>memberRoles : membersAndRoles.entrySet()) {
				    					UserDto member = memberRoles.getKey();
				    					for (RoleDto role : memberRoles.getValue()) {
											// When item staff is given for a role, a preset user
											// gets that role's label only if listed in the staff.
											Set<UserDto> override = overrideMembers.get(role);
											if (override != null && !override.contains(member)) {
												continue; // skip
											}
											addMemberRole(projectMembers, member, multiProject ? project : null,
													role);
				    					}
				    				}
				    			}
				    		}
				    	}
				    }
    			}
    		}
    	}

        // list project's members
    	if (projectList != null && projectList.size() > 0) {
    		// LinkedHashMap keeps projects in projectList order.
    		projectRoles = new LinkedHashMap<ProjectDto, Map<RoleDto,Set<UserDto>>>(projectList.size());
    		Map<Integer, Map<RoleDto, Set<UserDto>>> projectRoleMembers =
    			projectManager.findRolesAndMembers(projectList, requiredRoles,
    				!onlyMembers);
    		for (ProjectDto project : projectList) {
	    		Map<RoleDto, Set<UserDto>> rolesAndMembers = projectRoleMembers.get(project.getId());
	    		if (rolesAndMembers != null && rolesAndMembers.size() > 0) {
	    			Map<RoleDto, Set<UserDto>> showRoleMembers = new HashMap<RoleDto, Set<UserDto>>(rolesAndMembers.size());
	        		for (Map.Entry<RoleDto, Set<UserDto>> roleAndMembers : rolesAndMembers.entrySet()) {
	        			RoleDto role = roleAndMembers.getKey();
	        			// Item staff for a role replaces the project's members of that role
	        			// entirely.
	        			Set<UserDto> members = overrideMembers.get(role);
	        			if (members == null) {
	        				members = roleAndMembers.getValue();
	        			}
	        			if (members != null && members.size() > 0) {
	        				// Copied into a TreeSet so the removals below never change the
	        				// manager's or the override's sets, and members come out sorted.
	        				members = new TreeSet<UserDto>(members);
	        				if (excludeUsers != null) {
	        					members.removeAll(excludeUsers);
	        				}
	        			} else {
	        				members = Collections.emptySet();
	        			}

	        			// The role selector counts members after exclusions but before the role
	        			// and text filters, so its counts do not change with those filters.
	        			if (roleSelector != null) {
	        				roleSelector.add(role, members);
	        			}

			        	// Roles passing the filter show every member matching the text filter;
			        	// other members are removed from the shown set.
			        	if (roleFilter == null || roleFilter.contains(role)) {
			        		for (Iterator<UserDto> uit = members.iterator(); uit.hasNext();) {
			        			UserDto member = uit.next();
			        			if (member.matches(userFilter)) {
			        				addMemberRole(projectMembers, member, multiProject ? project : null, role);
			        			} else {
			        				uit.remove(); // do not show it to the user
			        			}
    				        }
			        	} else {
			        		// Roles outside the filter show only extra users that match the text
			        		// filter. Without extra users they are emptied but still kept in
			        		// showRoleMembers.
			        		if (members.size() > 0) {
			        			if (extraUsers != null) {
			        				members.retainAll(extraUsers);
					        		for (Iterator<UserDto> uit = members.iterator(); uit.hasNext();) {
					        			UserDto member = uit.next();
					        			if (member.matches(userFilter)) {
					        				addMemberRole(projectMembers, member, multiProject ? project : null, role);
					        			} else {
					        				uit.remove(); // do not show it to the user
					        			}
		    				        }
			        			} else {
			        				members.clear();
			        			}
			        		}
			        	}
			        	showRoleMembers.put(role, members);
	        		}
	        		projectRoles.put(project, showRoleMembers);
	    		}
        	}
    	}

        return new UserSelectorResults(projectRoles, projectMembers,
        		roleSelector != null ? roleSelector.getRoleFilter(this.messageSource, locale) : null);
    }

	/**
	 * Labels are "Project(Role)" in multi-project mode and "Role" otherwise. The TreeSet drops
	 * duplicates, such as the same role found in both passes.
	 */
	protected void addMemberRole(Map<UserDto, Set<String>> projectMembers, UserDto member,
			ProjectDto project, RoleDto role) {
		Set<String> memberRoles = projectMembers.get(member);
		if (memberRoles == null) {
			projectMembers.put(member, memberRoles = new TreeSet<String>());
		}
		if (project != null) {
			memberRoles.add(project.getName() + "(" + role.getDescription() + ")");
		} else {
			memberRoles.add(role.getDescription());
		}
	}

	private void addFakeUser(final List<Map<String, Object>> members, UserDto fakeUser, String firstName, String lastName, Locale locale) {
		Map<String, Object> member = new HashMap<String, Object>(4);
		// The shared static user is cloned before any change, so each request edits only its own
		// copy. The copy is already in the map, so the edits below still show.
		member.put("user", fakeUser = (UserDto) fakeUser.clone());
		member.put("roles", Collections.EMPTY_SET);
		members.add(0, member);
		// The name is used as a message key and falls back to the key itself when no message
		// exists.
		fakeUser.setName(messageSource.getMessage((String) fakeUser.getName(), null, (String) fakeUser.getName(), locale));
		fakeUser.setFirstName(firstName);
		fakeUser.setLastName(lastName);
		fakeUser.setActivated(true);
	}

	/**
	 * A forced value from the reset button wins over the bound selection.
	 */
	private void populateResults(HttpServletRequest request, UserSelectorCommand command) {
		String newSelectedReferenceIds = null;
		if (command.getForcedSelectionValue() != null) {
			newSelectedReferenceIds = command.getForcedSelectionValue();
		} else {
			newSelectedReferenceIds = buildSelectedReferenceIds(command);
		}
		request.setAttribute("newSelectedReferenceIds", newSelectedReferenceIds);
	}

	/**
	 * Replaces all three id sets only when selectedItems is non-blank. A "NULL" token, or a
	 * whitespace-only token, adds the unset user id -2. Decoded users and roles go to their sets,
	 * field references go to field ids, and any other type is skipped with a warning.
	 */
	private void parseSelectedReferenceIds(UserSelectorCommand command) {
		final String selection = StringUtils.trimToNull(command.getSelectedItems());
		if (selection != null) {
			Set<Integer> userIds = new TreeSet<Integer>();
			Set<Integer> roleIds = new TreeSet<Integer>();
			Set<Integer> fieldIds = new TreeSet<Integer>();
			StringTokenizer parser = new StringTokenizer(selection, ",");
			while(parser.hasMoreTokens()) {
				String token = StringUtils.trimToNull(parser.nextToken());
				if (token != null && !UNSET_REF.equalsIgnoreCase(token)) {
					ReferenceDto ref = entityReferenceResolver.decodeInterwikiLink(token);
					if (ref != null && ref.getTypeId() != null && ref.getId() != null) {
						switch(ref.getTypeId()) {
						case 1: // user
							userIds.add(ref.getId());
							break;
						case 3: // tracker field
							// A field reference counts only when member fields are allowed and its
							// id equals the command's tracker id; its version part holds the field
							// id.
							if (command.isAllowMemberFields() && command.getTracker_id() != null) {
								if (ref instanceof VersionReferenceDto) {
									// check if this is a tracker field and collect its labelId instead
									@SuppressWarnings("unchecked")
									VersionReferenceDto<ReferenceDto> trackerField = (VersionReferenceDto<ReferenceDto>) ref;
									if (command.getTracker_id().equals(trackerField.getId()) && trackerField.getVersion() != null) {
										fieldIds.add(trackerField.getVersion());
									}
								}
							}
							break;
						case 13: // role
							roleIds.add(ref.getId());
							break;
						default:
							Log.warn("Skipping unexpected object type:" + ref);
							break;
						}
					}
				} else {
					userIds.add(UserSelectorController.UNSET_USER.getId());
				}
			}
			command.setSelectedUserIds(userIds);
			command.setSelectedRoleIds(roleIds);
			command.setSelectedFieldIds(fieldIds);
		}
	}

	/**
	 * Output order is users, then fields, then roles. Fields are written only for a positive
	 * tracker id with member fields allowed.
	 */
	private String buildSelectedReferenceIds(UserSelectorCommand command) {
		StringBuilder buf = new StringBuilder();
		writeReferences(buf, command, 1, command.getSelectedUserIds());
		if (command.isAllowMemberFields() && command.getTracker_id() != null && command.getTracker_id() > 0) {
			writeReferences(buf, command, 3, command.getSelectedFieldIds());
		}
		writeReferences(buf, command, 13, command.getSelectedRoleIds());
		return buf.toString();
	}

	private void writeReferences(StringBuilder buf, UserSelectorCommand command, int typeId, Set<Integer> ids) {
		if (ids != null && ids.size() > 0) {
			for (Integer id : ids) {
				// Non-positive ids are skipped except for users, so -2 becomes NULL and -1 is
				// written as "1--1".
				if (id != null && (id > 0 || typeId == 1)) {
					if (buf.length() > 0) {
						buf.append(",");
					}
					// For sorted sets, users {-2, 5} and roles {7} give "NULL,1-5,13-7". A field 8
					// on tracker 100 is written as "3-100/8".
					if (id.equals(UserSelectorController.UNSET_USER.getId())) {
						buf.append(UserSelectorController.UNSET_REF);
					} else {
						if (typeId == 3) {
							buf.append(typeId).append("-").append(command.getTracker_id()); // field typeId
							buf.append("/").append(id); // fieldId
						} else {
							buf.append(typeId).append("-").append(id); // type-id
						}
					}
				}
			}
		}
	}

	public void setEntityReferenceResolver(EntityReferenceResolver entityReferenceResolver) {
		this.entityReferenceResolver = entityReferenceResolver;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}

	public void setGroupRolePermissionDao(GroupRolePermissionDao groupRolePermissionDao) {
		this.groupRolePermissionDao = groupRolePermissionDao;
	}

	/**
	 * Resolves role filter labels and pseudo-user names for the request locale.
	 */
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * Returns true if this is an AJAX request.
	 * 
	 * @param request
	 */
	private boolean isAjaxRequest(HttpServletRequest request) {
		// Only presence is checked; handleAjaxRequest sets the value "true".
		return request.getAttribute(AJAX_REQUEST) != null;
	}

	/**
	 * Handle loading AJAX request. Sets a request attribute that marks the request
	 * for an AJAX request and delegate to normal handling.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public ModelAndView handleAjaxRequest(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Set before delegation, so onBind and handle, which run inside handleRequest, both see
		// the AJAX mark.
		request.setAttribute(AJAX_REQUEST, "true");
		return handleRequest(request, response);
	}
}
