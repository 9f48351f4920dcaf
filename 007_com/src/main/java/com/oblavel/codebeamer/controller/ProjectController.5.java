package com.oblavel.codebeamer.controller;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.RequestViewParameterHandler;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectRole;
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
import com.oblavel.codebeamer.ui.view.table.RoleDecorator;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import java.security.Principal;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class ProjectController extends AbstractJsonController {

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private ProjectDao projectDao;

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	@RequestMapping(value = "/project", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ProjectDto createProject(HttpServletRequest request, @RequestView("ProjectDetails") ProjectDto project) throws AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		projectManager.create(user, project, new ActionData(request));
		return project;
	}

	@RequestMapping(value = "/project", method = RequestMethod.PUT)
	@ResponseView
	public void updateProject(HttpServletRequest request, @RequestView("ProjectDetails") ProjectDto project) throws AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		projectManager.update(user, project, new ActionData<>(request));
	}

	@RequestMapping(value = "/project/{projIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("ProjectDetails")
	public ProjectDto getProject(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		ProjectDto project = null;
		try {
			project = EntityCache.getInstance(user).getProject(Integer.valueOf(projIdOrName));
		} catch (NumberFormatException ex) {
			if ((project = projectManager.findByName(user, projIdOrName)) == null) {
				project = projectDao.findByKeyName(user, projIdOrName);
			}
		}
		if (project == null) {
			throw new ResourceNotFoundException("/project/" + projIdOrName);
		}
		return project;
	}

	@RequestMapping(value = "/project/{projIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteProject(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) throws AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = getProject(request, projIdOrName);
		projectManager.delete(user, project.getId(), new ActionData<>(request));
	}

	@RequestMapping(value = "/project/{projIdOrName}/clone", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ProjectDto cloneProject(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @RequestView("ProjectDetails") ProjectDto project) throws AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto template = getProject(request, projIdOrName);
		projectManager.create(user, project, new ActionData(request), template.getId(), null);
		return project;
	}

	@RequestMapping(value = "/project/{projIdOrName}/history", method = RequestMethod.GET)
	@ResponseView("ProjectDetails")
	public List<ProjectDto> getProjectHistory(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = getProject(request, projIdOrName);
		PaginatedDtoList<ProjectDto> history = projectDao.getRevisionHistory(user, project.getId(), null, null);
		return history != null ? history.getList() : Collections.<ProjectDto> emptyList();
	}

	public String transformToHtml(HttpServletRequest request, ProjectDto project, String markup) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		String html = "";
		if (project != null && StringUtils.isNotBlank(markup)) {
			html = wikiMarkupProcessor.transformToHtml(request, markup, "W", true, false, project, null, user, request.getLocale());
		}
		return html;
	}

	/**
	 * Wiki to html conversion.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wiki2html", method = RequestMethod.POST, produces = "text/html; charset=UTF-8")
	public @ResponseBody String transformProjectMarkupToHtml(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @RequestBody String markup) {
		return transformToHtml(request, getProject(request, projIdOrName), markup);
	}

	/**
	 * Returns all project permissions.
	 */
	@RequestMapping(value = "/project/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<ProjectPermission> getProjectPermissions(HttpServletRequest request) {
		return EnumSet.allOf(ProjectPermission.class);
	}

	/**
	 * Returns the project permission identified by its id or name.
	 */
	@RequestMapping(value = "/project/permission/{permissionIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView
	public ProjectPermission getProjectPermission(HttpServletRequest request, @PathVariable("permissionIdOrName") String permissionIdOrName) {
		ProjectPermission permission = null;

		if ((permissionIdOrName = StringUtils.trimToNull(permissionIdOrName)) != null) {
			Integer permissionId = null;
			try {
				permissionId = Integer.valueOf(permissionIdOrName);
			} catch (Throwable ex) {
				permissionId = null;
			}
			permission = RequestViewParameterHandler.resolveEntityPermission(ProjectPermission.class, permissionId, permissionIdOrName, request.getLocale(), ControllerUtils.getMessageSource(request));
		}
		if (permission == null) {
			throw new ResourceNotFoundException("/project/permission/" + permissionIdOrName);
		}
		return permission;
	}

	@RequestMapping(value = "/project/role/schema", method = RequestMethod.GET)
	@ResponseView("ProjectRoleDetails")
	public Class<ProjectManager.ProjectRoleImpl> describeProjectRole(HttpServletRequest request) {
		return ProjectManager.ProjectRoleImpl.class;
	}

	@RequestMapping(value = "/project/role/history/schema", method = RequestMethod.GET)
	@ResponseView("ProjectMemberRoleHistory")
	public Class<ArtifactDto> describeProjectMemberRoleHistory(HttpServletRequest request) {
		return ArtifactDto.class;
	}

	/**
	 * Returns the defined user roles for the specified project.
	 *
	 * @param request
	 *            the current request, used to localize the role names
	 * @param projectId
	 *            the id of the project
	 * @return the localized roles defined in the specified project
	 */
	@RequestMapping(value = "/proj/ajax/definedRoles.spr", method = RequestMethod.GET)
	@ResponseView("DescribeableDto")
	public List<RoleDto> getDefinedRoles(HttpServletRequest request, @RequestParam("proj_id") Integer projectId) {
		return new RoleDecorator(request).localize(projectManager.getDefinedRoles(projectId), true);
	}

	/**
	 * Returns defined project roles.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/roles", method = RequestMethod.GET)
	@ResponseView("ProjectRoleOverview")
	public List<ProjectRole> getProjectRoles(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) throws AccessRightsException {
		ProjectDto project = getProject(request, projIdOrName);
		UserDto user = checkUserIsProjectAdministrator(request, project);

		List<ProjectRole> roles = projectManager.getProjectRoles(user, project.getId());
		return roles;
	}

	/**
	 * Converts the specified status to a membership status code, or to null for any status.
	 *
	 * @param status
	 *            a code or name of the selected membership status.
	 */
	public Integer getMembershipStatus(Locale locale, String status, Integer defaultStatus) {
		Integer result = defaultStatus;
		if ((status = StringUtils.trimToNull(status)) != null) {
			if (StringUtils.isNumeric(status)) {
				result = Integer.valueOf(status);
			} else {
				final String localAny = projectManager.getText(locale, "project.member.status.Any", "Any");
				final String englishAny = projectManager.getText(Locale.ENGLISH, "project.member.status.Any", "Any");
				if (StringUtils.equalsIgnoreCase(status, localAny) || StringUtils.equalsIgnoreCase(status, englishAny)) {
					result = null; // any status
				} else {
					for (int i = 0; i <= ProjectDao.MEMBERSHIP_ACCEPTED; ++i) {
						String localStatus = projectManager.getText(locale, "project.member.status." + i, "");
						String englishStatus = projectManager.getText(Locale.ENGLISH, "project.member.status." + i, "");
						if (StringUtils.equalsIgnoreCase(status, localStatus) || StringUtils.equalsIgnoreCase(status, englishStatus)) {
							result = Integer.valueOf(i);
							break;
						}
					}
				}
			}
		}
		return result;
	}

	@RequestMapping(value = "/project/{projIdOrName}/roles/members", method = RequestMethod.GET)
	@ResponseView("ProjectRoleMembers")
	public Set<Map.Entry<RoleDto, List<? extends Principal>>> getProjectRoleMember(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
					@RequestParam(value = "status", required = false) String status) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = getProject(request, projIdOrName);
		if (!projectManager.hasUserPermission(user, project, new EntityPermission[] {ProjectPermission.member_role_view})) {
			throw new AccessRightsException(projectManager.getText(request, "project.members.permission.denied", null, (user != null ? user.getName() : "--")));
		}
		Map<RoleDto, List<? extends Principal>> result = projectManager.getProjectRoleMembers(user, project, null, getMembershipStatus(request.getLocale(), status, ProjectDao.MEMBERSHIP_ACCEPTED));
		return result.entrySet();
	}

	/**
	 * Returns members and their role history that ever
	 * belonged to the members of the specified project.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/roles/members/history", method = RequestMethod.GET)
	@ResponseView("ProjectRoleMemberHistory")
	public Set<Map.Entry<RoleDto, Set<Map.Entry<? extends Principal, List<ArtifactDto>>>>> getProjectRoleMembersHistory(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = getProject(request, projIdOrName);

		final Map<RoleDto, Map<? extends Principal, List<ArtifactDto>>> found = projectManager.getProjectRoleMembersHistory(user, project);
		final Map<RoleDto, Set<Map.Entry<? extends Principal, List<ArtifactDto>>>> result = new LinkedHashMap<RoleDto, Set<Map.Entry<? extends Principal, List<ArtifactDto>>>>(found.size());
		for (Map.Entry<RoleDto, Map<? extends Principal, List<ArtifactDto>>> entry: found.entrySet()) {
			result.put(entry.getKey(), entry.getValue().entrySet());
		}
		return result.entrySet();
	}

	@RequestMapping(value = "/project/{projIdOrName}/members", method = RequestMethod.GET)
	@ResponseView("ProjectMembers")
	public Set<Map.Entry<UserDto, Set<RoleDto>>> getProjectMembers(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
					@RequestParam(value = "direct", required = false) Boolean direct) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = getProject(request, projIdOrName);
		if (!projectManager.hasUserPermission(user, project, new EntityPermission[] {ProjectPermission.members_view})) {
			// just ordinary user without extra permissions!!!
			throw new AccessRightsException();
		}

		final Map<UserDto, Set<RoleDto>> members = projectManager.findMembersAndRoles(project, null, null, !Boolean.TRUE.equals(direct));

		// member roles are hidden for ordinary users!!!
		if (!projectManager.hasUserPermission(user, project, new EntityPermission[] {ProjectPermission.member_role_view})) {
			for (Map.Entry<UserDto, Set<RoleDto>> member: members.entrySet()) {
				member.setValue(null);
			}
		}
		return members.entrySet();
	}

	@RequestMapping(value = "/project/{projIdOrName}/members/history", method = RequestMethod.GET)
	@ResponseView("ProjectMembersRoleHistory")
	public Set<Map.Entry<Principal, Set<Map.Entry<RoleDto, List<ArtifactDto>>>>> getProjectMembersRoleHistory(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = getProject(request, projIdOrName);

		final Map<RoleDto, Map<? extends Principal, List<ArtifactDto>>> found = projectManager.getProjectRoleMembersHistory(user, project);
		final Map<Principal, Map<RoleDto, List<ArtifactDto>>> history = new TreeMap<Principal, Map<RoleDto, List<ArtifactDto>>>(new Comparator<Principal>() {

					@Override
					public int compare(Principal member1, Principal member2) {
						return NamedDto.compareString(member1.getName(), member2.getName());
					}
				});

		for (Map.Entry<RoleDto, Map<? extends Principal, List<ArtifactDto>>> role: found.entrySet()) {
			for (Map.Entry<? extends Principal, List<ArtifactDto>> member: role.getValue().entrySet()) {
				Map<RoleDto, List<ArtifactDto>> roles = history.get(member.getKey());
				if (roles == null) {
					history.put(member.getKey(), roles = new TreeMap<RoleDto, List<ArtifactDto>>());
				}
				roles.put(role.getKey(), member.getValue());
			}
		}
		final Map<Principal, Set<Map.Entry<RoleDto, List<ArtifactDto>>>> result = new LinkedHashMap<Principal, Set<Map.Entry<RoleDto, List<ArtifactDto>>>>(history.size());
		for (Map.Entry<Principal, Map<RoleDto, List<ArtifactDto>>> entry: history.entrySet()) {
			result.put(entry.getKey(), entry.getValue().entrySet());
		}
		return result.entrySet();
	}

	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ProjectRole createProjectRole(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("roleIdOrName") String roleIdOrName, @RequestView Set<ProjectPermission> permissions) throws AccessRightsException, ChangeVetoedException {
		ProjectDto project = getProject(request, projIdOrName);
		UserDto user = checkUserIsProjectAdministrator(request, project);

		RoleDto role = getRole(request, roleIdOrName);
		ProjectRole result = projectManager.createRole(user, project, role, null, permissions, null, new ActionData<>(request));
		return result;
	}

	@RequestMapping(value = "/project/{projIdOrName}/role/{templateIdOrName}/clone/{roleIdOrName:.+}", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ProjectRole cloneProjectRole(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName,
			@PathVariable("templateIdOrName") String templateIdOrName, @PathVariable("roleIdOrName") String roleIdOrName, @RequestView Set<ProjectPermission> permissions) throws AccessRightsException, ChangeVetoedException {
		ProjectRole template = getProjectRole(request, projIdOrName, templateIdOrName);
		ProjectDto project = template.getProject();
		UserDto user = checkUserIsProjectAdministrator(request, project);

		RoleDto role = getRole(request, roleIdOrName);
		ProjectRole result = projectManager.createRole(user, project, role, template.getShortDescription(), permissions, template.getType(), new ActionData<>(request));
		return result;
	}

	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.PUT)
	@ResponseView
	public void updateProjectRole(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("roleIdOrName") String roleIdOrName, @RequestView Set<ProjectPermission> permissions) throws AccessRightsException, ChangeVetoedException {
		ProjectRole subject = getProjectRole(request, projIdOrName, roleIdOrName);
		ProjectDto project = subject.getProject();
		UserDto user = checkUserIsProjectAdministrator(request, project);
		projectManager.updateRole(user, project, subject.getType(), null, permissions, new ActionData<>(request));
	}

	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteProjectRole(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException, ChangeVetoedException {
		ProjectRole subject = getProjectRole(request, projIdOrName, roleIdOrName);
		ProjectDto project = subject.getProject();
		UserDto user = checkUserIsProjectAdministrator(request, project);
		projectManager.deleteRole(user, project, subject.getType(), new ActionData<>(request));
	}

	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName:.+}", method = RequestMethod.GET)
	@ResponseView("ProjectRoleDetails")
	public ProjectRole getProjectRole(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("roleIdOrName") String roleIdOrName) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = getProject(request, projIdOrName);
		RoleDto role = getRole(request, roleIdOrName);

		ProjectRole result = projectManager.getProjectRole(user, project.getId(), role.getId());
		if (result == null) {
			throw new ResourceNotFoundException("/project/" + projIdOrName + "/role/" + roleIdOrName);
		}
		return result;
	}

	/**
	 * Returns the change history of the specified project role.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/history", method = RequestMethod.GET)
	@ResponseView("ProjectRoleDetails")
	public List<ProjectRole> getProjectRoleHistory(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
		ProjectRole projectRole = getProjectRole(request, projIdOrName, roleIdOrName);
		UserDto user = checkUserIsProjectAdministrator(request, projectRole.getProject());

		return projectManager.getProjectRoleHistory(user, projectRole);
	}

	/**
	 * Returns the permissions of the specified project role.
	 */
	@RequestMapping(value = "/project/{projIdOrName}/role/{roleIdOrName}/permissions", method = RequestMethod.GET)
	@ResponseView
	public Set<ProjectPermission> getProjectRolePermissions(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName, @PathVariable("roleIdOrName") String roleIdOrName) throws AccessRightsException {
		ProjectRole projectRole = getProjectRole(request, projIdOrName, roleIdOrName);
		checkUserIsProjectAdministrator(request, projectRole.getProject());
		return projectRole.getPermissions();
	}

}
