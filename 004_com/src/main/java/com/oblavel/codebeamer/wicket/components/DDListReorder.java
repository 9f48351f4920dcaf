package com.oblavel.codebeamer.wicket.components;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.HiddenField;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * DDListReorder panel.
 * Drag-and-drop list reorder panel.
 */
public abstract class DDListReorder<ObjectToReorder> extends Panel {

    private static final Logger logger = Logger.getLogger(DDListReorder.class);

    // Javascript data is submitted on hidden form
    private Form ddReorderForm;
    protected WebMarkupContainer ddReorderList;
    protected ListView<ObjectToReorder> ddReorderItem;

    // This invisible button is used to submit the form on AJAX way
    private AjaxFormSubmitter ajaxFormSubmitter;

    /**
     * Submit form on Drop
     */
    private boolean submitOnDrop = false;

    // Separator of the ids in the submitted order
    private static final String FIELD_SEPARATOR = "\u0001";

    /**
     * Constructor.
     *
     * @param id
     * @param model
     */
    public DDListReorder(final String id, IModel<List<ObjectToReorder>> model) {
        super(id, model);

        add(this.ddReorderForm = new Form("ddReorderForm") {

            @Override
            protected void onSubmit() {
                // NOOP
            }
        });
        ddReorderForm.setOutputMarkupId(true);

        ajaxFormSubmitter = new AjaxFormSubmitter("hiddenAjaxFormSubmit", ddReorderForm) {

            @Override
            protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
                internalOnNewOrderSubmitted(target);
            }
        };
        ddReorderForm.add(ajaxFormSubmitter);

        ddReorderList = new WebMarkupContainer("ddReorderList");
        ddReorderList.setOutputMarkupId(true);
        add(ddReorderList);

        this.ddReorderItem = new ListView<ObjectToReorder>("ddReorderItem", getModel()) {

            @Override
            protected void populateItem(ListItem< ObjectToReorder> item) {
                ObjectToReorder objectToReorder = item.getModelObject();

                item.add(createContentController("content", objectToReorder));
                item.setOutputMarkupId(true);

                // Managed data to javascript
                String ordinalId = getObjectToReorderId(objectToReorder);
                HiddenField hiddenField = new HiddenField("newFieldOrder", new Model(ordinalId));
                item.add(hiddenField);
            }
        };
        ddReorderList.add(ddReorderItem);
    }

    @Override
    protected void onBeforeRender() {
        // Init DD Listview
        String onDropCallback = null;
        if (isSubmitOnDrop()) {
            // Execute after, drop
            onDropCallback = String.format("function() { %s }", getJavaScriptToSubmitOrder());
        }

        String initScript = String.format("YAHOO.codebeamer.DDListReorder.init('%s', %s);",
                ddReorderList.getMarkupId(),
                onDropCallback
        );

         // NON-Ajax request, ensure "onDOMReady" here
        if (AjaxRequestTarget.get() == null) {
            initScript = String.format("YAHOO.util.Event.onDOMReady(function(){%s},YAHOO.codebeamer.DDListReorder, true);",
                    initScript
            );
        }

        ExecuteJavascriptBehavior execJs = new ExecuteJavascriptBehavior(initScript);
        execJs.setTemporary(true);
        ddReorderList.add(execJs);

        super.onBeforeRender();
    }

    @SuppressWarnings("unchecked")
    private IModel<List<ObjectToReorder>> getModel() {
        return (IModel<List<ObjectToReorder>>) this.getDefaultModel();
    }

    /**
     * The underlying object could be arbitrary.
     * Provide ID, to map the reordered items with the original items.
     * @param objectToReorder
     * @return
     */
    public abstract String getObjectToReorderId(ObjectToReorder objectToReorder);

    /**
     * Create a content for a given object to reorder.
     * @param wicketId
     * @param objectToReorder
     * @return
     */
    public abstract Component createContentController(String wicketId, ObjectToReorder objectToReorder);

    /**
     * On new order submitted by javascript
     *
     * @param target
     */
    private void internalOnNewOrderSubmitted(AjaxRequestTarget target) {
        String[] newOrder = null;
        String newFieldOrders = getRequest().getParameter("newFieldOrders");

        newOrder = newFieldOrders.split(FIELD_SEPARATOR);

        if (logger.isDebugEnabled()) {
            logger.debug("New order for fields has been submitted:" + Arrays.asList(newOrder));
        }

        onNewOrderSubmitted(target, newOrder);
    }

    /**
     * New order has been submitted.
     *
     * @param target
     * @param newOrder ids of the reordered items in their new order
     *
     */
    protected void onNewOrderSubmitted(AjaxRequestTarget target, String[] newOrder) {
        // Empty implementation
    }

    /**
     * Returns a javascript to submit order of reorderable items.
     *
     * @return
     */
    public String getJavaScriptToSubmitOrder() {
        String script = String.format("YAHOO.codebeamer.DDListReorder.submitForm('%s','%s','%s'); ",
                ddReorderList.getMarkupId(),
                ddReorderForm.getMarkupId(),
                ajaxFormSubmitter.getSubmitterMarkupId()
        );

        return script;
    }

    /**
     * @return true, if the order is submitted on drop
     */
    public boolean isSubmitOnDrop() {
        return submitOnDrop;
    }

    /**
     * @param submitOnDrop
     */
    public void setSubmitOnDrop(boolean submitOnDrop) {
        this.submitOnDrop = submitOnDrop;
    }
}
