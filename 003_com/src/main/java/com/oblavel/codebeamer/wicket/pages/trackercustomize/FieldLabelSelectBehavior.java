/*
 * Handles a click on a field label while the field editor is hidden: the AJAX event asks the
 * owning table to select that field without submitting any form. It is enabled only when the
 * editor is not visible, the reverse of the submit-based label behavior.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.FieldsTable;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxEventBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;

class FieldLabelSelectBehavior extends AjaxEventBehavior {
    final TrackerLayoutLabelDto field;
    final FieldsTable fieldsTable;
    final CustomizeTrackerFieldsTable owner;
    
    FieldLabelSelectBehavior(CustomizeTrackerFieldsTable owner, String id, TrackerLayoutLabelDto field, FieldsTable fieldsTable) {
        super(id);
        this.owner = owner;
        this.field = field;
        this.fieldsTable = fieldsTable;
    }
    
    protected void onEvent(AjaxRequestTarget target) {
        owner.selectField(field, fieldsTable, target);
    }

    public boolean isEnabled(Component component) {
        // Recomputed per request, so the behavior switches off as soon as the editor is shown.
        return !owner.isFieldEditorVisible();
    }
}
