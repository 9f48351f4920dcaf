/*
 * Builds the action menu of the report list. It starts with a create link for users with the
 * document_add role, then adds cut, copy, delete and permissions items that have no URL and act
 * only through their onClick scripts. The LinkedHashMap keeps the items in the order they are
 * added. createNewAction builds the create link from the form's project id and an optional
 * directory id.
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

public class ReportsActionMenuBuilder extends AbstractActionMenuBuilder<ListDocumentForm> {

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ListDocumentForm form) throws Exception {
		String contextPath = request.getContextPath();

		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

		// Only the create item is checked against a role here; the other four items are always
		// added.
		if (Acl.isUserInRole(user, "document_add", request)) {
			addAction(actions, "new", createNewAction(form, request, contextPath));
		}

		// A null URL means the item acts only through its onClick script.
		ActionItem cut = new ActionItem("action.cut.label", null);
		cut.setOnClick("return submitOnComboSelection(form, 'cut');");
		addAction(actions, "cut", cut);

		ActionItem copy = new ActionItem("action.copy.label", null);
		copy.setOnClick("return submitOnComboSelection(form, 'copy');");
		addAction(actions, "copy", copy);

		ActionItem delete = new ActionItem("action.delete.label", null);
		delete.setOnClick("return confirmDelete(form);");
		addAction(actions, "delete", delete);

		ActionItem permissions = new ActionItem("permissions.label", null);
		// Like cut and copy, this passes the operation name as a quoted
		// literal.
		permissions.setOnClick("return submitOnComboSelection(form, 'permissions');");
		addAction(actions, "permissions", permissions);

		return actions;
	}

	private ActionItem createNewAction(ListDocumentForm form, HttpServletRequest request, String contextPath) {
        // The link is written straight into HTML, so the separator is already the entity &amp;,
        // for example ".../new.do?proj_id=5&amp;dir_id=12".
        String newURL = contextPath + "/proj/report/new.do?proj_id=" + form.getProj_id();

        // The directory id is appended only when it is not blank, so a null, empty or whitespace
        // doc_id gives a link with proj_id alone.
        if (StringUtils.isNotBlank(form.getDoc_id())) {
        	newURL += "&amp;dir_id=" + form.getDoc_id();
        }

        ActionItem action = new ActionItem("report.create.title", newURL);
        action.setToolTip("report.create.tooltip");

        return action;
	}

}
