/*
 * Builds the members-page context menu for one member of the request's current project, where the
 * member is a user or a group. The menu is empty if there is no current project or member, if the
 * project is disabled, closed or deleted, or if the viewer lacks members_admin. Otherwise it holds
 * an assign-roles popup and a remove link with a confirmation prompt. It also holds a
 * leave-project popup when the member is the viewer.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.JavaScriptUtils;

public class MembersPageUsersContextActionListMenuBuilder extends AbstractActionMenuBuilder<Principal> {

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Principal member) throws Exception {
		final Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>(4);

		final ProjectDto project = ControllerUtils.getCurrentProject(request);

		if (project == null || member == null) {
			return actions;
		}

		// Comparing with Boolean.TRUE treats a null disabled flag as enabled.
		final boolean disabled = Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted();

		if (disabled) {
			return actions;
		}

		final EntityCache cache = EntityCache.getInstance(user);
		if (cache.hasPermission(project, ProjectPermission.members_admin)) {
			// Members that are neither a UserDto nor a UserGroup leave this null, and then no
			// actions are added.
			ReferenceDto<?> memberRef = null;
			if (member instanceof UserDto) {
				memberRef = ReferenceDto.of((UserDto)member);
			} else if (member instanceof UserGroup) {
				// Groups are referenced by EntityCache.ARTIFACT_TYPE and the group's id. That type
				// id becomes the member_type parameter of both links below.
				memberRef = new ReferenceDto<>(EntityCache.ARTIFACT_TYPE, ((UserGroup)member).getId());
			}
			// A reference without an id would produce links with member_id=null, so these members
			// get no actions.
			if (memberRef != null && memberRef.getId() != null) {
				final String contextPath = request.getContextPath();

				final String assignRoleLink = contextPath + "/proj/editMemberRoles.spr?proj_id=" + project.getId() + "&member_type=" + memberRef.getTypeId() + "&member_id=" + memberRef.getId();
				// The href "#" plus "return false" keeps the browser from navigating, so only the
				// inline popup opens.
				actions.put("assignRoleToUser", new ActionItem("project.member.assign.label", "#",
					"showPopupInline('" + assignRoleLink + "',{geometry : 'half_half'}); return false;"));

				final String removeMemberLink = contextPath + "/proj/removeMember.spr?proj_id=" + project.getId() + "&member_type=" + memberRef.getTypeId() + "&member_id=" + memberRef.getId();
				final ActionItem removeMember = new ActionItem("project.member.remove.label", removeMemberLink);

				SimpleMessageResolver simpleMessageResolver = SimpleMessageResolver.getInstance(request);
				// The name is JavaScript-escaped before it goes into the message. The whole
				// message is then HTML-escaped on the next line, because it ends up inside a
				// JavaScript string within an onclick attribute.
				final String confirmMsg = simpleMessageResolver.getMessage("project.member.remove.label.confirm", JavaScriptUtils.javaScriptEscape(member.getName()));
				removeMember.setOnClick(String.format("return confirm('%s');", HtmlUtils.htmlEscape(confirmMsg)));
				actions.put("removeMember", removeMember);
				
				// Leaving is offered only on the viewer's own entry, and only inside the
				// members_admin branch. Members without that permission therefore get no leave
				// action here.
				if (user.equals(member)) {
					final String leaveProjectUrl = contextPath + "/proj/applyMembership.spr?targetProjectId=" + project.getId() + "&join=false";
					final ActionItem leaveProjectAction = new ActionItem("project.leave.label", "#", "showPopupInline('" + leaveProjectUrl + "',{geometry : 'half_half'}); return false;");
					leaveProjectAction.setToolTip("project.leave.tooltip");
					actions.put("leaveProject", leaveProjectAction);
				}
			}
		}

		return actions;
	}
}
