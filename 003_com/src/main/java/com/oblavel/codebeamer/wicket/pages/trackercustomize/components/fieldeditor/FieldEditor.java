/*
 * Panel that edits one tracker field through seven tabs sharing a single form: General, Layout,
 * Content, Calculation rules, Permissions, Workflow and All, where All holds a second, separate
 * instance of each of the six other editors. The constructor builds the feedback panel and the
 * form first, because the properties and size fields attach Ajax submits bound to that form. It
 * then builds the fragments and last the tabbed panel that hands them out. Changes flow up from
 * the fragments into the protected hooks onRequiredChange, onFieldLayoutChange, onFieldTypeChange
 * and onFieldLabelChange, which subclasses override; onFieldTypeChange itself rebuilds the
 * default-value editors of both content fragments.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor;

import com.oblavel.codebeamer.wicket.components.tabs.AbstractComponentTab;
import com.oblavel.codebeamer.wicket.components.tabs.AjaxFormSubmitTabbedPanel;
import com.oblavel.codebeamer.wicket.components.tabs.WicketTabStyle;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.CBStyledFeedbackPanel;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.FieldAccessPanel;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.components.CalculationPanel;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.components.WorkflowPanel;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormSubmitBehavior;
import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.extensions.markup.html.tabs.TabbedPanel;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.form.validation.IFormValidator;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.time.Duration;

public class FieldEditor extends Panel {
    private static final Logger logger = Logger.getLogger(FieldEditor.class);

    // Feedback panel
    private Component feedbackPanel;
    // Only one form for all fragments
    private Form<IFieldEditorModel> fieldEditorForm;

    private Component propertiesFragment;

    private ContentFragment contentFragment;

    private Component layoutFragment;

    private Component calculationFragment;

    private Component fieldAccessTable;

    private Component workflowFragment;

    private AllTabFragment allTabFragment;

    /**
     * Creates the component.
     *
     * @param id            the id.
     */
    public FieldEditor(String id, final IModel<IFieldEditorModel> model, IModel<Integer> selectedTabIndex) {
        super(id, model);

        // Lets Ajax handlers add the whole editor to a response, as the type and size submits do.
        setOutputMarkupId(true);

        add(feedbackPanel = new CBStyledFeedbackPanel("feedbackPanel"));
        // Needs a markup id so the validator and error handlers can repaint it through Ajax.
        feedbackPanel.setOutputMarkupId(true);

        // Must exist before the fragments are created, because createPropertiesFragment and
        // setupSizeFieldAjaxCalls bind behaviours to fieldEditorForm.
        add(fieldEditorForm = new Form<IFieldEditorModel>("fieldEditorForm"));

        // The feedback panel is updated whenever the form is submitted via AJAX.
        fieldEditorForm.add(new IFormValidator() {
            @Override
            public FormComponent<?>[] getDependentFormComponents() {
                return null;
            }

            @Override
            public void validate(Form<?> form) {
                // Outside an Ajax request there is no target, so the validator does nothing;
                // inside one it only adds the feedback panel to the response.
                if (AjaxRequestTarget.get() != null) {
                    AjaxRequestTarget.get().addComponent(feedbackPanel);
                }
            }
        });

        // Add other panels
        propertiesFragment = createPropertiesFragment("content", model);
        // Each tab fragment is built once here, before createTabs, whose tabs return these fields.
        layoutFragment = createLayoutFragment("content", model);
        contentFragment = createContentFragment("content", model);
        calculationFragment = createCalculationFragment("content", model);
        fieldAccessTable = createPermissionsPanel("content", model);
        workflowFragment = createWorkflowFragment("content", model);
        allTabFragment = createAllTabFragment("content", model);
        // Runs last because the tabs hand out the fragments assigned above.
        fieldEditorForm.add(createTabs(selectedTabIndex));
    }

    /**
     * Creates a tabbed panel containing the editor fragments.
     */
    private Component createTabs(final IModel<Integer> selectedTabIndex) {
        // The order of the tabs fixes their indices 0 to 6, which selectedTabIndex stores;
        // reordering changes what a stored index opens.
        List<ITab> tabs = new ArrayList<ITab>();
        tabs.add(new AbstractComponentTab(Model.of("General")) {
            @Override
            protected Component getComponent(String id) {
                // The id argument is ignored and the prebuilt instance is returned, so each
                // fragment keeps its state across tab switches.
                return propertiesFragment;
            }
        });
        tabs.add(new AbstractComponentTab(Model.of("Layout")) {
            @Override
            protected Component getComponent(String id) {
                return layoutFragment;
            }
        });
        tabs.add(new AbstractComponentTab(Model.of("Content")) {
            @Override
            protected Component getComponent(String id) {
                return contentFragment;
            }
        });
        tabs.add(new AbstractComponentTab(Model.of("Calculation rules")) {
            @Override
            protected Component getComponent(String id) {
                return calculationFragment;
            }
        });
        tabs.add(new AbstractComponentTab(Model.of("Permissions")) {
            @Override
            protected Component getComponent(String id) {
                return fieldAccessTable;
            }
        });
        tabs.add(new AbstractComponentTab(Model.of("Workflow")) {
            @Override
            protected Component getComponent(String id) {
                return workflowFragment;
            }
        });
        tabs.add(new AbstractComponentTab(Model.of("All")) {
            @Override
            protected Component getComponent(String id) {
                return allTabFragment;
            }
        });

        final TabbedPanel tabbedPanel = new AjaxFormSubmitTabbedPanel("tabs", tabs, null, fieldEditorForm) {
            @Override
            public void setSelectedTab(int index) {
                super.setSelectedTab(index);
                if (logger.isDebugEnabled()) {
                    logger.debug("Tab control is switched to tab with index:" + getSelectedTab());
                }
                // Writes the index back to the caller's model; for example, selecting Permissions
                // stores 4.
                selectedTabIndex.setObject(getSelectedTab());
            }
        };
        // Restores the stored tab; the override above then writes the same value back.
        tabbedPanel.setSelectedTab(selectedTabIndex.getObject());
        add(tabbedPanel);

        tabbedPanel.add(WicketTabStyle.INSTANCE);
        return tabbedPanel;
    }

    class AllTabFragment extends Fragment {
        /**
         * Builds a second, independent set of the six editors under distinct ids. It is bound to
         * the same model, so both sets edit the same field.
         */
        public AllTabFragment(String id, String markupId, MarkupContainer markupProvider, final IModel<IFieldEditorModel> model) {
            super(id, markupId, markupProvider);
            add(createPropertiesFragment("properties", model));
            // Must stay under the id "content", because onFieldTypeChange looks it up by that id
            // and casts it to ContentFragment.
            add(createContentFragment("content", model));
            add(createLayoutFragment("layout", model));
            add(createCalculationFragment("calculation", model));
            add(createPermissionsPanel("permissions", model));
            add(createWorkflowFragment("workflow", model));
        }
    }
    
    protected AllTabFragment createAllTabFragment(String id, IModel<IFieldEditorModel> model) {
        // Protected so subclasses can supply their own; onFieldTypeChange tolerates a null result.
        return new AllTabFragment(id, "allTabFragment", this, model);
    }

    private Component createCalculationFragment(String id, IModel<IFieldEditorModel> model) {
        return new CalculationPanel(id, model);
    }

    private WebMarkupContainer createLayoutFragment(String id, IModel<IFieldEditorModel> model) {
        return new LayoutFragment(id, "layoutFragment", this, model) {
            @Override
            protected void onFieldLayoutChange(AjaxRequestTarget target) {
                // Forwards the fragment's layout hook to this editor's hook, which subclasses
                // override.
                FieldEditor.this.onFieldLayoutChange(target);
            }
        };
    }

    private Component createPropertiesFragment(String id, IModel<IFieldEditorModel> model) {
        PropertiesFragment propertiesFrag = new PropertiesFragment(id, "propertiesFragment", this, model);
        // A type change submits the whole form. On success it repaints the whole editor and
        // rebuilds the default-value editors; on failure it repaints only the feedback panel.
        propertiesFrag.fieldType.add(new AjaxFormSubmitBehavior(fieldEditorForm, "onChange") {
            @Override
            protected void onError(AjaxRequestTarget target) {
                target.addComponent(feedbackPanel);
            }

            @Override
            protected void onSubmit(final AjaxRequestTarget target) {
                target.addComponent(FieldEditor.this);
                onFieldTypeChange(target);
            }
        });
        // No form is given, so the form the label sits in is submitted. Success only calls the
        // label hook and repaints nothing.
        AjaxFormSubmitBehavior keychange = new AjaxFormSubmitBehavior("onKeyUp") {
            @Override
            protected void onError(AjaxRequestTarget target) {
                target.addComponent(feedbackPanel);
            }

            @Override
            protected void onSubmit(AjaxRequestTarget target) {
                onFieldLabelChange(target);
            }
        };
        // Label changes are submitted with a throttle delay of 2 seconds.
        keychange.setThrottleDelay(Duration.seconds(2));
        propertiesFrag.label.add(keychange);
        return propertiesFrag;
    }

    private Component createWorkflowFragment(String id, IModel<IFieldEditorModel> model) {
        return new WorkflowPanel(id, model);
    }

    private Panel createPermissionsPanel(String id, final IModel<IFieldEditorModel> model) {
        Panel comp = new FieldAccessPanel.FieldAccessPanelForIFieldEditorModel(id, model) {
            // Passing null asks for the permissions model that is not tied to a workflow status;
            // resetting it before every render makes the panel follow the model's current object.
            @Override
            protected void onBeforeRender() {
                // Refresh the field access model explicitly before rendering.
                setModel(model.getObject().getFieldAccessModel(null));
                super.onBeforeRender();
            }
        };
        return comp;
    }

    private ContentFragment createContentFragment(String id, IModel<IFieldEditorModel> model) {
        ContentFragment contentFrag = new ContentFragment(id, "contentFragment", this, model) {
            @Override
            protected void onRequiredChange(AjaxRequestTarget target) {
                // Forwards the required-checkbox hook to this editor's hook.
                FieldEditor.this.onRequiredChange(target);
            }
        };

        // Applies to both the tab instance and the All-tab instance, because both are built here;
        // sizeX and sizeY are already set by the ContentFragment constructor.
        setupSizeFieldAjaxCalls(contentFrag.sizeX);
        setupSizeFieldAjaxCalls(contentFrag.sizeY);

        return contentFrag;
    }

    private void setupSizeFieldAjaxCalls(TextField sizeField) {
        // Each keyup submits the whole fieldEditorForm, so all pending edits are validated and
        // written together.
        AjaxFormSubmitBehavior ajaxFormSubmitBehavior = new AjaxFormSubmitBehavior(fieldEditorForm, "onKeyUp")  {
            @Override
            protected void onError(AjaxRequestTarget target) {
                // Invalid input while typing is ignored here.
            }

            @Override
            protected void onSubmit(AjaxRequestTarget target) {
                // Repaints the whole editor, then calls the layout hook.
                target.addComponent(FieldEditor.this);
                onFieldLayoutChange(target);
            }
        };
        // Throttle the submits so the user has time to finish typing before the form is sent.
        ajaxFormSubmitBehavior.setThrottleDelay(Duration.seconds(1));
        sizeField.add(ajaxFormSubmitBehavior);
    }

    protected void onRequiredChange(AjaxRequestTarget target) {
        // for subclass
    }

    protected void onFieldLayoutChange(AjaxRequestTarget target) {
        // for subclass
    }

    protected void onFieldTypeChange(AjaxRequestTarget target) {
        // The fragment fields stay null until the constructor assigns them, so both are checked
        // before their default-value editors are rebuilt.
        if (contentFragment != null) {
            contentFragment.updateDefaultValueEditor();
        }
        if (allTabFragment != null) {
            ((ContentFragment) allTabFragment.get("content")).updateDefaultValueEditor();
        }
    }

    protected void onFieldLabelChange(AjaxRequestTarget target) {
        // for subclass
    }

    /**
     * Exposes the single shared form to subclasses.
     */
    protected Form<IFieldEditorModel> getFieldEditorForm() {
        return fieldEditorForm;
    }

}
