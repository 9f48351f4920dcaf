/*
 * Builds the chats page menu with one "add chat" entry, added for every user with no permission
 * check and without reading the subject.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the page actions of the chats page.
 */
public class ChatPageActionsMenuBuilder extends AbstractActionMenuBuilder {

    @Override
    public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
        Map actions = new LinkedHashMap();
        String contextPath = request.getContextPath();
        actions.put("addChat", new ActionItem("chat.create.label", contextPath + "/proj/chat/addChat.do"));
        return actions;
    }

}
