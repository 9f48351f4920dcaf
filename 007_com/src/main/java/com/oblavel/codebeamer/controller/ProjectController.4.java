package com.oblavel.codebeamer.controller;
import com.oblavel.codebeamer.controller.admin.UsersAndGroupsController;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ProjectController extends AbstractJsonController {
	
	@Autowired
	private ProjectManager projectManager;
	
	@Autowired
	private UsersAndGroupsController usersAndGroupsController;
	
	/**
	 * The ":.+" pattern lets the permission path segment contain dots, so a name like "a.b" is not
	 * cut at the dot by Spring's suffix matching.
	 */
	@RequestMapping(value = "/projects/user/{userIdOrName}/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("ProjectOverview")
	public List<ProjectDto> getProjectsWhereUserHasPermission(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("permissionIdOrName") String permissionIdOrName) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		ProjectPermission perm = getProjectPermission(request, permissionIdOrName);
		return this.projectManager.findByUserAndPermissions(currentUser, user, perm);
	}
	
	@RequestMapping(value = "/projects/user/{userIdOrName}/permission/{permissionIdOrName}/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("ProjectOverviewPage")
	public PaginatedDtoList<ProjectDto> getProjectsWhereUserHasPermission(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("permissionIdOrName") String permissionIdOrName
			, @PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize) {
		// The full list is fetched and then cut into one page, so every page request costs a full
		// lookup of matching projects.
		List<ProjectDto> projectDtos = getProjectsWhereUserHasPermission(request, userIdOrName, permissionIdOrName);
		// A page number of zero or less is treated as page 1. A page size of 1000 becomes 500, 0
		// or a negative value becomes 1, and a missing page size gives 100.
		PaginatedDtoList<ProjectDto> paginatedList = new PaginatedDtoList<>(
				Math.max(1, pageNo),
				// Page size is clamped to 1..500, default is 100
				pageSize != null ? Math.max(1, Math.min(pageSize.intValue(), 500)) : 100, null, 0);
		return PaginatedDtoList.getPage(projectDtos, paginatedList);
	}

	/**
	 * Lists projects of the given user, as visible to the current user.
	 *
	 * To see all past projects of a given user, (soft) deleted projects must be fetched as well (with deleted=true).
	 *
	 * @param deleted - true: fetch deleted projects as well, false (default): fetch not deleted projects only
	 * @return the list of projects
	 */
	@RequestMapping(value = "/user/{userIdOrName}/projects", method = RequestMethod.GET)
	@ResponseView("ProjectOverview")
	public List<ProjectDto> getUserProjects(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @RequestParam(value = "deleted", required = false) Boolean deleted) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		return getUserProjects(currentUser, user, deleted);
	}

	@RequestMapping(value = "/user/{userIdOrName}/projects/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("ProjectOverviewPage")
	public PaginatedDtoList<ProjectDto> getUserProjectsPage(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName,
			@PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize, @RequestParam(value = "deleted", required = false) Boolean deleted) {
		List<ProjectDto> projects = getUserProjects(request, userIdOrName, deleted);
		// Page numbers below 1 become 1. The page size is kept within 1..500 and is 100 when not
		// given.
		PaginatedDtoList<ProjectDto> paginatedList = new PaginatedDtoList<>(
				Math.max(1, pageNo),
				// Page size is clamped to 1..500, default is 100
				pageSize != null ? Math.max(1, Math.min(pageSize.intValue(), 500)) : 100, null, 0);
		return PaginatedDtoList.getPage(projects, paginatedList);
	}

	@RequestMapping(value = "/user/{userIdOrName}/projects/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("ProjectOverview")
	public List<ProjectDto> getUserProjectsWithPermission(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("permissionIdOrName") String permissionIdOrName) {
		return getProjectsWhereUserHasPermission(request, userIdOrName, permissionIdOrName);
	}

	@RequestMapping(value = "/user/{userIdOrName}/projects/permission/{permissionIdOrName}/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("ProjectOverviewPage")
	public PaginatedDtoList<ProjectDto> getUserProjectsWithPermission(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("permissionIdOrName") String permissionIdOrName
			, @PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize) {
		// Delegates to the paged permission lookup, so both route forms page the same way.
		return getProjectsWhereUserHasPermission(request, userIdOrName, permissionIdOrName, pageNo, pageSize);
	}

	@RequestMapping(value = "/user/{userIdOrName}/projects/roles", method = RequestMethod.GET)
	@ResponseView("PrincipalProjectRoles")
	public Set<Map.Entry<ProjectDto, List<RoleDto>>> getUserProjectRoles(HttpServletRequest request, @PathVariable("userIdOrName") String userIdOrName
			, @RequestParam(value = "direct", required = false) Boolean direct) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		// Passing null instead of a project list asks for roles in every project.
		Map<ProjectDto, List<RoleDto>> userProjectRoles = this.projectManager.getPrincipalProjectRoles(currentUser, user, null, Boolean.TRUE.equals(direct));
		return userProjectRoles.entrySet();
	}

	@RequestMapping(value = "/user/{userIdOrName}/projects/roles/history", method = RequestMethod.GET)
	@ResponseView("PrincipalProjectRolesHistory")
	public Set<Map.Entry<ProjectDto, Set<Map.Entry<RoleDto, List<ArtifactDto>>>>> getUserProjectRolesHistory(HttpServletRequest request
			, @PathVariable("userIdOrName") String userIdOrName) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		Map<ProjectDto, Map<RoleDto, List<ArtifactDto>>> historyMap = this.projectManager.getPrincipalProjectRolesHistory(currentUser, user, null, null);
		// LinkedHashMap keeps projects in the order the manager returned them. It is sized to the
		// source map so it need not grow.
		Map<ProjectDto, Set<Map.Entry<RoleDto, List<ArtifactDto>>>> setMap = new LinkedHashMap<>(historyMap.size());
		for (Map.Entry<ProjectDto, Map<RoleDto, List<ArtifactDto>>> entry : historyMap.entrySet()) {
			setMap.put(entry.getKey(), entry.getValue().entrySet());
		}
		return setMap.entrySet();
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/roles", method = RequestMethod.GET)
	@ResponseView
	public List<RoleDto> getUserProjectRoles(HttpServletRequest request
			, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("projIdOrName") String projIdOrName
			, @RequestParam(value = "direct", required = false) Boolean direct) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		ProjectDto projectDto = getProject(request, projIdOrName);
		// Only the one requested project is passed, yet the result is still a map keyed by
		// project.
		Map<ProjectDto, List<RoleDto>> userProjectRoles = this.projectManager.getPrincipalProjectRoles(currentUser, user, Collections.singletonList(projectDto), Boolean.TRUE.equals(direct));
		List<RoleDto> projectProjectRoles = userProjectRoles.get(projectDto);
		// A project where the user has no roles may be missing from the map. An empty list is
		// returned then, never null.
		return projectProjectRoles != null ? projectProjectRoles : Collections.emptyList();
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/roles/history", method = RequestMethod.GET)
	@ResponseView("ProjectRoleHistory")
	public Set<Map.Entry<RoleDto, List<ArtifactDto>>> getUserProjectRolesHistory(HttpServletRequest request
			, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("projIdOrName") String projIdOrName) throws AccessRightsException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		ProjectDto projectDto = getProject(request, projIdOrName);
		// The user is passed as a reference because the manager takes a member reference, not a
		// full user object.
		Map<RoleDto, List<ArtifactDto>> userProjectRolesHistory = this.projectManager.getProjectMemberRolesHistory(currentUser, projectDto, ReferenceDto.of(user));
		return userProjectRolesHistory.entrySet();
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.PUT)
	@ResponseView()
	public void grantUserProjectRole(HttpServletRequest request
			, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("projIdOrName") String projIdOrName
			, @PathVariable("roleIdOrName") String roleIdOrName
			, @RequestBody(required = false) String comment) throws AccessRightsException, ChangeVetoedException {
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		// The project and role are resolved together before the grant. An unknown project or role
		// fails before any change is made.
		ProjectRole projectRole = getProjectRole(request, projIdOrName, roleIdOrName);
		grantProjectRole(request, projectRole, user, comment);
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView()
	public void revokeUserProjectRole(HttpServletRequest request
			, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("projIdOrName") String projIdOrName
			, @PathVariable("roleIdOrName") String roleIdOrName
			, @RequestBody(required = false) String comment) throws AccessRightsException, ChangeVetoedException {
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		ProjectRole projectRole = getProjectRole(request, projIdOrName, roleIdOrName);
		revokeProjectRole(request, projectRole, user, comment);
	}

	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/role/{roleIdOrName}/history", method = RequestMethod.GET)
	@ResponseView("ProjectMemberRoleHistory")
	public List<ArtifactDto> getUserProjectRoleHistory(HttpServletRequest request
			, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("projIdOrName") String projIdOrName
			, @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		ProjectRole projectRole = getProjectRole(request, projIdOrName, roleIdOrName);
		// The project and role type come from the resolved ProjectRole, so the history matches the
		// role as resolved, not the raw path text.
		return this.projectManager.getProjectMemberRoleHistory(currentUser, projectRole.getProject(), ReferenceDto.of(user), projectRole.getType());
	}
	
	@RequestMapping(value = "/user/{userIdOrName}/projects/permissions", method = RequestMethod.GET)
	@ResponseView()
	public Set<Map.Entry<ProjectDto, Set<ProjectPermission>>> getUserProjectPermissions(HttpServletRequest request
			, @PathVariable("userIdOrName") String userIdOrName
			, @RequestParam(value = "direct", required = false) Boolean direct) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		// Null for the project list asks for permissions in all projects. A null "direct" counts
		// as false.
		Map<ProjectDto, Set<ProjectPermission>> userProjectPermissions = this.projectManager.getPrincipalProjectPermissions(currentUser, user, null, Boolean.TRUE.equals(direct));
		return userProjectPermissions.entrySet();
	}
	
	@RequestMapping(value = "/user/{userIdOrName}/project/{projIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView()
	public Set<ProjectPermission> getUserProjectPermissions(HttpServletRequest request
			, @PathVariable("userIdOrName") String userIdOrName, @PathVariable("projIdOrName") String projIdOrName
			, @RequestParam(value = "direct", required = false) Boolean direct) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserDto user = this.usersAndGroupsController.getUser(request, userIdOrName);
		ProjectDto projectDto = getProject(request, projIdOrName);
		Map<ProjectDto, Set<ProjectPermission>> userProjectPermissions = this.projectManager.getPrincipalProjectPermissions(currentUser, user, Collections.singletonList(projectDto), Boolean.TRUE.equals(direct));
		Set<ProjectPermission> projectPermissions = userProjectPermissions.get(projectDto);
		// A project with no permissions for the user may have no map entry. An empty set is
		// returned then, never null.
		return projectPermissions != null ? projectPermissions : Collections.emptySet();
	}
	
	/**
	 * Gets all SUBJECT's projects available to USER.
	 */
	public List<ProjectDto> getUserProjects(UserDto user, UserDto subject, Boolean deleted) {
		EntityCache cache = EntityCache.getInstance(user);
		// Starts empty so an empty list, not null, would be returned if no lookup assigns a value.
		List<ProjectDto> list = Collections.emptyList();
		EnumSet<EntityCache.Option> old = null;
		
		// The cache option is changed only when deleted is exactly true. The earlier options are
		// kept in "old" so they can be put back.
		if (Boolean.TRUE.equals(deleted)) {
			old = cache.setOptions(EntityCache.PROJECT_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
		}
		
		try {
			list = projectManager.findAll(subject);
			
			// When a user asks about their own projects, no extra visibility filter is needed.
			if (!IdentifiableDto.equals(user, subject)) {
				// Restrict to the projects visible to the requesting user
				list = projectManager.findById(user, list);
			}
		} finally {
			// Restored in finally because the cache belongs to the requesting user. If the option
			// were left on, later lookups by that user would also return deleted projects, even
			// after an exception here.
			cache.setOptions(EntityCache.PROJECT_TYPE, old);
		}
		
		return list;
	}
	
	@RequestMapping(value = "/user/group/{groupIdOrName}/projects/roles", method = RequestMethod.GET)
	@ResponseView("PrincipalProjectRoles")
	public Set<Map.Entry<ProjectDto, List<RoleDto>>> getAllGroupProjectRoles(HttpServletRequest request, @PathVariable("groupIdOrName") String groupIdOrName) throws AccessRightsException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserGroup group = this.usersAndGroupsController.getUserGroup(request, groupIdOrName);
		// Group lookups always pass true for the direct flag, so only roles granted to the group
		// itself are returned.
		Map<ProjectDto, List<RoleDto>> groupProjectRoles = this.projectManager.getPrincipalProjectRoles(currentUser, group, null, true);
		return groupProjectRoles.entrySet();
	}

	@RequestMapping(value = "/user/group/{groupIdOrName}/projects/roles/history", method = RequestMethod.GET)
	@ResponseView("PrincipalProjectRolesHistory")
	public Set<Map.Entry<ProjectDto, Set<Map.Entry<RoleDto, List<ArtifactDto>>>>> getGroupProjectRolesHistory(HttpServletRequest request
			, @PathVariable("groupIdOrName") String groupIdOrName) throws AccessRightsException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserGroup group = this.usersAndGroupsController.getUserGroup(request, groupIdOrName);
		// Same entry-set conversion as the user role history, keeping the manager's project order.
		Map<ProjectDto, Map<RoleDto, List<ArtifactDto>>> historyMap = this.projectManager.getPrincipalProjectRolesHistory(currentUser, group, null, null);
		Map<ProjectDto, Set<Map.Entry<RoleDto, List<ArtifactDto>>>> setMap = new LinkedHashMap<>(historyMap.size());
		for (Map.Entry<ProjectDto, Map<RoleDto, List<ArtifactDto>>> entry : historyMap.entrySet()) {
			setMap.put(entry.getKey(), entry.getValue().entrySet());
		}
		return setMap.entrySet();
	}

	@RequestMapping(value = "/user/group/{groupIdOrName}/project/{projIdOrName}/roles", method = RequestMethod.GET)
	@ResponseView
	public List<RoleDto> getGroupProjectRoles(HttpServletRequest request
			, @PathVariable("groupIdOrName") String groupIdOrName, @PathVariable("projIdOrName") String projIdOrName) throws AccessRightsException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserGroup group = this.usersAndGroupsController.getUserGroup(request, groupIdOrName);
		ProjectDto projectDto = getProject(request, projIdOrName);
		Map<ProjectDto, List<RoleDto>> groupProjectRoles = this.projectManager.getPrincipalProjectRoles(currentUser, group, Collections.singletonList(projectDto), true);
		List<RoleDto> projectProjectRoles = groupProjectRoles.get(projectDto);
		return projectProjectRoles != null ? projectProjectRoles : Collections.emptyList();
	}

	@RequestMapping(value = "/user/group/{groupIdOrName}/project/{projIdOrName}/roles/history", method = RequestMethod.GET)
	@ResponseView("ProjectRoleHistory")
	public Set<Map.Entry<RoleDto, List<ArtifactDto>>> getGroupProjectRolesHistory(HttpServletRequest request
			, @PathVariable("groupIdOrName") String groupIdOrName, @PathVariable("projIdOrName") String projIdOrName) throws AccessRightsException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserGroup group = this.usersAndGroupsController.getUserGroup(request, groupIdOrName);
		ProjectDto projectDto = getProject(request, projIdOrName);
		// The group is referenced through its attributes, since the history call takes a member
		// reference.
		Map<RoleDto, List<ArtifactDto>> groupProjectRolesHistory = this.projectManager.getProjectMemberRolesHistory(currentUser, projectDto, ReferenceDto.of(group.getAttributes()));
		return groupProjectRolesHistory.entrySet();
	}

	@RequestMapping(value = "/user/group/{groupIdOrName}/project/{projIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.PUT)
	@ResponseView()
	public void grantGroupProjectRole(HttpServletRequest request
			, @PathVariable("groupIdOrName") String groupIdOrName, @PathVariable("projIdOrName") String projIdOrName
			, @PathVariable("roleIdOrName") String roleIdOrName
			, @RequestBody(required = false) String comment) throws AccessRightsException, ChangeVetoedException {
		UserGroup group = this.usersAndGroupsController.getUserGroup(request, groupIdOrName);
		ProjectRole projectRole = getProjectRole(request, projIdOrName, roleIdOrName);
		// Uses the same grant path as users, with the group as the member.
		grantProjectRole(request, projectRole, group, comment);
	}

	@RequestMapping(value = "/user/group/{groupIdOrName}/project/{projIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView()
	public void revokeGroupProjectRole(HttpServletRequest request
			, @PathVariable("groupIdOrName") String groupIdOrName, @PathVariable("projIdOrName") String projIdOrName
			, @PathVariable("roleIdOrName") String roleIdOrName
			, @RequestBody(required = false) String comment) throws AccessRightsException, ChangeVetoedException {
		UserGroup group = this.usersAndGroupsController.getUserGroup(request, groupIdOrName);
		ProjectRole projectRole = getProjectRole(request, projIdOrName, roleIdOrName);
		revokeProjectRole(request, projectRole, group, comment);
	}

	@RequestMapping(value = "/user/group/{groupIdOrName}/project/{projIdOrName}/role/{roleIdOrName}/history", method = RequestMethod.GET)
	@ResponseView("ProjectMemberRoleHistory")
	public List<ArtifactDto> getGroupProjectRoleHistory(HttpServletRequest request
			, @PathVariable("groupIdOrName") String groupIdOrName, @PathVariable("projIdOrName") String projIdOrName
			, @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserGroup group = this.usersAndGroupsController.getUserGroup(request, groupIdOrName);
		ProjectRole projectRole = getProjectRole(request, projIdOrName, roleIdOrName);
		// Like the user variant, but the member reference is built from the group's attributes.
		return this.projectManager.getProjectMemberRoleHistory(currentUser, projectRole.getProject(), ReferenceDto.of(group.getAttributes()), projectRole.getType());
	}

	@RequestMapping(value = "/user/group/{groupIdOrName}/projects/permissions", method = RequestMethod.GET)
	@ResponseView()
	public Set<Map.Entry<ProjectDto, Set<ProjectPermission>>> getAllGroupProjectPermissions(HttpServletRequest request, @PathVariable("groupIdOrName") String groupIdOrName) throws AccessRightsException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserGroup group = this.usersAndGroupsController.getUserGroup(request, groupIdOrName);
		// Direct only, as with group roles.
		Map<ProjectDto, Set<ProjectPermission>> groupProjectPermissions = this.projectManager.getPrincipalProjectPermissions(currentUser, group, null, true);
		return groupProjectPermissions.entrySet();
	}

	@RequestMapping(value = "/user/group/{groupIdOrName}/project/{projIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView()
	public Set<ProjectPermission> getGroupProjectPermissions(HttpServletRequest request, @PathVariable("groupIdOrName") String groupIdOrName, @PathVariable("projIdOrName") String projIdOrName) throws AccessRightsException {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserGroup group = this.usersAndGroupsController.getUserGroup(request, groupIdOrName);
		ProjectDto projectDto = getProject(request, projIdOrName);
		Map<ProjectDto, Set<ProjectPermission>> groupProjectPermissions = this.projectManager.getPrincipalProjectPermissions(currentUser, group, Collections.singletonList(projectDto), true);
		Set<ProjectPermission> projectPermissions = groupProjectPermissions.get(projectDto);
		// A missing map entry gives an empty set, never null.
		return projectPermissions != null ? projectPermissions : Collections.emptySet();
	}

	@RequestMapping(value = "/project/schema", method = RequestMethod.GET)
	@ResponseView("ProjectDetails")
	public Class<ProjectDto> describeProject(HttpServletRequest request) {
		// Returns the DTO class itself. The "ProjectDetails" view renders it as the description of
		// a project.
		return ProjectDto.class;
	}

}
