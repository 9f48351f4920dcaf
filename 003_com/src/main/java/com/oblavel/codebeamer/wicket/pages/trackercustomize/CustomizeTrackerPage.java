/*
 * Builds a Wicket page that edits one tracker's field layout. The constructor looks up the tracker
 * from the "tracker_id" page parameter for the current user, loads a persistent customization
 * model from it and stores that model as the page's default model. constuctorHelper then builds
 * the filter panel, fields table, field editor form, reorder controls, add-field dialog and save
 * button, which reach the customization state through getModel(). Selected-field, field-layout and
 * permission events on the model drive AJAX listeners that re-render the table, editor container
 * and move controls, so user actions change the model and the model triggers the partial
 * refreshes.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.wicket.components.DDListReorder;
import com.oblavel.codebeamer.wicket.components.YUIInlineDialog;
import com.oblavel.codebeamer.wicket.layout.MasterLayout;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.AjaxIndicator;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.DDFieldReorder;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.FieldFilterPanel;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.FieldSelector;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.FieldsTable;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.FieldEditor;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.IFieldEditorModel;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.model.FieldFilter;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.reorder.IReorderControlModel;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.reorder.ReorderControl;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.model.FieldAccessModel;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.model.PersistentTrackerCustomizationModel;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.model.TrackerCustomizationModel;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.model.TrackerRolesModel;
import com.oblavel.codebeamer.wicket.utils.events.OnAjaxListener;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.PageParameters;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxFallbackLink;
import org.apache.wicket.ajax.markup.html.form.AjaxSubmitLink;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponentLabel;
import org.apache.wicket.markup.html.form.SubmitLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.spring.injection.annot.SpringBean;

/**
 * Page for customizing a tracker.
 */
public class CustomizeTrackerPage extends MasterLayout {
    /**
     * Package-visible so the field-label submit behavior in this package can log through the
     * page's logger.
     */
    static final Logger logger = Logger.getLogger(CustomizeTrackerPage.class);

    /**
     * Filled by Wicket's Spring injection when the component is instantiated, before the
     * constructor body runs, so the constructor can already call it.
     */
    @SpringBean
    private TrackerManager trackerManager;

    /**
     * Roles of this tracker, keyed by its id; feeds the filter panel and getRoles(), which sets
     * default permissions on newly added fields.
     */
    private TrackerRolesModel trackerRolesModel;

    /**
     * The form wrapping the field editor container.
     */
    Form fieldEditorRootForm;

    /**
     * Table showing the fields.
     */
    private FieldsTable fieldsTable;

    /**
     * Container to wrap the field editor form fields, the field name, the delete and duplicate buttons.
     */
    private WebMarkupContainer fieldEditorContainer;

    /**
     * Shows the form elements of the currently selected field
     */
    FieldEditor fieldEditor;

    /**
     * Shows the move controls.
     */
    private ReorderControl reorderControl;

    /**
     * Loading indicator for the field-editor.
     */
    WebMarkupContainer fieldEditorLoadingIndicator;

    /**
     * The dialog for reordering the fields.
     */
    private YUIInlineDialog ddFieldReoderDialog;

    /**
     * Drag and drop list to reorder the fields.
     */
    private DDListReorder ddFieldReorder;

    public static final boolean SHOW_FIELD_DETAILS = true;

    /**
     * The selected tab-index on the form tab-panel.
     */
    private Model<Integer> selectedTabIndex = Model.of(0);

    /**
     * Id read from the "tracker_id" page parameter.
     */
    private Integer trackerId;

    /**
     * Non-null once construction succeeds, because a null lookup throws; used for the permission
     * check and the cancel redirect URL.
     */
    private TrackerDto tracker;

    /**
     * Its live-update flag decides whether permission changes refresh the fields table at once.
     */
    private FieldFilterPanel fieldFilterPanel;

    private static final boolean DUMMY_DATA = false;

    public CustomizeTrackerPage(PageParameters params) {
        trackerId = params.getInt("tracker_id");

        // The lookup is made for the current user, so a null result covers both a missing tracker
        // and one the user may not view.
        tracker = trackerManager.findById(getUser(), trackerId);

        // Construction is aborted by the exception so no page is built for such a tracker; the
        // message is also queued as a global message first.
        if (tracker == null) {
            final String msg = String.format("Tracker with id %s is not found, or you don't have permissions to view it.", trackerId);
            addGlobalMessage(2, msg);
            throw new CodebeamerRuntimeException(msg);
        }

        // Keyed by the tracker id rather than the DTO.
        trackerRolesModel = new TrackerRolesModel(Model.of(tracker.getId()));

        PersistentTrackerCustomizationModel model = new PersistentTrackerCustomizationModel();
        // Injection happens before load, the first call made on the model.
        inject(model);

        // Load the model
        model.load(tracker);

        // Must come after load, because the build steps read the loaded state, e.g. the field
        // editor model of the selected field.
        constuctorHelper(model);
    }

    /**
     * @return the model backing this page
     */
    public TrackerCustomizationModel getModel() {
        // Unwraps the Model set in constuctorHelper; all components built here read the
        // customization state through this call, so replacing the default model changes what all
        // of them see.
        return (TrackerCustomizationModel) getDefaultModelObject();
    }

    /**
     * A null tracker gives false; otherwise category trackers need the "cmdb_admin" role and all
     * others "tracker_admin". This only controls whether the save button is shown.
     */
    private boolean hasEditPermission() {
        if (tracker == null) {
            return false;
        }

        return isUserInRole(tracker.isCategory() ? "cmdb_admin" : "tracker_admin");
    }

    private void constuctorHelper(TrackerCustomizationModel model) {
        // Must be the first step: every later getModel() call in the build reads this default
        // model.
        setDefaultModel(new Model(model));

        // Runs before the listeners below, which read fieldFilterPanel when permissions change.
        createFieldsFilter(body);

        // add close/cancel button
        body.add(new Link("cancelButton") {

            @Override
            public void onClick() {
                // Redirects to the tracker's own page under the context path without saving the
                // model.
                getResponse().redirect(getContextPath() + tracker.getUrlLink());
            }
        });

        // add "switchToOverviewLink"
        body.add(new Link("switchToOverviewLink") {
            @Override
            public void onClick() {
                // The current page instance, with its in-memory model, is handed over instead of
                // rebuilding from the tracker id.
                setResponsePage(new CustomizeTrackerOverviewPage(CustomizeTrackerPage.this));
            }
        });

        // create a form for the field editor
        fieldEditorRootForm = new Form("fieldEditorRootForm");
        fieldEditorRootForm.setOutputMarkupId(true); // to submit it in AJAX when switching between fields
        body.add(fieldEditorRootForm);

        // add the field editor container
        addFieldEditorContainer(fieldEditorRootForm);

        // Relies on fieldEditorContainer having just been assigned by addFieldEditorContainer;
        // swapping the two calls would pass null.
        addFieldEditor(fieldEditorContainer);

        // add the fields table
        addFieldsTable();

        // add the "add new field" button
        addAddNewFieldButton();

        // hide/show the form when a field gets selected
        model.addSelectedFieldChangeListener(new OnAjaxListener<TrackerCustomizationModel.SelectedFieldChangeEvent>() {
            @Override
            protected void ajaxEvent(TrackerCustomizationModel.SelectedFieldChangeEvent event, AjaxRequestTarget target) {
                // A null selected id hides the whole editor container; its placeholder tag lets a
                // later event show it again through AJAX.
                final boolean visible = event.getSource().getSelectedFieldId() != null;
                logger.info("Sending back fieldsEditor via Ajax, because the field selection changed!");
                fieldEditorContainer.setVisible(visible);
                target.addComponent(fieldEditorContainer);
                target.addComponent(reorderControl); // disable move buttons if needed
                simulateSlowness();
            }
        });

        // update the table on field-layout change (due to moved fields)
        model.addFieldLayoutChangeListener(new OnAjaxListener<TrackerCustomizationModel.FieldLayoutChangeEvent>() {
            @Override
            protected void ajaxEvent(TrackerCustomizationModel.FieldLayoutChangeEvent event, AjaxRequestTarget target) {
                logger.info("Sending back components via Ajax, because the field-layout changed!");
                target.addComponent(fieldsTable);
                target.addComponent(reorderControl); // index changes after move
            }
        });

        // update the table when field's permission are modified
        model.addPermissionsChangeListener(new OnAjaxListener<TrackerCustomizationModel.PermissionsChangeEvent>() {
            @Override
            protected void ajaxEvent(TrackerCustomizationModel.PermissionsChangeEvent event, AjaxRequestTarget target) {
                // With live update off, the permission change is kept in the model, but visible
                // fields are not recomputed and the table is not re-rendered by this event.
                if (fieldFilterPanel.isLiveUpdate()) {
                    logger.info("Sending back components via Ajax, because the permissions are changed!");
                    // Visible fields are recomputed before the table is added, so the re-rendered
                    // table reflects the changed permissions.
                    model.updateVisibleFields();
                    target.addComponent(fieldsTable);
                } else {
                    logger.debug("Not updating field table, because live-update is turned off");
                }
            }
        });

        // Built after fieldEditorRootForm exists, because the save link submits that form.
        body.add(createSaveButton());

        final WebMarkupContainer selectFieldExplanation = new WebMarkupContainer("selectFieldExplanation") {
            @Override
            public boolean isVisible() {
                // Evaluated on every render: the explanation shows exactly when the field editor
                // is not visible in the hierarchy, i.e. while its container is hidden.
                return !fieldEditor.isVisibleInHierarchy();
            }
        };
        selectFieldExplanation.setOutputMarkupPlaceholderTag(true); // to hide/show on client

        // make the explanation appear and disappear
        model.addSelectedFieldChangeListener(OnAjaxListener.updateComponents(TrackerCustomizationModel.SelectedFieldChangeEvent.class, // when this model's event is received
                selectFieldExplanation)); // tell this component to update itself on client

        // It is added to the body, outside the hidden container, so it can be seen when the editor
        // cannot.
        body.add(selectFieldExplanation);
    }

    private void createFieldsFilter(WebMarkupContainer container) {
        // Read lazily, so the panel always gets the workflow statuses of the current model.
        final IModel<List<? extends NamedDto>> statusModel = new AbstractReadOnlyModel<List<? extends NamedDto>>() {
            @Override
            public List<? extends NamedDto> getObject() {
                return CustomizeTrackerPage.this.getModel().getWorkflowStatuses();
            }
        };

        // The panel only reports the new filter; storing it on the model is done here.
        fieldFilterPanel = new FieldFilterPanel("fieldsFilter", trackerRolesModel, statusModel) {
            @Override
            protected void onFilterChange(AjaxRequestTarget target, FieldFilter filter) {
                CustomizeTrackerPage.this.getModel().setFieldFilter(filter);
            }
        };
        // The markup id is fixed instead of generated, so it must stay unique on the page.
        fieldFilterPanel.setOutputMarkupId(true).setMarkupId("fieldsFilter"); // so we can update it later

        container.add(fieldFilterPanel);
    }

    private void saveModel() {
        TrackerCustomizationModel model2 = getModel();

        // Only the persistent model can be saved; any other model implementation gets a message
        // and nothing is written.
        if (model2 instanceof PersistentTrackerCustomizationModel) {
            ((PersistentTrackerCustomizationModel) model2).save(getUser());
        } else {
            addGlobalMessage(2, "Save is not implemented for TEST model!");
        }
    }

    private Component createSaveButton() {
        // add the "save" button
        return new SubmitLink("saveButton", fieldEditorRootForm) {
            @Override
            public boolean isVisible() {
                // Re-evaluated on each render, so users without the admin role never see the save
                // button.
                return hasEditPermission();
            }

            @Override
            public void onSubmit() {
                // An invalid current field shows an error instead of saving and confirming.
                if (getForm().hasError()) {
                    showInvalidFormMessage();
                } else {
                    saveModel();
                    addGlobalMessage(0, "Changes saved.");
                }
            }
        };
    }

    private void showInvalidFormMessage() {
        // Shared by the save and add-new-field paths when the field editor form fails validation.
        error("Current field contains invalid configuration, please correct that first!");
    }

    private void addFieldEditorContainer(WebMarkupContainer container) {
        // add the wrapper container for the buttons, the name of the selected field and the field-editor
        container.add(fieldEditorContainer = new WebMarkupContainer("fieldEditorContainer"));
        // Starts hidden until a field is selected; an initially invisible component needs the
        // placeholder tag so AJAX can later make it visible.
        fieldEditorContainer.setOutputMarkupId(true) // to refresh the section in AJAX when switching between fields
                .setVisible(false)
                .setOutputMarkupPlaceholderTag(true);

        addDeleteDuplicateButtons();

        // add field name label
        fieldEditorContainer.add(new Label("fieldName", new PropertyModel(getModel(), "selectedField.label")));

        // Despite being called here, the reorder controls and dialog are added to the page body,
        // not to this container.
        addReorderControls();

        // Indicators go to the body, so they stay on the page while the editor container is
        // hidden.
        addAjaxIndicators(body);
    }

    private void addFieldEditor(WebMarkupContainer container) {
        // Fetched once while the page is built and wrapped in a plain Model; selectedTabIndex is a
        // page field, so the chosen tab index is kept across re-renders of the editor.
        IFieldEditorModel fieldEditorModel = getModel().getFieldEditorModelForSelectedField();
        container.add(fieldEditor = new FieldEditor("fieldEditor", new Model(fieldEditorModel), selectedTabIndex) {

            /**
             * Update the table when the "required" status of the field changes.
             */
            @Override
            protected void onRequiredChange(AjaxRequestTarget target) {
                target.addComponent(fieldsTable);
            }

            /**
             * Update the table when the field-layout changes.
             */
            @Override
            protected void onFieldLayoutChange(AjaxRequestTarget target) {
                target.addComponent(fieldsTable);
            }

            @Override
            protected void onFieldTypeChange(AjaxRequestTarget target) {
                super.onFieldTypeChange(target);
                // A null target means a plain, non-AJAX request, where the whole page renders
                // anyway.
                if (target != null) {
                    target.addComponent(fieldsTable);
                }
            }

            @Override
            protected void onFieldLabelChange(AjaxRequestTarget target) {
                super.onFieldLabelChange(target);
                // Same null-target rule as for a type change.
                if (target != null) {
                    target.addComponent(fieldsTable);
                }
            }
        });
    }

    private void addFieldsTable() {
        // Read on every render, so filtering, reordering and added fields show without rebuilding
        // the table.
        final IModel<List<TrackerLayoutLabelDto>> list = new AbstractReadOnlyModel<List<TrackerLayoutLabelDto>>() {
            @Override
            public List<TrackerLayoutLabelDto> getObject() {
                return CustomizeTrackerPage.this.getModel().getFields();
            }
        };

        // Read on every render, so the table highlights whatever field the model currently has
        // selected.
        final IModel<Integer> selectedFieldModel = new AbstractReadOnlyModel<Integer>() {
            @Override
            public Integer getObject() {
                return CustomizeTrackerPage.this.getModel().getSelectedFieldId();
            }
        };

        fieldsTable = new CustomizeTrackerFieldsTable(this, "fieldsTable", list, selectedFieldModel);

        // make the table update itself when new field is selected, or field-layout changes
        getModel().addSelectedFieldChangeListener(OnAjaxListener.updateComponents(TrackerCustomizationModel.SelectedFieldChangeEvent.class, fieldsTable));
        getModel().addFieldLayoutChangeListener(OnAjaxListener.updateComponents(TrackerCustomizationModel.FieldLayoutChangeEvent.class, fieldsTable));

        body.add(fieldsTable);
    }

    private void addDDReorderDialog(WebMarkupContainer parent) {
        parent.add(ddFieldReoderDialog = new YUIInlineDialog("ddFieldReoderDialog"));
        // The JSON is the dialog's client-side config: centred, modal and not draggable.
        ddFieldReoderDialog.setTitle("Reorder fields!")
                .setOkButtonTitle("Save new order")
                .setJsonConfig("{fixedcenter: true, modal: true, draggable:false}");
        // Placeholder and markup id let the dialog be refreshed through AJAX.
        ddFieldReoderDialog.setOutputMarkupPlaceholderTag(true)
                .setOutputMarkupId(true);

        // The drag list works on the whole customization model; after its own handling the
        // submitted id order is applied to the model.
        ddFieldReoderDialog.add(ddFieldReorder = new DDFieldReorder("ddFieldReorder", new Model(getModel())) {
            protected void onNewOrderSubmitted(AjaxRequestTarget target, List<Integer> newOrder) {
                super.onNewOrderSubmitted(target, newOrder);
                CustomizeTrackerPage.this.getModel().reorderFieldsById(newOrder);
            }
        });
        ddFieldReorder.setOutputMarkupId(true);

        // attach JS to OK button to submit the new order of the fields
        final String reloadJS = ddFieldReorder.getJavaScriptToSubmitOrder();
        // Wires the dialog's OK button to the drag list's script, which posts the new order back
        // to onNewOrderSubmitted.
        ddFieldReoderDialog.setHandleSubmitScript(reloadJS);
    }

    private void addReorderControls() {
        // The fragment's markup "reorderFieldsFragment" is taken from this page and placed at
        // "reorderControlPlaceHolder".
        final Fragment fragment = new Fragment("reorderControlPlaceHolder", "reorderFieldsFragment", this);
        getBody().add(fragment);

        // Built here so ddFieldReorder exists before onMove adds it to an AJAX target.
        addDDReorderDialog(getBody());

        // Moves from the control are handed to the page's onMove, which checks for a selection and
        // refreshes the affected components.
        reorderControl = new ReorderControl("reorderControl", new Model(getModel())) {
            @Override
            protected void onMove(IReorderControlModel.Direction dir, AjaxRequestTarget target) {
                CustomizeTrackerPage.this.onMove(dir, target);
            }
        };

        fragment.add(reorderControl);
    }

    /**
     * Shared by the checkbox in the add-field dialog and onFieldSelected; it starts true, so new
     * fields get edit permission for every role unless the user unchecks it.
     */
    final Model<Boolean> visibleForAllModel = new Model<Boolean>(Boolean.TRUE);

    private void addAddNewFieldButton() {
        final YUIInlineDialog fieldSelectorDialog;
        body.add(fieldSelectorDialog = new YUIInlineDialog("fieldSelectorDialog"));
        fieldSelectorDialog.setTitle("Choose a field to add!")
                .setOkButtonTitle("Add");

        final FieldSelector fieldSelector;
        fieldSelectorDialog.add(fieldSelector = new FieldSelector("fieldSelector") {

            @Override
            protected void onFieldSelected(AjaxRequestTarget target, TrackerLayoutLabelDto selectedField) {
                super.onFieldSelected(target, selectedField);

                // Order matters: the field is made visible, then given permissions, and only then
                // selected, so selection listeners see a fully set-up field.
                CustomizeTrackerPage.this.getModel().setVisible(selectedField, true);

                // set the default permission
                if (Boolean.TRUE.equals(visibleForAllModel.getObject())) {
                    final FieldAccessModel fa = CustomizeTrackerPage.this.getModel().getFieldAccessModel(selectedField, null);
                    // Grants EDIT on the new field to each role from getRoles(), i.e. the roles of
                    // this tracker.
                    fa.setAllRolesPermission(CustomizeTrackerPage.this.getRoles(), FieldAccessModel.Permission.EDIT, true);
                }

                // select the newly added field
                CustomizeTrackerPage.this.getModel().setSelectedFieldId(selectedField.getId());
            }

            @Override
            protected Component createAfterFieldsPlaceHolder(String id) {
                // The fragment's markup is defined in this page, and its checkbox writes straight
                // into visibleForAllModel.
                Fragment frag = new Fragment(id, "afterRadioButtonsFragment", CustomizeTrackerPage.this);

                final CheckBox visibleForAll = new CheckBox("visibleForAll", visibleForAllModel);
                frag.add(visibleForAll);

                // Ties a label to the checkbox so clicking the label toggles it.
                frag.add(new FormComponentLabel("_visibleForAll", visibleForAll));

                return frag;
            }
        });

        // The selector gets the page's customization model as its default model.
        fieldSelector.setDefaultModel(new Model(getModel()));
        fieldSelector.setOutputMarkupId(true);

        // attach JS to OK button to submit the form of the field selector
        final String submitFormJS = fieldSelector.getSubmitFormJavascript();
        // The dialog's Add button runs this script, which submits the selector's form.
        fieldSelectorDialog.setHandleSubmitScript(submitFormJS);

        // add the button which opens the field-selector dialog.
        final AjaxSubmitLink addNewField;
        // Submits fieldEditorRootForm first, so the current field must validate before the dialog
        // opens; on failure onError shows the message and the dialog stays closed.
        body.add(addNewField = new AjaxSubmitLink("addNewField", fieldEditorRootForm) {

            @Override
            protected void onError(AjaxRequestTarget target, Form<?> form) {
                showInvalidFormMessage();
            }

            @Override
            protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
                updateFieldSelector(target, fieldSelectorDialog, fieldSelector);
            }
        });
        addNewField.setOutputMarkupId(true);

        // The link is re-rendered on each selection change, which is why its markup id is written
        // out.
        getModel().addSelectedFieldChangeListener(OnAjaxListener.updateComponents(TrackerCustomizationModel.SelectedFieldChangeEvent.class,
                addNewField));

        // Positions the dialog relative to the add-field button.
        fieldSelectorDialog.setAlignTo(addNewField);
    }

    private void updateFieldSelector(AjaxRequestTarget target,
            YUIInlineDialog fieldSelectorDialog,
            FieldSelector fieldSelector) {
        logger.info("Refreshing the field selector dialog on client");

        // Re-renders the selector so its contents match the current model.
        target.addComponent(fieldSelector);

        // show the "field selector" dialog
        target.prependJavascript(fieldSelectorDialog.getShowDialogJavascript());
        simulateSlowness();
    }

    protected List<RoleDto> getRoles() {
        // Raw cast of the roles model's object; no element check is made here.
        return (List) trackerRolesModel.getObject();
    }

    // intentionally does nothing
    private void simulateSlowness() {
    }

    private void addAjaxIndicators(WebMarkupContainer _body) {
        // add the loading indicator on the detail-view
        _body.add(fieldEditorLoadingIndicator = new WebMarkupContainer("fieldEditorLoadingIndicator"));
        fieldEditorLoadingIndicator.setOutputMarkupId(true); // to show/hide on AJAX requests

        // The indicator image sits inside the container whose markup id is written for AJAX show
        // and hide.
        fieldEditorLoadingIndicator.add(new AjaxIndicator("fieldEditorLoadingIndicatorImage"));
    }

    private void addDeleteDuplicateButtons() {
        // "duplicate" and "delete" button
        fieldEditorContainer.add(new AjaxFallbackLink("duplicateButton") {
            @Override
            public void onClick(AjaxRequestTarget target) {
                logger.info("Duplicate button pressed");
                // The target is not used; any refresh after duplicating has to come from the
                // model's own listeners.
                CustomizeTrackerPage.this.getModel().duplicateSelectedField();
            }
        });

        fieldEditorContainer.add(new AjaxFallbackLink("deleteButton") {
            @Override
            public void onClick(AjaxRequestTarget target) {
                logger.info("Delete button pressed");
                // As with duplicate, only the model is changed and the target is not used.
                CustomizeTrackerPage.this.getModel().deleteSelectedField();
            }
        });
    }

    private void onMove(IReorderControlModel.Direction dir, AjaxRequestTarget target) {
        // With no selected field the move is ignored and nothing is re-rendered.
        if (getModel().getSelectedFieldId() != null) {
            logger.info("Moving field " + getModel().getSelectedFieldId() + " towards " + dir);
            // Moves the selected field one step in the given direction.
            getModel().moveField(getModel().getSelectedFieldId(), dir);

            target.addComponent(fieldsTable);
            target.addComponent(reorderControl); // disable move buttons if needed
            // The drag list is refreshed too, so the reorder dialog shows the order after the
            // move.
            target.addComponent(ddFieldReorder);
        }
    }

    @Override
    public String getPageTitle() {
        return "Tracker Customization";
    }

    @Override
    public String getModule() {
        return "tracker";
    }

}
