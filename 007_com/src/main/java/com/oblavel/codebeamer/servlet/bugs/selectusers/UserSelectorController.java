/*
 * Backs a popup and AJAX selector for users, roles, user groups and tracker member fields. On GET,
 * onBind decodes the incoming comma-separated selection into id sets on a UserSelectorCommand; on
 * POST it records whether submit, unset or reset was pressed. handle then stores the re-encoded
 * selection as a request attribute and builds a ProjectsAndRolesFilter from the command's tracker
 * or project list. buildResults turns command and filter into role members, groups and per-user
 * role labels held in a UserSelectorResults. Form requests additionally sort the members, prepend
 * placeholder rows and render assignUsers.jsp; getResults runs the same collection without a
 * request.
 */
package com.oblavel.codebeamer.servlet.bugs.selectusers;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.manager.user.SystemUserResolverManager;
import com.oblavel.codebeamer.manager.util.GroupConfiguration;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyRoleDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.utils.URLCoder;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.util.LabelValueBean;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractCommandController;

public class UserSelectorController extends AbstractCommandController {

	public static final Logger logger = Logger.getLogger(UserSelectorController.class);

	public static final String RESULTS_ATTRIBUTE = "results";

	/**
	 * Token that stands for the unset placeholder in selection strings; parseSelectedReferenceIds
	 * matches it case-insensitively and writeReferences writes it for id -2.
	 */
	public static final String UNSET_REF = "NULL";
	/**
	 * Placeholder users carry negative ids and a message key as name; addFakeUser clones them and
	 * resolves the key before they are shown.
	 */
	public static final UserDto UNSET_USER = new UserDto(Integer.valueOf(-2), "project.members.choose.nobody");
	public static final UserDto CURRENT_USER = new UserDto(Integer.valueOf(-1), "project.members.choose.current");
	public static final RoleDto UNSET_ROLE = new ReadOnlyRoleDto(Integer.valueOf(-2), "None");
	/**
	 * Offered as the unset entry when only group selection is allowed and show_unset is on.
	 */
	public static final ArtifactDto UNSET_GROUP = new ReadOnlyArtifactDto(new ArtifactDto(Integer.valueOf(18), Integer.valueOf(-2), "none"));

	private UserManager userManager;
	private ProjectManager projectManager;
	private MessageSource messageSource;
	private TrackerItemManager trackerItemManager;
	private EntityReferenceResolver entityReferenceResolver;
	@Autowired
	private SystemUserResolverManager systemUserResolverManager;
	@Autowired
	private TrackerDao trackerDao;
	@Autowired
	private ProjectDao projectDao;

	/**
	 * Accumulates, for one role name, the ids of every role with that name and the distinct users
	 * assigned to them. Both sets are created lazily, so a fresh RoleInfo reports null ids and
	 * zero users.
	 */
	public static class RoleInfo {

		private Set<Integer> roleIds;
		private Set<UserDto> roleUsers;

		/**
		 * A null user still records the role id, so a role with nobody in it still contributes to
		 * the option value.
		 */
		public void add(final RoleDto role, final UserDto user) {
			addRoleId(role);
			if (user != null) {
				if (this.roleUsers == null) {
					this.roleUsers = new HashSet<UserDto>();
				}
				this.roleUsers.add(user);
			}
		}

		/**
		 * The first non-empty call copies the users into a new set; later calls merge, so a user
		 * in several same-named roles is counted once.
		 */
		public void addAll(final RoleDto role, final Collection<UserDto> users) {
			addRoleId(role);
			if (users != null && users.size() > 0) {
				if (this.roleUsers == null) {
					this.roleUsers = new HashSet<UserDto>(users);
				} else {
					this.roleUsers.addAll(users);
				}
			}
		}

		/**
		 * Roles without an id are ignored, leaving roleIds null if no role ever had one.
		 */
		protected void addRoleId(final RoleDto role) {
			if (role != null && role.getId() != null) {
				if (this.roleIds == null) {
					this.roleIds = new HashSet<Integer>();
				}
				this.roleIds.add(role.getId());
			}
		}

		/**
		 * Joins the collected ids with commas, e.g. ids 4 and 9 give "4,9" in HashSet iteration
		 * order; returns null when no id was recorded.
		 */
		public String getRoleIds() {
			String value = null;
			if (this.roleIds != null) {
				value = StringUtils.join(this.roleIds.iterator(), ",");
			}
			return value;
		}

		public int getNumberOfUsers() {
			return this.roleUsers != null ? this.roleUsers.size() : 0;
		}

	}

	/**
	 * Builds the role filter dropdown by folding roles with the same name across projects into one
	 * entry, while allUsers counts distinct users across all roles for the leading "All" option.
	 */
	public static class RoleSelector {

		private Set<UserDto> allUsers;
		private Map<String, RoleInfo> roleInfos;

		public RoleSelector() {
			super();
			this.allUsers = new HashSet<UserDto>(64);
			// Keyed by the raw role name in a TreeMap, so options come out in name order rather
			// than localized label order.
			this.roleInfos = new TreeMap<String, RoleInfo>();
		}

		/**
		 * members must not be null, since HashSet.addAll throws on null; buildResults passes an
		 * empty set instead.
		 */
		public void add(final RoleDto role, final Collection<UserDto> members) {
			final String roleId = role.getName();
			RoleInfo roleInfo = this.roleInfos.get(roleId);
			if (roleInfo == null) {
				this.roleInfos.put(roleId, roleInfo = new RoleInfo());
			}
			allUsers.addAll(members);
			roleInfo.addAll(role, members);
		}

		/**
		 * First option is "All (n)" with an empty value, followed by one option per role name
		 * labelled from the key role.<name>.label, falling back to the name. Example: "Developer"
		 * with ids 4 and 9 and three distinct users gives label "Developer (3)" and value "4,9".
		 */
		public List<LabelValueBean> getRoleFilter(final MessageSource messageSource, final Locale locale) {
			final List<LabelValueBean> result = new ArrayList<LabelValueBean>(this.roleInfos.size() + 1);
			result.add(new LabelValueBean(
					messageSource.getMessage("search.results.all", null, "All", locale) + " (" + this.allUsers.size() + ")",
					""));
			for (final Map.Entry<String, RoleInfo> entry : this.roleInfos.entrySet()) {
				final String role = messageSource.getMessage("role." + entry.getKey() + ".label", null, entry.getKey(), locale);
				final String label = role + " (" + entry.getValue().getNumberOfUsers() + ")";
				result.add(new LabelValueBean(label, entry.getValue().getRoleIds()));
			}
			return result;
		}

	}


	public UserSelectorController() {
		// Besides the command class, the command name is the key under which handle puts the
		// command into the model.
		setCommandClass(UserSelectorCommand.class);
		setCommandName("selectAssignedUsersCommand");
	}

	/**
	 * Populate the {@link UserSelectorCommand}
	 */
	protected void onBind(final HttpServletRequest request, final Object command) throws Exception {
		// submitted and the forced selection are cleared first, so only the buttons of this
		// request decide them.
		super.onBind(request, command);

		final UserSelectorCommand myCommand = (UserSelectorCommand) command;

		myCommand.setSubmitted(false);
		myCommand.setForcedSelectionValue(null);

		// GET request, just parse the selected reference IDs
		if ("GET".equals(request.getMethod())) {
			parseSelectedReferenceIds(myCommand);
		}

		// this is the POST response to the SELECT popup form
		else if ("POST".equals(request.getMethod())) {
			boolean submitted = false;
			// Reset copies the command's default value into forcedSelectionValue, which
			// populateResults then prefers over the id sets.
			if (request.getParameter("resetToDefaultButton") != null) {
				myCommand.setForcedSelectionValue(myCommand.getDefaultValue());
				submitted = true;
			}

			// we are POSTing a SUBMIT request
			submitted = submitted || !StringUtils.isEmpty(request.getParameter("SUBMIT"));

			// but maybe they actually hit the "Unset" button
			if (!StringUtils.isEmpty(request.getParameter("unset_button"))) {
				// Unset counts as a submit and empties the user and role id sets, so the rebuilt
				// selection string leaves them out.
				submitted = true;
				myCommand.setSelectedUserIds(null);
				myCommand.setSelectedRoleIds(null);
			}

			myCommand.setSubmitted(submitted);
		}
		// AJAX lookups always widen to non-members, because buildResults passes !onlyMembers to
		// findRolesAndMembers.
		if (isAjaxRequest(request)) {
			myCommand.setOnlyMembers(false);
		}
	}

	/**
	 * Decides which projects and roles restrict the candidates and whether the current user may
	 * view members and roles in those projects. It is an inner class because it uses the outer
	 * projectManager and projectDao. Its fields are public and mutable: buildResults may replace
	 * or narrow requiredRoles after construction.
	 */
	class ProjectsAndRolesFilter {

		public TrackerDto tracker = null;
		public List<ProjectDto> projectList = null;
		public Collection<RoleDto> requiredRoles = null;
		public boolean canViewMembers = false;
		public boolean canViewRoles = false;

		/**
		 * Works in one of three modes. With tracker permissions requested, the roles are those
		 * whose ACL entries on the tracker grant issue_view or issue_view_not_own, and the project
		 * is the tracker's; an unknown tracker leaves everything null. Otherwise, unless all users
		 * are searched, projects and roles come from the command strings. When all users are
		 * searched, both stay null.
		 */
		public ProjectsAndRolesFilter(final HttpServletRequest request, final UserDto user, final UserSelectorCommand selectorCommand) {
			final EntityCache cache = EntityCache.getInstance(user);
			if (selectorCommand.isOnlyUsersAndRolesWithPermissionsOnTracker() && selectorCommand.getTracker_id() != null) {
				if ((tracker = cache.getTracker(selectorCommand.getTracker_id())) != null) {
					final List<AccessPermissionDto> accessPerms = cache.getAclCache().getObjectAccessPermissions(tracker.getId(), null);
					// Without ACL entries requiredRoles stays null, and the tracker's project is
					// still used.
					if (accessPerms != null && accessPerms.size() > 0) {
						final EnumSet<TrackerPermission> requiredAccess = EnumSet.of(
								TrackerPermission.issue_view_not_own,
								TrackerPermission.issue_view
								);
						requiredRoles = new HashSet<RoleDto>(accessPerms.size());
						for (AccessPermissionDto accessPerm: accessPerms) {
							if (accessPerm != null && accessPerm.getRoleId() != null) {
								for (TrackerPermission required: requiredAccess) {
									if (required.check(accessPerm.getAccess())) {
										final RoleDto role = cache.getRole(accessPerm.getRoleId());
										if (role != null) {
											requiredRoles.add(role);
										}
										// Stops after the first matching permission so one ACL
										// entry adds its role only once.
										break;
									}
								}
							}
						}
					}
					projectList = PersistenceUtils.createSingleItemList(tracker.getProject());
				}
			} else if (!selectorCommand.isSearchOnAllUsers()) {
				final String projectIdsAsString = StringUtils.trimToNull(selectorCommand.getProject_list());
				projectList = buildProjectList(request, user, projectIdsAsString, selectorCommand.isUseAllProjects());

				final String roleIdsAsString = StringUtils.trimToNull(selectorCommand.getRequired_roles());
				requiredRoles = buildRequiredRoles(roleIdsAsString);
			}

			// The flags are OR-ed over the projects, so either right in any listed project is
			// enough; the loop stops early once both are true.
			if (projectList != null) {
				for (ProjectDto proj: projectList) {
					if (canViewMembers && canViewRoles) {
						break;
					}
					canViewMembers = canViewMembers || cache.hasPermission(proj, ProjectPermission.members_view);
					canViewRoles = canViewRoles || cache.hasPermission(proj, ProjectPermission.member_role_view);
				}
			}
		}

        /**
         * URL-decodes the string, splits it on commas and builds id-only RoleDto objects. Example:
         * "3, 5" yields roles 3 and 5; a non-numeric token throws NumberFormatException, and null
         * input returns null.
         */
        private List<RoleDto> buildRequiredRoles(final String roleIdsAsString) {
            List<RoleDto> _requiredRoles = null;

        	if (roleIdsAsString != null) {
            	_requiredRoles= new ArrayList<RoleDto>();

                // make sure everything's in the right format
                String decodedString = URLCoder.decode(roleIdsAsString);

                StringTokenizer parser = new StringTokenizer(decodedString, ",");
                while (parser.hasMoreTokens()) {
                    String roleId = parser.nextToken().trim();
                    _requiredRoles.add(new RoleDto(Integer.valueOf(roleId)));
                }
            }
            return _requiredRoles;
        }

        /**
         * Resolves the explicit id list through projectManager.findById for the user. When
         * useAllProjects is set, that result is replaced by every project the DAO returns. If
         * neither yields a project, the request's current project is used.
         */
        private List<ProjectDto> buildProjectList(final HttpServletRequest request, final UserDto user, final String projectIdsAsString, final boolean useAllProjects) {
            List<ProjectDto> _projectList = null;

        	if (projectIdsAsString != null) {
                // make sure everything's in the right format
                String decodedString = URLCoder.decode(projectIdsAsString);

                String[] projectListIds = decodedString.split(",");

                _projectList = projectManager.findById(user, Arrays.asList(projectListIds));
            }
        	if (useAllProjects) {
        		final List<ProjectDto> allProjects = projectDao.findAll();
        		final List<String> allProjectIds = new ArrayList<String>();
        		if (allProjects != null) {
        			for (ProjectDto proj : allProjects) {
        				if (proj != null && proj.getId() != null) {
        					allProjectIds.add(String.valueOf(proj.getId()));
        				}
        			}
        		}
        		// An empty DAO result gives null here, which sends control to the current-project
        		// fallback below.
        		_projectList = allProjectIds.isEmpty() ? null : projectManager.findById(user, allProjectIds);
        	}

			// no project list specified and no search on all users, just try the active project
        	if (_projectList == null || _projectList.isEmpty()) {
				final ProjectDto project = ControllerUtils.getCurrentProject(request);
				if (project != null) {
					_projectList = PersistenceUtils.createSingleItemList(project);
				}
			}

            return _projectList;

        }

        boolean hasProject() {
			return projectList != null && !projectList.isEmpty();
		}

		/**
		 * More than one project makes role labels carry the project name, e.g. "Alpha(Developer)".
		 */
		public boolean isMultiProject() {
			return projectList != null && projectList.size() > 1;
		}

	}

	/**
	 * This is where the real value is displayed.
	 */
	@SuppressWarnings("unchecked")
	protected ModelAndView handle(
			final HttpServletRequest request,
			final HttpServletResponse response,
			final Object command, final BindException errors) throws Exception
	{
        // Spring binds the request into the command and runs onBind before this method is reached.
        UserSelectorCommand selectorCommand = (UserSelectorCommand) command;
        final UserDto user = ControllerUtils.getCurrentUser(request);

		final Map<String, Object> model = errors.getModel();
        model.put(getCommandName(), selectorCommand);

        // Cancel returns before any selection or results are computed.
        if (!StringUtils.isEmpty(request.getParameter("_cancel"))) {
			return new ModelAndView("forward:/menu/closePopup.jsp");
		}

        // Runs before the project check, so newSelectedReferenceIds is set even when no results
        // are built.
        populateResults(request, selectorCommand);

        final ProjectsAndRolesFilter projectsAndRolesFilter = new ProjectsAndRolesFilter(request, user, selectorCommand);
        model.put("multiProject", projectsAndRolesFilter.isMultiProject());
        model.put("canViewRoles", projectsAndRolesFilter.canViewRoles);

        // With no projects and no search over all users, only the cleared project list and
        // canViewCompany reach the view; no results attribute is added.
        if (!projectsAndRolesFilter.hasProject() && !selectorCommand.isSearchOnAllUsers()) {
            selectorCommand.setProject_list("");
        } else {
        	// AJAX calls get only the results attribute: no role selector, member sorting or
        	// placeholder rows.
        	final boolean formRequest = !isAjaxRequest(request);
        	List<TrackerLayoutLabelDto> memberFields = Collections.emptyList();
        	// Member fields are offered only in tracker mode, because only that mode resolves a
        	// tracker. With a labelId, they are narrowed to fields whose member type equals the
        	// command's member type.
        	if (selectorCommand.isAllowMemberFields() && projectsAndRolesFilter.tracker != null) {
        		memberFields = TrackerItemFieldHandler.getInstance(user).getMemberFields(selectorCommand.getTracker_id(), selectorCommand.getStatus_id());
        		if (selectorCommand.getLabelId() != null) {
        			memberFields = (List<TrackerLayoutLabelDto>) CollectionUtils.select(memberFields, new TrackerItemFieldHandler.MemberFieldTypePredicate(selectorCommand.getMemberType().intValue()));
        		}
        	}
        	model.put("canSelectFields", (memberFields != null && memberFields.size() > 0));
        	model.put("memberFields", memberFields);
        	final UserSelectorResults result = buildResults(
        			request,
        			user,
        			request.getLocale(),
        			selectorCommand,
                    projectsAndRolesFilter,
                    formRequest
			);
        	model.put(RESULTS_ATTRIBUTE, result);

            if (formRequest) {
            	final List<Map<String, Object>> members = result.getMemberRoles();
            	// The page object, with 100 as its size, is used here only for its sort criterion
            	// and direction.
            	final PaginatedDtoList<?> page = ControllerUtils.getCurrentPage(request, 100);
				// default sort: by name
				if (StringUtils.isBlank(page.getSortCriterion())) {
					page.setSortCriterion("name");
					page.setSortDirection(SortOrderEnum.ASCENDING);
				} else if (members.size() > 1) {
					Collections.sort(members, new UserSelectorResults.MemberComparator(page.getSortCriterion(), SortOrderEnum.DESCENDING.equals(page.getSortDirection())));
				}

				// The system user row is shown only to system administrators and only when it is
				// not already among the selected ids.
				if (selectorCommand.isShowSystemUser() && EntityCache.getInstance(user).isSystemAdmin()) {
					UserDto systemUser = systemUserResolverManager.getSystemUser();
					if (systemUser != null && !selectorCommand.getSelectedUserIds().contains(systemUser.getId())) {
						addFakeUser(members, systemUser, systemUser.getFirstName(), systemUser.getLastName(), request.getLocale());
					}
				}

				// addFakeUser inserts at index 0, so rows added later appear higher: the final
				// order is unset, current user, system user, then the sorted members.
				if (selectorCommand.isShow_current_user()) {
					addFakeUser(members, CURRENT_USER, null, null, request.getLocale());
				}
            	if (selectorCommand.isShow_unset()) {
            		if (selectorCommand.isAllowUserSelection()) {
            			addFakeUser(members, UNSET_USER, "-- / ", messageSource.getMessage("tracker.view.op.unset", null, "unset (null)", request.getLocale()), request.getLocale());
            		} else if (selectorCommand.isAllowRoleSelection()) {
            			// With role or group selection, unset appears as an empty role or group
            			// entry in the results rather than as a member row.
            			result.setRoleMembers(UNSET_ROLE, Collections.emptyMap());
            		} else if (selectorCommand.isAllowGroupSelection()) {
            			result.setGroupMembers(new GroupConfiguration(UNSET_GROUP, null), Collections.emptySet());
            		}
            	}
            	model.put("members", members);
            	// These read the results after the unset role or group may have been added above.
            	model.put("rolesAndMembers", result.getRoleMembers().entrySet());
            	model.put("canSelectGroups", selectorCommand.isAllowGroupSelection() && !result.getGroups().isEmpty());
            	model.put("groupsAndRoles", result.getMemberGroups().entrySet());
            }
        }

        // Added on every path except cancel, including the early no-project path.
        model.put("canViewCompany", EntityCache.getInstance(user).hasPermission(UserPermission.account_company_view));

        final ModelAndView mav = new ModelAndView("/bugs/userselector/assignUsers.jsp", model);

        return mav;
	}

	/**
	 * Collects results without a servlet request. A null request makes buildResults pass no
	 * current project, and the method returns null when the filter found no project, even if all
	 * users are searched.
	 */
	public UserSelectorResults getResults(final UserDto user, final Locale locale, final UserSelectorCommand command) {
		final ProjectsAndRolesFilter projectsAndRolesFilter = new ProjectsAndRolesFilter(null, user, command);
		if (projectsAndRolesFilter.hasProject()) {
			return buildResults(null, user, locale, command, projectsAndRolesFilter, false);
		}
		return null;
	}

	/**
	 * Turns the command and filter into arguments for the core buildResults. When a tracker field
	 * is named, it may add extra users, excluded users, groups, a role filter and per-role member
	 * overrides, and it may narrow the required roles.
	 */
	@SuppressWarnings("unchecked")
	protected UserSelectorResults buildResults(
			final HttpServletRequest request,
			final UserDto user,
			final Locale locale,
			final UserSelectorCommand command,
			final ProjectsAndRolesFilter projectsAndRolesFilter,
			final boolean formRequest)
	{
		//If we have a list of projects, use it to fill the project list
		if (projectsAndRolesFilter.projectList != null) {
			// Writes the resolved project ids back, e.g. projects 12 and 15 give "12,15", so the
			// next request from the page reuses them.
			command.setProject_list(StringUtils.join(PersistenceUtils.grabIds(projectsAndRolesFilter.projectList).iterator(), ","));
		}

		final String userFilter = StringUtils.trimToNull(command.getITEMFILTER());
		final String role_id_filter = StringUtils.trimToNull(command.getRole_id_filter());
		// The role filter accepts role ids or names, resolved by findRoles.
		Collection<RoleDto> roleFilter = role_id_filter == null ? null : findRoles(role_id_filter);

		Set<UserDto> extraUsers = null;
		Set<UserDto> excludeUsers = null;
		Set<UserGroup> groups = null;
		Map<RoleDto, Set<UserDto>> exclusiveMembers = Collections.emptyMap();
		// The field's default value for the given status is evaluated on a transient item, using
		// the real task id only when it is positive. The resulting principals are split into
		// roles, users and user groups that restrict the candidates.
		if (projectsAndRolesFilter.tracker != null && command.getLabelId() != null) {
    		TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getBasicLayout(command.getTracker_id());

    		// remove roles and users not returned by the default value
    		TrackerLayoutLabelDto field = layout.getField(command.getLabelId());
    		if (field != null && field.isUserReferenceField()) {
    			TrackerItemDto item = new TrackerItemDto(command.getTask_id() != null && command.getTask_id().intValue() > 0 ? command.getTask_id() : null);
    			item.setTracker(projectsAndRolesFilter.tracker);
    			final TrackerLayoutLabelDto filter = layout.getDefaultsPerField(command.getStatus_id()).get(field.getId());
    			if (filter != null) {
    				if (filter.getFilter() != null) {
    					// force multi-selection, we support multi-selection!
    					field = field.clone();
    					field.setDefaultValue(filter.getFilter());
    					field.setMultipleSelection(Boolean.TRUE);
    					final List<? extends NamedDto> principals = (List<? extends NamedDto>) trackerItemManager.getDefaultValue(
    							item,
    							field,
    							TrackerItemFieldHandler.getInstance());

    					if (principals != null) {
    						Set<RoleDto> roles = null;
	    					for (final NamedDto principal: principals) {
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
	    						} else if (principal instanceof ArtifactDto) {
	    							final ArtifactDto artifact = (ArtifactDto)principal;
									// only user group artifacts
									if (artifact.isA(18)) {
										final UserGroup group = userManager.getUserGroup(principal.getId());
										if (group != null) {
											if (groups == null) {
												groups = new HashSet<UserGroup>(principals.size());
											}
											groups.add(group);
										}
									}
	    						}
	    					}
	    					if (roles != null) {
	    						// With both roles and users, the roles become the role filter, so
	    						// the member test keeps anyone in those roles or in the user list.
	    						// With users only, extraUsers restricts on its own.
	    						if (extraUsers != null) {
	    							// if we found roles and users, use the roles as filter beside the extra users
	    							roleFilter = roles;
	    						} else {
		    						// With roles and no explicit users, the default value narrows
		    						// the tracker's required roles in place. When requiredRoles is
		    						// null (no access permissions), the default value's roles
		    						// become the required roles.
		    						if (projectsAndRolesFilter.requiredRoles == null) {
		    							projectsAndRolesFilter.requiredRoles = roles;
		    						} else {
		    							projectsAndRolesFilter.requiredRoles.retainAll(roles);
		    						}
	    						}
	    					}
    					}
    				}

    				if (filter.getFlags() != null && filter.getFlags() > 0) {
    					// we also have filtering flags active,
    					command.setAllowRoleSelection(false);
   						// item is reassigned to the loaded item and becomes null when it is not
   						// found, which is why it is checked again below.
   						if (item.getId() != null && (item = trackerItemManager.findById(null, item.getId())) != null) {
   							WorkflowTransitionDto transition = null;
   							if (command.getTransition_id() != null && command.getTransition_id().intValue() > 0) {
   								transition = new WorkflowTransitionDto();
   								transition.setId(command.getTransition_id());
   							}
   							final List<? extends NamedDto> principals = (List<? extends NamedDto>) trackerItemManager.getLastFieldValueInPreviousStatus(
   									item,
   									field,
   									transition,
   									TrackerItemFieldHandler.getInstance());
   							if (principals != null) {
		    					for (final NamedDto principal: principals) {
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

				// For an existing item, its staff map per role overrides project membership for
				// those roles in the core buildResults.
				if (item != null && item.getId() != null) {
					exclusiveMembers = trackerItemManager.getItemStaff(null, item);
				}
    		}
		}
		// No current project is passed when ignoreCurrentProject is set or when there is no
		// request, as in getResults.
		final ProjectDto project = command.isIgnoreCurrentProject() ? null : ControllerUtils.getCurrentProject(request);
		// Role labels and the role selector are built only for form requests, through canViewRoles
		// && formRequest and needRoleSelector.
		return buildResults(
			user,
			request == null ? null : project,
			projectsAndRolesFilter.projectList,
			projectsAndRolesFilter.isMultiProject(),
			projectsAndRolesFilter.canViewRoles && formRequest,
			projectsAndRolesFilter.requiredRoles,
			command.isOnlyMembers(),
			userFilter,
			roleFilter,
                        groups,
			command.getSelectedUserIds(),
			extraUsers,
			excludeUsers,
			command.getSelectedGroupIds(),
			exclusiveMembers,
			formRequest,
			locale,
			command.isSearchOnAllUsers(),
			command.isAllowGroupSelection(),
			command.isAllowRoleSelection(),
			command.isIncludeDisabledUsers()
		);
	}

	/**
	 * Given the required roles and projects, collect a list of all matching
	 * members.
	 *
	 * @param user
	 *            the user who wants to look around
	 * @param currentProject
	 *            the project currently in focus
	 * @param projectList
	 * @param requiredRoles
	 * @param onlyMembers
	 * @param userFilter
	 *            if not <code>null</code> then users must match this filter
	 * @param roleFilter
	 *            role filter or <code>null</code> if no roles are filtered
	 * @param assignedToUsers
	 *            users to annotate with their current role(s)
	 * @param extraUsers
	 *            if any specific users are enamouring to us
	 * @param needRoleSelector
	 *            generate role filter or not
	 * @return the collected results
	 */
	@SuppressWarnings("unchecked")
	protected UserSelectorResults buildResults(
			final UserDto user,
			final ProjectDto currentProject,
			final Collection<ProjectDto> projectList,
			final boolean multiProject,
			final boolean canViewRoles,
			final Collection<RoleDto> requiredRoles,
			final boolean onlyMembers,
			final String userFilter,
			final Collection<RoleDto> roleFilter,
                        final Collection<UserGroup> groupFilter,
			final Set<Integer> assignedToUsers,
			final Set<UserDto> extraUsers,
			final Set<UserDto> excludeUsers,
			final Set<Integer> selectedGroupIds,
			final Map<RoleDto, Set<UserDto>> overrideMembers,
			final boolean needRoleSelector,
			final Locale locale,
			final boolean searchOnAllUsers,
			final boolean allowGroups,
			final boolean allowRoles,
			final boolean includeDisabledUsers
	) {
		// Stays an empty map unless a project list is given.
		Map<RoleDto, Map<UserDto, Set<ProjectDto>>> roleMembers = Collections.emptyMap();
		// TreeMaps order groups and users by their natural ordering until the final localized
		// re-sort.
		Map<UserGroup, Set<String>> memberGroups = new TreeMap<UserGroup, Set<String>>();
		Map<UserDto, Set<String>> memberRoles = new TreeMap<UserDto, Set<String>>();
		final RoleSelector roleSelector = needRoleSelector ? new RoleSelector() : null;

		// Already selected users are always listed, even when they fail the filters below, unless
		// excluded. They start with an empty label set.
		final List<UserDto> presetMembers = userManager.findById(null, assignedToUsers);
		if (presetMembers != null && presetMembers.size() > 0) {
			if (excludeUsers != null) {
				presetMembers.removeAll(excludeUsers);
			}
			if (presetMembers.size() > 0) {
				for (final UserDto member: presetMembers) {
					memberRoles.put(member, new TreeSet<String>());
				}
				// Their role labels are added only when roles are viewable. The lookup uses the
				// intersection of required roles and role filter, and a role with override members
				// labels a user only when that user is in the override set.
				if (canViewRoles && projectList != null) {
					final Map<Integer, Map<UserDto, Set<RoleDto>>> projectMemberRoles = projectManager.findMembersAndRoles(
							projectList,
							PersistenceUtils.intersection(requiredRoles, roleFilter),
							presetMembers,
							true
					);
					if (projectMemberRoles != null && projectMemberRoles.size() > 0) {
						for (final ProjectDto project: projectList) {
							final Map<UserDto, Set<RoleDto>> membersAndRoles = projectMemberRoles.get(project.getId());
							if (membersAndRoles != null && membersAndRoles.size() > 0) {
								for (final Map.Entry<UserDto, Set<RoleDto>> memberAndRoles: membersAndRoles.entrySet()) {
									final UserDto member = memberAndRoles.getKey();
									for (final RoleDto role: memberAndRoles.getValue()) {
										// overrideMembers must not be null; the request-level
										// buildResults passes an empty map by default.
										final Set<UserDto> override = overrideMembers.get(role);
										if (override == null || override.contains(member)) {
											addMemberRole(memberRoles, member, multiProject ? project : null, role, locale);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Selected groups are always listed, starting with no role labels.
		final List<UserGroup> presetGroups = userManager.getUserGroups(selectedGroupIds);
		if (presetGroups != null && presetGroups.size() > 0) {
			for (final UserGroup group : presetGroups) {
				memberGroups.put(group, new TreeSet<String>());
			}
		}

		if (projectList != null && projectList.size() > 0) {
			final Map<Integer, Map<RoleDto, Set<UserDto>>> projectRoleMembers = projectManager.findRolesAndMembers(
					projectList,
					requiredRoles,
					!onlyMembers);
			// Group-role assignments are fetched only when group selection is allowed; otherwise
			// an empty map skips the group loop.
			Map<Integer, Map<RoleDto, List<UserGroup>>> projectRoleGroups = allowGroups ?
				projectManager.getRolesAndGroups(projectList, requiredRoles) : Collections.<Integer, Map<RoleDto, List<UserGroup>>>emptyMap();
			Set<UserDto> groupMembers = Collections.emptySet();
			// Union of the members of every group in the group filter, used by the member test
			// below.
			if (groupFilter != null && groupFilter.size() > 0) {
				groupMembers = new HashSet<UserDto>(128);
				for (final UserGroup group: groupFilter) {
					groupMembers.addAll(group.getMembers());
				}
			}
			roleMembers = new HashMap<RoleDto, Map<UserDto, Set<ProjectDto>>>();
			for (final ProjectDto project: projectList) {
				final Map<RoleDto, List<UserGroup>> rolesAndGroups = projectRoleGroups.get(project.getId());
				if (rolesAndGroups != null && rolesAndGroups.size() > 0) {
					for (final Map.Entry<RoleDto, List<UserGroup>> roleAndGroups: rolesAndGroups.entrySet()) {
						final RoleDto role = roleAndGroups.getKey();
						final List<UserGroup> groups = roleAndGroups.getValue();
						if (groups != null && groups.size() > 0) {
							final String roleName = messageSource.getMessage("role." + role.getName() + ".label", null, role.getName(), locale);
							for (final UserGroup group: groups) {
								// A group is listed when no filter exists at all, when it is in
								// the group filter, or when its role is in the role filter. In
								// multi-project mode its label is "Project(Role)", e.g.
								// "Alpha(Developer)".
								if ((groupFilter == null && roleFilter == null && extraUsers == null) ||
									(groupFilter != null && groupFilter.contains(group)) ||
									(roleFilter != null && roleFilter.contains(role))) {
									Set<String> roleNames = memberGroups.get(group);
									if (roleNames == null) {
										memberGroups.put(group, roleNames = new TreeSet<String>());
									}
									if (multiProject) {
										roleNames.add(project.getName() + "(" + roleName + ")");
									} else {
										roleNames.add(roleName);
									}
								}
							}
						}
					}
				}
				final Map<RoleDto, Set<UserDto>> rolesAndMembers = projectRoleMembers.get(project.getId());
				if (rolesAndMembers != null && rolesAndMembers.size() > 0) {
					for (final Map.Entry<RoleDto, Set<UserDto>> roleAndMembers: rolesAndMembers.entrySet()) {
						final RoleDto role = roleAndMembers.getKey();
						// Override members, when present for a role, replace the project's members
						// for that role.
						Set<UserDto> members = overrideMembers.get(role);
						if (members == null) {
							members = roleAndMembers.getValue();
						}
						if (members != null && members.size() > 0) {
							// Copying into a TreeSet keeps the manager's sets untouched by the
							// removals below and orders the members naturally.
							members = new TreeSet<UserDto>(members);
							if (excludeUsers != null) {
								members.removeAll(excludeUsers);
							}
						} else {
							members = Collections.emptySet();
						}
						if (roleSelector != null) {
							// The selector sees members after exclusion but before the text, role
							// and group filters, so its counts reflect whole roles.
							roleSelector.add(role, members);
						}
						if (members.size() > 0) {
							for (final Iterator<UserDto> uit = members.iterator(); uit.hasNext(); ) {
								final UserDto member = uit.next();
								// A member is dropped when it fails the text filter, when filters
								// exist but it matches none of them, or when it is disabled and
								// disabled users are not included. Example: with roleFilter
								// {Tester} and extraUsers {alice}, role Developer keeps alice and
								// drops bob, while role Tester keeps both.
								if (!member.matches(userFilter) ||
									((extraUsers == null && roleFilter == null && groupFilter == null) ||
										(extraUsers != null && extraUsers.contains(member)) ||
										(roleFilter != null && roleFilter.contains(role)) ||
										(groupFilter != null && groupMembers.contains(member))) == false ||
									(!includeDisabledUsers && member.isDisabled())) {
									uit.remove();
								} else {
									addMemberRole(memberRoles, member, multiProject ? project : null, role, locale);
								}
							}
						}
						// The role entry is created even when every member was removed, so the
						// role still appears with no members.
						Map<UserDto, Set<ProjectDto>> memberProjects = roleMembers.get(role);
						if (memberProjects == null) {
							roleMembers.put(role, memberProjects = new TreeMap<UserDto, Set<ProjectDto>>());
						}
						if (members != null && members.size() > 0) {
							for (final UserDto member: members) {
								Set<ProjectDto> projects = memberProjects.get(member);
								if (projects == null) {
									memberProjects.put(member, projects = new TreeSet<ProjectDto>());
								}
								projects.add(project);
							}
						}
					}
				}
			}
			// sort roles
			if (roleMembers.size() > 1) {
				final TreeMap<String, RoleDto> orderedRoles = new TreeMap<String, RoleDto>(Collator.getInstance(locale));
				for (final RoleDto role: roleMembers.keySet()) {
					orderedRoles.put(messageSource.getMessage("role." + role.getName() + ".label", null, role.getName(), locale), role);
				}
				final Map<RoleDto, Map<UserDto, Set<ProjectDto>>> orderedRoleMembers = new LinkedHashMap<RoleDto, Map<UserDto, Set<ProjectDto>>>(roleMembers.size());
				for (final RoleDto role: orderedRoles.values()) {
					orderedRoleMembers.put(role, roleMembers.get(role));
				}
				roleMembers = orderedRoleMembers;
			}
		} else if (searchOnAllUsers) {
			final List<UserDto> users = new ArrayList<UserDto>(UserDaoImpl.getInstance().findAll());
			final Map<UserDto, Set<RoleDto>> members = currentProject == null ? Collections.<UserDto, Set<RoleDto>>emptyMap() : projectManager.findMembersAndRoles(currentProject, null, null, false);
			users.removeAll(members.keySet());
			for (final UserDto member: users) {
				if (member.matches(userFilter)) {
					Set<String> roles = memberRoles.get(member);
					if (roles == null) {
						memberRoles.put(member, roles = new TreeSet<String>());
					}
				}
			}
		}

		// Groups are re-ordered the same way, by the label from the key group.<name>.label.
		if (memberGroups.size() > 1) {
			final TreeMap<String, UserGroup> orderedGroups = new TreeMap<String, UserGroup>(Collator.getInstance(locale));
			for (final UserGroup group: memberGroups.keySet()) {
				orderedGroups.put(messageSource.getMessage("group." + group.getName() + ".label", null, group.getName(), locale), group);
			}
			final Map<UserGroup, Set<String>> orderedMemberGroups = new LinkedHashMap<UserGroup, Set<String>>(memberGroups.size());
			for (final UserGroup group: orderedGroups.values()) {
				orderedMemberGroups.put(group, memberGroups.get(group));
			}
			memberGroups = orderedMemberGroups;
		}

		// The role filter dropdown exists only when a role selector was requested.
		return new UserSelectorResults(roleMembers, memberGroups, memberRoles, roleSelector != null ? roleSelector.getRoleFilter(messageSource, locale) : null);
	}

	/**
	 * Labels collect in a TreeSet, so the same role reached twice, e.g. from two projects in
	 * single-project mode, is listed once. A non-null project prefixes the label, as in
	 * "Alpha(Developer)".
	 */
	protected void addMemberRole(final Map<UserDto, Set<String>> projectMembers, final UserDto member, final ProjectDto project, final RoleDto role, final Locale locale) {
		Set<String> memberRoles = projectMembers.get(member);
		if (memberRoles == null) {
			projectMembers.put(member, memberRoles = new TreeSet<String>());
		}
		final String roleName = messageSource.getMessage("role." + role.getName() + ".label", null, role.getName(), locale);
		if (project != null) {
			memberRoles.add(project.getName() + "(" + roleName + ")");
		} else {
			memberRoles.add(roleName);
		}
	}

	/**
	 * Clones the placeholder so the shared constants are never modified, and resolves its name as
	 * a message key. It then sets the given first and last name, marks the user activated and
	 * inserts the row at the top of the list.
	 */
	private void addFakeUser(final List<Map<String, Object>> members, UserDto user, final String firstName, final String lastName, final Locale locale) {
		final Map<String, Object> member = new HashMap<String, Object>(4);
		member.put("user", user = (UserDto) user.clone());
		member.put("roles", Collections.emptySet());
		members.add(0, member);

		user.setName(messageSource.getMessage(user.getName(), null, user.getName(), locale));
		user.setFirstName(firstName);
		user.setLastName(lastName);
		user.setActivated(true);
	}

	private void populateResults(final HttpServletRequest request, final UserSelectorCommand command) {
		String newSelectedReferenceIds = null;
		// A forced value from the reset button wins over the string rebuilt from the id sets.
		if (command.getForcedSelectionValue() != null) {
			newSelectedReferenceIds = command.getForcedSelectionValue();
		} else {
			newSelectedReferenceIds = buildSelectedReferenceIds(command);
		}
		request.setAttribute("newSelectedReferenceIds", newSelectedReferenceIds);
	}

	/**
	 * Splits the selection into sorted, de-duplicated id sets and replaces all four sets on the
	 * command. A blank selection leaves the command's sets untouched.
	 */
	private void parseSelectedReferenceIds(final UserSelectorCommand command) {
		final String selection = StringUtils.trimToNull(command.getSelectedItems());
		if (selection != null) {
			final Set<Integer> userIds = new TreeSet<Integer>();
			final Set<Integer> roleIds = new TreeSet<Integer>();
			final Set<Integer> fieldIds = new TreeSet<Integer>();
			final Set<Integer> groupIds = new TreeSet<Integer>();
			final StringTokenizer parser = new StringTokenizer(selection, ",");
			while (parser.hasMoreTokens()) {
				final String token = StringUtils.trimToNull(parser.nextToken());
				// StringTokenizer skips empty tokens, so a null token here comes only from a
				// whitespace-only token. Such a token or NULL adds the unset id to the set of the
				// first allowed selection kind.
				if (token == null || UNSET_REF.equalsIgnoreCase(token)) {
					if (command.isAllowUserSelection()) {
						userIds.add(UNSET_USER.getId());
					} else if (command.isAllowRoleSelection()) {
						roleIds.add(UNSET_ROLE.getId());
					} else if (command.isAllowGroupSelection()) {
                        groupIds.add(UNSET_ROLE.getId());
                    }
				} else {
					final ReferenceDto ref = entityReferenceResolver.decodeInterwikiLink(token);
					if (ref != null && ref.getTypeId() != null && ref.getId() != null) {
						if (EntityCache.USER_TYPE.equals(ref.getTypeId())) {
							userIds.add(ref.getId());
						} else if (EntityCache.ROLE_TYPE.equals(ref.getTypeId())) {
							roleIds.add(ref.getId());
						} else if (EntityCache.ARTIFACT_TYPE.equals(ref.getTypeId())) {
							groupIds.add(ref.getId());
						} else if (EntityCache.TRACKER_TYPE.equals(ref.getTypeId())) {
							// A tracker reference counts as a member field only when field
							// selection is allowed, it carries a version and its tracker is a
							// template of the command's tracker; the version is stored as the
							// field id.
							if (command.isAllowMemberFields() && command.getTracker_id() != null && ref instanceof VersionReferenceDto) {
								final VersionReferenceDto<?> trackerField = (VersionReferenceDto<?>) ref;
								if (trackerDao.isTemplateOfTracker(trackerField.getId(), command.getTracker_id()) && trackerField.getVersion() != null) {
									fieldIds.add(trackerField.getVersion());
								}
							}
						} else {
							logger.warn("Skipping unexpected object type:" + ref);
						}
					}
				}
			}
			command.setSelectedUserIds(userIds);
			command.setSelectedRoleIds(roleIds);
			command.setSelectedFieldIds(fieldIds);
            command.setSelectedGroupIds(groupIds);
        }
	}

	/**
	 * Writes users, then member fields only for a positive tracker id, then roles, then groups,
	 * all comma-separated as type-id pairs.
	 */
	private String buildSelectedReferenceIds(final UserSelectorCommand command) {
		final StringBuilder buf = new StringBuilder();
		writeReferences(buf, command, EntityCache.USER_TYPE, command.getSelectedUserIds());
		if (command.isAllowMemberFields() && command.getTracker_id() != null && command.getTracker_id().intValue() > 0) {
			writeReferences(buf, command, EntityCache.TRACKER_TYPE, command.getSelectedFieldIds());
		}
		writeReferences(buf, command, EntityCache.ROLE_TYPE, command.getSelectedRoleIds());
        writeReferences(buf, command, EntityCache.ARTIFACT_TYPE, command.getSelectedGroupIds());
		return buf.toString();
	}

	/**
	 * Non-positive ids are skipped only for tracker fields. Any id equal to the unset user's -2 is
	 * written as NULL whatever the type, and a field is written as type-trackerId/fieldId, e.g.
	 * tracker 1000 field 7 gives "<type>-1000/7".
	 */
	private void writeReferences(final StringBuilder buf, final UserSelectorCommand command, final Integer typeId, final Set<Integer> ids) {
		if (typeId != null && ids != null && ids.size() > 0) {
			for (final Integer id: ids) {
				if (id != null && (id.intValue() > 0 || EntityCache.USER_TYPE.equals(typeId)
						|| EntityCache.ROLE_TYPE.equals(typeId)
                        || EntityCache.ARTIFACT_TYPE.equals(typeId))) {
					if (buf.length() > 0) {
						buf.append(",");
					}
					if (id.equals(UNSET_USER.getId())) {
						buf.append(UNSET_REF);
					} else if (EntityCache.TRACKER_TYPE.equals(typeId)) {
						buf.append(typeId).append("-").append(command.getTracker_id());
						buf.append("/").append(id);
					} else {
						buf.append(typeId).append("-").append(id);
					}
				}
			}
		}
	}

	public void setEntityReferenceResolver(final EntityReferenceResolver entityReferenceResolver) {
		this.entityReferenceResolver = entityReferenceResolver;
	}

	public void setUserManager(final UserManager userManager) {
		this.userManager = userManager;
	}

	public void setProjectManager(final ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setTrackerItemManager(final TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}

	public void setMessageSource(final MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	private static final String AJAX_REQUEST = "AjaxRequest";
	/**
	 * Any non-null value of the attribute marks the request as AJAX; handleAjaxRequest sets it.
	 */
	private boolean isAjaxRequest(final HttpServletRequest request) {
		return request.getAttribute(AJAX_REQUEST) != null;
	}

	/**
	 * Sets the AJAX flag, then runs the normal Spring flow, so onBind and handle both see it.
	 */
	public ModelAndView handleAjaxRequest(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		request.setAttribute(AJAX_REQUEST, "true");
		return handleRequest(request, response);
	}

	/**
	 * Each token is tried first as a role id and then, when it is not a number, as a role name;
	 * unknown roles are skipped. Example: "3, Developer" resolves role 3 by id and Developer by
	 * name.
	 */
	public static List<RoleDto> findRoles(final String names) {
		final List<RoleDto> roles = new ArrayList<RoleDto>();
		final StringTokenizer st = new StringTokenizer(names, ",", false);
		while (st.hasMoreTokens()) {
			final String rn = StringUtils.trimToNull(st.nextToken());
			if (rn != null) {
				RoleDto role = null;
				try {
					role = RoleDaoImpl.getInstance().findById(Integer.valueOf(rn));
				} catch (NumberFormatException ex) {
					role = RoleDaoImpl.getInstance().findByName(rn);
				}
				if (role != null) {
					roles.add(role);
				}
			}
		}
		return roles;
	}

}
