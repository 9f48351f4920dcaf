/*
 * Builds the menu shown in trash mode from a ListDocumentForm. Restore and Empty Trash are added
 * only when the form lists at least one file, while "Back to normal mode" is always present.
 * Insertion order in the LinkedHashMap is the menu order.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.docs.ListDocumentForm;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 *   Built the Trash mode action menu items.
 */
public class ArtifactTrashActionMenuBuilder extends AbstractActionMenuBuilder {
    @Override
	public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {

        // Casting null succeeds, so the null check below still returns an empty map before the
        // form is used.
        ListDocumentForm form = (ListDocumentForm)subject;
        Map actions = new LinkedHashMap();

        if (subject == null) {
            return actions;
        }

        String contextPath = request.getContextPath();

        if (!form.getAllFileAttributes().isEmpty()) { 
            ActionItem restoreAction = new ActionItem("Restore", "#");
            restoreAction.setOnClick("return resetSelected();");
            actions.put("restoreTrash", restoreAction);

            String emptyTrashUrl = contextPath + "/proj/doc.do?emptyTrash=true";
            // Blank ids are dropped. An id of "  17 " adds &amp;doc_id=17, while "" adds nothing.
            String doc_id = StringUtils.trimToNull(form.getDoc_id());
            if (doc_id != null) {
                emptyTrashUrl += "&amp;doc_id=" + doc_id;
            }
            ActionItem emptyTrashAction = new ActionItem("Empty Trash", "#");
            // Navigation to the empty-trash URL happens only if the user confirms the dialog.
            emptyTrashAction.setOnClick("if (confirm('Are you sure you want to empty the trash?')) location.href='" + emptyTrashUrl + "'");
	        actions.put("emptyTrash", emptyTrashAction);
        }

        ActionItem backToNormalMode = new ActionItem("Back to normal mode", contextPath + "/proj/doc.do?trashMode=false");
        actions.put("backToNormalFromTrash", backToNormalMode);

        return actions;
    }
}
