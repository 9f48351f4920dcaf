package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.UserComparator;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import org.displaytag.decorator.TableDecorator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ProjectController extends AbstractJsonController {
	
	/**
	 * Shared row decorator for the roles table. Each row object must be a ProjectRole, otherwise
	 * the cast fails. Each row gets an HTML id of the form "role_<id>", for example "role_7".
	 */
	public static final TableDecorator TABLE_DECORATOR = new TableDecorator() {
		@Override
		public String addRowId() {
			final ProjectRole role = (ProjectRole) this.getCurrentRowObject();
			return "role_" + role.getId();
		}
	};

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private ProjectDao projectDao;

	@Autowired
	private UserManager userManager;
	

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param roleIdOrName
	 *            the ID or name of the project role
	 * @param status
	 *            the membership status (defaults to accepted members only)
	 * @return list of members for the project role
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the project role
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/members", method = RequestMethod.GET)
	@ResponseView
	public List<? extends Principal> getProjectRoleMembers(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("roleIdOrName") final String roleIdOrName, @RequestParam(value = "status", required = false) final String status)
					throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectRole projectRole = this.getProjectRole(request, projIdOrName, roleIdOrName);
		// Viewing members requires member_role_view on the role's project. The denial message uses
		// "--" when there is no current user, so building the error text cannot fail on a null
		// user.
		if (!this.projectManager.hasUserPermission(user, projectRole.getProject(), new EntityPermission[]{ProjectPermission.member_role_view})) {
			throw new AccessRightsException(projectManager.getText(request, "project.members.permission.denied", null, (user != null) ? user.getName() : "--"));
		}

		final ProjectDto project = projectRole.getProject();
		final RoleDto role = projectRole.getType();
		// When no status is given, only accepted memberships are listed. The status text is
		// interpreted using the request locale.
		final Integer statusId = this.getMembershipStatus(request.getLocale(), status, ProjectDao.MEMBERSHIP_ACCEPTED);
		// Only this one role's associations are requested, and the result is then picked out by
		// the role id. A role with no matching members yields null here.
		final Map<ReferenceDto<?>, Integer> roleMemberAssocs = this.projectDao
				.getProjectRoleMemberAssociations(project.getId(), Collections.singletonList(role.getId()), statusId).get(role.getId());
		// A null key set is passed on when the role has no members for this status. Results are
		// ordered with UserComparator.
		final List<? extends Principal> roleMembers = userManager.resolvePrincipals(user, ((roleMemberAssocs != null) ? roleMemberAssocs.keySet() : null),
				null, new UserComparator());

		return roleMembers;
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param roleIdOrName
	 *            the ID or name of the project role
	 * @param members
	 *            the role members to set (users and/or groups)
	 * @throws AccessRightsException
	 *             if the user does not have permission to modify the project role
	 * @throws IllegalArgumentException
	 *             if the arguments are invalid
	 * @throws ChangeVetoedException
	 *             if the modification was vetoed
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/members", method = RequestMethod.PUT)
	@ResponseView
	public void setProjectRoleMembers(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("roleIdOrName") final String roleIdOrName, @RequestView final List<Principal> members)
					throws AccessRightsException, IllegalArgumentException, ChangeVetoedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectRole projectRole = this.getProjectRole(request, projIdOrName, roleIdOrName);
		// No permission check is made in this controller before the update; the manager receives
		// the current user and the request's action data and decides whether to allow, reject or
		// veto the change.
		this.projectManager.setProjectRoleMembers(user, projectRole.getProject(), projectRole.getType(), members, new ActionData(request));
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param roleIdOrName
	 *            the ID or name of the project role
	 * @return set of role member -> artifact revisions history entries
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the project role
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/members/history", method = RequestMethod.GET)
	@ResponseView("ProjectMemberHistory")
	public Set<Map.Entry<? extends Principal, List<ArtifactDto>>> getProjectRoleMembersHistory(final HttpServletRequest request,
			@PathVariable("projIdOrName") final String projIdOrName, @PathVariable("roleIdOrName") final String roleIdOrName)
					throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectRole projectRole = this.getProjectRole(request, projIdOrName, roleIdOrName);
		// History access is left to the manager, which receives the current user; no
		// member_role_view check is done here, unlike the members listing.
		final Map<? extends Principal, List<ArtifactDto>> result = this.projectManager.getProjectRoleMembersHistory(user, projectRole.getProject(),
				projectRole.getType());
		// Only the entry set is returned, so the response view serializes each member together
		// with its revision list.
		return result.entrySet();
	}



	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param roleIdOrName
	 *            the ID or name of the project role
	 * @return list of users having the requested role in the project
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the project role
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/users", method = RequestMethod.GET)
	@ResponseView("UserOverview")
	public List<UserDto> getProjectRoleUsers(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("roleIdOrName") final String roleIdOrName) throws AccessRightsException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectRole projectRole = this.getProjectRole(request, projIdOrName, roleIdOrName);
		// This is the same member_role_view check as the members listing, repeated so that the
		// paged endpoint, which calls this method, is covered as well.
		if (!this.projectManager.hasUserPermission(user, projectRole.getProject(), new EntityPermission[]{ProjectPermission.member_role_view})) {
			throw new AccessRightsException(projectManager.getText(request, "project.members.permission.denied", null, (user != null) ? user.getName() : "--"));
		}

		// The users come straight from the resolved role object, with no status filter applied
		// here.
		return projectRole.getUsers();
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param roleIdOrName
	 *            the ID or name of the project role
	 * @param pageNo
	 *            the requested page number - starting from 1
	 * @param pageSize
	 *            the maximum number of rows in the page, defaults to 100
	 * @return list of users having the requested role in the project
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the project role
	 * @see PaginatedDtoList#getPage
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/users/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("UserOverviewPage")
	public PaginatedDtoList<UserDto> getProjectRoleUsersPage(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("roleIdOrName") final String roleIdOrName, @PathVariable("pageNo") final int pageNo,
			@RequestParam(value = "pagesize", required = false) final Integer pageSize) throws AccessRightsException {

		// This reuses the full users endpoint, so the member_role_view check applies here too, and
		// the whole list is loaded before one page is cut from it.
		final List<UserDto> users = this.getProjectRoleUsers(request, projIdOrName, roleIdOrName);

		// The page number is raised to at least 1. The page size defaults to 100 when absent and
		// is otherwise clamped to the range 1..500, so pagesize=0 gives 1 and pagesize=2000 gives
		// 500. The permission check happens in getProjectRoleUsers before any paging.
		return PaginatedDtoList.getPage(users, new PaginatedDtoList<>(Math.max(1, pageNo),
				(pageSize != null) ? Math.max(1, Math.min(pageSize, 500)) : 100, null, 0));
	}

	/**
	 * The ".+" pattern keeps the whole last path segment, dots included, so a user name such as
	 * "a.b" is not cut at the dot as a file extension. The history route has no such pattern.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/user/{userIdOrName:.+}", method = RequestMethod.PUT)
	@ResponseView
	public void addProjectRoleUser(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("roleIdOrName") final String roleIdOrName, @PathVariable("userIdOrName") final String userIdOrName,
			@RequestBody(required = false) final String comment) throws AccessRightsException, ChangeVetoedException {

		// The optional request body becomes the history comment for the grant. The same helper
		// serves the user-centric PUT route.
		this.grantUserProjectRole(request, userIdOrName, projIdOrName, roleIdOrName, comment);
	}

	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/user/{userIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void removeProjectRoleUser(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("roleIdOrName") final String roleIdOrName, @PathVariable("userIdOrName") final String userIdOrName,
			@RequestBody(required = false) final String comment) throws AccessRightsException, ChangeVetoedException {

		// Removal shares its helper with the user-centric DELETE route, so both paths behave the
		// same.
		this.revokeUserProjectRole(request, userIdOrName, projIdOrName, roleIdOrName, comment);
	}
	

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param roleIdOrName
	 *            the ID or name of the project role
	 * @param userIdOrName
	 *            the ID or name of the user in question
	 * @return list of artifact revisions matching the query
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the project role
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/user/{userIdOrName}/history", method = RequestMethod.GET)
	@ResponseView("ProjectMemberRoleHistory")
	public List<ArtifactDto> getProjectRoleUserHistory(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("roleIdOrName") final String roleIdOrName, @PathVariable("userIdOrName") final String userIdOrName)
					throws AccessRightsException {

		return this.getUserProjectRoleHistory(request, userIdOrName, projIdOrName, roleIdOrName);
	}

	/**
	 * Adds a group to the requested role in the project.
	 *
	 * @param request
	 *            the HTTP servlet request
	 * @param projIdOrName
	 *            the ID or unique name of the project
	 * @param roleIdOrName
	 *            the ID or name of the role to assign to the group
	 * @param groupIdOrName
	 *            the ID or name of the group to add
	 * @param comment
	 *            the optional history comment
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/group/{groupIdOrName:.+}", method = RequestMethod.PUT)
	@ResponseView
	public void addProjectRoleGroup(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("roleIdOrName") final String roleIdOrName, @PathVariable("groupIdOrName") final String groupIdOrName,
			@RequestBody(required = false) final String comment) throws AccessRightsException, ChangeVetoedException {

		this.grantGroupProjectRole(request, groupIdOrName, projIdOrName, roleIdOrName, comment);
	}

	/**
	 * Removes a group from the requested role in the project.
	 *
	 * @param request
	 *            the HTTP servlet request
	 * @param projIdOrName
	 *            the ID or unique name of the project
	 * @param roleIdOrName
	 *            the ID or name of the role to unassign from the group
	 * @param groupIdOrName
	 *            the ID or name of the group to remove
	 * @param comment
	 *            the optional history comment
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/group/{groupIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void removeProjectRoleGroup(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("roleIdOrName") final String roleIdOrName, @PathVariable("groupIdOrName") final String groupIdOrName,
			@RequestBody(required = false) final String comment) throws AccessRightsException, ChangeVetoedException {

		this.revokeGroupProjectRole(request, groupIdOrName, projIdOrName, roleIdOrName, comment);
	}
	

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param roleIdOrName
	 *            the ID or name of the project role
	 * @param groupIdOrName
	 *            the ID or name of the group in question
	 * @return list of artifact revisions matching the query
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the project role
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/group/{groupIdOrName}/history", method = RequestMethod.GET)
	@ResponseView("ProjectMemberRoleHistory")
	public List<ArtifactDto> getProjectRoleGroupHistory(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("roleIdOrName") final String roleIdOrName, @PathVariable("groupIdOrName") final String groupIdOrName)
					throws AccessRightsException {

		return this.getGroupProjectRoleHistory(request, groupIdOrName, projIdOrName, roleIdOrName);
	}



	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param userIdOrName
	 *            the ID or name of the user in question
	 * @param direct
	 *            if true, then only the directly assigned roles will be given (as opposed to inherited)
	 * @return list of roles the user has been assigned to in the project
	 * @see #getUserProjectRoles(HttpServletRequest, String, String, Boolean)
	 */
	@RequestMapping(value = "/project/{projIdOrName}/user/{userIdOrName}/roles", method = RequestMethod.GET)
	@ResponseView
	public List<RoleDto> getProjectUserRoles(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("userIdOrName") final String userIdOrName, @RequestParam(value = "direct", required = false) final Boolean direct) {

		return this.getUserProjectRoles(request, userIdOrName, projIdOrName, direct);
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param userIdOrName
	 *            the ID or name of the user in question
	 * @return map of project role -> artifact revisions history of the user in the project
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the user or the project role
	 */
	@RequestMapping(value = "/project/{projIdOrName}/user/{userIdOrName}/roles/history", method = RequestMethod.GET)
	@ResponseView("ProjectRoleHistory")
	public Set<Map.Entry<RoleDto, List<ArtifactDto>>> getProjectUserRolesHistory(final HttpServletRequest request,
			@PathVariable("projIdOrName") final String projIdOrName, @PathVariable("userIdOrName") final String userIdOrName)
					throws AccessRightsException {

		return this.getUserProjectRolesHistory(request, userIdOrName, projIdOrName);
	}

	/**
	 * Assign a user to the requested role in the project.
	 *
	 * @param request
	 *            the HTTP servlet request
	 * @param projIdOrName
	 *            the ID or unique name of the project
	 * @param roleIdOrName
	 *            the ID or name of the role to assign to the user
	 * @param userIdOrName
	 *            the ID or name of the user to assign
	 * @param comment
	 *            the optional history comment
	 */
	@RequestMapping(value = "/project/{projIdOrName}/user/{userIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.PUT)
	@ResponseView
	public void grantProjectUserRole(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("userIdOrName") final String userIdOrName, @PathVariable("roleIdOrName") final String roleIdOrName,
			@RequestBody(required = false) final String comment) throws AccessRightsException, ChangeVetoedException {

		this.grantUserProjectRole(request, userIdOrName, projIdOrName, roleIdOrName, comment);
	}

	/**
	 * Unassign a user from the requested role in the project.
	 *
	 * @param request
	 *            the HTTP servlet request
	 * @param projIdOrName
	 *            the ID or unique name of the project
	 * @param roleIdOrName
	 *            the ID or name of the role to unassign from the user
	 * @param userIdOrName
	 *            the ID or name of the user to remove
	 * @param comment
	 *            the optional history comment
	 */
	@RequestMapping(value = "/project/{projIdOrName}/user/{userIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void revokeProjectUserRole(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("userIdOrName") final String userIdOrName, @PathVariable("roleIdOrName") final String roleIdOrName,
			@RequestBody(required = false) final String comment) throws AccessRightsException, ChangeVetoedException {

		this.revokeUserProjectRole(request, userIdOrName, projIdOrName, roleIdOrName, comment);
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param userIdOrName
	 *            the ID or name of the user in question
	 * @param roleIdOrName
	 *            the ID or name of the project role
	 * @return list of artifact revisions matching the query
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the user or the project role
	 */
	@RequestMapping(value = "/project/{projIdOrName}/user/{userIdOrName}/role/{roleIdOrName}/history", method = RequestMethod.GET)
	@ResponseView("ProjectMemberRoleHistory")
	public List<ArtifactDto> getProjectUserRoleHistory(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("userIdOrName") final String userIdOrName, @PathVariable("roleIdOrName") final String roleIdOrName)
					throws AccessRightsException {

		return this.getUserProjectRoleHistory(request, userIdOrName, projIdOrName, roleIdOrName);
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param userIdOrName
	 *            the ID or name of the user in question
	 * @param direct
	 *            if true, then only the directly assigned permissions will be given (as opposed to inherited)
	 * @return set of project permissions the user has in the project
	 */
	@RequestMapping(value = "/project/{projIdOrName}/user/{userIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<ProjectPermission> getProjectUserPermissions(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("userIdOrName") final String userIdOrName, @RequestParam(value = "direct", required = false) final Boolean direct) {

		return this.getUserProjectPermissions(request, userIdOrName, projIdOrName, direct);
	}


	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param groupIdOrName
	 *            the ID or name of the group in question
	 * @return list of roles the group has been assigned to in the project
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the project or its members
	 */
	@RequestMapping(value = "/project/{projIdOrName}/group/{groupIdOrName}/roles", method = RequestMethod.GET)
	@ResponseView
	public List<RoleDto> getProjectGroupRoles(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("groupIdOrName") final String groupIdOrName) throws AccessRightsException {

		return this.getGroupProjectRoles(request, groupIdOrName, projIdOrName);
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param groupIdOrName
	 *            the ID or name of the group in question
	 * @return map of project role -> artifact revisions history of the group in the project
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the group or the project role
	 */
	@RequestMapping(value = "/project/{projIdOrName}/group/{groupIdOrName}/roles/history", method = RequestMethod.GET)
	@ResponseView("ProjectRoleHistory")
	public Set<Map.Entry<RoleDto, List<ArtifactDto>>> getProjectGroupRolesHistory(final HttpServletRequest request,
			@PathVariable("projIdOrName") final String projIdOrName, @PathVariable("groupIdOrName") final String groupIdOrName)
					throws AccessRightsException {

		return this.getGroupProjectRolesHistory(request, groupIdOrName, projIdOrName);
	}

	/**
	 * Assign a group to the requested role in the project.
	 *
	 * @param request
	 *            the HTTP servlet request
	 * @param projIdOrName
	 *            the ID or unique name of the project
	 * @param roleIdOrName
	 *            the ID or name of the role to assign to the group
	 * @param groupIdOrName
	 *            the ID or name of the group to add
	 * @param comment
	 *            the optional history comment
	 */
	@RequestMapping(value = "/project/{projIdOrName}/group/{groupIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.PUT)
	@ResponseView
	public void grantProjectGroupRole(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("groupIdOrName") final String groupIdOrName, @PathVariable("roleIdOrName") final String roleIdOrName,
			@RequestBody(required = false) final String comment) throws AccessRightsException, ChangeVetoedException {

		this.grantGroupProjectRole(request, groupIdOrName, projIdOrName, roleIdOrName, comment);
	}

	/**
	 * Unassign a group from the requested role in the project.
	 *
	 * @param request
	 *            the HTTP servlet request
	 * @param projIdOrName
	 *            the ID or unique name of the project
	 * @param roleIdOrName
	 *            the ID or name of the role to unassign from the group
	 * @param groupIdOrName
	 *            the ID or name of the group to remove
	 * @param comment
	 *            the optional history comment
	 */
	@RequestMapping(value = "/project/{projIdOrName}/group/{groupIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void revokeProjectGroupRole(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("groupIdOrName") final String groupIdOrName, @PathVariable("roleIdOrName") final String roleIdOrName,
			@RequestBody(required = false) final String comment) throws AccessRightsException, ChangeVetoedException {

		this.revokeGroupProjectRole(request, groupIdOrName, projIdOrName, roleIdOrName, comment);
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param groupIdOrName
	 *            the ID or name of the group in question
	 * @param roleIdOrName
	 *            the ID or name of the project role
	 * @return list of artifact revisions matching the query
	 * @throws AccessRightsException
	 *             if the user does not have permission to view the group or the project role
	 */
	@RequestMapping(value = "/project/{projIdOrName}/group/{groupIdOrName}/role/{roleIdOrName}/history", method = RequestMethod.GET)
	@ResponseView("ProjectMemberRoleHistory")
	public List<ArtifactDto> getProjectGroupRoleHistory(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("groupIdOrName") final String groupIdOrName, @PathVariable("roleIdOrName") final String roleIdOrName)
					throws AccessRightsException {

		return this.getGroupProjectRoleHistory(request, groupIdOrName, projIdOrName, roleIdOrName);
	}

	/**
	 * @param request
	 *            the HTTP request containing the authenticated identity
	 * @param projIdOrName
	 *            the ID or name of the project
	 * @param groupIdOrName
	 *            the ID or name of the group in question
	 * @return set of project permissions the group has in the project
	 */
	@RequestMapping(value = "/project/{projIdOrName}/group/{groupIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<ProjectPermission> getProjectGroupPermissions(final HttpServletRequest request, @PathVariable("projIdOrName") final String projIdOrName,
			@PathVariable("groupIdOrName") final String groupIdOrName) throws AccessRightsException {

		return this.getGroupProjectPermissions(request, groupIdOrName, projIdOrName);
	}


	/**
	 * Displays the list of roles in the project, together with the number of members of each role.
	 *
	 * @param request
	 *            the HTTP servlet request
	 * @param projectId
	 *            the ID of the project to query for project roles
	 * @param model
	 *            the web model
	 * @return the name of the JSP to display
	 * @throws AccessRightsException
	 *             if the user is not allowed to administer the project
	 */
	@RequestMapping(value = "/proj/admin/roles.spr", method = RequestMethod.GET)
	public String showRoles(final HttpServletRequest request, @RequestParam("proj_id") final Integer projectId, final Model model)
			throws AccessRightsException {

		final UserDto user = ControllerUtils.getCurrentUser(request);

		// Project lookup and the permission check both go through the per-user entity cache, so
		// the result reflects what this user is allowed to see.
		final EntityCache cache = EntityCache.getInstance(user);
		final ProjectDto project = cache.getProject(projectId);
		// The roles admin page needs project_admin on the project; the default message text is
		// used when no translation is found.
		if (!cache.hasPermission(project, ProjectPermission.project_admin)) {
			throw new AccessRightsException(this.projectManager.getText(request, "proj.admin.permission.denied", "The user {0} is not authorized to administer the project.", ((user != null) ? user.getName() : "--")));
		}

		model.addAttribute("project", project);
		// Only accepted memberships are counted, and the project admin role is kept in the list.
		this.addRoleInfo(request.getLocale(), model, user, project, ProjectDao.MEMBERSHIP_ACCEPTED, false);
		// The decorator gives each row a stable id, which needs every row object to be a
		// ProjectRole.
		model.addAttribute("roleTableDecorator", ProjectController.TABLE_DECORATOR);

		return "/admin/project/roles.jsp";
	}

	/**
	 * @param locale
	 *            the locale to use for building the human readable names
	 * @param model
	 *            the web model
	 * @param user
	 *            the user loading the roles
	 * @param project
	 *            the project in question
	 * @param statusId
	 *            the membership status, e.g. {@link ProjectDao#MEMBERSHIP_ACCEPTED}
	 * @param withoutProjectAdmin
	 *            whether to leave out the project admin role or not
	 * @return the member map of the roles
	 */
	protected Map<Integer, Map<ReferenceDto<?>, Integer>> addRoleInfo(final Locale locale, final Model model, final UserDto user, final ProjectDto project,
			final Integer statusId, final boolean withoutProjectAdmin) {
		// This list is reordered in place further down, so it must be a mutable list.
		final List<ProjectRole> roles = this.projectManager.getProjectRoles(user, project.getId());
		// Passing null for the role ids loads the associations of every role in the project in one
		// query, keyed by role id, instead of one query per role.
		final Map<Integer, Map<ReferenceDto<?>, Integer>> roleMembers = this.projectDao.getProjectRoleMemberAssociations(project.getId(), null, statusId);
		final List<NamedDto> roleNames = new ArrayList<>(roles.size());
		final Map<Integer, ProjectRole> roleLookupMap = new HashMap<>(roles.size());
		final Map<Integer, Integer> roleMemberCounts = new HashMap<>(roleMembers.size());
		// This set collects the distinct member references across all roles. The initial capacity
		// only sizes the table and does not limit the number of members.
		final Set<ReferenceDto<?>> allProjMembers = new HashSet<>(128);
		final Map<Integer, Boolean> projectAdminRoles = new HashMap<>();
		for (final ProjectRole role : roles) {
			final Map<Integer, Boolean> memberGrants = new TreeMap<>();
			final Map<ReferenceDto<?>, Integer> members = roleMembers.get(role.getId());
			// The member map may be missing or empty for a role with no members in the requested
			// status. Such roles skip the loop and add nothing to the project member total.
			if ((members != null) && (members.size() > 0)) {
				for (final ReferenceDto<?> member : members.keySet()) {
					// Only non-user references with an id are recorded here, which are group-type
					// members; null references and user entries are passed over.
					if ((member != null) && (member.getId() != null) && !EntityCache.USER_TYPE.equals(member.getTypeId())) {
						memberGrants.put(member.getId(), Boolean.TRUE);
					}
				}
				// All member references of every role are pooled into one set, so a user or group
				// holding several roles is counted once in the project member total. For example,
				// roles with members {A, B} and {B, C} give role counts 2 and 2 but a project
				// total of 3.
				allProjMembers.addAll(members.keySet());
			}
			roleLookupMap.put(role.getId(), role);
			// A role with no associations for the requested status still gets an entry, with a
			// count of 0, so the view can look up every listed role id without a null check.
			roleMemberCounts.put(role.getId(), (members != null) ? members.size() : 0);
			// The project admin role is recognised here by its literal name, not by its
			// permissions. A role that grants project_admin under another name is still listed,
			// while the projectAdminRoles map below flags roles by permission.
			if (!withoutProjectAdmin || !"Project Admin".equals(role.getName())) {
				// The display label comes from the "role.<name>.label" message key and falls back
				// to the raw role name when no translation exists. This is why sorting is done on
				// these labels and not on the role names.
				roleNames.add(new NamedDto(role.getId(), this.projectManager.getText(locale, "role." + role.getName() + ".label", role.getName())));
			}

			final Set<ProjectPermission> permissions = role.getPermissions();
			// Each role is flagged by whether its permission set contains project_admin, so the
			// view can mark admin-level roles whatever their name.
			projectAdminRoles.put(role.getId(), permissions.contains(ProjectPermission.project_admin));
		}
		// Sorting is by the localized label using the request locale, so the order of roles on the
		// page can differ between languages.
		Collections.sort(roleNames, new NamedDto.NameComparator(locale, false));
		// The role list is emptied and refilled in the order of the sorted display names, so a
		// role left out of roleNames above (the project admin role when withoutProjectAdmin is
		// true) is also dropped from the list put into the model. The lookup map still holds every
		// role, and the count and admin maps still hold entries for the dropped role.
		roles.clear();
		for (final NamedDto role : roleNames) {
			roles.add(roleLookupMap.get(role.getId()));
		}
		model.addAttribute("roles", roles);
		model.addAttribute("projectAdminRoles", projectAdminRoles);
		model.addAttribute("roleMembers", roleMemberCounts);
		model.addAttribute("projMembers", Integer.valueOf(allProjMembers.size()));
		// The raw association map is returned so that callers can reuse the per-role members
		// without querying again.
		return roleMembers;
	}


}
