/*
 * Builds the context menu for a chat when the subject is a ChatStatsDto. It adds invite when the
 * user may view members of the chat's project, always adds join, and adds customize for project
 * admins. A null subject, or any other subject type, yields an empty map.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ChatStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ChatContextActionsMenuBuilder extends AbstractActionMenuBuilder {

	@Override
	public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

		String contextPath = request.getContextPath();

		// Returning early skips all permission lookups for a missing subject.
		if (subject == null) {
			return actions;
		}

		if (subject instanceof ChatStatsDto) {
			ChatStatsDto chatStats = (ChatStatsDto) subject;
			String inviteMembersLink = contextPath + "/proj/chat/inviteMembers.do?chat_id=" + chatStats.getId();

			// The permission is checked against the chat's own project rather than the request's
			// project.
			boolean canViewMembers = EntityCache.getInstance(user).hasPermission(chatStats.getProject(), ProjectPermission.members_view);
			if (canViewMembers) {
				actions.put("invite", new ActionItem("chat.invite.label", inviteMembersLink));
			}

			String joinLink = contextPath + "/proj/chat/interact.do?chat_id=" + chatStats.getId();
			// The href is "#" and the onClick returns false, so the browser does not follow it.
			// Instead the join link, with a "#last_message" fragment, is passed to launch_url.
			ActionItem action = new ActionItem("chat.join.label", "#");
			action.setOnClick("launch_url('" + joinLink + "#last_message',true);return false;");
			actions.put("join", action);

			if (isProjectAdmin(request)) {
				String customizeLink = contextPath + "/proj/chat/customize.do?chat_id=" + chatStats.getId();
				actions.put("customize", new ActionItem("chat.customize.label", customizeLink));
			}
		}

		return actions;
	}

}
