/*
 * Builds the edit and delete actions for a label, kept in insertion order by a LinkedHashMap. Both
 * appear only for a private label or a user with the public label admin permission, and a null
 * subject gives an empty map.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

public class LabelsPageContextActionMenuBuilder extends AbstractActionMenuBuilder {

    @Override
    public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
        Map actions = new LinkedHashMap();

        String contextPath = request.getContextPath();
        if (subject != null) {
            // A subject that is not a LabelDto makes this cast throw ClassCastException.
            LabelDto label = (LabelDto) subject;
            if (label.isPrivateLabel() || EntityCache.getInstance(user).hasPermission(UserPermission.label_public_admin)) {
                String editLabelUrl = contextPath + "/proj/label/editLabel.do?label_id=" + label.getId();
                actions.put("editLabel", new ActionItem("action.edit.label", editLabelUrl));

                String deleteLabelUrl = contextPath + "/proj/label/deleteLabel.do?label_id=" + label.getId();
                ActionItem deleteLabelAction = new ActionItem("action.delete.label", "#");
                // The link itself goes nowhere. The onclick passes the display name, escaped for
                // JavaScript and then for HTML, to deleteLabel, and moves to the delete URL only
                // when that call returns true.
                deleteLabelAction.setOnClick("if (deleteLabel('" + StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(label.getDisplayName())) + "')) { document.location.href='" + deleteLabelUrl + "'};");
                actions.put("deleteLabel", deleteLabelAction);
            }
        }
        return actions;
    }
}
