/*
 * Builds the Layout tab: a colspan drop-down offering 1 to 3 and a break-row checkbox, both
 * writing to the field held by the shared IFieldEditorModel. Each change is applied through Ajax
 * and then calls onFieldLayoutChange, an empty hook that FieldEditor overrides to forward to its
 * own hook.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormSubmitBehavior;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;

class LayoutFragment extends Fragment {
    private static final Logger logger = Logger.getLogger(LayoutFragment.class);

    /**
     * Package-visible field that holds the drop-down after createColSpanField runs.
     */
    DropDownChoice<Integer> colspan;

    private IModel<IFieldEditorModel> fieldEditorModel;

    public LayoutFragment(String id, String markupId, MarkupContainer markupProvider, IModel<IFieldEditorModel> model) {
        super(id, markupId, markupProvider);

        this.fieldEditorModel = model;
        createColSpanField();
        createBreakRowField(model);
    }

    private TrackerLayoutLabelDto getField() {
        return fieldEditorModel.getObject().getField();
    }

    /**
     * Creates the drop down list that lets an user to select the colspan of a field to be edited.
     */
    private void createColSpanField() {
        // Also the set of values the drop-down accepts.
        final List<Integer> COLSPAN_VALUES = Arrays.asList(1, 2, 3);

        add(colspan = new DropDownChoice<Integer>("colspan", new IModel<Integer>() {
            @Override
            public Integer getObject() {
                // Shows 1 when there is no field or no colspan is set; a field with colspan 2
                // shows 2.
                Integer value = 1;
                if ((getField() != null) && (getField().getColspan() != null)) {
                    return getField().getColspan();
                }
                return value;
            }

            @Override
            public void setObject(Integer object) {
                // Writes are dropped when the model holds no field.
                if (getField() != null) {
                    getField().setColspan(object);
                }
            }

            // Nothing is cached; every read goes straight to the field.
            @Override
            public void detach() {
                // Nothing to do here!
            }

        }, COLSPAN_VALUES));
        colspan.setOutputMarkupId(true);

        // No form is given, so the enclosing form is submitted. An error only logs and adds
        // nothing to the response.
        colspan.add(new AjaxFormSubmitBehavior("onchange") {
            @Override
            protected void onError(AjaxRequestTarget target) {
                logger.info("Error when form submitted, because 'colspan' changes");
            }

            @Override
            protected void onSubmit(AjaxRequestTarget target) {
                logger.info("Field layout changes, because of 'colspan' change");
                onFieldLayoutChange(target);
            }
        });
    }

    /**
     * Creates the "breakrow" checkbox field.
     */
    private void createBreakRowField(IModel<IFieldEditorModel> model) {
        // The property model targets the IModel itself, so it reaches the current field on every
        // read and write.
        add(new AjaxCheckBox("breakrow", new PropertyModel<Boolean>(model, "field.breakRow")) {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                // The checkbox model has already written the new value, so the log shows it before
                // the hook runs.
                logger.info("BreakRow field of " + getField() + " changes to " + getField().getBreakRow());
                onFieldLayoutChange(target);
            }
        });
    }

    /**
     * Called after colspan or break-row changes.
     */
    protected void onFieldLayoutChange(AjaxRequestTarget target) {
        // for subclass
    }
}
