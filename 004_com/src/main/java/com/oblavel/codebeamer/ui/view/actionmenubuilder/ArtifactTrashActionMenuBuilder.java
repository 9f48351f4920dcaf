/*
 * Builds the action map for the document trash view. Restore and empty-trash entries are added
 * only when the list form holds file attributes, and an entry to leave trash mode is always added.
 * Emptying the trash asks for a localized confirmation before navigating.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.docs.ListDocumentForm;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;

public class ArtifactTrashActionMenuBuilder extends AbstractActionMenuBuilder {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		ListDocumentForm form = (ListDocumentForm) subject;
		final Map actions = new LinkedHashMap();
		
		// The cast above succeeds on null, so this check still returns an empty map safely.
		if (subject == null) {
			return actions;
		}

		String contextPath = request.getContextPath();

		if (!form.getAllFileAttributes().isEmpty()) {
			ActionItem restoreAction = new ActionItem("documents.restoreTrash.title", "#");
			// Restoring is delegated to the page's resetSelected script.
			restoreAction.setOnClick("return resetSelected();");
			restoreAction.setToolTip("documents.restoreTrash.tooltip");
			actions.put("restoreTrash", restoreAction);

			String emptyTrashUrl = contextPath + "/proj/doc.do?emptyTrash=true";
			// A blank or whitespace-only doc_id is dropped, so the URL then carries no doc_id.
			String doc_id = StringUtils.trimToNull(form.getDoc_id());
			if (doc_id != null) {
				emptyTrashUrl += "&amp;doc_id=" + StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml(doc_id));
			}
			ActionItem emptyTrashAction = new ActionItem("project.emptyTrash.title", "#");

			MessageSource messageSource = ControllerUtils.getMessageSource(request);
			String confirm = "Are you sure you want to empty the trash?";
			if (messageSource != null) {
				// Falls back to the English question when the key or the message source is
				// missing.
				confirm = messageSource.getMessage("project.emptyTrash.confirm", null, confirm, request.getLocale());
			}
			// Navigates to the empty-trash URL only if the user confirms the dialog.
			emptyTrashAction.setOnClick("if (confirm('" + StringEscapeUtils.escapeJavaScript(confirm) + "')) location.href='" + emptyTrashUrl + "'");
			actions.put("emptyTrash", emptyTrashAction);
		}

		ActionItem backToNormalMode = new ActionItem("documents.exitTrash.title", contextPath+"/proj/doc.do?trashMode=false");
		actions.put("backToNormalFromTrash", backToNormalMode);

		return actions;
	}
}
