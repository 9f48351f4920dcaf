package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.saas.SaasCommand;
import com.oblavel.codebeamer.controller.saas.SaasManager;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.UserComparator;
import com.oblavel.codebeamer.utils.LazyList;
import com.oblavel.codebeamer.utils.URLCoder;
import java.security.Principal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import org.apache.commons.collections.FactoryUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ProjectController extends AbstractJsonController {
	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private ProjectDao projectDao;

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private UserManager userManager;

	@Autowired
	private UserDao userDao;

	@Autowired
	private EntityReferenceResolver entityReferenceResolver;

	@Autowired
	private SaasManager saasManager;



	/**
	 * Returns the view that closes the current popup window and goes back to the referrer URL.
	 * In case the referrer URL is empty, it goes back to the project members page, or to the browse projects page
	 * if there is no project.
	 *
	 * @param request
	 * @param referrer
	 * @param projectId
	 *
	 * @return
	 */
	public String closePopupAndGoBackToReferrerOrProject(HttpServletRequest request, String referrer, Integer projectId) {
		String target = getBackURL(request, referrer, projectId);
		// The target is URL-encoded because it becomes the value of a query parameter of the
		// close-popup page.
		return "/menu/closeInlinePopup.jsp?targetURL=" + URLCoder.encode(target);
	}

	/**
	 * Calculate back URL.
	 *
	 * @param request {@link HttpServletRequest}
	 * @param referrer referrer URL parameter
	 * @param projectId project ID
	 * @return back URL
	 */
	private String getBackURL(HttpServletRequest request, String referrer, Integer projectId) {
		// The referrer is passed through safeReferrerURL first; a blank result falls back to a
		// fixed page.
		String target = ControllerUtils.safeReferrerURL(referrer, request);
		if (StringUtils.isBlank(target)) {
			// Without a project the browse page is used, otherwise the project's members page,
			// e.g. "/proj/members.spr?proj_id=42".
			target = (projectId == null) ? "/projects/browse.spr" : "/proj/members.spr?proj_id=" + projectId;
		}
		return target;
	}





	/**
	 * Object containing the values entered into the Add Member form.
	 *
	 */
	public static class AddMembersCommand {
		/**
		 * The LazyList creates a new SaasCommand on demand when binding touches an index beyond
		 * the current size.
		 */
		private List<SaasCommand> inviteUsers = new LazyList<SaasCommand>(new ArrayList<SaasCommand>(7), FactoryUtils.instantiateFactory(SaasCommand.class));
		private String comment = "";

		public AddMembersCommand() {
			// Create default "Invite User" forms
			int size = 7;
			// Starts with seven empty invite forms so the page always shows that many rows.
			while (inviteUsers.size() < size) {
				inviteUsers.add(new SaasCommand());
			}
		}

		public List<SaasCommand> getInviteUsers() {
			return inviteUsers;
		}


		public void setInviteUsers(List<SaasCommand> inviteUsers) {
			this.inviteUsers = inviteUsers;
		}


		public String getComment() {
			return comment;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}


		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}





	}



	/**
	 * Renders the "Add Members" page where the project admin can assign roles to users and groups.
	 *
	 * @param request
	 * @param projectId
	 * @param roleId
	 * @param groupId
	 * @param referrer
	 * @param showParam
	 * @param command
	 * @param model
	 *
	 * @return
	 *
	 * @throws AccessRightsException If the current user does not have the permission to administer the project members.
	 */
	@RequestMapping(value = "/proj/addMembers.spr", method = RequestMethod.GET)
	public String showNewMembers(HttpServletRequest request,
	/* */@RequestParam("proj_id") Integer projectId,
	/* */@RequestParam(value = "role_id", required = false) Integer roleId,
	/* */@RequestParam(value = "groupId", required = false) Integer groupId,
	/* */@RequestParam(value = "referrer", required = false) String referrer,
	/* */@RequestParam(value = "showParam", required = false) String showParam,
	/* */AddMembersCommand command,
	/* */Model model)
			throws AccessRightsException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);
		final ProjectDto project = cache.getProject(projectId);
		if (!cache.hasPermission(project, ProjectPermission.members_admin)) {
			throw new AccessRightsException(projectManager.getText(request, "project.members.permission.denied",
					null,
					((user != null) ? user.getName() : "--")));
		}

		model.addAttribute("inviteOnly", saasManager.isSaasEnabled() && !saasManager.isSaasAdmin(user));

		final Set<Integer> existingMemberUserIds = new TreeSet<Integer>();
		final Set<Integer> existingMemberGroupIds = new TreeSet<Integer>();
		// The last argument is true when the current user is not in the project admin role; the
		// returned map is read as role id to member reference to value, and only the member
		// references are used below.
		final Map<Integer, Map<ReferenceDto<?>, Integer>> rolesAndMembers = addRoleInfo(request.getLocale(), model,
				user, project, ProjectDao.MEMBERSHIP_ACCEPTED,
				!cache.isUserInProjectAdminRole(projectId));

		if ((rolesAndMembers != null) && (rolesAndMembers.size() > 0)) {
			for (final Map<ReferenceDto<?>, Integer> memberAssocs : rolesAndMembers.values()) {
				if ((memberAssocs != null) && (memberAssocs.size() > 0)) {
					for (final ReferenceDto<?> member : memberAssocs.keySet()) {
						if ((member != null) && (member.getId() != null)) {
							// Any reference that is not a user type is treated as a group, so only
							// users and groups are expected as members here.
							if (EntityCache.USER_TYPE.equals(member.getTypeId())) {
								existingMemberUserIds.add(member.getId());
							} else {
								existingMemberGroupIds.add(member.getId());
							}
						}
					}
				}
			}
		}

		List<UserDto> users = null;
		List<UserGroup> groups;
		Map<Integer, Set<Integer>> groupMembers = Collections.emptyMap();
		// Groups are listed only when the license enables user groups and the user may view
		// account roles; otherwise groups stay empty and users come from findAll.
		if (userManager.getLicenseCode().isEnabled("userGroups") && cache.hasPermission(UserPermission.account_role_view)) {
			groups = userManager.getUserGroups();
			groupMembers = userDao.getGroupMembers(groups);
		} else {
			groups = Collections.emptyList();
		}

		if ((groups != null) && (groups.size() > 0)) {
			// Sort the groups by their localized names and count their members that are not yet project members.
			final Map<String, UserGroup> groupsByName = new TreeMap<String, UserGroup>(Collator.getInstance(request.getLocale()));
			final Map<Integer, Integer> groupMemberCounts = new HashMap<Integer, Integer>(groupMembers.size());
			for (final UserGroup group : groups) {
				Set<Integer> members = groupMembers.get(group.getId());
				if ((members != null) && (members.size() > 0)) {
					// Copies the group's member set before removing existing members, so the
					// shared groupMembers map still holds full member counts for the group labels
					// built later.
					members = new HashSet<Integer>(members);
					members.removeAll(existingMemberUserIds);
				}

				// A group with no recorded members, or whose members all already belong to the
				// project, gets a count of 0 rather than no entry.
				groupMemberCounts.put(group.getId(), (members != null) ? members.size() : 0);
				groupsByName.put(userManager.getText(request.getLocale(), "group." + group.getName() + ".label", group.getName()), group);
			}

			model.addAttribute("groups", groupsByName.values());
			model.addAttribute("groupMembers", groupMemberCounts);

			if (cache.hasPermission(UserPermission.account_role_view)) {
				final List<UserGroup> tempGroups = new ArrayList<UserGroup>(groupsByName.size());
				for (final UserGroup group : groupsByName.values()) {
					if (!existingMemberGroupIds.contains(group.getId())) {
						tempGroups.add(group);
					}
				}

				// From here on, groups only holds groups that are not yet members, in label order;
				// groupMemberCounts still covers every group.
				groups = tempGroups; // We don't need to offer groups that are already members!
			} else {
				groups = Collections.emptyList();
			}

			// A groupId that is not a known group key falls back to listing all users instead of
			// failing.
			if ((groupId != null) && groupMembers.containsKey(groupId)) {
				users = userDao.findById(user, groupMembers.get(groupId));
			} else {
				users = userDao.findAll();
			}
		} else {
			users = userDao.findAll();
		}


		// Only activated users can be added to the project roles!
		if (users.size() > 0) {
			final Iterator<UserDto> it = users.iterator();
			while (it.hasNext()) {
				final UserDto candidate = it.next();
				// A user is offered only if activated and not already a member through any role;
				// removal goes through the iterator so the list can be changed while it is walked.
				if (!candidate.isActivated() || existingMemberUserIds.contains(candidate.getId())) {
					it.remove();
				}
			}
			if (users.size() > 1) {
				Collections.sort(users, new UserComparator());
			}
		}


		final Map<String, String> candidates = new LinkedHashMap<String, String>(users.size());
		final Map<String, String> groupCandidates = new LinkedHashMap<String, String>(groups.size());
		for (final UserGroup group : groups) {
			final Set<Integer> members = groupMembers.get(group.getId());
			// Keys use a "5-" prefix for groups and candidate users use "1-", so the form can tell
			// the two kinds apart; the count shown is the group's total members, not the
			// not-yet-member count.
			groupCandidates.put("5-" + group.getId(), userManager.getText(request.getLocale(), "group." + group.getName() + ".label", group.getName()) + " (" + ((members != null) ? members.size() : 0) + ")");
		}
		for (final UserDto candidate : users) {
			final String realName = candidate.getRealName();
			// Entries read "name - real name", or just the name when no real name is set, e.g.
			// "jdoe - Jane Doe".
			candidates.put("1-" + candidate.getId(), ((realName != null) ? (candidate.getName() + " - " + realName) : candidate.getName()));
		}

		model.addAttribute("project", project);
		model.addAttribute("roleId", roleId);
		model.addAttribute("groupId", groupId);
		// An explicit referrer parameter wins; the HTTP Referer header is used only when the
		// parameter is null.
		model.addAttribute("referrer", StringUtils.defaultString(referrer, request.getHeader("referer")));
		model.addAttribute("groupCandidates", groupCandidates);
		model.addAttribute("showParam", showParam);
		// The candidates map is built before this check, and the group candidates are offered
		// regardless of which branch is taken here.
		if (candidates.size() >= 0) {
			model.addAttribute("tooManyCandidates", Boolean.TRUE);
		} else {
			model.addAttribute("candidates", candidates.entrySet());
		}

		if (cache.hasPermission(UserPermission.account_role_view)) {
			model.addAttribute("hasGroupViewPermission", Boolean.TRUE);
		}

		if (roleId != null) {
			model.addAttribute("selectedRoles", Collections.singletonMap(roleId, Boolean.TRUE));
		}
		if (!model.containsAttribute("comment")) {
			model.addAttribute("comment", "");
		}
		model.addAttribute("command", command);
		// Anyone may create accounts unless registration is set to "sysadmin", in which case
		// account_admin permission is required.
		final boolean canCreateNewAccount = !"sysadmin".equals(Config.getRegistration()) || cache.hasPermission(UserPermission.account_admin);
		model.addAttribute("canCreateNewAccount", canCreateNewAccount);
		pupulateLdapProperties(model, request);

		return "/admin/project/addOrInviteMembers.jsp";
	}



	/**
	 * Processes the submitted "Add Members" form: assigns the selected roles to the selected users and groups,
	 * or invites the entered users in SaaS mode.
	 *
	 * @param request
	 * @param projectId
	 * @param memberIds project's members (user or group) references
	 * @param roleIds role IDs
	 * @param groupId user group ID
	 * @param filter
	 * @param referrer
	 * @param showParam
	 * @param command
	 * @param model
	 *
	 * @return
	 *
	 * @throws AccessRightsException If the current user does not have the permission to administer the project members.
	 */
	@RequestMapping(value = "/proj/addMembers.spr", method = RequestMethod.POST)
	public String addNewMembers(HttpServletRequest request,
	/* */@RequestParam("proj_id") Integer projectId,
	/* */@RequestParam(value = "member", required = false) String[] memberIds,
	/* */@RequestParam(value = "role_id", required = false) String[] roleIds,
	/* */@RequestParam(value = "groupId", required = false) Integer groupId,
	/* */@RequestParam(value = "filter", required = false) String filter,
	/* */@RequestParam(value = "referrer", required = false) String referrer,
	/* */@RequestParam(value = "showParam", required = false) String showParam,
	/* */AddMembersCommand command,
	/* */Model model)
			throws AccessRightsException {

		// Pressing cancel skips all processing and just closes the popup.
		if (request.getParameter("_cancel") == null) {
			final UserDto user = ControllerUtils.getCurrentUser(request);
			final EntityCache cache = EntityCache.getInstance(user);
			final ProjectDto project = cache.getProject(projectId);
			if (!cache.hasPermission(project, ProjectPermission.members_admin)) {
				throw new AccessRightsException(projectManager.getText(request, "project.members.permission.denied",
						null,
						((user != null) ? user.getName() : "--")));
			}

			String comment = command.getComment();
			// A comment equal to the localized tooltip text, ignoring case, is the field's
			// placeholder and is treated as no comment.
			if ((comment != null) && StringUtils.equalsIgnoreCase(comment, projectManager.getText(request, "project.newMember.comment.tooltip", ""))) {
				comment = null;
			}
			// Role ids arrive as strings; a missing role_id parameter yields a null set, which is
			// rejected just below.
			final Set<Integer> roles = PersistenceUtils.grabIdSet((Collection<?>) ((roleIds != null) ? Arrays.asList(roleIds) : null));
			final GlobalMessages localMessages = GlobalMessages.getLocalMessages(request);
			// At least one role is required; the form values are put back into the model and the
			// page is rendered again instead of redirecting.
			if ((roles == null) || roles.isEmpty()) {
				localMessages.error(projectManager.getText(request, "proj.member.roles.required", "You must at least select one role!"));
				storeForm(memberIds, roles, command, model);
				// The role id passed on is null because the selection is restored through the
				// selectedRoles attribute set in storeForm.
				return showNewMembers(request, projectId, null, groupId, referrer, showParam, command, model);
			}

			final Map<Principal, Set<Integer>> membersAndRoles = new HashMap<Principal, Set<Integer>>(20);
			List<UserDto> invited = null;
			// Non-admin users in SaaS mode can only invite by the entered forms; the selected
			// member ids are ignored in that case, and vice versa.
			if (saasManager.isSaasEnabled() && !saasManager.isSaasAdmin(user)) {
				invited = saasManager.inviteUsers(user, project, command.getInviteUsers().toArray(new SaasCommand[0]), comment, request);
				for (final UserDto invitedUser : invited) {
					membersAndRoles.put(invitedUser, roles);
				}
			} else {
				if ((memberIds != null) && (memberIds.length > 0)) {
					for (final String memberId : memberIds) {
						final ReferenceDto<?> memberRef = entityReferenceResolver.decodeInterwikiLink(memberId);
						if ((memberRef != null) && (memberRef.getId() != null)) {
							// A reference of artifact type is resolved as a user group, any other
							// type as a user; unresolvable references are skipped silently.
							final Principal member = EntityCache.ARTIFACT_TYPE.equals(memberRef.getTypeId()) ? userManager.getUserGroup(memberRef.getId()) : cache.getUser(memberRef.getId());
							if (member != null) {
								// Every selected member gets the same role set; a member listed
								// twice is stored only once in the map.
								membersAndRoles.put(member, roles);
							}
						}
					}
				}
			}
			if (membersAndRoles.isEmpty()) {
				localMessages.error(projectManager.getText(request, "project.members.required", "There must be at least one project member selected"));
				storeForm(memberIds, roles, command, model);
				return showNewMembers(request, projectId, null, groupId, referrer, showParam, command, model);
			} else if (localMessages.isEmpty()) {
				try {
					projectManager.setProjectMemberRoles(user, project, membersAndRoles, new ActionData(comment, null, request));
				} catch (Exception ex) {
					// Falls back to the exception's toString when its message is empty, so the
					// user always sees some text.
					localMessages.error(StringUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage());
					storeForm(memberIds, roles, command, model);
					return showNewMembers(request, projectId, null, groupId, referrer, showParam, command, model);
				}
			}
			// The invitation notice goes to the global messages so it survives the popup closing
			// and shows on the target page.
			if ((invited != null) && !invited.isEmpty()) {
				final StringBuffer emails = new StringBuffer(100);
				for (final UserDto invitedUser : invited) {
					if (emails.length() > 0) {
						emails.append(", ");
					}
					emails.append(invitedUser.getEmail());
				}
				GlobalMessages.getInstance(request).info("project.newMember.invite.successfully.invited", emails.toString());
			}
		}
		return closePopupAndGoBackToReferrerOrProject(request, referrer, projectId);
	}

	/**
	 * Stores form values
	 * 
	 * @param memberIds
	 * @param roles
	 * @param command
	 * @param model
	 */
	private void storeForm(final String[] memberIds, final Set<Integer> roles, AddMembersCommand command, Model model) {
		// Restores the submitted roles and members so the re-rendered form keeps the user's
		// selection; null member ids are dropped.
		populateSelectedRoles(roles, model);
		if ((memberIds != null) && (memberIds.length > 0)) {
			final Map<String, Boolean> selectedMembers = new HashMap<String, Boolean>(memberIds.length);
			for (final String memberId : memberIds) {
				if (memberId != null) {
					selectedMembers.put(memberId, Boolean.TRUE);
				}
			}
			model.addAttribute("selectedMembers", selectedMembers);
		}
		model.addAttribute("command", command);
	}




	/**
	 * @param request request
	 * @param projectId project ID
	 * @param memberTypeId member type ID
	 * @param memberId member ID
	 * @param isReadOnly whether the roles are shown read-only
	 * @param model model
	 * @return view name
	 * @throws AccessRightsException in case of access rights condition
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/proj/editMemberRoles.spr", method = RequestMethod.GET)
	public String showMemberRoles(
	/* */HttpServletRequest request,
	/* */@RequestParam("proj_id") Integer projectId,
	/* */@RequestParam(value = "member_type", required = false) Integer memberTypeId,
	/* */@RequestParam("member_id") Integer memberId,
	/* */@RequestParam(value = "isReadOnly", required = false) boolean isReadOnly,
	/* */Model model)
			throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);
		final ProjectDto project = cache.getProject(projectId);
		// Viewing needs both member view and member role view permissions; editing is gated
		// separately by members_admin below.
		if (!cache.hasPermission(project, ProjectPermission.members_view, ProjectPermission.member_role_view)) {
			throw new AccessRightsException(projectManager.getText(request, "project.members.permission.denied",
					null,
					((user != null) ? user.getName() : "--")));
		}

		// A member type equal to the artifact type means a group; a missing or any other type is
		// looked up as a user.
		final Principal member = EntityCache.ARTIFACT_TYPE.equals(memberTypeId) ? userManager.getUserGroup(memberId) : cache.getUser(memberId);
		if (member == null) {
			throw new IllegalArgumentException("Illegal member specification");
		}
		// Roles are sorted by localized label with the request locale's Collator; roles sharing a
		// label keep only the last one.
		final Map<String, RoleDto> roles = new TreeMap<String, RoleDto>(Collator.getInstance(request.getLocale()));
		for (final RoleDto role : projectManager.getDefinedRoles(projectId)) {
			roles.put(projectManager.getText(request.getLocale(), "role." + role.getName() + ".label", role.getName()), role);
		}

		final ReferenceDto<ReferableDto> memberRef = new ReferenceDto<ReferableDto>(memberTypeId, memberId);
		// The result is null when the member has no role associations in this project.
		final Map<Integer, ArtifactDto> memberRoles = (Map) (projectManager.getProjectMemberAssociations(projectId, Collections.singletonList(memberRef))).get(memberRef);

		model.addAttribute("project", project);
		model.addAttribute("roles", new ArrayList<RoleDto>(roles.values()));
		model.addAttribute("member", member);
		model.addAttribute("memberRoles", memberRoles);
		model.addAttribute("isGroup", Boolean.valueOf(member instanceof UserGroup));
		model.addAttribute("canEdit", Boolean.valueOf(!isReadOnly && cache.hasPermission(project, ProjectPermission.members_admin)));
		model.addAttribute("isAdmin", Boolean.valueOf(cache.isProjectAdmin(projectId)));
		model.addAttribute("hasAdminRole", Boolean.valueOf(cache.isUserInProjectAdminRole(projectId)));
		// Kept when already set so a re-render after a failed save shows the submitted referrer
		// and comment.
		if (!model.containsAttribute("referrer")) {
			model.addAttribute("referrer", request.getHeader("referer"));
		}
		if (!model.containsAttribute("comment")) {
			model.addAttribute("comment", "");
		}

		return "/admin/project/memberRoles.jsp";
	}



	/**
	 * Renders the history of a member's role association as HTML.
	 *
	 * @param request request
	 * @param projectId project ID
	 * @param memberTypeId member type ID
	 * @param memberId member ID
	 * @param roleId role ID
	 * @return view containing the rendered history, or empty content
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/proj/admin/memberHistory.spr", method = RequestMethod.GET)
	public JsonView getMemberHistory(
	/* */HttpServletRequest request,
	/* */@RequestParam("proj_id") Integer projectId,
	/* */@RequestParam(value = "member_type", required = false) Integer memberTypeId,
	/* */@RequestParam("member_id") Integer memberId,
	/* */@RequestParam("role_id") Integer roleId) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);
		final ProjectDto project = cache.getProject(projectId);
		String result = "";
		// Without members_admin permission, or with no association for the given role, the
		// response is empty HTML rather than an error.
		if (cache.hasPermission(project, ProjectPermission.members_admin)) {
			final ReferenceDto<ReferableDto> member = new ReferenceDto<ReferableDto>(memberTypeId, memberId);
			final Map<Integer, Integer> roles = (Map) (projectDao.getProjectMemberAssociations(projectId, Collections.singletonList(member))).get(member);
			// The association value is the id whose revision history is shown.
			final Integer attrId = (roles != null) ? roles.get(roleId) : null;
			if (attrId != null) {
				final List<ArtifactDto> history = artifactDao.getRevisionHistory(null, attrId, null, null).getList();
				request.setAttribute("history", history);
				result = ControllerUtils.renderJSP(request, "/admin/project/memberHistory.jsp");
			}
		}

		final JsonView view = new JsonView(result);
		// The JSON view is sent as text/html because its content is the rendered JSP fragment.
		view.setContentType("text/html");
		return view;
	}



	/**
	 * Sets the association between a member (user or group) and the selected roles
	 *
	 * @param request request
	 * @param projectId project ID
	 * @param memberTypeId member type ID
	 * @param memberId member Id
	 * @param roleId array of selected role Id
	 * @param comment change comment
	 * @param referrer referrer URL
	 * @param model model
	 * @return view name
	 * @throws AccessRightsException in case of access rights condition
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/proj/setMemberRoles.spr", method = RequestMethod.POST)
	public String setMemberRoles(
	/* */HttpServletRequest request,
	/* */@RequestParam("proj_id") Integer projectId,
	/* */@RequestParam(value = "member_type", required = false) Integer memberTypeId,
	/* */@RequestParam("member_id") Integer memberId,
	/* */@RequestParam(value = "role_id", required = false) String[] roleId,
	/* */@RequestParam(value = "comment", required = false) String comment,
	/* */@RequestParam(value = "referrer", required = false) String referrer,
	/* */Model model)
			throws AccessRightsException {
		if (request.getParameter("_cancel") == null) {
			final UserDto user = ControllerUtils.getCurrentUser(request);
			final EntityCache cache = EntityCache.getInstance(user);
			final ProjectDto project = cache.getProject(projectId);
			if (!cache.hasPermission(project, ProjectPermission.members_admin)) {
				throw new AccessRightsException(projectManager.getText(request, "project.members.permission.denied",
						null,
						((user != null) ? user.getName() : "--")));
			}

			try {
				final Principal member = EntityCache.ARTIFACT_TYPE.equals(memberTypeId) ? userManager.getUserGroup(memberId) : cache.getUser(memberId);
				// A missing role_id parameter becomes an empty list, which passes an empty role
				// selection to the manager.
				final List<String> roles = (roleId != null) ? Arrays.asList(roleId) : Collections.EMPTY_LIST;
				projectManager.setProjectMemberRoles(user, project, member, roles, new ActionData(comment, null, request));
			} catch (Exception ex) {
				// An access rights failure wrapped by the manager is reported by its cause, so the
				// user sees that message rather than the wrapper's.
				if ((ex.getCause() != null) && (ex.getCause() instanceof AccessRightsException)) {
					GlobalMessages.getLocalMessages(request).error(ex.getCause());
				} else {
					GlobalMessages.getLocalMessages(request).error(ex);
				}
				model.addAttribute("comment", comment);
				model.addAttribute("referrer", referrer);
				// Shows the editor again in edit mode with the submitted comment and referrer
				// kept.
				return showMemberRoles(request, projectId, memberTypeId, memberId, false, model);
			}
		}
		return closePopupAndGoBackToReferrerOrProject(request, referrer, projectId);
	}

}
