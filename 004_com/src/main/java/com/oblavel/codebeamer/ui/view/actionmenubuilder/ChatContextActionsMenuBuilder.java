/*
 * Builds the context menu of one chat: an invite entry for users with members_view, a join entry
 * that opens the chat at its last message, and a customize entry for project admins.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.ChatStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the context actions of a chat.
 */
public class ChatContextActionsMenuBuilder extends AbstractActionMenuBuilder {

    @Override
    public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
        Map actions = new LinkedHashMap();
        String contextPath = request.getContextPath();
        if (subject == null) {
            return actions;
        }

        // Subjects that are not ChatStatsDto add nothing, so the menu stays empty.
        if (subject instanceof ChatStatsDto) {
            ChatStatsDto chatStats = (ChatStatsDto) subject;
            String inviteMembersLink = contextPath + "/proj/chat/inviteMembers.do?chat_id=" + chatStats.getId();
            boolean canViewMembers = isUserInRole(request, user, "members_view");
            if (canViewMembers) {
                actions.put("invite", new ActionItem("chat.invite.label", inviteMembersLink));
            }

            String joinLink = contextPath + "/proj/chat/interact.do?chat_id=" + chatStats.getId();
            ActionItem action = new ActionItem("chat.join.label", "#");
            // The join URL points at the chat page's last_message anchor, and return false stops
            // the "#" link from navigating.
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
