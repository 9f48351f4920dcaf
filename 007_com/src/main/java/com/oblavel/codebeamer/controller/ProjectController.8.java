package com.oblavel.codebeamer.controller;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.UserComparator;
import com.oblavel.codebeamer.taglib.UserLink;
import java.io.IOException;
import java.security.Principal;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.util.HtmlUtils;

@Controller
public class ProjectController extends AbstractJsonController {

    @Autowired
    private ProjectManager projectManager;

    @Autowired
    private ArtifactDao artifactDao;

    @Autowired
    private UserManager userManager;

    @Autowired
    private UserDao userDao;

    @Autowired
    private RoleDaoImpl roleDao;

    @RequestMapping(value = "/proj/members.spr", method = RequestMethod.GET)
	public String showMembers(HttpServletRequest request,
			@RequestParam("proj_id") Integer projectId,
			@RequestParam(value = "role_id", required = false) Integer roleId,
			@RequestParam(value = "status_id", required = false) Integer statusId,
        	@RequestParam(value = "layout", required = false) String memberLayout,
            @RequestParam(value = "memberFilter", required = false) String memberFilter,
			Model model) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);

		ProjectDto project = cache.getProject(projectId);
		if (!cache.hasPermission(project, ProjectPermission.members_view)) {
			throw new AccessRightsException(projectManager.getText(request, "project.members.permission.denied", null, user != null ? user.getName()
					: "--"));
		}
		// Only members_admin may choose which membership status to list; everyone else, and any
		// request without status_id, sees accepted members only. A negative status_id from an
		// admin clears the filter, so members of every status are listed.
		if (statusId == null || !cache.hasPermission(project, ProjectPermission.members_admin)) {
			statusId = ProjectDao.MEMBERSHIP_ACCEPTED;
		} else if (statusId < 0) {
			statusId = null;
		}

		Map<Integer, Map<ReferenceDto<?>, Integer>> roleMembers = addRoleInfo(request.getLocale(), model, user, project, statusId, false);
        if (memberLayout == null) {
            memberLayout = "settings";
        }
        if (StringUtils.equalsIgnoreCase(memberLayout, "vcard")) {
    		UserComparator sorter = new UserComparator();
    		Map<RoleDto, List<? extends Principal>> membersPerRole = new LinkedHashMap<RoleDto, List<? extends Principal>>(roleMembers.size());
    		// A role_id that is not among the listed roles is ignored, and all roles are shown,
    		// each with its own member list.
    		if (roleId != null && roleMembers.containsKey(roleId)) {
    			membersPerRole.put(roleDao.findById(roleId), userManager.resolvePrincipals(user, roleMembers.get(roleId).keySet(), memberFilter, sorter));
    		} else {
    			for (Map.Entry<Integer, Map<ReferenceDto<?>, Integer>> role: roleMembers.entrySet()) {
    				membersPerRole.put(roleDao.findById(role.getKey()), userManager.resolvePrincipals(user, role.getValue().keySet(), memberFilter, sorter));
    			}
    		}

    		// TreeSet keeps the group ids unique and sorted, even when a group holds several
    		// roles.
    		Set<Integer> memberGroupIds = new TreeSet<Integer>();
    		for (List<? extends Principal> members: membersPerRole.values()) {
    			for (Principal member: members) {
    				if (member instanceof UserGroup) {
    					memberGroupIds.add(((UserGroup)member).getId());
    				}
    			}
    		}

    		Map<Integer, Set<Integer>> groupMembers = userDao.getGroupMembers(memberGroupIds);
    		Map<Integer, Integer> groupMemberCount = new HashMap<Integer, Integer>(memberGroupIds.size());
    		for (Integer memberGroupId: memberGroupIds) {
    			Set<Integer> memberIds = groupMembers.get(memberGroupId);
    			// Groups with no entry in groupMembers are counted as 0 members, so the view never
    			// receives a null count.
    			groupMemberCount.put(memberGroupId, memberIds != null ? memberIds.size() : 0);
    		}
    		model.addAttribute("membersPerRole", membersPerRole.entrySet());
    		model.addAttribute("groupMemberCount", groupMemberCount);
        } else if (StringUtils.equalsIgnoreCase(memberLayout, "list")) {
            // Sort and page state come from the request; without a stored sort criterion the list
            // is sorted by name in ascending order.
            PaginatedDtoList<? extends Principal> page = ControllerUtils.getCurrentPage(request, 100);
            if (StringUtils.isBlank(page.getSortCriterion())) {
                page.setSortCriterion("name");
                page.setSortDirection(SortOrderEnum.ASCENDING);
            }

            // The comparator sorts in descending order only when the page's sort direction is
            // DESCENDING.
            List<? extends Principal> members = userManager.resolvePrincipals(user, getMembers(roleMembers, roleId), memberFilter, new UserComparator(page.getSortCriterion(), SortOrderEnum.DESCENDING.equals(page.getSortDirection())));
            page = PaginatedDtoList.getPage(members, page);
            ControllerUtils.setCurrentPage(request, page);
            model.addAttribute("members", page);
        } else {
    		List<? extends Principal> members = userManager.resolvePrincipals(user, getMembers(roleMembers, roleId), memberFilter, new UserComparator("name", false));
    		Map<Integer, UserGroup> groups = new LinkedHashMap<Integer, UserGroup>(16);
    		Map<Integer, UserDto> users = new LinkedHashMap<Integer, UserDto>(members.size());

    		for (Principal member: members) {
    			if (member instanceof UserGroup) {
    				UserGroup group = (UserGroup)member;
    				groups.put(group.getId(), group);
    			} else if (member instanceof UserDto) {
    				UserDto _user = (UserDto)member;
    				users.put(_user.getId(), _user);
    			}
    		}

    		Map<Integer, Map<Integer, ArtifactDto>> groupAssocs = new LinkedHashMap<Integer, Map<Integer, ArtifactDto>>(groups.size());
    		Map<Integer, List<RoleDto>> groupRoles = new LinkedHashMap<Integer, List<RoleDto>>(groups.size());
    		Map<Integer, Map<Integer, ArtifactDto>> userAssocs = new LinkedHashMap<Integer, Map<Integer, ArtifactDto>>(users.size());
    		Map<Integer, List<RoleDto>> userRoles = new LinkedHashMap<Integer, List<RoleDto>>(users.size());

    		for (Map.Entry<ReferenceDto<?>, Map<Integer, ArtifactDto>> entry : projectManager.getMemberRoleAssociations(roleMembers).entrySet()) {
    			ReferenceDto<?> member = entry.getKey();
    			Map<Integer, ArtifactDto> assocs = entry.getValue();
    			List<RoleDto> roles = roleDao.findById(assocs.keySet());

    			// A member reference counts as a group only when its type is ARTIFACT_TYPE and it
    			// survived the filter in members. Filtered-out members get no roles or
    			// associations in the model.
    			if (EntityCache.ARTIFACT_TYPE.equals(member.getTypeId()) && groups.containsKey(member.getId())) {
    				groupAssocs.put(member.getId(), assocs);
    				groupRoles.put(member.getId(), roles);
    			} else if (EntityCache.USER_TYPE.equals(member.getTypeId()) && users.containsKey(member.getId())) {
    				userAssocs.put(member.getId(), assocs);
    				userRoles.put(member.getId(), roles);
    			}
    		}

    		Map<Integer, String> userLinks = new LinkedHashMap<Integer, String>(users.size());
    		for(Map.Entry<Integer, UserDto> entry: users.entrySet()) {
    			// Each link is written on its own, so a user whose link cannot be written is left
    			// out of userLinks and the rest are still rendered.
    			try {
    				userLinks.put(entry.getKey(), UserLink.write(request, null, entry.getValue()));
    			} catch (IOException ex) {
    				// no link for this user
    			}
    		}

    		model.addAttribute("userGroups", groups);
    		model.addAttribute("userGroupRoles", groupRoles);
    		model.addAttribute("userGroupAssocs", groupAssocs);
    		model.addAttribute("userGroupTypeId", EntityCache.ARTIFACT_TYPE);

    		model.addAttribute("users", users);
    		model.addAttribute("userLinks", userLinks);
    		model.addAttribute("userRoles", userRoles);
    		model.addAttribute("userAssocs", userAssocs);
    		model.addAttribute("userTypeId", EntityCache.USER_TYPE);
    		model.addAttribute("assocStatusRejectedId", ProjectDao.MEMBERSHIP_REJECTED);

            model.addAttribute("editMemberRoleUrl", "/proj/editMemberRoles.spr?proj_id=" + project.getId());
            model.addAttribute("removeRoleUrl", "/proj/admin/deleteRoleFromMembersPage.spr?proj_id=" + project.getId());
        }

		model.addAttribute("project", project);
		model.addAttribute("roleId", roleId);
		model.addAttribute("statusId", statusId);
		model.addAttribute("memberFilter", memberFilter);
        model.addAttribute("memberLayout", memberLayout);
		model.addAttribute("memberStatus", memberStatus);

		model.addAttribute("canViewRoles", cache.hasPermission(project, ProjectPermission.member_role_view));
		model.addAttribute("canViewMembers", cache.hasPermission(project, ProjectPermission.members_view));
		model.addAttribute("canAdminMembers", cache.hasPermission(project, ProjectPermission.members_admin));
        model.addAttribute("isProjectAdmin", cache.hasPermission(project, ProjectPermission.project_admin));
		model.addAttribute("canViewCompany", cache.hasPermission(UserPermission.account_company_view));
		model.addAttribute("canViewEmail", cache.hasPermission(UserPermission.account_email_view));
		model.addAttribute("canViewPhone", cache.hasPermission(UserPermission.account_phone_view));
		model.addAttribute("canViewAddress", cache.hasPermission(UserPermission.account_address_view));
		model.addAttribute("canViewGroups", cache.hasPermission(UserPermission.account_role_view));
		// isDisabled() returns a Boolean; comparing with Boolean.TRUE treats null as enabled.
		model.addAttribute("projectIsDisabled", Boolean.valueOf(Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted()));
		model.addAttribute("projectAdmins", getProjectAdmins(project));
        return "/admin/project/members.jsp";
    }

    private Map<Integer, UserDto> getProjectAdmins(ProjectDto project) {
        Map<Integer, Set<UserDto>> administratorUsers = projectManager.findAdministratorUsers(Collections.singletonList(project));
        Map<Integer, UserDto> projectAdmins = new HashMap<>();
        // Assumes findAdministratorUsers returns an entry for this project id; a missing entry
        // would make this loop throw a NullPointerException.
        for (UserDto admin : administratorUsers.get(project.getId())) {
            projectAdmins.put(admin.getId(), admin);
        }
        return projectAdmins;
    }

    private Set<ReferenceDto<?>> getMembers(Map<Integer, Map<ReferenceDto<?>, Integer>> roleMembers, Integer roleId) {
        Set<ReferenceDto<?>> result = null;
        // With a known roleId the returned set is a view of the role's key set, not a copy.
        // Otherwise members holding several roles are merged into a new set and appear once.
        if (roleId != null && roleMembers.containsKey(roleId)) {
            result = roleMembers.get(roleId).keySet();
        } else {
            result = new HashSet<>(128);
            for (Map<ReferenceDto<?>, Integer> role: roleMembers.values()) {
                result.addAll(role.keySet());
            }
        }
        return result;
    }
    /**
	 * Open a popup to request membership on the given project.
	 *
	 * @param join if 'true' then this is a join request, if 'false' then your request will be to be taken off the project; if missing, a join
	 *        request is assumed
	 */
	@RequestMapping(value = "/proj/applyMembership.spr", method = RequestMethod.GET)
	public String applyForProjectMembership(HttpServletRequest request,
			@RequestParam("targetProjectId") Integer projectId,
			@RequestParam(value = "join", required = false) Boolean join,
			Model model) {
		// The referer header is read on the first GET so that the POST can return the user to the
		// page that opened the popup.
		final String referer = request.getHeader("referer");
		return applyForProjectMembership(request, projectId, join, referer, model);
	}

	private String applyForProjectMembership(HttpServletRequest request, Integer projectId, Boolean join, final String referrer, Model model) {
		ProjectDto project = projectManager.findById(null, projectId);
		// This page is still shown when the project cannot be joined; the error message is added
		// and the popup displays it. The project may be null here.
		if (project == null || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted()) {
			GlobalMessages.getLocalMessages(request).error("error.project.closed");
		} else if (StringUtils.equalsIgnoreCase(project.getPropagation(), "A")
				|| StringUtils.equalsIgnoreCase(project.getPropagation(), "*")) {
			// Open projects ("A" or "*") still need a default member role, because that role is
			// the one requested or assigned on join.
			if (project.getDefaultMemberRoleId() == null) {
				GlobalMessages.getLocalMessages(request).error("error.project.no.join.role");
			}
		} else {
			GlobalMessages.getLocalMessages(request).error("error.project.cannot.join");
		}

		model.addAttribute("referrer", referrer);
		model.addAttribute("project", project);
		model.addAttribute("join", join != null ? join : true);
		return "/admin/project/applyMembership.jsp";
	}

	/**
	 * Processes the request to join a project.
	 *
	 * @param join if 'false' then the user leaves the project
	 * @param referrer address to go back to
	 * @param comment comment of the request, required
	 */
	@RequestMapping(value = "/proj/applyMembership.spr", method = RequestMethod.POST)
	public String submitProjectMembership(HttpServletRequest request,
			@RequestParam("targetProjectId") Integer projectId,
			@RequestParam(value = "join", required = false) Boolean join,
			@RequestParam(value = "referrer", required = false) String referrer,
			@RequestParam(value = "comment", required = false) String comment,
			Model model) {

		// A request with a _cancel parameter skips all processing and only closes the popup.
		if (request.getParameter("_cancel") == null) {
			UserDto user = ControllerUtils.getCurrentUser(request);
			ProjectDto project = projectManager.findById(null, projectId);
			// The comment is required for both join and leave requests. A missing comment redraws
			// the popup with an error and keeps the original referrer.
			if (StringUtils.isEmpty(comment)) {
				GlobalMessages.getLocalMessages(request).error("error.project.no.comment");
				return applyForProjectMembership(request, projectId, join, referrer, model);
			} else if (Boolean.FALSE.equals(join)) {
				// a request to leave the project
				leaveProject(request, projectId, referrer, comment, model);
			} else if (project == null || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted()) {
				GlobalMessages.getLocalMessages(request).error("error.project.closed");
			} else if (!StringUtils.equalsIgnoreCase(project.getPropagation(), "A")
					&& !StringUtils.equalsIgnoreCase(project.getPropagation(), "*")) {
				GlobalMessages.getLocalMessages(request).error("error.project.cannot.join");
			} else if (project.getDefaultMemberRoleId() == null) {
				GlobalMessages.getLocalMessages(request).error("error.project.no.join.role");
			} else {
				try {
					ActionData options = new ActionData(request);
					options.setComment(StringUtils.trimToNull(comment));

					// Propagation "*" joins at once with the default member role and skips the
					// permission check, because the applicant is not yet a member. Propagation "A"
					// only files a join request that waits for approval.
					if (StringUtils.equalsIgnoreCase(project.getPropagation(), "*")) {
						// auto join: the default member role is assigned at once
						options.setData(EnumSet.of(ProjectManager.ActionOptions.NO_PERMISSION_CHECK));
						projectManager.setProjectMemberRoles(user, project, user, Collections.singletonList(project.getDefaultMemberRoleId()), options);
						projectManager.firePostJoinRequested(user, request, project, "Auto Join\n\n" + comment);
						return "redirect:" + project.getUrlLink();
					} else {
						projectManager.addJoinRequestForApproval(user, project, options);
						GlobalMessages.getLocalMessages(request).info("project.browser.join.request.sent.message");
					}
				} catch (Exception ex) {
					GlobalMessages.getLocalMessages(request).warn(HtmlUtils.htmlEscape(ex.getMessage()));
				}
			}
		}

		// Close popup
		return closePopupAndGoBackToReferrerOrProject(request, referrer, projectId);
	}

	/**
	 * Accept or reject a project member's application for a given role.
	 *
	 * @param roleId application role
	 * @param memberTypeId type of the applicant, EntityCache.ARTIFACT_TYPE for a group, otherwise a user
	 * @param memberId application maker's id
	 * @param accept whether to accept the application ('true') or reject it ('false')
	 * @throws AccessRightsException if the user has no sufficient permissions
	 */
	@RequestMapping(value = "/proj/approveMembership.spr", method = RequestMethod.GET)
	public String approveProjectMembership(HttpServletRequest request,
			@RequestParam("proj_id") Integer projectId,
			@RequestParam("role_id") Integer roleId,
			@RequestParam(value = "member_type", required = false) Integer memberTypeId,
			@RequestParam("member_id") Integer memberId,
			@RequestParam("accept") boolean accept,
			Model model) throws AccessRightsException {

		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);

		ProjectDto project = cache.getProject(projectId);
		if (!cache.hasPermission(project, ProjectPermission.members_admin)) {
			throw new AccessRightsException(projectManager.getText(request, "proj.admin.permission.denied", user != null ? user.getName() : "--"));
		}

		// The member type picks the lookup: ARTIFACT_TYPE looks up a user group, and any other
		// value or a missing type looks up a user.
		Principal member = EntityCache.ARTIFACT_TYPE.equals(memberTypeId) ? userManager.getUserGroup(memberId) : cache.getUser(memberId);
		if (member == null) {
			throw new IllegalArgumentException("Illegal member specification");
		}
		ProjectRole projectRole = projectManager.getProjectRole(user, projectId, roleId);
		if (projectRole == null) {
			throw new IllegalArgumentException("Illegal project role");
		}

		model.addAttribute("project", project);
		model.addAttribute("role", projectRole.getType());
		model.addAttribute("member", member);
		model.addAttribute("isGroup", (member instanceof UserGroup));
		model.addAttribute("accept", accept);
		// Values already on the model (for example, after a failed POST) take priority over the
		// defaults.
		if (!model.containsAttribute("referrer")) {
			model.addAttribute("referrer", request.getHeader("referer"));
		}
		if (!model.containsAttribute("comment")) {
			model.addAttribute("comment", "");
		}
		return "/admin/project/approveMembership.jsp";
	}

	/**
	 * Accept or reject a project member's application.
	 *
	 * @param roleId application role
	 * @param memberTypeId type of the application maker, EntityCache.ARTIFACT_TYPE for a group, otherwise a user
	 * @param memberId application maker's id
	 * @param referrer address to redirect back the user on commit
	 * @param comment a comment to put on the application in any case
	 * @throws AccessRightsException if the user has no sufficient permissions
	 */
	@RequestMapping(value = "/proj/approveMembership.spr", method = RequestMethod.POST)
	public String acceptProjectMembership(HttpServletRequest request,
			@RequestParam("proj_id") Integer projectId,
			@RequestParam("role_id") Integer roleId,
			@RequestParam(value = "member_type", required = false) Integer memberTypeId,
			@RequestParam("member_id") Integer memberId,
			@RequestParam("accept") boolean accept,
			@RequestParam(value = "referrer", required = false) String referrer,
			@RequestParam(value = "comment", required = false) String comment,
			Model model) throws AccessRightsException {
		if (request.getParameter("_cancel") == null) {

			UserDto user = ControllerUtils.getCurrentUser(request);
			EntityCache cache = EntityCache.getInstance(user);

			ProjectDto project = cache.getProject(projectId);
			if (!cache.hasPermission(project, ProjectPermission.members_admin)) {
				throw new AccessRightsException(projectManager.getText(request, "proj.admin.permission.denied", user != null ? user.getName() : "--"));
			}

			Principal member = EntityCache.ARTIFACT_TYPE.equals(memberTypeId) ? userManager.getUserGroup(memberId) : cache.getUser(memberId);
			if (member == null) {
				throw new IllegalArgumentException("Illegal member specification");
			}
			ProjectRole projectRole = projectManager.getProjectRole(user, projectId, roleId);
			if (projectRole == null) {
				throw new IllegalArgumentException("Illegal project role");
			}

			// memberTypeId may be null for a user; the reference uses it exactly as given.
			ReferenceDto<ReferableDto> memberRef = new ReferenceDto<ReferableDto>(memberTypeId, memberId);
			Map<Integer, ArtifactDto> roleAssocs = (Map) projectManager.getProjectMemberAssociations(projectId, Collections.singletonList(memberRef)).get(memberRef);
			ArtifactDto application = roleAssocs != null ? roleAssocs.get(projectRole.getId()) : null;

			// Only a pending application is decided; if the association is missing, has no status
			// or is no longer submitted (already accepted or rejected), nothing is changed and the
			// popup just closes.
			if (application != null && application.getStatus() != null && ProjectDao.MEMBERSHIP_SUBMITTED.equals(application.getStatus().getId())) {
				try {
					if (accept) {
						// the applied role plus the roles already accepted
						Set<Integer> roles = new TreeSet<Integer>();
						for (Map.Entry<Integer, ArtifactDto> roleAssoc: roleAssocs.entrySet()) {
							ArtifactDto assoc = roleAssoc.getValue();
							if (IdentifiableDto.equals(assoc, application) || (assoc.getStatus() != null && ProjectDao.MEMBERSHIP_ACCEPTED.equals(assoc.getStatus().getId()))) {
								roles.add(roleAssoc.getKey());
							}
						}
						projectManager.setProjectMemberRoles(user, project, member, roles, new ActionData(comment, null, request));
						if (member instanceof UserDto) {
							projectManager.firePostJoinAccepted(user, request, project, comment, (UserDto) member);
						}
					} else {
						// The status, modifier and comment are set on a clone, so the object in
						// roleAssocs is not modified before artifactDao.update runs.
						application = application.clone();
						application.setLastModifiedBy(user);
						application.setStatus(new ArtifactStatusDto(ProjectDao.MEMBERSHIP_REJECTED, null));
						application.setComment(StringUtils.trimToNull(comment));
						artifactDao.update(application, null);
						if (member instanceof UserDto) {
							projectManager.firePostJoinRejected(user, request, project, comment, (UserDto) member);
						}
					}
				} catch (Exception ex) {
					// On failure the entered comment and referrer are put on the model before the
					// form is redrawn; approveProjectMembership keeps existing "comment" and
					// "referrer" attributes instead of replacing them with an empty comment and
					// the current referer header.
					GlobalMessages.getLocalMessages(request).error(ex);

					model.addAttribute("comment", comment);
					model.addAttribute("referrer", referrer);
					return approveProjectMembership(request, projectId, roleId, memberTypeId, memberId, accept, model);
				}
			}
		}

		return closePopupAndGoBackToReferrerOrProject(request, referrer, projectId);
	}
}
