/*
 * Builds the Content tab of the field editor: a required checkbox, min/max range editors, column
 * and row size inputs, a multiple-selection checkbox, the simple-choice values editor, a
 * default-value editor and reference-field settings, all editing the field held by the shared
 * IFieldEditorModel. The whole block shows only when HideWhenFieldNotEditable allows it, and an
 * explanation placeholder shows otherwise. The visibility of each group is worked out on every
 * render from the field's resolved type via FieldTypesFix.getFieldType. The range and
 * default-value editors are swapped for freshly built ones before each render, so they match the
 * current field type. FieldEditor attaches Ajax submits to the size inputs and forwards
 * onRequiredChange to its own hook.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.components.HideWhenFieldNotEditable;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors.FieldEditorFactory;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.EmptyPanel;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.validation.validator.RangeValidator;

class ContentFragment extends Fragment {
    private static final Logger logger = Logger.getLogger(ContentFragment.class);

    private IModel<IFieldEditorModel> model;

    private HideWhenFieldNotEditable hider;

    WebMarkupContainer range;

    /**
     * sizeX and sizeY are package-visible so FieldEditor.createContentFragment can attach
     * throttled Ajax submits to them after construction; createSizeFields sets them, so they are
     * non-null once the constructor returns.
     */
    TextField<String> sizeX;

    TextField<String> sizeY;

    /**
     * Holds the component that currently sits in the tree under the id "defaultValueEditor". It
     * starts as an EmptyPanel placeholder and is reassigned by each updateDefaultValueEditor call,
     * which needs it still attached for replaceWith to work.
     */
    Component defaultValueEditor;

    public ContentFragment(String id, String markupId, MarkupContainer markupProvider, IModel<IFieldEditorModel> model) {
        super(id, markupId, markupProvider);

        this.model = model;
        hider = new HideWhenFieldNotEditable(model);

        WebMarkupContainer contentFragmentContent = new WebMarkupContainer("contentFragmentContent") {
            @Override
            public boolean isVisible() {
                return hider.isVisible();
            }
        };
        add(contentFragmentContent);
        // Shown exactly when contentFragmentContent is hidden, so exactly one of the two renders.
        add(new WebMarkupContainer("fieldNotEditableExplanation") {
            @Override
            public boolean isVisible() {
                return !contentFragmentContent.isVisible();
            }
        });

        // Every child editor goes into contentFragmentContent, so hiding that container hides them
        // all together.
        createRequiredField(contentFragmentContent);
        createRangeFields(contentFragmentContent);
        createSizeFields(contentFragmentContent);
        createMultipleCheckbox(contentFragmentContent);
        createSimpleChoiceFieldEditor(contentFragmentContent);

        // Placeholder only; onBeforeRender replaces it with a real editor before the first render.
        contentFragmentContent.add((defaultValueEditor = new EmptyPanel("defaultValueEditor")));

        contentFragmentContent.add(new ReferenceFieldConfiguration("referenceFieldConfiguration", new PropertyModel<Object>(model, "field")));
    }

    private void createRequiredField(WebMarkupContainer parent) {
        parent.add(new AjaxCheckBox("required", new PropertyModel<Object>(model, "field.required")) {
            // The AjaxCheckBox has already written the new value to field.required through its
            // model, so the log shows the updated value; the hook then lets FieldEditor react.
            protected void onUpdate(AjaxRequestTarget target) {
                logger.info("Required field of " + getField() + " changes to " + getField().getRequired());
                onRequiredChange(target);
            }
        });
    }

    protected void onRequiredChange(AjaxRequestTarget target) {
        // for subclass
    }

    /**
     * Create range fields
     */
    private void createRangeFields(WebMarkupContainer parent) {
        // These models resolve against the IModel itself, so they reach whichever field it holds
        // at the moment the editors read or write.
        final IModel<?> minValueModel = new PropertyModel<Object>(model, "field.minValue");
        final IModel<?> maxValueModel = new PropertyModel<Object>(model, "field.maxValue");
        final Component minValue = new WebMarkupContainer("minValue");
        final Component maxValue = new WebMarkupContainer("maxValue");
        // Visible only for resolved field types 1, 2 and 3; a field whose resolved type is null
        // hides the range, like the size container.
        range = new WebMarkupContainer("range") {
            @Override
            public boolean isVisible() {
                // Example: a dynamic choice field resolves to 1006 and hides the range; a field
                // with no choice flags and value type 2 shows it.
                final TrackerLayoutLabelDto field = getField();
                if (field == null) {
                    return false;
                }
                final Integer fixedType = FieldTypesFix.getFieldType(field);
                return ((fixedType != null) && ((fixedType.intValue() == 1) || (fixedType.intValue() == 2) || (fixedType.intValue() == 3)));
            }

            @Override
            protected void onBeforeRender() {
                // Runs before super.onBeforeRender, so the children that render are the freshly
                // built editors.
                initRangeValidators();
                super.onBeforeRender();
            }

            private void initRangeValidators() {
                final TrackerLayoutLabelDto field = getField();
                if (field != null) {
                    // Rebuilt on every render so the kind of editor follows the field's current
                    // type.
                    Component minValueEditor = FieldEditorFactory.createEditor(field, "minValue", minValueModel, null, false);
                    Component maxValueEditor = FieldEditorFactory.createEditor(field, "maxValue", maxValueModel, null, false);
                    // A null from the factory falls back to an empty container with the same id,
                    // so the markup slot still has a component.
                    if (minValueEditor == null) {
                        minValueEditor = new WebMarkupContainer("minValue");
                    }
                    if (maxValueEditor == null) {
                        maxValueEditor = new WebMarkupContainer("maxValue");
                    }
                    // get returns whatever now sits under the id, which is the placeholder the
                    // first time and the previous editor after that; replaceWith needs the new
                    // component to carry the same id.
                    range.get("minValue").replaceWith(minValueEditor);
                    range.get("maxValue").replaceWith(maxValueEditor);
                }
            }

        };
        parent.add(range);
        // The placeholders give the first onBeforeRender something to replace.
        range.add(minValue);
        range.add(maxValue);
    }

    /**
     * Creates the input fields of the size controls (columns and rows).
     */
    private void createSizeFields(WebMarkupContainer parent) {
        // Shown only when the resolved type is 0; a null field, a null type or a choice type such
        // as 1005 hides the size inputs.
        final WebMarkupContainer size = new WebMarkupContainer("size") {
            @Override
            public boolean isVisible() {
                final TrackerLayoutLabelDto field = getField();
                if (field == null) {
                    return false;
                }
                final Integer fixedType = FieldTypesFix.getFieldType(field);
                return ((fixedType != null) && (fixedType.intValue() == 0));
            }
        };
        parent.add(size);
        // Unlike the range models, these property models target the IFieldEditorModel instance
        // taken at construction rather than the IModel.
        sizeX = new TextField<String>("sizeX", new PropertyModel<String>(model.getObject(), "field.cols"));
        addSizeFieldValidators(sizeX);
        size.add(sizeX);
        sizeY = new TextField<String>("sizeY", new PropertyModel<String>(model.getObject(), "field.rows"));
        addSizeFieldValidators(sizeY);
        size.add(sizeY);
    }

    private void addSizeFieldValidators(TextField sizeField) {
	    // Converts input to Integer and accepts 1 to 255 inclusive: "80" passes, while "0" or
	    // "256" fails validation and the model is not updated.
	    sizeField.setType(Integer.class);
	    sizeField.add(new RangeValidator<>(1, 255));
    }

    private void createMultipleCheckbox(WebMarkupContainer parent) {
        final IModel<Boolean> multipleModel = new PropertyModel<Boolean>(model.getObject(), "field.multipleSelection");
        CheckBox multiple = new AjaxCheckBox("multiple", multipleModel) {
            @Override
            public boolean isVisible() {
                // Visible when the field allows reference configuration, or when its id is 5 or
                // 32; for example, id 7 without reference configuration stays hidden.
                TrackerLayoutLabelDto field = getField();
                if (field == null) {
                    return false;
                }
                boolean visible = false;
                if (field.isReferenceFieldConfigurationAllowed()) {
                	visible = true;
                }
                if (5 == field.getId().intValue()
                        || 32 == field.getId().intValue()) {
                    visible = true;
                }
                return visible;
            }

            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                // Repaints the whole enclosing FieldEditor, so the entire editor is redrawn after
                // the value changes.
                FieldEditor _parent = findParent(FieldEditor.class);
                target.addComponent(_parent);
            }
        };
        parent.add(multiple);
    }

    private void createSimpleChoiceFieldEditor(WebMarkupContainer parent) {
        Component comp = new SimpleChoiceValuesConfiguration("simpleChoiceValuesConfiguration", model) {
            @Override
            protected void onChoicesChanged(final AjaxRequestTarget target) {
                // The default-value editor is rebuilt from the changed choices and added to the
                // Ajax response, which works because updateDefaultValueEditor gives it an output
                // markup id.
                target.addComponent(updateDefaultValueEditor());
            }
        };
        parent.add(comp);
    }

    @Override
    protected void onBeforeRender() {
        // Rebuilt before the children render, so the default-value editor matches the current
        // field type and choices on every render.
        updateDefaultValueEditor();
        super.onBeforeRender();
    }

    protected Component updateDefaultValueEditor() {
        // The new editor is given the same id as the old one, which replaceWith requires.
        final Component replacementEditor = FieldEditorFactory.createEditorForDefaultValue(getField(), "defaultValueEditor", model.getObject().getChoiceValuesProvider());

        if (logger.isDebugEnabled()) {
            logger.debug("Replacing editor for default value of field " + getField() + ". Old editor:" +defaultValueEditor + ", new editor:" + replacementEditor);
        }
        defaultValueEditor.replaceWith(replacementEditor);

        // Keeps the reference on the component now in the tree, so the next call replaces this
        // one.
        defaultValueEditor = replacementEditor;
        // Needed so Ajax handlers such as onChoicesChanged and FieldEditor can add the returned
        // editor to a response.
        replacementEditor.setOutputMarkupId(true);
        return defaultValueEditor;
    }

    private TrackerLayoutLabelDto getField() {
        // Reads through the model on each call, so it returns whatever field the model currently
        // holds.
        return model.getObject().getField();
    }

}
