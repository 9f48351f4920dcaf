/*
 * Switches the selected field from a label click while the field editor is shown. The event first
 * submits the given form, so the current field's data is validated, and only a successful submit
 * selects the clicked field through the owning table. It is enabled only while the editor is
 * visible, the reverse of the plain select behavior.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.FieldsTable;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormSubmitBehavior;
import org.apache.wicket.markup.html.form.Form;

class FieldLabelSubmitBehavior extends AjaxFormSubmitBehavior {
    final TrackerLayoutLabelDto field;
    final FieldsTable fieldsTable;
    final CustomizeTrackerFieldsTable owner;
    
    FieldLabelSubmitBehavior(CustomizeTrackerFieldsTable owner, Form form, String id, TrackerLayoutLabelDto field, FieldsTable fieldsTable) {
        super(form, id);
        this.owner = owner;
        this.field = field;
        this.fieldsTable = fieldsTable;
    }
    
    /**
     * On a validation failure the selection stays unchanged; the message is only logged at debug
     * level, not shown to the user.
     */
    protected void onError(AjaxRequestTarget target) {
        final String msg = String.format(
                "Can not switch to field '%s', because the data provided for the current field is invalid. Please correct it first!",
                this.field.getLabel());
        if (CustomizeTrackerPage.logger.isDebugEnabled()) {
            CustomizeTrackerPage.logger.debug(msg);
        }
    }
    
    protected void onSubmit(AjaxRequestTarget target) {
        if (CustomizeTrackerPage.logger.isDebugEnabled()) {
            CustomizeTrackerPage.logger.debug("From submitted, because an other field is will be selected. The selected field:" + this.field);
        }
        
        // Reached only after the form validated, so the edits to the previous field are kept
        // before switching.
        owner.selectField(field, fieldsTable, target);
    }

    public boolean isEnabled(Component component) {
        // Recomputed per request, so the behavior is active only while the editor form exists on
        // screen to be submitted.
        return owner.isFieldEditorVisible();
    }
}
