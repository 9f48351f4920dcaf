package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class CategoryListPageActionMenuBuilder extends AbstractActionMenuBuilder {

    /**
     * Builds the action menu for the categories page.
     *
     * @param request The current request.
     * @param user
     * @param subject
     * @return The actions of the menu
     */
    @Override
    public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
        String contextPath = request.getContextPath();
        Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>(2);

        // The role is checked for the user taken from the request, not the user parameter. The
        // subject is ignored.
        if (isUserInRole(request, getUser(request), "cmdb_admin")) {
            actions.put("createNewCategory", new ActionItem("cmdb.category.create.label", contextPath + "/proj/cmdb/addCategory.do"));
        }

        return actions;
    }

}
