/*
 * Builds the action menu for a document trash listing, offering restore-selected, delete-selected
 * and empty-trash entries in that order. Actions are added only when the current project is usable
 * and the form holds at least one file attribute; otherwise an empty map is returned. Empty trash
 * asks for confirmation before navigating.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.docs.ListDocumentForm;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;

public class ArtifactTrashActionMenuBuilder extends AbstractActionMenuBuilder<ListDocumentForm> {
	@Override
	public Map<String, ActionItem> doBuild( final HttpServletRequest request, UserDto user, ListDocumentForm form )
			throws Exception {
		// LinkedHashMap keeps insertion order, so the menu shows restore, delete, then empty.
		final Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();
		if (form == null) {
			return actions;
		}
		
		final String contextPath = request.getContextPath();
		final ProjectDto project = ControllerUtils.getCurrentProject( request );
		// A missing, disabled, closed or deleted project suppresses all actions; isDisabled is
		// compared with Boolean.TRUE so a null value counts as enabled.
		boolean disabled = project == null || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted();

		if(!disabled && !form.getAllFileAttributes().isEmpty()){
			ActionItem restoreTrashAction = new ActionItem( "documents.restoreTrash.title", "#");
			restoreTrashAction.setOnClick( "return resetSelected();" );
			restoreTrashAction.setToolTip("documents.restoreTrash.tooltip");
			actions.put( "restoreTrash", restoreTrashAction );
	
			ActionItem deleteTrashAction = new ActionItem( "documents.deleteTrash.title", "#");
			deleteTrashAction.setOnClick( "return deleteSelected();" );
			deleteTrashAction.setToolTip("documents.deleteTrash.tooltip");
			actions.put( "deleteTrash", deleteTrashAction );
	
			String emptyTrashUrl = contextPath + "/proj/doc.do?emptyTrash=true";
			// A blank or whitespace-only doc_id becomes null and is left out of the URL.
			String doc_id = StringUtils.trimToNull(form.getDoc_id());
			if(doc_id != null){
				// "&amp;" is the HTML-escaped separator because the URL is embedded in markup.
				emptyTrashUrl += "&amp;doc_id=" + URLEncoder.encode(doc_id, "UTF-8");
			}
			ActionItem emptyTrashAction = new ActionItem( "project.emptyTrash.title", "#");
			MessageSource messageSource = ControllerUtils.getMessageSource(request);		
			String confirm = "Are you sure you want to empty the trash?";
			// Without a message source the English default is kept; getMessage also falls back to
			// it when the key is missing.
			if (messageSource != null) {
				confirm = messageSource.getMessage( "project.emptyTrash.confirm", null, confirm, request.getLocale() );
			}
			// Single quotes are escaped because the text sits inside a single-quoted JavaScript
			// string, e.g. don't becomes don\'t.
			String jsEscapedConfirm = confirm.replace("'", "\\'");
			// The trailing return false stops the "#" link from navigating, so the page changes
			// only in the confirm callback.
			emptyTrashAction.setOnClick("showFancyConfirmDialogWithCallbacks('" + jsEscapedConfirm + "', function() {"
					+ "\t\tlocation.href='" + emptyTrashUrl + "';"
					+ "\t});"
					+ "return false;");
			actions.put( "emptyTrash", emptyTrashAction );
		}

		return actions;
	}
}
