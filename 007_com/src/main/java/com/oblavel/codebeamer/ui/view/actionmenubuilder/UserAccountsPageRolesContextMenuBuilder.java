/*
 * Builds the context menu for a user group row on the user accounts page, offering an edit link
 * and a popup for assigning members, both only to system administrators.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class UserAccountsPageRolesContextMenuBuilder extends AbstractActionMenuBuilder<UserGroup> {

    @Override
    public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, UserGroup group) throws Exception {
        // Insertion order puts edit before assignMembers; a null group or a user who is not a
        // system administrator gets an empty map.
        Map<String, ActionItem> actions = new LinkedHashMap<>(4);

        if(group != null && EntityCache.getInstance(user).isSystemAdmin()) {
            String editLink = request.getContextPath() + "/sysadmin/editGroup.spr?groupId=" + group.getId();
            actions.put("edit", new ActionItem("action.edit.label", editLink));

            ActionItem assignMembersActionItem = new ActionItem("project.role.assign.label", "#");
            String assignMembersLink = request.getContextPath() + "/sysadmin/assignMembersToGroup.spr?groupId=" + group.getId();
            // The item's link is only "#". The popup opens from this script, and the trailing
            // return false stops the browser from following the link.
            assignMembersActionItem.setOnClick("showPopupInline('" + assignMembersLink +  "', { height: 600 }); return false;");
            actions.put("assignMembers", assignMembersActionItem);
        }

        return actions;
    }
}
