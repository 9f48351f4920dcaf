/*
 * Builds the page-level action menu for the reports page from the ListDocumentForm. "new" is added
 * only for callers with the "document_add" role. "delete" and "permissions" are always added.
 * Those two have no url and act only through their onclick scripts.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.docs.ListDocumentForm;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Builds the context actions for the "Reports" page
 *
 */
public class ReportsActionMenuBuilder extends AbstractActionMenuBuilder<ListDocumentForm> { 

    /**
     * {@inheritDoc}
     */
    @Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ListDocumentForm form) throws Exception {
        final String contextPath = request.getContextPath();

        Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

        // This check goes through Acl with both the user and the request, not through
        // request.isUserInRole.
        if(Acl.isUserInRole(user, "document_add", request)) {
            addAction(actions, "new", createNewAction(form, request, contextPath));
        }

        // The null url leaves the action to the onclick script, which receives form and, for
        // permissions, action as script variables.
        ActionItem delete = new ActionItem("Delete...", null);
        delete.setOnClick("return confirmDelete(form);");
        addAction(actions, "delete", delete);

        ActionItem permissions = new ActionItem("Permissions", null);
        permissions.setOnClick("return submitOnComboSelection(form, action);");
        addAction(actions, "permissions", permissions);
        
        return actions;
    }

    private ActionItem createNewAction(ListDocumentForm form, HttpServletRequest request, final String contextPath) {        
        // For example, proj_id 5 and doc_id "12" give ".../new.do?proj_id=5&amp;dir_id=12".
        String newURL = contextPath + "/proj/report/new.do?proj_id=" + form.getProj_id();
        if (StringUtils.isNotBlank(form.getDoc_id())) {
            // The separator is the HTML entity "&amp;", not a bare "&", so the url is meant to be
            // written into markup. dir_id is added only when doc_id is not blank.
            newURL += ("&amp;dir_id=" + form.getDoc_id());
        }
        ActionItem action = new ActionItem("New", newURL);
        // The tooltip is the only difference from a plain label-and-url item.
        action.setToolTip("Create New Report");
        return action;
    }
    
}
